package com.fenlavia.zombiesurvivor.core;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignArrivalPlans;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import net.mgsx.gltf.scene3d.scene.Scene;
import net.mgsx.gltf.scene3d.scene.SceneAsset;
import net.mgsx.gltf.scene3d.scene.SceneManager;

public class ZombieSiegeGame extends ApplicationAdapter {
    private SceneAsset bossAsset;
    private SceneAsset devilAsset;
    private SceneAsset mummyAsset;
    private int navRevision;
    private SceneAsset runnerAsset;
    private SceneManager sceneManager;
    private int storyChapterIndex;
    private SceneAsset vampireAsset;
    private int wave;
    private SceneAsset zombieAsset;
    private final char[][] mapGrid;
    private final int[][] navDistance;
    private final int[] navQueue;
    private final Array<Vector2> spawnExits;
    private final Player player;
    private final Array<Zombie> zombies;
    private final Array<Destructible> destructibles;
    private final Array<EffectParticle> effectParticles;
    private final Array<ImpactPulse> impactPulses;
    private final Array<BeamEffect> beamEffects;
    private final Array<BloodStain> bloodStains;
    private final Array<Scene> dynamicScenes;
    private int navTargetRow;
    private int navTargetCol;
    private int navBuiltRevision;
    private GameMode gameMode;

    private enum GameMode {
        SURVIVAL, STORY
    }

    private enum EnemyKind {
        ZOMBIE, RUNNER, MUMMY, VAMPIRE, DEVIL, OVERSEER
    }

    private enum EnemyState {
        SPAWNING, IDLE, TURNING, MOVING, ATTACKING, STAGGERED, BOSS_WINDUP, BOSS_RECOVER, VAMPIRE_VANISH, VAMPIRE_APPEAR
    }

    private static class EffectParticle {
        private float alpha;
        private float angularVelocity;
        private float drag;
        private float height;
        private float life;
        private float maxLife;
        private float rotation;
        private float width;
        private final Vector3 position = new Vector3();
        private final Vector3 velocity = new Vector3();
        private final Color color = new Color(Color.WHITE);
    }

    private static class ImpactPulse {
        private float endRadius;
        private float life;
        private float maxLife;
        private float thickness;
        private final Vector3 position = new Vector3();
        private final Color color = new Color(Color.WHITE);
    }

    private static class Destructible {
        private float health;
        private float hitFlash;
        private GameAudio.Surface impactSurface;
        private boolean playerPlaced;
        private float rotation;
        private Scene scene;
        private DestructibleType type;
        private final Vector2 position = new Vector2();
        private final Rectangle bounds = new Rectangle();
    }

    private static class BloodStain {
        private float aspect;
        private ModelInstance instance;
        private float life;
        private float maxLife;
        private float rotation;
        private Scene scene;
        private float size;
        private final Vector2 position = new Vector2();
    }

    private static class BeamEffect {
        private float life;
        private float maxLife;
        private float width;
        private final Vector3 start = new Vector3();
        private final Vector3 end = new Vector3();
        private final Color color = new Color(Color.WHITE);
    }

    private Zombie spawnZombie(boolean boss) {
        return spawnZombie(boss, 0, null);
    }

    private Zombie spawnZombie(boolean boss, int side) {
        return spawnZombie(boss, side, null);
    }

    private Zombie spawnZombie(boolean boss, int side, SceneAsset assetOverride) {
        return spawnZombie(boss, side, assetOverride, null);
    }

    private Zombie spawnZombie(boolean boss, int side, SceneAsset assetOverride,
            EnemyKind kindOverride) {
        return spawnZombie(boss, side, assetOverride, kindOverride, null);
    }

    private Zombie spawnZombie(boolean boss, int side, SceneAsset assetOverride,
            EnemyKind kindOverride, CampaignArrivalPlans.SpawnLane assignedLane) {
        return spawnZombie(boss, side, assetOverride, kindOverride, assignedLane, null);
    }

