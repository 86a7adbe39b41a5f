/*
 * Drives NvrPlayerActivity, the mosaic, under Robolectric, with one camera and one four-channel
 * NvrServer both added to the app as READY. Cells are filled by tapping a cell's "+" child,
 * running MosaicSelectionActivity on the request intent and handing its result back, then creating
 * every cell's video surface before resume. Private state (cells, cellStreams, pageAdapter,
 * currentPage, cellDrop, ptzBar, orientationEventListener) is read by reflection. Taps are real
 * touch events, and overlay choices are made by child index. One test swaps, selects, removes,
 * relays out, saves and reloads cells. The other exercises snapshots, listening, recording and PTZ
 * presets on one NVR channel.
 */
package com.norbero.nvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.norbero.cloud.R;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.VideoView;
import com.norbero.testing.Stage;
import com.norbero.view.InVideoSettingsView;
import com.norbero.view.VideoButtonsView;
import com.norbero.view.VideoButtonsView.ButtonType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.nvr.NvrServer;


/**
 * The mosaic: cells filled from the selection screen, swapped, selected, removed, laid out and
 * saved, and the actions on a selected NVR channel.
 */
@RunWith(RobolectricTestRunner.class)
public class NvrPlayerActivityTest {
    /**
     * The NVR UID also identifies the NVR's row on the selection screen; every other row there is
     * treated as the camera.
     */
    private static final String CAMERA = "CAMMOSAAAAAAAAAAAAA1", NVR = "NVRMOSAAAAAAAAAAAAA1";
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Kept to read back the PTZ commands the server received.
     */
    private NvrServer nvr;

    @Before
    public void setUp() throws Exception {
        Stage.begin();
        Stage.camera(CAMERA, "127.0.0.114", "1234");
        nvr = Stage.nvr(NVR, "127.0.0.115", 9000, "1234", 4);
        // Stage.add returns only once each device has reached READY in the app; the camera has no
        // port (null) and the NVR uses 9000.
        Stage.add(CAMERA, "tlc", "1234", null, Device.State.READY);
        Stage.add(NVR, "nvr", "1234", 9000, Device.State.READY);
    }

    @After
    public void tearDown() throws Exception {
        // The first test destroys its player itself before reopening one, so destroyed controllers
        // are skipped here.
        for (int i = screens.size() - 1; i >= 0; i--)
            if (!screens.get(i).get().isDestroyed()) screens.get(i).pause().stop().destroy();
        Stage.end();
    }

    private ActivityController<NvrPlayerActivity> open() {
        ActivityController<NvrPlayerActivity> controller = Robolectric.buildActivity(NvrPlayerActivity.class).setup();
        screens.add(controller);
        // Advances 60 ms of main-looper time so that work posted during setup has run before a
        // test touches the cells.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        return controller;
    }

    private static RelativeLayout[] cells(NvrPlayerActivity player) {
        // Indexed by position on the page; each cell's id is its starting position and stays with
        // the cell when cells are swapped.
        return ReflectionHelpers.getField(player, "cells");
    }

    private static RelativeLayout cell(NvrPlayerActivity player, int id) {
        for (RelativeLayout cell : cells(player)) if (cell.getId() == id) return cell;
        // Null when no cell carries the id.
        return null;
    }

    /** Taps "+" in the cell at the position and picks, on the selection screen, the camera and the NVR's channels. */
    private void pick(ActivityController<NvrPlayerActivity> controller, int position, boolean camera, int... channels) {
        NvrPlayerActivity player = controller.get();
        // Child 3 of a cell is its "+" view and child 0 its VideoView.
        cells(player)[position].getChildAt(3).performClick();
        // The same request intent builds the selection screen and is later passed back with the
        // result.
        ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
        ActivityController<MosaicSelectionActivity> selection = Robolectric.buildActivity(MosaicSelectionActivity.class, request.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = selection.get().findViewById(R.id.listViewDevices);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // On the NVR's row, the child at index c of the channel strip is clicked for channel
            // c; other rows are clicked whole only when camera is true.
            if (((CloudDevice) list.getAdapter().getItem(i)).getUID().equals(NVR)) {
                for (int channel : channels)
                    ((LinearLayout) row.findViewById(R.id.mosaicSelectionNvrChannels)).getChildAt(channel).performClick();
            } else if (camera) {
                row.performClick();
            }
        }
        // The add action must finish the selection screen with a result, as the next assertion
        // checks.
        shadowOf(selection.get()).clickMenuItem(R.id.action_add);
        assertTrue(selection.get().isFinishing());
        // The player is paused before the result is delivered, matching Android's order of
        // onActivityResult before onResume.
        controller.pause();
        shadowOf(player).receiveResult(request.intent, shadowOf(selection.get()).getResultCode(), shadowOf(selection.get()).getResultIntent());
        // The selection screen is not kept in screens, so it is destroyed here.
        selection.pause().stop().destroy();
        // The surfaces exist before the cells' players start, which read them once.
        for (RelativeLayout cell : cells(player)) ((VideoView) cell.getChildAt(0)).surfaceCreated(((VideoView) cell.getChildAt(0)).getHolder());
        // Resumed only after the surfaces exist, so that the cells' players find them.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
    }

