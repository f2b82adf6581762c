/*
 * Holds the fixed campaign spawn schedule: one opening plan per chapter and a chapter → objective
 * → wave table of plans. Each plan is built through plan(), which takes the warning time from the
 * family before the ArrivalPlan constructor checks timing and burst size. A plan maps an enemy's
 * spawn order to a lane by stepping through its lane list one burst at a time. It also reports
 * beat counts, lane switches and total deployment time for a given enemy count. Every public
 * lookup checks its indices against the tables and throws IllegalArgumentException when one is out
 * of range.
 */
package com.fenlavia.zombiesurvivor.core.balance;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public final class CampaignArrivalPlans {
    /**
     * Bounds the constructor enforces on warningSeconds; every value from warningFor lies inside
     * them, so the table plans built through plan() pass the check.
     */
    public static final float MIN_WARNING_SECONDS = 0.55f;
    public static final float MAX_WARNING_SECONDS = 0.80f;
    public static final float MAX_DEPLOYMENT_SECONDS = 5.2f;
    public static final int MAX_BURST_SIZE = 3;
    /**
     * These match the table sizes: five openings, and 7 + 8 + 9 + 10 + 10 = 44 waves across the
     * five chapters.
     */
    public static final int TOTAL_OPENINGS = 5;
    public static final int TOTAL_OBJECTIVE_WAVES = 44;

    private CampaignArrivalPlans() {
    }

    /**
     * Four diagonal corners; each constant stores the sign of its x and y direction, with north as
     * positive y and west as negative x.
     */
    public enum SpawnLane {
        NORTH_WEST(-1f, 1f),
        NORTH_EAST(1f, 1f),
        SOUTH_WEST(-1f, -1f),
        SOUTH_EAST(1f, -1f);

        private final float xSign;
        private final float ySign;

        SpawnLane(float xSign, float ySign) {
            this.xSign = xSign;
            this.ySign = ySign;
        }

        /**
         * Dot product of (dx, dy) with the lane's sign vector, so the lane facing the offset
         * scores highest; for dx = 2, dy = 1, NORTH_EAST scores 3 and SOUTH_WEST scores -3.
         */
        public float directionalScore(float dx, float dy) {
            return dx * xSign + dy * ySign;
        }
    }

    public enum ArrivalFamily {
        FOCUSED,
        CROSS,
        PINCER,
        ROTATE,
        TRIDENT
    }

    /**
     * Immutable timing and lane schedule for one wave, where a beat is one group of up to
     * burstSize consecutive enemies sharing a lane.
     */
    public static final class ArrivalPlan {
        public final String id;
        public final ArrivalFamily family;
        public final float initialDelaySeconds;
        public final float warningSeconds;
        public final float cadenceSeconds;
        public final int burstSize;
        /**
         * Never empty and never shared with callers: it is copied on the way in and on every read
         * through lanes().
         */
        private final SpawnLane[] laneCycle;

        private ArrivalPlan(String id, ArrivalFamily family, float initialDelaySeconds, float warningSeconds,
                            float cadenceSeconds, int burstSize, SpawnLane[] laneCycle) {
            // Rejects a missing identity, family or lanes, negative or non-finite delays, warnings
            // outside the MIN/MAX window, non-positive cadence and bursts outside
            // 1..MAX_BURST_SIZE, so the later division by burstSize and modulo by the lane count
            // cannot fail.
            if (id == null || id.isEmpty() || family == null || laneCycle == null || laneCycle.length == 0) {
                throw new IllegalArgumentException("Arrival plan identity, family, and lanes are required");
            }
            if (!Float.isFinite(initialDelaySeconds) || initialDelaySeconds < 0f
                    || !Float.isFinite(warningSeconds) || warningSeconds < MIN_WARNING_SECONDS
                    || warningSeconds > MAX_WARNING_SECONDS
                    || !Float.isFinite(cadenceSeconds) || cadenceSeconds <= 0f
                    || burstSize < 1 || burstSize > MAX_BURST_SIZE) {
                throw new IllegalArgumentException("Invalid arrival timing or burst size for " + id);
            }
            this.id = id;
            this.family = family;
            this.initialDelaySeconds = initialDelaySeconds;
            this.warningSeconds = warningSeconds;
            this.cadenceSeconds = cadenceSeconds;
            this.burstSize = burstSize;
            // Copying keeps the caller's varargs array from changing the cycle later.
            this.laneCycle = laneCycle.clone();
        }

        /**
         * Consecutive groups of burstSize spawn orders share one lane, and the groups walk the
         * cycle and wrap; with burstSize 2 and lanes NW, NE, orders 0 and 1 get NW, 2 and 3 get
         * NE, and 4 wraps back to NW.
         */
        public SpawnLane laneForEnemy(int spawnOrder) {
            if (spawnOrder < 0) {
                throw new IllegalArgumentException("enemy index must be non-negative");
            }
            return laneCycle[(spawnOrder / burstSize) % laneCycle.length];
        }

        public SpawnLane[] lanes() {
            return laneCycle.clone();
        }

        /**
         * Counts unique lanes and ignores repeats in the cycle, so NW, NE, NE, NW gives 2; copyOf
         * does not throw here because the cycle is never empty.
         */
        public int distinctLaneCount() {
            return EnumSet.copyOf(Arrays.asList(laneCycle)).size();
        }

        /**
         * Steps through beats in the same order laneForEnemy uses and counts changes between
         * adjacent beats; for lanes NW, NE, NE, NW with burstSize 2 and 5 enemies there are 3
         * beats, NW then NE then NE, so the result is 1.
         */
        public int laneSwitches(int enemyCount) {
            int beats = beatCount(enemyCount);
            int switches = 0;
            SpawnLane previous = null;
            for (int beat = 0; beat < beats; beat++) {
                SpawnLane lane = laneCycle[beat % laneCycle.length];
                if (previous != null && lane != previous) {
                    switches++;
                }
                previous = lane;
            }
            return switches;
        }

        /**
         * Ceiling of enemyCount / burstSize, with a negative count treated as zero, so 7 enemies
         * at burst 3 give 3 beats; the outer max keeps the result at zero if the addition
         * overflows for counts near Integer.MAX_VALUE.
         */
        public int beatCount(int enemyCount) {
            return Math.max(0, (Math.max(0, enemyCount) + burstSize - 1) / burstSize);
        }

        /**
         * The first beat lands after the initial delay plus the warning, and each further beat
         * adds one cadence; the chapter 1 opening with 5 enemies has 3 beats, giving 0.34 + 0.72 +
         * 2 × 0.58 = 2.22 seconds, and zero enemies give 0.
         */
        public float deploymentSpanSeconds(int enemyCount) {
            int beats = beatCount(enemyCount);
            return beats <= 0 ? 0f : initialDelaySeconds + warningSeconds + (beats - 1) * cadenceSeconds;
        }

        public String laneSummary() {
            return Arrays.toString(laneCycle);
        }

        /**
         * Encodes each float by its exact bit pattern rather than a rounded decimal, and keeps the
         * lane order, so plans that differ in any field or lane order produce different strings.
         */
        public String fingerprint() {
            return id + "|" + family + "|" + Float.floatToIntBits(initialDelaySeconds)
                    + "|" + Float.floatToIntBits(warningSeconds)
                    + "|" + Float.floatToIntBits(cadenceSeconds)
                    + "|" + burstSize + "|" + Arrays.toString(laneCycle);
        }
    }

    /**
     * Chapter indices run 0..4; requireChapter checks against WAVES, which has the same length as
     * OPENINGS.
     */
    public static ArrivalPlan opening(int chapterIndex) {
        requireChapter(chapterIndex);
        return OPENINGS[chapterIndex];
    }

    /**
     * Checks each level of the chapter → objective → wave table in turn, so the exception names
     * the first index that is out of range.
     */
    public static ArrivalPlan wave(int chapterIndex, int objectiveIndex, int waveIndex) {
        requireChapter(chapterIndex);
        if (objectiveIndex < 0 || objectiveIndex >= WAVES[chapterIndex].length) {
            throw new IllegalArgumentException("Unknown objective index " + objectiveIndex + " for chapter " + chapterIndex);
        }
        ArrivalPlan[] objective = WAVES[chapterIndex][objectiveIndex];
        if (waveIndex < 0 || waveIndex >= objective.length) {
            throw new IllegalArgumentException("Unknown wave index " + waveIndex + " for chapter "
                    + chapterIndex + " objective " + objectiveIndex);
        }
        return objective[waveIndex];
    }

    public static int objectiveCount(int chapterIndex) {
        requireChapter(chapterIndex);
        return WAVES[chapterIndex].length;
    }

    public static int waveCount(int chapterIndex, int objectiveIndex) {
        requireChapter(chapterIndex);
        if (objectiveIndex < 0 || objectiveIndex >= WAVES[chapterIndex].length) {
            throw new IllegalArgumentException("Unknown objective index " + objectiveIndex);
        }
        return WAVES[chapterIndex][objectiveIndex].length;
    }

    /**
     * Gathers the opening's family and every wave family for the chapter into a read-only set.
     */
    public static Set<ArrivalFamily> chapterFamilies(int chapterIndex) {
        requireChapter(chapterIndex);
        EnumSet<ArrivalFamily> families = EnumSet.of(OPENINGS[chapterIndex].family);
        for (ArrivalPlan[] objective : WAVES[chapterIndex]) {
            for (ArrivalPlan wave : objective) {
                families.add(wave.family);
            }
        }
        return Collections.unmodifiableSet(families);
    }

    /**
     * Shared chapter range check used by every public lookup.
     */
    private static void requireChapter(int chapterIndex) {
        if (chapterIndex < 0 || chapterIndex >= WAVES.length) {
            throw new IllegalArgumentException("Unknown chapter index " + chapterIndex);
        }
    }

    /**
     * Short aliases for the tables below; they must stay declared above OPENINGS and WAVES because
     * static fields initialize in textual order, and aliases declared later would still be null
     * when the tables are built.
     */
    private static final SpawnLane NW = SpawnLane.NORTH_WEST;
    private static final SpawnLane NE = SpawnLane.NORTH_EAST;
    private static final SpawnLane SW = SpawnLane.SOUTH_WEST;
    private static final SpawnLane SE = SpawnLane.SOUTH_EAST;

    /**
     * One plan per chapter, indexed like WAVES; in plan() the fifth argument is the cadence, not
     * the warning, so 0.58f here is the gap between beats.
     */
    private static final ArrivalPlan[] OPENINGS = {
            plan("c1-opening-west-read", ArrivalFamily.FOCUSED, 0.34f, 0.58f, 2, NW),
            plan("c2-opening-platform-cross", ArrivalFamily.CROSS, 0.30f, 0.48f, 2, NW, NE),
            plan("c3-opening-checkpoint-push", ArrivalFamily.FOCUSED, 0.28f, 0.44f, 2, SW),
            plan("c4-opening-pressure-rotation", ArrivalFamily.ROTATE, 0.26f, 0.40f, 3, SW, NW, NE),
            plan("c5-opening-transept-trident", ArrivalFamily.TRIDENT, 0.24f, 0.34f, 3, NW, NE, SW)
    };

    // Indexed by chapter, then objective, then wave.
    private static final ArrivalPlan[][][] WAVES = {
            // Chapter 1
            new ArrivalPlan[][]{
                    new ArrivalPlan[]{
                            plan("c1-o1-w1-west-read", ArrivalFamily.FOCUSED, 0.32f, 0.56f, 2, NW),
                            plan("c1-o1-w2-east-answer", ArrivalFamily.FOCUSED, 0.30f, 0.54f, 2, NE),
                            plan("c1-o1-w3-north-cross", ArrivalFamily.CROSS, 0.28f, 0.52f, 2, NW, NE)
                    },
                    new ArrivalPlan[]{
                            plan("c1-o2-w1-east-read", ArrivalFamily.FOCUSED, 0.28f, 0.52f, 2, NE),
                            plan("c1-o2-w2-north-cross", ArrivalFamily.CROSS, 0.26f, 0.50f, 2, NW, NE),
                            plan("c1-o2-w3-reed-pincer", ArrivalFamily.PINCER, 0.24f, 0.48f, 2, NW, NE, NE, NW),
                            plan("c1-o2-w4-final-cross", ArrivalFamily.CROSS, 0.22f, 0.46f, 2, NE, NW)
                    }
            },
            // Chapter 2
            new ArrivalPlan[][]{
                    new ArrivalPlan[]{
                            plan("c2-o1-w1-west-platform", ArrivalFamily.FOCUSED, 0.28f, 0.46f, 2, NW),
                            plan("c2-o1-w2-platform-cross", ArrivalFamily.CROSS, 0.26f, 0.44f, 2, NW, NE),
                            plan("c2-o1-w3-maintenance-pincer", ArrivalFamily.PINCER, 0.24f, 0.43f, 2, NW, SW),
                            plan("c2-o1-w4-station-trident", ArrivalFamily.TRIDENT, 0.22f, 0.42f, 2, NW, NE, SW)
                    },
                    new ArrivalPlan[]{
                            plan("c2-o2-w1-signal-cross", ArrivalFamily.CROSS, 0.25f, 0.43f, 2, NE, NW),
                            plan("c2-o2-w2-south-pincer", ArrivalFamily.PINCER, 0.23f, 0.41f, 2, NE, SW),
                            plan("c2-o2-w3-platform-trident", ArrivalFamily.TRIDENT, 0.21f, 0.40f, 3, NW, NE, SW),
                            plan("c2-o2-w4-terminal-rotation", ArrivalFamily.ROTATE, 0.20f, 0.38f, 3, SW, NW, NE)
                    }
            },
            // Chapter 3
            new ArrivalPlan[][]{
                    new ArrivalPlan[]{
                            plan("c3-o1-w1-south-checkpoint", ArrivalFamily.FOCUSED, 0.26f, 0.43f, 2, SW),
                            plan("c3-o1-w2-highway-cross", ArrivalFamily.CROSS, 0.24f, 0.41f, 2, SW, NE),
                            plan("c3-o1-w3-convoy-pincer", ArrivalFamily.PINCER, 0.22f, 0.40f, 2, NW, NE, SW),
                            plan("c3-o1-w4-checkpoint-rotation", ArrivalFamily.ROTATE, 0.20f, 0.38f, 3, SW, NW, NE)
                    },
                    new ArrivalPlan[]{
                            plan("c3-o2-w1-relay-cross", ArrivalFamily.CROSS, 0.24f, 0.40f, 2, NE, SW),
                            plan("c3-o2-w2-relay-pincer", ArrivalFamily.PINCER, 0.22f, 0.38f, 2, NW, SW, NE),
                            plan("c3-o2-w3-convoy-rotation", ArrivalFamily.ROTATE, 0.20f, 0.37f, 3, SW, NW, NE),
                            plan("c3-o2-w4-relay-trident", ArrivalFamily.TRIDENT, 0.18f, 0.35f, 3, NW, NE, SW),
                            plan("c3-o2-w5-final-pincer", ArrivalFamily.PINCER, 0.18f, 0.34f, 3, SW, NE, NW, NE)
                    }
            },
            // Chapter 4
            new ArrivalPlan[][]{
                    new ArrivalPlan[]{
                            plan("c4-o1-w1-lock-cross", ArrivalFamily.CROSS, 0.24f, 0.39f, 3, SW, NW),
                            plan("c4-o1-w2-lock-rotation", ArrivalFamily.ROTATE, 0.22f, 0.37f, 3, SW, NW, NE),
                            plan("c4-o1-w3-pressure-pincer", ArrivalFamily.PINCER, 0.20f, 0.36f, 3, NE, SW, NW),
                            plan("c4-o1-w4-tower-trident", ArrivalFamily.TRIDENT, 0.18f, 0.34f, 3, NW, NE, SW),
                            plan("c4-o1-w5-storm-rotation", ArrivalFamily.ROTATE, 0.18f, 0.32f, 3, SW, NW, NE)
                    },
                    new ArrivalPlan[]{
                            plan("c4-o2-w1-core-focus", ArrivalFamily.FOCUSED, 0.22f, 0.38f, 3, NE),
                            plan("c4-o2-w2-core-cross", ArrivalFamily.CROSS, 0.20f, 0.36f, 3, NE, SW),
                            plan("c4-o2-w3-core-pincer", ArrivalFamily.PINCER, 0.18f, 0.34f, 3, NW, SW, NE),
                            plan("c4-o2-w4-core-trident", ArrivalFamily.TRIDENT, 0.17f, 0.32f, 3, SW, NW, NE),
                            plan("c4-o2-w5-barometer-rotation", ArrivalFamily.ROTATE, 0.16f, 0.30f, 3, NE, SW, NW)
                    }
            },
            // Chapter 5
            new ArrivalPlan[][]{
                    new ArrivalPlan[]{
                            plan("c5-o1-w1-transept-cross", ArrivalFamily.CROSS, 0.22f, 0.34f, 3, NW, NE),
                            plan("c5-o1-w2-transept-trident", ArrivalFamily.TRIDENT, 0.20f, 0.32f, 3, NW, NE, SW),
                            plan("c5-o1-w3-nave-pincer", ArrivalFamily.PINCER, 0.18f, 0.31f, 3, SW, NE, NW),
                            plan("c5-o1-w4-nave-rotation", ArrivalFamily.ROTATE, 0.17f, 0.29f, 3, NW, NE, SW),
                            plan("c5-o1-w5-cathedral-trident", ArrivalFamily.TRIDENT, 0.16f, 0.28f, 3, SW, NW, NE)
                    },
                    new ArrivalPlan[]{
                            plan("c5-o2-w1-altar-trident", ArrivalFamily.TRIDENT, 0.20f, 0.32f, 3, NW, NE, SW),
                            plan("c5-o2-w2-choir-pincer", ArrivalFamily.PINCER, 0.18f, 0.30f, 3, SW, NE, NW, NE),
                            plan("c5-o2-w3-altar-rotation", ArrivalFamily.ROTATE, 0.16f, 0.29f, 3, NW, NE, SW),
                            plan("c5-o2-w4-choir-trident", ArrivalFamily.TRIDENT, 0.15f, 0.27f, 3, SW, NW, NE),
                            plan("c5-o2-w5-final-encirclement", ArrivalFamily.TRIDENT, 0.14f, 0.26f, 3, NW, SW, NE, SE)
                    }
            }
    };

    /**
     * Factory for the tables: no plan gives its own warning, which is taken from
     * warningFor(family) instead, and the varargs lanes become the lane cycle.
     */
    private static ArrivalPlan plan(String id, ArrivalFamily family, float initialDelaySeconds,
                                    float cadenceSeconds, int burstSize, SpawnLane... lanes) {
        return new ArrivalPlan(id, family, initialDelaySeconds, warningFor(family),
                cadenceSeconds, burstSize, lanes);
    }

    /**
     * Warning lead time per family, shrinking from 0.72 seconds for FOCUSED to 0.58 for TRIDENT;
     * all five values lie inside the MIN/MAX warning window, and the switch has a case for each of
     * the five constants.
     */
    public static float warningFor(ArrivalFamily family) {
        if (family == null) {
            throw new IllegalArgumentException("arrival family required");
        }
        switch (family) {
            case FOCUSED:
                return 0.72f;
            case CROSS:
                return 0.68f;
            case PINCER:
                return 0.64f;
            case ROTATE:
                return 0.60f;
            case TRIDENT:
                return 0.58f;
            default:
                throw new IllegalArgumentException("unknown arrival family " + family);
        }
    }
}
