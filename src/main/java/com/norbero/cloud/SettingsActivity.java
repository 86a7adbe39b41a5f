/*
 * Shows and edits the settings of one camera, chosen by an index from the launching intent or else
 * the application's last-used index. onCreate builds one of three layouts by app flavour and
 * starts fetching settings on a background thread. The updateUI runnable then polls each second
 * until the settings are ready, and updateDisplay fills the spinners and enables the buttons for
 * an owned camera. applySettings sends the chosen spinner positions through camera.setSettings,
 * and the onSuccess or onError callback closes the screen. The remaining button handlers open
 * sub-activities with the same camera index extra.
 */
package com.norbero.cloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.adapters.SettingsAdapter;
import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Settings;
import com.norbero.interfaces.ActivityWithSettings;
import com.norbero.utils.Utils;

public class SettingsActivity extends AppCompatActivity implements ActivityWithSettings, CloudDevice.DeviceOperationListener {
	private Spinner spinnerOrientation;
	private Spinner spinnerRecType;
	private Spinner spinnerQuality;
	private Spinner spinnerNightExposureStatus;
	private Spinner spinnerNightExposureValue;
	private Spinner spinnerIcr;
	private Spinner spinnerGpout;
	private Spinner spinnerMotionSensitivity;
	
	private TextView textViewUID;
	
	private Button buttonApplySettings;
	private Button buttonWifiSettings;
	private Button buttonMiscellaneous;
	private Button buttonEvents;
	private Button buttonDateTime;
	private Button buttonRecordingSettings;
	private Button buttonEventServers;
	
	/**
	 * Stays -1 until onCreate resolves it, and is then passed on to every sub-activity this screen
	 * opens.
	 */
	private int camIndex = -1;
	private Camera camera = null;
	/**
	 * Null until updateDisplay runs, so applySettings and getSettings depend on the settings
	 * having loaded first.
	 */
	private	Settings settings = null;
	private ProgressDialog dialog = null;
	
	private MyApplication myApp = null;
	private SettingsActivity activity = null;

	private Handler handler = null;
	private AlertDialog errorDialog = null;
	private ActionBar actionBar	= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		Utils.lockScreenRotation(this);
	    
		handler = new Handler();
		
		final Intent intent	= getIntent();
		// A missing extra gives -1, so the fallback below uses the index the application last
		// stored.
		camIndex = intent.getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", -1);
		myApp = (MyApplication) this.getApplication();
		activity = this;

		if (camIndex < 0) {
			camIndex = myApp.getLastIndex();
		}
		
