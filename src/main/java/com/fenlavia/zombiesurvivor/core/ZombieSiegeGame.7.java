package com.fenlavia.zombiesurvivor.core;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignArrivalPlans;
import com.fenlavia.zombiesurvivor.core.balance.CampaignArrivalQueue;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.CampaignChapterProgression;
import com.fenlavia.zombiesurvivor.core.balance.CampaignEncounterDirector;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRewardClaim;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRunTelemetry;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import com.fenlavia.zombiesurvivor.core.story.StoryCatalog;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import net.mgsx.gltf.scene3d.scene.SceneAsset;

public class ZombieSiegeGame extends ApplicationAdapter {
    private AssetManager assetManager;
    private GameAudio audio;
    private int bossCount;
    private float bossDelayTimer;
    private boolean developerMode;
    private int kills;
    private boolean minionSpawningPaused;
    private float spawnTimer;
    private boolean storyBossDefeated;
    private boolean storyBossSpawned;
    private int storyChapterIndex;
    private float storyDefenseTimer;
    private int storyObjectiveIndex;
    private boolean storyObjectiveStarted;
    private float survivalTime;
    private int targetWaveKills;
    private int wave;
    private int wavePhase;
    private final SceneAsset[] chapterBossAssets = new SceneAsset[StoryCatalog.CHAPTERS.length];

    private final Array<Vector2> spawnExits;
    private final Player player;
    private final Array<Bullet> bossBullets;
    private final Array<Zombie> zombies;
    private final Array<ArrivalCue> arrivalCues;
    /**
     * Keyed by arrival id. Entries are added on warning and removed on release or clear.
     */
    private final HashMap<Long, Vector2> campaignArrivalPositions;
    private final HashMap<Long, Float> campaignArrivalWarnedAt;
    private GameMode gameMode;
    private StoryOverlay storyOverlay;
    private StoryOverlay chapterSelectReturnOverlay;
    private int highestUnlockedChapter;
    private StoryStartMode storyStartMode;

    private final CampaignRewardClaim storyRewardClaim;
    private final CampaignEncounterDirector campaignEncounterDirector;
    private final CampaignArrivalQueue campaignArrivalQueue;
    private final CampaignRunTelemetry campaignTelemetry;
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

    private enum EnemyKind {
        ZOMBIE,
        RUNNER,
        MUMMY,
        VAMPIRE,
        DEVIL,
        OVERSEER
    }

    /**
     * A single on-screen warning marker. startedAt is measured on the survivalTime clock.
     */
    private static class ArrivalCue {
        private long arrivalId;
        private final Vector2 position = new Vector2();
        private boolean openGround;
        private float startedAt;
        private float warningSeconds;
    }

    private void updateSurvivalDirector(float delta) {
        switch (wavePhase) {
            case 0:
                // Enemies still alive count toward the target as well as kills, so spawning stops
                // once enough have been spawned to reach it, not once they are all dead.
                if (!minionSpawningPaused && (kills + zombies.size) >= targetWaveKills) {
                    minionSpawningPaused = true;
                }
                if (!minionSpawningPaused && spawnTimer <= 0f) {
                    // During the first 10 seconds no more than 4 enemies are alive at once, and
                    // the spawn is retried 0.35 s later.
                    if (survivalTime < 10f && zombies.size >= 4) {
                        spawnTimer = 0.35f;
                    } else {
                        spawnZombie(false);
                        // Wave 1 waits 0.98 plus a jitter of 0.04 to 0.26, so 1.02 to 1.24 s
                        // between spawns. The base drops 0.04 per wave and hits its 0.32 floor at
                        // wave 18.
                        spawnTimer = Math.max(0.32f, 1.02f - wave * 0.04f)
                                + MathUtils.random(0.04f, 0.26f);
                    }
                }
                if (minionSpawningPaused && zombies.size == 0) {
                    wavePhase = 1;
                    bossDelayTimer = 2.5f;
                    // Boss count rises one step every three waves and caps at 3: wave 1 gets 1,
                    // wave 3 gets 2, wave 6 and later get 3.
                    bossCount = Math.min(3, 1 + wave / 3);
                }
                break;
            case 1:
                bossDelayTimer -= delta;
                if (bossDelayTimer <= 0f) {
                    for (int i = 0; i < bossCount; i++) {
                        spawnZombie(true);
                    }
                    wavePhase = 2;
                }
                break;
            case 2:
                // Boss bullets still in flight hold the wave open, so the next wave cannot start
                // under fire.
                if (zombies.size == 0 && bossBullets.size == 0) {
                    wave++;
                    analytics.track("survival_wave_started", "wave", wave);
                    if (wave == 5) unlockAchievement("survival_wave_5");
                    if (wave == 10) unlockAchievement("survival_wave_10");
                    unlockWeaponsForSurvivalWave(wave);
                    wavePhase = 0;
                    kills = 0;
                    targetWaveKills += 4;
                    spawnTimer = 0.6f;
                    minionSpawningPaused = false;
                    spawnSurvivalWaveOpeningEnemies();
                }
                break;
            default:
                break;
        }
    }

