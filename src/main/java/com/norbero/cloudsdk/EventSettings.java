package com.norbero.cloudsdk;

/**
 * Trigger mode and sensors' settings used to handle actions when an alarm event occur.
 *
 */
public class EventSettings {
	
	/**
	 * Each of the four flags independently chooses whether one alarm source drives the GPIOut, so
	 * any combination, including none or all, is valid.
	 */
	private boolean gpinGpout;
	private boolean motionGpout;
	private boolean pirGpout;
	private boolean audioGpout;
	
	private boolean pirEnabled;
	private boolean audioEnabled;

	/**
	 * Sensitivity and threshold are stored exactly as given, with no range check, so the caller
	 * owns the valid range. There are no setters, so the values never change after construction.
	 */
	private int pirSensitivity;
	private int audioThreshold;
	
	/**
	 * Constructor.
	 * 
	 * @param gpinGpout GPIOut is triggered by GPIn alarm event.
	 * @param motionGpout GPIOut is triggered by motion alarm event.
	 * @param pirGpout GPIOut is triggered by PIR alarm event.
	 * @param audioGpout GPIOut is triggered by audio alarm event.
	 * @param pirEnabled PIR sensor enable state.
	 * @param audioEnabled audio sensor enable state.
	 * @param pirSensitivity PIR sensor sensitivity.
	 * @param audioThreshold audio sensor threshold.
	 */
	public EventSettings(boolean gpinGpout, boolean motionGpout, boolean pirGpout, boolean audioGpout, boolean pirEnabled, boolean audioEnabled, int pirSensitivity, int audioThreshold) {
		this.gpinGpout = gpinGpout;
		this.motionGpout = motionGpout;
		this.pirGpout = pirGpout;
		this.audioGpout = audioGpout;
		
		this.pirEnabled = pirEnabled;
		this.audioEnabled = audioEnabled;
		
		this.pirSensitivity = pirSensitivity;
		this.audioThreshold = audioThreshold;
	}
	
	/**
	 * @return GPIOut is triggered by GPIn alarm event.
	 */
	public boolean isGpinGpout() {
		return gpinGpout;
	}

	/**
	 * @return GPIOut is triggered by motion alarm event.
	 */
	public boolean isMotionGpout() {
		return motionGpout;
	}

	/**
	 * @return GPIOut is triggered by PIR alarm event.
	 */
	public boolean isPirGpout() {
		return pirGpout;
	}

	/**
	 * @return GPIOut is triggered by audio alarm event.
	 */
	public boolean isAudioGpout() {
		return audioGpout;
	}

	/**
	 * @return True if PIR sensor is enabled.
	 */
	public boolean isPirEnabled() {
		return pirEnabled;
	}

	/**
	 * @return True if audio sensor is enabled.
	 */
	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	/**
	 * @return PIR sensor sensitivity.
	 */
	public int getPirSensitivity() {
		return pirSensitivity;
	}

	/**
	 * @return Audio sensor threshold.
	 */
	public int getAudioThreshold() {
		return audioThreshold;
	}
}
