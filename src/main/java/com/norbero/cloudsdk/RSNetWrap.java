/*
 * Wraps one connection to a device through the native "rsnet" library, held as an opaque
 * ByteBuffer context created in the constructor and released by destroy. Every other method checks
 * the context without a lock, then checks it again inside synchronized(this) before the native
 * call, so it cannot run at the same time as destroy clearing it. Most commands also require
 * getConnectionStatus to report CONNECTED, and after destroy all of them return their defaults
 * (ERROR, null, false, or the cached channel count). The query methods return nothing, so any
 * result has to come back through the RSNetListener given to the constructor.
 */
package com.norbero.cloudsdk;

import android.util.Log;

import java.nio.ByteBuffer;

public class RSNetWrap {

	private static final String TAG = "RSNet Wrapper";

	/**
	 * Public status codes; no method in this class reads them, so they only serve callers.
	 */
	public static final int CONNECTION_CLOSED = 0x03;
	public static final int CONNECTION_FAIL =	0x02;
	public static final int LOGIN_FAIL =		0x69;
	public static final int WRONG_PASSWORD =	0x68;
	public static final int DEVICE_OFFLINE =	0xCD;
	public static final int MAX_USERS =			0x6C;

	public static enum ConnectionStatus { NOT_CONNECTED, CONNECTING, CONNECTED, ERROR } ;
	public static enum StreamType { MAIN_STREAM, SUB_STREAM, MOBILE_STREAM } ;
	public static enum RSNetPtzDirection {
		UP,
		DOWN,
		LEFT,
		RIGHT,
		ZOOM_IN,
		ZOOM_OUT,
		FOCUS_NEAR,
		FOCUS_FAR,
		IRIS_OPEN,
		IRIS_CLOSE,
		SET_PRESET,
		CALL_PRESET
	};

	/**
	 * Cached channel count, -1 until getChannels receives a non-negative value from the native
	 * side.
	 */
	private int channels;
	/**
	 * Native context; null means start failed or destroy already ran, and every method then skips
	 * the native call.
	 */
	private ByteBuffer jctx;