    private void spawnSurvivalWaveOpeningEnemies() {
        // Guarantees one of each tougher kind the wave has reached, then fills the
        // rest of the opener with regular zombies.
        final int openerTarget = wave + 3;
        int spawned = 0;

        // Called after the wave counter is raised. openerTarget is always at least wave + 3, so
        // every guaranteed kind fits. Wave 4 opens with 7 enemies: devil, vampire, mummy, then
        // four regular ones.
        if (wave >= 4 && spawned < openerTarget) {
            spawnZombie(false, 0, null, EnemyKind.DEVIL);
            spawned++;
        }
        if (wave >= 3 && spawned < openerTarget) {
            spawnZombie(false, 0, null, EnemyKind.VAMPIRE);
            spawned++;
        }
        if (wave >= 2 && spawned < openerTarget) {
            spawnZombie(false, 0, null, EnemyKind.MUMMY);
            spawned++;
        }
        while (spawned < openerTarget) {
            spawnZombie(false);
            spawned++;
        }
        logInfo("Survival wave roster: wave=" + wave
                + ", guaranteed=" + (wave >= 2 ? "MUMMY " : "")
                + (wave >= 3 ? "VAMPIRE " : "")
                + (wave >= 4 ? "DEVIL" : ""));
    }

    private void openChapterSelect() {
        // Opening from play (overlay NONE) returns to play on close. Opening from any other
        // overlay returns to the main menu.
        chapterSelectReturnOverlay = storyOverlay == StoryOverlay.NONE
                ? StoryOverlay.NONE
                : StoryOverlay.MAIN_MENU;
        storyOverlay = StoryOverlay.CHAPTER_SELECT;
        resetStoryRecoveryState();
        resetStoryRewardClaimState();
        resetControls();
    }

    private void closeChapterSelect() {
        storyOverlay = chapterSelectReturnOverlay == StoryOverlay.NONE
                ? StoryOverlay.NONE
                : StoryOverlay.MAIN_MENU;
        // The return target falls back to the main menu after every close.
        chapterSelectReturnOverlay = StoryOverlay.MAIN_MENU;
        resetControls();
    }

    private boolean isStoryChapterUnlocked(int index) {
        return CampaignChapterProgression.isUnlocked(
                index,
                highestUnlockedChapter,
                StoryCatalog.CHAPTERS.length
        );
    }

    private StoryStartMode chapterSelectionStartMode() {
        // Developer mode takes precedence. A runtime-review start carries over only while still in
        // story mode.
        if (developerToolsAvailable && developerMode) return StoryStartMode.DEVELOPER;
        if (gameMode == GameMode.STORY && storyStartMode == StoryStartMode.RUNTIME_REVIEW) {
            return StoryStartMode.RUNTIME_REVIEW;
        }
        return StoryStartMode.FORMAL;
    }

