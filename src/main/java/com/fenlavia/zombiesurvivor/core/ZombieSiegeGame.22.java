package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import java.util.Locale;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneManager;

public class ZombieSiegeGame extends ApplicationAdapter {
    private SpriteBatch batch;
    private final Player player;
    private final Array<Bullet> bullets;
    private final Array<Zombie> zombies;
    private Texture pixel;
    private SceneManager sceneManager;
    private final Array<Scene> dynamicScenes;
    private final GlyphLayout glyphLayout = new GlyphLayout();
    private float uiWidth = 1380f;
    private boolean developerMode;
    private boolean developerModeEnabled;
    private boolean weaponDrawerOpen;
    private WeaponType currentWeapon;

    private final Rectangle pistolButton;
    private final Rectangle smgButton;
    private final Rectangle shotgunButton;
    private final Rectangle minigunButton;
    private final Rectangle rocketButton;
    private final Rectangle rifleButton;
    private final Rectangle laserButton;
    private final Rectangle barrelDeployButton;
    private final Rectangle wallDeployButton;
    private final Rectangle debugToggleButton;
    private final Rectangle debugClearButton;
    private final Rectangle debugBossButton;
    private final Rectangle debugSupplyButton;
    private final Rectangle pauseButton;
    private final Rectangle pauseResumeButton;
    private final Rectangle pauseRestartButton;
    private final Rectangle pauseMainButton;
    private final Rectangle gameOverRestartButton;
    private final Rectangle gameOverMainButton;
    private final Rectangle grenadeButton;
    private final Rectangle turretButton;
    private final Rectangle mortarButton;
    private final Rectangle airstrikeButton;
    private final Rectangle rocketTurretButton;
    private final Rectangle storyModeButton;
    private final Rectangle storyBackButton;
    private final Rectangle chapterCloseButton;
    private final Rectangle storyContinueButton;
    private final Rectangle mainContinueButton;
    private final Rectangle mainChapterButton;
    private final Rectangle mainSurvivalButton;
    private final Rectangle mainSettingsButton;
    private final Rectangle mainDeveloperButton;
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
    private final Rectangle weaponDrawerToggleButton;
    private final Rectangle[] chapterButtons;
    private final boolean developerToolsAvailable;

