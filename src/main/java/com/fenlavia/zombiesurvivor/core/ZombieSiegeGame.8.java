package com.fenlavia.zombiesurvivor.core;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignArrivalPlans;
import com.fenlavia.zombiesurvivor.core.balance.CampaignArrivalQueue;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.CampaignChapterProgression;
import com.fenlavia.zombiesurvivor.core.balance.CampaignEncounterDirector;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRecoveryPolicy;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRewardClaim;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRunTelemetry;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import com.fenlavia.zombiesurvivor.core.story.StoryCatalog;
import net.mgsx.gltf.scene3d.scene.SceneAsset;

public class ZombieSiegeGame extends ApplicationAdapter {
    private enum GameMode { SURVIVAL, STORY }
    private enum StoryStartMode { FORMAL, DEVELOPER, RUNTIME_REVIEW }
    private enum StoryOverlay { NONE, MAIN_MENU, CHAPTER_SELECT, DIALOGUE, CHAPTER_COMPLETE, PAUSED }
    private enum PickupType {
        HEALTH, AMMO, BARREL_KIT, WALL_KIT, WEAPON_CACHE, GADGET_CACHE, SALVAGE_CACHE
    }

    private Preferences storyPrefs;
    private GameAudio audio;
    private boolean developerMode;
    private boolean runtimeReviewInvulnerable;
    private boolean runtimeReviewRewardClaim;
    private GameMode gameMode;
    private StoryStartMode storyStartMode;
    private StoryOverlay storyOverlay;
    private int highestUnlockedChapter;
    private int storyChapterIndex;
    private int storyObjectiveIndex;
    private boolean storyObjectiveStarted;
    private float storyDefenseTimer;
    private boolean storyBossSpawned;
    private boolean storyBossDefeated;
    private boolean storyRecoveryBeatEvaluated;
    private float storyRecoveryWindowAt;
    private final CampaignRewardClaim storyRewardClaim;
    private float storyRewardClaimStartedAt;
    private boolean storyRewardClaimContractErrorLogged;
    private int storyRewardGuidanceLastRemaining;
    private int storyRewardGuidanceLastState;
    private final CampaignEncounterDirector campaignEncounterDirector;
    private final CampaignArrivalQueue campaignArrivalQueue;
    private final CampaignRunTelemetry campaignTelemetry;
    private String storyDialogue;
    private final SceneAsset[] chapterBossAssets = new SceneAsset[StoryCatalog.CHAPTERS.length];
    private final PlayerAnalytics analytics;

    private final Player player;
    private final Array<Zombie> zombies;
    private int leftPointer;
    private int rightPointer;
    private final Vector2 moveStickOrigin;
    private final Vector2 moveStickCurrent;
    private final Vector2 moveInput;
    private final Vector2 aimStickOrigin;
    private final Vector2 aimStickCurrent;
    private final Vector2 aimInput;

    private boolean firing;
    private float survivalTime;
    private boolean gameOver;

