/*
 * Holds the app-wide state of an Android client that views and manages cloud cameras and NVRs.
 * onCreate picks a flavour from the package name and sets up the local DB, the Wi-Fi helper and a
 * synchronized device list. commit() makes that list match the DB rows, while addDevice,
 * savePasswordForDevice and changeNotificationMode write to the DB. logIn installs the IOTC
 * web-request provider, which gets relay servers and remote SDP through the shared WebCloudClient,
 * and uploads devices saved while offline. exit() disconnects every device, blocks on the static
 * semaphore until all are gone, then shuts down the native tunnel layers. Language and country
 * come from private preferences.
 */
package com.norbero.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.IotcWrap;
import com.norbero.cloudsdk.Nvr;
import com.norbero.cloudsdk.TUTKTunnelWrap;
import com.norbero.cloudsdk.WeiWeiTunnelWrap;
import com.norbero.net.WebCloudClient;
import com.norbero.net.Wifi;
import com.norbero.utils.DB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class MyApplication.
 */
public class MyApplication extends Application {

    /**
     * Keys in the private preferences where getLanguage/getCountry store the chosen locale parts.
     */
    private static final String SH_PREFERENCES_LANGUAGE = "language"; //$NON-NLS-1$
    private static final String SH_PREFERENCES_COUNTRY = "country"; //$NON-NLS-1$

    /**
     * Each constant matches one package name recognised in onCreate; getFlavour returns it for
     * per-brand choices such as the support address and the lite rules in commit().
     */
    public enum AppFlavour {NORBERO_CLOUD_FULL, NORBERO_CLOUD_LITE, NORBERO_CLOUD_NET, ELKRON_CLOUD, BITRONVIDEO_CLOUD};

    /**
     * Stays null when the package name matches none of the five cases in onCreate.
     */
    private AppFlavour flavour;

    /** The https client. */
    private WebCloudClient httpsClient;

    /** The devices. */
    private List<CloudDevice> devices;

    /** The last index. */
    private int lastIndex;

    /** The last section. */
    private int lastSection;

    /** The wifi. */
    private Wifi wifi;

    /** The db. */
    private DB db;

    /** The offline. */
    private boolean offline;

    /**
     * Static and created with zero permits, so sem.acquire() in exit() blocks until a release()
     * shows that the device list is empty.
     */
    private static Semaphore sem;

    /** used during login. */
    private boolean firstLogIn;

    /**
     * Set by reset() and cleared only at the end of commit(), so a second reset() before the next
     * commit() returns false without touching the DB.
     */
    private boolean resettingDB;

    /** Shared preferences */
    private SharedPreferences sharedPreferences = null;

    /** true when running lite version of the application (simplified application) **/
    private boolean isLite = false;

    /** true when running elkron version of the application **/
    private boolean isElkron = false;

    /**
     * Kept alongside flavour for the deprecated isNet(); true only for the package matched as
     * NORBERO_CLOUD_NET.
     */
    private boolean isNet = false;

    /**
     * Static and built once by setIotcWebRequestProvider; its anonymous methods reach the cloud
     * through the application instance that was current when it was built.
     */
    private static IotcWrap.WebRequestsProvider webRequestsProvider;

    /**
     * Shared monitor that exit() holds while the native tunnel layers are deinitialized; onCreate
     * creates it only if it is still null.
     */
    public static Object iotcLock;

    static {
        // Each native library loads in its own try block, so a missing one is only logged and the
        // others, and the class itself, still load.
        try{
            System.loadLibrary("P2PTunnelAPIs");
        }catch (UnsatisfiedLinkError ule){
            Log.e("Application", "loadLibrary(P2PTunnelAPIs), " + ule.getMessage());
        }
        try{
            System.loadLibrary("t2u");
        }catch (UnsatisfiedLinkError ule){
            Log.e("MainActivity", "loadLibrary(t2u): " + ule.getMessage());
        }
        try{
            System.loadLibrary("weiwei");
        }catch (UnsatisfiedLinkError ule){
            Log.e("MainActivity", "loadLibrary(weiwei): " + ule.getMessage());
        }

        // Zero initial permits: exit() can go past acquire() only after a release() from its own
        // empty-list check or from a device listener.
        sem = new Semaphore(0);
    }

    /** orientation of the device is portrait normal... nothing to do. */
    public static final int ORIENTATION_PORTRAIT_NORMAL=1;
    /** orientation of the device is landscape and up-side is to the left. */
    public static final int ORIENTATION_LANDSCAPE_NORMAL=3;
    /** orientation of the device is landscape and up-side is to the right. */
    public static final int ORIENTATION_LANDSCAPE_INVERTED=4;

