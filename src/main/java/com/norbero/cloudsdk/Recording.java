package com.norbero.cloudsdk;

import java.util.Calendar;

/**
 * Recording is associated to a camera's recording and contains its information.
 *
 */
public class Recording {

	private Camera camera;
	private Calendar date;
	private int type;
	private int status;
	private boolean local;
	
	public Recording(Camera camera, int year, int month, int day, int hour, int minute, int second, int type, int status, boolean local) {
		this.camera = camera;
		// getInstance uses the default time zone, and set() leaves the milliseconds of the current
		// instant. For example, month 3 becomes Calendar.MARCH, which is 2.
		this.date = Calendar.getInstance();
		// month is 1-based, Calendar months are 0-based
		this.date.set(year, month-1, day, hour, minute, second);
		this.type = type;
		this.status = status;
		this.local = local;
	}

	/**
	 * @return the camera that makes this recording.
	 */
	public Camera getCamera() {
		return camera;
	}

	/**
	 * @return the recording type that indicate the triggering event that start the recording.
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the recording status.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @return true if the recording is stored locally.
	 */
	public boolean isLocal() {
		return local;
	}

	/**
	 * @return recording date and time.
	 */
	public Calendar getDate() {
		// This returns the internal Calendar itself, so any change the caller makes alters this
		// recording.
		return date;
	}
}
