/*
 * Checks the exact wording of each finding from CampaignPublicLaunchGates.curveFailures, given
 * five novice completion means in order C1 to C5. An empty list means the curve passes. It also
 * checks that failures reports a single count finding for an empty or null list of summaries.
 */
package com.fenlavia.zombiesurvivor.core.balance;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The novice difficulty curve that decides the persona and public-launch reports' findings. */
public class CampaignPublicLaunchGatesTest {

    /**
     * Varargs lets each test write the five means inline, with array position 0 as C1.
     */
    private static List<String> curve(float... noviceMeans) {
        return CampaignPublicLaunchGates.curveFailures(noviceMeans);
    }

    @Test
    public void aCurveInsideEveryToleranceHasNoFindings() {
        // C2 exactly 0.08 below C3 and C5 exactly 0.03 above C4 still pass.
        assertEquals(Collections.emptyList(), curve(0.70f, 0.57f, 0.65f, 0.36f, 0.39f));
    }

    @Test
    public void eachCurveBreachIsReportedWithItsMeans() {
        // C3 0.66 − C2 0.57 = 0.09, which exceeds 0.08; messages print means with three decimals.
        assertEquals(Arrays.asList(
                "C2 novice completion mean 0.570 is more than 0.080 below C3 0.660"),
                curve(0.70f, 0.57f, 0.66f, 0.36f, 0.25f));
        // Each case moves one mean outside its bound and leaves the rest passing, so exactly one
        // finding appears: C1 must lie in 0.64..0.78.
        assertEquals(Arrays.asList("C1 novice completion mean 0.630 < 0.640"),
                curve(0.63f, 0.60f, 0.65f, 0.36f, 0.25f));
        assertEquals(Arrays.asList("C1 novice completion mean 0.790 > 0.780"),
                curve(0.79f, 0.60f, 0.65f, 0.36f, 0.25f));
        // C4 must be strictly below C3.
        assertEquals(Arrays.asList("C4 novice completion mean 0.650 is not below C3 0.650"),
                curve(0.70f, 0.60f, 0.65f, 0.65f, 0.25f));
        // C4 0.36 + 0.03 = 0.39, and 0.40 exceeds it.
        assertEquals(Arrays.asList(
                "C5 novice completion mean 0.400 exceeds C4 0.360 plus tolerance 0.030"),
                curve(0.70f, 0.60f, 0.65f, 0.36f, 0.40f));
        // With only four means, the count finding is the whole list and no chapter checks run.
        assertEquals(Arrays.asList("five novice chapter means required"),
                curve(0.70f, 0.60f, 0.65f, 0.36f));
    }

    @Test
    public void summariesForTheWrongNumberOfProfilesAreOneFinding() {
        assertEquals(Arrays.asList("exact profile summaries 0 != 135"),
                CampaignPublicLaunchGates.failures(Collections.emptyList()));
        // A null list is counted as zero summaries and gives the same message as an empty one.
        assertEquals(Arrays.asList("exact profile summaries 0 != 135"),
                CampaignPublicLaunchGates.failures(null));
    }
}
