/*
 * Shows and edits a camera's SD recording settings and its weekly schedule. onCreate picks the
 * camera from the intent index, or the application's last index if there is none, binds the
 * controls and leaves them disabled. Each onResume runs load, which reads the settings and
 * schedule off the UI thread, fills the controls and enables them only for the owner.
 * applySettings copies the controls back into the Settings object that load filled and writes it
 * with the schedule, finishing the activity on success. The settings and schedule fields are
 * written by load's background task and read on the UI thread.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import com.norbero.adapters.SettingsAdapter;
import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.Settings;
import com.norbero.utils.Utils;
import com.norbero.view.SeekBarWithValues;
import com.norbero.view.WeekView;

/**
 * The camera's SD recording: the mode, the seconds kept before an alarm, per event (motion, alarm
 * input, PIR, audio) the seconds after it, the stream and whether it records, and the weekly
 * schedule of the hours recorded.
 */
public class RecordingSettingsActivity extends AppCompatActivity {
    /**
     * The post-alarm seek bars and stream spinners share one event order: motion, alarm input,
     * PIR, audio. load and applySettings index by that order, so index 0 is always motion.
     */
    private static final int[] POST_ALARM = {R.id.seekBarPostAlarmMotion, R.id.seekBarPostAlarmGpin,
            R.id.seekBarPostAlarmPir, R.id.seekBarPostAlarmAudio};
    private static final int[] REC_STREAM = {R.id.spinnerMotionRecStream, R.id.spinnerGpinRecStream,
            R.id.spinnerPirRecStream, R.id.spinnerAudioRecStream};
    /** Motion has no switch of its own: the recording mode decides. */
    private static final int[] RECORD = {R.id.switchGpinRecord, R.id.switchPirRecord, R.id.switchAudioRecord};

    /**
     * Shown by load and applySettings and dismissed by their tasks, and by onStop and onDestroy.
     */
    private ProgressDialog dialog;
    private AlertDialog errorDialog;
    private MyApplication myApp;
    private Camera camera;
    private int camIndex;
    private Settings settings;
    /**
     * Null after a failed read; load treats a non-null schedule as success.
     */
    private String[] schedule;

    private Spinner spinnerMode;
    private SeekBarWithValues seekBarPreAlarm;
    private WeekView weekView;
    private final SeekBarWithValues[] seekBarsPostAlarm = new SeekBarWithValues[POST_ALARM.length];
    private final Spinner[] spinnersRecStream = new Spinner[REC_STREAM.length];
    private final SwitchCompat[] switchesRecord = new SwitchCompat[RECORD.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_settings);
        Utils.lockScreenRotation(this);

