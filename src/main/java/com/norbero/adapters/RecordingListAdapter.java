/*
 * Lists recordings, each with a local-time timestamp, an alarm icon for some types and a play
 * button, and gives the list a fast-scroll index with one section per day and hour. The
 * constructor turns each recording's date into a "D/M/Y\nh: H" label, keeps the first position for
 * each label, and sorts the labels with its own compare. To read a date, both the constructor and
 * getView shift the recording's Calendar forward by the device's zone and DST hours, then shift it
 * back. The play handler therefore reads the stored time, uses it to prepare playback on the
 * recording's camera, and opens VideoActivity.
 */
package com.norbero.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.norbero.cloud.R;
import com.norbero.cloud.RecordingsActivity;
import com.norbero.cloud.VideoActivity;
import com.norbero.cloudsdk.Camera;
import com.norbero.cloudsdk.Device;
import com.norbero.cloudsdk.Recording;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

public class RecordingListAdapter extends ArrayAdapter<Recording> implements
		SectionIndexer, Comparator<String> {

	/**
	 * Maps each label to the position of its first recording; later recordings with the same label
	 * do not overwrite it.
	 */
	HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
	/**
	 * The sorted labels; an index into this array is a section number.
	 */
	String[] sections;

	public RecordingListAdapter(Context context, int textViewResourceId,
			Recording[] objects) {

		super(context, textViewResourceId, objects);

		for (int x = 0; x < objects.length; x++) {
			TimeZone tz = TimeZone.getDefault();
			Calendar cal = objects[x].getDate();
			Calendar localCal = Calendar.getInstance();
			// ZONE_OFFSET is in milliseconds and integer division keeps whole hours only, e.g.
			// 19800000 ms gives 5, dropping a half hour.
			int zoneHours = localCal.get(Calendar.ZONE_OFFSET) / (1000 * 60 * 60);
			int dstHours = 0;
			// The DST hours depend on whether the current moment is in daylight time, so every
			// recording gets the same shift whatever its own date.
			if (tz.inDaylightTime(new Date()))
				dstHours = localCal.get(Calendar.DST_OFFSET) / (1000 * 60 * 60);
			// Changes the recording's own Calendar; the subtraction two lines down undoes it. E.g.
			// 23:00 shifted by +1 reads as hour 0 of the next day.
			cal.add(Calendar.HOUR_OF_DAY, zoneHours + dstHours);
			String day = cal.get(Calendar.DAY_OF_MONTH) + "/"
					+ (cal.get(Calendar.MONTH) + 1) + "/"
					+ cal.get(Calendar.YEAR) + "\nh: " + cal.get(Calendar.HOUR_OF_DAY);
			cal.add(Calendar.HOUR_OF_DAY, -zoneHours - dstHours);

			if (!alphaIndexer.containsKey(day)) {	
				alphaIndexer.put(day, x);
			}
		}
		
		Set<String> sectionLetters = alphaIndexer.keySet();

		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

		// The adapter is its own Comparator, using compare below.
		Collections.sort(sectionList, this);

		sections = new String[sectionList.size()];

		sectionList.toArray(sections);
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored.
		View row = inflater.inflate(R.layout.rec_list_element, parent, false);

		TimeZone tz = TimeZone.getDefault();

		ImageView imageRecType = (ImageView) row.findViewById(R.id.recordingTypeIcon);

		TextView text = (TextView) row.findViewById(R.id.rec_data);
		final Recording rec = getItem(position);
		Calendar localCal = Calendar.getInstance();
		int zoneHours = localCal.get(Calendar.ZONE_OFFSET) / (1000 * 60 * 60);
		int dstHours = 0;
		if (tz.inDaylightTime(new Date()))
			dstHours = localCal.get(Calendar.DST_OFFSET) / (1000 * 60 * 60);
		
		// Uses the same whole-hour shift as the constructor and is undone after the text is built.
		// E.g. a stored 10:05:07 with zone +1 and DST +1 shows 12:05:07.
		rec.getDate().add(Calendar.HOUR_OF_DAY, zoneHours + dstHours);
		String minuteText = "";
		// Minutes and seconds are padded to two digits; day, month and hour are not.
		if (rec.getDate().get(Calendar.MINUTE) < 10)
			minuteText = "0" + rec.getDate().get(Calendar.MINUTE);
		else
			minuteText = "" + rec.getDate().get(Calendar.MINUTE);
		String secondText = "";
		if (rec.getDate().get(Calendar.SECOND) < 10)
			secondText = "0" + rec.getDate().get(Calendar.SECOND);
		else
			secondText = "" + rec.getDate().get(Calendar.SECOND);
		text.setText(rec.getDate().get(Calendar.DAY_OF_MONTH) + "/"
				+ (rec.getDate().get(Calendar.MONTH) + 1) + "/"
				+ rec.getDate().get(Calendar.YEAR) + " "
				+ rec.getDate().get(Calendar.HOUR_OF_DAY) + ":" + minuteText + ":" + secondText);
		rec.getDate().add(Calendar.HOUR_OF_DAY, -zoneHours - dstHours);
		
		
		int type = rec.getType();
		// alarm-type recordings get the alarm icon
		if (type == 1 || type == 4) {
			// Other types keep whatever icon the layout sets.
			imageRecType.setImageResource(R.drawable.ic_alarm);
		}

		ImageButton playButton = (ImageButton) row
				.findViewById(R.id.recordingPlay);
		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Camera c = rec.getCamera();
				// The camera state is checked when the button is tapped, not when the row is
				// built.
				if (c.getState() == Device.State.READY) {
					// Passes the stored, unshifted fields; MONTH is the 0-based Calendar value,
					// unlike the +1 used for display.
					c.prepareVideoPlayback(rec.getDate().get(Calendar.YEAR),
							rec.getDate().get(Calendar.MONTH), rec.getDate()
									.get(Calendar.DAY_OF_MONTH), rec.getDate()
									.get(Calendar.HOUR_OF_DAY), rec.getDate()
									.get(Calendar.MINUTE), rec.getDate().get(
									Calendar.SECOND));
					Intent i = new Intent(getContext(), VideoActivity.class);
					// Casts the context to RecordingsActivity to get the camera index, so the
					// adapter must be built with that activity as its context.
					i.putExtra("it.csp.urmetplayer.CAM_INDEX_MESSAGE",
							((RecordingsActivity) getContext()).getCamIndex());
					i.putExtra("it.csp.urmetplayer.IS_REC_MESSAGE", true);
					getContext().startActivity(i);
				} else if (c.getState() == Device.State.ERROR)
					Toast.makeText(getContext(),
							getContext().getString(R.string.dialog_error),
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getContext(),
							getContext().getString(R.string.camera_not_ready),
							Toast.LENGTH_SHORT).show();
			}
		});

		return (row);
	}

	@Override
	public int getPositionForSection(int section) {
		// Looks the section's label up in the map; a section outside the array throws
		// ArrayIndexOutOfBoundsException.
		return alphaIndexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Reports section 0 for every position.
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	// string parsing
	@Override
	public int compare(String lhs, String rhs) {
		// Compare methods: 0, 1, -1 (equal, greater, less)

		String[] rhsFields = rhs.split("[\\/\\nh:\\ ]+");
		// Labels look like "D/M/Y\nh: H" and split into [D, M, Y, H]. Each test puts rhs on the left,
		// so a later lhs returns -1 and sorts first.
		String[] lhsFields = lhs.split("[\\/\\nh:\\ ]+");

		int rhsYear, rhsMonth, rhsDay, rhsHour, lhsYear, lhsMonth, lhsDay, lhsHour;
		
		// The fields are day, month, year and hour at indexes 0 to 3; Integer.valueOf throws
		// NumberFormatException for a label of any other shape.
		rhsYear = Integer.valueOf(rhsFields[2]);
		rhsMonth = Integer.valueOf(rhsFields[1]);
		rhsDay = Integer.valueOf(rhsFields[0]);
		rhsHour = Integer.valueOf(rhsFields[3]);
		
		lhsYear = Integer.valueOf(lhsFields[2]);
		lhsMonth = Integer.valueOf(lhsFields[1]);
		lhsDay = Integer.valueOf(lhsFields[0]);
		lhsHour = Integer.valueOf(lhsFields[3]);
		
		if(rhsYear < lhsYear)
			return(-1);
		if(rhsYear > lhsYear)
			return(1);
		
		if(rhsMonth < lhsMonth)
			return(-1);
		if(rhsMonth > lhsMonth)
			return(1);
		
		if(rhsDay < lhsDay)
			return(-1);
		if(rhsDay > lhsDay)
			return(1);
		
		// E.g. lhs "1/2/3\nh: 4" and rhs "1/2/3\nh: 5" match on year, month and day; rhsHour 5 > 4
		// returns 1, so lhs sorts after rhs.
		if(rhsHour < lhsHour)
			return(-1);
		if(rhsHour > lhsHour)
			return(1);
		
		// Labels are map keys, so two different sections never compare equal here.
		return(0);
		
	}

}