		camera = myApp.getCamera(camIndex);
		if (camera == null) {
			// Finishing inside onCreate ends the activity before it resumes, so nothing below, all
			// of which needs camera, runs for an unknown index.
			finish();
		} else {
			// Stores the index so a later launch without the extra reopens this same camera.
			myApp.setLastIndex(camIndex);
			
			Toolbar toolbar = (Toolbar) this
					.findViewById(R.id.toolbar);
			this.setSupportActionBar(toolbar);		
			actionBar = getSupportActionBar();
			actionBar.setTitle(getString(R.string.title_settings_activity));
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setSubtitle(camera.getName() + " - " + getString(R.string.camera));
			
			dialog = new ProgressDialog(this);
			dialog.setCancelable(false);
			dialog.setMessage(getString(R.string.please_wait));
			
			textViewUID = (TextView) findViewById(R.id.textViewSettingsUID);
			textViewUID.setText(getString(R.string.uid) + ": " + camera.getUID());
			
			// The lite layout uses ids ending in "l". Rec type is shown but disabled, and motion
			// detection is hidden, so spinnerMotionSensitivity stays null here. The recording and
			// event-server buttons are never assigned in this branch.
			if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
				findViewById(R.id.relativeLayoutSettingsFull).setVisibility(View.GONE);
				findViewById(R.id.relativeLayoutSettingsLite).setVisibility(View.VISIBLE);
				
				buttonApplySettings	= (Button) findViewById(R.id.buttonApplyl);
				buttonWifiSettings = (Button) findViewById(R.id.buttonWifil);
			    buttonMiscellaneous	= (Button) findViewById(R.id.buttonMiscellaneousl);
			    buttonEvents = (Button) findViewById(R.id.buttonEventsl);
			    buttonDateTime = (Button) findViewById(R.id.buttonDateTimel);
			    
			    spinnerOrientation = Utils.initSpinner(this, R.id.spinnerOrientationl, R.array.orientation_array);
			    spinnerRecType = (Spinner) findViewById(R.id.spinnerRecType);
			    spinnerRecType.setEnabled(false);
			    spinnerRecType.setAdapter(new SettingsAdapter(this, R.layout.list_camera_element, getResources().getStringArray(R.array.rec_type_array), true));
			    spinnerQuality = Utils.initSpinner(this, R.id.spinnerQuality, R.array.quality_array);
			    spinnerNightExposureStatus = Utils.initSpinner(this, R.id.spinnerNightExposureStatus, R.array.night_exposure_status_array);
			    spinnerNightExposureValue = Utils.initSpinner(this, R.id.spinnerNightExposureValue, R.array.night_exposure_value_array);
			    spinnerIcr = Utils.initSpinner(this, R.id.spinnerIcr, R.array.icr_array);
			    spinnerGpout = Utils.initSpinner(this, R.id.spinnerGpout, R.array.gpout_array);
			    
			    findViewById(R.id.textViewSpinnerMotionDetection).setVisibility(View.GONE);
			    findViewById(R.id.spinnerMotionDetection).setVisibility(View.GONE);
			} else if (myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD) {
				findViewById(R.id.relativeLayoutSettingsFull).setVisibility(View.GONE);
				findViewById(R.id.relativeLayoutSettingsLite).setVisibility(View.VISIBLE);
				
				buttonApplySettings	= (Button) findViewById(R.id.buttonApplyl);
				buttonWifiSettings = (Button) findViewById(R.id.buttonWifil);
			    buttonMiscellaneous	= (Button) findViewById(R.id.buttonMiscellaneousl);
			    buttonEvents = (Button) findViewById(R.id.buttonEventsl);
			    buttonDateTime = (Button) findViewById(R.id.buttonDateTimel);
			    
			    spinnerOrientation = Utils.initSpinner(this, R.id.spinnerOrientationl, R.array.orientation_array);
			    spinnerRecType = (Spinner) findViewById(R.id.spinnerRecType);
			    spinnerRecType.setEnabled(true);
			    spinnerRecType.setAdapter(new SettingsAdapter(this, R.layout.list_camera_element, getResources().getStringArray(R.array.rec_type_array_fw_4255), true));
			    spinnerMotionSensitivity = Utils.initSpinner(this, R.id.spinnerMotionDetection, R.array.motion_detection_array);
			    spinnerQuality = Utils.initSpinner(this, R.id.spinnerQuality, R.array.quality_array);
			    spinnerNightExposureStatus = Utils.initSpinner(this, R.id.spinnerNightExposureStatus, R.array.night_exposure_status_array);
			    spinnerNightExposureValue = Utils.initSpinner(this, R.id.spinnerNightExposureValue, R.array.night_exposure_value_array);
			    spinnerIcr = Utils.initSpinner(this, R.id.spinnerIcr, R.array.icr_array);
			    spinnerGpout = Utils.initSpinner(this, R.id.spinnerGpout, R.array.gpout_array);
			    
			    buttonRecordingSettings = (Button) findViewById(R.id.buttonRecording);
			    buttonEventServers = (Button) findViewById(R.id.buttonEventServers);
			    
			    findViewById(R.id.buttonWifil).setVisibility(View.GONE);
			    findViewById(R.id.dividerSettings3).setVisibility(View.GONE);
			    findViewById(R.id.textViewSpinnerNightExposure).setVisibility(View.GONE);
			    findViewById(R.id.spinnerNightExposureStatus).setVisibility(View.GONE);
			    findViewById(R.id.spinnerNightExposureValue).setVisibility(View.GONE);
			    findViewById(R.id.textViewSpinnerIcr).setVisibility(View.GONE);
			    findViewById(R.id.spinnerIcr).setVisibility(View.GONE);
			    findViewById(R.id.textViewSpinnerGpout).setVisibility(View.GONE);
			    findViewById(R.id.spinnerGpout).setVisibility(View.GONE);
			    findViewById(R.id.dividerSettings2l).setVisibility(View.GONE);
			    findViewById(R.id.buttonEventsl).setVisibility(View.GONE);
			    findViewById(R.id.buttonDateTimel).setVisibility(View.GONE);
			} else {
				buttonApplySettings	= (Button) findViewById(R.id.buttonApply);
			    buttonWifiSettings = (Button) findViewById(R.id.buttonWifi);
			    buttonMiscellaneous	= (Button) findViewById(R.id.buttonMiscellaneous);
			    buttonEvents = (Button) findViewById(R.id.buttonEvents);
			    buttonDateTime = (Button) findViewById(R.id.buttonDateTime);

			    spinnerOrientation = Utils.initSpinner(this, R.id.spinnerOrientation, R.array.orientation_array);
			    
			    buttonRecordingSettings	= (Button) findViewById(R.id.buttonRecording);
			    buttonRecordingSettings.setEnabled(false);
			    buttonEventServers	= (Button) findViewById(R.id.buttonEventServers);
			    buttonEventServers.setEnabled(false);
			}
		    
