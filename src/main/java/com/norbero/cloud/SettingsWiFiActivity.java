/*
 * Shows one camera's Wi-Fi settings and sends the edits back to it. onCreate picks the camera from
 * the intent index or the application's last index, builds the views, then calls updateDisplay,
 * which copies the camera's Settings into the spinners and enables editing only when
 * camera.isMine(). The SSID spinner's list starts with a blank entry, so each spinner position is
 * one past the matching index in the Settings SSID arrays. applySettings shows a progress dialog
 * and either saves through camera.setSettings, whose callback reaches onSuccess or onError, or,
 * for a camera that is not the user's, calls onSuccess directly; both outcomes finish the
 * activity.
 */
package com.norbero.cloud;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.adapters.SettingsAdapter;
import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Settings;
import com.norbero.interfaces.ActivityWithSettings;
import com.norbero.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SettingsWiFiActivity extends AppCompatActivity implements ActivityWithSettings, CloudDevice.DeviceOperationListener {
	
	private ActionBar actionBar;
	/**
	 * Snapshot taken by updateDisplay; the SSID listener and applySettings read it, and
	 * getSettings hands the same object out.
	 */
	private Settings settings;
	private Spinner spinnerWifiEnc;
	private Spinner spinnerWifiType;
	private Spinner spinnerWifiSsid;
	/**
	 * Backing list of the SSID spinner's adapter; updateDisplay refills it in place, always with
	 * the blank entry at index 0.
	 */
	private List<String> stringSsid;
	private EditText editTextWifiPassword;
	private TextView textViewWifiState;
	private Button buttonApplySettings;
	private ProgressDialog dialog;
	private int camIndex;
	private MyApplication myApp;
	private Camera camera;
	private SettingsWiFiActivity activity;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_wifi);
		
		Utils.lockScreenRotation(this);
		
		// A missing extra gives -1, which the next step replaces with the application's last
		// index; the index actually used is then stored back as the last one.
		camIndex = getIntent().getIntExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", -1);
        
        myApp = (MyApplication) getApplication();
        
        activity = this;
        
      //recupero la camera attiva
        if (camIndex < 0) camIndex = myApp.getLastIndex();
        camera = myApp.getCamera(camIndex);
        myApp.setLastIndex(camIndex);
		       
        //toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    	setSupportActionBar(toolbar);
    	actionBar = getSupportActionBar();
    	actionBar.setTitle(getString(R.string.wifi_settings));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
		actionBar.setSubtitle(camera.getName() + " - " + getString(R.string.camera));
		
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.please_wait));
		
		buttonApplySettings = (Button) findViewById(R.id.buttonApply);
		// Stays disabled unless updateDisplay finds that the camera is the user's.
		buttonApplySettings.setEnabled(false);
		
		textViewWifiState = (TextView) findViewById(R.id.textViewWifiState);
		
		spinnerWifiEnc = Utils.initSpinner(this, R.id.spinnerWifiEnc, R.array.wifi_enc_array);
		spinnerWifiType = Utils.initSpinner(this, R.id.spinnerWifiType, R.array.wifi_type_array);
		
		spinnerWifiSsid = (Spinner) findViewById(R.id.spinnerWifiSsid);
        stringSsid = new ArrayList<String>();
		spinnerWifiSsid.setEnabled(false);
		spinnerWifiSsid.setAdapter(new SettingsAdapter(this, R.layout.list_camera_element, stringSsid, true));

		spinnerWifiSsid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (view != null) {
					view.requestFocus();
					view.setFocusableInTouchMode(true);
				}
				// Position 0 is the blank entry and changes nothing; position p reads entry p-1 of
				// wifiSsidEnc and wifiSsidState, so position 2 reads index 1.
				if(position>0){
					Utils.updateSpinner(spinnerWifiEnc, settings.wifiSsidEnc[position-1], camera.isMine());
					//checking if the selected ssid is either from router or from camera
					String prefix;
					// The prefix plus the camera UID is the SSID compared against the selected
					// entry below.
					if(myApp.getFlavour()==MyApplication.AppFlavour.ELKRON_CLOUD) prefix="ELK_";
					else prefix="URM_";
					if(stringSsid.get(position).equals(prefix + camera.getUID())) Utils.updateSpinner(spinnerWifiType, 2); //se lo SSID della camera è il suo, allora la camera mi dice implicitamente che è ap
					else Utils.updateSpinner(spinnerWifiType, 1);
					//show ssid state
					try{
						textViewWifiState.setText(getResources().getStringArray(R.array.wifi_state_array)[settings.wifiSsidState[position-1]]);
					}catch(ArrayIndexOutOfBoundsException e){
						textViewWifiState.setText(getResources().getStringArray(R.array.wifi_state_array)[0]);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		editTextWifiPassword = (EditText) findViewById(R.id.editTextWifiPassword);
		// Runs last because it writes to the password field and the apply button, which must
		// already be looked up.
		updateDisplay();
	}
	
	@Override
	protected void onStop() {
		if (dialog != null) dialog.dismiss();
		super.onStop();
	}
	
	@Override
    protected void onDestroy() {
    	if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }

	public void updateDisplay() {
		settings = camera.getSettings();
		
		Utils.updateSpinner(spinnerWifiEnc, settings.wifiEnc, camera.isMine());
		Utils.updateSpinner(spinnerWifiType, settings.wifiType, camera.isMine());
		stringSsid.clear();
		stringSsid.add("");
		// Rebuilds the list as the blank entry followed by every SSID from the snapshot.
		for(int i=0;i<settings.wifiSsidStrings.length;i++) stringSsid.add(settings.wifiSsidStrings[i]);
		// wifiSelected is shifted by one for the blank entry, so a value of 0 selects position 1,
		// the first SSID.
		Utils.updateSpinner(spinnerWifiSsid, settings.wifiSelected+1, camera.isMine());
		if (camera.isMine()) {
			editTextWifiPassword.setEnabled(true);
			buttonApplySettings.setEnabled(true);
		}
		
		// Also closes the progress dialog when this runs after a save or reload.
		if (dialog != null) dialog.dismiss();

	}
	
	public void applySettings(View v) {
		dialog.show();
		
		// Quality, orientation, recording type and motion sensitivity go back unchanged from the
		// snapshot, so only the Wi-Fi fields change; encryption and type are sent as spinner
		// positions, the SSID as the selected string, which is blank at position 0.
		if (camera.isMine())
			camera.setSettings(settings.quality, settings.orientation, settings.recType, settings.motionSensitivity, (String) spinnerWifiSsid.getSelectedItem(), editTextWifiPassword.getText().toString(), spinnerWifiEnc.getSelectedItemPosition(), spinnerWifiType.getSelectedItemPosition(), this);
		else {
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
		// Uses the application as context, so the toast is not tied to this activity, which
		// finishes on the next line.
		Toast.makeText(myApp, getString(R.string.set_settings_error), Toast.LENGTH_LONG).show();
		finish();
	}
	
	@Override
	public Settings getSettings() {
		return settings;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	/**
	 * Checked shows the password as plain text; unchecked masks it again.
	 */
	public void onCheckboxClick(View view) {
		CheckBox cb=(CheckBox)view;
		
		if(cb.isChecked()){
    		editTextWifiPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    	}else{
    		editTextWifiPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
    	}
	}
	
}
