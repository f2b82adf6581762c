package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignChapterProgression;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import com.fenlavia.zombiesurvivor.core.render.RenderFeaturePolicy;
import com.fenlavia.zombiesurvivor.core.story.StoryCatalog;
import java.util.Locale;
import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRFloatAttribute;
import net.mgsx.gltf.scene3d.scene.Scene;

public class ZombieSiegeGame extends ApplicationAdapter {
    private static final Color HUD_TEXT = Color.valueOf("f2e7c2ff");

    private boolean developerMode;
    private boolean developerModeEnabled;
    private boolean developerResetArmed;
    private boolean developerToolsVisible;
    private boolean settingsVisible;
    private int storyChapterIndex;

    private Preferences storyPrefs;
    private Model bloodDecalModel;

    private final Array<FreeTypeFontGenerator> fontGenerators = new Array<>();
    private GameAudio audio;
    private boolean gameOver;

    private final RenderFeaturePolicy.Options activeRenderFeatures =
        new RenderFeaturePolicy.Options();
    private final RenderFeaturePolicy.Options pendingRenderFeatures =
        new RenderFeaturePolicy.Options();
    private RenderFeaturePolicy.Selection activeStaticGiSelection;

    private final Player player;
    private final Array<StrikeMarker> strikeMarkers;
    private final Array<EffectParticle> effectParticles;
    private final Array<ImpactPulse> impactPulses;
    private final Array<BeamEffect> beamEffects;
    private final Array<BloodStain> bloodStains;
    private StoryOverlay storyOverlay;
    private StoryOverlay chapterSelectReturnOverlay;
    private int highestUnlockedChapter;
    private final boolean developerToolsAvailable;

    private enum StrikeType {
        MORTAR,
        AIRSTRIKE
    }

    private static class StrikeMarker {
        private final Vector2 position = new Vector2();
        private final Vector2 direction = new Vector2();
        private final Vector2 projectileOrigin = new Vector2();
        private final Array<Vector2> impacts = new Array<>();

        private StrikeType type;
        private float delay;
        private float initialDelay;
        private float telegraphTimer;
        private boolean visibleProjectile;
        private float projectileOriginHeight;
        private int airstrikeMode;
        private int burstsRemaining;
    }

    private enum StoryStartMode {
        FORMAL,
        DEVELOPER,
        RUNTIME_REVIEW
    }

    private enum StoryOverlay {
        NONE,
        MAIN_MENU,
        CHAPTER_SELECT,
        DIALOGUE,
        CHAPTER_COMPLETE,
        PAUSED
    }

    private static class ImpactPulse {
        private final Vector3 position = new Vector3();
        private final Color color = new Color(Color.WHITE);
        private float endRadius;
        private float life;
        private float maxLife;
        private float thickness;
    }

    private enum ExplosionKind {
        GRENADE,
        ROCKET,
        BARREL,
        MORTAR,
        AIRSTRIKE,
        BOSS
    }

    private static class EffectParticle {
        private final Vector3 position = new Vector3();
        private final Vector3 velocity = new Vector3();
        private final Color color = new Color(Color.WHITE);
        private float life;
        private float maxLife;
        private float width;
        private float height;
        private float alpha;
        private float rotation;
        private float angularVelocity;
        private float drag;
    }

    private static class Bullet {
        private final Vector2 position = new Vector2();
        private final Vector2 velocity = new Vector2();
        private float height;
        private float life;
        private float damage;
        private boolean isBossBullet;
        private GameBalance.WeaponId sourceWeapon;
        private BulletType type;
        private Scene scene;
        private float trailTimer;
        private final Color effectColor = new Color(Color.valueOf("ff6622ff"));
    }

    private static class BeamEffect {
        private final Vector3 start = new Vector3();
        private final Vector3 end = new Vector3();
        private final Color color = new Color(Color.WHITE);
        private float life;
        private float maxLife;
        private float width;
    }

