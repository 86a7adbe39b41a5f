/*
 * Lets the user register a device on the cloud by its UID, which can be typed, prefilled from the
 * launching intent, scanned from a QR code or picked by a LAN search. confirmUid checks the UID
 * with the cloud in a background task whenever the UID field loses focus. Its result sets the
 * shared state: verified, errorUid, previousNewCamUid and newDevType, which decides whether the
 * port field is shown. goOn sends the device through addDev only once the UID in the field is the
 * confirmed one. A successful add stores the device in MyApplication and, for code 0, opens
 * AddDeviceInfoActivity.
 */
package com.norbero.cloud;

import android.app.Activity;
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
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norbero.cloudsdk.CloudDevice;
import com.norbero.net.WebCloudClient;
import com.norbero.utils.DB;
import com.norbero.utils.Utils;

public class AddDeviceActivity extends AppCompatActivity implements DialogInterface.OnClickListener {

    private Activity activity;

    private MyApplication myApp;

    private EditText newDevUid;
    private EditText newDevPin;
    private EditText newDevPort;
    /**
     * Device type from the last UID check with a non-negative code; a type starting with nvr, in
     * any case, shows and requires the port field.
     */
    private String newDevType;

    /**
     * UID that last passed the check with code 0, otherwise empty; it stops confirmUid from
     * rechecking the same UID and lets goOn notice a UID edited after its check.
     */
    private String previousNewCamUid = "";
    /**
     * Code of the last rejection, 1 for owned or -1 for unknown, which goOn shows again as the
     * field error; later checks do not clear it.
     */
    private int errorUid;
    /**
     * Set from the LAN search result; when true, the PIN is not set as the device password after a
     * successful add, and the flag is forwarded to AddDeviceInfoActivity.
     */
    private boolean insertCamInHostAp;

    /**
     * True only after the last check returned 0.
     */
    private boolean verified;
    private ProgressDialog waitDialog;
    private AlertDialog askPermissionDialog;
    private AlertDialog connectionFailed;
    private ActionBar actionBar;

    /**
     * Intent extra keys shared with the LAN search result and AddDeviceInfoActivity.
     */
    public static final String EXTRA_INSERT_CAM_UID = "it.csp.urmetplayer.INSERT_CAM_UID";
    public static final String EXTRA_INSERT_CAM_PSW = "it.csp.urmetplayer.INSERT_CAM_PSW";
    public static final String EXTRA_INSERT_CAM_IN_HOST_AP = "it.csp.urmetplayer.INSERT_CAM_IN_HOST_AP";
    public static final String EXTRA_INSERT_DEV_TYPE = "it.csp.urmetplayer.INSERT_DEV_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        Utils.lockScreenRotation(this);

