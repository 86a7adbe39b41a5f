/*
 * Builds rows for cameras found during device discovery. A camera known to the web database that
 * has a non-empty name shows its name over its UID; any other camera shows only its UID. Known
 * cameras hide the add button and keep the modify button, unknown cameras the reverse, and known
 * NVRs are replaced by an empty null_element row. Both buttons delegate to the hosting
 * AddDeviceFoundActivity.
 */
package com.norbero.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norbero.cloud.AddDeviceFoundActivity;
import com.norbero.cloud.FoundCamera;
import com.norbero.cloud.R;

public class FoundCameraAdapter extends ArrayAdapter<FoundCamera> {
	private AddDeviceFoundActivity activity;
	
	public FoundCameraAdapter(Context context, int textViewResourceId, FoundCamera[] objects) {
		super(context, textViewResourceId, objects);
		
		// The context must be an AddDeviceFoundActivity, or this cast throws ClassCastException.
		activity = (AddDeviceFoundActivity)context;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Rows are not selectable; only the buttons inside a row respond.
		return false;
	}
	
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.found_camera_element, parent, false);
		TextView firstLine = (TextView)itemView.findViewById(R.id.foundFirstLine);
		TextView secondLine = (TextView)itemView.findViewById(R.id.foundSecondLine);
		ImageButton addButton = (ImageButton)itemView.findViewById(R.id.imageButtonFoundAddCam);
		Button modifyButton = (Button)itemView.findViewById(R.id.buttonFoundModifyCam);
		final FoundCamera foundCamera = getItem(position);
		if(foundCamera.isOnWebDb() && foundCamera.getName() != null && !foundCamera.getName().equals("")) {
			firstLine.setText(foundCamera.getName());
			secondLine.setText(foundCamera.getUID());
		}else{
			firstLine.setText(foundCamera.getUID());
		}
		if(foundCamera.isOnWebDb()) {
			addButton.setVisibility(View.INVISIBLE);
			if(foundCamera.isNvr()) {
				// A separate empty view is returned here, so the row built above is discarded and
				// no listeners are set for this entry.
				return inflater.inflate(R.layout.null_element, parent, false);
			}
		}
		else {
			// INVISIBLE hides the button but keeps its space in the layout, so the row keeps its
			// size.
			modifyButton.setVisibility(View.INVISIBLE);
		}
		
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// foundCamera is the item for this position captured when the row was built.
				activity.clickAddCam(foundCamera);
			}
		});
		
		modifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.clickModifyCam(foundCamera);
			}
		});
		
		return itemView;
	}
}
