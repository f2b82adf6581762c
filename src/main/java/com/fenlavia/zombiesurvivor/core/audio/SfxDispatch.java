package com.fenlavia.zombiesurvivor.core.audio;

/** Forwards a play request to the backend, skipping missing backends and invalid handles. */
final class SfxDispatch {
    private SfxDispatch() {
    }

    static boolean submit(GameSfxBackend backend,
                          int handle,
                          float volume,
                          float pan,
                          float pitch,
                          int priority) {
        // With a null backend or INVALID_HANDLE, play is never called and false is returned.
        return backend != null
                && handle != GameSfxBackend.INVALID_HANDLE
                && backend.play(handle, volume, pan, pitch, priority, System.nanoTime());
    }
}