    /**
     * Full spawn entry point; the shorter overloads pass side 0 and null for the rest. Position
     * precedence is an explicit position, then a random open cell at least 5 units from the player
     * for non-boss mummies, then a spawn exit, then a random point on the arena edge when there
     * are no exits.
     */
    private Zombie spawnZombie(boolean boss, int side, SceneAsset assetOverride,
            EnemyKind kindOverride, CampaignArrivalPlans.SpawnLane assignedLane,
            Vector2 explicitPosition) {
        Zombie zombie = new Zombie();
        zombie.boss = boss;
        SceneAsset asset;
        if (boss) {
            zombie.kind = EnemyKind.OVERSEER;
            zombie.halfSize = 0.72f;
            zombie.height = 1.5f;
            zombie.elite = true;
            zombie.maxHealth = CampaignBalance.survivalBossHealth(wave);
            zombie.health = zombie.maxHealth;
            zombie.speed = 1.05f * CampaignBalance.survivalBossSpeedScale(wave);
            zombie.contactDamagePerSecond = 24f;
            zombie.scale = 1.18f;
            asset = assetOverride != null ? assetOverride : bossAsset;
            zombie.animationSpeed = 0.76f;
        } else {
            int threatLevel = gameMode == GameMode.STORY
                    ? CampaignBalance.storyThreatLevel(storyChapterIndex)
                    : wave;
            // The kinds share one roll with cumulative bands checked devil first. At threat 4 on a
            // non-hell level the bands end at 0.04, 0.14, 0.30 and 0.52, so 48% of spawns are
            // plain zombies. The roll is drawn even when a kind override is given.
            float spawnRoll = MathUtils.random();
            float runnerChance = threatLevel >= 2 ? 0.22f : 0f;
            float mummyChance = threatLevel >= 2 ? 0.16f : 0f;
            float vampireChance = threatLevel >= 3 ? 0.10f : 0f;
            float devilChance = threatLevel >= 4 ? (isHellLevel(threatLevel) ? 0.10f : 0.04f) : 0f;
            if (kindOverride != null) {
                zombie.kind = kindOverride;
            } else if (spawnRoll < devilChance) {
                zombie.kind = EnemyKind.DEVIL;
            } else if (spawnRoll < devilChance + vampireChance) {
                zombie.kind = EnemyKind.VAMPIRE;
            } else if (spawnRoll < devilChance + vampireChance + mummyChance) {
                zombie.kind = EnemyKind.MUMMY;
            } else if (spawnRoll < devilChance + vampireChance + mummyChance + runnerChance) {
                zombie.kind = EnemyKind.RUNNER;
            } else {
                zombie.kind = EnemyKind.ZOMBIE;
            }
            zombie.halfSize = 0.40f + MathUtils.random(-0.03f, 0.05f);
            zombie.height = 1.05f + MathUtils.random(-0.08f, 0.18f);
            zombie.vampire = zombie.kind == EnemyKind.VAMPIRE;
            zombie.elite = zombie.kind == EnemyKind.DEVIL;
            // enemyId throws for OVERSEER, so the non-boss path must never receive OVERSEER as its
            // kind override.
            GameBalance.EnemyTuning tuning = GameBalance.enemy(enemyId(zombie.kind));
            zombie.maxHealth = tuning.healthAt(threatLevel);
            zombie.health = zombie.maxHealth;
            // Speed grows by 0.05 per threat level past the first and caps at 2.5, e.g. threat 1
            // gives 1.0, threat 21 gives 2.0, and threat 31 or more gives 2.5, before the 1.48
            // factor and the per-kind multiplier.
            float baseSpeed = Math.min(2.5f, Math.max(0, threatLevel - 1) / 20f + 1f);
            zombie.speed = baseSpeed * 1.48f * tuning.speedMultiplier + MathUtils.random(0f, 0.18f);
            zombie.contactDamagePerSecond = 16f * tuning.contactDamageMultiplier;
            zombie.scale = zombie.elite ? 1.16f : zombie.vampire ? 1.3824f : 1.28f;
            // A devil's 0.58 half-size is above 0.5, so it gets the same body-fit checks as a boss
            // in chooseNavigationDirection.
            if (zombie.elite) zombie.halfSize = 0.58f;
            if (zombie.vampire) {
                asset = vampireAsset;
                zombie.animationSpeed = 0.88f;
                zombie.teleportCooldown = MathUtils.random(3.5f, 5.0f);
            } else if (zombie.kind == EnemyKind.MUMMY) {
                asset = mummyAsset;
                zombie.scale = 1.28f;
                zombie.animationSpeed = 0.66f;
            } else if (zombie.elite) {
                asset = devilAsset;
                zombie.scale = 1.16f;
                zombie.animationSpeed = 0.92f;
            } else if (zombie.kind == EnemyKind.RUNNER) {
                asset = runnerAsset;
                zombie.animationSpeed = 1.22f;
            } else {
                asset = zombieAsset;
                zombie.animationSpeed = 1f;
            }
        }
        zombie.scene = new Scene(asset.scene);
        if (zombie.scene.modelInstance.animations.size > 0) {
            zombie.walkAnimationId = zombie.scene.modelInstance.getAnimation("Walk") != null
                    ? "Walk" : zombie.scene.modelInstance.animations.first().id;
            zombie.animation = new AnimationController(zombie.scene.modelInstance);
        }
        dynamicScenes.add(zombie.scene);
        sceneManager.addScene(zombie.scene);
        if (explicitPosition != null) {
            zombie.position.set(explicitPosition);
        } else if (!boss && zombie.kind == EnemyKind.MUMMY) {
            zombie.position.set(randomOpenMapPosition(5));
        } else if (spawnExits.size > 0) {
            // With side 0, a boss goes to whichever half has fewer bosses, with ties going west.
            // The new zombie is not yet in the list, so it does not count itself.
            if (boss && side == 0) {
                int westBosses = 0;
                int eastBosses = 0;
                for (int i = 0; i < zombies.size; i++) {
                    Zombie current = zombies.get(i);
                    if (!current.boss) continue;
                    if (current.position.x < 0f) westBosses++;
                    else eastBosses++;
                }
                side = westBosses <= eastBosses ? -1 : 1;
            }
            zombie.position.set(boss
                    ? chooseBossSpawnExit(side)
                    : assignedLane == null
                    ? chooseSpawnExit(side)
                    : chooseSpawnExit(assignedLane));
            // Pulls the spawn 0.4 units toward the centre in x; a point at exactly x = 0 is pulled
            // west.
            Vector2 tileCenterOffset = new Vector2(zombie.position.x < 0f ? 1f : -1f, 0f).nor().scl(0.4f);
            zombie.position.add(tileCenterOffset);
        } else {
            switch (MathUtils.random(3)) {
                case 0:
                    zombie.position.set(MathUtils.random(-14.25f, 14.25f), -9.2f);
                    break;
                case 1:
                    zombie.position.set(MathUtils.random(-14.25f, 14.25f), 9.2f);
                    break;
                case 2:
                    zombie.position.set(-14.7f, MathUtils.random(-8.75f, 8.75f));
                    break;
                default:
                    zombie.position.set(14.7f, MathUtils.random(-8.75f, 8.75f));
                    break;
            }
        }
        // New enemies face toward x = 0: angle 0 from the west half, 180 from the east.
        zombie.facingDirection.set(zombie.position.x < 0 ? 1 : -1, 0);
        zombie.facingAngle = zombie.position.x < 0 ? 0 : 180;
        zombie.desiredFacingAngle = zombie.facingAngle;
        zombie.emergeTime = 0.65f;
        zombie.state = EnemyState.SPAWNING;
        zombie.stateTimer = 0.65f;
        // Only bosses start with a finite attack cooldown.
        zombie.attackCooldown = boss ? 3.6f : Float.MAX_VALUE;
        zombie.lastValidPosition.set(zombie.position);
        setZombieState(zombie, zombie.state, zombie.stateTimer);
        zombies.add(zombie);
        return zombie;
    }