    // Plays the cue for the given review step; returns its label, or null once every cue has played.
    private String runRuntimeAudioReviewStep(int step) {
        var weaponCues = GameAudio.WeaponCue.values();
        var surfaces = GameAudio.Surface.values();
        var enemyAttacks = GameAudio.EnemyCue.values();
        var explosions = GameAudio.ExplosionCue.values();
        if (step < 3) {
            GameAudio.UiCue cue = GameAudio.UiCue.values()[step];
            audio.playUi(cue);
            return "ui." + cue;
        }
        step -= 3;
        if (step < weaponCues.length) {
            GameAudio.WeaponCue cue = weaponCues[step];
            audio.playWeapon(cue, 0.62f, 0f);
            return "weapon." + cue;
        }
        step -= weaponCues.length;
        if (step < surfaces.length) {
            GameAudio.Surface surface = surfaces[step];
            audio.playImpact(surface, 0.58f, 0f);
            return "impact." + surface;
        }
        step -= surfaces.length;
        if (step == 0) {
            audio.playFleshImpact(0.58f, 0f);
            return "impact.FLESH";
        }
        step -= 1;
        if (step == 0) {
            audio.playPlayerHurt();
            return "player.hurt";
        }
        step -= 1;
        if (step < enemyAttacks.length) {
            GameAudio.EnemyCue cue = enemyAttacks[step];
            audio.playEnemyAttack(cue, 0.60f, 0f);
            return "enemy." + cue;
        }
        step -= enemyAttacks.length;
        if (step == 0) {
            audio.playBossIntro(0f, storyChapterIndex);
            return "boss.intro";
        }
        step -= 1;
        if (step == 0) {
            audio.playBossWindup(0.72f, 0f);
            return "boss.windup";
        }
        step -= 1;
        if (step == 0) {
            audio.playBossShot(0.72f, 0f);
            return "boss.shot";
        }
        step -= 1;
        if (step == 0) {
            audio.playBossPhase(2);
            return "boss.phase2";
        }
        step -= 1;
        if (step == 0) {
            audio.playBossPhase(3);
            return "boss.phase3";
        }
        step -= 1;
        if (step == 0) {
            audio.playBossDefeat();
            return "boss.defeat";
        }
        step -= 1;
        if (step < explosions.length) {
            GameAudio.ExplosionCue cue = explosions[step];
            audio.playExplosion(cue, 0.72f, 0f);
            return "explosion." + cue;
        }
        step -= explosions.length;
        if (step < GameAudio.PickupCue.values().length) {
            GameAudio.PickupCue cue = GameAudio.PickupCue.values()[step];
            audio.playPickup(cue);
            return "pickup." + cue;
        }
        step -= GameAudio.PickupCue.values().length;
        if (step < GameAudio.UtilityCue.values().length) {
            GameAudio.UtilityCue cue = GameAudio.UtilityCue.values()[step];
            audio.playUtility(cue, 0f);
            return "utility." + cue;
        }
        step -= GameAudio.UtilityCue.values().length;
        if (step < GameAudio.MusicCue.values().length) {
            GameAudio.MusicCue cue = GameAudio.MusicCue.values()[step];
            audio.setMusicCue(cue);
            return "music." + cue;
        }
        // A null return marks the end: every music cue has been played, and the last one set stays
        // current.
        return null;
    }

    private static String runtimeOption(String name) {
        String value = System.getenv(name);
        // An environment variable wins over a system property of the same name. One that is set
        // but empty still shadows the property, which is why callers test isBlank.
        return value != null ? value : System.getProperty(name);
    }

    private void openMainMenu() {
        storyOverlay = StoryOverlay.MAIN_MENU;
        // The music cue is skipped while audio is null.
        if (audio != null) audio.setMusicCue(GameAudio.MusicCue.MENU);
        // The developer panel, reset confirmation and settings are always cleared, so the menu
        // never opens with a reset still armed.
        developerToolsVisible = false;
        developerResetArmed = false;
        settingsVisible = false;
        resetControls();
    }

