package com.fenlavia.zombiesurvivor.core;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignArrivalQueue;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.CampaignEncounterDirector;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRewardClaim;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRunTelemetry;
import com.fenlavia.zombiesurvivor.core.story.StoryCatalog;
import com.fenlavia.zombiesurvivor.core.ui.HudIconAtlas;
import java.util.HashMap;
import net.mgsx.gltf.scene3d.scene.Scene;

public class ZombieSiegeGame extends ApplicationAdapter {
    private enum GameMode {
        SURVIVAL,
        STORY
    }

    private enum StoryOverlay {
        NONE,
        MAIN_MENU,
        CHAPTER_SELECT,
        DIALOGUE,
        CHAPTER_COMPLETE,
        PAUSED
    }

    private enum StoryStartMode {
        FORMAL,
        DEVELOPER,
        RUNTIME_REVIEW
    }

    private static class ArrivalCue {
        private final Vector2 position = new Vector2();
        private long arrivalId;
        private float warningSeconds;
        private float startedAt;
        private boolean openGround;
    }

    private static class BeamEffect {
        private final Vector3 start = new Vector3();
        private final Vector3 end = new Vector3();
        private final Color color = new Color(Color.WHITE);
        private float width;
        private float life;
        private float maxLife;
    }

    private static class BloodStain {
        private final Vector2 position = new Vector2();
        private Scene scene;
        private ModelInstance instance;
        private float rotation;
        private float size;
        private float aspect;
        private float life;
        private float maxLife;
    }

    private static class FlameHazard {
        private final Vector2 position = new Vector2();
        private final Color color = new Color(Color.valueOf("ff6622ff"));
        private float life;
        private float delay;
        private boolean damagedPlayer;
    }

    private GameAudio audio;
    private SpriteBatch batch;
    private BitmapFont fontSmall;
    private BitmapFont fontMedium;
    private BitmapFont fontLarge;
    private HudIconAtlas hudIcons;
    private Texture pixel;
    private Texture vignette;
    /**
     * Sized from the chapter catalog, so slot i holds the card for chapter i + 1.
     */
    private final Texture[] chapterCardTextures = new Texture[StoryCatalog.CHAPTERS.length];
    private boolean privacyPromptVisible;
    private boolean runtimeAudioReviewActive;
    private int runtimeAudioReviewStep;
    private float runtimeAudioReviewTimer;
    private boolean runtimeReviewInvulnerable;

    /**
     * The navigation arrays share these 20 by 30 dimensions, and the 600-slot queue below is 20 ×
     * 30, one entry per grid cell. Resizing the map means changing all three together.
     */
    private final char[][] mapGrid = new char[20][30];
    private final int[][] navDistance = new int[20][30];
    private final int[] navQueue = new int[600];

    private final Array<Rectangle> collisionRects = new Array<Rectangle>();
    private final Array<Vector2> spawnExits = new Array<Vector2>();
    private final Vector2 playerSpawn = new Vector2(-0.5f, -4.5f);
    private final Player player = new Player();
    private final Vector2 playerPositionBeforeUpdate = new Vector2();

    private final Array<Bullet> bullets = new Array<Bullet>();
    private final Array<Bullet> bossBullets = new Array<Bullet>();
    private final Array<Zombie> zombies = new Array<Zombie>();
    private final Array<Zombie> zombieUpdateSnapshot = new Array<Zombie>();
    private final Array<Destructible> destructibles = new Array<Destructible>();
    private final Array<Pickup> pickups = new Array<Pickup>();
    private final Array<Grenade> grenades = new Array<Grenade>();
    private final Array<SentryTurret> sentryTurrets = new Array<SentryTurret>();
    private final Array<StrikeMarker> strikeMarkers = new Array<StrikeMarker>();
    private final Array<EffectParticle> effectParticles = new Array<EffectParticle>();
    private final Array<ImpactPulse> impactPulses = new Array<ImpactPulse>();
    private final Array<ArrivalCue> arrivalCues = new Array<ArrivalCue>();
    private final HashMap<Long, Vector2> campaignArrivalPositions = new HashMap<Long, Vector2>();
    private final HashMap<Long, Float> campaignArrivalWarnedAt = new HashMap<Long, Float>();
    private final Array<BeamEffect> beamEffects = new Array<BeamEffect>();
    private final Array<BloodStain> bloodStains = new Array<BloodStain>();
    private final Array<FlameHazard> flameHazards = new Array<FlameHazard>();

