package com.norbero.cloud;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Settings;
import com.norbero.net.WebCloudClient;
import com.norbero.utils.DB;
import com.norbero.utils.Utils;

import java.util.Arrays;

/**
 * Last step of adding a device that the cloud has just accepted: its name, description and
 * position go to the cloud and the local database. A camera picked as a Wi-Fi access point is then
 * given the home network: the phone joins the camera's access point, the camera gets the SSID and
 * password with Camera.setSettings, and the phone goes back to its previous network.
 */
public class AddDeviceInfoActivity extends AppCompatActivity implements CloudDevice.DeviceOperationListener {

    /** How long the camera may take to connect through its access point. */
    private static final long CONNECT_TIMEOUT_MS = 30000;

    private MyApplication myApp;
    private String uid;
    private boolean inHostAp;
    private EditText editName;
    private EditText editDescription;
    private EditText editPosition;
    private EditText editWifiSsid;
    private EditText editWifiPassword;
    private ProgressDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_info);
        Utils.lockScreenRotation(this);

        myApp = (MyApplication) getApplication();

        Intent intent = getIntent();
        uid = intent.getStringExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID);
        inHostAp = intent.getBooleanExtra(AddDeviceActivity.EXTRA_INSERT_CAM_IN_HOST_AP, false);
        String devType = intent.getStringExtra(AddDeviceActivity.EXTRA_INSERT_DEV_TYPE);
        boolean isNvr = devType != null && devType.regionMatches(true, 0, "nvr", 0, 3);
        // Only a camera has an access point of its own.
        inHostAp = inHostAp && !isNvr;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_add_device_info_activity));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(uid + " - " + getString(isNvr ? R.string.nvr : R.string.camera));

        editName = (EditText) findViewById(R.id.editTextAddDeviceName);
        editDescription = (EditText) findViewById(R.id.editTextAddDeviceDescription);
        editPosition = (EditText) findViewById(R.id.editTextAddDevicePosition);
        editWifiSsid = (EditText) findViewById(R.id.editTextAddDeviceWifiSsid);
        editWifiPassword = (EditText) findViewById(R.id.editTextAddDeviceWifiPassword);

        if (inHostAp) {
            findViewById(R.id.layoutAddDeviceWifi).setVisibility(View.VISIBLE);
            // The network the phone is on is the one the camera most likely has to join.
            String ssid = myApp.getWifi().getConnectedSSID();
            if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
                editWifiSsid.setText(ssid.substring(1, ssid.length() - 1));
        }

        waitDialog = new ProgressDialog(this);
        waitDialog.setCancelable(false);
        waitDialog.setMessage(getString(R.string.please_wait));
    }

    @Override
    protected void onDestroy() {
        if (waitDialog != null)
            waitDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Confirm button: sends name (0x12), description (0x14) and position (0x13) to the cloud unless
     * offline, stores them, then sets up the camera's Wi-Fi in host AP mode.
     */
    public void confirm(View view) {
        if (!Utils.checkEditText(this, editName) || (inHostAp && !Utils.checkEditText(this, editWifiSsid)))
            return;

        final String name = editName.getText().toString();
        final String description = editDescription.getText().toString();
        final String position = editPosition.getText().toString();
        waitDialog.show();

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    if (!myApp.isOffline()) {
                        WebCloudClient myClient = myApp.getHttpsClient();
                        if (!myClient.cloudUpdateCamOrThrow(uid, "0x12", name)
                                || !myClient.cloudUpdateCamOrThrow(uid, "0x14", description)
                                || !myClient.cloudUpdateCamOrThrow(uid, "0x13", position))
                            return -1;
                    }
                } catch (Exception e) {
                    return -255;
                }

                DB db = new DB(myApp);
                db.open();
                db.setName(uid, name);
                db.setDescription(uid, description);
                db.setPosition(uid, position);
                db.close();
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                switch (result) {
                    case 0:
                        if (inHostAp) {
                            joinAccessPoint();
                        } else {
                            myApp.commit();
                            done();
                        }
                        break;
                    case -1:
                        waitDialog.dismiss();
                        Toast.makeText(myApp, getString(R.string.toast_server_generic_error), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        waitDialog.dismiss();
                        Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Moves the phone onto the camera's access point, then builds (or reconnects) the camera so
     * that it connects through it.
     */
    private void joinAccessPoint() {
        final String prefix = myApp.getFlavour() == MyApplication.AppFlavour.ELKRON_CLOUD ? "ELK_" : "URM_";
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return myApp.getWifi().connectTo(prefix + uid);
            }

            @Override
            protected void onPostExecute(Boolean joined) {
                myApp.commit();
                Camera camera = myApp.getCamera(uid);
                if (!joined || camera == null) {
                    restoreWifi(R.string.set_settings_error);
                    return;
                }
                // A camera built by this commit is connecting already; an older one is restarted.
                if (camera.getState() != Device.State.LOADING)
                    camera.reload();
                readSettings(camera);
            }
        }.execute();
    }

    /**
     * Waits for the camera to connect, reads its settings (with the networks it sees) and sends
     * the home network with the current values of the other settings.
     */
    private void readSettings(final Camera camera) {
        final String ssid = editWifiSsid.getText().toString();
        final String password = editWifiPassword.getText().toString();
        new AsyncTask<Void, Void, Settings>() {
            @Override
            protected Settings doInBackground(Void... params) {
                try {
                    long end = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
                    while (camera.getState() == Device.State.LOADING && System.currentTimeMillis() < end)
                        Thread.sleep(500);
                    if (camera.getState() != Device.State.READY)
                        return null;
                    camera.startGetSettings();
                    // The camera always ends its read with ready set, error too on failure.
                    while (camera.getSettings() == null || !camera.getSettings().ready)
                        Thread.sleep(500);
                } catch (InterruptedException e) {
                    return null;
                }
                return camera.getSettings().error ? null : camera.getSettings();
            }

            @Override
            protected void onPostExecute(Settings s) {
                if (s == null) {
                    restoreWifi(R.string.get_settings_error);
                    return;
                }
                // The encryption is the one the camera reports for that network.
                int index = s.wifiSsidStrings == null ? -1 : Arrays.asList(s.wifiSsidStrings).indexOf(ssid);
                if (index < 0) {
                    restoreWifi(R.string.add_device_info_wifi_not_seen);
                    return;
                }
                // Type 1: the camera joins the network as a station.
                camera.setSettings(s.quality, s.orientation, s.recType, s.motionSensitivity, ssid, password, s.wifiSsidEnc[index], 1, AddDeviceInfoActivity.this);
            }
        }.execute();
    }

    @Override
    public void onSuccess() {
        restoreWifi(0);
    }

    @Override
    public void onError() {
        restoreWifi(R.string.set_settings_error);
    }

    /**
     * Puts the phone back on its previous network. With no error the device is added and the
     * list is shown; otherwise the screen stays so that the user can try again.
     */
    private void restoreWifi(final int error) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                myApp.getWifi().restoreWifiSettings();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (error == 0) {
                    CloudDevice device = myApp.getDevice(uid);
                    // Reconnects the camera, now on the home network, the way the list will reach it.
                    if (device != null)
                        device.reload();
                    done();
                } else {
                    waitDialog.dismiss();
                    Toast.makeText(myApp, getString(error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Back to the device list, as ChangePinActivity does.
     */
    private void done() {
        waitDialog.dismiss();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
