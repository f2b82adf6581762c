package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.render.RenderFeaturePolicy;
import com.fenlavia.zombiesurvivor.core.ui.HudIconAtlas;

/**
 * Menu, settings and developer-tool screens are drawn in a UI space uiWidth wide and 628 high,
 * with fixed y positions measured from the bottom.
 */
public class ZombieSiegeGame extends ApplicationAdapter {
  private static final Color HUD_PANEL = Color.valueOf("0b1117e6");
  private static final Color HUD_PANEL_ALT = Color.valueOf("182431d9");
  private static final Color HUD_BORDER = Color.valueOf("596970ff");
  private static final Color HUD_ACCENT = Color.valueOf("d6aa42ff");
  private static final Color HUD_TEXT = Color.valueOf("f2e7c2ff");
  private static final Color HUD_MUTED = Color.valueOf("788287ff");
  private static final Color HUD_DANGER = Color.valueOf("e25b4dff");
  private static final Color HUD_GOOD = Color.valueOf("62c77aff");
  private static final Color HUD_SELECT = Color.valueOf("44d7e8ff");

  private SpriteBatch batch;
  private BitmapFont fontLarge;
  private BitmapFont fontMedium;
  private BitmapFont fontSmall;
  private Texture pixel;
  private GameAudio audio;
  private float uiWidth = 1380f;

  private boolean developerMode;
  private boolean developerModeEnabled;
  private boolean developerResetArmed;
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
  private final String buildLabel;
  private final boolean developerToolsAvailable;
  private final PlayerAnalytics analytics;

  /**
   * Active options are those the current run uses; pending ones are what the settings screen
   * edits.
   */
  private final RenderFeaturePolicy.Options activeRenderFeatures = new RenderFeaturePolicy.Options();
  private final RenderFeaturePolicy.Options pendingRenderFeatures = new RenderFeaturePolicy.Options();

  private void drawMainMenu() {
    // A dimming overlay covers the full 628-high UI before the panel so the scene behind stays
    // visible but muted.
    batch.setColor(0.025f, 0.040f, 0.055f, 0.70f);
    batch.draw(pixel, 0, 0, uiWidth, 628f);

    // Panel is centred with at least 60 px each side; at uiWidth 1380 it is 620 wide starting at x
    // 380.
    float panelWidth = Math.min(620f, uiWidth - 120f);
    float panelX = (uiWidth - panelWidth) * 0.5f;
    drawPanel(panelX, 72f, panelWidth, 484f, HUD_PANEL, HUD_BORDER);
    batch.setColor(HUD_ACCENT);
    batch.draw(pixel, panelX + 34f, 508f, panelWidth - 68f, 3f);

    fontLarge.setColor(HUD_TEXT);
    drawCentered(fontLarge, "寂海防线", uiWidth * 0.5f, 482f);
    fontSmall.setColor(HUD_MUTED);
    drawCentered(fontSmall, "最后的广播仍在呼叫", uiWidth * 0.5f, 438f);

    drawMenuButton(mainContinueButton, HudIconAtlas.Icon.PLAY, "继续战役", HUD_SELECT, true);
    drawMenuButton(mainChapterButton, HudIconAtlas.Icon.CHAPTER, "章节战役", HUD_ACCENT, false);
    drawMenuButton(mainSurvivalButton, HudIconAtlas.Icon.SURVIVAL, "生存模式", HUD_BORDER, false);

    drawUtilityButton(mainSettingsButton, HudIconAtlas.Icon.SETTINGS, "设置", HUD_BORDER);
    // The developer button is drawn only while developerMode is set; its rectangle exists either
    // way.
    if (developerMode) {
      drawUtilityButton(mainDeveloperButton, HudIconAtlas.Icon.SALVAGE, "开发工具", HUD_ACCENT);
    }
  }

