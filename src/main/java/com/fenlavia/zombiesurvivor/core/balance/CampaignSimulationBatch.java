/*
 * Runs batches of campaign simulations with seeds derived only from their inputs, then reduces the
 * run results into immutable summary objects of rates, percentiles, counts and death locations.
 * simulateSkillBatch sweeps every weapon preference and spending style for one skill, while
 * simulateProfileBatch repeats one fixed profile many times. summarize and summarizeProfile pass a
 * result list to Summary or ProfileSummary, whose constructors do all the work through the shared
 * helpers ratio, percentile, sortedValues and deathLocation. Each summary offers a formatted
 * report line and a fingerprint that records float fields by their exact bit patterns, so repeated
 * batches with the same seeds can be compared for identical output.
 */
package com.fenlavia.zombiesurvivor.core.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Deterministic seed sweeps and stable percentile summaries. */
public final class CampaignSimulationBatch {

    /**
     * Holds only static methods and the nested summary types, so no instances are created.
     */
    private CampaignSimulationBatch() {}

    /**
     * Runs runsPerVariant simulations for every weapon preference crossed with every spending
     * style, in enum declaration order with the preference loop outermost. The list is ordered by
     * preference, then spending style, then run, so for 3 preferences, 2 styles and 4 runs it
     * holds 24 results and entries 4 to 7 belong to the first preference with the second style.
     */
    public static List<CampaignStochasticSimulator.RunResult> simulateSkillBatch(int chapterIndex,
            CampaignBalanceSimulator.SkillProfile skill, long baseSeed, int runsPerVariant) {
        // Zero or negative run counts are rejected before any work or allocation happens.
        if (runsPerVariant <= 0) throw new IllegalArgumentException("seedsPerVariant must be positive");
        // Presized to the exact number of results, which is preferences times runs times styles.
        List<CampaignStochasticSimulator.RunResult> results = new ArrayList<>(
                CampaignStochasticSimulator.WeaponPreference.values().length
                        * runsPerVariant
                        * CampaignStochasticSimulator.SpendingStyle.values().length);
        // The variant number enumerates combinations in loop order, so reordering or adding enum
        // constants changes which seeds each combination receives.
        int variant = 0;
        for (CampaignStochasticSimulator.WeaponPreference preference
                : CampaignStochasticSimulator.WeaponPreference.values()) {
            for (CampaignStochasticSimulator.SpendingStyle spending
                    : CampaignStochasticSimulator.SpendingStyle.values()) {
                CampaignStochasticSimulator.RunProfile profile =
                        new CampaignStochasticSimulator.RunProfile(skill, preference, spending);
                for (int run = 0; run < runsPerVariant; run++) {
                    // Uses the simulate overload without options; the seed depends on base seed,
                    // chapter, skill ordinal, variant and run, so the same arguments always
                    // reproduce the same batch.
                    results.add(CampaignStochasticSimulator.simulate(
                            chapterIndex, profile,
                            mixedSeed(baseSeed, chapterIndex, skill.ordinal(), variant, run)));
                }
                // Advanced only after the run loop, so all runs of one combination share a variant
                // number and differ by run index alone.
                variant++;
            }
        }
        return results;
    }

    /**
     * Same as the five-argument overload with the default simulation options.
     */
    public static List<CampaignStochasticSimulator.RunResult> simulateProfileBatch(int chapterIndex,
            CampaignStochasticSimulator.RunProfile profile, long baseSeed, int runCount) {
        return simulateProfileBatch(chapterIndex, profile, baseSeed, runCount,
                CampaignStochasticSimulator.SimulationOptions.DEFAULT);
    }

    /**
     * Runs one profile runCount times with seeds from profileSeed, so run i gets the same seed
     * whatever the batch size; a batch of 1000 therefore starts with the same 512 runs as a batch
     * of 512.
     */
    public static List<CampaignStochasticSimulator.RunResult> simulateProfileBatch(int chapterIndex,
            CampaignStochasticSimulator.RunProfile profile, long baseSeed, int runCount,
            CampaignStochasticSimulator.SimulationOptions options) {
        // Both checks run first because profileSeed and the simulator read the profile and
        // options.
        if (profile == null) throw new IllegalArgumentException("profile required");
        if (options == null) throw new IllegalArgumentException("options required");
        // Batches smaller than 512 runs are refused; a count of 511 throws, 512 is accepted.
        if (runCount < 512) {
            throw new IllegalArgumentException("seedCount must be at least 512");
        }
        List<CampaignStochasticSimulator.RunResult> results = new ArrayList<>(runCount);
        for (int run = 0; run < runCount; run++) {
            // The options object is passed through unchanged to every run of the batch.
            results.add(CampaignStochasticSimulator.simulate(chapterIndex, profile,
                    profileSeed(baseSeed, chapterIndex, profile, run), options));
        }
        return results;
    }

    /**
     * Only the list is checked here; a null skill is stored as given, and Summary does not verify
     * that the runs belong to this chapter or skill.
     */
    public static Summary summarize(int chapterIndex,
            CampaignBalanceSimulator.SkillProfile skill,
            List<CampaignStochasticSimulator.RunResult> results) {
        // An empty list is refused, so every summary has at least one sample and the percentile
        // arrays are never empty.
        if (results == null || results.isEmpty()) {
            throw new IllegalArgumentException("results required");
        }
        return new Summary(chapterIndex, skill, results);
    }

    /**
     * Unlike summarize, the ProfileSummary constructor also rejects any run whose chapter or
     * profile id differs from the ones given here.
     */
    public static ProfileSummary summarizeProfile(int chapterIndex,
            CampaignStochasticSimulator.RunProfile profile,
            List<CampaignStochasticSimulator.RunResult> results) {
        if (profile == null) throw new IllegalArgumentException("profile required");
        if (results == null || results.isEmpty()) {
            throw new IllegalArgumentException("results required");
        }
        return new ProfileSummary(chapterIndex, profile, results);
    }

