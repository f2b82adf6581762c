/*
 * Keeps a fixed table of five chapters by three stages of Boss attack plans. The table is built
 * once when the class loads and is served through plan, which takes a zero-based chapter and a
 * one-based stage. Each AttackPlan mixes aimed lanes, a rotating radial ring, ground hazards and a
 * charge time, and each aimed lane is an angle offset paired with a speed scale. The AttackPlan
 * constructor rejects payloads outside the release limits. fingerprint and chapterFingerprint
 * write plans as text with two decimals in Locale.ROOT, so the output does not depend on the
 * default locale.
 */
package com.fenlavia.zombiesurvivor.core.balance;

import java.util.Locale;

/**
 * Immutable authored Boss attack data.
 */
public final class CampaignBossPatterns {
    public static final int CHAPTER_COUNT = 5;
    public static final int STAGE_COUNT = 3;
    /**
     * Caps aimed lanes plus radial projectiles in one plan; the largest authored total is 11, one
     * aimed lance plus a ten-lane ring in chapter 5.
     */
    public static final int MAX_PROJECTILES_PER_RELEASE = 11;
    /**
     * Caps groundHazardCount; station-terminal-lock authors exactly 14, the limit itself.
     */
    public static final int MAX_HAZARDS_PER_RELEASE = 14;

    public enum AttackFamily { AIMED, RADIAL, HAZARD, CHARGE }

    private static final float[] NONE = new float[0];

    /**
     * Rows are zero-based chapters and columns are stage minus one. Positional arguments run:
     * aimed offsets, aimed speed scales, radial count, ring base degrees, ring rotation in degrees
     * per second, radial speed scale, hazard count, charge seconds. A plan that breaks the
     * AttackPlan bounds throws during static initialisation, which Java reports as
     * ExceptionInInitializerError when the class is first used.
     */
    private static final AttackPlan[][] PLANS = {
        { // 1: single aimed shot, three-lane fan, eight-shot ring with an aimed shot
            plan("reed-locked-shot", lanes(0), speeds(1.00f), 0, 0, 0, 0, 0, 0),
            plan("reed-cutting-fan", lanes(-16, 0, 16), speeds(.92f, 1, .92f), 0, 0, 0, 0, 0, 0),
            plan("reed-harvest-ring", lanes(0), speeds(1.25f), 8, 0, 0, .82f, 0, 0)
        },
        { // 2: five-lane fan with zero, twelve and fourteen ground hazards
            stationPlan("station-platform-fan", 0),
            stationPlan("station-burning-platforms", 12),
            stationPlan("station-terminal-lock", 14)
        },
        { // 3: six, eight and ten charge lanes
            plan("convoy-six-lane-charge", NONE, NONE, 6, 0, 32, .82f, 0, 1.20f),
            plan("convoy-eight-lane-charge", NONE, NONE, 8, 0, 32, .82f, 0, 1.20f),
            plan("convoy-ten-lane-charge", NONE, NONE, 10, 0, 32, .82f, 0, 1.20f)
        },
        { // 4: four, six and eight spoke lances
            plan("barometer-four-spoke-lance", lanes(0), speeds(1.30f), 4, 15, 0, .76f, 0, 0),
            plan("barometer-six-spoke-lance", lanes(0), speeds(1.30f), 6, 30, 0, .76f, 0, 0),
            plan("barometer-eight-spoke-lance", lanes(0), speeds(1.30f), 8, 45, 0, .76f, 0, 0)
        },
        { // 5: ten-lane ring with an aimed lance, then adding ground hazards
            plan("priest-ten-voice-lance", lanes(0), speeds(1.35f), 10, 9, 0, .84f, 0, 0),
            plan("priest-burning-choir", lanes(0), speeds(1.35f), 10, 18, 0, .84f, 12, 0),
            plan("priest-final-choir", lanes(0), speeds(1.35f), 10, 27, 0, .84f, 12, 0)
        }
    };

    private CampaignBossPatterns() {}

    /**
     * Chapter is zero-based while stage is one-based, so plan(1, 2) returns
     * station-burning-platforms; the chapter error message adds one to print a one-based number.
     */
    public static AttackPlan plan(int chapterIndex, int stageIndex) {
        if (chapterIndex < 0 || chapterIndex >= CHAPTER_COUNT)
            throw new IllegalArgumentException("Unknown story Boss chapter " + (chapterIndex + 1));
        if (stageIndex < 1 || stageIndex > STAGE_COUNT)
            throw new IllegalArgumentException("Unknown story Boss stage " + stageIndex);
        return PLANS[chapterIndex][stageIndex - 1];
    }

    /**
     * Takes a zero-based chapter and joins its three stage fingerprints in stage order with ||
     * between them; an out-of-range chapter throws through plan.
     */
    public static String chapterFingerprint(int chapter) {
        StringBuilder out = new StringBuilder();
        for (int stage = 1; stage <= STAGE_COUNT; stage++) {
            if (stage > 1) out.append("||");
            out.append(plan(chapter, stage).fingerprint());
        }
        return out.toString();
    }

    /**
     * All three station stages share one five-lane fan spaced 13 degrees apart, with the centre
     * lane slowest at .88 and the outer lanes at full speed; only the hazard count differs.
     */
    private static AttackPlan stationPlan(String id, int hazards) {
        return plan(
            id, lanes(-26, -13, 0, 13, 26), speeds(1, .91f, .88f, .91f, 1),
            0, 0, 0, 0, hazards, 0);
    }

    private static AttackPlan plan(String id, float[] aimed, float[] aimedSpeed,
        int radial, float base, float rotation, float radialSpeed, int hazards, float charge) {
        return new AttackPlan(id, aimed, aimedSpeed, radial, base, rotation,
            radialSpeed, hazards, charge);
    }

