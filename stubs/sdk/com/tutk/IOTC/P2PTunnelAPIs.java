/*
 * Stand-in for the TUTK P2P tunnel agent: sessions to the devices of the stand-in LAN
 * (standin.lan.Lan) and port mappings through standin.lan.Forwarder.
 */
package com.tutk.IOTC;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.lan.Forwarder;
import standin.lan.Lan;

public class P2PTunnelAPIs {
    private static final int ER_LOCAL_PORT_BUSY = -30002;
    private static final int ER_ALREADY_INITIALIZED = -30007;

    /** One agent per process, as the library. */
    private static boolean initialized;

    private final Set<Integer> sessions = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Mapping> mappings = new ConcurrentHashMap<>();
    private final AtomicInteger nextIndex = new AtomicInteger();

    public interface IP2PTunnelCallback {
        void onTunnelStatusChanged(int nErrCode, int nSID);

        void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo obj);
    }

    private static final class Mapping {
        final int sid;
        final Forwarder forwarder;

        Mapping(int sid, Forwarder forwarder) {
            this.sid = sid;
            this.forwarder = forwarder;
        }
    }

    /** The stand-in reports no status changes, so the callback is never called. */
    public P2PTunnelAPIs(IP2PTunnelCallback callback) {
    }

    public static int P2PTunnel_Version() {
        return 0x01000000;
    }

    /** 0, or -30007 when already initialised. */
    public int P2PTunnelAgentInitialize(int maxConnections) {
        synchronized (P2PTunnelAPIs.class) {
            if (initialized)
                return ER_ALREADY_INITIALIZED;
            initialized = true;
        }
        return 0;
    }

    /** Closes every mapping and session of this agent. */
    public int P2PTunnelAgentDeInitialize() {
        for (Integer sid : sessions.toArray(new Integer[0]))
            P2PTunnelAgent_Disconnect(sid);
        synchronized (P2PTunnelAPIs.class) {
            initialized = false;
        }
        return 0;
    }

    /** A session id (>= 0) for a device on the LAN, else -19 (can't find device). */
    public int P2PTunnelAgent_Connect(String uid, byte[] auth, int authLen, int[] err) {
        Lan.Device device = Lan.find(uid);
        if (device == null)
            return IOTCAPIs.ER_CAN_NOT_FIND_DEVICE;
        int sid = Lan.openSession(device);
        sessions.add(sid);
        return sid;
    }

    /** Connect never waits, so there is nothing to stop. */
    public int P2PTunnelAgent_Connect_Stop(String uid) {
        return 0;
    }

    public int P2PTunnelAgent_Disconnect(int sid) {
        if (!sessions.remove(sid))
            return IOTCAPIs.ER_INVALID_SID;
        for (Map.Entry<Integer, Mapping> mapping : mappings.entrySet()) {
            if (mapping.getValue().sid == sid)
                P2PTunnelAgent_StopPortMapping(mapping.getKey());
        }
        Lan.closeSession(sid);
        return 0;
    }

    /** Forwards 127.0.0.1:local to the session's device on remote: the mapping index, or -30002. */
    public int P2PTunnelAgent_PortMapping(int sid, int local, int remote) {
        Lan.Device device = sessions.contains(sid) ? Lan.session(sid) : null;
        if (device == null)
            return IOTCAPIs.ER_INVALID_SID;
        Forwarder forwarder;
        try {
            forwarder = new Forwarder(local, device.address, remote, null);
        } catch (IOException e) {
            return ER_LOCAL_PORT_BUSY;
        }
        int index = nextIndex.getAndIncrement();
        mappings.put(index, new Mapping(sid, forwarder));
        return index;
    }

    public void P2PTunnelAgent_StopPortMapping(int index) {
        Mapping mapping = mappings.remove(index);
        if (mapping != null)
            mapping.forwarder.close();
    }
}
