/*
 * Keeps the weapon and enemy tuning tables, each indexed by enum ordinal, and derives per-second
 * damage, shots to kill, upgrade tiers and supply weights from them. The story mastery functions
 * clamp the tier to 0..6 and combine a damage multiplier, a cooldown multiplier and the shotgun
 * projectile bonus into expected damage. The level-based multipliers follow separate thresholds on
 * level and combat tier. Encounter specs total threat cost and salvage by multiplying each enemy
 * count by its row in the enemy table.
 */
package com.fenlavia.zombiesurvivor.core.balance;

/**
 * Single authority for fire tempo, expected damage, encounter cost and salvage.
 */
public final class GameBalance {
    public static final float BOSS_EXPOSED_DAMAGE_SCALE = 1.35f;
    public static final float BOSS_SHIELDED_DAMAGE_SCALE = 0.12f;

    /**
     * Lookups use ordinal(), so the order of these constants must match the rows of WEAPONS;
     * reordering them silently gives a weapon another weapon's tuning.
     */
    public enum WeaponId { PISTOL, SMG, SHOTGUN, RIFLE, LASER, MINIGUN, ROCKET }
    /**
     * The declaration order must match the rows of ENEMIES for the same reason.
     */
    public enum EnemyId { ZOMBIE, RUNNER, MUMMY, VAMPIRE, DEVIL }

    /** `expectedHitFactor` converts an idealized direct-hit rate into an expected hit rate. */
    public static final class WeaponTuning {
        public final String role;
        public final float cooldown, projectileSpeed, damage, projectileLifetime, spreadDegrees;
        /**
         * A negative maxAmmo means unlimited ammo in fullMagazineDamage.
         */
        public final int projectileCount, startAmmo, maxAmmo, pickupAmmo;
        public final float expectedHitFactor;
        /** Context scaling for crowd fights and boss fights. */
        public final float crowdContextFactor, bossContextFactor;

        private WeaponTuning(String role, float cooldown, float projectileSpeed, float damage, float projectileLifetime,
                             int projectileCount, float spreadDegrees, int startAmmo, int maxAmmo, int pickupAmmo,
                             float expectedHitFactor) {
            this(role, cooldown, projectileSpeed, damage, projectileLifetime, projectileCount, spreadDegrees,
                    startAmmo, maxAmmo, pickupAmmo, expectedHitFactor, 1f, 1f);
        }

        private WeaponTuning(String role, float cooldown, float projectileSpeed, float damage, float projectileLifetime,
                             int projectileCount, float spreadDegrees, int startAmmo, int maxAmmo, int pickupAmmo,
                             float expectedHitFactor, float crowdContextFactor, float bossContextFactor) {
            this.role = role; this.cooldown = cooldown; this.projectileSpeed = projectileSpeed; this.damage = damage;
            this.projectileLifetime = projectileLifetime; this.projectileCount = projectileCount;
            this.spreadDegrees = spreadDegrees; this.startAmmo = startAmmo; this.maxAmmo = maxAmmo;
            this.pickupAmmo = pickupAmmo; this.expectedHitFactor = expectedHitFactor;
            this.crowdContextFactor = crowdContextFactor; this.bossContextFactor = bossContextFactor;
        }

        public float idealDamagePerSecond() {
            // A projectileCount of 0 counts as 1. For example, the shotgun gives 1.05 * 3 / 0.48 =
            // 6.5625.
            return damage * Math.max(1, projectileCount) / cooldown;
        }

        public float expectedDamagePerSecond() {
            // The shotgun gives 6.5625 * 0.72 = 4.725.
            return idealDamagePerSecond() * expectedHitFactor;
        }

        public float fullMagazineDamage() {
            // The pistol row (maxAmmo -1) yields infinity, and the rifle gives 1.8 * 1 * 140 =
            // 252.
            return maxAmmo < 0 ? Float.POSITIVE_INFINITY : damage * Math.max(1, projectileCount) * maxAmmo;
        }
    }

