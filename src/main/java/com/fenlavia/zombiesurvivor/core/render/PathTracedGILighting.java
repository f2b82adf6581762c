/*
 * Keeps one PathTracedGIAttribute in a libGDX Environment and swaps its textures and scales when
 * the chapter changes. The constructor makes a 1x1 mid-grey fallback texture and installs it with
 * all-zero scales. enableChapter loads a chapter's JSON metadata and three PNGs, and it frees the
 * previous set and repoints the attribute only after all three textures exist. disable, and any
 * load failure, return to the fallback. The fallback lives as long as this object and is freed
 * only in dispose.
 */
package com.fenlavia.zombiesurvivor.core.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

/** Owns all per-world PNG textures bound to the chapter shader uniforms. */
public final class PathTracedGILighting implements Disposable {
  /**
   * Zero scales turn every decoded coefficient into zero, so the fallback adds no irradiance in
   * the shader.
   */
  private static final float[] ZERO_SCALES = new float[12];

  private final PathTracedGIAttribute attribute;
  private final Texture fallback;
  private int activeChapter;
  private Texture red;
  private Texture green;
  private Texture blue;

  public PathTracedGILighting(final Environment environment) {
    final Pixmap neutral = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    // Mid-grey decodes to about 128/255*2-1, close to zero, and the zero scales then cancel it
    // fully.
    neutral.setColor(0.5f, 0.5f, 0.5f, 0.5f);
    neutral.fill();
    fallback = new Texture(neutral, false);
    neutral.dispose();
    configure(fallback);
    // All three channels share the fallback; disposeActiveTextures skips it, so it is never freed
    // early.
    red = green = blue = fallback;
    attribute = new PathTracedGIAttribute(fallback, fallback, fallback, PathTracedGIContract.MIN_X,
        PathTracedGIContract.MIN_MAP_Y, PathTracedGIContract.MAX_X, PathTracedGIContract.MAX_MAP_Y, ZERO_SCALES);
    environment.set(attribute);
  }

  /**
   * Loads the chapter's path-GI metadata and SH textures, or falls back to the neutral textures
   * when disabled (also via the ZOMBIE_PATH_TRACED_GI=0 environment variable) or on load failure.
   */
  public void enableChapter(final int chapter, final boolean enabled) {
    // The environment variable is read on every call, so setting it to 0 forces the fallback even
    // for a chapter that is already loaded.
    if (!enabled || "0".equals(System.getenv("ZOMBIE_PATH_TRACED_GI"))) {
      disable();
      return;
    }
    // Because 0 marks the fallback, asking for chapter 0 while on the fallback returns at once
    // without loading anything.
    if (chapter == activeChapter) return;
    // For chapter 2 this gives story/lighting/path-traced/chapter-2-path-gi.json and
    // chapter-2-path-gi-sh-r.png, -sh-g.png and -sh-b.png.
    final String stem = "story/lighting/path-traced/chapter-" + chapter + "-path-gi";
    Texture nextRed = null;
    Texture nextGreen = null;
    Texture nextBlue = null;
    try {
      final FileHandle metadataFile = Gdx.files.internal(stem + ".json");
      final JsonValue root = new JsonReader().parse(metadataFile);
      final JsonValue representation = root.get("canonical").get("representation");
      final float[] scales = representation.get("decodeScales").asFloatArray();
      // Missing keys end in a RuntimeException, so they reach the fallback path the same way this
      // check does.
      if (scales.length != 12 || representation.getInt("invalidProbes") != 0) {
        throw new IllegalStateException("Invalid path-GI representation metadata");
      }
      nextRed = texture(stem + "-sh-r.png");
      nextGreen = texture(stem + "-sh-g.png");
      nextBlue = texture(stem + "-sh-b.png");
      // Old textures are freed only after all three new ones exist. If a load fails, the catch
      // calls disable, which frees what the fields still hold, so each texture is disposed once.
      disposeActiveTextures();
      red = nextRed;
      green = nextGreen;
      blue = nextBlue;
      // Clearing the locals stops the catch block from freeing textures that the fields now own.
      nextRed = nextGreen = nextBlue = null;
      attribute.set(red, green, blue, PathTracedGIContract.MIN_X, PathTracedGIContract.MIN_MAP_Y,
          PathTracedGIContract.MAX_X, PathTracedGIContract.MAX_MAP_Y, scales);
      activeChapter = chapter;
    } catch (final RuntimeException error) {
      if (nextRed != null) nextRed.dispose();
      if (nextGreen != null) nextGreen.dispose();
      if (nextBlue != null) nextBlue.dispose();
      disable();
      // Gdx.app can be null when no libGDX application is running, so the log call is skipped
      // then.
      if (Gdx.app != null) {
        Gdx.app.error("PathTracedGI", "Unable to load Chapter " + chapter + " path-GI; using black fallback", error);
      }
    }
  }

  public void disable() {
    disposeActiveTextures();
    red = green = blue = fallback;
    // Chapter 0 stands for the fallback state.
    activeChapter = 0;
    attribute.set(fallback, fallback, fallback, PathTracedGIContract.MIN_X, PathTracedGIContract.MIN_MAP_Y,
        PathTracedGIContract.MAX_X, PathTracedGIContract.MAX_MAP_Y, ZERO_SCALES);
  }

  public int getActiveChapter() {
    return activeChapter;
  }

  private static Texture texture(final String path) {
    final Texture texture = new Texture(Gdx.files.internal(path), Pixmap.Format.RGBA8888, false);
    configure(texture);
    return texture;
  }

  private static void configure(final Texture texture) {
    texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
  }

  private void disposeActiveTextures() {
    // The identity checks stop a texture shared by several channels, or the fallback, from being
    // disposed twice.
    if (red != null && red != fallback) red.dispose();
    if (green != null && green != fallback && green != red) green.dispose();
    if (blue != null && blue != fallback && blue != red && blue != green) blue.dispose();
  }

  @Override
  public void dispose() {
    disposeActiveTextures();
    fallback.dispose();
    // With the fields null, a later disposeActiveTextures call frees nothing.
    red = green = blue = null;
  }
}
