package com.fenlavia.zombiesurvivor.core;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import net.mgsx.gltf.scene3d.scene.Scene;

public class ZombieSiegeGame extends ApplicationAdapter {
    private static final Color HUD_ACCENT = Color.valueOf("d6aa42ff");
    private static final Color HUD_GOOD = Color.valueOf("62c77aff");
    private static final Color HUD_SELECT = Color.valueOf("44d7e8ff");

    private enum PickupType {
        HEALTH,
        AMMO,
        BARREL_KIT,
        WALL_KIT,
        WEAPON_CACHE,
        GADGET_CACHE,
        SALVAGE_CACHE
    }

    private enum ExplosionKind {
        GRENADE,
        ROCKET,
        BARREL,
        MORTAR,
        AIRSTRIKE,
        BOSS
    }

    private static class Bullet {
        private final Vector2 position = new Vector2();
        private final Vector2 velocity = new Vector2();
        private float damage;
        private boolean isBossBullet;
        private BulletType type;
        private float height;
        private float trailTimer;
        private float life;
        private Scene scene;
        private GameBalance.WeaponId sourceWeapon;
        /**
         * Each bullet holds its own Color instance, so changing one bullet's effectColor does not
         * affect others or the parsed constant.
         */
        private final Color effectColor = new Color(Color.valueOf("ff6622ff"));
    }

    /**
     * Ground-plane directions map to 3D as (x, -y), matching to3D, so every velocity below negates
     * y into z.
     */
    private void spawnMuzzleFlash(Vector3 origin, Vector2 direction, WeaponType type) {
        addEffect(origin, new Vector3(0f, 0.2f, 0f), type.flashColor, type.flashSize, type.flashLife, 0.85f, 6f);
        float angle = direction.angleDeg();
        float coreWidth = type == WeaponType.SHOTGUN ? 34f : (type == WeaponType.RIFLE || type == WeaponType.LASER ? 30f : 22f);
        float coreHeight = type == WeaponType.SHOTGUN ? 7f : 5f;
        // The floors of 0.06 and 0.05 keep the bright core and cross flash visible for weapons
        // whose flashLife is shorter.
        addEffectShape(origin, new Vector3(direction.x * 0.5f, 0.08f, -direction.y * 0.5f), Color.valueOf("fff4d6ff"),
            coreWidth, coreHeight, angle, 0f, Math.max(0.06f, type.flashLife), 0.96f, 9f);
        addEffectShape(origin, new Vector3(0f, 0.05f, 0f), type.flashColor,
            type == WeaponType.SHOTGUN ? 18f : 12f, 3f, angle + 90f, 0f, Math.max(0.05f, type.flashLife * 0.85f), 0.84f, 9f);
        for (int i = 0; i < type.sparkCount; i++) {
            Vector2 spread = new Vector2(direction).rotateDeg(MathUtils.random(-18f, 18f)).scl(MathUtils.random(1.8f, 4.2f));
            addEffect(origin, new Vector3(spread.x, MathUtils.random(0.15f, 0.55f), -spread.y), type.sparkColor,
                    MathUtils.random(4f, 8f), MathUtils.random(0.05f, 0.11f), 0.7f, 4f);
        }
    }

