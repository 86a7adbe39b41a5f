/*
 * Stand-in for the TUTK AV module: the members the app calls, over the stand-in LAN (standin.lan.Lan).
 * An AV client channel is a TCP connection to port AV_PORT of the address of the device that the
 * session names; the device logs it in, then both sides exchange packets of the form
 * int kind, int type, int infoLength, info, int dataLength, data (kinds below).
 */
package com.tutk.IOTC;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.lan.Lan;

public class AVAPIs {
    private static final int AV_PORT = 8800;
    private static final int KIND_LOGIN = 1, KIND_IOCTRL = 2, KIND_VIDEO = 3, KIND_AUDIO = 4, KIND_AUDIO_UP = 5;

    private static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20001;
    private static final int AV_ER_EXCEED_MAX_CHANNEL = -20002;
    private static final int AV_ER_SERV_NO_RESPONSE = -20007;
    private static final int AV_ER_INVALID_SID = -20010;
    private static final int AV_ER_TIMEOUT = -20011;
    private static final int AV_ER_DATA_NOREADY = -20012;
    private static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;
    private static final int AV_ER_NOT_INITIALIZED = -20019;

    private static int channels;
    private static final Map<Integer, Channel> open = new ConcurrentHashMap<>();
    private static final AtomicInteger nextIndex = new AtomicInteger();

    /** A packet received on a channel; a packet with a null data marks the end of the channel. */
    private static final class Packet {
        final int type;
        final byte[] info;
        final byte[] data;

        Packet(int type, byte[] info, byte[] data) {
            this.type = type;
            this.info = info;
            this.data = data;
        }
    }

    private static final Packet END = new Packet(0, null, null);

    /** One AV client channel: its socket and the packets received on it, by kind. */
    private static final class Channel extends Thread {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final BlockingQueue<Packet> ioctrl = new LinkedBlockingQueue<>();
        final BlockingQueue<Packet> video = new LinkedBlockingQueue<>();
        final BlockingQueue<Packet> audio = new LinkedBlockingQueue<>();
        volatile boolean closed;

        Channel(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            setDaemon(true);
        }

