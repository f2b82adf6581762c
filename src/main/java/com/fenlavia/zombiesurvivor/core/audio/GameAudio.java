/*
 * Manages the game's sound effects and music. The constructor reads the music and effect toggles
 * from Preferences and preloads every effect into a SoundSet with its own cooldown, either through
 * the optional platform backend or as libGDX Sound objects. The typed play methods each pick a
 * set, may request a music duck, and route through play(), which gates on the toggles, the
 * lifecycle pause and a credit budget for lower priorities. update(delta) must run each frame: it
 * ticks set cooldowns, refills credits, eases the duck gain and advances any crossfade begun by
 * setMusicCue, and applyMusicVolumes recomputes track levels after each such change.
 */
package com.fenlavia.zombiesurvivor.core.audio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

/** Owns small preloaded asset-backed sound variants and the CC0 music cues. */
public final class GameAudio {
	public static final String PREFS_NAME = "zombie-audio";
	private static final String MUSIC_ENABLED_KEY = "musicEnabled";
	private static final String SFX_ENABLED_KEY = "sfxEnabled";
	/**
	 * update advances crossfade by delta divided by this value, so a transition takes 1.25 seconds
	 * at any frame rate.
	 */
	private static final float MUSIC_CROSSFADE_SECONDS = 1.25f;

	/**
	 * Each cue pairs an internal asset path with its base volume before duck and crossfade
	 * scaling; SURVIVAL and BOSS reuse the CHAPTER_3 and CHAPTER_4 tracks at a higher volume.
	 */
	public enum MusicCue {
		MENU("audio/music/title.ogg", 0.16f),
		CHAPTER_1("audio/music/sector.ogg", 0.17f),
		CHAPTER_2("audio/music/airy.ogg", 0.17f),
		CHAPTER_3("audio/music/pulse.ogg", 0.17f),
		CHAPTER_4("audio/music/urgent.ogg", 0.18f),
		CHAPTER_5("audio/music/transmission.ogg", 0.17f),
		SURVIVAL("audio/music/pulse.ogg", 0.18f),
		BOSS("audio/music/urgent.ogg", 0.20f);

		private final String path;
		private final float volume;

		MusicCue(String path, float volume) {
			this.path = path;
			this.volume = volume;
		}
	}

	public enum WeaponCue { PISTOL, SMG, SHOTGUN, RIFLE, LASER, MINIGUN, ROCKET }
	public enum ExplosionCue { GRENADE, ROCKET, BARREL, MORTAR, AIRSTRIKE, BOSS }
	public enum UiCue { CONFIRM, BACK, DENIED }
	public enum PickupCue { HEALTH, AMMO, REWARD }
	public enum UtilityCue { THROW, DEPLOY, TURRET_ONLINE, AIRSTRIKE_RADIO }
	public enum EnemyCue { VAMPIRE, DEVIL }
	public enum Surface { CONCRETE, METAL, WOOD, FABRIC }

	private final Preferences preferences;
	private final GameSfxBackend sfxBackend;
	/**
	 * Every libGDX Sound created by set(), kept so dispose can release it; it stays empty when a
	 * backend is supplied.
	 */
	private final Array<Sound> sounds = new Array<Sound>();
	/**
	 * Holds every set so update can count down each one's cooldown.
	 */
	private final Array<SoundSet> sets = new Array<SoundSet>();

	private boolean musicEnabled;
	private boolean sfxEnabled;
	/**
	 * Set by pause and cleared by resume; while true, no effect plays and music volumes are forced
	 * to zero.
	 */
	private boolean lifecyclePaused;
	/**
	 * Multiplier on music volume, eased toward 0.52 while duckTimer is positive and back toward 1
	 * afterwards.
	 */
	private float duckGain = 1f;
	private float duckTimer;
	/**
	 * Budget for NORMAL and LOW effects: each successful play costs one credit, and update refills
	 * 14 per second up to a cap of 10.
	 */
	private float lowPriorityCredits = 10f;

	/**
	 * incomingMusic is non-null only during a transition, while crossfade runs from 0 to 1.
	 */
	private Music activeMusic;
	private Music incomingMusic;
	private MusicCue activeCue;
	private MusicCue incomingCue;
	private float crossfade;

