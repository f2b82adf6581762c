/*
 * Judges the complete set of per-profile summaries from all chapters and returns each failed
 * condition as a readable string. One pass checks the chapter range, sample size and duplicate
 * (chapter, profile) keys, and builds per-chapter, per-skill completion sums and per-chapter
 * boss-attempt sums. A second pass turns these into means and checks the profile counts and the
 * absolute floors. The novice means from that pass then go to curveFailures, which compares
 * neighbouring chapters. completionMeans and summaryLine compute the same per-skill means for
 * printing, without any validation.
 */
package com.fenlavia.zombiesurvivor.core.balance;

import com.fenlavia.zombiesurvivor.core.balance.CampaignBalanceSimulator.SkillProfile;
import com.fenlavia.zombiesurvivor.core.balance.CampaignSimulationBatch.ProfileSummary;
import com.fenlavia.zombiesurvivor.core.balance.CampaignStochasticSimulator.RunProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Evaluates the public-launch gates over the exact profile summaries of every
 * chapter: profile coverage, completion means per skill, boss attempt means and
 * the novice difficulty curve.
 */
public final class CampaignPublicLaunchGates {

    /**
     * Expected total is chapterCount times this, for example 5 chapters need exactly 135
     * summaries.
     */
    public static final int EXPECTED_PROFILES_PER_CHAPTER = 27;
    /**
     * Chapter one's novice completion mean must fall within this inclusive band.
     */
    public static final float CHAPTER_ONE_NOVICE_MIN = 0.64f;
    public static final float CHAPTER_ONE_NOVICE_MAX = 0.78f;
    /**
     * Chapter two's novice mean may be up to this far below chapter three's.
     */
    public static final float CHAPTER_TWO_BELOW_THREE_TOLERANCE = 0.08f;
    /**
     * Chapter five's novice mean may exceed chapter four's by at most this much.
     */
    public static final float CHAPTER_FIVE_ABOVE_FOUR_TOLERANCE = 0.03f;

    /**
     * One floor per zero-based chapter index, so the gate can index at most five chapters.
     */
    private static final float[] STANDARD_COMPLETION_MEAN_MIN =
            {0.98f, 0.98f, 0.98f, 0.96f, 0.92f};
    private static final float EXPERT_COMPLETION_MEAN_MIN = 0.995f;
    private static final float BOSS_ATTEMPT_MEAN_MIN = 0.99f;

    private CampaignPublicLaunchGates() {}