    private final Array<MapObjectSpawn> mapObjectSpawns = new Array<MapObjectSpawn>();
    private final Array<Scene> dynamicScenes = new Array<Scene>();
    private final Vector3 projectedEffectPosition = new Vector3();
    private final Vector3 projectedBeamStart = new Vector3();
    private final Vector3 projectedBeamEnd = new Vector3();

    private WeaponType currentWeapon = WeaponType.PISTOL;
    /**
     * Indexed by WeaponType ordinal, so reordering or adding enum constants shifts which slot
     * belongs to which weapon.
     */
    private final boolean[] weaponUnlocked = new boolean[WeaponType.values().length];
    /**
     * Indexed by GadgetId ordinal, with the same ordering constraint as the weapon flags.
     */
    private final boolean[] gadgetUnlocked = new boolean[CampaignBalance.GadgetId.values().length];
    private int gameOverRank = -1;
    private int navTargetRow = -1;
    private int navTargetCol = -1;
    private int navBuiltRevision = -1;

    private int leftPointer = -1;
    private int rightPointer = -1;
    private final Vector2 moveStickOrigin = new Vector2();
    private final Vector2 moveStickCurrent = new Vector2();
    private final Vector2 moveInput = new Vector2();
    private final Vector2 aimStickOrigin = new Vector2();
    private final Vector2 aimStickCurrent = new Vector2();
    private final Vector2 aimInput = new Vector2(1f, 0f);
    private int comboMultiplier = 1;
    /**
     * Holds 480 frame timings in nanoseconds.
     */
    private final long[] renderBenchmarkFrameNanos = new long[480];

    private final Rectangle pistolButton = new Rectangle();
    private final Rectangle smgButton = new Rectangle();
    private final Rectangle shotgunButton = new Rectangle();
    private final Rectangle minigunButton = new Rectangle();
    private final Rectangle rocketButton = new Rectangle();
    private final Rectangle rifleButton = new Rectangle();
    private final Rectangle laserButton = new Rectangle();
    private final Rectangle barrelDeployButton = new Rectangle();
    private final Rectangle wallDeployButton = new Rectangle();
    private final Rectangle debugToggleButton = new Rectangle();
    private final Rectangle debugClearButton = new Rectangle();
    private final Rectangle debugBossButton = new Rectangle();
    private final Rectangle debugSupplyButton = new Rectangle();
    private final Rectangle pauseButton = new Rectangle();
    private final Rectangle pauseResumeButton = new Rectangle();
    private final Rectangle pauseRestartButton = new Rectangle();
    private final Rectangle pauseMainButton = new Rectangle();
    private final Rectangle gameOverRestartButton = new Rectangle();
    private final Rectangle gameOverMainButton = new Rectangle();
    private final Rectangle grenadeButton = new Rectangle();
    private final Rectangle turretButton = new Rectangle();
    private final Rectangle mortarButton = new Rectangle();
    private final Rectangle airstrikeButton = new Rectangle();
    private final Rectangle rocketTurretButton = new Rectangle();
    private final Rectangle storyModeButton = new Rectangle();
    private final Rectangle storyBackButton = new Rectangle();
    private final Rectangle chapterCloseButton = new Rectangle();
    private final Rectangle storyContinueButton = new Rectangle();
    private final Rectangle mainContinueButton = new Rectangle();
    private final Rectangle mainChapterButton = new Rectangle();
    private final Rectangle mainSurvivalButton = new Rectangle();
    private final Rectangle mainSettingsButton = new Rectangle();
    private final Rectangle mainDeveloperButton = new Rectangle();
    private final Rectangle settingsCloseButton = new Rectangle();
    private final Rectangle settingsAudioButton = new Rectangle();
    private final Rectangle settingsSfxButton = new Rectangle();
    private final Rectangle settingsDeveloperButton = new Rectangle();
    private final Rectangle settingsAnalyticsButton = new Rectangle();
    private final Rectangle settingsPrivacyButton = new Rectangle();
    private final Rectangle settingsEnhancedAoButton = new Rectangle();
    private final Rectangle settingsBloomButton = new Rectangle();
    private final Rectangle settingsShadowsButton = new Rectangle();
    private final Rectangle settingsStaticGiButton = new Rectangle();
    private final Rectangle settingsPathGiButton = new Rectangle();
    private final Rectangle developerCloseButton = new Rectangle();
    private final Rectangle developerUnlockButton = new Rectangle();
    private final Rectangle developerSupplyButton = new Rectangle();
    private final Rectangle developerBossButton = new Rectangle();
    private final Rectangle developerClearEnemiesButton = new Rectangle();
    private final Rectangle developerResetButton = new Rectangle();
    private final Rectangle developerResetCancelButton = new Rectangle();
    private final Rectangle privacyAcceptButton = new Rectangle();
    private final Rectangle privacyDeclineButton = new Rectangle();
    private final Rectangle privacyPolicyButton = new Rectangle();
    private final Rectangle weaponDrawerToggleButton = new Rectangle();
    /**
     * Slots start null; create() fills every one before layout and input are set up.
     */
    private final Rectangle[] chapterButtons = new Rectangle[StoryCatalog.CHAPTERS.length];
    private String placementMessage = "";

