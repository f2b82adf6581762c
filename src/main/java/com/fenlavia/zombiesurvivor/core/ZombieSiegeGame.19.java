package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRunTelemetry;
import com.fenlavia.zombiesurvivor.core.story.StoryCatalog;
import com.fenlavia.zombiesurvivor.core.ui.HudIconAtlas;
import java.util.Locale;

public class ZombieSiegeGame extends ApplicationAdapter {
    private static final Color HUD_MODAL = Color.valueOf("080c11a8");
    private static final Color HUD_PANEL = Color.valueOf("0b1117e6");
    private static final Color HUD_BORDER = Color.valueOf("596970ff");
    private static final Color HUD_ACCENT = Color.valueOf("d6aa42ff");
    private static final Color HUD_TEXT = Color.valueOf("f2e7c2ff");
    private static final Color HUD_MUTED = Color.valueOf("788287ff");
    private static final Color HUD_DANGER = Color.valueOf("e25b4dff");
    private static final Color HUD_GOOD = Color.valueOf("62c77aff");
    private static final Color HUD_SELECT = Color.valueOf("44d7e8ff");

    private enum GameMode {
        SURVIVAL,
        STORY
    }

    private SpriteBatch batch;
    private BitmapFont fontLarge;
    private BitmapFont fontMedium;
    private BitmapFont fontSmall;
    private Texture pixel;

    private final GlyphLayout glyphLayout = new GlyphLayout();

    private final Texture[] chapterCardTextures = new Texture[StoryCatalog.CHAPTERS.length];

    private float uiWidth = 1380f;

    private final Player player;
    private final Array<Zombie> zombies;

    private final Rectangle gameOverRestartButton;
    private final Rectangle gameOverMainButton;

    private final int[] highScores;
    private final int[] highScoreWaves;
    private final int[] highScoreTimes;

    private final CampaignRunTelemetry campaignTelemetry;
    private final PlayerAnalytics analytics;

    private Preferences scorePrefs;

    private Preferences storyPrefs;

    private boolean gameOver;
    private boolean gameOverScoreRecorded;
    private int gameOverRank;

    private int score;
    private int wave;
    private float survivalTime;

    private GameMode gameMode;
    private int storyChapterIndex;
    private int storyObjectiveIndex;
    private boolean storyBossDefeated;