    private void updateUiLayout() {
        float right = uiWidth - 36f;
        // Every weapon button is zeroed first so that buttons not placed below, whether locked or
        // hidden by a closed drawer, keep no size from an earlier layout.
        pistolButton.set(0f, 0f, 0f, 0f);
        smgButton.set(0f, 0f, 0f, 0f);
        shotgunButton.set(0f, 0f, 0f, 0f);
        rifleButton.set(0f, 0f, 0f, 0f);
        laserButton.set(0f, 0f, 0f, 0f);
        minigunButton.set(0f, 0f, 0f, 0f);
        rocketButton.set(0f, 0f, 0f, 0f);

        if (weaponDrawerOpen) {
            int unlockedWeapons = 0;
            for (WeaponType weapon : WeaponType.values()) {
                if (isWeaponUnlocked(weapon)) {
                    unlockedWeapons++;
                }
            }
            // Right-aligns the open drawer: n buttons of 58 with 6-unit gaps, stepping by 64. With
            // uiWidth 1380 (right 1344) and 3 unlocked, x = 1344 - 174 - 12 = 1158.
            float x = right - unlockedWeapons * 58f - 6f * Math.max(0, unlockedWeapons - 1);
            int unlockedIndex = 0;
            for (WeaponType weapon : WeaponType.values()) {
                if (isWeaponUnlocked(weapon)) {
                    weaponButton(weapon).set(x + 64f * unlockedIndex, 36f, 58f, 58f);
                    unlockedIndex++;
                }
            }
            // The toggle sits 8 units left of the first drawer button.
            weaponDrawerToggleButton.set(x - 42f, 47f, 34f, 34f);
        } else {
            // A closed drawer shows only the current weapon, at a larger size of 72.
            weaponButton(currentWeapon).set(right - 72f, 36f, 72f, 72f);
            weaponDrawerToggleButton.set(right - 114f, 54f, 34f, 34f);
        }

        // Gadget buttons are zeroed first for the same reason as the weapon buttons, so that
        // locked ones keep no stale bounds.
        for (CampaignBalance.GadgetId gadget : CampaignBalance.GadgetId.values()) {
            gadgetButton(gadget).set(0f, 0f, 0f, 0f);
        }
        int unlockedGadgets = 0;
        for (CampaignBalance.GadgetId gadget : CampaignBalance.GadgetId.values()) {
            if (isGadgetUnlocked(gadget)) {
                unlockedGadgets++;
            }
        }
        // Unlocked gadgets are laid out right-aligned in rows of four.
        int unlockedIndex = 0;
        for (CampaignBalance.GadgetId gadget : CampaignBalance.GadgetId.values()) {
            if (!isGadgetUnlocked(gadget)) {
                continue;
            }
            int row = unlockedIndex / 4;
            // Each row is right-aligned on its own count, so a partly filled second row still ends
            // at the right edge. For example, 6 unlocked gives 4 on the first row and 2 on the
            // second.
            int rowCount = row == 0
                    ? Math.min(4, unlockedGadgets)
                    : Math.min(4, unlockedGadgets - 4);
            int column = unlockedIndex % 4;
            // Three buttons of 52 and two gaps of 6: x = right - 156 - 12 = right - 168, with
            // columns stepping by 58.
            float x = right - rowCount * 52f - 6f * Math.max(0, rowCount - 1);
            // The first row is the upper one at 166. Every later row uses 110.
            float y = row == 0 ? 166f : 110f;
            gadgetButton(gadget).set(x + column * 58f, y, 52f, 52f);
            unlockedIndex++;
        }

        if (developerMode) {
            debugToggleButton.set(right - 96f, 540f, 44f, 44f);
        } else {
            debugToggleButton.set(0f, 0f, 0f, 0f);
        }
        pauseButton.set(right - 44f, 540f, 44f, 44f);
        float panelLeft = uiWidth - 354f;
        debugClearButton.set(panelLeft + 16f, 326f, 286f, 38f);
        debugBossButton.set(panelLeft + 16f, 284f, 138f, 36f);
        debugSupplyButton.set(panelLeft + 164f, 284f, 138f, 36f);
        storyModeButton.set(right - 106f, 448f, 106f, 32f);

        // The story panel is capped at 1120 with at least 36 of margin on each side. The 88 covers
        // two 20-unit insets and two 24-unit gaps between three cards. At uiWidth 1380 this gives
        // storyLeft 130 and cardWidth 344.
        float storyWidth = Math.min(1120f, uiWidth - 72f);
        float storyLeft = (uiWidth - storyWidth) * 0.5f;
        float cardWidth = (storyWidth - 88f) / 3f;
        // First three chapters on the top row, the rest centred on the second row.
        for (int i = 0; i < chapterButtons.length; i++) {
            if (i < 3) {
                chapterButtons[i].set(
                        storyLeft + 20f + i * (cardWidth + 24f),
                        306f,
                        cardWidth,
                        174f);
            } else {
                // The second row is two cards plus one gap, centred inside the story panel rather
                // than the screen.
                float secondRowWidth = 2f * cardWidth + 24f;
                chapterButtons[i].set(
                        (storyWidth - secondRowWidth) * 0.5f + storyLeft
                                + (i - 3) * (cardWidth + 24f),
                        112f,
                        cardWidth,
                        174f);
            }
        }
        storyBackButton.set(storyLeft + 24f, 62f, 220f, 42f);
        chapterCloseButton.set(storyLeft + storyWidth - 62f, 514f, 42f, 42f);

        storyContinueButton.set(uiWidth * 0.5f - 120f, 112f, 240f, 52f);
        mainContinueButton.set(uiWidth * 0.5f - 190f, 316f, 380f, 72f);
        mainChapterButton.set(uiWidth * 0.5f - 230f, 232f, 220f, 58f);
        mainSurvivalButton.set(uiWidth * 0.5f + 10f, 232f, 220f, 58f);
        // Without developer mode only the settings button shows, centred, and the developer button
        // gets zero size.
        if (developerMode) {
            mainSettingsButton.set(uiWidth * 0.5f - 174f, 162f, 164f, 44f);
            mainDeveloperButton.set(uiWidth * 0.5f + 10f, 162f, 164f, 44f);
        } else {
            mainSettingsButton.set(uiWidth * 0.5f - 82f, 162f, 164f, 44f);
            mainDeveloperButton.set(0f, 0f, 0f, 0f);
        }
        // The tall three-section settings panel is used only when developer tools are available
        // and developer mode is on.
        boolean expandedDeveloper = developerToolsAvailable && developerModeEnabled;
        float settingsWidth = Math.min(expandedDeveloper ? 860f : 620f, uiWidth - 96f);
        float settingsLeft = (uiWidth - settingsWidth) * 0.5f;
        // Each of the three settings layouts has its own height, so the vertical base moves to
        // keep it on screen.
        float settingsY = expandedDeveloper ? 38f : developerToolsAvailable ? 138f : 92f;
        if (expandedDeveloper) {
            // Three buttons share the width: two 26-unit insets plus two 18-unit gaps make 88.
            float audioButtonWidth = (settingsWidth - 88f) / 3f;
            settingsCloseButton.set(settingsLeft + settingsWidth - 58f, settingsY + 472f, 40f, 40f);
            settingsAudioButton.set(settingsLeft + 26f, settingsY + 392f,
                    audioButtonWidth, 70f);
            settingsSfxButton.set(settingsLeft + 44f + audioButtonWidth, settingsY + 392f,
                    audioButtonWidth, 70f);
            settingsDeveloperButton.set(settingsLeft + 62f + audioButtonWidth * 2f, settingsY + 392f,
                    audioButtonWidth, 70f);
            // Two toggles per row: two 26-unit insets plus one 18-unit gap make 70.
            float toggleWidth = (settingsWidth - 70f) * 0.5f;
            settingsEnhancedAoButton.set(settingsLeft + 26f, settingsY + 280f, toggleWidth, 72f);
            settingsBloomButton.set(settingsLeft + 44f + toggleWidth, settingsY + 280f, toggleWidth, 72f);
            settingsShadowsButton.set(settingsLeft + 26f, settingsY + 196f, toggleWidth, 72f);
            settingsStaticGiButton.set(settingsLeft + 44f + toggleWidth, settingsY + 196f,
                    toggleWidth, 72f);
            settingsPathGiButton.set(settingsLeft + 26f, settingsY + 112f, settingsWidth - 52f, 72f);
            settingsAnalyticsButton.set(0f, 0f, 0f, 0f);
            settingsPrivacyButton.set(0f, 0f, 0f, 0f);
        } else if (!developerToolsAvailable) {
            settingsCloseButton.set(settingsLeft + settingsWidth - 58f, settingsY + 356f, 40f, 40f);
            float buttonWidth = (settingsWidth - 70f) * 0.5f;
            settingsAudioButton.set(settingsLeft + 26f, settingsY + 246f, buttonWidth, 82f);
            settingsSfxButton.set(settingsLeft + 44f + buttonWidth, settingsY + 246f,
                    buttonWidth, 82f);
            settingsAnalyticsButton.set(settingsLeft + 26f, settingsY + 154f, settingsWidth - 52f, 82f);
            settingsPrivacyButton.set(settingsLeft + 26f, settingsY + 84f, settingsWidth - 52f, 52f);
            settingsDeveloperButton.set(0f, 0f, 0f, 0f);
            settingsEnhancedAoButton.set(0f, 0f, 0f, 0f);
            settingsBloomButton.set(0f, 0f, 0f, 0f);
            settingsShadowsButton.set(0f, 0f, 0f, 0f);
            settingsStaticGiButton.set(0f, 0f, 0f, 0f);
            settingsPathGiButton.set(0f, 0f, 0f, 0f);
        } else {
            settingsCloseButton.set(settingsLeft + settingsWidth - 58f, settingsY + 272f, 40f, 40f);
            float audioButtonWidth = (settingsWidth - 70f) * 0.5f;
            settingsAudioButton.set(settingsLeft + 26f, settingsY + 164f,
                    audioButtonWidth, 82f);
            settingsSfxButton.set(settingsLeft + 44f + audioButtonWidth, settingsY + 164f,
                    audioButtonWidth, 82f);
            settingsDeveloperButton.set(settingsLeft + 26f, settingsY + 72f,
                    settingsWidth - 52f, 82f);
            settingsAnalyticsButton.set(0f, 0f, 0f, 0f);
            settingsPrivacyButton.set(0f, 0f, 0f, 0f);
            settingsEnhancedAoButton.set(0f, 0f, 0f, 0f);
            settingsBloomButton.set(0f, 0f, 0f, 0f);
            settingsShadowsButton.set(0f, 0f, 0f, 0f);
            settingsStaticGiButton.set(0f, 0f, 0f, 0f);
            settingsPathGiButton.set(0f, 0f, 0f, 0f);
        }

        float privacyWidth = Math.min(720f, uiWidth - 72f);
        float privacyLeft = (uiWidth - privacyWidth) * 0.5f;
        privacyPolicyButton.set(privacyLeft + 176f, 244f,
                privacyWidth - 352f, 48f);
        // Two buttons with 38-unit insets and an 18-unit gap, which adds up to 94.
        float buttonWidth = (privacyWidth - 94f) * 0.5f;
        privacyDeclineButton.set(privacyLeft + 38f, 146f,
                buttonWidth, 62f);
        privacyAcceptButton.set(privacyLeft + 56f + buttonWidth, 146f,
                buttonWidth, 62f);

        float developerWidth = Math.min(700f, uiWidth - 96f);
        float developerLeft = (uiWidth - developerWidth) * 0.5f;
        float actionWidth = (developerWidth - 70f) * 0.5f;
        developerCloseButton.set(developerLeft + developerWidth - 58f,
                502f, 40f, 40f);
        developerUnlockButton.set(developerLeft + 26f, 386f,
                actionWidth, 94f);
        developerSupplyButton.set(developerLeft + 44f + actionWidth,
                386f, actionWidth, 94f);
        developerBossButton.set(developerLeft + 26f, 274f,
                actionWidth, 94f);
        developerClearEnemiesButton.set(developerLeft + 44f + actionWidth,
                274f, actionWidth, 94f);
        developerResetButton.set(developerLeft + 26f, 162f,
                developerWidth - 52f, 94f);
        developerResetCancelButton.set(developerLeft + developerWidth - 132f, 52f,
                88f, 36f);

        // The pause panel is at most 560 wide and centred. Its buttons are also clamped so they
        // shrink on narrow screens.
        float pauseLeft = (uiWidth - Math.min(560f, uiWidth - 72f)) * 0.5f;
        pauseResumeButton.set(pauseLeft + 60f, 308f, Math.min(440f, uiWidth - 192f), 66f);
        pauseRestartButton.set(pauseLeft + 60f, 236f, Math.min(212f, (uiWidth - 208f) * 0.5f), 52f);
        pauseMainButton.set(pauseLeft + Math.min(288f, uiWidth * 0.5f - 8f), 236f,
                Math.min(212f, (uiWidth - 208f) * 0.5f), 52f);
        gameOverRestartButton.set(uiWidth * 0.5f - 220f, 130f, 210f, 52f);
        gameOverMainButton.set(uiWidth * 0.5f + 10f, 130f, 210f, 52f);
    }

