/*
 * Shows and edits the settings of one device, taken by index from the application's device list.
 * onCreate fills the name, description and position fields, the notification spinner and the
 * default stream spinner from the device and the local database, and then hides controls by device
 * type, app flavour and push support. The button handlers show device info, open other screens or
 * the device's web page, delete the device, check for and start firmware upgrades, or apply the
 * edits. The network and database work runs in AsyncTasks, with one shared progress dialog shown
 * before each task and dismissed when it ends. The fields holding the previous switch values and
 * newFwUrl carry state from one step to a later one.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.net.WebCloudClient;
import com.norbero.utils.DB;
import com.norbero.utils.Utils;

/**
 * Implements DeviceInfoListener so that a Camera can report its details back through onInfoReady,
 * which info() waits for after showing the progress dialog.
 */
public class SimplifiedSettingsActivity extends AppCompatActivity implements Device.DeviceInfoListener
{
    /**
     * Position of the device in the application's list. It is passed on to child activities and
     * used by removeDevice when the device is deleted.
     */
    private int devIndex;
    private CloudDevice device;
    /**
     * One non-cancelable progress dialog shared by every background task and by the camera info
     * request; each of those paths dismisses it when it finishes.
     */
    private ProgressDialog dialog;
    /**
     * info holds whichever info dialog or firmware-warning dialog was created last, so onPause can
     * dismiss it.
     */
    private AlertDialog confirmDeletionDialog, info;
    /**
     * pushPreviousValue and emailPreviousValue hold the switch states loaded from the server.
     * applySimplifiedSettings sends a switch only when its state differs from these values.
     */
    private boolean pushPreviousValue, emailPreviousValue, isNvr;
    private EditText editTextName, editTextDesc, editTextPosition;
    private MyApplication myApp;
    private ActionBar actionBar;
    private Button buttonChangePassword, buttonOpenWebInterface, buttonUpgradeFw, buttonDeleteDevice;
    private SwitchCompat switchPush, switchEmail;
    private Spinner spinnerNotificationMode, spinnerDefaultStream;
    private TextView textViewUID;
    /**
     * Reference to this activity for use inside anonymous listeners and tasks, where this means
     * the inner object.
     */
    private SimplifiedSettingsActivity activity;
    /**
     * Firmware URL from the last check that found one. While it is null, upgradeFw runs a check
     * instead of offering an upgrade.
     */
    private String newFwUrl;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simplified_settings);
        Utils.lockScreenRotation(this);

        // A missing extra gives -1, which falls back to the last index the application remembered.
        devIndex = getIntent().getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", -1);
        myApp = (MyApplication)getApplication();
        activity = this;

        if (devIndex < 0)
            devIndex = myApp.getLastIndex();

        // When there is no device at the index, the activity finishes and returns at once, because
        // every later step uses device. Otherwise the index is saved as the last index, so opening
        // the screen again without the extra shows the same device.
        device = myApp.getDevice(devIndex);
        if (device == null)
        {
            finish();
            return;
        } else
            myApp.setLastIndex(devIndex);

        // isNvr picks the stream list, the subtitle, the delete label and which buttons are hidden
        // further down.
        isNvr = device instanceof Nvr;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_simplified_settings_activity));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (isNvr)
            actionBar.setSubtitle(device.getName() + " - " + getString(R.string.nvr));
        else
            actionBar.setSubtitle(device.getName() + " - " + getString(R.string.camera));

        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.please_wait));

        textViewUID = (TextView)findViewById(R.id.textViewSimplifiedSettingsUID);
        textViewUID.setText(getString(R.string.uid) + ": " + device.getUID());

        editTextName = (EditText)findViewById(R.id.editTextSimplifiedSettingsCamName);
        editTextName.setText(device.getName());

        editTextDesc = (EditText)findViewById(R.id.editTextSimplifiedSettingsCamDescription);
        editTextDesc.setText(device.getDescription());

        editTextPosition = (EditText)findViewById(R.id.editTextSimplifiedSettingsCamPosition);
        editTextPosition.setText(device.getPosition());

        spinnerNotificationMode = Utils.initSpinner(this, R.id.spinnerNotification, R.array.notification_mode_array);
        Utils.updateSpinner(spinnerNotificationMode, device.getNotificationMode().value, true);
        if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE)
        {
            // In the NORBERO_CLOUD_LITE flavour this listener returns true for every touch, so the
            // spinner never opens. Lifting the finger shows the alert about the full version
            // instead.
            spinnerNotificationMode.setOnTouchListener(new View.OnTouchListener()
            {
                @Override public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        MyApplication.showAlertBuyFull(activity);
                    return true;
                }
            });
        }

        if (isNvr)
            spinnerDefaultStream = Utils.initSpinner(this, R.id.spinnerDefaultStream, R.array.nvr_streams);
        else
            spinnerDefaultStream = Utils.initSpinner(this, R.id.spinnerDefaultStream, R.array.streams);

        // The default stream comes from the local database row for the UID. It stays 0 when there
        // is no row. A stored value below zero falls back to a flavour-free default, so on an NVR
        // it becomes position 2.
        DB myDb = new DB(myApp).open();
        int streamNum = 0;
        Cursor cursor = myDb.select(device.getUID());
        if (cursor.moveToNext())
            streamNum = DB.getDefaultStream(cursor);
        if (streamNum < 0) // fallback if not found
            streamNum = isNvr ? 2 : 0;
        Utils.updateSpinner(spinnerDefaultStream, streamNum, true);
        cursor.close();
        myDb.close();

        buttonChangePassword = (Button)findViewById(R.id.buttonChangePassword);
        // Starts disabled and is enabled only for devices where isMine is true.
        buttonChangePassword.setEnabled(false);

        buttonOpenWebInterface = (Button)findViewById(R.id.buttonAdvancedLocal);

        buttonUpgradeFw = (Button)findViewById(R.id.buttonUpgradeFw);

        buttonDeleteDevice = (Button)findViewById(R.id.buttonDeleteDevice);
        if (isNvr)
            buttonDeleteDevice.setText(getString(R.string.nvr_delete));

        // The three text fields are enabled only for devices that are your own and are either on
        // the web database or used while the app is offline. In other cases they keep the state
        // set in the layout.
        if (device.isMine())
        {
            buttonChangePassword.setEnabled(true);
            if (device.isOnWebDb() || myApp.isOffline())
            {
                editTextName.setEnabled(true);
                editTextDesc.setEnabled(true);
                editTextPosition.setEnabled(true);
            }
        }
        else
        {
            buttonUpgradeFw.setVisibility(View.GONE);
        }

        // regionMatches with ignoreCase compares only the first three characters, so "LAN", "lan"
        // and "Lan-x" all count as Lan.
        if (!device.getMode().regionMatches(true, 0, "Lan", 0, 3))
            buttonOpenWebInterface.setVisibility(View.GONE); // only shown for Lan devices

        switchPush = (SwitchCompat)findViewById(R.id.switchPush);
        switchEmail = (SwitchCompat)findViewById(R.id.switchEmail);
        // The notification switches are loaded from the server only for devices on the web
        // database. For other devices the switches keep their layout state and get no change
        // listeners.
        if (device.isOnWebDb())
            loadNotificationMode();

        // These hides, and the flavour and push ones below, only ever set GONE. Their order
        // therefore does not change the result, and a control hidden earlier stays hidden.
        if (isNvr)
        {
            buttonChangePassword.setVisibility(View.GONE);
            buttonOpenWebInterface.setVisibility(View.GONE);
            findViewById(R.id.buttonAdvanced).setVisibility(View.GONE);
            findViewById(R.id.dividerSimplifiedSettings2).setVisibility(View.GONE);
            buttonUpgradeFw.setVisibility(View.GONE);
        }

        // The BITRONVIDEO_CLOUD flavour hides every notification and stream control and the
        // firmware button.
        if (myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD)
        {
            spinnerNotificationMode.setVisibility(View.GONE);
            findViewById(R.id.textViewSpinnerNotification).setVisibility(View.GONE);
            switchPush.setVisibility(View.GONE);
            findViewById(R.id.textViewSwitchPush).setVisibility(View.GONE);
            switchEmail.setVisibility(View.GONE);
            findViewById(R.id.textViewSwitchEmail).setVisibility(View.GONE);
            findViewById(R.id.dividerSimplifiedSettings2).setVisibility(View.GONE);
            spinnerDefaultStream.setVisibility(View.GONE);
            findViewById(R.id.textViewDefaultStream).setVisibility(View.GONE);
            findViewById(R.id.dividerSimplifiedSettings3).setVisibility(View.GONE);
            buttonUpgradeFw.setVisibility(View.GONE);
        }

        // When push is off for the whole app, only the push-related controls are hidden; the email
        // switch stays visible.
        if (!myApp.pushEnabled())
        {
            spinnerNotificationMode.setVisibility(View.GONE);
            findViewById(R.id.textViewSpinnerNotification).setVisibility(View.GONE);
            switchPush.setVisibility(View.GONE);
            findViewById(R.id.textViewSwitchPush).setVisibility(View.GONE);
        }

        // When an upgrade for this UID is already running, the button shows the stop label, which
        // matches the first branch of upgradeFw.
        if (FwUpgradeService.isUpgrading(device.getUID()))
            buttonUpgradeFw.setText(getString(R.string.upgrade_firmware_button_stop));
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    @Override public void onPause()
    {
        super.onPause();
        // Only the dialog currently held in info is dismissed on pause.
        if (info != null)
            info.dismiss();
    }

    /**
     * Asks the server for a newer firmware URL. The query runs only on non-Bitron flavours, for
     * Camera devices, and when the reported firmware is not 0. A failure leaves newFwUrl unchanged
     * and shows a connection error.
     */
    public void checkFwUpgradeAvailable()
    {
        // Shown before the task starts; onPostExecute dismisses it in every branch.
        dialog.show();
        new AsyncTask<Void,Void,Void>()
        {
            // Set only when an exception is thrown. When the flavour check, the Camera check or
            // the zero firmware skips the query, failed stays false and newFwUrl is unchanged, so
            // a null URL ends in the up-to-date branch.
            boolean failed;

            @Override protected Void doInBackground(Void... params)
            {
                if (myApp.getFlavour() != MyApplication.AppFlavour.BITRONVIDEO_CLOUD)
                {
                    if (device instanceof Camera)
                    {
                        try
                        {
                            WebCloudClient myClient = myApp.getHttpsClient();
                            int currentFw = ((Camera)device).getFirmware();
                            if (currentFw != 0)
                                newFwUrl = myClient.cloudCheckFw(device.getUID(), currentFw, device.getModel());
                        } catch (Exception e) { failed = true; }
                    }
                }
                return null;
            }

            @Override protected void onPostExecute(Void result)
            {
                // A non-null URL means an upgrade is available. After a failure the button stays
                // for a retry; otherwise it is disabled until the screen is reopened.
                if (newFwUrl != null)
                {
                    // When an upgrade is already running for this UID, the button shows the stop
                    // label and no toast appears.
                    if (FwUpgradeService.isUpgrading(device.getUID()))
                    {
                        buttonUpgradeFw.setText(getString(R.string.upgrade_firmware_button_stop));
                    }
                    else
                    {
                        buttonUpgradeFw.setText(getString(R.string.upgrade_firmware_button));
                        Toast.makeText(activity, getString(R.string.upgrade_new_fw_avail), Toast.LENGTH_LONG).show();
                    }
                }
                else if (failed)
                    Toast.makeText(activity, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
                else
                {
                    Toast.makeText(activity, getString(R.string.upgrade_fw_up_to_date), Toast.LENGTH_LONG).show();
                    buttonUpgradeFw.setEnabled(false);
                }

                if (dialog != null)
                    dialog.dismiss();
            }
        }.execute();
    }

    /**
     * Fetches the push and email states from the server in the background and sets the two
     * switches. Index 0 holds push and index 1 holds email, and a value of 1 means on.
     */
    public void loadNotificationMode()
    {
        dialog.show();
        new AsyncTask<Void,Integer,int[]>()
        {
            @Override protected int[] doInBackground(Void... params)
            {
                // Any exception gives null, which onPostExecute treats as a connection error. In
                // the BITRONVIDEO_CLOUD flavour no request is sent and null is returned, but
                // onPostExecute then only dismisses the dialog.
                try
                {
                    WebCloudClient myClient = myApp.getHttpsClient();
                    if (myApp.getFlavour() != MyApplication.AppFlavour.BITRONVIDEO_CLOUD)
                        return myClient.cloudGetNotificationStatus(device.getUID());
                } catch (Exception ignored) {}
                return null;
            }

            @Override protected void onPostExecute(int[] result)
            {
                if (dialog != null)
                    dialog.dismiss();

                if (myApp.getFlavour() != MyApplication.AppFlavour.BITRONVIDEO_CLOUD)
                {
                    // A null result, or one with fewer than two entries, disables both switches so
                    // applySimplifiedSettings skips them. For example, {1, 0} checks push, leaves
                    // email off, and records true and false as the previous values.
                    if (result == null || result.length < 2)
                    {
                        switchPush.setEnabled(false);
                        switchEmail.setEnabled(false);
                        Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        switchPush.setEnabled(true);
                        switchEmail.setEnabled(true);
                        switchPush.setChecked(result[0] == 1);
                        switchEmail.setChecked(result[1] == 1);
                        // The previous values are read after setChecked and before the listeners
                        // are attached, so setting the loaded states does not trigger the Lite
                        // alert.
                        pushPreviousValue = switchPush.isChecked();
                        emailPreviousValue = switchEmail.isChecked();
                    }

                    // In the NORBERO_CLOUD_LITE flavour, any change the user makes is undone by
                    // toggle after the full-version alert. The listeners are attached even when
                    // loading failed, but then the switches are disabled.
                    switchPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE)
                            {
                                MyApplication.showAlertBuyFull(activity);
                                switchPush.toggle();
                            }
                        }
                    });
                    switchEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE)
                            {
                                MyApplication.showAlertBuyFull(activity);
                                switchEmail.toggle();
                            }
                        }
                    });
                }
            }
        }.execute();
    }

    /**
     * Called back after getDevInfo, which info() starts. It dismisses the progress dialog and
     * shows the details in a new dialog kept in info. The storage line shows free over total, for
     * example 3/16. Outside NORBERO_CLOUD_LITE an IP line is added: the device IP for LAN devices
     * or for modes starting with "P2P" in any case, and the unknown string otherwise.
     */
    @Override public void onInfoReady(String UID, String name, String description, String position, String model, String vendor, String firmware,
                                      int totalStorage, int freeStorage)
    {
        if (dialog != null)
            dialog.dismiss();

        info = new AlertDialog.Builder(this).create();
        info.setTitle(name);
        String message = "UID: " + UID + "\n" + getString(R.string.camera_description) + ": " + description + "\n" + getString(R.string.camera_position) + ": "
                + position + "\n" + getString(R.string.camera_model) + ": " + model + "\n" + getString(R.string.camera_vendor) + ": " + vendor + "\n"
                + getString(R.string.camera_version) + ": " + firmware + "\n" + getString(R.string.camera_sd) + ": " + freeStorage + "/" + totalStorage;

        if (myApp.getFlavour() != MyApplication.AppFlavour.NORBERO_CLOUD_LITE)
        {
            if (device.isLan() || device.getMode().regionMatches(true, 0, "P2P", 0, 3))
                message += "\nIP: " + device.getIp();
            else
                message += "\nIP: " + getString(R.string.unknown);
        }

        info.setMessage(message);
        info.show();
    }

    /**
     * For an NVR the message is built at once from the device's cached fields, with no vendor or
     * storage lines. For a camera the progress dialog is shown and the details arrive later
     * through onInfoReady, since this activity is passed as the listener.
     */
    public void info(View v)
    {
        if (isNvr)
        {
            info = new AlertDialog.Builder(this).create();
            info.setTitle(device.getName());
            String message = "UID: " + device.getUID() + "\n" + getString(R.string.camera_description) + ": " + device.getDescription() + "\n" + getString(R.string.camera_position) + ": "
                    + device.getPosition() + "\n" + getString(R.string.camera_model) + ": " + device.getModel() + "\n" + getString(R.string.camera_version) + ": "
                    + device.getVersion();
            if (myApp.getFlavour() != MyApplication.AppFlavour.NORBERO_CLOUD_LITE)
            {
                if (device.isLan() || device.getMode().regionMatches(true, 0, "P2P", 0, 3))
                    message += "\nIP: " + device.getIp();
                else
                    message += "\nIP: " + getString(R.string.unknown);
            }
            info.setMessage(message);
            info.show();
        }
        else
        {
            dialog.show();
            ((Camera)device).getDevInfo(this);
        }
    }

    /**
     * Passes the same index extra, so ChangePinActivity opens the same device.
     */
    public void changePin(View v)
    {
        Intent intent = new Intent(this, ChangePinActivity.class);
        intent.putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", devIndex);
        startActivity(intent);
    }

    /**
     * Calls destroySettings on the camera before SettingsActivity opens. The cast depends on the
     * advanced button being hidden for NVRs in onCreate.
     */
    public void advancedSettings(View v)
    {
        ((Camera)device).destroySettings();
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", devIndex);
        startActivity(intent);
    }

    /**
     * NORBERO_CLOUD_LITE shows only the full-version alert. Otherwise the browser opens only for
     * Lan-mode devices with a known IP; a null IP does nothing. BITRONVIDEO_CLOUD opens the bare
     * address, and other flavours add the settings path string.
     */
    public void openCameraWebInterface(View v)
    {
        if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE)
            MyApplication.showAlertBuyFull(this);
        else if (device.getMode().regionMatches(true, 0, "Lan", 0, 3))
        {
            String ip = device.getIp();
            if (ip != null)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD)
                    intent.setData(Uri.parse("http://" + ip));
                else
                    intent.setData(Uri.parse("http://" + ip + getString(R.string.camera_settings_path)));
                startActivity(intent);
            }
        }
    }

    /**
     * Asks for confirmation and then removes the device. Both dialog buttons share one listener,
     * which first dismisses the confirmation dialog and acts only on the positive button.
     */
    public void deleteDevice(View v)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                confirmDeletionDialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    dialog.show();
                    new AsyncTask<Void,Integer,Integer>()
                    {
                        @Override
                        protected Integer doInBackground(Void... params) {
                            // Devices not on the web database skip the server and return 0, which
                            // goes straight to local removal.
                            if (device.isOnWebDb())
                            {
                                try
                                {
                                    WebCloudClient myClient = myApp.getHttpsClient();
                                    return myClient.cloudRemoveCamera(device.getUID());
                                } catch (Exception e) {
                                    // -255 marks an exception and is reported as a connection
                                    // error, the same as -2.
                                    return -255;
                                }
                            }
                            return 0;
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            dialog.dismiss();
                            // Only 0 removes the device. It is stopped and exited, taken out of
                            // the application list by index, deleted from the database by UID, and
                            // the screen finishes. For -1, -2 and -255 a toast is shown. For any
                            // other code only the progress dialog is dismissed and the device is
                            // kept.
                            switch (result)
                            {
                                case 0:
                                    // The device field still holds the object after removeDevice,
                                    // so the UID can be read afterwards for the database delete.
                                    device.stop();
                                    device.exit();
                                    myApp.removeDevice(devIndex);
                                    DB myDb = new DB(activity).open();
                                    myDb.deleteDevice(device.getUID());
                                    myDb.close();
                                    finish();
                                    break;
                                case -1:
                                    Toast.makeText(myApp, getString(R.string.toast_server_generic_error), Toast.LENGTH_LONG).show();
                                    break;
                                case -2:
                                case -255:
                                    Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute();
                }
            }
        };
        // Built again on each tap and kept in a field so the listener can dismiss it.
        confirmDeletionDialog = new AlertDialog.Builder(this).create();
        confirmDeletionDialog.setCancelable(true);
        if (isNvr)
            confirmDeletionDialog.setMessage(getString(R.string.confirm_delete_nvr));
        else
            confirmDeletionDialog.setMessage(getString(R.string.confirm_delete_cam));
        confirmDeletionDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_OK), dialogClickListener);
        confirmDeletionDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_cancel), dialogClickListener);
        confirmDeletionDialog.show();
    }

    /**
     * Every view value is copied into a final local on the main thread before the task runs, so
     * doInBackground reads no views. The background steps run in this order: default stream,
     * notification mode, switches, then the info fields. The first failure returns an error
     * message and skips the steps after it, yet onPostExecute still finishes the screen.
     */
    public void applySimplifiedSettings(View v)
    {
        dialog.show();
        final int spinnerNotificationModeSelectedItemPosition = spinnerNotificationMode.getSelectedItemPosition();
        final int spinnerDefaultStreamSelectedItemPosition = spinnerDefaultStream.getSelectedItemPosition();
        final boolean switchPushEnabled = switchPush.isEnabled();
        final boolean switchPushChecked = switchPush.isChecked();
        final boolean switchEmailEnabled = switchEmail.isEnabled();
        final boolean switchEmailChecked = switchEmail.isChecked();
        final String editTextNameString = editTextName.getText().toString();
        final String editTextDescString = editTextDesc.getText().toString();
        final String editTextPositionString = editTextPosition.getText().toString();
        new AsyncTask<String,Integer,String>()
        {
            @Override protected String doInBackground(String... params)
            {
                // stream
                DB myDb = new DB(myApp).open();
                // The chosen stream position is stored and applied to each channel from 0 up to
                // getChannels() minus one. For example, a device with 4 channels gets 4
                // changeStream calls.
                myDb.setDefaultStream(device.getUID(), spinnerDefaultStreamSelectedItemPosition);
                for (int i = 0; i < device.getChannels(); i++)
                    device.changeStream(i, spinnerDefaultStreamSelectedItemPosition, null);
                myDb.close();

                // notifications
                myApp.changeNotificationMode(device.getUID(), spinnerNotificationModeSelectedItemPosition);
                // The notification mode is saved through the application before any network call,
                // so it is kept even when a switch update fails. A switch is sent only when it is
                // enabled and differs from its loaded value. A nonzero reply stops the task, so a
                // push failure means email is never sent.
                try
                {
                    if (switchPushEnabled && switchPushChecked != pushPreviousValue)
                    {
                        WebCloudClient myClient = myApp.getHttpsClient();
                        if (myClient.cloudUpdateNotificationStatus(device.getUID(), "0x01", switchPushChecked ? 1 : 0) != 0)
                            return getString(R.string.toast_connection_error);
                    }
                    if (switchEmailEnabled && switchEmailChecked != emailPreviousValue)
                    {
                        WebCloudClient myClient = myApp.getHttpsClient();
                        if (myClient.cloudUpdateNotificationStatus(device.getUID(), "0x02", switchEmailChecked ? 1 : 0) != 0)
                            return getString(R.string.toast_connection_error);
                    }
                } catch (Exception e) {
                    return getString(R.string.toast_connection_error);
                }

                // camera info
                if (device.isMine())
                {
                    // Runs only for your own devices. Each field is sent only when it differs from
                    // the device's value, and each field has its own code string. When offline,
                    // the server is skipped and the change is saved locally. Online, a true result
                    // updates both the device and the database, and a false result leaves both
                    // unchanged with no error. An exception returns the error message, and finally
                    // still closes the database.
                    try
                    {
                        myDb = new DB(myApp).open();
                        if (!editTextNameString.equals(device.getName()))
                        {
                            if (myApp.isOffline() || myApp.getHttpsClient().cloudUpdateCamOrThrow(device.getUID(), "0x12", editTextNameString))
                            {
                                device.setName(editTextNameString);
                                myDb.setName(device.getUID(), editTextNameString);
                            }
                        }
                        if (!editTextDescString.equals(device.getDescription()))
                        {
                            if (myApp.isOffline() || myApp.getHttpsClient().cloudUpdateCamOrThrow(device.getUID(), "0x14", editTextDescString))
                            {
                                device.setDescription(editTextDescString);
                                myDb.setDescription(device.getUID(), editTextDescString);
                            }
                        }
                        if (!editTextPositionString.equals(device.getPosition()))
                        {
                            if (myApp.isOffline() || myApp.getHttpsClient().cloudUpdateCamOrThrow(device.getUID(), "0x13", editTextPositionString))
                            {
                                device.setPosition(editTextPositionString);
                                myDb.setPosition(device.getUID(), editTextPositionString);
                            }
                        }
                    } catch (Exception e) {
                        return getString(R.string.toast_connection_error);
                    } finally {
                        myDb.close();
                    }
                }
                return null;
            }

            @Override protected void onPostExecute(String result)
            {
                if (result != null)
                    Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                // The notification mode is read from the spinner again on the main thread and set
                // on the device even when result holds an error.
                device.setNotificationMode(CloudDevice.NotificationMode.getNotificationMode(spinnerNotificationMode.getSelectedItemPosition()));
                // done dismisses the dialog and finishes the screen whether or not a step failed.
                done();
            }
        }.execute();
    }

    /**
     * If an upgrade is running for this UID, it is stopped, the button label is reset and the
     * button is disabled. If no URL is known yet, a check runs. If a URL is known and the device
     * is local, a confirmation starts the upgrade. Otherwise a toast says the upgrade works on LAN
     * only.
     */
    public void upgradeFw(View v)
    {
        if (FwUpgradeService.isUpgrading(device.getUID()))
        {
            FwUpgradeService.stop(device.getUID());
            buttonUpgradeFw.setText(getString(R.string.upgrade_firmware_button));
            buttonUpgradeFw.setEnabled(false);
        }
        else
        if (newFwUrl == null)
        {
            checkFwUpgradeAvailable();
        }
        else
        if (device.isLan() && device.getMode().regionMatches(true, 0, "Lan", 0, 3))
        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        // FwUpgradeService gets the UID, name, URL, IP, a fixed username and the
                        // device password as extras. The button is then disabled so the upgrade
                        // cannot be started twice from this screen.
                        Intent fwUpIntent = new Intent(activity, FwUpgradeService.class);
                        fwUpIntent.putExtra("com.norbero.cloud.UID", device.getUID());
                        fwUpIntent.putExtra("com.norbero.cloud.DEV_NAME", device.getName());
                        fwUpIntent.putExtra("com.norbero.cloud.URI", newFwUrl);
                        fwUpIntent.putExtra("com.norbero.cloud.DEV_IP", device.getIp());
                        fwUpIntent.putExtra("com.norbero.cloud.DEV_USERNAME", "admin");
                        fwUpIntent.putExtra("com.norbero.cloud.DEV_PASSWORD", device.getPassword());
                        startService(fwUpIntent);
                        buttonUpgradeFw.setEnabled(false);
                    }
                    dialog.dismiss();
                }
            };

            // Kept in info so that onPause dismisses it.
            info = new AlertDialog.Builder(this).create();
            info.setCancelable(true);
            info.setMessage(getString(R.string.upgrade_firmware_warn));
            info.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_OK), dialogClickListener);
            info.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_cancel), dialogClickListener);
            info.show();
        }
        else
            Toast.makeText(this, getString(R.string.upgrade_fw_lan_only), Toast.LENGTH_LONG).show();
    }

    /**
     * Dismisses the progress dialog and then finishes; it is called when applySimplifiedSettings
     * has run.
     */
    public void done()
    {
        dialog.dismiss();
        finish();
    }

    /**
     * The home arrow finishes this activity instead of going to a parent screen; every other item
     * is passed to super.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
