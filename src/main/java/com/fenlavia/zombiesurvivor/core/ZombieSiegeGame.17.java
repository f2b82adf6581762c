package com.fenlavia.zombiesurvivor.core;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.ui.HudIconAtlas;
import java.util.Locale;

/**
 * Main libGDX application class; keeps the run state and draws the HUD, pause card and consent
 * screen in a fixed 628-unit-high UI space whose width is uiWidth.
 */
public class ZombieSiegeGame extends ApplicationAdapter {
    /**
     * Hex strings are parsed by libGDX Color.valueOf as RRGGBBAA, so the last pair is alpha and
     * makes the modal and panel fills see-through.
     */
    private static final Color HUD_MODAL = Color.valueOf("080c11a8");
    private static final Color HUD_PANEL = Color.valueOf("0b1117e6");
    private static final Color HUD_PANEL_ALT = Color.valueOf("182431d9");
    private static final Color HUD_BORDER = Color.valueOf("596970ff");
    private static final Color HUD_ACCENT = Color.valueOf("d6aa42ff");
    private static final Color HUD_TEXT = Color.valueOf("f2e7c2ff");
    private static final Color HUD_MUTED = Color.valueOf("788287ff");
    private static final Color HUD_DANGER = Color.valueOf("e25b4dff");
    private static final Color HUD_GOOD = Color.valueOf("62c77aff");
    private static final Color HUD_SELECT = Color.valueOf("44d7e8ff");

    private enum GameMode {
        SURVIVAL, STORY
    }

    private SpriteBatch batch;
    /**
     * Every centred or right-aligned HUD element derives its x from this width, so changing it
     * moves those elements without touching their code.
     */
    private float uiWidth = 1380.0F;
    private Texture pixel;
    private BitmapFont fontLarge;
    private BitmapFont fontMedium;
    private BitmapFont fontSmall;
    private final Player player;
    private final Array<Zombie> zombies;
    private WeaponType currentWeapon;
    private int score;
    private int wave;
    private float survivalTime;
    private int kills;
    private float bossDelayTimer;
    private final Vector2 moveStickOrigin;
    private final Vector2 moveStickCurrent;
    private final Vector2 aimStickOrigin;
    private final Vector2 aimStickCurrent;
    private final Rectangle pistolButton;
    private final Rectangle smgButton;
    private final Rectangle shotgunButton;
    private final Rectangle rifleButton;
    private final Rectangle laserButton;
    private final Rectangle minigunButton;
    private final Rectangle rocketButton;
    private final Rectangle barrelDeployButton;
    private final Rectangle wallDeployButton;
    private final Rectangle debugToggleButton;
    private final Rectangle pauseButton;
    private final Rectangle pauseResumeButton;
    private final Rectangle pauseRestartButton;
    private final Rectangle pauseMainButton;
    private final Rectangle grenadeButton;
    private final Rectangle turretButton;
    private final Rectangle mortarButton;
    private final Rectangle airstrikeButton;
    private final Rectangle rocketTurretButton;
    private final Rectangle storyModeButton;
    private final Rectangle privacyAcceptButton;
    private final Rectangle privacyDeclineButton;
    private final Rectangle privacyPolicyButton;
    private final Rectangle weaponDrawerToggleButton;
    private GameMode gameMode;
    private int wavePhase;
    private int targetWaveKills;
    private int storyObjectiveIndex;
    private boolean developerMode;
    private boolean weaponDrawerOpen;
    private boolean debugPanelVisible;
    private int comboMultiplier;
    private int combatUpgradeTier;
    private String placementMessage;
    private float placementMessageTimer;

