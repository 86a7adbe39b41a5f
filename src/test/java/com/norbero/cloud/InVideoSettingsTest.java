/*
 * Tests the settings overlay that VideoActivity shows over the live video, against a local camera
 * whose settings map is read to confirm each write. setUp opens the video screen from the device's
 * row, calls the video surface callback and keeps the overlay view. open() hides the overlay, taps
 * a button of VideoButtonsView and waits until the activity's waitSettingDialog is no longer
 * showing. choose() then clicks a choice and waits for the camera to hold the matching value.
 * Other tests drive the overlay's preset stepper and RotatedButton's line wrapping directly.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norbero.cloudsdk.VideoView;
import com.norbero.testing.Stage;
import com.norbero.utils.Utils;
import com.norbero.view.InVideoSettingsView;
import com.norbero.view.RotatedButton;
import com.norbero.view.RotatedSeekBar;
import com.norbero.view.VideoButtonsView;
import com.norbero.view.VideoButtonsView.ButtonType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import standin.camera.CameraServer;

/**
 * The image controls over the live video of an own camera, against the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InVideoSettingsTest {
    private static final String UID = "CAMVIDAAAAAAAAAAAAA5";
    /**
     * The camera's settings map: the screen's writes arrive here, and tests also fill it before
     * opening a control.
     */
    private Map<String, String> held;
    private ActivityController<VideoActivity> controller;
    private VideoActivity activity;
    private InVideoSettingsView overlay;

    @Before
    public void setUp() throws Exception {
        Stage.begin();
        CameraServer camera = Stage.camera(UID, "127.0.0.72", "1234");
        held = camera.settings;
        controller = Robolectric.buildActivity(VideoActivity.class, Stage.fromRow(UID, 0)).setup();
        activity = controller.get();
        VideoView video = activity.findViewById(R.id.video);
        // The surface callback is called by hand so the video view goes on as if its surface had
        // been created.
        video.surfaceCreated(video.getHolder());
        overlay = activity.findViewById(R.id.overlaySettings);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        Stage.end();
    }

    /** True while the screen waits for the camera. */
    private boolean waiting() {
        // The dialog is read by reflection from the private field waitSettingDialog, so these
        // tests depend on that field's name.
        return ((AlertDialog) ReflectionHelpers.getField(activity, "waitSettingDialog")).isShowing();
    }

    /** Taps the button over the video and waits for what it reads from the camera. */
    private void open(ButtonType button) {
        // Hidden first, so a VISIBLE overlay after the tap comes from this tap and not from the
        // control opened before.
        overlay.setVisibility(View.INVISIBLE);
        ((VideoButtonsView) activity.findViewById(R.id.videoButtons)).getButton(button).performClick();
        Stage.waitFor(button + " read", () -> !waiting());
    }

    /** The list of the upright overlay: its title, then the choices. */
    private ViewGroup choices() {
        // First child of the overlay's first child: the upright layout's list, where index 0 is
        // the title, so choice n sits at index n + 1.
        return (ViewGroup) ((ViewGroup) overlay.getChildAt(0)).getChildAt(0);
    }

    private void choose(ButtonType button, int choice, String key) {
        open(button);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        choices().getChildAt(1 + choice).performClick();
        // Waits both for the camera to hold the choice index as its value and for the wait dialog
        // to close, so the next open() starts with no request pending.
        Stage.waitFor(key + " " + choice, () -> String.valueOf(choice).equals(held.get(key)) && !waiting());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        // Depth-first search: the view itself if it has the type, else the first match among its
        // children in order, else null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at point (1,1); idling the main looper runs
        // whatever the touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A word of w letters at least as wide as width. */
    private static String word(Paint paint, float width) {
        String word = "w";
        while (paint.measureText(word) < width) word += "w";
        return word;
    }

    @Test
    public void aPresetPanelOnATurnedDisplayStepsOnceForEachPress() {
        // The display turned with the device: the panel is drawn upright.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        overlay.setContent("Preset", activity.getResources().getStringArray(R.array.preset_array), -1, InVideoSettingsView.LiveSettings.PRESET, -1);
        // Row 1 of the list is the preset selector: child 2 is the step-up control and child 1 the
        // button showing the value.
        ViewGroup selector = (ViewGroup) choices().getChildAt(1);
        View more = selector.getChildAt(2);
        // Pressed again before the held step repeats: the steps go on at one pace from there.
        touch(more, MotionEvent.ACTION_DOWN);
        touch(more, MotionEvent.ACTION_UP);
        touch(more, MotionEvent.ACTION_DOWN);
        // Held for 190 ms on the looper's clock before release; only the steps that timing allows
        // are counted toward the value 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(190));
        touch(more, MotionEvent.ACTION_UP);
        assertEquals("4", ((Button) selector.getChildAt(1)).getText().toString());
    }

    @Test
    public void rotatedButtonsWrapTheirText() {
        RotatedButton button = new RotatedButton(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Preset").build());
        button.measure(0, 0);
        // The XML-attribute constructor, measure and draw run without assertions, so an exception
        // in any of them fails the test.
        button.draw(new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)));
        // Lines are 90 dp long: what follows the first line fits on the second, and a long word is one line.
        float line = Utils.dpToPx(90, activity);
        // first takes 70% of a line and next 35%: first plus next passes a line (105%), while next
        // plus next (70%) fits, giving two lines.
        String first = word(button.getPaint(), line * 0.7f), next = word(button.getPaint(), line * 0.35f);
        button = new RotatedButton(activity, false, first + " " + next + " " + next, Color.BLACK);
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(button, "lines")).size());
        // One word of 150% of a line is kept whole, giving a single line.
        button.computeLines(word(button.getPaint(), line * 1.5f));
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(button, "lines")).size());
    }

    @Test
    public void imageControlsChangeTheCamera() {
        // Each choice index is written to the camera as that number under its key, for example
        // quality 4.
        choose(ButtonType.QUALITY, 4, "quality");
        choose(ButtonType.EXPOSURE, 1, "exposure");
        choose(ButtonType.ICR_LED, 2, "icr");
        choose(ButtonType.AUTO_IRIS, 1, "autoIris");
        choose(ButtonType.GPOUT, 1, "gpout");
        choose(ButtonType.PRIVACY, 1, "privacy");
        // Turned to landscape, night exposure is set on the rotated seek bar: its middle is level 4.
        ((OrientationEventListener) ReflectionHelpers.getField(activity, "orientationEventListener")).onOrientationChanged(270);
        open(ButtonType.NIGHT_EXPOSURE);
        RotatedSeekBar bar = find(overlay, RotatedSeekBar.class);
        long now = SystemClock.uptimeMillis();
        float middle = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, middle, 0));
        // A down and an up at the same point make a tap on the bar at its vertical middle, 10 px
        // from its left edge.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, middle, 0));
        Stage.waitFor("night exposure 4", () -> "4".equals(held.get("nightExposure")));
    }

    @Test
    public void qualityIsLockedByAnNvrAndLeavingCustomIsConfirmed() {
        // With nvrConnected at 1 the quality button shows a refusal dialog and the overlay stays
        // hidden.
        held.put("nvrConnected", "1");
        open(ButtonType.QUALITY);
        assertNotEquals(View.VISIBLE, overlay.getVisibility());
        AlertDialog lock = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.quality_settings_forbidden), shadowOf(lock).getMessage().toString());
        held.put("nvrConnected", "0");
        held.put("quality", "5");
        open(ButtonType.QUALITY);
        assertEquals(activity.getString(R.string.video_quality_custom),
                ((Button) choices().getChildAt(6)).getText().toString());
        // Child 2 is choice 1; leaving custom asks for confirmation, and the camera keeps 5 until
        // OK, then takes 1.
        choices().getChildAt(2).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.quality_settings_will_lost), shadowOf(confirm).getMessage().toString());
        assertEquals("5", held.get("quality"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stage.waitFor("quality 1", () -> "1".equals(held.get("quality")));
    }
}
