/*
 * Gathers the fixed identifiers, world bounds, texture resolution and baking limits for the
 * path-traced GI asset set, plus two lists of labels: the static light sources baked in and the
 * dynamic or display stages left out. Everything is static and the constructor is private, so no
 * instance exists. The list accessors return clones, so callers cannot change the shared arrays.
 */
package com.fenlavia.zombiesurvivor.core.render;

/** Canonical source and runtime contract for the generated path-traced static-GI asset set. */
public final class PathTracedGIContract {
  /**
   * Constants describing the generated GI assets; PathTracedGILighting reads its runtime bounds
   * from here.
   */
  public static final int METADATA_SCHEMA = 3;
  public static final String REPRESENTATION_ID = "world-xz-rgb-sh-l1";
  public static final String ENCODING_ID = "three-rgba8-signed-sh";
  public static final String PRODUCTION_BACKEND_ID = "lwjgl3-opengl-glsl150-gpu";
  public static final String CPU_ORACLE_BACKEND_ID = "cpu-oracle-diagnostic-only";
  public static final String BAKER_ID = "renderer-owned-opengl-gpu-path-tracer";
  public static final long DEFAULT_SEED = 104048820743746L;

  public static final int REFERENCE_MAP_WIDTH = 96;
  public static final int REFERENCE_MAP_HEIGHT = 64;
  public static final float PROBE_HEIGHT = 0.18f;
  /**
   * These are world x and map y bounds, giving a width of 33 and a height of 23. Map y is negated
   * world z in the injected shader.
   */
  public static final float MIN_X = -16.5f;
  public static final float MAX_X = 16.5f;
  public static final float MIN_MAP_Y = -11.5f;
  public static final float MAX_MAP_Y = 11.5f;
  /**
   * Four coefficients times three textures makes the 12 scales that PathTracedGIAttribute and
   * PathTracedGILighting both require.
   */
  public static final int COEFFICIENTS_PER_COLOR = 4;
  public static final int COEFFICIENT_TEXTURE_COUNT = 3;
  public static final int SAMPLE_BATCH_SIZE = 8192;
  public static final int MIN_SAMPLES_PER_PROBE = 8192;
  public static final int MAX_SAMPLES_PER_PROBE = 1_048_576;
  public static final int SAFETY_MAX_INTERACTIONS = 8;
  public static final int RUSSIAN_ROULETTE_START_INTERACTION = 3;
  public static final double RELATIVE_CONFIDENCE_TOLERANCE = 0.025d;
  public static final double ABSOLUTE_CONFIDENCE_TOLERANCE = 0.0025d;
  public static final long MAX_MEDIAN_FRAME_DELTA_NANOS = 500_000L;
  public static final long MAX_P95_FRAME_DELTA_NANOS = 1_000_000L;
  /**
   * That is 524,288 bytes.
   */
  public static final int MAX_PACKAGED_ASSET_BYTES = 512 * 1024;

  private static final String[] INCLUDED_STATIC_SOURCES = {
    "story-profile-directional-key", "glb-emissive-triangles",
  };

  private static final String[] EXCLUDED_DYNAMIC_AND_DISPLAY_STAGES = {
    "player-focus-point-light",
    "desktop-rim-point-light",
    "boss-objective-follow-light",
    "weapon-projectile-deployable-vfx-lights",
    "story-profile-ambient-fill-no-bounce",
    "legacy-static-gi",
    "path-static-gi",
    "fog",
    "clear-color",
    "bloom",
    "tone-map",
    "screen-dither",
    "output-dither",
  };

  private PathTracedGIContract() {}

  /**
   * Each call returns a new array, so changes made by a caller never reach the shared list.
   */
  public static String[] includedStaticSources() {
    return INCLUDED_STATIC_SOURCES.clone();
  }

  public static String[] excludedDynamicAndDisplayStages() {
    return EXCLUDED_DYNAMIC_AND_DISPLAY_STAGES.clone();
  }
}