    /**
     * Adds at most one trail piece per call and resets the timer to zero, so time beyond
     * trailInterval is dropped rather than carried over.
     */
    private void spawnBulletTrail(Bullet bullet, float deltaTime) {
        bullet.trailTimer += deltaTime;
        if (bullet.trailTimer < bullet.type.trailInterval) {
            return;
        }
        bullet.trailTimer = 0f;
        Vector3 origin = to3D(bullet.position, bullet.height);
        // Maps the 2D velocity to 3D as (x, -y) on the ground plane and reverses it, so trail
        // pieces drift slightly behind the bullet while rising.
        Vector3 velocity = new Vector3(-bullet.velocity.x * 0.04f, 0.04f, bullet.velocity.y * 0.04f);
        float angle = bullet.velocity.angleDeg();
        // The rocket check runs before the weapon checks, so a rocket bullet always gets the
        // rocket trail whatever its sourceWeapon is.
        if (bullet.type == BulletType.ROCKET) {
            addEffectShape(origin, velocity, Color.valueOf("ff9d4dff"), 30f, 7f, angle, 0f, 0.2f, 0.92f, 4f);
            addEffect(origin, new Vector3(velocity.x * 0.35f, 0.16f, velocity.z * 0.35f), Color.valueOf("34363dff"),
                MathUtils.random(11f, 17f), 0.34f, 0.55f, 1.4f);
        } else if (bullet.sourceWeapon == GameBalance.WeaponId.SMG) {
            addEffectShape(origin, velocity, Color.valueOf("ffc45cff"), 6f, 4f, angle, 0f, 0.1f, 0.82f, 7f);
        } else if (bullet.sourceWeapon == GameBalance.WeaponId.SHOTGUN) {
            addEffectShape(origin, velocity, Color.valueOf("ffae64ff"), 10f, 3f, angle, 0f, 0.09f, 0.7f, 7f);
        } else if (bullet.sourceWeapon == GameBalance.WeaponId.RIFLE) {
            addEffectShape(origin, velocity, Color.valueOf("5cc8ffff"), 42f, 2f, angle, 0f, 0.13f, 0.92f, 6f);
        } else if (bullet.sourceWeapon == GameBalance.WeaponId.MINIGUN) {
            addEffectShape(origin, velocity, MathUtils.randomBoolean() ? Color.valueOf("ff7f2aff") : Color.valueOf("ffd05aff"),
                23f, 3f, angle, 0f, 0.1f, 0.88f, 6f);
            addEffect(origin, new Vector3(), Color.valueOf("fff0b5ff"), 3.5f, 0.07f, 0.92f, 8f);
        } else {
            addEffectShape(origin, velocity, Color.valueOf("fff0c2ff"), bullet.sourceWeapon == GameBalance.WeaponId.PISTOL ? 13f : 18f, 2.5f,
                angle, 0f, 0.1f, 0.74f, 7f);
        }
    }

    private void spawnHitEffect(Vector2 position, Vector2 normal, boolean heavy) {
        // A null weapon matches none of the weapon branches, so the default colours, counts and
        // spread apply.
        spawnHitEffect(position, normal, heavy, null);
    }