	private final SoundSet weaponPistol, weaponSmg, weaponShotgun, weaponRifle, weaponLaser, weaponMinigun, weaponRocket;
	private final SoundSet impactFlesh, impactConcrete, impactMetal, impactWood, impactFabric;
	private final SoundSet playerHurt, vampireWarp, devilFlame, bossWindup, bossShot, bossPhase, bossIntro, bossDefeat;
	private final SoundSet explosionGrenade, explosionRocket, explosionBarrel, explosionMortar, explosionAirstrike, explosionBoss;
	private final SoundSet uiConfirm, uiBack, uiDenied, pickupHealth, pickupAmmo, pickupReward;
	private final SoundSet utilityThrow, utilityDeploy, utilityTurretOnline, utilityAirstrikeRadio;

	public GameAudio(Preferences preferences) {
		// Without a backend, effects are loaded as libGDX Sound objects.
		this(preferences, null);
	}

	public GameAudio(Preferences preferences, GameSfxBackend sfxBackend) {
		this.preferences = preferences;
		this.sfxBackend = sfxBackend;
		// Both toggles default to on when their keys are absent.
		musicEnabled = preferences.getBoolean(MUSIC_ENABLED_KEY, true);
		sfxEnabled = preferences.getBoolean(SFX_ENABLED_KEY, true);

		// Each set call preloads its variants and registers the set; the first argument is the
		// minimum number of seconds between plays, so 0.035 lets the pistol sound at most about 28
		// times per second.
		weaponPistol = set(0.035f, "audio/sfx/weapon/pistol_1.wav", "audio/sfx/weapon/pistol_2.wav");
		weaponSmg = set(0.030f, "audio/sfx/weapon/smg_1.wav", "audio/sfx/weapon/smg_2.wav");
		weaponShotgun = set(0.090f, "audio/sfx/weapon/shotgun_1.wav", "audio/sfx/weapon/shotgun_2.wav");
		weaponRifle = set(0.045f, "audio/sfx/weapon/rifle_1.wav", "audio/sfx/weapon/rifle_2.wav");
		weaponLaser = set(0.060f, "audio/sfx/weapon/laser_1.wav", "audio/sfx/weapon/laser_2.wav");
		weaponMinigun = set(0.025f, "audio/sfx/weapon/minigun_1.wav", "audio/sfx/weapon/minigun_2.wav");
		weaponRocket = set(0.120f, "audio/sfx/weapon/rocket_1.wav", "audio/sfx/weapon/rocket_2.wav");

		impactFlesh = set(0.055f, "audio/sfx/impact/flesh_1.wav", "audio/sfx/impact/flesh_2.wav", "audio/sfx/impact/flesh_3.wav");
		impactConcrete = set(0.045f, "audio/sfx/impact/concrete_1.wav", "audio/sfx/impact/concrete_2.wav", "audio/sfx/impact/concrete_3.wav");
		impactMetal = set(0.050f, "audio/sfx/impact/metal_1.wav", "audio/sfx/impact/metal_2.wav", "audio/sfx/impact/metal_3.wav");
		impactWood = set(0.045f, "audio/sfx/impact/wood_1.wav", "audio/sfx/impact/wood_2.wav", "audio/sfx/impact/wood_3.wav");
		impactFabric = set(0.045f, "audio/sfx/impact/fabric_1.wav", "audio/sfx/impact/fabric_2.wav", "audio/sfx/impact/fabric_3.wav");

		playerHurt = set(0.220f, "audio/sfx/event/player_hurt_1.wav", "audio/sfx/event/player_hurt_2.wav", "audio/sfx/event/player_hurt_3.wav");
		vampireWarp = set(0.450f, "audio/sfx/event/vampire_warp_1.wav", "audio/sfx/event/vampire_warp_2.wav");
		devilFlame = set(0.420f, "audio/sfx/event/devil_flame_1.wav", "audio/sfx/event/devil_flame_2.wav");
		bossWindup = set(0.300f, "audio/sfx/event/boss_windup_1.wav", "audio/sfx/event/boss_windup_2.wav");
		bossShot = set(0.080f, "audio/sfx/event/boss_shot_1.wav", "audio/sfx/event/boss_shot_2.wav", "audio/sfx/event/boss_shot_3.wav");
		bossPhase = set(0.600f, "audio/sfx/event/boss_phase_1.wav", "audio/sfx/event/boss_phase_2.wav");
		bossIntro = set(0.800f, "audio/sfx/event/boss_intro.wav");
		bossDefeat = set(1.000f, "audio/sfx/event/boss_defeat.wav");

		explosionGrenade = set(0.090f, "audio/sfx/explosion/grenade.wav");
		explosionRocket = set(0.070f, "audio/sfx/explosion/rocket.wav");
		explosionBarrel = set(0.110f, "audio/sfx/explosion/barrel.wav");
		explosionMortar = set(0.160f, "audio/sfx/explosion/mortar.wav");
		explosionAirstrike = set(0.240f, "audio/sfx/explosion/airstrike.wav");
		explosionBoss = set(0.180f, "audio/sfx/explosion/boss.wav");

		uiConfirm = set(0.060f, "audio/sfx/event/ui_confirm.wav");
		uiBack = set(0.060f, "audio/sfx/event/ui_back.wav");
		uiDenied = set(0.100f, "audio/sfx/event/ui_denied.wav");
		pickupHealth = set(0.080f, "audio/sfx/event/pickup_health.wav");
		pickupAmmo = set(0.080f, "audio/sfx/event/pickup_ammo.wav");
		pickupReward = set(0.100f, "audio/sfx/event/pickup_reward.wav");

		utilityThrow = set(0.100f, "audio/sfx/event/throw.wav");
		utilityDeploy = set(0.120f, "audio/sfx/event/deploy.wav");
		utilityTurretOnline = set(0.200f, "audio/sfx/event/turret_online.wav");
		utilityAirstrikeRadio = set(0.400f, "audio/sfx/event/airstrike_radio.wav");
		Gdx.app.log("GameAudio", "Loaded latency-trimmed SFX and CC0 music: sounds=" + sounds.size
			+ ", musicCues=" + MusicCue.values().length + ", musicEnabled=" + musicEnabled
			+ ", sfxEnabled=" + sfxEnabled + ", backend=" + (sfxBackend == null ? "libgdx" : sfxBackend.diagnostics()));
	}

