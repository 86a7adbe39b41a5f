/*
 * Drives CloudManager directly, with no activity: one test creates a device of each DeviceType,
 * then lists, discovers, raises an alarm, deletes one device and resets the rest. A single
 * listener records each device's latest state by UID and every alarm type. The WebRequestsProvider
 * forwards the server-list and SDP requests to the app's HTTPS client and returns null on any
 * exception. Each test calls Stage.begin itself, and tearDown ends the stage.
 */
package com.norbero.cloudsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbero.testing.Stage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.camera.CameraServer;

/**
 * The SDK's device manager: a device of each type, the list, discovery, alarms, delete and reset.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudManagerTest {
    private static final String CAMERA = "CAMAAAAAAAAAAAAAAAA3", NVR = "NVRAAAAAAAAAAAAAAAA3", NVR900 = "NVR900AAAAAAAA3";

    @After
    public void tearDown() throws Exception {
        Stage.end();
    }

    @Test
    public void devicesOfEachTypeConnectAreFoundAndGo() throws Exception {
        Stage.begin();
        Stage.login();
        CameraServer camera = Stage.camera(CAMERA, "127.0.0.62", "1234");
        // Both NVRs listen on port 9000 with PIN 1234, as the createDevice calls below expect.
        Stage.nvr(NVR, "127.0.0.63", 9000, "1234", 4);
        Stage.nvr(NVR900, "127.0.0.64", 9000, "1234", 4);
        CloudManager manager = CloudManager.getInstance();
        manager.setWebRequestsProvider(new CloudManager.WebRequestsProvider() {
            @Override
            public String getServers() {
                try {
                    return Stage.app().getHttpsClient().cloudIotcGetServers();
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public String getRemoteSdp(String uid, String localSdp) {
                try {
                    return Stage.app().getHttpsClient().cloudIotcConnect(uid, localSdp);
                } catch (Exception e) {
                    return null;
                }
            }
        });
        // Both collections are safe for concurrent use, because the listener fills them while the
        // test reads them.
        final Map<String, Device.State> states = new ConcurrentHashMap<>();
        final List<Integer> alarms = new CopyOnWriteArrayList<>();
        Device.DeviceListener listener = new Device.DeviceListener() {
            @Override
            public boolean onStateChanged(Device dev, int streamId, Device.State newState) {
                states.put(dev.getUID(), newState);
                return true;
            }

            @Override
            public boolean onAlarm(Device dev, int streamId, int alarmType) {
                alarms.add(alarmType);
                return true;
            }
        };
        // types[i] pairs each UID with the DeviceType of the same position in declaration order,
        // so uids must follow the enum's order, as the tlc, nvr, nvr-iotc assertion shows.
        Device.DeviceType[] types = Device.DeviceType.values();
        String[] uids = {CAMERA, NVR, NVR900};
        for (int i = 0; i < uids.length; i++)
            manager.createDevice(uids[i], types[i], "1234", 9000, uids[i], "", "", 0, listener);
        // Waits until all three devices have reported a state and none is still LOADING.
        Stage.waitFor("three devices ready", () -> states.size() == 3 && !states.containsValue(Device.State.LOADING));
        Map<String, String> kinds = new HashMap<>();
        for (Device d : manager.listDevices())
            kinds.put(d.getUID(), ((CloudDevice) d).getDeviceType() + " " + d.getState());
        assertEquals(3, kinds.size());
        assertEquals(Arrays.asList("tlc READY", "nvr READY", "nvr-iotc READY"),
                Arrays.asList(kinds.get(CAMERA), kinds.get(NVR), kinds.get(NVR900)));

        final Map<String, String> found = new ConcurrentHashMap<>();
        // Discovery hands back a map from UID to address; the test checks the camera and NVR900
        // entries.
        manager.discovery(list -> found.putAll(list));
        Stage.waitFor("the discovery", () -> found.size() == 3);
        assertEquals("127.0.0.62", found.get(CAMERA));
        assertEquals("127.0.0.64", found.get(NVR900));

        camera.raiseAlarm(1);
        // Exactly one alarm, of type 1.
        Stage.waitFor("the alarm", () -> alarms.equals(Arrays.asList(1)));

        // Deleting reports DISCONNECTED for the camera and leaves two devices listed.
        assertTrue(manager.deleteDevice(CAMERA));
        assertEquals(Device.State.DISCONNECTED, states.get(CAMERA));
        assertEquals(2, manager.listDevices().length);
        final boolean[] done = new boolean[1];
        // A one-element array so the lambda can set the flag.
        manager.reset(() -> done[0] = true);
        Stage.waitFor("the reset", () -> done[0]);
        // The reset empties the list and disconnects both NVRs.
        assertEquals(0, manager.listDevices().length);
        assertEquals(Device.State.DISCONNECTED, states.get(NVR));
        assertEquals(Device.State.DISCONNECTED, states.get(NVR900));
    }

    @Test
    public void anNvrThatCannotConnectTellsNoMode() throws Exception {
        Stage.begin();
        // The UID belongs to no NVR server, so the device ends in ERROR, and its mode string then
        // starts with "ND ".
        Stage.add("NVRUNKNOWNAAAAAAAAA3", "nvr", "1234", 9000, Device.State.ERROR);
        assertTrue(Stage.app().getDevice("NVRUNKNOWNAAAAAAAAA3").getMode().startsWith("ND "));
    }
}
