package com.norbero.cloud;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norbero.adapters.FoundCameraAdapter;
import com.norbero.cloudsdk.CloudManager;
import com.norbero.utils.DB;
import com.norbero.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Lists the devices found on the LAN (CloudManager discovery) and the cameras broadcasting their
 * own access point. "+" returns the pick to AddDeviceActivity; "modify" opens ChangePinActivity on
 * a device already registered.
 */
public class AddDeviceFoundActivity extends AppCompatActivity {

    private MyApplication myApp;
    private ListView listView;
    private ProgressDialog waitDialog;
    private boolean permissionAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_found);
        Utils.lockScreenRotation(this);

        myApp = (MyApplication) getApplication();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_add_device_found_activity));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.listViewFoundDevices);
        View emptyView = getLayoutInflater().inflate(R.layout.list_empty_element, (ViewGroup) listView.getParent(), false);
        ((TextView) emptyView.findViewById(R.id.textViewEmptyList)).setText(R.string.add_device_found_empty);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);

        waitDialog = new ProgressDialog(this);
        waitDialog.setCancelable(false);
        waitDialog.setMessage(getString(R.string.please_wait));

        search();
    }

    @Override
    protected void onDestroy() {
        if (waitDialog != null)
            waitDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Runs the LAN discovery and the access point scan together (each takes up to 10 s) and shows
     * one row per UID. A scan needs the location permission, which is asked for once first.
     */
    private void search() {
        final boolean scanAps = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!scanAps && !permissionAsked) {
            permissionAsked = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            return;
        }

        waitDialog.show();
        // The pool executor, since this task blocks for seconds and the serial one is shared.
        new AsyncTask<Void, Void, FoundCamera[]>() {
            @Override
            protected FoundCamera[] doInBackground(Void... params) {
                final Map<String, String> lan = Collections.synchronizedMap(new HashMap<String, String>());
                final Semaphore discovered = new Semaphore(0);
                CloudManager.getInstance().discovery(new CloudManager.DiscoveryListener() {
                    @Override
                    public void onDiscoveryComplete(Map<String, String> list) {
                        lan.putAll(list);
                        discovered.release();
                    }
                });

                String[] aps = new String[0];
                if (scanAps) {
                    try {
                        aps = myApp.getWifi().getNorberoAps();
                    } catch (Exception e) {
                    }
                }
                discovered.acquireUninterruptibly();

                List<FoundCamera> found = new ArrayList<>();
                DB db = new DB(myApp);
                db.open();
                for (String uid : lan.keySet())
                    found.add(foundCamera(db, uid, true));
                // An access point SSID is the prefix (4 characters) followed by the UID.
                for (String ssid : aps) {
                    String uid = ssid.substring(4);
                    if (!lan.containsKey(uid))
                        found.add(foundCamera(db, uid, false));
                }
                db.close();
                return found.toArray(new FoundCamera[0]);
            }

            @Override
            protected void onPostExecute(FoundCamera[] found) {
                listView.setAdapter(new FoundCameraAdapter(AddDeviceFoundActivity.this, R.layout.found_camera_element, found));
                waitDialog.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The found UID merged with its stored row, if any.
     */
    private static FoundCamera foundCamera(DB db, String uid, boolean onLan) {
        Cursor cursor = db.select(uid);
        FoundCamera foundCamera = new FoundCamera(uid, onLan, cursor != null && cursor.getCount() > 0 ? cursor : null);
        if (cursor != null)
            cursor.close();
        return foundCamera;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Searches whatever the answer: without the permission only the LAN is searched.
        search();
    }

    /**
     * Returns the UID, its stored LAN PIN and whether it was found as an access point.
     */
    public void clickAddCam(FoundCamera foundCamera) {
        Intent data = new Intent();
        data.putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID, foundCamera.getUID());
        data.putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_PSW, foundCamera.getPassword());
        data.putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_IN_HOST_AP, !foundCamera.isOnLan());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Opens ChangePinActivity by UID on a registered device, to enter its PIN, name, description
     * and position.
     */
    public void clickModifyCam(FoundCamera foundCamera) {
        Intent intent = new Intent(this, ChangePinActivity.class);
        intent.putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID, foundCamera.getUID());
        intent.putExtra(ChangePinActivity.EXTRA_NOT_CHANGE_BUT_INSERT, true);
        startActivity(intent);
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
