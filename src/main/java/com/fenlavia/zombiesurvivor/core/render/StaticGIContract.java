package com.fenlavia.zombiesurvivor.core.render;

/** Static GI map layout and strength constants. */
public final class StaticGIContract {
    /**
     * The map spans 33 world units on x and 23 on map y.
     */
    public static final int MAP_WIDTH = 48;
    public static final int MAP_HEIGHT = 32;
    public static final float MIN_X = -16.5f;
    public static final float MAX_X = 16.5f;
    public static final float MIN_MAP_Y = -11.5f;
    public static final float MAX_MAP_Y = 11.5f;
    /** Maps shader GI samples from RGBA8's 0..1 range to 0..2. */
    public static final float RGB_ENCODING_SCALE = 2.0f;
    /**
     * This is the reciprocal of RGB_ENCODING_SCALE (2.0 × 0.5 = 1). Change both together.
     */
    public static final float RGB_DECODE_SCALE = 0.5f;
    public static final float ARTISTIC_BOUNCE_GAIN = 1.5f;
    public static final float RUNTIME_INDIRECT_STRENGTH = 0.75f;
    public static final float RUNTIME_AO_STRENGTH = 0.18f;

    private StaticGIContract() {}
}
