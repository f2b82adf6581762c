package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRewardClaim;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRunTelemetry;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import net.mgsx.gltf.scene3d.scene.Scene;

public class ZombieSiegeGame extends ApplicationAdapter {
    private GameAudio audio;

    private int navRevision;

    private int storyChapterIndex;
    private int storyObjectiveIndex;

    private float survivalTime;

    private float cameraShake;

    private final Player player;
    private final Vector2 playerPositionBeforeUpdate;
    private final Array<Zombie> zombies;
    private final Array<Destructible> destructibles;
    private final Array<Pickup> pickups;
    private final Array<SentryTurret> sentryTurrets;

    private final CampaignRewardClaim storyRewardClaim;
    private float storyRewardClaimStartedAt;

    private final CampaignRunTelemetry campaignTelemetry;

    private static class SentryTurret {
        private TurretType type;
        private final Vector2 position = new Vector2();
        private float health;
        private int ammo;
        private float cooldown;
        private int shotIndex;
        private float facingAngle;
        private Scene scene;
    }

    private enum PickupType {HEALTH, AMMO, BARREL_KIT, WALL_KIT, WEAPON_CACHE, GADGET_CACHE, SALVAGE_CACHE}

    private static class Pickup {
        private final Vector2 position = new Vector2();
        private float life;
        private float age;
        private PickupType type;
        private Scene scene;
        private WeaponType weaponReward;
        private CampaignBalance.GadgetId gadgetReward;
        private int salvageAmount;
        private float recoveryHealth;
        private float ammoRecoveryRatio;
        private float scale = 1f;
        private boolean persistent;
        private boolean criticalSupply;
        private boolean rewardClaim;
    }

    private enum ExplosionKind {GRENADE, ROCKET, BARREL, MORTAR, AIRSTRIKE, BOSS}

    private enum DestructibleType {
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

    private static class Destructible {
        private DestructibleType type;
        private final Vector2 position = new Vector2();
        private final Rectangle bounds = new Rectangle();
        private float rotation;
        private float health;
        private float hitFlash;
        private Scene scene;
        private boolean playerPlaced;
        private GameAudio.Surface impactSurface;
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
                    1.15f
            )) {
                // Only matched branches set this. A weapon or gadget cache with a null reward
                // matches none, so it stays in place until its life runs out, or forever if
                // persistent.
                boolean consume = false;
                if (pickup.type == PickupType.HEALTH) {
                    if (player.health < 100f) {
                        player.health = Math.min(100f, player.health + 35f);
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
                    WeaponType collectedWeapon = pickup.weaponReward;
                    int collectedChapter = storyChapterIndex + 1;
                    int collectedObjective = storyObjectiveIndex + 1;
                    logInfo("Campaign cache collected: weapon=" + collectedWeapon
                            + ", chapter=" + collectedChapter
                            + ", objective=" + collectedObjective
                            + ", ammoRecovered=" + ammoRecovered);
                    campaignTelemetry.recordCachePickup(CampaignRunTelemetry.CacheType.WEAPON);
                    consume = true;
                } else if (pickup.type == PickupType.GADGET_CACHE && pickup.gadgetReward != null) {
                    unlockGadget(pickup.gadgetReward, true, false);
                    showPlacementMessage("工程缓存：" + pickup.gadgetReward.label + "已解锁");
                    CampaignBalance.GadgetId collectedGadget = pickup.gadgetReward;
                    int collectedCharges = gadgetCount(pickup.gadgetReward);
                    logInfo("Campaign cache collected: gadget=" + collectedGadget
                            + ", charges=" + collectedCharges);
                    campaignTelemetry.recordCachePickup(CampaignRunTelemetry.CacheType.GADGET);
                    consume = true;
                } else if (pickup.type == PickupType.SALVAGE_CACHE) {
                    // Salvage is capped at 999 everywhere it is added.
                    player.salvage = Math.min(999, player.salvage + pickup.salvageAmount);
                    player.health = Math.min(100f, player.health + pickup.recoveryHealth);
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
        float healthWeight = GameBalance.healthSupplyWeight(player.health / 100f, deficit);
        deficit += healthWeight;
        // If nothing is missing, there is nothing to refill, so the caller converts the pickup
        // instead.
        if (deficit <= 0.001f) return false;

        float roll = MathUtils.random(deficit);
        // The health interval comes first. Winning it heals fully rather than by a fixed amount.
        if (roll < healthWeight) {
            player.health = 100f;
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
        player.salvage = Math.min(999, player.salvage + Math.max(0, salvageAmount));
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
        damageDestructible(item, amount * 8f);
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
                clampToWorld(player.position, 1.15f);
                resolveCollisions(player.position, 0.38f, previous);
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
                    : Math.max(32f, nearDamage * 4.5f);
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

}
