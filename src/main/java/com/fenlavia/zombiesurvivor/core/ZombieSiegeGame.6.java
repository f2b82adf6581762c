package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignArrivalQueue;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.CampaignEncounterDirector;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRewardClaim;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRunTelemetry;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import com.fenlavia.zombiesurvivor.core.render.RenderFeaturePolicy;
import java.util.Arrays;
import java.util.Locale;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneManager;

public class ZombieSiegeGame extends ApplicationAdapter {
    private SceneManager sceneManager;
    private PerspectiveCamera camera;
    private GameAudio audio;
    private final Vector2 playerSpawn;

    private final Player player;
    private final Vector2 playerPositionBeforeUpdate;
    private final Array<Bullet> bossBullets;
    private final Array<Zombie> zombies;
    private float survivalTime;
    private int wave;
    private float spawnTimer;
    private float damageFlash;
        private boolean gameOver;
    private boolean firing;
    private boolean developerMode;
    private final boolean developerToolsAvailable;
    private final boolean[] weaponUnlocked;
    private final boolean[] gadgetUnlocked;
    private int comboMultiplier;
    private float comboTimer;
    private float shootCooldown;
        private float playerHurtSoundCooldown;
    private float placementMessageTimer;
    private int renderFrames;
    private final RenderFeaturePolicy.Options activeRenderFeatures = new RenderFeaturePolicy.Options();
    private final long[] renderBenchmarkFrameNanos;
    private int renderBenchmarkFrameCount;
    private boolean reviewScreenshotWritten;
    private boolean reviewSceneScreenshotWritten;
    private boolean runtimeReviewAutoClear;
    private float runtimeReviewAutoClearTimer;
    private boolean runtimeReviewInvulnerable;
    private boolean runtimeReviewRewardClaim;
    private boolean runtimeReviewRewardGuidanceEdge;
    private boolean runtimeReviewRewardGuidanceEdgeApplied;
    private float runtimeReviewRewardClaimTimer;
    private GameMode gameMode;
    private StoryOverlay storyOverlay;
    private int storyChapterIndex;
    private int storyObjectiveIndex;
    private boolean storyBossDefeated;
    private final CampaignRewardClaim storyRewardClaim;
    private final CampaignEncounterDirector campaignEncounterDirector;
    private final CampaignArrivalQueue campaignArrivalQueue;
    private final CampaignRunTelemetry campaignTelemetry;

    private enum StoryOverlay {
        NONE,
        MAIN_MENU,
        CHAPTER_SELECT,
        DIALOGUE,
        CHAPTER_COMPLETE,
        PAUSED
    }

    private static class Pickup {
        private final Vector2 position = new Vector2();
                private Scene scene;
                private PickupType type;
                private int salvageAmount;
                private CampaignBalance.GadgetId gadgetReward;
                private boolean persistent;
        private float life;
                private float age;
                private float recoveryHealth;
                private float ammoRecoveryRatio;
                private WeaponType weaponReward;
                private float scale = 1f;
                private boolean rewardClaim;
                private boolean criticalSupply;
    }

    private enum GameMode {
        SURVIVAL,
        STORY
    }

    private void configureInitialWeaponProgression() {
        // The plan is non-null only in story mode. Later code uses null to mean survival.
        CampaignBalance.ChapterPlan plan = gameMode == GameMode.STORY
                ? CampaignBalance.chapter(storyChapterIndex)
                : null;

        for (WeaponType weapon : WeaponType.values()) {
            final boolean unlocked;
            if (gameMode == GameMode.STORY) {
                unlocked = plan.startsWith(weapon.balanceId);
            } else {
                unlocked = wave >= GameBalance.survivalUnlockWave(weapon.balanceId);
            }
            weaponUnlocked[weapon.ordinal()] = unlocked;
            player.ammo[weapon.ordinal()] = unlocked ? weapon.startAmmo : 0;
        }
        // The pistol is always unlocked with full starting ammo, whatever the plan or wave says.
        weaponUnlocked[WeaponType.PISTOL.ordinal()] = true;
        player.ammo[WeaponType.PISTOL.ordinal()] = WeaponType.PISTOL.startAmmo;

        for (CampaignBalance.GadgetId gadget : CampaignBalance.GadgetId.values()) {
            gadgetUnlocked[gadget.ordinal()] = plan == null || plan.startsWith(gadget);
        }
        // Survival unlocks every gadget and keeps current inventories, but resets salvage.
        if (plan == null) {
            player.salvage = 0;
            return;
        }

        // Story resets every inventory so that only the plan's starting gadgets carry charges.
        player.barrelInventory = 0;
        player.wallInventory = 0;
        player.grenadeInventory = 0;
        player.turretInventory = 0;
        player.mortarInventory = 0;
        player.rocketTurretInventory = 0;
        player.airstrikeInventory = 0;
        for (CampaignBalance.GadgetId gadget : plan.startingGadgets) {
            setGadgetCount(gadget, gadget.starterCharges);
        }
        player.salvage = plan.startingSalvage;
    }

