/*
 * Collects statistics for one campaign run between start and finish, then writes them once as a
 * flat JSON object. start resets every counter, map and timing slot and opens recording. Every
 * record, objective and boss method does nothing unless a run has been started and not yet
 * finished, so calls made before start or after finish are dropped. finish closes the run and
 * builds the JSON with a fixed key order, turning negative and non-finite numbers into zero.
 * Enum-keyed maps are written in declaration order. A later start is needed to record again.
 */
package com.fenlavia.zombiesurvivor.core.balance;

import java.util.Arrays;
import java.util.Locale;

/**
 * Bounded per-run campaign telemetry.
 *
 * <p>The payload has a fixed schema of counters, timings and enum-keyed maps; keys are always
 * internal enum names.</p>
 */
public final class CampaignRunTelemetry {
    /**
     * Both constants are written verbatim as the first two JSON fields of every payload that
     * finish returns.
     */
    public static final int SCHEMA_VERSION = 2;
    public static final String BALANCE_REVISION = "campaign-public-launch-r10";

    public enum CacheType { WEAPON, GADGET, SALVAGE }
    public enum Outcome { COMPLETE, DEATH }

    /**
     * start sets active and finish sets finalized; recording() needs active and not finalized, so
     * after finish every recorder ignores input until the next start clears finalized.
     */
    private boolean active;
    private boolean formal;
    private boolean finalized;
    /**
     * One-based chapter number derived in start; negative indexes fold to chapter 1.
     */
    private int chapter;
    /**
     * Per-weapon arrays are indexed by enum ordinal and sized from the same enum that finish uses
     * as map keys, so keys[i] always pairs with values[i].
     */
    private final int[] shots = new int[GameBalance.WeaponId.values().length];
    private final int[] hits = new int[GameBalance.WeaponId.values().length];
    private final float[] weaponDamage = new float[GameBalance.WeaponId.values().length];
    private final int[] kills = new int[GameBalance.EnemyId.values().length];
    private final int[] gadgetCrafts = new int[CampaignBalance.GadgetId.values().length];
    private final int[] gadgetUses = new int[CampaignBalance.GadgetId.values().length];
    private final int[] cachePickups = new int[CacheType.values().length];
    /**
     * Two slots, matching validObjective's accepted indexes 0 and 1; -1 marks a slot not yet
     * reached and is written as 0.000 in the JSON.
     */
    private final float[] objectiveStartedAt = {-1f, -1f};
    private final float[] objectiveSeconds = {-1f, -1f};
    /**
     * Slot 0 is shared by bossStarted and stage 1 in bossStageReached; whichever arrives first
     * fills it.
     */
    private final float[] bossStageReachedAt = {-1f, -1f, -1f};
    private float bossStartedAt = -1f;
    private int bossKills;
    private float damageTaken;
    private int salvageEarned;
    private int salvageSpent;
    private int criticalSupplies;
    private int criticalSupplyPickups;
    private int recoveryWindowEvents;
    private int recoveryWaveEvents;
    private int recoveryUncuedWaveEvents;
    /**
     * -1 means no cued recovery wave has been seen yet; finish writes max(0, value), so a run with
     * none reports 0.000.
     */
    private float recoveryMinimumLeadSeconds;
    private int rewardClaimWindows;
    private int rewardCacheSpawns;
    private int rewardCachePickups;
    private int rewardClaimCompletions;
    private float rewardClaimSecondsTotal;
    private float rewardClaimSecondsMax;
    private int masteryReached;
    private final int[] arrivalFamilyCounts = new int[CampaignArrivalPlans.ArrivalFamily.values().length];
    private int arrivalWaves;
    private int arrivalLaneSwitches;
    private int maxReservedArrivals;
    private int arrivalCueGroups;
    private int arrivalReleaseGroups;
    private int arrivalUncuedReleaseGroups;
    /**
     * Same -1 sentinel scheme as recoveryMinimumLeadSeconds, applied to cued arrival releases.
     */
    private float arrivalMinimumCueLeadSeconds;

