/*
 * Checks campaign simulation summaries against fixed balance thresholds and turns every breached
 * threshold into a formatted message rather than stopping at the first one. Per-profile limits are
 * looked up in tables indexed by skill ordinal and by chapter minus one. Other checks compare
 * sibling summaries: the three weapon-preference runs of one cell, the three spending-style runs
 * of one cell, a baseline against its no-craft and no-recovery runs, and two runs of the same
 * profile. Mismatched or incomplete inputs throw IllegalArgumentException instead of adding a
 * message; otherwise each public method returns an unmodifiable list that is empty when all gates
 * pass.
 */
package com.fenlavia.zombiesurvivor.core.balance;

import com.fenlavia.zombiesurvivor.core.balance.CampaignBalanceSimulator.SkillProfile;
import com.fenlavia.zombiesurvivor.core.balance.CampaignStochasticSimulator.SpendingStyle;
import com.fenlavia.zombiesurvivor.core.balance.CampaignStochasticSimulator.WeaponPreference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

/**
 * Campaign player-experience gates checked against simulation summaries.
 * Each check returns a list of human-readable failure messages.
 */
public final class CampaignPersonaGates {
    /**
     * A profile simulated fewer times than this still runs every other gate, but also gets a
     * sampleCount failure of the form "sampleCount 300.000 < 512.000".
     */
    public static final int MINIMUM_SAMPLE_COUNT = 512;
    /**
     * Rows are indexed by SkillProfile ordinal and columns by chapter minus one, so chapters must
     * be 1 to 5 and skills must have ordinals 0 to 2, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final float[][] COMPLETION_MIN = {
        {0.45F, 0.25F, 0.35F, 0.12F, 0.05F},
        {0.88F, 0.86F, 0.86F, 0.86F, 0.80F},
        {0.97F, 0.97F, 0.97F, 0.97F, 0.97F}
    };
    /**
     * Upper bound on completion, applied only to NOVICE profiles, indexed by chapter minus one.
     */
    private static final float[] NOVICE_COMPLETION_MAX = {0.90F, 0.85F, 0.88F, 0.78F, 0.65F};
    /**
     * Maximum 90th-percentile run duration, with the same skill-by-chapter layout as
     * COMPLETION_MIN.
     */
    private static final float[][] DURATION_P90_MAX = {
        {390F, 450F, 450F, 660F, 820F},
        {230F, 240F, 240F, 310F, 380F},
        {180F, 180F, 190F, 230F, 260F}
    };
    /**
     * Largest allowed gap between the best and worst completion rates across weapon preferences,
     * indexed by skill ordinal only.
     */
    private static final float[] PREFERENCE_COMPLETION_SPREAD_MAX = {0.12F, 0.08F, 0.04F};
    /**
     * Completion floor for STANDARD profiles when paid crafting is disabled, indexed by chapter
     * minus one.
     */
    private static final float[] STANDARD_NO_CRAFT_COMPLETION_MIN = {0.85F, 0.82F, 0.82F, 0.78F, 0.68F};
    private static final float[] REWARD_CLAIM_P90_MAX = {18F, 12F, 9F};

    private CampaignPersonaGates() {
    }