    private void updateCampaignEncounterObjective(StoryCatalog.Objective objective, float elapsed, float dt) {
        CampaignBalance.ObjectivePlan plan =
                CampaignBalance.objective(storyChapterIndex, storyObjectiveIndex);
        if (plan == null) return;

        // Arrivals still queued are counted with the live zombies, so the director sees the full
        // load against the active cap before it releases more.
        int occupiedEnemies = zombies.size + campaignArrivalQueue.reservedCount();
        CampaignEncounterDirector.Action action = campaignEncounterDirector.update(
                storyChapterIndex,
                storyObjectiveIndex,
                elapsed <= 2.7224998f,
                occupiedEnemies,
                dt);
        storyObjectiveStarted = campaignEncounterDirector.isStarted();
        storyDefenseTimer = campaignEncounterDirector.defenseRemaining();

        // A recovery window returns before any wave can start this frame; its time is kept so the
        // pressure wave can measure how much warning it gave.
        if (action.type == CampaignEncounterDirector.ActionType.RECOVERY_WINDOW) {
            storyRecoveryWindowAt = survivalTime;
            campaignTelemetry.recordRecoveryWindow();
            evaluateCampaignRecoveryBeat(objective, plan);
            showPlacementMessage("恢复窗口：下一波来袭前完成整备");
            logInfo("Campaign recovery window: chapter=" + (storyChapterIndex + 1)
                    + ", objective=" + (storyObjectiveIndex + 1)
                    + ", mode=" + plan.mode
                    + ", pressureWave=" + (action.waveIndex + 1)
                    + ", authoredLead=" + fmt2(plan.recoveryLeadSeconds)
                    + ", formal=" + campaignTelemetry.isFormal());
            return;
        }

        if (action.type == CampaignEncounterDirector.ActionType.START_WAVE) {
            if (action.waveIndex == plan.recoveryPressureWaveIndex()) {
                // storyRecoveryWindowAt is -1 after a reset, so a negative value means no window
                // came first. Example: window at 40.0 s, pressure wave at 46.5 s, lead 6.5; a
                // clock that went backwards is clamped to 0.
                boolean cued = storyRecoveryWindowAt >= 0f;
                float lead = cued ? Math.max(0f, survivalTime - storyRecoveryWindowAt) : 0f;
                campaignTelemetry.recordRecoveryWave(cued, lead);
                logInfo("Campaign recovery pressure: chapter=" + (storyChapterIndex + 1)
                        + ", objective=" + (storyObjectiveIndex + 1)
                        + ", wave=" + (action.waveIndex + 1)
                        + ", cued=" + cued
                        + ", measuredLead=" + fmt2(lead));
            }
            GameBalance.EncounterSpec spec = plan.wave(action.waveIndex);
            CampaignArrivalPlans.ArrivalPlan arrivalPlan =
                    CampaignArrivalPlans.wave(storyChapterIndex, storyObjectiveIndex, action.waveIndex);
            queueCampaignEncounter(spec, arrivalPlan,
                    "objective-" + (storyObjectiveIndex + 1) + "-wave-" + (action.waveIndex + 1));
            // Wave 0 marks the start of the objective for telemetry and shows the briefing; later
            // waves show a count such as 2/3.
            if (action.waveIndex == 0) {
                campaignTelemetry.objectiveStarted(storyObjectiveIndex, survivalTime);
                analytics.track("objective_started",
                        "chapter", storyChapterIndex + 1,
                        "objective", storyObjectiveIndex + 1,
                        "formal", campaignTelemetry.isFormal());
                showPlacementMessage(objective.dialogue + (
                        plan.mode == CampaignBalance.ObjectiveMode.TIMED_DEFENSE
                                ? " 坚守阵地。" : " 清除来袭感染者。"));
            }
            else showPlacementMessage("增援来袭 " + (action.waveIndex + 1) + "/" + plan.waveCount());
            logInfo("Campaign wave: chapter=" + (storyChapterIndex + 1)
                    + ", objective=" + (storyObjectiveIndex + 1)
                    + ", mode=" + plan.mode
                    + ", wave=" + (action.waveIndex + 1) + "/" + plan.waveCount()
                    + ", enemies=" + spec.totalEnemies()
                    + ", threat=" + fmt2(spec.threatCost())
                    + ", activeCap=" + plan.activeCap
                    + ", arrival=" + arrivalPlan.id
                    + ", occupied=" + (zombies.size + campaignArrivalQueue.reservedCount()));
            return;
        }

        if (action.type == CampaignEncounterDirector.ActionType.COMPLETE_OBJECTIVE) {
            campaignTelemetry.objectiveCompleted(storyObjectiveIndex, survivalTime);
            analytics.track("objective_completed",
                    "chapter", storyChapterIndex + 1,
                    "objective", storyObjectiveIndex + 1,
                    "elapsed_seconds", Math.round(survivalTime),
                    "formal", campaignTelemetry.isFormal());
            // Reward caches are claimable in a formal run with neither developer mode nor review
            // invulnerability on; the review reward-claim flag switches this on regardless of the
            // other three.
            boolean authorizedPurchases = (campaignTelemetry.isFormal()
                    && !developerMode && !runtimeReviewInvulnerable)
                    || runtimeReviewRewardClaim;
            int spawned = spawnCampaignRewardCaches(
                    storyObjectiveIndex,
                    new Vector2(objective.worldX, objective.worldY),
                    authorizedPurchases);
            CampaignBalance.RewardSpec reward =
                    CampaignBalance.reward(storyChapterIndex, storyObjectiveIndex);
            int expectedCaches = reward == null ? 0 : reward.cacheCount();
            // The objective only waits on a claim window when it is authorized and the reward
            // defines caches; otherwise it advances at once in the else branch.
            if (authorizedPurchases && expectedCaches > 0) {
                // The claim counts toward expectedCaches, not spawned, so a shortfall is logged
                // below and nothing is granted to make up the difference.
                storyRewardClaim.begin(expectedCaches);
                storyRewardClaimStartedAt = survivalTime;
                storyRewardClaimContractErrorLogged = false;
                campaignTelemetry.recordRewardClaimWindow(spawned);
                showPlacementMessage("领取战利品 0/" + expectedCaches + "：拾取后继续");
                logInfo("Campaign reward claim window: chapter=" + (storyChapterIndex + 1)
                        + ", objective=" + (storyObjectiveIndex + 1)
                        + ", expected=" + expectedCaches
                        + ", spawned=" + spawned
                        + ", formal=" + campaignTelemetry.isFormal()
                        + ", reviewContract=" + runtimeReviewRewardClaim);
                if (spawned != expectedCaches) {
                    storyRewardClaimContractErrorLogged = true;
                    logInfo("Campaign reward claim contract error: chapter=" + (storyChapterIndex + 1)
                            + ", objective=" + (storyObjectiveIndex + 1)
                            + ", expected=" + expectedCaches
                            + ", spawned=" + spawned
                            + ", action=BLOCK_WITHOUT_AUTO_GRANT");
                }
            } else {
                logInfo("Campaign reward claim bypass: chapter=" + (storyChapterIndex + 1)
                        + ", objective=" + (storyObjectiveIndex + 1)
                        + ", caches=" + spawned
                        + ", formal=" + campaignTelemetry.isFormal()
                        + ", developer=" + developerMode
                        + ", review=" + runtimeReviewInvulnerable);
                advanceStoryObjective();
            }
            return;
        }

        // These hints only appear between waves with the field empty, or in the final clear while
        // zombies remain.
        if (storyObjectiveStarted && zombies.size == 0 && campaignArrivalQueue.isEmpty()
                && campaignEncounterDirector.intermissionRemaining() > 0f) {
            showPlacementMessage("侦测到下一批感染者");
        } else if (storyObjectiveStarted && campaignEncounterDirector.isFinalClear()
                && zombies.size > 0) {
            showPlacementMessage("计时结束：清除残余感染者");
        }
    }

