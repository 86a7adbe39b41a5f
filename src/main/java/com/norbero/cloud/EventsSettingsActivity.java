/*
 * Shows and edits a camera's event settings: motion sensitivity and alarm input options from the
 * camera's general settings, plus output, PIR and audio options that are read separately. onCreate
 * resolves the camera by intent index or last index, picks the Lite or Full layout section and
 * fills the general spinners. Each onResume calls load, which fetches the event settings in the
 * background, but only outside the Lite flavour and on cameras not reporting isFirmware_4255.
 * Applying is a two-step chain: applySettings sends the general settings with this activity as
 * listener, then onSuccess writes the event settings in the background and finishes on success,
 * while onError reports failure and also finishes.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.EventSettings;
import com.norbero.cloudsdk.Settings;
import com.norbero.interfaces.ActivityWithSettings;
import com.norbero.utils.Utils;
import com.norbero.view.SeekBarWithValues;

public class EventsSettingsActivity extends AppCompatActivity implements ActivityWithSettings, CloudDevice.DeviceOperationListener {
    private MyApplication myApp;
    private Camera camera;
    /**
     * General camera settings cached on the Camera; they are also returned through getSettings for
     * the ActivityWithSettings interface.
     */
    private Settings settings;
    /**
     * Null until load succeeds, and it stays null when the read fails.
     */
    private EventSettings eventSettings;
    private int camIndex;
    private ActionBar actionBar;
    private EventsSettingsActivity activity;
    private Spinner spinnerMotionDetection;
    private Spinner spinnerGpinState;
    private Spinner spinnerGpinEvent;
    /**
     * This spinner and spinnerGpinGpout are assigned only in the Full layout and stay null in the
     * Lite flavour; load and onSuccess skip them there.
     */
    private Spinner spinnerMotionGpout;
    private Spinner spinnerGpinGpout;
    private ProgressDialog dialog;
    private Spinner spinnerPirEvent;
    private Spinner spinnerPirGpout;
    private Spinner spinnerAudioEvent;
    private Spinner spinnerAudioGpout;
    private SeekBarWithValues seekBarPirSensitivity;
    private SeekBarWithValues seekBarAudioThreshold;
    private Button buttonApplySettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_settings);

        Utils.lockScreenRotation(this);

        // get extras (camera index)
        Intent myLocalIntent = getIntent();
        // A value of -1 means the extra is missing and triggers the fallback to the last index.
        camIndex = myLocalIntent.getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", -1);

        // take the Application instance
        myApp = (MyApplication) getApplication();
        activity = this;

        // if no index was passed, take the last session index
        if (camIndex < 0) {
            camIndex = myApp.getLastIndex();
        }

        // take the camera
        camera = myApp.getCamera(camIndex);
        myApp.setLastIndex(camIndex);

        // take the camera settings
        settings = camera.getSettings();

        // set up title and sub-title of the activity
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_events_settings_activity));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(camera.getName() + " - " + getString(R.string.camera));

        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.please_wait));

        // initialize the view components
        if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
            findViewById(R.id.relativeLayoutEventsSettingsFull).setVisibility(View.GONE);
            findViewById(R.id.relativeLayoutEventsSettingsLite).setVisibility(View.VISIBLE);
            buttonApplySettings = (Button) findViewById(R.id.buttonApplyl);
            spinnerMotionDetection = Utils.initSpinner(this, R.id.spinnerMotionDetectionl, R.array.motion_detection_array);
            spinnerGpinState = Utils.initSpinner(this, R.id.spinnerGPINStatel, R.array.gpin_default_state_array);
            spinnerGpinEvent = Utils.initSpinner(this, R.id.spinnerGPINEventl, R.array.gpin_event_array);
        } else {
            buttonApplySettings = (Button) findViewById(R.id.buttonApply);
            spinnerMotionDetection = Utils.initSpinner(this, R.id.spinnerMotionDetection, R.array.motion_detection_array);
            spinnerGpinState = Utils.initSpinner(this, R.id.spinnerGPINState, R.array.gpin_default_state_array);
            spinnerGpinEvent = Utils.initSpinner(this, R.id.spinnerGPINEvent, R.array.gpin_event_array);
            spinnerMotionGpout = Utils.initSpinner(this, R.id.spinnerMotionGPOUT, R.array.activate_gpout_array);
            spinnerGpinGpout = Utils.initSpinner(this, R.id.spinnerGPINGPOUT, R.array.activate_gpout_array);
        }
        // Starts disabled and is enabled at the end of onCreate only when the camera is the user's
        // own.
        buttonApplySettings.setEnabled(false);

        // These three values come from the general settings already in memory, so they are filled
        // at once; the event-specific views wait for load.
        Utils.updateSpinner(spinnerMotionDetection, settings.motionSensitivity, camera.isMine());
        Utils.updateSpinner(spinnerGpinState, settings.gpinIdle, camera.isMine());
        Utils.updateSpinner(spinnerGpinEvent, settings.gpinEvent, camera.isMine());



        // Looked up the same way in both flavours; in Lite they are never filled, because load
        // skips the fetch.
        spinnerPirEvent = Utils.initSpinner(this, R.id.spinnerPirEvents, R.array.gpin_event_array);
        spinnerPirGpout = Utils.initSpinner(this, R.id.spinnerPirGpout, R.array.activate_gpout_array);
        spinnerAudioEvent = Utils.initSpinner(this, R.id.spinnerAudioEvents, R.array.gpin_event_array);
        spinnerAudioGpout = Utils.initSpinner(this, R.id.spinnerAudioGpout, R.array.activate_gpout_array);
        seekBarPirSensitivity = (SeekBarWithValues) findViewById(R.id.seekBarPirSensitivity);
        seekBarAudioThreshold = (SeekBarWithValues) findViewById(R.id.seekBarAudioThreshold);
        if(camera.isMine()) {
            buttonApplySettings.setEnabled(true);
        }
    }

    private void load() {
        // When the camera reports isFirmware_4255 or the flavour is Lite, no fetch runs, the views
        // keep their layout defaults and no dialog is shown.
        if (!camera.isFirmware_4255() && myApp.getFlavour() != MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
            dialog.show();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Blocking camera call kept off the UI thread; its result reaches
                    // onPostExecute through the field.
                    eventSettings = camera.getEventSettings();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (eventSettings != null) {
                        // Each option is a two-entry spinner with position 1 for true and 0 for
                        // false, matching the == 1 checks in onSuccess.
                        Utils.updateSpinner(spinnerMotionGpout, (eventSettings.isMotionGpout() ? 1 : 0), camera.isMine());
                        Utils.updateSpinner(spinnerGpinGpout, (eventSettings.isGpinGpout() ? 1 : 0), camera.isMine());
                        Utils.updateSpinner(spinnerPirEvent, (eventSettings.isPirEnabled() ? 1 : 0), camera.isMine());
                        Utils.updateSpinner(spinnerPirGpout, (eventSettings.isPirGpout() ? 1 : 0), camera.isMine());
                        Utils.updateSpinner(spinnerAudioEvent, (eventSettings.isAudioEnabled() ? 1 : 0), camera.isMine());
                        Utils.updateSpinner(spinnerAudioGpout, (eventSettings.isAudioGpout() ? 1 : 0), camera.isMine());
                        // The seek bars show the camera values in every case but are enabled only
                        // for the owner, as is apply again after a failed read.
                        if (camera.isMine()) {
                            seekBarPirSensitivity.setEnabled(true);
                            seekBarAudioThreshold.setEnabled(true);
                            buttonApplySettings.setEnabled(true);
                        }
                        seekBarPirSensitivity.setValue(eventSettings.getPirSensitivity());
                        seekBarAudioThreshold.setValue(eventSettings.getAudioThreshold());
                    } else {
                        // A failed read disables every event control and the apply button, so
                        // values that were never read from the camera cannot be sent back.
                        spinnerMotionGpout.setEnabled(false);
                        spinnerGpinGpout.setEnabled(false);
                        spinnerPirEvent.setEnabled(false);
                        spinnerPirGpout.setEnabled(false);
                        spinnerAudioEvent.setEnabled(false);
                        spinnerAudioGpout.setEnabled(false);
                        seekBarPirSensitivity.setEnabled(false);
                        seekBarAudioThreshold.setEnabled(false);
                        buttonApplySettings.setEnabled(false);
                        AlertDialog alertDialog = new AlertDialog.Builder(activity).setPositiveButton(R.string.dialog_OK, null).create();
                        alertDialog.setMessage(getString(R.string.get_settings_error));
                        alertDialog.setCancelable(true);
                        alertDialog.show();
                    }
                    dialog.dismiss();

                }
            }.execute();
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so returning from the email settings screen reads the event
        // settings again.
        load();
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Click handler for the apply button. Only the motion sensitivity and the two alarm-input
     * spinners are taken from the screen; every other argument is the cached value, with null and
     * an empty string in two positions.
     */
    public void applySettings(View view) {
        dialog.show();
        if(camera.isMine()) {
            // When either gpinIdle or gpinEvent is -1, the overload without the two alarm-input
            // values is used.
            if(settings.gpinIdle != -1 && settings.gpinEvent != -1) {
                camera.setSettings(settings.quality, settings.orientation, settings.recType, spinnerMotionDetection.getSelectedItemPosition(), null, "",
                        settings.wifiEnc, settings.wifiType, settings.nightExposureStatus, settings.nightExposureValue,
                        settings.icr, settings.gpout, spinnerGpinState.getSelectedItemPosition(), spinnerGpinEvent.getSelectedItemPosition(), this);
            } else {
                camera.setSettings(settings.quality, settings.orientation, settings.recType, spinnerMotionDetection.getSelectedItemPosition(), null, "",
                        settings.wifiEnc, settings.wifiType, settings.nightExposureStatus, settings.nightExposureValue,
                        settings.icr, settings.gpout,this);
            }
        } else {
            // Other users' cameras skip the camera write and go straight to the success step.
            onSuccess();
        }
    }

    /**
     * Second step of the apply chain: the camera listener calls it after the general settings are
     * written, or applySettings calls it directly for cameras that are not the user's.
     */
    @Override
    public void onSuccess() {
        if (!camera.isFirmware_4255() && myApp.getFlavour() != MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
            if(camera.isMine()) {
                // The selections are read on the UI thread into final copies before the task
                // starts, and the background step uses only these copies.
                final int selectedSpinnerMotionGpout = spinnerMotionGpout.getSelectedItemPosition();
                final int selectedSpinnerGpinGpout = spinnerGpinGpout.getSelectedItemPosition();
                final int selectedSpinnerPirEvent = spinnerPirEvent.getSelectedItemPosition();
                final int selectedSpinnerPirGpout = spinnerPirGpout.getSelectedItemPosition();
                final int selectedSpinnerAudioEvent = spinnerAudioEvent.getSelectedItemPosition();
                final int selectedSpinnerAudioGpout = spinnerAudioGpout.getSelectedItemPosition();
                final int pirSensitivity = seekBarPirSensitivity.getValue();
                final int audioThreshold = seekBarAudioThreshold.getValue();
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Each spinner position turns back into a boolean through == 1; for
                        // example, PIR event at position 1 sends true and at position 0 sends
                        // false. The returned boolean decides between finishing and onError.
                        return camera.setEventSettings(selectedSpinnerMotionGpout == 1, selectedSpinnerGpinGpout == 1,
                                selectedSpinnerPirEvent == 1, selectedSpinnerPirGpout == 1, pirSensitivity,
                                selectedSpinnerAudioEvent == 1, selectedSpinnerAudioGpout == 1, audioThreshold);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            dialog.dismiss();
                            finish();
                        } else {
                            onError();
                        }
                    }

                }.execute();
            }
        } else {
            // In the Lite flavour, or on cameras reporting isFirmware_4255, there are no event
            // settings to write, so the general write alone completes the apply.
            dialog.dismiss();
            finish();
        }
    }

    @Override
    public void onError() {
        dialog.dismiss();
        Toast.makeText(myApp,  getString(R.string.set_settings_error), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Shared click handler for the four email-settings buttons: the clicked view's id picks the
     * event type extra, and any other id starts nothing. Cameras reporting isFirmware_4255 only
     * get a toast.
     */
    public void emailSettings(View view) {
        if (camera.isFirmware_4255()) {
            Toast.makeText(myApp, getString(R.string.required_new_firmware), Toast.LENGTH_LONG).show();
        } else {
            Intent myLocalIntent = new Intent(this, EventEmailSettingsActivity.class);
            myLocalIntent.putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", camIndex);
            int id = view.getId();
            if (id == R.id.buttonMotionEmailSettings) {
                myLocalIntent.putExtra(EventEmailSettingsActivity.EXTRA_EVENT_TYPE, EventEmailSettingsActivity.EVENT_TYPE_MOTION);
            } else if (id == R.id.buttonGpinEmailSettings) {
                myLocalIntent.putExtra(EventEmailSettingsActivity.EXTRA_EVENT_TYPE, EventEmailSettingsActivity.EVENT_TYPE_ALARM_IN);
            } else if (id == R.id.buttonPirEmailSettings) {
                myLocalIntent.putExtra(EventEmailSettingsActivity.EXTRA_EVENT_TYPE, EventEmailSettingsActivity.EVENT_TYPE_PIR);
            } else if (id == R.id.buttonAudioEmailSettings) {
                myLocalIntent.putExtra(EventEmailSettingsActivity.EXTRA_EVENT_TYPE, EventEmailSettingsActivity.EVENT_TYPE_AUDIO);
            } else {
                return;
            }
            startActivity(myLocalIntent);
        }
    }

    /**
     * Returns the general settings object cached in onCreate.
     */
    @Override
    public Settings getSettings() {
        return settings;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }
}
