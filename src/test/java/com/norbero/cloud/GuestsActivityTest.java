/*
 * Exercises GuestsActivity, opened from a device's row, together with a second cloud account that
 * plays the guest. Tests change guests through the screen's invite field, the switch and remove
 * button of each row and the NVR channel dialog. Each change is checked in the Cloud class's
 * device record (permission, guest list, acl) and in what the guest's own session sees through a
 * fresh WebCloudClient. Every screen built by guests() is kept in controllers so tearDown can
 * destroy them all, and settle() follows each action that waits on the cloud.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.cloudsdk.CloudDevice;
import com.norbero.net.WebCloudClient;
import com.norbero.testing.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.Cloud;

/**
 * Sharing a device: inviting, listing, switching and removing guests, and an NVR guest's
 * channels, seen from the owner's screen and from the guest's account.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestsActivityTest {
    private static final String CAM = "GSTCAMAAAAAAAAAAAAA1";
    private static final String NVR = "GSTNVRAAAAAAAAAAAAA2";
    private static final String GUEST = "bob@example.org";
    private static final String GUEST_PASSWORD = "secret2";
    /**
     * A test may open the screen more than once; each controller is kept here so tearDown destroys
     * them all.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * The guest account, created anew in setUp for every test.
     */
    private Cloud.Account guest;

    @Before
    public void setUp() throws Exception {
        Stage.begin();
        guest = Cloud.addAccount(GUEST, GUEST_PASSWORD, GUEST);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        Stage.end();
    }

    /** The guests of the device, from its row in the device list. */
    private GuestsActivity guests(String uid) {
        // Stage.fromRow builds the intent for the guests button of the device's row in the list.
        ActivityController<GuestsActivity> c = Robolectric.buildActivity(GuestsActivity.class, Stage.fromRow(uid, R.id.buttonGuests)).setup();
        controllers.add(c);
        settle(c.get());
        return c.get();
    }

    private static void settle(GuestsActivity a) {
        // Stage.settle is given the activity's field name dialog, so the screen's cloud call is
        // over before the test reads the rows.
        Stage.settle(a, "dialog");
    }

    private static ListAdapter rows(GuestsActivity a) {
        return ((ListView) a.findViewById(R.id.listViewGuests)).getAdapter();
    }

    private static View row(GuestsActivity a, int position) {
        ListView list = (ListView) a.findViewById(R.id.listViewGuests);
        // A new view for the position straight from the adapter, so rows can be read without the
        // list having laid itself out.
        return list.getAdapter().getView(position, null, list);
    }

    private static void invite(GuestsActivity a, String username) {
        ((EditText) a.findViewById(R.id.editTextGuestUsername)).setText(username);
        a.findViewById(R.id.buttonInviteGuest).performClick();
        settle(a);
    }

    /** Presses OK: the dialog hands the click on through the main looper. */
    private static void press(AlertDialog dialog, GuestsActivity a) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(a);
    }

    /** Clicks the switch and returns whether it stays on. */
    private static boolean flip(GuestsActivity a, View row) {
        SwitchCompat s = (SwitchCompat) row.findViewById(R.id.switchGuestEnabled);
        s.performClick();
        settle(a);
        // The screen can turn the switch back after the cloud answers, so it is read after settle
        // to get the final state.
        return s.isChecked();
    }

    /** The guest account's own device list. */
    private static CloudDevice[] guestDevices() throws Exception {
        // A separate client logged in as the guest, so the list is the guest's view, not the
        // owner's; a failed login fails the test here.
        WebCloudClient client = new WebCloudClient(Stage.app());
        assertTrue(client.cloudAuth(GUEST, GUEST_PASSWORD));
        return client.cloudMyDevList();
    }

    @Test
    public void invitesSwitchesAndRemovesAGuest() throws Exception {
        Stage.camera(CAM, "127.0.0.100", "1234");
        GuestsActivity screen = guests(CAM);
        assertEquals(0, rows(screen).getCount());
        invite(screen, GUEST);
        assertEquals(1, rows(screen).getCount());
        assertEquals(GUEST, ((TextView) row(screen, 0).findViewById(R.id.guest_firstLine)).getText().toString());
        // Before acceptance the device reaches the guest's list marked as invited.
        assertTrue(guestDevices()[0].isInvited());

        WebCloudClient guestClient = new WebCloudClient(Stage.app());
        guestClient.cloudAuth(GUEST, GUEST_PASSWORD);
        // The guest accepts through its own client, expecting the result 0; the owner's screen is
        // then opened again so its rows are read anew.
        assertEquals(0, guestClient.cloudAcceptInvite(CAM));
        screen = guests(CAM);
        View row = row(screen, 0);
        assertTrue(((SwitchCompat) row.findViewById(R.id.switchGuestEnabled)).isChecked());
        assertTrue(guestDevices()[0].isAuthorized());

        assertFalse(flip(screen, row));
        // Switched off, the guest's permission on the cloud becomes 2 and the guest loses
        // authorization; switched on again, the guest receives the PIN 1234.
        assertEquals(2, Cloud.device(CAM).guest(guest).permission);
        assertFalse(guestDevices()[0].isAuthorized());
        assertTrue(flip(screen, row));
        assertEquals("1234", guestDevices()[0].getPassword());

        row.findViewById(R.id.imageButtonGuestRemove).performClick();
        // Removal asks for confirmation; OK removes the row, the guest's entry on the cloud and
        // the device from the guest's list.
        press((AlertDialog) ShadowDialog.getLatestDialog(), screen);
        assertEquals(0, rows(screen).getCount());
        assertNull(Cloud.device(CAM).guest(guest));
        assertEquals(0, guestDevices().length);
    }

    @Test
    public void keepsTheSwitchOfAPendingInvitationAndRevertsOnCloudErrors() throws Exception {
        Stage.camera(CAM, "127.0.0.101", "1234");
        Cloud.Account carl = Cloud.addAccount("carl@example.org", "secret3", "carl@example.org");
        Cloud.addGuest(Cloud.device(CAM), guest, 4);
        // The first guest has a pending invitation (4) and the second has permission 3; the test
        // expects the rows in the order added.
        Cloud.addGuest(Cloud.device(CAM), carl, 3);
        GuestsActivity screen = guests(CAM);

        // A pending invitation cannot be switched: the screen shows a toast and the cloud keeps
        // permission 4.
        assertFalse(flip(screen, row(screen, 0)));
        assertEquals(screen.getString(R.string.wait_invitation_accept), ShadowToast.getTextOfLatestToast());
        assertEquals(4, Cloud.device(CAM).guest(guest).permission);

        // The owner removed the guest elsewhere: the cloud refuses, and the switch stays on.
        Cloud.device(CAM).guests.remove(Cloud.device(CAM).guest(carl));
        // The second guest's row turns to off, the cloud refuses the change and the switch returns
        // to on.
        assertTrue(flip(screen, row(screen, 1)));
        assertEquals(screen.getString(R.string.toast_server_generic_error), ShadowToast.getTextOfLatestToast());

        invite(screen, "nobody@example.org");
        assertEquals(screen.getString(R.string.toast_server_generic_error), ShadowToast.getTextOfLatestToast());
        // The unknown username adds no guest; one remains, the first guest, since the second was
        // removed above.
        assertEquals(1, Cloud.device(CAM).guests.size());
    }

    @Test
    public void withoutASessionTheGuestsReadAsNone() throws Exception {
        Cloud.addDevice(CAM, "tlc", Cloud.account(Stage.USER), "1234");
        WebCloudClient stranger = new WebCloudClient(Stage.app());
        // Without a session both reads return null instead of throwing, unlike the device list
        // call in MainActivityTest.
        assertNull(stranger.cloudGetCamGuests(CAM));
        assertNull(stranger.cloudGetGuestAcl(CAM, GUEST));
    }

    @Test
    public void limitsAnNvrGuestToSomeChannels() throws Exception {
        Stage.nvr(NVR, "127.0.0.102", 9000, "5555", 4);
        Cloud.addGuest(Cloud.device(NVR), guest, 3);
        GuestsActivity screen = guests(NVR);
        row(screen, 0).findViewById(R.id.imageButtonGuestChannels).performClick();
        settle(screen);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView channels = (ListView) shadowOf(dialog).getView();
        // The channels button of the guest's row opens a dialog whose view is a list with one row
        // per NVR channel, four here.
        assertEquals(4, channels.getAdapter().getCount());
        SwitchCompat second = (SwitchCompat) channels.getAdapter().getView(1, null, channels).findViewById(R.id.switchChannelGuestEnabled);
        assertTrue(second.isChecked());
        second.performClick();
        press(dialog, screen);
        // Every channel starts enabled; turning off the second and pressing OK writes the acl as
        // one character per channel, 1 for on and 0 for off: 1011.
        assertEquals("1011", Cloud.device(NVR).guest(guest).acl);
        // The guest's list carries the limits (NvrChannelsActivityTest plays such an NVR).
        assertEquals("1011", guestDevices()[0].getAcl());
    }
}