        Intent intent = getIntent();
        // -1 when the extra is absent, which selects the application's last index below.
        camIndex = intent.getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", -1);
        myApp = (MyApplication) getApplication();
        if (camIndex < 0) {
            camIndex = myApp.getLastIndex();
        }
        camera = myApp.getCamera(camIndex);
        // Stored so that a later start without the extra reopens this camera.
        myApp.setLastIndex(camIndex);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_recording_settings));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(camera.getName() + " - " + getString(R.string.camera));

        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.please_wait));

        // The recording-type rows carry their icons (view only, continuous, motion, alarm, PIR, audio).
        spinnerMode = (Spinner) findViewById(R.id.spinnerRecordingMode);
        spinnerMode.setAdapter(new SettingsAdapter(this, R.layout.list_camera_element,
                getResources().getStringArray(R.array.rec_type_array), true));
        seekBarPreAlarm = (SeekBarWithValues) findViewById(R.id.seekBarPreAlarm);
        weekView = (WeekView) findViewById(R.id.weekViewSchedule);
        // POST_ALARM and REC_STREAM have the same length, so one loop fills both arrays.
        for (int i = 0; i < POST_ALARM.length; i++) {
            seekBarsPostAlarm[i] = (SeekBarWithValues) findViewById(POST_ALARM[i]);
            spinnersRecStream[i] = Utils.initSpinner(this, REC_STREAM[i], R.array.rec_stream_array);
        }
        for (int i = 0; i < RECORD.length; i++) {
            switchesRecord[i] = (SwitchCompat) findViewById(RECORD[i]);
        }
        // Controls stay disabled until load succeeds for an owned camera, so applySettings cannot
        // run before settings exist.
        enableControls(false);
    }

    private void enableControls(boolean enabled) {
        spinnerMode.setEnabled(enabled);
        seekBarPreAlarm.setEnabled(enabled);
        for (int i = 0; i < POST_ALARM.length; i++) {
            seekBarsPostAlarm[i].setEnabled(enabled);
            spinnersRecStream[i].setEnabled(enabled);
        }
        for (SwitchCompat s : switchesRecord) {
            s.setEnabled(enabled);
        }
        findViewById(R.id.buttonApplyRecording).setEnabled(enabled);
    }

    private void load() {
        dialog.show();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                settings = camera.getRecordingSettings();
                // The schedule is fetched only when the settings came back, so a non-null schedule
                // implies non-null settings. That is why onPostExecute tests only schedule.
                schedule = settings != null ? camera.getRecordingSchedule() : null;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (schedule != null) {
                    boolean owner = camera.isMine();
                    Settings s = settings;
                    Utils.updateSpinner(spinnerMode, s.recType, owner);
                    seekBarPreAlarm.setValue(s.preAlarm);
                    int[] postAlarm = {s.postAlarmMotion, s.postAlarmGpin, s.postAlarmPir, s.postAlarmAudio};
                    int[] stream = {s.motionRecStream, s.gpinRecStream, s.pirRecStream, s.audioRecStream};
                    // Only 1 turns a switch on; any other value, such as -1, leaves it off.
                    int[] record = {s.gpinRecordEnabled, s.pirRecordEnabled, s.audioRecordEnabled};
                    for (int i = 0; i < POST_ALARM.length; i++) {
                        seekBarsPostAlarm[i].setValue(postAlarm[i]);
                        Utils.updateSpinner(spinnersRecStream[i], stream[i], owner);
                    }
                    for (int i = 0; i < RECORD.length; i++) {
                        switchesRecord[i].setChecked(record[i] == 1);
                    }
                    // The markers are the seven day strings from getRecordingSchedule, Sunday
                    // first.
                    weekView.setMarkers(schedule);
                    // A camera that is not the user's shows its values but cannot be changed or
                    // applied.
                    enableControls(owner);
                } else {
                    errorDialog = new AlertDialog.Builder(RecordingSettingsActivity.this)
                            .setPositiveButton(R.string.dialog_OK, null).create();
                    errorDialog.setMessage(getString(R.string.get_settings_error));
                    errorDialog.setCancelable(true);
                    errorDialog.show();
                    // Kept disabled after a failure, so the apply button cannot reach
                    // applySettings with null settings.
                    enableControls(false);
                }
                // Dismissed on both branches, after the controls are updated.
                dialog.dismiss();
            }
        }.execute();
    }

    public void applySettings(View view) {
        dialog.show();

        // Every view is read here on the UI thread; only the camera call runs in the background.
        final Settings s = settings;
        // This edits the Settings object from load in place, so after a failed write it holds the
        // edited values. Spinner positions are stored directly as the setting values.
        s.recType = spinnerMode.getSelectedItemPosition();
        s.preAlarm = seekBarPreAlarm.getValue();
        s.postAlarmMotion = seekBarsPostAlarm[0].getValue();
        s.postAlarmGpin = seekBarsPostAlarm[1].getValue();
        s.postAlarmPir = seekBarsPostAlarm[2].getValue();
        s.postAlarmAudio = seekBarsPostAlarm[3].getValue();
        s.motionRecStream = spinnersRecStream[0].getSelectedItemPosition();
        s.gpinRecStream = spinnersRecStream[1].getSelectedItemPosition();
        s.pirRecStream = spinnersRecStream[2].getSelectedItemPosition();
        s.audioRecStream = spinnersRecStream[3].getSelectedItemPosition();
        s.gpinRecordEnabled = switchesRecord[0].isChecked() ? 1 : 0;
        s.pirRecordEnabled = switchesRecord[1].isChecked() ? 1 : 0;
        s.audioRecordEnabled = switchesRecord[2].isChecked() ? 1 : 0;
        // Read here, before the task starts, like the other views.
        final String[] markers = weekView.getMarkers();

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // On success the camera also copies these values into the settings it cached last.
                return camera.setRecordingSettings(s, markers);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dialog.dismiss();
                // setRecordingSettings returns a primitive boolean, so the boxed result is never
                // null here.
                if (result) {
                    finish();
                } else {
                    // The edits stay in the controls, so the user can press apply again.
                    Toast.makeText(myApp, getString(R.string.set_settings_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    @Override
    public void onResume() {
        // Reloads from the camera on every resume, replacing any edits not yet applied.
        load();
        // load runs before super.onResume; the progress dialog appears at once and closes when the
        // task ends.
        super.onResume();
    }

    @Override
    protected void onStop() {
        // This dismiss runs whether or not a task is still pending; that task's onPostExecute
        // calls dismiss again later.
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
        // The error dialog exists only after a failed load.
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity, so any edits not yet applied are dropped.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
