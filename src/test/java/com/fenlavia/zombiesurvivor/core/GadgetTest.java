package com.fenlavia.zombiesurvivor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * throwGrenade and updateGrenades; deploySentryTurret, deployTurret, updateSentryTurrets,
 * damageTurret and removeTurret, each through its HUD button.
 */
public class GadgetTest {
    private static GameSession session;
    private static Object player;

    @BeforeClass
    public static void start() throws Exception {
        session = new GameSession("ZOMBIE_REVIEW_VFX", "BLOOD", "ZOMBIE_RENDER_FEATURES", "none");
        player = session.get("player");
    }

    @AfterClass
    public static void stop() throws Exception {
        session.close();
    }

    /** A fresh survival run from the pause menu, then the developer panel's full supply. */
    private static void restartWithSupply() throws Exception {
        session.tap("pauseButton");
        session.tap("pauseRestartButton");
        session.onGame(() -> session.input().keyDown(Keys.F1));
        session.tap("debugSupplyButton");
    }

    private static Vector2 position(Object owner) throws Exception {
        return session.onGame(() -> new Vector2(session.<Vector2>get(owner, "position")));
    }

    @Test
    public void grenadeFliesAndExplodesWhereItLands() throws Exception {
        restartWithSupply();
        Vector2 thrower = position(player);
        session.tap("grenadeButton");
        Array<?> grenades = session.get("grenades");
        assertEquals(1, (int) session.onGame(() -> grenades.size));
        Object grenade = grenades.first();
        float peak = 0f;
        Vector2 last = null;
        while (session.onGame(() -> grenades.size) == 1) {
            peak = Math.max(peak, session.<Float>get(grenade, "height"));
            last = position(grenade);
        }
        // Thrown up from hand height, then well ahead (north) of the thrower.
        assertTrue("peak " + peak, peak > 1.3f);
        assertTrue("flew to " + last, last.y - thrower.y > 3f);
        Vector3 blast = new Vector3(last.x, 0f, -last.y);
        boolean pulse = false;
        for (Object p : session.<Array<?>>get("impactPulses")) {
            pulse |= session.<Vector3>get(p, "position").dst(blast.x, session.<Vector3>get(p, "position").y, blast.z) < 0.3f;
        }
        assertTrue(pulse);
    }

    @Test
    public void sentryTurretShootsAndIsDestroyed() throws Exception {
        turretJob("turretButton", "MACHINE_GUN");
    }

    @Test
    public void mortarTurretShootsAndIsDestroyed() throws Exception {
        turretJob("mortarButton", "MORTAR");
    }

    @Test
    public void rocketTurretShootsAndIsDestroyed() throws Exception {
        turretJob("rocketTurretButton", "ROCKETS");
    }

    private void turretJob(String button, String type) throws Exception {
        restartWithSupply();
        // A tap on the aim side clears the stick, so facing follows the walk below.
        session.stick(false, 2, new Vector2());
        session.release(2);
        assertTrue(session.framesUntil(600, () -> session.<Array<?>>get("zombies").size > 0));
        Object zombie = session.onGame(() -> session.<Array<?>>get("zombies").first());
        for (int i = 0; i < 300 && position(zombie).dst(position(player)) > 9f; i++) {
            session.stick(true, 1, position(zombie).sub(position(player)).nor().scl(72f));
        }
        session.release(1);

        Array<Object> turrets = session.get("sentryTurrets");
        session.tap(button);
        assertEquals(1, (int) session.onGame(() -> turrets.size));
        Object turret = turrets.first();
        assertEquals(type, session.get(turret, "type").toString());
        assertEquals(1.3f, position(turret).dst(position(player)), 0.8f);
        int ammo = session.get(turret, "ammo");
        Object kind = session.get(turret, "type");
        float min = session.get(kind, "minRange");
        float max = session.get(kind, "maxRange");
        boolean fired = false;
        for (int i = 0; i < 900 && !fired; i++) {
            fired = session.onGame(() -> {
                if (session.<Integer>get(turret, "ammo") == ammo) return false;
                // It fired this frame: an enemy stood inside its range band.
                for (Object z : session.<Array<?>>get("zombies")) {
                    float d = session.<Vector2>get(z, "position").dst(session.<Vector2>get(turret, "position"));
                    if (d >= min - 0.2f && d <= max + 0.2f) return true;
                }
                throw new AssertionError("fired with no enemy in range");
            });
        }
        assertTrue(fired);

        // Grenades thrown from about 5 units, where they come down, until it breaks; the supply
        // keeps the thrower alive.
        Vector2 away = position(player).sub(position(turret)).nor();
        session.stick(true, 1, new Vector2(away).scl(72f));
        session.frames(50);
        session.release(1);
        session.stick(false, 2, position(turret).sub(position(player)).nor().scl(40f));
        session.release(2);
        for (int i = 0; i < 100 && session.onGame(() -> turrets.contains(turret, true)); i++) {
            session.tap("grenadeButton");
            session.tap("debugSupplyButton");
        }
        assertTrue(session.framesUntil(120, () -> !turrets.contains(turret, true)));
        assertTrue(session.<Float>get(turret, "health") <= 0f);
    }
}
