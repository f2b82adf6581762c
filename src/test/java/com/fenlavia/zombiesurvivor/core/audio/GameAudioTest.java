/*
 * Pins the static rules of GameAudio by calling each one with chosen inputs and checking the exact
 * results. The rules covered are: chapter index to music cue, tile character plus frame and
 * district flag to impact surface, distance to gain, horizontal offset to pan, and the choice of a
 * sound variant that is not the last one played. The tests share no state; each asserts only on
 * return values.
 */
package com.fenlavia.zombiesurvivor.core.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.fenlavia.zombiesurvivor.core.audio.GameAudio.MusicCue;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio.Surface;

import org.junit.Test;

/** GameAudio's static rules: chapter music, impact surfaces, attenuation, pan, variant choice. */
public class GameAudioTest {

    @Test
    public void chapterMusicFollowsTheZeroBasedChapterAndClampsOutOfRange() {
        // -2 is below the first chapter and clamps up to CHAPTER_1, just as 7 on the last assert
        // clamps down to CHAPTER_5.
        assertEquals(MusicCue.CHAPTER_1, GameAudio.cueForChapter(-2));
        assertEquals(MusicCue.CHAPTER_1, GameAudio.cueForChapter(0));
        assertEquals(MusicCue.CHAPTER_2, GameAudio.cueForChapter(1));
        assertEquals(MusicCue.CHAPTER_3, GameAudio.cueForChapter(2));
        assertEquals(MusicCue.CHAPTER_4, GameAudio.cueForChapter(3));
        assertEquals(MusicCue.CHAPTER_5, GameAudio.cueForChapter(4));
        assertEquals(MusicCue.CHAPTER_5, GameAudio.cueForChapter(7));
    }

    @Test
    public void impactSurfacesFollowTheTileCharacter() {
        // 'B' and 'C' give fabric whether the district flag is false or true.
        assertEquals(Surface.FABRIC, GameAudio.impactSurfaceForTile('B', 0, false));
        assertEquals(Surface.FABRIC, GameAudio.impactSurfaceForTile('C', 0, true));
        // Each character of the string is checked on its own, so adding a metal tile means adding
        // it here too.
        for (char metal : "QRLUVW".toCharArray()) {
            assertEquals(Surface.METAL, GameAudio.impactSurfaceForTile(metal, 0, false));
        }
        for (char wood : "KtT".toCharArray()) {
            assertEquals(Surface.WOOD, GameAudio.impactSurfaceForTile(wood, 2, false));
        }
        // 'X' is metal only on frame 2 outside urban districts.
        assertEquals(Surface.METAL, GameAudio.impactSurfaceForTile('X', 2, false));
        // The same 'X' on frame 2 flips to wood once the district flag is true, and frame 1 is
        // wood either way.
        assertEquals(Surface.WOOD, GameAudio.impactSurfaceForTile('X', 2, true));
        assertEquals(Surface.WOOD, GameAudio.impactSurfaceForTile('X', 1, false));
        // Tiles are case-sensitive; anything unlisted is concrete.
        assertEquals(Surface.CONCRETE, GameAudio.impactSurfaceForTile('b', 0, false));
        assertEquals(Surface.CONCRETE, GameAudio.impactSurfaceForTile('.', 0, false));
    }

    @Test
    public void distanceGainIsASmoothstepThatIsSilentFromMaxDistance() {
        assertEquals(1f, GameAudio.distanceGain(0f, 100f), 1e-6f);
        // Worked smoothstep: t = 25 / 100 = 0.25, 3t² − 2t³ = 0.1875 − 0.03125 = 0.15625, and gain
        // = 1 − 0.15625 = 0.84375; at t = 0.5 the same formula gives 0.5.
        assertEquals(0.84375f, GameAudio.distanceGain(25f, 100f), 1e-6f);
        assertEquals(0.5f, GameAudio.distanceGain(50f, 100f), 1e-6f);
        // A tolerance of 0 demands an exact zero at and beyond max distance, not merely a
        // near-silent value.
        assertEquals(0f, GameAudio.distanceGain(100f, 100f), 0f);
        assertEquals(0f, GameAudio.distanceGain(150f, 100f), 0f);
        // A zero max distance must give 0 even at distance zero; a NaN would fail this assert.
        assertEquals(0f, GameAudio.distanceGain(0f, 0f), 0f);
        // A negative distance counts as the source being on the listener.
        assertEquals(1f, GameAudio.distanceGain(-5f, 100f), 1e-6f);
    }

    @Test
    public void panUsesTheHorizontalOffsetClampedToBothSides() {
        // Pan is the first argument minus the second, over the third: (35 − 10) / 100 = 0.25 and
        // (−40 − 10) / 100 = −0.5.
        assertEquals(0.25f, GameAudio.spatialPan(35f, 10f, 100f), 1e-6f);
        assertEquals(-0.5f, GameAudio.spatialPan(-40f, 10f, 100f), 1e-6f);
        // 500 / 100 = 5 is clamped to 1, and the mirror case to −1.
        assertEquals(1f, GameAudio.spatialPan(500f, 0f, 100f), 0f);
        assertEquals(-1f, GameAudio.spatialPan(-500f, 0f, 100f), 0f);
        // A zero range must give a centred pan rather than a division result.
        assertEquals(0f, GameAudio.spatialPan(50f, 0f, 0f), 0f);
    }

    @Test
    public void variantPickNeverRepeatsTheLastVariantAndReachesAllOthers() {
        // For each of three last variants, picks −1 to 2 include one out-of-range value at each
        // end of the valid 0..1 pick range.
        for (int last = 0; last < 3; last++) {
            boolean[] reached = new boolean[3];
            // The random pick is below count - 1; out-of-range picks are clamped.
            for (int pick = -1; pick <= 2; pick++) {
                int index = GameAudio.avoidLastIndex(3, last, pick);
                assertNotEquals(last, index);
                reached[index] = true;
            }
            for (int other = 0; other < 3; other++) {
                // Both other variants must be reached, and the last one never.
                assertEquals(other != last, reached[other]);
            }
        }
        // Without a valid last variant the pick is used as is, clamped to the variants.
        assertEquals(2, GameAudio.avoidLastIndex(3, -1, 2));
        // Last 3 is outside the three variants, so pick 9 is only clamped to 2.
        assertEquals(2, GameAudio.avoidLastIndex(3, 3, 9));
        // With a single variant, index 0 is returned even though it was the last one.
        assertEquals(0, GameAudio.avoidLastIndex(1, 0, 0));
    }
}