    /** Stable per-run seed from chapter, profile and run index, independent of batch size. */
    public static long profileSeed(long baseSeed, int chapterIndex,
            CampaignStochasticSimulator.RunProfile profile, int runIndex) {
        // Checked before the profile fields are read; a negative run index is refused as well.
        if (profile == null) throw new IllegalArgumentException("profile required");
        if (runIndex < 0) throw new IllegalArgumentException("index must not be negative");
        // Each input is offset by a small constant before being multiplied by its own odd 64-bit
        // constant, so an ordinal or index of zero still changes the seed instead of contributing
        // nothing. Products wrap around in long arithmetic, which is intended mixing, and the XORs
        // combine the terms.
        long seed = baseSeed ^ 0x9E3779B97F4A7C15L;
        seed ^= (long) (chapterIndex + 1) * 0xBF58476D1CE4E5B9L;
        seed ^= (long) (profile.skill.ordinal() + 3) * 0x94D049BB133111EBL;
        seed ^= (long) (profile.weaponPreference.ordinal() + 7) * 0xD6E8FEB86659FD93L;
        seed ^= (long) (profile.spendingStyle.ordinal() + 11) * 0xA0761D6478BD642FL;
        seed ^= (long) (runIndex + 17) * 0xE7037ED1A0B428DBL;
        // The combined value still varies in a regular way with each index, so the final mixing
        // step spreads every input bit over the whole seed.
        return avalanche(seed);
    }

    /**
     * Uses the same construction as profileSeed, but the terms after the skill are the variant and
     * run indices with different offsets, so a skill batch and a profile batch generally assign
     * different seeds to the same profile and run index.
     */
    private static long mixedSeed(long baseSeed, int chapterIndex, int skillIndex,
            int variant, int run) {
        long seed = baseSeed ^ 0x9E3779B97F4A7C15L;
        seed ^= (long) (chapterIndex + 1) * 0xBF58476D1CE4E5B9L;
        seed ^= (long) (skillIndex + 3) * 0x94D049BB133111EBL;
        seed ^= (long) (variant + 7) * 0xD6E8FEB86659FD93L;
        seed ^= (long) (run + 11) * 0xA0761D6478BD642FL;
        return avalanche(seed);
    }

    /**
     * Objective 3 and above is labelled as a boss stage, so deathObjective 1 with deathWave 4
     * gives OBJECTIVE_1_WAVE_4, while deathObjective 3 with deathWave 2 gives BOSS_STAGE_2; these
     * strings are the keys of the death maps.
     */
    private static String deathLocation(CampaignStochasticSimulator.RunResult r) {
        return r.deathObjective >= 3
                ? "BOSS_STAGE_" + r.deathWave
                : "OBJECTIVE_" + r.deathObjective + "_WAVE_" + r.deathWave;
    }

    /**
     * A zero or negative total yields 0 instead of NaN or infinity, so rates over empty categories
     * read as 0; for example 3 of 8 gives 0.375.
     */
    private static float ratio(int value, int total) {
        return total <= 0 ? 0f : value / (float) total;
    }

    /**
     * Linear interpolation between neighbouring entries of an ascending array; the fraction is
     * clamped to 0..1 first. With {10, 20, 30, 40} and 0.9 the position is 2.7, lower is 2, upper
     * is 3, and the result is 30 + 10 * 0.7 = 37. An empty array gives 0.
     */
    private static float percentile(float[] sorted, float fraction) {
        if (sorted.length == 0) return 0f;
        float position = Math.max(0f, Math.min(1f, fraction)) * (sorted.length - 1);
        int lower = (int) Math.floor(position);
        // Clamping matters at fraction 1, where position equals the last index and lower + 1 would
        // step past the end of the array.
        int upper = Math.min(sorted.length - 1, lower + 1);
        float lowerValue = sorted[lower];
        return lowerValue + (sorted[upper] - lowerValue) * (position - lower);
    }

    /**
     * Unboxes into a primitive array and sorts it, giving percentile the ascending input it needs
     * for lists whose size varies with how many runs qualified.
     */
    private static float[] sortedValues(List<Float> values) {
        float[] out = new float[values.size()];
        for (int i = 0; i < values.size(); i++) out[i] = values.get(i);
        Arrays.sort(out);
        return out;
    }

    /**
     * Alternating xor-shifts and multiplications make each output bit depend on many input bits,
     * so neighbouring seeds such as run 5 and run 6 produce unrelated values; it keeps no state
     * and the same input always gives the same output.
     */
    private static long avalanche(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        value ^= value >>> 31;
        return value;
    }

    /**
     * Aggregate view of one skill batch; every field is computed once in the constructor and fixed
     * afterwards.
     */
    public static final class Summary {
        /**
         * One-based, since the constructor stores chapterIndex + 1.
         */
        public final int chapter;
        public final CampaignBalanceSimulator.SkillProfile skill;
        /**
         * Number of runs summarised and the denominator of every per-run rate below.
         */
        public final int sampleCount;
        public final float completionRate;
        /**
         * Share of runs that attempted the boss.
         */
        public final float bossAttemptRate;
        public final float durationMedian;
        public final float durationP90;
        public final float remainingHealthP10;
        public final float remainingAmmoP10;
        public final float remainingSalvageMedian;
        public final float distinctWeaponsMedian;
        /**
         * Share of runs with at least one recovery pickup, not runs that merely had a recovery
         * window.
         */
        public final float recoveryRate;
        public final float recoveryWindowsMedian;
        public final float recoveryDropRate;
        public final float recoveryPickupRate;
        /**
         * Smallest minimum lead over runs that had at least one recovery window, or 0 when no run
         * had one.
         */
        public final float recoveryMinimumLead;
        public final int recoveryDropCount;
        public final int recoveryPickupCount;
        public final float rewardClaimWindowsMedian;
        public final int rewardCacheSpawnCount;
        public final int rewardCachePickupCount;
        public final int rewardClaimCompletionCount;
        /**
         * Cache pickups divided by cache spawns, both summed over all runs.
         */
        public final float rewardCachePickupCoverage;
        /**
         * Claim completions divided by the total number of claim windows over all runs.
         */
        public final float rewardClaimCompletionRate;
        public final float rewardClaimSecondsMedian;
        public final float rewardClaimSecondsP90;
        /**
         * Share of runs that spent any salvage.
         */
        public final float spendingParticipation;
        /**
         * Share of runs ending with an ammo ratio of 0.05 or less; exactly 5 percent counts as
         * empty.
         */
        public final float emptyAmmoRate;
        public final float missedCacheRate;
        public final int deathCount;
        /**
         * Largest count at a single death location divided by all deaths; 6 deaths at one location
         * out of 10 gives 0.6.
         */
        public final float maxDeathConcentration;
        /**
         * Indexed by weapon ordinal; each entry is the share of runs that triggered that weapon at
         * least once.
         */
        public final float[] weaponUseRate;
        /**
         * Death counts per location string, with keys in sorted string order.
         */
        public final Map<String, Integer> deathsByLocation;

