package com.fenlavia.zombiesurvivor.core;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRewardClaim;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRewardGuidance;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRewardLayout;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import java.util.ArrayList;
import java.util.List;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneManager;

public class ZombieSiegeGame extends ApplicationAdapter {
    private SceneAsset ammoPickupAsset;
    private GameAudio audio;
    private SceneAsset brickBarricadeAsset;
    private SceneAsset explosiveBarrelAsset;
    private SceneAsset grenadeAsset;
    private SceneAsset healthPickupAsset;
    private SceneAsset maintenanceDoorLeafAsset;
    private SceneAsset mortarTurretAsset;
    private int navRevision;
    private float placementMessageTimer;
    private SceneAsset rocketProjectileAsset;
    private SceneAsset rocketTurretAsset;
    private SceneManager sceneManager;
    private SceneAsset sentryTurretAsset;
    private int storyChapterIndex;
    private int storyObjectiveIndex;
    private boolean storyRewardClaimContractErrorLogged;
    private final Array<Rectangle> collisionRects;
    private final Array<Vector2> spawnExits;
    private final Array<MapObjectSpawn> mapObjectSpawns;
    private final Player player;
    private final Array<Zombie> zombies;
    private final Array<Destructible> destructibles;
    private final Array<Pickup> pickups;
    private final Array<SentryTurret> sentryTurrets;
    private final Array<Scene> dynamicScenes;
    private String placementMessage;
    private final CampaignRewardClaim storyRewardClaim;

    private enum PickupType { HEALTH, AMMO, BARREL_KIT, WALL_KIT, WEAPON_CACHE, GADGET_CACHE, SALVAGE_CACHE }

    /**
     * The map z coordinate is stored in position.y.
     */
    private static class MapObjectSpawn {
        private final char tile;
        private final Vector2 position = new Vector2();

        MapObjectSpawn(char tile, float x, float z) {
            this.tile = tile;
            position.set(x, z);
        }
    }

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
        private float health;
        private Scene scene;
        private float rotation;
        private boolean playerPlaced;
        private GameAudio.Surface impactSurface;
        private float hitFlash;
    }

    private static class Pickup {
        private PickupType type;
        private final Vector2 position = new Vector2();
        private Scene scene;
        private float life;
        private float age;
        private float scale = 1f;
        private boolean persistent;
        private WeaponType weaponReward;
        private CampaignBalance.GadgetId gadgetReward;
        private int salvageAmount;
        private boolean criticalSupply;
        private float recoveryHealth;
        private float ammoRecoveryRatio;
        private boolean rewardClaim;
    }

    private static class SentryTurret {
        private TurretType type;
        private final Vector2 position = new Vector2();
        private float health;
        private float cooldown;
        private int ammo;
        private int shotIndex;
        private Scene scene;
        private float facingAngle;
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
        player.salvage = Math.min(999, player.salvage + spec.salvage);
        player.health = Math.min(100f, player.health + spec.recoveryHealth);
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
}