    /**
     * Calling start during a run discards everything recorded so far; the scalar resets below must
     * cover every field that clearArrays does not.
     */
    public void start(int chapterIndex, boolean formalRun) {
        clearArrays();
        active = true;
        formal = formalRun;
        finalized = false;
        // Index 0 becomes chapter 1, index 3 becomes 4, and index -2 is clamped to 0 and also
        // becomes 1.
        chapter = Math.max(0, chapterIndex) + 1;
        bossStartedAt = -1f;
        bossKills = 0;
        damageTaken = 0f;
        salvageEarned = 0;
        salvageSpent = 0;
        criticalSupplies = 0;
        criticalSupplyPickups = 0;
        recoveryWindowEvents = 0;
        recoveryWaveEvents = 0;
        recoveryUncuedWaveEvents = 0;
        recoveryMinimumLeadSeconds = -1f;
        rewardClaimWindows = 0;
        rewardCacheSpawns = 0;
        rewardCachePickups = 0;
        rewardClaimCompletions = 0;
        rewardClaimSecondsTotal = 0f;
        rewardClaimSecondsMax = 0f;
        masteryReached = 0;
        arrivalWaves = 0;
        arrivalLaneSwitches = 0;
        maxReservedArrivals = 0;
        arrivalCueGroups = 0;
        arrivalReleaseGroups = 0;
        arrivalUncuedReleaseGroups = 0;
        arrivalMinimumCueLeadSeconds = -1f;
    }

    /**
     * The formal flag can only change while recording, so the value a finished payload reported
     * stays fixed.
     */
    public void setFormal(boolean formalRun) {
        if (active && !finalized) formal = formalRun;
    }

    public void recordShot(GameBalance.WeaponId weapon) {
        if (recording() && weapon != null) shots[weapon.ordinal()]++;
    }

    public void recordHit(GameBalance.WeaponId weapon, float damage) {
        // A non-positive damage value records neither a hit nor damage, so hits counts only hits
        // that dealt damage.
        if (!recording() || weapon == null || damage <= 0f) return;
        hits[weapon.ordinal()]++;
        weaponDamage[weapon.ordinal()] += damage;
    }

    public void recordKill(GameBalance.EnemyId enemy) {
        if (recording() && enemy != null) kills[enemy.ordinal()]++;
    }

    public void recordBossKill() {
        if (recording()) bossKills++;
    }

    public void recordDamageTaken(float amount) {
        if (recording() && amount > 0f) damageTaken += amount;
    }

    public void recordSalvageEarned(int amount) {
        if (recording() && amount > 0) salvageEarned += amount;
    }

    public void recordSalvageSpent(int amount) {
        if (recording() && amount > 0) salvageSpent += amount;
    }

    public void recordGadgetCraft(CampaignBalance.GadgetId gadget) {
        if (recording() && gadget != null) gadgetCrafts[gadget.ordinal()]++;
    }

    public void recordGadgetUse(CampaignBalance.GadgetId gadget) {
        if (recording() && gadget != null) gadgetUses[gadget.ordinal()]++;
    }

    public void recordCachePickup(CacheType type) {
        if (recording() && type != null) cachePickups[type.ordinal()]++;
    }

    public void recordCriticalSupply() {
        if (recording()) criticalSupplies++;
    }

    public void recordCriticalSupplyPickup() {
        if (recording()) criticalSupplyPickups++;
    }

    public void recordRecoveryWindow() {
        if (recording()) recoveryWindowEvents++;
    }

    /**
     * Records a wave released after recovery. For cued waves the smallest measured cue lead is
     * kept; uncued waves are counted separately.
     */
    public void recordRecoveryWave(boolean cued, float leadSeconds) {
        if (!recording()) return;
        recoveryWaveEvents++;
        if (!cued) {
            recoveryUncuedWaveEvents++;
            return;
        }
        // A negative or non-finite lead counts as 0, e.g. cued leads 1.2, 0.8 and -3 leave a
        // minimum of 0.
        float actual = nonNegative(leadSeconds);
        // The first cued wave replaces the -1 sentinel; later ones only lower the minimum.
        if (recoveryMinimumLeadSeconds < 0f || actual < recoveryMinimumLeadSeconds) {
            recoveryMinimumLeadSeconds = actual;
        }
    }

