/*
 * Stand-in for the TUTK IOTC LAN search entry that IOTCAPIs.IOTC_Lan_Search returns.
 */
package com.tutk.IOTC;

public class st_LanSearchInfo {
    public byte[] UID;
    public byte[] IP;

    st_LanSearchInfo(byte[] uid, byte[] ip) {
        UID = uid;
        IP = ip;
    }
}
