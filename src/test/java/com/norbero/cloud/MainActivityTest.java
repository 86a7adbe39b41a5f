/*
 * Runs MainActivity end to end against the Cloud class and against cameras and NVRs that Stage
 * sets up on the local network. It covers login, the drawer sections 0 to 3 of the device list,
 * pull to refresh, reloads, push delivery, invitations, the support mail, logout, back and the
 * offline login. logIn() builds the activity once and submits the form, and loggedIn() waits for
 * the drawer and for the wait state to end. rows() and waitForRows() read a section as "name
 * state" strings by building each adapter row. Tests seed devices and accounts first, then act on
 * the screen and compare rows, cloud records and the app's device list.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.net.WebCloudClient;
import com.norbero.push.GcmBroadcastReceiver;
import com.norbero.push.GcmIntentService;
import com.norbero.testing.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.cloud.Cloud;

/**
 * The launcher: login, the device list in its sections, push, invitations, support mail and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CAM = "CAMMAINAAAAAAAAAAAA1", FRIEND = "CAMMAINAAAAAAAAAAAA2", NVR = "NVRMAINAAAAAAAAAAAA1";
    /**
     * The logged-in account returned by Stage.begin(); tests read its gcm list for the push
     * registration and add it as a guest of other accounts' devices.
     */
    private Cloud.Account anna;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        anna = Stage.begin();
        shadowOf(Stage.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        Stage.end();
    }

    /** The login form, filled and sent. */
    private MainActivity logIn(String password) {
        // One activity per test: a second call, as after a refused password, reuses the same
        // activity and fills the form again.
        if (controller == null) controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.editTextLoginUsername)).setText(Stage.USER);
        ((TextView) activity.findViewById(R.id.editTextLoginPassword)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
        return activity;
    }

    private MainActivity loggedIn() {
        MainActivity activity = logIn(Stage.PASSWORD);
        // The drawer exists once the login has gone through (a refused login leaves it null), and
        // isWaiting turns false when the list has loaded.
        Stage.waitFor("the list", () -> activity.findViewById(R.id.drawer) != null && !activity.isWaiting());
        return activity;
    }

    /** The section picked in the drawer; its rows as "name state" (state text empty when READY). */
    private static List<String> rows(MainActivity activity, int section) {
        Stage.section(activity, section);
        // Idling after picking the section lets the switch and the fragment's attach run before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = list(activity, section);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView state = row.findViewById(R.id.deviceState);
            // A READY device hides its state view and reads as its name plus a trailing space,
            // which is why the expected rows end in a space.
            rows.add(((TextView) row.findViewById(R.id.firstLine)).getText() + " "
                    + (state.getVisibility() == View.VISIBLE ? state.getText() : ""));
        }
        return rows;
    }

    private static ListView list(MainActivity activity, int section) {
        // Sections 0 and 1 are pager pages, found by the tag FragmentPagerAdapter gives them
        // ("android:switcher:" + pager id + ":" + position); sections 2 and 3 both read the one
        // fragment in R.id.nvrDevices.
        Fragment f = section < 2
                ? activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerDevices + ":" + section)
                : activity.getSupportFragmentManager().findFragmentById(R.id.nvrDevices);
        return f.getView().findViewById(R.id.cameraListView);
    }

    private static String emptyText(MainActivity activity, int section) {
        return ((TextView) list(activity, section).getEmptyView().findViewById(R.id.textViewEmptyList)).getText().toString();
    }

    /** The device list pollers that run, of this test's lists and of lists that earlier tests left. */
    private static long pollers() {
        // Counts live threads whose class name ends in DevicesFragment$UpdateUI; threads left by
        // earlier tests count too, so only before and after are compared.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("DevicesFragment$UpdateUI")).count();
    }

    private static void waitForRows(MainActivity activity, int section, String... expected) {
        try {
            Stage.waitFor("rows of section " + section, () -> rows(activity, section).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            // On timeout the rows are compared once more, so the failure shows the expected and
            // actual lists instead of just the wait label.
            assertEquals(Arrays.asList(expected), rows(activity, section));
        }
    }

    @Test
    public void logInRefusesABadPasswordThenListsTheSections() throws Exception {
        Stage.camera(CAM, "127.0.0.90", "1234");
        Stage.camera(FRIEND, "127.0.0.91", "1234");
        Cloud.Device friends = Cloud.device(FRIEND);
        friends.owner = Cloud.addAccount("bob@example.org", "x", "bob@example.org");
        // Owned by another account with the logged-in account as guest at permission 3, so it
        // lists in section 1 rather than among own devices.
        Cloud.addGuest(friends, anna, 3);
        // The cloud keeps a wrong PIN for this camera.
        Stage.camera("CAMMAINAAAAAAAAAAAA3", "127.0.0.92", "1234");
        Cloud.device("CAMMAINAAAAAAAAAAAA3").password = "9999";

        MainActivity activity = logIn("wrong");
        Stage.dialog(activity.getString(R.string.login_failed));
        // A refused password shows the login failure dialog and builds no drawer; the same
        // activity then takes the right password.
        assertEquals(null, activity.findViewById(R.id.drawer));

        loggedIn();
        Context c = activity;
        // Section 0 holds the own devices; the camera whose cloud PIN is wrong carries the
        // wrong-password text.
        waitForRows(activity, 0, CAM + " ", "CAMMAINAAAAAAAAAAAA3 " + c.getString(R.string.camera_wrong_password));
        waitForRows(activity, 1, FRIEND + " ");
        // Picking section 1 sets the action bar title to the friends label.
        assertEquals(c.getString(R.string.navigation_friends), activity.getSupportActionBar().getTitle());
        assertEquals(new ArrayList<String>(), rows(activity, 2));
        // With no NVR yet, section 2 is empty and its empty view shows the NVR text.
        assertEquals(c.getString(R.string.empty_found_nvr_list), emptyText(activity, 2));

        // An NVR added on the cloud shows after a pull to refresh.
        Stage.nvr(NVR, "127.0.0.93", 9000, "1234", 4);
        // The list sits two levels inside its SwipeRefreshLayout.
        SwipeRefreshLayout pull = (SwipeRefreshLayout) list(activity, 2).getParent().getParent();
        // A swipe shows the spinner, then calls the listener.
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        waitForRows(activity, 2, NVR + " ");
        // The list is looked up again after the rows arrive, and its refresh spinner must be off
        // by then.
        assertFalse(((SwipeRefreshLayout) list(activity, 2).getParent().getParent()).isRefreshing());
        // The lists made anew on each reload poll with one thread each, as before.
        long pollers = pollers();
        activity.actionReload();
        Stage.waitFor("the reload", () -> !activity.isWaiting());
        assertEquals(pollers, pollers());
        // Section 3 also reads the nvrDevices fragment and has no rows here.
        assertEquals(new ArrayList<String>(), rows(activity, 3));
        // A section that the system makes anew from its saved state keeps its kind.
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment restored = new DevicesFragment();
        restored.setInitialSavedState(fm.saveFragmentInstanceState(fm.findFragmentById(R.id.nvrDevices)));
        fm.beginTransaction().replace(R.id.nvrDevices, restored).commitNow();
        // Read as section 3, which also resolves to R.id.nvrDevices, where the restored fragment
        // now sits.
        assertEquals(c.getString(R.string.empty_found_nvr_list), emptyText(activity, 3));
    }

    @Test
    public void aPushIsRegisteredNotifiedAndOpensTheRecentEvents() throws Exception {
        Stage.camera(CAM, "127.0.0.94", "1234");
        MainActivity activity = loggedIn();
        waitForRows(activity, 0, CAM + " ");
        // The push below is sent only after registration has filled the account's gcm list.
        Stage.waitFor("the push registration", () -> !anna.gcm.isEmpty());

        // Robolectric leaves the manifest's receiver out: register it as the manifest declares it.
        Stage.app().registerReceiver(new GcmBroadcastReceiver(), new IntentFilter("com.google.android.c2dm.intent.RECEIVE"));
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("uid", CAM).putExtra("cam_name", "Garden").putExtra("event_type", "1").putExtra("message", "Motion");
        Stage.app().sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the receiver's service start instead of running it, so the service
        // is built here and onHandleIntent is called by reflection.
        Intent delivered = shadowOf(Stage.app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), delivered.getComponent().getClassName());
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, delivered).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, delivered));
        // The notification is looked up with the camera uid as tag and 1 as id.
        Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(CAM, 1);
        assertEquals("Garden", shadowOf(n).getContentTitle());

        // The notification's saved intent is delivered to the running activity as a new intent, as
        // a tap on it would do.
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        Stage.waitFor("the events", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent events = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordingsActivity.class.getName(), events.getComponent().getClassName());
        assertTrue(events.getBooleanExtra(RecordingsActivity.EXTRA_SEARCH_EVENTS_NOW, false));
        // The events screen is told to search events at once and gets the camera's position in the
        // app's device list under the CAM_INDEX key.
        assertEquals(Stage.app().getDevices().indexOf(Stage.app().getDevice(CAM)), events.getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", -1));
    }

    @Test
    public void anInvitationIsAcceptedFromItsRow() throws Exception {
        Stage.camera(FRIEND, "127.0.0.95", "1234");
        Cloud.Device shared = Cloud.device(FRIEND);
        shared.owner = Cloud.addAccount("bob@example.org", "x", "bob@example.org");
        // Permission 4 lists as invited; accepting from the row turns it into 3.
        Cloud.Guest guest = Cloud.addGuest(shared, anna, 4);
        MainActivity activity = loggedIn();
        waitForRows(activity, 1, FRIEND + " " + activity.getString(R.string.device_invited));

        ListView list = list(activity, 1);
        list.getAdapter().getView(0, null, list).performClick();
        // A tap on an invited row asks for confirmation, and OK accepts through the cloud.
        Stage.dialog(activity.getString(R.string.accept_invite_confirm)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(activity, 1, FRIEND + " ");
        assertEquals(3, guest.permission);

        // A camera asked for on the add screen is saved without a reload, and shows at once.
        Stage.app().addDevice(CAM, "tlc", null, null, null, null, null, false, false, null, null, true, null, true);
        Stage.app().commit();
        // The new camera shows in section 1 beside the shared one, marked unauthorized.
        waitForRows(activity, 1, FRIEND + " ", CAM + " " + activity.getString(R.string.camera_unauthorized));
    }

    @Test(expected = IOException.class)
    public void aDeviceListWithoutASessionIsAnIoError() throws Exception {
        // Without cloudAuth the device list call throws IOException, whereas the guest reads in
        // GuestsActivityTest return null.
        new WebCloudClient(Stage.app()).cloudMyDevList();
    }

    @Test
    public void theSupportMailIsWrittenToCustomerService() throws Exception {
        MainActivity activity = loggedIn();
        shadowOf(activity).clickMenuItem(R.id.action_support);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The mail goes out as ACTION_SENDTO with a mailto: URI naming the customer service
        // recipient.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:Brand A Customer Service<cloud@brand-a.example>", mail.getData().toString());
    }

    @Test
    public void logOutDisconnectsEveryDeviceAndShowsTheLogin() throws Exception {
        Stage.camera(CAM, "127.0.0.96", "1234");
        Stage.nvr(NVR, "127.0.0.97", 9000, "1234", 4);
        MainActivity activity = loggedIn();
        waitForRows(activity, 0, CAM + " ");
        waitForRows(activity, 2, NVR + " ");
        Stage.waitFor("the push registration", () -> !anna.gcm.isEmpty());

        // Copied before logout, which empties the app's list; the states are checked on these
        // objects afterwards.
        List<CloudDevice> devices = new ArrayList<>(Stage.app().getDevices());
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        Stage.waitFor("the login form", () -> activity.findViewById(R.id.editTextLoginUsername) != null);
        assertTrue(Stage.app().getDevices().isEmpty());
        // Logout also removes the push registration from the account.
        assertTrue(anna.gcm.isEmpty());
        // exit() removes each device once it has disconnected.
        for (CloudDevice d : devices) assertEquals(d.getUID(), Device.State.DELETED, d.getState());
    }

    @Test
    public void backOnTheListDisconnectsEveryDeviceAndQuits() throws Exception {
        Stage.camera(CAM, "127.0.0.98", "1234");
        MainActivity activity = loggedIn();
        waitForRows(activity, 0, CAM + " ");
        ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawerMainLayout)).closeDrawer(activity.findViewById(R.id.drawer), false);
        activity.onBackPressed();
        Stage.waitFor("the exit", activity::isFinishing);
        assertTrue(Stage.app().getDevices().isEmpty());
    }

    @Test
    public void anUnreachableCloudOffersTheOfflineMode() throws Exception {
        // With the Cloud server stopped, the login cannot connect and a dialog offers to check and
        // retry.
        Cloud.stop();
        MainActivity activity = logIn(Stage.PASSWORD);
        Stage.dialog(activity.getString(R.string.connection_error_check_and_retry));
        assertEquals(null, activity.findViewById(R.id.drawer));
    }

    @Test
    public void offlineTheLiteAppKeepsADeviceThatTheCloudLocked() throws Exception {
        Stage.camera(CAM, "127.0.0.98", "1234");
        // The flavour field is set by reflection so the app runs as the lite flavour.
        ReflectionHelpers.setField(Stage.app(), "flavour", MyApplication.AppFlavour.NORBERO_CLOUD_LITE);
        Stage.app().addDevice(CAM, "tlc", "1234", null, CAM, "", "", true, true, false, null, false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.buttonLoginOffline).performClick();
        Stage.waitFor("the LAN's devices", () -> Stage.app().getDevice(CAM) != null && !activity.isWaiting());
        // After the offline login the device is still in the app but no longer counts as in the
        // lite app.
        assertFalse(Stage.app().getDevice(CAM).isInAppLite());
    }

    @Test
    public void offlineALanDeviceGetsItsPinAndIsUploadedAtTheNextLoginThatReachesTheCloud() throws Exception {
        Stage.camera(CAM, "127.0.0.99", "1234");
        // With no owner on the cloud, the offline login finds the camera on the LAN without a PIN.
        Cloud.device(CAM).owner = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.buttonLoginOffline).performClick();
        waitForRows(activity, 0, CAM + " " + activity.getString(R.string.camera_unauthorized));

        ListView list = list(activity, 0);
        list.getAdapter().getView(0, null, list).performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        // A tap on the unauthorized row starts ChangePinActivity in insert mode.
        assertTrue(insert.getBooleanExtra(ChangePinActivity.EXTRA_NOT_CHANGE_BUT_INSERT, false));
        ChangePinActivity pin = Robolectric.buildActivity(ChangePinActivity.class, insert).setup().get();
        ((TextView) pin.findViewById(R.id.editTextChangeNewPin)).setText("1234");
        ((TextView) pin.findViewById(R.id.editTextChangeConfirmNewPin)).setText("1234");
        // changePassword is called directly, with null as its view, after the new PIN and its
        // confirmation are filled in.
        pin.changePassword(null);
        // Offline, the PIN is saved on the phone, with a toast saying so, and the PIN screen then
        // starts the list again.
        Stage.waitFor("the saved PIN", () -> activity.getString(R.string.device_saved_locally).equals(ShadowToast.getTextOfLatestToast()));
        Stage.waitFor("the list", () -> shadowOf(pin).peekNextStartedActivity() != null);
        waitForRows(activity, 0, CAM + " ");

        activity.findViewById(R.id.connectionImage).performClick();
        // The connection icon offers a new login; confirming it returns to the login form.
        Stage.dialog(activity.getString(R.string.relogin_confirm)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stage.waitFor("the login form", () -> activity.findViewById(R.id.editTextLoginUsername) != null);
        // A login whose upload fails leaves the device for the next one.
        Cloud.Device known = ReflectionHelpers.<Map<String, Cloud.Device>>getStaticField(Cloud.class, "devices").remove(CAM);
        loggedIn();
        // Waits until no thread of a class nested in MyApplication is running, taken as the end of
        // the failed upload.
        Stage.waitFor("the failed upload", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getEnclosingClass() == MyApplication.class));
        // The device returns to the cloud without an owner, keeping its type and password, so the
        // next login can upload it.
        Cloud.addDevice(CAM, known.type, null, known.password);
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        Stage.waitFor("the login form", () -> activity.findViewById(R.id.editTextLoginUsername) != null);
        loggedIn();
        Stage.waitFor("the upload", () -> activity.getString(R.string.local_device_auto_add).equals(ShadowToast.getTextOfLatestToast()));
        // The upload toast shows, and the cloud now gives the device to the logged-in account.
        assertEquals(anna, Cloud.device(CAM).owner);
        // The login's reload runs beside the upload and may have read the cloud's list before it.
        activity.actionReload();
        waitForRows(activity, 0, CAM + " ");
    }
}
