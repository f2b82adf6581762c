/*
 * Turns one simulator summary for a chapter and skill cell into a list of readable threshold
 * failures, where an empty list means every gate passed. stabilityFailures compares two summaries
 * of the same cell for drift between runs. Per-chapter tables are indexed by summary.chapter minus
 * one, so chapters run from 1 to 5, and per-skill tables by the SkillProfile ordinal. Checks never
 * stop early, so every failing metric is added, and messages use Locale.ROOT with three decimals.
 */
package com.fenlavia.zombiesurvivor.core.balance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Thresholds checked against simulator output summaries. */
public final class CampaignDistributionGates {
    public static final int MINIMUM_SAMPLE_COUNT = 512;
    /**
     * One value per chapter; a chapter outside 1..5 makes the lookup throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final float[] NOVICE_COMPLETION_MIN =
        { .45f, .40f, .45f, .30f, .18f };
    private static final float[] NOVICE_COMPLETION_MAX =
        { .85f, .82f, .85f, .75f, .65f };
    private static final float[] STANDARD_COMPLETION_MIN =
        { .90f, .88f, .88f, .86f, .82f };
    private static final float[] EXPERT_COMPLETION_MIN =
        { .97f, .97f, .97f, .97f, .97f };
    /**
     * Rows follow the SkillProfile ordinal and columns the chapter, the same layout as
     * EMPTY_AMMO_MAX.
     */
    private static final float[][] P90_DURATION_MAX = {
        { 360f, 420f, 400f, 520f, 650f },
        { 230f, 250f, 240f, 300f, 330f },
        { 180f, 180f, 190f, 220f, 250f }
    };
    private static final float[][] EMPTY_AMMO_MAX = {
        { .80f, .50f, .20f, .15f, .15f },
        { .25f, .25f, .20f, .15f, .15f },
        { .15f, .15f, .12f, .10f, .10f }
    };
    /**
     * One ceiling per SkillProfile ordinal.
     */
    private static final float[] REWARD_CLAIM_P90_MAX = { 18f, 12f, 9f };

    private CampaignDistributionGates() {}

    public static List<String> failures(CampaignSimulationBatch.Summary summary) {
        List<String> failures = new ArrayList<>();
        int chapter = summary.chapter - 1;
        int skill = summary.skill.ordinal();
        // A small sample is reported but the later checks still run; 300 samples gives sampleCount
        // 300.000 < 512.000.
        if (summary.sampleCount < MINIMUM_SAMPLE_COUNT)
            failures.add(metric("sampleCount", summary.sampleCount, MINIMUM_SAMPLE_COUNT, true));

        // Any skill other than NOVICE or STANDARD takes the EXPERT floor.
        float completionMin = summary.skill == CampaignBalanceSimulator.SkillProfile.NOVICE
            ? NOVICE_COMPLETION_MIN[chapter]
            : summary.skill == CampaignBalanceSimulator.SkillProfile.STANDARD
            ? STANDARD_COMPLETION_MIN[chapter] : EXPERT_COMPLETION_MIN[chapter];
        requireAtLeast(failures, "completionRate", summary.completionRate, completionMin);
        // Only novices also have a completion ceiling.
        if (summary.skill == CampaignBalanceSimulator.SkillProfile.NOVICE)
            requireAtMost(failures, "completionRate", summary.completionRate,
                NOVICE_COMPLETION_MAX[chapter]);
        requireAtLeast(failures, "bossAttemptRate", summary.bossAttemptRate, .90f);
        requireAtMost(failures, "durationP90", summary.durationP90, P90_DURATION_MAX[skill][chapter]);
        requireAtMost(failures, "recoveryRate", summary.recoveryRate, .35f);
        requireAtLeast(failures, "recoveryWindowsMedian", summary.recoveryWindowsMedian, 2f);
        requireAtMost(failures, "recoveryDropRate", summary.recoveryDropRate, 1f);
        // Pickup rate is judged only once at least 32 recovery drops were recorded.
        if (summary.recoveryDropCount >= 32) {
            requireAtLeast(failures, "recoveryPickupRate", summary.recoveryPickupRate, .75f);
            requireAtMost(failures, "recoveryPickupRate", summary.recoveryPickupRate, 1f);
        }
        requireAtLeast(failures, "recoveryMinimumLead", summary.recoveryMinimumLead, 2f);
        requireAtLeast(failures, "rewardClaimWindowsMedian",
            summary.rewardClaimWindowsMedian, 2f);
        // Paired at-least and at-most checks at 1 require a value of exactly 1; the same holds for
        // rewardClaimCompletionRate.
        requireAtLeast(failures, "rewardCachePickupCoverage", summary.rewardCachePickupCoverage, 1f);
        requireAtMost(failures, "rewardCachePickupCoverage", summary.rewardCachePickupCoverage, 1f);
        requireAtLeast(failures, "rewardClaimCompletionRate",
            summary.rewardClaimCompletionRate, 1f);
        requireAtMost(failures, "rewardClaimCompletionRate",
            summary.rewardClaimCompletionRate, 1f);
        requireAtMost(failures, "rewardClaimSecondsP90",
            summary.rewardClaimSecondsP90, REWARD_CLAIM_P90_MAX[skill]);
        requireAtLeast(failures, "spendingParticipation", summary.spendingParticipation, .70f);
        requireAtMost(failures, "emptyAmmoRate", summary.emptyAmmoRate, EMPTY_AMMO_MAX[skill][chapter]);
        // A ceiling of 0 fails any positive missed-cache rate.
        requireAtMost(failures, "missedCacheRate", summary.missedCacheRate, 0f);
        // Novices have no remaining health or ammo floor.
        if (summary.skill == CampaignBalanceSimulator.SkillProfile.STANDARD) {
            requireAtLeast(failures, "remainingHealthP10", summary.remainingHealthP10, 8f);
            requireAtLeast(failures, "remainingAmmoP10", summary.remainingAmmoP10, .02f);
        } else if (summary.skill == CampaignBalanceSimulator.SkillProfile.EXPERT) {
            requireAtLeast(failures, "remainingHealthP10", summary.remainingHealthP10, 35f);
            requireAtLeast(failures, "remainingAmmoP10", summary.remainingAmmoP10, .04f);
        }
        // Death concentration is judged only with at least 64 deaths.
        if (summary.deathCount >= 64)
            requireAtMost(failures, "maxDeathConcentration", summary.maxDeathConcentration, .995f);
        return Collections.unmodifiableList(failures);
    }

