/*
 * Stores five render toggles in libGDX Preferences and decides which static or path-traced GI
 * asset and shader to use. load runs three one-time migrations, each guarded by its own marker
 * key, and then reads the saved values. It then builds the active set: it starts from
 * shippingDefaults, optionally copies in the saved values, and lets a non-blank override string
 * replace that set. select resolves the active set into a Selection. State keeps the saved and
 * active Options apart, so they can differ whenever applySaved is false or an override is given.
 */
package com.fenlavia.zombiesurvivor.core.render;

import com.badlogic.gdx.Preferences;

import java.util.Locale;
import java.util.function.Consumer;

/** Render-quality persistence and resolution rules. */
public final class RenderFeaturePolicy {
    public static final String ENHANCED_AO_KEY = "render.enhancedAo";
    public static final String BLOOM_KEY = "render.bloom";
    public static final String SHADOWS_KEY = "render.shadows";
    public static final String STATIC_GI_KEY = "render.staticBakedGi";
    public static final String PATH_GI_KEY = "render.pathTracedStaticGi";
    public static final String BLOOM_MIGRATION_KEY = "render.bloomDefaultR3";
    public static final String STATIC_GI_OFF_MIGRATION_KEY = "render.staticBakedGiDefaultOffR4";
    public static final String SHIPPING_VISUALS_MIGRATION_KEY = "render.shippingVisualDefaultsR5";

    private RenderFeaturePolicy() {
    }

    /**
     * Migration runs before the reads, so on a first run the reads see the values the migration
     * just wrote. For example, with applySaved false and override "Bloom, shadows", active has
     * only bloom and shadows set and saved still mirrors the store. The override "off" leaves all
     * five flags false.
     */
    public static State load(Preferences prefs, boolean applySaved, String override,
                             Consumer<String> unknownFlag) {
        migrateFirstRunDefaults(prefs);
        Options saved = new Options();
        // These fallbacks match shippingDefaults and only matter when a key is missing from the
        // store.
        saved.enhancedAo = prefs.getBoolean(ENHANCED_AO_KEY, true);
        saved.bloom = prefs.getBoolean(BLOOM_KEY, true);
        saved.shadows = prefs.getBoolean(SHADOWS_KEY, true);
        saved.staticGi = prefs.getBoolean(STATIC_GI_KEY, false);
        saved.pathTracedGi = prefs.getBoolean(PATH_GI_KEY, false);

        // Start from the shipping defaults, optionally take the saved values,
        // and let a non-blank explicit override replace them entirely.
        Options active = shippingDefaults();
        if (applySaved) active.set(saved);
        if (override != null && !override.isBlank()) applyOverride(active, override, unknownFlag);
        return new State(saved, active, select(active));
    }

    /**
     * Writes all five keys and flushes at once. The migration markers are left untouched, so later
     * loads keep these values instead of resetting them.
     */
    public static void save(Preferences prefs, Options options) {
        prefs.putBoolean(ENHANCED_AO_KEY, options.enhancedAo);
        prefs.putBoolean(BLOOM_KEY, options.bloom);
        prefs.putBoolean(SHADOWS_KEY, options.shadows);
        prefs.putBoolean(STATIC_GI_KEY, options.staticGi);
        prefs.putBoolean(PATH_GI_KEY, options.pathTracedGi);
        prefs.flush();
    }

    /**
     * Path-traced GI takes precedence over static GI. Both flags on gives legacy false, path asset
     * true and path shader true. Only staticGi gives legacy true and both path flags false.
     * Neither gives all false. The path asset and path shader flags are always equal.
     */
    public static Selection select(Options options) {
        boolean path = options.pathTracedGi;
        return new Selection(options.staticGi && !path, path, path);
    }

    /**
     * Builds a fresh instance on every call, so callers may mutate the result freely.
     */
    public static Options shippingDefaults() {
        Options out = new Options();
        out.enhancedAo = true;
        out.bloom = true;
        out.shadows = true;
        // Static and path-traced GI stay off by default.
        return out;
    }