  private void drawUtilityButton(Rectangle rect, HudIconAtlas.Icon icon, String text, Color accent) {
    drawPanel(rect.x, rect.y, rect.width, rect.height, HUD_PANEL_ALT, accent);
    drawHudIcon(icon, rect.x + 12f, rect.y + 8f, 26f, 26f, accent);
    fontSmall.setColor(HUD_TEXT);
    // Text is centred at 61% of the width so it clears the icon on the left.
    drawCentered(fontSmall, text, rect.x + rect.width * 0.61f, rect.y + 27f);
  }

  private void drawDeveloperTools() {
    batch.setColor(0.010f, 0.015f, 0.020f, 0.78f);
    batch.draw(pixel, 0, 0, uiWidth, 628f);
    float panelWidth = Math.min(700f, uiWidth - 96f);
    float panelX = (uiWidth - panelWidth) * 0.5f;
    drawPanel(panelX, 36f, panelWidth, 556f, HUD_PANEL, HUD_ACCENT);
    fontLarge.setColor(HUD_ACCENT);
    fontLarge.draw(batch, "开发工具", panelX + 30f, 552f);
    drawPanel(panelX + 174f, 502f, 58f, 28f, HUD_PANEL_ALT, HUD_ACCENT);
    fontSmall.setColor(HUD_ACCENT);
    drawCentered(fontSmall, "DEV", panelX + 203f, 522f);
    fontSmall.setColor(HUD_MUTED);
    fontSmall.draw(batch, "版本 " + buildLabel, panelX + 30f, 482f);
    // The icon is inset 8 px on every side, hence 16 off both width and height.
    drawHudIcon(HudIconAtlas.Icon.CLOSE, developerCloseButton.x + 8f, developerCloseButton.y + 8f, developerCloseButton.width - 16f, developerCloseButton.height - 16f, HUD_MUTED);

    drawDeveloperAction(developerUnlockButton, HudIconAtlas.Icon.LOCK, "全部解锁", "武器 / 装备 / 章节", HUD_ACCENT);
    drawDeveloperAction(developerSupplyButton, HudIconAtlas.Icon.AMMO, "补满资源", "弹药 / 部署物", HUD_GOOD);
    drawDeveloperAction(developerBossButton, HudIconAtlas.Icon.BOSS, "首领测试", "直达当前章首领", HUD_SELECT);
    drawDeveloperAction(developerClearEnemiesButton, HudIconAtlas.Icon.CLOSE, "清除敌人", "清空当前所有敌人", HUD_DANGER);
    drawDeveloperAction(developerResetButton, HudIconAtlas.Icon.RESTART, "重置新玩家", "清空分数与章节进度", HUD_DANGER);
    // Reset takes two clicks; while armed, a confirmation band and a cancel button replace the
    // footer note in the same area.
    if (developerResetArmed) {
      drawPanel(panelX + 26f, 52f, panelWidth - 52f, 54f, Color.valueOf("35191cef"), HUD_DANGER);
      drawHudIcon(HudIconAtlas.Icon.CONFIRM, panelX + 40f, 63f, 30f, 30f, HUD_DANGER);
      fontSmall.setColor(HUD_DANGER);
      fontSmall.draw(batch, "再次点击‘重置新玩家’确认清空", panelX + 84f, 85f);
      drawPanel(developerResetCancelButton.x, developerResetCancelButton.y, developerResetCancelButton.width, developerResetCancelButton.height, HUD_PANEL_ALT, HUD_BORDER);
      fontSmall.setColor(HUD_TEXT);
      drawCentered(fontSmall, "取消", developerResetCancelButton.x + developerResetCancelButton.width * 0.5f, developerResetCancelButton.y + 24f);
    } else {
      fontSmall.setColor(HUD_MUTED);
      drawCentered(fontSmall, "开发操作不写入正式战役进度", uiWidth * 0.5f, 84f);
    }
  }