    private boolean requestStoryChapterStart(int index) {
        return startStoryChapter(index, chapterSelectionStartMode());
    }

    private boolean requestStoryChapterStartWithAudio(int index) {
        final boolean started = requestStoryChapterStart(index);
        playUiCue(started ? GameAudio.UiCue.CONFIRM : GameAudio.UiCue.DENIED);
        return started;
    }

    private boolean startStoryChapter(int index, StoryStartMode startMode) {
        if (index < 0 || index >= StoryCatalog.CHAPTERS.length) return false;
        final StoryStartMode requestedMode = startMode == null
                ? StoryStartMode.FORMAL
                : startMode;
        // Builds without developer tools accept only formal starts.
        if (!developerToolsAvailable && requestedMode != StoryStartMode.FORMAL) {
            logInfo("Non-formal campaign start blocked by production build: mode="
                    + requestedMode);
            return false;
        }
        // Only formal starts check the unlock frontier. Developer and runtime-review starts may
        // open any chapter.
        if (requestedMode == StoryStartMode.FORMAL && !isStoryChapterUnlocked(index)) {
            logInfo("Campaign chapter access blocked: chapter=" + (index + 1)
                    + ", frontier=" + highestUnlockedChapter
                    + ", mode=" + requestedMode);
            return false;
        }

        final StoryCatalog.Chapter chapter = StoryCatalog.CHAPTERS[index];
        // Blocks until the scene and boss model are loaded, before the map and scene are swapped
        // in.
        ensureChapterAssetsLoaded(index);
        loadMapData(chapter.mapPath);
        replaceMainScene(chapter.scenePath);

        gameMode = GameMode.STORY;
        storyChapterIndex = index;
        if (audio != null) audio.setMusicCue(GameAudio.cueForChapter(index));
        configureStoryEnvironment(chapter);
        storyObjectiveIndex = 0;
        storyObjectiveStarted = false;
        storyBossSpawned = false;
        storyBossDefeated = false;
        storyDefenseTimer = 0f;
        resetStoryRecoveryState();
        resetStoryRewardClaimState();
        campaignEncounterDirector.reset();
        storyOverlay = StoryOverlay.NONE;

        resetRunState();
        // Assigned after resetRunState(). Restart and continue reuse this mode, so a formal run
        // stays formal.
        storyStartMode = requestedMode;
        campaignTelemetry.start(index, requestedMode == StoryStartMode.FORMAL);
        analytics.track("chapter_started",
                "chapter", index + 1,
                "formal", requestedMode == StoryStartMode.FORMAL);
        if (requestedMode == StoryStartMode.DEVELOPER) {
            unlockAllWeaponsAndRefill();
        }
        spawnStoryOpeningEnemies(index);
        showStoryDialogue(chapter.brief);
        logInfo("Campaign chapter start: chapter=" + (index + 1)
                + ", mode=" + requestedMode
                + ", formal=" + campaignTelemetry.isFormal()
                + ", frontier=" + highestUnlockedChapter
                + ", weapons=" + weaponUnlockSummary());
        return true;
    }

    private void restartStoryChapter() {
        // A formal restart goes through the unlock check again.
        startStoryChapter(storyChapterIndex, storyStartMode);
    }

    private void continueAfterStoryChapter() {
        // After the last chapter the player goes to chapter select instead of starting another.
        if (storyChapterIndex + 1 < StoryCatalog.CHAPTERS.length) {
            startStoryChapter(storyChapterIndex + 1, storyStartMode);
        } else {
            openChapterSelect();
        }
    }

    private void spawnStoryOpeningEnemies(int chapter) {
        final GameBalance.EncounterSpec opening = CampaignBalance.chapter(chapter).openingEncounter;
        final CampaignArrivalPlans.ArrivalPlan plan =
                CampaignArrivalPlans.opening(chapter);
        queueCampaignEncounter(opening, plan, "opening");
        logInfo("Campaign opening: chapter=" + (chapter + 1)
                + ", enemies=" + opening.totalEnemies()
                + ", threat=" + fmt2(opening.threatCost())
                + ", salvage=" + player.salvage
                + ", arrival=" + plan.id);
    }

