/*
 * Checks campaign arrival data and returns readable failure messages instead of throwing when a
 * value is out of range; it throws IllegalArgumentException only when inputs are malformed, such
 * as wrong cell counts or mismatched chapter, skill or profile. Single profile summaries are
 * checked against absolute bounds, groups of nine cells against spread limits, per-skill triples
 * for wave ordering, and two seeds of one profile for drift. Two further audits read
 * CampaignArrivalPlans directly, for chapter family sets and for warning and fingerprint
 * authoring. Every check goes through a few helpers that append formatted messages, and each
 * public method returns an unmodifiable list.
 */
package com.fenlavia.zombiesurvivor.core.balance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Cell-level campaign gates for arrival plans.
 *
 * These gates bound both absolute medians and the drift allowed between two
 * seeds that describe one profile cell.
 */
public final class CampaignArrivalGates {
    /**
     * Wave caps per chapter, indexed by the summary's 1-based chapter minus one: chapter 1 allows
     * 8 median waves and chapter 5 allows 11. A chapter outside 1..5 raises
     * ArrayIndexOutOfBoundsException before any check runs.
     */
    private static final int[] AUTHORED_WAVES = {8, 9, 10, 11, 11};

    private CampaignArrivalGates() {
    }

    /**
     * Collects every bound violation for one summary rather than stopping at the first, so one
     * call reports all of them.
     */
    public static List<String> profileFailures(CampaignSimulationBatch.ProfileSummary s) {
        List<String> failures = new ArrayList<String>();
        int waves = AUTHORED_WAVES[s.chapter - 1];
        requireAtLeast(failures, "arrivalWavesMedian", s.arrivalWavesMedian, 1.0f);
        requireAtMost(failures, "arrivalWavesMedian", s.arrivalWavesMedian, waves);
        requireAtLeast(failures, "arrivalPressureMedian", s.arrivalPressureMedian, CampaignArrivalPressure.MIN_MULTIPLIER);
        requireAtMost(failures, "arrivalPressureMedian", s.arrivalPressureMedian, CampaignArrivalPressure.MAX_MULTIPLIER);
        requireAtLeast(failures, "arrivalDeploymentSecondsMedian",
                s.arrivalDeploymentSecondsMedian, 0.01f);
        // The deployment ceiling scales with the chapter's wave cap; chapter 3 allows 10 times
        // MAX_DEPLOYMENT_SECONDS.
        requireAtMost(failures, "arrivalDeploymentSecondsMedian",
                s.arrivalDeploymentSecondsMedian, waves * CampaignArrivalPlans.MAX_DEPLOYMENT_SECONDS);
        requireAtLeast(failures, "arrivalMaxReservedP90", s.arrivalMaxReservedP90, 1.0f);
        requireAtMost(failures, "arrivalMaxReservedP90", s.arrivalMaxReservedP90, 64.0f);
        // Each family rate must lie in [0, 1], and together they must sum to 1 within 0.001; rates
        // summing to 0.995 add a total failure even when each rate is in range.
        float total = 0.0f;
        for (CampaignArrivalPlans.ArrivalFamily family
                : CampaignArrivalPlans.ArrivalFamily.values()) {
            float rate = s.arrivalFamilyRate(family);
            requireAtLeast(failures, "arrivalFamilyRate." + family, rate, 0.0f);
            requireAtMost(failures, "arrivalFamilyRate." + family, rate, 1.0f);
            total += rate;
        }
        if (Math.abs(total - 1.0f) > 0.001f) {
            failures.add(String.format(Locale.ROOT,
                    "arrivalFamilyRate total %.3f != 1.000", total));
        }
        return Collections.unmodifiableList(failures);
    }

