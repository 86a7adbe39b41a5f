package com.norbero.cloudsdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * A camera reached through a TUTK session and an AV client channel on it, logged in as "admin"
 * with the device password. The channel carries the camera's typed io-control messages (requests,
 * replies and events, each with a payload of java.util.Properties text), H.264 video frames, G.711
 * audio frames and, for the intercom, uplink audio.
 */
public final class Camera implements CloudDevice {

    private final static String USERNAME = "admin";
    private static final String TAG = "CAMERA";

    /* Io-control requests; the reply to a request has the request type | REPLY. */
    private static final int IO_LIVE_START = 0x0101;       // stream
    private static final int IO_LIVE_STOP = 0x0102;
    private static final int IO_AUDIO_START = 0x0103;
    private static final int IO_AUDIO_STOP = 0x0104;
    private static final int IO_SPEAKER_START = 0x0105;
    private static final int IO_SPEAKER_STOP = 0x0106;
    private static final int IO_PTZ = 0x0107;              // direction, stop
    private static final int IO_PLAY_START = 0x0111;       // time (UTC ms)
    private static final int IO_PLAY_PAUSE = 0x0112;       // pause
    private static final int IO_PLAY_STOP = 0x0113;
    private static final int IO_LIST_RECORDINGS = 0x0114;  // start, end (UTC ms), onlyMotion -> count, rec.N = time,type
    private static final int IO_GET_INFO = 0x0121;         // webUrl, bView -> model, vendor, version, firmware, sdTotal, sdFree, peers, ptz
    private static final int IO_GET_CONFIG = 0x0122;       // keys (comma separated prefixes, none = all) -> the matching settings
    private static final int IO_SET_CONFIG = 0x0123;       // the settings to store
    private static final int IO_SET_PASSWORD = 0x0124;     // old, new
    private static final int IO_REBOOT = 0x0125;
    private static final int IO_FACTORY_RESET = 0x0126;
    private static final int IO_FORMAT = 0x0127;
    private static final int IO_TEST_SMTP = 0x0128;        // server, port, mail, user, password, tls
    private static final int IO_GET_TIME = 0x0129;         // -> sync, date (y,M,d,H,m,s), zone, dst, dstStart, dstEnd
    private static final int IO_SET_TIME = 0x012A;         // the same (dstStart, dstEnd: week,day,month,hour)
    /** Sent by the camera on its own: event=alarm with type, and/or peers. */
    private static final int IO_EVENT = 0x0200;
    private static final int REPLY = 0x8000;

    /* Frame info: byte 0 codec, byte 1 flags (bit 0 = key frame), bytes 2-9 timestamp in µs (big endian). */
    private static final int FRAME_INFO_SIZE = 16;
    private static final int CODEC_H264 = 1;
    private static final int CODEC_G711A = 2;
    private static final int CODEC_G711U = 3;
    private static final int CODEC_PCM = 4;

    private static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
    private static final int AV_ER_TIMEOUT = -20011;
    private static final int AV_ER_DATA_NOREADY = -20012;
    private static final int REPLY_TIMEOUT = 5000;
    private static final int MAX_IO_SIZE = 256 * 1024;
    private static final int MAX_FRAME_SIZE = 1024 * 1024;
    /** Prefixes of the recording settings, as Settings names them. */
    private static final String[] RECORDING_KEYS = {"recType", "preAlarm", "postAlarm", "motionRec", "gpinRec",
            "pirRec", "audioRec"};

    private static boolean bView;
    private static String webURL = "www.cloudvendor.example";

    private String UID;
    private String name;
    private String description;
    private String position;
    private String PASSWORD;
    private boolean inAlarm;
    private boolean owner;
    private boolean authorized;
    private boolean invited;
    private boolean lan;
    private boolean onWebDb;
    private boolean appLite;
    private final boolean connect;
    private int port;
    private CloudDevice.NotificationMode notificationMode;
    private AudioSimpleCodec audioDecoder = new AudioSimpleCodec();

    private Camera camera = this;
    /** -1 when there is no session / no AV channel. */
    private int sid = -1;
    private volatile int avIndex = -1;
    private Device.ConnectionType connectionType = Device.ConnectionType.UNKNOWN;
    private String ip = "";
    private Device.State state;
    private int lastError;

    private String model = "";
    private String vendor = "";
    private String version = "";
    private int firmware;
    private int sdTotal;
    private int sdFree;
    private int connectedPeers;
    private boolean ptz;

    private final Multimap<Integer, Properties> replies = new Multimap<>();
    private final Object requestLock = new Object();

    private Settings settings = new Settings();
    private Calendar recordingsStart;
    private Calendar recordingsEnd;
    private List<Recording> recordings = new ArrayList<>();

    private final Object streamLock = new Object();
    private FFWrap ffctx;
    private int stream;
    private Calendar recToPlay;
    private volatile boolean paused;
    private volatile long recLastSeenFrame;
    private boolean discardFrame;
    private int width, height, fps;
    private long previousTimestampForKbps;
    private int lastSecBytes;
    private int bps;
    private CloudDevice.VideoFrameTimestampListener videoFrameTimestampListener;

    private AudioTrack audioTrack;
    private volatile Speaker speaker;

    private final RawRecording recording = new RawRecording();
    private Calendar recDate;

    private List<Device.DeviceListener> deviceListeners;
    private Device.StateChangeListener stateChangeListener;

    /**
     * Sets the B-View mode of every camera; a camera is told at each connection.
     */
    public static void setBView(boolean b) {
        bView = b;
    }

    /**
     * Sets the cloud host (no scheme) that every camera is told at each connection.
     */
    public static void setWebURL(String url) {
        webURL = url;
    }

    /**
     * Constructor that creates a camera and, when it may, connects to it on its own thread.
     * The {@link Device.DeviceListener} is the way to get information about camera progress state.
     *
     * @param UID              Device UID
     * @param password         Device password
     * @param state            Initial state
     * @param name             Device name
     * @param description      Device description
     * @param position         Device position
     * @param defaultStream    Default stream (index in the camera streams, a negative value means 0)
     * @param authorized       True if the user has access to this camera
     * @param owner            True if this camera belongs to this user's account
     * @param invited          True if the user has been invited to share this camera
     * @param lan              True if the camera is on the local network
     * @param onWebDb          True if the camera is registered online
     * @param notificationMode Notification mode
     * @param appLite          True if the camera may be used by this app
     * @param listener         Listener for state changes and alarms (may be null)
     */
    public Camera(String UID, String password, Device.State state, String name, String description, String position,
                  int defaultStream, boolean authorized, boolean owner, boolean invited, boolean lan, boolean onWebDb,
                  CloudDevice.NotificationMode notificationMode, boolean appLite, Device.DeviceListener listener) {
        this(UID, password, state, name, description, position, defaultStream, authorized, owner, invited, lan,
                onWebDb, notificationMode, appLite, true, listener, null);
    }