    /**
     * Builds a chapter-and-skill cell from the summary; for chapter 3 with skill ordinal 1, the
     * completion floor is COMPLETION_MIN[1][2] = 0.86, so a rate of 0.80 adds "completionRate
     * 0.800 < 0.860".
     */
    public static List<String> profileFailures(CampaignSimulationBatch.ProfileSummary s) {
        List<String> failures = new ArrayList<>();
        int chapterIndex = s.chapter - 1;
        int skillIndex = s.skill.ordinal();
        int sampleCount = s.sampleCount;
        if (sampleCount < MINIMUM_SAMPLE_COUNT) {
            failures.add(metric("sampleCount", sampleCount, MINIMUM_SAMPLE_COUNT, true));
        }
        requireAtLeast(failures, "completionRate", s.completionRate,
            COMPLETION_MIN[skillIndex][chapterIndex]);
        if (s.skill == SkillProfile.NOVICE) {
            requireAtMost(failures, "completionRate", s.completionRate, NOVICE_COMPLETION_MAX[chapterIndex]);
        }
        requireAtLeast(failures, "bossAttemptRate", s.bossAttemptRate, 0.88F);
        requireAtMost(failures, "durationP90", s.durationP90, DURATION_P90_MAX[skillIndex][chapterIndex]);
        requireAtLeast(failures, "rewardClaimWindowsMedian", s.rewardClaimWindowsMedian, 2F);
        // Applying both an at-least and an at-most check with limit 1 means any value other than
        // exactly 1 fails, so every reward cache must be picked up.
        requireAtLeast(failures, "rewardCachePickupCoverage", s.rewardCachePickupCoverage, 1F);
        requireAtMost(failures, "rewardCachePickupCoverage", s.rewardCachePickupCoverage, 1F);
        // This pair also pins the claim completion rate to exactly 1.
        requireAtLeast(failures, "rewardClaimCompletionRate", s.rewardClaimCompletionRate, 1F);
        requireAtMost(failures, "rewardClaimCompletionRate", s.rewardClaimCompletionRate, 1F);
        requireAtMost(failures, "rewardClaimSecondsP90", s.rewardClaimSecondsP90, REWARD_CLAIM_P90_MAX[skillIndex]);
        // NOVICE profiles get no ammo floor; the floor for EXPERT is four times the floor for
        // STANDARD.
        if (s.skill == SkillProfile.STANDARD) {
            requireAtLeast(failures, "remainingAmmoP10", s.remainingAmmoP10, 0.01F);
        } else if (s.skill == SkillProfile.EXPERT) {
            requireAtLeast(failures, "remainingAmmoP10", s.remainingAmmoP10, 0.04F);
        }
        // Concentration is only judged with at least 64 deaths, and it is skipped when all deaths
        // fall in the single BOSS_STAGE_3 location, where full concentration is expected.
        if (s.deathCount >= 64 && !onlyFinalBossDeaths(s)) {
            requireAtMost(failures, "maxDeathConcentration", s.maxDeathConcentration, 0.995F);
        }
        return Collections.unmodifiableList(failures);
    }

    /**
     * Takes the weapon-preference summaries of one chapter, skill and spending-style cell and
     * checks completion spread and that each preference actually leans on its own weapon group.
     */
    public static List<String> preferenceFailures(
        List<CampaignSimulationBatch.ProfileSummary> summaries) {
        EnumMap<WeaponPreference, CampaignSimulationBatch.ProfileSummary> byP = byPreference(summaries);
        // byPreference has already rejected a null or wrong-sized list, so index 0 exists; it
        // supplies the shared chapter, skill and style.
        CampaignSimulationBatch.ProfileSummary first = summaries.get(0);
        List<String> failures = new ArrayList<>();
        // Starting from the infinities lets the first summary set both bounds; with completions
        // 0.70, 0.74 and 0.81 the spread is 0.11.
        float lowestCompletion = Float.POSITIVE_INFINITY;
        float highestCompletion = Float.NEGATIVE_INFINITY;
        for (CampaignSimulationBatch.ProfileSummary summary : byP.values()) {
            lowestCompletion = Math.min(lowestCompletion, summary.completionRate);
            highestCompletion = Math.max(highestCompletion, summary.completionRate);
        }
        float completionSpread = highestCompletion - lowestCompletion;
        float allowedSpread = PREFERENCE_COMPLETION_SPREAD_MAX[first.skill.ordinal()];
        if (completionSpread > allowedSpread) {
            failures.add(String.format(Locale.ROOT,
                "C%d %s %s preference completion spread %.3f > %.3f",
                first.chapter, first.skill, first.spendingStyle, completionSpread, allowedSpread));
        }

        // Chapter 1 uses narrower references: crowd-control is compared with the crowd-control
        // share in the precision and high-volume runs, while high-volume is compared only with the
        // high-volume share in the crowd-control run. Both need an uplift of just 0.005.
        if (first.chapter == 1) {
            float ccOther = averageRoleShare(byP, WeaponPreference.CROWD_CONTROL,
                WeaponPreference.PRECISION, WeaponPreference.HIGH_VOLUME);
            requireRoleUplift(failures, byP, WeaponPreference.CROWD_CONTROL, ccOther, 0.005F);
            float hvOther = roleShare(byP.get(WeaponPreference.CROWD_CONTROL), WeaponPreference.HIGH_VOLUME);
            requireRoleUplift(failures, byP, WeaponPreference.HIGH_VOLUME, hvOther, 0.005F);
        } else {
            requireRoleAgainstOthers(failures, byP, WeaponPreference.PRECISION,
                roleUpliftMinimum(first.chapter, WeaponPreference.PRECISION));
            requireRoleAgainstOthers(failures, byP, WeaponPreference.CROWD_CONTROL,
                roleUpliftMinimum(first.chapter, WeaponPreference.CROWD_CONTROL));
            // Chapter 3 skips the high-volume uplift gate; precision and crowd-control are still
            // checked.
            if (first.chapter != 3) {
                requireRoleAgainstOthers(failures, byP, WeaponPreference.HIGH_VOLUME,
                    roleUpliftMinimum(first.chapter, WeaponPreference.HIGH_VOLUME));
            }
        }
        return Collections.unmodifiableList(failures);
    }