    /**
     * Takes nine cells that share chapter and skill and limits how far their wave and pressure
     * medians may spread. Wave medians from 8 to 10 give a spread of 2 and pass, because the limit
     * is inclusive, while 8 to 10.5 fails.
     */
    public static List<String> cellSpreadFailures(List<CampaignSimulationBatch.ProfileSummary> cells) {
        if (cells == null || cells.size() != 9) {
            throw new IllegalArgumentException("exactly nine arrival persona cells required");
        }
        CampaignSimulationBatch.ProfileSummary first = cells.get(0);
        // Infinite starting values let the first cell set both the minimum and the maximum.
        float minimumWave = Float.POSITIVE_INFINITY;
        float maximumWave = Float.NEGATIVE_INFINITY;
        float minimumPressure = Float.POSITIVE_INFINITY;
        float maximumPressure = Float.NEGATIVE_INFINITY;
        for (CampaignSimulationBatch.ProfileSummary summary : cells) {
            // Each cell is compared with the first one, so a single mismatch anywhere throws
            // before any failure is collected.
            if (summary.chapter != first.chapter || summary.skill != first.skill) {
                throw new IllegalArgumentException(
                        "arrival spread cells must share chapter and skill");
            }
            minimumWave = Math.min(minimumWave, summary.arrivalWavesMedian);
            maximumWave = Math.max(maximumWave, summary.arrivalWavesMedian);
            minimumPressure = Math.min(minimumPressure, summary.arrivalPressureMedian);
            maximumPressure = Math.max(maximumPressure, summary.arrivalPressureMedian);
        }
        List<String> failures = new ArrayList<String>();
        requireAtMost(failures, "arrivalWaveCellSpread",
                maximumWave - minimumWave, 2.0f);
        requireAtMost(failures, "arrivalPressureCellSpread",
                maximumPressure - minimumPressure, 0.04f);
        return Collections.unmodifiableList(failures);
    }

    /**
     * Wave medians may dip by up to one wave from novice to standard and from standard to expert.
     * With novice 9, a standard median of 8 passes (8 + 1 is not below 9), but 7.5 fails.
     */
    public static List<String> skillOrderingFailures(
            List<CampaignSimulationBatch.ProfileSummary> cells) {
        EnumMap<CampaignBalanceSimulator.SkillProfile, CampaignSimulationBatch.ProfileSummary> by =
                bySkill(cells);
        // These lookups cannot return null, because bySkill throws unless every SkillProfile value
        // has a summary.
        CampaignSimulationBatch.ProfileSummary novice = by.get(CampaignBalanceSimulator.SkillProfile.NOVICE);
        CampaignSimulationBatch.ProfileSummary standard = by.get(CampaignBalanceSimulator.SkillProfile.STANDARD);
        CampaignSimulationBatch.ProfileSummary expert = by.get(CampaignBalanceSimulator.SkillProfile.EXPERT);
        List<String> failures = new ArrayList<String>();
        if (standard.arrivalWavesMedian + 1.0f < novice.arrivalWavesMedian
                || expert.arrivalWavesMedian + 1.0f < standard.arrivalWavesMedian) {
            failures.add(String.format(Locale.ROOT,
                    "arrivalWavesMedian not novice<=standard<=expert: %.1f/%.1f/%.1f",
                    novice.arrivalWavesMedian, standard.arrivalWavesMedian,
                    expert.arrivalWavesMedian));
        }
        return Collections.unmodifiableList(failures);
    }

    /**
     * Compares two summaries of the same chapter and profileId and limits the absolute difference
     * of each median and each family rate. The limits are inclusive: pressure medians 1.00 and
     * 1.015 pass, and 1.00 and 1.02 fail.
     */
    public static List<String> stabilityFailures(
            CampaignSimulationBatch.ProfileSummary first,
            CampaignSimulationBatch.ProfileSummary second) {
        if (first.chapter != second.chapter || !first.profileId.equals(second.profileId)) {
            throw new IllegalArgumentException("arrival summaries must describe the same profile");
        }
        List<String> failures = new ArrayList<String>();
        differenceAtMost(failures, "arrivalWavesMedian",
                first.arrivalWavesMedian, second.arrivalWavesMedian, 1.0f);
        differenceAtMost(failures, "arrivalLaneSwitchesMedian",
                first.arrivalLaneSwitchesMedian, second.arrivalLaneSwitchesMedian, 4.0f);
        differenceAtMost(failures, "arrivalPressureMedian",
                first.arrivalPressureMedian, second.arrivalPressureMedian, 0.015f);
        differenceAtMost(failures, "arrivalDeploymentSecondsMedian",
                first.arrivalDeploymentSecondsMedian, second.arrivalDeploymentSecondsMedian,
                4.5f);
        differenceAtMost(failures, "arrivalMaxReservedP90",
                first.arrivalMaxReservedP90, second.arrivalMaxReservedP90, 2.0f);
        for (CampaignArrivalPlans.ArrivalFamily family
                : CampaignArrivalPlans.ArrivalFamily.values()) {
            differenceAtMost(failures, "arrivalFamilyRate." + family,
                    first.arrivalFamilyRate(family), second.arrivalFamilyRate(family), 0.08f);
        }
        return Collections.unmodifiableList(failures);
    }

