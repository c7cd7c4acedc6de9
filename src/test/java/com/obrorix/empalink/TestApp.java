package com.obrorix.empalink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.obrorix.empalink.stubs.AndroidHost;
import com.obrorix.empalink.stubs.WristbandStandIn;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** An app as the tests run it: the manager with recording delegates, the bound service and one wristband. */
class TestApp {
    final Application app = RuntimeEnvironment.getApplication();
    final EmpaLinkBLE service = AndroidHost.registerLinkService();
    final Recorder delegates = new Recorder();
    final EmpaDeviceManager manager = new EmpaDeviceManager(app, delegates, delegates, delegates);
    final WristbandStandIn wristband = new WristbandStandIn(app, "00:11:22:33:44:55", "A1B2C3", 2, 1, 3, 4, 5, 0x1234);
    final File logsDir = new File(app.getFilesDir(), "Logs");

    TestApp() {
        AndroidHost.idle();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Signs in; with no valid profile the refused login ends in this exception on the main thread. */
    ConfigurationProfileException signIn() throws Exception {
        manager.authenticateWithAPIKey("key");
        try {
            AndroidHost.idleUntil(() -> false, 20);
        } catch (ConfigurationProfileException expected) {
            return expected;
        }
        fail("login did not end");
        return null;
    }

    /** Connects as far as the licence check lets the app, then runs the two lines behind it. */
    void connect() throws Exception {
        manager.startScanning();
        wristband.advertise(-60);
        signIn();
        try {
            manager.connectDevice(wristband.getDevice());
            fail("connected without a valid profile");
        } catch (ConfigurationProfileException expected) {
        }
        DeviceInfo info = service.getDeviceInfo(wristband.getDevice().getAddress());
        EmpaLinkCWrapper.setDeviceInfo(info.deviceId, info.hardwareRevision, info.hardwareMajor, info.hardwareMinor, info.firmwareMajor, info.firmwareMinor, info.firmwareBugfix, info.firmwareBuild, info.flags);
        service.connect(wristband.getDevice());
        wristband.acceptConnection();
    }
}