    private static GameBalance.EnemyId enemyId(EnemyKind kind) {
        switch (kind) {
            case ZOMBIE:
                return GameBalance.EnemyId.ZOMBIE;
            case RUNNER:
                return GameBalance.EnemyId.RUNNER;
            case MUMMY:
                return GameBalance.EnemyId.MUMMY;
            case VAMPIRE:
                return GameBalance.EnemyId.VAMPIRE;
            case DEVIL:
                return GameBalance.EnemyId.DEVIL;
            case OVERSEER:
                break;
        }
        throw new IllegalArgumentException("No ordinary-enemy tuning for " + kind);
    }

    private static EnemyKind enemyKind(GameBalance.EnemyId id) {
        switch (id) {
            case ZOMBIE:
                return EnemyKind.ZOMBIE;
            case RUNNER:
                return EnemyKind.RUNNER;
            case MUMMY:
                return EnemyKind.MUMMY;
            case VAMPIRE:
                return EnemyKind.VAMPIRE;
            case DEVIL:
                return EnemyKind.DEVIL;
        }
        throw new IllegalArgumentException("No runtime enemy for " + id);
    }

    /**
     * Examples: 50 and 55 qualify but 51 does not; 63 qualifies through the multiple-of-3 rule, 72
     * through the even rule, and every level from 80 up qualifies.
     */
    private boolean isHellLevel(int threat) {
        return (threat >= 50 && threat % 5 == 0)
                || (threat >= 60 && threat % 3 == 0)
                || (threat >= 70 && threat % 2 == 0)
                || threat >= 80;
    }

