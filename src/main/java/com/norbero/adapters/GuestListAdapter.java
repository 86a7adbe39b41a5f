/*
 * Lists the guests of the device returned by GuestsActivity.getDevice. Each row shows the guest's
 * username and name, a switch that mirrors their permission, a delete button and, for an Nvr, a
 * channels button that opens showChannelsDialog. Toggling the switch, and confirming a delete,
 * each run an AsyncTask that calls the WebCloudClient from the application, with the activity's
 * progress dialog shown before the task and hidden in onPostExecute. A result of 0 counts as
 * success, -1 as a server error, and -2 or -255 as a connection error; -255 is also returned for
 * any exception.
 */
package com.norbero.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.cloud.Guest;
import com.norbero.cloud.GuestsActivity;
import com.norbero.cloud.MyApplication;
import com.norbero.cloud.R;
import com.norbero.cloudsdk.CloudDevice;
import com.norbero.cloudsdk.Nvr;
import com.norbero.net.WebCloudClient;

public class GuestListAdapter extends ArrayAdapter<Guest> {
	private GuestsActivity activity;
	private MyApplication myApp;
	/**
	 * A successful delete replaces this field with a shorter array, which is then passed to
	 * refreshGuestList.
	 */
	private Guest[] guests;
	
	public GuestListAdapter(GuestsActivity context, int textViewResourceId, Guest[] objects) {
		super(context, textViewResourceId, objects);
		this.activity = context;
		myApp = (MyApplication)activity.getApplication();
		this.guests = objects;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.guests_list_element, parent, false);
		TextView info_text = (TextView)itemView.findViewById(R.id.guest_secondLine);
		TextView username_text = (TextView)itemView.findViewById(R.id.guest_firstLine);
		final SwitchCompat switchCompat = (SwitchCompat)itemView.findViewById(R.id.switchGuestEnabled);
		final CloudDevice device = activity.getDevice();
		final Guest guest = getItem(position);
		
		username_text.setText(guest.username);
		info_text.setText(guest.name + " " + guest.surname);
		
		// Permission 2 shows the switch off and 3 shows it on; any other value leaves the layout's
		// default.
		if(guest.permission == 2) {
			switchCompat.setChecked(false);
		}else if(guest.permission == 3) {
			switchCompat.setChecked(true);
		}
		
		switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				final SwitchCompat button = (SwitchCompat)buttonView;
				// With permission 4, the toggle is undone and a toast asks the user to wait for
				// the invitation to be accepted; no request is sent.
				if(guest.permission == 4) {
					button.toggle();
					Toast.makeText(activity, activity.getString(R.string.wait_invitation_accept), Toast.LENGTH_SHORT).show();
				}else{
					// The listener is kept so it can be detached and reattached around the revert
					// in onPostExecute.
					final CompoundButton.OnCheckedChangeListener listener = this;
					activity.showDialog();
					// The requested state is the switch's new checked value, and it reaches
					// doInBackground as params[0].
					Boolean action = false;
					if(button.isChecked()) {
						action = true;
					}
					new AsyncTask<Boolean, Integer, Integer>() {
						@Override
						protected Integer doInBackground(Boolean... params) {
							Integer returnValue = -255;
							try {
								WebCloudClient myClient = myApp.getHttpsClient();
								// device and guest are the ones captured when this row was built.
								returnValue = myClient.cloudSetCamPermission(device.getUID(), guest.id, params[0]);
							}
							catch (Exception e) {
								returnValue = -255;
							}
							return returnValue;
						}

						@Override
						protected void onPostExecute(Integer result) {
							activity.hideDialog();
							// On any failure result, the switch is moved back to where it was
							// before the user flipped it.
							if (result == -255 || result == -2 || result == -1) {
								// Put back without the listener, which would send the old state again.
								button.setOnCheckedChangeListener(null);
								button.toggle();
								button.setOnCheckedChangeListener(listener);
							}
							switch (result) {
								case -255:
								case -2:
									Toast.makeText(myApp, activity.getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
									break;
								case -1:
									Toast.makeText(activity, activity.getString(R.string.toast_server_generic_error), Toast.LENGTH_LONG).show();
									break;
								case 0:
									// The local permission changes only on success, to 3 or 2 to
									// match the switch, so later redraws of the row keep the new
									// state.
									if(button.isChecked()) {
										guest.permission = 3;
									}else{
										guest.permission = 2;
									}
								break;
							}
						}
					}.execute(action);
				}
			}
		});
		
		ImageButton delete = (ImageButton)itemView.findViewById(R.id.imageButtonGuestRemove);
		
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DialogInterface.OnClickListener listenerForDialog = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// BUTTON1 is the OK button set below; BUTTON3 (cancel) only dismisses the
						// dialog.
						if(which == DialogInterface.BUTTON1) {
							activity.showDialog();
							
							new AsyncTask<Guest, Integer, Integer>() {
								@Override
								protected Integer doInBackground(Guest... params) {
									Integer returnValue = -255;
									try {
										WebCloudClient myClient = myApp.getHttpsClient();
										returnValue = myClient.cloudRemoveGuest(device.getUID(), guest.id);
									}
									catch (Exception e) {
										returnValue = -255;
									}
									return returnValue;
								}

								@Override
								protected void onPostExecute(Integer result) {
									activity.hideDialog();
									switch (result) {
										case -255:
										case -2:
											Toast.makeText(myApp, activity.getString(R.string.toast_connection_error), Toast.LENGTH_LONG).show();
											break;
										case -1:
											Toast.makeText(activity, activity.getString(R.string.toast_server_generic_error), Toast.LENGTH_LONG).show();
											break;
										case 0:
											// Drop the removed guest from the local copy
											Guest[] newGuests = new Guest[guests.length - 1];
											int i = 0;
											// Copies entries before the position, then shifts
											// later ones down by one. For example, 4 guests with
											// position 1 keep index 0 and move indexes 2 and 3 to
											// 1 and 2.
											for(i = 0; i < position; i++) {
												newGuests[i] = guests[i];
											}
											for(; i < newGuests.length; i++) {
												newGuests[i] = guests[i + 1];
											}
											guests = newGuests;
										break;
									}
									// The refresh runs for every result, passing the unchanged
									// array when the delete fails.
									activity.refreshGuestList(guests);
								}
							}.execute();
						}
					}
				};
				
				AlertDialog alert = new AlertDialog.Builder(activity).create();
				alert.setCancelable(false);
				alert.setMessage(getContext().getString(R.string.confirm_delete_user));
				
				alert.setButton(DialogInterface.BUTTON1, getContext().getString(R.string.dialog_OK), listenerForDialog);
				alert.setButton(DialogInterface.BUTTON3, getContext().getString(R.string.dialog_cancel), listenerForDialog);
				alert.show();
			}
		});
		
		ImageButton channelList = (ImageButton)itemView.findViewById(R.id.imageButtonGuestChannels);
		// The channels button is only shown and wired for Nvr devices; for other devices it keeps
		// the visibility set in the layout.
		if(device instanceof Nvr) {
			channelList.setVisibility(View.VISIBLE);
			channelList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showChannelsDialog(guest);
				}
			});
			
			// The button is disabled when the NVR reports zero or fewer channels.
			if(((Nvr)device).getChannels() <= 0) {
				channelList.setEnabled(false);
			}
		}
		
		return itemView;
	}
}