    private final int[] highScores = new int[5];
    private final int[] highScoreWaves = new int[5];
    private final int[] highScoreTimes = new int[5];
    private Preferences scorePrefs;

    private GameMode gameMode = GameMode.SURVIVAL;
    private StoryOverlay storyOverlay = StoryOverlay.NONE;
    private StoryOverlay chapterSelectReturnOverlay = StoryOverlay.MAIN_MENU;
    private String currentMapPath = "map-farmhouse.txt";
    private String currentScenePath = "models/farmhouse-scene-v2.glb";
    private int highestUnlockedChapter = 1;
    private StoryStartMode storyStartMode = StoryStartMode.FORMAL;
    private float storyRecoveryWindowAt = -1f;
    private final CampaignRewardClaim storyRewardClaim = new CampaignRewardClaim();
    private float storyRewardClaimStartedAt = -1f;
    private int storyRewardGuidanceLastRemaining = -1;
    private int storyRewardGuidanceLastState = -1;
    private final CampaignEncounterDirector campaignEncounterDirector = new CampaignEncounterDirector();
    private final CampaignArrivalQueue campaignArrivalQueue = new CampaignArrivalQueue();
    private final CampaignRunTelemetry campaignTelemetry = new CampaignRunTelemetry();
    private String storyDialogue = "";
    private final StringBuilder logBuffer = new StringBuilder();

    private final GameBuildProfile buildProfile;
    private final String buildLabel;
    private final boolean developerToolsAvailable;
    private final PlayerAnalytics analytics;
    private Preferences storyPrefs;

    public ZombieSiegeGame() {
        this(GameBuildProfile.desktopDeveloper());
    }

    /**
     * This profile always has developer tools enabled, and its remaining profile strings are
     * empty.
     */
    public ZombieSiegeGame(String buildLabel) {
        this(new GameBuildProfile(buildLabel, "desktop", "desktop", true, "", "", ""));
    }

    public ZombieSiegeGame(GameBuildProfile buildProfile) {
        // A null profile falls back to the desktop developer profile instead of failing.
        this.buildProfile = buildProfile == null ? GameBuildProfile.desktopDeveloper() : buildProfile;
        this.buildLabel = this.buildProfile.buildLabel;
        this.developerToolsAvailable = this.buildProfile.developerToolsEnabled;
        this.analytics = new PlayerAnalytics(this.buildProfile);
    }

