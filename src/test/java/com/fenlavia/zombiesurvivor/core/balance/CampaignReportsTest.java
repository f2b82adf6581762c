package com.fenlavia.zombiesurvivor.core.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Runs each balance report from its main, as the README commands do. The persona-sized runs are
 * slow (about 276,000 simulations at 512 seeds), so each report runs once.
 */
public class CampaignReportsTest {

    private interface Main {
        void run(String[] args);
    }

    /** The report's output, and what its main threw (null when it returned). */
    private static final class Run {
        String out;
        RuntimeException thrown;
    }

    private static Run run(Main main, String... args) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream original = System.out;
        Run run = new Run();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            main.run(args);
        } catch (RuntimeException e) {
            run.thrown = e;
        } finally {
            System.setOut(original);
        }
        run.out = buffer.toString(StandardCharsets.UTF_8);
        return run;
    }

    private static int count(String text, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(text);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    private static int resultFailures(String out, String resultPrefix) {
        Matcher m = Pattern.compile("^" + resultPrefix + " failures=(\\d+)$", Pattern.MULTILINE)
                .matcher(out);
        assertTrue("result line missing:\n" + out, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void stochasticReportPrintsEveryRowAndFailsBelowTheSampleMinimum() {
        // Two seeds per variant give 18 runs per row, below the gates' 512-sample minimum.
        Run run = run(CampaignStochasticReport::main, "1592598566", "2");
        assertTrue(run.out.startsWith("SYNTHETIC_STRESS_MODEL seedBase=1592598566 seedsPerVariant=2\n"));
        assertEquals(15, count(run.out, "^C[1-5] (NOVICE|STANDARD|EXPERT) +n=18 complete="));
        assertEquals(15, count(run.out, "^  gates=\\[sampleCount 18\\.000 < 512\\.000"));
        int failures = resultFailures(run.out, "SYNTHETIC_STRESS_RESULT");
        assertTrue(failures >= 15);
        assertTrue(run.thrown instanceof IllegalStateException);
        assertEquals("Synthetic stress report failed with " + failures + " gate findings",
                run.thrown.getMessage());
    }

    @Test
    public void personaReportPassesAtTheMinimumSeedCount() {
        Run run = run(CampaignPersonaReport::main, "1101508619", "1861050048", "512");
        assertEquals(null, run.thrown);
        assertTrue(run.out.startsWith("EXACT_PERSONA_STRESS_MODEL primarySeed=1101508619"
                + " secondarySeed=1861050048 seedsPerProfile=512\n"));
        // 5 chapters x 27 profiles, one printed line each.
        assertEquals(135, count(run.out, "^PRIMARY C[1-5] \\w+ +n=512 "));
        assertEquals(1, count(run.out, "^PUBLIC_LAUNCH PRIMARY novice=\\[.*\\] standard=\\[.*\\] expert=\\[.*\\]$"));
        assertEquals(1, count(run.out, "^PUBLIC_LAUNCH SECONDARY novice="));
        assertFalse(run.out.contains("  FAIL "));
        assertTrue(run.out.endsWith("EXACT_PERSONA_RESULT runs=276480 failures=0\n"));
    }

    @Test
    public void publicLaunchReportDelegatesAndFailsOnAGateFinding() {
        // Seeds pass through Long.decode, so the hex primary is the persona test's default seed.
        // Secondary seed 1 puts C2's novice mean more than 0.08 below C3's.
        Run run = run(CampaignPublicLaunchReport::main, "0x41A7B00B", "1", "512");
        assertTrue(run.out.startsWith("PUBLIC_LAUNCH_BALANCE_REPORT\nEXACT_PERSONA_STRESS_MODEL"
                + " primarySeed=1101508619 secondarySeed=1 seedsPerProfile=512\n"));
        assertTrue(run.out.contains("  FAIL public-launch secondary [C2 novice completion mean"
                + " 0.571 is more than 0.080 below C3 0.659]\n"));
        int failures = resultFailures(run.out, "EXACT_PERSONA_RESULT runs=276480");
        assertTrue(failures >= 1);
        // The result line is the last line: the exception comes after the whole report.
        assertTrue(run.out.endsWith(" failures=" + failures + "\n"));
        assertTrue(run.thrown instanceof IllegalStateException);
        assertEquals("Exact-persona report failed with " + failures + " gate findings",
                run.thrown.getMessage());
    }

    @Test
    public void reportsRefuseSeedCountsTheirBatchesCannotTake() {
        // The public-launch report refuses before printing anything.
        Run launch = run(CampaignPublicLaunchReport::main, "1101508619", "1861050048", "511");
        assertTrue(launch.thrown instanceof IllegalArgumentException);
        assertEquals("seedsPerProfile must be at least 512", launch.thrown.getMessage());
        assertEquals("", launch.out);
        // The persona report has no check of its own: its first profile batch refuses.
        Run persona = run(CampaignPersonaReport::main, "1101508619", "1861050048", "511");
        assertTrue(persona.thrown instanceof IllegalArgumentException);
        assertEquals("seedCount must be at least 512", persona.thrown.getMessage());
        assertFalse(persona.out.contains("PRIMARY C1"));
        Run stochastic = run(CampaignStochasticReport::main, "1592598566", "0");
        assertTrue(stochastic.thrown instanceof IllegalArgumentException);
        assertEquals("seedsPerVariant must be positive", stochastic.thrown.getMessage());
    }
}