    private void evaluateCampaignRecoveryBeat(
            StoryCatalog.Objective objective,
            CampaignBalance.ObjectivePlan plan) {
        // Runs once per objective. The flag is set before any spawn, so a NONE result or a missing
        // position is not retried until resetStoryRecoveryState clears it.
        if (storyRecoveryBeatEvaluated) return;
        CampaignRecoveryPolicy.Decision decision = CampaignRecoveryPolicy.evaluate(
                gameMode == GameMode.STORY && !developerMode && !runtimeReviewInvulnerable,
                false,
                player.health / 100f,
                aggregateFiniteAmmoRatio(),
                plan.recoveryHealthRatio,
                plan.recoveryAmmoRatio);
        storyRecoveryBeatEvaluated = true;
        if (decision == CampaignRecoveryPolicy.Decision.NONE) {
            logInfo("Critical supply evaluated: chapter=" + (storyChapterIndex + 1)
                    + ", objective=" + (storyObjectiveIndex + 1)
                    + ", result=NONE");
            return;
        }

        PickupType type = decision == CampaignRecoveryPolicy.Decision.HEALTH
                ? PickupType.HEALTH : PickupType.AMMO;
        // Uses slot 0 of a single-slot layout around the objective point.
        Vector2 position = rewardCachePosition(
                new Vector2(objective.worldX, objective.worldY), 0, 1);
        if (position == null) {
            logInfo("Critical supply skipped: no valid position, chapter="
                    + (storyChapterIndex + 1) + ", objective=" + (storyObjectiveIndex + 1));
            return;
        }
        Pickup pickup = spawnPickup(type, position);
        pickup.criticalSupply = true;
        campaignTelemetry.recordCriticalSupply();
        showPlacementMessage("紧急补给已投放：" + (type == PickupType.HEALTH ? "医疗" : "弹药"));
        logInfo("Critical supply spawned: chapter=" + (storyChapterIndex + 1)
                + ", objective=" + (storyObjectiveIndex + 1)
                + ", type=" + type
                + ", healthRatio=" + fmt2(player.health / 100f)
                + ", ammoRatio=" + fmt2(aggregateFiniteAmmoRatio()));
    }