        synchronized void send(int kind, int type, byte[] info, int infoSize, byte[] data, int size) throws IOException {
            out.writeInt(kind);
            out.writeInt(type);
            out.writeInt(infoSize);
            out.write(info, 0, infoSize);
            out.writeInt(size);
            out.write(data, 0, size);
            out.flush();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    int kind = in.readInt();
                    int type = in.readInt();
                    byte[] info = new byte[in.readInt()];
                    in.readFully(info);
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    Packet packet = new Packet(type, info, data);
                    if (kind == KIND_IOCTRL) {
                        ioctrl.add(packet);
                    } else if (kind == KIND_VIDEO) {
                        video.add(packet);
                    } else if (kind == KIND_AUDIO) {
                        audio.add(packet);
                    }
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
            }
            ioctrl.add(END);
        }
    }

    public static int avGetAVApiVer() {
        return 0x01000000;
    }

    /** Returns how many AV channels may be open at once. */
    public static int avInitialize(int maxChannels) {
        channels = maxChannels;
        return channels;
    }

    public static int avDeInitialize() {
        channels = 0;
        for (Integer index : open.keySet()) {
            avClientStop(index);
        }
        return 0;
    }

    /**
     * Opens an AV client channel on the session sid, logged in with account and password.
     *
     * @return the AV index (>= 0), or an AV error code (-20009 for a wrong account or password)
     */
    public static int avClientStart(int sid, String account, String password, long timeoutSec, int[] servType,
                                    int channel) {
        if (channels == 0) {
            return AV_ER_NOT_INITIALIZED;
        }
        if (open.size() >= channels) {
            return AV_ER_EXCEED_MAX_CHANNEL;
        }
        Lan.Device device = Lan.session(sid);
        if (device == null) {
            return AV_ER_INVALID_SID;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(device.address, AV_PORT), (int) timeoutSec * 1000);
            socket.setSoTimeout((int) timeoutSec * 1000);
            Channel c = new Channel(socket);
            byte[] login = (account + "\n" + password).getBytes("UTF-8");
            c.send(KIND_LOGIN, channel, new byte[0], 0, login, login.length);
            if (c.in.readInt() != KIND_LOGIN) {
                throw new IOException("no login reply");
            }
            int result = c.in.readInt();
            c.in.readFully(new byte[c.in.readInt()]);
            c.in.readFully(new byte[c.in.readInt()]);
            if (result < 0) {
                socket.close();
                return result;
            }
            socket.setSoTimeout(0);
            if (servType != null && servType.length > 0) {
                servType[0] = result;
            }
            int index = nextIndex.getAndIncrement();
            open.put(index, c);
            c.start();
            return index;
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return AV_ER_SERV_NO_RESPONSE;
        }
    }

    public static void avClientStop(int avIndex) {
        Channel c = open.remove(avIndex);
        if (c != null) {
            c.close();
        }
    }

    /** Sends an io-control message of type ioType: 0, or an AV error code. */
    public static int avSendIOCtrl(int avIndex, int ioType, byte[] ioData, int ioDataSize) {
        return send(avIndex, KIND_IOCTRL, ioType, new byte[0], 0, ioData, ioDataSize);
    }

    /**
     * Waits up to timeoutMs for an io-control message: its type goes to ioType[0], its data to
     * ioData; returns the data size, or an AV error code (-20011 on timeout).
     */
    public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] ioData, int ioMaxSize, int timeoutMs) {
        Channel c = open.get(avIndex);
        if (c == null) {
            return AV_ER_INVALID_SID;
        }
        Packet p;
        try {
            p = c.ioctrl.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return AV_ER_TIMEOUT;
        }
        if (p == END) {
            c.ioctrl.add(END);
            return AV_ER_SESSION_CLOSE_BY_REMOTE;
        }
        if (p == null) {
            return AV_ER_TIMEOUT;
        }
        if (p.data.length > ioMaxSize) {
            return AV_ER_BUFPARA_MAXSIZE_INSUFF;
        }
        ioType[0] = p.type;
        System.arraycopy(p.data, 0, ioData, 0, p.data.length);
        return p.data.length;
    }

    /**
     * Takes the next video frame, if one is there: the frame goes to buf, its frame info to
     * frameInfo, its number to frameNo[0]; returns the frame size, -20012 if none is ready, or
     * another AV error code.
     */
    public static int avRecvFrameData(int avIndex, byte[] buf, int bufMaxSize, byte[] frameInfo,
                                      int frameInfoMaxSize, int[] frameNo) {
        return take(avIndex, true, buf, bufMaxSize, frameInfo, frameInfoMaxSize, frameNo);
    }

    /** Takes the next audio frame, as avRecvFrameData does for video. */
    public static int avRecvAudioData(int avIndex, byte[] buf, int bufMaxSize, byte[] frameInfo,
                                      int frameInfoMaxSize, int[] frameNo) {
        return take(avIndex, false, buf, bufMaxSize, frameInfo, frameInfoMaxSize, frameNo);
    }

    /** Sends an audio frame to the device (intercom): 0, or an AV error code. */
    public static int avSendAudioData(int avIndex, byte[] data, int dataSize, byte[] frameInfo, int frameInfoSize) {
        return send(avIndex, KIND_AUDIO_UP, 0, frameInfo, frameInfoSize, data, dataSize);
    }

    private static int send(int avIndex, int kind, int type, byte[] info, int infoSize, byte[] data, int size) {
        Channel c = open.get(avIndex);
        if (c == null) {
            return AV_ER_INVALID_SID;
        }
        try {
            c.send(kind, type, info, infoSize, data, size);
            return 0;
        } catch (IOException e) {
            c.close();
            return AV_ER_SESSION_CLOSE_BY_REMOTE;
        }
    }

    private static int take(int avIndex, boolean video, byte[] buf, int bufMaxSize, byte[] frameInfo,
                            int frameInfoMaxSize, int[] frameNo) {
        Channel c = open.get(avIndex);
        if (c == null) {
            return AV_ER_INVALID_SID;
        }
        BlockingQueue<Packet> queue = video ? c.video : c.audio;
        Packet p = queue.poll();
        if (p == null) {
            return c.closed ? AV_ER_SESSION_CLOSE_BY_REMOTE : AV_ER_DATA_NOREADY;
        }
        if (p.data.length > bufMaxSize || p.info.length > frameInfoMaxSize) {
            return AV_ER_BUFPARA_MAXSIZE_INSUFF;
        }
        System.arraycopy(p.data, 0, buf, 0, p.data.length);
        System.arraycopy(p.info, 0, frameInfo, 0, p.info.length);
        frameNo[0] = p.type;
        return p.data.length;
    }
}
