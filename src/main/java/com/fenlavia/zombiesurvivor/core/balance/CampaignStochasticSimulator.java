/*
 * Runs one randomized, reproducible playthrough of a campaign chapter for a given skill, weapon
 * preference and spending style, and reports it as a RunResult. simulate walks the chapter plan in
 * order: the opening encounter, each objective's waves with recovery windows, reward claims and
 * travel, then three boss stages. The run stops at the first fight that drops health to zero.
 * Every step reads and writes one private State. fightEncounter and fightBossStage turn weapon
 * spending, gadget choices and skill tables into time spent and damage taken. Combat draws come
 * from one SplittableRandom built from the caller's seed; gadget decisions, recovery pickups and
 * reward claim times each draw from their own generator derived from that seed, so identical
 * inputs give identical results.
 */
package com.fenlavia.zombiesurvivor.core.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SplittableRandom;

public final class CampaignStochasticSimulator {
    /**
     * DEATH results carry the objective and wave where health reached zero; COMPLETE results
     * report zero for both.
     */
    public enum Outcome { COMPLETE, DEATH }
    /**
     * Each preference changes how chooseWeapon ranks weapons through preferenceWeight, and how
     * often that preferred pick is taken over the top-DPS weapon.
     */
    public enum WeaponPreference { PRECISION, CROWD_CONTROL, HIGH_VOLUME }
    /**
     * Per-style thresholds that drive gadget use, paid crafting and ammo hoarding; the constructor
     * arguments follow the field order below.
     */
    public enum SpendingStyle {
        /**
         * CONSERVATIVE waits for higher threat, keeps 30% of each magazine and 18 salvage back,
         * and crafts in about a third of eligible fights; AGGRESSIVE keeps almost nothing back and
         * nearly always crafts.
         */
        CONSERVATIVE(5.5f, 18f, 0.30f, 18, 0.34f, 0.90f),
        BALANCED(5.0f, 11f, 0.16f, 8, 0.72f, 0.50f),
        AGGRESSIVE(4.0f, 5f, 0.04f, 0, 0.96f, 0.10f);

        /**
         * useGadgetIfNeeded skips any gadget in fights below this threat; boss stages lower it by
         * 2.
         */
        public final float freeUseThreatThreshold;
        /**
         * Threat needed before paid crafting is considered, also lowered by 2 in boss stages.
         */
        public final float craftThreatThreshold;
        /**
         * Fraction of each ammo weapon's maxAmmo that spendWeaponDamage won't fire outside boss
         * stages, rounded down to whole rounds.
         */
        public final float ammoReserveRatio;
        /**
         * Salvage that must remain after paying a craft cost; a gadget whose cost would dip below
         * it is skipped.
         */
        public final int salvageReserve;
        /**
         * Crafting goes ahead only when the gadget decision roll, in [0, 1), is at most this
         * value, so it acts as the chance of crafting in an eligible fight.
         */
        public final float craftWillingness;
        /**
         * Exponent on a gadget's cost, counted in fifths of salvage, when ranking crafts; 0
         * ignores cost and higher values favour cheap gadgets.
         */
        public final float costSensitivity;

        SpendingStyle(float freeUseThreatThreshold, float craftThreatThreshold,
                      float ammoReserveRatio, int salvageReserve, float craftWillingness,
                      float costSensitivity) {
            this.freeUseThreatThreshold = freeUseThreatThreshold;
            this.craftThreatThreshold = craftThreatThreshold;
            this.ammoReserveRatio = ammoReserveRatio;
            this.salvageReserve = salvageReserve;
            this.craftWillingness = craftWillingness;
            this.costSensitivity = costSensitivity;
        }
    }

    /**
     * Switches for the three systems that can be turned off to measure their effect; each preset
     * after DEFAULT disables exactly one of them.
     */
    public static final class SimulationOptions {
        public static final SimulationOptions DEFAULT = new SimulationOptions(true, true, true);
        public static final SimulationOptions NO_RECOVERY = new SimulationOptions(false, true, true);
        public static final SimulationOptions NO_PAID_CRAFTING = new SimulationOptions(true, false, true);
        public static final SimulationOptions NO_REWARD_CLAIM_TIME = new SimulationOptions(true, true, false);

        public final boolean recoveryEnabled;
        public final boolean paidCraftingEnabled;
        public final boolean rewardClaimTimingEnabled;

        /**
         * Leaves reward claim timing on, which the boolean simulate overload relies on.
         */
        public SimulationOptions(boolean recoveryEnabled, boolean paidCraftingEnabled) {
            this(recoveryEnabled, paidCraftingEnabled, true);
        }

        public SimulationOptions(boolean recoveryEnabled, boolean paidCraftingEnabled,
                                 boolean rewardClaimTimingEnabled) {
            this.recoveryEnabled = recoveryEnabled;
            this.paidCraftingEnabled = paidCraftingEnabled;
            this.rewardClaimTimingEnabled = rewardClaimTimingEnabled;
        }
    }

    /**
     * One player archetype: a skill profile combined with a weapon preference and a spending
     * style, none of which may be null.
     */
    public static final class RunProfile {
        public final CampaignBalanceSimulator.SkillProfile skill;
        public final WeaponPreference weaponPreference;
        public final SpendingStyle spendingStyle;

        public RunProfile(CampaignBalanceSimulator.SkillProfile skill,
                          WeaponPreference weaponPreference, SpendingStyle spendingStyle) {
            if (skill == null || weaponPreference == null || spendingStyle == null) {
                throw new IllegalArgumentException("Run profile fields are required");
            }
            this.skill = skill;
            this.weaponPreference = weaponPreference;
            this.spendingStyle = spendingStyle;
        }

        /**
         * Joins the three enum names with underscores; this is the profileId stored in results and
         * printed by describe.
         */
        public String id() {
            return skill.name() + "_" + weaponPreference.name()
                    + "_" + spendingStyle.name();
        }

        /**
         * Builds every combination, skill outermost and spending style innermost, so the list
         * holds the skill count times nine profiles; the returned list can't be modified.
         */
        public static List<RunProfile> allProfiles() {
            List<RunProfile> profiles = new ArrayList<>();
            for (CampaignBalanceSimulator.SkillProfile skill
                    : CampaignBalanceSimulator.SkillProfile.values()) {
                for (WeaponPreference weapon : WeaponPreference.values()) {
                    for (SpendingStyle style : SpendingStyle.values()) {
                        profiles.add(new RunProfile(skill, weapon, style));
                    }
                }
            }
            return Collections.unmodifiableList(profiles);
        }
    }

    /**
     * Snapshot of a run taken from State at the moment it ends; arrays are cloned so the result
     * doesn't share storage with the State.
     */
    public static final class RunResult {
        public final long seed;
        public final String profileId;
        public final int chapter;
        public final int startingSalvage;
        public final int startingWeaponMask;
        public final Outcome outcome;
        public final int deathObjective;
        public final int deathWave;
        public final int bossStageReached;
        public final boolean bossAttempted;
        public final float durationSeconds;
        public final float[] objectiveSeconds;
        public final float bossSeconds;
        public final float remainingHealth;
        public final float remainingAmmoRatio;
        public final int remainingSalvage;
        public final int salvageEarned;
        public final int salvageSpent;
        public final int recoveryCount;
        public final int recoveryWindowCount;
        public final int recoveryDropCount;
        public final int recoveryMissCount;
        public final float recoveryLeadSecondsTotal;
        public final float recoveryMinimumLeadSeconds;
        public final int rewardClaimWindowCount;
        public final int rewardCacheSpawnCount;
        public final int rewardCachePickupCount;
        public final int rewardClaimCompletionCount;
        public final float rewardClaimSecondsTotal;
        public final float rewardClaimSecondsMax;
        public final int missedCaches;
        public final int pistolFallbacks;
        public final int masteryReached;
        public final int[] weaponTriggers;
        public final float[] weaponDamage;
        public final int[] gadgetCrafts;
        public final int[] gadgetUses;
        public final int gadgetDecisionSkips;
        public final int gadgetReserveBlocks;
        public final int gadgetUnaffordable;
        public final int gadgetFreeUses;
        public final int gadgetPaidCrafts;
        public final int[] bossAttackOpportunities;
        public final int[] bossAttackHits;
        public final int plannedArrivalWaves;
        public final int arrivalLaneSwitches;
        public final int[] arrivalFamilyCounts;
        public final float arrivalPressureTotal;
        public final float arrivalDeploymentSeconds;
        public final int maxArrivalReservation;