    private boolean isWeaponUnlocked(WeaponType weapon) {
        // Developer mode bypasses the unlock arrays without changing them, so turning it off
        // restores the real progression.
        return developerMode || weaponUnlocked[weapon.ordinal()];
    }

    private boolean isGadgetUnlocked(CampaignBalance.GadgetId gadget) {
        return developerMode || gadgetUnlocked[gadget.ordinal()];
    }

    private boolean unlockWeapon(WeaponType weapon, boolean equip, boolean announce) {
        // An already unlocked weapon keeps its ammo and is neither equipped nor announced.
        if (weaponUnlocked[weapon.ordinal()]) {
            return false;
        }
        weaponUnlocked[weapon.ordinal()] = true;
        // Weapons with negative maxAmmo keep their ammo untouched. Other weapons are raised to at
        // least startAmmo and never lowered.
        if (weapon.maxAmmo >= 0) {
            player.ammo[weapon.ordinal()] = Math.max(player.ammo[weapon.ordinal()], weapon.startAmmo);
        }
        if (equip) {
            equipWeapon(weapon);
        }
        if (announce) {
            showPlacementMessage("获得武器：" + weapon.label);
        }
        return true;
    }

    private void unlockAllWeaponsAndRefill() {
        // This does nothing unless developer tools are available. When used, it marks telemetry as
        // non-formal for the rest of the run.
        if (!developerToolsAvailable) {
            return;
        }
        developerMode = true;
        campaignTelemetry.setFormal(false);
        for (WeaponType weapon : WeaponType.values()) {
            weaponUnlocked[weapon.ordinal()] = true;
            if (weapon.maxAmmo >= 0) {
                player.ammo[weapon.ordinal()] = weapon.maxAmmo;
            }
        }
        unlockAllGadgetsAndRefill();
        player.salvage = 999;
    }

    private boolean unlockGadget(CampaignBalance.GadgetId gadget, boolean refill, boolean announce) {
        boolean changed = !gadgetUnlocked[gadget.ordinal()];
        gadgetUnlocked[gadget.ordinal()] = true;
        if (refill) {
            // Refill raises the count to starterCharges but never lowers it, and never exceeds
            // maxCharges.
            setGadgetCount(gadget, Math.min(gadget.maxCharges, Math.max(gadgetCount(gadget), gadget.starterCharges)));
        }
        // The message is shown only on the first unlock, even when refill adds charges.
        if (announce && changed) {
            showPlacementMessage("获得" + gadget.label);
        }
        return changed;
    }

    private void unlockAllGadgetsAndRefill() {
        for (CampaignBalance.GadgetId gadget : CampaignBalance.GadgetId.values()) {
            gadgetUnlocked[gadget.ordinal()] = true;
            setGadgetCount(gadget, gadget.maxCharges);
        }
    }

    private int gadgetCount(CampaignBalance.GadgetId gadget) {
        return switch (gadget) {
            case BARREL -> player.barrelInventory;
            case BARRICADE -> player.wallInventory;
            case GRENADE -> player.grenadeInventory;
            case SENTRY -> player.turretInventory;
            case MORTAR -> player.mortarInventory;
            case ROCKET_TURRET -> player.rocketTurretInventory;
            case AIRSTRIKE -> player.airstrikeInventory;
            default -> throw new IllegalArgumentException("Unknown gadget " + gadget);
        };
    }

    private void setGadgetCount(CampaignBalance.GadgetId gadget, int count) {
        // Every inventory write goes through this clamp to 0..maxCharges. So addGadgetCharges
        // saturates: with maxCharges 3, a count of 2 plus 5 stores 3, and negatives store 0.
        int clamped = MathUtils.clamp(count, 0, gadget.maxCharges);
        switch (gadget) {
            case BARREL -> player.barrelInventory = clamped;
            case BARRICADE -> player.wallInventory = clamped;
            case GRENADE -> player.grenadeInventory = clamped;
            case SENTRY -> player.turretInventory = clamped;
            case MORTAR -> player.mortarInventory = clamped;
            case ROCKET_TURRET -> player.rocketTurretInventory = clamped;
            case AIRSTRIKE -> player.airstrikeInventory = clamped;
            default -> throw new IllegalArgumentException("Unknown gadget " + gadget);
        }
    }

