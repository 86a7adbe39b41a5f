package com.norbero.cloudsdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.util.Log;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public final class Nvr implements CloudDevice, RSNetWrap.RSNetListener, WeiWeiTunnelWrap.WeiWeiTunnelWrapListener {

    private final static String USERNAME = "admin";

    /**
     * Listener for {@link #queryRecByMonth(int, boolean, boolean, int, int)} command
     */
    public interface QueryRecByMonthListener {
        void recByMonth(int year, int month, int day);
    }

    /**
     * Listener for {@link #queryRecByDay(int, boolean, boolean, int, int, int)} command
     */
    public interface QueryRecByDayListener {
        void recByDay(int type, int startYear, int startMonth, int startDay,
                      int startHour, int startMin, int startSec,
                      int endYear, int endMonth, int endDay,
                      int endHour, int endMin, int endSec);
    }

    /**
     * Intent extra used to pass the nvr's channel when playing a recording
     */
    public static final String EXTRA_NVR_CHANNEL = "it.csp.urmetplayer.NVR_CHANNEL_MESSAGE";
    /**
     * Intent extra used to pass the nvr's recording date (days precision) when playing a recording
     */
    public static final String EXTRA_NVR_REC_DAY = "it.csp.urmetplayer.NVR_REC_DAY_MESSAGE";
    /**
     * Intent extra used to pass the nvr's recording date (months precision) when playing a recording
     */
    public static final String EXTRA_NVR_REC_MONTH = "it.csp.urmetplayer.NVR_REC_MONTH_MESSAGE";
    /**
     * Intent extra used to pass the nvr's recording date (years precision) when playing a recording
     */
    public static final String EXTRA_NVR_REC_YEAR = "it.csp.urmetplayer.NVR_REC_YEAR_MESSAGE";
    /**
     * Intent extra used to pass the nvr's recording date when playing a recording
     */
    public static final String EXTRA_NVR_REC = "it.csp.urmetplayer.NVR_REC_MESSAGE";

    private static final String TAG = "NVR";

    private String UID;
    private String name;
    private String description;
    private String position;
    private boolean inAlarm;
    private boolean owner;
    private boolean authorized;
    private boolean invited;
    private String acl;
    private CloudDevice.NotificationMode notificationMode;
    private boolean lan;
    private boolean onWebDb;
    private boolean appLite;
    private String password;
    private AudioSimpleCodec audioDecoder;

    private Nvr nvr = this;
    /**
     * -1 means there is no TUTK session. exitTutk disconnects only when the value is 0 or more.
     */
    private int sid;
    /**
     * The local port starts at REMOTE_PORT_MAX and is increased during port mapping until a free
     * one is found, staying below LOCAL_PORT_MAX.
     */
    private int localPort;
    private int remotePort;
    /**
     * Holds the handles returned by the tunnel agents. exit() releases and removes each one.
     */
    private ArrayList<Integer> portMapIdxs;
    private Device.ConnectionType connectionType = Device.ConnectionType.UNKNOWN;
    private String vendor;
    private String ip;
    private Device.State state;
    private RSNetWrap rsnet;
    private long previousTimestampForKbps;
    private int lastSecBytes;
    private int videoBps = 0;
    private int audioBps = 0;
    private int width[], height[];
    private int fps;
    private RSNetWrap.StreamType streamTypes[];
    private FFWrap jffctx[];
    private RSNetWrap.StreamType defaultStream;
    private boolean noSaveThumbnail;
    private boolean discardFrame;
    private final RawRecording recording = new RawRecording();
    private int recChannel;
    private Calendar recToPlay;
    private QueryRecByMonthListener queryRecByMonthListener;
    private QueryRecByDayListener queryRecByDayListener;
    private CloudDevice.VideoFrameTimestampListener videoFrameTimestampListener;

    private List<Device.DeviceListener> deviceListeners;
    private Device.StateChangeListener stateChangeListener;
    private int lastError;

    private static enum AudioEncoding {
        G711A(1), G711U(2), ADPCM_DVI4(3), G726_16KBPS(4), G726_24KBPS(5),
        G726_32KBPS(6), G726_40KBPS(7), AMR(8), AMRDTX(9), AAC(10), AT_10116(25),
        AT_G721(26), AT_GSM(27), AT_LPC(28), AT_G722(30), AT_G728(31), ADPCM_IMA(35);

        /**
         * These are the codes received in audioCB's encoding argument.
         */
        final int value;

        private AudioEncoding(int value) {
            this.value = value;
        }
    }

    private int audioChannel;
    private AudioTrack audioTrack;

    private final static int REMOTE_PORT_MIN = 9000;
    private final static int REMOTE_PORT_MAX = 9100;
    private final static int LOCAL_PORT_MAX = 9200;

    /* IoTC provider used to reach the device */
    private final IotcProvider iotcProvider;

    IotcWrap iotcWrap;

    /**
     * Constructor that creates and initializes a new CloudDevice of this type.
     * The {@link Device.DeviceListener} is the way to get information about nvr progress state.
     *
     * @param UID              Device serial number
     * @param password         Device password
     * @param port             Device port
     * @param name             Device name
     * @param description      Device description
     * @param position         Device position
     * @param defaultStream    Default video profile (0=main, 1=sub, any other value=mobile)
     * @param authorized       True if the user has access to this nvr, false otherwise
     * @param owner            True if this nvr belongs to this user's account, false otherwise
     * @param invited          True if this nvr's password was sent to the user's account (it may or
     *                         may not belong to the user), false otherwise
     * @param acl              Per-channel access list ('1' marks an accessible channel)
     * @param lan              true if the nvr is connected to the local network, false otherwise
     * @param onWebDb          is device associated to online registration?
     * @param notificationMode Notification mode
     * @param appLite          true if the nvr must be used as an app standalone module (App Lite project)
     * @param listener         Listener for state changes
     * @param useNorberoIotc     true to connect through Norbero IoTC
     */
    public Nvr(String UID, String password, int port, String name, String description, String position,
               int defaultStream, boolean authorized, boolean owner, boolean invited, String acl,
               boolean lan, boolean onWebDb, CloudDevice.NotificationMode notificationMode,
               boolean appLite, Device.DeviceListener listener, boolean useNorberoIotc) {
        deviceListeners = Collections.synchronizedList(new ArrayList<Device.DeviceListener>());
        addDeviceListener(listener);
        sid = -1;
        localPort = REMOTE_PORT_MAX;
        // A non-positive port falls back to 9100. setPort falls back to 9000 instead.
        remotePort = (port > 0) ? port : REMOTE_PORT_MAX;
        this.UID = UID;
        // An explicit Norbero IoTC request wins. Otherwise a 20-character UID selects TUTK and any
        // other length selects WeiWei.
        if (useNorberoIotc)
            iotcProvider = IotcProvider.NORBERO;
        else if (this.UID.length() == 20)
            iotcProvider = IotcProvider.TUTK;
        else
            iotcProvider = IotcProvider.WEIWEI;
        this.password = password;
        vendor = "";
        ip = "";
        this.notificationMode = notificationMode;
        this.authorized = authorized;
        this.owner = owner;
        this.invited = invited;
        this.acl = acl;
        this.lan = lan;
        this.onWebDb = onWebDb;
        this.name = name;
        this.description = description;
        this.position = position;
        inAlarm = false;
        this.appLite = appLite;
        if (defaultStream == 0) {
            this.defaultStream = RSNetWrap.StreamType.MAIN_STREAM;
        } else if (defaultStream == 1) {
            this.defaultStream = RSNetWrap.StreamType.SUB_STREAM;
        } else {
            this.defaultStream = RSNetWrap.StreamType.MOBILE_STREAM;
        }

        setState(Device.State.LOADING);
        // A device outside App Lite always goes to ERROR. A connection is attempted only with
        // online authorization, or on LAN with a non-empty password. reload() applies the same
        // rule.
        if (!this.appLite) {
            setState(Device.State.ERROR);
        } else if ((authorized && isOnWebDb()) || (isLan() && password != null && !password.equals(""))) {
            new InitNvr().start();
        } else {
            setState(Device.State.UNAUTHORIZED);
        }
        audioDecoder = new AudioSimpleCodec();
    }

    /**
     * Get device type
     *
     * @return "nvr-iotc" when using Norbero IoTC, "nvr" otherwise
     */
    public String getDeviceType() {
        return iotcProvider == IotcProvider.NORBERO ? "nvr-iotc" : "nvr";
    }

    /**
     * Get device UID
     *
     * @return nvr UID
     */
    public String getUID() {
        return UID;
    }

    /**
     * Get device name
     *
     * @return nvr name
     */
    public String getName() {
        // An empty or null name falls back to the UID.
        return (name != null && !name.equals("")) ? name : UID;
    }

    /**
     * Set device name
     *
     * @param name The desired name for this nvr
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get device description
     *
     * @return nvr description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set device description
     *
     * @param description The desired description for this nvr
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get device position
     *
     * @return nvr position
     */
    public String getPosition() {
        return position;
    }

    /**
     * Set device position
     *
     * @param position The desired position for this nvr
     */
    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Get connection type (LAN, P2P or RELAY)
     *
     * @return nvr connection type
     */
    public Device.ConnectionType getConnectionType() {
        // The WeiWei agent is asked only while the type is UNKNOWN. Once a known type has been
        // stored it is not refreshed.
        if (iotcProvider == IotcProvider.WEIWEI && connectionType == Device.ConnectionType.UNKNOWN) {
            WeiWeiTunnelWrap weiweiAgent = WeiWeiTunnelWrap.getAgent();
            WeiWeiTunnelWrap.PortStatus weiweiStatus = weiweiAgent.tunnelAgentPortStatus(localPort);
            if (weiweiStatus != null) {
                connectionType = weiweiStatus.getConnectionType();
                ip = weiweiStatus.getIp();
            }
        }
        return connectionType;
    }

    /**
     * Get connection mode (like connection type + IoTC provider)
     *
     * @return connection mode
     */
    public String getMode() {
        String mode;
        switch (getConnectionType()) {
            case P2P:
                mode = "P2P " + iotcProvider;
                break;
            case RELAY:
                mode = "Relay " + iotcProvider;
                break;
            case LAN:
                mode = "Lan " + iotcProvider;
                break;
            default:
                mode = "ND " + iotcProvider;
        }
        return mode;
    }

    /**
     * Not available for nvrs
     *
     * @return always 0
     */
    public int getConnectedPeers() {
        return 0;
    }

    /**
     * Get device model
     *
     * @return nvr model
     */
    public String getModel() {
        String model;
        if (rsnet != null) {
            String deviceName = rsnet.getDeviceName();
            String productName = rsnet.getProductName();
            if (deviceName != null && productName != null) {
                model = deviceName + " " + productName;
                return model;
            }
        }
        model = "";

        return model;
    }

    /**
     * Get device vendor
     *
     * @return nvr vendor
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * Get firmware version
     *
     * @return nvr firmware version
     */
    public String getVersion() {
        String version;
        if (rsnet != null) {
            String deviceVersion = rsnet.getDeviceVersion();
            version = (deviceVersion != null) ? deviceVersion : "";
        } else {
            version = "";
        }
        return version;
    }

    /**
     * Get device IP address
     *
     * @return device IP address
     */
    public String getIp() {
        if (iotcProvider == IotcProvider.WEIWEI && connectionType == Device.ConnectionType.UNKNOWN) {
            WeiWeiTunnelWrap weiweiAgent = WeiWeiTunnelWrap.getAgent();
            WeiWeiTunnelWrap.PortStatus weiweiStatus = weiweiAgent.tunnelAgentPortStatus(localPort);
            if (weiweiStatus != null) {
                connectionType = weiweiStatus.getConnectionType();
                ip = weiweiStatus.getIp();
            }
        }
        return ip;
    }


    /**
     * Returns current nvr state
     *
     * @return nvr state
     */
    public Device.State getState() {
        return state;
    }

    /**
     * Set the nvr to DELETED state so it's possible to distinguish it from disconnected ones.
     * This state is useful to send immediate feedback to other parts of application
     */
    public void setDeleted() {
        setState(Device.State.DELETED);
    }

    /**
     * Set notification mode
     */
    @Override
    public void setNotificationMode(NotificationMode mode) {
        notificationMode = mode;
    }

    /**
     * Get notification mode
     */
    @Override
    public NotificationMode getNotificationMode() {
        return notificationMode;
    }


    /**
     * Set nvr password
     *
     * @param newPass Password to be used.
     */
    public void setPassword(String newPass) {
        password = newPass;
    }

    /**
     * Get nvr password
     *
     * @return nvr current password
     */
    @Override
    public String getPassword() {
        return password;
    }

    /**
     * Not supported: the listener is always notified of an error.
     */
    @Override
    public void changePassword(String oldPass, String newPass, CloudDevice.DeviceOperationListener listener) {

        if (listener != null)
            listener.onError();
    }


    /**
     * Check if nvr is owned by this user
     *
     * @return true if nvr is owned by this user, false otherwise
     */
    @Override
    public boolean isMine() {
        // A LAN nvr that is not registered online always counts as owned, whatever the owner flag
        // says.
        return isLan() && !isOnWebDb() ? true : owner;
    }

    @Override
    public void setMine(boolean owner) {
        this.owner = owner;
    }

    /**
     * Check if nvr is shared
     *
     * @return true if nvr is shared, false otherwise
     */
    @Override
    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Set nvr authorized
     */
    @Override
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    /**
     * Check if user has been invited to share this nvr
     *
     * @return true if user has been invited, false otherwise
     */
    @Override
    public boolean isInvited() {
        return invited;
    }

    /**
     * Checks if this nvr is on the local network
     *
     * @return true if nvr is on LAN, false otherwise
     */
    public boolean isLan() {
        return lan;
    }

    /**
     * Set LAN mode for this nvr
     */
    public void setLan(boolean lan) {
        this.lan = lan;
    }

    /**
     * Check if device is registered in web database
     *
     * @return true if the nvr has been found through online registration, false otherwise
     */
    public boolean isOnWebDb() {
        return onWebDb;
    }

    /**
     * Set online registration flag
     */
    public void setOnWebDb(boolean onWebDb) {
        this.onWebDb = onWebDb;
    }

    /**
     * True if device is used in AppLite project
     */
    public boolean isInAppLite() {
        return appLite;
    }

    /**
     * Set AppLite project flag
     */
    public void setInAppLite(boolean appLite) {
        this.appLite = appLite;
    }

    /**
     * Check if nvr is in alarm state
     *
     * @return true if nvr is in alarm state, false otherwise
     */
    public boolean isInAlarm() {
        return inAlarm;
    }

    /**
     * Not implemented feature
     */
    public boolean testAlarm() {
        return inAlarm;
    }

    /**
     * Not implemented feature
     */
    public void removeAlarm() {
        inAlarm = false;
    }

    /**
     * Get device port
     *
     * @return nvr's port number
     */
    public int getPort() {
        return remotePort;
    }

    /**
     * Set device port
     *
     * @param port The desired port to set (must not be zero).
     */
    public void setPort(int port) {
        remotePort = (port > 0) ? port : REMOTE_PORT_MIN;
    }

    /**
     * Not implemented
     */
    public int getGpout() {
        return 0;
    }

    /**
     * Not implemented
     */
    public void setGpout(int gpout) {
        /* not implemented yet */
    }

    /**
     * Not implemented
     */
    public int getIcrLed() {
        return 0;
    }

    /**
     * Not implemented
     */
    public void setIcrLed(int icrLed) {
        /* not implemented yet */
    }

    /**
     * Not implemented
     */
    public int getAutoIris() {
        return 0;
    }

    /**
     * Not implemented
     */
    public void setAutoIris(int autoIris) {
    }

    /**
     * Not implemented
     */
    public int getExposure() {
        return 0;
    }

    /**
     * Not implemented
     */
    public void setExposure(int exposure) {
    }

    /**
     * Not implemented
     */
    public int getNightExposure() {
        return 0;
    }

    /**
     * Not implemented
     */
    public void setNightExposure(int nightExposure) {
    }

    /**
     * Not implemented
     */
    public int getQuality() {
        return 0;
    }

    /**
     * Not implemented
     */
    public void setQuality(int quality) {
    }

    /**
     * Not implemented
     */
    public int getMaxGain() {
        return 0;
    }

    /**
     * Not implemented
     */
    public void setMaxGain(int maxGain) {
    }

    /**
     * Not implemented
     */
    @Override
    public Settings getSettings() {
        return null;
    }

    /**
     * Nvr is always PTZ-capable (but only the owner can send PTZ commands)
     *
     * @return True
     */
    @Override
    public boolean isPtz(int channel) {
        /* all nvrs have got ptz capability */
        return true;
    }

    /**
     * Executes a basic ptz command
     */
    @Override
    public void ptzCommand(int channel, Device.PtzDirection dir) {
        if (isMine()) {
            // Only UP, DOWN, LEFT and RIGHT are mapped here. Any other direction is passed on as
            // null.
            RSNetWrap.RSNetPtzDirection rsnetDir = null;
            switch (dir) {
                case UP:
                    rsnetDir = RSNetWrap.RSNetPtzDirection.UP;
                    break;
                case DOWN:
                    rsnetDir = RSNetWrap.RSNetPtzDirection.DOWN;
                    break;
                case LEFT:
                    rsnetDir = RSNetWrap.RSNetPtzDirection.LEFT;
                    break;
                case RIGHT:
                    rsnetDir = RSNetWrap.RSNetPtzDirection.RIGHT;
                    break;
            }
            ptzExtraCommand(channel, rsnetDir);
        }
    }

    /**
     * Executes a ptz custom command
     */
    public void ptzExtraCommand(final int channel, final RSNetWrap.RSNetPtzDirection dir) {
        ptzExtraCommand(channel, dir, 0);
    }

    /**
     * Executes a ptz preset command (use this method to set or call a preset)
     */
    public void ptzExtraCommand(final int channel, final RSNetWrap.RSNetPtzDirection dir, final int value) {
        if (isMine()) {
            // PTZ commands run on an AsyncTask so that the move–sleep–stop sequence never blocks
            // the caller. Preset commands send the value unchanged, with no stop.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (dir == RSNetWrap.RSNetPtzDirection.CALL_PRESET || dir == RSNetWrap.RSNetPtzDirection.SET_PRESET) {
                        if (rsnet != null && rsnet.getConnectionStatus() == RSNetWrap.ConnectionStatus.CONNECTED)
                            rsnet.ptzMove(channel, dir, value);
                    } else {
                        /* Move, then stop after a short delay */
                        if (rsnet != null && rsnet.getConnectionStatus() == RSNetWrap.ConnectionStatus.CONNECTED)
                            rsnet.ptzMove(channel, dir, 0);
                        // A 750 ms pulse between the move (0) and the stop (1) sets how far a
                        // single basic command turns the camera.
                        try {
                            Thread.sleep(750);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (rsnet != null && rsnet.getConnectionStatus() == RSNetWrap.ConnectionStatus.CONNECTED)
                            rsnet.ptzMove(channel, dir, 1);
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Get current stream profile (0=main, 1=sub, 2=mobile)
     *
     * @return stream resolution index
     */
    @Override
    public int getStream(int channel) {
        // -1 means the channel is out of range, which includes every channel before RSNet has
        // reported its channel count.
        int stream = -1;
        if (channel >= 0 && channel < getChannels()) {
            switch (streamTypes[channel]) {
                case SUB_STREAM:
                    stream = 1;
                    break;
                case MOBILE_STREAM:
                    stream = 2;
                    break;
                default:
                    stream = 0;
                    break;
            }
        }
        return stream;
    }

    /**
     * Get the number of streams available for this device (3 for nvrs)
     *
     * @return number of streams
     */
    @Override
    public int getNumberOfStreams() {
        return 3;
    }

    /**
     * Get video width for the specified channel
     *
     * @return video width
     */
    @Override
    public int getWidth(int channel) {
        return (width != null && width.length > channel) ? width[channel] : 0;
    }

    /**
     * Set video width for the specified channel
     */
    public void setWidth(int channel, int w) {
        if (width != null && width.length > channel)
            width[channel] = w;
    }

    /**
     * Get video height for the specified channel
     *
     * @return video height
     */
    @Override
    public int getHeight(int channel) {
        return (height != null && height.length > channel) ? height[channel] : 0;
    }

    /**
     * Set video height for the specified channel
     */
    public void setHeight(int channel, int h) {
        if (height != null && height.length > channel)
            height[channel] = h;
    }

    /**
     * Get video fps
     *
     * @return video fps
     */
    @Override
    public int getFps() {
        return fps;
    }

    /**
     * Set video fps
     */
    public void setFps(int fps) {
        this.fps = fps;
    }

    /**
     * Get video and audio bytes per second
     *
     * @return bps
     */
    @Override
    public int getBps() {
        // The byte counters cover a 2-second window (see videoCB), so halving them gives bytes per
        // second. Example: 500,000 video bytes in one window report 250,000.
        return (videoBps / 2 + audioBps / 2);
    }

    /**
     * Not implemented
     */
    public long getRecLastSeenFrame() {
        return 0;
    }

    /**
     * Not implemented
     */
    public void setRecLastSeenFrame(long recLastSeenFrame) {

    }

    /**
     * Not implemented
     */
    @Override
    public void stop() {
    }

    private class InitNvr extends Thread {
        @Override
        public void run() {
            // Mappings from a previous run should have been released by exit(). The list is
            // replaced here either way.
            if (portMapIdxs != null && portMapIdxs.size() > 0) {
                Log.e(TAG + " " + UID, "There are uncleaned port map! Did you disconnect nvr correctly?");
            }
            portMapIdxs = new ArrayList<Integer>();
            // Synchronizes with the exit methods, which lock the same object, so a connect and a
            // teardown never interleave.
            synchronized (nvr) {
                if (iotcProvider == IotcProvider.TUTK) {
                    Log.i(TAG, "Initializing " + UID + " using TUTK IoTC");
                    if (!initTutk())
                        return;
                } else if (iotcProvider == IotcProvider.WEIWEI) {
                    Log.i(TAG, "Initializing " + UID + " using WeiWei IoTC");
                    if (!initWeiWei())
                        return;
                } else if (iotcProvider == IotcProvider.NORBERO) {
                    Log.i(TAG, "Initializing " + UID + " using Norbero IoTC");
                    // With Norbero IoTC, rsnet is created later from the connection callback, not at
                    // the end of this block.
                    initIotc();
                    return;
                }
                // The TUTK and WeiWei tunnels expose the device on a local port, so RSNet connects
                // to loopback on the port that was mapped.
                rsnet = new RSNetWrap("127.0.0.1", localPort, USERNAME, getPassword(), nvr);
            }


        }

        private boolean initWeiWei() {
            boolean result;
            WeiWeiTunnelWrap weiweiAgent = WeiWeiTunnelWrap.getAgent();
            int ret;
            do {
                // On success the agent returns the requested local port. Any other value moves on
                // to the next port, up to LOCAL_PORT_MAX - 1 (9199).
                ret = weiweiAgent.tunnelAgentPortMapping(getUID(), localPort, remotePort,
                        nvr);
                if (ret == localPort) {
                    break;
                } else {
                    localPort++;
                }
            } while (localPort < LOCAL_PORT_MAX);
            // A negative value means no mapping could be made. Otherwise it is kept as the handle
            // that exitWeiWei later releases.
            if (ret < 0) {
                setState(Device.State.ERROR);
                result = false;
            } else {
                portMapIdxs.add(ret);
                // UNKNOWN makes getConnectionType() and getIp() ask the WeiWei agent for the real
                // type and address the first time they are called.
                connectionType = Device.ConnectionType.UNKNOWN;
                result = true;
            }
            return result;
        }

        private boolean initTutk() {
            int ret = TUTKTunnelWrap.P2PTunnelAgentInitialize(300);
            /* 0: initialized, -3: already initialized */
            if (ret != 0 && ret != -3) {
                setState(Device.State.ERROR);
                lastError = ret;
                return false;
            }
            // A negative session id is an error code and is stored in lastError.
            sid = TUTKTunnelWrap.P2PTunnelAgentConnect(getUID());
            if (sid < 0) {
                setState(Device.State.ERROR);
                lastError = sid;
                return false;
            }
            St_SInfo sInfo = new St_SInfo();
            IOTCAPIs.IOTC_Session_Check(sid, sInfo);
            connectionType = TUTKTunnelWrap.connectionType(sInfo);
            ip = TUTKTunnelWrap.remoteIp(sInfo);

            /* Try the next local port while the current one is busy (-30002) */
            do {
                ret = TUTKTunnelWrap.P2PTunnelAgentPortMapping(sid, localPort, remotePort);
                if (ret != -30002) {
                    break;
                } else {
                    localPort++;
                }
            } while (localPort < LOCAL_PORT_MAX);
            if (ret < 0) {
                ret = TUTKTunnelWrap.P2PTunnelAgentDisconnect(sid);
                setState(Device.State.ERROR);
                lastError = ret;
                return false;
            }
            portMapIdxs.add(ret);
            return true;
        }

        private void initIotc() {
            iotcWrap = new IotcWrap();
            boolean ret = iotcWrap.connect(getUID(), new IotcWrap.IotcWrapListener() {
                @Override
                public void onStatusChanged(String status, String connType, final String remoteIp) {
                    Log.i("IotcWrap", "["+getUID()+"] "+status+" connection "+connType);
                    // A "direct" status connects RSNet straight to the device's address and port,
                    // with no port mapping, and is reported as LAN.
                    if (status.equalsIgnoreCase("direct")) {
                        rsnet = new RSNetWrap(remoteIp, remotePort, USERNAME, getPassword(), nvr);
                        connectionType = Device.ConnectionType.LAN;
                        ip = remoteIp;
                    } else if (status.equalsIgnoreCase("ready")) {
                        // The mapping runs on its own thread because it sleeps 1 s before starting
                        // and may probe many ports.
                        new Thread() {
                            @Override
                            public void run() {
                                ip = remoteIp;
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The local port must differ from the remote one, so that port
                                // number is skipped. Example: with remotePort 9100 the first local
                                // port tried is 9101.
                                if (localPort == remotePort)
                                    localPort++;
                                boolean portMapTest;
                                do {
                                    portMapTest = iotcWrap.portMap(localPort, remotePort, IotcWrap.Protocol.TCP);
                                    if (portMapTest)
                                        break;
                                    localPort++;
                                    if (localPort == remotePort) {
                                        localPort++;
                                    }
                                } while (localPort < LOCAL_PORT_MAX);
                                if (portMapTest) {
                                    rsnet = new RSNetWrap("127.0.0.1", localPort, USERNAME, getPassword(), nvr);
                                    if (connType.equals("LAN"))
                                        connectionType = Device.ConnectionType.LAN;
                                    else if (connType.equals("P2P"))
                                        connectionType = Device.ConnectionType.P2P;
                                    else if (connType.equals("RELAY"))
                                        connectionType = Device.ConnectionType.RELAY;
                                    else
                                        connectionType = Device.ConnectionType.UNKNOWN;
                                } else {
                                    lastError = WeiWeiTunnelWrap.CONNECTION_FAILED;
                                    setState(Device.State.ERROR);
                                    if (iotcWrap != null) {
                                        iotcWrap.disconnect();
                                    }
                                }
                            }
                        }.start();
                    } else if (status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("timeout")) {
                        // A failure or timeout reported by IotcWrap is stored as -100002, the same
                        // code used when no local port can be mapped.
                        lastError = WeiWeiTunnelWrap.CONNECTION_FAILED;
                        setState(Device.State.ERROR);
                    }
                }
            });
            // If connect() fails at once, -100005 is stored and no status callback is expected.
            if (!ret) {
                lastError = WeiWeiTunnelWrap.SERVICE_AUTH_ERROR;
                setState(Device.State.ERROR);
            }
        }
    }

    private void exitWeiWei() {
        synchronized (nvr) {
            // rsnet is destroyed before the port mappings are removed, because it is connected
            // through the mapped local port.
            if (rsnet != null) {
                rsnet.destroy();
                rsnet = null;
            }
            WeiWeiTunnelWrap weiweiAgent;
            while (portMapIdxs != null && portMapIdxs.size() > 0) {
                weiweiAgent = WeiWeiTunnelWrap.getAgent();
                weiweiAgent.tunnelAgentStopPortMapping(portMapIdxs.remove(0));
            }
        }
    }

    private void exitTutk() {
        // This is called before taking the lock, because InitNvr holds the same lock for the whole
        // TUTK connect. Taking the lock first would wait for that connect to end.
        TUTKTunnelWrap.P2PTunnelAgentStopConnect(getUID());
        synchronized (nvr) {
            if (rsnet != null) {
                rsnet.destroy();
                rsnet = null;
            }
            while (portMapIdxs != null && portMapIdxs.size() > 0) {
                TUTKTunnelWrap.P2PTunnelAgentStopPortMapping(portMapIdxs.remove(0));
            }
            if (sid >= 0) {
                TUTKTunnelWrap.P2PTunnelAgentDisconnect(sid);
                sid = -1;
            }
        }
    }

    private void exitIotc() {
        synchronized (nvr) {
            if (rsnet != null) {
                rsnet.destroy();
                rsnet = null;
            }
            if (iotcWrap != null) {
                iotcWrap.disconnect();
                iotcWrap = null;
            }
        }
    }

    private synchronized void setState(Device.State state) {
        // While DISCONNECTING, only DISCONNECTED is accepted. This keeps callbacks that fire
        // during exit() (for example an ERROR from connectionCB) from overwriting the disconnect
        // sequence.
        if (this.state != Device.State.DISCONNECTING || state == Device.State.DISCONNECTED) {
            Device.State lastState = this.state;
            this.state = state;
            // Listeners are notified only when the state actually changes. Repeated LOADING or
            // ERROR calls are silent.
            if (stateChangeListener != null && state != lastState) {
                stateChangeListener.onStateChanged(this, state);
            }
            if (deviceListeners != null && state != lastState) {
                // Listeners are called on a snapshot, so a listener may add or remove listeners
                // from inside its callback.
                Device.DeviceListener[] arrayListeners = deviceListeners.toArray(new Device.DeviceListener[0]);
                for (int i = 0; i < arrayListeners.length; i++) {
                    arrayListeners[i].onStateChanged(this, -1, state);
                }
            }
        }
    }

    /**
     * Add a generic device listener. If listener is null, the method immediately returns.
     *
     * @param listener The listener to add
     * @return true if the listener was successfully added, false otherwise.
     */
    public boolean addDeviceListener(Device.DeviceListener listener) {
        return listener != null ? deviceListeners.add(listener) : false;
    }

    /**
     * Remove a generic device listener. If listener is null, the method immediately returns.
     *
     * @param listener The listener to remove
     * @return true if the listener was successfully found and removed, false otherwise.
     */
    public boolean removeDeviceListener(Device.DeviceListener listener) {
        return listener != null ? deviceListeners.remove(listener) : false;
    }

    /**
     * Remove all device listeners.
     */
    public void removeAllDeviceListeners() {
        deviceListeners.clear();
    }

    /**
     * Set the device's state change listener
     */
    public void setStateChangeListener(Device.StateChangeListener listener) {
        stateChangeListener = listener;
    }

    /**
     * Same as reload()
     */
    @Override
    public void miniReload() {
        this.reload();
    }

    /**
     * Reload nvr from start.
     */
    public void reload() {
        if (!isInAppLite()) {
            setState(Device.State.ERROR);
        } else {
            setState(Device.State.LOADING);
            // The teardown runs in the background. InitNvr is started from onPostExecute, which
            // AsyncTask runs on the main thread once exit() has returned.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    exit();
                    return null;
                }

                @Override
                protected void onPostExecute(Void param) {
                    if ((authorized && isOnWebDb()) || (isLan() && getPassword() != null && !getPassword().equals(""))) {
                        new InitNvr().start();
                    } else {
                        setState(Device.State.UNAUTHORIZED);
                    }
                }
            }.execute();
        }

    }

    /**
     * Disconnect nvr and free its connection resources.
     */
    @Override
    public void disconnect() {
        // DISCONNECTING is set first so that state changes raised during exit() are ignored by
        // setState.
        setState(Device.State.DISCONNECTING);
        exit();
        setState(Device.State.DISCONNECTED);

    }


    /**
     * Close the connection without changing the nvr state.
     * Use disconnect() instead.
     */
    @Override
    public void exit() {
        if (iotcProvider == IotcProvider.TUTK)
            exitTutk();
        else if (iotcProvider == IotcProvider.WEIWEI)
            exitWeiWei();
        else if (iotcProvider == IotcProvider.NORBERO)
            exitIotc();
    }

    /* Frame timestamps are in microseconds */
    public void videoCB(int channel, byte[] nal, char cType, long timeStamp) {
        videoCB(channel, nal, cType);
        if (recording.isOn()) {
            recording.timestamp(timeStamp);
        }
        CloudDevice.VideoFrameTimestampListener listener = videoFrameTimestampListener;
        if (listener != null) {
            // Microseconds to milliseconds for Calendar. Fields are read in UTC, and the month
            // passed on is Calendar's zero-based month (January = 0).
            timeStamp /= 1000;
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(timeStamp);
            listener.onFrameReceived(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND)
            );
        }
    }

    private void videoCB(int channel, byte[] nal, char cType) {
        // Video bytes build up in lastSecBytes for 2,000,000,000 ns (2 s). When the window ends,
        // the total becomes videoBps and counting restarts with the current frame.
        if (System.nanoTime() - previousTimestampForKbps > 2000000000L) {
            previousTimestampForKbps = System.nanoTime();
            videoBps = lastSecBytes;
            lastSecBytes = nal.length;
        } else {
            lastSecBytes += nal.length;
        }
        // Once the decoder rejects a frame, frames are skipped until the next I-frame, so decoding
        // always resumes from a keyframe.
        if (cType == 'I') {
            discardFrame = false;
        }
        if (!discardFrame) {
            synchronized (jffctx) {
                if (jffctx[channel] != null) {
                    discardFrame = !jffctx[channel].submitFrame(nal);
                }
            }
        }
        if (recording.isOn() && recChannel == channel) {
            recording.video(nal, cType == 'I');
        }

    }

    public void audioCB(int channel, byte[] audioFrames, int encoding) {
        AudioTrack at = audioTrack;
        if (at != null && audioChannel == channel) {
            // G.711 carries one byte per sample and the output is 16-bit PCM, so the buffer is
            // twice the input length.
            byte[] pcm16Data = new byte[audioFrames.length * 2];

            // Only G.711 A-law and µ-law are decoded. Frames in any other encoding are logged and
            // dropped, and are not recorded either.
            if (encoding == AudioEncoding.G711A.value) {
                audioDecoder.alawDecode(audioFrames, pcm16Data, 0, audioFrames.length);
            } else if (encoding == AudioEncoding.G711U.value) {
                audioDecoder.ulawDecode(audioFrames, pcm16Data, 0, audioFrames.length);
            } else {
                Log.e(TAG, "Audio frame unsupported format!");
                return;
            }
            at.write(pcm16Data, 0, pcm16Data.length);
            // The recorded audio is the decoded PCM, not the received G.711 bytes.
            if (recording.isOn() && recChannel == channel) {
                recording.audio(pcm16Data);
            }
        }
    }

    public void prepareVideoPlayback(int startYear, int startMonth, int startDay, int startHour, int startMin, int startSec) {
        recToPlay = Calendar.getInstance();
        // The month argument is 1–12, while Calendar months start at 0.
        recToPlay.set(startYear, startMonth - 1, startDay, startHour, startMin, startSec);
        noSaveThumbnail = true;
    }

    public void moveVideoPlayback(int channel, int year, int month, int day, int hour, int min, int sec) {
        if (rsnet != null && rsnet.getConnectionStatus() == RSNetWrap.ConnectionStatus.CONNECTED) {
            rsnet.recMove(channel, year, month, day, hour, min, sec);
        }
    }

    /**
     * Each channel holds at most one FFWrap. A second start on a busy channel returns false and
     * leaves the first one in place.
     */
    public boolean startVideoStream(FFWrap ffctx, int channel) {
        boolean result = false;

        // Access requires ownership, or authorization together with a '1' for this channel in the
        // ACL. getChannels() is -1 before RSNet exists, so no channel passes this check then.
        if (channel >= 0 && channel < getChannels() &&
                (isMine() || (isAuthorized() && getAcl(channel)))) {
            synchronized (jffctx) {
                if (jffctx[channel] != null) {
                    return false;
                }
                jffctx[channel] = ffctx;
            }
            if (rsnet != null && rsnet.getConnectionStatus() == RSNetWrap.ConnectionStatus.CONNECTED) {
                // After prepareVideoPlayback, the channel plays the recording from the prepared
                // time instead of live video, converting Calendar's zero-based month back to 1–12.
                if (recToPlay == null) {
                    result = rsnet.livePlay(channel, streamTypes[channel], true);
                } else {
                    result = true;
                    rsnet.recPlay(channel, -1,
                            recToPlay.get(Calendar.YEAR), recToPlay.get(Calendar.MONTH) + 1, recToPlay.get(Calendar.DAY_OF_MONTH),
                            recToPlay.get(Calendar.HOUR_OF_DAY), recToPlay.get(Calendar.MINUTE), recToPlay.get(Calendar.SECOND));
                }
            } else if (rsnet.getConnectionStatus() == RSNetWrap.ConnectionStatus.ERROR) {
                reload();
            }
        }
        return result;
    }

    public void stopVideoStream(FFWrap ffctx, int channel) {
        synchronized (jffctx) {
            if (channel < 0 || channel >= getChannels() || jffctx[channel] == null) {
                return;
            }
            jffctx[channel] = null;
        }
        if (rsnet != null && rsnet.getConnectionStatus() == RSNetWrap.ConnectionStatus.CONNECTED) {
            // Ending a recording playback clears recToPlay, so the next start on any channel plays
            // live video again.
            if (recToPlay == null) {
                rsnet.liveStop(channel);
            } else {
                recToPlay = null;
                rsnet.recStop(channel);
            }
            stopAudio();
        }
    }

    /**
     * Sets the stream profile of the channel (1=sub, 2=mobile, any other value=main)
     * and notifies the listener.
     */
    @Override
    public void changeStream(int channel, int stream, CloudDevice.ChangeStreamListener listener) {
        // The new profile is stored only. It takes effect at the next livePlay on that channel.
        if (streamTypes != null && streamTypes.length > channel) {
            switch (stream) {
                case 1:
                    streamTypes[channel] = RSNetWrap.StreamType.SUB_STREAM;
                    break;
                case 2:
                    streamTypes[channel] = RSNetWrap.StreamType.MOBILE_STREAM;
                    break;
                default:
                    streamTypes[channel] = RSNetWrap.StreamType.MAIN_STREAM;
                    break;
            }
        }
        if (listener != null) {
            listener.onStreamChanged();
        }
    }

    /**
     * Raw video, and audio only if an AudioTrack is active, are written to temporary files in the
     * external cache. If the files cannot be created, nothing is recorded.
     */
    public void startRecording(Context context, int channel) {
        recChannel = channel;
        recording.start(context, audioTrack != null);
    }

    public void cancelRecording() {
        recording.cancel();
    }

    public void stopRecording(Context context, String outputFile, VideoListener videoListener) {
        recording.stop(context, outputFile, videoListener, UID, Calendar.getInstance());
    }

    public void startAudio(int channel) {
        audioChannel = channel;
        // 8000 Hz mono 16-bit PCM matches the output of the G.711 decoding in audioCB.
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000 /*sampleRateInHz*/,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(8000 /*sampleRateInHz*/,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM);
        audioTrack.play();
        this.audioTrack = audioTrack;
    }

    public void stopAudio() {
        AudioTrack audioTrack = this.audioTrack;
        // The field is cleared before the track is released, so audioCB, which works on a copy of
        // the field, stops picking up this track.
        this.audioTrack = null;
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
        }

    }

    /**
     * Not implemented
     */
    @Override
    public void startSpeaker() {
    }

    public void stopSpeaker() {
    }

    /**
     * Not implemented
     */
    @Override
    public void pauseVideoRec() {

    }

    public int getErrorCode() {
        return lastError;
    }

    public void alarmCB(int type, int channel) {
        Log.i(TAG + " " + UID, "Alarm " + type + " from channel " + channel);
        if (deviceListeners != null) {
            Device.DeviceListener[] arrayListeners = deviceListeners.toArray(new Device.DeviceListener[0]);
            for (int i = 0; i < arrayListeners.length; i++) {
                arrayListeners[i].onAlarm(this, channel, type);
            }
        }
    }

    public void connectionCB(int status) {
        lastError = status;
        switch (status) {
            case 0:
            case 1:
            case 100:
                setState(Device.State.LOADING);
                break;
            case 101:
                // Status 101 sizes all per-channel state from the channel count the device
                // reports. A count of zero or less is treated as a failed connection.
                int chs = rsnet.getChannels();
                if (chs <= 0) {
                    setState(Device.State.ERROR);
                    exit();
                    break;
                }
                // The jffctx array is created only once and is never replaced, because the stream
                // start/stop and frame code synchronize on this array object. It is only cleared
                // here. The other per-channel arrays are rebuilt on each connection.
                if (jffctx == null) {
                    jffctx = new FFWrap[chs];
                }
                for (int i = 0; i < jffctx.length; i++) {
                    jffctx[i] = null;
                }
                streamTypes = new RSNetWrap.StreamType[chs];
                width = new int[chs];
                height = new int[chs];
                for (int i = 0; i < streamTypes.length; i++) {
                    streamTypes[i] = defaultStream;
                }
                // Clearing recToPlay makes the next startVideoStream play live video.
                recToPlay = null;
                setState(Device.State.READY);
                break;
            case 104:
                setState(Device.State.WRONG_PASSWORD);
                break;
            // WRONG_PORT does not replace an ERROR that is already set.
            case 105:
                if (getState() != Device.State.ERROR)
                    setState(Device.State.WRONG_PORT);
                break;
            // These statuses are ignored and leave the state unchanged. Any status not listed puts
            // the nvr in ERROR and closes the connection.
            case 201:
            case 202:
            case 203:
            case 204:
            case 300:
            case 301:
            case 303:
            case 304:
            case 305:
                break;
            default:
                setState(Device.State.ERROR);
                exit();
                break;
        }
    }

    public void queryRecByMonthCB(int year, int month, int day) {
        if (queryRecByMonthListener != null) {
            queryRecByMonthListener.recByMonth(year, month, day);
        }
    }

    public void queryRecByMonth(int channel, boolean continuous, boolean alarms, int year, int month) {
        if (rsnet != null) {
            // Month queries take a channel bitmask, so channel 3 becomes 8. Day queries below pass
            // the plain channel index.
            rsnet.queryRecByMonth(1 << channel, continuous, alarms, year, month);
        }
    }

    public void queryRecByDayCB(int type, int startYear, int startMonth, int startDay,
                                int startHour, int startMinute, int startSecond,
                                int endYear, int endMonth, int endDay,
                                int endHour, int endMinute, int endSecond) {
        if (queryRecByDayListener != null) {
            queryRecByDayListener.recByDay(type, startYear, startMonth, startDay, startHour, startMinute, startSecond,
                    endYear, endMonth, endDay, endHour, endMinute, endSecond);
        }
    }

    public void queryRecByDay(int channel, boolean continuous, boolean alarms, int year, int month, int day) {
        if (rsnet != null) {
            rsnet.queryRecByDay(channel, continuous, alarms, year, month, day);
        }
    }

    public int getChannels() {
        // -1 means no RSNet connection exists yet.
        return rsnet != null ? rsnet.getChannels() : -1;
    }

    /**
     * Character i of the ACL string is '1' when channel i is accessible. A null ACL, an ACL that
     * is too short, or an unknown channel count all give false.
     */
    public boolean getAcl(int channel) {
        boolean result = false;
        if (acl != null) {
            byte[] arr = acl.getBytes();
            if (channel >= 0 && getChannels() > channel && arr.length > channel) {
                if (arr[channel] == '1') {
                    result = true;
                }
            }
        }
        return result;
    }

    public String getAcl() {
        return acl;
    }

    public void setAcl(String acl) {
        this.acl = acl;
    }

    @Override
    public void onDisconnect(int errorCode) {
        // This is the WeiWei tunnel callback, so only the WeiWei resources are released here.
        setState(Device.State.ERROR);
        lastError = errorCode;
        exitWeiWei();
    }

    public void setQueryRecByMonthListener(QueryRecByMonthListener listener) {
        queryRecByMonthListener = listener;
    }

    public void setQueryRecByDayListener(QueryRecByDayListener listener) {
        queryRecByDayListener = listener;
    }

    public void setVideoFrameTimestampListener(CloudDevice.VideoFrameTimestampListener listener) {
        videoFrameTimestampListener = listener;
    }

    @Override
    public void getDevInfo(final Device.DeviceInfoListener callback) {
        if (callback != null) {
            callback.onInfoReady(UID, name, description, position, getModel(), getVendor(), getVersion(), 0, 0);
        }
    }
}