    public void recordRewardClaimWindow(int cacheCount) {
        // A window with zero or negative caches is not counted at all, so windows and spawns stay
        // consistent.
        if (!recording() || cacheCount <= 0) return;
        rewardClaimWindows++;
        rewardCacheSpawns += cacheCount;
    }

    public void recordRewardClaimPickup() {
        if (recording()) rewardCachePickups++;
    }

    public void recordRewardClaimCompleted(float seconds) {
        if (!recording()) return;
        // Completions 3.0 s and then 5.5 s give a total of 8.5 and a maximum of 5.5; a negative
        // duration adds 0.
        float duration = nonNegative(seconds);
        rewardClaimCompletions++;
        rewardClaimSecondsTotal += duration;
        rewardClaimSecondsMax = Math.max(rewardClaimSecondsMax, duration);
    }

    public void recordMastery(int mastery) {
        // Only the highest mastery seen is kept, and a negative value counts as 0.
        if (recording()) masteryReached = Math.max(masteryReached, Math.max(0, mastery));
    }

    /** Stores only enum family counts, lane switches and the largest reserved arrival count. */
    public void recordArrivalPlan(CampaignArrivalPlans.ArrivalPlan plan,
                                  int spawnCount,
                                  int maximumReserved) {
        if (!recording() || plan == null) return;
        arrivalWaves++;
        // Each recorded plan adds one to its family's count; lane switches are computed by the
        // plan from the spawn count, which is clamped to at least 0.
        arrivalFamilyCounts[plan.family.ordinal()]++;
        arrivalLaneSwitches += plan.laneSwitches(Math.max(0, spawnCount));
        maxReservedArrivals = Math.max(maxReservedArrivals, Math.max(0, maximumReserved));
    }

    public void recordArrivalWarning() {
        if (recording()) arrivalCueGroups++;
    }

    public void recordArrivalRelease(boolean cued, float measuredLeadSeconds) {
        if (!recording()) return;
        arrivalReleaseGroups++;
        // Cued releases update the minimum cue lead the same way recordRecoveryWave does, while
        // uncued releases are counted separately.
        if (cued) {
            float lead = nonNegative(measuredLeadSeconds);
            if (arrivalMinimumCueLeadSeconds < 0f || lead < arrivalMinimumCueLeadSeconds) {
                arrivalMinimumCueLeadSeconds = lead;
            }
        } else {
            arrivalUncuedReleaseGroups++;
        }
    }

    public void objectiveStarted(int objective, float chapterSeconds) {
        // Only the first start of each objective is kept, so a repeated start cannot shorten the
        // measured time; indexes other than 0 and 1 are ignored.
        if (recording() && validObjective(objective) && objectiveStartedAt[objective] < 0f) {
            objectiveStartedAt[objective] = nonNegative(chapterSeconds);
        }
    }

    public void objectiveCompleted(int objective, float chapterSeconds) {
        if (!recording() || !validObjective(objective)) return;
        // Completing an objective that never started measures from chapter time 0, e.g. start 40
        // and completion 95 gives 55, while no start gives 95. A repeated completion overwrites
        // the earlier value.
        float start = objectiveStartedAt[objective] >= 0f ? objectiveStartedAt[objective] : 0f;
        objectiveSeconds[objective] = Math.max(0f, nonNegative(chapterSeconds) - start);
    }

    public void bossStarted(float chapterSeconds) {
        // Only the first boss start counts; it also seeds stage slot 0, so a later
        // bossStageReached(1) leaves that slot unchanged.
        if (recording() && bossStartedAt < 0f) {
            bossStartedAt = nonNegative(chapterSeconds);
            bossStageReachedAt[0] = bossStartedAt;
        }
    }

    public void bossStageReached(int stage, float chapterSeconds) {
        // Stages 1 to 3 map to slots 0 to 2, and only the first time each stage is reached is
        // kept.
        if (recording() && stage >= 1 && stage <= 3 && bossStageReachedAt[stage - 1] < 0f) {
            bossStageReachedAt[stage - 1] = nonNegative(chapterSeconds);
        }
    }

