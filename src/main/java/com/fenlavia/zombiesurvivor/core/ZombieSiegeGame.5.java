package com.fenlavia.zombiesurvivor.core;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignEncounterDirector;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRunTelemetry;
import com.fenlavia.zombiesurvivor.core.story.StoryCatalog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneManager;

public class ZombieSiegeGame extends ApplicationAdapter {
    private boolean developerMode;
    private boolean developerModeEnabled;

    private enum StoryStartMode { FORMAL, DEVELOPER, RUNTIME_REVIEW }

    private AssetManager assetManager;
    private SceneManager sceneManager;
    private SceneAsset sceneAsset;
    private Scene mainScene;
    private GameAudio audio;
    private PerspectiveCamera camera;

    private boolean gameOver;
    private boolean gameOverScoreRecorded;
    private int gameOverRank;
    private boolean debugPanelVisible;
    private boolean weaponDrawerOpen;
    private boolean runtimeReviewInvulnerable;
    private boolean runtimeReviewAutoClear;
    private float runtimeReviewAutoClearTimer;
    private boolean runtimeReviewRewardClaim;
    private boolean runtimeReviewRewardGuidanceEdge;
    private boolean runtimeReviewRewardGuidanceEdgeApplied;
    private float runtimeReviewRewardClaimTimer;

    private final BoundingBox sceneBounds = new BoundingBox();
    private final Vector3 sceneCenter = new Vector3();
    private final Vector3 sceneDimensions = new Vector3();

    private final char[][] mapGrid;
    
    private final Array<Rectangle> collisionRects;
    private final Array<Vector2> spawnExits;
    private final Array<MapObjectSpawn> mapObjectSpawns;
    private final Vector2 playerSpawn;

    private final Player player;
    private final Array<Bullet> bullets;
    private final Array<Bullet> bossBullets;
    private final Array<Zombie> zombies;
    private final Array<Destructible> destructibles;
    private final Array<Pickup> pickups;
    private final Array<Grenade> grenades;
    private final Array<SentryTurret> sentryTurrets;
    private final Array<StrikeMarker> strikeMarkers;
    private final Array<EffectParticle> effectParticles;
    private final Array<ImpactPulse> impactPulses;
    private final Array<BeamEffect> beamEffects;
    private final Array<BloodStain> bloodStains;
    private final Array<FlameHazard> flameHazards;

    private float spawnTimer;
    private float survivalTime;
    private float shootCooldown;
    private float damageFlash;
    private float cameraShake;
    private float playerHurtSoundCooldown;
    private float placementMessageTimer;
    

    private int score;
    private int wave;
    private int kills;
    private int targetWaveKills;
    
    private int combatUpgradeTier;

    private int comboKills;
    private int comboMultiplier;
    private float comboTimer;
    private int supplyKillCounter;
    
    private int wavePhase;
    private float bossDelayTimer;
    private int bossCount;
    private int navRevision;
    private boolean minionSpawningPaused;
    private int navTargetRow, navTargetCol;
    private final Vector2 aimInput;

    private GameMode gameMode;
    private StoryOverlay storyOverlay;
    private boolean firstGameplayStateLogged;
    private String currentMapPath;
    private String currentScenePath;
    private int highestUnlockedChapter;
    private Preferences storyPrefs;
    private StoryStartMode storyStartMode;
    private int storyObjectiveIndex;
    private boolean storyObjectiveStarted;
    private final CampaignEncounterDirector campaignEncounterDirector;
    private final CampaignRunTelemetry campaignTelemetry;
    private final boolean developerToolsAvailable;

    private enum GameMode { SURVIVAL, STORY }
    private enum StoryOverlay { NONE, MAIN_MENU, CHAPTER_SELECT, DIALOGUE, CHAPTER_COMPLETE, PAUSED }
    private enum EnemyKind { ZOMBIE, RUNNER, MUMMY, VAMPIRE, DEVIL, OVERSEER }

    private static class MapObjectSpawn {
        private final char tile;
        private final Vector2 position = new Vector2();

        MapObjectSpawn(char tile, float x, float y) {
            this.tile = tile;
            position.set(x, y);
        }
    }

