/*
 * Checks CampaignChapterProgression's arithmetic on the chapter frontier, a count of opened
 * chapters clamped to 1..chapterCount, measured against 0-based chapter indices. reconcile merges
 * a stored frontier with completion flags, isUnlocked tests an index against the frontier, and
 * afterCompletion advances it. The cases cover clamping, never regressing, and
 * IllegalArgumentException for a chapter index outside the authored range or a chapter count of
 * zero.
 */
package com.fenlavia.zombiesurvivor.core.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CampaignChapterProgressionTest {

    @Test
    public void reconcileClampsTheStoredFrontierAndRaisesItToTheChapterAfterEachCompletion() {
        // A stored 0 with no completions clamps up to 1, while 9 clamps down to the count of 5.
        assertEquals(1, CampaignChapterProgression.reconcile(0, null, 5));
        assertEquals(5, CampaignChapterProgression.reconcile(9, null, 5));
        // completed[] is 0-based: completing index 1 opens through chapter 3.
        assertEquals(3, CampaignChapterProgression.reconcile(1,
                new boolean[] {false, true, false, false, false}, 5));
        // A stored frontier beyond the completions is kept.
        assertEquals(4, CampaignChapterProgression.reconcile(4,
                new boolean[] {true, false, false, false, false}, 5));
        // The last chapter cannot open a sixth; entries past the chapter count are ignored.
        assertEquals(5, CampaignChapterProgression.reconcile(1,
                new boolean[] {false, false, false, false, true, true, true}, 5));
        // The only set flag is at index 5, past five chapters, so it is ignored and the frontier
        // stays at 1.
        assertEquals(1, CampaignChapterProgression.reconcile(1,
                new boolean[] {false, false, false, false, false, true}, 5));
    }

    @Test
    public void isUnlockedOpensZeroBasedChaptersBelowTheFrontier() {
        // A frontier of 0 is read as 1, so chapter 0 is always open.
        assertTrue(CampaignChapterProgression.isUnlocked(0, 0, 5));
        assertTrue(CampaignChapterProgression.isUnlocked(1, 2, 5));
        assertFalse(CampaignChapterProgression.isUnlocked(2, 2, 5));
        // 99 clamps to 5, which opens indices 0..4 but not 5.
        assertTrue(CampaignChapterProgression.isUnlocked(4, 99, 5));
        assertFalse(CampaignChapterProgression.isUnlocked(5, 99, 5));
        assertFalse(CampaignChapterProgression.isUnlocked(-1, 5, 5));
    }

    @Test
    public void afterCompletionAdvancesOnlyWhenTheGoalIsMetAndNeverRegresses() {
        // Completing index 1 with the goal met opens through index + 2 = 3.
        assertEquals(3, CampaignChapterProgression.afterCompletion(2, 1, 5, true));
        assertEquals(2, CampaignChapterProgression.afterCompletion(2, 1, 5, false));
        // Completing index 0 would give 2, but the higher frontier 4 is kept.
        assertEquals(4, CampaignChapterProgression.afterCompletion(4, 0, 5, true));
        assertEquals(5, CampaignChapterProgression.afterCompletion(5, 4, 5, true));
        // With the goal unmet, only the clamp applies: −3 becomes 1.
        assertEquals(1, CampaignChapterProgression.afterCompletion(-3, 2, 5, false));
    }

    @Test
    public void unauthoredChaptersAndCountsAreRejected() {
        // Index 5 equals the chapter count, so it lies outside 0..4.
        expectRejected(() -> CampaignChapterProgression.afterCompletion(1, 5, 5, true));
        expectRejected(() -> CampaignChapterProgression.afterCompletion(1, -1, 5, true));
        expectRejected(() -> CampaignChapterProgression.reconcile(1, null, 0));
        expectRejected(() -> CampaignChapterProgression.isUnlocked(0, 1, 0));
    }

    /**
     * Passes only when the call throws IllegalArgumentException; a normal return fails, and any
     * other exception escapes and errors the test.
     */
    private static void expectRejected(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
            // rejected as it should be
        }
    }
}
