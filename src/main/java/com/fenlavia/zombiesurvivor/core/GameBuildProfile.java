/*
 * Holds the immutable per-build settings: labels, whether developer tools are on, analytics
 * endpoint and key, privacy policy link and an optional sound backend, with text fields normalized
 * once in the constructor.
 */
package com.fenlavia.zombiesurvivor.core;

import com.fenlavia.zombiesurvivor.core.audio.GameSfxBackend;

public final class GameBuildProfile {
    public final String buildLabel;
    public final String channel;
    public final String versionName;
    public final boolean developerToolsEnabled;
    public final String analyticsEndpoint;
    public final String analyticsIngestKey;
    public final String privacyPolicyUrl;
    public final GameSfxBackend gameSfxBackend;

    public GameBuildProfile(String buildLabel,
                            String channel,
                            String versionName,
                            boolean developerToolsEnabled,
                            String analyticsEndpoint,
                            String analyticsIngestKey,
                            String privacyPolicyUrl) {
        // Builds without a sound backend, leaving gameSfxBackend null.
        this(buildLabel, channel, versionName, developerToolsEnabled, analyticsEndpoint,
                analyticsIngestKey, privacyPolicyUrl, null);
    }

    public GameBuildProfile(String buildLabel,
                            String channel,
                            String versionName,
                            boolean developerToolsEnabled,
                            String analyticsEndpoint,
                            String analyticsIngestKey,
                            String privacyPolicyUrl,
                            GameSfxBackend gameSfxBackend) {
        // Null or blank inputs fall back to a default and others are trimmed, so readers such as
        // PlayerAnalytics can call isBlank on these fields without null checks.
        this.buildLabel = normalized(buildLabel, "UNKNOWN");
        this.channel = normalized(channel, "unknown");
        this.versionName = normalized(versionName, "unknown");
        this.developerToolsEnabled = developerToolsEnabled;
        this.analyticsEndpoint = normalized(analyticsEndpoint, "");
        this.analyticsIngestKey = normalized(analyticsIngestKey, "");
        this.privacyPolicyUrl = normalized(privacyPolicyUrl, "");
        this.gameSfxBackend = gameSfxBackend;
    }

    /**
     * The blank analytics endpoint and key make PlayerAnalytics treat this build as unconfigured,
     * so track never queues events for it.
     */
    public static GameBuildProfile desktopDeveloper() {
        return new GameBuildProfile("DESKTOP DEV", "desktop", "desktop", true, "", "", "");
    }

    private static String normalized(String value, String fallback) {
        // For example "  beta " gives "beta", while null or "   " gives the fallback.
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
