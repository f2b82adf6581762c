package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import com.fenlavia.zombiesurvivor.core.render.PathTracedGILighting;
import com.fenlavia.zombiesurvivor.core.render.RenderFeaturePolicy;
import com.fenlavia.zombiesurvivor.core.render.StaticGILighting;
import com.fenlavia.zombiesurvivor.core.story.StoryCatalog;
import com.fenlavia.zombiesurvivor.core.ui.HudIconAtlas;
import java.text.SimpleDateFormat;
import java.util.Locale;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneManager;

public class ZombieSiegeGame extends ApplicationAdapter {
    private static final String TAG = "ZombieSiege";
    /**
     * Kept as a Unicode escape so the title survives whatever encoding the source file is read
     * with.
     */
    private static final String GAME_TITLE = "\u5bc2\u6d77\u9632\u7ebf";

    /**
     * The playable area is 30.5 units wide (-15.25 to 15.25) and 19.5 deep (-9.75 to 9.75),
     * centred on the origin.
     */
    private static final float WORLD_MIN_X = -15.25f;
    private static final float WORLD_MAX_X = 15.25f;
    private static final float WORLD_MIN_Y = -9.75f;
    private static final float WORLD_MAX_Y = 9.75f;
    /**
     * The map grid is MAP_COLS by MAP_ROWS, so the map file is expected to supply 30 columns and
     * 20 rows.
     */
    private static final int MAP_COLS = 30;
    private static final int MAP_ROWS = 20;
    /**
     * Sentinel for cells with no path. It must stay above any real step count, and a 30 by 20 grid
     * has only 600 cells, so 1000000 can never clash with a real distance.
     */
    private static final int NAV_UNREACHABLE = 1000000;
    private static final float WALL_MARGIN = 1.15f;
    private static final float MOVE_STICK_RADIUS = 72f;
    private static final float AIM_STICK_RADIUS = 68f;
    private static final float UI_DESIGN_HEIGHT = 628f;
    /**
     * wavePhase holds one of these three values, in this order: minions, then the pause before the
     * boss, then the boss fight.
     */
    private static final int PHASE_MINIONS = 0;
    private static final int PHASE_BOSS_DELAY = 1;
    private static final int PHASE_BOSS_ACTIVE = 2;

    private static final float PLAYER_HALF = 0.38f;
    private static final float ZOMBIE_HALF = 0.40f;
    private static final float BOSS_HALF = 0.72f;
    private static final float PICKUP_RADIUS = 1.15f;
    private static final float PLAYER_KNOCKBACK = 0.92f;
    private static final float ZOMBIE_PUSH_FORCE = 0.060f;

    private static final float BRUTE_SCALE = 1.16f;
    private static final float ZOMBIE_BASE_SPEED = 1.48f;

    private static final float PLAYER_RUN_SPEED = 4.60f;
    private static final float PLAYER_WALK_SPEED = 2.55f;
    private static final float PLAYER_WALK_ANIM_SPEED = 1.6f;
    private static final float PLAYER_RUN_ANIM_SPEED = 1.05f;

