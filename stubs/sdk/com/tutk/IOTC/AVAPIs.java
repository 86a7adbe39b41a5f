/*
 * Stand-in for the TUTK AV module: the members the app calls, over the stand-in LAN (standin.lan.Lan).
 */
package com.tutk.IOTC;

public class AVAPIs {
    private static int channels;

    public static int avGetAVApiVer() {
        return 0x01000000;
    }

    /** Returns how many AV channels may be open at once. */
    public static int avInitialize(int maxChannels) {
        channels = maxChannels;
        return channels;
    }

    public static int avDeInitialize() {
        channels = 0;
        return 0;
    }
}