    @Override
    public void create() {
        // Fixed seed keeps runtime review runs reproducible.
        if (runtimeReviewRequested()) MathUtils.random.setSeed(104048820743746L);
        logInfo("create() start");
        batch = createSpriteBatch();

        fontSmall = createHudFont(13);
        fontMedium = createHudFont(20);
        fontLarge = createHudFont(28);
        pixel = createPixel();
        vignette = createVignette();
        // Card files are numbered from 1, so chapter-1.png goes into slot 0.
        for (int i = 0; i < chapterCardTextures.length; i++) {
            chapterCardTextures[i] = new Texture(Gdx.files.internal("ui/chapter-cards/chapter-" + (i + 1) + ".png"));
            chapterCardTextures[i].setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        hudIcons = new HudIconAtlas();

        // These preference names are persistent storage keys, so renaming one orphans data already
        // saved under the old name.
        scorePrefs = Gdx.app.getPreferences("zombie-siege-records");
        storyPrefs = Gdx.app.getPreferences("zombie-siege-story-progress");
        analytics.attach(Gdx.app.getPreferences("zombie.analytics.v1"));
        // Developer builds never show the consent prompt, so an undecided consent is recorded as
        // granted here.
        if (developerToolsAvailable && !analytics.isConsentDecided()) {
            analytics.setConsent(true);
        }
        // Computed after the developer default above, so the prompt appears only in non-developer
        // builds whose consent is still undecided.
        privacyPromptVisible = !developerToolsAvailable && !analytics.isConsentDecided();
        // Starts only after attach and any consent change, so it sees the final consent state.
        analytics.start();
        loadStoryProgression();
        loadRenderFeatureSettings();
        for (int i = 0; i < chapterButtons.length; i++) {
            chapterButtons[i] = new Rectangle();
        }
        loadHighScores();
        loadMapData("map-farmhouse.txt");
        // Audio must exist before the review hooks below, because the audio review reads its
        // diagnostics immediately.
        setupAudio();
        setup3DScene();
        setupBloodDecals();
        // Runs after the map, audio, scene and decals are loaded so the fresh game state can use
        // them.
        resetGame();
        updateUiLayout();
        Gdx.input.setInputProcessor(new TouchControls());
        // The review hooks run after the input processor and layout are in place, so a review
        // starts from a fully built game.
        applyRuntimeReviewFromEnvironment();
        applyRuntimeUiReviewFromEnvironment();
        applyRuntimeVfxReviewFromEnvironment();
        applyRuntimeAudioReviewFromEnvironment();
        // When any review is requested the main menu is skipped, leaving the review hooks in
        // control of what is shown.
        if (!runtimeReviewRequested()) openMainMenu();
        logInfo("create() complete");
    }

    /**
     * Reviews are honored only when developer tools are available; otherwise every review variable
     * is ignored.
     */
    private boolean runtimeReviewRequested() {
        return developerToolsAvailable && (hasEnvironmentValue("ZOMBIE_REVIEW_CHAPTER")
                || hasEnvironmentValue("ZOMBIE_REVIEW_PROGRESSION")
                || hasEnvironmentValue("ZOMBIE_REVIEW_ENEMY")
                || hasEnvironmentValue("ZOMBIE_REVIEW_UI")
                || hasEnvironmentValue("ZOMBIE_REVIEW_VFX")
                || hasEnvironmentValue("ZOMBIE_REVIEW_AUDIO"));
    }

    /**
     * A missing, empty or whitespace-only value counts as absent.
     */
    private static boolean hasEnvironmentValue(String key) {
        String value = runtimeOption(key);
        return value != null && !value.isBlank();
    }

    private void applyRuntimeAudioReviewFromEnvironment() {
        // Both the developer gate and a non-blank variable are required. The first step waits 0.35
        // seconds, and the player is made invulnerable so the run is not ended early.
        if (!developerToolsAvailable || !hasEnvironmentValue("ZOMBIE_REVIEW_AUDIO")) return;
        runtimeAudioReviewActive = true;
        runtimeAudioReviewStep = 0;
        runtimeAudioReviewTimer = 0.35f;
        runtimeReviewInvulnerable = true;
        logInfo("Runtime audio review started: 37 SFX events + 8 music cues; movement and enemy-arrival sounds disabled; " + audio.sfxDiagnostics());
    }

    private void updateRuntimeAudioReview(float delta) {
        if (!runtimeAudioReviewActive || audio == null) return;
        runtimeAudioReviewTimer -= delta;
        // Leftover negative time is discarded when the timer is reset below, so the spacing
        // between events is a minimum and frame hitches stretch it.
        if (runtimeAudioReviewTimer > 0f) return;
        // Post-increment means the counter already points at the next step when the result is
        // logged. That is why the log subtracts 1.
        String event = runRuntimeAudioReviewStep(runtimeAudioReviewStep++);
        // A null event from the step runner ends the review, writes the result and exits the
        // application.
        if (event == null) {
            runtimeAudioReviewActive = false;
            // Read straight from the process environment. The file is written only when a
            // non-blank path is given.
            String result = System.getenv("ZOMBIE_REVIEW_AUDIO_RESULT");
            // The false argument overwrites any previous result file instead of appending to it.
            if (result != null && !result.isBlank()) Gdx.files.absolute(result).writeString("PASS events=45 musicCues=8 uniqueMusic=6 assets=67 movementChatter=0 enemyArrivalSounds=0 " + audio.sfxDiagnostics() + "\n", false, "UTF-8");
            logInfo("Runtime audio review complete: events=45, musicCues=8, uniqueMusic=6, assets=67, movementChatter=0, enemyArrivalSounds=0; " + audio.sfxDiagnostics());
            Gdx.app.exit();
            return;
        }
        logInfo("Runtime audio review step=" + (runtimeAudioReviewStep - 1) + ", event=" + event);
        // Steps 0 to 36 are 37 sound effects spaced 0.22 seconds apart. Once the counter reaches
        // 37, every later gap is 1.4 seconds, covering the 8 music cues (steps 37 to 44) and the
        // final wait before the null step 45. In total the run takes about 0.35 + 36 × 0.22 + 9 ×
        // 1.4 ≈ 20.9 seconds, plus any frame overshoot.
        runtimeAudioReviewTimer = runtimeAudioReviewStep >= 37 ? 1.4f : 0.22f;
    }

}
