/*
 * Exercises the device side through a TestApp wired to WristbandStandIn and the Recorder
 * delegates. It covers scanning, the guards in front of connecting, decoding of streamed packets
 * and how a session ends. Events are compared as Recorder lines. In each test the first line is
 * DISCONNECTED, recorded before anything is done.
 */
package com.obrorix.empalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.obrorix.empalink.stubs.AndroidHost;
import com.obrorix.empalink.stubs.WristbandStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Scanning, connecting, streaming and disconnecting, with the wristband stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private TestApp app;
    private Recorder delegates;
    private EmpaDeviceManager manager;
    private WristbandStandIn wristband;

    @Before
    public void setUp() {
        app = new TestApp();
        delegates = app.delegates;
        manager = app.manager;
        wristband = app.wristband;
    }

    @Test
    public void scanningReportsEachAdvertisementUntilStopped() {
        manager.startScanning();
        wristband.advertise(-60);
        wristband.advertise(-70);
        manager.stopScanning();
        // Sent after stopScanning, so it must not appear. allowed is false throughout, because no
        // profile was loaded.
        wristband.advertise(-80);
        assertEquals(Arrays.asList("DISCONNECTED", "FOUND 00:11:22:33:44:55 a1b2c3 -60 false", "FOUND 00:11:22:33:44:55 a1b2c3 -70 false"),
                delegates.events());
    }

    @Test
    public void scanningWithBluetoothOffAsksToEnableIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        manager.startScanning();
        // Index 1, right after the initial DISCONNECTED.
        assertEquals("ENABLE BLUETOOTH", delegates.events().get(1));
    }

    @Test
    public void connectGuardsRefuseAndReportDisconnected() throws Exception {
        try {
            manager.connectDevice(wristband.getDevice());
            fail("connected without an API key");
        } catch (RuntimeException expected) {
            assertEquals("API key not set", expected.getMessage());
        }
        app.signIn();
        // After a refused sign-in there is no valid profile. The attempt reports CONNECTING then
        // DISCONNECTED instead of throwing.
        manager.connectDevice(wristband.getDevice());
        assertEquals(Arrays.asList("DISCONNECTED", "CONNECTING", "DISCONNECTED", "CONNECTING", "DISCONNECTED"), delegates.events());
        // No GATT client was ever opened for the device.
        assertTrue(shadowOf(wristband.getDevice()).getBluetoothGatts().isEmpty());
    }

    @Test
    public void streamingDeliversPacketsToTheDelegates() throws Exception {
        app.connect();
        assertEquals("CONNECTED", delegates.events().get(delegates.events().size() - 1));
        assertEquals(wristband.getDevice(), manager.getActiveDevice());

        // Timestamps are sent in milliseconds and delivered in seconds: 1500 becomes 1.5.
        wristband.sendValue(WristbandStandIn.GSR, 1500, 0.25f);
        wristband.sendValue(WristbandStandIn.BVP, 1515, -12.5f);
        wristband.sendIbi(1600, 0.8f, 1);
        wristband.sendValue(WristbandStandIn.TEMP, 2000, 33.5f);
        wristband.sendAcceleration(2031, 64, -32, 1);
        wristband.sendValue(WristbandStandIn.BATTERY, 3000, 0.75f);
        wristband.sendSensorStatus(3100, 1, 1);
        // A repeated sensor status produces no callback, and the error packet only logs. That is
        // why the last eight events hold just one ON_WRIST.
        wristband.sendSensorStatus(3200, 1, 1);
        wristband.sendSensorStatus(3300, 1, 0);
        wristband.sendError(3400, "sensor fault");

        List<String> events = delegates.events();
        assertEquals(Arrays.asList("GSR 0.25 1.5", "BVP -12.5 1.515", "IBI 0.8 1.6", "TEMP 33.5 2.0", "ACC 64 -32 1 2.031",
                "BATTERY 0.75 3.0", "SENSOR GSR ON_WRIST", "SENSOR GSR NOT_ON_WRIST"), events.subList(events.size() - 8, events.size()));
        assertTrue(ShadowLog.getLogsForTag("EmpaDeviceManager").stream().anyMatch(log -> log.msg.equals("Error from device")));
    }

    @Test
    public void unknownPacketTypeIsSkipped() throws Exception {
        app.connect();
        // Type 42 yields no event and does not disturb the GSR packet after it.
        wristband.send(new byte[]{42, 0, 0, 0, 0, 1, 2, 3, 4});
        wristband.sendValue(WristbandStandIn.GSR, 10, 1.0f);
        List<String> events = delegates.events();
        assertEquals(Arrays.asList("CONNECTED", "GSR 1.0 0.01"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void disconnectEndsTheSessionAndClosesTheDump() throws Exception {
        app.connect();
        wristband.sendValue(WristbandStandIn.GSR, 10, 1.0f);
        manager.disconnect();
        assertEquals("DISCONNECTED", delegates.events().get(delegates.events().size() - 1));
        assertNull(manager.getActiveDevice());

        File[] dumps = app.logsDir.listFiles((dir, name) -> name.matches("Memory_\\d{10}\\.log"));
        assertEquals(1, dumps.length);
        byte[] dump = Files.readAllBytes(dumps[0].toPath());
        // Two records of 21 bytes: first the length-prefixed device-info body, then the GSR packet
        // with its type at index 22.
        assertEquals(42, dump.length);
        // Body index n sits at dump index n + 1: the version at 20, the first id byte 0xa1 at 5
        // and the build's high byte 0x12 at 19.
        assertEquals(7, dump[20]);
        assertEquals((byte) 0xa1, dump[5]);
        assertEquals(0x12, dump[19]);
        assertEquals(WristbandStandIn.GSR, dump[22]);

        File samples = new File(app.app.getFilesDir(), "Sessions/" + dumps[0].getName().substring(7, 17) + "/samples.csv");
        // The sample time of 10 ms is written as 0.010 seconds.
        assertEquals("GSR,0.010,1\n", new String(Files.readAllBytes(samples.toPath())));

        manager.cleanUp();
        // cleanUp unbinds the link service.
        assertEquals(1, shadowOf(app.app).getUnboundServiceConnections().size());
    }

    private boolean disconnectedSinceConnected() {
        List<String> events = delegates.events();
        // Looks only at events after the latest CONNECTED. One must exist, since lastIndexOf gives
        // -1 otherwise and subList would throw.
        return events.subList(events.lastIndexOf("CONNECTED"), events.size()).contains("DISCONNECTED");
    }

    @Test
    public void lostLinkAndMaximumLengthEndTheSession() throws Exception {
        app.connect();
        wristband.loseLink();
        assertTrue(disconnectedSinceConnected());
        assertNull(manager.getActiveDevice());

        // Reconnects through the service directly, so the manager's connect guards are not
        // involved.
        app.service.connect(wristband.getDevice());
        wristband.acceptConnection();
        assertFalse(disconnectedSinceConnected());
        // Nothing ends the session until queued work runs. Idling then ends it, which is the
        // maximum-length case in the test's name.
        AndroidHost.idle();
        assertTrue(disconnectedSinceConnected());
    }
}