        private RunResult(long seed, RunProfile profile, int chapterIndex, State state,
                          Outcome outcome, int deathObjective, int deathWave) {
            this.seed = seed;
            profileId = profile.id();
            // Stored 1-based, while chapterIndex is 0-based everywhere else in this class.
            chapter = chapterIndex + 1;
            startingSalvage = state.startingSalvage;
            startingWeaponMask = state.startingWeaponMask;
            this.outcome = outcome;
            this.deathObjective = deathObjective;
            this.deathWave = deathWave;
            bossStageReached = state.bossStageReached;
            bossAttempted = state.bossAttempted;
            durationSeconds = state.durationSeconds;
            objectiveSeconds = state.objectiveSeconds.clone();
            bossSeconds = state.bossSeconds;
            remainingHealth = Math.max(0f, state.health);
            remainingAmmoRatio = aggregateAmmoRatio(state);
            remainingSalvage = state.salvage;
            salvageEarned = state.salvageEarned;
            salvageSpent = state.salvageSpent;
            recoveryCount = state.recoveryCount;
            recoveryWindowCount = state.recoveryWindowCount;
            recoveryDropCount = state.recoveryDropCount;
            recoveryMissCount = state.recoveryMissCount;
            recoveryLeadSecondsTotal = state.recoveryLeadSecondsTotal;
            // State uses -1 to mean no window has run yet; a run with no recovery window reports 0
            // here.
            recoveryMinimumLeadSeconds = state.recoveryMinimumLeadSeconds < 0f
                    ? 0f : state.recoveryMinimumLeadSeconds;
            rewardClaimWindowCount = state.rewardClaimWindowCount;
            rewardCacheSpawnCount = state.rewardCacheSpawnCount;
            rewardCachePickupCount = state.rewardCachePickupCount;
            rewardClaimCompletionCount = state.rewardClaimCompletionCount;
            rewardClaimSecondsTotal = state.rewardClaimSecondsTotal;
            rewardClaimSecondsMax = state.rewardClaimSecondsMax;
            // Clamped at zero so more pickups than spawns can't give a negative count.
            missedCaches = Math.max(0,
                    rewardCacheSpawnCount - rewardCachePickupCount);
            pistolFallbacks = state.pistolFallbacks;
            masteryReached = state.masteryTier;
            weaponTriggers = state.weaponTriggers.clone();
            weaponDamage = state.weaponDamage.clone();
            gadgetCrafts = state.gadgetCrafts.clone();
            gadgetUses = state.gadgetUses.clone();
            gadgetDecisionSkips = state.gadgetDecisionSkips;
            gadgetReserveBlocks = state.gadgetReserveBlocks;
            gadgetUnaffordable = state.gadgetUnaffordable;
            gadgetFreeUses = state.gadgetFreeUses;
            gadgetPaidCrafts = state.gadgetPaidCrafts;
            bossAttackOpportunities = state.bossAttackOpportunities.clone();
            bossAttackHits = state.bossAttackHits.clone();
            plannedArrivalWaves = state.plannedArrivalWaves;
            arrivalLaneSwitches = state.arrivalLaneSwitches;
            arrivalFamilyCounts = state.arrivalFamilyCounts.clone();
            arrivalPressureTotal = state.arrivalPressureTotal;
            arrivalDeploymentSeconds = state.arrivalDeploymentSeconds;
            maxArrivalReservation = state.maxArrivalReservation;
        }

        /**
         * Counts each weapon that fired at least once, pistol fallbacks included.
         */
        public int distinctWeaponsUsed() {
            int count = 0;
            for (int uses : weaponTriggers) if (uses > 0) count++;
            return count;
        }

        public int totalGadgetUses() {
            int total = 0;
            for (int uses : gadgetUses) total += uses;
            return total;
        }

        public int totalGadgetCrafts() {
            int total = 0;
            for (int crafts : gadgetCrafts) total += crafts;
            return total;
        }

        /**
         * Indexed by enum ordinal, matching how State fills these arrays.
         */
        public int weaponTriggers(GameBalance.WeaponId weapon) {
            return weaponTriggers[weapon.ordinal()];
        }

        public float weaponDamage(GameBalance.WeaponId weapon) {
            return weaponDamage[weapon.ordinal()];
        }

        public float totalWeaponDamage() {
            float total = 0f;
            for (float damage : weaponDamage) total += damage;
            return total;
        }

        public int bossAttackOpportunities(CampaignBossPatterns.AttackFamily family) {
            return bossAttackOpportunities[family.ordinal()];
        }

        public int bossAttackHits(CampaignBossPatterns.AttackFamily family) {
            return bossAttackHits[family.ordinal()];
        }

        public int totalBossAttackOpportunities() {
            int total = 0;
            for (int count : bossAttackOpportunities) total += count;
            return total;
        }

        public int totalBossAttackHits() {
            int total = 0;
            for (int count : bossAttackHits) total += count;
            return total;
        }

        public int arrivalFamilyCount(CampaignArrivalPlans.ArrivalFamily family) {
            return arrivalFamilyCounts[family.ordinal()];
        }

        /**
         * With no recorded waves it reports 1, the neutral value for a multiplier.
         */
        public float averageArrivalPressure() {
            return plannedArrivalWaves <= 0 ? 1f
                    : arrivalPressureTotal / plannedArrivalWaves;
        }

        /**
         * Joins the compared fields with '|', so two runs with the same seed, profile, chapter and
         * options give equal strings. Scalar floats go in as raw bits so even the smallest
         * difference shows. startingSalvage, startingWeaponMask, bossAttempted and bossSeconds are
         * not part of it.
         */
        public String fingerprint() {
            return seed + "|" + profileId + "|" + chapter + "|" + outcome + "|"
                    + deathObjective + "|" + deathWave + "|" + bossStageReached + "|"
                    + bits(durationSeconds) + "|" + bits(remainingHealth) + "|"
                    + bits(remainingAmmoRatio) + "|" + remainingSalvage + "|"
                    + salvageEarned + "|" + salvageSpent + "|" + recoveryCount + "|"
                    + recoveryWindowCount + "|" + recoveryDropCount + "|"
                    + recoveryMissCount + "|" + bits(recoveryLeadSecondsTotal) + "|"
                    + bits(recoveryMinimumLeadSeconds) + "|"
                    + rewardClaimWindowCount + "|" + rewardCacheSpawnCount + "|"
                    + rewardCachePickupCount + "|" + rewardClaimCompletionCount + "|"
                    + bits(rewardClaimSecondsTotal) + "|" + bits(rewardClaimSecondsMax)
                    + "|" + missedCaches + "|"
                    + pistolFallbacks + "|" + masteryReached + "|"
                    + Arrays.toString(objectiveSeconds) + "|" + Arrays.toString(weaponTriggers)
                    + "|" + Arrays.toString(weaponDamage) + "|"
                    + Arrays.toString(gadgetCrafts) + "|" + Arrays.toString(gadgetUses)
                    + "|" + gadgetDecisionSkips + "|" + gadgetReserveBlocks + "|"
                    + gadgetUnaffordable + "|" + gadgetFreeUses + "|"
                    + gadgetPaidCrafts + "|"
                    + Arrays.toString(bossAttackOpportunities) + "|"
                    + Arrays.toString(bossAttackHits) + "|"
                    + plannedArrivalWaves + "|" + arrivalLaneSwitches + "|"
                    + Arrays.toString(arrivalFamilyCounts) + "|"
                    + bits(arrivalPressureTotal) + "|"
                    + bits(arrivalDeploymentSeconds) + "|"
                    + maxArrivalReservation;
        }

        /**
         * Float.floatToIntBits maps every NaN to one value, so NaN fields still compare equal
         * across runs.
         */
        private static int bits(float value) {
            return Float.floatToIntBits(value);
        }
    }

    /**
     * Salvage added when all three boss stages are cleared, kept within
     * CampaignBalance.MAX_SALVAGE.
     */
    private static final int BOSS_SALVAGE = 24;
    /**
     * Starting and maximum health; also the divisor that turns health into the ratio used for
     * recovery and supply weighting.
     */
    private static final float PLAYER_MAX_HEALTH = 100f;

    private CampaignStochasticSimulator() { }

    /**
     * Runs with every system enabled.
     */
    public static RunResult simulate(int chapterIndex, RunProfile profile, long seed) {
        return simulate(chapterIndex, profile, seed, SimulationOptions.DEFAULT);
    }

