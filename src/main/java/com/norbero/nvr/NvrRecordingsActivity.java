/*
 * Shows a month calendar of recordings for one NVR channel and opens playback for a chosen day.
 * The device and channel come from the launching intent. The device's month-query replies mark
 * days as clickable, and each month change sends a new query. A day tap prepares playback on the
 * device and starts VideoActivity with the same device, channel and date. The screen closes if the
 * device is missing on creation or not ready when resumed.
 */
package com.norbero.nvr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.norbero.calendar.CalendarPager;
import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloud.VideoActivity;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.utils.Utils;

import java.util.Calendar;

public class NvrRecordingsActivity extends AppCompatActivity {
    NvrRecordingsActivity activity;
    private MyApplication myApp;
    private int devIndex;
    private int chIndex;
    private Nvr nvr;
    CalendarPager calendarPager;
    private Toolbar toolbar;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nvr_recordings);
        Utils.lockScreenRotation(this);
        myApp = (MyApplication) getApplication();
        activity = this;
        Intent intent = getIntent();
        // A missing extra falls back to the application's last used device index, and so does a
        // negative value, checked just below.
        devIndex = intent.getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", myApp.getLastIndex());
        chIndex = intent.getIntExtra("it.csp.urmetplayer.NVR_CHANNEL_MESSAGE", 0);
        if (devIndex < 0)
            devIndex = myApp.getLastIndex();
        // The looked-up device is cast to Nvr, so the index is expected to name an NVR device.
        nvr = (Nvr) myApp.getDevice(devIndex);
        if (nvr == null)
            finish();
        else {
            myApp.setLastIndex(devIndex);
            // Each reply names one day, which is made clickable in the calendar; the null check
            // covers replies that arrive before the pager is looked up below.
            nvr.setQueryRecByMonthListener(new Nvr.QueryRecByMonthListener() {
                @Override
                public void recByMonth(int year, int month, int day) {
                    if (calendarPager != null)
                        calendarPager.setClickable(year, month, day);
                }
            });
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.title_recordings_activity));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            // Only this later call counts: the up arrow is shown, and its press arrives as
            // android.R.id.home in onOptionsItemSelected, which finishes the activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(nvr.getName() + " - " + getString(R.string.nvr));

            calendarPager = (CalendarPager) findViewById(R.id.calendarPager);
            calendarPager.init(getSupportFragmentManager());
            calendarPager.setDate(Calendar.getInstance());
            calendarPager.setOnMonthSelectedListener(new CalendarPager.OnMonthSelectedListener() {
                @Override
                public void onMonthSelected(int month, int year) {
                    // The month is passed exactly as the calendar gives it, unlike the day handler
                    // below, which adds one before using it.
                    nvr.queryRecByMonth(chIndex, true, true, year, month);
                }
            });
            calendarPager.setOnDaySelectedListener(new CalendarPager.OnDaySelectedListener() {
                @Override
                public void onDaySelected(int day, int month, int year) {
                    // Playback is prepared from midnight of the chosen day with the month raised
                    // by one, so a calendar month of 4 is sent as 5; the same raised month goes
                    // into the intent.
                    nvr.prepareVideoPlayback(year,month+1,day,0,0,0);
                    Intent intent = new Intent(activity, VideoActivity.class);
                    intent.putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", devIndex);
                    intent.putExtra("it.csp.urmetplayer.NVR_CHANNEL_MESSAGE", chIndex);
                    intent.putExtra("it.csp.urmetplayer.NVR_REC_MESSAGE", true);
                    intent.putExtra("it.csp.urmetplayer.NVR_REC_YEAR_MESSAGE", year);
                    intent.putExtra("it.csp.urmetplayer.NVR_REC_MONTH_MESSAGE", month + 1);
                    intent.putExtra("it.csp.urmetplayer.NVR_REC_DAY_MESSAGE", day);

                    startActivity(intent);
                }
            });

            // Posting defers the first refresh until the UI thread runs its queued work after
            // onCreate, instead of refreshing during setup.
            calendarPager.post(new Runnable() {
                @Override
                public void run() {
                    calendarPager.refresh();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the device left the READY state while this screen was in the background, the screen
        // closes when it returns.
        if (nvr.getState() != Device.State.READY)
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The device outlives this screen: its month replies no longer reach this calendar.
        if (nvr != null)
            nvr.setQueryRecByMonthListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_nvr_recordings, menu);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The hardware menu key toggles the toolbar's overflow menu instead of taking the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (toolbar.isOverflowMenuShowing())
                toolbar.hideOverflowMenu();
            else
                toolbar.showOverflowMenu();
            handled = true;
        }
        else
            handled = super.onKeyUp(keyCode, event);
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_today) {
            calendarPager.setDate(Calendar.getInstance());
        }
        else if (id == R.id.action_reload) {
            calendarPager.refresh();
        }
        else if (id == android.R.id.home) {
            finish();
        }
        else
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

}
