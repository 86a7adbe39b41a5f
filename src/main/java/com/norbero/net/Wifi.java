/*
 * Finds nearby access points whose names fit the app's device naming pattern, joins one as an open
 * network, and later returns the phone to the network or Wi-Fi state it had before. Each blocking
 * step registers the shared receiver for one broadcast, starts the system action, then waits up to
 * ten seconds on a zero-permit semaphore that the receiver releases when the awaited broadcast
 * arrives. connectTo records the prior SSID and whether it had to switch Wi-Fi on, and
 * restoreWifiSettings uses and resets those values, so the two work as a pair, off the UI thread.
 */
package com.norbero.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.norbero.cloud.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Wifi {
    private MyApplication myApp;
    private WifiReceiver wifiReceiver;
    private WifiManager wifiManager;
    /**
     * Starts with no permits, so each tryAcquire blocks until the receiver releases one or ten
     * seconds pass; the acquire result is not checked, so callers continue either way.
     */
    private Semaphore lock = new Semaphore(0);
    /**
     * turnOff is set when connectTo had to switch Wi-Fi on, so restoreWifiSettings switches it off
     * instead of reconnecting; restoring tells the receiver whether a connection must match the
     * device pattern or the saved previous SSID.
     */
    private boolean turnOff, restoring;
    private String previousSSID;
    private ConnectivityManager.NetworkCallback networkCallback;

    private class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Because && binds tighter than ||, this reads as scan results, or a state change
            // after which Wi-Fi is enabled; intermediate states such as enabling release nothing.
            if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) ||
                    intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION) && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                lock.release();
            } else if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo nwInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                String ssid=getConnectedSSID();
                if (NetworkInfo.State.CONNECTED.equals(nwInfo.getState()) && ssid != null) {
                    // The prefix must be followed by exactly twenty characters from A-Z, 0-9 or a
                    // comma, so nineteen or twenty-one fail; the ELKRON_CLOUD flavour swaps the
                    // prefix.
                    String expression = "^URM_[A-Z,0-9]{20}$";
                    if (myApp.getFlavour() == MyApplication.AppFlavour.ELKRON_CLOUD)
                        expression = "^ELK_[A-Z,0-9]{20}$";

                Pattern r = Pattern.compile(expression);

                // The connection info wraps the name in double quotes, e.g. "URM_...".
                Matcher m = r.matcher(ssid.replaceAll("^\"(.*)\"$", "$1"));
                // During a connect, only a device-style SSID ends the wait; during a restore, the
                // SSID must equal previousSSID, and both come from getConnectedSSID, so they share
                // the same quoting.
                if(m.matches() && !restoring) {
                    lock.release();
                }else if(restoring && ssid != null && previousSSID != null && ssid.equals(previousSSID)){
                    lock.release();
                }

                }
            }
        }
    }

    public Wifi(MyApplication myApp) {
        this.myApp = myApp;

        wifiManager = (WifiManager) myApp.getSystemService(Context.WIFI_SERVICE);

        wifiReceiver = new WifiReceiver();

        turnOff = false;
        // An empty string means "not captured yet". connectTo fills it on its first call after
        // the last restore.
        previousSSID = "";
    }

    /**
     * Returns the SSIDs from a scan that fit the flavour's pattern, or an empty array if none do.
     */
    public String[] getNorberoAps() throws Exception {
        boolean wifiWasOff = false;
        List<ScanResult> scanList;
        ArrayList<String> foundNorberoAps = new ArrayList<>();

        // The scan wait below can block for ten seconds, so the main thread is refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new Exception("Cannot execute from UI thread");
        }

        if(!wifiManager.isWifiEnabled()) {
            wifiWasOff = true;
            wifiManager.setWifiEnabled(true);
        }

        // Registered before startScan so a results broadcast that arrives quickly still releases
        // the semaphore.
        myApp.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        wifiManager.startScan();
        lock.tryAcquire(10, TimeUnit.SECONDS);

        myApp.unregisterReceiver(wifiReceiver);

        scanList = wifiManager.getScanResults();

        for (int i = 0 ; i < scanList.size() ; i++) {
            String expression = "^URM_[A-Z,0-9]{20}$";
            if (myApp.getFlavour() == MyApplication.AppFlavour.ELKRON_CLOUD)
                expression = "^ELK_[A-Z,0-9]{20}$";

            Pattern r = Pattern.compile(expression);
            // Scan results carry the bare SSID, so no quote stripping is needed here.
            Matcher m = r.matcher(scanList.get(i).SSID);
            if (m.matches()) foundNorberoAps.add(scanList.get(i).SSID);
        }

        if (wifiWasOff)
            wifiManager.setWifiEnabled(false);

        return foundNorberoAps.toArray(new String[0]);
    }

    /**
     * Joins the open network SSID (given without quotes) and returns true once its configuration
     * is found and the connect issued, even if the ten-second wait for the connection timed out;
     * false on an interrupt while enabling Wi-Fi or when the network still can't be found after
     * adding it.
     */
    public boolean connectTo(String SSID) {
        boolean wifiWasOff = false;
        boolean result = false;
        if(!wifiManager.isWifiEnabled()) {
            turnOff = true;
            wifiWasOff = true;
            // Registered before enabling so the enabled-state broadcast can't be missed; an
            // interrupt in the wait undoes the enabling and returns false.
            myApp.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            wifiManager.setWifiEnabled(true);
            try {
                lock.tryAcquire(10, TimeUnit.SECONDS);
                myApp.unregisterReceiver(wifiReceiver);
            } catch (InterruptedException e) {
                myApp.unregisterReceiver(wifiReceiver);
                wifiManager.setWifiEnabled(false);
                return result ;
            }
        }

        // Captured once until restoreWifiSettings goes back, so repeated calls keep the network the
        // phone was on before the first call.
        if (previousSSID!=null && previousSSID.equals(""))
            previousSSID = getConnectedSSID();

        WifiConfiguration wifiConfig = null;
        {
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration config : list) {
                // Configured networks keep the SSID in double quotes, hence the quoted comparison;
                // a match is rewritten as open with priority 1.
                if (config.SSID != null && config.SSID.equals("\"" + SSID + "\"")) {
                    wifiConfig = config;
                    wifiConfig.priority = 1;
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    wifiConfig.status = WifiConfiguration.Status.ENABLED;
                    wifiManager.updateNetwork(wifiConfig);
                    break;
                }
            }

            // A new entry is added and the list re-read, so the loop below finds it with its
            // assigned networkId.
            if (wifiConfig == null) {
                WifiConfiguration newConfig = new WifiConfiguration();      /* Creo una nuova configurazione Wi-Fi */
                newConfig.SSID = "\"" + SSID + "\"";
                newConfig.priority = 1;
                newConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);     /* No chiave */
                newConfig.status = WifiConfiguration.Status.ENABLED;
                wifiManager.addNetwork(newConfig);
                list = wifiManager.getConfiguredNetworks();
            }

            for (WifiConfiguration config : list) {
                if (config.SSID != null && config.SSID.equals("\"" + SSID + "\"")) {
                    wifiManager.disconnect();
                    // Passing true connects to this network and disables the other configured
                    // ones.
                    wifiManager.enableNetwork(config.networkId, true);
                    // Cleared before the receiver is registered, so connection broadcasts are
                    // checked against the device pattern rather than previousSSID.
                    restoring=false;
                    myApp.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                    wifiManager.reconnect();

                    // On Lollipop and later a Wi-Fi network request is also filed; its callback
                    // does nothing and stays registered until the next connectTo replaces it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        ConnectivityManager cm = (ConnectivityManager) myApp.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkRequest.Builder builder = new NetworkRequest.Builder();
                        //set the transport type do WIFI
                        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                        // One request at a time: the previous connect's request is released.
                        if (networkCallback != null)
                            cm.unregisterNetworkCallback(networkCallback);
                        networkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                            }
                        };
                        cm.requestNetwork(builder.build(), networkCallback);
                    }

                    try {
                        lock.tryAcquire(10, TimeUnit.SECONDS);
                        myApp.unregisterReceiver(wifiReceiver);
                    } catch (InterruptedException e) {
                        myApp.unregisterReceiver(wifiReceiver);
                    }

                    result = true;
                    return result;
                }
            }
        }

        if (wifiWasOff)
            wifiManager.setWifiEnabled(false);

        return result;
    }
    /**
     * Returns the SSID in the form the connection info gives it, or null when there is no
     * connection info.
     */
    public String getConnectedSSID()
    {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid =  null;
        if (wifiInfo != null)
        {
            ssid =  wifiInfo.getSSID();
        }

        return ssid;
    }

    /**
     * Undoes connectTo: if Wi-Fi was already on, rejoins previousSSID, waits up to ten seconds and
     * returns false only when no configured network matches; if connectTo turned Wi-Fi on,
     * switches it off and returns true. Both success paths reset previousSSID so the next
     * connectTo captures the current network again.
     */
    public boolean restoreWifiSettings() {
        boolean result=true;
        if (!turnOff) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {}

            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration config : list) {
                // previousSSID normally already carries quotes from the connection info and
                // matches the second test; the first covers a bare value.
                if (config.SSID != null && ( config.SSID.equals("\"" + previousSSID + "\"") || config.SSID.equals(""+previousSSID + "") )) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(config.networkId, true);
                    restoring = true;
                    myApp.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                    wifiManager.reconnect();

                    try {
                        lock.tryAcquire(10, TimeUnit.SECONDS);
                        myApp.unregisterReceiver(wifiReceiver);
                    } catch (InterruptedException e) {
                        myApp.unregisterReceiver(wifiReceiver);
                    }
                    previousSSID = "";
                    return result;
                }
            }
            result=false;
        } else {
            wifiManager.setWifiEnabled(false);
            turnOff = false;
            previousSSID = "";
        }

        return result;
    }

    public boolean isWifiEnabled() {
        return wifiManager!= null && wifiManager.isWifiEnabled();
    }
}