			// Every action starts disabled, so nothing can be applied or opened before the
			// settings load. updateDisplay enables them only when camera.isMine() is true.
			buttonApplySettings.setEnabled(false);
		    buttonWifiSettings.setEnabled(false);
		    buttonMiscellaneous.setEnabled(false);
		    buttonEvents.setEnabled(false);
		    buttonDateTime.setEnabled(false);
		    
		    // The touch listener returns true for every event, so these two spinners never open in
		    // the lite flavour. Lifting the finger shows the buy-full alert instead.
		    if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
		    	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility") @Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							MyApplication.showAlertBuyFull(activity);
						}
						
						return true;
					}
		    	};
		    	
		    	spinnerRecType.setOnTouchListener(onTouchListener);
		    	spinnerGpout.setOnTouchListener(onTouchListener);
		    }
			
		    // The fetch runs off the main thread and reports nothing back directly. The result is
		    // picked up by the updateUI polling through camera.getSettings().
		    new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					camera.startGetSettings();

					return null;
				}
		    }.execute();
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();

	    // Running the poll directly on each resume shows the progress dialog and restarts polling
	    // that onStop cancelled. If the camera still reports ready settings, the display refreshes
	    // at once.
	    updateUI.run();
	}
	
	@Override
	protected void onStop() {
		if (dialog != null) {
			dialog.dismiss();
		}
		
		// Removes any pending 1-second repost so polling stops while the activity is not visible.
		handler.removeCallbacks(updateUI);
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Both dialogs are dismissed here so neither stays attached to a window that is being
		// destroyed.
		if (dialog != null) {
			dialog.dismiss();
		}
		
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
		
		super.onDestroy();
	}
	
	// Polls every second until the camera settings are ready, then shows them or an error
	private Runnable updateUI = new Runnable() {
		@Override
	    public void run() {
			// The check stops repeated polls from calling show on a dialog that is already up.
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
			
			// A null settings object and a not-ready one are both treated as pending, and the
			// runnable reposts itself after 1000 ms. It stops reposting once the settings are
			// ready, whether they succeeded or failed.
			if ((camera.getSettings() != null) && (camera.getSettings().ready)) {
				// On error the buttons stay disabled. The alert's OK button only closes the alert,
				// so the user can still leave through the up arrow.
				if (camera.getSettings().error) {
					dialog.dismiss();
					
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					};
					errorDialog = new AlertDialog.Builder(activity).create();
					errorDialog.setMessage(getString(R.string.get_settings_error));
					errorDialog.setCancelable(true);
					errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, SettingsActivity.this.getString(R.string.dialog_OK), dialogClickListener);								
					errorDialog.show();
				} else {
					updateDisplay();
				}
			} else {
				handler.postDelayed(updateUI, 1000);
			}
	    }
	};

	public void updateDisplay() {
		// Caches the loaded object in the field that applySettings and getSettings read.
		settings = camera.getSettings();
		
		Utils.updateSpinner(spinnerOrientation, settings.orientation, camera.isMine());
		
		if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
			Utils.updateSpinner(spinnerQuality, settings.quality, camera.isMine());
			Utils.updateSpinner(spinnerRecType, settings.recType, camera.isMine());
			Utils.updateSpinner(spinnerNightExposureStatus, settings.nightExposureStatus, camera.isMine());
			Utils.updateSpinner(spinnerNightExposureValue, settings.nightExposureValue, camera.isMine());
			Utils.updateSpinner(spinnerIcr, settings.icr, camera.isMine());
			// A gpout value of 2 hides the spinner and its label instead of selecting a position,
			// but applySettings still sends whatever position that spinner holds.
			if (settings.gpout == 2) {
				spinnerGpout.setVisibility(View.GONE);
				findViewById(R.id.textViewSpinnerGpout).setVisibility(View.GONE);
			} else {				
				Utils.updateSpinner(spinnerGpout, settings.gpout, camera.isMine());
			}
		} else if (myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD) {
			Utils.updateSpinner(spinnerQuality, settings.quality, camera.isMine());
			Utils.updateSpinner(spinnerRecType, settings.recType, camera.isMine());
			Utils.updateSpinner(spinnerMotionSensitivity, settings.motionSensitivity, camera.isMine());
			// Hidden here, but applySettings sends their positions, so they show the camera's values.
			Utils.updateSpinner(spinnerNightExposureStatus, settings.nightExposureStatus, camera.isMine());
			Utils.updateSpinner(spinnerNightExposureValue, settings.nightExposureValue, camera.isMine());
			Utils.updateSpinner(spinnerIcr, settings.icr, camera.isMine());
			// As above, a gpout of 2 selects no entry.
			if (settings.gpout != 2)
				Utils.updateSpinner(spinnerGpout, settings.gpout, camera.isMine());
		}
		
		// The flavour check is needed because the lite branch never assigns the recording and
		// event-server buttons, so enabling them there would throw a NullPointerException.
		if (camera.isMine()) {
			if (myApp.getFlavour() != MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
			    buttonRecordingSettings.setEnabled(true);
			    buttonEventServers.setEnabled(true);
			}
		    buttonWifiSettings.setEnabled(true);
		    buttonEvents.setEnabled(true);
		    buttonMiscellaneous.setEnabled(true);
		    buttonApplySettings.setEnabled(true);
			buttonDateTime.setEnabled(true);
		}		
		
		// Closes the progress dialog that updateUI opened, ending the load phase.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	public void applySettings(View view) {
		// The dialog stays up until the listener callback, onSuccess or onError, dismisses it.
		dialog.show();

		if (camera.isMine()) {
			if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE ||
					myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD) {
	            // The longer overload, which also sends night exposure, ICR and gpout, is used
	            // only when the camera reported all four as not -1. If any one is -1, for example
	            // icr = -1, the nine-argument call sends just quality, orientation, rec type and
	            // motion.
	            if ((settings.icr != -1) && (settings.nightExposureStatus != -1) &&
	            		(settings.nightExposureValue != -1) && (settings.gpout != -1)) {
		            // In the lite flavour there is no motion spinner, so the value loaded from the
		            // camera is sent back unchanged.
		            camera.setSettings(spinnerQuality.getSelectedItemPosition(), spinnerOrientation.getSelectedItemPosition(),
		            		spinnerRecType.getSelectedItemPosition(), spinnerMotionSensitivity != null ? spinnerMotionSensitivity.getSelectedItemPosition() : settings.motionSensitivity, null,
		            		"", settings.wifiEnc, settings.wifiType, spinnerNightExposureStatus.getSelectedItemPosition(),
		            		spinnerNightExposureValue.getSelectedItemPosition(), spinnerIcr.getSelectedItemPosition(),
		            		spinnerGpout.getSelectedItemPosition(), this);
	            } else {
		            camera.setSettings(spinnerQuality.getSelectedItemPosition(), spinnerOrientation.getSelectedItemPosition(),
		            		spinnerRecType.getSelectedItemPosition(), spinnerMotionSensitivity != null ? spinnerMotionSensitivity.getSelectedItemPosition() : settings.motionSensitivity, null,
		            		"", settings.wifiEnc, settings.wifiType, this);
	            }
			} else {
	            // In the full flavour only orientation is editable, so quality, rec type and
	            // motion sensitivity are echoed from the loaded settings.
	            camera.setSettings(settings.quality, spinnerOrientation.getSelectedItemPosition(),
	            		settings.recType, settings.motionSensitivity, null,
	            		"", settings.wifiEnc, settings.wifiType, this);
			}
		} else {
			// For a camera that is not owned, nothing is sent; the screen just closes as if the
			// save had succeeded.
			onSuccess();
		}
	}

	@Override
	public void onSuccess() {
		dialog.dismiss();
		finish();
	}

	@Override
	public void onError() {
		dialog.dismiss();
		
		// The Toast uses the application context so it can still show after finish() closes this
		// activity.
		Toast toast = Toast.makeText(myApp, getString(R.string.set_settings_error), Toast.LENGTH_LONG);
	    toast.show();

		finish();
	}

	/**
	 * Like the other launchers below, passes camIndex under the same extra key that onCreate
	 * reads.
	 */
	public void miscellaneous(View view) {
		final Intent intent	= new Intent(this, MiscellaneousSettingsActivity.class);
		intent.putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", camIndex);

	    startActivity(intent); 
	}

	public void dateTimeSettings(View view) {
		final Intent intent	= new Intent(this, DateTimeActivity.class);
		intent.putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", camIndex);

	    startActivity(intent); 
	}
	
	public void recordingSettings(View view) {
		final Intent intent	= new Intent(this, RecordingSettingsActivity.class);
		intent.putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", camIndex);

	    startActivity(intent);
	}

	public void wifiSettings(View view) {
		final Intent intent	= new Intent(this, SettingsWiFiActivity.class);
		intent.putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", camIndex);

	    startActivity(intent); 
	}

	public void eventsSettings(View view) {
		// The lite flavour never opens the events screen; it shows the buy-full alert instead.
		if (myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) {
			MyApplication.showAlertBuyFull(activity);
		} else {
			final Intent intent	= new Intent(this, EventsSettingsActivity.class);
			intent.putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", camIndex);

			startActivity(intent); 
		}
	}
	
	public void eventServers(View view) {
		// Cameras for which isFirmware_4255() is true get a toast asking for newer firmware, and
		// the event-servers screen is not opened.
		if (camera.isFirmware_4255()) {
			Toast toast = Toast.makeText(myApp, getString(R.string.required_new_firmware), Toast.LENGTH_LONG);
		    toast.show();
		} else {
			final Intent intent	= new Intent(this, EventServersActivity.class);
			intent.putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", camIndex);

		    startActivity(intent);
	    }
	}

	@Override
	public Settings getSettings() {
		return settings;
	}
	
	@Override 
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;

        switch (menuItem.getItemId()) {
            // The up arrow enabled in onCreate just closes this screen, without saving.
            case android.R.id.home:
                finish();
            
                result = true;
            break;
            default:
                result = super.onOptionsItemSelected(menuItem);
        }
       
    	return result;
    }
}
