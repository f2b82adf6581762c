/*
 * Runs a seeded simulation batch for every chapter and skill profile, prints each summary line
 * with its gate results and any death locations, and counts the gate findings across all rows. The
 * first optional argument sets the base seed and the second sets how many seeds each chapter and
 * skill pair uses. Data flows from the batch simulator into the summary, and from there into the
 * distribution gates.
 */
package com.fenlavia.zombiesurvivor.core.balance;

import java.util.List;

public final class CampaignStochasticReport {
    private CampaignStochasticReport() {}

    public static void main(String[] args) {
        // A non-numeric argument makes the parse throw NumberFormatException before any report
        // line is printed.
        long baseSeed = args.length > 0 ? Long.parseLong(args[0]) : 1592598566L;
        int seedCount = args.length > 1 ? Integer.parseInt(args[1]) : 64;
        System.out.println("SYNTHETIC_STRESS_MODEL seedBase=" + baseSeed + " seedsPerVariant=" + seedCount);
        int failures = 0;
        for (int chapterIndex = 0; chapterIndex < CampaignBalance.chapterCount(); chapterIndex++) {
            for (CampaignBalanceSimulator.SkillProfile skill : CampaignBalanceSimulator.SkillProfile.values()) {
                CampaignSimulationBatch.Summary row = CampaignSimulationBatch.summarize(chapterIndex, skill,
                        CampaignSimulationBatch.simulateSkillBatch(chapterIndex, skill, baseSeed, seedCount));
                System.out.println(row.toReportLine());
                List<String> errors = CampaignDistributionGates.failures(row);
                // Each failure message counts separately, so one row can add several findings.
                failures += errors.size();
                System.out.println("  gates=" + (errors.isEmpty() ? "PASS" : errors));
                if (!row.deathsByLocation.isEmpty()) System.out.println("  deaths=" + row.deathsByLocation);
            }
        }
        System.out.println("SYNTHETIC_STRESS_RESULT failures=" + failures);
        // The throw comes only after every row has been printed, so the full report is kept; the
        // uncaught exception also gives the JVM a nonzero exit status.
        if (failures > 0) throw new IllegalStateException("Synthetic stress report failed with " + failures + " gate findings");
    }
}