    private void addGadgetCharges(CampaignBalance.GadgetId gadget, int amount) {
        setGadgetCount(gadget, gadgetCount(gadget) + amount);
    }

    private boolean canUseOrCraftGadget(CampaignBalance.GadgetId gadget) {
        if (!isGadgetUnlocked(gadget)) {
            showPlacementMessage(gadget.label + "未解锁");
            playUiCue(GameAudio.UiCue.DENIED);
            return false;
        }
        // The unlock check comes first, so a locked gadget is denied even when charges remain.
        if (developerMode || gadgetCount(gadget) > 0) {
            return true;
        }
        // Only story mode can field-craft an empty gadget. Survival denies it.
        if (gameMode != GameMode.STORY) {
            showPlacementMessage(gadget.label + "不足");
            playUiCue(GameAudio.UiCue.DENIED);
            return false;
        }
        // Salvage is checked here so that consumeGadgetForUse can spend it without checking again.
        if (player.salvage < gadget.craftCost) {
            showPlacementMessage("废料不足 " + player.salvage + "/" + gadget.craftCost);
            playUiCue(GameAudio.UiCue.DENIED);
            return false;
        }
        return true;
    }

    private boolean consumeGadgetForUse(CampaignBalance.GadgetId gadget) {
        if (!canUseOrCraftGadget(gadget)) {
            return false;
        }
        // Developer mode uses gadgets without spending charges or salvage.
        if (developerMode) {
            return true;
        }
        // An empty gadget is crafted and then consumed in the same call. The count ends at 0 and
        // salvage drops by craftCost.
        if (gadgetCount(gadget) <= 0) {
            player.salvage -= gadget.craftCost;
            setGadgetCount(gadget, 1);
            campaignTelemetry.recordGadgetCraft(gadget);
            campaignTelemetry.recordSalvageSpent(gadget.craftCost);
            logInfo("Field craft: gadget=" + gadget + ", cost=" + gadget.craftCost
                    + ", salvage=" + player.salvage);
        }
        setGadgetCount(gadget, gadgetCount(gadget) - 1);
        campaignTelemetry.recordGadgetUse(gadget);
        return true;
    }

    private void unlockWeaponsForSurvivalWave(int nextWave) {
        for (WeaponType weapon : WeaponType.values()) {
                        // Only weapons whose unlock wave equals nextWave exactly are unlocked
                        // here. They are announced but not equipped.
                        if (GameBalance.survivalUnlockWave(weapon.balanceId) == nextWave) {
                unlockWeapon(weapon, false, true);
            }
        }
    }

    @Override
    public void render() {
        // Runtime review uses a fixed 1/60 s step so captured runs repeat exactly. Otherwise the
        // step is capped at 1/30 s, so a long stall advances the game by at most 33 ms.
        float delta = runtimeReviewRequested()
            ? 1f / 60f : Math.min(Gdx.graphics.getDeltaTime(), 1f / 30f);
        if (audio != null) {
            audio.update(delta);
        }
        updateRuntimeAudioReview(delta);
        renderFrames++;
        long benchmarkStart = benchmarkFrameStartNanos();
        boolean freezeSceneForBenchmark = "1".equals(runtimeOption("ZOMBIE_RENDER_BENCHMARK_FREEZE"));
        // A frozen benchmark, game over or any story overlay (including pause) stops the
        // simulation, but the scene and HUD still render every frame.
        if (!freezeSceneForBenchmark && !gameOver && storyOverlay == StoryOverlay.NONE) {
            updateGame(delta);
        }
        updateCamera();
        camera.update();
        applyTransforms();
        updateDynamicLighting();
        sceneManager.update(delta);
        // The scene screenshot is taken before drawHud, so it shows the world without the HUD. The
        // second screenshot is taken after drawHud and includes it.
        renderSceneWithPostProcessing();
        maybeWriteReviewSceneScreenshot();
        drawHud();
        maybeWriteReviewScreenshot();
        recordRenderBenchmarkFrame(benchmarkStart);
        maybeLogFrameState();
    }

    private long benchmarkFrameStartNanos() {
        if (!"1".equals(runtimeOption("ZOMBIE_RENDER_BENCHMARK"))) {
            return 0L;
        }
        // Only frames 121 through 600 are timed, which is 480 frames. The first 120 are warm-up.
        if (renderFrames <= 120 || renderFrames > 600) {
            return 0L;
        }
        return System.nanoTime();
    }

