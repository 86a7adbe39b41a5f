/*
 * Drives the camera's settings screen and the PIN screen it opens through Robolectric, and checks
 * each result in the cloud's device record, the camera server, the app's database row and the
 * app's Camera object. Before each test, Stage sets up an account and a camera server whose PIN is
 * 1234. Every activity is opened through open(Class, Intent), which keeps its controller so
 * tearDown can end each one before Stage.end. The field camera is filled only by open(), so a test
 * must open the settings before reading it. changePin and delete chain these steps into the two
 * flows that span screens or dialogs.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.Device;
import com.norbero.net.WebCloudClient;
import com.norbero.testing.Stage;
import com.norbero.utils.DB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import standin.camera.CameraServer;
import standin.cloud.Cloud;

/**
 * The device's own settings screen (name, stream, notifications, info, web page, delete) and the
 * PIN change it leads to, against the cloud and camera stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SimplifiedSettingsActivityTest {
    /**
     * The one camera every test uses; ADDRESS comes back in the info dialog's IP line and in the
     * web page link.
     */
    private static final String UID = "SIMSETAAAAAAAAAAAAA1";
    private static final String ADDRESS = "127.0.0.80";
    /**
     * The account from Stage.begin(); the notification flags in the cloud record are keyed by it.
     */
    private Cloud.Account me;
    private CameraServer server;
    private Camera camera;
    /**
     * Every controller built in a test, so tearDown can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        me = Stage.begin();
        // The PIN 1234 set here is the old PIN the PIN tests type and expect to survive a failed
        // change.
        server = Stage.camera(UID, ADDRESS, "1234");
    }

    @After
    public void tearDown() throws Exception {
        // Activities are ended before Stage.end, in the order they were opened.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        Stage.end();
    }

    /** The settings from the device list's row, once they have loaded. */
    private SimplifiedSettingsActivity open() {
        // Uses the intent the device row's settings button sends, so the screen opens as it would
        // from the list.
        SimplifiedSettingsActivity a = open(SimplifiedSettingsActivity.class, Stage.fromRow(UID, R.id.buttonSettings));
        // Read after setup; later tests compare the app's device with assertSame to show that this
        // same object was kept.
        camera = Stage.app().getCamera(UID);
        // Lets the loading settle so that the loaded values are in place before a test reads or
        // types into the fields.
        Stage.settle(a, "dialog");
        return a;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    /** What the app's database row of the camera reads, or null with no row. */
    private static <T> T row(Function<Cursor, T> read) {
        // Opens its own DB handle and closes it in finally; the cursor is closed first by
        // try-with-resources, and only the first row for UID is read.
        DB db = new DB(Stage.app()).open();
        try (Cursor c = db.select(UID)) {
            return c.moveToNext() ? read.apply(c) : null;
        } finally {
            db.close();
        }
    }

    /** Opens the PIN screen from the settings and confirms old, new and repeated PIN. */
    private ChangePinActivity changePin(String old, String pin, String repeat) {
        SimplifiedSettingsActivity settings = open();
        settings.findViewById(R.id.buttonChangePassword).performClick();
        // The button only starts an intent, so the test takes it from the shadow, checks that it
        // targets ChangePinActivity and builds that activity itself.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChangePinActivity.class.getName(), next.getComponent().getClassName());
        ChangePinActivity a = open(ChangePinActivity.class, next);
        type(a, R.id.editTextChangeOldPin, old);
        type(a, R.id.editTextChangeNewPin, pin);
        type(a, R.id.editTextChangeConfirmNewPin, repeat);
        // Only presses confirm; each caller decides what to wait for afterwards.
        Stage.press(a, R.string.button_confirm);
        return a;
    }

    @Test
    public void changedPinReachesTheCameraAndTheCloud() {
        // Old PIN 1234 matches the server's and both new entries agree, so the change goes
        // through.
        ChangePinActivity a = changePin("1234", "abcd99", "abcd99");
        Stage.waitFor("the change", a::isFinishing);
        assertEquals(a.getString(R.string.pin_change_success), ShadowToast.getTextOfLatestToast());
        // On success the PIN screen starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("abcd99", server.password);
        assertEquals("abcd99", Cloud.device(UID).password);
        // The app's camera reconnects with the new PIN; the checks below need that reconnection
        // finished, and they require the same Camera object, now holding abcd99.
        Stage.waitFor("the reconnection", () -> camera.getState() == Device.State.READY);
        assertSame(camera, Stage.app().getDevice(UID));
        assertEquals("abcd99", camera.getPassword());
    }

    @Test
    public void pinChangeNeedsTheRepeatAndTheOldPin() {
        // The repeat abcd98 differs from abcd99, so the screen stops at its own check: the confirm
        // field shows an error and the screen stays open.
        ChangePinActivity a = changePin("1234", "abcd99", "abcd98");
        assertNotNull(((TextView) a.findViewById(R.id.editTextChangeConfirmNewPin)).getError());
        assertFalse(a.isFinishing());
        // Second try with a matching repeat but the wrong old PIN 9999, so the change itself is
        // attempted and fails, with the error shown in a dialog.
        type(a, R.id.editTextChangeOldPin, "9999");
        type(a, R.id.editTextChangeConfirmNewPin, "abcd99");
        Stage.press(a, R.string.button_confirm);
        Stage.settle(a, "waitDialog");
        assertEquals(a.getString(R.string.pin_change_error),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(a.isFinishing());
        // Neither the camera server nor the cloud got the new PIN.
        assertEquals("1234", server.password);
        assertEquals("1234", Cloud.device(UID).password);
        // The app keeps no PIN of its own for the camera: the cloud's goes on.
        assertNull(row(DB::getPasswordLan));
    }

    @Test
    public void basicSettingsReachTheCloudAndTheDatabase() {
        // Index 0 is push and index 1 is mail, as the switch checks below show: {1, 0} means push
        // on, mail off.
        Cloud.device(UID).notify.put(me, new int[] {1, 0});
        SimplifiedSettingsActivity a = open();
        SwitchCompat push = a.findViewById(R.id.switchPush);
        SwitchCompat mail = a.findViewById(R.id.switchEmail);
        assertTrue(push.isChecked());
        assertFalse(mail.isChecked());
        type(a, R.id.editTextSimplifiedSettingsCamName, "Porch");
        type(a, R.id.editTextSimplifiedSettingsCamDescription, "Front door");
        type(a, R.id.editTextSimplifiedSettingsCamPosition, "Ground floor");
        ((Spinner) a.findViewById(R.id.spinnerDefaultStream)).setSelection(2);
        ((Spinner) a.findViewById(R.id.spinnerNotification)).setSelection(1);
        // Flipping both switches makes the saved flags {0, 1}.
        push.setChecked(false);
        mail.setChecked(true);
        Stage.press(a, R.string.button_save);
        Stage.waitFor("the save", a::isFinishing);
        Cloud.Device held = Cloud.device(UID);
        assertEquals("Porch", held.name);
        assertEquals("Front door", held.description);
        assertEquals("Ground floor", held.position);
        assertEquals(0, held.notify.get(me)[0]);
        assertEquals(1, held.notify.get(me)[1]);
        // All five columns are joined into one string, so a single failing assertion shows every
        // value.
        assertEquals("Porch|Front door|Ground floor|2|1", row(c -> DB.getName(c) + "|" + DB.getDescription(c) + "|"
                + DB.getPosition(c) + "|" + DB.getDefaultStream(c) + "|" + DB.getNotificationMode(c)));
        assertEquals("Porch", camera.getName());
        assertEquals(2, camera.getStream(0));
        assertEquals(1, camera.getNotificationMode().value);
    }

    @Test
    public void infoShowsTheCameraFigures() {
        // The server reports 1234 free, which the dialog must show as 1234/SD_CAPACITY.
        server.sdFree = 1234;
        SimplifiedSettingsActivity a = open();
        Stage.press(a, R.string.button_device_info);
        Stage.settle(a, "dialog");
        String info = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(info, info.contains(": " + CameraServer.MODEL + "\n"));
        assertTrue(info, info.contains(": " + CameraServer.VERSION + "\n"));
        assertTrue(info, info.contains(": 1234/" + CameraServer.SD_CAPACITY));
        // The IP line must be the last one in the message.
        assertTrue(info, info.endsWith("\nIP: " + ADDRESS));
    }

    @Test
    public void webPageOpensOnTheCameraAddress() {
        SimplifiedSettingsActivity a = open();
        View button = a.findViewById(R.id.buttonAdvancedLocal);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://" + ADDRESS + a.getString(R.string.camera_settings_path), view.getDataString());
    }

    /**
     * Clicks delete, checks the confirmation text and confirms it; it returns the activity so it
     * can wrap open(), and it leaves checking the outcome to the caller.
     */
    private static SimplifiedSettingsActivity delete(SimplifiedSettingsActivity a) {
        a.findViewById(R.id.buttonDeleteDevice).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.confirm_delete_cam), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stage.settle(a, "dialog");
        return a;
    }

    @Test
    public void deletedDeviceLeavesTheCloudTheListAndTheDatabase() {
        SimplifiedSettingsActivity a = delete(open());
        assertTrue(a.isFinishing());
        assertNull(Cloud.device(UID).owner);
        assertNull(Stage.app().getDevice(UID));
        // The Camera object itself ends up DELETED, not only dropped from the app's list.
        assertEquals(Device.State.DELETED, camera.getState());
        assertNull(row(DB::getUid));
    }

    @Test
    public void withoutASessionTheCloudCallsFailQuietly() {
        // A client built without logging in: its calls return null or CONNECTION_ERROR instead of
        // throwing, and the removal never reaches the cloud, so the owner stays.
        WebCloudClient stranger = new WebCloudClient(Stage.app());
        assertNull(stranger.cloudGetNotificationStatus(UID));
        assertEquals(WebCloudClient.CONNECTION_ERROR, stranger.cloudRemoveCamera(UID));
        assertEquals(Stage.USER, Cloud.device(UID).owner.username);
    }

    @Test
    public void cloudErrorOnDeleteKeepsTheDevice() throws Exception {
        SimplifiedSettingsActivity a = open();
        // With another account as owner, the cloud refuses the delete and the generic server error
        // toast appears.
        Cloud.device(UID).owner = Cloud.addAccount("bob", "secret2", "bob@example.org");
        delete(a);
        assertEquals(a.getString(R.string.toast_server_generic_error), ShadowToast.getTextOfLatestToast());
        // With the cloud stopped, the second attempt cannot connect and shows the connection error
        // instead.
        Cloud.stop();
        a.findViewById(R.id.buttonDeleteDevice).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stage.settle(a, "dialog");
        assertEquals(a.getString(R.string.toast_connection_error), ShadowToast.getTextOfLatestToast());
        // After both failures the screen stays open and the app keeps the same Camera, still
        // READY, along with its database row.
        assertFalse(a.isFinishing());
        assertSame(camera, Stage.app().getDevice(UID));
        assertEquals(Device.State.READY, camera.getState());
        assertEquals(UID, row(DB::getUid));
    }
}