    private static final float ZOMBIE_DAMAGE_PER_SECOND = 16f;
    private static final float ZOMBIE_TURN_SPEED = 270f;
    /**
     * Each min and max pair bounds a random range, so the min must not exceed the max.
     */
    private static final float ZOMBIE_MOVE_BURST_MIN = 0.52f;
    private static final float ZOMBIE_MOVE_BURST_MAX = 0.92f;
    private static final float ZOMBIE_STAGGER_MIN = 0.07f;
    private static final float ZOMBIE_STAGGER_MAX = 0.18f;
    private static final float PLAYER_RECOIL_DISTANCE = 0.10f;
    private static final float ZOMBIE_PROP_DAMAGE_PER_SECOND = 14f;
    private static final float OPENING_SPAWN_DELAY = 2.8f;
    private static final float OPENING_SPAWN_CAP_TIME = 10f;
    private static final int OPENING_ENEMY_CAP = 4;
    private static final float ENEMY_EMERGE_TIME = 0.65f;
    private static final float BOSS_SPEED = 1.05f;
    private static final float BOSS_SCALE = 1.18f;
    private static final float BOSS_HEIGHT = 1.5f;
    private static final float BOSS_DELAY_BEFORE_SPAWN = 2.5f;
    private static final float BOSS_BULLET_RADIUS = 0.42f;
    private static final float BOSS_BULLET_SCALE = 3.2f;
    private static final float BOSS_BULLET_DAMAGE = 18f;
    private static final float BOSS_BULLET_SPEED = 5.5f;
    /**
     * Windup and recovery together take 0.82 + 0.34 = 1.16 s of each 2.8 s shooting interval,
     * which leaves 1.64 s.
     */
    private static final float BOSS_SHOOT_INTERVAL = 2.8f;
    private static final float BOSS_WINDUP_TIME = 0.82f;
    private static final float BOSS_RECOVER_TIME = 0.34f;
    /**
     * The boss moves at BOSS_SPEED 1.05, slower than the ZOMBIE_BASE_SPEED of 1.48.
     */
    private static final float BOSS_INITIAL_MOVE_TIME = 3.6f;

    private static final float PLAYER_MODEL_YAW_OFFSET = 0f;
    private static final float PLAYER_BODY_HEIGHT = 0.0f;
    private static final float PLAYER_BODY_SCALE = 1.38f;
    private static final float ZOMBIE_SCALE = 1.28f;
    private static final float ZOMBIE_BASE_HEIGHT = 1.05f;
    private static final float PLAYER_WEAPON_SCALE = 1.0f;
    private static final float EXPLOSION_DESTRUCTIBLE_DAMAGE_MULTIPLIER = 4.50f;
    private static final float EXPLOSION_DESTRUCTIBLE_MIN_DAMAGE = 32f;
    private static final float PLAYER_DESTRUCTIBLE_DAMAGE_MULTIPLIER = 8.0f;
    private static final boolean FIXED_FXAA_ENABLED = false;

    /**
     * Chapter one frames the camera higher and farther back than the default: height 21.5 against
     * 17.5, distance 15.5 against 11.8, look-ahead 3.4 against 2.8.
     */
    private static final float CHAPTER_ONE_CAMERA_HEIGHT = 21.5f;
    private static final float CHAPTER_ONE_CAMERA_DISTANCE = 15.5f;
    private static final float CHAPTER_ONE_CAMERA_LOOK_AHEAD = 3.4f;
    private static final float CAMERA_HEIGHT = 17.5f;
    private static final float CAMERA_DISTANCE = 11.8f;
    private static final float CAMERA_LOOK_AHEAD = 2.8f;

    private static final float UI_SAFE_MARGIN = 36f;
    private static final float UI_WEAPON_BUTTON_SIZE = 68f;
    private static final float UI_WEAPON_BUTTON_GAP = 8f;
    private static final float UI_DIRECTION_RING_RADIUS = 60f;
    private static final float REWARD_GUIDANCE_STORY_PANEL_WIDTH = 486f;
    private static final float REWARD_GUIDANCE_STORY_PANEL_HEIGHT = 154f;
    private static final float REWARD_GUIDANCE_LEFT = 58f;
    private static final float REWARD_GUIDANCE_TOP = 58f;
    private static final float REWARD_GUIDANCE_RIGHT = 58f;
    private static final float REWARD_GUIDANCE_BOTTOM = 170f;
    private static final float COMBO_DURATION = 6f;
    private static final float PLAYER_MAX_HEALTH = 100f;
    /**
     * Caps on live player bullets and on blood stains kept at once.
     */
    private static final int MAX_PLAYER_BULLETS = 96;
    private static final int MAX_BLOOD_STAINS = 72;