    /**
     * Reward claim timing stays on through the two-argument SimulationOptions constructor.
     */
    public static RunResult simulate(int chapterIndex, RunProfile profile,
                                     long seed, boolean recoveryEnabled) {
        return simulate(chapterIndex, profile, seed,
                new SimulationOptions(recoveryEnabled, true));
    }

    /**
     * Order matters at every fight: the arrival is recorded before it, salvage and supplies come
     * only after surviving it, and travel is added last, so a death never collects that
     * encounter's rewards.
     */
    public static RunResult simulate(int chapterIndex, RunProfile profile,
                                     long seed, SimulationOptions options) {
        if (profile == null) throw new IllegalArgumentException("profile required");
        if (options == null) throw new IllegalArgumentException("options required");
        CampaignBalance.ChapterPlan plan = CampaignBalance.chapter(chapterIndex);
        // Main combat stream; State seeds three more generators from the same seed.
        SplittableRandom random = new SplittableRandom(seed);
        State state = new State(plan, chapterIndex, seed);
        CampaignArrivalPlans.ArrivalPlan arrival =
                CampaignArrivalPlans.opening(chapterIndex);
        recordArrival(state, arrival, plan.openingEncounter.totalEnemies());
        applyCombat(state, fightEncounter(plan.openingEncounter, arrival,
                chapterIndex, -1, false, profile, state, random, options));
        // Death in the opening encounter reports objective 0 and wave 0, the same numbers a
        // completed run uses; only outcome tells them apart.
        if (state.health <= 0f) return result(seed, profile, chapterIndex, state, 0, 0);
        completeEncounter(plan.openingEncounter, profile, state, random);
        // Opening travel takes 0.65 of the skill's base travel time.
        state.durationSeconds += travelSeconds(profile, random, 0.65f);

        // plan.rewards is read with the same index and State keeps two objectiveSeconds slots, so
        // the plan must hold a reward for each objective and no more than two objectives.
        for (int objectiveIndex = 0; objectiveIndex < plan.objectives.length; objectiveIndex++) {
            CampaignBalance.ObjectivePlan objective = plan.objectives[objectiveIndex];
            float objectiveStart = state.durationSeconds;
            // Tracks whether the recovery window ran during the waves; if recoveryWaveIndex
            // matches no wave, the window runs once after the last wave instead.
            boolean recoveryHandled = false;
            for (int waveIndex = 0; waveIndex < objective.waveCount(); waveIndex++) {
                // Timed defense opens its recovery window before the chosen wave starts. With
                // recovery off the window is still counted but grants nothing.
                if (options.recoveryEnabled
                        && objective.mode == CampaignBalance.ObjectiveMode.TIMED_DEFENSE
                        && waveIndex == objective.recoveryWaveIndex) {
                    applyRecovery(objective, profile, state, true);
                    recoveryHandled = true;
                } else if (!options.recoveryEnabled
                        && objective.mode == CampaignBalance.ObjectiveMode.TIMED_DEFENSE
                        && waveIndex == objective.recoveryWaveIndex) {
                    applyRecovery(objective, profile, state, false);
                    recoveryHandled = true;
                }
                arrival = CampaignArrivalPlans.wave(chapterIndex,
                        objectiveIndex, waveIndex);
                recordArrival(state, arrival,
                        objective.waves[waveIndex].encounter.totalEnemies());
                applyCombat(state, fightEncounter(objective.waves[waveIndex].encounter,
                        arrival,
                        chapterIndex, objective.activeCap, false, profile, state,
                        random, options));
                // deathObjective and deathWave are 1-based here, so dying in the first wave of the
                // first objective reports 1/1.
                if (state.health <= 0f) {
                    state.objectiveSeconds[objectiveIndex] = state.durationSeconds - objectiveStart;
                    return result(seed, profile, chapterIndex, state, objectiveIndex + 1, waveIndex + 1);
                }
                completeEncounter(objective.waves[waveIndex].encounter, profile, state, random);
                // Clear-waves objectives open the window after the chosen wave is beaten, so
                // supplies from completeEncounter are collected first.
                if (options.recoveryEnabled
                        && objective.mode == CampaignBalance.ObjectiveMode.CLEAR_WAVES
                        && waveIndex == objective.recoveryWaveIndex) {
                    applyRecovery(objective, profile, state, true);
                    recoveryHandled = true;
                } else if (!options.recoveryEnabled
                        && objective.mode == CampaignBalance.ObjectiveMode.CLEAR_WAVES
                        && waveIndex == objective.recoveryWaveIndex) {
                    applyRecovery(objective, profile, state, false);
                    recoveryHandled = true;
                }
                // Intermission time goes only between clear-waves waves, never after the last.
                if (objective.mode == CampaignBalance.ObjectiveMode.CLEAR_WAVES
                        && waveIndex + 1 < objective.waveCount()) {
                    state.durationSeconds += objective.intermissionSeconds;
                }
            }
            if (!recoveryHandled) {
                applyRecovery(objective, profile, state, options.recoveryEnabled);
            }
            float actualDuration = state.durationSeconds - objectiveStart;
            // Timed defense can't finish early: if the waves took 70 s of a 90 s defense, 20 s are
            // added.
            if (objective.mode == CampaignBalance.ObjectiveMode.TIMED_DEFENSE
                    && actualDuration < objective.defenseDurationSeconds) {
                state.durationSeconds += objective.defenseDurationSeconds - actualDuration;
            }
            state.objectiveSeconds[objectiveIndex] = state.durationSeconds - objectiveStart;
            // The reward is claimed after the objective time is fixed, so claim time counts toward
            // the run but not toward the objective.
            collectReward(plan.rewards[objectiveIndex], profile, state,
                    options.rewardClaimTimingEnabled);
            // Travel after the first objective is 0.80 of the base; later objectives use the full
            // base, including the walk after the last objective to the boss.
            state.durationSeconds += travelSeconds(profile, random,
                    objectiveIndex == 0 ? 0.80f : 1.0f);
        }

        // bossAttempted stays false for runs that die before the boss.
        state.bossAttempted = true;
        float bossStart = state.durationSeconds;
        CampaignBalance.BossProfile boss = plan.boss;
        // The gadget is chosen before each stage and affects that stage only.
        for (int stage = 1; stage <= 3; stage++) {
            state.bossStageReached = stage;
            GadgetEffect gadget = useGadgetIfNeeded(bossStageThreat(boss, stage), true, profile, state, options);
            applyCombat(state, fightBossStage(boss, stage, chapterIndex, profile,
                    state, random, gadget));
            if (state.health <= 0f) {
                state.bossSeconds = state.durationSeconds - bossStart;
                // Boss deaths report objective 3 and the stage number as the wave.
                return result(seed, profile, chapterIndex, state, 3, stage);
            }
            // Adds exist only from stage 2, and their salvage and supply drops are gathered only
            // after the stage is survived.
            if (stage >= 2) {
                completeEncounter(boss.addsForStage(stage), profile, state, random);
            }
            // Two transitions in all, none after the final stage.
            if (stage < 3) state.durationSeconds += boss.transitionSeconds;
        }
        // salvageEarned counts the full 24 even when the cap clips what is kept.
        state.salvage = Math.min(CampaignBalance.MAX_SALVAGE, state.salvage + BOSS_SALVAGE);
        state.salvageEarned += BOSS_SALVAGE;
        state.bossSeconds = state.durationSeconds - bossStart;
        return new RunResult(seed, profile, chapterIndex, state,
                Outcome.COMPLETE, 0, 0);
    }

    private static RunResult result(long seed, RunProfile profile,
                                    int chapterIndex, State state,
                                    int objectiveIndex, int waveIndex) {
        return new RunResult(seed, profile, chapterIndex, state,
                Outcome.DEATH, objectiveIndex, waveIndex);
    }

