package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBossPatterns;
import com.fenlavia.zombiesurvivor.core.balance.CampaignRunTelemetry;
import net.mgsx.gltf.scene3d.scene.Scene;

public class ZombieSiegeGame extends ApplicationAdapter {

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

    private static class Destructible {
        private final Vector2 position = new Vector2();
        private final Rectangle bounds = new Rectangle();
        private DestructibleType type;
        private Scene scene;
        private float health;
        private boolean playerPlaced;
        private float hitFlash;
        private float rotation;
        private GameAudio.Surface impactSurface;
    }

    private static class FlameHazard {
        private final Vector2 position = new Vector2();
        private float delay;
        private float life;
        private boolean damagedPlayer;
        private final com.badlogic.gdx.graphics.Color color = com.badlogic.gdx.graphics.Color.valueOf("ff6622ff");
    }

    private static class WoundMark {
        private final Vector2 offset = new Vector2();
        private float height;
        private float life;
    }

    private final int[][] navDistance;

    private final Player player;
    private final Array<Zombie> zombies;
    private final Array<Zombie> zombieUpdateSnapshot;
    private final Array<Destructible> destructibles;
    private final Array<SentryTurret> sentryTurrets;
    private final Array<FlameHazard> flameHazards;

    private final CampaignRunTelemetry campaignTelemetry;
    private GameAudio audio;
    private float cameraShake;
    private float damageFlash;
    private float survivalTime;
    private int wave;
    private boolean gameOver;
    private boolean runtimeReviewInvulnerable;
    private float playerHurtSoundCooldown;

