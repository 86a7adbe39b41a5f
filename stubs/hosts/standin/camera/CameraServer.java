/*
 * Stand-in: the camera device. A small server on its own loopback address that the AV client of the
 * AVAPIs stand-in (com.tutk.IOTC.AVAPIs) logs in to (admin + PIN) and that answers the io-control
 * messages of com.norbero.cloudsdk.Camera: live video per stream (H.264 made with jcodec from a solid
 * colour), G.711 A-law audio, intercom audio it keeps, every setting it is given, its clock (as set,
 * or from a time server in its zone and DST rule), device info with SD figures, recordings computed
 * from the real time (UTC) with playback, pause and stop, the PTZ commands it is sent, password
 * change, reboot / factory reset / format, and alarms a run raises. Port 80 of
 * the same address serves /cgi-bin/file_upload.cgi for the firmware upgrade and keeps the image.
 */
package standin.camera;

import standin.Listener;
import standin.Media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;


import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CameraServer implements Closeable {

    /** The port of the AV channel, as the AVAPIs stand-in connects to it. */
    public static final int AV_PORT = 8800;
    public static final String MODEL = "Stand-in camera", VENDOR = "Stand-in", VERSION = "5.5.41";
    public static final int FIRMWARE = 5541;
    /** AV error code of a refused login. */
    public static final int WRONG_PASSWORD = -20009;
    /** Recording types: one recording starts every quarter hour and lasts REC_SECONDS. */
    public static final int TYPE_SCHEDULED = 0, TYPE_MOTION = 1;
    public static final int REC_SECONDS = 60, RECORDED_DAYS = 7;
    /** Picture sizes of the four streams. */
    public static final int[][] SIZES = {{320, 240}, {176, 144}, {320, 240}, {640, 480}};
    public static final int SMTP_SLOTS = 5, SD_CAPACITY = 16384;

    private static final int KIND_LOGIN = 1, KIND_IOCTRL = 2, KIND_VIDEO = 3, KIND_AUDIO = 4, KIND_AUDIO_UP = 5;
    private static final int IO_LIVE_START = 0x0101, IO_LIVE_STOP = 0x0102, IO_AUDIO_START = 0x0103,
            IO_AUDIO_STOP = 0x0104, IO_SPEAKER_START = 0x0105, IO_SPEAKER_STOP = 0x0106, IO_PTZ = 0x0107,
            IO_PLAY_START = 0x0111, IO_PLAY_PAUSE = 0x0112, IO_PLAY_STOP = 0x0113, IO_LIST_RECORDINGS = 0x0114,
            IO_GET_INFO = 0x0121, IO_GET_CONFIG = 0x0122, IO_SET_CONFIG = 0x0123, IO_SET_PASSWORD = 0x0124,
            IO_REBOOT = 0x0125, IO_FACTORY_RESET = 0x0126, IO_FORMAT = 0x0127, IO_TEST_SMTP = 0x0128,
            IO_GET_TIME = 0x0129, IO_SET_TIME = 0x012A, IO_EVENT = 0x0200, REPLY = 0x8000;
    private static final int CODEC_H264 = 1, CODEC_G711A = 2;
    private static final String[] TIME_KEYS = {"sync", "zone", "dst", "dstStart", "dstEnd"};

    private final String uid;
    private final String pin;
    private final Listener server;
    private final HttpServer http;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();

    /** Every setting the camera keeps, by the names Camera uses. */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** The Wi-Fi networks the camera sees: {ssid, signal, encryption}. */
    public final List<String[]> networks = new CopyOnWriteArrayList<>();
    /** The PTZ commands received, e.g. "UP move", "UP stop". */
    public final List<String> ptz = new CopyOnWriteArrayList<>();
    /** The intercom audio received (PCM 16 bit, 8 kHz, mono). */
    public final ByteArrayOutputStream intercom = new ByteArrayOutputStream();
    public volatile String password;
    public volatile int sdTotal = SD_CAPACITY, sdFree = SD_CAPACITY * 3 / 4;
    /** Recordings before this time (UTC ms) were formatted away. */
    public volatile long formattedAt;
    public volatile int reboots, factoryResets, formats;
    /** The firmware build number the camera reports. */
    public volatile int firmware = FIRMWARE;
    /** The firmware image last uploaded. */
    public volatile byte[] firmwareImage;

    public CameraServer(String uid, String address, String pin) throws IOException {
        this.uid = uid;
        this.pin = pin;
        defaults();
        http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        http.createContext("/cgi-bin/file_upload.cgi", this::upload);
        http.start();
        server = new Listener(address, AV_PORT, "camera", socket -> new Connection(socket)::serve);
    }

    /** Keeps each "key=value" as the setting prefix + key. */
    private void put(String prefix, String... keyValues) {
        for (String v : keyValues) {
            settings.put(prefix + v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1));
        }
    }

    /** The factory settings, password and Wi-Fi networks. */
    private void defaults() {
        password = pin;
        settings.clear();
        put("", "quality=2", "orientation=0", "recType=1", "motionSensitivity=2", "wifiEnc=2",
                "wifiType=1", "wifiSsid=HomeNet", "wifiPassword=", "notificationMode=0", "nightExposureStatus=0",
                "nightExposureValue=3", "gpout=0", "icr=0", "gpinIdle=1", "gpinEvent=0", "pirEvent=0",
                "audioEvent=0", "gpinRecordEnabled=0", "pirRecordEnabled=0", "audioRecordEnabled=0",
                "motionRecStream=0", "gpinRecStream=0", "pirRecStream=0", "audioRecStream=0", "preAlarm=5",
                "postAlarmMotion=10", "postAlarmGpin=10", "postAlarmPir=10", "postAlarmAudio=10", "exposure=0",
                "nightExposure=0", "autoIris=0", "privacy=0", "maxGain=0", "powerLed=1", "nvrConnected=0",
                "event.motionGpout=false", "event.gpinGpout=false", "event.pirEnabled=false",
                "event.pirGpout=false", "event.pirSensitivity=50", "event.audioEnabled=false",
                "event.audioGpout=false", "event.audioThreshold=50", "smtpSlots=" + SMTP_SLOTS,
                "reboot.onIpChange=false", "reboot.scheduling=false", "reboot.type=0", "reboot.interval=24",
                "reboot.hour=3", "reboot.minute=0", "reboot.wday=0");
        for (int e = 0; e < 4; e++) {
            put("email" + e + ".", "enabled=false", "server=0", "postAlarm=10", "interval=5", "recipient=",
                    "subject=", "body=", "attachment=false");
        }
        for (int i = 0; i < SMTP_SLOTS; i++) {
            put("smtp" + i + ".", "name=", "server=", "port=25", "mail=", "user=", "password=", "tls=false");
        }
        timeDefaults();
        networks.clear();
        networks.add(new String[] {"HomeNet", "3", "2"});
        networks.add(new String[] {"Office", "2", "1"});
        networks.add(new String[] {"URM_" + uid, "4", "0"});
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        server.close();
        for (Connection c : connections) {
            c.socket.close();
        }
    }

    /** Sends an alarm of a type (1 motion, 8 alarm input, 64 audio...) to every logged-in client. */
    public void raiseAlarm(int type) {
        for (Connection c : connections) {
            c.send(KIND_IOCTRL, IO_EVENT, new byte[0], encode(props("event", "alarm", "type", type)));
        }
    }

    /** The solid colour (RGB) of the picture: live or playback. */
    public static int color(boolean playback) {
        return playback ? 0x3050C0 : 0x30A050;
    }

    /**
     * The recordings between two times (UTC ms), newest first: each {start (UTC ms), type}. One starts
     * at every quarter hour of the last RECORDED_DAYS days, up to now and not before the last format;
     * the ones at a quarter past and a quarter to are motion recordings.
     */
    public List<long[]> recordings(long from, long to) {
        List<long[]> list = new ArrayList<>();
        long quarter = 15 * 60 * 1000L;
        long first = Math.max(Math.max(from, formattedAt), System.currentTimeMillis() - RECORDED_DAYS * 86400000L);
        for (long t = Math.min(to, System.currentTimeMillis()) / quarter * quarter; t >= first; t -= quarter) {
            list.add(new long[] {t, t / quarter % 2 == 1 ? TYPE_MOTION : TYPE_SCHEDULED});
        }
        return list;
    }

    // Date and time (Camera.getDateTime / setDateTime) and the weekly recording schedule.

    /** The camera's local time less the real time (ms), while it does not take its time from a server. */
    public volatile long clockOffset;

    /**
     * Time settings: time.sync (0 manual, 1 from the phone, 2 from a time server), time.zone
     * ("GMT+hh:mm"), time.dst, time.dstStart and time.dstEnd ("week,day,month,hour": week 0 the first
     * ... 3 the fourth, 4 the last; day 0 Sunday; month 1-12); and a schedule (schedule.0 Sunday ...
     * schedule.6, a '1' per hour recorded) that records at every hour.
     */
    private void timeDefaults() {
        put("time.", "sync=0", "zone=GMT+00:00", "dst=false", "dstStart=4,0,3,2", "dstEnd=4,0,10,3");
        for (int i = 0; i < 7; i++) {
            settings.put("schedule." + i, "111111111111111111111111");
        }
    }

    /** The camera's local time now: its own clock, or the time server's in its zone and DST rule. */
    public LocalDateTime clock() {
        long now = System.currentTimeMillis();
        long offset = clockOffset;
        if ("2".equals(settings.get("time.sync"))) {
            offset = ZoneOffset.of(settings.get("time.zone").substring(3)).getTotalSeconds() * 1000L;
            if (Boolean.parseBoolean(settings.get("time.dst")) && inDst(local(now + offset))) {
                offset += 3600000;
            }
        }
        return local(now + offset);
    }

    private static LocalDateTime local(long millis) {
        return LocalDateTime.ofEpochSecond(Math.floorDiv(millis, 1000), 0, ZoneOffset.UTC);
    }

    private boolean inDst(LocalDateTime t) {
        LocalDateTime start = dstChange(t.getYear(), "time.dstStart"), end = dstChange(t.getYear(), "time.dstEnd");
        return start.isBefore(end) ? !t.isBefore(start) && t.isBefore(end) : !t.isBefore(start) || t.isBefore(end);
    }

    private LocalDateTime dstChange(int year, String key) {
        int[] r = ints(settings.get(key));
        return LocalDate.of(year, r[2], 1).with(TemporalAdjusters.dayOfWeekInMonth(r[0] == 4 ? -1 : r[0] + 1,
                DayOfWeek.SUNDAY.plus(r[1]))).atTime(r[3], 0);
    }

    private static int[] ints(String commaSeparated) {
        return Arrays.stream(commaSeparated.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    private Properties time(int type, Properties p) {
        if (type == IO_SET_TIME) {
            int[] d = ints(p.getProperty("date"));
            long offset = LocalDateTime.of(d[0], d[1], d[2], d[3], d[4], d[5]).toEpochSecond(ZoneOffset.UTC) * 1000
                    - System.currentTimeMillis();
            for (String key : TIME_KEYS) {
                if (p.containsKey(key)) {
                    settings.put("time." + key, p.getProperty(key));
                }
            }
            if (!"2".equals(p.getProperty("sync"))) {
                clockOffset = offset;
            }
            return props("result", 0);
        }
        LocalDateTime t = clock();
        Properties reply = props("result", 0, "date", t.getYear() + "," + t.getMonthValue() + "," + t.getDayOfMonth()
                + "," + t.getHour() + "," + t.getMinute() + "," + t.getSecond());
        for (String key : TIME_KEYS) {
            reply.setProperty(key, settings.get("time." + key));
        }
        return reply;
    }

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

    /** The settings whose keys start with one of the comma-separated prefixes (all for none), with the Wi-Fi scan. */
    private Properties config(String keys) {
        List<String> prefixes = keys.isEmpty() ? Arrays.asList("") : Arrays.asList(keys.split(","));
        Properties p = props("result", 0);
        for (Map.Entry<String, String> e : settings.entrySet()) {
            for (String prefix : prefixes) {
                if (e.getKey().startsWith(prefix)) {
                    p.setProperty(e.getKey(), e.getValue());
                }
            }
        }
        if (prefixes.contains("") || prefixes.contains("scan.")) {
            p.setProperty("scan.count", String.valueOf(networks.size()));
            for (int i = 0; i < networks.size(); i++) {
                String[] n = networks.get(i);
                p.putAll(props("scan.ssid." + i, n[0], "scan.signal." + i, n[1], "scan.enc." + i, n[2],
                        "scan.state." + i, n[0].equals(settings.get("wifiSsid")) ? 2 : 1));
            }
        }
        return p;
    }

    private static boolean smtpReachable(String host, int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 2000);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** /cgi-bin/file_upload.cgi: a pre-upload GET, then the multipart POST of the image. */
    private void upload(HttpExchange exchange) throws IOException {
        String auth = "Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8));
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if ("POST".equals(exchange.getRequestMethod())) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int name = text.indexOf("filename=\"");
            int start = text.indexOf("\r\n\r\n", name) + 4;
            int end = indexOf(body, boundary, start);
            if (name < 0 || end < 0) {
                status = 400;
            } else {
                firmwareImage = Arrays.copyOfRange(body, start, end);
            }
        }
        byte[] reply = (status == 200 ? "OK" : "Error").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void peers() {
        for (Connection c : connections) {
            c.send(KIND_IOCTRL, IO_EVENT, new byte[0], encode(props("peers", connections.size())));
        }
    }

    private final class Connection {
        final Socket socket;
        DataOutputStream out;
        /** What is streamed: the live stream (0-3), or -1. */
        volatile int live = -1;
        /** The playback position and end (UTC ms), position -1 when not playing back. */
        volatile long position = -1, end;
        volatile boolean paused, audio;
        int frame;
        long sample;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                int[] kindAndType = new int[2];
                String[] account = new String(read(in, kindAndType), StandardCharsets.UTF_8).split("\n", 2);
                boolean ok = kindAndType[0] == KIND_LOGIN && account.length == 2 && "admin".equals(account[0])
                        && account[1].equals(password);
                send(KIND_LOGIN, ok ? 0 : WRONG_PASSWORD, new byte[0], new byte[0]);
                if (!ok) {
                    return;
                }
                connections.add(this);
                peers();
                Listener.daemon(() -> Media.paced(socket, this::frame), "camera stream");
                while (true) {
                    byte[] data = read(in, kindAndType);
                    if (kindAndType[0] == KIND_IOCTRL) {
                        Properties p = new Properties();
                        p.load(new ByteArrayInputStream(data));
                        send(KIND_IOCTRL, kindAndType[1] | REPLY, new byte[0], encode(request(kindAndType[1], p)));
                    } else if (kindAndType[0] == KIND_AUDIO_UP) {
                        synchronized (intercom) {
                            intercom.write(data);
                        }
                    }
                }
            } catch (IOException e) {
                // client gone
            } finally {
                connections.remove(this);
                peers();
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed
                }
            }
        }

        /** Reads a packet: {kind, type} and its data (the frame info is not used here). */
        private byte[] read(DataInputStream in, int[] kindAndType) throws IOException {
            kindAndType[0] = in.readInt();
            kindAndType[1] = in.readInt();
            in.readFully(new byte[in.readInt()]);
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return data;
        }

        private Properties request(int type, Properties p) {
            Properties ok = props("result", 0);
            switch (type) {
                case IO_LIVE_START:
                    position = -1;
                    frame = 0;
                    live = Math.max(0, Math.min(SIZES.length - 1, Integer.parseInt(p.getProperty("stream", "0"))));
                    return ok;
                case IO_LIVE_STOP:
                case IO_PLAY_STOP:
                    live = -1;
                    position = -1;
                    return ok;
                case IO_AUDIO_START:
                case IO_AUDIO_STOP:
                    audio = type == IO_AUDIO_START;
                    return ok;
                case IO_SPEAKER_START:
                case IO_SPEAKER_STOP:
                    return ok;
                case IO_PTZ:
                    ptz.add(p.getProperty("direction") + (Boolean.parseBoolean(p.getProperty("stop")) ? " stop" : " move"));
                    return ok;
                case IO_PLAY_START: {
                    long time = Long.parseLong(p.getProperty("time"));
                    for (long[] r : recordings(time - REC_SECONDS * 1000L, time)) {
                        if (time < r[0] + REC_SECONDS * 1000L) {
                            live = -1;
                            frame = 0;
                            paused = false;
                            end = r[0] + REC_SECONDS * 1000L;
                            position = time;
                            return ok;
                        }
                    }
                    return props("result", -1);
                }
                case IO_PLAY_PAUSE:
                    paused = Boolean.parseBoolean(p.getProperty("pause"));
                    return ok;
                case IO_LIST_RECORDINGS: {
                    List<long[]> list = new ArrayList<>();
                    boolean onlyMotion = Boolean.parseBoolean(p.getProperty("onlyMotion"));
                    for (long[] r : recordings(Long.parseLong(p.getProperty("start")), Long.parseLong(p.getProperty("end")))) {
                        if (!onlyMotion || r[1] == TYPE_MOTION) {
                            list.add(r);
                        }
                    }
                    ok.setProperty("count", String.valueOf(list.size()));
                    for (int i = 0; i < list.size(); i++) {
                        ok.setProperty("rec." + i, list.get(i)[0] + "," + list.get(i)[1]);
                    }
                    return ok;
                }
                case IO_GET_INFO:
                    for (String key : p.stringPropertyNames()) {
                        settings.put(key, p.getProperty(key));
                    }
                    return props("result", 0, "model", MODEL, "vendor", VENDOR, "version", VERSION,
                            "firmware", firmware, "sdTotal", sdTotal, "sdFree", sdFree, "peers", connections.size(),
                            "ptz", true);
                case IO_GET_CONFIG:
                    return config(p.getProperty("keys", ""));
                case IO_SET_CONFIG:
                    for (String key : p.stringPropertyNames()) {
                        settings.put(key, p.getProperty(key));
                    }
                    return ok;
                case IO_SET_PASSWORD:
                    if (!password.equals(p.getProperty("old"))) {
                        return props("result", -1);
                    }
                    password = p.getProperty("new");
                    return ok;
                case IO_REBOOT:
                    reboots++;
                    return ok;
                case IO_FACTORY_RESET:
                    factoryResets++;
                    defaults();
                    return ok;
                case IO_FORMAT:
                    formats++;
                    formattedAt = System.currentTimeMillis();
                    sdTotal = SD_CAPACITY;
                    sdFree = SD_CAPACITY;
                    return ok;
                case IO_GET_TIME:
                case IO_SET_TIME:
                    return time(type, p);
                case IO_TEST_SMTP:
                    return props("result", smtpReachable(p.getProperty("server"),
                            Integer.parseInt(p.getProperty("port"))) ? 0 : -1);
                default:
                    return props("result", -1);
            }
        }

        private void frame() {
            long time = position;
            boolean playback = time >= 0;
            int stream = live;
            if (playback) {
                if (paused || time >= end) {
                    return;
                }
                position = time + 1000 / Media.FPS;
                stream = 0;
            } else if (stream < 0) {
                return;
            } else {
                time = System.currentTimeMillis();
            }
            int i = frame++ % Media.GOP;
            byte[] info = frameInfo(CODEC_H264, i == 0, time * 1000);
            send(KIND_VIDEO, frame, info, Media.gop(SIZES[stream][0], SIZES[stream][1], color(playback))[i]);
            if (audio) {
                byte[] pcm = Media.tone(440, sample);
                sample += pcm.length;
                send(KIND_AUDIO, frame, frameInfo(CODEC_G711A, false, time * 1000), pcm);
            }
        }

        /** Frame info: codec, flags (bit 0 key frame), timestamp in µs (big endian). */
        private byte[] frameInfo(int codec, boolean key, long usec) {
            return ByteBuffer.allocate(16).put((byte) codec).put((byte) (key ? 1 : 0)).putLong(usec).array();
        }

        void send(int kind, int type, byte[] info, byte[] data) {
            try {
                synchronized (this) {
                    out.writeInt(kind);
                    out.writeInt(type);
                    out.writeInt(info.length);
                    out.write(info);
                    out.writeInt(data.length);
                    out.write(data);
                    out.flush();
                }
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException e2) {
                    // closed
                }
            }
        }
    }
}
