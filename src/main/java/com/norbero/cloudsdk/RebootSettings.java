package com.norbero.cloudsdk;

/**
 * Reboot settings. Settings can be scheduled by interval or day and time.
 *
 */
public class RebootSettings {

	private boolean onIpChange;
	private boolean scheduling;
	/**
	 * Values are stored without range checks. Per the class description, a schedule is either by
	 * interval or by day and time, so which fields matter depends on scheduleType. The object
	 * never changes after construction.
	 */
	private int scheduleType, interval, hour, minute, wday;
	
	/**
	 * Constructor.
	 * 
	 * @param onIpChange true if reboot when device IP change is enabled.
	 * @param scheduling true if scheduling reboot is enabled.
	 * @param scheduleType reboot scheduling type.
	 * @param interval scheduling interval.
	 * @param hour hour of the day to start reboot.
	 * @param minute minute of the hour to start reboot.
	 * @param wday weekday to start reboot.
	 */
	public RebootSettings(boolean onIpChange, boolean scheduling, int scheduleType, int interval, int hour, int minute, int wday) {
		this.onIpChange = onIpChange;
		this.scheduling = scheduling;
		this.scheduleType = scheduleType;
		this.interval = interval;
		this.hour = hour;
		this.minute = minute;
		this.wday = wday;
	}

	/**
	 * @return true if reboot when device IP change is enabled.
	 */
	public boolean isOnIpChange() {
		return onIpChange;
	}

	/**
	 * @return true if scheduling reboot is enabled.
	 */
	public boolean isScheduling() {
		return scheduling;
	}

	/**
	 * @return reboot scheduling type.
	 */
	public int getScheduleType() {
		return scheduleType;
	}

	/**
	 * @return scheduling interval.
	 */
	public int getInterval() {
		return interval;
	}

	/**
	 * @return hour of the day to start reboot.
	 */
	public int getHour() {
		return hour;
	}

	/**
	 * @return minute of the hour to start reboot.
	 */
	public int getMinute() {
		return minute;
	}

	/**
	 * @return weekday to start reboot.
	 */
	public int getWday() {
		return wday;
	}
}