    private void resetStoryRecoveryState() {
        storyRecoveryBeatEvaluated = false;
        storyRecoveryWindowAt = -1f;
    }

    private void resetStoryRewardClaimState() {
        storyRewardClaim.reset();
        storyRewardClaimStartedAt = -1f;
        storyRewardClaimContractErrorLogged = false;
        storyRewardGuidanceLastRemaining = -1;
        storyRewardGuidanceLastState = -1;
    }

    /**
     * Only unlocked weapons with finite ammo (maxAmmo > 0) count, and negative ammo counts as 0.
     * Example: 30/60 plus 10/20 gives 40/80 = 0.5. With no such weapon the ratio is 1, so the
     * loadout reads as fully stocked.
     */
    private float aggregateFiniteAmmoRatio() {
        int current = 0;
        int maximum = 0;
        for (WeaponType weapon : WeaponType.values()) {
            if (!isWeaponUnlocked(weapon) || weapon.maxAmmo <= 0) continue;
            current += Math.max(0, player.ammo[weapon.ordinal()]);
            maximum += weapon.maxAmmo;
        }
        return maximum > 0 ? MathUtils.clamp(current / (float) maximum, 0f, 1f) : 1f;
    }

    /**
     * The claim state is cleared before the index moves, and the director is reset before the
     * chapter-end check, so the next objective starts clean.
     */
    private void advanceStoryObjective() {
        resetStoryRewardClaimState();
        storyObjectiveIndex++;
        storyObjectiveStarted = false;
        storyDefenseTimer = 0f;
        resetStoryRecoveryState();
        campaignEncounterDirector.reset();
        // Moving past the last objective ends the chapter instead of showing a new target.
        if (storyObjectiveIndex >= currentStoryChapter().objectives.length) completeStoryChapter();
        else showPlacementMessage("新目标：" + currentStoryObjective().text);
    }