	/**
	 * Clamps the index to 0..4, so -3 yields CHAPTER_1 and 9 yields CHAPTER_5.
	 */
	public static MusicCue cueForChapter(int chapterIndex) {
		switch (MathUtils.clamp(chapterIndex, 0, 4)) {
			case 0: return MusicCue.CHAPTER_1;
			case 1: return MusicCue.CHAPTER_2;
			case 2: return MusicCue.CHAPTER_3;
			case 3: return MusicCue.CHAPTER_4;
			default: return MusicCue.CHAPTER_5;
		}
	}

	/**
	 * 'X' is METAL only outside urban districts on frame 2 and WOOD otherwise; any character not
	 * listed falls back to CONCRETE.
	 */
	public static Surface impactSurfaceForTile(char dynamicTile, int frame, boolean urbanDistrict) {
		switch (dynamicTile) {
			case 'B':
			case 'C': return Surface.FABRIC;
			case 'X': return (!urbanDistrict && frame == 2) ? Surface.METAL : Surface.WOOD;
			case 'Q':
			case 'R':
			case 'L': return Surface.METAL;
			case 'U':
			case 'V':
			case 'W': return Surface.METAL;
			case 'K':
			case 't':
			case 'T': return Surface.WOOD;
			default: return Surface.CONCRETE;
		}
	}

	/** Smooth attenuation that becomes silent exactly at maxDistance. */
	public static float distanceGain(float distance, float maxDistance) {
		// A zero or negative range silences everything, which also keeps the division below from
		// dividing by zero.
		if (maxDistance <= 0f || distance >= maxDistance) return 0f;
		float linear = 1f - MathUtils.clamp(distance / maxDistance, 0f, 1f);
		// Applies smoothstep to the linear falloff: distance 25 of 100 gives linear 0.75 and gain
		// 0.5625 × 1.5 = 0.84375.
		return linear * linear * (3f - 2f * linear);
	}

	/** X-only pan, clamped to [-1, 1]. */
	public static float spatialPan(float sourceX, float listenerX, float maxDistance) {
		// For example, source 150, listener 100 and range 200 give a pan of 0.25 toward the right.
		if (maxDistance <= 0f) return 0f;
		return MathUtils.clamp((sourceX - listenerX) / maxDistance, -1f, 1f);
	}

