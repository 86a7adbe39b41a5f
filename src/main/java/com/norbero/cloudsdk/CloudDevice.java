package com.norbero.cloudsdk;

import android.content.Context;

public interface CloudDevice extends Device {
	public static final int MAX_DEVICES = 100;

	/**
	 * Each constant carries the integer code in value, and getNotificationMode maps a code back to
	 * its constant.
	 */
	public static enum NotificationMode {
		OFF(0),
		SOUND_ONLY(1),
		VIBRATION_ONLY(2),
		SOUND_AND_VIBRATION(3);

		public final int value;
	    private NotificationMode(final int value) { this.value = value; }

	    /**
	     * Get a NotificationMode corresponding to the passed argument.
	     * @param value possible value 0, 1, 2, 3 or default {@link #OFF}
	     * @return NotificationMode corresponding to the value passed.
	     */
		public static NotificationMode getNotificationMode(final int value) {
			NotificationMode mode = null;
			// Any value outside 1..3, negatives included, maps to OFF, so converting to an int and
			// back gives the same constant only for codes 0..3.
			switch(value) {
				case 1:
					mode = SOUND_ONLY;
					break;

				case 2:
					mode = VIBRATION_ONLY;
					break;

				case 3:
					mode = SOUND_AND_VIBRATION;
					break;

				case 0:
				default:
					mode = OFF;
					break;
			}

			return mode;
		}

		/**
		 * @return String representing the enumerator.
		 */
		public String toString() {
			// The super value (the constant name) is kept only for a constant that has no case
			// below. The display text differs from name(), so store value or name() rather than
			// this string.
			String s = super.toString();

			switch(this) {
				case OFF:
					s = "OFF";
					break;

				case SOUND_ONLY:
					s = "SOUND";
					break;

				case VIBRATION_ONLY:
					s = "VIBRATION";
					break;

				case SOUND_AND_VIBRATION:
					s = "SOUND and VIBRATION";
					break;
			}

			return s;
		}
	}

	public static interface VideoFrameTimestampListener {
		/**
		 * Notify that a frame which has this timestamp has been received.
		 * @param year
		 * @param month
		 * @param day
		 * @param hour
		 * @param minute
		 * @param second
		 */
		public void onFrameReceived(int year, int month, int day, int hour, int minute, int second);
    }

	public static interface ChangeStreamListener {
		public void onStreamChanged();
    }

    public static interface QueryRecListener {
		public void onRecReady();
    }

    public static interface DeviceOperationListener {
		public void onSuccess();
		public void onError();
    }

	/**
	 * toString gives a single-letter code instead of the constant name, so valueOf(toString())
	 * throws for every constant.
	 */
	public static enum IotcProvider {
		TUTK,
		WEIWEI,
		NORBERO;

		public String toString() {
			// Adding a constant without a case here makes toString fall back to the plain constant
			// name.
			String s = super.toString();

			switch(this) {
				case TUTK:
					s = "T";
					break;

				case WEIWEI:
					s = "W";
					break;

				case NORBERO:
					s = "U";
					break;
			}

			return s;
		}
	};

	public void miniReload();

	/**
	 * Send an Intercom Start command.
	 */
	public void startSpeaker();

    /**
     * Send an Intercom Stop command.
     */
	public void stopSpeaker();

	/**
	 * Send an Audio Start command.
	 */
	public void startAudio(int channel);

    /**
     * Send an Audio Stop command.
     */
	public void stopAudio();

	/**
	 * Returns whether the device is already authorized or not.
	 */
	public boolean isAuthorized();

	/**
	 * @return the active device password
	 */
	// Questo metodo torna la password attuale in uso del device
	public String getPassword();

	/**
	 * @return string representing the device type
	 */
	public String getDeviceType();

	/**
	 * Stop communications with the UID and close the session.
	 */
	public void disconnect();

    /**
     * Cancel an ongoing recording.
     */
	public void cancelRecording();

	public boolean isMine();

	public boolean isInvited();

	/**
	 * @return the ACL string
	 */
	public String getAcl();

	public void setAuthorized(boolean enabled);

	public void setMine(boolean isMine);

	public void setDeleted();

	public void exit();

	public void setAutoIris(int autoiris);

	public int getAutoIris();

	public void setNightExposure(int exposure);

	public int getNightExposure();

	public void setExposure(int exposure);

	public int getExposure();

	public void setIcrLed(int icrLed);

	public int getIcrLed();

	public void setGpout(int gpout);

	public int getGpout();

	public void setMaxGain(int maxGain);

	public int getMaxGain();

	public int getBps();

	public int getFps();

	public void setFps(int fps);

	public int getQuality();

	/**
	 * Set quality parameter
	 * @param quality
	 */
	public void setQuality(int quality);

	public int getWidth(int channel);

	public void setWidth(int channel, int width);

	public int getHeight(int channel);

	public void setHeight(int channel, int height);

	public NotificationMode getNotificationMode();

	public void setNotificationMode(NotificationMode notificationMode);

	public Settings getSettings();

	public void setLan(boolean isLan);

	public boolean isLan();

	public int getPort();

	public void stop();

	public int getErrorCode();

	public int getNumberOfStreams();

	public int getStream(int channel);

	public long getRecLastSeenFrame();

	public void setRecLastSeenFrame(final long recLastSeenFrame);

	public void pauseVideoRec();

	public boolean startVideoStream(FFWrap ffWrap, int userChannel);

	public void stopVideoStream(FFWrap ffWrap, int userChannel);

	/**
	 * Set with values the time range to download
	 * @param year
	 * @param month
	 * @param day
	 * @param hour
	 * @param min
	 * @param sec
	 */
	public void prepareVideoPlayback(final int year, final int month, final int day, final int hour, final int min,
			final int sec);

	public void startRecording(Context context, int channel);

	/**
	 * Stop a current recording session.
	 *
	 * @param outputFile The name of the output file
	 * @param videoListener The listener notified of the recording events
	 */
	public void stopRecording(final Context context, final String outputFile, final VideoListener videoListener);

	public boolean isInAppLite();

	public void setPort(int port);

	public void setOnWebDb(boolean isOnWebDb);

	public boolean isOnWebDb();
	public void setInAppLite(boolean isInAppLite);
	public void setVideoFrameTimestampListener(VideoFrameTimestampListener videoFrameTimestampListener);
	public boolean testAlarm();
	public void removeAlarm();
	public boolean isInAlarm();
	public void changePassword(String oldPassword, String newPassword, DeviceOperationListener listener);

	public String getMode();
	public void changeStream(int channel, int stream, ChangeStreamListener listener);
}
