package com.fenlavia.zombiesurvivor.core.balance;

/**
 * Counts the caches collected toward a reward claim; the claim completes when
 * the expected number of caches has been collected.
 */
public final class CampaignRewardClaim {

    private int total;
    private int collected;

    /**
     * Zero caches is allowed; the claim is then never pending and collect() always returns false.
     */
    public void begin(int expectedCaches) {
        if (expectedCaches < 0) {
            throw new IllegalArgumentException("expectedCaches must be non-negative");
        }
        total = expectedCaches;
        collected = 0;
    }

    /**
     * Returns true only on the collect that completes the claim. Later calls return false without
     * changing the count.
     */
    public boolean collect() {
        if (!isPending()) return false;
        collected++;
        return collected == total;
    }

    public boolean isPending() {
        return total > 0 && collected < total;
    }

    public int total() {
        return total;
    }

    public int collected() {
        return collected;
    }

    public int remaining() {
        return Math.max(0, total - collected);
    }

    public void reset() {
        total = 0;
        collected = 0;
    }
}