        /**
         * Makes one pass collecting per-run arrays and counters, then sorts the arrays and derives
         * every field. Integer sums, the minimum, sorted percentiles and the sorted death map do
         * not depend on list order, so any ordering of the same runs yields the same summary.
         */
        private Summary(int chapterIndex, CampaignBalanceSimulator.SkillProfile skill,
                List<CampaignStochasticSimulator.RunResult> results) {
            chapter = chapterIndex + 1;
            this.skill = skill;
            sampleCount = results.size();
            float[] durations = new float[sampleCount];
            float[] health = new float[sampleCount];
            float[] ammo = new float[sampleCount];
            float[] salvage = new float[sampleCount];
            float[] weaponCount = new float[sampleCount];
            float[] recoveryWindows = new float[sampleCount];
            float[] rewardWindows = new float[sampleCount];
            float[] rewardSeconds = new float[sampleCount];
            // Arrays are sized from the weapon enum so that ordinals index them directly.
            int weaponTypeCount = GameBalance.WeaponId.values().length;
            int[] weaponRuns = new int[weaponTypeCount];
            TreeMap<String, Integer> deaths = new TreeMap<>();
            int completions = 0;
            int bossRuns = 0;
            int recoveryRuns = 0;
            int recoveryWindowCount = 0;
            int recoveryDrops = 0;
            int recoveryPickups = 0;
            // Starts at positive infinity so the first qualifying run sets it; it stays infinite
            // when no run qualifies and is mapped to 0 later.
            float minimumLead = Float.POSITIVE_INFINITY;
            int cacheSpawns = 0;
            int cachePickups = 0;
            int claimCompletions = 0;
            int rewardClaimWindowMass = 0;
            int spentRuns = 0;
            int emptyAmmoRuns = 0;
            int missedCacheRuns = 0;

            for (int i = 0; i < sampleCount; i++) {
                CampaignStochasticSimulator.RunResult r = results.get(i);
                durations[i] = r.durationSeconds;
                health[i] = r.remainingHealth;
                ammo[i] = r.remainingAmmoRatio;
                salvage[i] = r.remainingSalvage;
                // Stored as a float so the count can go through the same percentile helper as the
                // other measures.
                weaponCount[i] = r.distinctWeaponsUsed();
                recoveryWindows[i] = r.recoveryWindowCount;
                rewardWindows[i] = r.rewardClaimWindowCount;
                rewardSeconds[i] = r.rewardClaimSecondsTotal;
                if (r.outcome == CampaignStochasticSimulator.Outcome.COMPLETE) completions++;
                if (r.bossAttempted) bossRuns++;
                if (r.recoveryCount > 0) recoveryRuns++;
                recoveryWindowCount += r.recoveryWindowCount;
                recoveryDrops += r.recoveryDropCount;
                recoveryPickups += r.recoveryCount;
                // Only runs that had a recovery window contribute, so the lead values of runs
                // without one never pull the minimum down.
                if (r.recoveryWindowCount > 0) {
                    minimumLead = Math.min(minimumLead,
                            r.recoveryMinimumLeadSeconds);
                }
                rewardClaimWindowMass += r.rewardClaimWindowCount;
                cacheSpawns += r.rewardCacheSpawnCount;
                cachePickups += r.rewardCachePickupCount;
                claimCompletions += r.rewardClaimCompletionCount;
                if (r.salvageSpent > 0) spentRuns++;
                if (r.remainingAmmoRatio <= 0.05f) emptyAmmoRuns++;
                if (r.missedCaches > 0) missedCacheRuns++;
                // Counts runs rather than triggers, so a weapon fired 40 times in one run adds 1
                // to its count.
                for (GameBalance.WeaponId weapon : GameBalance.WeaponId.values()) {
                    if (r.weaponTriggers(weapon) > 0) weaponRuns[weapon.ordinal()]++;
                }
                // Only DEATH outcomes are mapped; getOrDefault lets a location seen for the first
                // time start from 0.
                if (r.outcome == CampaignStochasticSimulator.Outcome.DEATH) {
                    String location = deathLocation(r);
                    deaths.put(location, deaths.getOrDefault(location, 0) + 1);
                }
            }
            // Every array must be sorted before percentile reads it, since the interpolation
            // assumes ascending order.
            Arrays.sort(durations);
            Arrays.sort(health);
            Arrays.sort(ammo);
            Arrays.sort(salvage);
            Arrays.sort(weaponCount);
            Arrays.sort(recoveryWindows);
            Arrays.sort(rewardWindows);
            Arrays.sort(rewardSeconds);
            completionRate = ratio(completions, sampleCount);
            bossAttemptRate = ratio(bossRuns, sampleCount);
            durationMedian = percentile(durations, .5f);
            durationP90 = percentile(durations, .9f);
            remainingHealthP10 = percentile(health, .1f);
            remainingAmmoP10 = percentile(ammo, .1f);
            remainingSalvageMedian = percentile(salvage, .5f);
            distinctWeaponsMedian = percentile(weaponCount, .5f);
            recoveryRate = ratio(recoveryRuns, sampleCount);
            recoveryWindowsMedian = percentile(recoveryWindows, .5f);
            // Drops per window and pickups per drop over the whole batch; 10 windows, 4 drops and
            // 3 pickups give 0.4 and 0.75.
            recoveryDropRate = ratio(recoveryDrops, recoveryWindowCount);
            recoveryPickupRate = ratio(recoveryPickups, recoveryDrops);
            // Turns the infinity left when no run had a recovery window into 0.
            recoveryMinimumLead = Float.isFinite(minimumLead)
                    ? minimumLead : 0f;
            recoveryDropCount = recoveryDrops;
            recoveryPickupCount = recoveryPickups;
            rewardClaimWindowsMedian = percentile(rewardWindows, .5f);
            rewardCacheSpawnCount = cacheSpawns;
            rewardCachePickupCount = cachePickups;
            rewardClaimCompletionCount = claimCompletions;
            rewardCachePickupCoverage = ratio(rewardCachePickupCount,
                    rewardCacheSpawnCount);
            rewardClaimCompletionRate = ratio(rewardClaimCompletionCount,
                    rewardClaimWindowMass);
            rewardClaimSecondsMedian = percentile(rewardSeconds, .5f);
            rewardClaimSecondsP90 = percentile(rewardSeconds, .9f);
            spendingParticipation = ratio(spentRuns, sampleCount);
            emptyAmmoRate = ratio(emptyAmmoRuns, sampleCount);
            missedCacheRate = ratio(missedCacheRuns, sampleCount);
            int maximumDeaths = 0;
            for (int count : deaths.values()) maximumDeaths = Math.max(maximumDeaths, count);
            // Sum of the map values, which equals the number of runs that ended in DEATH.
            deathCount = deaths.values().stream().mapToInt(Integer::intValue).sum();
            // No deaths at all gives 0 through ratio, not NaN.
            maxDeathConcentration = ratio(maximumDeaths, deathCount);
            weaponUseRate = new float[weaponTypeCount];
            for (int i = 0; i < weaponTypeCount; i++) weaponUseRate[i] = ratio(weaponRuns[i], sampleCount);
            // The TreeMap is a local that nothing else references, so the unmodifiable view leaves
            // the counts fixed and keeps their sorted key order.
            deathsByLocation = Collections.unmodifiableMap(deaths);
        }

