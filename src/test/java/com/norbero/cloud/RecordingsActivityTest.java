/*
 * Exercises the screen that lists a camera's SD card recordings, from the filter dialog through
 * playback to saving a clip as MP4 on external storage. setUp fixes a time zone, builds the
 * camera, mounts external storage and grants the write permission the save needs. Every screen is
 * built through screen(), which records its controller so tearDown can close them in reverse
 * order. Expected texts and file names come from local(), which turns the camera's UTC times into
 * the same local time fields the app shows.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AppCompatDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.VideoView;
import com.norbero.testing.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import standin.camera.CameraServer;

/**
 * The recordings on a camera's SD card: filter, list, play and save.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsActivityTest {
    private static final String UID = "CAMAAAAAAAAAAAAAAAA2";
    /**
     * Kept so tearDown can restore the zone for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Controllers in the order their screens were opened.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private CameraServer camera;

    @Before
    public void setUp() throws Exception {
        // The camera keeps UTC; the list shows local time, here two hours ahead.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        Stage.begin();
        camera = Stage.camera(UID, "127.0.0.61", "1234");
        // With storage mounted and the write permission granted, saving the clip can reach
        // external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(Stage.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        // Walks backwards, so the newest screen, the video, closes before the list it was opened
        // from.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        Stage.end();
        TimeZone.setDefault(zone);
    }

    private <T extends android.app.Activity> T screen(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Reads the UTC millis in the default zone, which setUp made GMT+2, and fills the format with
     * day, month (plus one, as Calendar counts months from 0), year, hour, minute and second; a
     * recording at 23:15:00 UTC shows as 1:15:00 on the next day.
     */
    private static String local(long utc, String format) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(utc);
        return String.format(format, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    @Test
    public void motionRecordingsOfTheLastDayPlayAndSave() throws Exception {
        RecordingsActivity activity = screen(RecordingsActivity.class, Stage.fromRow(UID, R.id.button_recordings));
        // The filter dialog is a private field of the activity, so it is read by reflection.
        AppCompatDialog filter = ReflectionHelpers.getField(activity, "filterDialog");
        ((CheckBox) filter.findViewById(R.id.checkBoxOnlyMotionEvents)).setChecked(true);
        filter.findViewById(R.id.button_filter_last_day).performClick();
        final ListView list = activity.findViewById(R.id.listViewRecordings);
        Stage.waitFor("the list", () -> list.getAdapter() != null);

        Camera device = Stage.app().getCamera(UID);
        List<long[]> motion = new ArrayList<>();
        // Asks the camera for its recordings in the exact window the app used for its list, and
        // keeps only the motion ones the filter should let through.
        for (long[] r : camera.recordings(device.getRecordingsListStartTime().getTimeInMillis(),
                device.getRecordingsListEndTime().getTimeInMillis()))
            if (r[1] == CameraServer.TYPE_MOTION) motion.add(r);
        assertEquals(motion.size(), list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Assumes the list shows recordings in the order the camera returns them, so row 0 is the
        // first motion recording.
        long start = motion.get(0)[0];
        assertEquals(local(start, "%d/%d/%d %d:%02d:%02d"), ((TextView) row.findViewById(R.id.rec_data)).getText().toString());
        final TextView sd = activity.findViewById(R.id.textViewSDPercent);
        Stage.waitFor("the SD card use", () -> "25%".contentEquals(sd.getText()));

        row.findViewById(R.id.recordingPlay).performClick();
        VideoActivity video = screen(VideoActivity.class, shadowOf(activity).getNextStartedActivity());
        VideoView view = video.findViewById(R.id.video);
        // surfaceCreated is called by hand with the view's own holder before anything is checked
        // on screen.
        view.surfaceCreated(view.getHolder());
        // Waits until the video view shows the colour the server sends for the recording.
        Stage.showing(view, CameraServer.color(true));
        Stage.recordFor(1000);
        // Back asks whether to keep what was recorded; the positive button saves it.
        video.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String[] mp4 = Stage.savedMp4();
        File clip = new File(Environment.getExternalStorageDirectory(), "DCIM/CloudNorbero/" + UID + "/"
                + local(start, "%3$d-%2$d-%1$d_%4$d-%5$d-%6$d.mp4"));
        assertEquals(clip.getPath(), mp4[0]);
        // After the path, the saved file must hold exactly one video track and one audio track, in
        // that order.
        assertArrayEquals(new String[] {"avc1", "mp4a"}, Arrays.copyOfRange(mp4, 1, mp4.length));
    }
}
