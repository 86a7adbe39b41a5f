package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Bitmap;

import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.VideoView;
import com.norbero.testing.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.camera.CameraServer;

/**
 * Live video from a camera, and what the video screen does with it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private static final String UID = "CAMAAAAAAAAAAAAAAAA1";
    private CameraServer camera;
    private ActivityController<VideoActivity> controller;

    @Before
    public void setUp() throws Exception {
        Stage.begin();
        camera = Stage.camera(UID, "127.0.0.2", "1234");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        Stage.end();
    }

    private VideoActivity open(int index) {
        Intent intent = new Intent(Stage.app(), VideoActivity.class).putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", index);
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoView video = controller.get().findViewById(R.id.video);
        video.surfaceCreated(video.getHolder());
        return controller.get();
    }

    private static int pixel(VideoView video) {
        Bitmap bitmap = ReflectionHelpers.getField(ReflectionHelpers.getField(video, "mVideoPlayer"), "mBackground");
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
    }

    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8)
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xff, (actual >> shift) & 0xff, 12);
    }

    @Test
    public void liveVideoShowsTheCameraPicture() {
        int index = Stage.add(UID, "tlc", "1234", null, Device.State.READY);
        final VideoActivity activity = open(index);
        final VideoView video = activity.findViewById(R.id.video);
        Stage.waitFor("the first frame", () -> !(boolean) ReflectionHelpers.getField(activity, "loading"));
        Stage.waitFor("the picture", () -> Math.abs((pixel(video) >> 8 & 0xff) - 0xa0) < 12);
        assertColor(CameraServer.color(false), pixel(video));
        assertFalse((boolean) ReflectionHelpers.getField(activity, "error"));
    }
}