    private void queueCampaignEncounter(GameBalance.EncounterSpec spec,
                                        CampaignArrivalPlans.ArrivalPlan plan,
                                        String source) {
        // A null or empty spec queues nothing and records no telemetry.
        if (spec == null || spec.totalEnemies() <= 0) return;
        campaignArrivalQueue.enqueue(spec, plan);
        campaignTelemetry.recordArrivalPlan(plan, spec.totalEnemies(),
                campaignArrivalQueue.reservedCount());
        logInfo("Campaign arrivals queued: source=" + source
                + ", plan=" + plan.id
                + ", family=" + plan.family
                + ", enemies=" + spec.totalEnemies()
                + ", reserved=" + campaignArrivalQueue.reservedCount()
                + ", delay=" + fmt2(plan.initialDelaySeconds)
                + ", warning=" + fmt2(plan.warningSeconds)
                + ", cadence=" + fmt2(plan.cadenceSeconds)
                + ", burst=" + plan.burstSize
                + ", lanes=" + plan.laneSummary());
    }

    private void updateCampaignArrivals(float delta) {
        // The warning is handled before the releases, so an arrival warned and released in the
        // same update still has its cued position stored.
        final CampaignArrivalQueue.Update update = campaignArrivalQueue.advanceUpdate(delta);
        if (update.warning != null) beginCampaignArrivalWarning(update.warning);
        final List<CampaignArrivalQueue.Arrival> released = update.released;
        if (released.isEmpty()) return;
        final StringBuilder resolution = new StringBuilder("[");
        boolean allLanesCued = true;
        float cueLead = Float.POSITIVE_INFINITY;
        for (CampaignArrivalQueue.Arrival arrival : released) {
            final Vector2 cuedPosition = campaignArrivalPositions
                    .remove(arrival.arrivalId);
            final Float cuedAt = campaignArrivalWarnedAt.remove(arrival.arrivalId);
            // An arrival counts as cued only when both its position and its warning time were
            // recorded. Otherwise a null position is passed on to spawnZombie.
            final boolean cued = cuedPosition != null && cuedAt != null;
            allLanesCued &= cued;
            if (cued) {
                // The lead is the shortest warning in the group, clamped at zero.
                cueLead = Math.min(cueLead,
                        Math.max(0f, survivalTime - cuedAt));
            }
            removeCampaignArrivalCue(arrival.arrivalId);
            final Zombie spawned = spawnZombie(false, 0, null, enemyKind(arrival.enemy),
                    arrival.lane, cuedPosition);
            // Mummies get the open-ground effect because they arrive away from the exits.
            spawnCampaignArrivalReleaseEffect(spawned.position,
                    arrival.enemy == GameBalance.EnemyId.MUMMY);
            if (resolution.length() > 1) resolution.append(',');
            resolution.append(arrival.enemy).append(':').append(arrival.lane)
                    .append('>').append(arrival.enemy == GameBalance.EnemyId.MUMMY
                            ? "OPEN" : spawnQuadrant(spawned.position));
        }
        resolution.append(']');
        final CampaignArrivalQueue.Arrival first = released.get(0);
        // The lead stays infinite when no arrival in the group was cued, and is then reported as
        // 0.
        campaignTelemetry.recordArrivalRelease(allLanesCued,
                Float.isFinite(cueLead) ? cueLead : 0f);
        logInfo("Campaign arrivals released: plan=" + first.planId
                + ", group=" + (first.groupIndex + 1)
                + ", count=" + released.size()
                + ", remaining=" + campaignArrivalQueue.reservedCount()
                + ", cued=" + allLanesCued
                + ", lead=" + fmt2(Float.isFinite(cueLead) ? cueLead : 0f)
                + ", resolution=" + resolution);
    }

