package com.fenlavia.zombiesurvivor.core;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.CampaignEncounterDirector;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRewardClaim;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import com.fenlavia.zombiesurvivor.core.story.StoryCatalog;
import com.fenlavia.zombiesurvivor.core.ui.HudIconAtlas;
import java.util.Locale;

public class ZombieSiegeGame extends ApplicationAdapter {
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

    private SpriteBatch batch;
    private BitmapFont fontLarge;
    private BitmapFont fontMedium;
    private BitmapFont fontSmall;

    private Texture pixel;

    private int storyChapterIndex;
    private float storyDefenseTimer;
    private int storyObjectiveIndex;
    private boolean storyObjectiveStarted;
    private Preferences storyPrefs;

    private float uiWidth = 1380f;

    private final Player player;
    private final Array<Zombie> zombies;

    private final Rectangle storyBackButton;
    private final Rectangle chapterCloseButton;
    private final Rectangle storyContinueButton;
    private final Rectangle[] chapterButtons;

    private final CampaignRewardClaim storyRewardClaim;
    private final CampaignEncounterDirector campaignEncounterDirector;

    private String storyDialogue;

    private enum StoryStartMode {
        FORMAL,
        DEVELOPER,
        RUNTIME_REVIEW
    }

    private void drawStoryStatusHud() {
        StoryCatalog.Chapter chapter = currentStoryChapter();
        StoryCatalog.Objective objective = currentStoryObjective();

        // While a reward claim is pending, the counter shows collected caches instead of objective
        // progress.
        String obj = storyRewardClaim.isPending()
                ? "战利品 " + storyRewardClaim.collected() + "/" + storyRewardClaim.total()
                : "目标 " + Math.min(storyObjectiveIndex + 1, chapter.objectives.length) + "/"
                        + chapter.objectives.length;
        String msg = storyRewardClaim.isPending()
                ? "领取战利品：剩余 " + storyRewardClaim.remaining() + " 个缓存"
                : objective == null ? "区域已肃清" : objective.text;
        fontSmall.setColor(HUD_TEXT);
        fontSmall.draw(batch, msg, 36f, 579f);
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, obj, 36f, 561f);

        // Health is read against a scale of 100. Values above 100 show a full bar, and negative
        // values show an empty one.
        float hp = MathUtils.clamp(player.health / 100f, 0f, 1f);
        for (int i = 0; i < 5; i++) {
            // Each of the five segments covers a fifth of health. At health 62, hp is 0.62 and hp
            // * 5 is 3.1, so segments 0 to 2 are full, segment 3 is a tenth full and segment 4 is
            // empty.
            float fill = MathUtils.clamp(hp * 5f - i, 0f, 1f);
            batch.setColor(HUD_PANEL_ALT);
            batch.draw(pixel, 36f + i * 27f, 542f, 23f, 6f);
            if (fill > 0f) {
                // Below 30% health, every filled segment switches to the danger color, not just
                // the last one.
                batch.setColor(hp < 0.30f ? HUD_DANGER : HUD_GOOD);
                batch.draw(pixel, 36f + i * 27f, 542f, 23f * fill, 6f);
            }
        }
        float salvageWidth = 96f;
        // The salvage panel is right-aligned with a 36 px margin plus a 62 px gap. At the default
        // width of 1380, it starts at x = 1186.
        float salvageX = uiWidth - 36f - salvageWidth - 62f;
        drawPanel(salvageX, 552f, salvageWidth, 34f, HUD_PANEL, HUD_BORDER);
        drawHudIcon(HudIconAtlas.Icon.SALVAGE, salvageX + 8f, 559f, 20f, 20f, HUD_ACCENT);
        fontSmall.setColor(HUD_TEXT);
        fontSmall.draw(batch, "×" + player.salvage, salvageX + 36f, 575f);

