package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import net.mgsx.gltf.scene3d.scene.Scene;

/**
 * Application root. Every field here is shared by the touch handler and the game state, so the UI
 * flags below decide which screen receives input.
 */
public class ZombieSiegeGame extends ApplicationAdapter {
    private enum GameMode { SURVIVAL, STORY }
    /**
     * The pickup kind; the extra Pickup fields such as weaponReward, gadgetReward and
     * salvageAmount hold the reward for the matching type.
     */
    private enum PickupType { HEALTH, AMMO, BARREL_KIT, WALL_KIT, WEAPON_CACHE, GADGET_CACHE, SALVAGE_CACHE }
    private enum DestructibleType {
        /**
         * Constructor order is health, width, depth. A barrel has 1 health against the barricade's
         * 80.
         */
        BARREL(1, 0.68f, 0.68f),
        BARRICADE(80, 1.16f, 0.74f);

        final float health;
        final float width;
        final float depth;

        DestructibleType(float health, float width, float depth) {
            this.health = health;
            this.width = width;
            this.depth = depth;
        }
    }
    /**
     * Divisor from screen pixels to UI units; touch coordinates are divided by it before any hit
     * test.
     */
    private float uiScale = 1;
    private float uiWidth = 1380;
    private int leftPointer;
    private int rightPointer;
    private final Vector2 moveStickOrigin, moveStickCurrent, moveInput;
    private final Vector2 aimStickOrigin, aimStickCurrent, aimInput;
    /**
     * Hit boxes in UI units with a bottom-left origin. They are tested against coordinates already
     * divided by uiScale.
     */
    private final Rectangle pistolButton, smgButton, shotgunButton, minigunButton, rocketButton, rifleButton, laserButton, barrelDeployButton, wallDeployButton, debugToggleButton, debugClearButton, debugBossButton, debugSupplyButton, pauseButton, pauseResumeButton, pauseRestartButton, pauseMainButton, gameOverRestartButton, gameOverMainButton, grenadeButton, turretButton, mortarButton, airstrikeButton, rocketTurretButton, storyModeButton, storyBackButton, chapterCloseButton, mainContinueButton, mainChapterButton, mainSurvivalButton, mainSettingsButton, mainDeveloperButton, weaponDrawerToggleButton;
    private final Rectangle[] chapterButtons;
    private GameMode gameMode;
    private StoryOverlay storyOverlay;
    private int highestUnlockedChapter;
    private boolean weaponDrawerOpen, debugPanelVisible;
    private boolean developerMode;
    private boolean developerToolsVisible, settingsVisible;
    private boolean privacyPromptVisible;
    private boolean developerResetArmed;
    private boolean firing;
    private boolean gameOver;