  private void drawSettings() {
    batch.setColor(0.010f, 0.015f, 0.020f, 0.78f);
    batch.draw(pixel, 0, 0, uiWidth, 628f);
    // Render debug toggles need both the build to offer developer tools and the player to have
    // turned developer mode on; this flag picks one of three panel layouts below.
    boolean showDeveloperRenderTools = developerToolsAvailable && developerModeEnabled;
    // Width is capped to keep a 48 px margin each side; at the default uiWidth of 1380 the cap
    // does not bite and the panel is 860 or 620 wide.
    float width = Math.min(showDeveloperRenderTools ? 860f : 620f, uiWidth - 96f);
    // Three layouts: render tools give 552 tall at y 38 (top edge 590), developer-capable but off
    // gives 344 at 138 (top 482), and a build without developer tools gives 428 at 92 (top 520) to
    // fit the analytics and privacy rows.
    float height = showDeveloperRenderTools ? 552f : (developerToolsAvailable ? 344f : 428f);
    float x = (uiWidth - width) * 0.5f;
    float y = showDeveloperRenderTools ? 38f : (developerToolsAvailable ? 138f : 92f);
    drawPanel(x, y, width, height, HUD_PANEL, HUD_BORDER);
    drawHudIcon(HudIconAtlas.Icon.SETTINGS, x + 28f, y + height - 72f, 42f, 42f, HUD_ACCENT);
    fontLarge.setColor(HUD_TEXT);
    fontLarge.draw(batch, "设置", x + 90f, y + height - 38f);
    drawHudIcon(HudIconAtlas.Icon.CLOSE, settingsCloseButton.x + 8f, settingsCloseButton.y + 8f, settingsCloseButton.width - 16f, settingsCloseButton.height - 16f, HUD_MUTED);

    drawPanel(settingsAudioButton.x, settingsAudioButton.y, settingsAudioButton.width, settingsAudioButton.height, HUD_PANEL_ALT, HUD_BORDER);
    drawHudIcon(HudIconAtlas.Icon.AMMO, settingsAudioButton.x + 16f, settingsAudioButton.y + 20f, 38f, 38f, HUD_MUTED);
    fontMedium.setColor(HUD_TEXT);
    fontMedium.draw(batch, "音乐", settingsAudioButton.x + 72f, settingsAudioButton.y + 55f);
    fontSmall.setColor(HUD_MUTED);
    // With no audio object the row reads as off rather than failing.
    fontSmall.draw(batch, audio != null && audio.isMusicEnabled() ? "当前：开启" : "当前：关闭", settingsAudioButton.x + 72f, settingsAudioButton.y + 27f);

    drawPanel(settingsSfxButton.x, settingsSfxButton.y, settingsSfxButton.width, settingsSfxButton.height, HUD_PANEL_ALT, HUD_BORDER);
    drawHudIcon(HudIconAtlas.Icon.AMMO, settingsSfxButton.x + 16f, settingsSfxButton.y + 20f, 38f, 38f, HUD_MUTED);
    fontMedium.setColor(HUD_TEXT);
    fontMedium.draw(batch, "音效", settingsSfxButton.x + 72f, settingsSfxButton.y + 55f);
    fontSmall.setColor(HUD_MUTED);
    fontSmall.draw(batch, audio != null && audio.isSfxEnabled() ? "当前：开启" : "当前：关闭", settingsSfxButton.x + 72f, settingsSfxButton.y + 27f);

    // The developer-mode row and the analytics and privacy rows are exclusive: builds with
    // developer tools never show the analytics toggle here.
    if (developerToolsAvailable) {
      drawPanel(settingsDeveloperButton.x, settingsDeveloperButton.y, settingsDeveloperButton.width,
        settingsDeveloperButton.height, HUD_PANEL_ALT, developerModeEnabled ? HUD_ACCENT : HUD_BORDER);
      drawHudIcon(HudIconAtlas.Icon.SALVAGE, settingsDeveloperButton.x + 16f, settingsDeveloperButton.y + 20f,
        38f, 38f, developerModeEnabled ? HUD_ACCENT : HUD_MUTED);
      fontMedium.setColor(HUD_TEXT);
      fontMedium.draw(batch, "开发者模式", settingsDeveloperButton.x + 72f, settingsDeveloperButton.y + 55f);
      fontSmall.setColor(developerModeEnabled ? HUD_ACCENT : HUD_MUTED);
      fontSmall.draw(batch, developerModeEnabled ? "已开启 · 显示 DEV 工具" : "已关闭 · 正式发布界面",
        settingsDeveloperButton.x + 72f, settingsDeveloperButton.y + 27f);
    } else {
      drawPanel(settingsAnalyticsButton.x, settingsAnalyticsButton.y, settingsAnalyticsButton.width, settingsAnalyticsButton.height, HUD_PANEL_ALT, analytics.isEnabled() ? HUD_GOOD : HUD_BORDER);
      drawHudIcon(HudIconAtlas.Icon.CHAPTER, settingsAnalyticsButton.x + 16f, settingsAnalyticsButton.y + 20f, 38f, 38f, analytics.isEnabled() ? HUD_GOOD : HUD_MUTED);
      fontMedium.setColor(HUD_TEXT);
      fontMedium.draw(batch, "匿名游玩统计", settingsAnalyticsButton.x + 72f, settingsAnalyticsButton.y + 55f);
      fontSmall.setColor(analytics.isEnabled() ? HUD_GOOD : HUD_MUTED);
      fontSmall.draw(batch, analytics.isEnabled() ? "已开启 · 可随时关闭" : "已关闭 · 不发送任何统计", settingsAnalyticsButton.x + 72f, settingsAnalyticsButton.y + 27f);

      drawPanel(settingsPrivacyButton.x, settingsPrivacyButton.y, settingsPrivacyButton.width, settingsPrivacyButton.height, HUD_PANEL_ALT, HUD_BORDER);
      fontSmall.setColor(HUD_TEXT);
      drawCentered(fontSmall, "查看隐私政策", settingsPrivacyButton.x + settingsPrivacyButton.width * 0.5f, settingsPrivacyButton.y + 30f);
    }

    if (showDeveloperRenderTools) {
      fontSmall.setColor(HUD_MUTED);
      // This fixed offset from y assumes the 552-tall render-tools layout.
      fontSmall.draw(batch, "渲染调试 · 正式默认项也可单独关闭测试", x + 28f, y + 374f);
      drawRenderFeatureToggle(settingsEnhancedAoButton, "增强 AO", "差异较弱，保留作接触暗部实验", pendingRenderFeatures.enhancedAo);
      drawRenderFeatureToggle(settingsBloomButton, "柔和泛光", "正式默认 · 只扩散已有高亮", pendingRenderFeatures.bloom);
      drawRenderFeatureToggle(settingsShadowsButton, "柔化实时阴影", "旋转软滤波 · 修复锯齿与自阴影条纹", pendingRenderFeatures.shadows);
      drawRenderFeatureToggle(settingsStaticGiButton, "静态烘焙光照", "旧版基线 · 色彩反弹与烘焙 AO", pendingRenderFeatures.staticGi);
      drawRenderFeatureToggle(settingsPathGiButton, "多次路径烘焙光照", "实验项 · 开启后完整替代旧烘焙光照", pendingRenderFeatures.pathTracedGi);
      // Toggles show the pending options; the active ones stay as loaded, so any difference means
      // a change is saved but not in effect until the next launch.
      fontSmall.setColor(pendingRenderFeatures.sameAs(activeRenderFeatures) ? HUD_MUTED : HUD_ACCENT);
      drawCentered(fontSmall, pendingRenderFeatures.sameAs(activeRenderFeatures) ? "当前设置已生效" : "更改已保存 · 下次启动游戏生效",
        uiWidth * 0.5f, y + 72f);
    }

    fontSmall.setColor(HUD_MUTED);
    // The footer note follows the same three-way state as the layout, so a new layout state needs
    // its own text here.
    drawCentered(fontSmall, showDeveloperRenderTools
      ? "正式默认保留泛光与旧烘焙；多次路径烘焙默认关闭"
      : (!developerToolsAvailable ? "同意后记录匿名进度与不可逆设备键，不记录精确操作" : "开发者模式下的关卡不会写入正式战役进度"),
      uiWidth * 0.5f, y + 38f);
  }
}
