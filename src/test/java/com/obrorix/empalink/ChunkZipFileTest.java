/*
 * Checks that chunkZipFile splits a temporary zip into numbered pieces that join back into the
 * same bytes, and that it removes the temporary file.
 */
package com.obrorix.empalink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ChunkZipFileTest {

    @Test
    public void chunksJoinedInOrderAreTheZip() throws Exception {
        Class.forName(EmpaDeviceManager.class.getName()); // loads the native core
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        byte[] zip = new byte[2500];
        // The fixed seed gives the same 2500 bytes on every run. With a chunk size of 1000 they
        // must come out as .z01, .z02 and .z03, each at most 1000 bytes.
        new Random(1).nextBytes(zip);
        File tmp = new File(dir, "Memory_1700000000.log_tmp.zip");
        Files.write(tmp.toPath(), zip);

        EmpaLinkCWrapper.chunkZipFile(tmp.getPath(), 1000, dir.getPath(), "Memory_1700000000.log");

        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (String name : new String[]{"z01", "z02", "z03"}) {
            byte[] chunk = Files.readAllBytes(new File(dir, "Memory_1700000000.log." + name).toPath());
            assertTrue(chunk.length <= 1000);
            joined.write(chunk);
        }
        assertArrayEquals(zip, joined.toByteArray());
        // Exactly three chunk files, with none beyond .z03.
        assertEquals(3, dir.list((d, name) -> name.contains(".z")).length);
        assertFalse(tmp.exists());
    }
}