    private void spawnStoryBoss(StoryCatalog.Objective objective) {
        StoryCatalog.Chapter chapter = currentStoryChapter();
        CampaignBalance.BossProfile bossProfile =
                CampaignBalance.chapter(storyChapterIndex).boss;
        // The generic zombie is turned into the boss by overwriting its fields. lastValidPosition
        // must follow the chosen spawn, or the boss would fall back to its spawnZombie position.
        Zombie boss = spawnZombie(true, 0, chapterBossAssets[storyChapterIndex]);
        boss.scale = chapter.bossScale;
        boss.halfSize = chapter.bossHalfSize;
        boss.height = chapter.bossHeight;
        boss.position.set(findBossSpawn(
                chapter.bossSpawnX, chapter.bossSpawnY, boss.halfSize));
        boss.lastValidPosition.set(boss.position);
        boss.bossAccent.set(Color.valueOf(chapter.bossAccentHex));
        boss.storyBoss = true;
        // The stage starts at 1, matching the attackInterval(1) cadence set below.
        boss.bossStage = 1;
        boss.bossArchetype = storyChapterIndex;
        boss.bossProfile = bossProfile;
        boss.weakPointTimer = 0f;
        boss.maxHealth = bossProfile.health;
        boss.health = boss.maxHealth;
        // Example: movementScale 1.2 gives speed 1.26; contactDamageScale 1.5 gives 36 damage per
        // second.
        boss.speed = bossProfile.movementScale * 1.05f;
        boss.contactDamagePerSecond = 24f * bossProfile.contactDamageScale;
        boss.attackCooldown = bossProfile.attackInterval(1);
        boss.failedMoves = 0;
        storyBossSpawned = true;
        storyBossDefeated = false;
        campaignTelemetry.bossStarted(survivalTime);
        analytics.track("boss_started",
                "chapter", storyChapterIndex + 1,
                "formal", campaignTelemetry.isFormal());
        // Audio may be absent, and the boss still spawns without its music cue.
        if (audio != null) {
            audio.setMusicCue(GameAudio.MusicCue.BOSS);
            audio.playBossIntro(audioPan(boss.position), storyChapterIndex);
        }
        logInfo("Story boss spawned: chapter=" + chapter.number
                + ", desired=" + fmt2(chapter.bossSpawnX) + "," + fmt2(chapter.bossSpawnY)
                + ", actual=" + fmt2(boss.position.x) + "," + fmt2(boss.position.y)
                + ", radius=" + fmt2(boss.halfSize)
                + ", health=" + fmt2(bossProfile.health)
                + ", cadence=" + fmt2(bossProfile.attackInterval(1))
                + ", exposure=" + fmt2(bossProfile.exposureSeconds(1))
                + ", shield=" + fmt2(bossProfile.shieldedDamageScale));
        showPlacementMessage(objective.dialogue);
    }

    /**
     * radius is the boss half-size used for collision checks; ring distance is radiusScale. The
     * result is the desired point, then a ring candidate, then a grid cell; it throws if none
     * fits.
     */
    private Vector2 findBossSpawn(float desiredX, float desiredY, float radius) {
        Vector2 desired = new Vector2(desiredX, desiredY);
        if (isBossPositionValid(desired, radius)) return desired;
        // Search widening rings, preferring the candidate with the most open, reachable surroundings.
        for (float radiusScale = 0.25f; radiusScale <= 2.0f; radiusScale += 0.25f) {
            // Eight rings, 0.25 to 2.0. Each takes at least 16 samples: 0.25 would give ceil(4.5)
            // = 5, raised to 16, and 2.0 gives 36.
            int samples = Math.max(16, MathUtils.ceil(18f * radiusScale));
            Vector2 best = null;
            int bestOpenSamples = -1;
            for (int index = 0; index < samples; index++) {
                Vector2 candidate = new Vector2(1f, 0f)
                        .setAngleDeg(index * 360f / samples)
                        .scl(radiusScale)
                        .add(desired);
                if (!isBossPositionValid(candidate, radius)) continue;
                int openSamples = 0;
                // Sixteen probes 1.35 units out, every 22.5 degrees. A probe counts when it is
                // valid and reachable in a straight move, so a candidate wedged in a pocket scores
                // low.
                for (int interaction = 0; interaction < 16; interaction++) {
                    Vector2 interactionPoint = new Vector2(1f, 0f)
                            .setAngleDeg(interaction * 22.5f)
                            .scl(1.35f)
                            .add(candidate);
                    if (isBossPositionValid(interactionPoint, radius)
                            && canTraverse(candidate, interactionPoint, radius)) {
                        openSamples++;
                    }
                }
                // The comparison is strict, so on a tie the lowest-angle candidate in the ring
                // wins.
                if (openSamples > bestOpenSamples) {
                    bestOpenSamples = openSamples;
                    best = candidate;
                }
            }
            // The nearest ring with any valid candidate wins, even if a farther ring has more open
            // space.
            if (best != null) return best;
        }
        // Grid fallback scans rows 1 to 18 and columns 1 to 28 in row-major order and takes the
        // first valid cell, with no openness scoring.
        for (int row = 1; row < 19; row++) {
            for (int col = 1; col < 29; col++) {
                Vector2 fallback = new Vector2(colToWorld(col), rowToWorld(row));
                if (isBossPositionValid(fallback, radius)) return fallback;
            }
        }
        throw new IllegalStateException("No legal story boss spawn for radius " + radius);
    }

