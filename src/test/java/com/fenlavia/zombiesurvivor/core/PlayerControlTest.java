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

    /** Moves the stick for the given frames; returns the distance covered per second. */
    private Vector2 velocity(Vector2 offset, int frames) throws Exception {
        // Position and game clock are read at the very touch and release, between two frames.
        float[] start = session.onGame(() -> {
            session.touchStick(true, 1, offset);
            Vector2 p = session.get(player, "position");
            return new float[] {p.x, p.y, session.<Float>get("survivalTime")};
        });
        session.frames(frames);
        return session.onGame(() -> {
            session.input().touchUp(0, 0, 1, 0);
            float seconds = session.<Float>get("survivalTime") - start[2];
            return new Vector2(session.<Vector2>get(player, "position")).sub(start[0], start[1]).scl(1f / seconds);
        });
    }

    @Test
    public void moveStickRunsOrWalksByHowFarItIsPushed() throws Exception {
        // A full push runs at 4.6 units/s, a light one walks at 2.55.
        Vector2 run = velocity(new Vector2(72f, 0f), 30);
        assertEquals(4.6f, run.x, 0.01f);
        assertEquals(0f, run.y, 0.01f);
        Vector2 walk = velocity(new Vector2(-30f, 0f), 30);
        assertEquals(-2.55f, walk.x, 0.01f);
        Vector2 stopped = position();
        session.frames(5);
        assertEquals(stopped, position());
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
                float distance = r.getCenter(new Vector2()).dst(at);
                if (nearest == null || distance < nearest.getCenter(new Vector2()).dst(at)) nearest = r;
            }
            return nearest;
        });
        Vector2 centre = wall.getCenter(new Vector2());
        Vector2 at = position();
        session.stick(true, 1, new Vector2(Math.signum(centre.x - at.x) * 30f, 0f));
        assertTrue(session.framesUntil(600,
                () -> Math.abs(session.<Vector2>get(player, "position").x - centre.x) < 0.06f));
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
