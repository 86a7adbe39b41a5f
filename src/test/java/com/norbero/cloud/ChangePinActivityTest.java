/*
 * Drives ChangePinActivity under Robolectric against a camera or NVR that Stage sets up on the
 * local network and in the Cloud class, checking how a device refused for its PIN or its port gets
 * a new one. Each test first seeds the device so it starts in a refused state. It then opens the
 * screen through open() with the device's list position and a mode extra, fills the fields and
 * presses confirm. Finally it checks the toast, the cloud record, the return to MainActivity and
 * the device state. setUp logs in before every test, and tearDown destroys the activity that
 * open() built before Stage.end().
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.norbero.cloudsdk.Device;
import com.norbero.testing.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import standin.cloud.Cloud;

/**
 * Entering the PIN of a device the app cannot reach with the one it has, and the port of an NVR,
 * as the device list opens the screen for a row in that state.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePinActivityTest {
    private static final String CAM = "PINCAMAAAAAAAAAAAAA1";
    private static final String NVR = "PINNVRAAAAAAAAAAAAA2";
    /**
     * Extra key under which the screen reads the device's position in the app's device list;
     * open() passes the index taken from getDevices(), not the uid.
     */
    private static final String CAM_INDEX = "it.csp.urmetplayer.CAM_INDEX_MESSAGE";
    /**
     * Set only by open(), so it stays null in a test that fails before opening the screen;
     * tearDown checks for that before destroying.
     */
    private ActivityController<ChangePinActivity> controller;

    @Before
    public void setUp() throws Exception {
        Stage.begin();
        // Stage.begin() comes first; the login then gives the app a session, so the cloud changes
        // made on confirm belong to Stage.USER, as the LAN test checks through the owner.
        Stage.login();
    }

    @After
    public void tearDown() throws Exception {
        // The activity is paused, stopped and destroyed before Stage.end(), so it is taken down
        // while the stage it talks to still exists.
        if (controller != null) controller.pause().stop().destroy();
        Stage.end();
    }

    private ChangePinActivity open(String uid, String mode) {
        // The index is the position of the device object found by uid in getDevices(); the screen
        // identifies the device by this position.
        int index = Stage.app().getDevices().indexOf(Stage.app().getDevice(uid));
        // mode is used as the key of a boolean extra, so one screen class runs in PIN-insert or
        // port mode depending on which key is set to true.
        Intent intent = new Intent(Stage.app(), ChangePinActivity.class).putExtra(CAM_INDEX, index).putExtra(mode, true);
        controller = Robolectric.buildActivity(ChangePinActivity.class, intent).setup();
        // Stage.settle is given the activity's field name waitDialog, so the screen's first load
        // is over before the test touches its fields.
        settle(controller.get());
        return controller.get();
    }

    private static void settle(Activity a) {
        Stage.settle(a, "waitDialog");
    }

    private static EditText field(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    private static void confirm(Activity a) {
        Stage.press(a, R.string.button_confirm);
        settle(a);
    }

    private static void assertBackToList(Activity a) {
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Only the CLEAR_TOP bit is masked out, so other flags on the intent do not matter to the
        // check.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
    }

    private static void waitForState(String uid, Device.State state) {
        // Polls the app's own copy of the device until it reaches the state; the label joins uid
        // and state for the failure message.
        Stage.waitFor(uid + " " + state, () -> Stage.app().getDevice(uid).getState() == state);
    }

    @Test
    public void entersThePinOfADeviceThatRefusedTheOldOne() throws Exception {
        Stage.camera(CAM, "127.0.0.90", "1234");
        // The camera answers to 1234 while the cloud and the app hold 0000, so the device starts
        // refused with WRONG_PASSWORD.
        Cloud.device(CAM).password = "0000";
        Stage.add(CAM, "tlc", "0000", null, Device.State.WRONG_PASSWORD);
        ChangePinActivity pin = open(CAM, ChangePinActivity.EXTRA_NOT_CHANGE_BUT_INSERT);
        // In insert mode the old PIN field is hidden and the device type cannot be changed.
        assertEquals(View.GONE, pin.findViewById(R.id.editTextChangeOldPin).getVisibility());
        assertFalse(pin.findViewById(R.id.spinnerDevType).isEnabled());
        field(pin, R.id.editTextChangeNewPin).setText("1234");
        confirm(pin);
        assertEquals(pin.getString(R.string.pin_change_success), ShadowToast.getTextOfLatestToast());
        // The PIN entered reaches the cloud record, and the device then reconnects with it and
        // reaches READY.
        assertEquals("1234", Cloud.device(CAM).password);
        assertBackToList(pin);
        waitForState(CAM, Device.State.READY);
    }

    @Test
    public void entersThePinOfADeviceOnlyOnTheLanAndPutsItOnTheCloud() throws Exception {
        Stage.camera(CAM, "127.0.0.91", "4321");
        // The cloud knows the camera with no owner and an empty password.
        Cloud.addDevice(CAM, "tlc", null, "");
        // As the list adds what a search of the LAN found.
        Stage.app().addDevice(CAM, null, null, null, null, null, null, null, null, null, null, null, true, true);
        Stage.app().commit();
        // With no PIN in the app the device settles in UNAUTHORIZED before the screen opens.
        waitForState(CAM, Device.State.UNAUTHORIZED);
        ChangePinActivity pin = open(CAM, ChangePinActivity.EXTRA_NOT_CHANGE_BUT_INSERT);
        assertEquals(View.GONE, pin.findViewById(R.id.editTextChangeOldPin).getVisibility());
        // The app holds no type for this device, and the type spinner starts at position 0.
        assertEquals(0, ((Spinner) pin.findViewById(R.id.spinnerDevType)).getSelectedItemPosition());
        field(pin, R.id.editTextChangeNewPin).setText("4321");
        field(pin, R.id.editTextCamName).setText("Porch");
        field(pin, R.id.editTextCamPosition).setText("Front");
        confirm(pin);
        assertBackToList(pin);
        Cloud.Device onCloud = Cloud.device(CAM);
        // One confirm registers the camera to the logged-in user together with its PIN, name and
        // position, and the app then shows the new name.
        assertEquals(Stage.USER, onCloud.owner.username);
        assertEquals("4321", onCloud.password);
        assertEquals("Porch", onCloud.name);
        assertEquals("Front", onCloud.position);
        waitForState(CAM, Device.State.READY);
        assertEquals("Porch", Stage.app().getDevice(CAM).getName());
    }

    @Test
    public void setsThePortOfAnNvr() throws Exception {
        Stage.nvr(NVR, "127.0.0.92", 9100, "5555", 4);
        Cloud.device(NVR).nvrPort = 9000;
        // The NVR listens on 9100 while the cloud and the app hold 9000, so it starts refused with
        // WRONG_PORT.
        Stage.add(NVR, "nvr", "5555", 9000, Device.State.WRONG_PORT);
        ChangePinActivity port = open(NVR, ChangePinActivity.EXTRA_SET_PORT);
        // Port mode hides the new PIN field.
        assertEquals(View.GONE, port.findViewById(R.id.editTextChangeNewPin).getVisibility());
        field(port, R.id.editTextChangePort).setText("9100");
        confirm(port);
        // Here only finishing is checked at once; the cloud update is polled for afterwards, since
        // it can land after the screen has closed.
        assertTrue(port.isFinishing());
        Stage.waitFor("the port on the cloud", () -> Cloud.device(NVR).nvrPort == 9100);
        waitForState(NVR, Device.State.READY);
        assertEquals(9100, Stage.app().getDevice(NVR).getPort());
    }

    @Test
    public void keepsThePortWhenTheCloudFails() throws Exception {
        Stage.nvr(NVR, "127.0.0.93", 9100, "5555", 4);
        Stage.add(NVR, "nvr", "5555", 9000, Device.State.WRONG_PORT);
        // A client without a session: the cloud refuses the update.
        Stage.app().createHttpsClient();
        ChangePinActivity port = open(NVR, ChangePinActivity.EXTRA_SET_PORT);
        field(port, R.id.editTextChangePort).setText("9100");
        confirm(port);
        // The refusal shows as the connection error toast, yet the device still reaches READY, so
        // the port entered is kept on the phone when the cloud update fails.
        Stage.waitFor("the error", () -> port.getString(R.string.toast_connection_error).equals(ShadowToast.getTextOfLatestToast()));
        waitForState(NVR, Device.State.READY);
    }
}
