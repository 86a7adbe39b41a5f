/*
 * Tests the DB device table under Robolectric, using a user name stored in the "LoginActivity"
 * preferences and one seeded device row. Each test reads that row back through the static DB
 * getters on a cursor from select. The tests cover partial re-inserts, reset, the
 * notification-mode range, alarm counters, the mosaic layout, and opening with no user. The tests
 * share the db field, so tearDown always closes whatever db holds.
 */
package com.norbero.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The per-user device table that the device list, the PIN screens and the push service rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DBTest {
    private static final String UID = "AAAAAAAAAAAAAAAAAAAA";
    private Context context;
    private DB db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The user name must be stored before open, because noUserNoDatabase expects open to give
        // null when it is empty.
        context.getSharedPreferences("LoginActivity", 0).edit().putString("username", "anna").commit();
        db = new DB(context).open();
        // Seeds the one row that every test reads, for example LAN pin "1111", web pin "2222" and
        // name "Garden".
        db.insertDevice(UID, "tlc", "1111", "2222", null, "Garden", "Outside", "Door", true, true, false, null, true, true, false);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Fails the test when select finds no row for UID; the caller must close the cursor it gets
     * back.
     */
    private Cursor row() {
        Cursor cursor = db.select(UID);
        assertTrue(cursor.moveToNext());
        return cursor;
    }

    @Test
    public void insertingAgainUpdatesOnlyTheGivenColumns() {
        // Inserting the same UID again is expected to act as an update where null arguments leave
        // their columns alone. So only the LAN pin, the port and the one false flag change, while
        // the web pin, name and owner keep their seeded values.
        db.insertDevice(UID, null, "3333", null, 9100, null, null, null, null, null, null, null, false, null, null);
        Cursor cursor = row();
        assertEquals("3333", DB.getPasswordLan(cursor));
        assertEquals("2222", DB.getPasswordWeb(cursor));
        assertEquals("Garden", DB.getName(cursor));
        assertEquals(9100, DB.getPort(cursor));
        assertTrue(DB.getOwner(cursor));
        assertFalse(DB.getOnWeb(cursor));
        assertTrue(DB.getOnLan(cursor));
        assertEquals(-1, DB.getDefaultStream(cursor));
        cursor.close();
    }

    @Test
    public void resetForgetsTheCloudStateButKeepsTheLanPin() {
        // reset takes no UID and works on the whole table: the web pin becomes "" and both online
        // flags become false, but the LAN pin is kept.
        db.reset();
        Cursor cursor = row();
        assertEquals("", DB.getPasswordWeb(cursor));
        assertEquals("1111", DB.getPasswordLan(cursor));
        assertFalse(DB.getOnWeb(cursor));
        assertFalse(DB.getOnLan(cursor));
        cursor.close();
    }

    @Test
    public void notificationModeIsThreeUntilSetAndOnlyZeroToThreeAreTaken() {
        Cursor cursor = row();
        // 3 is expected while setNotificationMode has never been called for the row.
        assertEquals(3, DB.getNotificationMode(cursor));
        cursor.close();
        assertTrue(db.setNotificationMode(UID, 0));
        // Values outside 0 to 3 return false and leave the stored mode alone, as the later read of
        // 0 shows.
        assertFalse(db.setNotificationMode(UID, 4));
        assertFalse(db.setNotificationMode(UID, -1));
        cursor = row();
        assertEquals(0, DB.getNotificationMode(cursor));
        cursor.close();
    }

    @Test
    public void alarmCountersByEventType() {
        // Only known event types on a known UID are counted: 1, 4, 8 and 64 return true, but type
        // 2 and an unknown UID return false.
        assertTrue(db.addAlarm(UID, 1));
        assertTrue(db.addAlarm(UID, 4));
        assertTrue(db.addAlarm(UID, 8));
        assertTrue(db.addAlarm(UID, 64));
        assertFalse(db.addAlarm(UID, 2));
        assertFalse(db.addAlarm("unknown", 1));
        Cursor cursor = row();
        // Types 1 and 4 read the same count: adding 1 once and 4 once gives 2 under either type.
        // Types 8 and 64 are each counted once on their own, and type 2 reads 0.
        assertEquals(2, DB.getAlarms(cursor, 1));
        assertEquals(2, DB.getAlarms(cursor, 4));
        assertEquals(1, DB.getAlarms(cursor, 8));
        assertEquals(1, DB.getAlarms(cursor, 64));
        assertEquals(0, DB.getAlarms(cursor, 2));
        cursor.close();
        // Zeroes every alarm counter of the row, so types 1 and 64 both read 0 afterwards.
        assertTrue(db.resetAlarms(UID));
        cursor = row();
        assertEquals(0, DB.getAlarms(cursor, 1));
        assertEquals(0, DB.getAlarms(cursor, 64));
        cursor.close();
    }

    @Test
    public void aMosaicCellSavedAgainTakesTheNewDevice() {
        // Cells are keyed by their number, so saving cell 0 again replaces its device and value
        // instead of adding a row. The layout is expected in ascending cell order.
        db.insertMosaicLayoutCell(0, UID, 1);
        db.insertMosaicLayoutCell(1, UID, 2);
        db.insertMosaicLayoutCell(0, "BBBBBBBBBBBBBBBBBBBB", 3);
        try (Cursor cursor = db.selectMosaicLayout()) {
            assertTrue(cursor.moveToNext());
            assertEquals("0 BBBBBBBBBBBBBBBBBBBB 3", cursor.getInt(0) + " " + cursor.getString(1) + " " + cursor.getInt(2));
            assertTrue(cursor.moveToNext());
            assertEquals("1 " + UID + " 2", cursor.getInt(0) + " " + cursor.getString(1) + " " + cursor.getInt(2));
        }
    }

    @Test
    public void noUserNoDatabase() {
        // The shared db is closed before the empty user name is tried, and the fresh DB is
        // expected to return null from open.
        context.getSharedPreferences("LoginActivity", 0).edit().putString("username", "").commit();
        db.close();
        DB none = new DB(context);
        assertNull(none.open());
        none.close();
        // Restores the user and reopens db, so that tearDown closes an open database.
        context.getSharedPreferences("LoginActivity", 0).edit().putString("username", "anna").commit();
        db = new DB(context).open();
    }
}
