/*
 * Stand-in for the TUTK RDT module: the version the app logs.
 */
package com.tutk.IOTC;

public class RDTAPIs {
    public static int RDT_GetRDTApiVer() {
        return 0x01000000;
    }
}
