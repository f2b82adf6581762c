package com.fenlavia.zombiesurvivor.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.fenlavia.zombiesurvivor.core.ZombieSiegeGame;
import com.fenlavia.zombiesurvivor.core.story.StoryCatalog;

/**
 * Desktop start: one LWJGL3 window on the game with its desktop developer profile. GL 3.2
 * emulation lets the game take its GL3 shader paths.
 */
public final class DesktopLauncher {
    private DesktopLauncher() {
    }

    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle(StoryCatalog.STORY_TITLE);
        config.setWindowedMode(1280, 720);
        config.setForegroundFPS(60);
        config.useVsync(true);
        config.setOpenGLEmulation(Lwjgl3ApplicationConfiguration.GLEmulation.GL30, 3, 2);
        // No alpha in the back buffer, so the review screenshots are opaque like the window.
        config.setBackBufferConfig(8, 8, 8, 0, 16, 0, 0);
        new Lwjgl3Application(new ZombieSiegeGame(), config);
    }
}
