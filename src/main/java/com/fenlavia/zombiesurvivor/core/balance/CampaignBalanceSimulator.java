/*
 * Computes deterministic balance metrics for campaign chapters from the static tuning tables. It
 * covers threat and health totals for encounters, objectives and chapters, guaranteed salvage
 * against a fixed gadget basket, weapon and gadget availability as objectives complete, and time
 * estimates for waves, objectives, ammo and boss kills. Availability feeds damage:
 * hasWeaponAfterObjectives filters weapons, bestContextDps takes the top scaled rate among them,
 * and that rate drives waveClearSeconds, objectiveDurationSeconds, timedDefenseThroughputRatio and
 * estimatedBossTtk. Every method is static and keeps no state between calls, so results depend
 * only on the arguments and the balance tables.
 */
package com.fenlavia.zombiesurvivor.core.balance;

import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance.GadgetId;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance.WeaponId;

/**
 * Pure, deterministic design metrics derived from {@link GameBalance} and
 * {@link CampaignBalance}.
 */
public final class CampaignBalanceSimulator {
    /**
     * Four player-skill knobs: accuracyScale multiplies weapon damage, combatUptime and
     * bossFocusUptime are the fractions of time spent firing during waves and boss fights, and
     * targetAcquisitionSeconds is charged once per enemy in waveClearSeconds; a novice firing at a
     * wave keeps 0.76 × 0.44 ≈ 0.33 of raw weapon DPS.
     */
    public enum SkillProfile {
        NOVICE(0.76f, 0.44f, 0.40f, 0.34f),
        STANDARD(1.00f, 0.58f, 0.52f, 0.18f),
        EXPERT(1.16f, 0.72f, 0.66f, 0.10f);

        public final float accuracyScale;
        public final float combatUptime;
        public final float bossFocusUptime;
        public final float targetAcquisitionSeconds;

        SkillProfile(float accuracyScale, float combatUptime,
                     float bossFocusUptime, float targetAcquisitionSeconds) {
            this.accuracyScale = accuracyScale;
            this.combatUptime = combatUptime;
            this.bossFocusUptime = bossFocusUptime;
            this.targetAcquisitionSeconds = targetAcquisitionSeconds;
        }
    }

    /** Weight of stage add health in the boss time-to-kill estimate. */
    private static final float ADD_HEALTH_TTK_WEIGHT = 0.65f;

    private CampaignBalanceSimulator() {
    }

    /**
     * A null encounter counts as zero threat, so callers can pass a wave's encounter without
     * checking it.
     */
    public static float encounterThreat(GameBalance.EncounterSpec encounter) {
        return encounter == null
                ? 0.0f : encounter.threatCost();
    }

    /**
     * Sums count × health at the chapter's story threat level over every enemy type; for example,
     * 3 enemies at 40 health plus 1 at 200 give 320, and a null encounter gives 0.
     */
    public static float encounterHealth(
            GameBalance.EncounterSpec encounter, int chapterIndex) {
        if (encounter == null) {
            return 0.0f;
        }
        int threatLevel = CampaignBalance
                .storyThreatLevel(chapterIndex);
        float health = 0.0f;
        for (GameBalance.EnemyId id
                : GameBalance.EnemyId.values()) {
            health += encounter.count(id)
                    * GameBalance.enemy(id)
                    .healthAt(threatLevel);
        }
        return health;
    }

    /**
     * Sum of the wave threats; the objective itself must be non-null because its waves are read
     * directly.
     */
    public static float objectiveThreat(
            CampaignBalance.ObjectivePlan objective) {
        float threat = 0.0f;
        for (CampaignBalance.WaveSpec wave
                : objective.waves) {
            threat += encounterThreat(wave.encounter);
        }
        return threat;
    }

    /**
     * Largest threat of any single wave, or 0 when the objective has no waves.
     */
    public static float peakWaveThreat(
            CampaignBalance.ObjectivePlan objective) {
        float peak = 0.0f;
        for (CampaignBalance.WaveSpec wave
                : objective.waves) {
            peak = Math.max(
                    peak, encounterThreat(wave.encounter));
        }
        return peak;
    }

    /**
     * Counts the opening encounter plus every objective wave; the boss and its adds are not
     * included.
     */
    public static float chapterPreBossThreat(
            int chapterIndex) {
        CampaignBalance.ChapterPlan chapter =
                CampaignBalance.chapter(chapterIndex);
        float threat = encounterThreat(
                chapter.openingEncounter);
        for (CampaignBalance.ObjectivePlan objective
                : chapter.objectives) {
            threat += objectiveThreat(objective);
        }
        return threat;
    }

