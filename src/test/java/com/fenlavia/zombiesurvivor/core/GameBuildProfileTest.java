/*
 * Checks that GameBuildProfile trims every text field and replaces null or blank values with fixed
 * fallbacks.
 */
package com.fenlavia.zombiesurvivor.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameBuildProfileTest {

    @Test
    public void nullOrBlankFieldsTakeTheirFallbackAndOthersAreTrimmed() {
        // Whitespace of any kind, including tabs and newlines, counts as blank. The label falls
        // back to "UNKNOWN", channel and version to "unknown", and the three URL and key fields to
        // "".
        GameBuildProfile missing = new GameBuildProfile(null, " ", "\t\n", false, null, "  ", null);
        assertEquals("UNKNOWN", missing.buildLabel);
        assertEquals("unknown", missing.channel);
        assertEquals("unknown", missing.versionName);
        assertEquals("", missing.analyticsEndpoint);
        assertEquals("", missing.analyticsIngestKey);
        assertEquals("", missing.privacyPolicyUrl);

        // Only the ends are trimmed: the inner space of "RC 2" stays.
        GameBuildProfile padded = new GameBuildProfile("  RC 2 ", " play ", "  1.2  ", false,
                " https://collect.example/v1 ", " key-7 ", " https://example.org/privacy ");
        assertEquals("RC 2", padded.buildLabel);
        assertEquals("play", padded.channel);
        assertEquals("1.2", padded.versionName);
        assertEquals("https://collect.example/v1", padded.analyticsEndpoint);
        assertEquals("key-7", padded.analyticsIngestKey);
        assertEquals("https://example.org/privacy", padded.privacyPolicyUrl);
    }
}