    private void recordRenderBenchmarkFrame(long benchmarkStart) {
        if (benchmarkStart == 0L) {
            return;
        }
        // glFinish runs unless GPU sync is explicitly "0". Without it, the measured time would
        // only cover command submission, not GPU work.
        if (!"0".equals(runtimeOption("ZOMBIE_RENDER_BENCHMARK_GPU_SYNC"))) {
            Gdx.gl.glFinish();
        }
        // Once the buffer is full, later frames are dropped and the result is logged only once.
        if (renderBenchmarkFrameCount >= renderBenchmarkFrameNanos.length) {
            return;
        }
        renderBenchmarkFrameNanos[renderBenchmarkFrameCount++] = System.nanoTime() - benchmarkStart;
        if (renderBenchmarkFrameCount != renderBenchmarkFrameNanos.length) {
            return;
        }
        long[] sorted = renderBenchmarkFrameNanos.clone();
        Arrays.sort(sorted);
        double total = 0;
        for (long value : sorted) {
            total += value;
        }
        // This median averages the two middle samples and needs at least two samples.
        double median = (sorted[sorted.length / 2 - 1] + sorted[sorted.length / 2]) * 0.5;
        // Nearest-rank percentile. For example, 480 samples give ceil(456) - 1 = index 455.
        int p95Index = (int) Math.ceil(sorted.length * 0.95) - 1;
        String gpuRenderer = Gdx.gl.glGetString(GL20.GL_RENDERER);
        logInfo("Render benchmark result: measuredFrames=" + sorted.length
                + ", warmupFrames=120"
                + ", gpuSynchronized=" + (!"0".equals(runtimeOption("ZOMBIE_RENDER_BENCHMARK_GPU_SYNC")))
                + ", sceneFrozen=" + "1".equals(runtimeOption("ZOMBIE_RENDER_BENCHMARK_FREEZE"))
                + ", renderer=" + gpuRenderer
                + ", resolution=" + Gdx.graphics.getBackBufferWidth()
                + "x" + Gdx.graphics.getBackBufferHeight()
                + ", features=" + activeRenderFeatures.summary()
                + ", meanMs=" + String.format(Locale.ROOT, "%.3f", total / sorted.length / 1_000_000.0)
                + ", medianMs=" + String.format(Locale.ROOT, "%.3f", median / 1_000_000.0)
                + ", p95Ms=" + String.format(Locale.ROOT, "%.3f", sorted[p95Index] / 1_000_000.0));
        if ("1".equals(runtimeOption("ZOMBIE_RENDER_BENCHMARK_EXIT"))) {
            Gdx.app.exit();
        }
    }

    private void maybeWriteReviewScreenshot() {
        String screenshotPath = runtimeOption("ZOMBIE_REVIEW_SCREENSHOT");
        // Waiting 8 frames gives the scene time to appear before capture. The written flag limits
        // each screenshot to one per run.
        if (reviewScreenshotWritten || screenshotPath == null || screenshotPath.isBlank() || renderFrames < 8) {
            return;
        }
        Pixmap screenshot = ScreenUtils.getFrameBufferPixmap(
                0,
                0,
                Gdx.graphics.getBackBufferWidth(),
                Gdx.graphics.getBackBufferHeight()
        );
        PixmapIO.writePNG(Gdx.files.absolute(screenshotPath), screenshot);
        screenshot.dispose();
        reviewScreenshotWritten = true;
        logInfo("Runtime review screenshot written: " + screenshotPath);
    }

    private void maybeWriteReviewSceneScreenshot() {
        String screenshotPath = runtimeOption("ZOMBIE_REVIEW_SCENE_SCREENSHOT");
        if (reviewSceneScreenshotWritten || screenshotPath == null || screenshotPath.isBlank() || renderFrames < 8) {
            return;
        }
        Pixmap screenshot = ScreenUtils.getFrameBufferPixmap(
                0,
                0,
                Gdx.graphics.getBackBufferWidth(),
                Gdx.graphics.getBackBufferHeight()
        );
        PixmapIO.writePNG(Gdx.files.absolute(screenshotPath), screenshot);
        screenshot.dispose();
        reviewSceneScreenshotWritten = true;
        logInfo("Runtime review clean scene screenshot written: " + screenshotPath);
        if ("1".equals(runtimeOption("ZOMBIE_REVIEW_EXIT_AFTER_SCREENSHOT"))) {
            Gdx.app.exit();
        }
    }