    /**
     * Turns one encounter into seconds spent and damage taken. The gadget is picked first because
     * its offense shrinks the health the weapons must clear, which shortens the fight and so
     * lowers damage through the spend term as well.
     */
    private static CombatOutcome fightEncounter(GameBalance.EncounterSpec spec,
                                                CampaignArrivalPlans.ArrivalPlan arrivalPlan,
                                                int chapterIndex, int activeCap,
                                                boolean boss, RunProfile profile,
                                                State state, SplittableRandom random,
                                                SimulationOptions options) {
        float threat = CampaignBalanceSimulator.encounterThreat(spec);
        GadgetEffect gadget = useGadgetIfNeeded(threat, boss, profile, state, options);
        float health = CampaignBalanceSimulator.encounterHealth(spec, chapterIndex)
                * gadget.enemyHealthScale;
        float spend = spendWeaponDamage(health, spec.totalEnemies(), chapterIndex, boss,
                profile, state, random);
        // Enemies still deploying add time beyond the killing itself.
        spend += CampaignArrivalPressure.deploymentOverlapSeconds(
                arrivalPlan, spec.totalEnemies());
        // Opening fights pass -1 and get full exposure; otherwise 4 enemies against a cap of 8
        // give 0.5, and any count at or over the cap gives 1.
        float exposure = activeCap <= 0
                ? 1f : Math.min(1f, spec.totalEnemies() / (float) Math.max(1, activeCap));
        float vulnerability = vulnerability(profile.skill);
        // Damage grows with the square root of threat and with fight length: threat 16 and 20 s
        // give 4 × 1.46 = 5.84 before the skill, exposure, random, gadget and arrival factors.
        // Negative threat counts as 0.
        float damage = (float) Math.sqrt(Math.max(0f, threat))
                * (0.9f + spend * 0.028f) * vulnerability * exposure
                * boundedVariation(random, pressureSpread(profile.skill))
                * (1f - gadget.damageReduction)
                * CampaignArrivalPressure.multiplier(arrivalPlan, spec.totalEnemies());
        return new CombatOutcome(spend, damage);
    }

    /**
     * Adds one wave's arrival plan to the run totals; a missing plan or an empty encounter leaves
     * them untouched.
     */
    private static void recordArrival(State state,
                                      CampaignArrivalPlans.ArrivalPlan plan,
                                      int totalEnemies) {
        if (plan == null || totalEnemies <= 0) return;
        state.plannedArrivalWaves++;
        state.arrivalFamilyCounts[plan.family.ordinal()]++;
        state.arrivalLaneSwitches += plan.laneSwitches(totalEnemies);
        state.arrivalPressureTotal +=
                CampaignArrivalPressure.multiplier(plan, totalEnemies);
        state.arrivalDeploymentSeconds += plan.deploymentSpanSeconds(totalEnemies);
        // Keeps the largest encounter size seen so far.
        state.maxArrivalReservation =
                Math.max(state.maxArrivalReservation, totalEnemies);
    }

    /**
     * Models one boss stage: weapons must clear a share of boss health, raised when the boss is
     * mostly shielded, plus any adds, and the time that takes sets how many boss attacks come.
     */
    private static CombatOutcome fightBossStage(CampaignBalance.BossProfile boss,
                                                int stage,
                                                int chapterIndex, RunProfile profile,
                                                State state, SplittableRandom random,
                                                GadgetEffect gadget) {
        float exposureSeconds = boss.exposureSeconds(stage);
        // Fraction of each attack cycle the boss is exposed: 2 s exposed with a 6 s interval gives
        // 0.25, so the damage scale is 75% shielded and 25% exposed.
        float exposureFraction = exposureSeconds
                / Math.max(0.01f, boss.attackInterval(stage) + exposureSeconds);
        float vulnerableScale = boss.shieldedDamageScale
                * (1f - exposureFraction) + boss.exposedDamageScale * exposureFraction;
        // The stage shares 0.34 + 0.33 + 0.33 cover the whole boss health. The 0.05 floor stops a
        // near-zero scale from blowing up the effective health.
        float effectiveBossHealth = boss.health * (stage == 1 ? 0.34f : 0.33f)
                / Math.max(0.05f, vulnerableScale);
        GameBalance.EncounterSpec adds = stage >= 2 ? boss.addsForStage(stage) : null;
        // Adds count at 65% of their usual encounter health here.
        float addHealth = adds == null ? 0f
                : CampaignBalanceSimulator.encounterHealth(adds, chapterIndex) * 0.65f;
        int targets = 1 + (adds == null ? 0 : adds.totalEnemies());
        float spend = spendWeaponDamage((effectiveBossHealth + addHealth)
                * gadget.enemyHealthScale, targets,
                chapterIndex, true, profile, state, random);
        // One attack per full or partial interval of fight time, at least one: 20 s against a 6 s
        // interval gives 4 attacks.
        int attacks = Math.max(1, (int) Math.ceil(spend / boss.attackInterval(stage)));
        CampaignBossPatterns.AttackPlan attackPlan =
                CampaignBossPatterns.plan(chapterIndex, stage);
        float damage = 0f;
        // Each family in the stage plan gets a chance on each attack, and every chance is counted
        // as an opportunity whether it hits or not.
        for (int attack = 0; attack < attacks; attack++) {
            for (CampaignBossPatterns.AttackFamily family
                    : CampaignBossPatterns.AttackFamily.values()) {
                if (!attackPlan.hasFamily(family)) continue;
                state.bossAttackOpportunities[family.ordinal()]++;
                float chance = CampaignBossPressure.hitChance(
                        attackPlan, family, profile.skill, boss)
                        * boundedVariation(random, 0.18f);
                // Hit chance is held within [0, 0.75] after the random spread.
                chance = Math.max(0f, Math.min(0.75f, chance));
                if (random.nextDouble() < chance) {
                    state.bossAttackHits[family.ordinal()]++;
                    damage += CampaignBossPressure.hitDamage(
                            attackPlan, family, boss);
                }
            }
        }
        // Contact damage grows with time spent in the stage even when no attack hits.
        damage += spend * 0.075f * boss.contactDamageScale
                * vulnerability(profile.skill);
        if (adds != null && adds.totalEnemies() > 0) {
            damage += (float) Math.sqrt(adds.threatCost()) * (0.45f + spend * 0.015f)
                    * vulnerability(profile.skill) * boundedVariation(random,
                    pressureSpread(profile.skill));
        }
        // The gadget's reduction applies to all three damage sources together.
        return new CombatOutcome(spend, damage * (1f - gadget.damageReduction));
    }

    /**
     * Returns the seconds needed to deal the given health, spending ammo and recording triggers
     * and damage on State. Each pass picks a weapon, fires as many triggers as the remaining
     * health or the usable ammo allows, and repeats with what is left.
     */
    private static float spendWeaponDamage(float health, int targets, int chapterIndex,
                                           boolean boss, RunProfile profile,
                                           State state, SplittableRandom random) {
        float remaining = Math.max(0f, health);
        // Aiming at each target costs time before any shot is fired.
        float spend = targets * profile.skill.targetAcquisitionSeconds
                * boundedVariation(random, 0.30f);
        // Drawn once per call, so a whole fight shares one accuracy roll and one uptime roll;
        // novices get the wider spread.
        float executionVariation = boundedVariation(random,
                profile.skill == CampaignBalanceSimulator.SkillProfile.NOVICE
                        ? 0.34f : 0.22f);
        float uptime = boundedVariation(random,
                profile.skill == CampaignBalanceSimulator.SkillProfile.NOVICE
                        ? 0.28f : 0.18f);
        // At most 24 passes; any health still left after them is dropped and the fight ends
        // anyway.
        for (int guard = 0; remaining > 0.001f && guard < 24; guard++) {
            GameBalance.WeaponId weapon = chooseWeapon(chapterIndex, boss, profile, state, random);
            GameBalance.WeaponTuning tuning = GameBalance.weapon(weapon);
            int mastery = state.masteryTier;
            // Expected damage per trigger, floored at 0.05 so the trigger count stays finite.
            float payload = Math.max(0.05f, tuning.damage
                    * GameBalance.storyWeaponProjectileCount(weapon, mastery)
                    * GameBalance.storyWeaponDamageMultiplier(weapon, mastery)
                    * tuning.expectedHitFactor
                    * profile.skill.accuracyScale * executionVariation
                    * (boss ? tuning.bossContextFactor : tuning.crowdContextFactor));
            // Remaining health 100 with a payload of 12 needs ceil(8.33) = 9 triggers.
            int triggers = Math.max(1, (int) Math.ceil(remaining / payload));
            if (tuning.maxAmmo > 0) {
                // Boss stages may fire the whole magazine; otherwise a 60-round weapon under
                // CONSERVATIVE keeps floor(60 × 0.30) = 18 rounds back.
                int reserve = boss ? 0
                        : (int) Math.floor(tuning.maxAmmo * profile.spendingStyle.ammoReserveRatio);
                int available = Math.max(0, state.ammo[weapon.ordinal()] - reserve);
                triggers = Math.min(triggers, available);
                // When the reserve or an empty magazine leaves nothing to fire, this pass switches
                // to the pistol for all remaining health; the pistol payload leaves out the
                // projectile count.
                if (triggers <= 0) {
                    weapon = GameBalance.WeaponId.PISTOL;
                    tuning = GameBalance.weapon(weapon);
                    payload = tuning.damage
                            * GameBalance.storyWeaponDamageMultiplier(weapon, mastery)
                            * tuning.expectedHitFactor * profile.skill.accuracyScale
                            * executionVariation
                            * (boss ? tuning.bossContextFactor : tuning.crowdContextFactor);
                    triggers = Math.max(1, (int) Math.ceil(remaining / Math.max(0.05f, payload)));
                    state.pistolFallbacks++;
                }
            }
            if (tuning.maxAmmo > 0) state.ammo[weapon.ordinal()] -= triggers;
            state.weaponTriggers[weapon.ordinal()] += triggers;
            // Overkill isn't credited, so the damage recorded per call adds up to at most the
            // health requested.
            float payloadDealt = Math.min(remaining, payload * triggers);
            state.weaponDamage[weapon.ordinal()] += payloadDealt;
            remaining -= payloadDealt;
            // Uptime is floored at 0.15 so low rolls can't stretch a fight without bound; 10
            // triggers at a 0.5 s cooldown and 0.8 uptime take 6.25 s.
            float effectiveUptime = Math.max(0.15f,
                    (boss ? profile.skill.bossFocusUptime : profile.skill.combatUptime)
                            * uptime);
            spend += triggers * tuning.cooldown
                    * GameBalance.storyWeaponCooldownMultiplier(weapon, mastery)
                    / effectiveUptime;
        }
        // At least 0.1 s, even for a target with no health.
        return Math.max(0.1f, spend);
    }