    /**
     * Finalizes the run and returns a compact JSON object, or null if not recording or the outcome
     * is null.
     */
    public String finish(Outcome outcome,
                         float chapterSeconds,
                         int currentObjective,
                         int bossPhase,
                         float remainingHealth,
                         float remainingAmmoFraction,
                         int remainingSalvage) {
        // A null outcome returns without finalizing, so the run stays open and can still be
        // finished later.
        if (!recording() || outcome == null) return null;
        // The run is finalized before the JSON is built, so any later recorder call is ignored and
        // a second finish returns null.
        finalized = true;
        float duration = nonNegative(chapterSeconds);
        // With a duration of 300 and a boss start at 240 this gives 60; if no boss was started it
        // is 0.
        float bossSeconds = bossStartedAt < 0f ? 0f : Math.max(0f, duration - bossStartedAt);
        StringBuilder json = new StringBuilder(1024);
        json.append("{\"schema_version\":").append(SCHEMA_VERSION);
        json.append(",\"balance_revision\":\"").append(BALANCE_REVISION).append('"');
        json.append(",\"formal\":").append(formal);
        // Locale.ROOT keeps the lowercased outcome at "complete" or "death" whatever the default
        // locale.
        json.append(",\"outcome\":\"").append(outcome.name().toLowerCase(Locale.ROOT)).append('"');
        json.append(",\"chapter\":").append(chapter);
        json.append(",\"duration_seconds\":"); appendFloat(json, duration);
        json.append(",\"current_objective\":").append(Math.max(0, currentObjective));
        json.append(",\"boss_stage\":").append(Math.max(0, bossPhase));
        json.append(",\"objective_seconds\":"); appendFloatArray(json, objectiveSeconds);
        json.append(",\"boss_seconds\":"); appendFloat(json, bossSeconds);
        json.append(",\"boss_stage_reached_seconds\":"); appendFloatArray(json, bossStageReachedAt);
        json.append(",\"shots\":"); appendIntMap(json, GameBalance.WeaponId.values(), shots);
        json.append(",\"hits\":"); appendIntMap(json, GameBalance.WeaponId.values(), hits);
        json.append(",\"damage_by_weapon\":");
        appendFloatMap(json, GameBalance.WeaponId.values(), weaponDamage);
        json.append(",\"kills\":"); appendIntMap(json, GameBalance.EnemyId.values(), kills);
        json.append(",\"boss_kills\":").append(bossKills);
        json.append(",\"damage_taken\":"); appendFloat(json, damageTaken);
        json.append(",\"salvage_earned\":").append(salvageEarned);
        json.append(",\"salvage_spent\":").append(salvageSpent);
        json.append(",\"gadget_crafts\":");
        appendIntMap(json, CampaignBalance.GadgetId.values(), gadgetCrafts);
        json.append(",\"gadget_uses\":");
        appendIntMap(json, CampaignBalance.GadgetId.values(), gadgetUses);
        json.append(",\"cache_pickups\":"); appendIntMap(json, CacheType.values(), cachePickups);
        json.append(",\"critical_supplies\":").append(criticalSupplies);
        json.append(",\"critical_supply_pickups\":").append(criticalSupplyPickups);
        json.append(",\"recovery_window_events\":").append(recoveryWindowEvents);
        json.append(",\"recovery_wave_events\":").append(recoveryWaveEvents);
        json.append(",\"recovery_uncued_wave_events\":").append(recoveryUncuedWaveEvents);
        json.append(",\"recovery_min_lead_seconds\":");
        // Clamping turns the -1 "never measured" sentinel into 0.000.
        appendFloat(json, Math.max(0f, recoveryMinimumLeadSeconds));
        json.append(",\"mastery_reached\":").append(masteryReached);
        json.append(",\"reward_claim_windows\":").append(rewardClaimWindows);
        json.append(",\"reward_cache_spawns\":").append(rewardCacheSpawns);
        json.append(",\"reward_cache_pickups\":").append(rewardCachePickups);
        json.append(",\"reward_claim_completions\":").append(rewardClaimCompletions);
        json.append(",\"reward_claim_seconds_total\":");
        appendFloat(json, rewardClaimSecondsTotal);
        json.append(",\"reward_claim_seconds_max\":");
        appendFloat(json, rewardClaimSecondsMax);
        json.append(",\"arrival_waves\":").append(arrivalWaves);
        json.append(",\"arrival_lane_switches\":").append(arrivalLaneSwitches);
        json.append(",\"arrival_family_counts\":");
        appendIntMap(json, CampaignArrivalPlans.ArrivalFamily.values(), arrivalFamilyCounts);
        json.append(",\"arrival_max_reserved\":").append(maxReservedArrivals);
        json.append(",\"arrival_cue_groups\":").append(arrivalCueGroups);
        json.append(",\"arrival_release_groups\":").append(arrivalReleaseGroups);
        json.append(",\"arrival_uncued_release_groups\":").append(arrivalUncuedReleaseGroups);
        json.append(",\"arrival_min_cue_lead_seconds\":");
        appendFloat(json, Math.max(0f, arrivalMinimumCueLeadSeconds));
        json.append(",\"remaining_health\":"); appendFloat(json, nonNegative(remainingHealth));
        json.append(",\"remaining_ammo_ratio\":");
        // The ammo fraction is squeezed into the range 0 to 1, e.g. 1.4 prints as 1.000 and NaN
        // prints as 0.000.
        appendFloat(json, clampRatio(remainingAmmoFraction));
        json.append(",\"remaining_salvage\":").append(Math.max(0, remainingSalvage));
        json.append('}');
        return json.toString();
    }

