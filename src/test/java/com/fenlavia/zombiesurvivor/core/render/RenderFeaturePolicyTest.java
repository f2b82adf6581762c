package com.fenlavia.zombiesurvivor.core.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Preferences;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class RenderFeaturePolicyTest {
    /** Preferences kept in a map; "flushes" counts flush() calls. */
    private static Preferences prefs(Map<String, Object> values) {
        return (Preferences) Proxy.newProxyInstance(Preferences.class.getClassLoader(), new Class<?>[] {Preferences.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getBoolean": return values.getOrDefault((String) args[0], args.length > 1 ? args[1] : false);
                        case "putBoolean": values.put((String) args[0], args[1]); return proxy;
                        case "remove": values.remove((String) args[0]); return null;
                        case "flush": values.merge("flushes", 1, (a, b) -> (Integer) a + 1); return null;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private static Map<String, Object> migrated() {
        Map<String, Object> values = new HashMap<>();
        values.put(RenderFeaturePolicy.BLOOM_MIGRATION_KEY, true);
        values.put(RenderFeaturePolicy.STATIC_GI_OFF_MIGRATION_KEY, true);
        values.put(RenderFeaturePolicy.SHIPPING_VISUALS_MIGRATION_KEY, true);
        return values;
    }

    @Test
    public void migrationsResetAnOldStoreOnceAndFlushOnce() {
        Map<String, Object> values = new HashMap<>();
        values.put(RenderFeaturePolicy.BLOOM_KEY, false);
        values.put(RenderFeaturePolicy.PATH_GI_KEY, true);
        values.put("render.indirectLight", true);
        Preferences prefs = prefs(values);
        RenderFeaturePolicy.State state = RenderFeaturePolicy.load(prefs, true, null, null);
        assertTrue(state.saved.sameAs(RenderFeaturePolicy.shippingDefaults()));
        assertFalse(values.containsKey("render.indirectLight"));
        assertEquals(1, values.get("flushes"));

        values.put(RenderFeaturePolicy.BLOOM_KEY, false);
        assertFalse(RenderFeaturePolicy.load(prefs, true, null, null).active.bloom);
        assertEquals(1, values.get("flushes"));
    }

    @Test
    public void savedValuesApplyOnlyWhenAskedAndSaveKeepsMarkers() {
        Map<String, Object> values = migrated();
        Preferences prefs = prefs(values);
        RenderFeaturePolicy.Options options = RenderFeaturePolicy.shippingDefaults();
        options.bloom = false;
        options.staticGi = true;
        RenderFeaturePolicy.save(prefs, options);
        assertEquals(1, values.get("flushes"));

        RenderFeaturePolicy.State applied = RenderFeaturePolicy.load(prefs, true, null, null);
        assertTrue(applied.active.sameAs(options));
        assertTrue(applied.selection.legacyAssetEnabled);
        RenderFeaturePolicy.State ignored = RenderFeaturePolicy.load(prefs, false, "  ", null);
        assertTrue(ignored.saved.sameAs(options));
        assertTrue(ignored.active.sameAs(RenderFeaturePolicy.shippingDefaults()));
        assertFalse(ignored.selection.legacyAssetEnabled);
        assertEquals(1, values.get("flushes"));
    }

    @Test
    public void overrideIsACaseInsensitiveWhitelist() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            List<String> unknown = new ArrayList<>();
            RenderFeaturePolicy.State state = RenderFeaturePolicy.load(prefs(migrated()), true,
                    ",SHADOWS;;Path-GI  static-gi,wat", unknown::add);
            assertEquals(List.of("wat"), unknown);
            assertTrue(state.active.shadows && state.active.pathTracedGi && state.active.staticGi);
            assertFalse(state.active.bloom || state.active.enhancedAo);
            // Path-traced GI wins over static GI.
            assertFalse(state.selection.legacyAssetEnabled);
            assertTrue(state.selection.pathAssetEnabled && state.selection.pathShaderEnabled);
            assertTrue(state.saved.bloom);
        } finally {
            Locale.setDefault(locale);
        }
        for (String off : new String[] {"none", " OFF "}) {
            RenderFeaturePolicy.Options active = RenderFeaturePolicy.load(prefs(migrated()), true, off, null).active;
            assertFalse(active.enhancedAo || active.bloom || active.shadows || active.staticGi || active.pathTracedGi);
        }
    }
}