    private void updateZombies(float dt) {
        rebuildNavigationIfNeeded();

        // The pass walks a copy because code reached from a state step can remove zombies from the
        // live list. The identity check skips any zombie already removed earlier in this pass.
        zombieUpdateSnapshot.clear();
        zombieUpdateSnapshot.addAll(zombies);
        for (int i = zombieUpdateSnapshot.size - 1; i >= 0; i--) {
            Zombie zombie = zombieUpdateSnapshot.get(i);
            if (!zombies.contains(zombie, true)) {
                continue;
            }
            zombie.invulnerableTimer = Math.max(0.0f, zombie.invulnerableTimer - dt);
            zombie.weakPointTimer = Math.max(0.0f, zombie.weakPointTimer - dt);
            zombie.runnerChargeTimer = Math.max(0.0f, zombie.runnerChargeTimer - dt);

            zombie.specialCooldown = Math.max(0.0f, zombie.specialCooldown - dt);

            zombie.hitFlash = Math.max(0.0f, zombie.hitFlash - 4.0f * dt);

            for (int woundIndex = zombie.wounds.size - 1; woundIndex >= 0; woundIndex--) {
                WoundMark wound = zombie.wounds.get(woundIndex);
                wound.life -= dt;
                if (wound.life <= 0.0f) {
                    zombie.wounds.removeIndex(woundIndex);
                }
            }

            // Taken before any movement, so distanceMoved also counts vampire teleports, charges,
            // collision pushback and clamping, but not the separation pass below.
            com.badlogic.gdx.math.Vector2 previousPosition = new com.badlogic.gdx.math.Vector2(zombie.position);
            // The boss cooldown is frozen while an attack is pending and during windup or
            // recovery. When it expires, the boss drops to IDLE with a zero timer, so the IDLE
            // case below starts the turn toward the player in this same frame, interrupting
            // whatever state it was in.
            if (zombie.boss && !zombie.pendingBossAttack && zombie.state != EnemyState.SPAWNING
                    && zombie.state != EnemyState.BOSS_WINDUP && zombie.state != EnemyState.BOSS_RECOVER) {
                zombie.attackCooldown -= dt;
                if (zombie.attackCooldown <= 0.0f) {
                    zombie.pendingBossAttack = true;
                    setZombieState(zombie, EnemyState.IDLE, 0.0f);
                }
            }
            // Teleport triggers only at mid range, between 6 and 10 units from the player. The
            // cooldown keeps falling while the vampire is out of range, so it fires as soon as the
            // player comes into range.
            if (zombie.vampire && zombie.state != EnemyState.SPAWNING
                    && zombie.state != EnemyState.VAMPIRE_VANISH && zombie.state != EnemyState.VAMPIRE_APPEAR) {
                zombie.teleportCooldown -= dt;
                float distance = zombie.position.dst(player.position);
                if (zombie.teleportCooldown <= 0.0f && distance > 6.0f && distance < 10.0f
                        && prepareVampireTeleport(zombie)) {
                    setZombieState(zombie, EnemyState.VAMPIRE_VANISH, 0.30f);
                    spawnVampireSmoke(zombie.position);
                    playEnemySpecialSound(zombie, GameAudio.EnemyCue.VAMPIRE, 0.32f);
                }
            }
            // A charge lasts 1.8 s at 2.5x speed (applied in MOVING) and rearms after 7 s. The
            // facing is forced to the player, snapped to one of 8 directions.
            if (zombie.kind == EnemyKind.RUNNER && zombie.state != EnemyState.SPAWNING
                    && zombie.specialCooldown <= 0.0f
                    && zombie.position.dst2(player.position) <= 6.0f * 6.0f) {
                zombie.runnerChargeTimer = 1.8f;
                zombie.specialCooldown = 7.0f;
                zombie.desiredFacingAngle = snapAngle8(new Vector2(player.position).sub(zombie.position).angleDeg());
                setZombieState(zombie, EnemyState.TURNING, 0.0f);
            }
            if (zombie.kind == EnemyKind.DEVIL && zombie.state != EnemyState.SPAWNING) {
                pushFromDevil(zombie, dt);
                float devilDistance = zombie.position.dst2(player.position);
                if (zombie.specialCooldown <= 0.0f && devilDistance <= 6.0f * 6.0f) {
                    spawnDevilFlameLine(zombie);
                    // Flame cooldown shrinks with the wave: wave 10 gives 0.85 s, and it floors at
                    // 0.55 s from wave 30 on.
                    zombie.specialCooldown = Math.max(0.55f, 1.0f - wave * 0.015f);
                }
            }
            switch (zombie.state) {
                case SPAWNING:
                    zombie.stateTimer -= dt;
                    zombie.emergeTime = Math.max(0.0f, zombie.stateTimer);
                    if (zombie.stateTimer <= 0.0f) {
                        setZombieState(zombie, EnemyState.IDLE, MathUtils.random(0.08f, 0.16f));
                    }
                    break;
                case IDLE:
                    zombie.stateTimer -= dt;
                    if (zombie.stateTimer <= 0.0f) {
                        beginZombieTurn(zombie);
                    }
                    break;
                case TURNING:
                    zombie.facingAngle = turnTowards(zombie.facingAngle, zombie.desiredFacingAngle,
                        (zombie.boss ? 190.0f : 270.0f) * dt);
                    zombie.facingDirection.set(angleToDirection(zombie.facingAngle));
                    if (Math.abs(angleDeltaDeg(zombie.facingAngle, zombie.desiredFacingAngle)) <= 1.0f) {
                        if (zombie.pendingBossAttack) {
                            beginBossWindup(zombie);
                        } else {
                            setZombieState(zombie, EnemyState.MOVING, MathUtils.random(0.52f, 0.92f));
                        }
                    }
                    break;
                case MOVING: {
                    zombie.stateTimer -= dt;
                    com.badlogic.gdx.math.Vector2 moveStart = new com.badlogic.gdx.math.Vector2(zombie.position);
                    float moveSpeed = zombie.speed
                            * (zombie.runnerChargeTimer > 0.0f ? 2.5f : 1.0f);
                    float moveDistance = moveSpeed * dt;
                    zombie.position.mulAdd(zombie.facingDirection, moveDistance);
                    // Stuck means a collision was resolved and the zombie kept less than 40% of
                    // its step (0.16 = 0.4²). At speed 2 and dt 0.016 the step is 0.032, so it is
                    // stuck below 0.0128.
                    if (resolveCollisions(zombie.position, zombie.halfSize, moveStart)
                            && zombie.position.dst2(moveStart) < moveDistance * moveDistance * 0.16f) {
                        zombie.failedMoves++;
                        zombie.attackTarget = findBlockingDestructible(zombie);
                        zombie.attackTurret = findBlockingTurret(zombie);
                        if (zombie.attackTarget != null || zombie.attackTurret != null) {
                            setZombieState(zombie, EnemyState.ATTACKING, 0.34f);
                        } else if (zombie.failedMoves >= (zombie.boss ? 3 : 4) && recoverStuckZombie(zombie)) {
                            break;
                        } else {
                            setZombieState(zombie, EnemyState.IDLE, 0.08f);
                        }
                    } else {
                        zombie.failedMoves = 0;
                        if (zombie.stateTimer <= 0.0f) {
                            setZombieState(zombie, EnemyState.IDLE, MathUtils.random(0.06f, 0.14f));
                        }
                    }
                    break;
                }
                case ATTACKING: {
                    zombie.stateTimer -= dt;
                    // A target counts only while it is still in its list and within 1.8 units. A
                    // turret takes priority over a prop.
                    boolean hasDestructible = zombie.attackTarget != null
                            && destructibles.contains(zombie.attackTarget, true)
                            && zombie.position.dst2(zombie.attackTarget.position) <= 1.8f * 1.8f;
                    boolean hasTurret = zombie.attackTurret != null && sentryTurrets.contains(zombie.attackTurret, true)
                            && zombie.position.dst2(zombie.attackTurret.position) <= 1.8f * 1.8f;
                    if (!hasDestructible && !hasTurret) {
                        zombie.attackTarget = null;
                        zombie.attackTurret = null;
                        setZombieState(zombie, EnemyState.IDLE, 0.05f);
                        break;
                    }
                    if (hasTurret) {
                        if (zombie.stateTimer <= 0.0f) {
                            zombie.stateTimer = 0.34f;
                        }
                        // Turret damage per second is 10 times the wave scale: 10 at wave 1, 20 at
                        // wave 21, and capped at 50 from wave 81.
                        float waveScale = 1.0f + (wave - 1) / 20.0f;
                        damageTurret(zombie.attackTurret, 10.0f * Math.min(5.0f, waveScale) * dt);
                        if (zombie.attackTurret.health <= 0.0f) {
                            int index = sentryTurrets.indexOf(zombie.attackTurret, true);
                            if (index >= 0) {
                                removeTurret(index);
                            }
                            zombie.attackTurret = null;
                        }
                        break;
                    }
                    // Props take 14 per second, or 23.8 from elites. The hit effect plays once per
                    // 0.34 s cycle rather than every frame.
                    damageDestructible(zombie.attackTarget, (zombie.elite ? 1.7f : 1.0f) * 14.0f * dt);
                    if (zombie.stateTimer <= 0.0f) {
                        Vector2 propHitNormal = new Vector2(zombie.attackTarget.position).sub(zombie.position);
                        spawnPropHitEffect(zombie.attackTarget.position, propHitNormal);
                        zombie.stateTimer = 0.34f;
                    }
                    break;
                }
                case STAGGERED:
                    zombie.stateTimer -= dt;
                    if (zombie.stateTimer <= 0.0f) {
                        setZombieState(zombie, EnemyState.IDLE, 0.08f);
                    }
                    break;
                case BOSS_WINDUP:
                    zombie.stateTimer -= dt;
                    zombie.telegraphTimer -= dt;
                    if (zombie.telegraphTimer <= 0.0f) {
                        // The timer starts at 0 in beginBossWindup, so the first telegraph appears
                        // on the first windup frame and then every 0.075 s.
                        spawnBossTelegraph(zombie);
                        zombie.telegraphTimer = 0.075f;
                    }
                    if (zombie.stateTimer <= 0.0f) {
                        releaseBossShot(zombie);
                        setZombieState(zombie, EnemyState.BOSS_RECOVER, 0.34f);
                    }
                    break;
                case BOSS_RECOVER:
                    zombie.stateTimer -= dt;
                    if (zombie.stateTimer <= 0.0f) {
                        // Without a story profile the next cooldown lands between 2.62 and 3.08 s.
                        zombie.attackCooldown = (zombie.storyBoss && zombie.bossProfile != null
                            ? zombie.bossProfile.attackInterval(zombie.bossStage) : 2.8f)
                            + MathUtils.random(-0.18f, 0.28f);
                        setZombieState(zombie, EnemyState.IDLE, 0.12f);
                    }
                    break;
                case VAMPIRE_VANISH:
                    zombie.stateTimer -= dt;
                    if (zombie.stateTimer <= 0.0f) {
                        zombie.position.set(zombie.teleportTarget);
                        zombie.facingDirection.set(player.position).sub(zombie.position).nor();
                        zombie.facingAngle = snapAngle8(zombie.facingDirection.angleDeg());
                        spawnVampireSmoke(zombie.position);
                        setZombieState(zombie, EnemyState.VAMPIRE_APPEAR, 0.34f);
                    }
                    break;
                case VAMPIRE_APPEAR:
                    zombie.stateTimer -= dt;
                    if (zombie.stateTimer <= 0.0f) {
                        // The reappear strike hits only if the player is still within 2.2 units
                        // after the 0.34 s appear delay.
                        if (zombie.position.dst2(player.position) <= 2.2f * 2.2f) {
                            damagePlayer(20.0f, zombie.position, 0.58f, 0.18f);
                        }
                        zombie.teleportCooldown = 5.0f;
                        setZombieState(zombie, EnemyState.IDLE, 0.18f);
                    }
                    break;
            }

            // The state step can remove this zombie, so the contact and animation work is skipped
            // for it.
            if (!zombies.contains(zombie, true)) {
                continue;
            }
            updateZombieAnimation(zombie, dt);

            clampToWorld(zombie.position, zombie.halfSize + 0.04f);
            float playerDistance = zombie.position.dst(player.position);
            // Contact reach is the zombie half size plus the player's 0.38 collision radius plus
            // 0.12 slack. A vanished vampire neither hurts nor pushes.
            if (zombie.state != EnemyState.VAMPIRE_VANISH
                    && playerDistance < zombie.halfSize + 0.38f + 0.12f) {
                damagePlayer(zombie.contactDamagePerSecond * dt, zombie.position, 0.20f, 0.06f);
                Vector2 playerPush = new Vector2(player.position).sub(zombie.position);
                if (!playerPush.isZero(0.01f)) {
                    com.badlogic.gdx.math.Vector2 playerStart = new com.badlogic.gdx.math.Vector2(player.position);
                    // The player is shoved 0.92 units per second away from the zombie, then
                    // clamped and collision-resolved from where it started.
                    playerPush.nor().scl(0.92f * dt);
                    player.position.add(playerPush);
                    clampToWorld(player.position, 1.15f);
                    resolveCollisions(player.position, 0.38f, playerStart);
                }
            }
            zombie.distanceMoved += previousPosition.dst(zombie.position);
        }

        // Gently push overlapping zombies apart.
        for (int index = 0; index < zombies.size; index++) {
            Zombie first = zombies.get(index);
            for (int other = index + 1; other < zombies.size; other++) {
                Zombie second = zombies.get(other);
                float minimumDistance = first.halfSize + second.halfSize;
                float separation = first.position.dst(second.position);
                // Coincident zombies are skipped because their difference vector has no direction
                // to normalise.
                if (separation >= minimumDistance || separation <= 0.001f) {
                    continue;
                }
                float overlap = minimumDistance - separation;
                // Each zombie moves 3% of the overlap per frame (0.5 × 0.06). The step is not
                // scaled by dt, so separation speed follows the frame rate.
                Vector2 push = new Vector2(first.position).sub(second.position).nor().scl(overlap * 0.5f
                    * 0.06f);
                first.position.add(push);
                second.position.sub(push);
                clampToWorld(first.position, first.halfSize + 0.02f);
                clampToWorld(second.position, second.halfSize + 0.02f);
                resolveCollisions(first.position, first.halfSize, null);
                resolveCollisions(second.position, second.halfSize, null);
            }
        }
        // lastValidPosition only ever holds collision-free spots, which recoverStuckZombie falls
        // back to.
        for (Zombie zombie : zombies) {
            if (!collidesWithWorld(zombie.position, zombie.halfSize)) {
                zombie.lastValidPosition.set(zombie.position);
            }
        }
    }