    /**
     * Each block runs once per store because it sets its marker after writing. On a fresh store
     * all three run in order, and the third rewrites all five keys, so the store ends at the
     * shipping defaults. The flush happens only when at least one block ran.
     */
    private static void migrateFirstRunDefaults(Preferences prefs) {
        boolean changed = false;
        if (!prefs.getBoolean(BLOOM_MIGRATION_KEY, false)) {
            // Write the bloom default once so later changes are user-owned.
            prefs.putBoolean(BLOOM_KEY, true);
            prefs.putBoolean(BLOOM_MIGRATION_KEY, true);
            prefs.remove("render.indirectLight");
            prefs.remove("render.environmentReflection");
            changed = true;
        }
        if (!prefs.getBoolean(STATIC_GI_OFF_MIGRATION_KEY, false)) {
            // Force static GI default OFF exactly once.
            prefs.putBoolean(STATIC_GI_KEY, false);
            prefs.putBoolean(STATIC_GI_OFF_MIGRATION_KEY, true);
            changed = true;
        }
        if (!prefs.getBoolean(SHIPPING_VISUALS_MIGRATION_KEY, false)) {
            prefs.putBoolean(ENHANCED_AO_KEY, true);
            prefs.putBoolean(BLOOM_KEY, true);
            prefs.putBoolean(SHADOWS_KEY, true);
            prefs.putBoolean(STATIC_GI_KEY, false);
            prefs.putBoolean(PATH_GI_KEY, false);
            prefs.putBoolean(SHIPPING_VISUALS_MIGRATION_KEY, true);
            changed = true;
        }
        if (changed) prefs.flush();
    }

    /**
     * Clears first, so an override is exclusive rather than additive. Locale.ROOT keeps "BLOOM"
     * matching "bloom" under any default locale. The split treats runs of commas, semicolons and
     * spaces as one separator. For example, "ao;path-gi" sets enhancedAo and pathTracedGi, and a
     * repeated token is harmless.
     */
    private static void applyOverride(Options options, String override,
                                      Consumer<String> unknownFlag) {
        options.clear();
        String spec = override.trim().toLowerCase(Locale.ROOT);
        if (spec.equals("none") || spec.equals("off")) return;
        for (String token : spec.split("[,; ]+")) {
            switch (token) {
                case "ao", "enhanced-ao" -> options.enhancedAo = true;
                case "bloom" -> options.bloom = true;
                case "shadow", "shadows" -> options.shadows = true;
                case "gi", "static-gi", "baked-gi" -> options.staticGi = true;
                case "path-gi", "path-traced-gi", "path-static-gi" ->
                        options.pathTracedGi = true;
                default -> {
                    // A leading separator makes the first token empty, and the blank check keeps
                    // that token from being reported. Unknown tokens are reported only when a
                    // callback is given.
                    if (!token.isBlank() && unknownFlag != null) unknownFlag.accept(token);
                }
            }
        }
    }

    /**
     * A mutable holder for the five flags. set copies field by field, and summary flags the
     * both-GI case that select resolves in favour of path-traced GI.
     */
    public static final class Options {
        public boolean enhancedAo;
        public boolean bloom;
        public boolean shadows;
        public boolean staticGi;
        public boolean pathTracedGi;

        public void clear() {
            enhancedAo = bloom = shadows = staticGi = pathTracedGi = false;
        }
        public void set(Options other) {
            enhancedAo = other.enhancedAo;
            bloom = other.bloom;
            shadows = other.shadows;
            staticGi = other.staticGi;
            pathTracedGi = other.pathTracedGi;
        }
        public boolean sameAs(Options other) {
            return enhancedAo == other.enhancedAo && bloom == other.bloom
                && shadows == other.shadows && staticGi == other.staticGi
                && pathTracedGi == other.pathTracedGi;
        }
        public String summary() {
            return "enhancedAO=" + enhancedAo + ", bloom=" + bloom
                + ", shadows=" + shadows + ", staticGI=" + staticGi
                + ", pathTracedGI=" + pathTracedGi
                + (pathTracedGi && staticGi ? "(path-precedence)" : "");
        }
    }

    /**
     * Only select constructs this type, so the two path flags always agree.
     */
    public static final class Selection {
        public final boolean legacyAssetEnabled;
        public final boolean pathAssetEnabled;
        public final boolean pathShaderEnabled;
        private Selection(boolean legacyAssetEnabled, boolean pathAssetEnabled,
                          boolean pathShaderEnabled) {
            this.legacyAssetEnabled = legacyAssetEnabled;
            this.pathAssetEnabled = pathAssetEnabled;
            this.pathShaderEnabled = pathShaderEnabled;
        }
    }

    /**
     * Only load constructs this type: saved mirrors the store after migration, and active is the
     * resolved set that selection was computed from.
     */
    public static final class State {
        public final Options saved;
        public final Options active;
        public final Selection selection;
        private State(Options saved, Options active, Selection selection) {
            this.saved = saved;
            this.active = active;
            this.selection = selection;
        }
    }
}
