/*
 * Stand-in: the NVR device. A small TCP server on its own loopback address that speaks the rsnet
 * stand-in's protocol (standin.rsnet.RsNetClient): login admin + PIN, live video per channel and
 * stream (H.264 made with jcodec from a solid colour per channel), G.711 A-law audio, recordings
 * computed from its clock, playback and seek, the PTZ commands it is sent, and alarms a run raises.
 * Times are the NVR's local wall clock; frame timestamps carry those fields as UTC microseconds.
 */
package standin.nvr;

import standin.Listener;
import standin.Media;


import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static standin.rsnet.RsNetClient.*;

public final class NvrServer implements Closeable {

    public static final String NAME = "NVR", PRODUCT = "Stand-in NVR", VERSION = "1.0.0";
    /** Status of a refused login. */
    public static final int WRONG_PASSWORD = 104;
    /** Recording types. */
    public static final int TYPE_CONTINUOUS = 1, TYPE_ALARM = 2;
    /** The days that have recordings: today and the days before it. */
    public static final int RECORDED_DAYS = 14;
    /** Picture sizes of the main, sub and mobile streams; playback uses the main size. */
    public static final int[][] SIZES = {{640, 480}, {320, 240}, {176, 144}};
    private static final int CODEC_G711A = 1;

    private final Listener server;
    private final String pin;
    private final int channels;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final List<int[]> ptz = new CopyOnWriteArrayList<>();

