/*
 * The start command of the README (not a test: only -Dtest=Start runs it). It boots the app in
 * Robolectric with the stand-in cloud, camera and NVR seeded from stubs/start.json, logs in
 * through the login form as a user does, waits until every device is READY and prints what the
 * screen shows: the toolbar title and the rows of each section of the device list.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.cloud.MainActivity;
import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.view.MyNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.Closeable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.camera.CameraServer;
import standin.cloud.Cloud;
import standin.lan.Lan;
import standin.nvr.NvrServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final int[] SECTIONS = {R.id.navigation_item_mine, R.id.navigation_item_friends,
            R.id.navigation_item_my_nvr, R.id.navigation_item_friends_nvr};

    @Test
    public void start() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/start.json")), "UTF-8"));
        String user = seed.getString("username"), password = seed.getString("password");
        Cloud.start();
        Cloud.Account account = Cloud.addAccount(user, password, user);
        JSONArray devices = seed.getJSONArray("devices");
        List<Closeable> servers = new ArrayList<>();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            String uid = d.getString("uid"), address = d.getString("address"), pin = d.getString("pin");
            Lan.register(uid, address);
            Cloud.Device device = Cloud.addDevice(uid, d.getString("type"), account, pin);
            device.name = d.getString("name");
            if (d.getString("type").startsWith("nvr")) {
                device.nvrPort = d.getInt("port");
                servers.add(new NvrServer(address, device.nvrPort, pin, d.getInt("channels")));
            } else {
                servers.add(new CameraServer(uid, address, pin));
            }
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.editTextLoginUsername)).setText(user);
        ((TextView) activity.findViewById(R.id.editTextLoginPassword)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
        MyApplication app = (MyApplication) activity.getApplication();
        long end = System.currentTimeMillis() + 30000;
        while (!ready(app, devices.length()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        MyNavigationView drawer = activity.findViewById(R.id.drawer);
        for (int section = 0; section < SECTIONS.length; section++) {
            drawer.getMenu().performIdentifierAction(SECTIONS[section], 0);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(activity.getSupportActionBar().getTitle());
            Fragment f = section < 2
                    ? activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerDevices + ":" + section)
                    : activity.getSupportFragmentManager().findFragmentById(R.id.nvrDevices);
            ListView list = f.getView().findViewById(R.id.cameraListView);
            ListAdapter rows = list.getAdapter();
            if (rows.getCount() == 0)
                System.out.println("    (" + ((TextView) list.getEmptyView().findViewById(R.id.textViewEmptyList)).getText() + ")");
            for (int i = 0; i < rows.getCount(); i++) {
                View row = rows.getView(i, null, list);
                System.out.println("    " + ((TextView) row.findViewById(R.id.firstLine)).getText() + "    "
                        + ((CloudDevice) rows.getItem(i)).getState());
            }
        }
        for (CloudDevice d : app.getDevices().toArray(new CloudDevice[0]))
            d.disconnect();
        for (Closeable s : servers)
            s.close();
        Cloud.stop();
    }

    private static boolean ready(MyApplication app, int count) {
        List<CloudDevice> list = new ArrayList<>(app.getDevices());
        for (CloudDevice d : list)
            if (d.getState() != Device.State.READY) return false;
        return list.size() == count;
    }
}