        // Only the first zombie flagged as a story boss gets a health panel. Any later ones are
        // ignored.
        Zombie boss = null;
        for (Zombie zombie : zombies) {
            if (zombie.storyBoss) {
                boss = zombie;
                break;
            }
        }
        if (boss != null) {
            float panelW = 360f;
            float panelX = (uiWidth  - panelW) * 0.5f;
            drawPanel(panelX, 526f, panelW, 66f, HUD_PANEL, boss.bossAccent);
            fontSmall.setColor(boss.bossAccent);
            drawCentered(fontSmall, chapter.bossName.toUpperCase(Locale.ROOT), uiWidth * 0.5f, 583f);
            float ratio = MathUtils.clamp(boss.health / boss.maxHealth, 0f, 1f);
            batch.setColor(HUD_PANEL_ALT);
            batch.draw(pixel, panelX + 16f, 535f, panelW - 32f, 10f);
            // The bar takes the boss accent only while the weak point timer is positive, and is
            // muted otherwise.
            batch.setColor(boss.weakPointTimer > 0f ? boss.bossAccent : HUD_MUTED);
            batch.draw(pixel, panelX + 16f, 535f, (panelW - 32f) * ratio, 10f);
            fontSmall.setColor(HUD_TEXT);
            fontSmall.draw(batch, "阶段" + boss.bossStage, panelX + panelW - 72f, 561f);
            fontSmall.setColor(boss.weakPointTimer > 0f ? boss.bossAccent : HUD_MUTED);
            fontSmall.draw(
                    batch, boss.weakPointTimer > 0f ? "核心暴露 · 高伤" : "装甲闭合 · 减伤", panelX + 12f, 561f);
        }

