/*
 * Turns an arrival plan and the number of enemies still to spawn into a clamped difficulty
 * multiplier and an overlap time. It reads the plan's family, lane count, lane switches, burst
 * size, cadence and deployment span. A null plan or a non-positive remaining count gives the
 * neutral values 1 and 0.
 */
package com.fenlavia.zombiesurvivor.core.balance;

public final class CampaignArrivalPressure {
    public static final float MIN_MULTIPLIER = 0.92f;
    public static final float MAX_MULTIPLIER = 1.12f;

    private CampaignArrivalPressure() {
    }

    /**
     * Difficulty multiplier from the plan's family tier plus exposure for distinct lanes, lane handoffs,
     * burst size and cadence, clamped to [MIN_MULTIPLIER, MAX_MULTIPLIER].
     */
    public static float multiplier(CampaignArrivalPlans.ArrivalPlan plan, int remaining) {
        if (plan == null || remaining <= 0) {
            return 1f;
        }
        float familyBase;
        switch (plan.family) {
            case FOCUSED:
                familyBase = 0.940f;
                break;
            case CROSS:
                familyBase = 0.985f;
                break;
            case PINCER:
                familyBase = 1.015f;
                break;
            case ROTATE:
                familyBase = 1.025f;
                break;
            case TRIDENT:
                familyBase = 1.045f;
                break;
            default:
                throw new IllegalArgumentException("Unknown arrival family " + plan.family);
        }
        float laneExposure = 0.012f * Math.max(0, plan.distinctLaneCount() - 1);
        float beats = Math.max(1, plan.beatCount(remaining));
        // Lane switches divided by the gaps between beats is a ratio from 0 to 1, so this term
        // adds at most 0.018.
        float handoffExposure = 0.018f * (plan.laneSwitches(remaining) / Math.max(1f, beats - 1f));
        float burstExposure = 0.012f * Math.max(0, plan.burstSize - 2);
        float cadenceExposure = Math.max(-0.018f,
                Math.min(0.018f, (0.42f - plan.cadenceSeconds) * 0.12f));
        // Example: the chapter 1 opening with 5 remaining gives 0.940 + 0 + 0 + 0 - 0.018, because
        // cadence 0.58 clamps the raw -0.0192. That sum is 0.922, which the clamp raises to 0.92.
        return clamp(familyBase + laneExposure + handoffExposure + burstExposure + cadenceExposure,
                MIN_MULTIPLIER, MAX_MULTIPLIER);
    }

    public static float deploymentOverlapSeconds(CampaignArrivalPlans.ArrivalPlan plan, int remaining) {
        // 18 percent of the plan's deployment span, so a span of 2.22 seconds gives about 0.40.
        return plan == null || remaining <= 0 ? 0f : plan.deploymentSpanSeconds(remaining) * 0.18f;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