    private void applyRuntimeUiReviewFromEnvironment() {
        if (!developerToolsAvailable) return;
        String value = runtimeOption("ZOMBIE_REVIEW_UI");
        if (value == null || value.isBlank()) return;
        // Locale.ROOT keeps the uppercase mapping independent of the user's locale, so the case
        // labels match everywhere.
        String trimmed = value.trim().toUpperCase(Locale.ROOT);
        switch (trimmed) {
            case "MAIN_MENU" -> openMainMenu();
            case "SETTINGS" -> {
                openMainMenu();
                settingsVisible = true;
            }
            case "SETTINGS_DEVELOPER" -> {
                openMainMenu();
                // Both flags are set before updateUiLayout so the layout is built with developer
                // controls present.
                developerModeEnabled = true;
                developerMode = true;
                settingsVisible = true;
                updateUiLayout();
            }
            case "CHAPTER_SELECT" -> {
                // Every chapter is unlocked in memory only; nothing is written to preferences
                // here.
                highestUnlockedChapter = StoryCatalog.CHAPTERS.length;
                storyOverlay = StoryOverlay.CHAPTER_SELECT;
                resetControls();
            }
            case "CHAPTER_SELECT_LOCKED" -> {
                highestUnlockedChapter = 1;
                // Unlike the plain case, this sets the return overlay so leaving chapter select
                // goes back to the main menu.
                chapterSelectReturnOverlay = StoryOverlay.MAIN_MENU;
                storyOverlay = StoryOverlay.CHAPTER_SELECT;
                resetControls();
            }
            case "DEVELOPER_TOOLS" -> {
                openMainMenu();
                developerMode = true;
                updateUiLayout();
                developerToolsVisible = true;
            }
            case "IN_GAME_DEVELOPER_TOOLS" -> {
                developerMode = true;
                updateUiLayout();
                // A chapter is started only from the main menu. The overlay is then forced to
                // NONE, whatever the start left behind, so the tools open over live gameplay.
                if (storyOverlay == StoryOverlay.MAIN_MENU) {
                    startStoryChapter(0, StoryStartMode.RUNTIME_REVIEW);
                    storyOverlay = StoryOverlay.NONE;
                }
                developerToolsVisible = true;
                resetControls();
            }
            case "PAUSE" -> {
                storyOverlay = StoryOverlay.PAUSED;
                resetControls();
            }
            case "GAME_OVER" -> {
                gameOver = true;
                storyOverlay = StoryOverlay.NONE;
                resetControls();
            }
            // The early return skips the success log below, so only recognised values are reported
            // as applied.
            default -> {
                logInfo("Runtime UI review ignored: " + value);
                return;
            }
        }
        logInfo("Runtime UI review: " + value);
    }

