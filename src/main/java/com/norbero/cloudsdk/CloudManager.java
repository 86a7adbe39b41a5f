/*
 * Keeps one process-wide registry of cloud devices keyed by UID, creates Camera or Nvr instances,
 * lists and deletes them, and runs LAN discovery across three tunnel back ends. A 1000-permit
 * semaphore coordinates these calls with reset. Create, delete and discovery each take one permit
 * with tryAcquire and give it back. Reset takes all the permits, disconnects every device, and
 * only deinitialize returns the permits, once each device reports DISCONNECTED. getInstance builds
 * the singleton and plugs an adapter into IotcWrap that forwards server-list and SDP requests to
 * the provider set by setWebRequestsProvider.
 */
package com.norbero.cloudsdk;

import android.os.AsyncTask;
import android.util.Log;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.st_LanSearchInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudManager {
	/**
	 * Permit count that reset must take all at once: any call holding a single permit delays
	 * reset, and while reset holds them every tryAcquire fails.
	 */
	private static final int TOKENS = 1000;
	private static CloudManager me;
	private WebRequestsProvider webRequestsProvider;
	/**
	 * Wrapped so that each get, put and remove locks the map; iterating it still needs an explicit
	 * lock on the map, as listDevices takes.
	 */
	private Map<String, CloudDevice> devices = Collections.synchronizedMap(new HashMap<String, CloudDevice>());
	private Semaphore resetSem = new Semaphore(TOKENS);

	public static interface WebRequestsProvider {
		public String getServers();
		public String getRemoteSdp(String uid, String localSdp);
	}

	public static interface DiscoveryListener {
		public void onDiscoveryComplete(Map<String, String> list);
	}

	public static interface DisconnectListener {
		public void onDisconnect();
	}

	static {
		// Each native library is loaded on its own, and a missing one is only logged, so the class
		// still loads when one is absent.
		try{
			System.loadLibrary("ff");
		}catch(UnsatisfiedLinkError ule){
			Log.e("MainActivity", "loadLibrary(ff): " + ule.getMessage());
		}
		try{
			System.loadLibrary("P2PTunnelAPIs");
		}catch(UnsatisfiedLinkError ule){
			Log.e("MainActivity", "loadLibrary(P2PTunnelAPIs): " + ule.getMessage());
		}
		try{
			System.loadLibrary("aac-encoder");
		}catch(UnsatisfiedLinkError ule){
			Log.e("MainActivity", "loadLibrary(aac-encoder): " + ule.getMessage());
		}
		try{
			System.loadLibrary("t2u");
		}catch(UnsatisfiedLinkError ule){
			Log.e("MainActivity", "loadLibrary(t2u): " + ule.getMessage());
		}
		try{
			System.loadLibrary("weiwei");
		}catch(UnsatisfiedLinkError ule){
			Log.e("MainActivity", "loadLibrary(weiwei): " + ule.getMessage());
		}
	}

	private CloudManager() {
	}

	public static void setBView(boolean b) {
		Camera.setBView(b);
	}

	/**
	 * Builds the singleton lazily under the class lock. The IotcWrap adapter is installed only on
	 * this first call and reads me.webRequestsProvider at each request, so a provider set later is
	 * still picked up.
	 */
	public static synchronized CloudManager getInstance() {
		if (me == null) {
			me = new CloudManager();
			IotcWrap.setWebRequestsProvider(new IotcWrap.WebRequestsProvider() {
				@Override
				public IotcWrap.ServerInfo[] getServers() {
					CloudManager.WebRequestsProvider requestsProvider = me.webRequestsProvider;
					IotcWrap.ServerInfo servers[] = null;

					// With no provider set, null is returned.
					if (requestsProvider != null) {
						String serversStr = requestsProvider.getServers();

						try {
							// Expects a JSON array of objects with srv_ip, srv_username and
							// srv_psw; if parsing throws, for a missing key or a malformed entry,
							// the whole result is null rather than a partial array.
							JSONArray jsonServersList = new JSONArray(serversStr);
							servers = new IotcWrap.ServerInfo[jsonServersList.length()];
							JSONObject jsonServer;
							for (int i = 0; i < jsonServersList.length(); i++) {
								jsonServer = jsonServersList.getJSONObject(i);
								servers[i] = new IotcWrap.ServerInfo(jsonServer.getString("srv_ip"),
										jsonServer.getString("srv_username"),
										jsonServer.getString("srv_psw"));
							}
						} catch (NullPointerException | JSONException e) {
							servers = null;
						}
					}

					return servers;
				}

				@Override
				public String getRemoteSdp(String uid, String localSdp) {
					String ret = null;
					CloudManager.WebRequestsProvider requestsProvider = me.webRequestsProvider;

					if (requestsProvider != null) {
						ret = requestsProvider.getRemoteSdp(uid, localSdp);
					}

					// Never hands null back to IotcWrap: a missing provider or a null answer
					// becomes an empty string.
					return (ret != null ? ret : "");
				}
			});
		}

		return me;
	}

	// metodo usato per retrocompatibilità e che non permette di utilizzare NVR
	@Deprecated
	public Device createDevice(String uid, Device.DeviceType deviceType, String password, String name, String desc, String position, int defaultStream, Device.StateChangeListener listener) {
		// deviceType is ignored here, so a Camera is always built. Returns null when uid is null
		// or reset holds the permits, and returns the already registered device unchanged when the
		// UID is known.
		CloudDevice dev = null;

		if (resetSem.tryAcquire()) {
			if (uid != null) {
				dev = devices.get(uid);
				if (dev == null) {
					dev = new Camera(
							uid,
							password,
							Device.State.LOADING,
							name,
							desc,
							position,
							defaultStream,
							true,
							true,
							false,
							true,
							true,
							CloudDevice.NotificationMode.OFF,
							true,
							true,
							listener);
					// put returns any device stored for the same UID since the get above; that
					// device is disconnected so only the new one stays registered.
					CloudDevice oldDev = devices.put(uid, dev);
					if (oldDev != null) {
						oldDev.disconnect();
					}

					resetSem.release();
				} else {
					resetSem.release();
				}
			} else {
				resetSem.release();
			}
		}

		return dev;
	}

	/**
	 * Chooses the class from deviceType: CLOUD_NVR builds an Nvr with final flag false,
	 * CLOUD_NVR900 one with true, and any other value, null included, a Camera, which does not
	 * receive port. Null returns and reuse of a known UID work as in the deprecated overload.
	 */
	public Device createDevice(String uid, Device.DeviceType deviceType, String password, int port, String name, String desc, String position, int defaultStream, Device.DeviceListener listener) {
		CloudDevice dev = null;

		// Every branch below releases the permit taken here; a failed tryAcquire skips both the
		// work and the release.
		if (resetSem.tryAcquire()) {
			if (uid != null) {
				dev = devices.get(uid);
				if (dev == null) {
                    if (deviceType == Device.DeviceType.CLOUD_NVR) {
                        dev = new Nvr(
                                uid,
                                password,
                                port,
                                name,
                                desc,
                                position,
                                defaultStream,
                                true,
                                true,
                                false,
                                "",
                                true,
                                true,
                                CloudDevice.NotificationMode.OFF,
                                true,
                                listener,
                                false);
                    } else if (deviceType == Device.DeviceType.CLOUD_NVR900) {
					dev = new Nvr(
							uid,
							password,
							port,
							name,
							desc,
							position,
							defaultStream,
							true,
							true,
							false,
							"",
							true,
							true,
							CloudDevice.NotificationMode.OFF,
							true,
							listener,
							true);
				} else {
					dev = new Camera(
							uid,
							password,
							Device.State.LOADING,
							name,
							desc,
							position,
							defaultStream,
							true,
							true,
							false,
							true,
							true,
							CloudDevice.NotificationMode.OFF,
							true,
							true,
							listener);
					}

					CloudDevice oldDev = devices.put(uid, dev);
					if (oldDev != null) {
						oldDev.disconnect();
					}

					resetSem.release();
				} else {
					resetSem.release();
				}
			} else {
				resetSem.release();
			}
		}

		return dev;
	}

	public Device getDevice(String uid) {
		return (uid != null ? devices.get(uid) : null);
	}

	/**
	 * Returns a snapshot array; the lock on the map is needed because toArray iterates its values.
	 */
	public Device[] listDevices() {
		Device dev[] = null;

		synchronized(devices) {
			dev = devices.values().toArray(new CloudDevice[0]);
		}

		return dev;
	}

	/**
	 * Returns true only when a device was registered for uid; it is removed from the map before
	 * disconnect is called, so getDevice no longer finds it.
	 */
	public boolean deleteDevice(String uid) {
		boolean ret = false;

		if (resetSem.tryAcquire()) {
			if (uid != null) {
				CloudDevice dev = devices.remove(uid);

				if (dev != null) {
					dev.disconnect();
					ret = true;
					resetSem.release();
				} else {
					resetSem.release();
				}
			} else {
				resetSem.release();
			}
		}

		return ret;
	}

	/**
	 * Shuts down the WeiWei and TUTK tunnel agents, then returns all permits taken by reset before
	 * notifying the listener, so calls made from onDisconnect already find permits available.
	 */
	private void deinitialize(final DisconnectListener disconnectListener) {
		WeiWeiTunnelWrap.getAgent();
		WeiWeiTunnelWrap.tunnelAgentDeinitialize();
		TUTKTunnelWrap.P2PTunnelAgentDeInitialize();

		resetSem.release(TOKENS);

		if (disconnectListener != null) {
			disconnectListener.onDisconnect();
		}
	}

	/**
	 * Runs on an AsyncTask because acquireUninterruptibly blocks until every running create,
	 * delete or discovery has released its permit. The map is cleared before the disconnects, so
	 * getDevice and listDevices find nothing during shutdown.
	 */
	public void reset(final DisconnectListener disconnectListener) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				resetSem.acquireUninterruptibly(TOKENS);
				Device devices[] = listDevices();
				CloudManager.this.devices.clear();

				if (devices.length == 0) {
					deinitialize(disconnectListener);
				} else {
					// Counts devices still to disconnect. For example, with three devices the
					// third DISCONNECTED callback brings it from 1 to 0 and runs deinitialize;
					// null entries count down at once, and other states do not count.
					final AtomicInteger devicesLeft = new AtomicInteger(devices.length);
					for (Device dev : devices) {
						if (dev != null) {
							// Replaces any StateChangeListener the caller had set on the device.
							dev.setStateChangeListener(new Device.StateChangeListener() {
								@Override
								public void onStateChanged(Device dev, Device.State state) {
									if (state == Device.State.DISCONNECTED && devicesLeft.decrementAndGet() == 0) {
										deinitialize(disconnectListener);
									}
								}
							});
							((CloudDevice)dev).disconnect();
						} else {
							if (devicesLeft.decrementAndGet() == 0) {
								deinitialize(disconnectListener);
							}
						}
					}
				}

				return null;
			}
		}.execute();
	}

	public void setWebRequestsProvider(final WebRequestsProvider provider) {
		webRequestsProvider = provider;
	}

    /**
     * Does nothing with a null listener. Otherwise it runs on a new thread and calls the listener
     * once: at once with an empty map if reset holds the permits, else after all three searches.
     */
    public void discovery(final DiscoveryListener listener) {
    	// Synchronized because the IotcWrap callback may write from another thread while this
    	// thread adds the WeiWei and TUTK results; a UID found by several searches keeps the IP of
    	// the last put.
    	final Map<String, String> results = Collections.synchronizedMap(new HashMap<String, String>());

    	if (listener != null) {
        	new Thread() {
				@Override
				public void run() {
					if (!resetSem.tryAcquire()) {
						listener.onDiscoveryComplete(results);
					} else {
						// results conterrà i risultati di tutti i discovery cumulativamente
	                    final Semaphore sem = new Semaphore(0);

	                    // Started first so its search overlaps the WeiWei and TUTK searches below;
	                    // its callback releases sem, which the wait at the end picks up.
	                    new IotcWrap().discovery(new IotcWrap.DiscoveryListener() {
	                        @Override
	                        public void onDiscoveryComplete(String[] uids, String[] ips) {
	                        	for (int i = 0; i < uids.length; ++i) {
	                        		results.put(uids[i], ips[i]);
	                        	}

	                            sem.release();
	                        }
	                    });

	                    // discovery anche con il WeiWei
	                    WeiWeiTunnelWrap.SearchResult[] wwResults = WeiWeiTunnelWrap.lanSearch();

	                    for (int i = 0; i < wwResults.length; ++i) {
	                    	results.put(wwResults[i].getUid(), wwResults[i].getIp());
	                    }

	                    // discovery mediante metodi offerti dal TUTK
	    				TUTKTunnelWrap.P2PTunnelAgentInitialize(300);

	    				// numCamFound is a one-element array that the native search fills with the
	    				// number of entries found, and that number bounds the loop instead of
	    				// lanSearchInfo.length.
	    				int[] numCamFound = new int[1];
	    				st_LanSearchInfo[] lanSearchInfo = IOTCAPIs.IOTC_Lan_Search(numCamFound, 2000);

	    				String iotcSearchUID, iotcSearchIP;
	    				for(int i = 0; i < numCamFound[0]; ++i) {
	    					iotcSearchUID = "";
	    					iotcSearchIP = "";

	    					for(int j = 0; j < lanSearchInfo[i].UID.length && lanSearchInfo[i].UID[j] != 0; ++j) {
	    						// Each byte becomes one char, up to the zero padding of the array.
	    						iotcSearchUID += (char)lanSearchInfo[i].UID[j];
	    					}

	    					for(int j = 0; j < lanSearchInfo[i].IP.length && lanSearchInfo[i].IP[j] != 0; ++j) {
	    						iotcSearchIP += (char)lanSearchInfo[i].IP[j];
	    					}

	    					results.put(iotcSearchUID, iotcSearchIP);
	    				}

	                	// attendo al più 10 secondi nel caso iotcmanagement non risponda per qualche motivo
	                	try{
	                    	// The return value is ignored, and so is an interruption: the listener
	                    	// then gets whatever the other two searches found.
	                    	sem.tryAcquire(10, TimeUnit.SECONDS);
	                    }catch(InterruptedException ie) {}

	                    // The permit is returned before the callback, so a reset waiting on it is
	                    // not held up by listener work.
	                    resetSem.release();
	                    listener.onDiscoveryComplete(results);
					}
				}
        	}.start();
    	}
    }
}