    /** Compares two summaries of the same chapter and skill. */
    public static List<String> stabilityFailures(CampaignSimulationBatch.Summary first,
                                                 CampaignSimulationBatch.Summary second) {
        ArrayList<String> failures = new ArrayList<>();
        // A mismatched chapter or skill throws before any comparison instead of being listed as a
        // failure.
        requireSameCell(first, second);
        requireDifferenceAtMost(failures, "completionRate", first.completionRate,
            second.completionRate, .08f);
        requireDifferenceAtMost(failures, "durationP90", first.durationP90,
            second.durationP90, 20f);
        requireDifferenceAtMost(failures, "emptyAmmoRate", first.emptyAmmoRate,
            second.emptyAmmoRate, .08f);
        requireDifferenceAtMost(failures, "recoveryRate", first.recoveryRate,
            second.recoveryRate, .08f);
        // Both summaries need at least 32 drops before their pickup rates are compared.
        if (first.recoveryDropCount >= 32 && second.recoveryDropCount >= 32)
            requireDifferenceAtMost(failures, "recoveryPickupRate",
                first.recoveryPickupRate, second.recoveryPickupRate, .16f);
        requireDifferenceAtMost(failures, "rewardClaimSecondsP90",
            first.rewardClaimSecondsP90, second.rewardClaimSecondsP90, 2.5f);
        return Collections.unmodifiableList(failures);
    }

    private static void requireSameCell(CampaignSimulationBatch.Summary first,
                                        CampaignSimulationBatch.Summary second) {
        if (first.chapter != second.chapter || first.skill != second.skill)
            throw new IllegalArgumentException("stability summaries must describe the same cell");
    }

    private static void requireAtLeast(List<String> failures, String name,
                                       float value, float minimum) {
        // Strict comparison, so a value equal to the threshold passes.
        if (value < minimum) failures.add(metric(name, value, minimum, true));
    }

    private static void requireAtMost(List<String> failures, String name,
                                      float value, float maximum) {
        if (value > maximum) failures.add(metric(name, value, maximum, false));
    }

    private static void requireDifferenceAtMost(List<String> failures, String name,
                                                float first, float second, float tolerance) {
        // The absolute difference makes argument order irrelevant; completionRate .90 against .80
        // reports completionRate delta 0.100 > 0.080 (0.900 vs 0.800).
        float delta = Math.abs(first - second);
        if (delta > tolerance)
            failures.add(String.format(Locale.ROOT, "%s delta %.3f > %.3f (%.3f vs %.3f)",
                name, delta, tolerance, first, second));
    }

    private static String metric(String name, float value, float threshold, boolean minimum) {
        // Produces the name, the value, the violated direction and the threshold, as in
        // emptyAmmoRate 0.300 > 0.200.
        return String.format(Locale.ROOT, "%s %.3f %s %.3f", name, value,
            minimum ? "<" : ">", threshold);
    }
}
