/*
 * Tracks campaign unlocking as a one-based frontier: zero-based chapters 0 through unlockedThrough
 * minus one are open. Completing zero-based chapter c opens the frontier through c + 2, capped at
 * the chapter count. Each method clamps the frontier to at least 1, so chapter 0 is open for any
 * positive chapter count.
 */
package com.fenlavia.zombiesurvivor.core.balance;

/**
 * Campaign lock rules: each completed chapter unlocks the next authored
 * chapter.
 */
public final class CampaignChapterProgression {
    private CampaignChapterProgression() {}

    /** Returns the clamped unlocked frontier stored or implied by the descriptor. */
    public static int reconcile(int storedUnlockedThrough, boolean[] completed,
                                int chapterCount) {
        requireChapterCount(chapterCount);
        int unlocked = clamp(storedUnlockedThrough, 1, chapterCount);
        if (completed == null) return unlocked;
        // Entries past chapterCount are ignored. Example: count 5, stored 0 and completed[2] true
        // give max(1, 4) = 4.
        int completedCount = Math.min(completed.length, chapterCount);
        for (int chapter = 0; chapter < completedCount; chapter++) {
            if (completed[chapter]) {
                unlocked = Math.max(unlocked,
                    Math.min(chapterCount, chapter + 2));
            }
        }
        return unlocked;
    }

    public static boolean isUnlocked(int chapter, int unlockedThrough,
                                     int chapterCount) {
        requireChapterCount(chapterCount);
        // A zero or negative stored frontier still opens chapter 0 after clamping.
        return chapter >= 0 && chapter < chapterCount
            && chapter < clamp(unlockedThrough, 1, chapterCount);
    }

    /** Applies a chapter completion without allowing the frontier to regress. */
    public static int afterCompletion(int unlockedThrough, int completedChapter,
                                      int chapterCount, boolean goalSatisfied) {
        requireChapterCount(chapterCount);
        if (completedChapter < 0 || completedChapter >= chapterCount)
            throw new IllegalArgumentException("completed chapter must be authored");
        int unlocked = clamp(unlockedThrough, 1, chapterCount);
        // A failed goal keeps the frontier as it was, though still clamped.
        if (!goalSatisfied) return unlocked;
        return Math.max(unlocked, Math.min(chapterCount, completedChapter + 2));
    }

    private static void requireChapterCount(int chapterCount) {
        if (chapterCount <= 0) throw new IllegalArgumentException("chapter count must be positive");
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