    /**
     * Both return the varargs array itself and only label what each argument in the PLANS table
     * means; the AttackPlan constructor copies it.
     */
    private static float[] lanes(float... value) { return value; }
    private static float[] speeds(float... value) { return value; }
    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the default locale, so fingerprints
     * compare as plain strings.
     */
    private static String fmt(float value) { return String.format(Locale.ROOT, "%.2f", value); }

    public static final class AttackPlan {
        public final String id;
        private final float[] aimedOffsetsDegrees;
        private final float[] aimedSpeedScales;
        public final int radialProjectileCount;
        public final float radialBaseDegrees;
        public final float radialRotationDegreesPerSecond;
        public final float radialSpeedScale;
        public final int groundHazardCount;
        public final float chargeSeconds;

        private AttackPlan(String id, float[] aimed, float[] speeds,
            int radial, float base, float rotation, float radialSpeed,
            int hazards, float charge) {
            if (id == null || id.isEmpty())
                throw new IllegalArgumentException("Attack id is required");
            if (aimed.length != speeds.length)
                throw new IllegalArgumentException("Every aimed lane needs a speed scale");
            this.id = id;
            this.aimedOffsetsDegrees = aimed.clone();
            this.aimedSpeedScales = speeds.clone();
            this.radialProjectileCount = radial;
            this.radialBaseDegrees = base;
            this.radialRotationDegreesPerSecond = rotation;
            this.radialSpeedScale = radialSpeed;
            this.groundHazardCount = hazards;
            this.chargeSeconds = charge;
            // Runs after every field is set because totalProjectileCount reads them. Example:
            // barometer-eight-spoke-lance totals 1 + 8 = 9 projectiles, within 11.
            if (totalProjectileCount() > MAX_PROJECTILES_PER_RELEASE
                || hazards > MAX_HAZARDS_PER_RELEASE || radial < 0 || hazards < 0 || charge < 0)
                throw new IllegalArgumentException("Boss attack payload exceeds authored bounds: " + id);
        }

        public int aimedLaneCount() { return aimedOffsetsDegrees.length; }
        public float aimedOffsetDegrees(int index) { return aimedOffsetsDegrees[index]; }
        public float aimedSpeedScale(int index) { return aimedSpeedScales[index]; }
        public int totalProjectileCount() { return aimedOffsetsDegrees.length + radialProjectileCount; }
        public boolean hasAimedLanes() { return aimedOffsetsDegrees.length > 0; }
        public boolean hasRadialLanes() { return radialProjectileCount > 0; }
        public boolean hasGroundHazards() { return groundHazardCount > 0; }
        public boolean hasCharge() { return chargeSeconds > 0; }

        public boolean hasFamily(AttackFamily family) {
            switch (family) {
            case AIMED: return hasAimedLanes();
            case RADIAL: return hasRadialLanes();
            case HAZARD: return hasGroundHazards();
            case CHARGE: return hasCharge();
            default: throw new IllegalArgumentException("Unknown attack family " + family);
            }
        }

        /**
         * Ring rotation after the given seconds: the authored base angle plus
         * the authored rotation rate.
         */
        public float captureRadialRotation(float inheritedSeconds) {
            // The result is not wrapped into 0..360. Example: a convoy plan with base 0 and 32
            // degrees per second gives 80 after 2.5 seconds, while barometer and priest plans
            // rotate 0 per second and stay at their base.
            return radialBaseDegrees + inheritedSeconds * radialRotationDegreesPerSecond;
        }

        /**
         * Spaces lanes evenly from the captured angle: with 8 lanes and captured 45, lane 3 lies
         * at 45 + 3 × 45 = 180. Every lane index throws on a plan without a ring.
         */
        public float radialLaneDegrees(int lane, float captured) {
            if (lane < 0 || lane >= radialProjectileCount)
                throw new IllegalArgumentException("Unknown radial lane " + lane + " for " + id);
            return captured + lane * 360f / radialProjectileCount;
        }

        /**
         * Relative deterministic pressure of this authored payload.
         */
        public float payloadPressure() {
            // Each aimed lane adds its speed scale times a factor that is 1.0 at offset 0 and
            // falls toward .72 as the offset grows. Example for reed-cutting-fan: a 16-degree lane
            // gets risk 1 / 1.5 ≈ .667, factor ≈ .907, times .92 ≈ .834. Two of those plus the
            // centre's 1.0 give about 2.67.
            float pressure = 0f;
            for (int i = 0; i < aimedSpeedScales.length; i++) {
                float offsetRisk = 1f / (1f + Math.abs(aimedOffsetsDegrees[i]) / 32f);
                pressure += aimedSpeedScales[i] * (.72f + .28f * offsetRisk);
            }
            // The flat .65 applies only when a ring exists; reed-harvest-ring gets .65 + 8 × .08 =
            // 1.29 on top of its 1.25 aimed lane.
            if (radialProjectileCount > 0) pressure += .65f + .08f * radialProjectileCount;
            return pressure + groundHazardCount * .05f + chargeSeconds * .35f;
        }

        public String fingerprint() {
            StringBuilder out = new StringBuilder(id).append("|a=");
            for (int i = 0; i < aimedOffsetsDegrees.length; i++) {
                if (i > 0) out.append(',');
                out.append(fmt(aimedOffsetsDegrees[i])).append('@').append(fmt(aimedSpeedScales[i]));
            }
            return out.append("|r=").append(radialProjectileCount)
                .append('@').append(fmt(radialBaseDegrees))
                .append('+').append(fmt(radialRotationDegreesPerSecond))
                .append('@').append(fmt(radialSpeedScale))
                .append("|h=").append(groundHazardCount)
                .append("|c=").append(fmt(chargeSeconds)).toString();
        }
    }
}