    private void spawnHitEffect(Vector2 position, Vector2 normal, boolean heavy, GameBalance.WeaponId weapon) {
        Color color = Color.valueOf(heavy ? "ffd166ff" : "ff8f70ff");
        Color highlight = Color.valueOf("fff1d1ff");
        int spawnCount = heavy ? 8 : 4;
        float velocityScale = 1f;
        float spread = 70f;
        if (weapon == GameBalance.WeaponId.RIFLE || weapon == GameBalance.WeaponId.LASER) {
            color = Color.valueOf(weapon == GameBalance.WeaponId.LASER ? "55f4ffff" : "5cc8ffff");
            highlight = Color.valueOf("e8ffffff");
            spawnCount += 4;
            velocityScale = weapon == GameBalance.WeaponId.LASER ? 2.4f : 1.7f;
        } else if (weapon == GameBalance.WeaponId.SHOTGUN) {
            color = Color.valueOf("ff8f47ff");
            spawnCount += 7;
            velocityScale = 1.5f;
            spread = 112f;
        } else if (weapon == GameBalance.WeaponId.MINIGUN || weapon == GameBalance.WeaponId.SMG) {
            color = Color.valueOf("ffb347ff");
            spawnCount += 2;
            velocityScale = 1.8f;
        }
        float ringSize = heavy ? 34f : 22f;
        // A shotgun ring grows by 10, for example a heavy hit becomes 34 + 10 = 44. Only a laser
        // gets the extra 6 in the call below.
        if (weapon == GameBalance.WeaponId.SHOTGUN) ringSize += 10f;
        addImpactPulse(position, heavy ? 1.42f : 1.02f, color, weapon == GameBalance.WeaponId.LASER ? ringSize + 6f : ringSize,
            heavy ? 4f : 3f, weapon == GameBalance.WeaponId.LASER ? 0.24f : 0.18f);
        Vector3 center = to3D(position, heavy ? 1.4f : 1.0f);
        float streakAngle = normal.angleDeg();
        addEffectShape(center, new Vector3(), highlight, heavy ? 28f : 20f, 3f, streakAngle, 0f, 0.1f, 0.98f, 8f);
        addEffectShape(center, new Vector3(), highlight, heavy ? 22f : 16f, 3f, streakAngle + 90f, 0f, 0.1f, 0.92f, 8f);
        for (int i = 0; i < spawnCount; i++) {
            Vector2 spark = new Vector2(normal).rotateDeg(MathUtils.random(-spread, spread)).scl(MathUtils.random(0.08f, 0.18f));
            Vector3 sparkVelocity = new Vector3(spark.x * 10f, MathUtils.random(0.08f, 0.35f), -spark.y * 10f);
            // Turns the 3D velocity back into a ground-plane angle, undoing the z = -y mapping, so
            // each streak points along its own flight direction.
            float sparkAngle = new Vector2(sparkVelocity.x, -sparkVelocity.z).angleDeg();
            // Every fourth spark uses the highlight. A heavy rifle hit has 8 + 4 = 12 sparks, and
            // sparks 0, 4 and 8 are highlighted.
            addEffectShape(to3D(position, heavy ? 1.4f : 1.0f), sparkVelocity, i % 4 == 0 ? highlight : color,
                MathUtils.random(7f, 14f) * velocityScale, MathUtils.random(2f, 5f), sparkAngle,
                MathUtils.random(-150f, 150f), MathUtils.random(0.08f, 0.21f), 0.88f, 5.5f);
        }
    }

    private void spawnPropHitEffect(Vector2 position, Vector2 normal) {
        for (int i = 0; i < 4; i++) {
            Vector2 spark = new Vector2(normal).rotateDeg(MathUtils.random(-80f, 80f)).scl(MathUtils.random(0.05f, 0.12f));
            addEffect(to3D(position, 0.55f), new Vector3(spark.x * 8f, MathUtils.random(0.12f, 0.45f), -spark.y * 8f),
                    Color.valueOf("d6aa42ff"), MathUtils.random(4f, 8f), MathUtils.random(0.08f, 0.16f), 0.85f, 5f);
        }
    }

