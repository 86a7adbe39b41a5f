package com.norbero.cloudsdk;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * IOTC library provide IOTC protocol wrapper.
 *
 */
public class IotcWrap {

	/**
	 * Session protocol.
	 */
	public static enum Protocol {
		/**
		 * The enum value itself is passed to nativePortMap.
		 */
		UDP, TCP, RTSP
	}

	// lan devices
	private static Map<String, String> lanDevices;
	// cloud servers
	private static ArrayList<ServerInfo> servers;

	// library initialization status
	private static boolean initialized = false;

	// web provider to retrieve servers or SDP string
	private static WebRequestsProvider provider;

	/* WEB PROVIDER METHODS */

	/**
	 * Set the web request provider used to retrieve servers list and the remote
	 * SDP string.
	 *
	 * @param prov
	 *            the web provider.
	 */
	public static void setWebRequestsProvider(WebRequestsProvider prov) {
		IotcWrap.provider = prov;
	}

	private ByteBuffer iotcAgent;

	/**
	 * Constructor. Initialize library and cache.
	 */
	public IotcWrap() {
		// nativeInit runs once per process. If it fails, the next constructor retries, and each
		// attempt recreates both caches empty. The caches are static and shared by every instance.
		if (!initialized) {
			synchronized (IotcWrap.class) {
				if (!initialized) {
					initialized = nativeInit();
					lanDevices = new HashMap<>();
					servers = new ArrayList<>();
				}
			}
		}
		if (!initialized)
			Log.e(IotcWrap.class.getName(), "Cannot initialize iotc!");
	}

	/**
	 * Find Lan devices.
	 *
	 * Scan lan devices and fill the cache (lan devices + ip map).
	 *
	 * @param listener
	 *            discovery listener to receive discovery result.
	 * @return false if listener is null, otherwise the native discovery result.
	 */
	public boolean discovery(final DiscoveryListener listener) {
		if (listener == null) {
			return false;
		}
		return nativeDiscovery(new DiscoveryListener() {

			@Override
			public void onDiscoveryComplete(String[] uid,
					String[] ip) {
				// cache result
				synchronized (IotcWrap.class) {
					// The cache is cleared first, so it holds only the latest scan.
					lanDevices.clear();
					// The loop stops at the shorter array, so entries beyond it are dropped. A
					// repeated uid keeps the last ip.
					for (int i = 0; i < uid.length && i < ip.length; i++) {
						lanDevices.put(uid[i], ip[i]);
					}
				}
				// notify
				if (listener != null)
					listener.onDiscoveryComplete(uid, ip);
			}
		});
	}

	/**
	 * Connect to Camera and open communication. To receive the session status
	 * and to get data from the device add IotcWrapListener to the method.
	 *
	 * @param uid
	 *            camera uid.
	 * @param listener
	 *            listener to manage data.
	 * @return true if the connection is going to start.
	 */
	public boolean connect(final String uid, IotcWrapListener listener) {
		// check server
		ServerInfo server = null;
		synchronized (servers) {
			// The server list is fetched lazily, only when the cache is empty, and the first
			// cached server is always the one used.
			if (servers.size() == 0 && provider != null) {
				ServerInfo[] srvs = provider.getServers();
				if (srvs != null) {
					for (ServerInfo s : srvs) {
						servers.add(s);
					}
				}
			}
			if (servers.size() > 0) {
				server = servers.get(0);
			}
		}

		if (server != null) {

			// keep reference to provider
			final ServerInfo finalServer = server;
			final WebRequestsProvider prov = provider;

			// Both a listener and a provider are required. A second connect on the same instance
			// while an agent exists returns false.
			if (listener != null && iotcAgent == null && prov != null) {
				// start iotc connection
				synchronized (this) {
					if (iotcAgent == null) {
						iotcAgent = nativeConnect(uid, server.getIp(),
								server.getUsername(), server.getPassword(),
								listener, new WebRequestsProvider() {

									@Override
									public ServerInfo[] getServers() {
										return prov.getServers();
									}

									@Override
									public String getRemoteSdp(String uid,
											String sdp) {
										boolean hasRelay = sdp
												.contains("relay");
										// An SDP without "relay" evicts this server. The next
										// connect then uses the following server, or fetches the
										// list again once it is empty.
										if (!hasRelay) {
											// no relay, forget this server
											synchronized (servers) {
												servers.remove(finalServer);
											}
										}
										// retrieve sdp from web
										String result = prov.getRemoteSdp(
												uid, sdp);
										// A null or empty remote SDP is reported as
										// "failed"/"NONE" before it is returned to the native
										// side.
										if ((result == null || result
												.equals(""))
												&& listener != null) {
											listener.onStatusChanged(
													"failed", "NONE", "");
										}
										return result;
									}
								});
						if (iotcAgent != null)
							return true;
					}
				}
			}

		} else {
			// check lan
			String ip;
			synchronized (IotcWrap.class) {
				ip = lanDevices.get(uid);
			}
			// The LAN fallback applies only when no server is known. It just reports the cached ip
			// and still returns false.
			if (ip != null) {
				if (listener != null) {
					listener.onStatusChanged("direct", "LAN", ip);
				}
			}
		}
		return false;
	}

