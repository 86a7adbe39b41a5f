/*
 * Renders one row per channel, labelled "Channel N" counting from 1, with a switch set from the
 * Boolean array. Flipping a switch writes the new state straight back into that same array.
 * getNewPermissions returns the array so the caller can read the edited permissions after the user
 * is done.
 */
package com.norbero.adapters;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norbero.cloud.Guest;
import com.norbero.cloud.GuestsActivity;
import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;

public class ChannelGuestListAdapter extends ArrayAdapter<Boolean> {
	private GuestsActivity activity;
	private MyApplication myApp;
	private Boolean[] channelPermissions;
	private Guest guest;
	
	public ChannelGuestListAdapter(GuestsActivity context, int textViewResourceId, Boolean[] objects, Guest guest) {
		super(context, textViewResourceId, objects);
		this.activity = context;
		this.myApp = (MyApplication)activity.getApplication();
		this.channelPermissions = objects;
		this.guest = guest;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position makes the rows non-selectable, so only the switch
		// inside each row reacts to touches.
		return false;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored, so a listener is never
		// attached to a recycled switch that belongs to another position.
		View view = inflater.inflate(R.layout.channels_guest_element, parent, false);
		TextView text = (TextView)view.findViewById(R.id.channelGuestFirstLine);
		SwitchCompat switchCompat = (SwitchCompat)view.findViewById(R.id.switchChannelGuestEnabled);
		text.setText(getContext().getString(R.string.channel) + " " + (position + 1));
		Boolean item = getItem(position);
		// A null entry leaves the switch in the default state from the layout.
		if(item != null) {
			switchCompat.setChecked(item.booleanValue());
		}
		
		switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The array written here is the one handed to the constructor and to the
				// superclass, so getItem(position) sees the change as well.
				channelPermissions[position] = buttonView.isChecked();
			}
		});
		
		return view;
	}
	
	public Boolean[] getNewPermissions() {
		// Returns the array the switches keep writing to, so toggles made after this call still
		// change what the caller holds.
		return this.channelPermissions;
	}
}