    public NvrServer(String address, int port, String pin, int channels) throws IOException {
        this.pin = pin;
        this.channels = channels;
        server = new Listener(address, port, "nvr", socket -> new Connection(socket)::serve);
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Connection c : connections)
            c.socket.close();
    }

    /** The PTZ commands received so far, each {channel, direction, value}. */
    public List<int[]> ptz() {
        return new ArrayList<>(ptz);
    }

    /** Sends an alarm of a type from a channel to every logged-in client. */
    public void raiseAlarm(int type, int channel) {
        for (Connection c : connections)
            c.send(ALARM, type, channel);
    }

    /** The solid colour (RGB) of a channel's picture: playback pictures are darker than live ones. */
    public static int color(int channel, boolean playback) {
        return Color.HSBtoRGB(channel * 0.381966f % 1f, 0.8f, playback ? 0.4f : 0.8f) & 0xFFFFFF;
    }

    /**
     * The recordings of a channel on a day, by the NVR's clock: each {type, first second of the day,
     * last second}. Every one of the last RECORDED_DAYS days records continuously 00:00:00-11:59:59
     * and 15:00:00-23:59:59, with a two-minute alarm recording from 12:00 + 10 min per channel; today's
     * stop at the current time.
     */
    public static List<int[]> recordings(int channel, LocalDate day) {
        LocalDateTime now = LocalDateTime.now();
        List<int[]> list = new ArrayList<>();
        if (day.isAfter(now.toLocalDate()) || day.isBefore(now.toLocalDate().minusDays(RECORDED_DAYS - 1)))
            return list;
        int alarm = 12 * 3600 + channel % 16 * 600;
        int[][] all = {{TYPE_CONTINUOUS, 0, 12 * 3600 - 1}, {TYPE_ALARM, alarm, alarm + 120}, {TYPE_CONTINUOUS, 15 * 3600, 24 * 3600 - 1}};
        int limit = day.equals(now.toLocalDate()) ? now.toLocalTime().toSecondOfDay() : 24 * 3600;
        for (int[] r : all) {
            if (r[1] <= limit)
                list.add(new int[] {r[0], r[1], Math.min(r[2], limit)});
        }
        return list;
    }

    private List<int[]> recordings(int channel, LocalDate day, boolean continuous, boolean alarms) {
        List<int[]> list = new ArrayList<>();
        if (channel < 0 || channel >= channels)
            return list;
        for (int[] r : recordings(channel, day)) {
            if (r[0] == TYPE_CONTINUOUS ? continuous : alarms)
                list.add(r);
        }
        return list;
    }

    /** A live or playback stream of one channel. */
    private static final class Stream {
        final int channel;
        final int[] size;
        final boolean audio;
        volatile LocalDateTime position;
        volatile int frame;
        long sample;

        Stream(int channel, int stream, boolean audio, LocalDateTime position) {
            this.channel = channel;
            this.size = SIZES[stream];
            this.audio = audio;
            this.position = position;
        }

        void seek(LocalDateTime position) {
            this.position = position;
            frame = 0;
        }
    }

    private final class Connection {
        final Socket socket;
        final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        DataOutputStream out;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                if (in.readByte() != LOGIN)
                    return;
                String user = in.readUTF();
                String password = in.readUTF();
                synchronized (out) {
                    out.writeByte(LOGIN_REPLY);
                    if (!"admin".equals(user) || !pin.equals(password)) {
                        out.writeInt(WRONG_PASSWORD);
                        out.flush();
                        return;
                    }
                    out.writeInt(LOGGED_IN);
                    out.writeInt(channels);
                    out.writeUTF(NAME);
                    out.writeUTF(PRODUCT);
                    out.writeUTF(VERSION);
                    out.flush();
                }
                connections.add(this);
                Listener.daemon(() -> Media.paced(socket, this::frames), "nvr stream");
                while (true)
                    request(in);
            } catch (IOException e) {
                // client gone
            } finally {
                connections.remove(this);
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed
                }
            }
        }

        private void request(DataInputStream in) throws IOException {
            int code = in.readByte();
            int ch = in.readInt();
            if (code == LIVE_PLAY) {
                int stream = in.readInt();
                boolean audio = in.readBoolean();
                streams.put(ch, new Stream(ch, stream, audio, null));
            } else if (code == LIVE_STOP || code == REC_STOP) {
                streams.remove(ch);
            } else if (code == QUERY_MONTH) {
                boolean cont = in.readBoolean(), alarms = in.readBoolean();
                int y = in.readInt(), m = in.readInt();
                LocalDate first = LocalDate.of(y, m, 1);
                for (LocalDate d = first; d.getMonthValue() == m; d = d.plusDays(1)) {
                    boolean any = false;
                    for (int c = 0; c < channels && c < 31; c++)
                        any |= (ch & 1 << c) != 0 && !recordings(c, d, cont, alarms).isEmpty();
                    if (any)
                        send(MONTH_DAY, y, m, d.getDayOfMonth());
                }
            } else if (code == QUERY_DAY) {
                boolean cont = in.readBoolean(), alarms = in.readBoolean();
                LocalDate day = LocalDate.of(in.readInt(), in.readInt(), in.readInt());
                for (int[] r : recordings(ch, day, cont, alarms)) {
                    LocalDateTime s = day.atStartOfDay().plusSeconds(r[1]), e = day.atStartOfDay().plusSeconds(r[2]);
                    send(DAY_SEG, r[0], s.getYear(), s.getMonthValue(), s.getDayOfMonth(), s.getHour(), s.getMinute(),
                            s.getSecond(), e.getYear(), e.getMonthValue(), e.getDayOfMonth(), e.getHour(), e.getMinute(),
                            e.getSecond());
                }
            } else if (code == REC_PLAY) {
                in.readInt(); // type
                streams.put(ch, new Stream(ch, 0, true, readTime(in)));
            } else if (code == REC_MOVE) {
                LocalDateTime time = readTime(in);
                Stream s = streams.get(ch);
                if (s != null && s.position != null)
                    s.seek(time);
            } else if (code == PTZ) {
                ptz.add(new int[] {ch, in.readInt(), in.readInt()});
            } else {
                throw new IOException("unknown request " + code);
            }
        }

        private LocalDateTime readTime(DataInputStream in) throws IOException {
            return LocalDateTime.of(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        /** A frame on every open stream. */
        private void frames() {
            for (Stream s : streams.values())
                frame(s);
        }

        private void frame(Stream s) {
            LocalDateTime time = s.position;
            boolean playback = time != null;
            if (playback) {
                // Play from the recording that holds the position, or skip to the next one that day.
                int second = time.toLocalTime().toSecondOfDay();
                int[] rec = null;
                for (int[] r : recordings(s.channel, time.toLocalDate())) {
                    if (r[2] >= second) {
                        rec = r;
                        break;
                    }
                }
                if (rec == null)
                    return;
                if (rec[1] > second) {
                    time = time.toLocalDate().atStartOfDay().plusSeconds(rec[1]);
                    s.frame = 0;
                }
                s.position = time.plusNanos(1000000000L / Media.FPS);
            } else {
                time = LocalDateTime.now();
            }
            int i = s.frame++ % Media.GOP;
            byte[] data = Media.gop(s.size[0], s.size[1], color(s.channel, playback))[i];
            long usec = time.toEpochSecond(ZoneOffset.UTC) * 1000000 + time.getNano() / 1000;
            send(VIDEO, s.channel, i == 0 ? 'I' : 'P', usec, data);
            if (s.audio) {
                byte[] audio = Media.tone(400 + 100 * s.channel, s.sample);
                s.sample += audio.length;
                send(AUDIO, s.channel, CODEC_G711A, audio);
            }
        }

        /** Writes one message: ints, a char, a long and byte arrays (length first). */
        void send(int code, Object... fields) {
            try {
                synchronized (out) {
                    out.writeByte(code);
                    for (Object f : fields) {
                        if (f instanceof Character) {
                            out.writeChar((Character) f);
                        } else if (f instanceof Long) {
                            out.writeLong((Long) f);
                        } else if (f instanceof byte[]) {
                            out.writeInt(((byte[]) f).length);
                            out.write((byte[]) f);
                        } else {
                            out.writeInt((Integer) f);
                        }
                    }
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
