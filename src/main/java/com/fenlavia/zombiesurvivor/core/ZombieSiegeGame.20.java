package com.fenlavia.zombiesurvivor.core;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRewardClaim;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRewardGuidance;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRunTelemetry;
import com.fenlavia.zombiesurvivor.core.story.StoryCatalog;
import net.mgsx.gltf.scene3d.scene.Scene;

public class ZombieSiegeGame extends ApplicationAdapter {

    private static final Color HUD_BORDER = Color.valueOf("596970ff");
    private static final Color HUD_ACCENT = Color.valueOf("d6aa42ff");
    private static final Color HUD_DANGER = Color.valueOf("e25b4dff");
    private static final Color HUD_GOOD = Color.valueOf("62c77aff");
    private static final Color HUD_SELECT = Color.valueOf("44d7e8ff");
    private static final Color HUD_MOVE = Color.valueOf("2e574dcc");

    private SpriteBatch batch;
    private PerspectiveCamera camera;
    private BitmapFont fontSmall;
    private boolean gameOver;
    private Texture pixel;
    private int storyChapterIndex;
    private int storyObjectiveIndex;
    private float survivalTime;
    private float uiScale = 1f;
    private float uiWidth = 1380f;
    private final Player player;
    private final Array<Zombie> zombies;
    private final Array<StrikeMarker> strikeMarkers;
    private final Array<EffectParticle> effectParticles;
    private final Array<ImpactPulse> impactPulses;
    private final Array<BeamEffect> beamEffects;
    private final Array<FlameHazard> flameHazards;
    private GameMode gameMode;
    private final CampaignRewardClaim storyRewardClaim;
    private int storyRewardGuidanceLastRemaining;
    /**
     * This stores 1 when the last logged reward target was at the screen edge and 0 otherwise.
     */
    private int storyRewardGuidanceLastState;
    private final CampaignRunTelemetry campaignTelemetry;

    private static class WoundMark {
        private final Vector2 offset = new Vector2();
        private float height;
        private float life;
    }

    private enum StrikeType {
        MORTAR,
        AIRSTRIKE
    }

    private static class StrikeMarker {
        private final Vector2 position = new Vector2();
        private float delay;
        private float initialDelay;
        private StrikeType type;
        private final Vector2 direction = new Vector2();
        private int burstsRemaining;
        private float telegraphTimer;
        private int airstrikeMode;
        private boolean visibleProjectile;
        private final Vector2 projectileOrigin = new Vector2();
        private float projectileOriginHeight;
        private final Array<Vector2> impacts = new Array<>();
    }

    private static class Pickup {
        private PickupType type;
        private WeaponType weaponReward;
        private CampaignBalance.GadgetId gadgetReward;
        private final Vector2 position = new Vector2();
        private float scale = 1f;
        private float age;
        private float life;
        private boolean persistent;
        private float ammoRecoveryRatio;
        private boolean criticalSupply;
        private Scene scene;
        private float recoveryHealth;
        private int salvageAmount;
        private boolean rewardClaim;
    }

    private enum GameMode { SURVIVAL, STORY }

    private static class ImpactPulse {
        private final Vector3 position = new Vector3();
        private final Color color = new Color(Color.WHITE);
        private float endRadius;
        private float thickness;
        private float life;
        private float maxLife;
    }

    private static class FlameHazard {
        private final Vector2 position = new Vector2();
        private float life;
        private float delay;
        private final Color color = new Color(Color.valueOf("ff6622ff"));
        private boolean damagedPlayer;
    }

    private static class EffectParticle {
        private final Vector3 position = new Vector3();
        private final Vector3 velocity = new Vector3();
        private final Color color = new Color(Color.WHITE);
        private float width;
        private float height;
        private float life;
        private float maxLife;
        private float rotation;
        private float angularVelocity;
        private float drag;
        private float alpha;
    }

    private static class BeamEffect {
        private final Vector3 start = new Vector3();
        private final Vector3 end = new Vector3();
        private final Color color = new Color(Color.WHITE);
        private float width;
        private float life;
        private float maxLife;
    }

    private final Vector3 projectedEffectPosition;
    private final Vector3 projectedBeamStart;
    private final Vector3 projectedBeamEnd;

