package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneAsset;

public class ZombieSiegeGame extends ApplicationAdapter {

	private static final Color HUD_DANGER = Color.valueOf("e25b4dff");

	private boolean debugPanelVisible;
	private boolean developerMode;
	private boolean developerResetArmed;
	private boolean developerToolsVisible;
	private boolean gameOver;
	private boolean settingsVisible;
	private StoryOverlay storyOverlay;
	private int highestUnlockedChapter;
	private final boolean developerToolsAvailable;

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

	private enum EnemyKind {
		ZOMBIE,
		RUNNER,
		MUMMY,
		VAMPIRE,
		DEVIL,
		OVERSEER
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

	private static class WoundMark {
		private final Vector2 offset = new Vector2();
		private float height;
		private float life;
	}

	private static class SentryTurret {
		private final Vector2 position = new Vector2();
		private Scene scene;
		private TurretType type;
		private float cooldown;
		private float health;
		private int ammo;
		private float facingAngle;
		private int shotIndex;
	}

	private static class Destructible {
		private final Vector2 position = new Vector2();
		private final Rectangle bounds = new Rectangle();
		private Scene scene;
		private DestructibleType type;
		private GameAudio.Surface impactSurface;
		private float health;
		private float hitFlash;
		private float rotation;
		private boolean playerPlaced;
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

	}
}