    /**
     * Expects the conservative, balanced and aggressive runs of one cell and checks that spending,
     * crafting and gadget use rise with spending style.
     */
    public static List<String> economyFailures(
        List<CampaignSimulationBatch.ProfileSummary> summaries) {
        EnumMap<SpendingStyle, CampaignSimulationBatch.ProfileSummary> byStyle = bySpending(summaries);
        CampaignSimulationBatch.ProfileSummary cons = byStyle.get(SpendingStyle.CONSERVATIVE);
        CampaignSimulationBatch.ProfileSummary bal = byStyle.get(SpendingStyle.BALANCED);
        CampaignSimulationBatch.ProfileSummary agg = byStyle.get(SpendingStyle.AGGRESSIVE);
        List<String> failures = new ArrayList<>();
        // Spending participation may dip by up to 0.03 between adjacent styles; crafts and uses
        // get no tolerance and must not decrease at all.
        requireOrdered(failures, "spendingParticipation", cons.spendingParticipation,
            bal.spendingParticipation, agg.spendingParticipation, 0.03F);
        requireOrdered(failures, "gadgetCraftsMedian", cons.gadgetCraftsMedian,
            bal.gadgetCraftsMedian, agg.gadgetCraftsMedian, 0F);
        requireOrdered(failures, "gadgetUsesMedian", cons.gadgetUsesMedian,
            bal.gadgetUsesMedian, agg.gadgetUsesMedian, 0F);
        // Beyond ordering, aggressive medians must be at least one full unit above conservative
        // ones, so 2 crafts against 1.5 fails.
        if (agg.gadgetCraftsMedian < cons.gadgetCraftsMedian + 1F) {
            failures.add("aggressive median crafts do not exceed conservative by one");
        }
        if (agg.gadgetUsesMedian < cons.gadgetUsesMedian + 1F) {
            failures.add("aggressive median uses do not exceed conservative by one");
        }
        if (cons.chapter == 1) {
            requireAtMost(failures, "conservativeChapter1Spending", cons.spendingParticipation, 0.70F);
        }
        return Collections.unmodifiableList(failures);
    }

