/*
 * Lets the user view and change a camera's reboot settings: reboot on IP change and an optional
 * scheduled reboot. onCreate picks the camera from the intent index or the application's last
 * index, builds the spinners and wires their listeners. Each onResume calls load, which fetches
 * the settings on a background task and fills the controls, or shows an error and disables them.
 * showHide keeps the visible controls in step with the schedule switch and type, and applySettings
 * sends the controls' values plus the hour and minute fields on a background task, closing the
 * screen on success.
 */
package com.norbero.cloud;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.RebootSettings;
import com.norbero.utils.Utils;

import java.text.DateFormatSymbols;

public class RebootSettingsActivity extends AppCompatActivity implements
        TimePickerDialog.OnTimeSetListener {
    /**
     * Progress dialog shown while load or applySettings runs; it is not cancelable, so the user
     * waits for each task to finish.
     */
    private ProgressDialog dialog;
    private AlertDialog errorDialog;
    private AlertDialog confirmDialog;
    private MyApplication myApp;
    /**
     * Written by load's background task and read in its onPostExecute on the UI thread; null means
     * the fetch failed.
     */
    private RebootSettings rebootSettings;
    private Camera camera;
    private int camIndex;
    private Spinner spinnerRebootType;
    private Spinner spinnerRebootInterval;
    private Spinner spinnerRebootOn;
    private SwitchCompat switchRebootOnSchedule;
    private SwitchCompat switchRebootOnIp;
    private ActionBar actionBar;
    private Button buttonTimeConfigure;
    /**
     * Scheduled reboot time in 24-hour form, set by load and onTimeSet and sent by applySettings.
     */
    private int hour;
    private int minute;
    /**
     * Kept so the anonymous AsyncTask can pass this activity as the context for
     * AlertDialog.Builder.
     */
    private RebootSettingsActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reboot_settings);
        Utils.lockScreenRotation(this);

        Intent intent = getIntent();
        // -1 marks a missing extra, which the next check replaces with the application's last used
        // index.
        camIndex = intent.getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", -1);
        myApp = (MyApplication) getApplication();
        activity = this;

        if (camIndex < 0) {
            camIndex = myApp.getLastIndex();
        }

        camera = myApp.getCamera(camIndex);
        // Stored back so a later launch without the extra reopens the same camera.
        myApp.setLastIndex(camIndex);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.reboot_settings));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setSubtitle(camera.getName() + " - " + getString(R.string.camera));
        // Dialog
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.please_wait));

        if (myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD) {
            // finish() does not return, so the rest of onCreate still runs and builds the views.
            finish();
        }

        // Spinner
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        DateFormatSymbols symbols = new DateFormatSymbols(conf.locale);
        String[] weekDays = symbols.getWeekdays();
        // getWeekdays() is 1-based, starting from Sunday
        String dayNames[] = {"   " + weekDays[1] + "    ",
                "   " + weekDays[2] + "    ",
                "   " + weekDays[3] + "    ",
                "   " + weekDays[4] + "    ",
                "   " + weekDays[5] + "    ",
                "   " + weekDays[6] + "    ",
                "   " + weekDays[7] + "    "};

        String hours[] = new String[24];

        // Labels read 1 to 24 while positions run 0 to 23, so position = interval - 1: an interval
        // of 6 shows as position 5, and applySettings adds 1 back.
        for (int i = 0; i < hours.length; i++) {
            // Single-digit numbers get one extra leading space so the labels line up, for example
            // "    9   " and "   10   ".
            hours[i] = ((i + 1) < 10 ? "    " : "   ") + (i + 1) + "   ";
        }

        spinnerRebootType = Utils.initSpinner(this, R.id.spinnerRebootType, R.array.reboot_sched_array);
        spinnerRebootInterval = Utils.initSpinner(this, R.id.spinnerRebootInterval, hours);
        spinnerRebootOn = Utils.initSpinner(this, R.id.spinnerRebootOn, dayNames);

        spinnerRebootType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The switch is read at selection time, so changing the type updates the layout
                // only in step with the current switch state.
                showHide(switchRebootOnSchedule.isChecked(), position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        switchRebootOnIp = (SwitchCompat) findViewById(R.id.switchRebootOnIp);
        switchRebootOnSchedule = (SwitchCompat) findViewById(R.id.switchRebootOnSchedule);
        buttonTimeConfigure = (Button) findViewById(R.id.buttonTimeConfigure);

        switchRebootOnSchedule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int type = spinnerRebootType.getSelectedItemPosition();
                // Hides or shows the type spinner and its dependent blocks whenever the switch is
                // toggled.
                showHide(isChecked, type);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LayoutTransition lt = new LayoutTransition();
            RelativeLayout container = ((RelativeLayout) findViewById(R.id.rebootAdaptiveContainer));
            // Animates the visibility changes made by showHide inside this container.
            container.setLayoutTransition(lt);
        }
    }

    /**
     * Type 0 shows only the interval block, 1 shows the time button, 2 shows the time button and
     * the weekday block, and any other value hides all three; with scheduling off the type spinner
     * is hidden too.
     */
    private void showHide(boolean scheduling, int type) {
        if (scheduling) {
            findViewById(R.id.textViewSpinnerRebootType).setVisibility(View.VISIBLE);
            spinnerRebootType.setVisibility(View.VISIBLE);

            switch (type) {
                case 0:
                    findViewById(R.id.rebootIntervalBlock).setVisibility(View.VISIBLE);
                    findViewById(R.id.textViewRebootAt).setVisibility(View.GONE);
                    buttonTimeConfigure.setVisibility(View.GONE);
                    findViewById(R.id.rebootOnBlock).setVisibility(View.GONE);
                    break;

                case 1:
                    findViewById(R.id.rebootIntervalBlock).setVisibility(View.GONE);
                    findViewById(R.id.textViewRebootAt).setVisibility(View.VISIBLE);
                    buttonTimeConfigure.setVisibility(View.VISIBLE);
                    findViewById(R.id.rebootOnBlock).setVisibility(View.GONE);
                    break;

                case 2:
                    findViewById(R.id.rebootIntervalBlock).setVisibility(View.GONE);
                    findViewById(R.id.textViewRebootAt).setVisibility(View.VISIBLE);
                    buttonTimeConfigure.setVisibility(View.VISIBLE);
                    findViewById(R.id.rebootOnBlock).setVisibility(View.VISIBLE);
                    break;

                default:
                    findViewById(R.id.rebootIntervalBlock).setVisibility(View.GONE);
                    findViewById(R.id.textViewRebootAt).setVisibility(View.GONE);
                    buttonTimeConfigure.setVisibility(View.GONE);
                    findViewById(R.id.rebootOnBlock).setVisibility(View.GONE);
                    break;
            }

        } else {
            findViewById(R.id.textViewSpinnerRebootType).setVisibility(View.GONE);
            spinnerRebootType.setVisibility(View.GONE);
            findViewById(R.id.rebootIntervalBlock).setVisibility(View.GONE);
            findViewById(R.id.textViewRebootAt).setVisibility(View.GONE);
            buttonTimeConfigure.setVisibility(View.GONE);
            findViewById(R.id.rebootOnBlock).setVisibility(View.GONE);
        }
    }

    private void load() {

        dialog.show();

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the UI thread; only the field is set here and the widgets are touched
                // in onPostExecute.
                rebootSettings = camera.getRebootSettings();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                if (rebootSettings != null) {

                    Utils.updateSpinner(spinnerRebootType, rebootSettings.getScheduleType(), true);
                    // The stored interval starts at 1 while the spinner starts at 0, hence the
                    // minus one.
                    Utils.updateSpinner(spinnerRebootInterval, rebootSettings.getInterval() - 1, true);
                    Utils.updateSpinner(spinnerRebootOn, rebootSettings.getWday(), true);

                    // Reboot on IP change
                    switchRebootOnIp.setEnabled(true);
                    // The switches start disabled until a successful fetch enables them here.
                    switchRebootOnIp.setChecked(rebootSettings.isOnIpChange());

                    // Scheduled reboot
                    switchRebootOnSchedule.setEnabled(true);
                    // The checked-change listener only fires when the state changes, so the
                    // explicit showHide call below is still needed when it stays the same.
                    switchRebootOnSchedule.setChecked(rebootSettings.isScheduling());
                    hour = rebootSettings.getHour();
                    minute = rebootSettings.getMinute();
                    buttonTimeConfigure.setEnabled(true);
                    // Only the minute is zero-padded, so 7 and 5 display as "7:05".
                    buttonTimeConfigure.setText(rebootSettings.getHour() + ":"
                            + ((minute < 10) ? ("0" + minute) : minute));

                    // Show hide
                    showHide(rebootSettings.isScheduling(), rebootSettings.getScheduleType());

                } else {
                    errorDialog = new AlertDialog.Builder(activity)
                            .setPositiveButton(R.string.dialog_OK, null).create();
                    errorDialog.setMessage(getString(R.string.get_settings_error));
                    errorDialog.setCancelable(true);
                    errorDialog.show();

                    // Every control is disabled so no values are edited or sent without settings
                    // from the camera.
                    spinnerRebootType.setEnabled(false);
                    spinnerRebootInterval.setEnabled(false);
                    spinnerRebootOn.setEnabled(false);
                    switchRebootOnIp.setEnabled(false);
                    switchRebootOnSchedule.setEnabled(false);
                    buttonTimeConfigure.setEnabled(false);
                }

                // Dismissed in both branches, after the controls are filled or disabled.
                dialog.dismiss();
            }

        }.execute();
    }


    public void applySettings(View view) {

        dialog.show();

        // Values are captured on the UI thread before the task starts; the hour and minute fields
        // are read later in doInBackground.
        final boolean rebootOnIp = switchRebootOnIp.isChecked();
        final boolean rebootSchedule = switchRebootOnSchedule.isChecked();
        final int rebootType = spinnerRebootType.getSelectedItemPosition();
        final int rebootInterval = spinnerRebootInterval.getSelectedItemPosition() + 1;
        final int rebootWday = spinnerRebootOn.getSelectedItemPosition();

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return camera.setRebootSettings(rebootOnIp, rebootSchedule, rebootType, rebootInterval,
                        hour, minute, rebootWday);

            }

            @Override
            protected void onPostExecute(Boolean result) {
                dialog.dismiss();
                if (result) {
                    finish();
                } else {
                    // The application context is used for the toast, and the screen stays open so
                    // the user can retry.
                    Toast.makeText(myApp, getString(R.string.set_settings_error), Toast.LENGTH_LONG).show();
                }
            }

        }.execute();
    }

    public void configureTime(View view) {
        // The final true selects a 24-hour picker; this activity receives the result in onTimeSet.
        TimePickerDialog tpd = new TimePickerDialog(this, this, hour, minute, true);
        tpd.show();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so values fetched from the camera replace any unsaved edits made
        // before the screen was left.
        load();
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (dialog != null) {
            // Hides the progress dialog whenever the activity stops, so it does not stay on screen
            // during a pending task.
            dialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissing each dialog before destruction keeps its window from outliving the activity.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up button enabled in onCreate simply closes the screen without saving.
                finish();
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Rounds to the nearest 10 minutes and carries 60 into the hour: 34 gives 30, 35 gives 40,
        // 22:57 gives 23:00 and 23:57 gives 0:00.
        hour = (hourOfDay + Math.round(minute / 10f) / 6) % 24;
        // The parameter named minute shadows the field, so the field is written through this; it
        // must be set after the hour line, which reads the raw parameter.
        this.minute = (Math.round(minute / 10f) * 10) % 60;
        // Same label format as in load, for example 23:57 becomes "0:00" and 9:04 becomes "9:00".
        buttonTimeConfigure.setText(hour + ":" + ((this.minute < 10) ? ("0" + this.minute) : this.minute));
    }
}
