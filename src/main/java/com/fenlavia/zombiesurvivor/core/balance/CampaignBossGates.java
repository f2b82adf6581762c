package com.fenlavia.zombiesurvivor.core.balance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

/** Validates Boss simulation summaries against balance bands. */
public final class CampaignBossGates {
    /**
     * Minimum completion rate once the boss is reached, with rows by skill ordinal and columns for
     * chapters 1–5; experts need 0.98 in every chapter.
     */
    private static final float[][] COMPLETION_AFTER_REACH_MIN =
            {{.50f, .25f, .35f, .15f, .05f},
                    {.96f, .94f, .96f, .94f, .80f},
                    {.98f, .98f, .98f, .98f, .98f}};
    /**
     * Upper cap on novice completion after reaching the boss, per chapter, applied on top of the
     * novice row of the minimum table.
     */
    private static final float[] NOVICE_COMPLETION_AFTER_REACH_MAX =
            {.85f, .82f, .85f, .70f, .55f};
    /**
     * Maximum 90th-percentile boss fight seconds, with rows by skill and columns by chapter.
     */
    private static final float[][] BOSS_TIME_P90_MAX =
            {{150f, 190f, 130f, 140f, 150f},
                    {80f, 80f, 70f, 80f, 90f},
                    {55f, 55f, 55f, 55f, 55f}};
    /**
     * The hit bounds vary only by skill, not by chapter: a novice's P90 hits must fall within 6–15
     * and an expert's within 1–5.
     */
    private static final float[] BOSS_HITS_P90_MAX = {15f, 8f, 5f};
    private static final float[] BOSS_HITS_P90_MIN = {6f, 2f, 1f};
    /**
     * Largest allowed max-minus-min spread across the nine cells of one skill, indexed by skill
     * ordinal.
     */
    private static final float[] COMPLETION_SPREAD_MAX =
            {.45f, .18f, .05f};
    private static final float[] TIME_P90_SPREAD_MAX =
            {45f, 25f, 16f};

    private CampaignBossGates() {
    }

    public static List<String> profileFailures(
            CampaignSimulationBatch.ProfileSummary s) {
        ArrayList<String> failures = new ArrayList<>();
        // Summaries carry a 1-based chapter, so chapter 1 reads column 0; a chapter outside 1–5
        // throws ArrayIndexOutOfBoundsException from the table lookups.
        int skill = s.skill.ordinal();
        int chapter = s.chapter - 1;
        // Too few samples is reported as a failure, but the remaining bands are still checked so
        // every problem appears in one list.
        if (s.sampleCount < 512) {
            failures.add("Boss sampleCount "
                    + s.sampleCount + " < 512");
        }
        requireAtLeast(failures, "bossAttemptRate",
                s.bossAttemptRate, .88f);
        requireAtLeast(failures,
                "bossCompletionAfterReach",
                s.bossCompletionAfterReach,
                COMPLETION_AFTER_REACH_MIN
                        [skill][chapter]);
        if (s.skill
                == CampaignBalanceSimulator
                .SkillProfile.NOVICE) {
            requireAtMost(failures,
                    "bossCompletionAfterReach",
                    s.bossCompletionAfterReach,
                    NOVICE_COMPLETION_AFTER_REACH_MAX
                            [chapter]);
        }
        requireAtMost(failures, "bossSecondsP90",
                s.bossSecondsP90,
                BOSS_TIME_P90_MAX[skill][chapter]);
        // The median run must offer at least one opportunity against the boss.
        requireAtLeast(failures,
                "bossOpportunitiesMedian",
                s.bossOpportunitiesMedian, 1f);
        requireAtLeast(failures, "bossHitsP90",
                s.bossHitsP90,
                BOSS_HITS_P90_MIN[skill]);
        requireAtMost(failures, "bossHitsP90",
                s.bossHitsP90,
                BOSS_HITS_P90_MAX[skill]);
        // The total hit rate must stay within 0.015–0.22; values equal to either bound pass.
        requireAtLeast(failures, "bossHitRateTotal",
                s.bossHitRateTotal, .015f);
        requireAtMost(failures, "bossHitRateTotal",
                s.bossHitRateTotal, .22f);
        return Collections.unmodifiableList(failures);
    }