	/** Maps a random pick onto a variant index that differs from lastIndex when lastIndex is valid. */
	static int avoidLastIndex(int count, int lastIndex, int randomLessThanCountMinusOne) {
		if (count <= 1) return 0;
		// With no valid previous pick, any index from 0 to count-1 is allowed.
		if (lastIndex < 0 || lastIndex >= count) return MathUtils.clamp(randomLessThanCountMinusOne, 0, count - 1);
		// Choose among count-1 slots and shift those at or above lastIndex up by one to skip it:
		// with count 3 and last 1, pick 1 gives 2 and pick 0 gives 0.
		int clamped = MathUtils.clamp(randomLessThanCountMinusOne, 0, count - 2);
		return clamped >= lastIndex ? clamped + 1 : clamped;
	}

	public void update(float delta) {
		// Negative deltas are treated as zero, so cooldowns and timers never run backward.
		float safe = Math.max(0f, delta);
		for (SoundSet soundSet : sets) soundSet.update(safe);
		// At 60 fps this adds about 0.23 credits per frame.
		lowPriorityCredits = Math.min(10f, lowPriorityCredits + safe * 14f);
		duckTimer = Math.max(0f, duckTimer - safe);
		float targetDuck = duckTimer > 0f ? 0.52f : 1f;
		float duckSmooth = duckTimer > 0f ? 12f : 2.8f;
		// Eases into the duck faster than out of it: at 1/60 s the step fraction is 0.2 while
		// ducked and about 0.047 while recovering, and the clamp keeps a long frame from
		// overshooting.
		duckGain = MathUtils.lerp(duckGain, targetDuck, MathUtils.clamp(safe * duckSmooth, 0f, 1f));
		if (incomingMusic != null) {
			crossfade = Math.min(1f, crossfade + safe / MUSIC_CROSSFADE_SECONDS);
			applyMusicVolumes();
			// When the fade completes, the old track is disposed and the incoming one is promoted,
			// so one Music object remains.
			if (crossfade >= 1f) {
				stopAndDispose(activeMusic);
				activeMusic = incomingMusic;
				activeCue = incomingCue;
				incomingMusic = null;
				incomingCue = null;
				crossfade = 0f;
				applyMusicVolumes();
				Gdx.app.log("GameAudio", "Music active: " + activeCue);
			}
		} else {
			applyMusicVolumes();
		}
	}

	public void setMusicCue(MusicCue cue) {
		// Ignores null and a repeat of the cue already fading in; requesting the active cue with
		// no transition pending does nothing.
		if (cue == null || cue == incomingCue) return;
		if (incomingMusic != null || cue != activeCue) {
			// Requesting the active cue mid-transition cancels the fade, drops the incoming track
			// and returns the active one to its ducked base volume.
			if (cue == activeCue && incomingMusic != null) {
				stopAndDispose(incomingMusic);
				incomingMusic = null;
				incomingCue = null;
				crossfade = 0f;
				if (musicEnabled && !lifecyclePaused && activeMusic != null && !activeMusic.isPlaying()) activeMusic.play();
				applyMusicVolumes();
				Gdx.app.log("GameAudio", "Music transition cancelled; active: " + activeCue);
			} else if (activeMusic == null) {
				activeCue = cue;
				activeMusic = createMusic(cue);
				if (musicEnabled && !lifecyclePaused) activeMusic.play();
				applyMusicVolumes();
				Gdx.app.log("GameAudio", "Music active: " + activeCue);
			} else {
				// A new cue replaces any incoming track and restarts the fade from zero, while the
				// active track remains the one fading out.
				stopAndDispose(incomingMusic);
				incomingCue = cue;
				incomingMusic = createMusic(cue);
				crossfade = 0f;
				// The track starts silent through createMusic, and update raises its level through
				// applyMusicVolumes.
				if (musicEnabled && !lifecyclePaused) incomingMusic.play();
				applyMusicVolumes();
				Gdx.app.log("GameAudio", "Music transition: " + activeCue + " -> " + cue);
			}
		}
	}

	public void playWeapon(WeaponCue cue, float volume, float pan) {
		SoundSet set;
		switch (cue) {
			case SMG: set = weaponSmg; break;
			case SHOTGUN: set = weaponShotgun; break;
			case RIFLE: set = weaponRifle; break;
			case LASER: set = weaponLaser; break;
			case MINIGUN: set = weaponMinigun; break;
			case ROCKET: set = weaponRocket; break;
			default: set = weaponPistol; break;
		}
		// Weapon shots are HIGH priority, so they spend no credits and are limited only by each
		// set's cooldown.
		play(set, volume, 0.970f, 1.035f, pan, Priority.HIGH);
	}