    /** Starting salvage plus guaranteed encounter drops and objective reward salvage. */
    public static int chapterGuaranteedSalvage(
            int chapterIndex) {
        CampaignBalance.ChapterPlan chapter =
                CampaignBalance.chapter(chapterIndex);
        // The opening drop is counted once here, then every wave's guaranteed drop and every
        // reward's salvage; all rewards count, unlike hasWeaponAfterObjectives, which limits them
        // by completed objectives.
        int salvage = chapter.startingSalvage
                + chapter.openingEncounter
                .guaranteedSalvage();
        for (CampaignBalance.ObjectivePlan objective
                : chapter.objectives) {
            for (CampaignBalance.WaveSpec wave
                    : objective.waves) {
                salvage += wave.encounter
                        .guaranteedSalvage();
            }
        }
        for (CampaignBalance.RewardSpec reward
                : chapter.rewards) {
            salvage += reward.salvage;
        }
        return salvage;
    }

    /** The designed gadget spend for each chapter. */
    public static int plannedSpendBasket(
            int chapterIndex) {
        // Fixed per-chapter shopping list priced from craft costs; any index outside 0–4 throws,
        // and so does plannedSpendCoverage for the same index.
        switch (chapterIndex) {
            case 0:
                return gadgetCost(GadgetId.GRENADE) * 2
                        + gadgetCost(GadgetId.BARRICADE)
                        + gadgetCost(GadgetId.SENTRY);
            case 1:
                return gadgetCost(GadgetId.GRENADE) * 2
                        + gadgetCost(GadgetId.SENTRY)
                        + gadgetCost(GadgetId.MORTAR);
            case 2:
                return gadgetCost(GadgetId.GRENADE)
                        + gadgetCost(GadgetId.SENTRY)
                        + gadgetCost(GadgetId.MORTAR)
                        + gadgetCost(GadgetId.ROCKET_TURRET);
            case 3:
                return gadgetCost(GadgetId.GRENADE)
                        + gadgetCost(GadgetId.SENTRY)
                        + gadgetCost(GadgetId.ROCKET_TURRET)
                        + gadgetCost(GadgetId.AIRSTRIKE);
            case 4:
                return gadgetCost(GadgetId.GRENADE) * 2
                        + gadgetCost(GadgetId.SENTRY)
                        + gadgetCost(GadgetId.ROCKET_TURRET)
                        + gadgetCost(GadgetId.AIRSTRIKE);
            default:
                throw new IllegalArgumentException(
                        "Unknown chapter index "
                                + chapterIndex);
        }
    }

    /**
     * Values of 1.0 or more mean the guaranteed salvage covers the basket, e.g. 300 salvage over a
     * 240 basket gives 1.25.
     */
    public static float plannedSpendCoverage(
            int chapterIndex) {
        return chapterGuaranteedSalvage(chapterIndex)
                / (float) plannedSpendBasket(chapterIndex);
    }

    /** Repeated purchases of the costliest gadget available by the boss. */
    public static int premiumRepeatCapacity(
            int chapterIndex) {
        // Starting at 1 keeps the integer division below from dividing by zero when no gadget is
        // available, in which case the full salvage is returned; otherwise, for example, 500
        // salvage with a costliest gadget of 120 gives 4, with the remainder truncated.
        int premiumCost = 1;
        for (GadgetId id : GadgetId.values()) {
            if (hasGadgetByBoss(chapterIndex, id)) {
                premiumCost = Math.max(
                        premiumCost, gadgetCost(id));
            }
        }
        return chapterGuaranteedSalvage(chapterIndex)
                / premiumCost;
    }

    public static boolean hasWeaponByBoss(
            int chapterIndex, WeaponId id) {
        // The boss comes after every objective, so every reward up to the number of objectives is
        // counted as earned.
        return hasWeaponAfterObjectives(
                chapterIndex,
                CampaignBalance.chapter(chapterIndex)
                        .objectives.length,
                id);
    }

