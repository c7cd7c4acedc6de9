/*
 * Exercises sign-in and session upload against CloudStandIn, which records logins, stored sessions
 * and uploaded chunks. Each test builds a fresh TestApp, and recording a session then
 * disconnecting starts the uploads. The tests idle the host until the logs directory is empty or
 * an upload callback arrives. They then compare what the cloud stored with the dump on disk.
 */
package com.obrorix.empalink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrorix.empalink.stubs.AndroidHost;
import com.obrorix.empalink.stubs.CloudStandIn;
import com.obrorix.empalink.stubs.WristbandStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipInputStream;

/** Sign-in and upload, with the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private CloudStandIn cloud;
    private TestApp app;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStandIn();
        app = new TestApp();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Records a short session and ends it, which starts the uploads; returns its dump. */
    private File recordSession() throws Exception {
        app.connect();
        app.wristband.sendValue(WristbandStandIn.GSR, 10, 1.0f);
        app.manager.disconnect();
        // Planted dumps are named Memory_1600000000.log, so excluding the Memory_16 prefix picks
        // the dump this session wrote.
        return app.logsDir.listFiles((dir, name) -> name.endsWith(".log") && !name.startsWith("Memory_16"))[0];
    }

    private boolean uploaded() {
        // Uploaded dumps leave the logs directory, so an empty directory means every upload
        // finished.
        return app.logsDir.list().length == 0;
    }

    /** The stored record of the session that started at the given time (stand-ins of earlier tests may add others). */
    private JSONObject storedSession(String when) {
        for (JSONObject session : cloud.sessions) {
            if (session.optString("when").equals(when)) {
                return session;
            }
        }
        return null;
    }

    @Test
    public void signInIsRefusedByTheLicenceServer() throws Exception {
        try {
            // A null key is refused before any request is sent; the cloud below records only the
            // one login from app.signIn().
            app.manager.authenticateWithAPIKey(null);
            fail("signed in without a key");
        } catch (RuntimeException expected) {
            assertEquals("API key not set", expected.getMessage());
        }
        assertEquals("Login failed and you don't have a valid local configuration profile", app.signIn().getMessage());
        assertEquals(1, cloud.logins.size());
        assertEquals("key", new JSONObject(cloud.logins.get(0)).getString("api_key"));
    }

    @Test
    public void endedSessionIsUploaded() throws Exception {
        File dumpFile = recordSession();
        byte[] dump = Files.readAllBytes(dumpFile.toPath());
        assertTrue(AndroidHost.idleUntil(this::uploaded, 30));

        // Characters 7 to 16 are the ten digits after "Memory_", the value the cloud stores as the
        // session's "when".
        JSONObject session = storedSession(dumpFile.getName().substring(7, 17));
        assertEquals("a1b2c3", session.getString("device_id"));
        // Versions are joined with dots, and the firmware version ends with the build number:
        // 3.4.5.4660.
        assertEquals("2.1", session.getString("device_hardware_version"));
        assertEquals("3.4.5.4660", session.getString("device_firmware_version"));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> chunk : cloud.chunks.entrySet()) {
            if (chunk.getKey().startsWith(dumpFile.getName() + ".z")) {
                zip.write(chunk.getValue());
            }
        }
        ZipInputStream unzip = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
        assertEquals("E3Memory.dump", unzip.getNextEntry().getName());
        assertArrayEquals(dump, unzip.readAllBytes());
        assertTrue(app.delegates.has("UPLOAD_PROGRESS_UPDATE 1.0"));
        // Upload callbacks must reach the delegates on the main thread; Recorder marks any that do
        // not.
        assertFalse(app.delegates.events().stream().anyMatch(event -> event.endsWith("off the main thread")));
    }

    @Test
    public void dumpWithoutDeviceInfoIsRefusedAndKept() throws Exception {
        File shortDump = new File(app.logsDir, "Memory_1600000000.log");
        // Ten bytes are too short for the 21-byte device-info record. The upload fails with
        // UPLOAD_ERROR and the file stays.
        Files.write(shortDump.toPath(), new byte[10]);
        recordSession();
        assertTrue(AndroidHost.idleUntil(() -> app.delegates.has("UPLOAD_ERROR 1.0"), 30));
        assertTrue(shortDump.exists());
        assertNull(storedSession("1600000000"));
    }

    @Test
    public void twoDumpsAreUploadedInTurn() throws Exception {
        // The smallest dump that uploads: length byte 20, then the body, so body index n is file
        // index n + 1. The id bytes sit at 5 to 7 and version 7 sits at 20.
        byte[] record = new byte[21];
        record[0] = 20;
        record[5] = 0x0a;
        record[6] = 0x0b;
        record[7] = 0x0c;
        record[20] = 7;
        Files.write(new File(app.logsDir, "Memory_1600000000.log").toPath(), record);
        File dumpFile = recordSession();
        assertTrue(AndroidHost.idleUntil(this::uploaded, 30));
        assertEquals("0a0b0c", storedSession("1600000000").getString("device_id"));
        assertEquals("a1b2c3", storedSession(dumpFile.getName().substring(7, 17)).getString("device_id"));
    }
}