	// init library
	static {
		try {
			System.loadLibrary("rsnet");
		} catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, "loadLibrary(rsnet), "+ule.getMessage());
		}
	}

	/**
	 * Callbacks handed to the native layer together with the connection in the constructor.
	 */
	public static interface RSNetListener {

		public void connectionCB(int status);

		public void videoCB(int channel, byte[] data, char frametype, long usec);
		public void audioCB(int channel, byte[] data, int encoding);
		public void alarmCB(int type, int channel);

		public void queryRecByDayCB(final int type,
				final int startYear, int startMonth, int startDay, int startHour, int startMinute,
				int startSecond, int endYear, int endMonth, int endDay,
				int endHour, int endMinute, final int endSecond);

		public void queryRecByMonthCB(final int year, final int month,
				final int day);

	}

	/**
	 * Does not wait for the connection; if nativeConnectionStart returns null, the object stays
	 * unusable and every method returns its default.
	 */
	public RSNetWrap(String ip, int port, String username, String password,
			RSNetListener listener) {
		// create context
		channels = -1;
		jctx = nativeConnectionStart(ip, port, username, password, listener);
	}

	/**
	 * Idempotent: the second check under the lock makes a concurrent or repeated call find null
	 * and do nothing, so nativeConnectionStop runs at most once per context.
	 */
	public void destroy() {
		if (this.jctx != null) {
			synchronized (this) {
				if (this.jctx != null) {
					nativeConnectionStop(this.jctx);
					this.jctx = null;
				}
			}
		}
	}

	/**
	 * Maps native codes 0, 1 and 2 to NOT_CONNECTED, CONNECTING and CONNECTED; any other code, or
	 * a null context, gives ERROR.
	 */
	public ConnectionStatus getConnectionStatus() {
		if (this.jctx != null) {
			synchronized (this) {
				if (this.jctx != null) {
					int status = nativeGetConnectionStatus(jctx);
					switch (status) {
					case 0:
						return ConnectionStatus.NOT_CONNECTED;
					case 1:
						return ConnectionStatus.CONNECTING;
					case 2:
						return ConnectionStatus.CONNECTED;
					}
				}
			}
		}
		return ConnectionStatus.ERROR;
	}

	/**
	 * Once a non-negative count is cached it is returned without a native call, even after
	 * destroy; a negative native result is stored but retried on the next call because the guard
	 * tests channels < 0.
	 */
	public int getChannels() {
		if (this.channels < 0 && this.jctx != null) {
			synchronized (this) {
				if (this.jctx != null) {
					this.channels = nativeGetDeviceChannels(jctx);					
				}
			}
		}
		return this.channels;
	}

	public String getDeviceVersion() {
		if (this.jctx != null) {
			synchronized (this) {
				if (this.jctx != null) {
					return nativeGetDeviceVersion(jctx);
				}
			}
		}
		return null;
	}

	public String getDeviceName() {
		if (this.jctx != null) {
			synchronized (this) {
				if (this.jctx != null) {
					return nativeGetDeviceName(jctx);
				}
			}
		}
		return null;
	}

	public String getProductName() {
		if (this.jctx != null) {
			synchronized (this) {
				if (this.jctx != null) {
					return nativeGetProductName(jctx);
				}
			}
		}
		return null;
	}

	/**
	 * The stream type becomes the native index, for example SUB_STREAM becomes 1, and only a
	 * native return of 0 counts as success.
	 */
	public boolean livePlay(int channel, StreamType streamType, boolean audio) {
		if (this.jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
			int streamTypeInt = 0;
			switch (streamType) {
			case MAIN_STREAM:
				streamTypeInt = 0;
				break;
			case SUB_STREAM:
				streamTypeInt = 1;
				break;
			case MOBILE_STREAM:
				streamTypeInt = 2;
				break;
			}
			synchronized (this) {
				// Calling getConnectionStatus here is allowed because Java monitors are reentrant,
				// and the status is read again so that it holds while the lock is held.
				if (this.jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
					if (nativeLivePlay(jctx, channel, streamTypeInt, audio) == 0)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true whenever the stop is issued; the native return value is ignored.
	 */
	public boolean liveStop(int channel) {
		if (this.jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
			synchronized (this) {
				if (this.jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
					nativeLiveStop(jctx, channel);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * No result is returned here, so a caller waits for queryRecByMonthCB on the listener.
	 */
	public void queryRecByMonth(int channel, boolean continuous, boolean alarms, int year, int month) {
		if (this.jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
			synchronized (this) {
				if (this.jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
					nativeQueryRecByMonth(jctx, channel, continuous, alarms, year, month);
				}
			}
		}
	}

	public void queryRecByDay(int channel, boolean continuous, boolean alarms, int year, int month, int day) {
		if (this.jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
			synchronized (this) {
				if (this.jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
					nativeQueryRecByDay(jctx, channel, continuous, alarms, year, month, day);
				}
			}
		}
	}

	/**
	 * True only when nativeRecPlay returns 0; the time fields are passed through unchanged.
	 */
	public boolean recPlay(int channel, int type, int year, int month, int day, int hour, int minute, int second) {
		if (this.jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
			synchronized (this) {
				if (this.jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED)
					return nativeRecPlay(jctx, channel, type, year, month, day, hour, minute, second) == 0;
			}
		}
		return false;
	}

	public boolean recStop(int channel) {
		if (this.jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
			synchronized (this) {
				if (this.jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
					nativeRecStop(jctx, channel);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Like recStop, true means only that the command was sent, since the native call returns
	 * nothing.
	 */
	public boolean recMove(int channel, int year, int month, int day, int hour, int minute, int second) {
		if (this.jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
			synchronized (this) {
				if (this.jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
					nativeRecMove(jctx, channel, year, month, day, hour, minute, second);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Converts the direction to the native command index before any connection check, for example
	 * ZOOM_IN becomes 11 and CALL_PRESET becomes 93; param is passed through unchanged as the
	 * native value.
	 */
	public boolean ptzMove(int channel, RSNetPtzDirection rsnetPtzDirection, int param) {
		int direction_index = 0;
		switch (rsnetPtzDirection) {
		case UP:
			direction_index = 1;
			break;
		case DOWN:
			direction_index = 2;
			break;
		case LEFT:
			direction_index = 3;
			break;
		case RIGHT:
			direction_index = 4;
			break;
		case ZOOM_IN:
			direction_index = 11;
			break;
		case ZOOM_OUT:
			direction_index = 12;
			break;
		case FOCUS_NEAR:
			direction_index = 13;
			break;
		case FOCUS_FAR:
			direction_index = 14;
			break;
		case IRIS_OPEN:
			direction_index = 15;
			break;
		case IRIS_CLOSE:
			direction_index = 16;
			break;
		case SET_PRESET:
			direction_index = 91;
			break;
		case CALL_PRESET:
			direction_index = 93;
			break;
		}
		// The boolean from nativePtz is returned directly, unlike the int results elsewhere that
		// are compared against 0.
		if (this.jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED) {
			synchronized (this) {
				if (this.jctx != null && getConnectionStatus() == ConnectionStatus.CONNECTED)
					return nativePtz(jctx, channel, direction_index, param);
			}
		}
		return false;
	}

	/*********************************************************************
	 ************************* NATIVE FUNCTIONS **************************
	 *********************************************************************/

	private native ByteBuffer nativeConnectionStart(String rsnetIP, int rsnetPort, String username, String password, RSNetListener callback);
	private native void nativeConnectionStop(ByteBuffer ctx);

	private native void nativeTest(ByteBuffer ctx);

	/**
	 * Its codes are interpreted only by getConnectionStatus.
	 */
	private native int nativeGetConnectionStatus(ByteBuffer ctx);
	private native int nativeGetDeviceChannels(ByteBuffer ctx);
	private native String nativeGetDeviceVersion(ByteBuffer ctx);
	private native String nativeGetDeviceName(ByteBuffer ctx);
	private native String nativeGetProductName(ByteBuffer ctx);

	/**
	 * getConnectionStatus and livePlay treat a return of 0 as success.
	 */
	private native int nativeLivePlay(ByteBuffer ctx, int channel, int streamType, boolean audio);
	private native int nativeLiveStop(ByteBuffer ctx, int channel);

	private native ByteBuffer nativeQueryRecByMonth(ByteBuffer ctx, int channel, boolean continuous, boolean alarms, int year, int month);
	private native ByteBuffer nativeQueryRecByDay(ByteBuffer ctx, int channel, boolean continuous, boolean alarms, int year, int month, int day);
	private native void nativeQueryRecStop(ByteBuffer ctx, ByteBuffer query_handle);
	private native int nativeRecPlay(ByteBuffer ctx, int channel, int type, int year, int month, int day, int hour, int minute, int second);
	private native int nativeRecStop(ByteBuffer ctx, int channel);
	private native void nativeRecMove(ByteBuffer ctx, int channel, int year, int month, int day, int hour, int minute, int second);

	private native boolean nativePtz(ByteBuffer ctx, int channel, int direction, int value);
}