    /**
     * Picks the weapon for one firing pass. Candidates are unlocked weapons that either use no
     * ammo or still have rounds. It returns either the top story-DPS weapon or the preferred
     * weapon, the one with the best DPS times affinity among candidates within 65% of the top DPS.
     */
    private static GameBalance.WeaponId chooseWeapon(int chapterIndex, boolean boss,
                                                    RunProfile profile, State state,
                                                    SplittableRandom random) {
        // This first pass only finds the top DPS, so the second pass can apply the 65% cutoff.
        float bestDps = 0f;
        for (GameBalance.WeaponId weapon : GameBalance.WeaponId.values()) {
            if (!state.unlockedWeapons[weapon.ordinal()]) continue;
            if (GameBalance.weapon(weapon).maxAmmo > 0
                    && state.ammo[weapon.ordinal()] <= 0) continue;
            bestDps = Math.max(bestDps, GameBalance.storyContextDamagePerSecond(
                    weapon, state.masteryTier, boss));
        }
        // Both start at the pistol, which is returned if no candidate qualifies.
        GameBalance.WeaponId best = GameBalance.WeaponId.PISTOL;
        GameBalance.WeaponId preferred = GameBalance.WeaponId.PISTOL;
        float bestScore = -1f;
        float preferredScore = -1f;
        for (GameBalance.WeaponId weapon : GameBalance.WeaponId.values()) {
            if (!state.unlockedWeapons[weapon.ordinal()]) continue;
            if (GameBalance.weapon(weapon).maxAmmo > 0
                    && state.ammo[weapon.ordinal()] <= 0) continue;
            float dps = GameBalance.storyContextDamagePerSecond(
                    weapon, state.masteryTier, boss);
            if (dps > bestScore) {
                bestScore = dps;
                best = weapon;
            }
            // With a top DPS of 50 the cutoff is 32.5, so a weapon at 30 can never be the
            // preferred pick, however high its affinity.
            if (dps + 0.001f < bestDps * 0.65f) continue;
            float affinity = preferenceWeight(profile.weaponPreference, weapon);
            float score = dps * affinity;
            if (score > preferredScore) {
                preferredScore = score;
                preferred = weapon;
            }
        }
        // These compare chapterIndex, which is 0-based, so chapterIndex == 4 here is the run reported
        // as chapter 5. Otherwise the preferred weapon is used about 40% of the time, and the
        // top-DPS weapon the rest.
        double preferredUse = profile.weaponPreference == WeaponPreference.HIGH_VOLUME
                ? (chapterIndex == 4 ? 0.64 : 0.40)
                : (profile.weaponPreference == WeaponPreference.CROWD_CONTROL
                ? (chapterIndex == 1 ? 0.64 : 0.40) : 0.38);
        // The roll comes from the main combat stream, once per firing pass.
        return random.nextDouble() < preferredUse ? preferred : best;
    }

    /**
     * Decides whether a fight gets a gadget. A charge already held is used first, and only when
     * none is held may salvage be spent on a craft. The effect returned scales enemy health by 1
     * minus the gadget's offense and cuts incoming damage by its defense.
     */
    private static GadgetEffect useGadgetIfNeeded(float threat, boolean boss,
                                                  RunProfile profile, State state,
                                                  SimulationOptions options) {
        SpendingStyle style = profile.spendingStyle;
        // Drawn before any early return, so the decision stream advances exactly once per call
        // whatever the outcome and later decisions stay aligned.
        double eligibilityRoll = state.gadgetDecisionRandom.nextDouble();
        float thresholdOffset = boss ? -2f : 0f;
        if (threat < style.freeUseThreatThreshold + thresholdOffset) {
            state.gadgetDecisionSkips++;
            return GadgetEffect.NONE;
        }
        CampaignBalance.GadgetId bestCharge = null;
        float bestValue = -1f;
        for (CampaignBalance.GadgetId gadget : CampaignBalance.GadgetId.values()) {
            if (!state.unlockedGadgets[gadget.ordinal()]
                    || state.gadgetCharges[gadget.ordinal()] <= 0) continue;
            // threatScale is the same for every gadget in one call, so the ranking comes from the
            // offense and defense weights alone.
            float value = immediateGadgetValue(gadget, boss, threat);
            // Ties keep the earlier gadget in enum order.
            if (value > bestValue) {
                bestValue = value;
                bestCharge = gadget;
            }
        }
        if (bestCharge != null) {
            state.gadgetCharges[bestCharge.ordinal()]--;
            state.gadgetUses[bestCharge.ordinal()]++;
            state.gadgetFreeUses++;
            return new GadgetEffect(1f - gadgetOffense(bestCharge),
                    gadgetDefense(bestCharge));
        }
        boolean anyAffordable = false;
        // A craft needs the option on, threat at or above the craft threshold and a roll at or
        // below the style's willingness.
        if (!options.paidCraftingEnabled
                || threat < style.craftThreatThreshold + thresholdOffset
                || eligibilityRoll > style.craftWillingness) {
            state.gadgetDecisionSkips++;
            return GadgetEffect.NONE;
        }
        CampaignBalance.GadgetId bestCraft = null;
        float bestScore = -1f;
        boolean reserveBlocked = false;
        for (CampaignBalance.GadgetId gadget : CampaignBalance.GadgetId.values()) {
            if (!state.unlockedGadgets[gadget.ordinal()]) continue;
            if (state.salvage >= gadget.craftCost) anyAffordable = true;
            // With 20 salvage, a cost of 10 and a reserve of 18, the gadget is affordable but
            // skipped, and counted as reserve-blocked.
            if (state.salvage - gadget.craftCost < style.salvageReserve) {
                if (state.salvage >= gadget.craftCost) reserveBlocked = true;
                continue;
            }
            // Cost in fifths of salvage, never below 1: a 20-salvage gadget under BALANCED (0.5)
            // has its value divided by 4^0.5 = 2.
            float cost = gadget.craftCost / 5f;
            float score = immediateGadgetValue(gadget, boss, threat)
                    / (float) Math.pow(Math.max(1f, cost), style.costSensitivity);
            if (score > bestScore) {
                bestScore = score;
                bestCraft = gadget;
            }
        }
        // Reserve-blocked takes priority over unaffordable when recording why nothing was crafted;
        // with no unlocked gadgets nothing counts as affordable, so the call is recorded as
        // unaffordable.
        if (bestCraft == null) {
            if (reserveBlocked) state.gadgetReserveBlocks++;
            else if (!anyAffordable) state.gadgetUnaffordable++;
            else state.gadgetDecisionSkips++;
            return GadgetEffect.NONE;
        }
        // The crafted gadget is used at once, not stored as a charge.
        state.salvage -= bestCraft.craftCost;
        state.salvageSpent += bestCraft.craftCost;
        state.gadgetCrafts[bestCraft.ordinal()]++;
        state.gadgetUses[bestCraft.ordinal()]++;
        state.gadgetPaidCrafts++;
        return new GadgetEffect(1f - gadgetOffense(bestCraft), gadgetDefense(bestCraft));
    }

