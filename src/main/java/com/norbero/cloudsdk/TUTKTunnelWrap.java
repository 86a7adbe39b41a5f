package com.norbero.cloudsdk;

import android.util.Log;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.RDTAPIs;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

/**
 * static class wrapping P2P Tunnel APIs.
 *
 * Multi-thread locking is performed on agent initialization and release.
 */
public class TUTKTunnelWrap {
    private static String TAG = "TUTK Tunnel Wrapper";

    private static volatile P2PTunnelAPIs agent = null;

    /**
     * Inizializza la libreria proprieria per la comunica con la camera.
     *
     * @param maxConnectionAllowed numero massimo di connessioni supportate
     * @return 0 se l'inizializzazione va a buon fine, altrimenti un codice di errore
     */
    public static int P2PTunnelAgentInitialize(int maxConnectionAllowed) {
        int ret = 0;
        // Double-checked: the outer test skips the lock once an agent exists. The inner test,
        // under the class lock, lets only one thread build it.
        if (agent == null) {
            synchronized(TUTKTunnelWrap.class) {
                if (agent == null) {
                    // IOTC_Get_Version fills slot 0 of this out-array. The other APIs return their
                    // version directly, so the same slot is reused.
                    int[] version = new int[1];
                    IOTCAPIs.IOTC_Get_Version(version);
                    if (version != null && version.length > 0)
                        Log.i(TAG, "IOTCAPI v." +
                                ((version[0] >> 24) & 0xFF) + "." +
                                ((version[0] >> 16) & 0xFF) + "." +
                                ((version[0] >> 8) & 0xFF) + "." +
                                (version[0] & 0xFF));
                    version[0] = AVAPIs.avGetAVApiVer();
                    Log.i(TAG, "AVAPI v." +
                            ((version[0] >> 24) & 0xFF) + "." +
                            ((version[0] >> 16) & 0xFF) + "." +
                            ((version[0] >> 8) & 0xFF) + "." +
                            (version[0] & 0xFF));
                    version[0] = RDTAPIs.RDT_GetRDTApiVer();
                    Log.i(TAG, "RDTAPI v." +
                            ((version[0] >> 24) & 0xFF) + "." +
                            ((version[0] >> 16) & 0xFF) + "." +
                            ((version[0] >> 8) & 0xFF) + "." +
                            (version[0] & 0xFF));
                    version[0] = P2PTunnelAPIs.P2PTunnel_Version();
                    Log.i(TAG, "TunnelAPI v." +
                            ((version[0] >> 24) & 0xFF) + "." +
                            ((version[0] >> 16) & 0xFF) + "." +
                            ((version[0] >> 8) & 0xFF) + "." +
                            (version[0] & 0xFF));
                    P2PTunnelAPIs newAgent = new P2PTunnelAPIs(new TUTKTunnelListener());
                    ret = newAgent.P2PTunnelAgentInitialize(maxConnectionAllowed);
                    // -30007: tunnel agent already initialized. A negative AV result is the error
                    // returned.
                    if (ret == -30007 || ret == 0) {
                        int av = AVAPIs.avInitialize(maxConnectionAllowed);
                        ret = av < 0 ? av : 0;
                    }
                    // The agent is kept only once both are initialized, so a failure is tried
                    // again by the next call.
                    if (ret == 0)
                        agent = newAgent;
                }
            }
        }
        // -30007 (already initialized) counts as success, so callers see 0. When an agent already
        // existed, ret was never changed and is 0 as well.
        if (ret == -30007 || ret == 0)
            ret = 0;
        return ret;
    }

    /**
     * Rilascia la libreria proprietaria di comunicazione.
     */
    public static void P2PTunnelAgentDeInitialize() {
        if (agent != null) {
            synchronized(TUTKTunnelWrap.class) {
                if (agent != null) {
                    // Release runs in reverse of setup: the AV API goes first, then the tunnel
                    // agent.
                    AVAPIs.avDeInitialize();
                    agent.P2PTunnelAgentDeInitialize();
                    // Clearing agent lets a later initialize build a fresh one.
                    agent = null;
                }
            }
        }
    }