    /**
     * Decides the flavour and the lite/Elkron/Net flags from the package name, then creates the
     * device list, the DB and the Wi-Fi helper and resets the navigation state. Runs before any
     * activity, so every other method can rely on db, devices and sharedPreferences being set.
     */
    @Override
    /* (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    public void onCreate() {
        super.onCreate();

        // Every package not among the three listed counts as lite. For example, both
        // "com.norbero.cloudlite" and "com.norbero.bvcloud" make isLite true.
        isLite = !getPackageName().equals("com.norbero.cloud_full") && !getPackageName().equals("com.elkron.cloud") && !getPackageName().equals("com.norbero.cloudnet"); //$NON-NLS-1$ //$NON-NLS-2$
        isElkron =  getPackageName().equals("com.elkron.cloud"); //$NON-NLS-1$
        isNet = getPackageName().equals("com.norbero.cloudnet");

        // An unmatched package leaves flavour null; the getFlavour() comparisons below then match
        // no branch.
        switch (getPackageName()){
            case "com.norbero.cloud_full": flavour = AppFlavour.NORBERO_CLOUD_FULL; break;
            case "com.norbero.cloudlite": flavour = AppFlavour.NORBERO_CLOUD_LITE; break;
            case "com.norbero.cloudnet": flavour = AppFlavour.NORBERO_CLOUD_NET; break;
            case "com.elkron.cloud": flavour = AppFlavour.ELKRON_CLOUD; break;
            case "com.norbero.bvcloud": flavour = AppFlavour.BITRONVIDEO_CLOUD; break;
        }

        Log.i("MyApplication", "Starting app: " + flavour);

        // iotcLock is static, so this check keeps the same lock object across a second onCreate in
        // one process.
        if(iotcLock == null){
            iotcLock = new Object();
        }

        sharedPreferences = getSharedPreferences("", Context.MODE_PRIVATE); //$NON-NLS-1$

        // Wrapped with Collections.synchronizedList because device listeners and background
        // threads add and remove entries while the UI reads them.
        devices = Collections.synchronizedList(new ArrayList<CloudDevice>());
        db = new DB(this);
        resettingDB = false;
        wifi = new Wifi(this);
        // Starts navigation at the first device and first section, and begins in online mode.
        setLastIndex(0);
        setLastSection(0);
        setOffline(false);
        firstLogIn=true;

        // Camera keeps these settings statically, so they must be in place before any Camera is
        // built by commit().
        if(getFlavour() == AppFlavour.BITRONVIDEO_CLOUD){
            Camera.setBView(true);
        }
        if(getFlavour() == AppFlavour.ELKRON_CLOUD){
            Camera.setWebURL("www.cloud.brand-b.example");
        }
    }

    /**
     * Uses the buy_full string as the message; the overload below does the work.
     */
    public static void showAlertBuyFull(final Context context) {
        showAlertBuyFull(context, context.getString(R.string.buy_full));
    }
    /**
     * Shows a Yes/No dialog; nothing appears when context or buyMessage is null. Both buttons
     * share one listener, which always dismisses and opens the full-version store listing only for
     * the positive button.
     */
    public static void showAlertBuyFull(final Context context, String buyMessage){
        if(context != null && buyMessage != null){
            //ask user to buy full version
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    // The negative button only dismisses, because which is then BUTTON_NEGATIVE.
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        Uri uri = Uri.parse("market://details?id=com.norbero.cloud_full"); //$NON-NLS-1$
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(goToMarket);
                    }
                }
            };
            // The activity or context passed in both hosts the dialog and later starts the store
            // intent.
            AlertDialog buyFull = new AlertDialog.Builder(context).create();
            buyFull.setMessage(buyMessage);
            buyFull.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.dialog_yes), listener);
            buyFull.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.dialog_no), listener);
            buyFull.show();
        }
    }

    /**
     * Picks the support mailto URI for the brand. Only ELKRON_CLOUD and BITRONVIDEO_CLOUD have
     * their own; every other flavour falls to the default.
     */
    public Uri getCustomerServiceMailto(){
        Uri mailto = null;

        switch (getFlavour()) {
            case ELKRON_CLOUD:
                mailto = Uri.parse("mailto:Brand B Customer Service<support@brand-b.example>");
                break;
            case BITRONVIDEO_CLOUD:
                mailto = Uri.parse("mailto:Customer Service<info@brand-c.example>");
                break;
            // Covers NORBERO_CLOUD_FULL, NORBERO_CLOUD_LITE and NORBERO_CLOUD_NET.
            default:
                mailto = Uri.parse("mailto:Brand A Customer Service<cloud@brand-a.example>");
                break;
        }
        return mailto;
    }

    /**
     * The value set once in onCreate; it can be null for an unrecognised package.
     */
    public AppFlavour getFlavour() {
        return flavour;
    }

    /**
     * Checks if application is lite.
     *
     * @return true, if is lite
     */
    @Deprecated
    public boolean isLite(final Activity context) {
        // Returns isLite whatever context is; a non-null context only adds the buy-full dialog,
        // which shows only when the app is lite.
        boolean ret=false;

        if (isLite) {
            ret=true;
            // A null Activity lets callers query the flag without any UI.
            if (context != null) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        if (which == AlertDialog.BUTTON_POSITIVE) {
                            Uri uri = Uri.parse("market://details?id=com.norbero.cloud_full"); //$NON-NLS-1$
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(goToMarket);
                        }
                    }
                };
                AlertDialog buyFull = new AlertDialog.Builder(context).create();
                buyFull.setMessage(getString(R.string.buy_full));
                buyFull.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dialog_yes), listener);
                buyFull.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dialog_no), listener);
                buyFull.show();
            }
        }
        return ret;
    }

    /**
     * Checks if application is lite.
     *
     * @return true, if is lite
     */
    @Deprecated
    public boolean isLite() {
        // The flag set in onCreate; true for every package other than the full, Elkron and Net
        // ones.
        return isLite;
    }

    /**
     * Checks if application is elkron.
     *
     * @return true, if is elkron
     */
    @Deprecated
    public boolean isElkron() {
        return isElkron;
    }

    @Deprecated
    public boolean isNet(){
        return isNet;
    }

    /**
     * Read from resources, so each flavour shows its own app name.
     */
    public String getAppName(){
        return getString(R.string.app_name);
    }

    /**
     * Gets username.
     *
     * @return the username
     */
    public String getUsername() {
        // Read from the "LoginActivity" preferences file, not from the private preferences this
        // class uses for language and country.
        return getSharedPreferences("LoginActivity", Context.MODE_PRIVATE).getString("username", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Gets The device' list.
     *
     * @return the devices
     */
    public List<CloudDevice> getDevices(){
        return devices;
    }

    /**
     * Gets the number of devices.
     *
     * @return the number of devices, 0 if empty
     */
    public int getNumberOfDevices(){
        // Size of the in-memory list only; DB rows that have no device object yet are not counted.
        return devices.size();
    }

    /**
     * Gets the device.
     *
     * @param index the index
     * @return the device
     */
    public CloudDevice getDevice(int index){
        // The only check is against the current size: an index at or beyond it gives null.
        CloudDevice cam = null;
        if (index < getNumberOfDevices()) {
            cam =  devices.get(index);
        }
        return cam;
    }

    /**
     * Like getDevice(int), but returns null when the entry is not a Camera (for example an Nvr)
     * and records the index as lastIndex only for a Camera.
     */
    public Camera getCamera(int index){
        Camera cam = null;
        if (index < getNumberOfDevices()) {
            CloudDevice device = devices.get(index);
            if (device instanceof Camera) {
                cam = (Camera)device;
                // Later screens read this back through getLastIndex() to return to the camera last
                // opened by index.
                setLastIndex(index);
            }
        }
        return cam;
    }

    /**
     * Gets the device.
     *
     * @param uid the uid
     * @return the device
     */
    public CloudDevice getDevice(final String uid){
        // Looks in the in-memory list only, never in the DB; null when no device has that uid.
        return findDeviceInListByUid(uid);
    }

    /**
     * Gets the device.
     *
     * @param uid the device uid
     * @return the camera
     */
    public Camera getCamera(final String uid){
        // Null both when the uid is missing and when the device is not a Camera, so the cast below
        // only ever sees a Camera or null.
        CloudDevice c = findDeviceInListByUid(uid);
        if (!(c instanceof Camera)) {
            c = null;
        }
        return (Camera)c;
    }

    /**
     * Gets the last index.
     *
     * @return the last index
     */
    public int getLastIndex() {
        // Written by setLastIndex and as a side effect of getCamera(int).
        return lastIndex;
    }

    /**
     * Sets the last index.
     *
     * @param lastIndex the new last index
     */
    public void setLastIndex(int lastIndex) {
        // Not checked against the list size; getDevice/getCamera return null for out-of-range
        // values.
        this.lastIndex = lastIndex;
    }

    /**
     * Checks if is offline.
     *
     * @return true, if is offline
     */
    public boolean isOffline() {
        // When true, savePasswordForDevice marks devices for upload and logIn's upload thread
        // skips its work.
        return offline;
    }

    /**
     * Sets the offline.
     *
     * @param offline the new offline
     */
    public void setOffline(boolean offline) {
        // Cleared again by exit(), so a new session starts online.
        this.offline = offline;
    }

    /**
     * Adds a device in the database table.
     *
     * @param onLAN indicates if is it local or from cloud
     */
    public void addDevice(String uid, String deviceType, String defaultPassword, Integer port, String name, String description, String position, Boolean authorized, Boolean owner, Boolean invite, String acl, Boolean onWEB, Boolean onLAN, boolean inAppLite) {
        // Opens and closes the DB around the one insert, the same pattern every DB method in this
        // class follows. The in-memory list is not changed; commit() builds the device from the
        // new row.
        db.open();
        // A null onLAN counts as false, so the password goes to the second password slot of
        // insertDevice. When onLAN is TRUE it goes to the first slot.
        if(onLAN != null && onLAN) {
            db.insertDevice(uid, deviceType, defaultPassword, null, port, name, position, description, authorized, owner, invite, acl, onWEB, onLAN, inAppLite);
        }else{
            db.insertDevice(uid, deviceType, null, defaultPassword, port, name, position, description, authorized, owner, invite, acl, onWEB, onLAN, inAppLite);
        }
        db.close();
    }

    /**
     * Short form used for cloud devices: onWEB is true and onLAN is null, so the password always
     * lands in the second password slot.
     */
    public void addDevice(String uid, String deviceType, String defaultPassword, Integer port, String name, String description, String position, Boolean authorized, Boolean owner, Boolean invite, String acl, boolean inAppLite) {
        addDevice(uid, deviceType, defaultPassword, port, name, description, position, authorized, owner, invite, acl, true, null, inAppLite);
    }


    /**
     * Removes a device from devices list, but not from database.
     *
     * @param index the index
     */
    public void removeDevice(int index) {
        // setDeleted runs before removal so the device is marked while still in the list; the DB
        // row stays. An index outside the list fails in List.get before anything is changed.
        devices.get(index).setDeleted();
        devices.remove(index);
    }

    /**
     * removes a device from devices list, but not from database.
     *
     * @param device the device
     * @return true, if successful
     */
    public boolean removeDevice(CloudDevice device){
        // A null device is not marked but is still passed to remove, which returns false unless
        // the list holds a null entry. The result is whether the device was found.
        if(null != device)
            device.setDeleted();
        return devices.remove(device);
    }

    /**
     * Reset's database
     *
     * @return true, if successful
     */
    public boolean reset(){
        // Wipes the local DB and replaces the DB helper. Callers must run commit() afterwards:
        // only commit() clears resettingDB, so reset() returns false until then.
        boolean ret = true;

        // Guards against a second wipe while the first has not yet been followed by commit().
        if (resettingDB) {
            ret = false;
        } else {
            resettingDB = true;
            db.open();
            db.reset();
            db.close();
            // A fresh helper is created after the wipe; later open() calls go through it.
            db = new DB(this);
        }

        return ret;
    }

    /**
     * Updates devices backof from database.
     */
    public void commit(){
        // Makes the in-memory list match the DB, one row at a time. A row with neither web nor LAN
        // flag removes its device; a flagged row with no device creates one; a row whose type
        // matches its device updates it in place; a type change replaces the device. Devices with
        // no row at all are left untouched. Rows with no device and no flags are skipped.
        db.open();
        Cursor cursor = db.select(null);
        while (cursor.moveToNext()) {
            String uid = DB.getUid(cursor);
            boolean onWEB = DB.getOnWeb(cursor);
            boolean onLAN = DB.getOnLan(cursor);
            boolean inAppLite = DB.getAppLite(cursor);
            String devType = DB.getDeviceType(cursor);
            // Matches on uid only; the type check comes later, in the update branch.
            CloudDevice cam = findDeviceInListByUid(uid);
            // The device is no longer on the web or the LAN: it is stopped before removal so its
            // connections close.
            if ((cam != null) && (!onWEB) && (!onLAN)) {
                cam.stop();
                removeDevice(cam);
            } else {
                // A flagged row with no device object: it gets a new object.
                if ((cam == null) && ((onWEB) || (onLAN)) ){
                    // The web password wins when both flags are set; for a LAN-only row the LAN
                    // password is used.
                    String pwd = "";
                    if(onWEB) pwd = DB.getPasswordWeb(cursor);
                    else if(onLAN) pwd = DB.getPasswordLan(cursor);

                    boolean connectedInPeer2Peer = false;

                    if (DB.getDeviceType(cursor)!= null && DB.getDeviceType(cursor).equals("nvr")) {
                        // The in-app-lite argument is forced to true for every flavour except
                        // NORBERO_CLOUD_LITE.
                        cam = new Nvr(uid, pwd, DB.getPort(cursor), DB.getName(cursor), DB.getDescription(cursor), DB.getPosition(cursor), DB.getDefaultStream(cursor), DB.getAuthorized(cursor), DB.getOwner(cursor), DB.getInvited(cursor), DB.getAcl(cursor) , DB.getOnLan(cursor), DB.getOnWeb(cursor), CloudDevice.NotificationMode.getNotificationMode(DB.getNotificationMode(cursor)), getFlavour() != AppFlavour.NORBERO_CLOUD_LITE || DB.getAppLite(cursor), null, connectedInPeer2Peer);
                    } else if (DB.getDeviceType(cursor)!= null && DB.getDeviceType(cursor).equals("nvr-iotc")) {
                        // The "nvr-iotc" type marks an NVR reached through the IOTC peer-to-peer
                        // path, so connectedInPeer2Peer is true only here; the plain "nvr" branch
                        // above passes false.
                        connectedInPeer2Peer = true;
                        cam = new Nvr(uid, pwd, DB.getPort(cursor), DB.getName(cursor), DB.getDescription(cursor), DB.getPosition(cursor), DB.getDefaultStream(cursor), DB.getAuthorized(cursor), DB.getOwner(cursor), DB.getInvited(cursor), DB.getAcl(cursor) , DB.getOnLan(cursor), DB.getOnWeb(cursor), CloudDevice.NotificationMode.getNotificationMode(DB.getNotificationMode(cursor)), getFlavour() != AppFlavour.NORBERO_CLOUD_LITE || DB.getAppLite(cursor), null, connectedInPeer2Peer);
                    } else {
                        // Any other or null type builds a Camera in LOADING state. Its in-app-lite
                        // value comes straight from the row, unlike the Nvr branches.
                        cam = new Camera(uid, pwd, Device.State.LOADING, DB.getName(cursor), DB.getDescription(cursor), DB.getPosition(cursor), DB.getDefaultStream(cursor), DB.getAuthorized(cursor), DB.getOwner(cursor), DB.getInvited(cursor) , DB.getOnLan(cursor), DB.getOnWeb(cursor), CloudDevice.NotificationMode.getNotificationMode(DB.getNotificationMode(cursor)), DB.getAppLite(cursor), null);
                    }

                    // The new device is only added to the list; nothing here starts a connection.
                    devices.add(cam);
                } else {
                    // From here cam is non-null and at least one of the web/LAN flags is set.
                    if (cam != null) {
                        // A null devType fails this check and takes the replace branch below.
                        if ((devType != null) && (devType.equals(cam.getDeviceType()))){
                            boolean reload = false;
                            // Reload only when a connection-relevant flag differs and the device,
                            // before the update, was not both authorized and on the web. Example:
                            // authorized=true and onWebDb=true with only LAN changed gives true &&
                            // false, so there is no reload. authorized=false and now authorized in
                            // the DB gives a reload.
                            if (((cam.isAuthorized() != DB.getAuthorized(cursor)) || (cam.isLan() != DB.getOnLan(cursor)) || (cam.isOnWebDb() != DB.getOnWeb(cursor))) && ((!cam.isAuthorized()) || (!cam.isOnWebDb())))
                            {
                                reload = true;
                            }

                            // Only the lite flavour cares whether a device is in the lite app, so
                            // a change of that flag forces a reload there.
                            if (getFlavour() == AppFlavour.NORBERO_CLOUD_LITE) {
                                if (cam.isInAppLite() != inAppLite) {
                                    //device has changed app version
                                    cam.setInAppLite(inAppLite);
                                    reload = true;
                                }
                            }

                            // Fields are copied unconditionally so names and flags match the DB
                            // even when no reload happens.
                            cam.setName(DB.getName(cursor));
                            cam.setDescription(DB.getDescription(cursor));
                            cam.setPosition(DB.getPosition(cursor));
                            cam.setAuthorized(DB.getAuthorized(cursor));
                            cam.setMine(DB.getOwner(cursor));
                            cam.setLan(onLAN);
                            cam.setOnWebDb(onWEB);
                            cam.setPort(DB.getPort(cursor));

                            // Checked after setAuthorized above, so a device authorized in this
                            // commit already gets the web password.
                            if (cam.isAuthorized()) {
                                cam.setPassword(DB.getPasswordWeb(cursor));
                            }

                            // stop() runs before reload() so the old session closes before the
                            // device reconnects with the new settings.
                            if (reload) {
                                cam.stop();
                                cam.reload();
                            }
                        }
                        else {
                            // The stored type changed: the old object is fully stopped,
                            // disconnected and dropped, then rebuilt from the row with the same
                            // rules as a new device.
                            cam.stop();
                            cam.disconnect();
                            removeDevice(cam);

                            // Same password choice as for a new device: web first, then LAN.
                            String pwd = "";
                            if(onWEB) pwd = DB.getPasswordWeb(cursor);
                            else if(onLAN) pwd = DB.getPasswordLan(cursor);

                            if (DB.getDeviceType(cursor)!= null && DB.getDeviceType(cursor).equals("nvr")) {
                                cam = new Nvr(uid, pwd, DB.getPort(cursor), DB.getName(cursor), DB.getDescription(cursor), DB.getPosition(cursor), DB.getDefaultStream(cursor), DB.getAuthorized(cursor), DB.getOwner(cursor), DB.getInvited(cursor), DB.getAcl(cursor) , DB.getOnLan(cursor), DB.getOnWeb(cursor), CloudDevice.NotificationMode.getNotificationMode(DB.getNotificationMode(cursor)), getFlavour() != AppFlavour.NORBERO_CLOUD_LITE || DB.getAppLite(cursor), null, false);
                            } else if (DB.getDeviceType(cursor)!= null && DB.getDeviceType(cursor).equals("nvr-iotc")) {
                                cam = new Nvr(uid, pwd, DB.getPort(cursor), DB.getName(cursor), DB.getDescription(cursor), DB.getPosition(cursor), DB.getDefaultStream(cursor), DB.getAuthorized(cursor), DB.getOwner(cursor), DB.getInvited(cursor), DB.getAcl(cursor) , DB.getOnLan(cursor), DB.getOnWeb(cursor), CloudDevice.NotificationMode.getNotificationMode(DB.getNotificationMode(cursor)), getFlavour() != AppFlavour.NORBERO_CLOUD_LITE || DB.getAppLite(cursor), null, true);
                            } else {
                                cam = new Camera(uid, pwd, Device.State.LOADING, DB.getName(cursor), DB.getDescription(cursor), DB.getPosition(cursor), DB.getDefaultStream(cursor), DB.getAuthorized(cursor), DB.getOwner(cursor), DB.getInvited(cursor) , DB.getOnLan(cursor), DB.getOnWeb(cursor), CloudDevice.NotificationMode.getNotificationMode(DB.getNotificationMode(cursor)), DB.getAppLite(cursor), null);
                            }

                            devices.add(cam);
                        }
                    }
                }
            }
        }
        // Runs after the loop so the cursor is closed whichever branches ran.
        if (cursor != null)
            cursor.close();
        db.close();
        // Ends the reset cycle started by reset(), allowing the next reset.
        resettingDB = false;
    }

    /**
     * Saves device password in local DB
     *
     * @param uid the device's UID
     * @param password the device's password
     * @return true, if successful
     */
    public boolean savePasswordForDevice(String uid, String password){
        // Returns db.setPasswordLan's result; any upload marking and the toast below do not change
        // it.
        boolean ret = false;

        db.open();
        ret = db.setPasswordLan(uid, password);
        //when offline, mark the device to be put on the cloud at the next login
        if (isOffline()) {
            db.setPutOnCloud(uid, true);
            // The toast is posted to the main looper because this method may run off the UI
            // thread, where Toast cannot be shown directly.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable(){
                public void run(){
                    Toast.makeText(getApplicationContext(), R.string.device_saved_locally, Toast.LENGTH_LONG).show();
                }
            });
        }
        db.close();

        return ret;
    }

    /**
     * Changes device notification mode
     *
     * @param uid the device's UID
     * @param mode the device's notification mode
     * @return true, if successful
     */
    public boolean changeNotificationMode(String uid, int mode){
        // Writes only the DB; devices already in the list keep their mode until commit() or
        // another path refreshes them.
        boolean ret = false;

        db.open();
        ret = db.setNotificationMode(uid, mode);
        db.close();

        return ret;
    }

    /**
     * Always replaces the shared client, unlike getHttpsClient, which creates one only when none
     * exists. exit() uses it to drop the previous session's client.
     */
    public WebCloudClient createHttpsClient() throws Exception {
        httpsClient = new WebCloudClient(this);
        return httpsClient;
    }

    /**
     * Gets the https client.
     *
     * @return a WebCloudClient
     * @throws Exception the exception
     */
    public WebCloudClient getHttpsClient() throws Exception {
        // Lazy creation; a constructor exception is passed on to the caller and leaves httpsClient
        // null.
        if (httpsClient == null){
            httpsClient  = new WebCloudClient(this);
        }
        return httpsClient;
    }

    /**
     * Gets the wifi.
     *
     * @return the wifi
     */
    public Wifi getWifi() {
        // Recreates the helper if the field was cleared, so callers never receive null.
        if (wifi ==null)
            wifi = new Wifi(this);
        return wifi;
    }

    /**
     * Exits the application. Disconnects all devices.
     */
    public synchronized void exit() {
        // Works on a snapshot array because listeners remove entries from the live list while this
        // loop runs.
        CloudDevice[] devs = devices.toArray(new CloudDevice[0]);

        // With no devices no listener would ever fire, so a permit is released here so that
        // acquire() does not block.
        if (devs.length == 0) sem.release();
        else
            for (int i = 0; i < devs.length; i++) {
                CloudDevice d = devs[i];
                // Each device gets a listener before disconnect() is called, so no state change
                // from the disconnect is missed.
                d.addDeviceListener(new Device.DeviceListener(){
                    @Override
                    public boolean onStateChanged(Device device, int channel, Device.State state) {
                        // Only a final DISCONNECTED or ERROR state removes the device and detaches
                        // its listeners; other states leave it in the list.
                        if (state == Device.State.DISCONNECTED || state == Device.State.ERROR) {
                            removeDevice((CloudDevice) device);
                            device.removeAllDeviceListeners();
                        }
                        // The release happens once the last device has left the list, which
                        // unblocks the acquire() below.
                        if (devices.size() == 0) MyApplication.sem.release();
                        return false;
                    }

                    @Override
                    public boolean onAlarm(Device device, int channel, int alarm) {
                        return false;
                    }
                });
                d.disconnect();
            }

        try {
            // Blocks the caller, and because exit() is synchronized, every other exit() call,
            // until all devices have reported disconnection or error.
            sem.acquire();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        // Deinitialization happens under iotcLock so it does not overlap other code that holds the
        // same lock.
        synchronized (iotcLock) {
            //shut down TUTK
            TUTKTunnelWrap.P2PTunnelAgentDeInitialize();
            WeiWeiTunnelWrap.tunnelAgentDeinitialize();
            IotcWrap.cleanAll();
        }

        try {
            // A fresh client is created for the next session; any failure is ignored, leaving the
            // previous one in place.
            createHttpsClient();
        } catch (Exception e) {}
        // Returns the application to online mode for the next login.
        setOffline(false);
    }

    public void setIotcWebRequestProvider() {
        // Created only on the first call; later calls reinstall the same provider object.
        if (webRequestsProvider == null) {
            webRequestsProvider = new IotcWrap.WebRequestsProvider() {

                @Override
                public IotcWrap.ServerInfo[] getServers() {
                    // Null is returned if fetching the list or parsing its start fails. An
                    // exception inside the loop leaves that slot and all later ones null in the
                    // array that is returned.
                    IotcWrap.ServerInfo[] servers = null;

                    try {
                        WebCloudClient httpsIotcClient = getHttpsClient();
                        String serversStr = httpsIotcClient.cloudIotcGetServers(); //send request to get the servers (a json containing servers is returned)

                        // The reply must be a JSON array of objects that each have srv_ip,
                        // srv_username and srv_psw fields.
                        JSONArray jsonServersList = new JSONArray(serversStr);
                        // Sized from the array length, so an empty JSON array gives a zero-length
                        // array, not null.
                        servers = new IotcWrap.ServerInfo[jsonServersList.length()];
                        for (int i = 0; i < jsonServersList.length(); ++i) {
                            JSONObject jsonServer = jsonServersList.getJSONObject(i);
                            servers[i] = new IotcWrap.ServerInfo(jsonServer.getString("srv_ip"), jsonServer.getString("srv_username"), jsonServer.getString("srv_psw"));
                            Log.i("MainActivity", "Server [" + i + "] " + jsonServer.getString("srv_ip") + " " + jsonServer.getString("srv_username"));
                        }
                    } catch (JSONException e) {

                    } catch (Exception e) {

                    }

                    // Every exception is swallowed, so the IOTC layer sees null or a partial array
                    // instead of an error.
                    return servers;
                }

                @Override
                public String getRemoteSdp(String UID, String localSdp) {
                    // An empty string stands for a failure: a thrown exception, a null client or a
                    // null reply from cloudIotcConnect.
                    String ret="";

                    try {
                        WebCloudClient httpsIotcClient = getHttpsClient();

                        if(httpsIotcClient != null){
                            ret = httpsIotcClient.cloudIotcConnect(UID, localSdp);
                            // Turns a null reply into "" so the caller always gets a non-null
                            // String.
                            if(ret == null){
                                ret = "";
                            }

                        }
                    } catch (Exception e) {

                    }

                    return ret;
                }
            };
        }

        // Installed on every call, so the provider is in place even if the IOTC layer was cleaned
        // up by exit().
        IotcWrap.setWebRequestsProvider(webRequestsProvider);
    }

    /**
     * Log in. Sets the IOTC web request provider and adds to the cloud
     * the devices saved locally while offline.
     */
    public void logIn(){
        // Must run before any device connects through IOTC so the connection can ask for servers
        // and remote SDP.
        setIotcWebRequestProvider();

        // From here on isFirstLogIn() returns false, even if the upload below fails.
        firstLogIn = false;

        // The upload runs on a worker thread because it does network calls and DB reads.
        new Thread(){
            public void run(){
                boolean add = false;

                if (!isOffline()){
                    db.open();
                    Cursor cursor = db.select(null);
                    while (cursor.moveToNext()) {
                        // Offline mode is checked again for each row, so going offline during the
                        // scan stops further uploads; the remaining rows are still read.
                        if (!isOffline()) {
                            if (DB.getPutOnCloud(cursor)){
                                if (!DB.getOnWeb(cursor)){
                                    try {
                                        WebCloudClient myClient = getHttpsClient();
                                        String name = DB.getName(cursor);
                                        String descr = DB.getDescription(cursor);
                                        String pos =  DB.getPosition(cursor);
                                        // The port is turned into text by string concatenation,
                                        // and null name, description or position is sent as "".
                                        // Example: port 80 is sent as "80".
                                        int ret = myClient.cloudNewCam(DB.getUid(cursor), DB.getPasswordLan(cursor), DB.getPort(cursor) + "", name !=null  ? name : "", descr != null ? descr : "", pos != null ? pos : "");
                                        // A negative result skips the flag reset below, so the row
                                        // stays marked and is uploaded again at the next login.
                                        if (ret >= 0)
                                            add = true;
                                        else
                                            continue;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        continue;
                                    }
                                }
                                // Cleared once the row is on the cloud; a failed upload is tried
                                // again at the next login.
                                db.setPutOnCloud(DB.getUid(cursor), false);
                            }
                        }
                    }
                    cursor.close();
                    db.close();
                }
                // add is set by any row that was uploaded, so one toast reports them all.
                if (add) {
                    // Toasts must be shown on the main looper, not on this worker thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable(){
                        public void run(){
                            Toast.makeText(getApplicationContext(), R.string.local_device_auto_add, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }.start();
    }

    public boolean pushEnabled(){
        // Always true; callers cannot turn push off through this method.
        return true;
    }

    public boolean hasDrawerBeenOpenedByUser(){

        // Read from the local DB, so the answer persists across restarts.
        db.open();
        boolean hasDrawerBeenOpened = db.hasDrawerBeenOpened();
        db.close();

        return hasDrawerBeenOpened;

    }

    public void setDrawerBeenOpened(){

        // Stores the setting row that hasDrawerBeenOpenedByUser later reads.
        db.open();
        db.insertSettingsDrawerOpened();
        db.close();

    }

    public boolean isFirstLogIn(){
        // True from onCreate until the first logIn() call.
        return firstLogIn;
    }

    public void useLanguage(){
        // Change the default Locales
        Resources res = getResources();                                                             //Returns an application's Resources instance.
        DisplayMetrics dm = res.getDisplayMetrics();                                                //Returns the current display metrics that are in effect for this resource object.
        Configuration conf=  res.getConfiguration();                                                //Returns the current configuration information...
        // Language and country come from the stored preferences, or from the current configuration
        // on the first use.
        conf.locale = new Locale(getLanguage(), getCountry());                                      //gets configuration language and country
        res.updateConfiguration(conf, dm);
    }

    public String getLanguage(){
        // A stored value wins; without one the current configuration's language is used and saved,
        // so later calls return it even after the system locale changes. Example: with nothing
        // stored under an Italian system locale, "it" is saved and returned.
        String language = sharedPreferences.getString(SH_PREFERENCES_LANGUAGE,""); //$NON-NLS-1$
        if (language.equals("")){ //$NON-NLS-1$
            Resources res = getResources();                                                         //Returns an application's Resources instance.
            Configuration conf=  res.getConfiguration();                                            //Returns the current configuration information...
            language = conf.locale.getLanguage();                                                   //gets configuration language
            // Saving here fixes the language on first use.
            setLanguage(language);
        }
        return language;
    }

    public String getCountry(){
        String country = sharedPreferences.getString(SH_PREFERENCES_COUNTRY,""); //$NON-NLS-1$
        if (country.equals("")){ //$NON-NLS-1$
            Resources res = getResources();                                                         //Returns an application's Resources instance.
            Configuration conf=  res.getConfiguration();                                            //Returns the current configuration information...
            country = conf.locale.getCountry();                                                     //gets configuration country
            setCountry(country);
        }
        return country;
    }

    public void setLanguage(final String langCode) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SH_PREFERENCES_LANGUAGE, langCode);
        // commit() writes synchronously, so the value is on disk before the method returns.
        editor.commit();
    }

    public void setCountry(final String countryCode){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SH_PREFERENCES_COUNTRY, countryCode);
        editor.commit();
    }

    public boolean isSDCardIn(){
        String status = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount or an absent card gives false.
        return (Environment.MEDIA_MOUNTED.equals(status));
    }

    public void setLastSection(int position) {
        // Negative positions are clamped: -3 is stored as 0, and 2 stays 2.
        lastSection = position < 0 ? 0 : position;
    }

    public int getLastSection() {
        return lastSection;
    }

    /**
     * Find device in list by uid.
     *
     * @param uid the uid
     * @return the device
     */
    private CloudDevice findDeviceInListByUid(String uid){
        // Linear scan by index over the synchronized list; the first match wins. A null uid never
        // matches, because equals(null) is false, so null is returned.
        for (int i=0; i<devices.size(); i++) {
            if(devices.get(i).getUID().equals(uid))
                return devices.get(i);
        }
        return null;
    }

    /**
     * Returns the String Error related to the errnum in input.
     *
     * @param ctx the ctx
     * @param errnum the errnum
     * @return the string error
     */
    public static String strerror(Context ctx, int errnum) {
        // A null context cannot resolve resources, so a fixed English "Error" is returned.
        String ret="";
        if (ctx == null)
            return "Error";
        else {
            // Maps numeric results from the IOTC and AV layers, and from the app's own device
            // checks, to localized strings. Several codes share one text: 2, -100002 and -20011
            // all give the AV_ER_TIMEOUT string.
            switch (errnum) {
                case 0:
                    ret = ctx.getString(R.string.IOTC_ER_NoERROR);
                    break;

                //IOTCAPIs
                case -1:
                    ret = ctx.getString(R.string.IOTC_ER_SERVER_NOT_RESPONSE);
                    break;
                case -2:
                    ret = ctx.getString(R.string.IOTC_ER_FAIL_RESOLVE_HOSTNAME);
                    break;
                case -3:
                    ret = ctx.getString(R.string.IOTC_ER_ALREADY_INITIALIZED);
                    break;
                case -4:
                    ret = ctx.getString(R.string.IOTC_ER_FAIL_CREATE_MUTEX);
                    break;
                case -5:
                    ret = ctx.getString(R.string.IOTC_ER_FAIL_CREATE_THREAD);
                    break;
                case -6:
                    ret = ctx.getString(R.string.IOTC_ER_FAIL_CREATE_SOCKET);
                    break;
                case -7:
                    ret = ctx.getString(R.string.IOTC_ER_FAIL_SOCKET_OPT);
                    break;
                case -8:
                    ret = ctx.getString(R.string.IOTC_ER_FAIL_SOCKET_BIND);
                    break;
                case -10:
                    ret = ctx.getString(R.string.IOTC_ER_UNLICENSE);
                    break;
                case -11:
                    ret = ctx.getString(R.string.IOTC_ER_LOGIN_ALREADY_CALLED);
                    break;
                case -12:
                    ret = ctx.getString(R.string.IOTC_ER_NOT_INITIALIZED);
                    break;
                case -13:
                    ret = ctx.getString(R.string.IOTC_ER_TIMEOUT);
                    break;
                case -14:
                    ret = ctx.getString(R.string.IOTC_ER_INVALID_SID);
                    break;
                case -15:
                    ret = ctx.getString(R.string.IOTC_ER_UNKNOWN_DEVICE);
                    break;
                case -16:
                    ret = ctx.getString(R.string.IOTC_ER_FAIL_GET_LOCAL_IP);
                    break;
                case -17:
                    ret = ctx.getString(R.string.IOTC_ER_LISTEN_ALREADY_CALLED);
                    break;
                case -18:
                    ret = ctx.getString(R.string.IOTC_ER_EXCEED_MAX_SESSION);
                    break;
                case -19:
                    ret = ctx.getString(R.string.IOTC_ER_CAN_NOT_FIND_DEVICE);
                    break;
                case -20:
                    ret = ctx.getString(R.string.IOTC_ER_CONNECT_IS_CALLING);
                    break;
                case -22:
                    ret = ctx.getString(R.string.IOTC_ER_SESSION_CLOSE_BY_REMOTE);
                    break;
                case -23:
                    ret = ctx.getString(R.string.IOTC_ER_REMOTE_TIMEOUT_DISCONNECT);
                    break;
                case -24:
                    ret = ctx.getString(R.string.IOTC_ER_DEVICE_NOT_LISTENING);
                    break;
                case -26:
                    ret = ctx.getString(R.string.IOTC_ER_CH_NOT_ON);
                    break;
                case -27:
                    ret = ctx.getString(R.string.IOTC_ER_FAIL_CONNECT_SEARCH);
                    break;
                case -28:
                    ret = ctx.getString(R.string.IOTC_ER_MASTER_TOO_FEW);
                    break;
                case -29:
                    ret = ctx.getString(R.string.IOTC_ER_AES_CERTIFY_FAIL);
                    break;
                case -31:
                    ret = ctx.getString(R.string.IOTC_ER_SESSION_NO_FREE_CHANNEL);
                    break;
                case -32:
                    ret = ctx.getString(R.string.IOTC_ER_TCP_TRAVEL_FAILED);
                    break;
                case -33:
                    ret = ctx.getString(R.string.IOTC_ER_TCP_CONNECT_TO_SERVER_FAILED);
                    break;
                case -34:
                    ret = ctx.getString(R.string.IOTC_ER_CLIENT_NOT_SECURE_MODE);
                    break;
                case -35:
                    ret = ctx.getString(R.string.IOTC_ER_CLIENT_SECURE_MODE);
                    break;
                case -36:
                    ret = ctx.getString(R.string.IOTC_ER_DEVICE_NOT_SECURE_MODE);
                    break;
                case -37:
                    ret = ctx.getString(R.string.IOTC_ER_DEVICE_SECURE_MODE);
                    break;
                case -38:
                    ret = ctx.getString(R.string.IOTC_ER_INVALID_MODE);
                    break;
                case -39:
                    ret = ctx.getString(R.string.IOTC_ER_EXIT_LISTEN);
                    break;
                case -40:
                    ret = ctx.getString(R.string.IOTC_ER_NO_PERMISSION);
                    break;
                case -41:
                    ret = ctx.getString(R.string.IOTC_ER_NETWORK_UNREACHABLE);
                    break;
                case -42:
                    ret = ctx.getString(R.string.IOTC_ER_FAIL_SETUP_RELAY);
                    break;
                case -43:
                    ret = ctx.getString(R.string.IOTC_ER_NOT_SUPPORT_RELAY);
                    break;
                case -44:
                    ret = ctx.getString(R.string.IOTC_ER_NO_SERVER_LIST);
                    break;
                case -45:
                    ret = ctx.getString(R.string.IOTC_ER_DEVICE_MULTI_LOGIN);
                    break;
                case -46:
                    ret = ctx.getString(R.string.IOTC_ER_INVALID_ARG);
                    break;

                // Positive codes 104 and 105 report a wrong camera password and a wrong device
                // port, separate from the negative library codes.
                case 104:
                    ret = ctx.getString(R.string.camera_wrong_password);
                    break;

                case 105:
                    ret = ctx.getString(R.string.device_wrong_port);
                    break;

                case 108:
                    ret = ctx.getString(R.string.IOTC_ER_EXCEED_MAX_SESSION);
                    break;
                case 205:
                    ret = ctx.getString(R.string.IOTC_ER_CAN_NOT_FIND_DEVICE);
                    break;
                case 3:
                    ret = ctx.getString(R.string.IOTC_ER_SESSION_CLOSE_BY_REMOTE);
                    break;
                case 2:
                    ret = ctx.getString(R.string.AV_ER_TIMEOUT);
                    break;
                // Codes from -100001 to -100005 reuse existing messages, for example -100004 gives
                // the same text as -19.
                case -100003:
                    ret = ctx.getString(R.string.IOTC_ER_SESSION_CLOSE_BY_REMOTE);
                    break;
                case -100002:
                    ret = ctx.getString(R.string.AV_ER_TIMEOUT);
                    break;
                case -100001:
                    ret = ctx.getString(R.string.device_wrong_port);
                    break;
                case -100004:
                    ret = ctx.getString(R.string.IOTC_ER_CAN_NOT_FIND_DEVICE);
                    break;
                case -100005:
                    ret = ctx.getString(R.string.IOTC_ER_NOT_INITIALIZED);
                    break;

                //AVAPIs
                case -20000:
                    ret = ctx.getString(R.string.AV_ER_INVALID_ARG);
                    break;
                case -20001:
                    ret = ctx.getString(R.string.AV_ER_BUFPARA_MAXSIZE_INSUFF);
                    break;
                case -20002:
                    ret = ctx.getString(R.string.AV_ER_EXCEED_MAX_CHANNEL);
                    break;
                case -20003:
                    ret = ctx.getString(R.string.AV_ER_MEM_INSUFF);
                    break;
                case -20004:
                    ret = ctx.getString(R.string.AV_ER_FAIL_CREATE_THREAD);
                    break;
                case -20005:
                    ret = ctx.getString(R.string.AV_ER_EXCEED_MAX_ALARM);
                    break;
                case -20006:
                    ret = ctx.getString(R.string.AV_ER_EXCEED_MAX_SIZE);
                    break;
                case -20007:
                    ret = ctx.getString(R.string.AV_ER_SERV_NO_RESPONSE);
                    break;
                case -20008:
                    ret = ctx.getString(R.string.AV_ER_CLIENT_NO_AVLOGIN);
                    break;
                case -20009:
                    ret = ctx.getString(R.string.AV_ER_WRONG_VIEWACCorPWD);
                    break;
                case -20010:
                    ret = ctx.getString(R.string.AV_ER_INVALID_SID);
                    break;
                case -20011:
                    ret = ctx.getString(R.string.AV_ER_TIMEOUT);
                    break;
                case -20012:
                    ret = ctx.getString(R.string.AV_ER_DATA_NOREADY);
                    break;
                case -20013:
                    ret = ctx.getString(R.string.AV_ER_INCOMPLETE_FRAME);
                    break;
                case -20014:
                    ret = ctx.getString(R.string.AV_ER_LOSED_THIS_FRAME);
                    break;
                case -20015:
                    ret = ctx.getString(R.string.AV_ER_SESSION_CLOSE_BY_REMOTE);
                    break;
                case -20016:
                    ret = ctx.getString(R.string.AV_ER_REMOTE_TIMEOUT_DISCONNECT);
                    break;
                case -20017:
                    ret = ctx.getString(R.string.AV_ER_SERVER_EXIT);
                    break;
                case -20018:
                    ret = ctx.getString(R.string.AV_ER_CLIENT_EXIT );
                    break;
                case -20019:
                    ret = ctx.getString(R.string.AV_ER_NOT_INITIALIZED);
                    break;
                case -20020:
                    ret = ctx.getString(R.string.AV_ER_CLIENT_NOT_SUPPORT );
                    break;
                case -20021:
                    ret = ctx.getString(R.string.AV_ER_SENDIOCTRL_ALREADY_CALLED);
                    break;
                case -20022:
                    ret = ctx.getString(R.string.AV_ER_SENDIOCTRL_EXIT );
                    break;


                // Any code not listed, such as -9 or 1, gives the same text as 0.
                default:
                    ret = ctx.getString(R.string.IOTC_ER_NoERROR);
                    break;
            }
        }
        return ret;
    }

}
