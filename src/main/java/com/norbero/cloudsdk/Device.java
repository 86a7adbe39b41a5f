/*
 * Declares the contract shared by cloud devices: identity and descriptive fields, connection type
 * and state, listeners for state changes and alarms, device info queries and PTZ control.
 * CloudManager builds devices behind this interface. During reset it replaces the deprecated
 * StateChangeListener to wait until each one reports DISCONNECTED.
 */
package com.norbero.cloudsdk;

public interface Device {
	public static enum ConnectionType{
		P2P,
		RELAY,
		LAN,
		UNKNOWN
	};

	public static enum DeviceType{
		CLOUD_CAMERA,
		CLOUD_NVR,
		CLOUD_NVR900
	};

	public static enum State{
		LOADING,
		READY,
		WRONG_PASSWORD,
		WRONG_PORT,
		ERROR,
		UNAUTHORIZED,
		DISCONNECTING,
		/**
		 * CloudManager.reset counts only this state when deciding that every device has shut down.
		 */
		DISCONNECTED,
		DELETED
	};

	public static enum PtzDirection {
		UP,
		DOWN,
		LEFT,
		RIGHT
	};

	public static interface DeviceListener{
		public boolean onStateChanged(Device dev, int streamId, State newState);
		public boolean onAlarm(Device dev, int streamId, int alarmType);
	}

	public static interface DeviceInfoListener{
		public void onInfoReady(String vendor, String model, String version, String serial, String ip, String mac, String name, int port, int channels);
	}

	@Deprecated
	public static interface StateChangeListener{
		public void onStateChanged(Device dev, State newState);
	}

	@Deprecated
	public void setStateChangeListener(StateChangeListener stateChangeListener);
	public void reload();
	public String getUID();
	public State getState();
	public String getModel();
	public ConnectionType getConnectionType();
	public String getIp();
	public String getVendor();
	public int getConnectedPeers();
	public String getName();
	public String getDescription();
	public String getPosition();
	public String getVersion();

	public void getDevInfo(Device.DeviceInfoListener deviceInfoListener);

    public void setPassword(String password);
    public void setDescription(String description);
    public void setName(String name);
    public void setPosition(String position);
    public boolean addDeviceListener(DeviceListener dl);
    public boolean removeDeviceListener(DeviceListener dl);
    public void removeAllDeviceListeners();

    public int getChannels();
    public boolean isPtz(int channelId);
    public void ptzCommand(int channelId, PtzDirection direction);
}
