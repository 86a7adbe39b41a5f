/*
 * Stores device records, a mosaic cell layout and name/value settings in an SQLite file named
 * after the username saved in the "LoginActivity" preferences. All DB instances share one static
 * database handle, guarded by a lock and a client count. open() builds the helper and handle only
 * for the first client, and close() releases them when the count drops back to zero, so each
 * open() should be paired with a close(). Writers mostly try an insert and fall back to an update
 * on the primary key, while the static getters read columns from cursors returned by select() or
 * selectMosaicLayout(). While the handle is null, methods return a sentinel such as -1, false,
 * null or "" instead of touching the database.
 */
package com.norbero.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DB {
    /*Costanti*/
    private final static String TAG = "DATABASE";
    private static final String TABLE_DEVICES = "cloudDevices";
    private static final String TABLE_SETTINGS = "settings";
    private static final String TABLE_MOSAIC = "mosaicLayout";
    private static final String KEY_UID = "uid";
    private static final String KEY_DEVICE_TYPE = "deviceType";
    private static final String KEY_PASSWORD_LAN = "passwordLan";
    private static final String KEY_PASSWORD_WEB = "passwordWeb";
    private static final String KEY_PORT = "port";
    private static final String KEY_NAME = "name";
    private static final String KEY_POSITION = "position";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_AUTHORIZED = "authorized";
    private static final String KEY_OWNER = "owner";
    private static final String KEY_INVITED = "invited";
    private static final String KEY_ACL = "acl";
    private static final String KEY_ONLAN = "onLan";
    private static final String KEY_ONWEBDB = "onWeb";
    private static final String KEY_APPLITE = "appLite";
    private static final String KEY_NOTIFICATION = "notificationMode";
    private static final String KEY_ALARMS_MOTION = "alarmsMotion";
    private static final String KEY_ALARMS_GPIN = "alarmsGpin";
    private static final String KEY_ALARMS_AUDIO = "alarmsAudio";
    private static final String KEY_ALARMS_PIR = "alarmsPir";
    private static final String KEY_DEFAULT_STREAM = "defaultStream";
    private static final String KEY_PUT_ON_CLOUD = "putOnCloud";
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_CELL_ID = "cellId";
    private static final String KEY_PARAM_NAME = "param";
    private static final String KEY_PARAM_VAL = "value";

    /*Variabili*/
    private Context context = null;
    /**
     * Shared by every instance. It is null while closed or when the helper failed to open the
     * file, and each database method checks it before use.
     */
    private static SQLiteDatabase database = null;
    /**
     * Rebuilt on the first open() after the count reaches zero. Its constructor reads
     * DATABASE_NAME, so the name has to be set before the helper is created.
     */
    private static DBHelper dbHelper = null; //DatabaseHelper Instance
    /**
     * Set in open() from the stored username. For example, "mario" gives "mario.db", and a missing
     * preference gives "no_user.db" because of the "no_user" default.
     */
    private static String DATABASE_NAME; //Database name
    private static Object lock = new Object(); //for locking
    /**
     * Incremented by every open() and decremented by every close(). The shared handle is torn down
     * only when this returns to zero.
     */
    private static int clientsConnected = 0; //number of clients connected,used to close dbHelper only when no clients are connected

    /* Funzioni pubbliche */
    /*costruttore*/
    public DB(Context context){
        this.context = context;
    }

    /* apertura database */
    public DB open() {
        // The whole method runs under the lock so that the count check, the helper creation and
        // the increment cannot interleave with close() on another thread.
        synchronized (lock) {
            // Only the first client reads the username and opens the file. Later clients just
            // raise the count and share the existing handle, even if that handle is null.
            if(clientsConnected == 0) {
                SharedPreferences prefs = context.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE);
                        String username = prefs.getString("username", "no_user");
                // An empty stored username opens nothing and returns null, though the count is
                // still raised by one.
                if (username.equals(""))
                {
                    ++clientsConnected;
                    return null;
                }
                DATABASE_NAME = username + ".db";
                if(dbHelper == null || database == null) {
                    dbHelper = new DBHelper(context);
                    // A disk or open failure leaves the handle null. open() still returns this, so
                    // later calls on the instance return their sentinels.
                    try {
                        database = dbHelper.getWritableDatabase(); //apre il database in modalita scrivibile
                    } catch (SQLiteDiskIOException e) {
                        database = null;
                    }catch (SQLiteException e) {
                        database = null;
                    }
                }
            }
            ++clientsConnected;
            return this;
        }
    }

    /*chiusura database*/
    public void close() {
        synchronized (lock) {
            // The handle is closed only when the last client leaves. Earlier close() calls just
            // lower the count.
            --clientsConnected;
            if(clientsConnected == 0) {
                if (dbHelper != null)
                    dbHelper.close(); //Database close
                // Both are cleared so that the next first open() builds a fresh helper, which also
                // picks up a changed username.
                dbHelper = null;
                database = null;
            }
        }
    }

    /**
     * Returns the new row id on insert, the number of updated rows (1 for an existing uid) when it
     * falls back to update, or -1 when the database is closed or uid is null.
     */
    public long insertDevice(String uid,String deviceType,String passwordLan,String passwordWeb,Integer port
                             ,String name,String position,String description,Boolean authorized
                             ,Boolean owner,Boolean invited,String acl,Boolean onWeb,Boolean onLan,Boolean appLite) {
        long ret = -1;
        if(database == null)
            return ret;
        if (uid == null)
            return ret;
        /* Inserimento nel database */
        ContentValues contentValues = createContentValues(uid, deviceType, passwordLan,passwordWeb,port
                ,name,position,description,authorized,owner,invited,acl,onWeb,onLan,appLite);
        try {
            // insertOrThrow throws on a uid primary-key clash. The update then rewrites only the
            // columns given non-null values, because createContentValues skips nulls.
            ret = database.insertOrThrow(TABLE_DEVICES, null, contentValues);
        } catch(SQLException e) {
            ret = database.update(TABLE_DEVICES, contentValues, KEY_UID + "=?", new String[]{uid});
        }
        return ret;
    }

    /**
     * A null uid returns every device row, otherwise only the matching one. Both projections list
     * every column, so all static getters below work on the result. The caller owns the cursor and
     * has to close it.
     */
    public Cursor select(String uid)
    {
        if(database == null)
            return null;
        if (uid != null)
            return database.query(TABLE_DEVICES,
                new String[]{KEY_UID, KEY_DEVICE_TYPE, KEY_PASSWORD_LAN,
                        KEY_PASSWORD_WEB, KEY_PORT, KEY_NAME, KEY_POSITION,
                        KEY_DESCRIPTION, KEY_AUTHORIZED, KEY_OWNER, KEY_INVITED,
                        KEY_ACL, KEY_ONWEBDB, KEY_ONLAN, KEY_NOTIFICATION,
                        KEY_ALARMS_MOTION,KEY_ALARMS_GPIN,KEY_ALARMS_AUDIO,
                        KEY_ALARMS_PIR, KEY_APPLITE, KEY_DEFAULT_STREAM, KEY_PUT_ON_CLOUD},
                        KEY_UID + "=?", new String[]{uid}, null, null, null);
        else return database.query(TABLE_DEVICES,
                new String[]{KEY_UID, KEY_DEVICE_TYPE, KEY_PASSWORD_LAN,
                        KEY_PASSWORD_WEB, KEY_PORT, KEY_NAME, KEY_POSITION,
                        KEY_DESCRIPTION, KEY_AUTHORIZED, KEY_OWNER, KEY_INVITED,
                        KEY_ACL, KEY_ONWEBDB, KEY_ONLAN, KEY_NOTIFICATION,
                        KEY_ALARMS_MOTION,KEY_ALARMS_GPIN,KEY_ALARMS_AUDIO,
                        KEY_ALARMS_PIR, KEY_APPLITE, KEY_DEFAULT_STREAM, KEY_PUT_ON_CLOUD},
                        null, null, null, null, null);
    }


    public boolean setPasswordLan(String uid,String passwordLan)
    {
        if(database == null)
            return false;
        // Only uid and passwordLan are put, so every other column keeps its value. The result is
        // true only if a row with this uid existed.
        ContentValues contentValues = createContentValues(uid,null,passwordLan,null
                                                            ,null,null,null,null,null
                                                            ,null,null,null,null,null,null);
        return database.update(TABLE_DEVICES, contentValues, KEY_UID + "=?", new String[]{uid}) > 0;
    }

    /**
     * Returns "" when the database is closed or no row matches. A stored null comes back as null.
     */
    public String getPasswordLan(String uid) {
        String ret = "";
        Cursor cursor = select(uid);

        if (cursor != null && cursor.moveToNext()) {
            ret = cursor.getString(cursor.getColumnIndex(KEY_PASSWORD_LAN));
            cursor.close();
        } else {
            if (cursor != null)
                cursor.close();
        }
        return ret;
    }

    /**
     * Each static getter reads the cursor's current row, so the cursor must already be positioned
     * (for example by moveToNext). The column must also be in the projection, which select()
     * guarantees.
     */
    public static String getUid(Cursor cursor)
    {
        return cursor.getString(cursor.getColumnIndex(KEY_UID));
    }

    public static String getDeviceType(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_DEVICE_TYPE));
    }

    public static String getPasswordLan(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_PASSWORD_LAN));
    }

    public static String getPasswordWeb(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(KEY_PASSWORD_WEB));
    }

    /**
     * A null port reads as 0 through getInt. Rows inserted without a port get the schema default
     * 9000.
     */
    public static int getPort(Cursor cursor)
    {
        return cursor.getInt(cursor.getColumnIndex(KEY_PORT));
    }

    public static String getName(Cursor cursor)
    {
        return cursor.getString(cursor.getColumnIndex(KEY_NAME));
    }

    public boolean setName(String uid,String name)
    {
        boolean res = false;
        if(database != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_NAME,name);
            res = database.update(TABLE_DEVICES, contentValues, KEY_UID + "=?", new String[]{uid}) > 0;
        }
        return res;
    }

    public static String getPosition(Cursor cursor)
    {
        return cursor.getString(cursor.getColumnIndex(KEY_POSITION));
    }


    public boolean setPosition(String uid,String position)
    {
        boolean res = false;
        if(database != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_POSITION, position);
            res = database.update(TABLE_DEVICES, contentValues, KEY_UID + "=?", new String[]{uid}) > 0;
        }
        return res;
    }

    public static String getDescription(Cursor cursor)
    {
        return cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
    }

    public boolean setDescription(String uid,String description)
    {
        boolean res = false;
        if(database != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_DESCRIPTION, description);
            res = database.update(TABLE_DEVICES, contentValues, KEY_UID + "=?", new String[]{uid}) > 0;
        }
        return res;
    }

    /**
     * Each boolean reader returns true only when the column reads as the text "1". Null or any
     * other value gives false.
     */
    public static boolean getAuthorized(Cursor cursor)
    {
        String value =  cursor.getString(cursor.getColumnIndex(KEY_AUTHORIZED));
        if(value == null)
            return false;
        return value.equals("1");
    }

    public static boolean getOwner(Cursor cursor)
    {
        String value =  cursor.getString(cursor.getColumnIndex(KEY_OWNER));
        if(value == null)
            return false;
        return value.equals("1");
    }

    public static boolean getInvited(Cursor cursor)
    {
        String value =  cursor.getString(cursor.getColumnIndex(KEY_INVITED));
        if(value == null)
            return false;
        return value.equals("1");
    }

    public static boolean getOnWeb(Cursor cursor)
    {
        String value =  cursor.getString(cursor.getColumnIndex(KEY_ONWEBDB));
        if(value == null)
            return false;
        return value.equals("1");
    }

    public static boolean getOnLan(Cursor cursor) {
        String value =  cursor.getString(cursor.getColumnIndex(KEY_ONLAN));
        if(value == null)
            return false;
        return value.equals("1");
    }

    public static boolean getAppLite(Cursor cursor) {
        String value =  cursor.getString(cursor.getColumnIndex(KEY_APPLITE));
        if(value == null)
            return false;
        return value.equals("1");
    }

    public static String getAcl(Cursor cursor)
    {
        return cursor.getString(cursor.getColumnIndex(KEY_ACL));
    }

    public boolean setNotificationMode(String uid,int notificationMode)
    {
        boolean ret = false;
        if(database == null)
            return ret;
        // Only modes 0 to 3 are accepted. The mode is stored as text, and getNotificationMode
        // parses it back.
        if(uid == null || notificationMode > 3 || notificationMode < 0)
            return ret;

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_NOTIFICATION, ""+notificationMode);
        return database.update(TABLE_DEVICES, contentValues, KEY_UID + "=?", new String[]{uid}) > 0;
    }

    /**
     * The notification column has no schema default, so a device never given a mode reads as 3.
     * Non-numeric text throws NumberFormatException.
     */
    public static int getNotificationMode(Cursor cursor)
    {
        String notificationMode = cursor.getString(cursor.getColumnIndex(KEY_NOTIFICATION));
        if (notificationMode == null)
            return 3;
        return Integer.parseInt(notificationMode);
    }


    /**
     * Reads the current counter for the type, then writes counter + 1. For example, a motion
     * counter of 2 with alarmType 4 writes 3. For an unknown uid the counter starts at 0, the
     * update matches no row, and the result is false.
     */
    public boolean addAlarm(String uid,int alarmType)
    {
        boolean ret = false;
        if(database == null)
            return ret;
        if(uid == null || (alarmType != 8
                && alarmType != 1
                && alarmType != 64
                && alarmType != 4))
            return ret;

        int alarmCounter = 0;

        Cursor cursor = select(uid);

        if(cursor != null && cursor.moveToNext()){
            // getAlarms maps alarmType to the same column that the branches below write, so the
            // value read and the value stored stay in step.
            alarmCounter = getAlarms(cursor,alarmType);
        }
        if(cursor != null)
            cursor.close();

        ContentValues contentValues = new ContentValues();
        // event types 1 and 4 both count as motion alarms
        if(alarmType == 1 || alarmType == 4)
            contentValues.put(KEY_ALARMS_MOTION, alarmCounter + 1);
        else if(alarmType == 8)
            contentValues.put(KEY_ALARMS_GPIN, alarmCounter + 1);
        else if(alarmType == 64)
            contentValues.put(KEY_ALARMS_AUDIO, alarmCounter + 1);
        ret = database.update(TABLE_DEVICES, contentValues, KEY_UID + "=?", new String[]{uid}) > 0;
        return ret;
    }

    /**
     * Zeroes the motion, GPIN and audio counters. The PIR counter is not written here.
     */
    public boolean resetAlarms(String uid)
    {
        boolean ret = false;
        if(database == null)
            return ret;
        if(uid == null)
            return ret;

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_ALARMS_MOTION, 0);
        contentValues.put(KEY_ALARMS_GPIN, 0);
        contentValues.put(KEY_ALARMS_AUDIO,0);
        ret = database.update(TABLE_DEVICES, contentValues, KEY_UID + "=?", new String[]{uid}) > 0;
        return ret;
    }

    /**
     * Any other alarmType, and any exception while reading, gives 0.
     */
    public static int getAlarms(Cursor cursor,int alarmType)
    {
        int ret = 0;
        try {
            if (alarmType == 1 || alarmType == 4)
                ret = cursor.getInt(cursor.getColumnIndex(KEY_ALARMS_MOTION));
            else if(alarmType == 8)
                ret = cursor.getInt(cursor.getColumnIndex(KEY_ALARMS_GPIN));
            else if(alarmType == 64)
                ret = cursor.getInt(cursor.getColumnIndex(KEY_ALARMS_AUDIO));
        }catch(Exception e){}
        return ret;
    }

    /**
     * New rows take the schema default -1, so -1 means no stream was stored. Only a failed read
     * yields 0.
     */
    public static int getDefaultStream(Cursor cursor)
    {
        int ret = 0;
        try{
            ret = cursor.getInt(cursor.getColumnIndex(KEY_DEFAULT_STREAM));
        }catch(Exception e){}
        return ret;
    }

    public boolean setDefaultStream(String uid,int stream)
    {
        boolean res = false;
        if(database != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_DEFAULT_STREAM, stream);
            res = database.update(TABLE_DEVICES, contentValues, KEY_UID + "=?", new String[]{uid}) > 0;
        }
        return res;
    }

    public static boolean getPutOnCloud(Cursor cursor) {
        String value =  cursor.getString(cursor.getColumnIndex(KEY_PUT_ON_CLOUD));
        if(value == null)
            return false;
        return value.equals("1");
    }

    public boolean setPutOnCloud(String uid,boolean putOnCloud)
    {
        boolean res = false;
        if(database != null) {
            ContentValues contentValues = new ContentValues();
            // Written as a Boolean into a numeric column. getPutOnCloud treats only "1" as true.
            contentValues.put(KEY_PUT_ON_CLOUD, putOnCloud);
            res = database.update(TABLE_DEVICES, contentValues, KEY_UID + "=?", new String[]{uid}) > 0;
        }
        return res;
    }

    /**
     * Returns the number of rows deleted (0 when none match), or -1 when the database is closed or
     * uid is null.
     */
    public int deleteDevice(String uid)
    {
        int ret = -1;
        if(database == null)
            return ret;
        if (uid != null)
            ret = database.delete(TABLE_DEVICES, KEY_UID + "=?", new String[]{uid});
        return ret;
    }

    /**
     * Clears the web and LAN flags and the web password on every device row, keeping names and
     * other fields. A failure is only logged.
     */
    public void reset()
    {
        if (database == null) return;

        ContentValues values = new ContentValues();
        values.put(KEY_ONWEBDB, false);
        values.put(KEY_ONLAN, false);
        values.put(KEY_PASSWORD_WEB, "");
        try {
            database.update(TABLE_DEVICES, values, null, null);
        }catch(SQLiteException e)
        {
            Log.e(TAG,"Cannot reset database device table");
        }
        return;
    }


    /**
     * uid is always put, and each other argument only when it is non-null. So null means "leave
     * the column as is" on update and "use the column default" on insert, for example port 9000.
     */
    private ContentValues createContentValues(String uid,String deviceType,String passwordLan,String passwordWeb,Integer port
            ,String name,String position,String description,Boolean authorized
            ,Boolean owner,Boolean invited,String acl,Boolean onWeb,Boolean onLan,Boolean appLite) {
        ContentValues values = new ContentValues(); //nuovo contenitore chiave valore
        values.put(KEY_UID, uid);
        if(deviceType != null)
            values.put(KEY_DEVICE_TYPE, deviceType);
        if(passwordLan != null)
            values.put(KEY_PASSWORD_LAN, passwordLan);
        if(passwordWeb != null)
            values.put(KEY_PASSWORD_WEB,passwordWeb);
        if(port != null)
            values.put(KEY_PORT, port);
        if(name != null)
            values.put(KEY_NAME, name);
        if(position != null)
            values.put(KEY_POSITION,position);
        if(description != null)
            values.put(KEY_DESCRIPTION,description);
        if(authorized != null)
            values.put(KEY_AUTHORIZED,authorized);
        if(owner != null)
            values.put(KEY_OWNER,owner);
        if(invited != null)
            values.put(KEY_INVITED,invited);
        if(acl != null)
            values.put(KEY_ACL,acl);
        if(onWeb != null)
            values.put(KEY_ONWEBDB,onWeb);
        if(onLan != null)
            values.put(KEY_ONLAN,onLan);
        if(appLite != null)
            values.put(KEY_APPLITE,appLite);
        return values;
    }

    /*Mosaic*/
    public long insertMosaicLayoutCell(int cellId,String uid,int channel)
    {
        // cellId is the primary key of the mosaic table. A clash rewrites that cell's uid and
        // channel. Returns the row id, the update count, or -1 when closed.
        long ret = -1;
        if(database == null)
            return ret;
        /* Inserimento nel database */
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_UID, uid);
        contentValues.put(KEY_CELL_ID,cellId);
        contentValues.put(KEY_CHANNEL,channel);
        try {
            ret = database.insertOrThrow(TABLE_MOSAIC, null, contentValues);
        } catch(SQLException e) {
            ret = database.update(TABLE_MOSAIC, contentValues, KEY_CELL_ID + "=?",
                                    new String[]{"" + cellId});
        }
        return ret;
    }


    /**
     * Calls must be paired with endTransaction(). Writes made in between reach the file only when
     * endTransaction() runs.
     */
    public void beginTransaction()
    {
        if(database != null)
            database.beginTransaction();
    }

    /**
     * Always marks the transaction successful before ending it, so everything since
     * beginTransaction() is committed. This class offers no rollback path.
     */
    public void endTransaction()
    {
        if(database != null) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }


    /**
     * Returns every cell with its uid and channel. The caller closes the cursor and reads rows
     * through getCellId and getChannel.
     */
    public Cursor selectMosaicLayout()
    {
        if(database == null)
            return null;
        return database.query(TABLE_MOSAIC,
                new String[]{KEY_CELL_ID,KEY_UID,KEY_CHANNEL},null, null, null, null, null);
    }

    /**
     * Reads the value as text and parses it. A null value throws NumberFormatException.
     */
    public static int getCellId(Cursor cursor)
    {
        String value =  cursor.getString(cursor.getColumnIndex(KEY_CELL_ID));
        return Integer.parseInt(value);
    }

    public static int getChannel(Cursor cursor)
    {
        String value =  cursor.getString(cursor.getColumnIndex(KEY_CHANNEL));
        return Integer.parseInt(value);
    }

    /**
     * Removes every cell. Returns the number of rows deleted, or -1 when closed or when the delete
     * throws.
     */
    public long deleteMosaicLayout()
    {
        long ret = -1;
        if(database == null)
            return ret;
        try {
            ret = database.delete(TABLE_MOSAIC,null,null);
        } catch(SQLException e) {
        }
        return ret;
    }


    /*SETTINGS*/
    public long insertSettingsMosaicLayout(int cells)
    {
        // The settings table holds name/value text pairs keyed by name. The "MosaicCells" row is
        // inserted the first time and updated after that, with the count stored as text.
        long ret = -1;
        if(database == null)
            return ret;
        /* Inserimento nel database */
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_PARAM_NAME,"MosaicCells");
        contentValues.put(KEY_PARAM_VAL,""+cells);
        try {
            ret = database.insertOrThrow(TABLE_SETTINGS, null, contentValues);
        } catch(SQLException e) {
            ret = database.update(TABLE_SETTINGS, contentValues, KEY_PARAM_NAME + "=?",
                    new String[]{"MosaicCells"});
        }
        return ret;
    }

    /**
     * Returns -1 when the database is closed, the row is missing, or the value is null or not a
     * number, because parsing null also throws NumberFormatException here.
     */
    public int getSettingsMosaicLayout()
    {
        if(database == null)
            return -1;
        Cursor cursor = database.query(TABLE_SETTINGS,
                new String[]{KEY_PARAM_VAL},KEY_PARAM_NAME + "=?",
                new String[]{"MosaicCells"},null, null, null);
        if(cursor != null && cursor.moveToNext()){
            int ret = -1;
            try {
               ret = Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_PARAM_VAL)));
            } catch (NumberFormatException e) {
                ret = -1;
            }

            cursor.close();
            return ret;
        }
        else {
            if (cursor != null)
                cursor.close();
            return -1;
        }
    }

    /**
     * True only when the "DrawerOpened" value parses to 1. A missing row, null or non-numeric text
     * gives false.
     */
    public boolean hasDrawerBeenOpened()
    {
        boolean hasBeenOpened = false;
        if(database == null)
            return hasBeenOpened;
        Cursor cursor = database.query(TABLE_SETTINGS,
                new String[]{KEY_PARAM_VAL},KEY_PARAM_NAME + "=?",
                new String[]{"DrawerOpened"},null, null, null);
        if(cursor != null && cursor.moveToNext()){
            int val = 0;
            try {
                val = Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_PARAM_VAL)));
            } catch (NumberFormatException e) {
                val = 0;
            }

            cursor.close();
            hasBeenOpened = val == 1;
        }
        else {
            if (cursor != null)
                cursor.close();
        }
        return hasBeenOpened;
    }
    /**
     * Stores "1" under "DrawerOpened" with the same insert-then-update fallback, so repeated calls
     * leave one row.
     */
    public long insertSettingsDrawerOpened()
    {
        long ret = -1;
        if(database == null)
            return ret;
        /* Inserimento nel database */
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_PARAM_NAME,"DrawerOpened");
        contentValues.put(KEY_PARAM_VAL,"1");
        try {
            ret = database.insertOrThrow(TABLE_SETTINGS, null, contentValues);
        } catch(SQLException e) {
            ret = database.update(TABLE_SETTINGS, contentValues, KEY_PARAM_NAME + "=?",
                    new String[]{"DrawerOpened"});
        }
        return ret;
    }

    /*Database creation and update*/
    private class DBHelper extends SQLiteOpenHelper {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which
         * recreates all tables.
         */
        private static final int DATABASE_VERSION = 17; //Versione db

        /*Query for creating devices table*/
        private static final String DATABASE_CREATE_TABLE_DEVICES =
                "CREATE TABLE " + TABLE_DEVICES +
                        " ("
                        + KEY_UID + " TEXT primary key, "
                        + KEY_DEVICE_TYPE + " TEXT, "
                        + KEY_PASSWORD_LAN + " TEXT, "
                        + KEY_PASSWORD_WEB + " TEXT, "
                        + KEY_PORT + " NUMERIC DEFAULT 9000, "
                        + KEY_NAME + " TEXT, "
                        + KEY_POSITION + " TEXT, "
                        + KEY_DESCRIPTION + " TEXT, "
                        + KEY_AUTHORIZED + " NUMERIC, "
                        + KEY_OWNER + " NUMERIC, "
                        + KEY_INVITED + " NUMERIC, "
                        + KEY_ACL + " TEXT, "
                        + KEY_ONLAN + " NUMERIC, "
                        + KEY_ONWEBDB + " NUMERIC, "
                        + KEY_NOTIFICATION + " TEXT, "
                        + KEY_ALARMS_MOTION + " NUMERIC, "
                        + KEY_ALARMS_GPIN + " NUMERIC,"
                        + KEY_ALARMS_AUDIO + " NUMERIC, "
                        + KEY_ALARMS_PIR + " NUMERIC, "
                        + KEY_APPLITE + " NUMERIC, "
                        + KEY_DEFAULT_STREAM + " NUMERIC DEFAULT -1,"
                        + KEY_PUT_ON_CLOUD + " NUMERIC DEFAULT 0" + ");";

        /*Query for creating mosaic table*/
        private static final String DATABASE_CREATE_TABLE_MOSAIC =
                "CREATE TABLE " + TABLE_MOSAIC +
                        " ("
                        + KEY_CELL_ID + " NUMERIC primary key, "
                        + KEY_UID + " TEXT, "
                        + KEY_CHANNEL + " NUMERIC);";

        /*Query for removing devices table*/
        private static final String DATABASE_DROP_TABLE_DEVICES =
                "DROP TABLE IF EXISTS " + TABLE_DEVICES;

        /*Query for removing mosaic table*/
        private static final String DATABASE_DROP_TABLE_MOSAIC =
                "DROP TABLE IF EXISTS " + TABLE_MOSAIC;


        /*Query for creating settings table*/
        private static final String DATABASE_CREATE_TABLE_SETTINGS =
                "CREATE TABLE " + TABLE_SETTINGS +
                        " ("
                        + KEY_PARAM_NAME + " TEXT primary key, "
                        + KEY_PARAM_VAL + " TEXT);";


        /*Query for removing settings table*/
        private static final String DATABASE_DROP_TABLE_SETTINGS =
                "DROP TABLE IF EXISTS " + TABLE_SETTINGS;

        /**
         * Reads the static DATABASE_NAME at construction, so the file opened is the one named by
         * open() just before.
         */
        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the file does not exist yet. It creates the devices table with defaults
         * (port 9000, default stream -1, putOnCloud 0), the mosaic table keyed by cellId, and the
         * settings table keyed by param name.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            //Devices Table
            db.execSQL(DATABASE_CREATE_TABLE_DEVICES);
            //Mosaic Table
            db.execSQL(DATABASE_CREATE_TABLE_MOSAIC);
            //Settings Table
            db.execSQL(DATABASE_CREATE_TABLE_SETTINGS);
            return;
        }

        /**
         * On a version increase, drops the three tables plus a table named cameras, then recreates
         * them. All stored devices, layout cells and settings are lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { //Droping existing tables
            db.execSQL(DATABASE_DROP_TABLE_DEVICES);
            db.execSQL(DATABASE_DROP_TABLE_MOSAIC);
            db.execSQL(DATABASE_DROP_TABLE_SETTINGS);
            db.execSQL("DROP TABLE IF EXISTS cameras");
            onCreate(db);

            return;
        }
    }

}