        // The plan can be null, so the countdown only appears for a started timed-defense
        // objective.
        CampaignBalance.ObjectivePlan activePlan = CampaignBalance.objective(storyChapterIndex, storyObjectiveIndex);
        if (activePlan != null
                && activePlan.mode == CampaignBalance.ObjectiveMode.TIMED_DEFENSE
                && storyObjectiveStarted) {
            fontMedium.setColor(HUD_ACCENT);
            // Once the director reports the final clear, the countdown is replaced by the
            // clear-the-rest prompt.
            String text = campaignEncounterDirector.isFinalClear()
                    ? "清除残余感染者"
                    : "坚守 " + Math.max(0, MathUtils.ceil(storyDefenseTimer));
            drawCentered(fontMedium, text, uiWidth * 0.5f, 522f);
        }
    }

    private void drawChapterSelect() {
        batch.setColor(HUD_MODAL);
        batch.draw(pixel, 0, 0, uiWidth, 628f);
        // Width is capped at 1120 and otherwise leaves 36 px on each side. At 1380, w is 1120 and
        // x is 130.
        float w = Math.min(1120f, uiWidth - 72f);
        float x = (uiWidth - w) * 0.5f;
        drawPanel(x, 54f, w, 520f, HUD_PANEL, HUD_SELECT);
        fontLarge.setColor(HUD_SELECT);
        fontLarge.draw(batch, "寂海防线".toUpperCase(Locale.ROOT), x + 28f, 542f);
        fontSmall.setColor(HUD_MUTED);
        StoryStartMode startMode = chapterSelectionStartMode();
        String modeLabel = startMode == StoryStartMode.DEVELOPER
                ? "开发审查 · 全章节开放 · 不记录正式进度"
                : startMode == StoryStartMode.RUNTIME_REVIEW
                        ? "运行时审查 · 全章节开放 · 不记录正式进度"
                        : "五章战役 · 完成当前最高章节以解锁下一章";
        fontSmall.draw(batch, modeLabel, x + 30f, 512f);

        // chapterButtons needs at least as many entries as there are chapters.
        for (int i = 0; i < StoryCatalog.CHAPTERS.length; i++) {
            StoryCatalog.Chapter chapter = StoryCatalog.CHAPTERS[i];
            Rectangle card = chapterButtons[i];
            // Any start mode other than FORMAL opens every chapter, and only FORMAL checks saved
            // unlocks.
            boolean unlocked = startMode != StoryStartMode.FORMAL || isStoryChapterUnlocked(i);
            // Completion keys are 1-based, so index 0 reads "completed.1".
            boolean completed = storyPrefs.getBoolean("completed." + (i + 1), false);
            drawPanel(card.x, card.y, card.width, card.height, HUD_PANEL_ALT, unlocked
                    ? completed ? HUD_GOOD : HUD_ACCENT
                    : HUD_BORDER);
            if (unlocked) {
                // The art is inset 10 px, leaving 58 px at the bottom of the card for the title
                // and status lines.
                drawStoryIllustration(card.x + 10f, card.y + 58f, card.width - 20f, card.height - 68f, i);
            } else {
                drawLockedStoryIllustration(card.x + 10f, card.y + 58f, card.width - 20f, card.height - 68f, i);
            }
            fontSmall.setColor(unlocked ? HUD_TEXT : HUD_MUTED);
            drawCentered(
                    fontSmall,
                    String.format(Locale.ROOT, "%02d", chapter.number) + " " + chapter.title.toUpperCase(Locale.ROOT),
                    card.x + card.width * 0.5f,
                    card.y + 42f);
            fontSmall.setColor(completed ? HUD_GOOD : unlocked ? HUD_ACCENT : HUD_MUTED);
            // The locked label uses the index i, which is the 1-based number of the previous
            // chapter.
            String status = completed ? "已完成 · 可重玩" : unlocked ? "进入章节" : "完成第 " + i + " 章后解锁";
            drawCentered(fontSmall, status, card.x + card.width * 0.5f, card.y + 19f);
        }

        drawPanel(storyBackButton.x, storyBackButton.y, storyBackButton.width, storyBackButton.height, HUD_PANEL_ALT,
                HUD_BORDER);
        fontSmall.setColor(HUD_TEXT);
        drawCentered(fontSmall, "返回生存模式", storyBackButton.x + storyBackButton.width * 0.5f, storyBackButton.y + 28f);

        drawPanel(chapterCloseButton.x, chapterCloseButton.y, chapterCloseButton.width, chapterCloseButton.height,
                HUD_PANEL_ALT, HUD_SELECT);
        drawHudIcon(HudIconAtlas.Icon.CLOSE, chapterCloseButton.x + 8f, chapterCloseButton.y + 8f,
                chapterCloseButton.width - 16f, chapterCloseButton.height - 16f, HUD_SELECT);
        fontSmall.setColor(HUD_SELECT);
        fontSmall.draw(batch, "关闭", chapterCloseButton.x - 40f, chapterCloseButton.y + 25f);
    }

    private void drawStoryDialogue() {
        batch.setColor(HUD_MODAL);
        batch.draw(pixel, 0, 0, uiWidth, 628f);
        float w = Math.min(1120f, uiWidth - 72f);
        float x = (uiWidth - w) * 0.5f;
        drawPanel(x, 76f, w, 476f, HUD_PANEL, HUD_SELECT);
        fontSmall.setColor(HUD_SELECT);
        fontSmall.draw(batch, "任务简报 // 第 " + currentStoryChapter().number + " 章", x + 28f, 520f);
        fontLarge.setColor(HUD_TEXT);
        fontLarge.draw(batch, currentStoryChapter().title, x + 28f, 484f);
        drawStoryIllustration(x + 24f, 150f, 454f, 300f, storyChapterIndex);
        float textX = x + 506f;
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, "行动目标", textX, 496f);
        StoryCatalog.Objective[] list = currentStoryChapter().objectives;
        for (int i = 0; i < list.length; i++) {
            float rowY = 406f - i * 70f;
            StoryCatalog.Objective objective = list[i];
            // Earlier objectives show as done, the current one is highlighted, and later ones are
            // dimmed.
            Color accent = i < storyObjectiveIndex ? HUD_GOOD : i == storyObjectiveIndex ? HUD_ACCENT : HUD_BORDER;
            drawPanel(textX, rowY, w - 536f, 58f, HUD_PANEL_ALT, accent);
            HudIconAtlas.Icon objectiveIcon = i < storyObjectiveIndex
                    ? HudIconAtlas.Icon.CHECK
                    : objectiveIcon(objective.type);
            drawHudIcon(objectiveIcon, textX + 12f, rowY + 10f, 38f, 38f, accent);
            String text = objective.text;
            fontSmall.setColor(i <= storyObjectiveIndex ? HUD_TEXT : HUD_MUTED);
            fontSmall.draw(batch, text, textX + 62f, rowY + 36f);
        }
        // Dialogue lines are "speaker: text"; without a speaker the archive label is shown.
        int split = storyDialogue.indexOf(':');
        String speaker = split > 0 ? storyDialogue.substring(0, split) : "档案";
        String line = split > 0 ? storyDialogue.substring(split + 1).trim() : storyDialogue;
        // The last objective, or any index past it, gets the danger color and boss icon.
        drawPanel(textX, 164f, w - 536f, 56f, HUD_PANEL_ALT, storyObjectiveIndex >= list.length - 1 ? HUD_DANGER : HUD_ACCENT);
        drawHudIcon(
                storyObjectiveIndex >= list.length - 1 ? HudIconAtlas.Icon.BOSS : HudIconAtlas.Icon.OBJECTIVE,
                textX + 12f,
                174f,
                36f,
                36f,
                storyObjectiveIndex >= list.length - 1 ? HUD_DANGER : HUD_ACCENT);
        fontSmall.setColor(HUD_TEXT);
        // The speaker is rejoined with a full-width colon for display.
        fontSmall.draw(batch, speaker + "：" + line, textX + 58f, 198f);

        drawPanel(storyContinueButton.x, storyContinueButton.y, storyContinueButton.width, storyContinueButton.height,
                HUD_PANEL_ALT, HUD_ACCENT);
        drawHudIcon(HudIconAtlas.Icon.PLAY, storyContinueButton.x + 18f, storyContinueButton.y + 8f, 30f, 30f, HUD_ACCENT);
        fontSmall.setColor(HUD_ACCENT);
        drawCentered(fontSmall, "开始行动", storyContinueButton.x + storyContinueButton.width * 0.56f, storyContinueButton.y + 29f);
    }

    private void drawChapterComplete() {
        batch.setColor(HUD_MODAL);
        batch.draw(pixel, 0, 0, uiWidth, 628f);
        float w = Math.min(820f, uiWidth - 72f);
        float x = (uiWidth - w) * 0.5f;
        drawPanel(x, 96f, w, 440f, HUD_PANEL, HUD_GOOD);
        fontLarge.setColor(HUD_GOOD);
        drawCentered(fontLarge, "章节完成", uiWidth * 0.5f, 496f);
        fontMedium.setColor(HUD_TEXT);
        drawCentered(fontMedium, currentStoryChapter().title, uiWidth * 0.5f, 456f);
        for (int i = 0; i < currentStoryChapter().objectives.length; i++) {
            float rowY = 364f - i * 54f;
            drawPanel(x + 36f, rowY, w - 72f, 44f, HUD_PANEL_ALT, HUD_GOOD);
            drawHudIcon(HudIconAtlas.Icon.CHECK, x + 48f, rowY + 8f, 28f, 28f, HUD_GOOD);
            fontSmall.setColor(HUD_TEXT);
            fontSmall.draw(batch, currentStoryChapter().objectives[i].text, x + 88f, rowY + 28f);
        }
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, "本章奖励", x + 38f, 200f);

        // Reward icons run left to right, 54 px apart (a 46 px tile plus an 8 px gap), with no
        // wrapping.
        float countersX = x + 144f;
        for (CampaignBalance.RewardSpec reward : CampaignBalance.chapter(storyChapterIndex).rewards) {
            for (GameBalance.WeaponId id : reward.weapons) {
                drawRewardIcon(countersX, 174f, weaponIcon(weaponType(id)), HUD_SELECT);
                countersX += 54f;
            }
            for (CampaignBalance.GadgetId id : reward.gadgets) {
                drawRewardIcon(countersX, 174f, gadgetIcon(id), HUD_ACCENT);
                countersX += 54f;
            }
            // Salvage gets one icon whatever the amount, and none when the amount is zero.
            if (reward.salvage > 0) {
                drawRewardIcon(countersX, 174f, HudIconAtlas.Icon.SALVAGE, HUD_ACCENT);
                countersX += 54f;
            }
        }

        drawPanel(storyContinueButton.x, storyContinueButton.y, storyContinueButton.width, storyContinueButton.height,
                HUD_PANEL_ALT, HUD_GOOD);
        drawHudIcon(HudIconAtlas.Icon.PLAY, storyContinueButton.x + 16f, storyContinueButton.y + 8f, 28f, 28f, HUD_GOOD);
        fontSmall.setColor(HUD_GOOD);
        drawCentered(
                fontSmall,
                storyChapterIndex + 1 < StoryCatalog.CHAPTERS.length ? "下一章" : "返回选章",
                storyContinueButton.x + storyContinueButton.width * 0.58f,
                storyContinueButton.y + 29f);
    }

    private void drawRewardIcon(float x, float y, HudIconAtlas.Icon icon, Color accent) {
        drawPanel(x, y, 46f, 46f, HUD_PANEL_ALT, accent);
        drawHudIcon(icon, x + 7f, y + 7f, 32f, 32f, accent);
    }

    private static HudIconAtlas.Icon objectiveIcon(StoryCatalog.ObjectiveType type) {
        return switch (type) {
            case REACH -> HudIconAtlas.Icon.MOVE;
            case SEARCH -> HudIconAtlas.Icon.OBJECTIVE;
            case ACTIVATE -> HudIconAtlas.Icon.SETTINGS;
            case DEFEND -> HudIconAtlas.Icon.SURVIVAL;
            case ESCAPE -> HudIconAtlas.Icon.BACK;
            case DEFEAT_BOSS -> HudIconAtlas.Icon.BOSS;
            // Any type not listed falls back to the generic objective icon.
            default -> HudIconAtlas.Icon.OBJECTIVE;
        };
    }
}
