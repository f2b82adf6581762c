/*
 * Checks SfxDispatch.submit as the gate in front of a GameSfxBackend, using a fake that records
 * plays. A valid handle must reach play with its arguments unchanged, and submit must return
 * whatever play answers. An invalid handle or a null backend must return false without any play
 * being recorded.
 */
package com.fenlavia.zombiesurvivor.core.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SfxDispatchTest {

    /** Records each play call and answers with a fixed result. */
    private static final class RecordingBackend implements GameSfxBackend {
        /**
         * Each entry is handle, volume, pan, pitch and priority stored as floats; requestedAtNanos
         * is not recorded.
         */
        final List<float[]> plays = new ArrayList<>();
        /**
         * The value play returns, switched to false to show that submit forwards a refusal.
         */
        boolean accept = true;

        @Override public int preload(String internalPath) { return 0; }
        @Override public boolean play(int handle, float volume, float pan, float pitch,
                int priority, long requestedAtNanos) {
            plays.add(new float[] {handle, volume, pan, pitch, priority});
            return accept;
        }
        @Override public void pause() { }
        @Override public void resume() { }
        @Override public String diagnostics() { return "recording"; }
        @Override public void dispose() { }
    }

    @Test
    public void aValidHandleReachesTheBackendInOrderAndItsAnswerIsReturned() {
        RecordingBackend backend = new RecordingBackend();
        assertTrue(SfxDispatch.submit(backend, 4, 0.5f, -0.25f, 1.1f,
                GameSfxBackend.PRIORITY_HIGH));
        // The expected array also fixes PRIORITY_HIGH at the value 2.
        assertArrayEquals(new float[] {4, 0.5f, -0.25f, 1.1f, 2}, backend.plays.get(0), 0f);
        backend.accept = false;
        // The handle is valid, so only the backend's false answer makes this submit fail.
        assertFalse(SfxDispatch.submit(backend, 4, 0.5f, 0f, 1f, GameSfxBackend.PRIORITY_LOW));
    }

    @Test
    public void noBackendOrAFailedPreloadNeverPlays() {
        RecordingBackend backend = new RecordingBackend();
        assertFalse(SfxDispatch.submit(backend, GameSfxBackend.INVALID_HANDLE, 1f, 0f, 1f,
                GameSfxBackend.PRIORITY_CRITICAL));
        // The invalid handle is stopped before play, so nothing is recorded.
        assertEquals(0, backend.plays.size());
        // A null backend returns false rather than throwing.
        assertFalse(SfxDispatch.submit(null, 3, 1f, 0f, 1f, GameSfxBackend.PRIORITY_NORMAL));
    }
}
