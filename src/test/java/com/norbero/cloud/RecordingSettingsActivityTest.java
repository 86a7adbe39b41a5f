/*
 * Drives the camera's recording settings screen against a CameraServer that holds its settings as
 * a key/value map, and checks both what the screen reads and what it writes back. Each test seeds
 * camera.settings before opening the screen, changes widgets, clicks apply and then reads the map
 * again. The helpers keep a strict order: open waits until the settings have arrived, and apply
 * waits until the screen has closed, so the assertions never run against half-sent values. The
 * activity controller is kept in a field so tearDown can take that screen through the rest of its
 * lifecycle.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.norbero.cloudsdk.Device;
import com.norbero.testing.Stage;
import com.norbero.view.SeekBarWithValues;
import com.norbero.view.WeekView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.camera.CameraServer;

/**
 * The camera's recording mode, per-event recording and weekly schedule (job 41).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingSettingsActivityTest {
    private static final String UID = "CAMRSAAAAAAAAAAAAAA1";
    /**
     * One character per hour of the day, 24 in all, each one on.
     */
    private static final String ALL_DAY = "111111111111111111111111";
    private CameraServer camera;
    /**
     * Set only by start; tearDown uses it to close the recording screen.
     */
    private ActivityController<RecordingSettingsActivity> controller;

    @Before
    public void setUp() throws Exception {
        Stage.begin();
        camera = Stage.camera(UID, "127.0.0.81", "1234");
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test fails before any recording screen was built; the screen is destroyed
        // before Stage.end so it does not outlive the camera.
        if (controller != null) controller.pause().stop().destroy();
        Stage.end();
    }

    private RecordingSettingsActivity start(Intent intent) {
        // setup() runs create, start and resume, so the screen begins asking the camera for its
        // settings at once.
        controller = Robolectric.buildActivity(RecordingSettingsActivity.class, intent).setup();
        return controller.get();
    }

    private RecordingSettingsActivity open(Intent intent) {
        final RecordingSettingsActivity activity = start(intent);
        // The apply button is only enabled once the settings have loaded, so this is the signal
        // that the widgets hold the camera's values.
        Stage.waitFor("the recording settings", () -> activity.findViewById(R.id.buttonApplyRecording).isEnabled());
        return activity;
    }

    private static Intent intent(Class<?> screen, int index) {
        // The extra carries the index that Stage.add returned, which is how the screen finds its
        // camera.
        return new Intent(Stage.app(), screen).putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", index);
    }

    private RecordingSettingsActivity open() {
        return open(intent(RecordingSettingsActivity.class, Stage.add(UID, "tlc", "1234", null, Device.State.READY)));
    }

    private static void apply(RecordingSettingsActivity activity) {
        activity.findViewById(R.id.buttonApplyRecording).performClick();
        // The screen finishes once the camera has accepted the settings, so after this the map
        // already holds the new values.
        Stage.waitFor("the camera to take the settings", activity::isFinishing);
    }

    @Test
    public void readsTheScheduleAndEachEventsFieldsAndChangesThem() {
        camera.settings.put("schedule.1", "000000001111111111000000");
        String[] events = {"Motion", "Gpin", "Pir", "Audio"};
        // Motion, Gpin, Pir and Audio get 11, 12, 13 and 14; Pir is index 2, hence the 13 asserted
        // below.
        for (int i = 0; i < 4; i++) camera.settings.put("postAlarm" + events[i], String.valueOf(11 + i));
        camera.settings.put("pirRecStream", "1");
        camera.settings.put("pirRecordEnabled", "1");
        RecordingSettingsActivity activity = open();
        Spinner mode = activity.findViewById(R.id.spinnerRecordingMode);
        WeekView week = activity.findViewById(R.id.weekViewSchedule);
        assertEquals(1, mode.getSelectedItemPosition());
        assertEquals("000000001111111111000000", week.getMarkers()[1]);
        assertEquals(13, ((SeekBarWithValues) activity.findViewById(R.id.seekBarPostAlarmPir)).getValue());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinnerPirRecStream)).getSelectedItemPosition());

        // Of the four events, only motion's post-alarm, gpin's stream and audio's recording switch
        // are changed, so every other value must come back as it was seeded.
        mode.setSelection(2);
        ((SwitchCompat) activity.findViewById(R.id.switchAudioRecord)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.spinnerGpinRecStream)).setSelection(1);
        ((SeekBarWithValues) activity.findViewById(R.id.seekBarPostAlarmMotion)).setValue(40);
        apply(activity);

        assertEquals("2", camera.settings.get("recType"));
        assertEquals("40", camera.settings.get("postAlarmMotion"));
        // Starts at 1 because motion, at index 0, was changed to 40; Gpin, Pir and Audio must
        // still be 12, 13 and 14.
        for (int i = 1; i < 4; i++) assertEquals(String.valueOf(11 + i), camera.settings.get("postAlarm" + events[i]));
        // Motion was never set, Gpin was changed to 1, Pir was seeded 1 and Audio was never set:
        // 0, 1, 1, 0.
        assertEquals("0 1 1 0", camera.settings.get("motionRecStream") + " " + camera.settings.get("gpinRecStream") + " "
                + camera.settings.get("pirRecStream") + " " + camera.settings.get("audioRecStream"));
        // Gpin's switch was never touched, Pir was seeded on and Audio's switch was just checked:
        // 0, 1, 1.
        assertEquals("0 1 1", camera.settings.get("gpinRecordEnabled") + " " + camera.settings.get("pirRecordEnabled") + " "
                + camera.settings.get("audioRecordEnabled"));
    }

    @Test
    public void dayAndHourTapsSetTheScheduleMarkers() {
        // Only Sunday is seeded; the other six days keep whatever the camera holds at start.
        camera.settings.put("schedule.0", "000000000000000000000000");
        RecordingSettingsActivity activity = open();
        // Sunday's column (the first day shown, after the empty corner) turns on, as one of its
        // hours is off; then hour 0, now on every day, turns off.
        ((ViewGroup) activity.findViewById(R.id.weekHeader)).getChildAt(1).performClick();
        // The first row of the week grid is hour 0; its first cell is the tap target.
        ViewGroup midnight = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.weekContent)).getChildAt(0);
        ((ViewGroup) midnight.getChildAt(0)).getChildAt(0).performClick();
        apply(activity);

        // Every day, Sunday included, must end with hour 0 off and the other 23 hours on.
        for (int day = 0; day < 7; day++) assertEquals("0" + ALL_DAY.substring(1), camera.settings.get("schedule." + day));
    }

    @Test
    public void theSettingsScreenKeepsTheNewMode() {
        int index = Stage.add(UID, "tlc", "1234", null, Device.State.READY);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                intent(SettingsActivity.class, index)).setup();
        // Waits until the app's own copy of the camera settings is ready, before the settings
        // screen can pick it up.
        Stage.waitFor("the settings", () -> Stage.app().getCamera(index).getSettings().ready);
        // The settings screen looks at them once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settings.get().findViewById(R.id.buttonRecording).performClick();
        // Paused as Android would pause it when the recording screen comes to the front.
        settings.pause();
        RecordingSettingsActivity activity = open(shadowOf(settings.get()).getNextStartedActivity());
        ((Spinner) activity.findViewById(R.id.spinnerRecordingMode)).setSelection(3);
        apply(activity);

        // Back on top, the settings screen saves on its own apply; the test checks that this does
        // not overwrite the mode the recording screen already sent.
        settings.resume();
        settings.get().findViewById(R.id.buttonApply).performClick();
        Stage.waitFor("the settings to be saved", settings.get()::isFinishing);
        // This screen is not held in the controller field, so the test tears it down itself.
        settings.pause().stop().destroy();
        assertEquals("3", camera.settings.get("recType"));
    }

    @Test
    public void aCameraThatDoesNotAnswerShowsTheError() throws Exception {
        int index = Stage.add(UID, "tlc", "1234", null, Device.State.READY);
        // Closing the server makes the app lose the camera, and the wait makes sure the screen
        // only opens once the device is in the error state.
        camera.close();
        Stage.waitFor("the camera to be lost", () -> Stage.app().getDevice(UID).getState() == Device.State.ERROR);
        // start, not open, because open would wait for an apply button that never gets enabled
        // here.
        RecordingSettingsActivity activity = start(intent(RecordingSettingsActivity.class, index));
        Stage.dialog(Stage.app().getString(R.string.get_settings_error));
        assertFalse(activity.findViewById(R.id.buttonApplyRecording).isEnabled());
    }
}