    /**
     * Uses 0-based chapter indices with CampaignArrivalPlans.chapterFamilies. Each chapter must
     * include the listed families and may include others; only chapter index 0 also has families
     * it must not have.
     */
    public static List<String> chapterIdentityFailures() {
        List<String> failures = new ArrayList<String>();
        requireFamilies(failures, 0,
                CampaignArrivalPlans.ArrivalFamily.FOCUSED,
                CampaignArrivalPlans.ArrivalFamily.CROSS,
                CampaignArrivalPlans.ArrivalFamily.PINCER);
        requireFamilies(failures, 1,
                CampaignArrivalPlans.ArrivalFamily.CROSS,
                CampaignArrivalPlans.ArrivalFamily.TRIDENT,
                CampaignArrivalPlans.ArrivalFamily.ROTATE);
        requireFamilies(failures, 2,
                CampaignArrivalPlans.ArrivalFamily.PINCER,
                CampaignArrivalPlans.ArrivalFamily.ROTATE);
        requireFamilies(failures, 3,
                CampaignArrivalPlans.ArrivalFamily.ROTATE,
                CampaignArrivalPlans.ArrivalFamily.TRIDENT);
        requireFamilies(failures, 4,
                CampaignArrivalPlans.ArrivalFamily.TRIDENT,
                CampaignArrivalPlans.ArrivalFamily.PINCER,
                CampaignArrivalPlans.ArrivalFamily.ROTATE);
        if (CampaignArrivalPlans.chapterFamilies(0).contains(
                CampaignArrivalPlans.ArrivalFamily.ROTATE)
                || CampaignArrivalPlans.chapterFamilies(0).contains(
                        CampaignArrivalPlans.ArrivalFamily.TRIDENT)) {
            failures.add("chapter 1 must not use ROTATE or TRIDENT");
        }
        return Collections.unmodifiableList(failures);
    }

    /**
     * Authoring audit of the opening and wave plans: checks warning bounds,
     * warning/family consistency and unique readability fingerprints.
     */
    public static List<String> readabilityAuthoringFailures() {
        List<String> failures = new ArrayList<String>();
        // One fingerprint set is shared across every chapter, so uniqueness is checked across the
        // whole campaign and not just within a chapter.
        Set<String> prints = new HashSet<String>();
        int openings = 0;
        int waves = 0;
        // Walks the opening plan of every chapter, then every wave of every objective, counting
        // each kind so the totals can be checked against the authored constants.
        for (int chapter = 0; chapter < CampaignBalance.chapterCount(); chapter++) {
            auditReadablePlan(failures, CampaignArrivalPlans.opening(chapter), prints);
            openings++;
            for (int objective = 0; objective < CampaignArrivalPlans.objectiveCount(chapter);
                    objective++) {
                for (int wave = 0; wave < CampaignArrivalPlans.waveCount(chapter, objective);
                        wave++) {
                    auditReadablePlan(failures,
                            CampaignArrivalPlans.wave(chapter, objective, wave), prints);
                    waves++;
                }
            }
        }
        if (openings != CampaignArrivalPlans.TOTAL_OPENINGS) {
            failures.add("readability openings " + openings + " != " + CampaignArrivalPlans.TOTAL_OPENINGS);
        }
        if (waves != CampaignArrivalPlans.TOTAL_OBJECTIVE_WAVES) {
            failures.add("readability waves " + waves + " != " + CampaignArrivalPlans.TOTAL_OBJECTIVE_WAVES);
        }
        // auditReadablePlan records one fingerprint per plan, so the set size equals the plan
        // count only when no fingerprint repeats. A repeat is reported both for each plan and once
        // here.
        if (prints.size() != openings + waves) {
            failures.add("readability fingerprints are not unique");
        }
        // Checks the authored warning of every family, including any family that no plan uses.
        for (CampaignArrivalPlans.ArrivalFamily family
                : CampaignArrivalPlans.ArrivalFamily.values()) {
            float warning = CampaignArrivalPlans.warningFor(family);
            if (warning < CampaignArrivalPlans.MIN_WARNING_SECONDS
                    || warning > CampaignArrivalPlans.MAX_WARNING_SECONDS) {
                failures.add("warning out of bounds for " + family + ": " + warning);
            }
        }
        return Collections.unmodifiableList(failures);
    }