    public static final class EnemyTuning {
        public final float baseHealth, healthPerThreatLevel, speedMultiplier, contactDamageMultiplier, threatCost;
        public final int salvageYield, scoreValue;

        private EnemyTuning(float baseHealth, float healthPerThreatLevel, float speedMultiplier,
                            float contactDamageMultiplier, float threatCost, int salvageYield, int scoreValue) {
            this.baseHealth = baseHealth; this.healthPerThreatLevel = healthPerThreatLevel;
            this.speedMultiplier = speedMultiplier; this.contactDamageMultiplier = contactDamageMultiplier;
            this.threatCost = threatCost; this.salvageYield = salvageYield; this.scoreValue = scoreValue;
        }

        public float healthAt(int threatLevel) {
            // Threat levels below 1 are raised to 1. For example, a zombie at level 3 has 3.2 + 3
            // * 0.22 = 3.86.
            return baseHealth + Math.max(1, threatLevel) * healthPerThreatLevel;
        }
    }

    /**
     * Rows follow WeaponId order. The columns are role, cooldown, speed, damage, lifetime,
     * projectiles, spread, start, max, pickup, hit factor, crowd factor and boss factor; -1 ammo
     * marks the unlimited row.
     */
    private static final WeaponTuning[] WEAPONS = new WeaponTuning[] {
            // Infinite ammo: narrow spread, moderate cadence.
            weapon("infinite-ammo recovery precision", 0.240f, 12.4f, 1.20f, 0.76f, 1, 0.80f, -1, -1, 0, 0.780f, 0.82f, 0.85f),
            weapon("short-range sustained crowd clear", 0.075f, 13.8f, 0.720f, 0.72f, 1, 2.60f, 150, 240, 70, 0.620f, 1.10f, 0.95f),
            weapon("close-range multi-target burst", 0.480f, 11.4f, 1.050f, 0.62f, 3, 17.0f, 20, 80, 20, 0.720f, 1.28f, 0.88f),
            weapon("long-range elite precision", 0.120f, 10.2f, 1.800f, 1.04f, 1, 0.45f, 80, 140, 35, 0.740f, 0.92f, 1.18f),
            weapon("piercing line control", 0.340f, 0.0f, 3.200f, 0.0f, 0, 0.0f, 48, 120, 24, 0.820f, 1.42f, 0.98f),
            weapon("high-volume suppression", 0.045f, 15.2f, 0.560f, 0.82f, 1, 3.50f, 240, 400, 100, 0.550f, 1.15f, 1.30f),
            weapon("scarce anti-elite area burst", 0.850f, 8.8f, 13.000f, 1.80f, 1, 0.35f, 10, 20, 4, 0.680f, 1.38f, 1.10f)
    };

    /**
     * Rows follow EnemyId order. The columns are health, health per level, speed, contact damage,
     * threat cost, salvage and score.
     */
    private static final EnemyTuning[] ENEMIES = new EnemyTuning[] {
            enemy(3.20f, 0.220f, 1.00f, 1.00f, 1.00f, 0, 100),
            enemy(2.80f, 0.180f, 1.42f, 0.75f, 1.40f, 1, 120),
            enemy(5.50f, 0.360f, 0.78f, 1.35f, 2.10f, 1, 180),
            enemy(4.50f, 0.300f, 1.18f, 1.00f, 2.50f, 1, 240),
            enemy(28.0f, 1.600f, 1.65f, 1.60f, 8.00f, 4, 1000)
    };

    private GameBalance() {}
    public static WeaponTuning weapon(WeaponId id) { return WEAPONS[id.ordinal()]; }
    public static EnemyTuning enemy(EnemyId id) { return ENEMIES[id.ordinal()]; }

    /** Survival wave at which each weapon unlocks. */
    public static int survivalUnlockWave(WeaponId id) {
        // Unlock order differs from declaration order, since ROCKET comes before LASER. The
        // default branch only catches an enum constant that is added without a case here.
        switch (id) {
            case PISTOL: return 1;
            case SMG: return 2;
            case SHOTGUN: return 3;
            case RIFLE: return 4;
            case ROCKET: return 5;
            case LASER: return 6;
            case MINIGUN: return 7;
            default: throw new IllegalArgumentException("Unknown weapon " + id);
        }
    }

