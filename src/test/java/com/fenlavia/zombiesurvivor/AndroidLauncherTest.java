package com.fenlavia.zombiesurvivor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.media.SoundPool;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.fenlavia.zombiesurvivor.audio.AndroidGameSfxBackend;
import com.fenlavia.zombiesurvivor.core.GameBuildProfile;
import com.fenlavia.zombiesurvivor.core.ZombieSiegeGame;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {
    /**
     * The launcher as it is, recording the game that onCreate hands to initialize: libGDX's own
     * start then stops inside Robolectric when its GL surface asks the device's native EGL for
     * GL ES 2.0.
     */
    public static class RecordingLauncher extends AndroidLauncher {
        ApplicationListener game;

        @Override
        public void initialize(ApplicationListener listener, AndroidApplicationConfiguration config) {
            game = listener;
            super.initialize(listener, config);
        }
    }

    @Test
    public void startHandsTheGameTheReleaseProfileWithTheInstalledPackAndPlaysThroughGameAudio()
            throws Exception {
        RecordingLauncher launcher = start();
        GameBuildProfile profile = profileOf(launcher);
        assertEquals("ANDROID", profile.buildLabel);
        assertEquals("android", profile.channel);
        assertEquals("1.0", profile.versionName);
        assertFalse(profile.developerToolsEnabled);
        assertEquals("http://127.0.0.1:60020/analytics", profile.analyticsEndpoint);
        assertEquals("local-ingest-key", profile.analyticsIngestKey);
        assertEquals("http://127.0.0.1:60020/privacy", profile.privacyPolicyUrl);

        // The backend installed the pack under no-backup storage; without the Oboe native it
        // plays through SoundPool.
        AndroidGameSfxBackend backend = (AndroidGameSfxBackend) profile.gameSfxBackend;
        String diagnostics = backend.diagnostics();
        assertTrue(diagnostics, diagnostics.startsWith("backend=soundpool-fallback,"));
        assertTrue(diagnostics, diagnostics.contains(",failure=oboe-init,packReused=false,"));
        File[] trees = new File(launcher.getNoBackupFilesDir(), "runtime-sfx").listFiles();
        assertEquals(1, trees.length);
        assertEquals(trees[0].getName() + "\n",
                new String(Files.readAllBytes(new File(trees[0], ".ready").toPath()), "US-ASCII"));

        // GameAudio's own path, as the game's setupAudio builds it. Gdx.app is what initialize
        // would have set next: the launcher, whose logger and preferences need no GL.
        Gdx.app = launcher;
        GameAudio audio = new GameAudio(launcher.getPreferences(GameAudio.PREFS_NAME), backend);
        // Every one of the 61 preloads found its extracted file: no "preload failed" error.
        List<ShadowLog.LogItem> audioLog = ShadowLog.getLogsForTag("GameAudio");
        assertEquals(1, audioLog.size());
        assertTrue(audioLog.get(0).msg, audioLog.get(0).msg.startsWith("Loaded "));
        SoundPool pool = (SoundPool) field(backend, "soundPool");
        String deploy = new File(trees[0], "audio/sfx/event/deploy.wav").getAbsolutePath();
        shadowOf(pool).notifyPathLoaded(deploy, true);
        audio.playUtility(GameAudio.UtilityCue.DEPLOY, 0.5f);

        List<ShadowSoundPool.Playback> plays = shadowOf(pool).getPathPlaybacks(deploy);
        assertEquals(1, plays.size());
        // Volume 0.48 panned right by 0.5, at a pitch of 0.98 to 1.02.
        assertEquals(0.24f, plays.get(0).leftVolume, 1e-6f);
        assertEquals(0.48f, plays.get(0).rightVolume, 1e-6f);
        assertTrue(plays.get(0).rate >= 0.98f && plays.get(0).rate <= 1.02f);
    }

    @Test
    public void debuggableBuildOffersDeveloperTools() throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |=
                ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(profileOf(start()).developerToolsEnabled);
    }

    private static RecordingLauncher start() {
        ActivityController<RecordingLauncher> controller =
                Robolectric.buildActivity(RecordingLauncher.class);
        try {
            controller.create();
            fail("libGDX's GL surface started inside Robolectric");
        } catch (LinkageError expected) {
            // AndroidGraphics checks for GL ES 2.0 through EGL, a device library Robolectric lacks
            // (UnsatisfiedLinkError, then NoClassDefFoundError in the sandbox's next test).
            assertTrue(stackOf(expected), stackOf(expected).contains("AndroidGraphics.checkGL20"));
        }
        return controller.get();
    }

    private static GameBuildProfile profileOf(RecordingLauncher launcher) throws Exception {
        return (GameBuildProfile) field((ZombieSiegeGame) launcher.game, "buildProfile");
    }

    private static String stackOf(Throwable error) {
        java.io.StringWriter text = new java.io.StringWriter();
        error.printStackTrace(new java.io.PrintWriter(text));
        return text.toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
