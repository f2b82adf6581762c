/*
 * Runs the campaign simulator for every chapter and run profile, checks the summaries against the
 * persona, boss, arrival and public-launch gates, and prints each finding. Each profile gets four
 * simulated batches. The two seed-paired normal summaries are kept per chapter, then regrouped by
 * skill, spending style and weapon preference for gates that compare profiles. Summaries from all
 * chapters build up in two lists that the public-launch gates judge once every chapter is done.
 * Each finding string adds one to a running total, and a non-zero total ends the run with an
 * exception.
 */
package com.fenlavia.zombiesurvivor.core.balance;

import com.fenlavia.zombiesurvivor.core.balance.CampaignBalanceSimulator.SkillProfile;
import com.fenlavia.zombiesurvivor.core.balance.CampaignSimulationBatch.ProfileSummary;
import com.fenlavia.zombiesurvivor.core.balance.CampaignStochasticSimulator.RunProfile;
import com.fenlavia.zombiesurvivor.core.balance.CampaignStochasticSimulator.SimulationOptions;
import com.fenlavia.zombiesurvivor.core.balance.CampaignStochasticSimulator.SpendingStyle;
import com.fenlavia.zombiesurvivor.core.balance.CampaignStochasticSimulator.WeaponPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs every chapter and run profile under a primary and a secondary seed and
 * reports the persona, boss, arrival and public-launch gate findings.
 */
public final class CampaignPersonaReport {

    /**
     * Used only when the command line gives no seed; the two seeds drive independent passes whose
     * summaries the stability gates compare profile by profile.
     */
    private static final long DEFAULT_PRIMARY_SEED = 1101508619L;
    private static final long DEFAULT_SECONDARY_SEED = 1861050048L;
    /**
     * Default batch size per profile and option set; the public-launch gates report any summary
     * whose sampleCount is under 512.
     */
    private static final int DEFAULT_SEEDS_PER_PROFILE = 1024;

    private CampaignPersonaReport() {}

