/*
 * Stand-in for the TUTK tunnel session info passed to P2PTunnelAPIs.IP2PTunnelCallback.
 */
package com.tutk.IOTC;

public class sP2PTunnelSessionInfo {
    private int sid;

    public int getSID() {
        return sid;
    }
}