    private void spawnExplosionEffect(Vector2 position, float scale, ExplosionKind kind) {
        // Every ExplosionKind has a case. The switch has no default, so a kind added without a
        // case spawns nothing.
        switch (kind) {
            case GRENADE:
                addImpactPulse(position, 0.12f, Color.valueOf("f3d67aff"), 18f * scale, 3f, 0.28f);
                // 16 shards at 22.5-degree steps close a full ring, jittered by up to 5 degrees.
                // Every fourth shard is the pale colour.
                for (int i = 0; i < 16; i++) {
                    float angle = i * 22.5f + MathUtils.random(-5f, 5f);
                    Vector2 shard = new Vector2(MathUtils.random(2.5f, 6f), 0f).setAngleDeg(angle);
                    addEffectShape(to3D(position, 0.45f), new Vector3(shard.x, MathUtils.random(0.6f, 1.8f), -shard.y),
                            Color.valueOf(i % 4 == 0 ? "fff3c7ff" : "e4b447ff"), MathUtils.random(9f, 17f),
                            3f, angle, MathUtils.random(-120f, 120f), MathUtils.random(0.16f, 0.34f), 0.92f, 3f);
                }
                for (int i = 0; i < 7; i++) {
                    addEffect(to3D(position, MathUtils.random(0.3f, 0.8f)), new Vector3(MathUtils.random(-1f, 1f), MathUtils.random(0.7f, 1.6f), MathUtils.random(-1f, 1f)),
                            Color.valueOf("585b54ff"), MathUtils.random(10f, 18f), MathUtils.random(0.32f, 0.55f), 0.54f, 1.4f);
                }
                break;
            case ROCKET:
                // One random heading per blast. Flames stay within 34 degrees of it, and smoke
                // goes the opposite way.
                float baseAngle = MathUtils.random(360f);
                addImpactPulse(position, 0.1f, Color.valueOf("ff7a32ff"), 15f * scale, 4f, 0.32f);
                for (int i = 0; i < 18; i++) {
                    float angle = baseAngle + MathUtils.random(-34f, 34f);
                    Vector2 flame = new Vector2(MathUtils.random(3.4f, 8.4f), 0f).setAngleDeg(angle);
                    addEffectShape(to3D(position, MathUtils.random(0.25f, 0.9f)), new Vector3(flame.x, MathUtils.random(0.4f, 1.8f), -flame.y),
                            Color.valueOf(i % 3 == 0 ? "fff0b5ff" : "ff5c24ff"), MathUtils.random(18f, 42f), MathUtils.random(3f, 7f),
                            angle, 0f, MathUtils.random(0.16f, 0.4f), 0.95f, 2.4f);
                }
                Vector2 flash = new Vector2(1f, 0f).setAngleDeg(baseAngle + 180f);
                for (int i = 0; i < 10; i++) {
                    // Smoke puffs are laid out behind the blast, 0.16 apart, reaching 1.44 for the
                    // tenth puff, so they read as a trail.
                    Vector2 drift = new Vector2(flash).scl(i * 0.16f);
                    Vector2 rise = new Vector2(flash).scl(MathUtils.random(0.5f, 1.8f));
                    addEffect(to3D(new Vector2(position).add(drift), MathUtils.random(0.3f, 0.9f)), new Vector3(rise.x, MathUtils.random(0.5f, 1.4f), -rise.y),
                            Color.valueOf("302f35ff"), MathUtils.random(12f, 23f), MathUtils.random(0.38f, 0.72f), 0.62f, 1.2f);
                }
                break;
            case BARREL:
                addImpactPulse(position, 0.1f, Color.valueOf("ff9c32ff"), 20f * scale, 5f, 0.55f);
                for (int i = 0; i < 4; i++) {
                    // Four fireballs, one per quadrant. Each one starts higher, is larger and
                    // lives longer than the last, alternating yellow and red.
                    Vector2 offset = new Vector2(MathUtils.random(0.25f, 0.85f), 0f).setAngleDeg(i * 90f + MathUtils.random(-20f, 20f));
                    addEffect(to3D(new Vector2(position).add(offset), 0.55f + i * 0.18f), new Vector3(offset.x * 1.2f, 1.4f + i * 0.25f, -offset.y * 1.2f),
                            i % 2 == 0 ? Color.valueOf("ffd75aff") : Color.valueOf("e64b21ff"), 30f + i * 5f, 0.55f + i * 0.08f, 0.94f, 1.3f);
                }
                for (int i = 0; i < 16; i++) {
                    Vector2 shard = new Vector2(MathUtils.random(0.3f, 2.2f), 0f).setAngleDeg(MathUtils.random(360f));
                    addEffect(to3D(position, MathUtils.random(0.5f, 1.4f)), new Vector3(shard.x, MathUtils.random(1.2f, 3.1f), -shard.y),
                            Color.valueOf("3a2520ff"), MathUtils.random(17f, 34f), MathUtils.random(0.55f, 1.0f), 0.68f, 0.9f);
                }
                break;
            case MORTAR:
                addImpactPulse(position, 0.06f, Color.valueOf("c79a6aff"), 21f * scale, 5f, 0.52f);
                for (int i = 0; i < 20; i++) {
                    float angle = MathUtils.random(360f);
                    Vector2 shard = new Vector2(MathUtils.random(0.4f, 2.8f), 0f).setAngleDeg(angle);
                    // Two in three shards are dust. Of the 20, indexes 0, 3 … 18 make 7 bright
                    // chunks and the other 13 are dust.
                    boolean dust = i % 3 != 0;
                    addEffectShape(to3D(position, MathUtils.random(0.15f, 0.7f)), new Vector3(shard.x, MathUtils.random(2.6f, 6.5f), -shard.y),
                            Color.valueOf(dust ? "8b6847ff" : "ffe1a3ff"), dust ? MathUtils.random(6f, 12f) : MathUtils.random(12f, 20f),
                            dust ? MathUtils.random(6f, 11f) : 4f, angle, MathUtils.random(-100f, 100f), MathUtils.random(0.35f, 0.82f), 0.82f, 1.1f);
                }
                for (int i = 0; i < 9; i++) {
                    addEffect(to3D(position, 0.5f + i * 0.15f), new Vector3(MathUtils.random(-0.7f, 0.7f), MathUtils.random(2.0f, 4.0f), MathUtils.random(-0.7f, 0.7f)),
                            Color.valueOf("5b554cff"), 16f + i * 1.8f, 0.65f + i * 0.03f, 0.62f, 0.7f);
                }
                break;
            case AIRSTRIKE:
                addImpactPulse(position, 0.08f, Color.valueOf("ffdf8cff"), 17f * scale, 5f, 0.38f);
                // An angle of 90 stands the long side upright, so these two shapes form a vertical
                // column over the strike point.
                addEffectShape(to3D(position, 2.2f), new Vector3(0f, 0.2f, 0f), Color.WHITE,
                    8f, 96f, 90f, 0f, 0.24f, 1f, 5f);
                addEffectShape(to3D(position, 1.4f), new Vector3(0f, 0.4f, 0f), Color.valueOf("ffba52ff"),
                    22f, 64f, 90f, 0f, 0.34f, 0.92f, 3f);
                for (int i = 0; i < 12; i++) {
                    float angle = i * 30f;
                    Vector2 dir = new Vector2(MathUtils.random(4f, 9f), 0f).setAngleDeg(angle);
                    addEffectShape(to3D(position, 0.25f), new Vector3(dir.x, MathUtils.random(1.0f, 3f),
                            -dir.y), Color.valueOf("ffba52ff"), MathUtils.random(22f, 46f), 3f, angle, 0f,
                        MathUtils.random(0.18f, 0.42f), 0.88f, 2f);
                }
                break;
            case BOSS:
                // Three pulses with rising delay-like first values, sizes and durations, so the
                // rings appear to expand outward in sequence.
                addImpactPulse(position, 0.35f, Color.valueOf("55f4ffff"), 13f * scale, 4f, 0.36f);
                addImpactPulse(position, 0.6f, Color.valueOf("c448ffff"), 22f * scale, 3f, 0.58f);
                addImpactPulse(position, 0.9f, Color.valueOf("8e69ffff"), 30f * scale, 2f, 0.76f);
                for (int i = 0; i < 12; i++) {
                    float angle = i * 30f;
                    Vector2 sp = new Vector2(MathUtils.random(2.4f, 6.2f), 0f).setAngleDeg(angle);
                    // Alternates two colours around a 12-segment ring at 30-degree steps.
                    Color segmentColor = i % 2 == 0 ? Color.valueOf("55f4ffff") : Color.valueOf("c448ffff");
                    addEffectShape(to3D(position, MathUtils.random(0.5f, 1.5f)), new Vector3(sp.x,
                            MathUtils.random(0.2f, 1.4f), -sp.y), segmentColor, MathUtils.random(15f, 28f),
                            4f, angle, MathUtils.random(-120f, 120f), MathUtils.random(0.26f, 0.58f), 0.94f, 2f);
                }
                break;
        }
    }