    /**
     * Checks that completion rises and P90 time and hit rate fall as skill increases, each within
     * a slack; for example, completion 0.70/0.68/0.90 passes because 0.68 + 0.03 ≥ 0.70.
     */
    public static List<String> skillOrderingFailures(
            List<CampaignSimulationBatch.ProfileSummary> summaries) {
        EnumMap<CampaignBalanceSimulator.SkillProfile,
                        CampaignSimulationBatch.ProfileSummary>
                by = bySkill(summaries);
        CampaignSimulationBatch.ProfileSummary novice =
                by.get(CampaignBalanceSimulator
                        .SkillProfile.NOVICE);
        CampaignSimulationBatch.ProfileSummary standard =
                by.get(CampaignBalanceSimulator
                        .SkillProfile.STANDARD);
        CampaignSimulationBatch.ProfileSummary expert =
                by.get(CampaignBalanceSimulator
                        .SkillProfile.EXPERT);
        ArrayList<String> failures = new ArrayList<>();
        requireOrderedAscending(failures,
                "bossCompletionAfterReach",
                novice.bossCompletionAfterReach,
                standard.bossCompletionAfterReach,
                expert.bossCompletionAfterReach, .03f);
        requireOrderedDescending(failures,
                "bossSecondsP90",
                novice.bossSecondsP90,
                standard.bossSecondsP90,
                expert.bossSecondsP90, 5f);
        requireOrderedDescending(failures,
                "bossHitRateTotal",
                novice.bossHitRateTotal,
                standard.bossHitRateTotal,
                expert.bossHitRateTotal, .012f);
        return Collections.unmodifiableList(failures);
    }

    public static List<String> cellSpreadFailures(
            List<CampaignSimulationBatch.ProfileSummary> cells) {
        // The nine cells must share chapter and skill; the spread is max minus min over them, so
        // for STANDARD completions from 0.80 to 0.95 give 0.15, which is within the 0.18 limit.
        if (cells == null || cells.size() != 9) {
            throw new IllegalArgumentException(
                    "exactly nine Boss persona cells required");
        }
        CampaignSimulationBatch.ProfileSummary first =
                cells.get(0);
        float minCompletion =
                Float.POSITIVE_INFINITY, maxCompletion =
                Float.NEGATIVE_INFINITY, minTime =
                Float.POSITIVE_INFINITY, maxTime =
                Float.NEGATIVE_INFINITY;
        for (CampaignSimulationBatch.ProfileSummary s
                : cells) {
            if (s.chapter != first.chapter
                    || s.skill != first.skill) {
                throw new IllegalArgumentException(
                        "Boss spread cells must share chapter and skill");
            }
            minCompletion = Math.min(minCompletion,
                    s.bossCompletionAfterReach);
            maxCompletion = Math.max(maxCompletion,
                    s.bossCompletionAfterReach);
            minTime = Math.min(minTime,
                    s.bossSecondsP90);
            maxTime = Math.max(maxTime,
                    s.bossSecondsP90);
        }
        ArrayList<String> failures = new ArrayList<>();
        requireAtMost(failures,
                "bossCompletionCellSpread",
                maxCompletion - minCompletion,
                COMPLETION_SPREAD_MAX
                        [first.skill.ordinal()]);
        requireAtMost(failures,
                "bossTimeP90CellSpread",
                maxTime - minTime,
                TIME_P90_SPREAD_MAX
                        [first.skill.ordinal()]);
        return Collections.unmodifiableList(failures);
    }

    public static List<String> stabilityFailures(
            CampaignSimulationBatch.ProfileSummary first,
            CampaignSimulationBatch.ProfileSummary second) {
        // The two runs must describe the same chapter and profile id; the argument order does not
        // matter because each metric is compared by absolute difference.
        if (first.chapter != second.chapter
                || !first.profileId.equals(
                second.profileId)) {
            throw new IllegalArgumentException(
                    "Boss summaries must describe the same profile");
        }
        ArrayList<String> failures = new ArrayList<>();
        differenceAtMost(failures,
                "bossCompletionAfterReach",
                first.bossCompletionAfterReach,
                second.bossCompletionAfterReach, .12f);
        differenceAtMost(failures, "bossSecondsP90",
                first.bossSecondsP90,
                second.bossSecondsP90, 25f);
        differenceAtMost(failures, "bossHitsP90",
                first.bossHitsP90,
                second.bossHitsP90, 3f);
        differenceAtMost(failures, "bossHitRateTotal",
                first.bossHitRateTotal,
                second.bossHitRateTotal, .04f);
        return Collections.unmodifiableList(failures);
    }

