/*
 * Drives the NVR channel list screen under Robolectric against a four-channel NvrServer that
 * Stage.nvr registers on the LAN and in the cloud. The list is opened by clicking the NVR's row in
 * the logged-in device list. A channel's play button is followed into VideoActivity, whose picture
 * colour Stage.showing checks. Every screen opened here goes into screens, and tearDown destroys
 * them newest first before Stage.end closes the servers. The tests cover listing and live play, a
 * guest whose ACL refuses a channel, and a wrong PIN on a second NVR followed by the first NVR
 * going away mid-playback.
 */
package com.norbero.nvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.cloud.R;
import com.norbero.cloud.VideoActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.cloud.Cloud;
import standin.nvr.NvrServer;

/**
 * The channels of an NVR and the live video of one, against the NVR stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NvrChannelsActivityTest {
    private static final String UID = "NVRCHAAAAAAAAAAAAAA1";
    /**
     * Controllers of the screens this class opens, in opening order, so that tearDown can destroy
     * them in reverse.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Kept so that a test can close the server while one of its channels plays.
     */
    private NvrServer nvr;

    @Before
    public void setUp() throws Exception {
        // Must come before Stage.nvr: it clears the cloud and LAN and adds the account that
        // Stage.nvr files the device under.
        Stage.begin();
        nvr = Stage.nvr(UID, "127.0.0.110", 9000, "1234", 4);
    }

    @After
    public void tearDown() throws Exception {
        // A VideoActivity is destroyed before the list that started it; Stage.end then destroys
        // the device list screens and closes the NvrServer.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        Stage.end();
    }

    private <T extends Activity> T screen(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume, so the returned screen is
        // already live.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private ListView channels() {
        // fromRow logs in through the device list on first use, waits for the NVR to be READY,
        // selects its section and clicks the whole row (view 0).
        NvrChannelsActivity activity = screen(NvrChannelsActivity.class, Stage.fromRow(UID, 0));
        return activity.findViewById(R.id.listViewChannels);
    }

    /** The screen that a tap on the play button of a channel's row opens, or null. */
    private VideoActivity play(ListView list, int channel) {
        // The row is built fresh from the adapter; a click on a refused channel starts no
        // activity, which makes this method return null.
        list.getAdapter().getView(channel, null, list).findViewById(R.id.chPlay).performClick();
        Intent next = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        if (next == null) return null;
        VideoActivity video = screen(VideoActivity.class, next);
        VideoView view = video.findViewById(R.id.video);
        // Robolectric never creates the SurfaceView's surface, so the callback is invoked by hand
        // to give the player a surface.
        view.surfaceCreated(view.getHolder());
        return video;
    }

    @Test
    public void theChannelsAreListedAndOnePlaysLive() {
        ListView list = channels();
        // One row per channel, matching the count of 4 given to Stage.nvr.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        // Labels count channels from 1 while adapter positions start at 0, so position 2 reads
        // "Channel 3".
        assertEquals(list.getContext().getString(R.string.channel) + " 3", ((TextView) row.findViewById(R.id.firstLine)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.overlay).getVisibility());
        Stage.showing(play(list, 2).findViewById(R.id.video), NvrServer.color(2, false));
    }

    @Test
    public void aFriendsNvrRefusesTheChannelsItsAclDenies() {
        // With another account as owner, the NVR becomes a friend's device, so fromRow picks
        // section 3 instead of 2.
        Cloud.device(UID).owner = Cloud.addAccount("bob@example.org", "x", "bob@example.org");
        // The user is added as a guest with this ACL string; the test expects it to refuse channel
        // 1 and to allow channel 3.
        Cloud.addGuest(Cloud.device(UID), Cloud.account(Stage.USER), 3).acl = "1011";
        ListView list = channels();
        View denied = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, denied.findViewById(R.id.overlay).getVisibility());
        assertEquals(list.getContext().getString(R.string.camera_unauthorized), ((TextView) denied.findViewById(R.id.overlay)).getText().toString());
        assertNull(play(list, 1));
        VideoActivity video = play(list, 3);
        // PTZ controls stay hidden on the guest's channel.
        assertEquals(View.GONE, video.findViewById(R.id.ptzRight).getVisibility());
        Stage.showing(video.findViewById(R.id.video), NvrServer.color(3, false));
    }

    @Test
    public void aWrongPinOrAGoneNvrEndsInItsState() throws Exception {
        // The cloud's password for this second NVR no longer matches the PIN its server was
        // started with.
        Stage.nvr("NVRCHAAAAAAAAAAAAAA2", "127.0.0.111", 9000, "1234", 4);
        Cloud.device("NVRCHAAAAAAAAAAAAAA2").password = "9999";
        ListView list = channels();
        // The first NVR must still play despite the second one's failed login.
        Stage.waitFor("the wrong PIN", () -> Stage.app().getDevice("NVRCHAAAAAAAAAAAAAA2").getState() == Device.State.WRONG_PASSWORD);
        VideoActivity video = play(list, 0);
        Stage.showing(video.findViewById(R.id.video), NvrServer.color(0, false));
        // Closing the server cuts the live stream of channel 0.
        nvr.close();
        Stage.waitFor("the error dialog", () -> {
            // Each poll advances the main looper by a full second, so that the app's timed work
            // can run until it raises its error dialog.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing();
        });
        assertEquals(Device.State.ERROR, Stage.app().getDevice(UID).getState());
        // screens.get(0) is the channel list; the test expects it to finish on resume once its NVR
        // is in ERROR.
        screens.get(0).pause().resume();
        assertTrue(screens.get(0).get().isFinishing());
    }
}