    private void spawnDebrisEffect(Vector2 position) {
        for (int i = 0; i < 14; i++) {
            Vector2 offset = new Vector2(1f, 0f).setAngleDeg(MathUtils.random(360f)).scl(MathUtils.random(0.5f, 2.5f));
            addEffect(to3D(position, MathUtils.random(0.12f, 0.55f)), new Vector3(offset.x, MathUtils.random(0.15f, 0.9f), -offset.y),
                    Color.valueOf("a85a35ff"), MathUtils.random(5f, 11f), MathUtils.random(0.18f, 0.38f), 0.88f, 4f);
        }
    }

    private void spawnPickupEffect(Vector2 position, PickupType type) {
        Color base;
        Color accent;
        // BARREL_KIT, WALL_KIT and any pickup not listed share the purple default. The HEALTH,
        // AMMO and WEAPON_CACHE bases are the shared static HUD colours themselves rather than new
        // instances.
        switch (type) {
            case HEALTH:
                base = HUD_GOOD;
                accent = Color.valueOf("d9ffe2ff");
                break;
            case AMMO:
                base = HUD_ACCENT;
                accent = Color.valueOf("fff2c0ff");
                break;
            case WEAPON_CACHE:
                base = HUD_SELECT;
                accent = Color.valueOf("e3fcffff");
                break;
            case GADGET_CACHE:
                base = Color.valueOf("ff9f43ff");
                accent = Color.valueOf("fff0d0ff");
                break;
            case SALVAGE_CACHE:
                base = Color.valueOf("9ee16fff");
                accent = Color.valueOf("eeffdfff");
                break;
            default:
                base = Color.valueOf("c98bffff");
                accent = Color.valueOf("f2e4ffff");
                break;
        }
        // Twelve spokes at 30-degree steps. Even spokes are long (13) and odd spokes short (7),
        // and every third spoke uses the accent.
        for (int i = 0; i < 12; i++) {
            Vector2 dir = new Vector2(1f, 0f).setAngleDeg(i * 30f).scl(1.4f);
            addEffectShape(to3D(position, 0.45f), new Vector3(dir.x, 0.65f, -dir.y),
                (i % 3 == 0 ? accent : base), i % 2 == 0 ? 13f : 7f, 3f,
                i * 30f, 90f, 0.34f, 0.92f, 4.5f);
        }
        // A thin upright beam (4 by 30) rising from the ring's centre.
        addEffectShape(to3D(position, 0.58f), new Vector3(0f, 1.1f, 0f), accent,
            4f, 30f, 0f, 0f, 0.42f, 0.76f, 2.4f);
    }

    private void spawnCampaignArrivalReleaseEffect(Vector2 position, boolean fromPortal) {
        Color accent = Color.valueOf(fromPortal ? "bd72ffff" : "ff7a2fff");
        // Twelve puffs evenly spaced around a full circle, pushed outward at radius speed 1.25.
        // The portal and non-portal cases differ only in colour.
        for (int i = 0; i < 12; i++) {
            Vector2 dir = new Vector2(1f, 0f).setAngleDeg(i * 30f).scl(1.25f);
            addEffect(to3D(position, 0.12f), new Vector3(dir.x, 0.45f, -dir.y), accent, 7f, 0.28f, 0.88f, 4.2f);
        }
    }
    /**
     * A round effect: the same size is used for both dimensions, and angle and spin are zero.
     */
    private void addEffect(Vector3 position, Vector3 velocity, Color color, float size, float life, float alpha, float damping) {
        addEffectShape(position, velocity, color, size, size, 0f, 0f, life, alpha, damping);
    }

}
