package com.norbero.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.norbero.adapters.DeviceListAdapter;
import com.norbero.cloud.MainActivity;
import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloud.SettingsActivity;
import com.norbero.cloud.SimplifiedSettingsActivity;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.cloudsdk.VideoView;
import com.norbero.view.MyNavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.camera.CameraServer;
import standin.cloud.Cloud;
import standin.lan.Lan;
import standin.nvr.NvrServer;

/**
 * The scene the job tests play on: the cloud stand-in with one account, stand-in devices on their
 * own loopback addresses, and the app logged in as the device list does it.
 */
public final class Stage {
    public static final String USER = "anna@example.org";
    public static final String PASSWORD = "secret1";

    private static final int[] SECTIONS = {R.id.navigation_item_mine, R.id.navigation_item_friends,
            R.id.navigation_item_my_nvr, R.id.navigation_item_friends_nvr};
    private static final List<Closeable> servers = new ArrayList<>();
    /** The device list first, then the screens on the way to the one a test opens. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private Stage() {
    }

    public static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** A fresh cloud and LAN with the one account, which the app then uses. */
    public static Cloud.Account begin() throws Exception {
        Cloud.start();
        Cloud.clear();
        Lan.clear();
        app().getSharedPreferences("LoginActivity", 0).edit().putString("username", USER).commit();
        // The app keeps its IoTC web provider in a static field: one app per process, but a new
        // one per test here.
        ReflectionHelpers.setStaticField(MyApplication.class, "webRequestsProvider", null);
        app().setIotcWebRequestProvider();
        return Cloud.addAccount(USER, PASSWORD, USER);
    }

    /** Logs the app's shared client in, as the login screen does. */
    public static void login() throws Exception {
        assertTrue(app().createHttpsClient().cloudAuth(USER, PASSWORD));
    }

    /** A camera of the account, on the LAN at address. */
    public static CameraServer camera(String uid, String address, String pin) throws Exception {
        CameraServer camera = new CameraServer(uid, address, pin);
        servers.add(camera);
        Lan.register(uid, address);
        Cloud.addDevice(uid, "tlc", Cloud.account(USER), pin);
        return camera;
    }

    /** An NVR of the account, on the LAN at address and port. */
    public static NvrServer nvr(String uid, String address, int port, String pin, int channels) throws Exception {
        NvrServer nvr = new NvrServer(address, port, pin, channels);
        servers.add(nvr);
        Lan.register(uid, address);
        Cloud.addDevice(uid, "nvr", Cloud.account(USER), pin).nvrPort = port;
        return nvr;
    }

    /**
     * Puts an own device into the app as the device list does (addDevice, then commit) and waits
     * until it reaches the state; returns its index in the app's list.
     */
    public static int add(String uid, String type, String pin, Integer port, Device.State state) {
        MyApplication app = app();
        app.addDevice(uid, type, pin, port, uid, "", "", true, true, false, null, true);
        app.commit();
        final CloudDevice device = app.getDevice(uid);
        waitFor("state " + state + " of " + uid, () -> device.getState() == state);
        return app.getDevices().indexOf(device);
    }

