/*
 * Builds the rows of one NVR's channel list, looking up the device by its index in the application
 * each time a row is drawn. Each row is labelled "Channel N" and shows a cached thumbnail when one
 * exists. Its play button opens VideoActivity and its recordings button opens
 * NvrRecordingsActivity, both with the device index and channel position as extras. For a device
 * the user does not own, getAcl(position) decides access: on denial both buttons return without
 * acting and an overlay with an unauthorized message covers the row. If the device is no longer
 * found, the hosting activity is finished.
 */
package com.norbero.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloud.VideoActivity;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Nvr;
import com.norbero.nvr.NvrChannelsActivity;
import com.norbero.nvr.NvrRecordingsActivity;

public class ChannelListAdapter extends ArrayAdapter<Object> {
	private NvrChannelsActivity activity;
	private MyApplication myApp;
	private int deviceIndex;
	
	public ChannelListAdapter(Context context, int textViewResourceId, Object[] objects, int deviceIndex) {
		super(context, textViewResourceId, objects);
		// The context must be an NvrChannelsActivity; any other context makes this cast throw
		// ClassCastException.
		this.activity = (NvrChannelsActivity)context;
		this.myApp = (MyApplication)activity.getApplication();
		this.deviceIndex = deviceIndex;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.list_nvr_channel, parent, false);
		TextView firstLine;
		ImageButton play, recordings;
		View.OnClickListener clickListener;
		// The device is fetched on every call rather than cached, so a device that has been
		// removed is noticed the next time a row is drawn.
		final CloudDevice device = myApp.getDevice(deviceIndex);
		ImageView thumbnail;
		Bitmap thumb;
		if(device == null) {
			// The inflated row is still returned, but left empty, while the activity closes.
			activity.finish();
		}
		else {
			firstLine = (TextView)itemView.findViewById(R.id.firstLine);
			firstLine.setText(getContext().getString(R.string.channel) + " " + (position + 1));

			play = (ImageButton)itemView.findViewById(R.id.chPlay);
			clickListener = new View.OnClickListener() {
				@Override
				public synchronized void onClick(View v) {
					// Access is checked again at click time. Owned devices skip the check; for any
					// other device the cast assumes the device is an Nvr.
					if(!device.isMine()) {
						if(!((Nvr)device).getAcl(position)) {
							return;
						}
					}
					Intent intent = new Intent(getContext(), VideoActivity.class);
					// The receiving activity gets the zero-based channel position, while the label
					// shows position + 1.
					intent.putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", deviceIndex);
					intent.putExtra("it.csp.urmetplayer.NVR_CHANNEL_MESSAGE", position);
					getContext().startActivity(intent);
                }
			};
			play.setOnClickListener(clickListener);
			
			recordings = (ImageButton)itemView.findViewById(R.id.button_recordings);
			View.OnClickListener onClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!device.isMine()) {
						if(!((Nvr)device).getAcl(position)) {
							return;
						}
					}
					Intent intent = new Intent(getContext(), NvrRecordingsActivity.class);
					intent.putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", deviceIndex);
					intent.putExtra("it.csp.urmetplayer.NVR_CHANNEL_MESSAGE", position);
					getContext().startActivity(intent);
				}
			};
			
			recordings.setOnClickListener(onClickListener);
			
			// The same access rule as the click handlers is applied visually: the overlay appears
			// only for a non-owned channel that getAcl denies.
			if(!device.isMine()) {
				if(!((Nvr)device).getAcl(position)) {
					Button overlay = (Button)itemView.findViewById(R.id.overlay);
					overlay.setBackgroundColor(Color.parseColor("#66ff8c00"));
					
					overlay.setText(getContext().getString(R.string.camera_unauthorized));
					// Swallows clicks so the channel beneath stays unreachable
					overlay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						}
					});
					overlay.setVisibility(View.VISIBLE);
				}
			}
			
			thumbnail = (ImageView) itemView.findViewById(R.id.chThumbnail);
			// The path is the external cache dir plus "<UID>-<position>.jpg", so position 2 of a
			// device with UID X reads "X-2.jpg". decodeFile yields null when the file is missing
			// or undecodable, and the layout's default image then stays.
			thumb = BitmapFactory.decodeFile(getContext().getExternalCacheDir().getAbsolutePath() + "/" + device.getUID() + "-" + position  + ".jpg");
			if(thumb != null) {
				thumbnail.setImageBitmap(thumb);
			}
		}
		return itemView;
	}
}