    /**
     * Compares a baseline run with runs that disable paid crafting and recovery drops.
     * requireSameProfile throws before any message is built if the chapter or profileId differs.
     */
    public static List<String> counterfactualFailures(
        CampaignSimulationBatch.ProfileSummary baseline,
        CampaignSimulationBatch.ProfileSummary noCraft,
        CampaignSimulationBatch.ProfileSummary noRecovery) {
        requireSameProfile(baseline, noCraft);
        requireSameProfile(baseline, noRecovery);
        List<String> failures = new ArrayList<>();
        if (noCraft.spendingParticipation > 0F || noCraft.gadgetCraftsMedian > 0F) {
            failures.add("paid-crafting-disabled run still reports paid crafting");
        }
        if (baseline.skill == SkillProfile.STANDARD) {
            requireAtLeast(failures, "noCraftCompletion", noCraft.completionRate,
                STANDARD_NO_CRAFT_COMPLETION_MIN[baseline.chapter - 1]);
        }
        // The drop is signed, so a counterfactual that completes more often than the baseline
        // never fails here; 0.90 against 0.35 gives 0.550 and fails.
        float craftDrop = baseline.completionRate - noCraft.completionRate;
        if (craftDrop > 0.50F) {
            failures.add(String.format(Locale.ROOT, "noCraft completion drop %.3f > 0.500", craftDrop));
        }
        float recoveryDrop = baseline.completionRate - noRecovery.completionRate;
        if (recoveryDrop > 0.20F) {
            failures.add(String.format(Locale.ROOT, "noRecovery completion drop %.3f > 0.200", recoveryDrop));
        }
        if (noRecovery.recoveryRate > 0F || noRecovery.recoveryDropRate > 0F
            || noRecovery.recoveryPickupRate > 0F) {
            failures.add("recovery-disabled run still reports a drop or pickup");
        }
        requireAtLeast(failures, "baselineRecoveryWindows", baseline.recoveryWindowsMedian, 2F);
        // The pickup-rate range is only enforced once there are at least 30 recovery drops, to
        // avoid judging a rate from a handful of events.
        if (baseline.recoveryDropCount >= 30) {
            requireAtLeast(failures, "baselineRecoveryPickupRate", baseline.recoveryPickupRate, 0.70F);
            requireAtMost(failures, "baselineRecoveryPickupRate", baseline.recoveryPickupRate, 1F);
        }
        requireAtLeast(failures, "baselineRecoveryMinimumLead", baseline.recoveryMinimumLead, 2F);
        requireAtLeast(failures, "baselineRewardPickupCoverage", baseline.rewardCachePickupCoverage, 1F);
        requireAtLeast(failures, "baselineRewardClaimCompletion", baseline.rewardClaimCompletionRate, 1F);
        requireAtLeast(failures, "noCraftBossAttemptRate", noCraft.bossAttemptRate, 0.80F);
        return Collections.unmodifiableList(failures);
    }

    /**
     * Compares two runs of the same profile and flags any metric whose absolute difference exceeds
     * a fixed tolerance. Completion 0.60 against 0.75 gives a delta of 0.150, which exceeds 0.12.
     */
    public static List<String> stabilityFailures(
        CampaignSimulationBatch.ProfileSummary first,
        CampaignSimulationBatch.ProfileSummary second) {
        requireSameProfile(first, second);
        ArrayList<String> failures = new ArrayList<>();
        requireDifferenceAtMost(failures, "completionRate", first.completionRate, second.completionRate, 0.12F);
        requireDifferenceAtMost(failures, "durationP90", first.durationP90, second.durationP90, 30F);
        requireDifferenceAtMost(failures, "spendingParticipation", first.spendingParticipation,
            second.spendingParticipation, 0.10F);
        requireDifferenceAtMost(failures, "remainingAmmoP10", first.remainingAmmoP10, second.remainingAmmoP10, 0.12F);
        requireDifferenceAtMost(failures, "rewardClaimSecondsP90", first.rewardClaimSecondsP90,
            second.rewardClaimSecondsP90, 2.5F);
        return Collections.unmodifiableList(failures);
    }

