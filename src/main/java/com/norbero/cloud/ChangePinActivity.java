/*
 * Lets the user enter or change a stored cloud device's PIN, or set its port, and edit its name,
 * position, description and camera/NVR type. onCreate resolves the device from intent extras and
 * picks a mode: insert (one PIN box, with the type fetched online by checkDevType), set-port, or
 * plain PIN change. changePassword validates the boxes and then does one of two things. It either
 * asks the device to change its password, with the answer coming back through onSuccess or onError
 * as a DeviceOperationListener, or it stores the new PIN directly. The PIN paths save the record
 * with myApp.addDevice followed by myApp.commit, push the change to the web cloud when online, and
 * reopen MainActivity.
 */
package com.norbero.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.net.WebCloudClient;
import com.norbero.utils.Utils;

public class ChangePinActivity extends AppCompatActivity implements DialogInterface.OnClickListener,
                                                                                                                                                 CloudDevice.DeviceOperationListener {

        /**
         * Boolean extra. When true, the screen edits the port instead of the PIN, and choosing the
         * NVR type shows the port box.
         */
        public static final String EXTRA_SET_PORT="it.csp.urmetplayer.SET_PORT";
        /**
         * Boolean extra. When true, the PIN is being inserted rather than changed, so there is
         * only one PIN box, no confirmation, and the device type is looked up online.
         */
        public static final String EXTRA_NOT_CHANGE_BUT_INSERT = "it.csp.urmetplayer.NOT_CHANGE_BUT_INSERT";

        private EditText oldPin;
        private EditText newPin;
        private EditText confirmNewPin;
        private EditText newPort;
        private EditText editName;
        private EditText editPosition;
        private EditText editDescription;
        private Spinner spinnerDevType;
        private ActionBar actionBar;
        private boolean justInsert;
        private boolean setPort;
        /**
         * Index taken from the intent, or -1 when none was passed. At -1 the device is found by
         * UID, and changePassword always saves it locally instead of going through onSuccess.
         */
        private int camIndex;
        private CloudDevice device;
        private ProgressDialog waitDialog;
        private AlertDialog changeResult;
        /**
         * True when the old PIN must be given and the device itself is asked to change its
         * password. False when the new PIN is simply stored.
         */
        private boolean change;
        private boolean isNvr;
        /**
         * Kept so the anonymous AsyncTasks, where this is the task, can build intents for
         * MainActivity.
         */
        private Activity activity;
        private MyApplication myApp;

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_change_pin);
                Utils.lockScreenRotation(this);
                Intent intent = getIntent();
                // The key for the index is given literally here, not through a constant.
                this.camIndex = intent.getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", -1);
                this.justInsert = intent.getBooleanExtra(EXTRA_NOT_CHANGE_BUT_INSERT, false);
                this.setPort = intent.getBooleanExtra(EXTRA_SET_PORT, false);
                activity = this;
                myApp = (MyApplication) getApplication();

                if(camIndex<0)
                    {
                      // An empty UID selects the device at myApp.getLastIndex(). Any other UID is
                      // looked up directly.
                      String devUid = intent.getStringExtra(AddDeviceActivity.EXTRA_INSERT_CAM_UID);
                      if(devUid.equals(""))
                          device = myApp.getDevice(myApp.getLastIndex());
                      else
                          device = myApp.getDevice(devUid);
                    }
                  else
                  {
                      device = myApp.getDevice(camIndex);
                  }

                // Nothing can be edited without a device, so the screen closes before any view is
                // bound.
                if (device == null) {
                        finish();
                        return;
                }

            this.isNvr = device instanceof Nvr;
            this.oldPin = (EditText) findViewById(R.id.editTextChangeOldPin);
            this.newPin = (EditText) findViewById(R.id.editTextChangeNewPin);
            this.confirmNewPin = (EditText) findViewById(R.id.editTextChangeConfirmNewPin);
            this.newPort = (EditText) findViewById(R.id.editTextChangePort);
            this.editName = (EditText) findViewById(R.id.editTextCamName);
            this.editPosition = (EditText) findViewById(R.id.editTextCamPosition);
            this.editDescription = (EditText) findViewById(R.id.editTextCamDescription);

            // SETTAGGIO DELLE CASELLE NOME, POSIZIONE E DESCRIZIONE
            this.editName.setText(!device.getUID().equals(device.getName()) ? device.getName() : "");
            // The name box, filled just above, stays empty when the stored name equals the UID, so
            // the user is not shown the UID as a name.
            this.editPosition.setText(device.getPosition());
            this.editDescription.setText(device.getDescription());

            // SETTAGGIO DELLA VISIBILITA' DELLA VECCHIA PSW
            if (device.getState() ==  Device.State.WRONG_PASSWORD) {
                    // With a wrong stored password the old PIN cannot be checked, so its box is
                    // hidden and the new PIN will be stored without asking the device.
                    oldPin.setVisibility(View.GONE);
                    this.change = false;
            } else if (device.isLan() && !device.isOnWebDb() &&
                    device.getState() != Device.State.READY) {
                    // A LAN device that is not on the web DB and not READY is handled the same
                    // way: no old PIN, direct store.
                    oldPin.setVisibility(View.GONE);
                    this.change = false;
            } else {
                    // In every other state the device must confirm the change, which needs the old
                    // PIN.
                    this.change = true;
            }

            // One non-cancelable dialog is reused around every device and network operation on
            // this screen.
            this.waitDialog = new ProgressDialog(this);
            waitDialog.setCancelable(false);
            waitDialog.setMessage(getString(R.string.please_wait));

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            // The up arrow is shown. Tapping it is handled by onOptionsItemSelected, which closes
            // the screen without saving.
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (isNvr) {
                    actionBar.setSubtitle(device.getName() + " - " + getString(R.string.nvr));
            } else {
                    actionBar.setSubtitle(device.getName() + " - " + getString(R.string.camera));
            }

            // Position 0 is camera and position 1 is NVR. changePassword and onSuccess turn the
            // position into the stored type string.
            spinnerDevType = Utils.initSpinner(this,R.id.spinnerDevType,new String[]{getString(R.string.camera),getString(R.string.nvr)});
            // Only in port mode does the type choice show or hide the port box.
            if(setPort)
              spinnerDevType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            // The port field is only shown for NVRs
                            if(pos == 1)newPort.setVisibility(View.VISIBLE); else newPort.setVisibility(View.GONE);
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                });
            Utils.updateSpinner(spinnerDevType,device instanceof  Nvr? 1:0,true);

            if (justInsert) {
                    actionBar.setTitle(R.string.title_change_pin_activity_insert);
                    newPin.setHint(R.string.pin_insert);
                    confirmNewPin.setVisibility(View.GONE);
                    // Pointing confirmNewPin at newPin makes changePassword compare the box with
                    // itself, so the match check always passes with a single entry.
                    confirmNewPin = newPin;
                    findViewById(R.id.textViewDevType).setVisibility(View.VISIBLE);
                    spinnerDevType.setVisibility(View.VISIBLE);
                    editName.setEnabled(true);
                    editName.setVisibility(View.VISIBLE);
                    editPosition.setEnabled(true);
                    editPosition.setVisibility(View.VISIBLE);
                    editDescription.setEnabled(true);
                    editDescription.setVisibility(View.VISIBLE);
                    // Fetches the device type stored online. If one comes back, it overrides the
                    // spinner and locks it.
                    checkDevType();
            } else if(setPort)
            {
                    // Port mode hides all three PIN boxes, leaving only the port and the
                    // descriptive fields.
                    oldPin.setVisibility(View.GONE);
                    newPin.setVisibility(View.GONE);
                    confirmNewPin.setVisibility(View.GONE);
                    newPort.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Handles the confirm action. Port mode runs first, and outside insert mode it ends there.
         * Otherwise the PIN boxes are validated and the change or direct-store path is taken.
         */
        public void changePassword(View view)
            {
                if(setPort)
                {
                    final String portString = newPort.getText().toString();
                    try {
                        // The camera type is "tlc". For an NVR, the device's own type is kept when
                        // it starts with "nvr" in any case (for example "NVR16" stays "NVR16");
                        // otherwise plain "nvr" is used.
                        String devType="tlc";
                        if(spinnerDevType.getSelectedItemPosition()!=0){
                            if(device.getDeviceType().regionMatches(true,0,"nvr",0,3))
                                devType=device.getDeviceType();
                            else devType="nvr";
                        }
                        // If the text is not a whole number, parseInt throws and the local save
                        // below is skipped.
                        int port = Integer.parseInt(portString);
                        // Passes null for the PIN and the parsed port.
                        myApp.addDevice(device.getUID(),devType,null,port, editName.getText().toString(), editDescription.getText().toString(), editPosition.getText().toString(), device.isAuthorized(),  device.isMine(), device.isInvited(), device.getAcl(), null, null, device.isInAppLite());
                        myApp.commit();

                    } catch (NumberFormatException e) {

                    }

                    // The cloud update runs off the UI thread. When offline it is skipped and
                    // counts as success, and only a thrown exception shows the connection-error
                    // toast.
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {


                                try {
                                        if (!myApp.isOffline()) {
                                                WebCloudClient myClient=myApp.getHttpsClient();
                                                myClient.cloudUpdateCamOrThrow(device.getUID(),"0x15",portString);
                                                }
                                        return true;
                                } catch (Exception e) {
                                        return false;
                                }
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                                if (result == false) {
                                        Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
                                }
                        }
                }.execute();

                    // Outside insert mode the port change ends the screen here. In insert mode
                    // control falls through to the PIN checks below.
                    if(!justInsert)
                    {
                        waitDialog.show();
                        device.miniReload();
                                          waitDialog.dismiss();
                        finish();
                        return;
                    }

                }
                // On a mismatch the confirm box gets a red error message and nothing else happens.
                if (!newPin.getText().toString().equals(confirmNewPin.getText().toString())){
                        confirmNewPin.setError(Html.fromHtml("<font color='red'>" + getString(R.string.pin_repeat_wrong) + "</font>"));
                }else if (!Utils.checkEditTextPin(this, newPin)) {
                }else{
                        if (change) {

                                // All three boxes must pass Utils.checkEditText. The device then
                                // answers through onSuccess or onError, and both of them close the
                                // wait dialog.
                                if(Utils.checkEditText(this,oldPin)&&Utils.checkEditText(this,newPin)&& Utils.checkEditText(this,confirmNewPin)) {
                                waitDialog.show();
                                device.changePassword(oldPin.getText().toString(), newPin.getText().toString(), this);
                            }

                        } else {
                                // Set directly, without the device's answer; a change is stored
                                // by onSuccess once the device has taken it.
                                myApp.savePasswordForDevice(device.getUID(),newPin.getText().toString());
                                device.setPassword(newPin.getText().toString());
                                // Reads as (LAN and not on web DB) or camIndex == -1. Those
                                // devices are saved right here; all others continue to onSuccess,
                                // which reports the new PIN to the cloud.
                                if (device.isLan() && (!device.isOnWebDb()) || camIndex == -1) {
                                        // Read on the UI thread so the background task does not
                                        // touch the views.
                                        final String nameStr = editName.getText().toString();
                                        final String descStr = editDescription.getText().toString();
                                        final String posStr = editPosition.getText().toString();

                                        Toast.makeText(this, getString(R.string.pin_change_success), Toast.LENGTH_SHORT).show();
                                        waitDialog.show();
                                        device.miniReload();

                                        String devType="tlc";
                                        if(spinnerDevType.getSelectedItemPosition()!=0){
                                            if(device.getDeviceType().regionMatches(true,0,"nvr",0,3))
                                                devType=device.getDeviceType();
                                            else devType="nvr";
                                        }
                                        // Stores the new PIN with the chosen type. The last
                                        // argument is true here, while the port path passes the
                                        // device's own value.
                                        myApp.addDevice(device.getUID(),devType, newPin.getText().toString(), null, editName.getText().toString(), editDescription.getText().toString(), editPosition.getText().toString(), device.isAuthorized(),  device.isMine(), device.isInvited(), device.getAcl(), null, null, true);
                                        myApp.commit();
                                        // Registers the device with cloudNewCam only when online
                                        // and not yet on the web DB. Otherwise the dialog closes
                                        // and MainActivity opens at once.
                                        if (!myApp.isOffline() && !device.isOnWebDb())
                                        new AsyncTask<Void, Void, Void>() {
                                                @Override
                                                protected Void doInBackground(Void... params) {
                                                        try {
                                                                WebCloudClient myClient=myApp.getHttpsClient();
                                                                // A non-negative result from cloudNewCam marks the
                                                                // device as on the web DB. A failure is ignored, and
                                                                // the screen still moves on to MainActivity.
                                                                if ((myClient.cloudNewCam(device.getUID(), device.getPassword(), ""+device.getPort(), nameStr, descStr, posStr)) >= 0) {
                                                                        device.setOnWebDb(true);
                                                                }
                                                        } catch (Exception e) {
                                                        }

                                                        return null;
                                                }

                                                @Override
                                                protected void onPostExecute(Void result) {
                                                        waitDialog.dismiss();
                                                        Intent intent = new Intent(activity, MainActivity.class);
                                                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing
                                                        // MainActivity forward and removes the activities
                                                        // above it, this one included.
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(intent);
                                                        finish();
                                                }
                                        }.execute();
                                        else {
                                                waitDialog.dismiss();
                                                Intent intent = new Intent(activity, MainActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                finish();
                                        }
                                } else onSuccess();
                        }
                }
        }

        /**
         * Reached when the device accepts changePassword, and also called directly for devices
         * already on the web DB whose PIN was stored locally. It saves the PIN and updates the
         * cloud in the background. Then, on the UI thread, it reloads the device, saves the full
         * record and returns to MainActivity.
         */
        @Override
        public void onSuccess() {
                Toast.makeText(this, getString(R.string.pin_change_success), Toast.LENGTH_SHORT).show();
                waitDialog.show();
                // The PIN is read before the task starts because doInBackground must not read
                // views.
                final String newPinString = newPin.getText().toString();

                new AsyncTask<String, Integer, Boolean>() {
                        @Override
                        protected Boolean doInBackground(String... params) {

                                try {
                                        // The PIN is saved before the cloud call, so a network
                                        // failure does not lose it.
                                        myApp.savePasswordForDevice(device.getUID(),newPinString);
                                        if (!myApp.isOffline()) {
                                                WebCloudClient myClient=myApp.getHttpsClient();
                                                myClient.cloudUpdateCamOrThrow(device.getUID(),"0x11",device.getPassword());//new pin
                                        }
                                } catch (Exception e) {
                                        return false;
                                }

                                return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                                // A connection failure only shows a toast. The reload and local
                                // save below still run.
                                if (result == false) {
                                    Toast.makeText(myApp, getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
                                }
                                device.miniReload();
                                waitDialog.dismiss();
                                String devType="tlc";
                                if(spinnerDevType.getSelectedItemPosition()!=0){
                                        if(device.getDeviceType().regionMatches(true,0,"nvr",0,3))
                                                devType=device.getDeviceType();
                                        else devType="nvr";
                                }
                                myApp.addDevice(device.getUID(),devType, newPinString, null, editName.getText().toString(), editDescription.getText().toString(), editPosition.getText().toString(), device.isAuthorized(),  device.isMine(), device.isInvited(), device.getAcl(), null, null, true);
                                myApp.commit();
                                Intent intent = new Intent(activity, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                        }
                }.execute();

        }

        /**
         * The device rejected or failed the change. A modal dialog reports it, and the screen
         * stays open for another try.
         */
        @Override
        public void onError() {
                waitDialog.dismiss();
                changeResult = new AlertDialog.Builder(this).create();
                changeResult.setCancelable(false);
                // The OK button calls onClick, which only dismisses the dialog.
                changeResult.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_OK), this);
                changeResult.setMessage(getString(R.string.pin_change_error));
                changeResult.show();
        }


        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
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


        /**
         * Asks the cloud which device type is registered for this UID, showing the wait dialog
         * until the answer arrives.
         */
        public void checkDevType() {
                waitDialog.show();
                new AsyncTask<String, Integer, Integer>() {
                        // Set in doInBackground and read in onPostExecute. It stays null when the
                        // exit code is negative or the call throws.
                        String newDevType;
                        @Override
                        protected Integer doInBackground(String... params) {


                                try {
                                        WebCloudClient myClient=myApp.getHttpsClient();
                                        CheckUidResult res=myClient.cloudCheckUid(device.getUID());
                                        if(res.getExitCode()>=0)
                                            newDevType=res.getDevType();
                                        // The exit code is returned, but onPostExecute only looks
                                        // at newDevType.
                                        return res.getExitCode();
                                } catch (Exception e) {
                                        // Any exception is reported as -255, which leaves
                                        // newDevType null.
                                        return -255;
                                }

                        }
                        @Override
                        protected void onPostExecute(Integer result) {
                            // A known type selects NVR when it starts with "nvr" in any case, and
                            // camera otherwise. It then locks the spinner. Without a type, the
                            // spinner stays editable.
                            if(newDevType!=null)
                            {
                                if(newDevType.regionMatches(true,0,"nvr",0,3))spinnerDevType.setSelection(1);
                                else spinnerDevType.setSelection(0);
                                spinnerDevType.setEnabled(false);
                            }

                            waitDialog.dismiss();

                        }
                }.execute();

        }

}