    /**
     * The player is pushed within 1.25 units, at 2.2 units per second, with collision resolution.
     * Other zombies are pushed within 1.15 units, at 1.6 units per second, without it. The vector
     * away is reused for every zombie, so it is reset before each test.
     */
    private void pushFromDevil(Zombie devil, float dt) {
        float forceRadius = 1.25f;
        Vector2 away = new Vector2(player.position).sub(devil.position);
        if (away.len2() < forceRadius * forceRadius && !away.isZero(0.01f)) {
            com.badlogic.gdx.math.Vector2 before = new com.badlogic.gdx.math.Vector2(player.position);
            player.position.mulAdd(away.nor(), 2.2f * dt);
            resolveCollisions(player.position, 0.38f, before);
        }
        for (Zombie zombie : zombies) {
            if (zombie == devil) {
                continue;
            }
            away.set(zombie.position).sub(devil.position);
            if (away.len2() < 1.15f * 1.15f && !away.isZero(0.01f)) {
                zombie.position.mulAdd(away.nor(), 1.6f * dt);
            }
        }
    }

    private void spawnDevilFlameLine(Zombie devil) {
        Vector2 dir = new Vector2(player.position).sub(devil.position);
        if (dir.isZero(0.01f)) {
            dir.set(devil.facingDirection);
        }
        dir.nor();
        // Eight flames spaced 0.72 apart reach 5.76 units. Each arms 0.045 s after the one before
        // it, so the last arms at 0.36 s.
        for (int i = 1; i <= 8; i++) {
            FlameHazard flame = new FlameHazard();
            flame.position.set(devil.position).mulAdd(dir, 0.72f * i);
            flame.delay = i * 0.045f;
            flame.life = 1.5f;
            flameHazards.add(flame);
        }
        devil.facingDirection.set(dir);
        devil.facingAngle = dir.angleDeg();
        spawnBossBulletFlash(devil.position, dir);
        playEnemySpecialSound(devil, GameAudio.EnemyCue.DEVIL, 0.32f);
    }

