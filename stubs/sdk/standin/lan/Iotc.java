/*
 * Stand-in for the Norbero IoTC library, called through the JNI glue libiotcjni
 * (stubs/native/iotcjni.c): LAN discovery from the stand-in LAN, and connections that trade SDPs
 * through the app's WebRequestsProvider, then map ports to the device through Forwarder.
 */
package standin.lan;

import com.norbero.cloudsdk.IotcWrap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class Iotc {
    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger();

    private static final class Session {
        /** Set once the device answered. */
        volatile Lan.Device device;
        final List<Forwarder> forwarders = new CopyOnWriteArrayList<>();
    }

    private Iotc() {
    }

    public static boolean init() {
        return true;
    }

    /** Reports every device on the LAN at once. */
    public static boolean discovery(IotcWrap.DiscoveryListener listener) {
        List<Lan.Device> devices = Lan.all();
        String[] uids = new String[devices.size()];
        String[] ips = new String[uids.length];
        for (int i = 0; i < uids.length; i++) {
            uids[i] = devices.get(i).uid;
            ips[i] = devices.get(i).address;
        }
        listener.onDiscoveryComplete(uids, ips);
        return true;
    }

    /**
     * Starts a connection through the relay server: on its own thread, offers an SDP with a relay
     * candidate and reports "ready" on the LAN when the answer's address ("c=IN IP4 ...") is the
     * device's, else "failed". Returns the connection's handle.
     */
    public static ByteBuffer connect(final String uid, String server, String username, String password,
            final IotcWrap.IotcWrapListener listener, final IotcWrap.WebRequestsProvider provider) {
        final int id = nextId.getAndIncrement();
        final Session session = new Session();
        sessions.put(id, session);
        final String offer = "v=0\r\nc=IN IP4 127.0.0.1\r\na=ice-ufrag:" + username + "\r\na=candidate:1 1 UDP 1 "
                + server + " 3478 typ relay\r\n";
        new Thread() {
            @Override
            public void run() {
                String answer = provider.getRemoteSdp(uid, offer);
                if (answer == null || answer.isEmpty())
                    return; // the wrapper has reported "failed"
                String address = null;
                for (String line : answer.split("\r?\n")) {
                    if (line.startsWith("c=IN IP4 "))
                        address = line.substring(9).trim();
                }
                Lan.Device device = Lan.find(uid);
                if (!sessions.containsKey(id))
                    return;
                if (device != null && device.address.equals(address)) {
                    session.device = device;
                    listener.onStatusChanged("ready", "LAN", address);
                } else {
                    listener.onStatusChanged("failed", "NONE", "");
                }
            }
        }.start();
        return ByteBuffer.allocate(4).putInt(0, id);
    }

    public static void disconnect(ByteBuffer handle) {
        Session session = sessions.remove(handle.getInt(0));
        if (session != null) {
            for (Forwarder forwarder : session.forwarders)
                forwarder.close();
        }
    }

    /** Forwards 127.0.0.1:localPort to the connected device's remotePort (TCP). */
    public static boolean portMap(ByteBuffer handle, int localPort, int remotePort) {
        Session session = sessions.get(handle.getInt(0));
        if (session == null || session.device == null)
            return false;
        try {
            session.forwarders.add(new Forwarder(localPort, session.device.address, remotePort, null));
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
