/*
 * Reads one camera's date and time settings on every resume, shows them, and keeps a clock label
 * ticking. The pair time and timeSetAt holds a moment that keeps running: runningTime adds the
 * seconds elapsed since timeSetAt, and each date or time pick restarts it from the running value.
 * Controls are enabled only after a successful read of a camera the user owns, and the date and
 * time buttons only with manual sync. applySettings reads every view on the UI thread into a
 * DateTimeCam, sends it, and closes the screen if the camera accepts it.
 */
package com.norbero.cloud;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.DateTimeCam;
import com.norbero.utils.Utils;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The camera's clock, time zone and daylight saving rule. The clock read runs on while the screen
 * is open; a date or time picked runs on from the moment it is picked, and Apply sets the camera
 * to it (or to the phone's time, with the "from the phone" sync type).
 */
public class DateTimeActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {
    /**
     * Positions in the sync type spinner. Manual sends the running picked time; phone sends the
     * phone's current local time.
     */
    private static final int SYNC_MANUAL = 0, SYNC_PHONE = 1;
    /** DST rule spinners: start week, day, month, hour, then the same for the end. */
    private static final int[] DST_RULE = {R.id.spinnerDstStartWeek, R.id.spinnerDstStartDay,
            R.id.spinnerDstStartMonth, R.id.spinnerDstStartHour, R.id.spinnerDstEndWeek, R.id.spinnerDstEndDay,
            R.id.spinnerDstEndMonth, R.id.spinnerDstEndHour};
    /** What a rule value is at spinner position 0: weeks, days and hours count from 0, months from 1. */
    private static final int[] DST_RULE_BASE = {0, 0, 1, 0};

    /**
     * Wait dialog shown during both the read and the apply.
     */
    private ProgressDialog dialog;
    /**
     * Shown when the read fails; kept so onDestroy can dismiss it.
     */
    private AlertDialog errorDialog;
    private MyApplication myApp;
    private Camera camera;
    /**
     * Index into the application's device list. It is stored with setLastIndex so that a later
     * start without the extra opens the same camera.
     */
    private int camIndex;
    /**
     * Time zone names from resources. The spinner positions index this array, and both the camera
     * read and write take it.
     */
    private String[] timeZones;
    /**
     * The last successful read, null before one. applySettings reads its zone index; Apply stays
     * disabled until a read succeeds, because editable needs a non-null result.
     */
    private DateTimeCam dateTime;
    /** The camera's local time (in a UTC calendar) at timeSetAt, the elapsedRealtime it was read or picked. */
    private Calendar time;
    /**
     * Measured with elapsedRealtime, so a change of the phone's wall clock does not move the
     * running time.
     */
    private long timeSetAt;
    /**
     * True only after a successful read of a camera the user owns.
     */
    private boolean editable;
    /**
     * Main-thread handler that reposts the clock runnable.
     */
    private final Handler handler = new Handler();

    private TextView textViewClock;
    private Spinner spinnerSyncType;
    private Spinner spinnerTimeZone;
    private SwitchCompat switchDst;
    /**
     * One spinner per DST_RULE entry, in the same order; i % 4 picks each one's list and base.
     */
    private final Spinner[] spinnersDstRule = new Spinner[DST_RULE.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_time);
        Utils.lockScreenRotation(this);

        Intent intent = getIntent();
        // Same key as the device list's CAM_INDEX extra; -1 when absent.
        camIndex = intent.getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", -1);
        myApp = (MyApplication) getApplication();
        if (camIndex < 0) {
            camIndex = myApp.getLastIndex();
        }
        // Its name fills the subtitle just below, so the index must resolve to a camera.
        camera = myApp.getCamera(camIndex);
        myApp.setLastIndex(camIndex);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.button_date_time));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(camera.getName() + " - " + getString(R.string.camera));

        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.please_wait));

        timeZones = getResources().getStringArray(R.array.time_zones);
        textViewClock = (TextView) findViewById(R.id.textViewCameraClock);
        spinnerSyncType = Utils.initSpinner(this, R.id.spinnerSyncType, R.array.sync_type_array);
        spinnerTimeZone = Utils.initSpinner(this, R.id.spinnerTimeZone, timeZones);
        switchDst = (SwitchCompat) findViewById(R.id.switchDst);

        // Weekday and month names follow the device locale, so the rule spinners match the UI
        // language.
        DateFormatSymbols symbols = new DateFormatSymbols(getResources().getConfiguration().locale);
        // Entries "0:00" to "23:00", so a position equals its hour.
        String[] hours = new String[24];
        for (int i = 0; i < hours.length; i++) {
            hours[i] = i + ":00";
        }
        // getWeekdays() is 1-based from Sunday; getMonths() has a 13th, empty, entry.
        String[][] ruleLists = {getResources().getStringArray(R.array.dst_week_array),
                Arrays.copyOfRange(symbols.getWeekdays(), 1, 8), Arrays.copyOf(symbols.getMonths(), 12), hours};
        // Example: i = 6 is the end month; 6 % 4 = 2 picks the month names.
        for (int i = 0; i < DST_RULE.length; i++) {
            spinnersDstRule[i] = Utils.initSpinner(this, DST_RULE[i], ruleLists[i % 4]);
        }

        // Changing the sync type turns the date and time buttons on or off.
        spinnerSyncType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                enableControls();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        switchDst.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                findViewById(R.id.dstBlock).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // editable is still false here, so every control starts disabled until load finishes.
        enableControls();
    }

    /** Everything is editable once read from an own camera; date and time only with manual sync. */
    private void enableControls() {
        for (int id : new int[] {R.id.spinnerSyncType, R.id.spinnerTimeZone, R.id.switchDst, R.id.buttonApplyDateTime}) {
            findViewById(id).setEnabled(editable);
        }
        for (Spinner spinner : spinnersDstRule) {
            spinner.setEnabled(editable);
        }
        // Phone sync takes its time from the phone, so the pickers are disabled.
        boolean manual = editable && spinnerSyncType.getSelectedItemPosition() == SYNC_MANUAL;
        findViewById(R.id.buttonDate).setEnabled(manual);
        findViewById(R.id.buttonTime).setEnabled(manual);
    }

    private void load() {
        dialog.show();

        new AsyncTask<Void, Void, DateTimeCam>() {
            @Override
            protected DateTimeCam doInBackground(Void... params) {
                // Blocking camera call; a null result means the read failed.
                return camera.getDateTime(timeZones);
            }

            @Override
            protected void onPostExecute(DateTimeCam result) {
                dialog.dismiss();
                dateTime = result;
                // Friends' cameras are shown but stay read-only.
                editable = result != null && camera.isMine();
                if (result != null) {
                    // A UTC calendar keeps the camera's local fields as read, with no zone or DST
                    // shift. The camera's month is 1-based: month 3 becomes Calendar.MARCH, value
                    // 2.
                    time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    time.clear();
                    time.set(result.getYear(), result.getMonth() - 1, result.getDay(), result.getHour(),
                            result.getMinute(), result.getSecond());
                    timeSetAt = SystemClock.elapsedRealtime();
                    showTime();

                    Utils.updateSpinner(spinnerSyncType, result.getSyncType(), editable);
                    Utils.updateSpinner(spinnerTimeZone, result.getTimeZoneIndex(), editable);
                    switchDst.setChecked(result.isDSTenabled());
                    int[] rule = {result.getDstStartWeek(), result.getDstStartDay(), result.getDstStartMonth(),
                            result.getDstStartHour(), result.getDstEndWeek(), result.getDstEndDay(),
                            result.getDstEndMonth(), result.getDstEndHour()};
                    for (int i = 0; i < rule.length; i++) {
                        // Example: a start month of 3 minus base 1 selects position 2, March; a
                        // week of 0 stays at position 0.
                        Utils.updateSpinner(spinnersDstRule[i], rule[i] - DST_RULE_BASE[i % 4], editable);
                    }

                    // Removing first keeps a single clock callback when load runs again on the
                    // next resume.
                    handler.removeCallbacks(clock);
                    clock.run();
                } else {
                    errorDialog = new AlertDialog.Builder(DateTimeActivity.this)
                            .setPositiveButton(R.string.dialog_OK, null).create();
                    errorDialog.setMessage(getString(R.string.get_settings_error));
                    errorDialog.setCancelable(true);
                    errorDialog.show();
                }
                // Runs in both outcomes, so a failed read leaves everything disabled.
                enableControls();
            }
        }.execute();
    }

    /** Shows the camera's clock, running on from the time read, every second. */
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            textViewClock.setText(dateTime.getDateAndTime());
            // Reposts every 1000 ms until onStop removes it.
            handler.postDelayed(this, 1000);
        }
    };

    /** @return the time read or picked, moved on by the time elapsed since */
    private Calendar runningTime() {
        // Cloned so the stored time is not changed. The division truncates: 1999 ms elapsed adds 1
        // s, 125000 ms adds 125 s.
        Calendar c = (Calendar) time.clone();
        c.add(Calendar.SECOND, (int) ((SystemClock.elapsedRealtime() - timeSetAt) / 1000));
        return c;
    }

    private void showTime() {
        // Minutes under 10 get a leading zero, as in 9:05; day and month are not padded.
        int minute = time.get(Calendar.MINUTE);
        ((TextView) findViewById(R.id.buttonDate)).setText(time.get(Calendar.DAY_OF_MONTH) + "/"
                + (time.get(Calendar.MONTH) + 1) + "/" + time.get(Calendar.YEAR));
        ((TextView) findViewById(R.id.buttonTime)).setText(time.get(Calendar.HOUR_OF_DAY) + ":"
                + (minute < 10 ? "0" + minute : minute));
    }

    public void configureDate(View view) {
        // The picker starts from the stored time; Calendar and the picker both count months from
        // 0, so no conversion is needed.
        new DatePickerDialog(this, this, time.get(Calendar.YEAR), time.get(Calendar.MONTH),
                time.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void configureTime(View view) {
        new TimePickerDialog(this, this, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Starting from runningTime keeps the time of day as it has run on; only year, month and
        // day are replaced.
        time = runningTime();
        time.set(year, month, dayOfMonth);
        // The pick becomes the new base for runningTime.
        timeSetAt = SystemClock.elapsedRealtime();
        showTime();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        time = runningTime();
        time.set(Calendar.HOUR_OF_DAY, hourOfDay);
        time.set(Calendar.MINUTE, minute);
        // Seconds go to zero, so the picked minute starts at :00 and runs on from there.
        time.set(Calendar.SECOND, 0);
        timeSetAt = SystemClock.elapsedRealtime();
        showTime();
    }

    public void applySettings(View view) {
        dialog.show();

        // Every view is read here on the UI thread; only the camera call runs in the background.
        int sync = spinnerSyncType.getSelectedItemPosition();
        // Only the fields are sent, so phone sync sends the phone's local time in its default
        // zone.
        Calendar c = sync == SYNC_PHONE ? Calendar.getInstance() : runningTime();
        // A zone the list lacks shows as the first entry, and the camera keeps it unless another is chosen.
        int zone = spinnerTimeZone.getSelectedItemPosition();
        // Example: a camera zone missing from the list is read as -1, and the spinner shows
        // position 0; left at 0, -1 goes back.
        if (dateTime.getTimeZoneIndex() < 0 && zone == 0) {
            zone = -1;
        }
        int[] rule = new int[DST_RULE.length];
        for (int i = 0; i < rule.length; i++) {
            // Reverse of the mapping in load: position 2 in a month spinner sends 3.
            rule[i] = spinnersDstRule[i].getSelectedItemPosition() + DST_RULE_BASE[i % 4];
        }
        // Month goes back to 1-based for the camera.
        final DateTimeCam newDateTime = new DateTimeCam(sync, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND), switchDst.isChecked(), zone, rule[0], rule[1], rule[2], rule[3], rule[4],
                rule[5], rule[6], rule[7]);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Blocking camera write; true means the camera accepted the settings.
                return camera.setDateTime(newDateTime, timeZones);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dialog.dismiss();
                if (result) {
                    // Success closes the screen; failure keeps the edits for another try.
                    finish();
                } else {
                    Toast.makeText(myApp, getString(R.string.set_settings_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    @Override
    public void onResume() {
        // Reloads from the camera on every resume, replacing any edits not yet applied.
        load();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Stops the clock while the screen is hidden; the load in onResume starts it again.
        handler.removeCallbacks(clock);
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
        if (errorDialog != null) {
            // The error dialog exists only after a failed read, hence the null check.
            errorDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