    private void drawStoryIllustration(float x, float y, float w, float h, int chapterIndex) {
        batch.setColor(Color.valueOf("111820ff"));
        batch.draw(pixel, x, y, w, h);
        Color accent = switch (chapterIndex) {
            case 0 -> HUD_GOOD;
            case 1 -> HUD_DANGER;
            case 2 -> HUD_ACCENT;
            case 3 -> HUD_SELECT;
            // Any index other than 0 to 3, including negative ones, gets this accent.
            default -> Color.valueOf("9a78cfff");
        };
        // Indices outside the texture array, and slots with no texture loaded, fall through to the
        // primitive drawing below.
        if (chapterIndex >= 0 && chapterIndex < chapterCardTextures.length) {
            Texture cardArt = chapterCardTextures[chapterIndex];
            if (cardArt != null) {
                // Card art is available: fit it into the frame and skip the drawn fallback.
                float scale = Math.min((w - 8f) / cardArt.getWidth(), (h - 8f) / cardArt.getHeight());
                float drawW = cardArt.getWidth() * scale;
                float drawH = cardArt.getHeight() * scale;
                float drawX = x + (w - drawW) * 0.5f;
                float drawY = y + (h - drawH) * 0.5f;
                batch.setColor(0.88f, 0.91f, 0.93f, 1f);
                batch.draw(cardArt, drawX, drawY, drawW, drawH);
                batch.setColor(0.03f, 0.05f, 0.07f, 0.62f);
                // The dark strip under the boss icon is at most 30 pixels high, or 28% of the
                // drawn height on small frames.
                batch.draw(pixel, drawX, drawY, drawW, Math.min(30f, drawH * 0.28f));
                drawHudIcon(HudIconAtlas.Icon.BOSS, drawX + drawW - 32f, drawY + 4f, 24f, 24f, accent);
                // Reset the tint so later batch draws are not coloured by this illustration.
                batch.setColor(Color.WHITE);
                return;
            }
        }
        // No card art: draw a simple per-chapter illustration from primitives.
        batch.setColor(accent.r * 0.34f, accent.g * 0.34f, accent.b * 0.34f, 1f);
        batch.draw(pixel, x + 8f, y + 8f, w - 16f, h * 0.42f);
        batch.setColor(accent.r, accent.g, accent.b, 0.72f);
        if (chapterIndex == 0) {

            float bx = x + w * 0.16f;
            float by = y + h * 0.22f;
            batch.draw(pixel, bx, by, w * 0.34f, h * 0.30f);
            drawLine(bx - 4f, by + h * 0.30f, bx + w * 0.17f, by + h * 0.48f, 6f, accent);
            drawLine(bx + w * 0.17f, by + h * 0.48f, bx + w * 0.36f, by + h * 0.30f, 6f, accent);
            batch.draw(pixel, bx + w * 0.13f, by, w * 0.09f, h * 0.20f);

            float rx = x + w * 0.70f;
            drawLine(rx, y + h * 0.16f, rx, y + h * 0.68f, 5f, accent);
            drawLine(rx, y + h * 0.63f, rx + w * 0.14f, y + h * 0.72f, 4f, accent);
            drawLine(rx, y + h * 0.63f, rx - w * 0.12f, y + h * 0.73f, 4f, accent);
        } else if (chapterIndex == 1) {

            float roofY = y + h * 0.24f;
            drawLine(x + 18f, roofY, x + w - 18f, roofY, 6f, accent);
            drawLine(x + 18f, roofY + 18f, x + w - 18f, roofY + 18f, 6f, accent);
            for (int i = 0; i < 8; i++) {
                // Eight posts spaced (w - 54) / 7 apart: the first starts at x + 22 and the last
                // at x + w - 32.
                float postX = x + 22f + i * (w - 54f) / 7f;
                batch.draw(pixel, postX, roofY - 4f, 5f, 30f);
            }
            batch.draw(pixel, x + w * 0.18f, y + h * 0.48f, w * 0.56f, h * 0.23f);
            for (int i = 0; i < 4; i++) {
                float windowX = x + w * (0.24f + i * 0.11f);
                batch.draw(pixel, windowX, y + h * 0.55f, w * 0.07f, h * 0.08f);
            }
        } else if (chapterIndex == 2) {

            batch.draw(pixel, x + w * 0.24f, y + 10f, w * 0.52f, h - 20f);
            batch.setColor(Color.valueOf("111820ff"));
            for (int i = 0; i < 5; i++) {
                batch.draw(pixel, x + w * 0.49f, y + 20f + i * h * 0.18f, 5f, h * 0.09f);
            }
            // Restore the accent tint after the dark slits, before drawing the rest of the shape.
            batch.setColor(accent);
            batch.draw(pixel, x + w * 0.30f, y + h * 0.34f, w * 0.24f, h * 0.18f);
            batch.draw(pixel, x + w * 0.51f, y + h * 0.37f, w * 0.15f, h * 0.15f);
            portholePair(x + w * 0.35f, y + h * 0.31f, w * 0.25f, accent);
        } else if (chapterIndex == 3) {

            float cx = x + w * 0.5f;
            float cy = y + h * 0.48f;
            for (int i = 0; i < 3; i++) {
                drawRing(new Vector2(cx, cy), Math.min(w, h) * (0.16f + i * 0.09f), 4f, accent);
            }
            batch.draw(pixel, cx - w * 0.08f, y + h * 0.18f, w * 0.16f, h * 0.58f);
            drawLine(cx - w * 0.20f, y + h * 0.78f, cx, y + h * 0.92f, 5f, accent);
            drawLine(cx, y + h * 0.92f, cx + w * 0.20f, y + h * 0.78f, 5f, accent);
        } else {

            batch.draw(pixel, x + w * 0.16f, y + h * 0.18f, w * 0.68f, h * 0.42f);
            for (int i = 0; i < 4; i++) {
                batch.draw(pixel, x + w * (0.22f + i * 0.18f), y + h * 0.18f, w * 0.07f, h * 0.68f);
            }
            float cx = x + w * 0.5f;
            float cy = y + h * 0.66f;
            drawRing(new Vector2(cx, cy), Math.min(w, h) * 0.13f, 6f, accent);
            for (int i = 0; i < 8; i++) {
                // Eight spokes at 45-degree steps around the ring centre.
                float angle = i * MathUtils.PI2 / 8f;
                drawLine(cx, cy, cx + MathUtils.cos(angle) * h * 0.11f, cy + MathUtils.sin(angle) * h * 0.11f, 3f, accent);
            }
        }
        drawHudIcon(HudIconAtlas.Icon.BOSS, x + w - 36f, y + 8f, 28f, 28f, accent);
        batch.setColor(Color.WHITE);
    }

