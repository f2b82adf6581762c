package com.fenlavia.zombiesurvivor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** fireBullet and updateBullets: the SMG fires at its cadence, spends ammo and hits a zombie. */
public class WeaponTest {
    private static GameSession session;

    @BeforeClass
    public static void start() throws Exception {
        session = new GameSession("ZOMBIE_REVIEW_VFX", "BLOOD", "ZOMBIE_RENDER_FEATURES", "none");
    }

    @AfterClass
    public static void stop() throws Exception {
        session.close();
    }

    @Test
    public void smgFiresSpendsAmmoAndHitsAZombie() throws Exception {
        // The developer panel's full supply unlocks every weapon; the drawer then offers the SMG.
        session.onGame(() -> session.input().keyDown(Keys.F1));
        session.tap("debugSupplyButton");
        session.onGame(() -> session.input().keyDown(Keys.F1));
        session.tap("weaponDrawerToggleButton");
        session.tap("smgButton");
        Object player = session.get("player");
        Object smg = session.onGame(() -> session.get("currentWeapon"));
        assertEquals("SMG", smg.toString());
        int index = ((Enum<?>) smg).ordinal();
        int full = session.<int[]>get(player, "ammo")[index];
        assertTrue(session.framesUntil(600, () -> session.<Array<?>>get("zombies").size > 0));
        Object zombie = session.onGame(() -> session.<Array<?>>get("zombies").first());
        float maxHealth = session.get(zombie, "maxHealth");

        // Fire for exactly 60 frames (1 s) at the zombie: one round per 0.075 s trigger.
        aimAt(zombie);
        session.frames(60);
        int spent = full - session.onGame(() -> session.<int[]>get(player, "ammo")[index]);
        assertTrue("spent " + spent, spent >= 11 && spent <= 13);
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
        assertTrue(session.<int[]>get(player, "ammo")[index] < full - spent);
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
