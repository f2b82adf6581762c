package com.fenlavia.zombiesurvivor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** updatePlayer: the move stick walks or runs the player into the walls; the aim stick turns it. */
public class PlayerControlTest {
    private static GameSession session;
    private static Object player;

    @BeforeClass
    public static void start() throws Exception {
        // A review run skips the menu into survival with a fixed 1/60 s step.
        session = new GameSession("ZOMBIE_REVIEW_VFX", "BLOOD", "ZOMBIE_RENDER_FEATURES", "none");
        player = session.get("player");
    }

    @AfterClass
    public static void stop() throws Exception {
        session.close();
    }

    private Vector2 position() throws Exception {
        return session.onGame(() -> new Vector2(session.<Vector2>get(player, "position")));
    }

    @Test
    public void moveStickRunsOrWalksByHowFarItIsPushed() throws Exception {
        Vector2 before = position();
        session.stick(true, 1, new Vector2(72f, 0f));
        session.frames(30);
        session.release(1);
        Vector2 run = position();
        // Half a second at the run speed of 4.6 units/s, give or take a frame.
        assertEquals(2.3f, run.x - before.x, 0.1f);
        assertEquals(before.y, run.y, 0.01f);

        session.stick(true, 1, new Vector2(-30f, 0f));
        session.frames(30);
        session.release(1);
        Vector2 walk = position();
        assertEquals(-1.275f, walk.x - run.x, 0.06f);
        session.frames(5);
        assertEquals(walk, position());
    }

    @Test
    public void aimStickTurnsThePlayer() throws Exception {
        session.stick(false, 2, new Vector2(0f, -40f));
        session.frames(2);
        float facing = session.onGame(() -> session.<Float>get(player, "facingAngle"));
        session.release(2);
        assertEquals(270f, facing, 0.5f);
    }

    @Test
    public void playerStopsAtAWall() throws Exception {
        // The wall nearest the player: line up with its middle, then walk straight at it.
        Rectangle wall = session.onGame(() -> {
            Vector2 at = session.get(player, "position");
            Rectangle nearest = null;
            for (Rectangle r : session.<Array<Rectangle>>get("collisionRects")) {
                if (nearest == null || r.getCenter(new Vector2()).dst(at) < nearest.getCenter(new Vector2()).dst(at)) nearest = r;
            }
            return nearest;
        });
        Vector2 centre = wall.getCenter(new Vector2());
        Vector2 at = position();
        session.stick(true, 1, new Vector2(Math.signum(centre.x - at.x) * 30f, 0f));
        assertTrue(session.framesUntil(600, () -> Math.abs(session.<Vector2>get(player, "position").x - centre.x) < 0.06f));
        session.release(1);
        float toward = Math.signum(centre.y - position().y);
        session.stick(true, 1, new Vector2(0f, toward * 72f));
        session.frames(240);
        Vector2 stopped = position();
        session.frames(10);
        Vector2 still = position();
        session.release(1);
        assertEquals(stopped.y, still.y, 0.001f);
        float face = toward > 0 ? wall.y : wall.y + wall.height;
        // Flush against the face: the player's half size of 0.38 from it, never inside.
        assertEquals(0.38f, Math.abs(face - still.y), 0.02f);
        assertFalse(wall.contains(still));
    }
}