    /**
     * Scores a gadget for one fight: boss stages weight defense higher, other fights offense, and
     * threat adds up to 12% at threat 30 or more. A SENTRY at threat 20 outside a boss scores
     * (0.176 + 0.18) × 1.08 ≈ 0.38.
     */
    private static float immediateGadgetValue(CampaignBalance.GadgetId gadget,
                                              boolean boss, float threat) {
        float offenseWeight = boss ? 0.95f : 1.10f;
        float defenseWeight = boss ? 1.25f : 1.0f;
        float threatScale = 1f + Math.min(30f, Math.max(0f, threat)) * 0.004f;
        return (gadgetOffense(gadget) * offenseWeight
                + gadgetDefense(gadget) * defenseWeight) * threatScale;
    }

    /**
     * Health is clamped at zero; callers check for death right after.
     */
    private static void applyCombat(State state, CombatOutcome combat) {
        state.durationSeconds += combat.seconds;
        state.health = Math.max(0f, state.health - combat.incomingDamage);
    }

    /**
     * Credits a survived encounter: guaranteed salvage, a chance at supply drops per kill, then
     * the kill count and mastery tier. A null spec grants nothing but still refreshes the mastery
     * tier.
     */
    private static void completeEncounter(GameBalance.EncounterSpec spec,
                                          RunProfile profile, State state,
                                          SplittableRandom random) {
        int salvage = spec == null ? 0 : spec.guaranteedSalvage();
        state.salvage = Math.min(CampaignBalance.MAX_SALVAGE, state.salvage + salvage);
        state.salvageEarned += salvage;
        int enemies = spec == null ? 0 : spec.totalEnemies();
        int ordinaryEnemies = Math.max(0, enemies - (spec == null ? 0 : spec.devils));
            // ordinaryKillCounter runs across the whole run and counts devils too, so milestones
            // fall at kills 2, 5, 10, 20, 30, then 45, 60, 75 and so on.
            for (int kill = 0; kill < enemies; kill++) {
                state.ordinaryKillCounter++;
                int counter = state.ordinaryKillCounter;
                // Supply drops come at fixed kill milestones and from every devil kill.
                boolean milestone = counter == 2 || counter == 5
                        || (counter >= 10 && counter < 40 && counter % 10 == 0)
                        || (counter >= 40 && counter % 15 == 0);
            // The last spec.devils kills of the encounter count as devil kills, and each of them
            // may drop supplies.
            boolean devilKill = kill >= ordinaryEnemies;
            // The collection roll is drawn only when a drop happens, since the && skips it
            // otherwise.
            if ((milestone || devilKill)
                    && random.nextDouble() <= supplyCollectionChance(profile.skill)) {
                collectWeightedSupply(state, random);
            }
        }
        state.kills += enemies;
        // Tier follows kills plus one and is capped at the chapter's maximum.
        state.masteryTier = Math.min(state.maxMasteryTier,
                GameBalance.combatUpgradeTierForMultiplier(state.kills + 1));
    }

    /**
     * Turns one collected drop into either a full heal or a full refill of one weapon, weighted by
     * what is missing. With health weight 0.4 and deficits 0.5 and 0.2, a pick of 0.75 passes
     * health, leaves 0.35 and refills the first weapon.
     */
    private static void collectWeightedSupply(State state, SplittableRandom random) {
        float ammoWeight = 0f;
        for (GameBalance.WeaponId weapon : GameBalance.WeaponId.values()) {
            GameBalance.WeaponTuning tuning = GameBalance.weapon(weapon);
            if (!state.unlockedWeapons[weapon.ordinal()] || tuning.maxAmmo <= 0) continue;
            // Each unlocked ammo weapon adds its empty fraction, so a half-full magazine adds 0.5.
            ammoWeight += 1f - state.ammo[weapon.ordinal()] / (float) tuning.maxAmmo;
        }
        float healthWeight = GameBalance.healthSupplyWeight(
                state.health / PLAYER_MAX_HEALTH, ammoWeight);
        float totalWeight = ammoWeight + healthWeight;
        // When almost nothing is missing no supply is granted.
        if (totalWeight <= 0.001f) return;
        float pick = (float) random.nextDouble(totalWeight);
        if (pick < healthWeight) {
            // A health drop restores to full rather than by a fixed amount.
            state.health = PLAYER_MAX_HEALTH;
            return;
        }
        pick -= healthWeight;
        for (GameBalance.WeaponId weapon : GameBalance.WeaponId.values()) {
            GameBalance.WeaponTuning tuning = GameBalance.weapon(weapon);
            if (!state.unlockedWeapons[weapon.ordinal()] || tuning.maxAmmo <= 0) continue;
            float deficit = 1f - state.ammo[weapon.ordinal()] / (float) tuning.maxAmmo;
            if (pick <= deficit) {
                state.ammo[weapon.ordinal()] = tuning.maxAmmo;
                return;
            }
            pick -= deficit;
        }
    }

    /**
     * Handles one recovery window. Window statistics are recorded even when recovery is disabled,
     * so runs with and without recovery report the same windows; only enabled runs can get a drop,
     * which the player may still fail to collect.
     */
    private static void applyRecovery(CampaignBalance.ObjectivePlan objective,
                                      RunProfile profile, State state, boolean enabled) {
        state.recoveryWindowCount++;
        state.recoveryLeadSecondsTotal += objective.recoveryLeadSeconds;
        // A negative minimum means no window has been recorded yet.
        if (state.recoveryMinimumLeadSeconds < 0f
                || objective.recoveryLeadSeconds < state.recoveryMinimumLeadSeconds) {
            state.recoveryMinimumLeadSeconds = objective.recoveryLeadSeconds;
        }
        if (!enabled) return;
        CampaignRecoveryPolicy.Decision decision = CampaignRecoveryPolicy.evaluate(
                true, false, state.health / PLAYER_MAX_HEALTH,
                aggregateAmmoRatio(state),
                objective.recoveryHealthRatio, objective.recoveryAmmoRatio);
        if (decision == CampaignRecoveryPolicy.Decision.NONE) return;
        state.recoveryDropCount++;
        // Uses its own generator, so missed pickups don't shift the combat draws.
        if (state.recoveryCollectionRandom.nextDouble() > recoveryCollectionChance(
                profile.skill, objective.recoveryLeadSeconds)) {
            state.recoveryMissCount++;
            return;
        }
        if (decision == CampaignRecoveryPolicy.Decision.HEALTH) {
            // A health recovery adds 35, capped at the maximum.
            state.health = Math.min(PLAYER_MAX_HEALTH,
                    state.health + 35f);
            state.recoveryCount++;
            return;
        }
        if (decision != CampaignRecoveryPolicy.Decision.AMMO) return;
        // An ammo recovery refills the single weapon with the largest empty fraction; if every
        // ammo weapon is full nothing is refilled and recoveryCount stays unchanged.
        GameBalance.WeaponId neediest = null;
        float worstDeficit = 0f;
        for (GameBalance.WeaponId weapon : GameBalance.WeaponId.values()) {
            GameBalance.WeaponTuning tuning = GameBalance.weapon(weapon);
            if (!state.unlockedWeapons[weapon.ordinal()] || tuning.maxAmmo <= 0) continue;
            float deficit = 1f - state.ammo[weapon.ordinal()] / (float) tuning.maxAmmo;
            if (deficit > worstDeficit) {
                worstDeficit = deficit;
                neediest = weapon;
            }
        }
        if (neediest != null) {
            state.ammo[neediest.ordinal()] = GameBalance.weapon(neediest).maxAmmo;
            state.recoveryCount++;
        }
    }