    private static final String FONT_PATH = "fonts/NotoSansCJKsc-GameSubset.otf";
    private static final String SCENE_PATH = "models/farmhouse-scene-v2.glb";
    private static final String MAP_PATH = "map-farmhouse.txt";
    private static final String PLAYER_BODY_PATH = "models/character-freecad.glb";
    private static final String ZOMBIE_PATH = "models/characters/zombie-shambler-v2.glb";
    private static final String RUNNER_PATH = "models/characters/zombie-runner-v2.glb";
    private static final String VAMPIRE_PATH = "models/characters/vampire-stalker-v2.glb";
    private static final String MUMMY_PATH = "models/characters/zombie-mummy-v2.glb";
    private static final String DEVIL_PATH = "models/characters/devil-brute-v2.glb";
    private static final String BOSS_PATH = "models/characters/boss-overseer-v2.glb";
    private static final String PISTOL_PATH = "models/weapons/pistol-v2.glb";
    private static final String SLUG_PATH = "models/weapons/bullet-slug-v2.glb";
    private static final String PLASMA_PATH = "models/weapons/bullet-plasma-v2.glb";
    private static final String SHOTGUN_PATH = "models/weapons/shotgun-v2.glb";
    private static final String RIFLE_PATH = "models/weapons/rifle-v2.glb";
    private static final String SMG_PATH = "models/weapons/smg-v2.glb";
    private static final String ROCKET_LAUNCHER_PATH = "models/weapons/rocket-launcher-v2.glb";
    private static final String ROCKET_PROJECTILE_PATH = "models/weapons/rocket-projectile-v2.glb";
    private static final String MINIGUN_PATH = "models/weapons/minigun-v2.glb";
    private static final String LASER_CANNON_PATH = "models/weapons/laser-cannon-v2.glb";
    private static final String GRENADE_PATH = "models/weapons/grenade-v2.glb";
    private static final String BRICK_BARRICADE_PATH = "models/props/brick-barricade-v2.glb";
    private static final String MAINTENANCE_DOOR_LEAF_PATH = "models/props/maintenance-door-leaf-v2.glb";
    private static final String ROCKET_TURRET_PATH = "models/props/rocket-turret-v2.glb";
    private static final String MORTAR_TURRET_PATH = "models/props/mortar-turret-v2.glb";
    private static final String SENTRY_TURRET_PATH = "models/props/sentry-turret-v2.glb";
    private static final String EXPLOSIVE_BARREL_PATH = "models/props/explosive-barrel-v2.glb";
    private static final String HEALTH_PICKUP_PATH = "models/props/health-pickup-v2.glb";
    private static final String AMMO_PICKUP_PATH = "models/props/ammo-pickup-v2.glb";
    private static final String PLAYER_WALK_ANIMATION = "Walk_Loop_Blocky_TwoStep_RotationOnly";
    private static final String PLAYER_RUN_ANIMATION = "Run_Loop_Blocky_TwoStep_RotationOnly";

    /**
     * Colors are RRGGBBAA hex. The last byte is alpha, so "a8" is 168/255, about 0.66, and "e6" is
     * 230/255, about 0.90.
     */
    private static final Color HUD_MODAL = Color.valueOf("080c11a8");
    private static final Color HUD_PANEL = Color.valueOf("0b1117e6");
    private static final Color HUD_PANEL_ALT = Color.valueOf("182431d9");
    private static final Color HUD_BORDER = Color.valueOf("596970ff");
    private static final Color HUD_ACCENT = Color.valueOf("d6aa42ff");
    private static final Color HUD_TEXT = Color.valueOf("f2e7c2ff");
    private static final Color HUD_MUTED = Color.valueOf("788287ff");
    private static final Color HUD_DANGER = Color.valueOf("e25b4dff");
    private static final Color HUD_GOOD = Color.valueOf("62c77aff");
    private static final Color HUD_SELECT = Color.valueOf("44d7e8ff");
    private static final Color HUD_MOVE = Color.valueOf("2e574dcc");

    /**
     * These names key the saved Preferences stores. Renaming either one starts that store empty
     * and orphans the records already saved.
     */
    private static final String PREFS_NAME = "zombie-siege-records";
    /**
     * The number of high-score entries kept in scorePrefs.
     */
    private static final int HIGH_SCORE_COUNT = 5;
    private static final String STORY_PREFS_NAME = "zombie-siege-story-progress";