    /**
     * Returns an unmodifiable list of findings; an empty list means every launch gate passed.
     */
    public static List<String> failures(List<ProfileSummary> summaries) {
        List<String> failures = new ArrayList<>();
        int expectedTotal = CampaignBalance.chapterCount()
                * EXPECTED_PROFILES_PER_CHAPTER;
        // A wrong total, or a null list counted as 0, yields this single finding and skips all
        // per-chapter analysis.
        if (summaries == null || summaries.size() != expectedTotal) {
            failures.add("exact profile summaries " + (summaries == null ? 0 : summaries.size())
                    + " != " + expectedTotal);
            return Collections.unmodifiableList(failures);
        }
        float[][] completionSums = new float[CampaignBalance.chapterCount()]
                [SkillProfile.values().length];
        float[] bossAttemptSums = new float[CampaignBalance.chapterCount()];
        int[][] profileCounts = new int[CampaignBalance.chapterCount()]
                [SkillProfile.values().length];
        int[] chapterCounts = new int[CampaignBalance.chapterCount()];
        Set<String> profileIds = new HashSet<>();
        for (ProfileSummary summary : summaries) {
            // Summary chapters are one-based; an out-of-range chapter is reported and left out of
            // every sum and count.
            if (summary.chapter < 1 || summary.chapter > CampaignBalance.chapterCount()) {
                failures.add("invalid chapter " + summary.chapter);
                continue;
            }
            if (summary.sampleCount < 512) {
                failures.add(summary.profileId + " sampleCount " + summary.sampleCount + " < 512");
            }
            // A duplicate key is reported but still added to the sums and counts, so it can also
            // trip the count checks below.
            String profileKey = summary.chapter + "|" + summary.profileId;
            if (!profileIds.add(profileKey)) {
                failures.add("duplicate exact profile " + profileKey);
            }
            int chapterIndex = summary.chapter - 1;
            completionSums[chapterIndex][summary.skill.ordinal()] += summary.completionRate;
            bossAttemptSums[chapterIndex] += summary.bossAttemptRate;
            profileCounts[chapterIndex][summary.skill.ordinal()]++;
            chapterCounts[chapterIndex]++;
        }
        float[] noviceMeans = new float[CampaignBalance.chapterCount()];
        for (int chapter = 0; chapter < CampaignBalance.chapterCount(); chapter++) {
            // This catches uneven spreads across chapters even when the overall total matched.
            if (chapterCounts[chapter] != EXPECTED_PROFILES_PER_CHAPTER) {
                failures.add("C" + (chapter + 1) + " profile count "
                        + chapterCounts[chapter] + " != " + EXPECTED_PROFILES_PER_CHAPTER);
            }
            for (SkillProfile skill : SkillProfile.values()) {
                int count = profileCounts[chapter][skill.ordinal()];
                // Expected count per skill is the profile total divided by the number of skill
                // levels, for example 27 profiles over 3 skills gives 9.
                int expectedSkillCount =
                        RunProfile.allProfiles().size() / SkillProfile.values().length;
                if (count != expectedSkillCount) {
                    failures.add("C" + (chapter + 1) + " " + skill
                            + " profile count " + count + " != 9");
                    // A skill with the wrong count gets no mean checks; for novice, noviceMeans
                    // stays 0f for that chapter, and the curve check then judges that zero.
                    continue;
                }
                // Example: standard sums of 8.595 over 9 profiles give 0.955, which in chapter
                // index 3 is under 0.96 and is reported.
                float completionMean = completionSums[chapter][skill.ordinal()] / count;
                if (skill == SkillProfile.NOVICE) noviceMeans[chapter] = completionMean;
                // Only standard and expert have absolute floors; novice is judged only through the
                // curve.
                if (skill == SkillProfile.STANDARD
                        && completionMean < STANDARD_COMPLETION_MEAN_MIN[chapter]) {
                    failures.add(metric("C" + (chapter + 1) + " standard completion mean",
                            completionMean, "<", STANDARD_COMPLETION_MEAN_MIN[chapter]));
                }
                if (skill == SkillProfile.EXPERT
                        && completionMean < EXPERT_COMPLETION_MEAN_MIN) {
                    failures.add(metric("C" + (chapter + 1) + " expert completion mean",
                            completionMean, "<", EXPERT_COMPLETION_MEAN_MIN));
                }
            }
            // Skipping chapters with no valid summaries avoids dividing by zero; the boss mean
            // covers every skill in the chapter.
            if (chapterCounts[chapter] > 0) {
                float bossAttemptMean = bossAttemptSums[chapter] / chapterCounts[chapter];
                if (bossAttemptMean < BOSS_ATTEMPT_MEAN_MIN) {
                    failures.add(metric("C" + (chapter + 1) + " boss attempt mean",
                            bossAttemptMean, "<", BOSS_ATTEMPT_MEAN_MIN));
                }
            }
        }
        // The curve check runs after all chapters because it compares neighbouring chapters'
        // novice means.
        failures.addAll(curveFailures(noviceMeans));
        return Collections.unmodifiableList(failures);
    }

