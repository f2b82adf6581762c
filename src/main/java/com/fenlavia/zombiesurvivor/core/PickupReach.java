package com.fenlavia.zombiesurvivor.core;

/** Pure geometry for pickup reach checks. */
final class PickupReach {
    private PickupReach() {
    }

    /**
     * Returning true means the moving circle touched this item at any point during the move,
     * or was already touching it at the start.
     */
    static boolean crosses(float startX,
                           float startY,
                           float endX,
                           float endY,
                           float itemX,
                           float itemY,
                           float reachRadius) {
        float dx = endX - startX;
        float dy = endY - startY;
        float len2 = dx * dx + dy * dy;
        float t;
        // Near-zero moves are checked as a single point at the start.
        if (len2 > 0.000001f) {
            t = ((itemX - startX) * dx + (itemY - startY) * dy) / len2;
            // Clamping keeps the closest point on the segment rather than on the infinite line.
            t = Math.max(0f, Math.min(1f, t));
        } else {
            t = 0f;
        }
        float closestX = startX + dx * t;
        float closestY = startY + dy * t;
        float offX = itemX - closestX;
        float offY = itemY - closestY;
        // A negative radius counts as zero. Example: (0,0) to (10,0), item (5,3), radius 3: t=0.5,
        // distance squared 9 <= 9, a hit.
        float radius = Math.max(0f, reachRadius);
        return offX * offX + offY * offY <= radius * radius;
    }
}
