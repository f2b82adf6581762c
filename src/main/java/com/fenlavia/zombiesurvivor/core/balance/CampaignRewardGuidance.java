package com.fenlavia.zombiesurvivor.core.balance;

/**
 * Projects the active world-space reward into the always-readable viewport.
 *
 * <p>The projection does not depend on libGDX. Target coordinates and insets are screen pixels with
 * the origin at the bottom-left; the projected player Y is measured from the top edge.</p>
 */
public final class CampaignRewardGuidance {
    /** Screen-space marker, clamped to the safe viewport, plus its outward direction. */
    public static final class ScreenMarker {
        public final float x;
        public final float y;
        public final float directionX;
        public final float directionY;
        public final boolean edge;
        private ScreenMarker(float x, float y, float directionX, float directionY, boolean edge) {
            this.x = x;
            this.y = y;
            this.directionX = directionX;
            this.directionY = directionY;
            this.edge = edge;
        }
    }

    private CampaignRewardGuidance() {}

    /**
     * Returns the active marker closest to the player, or -1 if none is active. Ties retain the
     * earliest active marker.
     */
    public static int nearestIndex(float originX,
                                   float originY,
                                   float[] markerX,
                                   float[] markerY,
                                   boolean[] active) {
        // Inactive entries are skipped before their coordinates are read, so they may hold NaN or
        // stale values. Only active targets must be finite.
        requireFinite(originX, "guidance origin must be finite");
        requireFinite(originY, "guidance origin must be finite");
        // Null or mismatched arrays are rejected. Empty arrays are allowed and yield -1.
        if (markerX == null || markerY == null || active == null
                || markerX.length != markerY.length
                || markerX.length != active.length) {
            throw new IllegalArgumentException("guidance target arrays must have equal length");
        }
        int nearest = -1;
        float best = Float.POSITIVE_INFINITY;
        for (int i = 0; i < markerX.length; i++) {
            if (!active[i]) continue;
            float x = markerX[i];
            float y = markerY[i];
            requireFinite(x, "active guidance target must be finite");
            requireFinite(y, "active guidance target must be finite");
            float dx = x - originX;
            float dy = y - originY;
            float distanceSquared = dx * dx + dy * dy;
            // Squared distance is enough for ranking. The strict comparison keeps the earliest
            // index when distances are equal.
            if (distanceSquared < best) {
                best = distanceSquared;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * Clamps a target to the supplied safe rectangle. A target left of and above the projected
     * player is moved onto the nearer of the player's column or row and is always reported as an
     * edge marker.
     */
    public static ScreenMarker clampToSafeViewport(float targetX,
                                                   float targetY,
                                                   float viewportWidth,
                                                   float viewportHeight,
                                                   float safeInsetLeft,
                                                   float safeInsetRight,
                                                   float safeInsetBottom,
                                                   float safeInsetTop,
                                                   float projectedOriginX,
                                                   float projectedOriginY) {
        // The player must lie inside the safe rectangle, checked in its top-down Y range
        // [safeInsetTop, viewportHeight - safeInsetBottom). That maps to a bottom-up Y in
        // (safeInsetBottom, viewportHeight - safeInsetTop], so snapping onto the player's row or
        // column never leaves the safe area.
        if (!allFinite(targetX, targetY, viewportWidth, viewportHeight, safeInsetLeft, safeInsetRight,
                        safeInsetBottom, safeInsetTop, projectedOriginX, projectedOriginY)
                || viewportWidth <= 0f || viewportHeight <= 0f
                || safeInsetLeft < 0f || safeInsetRight < 0f || safeInsetBottom < 0f || safeInsetTop < 0f
                || safeInsetLeft + safeInsetRight >= viewportWidth
                || safeInsetBottom + safeInsetTop >= viewportHeight
                || projectedOriginX < safeInsetLeft || projectedOriginY < safeInsetTop
                || projectedOriginX >= viewportWidth - safeInsetRight
                || projectedOriginY >= viewportHeight - safeInsetBottom) {
            throw new IllegalArgumentException("invalid reward guidance viewport");
        }

        float minX = safeInsetLeft;
        float maxX = viewportWidth - safeInsetRight;
        float minY = safeInsetBottom;
        float maxY = viewportHeight - safeInsetTop;
        float x = clamp(targetX, minX, maxX);
        float y = clamp(targetY, minY, maxY);
        // clamp returns its input unchanged when it is in range, so exact comparison tells whether
        // clamping moved the target.
        boolean projected = x != targetX || y != targetY;
        // Player Y converted from a top-down measure to the bottom-up frame.
        float playerY = viewportHeight - projectedOriginY;
        // Example: player at (400, 300) and clamped target at (100, 500) give xPriority 300 and
        // yPriority 200, so y snaps to 300 and the marker lands at (100, 300). Equal distances
        // snap to the player's column.
        if (x < projectedOriginX && y > playerY) {
            float xPriority = projectedOriginX - x;
            float yPriority = y - playerY;
            if (xPriority <= yPriority) x = projectedOriginX;
            else y = playerY;
            projected = true;
        }
        // A target that is inside the rectangle and not upper-left of the player is drawn where it
        // is, with no direction.
        if (!projected) return new ScreenMarker(x, y, 0f, 0f, false);

        // Direction points from the marker toward the real target.
        float dx = targetX - x;
        float dy = targetY - y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Fallbacks for a near-zero vector: aim from the viewport centre toward the target, and if
        // that is also degenerate, straight up (0, 1). The result is then always a unit vector.
        if (length <= 0.0001f) {
            dx = targetX - viewportWidth * 0.5f;
            dy = targetY - viewportHeight * 0.5f;
            length = (float) Math.sqrt(dx * dx + dy * dy);
        }
        if (length <= 0.0001f) {
            dx = 0f;
            dy = 1f;
            length = 1f;
        }
        return new ScreenMarker(x, y, dx / length, dy / length, true);
    }

    private static boolean allFinite(float... values) {
        for (float value : values) if (!Float.isFinite(value)) return false;
        return true;
    }

    private static void requireFinite(float value, String message) {
        if (!Float.isFinite(value)) throw new IllegalArgumentException(message);
    }

    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
}
