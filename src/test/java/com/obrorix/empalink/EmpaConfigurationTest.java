/*
 * Checks how EmpaConfiguration parses a profile, and that a saved profile counts only with a
 * signature that verifies.
 */
package com.obrorix.empalink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** The configuration profile, the licence check in front of connecting. */
@RunWith(RobolectricTestRunner.class)
public class EmpaConfigurationTest {
    private final EmpaConfiguration configuration = new EmpaConfiguration(RuntimeEnvironment.getApplication());

    @Test
    public void parseProfileReadsEveryField() {
        EmpaConfiguration.Profile profile = configuration.parseProfile("{\"header\":{\"apiKey\":\"key\",\"status\":\"valid\","
                + "\"created\":\"2026-01-02 03:04\",\"expires\":\"2027-01-02 00:00\"},"
                + "\"configuration\":{\"devices\":[\"A1B2C3\",\"a1b2c3\",\"DDEEFF\"],\"behavior\":{\"sessionLength\":3600}}}");
        assertEquals("key", profile.apiKey);
        assertEquals("valid", profile.status);
        // created and expires are parsed into Dates and compared as epoch milliseconds.
        assertEquals(1767323040000L, profile.created.getTime());
        assertEquals(1798848000000L, profile.expires.getTime());
        // Device ids are lowercased, so A1B2C3 and a1b2c3 merge into one entry.
        assertEquals(new HashSet<String>(Arrays.asList("a1b2c3", "ddeeff")), profile.deviceIds);
        assertEquals(3600, profile.sessionLength);
    }

    @Test
    public void incompleteOrBadProfileIsEmpty() {
        EmpaConfiguration.Profile empty = new EmpaConfiguration.Profile();
        // Without a configuration section the whole profile is empty, not partly filled.
        assertEquals(empty, configuration.parseProfile("{\"header\":{\"apiKey\":\"key\",\"status\":\"valid\"}}"));
        // A single unparseable timestamp empties the profile as well.
        assertEquals(empty, configuration.parseProfile("{\"header\":{\"apiKey\":\"key\",\"status\":\"valid\","
                + "\"created\":\"yesterday\",\"expires\":\"2027-01-02 00:00\"},"
                + "\"configuration\":{\"devices\":[],\"behavior\":{\"sessionLength\":1}}}"));
        // Null input gives the empty profile instead of an exception.
        assertEquals(empty, configuration.parseProfile(null));
    }

    @Test
    public void savedProfileWithoutAVerifyingSignatureIsRefused() {
        configuration.setApiKey("key");
        configuration.saveProfile(new byte[64]);
        configuration.saveSignature(new byte[256]);
        // Without a verifying signature, getDeviceIds is null and the session length is 0, the
        // values callers see when there is no profile.
        assertFalse(configuration.hasValidProfile());
        assertNull(configuration.getDeviceIds());
        assertEquals(0, configuration.getSessionLength());
    }
}
