package com.fenlavia.zombiesurvivor.core;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBossPatterns;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRunTelemetry;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneManager;

public class ZombieSiegeGame extends ApplicationAdapter {

	private final Player player;
	private final CampaignRunTelemetry campaignTelemetry;
	private final PlayerAnalytics analytics;
	private final Array<Zombie> zombies;
	private final Array<Destructible> destructibles;
	private final Array<SentryTurret> sentryTurrets;
	private final Array<BloodStain> bloodStains;
	private final Array<Scene> dynamicScenes;
	private SceneManager sceneManager;
	private Model bloodDecalModel;
	private GameAudio audio;
	private int score;
	private int kills;
	private float survivalTime;
	private float cameraShake;
	private int combatUpgradeTier;
	private int supplyKillCounter;
	private int comboKills;
	private float comboTimer;
	private int comboMultiplier;
	private GameMode gameMode;
	private int storyChapterIndex;
	private boolean developerMode;
	private boolean storyBossDefeated;

	private enum EnemyKind {
		ZOMBIE, RUNNER, MUMMY, VAMPIRE, DEVIL, OVERSEER
	}

	private enum EnemyState {
		SPAWNING, IDLE, TURNING, MOVING, ATTACKING, STAGGERED, BOSS_WINDUP, BOSS_RECOVER, VAMPIRE_VANISH, VAMPIRE_APPEAR
	}

	private enum PickupType {
		HEALTH, AMMO, BARREL_KIT, WALL_KIT, WEAPON_CACHE, GADGET_CACHE, SALVAGE_CACHE
	}

	private enum GameMode {
		SURVIVAL, STORY
	}

	private static class SentryTurret {

		private final Vector2 position = new Vector2();
		private TurretType type;
		private float facingAngle;
		private float cooldown;
		private float health;
		private int ammo;
		private Scene scene;
		private int shotIndex;
	}

	private static class WoundMark {

		private final Vector2 offset = new Vector2();
		private float height;
		private float life;
	}

	private static class BloodStain {

		private final Vector2 position = new Vector2();
		private float size;
		private float aspect;
		private float rotation;
		private float life;
		private float maxLife;
		private ModelInstance instance;
		private Scene scene;
	}

	private enum ExplosionKind {
		GRENADE, ROCKET, BARREL, MORTAR, AIRSTRIKE, BOSS
	}

	private static class Destructible {

		private final Vector2 position = new Vector2();
		private final Rectangle bounds = new Rectangle();
		private DestructibleType type;
		private float health;
		private float hitFlash;
		private float rotation;
		private Scene scene;
		private GameAudio.Surface impactSurface;
		private boolean playerPlaced;
	}

	/** Draws the ground markers that warn of an upcoming boss attack; they brighten as the windup ends. */
	private void spawnBossTelegraph(Zombie zombie) {
		// fade is 1 when stateTimer is zero and 0 once it reaches 0.82. A stateTimer of 0.41 gives
		// 0.5.
		float fade = 1.0F - MathUtils.clamp(zombie.stateTimer / 0.82F, 0.0F, 1.0F);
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
		float staggerTime = MathUtils.random(0.07F, 0.18F) + Math.min(0.22F, damage * 0.018F);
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
			player.salvage = Math.min(999, player.salvage + salvageGain);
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
		zombie.speed = profile.movementScale * 1.05F * ((bossStage - 1) * 0.08F + 1.0F);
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
			while (bloodStains.size >= 72) {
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
}