    /**
     * Rejects a list whose size differs from the number of preferences or whose entries span
     * cells. The final size check catches duplicates, because a repeated preference overwrites its
     * map entry and leaves another preference missing.
     */
    private static EnumMap<WeaponPreference, CampaignSimulationBatch.ProfileSummary> byPreference(
        List<CampaignSimulationBatch.ProfileSummary> summaries) {
        if (summaries == null || summaries.size() != WeaponPreference.values().length) {
            throw new IllegalArgumentException("exactly three preference summaries required");
        }
        CampaignSimulationBatch.ProfileSummary first = summaries.get(0);
        EnumMap<WeaponPreference, CampaignSimulationBatch.ProfileSummary> map =
            new EnumMap<>(WeaponPreference.class);
        for (CampaignSimulationBatch.ProfileSummary summary : summaries) {
            if (summary.chapter != first.chapter || summary.skill != first.skill
                || summary.spendingStyle != first.spendingStyle) {
                throw new IllegalArgumentException("preference summaries must share a cell");
            }
            map.put(summary.weaponPreference, summary);
        }
        if (map.size() != WeaponPreference.values().length) {
            throw new IllegalArgumentException("all weapon preferences required");
        }
        return map;
    }

    /**
     * Mirrors byPreference but keys by spending style and requires a shared chapter, skill and
     * weapon preference instead.
     */
    private static EnumMap<SpendingStyle, CampaignSimulationBatch.ProfileSummary> bySpending(
        List<CampaignSimulationBatch.ProfileSummary> summaries) {
        if (summaries == null || summaries.size() != SpendingStyle.values().length) {
            throw new IllegalArgumentException("exactly three spending summaries required");
        }
        CampaignSimulationBatch.ProfileSummary first = summaries.get(0);
        EnumMap<SpendingStyle, CampaignSimulationBatch.ProfileSummary> map =
            new EnumMap<>(SpendingStyle.class);
        for (CampaignSimulationBatch.ProfileSummary summary : summaries) {
            if (summary.chapter != first.chapter || summary.skill != first.skill
                || summary.weaponPreference != first.weaponPreference) {
                throw new IllegalArgumentException("economy summaries must share a cell");
            }
            map.put(summary.spendingStyle, summary);
        }
        if (map.size() != SpendingStyle.values().length) {
            throw new IllegalArgumentException("all spending styles required");
        }
        return map;
    }

    /**
     * Collects the preferences other than the group in declaration order, with first taking the
     * earliest one and second the one that comes last. The group's own share is then compared with
     * the mean share that those runs spend on the group's weapons.
     */
    private static void requireRoleAgainstOthers(List<String> failures,
        EnumMap<WeaponPreference, CampaignSimulationBatch.ProfileSummary> summaries,
        WeaponPreference groupPreference, float minimumUplift) {
        WeaponPreference first = null;
        WeaponPreference second = null;
        for (WeaponPreference preference : WeaponPreference.values()) {
            if (preference == groupPreference) {
                continue;
            }
            if (first == null) {
                first = preference;
            } else {
                second = preference;
            }
        }
        requireRoleUplift(failures, summaries, groupPreference,
            averageRoleShare(summaries, groupPreference, first, second), minimumUplift);
    }

    /**
     * Uplift is the share of damage the group's own run deals with its weapons minus the reference
     * share; an own 0.300 against a reference 0.270 gives 0.030, which meets a 0.020 minimum.
     */
    private static void requireRoleUplift(List<String> failures,
        EnumMap<WeaponPreference, CampaignSimulationBatch.ProfileSummary> summaries,
        WeaponPreference groupPreference, float othersAverageShare, float minimumUplift) {
        float groupShare = roleShare(summaries.get(groupPreference), groupPreference);
        float uplift = groupShare - othersAverageShare;
        if (uplift < minimumUplift) {
            failures.add(String.format(Locale.ROOT,
                "%s role contribution uplift %.3f < %.3f (own %.3f reference %.3f)",
                groupPreference, uplift, minimumUplift, groupShare, othersAverageShare));
        }
    }

    /**
     * Measures how much of each of the two other runs' damage came from the group's weapons, then
     * averages the two equally.
     */
    private static float averageRoleShare(
        EnumMap<WeaponPreference, CampaignSimulationBatch.ProfileSummary> summaries,
        WeaponPreference groupPreference,
        WeaponPreference first, WeaponPreference second) {
        return (roleShare(summaries.get(first), groupPreference)
            + roleShare(summaries.get(second), groupPreference)) * 0.5F;
    }