    /**
     * One touchDown dispatch, where the order of the checks is the input priority. Each modal
     * overlay consumes the touch and returns before the HUD buttons or sticks are considered.
     * Every path returns true, so the touch never reaches another processor.
     */
    private class TouchControls extends InputAdapter {
        @Override
        public boolean touchDown(int screenX, int screenY, int pointer, int button) {
            float x = screenX / uiScale;
            // Flips the y axis so the origin is bottom-left, matching the Rectangle hit boxes,
            // then scales to UI units.
            float y = (Gdx.graphics.getHeight() - screenY) / uiScale;

            // The privacy prompt is checked first, so it blocks even the developer tools and
            // settings.
            if (privacyPromptVisible) {
                handlePrivacyTouch(x, y);
                return true;
            }
            if (developerToolsVisible) {
                handleDeveloperToolsTouch(x, y);
                return true;
            }
            if (settingsVisible) {
                handleSettingsTouch(x, y);
                return true;
            }
            if (storyOverlay == StoryOverlay.MAIN_MENU) {
                if (mainContinueButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    // Converts the unlocked count to a chapter index, clamped so 0 still opens
                    // chapter 0. For example, 3 unlocked gives index 2, and 0 gives 0.
                    startStoryChapter(Math.max(0, highestUnlockedChapter - 1), developerMode ? StoryStartMode.DEVELOPER : StoryStartMode.FORMAL);
                }
                else if (mainChapterButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    openChapterSelect();
                }
                else if (mainSurvivalButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    // Captured before resetGame, so the supply decision uses the mode from before
                    // the reset whatever resetGame does to the flag.
                    boolean wasDeveloperMode = developerMode;
                    resetGame();
                    if (wasDeveloperMode) debugFullSupply();
                }
                else if (mainSettingsButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    settingsVisible = true;
                }
                else if (developerMode && mainDeveloperButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    developerToolsVisible = true;
                    developerResetArmed = false;
                }
                return true;
            }
            if (storyOverlay == StoryOverlay.PAUSED) {
                if (pauseResumeButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    storyOverlay = StoryOverlay.NONE;
                }
                else if (pauseRestartButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    if (gameMode == GameMode.STORY) restartStoryChapter();
                    else resetGame();
                }
                else if (pauseMainButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.BACK);
                    openMainMenu();
                }
                return true;
            }
            // Checked after PAUSED but ahead of the chapter, dialogue and HUD handling, so a
            // finished run only reacts to its two buttons.
            if (gameOver) {
                if (gameOverMainButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.BACK);
                    openMainMenu();
                }
                else if (gameOverRestartButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.CONFIRM);
                    if (gameMode == GameMode.STORY) restartStoryChapter();
                    else resetGame();
                }
                return true;
            }
            if (storyOverlay == StoryOverlay.CHAPTER_SELECT) {
                if (chapterCloseButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.BACK);
                    closeChapterSelect();
                    return true;
                }
                if (storyBackButton.contains(x, y)) {
                    playUiCue(GameAudio.UiCue.BACK);
                    openMainMenu();
                    return true;
                }
                for (int i = 0; i < chapterButtons.length; i++) {
                    if (chapterButtons[i].contains(x, y)) {
                        requestStoryChapterStartWithAudio(i);
                        return true;
                    }
                }
                // Touches outside every chapter button are still swallowed, so they cannot reach
                // the sticks behind the list.
                return true;
            }
            // Any touch anywhere advances the dialogue. No button hit test is done here.
            if (storyOverlay == StoryOverlay.DIALOGUE) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                closeStoryDialogue();
                return true;
            }
            if (storyOverlay == StoryOverlay.CHAPTER_COMPLETE) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                continueAfterStoryChapter();
                return true;
            }
            if (storyModeButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                openChapterSelect();
                return true;
            }
            if (pauseButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                storyOverlay = StoryOverlay.PAUSED;
                resetControls();
                return true;
            }
            if (developerMode && debugToggleButton.contains(x, y)) {
                developerToolsVisible = true;
                developerResetArmed = false;
                resetControls();
                return true;
            }
            // The panel buttons are tested before the gadget and weapon buttons, so they win where
            // they overlap.
            if (debugPanelVisible) {
                if (debugClearButton.contains(x, y)) {
                    debugClearEnemies();
                    return true;
                }
                if (debugBossButton.contains(x, y)) {
                    debugGoToBoss();
                    return true;
                }
                if (debugSupplyButton.contains(x, y)) {
                    debugFullSupply();
                    return true;
                }
                // Swallow touches that land on the debug panel itself
                if (x >= uiWidth - 354 && y >= 248 && y <= 472) return true;
            }
            if (grenadeButton.contains(x, y)) {
                throwGrenade();
                return true;
            }
            if (turretButton.contains(x, y)) {
                deploySentryTurret();
                return true;
            }
            if (mortarButton.contains(x, y)) {
                deployTurret(TurretType.MORTAR);
                return true;
            }
            if (rocketTurretButton.contains(x, y)) {
                deployTurret(TurretType.ROCKETS);
                return true;
            }
            if (airstrikeButton.contains(x, y)) {
                callStrike(StrikeType.AIRSTRIKE);
                return true;
            }
            if (barrelDeployButton.contains(x, y)) {
                tryPlaceDestructible(DestructibleType.BARREL);
                return true;
            }
            if (wallDeployButton.contains(x, y)) {
                tryPlaceDestructible(DestructibleType.BARRICADE);
                return true;
            }
            if (weaponDrawerToggleButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                weaponDrawerOpen = !weaponDrawerOpen;
                updateUiLayout();
                return true;
            }

            // Choosing a weapon always closes the drawer and relayouts. The toggle above only
            // flips it.
            if (pistolButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                equipWeapon(WeaponType.PISTOL);
                weaponDrawerOpen = false;
                updateUiLayout();
                return true;
            }
            if (smgButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                equipWeapon(WeaponType.SMG);
                weaponDrawerOpen = false;
                updateUiLayout();
                return true;
            }
            if (shotgunButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                equipWeapon(WeaponType.SHOTGUN);
                weaponDrawerOpen = false;
                updateUiLayout();
                return true;
            }
            if (rifleButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                equipWeapon(WeaponType.RIFLE);
                weaponDrawerOpen = false;
                updateUiLayout();
                return true;
            }
            if (laserButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                equipWeapon(WeaponType.LASER);
                weaponDrawerOpen = false;
                updateUiLayout();
                return true;
            }
            if (minigunButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                equipWeapon(WeaponType.MINIGUN);
                weaponDrawerOpen = false;
                updateUiLayout();
                return true;
            }
            if (rocketButton.contains(x, y)) {
                playUiCue(GameAudio.UiCue.CONFIRM);
                equipWeapon(WeaponType.ROCKET);
                weaponDrawerOpen = false;
                updateUiLayout();
                return true;
            }

            // The left half of the UI owns the move stick and the right half the aim stick. A side
            // is claimed only while its pointer is -1, so a second finger on an occupied side is
            // ignored. Touches that hit a button above never claim a stick, so their drags are
            // dropped.
            if (x < uiWidth / 2f && leftPointer == -1) {
                leftPointer = pointer;
                moveStickOrigin.set(x, y);
                moveStickCurrent.set(x, y);
                updateMoveInput(x, y);
            }
            else if (x >= uiWidth / 2f && rightPointer == -1) {
                rightPointer = pointer;
                aimStickOrigin.set(x, y);
                aimStickCurrent.set(x, y);
                // Firing starts on touch down, before any drag. aimInput stays zero until the
                // finger moves.
                firing = true;
            }
            return true;
        }

        @Override
        public boolean touchDragged(int screenX, int screenY, int pointer) {
            float x = screenX / uiScale;
            float y = (Gdx.graphics.getHeight() - screenY) / uiScale;
            // Only the pointer that claimed a stick moves it. Other pointers fall through
            // unchanged.
            if (pointer == leftPointer) {
                moveStickCurrent.set(x, y);
                updateMoveInput(x, y);
            }
            else if (pointer == rightPointer) {
                updateFireStick(x, y);
            }
            return true;
        }

        @Override
        public boolean touchUp(int screenX, int screenY, int pointer, int button) {
            // Two separate checks, because a lifted finger may own either stick. -1 marks the side
            // free for the next touchDown.
            if (pointer == leftPointer) {
                leftPointer = -1; moveInput.setZero(); moveStickOrigin.setZero(); moveStickCurrent.setZero();
            }
            if (pointer == rightPointer) {
                rightPointer = -1; firing = false; aimInput.setZero(); aimStickOrigin.setZero(); aimStickCurrent.setZero();
            }
            return true;
        }

        private void updateMoveInput(float x, float y) {
            moveInput.set(x - moveStickOrigin.x, y - moveStickOrigin.y);
            // Clamps the offset to the 72-unit radius before the knob position is set. For
            // example, a 144-unit drag is cut to 72.
            if (moveInput.len() > 72f) moveInput.setLength(72f);
            // The knob uses the unscaled, clamped offset. It must be set before the scale below,
            // or it would sit within one unit of the origin.
            moveStickCurrent.set(moveStickOrigin).add(moveInput);
            // Normalize by the 72-unit stick radius
            moveInput.scl(0.013888889f);
        }

        /**
         * Unlike the move stick, the aim offset is clamped to 68 but never normalized. aimInput
         * stays in UI units, from 0 to 68.
         */
        private void updateFireStick(float x, float y) {
            aimInput.set(x - aimStickOrigin.x, y - aimStickOrigin.y);
            if (aimInput.len() > 68f) aimInput.setLength(68f);
            aimStickCurrent.set(aimStickOrigin).add(aimInput);
        }
    }

    private enum StrikeType { MORTAR, AIRSTRIKE }

    private static class ImpactPulse {
        private final Vector3 position = new Vector3();
        private final Color color = new Color(1f, 1f, 1f, 1f);
        private float life, maxLife, thickness, endRadius;
    }

    private enum StoryStartMode { FORMAL, DEVELOPER, RUNTIME_REVIEW }

    private enum StoryOverlay { NONE, MAIN_MENU, CHAPTER_SELECT, DIALOGUE, CHAPTER_COMPLETE, PAUSED }

    private static class MapObjectSpawn {
        private final char tile;
        private final Vector2 position = new Vector2();

        MapObjectSpawn(char tile, float x, float y) {
            this.tile = tile;
            this.position.set(x, y);
        }
    }

    private static class StrikeMarker {
        private final Vector2 position = new Vector2();
        private final Vector2 direction = new Vector2();
        private final Vector2 projectileOrigin = new Vector2();
        private final Array<Vector2> impacts = new Array<>();
        private StrikeType type;
        private int airstrikeMode;
        private float delay;
        private float initialDelay;
        private float projectileOriginHeight;
        private float telegraphTimer;
        private int burstsRemaining;
        private boolean visibleProjectile;
    }

    private static class SentryTurret {
        private final Vector2 position = new Vector2();
        private TurretType type;
        private Scene scene;
        private int ammo;
        private int shotIndex;
        private float cooldown;
        private float facingAngle;
        private float health;
    }

    private static class Player {
        private final Vector2 position = new Vector2();
        private final Vector2 aimDirection = new Vector2(1f, 0f);
        private final Vector2 facingDirection = new Vector2(1f, 0f);
        /**
         * One slot per WeaponType constant, so adding a weapon type grows the array with it.
         */
        private final int[] ammo = new int[WeaponType.values().length];
        private final Vector3 leftHandAnchor = new Vector3();
        private final Vector3 rightHandAnchor = new Vector3();
        private final Vector3 weaponAnchor = new Vector3();
        private final Vector3 muzzlePosition = new Vector3();
        private Scene bodyScene;
        private Scene weaponScene;
        private AnimationController bodyAnimation;
        private Node leftUpperArm, leftForeArm, leftHand;
        private Node rightUpperArm, rightForeArm, rightHand;
        private String movementAnimationId;
        private String walkAnimationId;
        private String runAnimationId;
        private boolean gripLogged;
        private float health;
        private float facingAngle;
        private float moveAngle;
        private float weaponRecoil;
        private int salvage;
        private int grenadeInventory;
        private int turretInventory;
        private int mortarInventory;
        private int rocketTurretInventory;
        private int airstrikeInventory;
        private int barrelInventory;
        private int wallInventory;
    }

    private static class Pickup {
        private final Vector2 position = new Vector2();
        private PickupType type;
        private Scene scene;
        private WeaponType weaponReward;
        private CampaignBalance.GadgetId gadgetReward;
        private float age;
        private float life;
        private float scale = 1f;
        private float ammoRecoveryRatio;
        private float recoveryHealth;
        private int salvageAmount;
        private boolean criticalSupply;
        private boolean persistent;
        private boolean rewardClaim;
    }
}