    /** Pickup appearance weight: scarcity of health dominates. */
    public static float healthSupplyWeight(float currentHealthFraction, float survivalAppearanceWeight) {
        // Out-of-range fractions are clamped first, so 1.3 behaves as full health and -0.2 as
        // empty.
        float hp = Math.max(0f, Math.min(1f, currentHealthFraction));
        float missing = 1f - hp;
        // At full health a medkit gets zero weight, whatever the survival weight is.
        if (missing <= 0f) return 0f;
        // Floor keeps medkits weighted even when the survival weight is low.
        return missing * Math.max(0.75f, survivalAppearanceWeight * 0.50f);
    }

    /** Counts how many upgrade thresholds the multiplier exceeds. */
    public static int combatUpgradeTierForMultiplier(int multiplier) {
        int tier = 0;
        int[] thresholds = new int[] { 4, 5, 11, 17, 20, 32, 40, 60, 80, 90, 100, 125, 150 };
        // The comparison is strict, so a multiplier of 20 passes 4, 5, 11 and 17 but not 20,
        // giving tier 4. The result ranges from 0 to 13.
        for (int threshold : thresholds) if (multiplier > threshold) tier++;
        return tier;
    }

    /**
     * The player can enter the next chapter at most two combat tiers above the
     * previous checkpoint, capped at tier 6.
     */
    public static int maxStoryCombatUpgradeTier(int previousCombatTier) {
        // A negative previous tier counts as 0. For example, previous tier 5 gives min(6, 7) = 6.
        return Math.min(6, Math.max(0, previousCombatTier) + 2);
    }

    /** Story mastery damage multiplier; tier 0 is neutral. */
    public static float storyWeaponDamageMultiplier(WeaponId id, int masteryTier) {
        // Tiers outside 0..6 are clamped first. For example, SMG at tier 6 gives 1 + 6 * 0.07 =
        // 1.42.
        int tier = boundedMasteryTier(masteryTier);
        switch (id) {
            case PISTOL: return 1f + tier * 0.040f;
            case SMG: return 1f + tier * 0.070f;
            case SHOTGUN: return 1f + tier * 0.050f;
            case RIFLE: return 1f + tier * 0.045f;
            case LASER: return 1f + tier * 0.060f;
            case MINIGUN: return 1f + tier * 0.100f;
            case ROCKET: return 1f + tier * 0.050f;
            default: throw new IllegalArgumentException("Unknown weapon " + id);
        }
    }

    /** Mastery shortens the cooldown per weapon, down to a per-weapon floor. */
    public static float storyWeaponCooldownMultiplier(WeaponId id, int masteryTier) {
        // The minigun at tier 6 reaches exactly its 0.76 floor, and the SMG at tier 6 gives 0.85.
        int tier = boundedMasteryTier(masteryTier);
        switch (id) {
            case PISTOL: return 1f;
            case SMG: return Math.max(0.84f, 1f - tier * 0.025f);
            case SHOTGUN: return Math.max(0.88f, 1f - tier * 0.020f);
            case RIFLE: return Math.max(0.90f, 1f - tier * 0.015f);
            case LASER: return Math.max(0.86f, 1f - tier * 0.025f);
            case MINIGUN: return Math.max(0.76f, 1f - tier * 0.040f);
            case ROCKET: return Math.max(0.90f, 1f - tier * 0.015f);
            default: throw new IllegalArgumentException("Unknown weapon " + id);
        }
    }

    public static int storyWeaponProjectileCount(WeaponId id, int masteryTier) {
        // Only the shotgun gains projectiles from mastery: 3 at tiers 0 to 1, 4 at tiers 2 to 4,
        // and 5 at tiers 5 to 6.
        int base = Math.max(1, weapon(id).projectileCount);
        if (id != WeaponId.SHOTGUN) return base;
        int bonus = 0;
        int tier = boundedMasteryTier(masteryTier);
        if (tier >= 2) bonus++;
        if (tier >= 5) bonus++;
        return base + bonus;
    }

