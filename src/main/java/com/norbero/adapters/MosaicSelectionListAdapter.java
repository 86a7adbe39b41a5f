/*
 * Builds the rows of a list from which cameras and NVR channels are picked for a mosaic, and
 * records what the user picks. A row that cannot be picked gets a coloured overlay text. Only the
 * first matching reason is shown: the device is neither owned nor authorized, it is outside the
 * lite set in two flavours, it is not ready, or it is an NVR in the lite flavour. A plain camera
 * is keyed as (uid, 0) and an NVR channel as (uid, channel index). Keys passed in as already in
 * the mosaic show green and cannot be toggled. Each toggle updates the shared selected list and
 * pushes a snapshot of it to the registered OnSelectionListener.
 */
package com.norbero.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Nvr;
import com.norbero.nvr.MosaicSelectionActivity;
import com.norbero.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MosaicSelectionListAdapter extends ArrayAdapter<CloudDevice>{
	private MosaicSelectionActivity activity;
	private MyApplication myApp;
	/**
	 * Eight-digit colours are alpha first, so these tints are semi-transparent (alpha 0x66, or
	 * 0xAA for grey) and the row shows through.
	 */
	private static final int MY_RED = Color.parseColor("#66FF0000");
	private static final int MY_ORANGE = Color.parseColor("#66FF8C00");
	private static final int MY_GRAY = Color.parseColor("#AAAAB5AA");
	private static final int MY_GREEN = Color.parseColor("#6600AA00");
	private static final int MY_CYAN = Color.parseColor("#666666CC");
	
	/**
	 * Holds the keys toggled on. It is shared by every row's click listeners, so it survives
	 * getView rebuilding rows, and it is what the listener receives.
	 */
	private ArrayList<SelectedItem> selected;
	/**
	 * Filled once in the constructor and only read afterwards.
	 */
	private ArrayList<SelectedItem> alreadySelected;
	
	private OnSelectionListener selectionListener;
	
	public MosaicSelectionListAdapter(MosaicSelectionActivity activity, int resource,
			List<CloudDevice> objects, String[] alreadySelectedUID, int[] alreadySelectedChannel) {
		super(activity, resource, objects);
		
		this.activity = activity;
		myApp = (MyApplication) this.activity.getApplication();
		
		selected = new ArrayList<SelectedItem>();
		
		alreadySelected = new ArrayList<MosaicSelectionListAdapter.SelectedItem>();
		// Pairs the two arrays by index and stops at the shorter one, e.g. 3 UIDs and 2 channels
		// give 2 keys and the third UID is dropped.
		for (int i=0; i<alreadySelectedUID.length && i<alreadySelectedChannel.length; i++)
			alreadySelected.add(new SelectedItem(alreadySelectedUID[i], alreadySelectedChannel[i]));
	}
	
	@Override
	public boolean isEnabled(int position){
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		LayoutInflater inf = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored, so no listeners or
		// channel views carry over; a row's look comes only from selected and alreadySelected.
		View row = inf.inflate(R.layout.list_mosaic_selection_element, parent, false);
		
		CloudDevice item = getItem(position);
		boolean isNvr = item instanceof Nvr;

		final String uid = item.getUID();
		
		ImageView deviceIcon = (ImageView)row.findViewById(R.id.deviceIcon);
		
		TextView firstLine = (TextView)row.findViewById(R.id.firstLine);
		firstLine.setText(item.getName());
		
		TextView secondLine = (TextView)row.findViewById(R.id.secondLine);
		secondLine.setText(item.getPosition());
		
		/* Messaggio che spiega perché non si possono selezionare certi oggetti */
		TextView overlay = (TextView)row.findViewById(R.id.overlay);
		// This listener does nothing, so a tap on the overlay toggles nothing.
		overlay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// nothing here
			}
		});
		
		// The checks run in order and only the first match shows, e.g. an unauthorized camera that
		// is also offline shows the unauthorized text.
		if((!item.isMine() && !item.isAuthorized())){ //not selectable
			overlay.setBackgroundColor(MY_ORANGE);
			overlay.setText(getContext().getString(R.string.camera_unauthorized));
			overlay.setVisibility(View.VISIBLE);
		}else if((myApp.getFlavour() == MyApplication.AppFlavour.BITRONVIDEO_CLOUD || myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE) 
				&& !item.isInAppLite()){ //not selectable
			overlay.setBackgroundColor(MY_GRAY);
			overlay.setText(getContext().getString(R.string.over_max_device_number));
			overlay.setVisibility(View.VISIBLE);
		}else if(item.getState() != Device.State.READY){ //not selectable (offline)
			overlay.setBackgroundColor(MY_RED);
			overlay.setText(getContext().getString(R.string.camera_not_working));
			overlay.setVisibility(View.VISIBLE);
		}else if(isNvr && myApp.getFlavour() == MyApplication.AppFlavour.NORBERO_CLOUD_LITE){ // nvr not supported (in this flavour)
			overlay.setBackgroundColor(MY_GRAY);
			overlay.setText(getContext().getString(R.string.camera_only_full));
			overlay.setVisibility(View.VISIBLE);
		}else if(!isNvr){
			// Cameras always use channel 0, and SelectedItem equality compares uid and channel, so
			// a freshly built key finds a stored one.
			SelectedItem key = new SelectedItem(uid, 0);
			if(alreadySelected.contains(key)){	// already in mosaic (not selectable)
				overlay.setBackgroundColor(MY_GREEN);
				overlay.setText(getContext().getString(R.string.already_in_mosaic));
				overlay.setVisibility(View.VISIBLE);
			}else if(selected.contains(key))
				row.setBackgroundColor(MY_CYAN);
		}
		
		final LinearLayout channelList = (LinearLayout)row.findViewById(R.id.mosaicSelectionNvrChannels);
		// A camera toggles when its row is tapped, while an NVR row only expands or collapses its
		// channel list and each channel toggles on its own.
		if(!isNvr){
			deviceIcon.setImageResource(R.drawable.tlc);
			row.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SelectedItem key = new SelectedItem(uid, 0);
					// A second tap removes the key and clears the tint; v is the row itself.
					if(selected.contains(key)){
						selected.remove(key);
						v.setBackgroundColor(Color.TRANSPARENT);
					}else{
						selected.add(key);
						v.setBackgroundColor(MY_CYAN);
					}
					notifySelectionListener();
				}
			});
		}else{
			deviceIcon.setImageResource(R.drawable.nvr);
			// Channel labels get a 72dp left indent and 16dp padding on the other sides, converted
			// to pixels for this screen.
			int channelIndent = Utils.dpToPx(72, activity);
			int channelPadding = Utils.dpToPx(16, activity);
			OnClickListener listener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The channel index is read back from the view id set in the loop below, so
					// this one listener serves every channel view of the row.
					SelectedItem key = new SelectedItem(uid, v.getId());
					if(selected.contains(key)){
						selected.remove(key);
						v.setBackgroundColor(Color.TRANSPARENT);
					}else{
						selected.add(key);
						v.setBackgroundColor(MY_CYAN);
					}
					notifySelectionListener();
				}
			};
			
			for(int i = 0; i < item.getChannels(); i++){
				TextView text = new TextView(activity);
				// The id equals the 0-based channel index that the shared listener turns into a
				// key.
				text.setId(i);
				text.setPadding(channelIndent, channelPadding, channelPadding, channelPadding);
				// The label counts from 1 while the key keeps the 0-based index, so index 0 shows
				// as channel 1.
				text.setText(activity.getString(R.string.channel) + " " + (i+1));
				text.setTag(new Integer(i));
				
				SelectedItem key = new SelectedItem(uid, i);
				// The ACL is checked only for NVRs the user does not own; a denied channel is
				// orange, and its empty listener makes taps do nothing.
				if(!item.isMine() && !((Nvr) item).getAcl(i)){
					text.setBackgroundColor(MY_ORANGE);
					text.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
						}
					});
				}else if(alreadySelected.contains(key)){
					// A channel already in the mosaic is green, and its empty listener makes taps
					// do nothing.
					text.setBackgroundColor(MY_GREEN);
					text.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
						}
					});
				}else{
					// A channel picked earlier keeps its cyan tint when the row is rebuilt.
					if(selected.contains(key))
						text.setBackgroundColor(MY_CYAN);
					text.setOnClickListener(listener);
				}
				channelList.addView(text);
			}
			
			row.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Any visibility other than GONE, including INVISIBLE, switches to GONE, so
					// the first tap depends on the layout's starting value.
					if(channelList.getVisibility()==View.GONE)
						channelList.setVisibility(View.VISIBLE);
					else channelList.setVisibility(View.GONE);
				}
			});
		}
				
		return(row);
	}
	
	/**
	 * Replaces any earlier listener; only one is kept.
	 */
	public void setOnSelectionListener(OnSelectionListener listener){
		selectionListener = listener;
	}
	
	private void notifySelectionListener(){
		// Sends a new array in the order the keys were added; without a listener, nothing is sent.
		if (selectionListener != null)
			selectionListener.onSelectionChange(selected.toArray(new SelectedItem[selected.size()]));
	}
	
	public interface OnSelectionListener{
		void onSelectionChange(SelectedItem[] item);
	}
	
	/**
	 * An inner (non-static) class, so each key holds a reference to its adapter; the constructor
	 * is package-private.
	 */
	public class SelectedItem{
		private String uid;
		private int channel;
		
		SelectedItem(String uid, int channel){
			this.uid = uid;
			this.channel = channel;
		}

		public String getUid() {
			return uid;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		public int getChannel() {
			return channel;
		}

		public void setChannel(int channel) {
			this.channel = channel;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			SelectedItem that = (SelectedItem) o;

			if (channel != that.channel) return false;
			return uid != null ? uid.equals(that.uid) : that.uid == null;

		}

		@Override
		public int hashCode() {
			// Combines the uid hash with the channel, so the same uid with channels 0 and 1 gives
			// hashes that differ by 1.
			int result = uid != null ? uid.hashCode() : 0;
			result = 31 * result + channel;
			return result;
		}
		
		
	}
}