    /**
     * Draw order matters: the dimming layer first, then the panel, then the text and buttons on
     * top. Each button's panel is drawn at its hit rectangle so what is shown matches what is
     * tapped.
     */
    private void drawPrivacyConsent() {
        batch.setColor(0.005F, 0.008F, 0.012F, 0.9F);
        batch.draw(pixel, 0F, 0F, uiWidth, 628F);
        // Width is capped so at least 36 units of margin stay on each side; at the default 1380
        // width the panel is 720 wide at x = 330.
        float panelWidth = Math.min(720F, uiWidth - 72F);
        float panelX = (uiWidth - panelWidth) * 0.5F;
        float panelY = 92F;
        drawPanel(panelX, panelY, panelWidth, 444F, HUD_PANEL, HUD_ACCENT);
        fontLarge.setColor(HUD_TEXT);
        drawCentered(fontLarge, "隐私与匿名游玩统计", uiWidth * 0.5F, panelY + 394F);
        fontSmall.setColor(HUD_MUTED);
        drawCentered(fontSmall, "为了改进关卡节奏与难度，我们希望记录匿名游玩进度。", uiWidth * 0.5F, panelY + 338F);
        drawCentered(fontSmall, "记录：启动、章节/目标完成、首领阶段、失败点、成就与留存。", uiWidth * 0.5F, panelY + 302F);
        drawCentered(fontSmall, "开启后只生成应用内随机安装编号，不读取 Android ID。", uiWidth * 0.5F, panelY + 266F);
        drawCentered(fontSmall, "不记录姓名、账号、广告 ID、位置、通讯录或操作轨迹，可随时关闭。", uiWidth * 0.5F, panelY + 230F);

        drawPanel(privacyPolicyButton.x, privacyPolicyButton.y, privacyPolicyButton.width, privacyPolicyButton.height, HUD_PANEL_ALT, HUD_BORDER);
        fontSmall.setColor(HUD_TEXT);
        drawCentered(fontSmall, "查看完整隐私政策", privacyPolicyButton.x + privacyPolicyButton.width * 0.5F, privacyPolicyButton.y + 30F);

        drawPanel(privacyDeclineButton.x, privacyDeclineButton.y, privacyDeclineButton.width, privacyDeclineButton.height, HUD_PANEL_ALT, HUD_BORDER);
        drawPanel(privacyAcceptButton.x, privacyAcceptButton.y, privacyAcceptButton.width, privacyAcceptButton.height, Color.valueOf("173b40ef"), HUD_GOOD);
        fontMedium.setColor(HUD_MUTED);
        drawCentered(fontMedium, "暂不开启", privacyDeclineButton.x + privacyDeclineButton.width * 0.5F, privacyDeclineButton.y + 39F);
        fontMedium.setColor(HUD_TEXT);
        drawCentered(fontMedium, "同意并继续", privacyAcceptButton.x + privacyAcceptButton.width * 0.5F, privacyAcceptButton.y + 39F);
    }

