package com.fenlavia.zombiesurvivor;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.fenlavia.zombiesurvivor.audio.AndroidGameSfxBackend;
import com.fenlavia.zombiesurvivor.core.GameBuildProfile;
import com.fenlavia.zombiesurvivor.core.ZombieSiegeGame;

/** Android start: the release profile, with the runtime SFX pack backend, handed to the game. */
public class AndroidLauncher extends AndroidApplication {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Developer tools follow the build type: only a debuggable build offers them.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        GameBuildProfile profile = new GameBuildProfile(
                getString(R.string.build_label),
                getString(R.string.build_channel),
                versionName(),
                debuggable,
                getString(R.string.analytics_endpoint),
                getString(R.string.analytics_ingest_key),
                getString(R.string.privacy_policy_url),
                AndroidGameSfxBackend.create(this));
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        initialize(new ZombieSiegeGame(profile), config);
    }

    /** The manifest's versionName; the profile falls back to "unknown" when it is missing. */
    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException error) {
            return null;
        }
    }
}