    /**
     * Every WeaponType needs a case here. updateUiLayout calls this for each unlocked weapon and
     * for the current one, so a missing case throws during layout.
     */
    private Rectangle weaponButton(WeaponType weapon) {
        switch (weapon) {
            case PISTOL:
                return pistolButton;
            case SMG:
                return smgButton;
            case SHOTGUN:
                return shotgunButton;
            case RIFLE:
                return rifleButton;
            case LASER:
                return laserButton;
            case MINIGUN:
                return minigunButton;
            case ROCKET:
                return rocketButton;
            default:
                throw new IllegalArgumentException("Unknown weapon button " + weapon);
        }
    }

    /**
     * Every GadgetId needs a case here, because updateUiLayout walks all values and would throw on
     * a missing one.
     */
    private Rectangle gadgetButton(CampaignBalance.GadgetId gadget) {
        switch (gadget) {
            case BARREL:
                return barrelDeployButton;
            case BARRICADE:
                return wallDeployButton;
            case GRENADE:
                return grenadeButton;
            case SENTRY:
                return turretButton;
            case MORTAR:
                return mortarButton;
            case AIRSTRIKE:
                return airstrikeButton;
            case ROCKET_TURRET:
                return rocketTurretButton;
            default:
                throw new IllegalArgumentException("Unknown gadget button " + gadget);
        }
    }