    private void updateGame(float delta) {
        survivalTime += delta;
        shootCooldown = Math.max(0f, shootCooldown - delta);
        damageFlash = Math.max(0f, damageFlash - delta * 2.8f);
                playerHurtSoundCooldown = Math.max(0f, playerHurtSoundCooldown - delta);
        placementMessageTimer = Math.max(0f, placementMessageTimer - delta);
        // The timer is decremented inside the condition. On expiry the multiplier drops by only
        // one level, and the timer restarts with that level's lifetime, so a combo of 4 decays 4
        // to 3 to 2 to 1 over three lifetimes.
        if (comboTimer > 0f && (comboTimer -= delta) <= 0f && comboMultiplier > 1) {
            comboMultiplier--;
            comboTimer = multiplierLifetime(comboMultiplier);
        }
        spawnTimer -= delta;

        // This snapshot must be taken before updatePlayer moves the player.
        playerPositionBeforeUpdate.set(player.position);
        updatePlayer(delta);
        if (firing && shootCooldown <= 0f) {
            fireBullet();
        }

        if (gameMode == GameMode.SURVIVAL) {
            updateSurvivalDirector(delta);
        } else {
            updateCampaignArrivals(delta);
            updateStoryDirector(delta);
            updateRuntimeReviewAutoClear(delta);
            updateRuntimeReviewRewardClaim(delta);
        }
        updateBullets(delta);
        updateGrenades(delta);
        updateSentryTurrets(delta);
        updateStrikeMarkers(delta);
        updateBossBullets(delta);
        updateFlameHazards(delta);
        updateZombies(delta);
        updatePickups(delta);
        updateEffects(delta);
    }

    private void updateRuntimeReviewAutoClear(float delta) {
        // Auto-clear runs only when the review player is also invulnerable and the mode is story.
        if (!runtimeReviewAutoClear || !runtimeReviewInvulnerable || gameMode != GameMode.STORY) {
            return;
        }
        // Negative deltas are ignored so the timer can never be pushed back.
        runtimeReviewAutoClearTimer -= Math.max(0f, delta);
        if (runtimeReviewAutoClearTimer > 0f) {
            return;
        }
        // Once expired, the clear repeats every 0.25 s.
        runtimeReviewAutoClearTimer = 0.25f;
        // The count covers both live zombies and queued arrivals, and is taken before clearing so
        // the log reports what was removed.
        int reserved = zombies.size + campaignArrivalQueue.reservedCount();
        if (reserved <= 0) {
            return;
        }
        clearCampaignArrivalState();
        boolean removedBoss = false;
        // The loop iterates backwards so removing an entry does not shift indices that are still
        // to be visited.
        for (int i = zombies.size - 1; i >= 0; i--) {
            removedBoss |= zombies.get(i).storyBoss;
            removeZombie(i);
        }
        // Removing a story boss counts as defeating it, so the objective can still finish.
        if (removedBoss) {
            storyBossDefeated = true;
        }
        for (int i = bossBullets.size - 1; i >= 0; i--) {
            removeBossBullet(i);
        }
        // Objective and wave numbers are logged 1-based.
        logInfo("Runtime review auto-clear: removed=" + reserved
                + ", objective=" + (storyObjectiveIndex + 1)
                + ", wave=" + (campaignEncounterDirector.currentWaveIndex() + 1));
    }

    private void updateRuntimeReviewRewardClaim(float delta) {
        if (!runtimeReviewRewardClaim
                || !runtimeReviewInvulnerable
                || gameMode != GameMode.STORY
                || !storyRewardClaim.isPending()) {
            return;
        }
        // The guidance edge case runs once. It sends the player back to spawn and waits 1.5 s
        // before the first approach.
        if (runtimeReviewRewardGuidanceEdge && !runtimeReviewRewardGuidanceEdgeApplied) {
            runtimeReviewRewardGuidanceEdgeApplied = true;
            runtimeReviewRewardClaimTimer = 1.5f;
            player.position.set(playerSpawn);
            logInfo("Runtime reward guidance edge review: objective=" + (storyObjectiveIndex + 1)
                    + ", remaining=" + storyRewardClaim.remaining()
                    + ", telemetryFormal=" + campaignTelemetry.isFormal());
            return;
        }
        runtimeReviewRewardClaimTimer -= Math.max(0f, delta);
        if (runtimeReviewRewardClaimTimer > 0f) {
            return;
        }
        // After that, every 0.85 s the player is moved onto the nearest story reward pickup, if
        // one exists.
        runtimeReviewRewardClaimTimer = 0.85f;
        Pickup reward = nearestStoryRewardPickup();
        if (reward == null) {
            return;
        }
        player.position.set(reward.position);
        logInfo("Runtime reward claim review approach: objective=" + (storyObjectiveIndex + 1)
                + ", collected=" + storyRewardClaim.collected()
                + ", remaining=" + storyRewardClaim.remaining()
                + ", telemetryFormal=" + campaignTelemetry.isFormal());
    }

}