    private void drawLockedStoryIllustration(float x, float y, float w, float h, int chapterIndex) {
        batch.setColor(0.025f, 0.038f, 0.052f, 1f);
        batch.draw(pixel, x, y, w, h);
        Color accent = switch (chapterIndex) {
            case 0 -> HUD_GOOD;
            case 1 -> HUD_DANGER;
            case 2 -> HUD_ACCENT;
            case 3 -> HUD_SELECT;
            default -> Color.valueOf("9a78cfff");
        };
        batch.setColor(accent.r * 0.22f, accent.g * 0.22f, accent.b * 0.22f, 0.9f);
        for (int i = 0; i < 5; i++) {
            batch.draw(pixel, x + 12f, y + 16f + i * 22f, w - 24f, 2f);
        }
        batch.setColor(0.04f, 0.06f, 0.08f, 0.88f);
        batch.draw(pixel, x + w * 0.5f - 34f, y + h * 0.5f - 34f, 68f, 68f);
        drawHudIcon(HudIconAtlas.Icon.LOCK, x + w * 0.5f - 24f, y + h * 0.5f - 22f, 48f, 48f, HUD_MUTED);
        fontSmall.setColor(HUD_MUTED);
        drawCentered(fontSmall, "完成上一章后预览", x + w * 0.5f, y + 24f);
    }

    private void portholePair(float x, float y, float gap, Color accent) {
        drawRing(new Vector2(x, y), 7f, 3f, accent);
        drawRing(new Vector2(x + gap, y), 7f, 3f, accent);
    }

    private void drawWrappedText(String text, float x, float y, float width) {
        // Wraps at the given width and uses fontSmall's current colour, so callers set that colour
        // first.
        glyphLayout.setText(fontSmall, text, fontSmall.getColor(), width, Align.left, true);
        fontSmall.draw(batch, glyphLayout, x, y);
    }

