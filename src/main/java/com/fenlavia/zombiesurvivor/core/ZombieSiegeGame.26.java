package com.fenlavia.zombiesurvivor.core;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignArrivalQueue;
import com.fenlavia.zombiesurvivor.core.balance.CampaignEncounterDirector;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRunTelemetry;
import com.fenlavia.zombiesurvivor.core.render.RenderFeaturePolicy;
import com.fenlavia.zombiesurvivor.core.story.StoryCatalog;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ZombieSiegeGame extends ApplicationAdapter {
	// Upload endpoints, tried in order until one succeeds.
	private static final String[] LOG_SERVER_URLS = {"http://203.0.113.10/zombie-log/upload",
		"http://203.0.113.10:60020/upload"};
	/**
	 * Locale.ROOT keeps digits and separators independent of the device locale; times use the
	 * default time zone.
	 */
	private static final SimpleDateFormat logTsFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);
	private GameAudio audio;
	private int bossCount;
	private float bossDelayTimer;
	private boolean debugPanelVisible;
	private boolean developerMode;
	private boolean developerModeEnabled;
	private boolean developerResetArmed;
	private boolean developerToolsVisible;
	private boolean firstGameplayStateLogged;
	private boolean gameOver;
	private int kills;
	private boolean minionSpawningPaused;
	private boolean privacyPromptVisible;
	private int renderFrames;
	private Preferences scorePrefs;
	private boolean settingsVisible;
	private boolean storyBossDefeated;
	private boolean storyBossSpawned;
	private int storyChapterIndex;
	private float storyDefenseTimer;
	private int storyObjectiveIndex;
	private boolean storyObjectiveStarted;
	private Preferences storyPrefs;
	private int targetWaveKills;
	private int wave;
	private int wavePhase;
	private final RenderFeaturePolicy.Options pendingRenderFeatures = new RenderFeaturePolicy.Options();
	private final Vector3 sceneCenter = new Vector3();
	private final Vector3 sceneDimensions = new Vector3();
	private final Player player;
	private final Array<Bullet> bullets;
	private final Array<Bullet> bossBullets;
	private final Array<Zombie> zombies;
	private final Array<Destructible> destructibles;
	private final Array<Pickup> pickups;
	private WeaponType currentWeapon;
	private final Rectangle settingsCloseButton;
	private final Rectangle settingsAudioButton;
	private final Rectangle settingsSfxButton;
	private final Rectangle settingsDeveloperButton;
	private final Rectangle settingsAnalyticsButton;
	private final Rectangle settingsPrivacyButton;
	private final Rectangle settingsEnhancedAoButton;
	private final Rectangle settingsBloomButton;
	private final Rectangle settingsShadowsButton;
	private final Rectangle settingsStaticGiButton;
	private final Rectangle settingsPathGiButton;
	private final Rectangle developerCloseButton;
	private final Rectangle developerUnlockButton;
	private final Rectangle developerSupplyButton;
	private final Rectangle developerBossButton;
	private final Rectangle developerClearEnemiesButton;
	private final Rectangle developerResetButton;
	private final Rectangle developerResetCancelButton;
	private final Rectangle privacyAcceptButton;
	private final Rectangle privacyDeclineButton;
	private final Rectangle privacyPolicyButton;
	private final int[] highScores;
	private final int[] highScoreWaves;
	private final int[] highScoreTimes;
	private GameMode gameMode;
	private StoryOverlay storyOverlay;
	private int highestUnlockedChapter;
	private final CampaignEncounterDirector campaignEncounterDirector;
	private final CampaignArrivalQueue campaignArrivalQueue;
	private final CampaignRunTelemetry campaignTelemetry;
	private final StringBuilder logBuffer;
	private final GameBuildProfile buildProfile;
	private final boolean developerToolsAvailable;
	private final PlayerAnalytics analytics;

	private enum StoryStartMode {
		FORMAL,
		DEVELOPER,
		RUNTIME_REVIEW
	}

	private enum StoryOverlay {
		NONE,
		MAIN_MENU,
		CHAPTER_SELECT,
		DIALOGUE,
		CHAPTER_COMPLETE,
		PAUSED
	}

	private enum GameMode {
		SURVIVAL,
		STORY
	}

	/**
	 * Bounds shrink by the radius so the whole circle stays inside the area, not just its center.
	 */
	private boolean isBossPositionValid(Vector2 position, float radius) {
		return position.x >= -15.25f + radius && position.x <= 15.25f - radius && position.y >= -9.75f + radius
			&& position.y <= 9.75f - radius && !collidesWithWorld(position, radius);
	}

	/**
	 * The start point is not sampled unless the segment is near zero length; the end point is
	 * always checked. A 1.0-unit move takes 5 samples.
	 */
	private boolean canTraverse(Vector2 from, Vector2 to, float radius) {
		float distance = from.dst(to);
		if (distance <= 0.001f) {
			return isBossPositionValid(from, radius);
		}
		// Sample the segment in steps of at most 0.2 units.
		int steps = Math.max(1, MathUtils.ceil(distance / 0.2f));
		Vector2 sample = new Vector2();
		for (int i = 1; i <= steps; i++) {
			sample.set(from).lerp(to, (float) i / steps);
			if (!isBossPositionValid(sample, radius)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clamping the center to the rectangle gives its closest point. The strict < means touching
	 * edges do not overlap, and a zero radius never does.
	 */
	private static boolean overlapsCircle(Rectangle rectangle, Vector2 center, float radius) {
		float closestX = MathUtils.clamp(center.x, rectangle.x, rectangle.x + rectangle.width);
		float closestY = MathUtils.clamp(center.y, rectangle.y, rectangle.y + rectangle.height);
		float dx = center.x - closestX;
		float dy = center.y - closestY;
		return dx * dx + dy * dy < radius * radius;
	}

	/**
	 * Logs only on frames up to 5 and on 30, 120 and 600.
	 */
	private void maybeLogFrameState() {
		int frames = this.renderFrames;
		if (frames <= 5 || frames == 30 || frames == 120 || frames == 600) {
			logInfo("Frame " + frames + ": fps=" + Gdx.graphics.getFramesPerSecond() + ": bullets=" + bullets.size
				+ ", bossBullets=" + bossBullets.size + ", zombies=" + zombies.size + ", pendingArrivals="
				+ campaignArrivalQueue.reservedCount() + ", props=" + destructibles.size + ", pickups="
				+ pickups.size + ", wavePhase=" + wavePhase + ", weapon=" + currentWeapon.label + ", facing="
				+ directionLabel(player.facingAngle));
		}
		// One-shot snapshot, taken once at least two frames have rendered.
		if (!firstGameplayStateLogged && this.renderFrames >= 2) {
			firstGameplayStateLogged = true;
			logInfo("First gameplay snapshot: gameOver=" + gameOver + ", health=" + fmt2(player.health) + ", player="
				+ fmt2(player.position.x) + "," + fmt2(player.position.y) + ", weaponAnchor="
				+ fmt2(player.weaponAnchor.x) + "," + fmt2(player.weaponAnchor.y) + ","
				+ fmt2(player.weaponAnchor.z) + ", muzzle=" + fmt2(player.muzzlePosition.x) + ","
				+ fmt2(player.muzzlePosition.y) + "," + fmt2(player.muzzlePosition.z) + ", sceneCenter="
				+ fmt2(sceneCenter.x) + "," + fmt2(sceneCenter.y) + "," + fmt2(sceneCenter.z) + ", sceneSize="
				+ fmt2(sceneDimensions.x) + "," + fmt2(sceneDimensions.y) + "," + fmt2(sceneDimensions.z));
		}
	}

	/**
	 * The platform log gets the bare message; only the buffered copy carries the timestamp.
	 */
	private void logInfo(String message) {
		String line = logTsFmt.format(new Date()) + " I/ZombieSiege: " + message;
		Gdx.app.log("ZombieSiege", message);
		synchronized (this.logBuffer) {
			this.logBuffer.append(line).append('\n');
			// Drop the older half once the buffer grows past 64 KiB.
			if (this.logBuffer.length() > 65536) {
				StringBuilder buffer = this.logBuffer;
				buffer.delete(0, buffer.length() / 2);
			}
		}
	}

	/**
	 * The buffer is copied and cleared under the lock, so lines logged during an upload go into
	 * the next one. The payload is not put back if every endpoint fails.
	 */
	private void uploadLogs() {
		if (!developerToolsAvailable) {
			return;
		}
		String payload;
		synchronized (logBuffer) {
			if (logBuffer.length() == 0) {
				return;
			}
			payload = logBuffer.toString();
			logBuffer.setLength(0);
		}
		tryUpload(payload, 0);
	}

	/**
	 * Only failed or cancelled requests move on to the next endpoint; any HTTP response, including
	 * an error status, ends the chain. Each attempt waits up to 5000 ms.
	 */
	private void tryUpload(String payload, int currentAttempt) {
		String[] urls = LOG_SERVER_URLS;
		if (currentAttempt >= urls.length) {
			Gdx.app.log("ZombieSiege", "Log upload: all URLs exhausted");
			return;
		}
		String url = urls[currentAttempt];
		Net.HttpRequest request = new Net.HttpRequest("POST");
		request.setUrl(url);
		request.setHeader("Content-Type", "text/plain; charset=utf-8");
		request.setContent(payload);
		request.setTimeOut(5000);
		Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
			@Override
			public void handleHttpResponse(Net.HttpResponse response) {
				Gdx.app.log("ZombieSiege", "Log uploaded to " + url + ": " + response.getResultAsString());
			}

			@Override
			public void failed(Throwable e) {
				Gdx.app.log("ZombieSiege", "Log upload failed " + url + ": " + e.getMessage() + ", trying next...");
				ZombieSiegeGame.this.tryUpload(payload, currentAttempt + 1);
			}

			@Override
			public void cancelled() {
				Gdx.app.log("ZombieSiege", "Log upload cancelled " + url + ", trying next...");
				ZombieSiegeGame.this.tryUpload(payload, currentAttempt + 1);
			}
		});
	}

	private static String fmt2(float value) {
		return String.format(Locale.ROOT, "%.2f", Float.valueOf(value));
	}

	// Maps a 2D world position to 3D space: world y becomes -z, height becomes y.
	private static Vector3 to3D(Vector2 position, float height) {
		return new Vector3(position.x, height, -position.y);
	}

	/**
	 * Same mapping as the Vector2 overload.
	 */
	private static Vector3 to3D(float x, float y, float height) {
		return new Vector3(x, height, -y);
	}

	/**
	 * Removal goes by index from the end so removing an entry does not skip the next one. The boss
	 * flag is read before each removal.
	 */
	private void debugClearEnemies() {
		GameMode mode = this.gameMode;
		GameMode storyMode = GameMode.STORY;
		boolean bossCleared = false;
		// A story run loses its formal telemetry status before anything is cleared.
		if (mode == storyMode) {
			campaignTelemetry.setFormal(false);
		}
		clearCampaignArrivalState();
		for (int i = zombies.size - 1; i >= 0; i--) {
			bossCleared |= zombies.get(i).storyBoss;
			removeZombie(i);
		}
		for (int i = bossBullets.size - 1; i >= 0; i--) {
			removeBossBullet(i);
		}
		if (this.gameMode == GameMode.STORY) {
			if (bossCleared) {
				storyBossDefeated = true;
			}
		} else {
			// Phase 0 counts the kill target as met and stops minions; phase 1 zeroes the boss
			// delay.
			int phase = this.wavePhase;
			if (phase == 0) {
				kills = targetWaveKills;
				minionSpawningPaused = true;
			} else if (phase == 1) {
				bossDelayTimer = 0.0f;
			}
		}
		showPlacementMessage("\u8c03\u8bd5\uff1a\u654c\u4eba\u5df2\u6e05\u9664");
	}

	/**
	 * In story mode only the first DEFEAT_BOSS objective is used; a chapter without one just gets
	 * its enemies cleared and no boss.
	 */
	private void debugGoToBoss() {
		unlockAllWeaponsAndRefill();
		clearCampaignArrivalState();
		for (int i = zombies.size - 1; i >= 0; i--) {
			removeZombie(i);
		}
		for (int i = bossBullets.size - 1; i >= 0; i--) {
			removeBossBullet(i);
		}
		if (gameMode == GameMode.STORY) {
			StoryCatalog.Chapter chapter = currentStoryChapter();
			int offsetIndex = 0;
			for (int objectiveIndex = 0; objectiveIndex < chapter.objectives.length; objectiveIndex++) {
				if (chapter.objectives[objectiveIndex].type == StoryCatalog.ObjectiveType.DEFEAT_BOSS) {
					StoryCatalog.Objective objective = chapter.objectives[objectiveIndex];
					storyObjectiveIndex = objectiveIndex;
					storyObjectiveStarted = false;
					storyDefenseTimer = 0.0f;
					resetStoryRecoveryState();
					resetStoryRewardClaimState();
					campaignEncounterDirector.reset();
					storyBossSpawned = false;
					storyBossDefeated = false;
					// Place the player at the first free spot beside the boss objective.
					Vector2[] offsets = {new Vector2(-3.0f, 0.0f), new Vector2(3.0f, 0.0f), new Vector2(0.0f, -3.0f),
						new Vector2(0.0f, 3.0f)};
					for (; offsetIndex < 4; offsetIndex++) {
						Vector2 offset = offsets[offsetIndex];
						Vector2 candidate = new Vector2(objective.worldX, objective.worldY).add(offset);
						if (!outOfBounds(candidate, -1.0f) && !collidesWithWorld(candidate, 0.38f)) {
							player.position.set(candidate);
							break;
						}
					}
					spawnStoryBoss(objective);
					logInfo("Developer boss checkpoint: chapter=" + (storyChapterIndex + 1) + ", allUnlocked="
						+ developerMode + ", salvage=" + player.salvage);
					return;
				}
			}
			return;
		}
		kills = targetWaveKills;
		minionSpawningPaused = true;
		wavePhase = 1;
		bossDelayTimer = 0.05f;
		// One boss per three waves plus one, capped at 3: wave 1 gives 1, wave 3 gives 2, wave 6
		// or later gives 3.
		bossCount = Math.min(3, wave / 3 + 1);
		showPlacementMessage("\u8c03\u8bd5\uff1a\u9996\u9886\u5373\u5c06\u51fa\u73b0");
	}

	private void debugFullSupply() {
		player.health = 100.0f;
		unlockAllWeaponsAndRefill();
		player.barrelInventory = 8;
		player.wallInventory = 12;
		player.grenadeInventory = 80;
		player.turretInventory = 8;
		player.mortarInventory = 8;
		player.rocketTurretInventory = 8;
		player.airstrikeInventory = 6;
		showPlacementMessage("\u5f00\u53d1\u6a21\u5f0f\uff1a\u5168\u90e8\u6b66\u5668\u4e0e\u8d44\u6e90\u5df2\u89e3\u9501");
	}

	/**
	 * highestUnlockedChapter is set here but not written to preferences in this method.
	 */
	private void enableDeveloperUnlocks() {
		highestUnlockedChapter = StoryCatalog.CHAPTERS.length;
		debugFullSupply();
		developerToolsVisible = false;
		developerResetArmed = false;
		showPlacementMessage("\u5f00\u53d1\u6a21\u5f0f\uff1a\u6b66\u5668\u3001\u88c5\u5907\u4e0e\u7ae0\u8282\u5df2\u5168\u90e8\u5f00\u653e");
		logInfo("Developer tools: all unlocks enabled for this session");
	}

	private void startDeveloperBossTest() {
		// highestUnlockedChapter is a count, so one is subtracted to get a 0-based index, then
		// clamped to a valid chapter.
		int chapterIndex = MathUtils.clamp(gameMode == GameMode.STORY ? storyChapterIndex : highestUnlockedChapter - 1, 0,
			StoryCatalog.CHAPTERS.length - 1);
		if (startStoryChapter(chapterIndex, StoryStartMode.DEVELOPER)) {
			storyOverlay = StoryOverlay.NONE;
			debugGoToBoss();
			developerToolsVisible = false;
			developerResetArmed = false;
			// Incremented only so the log shows a 1-based chapter number.
			chapterIndex++;
			logInfo("Developer tools: boss test chapter=" + chapterIndex);
		}
	}

	/**
	 * Preferences are cleared and flushed before resetGame and the main menu run. Exactly five
	 * score slots are zeroed, so each array must hold at least five.
	 */
	private void resetAsNewPlayer() {
		Preferences scores = this.scorePrefs;
		if (scores != null) {
			scores.clear();
			this.scorePrefs.flush();
		}
		Preferences story = this.storyPrefs;
		if (story != null) {
			story.clear();
			this.storyPrefs.flush();
		}
		for (int i = 0; i < 5; i++) {
			highScores[i] = 0;
			highScoreWaves[i] = 0;
			highScoreTimes[i] = 0;
		}
		highestUnlockedChapter = 1;
		resetGame();
		openMainMenu();
		logInfo("Developer tools: all local score and campaign progress reset");
	}

	private void handleDeveloperToolsTouch(float x, float y) {
		if (!developerToolsAvailable) {
			return;
		}
		if (developerCloseButton.contains(x, y)) {
			playUiCue(GameAudio.UiCue.BACK);
			developerToolsVisible = false;
			developerResetArmed = false;
			return;
		}
		if (developerUnlockButton.contains(x, y)) {
			playUiCue(GameAudio.UiCue.CONFIRM);
			enableDeveloperUnlocks();
			return;
		}
		if (developerSupplyButton.contains(x, y)) {
			playUiCue(GameAudio.UiCue.CONFIRM);
			debugFullSupply();
			developerResetArmed = false;
			return;
		}
		if (developerBossButton.contains(x, y)) {
			playUiCue(GameAudio.UiCue.CONFIRM);
			startDeveloperBossTest();
			return;
		}
		if (developerClearEnemiesButton.contains(x, y)) {
			playUiCue(GameAudio.UiCue.CONFIRM);
			debugClearEnemies();
			developerResetArmed = false;
			return;
		}
		// The cancel button acts only while armed; otherwise the touch falls through to the reset
		// check.
		if (developerResetCancelButton.contains(x, y) && developerResetArmed) {
			playUiCue(GameAudio.UiCue.BACK);
			developerResetArmed = false;
			return;
		}
		// The reset needs two presses: the first arms it, the second performs it.
		if (developerResetButton.contains(x, y)) {
			playUiCue(GameAudio.UiCue.CONFIRM);
			if (developerResetArmed) {
				resetAsNewPlayer();
			} else {
				developerResetArmed = true;
			}
		}
	}

	/**
	 * Check order decides which button wins if rectangles overlap. Analytics and privacy respond
	 * only in builds without developer tools; render-feature toggles only while developer mode is
	 * on.
	 */
	private void handleSettingsTouch(float x, float y) {
		if (settingsCloseButton.contains(x, y)) {
			playUiCue(GameAudio.UiCue.BACK);
			settingsVisible = false;
			return;
		}
		if (settingsAudioButton.contains(x, y) && this.audio != null) {
			playUiCue(GameAudio.UiCue.CONFIRM);
			this.audio.toggleMusic();
			return;
		}
		if (settingsSfxButton.contains(x, y) && this.audio != null) {
			// The cue plays before the toggle and only while effects are on, so switching effects
			// off still plays it and switching them on is silent.
			if (this.audio.isSfxEnabled()) {
				playUiCue(GameAudio.UiCue.CONFIRM);
			}
			this.audio.toggleSfx();
			return;
		}
		if (!developerToolsAvailable) {
			if (settingsAnalyticsButton.contains(x, y)) {
				playUiCue(GameAudio.UiCue.CONFIRM);
				analytics.setConsent(!analytics.isEnabled());
				return;
			}
			if (settingsPrivacyButton.contains(x, y)) {
				playUiCue(GameAudio.UiCue.CONFIRM);
				openPrivacyPolicy();
			}
			return;
		}
		if (settingsDeveloperButton.contains(x, y)) {
			playUiCue(GameAudio.UiCue.CONFIRM);
			boolean enabled = !developerModeEnabled;
			// Both flags get the same value, and it is persisted so it survives a restart.
			developerModeEnabled = enabled;
			developerMode = enabled;
			storyPrefs.putBoolean("developerModeEnabled", enabled);
			storyPrefs.flush();
			developerToolsVisible = false;
			debugPanelVisible = false;
			updateUiLayout();
			logInfo("Developer mode setting: " + developerModeEnabled);
			return;
		}
		if (!developerModeEnabled) {
			return;
		}
		if (settingsEnhancedAoButton.contains(x, y)) {
			playUiCue(GameAudio.UiCue.CONFIRM);
			// XOR with true flips the flag, and the change is saved right away.
			pendingRenderFeatures.enhancedAo ^= true;
			saveRenderFeatureSettings();
			return;
		}
		if (settingsBloomButton.contains(x, y)) {
			playUiCue(GameAudio.UiCue.CONFIRM);
			pendingRenderFeatures.bloom ^= true;
			saveRenderFeatureSettings();
			return;
		}
		if (settingsShadowsButton.contains(x, y)) {
			playUiCue(GameAudio.UiCue.CONFIRM);
			pendingRenderFeatures.shadows ^= true;
			saveRenderFeatureSettings();
			return;
		}
		if (settingsStaticGiButton.contains(x, y)) {
			playUiCue(GameAudio.UiCue.CONFIRM);
			pendingRenderFeatures.staticGi ^= true;
			saveRenderFeatureSettings();
			return;
		}
		if (settingsPathGiButton.contains(x, y)) {
			playUiCue(GameAudio.UiCue.CONFIRM);
			pendingRenderFeatures.pathTracedGi ^= true;
			saveRenderFeatureSettings();
		}
	}

	/**
	 * The policy button leaves the prompt open; accept and decline record consent and close it.
	 */
	private void handlePrivacyTouch(float x, float y) {
		if (privacyPolicyButton.contains(x, y)) {
			playUiCue(GameAudio.UiCue.CONFIRM);
			openPrivacyPolicy();
			return;
		}
		if (privacyAcceptButton.contains(x, y)) {
			playUiCue(GameAudio.UiCue.CONFIRM);
			analytics.setConsent(true);
			privacyPromptVisible = false;
			return;
		}
		if (privacyDeclineButton.contains(x, y)) {
			playUiCue(GameAudio.UiCue.BACK);
			analytics.setConsent(false);
			privacyPromptVisible = false;
		}
	}

	private void openPrivacyPolicy() {
		// A blank URL opens nothing.
		if (!buildProfile.privacyPolicyUrl.isBlank()) {
			Gdx.net.openURI(buildProfile.privacyPolicyUrl);
		}
	}

	// Signed difference from one angle to another, in degrees within [-180, 180).
	private static float angleDeltaDeg(float from, float to) {
		// Java's % keeps the sign of the dividend, so the range holds only while to - from > -540.
		// From 350 to 10 gives (10 - 350 + 540) % 360 - 180 = 20; from 10 to 350 gives -20.
		return (to - from + 540.0f) % 360.0f - 180.0f;
	}

	private float bottomDeployMessageY() {
		return 226.0f;
	}

	/**
	 * Column c maps to c - 14.5: column 0 gives -14.5, column 29 gives 14.5.
	 */
	private static float colToWorld(int column) {
		return column - 14.5f;
	}

	private void drawCampaignArrivalCues() {}

	/**
	 * Any character not listed here is walkable.
	 */
	private static boolean isBlockingTile(char tile) {
		return tile == '#' || tile == 'T' || tile == 'C' || tile == 'K' || tile == 'R' || tile == 'B' || tile == 'X'
			|| tile == 'V' || tile == 't' || tile == 'L' || tile == 'Q' || tile == 'S' || tile == 'W' || tile == 'N'
			|| tile == 'U';
	}

	/**
	 * Rows grow downward while world y grows upward: row 0 gives 9.5, row 19 gives -9.5.
	 */
	private static float rowToWorld(int row) {
		return 9.5f - row;
	}
}