        /**
         * Looks up the rate by the weapon's ordinal, matching how weaponUseRate was filled.
         */
        public float weaponUseRate(GameBalance.WeaponId id) {
            return weaponUseRate[id.ordinal()];
        }

        /**
         * Locale.ROOT keeps a dot as decimal separator whatever the default locale is, and the
         * skill name is left-aligned in eight columns so report lines line up.
         */
        public String toReportLine() {
            return String.format(Locale.ROOT, "C%d %-8s n=%d complete=%.3f boss=%.3f "
                            + "time50/90=%.1f/%.1f health10=%.1f ammo10=%.2f "
                            + "salvage50=%.1f recovery=%.3f recoveryWindows50=%.1f "
                            + "recoveryDrop/Pick=%d/%d(%.3f/%.3f) recoveryLeadMin=%.1f "
                            + "claims50=%.1f claimSpawn/Pick/Complete=%d/%d/%d"
                            + "(%.3f/%.3f) claimTime50/90=%.1f/%.1f "
                            + "spend=%.3f empty=%.3f cacheMiss=%.3f "
                            + "weapons50=%.1f deaths=%d deathPeak=%.3f",
                    chapter, skill, sampleCount, completionRate, bossAttemptRate,
                    durationMedian, durationP90, remainingHealthP10, remainingAmmoP10,
                    remainingSalvageMedian, recoveryRate, recoveryWindowsMedian,
                    recoveryDropCount, recoveryPickupCount, recoveryDropRate,
                    recoveryPickupRate, recoveryMinimumLead, rewardClaimWindowsMedian,
                    rewardCacheSpawnCount, rewardCachePickupCount,
                    rewardClaimCompletionCount, rewardCachePickupCoverage,
                    rewardClaimCompletionRate, rewardClaimSecondsMedian,
                    rewardClaimSecondsP90, spendingParticipation, emptyAmmoRate,
                    missedCacheRate, distinctWeaponsMedian, deathCount,
                    maxDeathConcentration);
        }

        /** Exact-bit identity of the summary for repeatability checks. */
        public String fingerprint() {
            // Float fields enter as raw bit patterns, so two summaries match only when each
            // included float is bit-identical; the weapon rates go in as Arrays.toString text and
            // the deaths as map text in key order. Fields such as bossAttemptRate,
            // remainingHealthP10 and emptyAmmoRate are not part of the string, so summaries
            // differing only in those share a fingerprint.
            return chapter + "|" + skill + "|" + sampleCount + "|"
                    + Float.floatToIntBits(completionRate) + "|"
                    + Float.floatToIntBits(durationMedian) + "|"
                    + Float.floatToIntBits(durationP90) + "|"
                    + Float.floatToIntBits(recoveryRate) + "|"
                    + Float.floatToIntBits(recoveryWindowsMedian) + "|"
                    + Float.floatToIntBits(recoveryDropRate) + "|"
                    + Float.floatToIntBits(recoveryPickupRate) + "|"
                    + Float.floatToIntBits(recoveryMinimumLead) + "|"
                    + recoveryDropCount + "|" + recoveryPickupCount + "|"
                    + Float.floatToIntBits(rewardClaimWindowsMedian) + "|"
                    + rewardCacheSpawnCount + "|" + rewardCachePickupCount + "|"
                    + rewardClaimCompletionCount + "|"
                    + Float.floatToIntBits(rewardCachePickupCoverage) + "|"
                    + Float.floatToIntBits(rewardClaimCompletionRate) + "|"
                    + Float.floatToIntBits(rewardClaimSecondsMedian) + "|"
                    + Float.floatToIntBits(rewardClaimSecondsP90) + "|"
                    + Float.floatToIntBits(spendingParticipation) + "|"
                    + Arrays.toString(weaponUseRate) + "|" + deathsByLocation;
        }
    }