    public static float storyExpectedDamagePerSecond(WeaponId id, int masteryTier) {
        WeaponTuning base = weapon(id);
        int shotSize = storyWeaponProjectileCount(id, masteryTier);
        float damageMultiplier = storyWeaponDamageMultiplier(id, masteryTier);
        float cooldownMultiplier = storyWeaponCooldownMultiplier(id, masteryTier);
        // SMG at tier 0 gives 0.72 * 0.62 / 0.075 = 5.952, the same as expectedDamagePerSecond. At
        // tier 6 it gives 0.4464 * 1.42 / (0.075 * 0.85), about 9.94.
        return base.damage * shotSize * damageMultiplier * base.expectedHitFactor
                / (base.cooldown * cooldownMultiplier);
    }

    public static float storyContextDamagePerSecond(WeaponId id, int masteryTier, boolean boss) {
        WeaponTuning base = weapon(id);
        // The boss flag only chooses which of the weapon's two context factors scales the story
        // DPS.
        return storyExpectedDamagePerSecond(id, masteryTier)
                * (boss ? base.bossContextFactor : base.crowdContextFactor);
    }

    public static int storyExpectedShotsToKill(WeaponId id, int masteryTier,
                                               EnemyId enemy, int enemyThreatLevel) {
        WeaponTuning base = weapon(id);
        // This is expected damage per shot from mastery, projectiles and hit factor; cooldown does
        // not enter into it.
        float expectedDamage = base.damage * storyWeaponProjectileCount(id, masteryTier)
                * storyWeaponDamageMultiplier(id, masteryTier) * base.expectedHitFactor;
        // The 0.001 floor prevents division by zero, and the result is never below 1. For example,
        // the pistol at tier 0 against a level-3 zombie does 0.936 per shot, and 3.86 / 0.936
        // rounds up to 5 shots.
        return Math.max(1, (int) Math.ceil(enemy(enemy).healthAt(enemyThreatLevel)
                / Math.max(0.001f, expectedDamage)));
    }

    /** Damage multiplier from level thresholds and combat tier. */
    public static float weaponDamageMultiplier(WeaponId id, int level, int tier) {
        // Level thresholds stack with tier scaling. The minigun doubles above level 137 and
        // quadruples above 207, and SMG, RIFLE and LASER at tier 3 get 1.24. The tier is not
        // clamped here.
        float multiplier = id == WeaponId.PISTOL && level > 4 ? 2f : 1f;
        if (id == WeaponId.SHOTGUN && level > 122) multiplier *= 2f;
        if (id == WeaponId.MINIGUN) multiplier *= level > 207 ? 4f : (level > 137 ? 2f : 1f);
        if (id == WeaponId.ROCKET && level > 300) multiplier *= 1.55f;
        if (id == WeaponId.SMG || id == WeaponId.RIFLE || id == WeaponId.LASER) multiplier *= (1f + tier * 0.08f);
        return multiplier;
    }

    public static float weaponCooldownMultiplier(WeaponId id, int level, int tier) {
        // Dividing a fixed time by the base cooldown makes the effective cooldown exactly 0.20s
        // for the shotgun (0.48 * 0.20 / 0.48), or 0.12s for the rocket.
        if (id == WeaponId.SHOTGUN && level > 47) return 0.20f / weapon(WeaponId.SHOTGUN).cooldown;
        if (id == WeaponId.ROCKET && level > 400) return 0.12f / weapon(WeaponId.ROCKET).cooldown;
        // The 0.70 floor first applies at tier 8, where 1 - 0.32 = 0.68; tier 7 gives 0.72.
        if (id == WeaponId.SMG || id == WeaponId.RIFLE || id == WeaponId.LASER) return Math.max(0.70f, 1f - tier * 0.04f);
        return 1f;
    }