    private static final String[] LOG_SERVER_URLS = {"http://203.0.113.10/zombie-log/upload",
            "http://203.0.113.10:60020/upload"};
    /**
     * Locale.ROOT keeps digits and separators the same whatever the device locale.
     * SimpleDateFormat is not thread-safe, so this shared static instance must only be used from
     * one thread at a time.
     */
    private static final SimpleDateFormat logTsFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);

    /**
     * Vector fields here and in the other entity classes are final and allocated once per object.
     * Update them in place with set() rather than replacing them.
     */
    private static class Bullet {
        private final Vector2 position = new Vector2();
        private final Vector2 velocity = new Vector2();
        private BulletType type;
        private GameBalance.WeaponId sourceWeapon;
        private float damage;
        private float life;
        private float height;
        private float trailTimer;
        private boolean isBossBullet;
        /**
         * Each bullet gets its own Color instance, so tinting one bullet never changes another.
         */
        private final Color effectColor = new Color(Color.valueOf("ff6622ff"));
        private Scene scene;
    }

    private static class Destructible {
        private final Vector2 position = new Vector2();
        private final Rectangle bounds = new Rectangle();
        private DestructibleType type;
        private float health;
        private float rotation;
        private float hitFlash;
        private Scene scene;
        private GameAudio.Surface impactSurface;
        private boolean playerPlaced;
    }

    /**
     * A map tile character paired with the world position where its object appears. The
     * constructor copies x and y into the spawn's own vector.
     */
    private static class MapObjectSpawn {
        private final char tile;
        private final Vector2 position = new Vector2();

        MapObjectSpawn(char tile, float x, float y) {
            this.tile = tile;
            position.set(x, y);
        }
    }

    private static class Pickup {
        private final Vector2 position = new Vector2();
        private PickupType type;
        private float life;
        private float age;
        private float recoveryHealth;
        private float ammoRecoveryRatio;
        private int salvageAmount;
        private boolean criticalSupply;
        private boolean persistent;
        private boolean rewardClaim;
        private CampaignBalance.GadgetId gadgetReward;
        private WeaponType weaponReward;
        private float scale = 1f;
        private Scene scene;
    }

    private static class Grenade {
        private final Vector2 position = new Vector2();
        private final Vector2 velocity = new Vector2();
        private float height;
        private float verticalVelocity;
        private float fuse;
        private float rotation;
        private Scene scene;
    }

    private static class SentryTurret {
        private final Vector2 position = new Vector2();
        private float health;
        private float cooldown;
        private float facingAngle;
        private int ammo;
        private int shotIndex;
        private TurretType type;
        private Scene scene;
    }

    private static class StrikeMarker {
        private final Vector2 position = new Vector2();
        private final Vector2 direction = new Vector2();
        private final Vector2 projectileOrigin = new Vector2();
        private final Array<Vector2> impacts = new Array<>();
        private StrikeType type;
        private float initialDelay;
        private float delay;
        private float telegraphTimer;
        private int burstsRemaining;
        private float projectileOriginHeight;
        private int airstrikeMode;
        private boolean visibleProjectile;
    }

    private static class ImpactPulse {
        private final Vector3 position = new Vector3();
        /**
         * Copied from Color.WHITE because that constant is a shared mutable object. Changing it in
         * place would recolor white everywhere it is used.
         */
        private final Color color = new Color(Color.WHITE);
        private float maxLife;
        private float endRadius;
        private float thickness;
        private float life;
    }

    private static class EffectParticle {
        private final Vector3 position = new Vector3();
        private final Vector3 velocity = new Vector3();
        private final Color color = new Color(Color.WHITE);
        private float width;
        private float height;
        private float maxLife;
        private float rotation;
        private float angularVelocity;
        private float drag;
        private float life;
        private float alpha;
    }

    private final Array<FreeTypeFontGenerator> fontGenerators = new Array<>();
    private final GlyphLayout glyphLayout = new GlyphLayout();
    private final Matrix4 postProjection = new Matrix4();

    private SpriteBatch batch;
    private OrthographicCamera hudCamera;
    private PerspectiveCamera camera;
    private Environment environment;
    private PathTracedGILighting pathTracedGILighting;
    private StaticGILighting staticGILighting;
    private RenderFeaturePolicy.Selection activeStaticGiSelection;
    private DirectionalLight keyLight;
    private PointLight rimLight;
    private PointLight focusLight;
    private Model bloodDecalModel;
    private SceneManager sceneManager;
    private AssetManager assetManager;
    private SceneAsset sceneAsset;
    private Scene mainScene;
    private SceneAsset playerBodyAsset;
    private SceneAsset pistolAsset;
    private SceneAsset zombieAsset;
    private SceneAsset runnerAsset;
    private SceneAsset vampireAsset;
    private SceneAsset mummyAsset;
    private SceneAsset devilAsset;
    private SceneAsset bossAsset;
    /**
     * One slot per story chapter, sized from StoryCatalog.CHAPTERS. The chapter index must stay
     * below that length for this array and for chapterCardTextures.
     */
    private final SceneAsset[] chapterBossAssets = new SceneAsset[StoryCatalog.CHAPTERS.length];
    private SceneAsset slugAsset;
    private SceneAsset plasmaAsset;
    private SceneAsset shotgunAsset;
    private SceneAsset rifleAsset;
    private SceneAsset smgAsset;
    private SceneAsset rocketLauncherAsset;
    private SceneAsset minigunAsset;
    private SceneAsset laserCannonAsset;
    private SceneAsset rocketProjectileAsset;
    private SceneAsset grenadeAsset;
    private SceneAsset rocketTurretAsset;
    private SceneAsset mortarTurretAsset;
    private SceneAsset sentryTurretAsset;
    private SceneAsset brickBarricadeAsset;
    private SceneAsset maintenanceDoorLeafAsset;
    private SceneAsset explosiveBarrelAsset;
    private SceneAsset healthPickupAsset;
    private SceneAsset ammoPickupAsset;
    private final BoundingBox sceneBounds = new BoundingBox();
    private final BoundingBox playerBodyBounds = new BoundingBox();
    private final Vector3 sceneCenter = new Vector3();
    private final Vector3 sceneDimensions = new Vector3();
    private final Vector3 playerBodyCenter = new Vector3();
    private final Vector3 playerBodyDimensions = new Vector3();
    private FrameBuffer sceneFrameBuffer;
    private Texture sceneDepthTexture;
    private FrameBuffer bloomBufferA;
    private FrameBuffer bloomBufferB;
    private int bloomBufferWidth;
    private int bloomBufferHeight;
    private int postBufferWidth;
    private int postBufferHeight;
    private ShaderProgram postShader;
    private ShaderProgram bloomExtractShader;
    private ShaderProgram bloomBlurShader;
    private String postSceneColorFormat = "RGBA8";
    private float postExposure = 1f;
    private float postContrast = 1.08f;
    private float postSaturation = 0.90f;
    private float postAoStrength = 0.34f;
    private float postBloomStrength = 0.11f;
    private boolean fxaaEnabled;
    private boolean bloomEnabled;
    private boolean depthAoEnabled;
    private Texture vignette;
    private Texture pixel;
    private final Texture[] chapterCardTextures = new Texture[StoryCatalog.CHAPTERS.length];
    private BitmapFont fontSmall;
    private BitmapFont fontMedium;
    private BitmapFont fontLarge;
    private HudIconAtlas hudIcons;
    private GameAudio audio;
    /**
     * uiScale and uiWidth start at 1 and 1380. UI_DESIGN_HEIGHT of 628 is the height these sizes
     * refer to.
     */
    private float uiScale = 1f;
    private float uiWidth = 1380f;

    /**
     * Two separate Options instances, so editing one never alters the other.
     */
    private final RenderFeaturePolicy.Options activeRenderFeatures = new RenderFeaturePolicy.Options();
    private final RenderFeaturePolicy.Options pendingRenderFeatures = new RenderFeaturePolicy.Options();
    private final Color clearColor = new Color(0.020f, 0.020f, 0.05f, 1f);
    private final Color sceneTint = new Color(0.12f, 0.16f, 0.20f, 0.035f);
    /**
     * A copy of HUD_ACCENT, so changing the profile accent leaves the shared constant untouched.
     */
    private final Color profileAccent = new Color(HUD_ACCENT);

    private final Vector2 lightTarget = new Vector2();
    private final Vector2 lightOffset = new Vector2();
    private final char[][] mapGrid;
    /**
     * Filled to match mapGrid's dimensions. NAV_UNREACHABLE marks cells that no path reaches.
     */
    private final int[][] navDistance;
    private final int[] navQueue;
    private final Array<Rectangle> collisionRects;
    private final Array<Vector2> spawnExits;
    private final Array<MapObjectSpawn> mapObjectSpawns;
    private int navRevision;
    private Preferences scorePrefs;
    private Preferences storyPrefs;
    private final Vector2 playerSpawn;
    private final Player player;
    private final Vector2 playerPositionBeforeUpdate;

    private final Array<Bullet> bullets;
    private final Array<Bullet> bossBullets;
    private final Array<Zombie> zombies;
    /**
     * Kept as a separate array from zombies, so walking it is unaffected by adds or removes on
     * zombies while it is in use.
     */
    private final Array<Zombie> zombieUpdateSnapshot;
    private final Array<Destructible> destructibles;
    private final Array<Pickup> pickups;
    private final Array<Grenade> grenades;
    private final Array<SentryTurret> sentryTurrets;
    private final Array<StrikeMarker> strikeMarkers;
    private final Array<EffectParticle> effectParticles;
    private final Array<ImpactPulse> impactPulses;

    private float shootCooldown;
    private float spawnTimer;
    private float survivalTime;
    private float damageFlash;
    private float placementMessageTimer;
    private float cameraShake;
    private boolean firing;
    private int score;
    private boolean privacyPromptVisible;
    private boolean firstGameplayStateLogged;
    private boolean reviewScreenshotWritten;
    private boolean reviewSceneScreenshotWritten;
    private int renderFrames;
    private int renderBenchmarkFrameCount;
    private boolean renderShadowsEnabled;
    private float playerHurtSoundCooldown;
    private boolean runtimeAudioReviewActive;
    private int runtimeAudioReviewStep;
    private float runtimeAudioReviewTimer;
    private boolean runtimeReviewInvulnerable;
    private boolean runtimeReviewAutoClear;
    private float runtimeReviewAutoClearTimer;
    private boolean runtimeReviewRewardClaim;
    private float runtimeReviewRewardClaimTimer;
    private boolean runtimeReviewRewardGuidanceEdge;
    private boolean runtimeReviewRewardGuidanceEdgeApplied;
    private int kills;
    private int wave;
    private int bossCount;
    private int wavePhase;
    private int targetWaveKills;
    private int supplyKillCounter;
    private int combatUpgradeTier;
    private int comboKills;
    private float comboTimer;
    private float bossDelayTimer;
    private boolean storyObjectiveStarted;
    private int storyObjectiveIndex;
    private int storyChapterIndex;
    private float storyDefenseTimer;
    private boolean storyRecoveryBeatEvaluated;
    private boolean storyRewardClaimContractErrorLogged;
    private boolean storyBossSpawned;
    private boolean storyBossDefeated;
    private boolean gameOver;
    private boolean gameOverScoreRecorded;
    private boolean developerModeEnabled;
    private boolean developerToolsVisible;
    private boolean developerResetArmed;
    private boolean developerMode;
    private boolean weaponDrawerOpen;
    private boolean debugPanelVisible;
    private boolean settingsVisible;
    private boolean minionSpawningPaused;
}