    private void applyRuntimeVfxReviewFromEnvironment() {
        if (!developerToolsAvailable) return;
        String value = runtimeOption("ZOMBIE_REVIEW_VFX");
        if (value == null || value.isBlank()) return;
        String trimmed = value.trim();
        if ("BLOOD".equalsIgnoreCase(trimmed)) {
            spawnBloodStains(new Vector2(player.position), 14);
            logInfo("Runtime VFX review: bloodDecals=" + bloodStains.size);
            return;
        }
        if ("HITS".equalsIgnoreCase(trimmed)) {
            // The direction is (0.7, 1) normalized, and the hit point lies 3.2 units from the
            // player along it.
            Vector2 direction = new Vector2(0.7f, 1f).nor();
            Vector2 hitPoint = new Vector2(player.position).mulAdd(direction, 3.2f);
            Vector3 muzzle = to3D(player.position.x, player.position.y, 1.15f);
            spawnMuzzleFlash(muzzle, direction, WeaponType.RIFLE);
            addBeamEffect(muzzle, to3D(hitPoint, 1.05f), Color.valueOf("ffd37aff"), 1.2f, 3.2f);
            spawnHitEffect(hitPoint, new Vector2(direction).scl(22f), false,
                GameBalance.WeaponId.RIFLE);
            addImpactPulse(hitPoint, 1.05f, Color.valueOf("ffd37aff"), 38f, 4.0f, 1.2f);
            logInfo("Runtime VFX review: hit chain staged");
            return;
        }
        if ("TRAILS".equalsIgnoreCase(trimmed)) {
            GameBalance.WeaponId[] weapons = {
                GameBalance.WeaponId.PISTOL, GameBalance.WeaponId.SMG,
                GameBalance.WeaponId.SHOTGUN, GameBalance.WeaponId.RIFLE,
                GameBalance.WeaponId.MINIGUN, GameBalance.WeaponId.ROCKET
            };
            for (int index = 0; index < weapons.length; index += 1) {
                Bullet bullet = new Bullet();
                bullet.sourceWeapon = weapons[index];
                bullet.type = weapons[index] == GameBalance.WeaponId.ROCKET
                    ? BulletType.ROCKET : BulletType.SLUG;
                // Bullets sit 3 units apart from x = -7.5 to 7.5, alternating between two rows so
                // trails do not overlap.
                bullet.position.set(-7.5f + index * 3.0f, index % 2 == 0 ? -2.8f : -0.8f);
                bullet.height = 0.8f;
                bullet.velocity.set(1f, 0.2f).nor().scl(15f);
                bullet.trailTimer = 1f;
                spawnBulletTrail(bullet, 1f);
                if (weapons[index] == GameBalance.WeaponId.SHOTGUN) {
                    for (int pellet = -2; pellet <= 2; pellet++) {
                        Bullet spread = new Bullet();
                        spread.sourceWeapon = GameBalance.WeaponId.SHOTGUN;
                        spread.type = BulletType.SLUG;
                        spread.position.set(bullet.position);
                        spread.height = bullet.height;
                        // The five pellets fan out at 12 ± 16 degrees in 8-degree steps (-4, 4,
                        // 12, 20, 28), all from the shotgun slug's position.
                        spread.velocity.set(1f, 0f).setAngleDeg(12f + pellet * 8f).scl(14f);
                        spread.trailTimer = 1f;
                        spawnBulletTrail(spread, 1f);
                    }
                }
            }
            addBeamEffect(to3D(-6.8f, 2.4f, 0.9f), to3D(4.5f, 4.2f, 0.9f),
                Color.valueOf("55f4ffff"), 1.2f, 3f);
            // This also touches particles that were already live. Each particle's lifetime is
            // raised to at least 2 seconds and restarted at full, so the staged trails stay
            // visible long enough to inspect.
            for (EffectParticle particle : effectParticles) {
                particle.maxLife = Math.max(2f, particle.maxLife);
                particle.life = particle.maxLife;
            }
            for (BeamEffect beam : beamEffects) {
                beam.maxLife = Math.max(2f, beam.maxLife);
                beam.life = beam.maxLife;
            }
            // The count is the six weapon trails plus the beam.
            logInfo("Runtime VFX review: trail families=7");
            return;
        }
        if ("MORTAR_ARC".equalsIgnoreCase(trimmed)) {
            StrikeMarker marker = new StrikeMarker();
            marker.type = StrikeType.MORTAR;
            marker.projectileOrigin.set(-5.5f, -3.4f);
            marker.projectileOriginHeight = 0.6905f;
            marker.position.set(4.5f, 1.8f);
            marker.direction.set(1f, 0.4f).nor();
            marker.initialDelay = 1.4f;
            // Starting delay equal to initialDelay lets the arc play from launch.
            marker.delay = 1.4f;
            marker.visibleProjectile = true;
            strikeMarkers.add(marker);
            logInfo("Runtime VFX review: visible mortar arc staged");
            return;
        }
        if ("EXPLOSIONS".equalsIgnoreCase(trimmed)) {
            ExplosionKind[] kinds = {
                ExplosionKind.GRENADE, ExplosionKind.ROCKET, ExplosionKind.BARREL,
                ExplosionKind.MORTAR, ExplosionKind.AIRSTRIKE, ExplosionKind.BOSS
            };
            for (int index = 0; index < kinds.length; index += 1) {
                // The first three kinds sit at y = -3.4 and the last three at -0.4. BARREL and
                // BOSS (index % 3 == 2) get radius 2.5; the rest get 1.8.
                spawnExplosionEffect(new Vector2(-7.5f + index * 3.0f, index < 3 ? -3.4f : -0.4f),
                    index % 3 == 2 ? 2.5f : 1.8f, kinds[index]);
            }
            for (EffectParticle particle : effectParticles) {
                particle.maxLife = Math.max(2f, particle.maxLife);
                particle.life = particle.maxLife;
            }
            for (ImpactPulse pulse : impactPulses) {
                pulse.maxLife = Math.max(2f, pulse.maxLife);
                pulse.life = pulse.maxLife;
            }
            spawnBloodStains(new Vector2(player.position).add(0.8f, 0.2f), 9);
            logInfo("Runtime VFX review: explosion families=6, bloodDecals="
                + bloodStains.size);
            return;
        }
        logInfo("Runtime VFX review ignored: " + value);
    }

    private void setupBloodDecals() {
        Material material = new Material(
            PBRColorAttribute.createBaseColorFactor(new Color(0.14f, 0.003f, 0.006f, 1f)),
            PBRFloatAttribute.createMetallic(0f),
            PBRFloatAttribute.createRoughness(1f)
        );
        // The decal is a 1 × 0.018 × 1 disc with 12 segments. It has only position and normal
        // attributes, no texture coordinates, so its material must stay untextured.
        bloodDecalModel = new ModelBuilder().createCylinder(
            1f, 0.018f, 1f, 12, material,
            VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal
        );
    }

