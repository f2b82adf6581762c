package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneAsset;

public class ZombieSiegeGame extends ApplicationAdapter {

    /**
     * The Vector2 fields are final, so they must be updated in place with set rather than
     * replaced.
     */
    private static class Grenade {
        private final Vector2 position = new Vector2();
        private final Vector2 velocity = new Vector2();
        private float height;
        private float verticalVelocity;
        private float rotation;
        private float fuse;
        private Scene scene;
    }

    private enum GameMode {
        SURVIVAL,
        STORY
    }

    private static class FlameHazard {
        private final Vector2 position = new Vector2();
        private float life;
        private float delay;
        private boolean damagedPlayer;
        /**
         * Each hazard gets its own Color instance, so tinting or fading one leaves the others
         * unchanged.
         */
        private final Color color = new Color(Color.valueOf("ff6622ff"));
    }

    private enum ExplosionKind {
        GRENADE,
        ROCKET,
        BARREL,
        MORTAR,
        AIRSTRIKE,
        BOSS
    }

    private enum EnemyState {
        SPAWNING,
        IDLE,
        TURNING,
        MOVING,
        ATTACKING,
        STAGGERED,
        BOSS_WINDUP,
        BOSS_RECOVER,
        VAMPIRE_VANISH,
        VAMPIRE_APPEAR
    }

    private enum EnemyKind {
        ZOMBIE,
        RUNNER,
        MUMMY,
        VAMPIRE,
        DEVIL,
        OVERSEER
    }

    private static class EffectParticle {
        private final Vector3 position = new Vector3();
        private final Vector3 velocity = new Vector3();
        private final Color color = new Color(Color.WHITE);
        private float width;
        private float height;
        private float alpha;
        private float life;
        private float maxLife;
        private float drag;
        private float rotation;
        private float angularVelocity;
    }

    private enum DestructibleType {
        /**
         * With 1 health, a single hit of 1 or more damage brings a barrel to zero, while a
         * barricade needs 80.
         */
        BARREL(1f, 0.68f, 0.68f),
        BARRICADE(80f, 1.16f, 0.74f);

        final float health;
        final float width;
        final float depth;

        DestructibleType(float health, float width, float depth) {
            this.health = health;
            this.width = width;
            this.depth = depth;
        }
    }

    private static class Destructible {
        /**
         * Bounds are kept apart from position, so moving one does not update the other.
         */
        private final Vector2 position = new Vector2();
        private final Rectangle bounds = new Rectangle();
        private DestructibleType type;
        private float health;
        private Scene scene;
        private float rotation;
        private float hitFlash;
        private GameAudio.Surface impactSurface;
        private boolean playerPlaced;
    }

    private enum BulletType {
        SLUG("SLUG", 0.10f, 0.960f, 0.480f, 0.028f, 7.0f, 0.130f, 0.520f,
            Color.valueOf("ffd37aff"), 0.060f, 0f),
        PLASMA("PLASMA", 0.130f, 1.080f, 0.540f, 0.024f, 10.0f, 0.180f, 0.660f,
            Color.valueOf("77e6ffff"), 0.100f, 0f),
        /**
         * ROCKET is the only type with a nonzero explosiveRadius; SLUG and PLASMA pass 0f.
         */
        ROCKET("ROCKET", 0.200f, 1.350f, 0.560f, 0.018f, 13.0f, 0.240f, 0.820f,
            Color.valueOf("ff9d4dff"), 0.240f, 3.4f);

        /**
         * This is the only non-final field here, and the constructor leaves it null. Every bullet
         * of the type shares the one value.
         */
        SceneAsset asset;
        final String label;
        final float hitRadius;
        final float scale;
        final float height;
        final float trailInterval;
        final float trailSize;
        final float trailLife;
        final float trailAlpha;
        final Color trailColor;
        final float staggerBonus;
        final float explosiveRadius;

        /**
         * Arguments are positional and nearly all floats, so any new constant must keep this exact
         * order; a swapped pair still compiles.
         */
        BulletType(String label, float hitRadius, float scale, float height,
            float trailInterval, float trailSize, float trailLife, float trailAlpha,
            Color trailColor, float staggerBonus, float explosiveRadius) {
            this.label = label;
            this.hitRadius = hitRadius;
            this.scale = scale;
            this.height = height;
            this.trailInterval = trailInterval;
            this.trailSize = trailSize;
            this.trailLife = trailLife;
            this.trailAlpha = trailAlpha;
            // Copied so the constant owns its colour; callers can change the passed Color without
            // affecting the type, but changing this field affects every bullet of the type.
            this.trailColor = new Color(trailColor);
            this.staggerBonus = staggerBonus;
            this.explosiveRadius = explosiveRadius;
        }
    }

    private static class Bullet {
        private final Vector2 position = new Vector2();
        private final Vector2 velocity = new Vector2();
        private BulletType type;
        private GameBalance.WeaponId sourceWeapon;
        private float damage;
        private float life;
        private float height;
        private float trailTimer;
        /**
         * Each bullet owns its effect colour, separate from the type's shared trailColor.
         */
        private final Color effectColor = new Color(Color.valueOf("ff6622ff"));
        private Scene scene;
        private boolean isBossBullet;
    }

    private static class BloodStain {
        private final Vector2 position = new Vector2();
        private float size;
        private float rotation;
        private float life;
        private float maxLife;
        private ModelInstance instance;
        private Scene scene;
        private float aspect;
    }

    private static class BeamEffect {
        private final Vector3 start = new Vector3();
        private final Vector3 end = new Vector3();
        private final Color color = new Color(Color.WHITE);
        private float width;
        private float life;
        private float maxLife;
    }

    private static class ArrivalCue {
        private final Vector2 position = new Vector2();
        private float warningSeconds;
        private float startedAt;
        private long arrivalId;
        private boolean openGround;
    }
}