    /**
     * Connette alla camera specificata.
     *
     * @param UID camera UID
     * @return codice di connessione: identificativo della connessione alla camera in caso di successo, oppure un codice di errore negativo
     */
    public static int P2PTunnelAgentConnect(String UID) {
        // agent is read once into a local, so a concurrent deinitialize between the null test and
        // the call cannot null it mid-use.
        P2PTunnelAPIs ag = agent;
        int ret = -1;
        if (ag != null) {
            String identifier = "Tutk.com";
            String siteId = "P2P Platform";
            // both auth fields are NUL-padded to 64 characters
            if (identifier.length() < 64) {
                for (int i = 0; identifier.length() < 64; i++) {
                    identifier += '\0';
                }
            }
            if (siteId.length() < 64) {
                for (int i = 0; siteId.length() < 64; i++) {
                    siteId += '\0';
                }
            }
            // Both parts are 64 characters, all single-byte, so the buffer is 128 bytes and its
            // length is passed alongside it.
            byte[] password = (identifier + siteId).getBytes();
            int[] err = new int[1];
            ret = ag.P2PTunnelAgent_Connect(UID, password, password.length, err);
        }
        return ret;
    }

    /**
     * Cancella una richiesta di connessione alla camera specificata.
     *
     * @param UID camera UID
     * @return -1 se l'agente non è inizializzato, altrimenti il risultato della libreria
     */
    public static int P2PTunnelAgentStopConnect(String UID) {
        P2PTunnelAPIs ag = agent;
        int ret = -1;
        if (ag != null) {
            ret = ag.P2PTunnelAgent_Connect_Stop(UID);
        }
        return ret;
    }

    /**
     * Disconnette una connessione precedentemente stabilita.
     *
     * @param sid identificativo di connessione
     * @return -1 se fallisce, altrimenti il risultato della libreria
     */
    public static int P2PTunnelAgentDisconnect(int sid) {
        P2PTunnelAPIs ag = agent;
        int ret = -1;
        // A negative sid is an error code from connect. It returns -1 without reaching the
        // library.
        if (ag != null && sid >= 0) {
            ret = ag.P2PTunnelAgent_Disconnect(sid);
        }
        return ret;
    }

    /**
     * Crea una mappa di porte fra un stream tunnellato e una specifica porta remota.
     *
     * @param sid identificativo di connessione
     * @param localPort porta locale
     * @param remotePort porta remota
     * @return con valori maggiori di zero restituisce l'indice della mappa,
     *         con valori negativi restituisce un codice di errore
     */
    public static int P2PTunnelAgentPortMapping(int sid, int localPort, int remotePort) {
        P2PTunnelAPIs ag = agent;
        int ret = -1;
        // Both ports must be in 1..65535. Anything else returns -1 without calling the library.
        if (ag != null && sid >= 0 && localPort > 0 && localPort < 65536 && remotePort > 0 && remotePort < 65536) {
            ret = ag.P2PTunnelAgent_PortMapping(sid, localPort, remotePort);
        }
        return ret;
    }

    /**
     * Rimuove una mappa di porte precedentemente stabilita
     *
     * @param index indice della mappa
     */
    public static void P2PTunnelAgentStopPortMapping(int index) {
        P2PTunnelAPIs ag = agent;
        // A negative index is an error code from PortMapping and is ignored.
        if (ag != null && index >= 0) {
            ag.P2PTunnelAgent_StopPortMapping(index);
        }
    }

    /**
     * The connection of a session that IOTC_Session_Check described. Session modes 0, 1 and 2
     * correspond to P2P, relay and LAN. Any other mode is reported as UNKNOWN.
     */
    static Device.ConnectionType connectionType(St_SInfo sInfo) {
        switch (sInfo.Mode) {
            case 0:
                return Device.ConnectionType.P2P;
            case 1:
                return Device.ConnectionType.RELAY;
            case 2:
                return Device.ConnectionType.LAN;
            default:
                return Device.ConnectionType.UNKNOWN;
        }
    }

    /**
     * RemoteIP is a zero-terminated byte array. It is copied one byte at a time as characters
     * until the first zero.
     */
    static String remoteIp(St_SInfo sInfo) {
        String myip = "";
        for (int i = 0; i < sInfo.RemoteIP.length && sInfo.RemoteIP[i] != 0; i++)
            myip += (char) sInfo.RemoteIP[i];
        return myip;
    }

    /**
     * Tunnel status and session changes are only logged. Nothing is reported back to callers.
     */
    private static class TUTKTunnelListener implements P2PTunnelAPIs.IP2PTunnelCallback {

        @Override
        public void onTunnelStatusChanged(int nErrCode, int nSID) {
            Log.w(TAG, "Tunnel sid[" + nSID + "] status changed " + nErrCode);
        }

        @Override
        public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo obj) {
            Log.w(TAG, "Tunnel session info changed " + obj.getSID());
        }
    }

}