	/**
	 * Disconnect the camera and release resources.
	 */
	public void disconnect() {
		// The native disconnect runs on its own thread so the caller does not block. The agent is
		// cleared under the lock first, so each agent is disconnected only once and connect can
		// start a new session right away.
		new Thread() {
			public void run() {
				ByteBuffer agent;
				synchronized (IotcWrap.this) {
					agent = iotcAgent;
					iotcAgent = null;
				}
				if (agent != null) {
					// close connection
					nativeDisconnect(agent);
				}
			}
		}.start();
	}

	/**
	 * Create session map to enable connection through a local port.
	 *
	 * @param localPort
	 *            local port to map.
	 * @param remotePort
	 *            remote port of camera service.
	 * @param protocol
	 *            tunnel protocol.
	 * @return true if mapping is correctly setup, false otherwise.
	 */
	public boolean portMap(int localPort, int remotePort, Protocol protocol) {
		if (iotcAgent != null) {
			synchronized (this) {
				// The instance lock is taken before the class lock. Any other code holding both
				// must use the same order.
				synchronized (IotcWrap.class) {
					if (iotcAgent != null) {
						return nativePortMap(iotcAgent, localPort, remotePort,
								protocol);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Clean cached lan devices and cloud servers.
	 */
	public static void cleanAll() {
		synchronized (IotcWrap.class) {
			if (servers != null)
				synchronized (servers) {
					servers.clear();
				}
			if (lanDevices != null)
				lanDevices.clear();
		}
	}

	/**
	 * Cloud server information.
	 *
	 */
	public static class ServerInfo {
		private String ip, username, password;

		/**
		 * Constructor.
		 *
		 * @param ip
		 *            server IP.
		 * @param username
		 *            server username.
		 * @param password
		 *            server password.
		 */
		public ServerInfo(String ip, String username, String password) {
			this.ip = ip;
			this.username = username;
			this.password = password;
		}

		/**
		 * @return server IP.
		 */
		public String getIp() {
			return ip;
		}

		/**
		 * @return server username.
		 */
		public String getUsername() {
			return username;
		}

		/**
		 * @return server password.
		 */
		public String getPassword() {
			return password;
		}

		@Override
		public String toString() {
			return "ServerInfo - IP[" + ip + "] U[" + username + "] P[" + password + "]";
		}
	}

	/**
	 * Discovery listener to receive lan discovery result.
	 *
	 */
	public static interface DiscoveryListener {
		public void onDiscoveryComplete(String[] uid, String[] ip);
	}

	/**
	 * Web provider can retrieve servers list and the remote SDP string.
	 *
	 */
	public static interface WebRequestsProvider {
		public ServerInfo[] getServers();

		public String getRemoteSdp(String uid, String sdp);
	}

	/**
	 * Listener interface to receive session status.
	 *
	 */
	public static interface IotcWrapListener {
		public void onStatusChanged(String status, String mode, String remote);
	}

	/*********************************************************************
	 ************************* NATIVE FUNCTIONS **************************
	 *********************************************************************/

	private native boolean nativeInit();

	private native boolean nativeDiscovery(final DiscoveryListener listener);
	private native ByteBuffer nativeConnect(String uid, String ip, String username, String password,
			final IotcWrapListener callback, final WebRequestsProvider provider);
	private native void nativeDisconnect(ByteBuffer ctx);
	private native boolean nativePortMap(ByteBuffer ctx, int localPort, int remotePort, Protocol protocol);

	static {
		try {
			System.loadLibrary("iotcjni");
		} catch (UnsatisfiedLinkError e) {
			Log.e(IotcWrap.class.getName(), "Cannot load iotc library!");
		}
		// This runs before any constructor, so the first instance always performs native
		// initialization.
		initialized = false;
	}
}