    /** Profile summary with medians, tails, failure concentration, and damage mix. */
    public static final class ProfileSummary {
        /**
         * One-based, stored as chapterIndex + 1 and compared with each run's chapter.
         */
        public final int chapter;
        /**
         * Taken from profile.id() and required to equal the profileId of every run.
         */
        public final String profileId;
        public final CampaignBalanceSimulator.SkillProfile skill;
        public final CampaignStochasticSimulator.WeaponPreference weaponPreference;
        public final CampaignStochasticSimulator.SpendingStyle spendingStyle;
        public final int sampleCount;
        public final float completionRate;
        public final float bossAttemptRate;
        /**
         * Completed runs divided by runs that attempted the boss; 0 when no run attempted it.
         */
        public final float bossCompletionAfterReach;
        /**
         * The boss percentiles use only runs that attempted the boss and are 0 when none did.
         */
        public final float bossSecondsMedian;
        public final float bossSecondsP90;
        public final float bossOpportunitiesMedian;
        public final float bossHitsP90;
        /**
         * Indexed by attack family ordinal: hits divided by opportunities, each summed over all
         * runs.
         */
        public final float[] bossHitRate;
        /**
         * Pooled hits over pooled opportunities across every family.
         */
        public final float bossHitRateTotal;
        public final float durationMedian;
        public final float durationP90;
        public final float remainingHealthP10;
        public final float remainingAmmoP10;
        public final float remainingSalvageMedian;
        public final float salvageEarnedMedian;
        public final float salvageSpentMedian;
        public final float spendingParticipation;
        public final float gadgetCraftsMedian;
        public final float gadgetUsesMedian;
        public final float freeUsesMedian;
        public final float decisionSkipsMedian;
        public final float recoveryRate;
        public final float recoveryWindowsMedian;
        public final float recoveryDropRate;
        public final float recoveryPickupRate;
        public final float recoveryMinimumLead;
        public final int recoveryDropCount;
        public final int recoveryPickupCount;
        public final float rewardClaimWindowsMedian;
        public final int rewardCacheSpawnCount;
        public final int rewardCachePickupCount;
        public final int rewardClaimCompletionCount;
        public final float rewardCachePickupCoverage;
        public final float rewardClaimCompletionRate;
        public final float rewardClaimSecondsMedian;
        public final float rewardClaimSecondsP90;
        public final float reserveBlockRate;
        public final float unaffordableRate;
        public final float arrivalWavesMedian;
        public final float arrivalLaneSwitchesMedian;
        public final float arrivalPressureMedian;
        public final float arrivalDeploymentSecondsMedian;
        public final float arrivalMaxReservedP90;
        /**
         * Indexed by arrival family ordinal: family counts divided by the total of planned arrival
         * waves.
         */
        public final float[] arrivalFamilyRate;
        /**
         * Number of runs that ended in DEATH.
         */
        public final int deathCount;
        public final float maxDeathConcentration;
        /**
         * Indexed by weapon ordinal: each weapon's share of the damage summed over all runs.
         */
        public final float[] weaponDamageShare;
        public final Map<String, Integer> deathsByLocation;