	public void playImpact(Surface surface, float volume, float pan) {
		SoundSet set;
		switch (surface) {
			case METAL: set = impactMetal; break;
			case WOOD: set = impactWood; break;
			case FABRIC: set = impactFabric; break;
			case CONCRETE: default: set = impactConcrete; break;
		}
		// Impacts are NORMAL priority, so bursts are capped by the credit budget as well as by the
		// set cooldown.
		play(set, volume, 0.940f, 1.070f, pan, Priority.NORMAL);
	}

	public void playFleshImpact(float volume, float pan) {
		play(impactFlesh, volume, 0.940f, 1.060f, pan, Priority.NORMAL);
	}

	public void playPlayerHurt() {
		// duckMusic only extends a running duck and never shortens it.
		duckMusic(0.18f);
		play(playerHurt, 0.42f, 0.960f, 1.040f, 0f, Priority.CRITICAL);
	}

	public void playEnemyAttack(EnemyCue cue, float volume, float pan) {
		SoundSet set;
		switch (cue) {
			case VAMPIRE: set = vampireWarp; break;
			default: set = devilFlame; break;
		}
		play(set, volume, 0.940f, 1.060f, pan, Priority.HIGH);
	}

	public void playBossIntro(float pan, int phase) {
		duckMusic(1.65f);
		// Pitch rises 0.025 per phase from 0.94: phase 2 gives 0.99, and phases above 4 clamp to
		// 1.04; equal minimum and maximum fix the pitch.
		float pitch = 0.940f + MathUtils.clamp(phase, 0, 4) * 0.025f;
		play(bossIntro, 0.82f, pitch, pitch, pan, Priority.CRITICAL);
	}

	public void playBossWindup(float volume, float pan) {
		duckMusic(0.34f);
		play(bossWindup, volume, 0.960f, 1.040f, pan, Priority.CRITICAL);
	}

	public void playBossShot(float volume, float pan) {
		play(bossShot, volume, 0.940f, 1.060f, pan, Priority.CRITICAL);
	}

	public void playBossPhase(int phase) {
		duckMusic(0.72f);
		// Phase 3 and later play at a higher fixed pitch than earlier phases.
		float pitch = phase >= 3 ? 1.080f : 0.980f;
		play(bossPhase, 0.86f, pitch, pitch, 0f, Priority.CRITICAL);
	}

	public void playBossDefeat() {
		duckMusic(1.70f);
		play(bossDefeat, 0.9f, 1.000f, 1.000f, 0f, Priority.CRITICAL);
	}

	public void playExplosion(ExplosionCue cue, float volume, float pan) {
		SoundSet set;
		switch (cue) {
			case ROCKET: set = explosionRocket; break;
			case BARREL: set = explosionBarrel; break;
			case MORTAR: set = explosionMortar; break;
			case AIRSTRIKE: set = explosionAirstrike; break;
			case BOSS: set = explosionBoss; break;
			case GRENADE: default: set = explosionGrenade; break;
		}
		// The airstrike and boss blasts hold the music duck longer than the other explosions.
		duckMusic(cue == ExplosionCue.AIRSTRIKE || cue == ExplosionCue.BOSS ? 0.52f : 0.24f);
		play(set, volume, 0.960f, 1.035f, pan, Priority.CRITICAL);
	}

	public void playUi(UiCue cue) {
		SoundSet set = cue == UiCue.BACK ? uiBack : (cue == UiCue.DENIED ? uiDenied : uiConfirm);
		play(set, 0.34f, 1.000f, 1.000f, 0f, Priority.HIGH);
	}

	public void playPickup(PickupCue cue) {
		SoundSet set = cue == PickupCue.HEALTH ? pickupHealth : (cue == PickupCue.AMMO ? pickupAmmo : pickupReward);
		play(set, 0.42f, 1.000f, 1.000f, 0f, Priority.HIGH);
	}