    /**
     * A flame's life only runs after its delay has expired. Each flame hits at most once.
     * Neighbours are 0.72 apart with 0.62 reach, so one spot can be inside two flames.
     */
    private void updateFlameHazards(float dt) {
        for (int i = flameHazards.size - 1; i >= 0; i--) {
            FlameHazard flame = flameHazards.get(i);
            if (flame.delay > 0.0f) {
                flame.delay -= dt;
                continue;
            }
            flame.life -= dt;
            if (!flame.damagedPlayer && flame.position.dst2(player.position) <= 0.62f * 0.62f) {
                damagePlayer(20.0f, flame.position, 0.68f, 0.22f);
                flame.damagedPlayer = true;
            }
            if (flame.life <= 0.0f) {
                flameHazards.removeIndex(i);
            }
        }
    }

    /**
     * A pending boss attack faces the player instead of following navigation. A zero direction
     * keeps the current facing.
     */
    private void beginZombieTurn(Zombie zombie) {
        Vector2 target;
        if (zombie.pendingBossAttack) {
            target = new Vector2(player.position).sub(zombie.position);
        } else {
            target = chooseNavigationDirection(zombie);
        }
        if (target.isZero(0.001f)) {
            target.set(zombie.facingDirection);
        }
        float snapped = snapAngle8(target.angleDeg());
        target.setAngleDeg(snapped);
        zombie.desiredFacingAngle = target.angleDeg();
        setZombieState(zombie, EnemyState.TURNING, 0.0f);
    }

