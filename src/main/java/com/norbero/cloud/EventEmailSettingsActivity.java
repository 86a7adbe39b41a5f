/*
 * Lets the user view and change one camera's email notification settings for a single event type.
 * onCreate finds the camera from the intent or the last used index, titles the screen by event
 * type and disables every input. Each onResume then runs load, which fetches the settings in the
 * background, fills the controls and enables them only for the user's own camera. applySettings
 * validates the text fields, reads the control values on the UI thread, sends them in the
 * background and closes the screen. applySettings maps the spinner position through the server
 * list that load stored in eventEmailSettings, so applying needs a finished load.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.norbero.adapters.SettingsAdapter;
import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.EventEmailSettings;
import com.norbero.cloudsdk.EventServer;
import com.norbero.utils.Utils;
import com.norbero.view.SeekBarWithValues;

public class EventEmailSettingsActivity extends AppCompatActivity {

    /**
     * Intent extra key for the event type. Its value is meant to be one of the EVENT_TYPE_* codes,
     * which go to the camera unchanged and also pick the title.
     */
    public static String EXTRA_EVENT_TYPE = "it.csp.urmetplayer.EVENT_TYPE_MESSAGE";
    
    public static int EVENT_TYPE_MOTION = 0;
    public static int EVENT_TYPE_ALARM_IN = 1;
    public static int EVENT_TYPE_PIR = 2;
    public static int EVENT_TYPE_AUDIO = 3;
    
    private MyApplication myApp;
	/**
	 * Kept so the anonymous tasks and listeners can reach the activity as a Context.
	 */
	private EventEmailSettingsActivity activity;
    private Camera camera;

    private ActionBar actionBar;

	private ProgressDialog dialog;

	private Button buttonApplySettings;

	private Spinner spinnerSendEmail;
	private Spinner spinnerServerSendEmail;
	private SeekBarWithValues seekBarPostalarmEmail;
	private SeekBarWithValues seekBarIntervalEmail;
	private EditText editTextRecipientEmail;
	private EditText editTextSubjectEmail;
	private EditText editTextMessageEmail;
	private CheckBox checkBoxAttachmentEmail;

	private int eventType;
    
    private int camIndex;
	/**
	 * Written by load on a worker thread and read in onPostExecute and applySettings; null until a
	 * load succeeds.
	 */
	private EventEmailSettings eventEmailSettings;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_email_settings);
        Utils.lockScreenRotation(this);
        
        Intent intent = getIntent();
        // A missing extra gives EVENT_TYPE_MOTION.
        eventType = intent.getIntExtra(EXTRA_EVENT_TYPE, EVENT_TYPE_MOTION);
        camIndex = intent.getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", -1);
        myApp = (MyApplication) getApplication();
        activity = this;
        // A missing index falls back to the last used camera. The chosen index is then stored
        // back, so a later launch without the extra reopens the same camera.
        if (camIndex < 0) camIndex = myApp.getLastIndex();
        camera = myApp.getCamera(camIndex);
        myApp.setLastIndex(camIndex);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        
        // An event type outside the four codes leaves the toolbar title unchanged.
        if(eventType == EVENT_TYPE_MOTION)
        	actionBar.setTitle(getString(R.string.motion_email_settings));
        else if(eventType == EVENT_TYPE_ALARM_IN)
        	actionBar.setTitle(getString(R.string.gpin_email_settings));
        else if(eventType == EVENT_TYPE_PIR)
        	actionBar.setTitle(getString(R.string.pir_email_settings));
        else if(eventType == EVENT_TYPE_AUDIO)
        	actionBar.setTitle(getString(R.string.audio_email_settings));
        
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // Only the last call counts: the up arrow is shown, and onOptionsItemSelected closes the
        // screen when it is tapped.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(camera.getName() + " - " + getString(R.string.camera));
        
        // Not cancelable, so the controls can't be reached while a load or apply task runs; each
        // task dismisses it when done.
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.please_wait));
        
        // Every input starts disabled; load enables the editable ones only after settings arrive
        // for the user's own camera.
        buttonApplySettings = (Button) findViewById(R.id.buttonApplyEventEmailSettings);
        buttonApplySettings.setEnabled(false);
        
        spinnerSendEmail = Utils.initSpinner(this, R.id.spinnerSendEmail, R.array.enable_send_email);
        
        spinnerServerSendEmail = (Spinner) findViewById(R.id.spinnerServerSendEmail);
        spinnerServerSendEmail.setEnabled(false);
        
        seekBarPostalarmEmail = (SeekBarWithValues) findViewById(R.id.seekBarPostalarmEmail);
        seekBarPostalarmEmail.setEnabled(false);
        // Both seek bar listeners keep the interval no larger than the post-alarm time. For
        // example, with post-alarm 10 and interval 30, a change on either bar sets the interval to
        // 10.
        seekBarPostalarmEmail.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The bar enables itself when it gets a progress other than -1, and only for the
				// user's own camera.
				if(progress != -1 && camera.isMine())
					seekBarPostalarmEmail.setEnabled(true);
				if(seekBarIntervalEmail.getValue() > seekBarPostalarmEmail.getValue())
					seekBarIntervalEmail.setValue(seekBarPostalarmEmail.getValue());
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        seekBarIntervalEmail = (SeekBarWithValues) findViewById(R.id.seekBarIntervalEmail);
        seekBarIntervalEmail.setEnabled(false);
        seekBarIntervalEmail.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(progress != -1 && camera.isMine())
					seekBarIntervalEmail.setEnabled(true);
				if(seekBarIntervalEmail.getValue() > seekBarPostalarmEmail.getValue())
					seekBarIntervalEmail.setValue(seekBarPostalarmEmail.getValue());
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        editTextRecipientEmail = (EditText) findViewById(R.id.editTextRecipientEmail);
        editTextRecipientEmail.setEnabled(false);
        editTextSubjectEmail = (EditText) findViewById(R.id.editTextSubjectEmail);
        editTextSubjectEmail.setEnabled(false);
        editTextMessageEmail = (EditText) findViewById(R.id.editTextMessageEmail);
        editTextMessageEmail.setEnabled(false);
        
        checkBoxAttachmentEmail = (CheckBox) findViewById(R.id.checkBoxAttachmentEmail);
        checkBoxAttachmentEmail.setEnabled(false);

    }
    
    // загрузка настроек
    private void load() {
        dialog.show();
        new AsyncTask<Void, Void, Void>() {
        	
            @Override
            protected Void doInBackground(Void... params) {
            	eventEmailSettings = camera.getEventEmailSettings(eventType);
                return null;
            }
            
            @Override
            protected void onPostExecute(Void param) {
                if (eventEmailSettings != null) {
                	
                	// Spinner position 1 means enabled, and applySettings reads it back with the
                	// same rule.
                	Utils.updateSpinner(spinnerSendEmail, eventEmailSettings.isEnabled() ? 1 : 0, camera.isMine());
                	
                	EventServer[] servers = eventEmailSettings.getServers();
	                // The configured server's position; stays -1 when no server's index matches it.
	                int eventServerIndex = -1;
	                // Names fill the spinner in the same order as servers, so a spinner position
	                // is also an index into servers.
	                String[] serversNames = new String[servers.length];
	                for (int i = 0; i < serversNames.length; i++) {
	                	serversNames[i] = servers[i].getName();
	                	if(eventEmailSettings.getEventServerIndex() == servers[i].getIndex())
	                		eventServerIndex = i;
	                }
	                
	                // With no servers, a single placeholder entry is shown, and false is passed
	                // where the other calls pass camera.isMine().
	                if(servers.length > 0) {
		                spinnerServerSendEmail.setAdapter(new SettingsAdapter(activity, R.layout.list_camera_element, serversNames));
		                Utils.updateSpinner(spinnerServerSendEmail, eventServerIndex, camera.isMine());
	                }
	                else {
		                spinnerServerSendEmail.setAdapter(new SettingsAdapter(activity, R.layout.list_camera_element, new String[] { getString(R.string.no_server_available) }));
		                Utils.updateSpinner(spinnerServerSendEmail, 0, false);
	                }
	                
                	seekBarPostalarmEmail.setValue(eventEmailSettings.getPostAlarm());
                	
                	seekBarIntervalEmail.setValue(eventEmailSettings.getInterval());
                	
                	editTextRecipientEmail.setText(eventEmailSettings.getRecipient());
                	
                	editTextSubjectEmail.setText(eventEmailSettings.getSubject());
                	
                	editTextMessageEmail.setText(eventEmailSettings.getBody());
                	
                	checkBoxAttachmentEmail.setChecked(eventEmailSettings.hasAttachment());
                	
                	// Controls stay disabled for other users' cameras. The apply button also needs
                	// at least one server, since applySettings picks servers[position].
                	if (camera.isMine()) {
                		
                		if(servers.length > 0)
	                		buttonApplySettings.setEnabled(true);
                		
                		editTextRecipientEmail.setEnabled(true);
                		editTextSubjectEmail.setEnabled(true);
                		editTextMessageEmail.setEnabled(true);
                	
                		checkBoxAttachmentEmail.setEnabled(true);
	                }
                }
                else {
                    // On a failed fetch every control stays disabled and only this error dialog
                    // appears.
                    AlertDialog errorDialog = new AlertDialog.Builder(activity).setPositiveButton(R.string.dialog_OK, null).create();
                    errorDialog.setMessage(getString(R.string.get_settings_error));
                    errorDialog.setCancelable(true);
                    errorDialog.show();
                }
                
                // Dismissed on both paths so the screen is never left blocked.
                dialog.dismiss();
            }
        }.execute();
    }

    
    @Override
    protected void onResume() {
        // Runs on every resume, so returning to the screen fetches the settings again and replaces
        // any unsaved edits.
        load();
    	super.onResume();
    }

    @Override
    protected void onStop() {
    	// Dismisses a dialog that a running task may still be showing when the activity leaves the
    	// screen.
    	if(dialog != null) dialog.dismiss();
    	super.onStop();
    }

    @Override
    protected void onDestroy() {
    	if(dialog != null) dialog.dismiss();
    	super.onDestroy();
    }
    
    // применяем настройки
	public void applySettings(View view) {
		// && stops at the first failing check, so nothing is sent unless the camera is the user's
		// and all three text fields pass.
		if(camera.isMine() &&
				Utils.checkEditTextServerMailInEvent(this, editTextRecipientEmail) &&
				Utils.checkEditTextSubjectBodyEmail(this, editTextSubjectEmail) &&
				Utils.checkEditTextSubjectBodyEmail(this, editTextMessageEmail)) {
			
			dialog.show();

			// Values are read here on the UI thread so doInBackground needs no access to the
			// views.
			final int spinnerSendEmailSelected = spinnerSendEmail.getSelectedItemPosition();
			final int spinnerServerSendEmailSelected = spinnerServerSendEmail.getSelectedItemPosition();
			final int seekBarPostalarmEmailValue = seekBarPostalarmEmail.getValue();
			final int seekBarIntervalEmailValue = seekBarIntervalEmail.getValue();
			final String editTextRecipientEmailString = editTextRecipientEmail.getText().toString();
			final String editTextSubjectEmailString = editTextSubjectEmail.getText().toString();
			final String editTextMessageEmailString = editTextMessageEmail.getText().toString();
			final boolean checkBoxAttachmentEmailChecked = checkBoxAttachmentEmail.isChecked();

			new AsyncTask<Void, Void, Boolean>() {
				@Override protected Boolean doInBackground(Void... params) {
		            // Maps the spinner position to the server's own index: with servers indexed 5
		            // and 7, position 1 sends 7.
		            EventServer[] servers = eventEmailSettings.getServers();
					return camera.setEventEmailSettings(eventType,
							(spinnerSendEmailSelected == 1),
							servers[spinnerServerSendEmailSelected].getIndex(),
							seekBarPostalarmEmailValue,
							seekBarIntervalEmailValue,
							editTextRecipientEmailString,
							editTextSubjectEmailString,
							editTextMessageEmailString,
							checkBoxAttachmentEmailChecked);
                    
	            }
	            @Override protected void onPostExecute(Boolean result) {
	            	dialog.dismiss();
	            	// The toast uses the application context because the activity finishes right
	            	// after.
	            	if(!result)
	            		Toast.makeText(myApp, getString(R.string.set_settings_error), Toast.LENGTH_LONG).show();
					// The screen closes whether the save worked or not.
					finish();
	            }
			}.execute();
		} //if
	} //public void applySettings()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen the same way back does.
        switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
}