    /**
     * A role's share is the sum of the damage shares of its weapons, so crowd-control adds
     * shotgun, laser and rocket.
     */
    private static float roleShare(CampaignSimulationBatch.ProfileSummary summary,
        WeaponPreference role) {
        return switch (role) {
            case PRECISION -> summary.weaponDamageShare(GameBalance.WeaponId.RIFLE);
            case CROWD_CONTROL -> summary.weaponDamageShare(GameBalance.WeaponId.SHOTGUN)
                + summary.weaponDamageShare(GameBalance.WeaponId.LASER)
                + summary.weaponDamageShare(GameBalance.WeaponId.ROCKET);
            case HIGH_VOLUME -> summary.weaponDamageShare(GameBalance.WeaponId.SMG)
                + summary.weaponDamageShare(GameBalance.WeaponId.MINIGUN);
            default -> throw new IllegalArgumentException("Unknown preference " + role);
        };
    }

    /**
     * Chapter 2 crowd-control needs 0.003 and chapter 5 high-volume needs 0.005; every other
     * chapter and group pair needs 0.020.
     */
    private static float roleUpliftMinimum(int chapter, WeaponPreference group) {
        if (chapter == 2 && group == WeaponPreference.CROWD_CONTROL) {
            return 0.003F;
        }
        if (chapter == 5 && group == WeaponPreference.HIGH_VOLUME) {
            return 0.005F;
        }
        return 0.020F;
    }

    /**
     * Fails when balanced sits more than the tolerance below conservative or aggressive sits more
     * than the tolerance below balanced; with tolerance 0.03, the values 0.50, 0.48 and 0.60 pass
     * because 0.48 + 0.03 is not below 0.50.
     */
    private static void requireOrdered(List<String> failures, String name,
        float cons, float bal, float agg, float tolerance) {
        if (bal + tolerance < cons || agg + tolerance < bal) {
            failures.add(String.format(Locale.ROOT,
                "%s not ordered conservative/balanced/aggressive: %.3f/%.3f/%.3f",
                name, cons, bal, agg));
        }
    }

    /**
     * Profile identity is chapter plus profileId; a mismatch is treated as a caller error and
     * thrown rather than reported as a failure.
     */
    private static void requireSameProfile(CampaignSimulationBatch.ProfileSummary a,
        CampaignSimulationBatch.ProfileSummary b) {
        if (a.chapter != b.chapter || !a.profileId.equals(b.profileId)) {
            throw new IllegalArgumentException("summaries must describe the same exact profile");
        }
    }

    /**
     * True only when the location map has exactly one key and that key is "BOSS_STAGE_3".
     */
    private static boolean onlyFinalBossDeaths(
        CampaignSimulationBatch.ProfileSummary summary) {
        return summary.deathsByLocation.size() == 1
            && summary.deathsByLocation.containsKey("BOSS_STAGE_3");
    }

    private static void requireAtLeast(List<String> failures, String name,
        float value, float limit) {
        if (value < limit) {
            failures.add(metric(name, value, limit, true));
        }
    }

    private static void requireAtMost(List<String> failures, String name,
        float value, float limit) {
        if (value > limit) {
            failures.add(metric(name, value, limit, false));
        }
    }

    private static void requireDifferenceAtMost(List<String> failures,
        String name, float a, float b, float limit) {
        // Uses the absolute difference, so the order of the two runs does not matter.
        float difference = Math.abs(a - b);
        if (difference > limit) {
            failures.add(String.format(Locale.ROOT, "%s delta %.3f > %.3f (%.3f vs %.3f)",
                name, difference, limit, a, b));
        }
    }

    /**
     * Locale.ROOT keeps the decimal point as "." whatever the default locale, and the sign shows
     * which side was breached, as in "durationP90 400.000 > 390.000".
     */
    private static String metric(String name, float value, float limit, boolean atLeast) {
        return String.format(Locale.ROOT, "%s %.3f %s %.3f",
            name, value, atLeast ? "<" : ">", limit);
    }
}