	public void playUtility(UtilityCue cue, float pan) {
		// The variable is initialized because the switch has no default, so it must be definitely
		// assigned.
		SoundSet set = utilityDeploy;
		switch (cue) {
			case THROW: set = utilityThrow; break;
			case DEPLOY: set = utilityDeploy; break;
			case TURRET_ONLINE: set = utilityTurretOnline; break;
			case AIRSTRIKE_RADIO: set = utilityAirstrikeRadio; break;
		}
		play(set, 0.48f, 0.980f, 1.020f, pan, Priority.HIGH);
	}

	public boolean isMusicEnabled() { return musicEnabled; }
	public boolean isSfxEnabled() { return sfxEnabled; }

	public void toggleMusic() { setMusicEnabled(!musicEnabled); }

	public void toggleSfx() {
		sfxEnabled = !sfxEnabled;
		preferences.putBoolean(SFX_ENABLED_KEY, sfxEnabled).flush();
		// Confirms only when effects are turned on, since play() drops every sound while
		// sfxEnabled is false.
		if (sfxEnabled) playUi(UiCue.CONFIRM);
	}

	public void setMusicEnabled(boolean enabled) {
		musicEnabled = enabled;
		preferences.putBoolean(MUSIC_ENABLED_KEY, musicEnabled).flush();
		// Resumes both tracks when a transition is pending, so the fade continues where it
		// stopped.
		if (musicEnabled && !lifecyclePaused) {
			if (activeMusic != null) activeMusic.play();
			if (incomingMusic != null) incomingMusic.play();
		} else {
			pauseMusic(activeMusic);
			pauseMusic(incomingMusic);
		}
		applyMusicVolumes();
	}

	/**
	 * Pausing halts both tracks and blocks every effect until resume.
	 */
	public void pause() {
		lifecyclePaused = true;
		if (sfxBackend != null) sfxBackend.pause();
		pauseMusic(activeMusic);
		pauseMusic(incomingMusic);
		Gdx.app.log("GameAudio", "Lifecycle paused");
	}

	public void resume() {
		lifecyclePaused = false;
		if (sfxBackend != null) sfxBackend.resume();
		// With music disabled, the tracks stay paused while effects resume.
		if (!musicEnabled) return;
		if (activeMusic != null) activeMusic.play();
		if (incomingMusic != null) incomingMusic.play();
		applyMusicVolumes();
		Gdx.app.log("GameAudio", "Lifecycle resumed: " + activeCue);
	}

	/**
	 * Releases the music first, then every Sound and the backend; the cleared sets list leaves
	 * update nothing to tick.
	 */
	public void dispose() {
		stopAndDispose(activeMusic);
		stopAndDispose(incomingMusic);
		activeMusic = null;
		incomingMusic = null;
		for (Sound sound : sounds) sound.dispose();
		if (sfxBackend != null) sfxBackend.dispose();
		sounds.clear();
		sets.clear();
	}

	private SoundSet set(float cooldown, String... paths) {
		if (sfxBackend != null) {
			int[] handles = new int[paths.length];
			for (int i = 0; i < paths.length; i++) {
				// A failed preload is logged, but its handle still goes into the set.
				handles[i] = sfxBackend.preload(paths[i]);
				if (handles[i] == GameSfxBackend.INVALID_HANDLE) Gdx.app.error("GameAudio", "Platform SFX preload failed: " + paths[i]);
			}
			SoundSet set = new SoundSet(sfxBackend, handles, cooldown);
			sets.add(set);
			return set;
		}
		Sound[] variants = new Sound[paths.length];
		for (int i = 0; i < paths.length; i++) {
			variants[i] = Gdx.audio.newSound(Gdx.files.internal(paths[i]));
			sounds.add(variants[i]);
		}
		SoundSet set = new SoundSet(variants, cooldown);
		sets.add(set);
		return set;
	}

	public String sfxDiagnostics() {
		return sfxBackend == null ? "backend=libgdx" : sfxBackend.diagnostics();
	}

	private void play(SoundSet set, float volume, float minPitch, float maxPitch, float pan, Priority priority) {
		// A volume of zero or less returns before any set is touched, so it costs neither credits
		// nor cooldown.
		if (!sfxEnabled || lifecyclePaused || volume <= 0f) return;
		if ((priority == Priority.LOW || priority == Priority.NORMAL) && lowPriorityCredits < 1f) return;
		if (!set.play(MathUtils.clamp(volume, 0f, 1f), minPitch, maxPitch, MathUtils.clamp(pan, -1f, 1f), priority.backendValue)) return;
		// Credits are charged only if the set actually played, so a play blocked by cooldown, an
		// empty set or a false result from the backend path costs nothing.
		if (priority == Priority.LOW || priority == Priority.NORMAL) lowPriorityCredits -= 1f;
	}

