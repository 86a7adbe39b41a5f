/*
 * Shows the recordings of one camera from the application's camera list, lets the user choose a
 * time range in a filter dialog, and shows how full the camera's storage is. onCreate picks the
 * camera, then either asks it for the last day at once, reuses the list it already holds, or opens
 * the filter dialog. The date and time pickers write into startFilter and endFilter, with the
 * shared filteringStart flag telling them which end to edit. queryRecByDate and getDevInfo answer
 * through onRecReady and onInfoReady. Between onResume and onPause a handler loop checks the
 * camera's state every second.
 */
package com.norbero.cloud;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norbero.adapters.RecordingListAdapter;
import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Recording;
import com.norbero.utils.Utils;

import java.util.Calendar;

public class RecordingsActivity extends AppCompatActivity 
                                implements CloudDevice.QueryRecListener, View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Device.DeviceInfoListener {

    public final static String EXTRA_IS_REC = "it.csp.urmetplayer.IS_REC_MESSAGE";
    /**
     * Boolean intent extra. When true, onCreate skips both the cached list and the filter dialog
     * and queries the last 24 hours with the motion-only flag set.
     */
    public final static String EXTRA_SEARCH_EVENTS_NOW = "it.csp.urmetplayer.SEARCH_EVENTS_NOW";

    /**
     * Replaced with a new adapter on every onRecReady, so the list always shows the latest result
     * in full.
     */
    RecordingListAdapter adapter;
    ListView listView;
    private Toolbar toolbar;
    private ActionBar actionBar;
    /**
     * Non-cancelable "please wait" dialog. It is shown before each query this class starts and is
     * closed in onRecReady.
     */
    private ProgressDialog dialog;
    /**
     * Shown by updateUI while the camera is LOADING and dismissed once it is READY.
     */
    private ProgressDialog waitDialog;
    private Handler handler;
    /**
     * Self-reposting check that runs every 1000 ms. It is first posted 250 ms after onResume and
     * is removed in onPause, so it only runs while the activity is in the foreground.
     */
    private Runnable updateUI = new Runnable(){
        
        @Override
        public void run() {
            // Any state other than READY or LOADING closes the activity, so losing the camera
            // takes the user back without any separate disconnect handling here.
            if( camera != null && (camera.getState() == Device.State.READY || camera.getState() == Device.State.LOADING )) {
                if( camera != null && camera.getState() == Device.State.LOADING) {
                    if( waitDialog != null && !waitDialog.isShowing() ) {
                        waitDialog.show();
                        // The content is replaced only after show(), because a ProgressDialog
                        // installs its own layout on its first show. Setting it earlier would be
                        // overwritten, and the spinner-only view is what remains visible.
                        waitDialog.setContentView( new ProgressBar( RecordingsActivity.this.getApplication()));
                    }
                }
                else {
                    // Runs on every READY tick. Dismissing a dialog that is not showing does
                    // nothing, so no state check is needed.
                    waitDialog.dismiss();
                }
            }
            else {
                RecordingsActivity.this.finish();
            }
            handler.postDelayed( updateUI, 1000 );
        }
    };
    private MyApplication myApp;
    private CheckBox checkBoxOnlyMotionEvents;
    private AppCompatDialog filterDialog;
    /**
     * Set by onClick just before a picker opens and read by onDateSet and onTimeSet to choose
     * whether the start or the end of the range is edited.
     */
    private boolean filteringStart;
    /**
     * Current range edited by the filter dialog. onRecReady replaces both with the bounds the
     * camera reports for its list.
     */
    private Calendar startFilter;
    private Calendar endFilter;

    private Camera camera;
    private int camIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings);
        
        Utils.lockScreenRotation(this);

        myApp = (MyApplication) getApplication();

        Intent intent = getIntent();
        // Falls back to the application's last index both when the extra is absent and when it is
        // negative.
        camIndex = intent.getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", myApp.getLastIndex());
        if( camIndex < 0 ) {
            camIndex = myApp.getLastIndex();
        }

        camera = myApp.getCamera( camIndex );
        // Returning here leaves the handler and dialogs null. Finishing from onCreate skips
        // onResume, so the handler is not used, and onDestroy null-checks the dialogs.
        if( camera == null ) {
            RecordingsActivity.this.finish();
            return;
        }
        
        // Stored so that a later launch without the index extra reopens this same camera.
        myApp.setLastIndex( camIndex );

        handler = new Handler();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle( getString( R.string.title_recordings_activity ));
        actionBar.setHomeButtonEnabled( false );
        actionBar.setDisplayHomeAsUpEnabled( false );
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setSubtitle( camera.getName() + " - " + getString( R.string.camera ));
        
        listView = (ListView) findViewById(R.id.listViewRecordings);
        
        dialog = new ProgressDialog( this );  			  
        dialog.setCancelable( false );
        dialog.setMessage( getString( R.string.please_wait ));
        waitDialog = new ProgressDialog( this );
        waitDialog.setCancelable( false );
        
        if( intent.getBooleanExtra( EXTRA_SEARCH_EVENTS_NOW, false)) {
            // Same clock time one day earlier: opened at 14:30, the query covers yesterday 14:30
            // to now.
            Calendar start = Calendar.getInstance();
            start.add(Calendar.DATE, -1);
            Calendar now = Calendar.getInstance();
            dialog.show();
            camera.queryRecByDate(start, now, true, this);
        }
        else {
            // The held list is reused only when both bounds are known and the list is non-empty.
            // Otherwise the user must first choose a range.
            if( camera.getRecordingsListStartTime() != null
                    && camera.getRecordingsListEndTime() != null
                    && camera.getRecordings() != null
                    && camera.getRecordings().size() != 0 ) {
                onRecReady();
            }
            else {
                // Default range of the last 24 hours, shown by the dialog's date and time buttons.
                startFilter = Calendar.getInstance();
                startFilter.add( Calendar.DATE, -1 );
                endFilter = Calendar.getInstance();
                showFilterDialog();
            }
        }
        // Storage info is requested on every path. The reply fills the storage bar in onInfoReady.
        camera.getDevInfo( this );
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed( updateUI, 250 );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes every pending callback and message on this handler, including the
        // updateUI loop.
        handler.removeCallbacksAndMessages( null );
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Dialogs still attached to a destroyed activity leak their windows, so each one that
        // exists is dismissed first.
        if( filterDialog != null ) {
            filterDialog.dismiss();
        }
        if( dialog != null ) {
            dialog.dismiss();
        }
        if( waitDialog != null ) {
            waitDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_recordings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean ret;
        // The filter item reopens the dialog with the current range. The home arrow closes the
        // activity.
        if( id == R.id.action_filter_recordings ) {
            showFilterDialog();
            ret = true;
        }
        else if( id == android.R.id.home){
            finish();
            ret = true;
        }
        else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    public int getCamIndex() {
        return camIndex;
    }

    @Override
    public void onRecReady() {
        // The header and any later filter dialog start from the range the camera reports for the
        // list it now holds.
        startFilter = camera.getRecordingsListStartTime();
        endFilter = camera.getRecordingsListEndTime(); 
        TextView startText = (TextView) findViewById(R.id.textViewStartFilter);
        TextView endText = (TextView) findViewById(R.id.textViewEndFilter);
        String start;
        String end;
        // Only the minute is zero-padded and the month gets +1 because Calendar.MONTH is
        // zero-based. For example, 9:05 shows as "9:05" and 14:30 shows as "14:30".
        if(startFilter.get(Calendar.MINUTE) < 10)
            start = getString(R.string.filter_start) + " " + startFilter.get(Calendar.DAY_OF_MONTH) + "/" + (startFilter.get(Calendar.MONTH)+1) + "/" + startFilter.get(Calendar.YEAR) + "  " + ((startFilter.get(Calendar.HOUR_OF_DAY)))+":0"+startFilter.get(Calendar.MINUTE);
        else
            start = getString(R.string.filter_start) + " " + startFilter.get(Calendar.DAY_OF_MONTH) + "/" + (startFilter.get(Calendar.MONTH)+1) + "/" + startFilter.get(Calendar.YEAR) + "  " + ((startFilter.get(Calendar.HOUR_OF_DAY)))+":"+startFilter.get(Calendar.MINUTE);
        if(endFilter.get(Calendar.MINUTE) < 10)
            end = getString(R.string.filter_end) + " " + endFilter.get(Calendar.DAY_OF_MONTH) + "/" + (endFilter.get(Calendar.MONTH)+1) + "/" + endFilter.get(Calendar.YEAR) + "  " + ((endFilter.get(Calendar.HOUR_OF_DAY)))+":0"+ endFilter.get(Calendar.MINUTE);
        else
            end = getString(R.string.filter_end) + " " + endFilter.get(Calendar.DAY_OF_MONTH) + "/" + (endFilter.get(Calendar.MONTH)+1) + "/" + endFilter.get(Calendar.YEAR) + "  " + ((endFilter.get(Calendar.HOUR_OF_DAY)))+":"+ endFilter.get(Calendar.MINUTE);
        startText.setText( start );
        endText.setText( end );
        // The recordings are copied into a new array for the adapter. toArray sizes it to the
        // list, so the zero-length argument only fixes the element type.
        adapter = new RecordingListAdapter(this, R.layout.rec_list_element, camera.getRecordings().toArray( new Recording[0] ) );
        listView.setAdapter( adapter );
        // Closes the wait dialog opened by onCreate or onClick before the query.
        dialog.dismiss();
    }

    public void showFilterDialog(){
        // A fresh dialog is built on each call, so its buttons always show the current startFilter
        // and endFilter values.
        filterDialog = new AppCompatDialog(this);
        filterDialog.setContentView(R.layout.rec_filter_dialog);
        filterDialog.setTitle( getString( R.string.title_filter_rec ));
        filterDialog.setCancelable(true);

        // Bound again to the checkbox of the new layout, so the motion-only choice does not carry
        // over from an earlier dialog.
        checkBoxOnlyMotionEvents = (CheckBox) filterDialog.findViewById(R.id.checkBoxOnlyMotionEvents);

        // Both can still be null here when the menu opens the dialog before the query started in
        // onCreate with EXTRA_SEARCH_EVENTS_NOW has answered.
        if( startFilter == null ) {
            startFilter = Calendar.getInstance();
            startFilter.add(Calendar.DATE, -1);
        }

        if( endFilter == null ) {
            endFilter = Calendar.getInstance();
        }

        String dateStartText = ( startFilter.get(Calendar.DAY_OF_MONTH)) + "/" + ((startFilter.get(Calendar.MONTH) + 1)) + "/" + startFilter.get(Calendar.YEAR);
        String timeStartText;
        if(startFilter.get(Calendar.MINUTE) < 10)
            timeStartText = ((startFilter.get(Calendar.HOUR_OF_DAY))) + ":0" + startFilter.get(Calendar.MINUTE);
        else
            timeStartText = ((startFilter.get(Calendar.HOUR_OF_DAY))) + ":" + startFilter.get(Calendar.MINUTE);
        String dateEndText = (endFilter.get(Calendar.DAY_OF_MONTH)) + "/" + ((endFilter.get(Calendar.MONTH) + 1) )+ "/" + endFilter.get(Calendar.YEAR);
        String timeEndText;
        if(endFilter.get(Calendar.MINUTE) < 10)
            timeEndText = ((endFilter.get(Calendar.HOUR_OF_DAY))) + ":0" + endFilter.get(Calendar.MINUTE);
        else
            timeEndText = ((endFilter.get(Calendar.HOUR_OF_DAY))) + ":" + endFilter.get(Calendar.MINUTE);
        Button filterButton = (Button)filterDialog.findViewById(R.id.buttonFilter);
        filterButton.setOnClickListener(this);

        Button dateStartButton = (Button)filterDialog.findViewById(R.id.buttonDataStart);
        dateStartButton.setOnClickListener(this);
        dateStartButton.setText(dateStartText);

        Button timeStartButton = (Button)filterDialog.findViewById(R.id.buttonTimeStart);
        timeStartButton.setOnClickListener(this);
        timeStartButton.setText(timeStartText);

        Button dateEndButton = (Button)filterDialog.findViewById(R.id.buttonDataEnd);
        dateEndButton.setOnClickListener(this);
        dateEndButton.setText(dateEndText);

        Button timeEndButton = (Button)filterDialog.findViewById(R.id.buttonTimeEnd);
        timeEndButton.setOnClickListener(this);
        timeEndButton.setText(timeEndText);

        Button last_hour_button = (Button)filterDialog.findViewById(R.id.button_filter_last_hour);
        last_hour_button.setOnClickListener(this);

        Button last_day_button = (Button)filterDialog.findViewById(R.id.button_filter_last_day);
        last_day_button.setOnClickListener(this);

        Button last_week_button = (Button)filterDialog.findViewById(R.id.button_filter_last_week);
        last_week_button.setOnClickListener(this);

        // A full-width, content-height size is copied over the window's own attributes and applied
        // only after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(filterDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // On platforms older than Honeycomb MR2 the button row gets 48 pixels of bottom padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            RelativeLayout frame = (RelativeLayout)filterDialog.findViewById(R.id.relativeLayoutButtons);
            frame.setPadding(0,0,0,48);
        }
        filterDialog.show();
        filterDialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onClick( View view ) {
        // Each branch compares the clicked view with the buttons of the most recently built
        // filterDialog, because that is the only dialog this method can see.
        if(view.equals(filterDialog.findViewById(R.id.buttonFilter))){
            filterDialog.dismiss();
            dialog.show();
            // Runs with the range edited in the dialog. onRecReady then shows the result and
            // closes the wait dialog.
            camera.queryRecByDate(startFilter, endFilter, checkBoxOnlyMotionEvents.isChecked(), this);
        } else if(view.equals(filterDialog.findViewById(R.id.buttonDataStart))){
            filteringStart = true;
            // Both picker kinds report to this activity, and filteringStart routes their result.
            // DatePickerDialog takes a zero-based month, the same as Calendar.MONTH.
            DatePickerDialog dpd = new DatePickerDialog(this, this, startFilter.get(Calendar.YEAR), startFilter.get(Calendar.MONTH), startFilter.get(Calendar.DAY_OF_MONTH));
            dpd.show();
        } else if(view.equals(filterDialog.findViewById(R.id.buttonTimeStart))){
            filteringStart = true;
            // The final true selects the 24-hour clock, matching the HOUR_OF_DAY value it is
            // given.
            TimePickerDialog tpd = new TimePickerDialog(this, this, startFilter.get(Calendar.HOUR_OF_DAY), startFilter.get(Calendar.MINUTE), true);
            tpd.show();
        } else if(view.equals(filterDialog.findViewById(R.id.buttonDataEnd))){
            filteringStart = false;
            DatePickerDialog dpd = new DatePickerDialog(this, this, endFilter.get(Calendar.YEAR), endFilter.get(Calendar.MONTH), endFilter.get(Calendar.DAY_OF_MONTH));
            dpd.show();
        } else if(view.equals(filterDialog.findViewById(R.id.buttonTimeEnd))){
            filteringStart = false;
            TimePickerDialog tpd = new TimePickerDialog(this, this, endFilter.get(Calendar.HOUR_OF_DAY), endFilter.get(Calendar.MINUTE), true);
            tpd.show();
        } else if(view.equals(filterDialog.findViewById(R.id.button_filter_last_hour))){
            // Each preset range is built locally and queried directly, without changing
            // startFilter or endFilter. After the reply, onRecReady loads the camera's bounds into
            // them.
            Calendar start = Calendar.getInstance();
            start.add(Calendar.HOUR_OF_DAY, -1);
            Calendar end = Calendar.getInstance();
            filterDialog.dismiss();
            dialog.show();
            camera.queryRecByDate(start, end, checkBoxOnlyMotionEvents.isChecked(), this);
        } else if(view.equals(filterDialog.findViewById(R.id.button_filter_last_day))){
            Calendar start = Calendar.getInstance();
            start.add(Calendar.DATE, -1);
            Calendar end = Calendar.getInstance();
            filterDialog.dismiss();
            dialog.show();
            camera.queryRecByDate(start, end, checkBoxOnlyMotionEvents.isChecked(), this);
        } else if(view.equals(filterDialog.findViewById(R.id.button_filter_last_week))){
            Calendar start = Calendar.getInstance();
            // add() carries across month and year boundaries, so a query started early in January
            // reaches back into the previous December.
            start.add(Calendar.DAY_OF_YEAR, -7);
            Calendar end = Calendar.getInstance();
            filterDialog.dismiss();
            dialog.show();
            camera.queryRecByDate(start, end, checkBoxOnlyMotionEvents.isChecked(), this);
        }
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event) {
        boolean ret;
        // The hardware menu key toggles the toolbar's overflow menu instead of the default menu
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (toolbar.isOverflowMenuShowing()) {
                toolbar.hideOverflowMenu();
            }
            else {
                toolbar.showOverflowMenu();
            }
            ret = true;
        }
        else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }


    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        if(filteringStart){
            // Only the date fields change. The hour and minute chosen earlier are kept, so picking
            // a new date for a 14:30 start keeps 14:30.
            startFilter.set(year, monthOfYear, dayOfMonth);
            Button dateStart = (Button)filterDialog.findViewById(R.id.buttonDataStart);
            dateStart.setText(startFilter.get(Calendar.DAY_OF_MONTH) + "/" + (startFilter.get(Calendar.MONTH) + 1) + "/" + startFilter.get(Calendar.YEAR));
        }
        else{
            endFilter.set(year, monthOfYear, dayOfMonth);
            Button dateEnd = (Button)filterDialog.findViewById(R.id.buttonDataEnd);
            dateEnd.setText(endFilter.get(Calendar.DAY_OF_MONTH) + "/" + (endFilter.get(Calendar.MONTH) + 1) + "/" + endFilter.get(Calendar.YEAR));
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if(filteringStart){
            // Only the hour and minute change, and the date is kept. Unlike the dialog's first
            // label, the hour is also padded here, so 9:05 becomes "09:05".
            startFilter.set(Calendar.HOUR_OF_DAY, hourOfDay);
            startFilter.set(Calendar.MINUTE, minute);
            Button timeStart = (Button) filterDialog.findViewById(R.id.buttonTimeStart);
            String hour, min;
            if (startFilter.get(Calendar.HOUR_OF_DAY) < 10)
                hour = "0" + startFilter.get(Calendar.HOUR_OF_DAY);
            else
                hour = "" + startFilter.get(Calendar.HOUR_OF_DAY);
            if (startFilter.get(Calendar.MINUTE) < 10)
                min = "0" + startFilter.get(Calendar.MINUTE);
            else
                min = "" + startFilter.get(Calendar.MINUTE);
            timeStart.setText(hour + ":" + min);
        }else{
            endFilter.set(Calendar.HOUR_OF_DAY, hourOfDay);
            endFilter.set(Calendar.MINUTE, minute);
            Button timeEnd = (Button)filterDialog.findViewById(R.id.buttonTimeEnd);
            String hour, min;
            if(endFilter.get(Calendar.HOUR_OF_DAY) < 10)
                hour = "0" + endFilter.get(Calendar.HOUR_OF_DAY);
            else
                hour = "" + endFilter.get(Calendar.HOUR_OF_DAY);
            if(endFilter.get(Calendar.MINUTE) < 10)
                min = "0" + endFilter.get(Calendar.MINUTE);
            else
                min = "" + endFilter.get(Calendar.MINUTE);
            timeEnd.setText( hour + ":" + min);
        }
    }

    @Override
    public void onInfoReady( String UID, String name, String description, String position, String model, String vendor, String firmware, int totalStorage, int freeStorage ) {
        // The reply can arrive after the activity has started closing, and then no views are
        // updated.
        if( isFinishing() ) {
            return;
        }
        TextView textViewSDPercent = (TextView) findViewById(R.id.textViewSDPercent);
        // A totalStorage of 0 means no card and -1 means it needs formatting. Any other negative
        // value leaves the storage views as they are.
        if(totalStorage == 0) {
            textViewSDPercent.setText(R.string.sd_none);
        }
        else if(totalStorage == -1) {
            textViewSDPercent.setText(R.string.sd_must_format);
        }
        else if (totalStorage > 0) {
            View viewSdFill = findViewById(R.id.viewSdFill);
            View viewSdEmpty = findViewById(R.id.viewSdEmpty);
            // Example: total 32000 and free 8000 give freePercent 0.25, so the fill weight is
            // 0.75, the empty weight is 0.25 and the text is "75%". The int cast truncates, so a
            // used share of 0.666 shows as "66%".
            float freePercent = (float) freeStorage / (float) totalStorage;
            LinearLayout.LayoutParams viewSdFillParams = (LinearLayout.LayoutParams) viewSdFill.getLayoutParams();
            viewSdFillParams.weight = 1 - freePercent;
            viewSdFill.setLayoutParams(viewSdFillParams);
            LinearLayout.LayoutParams viewSdEmptyParams = (LinearLayout.LayoutParams) viewSdEmpty.getLayoutParams();
            viewSdEmptyParams.weight = freePercent;
            viewSdEmpty.setLayoutParams(viewSdEmptyParams);
            textViewSDPercent.setText(( (int) ( (1 - freePercent) * 100) )+"%");
        }
    }
}