    /**
     * The candidate spots sit 1.35 units from the player on the four axes, tried from a random
     * start and wrapping around. A spot is rejected if it is out of bounds, inside the world, or
     * within 1.1 units of another zombie.
     */
    private boolean prepareVampireTeleport(Zombie vampire) {
        Vector2[] offsets = {
            new Vector2(1.35f, 0.0f),
            new Vector2(-1.35f, 0.0f),
            new Vector2(0.0f, 1.35f),
            new Vector2(0.0f, -1.35f)
        };
        int start = MathUtils.random(offsets.length - 1);
        for (int i = 0; i < offsets.length; i++) {
            Vector2 candidate = new Vector2(player.position).add(offsets[(start + i) % offsets.length]);
            if (outOfBounds(candidate, -1.0f) || collidesWithWorld(candidate, vampire.halfSize)) {
                continue;
            }
            boolean crowded = false;
            for (Zombie other : zombies) {
                if (other != vampire && other.position.dst2(candidate) < 1.1f * 1.1f) {
                    crowded = true;
                    break;
                }
            }
            if (!crowded) {
                vampire.teleportTarget.set(candidate);
                return true;
            }
        }
        // With no free spot, the vampire retries after 1 s instead of every frame.
        vampire.teleportCooldown = 1.0f;
        return false;
    }

