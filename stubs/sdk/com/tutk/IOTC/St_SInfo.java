/*
 * Stand-in for the TUTK IOTC session info that IOTCAPIs.IOTC_Session_Check fills.
 */
package com.tutk.IOTC;

public class St_SInfo {
    /** 0 P2P, 1 relay, 2 LAN. */
    public byte Mode;
    /** The device address, NUL-terminated ASCII. */
    public byte[] RemoteIP = new byte[17];
}
