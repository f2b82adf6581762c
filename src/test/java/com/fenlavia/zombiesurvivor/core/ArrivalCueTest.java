package com.fenlavia.zombiesurvivor.core;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** drawCampaignArrivalCues: a warned arrival is marked on screen where the enemy will appear. */
public class ArrivalCueTest {
    private static GameSession session;

    @BeforeClass
    public static void start() throws Exception {
        session = new GameSession("ZOMBIE_REVIEW_CHAPTER", "1", "ZOMBIE_RENDER_FEATURES", "none");
    }

    @AfterClass
    public static void stop() throws Exception {
        session.close();
    }

    @Test
    public void warnedArrivalIsDrawn() throws Exception {
        // Each frame is kept until the first cue shows; then the square around the spot where the
        // enemy will appear is compared with the frame before.
        AtomicReference<byte[]> before = new AtomicReference<>();
        AtomicReference<byte[]> with = new AtomicReference<>();
        int[] spot = new int[2];
        session.afterFrame = () -> {
            if (with.get() != null) return;
            byte[] frame = ScreenUtils.getFrameBufferPixels(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), false);
            Array<?> cues = session.get("arrivalCues");
            if (cues.size == 0) {
                before.set(frame);
                return;
            }
            Vector2 p = session.get(cues.first(), "position");
            Vector3 at = new Vector3(p.x, 0.08f, -p.y);
            session.<PerspectiveCamera>get("camera").project(at, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            spot[0] = Math.round(at.x);
            spot[1] = Math.round(at.y);
            with.set(frame);
        };
        assertTrue(session.framesUntil(600, () -> with.get() != null));
        int width = session.onGame(() -> Gdx.graphics.getWidth());
        int height = session.onGame(() -> Gdx.graphics.getHeight());
        int reach = Math.round(36f * session.uiScale());
        int cuePixels = 0;
        for (int y = Math.max(0, spot[1] - reach); y <= Math.min(height - 1, spot[1] + reach); y++) {
            for (int x = Math.max(0, spot[0] - reach); x <= Math.min(width - 1, spot[0] + reach); x++) {
                int i = (y * width + x) * 4;
                int r = with.get()[i] & 255, g = with.get()[i + 1] & 255, b = with.get()[i + 2] & 255;
                int change = Math.abs(r - (before.get()[i] & 255)) + Math.abs(g - (before.get()[i + 1] & 255))
                        + Math.abs(b - (before.get()[i + 2] & 255));
                // Pixels the cue turned toward its red or amber, far redder than blue.
                if (change > 60 && r - b > 60) cuePixels++;
            }
        }
        assertTrue("cue pixels " + cuePixels, cuePixels >= 12);
    }
}