    /**
     * Optional arguments in order are primary seed, secondary seed and seeds per profile.
     * Long.decode also accepts "0x"/"#" hex, leading-zero octal and a sign, while Integer.parseInt
     * takes decimal only; malformed input throws NumberFormatException before any simulation.
     */
    public static void main(String[] args) {
        long primarySeed = args.length > 0 ? Long.decode(args[0]) : DEFAULT_PRIMARY_SEED;
        long secondarySeed = args.length > 1 ? Long.decode(args[1]) : DEFAULT_SECONDARY_SEED;
        int seedCount = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_SEEDS_PER_PROFILE;
        // runs totals simulated seeds across all batches for the result line; failures totals
        // individual finding strings, so one gate can add several.
        int runs = 0;
        int failures = 0;
        System.out.println("EXACT_PERSONA_STRESS_MODEL primarySeed=" + primarySeed
                + " secondarySeed=" + secondarySeed + " seedsPerProfile=" + seedCount);
        List<ProfileSummary> primarySummaries = new ArrayList<>();
        List<ProfileSummary> secondarySummaries = new ArrayList<>();
        // Chapter identity does not depend on any simulation, so it is checked once, under the
        // label "all".
        failures += report("arrival-chapter-identity", "all",
                CampaignArrivalGates.chapterIdentityFailures());
        // The loop index is zero-based and goes to the simulator as is; labels built from it add
        // one.
        for (int chapter = 0; chapter < CampaignBalance.chapterCount(); chapter++) {
            // Per-chapter lists hold only this chapter's normal-option summaries, so the grouping
            // gates after the profile loop never mix chapters.
            List<ProfileSummary> primaryChapter = new ArrayList<>();
            List<ProfileSummary> secondaryChapter = new ArrayList<>();
            for (RunProfile profile : RunProfile.allProfiles()) {
                SimulationOptions normal = SimulationOptions.DEFAULT;
                ProfileSummary primary = summarize(chapter, profile, primarySeed,
                        seedCount, normal);
                ProfileSummary secondary = summarize(chapter, profile, secondarySeed,
                        seedCount, normal);
                // The counterfactual batches reuse the primary seed and seed count, so they differ
                // from the primary batch only in options; they feed the counterfactual gate alone
                // and are not kept.
                ProfileSummary noCrafting = summarize(chapter, profile, primarySeed,
                        seedCount, SimulationOptions.NO_PAID_CRAFTING);
                ProfileSummary noRecovery = summarize(chapter, profile, primarySeed,
                        seedCount, SimulationOptions.NO_RECOVERY);
                primaryChapter.add(primary);
                secondaryChapter.add(secondary);
                primarySummaries.add(primary);
                secondarySummaries.add(secondary);
                // Four batches per profile, so the default 1024 seeds add 4096 runs for each
                // profile.
                runs += seedCount * 4;
                System.out.println("PRIMARY " + primary.toReportLine());
                // This label takes the chapter from the summary, while the grouping labels below
                // use the loop index plus one.
                String label = "C" + primary.chapter + "_" + primary.profileId;
                // Each gate family is run on the primary and secondary summaries separately, then
                // its stability check compares the pair.
                failures += report("profile", label,
                        CampaignPersonaGates.profileFailures(primary));
                failures += report("secondary-profile", label,
                        CampaignPersonaGates.profileFailures(secondary));
                failures += report("stability", label,
                        CampaignPersonaGates.stabilityFailures(primary, secondary));
                failures += report("boss-profile", label,
                        CampaignBossGates.profileFailures(primary));
                failures += report("secondary-boss-profile", label,
                        CampaignBossGates.profileFailures(secondary));
                failures += report("boss-stability", label,
                        CampaignBossGates.stabilityFailures(primary, secondary));
                failures += report("arrival-profile", label,
                        CampaignArrivalGates.profileFailures(primary));
                failures += report("secondary-arrival-profile", label,
                        CampaignArrivalGates.profileFailures(secondary));
                failures += report("arrival-stability", label,
                        CampaignArrivalGates.stabilityFailures(primary, secondary));
                failures += report("counterfactual", label,
                        CampaignPersonaGates.counterfactualFailures(primary, noCrafting, noRecovery));
            }
            // Runs after every profile of the chapter has been summarized; cell-spread gates see
            // all of this chapter's profiles for one skill at a time.
            for (SkillProfile skill : SkillProfile.values()) {
                String label = "C" + (chapter + 1) + "_" + skill;
                failures += report("boss-cell-spread", label,
                        CampaignBossGates.cellSpreadFailures(filterSkill(primaryChapter, skill)));
                failures += report("secondary-boss-cell-spread", label,
                        CampaignBossGates.cellSpreadFailures(filterSkill(secondaryChapter, skill)));
                failures += report("arrival-cell-spread", label,
                        CampaignArrivalGates.cellSpreadFailures(filterSkill(primaryChapter, skill)));
                failures += report("secondary-arrival-cell-spread", label,
                        CampaignArrivalGates.cellSpreadFailures(filterSkill(secondaryChapter, skill)));
                // Preference gates get the summaries that share both skill and spending style.
                for (SpendingStyle style : SpendingStyle.values()) {
                    String preferenceLabel = "C" + (chapter + 1) + "_" + skill + "_" + style;
                    failures += report("preference", preferenceLabel,
                            CampaignPersonaGates.preferenceFailures(filterPreferences(
                                    primaryChapter, skill, style)));
                    failures += report("secondary-preference", preferenceLabel,
                            CampaignPersonaGates.preferenceFailures(filterPreferences(
                                    secondaryChapter, skill, style)));
                }
                // Economy gates get the summaries that share skill and weapon preference; spending
                // style is not matched.
                for (WeaponPreference weapon : WeaponPreference.values()) {
                    String economyLabel = "C" + (chapter + 1) + "_" + skill + "_" + weapon;
                    failures += report("economy", economyLabel,
                            CampaignPersonaGates.economyFailures(filterSpending(
                                    primaryChapter, skill, weapon)));
                    failures += report("secondary-economy", economyLabel,
                            CampaignPersonaGates.economyFailures(filterSpending(
                                    secondaryChapter, skill, weapon)));
                }
            }
            // Skill-ordering gates get summaries that share weapon and style but span every skill,
            // so they can compare skill levels.
            for (WeaponPreference weapon : WeaponPreference.values()) {
                for (SpendingStyle style : SpendingStyle.values()) {
                    String label = "C" + (chapter + 1) + "_" + weapon + "_" + style;
                    failures += report("boss-skill-order", label,
                            CampaignBossGates.skillOrderingFailures(
                                    filterSkills(primaryChapter, weapon, style)));
                    failures += report("secondary-boss-skill-order", label,
                            CampaignBossGates.skillOrderingFailures(
                                    filterSkills(secondaryChapter, weapon, style)));
                    failures += report("arrival-skill-order", label,
                            CampaignArrivalGates.skillOrderingFailures(
                                    filterSkills(primaryChapter, weapon, style)));
                    failures += report("secondary-arrival-skill-order", label,
                            CampaignArrivalGates.skillOrderingFailures(
                                    filterSkills(secondaryChapter, weapon, style)));
                }
            }
        }
        // Public-launch output and gates come after the chapter loop because they need summaries
        // from every chapter.
        System.out.println(CampaignPublicLaunchGates.summaryLine("PRIMARY", primarySummaries));
        System.out.println(CampaignPublicLaunchGates.summaryLine("SECONDARY", secondarySummaries));
        failures += report("public-launch", "primary", CampaignPublicLaunchGates.failures(primarySummaries));
        failures += report("public-launch", "secondary", CampaignPublicLaunchGates.failures(secondarySummaries));
        System.out.println("EXACT_PERSONA_RESULT runs=" + runs + " failures=" + failures);
        // An uncaught exception from main makes the JVM exit with a non-zero status after the
        // result line has printed; CampaignPublicLaunchReport lets it pass through too.
        if (failures > 0) {
            throw new IllegalStateException("Exact-persona report failed with "
                    + failures + " gate findings");
        }
    }

