/*
 * Stand-in for the WeiWei tunnel library, called through the JNI glue libweiwei
 * (stubs/native/weiwei.c): port mappings to the devices of the stand-in LAN through Forwarder, their
 * status, and the LAN search.
 */
package standin.lan;

import com.norbero.cloudsdk.WeiWeiTunnelWrap;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WeiWei {
    /** Codes for onDisconnectCB (the wrapper makes them -100001 and -100004). */
    private static final int PORT_ERROR = -1;
    private static final int DEVICE_OFFLINE = -4;

    private static volatile WeiWeiTunnelWrap agent;
    private static final Map<Integer, Mapping> mappings = new ConcurrentHashMap<>();

    private static final class Mapping {
        final Lan.Device device;
        final int remotePort;
        final Forwarder forwarder;

        Mapping(Lan.Device device, int remotePort, Forwarder forwarder) {
            this.device = device;
            this.remotePort = remotePort;
            this.forwarder = forwarder;
        }
    }

    private WeiWei() {
    }

    public static void init(WeiWeiTunnelWrap wrap) {
        agent = wrap;
    }

    /**
     * Listens on localPort for the device: returns localPort, or -1 when the port is taken. A device
     * that is not on the LAN is reported offline through onDisconnectCB, a refused remote port as a
     * port error.
     */
    public static int portMap(String uid, final int localPort, int remotePort) {
        Lan.Device device = Lan.find(uid);
        Forwarder forwarder;
        try {
            if (device == null) {
                forwarder = new Forwarder(localPort, null, remotePort, null);
            } else {
                forwarder = new Forwarder(localPort, device.address, remotePort, new Runnable() {
                    @Override
                    public void run() {
                        disconnect(localPort, PORT_ERROR);
                    }
                });
            }
        } catch (IOException e) {
            return PORT_ERROR;
        }
        mappings.put(localPort, new Mapping(device, remotePort, forwarder));
        if (device == null) {
            new Thread() {
                @Override
                public void run() {
                    disconnect(localPort, DEVICE_OFFLINE);
                }
            }.start();
        }
        return localPort;
    }

    private static void disconnect(int localPort, int code) {
        // The wrapper registers the port's listener while it holds its class lock, right after
        // portMap returns: wait for that, but do not call back holding the lock.
        synchronized (WeiWeiTunnelWrap.class) {
        }
        agent.onDisconnectCB(localPort, code);
    }

    public static void stopPortMap(int localPort) {
        Mapping mapping = mappings.remove(localPort);
        if (mapping != null)
            mapping.forwarder.close();
    }

    /** Connected, on the LAN (no proxy, no P2P), at the device address; null if not mapped or offline. */
    public static WeiWeiTunnelWrap.PortStatus portStatus(int localPort) {
        Mapping mapping = mappings.get(localPort);
        if (mapping == null || mapping.device == null)
            return null;
        return new WeiWeiTunnelWrap.PortStatus(1, mapping.device.address, mapping.remotePort, 0, 0, 0);
    }

    /** One "uid=UID,ip=IP" line per device on the LAN. */
    public static String search() {
        StringBuilder text = new StringBuilder();
        for (Lan.Device device : Lan.all())
            text.append("uid=").append(device.uid).append(",ip=").append(device.address).append('\n');
        return text.toString();
    }
}