    private void showStoryDialogue(String text) {
        // A null text shows as an empty dialogue instead of failing.
        storyDialogue = text == null ? "" : text;
        storyOverlay = StoryOverlay.DIALOGUE;
        // Held touches are dropped so a stick or fire press does not carry through the overlay.
        resetControls();
    }

    private void closeStoryDialogue() {
        storyOverlay = StoryOverlay.NONE;
    }

    private void completeStoryChapter() {
        int completed = storyChapterIndex + 1;
        // Unlocks are saved only for a formal start that stayed formal outside developer mode.
        // Telemetry, analytics and achievements below run either way.
        boolean formalProgress = storyStartMode == StoryStartMode.FORMAL
                && campaignTelemetry.isFormal() && !developerMode;
        if (formalProgress) {
            int before = highestUnlockedChapter;
            highestUnlockedChapter = CampaignChapterProgression.afterCompletion(
                    highestUnlockedChapter, storyChapterIndex, StoryCatalog.CHAPTERS.length, true);
            storyPrefs.putInteger("unlockedChapter", highestUnlockedChapter);
            storyPrefs.putBoolean("completed." + completed, true);
            // flush writes both keys together, so the frontier and the completed flag are saved as
            // a pair.
            storyPrefs.flush();
            logInfo("Campaign progression persisted: chapter=" + completed
                    + ", frontier=" + before + "->" + highestUnlockedChapter);
        } else {
            logInfo("Campaign progression persistence skipped: chapter=" + completed
                    + ", mode=" + storyStartMode
                    + ", formal=" + campaignTelemetry.isFormal()
                    + ", frontier=" + highestUnlockedChapter);
        }
        emitCampaignTelemetry(CampaignRunTelemetry.Outcome.COMPLETE);
        analytics.track("chapter_completed",
                "chapter", completed,
                "elapsed_seconds", Math.round(survivalTime),
                "formal", formalProgress,
                "frontier", highestUnlockedChapter);
        unlockAchievement("chapter_" + completed + "_complete");
        // Only the last chapter in the catalog unlocks the campaign achievement.
        if (completed == StoryCatalog.CHAPTERS.length) {
            unlockAchievement("campaign_complete");
        }
        storyOverlay = StoryOverlay.CHAPTER_COMPLETE;
        resetControls();
        uploadLogs();
    }

    public void requestRemoteRestart() {
        // A restart is ignored while a run is live. Story mode restarts the current chapter, and
        // other modes reset the whole game.
        if (!gameOver) return;
        if (gameMode == GameMode.STORY) restartStoryChapter();
        else resetGame();
    }

    private void resetControls() {
        // -1 means no touch pointer owns that side of the screen.
        leftPointer = -1;
        rightPointer = -1;
        moveInput.setZero();
        aimInput.setZero();
        moveStickOrigin.setZero();
        moveStickCurrent.setZero();
        aimStickOrigin.setZero();
        aimStickCurrent.setZero();
        firing = false;
    }
}