    private void spawnVampireSmoke(Vector2 center) {
        com.badlogic.gdx.graphics.Color smokeColor = com.badlogic.gdx.graphics.Color.valueOf("9c5de8ff");
        for (int i = 0; i < 18; i++) {
            Vector2 direction = new Vector2(1.0f, 0.0f).setAngleDeg(MathUtils.random(360.0f)).scl(MathUtils.random(0.3f, 1.8f));
            // The 2D y axis becomes negative z in the 3D velocity.
            addEffect(to3D(center, MathUtils.random(0.15f, 1.2f)),
                new Vector3(direction.x, MathUtils.random(0.15f, 0.85f), -direction.y),
                smokeColor,
                MathUtils.random(7.0f, 15.0f), MathUtils.random(0.25f, 0.55f), 0.84f, 3.2f);
        }
    }

    private boolean recoverStuckZombie(Zombie zombie) {
        // If the zombie is already inside geometry, the search starts from its last collision-free
        // spot.
        Vector2 origin = collidesWithWorld(zombie.position, zombie.halfSize) ? zombie.lastValidPosition : zombie.position;
        Vector2 best = null;
        float bestScore = Float.NEGATIVE_INFINITY;
        // Candidates lie on rings 0.35 apart, in 16 directions 22.5° apart.
        for (float radius = 0.35f; radius <= 1.4f; radius += 0.35f) {
            for (int index = 0; index < 16; index++) {
                Vector2 candidate = new Vector2(1.0f, 0.0f).setAngleDeg(index * 22.5f).scl(radius).add(origin);
                if (!isBossPositionValid(candidate, zombie.halfSize) || !canTraverse(origin, candidate, zombie.halfSize)) {
                    continue;
                }
                int distance = navDistance[worldToRow(candidate.y)][worldToCol(candidate.x)];
                // Unreachable cells score badly; otherwise prefer cells closer to the player by path and distance.
                float score = (distance == 1000000 ? -1000.0f : -distance * 4.0f) - candidate.dst2(player.position) * 0.05f;
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }
        if (best == null && isBossPositionValid(zombie.lastValidPosition, zombie.halfSize)) {
            best = zombie.lastValidPosition;
        }
        if (best == null) {
            return false;
        }
        zombie.position.set(best);
        zombie.lastValidPosition.set(best);
        zombie.failedMoves = 0;
        setZombieState(zombie, EnemyState.IDLE, 0.04f);
        return true;
    }

    private void damagePlayer(float amount, Vector2 sourcePosition, float flashStrength, float shakeStrength) {
        // Nothing happens after game over, while invulnerable, or for a zero or negative amount.
        if (gameOver || runtimeReviewInvulnerable || amount <= 0f) {
            return;
        }
        // Telemetry records only the health actually lost. A 20-point hit at 15 health records 15.
        float mitigated = Math.min(player.health, amount);
        player.health = Math.max(0.0f, player.health - amount);
        campaignTelemetry.recordDamageTaken(mitigated);
        // Flash and shake keep the stronger value instead of stacking.
        damageFlash = Math.max(damageFlash, flashStrength);
        cameraShake = Math.max(cameraShake, shakeStrength);
        // The hurt sound is limited to once per 0.24 s, so per-frame contact damage does not spam
        // it.
        if (playerHurtSoundCooldown <= 0f) {
            if (audio != null) {
                audio.playPlayerHurt();
            }
            playerHurtSoundCooldown = 0.24f;
        }
        if (player.health <= 0.0f) {
            endGame();
        }
    }

    private void beginBossWindup(Zombie zombie) {
        // Cleared first so the boss cooldown can resume after recovery. The aim is locked here for
        // the whole 0.82 s windup.
        zombie.pendingBossAttack = false;
        zombie.attackDirection.set(player.position).sub(zombie.position);
        if (zombie.attackDirection.isZero(0.01f)) {
            zombie.attackDirection.set(zombie.facingDirection);
        }
        zombie.attackDirection.nor();
        if (zombie.storyBoss) {
            zombie.bossAttackRotation = CampaignBossPatterns.plan(zombie.bossArchetype, zombie.bossStage)
                .captureRadialRotation(survivalTime);
        }
        zombie.telegraphTimer = 0.0f;
        setZombieState(zombie, EnemyState.BOSS_WINDUP, 0.82f);
        if (audio != null) {
            audio.playBossWindup(0.72f * audioGain(zombie.position), audioPan(zombie.position));
        }
    }

}