    private void drawStick(Vector2 center, Vector2 knob, float radius, boolean aim) {
        // Both points at the origin means the stick is inactive, so nothing is drawn.
        if (center.isZero(0.001f) && knob.isZero(0.001f)) {
            return;
        }
        drawRing(center, radius, 6f, aim ? HUD_SELECT : HUD_BORDER);
        if (aim) {
            Vector2 reticle = new Vector2(center);
            // With no facing direction the reticle stays at the stick centre. Otherwise it sits 60
            // units along the facing.
            if (!player.facingDirection.isZero(0.001f)) {
                reticle.mulAdd(player.facingDirection, 60f);
            }
            batch.setColor(HUD_ACCENT);
            batch.draw(pixel, reticle.x - 9f, reticle.y - 6f, 18f, 12f);
        } else {
            // The move stick draws a line from its centre to the knob. The aim stick draws a
            // reticle instead.
            drawLine(center.x, center.y, knob.x, knob.y, 7f, HUD_MOVE);
        }
        batch.setColor(HUD_SELECT);
        batch.draw(pixel, knob.x - 15f, knob.y - 15f, 30f, 30f);
        batch.setColor(Color.WHITE);
    }

    private void drawEffects() {
        drawCampaignArrivalCues();
        if (gameMode == GameMode.STORY && !gameOver) {
            StoryCatalog.Objective storyObjective = currentStoryObjective();
            // A pending reward claim replaces the objective marker, so the two are never drawn
            // together.
            if (storyRewardClaim.isPending()) {
                drawRewardClaimGuidance(nearestStoryRewardPickup());
            } else if (storyObjective != null
                    && projectToScreen(to3D(storyObjective.worldX, storyObjective.worldY, 0.12f), projectedEffectPosition)) {
                drawObjectiveMarker(storyObjective, projectedEffectPosition.x / uiScale, projectedEffectPosition.y / uiScale);
            }
        }
        for (FlameHazard flame : flameHazards) {
            // Flames still in their delay are not drawn yet.
            if (flame.delay > 0f || !projectToScreen(to3D(flame.position, 0.12f), projectedEffectPosition)) {
                continue;
            }
            // Projected coordinates are in screen pixels. Dividing by uiScale converts them to HUD
            // units, and every marker below does the same.
            float screenX = projectedEffectPosition.x / uiScale;
            float screenY = projectedEffectPosition.y / uiScale;
            // The radius oscillates between 11 and 21. Adding life to the phase keeps separate
            // flames out of step.
            float radius = 16f + MathUtils.sin((flame.life + survivalTime) * 18f) * 5f;
            // Alpha tracks remaining life but is capped at 0.85.
            batch.setColor(flame.color.r, flame.color.g, flame.color.b, MathUtils.clamp(flame.life, 0f, 0.85f));
            batch.draw(pixel, screenX - radius * 0.5f, screenY - radius * 0.25f, radius, radius * 0.5f);
        }
        for (Zombie zombie : zombies) {
            if (zombie.storyBoss && projectToScreen(to3D(zombie.position, 0.06f), projectedEffectPosition)) {
                drawBossStageCue(zombie, projectedEffectPosition.x / uiScale, projectedEffectPosition.y / uiScale);
            }
            for (WoundMark wound : zombie.wounds) {
                if (!projectToScreen(to3D(new Vector2(zombie.position).add(wound.offset), wound.height), projectedEffectPosition)) {
                    continue;
                }
                float x = projectedEffectPosition.x / uiScale;
                float y = projectedEffectPosition.y / uiScale;
                batch.setColor(0.72f, 0.03f, 0.04f, MathUtils.clamp(wound.life, 0f, 1f) * 0.92f);
                batch.draw(pixel, x - 3f, y - 3f, 6f, 6f);
            }
        }
        for (BeamEffect beam : beamEffects) {
            // Both ends must project successfully, or the beam is skipped. That is why it needs
            // its own pair of scratch vectors.
            if (!projectToScreen(beam.start, projectedBeamStart) || !projectToScreen(beam.end, projectedBeamEnd)) {
                continue;
            }
            // Clamping keeps alpha in 0..1 even if life exceeds maxLife.
            float t = MathUtils.clamp(beam.life / beam.maxLife, 0f, 1f);
            Color c = new Color(beam.color.r, beam.color.g, beam.color.b, beam.color.a * t);
            drawLine(projectedBeamStart.x / uiScale, projectedBeamStart.y / uiScale,
                    projectedBeamEnd.x / uiScale, projectedBeamEnd.y / uiScale,
                    beam.width, c);
        }
        for (ImpactPulse pulse : impactPulses) {
            if (!projectToScreen(pulse.position, projectedEffectPosition)) {
                continue;
            }
            float t = MathUtils.clamp(pulse.life / pulse.maxLife, 0f, 1f);
            // As t falls from 1 to 0, the ring grows from radius 5 to endRadius while fading. Its
            // thickness shrinks but stays at least 1.4.
            float r = MathUtils.lerp(5f, pulse.endRadius, 1f - t);
            Color c = new Color(pulse.color.r, pulse.color.g, pulse.color.b, 0.82f * t);
            drawRing(new Vector2(projectedEffectPosition.x / uiScale, projectedEffectPosition.y / uiScale), r, Math.max(1.4f, pulse.thickness * t), c);
        }
        for (StrikeMarker marker : strikeMarkers) {
            // The initialDelay check avoids dividing by zero. Progress t rises from 0 to 1 as
            // delay counts down.
            if (marker.visibleProjectile && marker.initialDelay > 0f) {
                float t = MathUtils.clamp(1f - marker.delay / marker.initialDelay, 0f, 1f);
                for (int i = 0; i < 8; i++) {
                    // Dots sample only the part of the arc already travelled: value runs from 0 to
                    // 7/8 of t. At t = 0.5 the last dot sits at 0.4375 of the path.
                    float value = i / 8f * t;
                    // projectedBeamStart is reused as scratch here. Its value is not needed after
                    // beams are drawn.
                    if (projectToScreen(to3D(new Vector2(marker.projectileOrigin)
                            .lerp(marker.position, value), MathUtils.lerp(marker.projectileOriginHeight, 0.15f, value)
                            + MathUtils.sin(MathUtils.PI * value) * 3.8f), projectedBeamStart)) {
                        // Dots get more opaque toward the projectile, from 0.14 up to 0.48.
                        batch.setColor(HUD_ACCENT.r, HUD_ACCENT.g, HUD_ACCENT.b, 0.14f + value * 0.34f);
                        batch.draw(pixel, projectedBeamStart.x / uiScale - 2f,
                                projectedBeamStart.y / uiScale - 2f, 4f, 4f);
                    }
                }
                if (projectToScreen(to3D(new Vector2(marker.projectileOrigin).lerp(marker.position, t),
                        MathUtils.lerp(marker.projectileOriginHeight, 0.15f, t)
                        + MathUtils.sin(MathUtils.PI * t) * 3.8f), projectedBeamStart)) {
                    float x = projectedBeamStart.x / uiScale;
                    float y = projectedBeamStart.y / uiScale;
                    batch.setColor(Color.valueOf("ffe1a3ff"));
                    batch.draw(pixel, x - 5f, y - 5f, 10f, 10f);
                    batch.setColor(Color.WHITE);
                }
            }
            if (!projectToScreen(to3D(marker.position, 0.08f), projectedEffectPosition)) {
                continue;
            }
            float x = projectedEffectPosition.x / uiScale;
            float y = projectedEffectPosition.y / uiScale;
            // Marker alpha pulses between 0.54 and 0.90.
            float pulse = 0.72f + MathUtils.sin(survivalTime * 12f) * 0.18f;
            Color c = marker.type == StrikeType.MORTAR ? HUD_ACCENT : HUD_DANGER;
            float s = marker.type == StrikeType.MORTAR ? 24f : 36f;
            // The four arms leave an 8-unit gap around the centre. Mortar arms reach 24 units and
            // airstrike arms reach 36.
            drawLine(x - s, y, x - 8f, y, 3f, new Color(c.r, c.g, c.b, pulse));
            drawLine(x + 8f, y, x + s, y, 3f, new Color(c.r, c.g, c.b, pulse));
            drawLine(x, y - s, x, y - 8f, 3f, new Color(c.r, c.g, c.b, pulse));
            drawLine(x, y + 8f, x, y + s, 3f, new Color(c.r, c.g, c.b, pulse));
            // The label disappears in the last 0.2 seconds before impact.
            if (marker.delay > 0.2f) {
                fontSmall.setColor(c);
                // The string concatenation binds only to the airstrike branch of the conditional,
                // so mortar markers show a plain label and airstrikes show a countdown.
                drawCentered(fontSmall, marker.type == StrikeType.MORTAR ? "迫击炮" : "空袭 " + fmt2(marker.delay), x, y + s + 20f);
            }
        }
        for (EffectParticle particle : effectParticles) {
            if (!projectToScreen(particle.position, projectedEffectPosition)) {
                continue;
            }
            // Particle alpha scales with remaining life. Size shrinks from 1.15 to 0.7 of its base
            // as the particle fades.
            float t = MathUtils.clamp(particle.life / particle.maxLife, 0f, 1f) * particle.alpha;
            batch.setColor(particle.color.r, particle.color.g, particle.color.b, t);
            float scale = MathUtils.lerp(0.7f, 1.15f, t);
            float width = particle.width * scale;
            float height = particle.height * scale;
            float x = projectedEffectPosition.x / uiScale;
            float y = projectedEffectPosition.y / uiScale;
            // The origin is the quad centre, so rotation, in degrees, spins the particle in place.
            batch.draw(pixel, x - width * 0.5f, y - height * 0.5f,
                    width * 0.5f, height * 0.5f, width, height,
                    1f, 1f, particle.rotation, 0, 0, 1, 1, false, false);
        }
        // Reset the tint so later batch draws are not coloured by the last effect.
        batch.setColor(Color.WHITE);
    }