    /**
     * As the first constructor; connect false keeps the camera a plain descriptor that never connects.
     */
    public Camera(String UID, String password, Device.State state, String name, String description, String position,
                  int defaultStream, boolean authorized, boolean owner, boolean invited, boolean lan, boolean onWebDb,
                  CloudDevice.NotificationMode notificationMode, boolean appLite, boolean connect,
                  Device.DeviceListener listener) {
        this(UID, password, state, name, description, position, defaultStream, authorized, owner, invited, lan,
                onWebDb, notificationMode, appLite, connect, listener, null);
    }

    /**
     * As above, with a state change listener.
     */
    public Camera(String UID, String password, Device.State state, String name, String description, String position,
                  int defaultStream, boolean authorized, boolean owner, boolean invited, boolean lan, boolean onWebDb,
                  CloudDevice.NotificationMode notificationMode, boolean appLite, boolean connect,
                  Device.StateChangeListener listener) {
        this(UID, password, state, name, description, position, defaultStream, authorized, owner, invited, lan,
                onWebDb, notificationMode, appLite, connect, null, listener);
    }

    /**
     * A camera as the cloud lists it: neither on the LAN nor checked online, so it never connects.
     *
     * @param status index of the initial {@link Device.State}
     */
    public Camera(String UID, String password, String name, String description, String position, int status,
                  boolean authorized, boolean owner, boolean invited, boolean appLite, Device.DeviceListener listener) {
        this(UID, password, status >= 0 && status < Device.State.values().length ? Device.State.values()[status]
                        : Device.State.LOADING, name, description, position, 0, authorized, owner, invited, false,
                false, CloudDevice.NotificationMode.OFF, appLite, false, listener, null);
    }

    private Camera(String UID, String password, Device.State state, String name, String description, String position,
                   int defaultStream, boolean authorized, boolean owner, boolean invited, boolean lan,
                   boolean onWebDb, CloudDevice.NotificationMode notificationMode, boolean appLite, boolean connect,
                   Device.DeviceListener listener, Device.StateChangeListener stateChangeListener) {
        deviceListeners = Collections.synchronizedList(new ArrayList<Device.DeviceListener>());
        addDeviceListener(listener);
        this.stateChangeListener = stateChangeListener;
        this.UID = UID;
        this.PASSWORD = password;
        this.name = name;
        this.description = description;
        this.position = position;
        this.stream = defaultStream >= 0 ? defaultStream : 0;
        this.authorized = authorized;
        this.owner = owner;
        this.invited = invited;
        this.lan = lan;
        this.onWebDb = onWebDb;
        this.notificationMode = notificationMode;
        this.appLite = appLite;
        this.connect = connect;
        setState(state);
        // Same rule as Nvr: outside App Lite ERROR; a connection needs online authorization, or the
        // LAN with a non-empty password.
        if (!appLite) {
            setState(Device.State.ERROR);
        } else if (mayConnect()) {
            if (connect) {
                new InitCamera().start();
            }
        } else {
            setState(Device.State.UNAUTHORIZED);
        }
    }

    private boolean mayConnect() {
        return (authorized && isOnWebDb()) || (isLan() && getPassword() != null && !getPassword().equals(""));
    }

    /**
     * @return "tlc", the type the app stores for cameras
     */
    public String getDeviceType() {
        return "tlc";
    }

    public String getUID() {
        return UID;
    }

    /**
     * @return the name, or the UID itself when the name is null or empty
     */
    public String getName() {
        return (name != null && !name.equals("")) ? name : UID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Device.ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * @return connection type and IoTC provider, e.g. "Lan T"
     */
    public String getMode() {
        switch (getConnectionType()) {
            case P2P:
                return "P2P " + IotcProvider.TUTK;
            case RELAY:
                return "Relay " + IotcProvider.TUTK;
            case LAN:
                return "Lan " + IotcProvider.TUTK;
            default:
                return "ND " + IotcProvider.TUTK;
        }
    }

    /**
     * @return how many clients the camera serves, as it last reported
     */
    public int getConnectedPeers() {
        return connectedPeers;
    }

    public String getModel() {
        return model;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return version;
    }

    /**
     * @return firmware build number, 0 until known
     */
    public int getFirmware() {
        return firmware;
    }

    /**
     * @return true for the legacy firmware 4255 (no event servers, event or e-mail settings)
     */
    public boolean isFirmware_4255() {
        return firmware == 4255;
    }

    public String getIp() {
        return ip;
    }

    public Device.State getState() {
        return state;
    }

    public void setDeleted() {
        setState(Device.State.DELETED);
    }

    @Override
    public void setNotificationMode(NotificationMode mode) {
        notificationMode = mode;
    }

    @Override
    public NotificationMode getNotificationMode() {
        return notificationMode;
    }

    public void setPassword(String password) {
        PASSWORD = password;
    }

    @Override
    public String getPassword() {
        return PASSWORD;
    }

    /**
     * Changes the password on the camera; on success the camera keeps the new one before the listener
     * is told. The listener is called on the main thread.
     */
    @Override
    public void changePassword(final String oldPassword, final String newPassword,
                               CloudDevice.DeviceOperationListener listener) {
        new Operation(listener) {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean ok = ok(request(IO_SET_PASSWORD, props("old", oldPassword, "new", newPassword)));
                if (ok) {
                    setPassword(newPassword);
                }
                return ok;
            }
        }.execute();
    }

    @Override
    public boolean isMine() {
        // As Nvr: a LAN camera that is not registered online always counts as owned.
        return isLan() && !isOnWebDb() ? true : owner;
    }

    @Override
    public void setMine(boolean owner) {
        this.owner = owner;
    }

    @Override
    public boolean isAuthorized() {
        return authorized;
    }

    @Override
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    @Override
    public boolean isInvited() {
        return invited;
    }

    public boolean isLan() {
        return lan;
    }

    public void setLan(boolean lan) {
        this.lan = lan;
    }

    public boolean isOnWebDb() {
        return onWebDb;
    }

    public void setOnWebDb(boolean onWebDb) {
        this.onWebDb = onWebDb;
    }

    public boolean isInAppLite() {
        return appLite;
    }

    public void setInAppLite(boolean appLite) {
        this.appLite = appLite;
    }

    public boolean isInAlarm() {
        return inAlarm;
    }

    /**
     * @return true once the camera has raised an alarm, until removeAlarm
     */
    public boolean testAlarm() {
        return inAlarm;
    }

    public void removeAlarm() {
        inAlarm = false;
    }

    public int getPort() {
        return port;
    }

    /**
     * Only stored: the camera is reached through the AV channel, not a port.
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Cameras have no ACL.
     */
    public String getAcl() {
        return null;
    }

    /* Live image controls: each value is an index in the matching string array, -1 if unknown. */

    public int getGpout() {
        return getInt("gpout");
    }