    /**
     * Claims an objective's reward: claim time, then weapon and gadget unlocks, salvage, health
     * and an ammo floor. Every spawned cache is counted as picked up.
     */
    private static void collectReward(CampaignBalance.RewardSpec reward,
                                      RunProfile profile, State state,
                                      boolean rewardClaimTimingEnabled) {
        int caches = reward.cacheCount();
        state.rewardClaimWindowCount++;
        state.rewardCacheSpawnCount += caches;
        // With claim timing off no time is added and the claim generator isn't drawn.
        float claimSeconds = rewardClaimTimingEnabled
                ? rewardClaimSeconds(profile.skill, caches, state.rewardClaimRandom)
                : 0f;
        state.durationSeconds += claimSeconds;
        state.rewardClaimSecondsTotal += claimSeconds;
        state.rewardClaimSecondsMax =
                Math.max(state.rewardClaimSecondsMax, claimSeconds);
        state.rewardCachePickupCount += caches;
        state.rewardClaimCompletionCount++;
        for (GameBalance.WeaponId weapon : reward.weapons) {
            state.unlockedWeapons[weapon.ordinal()] = true;
            GameBalance.WeaponTuning tuning = GameBalance.weapon(weapon);
            if (tuning.maxAmmo > 0) {
                // Unlocking raises ammo to the starting amount but never lowers a fuller magazine.
                state.ammo[weapon.ordinal()] = Math.max(
                        state.ammo[weapon.ordinal()], tuning.startAmmo);
            }
        }
        for (CampaignBalance.GadgetId gadget : reward.gadgets) {
            boolean alreadyOwned = state.unlockedGadgets[gadget.ordinal()];
            state.unlockedGadgets[gadget.ordinal()] = true;
            // Charges are granted only for a newly unlocked gadget; getting an owned one again
            // doesn't top it up.
            if (!alreadyOwned) state.gadgetCharges[gadget.ordinal()] = gadget.starterCharges;
        }
        // As elsewhere, kept salvage is capped but salvageEarned counts the full amount.
        state.salvage = Math.min(CampaignBalance.MAX_SALVAGE, state.salvage + reward.salvage);
        state.salvageEarned += reward.salvage;
        state.health = Math.min(PLAYER_MAX_HEALTH,
                state.health + reward.recoveryHealth);
        // Runs after the unlocks, so weapons gained from this reward also get the floor.
        if (reward.ammoRecoveryRatio > 0f) {
            for (GameBalance.WeaponId weapon : GameBalance.WeaponId.values()) {
                GameBalance.WeaponTuning tuning = GameBalance.weapon(weapon);
                if (!state.unlockedWeapons[weapon.ordinal()] || tuning.maxAmmo <= 0) continue;
                int floor = CampaignBalance.ammoRecoveryFloor(
                        tuning.maxAmmo, reward.ammoRecoveryRatio);
                state.ammo[weapon.ordinal()] = Math.max(
                        state.ammo[weapon.ordinal()], floor);
            }
        }
    }

    /**
     * Pools rounds across unlocked ammo weapons rather than averaging their ratios, so big
     * magazines weigh more: 30/60 and 10/10 give 40/70 ≈ 0.57, not 0.75. With no ammo weapons it
     * returns 1.
     */
    private static float aggregateAmmoRatio(State state) {
        int current = 0;
        int max = 0;
        for (GameBalance.WeaponId weapon : GameBalance.WeaponId.values()) {
            GameBalance.WeaponTuning tuning = GameBalance.weapon(weapon);
            if (!state.unlockedWeapons[weapon.ordinal()] || tuning.maxAmmo <= 0) continue;
            current += Math.max(0, state.ammo[weapon.ordinal()]);
            max += tuning.maxAmmo;
        }
        return max <= 0 ? 1f : Math.max(0f, Math.min(1f, current / (float) max));
    }

    /**
     * Stage 1 is 13; stages 2 and 3 are 16 and 19 plus the threat cost of that stage's adds.
     */
    private static float bossStageThreat(CampaignBalance.BossProfile boss, int stage) {
        return 10f + stage * 3f + (stage >= 2 ? boss.addsForStage(stage).threatCost() : 0f);
    }

    /**
     * Base walk time by skill, with EXPERT and any other skill at 6.5 s; STANDARD after the first
     * objective takes 9 × 0.80 = 7.2 s before the ±30% spread.
     */
    private static float travelSeconds(RunProfile profile, SplittableRandom random, float multiplier) {
        float base = profile.skill == CampaignBalanceSimulator.SkillProfile.NOVICE ? 13f
                : profile.skill == CampaignBalanceSimulator.SkillProfile.STANDARD ? 9f : 6.5f;
        return base * multiplier * boundedVariation(random, 0.30f);
    }

    /**
     * Multiplier on incoming damage by skill: novices take 1.18× and experts 0.65×.
     */
    private static float vulnerability(CampaignBalanceSimulator.SkillProfile skill) {
        switch (skill) {
            case NOVICE: return 1.18f;
            case STANDARD: return 0.88f;
            case EXPERT: return 0.65f;
            default: throw new IllegalArgumentException("Unknown skill " + skill);
        }
    }

    /**
     * Random spread applied to encounter damage; steadier skills vary less.
     */
    private static float pressureSpread(CampaignBalanceSimulator.SkillProfile skill) {
        return skill == CampaignBalanceSimulator.SkillProfile.NOVICE ? 0.58f
                : skill == CampaignBalanceSimulator.SkillProfile.STANDARD ? 0.42f : 0.30f;
    }

    /**
     * A fixed base plus time per cache, with ±18% spread: STANDARD with 3 caches takes 1.20 + 3 ×
     * 0.85 = 3.75 s before spread. Negative cache counts are treated as 0.
     */
    private static float rewardClaimSeconds(
            CampaignBalanceSimulator.SkillProfile skill, int caches,
            SplittableRandom random) {
        float base;
        float perCache;
        switch (skill) {
            case NOVICE:
                base = 1.80f;
                perCache = 1.25f;
                break;
            case STANDARD:
                base = 1.20f;
                perCache = 0.85f;
                break;
            case EXPERT:
                base = 0.80f;
                perCache = 0.60f;
                break;
            default:
                throw new IllegalArgumentException("Unknown skill " + skill);
        }
        return (base + Math.max(0, caches) * perCache)
                * boundedVariation(random, 0.18f);
    }

    /**
     * Chance to pick up each supply drop that appears.
     */
    private static float supplyCollectionChance(CampaignBalanceSimulator.SkillProfile skill) {
        switch (skill) {
            case NOVICE: return 0.82f;
            case STANDARD: return 0.90f;
            case EXPERT: return 0.95f;
            default: throw new IllegalArgumentException("Unknown skill " + skill);
        }
    }

    /**
     * Each second of warning, up to 4 s, adds 0.04 to the pickup chance, and the result is capped
     * at 0.98: a novice with 3 s gets 0.90, and an expert with 4 s would reach 1.04 but is held at
     * 0.98.
     */
    private static float recoveryCollectionChance(CampaignBalanceSimulator.SkillProfile skill,
                                                  float leadSeconds) {
        float base;
        switch (skill) {
            case NOVICE: base = 0.78f; break;
            case STANDARD: base = 0.84f; break;
            case EXPERT: base = 0.88f; break;
            default: throw new IllegalArgumentException("Unknown skill " + skill);
        }
        float boundedLead = Math.min(4f, Math.max(0f, leadSeconds));
        return Math.min(0.98f, base + boundedLead * 0.04f);
    }

    /**
     * Returns a factor around 1 from the sum of two uniform draws, which peaks at 1 and thins
     * toward the edges; spread 0.30 gives a factor in [0.70, 1.30). Spread is clamped to [0, 0.95]
     * so the factor stays positive. Each call takes exactly two draws, so adding or removing a
     * call shifts every later draw on that stream.
     */
    private static float boundedVariation(SplittableRandom random, float spread) {
        double half = Math.max(0.0, Math.min(0.95, spread));
        return (float) ((random.nextDouble() + random.nextDouble() - 1.0) * half + 1.0);
    }

