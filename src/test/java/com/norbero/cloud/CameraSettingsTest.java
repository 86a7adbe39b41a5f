/*
 * Drives the camera settings screens with Robolectric against a local CameraServer: tests seed its
 * settings map before a screen loads and read the map back after the screen applies. setUp starts
 * the stage, registers the camera as READY and keeps its list index. Every screen is opened
 * through open(), which records the controller for tearDown and blocks in settle() until the
 * screen's wait dialog closes. via() and next() open the intent a screen actually started, so
 * extras the parent adds reach the child. click, press, confirm and resume settle after acting
 * because the action may start a camera request; select and type do not.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.Device;
import com.norbero.testing.Stage;
import com.norbero.view.SeekBarWithValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.camera.CameraServer;
import standin.cloud.Cloud;

/**
 * The camera settings screens (firmware upgrade, advanced settings and the ones it leads to: Wi-Fi,
 * events, e-mail alerts, SMTP servers, maintenance, reboot schedule) against the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    /**
     * The camera's UID registers both the server and the app's device entry, and builds the
     * expected access point name in the Wi-Fi test.
     */
    private static final String UID = "CAMSETAAAAAAAAAAAAA5";
    /**
     * Intent extra key under which each screen reads the camera's position in the app's list; the
     * one-argument open() sets it from index.
     */
    private static final String CAM_INDEX = "it.csp.urmetplayer.CAM_INDEX_MESSAGE";
    private CameraServer server;
    /**
     * The server's live settings map: tests put values before a screen loads them and read the map
     * after Apply to see what was written; keys a test never puts hold the server's initial
     * values.
     */
    private Map<String, String> held;
    private Camera camera;
    /**
     * Position of the camera in the app's list, returned by Stage.add.
     */
    private int index;
    /**
     * Every controller open() built, so tearDown can take each activity down before the stage
     * ends.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Stage.begin();
        server = Stage.camera(UID, "127.0.0.70", "1234");
        held = server.settings;
        index = Stage.add(UID, "tlc", "1234", null, Device.State.READY);
        camera = Stage.app().getCamera(index);
    }

    @After
    public void tearDown() throws Exception {
        // Activities are paused, stopped and destroyed before Stage.end, so their lifecycle
        // callbacks run while the stage still exists.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        Stage.end();
    }

    private <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(Stage.app(), type).putExtra(CAM_INDEX, index));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so any request the screen
        // makes on resume is already under way when settle() starts waiting.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        settle(c.get());
        return c.get();
    }

    /** Opens the advanced settings, then the screen that its button leads to. */
    private <T extends Activity> T via(int button, Class<T> type) {
        SettingsActivity settings = open(SettingsActivity.class);
        settings.findViewById(button).performClick();
        return next(settings, type);
    }

    /** Opens the screen the activity started last. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the recorded intent; the class check fails fast if a
        // button opened the wrong screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Waits until the screen's non-cancelable wait dialog is gone (the clock runs for polls). */
    private static void settle(Activity a) {
        // The dialog is read once from the private field named dialog, so each screen opened here
        // must have that field set by the time setup() returns.
        Dialog wait = ReflectionHelpers.getField(a, "dialog");
        Stage.waitFor("the camera's answer", () -> {
            // Advancing the main looper's clock 100 ms per check lets delayed posts run between
            // checks; the loop ends once the dialog no longer shows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !wait.isShowing();
        });
    }

    private void resume(Activity a) {
        // Pausing and resuming the matching controller reruns onResume, which the server list uses
        // to re-read the camera after another screen saved; settle then waits for that reload.
        for (ActivityController<?> c : controllers) if (c.get() == a) c.pause().resume();
        settle(a);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle(a);
    }

    /** Clicks the button labelled with the string. */
    private static void press(Activity a, int textId) {
        Stage.press(a, textId);
        settle(a);
    }

    /**
     * Clicks the positive button of the newest dialog; TimePickerDialog is an AlertDialog too, so
     * the reboot test accepts a picked time with this.
     */
    private static void confirm(Activity a) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(a);
    }

    private static void select(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        // Idling the main looper lets the selection listener and anything it posts run, so
        // dependent views such as the Wi-Fi type and state are updated before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int selected(Activity a, int spinner) {
        return ((Spinner) a.findViewById(spinner)).getSelectedItemPosition();
    }

    /**
     * Only sets the field's text; nothing reaches the camera until a later click or press.
     */
    private static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    /**
     * Message of the newest dialog, read where a screen reports a load failure or a limit instead
     * of opening.
     */
    private static String message() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void advancedSettingsSetTheOrientation() {
        held.put("orientation", "1");
        held.put("quality", "3");
        SettingsActivity a = open(SettingsActivity.class);
        assertEquals(1, selected(a, R.id.spinnerOrientation));
        select(a, R.id.spinnerOrientation, 3);
        click(a, R.id.buttonApply);
        assertTrue(a.isFinishing());
        assertEquals("3", held.get("orientation"));
        assertEquals("3", held.get("quality"));
        assertEquals("1", held.get("recType"));
        assertEquals("HomeNet", held.get("wifiSsid"));
    }

    @Test
    public void firmwareUpgradeSendsTheNewImageToTheCamera() throws Exception {
        byte[] image = "firmware 5600".getBytes(StandardCharsets.UTF_8);
        // Giving the cloud's device record the server's model lets the cloud offer the 5600 image
        // added next for this camera.
        Cloud.device(UID).model = CameraServer.MODEL;
        Cloud.addFirmware(CameraServer.MODEL, 5600, image);
        // Registers StatFs figures of 1000 blocks for the external cache directory, so size
        // queries there report space instead of zero.
        ShadowStatFs.registerStats(Stage.app().getExternalCacheDir(), 1000, 1000, 1000);
        // Opened with the intent the device row's settings button starts, not open()'s default
        // intent.
        SimplifiedSettingsActivity a = open(SimplifiedSettingsActivity.class, Stage.fromRow(UID, R.id.buttonSettings));
        click(a, R.id.buttonUpgradeFw);
        // The first press only reports that a newer image exists.
        assertEquals(a.getString(R.string.upgrade_new_fw_avail), toast());
        // The device list's reload found the camera on the LAN.
        click(a, R.id.buttonUpgradeFw);
        // Accepting the confirmation starts FwUpgradeService; Robolectric only records that
        // intent, so the test builds the service from it and runs one start command.
        confirm(a);
        Robolectric.buildService(FwUpgradeService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
        // The first thread in the service's static workers list is the one interrupted below.
        Thread worker = ReflectionHelpers.<List<Thread>>getStaticField(FwUpgradeService.class, "workers").get(0);
        Stage.waitFor("the image on the camera", () -> server.firmwareImage != null);
        assertArrayEquals(image, server.firmwareImage);
        // The install's progress bar takes 101 sleeps of 2.8 s: each interrupt ends one.
        NotificationManager notices = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Interrupting on every poll cuts short each install sleep, so the success text reaches
        // notification 1 within a few polls instead of about 283 s (101 × 2.8 s).
        Stage.waitFor("the upgrade's end", () -> {
            worker.interrupt();
            return a.getString(R.string.upgrade_fw_success).equals(shadowOf(shadowOf(notices).getNotification(1)).getContentText());
        });
    }

    @Test
    public void aFailedFirmwareCheckIsAnErrorNotUpToDate() throws Exception {
        SimplifiedSettingsActivity a = open(SimplifiedSettingsActivity.class);
        // The cloud stops only after the screen loaded, so just the firmware check fails: the
        // screen reports a connection error rather than up to date and leaves the button enabled
        // for a retry.
        Cloud.stop();
        click(a, R.id.buttonUpgradeFw);
        assertEquals(a.getString(R.string.toast_connection_error), toast());
        assertTrue(a.findViewById(R.id.buttonUpgradeFw).isEnabled());
    }

    @Test
    public void theBitronAppKeepsTheHiddenNightSettings() {
        // Setting the app's flavour field to this value makes the advanced settings keep night
        // exposure, ICR and gpout, which the screen does not show.
        ReflectionHelpers.setField(Stage.app(), "flavour", MyApplication.AppFlavour.BITRONVIDEO_CLOUD);
        held.put("nightExposureStatus", "1");
        held.put("icr", "2");
        held.put("gpout", "1");
        SettingsActivity a = open(SettingsActivity.class);
        // Only quality changes; the night exposure value 3 in the expected string is the server's
        // own, as the test never seeds it.
        select(a, R.id.spinnerQuality, 1);
        click(a, R.id.buttonApplyl);
        // The new quality, then the night exposure status and value, ICR and gpout as they were.
        assertEquals("1 1 3 2 1", String.join(" ", held.get("quality"), held.get("nightExposureStatus"),
                held.get("nightExposureValue"), held.get("icr"), held.get("gpout")));
    }

    @Test
    public void wifiJoinsANetworkOfTheCameraScan() {
        SettingsWiFiActivity a = via(R.id.buttonWifi, SettingsWiFiActivity.class);
        Spinner ssid = a.findViewById(R.id.spinnerWifiSsid);
        // The spinner lists the networks the camera's scan returns and opens on the current SSID,
        // HomeNet, with state entry 2.
        assertEquals(4, ssid.getCount());
        assertEquals("HomeNet", ssid.getSelectedItem());
        TextView state = a.findViewById(R.id.textViewWifiState);
        assertEquals(a.getResources().getStringArray(R.array.wifi_state_array)[2], state.getText().toString());
        // Position 3 is the camera's own access point name, built from the UID; choosing it
        // switches the state text to entry 1 and the type spinner to 2.
        select(a, R.id.spinnerWifiSsid, 3);
        assertEquals("URM_" + UID, ssid.getSelectedItem());
        assertEquals(a.getResources().getStringArray(R.array.wifi_state_array)[1], state.getText().toString());
        assertEquals(2, selected(a, R.id.spinnerWifiType));
        // Picking Office fills encryption and type from the scan, 1 and 1, which Apply sends with
        // the typed password while quality keeps the camera's 2.
        select(a, R.id.spinnerWifiSsid, 2);
        assertEquals(1, selected(a, R.id.spinnerWifiEnc));
        assertEquals(1, selected(a, R.id.spinnerWifiType));
        type(a, R.id.editTextWifiPassword, "office-key");
        click(a, R.id.buttonApply);
        assertTrue(a.isFinishing());
        assertEquals("Office", held.get("wifiSsid"));
        assertEquals("office-key", held.get("wifiPassword"));
        assertEquals("1", held.get("wifiEnc"));
        assertEquals("1", held.get("wifiType"));
        assertEquals("2", held.get("quality"));
    }

    @Test
    public void eventSettingsGoToTheCamera() {
        // gpinGpout true shows as position 1 of the GPIN-GPOUT spinner; motion detection opens at
        // 2, the server's value.
        held.put("event.gpinGpout", "true");
        held.put("event.audioThreshold", "30");
        EventsSettingsActivity a = via(R.id.buttonEvents, EventsSettingsActivity.class);
        assertEquals(2, selected(a, R.id.spinnerMotionDetection));
        assertEquals(0, selected(a, R.id.spinnerMotionGPOUT));
        assertEquals(1, selected(a, R.id.spinnerGPINGPOUT));
        assertEquals(30, ((SeekBarWithValues) a.findViewById(R.id.seekBarAudioThreshold)).getValue());
        // Spinner positions are written as they stand (motion 4 becomes "4"), the two-entry on/off
        // spinners become "true" and "false", and the untouched audio threshold is sent back as
        // 30.
        select(a, R.id.spinnerMotionDetection, 4);
        select(a, R.id.spinnerGPINEvent, 1);
        select(a, R.id.spinnerMotionGPOUT, 1);
        select(a, R.id.spinnerGPINGPOUT, 0);
        select(a, R.id.spinnerPirEvents, 1);
        ((SeekBarWithValues) a.findViewById(R.id.seekBarPirSensitivity)).setValue(70);
        click(a, R.id.buttonApply);
        assertTrue(a.isFinishing());
        assertEquals("4", held.get("motionSensitivity"));
        assertEquals("1", held.get("gpinEvent"));
        assertEquals("1", held.get("gpinIdle"));
        assertEquals("true", held.get("event.motionGpout"));
        assertEquals("false", held.get("event.gpinGpout"));
        assertEquals("true", held.get("event.pirEnabled"));
        assertEquals("70", held.get("event.pirSensitivity"));
        assertEquals("30", held.get("event.audioThreshold"));
    }

    @Test
    public void emailAlertOfAnEventUsesAnSmtpSlot() {
        // Slots 1 and 3 hold names and the PIR entry email2 points to slot 3, so the server
        // spinner, whose position is the slot number, opens on Home among its 4 entries.
        held.put("smtp1.name", "Work");
        held.put("smtp3.name", "Home");
        held.put("email2.server", "3");
        EventsSettingsActivity events = via(R.id.buttonEvents, EventsSettingsActivity.class);
        events.findViewById(R.id.buttonPirEmailSettings).performClick();
        EventEmailSettingsActivity a = next(events, EventEmailSettingsActivity.class);
        Spinner servers = a.findViewById(R.id.spinnerServerSendEmail);
        assertEquals(4, servers.getCount());
        assertEquals("Home", servers.getSelectedItem());
        // Position 1 is slot 1, Work, saved as email2.server "1".
        select(a, R.id.spinnerServerSendEmail, 1);
        select(a, R.id.spinnerSendEmail, 1);
        ((SeekBarWithValues) a.findViewById(R.id.seekBarPostalarmEmail)).setValue(3);
        type(a, R.id.editTextRecipientEmail, "ops@example.org");
        type(a, R.id.editTextSubjectEmail, "PIR alarm");
        type(a, R.id.editTextMessageEmail, "Someone is at the door");
        ((CheckBox) a.findViewById(R.id.checkBoxAttachmentEmail)).setChecked(true);
        click(a, R.id.buttonApplyEventEmailSettings);
        assertTrue(a.isFinishing());
        assertEquals("true", held.get("email2.enabled"));
        assertEquals("1", held.get("email2.server"));
        assertEquals("3", held.get("email2.postAlarm"));
        assertEquals("3", held.get("email2.interval"));
        assertEquals("ops@example.org", held.get("email2.recipient"));
        assertEquals("PIR alarm", held.get("email2.subject"));
        assertEquals("Someone is at the door", held.get("email2.body"));
        assertEquals("true", held.get("email2.attachment"));
        // email0 staying false shows that only the PIR alarm's entry is written.
        assertEquals("false", held.get("email0.enabled"));
    }

    @Test
    public void smtpServersAreAddedTestedEditedAndDeleted() throws Exception {
        // Slot 0 is taken, so the new server must land in slot 1.
        held.put("smtp0.name", "Work");
        EventServersActivity list = via(R.id.buttonEventServers, EventServersActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_add_event_server);
        AddServerActivity add = next(list, AddServerActivity.class);
        type(add, R.id.editTextServerName, "Relay");
        type(add, R.id.editTextServerAddress, "127.0.0.71");
        type(add, R.id.editTextServerPort, "2525");
        type(add, R.id.editTextServerEmail, "cam@example.org");
        type(add, R.id.editTextServerUsername, "cam");
        type(add, R.id.editTextServerPassword, "pass1234");
        press(add, R.string.button_test);
        assertEquals(add.getString(R.string.server_test_error), toast());
        // A bound socket that never speaks SMTP is enough for the test button to report success;
        // the socket closes only after the press has settled, so the toast read after the block is
        // already shown.
        try (ServerSocket smtp = new ServerSocket()) {
            smtp.bind(new InetSocketAddress("127.0.0.71", 2525));
            press(add, R.string.button_test);
        }
        assertEquals(add.getString(R.string.server_test_ok), toast());
        press(add, R.string.button_save);
        assertTrue(add.isFinishing());
        assertEquals("Relay", held.get("smtp1.name"));
        assertEquals("127.0.0.71", held.get("smtp1.server"));
        assertEquals("2525", held.get("smtp1.port"));
        assertEquals("cam@example.org", held.get("smtp1.mail"));
        assertEquals("cam", held.get("smtp1.user"));
        assertEquals("pass1234", held.get("smtp1.password"));

        // After the reload, populateItems lays out the rows so row 1, the new Relay server after
        // Work, can be clicked.
        resume(list);
        ListView rows = list.findViewById(R.id.listViewServers);
        shadowOf(rows).populateItems();
        rows.getChildAt(1).performClick();
        AddServerActivity edit = next(list, AddServerActivity.class);
        // Editing opens the form filled from the slot, password included.
        assertEquals("pass1234", ((TextView) edit.findViewById(R.id.editTextServerPassword)).getText().toString());
        type(edit, R.id.editTextServerPort, "587");
        ((CheckBox) edit.findViewById(R.id.checkBoxServerTls)).setChecked(true);
        press(edit, R.string.button_save);
        assertEquals("587", held.get("smtp1.port"));
        assertEquals("true", held.get("smtp1.tls"));
        // rows is not repopulated after the edit; row 1 still opens slot 1, this time for
        // deletion.
        rows.getChildAt(1).performClick();
        AddServerActivity delete = next(list, AddServerActivity.class);
        click(delete, R.id.buttonDeleteServer);
        assertTrue(delete.isFinishing());
        // Deleting empties the slot's name rather than removing the key, and slot 0 keeps its
        // name.
        assertEquals("", held.get("smtp1.name"));
        assertEquals("Work", held.get("smtp0.name"));
    }

    @Test
    public void aServerOfAnotherTypeIsLeftAlone() {
        held.put("smtp0.name", "Work");
        AddServerActivity a = open(AddServerActivity.class, new Intent(Stage.app(), AddServerActivity.class)
                .putExtra(CAM_INDEX, index).putExtra(AddServerActivity.EXTRA_SERVER_INDEX, 0)
                .putExtra(AddServerActivity.EXTRA_SERVER_TYPE, "ftp").putExtra(AddServerActivity.EXTRA_SERVER_NAME, "Work"));
        // For a server of type ftp, delete, test and save each do nothing, so the screen stays
        // open and slot 0 is unchanged.
        click(a, R.id.buttonDeleteServer);
        press(a, R.string.button_test);
        press(a, R.string.button_save);
        assertFalse(a.isFinishing());
        assertEquals("Work", held.get("smtp0.name"));
    }

    @Test
    public void maintenanceReachesTheCamera() {
        MiscellaneousSettingsActivity a = via(R.id.buttonMiscellaneous, MiscellaneousSettingsActivity.class);
        SwitchCompat power = a.findViewById(R.id.switchPowerLED);
        // The LED switch opens checked from the camera's value and writes powerLed on click, with
        // no Apply step.
        assertTrue(power.isChecked());
        power.performClick();
        settle(a);
        assertEquals("0", held.get("powerLed"));
        // Format, reset and reboot each ask for confirmation; each server counter at 1 shows one
        // command per confirmed action.
        click(a, R.id.buttonFormatSD);
        confirm(a);
        assertEquals(1, server.formats);
        assertEquals(a.getString(R.string.format_sd_ok), toast());
        click(a, R.id.buttonReset);
        confirm(a);
        assertEquals(1, server.factoryResets);
        assertEquals(a.getString(R.string.factory_reset_ok), toast());
        click(a, R.id.buttonReboot);
        confirm(a);
        assertEquals(1, server.reboots);
        assertEquals(a.getString(R.string.reboot_ok), toast());
    }

    @Test
    public void aFailedLedWriteTurnsTheSwitchBackOnce() throws Exception {
        MiscellaneousSettingsActivity a = via(R.id.buttonMiscellaneous, MiscellaneousSettingsActivity.class);
        // The camera closes after the screen loaded, and waiting for ERROR makes sure the app has
        // seen the loss before the click; the failed write then shows an error and puts the switch
        // back to checked.
        server.close();
        Stage.waitFor("the lost camera", () -> camera.getState() == Device.State.ERROR);
        SwitchCompat power = a.findViewById(R.id.switchPowerLED);
        power.performClick();
        settle(a);
        assertEquals(a.getString(R.string.set_settings_error), toast());
        assertTrue(power.isChecked());
    }

    @Test
    public void rebootScheduleGoesToTheCamera() {
        // Schedule on with interval 6, which the interval spinner shows at position 5.
        held.put("reboot.scheduling", "true");
        held.put("reboot.interval", "6");
        MiscellaneousSettingsActivity misc = via(R.id.buttonMiscellaneous, MiscellaneousSettingsActivity.class);
        misc.findViewById(R.id.buttonRebootSettings).performClick();
        RebootSettingsActivity a = next(misc, RebootSettingsActivity.class);
        assertTrue(((SwitchCompat) a.findViewById(R.id.switchRebootOnSchedule)).isChecked());
        assertEquals(5, selected(a, R.id.spinnerRebootInterval));
        // Type and weekday are saved as their spinner positions, 2 and 3.
        select(a, R.id.spinnerRebootType, 2);
        select(a, R.id.spinnerRebootOn, 3);
        // The time is rounded to 10 minutes, and 60 carries into the hour.
        for (int[] time : new int[][] {{23, 57, 0}, {22, 57, 23}}) {
            // Each row holds the picked hour, minute and the hour shown after rounding: 23:57
            // rounds to 24:00, which wraps to 0:00; 22:57 rounds to 23:00, the time the last pass
            // leaves for Apply.
            a.findViewById(R.id.buttonTimeConfigure).performClick();
            ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(time[0], time[1]);
            confirm(a);
            assertEquals(time[2] + ":00", ((TextView) a.findViewById(R.id.buttonTimeConfigure)).getText().toString());
        }
        ((SwitchCompat) a.findViewById(R.id.switchRebootOnIp)).setChecked(true);
        // Apply sends hour 23 and minute 0 from the last pick and keeps the seeded interval 6.
        press(a, R.string.button_apply);
        assertTrue(a.isFinishing());
        assertEquals("true", held.get("reboot.scheduling"));
        assertEquals("true", held.get("reboot.onIpChange"));
        assertEquals("2", held.get("reboot.type"));
        assertEquals("6", held.get("reboot.interval"));
        assertEquals("3", held.get("reboot.wday"));
        assertEquals("23", held.get("reboot.hour"));
        assertEquals("0", held.get("reboot.minute"));
    }

    @Test
    public void anUnreachableCameraEndsEveryWaitWithAnError() throws Exception {
        // The Wi-Fi screen loads while the camera answers; the server then closes and the test
        // waits for ERROR, so every later screen meets a camera it cannot reach.
        SettingsWiFiActivity wifi = via(R.id.buttonWifi, SettingsWiFiActivity.class);
        server.close();
        Stage.waitFor("the lost camera", () -> camera.getState() == Device.State.ERROR);
        // Apply on the loaded screen fails, finishes it and shows a write error.
        click(wifi, R.id.buttonApply);
        assertTrue(wifi.isFinishing());
        assertEquals(wifi.getString(R.string.set_settings_error), toast());
        // Each open() below returns only because the wait dialog closes on failure as well; each
        // screen then reports the failure in a dialog.
        MiscellaneousSettingsActivity misc = open(MiscellaneousSettingsActivity.class);
        assertEquals(misc.getString(R.string.connection_error_check_and_retry), message());
        assertFalse(misc.findViewById(R.id.buttonFormatSD).isEnabled());
        RebootSettingsActivity reboot = open(RebootSettingsActivity.class);
        assertEquals(reboot.getString(R.string.get_settings_error), message());
        assertFalse(reboot.findViewById(R.id.switchRebootOnSchedule).isEnabled());
        EventServersActivity list = open(EventServersActivity.class);
        assertEquals(list.getString(R.string.get_settings_error), message());
        // With no settings loaded, adding a server opens nothing and shows a toast.
        shadowOf(list).clickMenuItem(R.id.action_add_event_server);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(list.getString(R.string.dialog_error), toast());
        // As the device's settings screen does before it opens these: else the first poll may
        // still find the settings that via() read.
        camera.destroySettings();
        SettingsActivity settings = open(SettingsActivity.class);
        assertEquals(settings.getString(R.string.get_settings_error), message());
        assertFalse(settings.findViewById(R.id.buttonApply).isEnabled());
    }

    @Test
    public void firmware4255HasNoEventOrEmailSettings() {
        // With firmware 4255 the camera reconnects and the app marks it as that firmware; the wait
        // checks both before a screen opens.
        server.firmware = 4255;
        camera.miniReload();
        Stage.waitFor("the reconnection", () -> camera.getState() == Device.State.READY && camera.isFirmware_4255());
        SettingsActivity settings = open(SettingsActivity.class);
        // Event servers are refused with a toast, while the events screen opens with PIR disabled
        // and e-mail refused; motion detection still applies.
        settings.findViewById(R.id.buttonEventServers).performClick();
        assertEquals(settings.getString(R.string.required_new_firmware), toast());
        assertNull(shadowOf(settings).getNextStartedActivity());
        settings.findViewById(R.id.buttonEvents).performClick();
        EventsSettingsActivity a = next(settings, EventsSettingsActivity.class);
        assertFalse(a.findViewById(R.id.spinnerPirEvents).isEnabled());
        a.findViewById(R.id.buttonMotionEmailSettings).performClick();
        assertEquals(a.getString(R.string.required_new_firmware), toast());
        assertNull(shadowOf(a).getNextStartedActivity());
        select(a, R.id.spinnerMotionDetection, 1);
        click(a, R.id.buttonApply);
        assertTrue(a.isFinishing());
        assertEquals("1", held.get("motionSensitivity"));
    }

    @Test
    public void smtpSlotsLimitTheServers() {
        // No slot has a name yet, so the e-mail screen offers no server and keeps Apply disabled.
        EventEmailSettingsActivity email = open(EventEmailSettingsActivity.class);
        assertEquals(email.getString(R.string.no_server_available),
                ((Spinner) email.findViewById(R.id.spinnerServerSendEmail)).getSelectedItem());
        assertFalse(email.findViewById(R.id.buttonApplyEventEmailSettings).isEnabled());
        // Naming every slot makes the server list refuse a new one with the max-servers alert
        // instead of opening the form.
        for (int i = 0; i < CameraServer.SMTP_SLOTS; i++) held.put("smtp" + i + ".name", "S" + i);
        EventServersActivity list = open(EventServersActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_add_event_server);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(list.getString(R.string.alert_max_smtp_server), message());
    }
}
