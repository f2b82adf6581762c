package com.fenlavia.zombiesurvivor.core.balance;

import java.util.Collections;
import java.util.List;

/**
 * World-space placement for post-encounter rewards around an objective.
 *
 * <p>Position validity is supplied by the caller through {@link PositionValidator}.</p>
 */
public final class CampaignRewardLayout {
    /** Minimum center-to-center distance between two placed rewards, in world units. */
    public static final float MIN_SEPARATION = 0.58f;
    /** Radius of the outermost placement ring around the objective, in world units. */
    public static final float MAX_DISTANCE_FROM_OBJECTIVE = 1.65f;

    /** Caller-supplied check for whether a reward may be placed at a position. */
    public interface PositionValidator {
        /** Returns whether a reward centered here is legal. */
        boolean isValid(float x, float y);
    }

    /** Immutable world-space point. */
    public static final class Point {
        public final float x;
        public final float y;
        public Point(float x, float y) {
            if (!Float.isFinite(x) || !Float.isFinite(y)) {
                throw new IllegalArgumentException("reward position must be finite");
            }
            this.x = x;
            this.y = y;
        }

        public float distanceSquared(float otherX, float otherY) {
            float dx = x - otherX;
            float dy = y - otherY;
            return dx * dx + dy * dy;
        }
    }

    private CampaignRewardLayout() {}

    /**
     * Returns the first valid position for {@code slot} in a stable layout around the objective.
     *
     * <p>The slot's preferred angle and distance are tried first, then rings at 1.25, 0.65 and
     * 1.65 units, and finally the objective position itself. If none is valid and separated from
     * the already accepted points, an {@link IllegalStateException} is thrown.</p>
     */
    public static Point resolve(float objectiveX,
                                float objectiveY,
                                int slot,
                                int rewardCount,
                                List<Point> accepted,
                                PositionValidator validator) {
        if (!Float.isFinite(objectiveX) || !Float.isFinite(objectiveY)) {
            throw new IllegalArgumentException("reward origin must be finite");
        }
        if (rewardCount <= 0 || slot < 0 || slot >= rewardCount) {
            throw new IllegalArgumentException("reward slot must belong to a positive group");
        }
        if (validator == null) throw new IllegalArgumentException("position validator required");
        // A null list means nothing is placed yet. Null entries inside the list are skipped during
        // the separation check.
        List<Point> occupied = accepted == null ? Collections.emptyList() : accepted;

        // A lone reward goes at 90 degrees (positive Y), radius 0.65. Groups are spread evenly
        // from 25 degrees at radius 0.92, e.g. three rewards at 25, 145 and 265 degrees.
        float preferredDegrees = rewardCount <= 1
                ? 90f
                : 25f + 360f * slot / rewardCount;
        float preferredRadius = rewardCount <= 1 ? 0.65f : 0.92f;
        Point preferred = candidate(
                objectiveX, objectiveY, preferredDegrees, preferredRadius, occupied, validator);
        if (preferred != null) return preferred;

        // Fallback order is fixed: radius 1.25, then 0.65 offset by half a step, then 1.65 in
        // 30-degree steps. Each ring starts from the slot's preferred angle so slots still fan
        // out. Angles past 360 are fine for cos and sin.
        Point middleRing = ring(
                objectiveX, objectiveY, preferredDegrees, 1.25f, 8, 45f, occupied, validator);
        if (middleRing != null) return middleRing;

        Point innerRing = ring(
                objectiveX, objectiveY, preferredDegrees + 22.5f, 0.65f, 8, 45f, occupied, validator);
        if (innerRing != null) return innerRing;

        // The outer ring sits at MAX_DISTANCE_FROM_OBJECTIVE, the outer bound of every placement.
        Point outerRing = ring(
                objectiveX, objectiveY, preferredDegrees + 15f, MAX_DISTANCE_FROM_OBJECTIVE, 12, 30f, occupied,
                validator);
        if (outerRing != null) return outerRing;

        // The last resort is the objective point itself, still subject to the validator and
        // separation.
        Point atObjective = accepted(objectiveX, objectiveY, occupied, validator);
        if (atObjective != null) return atObjective;
        throw new IllegalStateException("no valid campaign reward position");
    }

    private static Point ring(float originX,
                              float originY,
                              float startDegrees,
                              float radius,
                              int count,
                              float stepDegrees,
                              List<Point> accepted,
                              PositionValidator validator) {
        for (int attempt = 0; attempt < count; attempt++) {
            Point point = candidate(originX, originY, startDegrees + stepDegrees * attempt,
                    radius, accepted, validator);
            if (point != null) return point;
        }
        return null;
    }

    private static Point candidate(float originX,
                                   float originY,
                                   float degrees,
                                   float distance,
                                   List<Point> accepted,
                                   PositionValidator validator) {
        double radians = Math.toRadians(degrees);
        return accepted(originX + (float) Math.cos(radians) * distance,
                originY + (float) Math.sin(radians) * distance, accepted, validator);
    }

    /**
     * The validator runs before the separation test, so it is called for every candidate,
     * including ones later rejected as too close.
     */
    private static Point accepted(float x, float y, List<Point> accepted, PositionValidator validator) {
        if (!validator.isValid(x, y)) return null;
        float radiusSquared = MIN_SEPARATION * MIN_SEPARATION;
        for (Point point : accepted) {
            // Strict comparison: a point exactly MIN_SEPARATION away is accepted.
            if (point != null && point.distanceSquared(x, y) < radiusSquared) return null;
        }
        // The result is not added to the list. Callers must append it before resolving the next
        // slot, or later slots are not kept apart from it.
        return new Point(x, y);
    }
}
