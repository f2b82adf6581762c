package com.fenlavia.zombiesurvivor.core;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBossPatterns;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneManager;

public class ZombieSiegeGame extends ApplicationAdapter {
    private static final Color HUD_ACCENT = Color.valueOf("d6aa42ff");
    private static final Color HUD_DANGER = Color.valueOf("e25b4dff");
    private SceneManager sceneManager;
    private SceneAsset slugAsset;
    private SceneAsset rocketProjectileAsset;
    private GameAudio audio;
    private final Array<Scene> dynamicScenes = new Array<>();
    private final Player player = new Player();
    private final Array<Bullet> bullets = new Array<>();
    private final Array<Bullet> bossBullets = new Array<>();
    private final Array<Zombie> zombies = new Array<>();
    private final Array<Destructible> destructibles = new Array<>();
    private final Array<StrikeMarker> strikeMarkers = new Array<>();
    private final Array<FlameHazard> flameHazards = new Array<>();
    private int combatUpgradeTier;
    private int wave;
    private int comboMultiplier;

    private enum StrikeType {
        MORTAR, AIRSTRIKE
    }

    /**
     * A pending mortar or airstrike. Delay counts down to the next detonation. Airstrikes consume
     * one impact point per detonation.
     */
    private static class StrikeMarker {
        private StrikeType type;
        private final Vector2 position = new Vector2();
        private float delay;
        private final Vector2 direction = new Vector2();
        private float initialDelay;
        private final Array<Vector2> impacts = new Array<Vector2>();
        private int airstrikeMode;
        private float telegraphTimer;
        private int burstsRemaining;
        private boolean visibleProjectile;
        private final Vector2 projectileOrigin = new Vector2();
        private float projectileOriginHeight;
    }

    private static class SentryTurret {
        private TurretType type;
        private final Vector2 position = new Vector2();
        private float cooldown;
        private int shotIndex;
        private int ammo;
        private float health;
        private float facingAngle;
        private Scene scene;
    }

    private static class FlameHazard {
        private final Vector2 position = new Vector2();
        private final Color color = new Color(Color.valueOf("ff6622ff"));
        private float delay;
        private float life;
        private boolean damagedPlayer;
    }

    private enum ExplosionKind {
        GRENADE, ROCKET, BARREL, MORTAR, AIRSTRIKE, BOSS
    }

    private static class Destructible {
        private DestructibleType type;
        private final Vector2 position = new Vector2();
        private final Rectangle bounds = new Rectangle();
        private float health;
        private Scene scene;
        private float rotation;
        private float hitFlash;
        private boolean playerPlaced;
        private GameAudio.Surface impactSurface;
    }

    private static class Bullet {
        private BulletType type;
        private final Vector2 position = new Vector2();
        private final Vector2 velocity = new Vector2();
        private float damage;
        private float life;
        private float trailTimer;
        private float height;
        private Scene scene;
        
        private boolean isBossBullet;
        
        private final Color effectColor = new Color(Color.valueOf("ff6622ff"));
        private GameBalance.WeaponId sourceWeapon;
    }

    private void spawnTurretBullet(SentryTurret turret, Vector2 facing) {
        // The player bullet list is capped at 96. The oldest shot (index 0) is discarded so a new
        // turret shot always spawns.
        while (bullets.size >= 96) {
            removeBullet(0);
        }
        Bullet bullet = new Bullet();
        bullet.type = BulletType.SLUG;
        // Alternate between the left and right barrel.
        float sx = (turret.shotIndex++ & 1) == 0 ? -0.082F : 0.082F;
        bullet.position.set(turretMuzzleWorld(turret, facing, 0.664F, sx));
        bullet.height = 0.47F;
        bullet.velocity.set(facing).scl(15);
        bullet.life = 0.72F;
        // Example: wave 10 gives 10 × 0.035 + 0.82 = 1.17 damage per slug.
        bullet.damage = (float) wave * 0.035F + 0.82F;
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
        while (bullets.size >= 96) {
            removeBullet(0);
        }
        Bullet bullet = new Bullet();
        bullet.type = BulletType.ROCKET;
        // Six-tube pod: three heights on each side.
        int burst = turret.shotIndex++ % 6;
        float sx = burst < 3 ? -0.255F : 0.255F;
        int tier = burst % 3;
        float height = tier == 0 ? 0.405F : (tier == 1 ? 0.54F : 0.675F);
        bullet.position.set(turretMuzzleWorld(turret, facing, 0.642F, sx));
        bullet.height = height;
        bullet.velocity.set(facing).scl(9.5F);
        bullet.life = 1.35F;
        // Example: wave 10 gives 10 × 0.2 + 9.5 = 11.5 damage per rocket.
        bullet.damage = (float) wave * 0.2F + 9.5F;
        bullet.scene = new Scene(rocketProjectileAsset.scene);
        dynamicScenes.add(bullet.scene);
        sceneManager.addScene(bullet.scene);
        bullets.add(bullet);
        if (audio != null) {
            audio.playWeapon(GameAudio.WeaponCue.ROCKET, audioGain(turret.position) * 0.36F, audioPan(turret.position));
        }
        spawnMuzzleFlash(to3D(bullet.position, bullet.height), facing, WeaponType.ROCKET);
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
        bullet.velocity.set(direction).nor().scl(speedScale * 5.5F);
        bullet.life = 5.0F;
        float bossDamageScale = boss.storyBoss && boss.bossProfile != null
                ? boss.bossProfile.projectileDamageScale
                : 0.72F;
        // Non-story bosses always deal 18. A story boss without a profile deals 0.72 × 18 = 12.96.
        bullet.damage = (boss.storyBoss ? bossDamageScale : 1.0F) * 18.0F;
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

    private void updateBossBullets(float dt) {
        for (int index = bossBullets.size - 1; index >= 0; index--) {
            Bullet bullet = bossBullets.get(index);
            bullet.position.mulAdd(bullet.velocity, dt);
            bullet.life -= dt;
            spawnBossBulletTrail(bullet, dt);
            // Expiry, bounds and world hits are checked before the player. A bullet that is
            // removed for those reasons in a frame cannot also damage the player in that frame.
            if (bullet.life <= 0 || outOfBounds(bullet.position, 1.0F) || collidesWithWorld(bullet.position, 0.42F)) {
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
        Bullet bul = bossBullets.removeIndex(index);
        // Every boss bullet registers a scene in spawnBossProjectile, so the scene is released
        // together with the bullet.
        removeDynamicScene(bul.scene);
    }
}
