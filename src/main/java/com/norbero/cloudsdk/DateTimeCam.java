/*
 * Holds a snapshot of a device's clock together with its sync type, time-zone index, DST flag and
 * DST start and end rule fields. The nanoTime taken at construction lets getDateAndTime advance
 * the snapshot by the elapsed time. The individual field getters return the stored values without
 * advancing them. The two longer constructors delegate to the shorter ones and then override the
 * DST rule defaults.
 */
package com.norbero.cloudsdk;

import java.util.Calendar;

/**
 * Class holding information about date and time of a certain device.
 *
 */
public class DateTimeCam {
	// Timezone
	private int syncType = -1, timeZoneIndex = -1;

	// Flag storing si' o no entro il daylight saving
	private boolean dst;

	/**
	 * Built with clear() then set(), so milliseconds are zero and the stored time is exact to the
	 * second, in the default time zone.
	 */
	private Calendar date;
	/**
	 * System.nanoTime at construction; it is monotonic, so changes to the phone's wall clock do
	 * not shift the advanced time.
	 */
	private long updateTime;

	// Informazioni entro e fuori dal dst
	private int dstStartWeek = 4, dstStartDay = 0, dstStartMonth = 3, dstStartHour = 2, dstEndWeek = 4, dstEndDay = 0, dstEndMonth = 10, dstEndHour = 3;

	/**
	 * Uses the phone's current time; syncType and timeZoneIndex stay -1.
	 */
	public DateTimeCam() {
		date = Calendar.getInstance();
		updateTime = System.nanoTime();
	}

	/**
	 * MM is 1-based, matching getMonth, and is stored 0-based for Calendar, so MM 3 becomes
	 * Calendar.MARCH; the lenient Calendar normalises out-of-range fields, so minute 60 rolls into
	 * the next hour.
	 */
	public DateTimeCam(int syncType, int YY, int MM, int DD, int hh, int mm, int ss, boolean dst, int timeZoneIndex) {
		this.syncType = syncType;
		date = Calendar.getInstance();
		date.clear();
		date.set(YY, MM - 1, DD, hh, mm, ss);
		this.dst = dst;

		this.timeZoneIndex = timeZoneIndex;

		updateTime = System.nanoTime();
	}

	public DateTimeCam(int syncType, int YY, int MM, int DD, int hh, int mm, int ss, boolean dst, String currentTimezone, String[] timeZonesArray) {
		this.syncType = syncType;
		date = Calendar.getInstance();
		date.clear();
		date.set(YY, MM - 1, DD, hh, mm, ss);
		this.dst = dst;

		// timeZoneIndex takes the first entry containing currentTimezone as a substring, and stays
		// -1 when none matches.
		for (int i = 0; i < timeZonesArray.length; ++i) {
			if (timeZonesArray[i].contains(currentTimezone)) {
				timeZoneIndex = i;
				break;
			}
		}

		updateTime = System.nanoTime();
	}

	public DateTimeCam(int syncType, int YY, int MM, int DD, int hh, int mm, int ss, boolean dst, int timeZoneIndex, int dstStartWeek, int dstStartDay, int dstStartMonth, int dstStartHour, int dstEndWeek, int dstEndDay, int dstEndMonth, int dstEndHour) {
		this(syncType, YY, MM, DD, hh, mm, ss, dst, timeZoneIndex);
		this.dstStartWeek = dstStartWeek;
		this.dstStartDay = dstStartDay;
		this.dstStartMonth = dstStartMonth;
		this.dstStartHour = dstStartHour;
		this.dstEndWeek = dstEndWeek;
		this.dstEndDay = dstEndDay;
		this.dstEndMonth = dstEndMonth;
		this.dstEndHour = dstEndHour;
	}

	public DateTimeCam(int syncType, int YY, int MM, int DD, int hh, int mm, int ss, boolean dst, String currentTimezone, String[] timeZonesArray, int dstStartWeek, int dstStartDay, int dstStartMonth, int dstStartHour, int dstEndWeek, int dstEndDay, int dstEndMonth, int dstEndHour) {
		this(syncType, YY, MM, DD, hh, mm, ss, dst, currentTimezone, timeZonesArray);
		this.dstStartWeek = dstStartWeek;
		this.dstStartDay = dstStartDay;
		this.dstStartMonth = dstStartMonth;
		this.dstStartHour = dstStartHour;
		this.dstEndWeek = dstEndWeek;
		this.dstEndDay = dstEndDay;
		this.dstEndMonth = dstEndMonth;
		this.dstEndHour = dstEndHour;
	}

	/**
	 * @return Date and time, advanced by the time elapsed since this object was created.
	 */
	public String getDateAndTime() {
		Calendar tmp = (Calendar) date.clone();
		// Adds the elapsed milliseconds: a snapshot of 9:05:30 read 45 s later becomes 9:06:15 and
		// is shown as 9:06.
		tmp.setTimeInMillis(tmp.getTimeInMillis() + (System.nanoTime() - updateTime) / 1000000L);

		// Produces day/month/year, two tabs, then hour:minute; only the minute is zero-padded, so
		// day 5, month 3, hour 9, minute 7 gives "5/3/<year>\t\t9:07".
		return (tmp.get(Calendar.MINUTE) < 10)? (tmp.get(Calendar.DAY_OF_MONTH) + "/" + (tmp.get(Calendar.MONTH) + 1) + "/" + tmp.get(Calendar.YEAR) + "\t\t" + tmp.get(Calendar.HOUR_OF_DAY) + ":0" + tmp.get(Calendar.MINUTE)) : (tmp.get(Calendar.DAY_OF_MONTH) + "/" + (tmp.get(Calendar.MONTH) + 1) + "/" + tmp.get(Calendar.YEAR) + "\t\t" + tmp.get(Calendar.HOUR_OF_DAY) + ":" + tmp.get(Calendar.MINUTE));
	}

	/**
	 * @return Index of the time zone
	 */
	public int getTimeZoneIndex(){
		return timeZoneIndex;
	}

	/**
	 * @return Si' o no we're in the daylight saving.
	 */
	public boolean isDSTenabled(){
		return dst;
	}

	/**
	 * -1 = we didn't have a response from the device.
	 * @return Sync time type.
	 */
	public int getSyncType(){
		return syncType;
	}

	/**
	 * This and the other field getters read the stored snapshot, not the time advanced by
	 * getDateAndTime.
	 */
	public int getYear(){
		return date.get(Calendar.YEAR);
	}

	public int getMonth(){
		// Converted back to 1-based.
		return date.get(Calendar.MONTH) + 1;
	}

	public int getDay(){
		return date.get(Calendar.DAY_OF_MONTH);
	}

	public int getHour(){
		return date.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute(){
		return date.get(Calendar.MINUTE);
	}

	public int getSecond(){
		return date.get(Calendar.SECOND);
	}

	// Metodi getter per conoscere le informazioni
	// relative a start e fine dst
	public int getDstStartWeek() {
		return dstStartWeek;
	}

	public int getDstStartDay() {
		return dstStartDay;
	}

	public int getDstStartMonth() {
		return dstStartMonth;
	}

	public int getDstStartHour() {
		return dstStartHour;
	}

	public int getDstEndWeek() {
		return dstEndWeek;
	}

	public int getDstEndDay() {
		return dstEndDay;
	}

	public int getDstEndMonth() {
		return dstEndMonth;
	}

	public int getDstEndHour() {
		return dstEndHour;
	}
}
