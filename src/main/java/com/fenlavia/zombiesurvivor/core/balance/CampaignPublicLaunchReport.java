/*
 * Entry point that rejects fewer than 512 seeds per profile, matching the gates' sampleCount
 * floor, then prints a header and hands the same arguments to CampaignPersonaReport.
 */
package com.fenlavia.zombiesurvivor.core.balance;

/** Entry point for the public-launch balance report. */
public final class CampaignPublicLaunchReport {

    private CampaignPublicLaunchReport() {}

    public static void main(String[] args) {
        int seedCount = args.length > 2 ? Integer.parseInt(args[2]) : 1024;
        if (seedCount < 512) {
            throw new IllegalArgumentException("seedsPerProfile must be at least 512");
        }
        System.out.println("PUBLIC_LAUNCH_BALANCE_REPORT");
        CampaignPersonaReport.main(args);
    }
}