    /**
     * The on/off indicator is a 42-unit square inset 14 units from the right edge and centred
     * vertically in the button.
     */
    private void drawRenderFeatureToggle(Rectangle button, String label, String description, boolean enabled) {
        drawPanel(button.x, button.y, button.width, button.height, HUD_PANEL_ALT, enabled ? HUD_ACCENT : HUD_BORDER);
        float indicatorSize = 42F;
        float indicatorX = button.x + button.width - indicatorSize - 14F;
        float indicatorY = button.y + (button.height - indicatorSize) * 0.5F;
        drawPanel(indicatorX, indicatorY, indicatorSize, indicatorSize, enabled ? Color.valueOf("173b40ef") : HUD_PANEL, enabled ? HUD_ACCENT : HUD_BORDER);
        fontSmall.setColor(enabled ? HUD_ACCENT : HUD_MUTED);
        drawCentered(fontSmall, enabled ? "开" : "关", indicatorX + indicatorSize * 0.5F, indicatorY + 27F);
        fontMedium.setColor(HUD_TEXT);
        fontMedium.draw(batch, label, button.x + 18F, button.y + 50F);
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, description, button.x + 18F, button.y + 22F);
    }

    private void drawDeveloperAction(Rectangle button, HudIconAtlas.Icon icon, String label, String detail, Color accent) {
        drawPanel(button.x, button.y, button.width, button.height, HUD_PANEL_ALT, accent);
        drawHudIcon(icon, button.x + 16F, button.y + 22F, 42F, 42F, accent);
        fontMedium.setColor(HUD_TEXT);
        fontMedium.draw(batch, label, button.x + 76F, button.y + 58F);
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, detail, button.x + 76F, button.y + 28F);
    }

    /**
     * A primary button gets the medium font, a 42-unit icon tinted in text colour and a fill of
     * its own; other buttons use the small font and a 34-unit icon tinted in the accent.
     */
    private void drawMenuButton(Rectangle button, HudIconAtlas.Icon icon, String label, Color accent, boolean primary) {
        drawPanel(button.x, button.y, button.width, button.height, primary ? Color.valueOf("15333aeF") : HUD_PANEL_ALT, accent);
        float iconSize = primary ? 42F : 34F;
        drawHudIcon(icon, button.x + 24F, button.y + (button.height - iconSize) * 0.5F, iconSize, iconSize, primary ? HUD_TEXT : accent);
        (primary ? fontMedium : fontSmall).setColor(HUD_TEXT);
        if (primary) {
            drawCentered(fontMedium, label, button.x + button.width * 0.55F, button.y + 44F);
        } else {
            drawCentered(fontSmall, label, button.x + button.width * 0.56F, button.y + 33F);
        }
    }

    /**
     * Story mode swaps out only the status panels; sticks, weapon, gadget, pause and chapter
     * buttons are drawn in both modes.
     */
    private void drawGameHud() {
        if (gameMode == GameMode.STORY) {
            drawStoryStatusHud();
        } else {
            drawPanel(36F, 484F, 310F, 108F, HUD_PANEL, HUD_BORDER);
            fontSmall.setColor(HUD_MUTED);
            fontSmall.draw(batch, "得分", 52F, 572F);
            fontMedium.setColor(HUD_TEXT);
            // Locale.ROOT keeps the digits ASCII whatever the device locale; the score is
            // zero-padded to six digits (1234 -> "001234"), and larger values print in full.
            fontMedium.draw(batch, String.format(Locale.ROOT, "%06d", score), 134F, 576F);
            // Wave phase 0: regular wave, 1: boss approaching, 2: boss fight
            String objectiveText = switch (wavePhase) {
                case 0 -> kills + "/" + targetWaveKills;
                // Truncating timer + 1 keeps the countdown from showing 0 while time remains: 2.4
                // shows 3, 0.2 shows 1.
                case 1 -> "首领接近 " + (int) (bossDelayTimer + 1F);
                // This counts every entry in zombies, not only bosses.
                case 2 -> "首领 x" + zombies.size;
                default -> "" + kills;
            };
            fontSmall.setColor(HUD_MUTED);
            fontSmall.draw(batch, wavePhase == 0 ? "击杀" : "威胁", 52F, 545F);
            fontMedium.setColor(wavePhase == 0 ? HUD_ACCENT : HUD_DANGER);
            fontMedium.draw(batch, objectiveText, 134F, 549F);
            // Health is read as out of 100 and clamped so the bar never goes past its 278-unit
            // track or below zero; health 45 gives a 125.1-unit fill.
            float healthPercent = MathUtils.clamp(player.health / 100F, 0F, 1F);
            fontSmall.setColor(HUD_MUTED);
            fontSmall.draw(batch, "生命", 52F, 519F);
            // Below 30% both the number and the bar switch to the danger colour.
            fontSmall.setColor(healthPercent < 0.30F ? HUD_DANGER : HUD_TEXT);
            fontSmall.draw(batch, Integer.toString(Math.round(player.health)), 300F, 519F);
            batch.setColor(HUD_PANEL_ALT);
            // The track is drawn before the fill so the fill stays visible on top of it.
            batch.draw(pixel, 52F, 497F, 278F, 14F);
            batch.setColor(healthPercent < 0.30F ? HUD_DANGER : HUD_GOOD);
            batch.draw(pixel, 52F, 497F, 278F * healthPercent, 14F);
            drawPanel(36F, 440F, 220F, 36F, HUD_PANEL, comboMultiplier > 1 ? HUD_ACCENT : HUD_BORDER);
            fontSmall.setColor(comboMultiplier > 1 ? HUD_ACCENT : HUD_MUTED);
            // Combo is zero-padded to three digits (7 -> "x007"); the accent colour appears only
            // once it exceeds 1.
            fontSmall.draw(batch, "连杀 x" + String.format(Locale.ROOT, "%03d", comboMultiplier), 48F, 464F);
            fontSmall.setColor(HUD_SELECT);
            fontSmall.draw(batch, "T" + combatUpgradeTier, 210F, 464F);
            // Centred horizontally: (1380 - 210) / 2 = 585 at the default width.
            drawPanel((uiWidth - 210F) * 0.5F, 542F, 210F, 50F, HUD_PANEL, wavePhase == 0 ? HUD_BORDER : HUD_DANGER);
            fontSmall.setColor(HUD_MUTED);
            drawCentered(fontSmall, wavePhase == 2 ? "异变" : "波次", uiWidth * 0.5F, 582F);
            fontMedium.setColor(wavePhase == 0 ? HUD_TEXT : HUD_DANGER);
            drawCentered(fontMedium, String.format(Locale.ROOT, "%02d", wave), uiWidth * 0.5F, 563F);
            // Right-aligned with a 36-unit margin: 1380 - 36 - 190 = 1154 at the default width.
            float clockPanelX = uiWidth - 36F - 190F;
            drawPanel(clockPanelX, 542F, 190F, 50F, HUD_PANEL, HUD_BORDER);
            fontSmall.setColor(HUD_MUTED);
            fontSmall.draw(batch, "时间", clockPanelX + 14F, 581F);
            fontMedium.setColor(HUD_TEXT);
            fontMedium.draw(batch, formatTime((int) survivalTime), clockPanelX + 74F, 584F);
        }
        drawStick(moveStickOrigin, moveStickCurrent, 72F, false);
        drawStick(aimStickOrigin, aimStickCurrent, 68F, true);
        // Every weapon button is always drawn; only the one matching currentWeapon is marked
        // selected.
        drawWeaponButton(pistolButton, WeaponType.PISTOL, currentWeapon == WeaponType.PISTOL);
        drawWeaponButton(smgButton, WeaponType.SMG, currentWeapon == WeaponType.SMG);
        drawWeaponButton(shotgunButton, WeaponType.SHOTGUN, currentWeapon == WeaponType.SHOTGUN);
        drawWeaponButton(rifleButton, WeaponType.RIFLE, currentWeapon == WeaponType.RIFLE);
        drawWeaponButton(laserButton, WeaponType.LASER, currentWeapon == WeaponType.LASER);
        drawWeaponButton(minigunButton, WeaponType.MINIGUN, currentWeapon == WeaponType.MINIGUN);
        drawWeaponButton(rocketButton, WeaponType.ROCKET, currentWeapon == WeaponType.ROCKET);
        drawPanel(weaponDrawerToggleButton.x, weaponDrawerToggleButton.y, weaponDrawerToggleButton.width, weaponDrawerToggleButton.height,
                HUD_PANEL, weaponDrawerOpen ? HUD_SELECT : HUD_BORDER);
        drawHudIcon(weaponDrawerOpen ? HudIconAtlas.Icon.CLOSE : HudIconAtlas.Icon.BACK,
                weaponDrawerToggleButton.x + 7F, weaponDrawerToggleButton.y + 7F,
                weaponDrawerToggleButton.width - 14F, weaponDrawerToggleButton.height - 14F,
                weaponDrawerOpen ? HUD_SELECT : HUD_MUTED);
        drawDeployButton(barrelDeployButton, "油桶", player.barrelInventory, HUD_DANGER, CampaignBalance.GadgetId.BARREL);
        drawDeployButton(wallDeployButton, "路障", player.wallInventory, HUD_ACCENT, CampaignBalance.GadgetId.BARRICADE);
        drawActionButton(grenadeButton, "手雷", player.grenadeInventory, HUD_GOOD, CampaignBalance.GadgetId.GRENADE);
        drawActionButton(turretButton, "机枪塔", player.turretInventory, HUD_SELECT, CampaignBalance.GadgetId.SENTRY);
        drawActionButton(mortarButton, "迫击炮", player.mortarInventory, HUD_ACCENT, CampaignBalance.GadgetId.MORTAR);
        drawActionButton(rocketTurretButton, "火箭塔", player.rocketTurretInventory, HUD_DANGER, CampaignBalance.GadgetId.ROCKET_TURRET);
        drawActionButton(airstrikeButton, "空袭", player.airstrikeInventory, HUD_DANGER, CampaignBalance.GadgetId.AIRSTRIKE);
        drawPanel(pauseButton.x, pauseButton.y, pauseButton.width, pauseButton.height, HUD_PANEL, HUD_BORDER);
        drawHudIcon(HudIconAtlas.Icon.PAUSE, pauseButton.x + 7F, pauseButton.y + 7F,
                pauseButton.width - 14F, pauseButton.height - 14F, HUD_MUTED);
        drawPanel(storyModeButton.x, storyModeButton.y, storyModeButton.width, storyModeButton.height,
                HUD_PANEL, gameMode == GameMode.STORY ? HUD_ACCENT : HUD_SELECT);
        fontSmall.setColor(gameMode == GameMode.STORY ? HUD_ACCENT : HUD_SELECT);
        drawCentered(fontSmall, gameMode == GameMode.STORY ? "选章" : "章节",
                storyModeButton.x + storyModeButton.width * 0.5F, storyModeButton.y + 22F);
        // The settings button appears only in developer mode, but the debug panel below depends
        // only on debugPanelVisible.
        if (developerMode) {
            drawPanel(debugToggleButton.x, debugToggleButton.y, debugToggleButton.width, debugToggleButton.height,
                    HUD_PANEL, HUD_BORDER);
            drawHudIcon(HudIconAtlas.Icon.SETTINGS, debugToggleButton.x + 9F, debugToggleButton.y + 9F,
                    debugToggleButton.width - 18F, debugToggleButton.height - 18F, HUD_MUTED);
        }
        if (debugPanelVisible) {
            drawDebugPanel();
        }
        // placementMessage must be non-null whenever the timer is positive. Its colour comes from
        // matching the two marker substrings, so rewording a message can change its colour.
        if (placementMessageTimer > 0F) {
            fontSmall.setColor(placementMessage.contains("受阻") || placementMessage.contains("不足")
                    ? HUD_DANGER : HUD_GOOD);
            // The message is centred 176 units in from the right edge.
            drawCentered(fontSmall, placementMessage, uiWidth - 36F - 140F, bottomDeployMessageY());
        }
    }

    private void drawPauseOverlay() {
        batch.setColor(HUD_MODAL);
        // The same full-screen dim covers the 628-unit UI height before the card is drawn over it.
        batch.draw(pixel, 0F, 0F, uiWidth, 628F);
        // Width is capped at 560 and always keeps 36 units of margin per side; at 1380 the card
        // starts at x = 410.
        float cardWidth = Math.min(560F, uiWidth - 72F);
        float cardX = (uiWidth - cardWidth) * 0.5F;
        float cardY = 142F;
        drawPanel(cardX, cardY, cardWidth, 344F, HUD_PANEL, HUD_ACCENT);
        drawHudIcon(HudIconAtlas.Icon.PAUSE, cardX + 34F, cardY + 268F, 44F, 44F, HUD_ACCENT);
        fontLarge.setColor(HUD_TEXT);
        fontLarge.draw(batch, "战术暂停", cardX + 98F, cardY + 304F);
        fontSmall.setColor(HUD_MUTED);
        // The objective index is zero-based, so 1 is added for display.
        fontSmall.draw(batch, gameMode == GameMode.STORY
                        ? currentStoryChapter().title + " · 目标 " + (storyObjectiveIndex + 1)
                        : "生存波次 " + wave + " · " + formatTime((int) survivalTime),
                cardX + 99F, cardY + 272F);
        drawMenuButton(pauseResumeButton, HudIconAtlas.Icon.PLAY, "继续战斗", HUD_GOOD, true);
        drawMenuButton(pauseRestartButton, HudIconAtlas.Icon.RESTART,
                gameMode == GameMode.STORY ? "重开本章" : "重新开始", HUD_ACCENT, false);
        drawMenuButton(pauseMainButton, HudIconAtlas.Icon.BACK, "返回主界面", HUD_BORDER, false);
    }

}