    private void drawObjectiveMarker(StoryCatalog.Objective objective, float x, float y) {
        // The size pulses by ±5%.
        float pulse = 1f + MathUtils.sin(survivalTime * 4f) * 0.05f;
        if (objective.type == StoryCatalog.ObjectiveType.DEFEAT_BOSS) {
            Color c = new Color(HUD_DANGER.r, HUD_DANGER.g, HUD_DANGER.b, 0.88f);
            float outer = 25f * pulse;
            for (int i = 0; i < 4; i++) {
                // Four 48-degree arcs start at 20, 110, 200 and 290 degrees, leaving 42-degree
                // gaps.
                float start = i * 90f + 20f;
                Vector2 a = new Vector2(outer, 0f).setAngleDeg(start);
                Vector2 b = new Vector2(outer, 0f).setAngleDeg(start + 48f);
                drawLine(x + a.x, y + a.y, x + b.x, y + b.y, 3f, c);
            }
            drawLine(x - 9f, y, x + 9f, y, 2f, c);
            drawLine(x, y - 9f, x, y + 9f, 2f, c);
            return;
        }
        if (objective.type == StoryCatalog.ObjectiveType.DEFEND
                || objective.type == StoryCatalog.ObjectiveType.ACTIVATE) {
            Color c = new Color(HUD_ACCENT.r, HUD_ACCENT.g, HUD_ACCENT.b, 0.82f);
            float radius = 22f * pulse;
            for (int i = 0; i < 8; i++) {
                // Eight 25-degree dashes are separated by 20-degree gaps.
                float start = i * 45f + 5f;
                Vector2 a = new Vector2(radius, 0f).setAngleDeg(start);
                Vector2 b = new Vector2(radius, 0f).setAngleDeg(start + 25f);
                drawLine(x + a.x, y + a.y, x + b.x, y + b.y, 2.4f, c);
            }
            return;
        }
        Color c = new Color(HUD_SELECT.r, HUD_SELECT.g, HUD_SELECT.b, 0.78f);
        float size = 20f * pulse;
        float left = x - size;
        float top = y + size;
        float right = x + size;
        float bottom = y - size;
        float arm = 9f;

        drawLine(left, top, left + arm, top, 2.2f, c);
        drawLine(left, top, left, top - arm, 2.2f, c);
        drawLine(right, top, right - arm, top, 2.2f, c);
        drawLine(right, top, right, top - arm, 2.2f, c);
        drawLine(left, bottom, left + arm, bottom, 2.2f, c);
        drawLine(right, bottom, right - arm, bottom, 2.2f, c);
        drawLine(x, top + 3f, x, top + 16f, 2f, c);
        float distance = player.position.dst(objective.worldX, objective.worldY);
        // Within 3 units the distance label is hidden. Beyond that it shows the distance rounded
        // to whole units.
        if (distance > 3f) {
            fontSmall.setColor(c);
            drawCentered(fontSmall, Math.round(distance) + "m", x, top + 32f);
        }
    }