    public static boolean hasWeaponAfterObjectives(
            int chapterIndex, int completedObjectives,
            WeaponId id) {
        CampaignBalance.ChapterPlan chapter =
                CampaignBalance.chapter(chapterIndex);
        if (chapter.startsWith(id)) {
            return true;
        }
        // Reward i is treated as earned after objective i, and the count is clamped to
        // 0..rewards.length so the index stays in bounds; for example, 5 completed objectives with
        // 3 rewards checks rewards 0–2.
        int count = Math.min(
                Math.max(0, completedObjectives),
                chapter.rewards.length);
        for (int i = 0; i < count; i++) {
            for (WeaponId reward
                    : chapter.rewards[i].weapons) {
                if (reward == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike weapons, gadget availability scans every reward with no per-objective cut-off,
     * because the question is only what is owned by the boss.
     */
    public static boolean hasGadgetByBoss(
            int chapterIndex, GadgetId id) {
        CampaignBalance.ChapterPlan chapter =
                CampaignBalance.chapter(chapterIndex);
        if (chapter.startsWith(id)) {
            return true;
        }
        for (CampaignBalance.RewardSpec reward
                : chapter.rewards) {
            for (GadgetId granted : reward.gadgets) {
                if (granted == id) {
                    return true;
                }
            }
        }
        return false;
    }

    public static float weaponDps(
            WeaponId id, int combatTier,
            SkillProfile profile, boolean bossReady) {
        // Scales the story damage rate by accuracy; bossReady selects the boss context rate
        // instead of the wave rate.
        return GameBalance
                .storyContextDamagePerSecond(
                        id, combatTier, bossReady)
                * profile.accuracyScale;
    }

    public static float bestContextDps(
            int chapterIndex, int completedObjectives,
            SkillProfile profile, boolean bossReady) {
        // The upgrade tier is the chapter maximum whatever the objective progress, so only weapon
        // ownership changes with completedObjectives.
        int combatTier = GameBalance
                .maxStoryCombatUpgradeTier(
                        chapterIndex);
        // Stays 0 when no weapon is owned, which the time estimates turn into infinity.
        float best = 0.0f;
        for (WeaponId id : WeaponId.values()) {
            if (hasWeaponAfterObjectives(
                    chapterIndex, completedObjectives, id)) {
                best = Math.max(best, weaponDps(
                        id, combatTier, profile, bossReady));
            }
        }
        return best;
    }

    public static float bestBossReadyExpectedDps(
            int chapterIndex) {
        return bestContextDps(chapterIndex,
                CampaignBalance.chapter(chapterIndex)
                        .objectives.length,
                SkillProfile.STANDARD, true);
    }

    public static float waveClearSeconds(
            int chapterIndex, int completedObjectives,
            GameBalance.EncounterSpec encounter,
            SkillProfile profile) {
        // Wave clearing uses the non-boss rate scaled by combat uptime; a zero rate means the wave
        // can never be cleared.
        float dps = bestContextDps(chapterIndex,
                completedObjectives, profile, false)
                * profile.combatUptime;
        if (dps <= 0.0f) {
            return Float.POSITIVE_INFINITY;
        }
        // Clear time is health drain plus per-enemy acquisition; for example, 1200 health at 60
        // DPS is 20 s, and 10 enemies × 0.18 s adds 1.8 s for 21.8 s. The encounter must be
        // non-null here because totalEnemies is called on it.
        float drainSeconds = encounterHealth(
                encounter, chapterIndex) / dps;
        float acquisitionSeconds = encounter
                .totalEnemies()
                * profile.targetAcquisitionSeconds;
        return drainSeconds + acquisitionSeconds;
    }

    /**
     * Total in-level combat duration for an objective at this skill level.
     */
    public static float objectiveDurationSeconds(
            int chapterIndex, int objectiveIndex,
            SkillProfile profile) {
        CampaignBalance.ObjectivePlan objective =
                CampaignBalance.objective(
                        chapterIndex, objectiveIndex);
        // An unknown objective contributes no time.
        if (objective == null) {
            return 0.0f;
        }
        float combat = 0.0f;
        for (CampaignBalance.WaveSpec wave
                : objective.waves) {
            // The objective index is used as the completed-objective count, so objective k is
            // fought with the rewards of the first k objectives only.
            combat += waveClearSeconds(chapterIndex,
                    objectiveIndex, wave.encounter,
                    profile);
        }
        // A timed defense lasts at least its window and longer only if combat overruns it; other
        // modes add an intermission between waves, e.g. 3 waves of 20 s with 8 s intermissions
        // give 60 + 16 = 76 s.
        if (objective.mode == CampaignBalance
                .ObjectiveMode.TIMED_DEFENSE) {
            return Math.max(
                    objective.defenseDurationSeconds,
                    combat);
        }
        return combat + objective.intermissionSeconds
                * Math.max(0, objective.waveCount()
                        - 1);
    }

    /**
     * Shots the strongest available finite-ammo weapon needs to clear the
     * encounter's health.
     */
    public static float finiteAmmoDemand(
            int chapterIndex, int completedObjectives,
            GameBalance.EncounterSpec encounter,
            SkillProfile profile) {
        // Considers only owned weapons whose maxAmmo is not negative and keeps the highest
        // non-boss DPS; the strict > keeps the earliest enum constant on ties, and 0 is returned
        // when none qualifies.
        int combatTier = GameBalance
                .maxStoryCombatUpgradeTier(
                        chapterIndex);
        WeaponId bestFinite = null;
        float bestDps = 0.0f;
        for (WeaponId id : WeaponId.values()) {
            if (GameBalance.weapon(id).maxAmmo < 0
                    || !hasWeaponAfterObjectives(
                    chapterIndex, completedObjectives,
                    id)) {
                continue;
            }
            float dps = weaponDps(id, combatTier,
                    profile, false);
            if (dps > bestDps) {
                bestDps = dps;
                bestFinite = id;
            }
        }
        if (bestFinite == null) {
            return 0.0f;
        }
        GameBalance.WeaponTuning weapon =
                GameBalance.weapon(bestFinite);
        // Per-shot damage compounds base damage, projectile count, upgrade multiplier, hit and
        // crowd factors, and accuracy; for example, 20 × 6 pellets × 1.0 × 0.5 × 1.0 × 1.0 = 60,
        // so 1200 health needs 20 shots, and the 0.001 floor prevents division by zero.
        float effectiveDamagePerShot = weapon.damage
                * GameBalance.storyWeaponProjectileCount(
                        bestFinite, combatTier)
                * GameBalance.storyWeaponDamageMultiplier(
                        bestFinite, combatTier)
                * weapon.expectedHitFactor
                * weapon.crowdContextFactor
                * profile.accuracyScale;
        return encounterHealth(
                encounter, chapterIndex)
                / Math.max(0.001f, effectiveDamagePerShot);
    }

    /** Damage output over the defense window divided by the total health of its waves. */
    public static float timedDefenseThroughputRatio(
            int chapterIndex, int objectiveIndex,
            SkillProfile profile) {
        CampaignBalance.ObjectivePlan objective =
                CampaignBalance.objective(
                        chapterIndex, objectiveIndex);
        // Only timed-defense objectives have a defense window; every other mode, or a missing
        // objective, yields 0.
        if (objective == null
                || objective.mode != CampaignBalance
                .ObjectiveMode.TIMED_DEFENSE) {
            return 0.0f;
        }
        float total = 0.0f;
        for (CampaignBalance.WaveSpec wave
                : objective.waves) {
            total += encounterHealth(
                    wave.encounter, chapterIndex);
        }
        // Damage supply is the non-boss DPS × uptime × window; for example, 50 × 0.58 × 60 s =
        // 1740 against 1500 total health gives 1.16, and values above 1 mean the window holds
        // enough damage.
        float supply = bestContextDps(chapterIndex,
                objectiveIndex, profile, false)
                * profile.combatUptime
                * objective.defenseDurationSeconds;
        return supply / Math.max(0.001f, total);
    }

    public static float estimatedBossTtk(
            int chapterIndex) {
        return estimatedBossTtk(
                chapterIndex, SkillProfile.STANDARD);
    }

    public static float estimatedBossTtk(
            int chapterIndex, SkillProfile profile) {
        CampaignBalance.ChapterPlan chapter =
                CampaignBalance.chapter(chapterIndex);
        CampaignBalance.BossProfile boss =
                chapter.boss;
        float averageTakenScale = 0.0f;
        float addHealth = 0.0f;
        // Averages three phases: the exposed fraction is exposure / (attack interval + exposure),
        // blending the shielded and exposed damage scales; for example, 4 s exposed and 6 s
        // interval gives 0.4, and with scales 0.25 and 1.0 that is 0.6 × 0.25 + 0.4 = 0.55. Adds
        // are counted from phases 2 and 3 only.
        for (int phase = 1; phase <= 3; phase++) {
            float exposed = boss
                    .exposureSeconds(phase);
            float exposedFraction = exposed
                    / (boss.attackInterval(phase)
                    + exposed);
            averageTakenScale += (1.0f
                    - exposedFraction)
                    * boss.shieldedDamageScale
                    + exposedFraction
                    * boss.exposedDamageScale;
            if (phase >= 2) {
                addHealth += encounterHealth(
                        boss.addsForStage(phase),
                        chapterIndex);
            }
        }
        averageTakenScale /= 3.0f;
        // Boss damage uses the boss-context rate with all objectives done, reduced by the average
        // damage-taken scale and the boss focus uptime.
        float dps = bestContextDps(chapterIndex,
                chapter.objectives.length, profile,
                true) * averageTakenScale
                * profile.bossFocusUptime;
        if (dps <= 0.0f) {
            return Float.POSITIVE_INFINITY;
        }
        // Kill time is boss health plus weighted add health over the effective rate, plus two
        // transitions for the two phase changes between three phases.
        return (boss.health
                + addHealth * ADD_HEALTH_TTK_WEIGHT)
                / dps
                + boss.transitionSeconds * 2.0f;
    }

    /** Story health of an enemy relative to its base health. */
    public static float ordinaryEnemyHealthScale(
            int chapterIndex,
            GameBalance.EnemyId id) {
        GameBalance.EnemyTuning enemy =
                GameBalance.enemy(id);
        int threat = CampaignBalance
                .storyThreatLevel(chapterIndex);
        // The result is a ratio, e.g. 1.5 when health at the chapter's threat level is half again
        // the base health.
        return enemy.healthAt(threat) / enemy.baseHealth;
    }

    private static int gadgetCost(GadgetId id) {
        return id.craftCost;
    }
}
