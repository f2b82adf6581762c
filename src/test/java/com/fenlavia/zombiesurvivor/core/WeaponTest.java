package com.fenlavia.zombiesurvivor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * fireBullet and updateBullets: each kind of weapon fires its own way, and the SMG fires at its
 * cadence, spends ammo and hits a zombie. The tests run by name, so the single shots go first,
 * from the spawn, with open ground to the north.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeaponTest {
    private static GameSession session;
    private static Object player;

    @BeforeClass
    public static void start() throws Exception {
        session = new GameSession("ZOMBIE_REVIEW_VFX", "BLOOD", "ZOMBIE_RENDER_FEATURES", "none");
        player = session.get("player");
        // The developer panel's full supply unlocks every weapon; the drawer then offers them.
        session.onGame(() -> session.input().keyDown(Keys.F1));
        session.tap("debugSupplyButton");
        session.onGame(() -> session.input().keyDown(Keys.F1));
    }

    @AfterClass
    public static void stop() throws Exception {
        session.close();
    }

    private static void equip(String button) throws Exception {
        session.tap("weaponDrawerToggleButton");
        session.tap(button);
    }

    /** Ammo of each weapon, and the live bullets fired by each, after one trigger pull. */
    private static int[][] pullTrigger(Vector2 aim) throws Exception {
        // Half a second lets the last weapon's cooldown run out.
        session.frames(30);
        session.stick(false, 2, aim);
        session.release(2);
        return session.onGame(() -> {
            int[] shots = new int[7];
            for (Object b : session.<Array<?>>get("bullets")) {
                shots[session.<Enum<?>>get(b, "sourceWeapon").ordinal()]++;
            }
            return new int[][] {session.<int[]>get(player, "ammo").clone(), shots};
        });
    }

    @Test
    public void firesAsItsKindRequires() throws Exception {
        Vector2 north = new Vector2(0f, 40f);
        // The pistol never runs dry.
        int[][] after = pullTrigger(north);
        assertEquals(-1, after[0][0]);
        assertEquals(1, after[1][0]);
        // The shotgun fans three pellets for one round.
        equip("shotgunButton");
        int shells = session.<int[]>get(player, "ammo")[2];
        after = pullTrigger(north);
        assertEquals(shells - 1, after[0][2]);
        assertEquals(3, after[1][2]);
        // A full magazine is maxAmmo rounds: 1.05 damage * 3 pellets * 80.
        assertEquals(252f, GameBalance.weapon(GameBalance.WeaponId.SHOTGUN).fullMagazineDamage(), 0.01f);
        // The laser is a beam: a round spent, no projectile.
        equip("laserButton");
        int cells = session.<int[]>get(player, "ammo")[4];
        int beams = session.onGame(() -> session.<Array<?>>get("beamEffects").size);
        after = pullTrigger(north);
        assertEquals(cells - 1, after[0][4]);
        assertEquals(0, after[1][4]);
        assertEquals(beams + 1, (int) session.onGame(() -> session.<Array<?>>get("beamEffects").size));
        // A rocket bursts where it strikes a wall.
        Vector2 wall = session.onGame(() -> {
            Vector2 at = session.get(player, "position");
            Vector2 nearest = null;
            for (Rectangle r : session.<Array<Rectangle>>get("collisionRects")) {
                Vector2 centre = r.getCenter(new Vector2());
                if (nearest == null || centre.dst(at) < nearest.dst(at)) nearest = centre;
            }
            return nearest;
        });
        equip("rocketButton");
        pullTrigger(new Vector2(wall).sub(session.<Vector2>get(player, "position")).nor().scl(40f));
        assertTrue(session.framesUntil(60, () -> {
            for (Object pulse : session.<Array<?>>get("impactPulses")) {
                Vector3 at = session.get(pulse, "position");
                if (wall.dst(at.x, -at.z) < 1.2f) return true;
            }
            return false;
        }));
    }

    @Test
    public void smgFiresSpendsAmmoAndHitsAZombie() throws Exception {
        equip("smgButton");
        Object smg = session.onGame(() -> session.get("currentWeapon"));
        assertEquals("SMG", smg.toString());
        int index = ((Enum<?>) smg).ordinal();
        assertTrue(session.framesUntil(600, () -> session.<Array<?>>get("zombies").size > 0));
        Object zombie = session.onGame(() -> session.<Array<?>>get("zombies").first());
        float maxHealth = session.get(zombie, "maxHealth");

        // Fire at the zombie for a second of game time, once the last shot's cooldown has run out:
        // one round per 0.075 s trigger, which 1/60 s steps stretch to 5 frames.
        session.frames(30);
        aimAt(zombie);
        float[] start = ammoAndClock(index);
        session.frames(60);
        float[] end = ammoAndClock(index);
        float seconds = end[1] - start[1];
        float spent = start[0] - end[0];
        assertTrue("spent " + spent + " in " + seconds, spent >= seconds * 12f - 1f && spent <= seconds / 0.075f + 1f);
        // Walk toward the zombie while firing until a bullet has hurt it.
        boolean hit = false;
        for (int i = 0; i < 60 && !hit; i++) {
            aimAt(zombie);
            hit = session.onGame(() -> !session.<Array<Object>>get("zombies").contains(zombie, true)
                    || session.<Float>get(zombie, "health") < maxHealth);
            session.frames(4);
        }
        session.release(1);
        session.release(2);
        assertTrue(hit);
        assertTrue(session.<int[]>get(player, "ammo")[index] < end[0]);
    }

    private static float[] ammoAndClock(int weapon) throws Exception {
        return session.onGame(() -> new float[] {
            session.<int[]>get(player, "ammo")[weapon], session.<Float>get("survivalTime")});
    }

    /** Holds the aim stick toward the zombie, and the move stick too while it is far. */
    private void aimAt(Object zombie) throws Exception {
        Vector2 toward = session.onGame(() -> new Vector2(session.<Vector2>get(zombie, "position"))
                .sub(session.<Vector2>get(session.get("player"), "position")));
        boolean far = toward.len() > 5f;
        toward.nor().scl(40f);
        // A touch on a side already held only drags that side's stick.
        session.stick(false, 2, toward);
        if (far) session.stick(true, 1, toward);
        else session.release(1);
    }
}