    /**
     * The border colour fills the whole rectangle and the fill is drawn inset by 2, which leaves a
     * 2-unit border. Width and height below 4 give a negative inner size.
     */
    private void drawPanel(float x, float y, float width, float height, Color fill, Color border) {
        batch.setColor(border);
        batch.draw(pixel, x, y, width, height);
        batch.setColor(fill);
        batch.draw(pixel, x + 2f, y + 2f, width - 4f, height - 4f);
    }

    /**
     * The circle is drawn as an octagon of eight line segments, not a true curve.
     */
    private void drawRing(Vector2 center, float radius, float width, Color color) {
        int segments = 8;
        for (int index = 0; index < segments; index++) {
            float start = MathUtils.PI2 * index / segments;
            float end = MathUtils.PI2 * (index + 1) / segments;
            drawLine(center.x + MathUtils.cos(start) * radius, center.y + MathUtils.sin(start) * radius,
                    center.x + MathUtils.cos(end) * radius, center.y + MathUtils.sin(end) * radius, width, color);
        }
    }

    /**
     * The one-pixel texture is stretched to the segment length and rotated about its left-middle
     * origin. Shifting y down by half the width centres the thickness on the line.
     */
    private void drawLine(float x1, float y1, float x2, float y2, float width, Color color) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        float angle = MathUtils.atan2(dy, dx) * MathUtils.radiansToDegrees;
        batch.setColor(color);
        batch.draw(pixel, x1, y1 - width * 0.5f, 0f, width * 0.5f, length, width, 1f, 1f, angle,
                0, 0, 1, 1, false, false);
    }

    /**
     * This reuses the shared glyphLayout, so it is not re-entrant and its width is only valid
     * until the next setText.
     */
    private void drawCentered(BitmapFont textFont, String text, float centerX, float y) {
        glyphLayout.setText(textFont, text);
        textFont.draw(batch, glyphLayout, centerX - glyphLayout.width * 0.5f, y);
    }

    /**
     * For example, 125 gives "02:05". Minutes are not capped, so 6000 gives "100:00". Locale.ROOT
     * keeps the digits ASCII whatever the device locale is.
     */
    private static String formatTime(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A locked weapon only shows a message and leaves the current weapon and its scene unchanged.
     */
    private void equipWeapon(WeaponType weapon) {
        if (!isWeaponUnlocked(weapon)) {
            showPlacementMessage("武器尚未解锁");
            return;
        }
        currentWeapon = weapon;
        player.weaponRecoil = 0f;
        // The old weapon scene is removed before the new one is added, so the scene manager holds
        // at most one weapon model from this method.
        if (sceneManager != null && player.weaponScene != null) {
            sceneManager.removeScene(player.weaponScene);
        }
        player.weaponScene = new Scene(weapon.asset.scene);
        if (sceneManager != null) {
            sceneManager.addScene(player.weaponScene);
        }
        // The layout is rebuilt because the closed drawer shows the current weapon's button.
        updateUiLayout();
    }

    /**
     * This is a linear search over all weapons. It throws if no WeaponType carries this balance
     * id.
     */
    private static WeaponType weaponType(GameBalance.WeaponId id) {
        for (WeaponType weapon : WeaponType.values()) {
            if (weapon.balanceId == id) {
                return weapon;
            }
        }
        throw new IllegalArgumentException("No runtime weapon for " + id);
    }

    /**
     * removeIndex shifts later elements down by one, so callers removing while looping should walk
     * indices from the end.
     */
    private void removeBullet(int index) {
        Bullet bullet = bullets.removeIndex(index);
        removeDynamicScene(bullet.scene);
    }

    private void removeZombie(int index) {
        Zombie zombie = zombies.removeIndex(index);
        removeDynamicScene(zombie.scene);
    }

    /**
     * With no scene manager, the tracked list is still emptied so that stale scenes are not
     * removed later.
     */
    private void clearDynamicScenes() {
        if (sceneManager == null) {
            dynamicScenes.clear();
            return;
        }
        for (Scene scene : dynamicScenes) {
            sceneManager.removeScene(scene);
        }
        dynamicScenes.clear();
    }

    private void removeDynamicScene(Scene scene) {
        if (scene != null && sceneManager != null) {
            sceneManager.removeScene(scene);
        }
        // The scene is removed from the list by identity, and this happens even without a scene
        // manager.
        dynamicScenes.removeValue(scene, true);
    }

    // The world spans x in [-15.25, 15.25] and y in [-9.75, 9.75].
    private void clampToWorld(Vector2 position, float margin) {
        // A positive margin pulls the allowed range inward, keeping an object of that radius fully
        // inside the world.
        position.x = MathUtils.clamp(position.x, -15.25f + margin, 15.25f - margin);
        position.y = MathUtils.clamp(position.y, -9.75f + margin, 9.75f - margin);
    }

    /**
     * Here the margin works outward, the opposite of clampToWorld: a position counts as out only
     * once it passes beyond the edge by more than the margin.
     */
    private boolean outOfBounds(Vector2 position, float margin) {
        return position.x < -15.25f - margin || position.x > 15.25f + margin
                || position.y < -9.75f - margin || position.y > margin + 9.75f;
    }
}