    /**
     * Simulates seedCount runs starting from seed with the given options, then folds that batch
     * into one ProfileSummary.
     */
    private static ProfileSummary summarize(int chapter, RunProfile profile, long seed,
            int seedCount, SimulationOptions options) {
        return CampaignSimulationBatch.summarizeProfile(chapter, profile,
                CampaignSimulationBatch.simulateProfileBatch(
                        chapter, profile, seed, seedCount, options));
    }

    /**
     * Keeps, in input order, the summaries matching both skill and spending style; returns an
     * empty list when none match.
     */
    private static List<ProfileSummary> filterPreferences(
            List<ProfileSummary> summaries, SkillProfile skill, SpendingStyle style) {
        List<ProfileSummary> filtered = new ArrayList<>();
        for (ProfileSummary summary : summaries) {
            if (summary.skill == skill && summary.spendingStyle == style) filtered.add(summary);
        }
        return filtered;
    }

    /**
     * Matches on skill and weapon preference only; spending style is ignored.
     */
    private static List<ProfileSummary> filterSpending(
            List<ProfileSummary> summaries, SkillProfile skill, WeaponPreference weapon) {
        List<ProfileSummary> filtered = new ArrayList<>();
        for (ProfileSummary summary : summaries) {
            if (summary.skill == skill && summary.weaponPreference == weapon) {
                filtered.add(summary);
            }
        }
        return filtered;
    }

    /**
     * Keeps every summary of one skill, whatever its weapon preference or spending style.
     */
    private static List<ProfileSummary> filterSkill(
            List<ProfileSummary> summaries, SkillProfile skill) {
        List<ProfileSummary> filtered = new ArrayList<>();
        for (ProfileSummary summary : summaries) {
            if (summary.skill == skill) filtered.add(summary);
        }
        return filtered;
    }

    /**
     * Matches on weapon preference and spending style, so the result can hold one summary per
     * skill level.
     */
    private static List<ProfileSummary> filterSkills(
            List<ProfileSummary> summaries, WeaponPreference weapon, SpendingStyle style) {
        List<ProfileSummary> filtered = new ArrayList<>();
        for (ProfileSummary summary : summaries) {
            if (summary.weaponPreference == weapon && summary.spendingStyle == style) {
                filtered.add(summary);
            }
        }
        return filtered;
    }

    /**
     * Prints the whole list on one line only when it is non-empty and returns its size, so zero
     * findings return 0 and print nothing. The list must not be null.
     */
    private static int report(String kind, String label, List<String> failures) {
        if (!failures.isEmpty()) {
            System.out.println("  FAIL " + kind + " " + label + " " + failures);
        }
        return failures.size();
    }
}
