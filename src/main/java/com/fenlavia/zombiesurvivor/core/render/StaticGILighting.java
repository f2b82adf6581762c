/*
 * Keeps one StaticGIAttribute in an Environment and points it either at a 1×1 opaque black
 * fallback with zero strengths or at a per-chapter baked map. The attribute is added to the
 * environment once and later mutated in place, so the environment sees each swap without being set
 * again. activeChapter 0 means the fallback is bound. Creating textures needs a GL context, and
 * this object owns both textures until dispose.
 */
package com.fenlavia.zombiesurvivor.core.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.utils.Disposable;

/** Owns the per-chapter baked texture and its always bound neutral fallback. */
public final class StaticGILighting implements Disposable {
    private final Texture fallback;
    private final StaticGIAttribute attribute;
    private Texture active;
    private int activeChapter;

    public StaticGILighting(Environment environment) {
        Pixmap pixel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixel.setColor(0f, 0f, 0f, 1f);
        pixel.fill();
        fallback = new Texture(pixel, false);
        pixel.dispose();
        fallback.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        fallback.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        active = fallback;
        attribute = new StaticGIAttribute(fallback,
                StaticGIContract.MIN_X, StaticGIContract.MIN_MAP_Y,
                StaticGIContract.MAX_X, StaticGIContract.MAX_MAP_Y, 0f, 0f);
        environment.set(attribute);
    }

    /**
     * ZOMBIE_STATIC_GI=0 forces the fallback whatever enabled says. Asking for the chapter
     * already active returns without reloading. Chapter 0 matches the "none" state, so it also
     * returns early.
     */
    public void enableChapter(int chapter, boolean enabled) {
        // Calling disable repeatedly is harmless because disposeActiveTexture never frees the
        // fallback.
        if (!enabled || "0".equals(System.getenv("ZOMBIE_STATIC_GI"))) {
            disable();
            return;
        }
        if (chapter == activeChapter) return;
        // Frees the previous chapter's map before loading the next. For example, chapter 3 loads
        // "story/lighting/chapter-3-static-gi.png".
        disposeActiveTexture();
        String path = "story/lighting/chapter-" + chapter + "-static-gi.png";
        active = new Texture(Gdx.files.internal(path), Pixmap.Format.RGBA8888, false);
        active.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        active.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        attribute.set(active,
                StaticGIContract.MIN_X, StaticGIContract.MIN_MAP_Y,
                StaticGIContract.MAX_X, StaticGIContract.MAX_MAP_Y,
                StaticGIContract.RUNTIME_INDIRECT_STRENGTH,
                StaticGIContract.RUNTIME_AO_STRENGTH);
        // Recorded only after the load and set succeed, so the early return above matches the
        // texture that is actually bound.
        activeChapter = chapter;
    }

    /**
     * Rebinds the fallback with zero strengths, so the GI term has no effect while still keeping a
     * valid texture bound.
     */
    public void disable() {
        disposeActiveTexture();
        active = fallback;
        activeChapter = 0;
        attribute.set(fallback, StaticGIContract.MIN_X, StaticGIContract.MIN_MAP_Y,
                StaticGIContract.MAX_X, StaticGIContract.MAX_MAP_Y, 0f, 0f);
    }

    public int getActiveChapter() {
        return activeChapter;
    }

    private void disposeActiveTexture() {
        if (active != null && active != fallback) active.dispose();
    }

    /**
     * Frees the chapter map, if any, and then the fallback. Afterwards active is null and this
     * object should not be used again.
     */
    @Override public void dispose() {
        disposeActiveTexture();
        fallback.dispose();
        active = null;
    }
}