    /**
     * Reads a 20-row by 30-column text grid. Missing rows stay '.', rows after the 20th are
     * ignored, and if several 'P' tiles exist the last one read sets the spawn.
     */
    private void loadMapData(String mapPath) {
        collisionRects.clear();
        spawnExits.clear();
        mapObjectSpawns.clear();
        // This is the fallback spawn when the map has no 'P' tile.
        playerSpawn.set(-0.5f, -4.5f);
        for (int row = 0; row < 20; row++)
            for (int col = 0; col < 30; col++)
                mapGrid[row][col] = '.';
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Gdx.files.internal(mapPath).read()))) {
            int row = 0;
            String line;
            // Reading stops once 20 grid rows are filled, even if the file has more lines.
            while ((line = reader.readLine()) != null && row < 20) {
                // Lines that are not exactly 30 characters, and lines starting with "# ", are
                // skipped without advancing row, so they never take a grid row.
                if (line.length() != 30 || line.startsWith("# ")) continue;
                for (int col = 0; col < 30; col++) {
                    char type = line.charAt(col);
                    mapGrid[row][col] = type;
                    if (isBlockingTile(type)) {
                        // Large props get their own collision footprint; everything else blocks one tile.
                        float x = colToWorld(col), z = rowToWorld(row);
                        if (type == 'Q')
                            collisionRects.add(new Rectangle(colToWorld(col) - 2.3f, rowToWorld(row) - 1.0f, 4.6f, 2.0f));
                        else if (type == 'W')
                            collisionRects.add(new Rectangle(x - 1.35f, z - 1.35f, 2.7f, 2.7f));
                        else if (type == 'U')
                            collisionRects.add(new Rectangle(x - 0.70f, z - 0.70f, 1.4f, 1.4f));
                        else if (type == 'S' && mapPath.endsWith("chapter-5-cathedral.txt"))
                            collisionRects.add(new Rectangle(x - 0.50f, z - 1.0f, 1.0f, 1.5f));
                        else if (type == 'X' && mapPath.endsWith("chapter-3-highway.txt")) {
                            // Highway 'X' props change footprint by position: tall 1.7 by 3.2 past
                            // x 12, wide 3.2 by 1.5 below z -8, and 3.5 by 2.6 elsewhere.
                            if (x > 12.0f) collisionRects.add(new Rectangle(x - 0.85f, z - 1.6f, 1.7f, 3.2f));
                            else if (z < -8.0f) collisionRects.add(new Rectangle(x - 1.6f, z - 0.75f, 3.2f, 1.5f));
                            else collisionRects.add(new Rectangle(x - 1.75f, z - 1.3f, 3.5f, 2.6f));
                        } else
                            collisionRects.add(new Rectangle(colToWorld(col) - 0.5f, rowToWorld(row) - 0.5f, 1.0f, 1.0f));
                    } else if (type == 'O' || type == 'D' || type == 'H' || type == 'A') {
                        // These tiles add no collision here; they are only queued as object
                        // spawns.
                        mapObjectSpawns.add(new MapObjectSpawn(type, colToWorld(col), rowToWorld(row)));
                    } else if (type == 'E') spawnExits.add(new Vector2(colToWorld(col), rowToWorld(row)));
                    else if (type == 'P') playerSpawn.set(colToWorld(col), rowToWorld(row));
                }
                row++;
            }
        } catch (IOException exception) {
            // Read failures become unchecked exceptions, so a map that is missing or unreadable
            // stops the caller.
            throw new RuntimeException("Failed to load map: " + mapPath, exception);
        }
        // The collision, exit and object lists are already replaced at this point, but
        // currentMapPath still names the previous map when this throws.
        if (spawnExits.size == 0) throw new IllegalStateException("Map has no enemy exits: " + mapPath);
        currentMapPath = mapPath;
        logInfo("Map loaded: path=" + mapPath + ", collisions=" + collisionRects.size + ", dynamicObjects=" + mapObjectSpawns.size + ", spawnExits=" + spawnExits.size + ", playerSpawn=" + fmt2(playerSpawn.x) + "," + fmt2(playerSpawn.y));
    }

    private void replaceMainScene(String scenePath) {
        // Rebuilds only when the path changes or no scene exists yet.
        if (scenePath.equals(currentScenePath) && mainScene != null) return;
        if (mainScene != null) sceneManager.removeScene(mainScene);
        sceneAsset = assetManager.get(scenePath, SceneAsset.class);
        mainScene = new Scene(sceneAsset.scene);
        // Lights that come with the glTF asset are dropped.
        mainScene.lights.clear();
        sceneManager.addScene(mainScene);
        mainScene.modelInstance.calculateBoundingBox(sceneBounds);
        sceneBounds.getCenter(sceneCenter);
        sceneBounds.getDimensions(sceneDimensions);
        updateShadowCoverage();
        // The path is recorded only after the scene is added and measured.
        currentScenePath = scenePath;
        logInfo("Scene activated: " + scenePath + ", size=" + fmt2(sceneDimensions.x) + "," + fmt2(sceneDimensions.y) + "," + fmt2(sceneDimensions.z));
    }

    private void resetGame() {
        gameMode = GameMode.SURVIVAL;
        storyStartMode = StoryStartMode.FORMAL;
        storyOverlay = StoryOverlay.NONE;
        // The map is reparsed only when another map is active, and replaceMainScene makes its own
        // same-path check.
        if (!"map-farmhouse.txt".equals(currentMapPath)) loadMapData("map-farmhouse.txt");
        replaceMainScene("models/farmhouse-scene-v2.glb");
        configureSurvivalEnvironment();
        if (audio != null) audio.setMusicCue(GameAudio.MusicCue.SURVIVAL);
        // Runs after the map load because it places the player at playerSpawn and spawns map
        // objects.
        resetRunState();
        EnemyKind reviewKind = reviewEnemyKindFromEnvironment();
        if (reviewKind == null) { spawnZombie(false, -1); spawnZombie(false, 1); }
        else { spawnZombie(false, -1, null, reviewKind); spawnZombie(false, 1, null, reviewKind); logInfo("Runtime enemy review: forced kind=" + reviewKind); }
    }

    private EnemyKind reviewEnemyKindFromEnvironment() {
        String reviewEnemy = runtimeOption("ZOMBIE_REVIEW_ENEMY");
        if (reviewEnemy == null || reviewEnemy.isBlank()) return null;
        try {
            EnemyKind kind = EnemyKind.valueOf(reviewEnemy.trim().toUpperCase(Locale.ROOT));
            // Only MUMMY, VAMPIRE and DEVIL can be forced. Other kinds and unknown names return
            // null, which gives the normal spawn.
            return kind == EnemyKind.MUMMY || kind == EnemyKind.VAMPIRE || kind == EnemyKind.DEVIL ? kind : null;
        } catch (IllegalArgumentException exception) { return null; }
    }

    private void applyRuntimeReviewFromEnvironment() {
        if (!developerToolsAvailable) return;
        // Progression review takes precedence, and the chapter options are then ignored.
        if ("1".equals(runtimeOption("ZOMBIE_REVIEW_PROGRESSION"))) { applyRuntimeProgressionContractReview(); return; }
        String chapterValue = runtimeOption("ZOMBIE_REVIEW_CHAPTER");
        if (chapterValue == null || chapterValue.isBlank()) return;
        try {
            int chapterNumber = Integer.parseInt(chapterValue.trim());
            int chapterIndex = chapterNumber - 1;
            // The chapter option is 1-based, and values outside the catalog are ignored without a
            // log.
            if (chapterIndex < 0 || chapterIndex >= StoryCatalog.CHAPTERS.length) return;
            startStoryChapter(chapterIndex, StoryStartMode.RUNTIME_REVIEW);
            closeStoryDialogue();
            String objectiveValue = runtimeOption("ZOMBIE_REVIEW_OBJECTIVE");
            if (objectiveValue != null && !objectiveValue.isBlank()) {
                // The objective option is 1-based and clamped to index 0..1, so "5" selects index
                // 1 and "0" or negatives select index 0.
                int objective = Math.max(0, Math.min(1, Integer.parseInt(objectiveValue.trim()) - 1));
                // Rewards of earlier objectives are granted first so that starting mid-chapter
                // matches the state of a normal playthrough.
                for (int reward = 0; reward < objective; reward++) applyCampaignRewardForReview(reward);
                clearCampaignArrivalState();
                // Iterates backwards so removing by index does not skip entries.
                for (int index = zombies.size - 1; index >= 0; index--) removeZombie(index);
                storyObjectiveIndex = objective;
                storyObjectiveStarted = false;
                resetStoryRecoveryState();
                resetStoryRewardClaimState();
                campaignEncounterDirector.reset();
                StoryCatalog.Objective objectiveData = currentStoryObjective();
                player.position.set(objectiveData.worldX, objectiveData.worldY);
                runtimeReviewInvulnerable = true;
            } else if ("1".equals(runtimeOption("ZOMBIE_REVIEW_BOSS"))) {
                runtimeReviewInvulnerable = true;
                debugGoToBoss();
                applyRuntimeBossStageReview();
            }
            campaignTelemetry.setFormal(false);
            runtimeReviewAutoClear = "1".equals(runtimeOption("ZOMBIE_REVIEW_AUTO_CLEAR"));
            runtimeReviewAutoClearTimer = 0.25f;
            // Reward claim needs the invulnerable state set by the objective or boss path, and
            // guidance edge needs reward claim.
            runtimeReviewRewardClaim = runtimeReviewInvulnerable && "1".equals(runtimeOption("ZOMBIE_REVIEW_REWARD_CLAIM"));
            runtimeReviewRewardClaimTimer = 0.85f;
            runtimeReviewRewardGuidanceEdge = runtimeReviewRewardClaim && "1".equals(runtimeOption("ZOMBIE_REVIEW_REWARD_GUIDANCE_EDGE"));
            runtimeReviewRewardGuidanceEdgeApplied = false;
            logInfo("Runtime chapter review: chapter=" + chapterNumber + ", boss=" + "1".equals(runtimeOption("ZOMBIE_REVIEW_BOSS")) + ", objective=" + (objectiveValue == null ? "none" : objectiveValue) + ", developerMode=" + developerMode + ", autoClear=" + runtimeReviewAutoClear + ", rewardClaimContract=" + runtimeReviewRewardClaim + ", telemetryFormal=" + campaignTelemetry.isFormal() + ", rewardGuidanceEdge=" + runtimeReviewRewardGuidanceEdge + ", weapons=" + weaponUnlockSummary());
        } catch (NumberFormatException ignored) { logInfo("Runtime chapter review ignored: invalid chapter=" + chapterValue); }
    }

    /**
     * Checks progression rules with the frontier forced to 1 in memory only: a locked formal start
     * must fail and leave the state as it was, a developer start must succeed as non-formal, a
     * restart must keep developer mode, and the saved prefs must match their values from before
     * the check.
     */
    private void applyRuntimeProgressionContractReview() {
        int beforeFrontier = storyPrefs.getInteger("unlockedChapter", 1);
        boolean[] beforeCompleted = new boolean[StoryCatalog.CHAPTERS.length];
        for (int chapter = 0; chapter < beforeCompleted.length; chapter++) beforeCompleted[chapter] = storyPrefs.getBoolean("completed." + (chapter + 1), false);
        highestUnlockedChapter = 1;
        String lockedFormalMap = currentMapPath;
        GameMode lockedFormalMode = gameMode;
        StoryOverlay lockedFormalOverlay = storyOverlay;
        // The last chapter serves as the locked target because the frontier was just set to 1.
        boolean lockedFormalRejected = !startStoryChapter(StoryCatalog.CHAPTERS.length - 1, StoryStartMode.FORMAL);
        boolean lockedFormalStateUnchanged = lockedFormalMap.equals(currentMapPath) && gameMode == lockedFormalMode && storyOverlay == lockedFormalOverlay;
        boolean developerStarted = startStoryChapter(StoryCatalog.CHAPTERS.length - 1, StoryStartMode.DEVELOPER);
        boolean developerUnformal = developerStarted && developerMode && !campaignTelemetry.isFormal() && storyStartMode == StoryStartMode.DEVELOPER;
        restartStoryChapter();
        boolean developerPreserved = developerMode && !campaignTelemetry.isFormal() && storyStartMode == StoryStartMode.DEVELOPER;
        int afterFrontier = storyPrefs.getInteger("unlockedChapter", 1);
        boolean persistentUnchanged = beforeFrontier == afterFrontier;
        for (int chapter = 0; chapter < beforeCompleted.length; chapter++) persistentUnchanged &= beforeCompleted[chapter] == storyPrefs.getBoolean("completed." + (chapter + 1), false);
        runtimeReviewInvulnerable = true;
        logInfo("Runtime progression contract review: formalLockedBlocked=" + lockedFormalRejected + ", blockedStateUnchanged=" + lockedFormalStateUnchanged + ", developerStarted=" + developerStarted + ", developerNonFormal=" + developerUnformal + ", restartPreserved=" + developerPreserved + ", persistedUnchanged=" + persistentUnchanged + ", frontier=" + highestUnlockedChapter + ", mode=" + storyStartMode + ", weapons=" + weaponUnlockSummary());
    }

    private void applyRuntimeBossStageReview() {
        String stageValue = runtimeOption("ZOMBIE_REVIEW_BOSS_STAGE");
        if (stageValue == null || stageValue.isBlank()) return;
        // Stage is clamped to 1..3, and stages are entered in order, so stage 3 also passes
        // through stage 2 first.
        int stage = Math.max(1, Math.min(3, Integer.parseInt(stageValue.trim())));
        Zombie boss = null;
        for (Zombie candidate : zombies) if (candidate.storyBoss) { boss = candidate; break; }
        if (boss == null) return;
        if (stage >= 2) beginStoryBossStage(boss, 2, 0.66f);
        if (stage >= 3) beginStoryBossStage(boss, 3, 0.33f);
        logInfo("Runtime boss stage review: stage=" + stage + ", activeEnemies=" + zombies.size + ", roster=" + enemyRosterSummary());
    }

    private String enemyRosterSummary() {
        int[] counts = new int[EnemyKind.values().length];
        // Counts are indexed by ordinal. Kinds with zero count are left out, so the result looks
        // like "[ZOMBIE=3,RUNNER=1]", or "[]" when there are no enemies.
        for (Zombie zombie : zombies) counts[zombie.kind.ordinal()]++;
        StringBuilder summary = new StringBuilder("[");
        for (EnemyKind kind : EnemyKind.values()) {
            if (counts[kind.ordinal()] <= 0) continue;
            // A length over 1 means an entry already follows "[" and needs a separator.
            if (summary.length() > 1) summary.append(',');
            summary.append(kind.name()).append('=').append(counts[kind.ordinal()]);
        }
        return summary.append(']').toString();
    }

    private String weaponUnlockSummary() {
        StringBuilder summary = new StringBuilder("[");
        for (WeaponType weapon : WeaponType.values()) {
            if (!isWeaponUnlocked(weapon)) continue;
            if (summary.length() > 1) summary.append(',');
            summary.append(weapon.balanceId.name());
        }
        return summary.append(']').toString();
    }

    private void resetRunState() {
        clearDynamicScenes();
        clearCampaignArrivalState();
        resetStoryRecoveryState();
        resetStoryRewardClaimState();
        player.position.set(playerSpawn);
        player.health = 100f;
        player.aimDirection.set(0, 1);
        player.facingDirection.set(0, 1);
        player.facingAngle = 90f;
        player.moveAngle = 90f;
        player.weaponRecoil = 0f;
        player.movementAnimationId = null;
        if (player.bodyAnimation != null && player.walkAnimationId != null) {
            player.bodyAnimation.setAnimation(player.walkAnimationId, 1);
            if (player.bodyAnimation.current != null) player.bodyAnimation.current.time = 0f;
            player.bodyAnimation.update(0f); player.bodyAnimation.paused = true;
        }
        bullets.clear(); bossBullets.clear(); zombies.clear(); destructibles.clear();
        pickups.clear(); grenades.clear(); sentryTurrets.clear(); strikeMarkers.clear(); effectParticles.clear(); impactPulses.clear(); beamEffects.clear(); bloodStains.clear(); flameHazards.clear();
        // Developer mode is recomputed on every reset and always stays off without developer
        // tools.
        developerMode = developerToolsAvailable && developerModeEnabled;
        runtimeReviewInvulnerable = false;
        runtimeReviewAutoClear = false; runtimeReviewAutoClearTimer = 0f;
        runtimeReviewRewardClaim = false; runtimeReviewRewardClaimTimer = 0f;
        runtimeReviewRewardGuidanceEdge = false; runtimeReviewRewardGuidanceEdgeApplied = false;
        shootCooldown = 0f; cameraShake = 0f; damageFlash = 0f; playerHurtSoundCooldown = 0f; placementMessageTimer = 0f;
        comboKills = 0;
        supplyKillCounter = 0;
        comboMultiplier = 1;
        comboTimer = 0f;
        combatUpgradeTier = 0;
        player.barrelInventory = 2;
        player.wallInventory = 3; player.grenadeInventory = 2; player.turretInventory = 0; player.mortarInventory = 0; player.rocketTurretInventory = 0; player.airstrikeInventory = 0;
        spawnTimer = 2.8f; survivalTime = 0f; score = 0; wave = 1;
        configureInitialWeaponProgression();
        // navRevision is incremented, not reset, so every reset yields a new revision value.
        kills = 0; targetWaveKills = 8; wavePhase = 0; bossDelayTimer = 0f; bossCount = 0; navTargetRow = -1; navTargetCol = -1; navRevision++; minionSpawningPaused = false;
        gameOver = false; gameOverRank = -1; gameOverScoreRecorded = false; debugPanelVisible = false; weaponDrawerOpen = false;
        resetControls();
        aimInput.set(0, 1);
        firstGameplayStateLogged = false;
        // Equipping happens after configureInitialWeaponProgression has set the unlocks for this
        // run.
        equipWeapon(WeaponType.PISTOL);
        spawnMapObjects();
        // The camera follows the player at reduced lateral scale, and map y maps to negative world
        // z. For example, player x 20 gives 6.4, clamped to 4, and player y -4.5 gives z 16.3.
        if (camera != null) { camera.position.x = MathUtils.clamp(player.position.x * 0.32f, -4f, 4f); camera.position.z = -player.position.y + 11.8f; }
    }

}
