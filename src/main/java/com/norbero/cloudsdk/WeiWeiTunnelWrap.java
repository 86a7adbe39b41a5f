/*
 * Static wrapper around a native tunnel library. getAgent lazily creates the single instance,
 * initializes the native side and creates the listener map; mapping, stopping and status calls
 * then run under the class lock. Each positive port returned by a mapping may have a listener in
 * that map, which onDisconnectCB looks up. lanSearch parses native search text into uid and ip
 * pairs, and tunnelAgentDeinitialize force-stops every port still in the map.
 */
package com.norbero.cloudsdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WeiWeiTunnelWrap {
	/**
	 * onDisconnectCB subtracts 100000 from the native error, so a native -1 reaches listeners as
	 * -100001, equal to PORT_ERROR.
	 */
	public final static int PORT_ERROR = -100001;
	public final static int CONNECTION_FAILED = -100002;
	public final static int CONNECTION_INTERR = -100003;
	public final static int DEVICE_OFFLINE = -100004;
	public final static int SERVICE_AUTH_ERROR = -100005;

	private static WeiWeiTunnelWrap agent = null;
	private static String TAG = "WeiWei Tunnel Wrapper";
	private static Map<Integer, WeiWeiTunnelWrapListener> listeners;

	private WeiWeiTunnelWrap() {}

	public static SearchResult[] lanSearch() {
		ArrayList<SearchResult> ret = new ArrayList<SearchResult>(10);
		final String searchResults = nativeSearch();

		if (searchResults != null) {
			// Each line must split into exactly two comma parts, each with exactly one '='; the
			// first value becomes the uid and the second the ip, keys are not checked and other
			// lines are dropped. "a=X,b=Y" gives uid X, ip Y.
			final String[] results = searchResults.split("\n");
			for (int i = 0; i < results.length; i++) {
				final String[] sections = results[i].split(",");
				if (sections.length == 2) {
					String[] values = sections[0].split("=");
					if (values.length == 2) {
						final String uid = values[1];
						values = sections[1].split("=");
						if (values.length == 2) {
							final String ip = values[1];
							ret.add(new SearchResult(uid, ip));
						}
					}
				}
			}
		}

		return ret.toArray(new SearchResult[0]);
	}

	public static WeiWeiTunnelWrap getAgent() {
		if (agent == null) {
			synchronized(WeiWeiTunnelWrap.class) {
				if (agent == null) {
					agent = new WeiWeiTunnelWrap();
					agent.nativeInit();
					// The listener map exists only after this first getAgent call; the static
					// methods below use it.
					listeners = new ConcurrentHashMap<Integer, WeiWeiTunnelWrapListener>();
				}
			}
		}

		return agent;
	}

	public static void tunnelAgentDeinitialize() {
		if (agent != null) {
			synchronized (WeiWeiTunnelWrap.class) {
				if (agent != null) {
					// Keys are copied first so entries can be removed inside the loop; agent
					// itself stays set afterwards.
					Integer[] unclosedPorts = listeners.keySet().toArray(new Integer[0]);
					for (Integer unclosedPort : unclosedPorts) {
						Log.w(TAG, "There is an unclosed port: " + unclosedPort + " - trying force close");
						agent.nativeStopPortMap(unclosedPort);
						listeners.remove(unclosedPort);
					}
				}
			}
		}
	}

	public int tunnelAgentPortMapping(String uid, int localPort, int remotePort, WeiWeiTunnelWrapListener listener) {
		int ret = -1;
		if (agent != null) {
			synchronized (WeiWeiTunnelWrap.class) {
				if (agent != null) {
					ret = nativePortMap(uid, localPort, remotePort);
					// Only positive results count as mapped ports, and that returned value, not
					// localPort, keys the listener, so stop and status calls should use it.
					if (ret > 0 && listener != null) {
						listeners.put(ret, listener);
					}
				}
			}
		}
		return ret;
	}

	public void tunnelAgentStopPortMapping(int localPort) {
		if (agent != null) {
			synchronized (WeiWeiTunnelWrap.class) {
				if (agent != null) {
					nativeStopPortMap(localPort);
					listeners.remove(localPort);
				}
			}
		}
	}

	public PortStatus tunnelAgentPortStatus(int localPort) {
		PortStatus ret = null;
		if (agent != null) {
			synchronized (WeiWeiTunnelWrap.class) {
				if (agent != null) {
					// Stays null when no agent has been created.
					ret = nativePortStatus(localPort);
				}
			}
		}
		return ret;
	}

	public void onDisconnectCB(int localPort, int error) {
		Log.w(TAG, "Received disconnect on " + localPort + " with error " + error);
		WeiWeiTunnelWrapListener listener = listeners.get(localPort);
		if (listener != null) {
			listener.onDisconnect(error - 100000);
		}
	}

	private native void nativeInit();
	private native void nativeDeinit();
	private native int nativePortMap(String deviceID, int fakePort, int mapPort);
	private native void nativeStopPortMap(int port);
	private static native String nativeSearch();
	private native PortStatus nativePortStatus(int port);

	public interface WeiWeiTunnelWrapListener {
		public void onDisconnect(int error);
	}

	public static class PortStatus {
		private int connectionStatus;
		private String ip;
		private int tunnelPort;
		private Device.ConnectionType connectionType;

		public PortStatus(int connectionStatus, String ip, int tunnelPort, int isProxy, int remoteP2Pstatus, int localP2Pstatus) {
			this.connectionStatus = connectionStatus;
			this.ip = ip;
			this.tunnelPort = tunnelPort;
			// Status other than 1 gives UNKNOWN; otherwise proxy 1 gives RELAY, both P2P statuses
			// 0 give LAN, and anything else gives P2P.
			if (connectionStatus != 1) {
				this.connectionType = Device.ConnectionType.UNKNOWN;
			} else if (isProxy == 1) {
				this.connectionType = Device.ConnectionType.RELAY;
			} else {
				if (remoteP2Pstatus == 0 && localP2Pstatus == 0) {
					this.connectionType = Device.ConnectionType.LAN;
				} else {
					this.connectionType = Device.ConnectionType.P2P;
				}
			}
		}

		public int getConnectionStatus() {
			return this.connectionStatus;
		}

		public String getIp() {
			return this.ip;
		}

		public int getTunnelPort() {
			return this.tunnelPort;
		}

		public Device.ConnectionType getConnectionType() {
			return this.connectionType;
		}
	}

	public static class SearchResult {
		private String uid;
		private String ip;

		public SearchResult(String uid, String ip) {
			this.uid = uid;
			this.ip = ip;
		}

		public String getUid() {
			return this.uid;
		}

		public String getIp() {
			return this.ip;
		}
	}
}