    /**
     * Samples only interior cells (rows 1 to 18, cols 1 to 28) that are open and reachable from
     * the player's cell. The navigation field is refreshed first for that reason. After 80 failed
     * tries it falls back to a random exit, which may be near the player.
     */
    private Vector2 randomOpenMapPosition(int minDistance) {
        rebuildNavigationIfNeeded();
        for (int attempt = 0; attempt < 80; attempt++) {
            int row = MathUtils.random(1, 18);
            int col = MathUtils.random(1, 28);
            Vector2 point = new Vector2(colToWorld(col), rowToWorld(row));
            if (!isNavCellBlocked(row, col)
                    && navDistance[row][col] != 1_000_000
                    && point.dst2(player.position) >= minDistance * minDistance) {
                return point;
            }
        }
        return new Vector2(spawnExits.random());
    }

    /**
     * Requires at least one exit. The score is the smaller of 0.35 times the squared distance to
     * the player and the squared distance to every zombie, so the emptiest exit wins. The random
     * start breaks ties randomly, because only a strictly greater score replaces the best. Side -1
     * keeps exits with x < 0, side 1 keeps x >= 0, and 0 keeps all. If no exit is on the requested
     * side, a random exit is used.
     */
    private Vector2 chooseSpawnExit(int side) {
        Vector2 best = null;
        float bestValue = -1f;
        int start = MathUtils.random(spawnExits.size - 1);
        for (int index = 0; index < spawnExits.size; index++) {
            Vector2 exit = spawnExits.get((start + index) % spawnExits.size);
            if (side < 0 && exit.x >= 0f || side > 0 && exit.x < 0f) continue;
            float value = exit.dst2(player.position) * 0.35f;
            for (Zombie zombie : zombies) value = Math.min(value, exit.dst2(zombie.position));
            if (value > bestValue) {
                best = exit;
                bestValue = value;
            }
        }
        return best == null ? spawnExits.random() : best;
    }

    /**
     * Picks the exit that scores best for the lane's direction, with the distance
     * to the player and the other zombies as a smaller bonus.
     */
    private Vector2 chooseSpawnExit(CampaignArrivalPlans.SpawnLane lane) {
        Vector2 best = null;
        float bestValue = Float.NEGATIVE_INFINITY;
        for (Vector2 exit : spawnExits) {
            float exitDistance = exit.dst2(player.position);
            for (Zombie zombie : zombies) {
                exitDistance = Math.min(exitDistance, exit.dst2(zombie.position));
            }
            float value = lane.directionalScore(exit.x, exit.y) * 4f
                    + (float) Math.sqrt(Math.max(0f, exitDistance)) * 0.15f;
            if (value > bestValue) {
                best = exit;
                bestValue = value;
            }
        }
        // best is null only when there are no exits at all.
        return best == null ? chooseSpawnExit(0) : best;
    }

    /**
     * Points on y = 0 count as north and points on x = 0 count as east.
     */
    private static CampaignArrivalPlans.SpawnLane spawnQuadrant(Vector2 point) {
        if (point.y >= 0f) {
            return point.x < 0f
                    ? CampaignArrivalPlans.SpawnLane.NORTH_WEST
                    : CampaignArrivalPlans.SpawnLane.NORTH_EAST;
        }
        return point.x < 0f
                ? CampaignArrivalPlans.SpawnLane.SOUTH_WEST
                : CampaignArrivalPlans.SpawnLane.SOUTH_EAST;
    }

