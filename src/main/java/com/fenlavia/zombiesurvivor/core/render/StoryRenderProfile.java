/*
 * Holds five fixed per-chapter look profiles and one shared key light direction. Callers pick a
 * profile with forChapter using chapter numbers 1 to 5, then read the public fields or the colour
 * accessors. Each colour accessor parses its hex string into a fresh Color.
 * staticLightingCanonical turns the direction and every chapter's ambient and key colours into one
 * string, and staticLightingFingerprint hashes that string to a 64-character SHA-256 hex digest.
 */
package com.fenlavia.zombiesurvivor.core.render;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Immutable visual parameters for each story chapter and the shared key light direction. */
public final class StoryRenderProfile {
    /**
     * Normalised once at class load; keyDirection hands out copies, so this shared vector is never
     * changed by callers.
     */
    private static final Vector3 KEY_DIRECTION = new Vector3(-0.38f, -0.58f, -0.72f).nor();
    /**
     * Position defines chapter number: index i is chapter i + 1, both in forChapter and in the
     * canonical string. Adding an entry widens the accepted range and changes the fingerprint.
     */
    private static final StoryRenderProfile[] CHAPTERS = new StoryRenderProfile[]{
            new StoryRenderProfile(1.08f, 1.08f, 0.96f, 0.30f, "27332c", "92aa96", "080d0b", 32f, 72f),
            new StoryRenderProfile(0.98f, 1.16f, 0.84f, 0.42f, "25272b", "bd9b8d", "0d0d11", 20f, 48f),
            new StoryRenderProfile(1.06f, 1.12f, 0.78f, 0.36f, "30312a", "c6b987", "11120e", 22f, 54f),
            new StoryRenderProfile(0.96f, 1.18f, 0.88f, 0.44f, "14272d", "82c4ce", "050d12", 17f, 42f),
            new StoryRenderProfile(1.00f, 1.20f, 0.82f, 0.46f, "211d29", "aaa0bf", "09070e", 18f, 46f)
    };

    public final float exposure;
    public final float contrast;
    public final float saturation;
    public final float aoStrength;
    public final String ambientHex;
    public final String keyHex;
    public final String clearHex;
    public final float fogNear;
    public final float fogFar;

    private StoryRenderProfile(float exposure, float contrast, float saturation, float aoStrength,
                               String ambientHex, String keyHex, String clearHex, float fogNear, float fogFar) {
        this.exposure = exposure;
        this.contrast = contrast;
        this.saturation = saturation;
        this.aoStrength = aoStrength;
        this.ambientHex = ambientHex;
        this.keyHex = keyHex;
        this.clearHex = clearHex;
        this.fogNear = fogNear;
        this.fogFar = fogFar;
    }

    public static StoryRenderProfile forChapter(int chapter) {
        // Rejects 0 and anything above the table size (6 with five entries) before the chapter - 1
        // index could go out of bounds.
        if (chapter < 1 || chapter > CHAPTERS.length) {
            throw new IllegalArgumentException("Unsupported story chapter: " + chapter);
        }
        return CHAPTERS[chapter - 1];
    }

    public Color ambientColor() {
        // A new Color is built on every call, so a caller may modify the result without touching
        // the profile.
        return Color.valueOf(ambientHex);
    }

    public Color keyColor() {
        return Color.valueOf(keyHex);
    }

    public Color clearColor() {
        return Color.valueOf(clearHex);
    }

    public static Vector3 keyDirection() {
        return new Vector3(KEY_DIRECTION);
    }

    /** Canonical input from which the static lighting fingerprint is derived. */
    public static String staticLightingCanonical() {
        StringBuilder out = new StringBuilder();
        // Raw float bits in hex record the exact direction, so any change in its last bit changes
        // the string and the fingerprint.
        out.append("story-static-light-v1|direction=")
                .append(Integer.toHexString(Float.floatToIntBits(KEY_DIRECTION.x))).append(',')
                .append(Integer.toHexString(Float.floatToIntBits(KEY_DIRECTION.y))).append(',')
                .append(Integer.toHexString(Float.floatToIntBits(KEY_DIRECTION.z)));
        // Only the ambient and key colours go in; changing exposure, contrast, saturation,
        // aoStrength, clear colour or fog leaves the fingerprint unchanged.
        for (int i = 0; i < CHAPTERS.length; i++) {
            StoryRenderProfile profile = CHAPTERS[i];
            out.append("|chapter=").append(i + 1)
                    .append(",ambient=").append(profile.ambientHex)
                    .append(",key=").append(profile.keyHex);
        }
        return out.toString();
    }

    public static String staticLightingFingerprint() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(staticLightingCanonical().getBytes(StandardCharsets.UTF_8));
            // 32 digest bytes give 64 characters; %02x pads and prints bytes unsigned, e.g. 0x0a
            // as "0a" and -1 as "ff".
            StringBuilder out = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