    /** A tap on the cell with the id, which selects it. */
    private static void tap(NvrPlayerActivity player, int id) {
        RelativeLayout cell = cell(player, id);
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at (5, 5), 10 ms apart, form one tap; the idle past the double-tap timeout
        // keeps it from waiting as the first half of a double tap.
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
    }

    private static View button(NvrPlayerActivity player, ButtonType type) {
        return ((VideoButtonsView) player.findViewById(R.id.videoButtons)).getButton(type);
    }

    /** Taps choice number i of the overlay that is open. */
    private static void choose(NvrPlayerActivity player, int i) {
        InVideoSettingsView overlay = player.findViewById(R.id.overlaySettings);
        // Fails here with a clear message when no overlay is open, rather than on a child index.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ((ViewGroup) ((ViewGroup) overlay.getChildAt(0)).getChildAt(0)).getChildAt(i).performClick();
    }

    /** The mosaic page on screen. */
    private static NvrPlayerPageFragment page(NvrPlayerActivity player) {
        Object adapter = ReflectionHelpers.getField(player, "pageAdapter");
        NvrPlayerPageFragment[] pages = ReflectionHelpers.getField(adapter, "fragments");
        // The fragment on screen is the adapter's fragments array at currentPage.
        return pages[(int) ReflectionHelpers.getField(player, "currentPage")];
    }

    private static String subtitle(NvrPlayerActivity player) {
        CharSequence s = ((Toolbar) player.findViewById(R.id.toolbar)).getSubtitle();
        // Null when the toolbar has no subtitle.
        return s == null ? null : s.toString();
    }

    @Test
    public void cellsAreFilledSwappedSelectedRemovedAndTheLayoutIsSaved() {
        ActivityController<NvrPlayerActivity> controller = open();
        NvrPlayerActivity player = controller.get();
        // Cells fill from position 0 in row order: the camera goes to cell 0, NVR channel 0 to
        // cell 1 and channel 2 to cell 2.
        pick(controller, 0, true, 0, 2);
        assertEquals(CAMERA, player.getCellUID(0));
        assertEquals(NVR, player.getCellUID(2));

        // Dropping cell 0 onto cell 1 swaps their places (Robolectric starts no real drag).
        DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(cell(player, 0)).build();
        // The page's drop listener is called directly, with the dragged cell as local state and
        // cell 1 as the drop target.
        View.OnDragListener dropped = ReflectionHelpers.getField(page(player), "cellDrop");
        dropped.onDrag(cell(player, 1), drop);
        // Position 0 now holds cell id 1 at margin 0, and cell id 0 has moved right, so ids and
        // positions no longer match.
        assertEquals(1, cells(player)[0].getId());
        assertEquals(0, ((FrameLayout.LayoutParams) cell(player, 1).getLayoutParams()).leftMargin);
        assertTrue(((FrameLayout.LayoutParams) cell(player, 0).getLayoutParams()).leftMargin > 0);

        tap(player, 1);
        // Cell id 1 holds NVR channel 0, which the subtitle numbers from 1.
        assertEquals(NVR + " [#1]", subtitle(player));
        // A stream chosen for the selected cell is the one of its new place.
        button(player, ButtonType.STREAM).performClick();
        choose(player, 1);
        // After choice 1, the test expects slot 0 still to hold 0 and slot 1 to hold 2.
        int[] streams = ReflectionHelpers.getField(player, "cellStreams");
        assertEquals("0 2", streams[0] + " " + streams[1]);
        tap(player, 0);
        assertEquals(CAMERA, subtitle(player));
        button(player, ButtonType.REC).performClick();
        // External storage was never mounted in this test, so recording the camera cell only shows
        // the no-SD-card toast.
        assertEquals(player.getString(R.string.no_sd_card), ShadowToast.getTextOfLatestToast());
        // Clears the selected cell, the camera, and shows its "+" again.
        button(player, ButtonType.REMOVE).performClick();
        assertNull(player.getCellUID(0));
        assertEquals(View.VISIBLE, cell(player, 0).getChildAt(3).getVisibility());

        button(player, ButtonType.LAYOUT).performClick();
        // Choice 1 + 3 of the layout overlay is expected to give a page with three child rows.
        choose(player, 1 + 3);
        assertEquals(3, ((LinearLayout) player.findViewById(R.id.nvrPlayerCurrentPage)).getChildCount());
        shadowOf(player).clickMenuItem(R.id.action_save_mosaic);
        // Saving completes off the main thread, so the test waits for the toast rather than
        // checking it at once.
        Stage.waitFor("the saved layout", () -> ShadowToast.showedToast(player.getString(R.string.layout_saved)));
        // The player is destroyed before a new one opens, so the new player starts only from the
        // saved layout.
        controller.pause().stop().destroy();

        NvrPlayerActivity reloaded = open().get();
        assertEquals(3, ((LinearLayout) reloaded.findViewById(R.id.nvrPlayerCurrentPage)).getChildCount());
        // The reload shows the saved state: NVR channel 0, swapped into position 0; position 1
        // empty after the removal; and NVR channel 2 still at position 2.
        assertEquals(NVR, reloaded.getCellUID(0));
        assertEquals(0, reloaded.getCellChannel(0));
        assertNull(reloaded.getCellUID(1));
        assertEquals(NVR, reloaded.getCellUID(2));
        assertEquals(2, reloaded.getCellChannel(2));
    }