    private void drawGameOverRecords() {
        if (gameMode == GameMode.STORY) {
            batch.setColor(HUD_MODAL);
            batch.draw(pixel, 0f, 0f, uiWidth, 628f);
            // The panel is capped at 660 pixels and keeps at least 36 pixels of margin on each
            // side when the UI is narrower.
            float panelW = Math.min(660f, uiWidth - 72f);
            float panelX = (uiWidth - panelW) * 0.5f;
            drawPanel(panelX, 176f, panelW, 276f, HUD_PANEL, HUD_DANGER);
            fontLarge.setColor(HUD_DANGER);
            drawCentered(fontLarge, "信号中断", uiWidth * 0.5f, 406f);
            fontMedium.setColor(HUD_TEXT);
            drawCentered(fontMedium, currentStoryChapter().title.toUpperCase(Locale.ROOT), uiWidth * 0.5f, 354f);
            fontSmall.setColor(HUD_MUTED);
            drawCentered(fontSmall, "从本章入口重新投入战斗。", uiWidth * 0.5f, 308f);
            // The button rectangles are reassigned on every draw, so their bounds always follow
            // the current uiWidth and mode.
            gameOverRestartButton.set(panelX + 56f, 202f, panelW * 0.5f - 68f, 52f);
            gameOverMainButton.set(panelX + panelW * 0.5f + 12f, 202f, panelW * 0.5f - 68f, 52f);
            drawMenuButton(gameOverRestartButton, HudIconAtlas.Icon.RESTART, "重试本章", HUD_DANGER, false);
            drawMenuButton(gameOverMainButton, HudIconAtlas.Icon.BACK, "返回主界面", HUD_BORDER, false);
            return;
        }
        batch.setColor(HUD_MODAL);
        batch.draw(pixel, 0f, 0f, uiWidth, 628f);
        float panelW = Math.min(620f, uiWidth - 72f);
        float panelX = (uiWidth - panelW) * 0.5f;
        drawPanel(panelX, 104f, panelW, 420f, HUD_PANEL, HUD_DANGER);
        fontLarge.setColor(HUD_DANGER);
        fontLarge.draw(batch, "战斗结束", panelX + 28f, 496f);
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, "波次", panelX + panelW - 126f, 493f);
        fontMedium.setColor(HUD_TEXT);
        fontMedium.draw(batch, String.format(Locale.ROOT, "%02d", wave), panelX + panelW - 67f, 497f);
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, "得分", panelX + 28f, 452f);
        fontMedium.setColor(HUD_TEXT);
        fontMedium.draw(batch, String.format(Locale.ROOT, "%06d", score), panelX + 112f, 456f);
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, "时间", panelX + 330f, 452f);
        fontMedium.setColor(HUD_TEXT);
        // The elapsed time is truncated to whole seconds before it is formatted, which matches how
        // records store it.
        fontMedium.draw(batch, formatTime((int) survivalTime), panelX + 396f, 456f);
        String rankText = gameOverRank >= 0 ? "新纪录 #" + (gameOverRank + 1) : "未进入纪录";
        fontSmall.setColor(gameOverRank >= 0 ? HUD_ACCENT : HUD_MUTED);
        fontSmall.draw(batch, rankText, panelX + 28f, 419f);
        batch.setColor(HUD_BORDER);
        batch.draw(pixel, panelX + 28f, 400f, panelW - 56f, 2f);
        fontSmall.setColor(HUD_MUTED);
        fontSmall.draw(batch, "排名      得分        波次      时间", panelX + 28f, 379f);
        for (int i = 0; i < 5; i++) {
            String row = String.format(
                    Locale.ROOT,
                    "%02d      %06d      %02d      %s",
                    i + 1,
                    highScores[i],
                    highScoreWaves[i],
                    formatTime(highScoreTimes[i])
            );
            // Only the row at the new record's rank is highlighted; -1 highlights none.
            fontSmall.setColor(i == gameOverRank ? HUD_ACCENT : HUD_TEXT);
            fontSmall.draw(batch, row, panelX + 28f, 350f - i * 30f);
        }
        gameOverRestartButton.set(panelX + 78f, 126f, panelW * 0.5f - 88f, 48f);
        gameOverMainButton.set(panelX + panelW * 0.5f + 10f, 126f, panelW * 0.5f - 88f, 48f);
        drawMenuButton(gameOverRestartButton, HudIconAtlas.Icon.RESTART, "重新开始", HUD_DANGER, false);
        drawMenuButton(gameOverMainButton, HudIconAtlas.Icon.BACK, "返回主界面", HUD_BORDER, false);
    }

    private void loadHighScores() {
        // Without preferences the arrays keep their current values. Missing keys read as 0.
        if (scorePrefs == null) return;
        for (int i = 0; i < 5; i++) {
            highScores[i] = scorePrefs.getInteger("score" + i, 0);
            highScoreWaves[i] = scorePrefs.getInteger("wave" + i, 0);
            highScoreTimes[i] = scorePrefs.getInteger("time" + i, 0);
        }
    }

    /**
     * Runs at most once per game over, because gameOverScoreRecorded is only cleared outside this
     * method; later calls keep the rank already found.
     */
    private void recordGameOverScore() {
        if (gameOverScoreRecorded) return;
        gameOverScoreRecorded = true;
        gameOverRank = -1;
        // The table is sorted high to low, and the strict comparison means a tie never pushes out
        // an existing entry. If no slot is beaten, gameOverRank stays -1, which matches no row
        // when the table is drawn.
        for (int i = 0; i < 5; i++) {
            if (score > highScores[i]) {
                gameOverRank = i;
                break;
            }
        }
        if (gameOverRank < 0) return;

        // Shift lower entries down to make room for the new record.
        for (int i = 4; i > gameOverRank; i--) {
            highScores[i] = highScores[i - 1];
            highScoreWaves[i] = highScoreWaves[i - 1];
            highScoreTimes[i] = highScoreTimes[i - 1];
        }
        highScores[gameOverRank] = score;
        highScoreWaves[gameOverRank] = wave;
        // Times are stored as whole seconds, so the fraction is cut off: 83.9 seconds is saved as
        // 83.
        highScoreTimes[gameOverRank] = (int) survivalTime;

        // All five rows are rewritten and flushed together so the score, wave and time arrays stay
        // aligned under the same index keys.
        if (scorePrefs != null) {
            for (int i = 0; i < 5; i++) {
                scorePrefs.putInteger("score" + i, highScores[i]);
                scorePrefs.putInteger("wave" + i, highScoreWaves[i]);
                scorePrefs.putInteger("time" + i, highScoreTimes[i]);
            }
            scorePrefs.flush();
        }
    }

    private void endGame() {
        // Guards against running twice, so the score is recorded once and analytics and telemetry
        // are sent once per run.
        if (gameOver) return;
        player.health = 0f;
        gameOver = true;
        resetControls();
        if (gameMode == GameMode.SURVIVAL) {
            recordGameOverScore();
            analytics.track("survival_run_ended", "wave", wave, "score", score, "elapsed_seconds", Math.round(survivalTime));
        } else {
            // The objective is reported one-based and capped at the chapter's objective count, so
            // a finished last objective does not report past the end.
            analytics.track("chapter_failed", "chapter", storyChapterIndex + 1, "objective", Math.min(currentStoryChapter().objectives.length, storyObjectiveIndex + 1), "boss_stage", currentBossStage(), "elapsed_seconds", Math.round(survivalTime), "formal", campaignTelemetry.isFormal());
            emitCampaignTelemetry(CampaignRunTelemetry.Outcome.DEATH);
        }
        clearCampaignArrivalState();
        uploadLogs();
    }

    private void emitCampaignTelemetry(CampaignRunTelemetry.Outcome outcome) {
        int bossStage = currentBossStage();
        // The objective number is one-based and capped at 3. finish may return null, and then
        // nothing is logged.
        String line = campaignTelemetry.finish(
                outcome,
                survivalTime,
                Math.min(3, storyObjectiveIndex + 1),
                bossStage,
                player.health,
                aggregateFiniteAmmoRatio(),
                player.salvage
        );
        if (line != null) {
            logInfo("CAMPAIGN_TELEMETRY " + line);
        }
    }

    /**
     * Returns 3 once the boss is defeated, otherwise the stage of the first story boss in the
     * zombie list, and 0 when none is present.
     */
    private int currentBossStage() {
        if (storyBossDefeated) {
            return 3;
        }
        for (Zombie zombie : zombies) {
            if (zombie.storyBoss) {
                return zombie.bossStage;
            }
        }
        return 0;
    }

    private void unlockAchievement(String achievementId) {
        if (storyPrefs == null || achievementId == null || achievementId.isBlank()) return;
        String key = "achievement." + achievementId;
        // Already-unlocked keys return early, so the flush, the analytics event and the log fire
        // only once per achievement id.
        if (storyPrefs.getBoolean(key, false)) return;
        storyPrefs.putBoolean(key, true);
        storyPrefs.flush();
        // The chapter is reported only in story mode and the wave only in survival mode; the other
        // field is sent as 0.
        analytics.track("achievement_unlocked", "achievement", achievementId, "chapter", gameMode == GameMode.STORY ? storyChapterIndex + 1 : 0, "wave", gameMode == GameMode.SURVIVAL ? wave : 0);
        logInfo("Achievement unlocked: " + achievementId);
    }
}
