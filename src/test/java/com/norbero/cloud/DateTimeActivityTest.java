/*
 * Checks DateTimeActivity against a local camera server whose clock offset and settings map the
 * tests set and read directly. setClock moves the camera clock to a chosen time. open() builds the
 * screen for the camera and waits for the apply button to be enabled, and apply() clicks it and
 * waits for the activity to finish. Each test then compares camera.clock() and entries of
 * camera.settings with what was entered, allowing less than a minute of difference in the clock.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.norbero.testing.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import standin.camera.CameraServer;

/**
 * The camera's date, time, time zone and daylight saving rule (job 40).
 */
@RunWith(RobolectricTestRunner.class)
public class DateTimeActivityTest {
    private static final String UID = "CAMDTAAAAAAAAAAAAAA1";
    /**
     * The camera server of the current test; its clockOffset and settings map are written before
     * open() and read after apply().
     */
    private CameraServer camera;
    private ActivityController<DateTimeActivity> controller;

    @Before
    public void setUp() throws Exception {
        Stage.begin();
        camera = Stage.camera(UID, "127.0.0.80", "1234");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        Stage.end();
    }

    private void setClock(LocalDateTime time) {
        // clockOffset is in milliseconds: the wanted time read as UTC, minus the current time.
        // Example: a wanted time 90 s ahead of now gives 90000.
        camera.clockOffset = time.toEpochSecond(ZoneOffset.UTC) * 1000 - System.currentTimeMillis();
    }

    private DateTimeActivity open() {
        controller = Robolectric.buildActivity(DateTimeActivity.class, Stage.dateTime(UID)).setup();
        final DateTimeActivity activity = controller.get();
        // The apply button turning enabled is taken as the sign that the camera's values have been
        // loaded into the screen.
        Stage.waitFor("the camera clock", () -> activity.findViewById(R.id.buttonApplyDateTime).isEnabled());
        return activity;
    }

    private static Spinner spinner(DateTimeActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static void apply(DateTimeActivity activity) {
        activity.findViewById(R.id.buttonApplyDateTime).performClick();
        // The screen finishes once the camera has taken the settings, so waiting on isFinishing
        // puts the checks after the write.
        Stage.waitFor("the camera to take the settings", activity::isFinishing);
    }

    private static long minutesBetween(LocalDateTime a, LocalDateTime b) {
        // Absolute difference in whole minutes; toMinutes truncates, so a result below 1 means
        // less than 60 s apart in either direction.
        return Math.abs(Duration.between(a, b).toMinutes());
    }

    @Test
    public void readsAndChangesTheDateTimeAndZone() {
        setClock(LocalDateTime.of(2031, 5, 17, 10, 20));
        DateTimeActivity activity = open();
        // The camera clock shows as day/month/year without zero padding, then two tabs, then
        // hours:minutes.
        assertEquals("17/5/2031\t\t10:20", ((TextView) activity.findViewById(R.id.textViewCameraClock)).getText().toString());
        // With no zone set on the camera, the zone spinner shows the entry starting with
        // GMT+00:00.
        assertTrue(((String) spinner(activity, R.id.spinnerTimeZone).getSelectedItem()).startsWith("GMT+00:00 "));

        activity.findViewById(R.id.buttonDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picker months count from 0, so 0 here is January, which the expected time below writes
        // as month 1.
        date.updateDate(2032, 0, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper delivers the picker's result to the screen before the next button
        // is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.buttonTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        spinner(activity, R.id.spinnerTimeZone).setSelection(14);
        apply(activity);

        // The message is the camera's clock, so a failure shows the time the camera actually
        // holds.
        assertTrue(camera.clock().toString(), minutesBetween(LocalDateTime.of(2032, 1, 2, 8, 5), camera.clock()) < 1);
        assertEquals("GMT+01:00", camera.settings.get("time.zone"));
    }

    @Test
    public void theDstRuleIsShownAndWrittenBack() {
        // With time.dst set before opening, the screen shows the DST block filled from the
        // camera's rule.
        camera.settings.put("time.dst", "true");
        DateTimeActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dstBlock).getVisibility());
        // The start rule shown as Last, Sunday, March, 2:00 goes back unchanged as "4,0,3,2": week
        // 4, day 0, month 3 counted from 1, hour 2.
        assertEquals("Last", spinner(activity, R.id.spinnerDstStartWeek).getSelectedItem());
        assertEquals("Sunday", spinner(activity, R.id.spinnerDstStartDay).getSelectedItem());
        assertEquals("March", spinner(activity, R.id.spinnerDstStartMonth).getSelectedItem());
        assertEquals("2:00", spinner(activity, R.id.spinnerDstStartHour).getSelectedItem());

        // End week position 0, day position 1 and month position 10 are written as 0, 1 and 11,
        // the month counted from 1; the end hour, left alone, goes out as 3.
        spinner(activity, R.id.spinnerDstEndWeek).setSelection(0);
        spinner(activity, R.id.spinnerDstEndDay).setSelection(1);
        spinner(activity, R.id.spinnerDstEndMonth).setSelection(10);
        apply(activity);

        assertEquals("true", camera.settings.get("time.dst"));
        assertEquals("4,0,3,2", camera.settings.get("time.dstStart"));
        assertEquals("0,1,11,3", camera.settings.get("time.dstEnd"));
    }

    @Test
    public void anUnlistedZoneIsKeptAndTheClockRunsOn() {
        // A zone the test expects to be missing from the spinner; apply has to write it back
        // unchanged.
        camera.settings.put("time.zone", "GMT+14:00");
        setClock(LocalDateTime.of(2031, 5, 17, 10, 20));
        DateTimeActivity activity = open();
        // Ten minutes pass on the main looper before apply, and the camera gets 10:30 rather than
        // the 10:20 it was read at, so the screen keeps its clock running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        apply(activity);

        assertEquals("GMT+14:00", camera.settings.get("time.zone"));
        assertTrue(camera.clock().toString(), minutesBetween(LocalDateTime.of(2031, 5, 17, 10, 30), camera.clock()) < 1);
    }

    @Test
    public void aTimeServerSetsTheClockFromTheZone() {
        DateTimeActivity activity = open();
        // Sync type position 2 is written as time.sync 2, and once the looper has run the change
        // it disables manual date entry.
        spinner(activity, R.id.spinnerSyncType).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.buttonDate).isEnabled());
        spinner(activity, R.id.spinnerTimeZone).setSelection(21);
        apply(activity);

        assertEquals("2", camera.settings.get("time.sync"));
        // With a time server the camera clock follows the chosen zone: it ends within a minute of
        // the current time at +05:30.
        assertTrue(camera.clock().toString(), minutesBetween(LocalDateTime.now(ZoneOffset.ofHoursMinutes(5, 30)), camera.clock()) < 1);
    }
}
