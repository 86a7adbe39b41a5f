/*
 * Settings screen for one camera, picked by the intent's index extra or, if that is missing, by
 * the application's last used index. Each resume reads the power LED state on a background task,
 * enables or disables the controls from the result, and only then attaches the switch listener
 * that writes a changed LED value back. Format, factory reset and reboot each ask for confirmation
 * first. Format reports back through this activity's onSuccess and onError, while reset and reboot
 * run their own background tasks. The one shared progress dialog is shown before each device call
 * and dismissed when it ends, and the lite flavour gets a buy-full prompt instead of the LED
 * write, format, reset or reboot.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.utils.Utils;

/**
 * Implements the device listener so camera.format(activity) can report its outcome to onSuccess
 * and onError below.
 */
public class MiscellaneousSettingsActivity extends AppCompatActivity implements CloudDevice.DeviceOperationListener {

    /**
     * Holds this activity for the anonymous listeners and tasks, where plain this would refer to
     * the inner object.
     */
    private MiscellaneousSettingsActivity activity;
    private ActionBar actionBar;
    private ProgressDialog dialog;
    /**
     * powerLED caches the LED value last read or confirmed: 0 off, 1 on, -1 when the read failed;
     * camIndex selects the camera in myApp.
     */
    private int powerLED, camIndex;
    private SwitchCompat switchPowerLED;
    private Spinner spinnerRebootInterval, spinnerRebootOn, spinnerRebootType;
    private Camera camera;
    private MyApplication myApp;
    private Button resetButton, rebootButton, formatButton;
    private AlertDialog errorDialog, confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_miscellaneous_settings);

        Utils.lockScreenRotation(this);

        // -1 is the default that marks a missing extra.
        this.camIndex = getIntent().getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", -1);
        this.myApp = (MyApplication) this.getApplication();
        this.activity = this;
        if (this.camIndex < 0) {
            this.camIndex = myApp.getLastIndex();
        }
        this.camera = myApp.getCamera(this.camIndex);
        // Storing the index lets a later launch without the extra reopen this same camera.
        myApp.setLastIndex(this.camIndex);

        //Toolbar stuff
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.actionBar = getSupportActionBar();
        this.actionBar.setTitle(getString(R.string.title_miscellaneous_settings_activity));
        this.actionBar.setHomeButtonEnabled(false);
        this.actionBar.setDisplayHomeAsUpEnabled(false);
        // The up arrow ends up shown; its press is handled in onOptionsItemSelected.
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setSubtitle(camera.getName() + " - " + getString(R.string.camera));
        this.formatButton = (Button) findViewById(R.id.buttonFormatSD);
        this.resetButton = (Button) findViewById(R.id.buttonReset);
        this.rebootButton = (Button) findViewById(R.id.buttonReboot);
        this.switchPowerLED = (SwitchCompat) findViewById(R.id.switchPowerLED);

        this.dialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot close it while a device call runs; every path that
        // shows it dismisses it itself.
        this.dialog.setCancelable(false);
        this.dialog.setMessage(getString(R.string.please_wait));
        // This flavour hides reset, reboot and the LED switch with its label, but the format
        // button stays.
        if (myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD) {
            this.resetButton.setVisibility(View.GONE);
            this.rebootButton.setVisibility(View.GONE);
            this.switchPowerLED.setVisibility(View.GONE);
            findViewById(R.id.textViewSpinnerPowerLED).setVisibility(View.GONE);
        } else if (camera != null && camera.getFirmware() >= 5540) {
            findViewById(R.id.buttonRebootSettings).setVisibility(View.VISIBLE);
        }
    }

    private void load(){
        // Shown on the UI thread before the task starts and dismissed in onPostExecute.
        dialog.show();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

               // In this flavour the LED is never read, so powerLED keeps its earlier value (0 on
               // the first load) and the controls end up enabled.
               if(myApp.getFlavour() != MyApplication.AppFlavour.BITRONVIDEO_CLOUD)
                   powerLED=camera.getPowerLED();
               return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A failed read (-1) disables all four controls, the format button included, until
                // a later resume reads successfully.
                if(powerLED==-1){
                    errorDialog = (new AlertDialog.Builder(activity)).setPositiveButton(R.string.dialog_OK, null).create();
                    errorDialog.setMessage(getString(R.string.connection_error_check_and_retry));
                    errorDialog.setCancelable(true);
                    errorDialog.show();
                    switchPowerLED.setEnabled(false);
                    formatButton.setEnabled(false);
                    resetButton.setEnabled(false);
                    rebootButton.setEnabled(false);
                }else {
                    switchPowerLED.setEnabled(true);
                    formatButton.setEnabled(true);
                    resetButton.setEnabled(true);
                    rebootButton.setEnabled(true);
                    // Any value other than 0 or 1 leaves the switch where it was.
                    if(powerLED==0){
                        switchPowerLED.setChecked(false);
                    }else if(powerLED==1){
                        switchPowerLED.setChecked(true);
                    }
                }
                dialog.dismiss();
                // Attached only after setChecked above, so showing the read value does not trigger
                // a write; each resume replaces the previous listener.
                switchPowerLED.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
                            MyApplication.showAlertBuyFull(activity);
                            // Flips the switch back so it keeps showing the camera's value.
                            switchPowerLED.toggle();
                        } else {
                            // The LED write is sent only for cameras this account owns, and not
                            // when the switch only turns back to the camera's value after a failure.
                            if (camera.isMine() && (isChecked ? 1 : 0) != powerLED) {
                                dialog.show();
                                // Runs with the switch state as 1 or 0, the same value isChecked
                                // gives.
                                new AsyncTask<Integer, Void, Integer>() {

                                    @Override
                                    protected Integer doInBackground(Integer... params) {
                                        boolean result = camera.setPowerLED(params[0]);
                                        // Returns the requested value on success and -1 on
                                        // failure; for example turning the LED on successfully
                                        // returns 1.
                                        return (result ? params[0] : -1);
                                    }

                                    @Override
                                    protected void onPostExecute(Integer confirmedValue) {
                                        if (confirmedValue != -1) {
                                            // Caching the confirmed value makes the comparison in
                                            // the listener match the camera again.
                                            powerLED = confirmedValue;
                                            dialog.dismiss();
                                        } else {
                                            dialog.dismiss();
                                            Toast.makeText(myApp, getString(R.string.set_settings_error), Toast.LENGTH_LONG).show();
                                            // Reverting re-enters the listener with isChecked
                                            // equal to powerLED, so no second write follows.
                                            switchPowerLED.toggle();
                                        }
                                    }
                                }.execute((switchPowerLED.isChecked()) ? 1 : 0);
                            }
                        }
                    }


                });
            }
        }.execute();
    }

    public void onResume(){
        // load runs on every resume, so coming back to this screen re-reads the LED and resets the
        // controls.
        load();
        super.onResume();
    }

    protected void onStop() {
        // Closes the wait dialog when the screen stops, even if a task is still running.
        if (dialog != null) {
            dialog.dismiss();
        }

        super.onStop();
    }

    protected void onDestroy() {
        // Dismisses each dialog this activity may still be showing so none outlives it.
        if (this.dialog != null)
            this.dialog.dismiss();
        if (errorDialog != null)
            errorDialog.dismiss();
        if(confirmDialog!=null)
            confirmDialog.dismiss();

        super.onDestroy();
    }

    /**
     * Takes a View so it can be bound as a button click handler; the result arrives later in
     * onSuccess or onError.
     */
    public void format(View view){
        if(myApp.getFlavour()== MyApplication.AppFlavour.NORBERO_CLOUD_LITE){
            MyApplication.showAlertBuyFull(this.activity);
        }else{
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Every button closes the confirmation first.
                    confirmDialog.dismiss();
                    // Only the positive button proceeds; the neutral one serves as cancel and just
                    // closes.
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked

                            dialog.show();
                            //format sd
                            camera.format(activity);
                            break;
                    }
                }
            };

            // Built anew on each click; the listener reads the field, so it always dismisses the
            // dialog it was attached to.
            confirmDialog=new AlertDialog.Builder(this).create();
            confirmDialog.setCancelable(true);
            confirmDialog.setMessage(getString(R.string.confirm_format));
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_OK), dialogClickListener);
            confirmDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_cancel), dialogClickListener);
            confirmDialog.show();
        }
    }
    /**
     * Dismisses the dialog shown when the format was confirmed; the messages are format-specific
     * since format is the only call here that uses this listener.
     */
    @Override
    public void onSuccess() {
        dialog.dismiss();
        Toast.makeText(myApp, getString(R.string.format_sd_ok), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError() {
        dialog.dismiss();
        Toast.makeText(myApp, getString(R.string.format_sd_error), Toast.LENGTH_LONG).show();
    }
    /**
     * Same confirm-then-act flow as format, but the reset runs in its own task instead of through
     * the listener callbacks.
     */
    public void factoryReset(View view){
        if(myApp.getFlavour()== MyApplication.AppFlavour.NORBERO_CLOUD_LITE){
            MyApplication.showAlertBuyFull(this.activity);
        }else{

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    confirmDialog.dismiss();

                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked

                            dialog.show();
                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... params) {

                                    // Blocking camera call, kept off the UI thread.
                                    return camera.factoryReset();
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {
                                    if(success==true){
                                        Toast.makeText(myApp, getString(R.string.factory_reset_ok), Toast.LENGTH_LONG).show();
                                    }else{
                                        // A failure gets a dialog the user must close, while
                                        // success only shows a toast.
                                        errorDialog=(new AlertDialog.Builder(activity)).setPositiveButton(R.string.dialog_OK, null).create();
                                        errorDialog.setMessage(getString(R.string.factory_reset_error));
                                        errorDialog.setCancelable(true);
                                        errorDialog.show();
                                    }
                                    dialog.dismiss();
                                }
                            }.execute();
                            break;
                    }
                }
            };

            confirmDialog=new AlertDialog.Builder(this).create();
            confirmDialog.setCancelable(true);
            confirmDialog.setMessage(getString(R.string.confirm_factory_reset));
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_OK), dialogClickListener);
            confirmDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_cancel), dialogClickListener);
            confirmDialog.show();
        }
    }

    /**
     * Same flow as factoryReset, with camera.reboot() as the blocking call.
     */
    public void reboot(View view){

        if(myApp.getFlavour()== MyApplication.AppFlavour.NORBERO_CLOUD_LITE){
            MyApplication.showAlertBuyFull(this.activity);
        }else{

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    confirmDialog.dismiss();
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked

                            dialog.show();
                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... params) {

                                    return camera.reboot();
                                }

                                @Override
                                protected void onPostExecute(Boolean success) {

                                    if(success){
                                        Toast.makeText(myApp, getString(R.string.reboot_ok), Toast.LENGTH_LONG).show();
                                    }else{
                                        errorDialog=(new AlertDialog.Builder(activity)).setPositiveButton(R.string.dialog_OK, null).create();
                                        errorDialog.setMessage(getString(R.string.reboot_error));
                                        errorDialog.setCancelable(true);
                                        errorDialog.show();
                                    }
                                    dialog.dismiss();
                                }
                            }.execute();
                            break;
                    }
                }
            };

            confirmDialog=new AlertDialog.Builder(this).create();
            confirmDialog.setCancelable(true);
            confirmDialog.setMessage(getString(R.string.confirm_reboot));
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_OK), dialogClickListener);
            confirmDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_cancel), dialogClickListener);
            confirmDialog.show();
        }
    }

    public void rebootSettings(View view) {
        Intent i = new Intent(this, RebootSettingsActivity.class);
        // Forwards camIndex under the same extra key so the next screen opens the same camera.
        i.putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", this.camIndex);
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = false;

        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                eventConsumed = true;
                break;
            default:
                eventConsumed = super.onOptionsItemSelected(item);
                break;
        }

        return eventConsumed;
    }
}