    /**
     * Multiplier on a weapon's DPS when chooseWeapon ranks the preferred pick; weapons not listed
     * under a preference get that preference's fallback weight.
     */
    private static float preferenceWeight(WeaponPreference preference,
                                          GameBalance.WeaponId weapon) {
        switch (preference) {
            case PRECISION:
                switch (weapon) {
                    case PISTOL:
                        return 1.12f;
                    case RIFLE:
                        return 1.40f;
                    case SHOTGUN:
                        return 0.65f;
                    case LASER:
                        return 0.90f;
                    case ROCKET:
                        return 0.65f;
                    case MINIGUN:
                        return 0.65f;
                    default:
                        break;
                }
                return 0.85f;
            case CROWD_CONTROL:
                switch (weapon) {
                    case RIFLE:
                        return 0.55f;
                    case SHOTGUN:
                        return 1.75f;
                    case LASER:
                        return 1.45f;
                    case ROCKET:
                        return 1.25f;
                    case MINIGUN:
                        return 0.65f;
                    case SMG:
                        return 0.75f;
                    default:
                        break;
                }
                return 0.70f;
            case HIGH_VOLUME:
                switch (weapon) {
                    case MINIGUN:
                        return 1.80f;
                    case SMG:
                        return 2.00f;
                    case ROCKET:
                        return 0.55f;
                    case RIFLE:
                        return 0.68f;
                    case SHOTGUN:
                        return 0.60f;
                    default:
                        break;
                }
                return 0.70f;
            default:
                throw new IllegalArgumentException("Unknown preference " + preference);
        }
    }

    /**
     * Share of enemy health a gadget removes; GadgetEffect uses 1 minus this as the health scale,
     * so AIRSTRIKE leaves 70%.
     */
    private static float gadgetOffense(CampaignBalance.GadgetId gadget) {
        switch (gadget) {
            case GRENADE: return 0.18f;
            case SENTRY: return 0.16f;
            case ROCKET_TURRET: return 0.25f;
            case MORTAR: return 0.22f;
            case AIRSTRIKE: return 0.30f;
            case BARREL: return 0.08f;
            case BARRICADE: return 0.02f;
            default: throw new IllegalArgumentException("Unknown gadget " + gadget);
        }
    }

    /**
     * Fraction of incoming damage a gadget blocks in the fight where it is used.
     */
    private static float gadgetDefense(CampaignBalance.GadgetId gadget) {
        switch (gadget) {
            case BARRICADE: return 0.18f;
            case AIRSTRIKE: return 0.10f;
            case MORTAR: return 0.10f;
            case SENTRY: return 0.18f;
            case BARREL: return 0.04f;
            case GRENADE: return 0.06f;
            case ROCKET_TURRET: return 0.16f;
            default: throw new IllegalArgumentException("Unknown gadget " + gadget);
        }
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the default locale.
     */
    public static String describe(RunResult result) {
        return String.format(Locale.ROOT,
                "chapter=%d profile=%s seed=%d outcome=%s time=%.1f health=%.1f ammo=%.2f salvage=%d spent=%d recovery=%d weapons=%d bossStage=%d death=%d/%d",
                result.chapter, result.profileId, result.seed, result.outcome,
                result.durationSeconds, result.remainingHealth,
                result.remainingAmmoRatio, result.remainingSalvage,
                result.salvageSpent, result.recoveryCount,
                result.distinctWeaponsUsed(), result.bossStageReached,
                result.deathObjective, result.deathWave);
    }

    /**
     * Seconds a fight took and the damage it dealt to the player, applied together by applyCombat.
     */
    private static final class CombatOutcome {
        private final float seconds;
        private final float incomingDamage;

        private CombatOutcome(float seconds, float incomingDamage) {
            this.seconds = seconds;
            this.incomingDamage = incomingDamage;
        }
    }

    /**
     * NONE leaves enemy health unchanged and blocks no damage.
     */
    private static final class GadgetEffect {
        private static final GadgetEffect NONE = new GadgetEffect(1f, 0f);
        private final float enemyHealthScale;
        private final float damageReduction;

        private GadgetEffect(float enemyHealthScale, float damageReduction) {
            this.enemyHealthScale = enemyHealthScale;
            this.damageReduction = damageReduction;
        }
    }

    /**
     * Mutable run state shared by every step of simulate; the arrays are indexed by enum ordinal.
     */
    private static final class State {
        private final int startingWeaponMask;
        private final boolean[] unlockedWeapons =
                new boolean[GameBalance.WeaponId.values().length];
        private final boolean[] unlockedGadgets =
                new boolean[CampaignBalance.GadgetId.values().length];
        private final int[] ammo =
                new int[GameBalance.WeaponId.values().length];
        private final int[] gadgetCharges =
                new int[CampaignBalance.GadgetId.values().length];
        private final int[] weaponTriggers =
                new int[GameBalance.WeaponId.values().length];
        private final float[] weaponDamage =
                new float[GameBalance.WeaponId.values().length];
        private final int[] gadgetCrafts =
                new int[CampaignBalance.GadgetId.values().length];
        private final int[] gadgetUses =
                new int[CampaignBalance.GadgetId.values().length];
        private final int[] bossAttackOpportunities =
                new int[CampaignBossPatterns.AttackFamily.values().length];
        private final int[] bossAttackHits =
                new int[CampaignBossPatterns.AttackFamily.values().length];
        private final int[] arrivalFamilyCounts =
                new int[CampaignArrivalPlans.ArrivalFamily.values().length];
        /**
         * One slot per objective, filled when the objective ends or the run dies in it.
         */
        private final float[] objectiveSeconds = new float[2];
        private final int maxMasteryTier;
        private final SplittableRandom gadgetDecisionRandom;
        private final SplittableRandom recoveryCollectionRandom;
        private final SplittableRandom rewardClaimRandom;
        private float health = PLAYER_MAX_HEALTH;
        private float durationSeconds;
        private float bossSeconds;
        /**
         * -1 marks that no recovery window has run yet.
         */
        private float recoveryMinimumLeadSeconds = -1f;
        private int salvage;
        private final int startingSalvage;
        private int salvageEarned;
        private int salvageSpent;
        /**
         * Total kills, which set the mastery tier.
         */
        private int kills;
        /**
         * Counts every kill across the run, devils included, and drives the supply milestone
         * schedule.
         */
        private int ordinaryKillCounter;
        private int recoveryCount;
        private int recoveryWindowCount;
        private int recoveryDropCount;
        private int recoveryMissCount;
        private float recoveryLeadSecondsTotal;
        private int rewardClaimWindowCount;
        private int rewardCacheSpawnCount;
        private int rewardCachePickupCount;
        private int rewardClaimCompletionCount;
        private float rewardClaimSecondsTotal;
        private float rewardClaimSecondsMax;
        private int pistolFallbacks;
        /**
         * Current combat upgrade tier, read by the payload, cooldown and DPS formulas.
         */
        private int masteryTier;
        private int gadgetDecisionSkips;
        private int gadgetReserveBlocks;
        private int gadgetUnaffordable;
        private int gadgetFreeUses;
        private int gadgetPaidCrafts;
        private int plannedArrivalWaves;
        private int arrivalLaneSwitches;
        private float arrivalPressureTotal;
        private float arrivalDeploymentSeconds;
        private int maxArrivalReservation;
        private boolean bossAttempted;
        private int bossStageReached;

        private State(CampaignBalance.ChapterPlan plan, int chapterIndex, long seed) {
            // Each side generator is seeded from the run seed mixed with its own constant, giving
            // separate but reproducible streams.
            gadgetDecisionRandom = new SplittableRandom(seed ^ 0x9E3779B97F4A7C15L);
            recoveryCollectionRandom = new SplittableRandom(seed ^ 0xD1B54A32D192ED03L);
            rewardClaimRandom = new SplittableRandom(seed ^ 0x8CB92BA72F3D8DD7L);
            salvage = plan.startingSalvage;
            startingSalvage = salvage;
            maxMasteryTier = GameBalance.maxStoryCombatUpgradeTier(chapterIndex);
            // The pistol bit is always set, matching the pistol being unlocked below even when the
            // plan doesn't list it.
            int mask = 1 << GameBalance.WeaponId.PISTOL.ordinal();
            for (GameBalance.WeaponId weapon : plan.startingWeapons) {
                unlockedWeapons[weapon.ordinal()] = true;
                // Listed weapons start with their starting ammo, never negative.
                ammo[weapon.ordinal()] = Math.max(0, GameBalance.weapon(weapon).startAmmo);
                mask |= 1 << weapon.ordinal();
            }
            unlockedWeapons[GameBalance.WeaponId.PISTOL.ordinal()] = true;
            startingWeaponMask = mask;
            // Starting gadgets begin with their starter charges.
            for (CampaignBalance.GadgetId gadget : plan.startingGadgets) {
                unlockedGadgets[gadget.ordinal()] = true;
                gadgetCharges[gadget.ordinal()] = gadget.starterCharges;
            }
        }
    }
}