    /**
     * The fingerprint is recorded even when a warning check fails, so a plan with a bad warning
     * still takes part in the uniqueness check.
     */
    private static void auditReadablePlan(List<String> failures,
            CampaignArrivalPlans.ArrivalPlan plan, Set<String> prints) {
        if (plan.warningSeconds < CampaignArrivalPlans.MIN_WARNING_SECONDS
                || plan.warningSeconds > CampaignArrivalPlans.MAX_WARNING_SECONDS) {
            failures.add(plan.id + " warning out of bounds: " + plan.warningSeconds);
        }
        // Exact float equality: the plan must carry the very value that warningFor returns for its
        // family, not a value that is merely close.
        if (plan.warningSeconds != CampaignArrivalPlans.warningFor(plan.family)) {
            failures.add(plan.id + " warning does not match family authoring");
        }
        if (!prints.add(plan.fingerprint())) {
            failures.add(plan.id + " duplicate readability fingerprint");
        }
    }

    /**
     * Builds the requested families minus the legal set and reports any that remain, with a
     * 1-based chapter number. For chapter index 2, requesting PINCER and ROTATE when only PINCER
     * is legal gives "chapter 3 missing arrival families [ROTATE]".
     */
    private static void requireFamilies(List<String> failures, int chapter,
            CampaignArrivalPlans.ArrivalFamily... families) {
        Set<CampaignArrivalPlans.ArrivalFamily> legal =
                CampaignArrivalPlans.chapterFamilies(chapter);
        EnumSet<CampaignArrivalPlans.ArrivalFamily> missing =
                EnumSet.noneOf(CampaignArrivalPlans.ArrivalFamily.class);
        for (CampaignArrivalPlans.ArrivalFamily family : families) {
            missing.add(family);
        }
        missing.removeAll(legal);
        if (!missing.isEmpty()) {
            failures.add("chapter " + (chapter + 1) + " missing arrival families " + missing);
        }
    }

    /**
     * Keys the summaries by skill after checking that they share chapter, weapon preference and
     * spending style, so the cells differ only in skill.
     */
    private static EnumMap<CampaignBalanceSimulator.SkillProfile, CampaignSimulationBatch.ProfileSummary> bySkill(
            List<CampaignSimulationBatch.ProfileSummary> cells) {
        // The list must hold one summary per SkillProfile value.
        if (cells == null || cells.size() != CampaignBalanceSimulator.SkillProfile.values().length) {
            throw new IllegalArgumentException("exactly three arrival skill summaries required");
        }
        CampaignSimulationBatch.ProfileSummary first = cells.get(0);
        EnumMap<CampaignBalanceSimulator.SkillProfile, CampaignSimulationBatch.ProfileSummary> by =
                new EnumMap<CampaignBalanceSimulator.SkillProfile, CampaignSimulationBatch.ProfileSummary>(
                        CampaignBalanceSimulator.SkillProfile.class);
        for (CampaignSimulationBatch.ProfileSummary summary : cells) {
            if (summary.chapter != first.chapter
                    || summary.weaponPreference != first.weaponPreference
                    || summary.spendingStyle != first.spendingStyle) {
                throw new IllegalArgumentException("arrival skill cells must share behavior");
            }
            by.put(summary.skill, summary);
        }
        if (by.size() != CampaignBalanceSimulator.SkillProfile.values().length) {
            throw new IllegalArgumentException("all three arrival skill cells required");
        }
        return by;
    }

    /**
     * The difference is symmetric and a delta equal to the maximum passes. Left 9, right 10.5 with
     * maximum 1 gives "name delta 1.500 > 1.000".
     */
    private static void differenceAtMost(List<String> failures, String name, float left,
            float right, float maximum) {
        float delta = Math.abs(left - right);
        if (delta > maximum) {
            failures.add(String.format(Locale.ROOT, "%s delta %.3f > %.3f",
                    name, delta, maximum));
        }
    }

    /**
     * Strict comparison, so a value equal to the minimum passes.
     */
    private static void requireAtLeast(List<String> failures, String name, float value,
            float minimum) {
        if (value < minimum) {
            failures.add(metric(name, value, "<", minimum));
        }
    }

    /**
     * Strict comparison, so a value equal to the maximum passes. For example, an
     * arrivalMaxReservedP90 of exactly 64 is accepted.
     */
    private static void requireAtMost(List<String> failures, String name, float value,
            float maximum) {
        if (value > maximum) {
            failures.add(metric(name, value, ">", maximum));
        }
    }

    /**
     * Locale.ROOT keeps a '.' decimal separator whatever the default locale is, so messages read
     * the same on every machine; values and bounds are shown to three decimals.
     */
    private static String metric(String name, float value, String direction, float bound) {
        return String.format(Locale.ROOT, "%s %.3f %s %.3f", name, value, direction, bound);
    }
}
