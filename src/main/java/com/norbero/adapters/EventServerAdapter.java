/*
 * Lists event servers, treating any entry with an empty name as a placeholder rather than a real
 * server. Named servers show their name and a "type - extra info" line. Clicking an SMTP server
 * opens AddServerActivity prefilled with its fields and with the camera index from
 * EventServersActivity. The isEmpty flag records whether a named server has been drawn yet, which
 * decides whether the last placeholder shows an empty-list message or a blank element.
 */
package com.norbero.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norbero.cloud.AddServerActivity;
import com.norbero.cloud.EventServersActivity;
import com.norbero.cloud.R;
import com.norbero.cloudsdk.EventServer;
import com.norbero.cloudsdk.SmtpServer;

public class EventServerAdapter extends ArrayAdapter<EventServer> {
	/**
	 * Starts true and is only ever set to false, so once a named server has been drawn, the
	 * empty-list message does not return for this adapter instance.
	 */
	private boolean isEmpty = true;
	public EventServerAdapter(Context context, int textViewResourceId, EventServer[] objects) {
		super(context, textViewResourceId, objects);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final EventServer server = getItem(position);
		View itemView;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String name = server.getName();
		// Marks the placeholder case. The name must be non-null, or equalsIgnoreCase throws.
		if(name.equalsIgnoreCase("")) {
			// The message goes only on the final position, and only if no named server has been
			// rendered by this adapter before that row is drawn.
			if(position == getCount() - 1 && isEmpty) {
				itemView = inflater.inflate(R.layout.list_empty_element, parent, false);
				TextView emptyText = (TextView)itemView.findViewById(R.id.textViewEmptyList);
				emptyText.setText(R.string.empty_server_list);
			}
			else {
				itemView = inflater.inflate(R.layout.null_element, parent, false);
			}
		}
		else {
			isEmpty = false;
			itemView = inflater.inflate(R.layout.event_server_list_element, parent, false);
			TextView firstLine = (TextView)itemView.findViewById(R.id.event_server_firstLine);
			firstLine.setText(name);
			
			TextView secondLine = (TextView)itemView.findViewById(R.id.event_server_secondLine);
			secondLine.setText(server.getTypeAsString() + " - " + server.getExtraInfo());
			
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The item is re-read when clicked; servers of any type other than SMTP do
					// nothing on click.
					if(getItem(position).getType() == EventServer.ServerType.SMTP) {
						SmtpServer smtpServer = (SmtpServer)getItem(position);
						Intent intent = new Intent(getContext(), AddServerActivity.class);
						// The context must be an EventServersActivity for this cast to succeed.
						intent.putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE", ((EventServersActivity)getContext()).getCamIndex());
						intent.putExtra("it.csp.urmetplayer.SERVER_ADDRESS_MESSAGE", smtpServer.getServer());
						intent.putExtra("it.csp.urmetplayer.SERVER_EMAIL_MESSAGE", smtpServer.getMailAddress());
						intent.putExtra("it.csp.urmetplayer.SERVER_INDEX_MESSAGE", smtpServer.getIndex());
						intent.putExtra("it.csp.urmetplayer.SERVER_NAME_MESSAGE", smtpServer.getName());
						intent.putExtra("it.csp.urmetplayer.SERVER_PASSWORD_MESSAGE", smtpServer.getPassword());
						// The port is sent as a String built by concatenation, so port 587 becomes
						// "587".
						intent.putExtra("it.csp.urmetplayer.SERVER_PORT_MESSAGE", "" + smtpServer.getServerPort());
						intent.putExtra("it.csp.urmetplayer.SERVER_TLS_MESSAGE", smtpServer.isTls());
						intent.putExtra("it.csp.urmetplayer.SERVER_TYPE_MESSAGE", "smtp");
						intent.putExtra("it.csp.urmetplayer.SERVER_USERNAME_MESSAGE", smtpServer.getUsername());
						getContext()
						.startActivity(intent);
					}
				}
			});
			
			itemView.setClickable(true);
		}
		
		return itemView;
	}
}
