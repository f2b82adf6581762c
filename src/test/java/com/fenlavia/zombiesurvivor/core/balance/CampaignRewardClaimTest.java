/*
 * Exercises CampaignRewardClaim as a counter of cache pickups started by begin(n). collect returns
 * true only on the pickup that brings the count to n, after which the claim is no longer pending.
 * begin restarts the count, reset clears it, n of zero leaves nothing pending, and a negative n is
 * rejected.
 */
package com.fenlavia.zombiesurvivor.core.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CampaignRewardClaimTest {

    @Test
    public void onlyTheCollectThatTakesTheLastCacheCompletesTheClaim() {
        CampaignRewardClaim claim = new CampaignRewardClaim();
        claim.begin(3);
        assertTrue(claim.isPending());
        assertFalse(claim.collect());
        assertFalse(claim.collect());
        // Two of the three caches are taken, so one remains.
        assertEquals(1, claim.remaining());
        assertTrue(claim.collect());
        assertFalse(claim.isPending());
        // Extra pickups after completion neither complete again nor count.
        assertFalse(claim.collect());
        // The extra pickup is not counted, so collected stays at 3 and does not reach 4.
        assertEquals(3, claim.collected());
        assertEquals(0, claim.remaining());
    }

    @Test
    public void beginRestartsTheCountAndResetOrZeroCachesLeaveNothingPending() {
        CampaignRewardClaim claim = new CampaignRewardClaim();
        claim.begin(2);
        claim.collect();
        // Calling begin mid-claim drops the earlier pickup, so two more collects are needed.
        claim.begin(2);
        assertEquals(0, claim.collected());
        assertFalse(claim.collect());
        assertTrue(claim.collect());

        claim.begin(2);
        claim.reset();
        assertFalse(claim.isPending());
        assertFalse(claim.collect());

        // With zero caches nothing is pending, so collect returns false instead of completing at
        // once.
        claim.begin(0);
        assertFalse(claim.isPending());
        assertFalse(claim.collect());
        assertEquals(0, claim.collected());
    }

    @Test
    public void aNegativeCacheCountIsRejected() {
        try {
            new CampaignRewardClaim().begin(-1);
            fail("negative count accepted");
        } catch (IllegalArgumentException expected) {
            // The message text is pinned as well as the exception type.
            assertEquals("expectedCaches must be non-negative", expected.getMessage());
        }
    }
}
