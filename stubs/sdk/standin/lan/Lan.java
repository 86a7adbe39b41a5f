/*
 * Stand-in: the local network of the stand-in devices. Each device (camera or NVR) is registered
 * by a run or a test under its UID with its own loopback address (127.0.0.2, 127.0.0.3, ...); the
 * tunnel and LAN-search stand-ins answer from this registry.
 */
package standin.lan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Lan {

    public static final class Device {
        public final String uid;
        public final String address;

        Device(String uid, String address) {
            this.uid = uid;
            this.address = address;
        }
    }

    private static final Map<String, Device> devices = new ConcurrentHashMap<>();
    private static final Map<Integer, Device> sessions = new ConcurrentHashMap<>();
    private static final AtomicInteger nextSid = new AtomicInteger();

    private Lan() {
    }

    public static Device register(String uid, String address) {
        Device device = new Device(uid, address);
        devices.put(uid, device);
        return device;
    }

    public static Device find(String uid) {
        return uid == null ? null : devices.get(uid);
    }

    public static List<Device> all() {
        return new ArrayList<>(devices.values());
    }

    public static void clear() {
        devices.clear();
        sessions.clear();
    }

    /** A session to a device, as a P2P connect opens it: returns its id (>= 0). */
    public static int openSession(Device device) {
        int sid = nextSid.getAndIncrement();
        sessions.put(sid, device);
        return sid;
    }

    /** The device of an open session, or null. */
    public static Device session(int sid) {
        return sessions.get(sid);
    }

    public static void closeSession(int sid) {
        sessions.remove(sid);
    }
}
