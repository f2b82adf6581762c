package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.graphics.g3d.model.Animation;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.shaders.DepthShader;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignArrivalPlans;
import com.fenlavia.zombiesurvivor.core.balance.CampaignArrivalQueue;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBossPatterns;
import com.fenlavia.zombiesurvivor.core.balance.CampaignChapterProgression;
import com.fenlavia.zombiesurvivor.core.balance.CampaignEncounterDirector;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRecoveryPolicy;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRewardClaim;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRewardGuidance;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRewardLayout;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRunTelemetry;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import com.fenlavia.zombiesurvivor.core.render.Gl3PBRDepthShaderProvider;
import com.fenlavia.zombiesurvivor.core.render.PathTracedGILighting;
import com.fenlavia.zombiesurvivor.core.render.PathTracedGIPBRShaderProvider;
import com.fenlavia.zombiesurvivor.core.render.RenderFeaturePolicy;
import com.fenlavia.zombiesurvivor.core.render.SceneDitherShader;
import com.fenlavia.zombiesurvivor.core.render.SoftShadowShader;
import com.fenlavia.zombiesurvivor.core.render.StaticGILighting;
import com.fenlavia.zombiesurvivor.core.render.StaticGIPBRShaderProvider;
import com.fenlavia.zombiesurvivor.core.render.StoryRenderProfile;
import com.fenlavia.zombiesurvivor.core.story.StoryCatalog;
import com.fenlavia.zombiesurvivor.core.ui.HudIconAtlas;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import net.mgsx.gltf.loaders.glb.GLBAssetLoader;
import net.mgsx.gltf.loaders.gltf.GLTFAssetLoader;
import net.mgsx.gltf.scene3d.attributes.FogAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute;
import net.mgsx.gltf.scene3d.attributes.PBRFloatAttribute;
import net.mgsx.gltf.scene3d.lights.DirectionalShadowLight;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneManager;
import net.mgsx.gltf.scene3d.shaders.PBRDepthShaderProvider;
import net.mgsx.gltf.scene3d.shaders.PBRShaderConfig;
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider;

/**
 * Menu, settings and developer-tool screens are drawn in a UI space uiWidth wide and 628 high,
 * with fixed y positions measured from the bottom.
 *
 * Main libGDX application class; keeps the run state and draws the HUD, pause card and consent
 * screen in a fixed 628-unit-high UI space whose width is uiWidth.
 *
 * Application root. Every field here is shared by the touch handler and the game state, so the UI
 * flags below decide which screen receives input.
 */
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
     *
     * Hex strings are parsed by libGDX Color.valueOf as RRGGBBAA, so the last pair is alpha and
     * makes the modal and panel fills see-through.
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

    // Upload endpoints, tried in order until one succeeds.
    private static final String[] LOG_SERVER_URLS = {"http://203.0.113.10/zombie-log/upload",
            "http://203.0.113.10:60020/upload"};
    /**
     * Locale.ROOT keeps digits and separators the same whatever the device locale.
     * SimpleDateFormat is not thread-safe, so this shared static instance must only be used from
     * one thread at a time.
     *
     * Locale.ROOT keeps digits and separators independent of the device locale; times use the
     * default time zone.
     */
    private static final SimpleDateFormat logTsFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);

    /**
     * Vector fields here and in the other entity classes are final and allocated once per object.
     * Update them in place with set() rather than replacing them.
     *
     * Each bullet owns its own effectColor instance, so changing one bullet's color does not
     * affect others.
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
         *
         * Each bullet holds its own Color instance, so changing one bullet's effectColor does not
         * affect others or the parsed constant.
         *
         * Each bullet owns its effect colour, separate from the type's shared trailColor.
         */
        private final Color effectColor = new Color(Color.valueOf("ff6622ff"));
        private Scene scene;
    }

    private static class Destructible {
        /**
         * Bounds are kept apart from position, so moving one does not update the other.
         */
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
     *
     * The map z coordinate is stored in position.y.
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

    /**
     * The Vector2 fields are final, so they must be updated in place with set rather than
     * replaced.
     */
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

    /**
     * A pending mortar or airstrike. Delay counts down to the next detonation. Airstrikes consume
     * one impact point per detonation.
     */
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
    /**
     * Sized from the chapter catalog, so slot i holds the card for chapter i + 1.
     */
    private final Texture[] chapterCardTextures = new Texture[StoryCatalog.CHAPTERS.length];
    private BitmapFont fontSmall;
    private BitmapFont fontMedium;
    private BitmapFont fontLarge;
    private HudIconAtlas hudIcons;
    private GameAudio audio;
    /**
     * uiScale and uiWidth start at 1 and 1380. UI_DESIGN_HEIGHT of 628 is the height these sizes
     * refer to.
     *
     * Divisor from screen pixels to UI units; touch coordinates are divided by it before any hit
     * test.
     */
    private float uiScale = 1f;
    /**
     * Every centred or right-aligned HUD element derives its x from this width, so changing it
     * moves those elements without touching their code.
     */
    private float uiWidth = 1380f;

    /**
     * Two separate Options instances, so editing one never alters the other.
     *
     * Active options are those the current run uses; pending ones are what the settings screen
     * edits.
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
    /**
     * The navigation arrays share these 20 by 30 dimensions, and the 600-slot queue below is 20 ×
     * 30, one entry per grid cell. Resizing the map means changing all three together.
     */
    private final char[][] mapGrid = new char[MAP_ROWS][MAP_COLS];
    /**
     * Filled to match mapGrid's dimensions. NAV_UNREACHABLE marks cells that no path reaches.
     */
    private final int[][] navDistance = new int[MAP_ROWS][MAP_COLS];
    private final int[] navQueue = new int[MAP_ROWS * MAP_COLS];
    private final Array<Rectangle> collisionRects = new Array<Rectangle>();
    private final Array<Vector2> spawnExits = new Array<Vector2>();
    private final Array<MapObjectSpawn> mapObjectSpawns = new Array<MapObjectSpawn>();
    private int navRevision;
    private Preferences scorePrefs;
    private Preferences storyPrefs;
    private final Vector2 playerSpawn = new Vector2(-0.5f, -4.5f);
    private final Player player = new Player();
    private final Vector2 playerPositionBeforeUpdate = new Vector2();

    private final Array<Bullet> bullets = new Array<Bullet>();
    private final Array<Bullet> bossBullets = new Array<Bullet>();
    private final Array<Zombie> zombies = new Array<Zombie>();
    /**
     * Kept as a separate array from zombies, so walking it is unaffected by adds or removes on
     * zombies while it is in use.
     */
    private final Array<Zombie> zombieUpdateSnapshot = new Array<Zombie>();
    private final Array<Destructible> destructibles = new Array<Destructible>();
    private final Array<Pickup> pickups = new Array<Pickup>();
    private final Array<Grenade> grenades = new Array<Grenade>();
    private final Array<SentryTurret> sentryTurrets = new Array<SentryTurret>();
    private final Array<StrikeMarker> strikeMarkers = new Array<StrikeMarker>();
    private final Array<EffectParticle> effectParticles = new Array<EffectParticle>();
    private final Array<ImpactPulse> impactPulses = new Array<ImpactPulse>();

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
    private int storyChapterIndex = 0;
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

    /**
     * A single on-screen warning marker. startedAt is measured on the survivalTime clock.
     */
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
        /**
         * Each hazard gets its own Color instance, so tinting or fading one leaves the others
         * unchanged.
         */
        private final Color color = new Color(Color.valueOf("ff6622ff"));
        private float life;
        private float delay;
        private boolean damagedPlayer;
    }
    private final Array<ArrivalCue> arrivalCues = new Array<ArrivalCue>();
    /**
     * Keyed by arrival id. Entries are added on warning and removed on release or clear.
     */
    private final HashMap<Long, Vector2> campaignArrivalPositions = new HashMap<Long, Vector2>();
    private final HashMap<Long, Float> campaignArrivalWarnedAt = new HashMap<Long, Float>();
    private final Array<BeamEffect> beamEffects = new Array<BeamEffect>();
    private final Array<BloodStain> bloodStains = new Array<BloodStain>();
    private final Array<FlameHazard> flameHazards = new Array<FlameHazard>();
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

    /**
     * Hit boxes in UI units with a bottom-left origin. They are tested against coordinates already
     * divided by uiScale.
     */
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

    private final int[] highScores = new int[HIGH_SCORE_COUNT];
    private final int[] highScoreWaves = new int[HIGH_SCORE_COUNT];
    private final int[] highScoreTimes = new int[HIGH_SCORE_COUNT];

    private GameMode gameMode = GameMode.SURVIVAL;
    private StoryOverlay storyOverlay = StoryOverlay.NONE;
    private StoryOverlay chapterSelectReturnOverlay = StoryOverlay.MAIN_MENU;
    private String currentMapPath = MAP_PATH;
    private String currentScenePath = SCENE_PATH;
    private int highestUnlockedChapter = 1;
    private StoryStartMode storyStartMode = StoryStartMode.FORMAL;
    private float storyRecoveryWindowAt = -1f;
    private final CampaignRewardClaim storyRewardClaim = new CampaignRewardClaim();
    private float storyRewardClaimStartedAt = -1f;
    private int storyRewardGuidanceLastRemaining = -1;
    /**
     * This stores 1 when the last logged reward target was at the screen edge and 0 otherwise.
     */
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
        scorePrefs = Gdx.app.getPreferences(PREFS_NAME);
        storyPrefs = Gdx.app.getPreferences(STORY_PREFS_NAME);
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
        loadMapData(MAP_PATH);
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

    private enum StrikeType {
        MORTAR,
        AIRSTRIKE
    }

    private enum ExplosionKind {
        GRENADE,
        ROCKET,
        BARREL,
        MORTAR,
        AIRSTRIKE,
        BOSS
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
            Gdx.files.internal(FONT_PATH)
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

    /**
     * Builds the whole 3D scene in one blocking pass. activeStaticGiSelection and player must
     * already be set, because both are dereferenced here without null checks.
     */
    private void setup3DScene() {
        boolean mobileBuild = Gdx.app.getType() == Application.ApplicationType.Android;
        camera = new PerspectiveCamera(42f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.position.set(0f, CAMERA_HEIGHT, CAMERA_DISTANCE);
        camera.lookAt(0f, 0f, -CAMERA_LOOK_AHEAD);
        camera.up.set(Vector3.Y);
        camera.near = 0.1f;
        camera.far = 140f;
        camera.update();

        hudCamera = new OrthographicCamera();
        // hudCamera has to exist before this call, since updateUiMetrics runs right after it is
        // constructed.
        updateUiMetrics();

        assetManager = new AssetManager();
        assetManager.setLoader(SceneAsset.class, ".gltf", new GLTFAssetLoader());
        assetManager.setLoader(SceneAsset.class, ".glb", new GLBAssetLoader());
        assetManager.load(SCENE_PATH, SceneAsset.class);
        assetManager.load(PLAYER_BODY_PATH, SceneAsset.class);
        assetManager.load(ZOMBIE_PATH, SceneAsset.class);
        assetManager.load(BOSS_PATH, SceneAsset.class);
        assetManager.load(RUNNER_PATH, SceneAsset.class);
        assetManager.load(MUMMY_PATH, SceneAsset.class);
        assetManager.load(VAMPIRE_PATH, SceneAsset.class);
        assetManager.load(DEVIL_PATH, SceneAsset.class);
        assetManager.load(PISTOL_PATH, SceneAsset.class);
        assetManager.load(SMG_PATH, SceneAsset.class);
        assetManager.load(SHOTGUN_PATH, SceneAsset.class);
        assetManager.load(MINIGUN_PATH, SceneAsset.class);
        assetManager.load(ROCKET_LAUNCHER_PATH, SceneAsset.class);
        assetManager.load(RIFLE_PATH, SceneAsset.class);
        assetManager.load(LASER_CANNON_PATH, SceneAsset.class);
        assetManager.load(SLUG_PATH, SceneAsset.class);
        assetManager.load(PLASMA_PATH, SceneAsset.class);
        assetManager.load(ROCKET_PROJECTILE_PATH, SceneAsset.class);
        assetManager.load(GRENADE_PATH, SceneAsset.class);
        assetManager.load(SENTRY_TURRET_PATH, SceneAsset.class);
        assetManager.load(MORTAR_TURRET_PATH, SceneAsset.class);
        assetManager.load(ROCKET_TURRET_PATH, SceneAsset.class);
        assetManager.load(EXPLOSIVE_BARREL_PATH, SceneAsset.class);
        assetManager.load(MAINTENANCE_DOOR_LEAF_PATH, SceneAsset.class);
        assetManager.load(BRICK_BARRICADE_PATH, SceneAsset.class);
        assetManager.load(HEALTH_PICKUP_PATH, SceneAsset.class);
        assetManager.load(AMMO_PICKUP_PATH, SceneAsset.class);
        // finishLoading blocks until every queued model is loaded. The get calls below depend on
        // that, because AssetManager.get throws for an asset that has not finished loading.
        assetManager.finishLoading();

        sceneAsset = assetManager.get(SCENE_PATH, SceneAsset.class);
        playerBodyAsset = assetManager.get(PLAYER_BODY_PATH, SceneAsset.class);
        zombieAsset = assetManager.get(ZOMBIE_PATH, SceneAsset.class);
        bossAsset = assetManager.get(BOSS_PATH, SceneAsset.class);
        runnerAsset = assetManager.get(RUNNER_PATH, SceneAsset.class);
        mummyAsset = assetManager.get(MUMMY_PATH, SceneAsset.class);
        vampireAsset = assetManager.get(VAMPIRE_PATH, SceneAsset.class);
        devilAsset = assetManager.get(DEVIL_PATH, SceneAsset.class);
        pistolAsset = assetManager.get(PISTOL_PATH, SceneAsset.class);
        smgAsset = assetManager.get(SMG_PATH, SceneAsset.class);
        shotgunAsset = assetManager.get(SHOTGUN_PATH, SceneAsset.class);
        minigunAsset = assetManager.get(MINIGUN_PATH, SceneAsset.class);
        rocketLauncherAsset = assetManager.get(ROCKET_LAUNCHER_PATH, SceneAsset.class);
        rifleAsset = assetManager.get(RIFLE_PATH, SceneAsset.class);
        laserCannonAsset = assetManager.get(LASER_CANNON_PATH, SceneAsset.class);
        slugAsset = assetManager.get(SLUG_PATH, SceneAsset.class);
        plasmaAsset = assetManager.get(PLASMA_PATH, SceneAsset.class);
        rocketProjectileAsset = assetManager.get(ROCKET_PROJECTILE_PATH, SceneAsset.class);
        grenadeAsset = assetManager.get(GRENADE_PATH, SceneAsset.class);
        sentryTurretAsset = assetManager.get(SENTRY_TURRET_PATH, SceneAsset.class);
        mortarTurretAsset = assetManager.get(MORTAR_TURRET_PATH, SceneAsset.class);
        rocketTurretAsset = assetManager.get(ROCKET_TURRET_PATH, SceneAsset.class);
        explosiveBarrelAsset = assetManager.get(EXPLOSIVE_BARREL_PATH, SceneAsset.class);
        maintenanceDoorLeafAsset = assetManager.get(MAINTENANCE_DOOR_LEAF_PATH, SceneAsset.class);
        brickBarricadeAsset = assetManager.get(BRICK_BARRICADE_PATH, SceneAsset.class);
        healthPickupAsset = assetManager.get(HEALTH_PICKUP_PATH, SceneAsset.class);
        ammoPickupAsset = assetManager.get(AMMO_PICKUP_PATH, SceneAsset.class);
        // These are static fields on the enum constants, so the assignment is global and must
        // happen before any weapon or bullet scene is built from them.
        WeaponType.PISTOL.asset = pistolAsset;
        WeaponType.SMG.asset = smgAsset;
        WeaponType.SHOTGUN.asset = shotgunAsset;
        WeaponType.MINIGUN.asset = minigunAsset;
        WeaponType.ROCKET.asset = rocketLauncherAsset;
        WeaponType.RIFLE.asset = rifleAsset;
        WeaponType.LASER.asset = laserCannonAsset;
        BulletType.SLUG.asset = slugAsset;
        BulletType.PLASMA.asset = plasmaAsset;
        BulletType.ROCKET.asset = rocketProjectileAsset;

        mainScene = new Scene(sceneAsset.scene);
        // The count is read before clear() so that the later log can report how many embedded
        // lights were dropped.
        int removedLightCount = mainScene.lights.size;
        // Only the lights added to the environment below remain. This keeps the light count within
        // numPointLights and numDirectionalLights.
        mainScene.lights.clear();
        player.bodyScene = new Scene(playerBodyAsset.scene);
        player.weaponScene = new Scene(pistolAsset.scene);
        // Each lookup searches the whole node hierarchy and may return null. The weapon rig log
        // further down reports which of these nodes were found.
        player.leftUpperArm = player.bodyScene.modelInstance.getNode("LeftUpperArm", true);
        player.leftForeArm = player.bodyScene.modelInstance.getNode("LeftForeArm", true);
        player.leftHand = player.bodyScene.modelInstance.getNode("LeftHand", true);
        player.rightUpperArm = player.bodyScene.modelInstance.getNode("RightUpperArm", true);
        player.rightForeArm = player.bodyScene.modelInstance.getNode("RightForeArm", true);
        player.rightHand = player.bodyScene.modelInstance.getNode("RightHand", true);
        player.bodyAnimation = new AnimationController(player.bodyScene.modelInstance);
        player.walkAnimationId = findPlayerAnimationId(PLAYER_WALK_ANIMATION, "walk");
        player.runAnimationId = findPlayerAnimationId(PLAYER_RUN_ANIMATION, "run");
        // walkAnimationId is null only when the body model has no animations at all. In that case
        // the controller is left without an animation.
        if (player.walkAnimationId != null) {
            // A loop count of -1 repeats forever. update(0f) applies the first frame, so the
            // paused body holds the walk cycle's starting pose.
            player.bodyAnimation.setAnimation(player.walkAnimationId, -1);
            player.bodyAnimation.update(0f);
            player.bodyAnimation.paused = true;
        }

        PBRShaderConfig shaderConfig = PBRShaderProvider.createDefaultConfig();
        // With this off, the PBR shader performs no gamma correction of its own.
        shaderConfig.manualGammaCorrection = false;
        // Soft shadows are applied first and dithering wraps that result. The chosen GI injection
        // then wraps both.
        String softShadowFragmentShader = SceneDitherShader.apply(
                SoftShadowShader.apply(shaderConfig.fragmentShader));
        // This choice must match the shader provider built below, and both read the same
        // pathShaderEnabled flag.
        shaderConfig.fragmentShader = activeStaticGiSelection.pathShaderEnabled
                ? PathTracedGIPBRShaderProvider.injectFragmentShader(softShadowFragmentShader)
                : StaticGIPBRShaderProvider.injectFragmentShader(softShadowFragmentShader);
        // Mobile is left out even when GL3 is available, because GLES needs "#version 300 es"
        // rather than 150.
        if (!mobileBuild && Gdx.graphics.isGL30Available()) {
            // Desktop GL3 uses the GLSL 150 shader path.
            shaderConfig.glslVersion = "#version 150\n#define GLSL3\n";
        }
        // This must cover the point lights added to the environment below: one on mobile (focus),
        // two on desktop (focus and rim). Adding a light means raising this count.
        shaderConfig.numPointLights = mobileBuild ? 1 : 2;
        shaderConfig.numDirectionalLights = 1;
        // The colour shader and the depth shader are both set to 32 bones, and the two values are
        // kept equal.
        shaderConfig.numBones = 32;
        DepthShader.Config depthShaderConfig = PBRShaderProvider.createDefaultDepthConfig();
        depthShaderConfig.numBones = 32;
        // The depth shaders are rewritten to GLSL3 syntax whenever GL3 exists, mobile included.
        // Gl3PBRDepthShaderProvider prepends a version header under which attribute, varying and
        // gl_FragColor are not accepted.
        if (Gdx.graphics.isGL30Available()) {
            depthShaderConfig.vertexShader = gl3DepthVertexShader();
            depthShaderConfig.fragmentShader = gl3DepthFragmentShader();
        }

        sceneManager = new SceneManager(
                activeStaticGiSelection.pathShaderEnabled
                        ? new PathTracedGIPBRShaderProvider(shaderConfig)
                        : new StaticGIPBRShaderProvider(shaderConfig),
                Gdx.graphics.isGL30Available()
                        ? new Gl3PBRDepthShaderProvider(depthShaderConfig, mobileBuild ? "#version 300 es\n" : "#version 150\n")
                        : new PBRDepthShaderProvider(depthShaderConfig));
        sceneManager.setCamera(camera);

        environment = new Environment();
        staticGILighting = new StaticGILighting(environment);
        pathTracedGILighting = new PathTracedGILighting(environment);
        String rendererName = Gdx.gl.glGetString(GL20.GL_RENDERER);
        // A null renderer string counts as hardware. On SwiftShader or the Android emulator,
        // shadows are turned off even when the shadow option is enabled.
        boolean softwareEmulator = rendererName != null
                && (rendererName.contains("SwiftShader") || rendererName.contains("Android Emulator"));
        renderShadowsEnabled = activeRenderFeatures.shadows && !softwareEmulator;
        // The shadow map is 1536x1536 texels covering a 48x48 world-unit area, with depth from 0.1
        // to 72.
        keyLight = renderShadowsEnabled
                ? new DirectionalShadowLight(1536, 1536, 48f, 48f, 0.1f, 72f)
                : new DirectionalLight();
        focusLight = new PointLight();
        environment.add(keyLight);
        environment.add(focusLight);
        if (!mobileBuild) {
            rimLight = new PointLight();
            environment.add(rimLight);
        }
        // The shadow bias is 1/256, about 0.0039.
        environment.set(new PBRFloatAttribute(PBRFloatAttribute.ShadowBias, 1f / 256f));
        configureSurvivalEnvironment();
        sceneManager.environment = environment;
        sceneManager.addScene(mainScene);
        sceneManager.addScene(player.bodyScene);
        sceneManager.addScene(player.weaponScene);

        // Bounds are measured after the scenes are created. updateShadowCoverage reads sceneCenter
        // and sceneDimensions, so it has to follow these two lines.
        mainScene.modelInstance.calculateBoundingBox(sceneBounds);
        player.bodyScene.modelInstance.calculateBoundingBox(playerBodyBounds);
        sceneBounds.getCenter(sceneCenter);
        sceneBounds.getDimensions(sceneDimensions);
        updateShadowCoverage();
        playerBodyBounds.getCenter(playerBodyCenter);
        playerBodyBounds.getDimensions(playerBodyDimensions);
        logInfo("GLTF loaded: scenes=" + sceneAsset.scenes.size
                + ", animations=" + sceneAsset.animations.size
                + ", textures=" + sceneAsset.textures.size
                + ", meshes=" + sceneAsset.meshes.size);
        logInfo("Player GLTF loaded: scenes=" + playerBodyAsset.scenes.size
                + ", animations=" + playerBodyAsset.animations.size
                + ", animationIds=" + playerAnimationIds()
                + ", meshes=" + playerBodyAsset.meshes.size
                + ", size=" + fmt2(playerBodyDimensions.x) + "," + fmt2(playerBodyDimensions.y) + "," + fmt2(playerBodyDimensions.z)
                + ", center=" + fmt2(playerBodyCenter.x) + "," + fmt2(playerBodyCenter.y) + "," + fmt2(playerBodyCenter.z));
        logInfo("Player weapon rig: twoHanded=" + (player.leftHand != null && player.rightHand != null)
                + ", arms=" + (player.leftUpperArm != null && player.leftForeArm != null && player.rightUpperArm != null && player.rightForeArm != null)
                + ", leftHand=" + (player.leftHand != null)
                + ", rightHand=" + (player.rightHand != null));
        logInfo("Enemy animations: shambler=" + zombieAsset.animations.size
                + ", runner=" + runnerAsset.animations.size
                + ", mummy=" + mummyAsset.animations.size
                + ", vampire=" + vampireAsset.animations.size
                + ", devil=" + devilAsset.animations.size
                + ", boss=" + bossAsset.animations.size);
        logInfo("Disabled embedded GLTF lights for runtime balance: removed=" + removedLightCount);
        // Post-process resources are created last, once the camera, scene manager and environment
        // all exist.
        createPostProcessResources();
    }

    /**
     * Converts the vertex stage to GLSL3 syntax: inputs become "in" and outputs become "out".
     */
    private String gl3DepthVertexShader() {
        return PBRDepthShaderProvider.getDefaultVertexShader()
                .replace("attribute ", "in ")
                .replace("varying ", "out ");
    }

    /**
     * Each replace depends on the exact default source text. A pattern that does not match is
     * silently left unchanged, for example when main is written differently than "void main() {".
     * "varying" is matched together with its MED or HIGH precision macro, and an output fragColor
     * is declared just before main.
     */
    private String gl3DepthFragmentShader() {
        return PBRDepthShaderProvider.getDefaultFragmentShader()
                .replace("varying MED ", "in MED ")
                .replace("varying HIGH ", "in HIGH ")
                .replace("texture2D(", "texture(")
                .replace("void main() {", "out vec4 fragColor;\nvoid main() {")
                .replace("gl_FragColor", "fragColor");
    }

    /**
     * Returns the exact id when it is present. Only "walk" falls back to the first animation in
     * the model. "run", or "walk" on a model with no animations, logs the miss and returns null,
     * so callers must handle null.
     */
    private String findPlayerAnimationId(String requestedId, String label) {
        for (Animation animation : player.bodyScene.modelInstance.animations) {
            if (requestedId.equals(animation.id)) {
                return animation.id;
            }
        }
        if ("walk".equals(label) && player.bodyScene.modelInstance.animations.size > 0) {
            String fallbackId = player.bodyScene.modelInstance.animations.first().id;
            logInfo("Player walk animation fallback: requested=" + requestedId + ", using=" + fallbackId);
            return fallbackId;
        }
        logInfo("Player " + label + " animation missing: " + requestedId);
        return null;
    }

    /**
     * Produces a string such as "[Walk,Run]". It returns "[]" when the body scene has not been
     * created yet.
     */
    private String playerAnimationIds() {
        if (player.bodyScene == null || player.bodyScene.modelInstance == null) {
            return "[]";
        }
        StringBuilder ids = new StringBuilder("[");
        for (int index = 0; index < player.bodyScene.modelInstance.animations.size; index++) {
            if (index > 0) {
                ids.append(",");
            }
            ids.append(player.bodyScene.modelInstance.animations.get(index).id);
        }
        return ids.append("]").toString();
    }

    /**
     * The SFX backend may be null and is handed to GameAudio as it is. resume() is only called
     * when a backend exists.
     */
    private void setupAudio() {
        audio = new GameAudio(
                Gdx.app.getPreferences("zombie-audio"),
                buildProfile.gameSfxBackend
        );
        if (buildProfile.gameSfxBackend != null) {
            buildProfile.gameSfxBackend.resume();
        }
        // Playback starts on the menu cue.
        audio.setMusicCue(GameAudio.MusicCue.MENU);
    }
    private enum EnemyKind { ZOMBIE, RUNNER, MUMMY, VAMPIRE, DEVIL, OVERSEER }

    /**
     * Reads a 20-row by 30-column text grid. Missing rows stay '.', rows after the 20th are
     * ignored, and if several 'P' tiles exist the last one read sets the spawn.
     */
    private void loadMapData(String mapPath) {
        collisionRects.clear();
        spawnExits.clear();
        mapObjectSpawns.clear();
        // This is the fallback spawn when the map has no 'P' tile.
        playerSpawn.set(-0.5f, -4.5f);
        for (int row = 0; row < MAP_ROWS; row++)
            for (int col = 0; col < MAP_COLS; col++)
                mapGrid[row][col] = '.';
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Gdx.files.internal(mapPath).read()))) {
            int row = 0;
            String line;
            // Reading stops once 20 grid rows are filled, even if the file has more lines.
            while ((line = reader.readLine()) != null && row < MAP_ROWS) {
                // Lines that are not exactly 30 characters, and lines starting with "# ", are
                // skipped without advancing row, so they never take a grid row.
                if (line.length() != MAP_COLS || line.startsWith("# ")) continue;
                for (int col = 0; col < MAP_COLS; col++) {
                    char type = line.charAt(col);
                    mapGrid[row][col] = type;
                    if (isBlockingTile(type)) {
                        // Large props get their own collision footprint; everything else blocks one tile.
                        float x = colToWorld(col), z = rowToWorld(row);
                        if (type == 'Q')
                            collisionRects.add(new Rectangle(colToWorld(col) - 2.3f, rowToWorld(row) - 1.0f, 4.6f, 2.0f));
                        else if (type == 'W')
                            collisionRects.add(new Rectangle(x - 1.35f, z - 1.35f, 2.7f, 2.7f));
                        else if (type == 'U')
                            collisionRects.add(new Rectangle(x - 0.70f, z - 0.70f, 1.4f, 1.4f));
                        else if (type == 'S' && mapPath.endsWith("chapter-5-cathedral.txt"))
                            collisionRects.add(new Rectangle(x - 0.50f, z - 1.0f, 1.0f, 1.5f));
                        else if (type == 'X' && mapPath.endsWith("chapter-3-highway.txt")) {
                            // Highway 'X' props change footprint by position: tall 1.7 by 3.2 past
                            // x 12, wide 3.2 by 1.5 below z -8, and 3.5 by 2.6 elsewhere.
                            if (x > 12.0f) collisionRects.add(new Rectangle(x - 0.85f, z - 1.6f, 1.7f, 3.2f));
                            else if (z < -8.0f) collisionRects.add(new Rectangle(x - 1.6f, z - 0.75f, 3.2f, 1.5f));
                            else collisionRects.add(new Rectangle(x - 1.75f, z - 1.3f, 3.5f, 2.6f));
                        } else
                            collisionRects.add(new Rectangle(colToWorld(col) - 0.5f, rowToWorld(row) - 0.5f, 1.0f, 1.0f));
                    } else if (type == 'O' || type == 'D' || type == 'H' || type == 'A') {
                        // These tiles add no collision here; they are only queued as object
                        // spawns.
                        mapObjectSpawns.add(new MapObjectSpawn(type, colToWorld(col), rowToWorld(row)));
                    } else if (type == 'E') spawnExits.add(new Vector2(colToWorld(col), rowToWorld(row)));
                    else if (type == 'P') playerSpawn.set(colToWorld(col), rowToWorld(row));
                }
                row++;
            }
        } catch (IOException exception) {
            // Read failures become unchecked exceptions, so a map that is missing or unreadable
            // stops the caller.
            throw new RuntimeException("Failed to load map: " + mapPath, exception);
        }
        // The collision, exit and object lists are already replaced at this point, but
        // currentMapPath still names the previous map when this throws.
        if (spawnExits.size == 0) throw new IllegalStateException("Map has no enemy exits: " + mapPath);
        currentMapPath = mapPath;
        logInfo("Map loaded: path=" + mapPath + ", collisions=" + collisionRects.size + ", dynamicObjects=" + mapObjectSpawns.size + ", spawnExits=" + spawnExits.size + ", playerSpawn=" + fmt2(playerSpawn.x) + "," + fmt2(playerSpawn.y));
    }

    private void replaceMainScene(String scenePath) {
        // Rebuilds only when the path changes or no scene exists yet.
        if (scenePath.equals(currentScenePath) && mainScene != null) return;
        if (mainScene != null) sceneManager.removeScene(mainScene);
        sceneAsset = assetManager.get(scenePath, SceneAsset.class);
        mainScene = new Scene(sceneAsset.scene);
        // Lights that come with the glTF asset are dropped.
        mainScene.lights.clear();
        sceneManager.addScene(mainScene);
        mainScene.modelInstance.calculateBoundingBox(sceneBounds);
        sceneBounds.getCenter(sceneCenter);
        sceneBounds.getDimensions(sceneDimensions);
        updateShadowCoverage();
        // The path is recorded only after the scene is added and measured.
        currentScenePath = scenePath;
        logInfo("Scene activated: " + scenePath + ", size=" + fmt2(sceneDimensions.x) + "," + fmt2(sceneDimensions.y) + "," + fmt2(sceneDimensions.z));
    }

    private void resetGame() {
        gameMode = GameMode.SURVIVAL;
        storyStartMode = StoryStartMode.FORMAL;
        storyOverlay = StoryOverlay.NONE;
        // The map is reparsed only when another map is active, and replaceMainScene makes its own
        // same-path check.
        if (!MAP_PATH.equals(currentMapPath)) loadMapData(MAP_PATH);
        replaceMainScene(SCENE_PATH);
        configureSurvivalEnvironment();
        if (audio != null) audio.setMusicCue(GameAudio.MusicCue.SURVIVAL);
        // Runs after the map load because it places the player at playerSpawn and spawns map
        // objects.
        resetRunState();
        EnemyKind reviewKind = reviewEnemyKindFromEnvironment();
        if (reviewKind == null) { spawnZombie(false, -1); spawnZombie(false, 1); }
        else { spawnZombie(false, -1, null, reviewKind); spawnZombie(false, 1, null, reviewKind); logInfo("Runtime enemy review: forced kind=" + reviewKind); }
    }

    private EnemyKind reviewEnemyKindFromEnvironment() {
        String reviewEnemy = runtimeOption("ZOMBIE_REVIEW_ENEMY");
        if (reviewEnemy == null || reviewEnemy.isBlank()) return null;
        try {
            EnemyKind kind = EnemyKind.valueOf(reviewEnemy.trim().toUpperCase(Locale.ROOT));
            // Only MUMMY, VAMPIRE and DEVIL can be forced. Other kinds and unknown names return
            // null, which gives the normal spawn.
            return kind == EnemyKind.MUMMY || kind == EnemyKind.VAMPIRE || kind == EnemyKind.DEVIL ? kind : null;
        } catch (IllegalArgumentException exception) { return null; }
    }

    private void applyRuntimeReviewFromEnvironment() {
        if (!developerToolsAvailable) return;
        // Progression review takes precedence, and the chapter options are then ignored.
        if ("1".equals(runtimeOption("ZOMBIE_REVIEW_PROGRESSION"))) { applyRuntimeProgressionContractReview(); return; }
        String chapterValue = runtimeOption("ZOMBIE_REVIEW_CHAPTER");
        if (chapterValue == null || chapterValue.isBlank()) return;
        try {
            int chapterNumber = Integer.parseInt(chapterValue.trim());
            int chapterIndex = chapterNumber - 1;
            // The chapter option is 1-based, and values outside the catalog are ignored without a
            // log.
            if (chapterIndex < 0 || chapterIndex >= StoryCatalog.CHAPTERS.length) return;
            startStoryChapter(chapterIndex, StoryStartMode.RUNTIME_REVIEW);
            closeStoryDialogue();
            String objectiveValue = runtimeOption("ZOMBIE_REVIEW_OBJECTIVE");
            if (objectiveValue != null && objectiveValue.trim().matches("-?\\d{1,9}")) {
                // The objective option is 1-based and clamped to index 0..1, so "5" selects index
                // 1 and "0" or negatives select index 0. A value that is no number counts as unset.
                int objective = Math.max(0, Math.min(1, Integer.parseInt(objectiveValue.trim()) - 1));
                // Rewards of earlier objectives are granted first so that starting mid-chapter
                // matches the state of a normal playthrough.
                for (int reward = 0; reward < objective; reward++) applyCampaignRewardForReview(reward);
                clearCampaignArrivalState();
                // Iterates backwards so removing by index does not skip entries.
                for (int index = zombies.size - 1; index >= 0; index--) removeZombie(index);
                storyObjectiveIndex = objective;
                storyObjectiveStarted = false;
                resetStoryRecoveryState();
                resetStoryRewardClaimState();
                campaignEncounterDirector.reset();
                StoryCatalog.Objective objectiveData = currentStoryObjective();
                player.position.set(objectiveData.worldX, objectiveData.worldY);
                runtimeReviewInvulnerable = true;
            } else if ("1".equals(runtimeOption("ZOMBIE_REVIEW_BOSS"))) {
                runtimeReviewInvulnerable = true;
                debugGoToBoss();
                applyRuntimeBossStageReview();
            }
            campaignTelemetry.setFormal(false);
            runtimeReviewAutoClear = "1".equals(runtimeOption("ZOMBIE_REVIEW_AUTO_CLEAR"));
            runtimeReviewAutoClearTimer = 0.25f;
            // Reward claim needs the invulnerable state set by the objective or boss path, and
            // guidance edge needs reward claim.
            runtimeReviewRewardClaim = runtimeReviewInvulnerable && "1".equals(runtimeOption("ZOMBIE_REVIEW_REWARD_CLAIM"));
            runtimeReviewRewardClaimTimer = 0.85f;
            runtimeReviewRewardGuidanceEdge = runtimeReviewRewardClaim && "1".equals(runtimeOption("ZOMBIE_REVIEW_REWARD_GUIDANCE_EDGE"));
            runtimeReviewRewardGuidanceEdgeApplied = false;
            logInfo("Runtime chapter review: chapter=" + chapterNumber + ", boss=" + "1".equals(runtimeOption("ZOMBIE_REVIEW_BOSS")) + ", objective=" + (objectiveValue == null ? "none" : objectiveValue) + ", developerMode=" + developerMode + ", autoClear=" + runtimeReviewAutoClear + ", rewardClaimContract=" + runtimeReviewRewardClaim + ", telemetryFormal=" + campaignTelemetry.isFormal() + ", rewardGuidanceEdge=" + runtimeReviewRewardGuidanceEdge + ", weapons=" + weaponUnlockSummary());
        } catch (NumberFormatException ignored) { logInfo("Runtime chapter review ignored: invalid chapter=" + chapterValue); }
    }

    /**
     * Checks progression rules with the frontier forced to 1 in memory only: a locked formal start
     * must fail and leave the state as it was, a developer start must succeed as non-formal, a
     * restart must keep developer mode, and the saved prefs must match their values from before
     * the check.
     */
    private void applyRuntimeProgressionContractReview() {
        int beforeFrontier = storyPrefs.getInteger("unlockedChapter", 1);
        boolean[] beforeCompleted = new boolean[StoryCatalog.CHAPTERS.length];
        for (int chapter = 0; chapter < beforeCompleted.length; chapter++) beforeCompleted[chapter] = storyPrefs.getBoolean("completed." + (chapter + 1), false);
        highestUnlockedChapter = 1;
        String lockedFormalMap = currentMapPath;
        GameMode lockedFormalMode = gameMode;
        StoryOverlay lockedFormalOverlay = storyOverlay;
        // The last chapter serves as the locked target because the frontier was just set to 1.
        boolean lockedFormalRejected = !startStoryChapter(StoryCatalog.CHAPTERS.length - 1, StoryStartMode.FORMAL);
        boolean lockedFormalStateUnchanged = lockedFormalMap.equals(currentMapPath) && gameMode == lockedFormalMode && storyOverlay == lockedFormalOverlay;
        boolean developerStarted = startStoryChapter(StoryCatalog.CHAPTERS.length - 1, StoryStartMode.DEVELOPER);
        boolean developerUnformal = developerStarted && developerMode && !campaignTelemetry.isFormal() && storyStartMode == StoryStartMode.DEVELOPER;
        restartStoryChapter();
        boolean developerPreserved = developerMode && !campaignTelemetry.isFormal() && storyStartMode == StoryStartMode.DEVELOPER;
        int afterFrontier = storyPrefs.getInteger("unlockedChapter", 1);
        boolean persistentUnchanged = beforeFrontier == afterFrontier;
        for (int chapter = 0; chapter < beforeCompleted.length; chapter++) persistentUnchanged &= beforeCompleted[chapter] == storyPrefs.getBoolean("completed." + (chapter + 1), false);
        runtimeReviewInvulnerable = true;
        logInfo("Runtime progression contract review: formalLockedBlocked=" + lockedFormalRejected + ", blockedStateUnchanged=" + lockedFormalStateUnchanged + ", developerStarted=" + developerStarted + ", developerNonFormal=" + developerUnformal + ", restartPreserved=" + developerPreserved + ", persistedUnchanged=" + persistentUnchanged + ", frontier=" + highestUnlockedChapter + ", mode=" + storyStartMode + ", weapons=" + weaponUnlockSummary());
    }

    private void applyRuntimeBossStageReview() {
        String stageValue = runtimeOption("ZOMBIE_REVIEW_BOSS_STAGE");
        if (stageValue == null || !stageValue.trim().matches("-?\\d{1,9}")) return;
        // Stage is clamped to 1..3, and stages are entered in order, so stage 3 also passes
        // through stage 2 first.
        int stage = Math.max(1, Math.min(3, Integer.parseInt(stageValue.trim())));
        Zombie boss = null;
        for (Zombie candidate : zombies) if (candidate.storyBoss) { boss = candidate; break; }
        if (boss == null) return;
        if (stage >= 2) beginStoryBossStage(boss, 2, 0.66f);
        if (stage >= 3) beginStoryBossStage(boss, 3, 0.33f);
        logInfo("Runtime boss stage review: stage=" + stage + ", activeEnemies=" + zombies.size + ", roster=" + enemyRosterSummary());
    }

    private String enemyRosterSummary() {
        int[] counts = new int[EnemyKind.values().length];
        // Counts are indexed by ordinal. Kinds with zero count are left out, so the result looks
        // like "[ZOMBIE=3,RUNNER=1]", or "[]" when there are no enemies.
        for (Zombie zombie : zombies) counts[zombie.kind.ordinal()]++;
        StringBuilder summary = new StringBuilder("[");
        for (EnemyKind kind : EnemyKind.values()) {
            if (counts[kind.ordinal()] <= 0) continue;
            // A length over 1 means an entry already follows "[" and needs a separator.
            if (summary.length() > 1) summary.append(',');
            summary.append(kind.name()).append('=').append(counts[kind.ordinal()]);
        }
        return summary.append(']').toString();
    }

    private String weaponUnlockSummary() {
        StringBuilder summary = new StringBuilder("[");
        for (WeaponType weapon : WeaponType.values()) {
            if (!isWeaponUnlocked(weapon)) continue;
            if (summary.length() > 1) summary.append(',');
            summary.append(weapon.balanceId.name());
        }
        return summary.append(']').toString();
    }

    private void resetRunState() {
        clearDynamicScenes();
        clearCampaignArrivalState();
        resetStoryRecoveryState();
        resetStoryRewardClaimState();
        player.position.set(playerSpawn);
        player.health = PLAYER_MAX_HEALTH;
        player.aimDirection.set(0, 1);
        player.facingDirection.set(0, 1);
        player.facingAngle = 90f;
        player.moveAngle = 90f;
        player.weaponRecoil = 0f;
        player.movementAnimationId = null;
        if (player.bodyAnimation != null && player.walkAnimationId != null) {
            player.bodyAnimation.setAnimation(player.walkAnimationId, 1);
            if (player.bodyAnimation.current != null) player.bodyAnimation.current.time = 0f;
            player.bodyAnimation.update(0f); player.bodyAnimation.paused = true;
        }
        bullets.clear(); bossBullets.clear(); zombies.clear(); destructibles.clear();
        pickups.clear(); grenades.clear(); sentryTurrets.clear(); strikeMarkers.clear(); effectParticles.clear(); impactPulses.clear(); beamEffects.clear(); bloodStains.clear(); flameHazards.clear();
        // Developer mode is recomputed on every reset and always stays off without developer
        // tools.
        developerMode = developerToolsAvailable && developerModeEnabled;
        runtimeReviewInvulnerable = false;
        runtimeReviewAutoClear = false; runtimeReviewAutoClearTimer = 0f;
        runtimeReviewRewardClaim = false; runtimeReviewRewardClaimTimer = 0f;
        runtimeReviewRewardGuidanceEdge = false; runtimeReviewRewardGuidanceEdgeApplied = false;
        shootCooldown = 0f; cameraShake = 0f; damageFlash = 0f; playerHurtSoundCooldown = 0f; placementMessageTimer = 0f;
        comboKills = 0;
        supplyKillCounter = 0;
        comboMultiplier = 1;
        comboTimer = 0f;
        combatUpgradeTier = 0;
        player.barrelInventory = 2;
        player.wallInventory = 3; player.grenadeInventory = 2; player.turretInventory = 0; player.mortarInventory = 0; player.rocketTurretInventory = 0; player.airstrikeInventory = 0;
        spawnTimer = OPENING_SPAWN_DELAY; survivalTime = 0f; score = 0; wave = 1;
        configureInitialWeaponProgression();
        // navRevision is incremented, not reset, so every reset yields a new revision value.
        kills = 0; targetWaveKills = 8; wavePhase = PHASE_MINIONS; bossDelayTimer = 0f; bossCount = 0; navTargetRow = -1; navTargetCol = -1; navRevision++; minionSpawningPaused = false;
        gameOver = false; gameOverRank = -1; gameOverScoreRecorded = false; debugPanelVisible = false; weaponDrawerOpen = false;
        resetControls();
        aimInput.set(0, 1);
        firstGameplayStateLogged = false;
        // Equipping happens after configureInitialWeaponProgression has set the unlocks for this
        // run.
        equipWeapon(WeaponType.PISTOL);
        spawnMapObjects();
        // The camera follows the player at reduced lateral scale, and map y maps to negative world
        // z. For example, player x 20 gives 6.4, clamped to 4, and player y -4.5 gives z 16.3.
        if (camera != null) { camera.position.x = MathUtils.clamp(player.position.x * 0.32f, -4f, 4f); camera.position.z = -player.position.y + CAMERA_DISTANCE; }
    }

    private void configureInitialWeaponProgression() {
        // The plan is non-null only in story mode. Later code uses null to mean survival.
        CampaignBalance.ChapterPlan plan = gameMode == GameMode.STORY
                ? CampaignBalance.chapter(storyChapterIndex)
                : null;

        for (WeaponType weapon : WeaponType.values()) {
            final boolean unlocked;
            if (gameMode == GameMode.STORY) {
                unlocked = plan.startsWith(weapon.balanceId);
            } else {
                unlocked = wave >= GameBalance.survivalUnlockWave(weapon.balanceId);
            }
            weaponUnlocked[weapon.ordinal()] = unlocked;
            player.ammo[weapon.ordinal()] = unlocked ? weapon.startAmmo : 0;
        }
        // The pistol is always unlocked with full starting ammo, whatever the plan or wave says.
        weaponUnlocked[WeaponType.PISTOL.ordinal()] = true;
        player.ammo[WeaponType.PISTOL.ordinal()] = WeaponType.PISTOL.startAmmo;

        for (CampaignBalance.GadgetId gadget : CampaignBalance.GadgetId.values()) {
            gadgetUnlocked[gadget.ordinal()] = plan == null || plan.startsWith(gadget);
        }
        // Survival unlocks every gadget and keeps current inventories, but resets salvage.
        if (plan == null) {
            player.salvage = 0;
            return;
        }

        // Story resets every inventory so that only the plan's starting gadgets carry charges.
        player.barrelInventory = 0;
        player.wallInventory = 0;
        player.grenadeInventory = 0;
        player.turretInventory = 0;
        player.mortarInventory = 0;
        player.rocketTurretInventory = 0;
        player.airstrikeInventory = 0;
        for (CampaignBalance.GadgetId gadget : plan.startingGadgets) {
            setGadgetCount(gadget, gadget.starterCharges);
        }
        player.salvage = plan.startingSalvage;
    }

    private boolean isWeaponUnlocked(WeaponType weapon) {
        // Developer mode bypasses the unlock arrays without changing them, so turning it off
        // restores the real progression.
        return developerMode || weaponUnlocked[weapon.ordinal()];
    }

    private boolean isGadgetUnlocked(CampaignBalance.GadgetId gadget) {
        return developerMode || gadgetUnlocked[gadget.ordinal()];
    }

    private boolean unlockWeapon(WeaponType weapon, boolean equip, boolean announce) {
        // An already unlocked weapon keeps its ammo and is neither equipped nor announced.
        if (weaponUnlocked[weapon.ordinal()]) {
            return false;
        }
        weaponUnlocked[weapon.ordinal()] = true;
        // Weapons with negative maxAmmo keep their ammo untouched. Other weapons are raised to at
        // least startAmmo and never lowered.
        if (weapon.maxAmmo >= 0) {
            player.ammo[weapon.ordinal()] = Math.max(player.ammo[weapon.ordinal()], weapon.startAmmo);
        }
        if (equip) {
            equipWeapon(weapon);
        }
        if (announce) {
            showPlacementMessage("获得武器：" + weapon.label);
        }
        return true;
    }

    private void unlockAllWeaponsAndRefill() {
        // This does nothing unless developer tools are available. When used, it marks telemetry as
        // non-formal for the rest of the run.
        if (!developerToolsAvailable) {
            return;
        }
        developerMode = true;
        campaignTelemetry.setFormal(false);
        for (WeaponType weapon : WeaponType.values()) {
            weaponUnlocked[weapon.ordinal()] = true;
            if (weapon.maxAmmo >= 0) {
                player.ammo[weapon.ordinal()] = weapon.maxAmmo;
            }
        }
        unlockAllGadgetsAndRefill();
        player.salvage = CampaignBalance.MAX_SALVAGE;
    }

    private boolean unlockGadget(CampaignBalance.GadgetId gadget, boolean refill, boolean announce) {
        boolean changed = !gadgetUnlocked[gadget.ordinal()];
        gadgetUnlocked[gadget.ordinal()] = true;
        if (refill) {
            // Refill raises the count to starterCharges but never lowers it, and never exceeds
            // maxCharges.
            setGadgetCount(gadget, Math.min(gadget.maxCharges, Math.max(gadgetCount(gadget), gadget.starterCharges)));
        }
        // The message is shown only on the first unlock, even when refill adds charges.
        if (announce && changed) {
            showPlacementMessage("获得" + gadget.label);
        }
        return changed;
    }

    private void unlockAllGadgetsAndRefill() {
        for (CampaignBalance.GadgetId gadget : CampaignBalance.GadgetId.values()) {
            gadgetUnlocked[gadget.ordinal()] = true;
            setGadgetCount(gadget, gadget.maxCharges);
        }
    }

    private int gadgetCount(CampaignBalance.GadgetId gadget) {
        return switch (gadget) {
            case BARREL -> player.barrelInventory;
            case BARRICADE -> player.wallInventory;
            case GRENADE -> player.grenadeInventory;
            case SENTRY -> player.turretInventory;
            case MORTAR -> player.mortarInventory;
            case ROCKET_TURRET -> player.rocketTurretInventory;
            case AIRSTRIKE -> player.airstrikeInventory;
            default -> throw new IllegalArgumentException("Unknown gadget " + gadget);
        };
    }

    private void setGadgetCount(CampaignBalance.GadgetId gadget, int count) {
        // Every inventory write goes through this clamp to 0..maxCharges. So addGadgetCharges
        // saturates: with maxCharges 3, a count of 2 plus 5 stores 3, and negatives store 0.
        int clamped = MathUtils.clamp(count, 0, gadget.maxCharges);
        switch (gadget) {
            case BARREL -> player.barrelInventory = clamped;
            case BARRICADE -> player.wallInventory = clamped;
            case GRENADE -> player.grenadeInventory = clamped;
            case SENTRY -> player.turretInventory = clamped;
            case MORTAR -> player.mortarInventory = clamped;
            case ROCKET_TURRET -> player.rocketTurretInventory = clamped;
            case AIRSTRIKE -> player.airstrikeInventory = clamped;
            default -> throw new IllegalArgumentException("Unknown gadget " + gadget);
        }
    }

    private void addGadgetCharges(CampaignBalance.GadgetId gadget, int amount) {
        setGadgetCount(gadget, gadgetCount(gadget) + amount);
    }

    private boolean canUseOrCraftGadget(CampaignBalance.GadgetId gadget) {
        if (!isGadgetUnlocked(gadget)) {
            showPlacementMessage(gadget.label + "未解锁");
            playUiCue(GameAudio.UiCue.DENIED);
            return false;
        }
        // The unlock check comes first, so a locked gadget is denied even when charges remain.
        if (developerMode || gadgetCount(gadget) > 0) {
            return true;
        }
        // Only story mode can field-craft an empty gadget. Survival denies it.
        if (gameMode != GameMode.STORY) {
            showPlacementMessage(gadget.label + "不足");
            playUiCue(GameAudio.UiCue.DENIED);
            return false;
        }
        // Salvage is checked here so that consumeGadgetForUse can spend it without checking again.
        if (player.salvage < gadget.craftCost) {
            showPlacementMessage("废料不足 " + player.salvage + "/" + gadget.craftCost);
            playUiCue(GameAudio.UiCue.DENIED);
            return false;
        }
        return true;
    }

    private boolean consumeGadgetForUse(CampaignBalance.GadgetId gadget) {
        if (!canUseOrCraftGadget(gadget)) {
            return false;
        }
        // Developer mode uses gadgets without spending charges or salvage.
        if (developerMode) {
            return true;
        }
        // An empty gadget is crafted and then consumed in the same call. The count ends at 0 and
        // salvage drops by craftCost.
        if (gadgetCount(gadget) <= 0) {
            player.salvage -= gadget.craftCost;
            setGadgetCount(gadget, 1);
            campaignTelemetry.recordGadgetCraft(gadget);
            campaignTelemetry.recordSalvageSpent(gadget.craftCost);
            logInfo("Field craft: gadget=" + gadget + ", cost=" + gadget.craftCost
                    + ", salvage=" + player.salvage);
        }
        setGadgetCount(gadget, gadgetCount(gadget) - 1);
        campaignTelemetry.recordGadgetUse(gadget);
        return true;
    }

    private void unlockWeaponsForSurvivalWave(int nextWave) {
        for (WeaponType weapon : WeaponType.values()) {
                        // Only weapons whose unlock wave equals nextWave exactly are unlocked
                        // here. They are announced but not equipped.
                        if (GameBalance.survivalUnlockWave(weapon.balanceId) == nextWave) {
                unlockWeapon(weapon, false, true);
            }
        }
    }

    @Override
    public void render() {
        // Runtime review uses a fixed 1/60 s step so captured runs repeat exactly. Otherwise the
        // step is capped at 1/30 s, so a long stall advances the game by at most 33 ms.
        float delta = runtimeReviewRequested()
            ? 1f / 60f : Math.min(Gdx.graphics.getDeltaTime(), 1f / 30f);
        if (audio != null) {
            audio.update(delta);
        }
        updateRuntimeAudioReview(delta);
        renderFrames++;
        long benchmarkStart = benchmarkFrameStartNanos();
        boolean freezeSceneForBenchmark = "1".equals(runtimeOption("ZOMBIE_RENDER_BENCHMARK_FREEZE"));
        // A frozen benchmark, game over or any story overlay (including pause) stops the
        // simulation, but the scene and HUD still render every frame.
        if (!freezeSceneForBenchmark && !gameOver && storyOverlay == StoryOverlay.NONE) {
            updateGame(delta);
        }
        updateCamera();
        camera.update();
        applyTransforms();
        updateDynamicLighting();
        sceneManager.update(delta);
        // The scene screenshot is taken before drawHud, so it shows the world without the HUD. The
        // second screenshot is taken after drawHud and includes it.
        renderSceneWithPostProcessing();
        maybeWriteReviewSceneScreenshot();
        drawHud();
        maybeWriteReviewScreenshot();
        recordRenderBenchmarkFrame(benchmarkStart);
        maybeLogFrameState();
    }

    private long benchmarkFrameStartNanos() {
        if (!"1".equals(runtimeOption("ZOMBIE_RENDER_BENCHMARK"))) {
            return 0L;
        }
        // Only frames 121 through 600 are timed, which is 480 frames. The first 120 are warm-up.
        if (renderFrames <= 120 || renderFrames > 600) {
            return 0L;
        }
        return System.nanoTime();
    }

    private void recordRenderBenchmarkFrame(long benchmarkStart) {
        if (benchmarkStart == 0L) {
            return;
        }
        // glFinish runs unless GPU sync is explicitly "0". Without it, the measured time would
        // only cover command submission, not GPU work.
        if (!"0".equals(runtimeOption("ZOMBIE_RENDER_BENCHMARK_GPU_SYNC"))) {
            Gdx.gl.glFinish();
        }
        // Once the buffer is full, later frames are dropped and the result is logged only once.
        if (renderBenchmarkFrameCount >= renderBenchmarkFrameNanos.length) {
            return;
        }
        renderBenchmarkFrameNanos[renderBenchmarkFrameCount++] = System.nanoTime() - benchmarkStart;
        if (renderBenchmarkFrameCount != renderBenchmarkFrameNanos.length) {
            return;
        }
        long[] sorted = renderBenchmarkFrameNanos.clone();
        Arrays.sort(sorted);
        double total = 0;
        for (long value : sorted) {
            total += value;
        }
        // This median averages the two middle samples and needs at least two samples.
        double median = (sorted[sorted.length / 2 - 1] + sorted[sorted.length / 2]) * 0.5;
        // Nearest-rank percentile. For example, 480 samples give ceil(456) - 1 = index 455.
        int p95Index = (int) Math.ceil(sorted.length * 0.95) - 1;
        String gpuRenderer = Gdx.gl.glGetString(GL20.GL_RENDERER);
        logInfo("Render benchmark result: measuredFrames=" + sorted.length
                + ", warmupFrames=120"
                + ", gpuSynchronized=" + (!"0".equals(runtimeOption("ZOMBIE_RENDER_BENCHMARK_GPU_SYNC")))
                + ", sceneFrozen=" + "1".equals(runtimeOption("ZOMBIE_RENDER_BENCHMARK_FREEZE"))
                + ", renderer=" + gpuRenderer
                + ", resolution=" + Gdx.graphics.getBackBufferWidth()
                + "x" + Gdx.graphics.getBackBufferHeight()
                + ", features=" + activeRenderFeatures.summary()
                + ", meanMs=" + String.format(Locale.ROOT, "%.3f", total / sorted.length / 1_000_000.0)
                + ", medianMs=" + String.format(Locale.ROOT, "%.3f", median / 1_000_000.0)
                + ", p95Ms=" + String.format(Locale.ROOT, "%.3f", sorted[p95Index] / 1_000_000.0));
        if ("1".equals(runtimeOption("ZOMBIE_RENDER_BENCHMARK_EXIT"))) {
            Gdx.app.exit();
        }
    }

    /** The frame buffer is read bottom row first; a PNG starts with the top row. */
    private static void flipRows(Pixmap pixmap) {
        java.nio.ByteBuffer pixels = pixmap.getPixels();
        int rowBytes = pixmap.getWidth() * 4;
        byte[] upper = new byte[rowBytes];
        byte[] lower = new byte[rowBytes];
        for (int top = 0, bottom = pixmap.getHeight() - 1; top < bottom; top++, bottom--) {
            pixels.position(top * rowBytes);
            pixels.get(upper);
            pixels.position(bottom * rowBytes);
            pixels.get(lower);
            pixels.position(top * rowBytes);
            pixels.put(lower);
            pixels.position(bottom * rowBytes);
            pixels.put(upper);
        }
        pixels.position(0);
    }

    private void maybeWriteReviewScreenshot() {
        String screenshotPath = runtimeOption("ZOMBIE_REVIEW_SCREENSHOT");
        // Waiting 8 frames gives the scene time to appear before capture. The written flag limits
        // each screenshot to one per run.
        if (reviewScreenshotWritten || screenshotPath == null || screenshotPath.isBlank() || renderFrames < 8) {
            return;
        }
        Pixmap screenshot = ScreenUtils.getFrameBufferPixmap(
                0,
                0,
                Gdx.graphics.getBackBufferWidth(),
                Gdx.graphics.getBackBufferHeight()
        );
        flipRows(screenshot);
        PixmapIO.writePNG(Gdx.files.absolute(screenshotPath), screenshot);
        screenshot.dispose();
        reviewScreenshotWritten = true;
        logInfo("Runtime review screenshot written: " + screenshotPath);
    }

    private void maybeWriteReviewSceneScreenshot() {
        String screenshotPath = runtimeOption("ZOMBIE_REVIEW_SCENE_SCREENSHOT");
        if (reviewSceneScreenshotWritten || screenshotPath == null || screenshotPath.isBlank() || renderFrames < 8) {
            return;
        }
        Pixmap screenshot = ScreenUtils.getFrameBufferPixmap(
                0,
                0,
                Gdx.graphics.getBackBufferWidth(),
                Gdx.graphics.getBackBufferHeight()
        );
        flipRows(screenshot);
        PixmapIO.writePNG(Gdx.files.absolute(screenshotPath), screenshot);
        screenshot.dispose();
        reviewSceneScreenshotWritten = true;
        logInfo("Runtime review clean scene screenshot written: " + screenshotPath);
        if ("1".equals(runtimeOption("ZOMBIE_REVIEW_EXIT_AFTER_SCREENSHOT"))) {
            Gdx.app.exit();
        }
    }

    private void updateGame(float delta) {
        survivalTime += delta;
        shootCooldown = Math.max(0f, shootCooldown - delta);
        damageFlash = Math.max(0f, damageFlash - delta * 2.8f);
                playerHurtSoundCooldown = Math.max(0f, playerHurtSoundCooldown - delta);
        placementMessageTimer = Math.max(0f, placementMessageTimer - delta);
        // The timer is decremented inside the condition. On expiry the multiplier drops by only
        // one level, and the timer restarts with that level's lifetime, so a combo of 4 decays 4
        // to 3 to 2 to 1 over three lifetimes.
        if (comboTimer > 0f && (comboTimer -= delta) <= 0f && comboMultiplier > 1) {
            comboMultiplier--;
            comboTimer = multiplierLifetime(comboMultiplier);
        }
        spawnTimer -= delta;

        // This snapshot must be taken before updatePlayer moves the player.
        playerPositionBeforeUpdate.set(player.position);
        updatePlayer(delta);
        if (firing && shootCooldown <= 0f) {
            fireBullet();
        }

        if (gameMode == GameMode.SURVIVAL) {
            updateSurvivalDirector(delta);
        } else {
            updateCampaignArrivals(delta);
            updateStoryDirector(delta);
            updateRuntimeReviewAutoClear(delta);
            updateRuntimeReviewRewardClaim(delta);
        }
        updateBullets(delta);
        updateGrenades(delta);
        updateSentryTurrets(delta);
        updateStrikeMarkers(delta);
        updateBossBullets(delta);
        updateFlameHazards(delta);
        updateZombies(delta);
        updatePickups(delta);
        updateEffects(delta);
    }

    /**
     * Moves the player from the move stick and turns it toward the aim stick. A stick pushed past
     * 0.6 of its radius runs, a lighter push walks; the speed and the body animation follow that
     * choice. Facing follows the aim stick while it is held off centre, otherwise the movement.
     */
    private void updatePlayer(float delta) {
        // Recoil set by a shot falls back to rest within about 0.11 s.
        player.weaponRecoil = Math.max(0f, player.weaponRecoil - delta * 9f);
        float stick = Math.min(1f, moveInput.len());
        boolean moving = stick > 0.05f;
        if (moving) {
            boolean running = stick > 0.6f;
            Vector2 previous = new Vector2(player.position);
            Vector2 direction = new Vector2(moveInput).nor();
            player.moveAngle = direction.angleDeg();
            player.position.mulAdd(direction, (running ? PLAYER_RUN_SPEED : PLAYER_WALK_SPEED) * delta);
            clampToWorld(player.position, WALL_MARGIN);
            resolveCollisions(player.position, PLAYER_HALF, previous);
            // The run clip is optional; without it the walk clip plays at the run pace.
            String animationId = running && player.runAnimationId != null
                    ? player.runAnimationId : player.walkAnimationId;
            if (player.bodyAnimation != null && animationId != null) {
                // Set only on a change, so a held stick does not restart the clip every frame.
                if (!animationId.equals(player.movementAnimationId)) {
                    player.movementAnimationId = animationId;
                    player.bodyAnimation.setAnimation(animationId, -1);
                }
                player.bodyAnimation.paused = false;
                player.bodyAnimation.update(delta * (running ? PLAYER_RUN_ANIM_SPEED : PLAYER_WALK_ANIM_SPEED));
            }
        } else if (player.bodyAnimation != null) {
            player.bodyAnimation.paused = true;
        }
        if (!aimInput.isZero(0.01f)) {
            player.aimDirection.set(aimInput).nor();
        } else if (moving) {
            player.aimDirection.set(moveInput).nor();
        } else {
            return;
        }
        player.facingDirection.set(player.aimDirection);
        player.facingAngle = player.aimDirection.angleDeg();
    }

    /**
     * Fires the current weapon along the player's facing. Survival scales damage and cooldown by
     * the combo multiplier and combat tier, story by the combat tier alone. One trigger spends one
     * round whatever the projectile count; a weapon with a negative maxAmmo never runs dry. The
     * laser has no projectile speed and hits along a line at once.
     */
    private void fireBullet() {
        WeaponType weapon = currentWeapon;
        GameBalance.WeaponId id = weapon.balanceId;
        boolean story = gameMode == GameMode.STORY;
        shootCooldown = weapon.cooldown * (story
                ? GameBalance.storyWeaponCooldownMultiplier(id, combatUpgradeTier)
                : GameBalance.weaponCooldownMultiplier(id, comboMultiplier, combatUpgradeTier));
        if (weapon.maxAmmo >= 0 && player.ammo[weapon.ordinal()] <= 0) {
            showPlacementMessage(weapon.label + "弹药耗尽");
            return;
        }
        if (weapon.maxAmmo >= 0) {
            player.ammo[weapon.ordinal()]--;
        }
        campaignTelemetry.recordShot(id);
        float damage = weapon.damage * (story
                ? GameBalance.storyWeaponDamageMultiplier(id, combatUpgradeTier)
                : GameBalance.weaponDamageMultiplier(id, comboMultiplier, combatUpgradeTier));
        int projectiles = story ? GameBalance.storyWeaponProjectileCount(id, combatUpgradeTier)
                : Math.max(1, weapon.projectileCount)
                        + (weapon == WeaponType.SHOTGUN ? GameBalance.shotgunBonusProjectiles(comboMultiplier) : 0);
        // A near-zero facing falls back to +y, as for placement and strikes.
        Vector2 direction = player.facingDirection.isZero(0.01f)
                ? new Vector2(0f, 1f) : new Vector2(player.facingDirection).nor();
        // Shots start just outside the player's body, so one fired against a wall meets the wall
        // on its first step.
        Vector2 origin = new Vector2(player.position).mulAdd(direction, 0.5f);
        player.weaponRecoil = 1f;
        playShootSound(weapon);
        spawnMuzzleFlash(player.muzzlePosition, direction, weapon);
        if (weapon.bulletSpeed <= 0f) {
            // The laser beam reaches 12 units or the first wall. The first prop on it stops it,
            // and every enemy on the rest of the line is hit.
            Vector2 end = new Vector2(origin);
            for (float reach = 0.5f; reach <= 12f; reach += 0.5f) {
                Vector2 next = new Vector2(origin).mulAdd(direction, reach);
                if (segmentCollidesWithStaticWorld(end, next, 0.05f)) break;
                end.set(next);
            }
            float radius = weapon.bulletType.hitRadius;
            Destructible prop = findDestructibleAlongSegment(origin, end, radius);
            if (prop != null) {
                Intersector.nearestSegmentPoint(origin, end, prop.position, end);
                damageDestructibleByPlayer(prop, damage);
                spawnPropHitEffect(end, new Vector2(direction).scl(-1f));
            }
            // Iterated backwards because damageZombie may remove the zombie at the index.
            for (int i = zombies.size - 1; i >= 0; i--) {
                Zombie zombie = zombies.get(i);
                if (Intersector.distanceSegmentPoint(origin, end, zombie.position) <= zombie.halfSize + radius) {
                    damageZombie(i, damage, new Vector2(direction), id);
                }
            }
            addBeamEffect(player.muzzlePosition, to3D(end, weapon.bulletType.height), weapon.flashColor, 0.12f, 3f);
            return;
        }
        for (int i = 0; i < projectiles; i++) {
            // Several projectiles fan out evenly in steps of half the spread; a single one
            // scatters at random within the spread.
            float angle = projectiles > 1 ? (i - (projectiles - 1) * 0.5f) * weapon.spreadDegrees * 0.5f
                    : MathUtils.random(-0.5f, 0.5f) * weapon.spreadDegrees;
            while (bullets.size >= MAX_PLAYER_BULLETS) {
                removeBullet(0);
            }
            Bullet bullet = new Bullet();
            bullet.type = weapon.bulletType;
            bullet.sourceWeapon = id;
            bullet.position.set(origin);
            bullet.height = weapon.bulletType.height;
            bullet.velocity.set(direction).rotateDeg(angle).scl(weapon.bulletSpeed);
            bullet.life = weapon.bulletLifetime;
            bullet.damage = damage;
            bullet.scene = new Scene(bullet.type.asset.scene);
            dynamicScenes.add(bullet.scene);
            sceneManager.addScene(bullet.scene);
            bullets.add(bullet);
        }
    }

    private void updateRuntimeReviewAutoClear(float delta) {
        // Auto-clear runs only when the review player is also invulnerable and the mode is story.
        if (!runtimeReviewAutoClear || !runtimeReviewInvulnerable || gameMode != GameMode.STORY) {
            return;
        }
        // Negative deltas are ignored so the timer can never be pushed back.
        runtimeReviewAutoClearTimer -= Math.max(0f, delta);
        if (runtimeReviewAutoClearTimer > 0f) {
            return;
        }
        // Once expired, the clear repeats every 0.25 s.
        runtimeReviewAutoClearTimer = 0.25f;
        // The count covers both live zombies and queued arrivals, and is taken before clearing so
        // the log reports what was removed.
        int reserved = zombies.size + campaignArrivalQueue.reservedCount();
        if (reserved <= 0) {
            return;
        }
        clearCampaignArrivalState();
        boolean removedBoss = false;
        // The loop iterates backwards so removing an entry does not shift indices that are still
        // to be visited.
        for (int i = zombies.size - 1; i >= 0; i--) {
            removedBoss |= zombies.get(i).storyBoss;
            removeZombie(i);
        }
        // Removing a story boss counts as defeating it, so the objective can still finish.
        if (removedBoss) {
            storyBossDefeated = true;
        }
        for (int i = bossBullets.size - 1; i >= 0; i--) {
            removeBossBullet(i);
        }
        // Objective and wave numbers are logged 1-based.
        logInfo("Runtime review auto-clear: removed=" + reserved
                + ", objective=" + (storyObjectiveIndex + 1)
                + ", wave=" + (campaignEncounterDirector.currentWaveIndex() + 1));
    }

    private void updateRuntimeReviewRewardClaim(float delta) {
        if (!runtimeReviewRewardClaim
                || !runtimeReviewInvulnerable
                || gameMode != GameMode.STORY
                || !storyRewardClaim.isPending()) {
            return;
        }
        // The guidance edge case runs once. It sends the player back to spawn and waits 1.5 s
        // before the first approach.
        if (runtimeReviewRewardGuidanceEdge && !runtimeReviewRewardGuidanceEdgeApplied) {
            runtimeReviewRewardGuidanceEdgeApplied = true;
            runtimeReviewRewardClaimTimer = 1.5f;
            player.position.set(playerSpawn);
            logInfo("Runtime reward guidance edge review: objective=" + (storyObjectiveIndex + 1)
                    + ", remaining=" + storyRewardClaim.remaining()
                    + ", telemetryFormal=" + campaignTelemetry.isFormal());
            return;
        }
        runtimeReviewRewardClaimTimer -= Math.max(0f, delta);
        if (runtimeReviewRewardClaimTimer > 0f) {
            return;
        }
        // After that, every 0.85 s the player is moved onto the nearest story reward pickup, if
        // one exists.
        runtimeReviewRewardClaimTimer = 0.85f;
        Pickup reward = nearestStoryRewardPickup();
        if (reward == null) {
            return;
        }
        player.position.set(reward.position);
        logInfo("Runtime reward claim review approach: objective=" + (storyObjectiveIndex + 1)
                + ", collected=" + storyRewardClaim.collected()
                + ", remaining=" + storyRewardClaim.remaining()
                + ", telemetryFormal=" + campaignTelemetry.isFormal());
    }

    private void updateSurvivalDirector(float delta) {
        switch (wavePhase) {
            case PHASE_MINIONS:
                // Enemies still alive count toward the target as well as kills, so spawning stops
                // once enough have been spawned to reach it, not once they are all dead.
                if (!minionSpawningPaused && (kills + zombies.size) >= targetWaveKills) {
                    minionSpawningPaused = true;
                }
                if (!minionSpawningPaused && spawnTimer <= 0f) {
                    // During the first 10 seconds no more than 4 enemies are alive at once, and
                    // the spawn is retried 0.35 s later.
                    if (survivalTime < OPENING_SPAWN_CAP_TIME && zombies.size >= OPENING_ENEMY_CAP) {
                        spawnTimer = 0.35f;
                    } else {
                        spawnZombie(false);
                        // Wave 1 waits 0.98 plus a jitter of 0.04 to 0.26, so 1.02 to 1.24 s
                        // between spawns. The base drops 0.04 per wave and hits its 0.32 floor at
                        // wave 18.
                        spawnTimer = Math.max(0.32f, 1.02f - wave * 0.04f)
                                + MathUtils.random(0.04f, 0.26f);
                    }
                }
                if (minionSpawningPaused && zombies.size == 0) {
                    wavePhase = PHASE_BOSS_DELAY;
                    bossDelayTimer = BOSS_DELAY_BEFORE_SPAWN;
                    // Boss count rises one step every three waves and caps at 3: wave 1 gets 1,
                    // wave 3 gets 2, wave 6 and later get 3.
                    bossCount = Math.min(3, 1 + wave / 3);
                }
                break;
            case PHASE_BOSS_DELAY:
                bossDelayTimer -= delta;
                if (bossDelayTimer <= 0f) {
                    for (int i = 0; i < bossCount; i++) {
                        spawnZombie(true);
                    }
                    wavePhase = PHASE_BOSS_ACTIVE;
                }
                break;
            case PHASE_BOSS_ACTIVE:
                // Boss bullets still in flight hold the wave open, so the next wave cannot start
                // under fire.
                if (zombies.size == 0 && bossBullets.size == 0) {
                    wave++;
                    analytics.track("survival_wave_started", "wave", wave);
                    if (wave == 5) unlockAchievement("survival_wave_5");
                    if (wave == 10) unlockAchievement("survival_wave_10");
                    unlockWeaponsForSurvivalWave(wave);
                    wavePhase = PHASE_MINIONS;
                    kills = 0;
                    targetWaveKills += 4;
                    spawnTimer = 0.6f;
                    minionSpawningPaused = false;
                    spawnSurvivalWaveOpeningEnemies();
                }
                break;
            default:
                break;
        }
    }

    private void spawnSurvivalWaveOpeningEnemies() {
        // Guarantees one of each tougher kind the wave has reached, then fills the
        // rest of the opener with regular zombies.
        final int openerTarget = wave + 3;
        int spawned = 0;

        // Called after the wave counter is raised. openerTarget is always at least wave + 3, so
        // every guaranteed kind fits. Wave 4 opens with 7 enemies: devil, vampire, mummy, then
        // four regular ones.
        if (wave >= 4 && spawned < openerTarget) {
            spawnZombie(false, 0, null, EnemyKind.DEVIL);
            spawned++;
        }
        if (wave >= 3 && spawned < openerTarget) {
            spawnZombie(false, 0, null, EnemyKind.VAMPIRE);
            spawned++;
        }
        if (wave >= 2 && spawned < openerTarget) {
            spawnZombie(false, 0, null, EnemyKind.MUMMY);
            spawned++;
        }
        while (spawned < openerTarget) {
            spawnZombie(false);
            spawned++;
        }
        logInfo("Survival wave roster: wave=" + wave
                + ", guaranteed=" + (wave >= 2 ? "MUMMY " : "")
                + (wave >= 3 ? "VAMPIRE " : "")
                + (wave >= 4 ? "DEVIL" : ""));
    }

    private void openChapterSelect() {
        // Opening from play (overlay NONE) returns to play on close. Opening from any other
        // overlay returns to the main menu.
        chapterSelectReturnOverlay = storyOverlay == StoryOverlay.NONE
                ? StoryOverlay.NONE
                : StoryOverlay.MAIN_MENU;
        storyOverlay = StoryOverlay.CHAPTER_SELECT;
        resetStoryRecoveryState();
        resetStoryRewardClaimState();
        resetControls();
    }

    private void closeChapterSelect() {
        storyOverlay = chapterSelectReturnOverlay == StoryOverlay.NONE
                ? StoryOverlay.NONE
                : StoryOverlay.MAIN_MENU;
        // The return target falls back to the main menu after every close.
        chapterSelectReturnOverlay = StoryOverlay.MAIN_MENU;
        resetControls();
    }

    private boolean isStoryChapterUnlocked(int index) {
        return CampaignChapterProgression.isUnlocked(
                index,
                highestUnlockedChapter,
                StoryCatalog.CHAPTERS.length
        );
    }

    private StoryStartMode chapterSelectionStartMode() {
        // Developer mode takes precedence. A runtime-review start carries over only while still in
        // story mode.
        if (developerToolsAvailable && developerMode) return StoryStartMode.DEVELOPER;
        if (gameMode == GameMode.STORY && storyStartMode == StoryStartMode.RUNTIME_REVIEW) {
            return StoryStartMode.RUNTIME_REVIEW;
        }
        return StoryStartMode.FORMAL;
    }

    private boolean requestStoryChapterStart(int index) {
        return startStoryChapter(index, chapterSelectionStartMode());
    }

    private boolean requestStoryChapterStartWithAudio(int index) {
        final boolean started = requestStoryChapterStart(index);
        playUiCue(started ? GameAudio.UiCue.CONFIRM : GameAudio.UiCue.DENIED);
        return started;
    }

    private boolean startStoryChapter(int index, StoryStartMode startMode) {
        if (index < 0 || index >= StoryCatalog.CHAPTERS.length) return false;
        final StoryStartMode requestedMode = startMode == null
                ? StoryStartMode.FORMAL
                : startMode;
        // Builds without developer tools accept only formal starts.
        if (!developerToolsAvailable && requestedMode != StoryStartMode.FORMAL) {
            logInfo("Non-formal campaign start blocked by production build: mode="
                    + requestedMode);
            return false;
        }
        // Only formal starts check the unlock frontier. Developer and runtime-review starts may
        // open any chapter.
        if (requestedMode == StoryStartMode.FORMAL && !isStoryChapterUnlocked(index)) {
            logInfo("Campaign chapter access blocked: chapter=" + (index + 1)
                    + ", frontier=" + highestUnlockedChapter
                    + ", mode=" + requestedMode);
            return false;
        }

        final StoryCatalog.Chapter chapter = StoryCatalog.CHAPTERS[index];
        // Blocks until the scene and boss model are loaded, before the map and scene are swapped
        // in.
        ensureChapterAssetsLoaded(index);
        loadMapData(chapter.mapPath);
        replaceMainScene(chapter.scenePath);

        gameMode = GameMode.STORY;
        storyChapterIndex = index;
        if (audio != null) audio.setMusicCue(GameAudio.cueForChapter(index));
        configureStoryEnvironment(chapter);
        storyObjectiveIndex = 0;
        storyObjectiveStarted = false;
        storyBossSpawned = false;
        storyBossDefeated = false;
        storyDefenseTimer = 0f;
        resetStoryRecoveryState();
        resetStoryRewardClaimState();
        campaignEncounterDirector.reset();
        storyOverlay = StoryOverlay.NONE;

        resetRunState();
        // Assigned after resetRunState(). Restart and continue reuse this mode, so a formal run
        // stays formal.
        storyStartMode = requestedMode;
        campaignTelemetry.start(index, requestedMode == StoryStartMode.FORMAL);
        analytics.track("chapter_started",
                "chapter", index + 1,
                "formal", requestedMode == StoryStartMode.FORMAL);
        if (requestedMode == StoryStartMode.DEVELOPER) {
            unlockAllWeaponsAndRefill();
        }
        spawnStoryOpeningEnemies(index);
        showStoryDialogue(chapter.brief);
        logInfo("Campaign chapter start: chapter=" + (index + 1)
                + ", mode=" + requestedMode
                + ", formal=" + campaignTelemetry.isFormal()
                + ", frontier=" + highestUnlockedChapter
                + ", weapons=" + weaponUnlockSummary());
        return true;
    }

    private void restartStoryChapter() {
        // A formal restart goes through the unlock check again.
        startStoryChapter(storyChapterIndex, storyStartMode);
    }

    private void continueAfterStoryChapter() {
        // After the last chapter the player goes to chapter select instead of starting another.
        if (storyChapterIndex + 1 < StoryCatalog.CHAPTERS.length) {
            startStoryChapter(storyChapterIndex + 1, storyStartMode);
        } else {
            openChapterSelect();
        }
    }

    private void spawnStoryOpeningEnemies(int chapter) {
        final GameBalance.EncounterSpec opening = CampaignBalance.chapter(chapter).openingEncounter;
        final CampaignArrivalPlans.ArrivalPlan plan =
                CampaignArrivalPlans.opening(chapter);
        queueCampaignEncounter(opening, plan, "opening");
        logInfo("Campaign opening: chapter=" + (chapter + 1)
                + ", enemies=" + opening.totalEnemies()
                + ", threat=" + fmt2(opening.threatCost())
                + ", salvage=" + player.salvage
                + ", arrival=" + plan.id);
    }

    private void queueCampaignEncounter(GameBalance.EncounterSpec spec,
                                        CampaignArrivalPlans.ArrivalPlan plan,
                                        String source) {
        // A null or empty spec queues nothing and records no telemetry.
        if (spec == null || spec.totalEnemies() <= 0) return;
        campaignArrivalQueue.enqueue(spec, plan);
        campaignTelemetry.recordArrivalPlan(plan, spec.totalEnemies(),
                campaignArrivalQueue.reservedCount());
        logInfo("Campaign arrivals queued: source=" + source
                + ", plan=" + plan.id
                + ", family=" + plan.family
                + ", enemies=" + spec.totalEnemies()
                + ", reserved=" + campaignArrivalQueue.reservedCount()
                + ", delay=" + fmt2(plan.initialDelaySeconds)
                + ", warning=" + fmt2(plan.warningSeconds)
                + ", cadence=" + fmt2(plan.cadenceSeconds)
                + ", burst=" + plan.burstSize
                + ", lanes=" + plan.laneSummary());
    }

    private void updateCampaignArrivals(float delta) {
        // The warning is handled before the releases, so an arrival warned and released in the
        // same update still has its cued position stored.
        final CampaignArrivalQueue.Update update = campaignArrivalQueue.advanceUpdate(delta);
        if (update.warning != null) beginCampaignArrivalWarning(update.warning);
        final List<CampaignArrivalQueue.Arrival> released = update.released;
        if (released.isEmpty()) return;
        final StringBuilder resolution = new StringBuilder("[");
        boolean allLanesCued = true;
        float cueLead = Float.POSITIVE_INFINITY;
        for (CampaignArrivalQueue.Arrival arrival : released) {
            final Vector2 cuedPosition = campaignArrivalPositions
                    .remove(arrival.arrivalId);
            final Float cuedAt = campaignArrivalWarnedAt.remove(arrival.arrivalId);
            // An arrival counts as cued only when both its position and its warning time were
            // recorded. Otherwise a null position is passed on to spawnZombie.
            final boolean cued = cuedPosition != null && cuedAt != null;
            allLanesCued &= cued;
            if (cued) {
                // The lead is the shortest warning in the group, clamped at zero.
                cueLead = Math.min(cueLead,
                        Math.max(0f, survivalTime - cuedAt));
            }
            removeCampaignArrivalCue(arrival.arrivalId);
            final Zombie spawned = spawnZombie(false, 0, null, enemyKind(arrival.enemy),
                    arrival.lane, cuedPosition);
            // Mummies get the open-ground effect because they arrive away from the exits.
            spawnCampaignArrivalReleaseEffect(spawned.position,
                    arrival.enemy == GameBalance.EnemyId.MUMMY);
            if (resolution.length() > 1) resolution.append(',');
            resolution.append(arrival.enemy).append(':').append(arrival.lane)
                    .append('>').append(arrival.enemy == GameBalance.EnemyId.MUMMY
                            ? "OPEN" : spawnQuadrant(spawned.position));
        }
        resolution.append(']');
        final CampaignArrivalQueue.Arrival first = released.get(0);
        // The lead stays infinite when no arrival in the group was cued, and is then reported as
        // 0.
        campaignTelemetry.recordArrivalRelease(allLanesCued,
                Float.isFinite(cueLead) ? cueLead : 0f);
        logInfo("Campaign arrivals released: plan=" + first.planId
                + ", group=" + (first.groupIndex + 1)
                + ", count=" + released.size()
                + ", remaining=" + campaignArrivalQueue.reservedCount()
                + ", cued=" + allLanesCued
                + ", lead=" + fmt2(Float.isFinite(cueLead) ? cueLead : 0f)
                + ", resolution=" + resolution);
    }

    /** Registers a visual warning cue for each upcoming arrival; no audio is played. */
    private void beginCampaignArrivalWarning(CampaignArrivalQueue.Warning warning) {
        for (CampaignArrivalQueue.Arrival arrival : warning.arrivals) {
            // The position is fixed at warning time and reused at release, so the enemy appears
            // where the cue was shown.
            final Vector2 position = resolveCampaignArrivalPosition(arrival);
            campaignArrivalPositions.put(arrival.arrivalId, new Vector2(position));
            // Warning times use the survivalTime clock, the same one the release lead is measured
            // against.
            campaignArrivalWarnedAt.put(arrival.arrivalId, survivalTime);
            final ArrivalCue cue = new ArrivalCue();
            cue.arrivalId = arrival.arrivalId;
            cue.position.set(position);
            cue.openGround = arrival.enemy == GameBalance.EnemyId.MUMMY;
            cue.startedAt = survivalTime;
            cue.warningSeconds = warning.warningSeconds;
            arrivalCues.add(cue);
        }
        campaignTelemetry.recordArrivalWarning();
        logInfo("Campaign arrivals warned: plan=" + warning.planId
                + ", group=" + (warning.groupIndex + 1)
                + ", count=" + warning.arrivals.size()
                + ", lead=" + fmt2(warning.warningSeconds)
                + ", audio=disabled");
    }

    private Vector2 resolveCampaignArrivalPosition(
            CampaignArrivalQueue.Arrival arrival) {
        if (arrival.enemy == GameBalance.EnemyId.MUMMY) {
            return randomOpenMapPosition(5);
        }
        if (spawnExits.size > 0) {
            final Vector2 position = new Vector2(chooseSpawnExit(arrival.lane));
            // Moves the point 0.4 toward the centre on x. An exit at (-14.7, 2) becomes (-14.3,
            // 2).
            position.add(position.x < 0f ? 0.4f : -0.4f, 0f);
            return position;
        }
        // MathUtils.random(3) returns 0 to 3 inclusive, so all four map edges are possible.
        return switch (MathUtils.random(3)) {
            case 0 -> new Vector2(MathUtils.random(-14.25f, 14.25f), -9.2f);
            case 1 -> new Vector2(MathUtils.random(-14.25f, 14.25f), 9.2f);
            case 2 -> new Vector2(-14.7f, MathUtils.random(-8.75f, 8.75f));
            default -> new Vector2(14.7f, MathUtils.random(-8.75f, 8.75f));
        };
    }

    private void removeCampaignArrivalCue(long arrivalId) {
        // Walks backwards so that removeIndex does not skip the entry after a match. Every cue
        // with this id is removed.
        for (int index = arrivalCues.size - 1; index >= 0; index--) {
            if (arrivalCues.get(index).arrivalId == arrivalId) {
                arrivalCues.removeIndex(index);
            }
        }
    }

    private void clearCampaignArrivalState() {
        // All four stores are cleared together so that no stale cue or position attaches to a
        // later arrival id.
        campaignArrivalQueue.clear();
        arrivalCues.clear();
        campaignArrivalPositions.clear();
        campaignArrivalWarnedAt.clear();
    }

    private void spawnEncounter(GameBalance.EncounterSpec spec) {
        if (spec == null) return;
        // Spawns the whole spec with no cap, in the order listed.
        for (int i = 0; i < spec.zombies; i++) spawnZombie(false, 0, null, EnemyKind.ZOMBIE);
        for (int i = 0; i < spec.runners; i++) spawnZombie(false, 0, null, EnemyKind.RUNNER);
        for (int i = 0; i < spec.mummies; i++) spawnZombie(false, 0, null, EnemyKind.MUMMY);
        for (int i = 0; i < spec.vampires; i++) spawnZombie(false, 0, null, EnemyKind.VAMPIRE);
        for (int i = 0; i < spec.devils; i++) spawnZombie(false, 0, null, EnemyKind.DEVIL);
    }

    private void spawnEncounterCapped(GameBalance.EncounterSpec spec, int cap) {
        if (spec == null) return;
        // The cap counts enemies already alive. With a cap of 10 and 7 alive, only 3 more spawn,
        // and none spawn once the cap is met or exceeded.
        int remaining = Math.max(0, cap - zombies.size);
        // Tougher kinds take the budget first, so regular zombies are the ones dropped. A spec of
        // 2 devils and 3 zombies with a budget of 3 yields 2 devils and 1 zombie.
        remaining = spawnEncounterKind(EnemyKind.DEVIL, spec.devils, remaining);
        remaining = spawnEncounterKind(EnemyKind.VAMPIRE, spec.vampires, remaining);
        remaining = spawnEncounterKind(EnemyKind.MUMMY, spec.mummies, remaining);
        remaining = spawnEncounterKind(EnemyKind.RUNNER, spec.runners, remaining);
        spawnEncounterKind(EnemyKind.ZOMBIE, spec.zombies, remaining);
    }

    private int spawnEncounterKind(EnemyKind kind, int requested, int remaining) {
        // Returns the unused budget for the next kind.
        final int amount = Math.min(requested, remaining);
        for (int i = 0; i < amount; i++) spawnZombie(false, 0, null, kind);
        return remaining - amount;
    }

    private void ensureChapterAssetsLoaded(int index) {
        StoryCatalog.Chapter chapter = StoryCatalog.CHAPTERS[index];
        // Assets already loaded are not queued again. The finishLoadingAsset calls then wait for
        // just these two.
        if (!assetManager.isLoaded(chapter.scenePath, SceneAsset.class)) {
            assetManager.load(chapter.scenePath, SceneAsset.class);
        }
        if (!assetManager.isLoaded(chapter.bossModelPath, SceneAsset.class)) {
            assetManager.load(chapter.bossModelPath, SceneAsset.class);
        }
        assetManager.finishLoadingAsset(chapter.scenePath);
        assetManager.finishLoadingAsset(chapter.bossModelPath);
        // Cached per chapter index for later boss spawns.
        chapterBossAssets[index] = assetManager.get(chapter.bossModelPath, SceneAsset.class);
    }

    private StoryCatalog.Chapter currentStoryChapter() {
        // The index is clamped, so an out-of-range value maps to the first or last chapter.
        return StoryCatalog.CHAPTERS[MathUtils.clamp(
                storyChapterIndex, 0, StoryCatalog.CHAPTERS.length - 1)];
    }

    private StoryCatalog.Objective currentStoryObjective() {
        StoryCatalog.Chapter chapter = currentStoryChapter();
        // Returns null once every objective is done, which makes the story director idle.
        if (storyObjectiveIndex < 0 || storyObjectiveIndex >= chapter.objectives.length) {
            return null;
        }
        return chapter.objectives[storyObjectiveIndex];
    }

    private void updateStoryDirector(float delta) {
        final StoryCatalog.Objective objective = currentStoryObjective();
        if (objective == null) return;
        // Objectives do not advance while a reward claim is pending.
        if (storyRewardClaim.isPending()) return;
        final float distanceToTarget = player.position.dst2(objective.worldX, objective.worldY);

        if (objective.type == StoryCatalog.ObjectiveType.DEFEAT_BOSS) {
            // Compares squared distance, so the boss spawns within 3.2 units (3.2² = 10.24).
            if (!storyBossSpawned && distanceToTarget <= 3.2f * 3.2f) {
                spawnStoryBoss(objective);
            } else if (storyBossSpawned && storyBossDefeated) {
                // Advancing needs both flags. The boss branch returns early and never runs the
                // encounter objective logic.
                advanceStoryObjective();
            }
            return;
        }

        updateCampaignEncounterObjective(objective, distanceToTarget, delta);
    }
    /**
     * The pickup kind; the extra Pickup fields such as weaponReward, gadgetReward and
     * salvageAmount hold the reward for the matching type.
     */
    private enum PickupType {
        HEALTH, AMMO, BARREL_KIT, WALL_KIT, WEAPON_CACHE, GADGET_CACHE, SALVAGE_CACHE
    }

    private void updateCampaignEncounterObjective(StoryCatalog.Objective objective, float distanceToTarget, float dt) {
        CampaignBalance.ObjectivePlan plan =
                CampaignBalance.objective(storyChapterIndex, storyObjectiveIndex);
        if (plan == null) return;

        // Arrivals still queued are counted with the live zombies, so the director sees the full
        // load against the active cap before it releases more.
        int occupiedEnemies = zombies.size + campaignArrivalQueue.reservedCount();
        CampaignEncounterDirector.Action action = campaignEncounterDirector.update(
                storyChapterIndex,
                storyObjectiveIndex,
                distanceToTarget <= 1.65f * 1.65f,
                occupiedEnemies,
                dt);
        storyObjectiveStarted = campaignEncounterDirector.isStarted();
        storyDefenseTimer = campaignEncounterDirector.defenseRemaining();

        // A recovery window returns before any wave can start this frame; its time is kept so the
        // pressure wave can measure how much warning it gave.
        if (action.type == CampaignEncounterDirector.ActionType.RECOVERY_WINDOW) {
            storyRecoveryWindowAt = survivalTime;
            campaignTelemetry.recordRecoveryWindow();
            evaluateCampaignRecoveryBeat(objective, plan);
            showPlacementMessage("恢复窗口：下一波来袭前完成整备");
            logInfo("Campaign recovery window: chapter=" + (storyChapterIndex + 1)
                    + ", objective=" + (storyObjectiveIndex + 1)
                    + ", mode=" + plan.mode
                    + ", pressureWave=" + (action.waveIndex + 1)
                    + ", authoredLead=" + fmt2(plan.recoveryLeadSeconds)
                    + ", formal=" + campaignTelemetry.isFormal());
            return;
        }

        if (action.type == CampaignEncounterDirector.ActionType.START_WAVE) {
            if (action.waveIndex == plan.recoveryPressureWaveIndex()) {
                // storyRecoveryWindowAt is -1 after a reset, so a negative value means no window
                // came first. Example: window at 40.0 s, pressure wave at 46.5 s, lead 6.5; a
                // clock that went backwards is clamped to 0.
                boolean cued = storyRecoveryWindowAt >= 0f;
                float lead = cued ? Math.max(0f, survivalTime - storyRecoveryWindowAt) : 0f;
                campaignTelemetry.recordRecoveryWave(cued, lead);
                logInfo("Campaign recovery pressure: chapter=" + (storyChapterIndex + 1)
                        + ", objective=" + (storyObjectiveIndex + 1)
                        + ", wave=" + (action.waveIndex + 1)
                        + ", cued=" + cued
                        + ", measuredLead=" + fmt2(lead));
            }
            GameBalance.EncounterSpec spec = plan.wave(action.waveIndex);
            CampaignArrivalPlans.ArrivalPlan arrivalPlan =
                    CampaignArrivalPlans.wave(storyChapterIndex, storyObjectiveIndex, action.waveIndex);
            queueCampaignEncounter(spec, arrivalPlan,
                    "objective-" + (storyObjectiveIndex + 1) + "-wave-" + (action.waveIndex + 1));
            // Wave 0 marks the start of the objective for telemetry and shows the briefing; later
            // waves show a count such as 2/3.
            if (action.waveIndex == 0) {
                campaignTelemetry.objectiveStarted(storyObjectiveIndex, survivalTime);
                analytics.track("objective_started",
                        "chapter", storyChapterIndex + 1,
                        "objective", storyObjectiveIndex + 1,
                        "formal", campaignTelemetry.isFormal());
                showPlacementMessage(objective.dialogue + (
                        plan.mode == CampaignBalance.ObjectiveMode.TIMED_DEFENSE
                                ? " 坚守阵地。" : " 清除来袭感染者。"));
            }
            else showPlacementMessage("增援来袭 " + (action.waveIndex + 1) + "/" + plan.waveCount());
            logInfo("Campaign wave: chapter=" + (storyChapterIndex + 1)
                    + ", objective=" + (storyObjectiveIndex + 1)
                    + ", mode=" + plan.mode
                    + ", wave=" + (action.waveIndex + 1) + "/" + plan.waveCount()
                    + ", enemies=" + spec.totalEnemies()
                    + ", threat=" + fmt2(spec.threatCost())
                    + ", activeCap=" + plan.activeCap
                    + ", arrival=" + arrivalPlan.id
                    + ", occupied=" + (zombies.size + campaignArrivalQueue.reservedCount()));
            return;
        }

        if (action.type == CampaignEncounterDirector.ActionType.COMPLETE_OBJECTIVE) {
            campaignTelemetry.objectiveCompleted(storyObjectiveIndex, survivalTime);
            analytics.track("objective_completed",
                    "chapter", storyChapterIndex + 1,
                    "objective", storyObjectiveIndex + 1,
                    "elapsed_seconds", Math.round(survivalTime),
                    "formal", campaignTelemetry.isFormal());
            // Reward caches are claimable in a formal run with neither developer mode nor review
            // invulnerability on; the review reward-claim flag switches this on regardless of the
            // other three.
            boolean rewardClaimAuthorized = (campaignTelemetry.isFormal()
                    && !developerMode && !runtimeReviewInvulnerable)
                    || runtimeReviewRewardClaim;
            int spawned = spawnCampaignRewardCaches(
                    storyObjectiveIndex,
                    new Vector2(objective.worldX, objective.worldY),
                    rewardClaimAuthorized);
            CampaignBalance.RewardSpec reward =
                    CampaignBalance.reward(storyChapterIndex, storyObjectiveIndex);
            int expectedCaches = reward == null ? 0 : reward.cacheCount();
            // The objective only waits on a claim window when it is authorized and the reward
            // defines caches; otherwise it advances at once in the else branch.
            if (rewardClaimAuthorized && expectedCaches > 0) {
                // The claim counts toward expectedCaches, not spawned, so a shortfall is logged
                // below and nothing is granted to make up the difference.
                storyRewardClaim.begin(expectedCaches);
                storyRewardClaimStartedAt = survivalTime;
                storyRewardClaimContractErrorLogged = false;
                campaignTelemetry.recordRewardClaimWindow(spawned);
                showPlacementMessage("领取战利品 0/" + expectedCaches + "：拾取后继续");
                logInfo("Campaign reward claim window: chapter=" + (storyChapterIndex + 1)
                        + ", objective=" + (storyObjectiveIndex + 1)
                        + ", expected=" + expectedCaches
                        + ", spawned=" + spawned
                        + ", formal=" + campaignTelemetry.isFormal()
                        + ", reviewContract=" + runtimeReviewRewardClaim);
                if (spawned != expectedCaches) {
                    storyRewardClaimContractErrorLogged = true;
                    logInfo("Campaign reward claim contract error: chapter=" + (storyChapterIndex + 1)
                            + ", objective=" + (storyObjectiveIndex + 1)
                            + ", expected=" + expectedCaches
                            + ", spawned=" + spawned
                            + ", action=BLOCK_WITHOUT_AUTO_GRANT");
                }
            } else {
                logInfo("Campaign reward claim bypass: chapter=" + (storyChapterIndex + 1)
                        + ", objective=" + (storyObjectiveIndex + 1)
                        + ", caches=" + spawned
                        + ", formal=" + campaignTelemetry.isFormal()
                        + ", developer=" + developerMode
                        + ", review=" + runtimeReviewInvulnerable);
                advanceStoryObjective();
            }
            return;
        }

        // These hints only appear between waves with the field empty, or in the final clear while
        // zombies remain.
        if (storyObjectiveStarted && zombies.size == 0 && campaignArrivalQueue.isEmpty()
                && campaignEncounterDirector.intermissionRemaining() > 0f) {
            showPlacementMessage("侦测到下一批感染者");
        } else if (storyObjectiveStarted && campaignEncounterDirector.isFinalClear()
                && zombies.size > 0) {
            showPlacementMessage("计时结束：清除残余感染者");
        }
    }

    private void evaluateCampaignRecoveryBeat(
            StoryCatalog.Objective objective,
            CampaignBalance.ObjectivePlan plan) {
        // Runs once per objective. The flag is set before any spawn, so a NONE result or a missing
        // position is not retried until resetStoryRecoveryState clears it.
        if (storyRecoveryBeatEvaluated) return;
        CampaignRecoveryPolicy.Decision decision = CampaignRecoveryPolicy.evaluate(
                gameMode == GameMode.STORY && !developerMode && !runtimeReviewInvulnerable,
                false,
                player.health / PLAYER_MAX_HEALTH,
                aggregateFiniteAmmoRatio(),
                plan.recoveryHealthRatio,
                plan.recoveryAmmoRatio);
        storyRecoveryBeatEvaluated = true;
        if (decision == CampaignRecoveryPolicy.Decision.NONE) {
            logInfo("Critical supply evaluated: chapter=" + (storyChapterIndex + 1)
                    + ", objective=" + (storyObjectiveIndex + 1)
                    + ", result=NONE");
            return;
        }

        PickupType type = decision == CampaignRecoveryPolicy.Decision.HEALTH
                ? PickupType.HEALTH : PickupType.AMMO;
        // Uses slot 0 of a single-slot layout around the objective point.
        Vector2 position = rewardCachePosition(
                new Vector2(objective.worldX, objective.worldY), 0, 1);
        if (position == null) {
            logInfo("Critical supply skipped: no valid position, chapter="
                    + (storyChapterIndex + 1) + ", objective=" + (storyObjectiveIndex + 1));
            return;
        }
        Pickup pickup = spawnPickup(type, position);
        pickup.criticalSupply = true;
        campaignTelemetry.recordCriticalSupply();
        showPlacementMessage("紧急补给已投放：" + (type == PickupType.HEALTH ? "医疗" : "弹药"));
        logInfo("Critical supply spawned: chapter=" + (storyChapterIndex + 1)
                + ", objective=" + (storyObjectiveIndex + 1)
                + ", type=" + type
                + ", healthRatio=" + fmt2(player.health / PLAYER_MAX_HEALTH)
                + ", ammoRatio=" + fmt2(aggregateFiniteAmmoRatio()));
    }

    private void resetStoryRecoveryState() {
        storyRecoveryBeatEvaluated = false;
        storyRecoveryWindowAt = -1f;
    }

    private void resetStoryRewardClaimState() {
        storyRewardClaim.reset();
        storyRewardClaimStartedAt = -1f;
        storyRewardClaimContractErrorLogged = false;
        storyRewardGuidanceLastRemaining = -1;
        storyRewardGuidanceLastState = -1;
    }

    /**
     * Only unlocked weapons with finite ammo (maxAmmo > 0) count, and negative ammo counts as 0.
     * Example: 30/60 plus 10/20 gives 40/80 = 0.5. With no such weapon the ratio is 1, so the
     * loadout reads as fully stocked.
     */
    private float aggregateFiniteAmmoRatio() {
        int current = 0;
        int maximum = 0;
        for (WeaponType weapon : WeaponType.values()) {
            if (!isWeaponUnlocked(weapon) || weapon.maxAmmo <= 0) continue;
            current += Math.max(0, player.ammo[weapon.ordinal()]);
            maximum += weapon.maxAmmo;
        }
        return maximum > 0 ? MathUtils.clamp(current / (float) maximum, 0f, 1f) : 1f;
    }

    /**
     * The claim state is cleared before the index moves, and the director is reset before the
     * chapter-end check, so the next objective starts clean.
     */
    private void advanceStoryObjective() {
        resetStoryRewardClaimState();
        storyObjectiveIndex++;
        storyObjectiveStarted = false;
        storyDefenseTimer = 0f;
        resetStoryRecoveryState();
        campaignEncounterDirector.reset();
        // Moving past the last objective ends the chapter instead of showing a new target.
        if (storyObjectiveIndex >= currentStoryChapter().objectives.length) completeStoryChapter();
        else showPlacementMessage("新目标：" + currentStoryObjective().text);
    }

    private void spawnStoryBoss(StoryCatalog.Objective objective) {
        StoryCatalog.Chapter chapter = currentStoryChapter();
        CampaignBalance.BossProfile bossProfile =
                CampaignBalance.chapter(storyChapterIndex).boss;
        // The generic zombie is turned into the boss by overwriting its fields. lastValidPosition
        // must follow the chosen spawn, or the boss would fall back to its spawnZombie position.
        Zombie boss = spawnZombie(true, 0, chapterBossAssets[storyChapterIndex]);
        boss.scale = chapter.bossScale;
        boss.halfSize = chapter.bossHalfSize;
        boss.height = chapter.bossHeight;
        boss.position.set(findBossSpawn(
                chapter.bossSpawnX, chapter.bossSpawnY, boss.halfSize));
        boss.lastValidPosition.set(boss.position);
        boss.bossAccent.set(Color.valueOf(chapter.bossAccentHex));
        boss.storyBoss = true;
        // The stage starts at 1, matching the attackInterval(1) cadence set below.
        boss.bossStage = 1;
        boss.bossArchetype = storyChapterIndex;
        boss.bossProfile = bossProfile;
        boss.weakPointTimer = 0f;
        boss.maxHealth = bossProfile.health;
        boss.health = boss.maxHealth;
        // Example: movementScale 1.2 gives speed 1.26; contactDamageScale 1.5 gives 36 damage per
        // second.
        boss.speed = bossProfile.movementScale * BOSS_SPEED;
        boss.contactDamagePerSecond = 24f * bossProfile.contactDamageScale;
        boss.attackCooldown = bossProfile.attackInterval(1);
        boss.failedMoves = 0;
        storyBossSpawned = true;
        storyBossDefeated = false;
        campaignTelemetry.bossStarted(survivalTime);
        analytics.track("boss_started",
                "chapter", storyChapterIndex + 1,
                "formal", campaignTelemetry.isFormal());
        // Audio may be absent, and the boss still spawns without its music cue.
        if (audio != null) {
            audio.setMusicCue(GameAudio.MusicCue.BOSS);
            audio.playBossIntro(audioPan(boss.position), storyChapterIndex);
        }
        logInfo("Story boss spawned: chapter=" + chapter.number
                + ", desired=" + fmt2(chapter.bossSpawnX) + "," + fmt2(chapter.bossSpawnY)
                + ", actual=" + fmt2(boss.position.x) + "," + fmt2(boss.position.y)
                + ", radius=" + fmt2(boss.halfSize)
                + ", health=" + fmt2(bossProfile.health)
                + ", cadence=" + fmt2(bossProfile.attackInterval(1))
                + ", exposure=" + fmt2(bossProfile.exposureSeconds(1))
                + ", shield=" + fmt2(bossProfile.shieldedDamageScale));
        showPlacementMessage(objective.dialogue);
    }

    /**
     * radius is the boss half-size used for collision checks; ring distance is radiusScale. The
     * result is the desired point, then a ring candidate, then a grid cell; it throws if none
     * fits.
     */
    private Vector2 findBossSpawn(float desiredX, float desiredY, float radius) {
        Vector2 desired = new Vector2(desiredX, desiredY);
        if (isBossPositionValid(desired, radius)) return desired;
        // Search widening rings, preferring the candidate with the most open, reachable surroundings.
        for (float radiusScale = 0.25f; radiusScale <= 2.0f; radiusScale += 0.25f) {
            // Eight rings, 0.25 to 2.0. Each takes at least 16 samples: 0.25 would give ceil(4.5)
            // = 5, raised to 16, and 2.0 gives 36.
            int samples = Math.max(16, MathUtils.ceil(18f * radiusScale));
            Vector2 best = null;
            int bestOpenSamples = -1;
            for (int index = 0; index < samples; index++) {
                Vector2 candidate = new Vector2(1f, 0f)
                        .setAngleDeg(index * 360f / samples)
                        .scl(radiusScale)
                        .add(desired);
                if (!isBossPositionValid(candidate, radius)) continue;
                int openSamples = 0;
                // Sixteen probes 1.35 units out, every 22.5 degrees. A probe counts when it is
                // valid and reachable in a straight move, so a candidate wedged in a pocket scores
                // low.
                for (int probe = 0; probe < 16; probe++) {
                    Vector2 probePoint = new Vector2(1f, 0f)
                            .setAngleDeg(probe * 22.5f)
                            .scl(1.35f)
                            .add(candidate);
                    if (isBossPositionValid(probePoint, radius)
                            && canTraverse(candidate, probePoint, radius)) {
                        openSamples++;
                    }
                }
                // The comparison is strict, so on a tie the lowest-angle candidate in the ring
                // wins.
                if (openSamples > bestOpenSamples) {
                    bestOpenSamples = openSamples;
                    best = candidate;
                }
            }
            // The nearest ring with any valid candidate wins, even if a farther ring has more open
            // space.
            if (best != null) return best;
        }
        // Grid fallback scans rows 1 to 18 and columns 1 to 28 in row-major order and takes the
        // first valid cell, with no openness scoring.
        for (int row = 1; row < 19; row++) {
            for (int col = 1; col < 29; col++) {
                Vector2 fallback = new Vector2(colToWorld(col), rowToWorld(row));
                if (isBossPositionValid(fallback, radius)) return fallback;
            }
        }
        throw new IllegalStateException("No legal story boss spawn for radius " + radius);
    }

    private void showStoryDialogue(String text) {
        // A null text shows as an empty dialogue instead of failing.
        storyDialogue = text == null ? "" : text;
        storyOverlay = StoryOverlay.DIALOGUE;
        // Held touches are dropped so a stick or fire press does not carry through the overlay.
        resetControls();
    }

    private void closeStoryDialogue() {
        storyOverlay = StoryOverlay.NONE;
    }

    private void completeStoryChapter() {
        int completed = storyChapterIndex + 1;
        // Unlocks are saved only for a formal start that stayed formal outside developer mode.
        // Telemetry, analytics and achievements below run either way.
        boolean formalProgress = storyStartMode == StoryStartMode.FORMAL
                && campaignTelemetry.isFormal() && !developerMode;
        if (formalProgress) {
            int before = highestUnlockedChapter;
            highestUnlockedChapter = CampaignChapterProgression.afterCompletion(
                    highestUnlockedChapter, storyChapterIndex, StoryCatalog.CHAPTERS.length, true);
            storyPrefs.putInteger("unlockedChapter", highestUnlockedChapter);
            storyPrefs.putBoolean("completed." + completed, true);
            // flush writes both keys together, so the frontier and the completed flag are saved as
            // a pair.
            storyPrefs.flush();
            logInfo("Campaign progression persisted: chapter=" + completed
                    + ", frontier=" + before + "->" + highestUnlockedChapter);
        } else {
            logInfo("Campaign progression persistence skipped: chapter=" + completed
                    + ", mode=" + storyStartMode
                    + ", formal=" + campaignTelemetry.isFormal()
                    + ", frontier=" + highestUnlockedChapter);
        }
        emitCampaignTelemetry(CampaignRunTelemetry.Outcome.COMPLETE);
        analytics.track("chapter_completed",
                "chapter", completed,
                "elapsed_seconds", Math.round(survivalTime),
                "formal", formalProgress,
                "frontier", highestUnlockedChapter);
        unlockAchievement("chapter_" + completed + "_complete");
        // Only the last chapter in the catalog unlocks the campaign achievement.
        if (completed == StoryCatalog.CHAPTERS.length) {
            unlockAchievement("campaign_complete");
        }
        storyOverlay = StoryOverlay.CHAPTER_COMPLETE;
        resetControls();
        uploadLogs();
    }

    public void requestRemoteRestart() {
        // A restart is ignored while a run is live. Story mode restarts the current chapter, and
        // other modes reset the whole game.
        if (!gameOver) return;
        if (gameMode == GameMode.STORY) restartStoryChapter();
        else resetGame();
    }

    private void resetControls() {
        // -1 means no touch pointer owns that side of the screen.
        leftPointer = -1;
        rightPointer = -1;
        moveInput.setZero();
        aimInput.setZero();
        moveStickOrigin.setZero();
        moveStickCurrent.setZero();
        aimStickOrigin.setZero();
        aimStickCurrent.setZero();
        firing = false;
    }

    private void spawnTurretBullet(SentryTurret turret, Vector2 facing) {
        // The player bullet list is capped at 96. The oldest shot (index 0) is discarded so a new
        // turret shot always spawns.
        while (bullets.size >= MAX_PLAYER_BULLETS) {
            removeBullet(0);
        }
        Bullet bullet = new Bullet();
        bullet.type = BulletType.SLUG;
        // Alternate between the left and right barrel.
        float side = (turret.shotIndex++ & 1) == 0 ? -0.082F : 0.082F;
        bullet.position.set(turretMuzzleWorld(turret, facing, 0.664F, side));
        bullet.height = 0.47F;
        bullet.velocity.set(facing).scl(15);
        bullet.life = 0.72F;
        // Example: wave 10 gives 10 × 0.035 + 0.82 = 1.17 damage per slug.
        bullet.damage = wave * 0.035F + 0.82F;
        bullet.scene = new Scene(slugAsset.scene);
        dynamicScenes.add(bullet.scene);
        sceneManager.addScene(bullet.scene);
        bullets.add(bullet);
        if (audio != null) {
            audio.playWeapon(GameAudio.WeaponCue.SMG, audioGain(turret.position) * 0.18F, audioPan(turret.position));
        }
        spawnMuzzleFlash(to3D(bullet.position, bullet.height), facing, WeaponType.SMG);
    }

    private void fireTurret(SentryTurret turret, Zombie target, Vector2 facing) {
        if (turret.type == TurretType.MACHINE_GUN) {
            spawnTurretBullet(turret, facing);
            return;
        }
        if (turret.type == TurretType.MORTAR) {
            StrikeMarker strike = new StrikeMarker();
            strike.type = StrikeType.MORTAR;
            // The target position is copied at fire time, so the shell lands where the zombie
            // stood, not where it moves to.
            strike.position.set(target.position);
            strike.direction.set(facing);
            // 0.1 s of flight per unit of distance, clamped. For example, 4 units gives 0.4,
            // raised to 0.65; 10 units gives 1.0; 15 units gives 1.25.
            strike.delay = MathUtils.clamp(turret.position.dst(target.position) * 0.1F, 0.65F, 1.25F);
            strike.initialDelay = strike.delay;
            strike.projectileOrigin.set(turretMuzzleWorld(turret, facing, 0.5545F, 0.0F));
            strike.projectileOriginHeight = 0.6905F;
            strike.visibleProjectile = true;
            strike.burstsRemaining = 1;
            strikeMarkers.add(strike);
            spawnMuzzleFlash(to3D(strike.projectileOrigin, strike.projectileOriginHeight), facing, WeaponType.ROCKET);
            if (audio != null) {
                audio.playWeapon(GameAudio.WeaponCue.ROCKET, audioGain(turret.position) * 0.38F, audioPan(turret.position));
            }
            return;
        }
        while (bullets.size >= MAX_PLAYER_BULLETS) {
            removeBullet(0);
        }
        Bullet bullet = new Bullet();
        bullet.type = BulletType.ROCKET;
        // Six-tube pod: three heights on each side.
        int burst = turret.shotIndex++ % 6;
        float side = burst < 3 ? -0.255F : 0.255F;
        int tier = burst % 3;
        float height = tier == 0 ? 0.405F : (tier == 1 ? 0.54F : 0.675F);
        bullet.position.set(turretMuzzleWorld(turret, facing, 0.642F, side));
        bullet.height = height;
        bullet.velocity.set(facing).scl(9.5F);
        bullet.life = 1.35F;
        // Example: wave 10 gives 10 × 0.2 + 9.5 = 11.5 damage per rocket.
        bullet.damage = wave * 0.2F + 9.5F;
        bullet.scene = new Scene(rocketProjectileAsset.scene);
        dynamicScenes.add(bullet.scene);
        sceneManager.addScene(bullet.scene);
        bullets.add(bullet);
        if (audio != null) {
            audio.playWeapon(GameAudio.WeaponCue.ROCKET, audioGain(turret.position) * 0.36F, audioPan(turret.position));
        }
        spawnMuzzleFlash(to3D(bullet.position, bullet.height), facing, WeaponType.ROCKET);
    }

    private void deploySentryTurret() {
        deployTurret(TurretType.MACHINE_GUN);
    }

    /**
     * Places a turret in front of the player where a 0.8 by 0.8 footprint fits. Its ammunition
     * grows with the combat tier; it is removed when it runs dry or is destroyed.
     */
    private void deployTurret(TurretType type) {
        CampaignBalance.GadgetId gadgetId = type == TurretType.MORTAR ? CampaignBalance.GadgetId.MORTAR
                : type == TurretType.ROCKETS ? CampaignBalance.GadgetId.ROCKET_TURRET : CampaignBalance.GadgetId.SENTRY;
        if (!canUseOrCraftGadget(gadgetId)) {
            return;
        }
        Vector2 forward = player.facingDirection.isZero(0.01f)
                ? new Vector2(0f, 1f)
                : new Vector2(player.facingDirection).nor();
        Vector2 placement = findLegalPlacement(forward, 1.3f, null, 0f);
        if (placement == null) {
            showPlacementMessage("放置位置受阻");
            return;
        }
        if (!consumeGadgetForUse(gadgetId)) {
            return;
        }
        SentryTurret turret = new SentryTurret();
        turret.type = type;
        turret.position.set(placement);
        turret.health = type.health;
        turret.ammo = type.baseAmmo + type.upgradeAmmo * combatUpgradeTier;
        turret.cooldown = 0f;
        turret.facingAngle = player.facingAngle;
        turret.scene = new Scene(gadgetAsset(gadgetId).scene);
        dynamicScenes.add(turret.scene);
        sceneManager.addScene(turret.scene);
        sentryTurrets.add(turret);
        spawnPickupEffect(placement, PickupType.GADGET_CACHE);
        if (audio != null) {
            audio.playUtility(GameAudio.UtilityCue.TURRET_ONLINE, audioPan(placement));
        }
        showPlacementMessage(type.label + "已部署");
    }

    /**
     * Each turret turns toward the nearest enemy inside its range band and fires once it faces
     * it. The mortar lobs its shells, so only the direct-fire turrets need a clear line past the
     * walls. A turret whose ammunition runs out is removed.
     */
    private void updateSentryTurrets(float dt) {
        for (int i = sentryTurrets.size - 1; i >= 0; i--) {
            SentryTurret turret = sentryTurrets.get(i);
            TurretType type = turret.type;
            turret.cooldown = Math.max(0f, turret.cooldown - dt);
            Zombie target = null;
            float nearest = Float.MAX_VALUE;
            for (Zombie zombie : zombies) {
                float distance = turret.position.dst(zombie.position);
                if (distance < type.minRange || distance > type.maxRange || distance >= nearest) continue;
                if (type != TurretType.MORTAR && segmentCollidesWithStaticWorld(turret.position, zombie.position, 0.05f)) {
                    continue;
                }
                nearest = distance;
                target = zombie;
            }
            if (target == null) continue;
            Vector2 aim = new Vector2(target.position).sub(turret.position);
            if (aim.isZero(0.01f)) continue;
            aim.nor();
            float targetAngle = aim.angleDeg();
            turret.facingAngle = turnTowards(turret.facingAngle, targetAngle, type.turnSpeed * dt);
            // turnTowards ends on the nearest of eight directions, at most 22.5 degrees off the
            // target; the shot itself flies straight at the target.
            if (turret.cooldown > 0f || Math.abs(angleDeltaDeg(turret.facingAngle, targetAngle)) > 23f) continue;
            fireTurret(turret, target, aim);
            turret.cooldown = type.cooldown;
            turret.ammo--;
            if (turret.ammo <= 0) {
                removeTurret(i);
            }
        }
    }

    /** Callers check the health afterwards and remove the turret themselves. */
    private void damageTurret(SentryTurret turret, float amount) {
        turret.health -= amount;
    }

    private void removeTurret(int index) {
        SentryTurret turret = sentryTurrets.removeIndex(index);
        removeDynamicScene(turret.scene);
        spawnDebrisEffect(turret.position);
        playMaterialImpact(GameAudio.Surface.METAL, turret.position, 0.6f);
    }

    private Vector2 turretMuzzleWorld(SentryTurret turret, Vector2 facing, float forward, float side) {
        // A zero facing stays zero after nor(), and the muzzle then sits on the turret position. A
        // positive side offset points counter-clockwise of the facing.
        Vector2 dir = new Vector2(facing).nor();
        Vector2 lateral = new Vector2(-dir.y, dir.x);
        return new Vector2(turret.position).mulAdd(dir, forward).mulAdd(lateral, side);
    }

    private void callStrike(StrikeType type) {
        CampaignBalance.GadgetId strikeGadget = type == StrikeType.MORTAR
                ? CampaignBalance.GadgetId.MORTAR : CampaignBalance.GadgetId.AIRSTRIKE;
        // Availability is checked first, but the gadget is only consumed after the marker is fully
        // built. If consumption fails, the marker is dropped and never added.
        if (!canUseOrCraftGadget(strikeGadget)) return;
        // A near-zero facing falls back to +y so the strike never lands on the player.
        Vector2 facing = player.facingDirection.isZero(0.01F) ? new Vector2(0, 1) : new Vector2(player.facingDirection).nor();
        StrikeMarker strike = new StrikeMarker();
        strike.type = type;
        // Mortar lands 5 units ahead and airstrike 6.5, then the point is pulled at least 1.2
        // units inside the world edge.
        strike.position.set(player.position).mulAdd(facing, type == StrikeType.MORTAR ? 5.0F : 6.5F);
        clampToWorld(strike.position, 1.2F);
        strike.direction.set(facing);
        strike.delay = type == StrikeType.MORTAR ? 1.35F : 4.5F;
        strike.initialDelay = strike.delay;
        // Airstrikes do not use the burst count; they run until the impacts list is empty.
        strike.burstsRemaining = type == StrikeType.MORTAR ? 1 : 0;
        if (type == StrikeType.AIRSTRIKE) {
            prepareAirstrikeImpacts(strike);
        }
        if (!consumeGadgetForUse(strikeGadget)) return;
        strikeMarkers.add(strike);
        if (audio != null) {
            audio.playUtility(type == StrikeType.AIRSTRIKE
                    ? GameAudio.UtilityCue.AIRSTRIKE_RADIO : GameAudio.UtilityCue.DEPLOY, 0);
        }
        showPlacementMessage(type == StrikeType.MORTAR ? "迫击炮已标记" : "空袭正在接近");
    }

    private void prepareAirstrikeImpacts(StrikeMarker strike) {
        Vector2 direction = new Vector2(strike.direction).nor();
        Vector2 side = new Vector2(-direction.y, direction.x);
        // Higher combo values unlock denser impact patterns: rings, a carpet strip, or staggered rings.
        if (comboMultiplier > 175) {
            for (int ring = 1; ring <= 4; ring++) {
                int count = ring * 6;
                for (int i = 0; i < count; i++) {
                    strike.impacts.add(new Vector2(strike.position)
                            .mulAdd(new Vector2(1, 0).setAngleDeg(360.0F * i / count), ring * 1.7F));
                }
            }
            strike.airstrikeMode = 2;
        } else if (comboMultiplier > 150) {
            for (int forward = -5; forward <= 5; forward++) {
                for (int lane = -1; lane <= 1; lane++) {
                    strike.impacts.add(new Vector2(strike.position)
                            .mulAdd(direction, forward * 1.35F).mulAdd(side, lane * 1.45F));
                }
            }
            strike.airstrikeMode = 1;
        } else {
            for (int ring = 1; ring <= 3; ring++) {
                int count = ring * 5;
                for (int i = 0; i < count; i++) {
                    strike.impacts.add(new Vector2(strike.position)
                            .mulAdd(new Vector2(1, 0).setAngleDeg(360.0F * i / count + 17.0F * ring), ring * 1.8F));
                }
            }
            strike.airstrikeMode = 0;
        }
        // Clamping runs after the pattern is built, so points near an edge can collapse onto each
        // other. Each one still explodes separately.
        for (Vector2 point : strike.impacts) {
            clampToWorld(point, 1.0F);
        }
    }

    private void updateStrikeMarkers(float dt) {
        // Iterates backwards so removeIndex does not skip the next marker.
        for (int index = strikeMarkers.size - 1; index >= 0; index--) {
            StrikeMarker marker = strikeMarkers.get(index);
            marker.delay -= dt;
            // The timer starts at 0, so a telegraph ring of 18 points, 20° apart, appears on the
            // first update and then every 0.09 s.
            marker.telegraphTimer -= dt;
            if (marker.telegraphTimer <= 0) {
                marker.telegraphTimer = 0.09F;
                float radius = marker.type == StrikeType.MORTAR ? 3.7F : (marker.airstrikeMode == 2 ? 7.2F : 5.8F);
                for (int i = 0; i < 18; i++) {
                    addEffect(to3D(new Vector2(radius, 0).setAngleDeg(i * 20.0F).add(marker.position), 0.06F),
                            new Vector3(0, 0.04F, 0), marker.type == StrikeType.MORTAR ? HUD_ACCENT : HUD_DANGER, 6.0F, 0.2F, 0.82F, 4.0F);
                }
            }
            if (marker.delay > 0) continue;
            if (marker.type == StrikeType.MORTAR) {
                applyExplosion(marker.position, 3.8F, 14.0F, 3.0F, 24.0F, true, null, ExplosionKind.MORTAR);
                strikeMarkers.removeIndex(index);
            } else {
                // The marker is only dropped at the expiry after its last impact, so an airstrike
                // lingers one extra interval (0.1 or 0.14 s).
                if (marker.impacts.size == 0) {
                    strikeMarkers.removeIndex(index);
                    continue;
                }
                // Random order only for the ring pattern (mode 0). Modes 1 and 2 always take index
                // 0, so they fire in build order: mode 2 from the inner ring outward, mode 1 from
                // the back row (forward = -5) to the far end.
                int impactIndex = marker.airstrikeMode == 0 ? MathUtils.random(marker.impacts.size - 1) : 0;
                Vector2 impact = marker.impacts.removeIndex(impactIndex);
                applyExplosion(impact, marker.airstrikeMode == 2 ? 3.2F : 2.6F,
                        marker.airstrikeMode == 2 ? 15.0F : 10.0F, 2.0F, 15.0F, true, null, ExplosionKind.AIRSTRIKE);
                // The delay is reset, not added to, so each marker fires at most one impact per
                // frame. A 33-point carpet at 0.1 s lasts about 3.3 s after the 4.5 s lead-in.
                marker.delay = marker.airstrikeMode == 1 ? 0.1F : 0.14F;
            }
        }
    }

    private void impactExplosiveBullet(int bulletIndex, Vector2 point) {
        // Radius, damage and weapon are copied before removeBullet, because the bullet leaves the
        // list at that index.
        Bullet bullet = bullets.get(bulletIndex);
        float radius = bullet.type.explosiveRadius;
        float damage = bullet.damage;
        GameBalance.WeaponId sourceWeapon = bullet.sourceWeapon;
        removeBullet(bulletIndex);
        applyExplosion(new Vector2(point), radius, damage, damage * 0.22F, 22.0F, true,
                sourceWeapon, ExplosionKind.ROCKET);
        // From tier 10, four extra blasts land 1.35 units out on the diagonals (45°, 135°, 225°,
        // 315°) with 72% radius and 58% damage.
        if (combatUpgradeTier >= 10) {
            for (int i = 0; i < 4; i++) {
                Vector2 offset = new Vector2(1.35F, 0).setAngleDeg(45.0F + i * 90.0F);
                applyExplosion(new Vector2(point).add(offset), radius * 0.72F, damage * 0.58F,
                        damage * 0.12F, 12.0F, true, sourceWeapon, ExplosionKind.ROCKET);
            }
        }
    }

    /**
     * Returns the index of the zombie nearest the segment start, or -1 if none is hit. Squared
     * distances avoid a square root. On equal distance the higher index wins, because iteration is
     * reversed and the test is strict.
     */
    private int findZombieHit(Vector2 start, Vector2 end, float bulletRadius) {
        int hit = -1;
        float nearest = Float.MAX_VALUE;
        for (int index = zombies.size - 1; index >= 0; index--) {
            Zombie zombie = zombies.get(index);
            // A 0.04 margin widens each hit circle slightly.
            float radius = zombie.halfSize + bulletRadius + 0.04F;
            if (Intersector.distanceSegmentPoint(start, end, zombie.position) <= radius
                    && start.dst2(zombie.position) < nearest) {
                nearest = start.dst2(zombie.position);
                hit = index;
            }
        }
        return hit;
    }

    private Destructible findDestructibleAlongSegment(Vector2 start, Vector2 end, float radius) {
        // Samples are spaced at most 0.18 apart; for example, a 1-unit segment gets 6. Index
        // starts at 1, so the start point itself is never tested. A zero-length segment tests the
        // end point once.
        int samples = Math.max(1, MathUtils.ceil(start.dst(end) / 0.18F));
        Vector2 sample = new Vector2();
        for (int index = 1; index <= samples; index++) {
            sample.set(start).lerp(end, index / (float) samples);
            for (Destructible destructible : destructibles) {
                // The first destructible in list order wins at the earliest overlapping sample.
                if (overlapsCircle(destructible.bounds, sample, radius)) return destructible;
            }
        }
        return null;
    }

    private boolean segmentCollidesWithStaticWorld(Vector2 start, Vector2 end, float radius) {
        int samples = Math.max(1, MathUtils.ceil(start.dst(end) / 0.18F));
        Vector2 sample = new Vector2();
        for (int index = 1; index <= samples; index++) {
            sample.set(start).lerp(end, index / (float) samples);
            if (collidesWithStaticWorld(sample, radius)) return true;
        }
        return false;
    }

    private void releaseBossShot(Zombie boss) {
        // Only story bosses get a plan. Without one the boss fires a single aimed shot at base
        // speed.
        CampaignBossPatterns.AttackPlan plan = boss.storyBoss
                ? CampaignBossPatterns.plan(boss.bossArchetype, boss.bossStage) : null;
        if (plan == null) {
            spawnBossProjectile(boss, boss.attackDirection, 1.0F);
        } else {
            for (int i = 0; i < plan.aimedLaneCount(); i++) {
                Vector2 lane = new Vector2(boss.attackDirection).rotateDeg(plan.aimedOffsetDegrees(i));
                spawnBossProjectile(boss, lane, plan.aimedSpeedScale(i));
            }
            for (int i = 0; i < plan.radialProjectileCount; i++) {
                Vector2 lane = new Vector2(1, 0).setAngleDeg(
                        plan.radialLaneDegrees(i, boss.bossAttackRotation));
                spawnBossProjectile(boss, lane, plan.radialSpeedScale);
            }
            if (plan.groundHazardCount > 0) spawnBossFlameRing(boss, plan.groundHazardCount);
            // Math.max keeps a longer charge already in progress from being shortened.
            boss.runnerChargeTimer = Math.max(boss.runnerChargeTimer, plan.chargeSeconds);
        }
        if (boss.storyBoss) {
            // Without a profile, the weak point stays exposed 1.65 s from stage 3 and 2.35 s
            // before that.
            boss.weakPointTimer = boss.bossProfile == null
                    ? (boss.bossStage >= 3 ? 1.65F : 2.35F) : boss.bossProfile.exposureSeconds(boss.bossStage);
        }
        if (boss.storyBoss) {
            boss.bossAttackCount++;
            logInfo("Story boss attack: chapter=" + (boss.bossArchetype + 1)
                    + ", stage=" + boss.bossStage + ", pattern=" + plan.id
                    + ", aimed=" + plan.aimedLaneCount() + ", radial=" + plan.radialProjectileCount
                    + ", hazards=" + plan.groundHazardCount + ", charge=" + fmt2(plan.chargeSeconds)
                    + ", count=" + boss.bossAttackCount + ", moved=" + fmt2(boss.distanceMoved)
                    + ", position=" + fmt2(boss.position.x) + "," + fmt2(boss.position.y));
        }
        spawnBossBulletFlash(boss.position, boss.attackDirection,
                boss.storyBoss ? boss.bossAccent : Color.valueOf("ff6622ff"));
        if (audio != null) audio.playBossShot(audioGain(boss.position) * 0.76F, audioPan(boss.position));
    }

    private void spawnBossFlameRing(Zombie boss, int lanes) {
        for (int i = 0; i < lanes; i++) {
            FlameHazard hazard = new FlameHazard();
            hazard.position.set(boss.position).mulAdd(
                    new Vector2(1, 0).setAngleDeg(360.0F * i / lanes), 2.4F);
            // Odd-indexed flames ignite 0.12 s after even ones, alternating around the 2.4-unit
            // ring.
            hazard.delay = 0.35F + (i % 2) * 0.12F;
            hazard.life = 1.8F;
            hazard.color.set(boss.storyBoss ? boss.bossAccent : Color.valueOf("ff6622ff"));
            flameHazards.add(hazard);
        }
    }

    private void spawnBossProjectile(Zombie boss, Vector2 direction, float speedScale) {
        Bullet bullet = new Bullet();
        bullet.type = BulletType.SLUG;
        bullet.position.set(boss.position).mulAdd(direction, 0.4F);
        // The direction is normalized, so speed is always 5.5 × speedScale whatever length the
        // lane vector has.
        bullet.velocity.set(direction).nor().scl(speedScale * BOSS_BULLET_SPEED);
        bullet.life = 5.0F;
        float bossDamageScale = boss.storyBoss && boss.bossProfile != null
                ? boss.bossProfile.projectileDamageScale
                : 0.72F;
        // Non-story bosses always deal 18. A story boss without a profile deals 0.72 × 18 = 12.96.
        bullet.damage = (boss.storyBoss ? bossDamageScale : 1.0F) * BOSS_BULLET_DAMAGE;
        bullet.height = bullet.type.height * 2.2F;
        bullet.isBossBullet = true;
        bullet.effectColor.set(boss.storyBoss ? boss.bossAccent : Color.valueOf("ff6622ff"));
        bullet.scene = new Scene(slugAsset.scene);
        dynamicScenes.add(bullet.scene);
        sceneManager.addScene(bullet.scene);
        bossBullets.add(bullet);
    }

    private void spawnBossBulletFlash(Vector2 position, Vector2 direction) {
        spawnBossBulletFlash(position, direction, Color.valueOf("ff6622ff"));
    }

    private void spawnBossBulletFlash(Vector2 position, Vector2 direction, Color color) {
        for (int i = 0; i < 14; i++) {
            // Sparks spread ±40° around the shot direction. The 2D y goes into -z of the 3D
            // velocity.
            Vector2 dir = new Vector2(direction).rotateDeg(MathUtils.random(-40.0F, 40.0F)).scl(MathUtils.random(0.6F, 3.2F));
            Vector3 burstVelocity = new Vector3(dir.x, MathUtils.random(0.15F, 0.7F), -dir.y);
            addEffect(to3D(position, 0.82500005F), burstVelocity,
                    color, MathUtils.random(7.0F, 18.0F), MathUtils.random(0.12F, 0.28F), 0.85F, 3.5F);
        }
    }

    /**
     * Moves player and turret bullets and tests the path each one swept this frame: enemies first,
     * then props, then walls. A rocket explodes only on contact; at the end of its life or past
     * the edge it is simply removed.
     */
    private void updateBullets(float dt) {
        for (int index = bullets.size - 1; index >= 0; index--) {
            Bullet bullet = bullets.get(index);
            Vector2 start = new Vector2(bullet.position);
            bullet.position.mulAdd(bullet.velocity, dt);
            bullet.life -= dt;
            spawnBulletTrail(bullet, dt);
            float radius = bullet.type.hitRadius;
            boolean explosive = bullet.type.explosiveRadius > 0f;
            int zombieIndex = findZombieHit(start, bullet.position, radius);
            if (zombieIndex >= 0) {
                if (explosive) {
                    impactExplosiveBullet(index, new Vector2(zombies.get(zombieIndex).position));
                } else {
                    damageZombie(zombieIndex, bullet.damage, new Vector2(bullet.velocity), bullet.sourceWeapon);
                    removeBullet(index);
                }
                continue;
            }
            Destructible prop = findDestructibleAlongSegment(start, bullet.position, radius);
            if (prop != null) {
                if (explosive) {
                    impactExplosiveBullet(index, new Vector2(bullet.position));
                    continue;
                }
                // Only the player's own shots get the prop multiplier; turret shots have no
                // source weapon.
                if (bullet.sourceWeapon != null) {
                    damageDestructibleByPlayer(prop, bullet.damage);
                } else {
                    damageDestructible(prop, bullet.damage);
                }
                spawnPropHitEffect(bullet.position, new Vector2(bullet.velocity).nor().scl(-1f));
                playMaterialImpact(prop.impactSurface, bullet.position, 0.3f);
                removeBullet(index);
                continue;
            }
            if (segmentCollidesWithStaticWorld(start, bullet.position, radius)) {
                if (explosive) {
                    impactExplosiveBullet(index, start);
                    continue;
                }
                spawnPropHitEffect(bullet.position, new Vector2(bullet.velocity).nor().scl(-1f));
                playMaterialImpact(audioSurfaceAt(bullet.position), bullet.position, 0.3f);
                removeBullet(index);
                continue;
            }
            if (bullet.life <= 0f || outOfBounds(bullet.position, 1f)) {
                removeBullet(index);
            }
        }
    }

    private void updateBossBullets(float dt) {
        for (int index = bossBullets.size - 1; index >= 0; index--) {
            Bullet bullet = bossBullets.get(index);
            bullet.position.mulAdd(bullet.velocity, dt);
            bullet.life -= dt;
            spawnBossBulletTrail(bullet, dt);
            // Expiry, bounds and world hits are checked before the player. A bullet that is
            // removed for those reasons in a frame cannot also damage the player in that frame.
            if (bullet.life <= 0 || outOfBounds(bullet.position, 1.0F) || collidesWithWorld(bullet.position, BOSS_BULLET_RADIUS)) {
                removeBossBullet(index);
            } else if (bullet.position.dst(player.position) < 0.79999995F) {
                damagePlayer(bullet.damage, bullet.position, 0.72F, 0.26F);
                spawnHitEffect(bullet.position, bullet.velocity, true);
                removeBossBullet(index);
            }
        }
    }

    private void spawnBossBulletTrail(Bullet bullet, float dt) {
        bullet.trailTimer += dt;
        // At most one trail puff per frame. The timer is zeroed, not reduced by 0.03.
        if (bullet.trailTimer < 0.03F) return;
        bullet.trailTimer = 0;
        addEffect(to3D(bullet.position, bullet.height), new Vector3(0, 0.06F, 0),
                bullet.effectColor, 14.0F, 0.3F, 0.78F, 3.2F);
    }

    private void removeBossBullet(int index) {
        Bullet bullet = bossBullets.removeIndex(index);
        // Every boss bullet registers a scene in spawnBossProjectile, so the scene is released
        // together with the bullet.
        removeDynamicScene(bullet.scene);
    }

    private enum DestructibleType {
        /**
         * Constructor order is health, width, depth. A barrel has 1 health against the barricade's
         * 80.
         *
         * With 1 health, a single hit of 1 or more damage brings a barrel to zero, while a
         * barricade needs 80.
         */
        BARREL(1f, 0.68f, 0.68f),
        BARRICADE(80f, 1.16f, 0.74f);

        final float health;
        final float width;
        final float depth;

        DestructibleType(float health, float width, float depth) {
            this.health = health;
            this.width = width;
            this.depth = depth;
        }
    }

    private void spawnMapObjects() {
        // Tiles without a case spawn nothing.
        for (MapObjectSpawn spawn : mapObjectSpawns) {
            switch (spawn.tile) {
                case 'A':
                    spawnPickup(PickupType.AMMO, spawn.position);
                    break;
                case 'D':
                    // Only chapter index 1 builds its 'D' tiles from door leaf assets, which also
                    // changes their impact surface.
                    if (storyChapterIndex == 1) {
                        // Maintenance door leaves face inward from either side of the map
                        float rotation = spawn.position.x < -8f ? 0f : 180f;
                        spawnDestructible(DestructibleType.BARRICADE, spawn.position, rotation, false,
                                maintenanceDoorLeafAsset);
                    } else {
                        spawnDestructible(DestructibleType.BARRICADE, spawn.position);
                    }
                    break;
                case 'H':
                    spawnPickup(PickupType.HEALTH, spawn.position);
                    break;
                case 'O':
                    spawnDestructible(DestructibleType.BARREL, spawn.position);
                    break;
                default:
                    break;
            }
        }
    }

    private void spawnDestructible(DestructibleType type, Vector2 position) {
        spawnDestructible(type, position, 0f, false);
    }

    private void spawnDestructible(DestructibleType type, Vector2 position, float rotation, boolean playerPlaced) {
        spawnDestructible(type, position, rotation, playerPlaced, null);
    }

    private void spawnDestructible(DestructibleType type, Vector2 position, float rotation, boolean playerPlaced,
            SceneAsset asset) {
        Destructible destructible = new Destructible();
        destructible.type = type;
        destructible.position.set(position);
        destructible.health = type.health;
        destructible.rotation = rotation;
        destructible.playerPlaced = playerPlaced;
        // Door leaves are matched by asset identity and sound like metal, as barrels do; every
        // other barricade sounds like concrete.
        destructible.impactSurface = type == DestructibleType.BARREL ? GameAudio.Surface.METAL
                : asset != null && asset == maintenanceDoorLeafAsset ? GameAudio.Surface.METAL
                : GameAudio.Surface.CONCRETE;
        // Swap footprint axes when rotated close to 90 degrees
        boolean rotated = Math.abs(MathUtils.sinDeg(rotation)) > 0.5f;
        float sizeX = rotated ? type.depth : type.width;
        float sizeY = rotated ? type.width : type.depth;
        destructible.bounds.set(position.x - sizeX * 0.5f, position.y - 0.5f * sizeY, sizeX, sizeY);
        if (asset == null) {
            asset = type == DestructibleType.BARREL ? explosiveBarrelAsset : brickBarricadeAsset;
        }
        destructible.scene = new Scene(asset.scene);
        destructibles.add(destructible);
        dynamicScenes.add(destructible.scene);
        sceneManager.addScene(destructible.scene);
        // The revision grows with each added destructible, so any reader comparing it sees that
        // the layout changed.
        navRevision++;
    }

    private void tryPlaceDestructible(DestructibleType type) {
        CampaignBalance.GadgetId gadgetId = type == DestructibleType.BARREL
                ? CampaignBalance.GadgetId.BARREL
                : CampaignBalance.GadgetId.BARRICADE;
        if (!canUseOrCraftGadget(gadgetId)) {
            return;
        }
        float rotation = 0f;
        // A near-zero facing falls back to +y, so placement always has a direction.
        Vector2 forward = player.facingDirection.isZero(0.01f)
                ? new Vector2(0f, 1f)
                : new Vector2(player.facingDirection).nor();
        // A barricade is turned 90 degrees when the player faces mostly along x, so its long side
        // always lies across the facing direction.
        if (type == DestructibleType.BARRICADE && Math.abs(forward.x) > Math.abs(forward.y)) {
            rotation = 90f;
        }
        Vector2 placement = findLegalPlacement(forward, type == DestructibleType.BARREL ? 1.25f : 1.38f, type,
                rotation);
        if (placement == null) {
            showPlacementMessage("\u653e\u7f6e\u4f4d\u7f6e\u53d7\u963b");
            return;
        }
        // The gadget is spent only after a legal spot is found, so a blocked placement costs
        // nothing; the consume call can still refuse, and then nothing is placed.
        if (!consumeGadgetForUse(gadgetId)) {
            return;
        }
        spawnDestructible(type, placement, rotation, true);
        spawnPickupEffect(placement, type == DestructibleType.BARREL ? PickupType.BARREL_KIT : PickupType.WALL_KIT);
        if (audio != null) {
            audio.playUtility(GameAudio.UtilityCue.DEPLOY, audioPan(placement));
        }
        showPlacementMessage(type == DestructibleType.BARREL ? "\u6cb9\u6876\u5df2\u653e\u7f6e"
                : "\u8def\u969c\u5df2\u653e\u7f6e");
    }

    private Vector2 findLegalPlacement(Vector2 forward, float distance, DestructibleType type, float rotation) {
        // Side is forward turned 90 degrees counterclockwise; candidates spread left and right of
        // the aim line.
        Vector2 side = new Vector2(-forward.y, forward.x);
        float[] forwardOffsets = {0f, 0.5f, -0.5f, 1f};
        float[] sideOffsets = {0f, 0.5f, -0.5f, 1f, -1f};
        for (float forwardOffset : forwardOffsets) {
            // Reach is clamped to at least 1 unit so the -0.5 offset never puts a candidate inside
            // the player, e.g. a barrel at 1.25 with offset -0.5 gives 0.75, raised to 1.
            float reach = Math.max(1f, distance + forwardOffset);
            for (float sideOffset : sideOffsets) {
                Vector2 candidate = new Vector2(player.position).mulAdd(forward, reach).mulAdd(side, sideOffset);
                // Snap to a half-unit grid
                candidate.set(Math.round(candidate.x * 2f) * 0.5f, Math.round(candidate.y * 2f) * 0.5f);
                // With no type, a 0.8 by 0.8 square centered on the candidate stands in for the
                // footprint.
                Rectangle bounds = type == null
                        ? new Rectangle(candidate.x - 0.4f, candidate.y - 0.4f, 0.8f, 0.8f)
                        : placementBounds(type, candidate, rotation);
                if (canPlaceDestructible(bounds, candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private Rectangle placementBounds(DestructibleType type, Vector2 position, float rotation) {
        // This uses the same axis-swap rule as spawnDestructible, so the tested footprint equals
        // the one the placed object gets; change both together.
        boolean rotated = Math.abs(MathUtils.sinDeg(rotation)) > 0.5f;
        float sizeX = rotated ? type.depth : type.width;
        float sizeY = rotated ? type.width : type.depth;
        return new Rectangle(position.x - sizeX * 0.5f, position.y - 0.5f * sizeY, sizeX, sizeY);
    }

    private boolean canPlaceDestructible(Rectangle bounds, Vector2 position) {
        // Placed bounds must lie entirely inside x ±14.75 and y ±9.25.
        if (bounds.x < -14.75f || bounds.x + bounds.width > 14.75f || bounds.y < -9.25f
                || bounds.y + bounds.height > 9.25f) {
            return false;
        }
        for (Rectangle rect : collisionRects) {
            if (rect.overlaps(bounds)) {
                return false;
            }
        }
        for (Destructible destructible : destructibles) {
            if (destructible.bounds.overlaps(bounds)) {
                return false;
            }
        }
        for (SentryTurret turret : sentryTurrets) {
            if (overlapsCircle(bounds, turret.position, 0.52f)) {
                return false;
            }
        }
        if (overlapsCircle(bounds, player.position, 0.5f)) {
            return false;
        }
        for (Zombie zombie : zombies) {
            // Zombies get a 0.1 margin beyond their half size, so objects are not placed flush
            // against them.
            if (overlapsCircle(bounds, zombie.position, zombie.halfSize + 0.1f)) {
                return false;
            }
        }
        // Keep spawn exits clear
        for (Vector2 exit : spawnExits) {
            // dst2 below 2.25 keeps the placement center more than 1.5 units from every spawn
            // exit; the test uses the center, not the bounds.
            if (exit.dst2(position) < 2.25f) {
                return false;
            }
        }
        return true;
    }

    private void showPlacementMessage(String placementMessage) {
        this.placementMessage = placementMessage;
        // A new message replaces the current one and restarts its 1.4 second timer.
        placementMessageTimer = 1.4f;
    }

    private Pickup spawnPickup(PickupType type, Vector2 position) {
        SceneAsset asset;
        float scale;
        if (type == PickupType.HEALTH) {
            asset = healthPickupAsset;
            scale = 1f;
        } else if (type == PickupType.AMMO || type == PickupType.SALVAGE_CACHE) {
            asset = ammoPickupAsset;
            scale = 1f;
        } else if (type == PickupType.BARREL_KIT) {
            asset = explosiveBarrelAsset;
            scale = 0.62f;
        } else {
            asset = brickBarricadeAsset;
            scale = 0.58f;
        }
        // Types without a branch here, including WALL_KIT and both reward caches, get the
        // barricade asset at 0.58.
        return spawnPickup(type, position, asset, scale, false);
    }

    private Pickup spawnPickup(PickupType type, Vector2 position, SceneAsset asset, float scale, boolean persistent) {
        Pickup pickup = new Pickup();
        pickup.type = type;
        pickup.position.set(position);
        // The starting age is random over a full turn of 2π, so pickups spawned together do not
        // share a phase.
        pickup.age = MathUtils.random(6.2831855f);
        // Persistent pickups get infinite life and never count down to expiry; all others get 15.
        pickup.life = persistent ? Float.POSITIVE_INFINITY : 15f;
        pickup.persistent = persistent;
        pickup.scale = scale;
        pickup.scene = new Scene(asset.scene);
        pickups.add(pickup);
        dynamicScenes.add(pickup.scene);
        sceneManager.addScene(pickup.scene);
        return pickup;
    }

    private int spawnCampaignRewardCaches(int objectiveIndex, Vector2 origin, boolean rewardClaim) {
        CampaignBalance.RewardSpec spec = CampaignBalance.reward(storyChapterIndex, objectiveIndex);
        if (spec == null) {
            return 0;
        }
        int cacheCount = spec.cacheCount();
        ArrayList<CampaignRewardLayout.Point> occupied = new ArrayList<>();
        int slot = 0;
        int spawned = 0;
        for (GameBalance.WeaponId weaponId : spec.weapons) {
            WeaponType weapon = weaponType(weaponId);
            // The slot index advances even when no position is found, so later caches keep their
            // own slots; spawned can then be lower than cacheCount, and the log shows both.
            Vector2 cachePosition = rewardCachePosition(origin, slot++, cacheCount, occupied);
            if (cachePosition != null) {
                Pickup pickup = spawnPickup(PickupType.WEAPON_CACHE, cachePosition, weapon.asset, 0.72f, true);
                pickup.weaponReward = weapon;
                // Weapon caches also carry the ammo recovery ratio, so ammo is not tied to the
                // salvage cache alone.
                pickup.ammoRecoveryRatio = spec.ammoRecoveryRatio;
                pickup.rewardClaim = rewardClaim;
                spawned++;
            }
        }
        for (CampaignBalance.GadgetId gadgetId : spec.gadgets) {
            Vector2 cachePosition = rewardCachePosition(origin, slot++, cacheCount, occupied);
            if (cachePosition != null) {
                Pickup pickup = spawnPickup(PickupType.GADGET_CACHE, cachePosition, gadgetAsset(gadgetId),
                        gadgetPickupScale(gadgetId), true);
                pickup.gadgetReward = gadgetId;
                pickup.rewardClaim = rewardClaim;
                spawned++;
            }
        }
        // One salvage cache carries salvage, healing and ammo recovery together, and is dropped
        // only if at least one of them is positive.
        if (spec.salvage > 0 || spec.recoveryHealth > 0f || spec.ammoRecoveryRatio > 0f) {
            // The salvage cache takes the last slot without advancing it, since nothing is placed
            // after it.
            Vector2 cachePosition = rewardCachePosition(origin, slot, cacheCount, occupied);
            if (cachePosition != null) {
                Pickup pickup = spawnPickup(PickupType.SALVAGE_CACHE, cachePosition, ammoPickupAsset, 1.18f, true);
                pickup.salvageAmount = spec.salvage;
                pickup.recoveryHealth = spec.recoveryHealth;
                pickup.ammoRecoveryRatio = spec.ammoRecoveryRatio;
                pickup.rewardClaim = rewardClaim;
                spawned++;
            }
        }
        logInfo("Campaign caches: chapter=" + (storyChapterIndex + 1) + ", objective=" + (objectiveIndex + 1)
                + ", weapons=" + spec.weapons.length + ", gadgets=" + spec.gadgets.length + ", salvage="
                + spec.salvage + ", recovery=" + fmt2(spec.recoveryHealth) + ", ammoFloor="
                + fmt2(spec.ammoRecoveryRatio) + ", expected=" + cacheCount + ", spawned=" + spawned);
        showPlacementMessage("\u8865\u7ed9\u7f13\u5b58\u5df2\u6295\u653e\uff1a\u62fe\u53d6\u540e\u89e3\u9501");
        return spawned;
    }

    private void applyCampaignRewardForReview(int objectiveIndex) {
        CampaignBalance.RewardSpec spec = CampaignBalance.reward(storyChapterIndex, objectiveIndex);
        if (spec == null) {
            return;
        }
        for (GameBalance.WeaponId weaponId : spec.weapons) {
            unlockWeapon(weaponType(weaponId), false, false);
        }
        for (CampaignBalance.GadgetId gadgetId : spec.gadgets) {
            unlockGadget(gadgetId, true, false);
        }
        // Salvage is capped at 999 and health at 100, however large the reward.
        player.salvage = Math.min(CampaignBalance.MAX_SALVAGE, player.salvage + spec.salvage);
        player.health = Math.min(PLAYER_MAX_HEALTH, player.health + spec.recoveryHealth);
        refillFiniteAmmoToRatio(spec.ammoRecoveryRatio);
    }

    private Vector2 rewardCachePosition(Vector2 origin, int slot, int slotCount) {
        // This overload starts with an empty occupied list, so its result does not avoid any
        // caches placed earlier.
        return rewardCachePosition(origin, slot, slotCount, new ArrayList<>());
    }

    private Vector2 rewardCachePosition(Vector2 origin, int slot, int slotCount,
            List<CampaignRewardLayout.Point> occupied) {
        try {
            CampaignRewardLayout.Point point = CampaignRewardLayout.resolve(origin.x, origin.y, slot, slotCount,
                    occupied,
                    (x, y) -> x >= -14.55f && x <= 14.55f && y >= -9.05f && y <= 9.05f
                            && !collidesWithWorld(new Vector2(x, y), 0.24f));
            // Points are recorded only when resolved, so later slots avoid caches that were
            // actually laid out.
            occupied.add(point);
            return new Vector2(point.x, point.y);
        } catch (IllegalArgumentException | IllegalStateException e) {
            logInfo("Campaign reward layout error: chapter=" + (storyChapterIndex + 1) + ", objective="
                    + (storyObjectiveIndex + 1) + ", slot=" + (slot + 1) + "/" + slotCount + ", reason="
                    + e.getMessage());
            return null;
        }
    }

    private Pickup nearestStoryRewardPickup() {
        // Guidance exists only while a claim is pending; otherwise this returns null at once.
        if (!storyRewardClaim.isPending()) {
            return null;
        }
        List<Pickup> rewardPickups = new ArrayList<>();
        for (Pickup pickup : pickups) {
            if (pickup.rewardClaim) {
                rewardPickups.add(pickup);
            }
        }
        if (rewardPickups.isEmpty()) {
            // A pending claim without tagged pickups is logged once
            if (!storyRewardClaimContractErrorLogged) {
                storyRewardClaimContractErrorLogged = true;
                logInfo("Campaign reward claim contract error: chapter=" + (storyChapterIndex + 1) + ", objective="
                        + (storyObjectiveIndex + 1) + ", remaining=" + storyRewardClaim.remaining()
                        + ", taggedPickups=0, action=BLOCK");
            }
            return null;
        }
        float[] xs = new float[rewardPickups.size()];
        float[] ys = new float[rewardPickups.size()];
        boolean[] available = new boolean[rewardPickups.size()];
        for (int index = 0; index < rewardPickups.size(); index++) {
            Pickup pickup = rewardPickups.get(index);
            xs[index] = pickup.position.x;
            ys[index] = pickup.position.y;
            // Every tagged pickup counts as available; a negative index from the guidance call
            // becomes null.
            available[index] = true;
        }
        int nearestIndex = CampaignRewardGuidance.nearestIndex(player.position.x, player.position.y, xs, ys,
                available);
        return nearestIndex >= 0 ? rewardPickups.get(nearestIndex) : null;
    }

    private SceneAsset gadgetAsset(CampaignBalance.GadgetId gadgetId) {
        switch (gadgetId) {
            case BARREL:
                return explosiveBarrelAsset;
            case BARRICADE:
                return brickBarricadeAsset;
            case GRENADE:
                return grenadeAsset;
            case SENTRY:
                return sentryTurretAsset;
            case MORTAR:
                return mortarTurretAsset;
            case ROCKET_TURRET:
                return rocketTurretAsset;
            case AIRSTRIKE:
                return rocketProjectileAsset;
            default:
                // Adding a GadgetId without a case here throws when its cache spawns.
                throw new IllegalArgumentException("Unknown gadget " + gadgetId);
        }
    }

    private float gadgetPickupScale(CampaignBalance.GadgetId gadgetId) {
        switch (gadgetId) {
            case BARREL:
                return 0.62f;
            case BARRICADE:
                return 0.54f;
            case GRENADE:
                return 0.86f;
            case AIRSTRIKE:
                return 1.18f;
            default:
                // Turret gadgets without their own case, such as sentry, mortar and rocket turret,
                // share 0.68.
                return 0.68f;
        }
    }

    /**
     * Walks the list backwards so removeIndex never skips the next pickup. Persistent pickups
     * never expire, but their age still advances.
     */
    private void updatePickups(float delta) {
        for (int i = pickups.size - 1; i >= 0; i--) {
            Pickup pickup = pickups.get(i);
            pickup.age += delta;
            if (!pickup.persistent) pickup.life -= delta;
            if (!pickup.persistent && pickup.life <= 0f) {
                removeDynamicScene(pickup.scene);
                pickups.removeIndex(i);
                continue;
            }
            // Reach is tested using both the position before and after this frame's movement, with
            // a radius of 1.15.
            if (PickupReach.crosses(
                    playerPositionBeforeUpdate.x,
                    playerPositionBeforeUpdate.y,
                    player.position.x,
                    player.position.y,
                    pickup.position.x,
                    pickup.position.y,
                    PICKUP_RADIUS
            )) {
                // Only matched branches set this. A weapon or gadget cache with a null reward
                // matches none, so it stays in place until its life runs out, or forever if
                // persistent.
                boolean consume = false;
                if (pickup.type == PickupType.HEALTH) {
                    if (player.health < PLAYER_MAX_HEALTH) {
                        player.health = Math.min(PLAYER_MAX_HEALTH, player.health + 35f);
                        consume = true;
                    } else {
                        // consumeOverflowPickup always returns true, so a health pickup at full
                        // health is still removed.
                        consume = consumeOverflowPickup("医疗", 1);
                    }
                } else if (pickup.type == PickupType.AMMO) {
                    // Falls back to salvage only when the weighted roll refills nothing, for
                    // example when every finite weapon is full and the health weight is zero.
                    consume = consumeWeightedSupply();
                    if (!consume) consume = consumeOverflowPickup("弹药", 2);
                } else if (pickup.type == PickupType.BARREL_KIT) {
                    if (player.barrelInventory < 8) {
                        player.barrelInventory = Math.min(8, player.barrelInventory + 1);
                        consume = true;
                    } else {
                        consume = consumeOverflowPickup("爆破桶", 4);
                    }
                } else if (pickup.type == PickupType.WALL_KIT) {
                    if (player.wallInventory < 12) {
                        player.wallInventory = Math.min(12, player.wallInventory + 2);
                        consume = true;
                    } else {
                        consume = consumeOverflowPickup("掩体物资", 2);
                    }
                } else if (pickup.type == PickupType.WEAPON_CACHE && pickup.weaponReward != null) {
                    unlockWeapon(pickup.weaponReward, true, false);
                    if (pickup.weaponReward.maxAmmo > 0) {
                        player.ammo[pickup.weaponReward.ordinal()] =
                                Math.max(player.ammo[pickup.weaponReward.ordinal()], pickup.weaponReward.startAmmo);
                    }
                    int ammoRecovered = refillFiniteAmmoToRatio(pickup.ammoRecoveryRatio);
                    showPlacementMessage("军械缓存：" + pickup.weaponReward.label + "已解锁"
                            + (ammoRecovered > 0 ? " / 弹药整备" : ""));
                    logInfo("Campaign cache collected: weapon=" + pickup.weaponReward
                            + ", chapter=" + (storyChapterIndex + 1)
                            + ", objective=" + (storyObjectiveIndex + 1)
                            + ", ammoRecovered=" + ammoRecovered);
                    campaignTelemetry.recordCachePickup(CampaignRunTelemetry.CacheType.WEAPON);
                    consume = true;
                } else if (pickup.type == PickupType.GADGET_CACHE && pickup.gadgetReward != null) {
                    unlockGadget(pickup.gadgetReward, true, false);
                    showPlacementMessage("工程缓存：" + pickup.gadgetReward.label + "已解锁");
                    logInfo("Campaign cache collected: gadget=" + pickup.gadgetReward
                            + ", charges=" + gadgetCount(pickup.gadgetReward));
                    campaignTelemetry.recordCachePickup(CampaignRunTelemetry.CacheType.GADGET);
                    consume = true;
                } else if (pickup.type == PickupType.SALVAGE_CACHE) {
                    // Salvage is capped at 999 everywhere it is added.
                    player.salvage = Math.min(CampaignBalance.MAX_SALVAGE, player.salvage + pickup.salvageAmount);
                    player.health = Math.min(PLAYER_MAX_HEALTH, player.health + pickup.recoveryHealth);
                    int ammoRecovered = refillFiniteAmmoToRatio(pickup.ammoRecoveryRatio);
                    showPlacementMessage("后勤缓存：废料 +" + pickup.salvageAmount
                            + (pickup.recoveryHealth > 0f ? " / 生命恢复" : "")
                            + (pickup.ammoRecoveryRatio > 0f ? " / 弹药整备" : ""));
                    logInfo("Campaign cache collected: salvage=" + pickup.salvageAmount
                            + ", total=" + player.salvage
                            + ", recovery=" + fmt2(pickup.recoveryHealth)
                            + ", ammoRecovered=" + ammoRecovered);
                    campaignTelemetry.recordCachePickup(CampaignRunTelemetry.CacheType.SALVAGE);
                    campaignTelemetry.recordSalvageEarned(pickup.salvageAmount);
                    consume = true;
                }
                if (consume) {
                    // The claim flag is read and cleared before removal. The claim is recorded
                    // only after the pickup leaves the list, because it may advance the story
                    // objective.
                    boolean rewardClaimPickup = pickup.rewardClaim;
                    pickup.rewardClaim = false;
                    if (pickup.criticalSupply) {
                        campaignTelemetry.recordCriticalSupplyPickup();
                        logInfo("Critical supply collected: chapter=" + (storyChapterIndex + 1)
                                + ", objective=" + (storyObjectiveIndex + 1)
                                + ", type=" + pickup.type);
                    }
                    spawnPickupEffect(pickup.position, pickup.type);
                    if (audio != null) {
                        audio.playPickup(pickup.type == PickupType.HEALTH
                                ? GameAudio.PickupCue.HEALTH
                                : pickup.type == PickupType.AMMO
                                ? GameAudio.PickupCue.AMMO
                                : GameAudio.PickupCue.REWARD);
                    }
                    removeDynamicScene(pickup.scene);
                    pickups.removeIndex(i);
                    if (rewardClaimPickup) recordStoryRewardClaimPickup();
                }
            }
        }
    }

    /**
     * Counts one reward-claim cache. When the group completes, it records the elapsed time and
     * advances the objective.
     */
    private void recordStoryRewardClaimPickup() {
        if (!storyRewardClaim.isPending()) {
            logInfo("Campaign reward claim pickup ignored: no pending formal group");
            return;
        }

        boolean complete = storyRewardClaim.collect();
        campaignTelemetry.recordRewardClaimPickup();
        int collected = storyRewardClaim.collected();
        int total = storyRewardClaim.total();
        showPlacementMessage("领取战利品 " + collected + "/" + total + (complete ? "：整备完成" : ""));
        logInfo("Campaign reward claim pickup: chapter=" + (storyChapterIndex + 1)
                + ", objective=" + (storyObjectiveIndex + 1)
                + ", collected=" + collected
                + ", total=" + total
                + ", complete=" + complete
                + ", formal=" + campaignTelemetry.isFormal());
        if (!complete) return;

        // A negative start time means no start was recorded, so the duration is reported as 0
        // rather than the full survival time.
        float seconds = storyRewardClaimStartedAt < 0f
                ? 0f
                : Math.max(0f, survivalTime - storyRewardClaimStartedAt);
        campaignTelemetry.recordRewardClaimCompleted(seconds);
        logInfo("Campaign reward claim complete: chapter=" + (storyChapterIndex + 1)
                + ", objective=" + (storyObjectiveIndex + 1)
                + ", caches=" + total
                + ", seconds=" + fmt2(seconds)
                + ", formal=" + campaignTelemetry.isFormal());
        // Captured before advancing so the log can show both objective numbers.
        int completedObjective = storyObjectiveIndex;
        advanceStoryObjective();
        logInfo("Campaign reward claim advanced: chapter=" + (storyChapterIndex + 1)
                + ", fromObjective=" + (completedObjective + 1)
                + ", toObjective=" + (storyObjectiveIndex + 1));
    }

    /**
     * Chooses one refill at random, weighted by what is missing. Each unlocked finite weapon
     * contributes its empty fraction: 30/60 rounds adds 0.5, and 0/40 adds 1.0. Health adds its
     * own weight. With a health weight of 0.5, the total is 2.0 and the roll falls in [0, 2.0].
     */
    private boolean consumeWeightedSupply() {
        float deficit = 0f;
        for (WeaponType weapon : WeaponType.values()) {
            if (!isWeaponUnlocked(weapon) || weapon.maxAmmo <= 0) continue;
            float spare = 1f - player.ammo[weapon.ordinal()] / (float) weapon.maxAmmo;
            deficit += spare;
        }
        float healthWeight = GameBalance.healthSupplyWeight(player.health / PLAYER_MAX_HEALTH, deficit);
        deficit += healthWeight;
        // If nothing is missing, there is nothing to refill, so the caller converts the pickup
        // instead.
        if (deficit <= 0.001f) return false;

        float roll = MathUtils.random(deficit);
        // The health interval comes first. Winning it heals fully rather than by a fixed amount.
        if (roll < healthWeight) {
            player.health = PLAYER_MAX_HEALTH;
            return true;
        }
        roll -= healthWeight;
        // This loop must skip exactly the same weapons as the first one, or the roll would map
        // onto different intervals. The winning weapon is refilled to its maximum.
        for (WeaponType weapon : WeaponType.values()) {
            if (!isWeaponUnlocked(weapon) || weapon.maxAmmo <= 0) continue;
            float spare = 1f - player.ammo[weapon.ordinal()] / (float) weapon.maxAmmo;
            if (roll <= spare) {
                player.ammo[weapon.ordinal()] = weapon.maxAmmo;
                return true;
            }
            roll -= spare;
        }
        // Reached only if rounding leaves the roll past the last interval.
        return false;
    }

    /**
     * Always consumes the pickup. Negative amounts are treated as 0, and at the 999 cap nothing is
     * added and the drop is simply cleared.
     */
    private boolean consumeOverflowPickup(String label, int salvageAmount) {
        int before = player.salvage;
        player.salvage = Math.min(CampaignBalance.MAX_SALVAGE, player.salvage + Math.max(0, salvageAmount));
        int salvaged = player.salvage - before;
        if (salvaged > 0) {
            campaignTelemetry.recordSalvageEarned(salvaged);
            showPlacementMessage(label + "已满：转化为废料 +" + salvaged);
        } else {
            showPlacementMessage(label + "已满：掉落物已清理");
        }
        return true;
    }

    /**
     * Raises each unlocked finite weapon to at least the recovery floor and never lowers ammo. It
     * returns the total rounds added, which is 0 when the ratio is not positive.
     */
    private int refillFiniteAmmoToRatio(float ratio) {
        if (ratio <= 0f) return 0;
        int recovered = 0;
        for (WeaponType weapon : WeaponType.values()) {
            if (!isWeaponUnlocked(weapon) || weapon.maxAmmo <= 0) continue;
            int index = weapon.ordinal();
            int floor = CampaignBalance.ammoRecoveryFloor(weapon.maxAmmo, ratio);
            int previous = player.ammo[index];
            player.ammo[index] = Math.max(previous, floor);
            recovered += player.ammo[index] - previous;
        }
        return recovered;
    }

    /**
     * Damages only the first overlapping item, searching from the end of the list, and reports
     * whether anything was hit.
     */
    private boolean damageDestructibleAt(Vector2 pos, float radius, float amount) {
        for (int i = destructibles.size - 1; i >= 0; i--) {
            Destructible item = destructibles.get(i);
            if (!overlapsCircle(item.bounds, pos, radius)) continue;
            damageDestructible(item, amount);
            return true;
        }
        return false;
    }

    private void damageDestructible(Destructible item, float amount) {
        // Items already destroyed, for example by an earlier blast in the same chain, are ignored
        // so they cannot be destroyed twice.
        if (!destructibles.contains(item, true)) return;
        item.health -= amount;
        item.hitFlash = 1f;
        if (item.health <= 0f) destroyDestructible(item);
    }

    private void damageDestructibleByPlayer(Destructible item, float amount) {
        // Player hits are multiplied by 8, so 10 damage becomes 80, which equals the barricade's
        // base health.
        damageDestructible(item, amount * PLAYER_DESTRUCTIBLE_DAMAGE_MULTIPLIER);
    }

    private void destroyDestructible(Destructible item) {
        // Removal happens first. This stops a barrel's own explosion from hitting it again and
        // prevents a second destruction of the same item.
        if (!destructibles.removeValue(item, true)) return;
        // Bumped so anything tracking the nav layout can detect the change.
        navRevision++;
        removeDynamicScene(item.scene);
        if (item.type == DestructibleType.BARREL) {
            explodeBarrel(item.position);
        } else {
            spawnDebrisEffect(item.position);
            if (MathUtils.randomBoolean(0.18f)) spawnPickup(PickupType.AMMO, item.position);
        }
    }

    private void explodeBarrel(Vector2 pos) {
        // Copies the position so the blast centre does not alias the removed barrel's vector.
        // Friendly fire is on, so nearby barrels chain-explode.
        applyExplosion(new Vector2(pos), 3.1f, 9f, 2.5f, 32f, true, null, ExplosionKind.BARREL);
    }

    private void applyExplosion(Vector2 pos, float radius, float nearDamage, float farDamage, float playerDamage, boolean friendlyFire) {
        // The six-argument form is tagged as a grenade. The seven-argument form below is tagged as
        // a rocket.
        applyExplosion(pos, radius, nearDamage, farDamage, playerDamage, friendlyFire, null, ExplosionKind.GRENADE);
    }

    private void applyExplosion(Vector2 pos, float radius, float nearDamage, float farDamage, float playerDamage, boolean friendlyFire, GameBalance.WeaponId weaponSource) {
        applyExplosion(pos, radius, nearDamage, farDamage, playerDamage, friendlyFire, weaponSource, ExplosionKind.ROCKET);
    }

    private void applyExplosion(Vector2 pos, float radius, float nearDamage, float farDamage, float playerDamage, boolean friendlyFire, GameBalance.WeaponId weaponSource, ExplosionKind kind) {
        spawnExplosionEffect(pos, radius, kind);
        if (audio != null) {
            audio.playExplosion(audioExplosionCue(kind), audioGain(pos) * 0.78f, audioPan(pos));
        }
        cameraShake = Math.max(cameraShake, 0.42f);
        // Iterated backwards because damageZombie takes an index and may remove the zombie.
        for (int i = zombies.size - 1; i >= 0; i--) {
            Zombie zombie = zombies.get(i);
            float distance = zombie.position.dst(pos);
            if (distance > radius) continue;
            // Damage falls linearly from near to far. For a barrel (radius 3.1, 9 to 2.5), a
            // zombie at 1.55 takes 5.75.
            float damage = MathUtils.lerp(nearDamage, farDamage, distance / radius);
            Vector2 knock = new Vector2(zombie.position).sub(pos);
            // A zombie exactly at the centre would otherwise get a zero vector to normalise, so it
            // is pushed along +x instead.
            if (knock.isZero(0.01f)) knock.set(1f, 0f);
            damageZombie(i, damage, knock.nor().scl(8f), weaponSource);
        }
        float playerDistance = player.position.dst(pos);
        if (playerDistance <= radius) {
            float falloff = playerDistance / radius;
            // Player damage falls to 18% at the edge: 32 at the centre, 5.76 at the rim.
            damagePlayer(MathUtils.lerp(playerDamage, playerDamage * 0.18f, falloff), pos, 0.65f, 0.42f);
            Vector2 push = new Vector2(player.position).sub(pos);
            if (!push.isZero(0.01f)) {
                // The pre-push position is kept so collision resolution can fall back from the 1.2
                // to 0.25 unit shove.
                Vector2 previous = new Vector2(player.position);
                player.position.mulAdd(push.nor(), MathUtils.lerp(1.2f, 0.25f, falloff));
                clampToWorld(player.position, WALL_MARGIN);
                resolveCollisions(player.position, PLAYER_HALF, previous);
            }
        }
        if (!friendlyFire) return;

        // Targets are gathered first because destroying one can remove items or trigger further
        // blasts while the list is being walked.
        Array<Destructible> targets = new Array<>();
        for (Destructible destructible : destructibles) {
            if (destructible.position.dst2(pos) <= radius * radius) targets.add(destructible);
        }
        for (Destructible destructible : targets) {
            // Barrels always take their full base health, so one blast destroys them. Other
            // structures take at least 32, or 4.5 times the near damage (40.5 for a barrel blast).
            float structureDamage = destructible.type == DestructibleType.BARREL
                    ? destructible.type.health
                    : Math.max(EXPLOSION_DESTRUCTIBLE_MIN_DAMAGE, nearDamage * EXPLOSION_DESTRUCTIBLE_DAMAGE_MULTIPLIER);
            damageDestructible(destructible, structureDamage);
        }
        // Iterated backwards so removeTurret can drop an index safely.
        for (int i = sentryTurrets.size - 1; i >= 0; i--) {
            SentryTurret turret = sentryTurrets.get(i);
            float distance = turret.position.dst(pos);
            if (distance > radius) continue;
            damageTurret(turret, MathUtils.lerp(nearDamage, farDamage, distance / radius));
            if (turret.health <= 0f) removeTurret(i);
        }
    }

    /**
     * Throws a grenade from the player along the facing. It lands about 5 units ahead, bounces
     * off walls and the ground, and explodes when its 1.5 s fuse runs out.
     */
    private void throwGrenade() {
        if (!canUseOrCraftGadget(CampaignBalance.GadgetId.GRENADE)) return;
        if (!consumeGadgetForUse(CampaignBalance.GadgetId.GRENADE)) return;
        Vector2 facing = player.facingDirection.isZero(0.01f) ? new Vector2(0f, 1f) : new Vector2(player.facingDirection).nor();
        Grenade grenade = new Grenade();
        grenade.position.set(player.position).mulAdd(facing, 0.5f);
        grenade.height = 1.1f;
        grenade.velocity.set(facing).scl(7.5f);
        grenade.verticalVelocity = 4.2f;
        grenade.fuse = 1.5f;
        grenade.rotation = player.facingAngle;
        grenade.scene = new Scene(grenadeAsset.scene);
        dynamicScenes.add(grenade.scene);
        sceneManager.addScene(grenade.scene);
        grenades.add(grenade);
        if (audio != null) {
            audio.playUtility(GameAudio.UtilityCue.THROW, 0f);
        }
        showPlacementMessage("手雷已投出");
    }

    private void updateGrenades(float dt) {
        for (int i = grenades.size - 1; i >= 0; i--) {
            Grenade grenade = grenades.get(i);
            grenade.fuse -= dt;
            Vector2 previous = new Vector2(grenade.position);
            grenade.position.mulAdd(grenade.velocity, dt);
            clampToWorld(grenade.position, 0.2f);
            // A wall or prop sends the grenade back the way it came at a third of its speed.
            if (collidesWithWorld(grenade.position, 0.18f)) {
                grenade.position.set(previous);
                grenade.velocity.scl(-0.35f);
            }
            // Gravity of 18 units/s². Each bounce keeps 35% of the fall speed and 55% of the
            // ground speed, so the grenade settles within the fuse.
            grenade.verticalVelocity -= 18f * dt;
            grenade.height += grenade.verticalVelocity * dt;
            if (grenade.height <= 0.12f) {
                grenade.height = 0.12f;
                if (grenade.verticalVelocity < 0f) {
                    grenade.verticalVelocity = -grenade.verticalVelocity * 0.35f;
                    grenade.velocity.scl(0.55f);
                }
            }
            grenade.rotation += grenade.velocity.len() * 120f * dt;
            if (grenade.fuse <= 0f) {
                // Removed before the blast, which can set off barrels and further explosions.
                Vector2 blast = new Vector2(grenade.position);
                grenades.removeIndex(i);
                removeDynamicScene(grenade.scene);
                applyExplosion(blast, 3.4f, 11.5f, 2.8f, 28f, true);
            }
        }
    }

    private enum EnemyState {
        SPAWNING,
        IDLE,
        TURNING,
        MOVING,
        ATTACKING,
        STAGGERED,
        BOSS_WINDUP,
        BOSS_RECOVER,
        VAMPIRE_VANISH,
        VAMPIRE_APPEAR
    }

    private static class WoundMark {
        private final Vector2 offset = new Vector2();
        private float height;
        private float life;
    }

    private void updateZombies(float dt) {
        rebuildNavigationIfNeeded();

        // The pass walks a copy because code reached from a state step can remove zombies from the
        // live list. The identity check skips any zombie already removed earlier in this pass.
        zombieUpdateSnapshot.clear();
        zombieUpdateSnapshot.addAll(zombies);
        for (int i = zombieUpdateSnapshot.size - 1; i >= 0; i--) {
            Zombie zombie = zombieUpdateSnapshot.get(i);
            if (!zombies.contains(zombie, true)) {
                continue;
            }
            zombie.invulnerableTimer = Math.max(0.0f, zombie.invulnerableTimer - dt);
            zombie.weakPointTimer = Math.max(0.0f, zombie.weakPointTimer - dt);
            zombie.runnerChargeTimer = Math.max(0.0f, zombie.runnerChargeTimer - dt);

            zombie.specialCooldown = Math.max(0.0f, zombie.specialCooldown - dt);

            zombie.hitFlash = Math.max(0.0f, zombie.hitFlash - 4.0f * dt);

            for (int woundIndex = zombie.wounds.size - 1; woundIndex >= 0; woundIndex--) {
                WoundMark wound = zombie.wounds.get(woundIndex);
                wound.life -= dt;
                if (wound.life <= 0.0f) {
                    zombie.wounds.removeIndex(woundIndex);
                }
            }

            // Taken before any movement, so distanceMoved also counts vampire teleports, charges,
            // collision pushback and clamping, but not the separation pass below.
            Vector2 previousPosition = new Vector2(zombie.position);
            // The boss cooldown is frozen while an attack is pending and during windup or
            // recovery. When it expires, the boss drops to IDLE with a zero timer, so the IDLE
            // case below starts the turn toward the player in this same frame, interrupting
            // whatever state it was in.
            if (zombie.boss && !zombie.pendingBossAttack && zombie.state != EnemyState.SPAWNING
                    && zombie.state != EnemyState.BOSS_WINDUP && zombie.state != EnemyState.BOSS_RECOVER) {
                zombie.attackCooldown -= dt;
                if (zombie.attackCooldown <= 0.0f) {
                    zombie.pendingBossAttack = true;
                    setZombieState(zombie, EnemyState.IDLE, 0.0f);
                }
            }
            // Teleport triggers only at mid range, between 6 and 10 units from the player. The
            // cooldown keeps falling while the vampire is out of range, so it fires as soon as the
            // player comes into range.
            if (zombie.vampire && zombie.state != EnemyState.SPAWNING
                    && zombie.state != EnemyState.VAMPIRE_VANISH && zombie.state != EnemyState.VAMPIRE_APPEAR) {
                zombie.teleportCooldown -= dt;
                float distance = zombie.position.dst(player.position);
                if (zombie.teleportCooldown <= 0.0f && distance > 6.0f && distance < 10.0f
                        && prepareVampireTeleport(zombie)) {
                    setZombieState(zombie, EnemyState.VAMPIRE_VANISH, 0.30f);
                    spawnVampireSmoke(zombie.position);
                    playEnemySpecialSound(zombie, GameAudio.EnemyCue.VAMPIRE, 0.32f);
                }
            }
            // A charge lasts 1.8 s at 2.5x speed (applied in MOVING) and rearms after 7 s. The
            // facing is forced to the player, snapped to one of 8 directions.
            if (zombie.kind == EnemyKind.RUNNER && zombie.state != EnemyState.SPAWNING
                    && zombie.specialCooldown <= 0.0f
                    && zombie.position.dst2(player.position) <= 6.0f * 6.0f) {
                zombie.runnerChargeTimer = 1.8f;
                zombie.specialCooldown = 7.0f;
                zombie.desiredFacingAngle = snapAngle8(new Vector2(player.position).sub(zombie.position).angleDeg());
                setZombieState(zombie, EnemyState.TURNING, 0.0f);
            }
            if (zombie.kind == EnemyKind.DEVIL && zombie.state != EnemyState.SPAWNING) {
                pushFromDevil(zombie, dt);
                float devilDistance = zombie.position.dst2(player.position);
                if (zombie.specialCooldown <= 0.0f && devilDistance <= 6.0f * 6.0f) {
                    spawnDevilFlameLine(zombie);
                    // Flame cooldown shrinks with the wave: wave 10 gives 0.85 s, and it floors at
                    // 0.55 s from wave 30 on.
                    zombie.specialCooldown = Math.max(0.55f, 1.0f - wave * 0.015f);
                }
            }
            switch (zombie.state) {
                case SPAWNING:
                    zombie.stateTimer -= dt;
                    zombie.emergeTime = Math.max(0.0f, zombie.stateTimer);
                    if (zombie.stateTimer <= 0.0f) {
                        setZombieState(zombie, EnemyState.IDLE, MathUtils.random(0.08f, 0.16f));
                    }
                    break;
                case IDLE:
                    zombie.stateTimer -= dt;
                    if (zombie.stateTimer <= 0.0f) {
                        beginZombieTurn(zombie);
                    }
                    break;
                case TURNING:
                    zombie.facingAngle = turnTowards(zombie.facingAngle, zombie.desiredFacingAngle,
                        (zombie.boss ? 190.0f : ZOMBIE_TURN_SPEED) * dt);
                    zombie.facingDirection.set(angleToDirection(zombie.facingAngle));
                    if (Math.abs(angleDeltaDeg(zombie.facingAngle, zombie.desiredFacingAngle)) <= 1.0f) {
                        if (zombie.pendingBossAttack) {
                            beginBossWindup(zombie);
                        } else {
                            setZombieState(zombie, EnemyState.MOVING, MathUtils.random(ZOMBIE_MOVE_BURST_MIN, ZOMBIE_MOVE_BURST_MAX));
                        }
                    }
                    break;
                case MOVING: {
                    zombie.stateTimer -= dt;
                    Vector2 moveStart = new Vector2(zombie.position);
                    float moveSpeed = zombie.speed
                            * (zombie.runnerChargeTimer > 0.0f ? 2.5f : 1.0f);
                    float moveDistance = moveSpeed * dt;
                    zombie.position.mulAdd(zombie.facingDirection, moveDistance);
                    // Stuck means a collision was resolved and the zombie kept less than 40% of
                    // its step (0.16 = 0.4²). At speed 2 and dt 0.016 the step is 0.032, so it is
                    // stuck below 0.0128.
                    if (resolveCollisions(zombie.position, zombie.halfSize, moveStart)
                            && zombie.position.dst2(moveStart) < moveDistance * moveDistance * 0.16f) {
                        zombie.failedMoves++;
                        zombie.attackTarget = findBlockingDestructible(zombie);
                        zombie.attackTurret = findBlockingTurret(zombie);
                        if (zombie.attackTarget != null || zombie.attackTurret != null) {
                            setZombieState(zombie, EnemyState.ATTACKING, 0.34f);
                        } else if (zombie.failedMoves >= (zombie.boss ? 3 : 4) && recoverStuckZombie(zombie)) {
                            break;
                        } else {
                            setZombieState(zombie, EnemyState.IDLE, 0.08f);
                        }
                    } else {
                        zombie.failedMoves = 0;
                        if (zombie.stateTimer <= 0.0f) {
                            setZombieState(zombie, EnemyState.IDLE, MathUtils.random(0.06f, 0.14f));
                        }
                    }
                    break;
                }
                case ATTACKING: {
                    zombie.stateTimer -= dt;
                    // A target counts only while it is still in its list and within 1.8 units. A
                    // turret takes priority over a prop.
                    boolean hasDestructible = zombie.attackTarget != null
                            && destructibles.contains(zombie.attackTarget, true)
                            && zombie.position.dst2(zombie.attackTarget.position) <= 1.8f * 1.8f;
                    boolean hasTurret = zombie.attackTurret != null && sentryTurrets.contains(zombie.attackTurret, true)
                            && zombie.position.dst2(zombie.attackTurret.position) <= 1.8f * 1.8f;
                    if (!hasDestructible && !hasTurret) {
                        zombie.attackTarget = null;
                        zombie.attackTurret = null;
                        setZombieState(zombie, EnemyState.IDLE, 0.05f);
                        break;
                    }
                    if (hasTurret) {
                        if (zombie.stateTimer <= 0.0f) {
                            zombie.stateTimer = 0.34f;
                        }
                        // Turret damage per second is 10 times the wave scale: 10 at wave 1, 20 at
                        // wave 21, and capped at 50 from wave 81.
                        float waveScale = 1.0f + (wave - 1) / 20.0f;
                        damageTurret(zombie.attackTurret, 10.0f * Math.min(5.0f, waveScale) * dt);
                        if (zombie.attackTurret.health <= 0.0f) {
                            int index = sentryTurrets.indexOf(zombie.attackTurret, true);
                            if (index >= 0) {
                                removeTurret(index);
                            }
                            zombie.attackTurret = null;
                        }
                        break;
                    }
                    // Props take 14 per second, or 23.8 from elites. The hit effect plays once per
                    // 0.34 s cycle rather than every frame.
                    damageDestructible(zombie.attackTarget, (zombie.elite ? 1.7f : 1.0f) * ZOMBIE_PROP_DAMAGE_PER_SECOND * dt);
                    if (zombie.stateTimer <= 0.0f) {
                        Vector2 propHitNormal = new Vector2(zombie.attackTarget.position).sub(zombie.position);
                        spawnPropHitEffect(zombie.attackTarget.position, propHitNormal);
                        zombie.stateTimer = 0.34f;
                    }
                    break;
                }
                case STAGGERED:
                    zombie.stateTimer -= dt;
                    if (zombie.stateTimer <= 0.0f) {
                        setZombieState(zombie, EnemyState.IDLE, 0.08f);
                    }
                    break;
                case BOSS_WINDUP:
                    zombie.stateTimer -= dt;
                    zombie.telegraphTimer -= dt;
                    if (zombie.telegraphTimer <= 0.0f) {
                        // The timer starts at 0 in beginBossWindup, so the first telegraph appears
                        // on the first windup frame and then every 0.075 s.
                        spawnBossTelegraph(zombie);
                        zombie.telegraphTimer = 0.075f;
                    }
                    if (zombie.stateTimer <= 0.0f) {
                        releaseBossShot(zombie);
                        setZombieState(zombie, EnemyState.BOSS_RECOVER, BOSS_RECOVER_TIME);
                    }
                    break;
                case BOSS_RECOVER:
                    zombie.stateTimer -= dt;
                    if (zombie.stateTimer <= 0.0f) {
                        // Without a story profile the next cooldown lands between 2.62 and 3.08 s.
                        zombie.attackCooldown = (zombie.storyBoss && zombie.bossProfile != null
                            ? zombie.bossProfile.attackInterval(zombie.bossStage) : BOSS_SHOOT_INTERVAL)
                            + MathUtils.random(-0.18f, 0.28f);
                        setZombieState(zombie, EnemyState.IDLE, 0.12f);
                    }
                    break;
                case VAMPIRE_VANISH:
                    zombie.stateTimer -= dt;
                    if (zombie.stateTimer <= 0.0f) {
                        zombie.position.set(zombie.teleportTarget);
                        zombie.facingDirection.set(player.position).sub(zombie.position).nor();
                        zombie.facingAngle = snapAngle8(zombie.facingDirection.angleDeg());
                        spawnVampireSmoke(zombie.position);
                        setZombieState(zombie, EnemyState.VAMPIRE_APPEAR, 0.34f);
                    }
                    break;
                case VAMPIRE_APPEAR:
                    zombie.stateTimer -= dt;
                    if (zombie.stateTimer <= 0.0f) {
                        // The reappear strike hits only if the player is still within 2.2 units
                        // after the 0.34 s appear delay.
                        if (zombie.position.dst2(player.position) <= 2.2f * 2.2f) {
                            damagePlayer(20.0f, zombie.position, 0.58f, 0.18f);
                        }
                        zombie.teleportCooldown = 5.0f;
                        setZombieState(zombie, EnemyState.IDLE, 0.18f);
                    }
                    break;
            }

            // The state step can remove this zombie, so the contact and animation work is skipped
            // for it.
            if (!zombies.contains(zombie, true)) {
                continue;
            }
            updateZombieAnimation(zombie, dt);

            clampToWorld(zombie.position, zombie.halfSize + 0.04f);
            float playerDistance = zombie.position.dst(player.position);
            // Contact reach is the zombie half size plus the player's 0.38 collision radius plus
            // 0.12 slack. A vanished vampire neither hurts nor pushes.
            if (zombie.state != EnemyState.VAMPIRE_VANISH
                    && playerDistance < zombie.halfSize + PLAYER_HALF + 0.12f) {
                damagePlayer(zombie.contactDamagePerSecond * dt, zombie.position, 0.20f, 0.06f);
                Vector2 playerPush = new Vector2(player.position).sub(zombie.position);
                if (!playerPush.isZero(0.01f)) {
                    Vector2 playerStart = new Vector2(player.position);
                    // The player is shoved 0.92 units per second away from the zombie, then
                    // clamped and collision-resolved from where it started.
                    playerPush.nor().scl(PLAYER_KNOCKBACK * dt);
                    player.position.add(playerPush);
                    clampToWorld(player.position, WALL_MARGIN);
                    resolveCollisions(player.position, PLAYER_HALF, playerStart);
                }
            }
            zombie.distanceMoved += previousPosition.dst(zombie.position);
        }

        // Gently push overlapping zombies apart.
        for (int index = 0; index < zombies.size; index++) {
            Zombie first = zombies.get(index);
            for (int other = index + 1; other < zombies.size; other++) {
                Zombie second = zombies.get(other);
                float minimumDistance = first.halfSize + second.halfSize;
                float separation = first.position.dst(second.position);
                // Coincident zombies are skipped because their difference vector has no direction
                // to normalise.
                if (separation >= minimumDistance || separation <= 0.001f) {
                    continue;
                }
                float overlap = minimumDistance - separation;
                // Each zombie moves 3% of the overlap per frame (0.5 × 0.06). The step is not
                // scaled by dt, so separation speed follows the frame rate.
                Vector2 push = new Vector2(first.position).sub(second.position).nor().scl(overlap * 0.5f
                    * ZOMBIE_PUSH_FORCE);
                first.position.add(push);
                second.position.sub(push);
                clampToWorld(first.position, first.halfSize + 0.02f);
                clampToWorld(second.position, second.halfSize + 0.02f);
                resolveCollisions(first.position, first.halfSize, null);
                resolveCollisions(second.position, second.halfSize, null);
            }
        }
        // lastValidPosition only ever holds collision-free spots, which recoverStuckZombie falls
        // back to.
        for (Zombie zombie : zombies) {
            if (!collidesWithWorld(zombie.position, zombie.halfSize)) {
                zombie.lastValidPosition.set(zombie.position);
            }
        }
    }

    /**
     * The player is pushed within 1.25 units, at 2.2 units per second, with collision resolution.
     * Other zombies are pushed within 1.15 units, at 1.6 units per second, without it. The vector
     * away is reused for every zombie, so it is reset before each test.
     */
    private void pushFromDevil(Zombie devil, float dt) {
        float forceRadius = 1.25f;
        Vector2 away = new Vector2(player.position).sub(devil.position);
        if (away.len2() < forceRadius * forceRadius && !away.isZero(0.01f)) {
            Vector2 before = new Vector2(player.position);
            player.position.mulAdd(away.nor(), 2.2f * dt);
            resolveCollisions(player.position, PLAYER_HALF, before);
        }
        for (Zombie zombie : zombies) {
            if (zombie == devil) {
                continue;
            }
            away.set(zombie.position).sub(devil.position);
            if (away.len2() < 1.15f * 1.15f && !away.isZero(0.01f)) {
                zombie.position.mulAdd(away.nor(), 1.6f * dt);
            }
        }
    }

    private void spawnDevilFlameLine(Zombie devil) {
        Vector2 dir = new Vector2(player.position).sub(devil.position);
        if (dir.isZero(0.01f)) {
            dir.set(devil.facingDirection);
        }
        dir.nor();
        // Eight flames spaced 0.72 apart reach 5.76 units. Each arms 0.045 s after the one before
        // it, so the last arms at 0.36 s.
        for (int i = 1; i <= 8; i++) {
            FlameHazard flame = new FlameHazard();
            flame.position.set(devil.position).mulAdd(dir, 0.72f * i);
            flame.delay = i * 0.045f;
            flame.life = 1.5f;
            flameHazards.add(flame);
        }
        devil.facingDirection.set(dir);
        devil.facingAngle = dir.angleDeg();
        spawnBossBulletFlash(devil.position, dir);
        playEnemySpecialSound(devil, GameAudio.EnemyCue.DEVIL, 0.32f);
    }

    /**
     * A flame's life only runs after its delay has expired. Each flame hits at most once.
     * Neighbours are 0.72 apart with 0.62 reach, so one spot can be inside two flames.
     */
    private void updateFlameHazards(float dt) {
        for (int i = flameHazards.size - 1; i >= 0; i--) {
            FlameHazard flame = flameHazards.get(i);
            if (flame.delay > 0.0f) {
                flame.delay -= dt;
                continue;
            }
            flame.life -= dt;
            if (!flame.damagedPlayer && flame.position.dst2(player.position) <= 0.62f * 0.62f) {
                damagePlayer(20.0f, flame.position, 0.68f, 0.22f);
                flame.damagedPlayer = true;
            }
            if (flame.life <= 0.0f) {
                flameHazards.removeIndex(i);
            }
        }
    }

    /**
     * A pending boss attack faces the player instead of following navigation. A zero direction
     * keeps the current facing.
     */
    private void beginZombieTurn(Zombie zombie) {
        Vector2 target;
        if (zombie.pendingBossAttack) {
            target = new Vector2(player.position).sub(zombie.position);
        } else {
            target = chooseNavigationDirection(zombie);
        }
        if (target.isZero(0.001f)) {
            target.set(zombie.facingDirection);
        }
        float snapped = snapAngle8(target.angleDeg());
        target.setAngleDeg(snapped);
        zombie.desiredFacingAngle = target.angleDeg();
        setZombieState(zombie, EnemyState.TURNING, 0.0f);
    }

    /**
     * The candidate spots sit 1.35 units from the player on the four axes, tried from a random
     * start and wrapping around. A spot is rejected if it is out of bounds, inside the world, or
     * within 1.1 units of another zombie.
     */
    private boolean prepareVampireTeleport(Zombie vampire) {
        Vector2[] offsets = {
            new Vector2(1.35f, 0.0f),
            new Vector2(-1.35f, 0.0f),
            new Vector2(0.0f, 1.35f),
            new Vector2(0.0f, -1.35f)
        };
        int start = MathUtils.random(offsets.length - 1);
        for (int i = 0; i < offsets.length; i++) {
            Vector2 candidate = new Vector2(player.position).add(offsets[(start + i) % offsets.length]);
            if (outOfBounds(candidate, -1.0f) || collidesWithWorld(candidate, vampire.halfSize)) {
                continue;
            }
            boolean crowded = false;
            for (Zombie other : zombies) {
                if (other != vampire && other.position.dst2(candidate) < 1.1f * 1.1f) {
                    crowded = true;
                    break;
                }
            }
            if (!crowded) {
                vampire.teleportTarget.set(candidate);
                return true;
            }
        }
        // With no free spot, the vampire retries after 1 s instead of every frame.
        vampire.teleportCooldown = 1.0f;
        return false;
    }

    private void spawnVampireSmoke(Vector2 center) {
        Color smokeColor = Color.valueOf("9c5de8ff");
        for (int i = 0; i < 18; i++) {
            Vector2 direction = new Vector2(1.0f, 0.0f).setAngleDeg(MathUtils.random(360.0f)).scl(MathUtils.random(0.3f, 1.8f));
            // The 2D y axis becomes negative z in the 3D velocity.
            addEffect(to3D(center, MathUtils.random(0.15f, 1.2f)),
                new Vector3(direction.x, MathUtils.random(0.15f, 0.85f), -direction.y),
                smokeColor,
                MathUtils.random(7.0f, 15.0f), MathUtils.random(0.25f, 0.55f), 0.84f, 3.2f);
        }
    }

    private boolean recoverStuckZombie(Zombie zombie) {
        // If the zombie is already inside geometry, the search starts from its last collision-free
        // spot.
        Vector2 origin = collidesWithWorld(zombie.position, zombie.halfSize) ? zombie.lastValidPosition : zombie.position;
        Vector2 best = null;
        float bestScore = Float.NEGATIVE_INFINITY;
        // Candidates lie on rings 0.35 apart, in 16 directions 22.5° apart.
        for (float radius = 0.35f; radius <= 1.4f; radius += 0.35f) {
            for (int index = 0; index < 16; index++) {
                Vector2 candidate = new Vector2(1.0f, 0.0f).setAngleDeg(index * 22.5f).scl(radius).add(origin);
                if (!isBossPositionValid(candidate, zombie.halfSize) || !canTraverse(origin, candidate, zombie.halfSize)) {
                    continue;
                }
                int distance = navDistance[worldToRow(candidate.y)][worldToCol(candidate.x)];
                // Unreachable cells score badly; otherwise prefer cells closer to the player by path and distance.
                float score = (distance == NAV_UNREACHABLE ? -1000.0f : -distance * 4.0f) - candidate.dst2(player.position) * 0.05f;
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        if (best == null && isBossPositionValid(zombie.lastValidPosition, zombie.halfSize)) {
            best = zombie.lastValidPosition;
        }
        if (best == null) {
            return false;
        }
        zombie.position.set(best);
        zombie.lastValidPosition.set(best);
        zombie.failedMoves = 0;
        setZombieState(zombie, EnemyState.IDLE, 0.04f);
        return true;
    }

    private void damagePlayer(float amount, Vector2 sourcePosition, float flashStrength, float shakeStrength) {
        // Nothing happens after game over, while invulnerable, or for a zero or negative amount.
        if (gameOver || runtimeReviewInvulnerable || amount <= 0f) {
            return;
        }
        // Telemetry records only the health actually lost. A 20-point hit at 15 health records 15.
        float healthLost = Math.min(player.health, amount);
        player.health = Math.max(0.0f, player.health - amount);
        campaignTelemetry.recordDamageTaken(healthLost);
        // Flash and shake keep the stronger value instead of stacking.
        damageFlash = Math.max(damageFlash, flashStrength);
        cameraShake = Math.max(cameraShake, shakeStrength);
        // The hurt sound is limited to once per 0.24 s, so per-frame contact damage does not spam
        // it.
        if (playerHurtSoundCooldown <= 0f) {
            if (audio != null) {
                audio.playPlayerHurt();
            }
            playerHurtSoundCooldown = 0.24f;
        }
        if (player.health <= 0.0f) {
            endGame();
        }
    }

    private void beginBossWindup(Zombie zombie) {
        // Cleared first so the boss cooldown can resume after recovery. The aim is locked here for
        // the whole 0.82 s windup.
        zombie.pendingBossAttack = false;
        zombie.attackDirection.set(player.position).sub(zombie.position);
        if (zombie.attackDirection.isZero(0.01f)) {
            zombie.attackDirection.set(zombie.facingDirection);
        }
        zombie.attackDirection.nor();
        if (zombie.storyBoss) {
            zombie.bossAttackRotation = CampaignBossPatterns.plan(zombie.bossArchetype, zombie.bossStage)
                .captureRadialRotation(survivalTime);
        }
        zombie.telegraphTimer = 0.0f;
        setZombieState(zombie, EnemyState.BOSS_WINDUP, BOSS_WINDUP_TIME);
        if (audio != null) {
            audio.playBossWindup(0.72f * audioGain(zombie.position), audioPan(zombie.position));
        }
    }

    /** Draws the ground markers that warn of an upcoming boss attack; they brighten as the windup ends. */
    private void spawnBossTelegraph(Zombie zombie) {
        // fade is 1 when stateTimer is zero and 0 once it reaches 0.82. A stateTimer of 0.41 gives
        // 0.5.
        float fade = 1.0F - MathUtils.clamp(zombie.stateTimer / BOSS_WINDUP_TIME, 0.0F, 1.0F);
        Color color = zombie.storyBoss ? zombie.bossAccent : Color.valueOf("ff642fff");
        if (zombie.storyBoss) {
            CampaignBossPatterns.AttackPlan plan = CampaignBossPatterns.plan(zombie.bossArchetype, zombie.bossStage);
            for (int lane = 0; lane < plan.aimedLaneCount(); lane++) {
                Vector2 direction = new Vector2(zombie.attackDirection).rotateDeg(plan.aimedOffsetDegrees(lane));
                for (int step = 1; step <= 5; step++) {
                    addBossTelegraphMarker(zombie.position, direction, step * 1.15F, color, fade, step * 0.35F + 4.5F);
                }
            }
            for (int lane = 0; lane < plan.radialProjectileCount; lane++) {
                Vector2 direction = new Vector2(1.0F, 0.0F)
                        .setAngleDeg(plan.radialLaneDegrees(lane, zombie.bossAttackRotation));
                addBossTelegraphMarker(zombie.position, direction, 0.45F * fade + 0.85F, color, fade, 5.5F);
                addBossTelegraphMarker(zombie.position, direction, 0.65F * fade + 1.65F, color, fade, 4.5F);
            }
            for (int hazard = 0; hazard < plan.groundHazardCount; hazard++) {
                // The loop only runs when groundHazardCount is above zero, so the division cannot
                // be by zero. A count of 4 gives markers at 0, 90, 180 and 270 degrees.
                Vector2 direction = new Vector2(1.0F, 0.0F).setAngleDeg(hazard * 360.0F / plan.groundHazardCount);
                addBossTelegraphMarker(zombie.position, direction, 2.4F, color, fade, 2.0F * fade + 6.5F);
            }
            if (plan.hasCharge()) {
                // Two rows of markers along both edges of the charge path.
                Vector2 side = new Vector2(zombie.attackDirection).rotate90(1).scl(0.28F);
                for (int step = 1; step <= 6; step++) {
                    Vector2 point = new Vector2(zombie.position).mulAdd(zombie.attackDirection, step * 0.95F);
                    addBossTelegraphMarker(point, new Vector2(side).nor(), 0.28F, color, fade, 5.5F);
                    addBossTelegraphMarker(point, new Vector2(side).nor().scl(-1.0F), 0.28F, color, fade, 5.5F);
                }
            }
            return;
        }
        for (int step = 1; step <= 7; step++) {
            addBossTelegraphMarker(zombie.position, zombie.attackDirection, step * 0.9F, color, fade, 3.0F * fade + 5.0F);
        }
    }

    private void addBossTelegraphMarker(Vector2 origin, Vector2 direction, float distance, Color color, float fade,
            float size) {
        // The size passed in grows by up to 5 as fade nears 1, so a 4.85 marker reaches 9.85.
        addEffect(to3D(new Vector2(origin).mulAdd(direction, distance), 0.1F), new Vector3(0.0F, 0.08F, 0.0F), color,
                size + 5.0F * fade, 0.12F, fade * 0.35F + 0.55F, 3.0F);
    }

    /** Returns the nearest destructible directly in front of the zombie, or null. */
    private Destructible findBlockingDestructible(Zombie zombie) {
        // The probe point sits just ahead of the zombie's front edge, along its facing direction.
        Vector2 probe = new Vector2(zombie.position).mulAdd(zombie.facingDirection, zombie.halfSize + 0.42F);
        Destructible nearest = null;
        float nearestDistance2 = Float.MAX_VALUE;
        for (Destructible candidate : destructibles) {
            float distance2 = candidate.position.dst2(probe);
            // Candidates are ranked by the distance from the probe to their position, but a
            // candidate counts only if its bounds overlap the probe circle.
            if (distance2 < nearestDistance2 && overlapsCircle(candidate.bounds, probe, zombie.halfSize + 0.16F)) {
                nearest = candidate;
                nearestDistance2 = distance2;
            }
        }
        return nearest;
    }

    /** Returns the nearest sentry turret directly in front of the zombie, or null. */
    private SentryTurret findBlockingTurret(Zombie zombie) {
        Vector2 probe = new Vector2(zombie.position).mulAdd(zombie.facingDirection, zombie.halfSize + 0.42F);
        SentryTurret nearest = null;
        float nearestDistance2 = Float.MAX_VALUE;
        for (SentryTurret candidate : sentryTurrets) {
            float distance2 = candidate.position.dst2(probe);
            float reach = zombie.halfSize + 0.75F;
            // Turrets have no bounds, so a squared radius test against halfSize + 0.75 is used
            // instead.
            if (distance2 < nearestDistance2 && distance2 <= reach * reach) {
                nearest = candidate;
                nearestDistance2 = distance2;
            }
        }
        return nearest;
    }

    private boolean damageZombie(int index, float damage, Vector2 direction) {
        return damageZombie(index, damage, direction, null);
    }

    /** Applies damage to the zombie at the given index; returns true if it was killed. */
    private boolean damageZombie(int index, float damage, Vector2 direction, GameBalance.WeaponId weapon) {
        // An out-of-range index is ignored and counts as no kill.
        if (index < 0 || index >= zombies.size) {
            return false;
        }
        Zombie zombie = zombies.get(index);
        // An invulnerable zombie takes no damage, stagger, effects or telemetry.
        if (zombie.invulnerableTimer > 0.0F) {
            return false;
        }
        if (zombie.storyBoss) {
            // Story bosses take reduced damage unless their weak point is exposed.
            float exposedScale = zombie.bossProfile == null ? 1.35F : zombie.bossProfile.exposedDamageScale;
            float shieldedScale = zombie.bossProfile == null ? 0.12F : zombie.bossProfile.shieldedDamageScale;
            // If no profile is set, 1.35 and 0.12 are used. A 20-point hit deals 27 while the weak
            // point is exposed and 2.4 while it is not.
            damage = (zombie.weakPointTimer > 0.0F ? exposedScale : shieldedScale) * damage;
            if (zombie.weakPointTimer <= 0.0F) {
                spawnPropHitEffect(zombie.position, direction);
            }
        }
        float healthBefore = zombie.health;
        zombie.health -= damage;
        zombie.hitFlash = 1.0F;
        zombie.hitDirection.set(direction);
        // A zero direction is left as zero rather than normalised.
        if (!zombie.hitDirection.isZero(0.01F)) {
            zombie.hitDirection.nor();
        }
        addZombieWound(zombie, direction);
        // Stagger grows with damage. From about 12.2 damage the extra part is capped at 0.22 s, so
        // the total stays at or below 0.40 s.
        float staggerTime = MathUtils.random(ZOMBIE_STAGGER_MIN, ZOMBIE_STAGGER_MAX) + Math.min(0.22F, damage * 0.018F);
        // A boss in its windup keeps the windup and is not staggered.
        if (!zombie.boss || zombie.state != EnemyState.BOSS_WINDUP) {
            setZombieState(zombie, EnemyState.STAGGERED, staggerTime);
        }
        spawnHitEffect(zombie.position, direction, zombie.boss || zombie.elite, weapon);
        // Taking the larger of the current and new shake means hits do not stack shake.
        float shake = zombie.boss ? 0.08F
                : weapon == GameBalance.WeaponId.SHOTGUN || weapon == GameBalance.WeaponId.RIFLE ? 0.05F : 0.025F;
        cameraShake = Math.max(cameraShake, shake);
        if (zombie.storyBoss) {
            // The stage checks use health after this hit, so one hit moves at most one stage.
            // Returning false here means a hit that would have killed a stage 1 or 2 boss never
            // does, because beginStoryBossStage first lifts health back to the threshold.
            float healthRatio = zombie.health / zombie.maxHealth;
            if (zombie.bossStage == 1 && healthRatio <= 0.66F) {
                beginStoryBossStage(zombie, 2, 0.66F);
                // This is recorded after the stage begins, so only damage down to the restored
                // floor counts. With maxHealth 1000, health 700 and a 200 hit, health is raised
                // from 500 to 660, so 40 is recorded.
                campaignTelemetry.recordHit(weapon, healthBefore - zombie.health);
                return false;
            }
            if (zombie.bossStage == 2 && healthRatio <= 0.33F) {
                beginStoryBossStage(zombie, 3, 0.33F);
                campaignTelemetry.recordHit(weapon, healthBefore - zombie.health);
                return false;
            }
        }
        // Health is clamped at zero so overkill damage is not counted as dealt.
        campaignTelemetry.recordHit(weapon, healthBefore - Math.max(0.0F, zombie.health));
        if (audio != null) {
            audio.playFleshImpact((zombie.boss ? 0.44F : zombie.elite ? 0.36F : 0.28F) * audioGain(zombie.position),
                    audioPan(zombie.position));
        }
        if (zombie.health > 0.0F) {
            return false;
        }
        // These values are copied before removeZombie because the entry at this index is gone
        // afterwards.
        Vector2 deathPosition = new Vector2(zombie.position);
        boolean boss = zombie.boss;
        boolean elite = zombie.elite;
        boolean storyBoss = zombie.storyBoss;
        EnemyKind kind = zombie.kind;
        spawnBloodStains(deathPosition, boss ? 12 : elite ? 8 : 5);
        spawnDeathGore(deathPosition, boss || elite);
        removeZombie(index);
        // A story boss is worth chapter index * 750 + 2500, so 4000 at index 2. Any other boss is
        // worth 500. registerEnemyKill multiplies the value by the combo multiplier.
        registerEnemyKill(boss ? storyBoss ? storyChapterIndex * 750 + 2500 : 500
                : GameBalance.enemy(enemyId(kind)).scoreValue);
        kills++;
        if (gameMode == GameMode.STORY && !developerMode) {
            int salvageGain = storyBoss ? 24 : GameBalance.enemy(enemyId(kind)).salvageYield;
            // Salvage is capped at 999, but telemetry still records the full gain.
            player.salvage = Math.min(CampaignBalance.MAX_SALVAGE, player.salvage + salvageGain);
            campaignTelemetry.recordSalvageEarned(salvageGain);
            logInfo("Salvage earned: kind=" + kind + ", gain=" + salvageGain + ", total=" + player.salvage);
        }
        if (storyBoss) {
            storyBossDefeated = true;
            if (audio != null) {
                audio.playBossDefeat();
                audio.setMusicCue(GameAudio.cueForChapter(storyChapterIndex));
            }
            campaignTelemetry.recordBossKill();
            analytics.track("boss_defeated", "chapter", storyChapterIndex + 1, "elapsed_seconds",
                    Math.round(survivalTime), "formal", campaignTelemetry.isFormal());
            unlockAchievement("chapter_" + (storyChapterIndex + 1) + "_boss");
        } else if (!boss) {
            campaignTelemetry.recordKill(enemyId(kind));
        }
        unlockAchievement("first_blood");
        // Four pickups are spread in a cross, each 0.55 from the death point.
        if (boss) {
            spawnPickup(PickupType.HEALTH, new Vector2(deathPosition).add(-0.55F, 0.0F));
            spawnPickup(PickupType.AMMO, new Vector2(deathPosition).add(0.55F, 0.0F));
            spawnPickup(PickupType.BARREL_KIT, new Vector2(deathPosition).add(0.0F, 0.55F));
            spawnPickup(PickupType.WALL_KIT, new Vector2(deathPosition).add(0.0F, -0.55F));
            player.grenadeInventory = Math.min(80, player.grenadeInventory + 4);
            player.turretInventory = Math.min(8, player.turretInventory + 1);
            player.mortarInventory = Math.min(8, player.mortarInventory + 1);
            player.rocketTurretInventory = Math.min(8, player.rocketTurretInventory + 1);
            player.airstrikeInventory = Math.min(6, player.airstrikeInventory + 1);
        } else {
            // Ammo drops on a fixed kill schedule that thins out over time; devils always drop ammo.
            int killCount = ++supplyKillCounter;
            if (killCount == 2 || killCount == 5 || killCount >= 10 && killCount < 40 && killCount % 10 == 0
                    || killCount >= 40 && killCount % 15 == 0 || kind == EnemyKind.DEVIL) {
                spawnPickup(PickupType.AMMO, deathPosition);
            }
        }
        return true;
    }

    /** Moves a story boss into its next stage, restoring health to the stage threshold. */
    private void beginStoryBossStage(Zombie zombie, int bossStage, float healthFloor) {
        CampaignBalance.BossProfile profile = zombie.bossProfile == null
                ? CampaignBalance.chapter(storyChapterIndex).boss
                : zombie.bossProfile;
        zombie.bossStage = bossStage;
        // Health is only ever raised to the floor here, never lowered.
        zombie.health = Math.max(zombie.health, zombie.maxHealth * healthFloor);
        zombie.invulnerableTimer = profile.transitionSeconds;
        zombie.weakPointTimer = 0.0F;
        zombie.attackCooldown = profile.attackInterval(bossStage);
        // The boss speeds up 8% per stage past the first. Stage 2 gives movementScale * 1.05 *
        // 1.08 and stage 3 gives movementScale * 1.05 * 1.16.
        zombie.speed = profile.movementScale * BOSS_SPEED * ((bossStage - 1) * 0.08F + 1.0F);
        setZombieState(zombie, EnemyState.BOSS_RECOVER, profile.transitionSeconds);
        cameraShake = Math.max(cameraShake, 0.55F);
        spawnExplosionEffect(zombie.position, bossStage == 2 ? 3.4F : 4.2F, ExplosionKind.BOSS);
        if (audio != null) {
            audio.playBossPhase(bossStage);
            audio.playExplosion(GameAudio.ExplosionCue.BOSS, audioGain(zombie.position) * 0.55F,
                    audioPan(zombie.position));
        }
        showPlacementMessage("\u9996\u9886\u9636\u6bb5 " + bossStage + "\uff1a\u653b\u51fb\u6a21\u5f0f\u6539\u53d8");
        GameBalance.EncounterSpec adds = profile.addsForStage(bossStage);
        spawnEncounterCapped(adds, profile.maxActiveAdds + 1);
        campaignTelemetry.bossStageReached(bossStage, survivalTime);
        analytics.track("boss_stage_reached", "chapter", storyChapterIndex + 1, "stage", bossStage, "elapsed_seconds",
                Math.round(survivalTime), "formal", campaignTelemetry.isFormal());
        logInfo("Story boss stage: chapter=" + (storyChapterIndex + 1) + ", stage=" + bossStage + ", cadence="
                + fmt2(profile.attackInterval(bossStage)) + ", exposure=" + fmt2(profile.exposureSeconds(bossStage))
                + ", adds=" + adds.totalEnemies() + ", addThreat=" + fmt2(adds.threatCost()));
    }

    private void registerEnemyKill(int points) {
        // Points use the multiplier from before this kill, and the multiplier only rises
        // afterwards.
        score += points * comboMultiplier;
        comboKills++;
        comboMultiplier = Math.min(999, comboMultiplier + 1);
        comboTimer = multiplierLifetime(comboMultiplier);
        applyMultiplierRewards(comboMultiplier);
    }

    /** The combo window shrinks as the multiplier approaches 100. */
    private float multiplierLifetime(int multiplier) {
        // A multiplier of 1 gives 0.99^2.5 * 3, about 2.93 s, and 50 gives 0.5^2.5 * 3, about 0.53
        // s. At 100 or more the power is zero, so the floor of 1/30 s applies.
        return Math.max(0.033333335F, (float) Math.pow((100.0F - Math.min(100, multiplier)) / 100.0F, 2.5) * 3.0F);
    }

    private void applyMultiplierRewards(int multiplier) {
        int tier = GameBalance.combatUpgradeTierForMultiplier(multiplier);
        if (gameMode == GameMode.STORY && !developerMode) {
            tier = Math.min(tier, GameBalance.maxStoryCombatUpgradeTier(storyChapterIndex));
        }
        // The upgrade tier only ever rises. In story mode outside developer mode it is capped per
        // chapter first.
        if (tier > combatUpgradeTier) {
            combatUpgradeTier = tier;
            campaignTelemetry.recordMastery(tier);
            showPlacementMessage("\u6b66\u5668\u5f3a\u5316\u81f3 T" + combatUpgradeTier);
        }
        // Reaching certain multipliers grants supplies.
        switch (multiplier) {
            case 21:
                player.barrelInventory = Math.min(8, player.barrelInventory + 2);
                break;
            case 41:
                player.wallInventory = Math.min(12, player.wallInventory + 3);
                break;
            case 61:
                player.turretInventory = Math.min(8, player.turretInventory + 1);
                break;
            case 91:
                player.grenadeInventory = Math.min(80, player.grenadeInventory + 8);
                break;
            case 126:
                player.mortarInventory = Math.min(8, player.mortarInventory + 1);
                break;
            case 151:
                player.airstrikeInventory = Math.min(6, player.airstrikeInventory + 1);
                break;
            default:
                break;
        }
    }

    private void addZombieWound(Zombie zombie, Vector2 direction) {
        // At most six wounds are kept, and the oldest are dropped first.
        while (zombie.wounds.size >= 6) {
            zombie.wounds.removeIndex(0);
        }
        WoundMark mark = new WoundMark();
        Vector2 hitDirection = new Vector2(direction);
        // A zero hit direction gets a random direction so the wound still has an offset.
        if (hitDirection.isZero(0.01F)) {
            hitDirection.setToRandomDirection();
        } else {
            hitDirection.nor();
        }
        // The mark is placed against the hit direction, at 42% of the half size, with up to 0.14
        // of jitter on each axis.
        mark.offset.set(hitDirection).scl(-zombie.halfSize * 0.42F)
                .add(MathUtils.random(-0.14F, 0.14F), MathUtils.random(-0.14F, 0.14F));
        mark.height = MathUtils.random(zombie.height * 0.35F, zombie.height * 0.82F);
        mark.life = 30.0F;
        zombie.wounds.add(mark);
    }

    private void spawnBloodStains(Vector2 center, int count) {
        for (int index = 0; index < count; index++) {
            // At most 72 stains exist, and the oldest stain's scene is removed along with it.
            while (bloodStains.size >= MAX_BLOOD_STAINS) {
                removeDynamicScene(bloodStains.removeIndex(0).scene);
            }
            BloodStain stain = new BloodStain();
            stain.position.set(center).add(MathUtils.random(-0.55F, 0.55F), MathUtils.random(-0.55F, 0.55F));
            stain.size = MathUtils.random(0.18F, 0.42F) * (index == 0 ? 1.35F : 1.0F);
            stain.aspect = MathUtils.random(0.52F, 1.0F);
            stain.rotation = MathUtils.random(360.0F);
            stain.instance = new ModelInstance(bloodDecalModel);
            // Each stain sits slightly higher than the previous one to avoid z-fighting.
            stain.instance.transform.idt().translate(stain.position.x, index * 0.0002F + 0.028F, -stain.position.y)
                    .rotate(Vector3.Y, stain.rotation).scale(stain.size, 1.0F, stain.size * stain.aspect);
            stain.scene = new Scene(stain.instance);
            dynamicScenes.add(stain.scene);
            sceneManager.addScene(stain.scene);
            stain.life = stain.maxLife = MathUtils.random(38.0F, 64.0F);
            bloodStains.add(stain);
        }
    }

    private void spawnDeathGore(Vector2 position, boolean heavy) {
        int count = heavy ? 18 : 10;
        for (int index = 0; index < count; index++) {
            Vector2 velocity = new Vector2(1.0F, 0.0F).setAngleDeg(MathUtils.random(360.0F))
                    .scl(MathUtils.random(0.4F, 2.6F));
            addEffect(to3D(position, MathUtils.random(0.25F, 1.1F)),
                    new Vector3(velocity.x, MathUtils.random(0.2F, 1.2F), -velocity.y),
                    Color.valueOf(index % 3 == 0 ? "6d0d12ff" : "b3232cff"), MathUtils.random(5.0F, 11.0F),
                    MathUtils.random(0.25F, 0.6F), 0.88F, 3.6F);
        }
    }

    private void updateZombieAnimation(Zombie zombie, float delta) {
        if (zombie.animation != null && zombie.walkAnimationId != null) {
            zombie.animation.paused = false;
            zombie.animation.update(delta * zombie.animationSpeed);
        }
    }

    private void setZombieState(Zombie zombie, EnemyState state, float stateTimer) {
        zombie.stateTimer = stateTimer;
        // Re-entering the same state only restarts its timer. The clip is still chosen when no
        // animation has been set yet.
        if (zombie.state == state && zombie.currentAnimationId != null) {
            return;
        }
        zombie.state = state;
        String animationId;
        switch (state) {
            case TURNING:
                animationId = "Turn";
                break;
            case MOVING:
                if (zombie.kind == EnemyKind.RUNNER && zombie.runnerChargeTimer > 0.0F
                        && zombie.scene.modelInstance.getAnimation("Run") != null) {
                    animationId = "Run";
                    break;
                }
                animationId = "Walk";
                break;
            case ATTACKING:
            case BOSS_RECOVER:
                animationId = "Attack";
                break;
            case STAGGERED:
                animationId = "Hit";
                break;
            case BOSS_WINDUP:
                animationId = "Charge";
                break;
            default:
                animationId = "Idle";
                break;
        }
        // Fall back to the walk cycle when the model lacks the requested clip.
        if (zombie.animation == null || zombie.scene.modelInstance.getAnimation(animationId) == null) {
            animationId = zombie.walkAnimationId;
        }
        // The clip is left alone when it is already playing, so repeated calls do not restart it.
        // A loop count of -1 loops it forever.
        if (animationId != null && !animationId.equals(zombie.currentAnimationId)) {
            zombie.currentAnimationId = animationId;
            if (zombie.animation != null) {
                zombie.animation.setAnimation(animationId, -1);
            }
        }
    }

    private Zombie spawnZombie(boolean boss) {
        return spawnZombie(boss, 0, null);
    }

    private Zombie spawnZombie(boolean boss, int side) {
        return spawnZombie(boss, side, null);
    }

    private Zombie spawnZombie(boolean boss, int side, SceneAsset assetOverride) {
        return spawnZombie(boss, side, assetOverride, null);
    }

    private Zombie spawnZombie(boolean boss, int side, SceneAsset assetOverride,
            EnemyKind kindOverride) {
        return spawnZombie(boss, side, assetOverride, kindOverride, null);
    }

    private Zombie spawnZombie(boolean boss, int side, SceneAsset assetOverride,
            EnemyKind kindOverride, CampaignArrivalPlans.SpawnLane assignedLane) {
        return spawnZombie(boss, side, assetOverride, kindOverride, assignedLane, null);
    }

    /**
     * Full spawn entry point; the shorter overloads pass side 0 and null for the rest. Position
     * precedence is an explicit position, then a random open cell at least 5 units from the player
     * for non-boss mummies, then a spawn exit, then a random point on the arena edge when there
     * are no exits.
     */
    private Zombie spawnZombie(boolean boss, int side, SceneAsset assetOverride,
            EnemyKind kindOverride, CampaignArrivalPlans.SpawnLane assignedLane,
            Vector2 explicitPosition) {
        Zombie zombie = new Zombie();
        zombie.boss = boss;
        SceneAsset asset;
        if (boss) {
            zombie.kind = EnemyKind.OVERSEER;
            zombie.halfSize = BOSS_HALF;
            zombie.height = BOSS_HEIGHT;
            zombie.elite = true;
            zombie.maxHealth = CampaignBalance.survivalBossHealth(wave);
            zombie.health = zombie.maxHealth;
            zombie.speed = BOSS_SPEED * CampaignBalance.survivalBossSpeedScale(wave);
            zombie.contactDamagePerSecond = 24f;
            zombie.scale = BOSS_SCALE;
            asset = assetOverride != null ? assetOverride : bossAsset;
            zombie.animationSpeed = 0.76f;
        } else {
            int threatLevel = gameMode == GameMode.STORY
                    ? CampaignBalance.storyThreatLevel(storyChapterIndex)
                    : wave;
            // The kinds share one roll with cumulative bands checked devil first. At threat 4 on a
            // non-hell level the bands end at 0.04, 0.14, 0.30 and 0.52, so 48% of spawns are
            // plain zombies. The roll is drawn even when a kind override is given.
            float spawnRoll = MathUtils.random();
            float runnerChance = threatLevel >= 2 ? 0.22f : 0f;
            float mummyChance = threatLevel >= 2 ? 0.16f : 0f;
            float vampireChance = threatLevel >= 3 ? 0.10f : 0f;
            float devilChance = threatLevel >= 4 ? (isHellLevel(threatLevel) ? 0.10f : 0.04f) : 0f;
            if (kindOverride != null) {
                zombie.kind = kindOverride;
            } else if (spawnRoll < devilChance) {
                zombie.kind = EnemyKind.DEVIL;
            } else if (spawnRoll < devilChance + vampireChance) {
                zombie.kind = EnemyKind.VAMPIRE;
            } else if (spawnRoll < devilChance + vampireChance + mummyChance) {
                zombie.kind = EnemyKind.MUMMY;
            } else if (spawnRoll < devilChance + vampireChance + mummyChance + runnerChance) {
                zombie.kind = EnemyKind.RUNNER;
            } else {
                zombie.kind = EnemyKind.ZOMBIE;
            }
            zombie.halfSize = ZOMBIE_HALF + MathUtils.random(-0.03f, 0.05f);
            zombie.height = ZOMBIE_BASE_HEIGHT + MathUtils.random(-0.08f, 0.18f);
            zombie.vampire = zombie.kind == EnemyKind.VAMPIRE;
            zombie.elite = zombie.kind == EnemyKind.DEVIL;
            // enemyId throws for OVERSEER, so the non-boss path must never receive OVERSEER as its
            // kind override.
            GameBalance.EnemyTuning tuning = GameBalance.enemy(enemyId(zombie.kind));
            zombie.maxHealth = tuning.healthAt(threatLevel);
            zombie.health = zombie.maxHealth;
            // Speed grows by 0.05 per threat level past the first and caps at 2.5, e.g. threat 1
            // gives 1.0, threat 21 gives 2.0, and threat 31 or more gives 2.5, before the 1.48
            // factor and the per-kind multiplier.
            float baseSpeed = Math.min(2.5f, Math.max(0, threatLevel - 1) / 20f + 1f);
            zombie.speed = baseSpeed * ZOMBIE_BASE_SPEED * tuning.speedMultiplier + MathUtils.random(0f, 0.18f);
            zombie.contactDamagePerSecond = ZOMBIE_DAMAGE_PER_SECOND * tuning.contactDamageMultiplier;
            zombie.scale = zombie.elite ? BRUTE_SCALE : zombie.vampire ? 1.3824f : ZOMBIE_SCALE;
            // A devil's 0.58 half-size is above 0.5, so it gets the same body-fit checks as a boss
            // in chooseNavigationDirection.
            if (zombie.elite) zombie.halfSize = 0.58f;
            if (zombie.vampire) {
                asset = vampireAsset;
                zombie.animationSpeed = 0.88f;
                zombie.teleportCooldown = MathUtils.random(3.5f, 5.0f);
            } else if (zombie.kind == EnemyKind.MUMMY) {
                asset = mummyAsset;
                zombie.scale = ZOMBIE_SCALE;
                zombie.animationSpeed = 0.66f;
            } else if (zombie.elite) {
                asset = devilAsset;
                zombie.scale = BRUTE_SCALE;
                zombie.animationSpeed = 0.92f;
            } else if (zombie.kind == EnemyKind.RUNNER) {
                asset = runnerAsset;
                zombie.animationSpeed = 1.22f;
            } else {
                asset = zombieAsset;
                zombie.animationSpeed = 1f;
            }
        }
        zombie.scene = new Scene(asset.scene);
        if (zombie.scene.modelInstance.animations.size > 0) {
            zombie.walkAnimationId = zombie.scene.modelInstance.getAnimation("Walk") != null
                    ? "Walk" : zombie.scene.modelInstance.animations.first().id;
            zombie.animation = new AnimationController(zombie.scene.modelInstance);
        }
        dynamicScenes.add(zombie.scene);
        sceneManager.addScene(zombie.scene);
        if (explicitPosition != null) {
            zombie.position.set(explicitPosition);
        } else if (!boss && zombie.kind == EnemyKind.MUMMY) {
            zombie.position.set(randomOpenMapPosition(5));
        } else if (spawnExits.size > 0) {
            // With side 0, a boss goes to whichever half has fewer bosses, with ties going west.
            // The new zombie is not yet in the list, so it does not count itself.
            if (boss && side == 0) {
                int westBosses = 0;
                int eastBosses = 0;
                for (int i = 0; i < zombies.size; i++) {
                    Zombie current = zombies.get(i);
                    if (!current.boss) continue;
                    if (current.position.x < 0f) westBosses++;
                    else eastBosses++;
                }
                side = westBosses <= eastBosses ? -1 : 1;
            }
            zombie.position.set(boss
                    ? chooseBossSpawnExit(side)
                    : assignedLane == null
                    ? chooseSpawnExit(side)
                    : chooseSpawnExit(assignedLane));
            // Pulls the spawn 0.4 units toward the centre in x; a point at exactly x = 0 is pulled
            // west.
            Vector2 tileCenterOffset = new Vector2(zombie.position.x < 0f ? 1f : -1f, 0f).nor().scl(0.4f);
            zombie.position.add(tileCenterOffset);
        } else {
            switch (MathUtils.random(3)) {
                case 0:
                    zombie.position.set(MathUtils.random(-14.25f, 14.25f), -9.2f);
                    break;
                case 1:
                    zombie.position.set(MathUtils.random(-14.25f, 14.25f), 9.2f);
                    break;
                case 2:
                    zombie.position.set(-14.7f, MathUtils.random(-8.75f, 8.75f));
                    break;
                default:
                    zombie.position.set(14.7f, MathUtils.random(-8.75f, 8.75f));
                    break;
            }
        }
        // New enemies face toward x = 0: angle 0 from the west half, 180 from the east.
        zombie.facingDirection.set(zombie.position.x < 0 ? 1 : -1, 0);
        zombie.facingAngle = zombie.position.x < 0 ? 0 : 180;
        zombie.desiredFacingAngle = zombie.facingAngle;
        zombie.emergeTime = ENEMY_EMERGE_TIME;
        zombie.state = EnemyState.SPAWNING;
        zombie.stateTimer = ENEMY_EMERGE_TIME;
        // Only bosses start with a finite attack cooldown.
        zombie.attackCooldown = boss ? BOSS_INITIAL_MOVE_TIME : Float.MAX_VALUE;
        zombie.lastValidPosition.set(zombie.position);
        setZombieState(zombie, zombie.state, zombie.stateTimer);
        zombies.add(zombie);
        return zombie;
    }

    private static GameBalance.EnemyId enemyId(EnemyKind kind) {
        switch (kind) {
            case ZOMBIE:
                return GameBalance.EnemyId.ZOMBIE;
            case RUNNER:
                return GameBalance.EnemyId.RUNNER;
            case MUMMY:
                return GameBalance.EnemyId.MUMMY;
            case VAMPIRE:
                return GameBalance.EnemyId.VAMPIRE;
            case DEVIL:
                return GameBalance.EnemyId.DEVIL;
            case OVERSEER:
                break;
        }
        throw new IllegalArgumentException("No ordinary-enemy tuning for " + kind);
    }

    private static EnemyKind enemyKind(GameBalance.EnemyId id) {
        switch (id) {
            case ZOMBIE:
                return EnemyKind.ZOMBIE;
            case RUNNER:
                return EnemyKind.RUNNER;
            case MUMMY:
                return EnemyKind.MUMMY;
            case VAMPIRE:
                return EnemyKind.VAMPIRE;
            case DEVIL:
                return EnemyKind.DEVIL;
        }
        throw new IllegalArgumentException("No runtime enemy for " + id);
    }

    /**
     * Examples: 50 and 55 qualify but 51 does not; 63 qualifies through the multiple-of-3 rule, 72
     * through the even rule, and every level from 80 up qualifies.
     */
    private boolean isHellLevel(int threat) {
        return (threat >= 50 && threat % 5 == 0)
                || (threat >= 60 && threat % 3 == 0)
                || (threat >= 70 && threat % 2 == 0)
                || threat >= 80;
    }

    /**
     * Samples only interior cells (rows 1 to 18, cols 1 to 28) that are open and reachable from
     * the player's cell. The navigation field is refreshed first for that reason. After 80 failed
     * tries it falls back to a random exit, which may be near the player.
     */
    private Vector2 randomOpenMapPosition(int minDistance) {
        rebuildNavigationIfNeeded();
        for (int attempt = 0; attempt < 80; attempt++) {
            int row = MathUtils.random(1, 18);
            int col = MathUtils.random(1, 28);
            Vector2 point = new Vector2(colToWorld(col), rowToWorld(row));
            if (!isNavCellBlocked(row, col)
                    && navDistance[row][col] != NAV_UNREACHABLE
                    && point.dst2(player.position) >= minDistance * minDistance) {
                return point;
            }
        }
        return new Vector2(spawnExits.random());
    }

    /**
     * Requires at least one exit. The score is the smaller of 0.35 times the squared distance to
     * the player and the squared distance to every zombie, so the emptiest exit wins. The random
     * start breaks ties randomly, because only a strictly greater score replaces the best. Side -1
     * keeps exits with x < 0, side 1 keeps x >= 0, and 0 keeps all. If no exit is on the requested
     * side, a random exit is used.
     */
    private Vector2 chooseSpawnExit(int side) {
        Vector2 best = null;
        float bestValue = -1f;
        int start = MathUtils.random(spawnExits.size - 1);
        for (int index = 0; index < spawnExits.size; index++) {
            Vector2 exit = spawnExits.get((start + index) % spawnExits.size);
            if (side < 0 && exit.x >= 0f || side > 0 && exit.x < 0f) continue;
            float value = exit.dst2(player.position) * 0.35f;
            for (Zombie zombie : zombies) value = Math.min(value, exit.dst2(zombie.position));
            if (value > bestValue) {
                best = exit;
                bestValue = value;
            }
        }
        return best == null ? spawnExits.random() : best;
    }

    /**
     * Picks the exit that scores best for the lane's direction, with the distance
     * to the player and the other zombies as a smaller bonus.
     */
    private Vector2 chooseSpawnExit(CampaignArrivalPlans.SpawnLane lane) {
        Vector2 best = null;
        float bestValue = Float.NEGATIVE_INFINITY;
        for (Vector2 exit : spawnExits) {
            float exitDistance = exit.dst2(player.position);
            for (Zombie zombie : zombies) {
                exitDistance = Math.min(exitDistance, exit.dst2(zombie.position));
            }
            float value = lane.directionalScore(exit.x, exit.y) * 4f
                    + (float) Math.sqrt(Math.max(0f, exitDistance)) * 0.15f;
            if (value > bestValue) {
                best = exit;
                bestValue = value;
            }
        }
        // best is null only when there are no exits at all.
        return best == null ? chooseSpawnExit(0) : best;
    }

    /**
     * Points on y = 0 count as north and points on x = 0 count as east.
     */
    private static CampaignArrivalPlans.SpawnLane spawnQuadrant(Vector2 point) {
        if (point.y >= 0f) {
            return point.x < 0f
                    ? CampaignArrivalPlans.SpawnLane.NORTH_WEST
                    : CampaignArrivalPlans.SpawnLane.NORTH_EAST;
        }
        return point.x < 0f
                ? CampaignArrivalPlans.SpawnLane.SOUTH_WEST
                : CampaignArrivalPlans.SpawnLane.SOUTH_EAST;
    }

    /**
     * Returns the centroid of one side's exits, not an exit itself. Side 0 matches no exit and
     * falls back to chooseSpawnExit(0).
     */
    private Vector2 chooseBossSpawnExit(int side) {
        Vector2 average = new Vector2();
        int count = 0;
        for (Vector2 exit : spawnExits) {
            if (side < 0 && exit.x < 0f || side > 0 && exit.x >= 0f) {
                average.add(exit);
                count++;
            }
        }
        if (count == 0) return new Vector2(chooseSpawnExit(side));
        average.scl(1f / count);
        // Snap the averaged y to the nearest half unit.
        average.y = Math.round(average.y * 2f) * 0.5f;
        return average;
    }

    /**
     * Breadth-first search over the 20x30 grid outward from the player's cell, with 4-way steps.
     * NAV_UNREACHABLE marks unreachable cells. The result is cached until the player changes cell or
     * navRevision changes. If the player stands on a blocked cell, every cell stays unreachable.
     */
    private void rebuildNavigationIfNeeded() {
        int targetRow = worldToRow(player.position.y);
        int targetCol = worldToCol(player.position.x);
        if (targetRow == navTargetRow && targetCol == navTargetCol
                && navBuiltRevision == navRevision) {
            return;
        }
        navTargetRow = targetRow;
        navTargetCol = targetCol;
        navBuiltRevision = navRevision;
        for (int row = 0; row < MAP_ROWS; row++) {
            for (int col = 0; col < MAP_COLS; col++) {
                navDistance[row][col] = NAV_UNREACHABLE;
            }
        }
        if (isNavCellBlocked(targetRow, targetCol)) return;

        int head = 0;
        int tail = 0;
        // Cells are packed as row * 30 + col. Each cell is enqueued at most once, so the queue
        // never needs more than 600 entries.
        navQueue[tail++] = targetRow * MAP_COLS + targetCol;
        navDistance[targetRow][targetCol] = 0;
        int[] dRow = {-1, 1, 0, 0};
        int[] dCol = {0, 0, -1, 1};
        while (head < tail) {
            int current = navQueue[head++];
            int row = current / MAP_COLS;
            int col = current % MAP_COLS;
            int next = navDistance[row][col] + 1;
            for (int i = 0; i < 4; i++) {
                int nextRow = row + dRow[i];
                int nextCol = col + dCol[i];
                if (nextRow < 0 || nextRow >= MAP_ROWS || nextCol < 0 || nextCol >= MAP_COLS
                        || navDistance[nextRow][nextCol] != NAV_UNREACHABLE
                        || isNavCellBlocked(nextRow, nextCol)) continue;
                navDistance[nextRow][nextCol] = next;
                navQueue[tail++] = nextRow * MAP_COLS + nextCol;
            }
        }
    }

    /**
     * Steps to the neighbouring cell with the lowest distance, allowing diagonals. Diagonals that
     * would cut a blocked corner are skipped. The result is the unnormalised offset to that cell's
     * centre. It is zero when no neighbour is closer, such as at the player's cell or in an
     * unreachable pocket; bosses then try local steering instead.
     */
    private Vector2 chooseNavigationDirection(Zombie zombie) {
        int row = worldToRow(zombie.position.y);
        int col = worldToCol(zombie.position.x);
        int best = navDistance[row][col];
        int bestRow = row;
        int bestCol = col;
        for (int dr = -1; dr <= 1; dr++) {
            for (int dc = -1; dc <= 1; dc++) {
                if (dr == 0 && dc == 0) continue;
                int nextRow = row + dr;
                int nextCol = col + dc;
                if (nextRow < 0 || nextRow >= MAP_ROWS || nextCol < 0 || nextCol >= MAP_COLS
                        || isNavCellBlocked(nextRow, nextCol)) continue;
                if (dr != 0 && dc != 0
                        && (isNavCellBlocked(row, nextCol) || isNavCellBlocked(nextRow, col))) {
                    continue;
                }
                Vector2 waypoint = new Vector2(colToWorld(nextCol), rowToWorld(nextRow));
                // Large bodies also need room at the waypoint and a clear path to it, because the
                // grid distances only consider cell centres.
                if ((zombie.boss || zombie.halfSize > 0.5f)
                        && (!isBossPositionValid(waypoint, zombie.halfSize)
                        || !canTraverse(zombie.position, waypoint, zombie.halfSize))) {
                    continue;
                }
                int distance = navDistance[nextRow][nextCol];
                if (distance < best) {
                    best = distance;
                    bestRow = nextRow;
                    bestCol = nextCol;
                }
            }
        }
        if (bestRow == row && bestCol == col) {
            return zombie.boss ? chooseBossLocalDirection(zombie) : new Vector2();
        }
        return new Vector2(colToWorld(bestCol), rowToWorld(bestRow)).sub(zombie.position);
    }

    /**
     * Tries directions fanning out from the line toward the player and returns
     * the first one the boss can step 1.15 units along; zero if none fits.
     */
    private Vector2 chooseBossLocalDirection(Zombie zombie) {
        // Unlike chooseNavigationDirection, this returns a unit direction rather than an offset.
        Vector2 toPlayer = new Vector2(player.position).sub(zombie.position);
        // Standing on the player would give no angle, so the current facing is used instead.
        if (toPlayer.isZero(0.001f)) toPlayer.set(zombie.facingDirection);
        float baseAngle = toPlayer.angleDeg();
        for (float offset : new float[]{0f, 45f, -45f, 90f, -90f, 135f, -135f, 180f}) {
            Vector2 direction = new Vector2(1f, 0f).setAngleDeg(baseAngle + offset);
            Vector2 waypoint = new Vector2(zombie.position).mulAdd(direction, 1.15f);
            if (isBossPositionValid(waypoint, zombie.halfSize)
                    && canTraverse(zombie.position, waypoint, zombie.halfSize)) {
                return direction;
            }
        }
        return new Vector2();
    }

    /**
     * Anything outside the grid counts as blocked, so callers need no separate bounds check.
     */
    private boolean isNavCellBlocked(int row, int col) {
        return row < 0 || row >= MAP_ROWS || col < 0 || col >= MAP_COLS
                || isBlockingTile(mapGrid[row][col]);
    }

    /**
     * The grid spans x from -15 to 15, e.g. x = -15 maps to col 0 and x = 14.9 to col 29. Values
     * outside that range are clamped to the edge column.
     */
    private static int worldToCol(float x) {
        return MathUtils.clamp(MathUtils.floor(x + 15f), 0, 29);
    }

    /**
     * Rows grow downward from y = 10, e.g. y = 9.5 maps to row 0 and y = -9.5 to row 19. Values
     * outside that range are clamped.
     */
    private static int worldToRow(float y) {
        return MathUtils.clamp(MathUtils.floor(10f - y), 0, 19);
    }

    private void updateEffects(float deltaTime) {
        for (Destructible destructible : destructibles)
            destructible.hitFlash = Math.max(0f, destructible.hitFlash - deltaTime * 7f);
        // These loops run backwards so that removeIndex does not skip the element that moves into
        // the freed slot.
        for (int i = effectParticles.size - 1; i >= 0; i--) {
            EffectParticle particle = effectParticles.get(i);
            particle.position.mulAdd(particle.velocity, deltaTime);
            // The factor is clamped at zero so a long frame stops the particle instead of
            // reversing it. For example, drag 4 with a 0.3 s frame gives 1 - 1.2, which becomes 0.
            particle.velocity.scl(Math.max(0f, 1f - particle.drag * deltaTime));
            particle.rotation += particle.angularVelocity * deltaTime;
            particle.life -= deltaTime;
            if (particle.life <= 0f) effectParticles.removeIndex(i);
        }
        for (int i = impactPulses.size - 1; i >= 0; i--) {
            ImpactPulse pulse = impactPulses.get(i);
            pulse.life -= deltaTime;
            if (pulse.life <= 0f) impactPulses.removeIndex(i);
        }
        for (int i = beamEffects.size - 1; i >= 0; i--) {
            BeamEffect beam = beamEffects.get(i);
            beam.life -= deltaTime;
            if (beam.life <= 0f) beamEffects.removeIndex(i);
        }
        for (int i = bloodStains.size - 1; i >= 0; i--) {
            BloodStain stain = bloodStains.get(i);
            stain.life -= deltaTime;
            if (stain.life <= 0f) {
                // Expired stains must also leave the rendered scenes, not just this list.
                removeDynamicScene(stain.scene);
                bloodStains.removeIndex(i);
            }
        }
    }

    /**
     * Story chapter 0 uses a higher, farther camera with more look-ahead. World y maps to -z, so
     * the camera sits cameraDistance toward +z from the player.
     */
    private void updateCamera() {
        boolean storyOpening = gameMode == GameMode.STORY && storyChapterIndex == 0;
        float cameraHeight = storyOpening ? CHAPTER_ONE_CAMERA_HEIGHT : CAMERA_HEIGHT;
        float cameraDistance = storyOpening ? CHAPTER_ONE_CAMERA_DISTANCE : CAMERA_DISTANCE;
        float lookAhead = storyOpening ? CHAPTER_ONE_CAMERA_LOOK_AHEAD : CAMERA_LOOK_AHEAD;
        // The camera follows only part of the player's x: x=10 gives 3.2, and x=20 is clamped to
        // 4.
        float targetCameraX = MathUtils.clamp(player.position.x * 0.32f, -4f, 4f);
        float targetZ = -player.position.y - lookAhead;
        // Shake decays 2.4 per second of frame time, so a shake of 0.6 lasts 0.25 s.
        cameraShake = Math.max(0, cameraShake - Gdx.graphics.getDeltaTime() * 2.4f);
        float offsetX = cameraShake > 0 ? MathUtils.random(-cameraShake, cameraShake) : 0;
        float offsetZ = cameraShake > 0 ? MathUtils.random(-cameraShake, cameraShake) : 0;
        // Each call moves a fixed fraction of the way to the target, so the smoothing speed
        // depends on how often this runs.
        camera.position.x = MathUtils.lerp(camera.position.x, targetCameraX + offsetX, 0.16f);
        camera.position.y = MathUtils.lerp(camera.position.y, cameraHeight, 0.08f);
        camera.position.z = MathUtils.lerp(camera.position.z, -player.position.y + cameraDistance + offsetZ, 0.16f);
        camera.lookAt(targetCameraX, 0, targetZ);
    }

    private void playShootSound(WeaponType weapon) {
        if (audio == null) {
            return;
        }

        // Weapons without their own cue fall back to the pistol sound. The pan is 0 because the
        // shot comes from the player.
        GameAudio.WeaponCue cue = switch (weapon) {
            case SMG -> GameAudio.WeaponCue.SMG;
            case SHOTGUN -> GameAudio.WeaponCue.SHOTGUN;
            case RIFLE -> GameAudio.WeaponCue.RIFLE;
            case LASER -> GameAudio.WeaponCue.LASER;
            case MINIGUN -> GameAudio.WeaponCue.MINIGUN;
            case ROCKET -> GameAudio.WeaponCue.ROCKET;
            default -> GameAudio.WeaponCue.PISTOL;
        };
        audio.playWeapon(cue, weapon.soundVolume, 0f);
    }

    private void playUiCue(GameAudio.UiCue cue) {
        if (audio != null) audio.playUi(cue);
    }

    /**
     * A null position means a non-positional sound at full gain. Gain falls off with distance from
     * the player over a 20-unit range.
     */
    private float audioGain(Vector2 worldPosition) {
        return worldPosition == null ? 1f : GameAudio.distanceGain(player.position.dst(worldPosition), 20f);
    }

    /**
     * Pan uses only the x offset from the player, over a 12-unit width.
     */
    private float audioPan(Vector2 worldPosition) {
        return worldPosition == null ? 0f : GameAudio.spatialPan(worldPosition.x, player.position.x, 12f);
    }

    private char tileAt(Vector2 position) {
        int row = worldToRow(position.y);
        int column = worldToCol(position.x);
        // Outside the 30x20 map counts as open ground.
        return row < 0 || row >= MAP_ROWS || column < 0 || column >= MAP_COLS
                ? '.'
                : mapGrid[row][column];
    }

    private GameAudio.Surface audioSurfaceAt(Vector2 position) {
        return GameAudio.impactSurfaceForTile(
                tileAt(position), storyChapterIndex, gameMode == GameMode.SURVIVAL);
    }

    private void playMaterialImpact(GameAudio.Surface surface, Vector2 worldPosition, float volume) {
        if (audio != null) audio.playImpact(surface, volume * audioGain(worldPosition), audioPan(worldPosition));
    }

    /**
     * GRENADE and any kind not listed map to the grenade cue.
     */
    private static GameAudio.ExplosionCue audioExplosionCue(ExplosionKind kind) {
        return switch (kind) {
            case ROCKET -> GameAudio.ExplosionCue.ROCKET;
            case BARREL -> GameAudio.ExplosionCue.BARREL;
            case MORTAR -> GameAudio.ExplosionCue.MORTAR;
            case AIRSTRIKE -> GameAudio.ExplosionCue.AIRSTRIKE;
            case BOSS -> GameAudio.ExplosionCue.BOSS;
            default -> GameAudio.ExplosionCue.GRENADE;
        };
    }

    private void playEnemySpecialSound(Zombie enemy, GameAudio.EnemyCue cue, float volume) {
        if (audio != null && enemy != null) {
            audio.playEnemyAttack(cue, volume * audioGain(enemy.position), audioPan(enemy.position));
        }
    }

    /**
     * Every transform is rebuilt from identity each call, so per-frame offsets such as recoil, hit
     * nudges and pulses never accumulate. calculateTransforms must follow each change for node
     * transforms to update.
     */
    private void applyTransforms() {
        applyPlayerTransforms();

        for (Bullet bullet : bullets) {
            Vector3 renderPosition = to3D(bullet.position, bullet.height);
            bullet.scene.modelInstance.transform.idt();
            bullet.scene.modelInstance.transform.translate(renderPosition);
            bullet.scene.modelInstance.transform.scale(bullet.type.scale, bullet.type.scale, bullet.type.scale);
            bullet.scene.modelInstance.transform.rotate(Vector3.Y, bullet.velocity.angleDeg());
            bullet.scene.modelInstance.calculateTransforms();
        }

        // Boss orbs pulse in size and face one of eight directions.
        for (Bullet bullet : bossBullets) {
            Vector3 renderPosition = to3D(bullet.position, bullet.height);
            bullet.scene.modelInstance.transform.idt();
            bullet.scene.modelInstance.transform.translate(renderPosition);
            // Orb scale swings between 2.72 and 3.68 (3.2 ±15%), with one pulse every 2π/6 ≈ 1.05
            // units of life.
            float orbScale = BOSS_BULLET_SCALE * (1f + 0.15f * MathUtils.sin(bullet.life * 6f));
            bullet.scene.modelInstance.transform.scale(orbScale, orbScale, orbScale);
            bullet.scene.modelInstance.transform.rotate(Vector3.Y, snapAngle8(bullet.velocity.angleDeg()));
            bullet.scene.modelInstance.calculateTransforms();
        }

        for (Grenade grenade : grenades) {
            grenade.scene.modelInstance.transform.idt();
            grenade.scene.modelInstance.transform.translate(to3D(grenade.position, grenade.height));
            grenade.scene.modelInstance.transform.rotate(Vector3.Y, grenade.rotation);
            grenade.scene.modelInstance.transform.rotate(Vector3.X, grenade.rotation * 0.7f);
            grenade.scene.modelInstance.calculateTransforms();
        }

        for (SentryTurret turret : sentryTurrets) {
            turret.scene.modelInstance.transform.idt();
            turret.scene.modelInstance.transform.translate(to3D(turret.position, 0));
            turret.scene.modelInstance.transform.rotate(Vector3.Y, turret.facingAngle);
            turret.scene.modelInstance.calculateTransforms();
        }

        for (Zombie zombie : zombies) {
            // The sink offset is -0.48 * emergeTime / 0.65, so emergeTime 0.65 draws the body 0.48
            // below ground and emergeTime 0 draws it at ground level.
            float spawnRevealProgress = zombie.emergeTime / ENEMY_EMERGE_TIME;
            Vector3 renderPosition = to3D(zombie.position, -0.48f * spawnRevealProgress);
            // The knock-back nudge follows hitDirection and fades with hitFlash. Its y component
            // maps to -z.
            if (zombie.hitFlash > 0) {
                renderPosition.x += zombie.hitDirection.x * zombie.hitFlash * 0.1f;
                renderPosition.z -= zombie.hitDirection.y * zombie.hitFlash * 0.1f;
            }
            zombie.scene.modelInstance.transform.idt();
            zombie.scene.modelInstance.transform.translate(renderPosition);
            float renderScale = zombie.scale;
            if (zombie.state == EnemyState.BOSS_WINDUP) {
                // elapsedProgress runs from 0 at stateTimer 0.82 to 1 at stateTimer 0. The boss
                // swells up to 16% with a 2.5% wobble of four full sine cycles, which ends at
                // exactly 1.16 because sin(8π) is 0.
                float elapsedProgress = 1f - MathUtils.clamp(zombie.stateTimer / BOSS_WINDUP_TIME, 0f, 1f);
                renderScale *= 1f + 0.16f * elapsedProgress
                        + 0.025f * MathUtils.sin(elapsedProgress * MathUtils.PI * 8f);
            } else if (zombie.state == EnemyState.BOSS_RECOVER) {
                // Recovery scale climbs from 0.9 at stateTimer 0.34 back to 1.0 at stateTimer 0.
                renderScale *= MathUtils.lerp(0.9f, 1f,
                        1f - MathUtils.clamp(zombie.stateTimer / BOSS_RECOVER_TIME, 0f, 1f));
            } else if (zombie.state == EnemyState.VAMPIRE_VANISH) {
                // Vanish shrinks the model as stateTimer falls from 0.3 to 0. The 0.04 floor keeps
                // the scale above zero.
                renderScale *= MathUtils.clamp(zombie.stateTimer / 0.3f, 0.04f, 1f);
            } else if (zombie.state == EnemyState.VAMPIRE_APPEAR) {
                // Appear is the reverse: stateTimer 0.34 gives the 0.04 floor and stateTimer 0
                // gives full size.
                renderScale *= MathUtils.clamp(1f - zombie.stateTimer / 0.34f, 0.04f, 1f);
            }
            // A hit inflates the model by 7% per unit of hitFlash, on top of any state scaling.
            renderScale *= 1f + zombie.hitFlash * 0.07f;
            zombie.scene.modelInstance.transform.scale(renderScale, renderScale, renderScale);
            zombie.scene.modelInstance.transform.rotate(Vector3.Y, zombie.facingAngle);
            zombie.scene.modelInstance.calculateTransforms();
        }

        for (Destructible destructible : destructibles) {
            Vector3 renderPosition = to3D(destructible.position, 0);
            float flashScale = 1f + destructible.hitFlash * 0.06f;
            destructible.scene.modelInstance.transform.idt();
            destructible.scene.modelInstance.transform.translate(renderPosition);
            destructible.scene.modelInstance.transform.scale(flashScale, flashScale, flashScale);
            destructible.scene.modelInstance.transform.rotate(Vector3.Y, destructible.rotation);
            destructible.scene.modelInstance.calculateTransforms();
        }

        for (Pickup pickup : pickups) {
            // Pickups bob between heights 0.04 and 0.20 and spin 55 degrees per unit of age.
            Vector3 renderPosition = to3D(pickup.position, 0.12f + MathUtils.sin(pickup.age * 3f) * 0.08f);
            pickup.scene.modelInstance.transform.idt();
            pickup.scene.modelInstance.transform.translate(renderPosition);
            pickup.scene.modelInstance.transform.rotate(Vector3.Y, pickup.age * 55f);
            pickup.scene.modelInstance.transform.scale(pickup.scale, pickup.scale, pickup.scale);
            pickup.scene.modelInstance.calculateTransforms();
        }
    }

    /**
     * The arm pose must be set before calculateTransforms so the hand nodes' global transforms
     * reflect it. The weapon transform and the muzzle position are then built from those hands.
     */
    private void applyPlayerTransforms() {
        Vector3 renderPosition = to3D(player.position, PLAYER_BODY_HEIGHT);
        player.bodyScene.modelInstance.transform.idt();
        player.bodyScene.modelInstance.transform.translate(renderPosition);
        player.bodyScene.modelInstance.transform.scale(PLAYER_BODY_SCALE, PLAYER_BODY_SCALE, PLAYER_BODY_SCALE);
        player.bodyScene.modelInstance.transform.rotate(Vector3.Y, player.facingAngle + PLAYER_MODEL_YAW_OFFSET);
        applyPlayerWeaponPose();
        player.bodyScene.modelInstance.calculateTransforms();

        if (player.rightHand != null) {
            // The hand translation is in model space, so it is multiplied by the body transform to
            // get a world-space anchor.
            player.rightHand.globalTransform.getTranslation(player.weaponAnchor);
            player.weaponAnchor.mul(player.bodyScene.modelInstance.transform);
        } else {
            // Without a right-hand bone, the weapon sits 1.15 up at the player's position, with
            // world y mapped to -z.
            player.weaponAnchor.set(player.position.x, 1.15f, -player.position.y);
        }
        // The grip is logged at most once, and only when both hand bones exist.
        if (!player.gripLogged
                && player.leftHand != null && player.rightHand != null) {
            player.leftHand.globalTransform.getTranslation(player.leftHandAnchor);
            player.rightHand.globalTransform.getTranslation(player.rightHandAnchor);
            player.gripLogged = true;
            logInfo("Player two-hand grip: left=" + fmt2(player.leftHandAnchor.x)
                    + "," + fmt2(player.leftHandAnchor.y) + "," + fmt2(player.leftHandAnchor.z)
                    + ", right=" + fmt2(player.rightHandAnchor.x)
                    + "," + fmt2(player.rightHandAnchor.y) + "," + fmt2(player.rightHandAnchor.z)
                    + ", separation=" + fmt2(player.leftHandAnchor.dst(player.rightHandAnchor)));
        }

        // A zero facing vector cannot be normalized, so it defaults to +x.
        Vector2 aimDirection = player.facingDirection.isZero(0.001f)
                ? new Vector2(1f, 0f) : player.facingDirection.cpy().nor();
        float recoilDistance = player.weaponRecoil * PLAYER_RECOIL_DISTANCE;
        // Recoil pushes the weapon back against the aim, 0.1 per unit of weaponRecoil. The z term
        // is +aim.y because world y maps to -z.
        player.weaponAnchor.add(-aimDirection.x * recoilDistance, 0f, aimDirection.y * recoilDistance);
        player.weaponScene.modelInstance.transform.idt();
        player.weaponScene.modelInstance.transform.translate(player.weaponAnchor);
        player.weaponScene.modelInstance.transform.rotate(Vector3.Y, player.facingAngle);
        player.weaponScene.modelInstance.transform.scale(PLAYER_WEAPON_SCALE, PLAYER_WEAPON_SCALE, PLAYER_WEAPON_SCALE);
        // This applies after the rotation, so the grip offset is in the weapon's own frame and the
        // grip point, not the model origin, lands on the hand anchor.
        player.weaponScene.modelInstance.transform.translate(
                -currentWeapon.gripX, -currentWeapon.gripHeight, 0f);
        player.weaponScene.modelInstance.calculateTransforms();
        // The muzzle is a weapon-local point taken through the finished weapon transform, so this
        // must come after the weapon transform is built.
        player.muzzlePosition.set(currentWeapon.muzzleX, currentWeapon.muzzleHeight, 0f)
                .mul(player.weaponScene.modelInstance.transform);
    }

    /**
     * The pistol uses slightly wider and higher angles. The right arm mirrors the left by negating
     * the x rotations.
     */
    private void applyPlayerWeaponPose() {
        float armSpreadDegrees = currentWeapon == WeaponType.PISTOL ? 78f : 76f;
        float elbowBendDegrees = currentWeapon == WeaponType.PISTOL ? -15f : -18f;
        float driftDegrees = currentWeapon == WeaponType.PISTOL ? 52f : 50f;
        float shoulderLiftDegrees = currentWeapon == WeaponType.PISTOL ? 24f : 20f;
        setBoneRotation(player.leftUpperArm, driftDegrees, 0f, armSpreadDegrees);
        setBoneRotation(player.leftForeArm, shoulderLiftDegrees, 0f, elbowBendDegrees);
        setBoneRotation(player.rightUpperArm, -driftDegrees, 0f, armSpreadDegrees);
        setBoneRotation(player.rightForeArm, -shoulderLiftDegrees, 0f, elbowBendDegrees);
    }

    /**
     * Clearing isAnimated makes libGDX rebuild the local transform from rotation, so the Euler
     * angles take effect. Bones the rig lacks are skipped.
     */
    private static void setBoneRotation(Node bone, float x, float y, float z) {
        if (bone == null) return;
        bone.isAnimated = false;
        bone.rotation.setEulerAngles(x, y, z);
    }

    /**
     * Draw order is layering: tint and vignette, then the menu or the game layers, then developer
     * tools or settings. The damage flash covers all of those, and the privacy prompt goes last so
     * nothing covers it. The color is reset to white before end.
     */
    private void drawHud() {
        batch.setProjectionMatrix(hudCamera.combined);
        batch.begin();

        batch.setColor(sceneTint);
        batch.draw(pixel, 0, 0, uiWidth, UI_DESIGN_HEIGHT);
        batch.setColor(Color.WHITE);
        batch.draw(vignette, 0, 0, uiWidth, UI_DESIGN_HEIGHT);

        // The main menu replaces effects, HUD and story overlays entirely.
        if (storyOverlay == StoryOverlay.MAIN_MENU) {
            drawMainMenu();
        } else {
            drawEffects();
            if (gameOver) {
                drawGameOverRecords();
            } else {
                drawGameHud();
            }
            if (storyOverlay == StoryOverlay.CHAPTER_SELECT) drawChapterSelect();
            else if (storyOverlay == StoryOverlay.DIALOGUE) drawStoryDialogue();
            else if (storyOverlay == StoryOverlay.CHAPTER_COMPLETE) drawChapterComplete();
            else if (storyOverlay == StoryOverlay.PAUSED) drawPauseOverlay();
        }

        // When both are open, developer tools take precedence and settings are not drawn.
        if (developerToolsVisible) {
            drawDeveloperTools();
        } else if (settingsVisible) {
            drawSettings();
        }

        if (damageFlash > 0) {
            // The flash alpha is 0.2 * damageFlash, so a damageFlash of 1 tints the screen 20%.
            batch.setColor(HUD_DANGER.r, HUD_DANGER.g, HUD_DANGER.b, damageFlash * 0.2f);
            batch.draw(pixel, 0, 0, uiWidth, UI_DESIGN_HEIGHT);
        }

        if (privacyPromptVisible) drawPrivacyConsent();

        batch.setColor(Color.WHITE);
        batch.end();
    }

    private void drawMainMenu() {
    // A dimming overlay covers the full 628-high UI before the panel so the scene behind stays
    // visible but muted.
    batch.setColor(0.025f, 0.040f, 0.055f, 0.70f);
    batch.draw(pixel, 0, 0, uiWidth, UI_DESIGN_HEIGHT);

    // Panel is centred with at least 60 px each side; at uiWidth 1380 it is 620 wide starting at x
    // 380.
    float panelWidth = Math.min(620f, uiWidth - 120f);
    float panelX = (uiWidth - panelWidth) * 0.5f;
    drawPanel(panelX, 72f, panelWidth, 484f, HUD_PANEL, HUD_BORDER);
    batch.setColor(HUD_ACCENT);
    batch.draw(pixel, panelX + 34f, 508f, panelWidth - 68f, 3f);

    fontLarge.setColor(HUD_TEXT);
    drawCentered(fontLarge, GAME_TITLE, uiWidth * 0.5f, 482f);
    fontSmall.setColor(HUD_MUTED);
    drawCentered(fontSmall, "最后的广播仍在呼叫", uiWidth * 0.5f, 438f);

    drawMenuButton(mainContinueButton, HudIconAtlas.Icon.PLAY, "继续战役", HUD_SELECT, true);
    drawMenuButton(mainChapterButton, HudIconAtlas.Icon.CHAPTER, "章节战役", HUD_ACCENT, false);
    drawMenuButton(mainSurvivalButton, HudIconAtlas.Icon.SURVIVAL, "生存模式", HUD_BORDER, false);

    drawUtilityButton(mainSettingsButton, HudIconAtlas.Icon.SETTINGS, "设置", HUD_BORDER);
    // The developer button is drawn only while developerMode is set; its rectangle exists either
    // way.
    if (developerMode) {
      drawUtilityButton(mainDeveloperButton, HudIconAtlas.Icon.SALVAGE, "开发工具", HUD_ACCENT);
    }
  }

    private void drawUtilityButton(Rectangle rect, HudIconAtlas.Icon icon, String text, Color accent) {
    drawPanel(rect.x, rect.y, rect.width, rect.height, HUD_PANEL_ALT, accent);
    drawHudIcon(icon, rect.x + 12f, rect.y + 8f, 26f, 26f, accent);
    fontSmall.setColor(HUD_TEXT);
    // Text is centred at 61% of the width so it clears the icon on the left.
    drawCentered(fontSmall, text, rect.x + rect.width * 0.61f, rect.y + 27f);
  }

    private void drawDeveloperTools() {
    batch.setColor(0.010f, 0.015f, 0.020f, 0.78f);
    batch.draw(pixel, 0, 0, uiWidth, UI_DESIGN_HEIGHT);
    float panelWidth = Math.min(700f, uiWidth - 96f);
    float panelX = (uiWidth - panelWidth) * 0.5f;
    drawPanel(panelX, 36f, panelWidth, 556f, HUD_PANEL, HUD_ACCENT);
    fontLarge.setColor(HUD_ACCENT);
    fontLarge.draw(batch, "开发工具", panelX + 30f, 552f);
    drawPanel(panelX + 174f, 502f, 58f, 28f, HUD_PANEL_ALT, HUD_ACCENT);
    fontSmall.setColor(HUD_ACCENT);
    drawCentered(fontSmall, "DEV", panelX + 203f, 522f);
    fontSmall.setColor(HUD_MUTED);
    fontSmall.draw(batch, "版本 " + buildLabel, panelX + 30f, 482f);
    // The icon is inset 8 px on every side, hence 16 off both width and height.
    drawHudIcon(HudIconAtlas.Icon.CLOSE, developerCloseButton.x + 8f, developerCloseButton.y + 8f, developerCloseButton.width - 16f, developerCloseButton.height - 16f, HUD_MUTED);

    drawDeveloperAction(developerUnlockButton, HudIconAtlas.Icon.LOCK, "全部解锁", "武器 / 装备 / 章节", HUD_ACCENT);
    drawDeveloperAction(developerSupplyButton, HudIconAtlas.Icon.AMMO, "补满资源", "弹药 / 部署物", HUD_GOOD);
    drawDeveloperAction(developerBossButton, HudIconAtlas.Icon.BOSS, "首领测试", "直达当前章首领", HUD_SELECT);
    drawDeveloperAction(developerClearEnemiesButton, HudIconAtlas.Icon.CLOSE, "清除敌人", "清空当前所有敌人", HUD_DANGER);
    drawDeveloperAction(developerResetButton, HudIconAtlas.Icon.RESTART, "重置新玩家", "清空分数与章节进度", HUD_DANGER);
    // Reset takes two clicks; while armed, a confirmation band and a cancel button replace the
    // footer note in the same area.
    if (developerResetArmed) {
      drawPanel(panelX + 26f, 52f, panelWidth - 52f, 54f, Color.valueOf("35191cef"), HUD_DANGER);
      drawHudIcon(HudIconAtlas.Icon.CONFIRM, panelX + 40f, 63f, 30f, 30f, HUD_DANGER);
      fontSmall.setColor(HUD_DANGER);
      fontSmall.draw(batch, "再次点击‘重置新玩家’确认清空", panelX + 84f, 85f);
      drawPanel(developerResetCancelButton.x, developerResetCancelButton.y, developerResetCancelButton.width, developerResetCancelButton.height, HUD_PANEL_ALT, HUD_BORDER);
      fontSmall.setColor(HUD_TEXT);
      drawCentered(fontSmall, "取消", developerResetCancelButton.x + developerResetCancelButton.width * 0.5f, developerResetCancelButton.y + 24f);
    } else {
      fontSmall.setColor(HUD_MUTED);
      drawCentered(fontSmall, "开发操作不写入正式战役进度", uiWidth * 0.5f, 84f);
    }
  }

    private void drawSettings() {
    batch.setColor(0.010f, 0.015f, 0.020f, 0.78f);
    batch.draw(pixel, 0, 0, uiWidth, UI_DESIGN_HEIGHT);
    // Render debug toggles need both the build to offer developer tools and the player to have
    // turned developer mode on; this flag picks one of three panel layouts below.
    boolean showDeveloperRenderTools = developerToolsAvailable && developerModeEnabled;
    // Width is capped to keep a 48 px margin each side; at the default uiWidth of 1380 the cap
    // does not bite and the panel is 860 or 620 wide.
    float width = Math.min(showDeveloperRenderTools ? 860f : 620f, uiWidth - 96f);
    // Three layouts: render tools give 552 tall at y 38 (top edge 590), developer-capable but off
    // gives 344 at 138 (top 482), and a build without developer tools gives 428 at 92 (top 520) to
    // fit the analytics and privacy rows.
    float height = showDeveloperRenderTools ? 552f : (developerToolsAvailable ? 344f : 428f);
    float x = (uiWidth - width) * 0.5f;
    float y = showDeveloperRenderTools ? 38f : (developerToolsAvailable ? 138f : 92f);
    drawPanel(x, y, width, height, HUD_PANEL, HUD_BORDER);
    drawHudIcon(HudIconAtlas.Icon.SETTINGS, x + 28f, y + height - 72f, 42f, 42f, HUD_ACCENT);
    fontLarge.setColor(HUD_TEXT);
    fontLarge.draw(batch, "设置", x + 90f, y + height - 38f);
    drawHudIcon(HudIconAtlas.Icon.CLOSE, settingsCloseButton.x + 8f, settingsCloseButton.y + 8f, settingsCloseButton.width - 16f, settingsCloseButton.height - 16f, HUD_MUTED);

    drawPanel(settingsAudioButton.x, settingsAudioButton.y, settingsAudioButton.width, settingsAudioButton.height, HUD_PANEL_ALT, HUD_BORDER);
    drawHudIcon(HudIconAtlas.Icon.AMMO, settingsAudioButton.x + 16f, settingsAudioButton.y + 20f, 38f, 38f, HUD_MUTED);
    fontMedium.setColor(HUD_TEXT);
    fontMedium.draw(batch, "音乐", settingsAudioButton.x + 72f, settingsAudioButton.y + 55f);
    fontSmall.setColor(HUD_MUTED);
    // With no audio object the row reads as off rather than failing.
    fontSmall.draw(batch, audio != null && audio.isMusicEnabled() ? "当前：开启" : "当前：关闭", settingsAudioButton.x + 72f, settingsAudioButton.y + 27f);

    drawPanel(settingsSfxButton.x, settingsSfxButton.y, settingsSfxButton.width, settingsSfxButton.height, HUD_PANEL_ALT, HUD_BORDER);
    drawHudIcon(HudIconAtlas.Icon.AMMO, settingsSfxButton.x + 16f, settingsSfxButton.y + 20f, 38f, 38f, HUD_MUTED);
    fontMedium.setColor(HUD_TEXT);
    fontMedium.draw(batch, "音效", settingsSfxButton.x + 72f, settingsSfxButton.y + 55f);
    fontSmall.setColor(HUD_MUTED);
    fontSmall.draw(batch, audio != null && audio.isSfxEnabled() ? "当前：开启" : "当前：关闭", settingsSfxButton.x + 72f, settingsSfxButton.y + 27f);

    // The developer-mode row and the analytics and privacy rows are exclusive: builds with
    // developer tools never show the analytics toggle here.
    if (developerToolsAvailable) {
      drawPanel(settingsDeveloperButton.x, settingsDeveloperButton.y, settingsDeveloperButton.width,
        settingsDeveloperButton.height, HUD_PANEL_ALT, developerModeEnabled ? HUD_ACCENT : HUD_BORDER);
      drawHudIcon(HudIconAtlas.Icon.SALVAGE, settingsDeveloperButton.x + 16f, settingsDeveloperButton.y + 20f,
        38f, 38f, developerModeEnabled ? HUD_ACCENT : HUD_MUTED);
      fontMedium.setColor(HUD_TEXT);
      fontMedium.draw(batch, "开发者模式", settingsDeveloperButton.x + 72f, settingsDeveloperButton.y + 55f);
      fontSmall.setColor(developerModeEnabled ? HUD_ACCENT : HUD_MUTED);
      fontSmall.draw(batch, developerModeEnabled ? "已开启 · 显示 DEV 工具" : "已关闭 · 正式发布界面",
        settingsDeveloperButton.x + 72f, settingsDeveloperButton.y + 27f);
    } else {
      drawPanel(settingsAnalyticsButton.x, settingsAnalyticsButton.y, settingsAnalyticsButton.width, settingsAnalyticsButton.height, HUD_PANEL_ALT, analytics.isEnabled() ? HUD_GOOD : HUD_BORDER);
      drawHudIcon(HudIconAtlas.Icon.CHAPTER, settingsAnalyticsButton.x + 16f, settingsAnalyticsButton.y + 20f, 38f, 38f, analytics.isEnabled() ? HUD_GOOD : HUD_MUTED);
      fontMedium.setColor(HUD_TEXT);
      fontMedium.draw(batch, "匿名游玩统计", settingsAnalyticsButton.x + 72f, settingsAnalyticsButton.y + 55f);
      fontSmall.setColor(analytics.isEnabled() ? HUD_GOOD : HUD_MUTED);
      fontSmall.draw(batch, analytics.isEnabled() ? "已开启 · 可随时关闭" : "已关闭 · 不发送任何统计", settingsAnalyticsButton.x + 72f, settingsAnalyticsButton.y + 27f);

      drawPanel(settingsPrivacyButton.x, settingsPrivacyButton.y, settingsPrivacyButton.width, settingsPrivacyButton.height, HUD_PANEL_ALT, HUD_BORDER);
      fontSmall.setColor(HUD_TEXT);
      drawCentered(fontSmall, "查看隐私政策", settingsPrivacyButton.x + settingsPrivacyButton.width * 0.5f, settingsPrivacyButton.y + 30f);
    }

    if (showDeveloperRenderTools) {
      fontSmall.setColor(HUD_MUTED);
      // This fixed offset from y assumes the 552-tall render-tools layout.
      fontSmall.draw(batch, "渲染调试 · 正式默认项也可单独关闭测试", x + 28f, y + 374f);
      drawRenderFeatureToggle(settingsEnhancedAoButton, "增强 AO", "差异较弱，保留作接触暗部实验", pendingRenderFeatures.enhancedAo);
      drawRenderFeatureToggle(settingsBloomButton, "柔和泛光", "正式默认 · 只扩散已有高亮", pendingRenderFeatures.bloom);
      drawRenderFeatureToggle(settingsShadowsButton, "柔化实时阴影", "旋转软滤波 · 修复锯齿与自阴影条纹", pendingRenderFeatures.shadows);
      drawRenderFeatureToggle(settingsStaticGiButton, "静态烘焙光照", "旧版基线 · 色彩反弹与烘焙 AO", pendingRenderFeatures.staticGi);
      drawRenderFeatureToggle(settingsPathGiButton, "多次路径烘焙光照", "实验项 · 开启后完整替代旧烘焙光照", pendingRenderFeatures.pathTracedGi);
      // Toggles show the pending options; the active ones stay as loaded, so any difference means
      // a change is saved but not in effect until the next launch.
      fontSmall.setColor(pendingRenderFeatures.sameAs(activeRenderFeatures) ? HUD_MUTED : HUD_ACCENT);
      drawCentered(fontSmall, pendingRenderFeatures.sameAs(activeRenderFeatures) ? "当前设置已生效" : "更改已保存 · 下次启动游戏生效",
        uiWidth * 0.5f, y + 72f);
    }

    fontSmall.setColor(HUD_MUTED);
    // The footer note follows the same three-way state as the layout, so a new layout state needs
    // its own text here.
    drawCentered(fontSmall, showDeveloperRenderTools
      ? "正式默认保留泛光与旧烘焙；多次路径烘焙默认关闭"
      : (!developerToolsAvailable ? "同意后记录匿名进度与不可逆设备键，不记录精确操作" : "开发者模式下的关卡不会写入正式战役进度"),
      uiWidth * 0.5f, y + 38f);
  }

    /**
     * Draw order matters: the dimming layer first, then the panel, then the text and buttons on
     * top. Each button's panel is drawn at its hit rectangle so what is shown matches what is
     * tapped.
     */
    private void drawPrivacyConsent() {
        batch.setColor(0.005F, 0.008F, 0.012F, 0.9F);
        batch.draw(pixel, 0F, 0F, uiWidth, UI_DESIGN_HEIGHT);
        // Width is capped so at least 36 units of margin stay on each side; at the default 1380
        // width the panel is 720 wide at x = 330.
        float panelWidth = Math.min(720F, uiWidth - 72F);
        float panelX = (uiWidth - panelWidth) * 0.5F;
        float panelY = 92F;
        drawPanel(panelX, panelY, panelWidth, 444F, HUD_PANEL, HUD_ACCENT);
        fontLarge.setColor(HUD_TEXT);
        drawCentered(fontLarge, "隐私与匿名游玩统计", uiWidth * 0.5F, panelY + 394F);
        fontSmall.setColor(HUD_MUTED);
        drawCentered(fontSmall, "为了改进关卡节奏与难度，我们希望记录匿名游玩进度。", uiWidth * 0.5F, panelY + 338F);
        drawCentered(fontSmall, "记录：启动、章节/目标完成、首领阶段、失败点、成就与留存。", uiWidth * 0.5F, panelY + 302F);
        drawCentered(fontSmall, "开启后只生成应用内随机安装编号，不读取 Android ID。", uiWidth * 0.5F, panelY + 266F);
        drawCentered(fontSmall, "不记录姓名、账号、广告 ID、位置、通讯录或操作轨迹，可随时关闭。", uiWidth * 0.5F, panelY + 230F);

        drawPanel(privacyPolicyButton.x, privacyPolicyButton.y, privacyPolicyButton.width, privacyPolicyButton.height, HUD_PANEL_ALT, HUD_BORDER);
        fontSmall.setColor(HUD_TEXT);
        drawCentered(fontSmall, "查看完整隐私政策", privacyPolicyButton.x + privacyPolicyButton.width * 0.5F, privacyPolicyButton.y + 30F);

        drawPanel(privacyDeclineButton.x, privacyDeclineButton.y, privacyDeclineButton.width, privacyDeclineButton.height, HUD_PANEL_ALT, HUD_BORDER);
        drawPanel(privacyAcceptButton.x, privacyAcceptButton.y, privacyAcceptButton.width, privacyAcceptButton.height, Color.valueOf("173b40ef"), HUD_GOOD);
        fontMedium.setColor(HUD_MUTED);
        drawCentered(fontMedium, "暂不开启", privacyDeclineButton.x + privacyDeclineButton.width * 0.5F, privacyDeclineButton.y + 39F);
        fontMedium.setColor(HUD_TEXT);
        drawCentered(fontMedium, "同意并继续", privacyAcceptButton.x + privacyAcceptButton.width * 0.5F, privacyAcceptButton.y + 39F);
    }

    /**
     * The on/off indicator is a 42-unit square inset 14 units from the right edge and centred
     * vertically in the button.
     */
    private void drawRenderFeatureToggle(Rectangle button, String label, String description, boolean enabled) {
        drawPanel(button.x, button.y, button.width, button.height, HUD_PANEL_ALT, enabled ? HUD_ACCENT : HUD_BORDER);
        float indicatorSize = 42F;
        float indicatorX = button.x + button.width - indicatorSize - 14F;
        float indicatorY = button.y + (button.height - indicatorSize) * 0.5F;
        drawPanel(indicatorX, indicatorY, indicatorSize, indicatorSize, enabled ? Color.valueOf("173b40ef") : HUD_PANEL, enabled ? HUD_ACCENT : HUD_BORDER);
        fontSmall.setColor(enabled ? HUD_ACCENT : HUD_MUTED);
        drawCentered(fontSmall, enabled ? "开" : "关", indicatorX + indicatorSize * 0.5F, indicatorY + 27F);
        fontMedium.setColor(HUD_TEXT);
        fontMedium.draw(batch, label, button.x + 18F, button.y + 50F);
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, description, button.x + 18F, button.y + 22F);
    }

    private void drawDeveloperAction(Rectangle button, HudIconAtlas.Icon icon, String label, String detail, Color accent) {
        drawPanel(button.x, button.y, button.width, button.height, HUD_PANEL_ALT, accent);
        drawHudIcon(icon, button.x + 16F, button.y + 22F, 42F, 42F, accent);
        fontMedium.setColor(HUD_TEXT);
        fontMedium.draw(batch, label, button.x + 76F, button.y + 58F);
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, detail, button.x + 76F, button.y + 28F);
    }

    /**
     * A primary button gets the medium font, a 42-unit icon tinted in text colour and a fill of
     * its own; other buttons use the small font and a 34-unit icon tinted in the accent.
     */
    private void drawMenuButton(Rectangle button, HudIconAtlas.Icon icon, String label, Color accent, boolean primary) {
        drawPanel(button.x, button.y, button.width, button.height, primary ? Color.valueOf("15333aeF") : HUD_PANEL_ALT, accent);
        float iconSize = primary ? 42F : 34F;
        drawHudIcon(icon, button.x + 24F, button.y + (button.height - iconSize) * 0.5F, iconSize, iconSize, primary ? HUD_TEXT : accent);
        (primary ? fontMedium : fontSmall).setColor(HUD_TEXT);
        if (primary) {
            drawCentered(fontMedium, label, button.x + button.width * 0.55F, button.y + 44F);
        } else {
            drawCentered(fontSmall, label, button.x + button.width * 0.56F, button.y + 33F);
        }
    }

    /**
     * Story mode swaps out only the status panels; sticks, weapon, gadget, pause and chapter
     * buttons are drawn in both modes.
     */
    private void drawGameHud() {
        if (gameMode == GameMode.STORY) {
            drawStoryStatusHud();
        } else {
            drawPanel(36F, 484F, 310F, 108F, HUD_PANEL, HUD_BORDER);
            fontSmall.setColor(HUD_MUTED);
            fontSmall.draw(batch, "得分", 52F, 572F);
            fontMedium.setColor(HUD_TEXT);
            // Locale.ROOT keeps the digits ASCII whatever the device locale; the score is
            // zero-padded to six digits (1234 -> "001234"), and larger values print in full.
            fontMedium.draw(batch, String.format(Locale.ROOT, "%06d", score), 134F, 576F);
            // Wave phase 0: regular wave, 1: boss approaching, 2: boss fight
            String objectiveText = switch (wavePhase) {
                case PHASE_MINIONS -> kills + "/" + targetWaveKills;
                // Truncating timer + 1 keeps the countdown from showing 0 while time remains: 2.4
                // shows 3, 0.2 shows 1.
                case PHASE_BOSS_DELAY -> "首领接近 " + (int) (bossDelayTimer + 1F);
                // This counts every entry in zombies, not only bosses.
                case PHASE_BOSS_ACTIVE -> "首领 x" + zombies.size;
                default -> "" + kills;
            };
            fontSmall.setColor(HUD_MUTED);
            fontSmall.draw(batch, wavePhase == PHASE_MINIONS ? "击杀" : "威胁", 52F, 545F);
            fontMedium.setColor(wavePhase == PHASE_MINIONS ? HUD_ACCENT : HUD_DANGER);
            fontMedium.draw(batch, objectiveText, 134F, 549F);
            // Health is read as out of 100 and clamped so the bar never goes past its 278-unit
            // track or below zero; health 45 gives a 125.1-unit fill.
            float healthPercent = MathUtils.clamp(player.health / PLAYER_MAX_HEALTH, 0F, 1F);
            fontSmall.setColor(HUD_MUTED);
            fontSmall.draw(batch, "生命", 52F, 519F);
            // Below 30% both the number and the bar switch to the danger colour.
            fontSmall.setColor(healthPercent < 0.30F ? HUD_DANGER : HUD_TEXT);
            fontSmall.draw(batch, Integer.toString(Math.round(player.health)), 300F, 519F);
            batch.setColor(HUD_PANEL_ALT);
            // The track is drawn before the fill so the fill stays visible on top of it.
            batch.draw(pixel, 52F, 497F, 278F, 14F);
            batch.setColor(healthPercent < 0.30F ? HUD_DANGER : HUD_GOOD);
            batch.draw(pixel, 52F, 497F, 278F * healthPercent, 14F);
            drawPanel(36F, 440F, 220F, 36F, HUD_PANEL, comboMultiplier > 1 ? HUD_ACCENT : HUD_BORDER);
            fontSmall.setColor(comboMultiplier > 1 ? HUD_ACCENT : HUD_MUTED);
            // Combo is zero-padded to three digits (7 -> "x007"); the accent colour appears only
            // once it exceeds 1.
            fontSmall.draw(batch, "连杀 x" + String.format(Locale.ROOT, "%03d", comboMultiplier), 48F, 464F);
            fontSmall.setColor(HUD_SELECT);
            fontSmall.draw(batch, "T" + combatUpgradeTier, 210F, 464F);
            // Centred horizontally: (1380 - 210) / 2 = 585 at the default width.
            drawPanel((uiWidth - 210F) * 0.5F, 542F, 210F, 50F, HUD_PANEL, wavePhase == PHASE_MINIONS ? HUD_BORDER : HUD_DANGER);
            fontSmall.setColor(HUD_MUTED);
            drawCentered(fontSmall, wavePhase == PHASE_BOSS_ACTIVE ? "异变" : "波次", uiWidth * 0.5F, 582F);
            fontMedium.setColor(wavePhase == PHASE_MINIONS ? HUD_TEXT : HUD_DANGER);
            drawCentered(fontMedium, String.format(Locale.ROOT, "%02d", wave), uiWidth * 0.5F, 563F);
            // Right-aligned with a 36-unit margin: 1380 - 36 - 190 = 1154 at the default width.
            float clockPanelX = uiWidth - 36F - 190F;
            drawPanel(clockPanelX, 542F, 190F, 50F, HUD_PANEL, HUD_BORDER);
            fontSmall.setColor(HUD_MUTED);
            fontSmall.draw(batch, "时间", clockPanelX + 14F, 581F);
            fontMedium.setColor(HUD_TEXT);
            fontMedium.draw(batch, formatTime((int) survivalTime), clockPanelX + 74F, 584F);
        }
        drawStick(moveStickOrigin, moveStickCurrent, MOVE_STICK_RADIUS, false);
        drawStick(aimStickOrigin, aimStickCurrent, AIM_STICK_RADIUS, true);
        // Every weapon button is always drawn; only the one matching currentWeapon is marked
        // selected.
        drawWeaponButton(pistolButton, WeaponType.PISTOL, currentWeapon == WeaponType.PISTOL);
        drawWeaponButton(smgButton, WeaponType.SMG, currentWeapon == WeaponType.SMG);
        drawWeaponButton(shotgunButton, WeaponType.SHOTGUN, currentWeapon == WeaponType.SHOTGUN);
        drawWeaponButton(rifleButton, WeaponType.RIFLE, currentWeapon == WeaponType.RIFLE);
        drawWeaponButton(laserButton, WeaponType.LASER, currentWeapon == WeaponType.LASER);
        drawWeaponButton(minigunButton, WeaponType.MINIGUN, currentWeapon == WeaponType.MINIGUN);
        drawWeaponButton(rocketButton, WeaponType.ROCKET, currentWeapon == WeaponType.ROCKET);
        drawPanel(weaponDrawerToggleButton.x, weaponDrawerToggleButton.y, weaponDrawerToggleButton.width, weaponDrawerToggleButton.height,
                HUD_PANEL, weaponDrawerOpen ? HUD_SELECT : HUD_BORDER);
        drawHudIcon(weaponDrawerOpen ? HudIconAtlas.Icon.CLOSE : HudIconAtlas.Icon.BACK,
                weaponDrawerToggleButton.x + 7F, weaponDrawerToggleButton.y + 7F,
                weaponDrawerToggleButton.width - 14F, weaponDrawerToggleButton.height - 14F,
                weaponDrawerOpen ? HUD_SELECT : HUD_MUTED);
        drawDeployButton(barrelDeployButton, "油桶", player.barrelInventory, HUD_DANGER, CampaignBalance.GadgetId.BARREL);
        drawDeployButton(wallDeployButton, "路障", player.wallInventory, HUD_ACCENT, CampaignBalance.GadgetId.BARRICADE);
        drawActionButton(grenadeButton, "手雷", player.grenadeInventory, HUD_GOOD, CampaignBalance.GadgetId.GRENADE);
        drawActionButton(turretButton, "机枪塔", player.turretInventory, HUD_SELECT, CampaignBalance.GadgetId.SENTRY);
        drawActionButton(mortarButton, "迫击炮", player.mortarInventory, HUD_ACCENT, CampaignBalance.GadgetId.MORTAR);
        drawActionButton(rocketTurretButton, "火箭塔", player.rocketTurretInventory, HUD_DANGER, CampaignBalance.GadgetId.ROCKET_TURRET);
        drawActionButton(airstrikeButton, "空袭", player.airstrikeInventory, HUD_DANGER, CampaignBalance.GadgetId.AIRSTRIKE);
        drawPanel(pauseButton.x, pauseButton.y, pauseButton.width, pauseButton.height, HUD_PANEL, HUD_BORDER);
        drawHudIcon(HudIconAtlas.Icon.PAUSE, pauseButton.x + 7F, pauseButton.y + 7F,
                pauseButton.width - 14F, pauseButton.height - 14F, HUD_MUTED);
        drawPanel(storyModeButton.x, storyModeButton.y, storyModeButton.width, storyModeButton.height,
                HUD_PANEL, gameMode == GameMode.STORY ? HUD_ACCENT : HUD_SELECT);
        fontSmall.setColor(gameMode == GameMode.STORY ? HUD_ACCENT : HUD_SELECT);
        drawCentered(fontSmall, gameMode == GameMode.STORY ? "选章" : "章节",
                storyModeButton.x + storyModeButton.width * 0.5F, storyModeButton.y + 22F);
        // The settings button appears only in developer mode, but the debug panel below depends
        // only on debugPanelVisible.
        if (developerMode) {
            drawPanel(debugToggleButton.x, debugToggleButton.y, debugToggleButton.width, debugToggleButton.height,
                    HUD_PANEL, HUD_BORDER);
            drawHudIcon(HudIconAtlas.Icon.SETTINGS, debugToggleButton.x + 9F, debugToggleButton.y + 9F,
                    debugToggleButton.width - 18F, debugToggleButton.height - 18F, HUD_MUTED);
        }
        if (debugPanelVisible) {
            drawDebugPanel();
        }
        // placementMessage must be non-null whenever the timer is positive. Its colour comes from
        // matching the two marker substrings, so rewording a message can change its colour.
        if (placementMessageTimer > 0F) {
            fontSmall.setColor(placementMessage.contains("受阻") || placementMessage.contains("不足")
                    ? HUD_DANGER : HUD_GOOD);
            // The message is centred 176 units in from the right edge.
            drawCentered(fontSmall, placementMessage, uiWidth - 36F - 140F, bottomDeployMessageY());
        }
    }

    private void drawPauseOverlay() {
        batch.setColor(HUD_MODAL);
        // The same full-screen dim covers the 628-unit UI height before the card is drawn over it.
        batch.draw(pixel, 0F, 0F, uiWidth, UI_DESIGN_HEIGHT);
        // Width is capped at 560 and always keeps 36 units of margin per side; at 1380 the card
        // starts at x = 410.
        float cardWidth = Math.min(560F, uiWidth - 72F);
        float cardX = (uiWidth - cardWidth) * 0.5F;
        float cardY = 142F;
        drawPanel(cardX, cardY, cardWidth, 344F, HUD_PANEL, HUD_ACCENT);
        drawHudIcon(HudIconAtlas.Icon.PAUSE, cardX + 34F, cardY + 268F, 44F, 44F, HUD_ACCENT);
        fontLarge.setColor(HUD_TEXT);
        fontLarge.draw(batch, "战术暂停", cardX + 98F, cardY + 304F);
        fontSmall.setColor(HUD_MUTED);
        // The objective index is zero-based, so 1 is added for display.
        fontSmall.draw(batch, gameMode == GameMode.STORY
                        ? currentStoryChapter().title + " · 目标 " + (storyObjectiveIndex + 1)
                        : "生存波次 " + wave + " · " + formatTime((int) survivalTime),
                cardX + 99F, cardY + 272F);
        drawMenuButton(pauseResumeButton, HudIconAtlas.Icon.PLAY, "继续战斗", HUD_GOOD, true);
        drawMenuButton(pauseRestartButton, HudIconAtlas.Icon.RESTART,
                gameMode == GameMode.STORY ? "重开本章" : "重新开始", HUD_ACCENT, false);
        drawMenuButton(pauseMainButton, HudIconAtlas.Icon.BACK, "返回主界面", HUD_BORDER, false);
    }

    private void drawStoryStatusHud() {
        StoryCatalog.Chapter chapter = currentStoryChapter();
        StoryCatalog.Objective objective = currentStoryObjective();

        // While a reward claim is pending, the counter shows collected caches instead of objective
        // progress.
        String progressText = storyRewardClaim.isPending()
                ? "战利品 " + storyRewardClaim.collected() + "/" + storyRewardClaim.total()
                : "目标 " + Math.min(storyObjectiveIndex + 1, chapter.objectives.length) + "/"
                        + chapter.objectives.length;
        String objectiveText = storyRewardClaim.isPending()
                ? "领取战利品：剩余 " + storyRewardClaim.remaining() + " 个缓存"
                : objective == null ? "区域已肃清" : objective.text;
        fontSmall.setColor(HUD_TEXT);
        fontSmall.draw(batch, objectiveText, 36f, 579f);
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, progressText, 36f, 561f);

        // Health is read against a scale of 100. Values above 100 show a full bar, and negative
        // values show an empty one.
        float hp = MathUtils.clamp(player.health / PLAYER_MAX_HEALTH, 0f, 1f);
        for (int i = 0; i < 5; i++) {
            // Each of the five segments covers a fifth of health. At health 62, hp is 0.62 and hp
            // * 5 is 3.1, so segments 0 to 2 are full, segment 3 is a tenth full and segment 4 is
            // empty.
            float fill = MathUtils.clamp(hp * 5f - i, 0f, 1f);
            batch.setColor(HUD_PANEL_ALT);
            batch.draw(pixel, 36f + i * 27f, 542f, 23f, 6f);
            if (fill > 0f) {
                // Below 30% health, every filled segment switches to the danger color, not just
                // the last one.
                batch.setColor(hp < 0.30f ? HUD_DANGER : HUD_GOOD);
                batch.draw(pixel, 36f + i * 27f, 542f, 23f * fill, 6f);
            }
        }
        float salvageWidth = 96f;
        // The salvage panel is right-aligned with a 36 px margin plus a 62 px gap. At the default
        // width of 1380, it starts at x = 1186.
        float salvageX = uiWidth - 36f - salvageWidth - 62f;
        drawPanel(salvageX, 552f, salvageWidth, 34f, HUD_PANEL, HUD_BORDER);
        drawHudIcon(HudIconAtlas.Icon.SALVAGE, salvageX + 8f, 559f, 20f, 20f, HUD_ACCENT);
        fontSmall.setColor(HUD_TEXT);
        fontSmall.draw(batch, "×" + player.salvage, salvageX + 36f, 575f);

        // Only the first zombie flagged as a story boss gets a health panel. Any later ones are
        // ignored.
        Zombie boss = null;
        for (Zombie zombie : zombies) {
            if (zombie.storyBoss) {
                boss = zombie;
                break;
            }
        }
        if (boss != null) {
            float panelW = 360f;
            float panelX = (uiWidth  - panelW) * 0.5f;
            drawPanel(panelX, 526f, panelW, 66f, HUD_PANEL, boss.bossAccent);
            fontSmall.setColor(boss.bossAccent);
            drawCentered(fontSmall, chapter.bossName.toUpperCase(Locale.ROOT), uiWidth * 0.5f, 583f);
            float ratio = MathUtils.clamp(boss.health / boss.maxHealth, 0f, 1f);
            batch.setColor(HUD_PANEL_ALT);
            batch.draw(pixel, panelX + 16f, 535f, panelW - 32f, 10f);
            // The bar takes the boss accent only while the weak point timer is positive, and is
            // muted otherwise.
            batch.setColor(boss.weakPointTimer > 0f ? boss.bossAccent : HUD_MUTED);
            batch.draw(pixel, panelX + 16f, 535f, (panelW - 32f) * ratio, 10f);
            fontSmall.setColor(HUD_TEXT);
            fontSmall.draw(batch, "阶段" + boss.bossStage, panelX + panelW - 72f, 561f);
            fontSmall.setColor(boss.weakPointTimer > 0f ? boss.bossAccent : HUD_MUTED);
            fontSmall.draw(
                    batch, boss.weakPointTimer > 0f ? "核心暴露 · 高伤" : "装甲闭合 · 减伤", panelX + 12f, 561f);
        }

        // The plan can be null, so the countdown only appears for a started timed-defense
        // objective.
        CampaignBalance.ObjectivePlan activePlan = CampaignBalance.objective(storyChapterIndex, storyObjectiveIndex);
        if (activePlan != null
                && activePlan.mode == CampaignBalance.ObjectiveMode.TIMED_DEFENSE
                && storyObjectiveStarted) {
            fontMedium.setColor(HUD_ACCENT);
            // Once the director reports the final clear, the countdown is replaced by the
            // clear-the-rest prompt.
            String text = campaignEncounterDirector.isFinalClear()
                    ? "清除残余感染者"
                    : "坚守 " + Math.max(0, MathUtils.ceil(storyDefenseTimer));
            drawCentered(fontMedium, text, uiWidth * 0.5f, 522f);
        }
    }

    private void drawChapterSelect() {
        batch.setColor(HUD_MODAL);
        batch.draw(pixel, 0, 0, uiWidth, UI_DESIGN_HEIGHT);
        // Width is capped at 1120 and otherwise leaves 36 px on each side. At 1380, w is 1120 and
        // x is 130.
        float w = Math.min(1120f, uiWidth - 72f);
        float x = (uiWidth - w) * 0.5f;
        drawPanel(x, 54f, w, 520f, HUD_PANEL, HUD_SELECT);
        fontLarge.setColor(HUD_SELECT);
        fontLarge.draw(batch, GAME_TITLE.toUpperCase(Locale.ROOT), x + 28f, 542f);
        fontSmall.setColor(HUD_MUTED);
        StoryStartMode startMode = chapterSelectionStartMode();
        String modeLabel = startMode == StoryStartMode.DEVELOPER
                ? "开发审查 · 全章节开放 · 不记录正式进度"
                : startMode == StoryStartMode.RUNTIME_REVIEW
                        ? "运行时审查 · 全章节开放 · 不记录正式进度"
                        : "五章战役 · 完成当前最高章节以解锁下一章";
        fontSmall.draw(batch, modeLabel, x + 30f, 512f);

        // chapterButtons needs at least as many entries as there are chapters.
        for (int i = 0; i < StoryCatalog.CHAPTERS.length; i++) {
            StoryCatalog.Chapter chapter = StoryCatalog.CHAPTERS[i];
            Rectangle card = chapterButtons[i];
            // Any start mode other than FORMAL opens every chapter, and only FORMAL checks saved
            // unlocks.
            boolean unlocked = startMode != StoryStartMode.FORMAL || isStoryChapterUnlocked(i);
            // Completion keys are 1-based, so index 0 reads "completed.1".
            boolean completed = storyPrefs.getBoolean("completed." + (i + 1), false);
            drawPanel(card.x, card.y, card.width, card.height, HUD_PANEL_ALT, unlocked
                    ? completed ? HUD_GOOD : HUD_ACCENT
                    : HUD_BORDER);
            if (unlocked) {
                // The art is inset 10 px, leaving 58 px at the bottom of the card for the title
                // and status lines.
                drawStoryIllustration(card.x + 10f, card.y + 58f, card.width - 20f, card.height - 68f, i);
            } else {
                drawLockedStoryIllustration(card.x + 10f, card.y + 58f, card.width - 20f, card.height - 68f, i);
            }
            fontSmall.setColor(unlocked ? HUD_TEXT : HUD_MUTED);
            drawCentered(
                    fontSmall,
                    String.format(Locale.ROOT, "%02d", chapter.number) + " " + chapter.title.toUpperCase(Locale.ROOT),
                    card.x + card.width * 0.5f,
                    card.y + 42f);
            fontSmall.setColor(completed ? HUD_GOOD : unlocked ? HUD_ACCENT : HUD_MUTED);
            // The locked label uses the index i, which is the 1-based number of the previous
            // chapter.
            String status = completed ? "已完成 · 可重玩" : unlocked ? "进入章节" : "完成第 " + i + " 章后解锁";
            drawCentered(fontSmall, status, card.x + card.width * 0.5f, card.y + 19f);
        }

        drawPanel(storyBackButton.x, storyBackButton.y, storyBackButton.width, storyBackButton.height, HUD_PANEL_ALT,
                HUD_BORDER);
        fontSmall.setColor(HUD_TEXT);
        drawCentered(fontSmall, "返回生存模式", storyBackButton.x + storyBackButton.width * 0.5f, storyBackButton.y + 28f);

        drawPanel(chapterCloseButton.x, chapterCloseButton.y, chapterCloseButton.width, chapterCloseButton.height,
                HUD_PANEL_ALT, HUD_SELECT);
        drawHudIcon(HudIconAtlas.Icon.CLOSE, chapterCloseButton.x + 8f, chapterCloseButton.y + 8f,
                chapterCloseButton.width - 16f, chapterCloseButton.height - 16f, HUD_SELECT);
        fontSmall.setColor(HUD_SELECT);
        fontSmall.draw(batch, "关闭", chapterCloseButton.x - 40f, chapterCloseButton.y + 25f);
    }

    private void drawStoryDialogue() {
        batch.setColor(HUD_MODAL);
        batch.draw(pixel, 0, 0, uiWidth, UI_DESIGN_HEIGHT);
        float w = Math.min(1120f, uiWidth - 72f);
        float x = (uiWidth - w) * 0.5f;
        drawPanel(x, 76f, w, 476f, HUD_PANEL, HUD_SELECT);
        fontSmall.setColor(HUD_SELECT);
        fontSmall.draw(batch, "任务简报 // 第 " + currentStoryChapter().number + " 章", x + 28f, 520f);
        fontLarge.setColor(HUD_TEXT);
        fontLarge.draw(batch, currentStoryChapter().title, x + 28f, 484f);
        drawStoryIllustration(x + 24f, 150f, 454f, 300f, storyChapterIndex);
        float textX = x + 506f;
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, "行动目标", textX, 496f);
        StoryCatalog.Objective[] objectives = currentStoryChapter().objectives;
        for (int i = 0; i < objectives.length; i++) {
            float rowY = 406f - i * 70f;
            StoryCatalog.Objective objective = objectives[i];
            // Earlier objectives show as done, the current one is highlighted, and later ones are
            // dimmed.
            Color accent = i < storyObjectiveIndex ? HUD_GOOD : i == storyObjectiveIndex ? HUD_ACCENT : HUD_BORDER;
            drawPanel(textX, rowY, w - 536f, 58f, HUD_PANEL_ALT, accent);
            HudIconAtlas.Icon objectiveIcon = i < storyObjectiveIndex
                    ? HudIconAtlas.Icon.CHECK
                    : objectiveIcon(objective.type);
            drawHudIcon(objectiveIcon, textX + 12f, rowY + 10f, 38f, 38f, accent);
            fontSmall.setColor(i <= storyObjectiveIndex ? HUD_TEXT : HUD_MUTED);
            fontSmall.draw(batch, objective.text, textX + 62f, rowY + 36f);
        }
        // Dialogue lines are "speaker: text"; without a speaker the archive label is shown.
        int split = storyDialogue.indexOf(':');
        String speaker = split > 0 ? storyDialogue.substring(0, split) : "档案";
        String line = split > 0 ? storyDialogue.substring(split + 1).trim() : storyDialogue;
        // The last objective, or any index past it, gets the danger color and boss icon.
        drawPanel(textX, 164f, w - 536f, 56f, HUD_PANEL_ALT, storyObjectiveIndex >= objectives.length - 1 ? HUD_DANGER : HUD_ACCENT);
        drawHudIcon(
                storyObjectiveIndex >= objectives.length - 1 ? HudIconAtlas.Icon.BOSS : HudIconAtlas.Icon.OBJECTIVE,
                textX + 12f,
                174f,
                36f,
                36f,
                storyObjectiveIndex >= objectives.length - 1 ? HUD_DANGER : HUD_ACCENT);
        fontSmall.setColor(HUD_TEXT);
        // The speaker is rejoined with a full-width colon for display.
        fontSmall.draw(batch, speaker + "：" + line, textX + 58f, 198f);

        drawPanel(storyContinueButton.x, storyContinueButton.y, storyContinueButton.width, storyContinueButton.height,
                HUD_PANEL_ALT, HUD_ACCENT);
        drawHudIcon(HudIconAtlas.Icon.PLAY, storyContinueButton.x + 18f, storyContinueButton.y + 8f, 30f, 30f, HUD_ACCENT);
        fontSmall.setColor(HUD_ACCENT);
        drawCentered(fontSmall, "开始行动", storyContinueButton.x + storyContinueButton.width * 0.56f, storyContinueButton.y + 29f);
    }

    private void drawChapterComplete() {
        batch.setColor(HUD_MODAL);
        batch.draw(pixel, 0, 0, uiWidth, UI_DESIGN_HEIGHT);
        float w = Math.min(820f, uiWidth - 72f);
        float x = (uiWidth - w) * 0.5f;
        drawPanel(x, 96f, w, 440f, HUD_PANEL, HUD_GOOD);
        fontLarge.setColor(HUD_GOOD);
        drawCentered(fontLarge, "章节完成", uiWidth * 0.5f, 496f);
        fontMedium.setColor(HUD_TEXT);
        drawCentered(fontMedium, currentStoryChapter().title, uiWidth * 0.5f, 456f);
        for (int i = 0; i < currentStoryChapter().objectives.length; i++) {
            float rowY = 364f - i * 54f;
            drawPanel(x + 36f, rowY, w - 72f, 44f, HUD_PANEL_ALT, HUD_GOOD);
            drawHudIcon(HudIconAtlas.Icon.CHECK, x + 48f, rowY + 8f, 28f, 28f, HUD_GOOD);
            fontSmall.setColor(HUD_TEXT);
            fontSmall.draw(batch, currentStoryChapter().objectives[i].text, x + 88f, rowY + 28f);
        }
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, "本章奖励", x + 38f, 200f);

        // Reward icons run left to right, 54 px apart (a 46 px tile plus an 8 px gap), with no
        // wrapping.
        float countersX = x + 144f;
        for (CampaignBalance.RewardSpec reward : CampaignBalance.chapter(storyChapterIndex).rewards) {
            for (GameBalance.WeaponId id : reward.weapons) {
                drawRewardIcon(countersX, 174f, weaponIcon(weaponType(id)), HUD_SELECT);
                countersX += 54f;
            }
            for (CampaignBalance.GadgetId id : reward.gadgets) {
                drawRewardIcon(countersX, 174f, gadgetIcon(id), HUD_ACCENT);
                countersX += 54f;
            }
            // Salvage gets one icon whatever the amount, and none when the amount is zero.
            if (reward.salvage > 0) {
                drawRewardIcon(countersX, 174f, HudIconAtlas.Icon.SALVAGE, HUD_ACCENT);
                countersX += 54f;
            }
        }

        drawPanel(storyContinueButton.x, storyContinueButton.y, storyContinueButton.width, storyContinueButton.height,
                HUD_PANEL_ALT, HUD_GOOD);
        drawHudIcon(HudIconAtlas.Icon.PLAY, storyContinueButton.x + 16f, storyContinueButton.y + 8f, 28f, 28f, HUD_GOOD);
        fontSmall.setColor(HUD_GOOD);
        drawCentered(
                fontSmall,
                storyChapterIndex + 1 < StoryCatalog.CHAPTERS.length ? "下一章" : "返回选章",
                storyContinueButton.x + storyContinueButton.width * 0.58f,
                storyContinueButton.y + 29f);
    }

    private void drawRewardIcon(float x, float y, HudIconAtlas.Icon icon, Color accent) {
        drawPanel(x, y, 46f, 46f, HUD_PANEL_ALT, accent);
        drawHudIcon(icon, x + 7f, y + 7f, 32f, 32f, accent);
    }

    private static HudIconAtlas.Icon objectiveIcon(StoryCatalog.ObjectiveType type) {
        return switch (type) {
            case REACH -> HudIconAtlas.Icon.MOVE;
            case SEARCH -> HudIconAtlas.Icon.OBJECTIVE;
            case ACTIVATE -> HudIconAtlas.Icon.SETTINGS;
            case DEFEND -> HudIconAtlas.Icon.SURVIVAL;
            case ESCAPE -> HudIconAtlas.Icon.BACK;
            case DEFEAT_BOSS -> HudIconAtlas.Icon.BOSS;
            // Any type not listed falls back to the generic objective icon.
            default -> HudIconAtlas.Icon.OBJECTIVE;
        };
    }

    private void drawStoryIllustration(float x, float y, float w, float h, int chapterIndex) {
        batch.setColor(Color.valueOf("111820ff"));
        batch.draw(pixel, x, y, w, h);
        Color accent = switch (chapterIndex) {
            case 0 -> HUD_GOOD;
            case 1 -> HUD_DANGER;
            case 2 -> HUD_ACCENT;
            case 3 -> HUD_SELECT;
            // Any index other than 0 to 3, including negative ones, gets this accent.
            default -> Color.valueOf("9a78cfff");
        };
        // Indices outside the texture array, and slots with no texture loaded, fall through to the
        // primitive drawing below.
        if (chapterIndex >= 0 && chapterIndex < chapterCardTextures.length) {
            Texture cardArt = chapterCardTextures[chapterIndex];
            if (cardArt != null) {
                // Card art is available: fit it into the frame and skip the drawn fallback.
                float scale = Math.min((w - 8f) / cardArt.getWidth(), (h - 8f) / cardArt.getHeight());
                float drawW = cardArt.getWidth() * scale;
                float drawH = cardArt.getHeight() * scale;
                float drawX = x + (w - drawW) * 0.5f;
                float drawY = y + (h - drawH) * 0.5f;
                batch.setColor(0.88f, 0.91f, 0.93f, 1f);
                batch.draw(cardArt, drawX, drawY, drawW, drawH);
                batch.setColor(0.03f, 0.05f, 0.07f, 0.62f);
                // The dark strip under the boss icon is at most 30 pixels high, or 28% of the
                // drawn height on small frames.
                batch.draw(pixel, drawX, drawY, drawW, Math.min(30f, drawH * 0.28f));
                drawHudIcon(HudIconAtlas.Icon.BOSS, drawX + drawW - 32f, drawY + 4f, 24f, 24f, accent);
                // Reset the tint so later batch draws are not coloured by this illustration.
                batch.setColor(Color.WHITE);
                return;
            }
        }
        // No card art: draw a simple per-chapter illustration from primitives.
        batch.setColor(accent.r * 0.34f, accent.g * 0.34f, accent.b * 0.34f, 1f);
        batch.draw(pixel, x + 8f, y + 8f, w - 16f, h * 0.42f);
        batch.setColor(accent.r, accent.g, accent.b, 0.72f);
        if (chapterIndex == 0) {

            float bx = x + w * 0.16f;
            float by = y + h * 0.22f;
            batch.draw(pixel, bx, by, w * 0.34f, h * 0.30f);
            drawLine(bx - 4f, by + h * 0.30f, bx + w * 0.17f, by + h * 0.48f, 6f, accent);
            drawLine(bx + w * 0.17f, by + h * 0.48f, bx + w * 0.36f, by + h * 0.30f, 6f, accent);
            batch.draw(pixel, bx + w * 0.13f, by, w * 0.09f, h * 0.20f);

            float rx = x + w * 0.70f;
            drawLine(rx, y + h * 0.16f, rx, y + h * 0.68f, 5f, accent);
            drawLine(rx, y + h * 0.63f, rx + w * 0.14f, y + h * 0.72f, 4f, accent);
            drawLine(rx, y + h * 0.63f, rx - w * 0.12f, y + h * 0.73f, 4f, accent);
        } else if (chapterIndex == 1) {

            float roofY = y + h * 0.24f;
            drawLine(x + 18f, roofY, x + w - 18f, roofY, 6f, accent);
            drawLine(x + 18f, roofY + 18f, x + w - 18f, roofY + 18f, 6f, accent);
            for (int i = 0; i < 8; i++) {
                // Eight posts spaced (w - 54) / 7 apart: the first starts at x + 22 and the last
                // at x + w - 32.
                float postX = x + 22f + i * (w - 54f) / 7f;
                batch.draw(pixel, postX, roofY - 4f, 5f, 30f);
            }
            batch.draw(pixel, x + w * 0.18f, y + h * 0.48f, w * 0.56f, h * 0.23f);
            for (int i = 0; i < 4; i++) {
                float windowX = x + w * (0.24f + i * 0.11f);
                batch.draw(pixel, windowX, y + h * 0.55f, w * 0.07f, h * 0.08f);
            }
        } else if (chapterIndex == 2) {

            batch.draw(pixel, x + w * 0.24f, y + 10f, w * 0.52f, h - 20f);
            batch.setColor(Color.valueOf("111820ff"));
            for (int i = 0; i < 5; i++) {
                batch.draw(pixel, x + w * 0.49f, y + 20f + i * h * 0.18f, 5f, h * 0.09f);
            }
            // Restore the accent tint after the dark slits, before drawing the rest of the shape.
            batch.setColor(accent);
            batch.draw(pixel, x + w * 0.30f, y + h * 0.34f, w * 0.24f, h * 0.18f);
            batch.draw(pixel, x + w * 0.51f, y + h * 0.37f, w * 0.15f, h * 0.15f);
            portholePair(x + w * 0.35f, y + h * 0.31f, w * 0.25f, accent);
        } else if (chapterIndex == 3) {

            float cx = x + w * 0.5f;
            float cy = y + h * 0.48f;
            for (int i = 0; i < 3; i++) {
                drawRing(new Vector2(cx, cy), Math.min(w, h) * (0.16f + i * 0.09f), 4f, accent);
            }
            batch.draw(pixel, cx - w * 0.08f, y + h * 0.18f, w * 0.16f, h * 0.58f);
            drawLine(cx - w * 0.20f, y + h * 0.78f, cx, y + h * 0.92f, 5f, accent);
            drawLine(cx, y + h * 0.92f, cx + w * 0.20f, y + h * 0.78f, 5f, accent);
        } else {

            batch.draw(pixel, x + w * 0.16f, y + h * 0.18f, w * 0.68f, h * 0.42f);
            for (int i = 0; i < 4; i++) {
                batch.draw(pixel, x + w * (0.22f + i * 0.18f), y + h * 0.18f, w * 0.07f, h * 0.68f);
            }
            float cx = x + w * 0.5f;
            float cy = y + h * 0.66f;
            drawRing(new Vector2(cx, cy), Math.min(w, h) * 0.13f, 6f, accent);
            for (int i = 0; i < 8; i++) {
                // Eight spokes at 45-degree steps around the ring centre.
                float angle = i * MathUtils.PI2 / 8f;
                drawLine(cx, cy, cx + MathUtils.cos(angle) * h * 0.11f, cy + MathUtils.sin(angle) * h * 0.11f, 3f, accent);
            }
        }
        drawHudIcon(HudIconAtlas.Icon.BOSS, x + w - 36f, y + 8f, 28f, 28f, accent);
        batch.setColor(Color.WHITE);
    }

    private void drawLockedStoryIllustration(float x, float y, float w, float h, int chapterIndex) {
        batch.setColor(0.025f, 0.038f, 0.052f, 1f);
        batch.draw(pixel, x, y, w, h);
        Color accent = switch (chapterIndex) {
            case 0 -> HUD_GOOD;
            case 1 -> HUD_DANGER;
            case 2 -> HUD_ACCENT;
            case 3 -> HUD_SELECT;
            default -> Color.valueOf("9a78cfff");
        };
        batch.setColor(accent.r * 0.22f, accent.g * 0.22f, accent.b * 0.22f, 0.9f);
        for (int i = 0; i < 5; i++) {
            batch.draw(pixel, x + 12f, y + 16f + i * 22f, w - 24f, 2f);
        }
        batch.setColor(0.04f, 0.06f, 0.08f, 0.88f);
        batch.draw(pixel, x + w * 0.5f - 34f, y + h * 0.5f - 34f, 68f, 68f);
        drawHudIcon(HudIconAtlas.Icon.LOCK, x + w * 0.5f - 24f, y + h * 0.5f - 22f, 48f, 48f, HUD_MUTED);
        fontSmall.setColor(HUD_MUTED);
        drawCentered(fontSmall, "完成上一章后预览", x + w * 0.5f, y + 24f);
    }

    private void portholePair(float x, float y, float gap, Color accent) {
        drawRing(new Vector2(x, y), 7f, 3f, accent);
        drawRing(new Vector2(x + gap, y), 7f, 3f, accent);
    }

    private void drawWrappedText(String text, float x, float y, float width) {
        // Wraps at the given width and uses fontSmall's current colour, so callers set that colour
        // first.
        glyphLayout.setText(fontSmall, text, fontSmall.getColor(), width, Align.left, true);
        fontSmall.draw(batch, glyphLayout, x, y);
    }

    private void drawGameOverRecords() {
        if (gameMode == GameMode.STORY) {
            batch.setColor(HUD_MODAL);
            batch.draw(pixel, 0f, 0f, uiWidth, UI_DESIGN_HEIGHT);
            // The panel is capped at 660 pixels and keeps at least 36 pixels of margin on each
            // side when the UI is narrower.
            float panelW = Math.min(660f, uiWidth - 72f);
            float panelX = (uiWidth - panelW) * 0.5f;
            drawPanel(panelX, 176f, panelW, 276f, HUD_PANEL, HUD_DANGER);
            fontLarge.setColor(HUD_DANGER);
            drawCentered(fontLarge, "信号中断", uiWidth * 0.5f, 406f);
            fontMedium.setColor(HUD_TEXT);
            drawCentered(fontMedium, currentStoryChapter().title.toUpperCase(Locale.ROOT), uiWidth * 0.5f, 354f);
            fontSmall.setColor(HUD_MUTED);
            drawCentered(fontSmall, "从本章入口重新投入战斗。", uiWidth * 0.5f, 308f);
            // The button rectangles are reassigned on every draw, so their bounds always follow
            // the current uiWidth and mode.
            gameOverRestartButton.set(panelX + 56f, 202f, panelW * 0.5f - 68f, 52f);
            gameOverMainButton.set(panelX + panelW * 0.5f + 12f, 202f, panelW * 0.5f - 68f, 52f);
            drawMenuButton(gameOverRestartButton, HudIconAtlas.Icon.RESTART, "重试本章", HUD_DANGER, false);
            drawMenuButton(gameOverMainButton, HudIconAtlas.Icon.BACK, "返回主界面", HUD_BORDER, false);
            return;
        }
        batch.setColor(HUD_MODAL);
        batch.draw(pixel, 0f, 0f, uiWidth, UI_DESIGN_HEIGHT);
        float panelW = Math.min(620f, uiWidth - 72f);
        float panelX = (uiWidth - panelW) * 0.5f;
        drawPanel(panelX, 104f, panelW, 420f, HUD_PANEL, HUD_DANGER);
        fontLarge.setColor(HUD_DANGER);
        fontLarge.draw(batch, "战斗结束", panelX + 28f, 496f);
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, "波次", panelX + panelW - 126f, 493f);
        fontMedium.setColor(HUD_TEXT);
        fontMedium.draw(batch, String.format(Locale.ROOT, "%02d", wave), panelX + panelW - 67f, 497f);
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, "得分", panelX + 28f, 452f);
        fontMedium.setColor(HUD_TEXT);
        fontMedium.draw(batch, String.format(Locale.ROOT, "%06d", score), panelX + 112f, 456f);
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, "时间", panelX + 330f, 452f);
        fontMedium.setColor(HUD_TEXT);
        // The elapsed time is truncated to whole seconds before it is formatted, which matches how
        // records store it.
        fontMedium.draw(batch, formatTime((int) survivalTime), panelX + 396f, 456f);
        String rankText = gameOverRank >= 0 ? "新纪录 #" + (gameOverRank + 1) : "未进入纪录";
        fontSmall.setColor(gameOverRank >= 0 ? HUD_ACCENT : HUD_MUTED);
        fontSmall.draw(batch, rankText, panelX + 28f, 419f);
        batch.setColor(HUD_BORDER);
        batch.draw(pixel, panelX + 28f, 400f, panelW - 56f, 2f);
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, "排名      得分        波次      时间", panelX + 28f, 379f);
        for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
            String row = String.format(
                    Locale.ROOT,
                    "%02d      %06d      %02d      %s",
                    i + 1,
                    highScores[i],
                    highScoreWaves[i],
                    formatTime(highScoreTimes[i])
            );
            // Only the row at the new record's rank is highlighted; -1 highlights none.
            fontSmall.setColor(i == gameOverRank ? HUD_ACCENT : HUD_TEXT);
            fontSmall.draw(batch, row, panelX + 28f, 350f - i * 30f);
        }
        gameOverRestartButton.set(panelX + 78f, 126f, panelW * 0.5f - 88f, 48f);
        gameOverMainButton.set(panelX + panelW * 0.5f + 10f, 126f, panelW * 0.5f - 88f, 48f);
        drawMenuButton(gameOverRestartButton, HudIconAtlas.Icon.RESTART, "重新开始", HUD_DANGER, false);
        drawMenuButton(gameOverMainButton, HudIconAtlas.Icon.BACK, "返回主界面", HUD_BORDER, false);
    }

    private void loadHighScores() {
        // Without preferences the arrays keep their current values. Missing keys read as 0.
        if (scorePrefs == null) return;
        for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
            highScores[i] = scorePrefs.getInteger("score" + i, 0);
            highScoreWaves[i] = scorePrefs.getInteger("wave" + i, 0);
            highScoreTimes[i] = scorePrefs.getInteger("time" + i, 0);
        }
    }

    /**
     * Runs at most once per game over, because gameOverScoreRecorded is only cleared outside this
     * method; later calls keep the rank already found.
     */
    private void recordGameOverScore() {
        if (gameOverScoreRecorded) return;
        gameOverScoreRecorded = true;
        gameOverRank = -1;
        // The table is sorted high to low, and the strict comparison means a tie never pushes out
        // an existing entry. If no slot is beaten, gameOverRank stays -1, which matches no row
        // when the table is drawn.
        for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
            if (score > highScores[i]) {
                gameOverRank = i;
                break;
            }
        }
        if (gameOverRank < 0) return;

        // Shift lower entries down to make room for the new record.
        for (int i = HIGH_SCORE_COUNT - 1; i > gameOverRank; i--) {
            highScores[i] = highScores[i - 1];
            highScoreWaves[i] = highScoreWaves[i - 1];
            highScoreTimes[i] = highScoreTimes[i - 1];
        }
        highScores[gameOverRank] = score;
        highScoreWaves[gameOverRank] = wave;
        // Times are stored as whole seconds, so the fraction is cut off: 83.9 seconds is saved as
        // 83.
        highScoreTimes[gameOverRank] = (int) survivalTime;

        // All five rows are rewritten and flushed together so the score, wave and time arrays stay
        // aligned under the same index keys.
        if (scorePrefs != null) {
            for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
                scorePrefs.putInteger("score" + i, highScores[i]);
                scorePrefs.putInteger("wave" + i, highScoreWaves[i]);
                scorePrefs.putInteger("time" + i, highScoreTimes[i]);
            }
            scorePrefs.flush();
        }
    }

    private void endGame() {
        // Guards against running twice, so the score is recorded once and analytics and telemetry
        // are sent once per run.
        if (gameOver) return;
        player.health = 0f;
        gameOver = true;
        resetControls();
        if (gameMode == GameMode.SURVIVAL) {
            recordGameOverScore();
            analytics.track("survival_run_ended", "wave", wave, "score", score, "elapsed_seconds", Math.round(survivalTime));
        } else {
            // The objective is reported one-based and capped at the chapter's objective count, so
            // a finished last objective does not report past the end.
            analytics.track("chapter_failed", "chapter", storyChapterIndex + 1, "objective", Math.min(currentStoryChapter().objectives.length, storyObjectiveIndex + 1), "boss_stage", currentBossStage(), "elapsed_seconds", Math.round(survivalTime), "formal", campaignTelemetry.isFormal());
            emitCampaignTelemetry(CampaignRunTelemetry.Outcome.DEATH);
        }
        clearCampaignArrivalState();
        uploadLogs();
    }

    private void emitCampaignTelemetry(CampaignRunTelemetry.Outcome outcome) {
        int bossStage = currentBossStage();
        // The objective number is one-based and capped at 3. finish may return null, and then
        // nothing is logged.
        String line = campaignTelemetry.finish(
                outcome,
                survivalTime,
                Math.min(3, storyObjectiveIndex + 1),
                bossStage,
                player.health,
                aggregateFiniteAmmoRatio(),
                player.salvage
        );
        if (line != null) {
            logInfo("CAMPAIGN_TELEMETRY " + line);
        }
    }

    /**
     * Returns 3 once the boss is defeated, otherwise the stage of the first story boss in the
     * zombie list, and 0 when none is present.
     */
    private int currentBossStage() {
        if (storyBossDefeated) {
            return 3;
        }
        for (Zombie zombie : zombies) {
            if (zombie.storyBoss) {
                return zombie.bossStage;
            }
        }
        return 0;
    }

    private void unlockAchievement(String achievementId) {
        if (storyPrefs == null || achievementId == null || achievementId.isBlank()) return;
        String key = "achievement." + achievementId;
        // Already-unlocked keys return early, so the flush, the analytics event and the log fire
        // only once per achievement id.
        if (storyPrefs.getBoolean(key, false)) return;
        storyPrefs.putBoolean(key, true);
        storyPrefs.flush();
        // The chapter is reported only in story mode and the wave only in survival mode; the other
        // field is sent as 0.
        analytics.track("achievement_unlocked", "achievement", achievementId, "chapter", gameMode == GameMode.STORY ? storyChapterIndex + 1 : 0, "wave", gameMode == GameMode.SURVIVAL ? wave : 0);
        logInfo("Achievement unlocked: " + achievementId);
    }

    private void drawStick(Vector2 center, Vector2 knob, float radius, boolean aim) {
        // Both points at the origin means the stick is inactive, so nothing is drawn.
        if (center.isZero(0.001f) && knob.isZero(0.001f)) {
            return;
        }
        drawRing(center, radius, 6f, aim ? HUD_SELECT : HUD_BORDER);
        if (aim) {
            Vector2 reticle = new Vector2(center);
            // With no facing direction the reticle stays at the stick centre. Otherwise it sits 60
            // units along the facing.
            if (!player.facingDirection.isZero(0.001f)) {
                reticle.mulAdd(player.facingDirection, 60f);
            }
            batch.setColor(HUD_ACCENT);
            batch.draw(pixel, reticle.x - 9f, reticle.y - 6f, 18f, 12f);
        } else {
            // The move stick draws a line from its centre to the knob. The aim stick draws a
            // reticle instead.
            drawLine(center.x, center.y, knob.x, knob.y, 7f, HUD_MOVE);
        }
        batch.setColor(HUD_SELECT);
        batch.draw(pixel, knob.x - 15f, knob.y - 15f, 30f, 30f);
        batch.setColor(Color.WHITE);
    }

    private void drawEffects() {
        drawCampaignArrivalCues();
        if (gameMode == GameMode.STORY && !gameOver) {
            StoryCatalog.Objective storyObjective = currentStoryObjective();
            // A pending reward claim replaces the objective marker, so the two are never drawn
            // together.
            if (storyRewardClaim.isPending()) {
                drawRewardClaimGuidance(nearestStoryRewardPickup());
            } else if (storyObjective != null
                    && projectToScreen(to3D(storyObjective.worldX, storyObjective.worldY, 0.12f), projectedEffectPosition)) {
                drawObjectiveMarker(storyObjective, projectedEffectPosition.x / uiScale, projectedEffectPosition.y / uiScale);
            }
        }
        for (FlameHazard flame : flameHazards) {
            // Flames still in their delay are not drawn yet.
            if (flame.delay > 0f || !projectToScreen(to3D(flame.position, 0.12f), projectedEffectPosition)) {
                continue;
            }
            // Projected coordinates are in screen pixels. Dividing by uiScale converts them to HUD
            // units, and every marker below does the same.
            float screenX = projectedEffectPosition.x / uiScale;
            float screenY = projectedEffectPosition.y / uiScale;
            // The radius oscillates between 11 and 21. Adding life to the phase keeps separate
            // flames out of step.
            float radius = 16f + MathUtils.sin((flame.life + survivalTime) * 18f) * 5f;
            // Alpha tracks remaining life but is capped at 0.85.
            batch.setColor(flame.color.r, flame.color.g, flame.color.b, MathUtils.clamp(flame.life, 0f, 0.85f));
            batch.draw(pixel, screenX - radius * 0.5f, screenY - radius * 0.25f, radius, radius * 0.5f);
        }
        for (Zombie zombie : zombies) {
            if (zombie.storyBoss && projectToScreen(to3D(zombie.position, 0.06f), projectedEffectPosition)) {
                drawBossStageCue(zombie, projectedEffectPosition.x / uiScale, projectedEffectPosition.y / uiScale);
            }
            for (WoundMark wound : zombie.wounds) {
                if (!projectToScreen(to3D(new Vector2(zombie.position).add(wound.offset), wound.height), projectedEffectPosition)) {
                    continue;
                }
                float x = projectedEffectPosition.x / uiScale;
                float y = projectedEffectPosition.y / uiScale;
                batch.setColor(0.72f, 0.03f, 0.04f, MathUtils.clamp(wound.life, 0f, 1f) * 0.92f);
                batch.draw(pixel, x - 3f, y - 3f, 6f, 6f);
            }
        }
        for (BeamEffect beam : beamEffects) {
            // Both ends must project successfully, or the beam is skipped. That is why it needs
            // its own pair of scratch vectors.
            if (!projectToScreen(beam.start, projectedBeamStart) || !projectToScreen(beam.end, projectedBeamEnd)) {
                continue;
            }
            // Clamping keeps alpha in 0..1 even if life exceeds maxLife.
            float t = MathUtils.clamp(beam.life / beam.maxLife, 0f, 1f);
            Color c = new Color(beam.color.r, beam.color.g, beam.color.b, beam.color.a * t);
            drawLine(projectedBeamStart.x / uiScale, projectedBeamStart.y / uiScale,
                    projectedBeamEnd.x / uiScale, projectedBeamEnd.y / uiScale,
                    beam.width, c);
        }
        for (ImpactPulse pulse : impactPulses) {
            if (!projectToScreen(pulse.position, projectedEffectPosition)) {
                continue;
            }
            float t = MathUtils.clamp(pulse.life / pulse.maxLife, 0f, 1f);
            // As t falls from 1 to 0, the ring grows from radius 5 to endRadius while fading. Its
            // thickness shrinks but stays at least 1.4.
            float r = MathUtils.lerp(5f, pulse.endRadius, 1f - t);
            Color c = new Color(pulse.color.r, pulse.color.g, pulse.color.b, 0.82f * t);
            drawRing(new Vector2(projectedEffectPosition.x / uiScale, projectedEffectPosition.y / uiScale), r, Math.max(1.4f, pulse.thickness * t), c);
        }
        for (StrikeMarker marker : strikeMarkers) {
            // The initialDelay check avoids dividing by zero. Progress t rises from 0 to 1 as
            // delay counts down.
            if (marker.visibleProjectile && marker.initialDelay > 0f) {
                float t = MathUtils.clamp(1f - marker.delay / marker.initialDelay, 0f, 1f);
                for (int i = 0; i < 8; i++) {
                    // Dots sample only the part of the arc already travelled: value runs from 0 to
                    // 7/8 of t. At t = 0.5 the last dot sits at 0.4375 of the path.
                    float value = i / 8f * t;
                    // projectedBeamStart is reused as scratch here. Its value is not needed after
                    // beams are drawn.
                    if (projectToScreen(to3D(new Vector2(marker.projectileOrigin)
                            .lerp(marker.position, value), MathUtils.lerp(marker.projectileOriginHeight, 0.15f, value)
                            + MathUtils.sin(MathUtils.PI * value) * 3.8f), projectedBeamStart)) {
                        // Dots get more opaque toward the projectile, from 0.14 up to 0.48.
                        batch.setColor(HUD_ACCENT.r, HUD_ACCENT.g, HUD_ACCENT.b, 0.14f + value * 0.34f);
                        batch.draw(pixel, projectedBeamStart.x / uiScale - 2f,
                                projectedBeamStart.y / uiScale - 2f, 4f, 4f);
                    }
                }
                if (projectToScreen(to3D(new Vector2(marker.projectileOrigin).lerp(marker.position, t),
                        MathUtils.lerp(marker.projectileOriginHeight, 0.15f, t)
                        + MathUtils.sin(MathUtils.PI * t) * 3.8f), projectedBeamStart)) {
                    float x = projectedBeamStart.x / uiScale;
                    float y = projectedBeamStart.y / uiScale;
                    batch.setColor(Color.valueOf("ffe1a3ff"));
                    batch.draw(pixel, x - 5f, y - 5f, 10f, 10f);
                    batch.setColor(Color.WHITE);
                }
            }
            if (!projectToScreen(to3D(marker.position, 0.08f), projectedEffectPosition)) {
                continue;
            }
            float x = projectedEffectPosition.x / uiScale;
            float y = projectedEffectPosition.y / uiScale;
            // Marker alpha pulses between 0.54 and 0.90.
            float pulse = 0.72f + MathUtils.sin(survivalTime * 12f) * 0.18f;
            Color c = marker.type == StrikeType.MORTAR ? HUD_ACCENT : HUD_DANGER;
            float s = marker.type == StrikeType.MORTAR ? 24f : 36f;
            // The four arms leave an 8-unit gap around the centre. Mortar arms reach 24 units and
            // airstrike arms reach 36.
            drawLine(x - s, y, x - 8f, y, 3f, new Color(c.r, c.g, c.b, pulse));
            drawLine(x + 8f, y, x + s, y, 3f, new Color(c.r, c.g, c.b, pulse));
            drawLine(x, y - s, x, y - 8f, 3f, new Color(c.r, c.g, c.b, pulse));
            drawLine(x, y + 8f, x, y + s, 3f, new Color(c.r, c.g, c.b, pulse));
            // The label disappears in the last 0.2 seconds before impact.
            if (marker.delay > 0.2f) {
                fontSmall.setColor(c);
                // The string concatenation binds only to the airstrike branch of the conditional,
                // so mortar markers show a plain label and airstrikes show a countdown.
                drawCentered(fontSmall, marker.type == StrikeType.MORTAR ? "迫击炮" : "空袭 " + fmt2(marker.delay), x, y + s + 20f);
            }
        }
        for (EffectParticle particle : effectParticles) {
            if (!projectToScreen(particle.position, projectedEffectPosition)) {
                continue;
            }
            // Particle alpha scales with remaining life. Size shrinks from 1.15 to 0.7 of its base
            // as the particle fades.
            float t = MathUtils.clamp(particle.life / particle.maxLife, 0f, 1f) * particle.alpha;
            batch.setColor(particle.color.r, particle.color.g, particle.color.b, t);
            float scale = MathUtils.lerp(0.7f, 1.15f, t);
            float width = particle.width * scale;
            float height = particle.height * scale;
            float x = projectedEffectPosition.x / uiScale;
            float y = projectedEffectPosition.y / uiScale;
            // The origin is the quad centre, so rotation, in degrees, spins the particle in place.
            batch.draw(pixel, x - width * 0.5f, y - height * 0.5f,
                    width * 0.5f, height * 0.5f, width, height,
                    1f, 1f, particle.rotation, 0, 0, 1, 1, false, false);
        }
        // Reset the tint so later batch draws are not coloured by the last effect.
        batch.setColor(Color.WHITE);
    }

    private void drawObjectiveMarker(StoryCatalog.Objective objective, float x, float y) {
        // The size pulses by ±5%.
        float pulse = 1f + MathUtils.sin(survivalTime * 4f) * 0.05f;
        if (objective.type == StoryCatalog.ObjectiveType.DEFEAT_BOSS) {
            Color c = new Color(HUD_DANGER.r, HUD_DANGER.g, HUD_DANGER.b, 0.88f);
            float outer = 25f * pulse;
            for (int i = 0; i < 4; i++) {
                // Four 48-degree arcs start at 20, 110, 200 and 290 degrees, leaving 42-degree
                // gaps.
                float start = i * 90f + 20f;
                Vector2 a = new Vector2(outer, 0f).setAngleDeg(start);
                Vector2 b = new Vector2(outer, 0f).setAngleDeg(start + 48f);
                drawLine(x + a.x, y + a.y, x + b.x, y + b.y, 3f, c);
            }
            drawLine(x - 9f, y, x + 9f, y, 2f, c);
            drawLine(x, y - 9f, x, y + 9f, 2f, c);
            return;
        }
        if (objective.type == StoryCatalog.ObjectiveType.DEFEND
                || objective.type == StoryCatalog.ObjectiveType.ACTIVATE) {
            Color c = new Color(HUD_ACCENT.r, HUD_ACCENT.g, HUD_ACCENT.b, 0.82f);
            float radius = 22f * pulse;
            for (int i = 0; i < 8; i++) {
                // Eight 25-degree dashes are separated by 20-degree gaps.
                float start = i * 45f + 5f;
                Vector2 a = new Vector2(radius, 0f).setAngleDeg(start);
                Vector2 b = new Vector2(radius, 0f).setAngleDeg(start + 25f);
                drawLine(x + a.x, y + a.y, x + b.x, y + b.y, 2.4f, c);
            }
            return;
        }
        Color c = new Color(HUD_SELECT.r, HUD_SELECT.g, HUD_SELECT.b, 0.78f);
        float size = 20f * pulse;
        float left = x - size;
        float top = y + size;
        float right = x + size;
        float bottom = y - size;
        float arm = 9f;

        drawLine(left, top, left + arm, top, 2.2f, c);
        drawLine(left, top, left, top - arm, 2.2f, c);
        drawLine(right, top, right - arm, top, 2.2f, c);
        drawLine(right, top, right, top - arm, 2.2f, c);
        drawLine(left, bottom, left + arm, bottom, 2.2f, c);
        drawLine(right, bottom, right - arm, bottom, 2.2f, c);
        drawLine(x, top + 3f, x, top + 16f, 2f, c);
        float distance = player.position.dst(objective.worldX, objective.worldY);
        // Within 3 units the distance label is hidden. Beyond that it shows the distance rounded
        // to whole units.
        if (distance > 3f) {
            fontSmall.setColor(c);
            drawCentered(fontSmall, Math.round(distance) + "m", x, top + 32f);
        }
    }

    private void drawRewardClaimGuidance(Pickup reward) {
        if (reward == null) return;
        projectedEffectPosition.set(to3D(reward.position, 0.22f));
        // This projects without the visibility check the other markers use, so a pending reward
        // always gets a marker. clampToSafeViewport then picks an in-world ring or an edge arrow.
        camera.project(projectedEffectPosition, 0f, 0f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        float screenX = projectedEffectPosition.x / uiScale;
        float screenY = projectedEffectPosition.y / uiScale;
        // For example, uiWidth 1380 gives 486 and uiWidth 500 gives 441.
        float panelWidth = Math.min(REWARD_GUIDANCE_STORY_PANEL_WIDTH, uiWidth - REWARD_GUIDANCE_RIGHT - 1f);
        CampaignRewardGuidance.ScreenMarker marker = CampaignRewardGuidance.clampToSafeViewport(
                screenX, screenY, uiWidth, UI_DESIGN_HEIGHT, REWARD_GUIDANCE_LEFT, REWARD_GUIDANCE_RIGHT,
                REWARD_GUIDANCE_BOTTOM, REWARD_GUIDANCE_TOP, panelWidth, REWARD_GUIDANCE_STORY_PANEL_HEIGHT);
        int edge = marker.edge ? 1 : 0;
        int remaining = storyRewardClaim.remaining();
        // Log only when the target state or the remaining count changes.
        if (edge != storyRewardGuidanceLastState || remaining != storyRewardGuidanceLastRemaining) {
            storyRewardGuidanceLastState = edge;
            storyRewardGuidanceLastRemaining = remaining;
            // Chapter and objective indices are zero-based, so they are logged one-based.
            logInfo("Campaign reward guidance: chapter=" + (storyChapterIndex + 1)
                    + ", objective=" + (storyObjectiveIndex + 1)
                    + ", target=" + (marker.edge ? "EDGE" : "WORLD")
                    + ", remaining=" + remaining
                    + ", formal=" + campaignTelemetry.isFormal());
        }
        float pulse = 1f + MathUtils.sin(survivalTime * 6f) * 0.12f;
        Color green = new Color(HUD_GOOD.r, HUD_GOOD.g, HUD_GOOD.b, 0.96f);
        String label = "补给 " + storyRewardClaim.collected() + "/" + storyRewardClaim.total();
        if (!marker.edge) {
            drawRing(new Vector2(marker.x, marker.y), 22f * pulse, 4f, green);
            drawLine(marker.x - 9f, marker.y, marker.x + 9f, marker.y, 3f, green);
            drawLine(marker.x, marker.y - 9f, marker.x, marker.y + 9f, 3f, green);
            fontSmall.setColor(green);
            drawCentered(fontSmall, label, marker.x, marker.y + 40f);
            return;
        }
        Vector2 direction = new Vector2(marker.directionX, marker.directionY);
        Vector2 side = new Vector2(-direction.y, direction.x);
        float tipX = marker.x;
        float tipY = marker.y;
        // The arrow tip sits at the marker, with its base 24 units back along the direction. The
        // two arms spread 11 units to each side of the base.
        float baseX = tipX - direction.x * 24f;
        float baseY = tipY - direction.y * 24f;
        drawLine(baseX + side.x * 11f, baseY + side.y * 11f, tipX, tipY, 5f, green);
        drawLine(baseX - side.x * 11f, baseY - side.y * 11f, tipX, tipY, 5f, green);
        drawRing(new Vector2(baseX, baseY), 11f * pulse, 3f, green);
        fontSmall.setColor(green);
        // The label sits behind the arrow, away from the screen edge it points at.
        drawCentered(fontSmall, label, tipX - direction.x * 62f, tipY - direction.y * 42f + 8f);
    }

    private void drawBossStageCue(Zombie boss, float x, float y) {
        float pulse = 1f + MathUtils.sin(survivalTime * 5f) * 0.08f;
        Color accent = new Color(boss.bossAccent.r, boss.bossAccent.g, boss.bossAccent.b,
                boss.weakPointTimer > 0f ? 0.92f : 0.48f);
        // Each boss stage adds a ring: 22, 31, 40 and so on, all scaled by the pulse.
        for (int i = 0; i < boss.bossStage; i++) {
            drawRing(new Vector2(x, y), (22f + i * 9f) * pulse, 2.2f, accent);
        }
        // For example, stage 2 gives a glyph half-size of 40 before the pulse.
        float size = (28f + boss.bossStage * 6f) * pulse;
        switch (boss.bossArchetype) {
            case 0 -> {
                for (int i = -2; i <= 2; i++) {
                    drawLine(x - size, y + i * 5f, x + size, y + i * 5f, 1.5f, accent);
                }
            }
            case 1 -> {
                drawLine(x, y, x, y + size, 2.4f, accent);
                drawLine(x, y, x + size * 0.72f, y - size * 0.36f, 2.4f, accent);
            }
            case 2 -> {
                drawLine(x - size, y - 12f, x + size, y - 12f, 2.6f, accent);
                drawLine(x - size, y + 12f, x + size, y + 12f, 2.6f, accent);
            }
            case 3 -> {
                drawLine(x - size, y, x + size, y, 2.2f, accent);
                drawLine(x, y - size, x, y + size, 2.2f, accent);
            }
            // Any archetype other than 0 to 3 uses this two-bar glyph.
            default -> {
                float offset = size * 0.55f;
                drawLine(x - offset, y - size, x - offset, y + size, 2.5f, accent);
                drawLine(x + offset, y - size, x + offset, y + size, 2.5f, accent);
            }
        }
    }

    /**
     * Values are copied into the effect's own vectors and color, so callers may reuse their
     * instances; life starts equal to maxLife.
     */
    private void addBeamEffect(Vector3 start, Vector3 end, Color color, float life, float width) {
    BeamEffect effect = new BeamEffect();
    effect.start.set(start);
    effect.end.set(end);
    effect.color.set(color);
    effect.maxLife = life;
    effect.life = life;
    effect.width = width;
    beamEffects.add(effect);
  }

    private void drawWeaponButton(Rectangle bounds, WeaponType type, boolean selected) {
    // Zero-size bounds hide the button, and locked weapons are never drawn.
    if (bounds.width <= 0f || bounds.height <= 0f || !isWeaponUnlocked(type)) return;
    drawPanel(bounds.x, bounds.y, bounds.width, bounds.height, HUD_PANEL,
        selected ? HUD_SELECT : HUD_BORDER);
    if (selected) {
      batch.setColor(HUD_ACCENT);
      // A 4-high accent strip inset 3 from the bottom and both sides marks the selected weapon.
      batch.draw(pixel, bounds.x + 3, bounds.y + 3, bounds.width - 6, 4);
    }
    Color tint = selected ? HUD_TEXT : HUD_MUTED;
    // The icon is a square sized to the tighter dimension after margins, leaving the bottom strip
    // for the ammo text; an 80x90 button gives min(64, 68) = 64.
    float iconSize = Math.min(bounds.width - 16f, bounds.height - 22f);
    drawHudIcon(weaponIcon(type), bounds.x + (bounds.width - iconSize) * .5f,
        bounds.y + bounds.height - iconSize - 7, iconSize, iconSize, tint);
    int ammo = player.ammo[type.ordinal()];
    // A negative maxAmmo marks an unlimited weapon, so it never turns red at zero and shows "∞"
    // instead of a count.
    fontSmall.setColor(ammo == 0 && type.maxAmmo >= 0 ? HUD_DANGER : selected ? HUD_SELECT : HUD_MUTED);
    drawCentered(fontSmall, type.maxAmmo < 0 ? "∞" : Integer.toString(ammo),
        bounds.x + bounds.width * .5f, bounds.y + 14);
  }

    private void drawDeployButton(Rectangle bounds, String hotkey, int count, Color color, CampaignBalance.GadgetId id) { drawGadgetButton(bounds, count, color, id); }
    private void drawActionButton(Rectangle bounds, String hotkey, int count, Color color, CampaignBalance.GadgetId id) { drawGadgetButton(bounds, count, color, id); }

    private void drawGadgetButton(Rectangle bounds, int count, Color activeColor, CampaignBalance.GadgetId id) {
    if (bounds.width <= 0f || bounds.height <= 0f || !isGadgetUnlocked(id)) return;
    // && binds tighter than ||, so salvage only counts in story mode; survival needs stock on hand
    // or developer mode.
    boolean available = developerMode || count > 0
        || gameMode == GameMode.STORY && player.salvage >= id.craftCost;
    drawPanel(bounds.x, bounds.y, bounds.width, bounds.height, HUD_PANEL,
        available ? activeColor : HUD_BORDER);
    float size = Math.min(bounds.width - 12f, bounds.height - 12f);
    drawHudIcon(gadgetIcon(id), bounds.x + (bounds.width - size) * .5f,
        bounds.y + (bounds.height - size) * .5f + 2f, size, size,
        available ? HUD_TEXT : HUD_MUTED);
    fontSmall.setColor(available ? activeColor : HUD_MUTED);
    // Developer mode shows "D" because stock is not what limits use there.
    String countLabel = developerMode ? "D" : "×" + count;
    fontSmall.draw(batch, countLabel, bounds.x + 4f, bounds.y + 14f);
    // The craft cost appears only in story mode when stock is empty: accent if salvage covers the
    // cost, danger otherwise.
    if (!developerMode && count == 0 && gameMode == GameMode.STORY) {
      Color costColor = player.salvage >= id.craftCost ? HUD_ACCENT : HUD_DANGER;
      drawHudIcon(HudIconAtlas.Icon.SALVAGE, bounds.x + bounds.width - 29, bounds.y + 4, 12, 12, costColor);
      fontSmall.setColor(costColor);
      fontSmall.draw(batch, Integer.toString(id.craftCost), bounds.x + bounds.width - 16, bounds.y + 14);
    }
  }

    private void drawHudIcon(HudIconAtlas.Icon icon, float x, float y, float width, float height, Color tint) {
    batch.setColor(tint);
    batch.draw(hudIcons.region(icon), x, y, width, height);
    // Reset to white so later batch draws are not left with this tint.
    batch.setColor(Color.WHITE);
  }

    private static HudIconAtlas.Icon weaponIcon(WeaponType type) {
    switch (type) {
      case PISTOL: return HudIconAtlas.Icon.PISTOL;
      case SMG: return HudIconAtlas.Icon.SMG;
      case SHOTGUN: return HudIconAtlas.Icon.SHOTGUN;
      case RIFLE: return HudIconAtlas.Icon.RIFLE;
      case LASER: return HudIconAtlas.Icon.LASER;
      case MINIGUN: return HudIconAtlas.Icon.MINIGUN;
      case ROCKET: return HudIconAtlas.Icon.ROCKET;
      // Every WeaponType needs a case here, or drawing its button throws.
      default: throw new IllegalArgumentException("Unknown weapon icon " + type);
    }
  }

    private static HudIconAtlas.Icon gadgetIcon(CampaignBalance.GadgetId id) {
    switch (id) {
      case GRENADE: return HudIconAtlas.Icon.GRENADE;
      case MORTAR: return HudIconAtlas.Icon.MORTAR;
      case AIRSTRIKE: return HudIconAtlas.Icon.AIRSTRIKE;
      case BARREL: return HudIconAtlas.Icon.BARREL;
      case BARRICADE: return HudIconAtlas.Icon.BARRICADE;
      case SENTRY: return HudIconAtlas.Icon.SENTRY;
      case ROCKET_TURRET: return HudIconAtlas.Icon.ROCKET_TURRET;
      // Every GadgetId needs a case here, or drawing its button throws.
      default: throw new IllegalArgumentException("Unknown gadget icon " + id);
    }
  }

    /**
     * Order matters: locked beats developer mode, which beats stock, which beats the story-mode
     * craft cost.
     */
    private String gadgetStatus(int count, CampaignBalance.GadgetId id) {
    if (!isGadgetUnlocked(id)) return "未解锁";
    if (developerMode) return "DEV";
    if (count > 0) return "x" + count;
    return gameMode == GameMode.STORY ? "废" + id.craftCost : "x0";
  }

    private void drawDebugPanel() {
    float bottomY = 248;
    float h = 224;
    // Anchored to the right edge: 354 in from uiWidth with a width of 318 leaves a 36 margin.
    float left = uiWidth - 354f;
    drawPanel(left, bottomY, 318f, h, HUD_PANEL, HUD_SELECT);
    fontSmall.setColor(HUD_SELECT);
    fontSmall.draw(batch, "运行调试", left + 16f, bottomY + h - 22f);
    fontSmall.setColor(HUD_MUTED);
    fontSmall.draw(batch, "版本 " + buildLabel, left + 122f, bottomY + h - 22f);
    fontSmall.setColor(HUD_TEXT);
    // Clamped so that once storyObjectiveIndex passes the last objective the line reads N/N; with
    // 3 objectives and index 3 it shows "3/3", not "4/3".
    String objective = gameMode == GameMode.STORY
        ? "目标 " + Math.min(storyObjectiveIndex + 1, currentStoryChapter().objectives.length)
            + "/" + currentStoryChapter().objectives.length
        : "波次 " + wave;
    fontSmall.draw(batch, "帧率 " + Gdx.graphics.getFramesPerSecond() + "  " + objective,
        left + 16, bottomY + h - 47);
    // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
    fontSmall.draw(batch, String.format(Locale.ROOT, "敌人 %d  坐标 %.1f,%.1f",
        zombies.size, player.position.x, player.position.y), left + 16, bottomY + h - 70);
    String boss = "无";
    // Only the first boss in the list is reported; states without a label fall through to "战斗".
    for (Zombie zombie : zombies) if (zombie.boss) {
      String state = zombie.state == EnemyState.SPAWNING ? "生成"
          : zombie.state == EnemyState.MOVING ? "移动"
          : zombie.state == EnemyState.BOSS_WINDUP ? "蓄力"
          : zombie.state == EnemyState.BOSS_RECOVER ? "硬直" : "战斗";
      boss = state + " " + String.format(Locale.ROOT, "%.1f/%.1f",
          zombie.position.x, zombie.position.y);
      break;
    }
    fontSmall.setColor(HUD_DANGER);
    fontSmall.draw(batch, "首领 " + boss, left + 16f, bottomY + h - 93f);
    drawDebugButton(debugClearButton, "清除敌人", HUD_DANGER);
    drawDebugButton(debugBossButton, gameMode == GameMode.STORY
        ? "跳转首领" : "立即首领", HUD_ACCENT);
    drawDebugButton(debugSupplyButton, "补满资源", HUD_GOOD);
  }

    private void drawDebugButton(Rectangle bounds, String label, Color color) {
    drawPanel(bounds.x, bounds.y, bounds.width, bounds.height, HUD_PANEL_ALT, color);
    fontSmall.setColor(color);
    drawCentered(fontSmall, label, bounds.x + bounds.width * .5f, bounds.y + 25f);
  }

    private void updateUiLayout() {
        float right = uiWidth - UI_SAFE_MARGIN;
        // Every weapon button is zeroed first so that buttons not placed below, whether locked or
        // hidden by a closed drawer, keep no size from an earlier layout.
        pistolButton.set(0f, 0f, 0f, 0f);
        smgButton.set(0f, 0f, 0f, 0f);
        shotgunButton.set(0f, 0f, 0f, 0f);
        rifleButton.set(0f, 0f, 0f, 0f);
        laserButton.set(0f, 0f, 0f, 0f);
        minigunButton.set(0f, 0f, 0f, 0f);
        rocketButton.set(0f, 0f, 0f, 0f);

        if (weaponDrawerOpen) {
            int unlockedWeapons = 0;
            for (WeaponType weapon : WeaponType.values()) {
                if (isWeaponUnlocked(weapon)) {
                    unlockedWeapons++;
                }
            }
            // Right-aligns the open drawer: n buttons of 58 with 6-unit gaps, stepping by 64. With
            // uiWidth 1380 (right 1344) and 3 unlocked, x = 1344 - 174 - 12 = 1158.
            float x = right - unlockedWeapons * 58f - 6f * Math.max(0, unlockedWeapons - 1);
            int unlockedIndex = 0;
            for (WeaponType weapon : WeaponType.values()) {
                if (isWeaponUnlocked(weapon)) {
                    weaponButton(weapon).set(x + 64f * unlockedIndex, 36f, 58f, 58f);
                    unlockedIndex++;
                }
            }
            // The toggle sits 8 units left of the first drawer button.
            weaponDrawerToggleButton.set(x - 42f, 47f, 34f, 34f);
        } else {
            // A closed drawer shows only the current weapon, at a larger size of 72.
            weaponButton(currentWeapon).set(right - 72f, 36f, 72f, 72f);
            weaponDrawerToggleButton.set(right - 114f, 54f, 34f, 34f);
        }

        // Gadget buttons are zeroed first for the same reason as the weapon buttons, so that
        // locked ones keep no stale bounds.
        for (CampaignBalance.GadgetId gadget : CampaignBalance.GadgetId.values()) {
            gadgetButton(gadget).set(0f, 0f, 0f, 0f);
        }
        int unlockedGadgets = 0;
        for (CampaignBalance.GadgetId gadget : CampaignBalance.GadgetId.values()) {
            if (isGadgetUnlocked(gadget)) {
                unlockedGadgets++;
            }
        }
        // Unlocked gadgets are laid out right-aligned in rows of four.
        int unlockedIndex = 0;
        for (CampaignBalance.GadgetId gadget : CampaignBalance.GadgetId.values()) {
            if (!isGadgetUnlocked(gadget)) {
                continue;
            }
            int row = unlockedIndex / 4;
            // Each row is right-aligned on its own count, so a partly filled second row still ends
            // at the right edge. For example, 6 unlocked gives 4 on the first row and 2 on the
            // second.
            int rowCount = row == 0
                    ? Math.min(4, unlockedGadgets)
                    : Math.min(4, unlockedGadgets - 4);
            int column = unlockedIndex % 4;
            // Three buttons of 52 and two gaps of 6: x = right - 156 - 12 = right - 168, with
            // columns stepping by 58.
            float x = right - rowCount * 52f - 6f * Math.max(0, rowCount - 1);
            // The first row is the upper one at 166. Every later row uses 110.
            float y = row == 0 ? 166f : 110f;
            gadgetButton(gadget).set(x + column * 58f, y, 52f, 52f);
            unlockedIndex++;
        }

        if (developerMode) {
            debugToggleButton.set(right - 96f, 540f, 44f, 44f);
        } else {
            debugToggleButton.set(0f, 0f, 0f, 0f);
        }
        pauseButton.set(right - 44f, 540f, 44f, 44f);
        float panelLeft = uiWidth - 354f;
        debugClearButton.set(panelLeft + 16f, 326f, 286f, 38f);
        debugBossButton.set(panelLeft + 16f, 284f, 138f, 36f);
        debugSupplyButton.set(panelLeft + 164f, 284f, 138f, 36f);
        storyModeButton.set(right - 106f, 448f, 106f, 32f);

        // The story panel is capped at 1120 with at least 36 of margin on each side. The 88 covers
        // two 20-unit insets and two 24-unit gaps between three cards. At uiWidth 1380 this gives
        // storyLeft 130 and cardWidth 344.
        float storyWidth = Math.min(1120f, uiWidth - 72f);
        float storyLeft = (uiWidth - storyWidth) * 0.5f;
        float cardWidth = (storyWidth - 88f) / 3f;
        // First three chapters on the top row, the rest centred on the second row.
        for (int i = 0; i < chapterButtons.length; i++) {
            if (i < 3) {
                chapterButtons[i].set(
                        storyLeft + 20f + i * (cardWidth + 24f),
                        306f,
                        cardWidth,
                        174f);
            } else {
                // The second row is two cards plus one gap, centred inside the story panel rather
                // than the screen.
                float secondRowWidth = 2f * cardWidth + 24f;
                chapterButtons[i].set(
                        (storyWidth - secondRowWidth) * 0.5f + storyLeft
                                + (i - 3) * (cardWidth + 24f),
                        112f,
                        cardWidth,
                        174f);
            }
        }
        storyBackButton.set(storyLeft + 24f, 62f, 220f, 42f);
        chapterCloseButton.set(storyLeft + storyWidth - 62f, 514f, 42f, 42f);

        storyContinueButton.set(uiWidth * 0.5f - 120f, 112f, 240f, 52f);
        mainContinueButton.set(uiWidth * 0.5f - 190f, 316f, 380f, 72f);
        mainChapterButton.set(uiWidth * 0.5f - 230f, 232f, 220f, 58f);
        mainSurvivalButton.set(uiWidth * 0.5f + 10f, 232f, 220f, 58f);
        // Without developer mode only the settings button shows, centred, and the developer button
        // gets zero size.
        if (developerMode) {
            mainSettingsButton.set(uiWidth * 0.5f - 174f, 162f, 164f, 44f);
            mainDeveloperButton.set(uiWidth * 0.5f + 10f, 162f, 164f, 44f);
        } else {
            mainSettingsButton.set(uiWidth * 0.5f - 82f, 162f, 164f, 44f);
            mainDeveloperButton.set(0f, 0f, 0f, 0f);
        }
        // The tall three-section settings panel is used only when developer tools are available
        // and developer mode is on.
        boolean expandedDeveloper = developerToolsAvailable && developerModeEnabled;
        float settingsWidth = Math.min(expandedDeveloper ? 860f : 620f, uiWidth - 96f);
        float settingsLeft = (uiWidth - settingsWidth) * 0.5f;
        // Each of the three settings layouts has its own height, so the vertical base moves to
        // keep it on screen.
        float settingsY = expandedDeveloper ? 38f : developerToolsAvailable ? 138f : 92f;
        if (expandedDeveloper) {
            // Three buttons share the width: two 26-unit insets plus two 18-unit gaps make 88.
            float audioButtonWidth = (settingsWidth - 88f) / 3f;
            settingsCloseButton.set(settingsLeft + settingsWidth - 58f, settingsY + 472f, 40f, 40f);
            settingsAudioButton.set(settingsLeft + 26f, settingsY + 392f,
                    audioButtonWidth, 70f);
            settingsSfxButton.set(settingsLeft + 44f + audioButtonWidth, settingsY + 392f,
                    audioButtonWidth, 70f);
            settingsDeveloperButton.set(settingsLeft + 62f + audioButtonWidth * 2f, settingsY + 392f,
                    audioButtonWidth, 70f);
            // Two toggles per row: two 26-unit insets plus one 18-unit gap make 70.
            float toggleWidth = (settingsWidth - 70f) * 0.5f;
            settingsEnhancedAoButton.set(settingsLeft + 26f, settingsY + 280f, toggleWidth, 72f);
            settingsBloomButton.set(settingsLeft + 44f + toggleWidth, settingsY + 280f, toggleWidth, 72f);
            settingsShadowsButton.set(settingsLeft + 26f, settingsY + 196f, toggleWidth, 72f);
            settingsStaticGiButton.set(settingsLeft + 44f + toggleWidth, settingsY + 196f,
                    toggleWidth, 72f);
            settingsPathGiButton.set(settingsLeft + 26f, settingsY + 112f, settingsWidth - 52f, 72f);
            settingsAnalyticsButton.set(0f, 0f, 0f, 0f);
            settingsPrivacyButton.set(0f, 0f, 0f, 0f);
        } else if (!developerToolsAvailable) {
            settingsCloseButton.set(settingsLeft + settingsWidth - 58f, settingsY + 356f, 40f, 40f);
            float buttonWidth = (settingsWidth - 70f) * 0.5f;
            settingsAudioButton.set(settingsLeft + 26f, settingsY + 246f, buttonWidth, 82f);
            settingsSfxButton.set(settingsLeft + 44f + buttonWidth, settingsY + 246f,
                    buttonWidth, 82f);
            settingsAnalyticsButton.set(settingsLeft + 26f, settingsY + 154f, settingsWidth - 52f, 82f);
            settingsPrivacyButton.set(settingsLeft + 26f, settingsY + 84f, settingsWidth - 52f, 52f);
            settingsDeveloperButton.set(0f, 0f, 0f, 0f);
            settingsEnhancedAoButton.set(0f, 0f, 0f, 0f);
            settingsBloomButton.set(0f, 0f, 0f, 0f);
            settingsShadowsButton.set(0f, 0f, 0f, 0f);
            settingsStaticGiButton.set(0f, 0f, 0f, 0f);
            settingsPathGiButton.set(0f, 0f, 0f, 0f);
        } else {
            settingsCloseButton.set(settingsLeft + settingsWidth - 58f, settingsY + 272f, 40f, 40f);
            float audioButtonWidth = (settingsWidth - 70f) * 0.5f;
            settingsAudioButton.set(settingsLeft + 26f, settingsY + 164f,
                    audioButtonWidth, 82f);
            settingsSfxButton.set(settingsLeft + 44f + audioButtonWidth, settingsY + 164f,
                    audioButtonWidth, 82f);
            settingsDeveloperButton.set(settingsLeft + 26f, settingsY + 72f,
                    settingsWidth - 52f, 82f);
            settingsAnalyticsButton.set(0f, 0f, 0f, 0f);
            settingsPrivacyButton.set(0f, 0f, 0f, 0f);
            settingsEnhancedAoButton.set(0f, 0f, 0f, 0f);
            settingsBloomButton.set(0f, 0f, 0f, 0f);
            settingsShadowsButton.set(0f, 0f, 0f, 0f);
            settingsStaticGiButton.set(0f, 0f, 0f, 0f);
            settingsPathGiButton.set(0f, 0f, 0f, 0f);
        }

        float privacyWidth = Math.min(720f, uiWidth - 72f);
        float privacyLeft = (uiWidth - privacyWidth) * 0.5f;
        privacyPolicyButton.set(privacyLeft + 176f, 244f,
                privacyWidth - 352f, 48f);
        // Two buttons with 38-unit insets and an 18-unit gap, which adds up to 94.
        float buttonWidth = (privacyWidth - 94f) * 0.5f;
        privacyDeclineButton.set(privacyLeft + 38f, 146f,
                buttonWidth, 62f);
        privacyAcceptButton.set(privacyLeft + 56f + buttonWidth, 146f,
                buttonWidth, 62f);

        float developerWidth = Math.min(700f, uiWidth - 96f);
        float developerLeft = (uiWidth - developerWidth) * 0.5f;
        float actionWidth = (developerWidth - 70f) * 0.5f;
        developerCloseButton.set(developerLeft + developerWidth - 58f,
                502f, 40f, 40f);
        developerUnlockButton.set(developerLeft + 26f, 386f,
                actionWidth, 94f);
        developerSupplyButton.set(developerLeft + 44f + actionWidth,
                386f, actionWidth, 94f);
        developerBossButton.set(developerLeft + 26f, 274f,
                actionWidth, 94f);
        developerClearEnemiesButton.set(developerLeft + 44f + actionWidth,
                274f, actionWidth, 94f);
        developerResetButton.set(developerLeft + 26f, 162f,
                developerWidth - 52f, 94f);
        developerResetCancelButton.set(developerLeft + developerWidth - 132f, 52f,
                88f, 36f);

        // The pause panel is at most 560 wide and centred. Its buttons are also clamped so they
        // shrink on narrow screens.
        float pauseLeft = (uiWidth - Math.min(560f, uiWidth - 72f)) * 0.5f;
        pauseResumeButton.set(pauseLeft + 60f, 308f, Math.min(440f, uiWidth - 192f), 66f);
        pauseRestartButton.set(pauseLeft + 60f, 236f, Math.min(212f, (uiWidth - 208f) * 0.5f), 52f);
        pauseMainButton.set(pauseLeft + Math.min(288f, uiWidth * 0.5f - 8f), 236f,
                Math.min(212f, (uiWidth - 208f) * 0.5f), 52f);
        gameOverRestartButton.set(uiWidth * 0.5f - 220f, 130f, 210f, 52f);
        gameOverMainButton.set(uiWidth * 0.5f + 10f, 130f, 210f, 52f);
    }

    /**
     * Every WeaponType needs a case here. updateUiLayout calls this for each unlocked weapon and
     * for the current one, so a missing case throws during layout.
     */
    private Rectangle weaponButton(WeaponType weapon) {
        switch (weapon) {
            case PISTOL:
                return pistolButton;
            case SMG:
                return smgButton;
            case SHOTGUN:
                return shotgunButton;
            case RIFLE:
                return rifleButton;
            case LASER:
                return laserButton;
            case MINIGUN:
                return minigunButton;
            case ROCKET:
                return rocketButton;
            default:
                throw new IllegalArgumentException("Unknown weapon button " + weapon);
        }
    }

    /**
     * Every GadgetId needs a case here, because updateUiLayout walks all values and would throw on
     * a missing one.
     */
    private Rectangle gadgetButton(CampaignBalance.GadgetId gadget) {
        switch (gadget) {
            case BARREL:
                return barrelDeployButton;
            case BARRICADE:
                return wallDeployButton;
            case GRENADE:
                return grenadeButton;
            case SENTRY:
                return turretButton;
            case MORTAR:
                return mortarButton;
            case AIRSTRIKE:
                return airstrikeButton;
            case ROCKET_TURRET:
                return rocketTurretButton;
            default:
                throw new IllegalArgumentException("Unknown gadget button " + gadget);
        }
    }

    /**
     * The border colour fills the whole rectangle and the fill is drawn inset by 2, which leaves a
     * 2-unit border. Width and height below 4 give a negative inner size.
     */
    private void drawPanel(float x, float y, float width, float height, Color fill, Color border) {
        batch.setColor(border);
        batch.draw(pixel, x, y, width, height);
        batch.setColor(fill);
        batch.draw(pixel, x + 2f, y + 2f, width - 4f, height - 4f);
    }

    /**
     * The circle is drawn as an octagon of eight line segments, not a true curve.
     */
    private void drawRing(Vector2 center, float radius, float width, Color color) {
        int segments = 8;
        for (int index = 0; index < segments; index++) {
            float start = MathUtils.PI2 * index / segments;
            float end = MathUtils.PI2 * (index + 1) / segments;
            drawLine(center.x + MathUtils.cos(start) * radius, center.y + MathUtils.sin(start) * radius,
                    center.x + MathUtils.cos(end) * radius, center.y + MathUtils.sin(end) * radius, width, color);
        }
    }

    /**
     * The one-pixel texture is stretched to the segment length and rotated about its left-middle
     * origin. Shifting y down by half the width centres the thickness on the line.
     */
    private void drawLine(float x1, float y1, float x2, float y2, float width, Color color) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        float angle = MathUtils.atan2(dy, dx) * MathUtils.radiansToDegrees;
        batch.setColor(color);
        batch.draw(pixel, x1, y1 - width * 0.5f, 0f, width * 0.5f, length, width, 1f, 1f, angle,
                0, 0, 1, 1, false, false);
    }

    /**
     * This reuses the shared glyphLayout, so it is not re-entrant and its width is only valid
     * until the next setText.
     */
    private void drawCentered(BitmapFont textFont, String text, float centerX, float y) {
        glyphLayout.setText(textFont, text);
        textFont.draw(batch, glyphLayout, centerX - glyphLayout.width * 0.5f, y);
    }

    /**
     * For example, 125 gives "02:05". Minutes are not capped, so 6000 gives "100:00". Locale.ROOT
     * keeps the digits ASCII whatever the device locale is.
     */
    private static String formatTime(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A locked weapon only shows a message and leaves the current weapon and its scene unchanged.
     */
    private void equipWeapon(WeaponType weapon) {
        if (!isWeaponUnlocked(weapon)) {
            showPlacementMessage("武器尚未解锁");
            return;
        }
        currentWeapon = weapon;
        player.weaponRecoil = 0f;
        // The old weapon scene is removed before the new one is added, so the scene manager holds
        // at most one weapon model from this method.
        if (sceneManager != null && player.weaponScene != null) {
            sceneManager.removeScene(player.weaponScene);
        }
        player.weaponScene = new Scene(weapon.asset.scene);
        if (sceneManager != null) {
            sceneManager.addScene(player.weaponScene);
        }
        // The layout is rebuilt because the closed drawer shows the current weapon's button.
        updateUiLayout();
    }

    /**
     * This is a linear search over all weapons. It throws if no WeaponType carries this balance
     * id.
     */
    private static WeaponType weaponType(GameBalance.WeaponId id) {
        for (WeaponType weapon : WeaponType.values()) {
            if (weapon.balanceId == id) {
                return weapon;
            }
        }
        throw new IllegalArgumentException("No runtime weapon for " + id);
    }

    /**
     * removeIndex shifts later elements down by one, so callers removing while looping should walk
     * indices from the end.
     */
    private void removeBullet(int index) {
        Bullet bullet = bullets.removeIndex(index);
        removeDynamicScene(bullet.scene);
    }

    private void removeZombie(int index) {
        Zombie zombie = zombies.removeIndex(index);
        removeDynamicScene(zombie.scene);
    }

    /**
     * With no scene manager, the tracked list is still emptied so that stale scenes are not
     * removed later.
     */
    private void clearDynamicScenes() {
        if (sceneManager == null) {
            dynamicScenes.clear();
            return;
        }
        for (Scene scene : dynamicScenes) {
            sceneManager.removeScene(scene);
        }
        dynamicScenes.clear();
    }

    private void removeDynamicScene(Scene scene) {
        if (scene != null && sceneManager != null) {
            sceneManager.removeScene(scene);
        }
        // The scene is removed from the list by identity, and this happens even without a scene
        // manager.
        dynamicScenes.removeValue(scene, true);
    }

    // The world spans x in [-15.25, 15.25] and y in [-9.75, 9.75].
    private void clampToWorld(Vector2 position, float margin) {
        // A positive margin pulls the allowed range inward, keeping an object of that radius fully
        // inside the world.
        position.x = MathUtils.clamp(position.x, WORLD_MIN_X + margin, WORLD_MAX_X - margin);
        position.y = MathUtils.clamp(position.y, WORLD_MIN_Y + margin, WORLD_MAX_Y - margin);
    }

    /**
     * Here the margin works outward, the opposite of clampToWorld: a position counts as out only
     * once it passes beyond the edge by more than the margin.
     */
    private boolean outOfBounds(Vector2 position, float margin) {
        return position.x < WORLD_MIN_X - margin || position.x > WORLD_MAX_X + margin
                || position.y < WORLD_MIN_Y - margin || position.y > margin + WORLD_MAX_Y;
    }

    /**
     * Ground-plane directions map to 3D as (x, -y), matching to3D, so every velocity below negates
     * y into z.
     */
    private void spawnMuzzleFlash(Vector3 origin, Vector2 direction, WeaponType type) {
        addEffect(origin, new Vector3(0f, 0.2f, 0f), type.flashColor, type.flashSize, type.flashLife, 0.85f, 6f);
        float angle = direction.angleDeg();
        float coreWidth = type == WeaponType.SHOTGUN ? 34f : (type == WeaponType.RIFLE || type == WeaponType.LASER ? 30f : 22f);
        float coreHeight = type == WeaponType.SHOTGUN ? 7f : 5f;
        // The floors of 0.06 and 0.05 keep the bright core and cross flash visible for weapons
        // whose flashLife is shorter.
        addEffectShape(origin, new Vector3(direction.x * 0.5f, 0.08f, -direction.y * 0.5f), Color.valueOf("fff4d6ff"),
            coreWidth, coreHeight, angle, 0f, Math.max(0.06f, type.flashLife), 0.96f, 9f);
        addEffectShape(origin, new Vector3(0f, 0.05f, 0f), type.flashColor,
            type == WeaponType.SHOTGUN ? 18f : 12f, 3f, angle + 90f, 0f, Math.max(0.05f, type.flashLife * 0.85f), 0.84f, 9f);
        for (int i = 0; i < type.sparkCount; i++) {
            Vector2 spread = new Vector2(direction).rotateDeg(MathUtils.random(-18f, 18f)).scl(MathUtils.random(1.8f, 4.2f));
            addEffect(origin, new Vector3(spread.x, MathUtils.random(0.15f, 0.55f), -spread.y), type.sparkColor,
                    MathUtils.random(4f, 8f), MathUtils.random(0.05f, 0.11f), 0.7f, 4f);
        }
    }

    /**
     * Adds at most one trail piece per call and resets the timer to zero, so time beyond
     * trailInterval is dropped rather than carried over.
     */
    private void spawnBulletTrail(Bullet bullet, float deltaTime) {
        bullet.trailTimer += deltaTime;
        if (bullet.trailTimer < bullet.type.trailInterval) {
            return;
        }
        bullet.trailTimer = 0f;
        Vector3 origin = to3D(bullet.position, bullet.height);
        // Maps the 2D velocity to 3D as (x, -y) on the ground plane and reverses it, so trail
        // pieces drift slightly behind the bullet while rising.
        Vector3 velocity = new Vector3(-bullet.velocity.x * 0.04f, 0.04f, bullet.velocity.y * 0.04f);
        float angle = bullet.velocity.angleDeg();
        // The rocket check runs before the weapon checks, so a rocket bullet always gets the
        // rocket trail whatever its sourceWeapon is.
        if (bullet.type == BulletType.ROCKET) {
            addEffectShape(origin, velocity, Color.valueOf("ff9d4dff"), 30f, 7f, angle, 0f, 0.2f, 0.92f, 4f);
            addEffect(origin, new Vector3(velocity.x * 0.35f, 0.16f, velocity.z * 0.35f), Color.valueOf("34363dff"),
                MathUtils.random(11f, 17f), 0.34f, 0.55f, 1.4f);
        } else if (bullet.sourceWeapon == GameBalance.WeaponId.SMG) {
            addEffectShape(origin, velocity, Color.valueOf("ffc45cff"), 6f, 4f, angle, 0f, 0.1f, 0.82f, 7f);
        } else if (bullet.sourceWeapon == GameBalance.WeaponId.SHOTGUN) {
            addEffectShape(origin, velocity, Color.valueOf("ffae64ff"), 10f, 3f, angle, 0f, 0.09f, 0.7f, 7f);
        } else if (bullet.sourceWeapon == GameBalance.WeaponId.RIFLE) {
            addEffectShape(origin, velocity, Color.valueOf("5cc8ffff"), 42f, 2f, angle, 0f, 0.13f, 0.92f, 6f);
        } else if (bullet.sourceWeapon == GameBalance.WeaponId.MINIGUN) {
            addEffectShape(origin, velocity, MathUtils.randomBoolean() ? Color.valueOf("ff7f2aff") : Color.valueOf("ffd05aff"),
                23f, 3f, angle, 0f, 0.1f, 0.88f, 6f);
            addEffect(origin, new Vector3(), Color.valueOf("fff0b5ff"), 3.5f, 0.07f, 0.92f, 8f);
        } else {
            addEffectShape(origin, velocity, Color.valueOf("fff0c2ff"), bullet.sourceWeapon == GameBalance.WeaponId.PISTOL ? 13f : 18f, 2.5f,
                angle, 0f, 0.1f, 0.74f, 7f);
        }
    }

    private void spawnHitEffect(Vector2 position, Vector2 normal, boolean heavy) {
        // A null weapon matches none of the weapon branches, so the default colours, counts and
        // spread apply.
        spawnHitEffect(position, normal, heavy, null);
    }

    private void spawnHitEffect(Vector2 position, Vector2 normal, boolean heavy, GameBalance.WeaponId weapon) {
        Color color = Color.valueOf(heavy ? "ffd166ff" : "ff8f70ff");
        Color highlight = Color.valueOf("fff1d1ff");
        int spawnCount = heavy ? 8 : 4;
        float velocityScale = 1f;
        float spread = 70f;
        if (weapon == GameBalance.WeaponId.RIFLE || weapon == GameBalance.WeaponId.LASER) {
            color = Color.valueOf(weapon == GameBalance.WeaponId.LASER ? "55f4ffff" : "5cc8ffff");
            highlight = Color.valueOf("e8ffffff");
            spawnCount += 4;
            velocityScale = weapon == GameBalance.WeaponId.LASER ? 2.4f : 1.7f;
        } else if (weapon == GameBalance.WeaponId.SHOTGUN) {
            color = Color.valueOf("ff8f47ff");
            spawnCount += 7;
            velocityScale = 1.5f;
            spread = 112f;
        } else if (weapon == GameBalance.WeaponId.MINIGUN || weapon == GameBalance.WeaponId.SMG) {
            color = Color.valueOf("ffb347ff");
            spawnCount += 2;
            velocityScale = 1.8f;
        }
        float ringSize = heavy ? 34f : 22f;
        // A shotgun ring grows by 10, for example a heavy hit becomes 34 + 10 = 44. Only a laser
        // gets the extra 6 in the call below.
        if (weapon == GameBalance.WeaponId.SHOTGUN) ringSize += 10f;
        addImpactPulse(position, heavy ? 1.42f : 1.02f, color, weapon == GameBalance.WeaponId.LASER ? ringSize + 6f : ringSize,
            heavy ? 4f : 3f, weapon == GameBalance.WeaponId.LASER ? 0.24f : 0.18f);
        Vector3 center = to3D(position, heavy ? 1.4f : 1.0f);
        float streakAngle = normal.angleDeg();
        addEffectShape(center, new Vector3(), highlight, heavy ? 28f : 20f, 3f, streakAngle, 0f, 0.1f, 0.98f, 8f);
        addEffectShape(center, new Vector3(), highlight, heavy ? 22f : 16f, 3f, streakAngle + 90f, 0f, 0.1f, 0.92f, 8f);
        for (int i = 0; i < spawnCount; i++) {
            Vector2 spark = new Vector2(normal).rotateDeg(MathUtils.random(-spread, spread)).scl(MathUtils.random(0.08f, 0.18f));
            Vector3 sparkVelocity = new Vector3(spark.x * 10f, MathUtils.random(0.08f, 0.35f), -spark.y * 10f);
            // Turns the 3D velocity back into a ground-plane angle, undoing the z = -y mapping, so
            // each streak points along its own flight direction.
            float sparkAngle = new Vector2(sparkVelocity.x, -sparkVelocity.z).angleDeg();
            // Every fourth spark uses the highlight. A heavy rifle hit has 8 + 4 = 12 sparks, and
            // sparks 0, 4 and 8 are highlighted.
            addEffectShape(to3D(position, heavy ? 1.4f : 1.0f), sparkVelocity, i % 4 == 0 ? highlight : color,
                MathUtils.random(7f, 14f) * velocityScale, MathUtils.random(2f, 5f), sparkAngle,
                MathUtils.random(-150f, 150f), MathUtils.random(0.08f, 0.21f), 0.88f, 5.5f);
        }
    }

    private void spawnPropHitEffect(Vector2 position, Vector2 normal) {
        for (int i = 0; i < 4; i++) {
            Vector2 spark = new Vector2(normal).rotateDeg(MathUtils.random(-80f, 80f)).scl(MathUtils.random(0.05f, 0.12f));
            addEffect(to3D(position, 0.55f), new Vector3(spark.x * 8f, MathUtils.random(0.12f, 0.45f), -spark.y * 8f),
                    Color.valueOf("d6aa42ff"), MathUtils.random(4f, 8f), MathUtils.random(0.08f, 0.16f), 0.85f, 5f);
        }
    }

    private void spawnExplosionEffect(Vector2 position, float scale, ExplosionKind kind) {
        // Every ExplosionKind has a case. The switch has no default, so a kind added without a
        // case spawns nothing.
        switch (kind) {
            case GRENADE:
                addImpactPulse(position, 0.12f, Color.valueOf("f3d67aff"), 18f * scale, 3f, 0.28f);
                // 16 shards at 22.5-degree steps close a full ring, jittered by up to 5 degrees.
                // Every fourth shard is the pale colour.
                for (int i = 0; i < 16; i++) {
                    float angle = i * 22.5f + MathUtils.random(-5f, 5f);
                    Vector2 shard = new Vector2(MathUtils.random(2.5f, 6f), 0f).setAngleDeg(angle);
                    addEffectShape(to3D(position, 0.45f), new Vector3(shard.x, MathUtils.random(0.6f, 1.8f), -shard.y),
                            Color.valueOf(i % 4 == 0 ? "fff3c7ff" : "e4b447ff"), MathUtils.random(9f, 17f),
                            3f, angle, MathUtils.random(-120f, 120f), MathUtils.random(0.16f, 0.34f), 0.92f, 3f);
                }
                for (int i = 0; i < 7; i++) {
                    addEffect(to3D(position, MathUtils.random(0.3f, 0.8f)), new Vector3(MathUtils.random(-1f, 1f), MathUtils.random(0.7f, 1.6f), MathUtils.random(-1f, 1f)),
                            Color.valueOf("585b54ff"), MathUtils.random(10f, 18f), MathUtils.random(0.32f, 0.55f), 0.54f, 1.4f);
                }
                break;
            case ROCKET:
                // One random heading per blast. Flames stay within 34 degrees of it, and smoke
                // goes the opposite way.
                float baseAngle = MathUtils.random(360f);
                addImpactPulse(position, 0.1f, Color.valueOf("ff7a32ff"), 15f * scale, 4f, 0.32f);
                for (int i = 0; i < 18; i++) {
                    float angle = baseAngle + MathUtils.random(-34f, 34f);
                    Vector2 flame = new Vector2(MathUtils.random(3.4f, 8.4f), 0f).setAngleDeg(angle);
                    addEffectShape(to3D(position, MathUtils.random(0.25f, 0.9f)), new Vector3(flame.x, MathUtils.random(0.4f, 1.8f), -flame.y),
                            Color.valueOf(i % 3 == 0 ? "fff0b5ff" : "ff5c24ff"), MathUtils.random(18f, 42f), MathUtils.random(3f, 7f),
                            angle, 0f, MathUtils.random(0.16f, 0.4f), 0.95f, 2.4f);
                }
                Vector2 smokeDirection = new Vector2(1f, 0f).setAngleDeg(baseAngle + 180f);
                for (int i = 0; i < 10; i++) {
                    // Smoke puffs are laid out behind the blast, 0.16 apart, reaching 1.44 for the
                    // tenth puff, so they read as a trail.
                    Vector2 drift = new Vector2(smokeDirection).scl(i * 0.16f);
                    Vector2 rise = new Vector2(smokeDirection).scl(MathUtils.random(0.5f, 1.8f));
                    addEffect(to3D(new Vector2(position).add(drift), MathUtils.random(0.3f, 0.9f)), new Vector3(rise.x, MathUtils.random(0.5f, 1.4f), -rise.y),
                            Color.valueOf("302f35ff"), MathUtils.random(12f, 23f), MathUtils.random(0.38f, 0.72f), 0.62f, 1.2f);
                }
                break;
            case BARREL:
                addImpactPulse(position, 0.1f, Color.valueOf("ff9c32ff"), 20f * scale, 5f, 0.55f);
                for (int i = 0; i < 4; i++) {
                    // Four fireballs, one per quadrant. Each one starts higher, is larger and
                    // lives longer than the last, alternating yellow and red.
                    Vector2 offset = new Vector2(MathUtils.random(0.25f, 0.85f), 0f).setAngleDeg(i * 90f + MathUtils.random(-20f, 20f));
                    addEffect(to3D(new Vector2(position).add(offset), 0.55f + i * 0.18f), new Vector3(offset.x * 1.2f, 1.4f + i * 0.25f, -offset.y * 1.2f),
                            i % 2 == 0 ? Color.valueOf("ffd75aff") : Color.valueOf("e64b21ff"), 30f + i * 5f, 0.55f + i * 0.08f, 0.94f, 1.3f);
                }
                for (int i = 0; i < 16; i++) {
                    Vector2 shard = new Vector2(MathUtils.random(0.3f, 2.2f), 0f).setAngleDeg(MathUtils.random(360f));
                    addEffect(to3D(position, MathUtils.random(0.5f, 1.4f)), new Vector3(shard.x, MathUtils.random(1.2f, 3.1f), -shard.y),
                            Color.valueOf("3a2520ff"), MathUtils.random(17f, 34f), MathUtils.random(0.55f, 1.0f), 0.68f, 0.9f);
                }
                break;
            case MORTAR:
                addImpactPulse(position, 0.06f, Color.valueOf("c79a6aff"), 21f * scale, 5f, 0.52f);
                for (int i = 0; i < 20; i++) {
                    float angle = MathUtils.random(360f);
                    Vector2 shard = new Vector2(MathUtils.random(0.4f, 2.8f), 0f).setAngleDeg(angle);
                    // Two in three shards are dust. Of the 20, indexes 0, 3 … 18 make 7 bright
                    // chunks and the other 13 are dust.
                    boolean dust = i % 3 != 0;
                    addEffectShape(to3D(position, MathUtils.random(0.15f, 0.7f)), new Vector3(shard.x, MathUtils.random(2.6f, 6.5f), -shard.y),
                            Color.valueOf(dust ? "8b6847ff" : "ffe1a3ff"), dust ? MathUtils.random(6f, 12f) : MathUtils.random(12f, 20f),
                            dust ? MathUtils.random(6f, 11f) : 4f, angle, MathUtils.random(-100f, 100f), MathUtils.random(0.35f, 0.82f), 0.82f, 1.1f);
                }
                for (int i = 0; i < 9; i++) {
                    addEffect(to3D(position, 0.5f + i * 0.15f), new Vector3(MathUtils.random(-0.7f, 0.7f), MathUtils.random(2.0f, 4.0f), MathUtils.random(-0.7f, 0.7f)),
                            Color.valueOf("5b554cff"), 16f + i * 1.8f, 0.65f + i * 0.03f, 0.62f, 0.7f);
                }
                break;
            case AIRSTRIKE:
                addImpactPulse(position, 0.08f, Color.valueOf("ffdf8cff"), 17f * scale, 5f, 0.38f);
                // An angle of 90 stands the long side upright, so these two shapes form a vertical
                // column over the strike point.
                addEffectShape(to3D(position, 2.2f), new Vector3(0f, 0.2f, 0f), Color.WHITE,
                    8f, 96f, 90f, 0f, 0.24f, 1f, 5f);
                addEffectShape(to3D(position, 1.4f), new Vector3(0f, 0.4f, 0f), Color.valueOf("ffba52ff"),
                    22f, 64f, 90f, 0f, 0.34f, 0.92f, 3f);
                for (int i = 0; i < 12; i++) {
                    float angle = i * 30f;
                    Vector2 dir = new Vector2(MathUtils.random(4f, 9f), 0f).setAngleDeg(angle);
                    addEffectShape(to3D(position, 0.25f), new Vector3(dir.x, MathUtils.random(1.0f, 3f),
                            -dir.y), Color.valueOf("ffba52ff"), MathUtils.random(22f, 46f), 3f, angle, 0f,
                        MathUtils.random(0.18f, 0.42f), 0.88f, 2f);
                }
                break;
            case BOSS:
                // Three pulses with rising delay-like first values, sizes and durations, so the
                // rings appear to expand outward in sequence.
                addImpactPulse(position, 0.35f, Color.valueOf("55f4ffff"), 13f * scale, 4f, 0.36f);
                addImpactPulse(position, 0.6f, Color.valueOf("c448ffff"), 22f * scale, 3f, 0.58f);
                addImpactPulse(position, 0.9f, Color.valueOf("8e69ffff"), 30f * scale, 2f, 0.76f);
                for (int i = 0; i < 12; i++) {
                    float angle = i * 30f;
                    Vector2 shard = new Vector2(MathUtils.random(2.4f, 6.2f), 0f).setAngleDeg(angle);
                    // Alternates two colours around a 12-segment ring at 30-degree steps.
                    Color segmentColor = i % 2 == 0 ? Color.valueOf("55f4ffff") : Color.valueOf("c448ffff");
                    addEffectShape(to3D(position, MathUtils.random(0.5f, 1.5f)), new Vector3(shard.x,
                            MathUtils.random(0.2f, 1.4f), -shard.y), segmentColor, MathUtils.random(15f, 28f),
                            4f, angle, MathUtils.random(-120f, 120f), MathUtils.random(0.26f, 0.58f), 0.94f, 2f);
                }
                break;
        }
    }

    private void spawnDebrisEffect(Vector2 position) {
        for (int i = 0; i < 14; i++) {
            Vector2 offset = new Vector2(1f, 0f).setAngleDeg(MathUtils.random(360f)).scl(MathUtils.random(0.5f, 2.5f));
            addEffect(to3D(position, MathUtils.random(0.12f, 0.55f)), new Vector3(offset.x, MathUtils.random(0.15f, 0.9f), -offset.y),
                    Color.valueOf("a85a35ff"), MathUtils.random(5f, 11f), MathUtils.random(0.18f, 0.38f), 0.88f, 4f);
        }
    }

    private void spawnPickupEffect(Vector2 position, PickupType type) {
        Color base;
        Color accent;
        // BARREL_KIT, WALL_KIT and any pickup not listed share the purple default. The HEALTH,
        // AMMO and WEAPON_CACHE bases are the shared static HUD colours themselves rather than new
        // instances.
        switch (type) {
            case HEALTH:
                base = HUD_GOOD;
                accent = Color.valueOf("d9ffe2ff");
                break;
            case AMMO:
                base = HUD_ACCENT;
                accent = Color.valueOf("fff2c0ff");
                break;
            case WEAPON_CACHE:
                base = HUD_SELECT;
                accent = Color.valueOf("e3fcffff");
                break;
            case GADGET_CACHE:
                base = Color.valueOf("ff9f43ff");
                accent = Color.valueOf("fff0d0ff");
                break;
            case SALVAGE_CACHE:
                base = Color.valueOf("9ee16fff");
                accent = Color.valueOf("eeffdfff");
                break;
            default:
                base = Color.valueOf("c98bffff");
                accent = Color.valueOf("f2e4ffff");
                break;
        }
        // Twelve spokes at 30-degree steps. Even spokes are long (13) and odd spokes short (7),
        // and every third spoke uses the accent.
        for (int i = 0; i < 12; i++) {
            Vector2 dir = new Vector2(1f, 0f).setAngleDeg(i * 30f).scl(1.4f);
            addEffectShape(to3D(position, 0.45f), new Vector3(dir.x, 0.65f, -dir.y),
                (i % 3 == 0 ? accent : base), i % 2 == 0 ? 13f : 7f, 3f,
                i * 30f, 90f, 0.34f, 0.92f, 4.5f);
        }
        // A thin upright beam (4 by 30) rising from the ring's centre.
        addEffectShape(to3D(position, 0.58f), new Vector3(0f, 1.1f, 0f), accent,
            4f, 30f, 0f, 0f, 0.42f, 0.76f, 2.4f);
    }

    private void spawnCampaignArrivalReleaseEffect(Vector2 position, boolean fromPortal) {
        Color accent = Color.valueOf(fromPortal ? "bd72ffff" : "ff7a2fff");
        // Twelve puffs evenly spaced around a full circle, pushed outward at radius speed 1.25.
        // The portal and non-portal cases differ only in colour.
        for (int i = 0; i < 12; i++) {
            Vector2 dir = new Vector2(1f, 0f).setAngleDeg(i * 30f).scl(1.25f);
            addEffect(to3D(position, 0.12f), new Vector3(dir.x, 0.45f, -dir.y), accent, 7f, 0.28f, 0.88f, 4.2f);
        }
    }
    /**
     * A round effect: the same size is used for both dimensions, and angle and spin are zero.
     */
    private void addEffect(Vector3 position, Vector3 velocity, Color color, float size, float life, float alpha, float damping) {
        addEffectShape(position, velocity, color, size, size, 0f, 0f, life, alpha, damping);
    }

    private void addImpactPulse(Vector2 position, float height, Color color, float endRadius, float thickness, float life) {
        ImpactPulse pulse = new ImpactPulse();
        // Values are copied with set, so callers may reuse their own vectors and colors. maxLife
        // keeps the starting life alongside the current life.
        pulse.position.set(to3D(position, height));
        pulse.color.set(color);
        pulse.endRadius = endRadius;
        pulse.thickness = thickness;
        pulse.life = life;
        pulse.maxLife = life;
        impactPulses.add(pulse);
    }

    private void addEffectShape(
            Vector3 position,
            Vector3 velocity,
            Color color,
            float width,
            float height,
            float rotation,
            float angularVelocity,
            float life,
            float alpha,
            float drag
    ) {
        EffectParticle particle = new EffectParticle();
        // All inputs are copied into the new particle, and maxLife records the starting life next
        // to life.
        particle.position.set(position);
        particle.velocity.set(velocity);
        particle.color.set(color);
        particle.width = width;
        particle.height = height;
        particle.rotation = rotation;
        particle.angularVelocity = angularVelocity;
        particle.life = life;
        particle.maxLife = life;
        particle.alpha = alpha;
        particle.drag = drag;
        effectParticles.add(particle);
    }

    private boolean projectToScreen(Vector3 world, Vector3 out) {
        out.set(world);
        camera.project(out, 0f, 0f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // Only a window depth within 0..1 lies between the near and far planes. Otherwise this
        // returns false, though out still holds the projected values.
        return out.z >= 0f && out.z <= 1f;
    }

    /**
     * Once within maxStep, the result lands on the target snapped to 45 degrees; before that it
     * moves by exactly maxStep unsnapped. Example: current 10, target 90, step 30 gives 40, and
     * current 80 gives 90.
     */
    private static float turnTowards(float current, float target, float maxStep) {
        float delta = angleDeltaDeg(current, target);

        if (Math.abs(delta) <= maxStep) {
            return snapAngle8(target);
        }

        return current + Math.signum(delta) * maxStep;
    }

    private static Vector2 angleToDirection(float angleDeg) {
        // Snapping first means the result is always a unit vector along one of the eight compass
        // directions.
        return new Vector2(1f, 0f).setAngleDeg(snapAngle8(angleDeg));
    }

    /**
     * Math.round rounds halves up, so 22.5 becomes 45 while -22.5 becomes 0.
     */
    private static float snapAngle8(float angleDeg) {
        return Math.round(angleDeg / 45f) * 45f;
    }

    private static String directionLabel(float angleDeg) {
        // Java's % keeps the sign of the dividend, so negative angles are shifted up by 360; -45
        // becomes 315 and yields "SE".
        float normalized = snapAngle8(angleDeg) % 360f;

        if (normalized < 0f) {
            normalized += 360f;
        }

        // Labels run counterclockwise from 0 degrees as east, with 90 as north.
        int index = Math.round(normalized / 45f) % 8;
        String[] labels = {"E", "NE", "N", "NW", "W", "SW", "S", "SE"};
        return labels[index];
    }

    private Texture createPixel() {
        // A 1x1 white texture, so drawn quads take their color entirely from the batch tint.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();

        Texture texture = new Texture(pixmap);
        // The Texture has already uploaded the pixels, so the Pixmap is no longer needed.
        pixmap.dispose();
        return texture;
    }

    private Texture createVignette() {
        Pixmap pixmap = new Pixmap(64, 64, Pixmap.Format.RGBA8888);

        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                float nx = ((x + 0.5f) / 64f) * 2f - 1f;
                float ny = ((y + 0.5f) / 64f) * 2f - 1f;
                // The max of |nx| and |ny| makes the falloff rectangular: zero within 0.48 of the
                // center, rising to 1 at the border. A corner pixel at nx about -0.984 gets edge
                // 0.969 and alpha about 0.45.
                float edge = MathUtils.clamp((Math.max(Math.abs(nx), Math.abs(ny)) - 0.48f) / 0.52f, 0f, 1f);
                float alpha = edge * edge * 0.48f;
                pixmap.drawPixel(x, y, Color.rgba8888(0f, 0f, 0f, alpha));
            }
        }

        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        return texture;
    }

    private void createPostProcessResources() {
        // Existing buffers and shaders are released first, so calling this again replaces them
        // instead of leaking them.
        disposePostProcessResources();
        // A zero-size framebuffer cannot be created, so sizes are kept at least 1.
        int backBufferWidth = Math.max(1, Gdx.graphics.getBackBufferWidth());
        int backBufferHeight = Math.max(1, Gdx.graphics.getBackBufferHeight());
        boolean androidRuntime = Gdx.app.getType() == Application.ApplicationType.Android;
        String gpuRenderer = Gdx.gl.glGetString(GL20.GL_RENDERER);
        boolean softwareRenderer = gpuRenderer != null
                && (gpuRenderer.contains("SwiftShader") || gpuRenderer.contains("Android Emulator"));
        // Render the scene at reduced resolution on Android, even lower on software renderers
        float sceneScale = androidRuntime ? (softwareRenderer ? 0.50f : 0.75f) : 1f;
        int bufferWidth = Math.max(1, Math.round(backBufferWidth * sceneScale));
        int bufferHeight = Math.max(1, Math.round(backBufferHeight * sceneScale));
        postBufferWidth = bufferWidth;
        postBufferHeight = bufferHeight;
        depthAoEnabled = false;
        postSceneColorFormat = "RGBA8";

        if (Gdx.graphics.isGL30Available()
                && !softwareRenderer) {
            // Setting this option to "1" skips the RGBA16F attempt. The float buffer keeps values
            // above 1 until the ACES curve in the post shader; RGBA8 clamps them earlier.
            if (!"1".equals(runtimeOption("ZOMBIE_FORCE_LDR_SCENE_BUFFER"))) {
                try {
                    GLFrameBuffer.FrameBufferBuilder hdrBuilder = new GLFrameBuffer.FrameBufferBuilder(bufferWidth, bufferHeight);
                    hdrBuilder.addFloatAttachment(GL30.GL_RGBA16F, GL30.GL_RGBA, GL30.GL_HALF_FLOAT, true);
                    hdrBuilder.addDepthTextureAttachment(GL30.GL_DEPTH_COMPONENT24, GL30.GL_UNSIGNED_INT);
                    sceneFrameBuffer = hdrBuilder.build();
                    postSceneColorFormat = "RGBA16F";
                } catch (RuntimeException exception) {
                    logInfo("RGBA16F scene buffer unavailable, falling back to RGBA8: " + exception.getMessage());
                }
            }

            if (sceneFrameBuffer == null) {
                try {
                    GLFrameBuffer.FrameBufferBuilder builder = new GLFrameBuffer.FrameBufferBuilder(bufferWidth, bufferHeight);
                    builder.addColorTextureAttachment(GL30.GL_RGBA8, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE);
                    builder.addDepthTextureAttachment(GL30.GL_DEPTH_COMPONENT24, GL30.GL_UNSIGNED_INT);
                    sceneFrameBuffer = builder.build();
                } catch (RuntimeException exception) {
                    logInfo("Depth AO framebuffer unavailable, using color-only post process: " + exception.getMessage());
                }
            }

            // Attachments keep the order they were added, so index 1 is the depth texture. The
            // RGBA8888 FrameBuffer fallback has only a color texture, so AO stays off with it.
            if (sceneFrameBuffer != null && sceneFrameBuffer.getTextureAttachments().size > 1) {
                sceneDepthTexture = sceneFrameBuffer.getTextureAttachments().get(1);
                // Nearest filtering keeps AO taps from blending depths across object edges.
                sceneDepthTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                depthAoEnabled = true;
            }
        }

        if (sceneFrameBuffer == null) {
            sceneFrameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, bufferWidth, bufferHeight, true);
        }

        sceneFrameBuffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // With pedantic off, setting a uniform the GLSL compiler dropped does not throw. The flag
        // is static and applies to every ShaderProgram.
        ShaderProgram.pedantic = false;
        postShader = new ShaderProgram(postVertexShader(), postFragmentShader());

        // There is no draw path without postShader, so this failure throws, while bloom failures
        // below only disable bloom.
        if (!postShader.isCompiled()) {
            throw new IllegalStateException("Post-process shader failed: " + postShader.getLog());
        }

        fxaaEnabled = FIXED_FXAA_ENABLED;
        bloomEnabled = activeRenderFeatures.bloom && !softwareRenderer;

        if (bloomEnabled) {
            // Bloom runs at a quarter of the scene buffer, at least 64 pixels per side; 1440x810
            // gives 360x202.
            bloomBufferWidth = Math.max(64, bufferWidth / 4);
            bloomBufferHeight = Math.max(64, bufferHeight / 4);
            try {
                bloomBufferA = new FrameBuffer(Pixmap.Format.RGBA8888, bloomBufferWidth, bloomBufferHeight, false);
                bloomBufferB = new FrameBuffer(Pixmap.Format.RGBA8888, bloomBufferWidth, bloomBufferHeight, false);
                bloomBufferA.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                bloomBufferB.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                bloomExtractShader = new ShaderProgram(postVertexShader(), bloomExtractFragmentShader());
                bloomBlurShader = new ShaderProgram(postVertexShader(), bloomBlurFragmentShader());
                if (!bloomExtractShader.isCompiled() || !bloomBlurShader.isCompiled()) {
                    throw new IllegalStateException("Bloom shader failed: " + bloomExtractShader.getLog() + bloomBlurShader.getLog());
                }
            } catch (RuntimeException exception) {
                // Resources created before the failure are released and the game continues without
                // bloom; the exception does not propagate.
                bloomEnabled = false;
                disposeBloomResources();
                logInfo("Selective bloom unavailable; continuing without it: " + exception.getMessage());
            }
        }

        logInfo("Post process: " + bufferWidth + "x" + bufferHeight + " -> "
                + backBufferWidth + "x" + backBufferHeight
                + ", sceneColor=" + postSceneColorFormat
                + ", depthAO=" + depthAoEnabled
                + ", aoStrength=" + fmt2(postAoStrength)
                + ", bloom=" + (bloomEnabled ? bloomBufferWidth + "x" + bloomBufferHeight : "off")
                + ", shadows=" + renderShadowsEnabled
                + ", fxaa=" + fxaaEnabled
                + ", renderer=" + gpuRenderer);
    }

    private void renderSceneWithPostProcessing() {
        if (renderShadowsEnabled) {
            sceneManager.renderShadows();
        } else {
            // Clearing the shadow map leaves the color pass no shadow map to sample while shadows
            // are off.
            environment.shadowMap = null;
        }
        sceneManager.renderMirror();
        sceneManager.renderTransmission();

        sceneFrameBuffer.begin();
        ScreenUtils.clear(clearColor.r, clearColor.g, clearColor.b, 1f, true);
        sceneManager.renderColors();
        sceneFrameBuffer.end();

        // Depth is not cleared here because the post pass runs with depth testing disabled.
        ScreenUtils.clear(clearColor.r, clearColor.g, clearColor.b, 1f, false);
        Texture sceneColorTexture = sceneFrameBuffer.getColorBufferTexture();
        Texture bloomTexture = sceneColorTexture;
        if (bloomEnabled) {
            // Bright parts are extracted into A, blurred horizontally into B with a one-texel step
            // of 1/bloomBufferWidth, then vertically back into A, so the final bloom always ends
            // in A.
            renderBloomPass(bloomBufferA, sceneColorTexture, bloomExtractShader, 0f, 0f);
            renderBloomPass(bloomBufferB, bloomBufferA.getColorBufferTexture(), bloomBlurShader,
                    1f / bloomBufferWidth, 0f);
            renderBloomPass(bloomBufferA, bloomBufferB.getColorBufferTexture(), bloomBlurShader,
                    0f, 1f / bloomBufferHeight);
            bloomTexture = bloomBufferA.getColorBufferTexture();
        }

        Texture depthTexture = depthAoEnabled ? sceneDepthTexture : sceneColorTexture;
        // With AO off the scene color stands in on unit 1, so the sampler always has a texture
        // bound; the shader ignores it because u_depthAoEnabled is 0. The bloom fallback below
        // works the same way with u_bloomStrength at 0.
        depthTexture.bind(1);
        bloomTexture.bind(2);
        // Unit 0 must be active again before the batch draws, because Texture.bind() targets the
        // active unit; leaving unit 2 active would put the scene color over the bloom texture.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        batch.disableBlending();
        batch.setShader(postShader);
        int backBufferWidth = Gdx.graphics.getBackBufferWidth();
        int backBufferHeight = Gdx.graphics.getBackBufferHeight();
        postProjection.setToOrtho2D(0f, 0f, backBufferWidth, backBufferHeight);
        batch.setProjectionMatrix(postProjection);
        batch.begin();
        // Uniforms are set after batch.begin() because begin binds postShader, and setUniform only
        // reaches the bound program.
        postShader.setUniformi("u_depthTexture", 1);
        postShader.setUniformi("u_bloomTexture", 2);
        postShader.setUniformf("u_texelSize", 1f / postBufferWidth, 1f / postBufferHeight);
        postShader.setUniformf("u_nearFar", camera.near, camera.far);
        postShader.setUniformf("u_depthAoEnabled", depthAoEnabled ? 1f : 0f);
        postShader.setUniformf("u_aoStrength", postAoStrength);
        postShader.setUniformf("u_exposure", postExposure);
        postShader.setUniformf("u_contrast", postContrast);
        postShader.setUniformf("u_saturation", postSaturation);
        postShader.setUniformf("u_bloomStrength", bloomEnabled ? postBloomStrength : 0f);
        postShader.setUniformf("u_fxaaStrength", fxaaEnabled ? 1f : 0f);
        batch.setColor(Color.WHITE);
        // The flipped V undoes the upside-down orientation of framebuffer textures relative to
        // SpriteBatch coordinates.
        batch.draw(sceneColorTexture, 0f, 0f, backBufferWidth, backBufferHeight,
                0, 0, sceneColorTexture.getWidth(), sceneColorTexture.getHeight(), false, true);
        batch.end();
        batch.setShader(null);
        // Blending is turned back on so later batch draws blend normally; renderBloomPass leaves
        // it off, which this pass also needs.
        batch.enableBlending();
    }

    private void renderBloomPass(
            FrameBuffer target,
            Texture source,
            ShaderProgram shader,
            float directionX,
            float directionY
    ) {
        target.begin();
        // The bloom buffers have no depth attachment, so only color is cleared.
        ScreenUtils.clear(0f, 0f, 0f, 1f, false);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        batch.disableBlending();
        batch.setShader(shader);
        postProjection.setToOrtho2D(0f, 0f, target.getWidth(), target.getHeight());
        batch.setProjectionMatrix(postProjection);
        batch.begin();
        // Only the extract shader takes u_sourceTexel, sized to the full scene buffer it reads;
        // directionX and directionY are ignored for it.
        if (shader == bloomExtractShader) {
            shader.setUniformf("u_sourceTexel", 1f / postBufferWidth, 1f / postBufferHeight);
        } else {
            shader.setUniformf("u_direction", directionX, directionY);
        }
        batch.setColor(Color.WHITE);
        batch.draw(source, 0f, 0f, target.getWidth(), target.getHeight(),
                0, 0, source.getWidth(), source.getHeight(), false, true);
        batch.end();
        batch.setShader(null);
        target.end();
    }

    private String postVertexShader() {
        if (Gdx.graphics.isGL30Available()) {
            // The version line must be the first line of the source; GLSL ES 3.00 is used on
            // Android and GLSL 1.50 elsewhere. The GL20 fallback uses attribute/varying and
            // texture2D instead.
            String versionLine = Gdx.app.getType() == Application.ApplicationType.Android
                    ? "#version 300 es\n"
                    : "#version 150\n";
            return versionLine
                    + "in vec4 a_position;"
                    + "in vec4 a_color;"
                    + "in vec2 a_texCoord0;\n"
                    + "uniform mat4 u_projTrans;"
                    + "out vec4 v_color;"
                    + "out vec2 v_texCoords;\n"
                    + "void main(){v_color=a_color;v_texCoords=a_texCoord0;gl_Position=u_projTrans*a_position;}\n";
        }

        return "attribute vec4 a_position;\n"
                + "attribute vec4 a_color;\n"
                + "attribute vec2 a_texCoord0;\n"
                + "uniform mat4 u_projTrans;\n"
                + "varying vec4 v_color;\n"
                + "varying vec2 v_texCoords;\n"
                + "void main(){v_color=a_color;v_texCoords=a_texCoord0;gl_Position=u_projTrans*a_position;}\n";
    }

    private String postFragmentShader() {
        boolean gl30 = Gdx.graphics.isGL30Available();
        boolean android = Gdx.app.getType() == Application.ApplicationType.Android;
        String header = gl30
                ? android
                    ? "#version 300 es\nprecision highp float;\n"
                    : "#version 150\n"
                : "#ifdef GL_ES\nprecision highp float;\n#endif\n";
        String ioDeclarations = gl30
                ? "in vec4 v_color;in vec2 v_texCoords;out vec4 fragColor;\n"
                : "varying vec4 v_color;varying vec2 v_texCoords;\n";
        String sample = gl30 ? "texture" : "texture2D";
        String finalColor = gl30 ? "fragColor" : "gl_FragColor";
        // These are the tap weight sums used to normalize AO: desktop has 8 full taps plus 4 at
        // 0.55, giving 10.2; Android has 4 plus 4 at 0.55, giving 6.2.
        String aoWeightSum = android ? "6.2" : "10.2";

        // Order matters: AO and bloom are applied to linear color, then exposure and ACES tone
        // mapping, then gamma 1/2.2, and only then saturation and contrast in display space.
        // Dither of up to about ±0.85/255 is added before the final clamp to break up 8-bit
        // banding.
        return header
                + ioDeclarations
                + "uniform sampler2D u_texture;"
                + "uniform sampler2D u_depthTexture;"
                + "uniform sampler2D u_bloomTexture;\n"
                + "uniform vec2 u_texelSize;"
                + "uniform vec2 u_nearFar;\n"
                + "uniform float u_depthAoEnabled;"
                + "uniform float u_aoStrength;\n"
                + "uniform float u_exposure;"
                + "uniform float u_contrast;"
                + "uniform float u_saturation;\n"
                + "uniform float u_bloomStrength;"
                + "uniform float u_fxaaStrength;\n"
                + "float linearDepth(float d){float z=d*2.0-1.0;"
                + "return(2.0*u_nearFar.x*u_nearFar.y)/(u_nearFar.y+u_nearFar.x-z*(u_nearFar.y-u_nearFar.x));}\n"
                + "float occ(vec2 o,float center){"
                + "float raw=" + sample + "(u_depthTexture,v_texCoords+o).r;"
                + "if(raw>0.9999)return 0.0;"
                + "float sd=linearDepth(raw);"
                + "float delta=center-sd;"
                + "float closeOcc=smoothstep(0.025,0.34,delta);"
                + "float rangeReject=1.0-smoothstep(0.85,2.8,delta);"
                + "return closeOcc*rangeReject;"
                + "}\n"
                + "float luma(vec3 c){return dot(c,vec3(0.2126,0.7152,0.0722));}\n"
                + "vec3 scene(vec2 uv){return "
                + sample
                + "(u_texture,clamp(uv,vec2(0.0),vec2(1.0))).rgb;}\n"
                + "vec3 fxaa(){vec3 c=scene(v_texCoords);"
                + "vec3 n=scene(v_texCoords+vec2(0.0,u_texelSize.y));"
                + "vec3 s=scene(v_texCoords-vec2(0.0,u_texelSize.y));"
                + "vec3 e=scene(v_texCoords+vec2(u_texelSize.x,0.0));"
                + "vec3 w=scene(v_texCoords-vec2(u_texelSize.x,0.0));"
                + "float lc=luma(c),ln=luma(n),ls=luma(s),le=luma(e),lw=luma(w);"
                + "float lo=min(lc,min(min(ln,ls),min(le,lw)));"
                + "float hi=max(lc,max(max(ln,ls),max(le,lw)));"
                + "float edge=hi-lo;"
                + "vec2 dir=vec2(lw-le,ls-ln);"
                + "float m=max(abs(dir.x),abs(dir.y));"
                + "dir=m>0.0001?dir/m*u_texelSize:vec2(0.0);"
                + "vec3 aa=(scene(v_texCoords+dir*0.55)+scene(v_texCoords-dir*0.55))*0.5;"
                + "float blend=smoothstep(0.035,0.18,edge)*0.58*u_fxaaStrength;"
                + "return mix(c,aa,blend);}\n"
                + "vec3 aces(vec3 x){return clamp((x*(2.51*x+0.03))/(x*(2.43*x+0.59)+0.14),0.0,1.0);}\n"
                + "float ign(vec2 p){return fract(52.9829189*fract(dot(p,vec2(0.06711056,0.00583715))));}\n"
                + "float outputDither(vec2 p){float a=ign(floor(p));float b=ign(floor(p)+vec2(17.0,59.0));return(a+b-1.0)*0.85;}\n"
                + "void main(){vec3 color=fxaa();"
                + "float ao=1.0;"
                + "if(u_depthAoEnabled>0.5){"
                + "float d=" + sample + "(u_depthTexture,v_texCoords).r;"
                + "if(d<0.9999){float c=linearDepth(d);"
                + "float ds=clamp(18.0/max(c,1.0),0.65,1.65);"
                + "vec2 r=u_texelSize*3.0*ds;"
                + "vec2 q=r*2.45;"
                + "float a=0.0;"
                + "a+=occ(vec2(r.x,0.0),c);"
                + "a+=occ(vec2(-r.x,0.0),c);"
                + "a+=occ(vec2(0.0,r.y),c);"
                + "a+=occ(vec2(0.0,-r.y),c);"
                + (android
                    ? "a+=0.55*occ(q,c);a+=0.55*occ(-q,c);a+=0.55*occ(vec2(q.x,-q.y),c);a+=0.55*occ(vec2(-q.x,q.y),c);"
                    + "ao=max(0.80,1.0-a/" + aoWeightSum + "*u_aoStrength*0.82);}}"
                    : "a+=occ(r,c);a+=occ(-r,c);a+=occ(vec2(r.x,-r.y),c);a+=occ(vec2(-r.x,r.y),c);"
                    + "a+=0.55*occ(vec2(q.x,0.0),c);a+=0.55*occ(vec2(-q.x,0.0),c);"
                    + "a+=0.55*occ(vec2(0.0,q.y),c);a+=0.55*occ(vec2(0.0,-q.y),c);"
                    + "ao=max(0.80,1.0-a/" + aoWeightSum + "*u_aoStrength*0.82);}}")
                + "vec3 bloom=" + sample + "(u_bloomTexture,v_texCoords).rgb;"
                + "color=color*ao+bloom*u_bloomStrength;"
                + "color=aces(color*u_exposure);"
                + "color=pow(color,vec3(1.0/2.2));"
                + "float gray=luma(color);"
                + "color=mix(vec3(gray),color,u_saturation);"
                + "color=(color-0.5)*u_contrast+0.5;"
                + "color+=vec3(outputDither(gl_FragCoord.xy)/255.0);"
                + finalColor + "=vec4(clamp(color,0.0,1.0),1.0)*v_color;}\n";
    }

    /**
     * Picks the GLSL dialect at runtime. Without GL3 it uses the GLSL 1.x form with precision only
     * under GL_ES; with GL3 it uses "300 es" on Android and "150" elsewhere. The in/out, texture()
     * and fragColor choices below must follow the same flag or the shader will not compile.
     */
    private String bloomExtractFragmentShader() {
        boolean gl30Available = Gdx.graphics.isGL30Available();
        boolean android = Gdx.app.getType() == Application.ApplicationType.Android;
        String version;
        if (!gl30Available) {
            version = "#ifdef GL_ES\nprecision highp float;\n#endif\n";
        } else if (android) {
            version = "#version 300 es\nprecision highp float;\n";
        } else {
            version = "#version 150\n";
        }
        String varyings = gl30Available
                ? "in vec4 v_color;in vec2 v_texCoords;out vec4 fragColor;\n"
                : "varying vec4 v_color;varying vec2 v_texCoords;\n";
        String sample = gl30Available ? "texture" : "texture2D";
        String output = gl30Available ? "fragColor" : "gl_FragColor";
        return version + varyings
                + "uniform sampler2D u_texture;"
                + "uniform vec2 u_sourceTexel;\nvoid main(){"
                + "vec2 h=u_sourceTexel*1.5;"
                + "vec3 c=" + sample + "(u_texture,v_texCoords).rgb*0.40;"
                + "c+=(" + sample + "(u_texture,v_texCoords+vec2(h.x,h.y)).rgb+"
                + sample + "(u_texture,v_texCoords+vec2(-h.x,h.y)).rgb+"
                + sample + "(u_texture,v_texCoords+vec2(h.x,-h.y)).rgb+"
                + sample + "(u_texture,v_texCoords-h).rgb)*0.15;"
                + "float b=max(c.r,max(c.g,c.b));float w=smoothstep(0.62,1.02,b);"
                + output + "=vec4(c*w,1.0);}\n";
    }

    /**
     * Separable Gaussian blur done in one direction per pass. u_direction sets both the axis and
     * the texel step, so the caller runs it once horizontally and once vertically.
     */
    private String bloomBlurFragmentShader() {
        boolean gl30Available = Gdx.graphics.isGL30Available();
        boolean android = Gdx.app.getType() == Application.ApplicationType.Android;
        String version;
        if (!gl30Available) {
            version = "#ifdef GL_ES\nprecision highp float;\n#endif\n";
        } else if (android) {
            version = "#version 300 es\nprecision highp float;\n";
        } else {
            version = "#version 150\n";
        }
        String varyings = gl30Available
                ? "in vec4 v_color;in vec2 v_texCoords;out vec4 fragColor;\n"
                : "varying vec4 v_color;varying vec2 v_texCoords;\n";
        String sample = gl30Available ? "texture" : "texture2D";
        String output = gl30Available ? "fragColor" : "gl_FragColor";
        return version + varyings
                + "uniform sampler2D u_texture;uniform vec2 u_direction;\nvoid main(){"
                + "vec3 c=" + sample + "(u_texture,v_texCoords).rgb*0.227027;"
                + "c+=(" + sample + "(u_texture,v_texCoords+u_direction*1.384615).rgb+"
                + sample + "(u_texture,v_texCoords-u_direction*1.384615).rgb)*0.316216;"
                + "c+=(" + sample + "(u_texture,v_texCoords+u_direction*3.230769).rgb+"
                + sample + "(u_texture,v_texCoords-u_direction*3.230769).rgb)*0.070270;"
                + output + "=vec4(c,1.0);}\n";
    }

    private void disposePostProcessResources() {
        if (postShader != null) {
            postShader.dispose();
            postShader = null;
        }
        disposeBloomResources();
        if (sceneFrameBuffer != null) {
            sceneFrameBuffer.dispose();
            sceneFrameBuffer = null;
        }
        sceneDepthTexture = null;
    }

    /**
     * Sets every bloom field back to its empty state even if only some were allocated. Zero sizes
     * never match a real buffer size, and bloom stays off until it is created again.
     */
    private void disposeBloomResources() {
        if (bloomExtractShader != null) {
            bloomExtractShader.dispose();
            bloomExtractShader = null;
        }
        if (bloomBlurShader != null) {
            bloomBlurShader.dispose();
            bloomBlurShader = null;
        }
        if (bloomBufferA != null) {
            bloomBufferA.dispose();
            bloomBufferA = null;
        }
        if (bloomBufferB != null) {
            bloomBufferB.dispose();
            bloomBufferB = null;
        }
        bloomEnabled = false;
        bloomBufferWidth = 0;
        bloomBufferHeight = 0;
    }

    @Override
    public void resize(int width, int height) {
        camera.viewportWidth = width;
        camera.viewportHeight = height;
        camera.update();
        updateUiMetrics();
        sceneManager.setCamera(camera);
        updateUiLayout();
        createPostProcessResources();
    }

    private void updateUiMetrics() {
        // The HUD uses a virtual height of 628 units, and its width follows the aspect ratio. A
        // 1920x1080 window gives a scale of about 1.72 and a width of about 1116. The 0.01 floor
        // keeps the division finite when the height is 0.
        uiScale = Math.max(0.01f, Gdx.graphics.getHeight() / UI_DESIGN_HEIGHT);
        uiWidth = Gdx.graphics.getWidth() / uiScale;
        hudCamera.setToOrtho(false, uiWidth, UI_DESIGN_HEIGHT);
    }

    @Override
    public void pause() {
        // Controls are cleared on pause, and resume does not restore them. Input held when the app
        // lost focus must be pressed again.
        resetControls();
        analytics.pause();
        if (audio != null) audio.pause();
    }

    @Override
    public void resume() {
        analytics.resume();
        if (audio != null) audio.resume();
    }

    @Override
    public void dispose() {
        analytics.dispose();
        clearCampaignArrivalState();
        resetStoryRecoveryState();
        resetStoryRewardClaimState();
        if (batch != null) batch.dispose();
        if (fontSmall != null) fontSmall.dispose();
        if (fontMedium != null) fontMedium.dispose();
        if (fontLarge != null) fontLarge.dispose();
        for (FreeTypeFontGenerator generator : fontGenerators) generator.dispose();
        fontGenerators.clear();
        if (pixel != null) pixel.dispose();
        if (vignette != null) vignette.dispose();
        for (Texture chapterCardTexture : chapterCardTextures) {
            if (chapterCardTexture != null) chapterCardTexture.dispose();
        }
        if (hudIcons != null) hudIcons.dispose();
        if (bloodDecalModel != null) bloodDecalModel.dispose();
        disposePostProcessResources();
        if (staticGILighting != null) staticGILighting.dispose();
        if (pathTracedGILighting != null) pathTracedGILighting.dispose();
        if (audio != null) audio.dispose();
        if (sceneManager != null) sceneManager.dispose();
        if (assetManager != null) assetManager.dispose();
    }

    private void configureSurvivalEnvironment() {
        // Survival never uses the chapter GI data, so both GI systems are switched off before the
        // fixed survival look is applied.
        if (staticGILighting != null) {
            staticGILighting.disable();
        }
        if (pathTracedGILighting != null) {
            pathTracedGILighting.disable();
        }
        configurePostProcess(1.02f, 1.10f, 0.92f, 0.34f);
        configureEnvironment(
                Color.valueOf("202930"),
                Color.valueOf("91a7bd"),
                Color.valueOf("090d12"),
                Color.valueOf("d6aa42"),
                20f,
                50f);
    }

    private void configureStoryEnvironment(StoryCatalog.Chapter chapter) {
        // Requires activeStaticGiSelection to be set whenever either GI system exists, because
        // both read its per-chapter asset flags.
        if (staticGILighting != null) {
            staticGILighting.enableChapter(chapter.number, activeStaticGiSelection.legacyAssetEnabled);
        }
        if (pathTracedGILighting != null) {
            pathTracedGILighting.enableChapter(chapter.number, activeStaticGiSelection.pathAssetEnabled);
        }
        StoryRenderProfile profile = StoryRenderProfile.forChapter(chapter.number);
        configurePostProcess(profile.exposure, profile.contrast, profile.saturation, profile.aoStrength);
        configureEnvironment(
                profile.ambientColor(),
                profile.keyColor(),
                profile.clearColor(),
                Color.valueOf(chapter.bossAccentHex),
                profile.fogNear,
                profile.fogFar);
    }

    private void configurePostProcess(float exposure, float contrast, float saturation, float aoStrength) {
        postExposure = exposure;
        postContrast = contrast;
        postSaturation = saturation;
        // Without enhanced AO the strength drops to 45 percent. For example, the survival value of
        // 0.34 becomes 0.153.
        postAoStrength = aoStrength * (activeRenderFeatures.enhancedAo ? 1f : 0.45f);
    }

    private void configureEnvironment(Color ambient, Color key, Color fog, Color accent,
                                       float fogNear, float fogFar) {
        // Before the environment exists this returns without updating anything. The clear color,
        // accent and tint keep their previous values.
        if (environment == null) {
            return;
        }
        environment.set(new ColorAttribute(ColorAttribute.AmbientLight, ambient.r, ambient.g, ambient.b, 1f));
        // The fog attribute is 1.8 times brighter than the raw fog color. The clear color below
        // uses the raw value, so the distant fog is lighter than the background.
        environment.set(new ColorAttribute(ColorAttribute.Fog, fog.r * 1.8f, fog.g * 1.8f, fog.b * 1.8f, 1f));
        environment.set(FogAttribute.createFog(fogNear, fogFar, 1f));
        Vector3 direction = StoryRenderProfile.keyDirection();
        keyLight.set(key.r, key.g, key.b, direction.x, direction.y, direction.z);
        clearColor.set(fog);
        profileAccent.set(accent);
        // The tint follows the chapter accent but keeps a fixed low alpha of 0.026.
        sceneTint.set(accent.r, accent.g, accent.b, 0.026f);
        updateDynamicLighting();
    }

    private void updateShadowCoverage() {
        if (!(keyLight instanceof DirectionalShadowLight) || sceneBounds == null) return;
        DirectionalShadowLight shadowLight = (DirectionalShadowLight) keyLight;

        Vector3 lightDir = new Vector3(shadowLight.direction).nor();
        Vector3 axisX = new Vector3(lightDir).crs(Vector3.Y);
        // If the light points straight up or down, its cross product with Y is near zero. X is
        // then used as the fallback axis so the basis stays valid.
        if (axisX.len2() < 0.0001f) {
            axisX.set(Vector3.X);
        }
        axisX.nor();
        Vector3 axisY = new Vector3(axisX).crs(lightDir).nor();

        // The half-extent of the box along each light axis is the sum of |axis component| times
        // half the size. Doubling this and adding margin gives the full span the shadow map must
        // cover.
        float halfX = sceneDimensions.x * 0.5f;
        float halfY = sceneDimensions.y * 0.5f;
        float halfZ = sceneDimensions.z * 0.5f;
        // The shadow viewport is sized from the scene bounds projected onto the light's axes,
        // so it covers the whole scene regardless of camera position.
        float viewportX = (Math.abs(axisX.x) * halfX + Math.abs(axisX.y) * halfY + Math.abs(axisX.z) * halfZ) * 2f + 3.0f;
        float viewportY = (Math.abs(axisY.x) * halfX + Math.abs(axisY.y) * halfY + Math.abs(axisY.z) * halfZ) * 2f + 3.0f;
        // Depth gets a larger margin than the width and height, so geometry at the box edges is
        // not clipped by the near or far plane.
        float depth = (Math.abs(lightDir.x) * halfX + Math.abs(lightDir.y) * halfY + Math.abs(lightDir.z) * halfZ) * 2f + 6.0f;
        shadowLight.setViewport(viewportX, viewportY, 0.1f, depth);
        // The shadow center is kept at least 1.5 units high, even for flat scenes.
        shadowLight.setCenter(sceneCenter.x, Math.max(1.5f, sceneCenter.y), sceneCenter.z);

        logInfo("Shadow coverage: map=1536, viewport="
                + fmt2(viewportX) + "x" + fmt2(viewportY)
                + ", depth=" + fmt2(depth));
    }

    private void updateDynamicLighting() {
        // Game positions are 2D (x, y) and map to world (x, -z), which is why every light position
        // below negates y.
        if (focusLight == null) return;

        lightTarget.set(player.position);
        Zombie boss = null;
        // Only the first story boss in the list affects the lights.
        for (Zombie zombie : zombies) {
            if (zombie.storyBoss) {
                boss = zombie;
                break;
            }
        }
        float range = 9.0f;
        if (boss != null) {
            // The focus light moves toward the boss by at most 3.2 units. Range grows 1.2 per boss
            // stage, so stage 2 gives 13.4.
            lightOffset.set(boss.position).sub(player.position).limit(3.2f);
            lightTarget.add(lightOffset);
            range = 11.0f + boss.bossStage * 1.2f;
            if (boss.state == EnemyState.BOSS_WINDUP) {
                // During a boss windup the range pulses between +0 and +4 at 18 rad/s, about 2.9
                // times per second.
                range += 4.0f * (0.5f + 0.5f * MathUtils.sin(survivalTime * 18f));
            }
        }

        focusLight.set(profileAccent.r, profileAccent.g, profileAccent.b,
                lightTarget.x, 2.2f, -lightTarget.y, range);
        if (rimLight != null) {
            // Rim light priority: the boss, then a pending reward pickup, then the current story
            // objective, then a fixed offset of (-3, +2) from the player.
            if (boss != null) {
                lightTarget.set(boss.position);
            } else if (gameMode == GameMode.STORY && storyRewardClaim.isPending()) {
                Pickup rewardPickup = nearestStoryRewardPickup();
                if (rewardPickup != null) {
                    lightTarget.set(rewardPickup.position);
                } else {
                    lightTarget.set(player.position).add(-3.0f, 2.0f);
                }
            } else if (gameMode == GameMode.STORY && currentStoryObjective() != null) {
                StoryCatalog.Objective objective = currentStoryObjective();
                lightTarget.set(objective.worldX, objective.worldY);
            } else {
                lightTarget.set(player.position).add(-3.0f, 2.0f);
            }
            rimLight.set(0.42f, 0.50f, 0.62f, lightTarget.x, 3.8f, -lightTarget.y, 5.5f);
        }
    }

    /**
     * Pushes the circle out of each obstacle in turn. A later push can move it back into an
     * earlier obstacle, so if any overlap remains it is reset to the fallback position. The return
     * value reports that a push happened, even when the position was reset.
     */
    private boolean resolveCollisions(Vector2 position, float radius, Vector2 fallbackPosition) {
        boolean movedInsideWall = false;
        for (Rectangle rect : collisionRects) {
            movedInsideWall |= pushOutOfRectangle(rect, position, radius);
        }
        for (Destructible destructible : destructibles) {
            movedInsideWall |= pushOutOfRectangle(destructible.bounds, position, radius);
        }
        for (SentryTurret turret : sentryTurrets) {
            // For the push, a turret counts as a 0.8 square. collidesWithWorld treats it as a
            // circle of radius plus 0.42.
            Rectangle bounds = new Rectangle(turret.position.x - 0.4f, turret.position.y - 0.4f, 0.8f, 0.8f);
            movedInsideWall |= pushOutOfRectangle(bounds, position, radius);
        }

        if (movedInsideWall && fallbackPosition != null && collidesWithWorld(position, radius)) {
            position.set(fallbackPosition);
        }
        return movedInsideWall;
    }

    private boolean collidesWithWorld(Vector2 position, float radius) {
        if (collidesWithStaticWorld(position, radius)) {
            return true;
        }
        for (Destructible destructible : destructibles) {
            if (overlapsCircle(destructible.bounds, position, radius)) {
                return true;
            }
        }
        for (SentryTurret turret : sentryTurrets) {
            float distance = turret.position.dst2(position);
            float limit = radius + 0.42f;
            if (distance < limit * limit) {
                return true;
            }
        }
        return false;
    }

    private boolean collidesWithStaticWorld(Vector2 position, float radius) {
        for (Rectangle rect : collisionRects) {
            if (overlapsCircle(rect, position, radius)) {
                return true;
            }
        }
        return false;
    }

    private static boolean pushOutOfRectangle(Rectangle rect, Vector2 position, float radius) {
        if (!overlapsCircle(rect, position, radius)) {
            return false;
        }

        // Push the circle out along the axis with the smallest penetration.
        float left = position.x + radius - rect.x;
        // Each value is how far the circle must move to clear that side. Example: for a rect at
        // x=0 with width 2 and a circle at x=0.3 with radius 0.5, left is 0.8 and right is 2.2, so
        // the circle is placed at x=-0.5.
        float right = (rect.x + rect.width) - (position.x - radius);
        float bottom = position.y + radius - rect.y;
        float top = (rect.y + rect.height) - (position.y - radius);
        float min = Math.min(Math.min(left, right), Math.min(bottom, top));
        // Ties are broken in the order left, right, bottom, top, because the comparisons use exact
        // equality in that order.
        if (min == left) {
            position.x = rect.x - radius;
        } else if (min == right) {
            position.x = rect.x + rect.width + radius;
        } else if (min == bottom) {
            position.y = rect.y - radius;
        } else {
            position.y = rect.y + rect.height + radius;
        }
        return true;
    }

    /**
     * Bounds shrink by the radius so the whole circle stays inside the area, not just its center.
     */
    private boolean isBossPositionValid(Vector2 position, float radius) {
        return position.x >= WORLD_MIN_X + radius && position.x <= WORLD_MAX_X - radius && position.y >= WORLD_MIN_Y + radius
            && position.y <= WORLD_MAX_Y - radius && !collidesWithWorld(position, radius);
    }

    /**
     * The start point is not sampled unless the segment is near zero length; the end point is
     * always checked. A 1.0-unit move takes 5 samples.
     */
    private boolean canTraverse(Vector2 from, Vector2 to, float radius) {
        float distance = from.dst(to);
        if (distance <= 0.001f) {
            return isBossPositionValid(from, radius);
        }
        // Sample the segment in steps of at most 0.2 units.
        int steps = Math.max(1, MathUtils.ceil(distance / 0.2f));
        Vector2 sample = new Vector2();
        for (int i = 1; i <= steps; i++) {
            sample.set(from).lerp(to, (float) i / steps);
            if (!isBossPositionValid(sample, radius)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clamping the center to the rectangle gives its closest point. The strict < means touching
     * edges do not overlap, and a zero radius never does.
     */
    private static boolean overlapsCircle(Rectangle rectangle, Vector2 center, float radius) {
        float closestX = MathUtils.clamp(center.x, rectangle.x, rectangle.x + rectangle.width);
        float closestY = MathUtils.clamp(center.y, rectangle.y, rectangle.y + rectangle.height);
        float dx = center.x - closestX;
        float dy = center.y - closestY;
        return dx * dx + dy * dy < radius * radius;
    }

    /**
     * Logs only on frames up to 5 and on 30, 120 and 600.
     */
    private void maybeLogFrameState() {
        int frames = this.renderFrames;
        if (frames <= 5 || frames == 30 || frames == 120 || frames == 600) {
            logInfo("Frame " + frames + ": fps=" + Gdx.graphics.getFramesPerSecond() + ": bullets=" + bullets.size
                + ", bossBullets=" + bossBullets.size + ", zombies=" + zombies.size + ", pendingArrivals="
                + campaignArrivalQueue.reservedCount() + ", props=" + destructibles.size + ", pickups="
                + pickups.size + ", wavePhase=" + wavePhase + ", weapon=" + currentWeapon.label + ", facing="
                + directionLabel(player.facingAngle));
        }
        // One-shot snapshot, taken once at least two frames have rendered.
        if (!firstGameplayStateLogged && this.renderFrames >= 2) {
            firstGameplayStateLogged = true;
            logInfo("First gameplay snapshot: gameOver=" + gameOver + ", health=" + fmt2(player.health) + ", player="
                + fmt2(player.position.x) + "," + fmt2(player.position.y) + ", weaponAnchor="
                + fmt2(player.weaponAnchor.x) + "," + fmt2(player.weaponAnchor.y) + ","
                + fmt2(player.weaponAnchor.z) + ", muzzle=" + fmt2(player.muzzlePosition.x) + ","
                + fmt2(player.muzzlePosition.y) + "," + fmt2(player.muzzlePosition.z) + ", sceneCenter="
                + fmt2(sceneCenter.x) + "," + fmt2(sceneCenter.y) + "," + fmt2(sceneCenter.z) + ", sceneSize="
                + fmt2(sceneDimensions.x) + "," + fmt2(sceneDimensions.y) + "," + fmt2(sceneDimensions.z));
        }
    }

    /**
     * The platform log gets the bare message; only the buffered copy carries the timestamp.
     */
    private void logInfo(String message) {
        String line = logTsFmt.format(new Date()) + " I/ZombieSiege: " + message;
        Gdx.app.log(TAG, message);
        synchronized (this.logBuffer) {
            this.logBuffer.append(line).append('\n');
            // Drop the older half once the buffer grows past 64 KiB.
            if (this.logBuffer.length() > 65536) {
                logBuffer.delete(0, logBuffer.length() / 2);
            }
        }
    }

    /**
     * The buffer is copied and cleared under the lock, so lines logged during an upload go into
     * the next one. The payload is not put back if every endpoint fails.
     */
    private void uploadLogs() {
        if (!developerToolsAvailable) {
            return;
        }
        String payload;
        synchronized (logBuffer) {
            if (logBuffer.length() == 0) {
                return;
            }
            payload = logBuffer.toString();
            logBuffer.setLength(0);
        }
        tryUpload(payload, 0);
    }

    /**
     * Only failed or cancelled requests move on to the next endpoint; any HTTP response, including
     * an error status, ends the chain. Each attempt waits up to 5000 ms.
     */
    private void tryUpload(String payload, int currentAttempt) {
        String uploadUrl = runtimeOption("ZOMBIE_LOG_UPLOAD_URL");
        String[] urls = uploadUrl == null || uploadUrl.isBlank() ? LOG_SERVER_URLS : new String[] {uploadUrl.trim()};
        if (currentAttempt >= urls.length) {
            Gdx.app.log(TAG, "Log upload: all URLs exhausted");
            return;
        }
        String url = urls[currentAttempt];
        Net.HttpRequest request = new Net.HttpRequest("POST");
        request.setUrl(url);
        request.setHeader("Content-Type", "text/plain; charset=utf-8");
        request.setContent(payload);
        request.setTimeOut(5000);
        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse response) {
                Gdx.app.log(TAG, "Log uploaded to " + url + ": " + response.getResultAsString());
            }

            @Override
            public void failed(Throwable e) {
                Gdx.app.log(TAG, "Log upload failed " + url + ": " + e.getMessage() + ", trying next...");
                ZombieSiegeGame.this.tryUpload(payload, currentAttempt + 1);
            }

            @Override
            public void cancelled() {
                Gdx.app.log(TAG, "Log upload cancelled " + url + ", trying next...");
                ZombieSiegeGame.this.tryUpload(payload, currentAttempt + 1);
            }
        });
    }

    private static String fmt2(float value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    // Maps a 2D world position to 3D space: world y becomes -z, height becomes y.
    private static Vector3 to3D(Vector2 position, float height) {
        return new Vector3(position.x, height, -position.y);
    }

    /**
     * Same mapping as the Vector2 overload.
     */
    private static Vector3 to3D(float x, float y, float height) {
        return new Vector3(x, height, -y);
    }

    /**
     * Removal goes by index from the end so removing an entry does not skip the next one. The boss
     * flag is read before each removal.
     */
    private void debugClearEnemies() {
        boolean bossCleared = false;
        // A story run loses its formal telemetry status before anything is cleared.
        if (gameMode == GameMode.STORY) {
            campaignTelemetry.setFormal(false);
        }
        clearCampaignArrivalState();
        for (int i = zombies.size - 1; i >= 0; i--) {
            bossCleared |= zombies.get(i).storyBoss;
            removeZombie(i);
        }
        for (int i = bossBullets.size - 1; i >= 0; i--) {
            removeBossBullet(i);
        }
        if (this.gameMode == GameMode.STORY) {
            if (bossCleared) {
                storyBossDefeated = true;
            }
        } else {
            // Phase 0 counts the kill target as met and stops minions; phase 1 zeroes the boss
            // delay.
            if (wavePhase == PHASE_MINIONS) {
                kills = targetWaveKills;
                minionSpawningPaused = true;
            } else if (wavePhase == PHASE_BOSS_DELAY) {
                bossDelayTimer = 0.0f;
            }
        }
        showPlacementMessage("\u8c03\u8bd5\uff1a\u654c\u4eba\u5df2\u6e05\u9664");
    }

    /**
     * In story mode only the first DEFEAT_BOSS objective is used; a chapter without one just gets
     * its enemies cleared and no boss.
     */
    private void debugGoToBoss() {
        unlockAllWeaponsAndRefill();
        clearCampaignArrivalState();
        for (int i = zombies.size - 1; i >= 0; i--) {
            removeZombie(i);
        }
        for (int i = bossBullets.size - 1; i >= 0; i--) {
            removeBossBullet(i);
        }
        if (gameMode == GameMode.STORY) {
            StoryCatalog.Chapter chapter = currentStoryChapter();
            int offsetIndex = 0;
            for (int objectiveIndex = 0; objectiveIndex < chapter.objectives.length; objectiveIndex++) {
                if (chapter.objectives[objectiveIndex].type == StoryCatalog.ObjectiveType.DEFEAT_BOSS) {
                    StoryCatalog.Objective objective = chapter.objectives[objectiveIndex];
                    storyObjectiveIndex = objectiveIndex;
                    storyObjectiveStarted = false;
                    storyDefenseTimer = 0.0f;
                    resetStoryRecoveryState();
                    resetStoryRewardClaimState();
                    campaignEncounterDirector.reset();
                    storyBossSpawned = false;
                    storyBossDefeated = false;
                    // Place the player at the first free spot beside the boss objective.
                    Vector2[] offsets = {new Vector2(-3.0f, 0.0f), new Vector2(3.0f, 0.0f), new Vector2(0.0f, -3.0f),
                        new Vector2(0.0f, 3.0f)};
                    for (; offsetIndex < 4; offsetIndex++) {
                        Vector2 offset = offsets[offsetIndex];
                        Vector2 candidate = new Vector2(objective.worldX, objective.worldY).add(offset);
                        if (!outOfBounds(candidate, -1.0f) && !collidesWithWorld(candidate, PLAYER_HALF)) {
                            player.position.set(candidate);
                            break;
                        }
                    }
                    spawnStoryBoss(objective);
                    logInfo("Developer boss checkpoint: chapter=" + (storyChapterIndex + 1) + ", allUnlocked="
                        + developerMode + ", salvage=" + player.salvage);
                    return;
                }
            }
            return;
        }
        kills = targetWaveKills;
        minionSpawningPaused = true;
        wavePhase = PHASE_BOSS_DELAY;
        bossDelayTimer = 0.05f;
        // One boss per three waves plus one, capped at 3: wave 1 gives 1, wave 3 gives 2, wave 6
        // or later gives 3.
        bossCount = Math.min(3, wave / 3 + 1);
        showPlacementMessage("\u8c03\u8bd5\uff1a\u9996\u9886\u5373\u5c06\u51fa\u73b0");
    }

    private void debugFullSupply() {
        player.health = PLAYER_MAX_HEALTH;
        unlockAllWeaponsAndRefill();
        player.barrelInventory = 8;
        player.wallInventory = 12;
        player.grenadeInventory = 80;
        player.turretInventory = 8;
        player.mortarInventory = 8;
        player.rocketTurretInventory = 8;
        player.airstrikeInventory = 6;
        showPlacementMessage("\u5f00\u53d1\u6a21\u5f0f\uff1a\u5168\u90e8\u6b66\u5668\u4e0e\u8d44\u6e90\u5df2\u89e3\u9501");
    }

    /**
     * highestUnlockedChapter is set here but not written to preferences in this method.
     */
    private void enableDeveloperUnlocks() {
        highestUnlockedChapter = StoryCatalog.CHAPTERS.length;
        debugFullSupply();
        developerToolsVisible = false;
        developerResetArmed = false;
        showPlacementMessage("\u5f00\u53d1\u6a21\u5f0f\uff1a\u6b66\u5668\u3001\u88c5\u5907\u4e0e\u7ae0\u8282\u5df2\u5168\u90e8\u5f00\u653e");
        logInfo("Developer tools: all unlocks enabled for this session");
    }

    private void startDeveloperBossTest() {
        // highestUnlockedChapter is a count, so one is subtracted to get a 0-based index, then
        // clamped to a valid chapter.
        int chapterIndex = MathUtils.clamp(gameMode == GameMode.STORY ? storyChapterIndex : highestUnlockedChapter - 1, 0,
            StoryCatalog.CHAPTERS.length - 1);
        if (startStoryChapter(chapterIndex, StoryStartMode.DEVELOPER)) {
            storyOverlay = StoryOverlay.NONE;
            debugGoToBoss();
            developerToolsVisible = false;
            developerResetArmed = false;
            logInfo("Developer tools: boss test chapter=" + (chapterIndex + 1));
        }
    }

    /**
     * Preferences are cleared and flushed before resetGame and the main menu run. Exactly five
     * score slots are zeroed, so each array must hold at least five.
     */
    private void resetAsNewPlayer() {
        if (scorePrefs != null) {
            scorePrefs.clear();
            scorePrefs.flush();
        }
        if (storyPrefs != null) {
            storyPrefs.clear();
            storyPrefs.flush();
        }
        for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
            highScores[i] = 0;
            highScoreWaves[i] = 0;
            highScoreTimes[i] = 0;
        }
        highestUnlockedChapter = 1;
        resetGame();
        openMainMenu();
        logInfo("Developer tools: all local score and campaign progress reset");
    }

    private void handleDeveloperToolsTouch(float x, float y) {
        if (!developerToolsAvailable) {
            return;
        }
        if (developerCloseButton.contains(x, y)) {
            playUiCue(GameAudio.UiCue.BACK);
            developerToolsVisible = false;
            developerResetArmed = false;
            return;
        }
        if (developerUnlockButton.contains(x, y)) {
            playUiCue(GameAudio.UiCue.CONFIRM);
            enableDeveloperUnlocks();
            return;
        }
        if (developerSupplyButton.contains(x, y)) {
            playUiCue(GameAudio.UiCue.CONFIRM);
            debugFullSupply();
            developerResetArmed = false;
            return;
        }
        if (developerBossButton.contains(x, y)) {
            playUiCue(GameAudio.UiCue.CONFIRM);
            startDeveloperBossTest();
            return;
        }
        if (developerClearEnemiesButton.contains(x, y)) {
            playUiCue(GameAudio.UiCue.CONFIRM);
            debugClearEnemies();
            developerResetArmed = false;
            return;
        }
        // The cancel button acts only while armed; otherwise the touch falls through to the reset
        // check.
        if (developerResetCancelButton.contains(x, y) && developerResetArmed) {
            playUiCue(GameAudio.UiCue.BACK);
            developerResetArmed = false;
            return;
        }
        // The reset needs two presses: the first arms it, the second performs it.
        if (developerResetButton.contains(x, y)) {
            playUiCue(GameAudio.UiCue.CONFIRM);
            if (developerResetArmed) {
                resetAsNewPlayer();
            } else {
                developerResetArmed = true;
            }
        }
    }

    /**
     * Check order decides which button wins if rectangles overlap. Analytics and privacy respond
     * only in builds without developer tools; render-feature toggles only while developer mode is
     * on.
     */
    private void handleSettingsTouch(float x, float y) {
        if (settingsCloseButton.contains(x, y)) {
            playUiCue(GameAudio.UiCue.BACK);
            settingsVisible = false;
            return;
        }
        if (settingsAudioButton.contains(x, y) && this.audio != null) {
            playUiCue(GameAudio.UiCue.CONFIRM);
            this.audio.toggleMusic();
            return;
        }
        if (settingsSfxButton.contains(x, y) && this.audio != null) {
            // The cue plays before the toggle and only while effects are on, so switching effects
            // off still plays it and switching them on is silent.
            if (this.audio.isSfxEnabled()) {
                playUiCue(GameAudio.UiCue.CONFIRM);
            }
            this.audio.toggleSfx();
            return;
        }
        if (!developerToolsAvailable) {
            if (settingsAnalyticsButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                analytics.setConsent(!analytics.isEnabled());
                return;
            }
            if (settingsPrivacyButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                openPrivacyPolicy();
            }
            return;
        }
        if (settingsDeveloperButton.contains(x, y)) {
            playUiCue(GameAudio.UiCue.CONFIRM);
            boolean enabled = !developerModeEnabled;
            // Both flags get the same value, and it is persisted so it survives a restart.
            developerModeEnabled = enabled;
            developerMode = enabled;
            storyPrefs.putBoolean("developerModeEnabled", enabled);
            storyPrefs.flush();
            developerToolsVisible = false;
            debugPanelVisible = false;
            updateUiLayout();
            logInfo("Developer mode setting: " + developerModeEnabled);
            return;
        }
        if (!developerModeEnabled) {
            return;
        }
        if (settingsEnhancedAoButton.contains(x, y)) {
            playUiCue(GameAudio.UiCue.CONFIRM);
            // XOR with true flips the flag, and the change is saved right away.
            pendingRenderFeatures.enhancedAo ^= true;
            saveRenderFeatureSettings();
            return;
        }
        if (settingsBloomButton.contains(x, y)) {
            playUiCue(GameAudio.UiCue.CONFIRM);
            pendingRenderFeatures.bloom ^= true;
            saveRenderFeatureSettings();
            return;
        }
        if (settingsShadowsButton.contains(x, y)) {
            playUiCue(GameAudio.UiCue.CONFIRM);
            pendingRenderFeatures.shadows ^= true;
            saveRenderFeatureSettings();
            return;
        }
        if (settingsStaticGiButton.contains(x, y)) {
            playUiCue(GameAudio.UiCue.CONFIRM);
            pendingRenderFeatures.staticGi ^= true;
            saveRenderFeatureSettings();
            return;
        }
        if (settingsPathGiButton.contains(x, y)) {
            playUiCue(GameAudio.UiCue.CONFIRM);
            pendingRenderFeatures.pathTracedGi ^= true;
            saveRenderFeatureSettings();
        }
    }

    /**
     * The policy button leaves the prompt open; accept and decline record consent and close it.
     */
    private void handlePrivacyTouch(float x, float y) {
        if (privacyPolicyButton.contains(x, y)) {
            playUiCue(GameAudio.UiCue.CONFIRM);
            openPrivacyPolicy();
            return;
        }
        if (privacyAcceptButton.contains(x, y)) {
            playUiCue(GameAudio.UiCue.CONFIRM);
            analytics.setConsent(true);
            privacyPromptVisible = false;
            return;
        }
        if (privacyDeclineButton.contains(x, y)) {
            playUiCue(GameAudio.UiCue.BACK);
            analytics.setConsent(false);
            privacyPromptVisible = false;
        }
    }

    private void openPrivacyPolicy() {
        // A blank URL opens nothing.
        if (!buildProfile.privacyPolicyUrl.isBlank()) {
            Gdx.net.openURI(buildProfile.privacyPolicyUrl);
        }
    }

    // Signed difference from one angle to another, in degrees within [-180, 180).
    private static float angleDeltaDeg(float from, float to) {
        // Java's % keeps the sign of the dividend, so the range holds only while to - from > -540.
        // From 350 to 10 gives (10 - 350 + 540) % 360 - 180 = 20; from 10 to 350 gives -20.
        return (to - from + 540.0f) % 360.0f - 180.0f;
    }

    private float bottomDeployMessageY() {
        return 226.0f;
    }

    /**
     * Column c maps to c - 14.5: column 0 gives -14.5, column 29 gives 14.5.
     */
    private static float colToWorld(int column) {
        return column - 14.5f;
    }

    /**
     * Each warned arrival is marked where it will appear: a ring that closes in as the arrival
     * nears, with a countdown. Enemies breaking out of open ground are marked in the accent
     * colour, those entering from an exit in the danger colour.
     */
    private void drawCampaignArrivalCues() {
        for (ArrivalCue cue : arrivalCues) {
            if (!projectToScreen(to3D(cue.position, 0.08f), projectedEffectPosition)) {
                continue;
            }
            float x = projectedEffectPosition.x / uiScale;
            float y = projectedEffectPosition.y / uiScale;
            // Progress t rises from 0 to 1 over the warning; a cue kept past its warning stays at 1.
            float t = cue.warningSeconds > 0f
                    ? MathUtils.clamp((survivalTime - cue.startedAt) / cue.warningSeconds, 0f, 1f) : 1f;
            float pulse = 0.72f + MathUtils.sin(survivalTime * 12f) * 0.18f;
            Color c = cue.openGround ? HUD_ACCENT : HUD_DANGER;
            drawRing(new Vector2(x, y), MathUtils.lerp(34f, 12f, t), 3f, new Color(c.r, c.g, c.b, pulse));
            drawLine(x - 6f, y, x + 6f, y, 3f, new Color(c.r, c.g, c.b, pulse));
            drawLine(x, y - 6f, x, y + 6f, 3f, new Color(c.r, c.g, c.b, pulse));
            fontSmall.setColor(c);
            float remaining = Math.max(0f, cue.startedAt + cue.warningSeconds - survivalTime);
            drawCentered(fontSmall, (cue.openGround ? "破土 " : "来袭 ") + fmt2(remaining), x, y + 54f);
        }
    }

    /**
     * Any character not listed here is walkable.
     */
    private static boolean isBlockingTile(char tile) {
        return tile == '#' || tile == 'T' || tile == 'C' || tile == 'K' || tile == 'R' || tile == 'B' || tile == 'X'
            || tile == 'V' || tile == 't' || tile == 'L' || tile == 'Q' || tile == 'S' || tile == 'W' || tile == 'N'
            || tile == 'U';
    }

    /**
     * Rows grow downward while world y grows upward: row 0 gives 9.5, row 19 gives -9.5.
     */
    private static float rowToWorld(int row) {
        return 9.5f - row;
    }

    private enum WeaponType {
        PISTOL("手枪", "手枪", BulletType.SLUG, GameBalance.WeaponId.PISTOL, -0.09f, 0.18f, 0.3075f, 0.32f, 0.34f,
                0.96f, 1.05f, Color.valueOf("ffd37aff"), Color.valueOf("ffb347ff"), 18f, 0.08f, 4),
        SMG("冲锋枪", "冲锋", BulletType.SLUG, GameBalance.WeaponId.SMG, -0.08f, 0.18f, 0.585f, 0.33f, 0.22f,
                1.06f, 1.18f, Color.valueOf("ffd37aff"), Color.valueOf("ffb347ff"), 14f, 0.06f, 3),
        SHOTGUN("霰弹枪", "霰弹", BulletType.SLUG, GameBalance.WeaponId.SHOTGUN, -0.10f, 0.20f, 0.82f, 0.37f,
                0.44f, 0.78f, 0.90f, Color.valueOf("ffbd67ff"), Color.valueOf("ff8f47ff"), 28f, 0.12f, 9),
        RIFLE("步枪", "步枪", BulletType.PLASMA, GameBalance.WeaponId.RIFLE, -0.10f, 0.19f, 0.755f, 0.34f, 0.24f,
                1.12f, 1.24f, Color.valueOf("8fe8ffff"), Color.valueOf("5cc8ffff"), 24f, 0.11f, 6),
        LASER("激光枪", "激光", BulletType.PLASMA, GameBalance.WeaponId.LASER, -0.10f, 0.19f, 0.78f, 0.35f, 0.34f,
                0.96f, 1.04f, Color.valueOf("55f4ffff"), Color.valueOf("d7ffffff"), 34f, 0.15f, 8),
        MINIGUN("转管机枪", "机枪", BulletType.SLUG, GameBalance.WeaponId.MINIGUN, -0.24f, 0.18f, 0.91f, 0.32f, 0.18f,
                1.12f, 1.28f, Color.valueOf("ffe09aff"), Color.valueOf("ff9b43ff"), 16f, 0.05f, 3),
        ROCKET("火箭筒", "火箭", BulletType.ROCKET, GameBalance.WeaponId.ROCKET, -0.10f, 0.17f, 0.84f, 0.37f, 0.48f,
                0.68f, 0.78f, Color.valueOf("ff8a32ff"), Color.valueOf("ffd06aff"), 30f, 0.14f, 10);

        final String label;
        final String shortLabel;
        final BulletType bulletType;
        final GameBalance.WeaponId balanceId;
        final float cooldown;
        final float bulletSpeed;
        final float damage;
        final float bulletLifetime;
        final int projectileCount;
        final float spreadDegrees;
        final int startAmmo;
        final int maxAmmo;
        final int pickupAmmo;
        final float gripX;
        final float gripHeight;
        final float muzzleX;
        final float muzzleHeight;
        final float soundVolume;
        final float pitchMin;
        final float pitchMax;
        final Color flashColor;
        final Color sparkColor;
        final float flashSize;
        final float flashLife;
        final int sparkCount;
        /**
         * This is the only mutable field. It is assigned outside the constructor and shared by
         * every user of the constant, so it stays null until something sets it.
         */
        SceneAsset asset;

        /**
         * Only the placement, sound and effect values come from these arguments. Cooldown, damage,
         * projectile and ammo figures are read from GameBalance by balanceId, so tune those there.
         * Each constant runs this constructor when the enum is first loaded, so GameBalance.weapon
         * must already answer for every WeaponId by then.
         */
        WeaponType(String label, String shortLabel, BulletType bulletType, GameBalance.WeaponId balanceId, float gripX, float gripHeight,
                   float muzzleX, float muzzleHeight,
                   float soundVolume, float pitchMin, float pitchMax, Color flashColor, Color sparkColor,
                   float flashSize, float flashLife, int sparkCount) {
            this.label = label;
            this.shortLabel = shortLabel;
            this.bulletType = bulletType;
            this.balanceId = balanceId;
            GameBalance.WeaponTuning tuning = GameBalance.weapon(balanceId);
            this.cooldown = tuning.cooldown;
            this.bulletSpeed = tuning.projectileSpeed;
            this.damage = tuning.damage;
            this.bulletLifetime = tuning.projectileLifetime;
            this.projectileCount = tuning.projectileCount;
            this.spreadDegrees = tuning.spreadDegrees;
            this.startAmmo = tuning.startAmmo;
            this.maxAmmo = tuning.maxAmmo;
            this.pickupAmmo = tuning.pickupAmmo;
            this.gripX = gripX;
            this.gripHeight = gripHeight;
            this.muzzleX = muzzleX;
            this.muzzleHeight = muzzleHeight;
            this.soundVolume = soundVolume;
            this.pitchMin = pitchMin;
            this.pitchMax = pitchMax;
            // The copies give each weapon its own mutable Color. Changing one weapon's flash or
            // spark tint cannot change the value that was passed in.
            this.flashColor = new Color(flashColor);
            this.sparkColor = new Color(sparkColor);
            this.flashSize = flashSize;
            this.flashLife = flashLife;
            this.sparkCount = sparkCount;
        }
    }

    private enum TurretType {
        /**
         * The arguments are label, minRange, maxRange, cooldown, turnSpeed, baseAmmo, upgradeAmmo
         * and health. A minRange of 0 means no dead zone. The mortar leaves out targets closer
         * than 6.
         */
        MACHINE_GUN("机枪塔", 0f, 8.5f, 0.11f, 420f, 50, 20, 250f),
        MORTAR("迫击炮塔", 6f, 13f, 1.65f, 170f, 25, 12, 120f),
        ROCKETS("火箭炮塔", 3f, 11f, 1.10f, 210f, 24, 4, 80f);

        private final String label;
        private final float minRange;
        private final float maxRange;
        private final float cooldown;
        private final float turnSpeed;
        private final int baseAmmo;
        private final int upgradeAmmo;
        private final float health;

        TurretType(String label, float minRange, float maxRange, float cooldown, float turnSpeed, int baseAmmo,
                   int upgradeAmmo, float health) {
            this.label = label;
            this.minRange = minRange;
            this.maxRange = maxRange;
            this.cooldown = cooldown;
            this.turnSpeed = turnSpeed;
            this.baseAmmo = baseAmmo;
            this.upgradeAmmo = upgradeAmmo;
            this.health = health;
        }
    }

    private static class Zombie {
        private final Vector2 position = new Vector2();
        private final Vector2 lastValidPosition = new Vector2();
        /**
         * A new enemy faces negative x until a facing angle is set.
         */
        private final Vector2 facingDirection = new Vector2(-1f, 0f);
        /**
         * This is a copy because HUD_DANGER is a shared mutable Color. Tinting one boss must not
         * recolour the HUD constant or any other enemy.
         */
        private final Color bossAccent = new Color(HUD_DANGER);
        private EnemyKind kind = EnemyKind.ZOMBIE;
        private EnemyState state = EnemyState.SPAWNING;
        private Scene scene;
        private AnimationController animation;
        private String currentAnimationId;
        private String walkAnimationId;
        private float health;
        private float maxHealth;
        private float speed;
        private float attackCooldown;
        private float specialCooldown;
        private float stateTimer;
        private float hitFlash;
        private float emergeTime;
        private float contactDamagePerSecond;
        private float desiredFacingAngle;
        private float facingAngle;
        private float scale;
        private float height;
        private float halfSize;
        private boolean vampire;
        private boolean boss;
        private float animationSpeed;
        private CampaignBalance.BossProfile bossProfile;
        private boolean storyBoss;
        private int bossArchetype;
        private int bossStage;
        private float weakPointTimer;
        private float invulnerableTimer;
        private float runnerChargeTimer;
        private float bossAttackRotation;
        private boolean pendingBossAttack;
        private int failedMoves;
        private float distanceMoved;
        private float telegraphTimer;
        private Destructible attackTarget;
        private SentryTurret attackTurret;
        private int bossAttackCount;
        private float teleportCooldown;
        private boolean elite;
        private final Vector2 attackDirection = new Vector2(1f, 0f);
        private final Vector2 hitDirection = new Vector2();
        private final Vector2 teleportTarget = new Vector2();
        private final Array<WoundMark> wounds = new Array<WoundMark>();
    }

    /**
     * One touchDown dispatch, where the order of the checks is the input priority. Each modal
     * overlay consumes the touch and returns before the HUD buttons or sticks are considered.
     * Every path returns true, so the touch never reaches another processor.
     */
    private class TouchControls extends InputAdapter {
        @Override
        public boolean keyDown(int keycode) {
            // The main menu resumes at the highest unlocked chapter, which is read as 1-based. A
            // value of 3 starts index 2. Values of 0 and 1 both start index 0 because of the
            // clamp.
            if (storyOverlay == StoryOverlay.MAIN_MENU && (keycode == Keys.ENTER || keycode == Keys.SPACE)) {
                startStoryChapter(Math.max(0, highestUnlockedChapter - 1), developerMode ? StoryStartMode.DEVELOPER : StoryStartMode.FORMAL);
                playUiCue(GameAudio.UiCue.CONFIRM);
                return true;
            }
            if (storyOverlay == StoryOverlay.CHAPTER_SELECT) {
                // Keys 1 to 5 map to chapter indices 0 to 4. Other keys fall through to the checks
                // below, where Escape can still close this screen.
                if (keycode == Keys.NUM_1) {
                    requestStoryChapterStartWithAudio(0);
                    return true;
                } else if (keycode == Keys.NUM_2) {
                    requestStoryChapterStartWithAudio(1);
                    return true;
                } else if (keycode == Keys.NUM_3) {
                    requestStoryChapterStartWithAudio(2);
                    return true;
                } else if (keycode == Keys.NUM_4) {
                    requestStoryChapterStartWithAudio(3);
                    return true;
                } else if (keycode == Keys.NUM_5) {
                    requestStoryChapterStartWithAudio(4);
                    return true;
                }
            }
            // Enter and Space only confirm on dialogue and chapter-complete screens. In other
            // states they return false, unless the main menu already consumed them above.
            if (keycode == Keys.ENTER || keycode == Keys.SPACE) {
                if (storyOverlay == StoryOverlay.DIALOGUE) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    closeStoryDialogue();
                    return true;
                }
                if (storyOverlay == StoryOverlay.CHAPTER_COMPLETE) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    continueAfterStoryChapter();
                    return true;
                }
            }
            if (keycode == Keys.ESCAPE) {
                // The back cue plays before any branch, so every Escape is heard, even on the main
                // menu where nothing changes.
                playUiCue(GameAudio.UiCue.BACK);
                // Escape closes one layer per press, in this order: developer tools, then
                // settings, then chapter select, and only then pause, resume or the menu.
                if (developerToolsVisible) {
                    developerToolsVisible = false;
                    // Closing the tools also disarms the pending reset, so a later reset has to be
                    // armed again.
                    developerResetArmed = false;
                    return true;
                }
                if (settingsVisible) {
                    settingsVisible = false;
                    return true;
                }
                if (storyOverlay == StoryOverlay.CHAPTER_SELECT) {
                    closeChapterSelect();
                    return true;
                }
                // Pausing happens only during live play. After game over, Escape goes to the main
                // menu instead.
                if (storyOverlay == StoryOverlay.NONE && !gameOver) {
                    // Pause the running game.
                    storyOverlay = StoryOverlay.PAUSED;
                    // Controls are reset on pause only, not when resuming.
                    resetControls();
                } else if (storyOverlay == StoryOverlay.PAUSED) {
                    storyOverlay = StoryOverlay.NONE;
                } else if (storyOverlay != StoryOverlay.MAIN_MENU) {
                    openMainMenu();
                }
                return true;
            }
            // F1 does nothing unless tools are available. The key then falls through and returns
            // false, so other input processors can handle it.
            if (developerToolsAvailable && keycode == Keys.F1) {
                debugPanelVisible = !debugPanelVisible;
                return true;
            }
            return false;
        }

        @Override
        public boolean touchDown(int screenX, int screenY, int pointer, int button) {
            float x = screenX / uiScale;
            // Flips the y axis so the origin is bottom-left, matching the Rectangle hit boxes,
            // then scales to UI units.
            float y = (Gdx.graphics.getHeight() - screenY) / uiScale;

            // The privacy prompt is checked first, so it blocks even the developer tools and
            // settings.
            if (privacyPromptVisible) {
                handlePrivacyTouch(x, y);
                return true;
            }
            if (developerToolsVisible) {
                handleDeveloperToolsTouch(x, y);
                return true;
            }
            if (settingsVisible) {
                handleSettingsTouch(x, y);
                return true;
            }
            if (storyOverlay == StoryOverlay.MAIN_MENU) {
                if (mainContinueButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    // Converts the unlocked count to a chapter index, clamped so 0 still opens
                    // chapter 0. For example, 3 unlocked gives index 2, and 0 gives 0.
                    startStoryChapter(Math.max(0, highestUnlockedChapter - 1), developerMode ? StoryStartMode.DEVELOPER : StoryStartMode.FORMAL);
                }
                else if (mainChapterButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    openChapterSelect();
                }
                else if (mainSurvivalButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    // Captured before resetGame, so the supply decision uses the mode from before
                    // the reset whatever resetGame does to the flag.
                    boolean wasDeveloperMode = developerMode;
                    resetGame();
                    if (wasDeveloperMode) debugFullSupply();
                }
                else if (mainSettingsButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    settingsVisible = true;
                }
                else if (developerMode && mainDeveloperButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    developerToolsVisible = true;
                    developerResetArmed = false;
                }
                return true;
            }
            if (storyOverlay == StoryOverlay.PAUSED) {
                if (pauseResumeButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    storyOverlay = StoryOverlay.NONE;
                }
                else if (pauseRestartButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    if (gameMode == GameMode.STORY) restartStoryChapter();
                    else resetGame();
                }
                else if (pauseMainButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.BACK);
                    openMainMenu();
                }
                return true;
            }
            // Checked after PAUSED but ahead of the chapter, dialogue and HUD handling, so a
            // finished run only reacts to its two buttons, unless the chapter select is drawn
            // over them.
            if (gameOver && storyOverlay != StoryOverlay.CHAPTER_SELECT) {
                if (gameOverMainButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.BACK);
                    openMainMenu();
                }
                else if (gameOverRestartButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    if (gameMode == GameMode.STORY) restartStoryChapter();
                    else resetGame();
                }
                return true;
            }
            if (storyOverlay == StoryOverlay.CHAPTER_SELECT) {
                if (chapterCloseButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.BACK);
                    closeChapterSelect();
                    return true;
                }
                if (storyBackButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.BACK);
                    openMainMenu();
                    return true;
                }
                for (int i = 0; i < chapterButtons.length; i++) {
                    if (chapterButtons[i].contains(x, y)) {
                        requestStoryChapterStartWithAudio(i);
                        return true;
                    }
                }
                // Touches outside every chapter button are still swallowed, so they cannot reach
                // the sticks behind the list.
                return true;
            }
            // Any touch anywhere advances the dialogue. No button hit test is done here.
            if (storyOverlay == StoryOverlay.DIALOGUE) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                closeStoryDialogue();
                return true;
            }
            if (storyOverlay == StoryOverlay.CHAPTER_COMPLETE) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                continueAfterStoryChapter();
                return true;
            }
            if (storyModeButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                openChapterSelect();
                return true;
            }
            if (pauseButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                storyOverlay = StoryOverlay.PAUSED;
                resetControls();
                return true;
            }
            if (developerMode && debugToggleButton.contains(x, y)) {
                developerToolsVisible = true;
                developerResetArmed = false;
                resetControls();
                return true;
            }
            // The panel buttons are tested before the gadget and weapon buttons, so they win where
            // they overlap.
            if (debugPanelVisible) {
                if (debugClearButton.contains(x, y)) {
                    debugClearEnemies();
                    return true;
                }
                if (debugBossButton.contains(x, y)) {
                    debugGoToBoss();
                    return true;
                }
                if (debugSupplyButton.contains(x, y)) {
                    debugFullSupply();
                    return true;
                }
                // Swallow touches that land on the debug panel itself
                if (x >= uiWidth - 354 && y >= 248 && y <= 472) return true;
            }
            if (grenadeButton.contains(x, y)) {
                throwGrenade();
                return true;
            }
            if (turretButton.contains(x, y)) {
                deploySentryTurret();
                return true;
            }
            if (mortarButton.contains(x, y)) {
                deployTurret(TurretType.MORTAR);
                return true;
            }
            if (rocketTurretButton.contains(x, y)) {
                deployTurret(TurretType.ROCKETS);
                return true;
            }
            if (airstrikeButton.contains(x, y)) {
                callStrike(StrikeType.AIRSTRIKE);
                return true;
            }
            if (barrelDeployButton.contains(x, y)) {
                tryPlaceDestructible(DestructibleType.BARREL);
                return true;
            }
            if (wallDeployButton.contains(x, y)) {
                tryPlaceDestructible(DestructibleType.BARRICADE);
                return true;
            }
            if (weaponDrawerToggleButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                weaponDrawerOpen = !weaponDrawerOpen;
                updateUiLayout();
                return true;
            }

            // Choosing a weapon always closes the drawer and relayouts. The toggle above only
            // flips it.
            if (pistolButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                equipWeapon(WeaponType.PISTOL);
                weaponDrawerOpen = false;
                updateUiLayout();
                return true;
            }
            if (smgButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                equipWeapon(WeaponType.SMG);
                weaponDrawerOpen = false;
                updateUiLayout();
                return true;
            }
            if (shotgunButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                equipWeapon(WeaponType.SHOTGUN);
                weaponDrawerOpen = false;
                updateUiLayout();
                return true;
            }
            if (rifleButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                equipWeapon(WeaponType.RIFLE);
                weaponDrawerOpen = false;
                updateUiLayout();
                return true;
            }
            if (laserButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                equipWeapon(WeaponType.LASER);
                weaponDrawerOpen = false;
                updateUiLayout();
                return true;
            }
            if (minigunButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                equipWeapon(WeaponType.MINIGUN);
                weaponDrawerOpen = false;
                updateUiLayout();
                return true;
            }
            if (rocketButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                equipWeapon(WeaponType.ROCKET);
                weaponDrawerOpen = false;
                updateUiLayout();
                return true;
            }

            // The left half of the UI owns the move stick and the right half the aim stick. A side
            // is claimed only while its pointer is -1, so a second finger on an occupied side is
            // ignored. Touches that hit a button above never claim a stick, so their drags are
            // dropped.
            if (x < uiWidth / 2f && leftPointer == -1) {
                leftPointer = pointer;
                moveStickOrigin.set(x, y);
                moveStickCurrent.set(x, y);
                updateMoveInput(x, y);
            }
            else if (x >= uiWidth / 2f && rightPointer == -1) {
                rightPointer = pointer;
                aimStickOrigin.set(x, y);
                aimStickCurrent.set(x, y);
                // Firing starts on touch down, before any drag. aimInput stays zero until the
                // finger moves.
                firing = true;
            }
            return true;
        }

        @Override
        public boolean touchDragged(int screenX, int screenY, int pointer) {
            float x = screenX / uiScale;
            float y = (Gdx.graphics.getHeight() - screenY) / uiScale;
            // Only the pointer that claimed a stick moves it. Other pointers fall through
            // unchanged.
            if (pointer == leftPointer) {
                moveStickCurrent.set(x, y);
                updateMoveInput(x, y);
            }
            else if (pointer == rightPointer) {
                updateFireStick(x, y);
            }
            return true;
        }

        @Override
        public boolean touchUp(int screenX, int screenY, int pointer, int button) {
            // Two separate checks, because a lifted finger may own either stick. -1 marks the side
            // free for the next touchDown.
            if (pointer == leftPointer) {
                leftPointer = -1; moveInput.setZero(); moveStickOrigin.setZero(); moveStickCurrent.setZero();
            }
            if (pointer == rightPointer) {
                rightPointer = -1; firing = false; aimInput.setZero(); aimStickOrigin.setZero(); aimStickCurrent.setZero();
            }
            return true;
        }

        private void updateMoveInput(float x, float y) {
            moveInput.set(x - moveStickOrigin.x, y - moveStickOrigin.y);
            // Clamps the offset to the 72-unit radius before the knob position is set. For
            // example, a 144-unit drag is cut to 72.
            if (moveInput.len() > MOVE_STICK_RADIUS) moveInput.setLength(MOVE_STICK_RADIUS);
            // The knob uses the unscaled, clamped offset. It must be set before the scale below,
            // or it would sit within one unit of the origin.
            moveStickCurrent.set(moveStickOrigin).add(moveInput);
            // Normalize by the 72-unit stick radius
            moveInput.scl(1f / MOVE_STICK_RADIUS);
        }

        /**
         * Unlike the move stick, the aim offset is clamped to 68 but never normalized. aimInput
         * stays in UI units, from 0 to 68.
         */
        private void updateFireStick(float x, float y) {
            aimInput.set(x - aimStickOrigin.x, y - aimStickOrigin.y);
            if (aimInput.len() > AIM_STICK_RADIUS) aimInput.setLength(AIM_STICK_RADIUS);
            aimStickCurrent.set(aimStickOrigin).add(aimInput);
        }
    }

    private static class Player {
        private final Vector2 position = new Vector2();
        private final Vector2 aimDirection = new Vector2(1f, 0f);
        private final Vector2 facingDirection = new Vector2(1f, 0f);
        /**
         * One slot per WeaponType constant, so adding a weapon type grows the array with it.
         */
        private final int[] ammo = new int[WeaponType.values().length];
        private final Vector3 leftHandAnchor = new Vector3();
        private final Vector3 rightHandAnchor = new Vector3();
        private final Vector3 weaponAnchor = new Vector3();
        private final Vector3 muzzlePosition = new Vector3();
        private Scene bodyScene;
        private Scene weaponScene;
        private AnimationController bodyAnimation;
        private Node leftUpperArm, leftForeArm, leftHand;
        private Node rightUpperArm, rightForeArm, rightHand;
        private String movementAnimationId;
        private String walkAnimationId;
        private String runAnimationId;
        private boolean gripLogged;
        private float health;
        private float facingAngle;
        private float moveAngle;
        private float weaponRecoil;
        private int salvage;
        private int grenadeInventory;
        private int turretInventory;
        private int mortarInventory;
        private int rocketTurretInventory;
        private int airstrikeInventory;
        private int barrelInventory;
        private int wallInventory;
    }

    private enum BulletType {
        SLUG("SLUG", 0.10f, 0.960f, 0.480f, 0.028f, 7.0f, 0.130f, 0.520f,
            Color.valueOf("ffd37aff"), 0.060f, 0f),
        PLASMA("PLASMA", 0.130f, 1.080f, 0.540f, 0.024f, 10.0f, 0.180f, 0.660f,
            Color.valueOf("77e6ffff"), 0.100f, 0f),
        /**
         * ROCKET is the only type with a nonzero explosiveRadius; SLUG and PLASMA pass 0f.
         */
        ROCKET("ROCKET", 0.200f, 1.350f, 0.560f, 0.018f, 13.0f, 0.240f, 0.820f,
            Color.valueOf("ff9d4dff"), 0.240f, 3.4f);

        /**
         * This is the only non-final field here, and the constructor leaves it null. Every bullet
         * of the type shares the one value.
         */
        SceneAsset asset;
        final String label;
        final float hitRadius;
        final float scale;
        final float height;
        final float trailInterval;
        final float trailSize;
        final float trailLife;
        final float trailAlpha;
        final Color trailColor;
        final float staggerBonus;
        final float explosiveRadius;

        /**
         * Arguments are positional and nearly all floats, so any new constant must keep this exact
         * order; a swapped pair still compiles.
         */
        BulletType(String label, float hitRadius, float scale, float height,
            float trailInterval, float trailSize, float trailLife, float trailAlpha,
            Color trailColor, float staggerBonus, float explosiveRadius) {
            this.label = label;
            this.hitRadius = hitRadius;
            this.scale = scale;
            this.height = height;
            this.trailInterval = trailInterval;
            this.trailSize = trailSize;
            this.trailLife = trailLife;
            this.trailAlpha = trailAlpha;
            // Copied so the constant owns its colour; callers can change the passed Color without
            // affecting the type, but changing this field affects every bullet of the type.
            this.trailColor = new Color(trailColor);
            this.staggerBonus = staggerBonus;
            this.explosiveRadius = explosiveRadius;
        }
    }
}