    private static EnumMap<CampaignBalanceSimulator
            .SkillProfile,
            CampaignSimulationBatch.ProfileSummary> bySkill(
            List<CampaignSimulationBatch.ProfileSummary> sums) {
        // Requires one summary per skill with matching chapter, weapon preference and spending
        // style; a repeated skill overwrites the earlier entry and leaves fewer keys, which the
        // size check below rejects.
        if (sums == null || sums.size()
                != CampaignBalanceSimulator.SkillProfile
                .values().length) {
            throw new IllegalArgumentException(
                    "exactly three skill summaries required");
        }
        CampaignSimulationBatch.ProfileSummary first =
                sums.get(0);
        EnumMap<CampaignBalanceSimulator
                .SkillProfile,
                CampaignSimulationBatch.ProfileSummary>
                by = new EnumMap<>(
                CampaignBalanceSimulator
                        .SkillProfile.class);
        for (CampaignSimulationBatch.ProfileSummary s
                : sums) {
            if (s.chapter != first.chapter
                    || s.weaponPreference
                    != first.weaponPreference
                    || s.spendingStyle
                    != first.spendingStyle) {
                throw new IllegalArgumentException(
                        "Boss skill cells must share behavior");
            }
            by.put(s.skill, s);
        }
        if (by.size() != CampaignBalanceSimulator
                .SkillProfile.values().length) {
            throw new IllegalArgumentException(
                    "all three Boss skill cells required");
        }
        return by;
    }

    private static void requireOrderedAscending(
            List<String> out, String metric,
            float novice, float standard,
            float expert, float tolerance) {
        // Fails only when a higher skill trails the one below it by more than the tolerance;
        // novice and expert are compared only through standard, so two steps each within tolerance
        // can add up.
        if (standard + tolerance < novice
                || expert + tolerance < standard) {
            out.add(String.format(Locale.ROOT,
                    "%s not novice<=standard<=expert: %.3f/%.3f/%.3f",
                    metric, novice, standard, expert));
        }
    }

    private static void requireOrderedDescending(
            List<String> out, String metric,
            float novice, float standard,
            float expert, float tolerance) {
        // Mirror of the ascending check: a higher skill may exceed the one below it by at most the
        // tolerance.
        if (standard > novice + tolerance
                || expert > standard + tolerance) {
            out.add(String.format(Locale.ROOT,
                    "%s not novice>=standard>=expert: %.3f/%.3f/%.3f",
                    metric, novice, standard, expert));
        }
    }

    private static void differenceAtMost(
            List<String> out, String metric,
            float first, float second, float max) {
        float difference = Math.abs(first - second);
        if (difference > max) {
            out.add(String.format(Locale.ROOT,
                    "%s delta %.3f > %.3f",
                    metric, difference, max));
        }
    }

    private static void requireAtLeast(
            List<String> failures, String metric,
            float actual, float minimum) {
        // The comparison is strict, so a value equal to the minimum passes.
        if (actual < minimum) {
            failures.add(metric(metric, actual, "<",
                    minimum));
        }
    }

    private static void requireAtMost(
            List<String> failures, String metric,
            float actual, float maximum) {
        if (actual > maximum) {
            failures.add(metric(metric, actual, ">",
                    maximum));
        }
    }

    private static String metric(String metric,
                                 float actual, String relation, float target) {
        // Locale.ROOT keeps the decimal point as '.' in every locale, with three decimals, e.g.
        // "bossHitsP90 16.000 > 15.000".
        return String.format(Locale.ROOT,
                "%s %.3f %s %.3f", metric, actual,
                relation, target);
    }
}