        /**
         * Validates that every run belongs to this chapter and profile, gathers per-run values in
         * a fixed order, then sorts and derives every field.
         */
        private ProfileSummary(int chapterIndex,
                CampaignStochasticSimulator.RunProfile profile,
                List<CampaignStochasticSimulator.RunResult> results) {
            chapter = chapterIndex + 1;
            profileId = profile.id();
            skill = profile.skill;
            weaponPreference = profile.weaponPreference;
            spendingStyle = profile.spendingStyle;
            sampleCount = results.size();
            // Sorts a copy, so the caller's list keeps its order.
            List<CampaignStochasticSimulator.RunResult> orderedResults =
                    new ArrayList<>(results);
            // Sorting by seed, then run fingerprint when seeds tie, fixes the order in which
            // damage is added as doubles; floating-point sums depend on order, so the same runs in
            // any input order give bit-identical shares.
            orderedResults.sort(Comparator
                    .comparingLong((CampaignStochasticSimulator.RunResult r) -> r.seed)
                    .thenComparing(CampaignStochasticSimulator.RunResult::fingerprint));
            float[] durations = new float[sampleCount];
            float[] health = new float[sampleCount];
            float[] ammo = new float[sampleCount];
            float[] salvageRemaining = new float[sampleCount];
            float[] salvageEarned = new float[sampleCount];
            float[] salvageSpent = new float[sampleCount];
            float[] crafts = new float[sampleCount];
            float[] uses = new float[sampleCount];
            float[] freeUses = new float[sampleCount];
            float[] decisionSkips = new float[sampleCount];
            float[] recoveryWindows = new float[sampleCount];
            float[] rewardWindows = new float[sampleCount];
            float[] rewardSeconds = new float[sampleCount];
            float[] plannedWaves = new float[sampleCount];
            float[] laneSwitches = new float[sampleCount];
            float[] arrivalPressure = new float[sampleCount];
            float[] deploymentSeconds = new float[sampleCount];
            float[] maxReserved = new float[sampleCount];
            // Number of weapon types, used to size the damage arrays, not a count of weapons used.
            int weaponCount = GameBalance.WeaponId.values().length;
            // Damage is summed in double to limit rounding over many runs before shares are taken.
            double[] weaponDamage = new double[weaponCount];
            // Lists rather than arrays because only runs that attempted the boss add samples, so
            // their length is unknown until the loop ends.
            List<Float> bossSeconds = new ArrayList<>();
            List<Float> bossOpportunities = new ArrayList<>();
            List<Float> bossHits = new ArrayList<>();
            int[] bossOpportunityByFamily =
                    new int[CampaignBossPatterns.AttackFamily.values().length];
            int[] bossHitByFamily =
                    new int[CampaignBossPatterns.AttackFamily.values().length];
            int[] arrivalFamilyCounts =
                    new int[CampaignArrivalPlans.ArrivalFamily.values().length];
            TreeMap<String, Integer> deaths = new TreeMap<>();
            int completions = 0;
            int bossRuns = 0;
            int spentRuns = 0;
            int recoveryRuns = 0;
            int recoveryWindowTotal = 0;
            int recoveryDrops = 0;
            int recoveryPickups = 0;
            // Starts at positive infinity so the first run with a recovery window sets it.
            float minimumLead = Float.POSITIVE_INFINITY;
            int cacheSpawns = 0;
            int cachePickups = 0;
            int claimCompletions = 0;
            int claimMass = 0;
            int reserveBlockRuns = 0;
            int unaffordableRuns = 0;
            int arrivalWaveMass = 0;
            int deathRuns = 0;

            for (int i = 0; i < sampleCount; i++) {
                CampaignStochasticSimulator.RunResult r = orderedResults.get(i);
                // A single run from another chapter or profile rejects the whole batch; the run's
                // chapter must equal chapterIndex + 1.
                if (r.chapter != chapter || !profileId.equals(r.profileId)) {
                    throw new IllegalArgumentException(
                            "results must contain only " + profileId + " chapter " + chapter);
                }
                durations[i] = r.durationSeconds;
                health[i] = r.remainingHealth;
                ammo[i] = r.remainingAmmoRatio;
                salvageRemaining[i] = r.remainingSalvage;
                salvageEarned[i] = r.salvageEarned;
                salvageSpent[i] = r.salvageSpent;
                crafts[i] = r.totalGadgetCrafts();
                uses[i] = r.totalGadgetUses();
                freeUses[i] = r.gadgetFreeUses;
                decisionSkips[i] = r.gadgetDecisionSkips;
                recoveryWindows[i] = r.recoveryWindowCount;
                rewardWindows[i] = r.rewardClaimWindowCount;
                rewardSeconds[i] = r.rewardClaimSecondsTotal;
                plannedWaves[i] = r.plannedArrivalWaves;
                laneSwitches[i] = r.arrivalLaneSwitches;
                arrivalPressure[i] = r.averageArrivalPressure();
                deploymentSeconds[i] = r.arrivalDeploymentSeconds;
                maxReserved[i] = r.maxArrivalReservation;
                if (r.outcome == CampaignStochasticSimulator.Outcome.COMPLETE) completions++;
                // Boss time is recorded only for runs that attempted the boss, so its median
                // describes boss fights alone.
                if (r.bossAttempted) {
                    bossRuns++;
                    bossSeconds.add(r.bossSeconds);
                }
                // Adds to the opportunity and hit lists under the same condition, so all three
                // boss lists have the same length.
                if (r.bossAttempted) {
                    bossOpportunities.add((float) r.totalBossAttackOpportunities());
                    bossHits.add((float) r.totalBossAttackHits());
                }
                if (r.salvageSpent > 0) spentRuns++;
                if (r.recoveryCount > 0) recoveryRuns++;
                recoveryWindowTotal += r.recoveryWindowCount;
                recoveryDrops += r.recoveryDropCount;
                recoveryPickups += r.recoveryCount;
                // Runs without a recovery window are skipped so their lead values do not affect
                // the minimum.
                if (r.recoveryWindowCount > 0) {
                    minimumLead = Math.min(minimumLead,
                            r.recoveryMinimumLeadSeconds);
                }
                claimMass += r.rewardClaimWindowCount;
                cacheSpawns += r.rewardCacheSpawnCount;
                cachePickups += r.rewardCachePickupCount;
                claimCompletions += r.rewardClaimCompletionCount;
                if (r.gadgetReserveBlocks > 0) reserveBlockRuns++;
                if (r.gadgetUnaffordable > 0) unaffordableRuns++;
                // Accumulated in the sorted run order established above, which keeps the double
                // totals reproducible.
                for (GameBalance.WeaponId weapon : GameBalance.WeaponId.values()) {
                    weaponDamage[weapon.ordinal()] += r.weaponDamage(weapon);
                }
                // Family totals are summed over every run, and per-family rates are derived only
                // after the loop.
                for (CampaignBossPatterns.AttackFamily family
                        : CampaignBossPatterns.AttackFamily.values()) {
                    bossOpportunityByFamily[family.ordinal()] +=
                            r.bossAttackOpportunities(family);
                    bossHitByFamily[family.ordinal()] += r.bossAttackHits(family);
                }
                for (CampaignArrivalPlans.ArrivalFamily family
                        : CampaignArrivalPlans.ArrivalFamily.values()) {
                    arrivalFamilyCounts[family.ordinal()] += r.arrivalFamilyCount(family);
                }
                // Total of planned waves, used later as the denominator of every arrival family
                // rate.
                arrivalWaveMass += r.plannedArrivalWaves;
                // deathRuns is counted directly and equals the sum of the death map values.
                if (r.outcome == CampaignStochasticSimulator.Outcome.DEATH) {
                    deathRuns++;
                    String location = deathLocation(r);
                    deaths.put(location, deaths.getOrDefault(location, 0) + 1);
                }
            }

            // All per-run arrays are sorted before percentiles are read from them.
            Arrays.sort(durations);
            Arrays.sort(health);
            Arrays.sort(ammo);
            Arrays.sort(salvageRemaining);
            Arrays.sort(salvageEarned);
            Arrays.sort(salvageSpent);
            Arrays.sort(crafts);
            Arrays.sort(uses);
            Arrays.sort(freeUses);
            Arrays.sort(decisionSkips);
            Arrays.sort(recoveryWindows);
            Arrays.sort(rewardWindows);
            Arrays.sort(rewardSeconds);
            Arrays.sort(plannedWaves);
            Arrays.sort(laneSwitches);
            Arrays.sort(arrivalPressure);
            Arrays.sort(deploymentSeconds);
            Arrays.sort(maxReserved);
            completionRate = ratio(completions, sampleCount);
            bossAttemptRate = ratio(bossRuns, sampleCount);
            // 600 completed runs with 800 boss attempts give 0.75; no attempts give 0.
            bossCompletionAfterReach = ratio(completions, bossRuns);
            // Converts the variable-length boss lists to sorted arrays; an empty list makes
            // percentile return 0.
            float[] bossSecondSamples = sortedValues(bossSeconds);
            float[] bossOpportunitySamples = sortedValues(bossOpportunities);
            float[] bossHitSamples = sortedValues(bossHits);
            bossSecondsMedian = percentile(bossSecondSamples, .5f);
            bossSecondsP90 = percentile(bossSecondSamples, .9f);
            bossOpportunitiesMedian = percentile(bossOpportunitySamples, .5f);
            bossHitsP90 = percentile(bossHitSamples, .9f);
            // A family with no opportunities gets 0 rather than NaN.
            bossHitRate = new float[CampaignBossPatterns.AttackFamily.values().length];
            int totalBossOpportunities = 0;
            int totalBossHits = 0;
            for (CampaignBossPatterns.AttackFamily family
                    : CampaignBossPatterns.AttackFamily.values()) {
                bossHitRate[family.ordinal()] = ratio(
                        bossHitByFamily[family.ordinal()],
                        bossOpportunityByFamily[family.ordinal()]);
                totalBossOpportunities += bossOpportunityByFamily[family.ordinal()];
                totalBossHits += bossHitByFamily[family.ordinal()];
            }
            // Weighted by opportunity count: family A at 2 of 10 and B at 8 of 10 give per-family
            // 0.2 and 0.8, and a total of 10 of 20, which is 0.5.
            bossHitRateTotal = ratio(totalBossHits, totalBossOpportunities);
            durationMedian = percentile(durations, .5f);
            durationP90 = percentile(durations, .9f);
            remainingHealthP10 = percentile(health, .1f);
            remainingAmmoP10 = percentile(ammo, .1f);
            remainingSalvageMedian = percentile(salvageRemaining, .5f);
            salvageEarnedMedian = percentile(salvageEarned, .5f);
            salvageSpentMedian = percentile(salvageSpent, .5f);
            spendingParticipation = ratio(spentRuns, sampleCount);
            gadgetCraftsMedian = percentile(crafts, .5f);
            gadgetUsesMedian = percentile(uses, .5f);
            freeUsesMedian = percentile(freeUses, .5f);
            decisionSkipsMedian = percentile(decisionSkips, .5f);
            recoveryRate = ratio(recoveryRuns, sampleCount);
            recoveryWindowsMedian = percentile(recoveryWindows, .5f);
            recoveryDropRate = ratio(recoveryDrops, recoveryWindowTotal);
            recoveryPickupRate = ratio(recoveryPickups, recoveryDrops);
            // Turns the infinity left when no run had a recovery window into 0.
            recoveryMinimumLead = Float.isFinite(minimumLead)
                    ? minimumLead : 0f;
            recoveryDropCount = recoveryDrops;
            recoveryPickupCount = recoveryPickups;
            rewardClaimWindowsMedian = percentile(rewardWindows, .5f);
            rewardCacheSpawnCount = cacheSpawns;
            rewardCachePickupCount = cachePickups;
            rewardClaimCompletionCount = claimCompletions;
            rewardCachePickupCoverage = ratio(rewardCachePickupCount,
                    rewardCacheSpawnCount);
            // Claim completions per claim window over the whole batch.
            rewardClaimCompletionRate = ratio(rewardClaimCompletionCount, claimMass);
            rewardClaimSecondsMedian = percentile(rewardSeconds, .5f);
            rewardClaimSecondsP90 = percentile(rewardSeconds, .9f);
            reserveBlockRate = ratio(reserveBlockRuns, sampleCount);
            unaffordableRate = ratio(unaffordableRuns, sampleCount);
            arrivalWavesMedian = percentile(plannedWaves, .5f);
            arrivalLaneSwitchesMedian = percentile(laneSwitches, .5f);
            arrivalPressureMedian = percentile(arrivalPressure, .5f);
            arrivalDeploymentSecondsMedian = percentile(deploymentSeconds, .5f);
            arrivalMaxReservedP90 = percentile(maxReserved, .9f);
            // 30 counts for a family over 120 planned waves give 0.25; with no planned waves every
            // rate is 0.
            arrivalFamilyRate = new float[CampaignArrivalPlans.ArrivalFamily.values().length];
            for (CampaignArrivalPlans.ArrivalFamily family
                    : CampaignArrivalPlans.ArrivalFamily.values()) {
                arrivalFamilyRate[family.ordinal()] =
                        ratio(arrivalFamilyCounts[family.ordinal()], arrivalWaveMass);
            }

            // Highest count at any single death location.
            int topDeaths = 0;
            for (int count : deaths.values()) topDeaths = Math.max(topDeaths, count);
            deathCount = deathRuns;
            // 0 when no run died.
            maxDeathConcentration = ratio(topDeaths, deathCount);
            // The total is summed in ordinal order, so the shares depend only on the per-weapon
            // sums.
            double totalWeaponDamage = 0.0;
            for (int i = 0; i < weaponCount; i++) totalWeaponDamage += weaponDamage[i];
            weaponDamageShare = new float[weaponCount];
            for (int i = 0; i < weaponCount; i++) {
                // With no damage recorded every share is 0 rather than NaN; otherwise the shares
                // add up to about 1.
                weaponDamageShare[i] = totalWeaponDamage <= 0.0 ? 0f
                        : (float) (weaponDamage[i] / totalWeaponDamage);
            }
            // The local TreeMap is not referenced elsewhere, so this view keeps the counts fixed
            // in sorted key order.
            deathsByLocation = Collections.unmodifiableMap(deaths);
        }

