/*
 * Stand-in for the TUTK IOTC module: version, session check and LAN search, answered from the
 * stand-in LAN (standin.lan.Lan).
 */
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import standin.lan.Lan;

public class IOTCAPIs {
    /** The codes MyApplication.strerror names IOTC_ER_INVALID_SID and IOTC_ER_CAN_NOT_FIND_DEVICE. */
    static final int ER_INVALID_SID = -14;
    static final int ER_CAN_NOT_FIND_DEVICE = -19;

    /** Fills ver[0] with the version, one byte per part (a.b.c.d). */
    public static void IOTC_Get_Version(int[] ver) {
        ver[0] = 0x01000000;
    }

    /** Fills info with the session's mode (2, LAN: the devices are local) and device address. */
    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        Lan.Device device = Lan.session(sid);
        if (device == null)
            return ER_INVALID_SID;
        info.Mode = 2;
        info.RemoteIP = ascii(device.address, 1);
        return 0;
    }

    /**
     * Lists the devices on the LAN; count[0] = how many. UID and IP are the SDK's fixed-size
     * buffers (21 and 16 bytes), padded with NUL.
     */
    public static st_LanSearchInfo[] IOTC_Lan_Search(int[] count, int timeoutMs) {
        List<Lan.Device> devices = Lan.all();
        st_LanSearchInfo[] found = new st_LanSearchInfo[devices.size()];
        for (int i = 0; i < found.length; i++) {
            Lan.Device d = devices.get(i);
            found[i] = new st_LanSearchInfo(ascii(d.uid, 21 - d.uid.length()), ascii(d.address, 16 - d.address.length()));
        }
        count[0] = found.length;
        return found;
    }

    /** The text as ASCII bytes followed by nul NUL bytes. */
    private static byte[] ascii(String text, int nul) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        return Arrays.copyOf(bytes, bytes.length + nul);
    }
}