    public void setGpout(int gpout) {
        setInt("gpout", gpout);
    }

    public int getIcrLed() {
        return getInt("icr");
    }

    public void setIcrLed(int icrLed) {
        setInt("icr", icrLed);
    }

    public int getAutoIris() {
        return getInt("autoIris");
    }

    public void setAutoIris(int autoIris) {
        setInt("autoIris", autoIris);
    }

    public int getExposure() {
        return getInt("exposure");
    }

    public void setExposure(int exposure) {
        setInt("exposure", exposure);
    }

    public int getNightExposure() {
        return getInt("nightExposure");
    }

    public void setNightExposure(int nightExposure) {
        setInt("nightExposure", nightExposure);
    }

    public int getQuality() {
        return getInt("quality");
    }

    public void setQuality(int quality) {
        setInt("quality", quality);
    }

    public int getMaxGain() {
        return getInt("maxGain");
    }

    public void setMaxGain(int maxGain) {
        setInt("maxGain", maxGain);
    }

    public int getPrivacy() {
        return getInt("privacy");
    }

    public void setPrivacy(int privacy) {
        setInt("privacy", privacy);
    }

    /**
     * @return more than 0 when the camera records to an NVR (its quality is then locked)
     */
    public int isConnectedToNVR() {
        return getInt("nvrConnected");
    }

    /**
     * @return 0 off, 1 on, -1 when the camera cannot be reached
     */
    public int getPowerLED() {
        return getInt("powerLed");
    }

    public boolean setPowerLED(int value) {
        return setConfig(props("powerLed", value));
    }

    /**
     * @return the settings last read (ready is false until startGetSettings has finished)
     */
    @Override
    public Settings getSettings() {
        return settings;
    }

    /**
     * Forgets the settings read so far, so that the next poll waits for startGetSettings.
     */
    public void destroySettings() {
        settings = new Settings();
    }

    /**
     * Reads all the settings and the Wi-Fi networks the camera sees, on a thread of its own; the
     * settings end ready, with error set if the camera did not answer.
     */
    public void startGetSettings() {
        final Settings s = new Settings();
        settings = s;
        new Thread() {
            @Override
            public void run() {
                Properties p = getConfig();
                if (p != null) {
                    fill(s, p);
                } else {
                    s.error = true;
                }
                s.ready = true;
            }
        }.start();
    }

    /**
     * Writes the settings; a null wifiSsid leaves Wi-Fi unchanged. The listener is called on the
     * main thread.
     */
    public void setSettings(int quality, int orientation, int recType, int motionSensitivity, String wifiSsid,
                            String wifiPassword, int wifiEnc, int wifiType, CloudDevice.DeviceOperationListener l) {
        writeSettings(settings(quality, orientation, recType, motionSensitivity, wifiSsid, wifiPassword, wifiEnc,
                wifiType), l);
    }

    public void setSettings(int quality, int orientation, int recType, int motionSensitivity, String wifiSsid,
                            String wifiPassword, int wifiEnc, int wifiType, int nightExposureStatus,
                            int nightExposureValue, int icr, int gpout, CloudDevice.DeviceOperationListener l) {
        Properties p = settings(quality, orientation, recType, motionSensitivity, wifiSsid, wifiPassword, wifiEnc,
                wifiType);
        p.putAll(props("nightExposureStatus", nightExposureStatus, "nightExposureValue", nightExposureValue,
                "icr", icr, "gpout", gpout));
        writeSettings(p, l);
    }

    public void setSettings(int quality, int orientation, int recType, int motionSensitivity, String wifiSsid,
                            String wifiPassword, int wifiEnc, int wifiType, int nightExposureStatus,
                            int nightExposureValue, int icr, int gpout, int gpinIdle, int gpinEvent,
                            CloudDevice.DeviceOperationListener l) {
        Properties p = settings(quality, orientation, recType, motionSensitivity, wifiSsid, wifiPassword, wifiEnc,
                wifiType);
        p.putAll(props("nightExposureStatus", nightExposureStatus, "nightExposureValue", nightExposureValue,
                "icr", icr, "gpout", gpout, "gpinIdle", gpinIdle, "gpinEvent", gpinEvent));
        writeSettings(p, l);
    }

    private Properties settings(int quality, int orientation, int recType, int motionSensitivity, String wifiSsid,
                                String wifiPassword, int wifiEnc, int wifiType) {
        Properties p = props("quality", quality, "orientation", orientation, "recType", recType,
                "motionSensitivity", motionSensitivity);
        if (wifiSsid != null) {
            p.putAll(props("wifiSsid", wifiSsid, "wifiPassword", wifiPassword, "wifiEnc", wifiEnc,
                    "wifiType", wifiType));
        }
        return p;
    }