    private void drawRewardClaimGuidance(Pickup reward) {
        if (reward == null) return;
        projectedEffectPosition.set(to3D(reward.position, 0.22f));
        // This projects without the visibility check the other markers use, so a pending reward
        // always gets a marker. clampToSafeViewport then picks an in-world ring or an edge arrow.
        camera.project(projectedEffectPosition, 0f, 0f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        float screenX = projectedEffectPosition.x / uiScale;
        float screenY = projectedEffectPosition.y / uiScale;
        // For example, uiWidth 1380 gives 486 and uiWidth 500 gives 441.
        float panelWidth = Math.min(486f, uiWidth - 58f - 1f);
        CampaignRewardGuidance.ScreenMarker marker = CampaignRewardGuidance.clampToSafeViewport(
                screenX, screenY, uiWidth, 628f, 58f, 58f,
                170f, 58f, panelWidth, 154f);
        int edge = marker.edge ? 1 : 0;
        int remaining = storyRewardClaim.remaining();
        // Log only when the target state or the remaining count changes.
        if (edge != storyRewardGuidanceLastState || remaining != storyRewardGuidanceLastRemaining) {
            storyRewardGuidanceLastState = edge;
            storyRewardGuidanceLastRemaining = remaining;
            // Chapter and objective indices are zero-based, so they are logged one-based.
            logInfo("Campaign reward guidance: chapter=" + (storyChapterIndex + 1)
                    + ", objective=" + (storyObjectiveIndex + 1)
                    + ", target=" + (marker.edge ? "EDGE" : "WORLD")
                    + ", remaining=" + remaining
                    + ", formal=" + campaignTelemetry.isFormal());
        }
        float pulse = 1f + MathUtils.sin(survivalTime * 6f) * 0.12f;
        Color green = new Color(HUD_GOOD.r, HUD_GOOD.g, HUD_GOOD.b, 0.96f);
        String label = "补给 " + storyRewardClaim.collected() + "/" + storyRewardClaim.total();
        if (!marker.edge) {
            drawRing(new Vector2(marker.x, marker.y), 22f * pulse, 4f, green);
            drawLine(marker.x - 9f, marker.y, marker.x + 9f, marker.y, 3f, green);
            drawLine(marker.x, marker.y - 9f, marker.x, marker.y + 9f, 3f, green);
            fontSmall.setColor(green);
            drawCentered(fontSmall, label, marker.x, marker.y + 40f);
            return;
        }
        Vector2 direction = new Vector2(marker.directionX, marker.directionY);
        Vector2 side = new Vector2(-direction.y, direction.x);
        float tipX = marker.x;
        float tipY = marker.y;
        // The arrow tip sits at the marker, with its base 24 units back along the direction. The
        // two arms spread 11 units to each side of the base.
        float baseX = tipX - direction.x * 24f;
        float baseY = tipY - direction.y * 24f;
        drawLine(baseX + side.x * 11f, baseY + side.y * 11f, tipX, tipY, 5f, green);
        drawLine(baseX - side.x * 11f, baseY - side.y * 11f, tipX, tipY, 5f, green);
        drawRing(new Vector2(baseX, baseY), 11f * pulse, 3f, green);
        fontSmall.setColor(green);
        // The label sits behind the arrow, away from the screen edge it points at.
        drawCentered(fontSmall, label, tipX - direction.x * 62f, tipY - direction.y * 42f + 8f);
    }

    private void drawBossStageCue(Zombie boss, float x, float y) {
        float pulse = 1f + MathUtils.sin(survivalTime * 5f) * 0.08f;
        Color accent = new Color(boss.bossAccent.r, boss.bossAccent.g, boss.bossAccent.b,
                boss.weakPointTimer > 0f ? 0.92f : 0.48f);
        // Each boss stage adds a ring: 22, 31, 40 and so on, all scaled by the pulse.
        for (int i = 0; i < boss.bossStage; i++) {
            drawRing(new Vector2(x, y), (22f + i * 9f) * pulse, 2.2f, accent);
        }
        // For example, stage 2 gives a glyph half-size of 40 before the pulse.
        float size = (28f + boss.bossStage * 6f) * pulse;
        switch (boss.bossArchetype) {
            case 0 -> {
                for (int i = -2; i <= 2; i++) {
                    drawLine(x - size, y + i * 5f, x + size, y + i * 5f, 1.5f, accent);
                }
            }
            case 1 -> {
                drawLine(x, y, x, y + size, 2.4f, accent);
                drawLine(x, y, x + size * 0.72f, y - size * 0.36f, 2.4f, accent);
            }
            case 2 -> {
                drawLine(x - size, y - 12f, x + size, y - 12f, 2.6f, accent);
                drawLine(x - size, y + 12f, x + size, y + 12f, 2.6f, accent);
            }
            case 3 -> {
                drawLine(x - size, y, x + size, y, 2.2f, accent);
                drawLine(x, y - size, x, y + size, 2.2f, accent);
            }
            // Any archetype other than 0 to 3 uses this two-bar glyph.
            default -> {
                float offset = size * 0.55f;
                drawLine(x - offset, y - size, x - offset, y + size, 2.5f, accent);
                drawLine(x + offset, y - size, x + offset, y + size, 2.5f, accent);
            }
        }
    }

}