	private void duckMusic(float seconds) {
		// Keeps the longer of the running and the requested durations.
		duckTimer = Math.max(duckTimer, seconds);
	}

	private Music createMusic(MusicCue cue) {
		// Tracks loop and start silent, so the first applyMusicVolumes call sets their real level.
		Music music = Gdx.audio.newMusic(Gdx.files.internal(cue.path));
		music.setLooping(true);
		music.setVolume(0f);
		return music;
	}

	private void applyMusicVolumes() {
		if (!musicEnabled || lifecyclePaused) {
			if (activeMusic != null) activeMusic.setVolume(0f);
			if (incomingMusic != null) incomingMusic.setVolume(0f);
			return;
		}
		if (incomingMusic == null) {
			if (activeMusic != null && activeCue != null) activeMusic.setVolume(activeCue.volume * duckGain);
			return;
		}
		// Equal-power crossfade, where the squares of the two gains sum to 1: at crossfade 0.25
		// the incoming gain is 0.5 and the outgoing gain about 0.866.
		float incomingVolume = (float) Math.sqrt(crossfade);
		float outgoingVolume = (float) Math.sqrt(1f - crossfade);
		if (activeMusic != null && activeCue != null) activeMusic.setVolume(activeCue.volume * duckGain * outgoingVolume);
		if (incomingCue != null) incomingMusic.setVolume(incomingCue.volume * duckGain * incomingVolume);
	}

	private static void pauseMusic(Music music) {
		if (music != null && music.isPlaying()) music.pause();
	}

	private static void stopAndDispose(Music music) {
		if (music == null) return;
		music.stop();
		music.dispose();
	}

	/**
	 * Maps each tier to the backend's constant; LOW and NORMAL are also the tiers that spend
	 * credits in play().
	 */
	private enum Priority {
		LOW(GameSfxBackend.PRIORITY_LOW), NORMAL(GameSfxBackend.PRIORITY_NORMAL),
		HIGH(GameSfxBackend.PRIORITY_HIGH), CRITICAL(GameSfxBackend.PRIORITY_CRITICAL);
		private final int backendValue;
		Priority(int backendValue) { this.backendValue = backendValue; }
	}

	/**
	 * Holds the variants of one effect either as libGDX Sounds or as backend handles, depending on
	 * which constructor ran; a null backend selects the Sound form.
	 */
	private static final class SoundSet {
		private final Sound[] variants;
		private final GameSfxBackend backend;
		private final int[] handles;
		private final float cooldown;
		private int lastIndex = -1;
		/**
		 * Seconds left until the set may play again, counted down by update.
		 */
		private float remaining;

		private SoundSet(Sound[] variants, float cooldown) {
			this.variants = variants;
			backend = null;
			handles = null;
			this.cooldown = cooldown;
		}

		private SoundSet(GameSfxBackend backend, int[] handles, float cooldown) {
			variants = null;
			this.backend = backend;
			this.handles = handles;
			this.cooldown = cooldown;
		}

		private void update(float delta) {
			remaining = Math.max(0f, remaining - delta);
		}

		private boolean play(float volume, float minPitch, float maxPitch, float pan, int priority) {
			int count = backend == null ? variants.length : handles.length;
			// Returns false during cooldown or with no variants, so the caller charges no credit.
			if (remaining > 0f || count == 0) return false;
			// The random bound matches avoidLastIndex: once a previous variant exists, count-1
			// choices remain, so count 3 after index 0 picks 0 or 1, which map to 1 or 2.
			int index = count == 1 ? 0 : avoidLastIndex(count, lastIndex,
				lastIndex < 0 ? MathUtils.random(count - 1) : MathUtils.random(count - 2));
			lastIndex = index;
			// The cooldown starts on every selection, even if the backend then reports failure.
			remaining = cooldown;
			float pitch = MathUtils.random(minPitch, maxPitch);
			// The backend path returns the result of SfxDispatch.submit, while the libGDX path
			// always reports success.
			if (backend != null) return SfxDispatch.submit(backend, handles[index], volume, pan, pitch, priority);
			variants[index].play(volume, pitch, pan);
			return true;
		}
	}
}
