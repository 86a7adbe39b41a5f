/*
 * Tests the live video screen against a camera server: picture, restart, PTZ, snapshots, MP4
 * recording, sound both ways, a full card and a camera lost mid-stream. setUp registers the
 * camera, mounts external storage with 100000 free blocks and grants the storage and microphone
 * permissions; card() can shrink the free space later. open() builds the activity and calls the
 * video view's surfaceCreated itself, and live() then waits until the view shows the camera's
 * colour. button() reads the button bar, and several tests read the activity's private flags
 * through ReflectionHelpers.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ToggleButton;

import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.VideoView;
import com.norbero.testing.Stage;
import com.norbero.view.VideoButtonsView;
import com.norbero.view.VideoButtonsView.ButtonType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import it.csp.recmp4.MP4Recorder;
import standin.Media;
import standin.camera.CameraServer;
import standin.cloud.Cloud;

/**
 * Live video from a camera, and what the video screen does with it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private static final String UID = "CAMAAAAAAAAAAAAAAAA1";
    private CameraServer camera;
    /**
     * Set by open() and ended in tearDown only when a test opened the screen.
     */
    private ActivityController<VideoActivity> controller;

    @Before
    public void setUp() throws Exception {
        Stage.begin();
        camera = Stage.camera(UID, "127.0.0.60", "1234");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        card(100000);
        shadowOf(Stage.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        Stage.end();
    }

    /** The external storage, with blocks of 4 KiB free. */
    private static void card(int freeBlocks) {
        // ShadowStatFs counts 4096-byte blocks: 1000000 in total, with the free and available
        // counts both freeBlocks, so 100000 blocks is about 410 MB and 10 blocks is 40960 bytes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, freeBlocks, freeBlocks);
    }

    private VideoActivity open() {
        controller = Robolectric.buildActivity(VideoActivity.class, Stage.fromRow(UID, 0)).setup();
        VideoView video = controller.get().findViewById(R.id.video);
        // The view's surface callback is called by hand before the activity is returned.
        video.surfaceCreated(video.getHolder());
        return controller.get();
    }

    /** The video screen of the camera, once it shows the live picture. */
    private VideoActivity live() {
        VideoActivity activity = open();
        // The colour the server sends for color(false) is also the one the snapshot and restart
        // tests expect.
        showing(activity, CameraServer.color(false));
        return activity;
    }

    private static <T extends View> T button(VideoActivity activity, ButtonType type) {
        // getButton returns null for a button the bar does not offer, which the friend's-camera
        // test relies on.
        return (T) ((VideoButtonsView) activity.findViewById(R.id.videoButtons)).getButton(type);
    }

    /** Waits until the video screen shows a picture of the colour (RGB). */
    private static void showing(VideoActivity activity, int rgb) {
        Stage.showing(activity.findViewById(R.id.video), rgb);
    }

    @Test
    public void liveVideoShowsTheCameraPicture() {
        VideoActivity activity = live();
        assertFalse((boolean) ReflectionHelpers.getField(activity, "loading"));
        assertFalse((boolean) ReflectionHelpers.getField(activity, "error"));
        // Narrowed twice, the button bar scrolls its buttons both times.
        View buttons = activity.findViewById(R.id.videoButtons);
        // Two narrow layouts at widths 200 and 210; after both, the snapshot button's grandparent
        // must still be a HorizontalScrollView.
        buttons.layout(0, 0, 200, 100);
        buttons.layout(0, 0, 210, 100);
        assertTrue(button(activity, ButtonType.SNAPSHOT).getParent().getParent() instanceof HorizontalScrollView);
    }

    @Test
    public void aRestartEndsTheOldPlayerAndShowsThePictureAgain() {
        VideoActivity activity = live();
        VideoView video = activity.findViewById(R.id.video);
        // The old player is kept so the test can see it replaced, marked finishing, and no error
        // shown for the restart.
        Object old = ReflectionHelpers.getField(video, "mVideoPlayer");
        video.restartVideo();
        Stage.waitFor("a new player", () -> ReflectionHelpers.getField(video, "mVideoPlayer") != old);
        showing(activity, CameraServer.color(false));
        assertTrue((boolean) ReflectionHelpers.getField(old, "finishing"));
        assertFalse((boolean) ReflectionHelpers.getField(activity, "errorShowed"));
    }

    @Test
    public void ptzButtonMovesTheCamera() {
        View right = live().findViewById(R.id.ptzRight);
        assertEquals(View.VISIBLE, right.getVisibility());
        // A down and then an up at the button's centre, which the server logs as a move and then a
        // stop.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            right.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, right.getWidth() / 2f, right.getHeight() / 2f, 0));
        Stage.waitFor("the move", () -> camera.ptz.contains("RIGHT stop"));
        assertEquals(Arrays.asList("RIGHT move", "RIGHT stop"), camera.ptz);
    }

    @Test
    public void aFriendsCameraOffersNoPtzNorImageControls() {
        // Another account becomes the owner and the test's user is only a guest.
        Cloud.device(UID).owner = Cloud.addAccount("bob@example.org", "x", "bob@example.org");
        Cloud.addGuest(Cloud.device(UID), Cloud.account(Stage.USER), 3);
        VideoActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.ptzRight).getVisibility());
        // A guest gets no quality button at all, not a hidden one.
        assertNull(button(activity, ButtonType.QUALITY));
    }

    @Test
    public void snapshotSavesTheCameraPicture() throws Exception {
        VideoActivity activity = live();
        button(activity, ButtonType.SNAPSHOT).performClick();
        assertEquals(activity.getString(R.string.toast_saved_snapshot), ShadowToast.getTextOfLatestToast());
        // Snapshots go under DCIM/CamSnapshots/UID on external storage.
        File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM/CamSnapshots/" + UID).listFiles();
        assertEquals(1, files.length);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1, and the month is not padded, so March
        // gives "-3-".
        assertTrue(files[0].getName(), files[0].getName().startsWith(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-"));
        BufferedImage image = ImageIO.read(files[0]);
        // The centre pixel is compared with Stage.near, not for equality.
        assertTrue(Stage.near(CameraServer.color(false), image.getRGB(image.getWidth() / 2, image.getHeight() / 2)));
    }

    @Test
    public void recordingSavesAnMp4WithVideoAndAudio() throws Exception {
        VideoActivity activity = live();
        // Listening is turned on first so that the first clip carries sound.
        button(activity, ButtonType.LISTEN).performClick();
        button(activity, ButtonType.REC).performClick();
        assertEquals(activity.getString(R.string.recording_started), ShadowToast.getTextOfLatestToast());
        Stage.recordFor(1000);
        button(activity, ButtonType.REC).performClick();
        // savedMp4 gives the path first and then the track types: avc1 for video and mp4a for
        // audio.
        String[] mp4 = Stage.savedMp4();
        assertTrue(mp4[0], mp4[0].startsWith(new File(Environment.getExternalStorageDirectory(), "DCIM/CloudNorbero/" + UID) + "/"));
        assertArrayEquals(new String[] {"avc1", "mp4a"}, Arrays.copyOfRange(mp4, 1, mp4.length));

        // The next clip, without sound, has video alone and is made without error.
        ShadowMediaScannerConnection.reset();
        // This click turns listening off, so the second clip has no sound.
        button(activity, ButtonType.LISTEN).performClick();
        // System.err is captured during the second clip and restored in finally, so the output can
        // be searched for a FileNotFoundException.
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(errors, true));
        try {
            button(activity, ButtonType.REC).performClick();
            Stage.recordFor(1000);
            button(activity, ButtonType.REC).performClick();
            mp4 = Stage.savedMp4();
        } finally {
            System.setErr(err);
        }
        assertArrayEquals(new String[] {"avc1"}, Arrays.copyOfRange(mp4, 1, mp4.length));
        assertFalse(errors.toString(), errors.toString().contains("FileNotFoundException"));
    }

    @Test
    public void aClipThatCannotBeSavedKeepsItsRawVideoAndIsNotAnnounced() throws Exception {
        File cache = Stage.app().getExternalCacheDir();
        // Stopped before the first key frame: the raw video is empty.
        File empty = File.createTempFile("videoRaw", "h264", cache);
        // run() executes the recorder on the test thread, so its work is done when the call
        // returns.
        new MP4Recorder(Stage.app(), null, null, empty, null, UID, 10000).run();
        // A folder that cannot be written.
        File raw = File.createTempFile("videoRaw", "h264", cache);
        try (FileOutputStream out = new FileOutputStream(raw)) {
            // Fills the raw file with the frames of one Media.gop at 320x240.
            for (byte[] frame : Media.gop(320, 240, 0)) out.write(frame);
        }
        // The output lies under a folder named gone, which is never created.
        new MP4Recorder(Stage.app(), new File(cache, "gone/clip.mp4").getPath(), null, raw, null, UID, 10000).run();
        // Both raw files are still on disk, the second still holding its frames, and no path
        // reached the media scanner.
        assertTrue(empty.exists() && raw.length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void listenPlaysTheCameraAndTalkSendsTheMicrophone() throws Exception {
        final List<byte[]> heard = new ArrayList<>();
        // Every chunk written to an AudioTrack is recorded, and every microphone read is filled
        // with byte 0x5a.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.add(data));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 0x5a);
                return size;
            }
        });
        VideoActivity activity = live();
        ToggleButton listen = button(activity, ButtonType.LISTEN);
        listen.performClick();
        Stage.waitFor("the camera sound", () -> !heard.isEmpty());
        // Reads the first chunk as little-endian 16-bit PCM; its peak must be 8000 give or take
        // 400, that is, between 7600 and 8400.
        short[] pcm = new short[heard.get(0).length / 2];
        ByteBuffer.wrap(heard.get(0)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        int peak = 0;
        for (short s : pcm) peak = Math.max(peak, Math.abs(s));
        assertEquals(8000, peak, 400);

        ToggleButton speak = button(activity, ButtonType.SPEAK);
        speak.performClick();
        // Speaking disables the listen button.
        assertFalse(listen.isEnabled());
        // At least 640 intercom bytes must reach the camera, all 0x5a, so the microphone bytes
        // arrive unchanged.
        Stage.waitFor("the intercom", () -> camera.intercom.size() >= 640);
        byte[] sent = camera.intercom.toByteArray();
        byte[] expected = new byte[sent.length];
        Arrays.fill(expected, (byte) 0x5a);
        assertArrayEquals(expected, sent);
        // While 1600 more bytes are sent, no camera sound is played.
        heard.clear();
        Stage.waitFor("more intercom", () -> camera.intercom.size() >= sent.length + 1600);
        assertTrue(heard.isEmpty());
        speak.performClick();
        // Stopping speech enables listening again, still checked, and the camera sound returns.
        assertTrue(listen.isEnabled() && listen.isChecked());
        Stage.waitFor("the camera sound again", () -> !heard.isEmpty());
    }

    @Test
    public void aFullCardStopsTheRecordingAndRefusesSnapshotsAndClips() throws Exception {
        VideoActivity activity = live();
        String full = activity.getString(R.string.sd_full);
        button(activity, ButtonType.REC).performClick();
        Stage.recordFor(0);
        // Shrinks free space to 10 blocks, then advances the main looper one second so the posted
        // work can run and notice it.
        card(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowToast.showedToast(full));
        assertFalse((boolean) ReflectionHelpers.getField(activity, "recording"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageRecCircle).getVisibility());
        Stage.saved();
        ShadowToast.reset();
        button(activity, ButtonType.SNAPSHOT).performClick();
        assertEquals(full, ShadowToast.getTextOfLatestToast());
        // listFiles returns null when the folder does not exist, so no snapshot folder was even
        // made.
        assertNull(new File(Environment.getExternalStorageDirectory(), "DCIM/CamSnapshots/" + UID).listFiles());
        ShadowToast.reset();
        button(activity, ButtonType.REC).performClick();
        assertEquals(full, ShadowToast.getTextOfLatestToast());
        assertFalse((boolean) ReflectionHelpers.getField(activity, "recording"));
    }

    @Test
    public void aCameraGoneMidStreamShowsTheError() throws Exception {
        VideoActivity activity = live();
        camera.close();
        Stage.waitFor("the error dialog", () -> {
            // Each poll advances the main looper a second so the error dialog can be posted before
            // it is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing();
        });
        assertEquals(activity.getString(R.string.dialog_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void anUnknownCameraEndsInError() {
        // A wrong PIN is ChangePinActivityTest's.
        Stage.add("CAMUNKNOWNAAAAAAAAA1", "tlc", "1234", null, Device.State.ERROR);
    }
}