    /**
     * Returns the mean completionRate for one skill at index chapter-1. Chapters with no matching
     * summary stay 0f, out-of-range chapters are ignored, and null input gives all zeros.
     */
    public static float[] completionMeans(List<ProfileSummary> summaries, SkillProfile skill) {
        float[] totals = new float[CampaignBalance.chapterCount()];
        int[] counts = new int[CampaignBalance.chapterCount()];
        if (summaries == null) return totals;
        for (ProfileSummary summary : summaries) {
            if (summary.skill == skill
                    && summary.chapter >= 1 && summary.chapter <= CampaignBalance.chapterCount()) {
                totals[summary.chapter - 1] += summary.completionRate;
                counts[summary.chapter - 1]++;
            }
        }
        for (int chapter = 0; chapter < totals.length; chapter++) {
            totals[chapter] = counts[chapter] == 0 ? 0f : totals[chapter] / counts[chapter];
        }
        return totals;
    }

    /**
     * Builds one line of novice, standard and expert mean arrays from completionMeans, so it
     * prints even when the gates would fail.
     */
    public static String summaryLine(String label, List<ProfileSummary> summaries) {
        return "PUBLIC_LAUNCH " + label
                + " novice=" + Arrays.toString(completionMeans(summaries, SkillProfile.NOVICE))
                + " standard=" + Arrays.toString(completionMeans(summaries, SkillProfile.STANDARD))
                + " expert=" + Arrays.toString(completionMeans(summaries, SkillProfile.EXPERT));
    }

    /**
     * Needs exactly chapterCount means and reads indexes 0 to 4 directly, so it works only for
     * five chapters.
     */
    static List<String> curveFailures(float[] noviceMeans) {
        if (noviceMeans == null || noviceMeans.length != CampaignBalance.chapterCount()) {
            return Collections.singletonList("five novice chapter means required");
        }
        List<String> failures = new ArrayList<>();
        if (noviceMeans[0] < CHAPTER_ONE_NOVICE_MIN) {
            failures.add(metric("C1 novice completion mean", noviceMeans[0],
                    "<", CHAPTER_ONE_NOVICE_MIN));
        }
        if (noviceMeans[0] > CHAPTER_ONE_NOVICE_MAX) {
            failures.add(metric("C1 novice completion mean", noviceMeans[0],
                    ">", CHAPTER_ONE_NOVICE_MAX));
        }
        // Example: C3 at 0.70 with C2 at 0.61 fails because 0.61 + 0.08 = 0.69 < 0.70, while C2 at
        // 0.62 reaches 0.70 and passes.
        if (noviceMeans[1] + CHAPTER_TWO_BELOW_THREE_TOLERANCE < noviceMeans[2]) {
            failures.add(String.format(Locale.ROOT,
                    "C2 novice completion mean %.3f is more than %.3f below C3 %.3f",
                    noviceMeans[1], CHAPTER_TWO_BELOW_THREE_TOLERANCE, noviceMeans[2]));
        }
        // Strict: an equal C4 and C3 mean is also reported.
        if (noviceMeans[3] >= noviceMeans[2]) {
            failures.add(String.format(Locale.ROOT,
                    "C4 novice completion mean %.3f is not below C3 %.3f",
                    noviceMeans[3], noviceMeans[2]));
        }
        // Example: C4 at 0.50 allows C5 up to about 0.53, so C5 at 0.54 is reported.
        if (noviceMeans[4] > noviceMeans[3] + CHAPTER_FIVE_ABOVE_FOUR_TOLERANCE) {
            failures.add(String.format(Locale.ROOT,
                    "C5 novice completion mean %.3f exceeds C4 %.3f plus tolerance %.3f",
                    noviceMeans[4], noviceMeans[3], CHAPTER_FIVE_ABOVE_FOUR_TOLERANCE));
        }
        return Collections.unmodifiableList(failures);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator with three places, whatever the default
     * locale.
     */
    private static String metric(String label, float actual, String operator, float bound) {
        return String.format(Locale.ROOT, "%s %.3f %s %.3f",
                label, actual, operator, bound);
    }
}