        /**
         * Indexed by ordinal, as weaponDamageShare was filled.
         */
        public float weaponDamageShare(GameBalance.WeaponId id) {
            return weaponDamageShare[id.ordinal()];
        }

        /**
         * Indexed by attack family ordinal, matching the constructor.
         */
        public float bossHitRate(CampaignBossPatterns.AttackFamily family) {
            return bossHitRate[family.ordinal()];
        }

        /**
         * Indexed by arrival family ordinal, matching the constructor.
         */
        public float arrivalFamilyRate(CampaignArrivalPlans.ArrivalFamily family) {
            return arrivalFamilyRate[family.ordinal()];
        }

        /**
         * Uses Locale.ROOT for dot decimals; the profile id is left-aligned in 36 columns, and the
         * arrays and death map print as Arrays.toString and map text.
         */
        public String toReportLine() {
            return String.format(Locale.ROOT, "C%d %-36s n=%d complete=%.3f boss=%.3f "
                            + "bossComplete=%.3f bossTime50/90=%.1f/%.1f "
                            + "bossOpp50=%.1f bossHits90=%.1f bossHitTotal=%.3f "
                            + "bossHitRate=%s "
                            + "arrivalWaves50=%.1f laneSwitch50=%.1f "
                            + "arrivalPressure50=%.3f deploy50=%.1f reserve90=%.1f "
                            + "arrivalFamilies=%s "
                            + "time50/90=%.1f/%.1f health10=%.1f ammo10=%.2f "
                            + "salvage50=%.1f earned50=%.1f spent50=%.1f spend=%.3f "
                            + "craft50=%.1f use50=%.1f free50=%.1f "
                            + "recovery=%.3f recoveryWindows50=%.1f "
                            + "recoveryDrop/Pick=%d/%d(%.3f/%.3f) recoveryLeadMin=%.1f "
                            + "claims50=%.1f claimSpawn/Pick/Complete=%d/%d/%d"
                            + "(%.3f/%.3f) "
                            + "claimTime50/90=%.1f/%.1f "
                            + "reserveBlock=%.3f unaffordable=%.3f deaths=%d "
                            + "deathPeak=%.3f deathMap=%s",
                    chapter, profileId, sampleCount, completionRate, bossAttemptRate,
                    bossCompletionAfterReach, bossSecondsMedian, bossSecondsP90,
                    bossOpportunitiesMedian, bossHitsP90, bossHitRateTotal,
                    Arrays.toString(bossHitRate), arrivalWavesMedian,
                    arrivalLaneSwitchesMedian, arrivalPressureMedian,
                    arrivalDeploymentSecondsMedian, arrivalMaxReservedP90,
                    Arrays.toString(arrivalFamilyRate), durationMedian,
                    durationP90, remainingHealthP10, remainingAmmoP10,
                    remainingSalvageMedian, salvageEarnedMedian, salvageSpentMedian,
                    spendingParticipation, gadgetCraftsMedian, gadgetUsesMedian,
                    freeUsesMedian, recoveryRate, recoveryWindowsMedian,
                    recoveryDropCount, recoveryPickupCount, recoveryDropRate,
                    recoveryPickupRate, recoveryMinimumLead, rewardClaimWindowsMedian,
                    rewardCacheSpawnCount, rewardCachePickupCount,
                    rewardClaimCompletionCount, rewardCachePickupCoverage,
                    rewardClaimCompletionRate, rewardClaimSecondsMedian,
                    rewardClaimSecondsP90, reserveBlockRate, unaffordableRate, deathCount,
                    maxDeathConcentration, deathsByLocation);
        }