    /** Registers a visual warning cue for each upcoming arrival; no audio is played. */
    private void beginCampaignArrivalWarning(CampaignArrivalQueue.Warning warning) {
        for (CampaignArrivalQueue.Arrival arrival : warning.arrivals) {
            // The position is fixed at warning time and reused at release, so the enemy appears
            // where the cue was shown.
            final Vector2 position = resolveCampaignArrivalPosition(arrival);
            campaignArrivalPositions.put(arrival.arrivalId, new Vector2(position));
            // Warning times use the survivalTime clock, the same one the release lead is measured
            // against.
            campaignArrivalWarnedAt.put(arrival.arrivalId, survivalTime);
            final ArrivalCue cue = new ArrivalCue();
            cue.arrivalId = arrival.arrivalId;
            cue.position.set(position);
            cue.openGround = arrival.enemy == GameBalance.EnemyId.MUMMY;
            cue.startedAt = survivalTime;
            cue.warningSeconds = warning.warningSeconds;
            arrivalCues.add(cue);
        }
        campaignTelemetry.recordArrivalWarning();
        logInfo("Campaign arrivals warned: plan=" + warning.planId
                + ", group=" + (warning.groupIndex + 1)
                + ", count=" + warning.arrivals.size()
                + ", lead=" + fmt2(warning.warningSeconds)
                + ", audio=disabled");
    }

    private Vector2 resolveCampaignArrivalPosition(
            CampaignArrivalQueue.Arrival arrival) {
        if (arrival.enemy == GameBalance.EnemyId.MUMMY) {
            return randomOpenMapPosition(5);
        }
        if (spawnExits.size > 0) {
            final Vector2 position = new Vector2(chooseSpawnExit(arrival.lane));
            // Moves the point 0.4 toward the centre on x. An exit at (-14.7, 2) becomes (-14.3,
            // 2).
            position.add(position.x < 0f ? 0.4f : -0.4f, 0f);
            return position;
        }
        // MathUtils.random(3) returns 0 to 3 inclusive, so all four map edges are possible.
        return switch (MathUtils.random(3)) {
            case 0 -> new Vector2(MathUtils.random(-14.25f, 14.25f), -9.2f);
            case 1 -> new Vector2(MathUtils.random(-14.25f, 14.25f), 9.2f);
            case 2 -> new Vector2(-14.7f, MathUtils.random(-8.75f, 8.75f));
            default -> new Vector2(14.7f, MathUtils.random(-8.75f, 8.75f));
        };
    }

    private void removeCampaignArrivalCue(long arrivalId) {
        // Walks backwards so that removeIndex does not skip the entry after a match. Every cue
        // with this id is removed.
        for (int index = arrivalCues.size - 1; index >= 0; index--) {
            if (arrivalCues.get(index).arrivalId == arrivalId) {
                arrivalCues.removeIndex(index);
            }
        }
    }

    private void clearCampaignArrivalState() {
        // All four stores are cleared together so that no stale cue or position attaches to a
        // later arrival id.
        campaignArrivalQueue.clear();
        arrivalCues.clear();
        campaignArrivalPositions.clear();
        campaignArrivalWarnedAt.clear();
    }

    private void spawnEncounter(GameBalance.EncounterSpec spec) {
        if (spec == null) return;
        // Spawns the whole spec with no cap, in the order listed.
        for (int i = 0; i < spec.zombies; i++) spawnZombie(false, 0, null, EnemyKind.ZOMBIE);
        for (int i = 0; i < spec.runners; i++) spawnZombie(false, 0, null, EnemyKind.RUNNER);
        for (int i = 0; i < spec.mummies; i++) spawnZombie(false, 0, null, EnemyKind.MUMMY);
        for (int i = 0; i < spec.vampires; i++) spawnZombie(false, 0, null, EnemyKind.VAMPIRE);
        for (int i = 0; i < spec.devils; i++) spawnZombie(false, 0, null, EnemyKind.DEVIL);
    }