    @Test
    public void aSelectedNvrChannelTakesSnapshotsClipsAudioAndPresets() throws Exception {
        List<byte[]> heard = new ArrayList<>();
        // Collects every buffer written to any AudioTrack, which shows when the channel's sound
        // reaches the speaker.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.add(data));
        // Mounted storage with free space and the write permission let REC and SNAPSHOT save
        // files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 100000, 100000);
        shadowOf(Stage.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<NvrPlayerActivity> controller = open();
        NvrPlayerActivity player = controller.get();
        // Only NVR channel 1 is placed, in cell 0; no camera.
        pick(controller, 0, false, 1);
        button(player, ButtonType.SNAPSHOT).performClick();
        // Until a cell is tapped, SNAPSHOT only warns that no video is selected.
        assertEquals(player.getString(R.string.no_video_selected), ShadowToast.getTextOfLatestToast());
        tap(player, 0);
        Stage.showing((VideoView) cell(player, 0).getChildAt(0), NvrServer.color(1, false));

        button(player, ButtonType.LISTEN).performClick();
        Stage.waitFor("the channel's sound", () -> !heard.isEmpty());
        button(player, ButtonType.REC).performClick();
        assertEquals(player.getString(R.string.recording_started), ShadowToast.getTextOfLatestToast());
        ToggleButton listen = (ToggleButton) button(player, ButtonType.LISTEN);
        listen.performClick();
        assertEquals(player.getString(R.string.operation_not_permitted_rec), ShadowToast.getTextOfLatestToast());
        // Turning listening off while recording is refused: both the button and the page keep
        // audio on.
        assertTrue(listen.isChecked() && page(player).isAudioOn());
        // Waits until the raw clip in the external cache has data, then one more second, so the
        // MP4 has samples.
        Stage.recordFor(1000);
        button(player, ButtonType.REC).performClick();
        String[] mp4 = Stage.savedMp4();
        // savedMp4 returns the path first, then one sample entry type per track; a track without
        // samples would carry an " empty" suffix.
        assertTrue(mp4[0], mp4[0].startsWith(new File(Environment.getExternalStorageDirectory(), "DCIM/CloudNorbero/" + NVR) + "/"));
        // Exactly one H.264 (avc1) and one AAC (mp4a) track, both with samples.
        assertArrayEquals(new String[] {"avc1", "mp4a"}, Arrays.copyOfRange(mp4, 1, mp4.length));

        button(player, ButtonType.SNAPSHOT).performClick();
        assertEquals(player.getString(R.string.toast_saved_snapshot), ShadowToast.getTextOfLatestToast());
        // Exactly one snapshot file in the NVR's own folder.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "DCIM/CamSnapshots/" + NVR).listFiles().length);

        // More zooms in; the preset overlay, in landscape (its buttons in reverse), saves preset 1
        // (the selector's first number).
        ((OrientationEventListener) ReflectionHelpers.getField(player, "orientationEventListener")).onOrientationChanged(270);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        LinearLayout ptz = ReflectionHelpers.getField(page(player), "ptzBar");
        assertEquals(View.VISIBLE, ptz.getVisibility());
        ptz.getChildAt(0).performClick();
        ptz.getChildAt(2).performClick();
        choose(player, 0);
        // Waits until the server has received three PTZ commands.
        Stage.waitFor("the preset", () -> nvr.ptz().size() == 3);
        List<String> sent = new ArrayList<>();
        for (int[] command : nvr.ptz()) sent.add(Arrays.toString(command));
        // containsAll ignores the order of the commands; on failure, the message shows the full
        // list received.
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList("[1, 11, 0]", "[1, 11, 1]", "[1, 91, 1]")));
    }
}