    public boolean isFormal() { return formal; }
    public boolean isFinalized() { return finalized; }

    private boolean recording() { return active && !finalized; }

    /**
     * Counters go back to 0 and the timing slots go back to the -1 "not reached" sentinel.
     */
    private void clearArrays() {
        Arrays.fill(shots, 0);
        Arrays.fill(hits, 0);
        Arrays.fill(weaponDamage, 0f);
        Arrays.fill(kills, 0);
        Arrays.fill(gadgetCrafts, 0);
        Arrays.fill(gadgetUses, 0);
        Arrays.fill(cachePickups, 0);
        Arrays.fill(arrivalFamilyCounts, 0);
        Arrays.fill(objectiveStartedAt, -1f);
        Arrays.fill(objectiveSeconds, -1f);
        Arrays.fill(bossStageReachedAt, -1f);
    }

    private static boolean validObjective(int objective) {
        return objective >= 0 && objective < 2;
    }

    /**
     * NaN and both infinities become 0, as do negative values, so only finite non-negative numbers
     * reach the JSON.
     */
    private static float nonNegative(float value) {
        return Float.isFinite(value) ? Math.max(0f, value) : 0f;
    }

    private static float clampRatio(float value) {
        return Math.max(0f, Math.min(1f, nonNegative(value)));
    }

    private static void appendFloat(StringBuilder builder, float value) {
        // Three decimals in Locale.ROOT always use a period as the decimal separator, e.g.
        // 12.34567 prints as 12.346, which keeps the number valid JSON.
        builder.append(String.format(Locale.ROOT, "%.3f", nonNegative(value)));
    }

    private static void appendFloatArray(StringBuilder builder, float[] values) {
        builder.append('[');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) builder.append(',');
            // The clamp here prints unset -1 slots as 0.000.
            appendFloat(builder, Math.max(0f, values[i]));
        }
        builder.append(']');
    }

    private static <E extends Enum<E>> void appendIntMap(StringBuilder builder,
                                                          E[] keys,
                                                          int[] values) {
        builder.append('{');
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) builder.append(',');
            // Enum constant names are Java identifiers, so they hold no quote or backslash and are
            // written without escaping.
            builder.append('"').append(keys[i].name()).append('"').append(':');
            builder.append(Math.max(0, values[i]));
        }
        builder.append('}');
    }

    private static <E extends Enum<E>> void appendFloatMap(StringBuilder builder,
                                                            E[] keys,
                                                            float[] values) {
        builder.append('{');
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) builder.append(',');
            // Float maps go through appendFloat, so each damage total prints with three decimals
            // and any non-finite total prints as 0.000.
            builder.append('"').append(keys[i].name()).append('"').append(':');
            appendFloat(builder, values[i]);
        }
        builder.append('}');
    }
}