    private void spawnEncounterCapped(GameBalance.EncounterSpec spec, int cap) {
        if (spec == null) return;
        // The cap counts enemies already alive. With a cap of 10 and 7 alive, only 3 more spawn,
        // and none spawn once the cap is met or exceeded.
        int remaining = Math.max(0, cap - zombies.size);
        // Tougher kinds take the budget first, so regular zombies are the ones dropped. A spec of
        // 2 devils and 3 zombies with a budget of 3 yields 2 devils and 1 zombie.
        remaining = spawnEncounterKind(EnemyKind.DEVIL, spec.devils, remaining);
        remaining = spawnEncounterKind(EnemyKind.VAMPIRE, spec.vampires, remaining);
        remaining = spawnEncounterKind(EnemyKind.MUMMY, spec.mummies, remaining);
        remaining = spawnEncounterKind(EnemyKind.RUNNER, spec.runners, remaining);
        spawnEncounterKind(EnemyKind.ZOMBIE, spec.zombies, remaining);
    }

    private int spawnEncounterKind(EnemyKind kind, int requested, int remaining) {
        // Returns the unused budget for the next kind.
        final int amount = Math.min(requested, remaining);
        for (int i = 0; i < amount; i++) spawnZombie(false, 0, null, kind);
        return remaining - amount;
    }

    private void ensureChapterAssetsLoaded(int index) {
        StoryCatalog.Chapter chapter = StoryCatalog.CHAPTERS[index];
        // Assets already loaded are not queued again. The finishLoadingAsset calls then wait for
        // just these two.
        if (!assetManager.isLoaded(chapter.scenePath, SceneAsset.class)) {
            assetManager.load(chapter.scenePath, SceneAsset.class);
        }
        if (!assetManager.isLoaded(chapter.bossModelPath, SceneAsset.class)) {
            assetManager.load(chapter.bossModelPath, SceneAsset.class);
        }
        assetManager.finishLoadingAsset(chapter.scenePath);
        assetManager.finishLoadingAsset(chapter.bossModelPath);
        // Cached per chapter index for later boss spawns.
        chapterBossAssets[index] = assetManager.get(chapter.bossModelPath, SceneAsset.class);
    }

    private StoryCatalog.Chapter currentStoryChapter() {
        // The index is clamped, so an out-of-range value maps to the first or last chapter.
        return StoryCatalog.CHAPTERS[MathUtils.clamp(
                storyChapterIndex, 0, StoryCatalog.CHAPTERS.length - 1)];
    }

    private StoryCatalog.Objective currentStoryObjective() {
        StoryCatalog.Chapter chapter = currentStoryChapter();
        // Returns null once every objective is done, which makes the story director idle.
        if (storyObjectiveIndex < 0 || storyObjectiveIndex >= chapter.objectives.length) {
            return null;
        }
        return chapter.objectives[storyObjectiveIndex];
    }

    private void updateStoryDirector(float delta) {
        final StoryCatalog.Objective objective = currentStoryObjective();
        if (objective == null) return;
        // Objectives do not advance while a reward claim is pending.
        if (storyRewardClaim.isPending()) return;
        final float distanceToTarget = player.position.dst2(objective.worldX, objective.worldY);

        if (objective.type == StoryCatalog.ObjectiveType.DEFEAT_BOSS) {
            // Compares squared distance, so the boss spawns within 3.2 units (3.2² = 10.24).
            if (!storyBossSpawned && distanceToTarget <= 3.2f * 3.2f) {
                spawnStoryBoss(objective);
            } else if (storyBossSpawned && storyBossDefeated) {
                // Advancing needs both flags. The boss branch returns early and never runs the
                // encounter objective logic.
                advanceStoryObjective();
            }
            return;
        }

        updateCampaignEncounterObjective(objective, distanceToTarget, delta);
    }

}
