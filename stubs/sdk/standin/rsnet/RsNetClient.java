/*
 * Stand-in: the rsnet NVR client library behind com.norbero.cloudsdk.RSNetWrap (librsnet).
 * stubs/native/rsnet.c hands each RSNetWrap native call to an instance of this class. It connects
 * to the stand-in NVR and logs in on its own thread, and calls the listener from that thread only,
 * holding no lock the natives take.
 *
 * Wire protocol (DataInput/DataOutput, each message starts with its code byte):
 * client to NVR: LOGIN user pw, LIVE_PLAY ch stream audio, LIVE_STOP ch,
 * QUERY_MONTH chMask cont alarms y m, QUERY_DAY ch cont alarms y m d, REC_PLAY ch type y m d h mi s,
 * REC_STOP ch, REC_MOVE ch y m d h mi s, PTZ ch dir value.
 * NVR to client: LOGIN_REPLY status (101: then channels name product version), VIDEO ch type usec
 * len bytes, AUDIO ch codec len bytes, ALARM type ch, MONTH_DAY y m d, DAY_SEG type and the start
 * and end fields (y m d h mi s each). Months are 1-12.
 */
package standin.rsnet;

import com.norbero.cloudsdk.RSNetWrap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class RsNetClient implements Runnable {

    public static final int LOGIN = 1, LIVE_PLAY = 2, LIVE_STOP = 3, QUERY_MONTH = 4, QUERY_DAY = 5,
            REC_PLAY = 6, REC_STOP = 7, REC_MOVE = 8, PTZ = 9;
    public static final int LOGIN_REPLY = 20, VIDEO = 21, AUDIO = 22, ALARM = 23, MONTH_DAY = 24, DAY_SEG = 25;
    /** connectionCB status of a successful login. */
    public static final int LOGGED_IN = 101;

    private static final int CONNECTING = 1, CONNECTED = 2, ERROR = -1, STOPPED = 0;

    private final String ip;
    private final int port;
    private final String user;
    private final String password;
    private final RSNetWrap.RSNetListener listener;
    private final Socket socket = new Socket();
    private DataOutputStream out;
    private volatile int status = CONNECTING;
    private volatile int channels = -1;
    private volatile String name, product, version;

    private RsNetClient(String ip, int port, String user, String password, RSNetWrap.RSNetListener listener) {
        this.ip = ip;
        this.port = port;
        this.user = user;
        this.password = password;
        this.listener = listener;
    }

    /** nativeConnectionStart: connects and logs in on a new thread. */
    public static RsNetClient start(String ip, int port, String user, String password,
            RSNetWrap.RSNetListener listener) {
        RsNetClient client = new RsNetClient(ip, port, user, password, listener);
        Thread thread = new Thread(client, "rsnet " + ip + ":" + port);
        thread.setDaemon(true);
        thread.start();
        return client;
    }

    @Override
    public void run() {
        DataInputStream in;
        int reply;
        try {
            socket.connect(new InetSocketAddress(ip, port), 5000);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            synchronized (out) {
                out.writeByte(LOGIN);
                out.writeUTF(user);
                out.writeUTF(password);
                out.flush();
            }
        } catch (IOException e) {
            fail(RSNetWrap.CONNECTION_FAIL);
            return;
        }
        try {
            if (in.readByte() != LOGIN_REPLY)
                throw new EOFException();
            reply = in.readInt();
            if (reply == LOGGED_IN) {
                channels = in.readInt();
                name = in.readUTF();
                product = in.readUTF();
                version = in.readUTF();
            }
        } catch (IOException e) {
            // The peer closed or spoke something else: not an NVR on that port.
            fail(RSNetWrap.LOGIN_FAIL);
            return;
        }
        if (reply != LOGGED_IN) {
            fail(reply);
            return;
        }
        status = CONNECTED;
        // The caller builds RSNetWrap while holding its listener's monitor (Nvr's InitNvr); waiting
        // for it here makes sure the caller has stored the wrapper before the first callback.
        synchronized (listener) {
        }
        if (status == STOPPED)
            return;
        listener.connectionCB(LOGGED_IN);
        try {
            while (true) {
                int code = in.readByte();
                if (code == VIDEO) {
                    int ch = in.readInt();
                    char type = in.readChar();
                    long usec = in.readLong();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    if (status == CONNECTED)
                        listener.videoCB(ch, data, type, usec);
                } else if (code == AUDIO) {
                    int ch = in.readInt();
                    int codec = in.readInt();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    if (status == CONNECTED)
                        listener.audioCB(ch, data, codec);
                } else if (code == ALARM) {
                    int type = in.readInt();
                    int ch = in.readInt();
                    if (status == CONNECTED)
                        listener.alarmCB(type, ch);
                } else if (code == MONTH_DAY) {
                    int y = in.readInt(), m = in.readInt(), d = in.readInt();
                    if (status == CONNECTED)
                        listener.queryRecByMonthCB(y, m, d);
                } else if (code == DAY_SEG) {
                    int[] f = new int[13];
                    for (int i = 0; i < f.length; i++)
                        f[i] = in.readInt();
                    if (status == CONNECTED)
                        listener.queryRecByDayCB(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10],
                                f[11], f[12]);
                } else {
                    throw new EOFException("unknown message " + code);
                }
            }
        } catch (IOException e) {
            fail(RSNetWrap.CONNECTION_CLOSED);
        }
    }

    private void fail(int reason) {
        close();
        if (status == STOPPED)
            return;
        status = ERROR;
        synchronized (listener) {
        }
        listener.connectionCB(reason);
    }

    private void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Sends one request; false if the connection is gone. */
    private boolean send(int code, Object... fields) {
        if (status != CONNECTED)
            return false;
        DataOutputStream o = out;
        try {
            synchronized (o) {
                o.writeByte(code);
                for (Object f : fields) {
                    if (f instanceof Boolean)
                        o.writeBoolean((Boolean) f);
                    else
                        o.writeInt((Integer) f);
                }
                o.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean valid(int channel) {
        return channel >= 0 && channel < channels;
    }

    /** nativeConnectionStop: never waits for the client thread, which may be the caller. */
    public void stop() {
        status = STOPPED;
        close();
    }

    public int connectionStatus() {
        return status;
    }

    public int deviceChannels() {
        return channels;
    }

    public String deviceVersion() {
        return version;
    }

    public String deviceName() {
        return name;
    }

    public String productName() {
        return product;
    }

    public int livePlay(int channel, int stream, boolean audio) {
        return valid(channel) && stream >= 0 && stream <= 2 && send(LIVE_PLAY, channel, stream, audio) ? 0 : -1;
    }

    public int liveStop(int channel) {
        return valid(channel) && send(LIVE_STOP, channel) ? 0 : -1;
    }

    public void queryRecByMonth(int channelMask, boolean continuous, boolean alarms, int year, int month) {
        send(QUERY_MONTH, channelMask, continuous, alarms, year, month);
    }

    public void queryRecByDay(int channel, boolean continuous, boolean alarms, int year, int month, int day) {
        send(QUERY_DAY, channel, continuous, alarms, year, month, day);
    }

    public int recPlay(int channel, int type, int year, int month, int day, int hour, int minute, int second) {
        return valid(channel) && send(REC_PLAY, channel, type, year, month, day, hour, minute, second) ? 0 : -1;
    }

    public int recStop(int channel) {
        return valid(channel) && send(REC_STOP, channel) ? 0 : -1;
    }

    public void recMove(int channel, int year, int month, int day, int hour, int minute, int second) {
        send(REC_MOVE, channel, year, month, day, hour, minute, second);
    }

    public boolean ptz(int channel, int direction, int value) {
        return valid(channel) && send(PTZ, channel, direction, value);
    }
}
