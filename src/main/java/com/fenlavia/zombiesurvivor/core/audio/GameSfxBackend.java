/*
 * Sound effect backend contract: preload returns a handle that play consumes with a PRIORITY
 * level; SfxDispatch never plays INVALID_HANDLE.
 */
package com.fenlavia.zombiesurvivor.core.audio;

public interface GameSfxBackend {
    int INVALID_HANDLE = -1;

    int PRIORITY_LOW = 0;
    int PRIORITY_NORMAL = 1;
    int PRIORITY_HIGH = 2;
    int PRIORITY_CRITICAL = 3;

    int preload(String internalPath);
    boolean play(int handle, float volume, float pan, float pitch, int priority, long requestedAtNanos);
    void pause();
    void resume();
    String diagnostics();
    void dispose();
}