        activity = this;
        myApp = (MyApplication) this.getApplication();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_add_device_activity));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        newDevUid = (EditText) findViewById(R.id.editTextNewCamUid);
        newDevPin = (EditText) findViewById(R.id.editTextNewCamPin);
        newDevPort = (EditText) findViewById(R.id.editTextNewCamPort);

        waitDialog = new ProgressDialog(this);
        // Not cancelable, so the user waits for each cloud call to finish.
        waitDialog.setCancelable(false);
        waitDialog.setMessage(getString(R.string.please_wait));

        // Both buttons route to this activity's onClick, which tells them apart by the button
        // constant.
        askPermissionDialog = new AlertDialog.Builder(this).create();
        askPermissionDialog.setCancelable(false);
        askPermissionDialog.setMessage(getString(R.string.alert_request_permission));
        askPermissionDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_OK), this);
        // if "Cancel" is touched, the camera must not be added
        askPermissionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), this);

        // Leaving the UID field is what triggers the cloud check.
        newDevUid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus)
                    confirmUid();
            }
        });

        Intent intent = getIntent();

        newDevUid.setText(intent.getStringExtra(EXTRA_INSERT_CAM_UID));
        newDevPin.setText(intent.getStringExtra(EXTRA_INSERT_CAM_PSW));

        // This code is required if the user selected the UID too
        if (!newDevUid.getText().toString().equals("")) {
            // A prefilled UID is checked at once, since no focus change would trigger the check,
            // and the port saved for it in the local database, if a row exists, fills the port
            // field.
            confirmUid();

            DB db = new DB(myApp).open();
            Cursor cursor = db.select(newDevUid.getText().toString());
            if (cursor != null && cursor.moveToNext()) {
                this.newDevPort.setText(DB.getPort(cursor) + "");
            }
            if (cursor != null)
                cursor.close();
            db.close();
        }

        // Starts false; only a LAN search result sets it.
        insertCamInHostAp = false;
    }

    @Override
    protected void onDestroy() {
        // Showing dialogs are dismissed, so they do not outlive the activity's window.
        if (waitDialog != null)
            waitDialog.dismiss();
        if (askPermissionDialog != null)
            askPermissionDialog.dismiss();
        super.onDestroy();
    }

    public void confirmUid() {
        // A UID equal to the last confirmed one is not checked again.
        if (!previousNewCamUid.equals(newDevUid.getText().toString())) {
            // Only UIDs of 16, 17 or 20 characters are sent; any other length just sets the
            // invalid-UID error on the field.
            if (newDevUid.getText().toString().length() == 20 || newDevUid.getText().toString().length() == 16 || newDevUid.getText().toString().length() == 17) {
                // Show progress dialog
                waitDialog.show();

                new AsyncTask<String, Integer, Integer>() {

                    @Override
                    protected Integer doInBackground(String... params) {
                        try {
                            // Create an HTTPS connection with the Web Cloud
                            WebCloudClient myClient = myApp.getHttpsClient();

                            // Check the UID on the cloud
                            CheckUidResult res = myClient.cloudCheckUid(params[0]);

                            // The type is kept only for non-negative codes, so after a rejected
                            // check newDevType still holds the type from an earlier one; it is
                            // written on the background thread and read in onPostExecute.
                            if (res.getExitCode() >= 0)
                                newDevType = res.getDevType();

                            return res.getExitCode();

                        } catch (Exception e) {
                            // Error on connecting to cloud
                            return -255;
                        }
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        // Cleared first, so that only a code 0 result below leaves a confirmed UID
                        // behind.
                        previousNewCamUid = "";

                        // Codes other than those handled below leave verified false with no
                        // message.
                        switch (result) {
                            case 2:
                                // Show request permission dialog
                                askPermissionDialog.show();
                                verified = false;
                                break;
                            case 1:
                                // The UID is already owned
                                newDevUid.setError(Html.fromHtml("<font color='red'>" + getString(R.string.toast_UID_owned_by_me) + "</font>"));
                                errorUid = 1;
                                verified = false;
                                break;
                            case 0:
                                // Every is ok, go on for insert information
                                Toast.makeText(myApp, getString(R.string.toast_UID_ok), Toast.LENGTH_LONG).show();
                                previousNewCamUid = newDevUid.getText().toString();
                                verified = true;
                                break;
                            case -1:
                                // The UID is not present in cloud
                                newDevUid.setError(Html.fromHtml("<font color='red'>" + getString(R.string.toast_UID_unknown) + "</font>"));
                                errorUid = -1;
                                verified = false;
                                break;
                            case -2:
                            case -255:
                                // Check connection
                                connectionFailed = new AlertDialog.Builder(activity).create();
                                connectionFailed.setCancelable(false);
                                connectionFailed.setMessage(getString(R.string.connection_error_check_and_retry));
                                connectionFailed.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_OK), (DialogInterface.OnClickListener) activity);
                                connectionFailed.show();
                                verified = false;
                                break;
                            default:
                                verified = false;
                        }

                        // Shows the port field only for a type whose first three letters are nvr
                        // in any case, for example NVR8.
                        if (newDevType != null && newDevType.regionMatches(true, 0, "nvr", 0, 3)) {
                            newDevPort.setVisibility(View.VISIBLE);
                        } else {
                            newDevPort.setVisibility(View.GONE);
                        }

                        waitDialog.dismiss();
                    }
                }.execute(newDevUid.getText().toString());
            } else {
                newDevUid.setError(Html.fromHtml("<font color='red'>" + getString(R.string.toast_invalid_UID) + "</font>"));
            }
        }
    }

    /**
     * Handler for the continue button. A UID of valid length is added only when it is verified and
     * still equal to the confirmed one. If it is unverified, the stored owned or unknown error is
     * shown again, and any other failure leaves the field as it is.
     */
    public void goOn(View view) {
        if (newDevUid.getText().toString().length() == 20 || newDevUid.getText().toString().length() == 16 || newDevUid.getText().toString().length() == 17) {
            if (!verified) {
                if (errorUid == 1) {
                    // The UID is already owned
                    newDevUid.setError(Html.fromHtml("<font color='red'>" + getString(R.string.toast_UID_owned_by_me) + "</font>"));
                } else if (errorUid == -1) {
                    // The UID is not present in cloud
                    newDevUid.setError(Html.fromHtml("<font color='red'>" + getString(R.string.toast_UID_unknown) + "</font>"));
                }
            } else if (!previousNewCamUid.equals(newDevUid.getText().toString())) {
                // The UID changed after its check while the field kept the focus: it is checked
                // now, and nothing is sent.
                confirmUid();
            } else {
                // The PIN is always validated, the port only for nvr types.
                if (Utils.checkEditText(this, newDevPin) && (newDevType == null || !newDevType.regionMatches(true, 0, "nvr", 0, 3) || Utils.checkEditTextServerPort(this, newDevPort))) {
                    // Name, description and address are sent as the literal text empty.
                    addDev(newDevUid.getText().toString(), newDevPin.getText().toString(), newDevPort.getText().toString(), "empty", "empty", "empty");
                }
            }
        } else {
            newDevUid.setError(Html.fromHtml("<font color='red'>" + getString(R.string.toast_invalid_UID) + "</font>"));
        }
    }

    /**
     * Used after the user accepts the permission request: only the UID is sent, with every other
     * field empty.
     */
    private void addDev(final String uid) {
        addDev(uid, "", "", "", "", "");
    }

    /**
     * Sends the device to the cloud in a background task, with its arguments in the order
     * cloudNewCam takes; any exception becomes -255. The result is handled on the main thread
     * after the wait dialog closes.
     */
    private void addDev(final String uid, final String psw, final String port, final String name, final String desc, final String address) {
        waitDialog.show();

        new AsyncTask<String, Integer, Integer>() {

            @Override
            protected Integer doInBackground(String... params) {
                int exitCode = 0;
                try {
                    // Create an HTTPS connection with the Web Cloud
                    WebCloudClient myClient = myApp.getHttpsClient();

                    // Add the new cam on the cloud
                    exitCode = myClient.cloudNewCam(params[0], params[1], params[2], params[3], params[4], params[5]);
                } catch (Exception e) {
                    exitCode = -255;
                }

                return exitCode;
            }

            @Override
            protected void onPostExecute(Integer result) {
                waitDialog.dismiss();

                switch (result) {
                    // The device is stored without PIN or port and saved with commit, and the
                    // screen closes.
                    case 1:

                        myApp.addDevice(newDevUid.getText().toString(), newDevType, null, null, null, null, null, false, false, null, null, true, null, true);

                        myApp.commit();
                        finish();
                        break;
                    case 0:
                        // Add device to local DB
                        Integer port = null;
                        // A port that does not parse as an integer leaves port null instead of
                        // failing the add.
                        if (newDevType != null && newDevType.regionMatches(true, 0, "nvr", 0, 3)) {
                            try {
                                port = Integer.parseInt(newDevPort.getText().toString());
                            } catch (NumberFormatException e) {
                            }
                        }
                        // UID, PIN and port are read again from the fields at this point, together
                        // with the current newDevType.
                        myApp.addDevice(newDevUid.getText().toString(), newDevType, newDevPin.getText().toString(), port, null, null, null, true, true, null, null, true, null, true);

                        CloudDevice dev = myApp.getDevice(newDevUid.getText().toString());
                        // The password is skipped for a host-AP insertion or when MyApplication
                        // does not return the device.
                        if (!insertCamInHostAp && dev != null)
                            dev.setPassword(newDevPin.getText().toString());

                        // The next screen receives the UID, the host-AP flag and the type; this
                        // one finishes, so back does not return here.
                        Intent intent = new Intent(activity, AddDeviceInfoActivity.class);
                        intent.putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID, newDevUid.getText().toString());
                        intent.putExtra(AddDeviceActivity.EXTRA_INSERT_CAM_IN_HOST_AP, insertCamInHostAp);
                        intent.putExtra(AddDeviceActivity.EXTRA_INSERT_DEV_TYPE, newDevType);
                        startActivity(intent);

                        finish();
                        break;
                    case -1:
                        // Server error
                        Toast.makeText(myApp, getString(R.string.toast_server_generic_error), Toast.LENGTH_LONG).show();
                        break;
                    case -2:
                    case -255:
                        // Failed connection
                        Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
                        break;
                    // Any other code leaves the screen open with no message.
                    default:
                        break;
                }
            }
        }.execute(uid, psw, port, name, desc, address);
    }

    /**
     * The chosen device comes back in onActivityResult under request code 1.
     */
    public void searchLan(View view) {
        Intent intent = new Intent(this, AddDeviceFoundActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Asks an external barcode scanner app for a QR code, with the result under request code 0.
     * When no app handles the action, startActivityForResult throws ActivityNotFoundException, and
     * the scanner's store page is opened instead.
     */
    public void readQr(View view) {
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            // Market
            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(marketIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // A scanned code only fills the field; it is checked when the field later loses
                // focus.
                String contents = intent.getStringExtra("SCAN_RESULT");
                newDevUid.setText(contents);
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // A device found on the LAN fills UID and PIN and records the host-AP flag; the
                // other ways of finding a UID are hidden.
                String uid = intent.getStringExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID);
                String psw = intent.getStringExtra(AddDeviceActivity.EXTRA_INSERT_CAM_PSW);
                insertCamInHostAp = intent.getBooleanExtra(AddDeviceActivity.EXTRA_INSERT_CAM_IN_HOST_AP, false);

                findViewById(R.id.buttonSearchLan).setVisibility(View.GONE);
                findViewById(R.id.buttonReadQr).setVisibility(View.GONE);
                findViewById(R.id.textViewUseQr).setVisibility(View.GONE);

                newDevUid.setText(uid);
                newDevPin.setText(psw);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Serves both the permission dialog and the connection-failure dialog. Positive, offered only
     * by the permission dialog, adds the device with the UID alone; negative closes the screen.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        askPermissionDialog.dismiss();

        if (which == DialogInterface.BUTTON_POSITIVE)
            addDev(this.newDevUid.getText().toString());
        else if (which == DialogInterface.BUTTON_NEGATIVE)
            finish();
    }

}