    private void loadStoryProgression() {
        developerModeEnabled = developerToolsAvailable
            && storyPrefs.getBoolean("developerModeEnabled", false);
        // With developer tools unavailable, any stored developer flag is deleted. A later build
        // with tools available then does not start in developer mode.
        if (!developerToolsAvailable && storyPrefs.contains("developerModeEnabled")) {
            storyPrefs.remove("developerModeEnabled");
            storyPrefs.flush();
        }
        developerMode = developerModeEnabled;
        int storedUnlocked = storyPrefs.getInteger("unlockedChapter", 1);
        boolean[] completedChapters = new boolean[StoryCatalog.CHAPTERS.length];
        for (int index = 0; index < completedChapters.length; ++index) {
            // Preference keys are 1-based: chapter index 0 reads "completed.1".
            completedChapters[index] = storyPrefs.getBoolean("completed." + (index + 1), false);
        }
        highestUnlockedChapter = CampaignChapterProgression.reconcile(
            storedUnlocked,
            completedChapters,
            StoryCatalog.CHAPTERS.length
        );
        // The reconciled frontier is written back only when it differs, so a normal load does not
        // rewrite preferences.
        if (highestUnlockedChapter != storedUnlocked) {
            storyPrefs.putInteger("unlockedChapter", highestUnlockedChapter);
            storyPrefs.flush();
            logInfo("Campaign progression reconciled: stored=" + storedUnlocked
                + ", frontier=" + highestUnlockedChapter);
        } else {
            logInfo("Campaign progression loaded: frontier=" + highestUnlockedChapter);
        }
    }

    private void loadRenderFeatureSettings() {
        RenderFeaturePolicy.State state = RenderFeaturePolicy.load(
            storyPrefs,
            developerToolsAvailable && developerModeEnabled,
            developerToolsAvailable ? runtimeOption("ZOMBIE_RENDER_FEATURES") : null,
            unknown -> logInfo("Unknown render feature override: " + unknown)
        );
        // The pending options hold what is saved for the next launch; the active options hold what
        // this run renders with. The two can differ when a developer override is applied.
        pendingRenderFeatures.set(state.saved);
        activeRenderFeatures.set(state.active);
        activeStaticGiSelection = state.selection;
        logInfo("Render features active: " + activeRenderFeatures.summary() + "; saved: "
            + pendingRenderFeatures.summary() + "; antiAliasing=off");
    }

    private void saveRenderFeatureSettings() {
        // This stores only the pending options; the active ones are unchanged until the next
        // launch.
        RenderFeaturePolicy.save(storyPrefs, pendingRenderFeatures);
        logInfo("Render features saved for next launch: " + pendingRenderFeatures.summary());
    }

    private BitmapFont createHudFont(int size) {
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(
            Gdx.files.internal("fonts/NotoSansCJKsc-GameSubset.otf")
        );
        FreeTypeFontGenerator.FreeTypeFontParameter parameter =
            new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = size;
        parameter.borderWidth = 1f;
        parameter.borderColor = Color.valueOf("111111ff");
        parameter.color = HUD_TEXT;
        // Incremental fonts rasterize new glyphs on demand through their generator. The generator
        // is therefore kept in fontGenerators, not disposed here, and must outlive every font it
        // produced.
        parameter.incremental = true;
        parameter.magFilter = Texture.TextureFilter.Linear;
        parameter.minFilter = Texture.TextureFilter.Linear;
        BitmapFont font = generator.generateFont(parameter);
        fontGenerators.add(generator);
        return font;
    }

    private SpriteBatch createSpriteBatch() {
        // Without GL3 the stock SpriteBatch shader is used.
        if (!Gdx.graphics.isGL30Available()) return new SpriteBatch();
        boolean android = Gdx.app.getType() == Application.ApplicationType.Android;
        // Android gets GLSL ES 3.00, which also needs the float precision line in the fragment
        // shader; desktop gets GLSL 1.50.
        String version = android ? "#version 300 es\n" : "#version 150\n";
        // Packed SpriteBatch colors store alpha with its low bit cleared, so full opacity arrives
        // as 254/255. Scaling by 255/254 brings it back to 1.0; without it, HUD sprites stay
        // faintly translucent.
        String vertexShader = version + """
            in vec4 a_position;in vec4 a_color;in vec2 a_texCoord0;
            uniform mat4 u_projTrans;out vec4 v_color;out vec2 v_texCoords;
            void main(){v_color=a_color;v_color.a=v_color.a*(255.0/254.0);v_texCoords=a_texCoord0;gl_Position=u_projTrans*a_position;}
            """;
        String fragmentShader = version + (android ? "precision mediump float;\n" : "")
            + """
            in vec4 v_color;in vec2 v_texCoords;uniform sampler2D u_texture;out vec4 fragColor;
            void main(){fragColor=v_color*texture(u_texture,v_texCoords);}
            """;
        ShaderProgram shader = new ShaderProgram(vertexShader, fragmentShader);
        // A failed compile throws instead of returning a batch that would draw nothing.
        if (!shader.isCompiled()) {
            throw new IllegalStateException("SpriteBatch GL3 shader failed: " + shader.getLog());
        }
        return new SpriteBatch(1000, shader);
    }

}