    private static <T extends Activity> T screen(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The device list, logged in through the login form (once a test), once its reload is done. */
    public static MainActivity list() {
        if (screens.isEmpty()) {
            MainActivity login = screen(MainActivity.class, null);
            ((TextView) login.findViewById(R.id.editTextLoginPassword)).setText(PASSWORD);
            login.findViewById(R.id.buttonLogin).performClick();
        }
        MainActivity main = (MainActivity) screens.get(0).get();
        waitFor("the device list", () -> main.findViewById(R.id.drawer) != null && !main.isWaiting());
        return main;
    }

    /** Picks the section of the device list in its drawer: 0 own cameras, 1 friends', 2 own NVRs, 3 friends'. */
    public static void section(MainActivity main, int section) {
        ((MyNavigationView) main.findViewById(R.id.drawer)).getMenu().performIdentifierAction(SECTIONS[section], 0);
    }

    /**
     * Waits until the device is ready in its section of the device list, clicks the view of its
     * row (0: the row itself) and returns the Intent of the screen that the click starts.
     */
    public static Intent fromRow(String uid, int view) {
        MainActivity main = list();
        waitFor(uid + " in the list", () -> app().getDevice(uid) != null && app().getDevice(uid).getState() == Device.State.READY);
        CloudDevice device = app().getDevice(uid);
        int section = (device instanceof Nvr ? 2 : 0) + (device.isMine() ? 0 : 1);
        section(main, section);
        View[] row = new View[1];
        waitFor("the row of " + uid, () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                ListView list = f.getView() == null ? null : f.getView().findViewById(R.id.cameraListView);
                int position = list == null ? -1 : ((DeviceListAdapter) list.getAdapter()).getPosition(device);
                if (position >= 0) row[0] = list.getAdapter().getView(position, null, list);
            }
            return row[0] != null;
        });
        // Only what the click starts: the list asks for the storage permission as it starts.
        shadowOf(main).clearNextStartedActivities();
        (view == 0 ? row[0] : row[0].findViewById(view)).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The Intent of the date and time entry of the camera's advanced settings, reached from its row. */
    public static Intent dateTime(String uid) {
        SimplifiedSettingsActivity simple = screen(SimplifiedSettingsActivity.class, fromRow(uid, R.id.buttonSettings));
        settle(simple, "dialog");
        simple.findViewById(R.id.buttonAdvanced).performClick();
        SettingsActivity settings = screen(SettingsActivity.class, shadowOf(simple).getNextStartedActivity());
        View entry = settings.findViewById(R.id.buttonDateTime);
        // The settings screen looks for the camera's settings once a second.
        waitFor("the settings", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return entry.isEnabled();
        });
        entry.performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, at most 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the video view shows a picture of the colour (RGB). */
    public static void showing(VideoView video, int rgb) {
        waitFor("the picture " + Integer.toHexString(rgb), () -> {
            Object player = ReflectionHelpers.getField(video, "mVideoPlayer");
            Bitmap bitmap = player == null ? null : ReflectionHelpers.getField(player, "mBackground");
            return bitmap != null && near(rgb, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        });
    }

    /** Whether two colours differ by 12 at most in each of red, green and blue. */
    public static boolean near(int rgb, int actual) {
        for (int shift = 0; shift <= 16; shift += 8)
            if (Math.abs((rgb >> shift & 0xff) - (actual >> shift & 0xff)) > 12) return false;
        return true;
    }

    /** Waits until the clip being recorded holds video, then ms more. */
    public static void recordFor(long ms) {
        final File cache = app().getExternalCacheDir();
        waitFor("recorded video", () -> {
            File[] raw = cache.listFiles((dir, name) -> name.startsWith("videoRaw"));
            return raw != null && raw.length > 0 && raw[0].length() > 0;
        });
        long end = System.currentTimeMillis() + ms;
        waitFor("more video", () -> System.currentTimeMillis() > end);
    }

    /** The file the app handed to the media scanner, once it has. */
    public static String saved() {
        waitFor("the saved file", () -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        return ShadowMediaScannerConnection.getSavedPaths().iterator().next();
    }

    /** The MP4 the app saved: its file and the sample entry type of each track. */
    public static String[] savedMp4() throws Exception {
        String path = saved();
        List<String> found = new ArrayList<>(Arrays.asList(path));
        for (Track track : MovieCreator.build(path).getTracks()) {
            SampleDescriptionBox box = track.getSampleDescriptionBox();
            found.add(box.getSampleEntry().getType() + (track.getSamples().isEmpty() ? " empty" : ""));
        }
        return found.toArray(new String[0]);
    }

    /** Waits until the screen's wait dialog (field name) is gone, after what the click posted. */
    public static void settle(Activity a, String field) {
        Dialog wait = ReflectionHelpers.getField(a, field);
        waitFor("the wait dialog", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !wait.isShowing();
        });
    }

    /** Clicks the button labelled with the string. */
    public static void press(Activity a, int textId) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Waits for the latest dialog to show the message, and returns it. */
    public static AlertDialog dialog(String message) {
        waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Closes the screens it opened, disconnects the app's devices and closes the stand-in devices. */
    public static void end() throws Exception {
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        screens.clear();
        for (CloudDevice device : app().getDevices().toArray(new CloudDevice[0])) {
            device.stop();
            device.disconnect();
        }
        for (Closeable server : servers) server.close();
        servers.clear();
    }
}
