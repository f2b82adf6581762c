package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.ui.HudIconAtlas;
import java.util.Locale;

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

  private enum GameMode { SURVIVAL, STORY }
  private enum EnemyState {
    SPAWNING, IDLE, TURNING, MOVING, ATTACKING, STAGGERED,
    BOSS_WINDUP, BOSS_RECOVER, VAMPIRE_VANISH, VAMPIRE_APPEAR
  }

  private static class BeamEffect {
    private float life;
    private float maxLife;
    private float width;
    private final Vector3 start = new Vector3();
    private final Vector3 end = new Vector3();
    private final Color color = new Color(Color.WHITE);
  }

  private SpriteBatch batch;
  private boolean developerMode;
  private BitmapFont fontSmall;
  private HudIconAtlas hudIcons;
  private Texture pixel;
  private int storyObjectiveIndex;
  private int wave;
  private float uiWidth = 1380f;

  private final Player player;
  private final Array<Zombie> zombies;
  private final Array<BeamEffect> beamEffects;
  private final boolean[] gadgetUnlocked;
  private final Rectangle debugClearButton;
  private final Rectangle debugBossButton;
  private final Rectangle debugSupplyButton;

  private GameMode gameMode;
  private final String buildLabel;

  /**
   * Values are copied into the effect's own vectors and color, so callers may reuse their
   * instances; life starts equal to maxLife.
   */
  private void addBeamEffect(Vector3 start, Vector3 end, Color color, float life, float width) {
    BeamEffect effect = new BeamEffect();
    effect.start.set(start);
    effect.end.set(end);
    effect.color.set(color);
    effect.maxLife = life;
    effect.life = life;
    effect.width = width;
    beamEffects.add(effect);
  }

  private void drawWeaponButton(Rectangle bounds, WeaponType type, boolean selected) {
    // Zero-size bounds hide the button, and locked weapons are never drawn.
    if (bounds.width <= 0f || bounds.height <= 0f || !isWeaponUnlocked(type)) return;
    drawPanel(bounds.x, bounds.y, bounds.width, bounds.height, HUD_PANEL,
        selected ? HUD_SELECT : HUD_BORDER);
    if (selected) {
      batch.setColor(HUD_ACCENT);
      // A 4-high accent strip inset 3 from the bottom and both sides marks the selected weapon.
      batch.draw(pixel, bounds.x + 3, bounds.y + 3, bounds.width - 6, 4);
    }
    Color tint = selected ? HUD_TEXT : HUD_MUTED;
    // The icon is a square sized to the tighter dimension after margins, leaving the bottom strip
    // for the ammo text; an 80x90 button gives min(64, 68) = 64.
    float iconSize = Math.min(bounds.width - 16f, bounds.height - 22f);
    drawHudIcon(weaponIcon(type), bounds.x + (bounds.width - iconSize) * .5f,
        bounds.y + bounds.height - iconSize - 7, iconSize, iconSize, tint);
    int ammo = player.ammo[type.ordinal()];
    // A negative maxAmmo marks an unlimited weapon, so it never turns red at zero and shows "∞"
    // instead of a count.
    fontSmall.setColor(ammo == 0 && type.maxAmmo >= 0 ? HUD_DANGER : selected ? HUD_SELECT : HUD_MUTED);
    drawCentered(fontSmall, type.maxAmmo < 0 ? "∞" : Integer.toString(ammo),
        bounds.x + bounds.width * .5f, bounds.y + 14);
  }

  private void drawDeployButton(Rectangle bounds, String hotkey, int count, Color color, CampaignBalance.GadgetId id) { drawGadgetButton(bounds, count, color, id); }
  private void drawActionButton(Rectangle bounds, String hotkey, int count, Color color, CampaignBalance.GadgetId id) { drawGadgetButton(bounds, count, color, id); }

  private void drawGadgetButton(Rectangle bounds, int count, Color activeColor, CampaignBalance.GadgetId id) {
    if (bounds.width <= 0f || bounds.height <= 0f || !isGadgetUnlocked(id)) return;
    // && binds tighter than ||, so salvage only counts in story mode; survival needs stock on hand
    // or developer mode.
    boolean available = developerMode || count > 0
        || gameMode == GameMode.STORY && player.salvage >= id.craftCost;
    drawPanel(bounds.x, bounds.y, bounds.width, bounds.height, HUD_PANEL,
        available ? activeColor : HUD_BORDER);
    float size = Math.min(bounds.width - 12f, bounds.height - 12f);
    drawHudIcon(gadgetIcon(id), bounds.x + (bounds.width - size) * .5f,
        bounds.y + (bounds.height - size) * .5f + 2f, size, size,
        available ? HUD_TEXT : HUD_MUTED);
    fontSmall.setColor(available ? activeColor : HUD_MUTED);
    // Developer mode shows "D" because stock is not what limits use there.
    String countLabel = developerMode ? "D" : "×" + count;
    fontSmall.draw(batch, countLabel, bounds.x + 4f, bounds.y + 14f);
    // The craft cost appears only in story mode when stock is empty: accent if salvage covers the
    // cost, danger otherwise.
    if (!developerMode && count == 0 && gameMode == GameMode.STORY) {
      Color costColor = player.salvage >= id.craftCost ? HUD_ACCENT : HUD_DANGER;
      drawHudIcon(HudIconAtlas.Icon.SALVAGE, bounds.x + bounds.width - 29, bounds.y + 4, 12, 12, costColor);
      fontSmall.setColor(costColor);
      fontSmall.draw(batch, Integer.toString(id.craftCost), bounds.x + bounds.width - 16, bounds.y + 14);
    }
  }

  private void drawHudIcon(HudIconAtlas.Icon icon, float x, float y, float width, float height, Color tint) {
    batch.setColor(tint);
    batch.draw(hudIcons.region(icon), x, y, width, height);
    // Reset to white so later batch draws are not left with this tint.
    batch.setColor(Color.WHITE);
  }

  private static HudIconAtlas.Icon weaponIcon(WeaponType type) {
    switch (type) {
      case PISTOL: return HudIconAtlas.Icon.PISTOL;
      case SMG: return HudIconAtlas.Icon.SMG;
      case SHOTGUN: return HudIconAtlas.Icon.SHOTGUN;
      case RIFLE: return HudIconAtlas.Icon.RIFLE;
      case LASER: return HudIconAtlas.Icon.LASER;
      case MINIGUN: return HudIconAtlas.Icon.MINIGUN;
      case ROCKET: return HudIconAtlas.Icon.ROCKET;
      // Every WeaponType needs a case here, or drawing its button throws.
      default: throw new IllegalArgumentException("Unknown weapon icon " + type);
    }
  }

  private static HudIconAtlas.Icon gadgetIcon(CampaignBalance.GadgetId id) {
    switch (id) {
      case GRENADE: return HudIconAtlas.Icon.GRENADE;
      case MORTAR: return HudIconAtlas.Icon.MORTAR;
      case AIRSTRIKE: return HudIconAtlas.Icon.AIRSTRIKE;
      case BARREL: return HudIconAtlas.Icon.BARREL;
      case BARRICADE: return HudIconAtlas.Icon.BARRICADE;
      case SENTRY: return HudIconAtlas.Icon.SENTRY;
      case ROCKET_TURRET: return HudIconAtlas.Icon.ROCKET_TURRET;
      // Every GadgetId needs a case here, or drawing its button throws.
      default: throw new IllegalArgumentException("Unknown gadget icon " + id);
    }
  }

  /**
   * Order matters: locked beats developer mode, which beats stock, which beats the story-mode
   * craft cost.
   */
  private String gadgetStatus(int count, CampaignBalance.GadgetId id) {
    if (!isGadgetUnlocked(id)) return "未解锁";
    if (developerMode) return "DEV";
    if (count > 0) return "x" + count;
    return gameMode == GameMode.STORY ? "废" + id.craftCost : "x0";
  }

  private void drawDebugPanel() {
    float bottomY = 248;
    float h = 224;
    // Anchored to the right edge: 354 in from uiWidth with a width of 318 leaves a 36 margin.
    float left = uiWidth - 354f;
    drawPanel(left, bottomY, 318f, h, HUD_PANEL, HUD_SELECT);
    fontSmall.setColor(HUD_SELECT);
    fontSmall.draw(batch, "运行调试", left + 16f, bottomY + h - 22f);
    fontSmall.setColor(HUD_MUTED);
    fontSmall.draw(batch, "版本 " + buildLabel, left + 122f, bottomY + h - 22f);
    fontSmall.setColor(HUD_TEXT);
    // Clamped so that once storyObjectiveIndex passes the last objective the line reads N/N; with
    // 3 objectives and index 3 it shows "3/3", not "4/3".
    String objective = gameMode == GameMode.STORY
        ? "目标 " + Math.min(storyObjectiveIndex + 1, currentStoryChapter().objectives.length)
            + "/" + currentStoryChapter().objectives.length
        : "波次 " + wave;
    fontSmall.draw(batch, "帧率 " + Gdx.graphics.getFramesPerSecond() + "  " + objective,
        left + 16, bottomY + h - 47);
    // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
    fontSmall.draw(batch, String.format(Locale.ROOT, "敌人 %d  坐标 %.1f,%.1f",
        zombies.size, player.position.x, player.position.y), left + 16, bottomY + h - 70);
    String boss = "无";
    // Only the first boss in the list is reported; states without a label fall through to "战斗".
    for (Zombie zombie : zombies) if (zombie.boss) {
      String state = zombie.state == EnemyState.SPAWNING ? "生成"
          : zombie.state == EnemyState.MOVING ? "移动"
          : zombie.state == EnemyState.BOSS_WINDUP ? "蓄力"
          : zombie.state == EnemyState.BOSS_RECOVER ? "硬直" : "战斗";
      boss = state + " " + String.format(Locale.ROOT, "%.1f/%.1f",
          zombie.position.x, zombie.position.y);
      break;
    }
    fontSmall.setColor(HUD_DANGER);
    fontSmall.draw(batch, "首领 " + boss, left + 16f, bottomY + h - 93f);
    drawDebugButton(debugClearButton, "清除敌人", HUD_DANGER);
    drawDebugButton(debugBossButton, gameMode == GameMode.STORY
        ? "跳转首领" : "立即首领", HUD_ACCENT);
    drawDebugButton(debugSupplyButton, "补满资源", HUD_GOOD);
  }

  private void drawDebugButton(Rectangle bounds, String label, Color color) {
    drawPanel(bounds.x, bounds.y, bounds.width, bounds.height, HUD_PANEL_ALT, color);
    fontSmall.setColor(color);
    drawCentered(fontSmall, label, bounds.x + bounds.width * .5f, bounds.y + 25f);
  }
}
