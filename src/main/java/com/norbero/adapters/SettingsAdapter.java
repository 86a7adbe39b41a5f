/*
 * Shows setting labels both as rows and as spinner drop-down rows, some with an icon. The array
 * constructors can mark the list as recording settings, which puts a fixed icon on positions 0 to
 * 5. The list constructors can mark it as a Wi-Fi list, whose rows after the first show a signal
 * level from the host's Settings. No constructor sets both flags.
 */
package com.norbero.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbero.cloud.R;
import com.norbero.cloudsdk.Settings;
import com.norbero.interfaces.ActivityWithSettings;

import java.util.List;

public class SettingsAdapter extends ArrayAdapter<String> {
	private boolean isRecording;
	private boolean isWifi;

	public SettingsAdapter(Context context, int resource, String[] objects) {
		this(context, resource, objects, false);
	}

	public SettingsAdapter(Context context, int resource, String[] objects, boolean isRecSettings) {
		super(context, resource, objects);
		isRecording = isRecSettings;
		isWifi = false;
	}

	public SettingsAdapter(Context context, int resource, List<String> objects) {
		this(context, resource, objects, false);
	}

	public SettingsAdapter(Context context, int resource, List<String> objects, boolean isWifi) {
		super(context, resource, objects);
		isRecording = false;
		this.isWifi = isWifi;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The drop-down list reuses the same row layout as the closed view.
		return getView(position, convertView, parent);
	}
	
	@SuppressLint("ViewHolder")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {        
		LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored.
		View row = inflater.inflate(R.layout.settings_element, parent, false);

		TextView firstLine = (TextView)row.findViewById(R.id.firstLine);
		String item = getItem(position);

		firstLine.setText(item);
		// The row text is greyed out whenever the parent view is disabled.
		firstLine.setEnabled(parent.isEnabled());

		if(isWifi){
			// The context must implement ActivityWithSettings or this cast fails.
			Settings s = ((ActivityWithSettings) getContext()).getSettings();
			// Row 0 gets no icon; row p reads wifiSsidSignal[p-1], so with 3 signal entries rows 1
			// to 3 get icons and row 4 does not.
			if(s != null && position > 0 && s.wifiSsidSignal.length >= position){
				ImageView icon = (ImageView)row.findViewById(R.id.imageViewSettingsElement);
				icon.setImageLevel(s.wifiSsidSignal[position - 1]);
				icon.setVisibility(View.VISIBLE);
			}
		}else if(isRecording){
			ImageView icon = (ImageView)row.findViewById(R.id.imageViewSettingsElement);
			switch (position) {
			case 0:
				icon.setImageResource(R.drawable.eye);
				break;
			case 1:
				icon.setImageResource(R.drawable.rec_big);
				break;
			case 2:
				icon.setImageResource(R.drawable.motion);
				break;
			case 3:
				icon.setImageResource(R.drawable.alarm);
				break;
			case 4:
				icon.setImageResource(R.drawable.pir);
				break;
			case 5:
				icon.setImageResource(R.drawable.audio_detection);
				break;
            default:
                break;
            };
			// Shown for every position, so positions above 5 show whatever image the layout sets.
			icon.setVisibility(View.VISIBLE);
		}
		return(row);
	}
}