        /**
         * Scalar floats go in as raw bits and the arrays as Arrays.toString text, so two summaries
         * match only when these fields are identical. Fields such as bossAttemptRate, durationP90
         * and the gadget medians are not included, so summaries differing only in those share a
         * fingerprint.
         */
        public String fingerprint() {
            return chapter + "|" + profileId + "|" + sampleCount + "|"
                    + Float.floatToIntBits(completionRate) + "|"
                    + Float.floatToIntBits(durationMedian) + "|"
                    + Float.floatToIntBits(salvageSpentMedian) + "|"
                    + Float.floatToIntBits(spendingParticipation) + "|"
                    + Float.floatToIntBits(bossCompletionAfterReach) + "|"
                    + Float.floatToIntBits(bossSecondsP90) + "|"
                    + Float.floatToIntBits(bossHitsP90) + "|"
                    + Float.floatToIntBits(bossHitRateTotal) + "|"
                    + Arrays.toString(bossHitRate) + "|"
                    + Float.floatToIntBits(arrivalWavesMedian) + "|"
                    + Float.floatToIntBits(arrivalLaneSwitchesMedian) + "|"
                    + Float.floatToIntBits(arrivalPressureMedian) + "|"
                    + Float.floatToIntBits(arrivalDeploymentSecondsMedian) + "|"
                    + Float.floatToIntBits(arrivalMaxReservedP90) + "|"
                    + Arrays.toString(arrivalFamilyRate) + "|"
                    + Float.floatToIntBits(recoveryRate) + "|"
                    + Float.floatToIntBits(recoveryWindowsMedian) + "|"
                    + Float.floatToIntBits(recoveryDropRate) + "|"
                    + Float.floatToIntBits(recoveryPickupRate) + "|"
                    + Float.floatToIntBits(recoveryMinimumLead) + "|"
                    + recoveryDropCount + "|" + recoveryPickupCount + "|"
                    + Float.floatToIntBits(rewardClaimWindowsMedian) + "|"
                    + rewardCacheSpawnCount + "|" + rewardCachePickupCount + "|"
                    + rewardClaimCompletionCount + "|"
                    + Float.floatToIntBits(rewardCachePickupCoverage) + "|"
                    + Float.floatToIntBits(rewardClaimCompletionRate) + "|"
                    + Float.floatToIntBits(rewardClaimSecondsMedian) + "|"
                    + Float.floatToIntBits(rewardClaimSecondsP90) + "|"
                    + Arrays.toString(weaponDamageShare) + "|" + deathsByLocation;
        }
    }
}