    private void writeSettings(final Properties p, CloudDevice.DeviceOperationListener l) {
        final Settings s = settings;
        new Operation(l) {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean ok = setConfig(p);
                if (ok) {
                    fill(s, p);
                }
                return ok;
            }
        }.execute();
    }

    /**
     * Copies the values of p into s: every int field of Settings under its own name, the
     * notification mode, the Wi-Fi scan (scan.count, scan.ssid.N, scan.signal.N, scan.enc.N,
     * scan.state.N) and the selected network (wifiSsid).
     */
    private static void fill(Settings s, Properties p) {
        s.quality = getInt(p, "quality", s.quality);
        s.orientation = getInt(p, "orientation", s.orientation);
        s.recType = getInt(p, "recType", s.recType);
        s.motionSensitivity = getInt(p, "motionSensitivity", s.motionSensitivity);
        s.wifiEnc = getInt(p, "wifiEnc", s.wifiEnc);
        s.wifiType = getInt(p, "wifiType", s.wifiType);
        s.wifiSelected = getInt(p, "wifiSelected", s.wifiSelected);
        s.nightExposureStatus = getInt(p, "nightExposureStatus", s.nightExposureStatus);
        s.nightExposureValue = getInt(p, "nightExposureValue", s.nightExposureValue);
        s.gpout = getInt(p, "gpout", s.gpout);
        s.icr = getInt(p, "icr", s.icr);
        s.gpinIdle = getInt(p, "gpinIdle", s.gpinIdle);
        s.gpinEvent = getInt(p, "gpinEvent", s.gpinEvent);
        s.pirEvent = getInt(p, "pirEvent", s.pirEvent);
        s.audioEvent = getInt(p, "audioEvent", s.audioEvent);
        s.gpinRecordEnabled = getInt(p, "gpinRecordEnabled", s.gpinRecordEnabled);
        s.pirRecordEnabled = getInt(p, "pirRecordEnabled", s.pirRecordEnabled);
        s.audioRecordEnabled = getInt(p, "audioRecordEnabled", s.audioRecordEnabled);
        s.motionRecStream = getInt(p, "motionRecStream", s.motionRecStream);
        s.gpinRecStream = getInt(p, "gpinRecStream", s.gpinRecStream);
        s.pirRecStream = getInt(p, "pirRecStream", s.pirRecStream);
        s.audioRecStream = getInt(p, "audioRecStream", s.audioRecStream);
        s.preAlarm = getInt(p, "preAlarm", s.preAlarm);
        s.postAlarmMotion = getInt(p, "postAlarmMotion", s.postAlarmMotion);
        s.postAlarmGpin = getInt(p, "postAlarmGpin", s.postAlarmGpin);
        s.postAlarmPir = getInt(p, "postAlarmPir", s.postAlarmPir);
        s.postAlarmAudio = getInt(p, "postAlarmAudio", s.postAlarmAudio);
        if (p.containsKey("notificationMode")) {
            s.notificationMode = NotificationMode.getNotificationMode(getInt(p, "notificationMode"));
        }
        if (p.containsKey("scan.count")) {
            int n = getInt(p, "scan.count");
            String[] ssids = new String[n];
            int[] signal = new int[n], enc = new int[n], state = new int[n];
            for (int i = 0; i < n; i++) {
                ssids[i] = p.getProperty("scan.ssid." + i, "");
                signal[i] = getInt(p, "scan.signal." + i);
                enc[i] = getInt(p, "scan.enc." + i);
                state[i] = getInt(p, "scan.state." + i);
            }
            s.wifiSsidStrings = ssids;
            s.wifiSsidSignal = signal;
            s.wifiSsidEnc = enc;
            s.wifiSsidState = state;
        }
        if (p.containsKey("wifiSsid")) {
            s.wifiSelected = Arrays.asList(s.wifiSsidStrings).indexOf(p.getProperty("wifiSsid"));
        }
    }

    /**
     * @return the event settings, or null if the camera did not answer
     */
    public EventSettings getEventSettings() {
        Properties p = getConfig("event.");
        if (p == null) {
            return null;
        }
        return new EventSettings(getBoolean(p, "event.gpinGpout"), getBoolean(p, "event.motionGpout"),
                getBoolean(p, "event.pirGpout"), getBoolean(p, "event.audioGpout"), getBoolean(p, "event.pirEnabled"),
                getBoolean(p, "event.audioEnabled"), getInt(p, "event.pirSensitivity"),
                getInt(p, "event.audioThreshold"));
    }

    public boolean setEventSettings(boolean motionGpout, boolean gpinGpout, boolean pirEnabled, boolean pirGpout,
                                    int pirSensitivity, boolean audioEnabled, boolean audioGpout, int audioThreshold) {
        return setConfig(props("event.motionGpout", motionGpout, "event.gpinGpout", gpinGpout,
                "event.pirEnabled", pirEnabled, "event.pirGpout", pirGpout, "event.pirSensitivity", pirSensitivity,
                "event.audioEnabled", audioEnabled, "event.audioGpout", audioGpout,
                "event.audioThreshold", audioThreshold));
    }

    /**
     * @param eventType 0 motion, 1 alarm input, 2 PIR, 3 audio
     * @return the e-mail settings of the event with the SMTP slots up to the last one in use (slot i at
     * position i), or null if the camera did not answer
     */
    public EventEmailSettings getEventEmailSettings(int eventType) {
        String e = "email" + eventType + ".";
        Properties p = getConfig(e, "smtp");
        if (p == null) {
            return null;
        }
        SmtpServer[] slots = smtpServers(p);
        int used = slots.length;
        while (used > 0 && slots[used - 1].isEmpty()) {
            used--;
        }
        return new EventEmailSettings(eventType, getBoolean(p, e + "enabled"), getInt(p, e + "server"),
                Arrays.copyOf(slots, used, EventServer[].class), getInt(p, e + "postAlarm"), getInt(p, e + "interval"),
                p.getProperty(e + "recipient", ""), p.getProperty(e + "subject", ""), p.getProperty(e + "body", ""),
                getBoolean(p, e + "attachment"));
    }

    public boolean setEventEmailSettings(int eventType, boolean enabled, int serverIndex, int postAlarm, int interval,
                                         String recipient, String subject, String body, boolean attachment) {
        String e = "email" + eventType + ".";
        return setConfig(props(e + "enabled", enabled, e + "server", serverIndex, e + "postAlarm", postAlarm,
                e + "interval", interval, e + "recipient", recipient, e + "subject", subject, e + "body", body,
                e + "attachment", attachment));
    }

    /**
     * @return every SMTP slot of the camera, slot i at position i (an empty slot has the name ""), or
     * null if the camera did not answer
     */
    public SmtpServer[] getSmtpServers() {
        Properties p = getConfig("smtp");
        return p != null ? smtpServers(p) : null;
    }

    private SmtpServer[] smtpServers(Properties p) {
        SmtpServer[] servers = new SmtpServer[Math.max(0, getInt(p, "smtpSlots"))];
        for (int i = 0; i < servers.length; i++) {
            String s = "smtp" + i + ".";
            servers[i] = new SmtpServer(this, i, p.getProperty(s + "name", ""), p.getProperty(s + "server", ""),
                    getInt(p, s + "port"), p.getProperty(s + "user", ""), p.getProperty(s + "password", ""),
                    p.getProperty(s + "mail", ""), getBoolean(p, s + "tls"));
        }
        return servers;
    }

    public boolean setSmtpServer(int index, String name, String server, int port, String mailAddress, String username,
                                 String password, boolean tls) {
        String s = "smtp" + index + ".";
        return setConfig(props(s + "name", name, s + "server", server, s + "port", port, s + "mail", mailAddress,
                s + "user", username, s + "password", password, s + "tls", tls));
    }

    public boolean deleteSmtpServer(int index) {
        return setSmtpServer(index, "", "", 0, "", "", "", false);
    }

    /**
     * Asks the camera to try the SMTP server; nothing is stored.
     */
    public boolean testSmtpServer(String server, int port, String mailAddress, String username, String password,
                                  boolean tls) {
        return ok(request(IO_TEST_SMTP, props("server", server, "port", port, "mail", mailAddress, "user", username,
                "password", password, "tls", tls)));
    }

    /**
     * @return the reboot schedule, or null if the camera did not answer
     */
    public RebootSettings getRebootSettings() {
        Properties p = getConfig("reboot.");
        if (p == null) {
            return null;
        }
        return new RebootSettings(getBoolean(p, "reboot.onIpChange"), getBoolean(p, "reboot.scheduling"),
                getInt(p, "reboot.type"), getInt(p, "reboot.interval"), getInt(p, "reboot.hour"),
                getInt(p, "reboot.minute"), getInt(p, "reboot.wday"));
    }

    public boolean setRebootSettings(boolean onIpChange, boolean scheduling, int scheduleType, int interval, int hour,
                                     int minute, int wday) {
        return setConfig(props("reboot.onIpChange", onIpChange, "reboot.scheduling", scheduling,
                "reboot.type", scheduleType, "reboot.interval", interval, "reboot.hour", hour,
                "reboot.minute", minute, "reboot.wday", wday));
    }

    // Date and time (DateTimeActivity) and recording settings (RecordingSettingsActivity).

    /**
     * @param timeZones the zones offered; each begins with a zone as the camera keeps it ("GMT+01:00"),
     * then a space
     * @return the camera's clock (its local time, running on from now) and time settings, or null if
     * the camera did not answer
     */
    public DateTimeCam getDateTime(String[] timeZones) {
        Properties p = request(IO_GET_TIME, new Properties());
        if (!ok(p)) {
            return null;
        }
        int[] d = getInts(p, "date", 6), s = getInts(p, "dstStart", 4), e = getInts(p, "dstEnd", 4);
        return new DateTimeCam(getInt(p, "sync"), d[0], d[1], d[2], d[3], d[4], d[5], getBoolean(p, "dst"),
                p.getProperty("zone") + " ", timeZones, s[0], s[1], s[2], s[3], e[0], e[1], e[2], e[3]);
    }

    /**
     * Sets the camera's clock to the date and time of t (its local time), and its time settings; with
     * time zone index -1 the camera keeps its zone.
     */
    public boolean setDateTime(DateTimeCam t, String[] timeZones) {
        Properties p = props("sync", t.getSyncType(), "dst", t.isDSTenabled(),
                "date", t.getYear() + "," + t.getMonth() + "," + t.getDay() + "," + t.getHour() + ","
                        + t.getMinute() + "," + t.getSecond(),
                "dstStart", t.getDstStartWeek() + "," + t.getDstStartDay() + "," + t.getDstStartMonth() + ","
                        + t.getDstStartHour(),
                "dstEnd", t.getDstEndWeek() + "," + t.getDstEndDay() + "," + t.getDstEndMonth() + ","
                        + t.getDstEndHour());
        if (t.getTimeZoneIndex() >= 0) {
            p.setProperty("zone", timeZones[t.getTimeZoneIndex()].split(" ")[0]);
        }
        return ok(request(IO_SET_TIME, p));
    }

    private static int[] getInts(Properties p, String key, int n) {
        String[] parts = p.getProperty(key, "").split(",");
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            try {
                values[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                values[i] = -1;
            }
        }
        return values;
    }

    /**
     * @return a new Settings with the recording fields (recType, preAlarm, and per event postAlarm*,
     * *RecStream, *RecordEnabled), or null if the camera did not answer
     */
    public Settings getRecordingSettings() {
        Properties p = getConfig(RECORDING_KEYS);
        if (p == null) {
            return null;
        }
        Settings s = new Settings();
        fill(s, p);
        s.ready = true;
        return s;
    }

    /**
     * @return the weekly recording schedule: 7 strings, Sunday first, with '1' at the hours recorded,
     * or null if the camera did not answer
     */
    public String[] getRecordingSchedule() {
        Properties p = getConfig("schedule.");
        if (p == null) {
            return null;
        }
        String[] days = new String[7];
        for (int i = 0; i < days.length; i++) {
            days[i] = p.getProperty("schedule." + i, "");
        }
        return days;
    }

    /**
     * Writes the recording fields of s and the schedule (as getRecordingSchedule gives it); the
     * settings read last (getSettings) take the new values.
     */
    public boolean setRecordingSettings(Settings s, String[] schedule) {
        Properties p = props("recType", s.recType, "preAlarm", s.preAlarm, "postAlarmMotion", s.postAlarmMotion,
                "postAlarmGpin", s.postAlarmGpin, "postAlarmPir", s.postAlarmPir, "postAlarmAudio", s.postAlarmAudio,
                "motionRecStream", s.motionRecStream, "gpinRecStream", s.gpinRecStream, "pirRecStream", s.pirRecStream,
                "audioRecStream", s.audioRecStream, "gpinRecordEnabled", s.gpinRecordEnabled,
                "pirRecordEnabled", s.pirRecordEnabled, "audioRecordEnabled", s.audioRecordEnabled);
        for (int i = 0; i < schedule.length; i++) {
            p.setProperty("schedule." + i, schedule[i]);
        }
        boolean ok = setConfig(p);
        if (ok) {
            fill(settings, p);
        }
        return ok;
    }

    /**
     * Formats the SD card; the listener is called on the main thread.
     */
    public void format(CloudDevice.DeviceOperationListener listener) {
        new Operation(listener) {
            @Override
            protected Boolean doInBackground(Void... params) {
                return ok(request(IO_FORMAT, new Properties()));
            }
        }.execute();
    }

    public boolean factoryReset() {
        return ok(request(IO_FACTORY_RESET, new Properties()));
    }

    public boolean reboot() {
        return ok(request(IO_REBOOT, new Properties()));
    }

    /**
     * Lists the recordings between start and end (local calendars); the listener is always called,
     * on the main thread, after the range and the list (empty on failure) have been stored.
     */
    public void queryRecByDate(final Calendar start, final Calendar end, final boolean onlyMotion,
                               final CloudDevice.QueryRecListener listener) {
        final Calendar from = (Calendar) start.clone();
        final Calendar to = (Calendar) end.clone();
        new AsyncTask<Void, Void, List<Recording>>() {
            @Override
            protected List<Recording> doInBackground(Void... params) {
                List<Recording> list = new ArrayList<>();
                Properties p = request(IO_LIST_RECORDINGS, props("start", from.getTimeInMillis(),
                        "end", to.getTimeInMillis(), "onlyMotion", onlyMotion));
                int n = p != null ? getInt(p, "count") : 0;
                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                for (int i = 0; i < n; i++) {
                    // The camera keeps UTC times; a Recording holds the UTC fields, month 1-12.
                    String[] r = p.getProperty("rec." + i).split(",");
                    utc.setTimeInMillis(Long.parseLong(r[0]));
                    list.add(new Recording(camera, utc.get(Calendar.YEAR), utc.get(Calendar.MONTH) + 1,
                            utc.get(Calendar.DAY_OF_MONTH), utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE),
                            utc.get(Calendar.SECOND), Integer.parseInt(r[1]), 0, false));
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Recording> list) {
                recordingsStart = from;
                recordingsEnd = to;
                recordings = list;
                if (listener != null) {
                    listener.onRecReady();
                }
            }
        }.execute();
    }

    public Calendar getRecordingsListStartTime() {
        return recordingsStart;
    }

    public Calendar getRecordingsListEndTime() {
        return recordingsEnd;
    }

    public List<Recording> getRecordings() {
        return recordings;
    }

    @Override
    public boolean isPtz(int channel) {
        return ptz;
    }

    /**
     * Moves the camera for 750 ms in the given direction (owner only), as Nvr does.
     */
    @Override
    public void ptzCommand(int channel, final Device.PtzDirection dir) {
        if (isMine()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    send(IO_PTZ, props("direction", dir, "stop", false));
                    try {
                        Thread.sleep(750);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    send(IO_PTZ, props("direction", dir, "stop", true));
                    return null;
                }
            }.execute();
        }
    }

    /**
     * @return the stream used for live video (index in the camera streams)
     */
    @Override
    public int getStream(int channel) {
        return channel == 0 ? stream : -1;
    }

    @Override
    public int getNumberOfStreams() {
        return 4;
    }

    /**
     * Stores the stream for the next live video and calls the listener at once. Callers pass
     * (channel, stream).
     */
    @Override
    public void changeStream(int channel, int stream, CloudDevice.ChangeStreamListener listener) {
        if (channel == 0) {
            this.stream = stream;
        }
        if (listener != null) {
            listener.onStreamChanged();
        }
    }

    @Override
    public int getWidth(int channel) {
        return width;
    }

    public void setWidth(int channel, int w) {
        width = w;
    }

    @Override
    public int getHeight(int channel) {
        return height;
    }

    public void setHeight(int channel, int h) {
        height = h;
    }

    @Override
    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    /**
     * @return video and audio bytes per second, over windows of 2 s
     */
    @Override
    public int getBps() {
        return bps / 2;
    }

    /**
     * @return System.nanoTime() of the last frame of the current playback, 0 before its first frame
     * and while paused
     */
    public long getRecLastSeenFrame() {
        return recLastSeenFrame;
    }

    public void setRecLastSeenFrame(long recLastSeenFrame) {
        this.recLastSeenFrame = recLastSeenFrame;
    }

    /**
     * Stops audio and intercom.
     */
    @Override
    public void stop() {
        stopSpeaker();
        stopAudio();
    }

    public int getChannels() {
        return 1;
    }

    public int getErrorCode() {
        return lastError;
    }

    private class InitCamera extends Thread {
        @Override
        public void run() {
            // Synchronizes with exit(), so a connect and a teardown never interleave.
            synchronized (camera) {
                int ret = TUTKTunnelWrap.P2PTunnelAgentInitialize(300);
                /* 0: initialized, -3: already initialized */
                if (ret != 0 && ret != -3) {
                    fail(ret, Device.State.ERROR);
                    return;
                }
                ret = TUTKTunnelWrap.P2PTunnelAgentConnect(getUID());
                if (ret < 0) {
                    fail(ret, Device.State.ERROR);
                    return;
                }
                sid = ret;
                St_SInfo sInfo = new St_SInfo();
                IOTCAPIs.IOTC_Session_Check(sid, sInfo);
                connectionType = TUTKTunnelWrap.connectionType(sInfo);
                ip = TUTKTunnelWrap.remoteIp(sInfo);
                ret = AVAPIs.avClientStart(sid, USERNAME, getPassword(), 10, new int[1], 0);
                if (ret < 0) {
                    fail(ret, ret == AV_ER_WRONG_VIEWACCorPWD ? Device.State.WRONG_PASSWORD : Device.State.ERROR);
                    return;
                }
                avIndex = ret;
                new ControlReceiver(ret).start();
                new MediaReceiver(ret).start();
                if (readInfo(props("webUrl", webURL, "bView", bView)) == null) {
                    fail(AV_ER_TIMEOUT, Device.State.ERROR);
                    return;
                }
                synchronized (streamLock) {
                    ffctx = null;
                }
                recToPlay = null;
                setState(Device.State.READY);
            }
        }

        private void fail(int error, Device.State state) {
            lastError = error;
            setState(state);
            closeChannel();
        }
    }

    /**
     * Receives the replies and the events of an AV channel until it closes.
     */
    private class ControlReceiver extends Thread {
        private final int index;

        ControlReceiver(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            byte[] buf = new byte[MAX_IO_SIZE];
            int[] type = new int[1];
            while (true) {
                int n = AVAPIs.avRecvIOCtrl(index, type, buf, buf.length, 1000);
                if (n == AV_ER_TIMEOUT) {
                    continue;
                }
                if (n < 0) {
                    lost(index, n);
                    return;
                }
                Properties p = decode(buf, n);
                if (type[0] == IO_EVENT) {
                    event(p);
                } else {
                    synchronized (replies) {
                        replies.add(type[0], p);
                        replies.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * Receives the video and audio frames of an AV channel until it closes.
     */
    private class MediaReceiver extends Thread {
        private final int index;

        MediaReceiver(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            byte[] buf = new byte[MAX_FRAME_SIZE];
            byte[] info = new byte[FRAME_INFO_SIZE];
            int[] frameNo = new int[1];
            while (avIndex == index) {
                int v = AVAPIs.avRecvFrameData(index, buf, buf.length, info, info.length, frameNo);
                if (v > 0 && info[0] == CODEC_H264) {
                    videoCB(Arrays.copyOf(buf, v), (info[1] & 1) != 0, timestamp(info));
                }
                int a = AVAPIs.avRecvAudioData(index, buf, buf.length, info, info.length, frameNo);
                if (a > 0) {
                    audioCB(Arrays.copyOf(buf, a), info[0]);
                }
                if ((v < 0 && v != AV_ER_DATA_NOREADY) || (a < 0 && a != AV_ER_DATA_NOREADY)) {
                    return;
                }
                if (v <= 0 && a <= 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sends the microphone (PCM 16 bit, 8 kHz, mono) to the camera until stopped.
     */
    private class Speaker extends Thread {
        private final int index;
        private volatile boolean running = true;

        Speaker(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            send(IO_SPEAKER_START, new Properties());
            int size = Math.max(640, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT));
            AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            mic.startRecording();
            byte[] pcm = new byte[640];
            byte[] info = frameInfo(CODEC_PCM);
            long start = System.nanoTime();
            long sent = 0;
            while (running && avIndex == index) {
                int n = mic.read(pcm, 0, pcm.length);
                if (n > 0) {
                    AVAPIs.avSendAudioData(index, pcm, n, info, info.length);
                    sent += n;
                }
                // Never ahead of real time (16000 bytes a second), whatever the microphone returns.
                long ahead = start + sent * 1000000000L / 16000 - System.nanoTime();
                if (ahead > 0 || n <= 0) {
                    try {
                        Thread.sleep(n <= 0 ? 40 : ahead / 1000000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            mic.stop();
            mic.release();
            send(IO_SPEAKER_STOP, new Properties());
        }
    }

    private void lost(int index, int error) {
        // A channel closed by exit() is no longer the current one: only a lost connection counts.
        if (avIndex == index) {
            Log.w(TAG, UID + " connection lost " + error);
            lastError = error;
            setState(Device.State.ERROR);
            exit();
        }
    }

    private void event(Properties p) {
        if (p.containsKey("peers")) {
            connectedPeers = getInt(p, "peers");
        }
        if ("alarm".equals(p.getProperty("event"))) {
            int type = getInt(p, "type");
            Log.i(TAG + " " + UID, "Alarm " + type);
            inAlarm = true;
            Object[] arrayListeners = deviceListeners.toArray(new Device.DeviceListener[0]);
            for (int i = 0; i < arrayListeners.length; i++) {
                ((Device.DeviceListener) arrayListeners[i]).onAlarm(this, 0, type);
            }
        }
    }

    /**
     * Reads the device information into the cached fields.
     *
     * @return the reply, or null if the camera did not answer
     */
    private Properties readInfo(Properties request) {
        Properties p = request(IO_GET_INFO, request);
        if (p != null) {
            model = p.getProperty("model", "");
            vendor = p.getProperty("vendor", "");
            version = p.getProperty("version", "");
            firmware = getInt(p, "firmware");
            sdTotal = getInt(p, "sdTotal");
            sdFree = getInt(p, "sdFree");
            connectedPeers = getInt(p, "peers");
            ptz = getBoolean(p, "ptz");
        }
        return p;
    }

    private synchronized void setState(Device.State state) {
        // As Nvr: while DISCONNECTING only DISCONNECTED is accepted; listeners hear changes only.
        if (this.state != Device.State.DISCONNECTING || state == Device.State.DISCONNECTED) {
            Device.State lastState = this.state;
            this.state = state;
            if (stateChangeListener != null && state != lastState) {
                stateChangeListener.onStateChanged(this, state);
            }
            if (deviceListeners != null && state != lastState) {
                Object[] arrayListeners = deviceListeners.toArray(new Device.DeviceListener[0]);
                for (int i = 0; i < arrayListeners.length; i++) {
                    ((Device.DeviceListener) arrayListeners[i]).onStateChanged(this, -1, state);
                }
            }
        }
    }

    /**
     * Add a generic device listener. If listener is null, the method immediately returns.
     */
    public boolean addDeviceListener(Device.DeviceListener listener) {
        return listener != null ? deviceListeners.add(listener) : false;
    }

    public boolean removeDeviceListener(Device.DeviceListener listener) {
        return listener != null ? deviceListeners.remove(listener) : false;
    }

    public void removeAllDeviceListeners() {
        deviceListeners.clear();
    }

    public void setStateChangeListener(Device.StateChangeListener listener) {
        stateChangeListener = listener;
    }

    /**
     * Same as reload(): reconnects with the current password.
     */
    @Override
    public void miniReload() {
        reload();
    }

    /**
     * Reconnects from start, as Nvr does.
     */
    public void reload() {
        if (!isInAppLite()) {
            setState(Device.State.ERROR);
        } else {
            setState(Device.State.LOADING);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    exit();
                    return null;
                }

                @Override
                protected void onPostExecute(Void param) {
                    if (mayConnect()) {
                        if (connect) {
                            new InitCamera().start();
                        }
                    } else {
                        setState(Device.State.UNAUTHORIZED);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void disconnect() {
        setState(Device.State.DISCONNECTING);
        exit();
        setState(Device.State.DISCONNECTED);
    }

    /**
     * Closes the connection without changing the camera state.
     */
    @Override
    public void exit() {
        // Called before taking the lock, which InitCamera holds for the whole connect.
        TUTKTunnelWrap.P2PTunnelAgentStopConnect(getUID());
        stopSpeaker();
        synchronized (camera) {
            closeChannel();
        }
    }

    private void closeChannel() {
        int index = avIndex;
        avIndex = -1;
        if (index >= 0) {
            AVAPIs.avClientStop(index);
        }
        // A request waiting for its reply gives up now.
        synchronized (replies) {
            replies.notifyAll();
        }
        if (sid >= 0) {
            TUTKTunnelWrap.P2PTunnelAgentDisconnect(sid);
            sid = -1;
        }
    }

    private void videoCB(byte[] frame, boolean keyFrame, long timeStamp) {
        if (System.nanoTime() - previousTimestampForKbps > 2000000000L) {
            previousTimestampForKbps = System.nanoTime();
            bps = lastSecBytes;
            lastSecBytes = frame.length;
        } else {
            lastSecBytes += frame.length;
        }
        // As Nvr: once the decoder rejects a frame, frames are skipped until the next key frame.
        if (keyFrame) {
            discardFrame = false;
        }
        synchronized (streamLock) {
            if (ffctx == null) {
                return;
            }
            if (!discardFrame) {
                discardFrame = !ffctx.submitFrame(frame);
            }
        }
        if (recToPlay != null && !paused) {
            recLastSeenFrame = System.nanoTime();
        }
        if (recording.isOn()) {
            recording.video(frame, keyFrame);
            recording.timestamp(timeStamp);
        }
        CloudDevice.VideoFrameTimestampListener listener = videoFrameTimestampListener;
        if (listener != null) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(timeStamp / 1000);
            listener.onFrameReceived(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        }
    }

    private void audioCB(byte[] audioFrame, int codec) {
        lastSecBytes += audioFrame.length;
        AudioTrack at = audioTrack;
        if (at != null) {
            byte[] pcm16Data = new byte[audioFrame.length * 2];
            if (codec == CODEC_G711A) {
                audioDecoder.alawDecode(audioFrame, pcm16Data, 0, audioFrame.length);
            } else if (codec == CODEC_G711U) {
                audioDecoder.ulawDecode(audioFrame, pcm16Data, 0, audioFrame.length);
            } else {
                Log.e(TAG, "Audio frame unsupported format!");
                return;
            }
            // Talking silences the camera.
            if (speaker == null) {
                at.write(pcm16Data, 0, pcm16Data.length);
            }
            if (recording.isOn()) {
                recording.audio(pcm16Data);
            }
        }
    }

    /**
     * Sets the time of the recording that the next startVideoStream plays.
     *
     * @param month 0-based, as the fields of a Recording date (UTC fields)
     */
    public void prepareVideoPlayback(int year, int month, int day, int hour, int min, int sec) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day, hour, min, sec);
        recToPlay = c;
    }

    /**
     * Starts live video, or the recording prepared with prepareVideoPlayback, into ffctx. Only one
     * FFWrap is fed at a time: a second start returns false.
     */
    public boolean startVideoStream(FFWrap ffctx, int channel) {
        if (channel != 0 || getState() != Device.State.READY) {
            return false;
        }
        synchronized (streamLock) {
            if (this.ffctx != null) {
                return false;
            }
            this.ffctx = ffctx;
            discardFrame = true;
        }
        paused = false;
        recLastSeenFrame = 0;
        Calendar play = recToPlay;
        boolean result = ok(play == null ? request(IO_LIVE_START, props("stream", stream))
                : request(IO_PLAY_START, props("time", play.getTimeInMillis())));
        if (!result) {
            synchronized (streamLock) {
                this.ffctx = null;
            }
        }
        return result;
    }

    public void stopVideoStream(FFWrap ffctx, int channel) {
        synchronized (streamLock) {
            if (channel != 0 || this.ffctx == null) {
                return;
            }
            this.ffctx = null;
        }
        // Ending a playback clears recToPlay, so the next start plays live video again.
        if (recToPlay == null) {
            send(IO_LIVE_STOP, new Properties());
        } else {
            recToPlay = null;
            send(IO_PLAY_STOP, new Properties());
        }
        stopAudio();
    }

    /**
     * Pauses or resumes the playback.
     */
    @Override
    public void pauseVideoRec() {
        if (recToPlay != null) {
            paused = !paused;
            if (paused) {
                recLastSeenFrame = 0;
            }
            post(IO_PLAY_PAUSE, props("pause", paused));
        }
    }

    public void setVideoFrameTimestampListener(CloudDevice.VideoFrameTimestampListener listener) {
        videoFrameTimestampListener = listener;
    }

    /**
     * As Nvr: raw video, and audio only while audio plays, go to temporary files in the external cache.
     */
    public void startRecording(Context context, int channel) {
        // A playback is saved under the time of the recording.
        recDate = Calendar.getInstance();
        Calendar play = recToPlay;
        if (play != null) {
            recDate.setTimeInMillis(play.getTimeInMillis());
        }
        recording.start(context, audioTrack != null);
    }

    public void cancelRecording() {
        recording.cancel();
    }

    public void stopRecording(Context context, String outputFile, VideoListener videoListener) {
        recording.stop(context, outputFile, videoListener, UID, recDate);
    }

    /**
     * Plays the camera audio (G.711, decoded to PCM 16 bit 8 kHz mono).
     */
    public void startAudio(int channel) {
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM);
        audioTrack.play();
        this.audioTrack = audioTrack;
        post(IO_AUDIO_START, new Properties());
    }

    public void stopAudio() {
        AudioTrack audioTrack = this.audioTrack;
        this.audioTrack = null;
        if (audioTrack != null) {
            post(IO_AUDIO_STOP, new Properties());
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
        }
    }

    /**
     * Starts the intercom: the microphone goes to the camera.
     */
    @Override
    public void startSpeaker() {
        int index = avIndex;
        if (speaker == null && index >= 0) {
            speaker = new Speaker(index);
            speaker.start();
        }
    }

    @Override
    public void stopSpeaker() {
        Speaker s = speaker;
        speaker = null;
        if (s != null) {
            s.running = false;
        }
    }

    /**
     * Answers the camera information on the main thread, in the order the callers read it: UID,
     * name, description, position, model, vendor, firmware version, SD total and SD free (0 no card,
     * -1 card to format).
     */
    @Override
    public void getDevInfo(final Device.DeviceInfoListener callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                readInfo(new Properties());
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                if (callback != null) {
                    callback.onInfoReady(UID, name, description, position, getModel(), getVendor(), getVersion(),
                            sdTotal, sdFree);
                }
            }
        }.execute();
    }

    /**
     * An operation run on a worker thread whose outcome goes to the listener on the main thread.
     */
    private abstract static class Operation extends AsyncTask<Void, Void, Boolean> {
        private final CloudDevice.DeviceOperationListener listener;

        Operation(CloudDevice.DeviceOperationListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (listener != null) {
                if (ok) {
                    listener.onSuccess();
                } else {
                    listener.onError();
                }
            }
        }
    }

    /**
     * Sends a request and waits for its reply.
     *
     * @return the reply, or null if there is no channel or no reply came in time
     */
    private Properties request(int type, Properties payload) {
        synchronized (requestLock) {
            if (!send(type, payload)) {
                return null;
            }
            long end = System.currentTimeMillis() + REPLY_TIMEOUT;
            synchronized (replies) {
                Properties reply;
                while ((reply = replies.getFirst(type | REPLY)) == null) {
                    long wait = end - System.currentTimeMillis();
                    if (wait <= 0 || avIndex < 0) {
                        return null;
                    }
                    try {
                        replies.wait(wait);
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
                return reply;
            }
        }
    }

    /**
     * Sends a message without waiting for its reply. Replies left from before, such as a late
     * reply to a request that timed out, are dropped.
     */
    private boolean send(int type, Properties payload) {
        int index = avIndex;
        if (index < 0) {
            return false;
        }
        while (replies.getFirst(type | REPLY) != null) {
        }
        byte[] data = encode(payload);
        return AVAPIs.avSendIOCtrl(index, type, data, data.length) == 0;
    }

    /**
     * Sends a message from a worker thread, in order with the other posted messages.
     */
    private void post(final int type, final Properties payload) {
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                send(type, payload);
            }
        });
    }

    private static boolean ok(Properties reply) {
        return reply != null && getInt(reply, "result") == 0;
    }

    /**
     * @return the settings whose keys start with one of the prefixes, or null if the camera did not
     * answer
     */
    private Properties getConfig(String... prefixes) {
        StringBuilder keys = new StringBuilder();
        for (String prefix : prefixes) {
            keys.append(keys.length() > 0 ? "," : "").append(prefix);
        }
        Properties p = request(IO_GET_CONFIG, props("keys", keys));
        return ok(p) ? p : null;
    }

    private boolean setConfig(Properties settings) {
        return ok(request(IO_SET_CONFIG, settings));
    }

    private int getInt(String key) {
        Properties p = getConfig(key);
        return p != null && p.containsKey(key) ? getInt(p, key) : -1;
    }

    private void setInt(String key, int value) {
        setConfig(props(key, value));
    }

    private static int getInt(Properties p, String key) {
        return getInt(p, key, -1);
    }

    /**
     * @return the number under the key, or otherwise if there is none
     */
    private static int getInt(Properties p, String key, int otherwise) {
        try {
            return Integer.parseInt(p.getProperty(key));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static boolean getBoolean(Properties p, String key) {
        return Boolean.parseBoolean(p.getProperty(key));
    }

    /**
     * @param keysAndValues key, value, key, value... (values as String.valueOf gives them)
     */
    private static Properties props(Object... keysAndValues) {
        Properties p = new Properties();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            p.setProperty(String.valueOf(keysAndValues[i]), String.valueOf(keysAndValues[i + 1]));
        }
        return p;
    }

    private static byte[] encode(Properties p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            p.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Properties decode(byte[] data, int length) {
        Properties p = new Properties();
        try {
            p.load(new ByteArrayInputStream(data, 0, length));
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Bad message");
        }
        return p;
    }

    private static byte[] frameInfo(int codec) {
        byte[] info = new byte[FRAME_INFO_SIZE];
        info[0] = (byte) codec;
        long t = System.currentTimeMillis() * 1000;
        for (int i = 0; i < 8; i++) {
            info[2 + i] = (byte) (t >>> (56 - 8 * i));
        }
        return info;
    }

    private static long timestamp(byte[] info) {
        long t = 0;
        for (int i = 0; i < 8; i++) {
            t = (t << 8) | (info[2 + i] & 0xff);
        }
        return t;
    }
}
