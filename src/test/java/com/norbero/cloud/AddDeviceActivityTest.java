/*
 * Robolectric tests that drive AddDeviceActivity and the screens it starts through the UI, then
 * check the results in Cloud's records, in the app's device list and in the shadowed Wi-Fi state.
 * Each test starts from a logged-in Stage. The open and next helpers build activities and register
 * their controllers so tearDown can destroy them before Stage.end. UI steps that reach the cloud
 * end with settle before anything is asserted. wifiStep plays the system's part for the Wi-Fi
 * helper: it runs a connect or restore call on a worker thread and feeds it the broadcasts it
 * waits for.
 */
package com.norbero.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.net.WebCloudClient;
import com.norbero.net.Wifi;
import com.norbero.testing.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import standin.cloud.Cloud;

/**
 * Adding a camera or an NVR by UID (typed or found on the LAN), asking for someone else's device,
 * and naming the new device, against the cloud and LAN stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {
    /**
     * CAM and NVR have a length the UID check accepts, unlike "SHORTUID" below.
     */
    private static final String CAM = "ADDCAMAAAAAAAAAAAAA1";
    private static final String NVR = "ADDNVRAAAAAAAAAAAAA2";
    /**
     * Every activity built by a test, so tearDown can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Stage.begin();
        Stage.login();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        // Runs only after all activities are destroyed, so none is still working while Stage is
        // shut down.
        Stage.end();
    }

    /** A camera nobody has added yet, on the LAN and known to the cloud. */
    private void freeCamera(String uid, String address, String pin) throws Exception {
        Stage.camera(uid, address, pin);
        // Registers the UID on the cloud with type "tlc", no owner and an empty password; only on
        // those terms does enterUid report it as free.
        Cloud.addDevice(uid, "tlc", null, "");
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume before its background work
        // is settled.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        settle(c.get());
        return c.get();
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Fails on a null intent if nothing was started, and asserts the target before building
        // it. Going through open means the new activity is also torn down.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private static void settle(Activity a) {
        // Hands Stage.settle the activity and the name "waitDialog"; every UI step below calls
        // this before asserting.
        Stage.settle(a, "waitDialog");
    }

    private static EditText field(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /** Types the UID and leaves the field, which checks it on the cloud. */
    private static void enterUid(AddDeviceActivity a, String uid) {
        EditText field = field(a, R.id.editTextNewCamUid);
        // Focus must be on the UID field before the text changes, so that moving focus to the PIN
        // field counts as leaving it.
        field.requestFocus();
        field.setText(uid);
        field(a, R.id.editTextNewCamPin).requestFocus();
        settle(a);
    }

    private static void goOn(AddDeviceActivity a) {
        Stage.press(a, R.string.button_continue);
        settle(a);
    }

    private static String error(Activity a) {
        CharSequence e = field(a, R.id.editTextNewCamUid).getError();
        // Null when the UID field shows no error.
        return e == null ? null : e.toString();
    }

    private static WifiManager wifi() {
        return (WifiManager) Stage.app().getSystemService(Context.WIFI_SERVICE);
    }

    /** The phone's Wi-Fi is now on the network (null: on none). */
    private static void on(String ssid) {
        // A fresh WifiInfo carries no SSID unless one is set, which stands for being on no
        // network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) shadowOf(info).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    /**
     * Runs a Wi-Fi step off the main thread and sends each broadcast it waits for once, as the
     * system does: Wi-Fi on, then connected to ssid. The step must end within 5 s (its waits take 10).
     */
    private static boolean wifiStep(Callable<Boolean> step, String ssid, String... actions) throws Exception {
        FutureTask<Boolean> task = new FutureTask<>(step);
        // The step blocks while it waits for broadcasts, so it cannot run on the test thread that
        // sends them.
        new Thread(task).start();
        for (String action : actions) {
            Intent intent = new Intent(action).putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // A broadcast is sent only once Wi-Fi is on and a receiver is registered for it. With
            // Wi-Fi off, the step itself must switch it on before the first action goes out.
            Stage.waitFor(action, () -> wifi().isWifiEnabled() && !shadowOf(Stage.app()).getReceiversForIntent(intent).isEmpty());
            // The connection info is set just before the network broadcast, so a receiver reading
            // the current SSID sees the network it was told it joined.
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) on(ssid);
            Stage.app().sendBroadcast(intent);
        }
        long end = System.currentTimeMillis() + 5000;
        Stage.waitFor("the Wi-Fi step", () -> task.isDone() || System.currentTimeMillis() > end);
        assertTrue("the Wi-Fi step waited its whole time", task.isDone());
        // Rethrows any exception from the step, wrapped in an ExecutionException.
        return task.get();
    }

    @Test
    public void addsACameraByUidAndNamesIt() throws Exception {
        // The camera's PIN is "4321", and the same value is typed below and expected as the cloud
        // password.
        freeCamera(CAM, "127.0.0.80", "4321");
        AddDeviceActivity add = open(AddDeviceActivity.class, new Intent(Stage.app(), AddDeviceActivity.class));
        enterUid(add, CAM);
        assertEquals(add.getString(R.string.toast_UID_ok), ShadowToast.getTextOfLatestToast());
        // The port field is hidden for a camera; the NVR test shows it becomes visible for an NVR.
        assertEquals(View.GONE, add.findViewById(R.id.editTextNewCamPort).getVisibility());
        field(add, R.id.editTextNewCamPin).setText("4321");
        goOn(add);
        // Continue has registered the device to the logged-in user on the cloud before the info
        // screen opens.
        assertEquals(Stage.USER, Cloud.device(CAM).owner.username);
        assertEquals("4321", Cloud.device(CAM).password);

        AddDeviceInfoActivity info = next(add, AddDeviceInfoActivity.class);
        field(info, R.id.editTextAddDeviceName).setText("Garden");
        field(info, R.id.editTextAddDeviceDescription).setText("Back door");
        field(info, R.id.editTextAddDevicePosition).setText("North");
        info.findViewById(R.id.buttonAddDeviceConfirm).performClick();
        settle(info);
        Cloud.Device onCloud = Cloud.device(CAM);
        assertEquals("Garden", onCloud.name);
        assertEquals("Back door", onCloud.description);
        assertEquals("North", onCloud.position);
        Intent main = shadowOf(info).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // CLEAR_TOP sends the user back to an existing MainActivity instead of stacking a new one.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        CloudDevice device = Stage.app().getDevice(CAM);
        assertEquals("Garden", device.getName());
        assertEquals("North", device.getPosition());
        // The device list is filled from the cloud, and the camera then becomes READY in the
        // background.
        Stage.waitFor("the new camera", () -> device.getState() == Device.State.READY);
    }

    @Test
    public void searchesTheLanAndAddsAnNvrFromIt() throws Exception {
        // The NVR is on the LAN at port 9100 with PIN "5555", and the cloud knows it with no
        // owner, so it can be added.
        Stage.nvr(NVR, "127.0.0.81", 9100, "5555", 4);
        Cloud.addDevice(NVR, "nvr", null, "");
        Stage.camera(CAM, "127.0.0.82", "1234");
        // CAM is already in the user's device list, so the search should offer it for editing
        // rather than adding.
        Stage.add(CAM, "tlc", "1234", null, Device.State.READY);
        // A camera not yet on any network, offering its own access point.
        String hotspot = "HOTSPOTAAAAAAAAAAAA3";
        ScanResult ap = new ScanResult();
        ap.SSID = "URM_" + hotspot;
        shadowOf(wifi()).setScanResults(Collections.singletonList(ap));
        // Android requires this permission before an app can read Wi-Fi scan results.
        shadowOf(Stage.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        AddDeviceActivity add = open(AddDeviceActivity.class, new Intent(Stage.app(), AddDeviceActivity.class));
        add.findViewById(R.id.buttonSearchLan).performClick();
        Intent searchIntent = shadowOf(add).getNextStartedActivity();
        // Built directly instead of through open, which would settle before the scan broadcast is
        // sent.
        ActivityController<AddDeviceFoundActivity> c = Robolectric.buildActivity(AddDeviceFoundActivity.class, searchIntent).setup();
        controllers.add(c);
        AddDeviceFoundActivity found = c.get();
        ListView list = (ListView) found.findViewById(R.id.listViewFoundDevices);
        // The scan's results come with the broadcast that the system sends.
        Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The broadcast is resent on each poll once a receiver exists, until the activity sets its
        // list adapter.
        Stage.waitFor("the search", () -> {
            if (!shadowOf(Stage.app()).getReceiversForIntent(scanned).isEmpty())
                Stage.app().sendBroadcast(scanned);
            return list.getAdapter() != null;
        });
        // One row each for the NVR, the registered camera and the access point.
        assertEquals(3, list.getAdapter().getCount());
        View nvrRow = null, camRow = null, apRow = null;
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            String uid = ((TextView) row.findViewById(R.id.foundFirstLine)).getText().toString();
            String second = ((TextView) row.findViewById(R.id.foundSecondLine)).getText().toString();
            // A registered camera shows its UID on the second line. The access point's row shows
            // its SSID without the "URM_" prefix.
            if (uid.equals(NVR)) nvrRow = row;
            else if (second.equals(CAM)) camRow = row;
            else if (uid.equals(hotspot)) apRow = row;
        }
        // The registered camera is offered for editing only, the others for adding.
        assertEquals(View.INVISIBLE, camRow.findViewById(R.id.imageButtonFoundAddCam).getVisibility());
        assertEquals(View.VISIBLE, camRow.findViewById(R.id.buttonFoundModifyCam).getVisibility());
        assertEquals(View.VISIBLE, apRow.findViewById(R.id.imageButtonFoundAddCam).getVisibility());
        assertEquals(View.INVISIBLE, nvrRow.findViewById(R.id.buttonFoundModifyCam).getVisibility());
        nvrRow.findViewById(R.id.imageButtonFoundAddCam).performClick();
        assertTrue(found.isFinishing());
        Intent result = shadowOf(found).getResultIntent();
        // The default of true makes this pass only if the result carries the extra set to false.
        assertFalse(result.getBooleanExtra(AddDeviceActivity.EXTRA_INSERT_CAM_IN_HOST_AP, true));

        // Hands the search result back as the answer to the search request, which fills in the UID
        // and hides the search button.
        shadowOf(add).receiveResult(searchIntent, Activity.RESULT_OK, result);
        assertEquals(View.GONE, add.findViewById(R.id.buttonSearchLan).getVisibility());
        assertEquals(NVR, field(add, R.id.editTextNewCamUid).getText().toString());
        // A prefilled UID has not been checked yet, so it is still entered and left to run the
        // check.
        enterUid(add, NVR);
        assertEquals(View.VISIBLE, add.findViewById(R.id.editTextNewCamPort).getVisibility());
        field(add, R.id.editTextNewCamPin).setText("5555");
        field(add, R.id.editTextNewCamPort).setText("9100");
        goOn(add);
        assertEquals(Stage.USER, Cloud.device(NVR).owner.username);
        // The typed port is stored on the cloud as the NVR's port.
        assertEquals(9100, Cloud.device(NVR).nvrPort);
        Intent info = shadowOf(add).getNextStartedActivity();
        assertEquals(AddDeviceInfoActivity.class.getName(), info.getComponent().getClassName());
        // The info screen is told the device type so it can treat the NVR as one.
        assertEquals("nvr", info.getStringExtra(AddDeviceActivity.EXTRA_INSERT_DEV_TYPE));
    }

    @Test
    public void refusesUidsOfAWrongLengthOrUnknownOrAlreadyMine() throws Exception {
        // CAM is only set up on the LAN here, with no Cloud.addDevice call. The check at the end
        // still reports it as owned by the user.
        Stage.camera(CAM, "127.0.0.83", "1234");
        AddDeviceActivity add = open(AddDeviceActivity.class, new Intent(Stage.app(), AddDeviceActivity.class));
        enterUid(add, "SHORTUID");
        // "SHORTUID" is refused for its length, which is reported as invalid rather than unknown.
        assertEquals(add.getString(R.string.toast_invalid_UID), error(add));
        enterUid(add, "UNKNOWNAAAAAAAAAAAA9");
        assertEquals(add.getString(R.string.toast_UID_unknown), error(add));
        field(add, R.id.editTextNewCamPin).setText("1234");
        // Clearing the error shows that Continue checks the UID again rather than relying on the
        // last check.
        field(add, R.id.editTextNewCamUid).setError(null);
        goOn(add);
        assertEquals(add.getString(R.string.toast_UID_unknown), error(add));
        // A refused UID starts no further screen.
        assertNull(shadowOf(add).getNextStartedActivity());
        enterUid(add, CAM);
        // An owned UID is reported as an error on the field, not as a request dialog.
        assertEquals(add.getString(R.string.toast_UID_owned_by_me), error(add));
    }

    @Test
    public void joinsTheAccessPointOfACameraAndGoesBack() throws Exception {
        WifiConfiguration home = new WifiConfiguration(), office = new WifiConfiguration();
        home.SSID = "\"Home\"";
        office.SSID = "\"Office\"";
        // addNetwork returns each network's id, which is compared below with the network the
        // restore re-enabled.
        int homeId = wifi().addNetwork(home), officeId = wifi().addNetwork(office);
        Wifi wifi = Stage.app().getWifi();
        String ap = "URM_" + CAM;
        // Wi-Fi off: the join switches it on and the way back off again.
        on(null);
        wifi().setWifiEnabled(false);
        // The Wi-Fi state broadcast can only be sent once connectTo has switched Wi-Fi on; the
        // network broadcast then reports the camera's access point as joined.
        assertTrue(wifiStep(() -> wifi.connectTo(ap), ap, WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // With Wi-Fi off at the start, the restore just switches it off and waits for no
        // broadcast.
        assertTrue(wifi.restoreWifiSettings());
        assertFalse(wifi().isWifiEnabled());
        // Later, with Wi-Fi on, the way back is to the network the phone was on, each time.
        wifi().setWifiEnabled(true);
        for (String network : new String[] {"Home", "Office"}) {
            on(network);
            // Wi-Fi is already on here, so only the network change is fed.
            assertTrue(wifiStep(() -> wifi.connectTo(ap), ap, WifiManager.NETWORK_STATE_CHANGED_ACTION));
            assertTrue(wifiStep(wifi::restoreWifiSettings, network, WifiManager.NETWORK_STATE_CHANGED_ACTION));
            // The restore re-enabled the configured network whose quoted SSID matches the one the
            // phone was on before joining.
            assertEquals(network.equals("Home") ? homeId : officeId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        }
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void aUidCheckWithoutASessionIsAConnectionError() throws Exception {
        Cloud.addDevice(CAM, "tlc", null, "");
        // setUp logged in and the cloud knows CAM, yet a newly built client's check returns
        // CONNECTION_ERROR.
        assertEquals(WebCloudClient.CONNECTION_ERROR, new WebCloudClient(Stage.app()).cloudCheckUid(CAM).getExitCode());
    }

    @Test
    public void aUidEditedAfterItsCheckIsCheckedBeforeItIsSent() throws Exception {
        Cloud.addDevice(CAM, "tlc", null, "");
        AddDeviceActivity add = open(AddDeviceActivity.class, new Intent(Stage.app(), AddDeviceActivity.class));
        enterUid(add, CAM);
        EditText uid = field(add, R.id.editTextNewCamUid);
        uid.requestFocus();
        // Focus stays on the UID field, so the edited text is not checked until Continue.
        uid.setText("UNKNOWNAAAAAAAAAAAA9");
        field(add, R.id.editTextNewCamPin).setText("1234");
        goOn(add);
        // Continue checked the edited UID and stopped, even though the earlier one had passed.
        assertEquals(add.getString(R.string.toast_UID_unknown), error(add));
        assertNull(shadowOf(add).getNextStartedActivity());
    }

    @Test
    public void asksTheOwnerForAccess() throws Exception {
        Cloud.Account owner = Cloud.addAccount("bob@example.org", "secret2", "bob@example.org");
        // CAM belongs to another account, which is what makes the activity ask instead of adding.
        Cloud.addDevice(CAM, "tlc", owner, "1234");
        AddDeviceActivity add = open(AddDeviceActivity.class, new Intent(Stage.app(), AddDeviceActivity.class));
        enterUid(add, CAM);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(add.getString(R.string.alert_request_permission), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(add);
        assertTrue(add.isFinishing());
        // Accepting the dialog records the user as a guest of CAM on the cloud, with permission 2.
        assertEquals(2, Cloud.device(CAM).guest(Cloud.account(Stage.USER)).permission);
        CloudDevice device = Stage.app().getDevice(CAM);
        assertFalse(device.isAuthorized());
        // The device appears in the user's list but is neither authorized nor the user's own.
        assertFalse(device.isMine());
    }
}