    /**
     * Returns the centroid of one side's exits, not an exit itself. Side 0 matches no exit and
     * falls back to chooseSpawnExit(0).
     */
    private Vector2 chooseBossSpawnExit(int side) {
        Vector2 average = new Vector2();
        int count = 0;
        for (Vector2 exit : spawnExits) {
            if (side < 0 && exit.x < 0f || side > 0 && exit.x >= 0f) {
                average.add(exit);
                count++;
            }
        }
        if (count == 0) return new Vector2(chooseSpawnExit(side));
        average.scl(1f / count);
        // Snap the averaged y to the nearest half unit.
        average.y = Math.round(average.y * 2f) * 0.5f;
        return average;
    }

    /**
     * Breadth-first search over the 20x30 grid outward from the player's cell, with 4-way steps.
     * 1_000_000 marks unreachable cells. The result is cached until the player changes cell or
     * navRevision changes. If the player stands on a blocked cell, every cell stays unreachable.
     */
    private void rebuildNavigationIfNeeded() {
        int targetRow = worldToRow(player.position.y);
        int targetCol = worldToCol(player.position.x);
        if (targetRow == navTargetRow && targetCol == navTargetCol
                && navBuiltRevision == navRevision) {
            return;
        }
        navTargetRow = targetRow;
        navTargetCol = targetCol;
        navBuiltRevision = navRevision;
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 30; col++) {
                navDistance[row][col] = 1_000_000;
            }
        }
        if (isNavCellBlocked(targetRow, targetCol)) return;

        int head = 0;
        int tail = 0;
        // Cells are packed as row * 30 + col. Each cell is enqueued at most once, so the queue
        // never needs more than 600 entries.
        navQueue[tail++] = targetRow * 30 + targetCol;
        navDistance[targetRow][targetCol] = 0;
        int[] dRow = {-1, 1, 0, 0};
        int[] dCol = {0, 0, -1, 1};
        while (head < tail) {
            int current = navQueue[head++];
            int row = current / 30;
            int col = current % 30;
            int next = navDistance[row][col] + 1;
            for (int i = 0; i < 4; i++) {
                int nextRow = row + dRow[i];
                int nextCol = col + dCol[i];
                if (nextRow < 0 || nextRow >= 20 || nextCol < 0 || nextCol >= 30
                        || navDistance[nextRow][nextCol] != 1_000_000
                        || isNavCellBlocked(nextRow, nextCol)) continue;
                navDistance[nextRow][nextCol] = next;
                navQueue[tail++] = nextRow * 30 + nextCol;
            }
        }
    }

    /**
     * Steps to the neighbouring cell with the lowest distance, allowing diagonals. Diagonals that
     * would cut a blocked corner are skipped. The result is the unnormalised offset to that cell's
     * centre. It is zero when no neighbour is closer, such as at the player's cell or in an
     * unreachable pocket; bosses then try local steering instead.
     */
    private Vector2 chooseNavigationDirection(Zombie zombie) {
        int row = worldToRow(zombie.position.y);
        int col = worldToCol(zombie.position.x);
        int best = navDistance[row][col];
        int bestRow = row;
        int bestCol = col;
        for (int dr = -1; dr <= 1; dr++) {
            for (int dc = -1; dc <= 1; dc++) {
                if (dr == 0 && dc == 0) continue;
                int nextRow = row + dr;
                int nextCol = col + dc;
                if (nextRow < 0 || nextRow >= 20 || nextCol < 0 || nextCol >= 30
                        || isNavCellBlocked(nextRow, nextCol)) continue;
                if (dr != 0 && dc != 0
                        && (isNavCellBlocked(row, nextCol) || isNavCellBlocked(nextRow, col))) {
                    continue;
                }
                Vector2 waypoint = new Vector2(colToWorld(nextCol), rowToWorld(nextRow));
                // Large bodies also need room at the waypoint and a clear path to it, because the
                // grid distances only consider cell centres.
                if ((zombie.boss || zombie.halfSize > 0.5f)
                        && (!isBossPositionValid(waypoint, zombie.halfSize)
                        || !canTraverse(zombie.position, waypoint, zombie.halfSize))) {
                    continue;
                }
                int distance = navDistance[nextRow][nextCol];
                if (distance < best) {
                    best = distance;
                    bestRow = nextRow;
                    bestCol = nextCol;
                }
            }
        }
        if (bestRow == row && bestCol == col) {
            return zombie.boss ? chooseBossLocalDirection(zombie) : new Vector2();
        }
        return new Vector2(colToWorld(bestCol), rowToWorld(bestRow)).sub(zombie.position);
    }

    /**
     * Tries directions fanning out from the line toward the player and returns
     * the first one the boss can step 1.15 units along; zero if none fits.
     */
    private Vector2 chooseBossLocalDirection(Zombie zombie) {
        // Unlike chooseNavigationDirection, this returns a unit direction rather than an offset.
        Vector2 toPlayer = new Vector2(player.position).sub(zombie.position);
        // Standing on the player would give no angle, so the current facing is used instead.
        if (toPlayer.isZero(0.001f)) toPlayer.set(zombie.facingDirection);
        float baseAngle = toPlayer.angleDeg();
        for (float offset : new float[]{0f, 45f, -45f, 90f, -90f, 135f, -135f, 180f}) {
            Vector2 direction = new Vector2(1f, 0f).setAngleDeg(baseAngle + offset);
            Vector2 waypoint = new Vector2(zombie.position).mulAdd(direction, 1.15f);
            if (isBossPositionValid(waypoint, zombie.halfSize)
                    && canTraverse(zombie.position, waypoint, zombie.halfSize)) {
                return direction;
            }
        }
        return new Vector2();
    }

    /**
     * Anything outside the grid counts as blocked, so callers need no separate bounds check.
     */
    private boolean isNavCellBlocked(int row, int col) {
        return row < 0 || row >= 20 || col < 0 || col >= 30
                || isBlockingTile(mapGrid[row][col]);
    }

    /**
     * The grid spans x from -15 to 15, e.g. x = -15 maps to col 0 and x = 14.9 to col 29. Values
     * outside that range are clamped to the edge column.
     */
    private static int worldToCol(float x) {
        return MathUtils.clamp(MathUtils.floor(x + 15f), 0, 29);
    }

    /**
     * Rows grow downward from y = 10, e.g. y = 9.5 maps to row 0 and y = -9.5 to row 19. Values
     * outside that range are clamped.
     */
    private static int worldToRow(float y) {
        return MathUtils.clamp(MathUtils.floor(10f - y), 0, 19);
    }

    private void updateEffects(float deltaTime) {
        for (Destructible destructible : destructibles)
            destructible.hitFlash = Math.max(0f, destructible.hitFlash - deltaTime * 7f);
        // These loops run backwards so that removeIndex does not skip the element that moves into
        // the freed slot.
        for (int i = effectParticles.size - 1; i >= 0; i--) {
            EffectParticle particle = effectParticles.get(i);
            particle.position.mulAdd(particle.velocity, deltaTime);
            // The factor is clamped at zero so a long frame stops the particle instead of
            // reversing it. For example, drag 4 with a 0.3 s frame gives 1 - 1.2, which becomes 0.
            particle.velocity.scl(Math.max(0f, 1f - particle.drag * deltaTime));
            particle.rotation += particle.angularVelocity * deltaTime;
            particle.life -= deltaTime;
            if (particle.life <= 0f) effectParticles.removeIndex(i);
        }
        for (int i = impactPulses.size - 1; i >= 0; i--) {
            ImpactPulse pulse = impactPulses.get(i);
            pulse.life -= deltaTime;
            if (pulse.life <= 0f) impactPulses.removeIndex(i);
        }
        for (int i = beamEffects.size - 1; i >= 0; i--) {
            BeamEffect beam = beamEffects.get(i);
            beam.life -= deltaTime;
            if (beam.life <= 0f) beamEffects.removeIndex(i);
        }
        for (int i = bloodStains.size - 1; i >= 0; i--) {
            BloodStain stain = bloodStains.get(i);
            stain.life -= deltaTime;
            if (stain.life <= 0f) {
                // Expired stains must also leave the rendered scenes, not just this list.
                removeDynamicScene(stain.scene);
                bloodStains.removeIndex(i);
            }
        }
    }
}