    public static int shotgunBonusProjectiles(int level) {
        // Levels 16 to 92 give 1 extra projectile and levels above 92 give 2.
        return level > 92 ? 2 : (level > 15 ? 1 : 0);
    }

    public static int storyShotgunBonusProjectiles(int masteryTier) {
        // This is the mastery bonus over the base shotgun count. For example, tier 5 gives 5 - 3 =
        // 2.
        return storyWeaponProjectileCount(WeaponId.SHOTGUN, masteryTier)
                - Math.max(1, weapon(WeaponId.SHOTGUN).projectileCount);
    }

    private static int boundedMasteryTier(int masteryTier) {
        return Math.max(0, Math.min(6, masteryTier));
    }

    /**
     * Each rank equals survivalUnlockWave minus one.
     */
    private static int weaponProgressionRank(WeaponId id) {
        switch (id) {
            case PISTOL: return 0;
            case SMG: return 1;
            case SHOTGUN: return 2;
            case RIFLE: return 3;
            case ROCKET: return 4;
            case LASER: return 5;
            case MINIGUN: return 6;
            default: throw new IllegalArgumentException("Unknown weapon " + id);
        }
    }

    public static final class EncounterSpec {
        public final int zombies, runners, mummies, vampires, devils;
        private EncounterSpec(int zombies, int runners, int mummies, int vampires, int devils) {
            this.zombies = zombies; this.runners = runners; this.mummies = mummies;
            this.vampires = vampires; this.devils = devils;
        }
        /**
         * Counts are not validated, so a negative count lowers every total.
         */
        public int totalEnemies() { return zombies + runners + mummies + vampires + devils; }
        public float threatCost() {
            // An encounter of (3, 2, 0, 0, 1) costs 3 * 1.0 + 2 * 1.4 + 8.0 = 13.8 threat.
            return zombies * enemy(EnemyId.ZOMBIE).threatCost + runners * enemy(EnemyId.RUNNER).threatCost
                    + mummies * enemy(EnemyId.MUMMY).threatCost + vampires * enemy(EnemyId.VAMPIRE).threatCost
                    + devils * enemy(EnemyId.DEVIL).threatCost;
        }
        public int guaranteedSalvage() {
            // The same (3, 2, 0, 0, 1) encounter yields 0 + 2 + 4 = 6 salvage.
            return zombies * enemy(EnemyId.ZOMBIE).salvageYield + runners * enemy(EnemyId.RUNNER).salvageYield
                    + mummies * enemy(EnemyId.MUMMY).salvageYield + vampires * enemy(EnemyId.VAMPIRE).salvageYield
                    + devils * enemy(EnemyId.DEVIL).salvageYield;
        }
        public int count(EnemyId id) {
            switch (id) {
                case ZOMBIE: return zombies; case RUNNER: return runners; case MUMMY: return mummies;
                case VAMPIRE: return vampires; case DEVIL: return devils;
                default: throw new IllegalArgumentException("Unknown enemy " + id);
            }
        }
    }

    public static EncounterSpec encounter(int zombies, int runners, int mummies, int vampires, int devils) {
        return new EncounterSpec(zombies, runners, mummies, vampires, devils);
    }

    /**
     * This private overload shares the public lookup's name but takes the full row of values, and
     * it always fills in both context factors through the thirteen-argument constructor.
     */
    private static WeaponTuning weapon(String role, float cooldown, float speed, float damage, float lifetime,
                                      int projectiles, float spread, int start, int max, int pickup, float accuracy,
                                      float crowdContext, float bossContext) {
        return new WeaponTuning(role, cooldown, speed, damage, lifetime, projectiles, spread,
                start, max, pickup, accuracy, crowdContext, bossContext);
    }

    /**
     * It builds one row of ENEMIES, with arguments in the order the constructor stores them.
     */
    private static EnemyTuning enemy(float health, float healthStep, float speed, float contact,
                                     float threat, int salvage, int score) {
        return new EnemyTuning(health, healthStep, speed, contact, threat, salvage, score);
    }
}
