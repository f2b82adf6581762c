package com.fenlavia.zombiesurvivor.core;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.fenlavia.zombiesurvivor.core.audio.GameAudio;
import com.fenlavia.zombiesurvivor.core.balance.CampaignBalance;
import com.fenlavia.zombiesurvivor.core.balance.GameBalance;
import net.mgsx.gltf.scene3d.scene.Scene;

public class ZombieSiegeGame extends ApplicationAdapter {
    private static final Color HUD_DANGER = Color.valueOf("e25b4dff");

    private enum EnemyState { SPAWNING, IDLE, TURNING, MOVING, ATTACKING, STAGGERED, BOSS_WINDUP, BOSS_RECOVER, VAMPIRE_VANISH, VAMPIRE_APPEAR }

    private enum StoryOverlay { NONE, MAIN_MENU, CHAPTER_SELECT, DIALOGUE, CHAPTER_COMPLETE, PAUSED }

    private enum ExplosionKind { GRENADE, ROCKET, BARREL, MORTAR, AIRSTRIKE, BOSS }

    private GameAudio audio;
    private PerspectiveCamera camera;
    private OrthographicCamera hudCamera;
    private SpriteBatch batch;
    private Texture pixel;
    private Texture vignette;
    private float uiWidth = 1380;
    private float cameraShake;
    private final Color sceneTint = new Color(0.12f, 0.16f, 0.2f, 0.035f);
    private final char[][] mapGrid;

    private final Player player;
    private final Array<Bullet> bullets;
    private final Array<Bullet> bossBullets;
    private final Array<Zombie> zombies;
    private final Array<Destructible> destructibles;
    private final Array<Pickup> pickups;
    private final Array<Grenade> grenades;
    private final Array<SentryTurret> sentryTurrets;

    private WeaponType currentWeapon;

    private float damageFlash;

    private boolean gameOver;

    private enum GameMode { SURVIVAL, STORY }

    private GameMode gameMode;
    private StoryOverlay storyOverlay;

    private boolean privacyPromptVisible;
    private boolean developerToolsVisible;
    private boolean settingsVisible;

    private int storyChapterIndex = 0;

    /**
     * Story chapter 0 uses a higher, farther camera with more look-ahead. World y maps to -z, so
     * the camera sits cameraDistance toward +z from the player.
     */
    private void updateCamera() {
        boolean storyOpening = gameMode == GameMode.STORY && storyChapterIndex == 0;
        float cameraHeight = storyOpening ? 21.5f : 17.5f;
        float cameraDistance = storyOpening ? 15.5f : 11.8f;
        float lookAhead = storyOpening ? 3.4f : 2.8f;
        // The camera follows only part of the player's x: x=10 gives 3.2, and x=20 is clamped to
        // 4.
        float targetCameraX = MathUtils.clamp(player.position.x * 0.32f, -4f, 4f);
        float targetZ = -player.position.y - lookAhead;
        // Shake decays 2.4 per second of frame time, so a shake of 0.6 lasts 0.25 s.
        cameraShake = Math.max(0, cameraShake - Gdx.graphics.getDeltaTime() * 2.4f);
        float offsetX = cameraShake > 0 ? MathUtils.random(-cameraShake, cameraShake) : 0;
        float offsetZ = cameraShake > 0 ? MathUtils.random(-cameraShake, cameraShake) : 0;
        // Each call moves a fixed fraction of the way to the target, so the smoothing speed
        // depends on how often this runs.
        camera.position.x = MathUtils.lerp(camera.position.x, targetCameraX + offsetX, 0.16f);
        camera.position.y = MathUtils.lerp(camera.position.y, cameraHeight, 0.08f);
        camera.position.z = MathUtils.lerp(camera.position.z, -player.position.y + cameraDistance + offsetZ, 0.16f);
        camera.lookAt(targetCameraX, 0, targetZ);
    }

    private void playShootSound(WeaponType weapon) {
        if (audio == null) {
            return;
        }

        // Weapons without their own cue fall back to the pistol sound. The pan is 0 because the
        // shot comes from the player.
        GameAudio.WeaponCue cue = switch (weapon) {
            case SMG -> GameAudio.WeaponCue.SMG;
            case SHOTGUN -> GameAudio.WeaponCue.SHOTGUN;
            case RIFLE -> GameAudio.WeaponCue.RIFLE;
            case LASER -> GameAudio.WeaponCue.LASER;
            case MINIGUN -> GameAudio.WeaponCue.MINIGUN;
            case ROCKET -> GameAudio.WeaponCue.ROCKET;
            default -> GameAudio.WeaponCue.PISTOL;
        };
        audio.playWeapon(cue, weapon.soundVolume, 0f);
    }

    private void playUiCue(GameAudio.UiCue cue) {
        if (audio != null) audio.playUi(cue);
    }

    /**
     * A null position means a non-positional sound at full gain. Gain falls off with distance from
     * the player over a 20-unit range.
     */
    private float audioGain(Vector2 worldPosition) {
        return worldPosition == null ? 1f : GameAudio.distanceGain(player.position.dst(worldPosition), 20f);
    }

    /**
     * Pan uses only the x offset from the player, over a 12-unit width.
     */
    private float audioPan(Vector2 worldPosition) {
        return worldPosition == null ? 0f : GameAudio.spatialPan(worldPosition.x, player.position.x, 12f);
    }

    private char tileAt(Vector2 position) {
        int row = worldToRow(position.y);
        int column = worldToCol(position.x);
        // Outside the 30x20 map counts as open ground.
        return row < 0 || row >= 20 || column < 0 || column >= 30
                ? '.'
                : mapGrid[row][column];
    }

    private GameAudio.Surface audioSurfaceAt(Vector2 position) {
        return GameAudio.impactSurfaceForTile(
                tileAt(position), storyChapterIndex, gameMode == GameMode.SURVIVAL);
    }

    private void playMaterialImpact(GameAudio.Surface surface, Vector2 worldPosition, float volume) {
        if (audio != null) audio.playImpact(surface, volume * audioGain(worldPosition), audioPan(worldPosition));
    }

    /**
     * GRENADE and any kind not listed map to the grenade cue.
     */
    private static GameAudio.ExplosionCue audioExplosionCue(ExplosionKind kind) {
        return switch (kind) {
            case ROCKET -> GameAudio.ExplosionCue.ROCKET;
            case BARREL -> GameAudio.ExplosionCue.BARREL;
            case MORTAR -> GameAudio.ExplosionCue.MORTAR;
            case AIRSTRIKE -> GameAudio.ExplosionCue.AIRSTRIKE;
            case BOSS -> GameAudio.ExplosionCue.BOSS;
            default -> GameAudio.ExplosionCue.GRENADE;
        };
    }

    private void playEnemySpecialSound(Zombie enemy, GameAudio.EnemyCue cue, float volume) {
        if (audio != null && enemy != null) {
            audio.playEnemyAttack(cue, volume * audioGain(enemy.position), audioPan(enemy.position));
        }
    }

    /**
     * Every transform is rebuilt from identity each call, so per-frame offsets such as recoil, hit
     * nudges and pulses never accumulate. calculateTransforms must follow each change for node
     * transforms to update.
     */
    private void applyTransforms() {
        applyPlayerTransforms();

        for (Bullet bullet : bullets) {
            Vector3 renderPosition = to3D(bullet.position, bullet.height);
            bullet.scene.modelInstance.transform.idt();
            bullet.scene.modelInstance.transform.translate(renderPosition);
            bullet.scene.modelInstance.transform.scale(bullet.type.scale, bullet.type.scale, bullet.type.scale);
            bullet.scene.modelInstance.transform.rotate(Vector3.Y, bullet.velocity.angleDeg());
            bullet.scene.modelInstance.calculateTransforms();
        }

        // Boss orbs pulse in size and face one of eight directions.
        for (Bullet bullet : bossBullets) {
            Vector3 renderPosition = to3D(bullet.position, bullet.height);
            bullet.scene.modelInstance.transform.idt();
            bullet.scene.modelInstance.transform.translate(renderPosition);
            // Orb scale swings between 2.72 and 3.68 (3.2 ±15%), with one pulse every 2π/6 ≈ 1.05
            // units of life.
            float orbScale = 3.2f * (1f + 0.15f * MathUtils.sin(bullet.life * 6f));
            bullet.scene.modelInstance.transform.scale(orbScale, orbScale, orbScale);
            bullet.scene.modelInstance.transform.rotate(Vector3.Y, snapAngle8(bullet.velocity.angleDeg()));
            bullet.scene.modelInstance.calculateTransforms();
        }

        for (Grenade grenade : grenades) {
            grenade.scene.modelInstance.transform.idt();
            grenade.scene.modelInstance.transform.translate(to3D(grenade.position, grenade.height));
            grenade.scene.modelInstance.transform.rotate(Vector3.Y, grenade.rotation);
            grenade.scene.modelInstance.transform.rotate(Vector3.X, grenade.rotation * 0.7f);
            grenade.scene.modelInstance.calculateTransforms();
        }

        for (SentryTurret turret : sentryTurrets) {
            turret.scene.modelInstance.transform.idt();
            turret.scene.modelInstance.transform.translate(to3D(turret.position, 0));
            turret.scene.modelInstance.transform.rotate(Vector3.Y, turret.facingAngle);
            turret.scene.modelInstance.calculateTransforms();
        }

        for (Zombie zombie : zombies) {
            // The sink offset is -0.48 * emergeTime / 0.65, so emergeTime 0.65 draws the body 0.48
            // below ground and emergeTime 0 draws it at ground level.
            float spawnRevealProgress = zombie.emergeTime / 0.65f;
            Vector3 renderPosition = to3D(zombie.position, -0.48f * spawnRevealProgress);
            // The knock-back nudge follows hitDirection and fades with hitFlash. Its y component
            // maps to -z.
            if (zombie.hitFlash > 0) {
                renderPosition.x += zombie.hitDirection.x * zombie.hitFlash * 0.1f;
                renderPosition.z -= zombie.hitDirection.y * zombie.hitFlash * 0.1f;
            }
            zombie.scene.modelInstance.transform.idt();
            zombie.scene.modelInstance.transform.translate(renderPosition);
            float renderScale = zombie.scale;
            if (zombie.state == EnemyState.BOSS_WINDUP) {
                // elapsedProgress runs from 0 at stateTimer 0.82 to 1 at stateTimer 0. The boss
                // swells up to 16% with a 2.5% wobble of four full sine cycles, which ends at
                // exactly 1.16 because sin(8π) is 0.
                float elapsedProgress = 1f - MathUtils.clamp(zombie.stateTimer / 0.82f, 0f, 1f);
                renderScale *= 1f + 0.16f * elapsedProgress
                        + 0.025f * MathUtils.sin(elapsedProgress * MathUtils.PI * 8f);
            } else if (zombie.state == EnemyState.BOSS_RECOVER) {
                // Recovery scale climbs from 0.9 at stateTimer 0.34 back to 1.0 at stateTimer 0.
                renderScale *= MathUtils.lerp(0.9f, 1f,
                        1f - MathUtils.clamp(zombie.stateTimer / 0.34f, 0f, 1f));
            } else if (zombie.state == EnemyState.VAMPIRE_VANISH) {
                // Vanish shrinks the model as stateTimer falls from 0.3 to 0. The 0.04 floor keeps
                // the scale above zero.
                renderScale *= MathUtils.clamp(zombie.stateTimer / 0.3f, 0.04f, 1f);
            } else if (zombie.state == EnemyState.VAMPIRE_APPEAR) {
                // Appear is the reverse: stateTimer 0.34 gives the 0.04 floor and stateTimer 0
                // gives full size.
                renderScale *= MathUtils.clamp(1f - zombie.stateTimer / 0.34f, 0.04f, 1f);
            }
            // A hit inflates the model by 7% per unit of hitFlash, on top of any state scaling.
            renderScale *= 1f + zombie.hitFlash * 0.07f;
            zombie.scene.modelInstance.transform.scale(renderScale, renderScale, renderScale);
            zombie.scene.modelInstance.transform.rotate(Vector3.Y, zombie.facingAngle);
            zombie.scene.modelInstance.calculateTransforms();
        }

        for (Destructible destructible : destructibles) {
            Vector3 renderPosition = to3D(destructible.position, 0);
            float flashScale = 1f + destructible.hitFlash * 0.06f;
            destructible.scene.modelInstance.transform.idt();
            destructible.scene.modelInstance.transform.translate(renderPosition);
            destructible.scene.modelInstance.transform.scale(flashScale, flashScale, flashScale);
            destructible.scene.modelInstance.transform.rotate(Vector3.Y, destructible.rotation);
            destructible.scene.modelInstance.calculateTransforms();
        }

        for (Pickup pickup : pickups) {
            // Pickups bob between heights 0.04 and 0.20 and spin 55 degrees per unit of age.
            Vector3 renderPosition = to3D(pickup.position, 0.12f + MathUtils.sin(pickup.age * 3f) * 0.08f);
            pickup.scene.modelInstance.transform.idt();
            pickup.scene.modelInstance.transform.translate(renderPosition);
            pickup.scene.modelInstance.transform.rotate(Vector3.Y, pickup.age * 55f);
            pickup.scene.modelInstance.transform.scale(pickup.scale, pickup.scale, pickup.scale);
            pickup.scene.modelInstance.calculateTransforms();
        }
    }

    /**
     * The arm pose must be set before calculateTransforms so the hand nodes' global transforms
     * reflect it. The weapon transform and the muzzle position are then built from those hands.
     */
    private void applyPlayerTransforms() {
        Vector3 renderPosition = to3D(player.position, 0f);
        player.bodyScene.modelInstance.transform.idt();
        player.bodyScene.modelInstance.transform.translate(renderPosition);
        player.bodyScene.modelInstance.transform.scale(1.38f, 1.38f, 1.38f);
        player.bodyScene.modelInstance.transform.rotate(Vector3.Y, player.facingAngle + 0f);
        applyPlayerWeaponPose();
        player.bodyScene.modelInstance.calculateTransforms();

        if (player.rightHand != null) {
            // The hand translation is in model space, so it is multiplied by the body transform to
            // get a world-space anchor.
            player.rightHand.globalTransform.getTranslation(player.weaponAnchor);
            player.weaponAnchor.mul(player.bodyScene.modelInstance.transform);
        } else {
            // Without a right-hand bone, the weapon sits 1.15 up at the player's position, with
            // world y mapped to -z.
            player.weaponAnchor.set(player.position.x, 1.15f, -player.position.y);
        }
        // The grip is logged at most once, and only when both hand bones exist.
        if (!player.gripLogged
                && player.leftHand != null && player.rightHand != null) {
            player.leftHand.globalTransform.getTranslation(player.leftHandAnchor);
            player.rightHand.globalTransform.getTranslation(player.rightHandAnchor);
            player.gripLogged = true;
            logInfo("Player two-hand grip: left=" + fmt2(player.leftHandAnchor.x)
                    + "," + fmt2(player.leftHandAnchor.y) + "," + fmt2(player.leftHandAnchor.z)
                    + ", right=" + fmt2(player.rightHandAnchor.x)
                    + "," + fmt2(player.rightHandAnchor.y) + "," + fmt2(player.rightHandAnchor.z)
                    + ", separation=" + fmt2(player.leftHandAnchor.dst(player.rightHandAnchor)));
        }

        // A zero facing vector cannot be normalized, so it defaults to +x.
        Vector2 aimDirection = player.facingDirection.isZero(0.001f)
                ? new Vector2(1f, 0f) : player.facingDirection.cpy().nor();
        float recoilDistance = player.weaponRecoil * 0.1f;
        // Recoil pushes the weapon back against the aim, 0.1 per unit of weaponRecoil. The z term
        // is +aim.y because world y maps to -z.
        player.weaponAnchor.add(-aimDirection.x * recoilDistance, 0f, aimDirection.y * recoilDistance);
        player.weaponScene.modelInstance.transform.idt();
        player.weaponScene.modelInstance.transform.translate(player.weaponAnchor);
        player.weaponScene.modelInstance.transform.rotate(Vector3.Y, player.facingAngle);
        player.weaponScene.modelInstance.transform.scale(1f, 1f, 1f);
        // This applies after the rotation, so the grip offset is in the weapon's own frame and the
        // grip point, not the model origin, lands on the hand anchor.
        player.weaponScene.modelInstance.transform.translate(
                -currentWeapon.gripX, -currentWeapon.gripHeight, 0f);
        player.weaponScene.modelInstance.calculateTransforms();
        // The muzzle is a weapon-local point taken through the finished weapon transform, so this
        // must come after the weapon transform is built.
        player.muzzlePosition.set(currentWeapon.muzzleX, currentWeapon.muzzleHeight, 0f)
                .mul(player.weaponScene.modelInstance.transform);
    }

    /**
     * The pistol uses slightly wider and higher angles. The right arm mirrors the left by negating
     * the x rotations.
     */
    private void applyPlayerWeaponPose() {
        float armSpreadDegrees = currentWeapon == WeaponType.PISTOL ? 78f : 76f;
        float elbowBendDegrees = currentWeapon == WeaponType.PISTOL ? -15f : -18f;
        float driftDegrees = currentWeapon == WeaponType.PISTOL ? 52f : 50f;
        float shoulderLiftDegrees = currentWeapon == WeaponType.PISTOL ? 24f : 20f;
        setBoneRotation(player.leftUpperArm, driftDegrees, 0f, armSpreadDegrees);
        setBoneRotation(player.leftForeArm, shoulderLiftDegrees, 0f, elbowBendDegrees);
        setBoneRotation(player.rightUpperArm, -driftDegrees, 0f, armSpreadDegrees);
        setBoneRotation(player.rightForeArm, -shoulderLiftDegrees, 0f, elbowBendDegrees);
    }

    /**
     * Clearing isAnimated makes libGDX rebuild the local transform from rotation, so the Euler
     * angles take effect. Bones the rig lacks are skipped.
     */
    private static void setBoneRotation(Node bone, float x, float y, float z) {
        if (bone == null) return;
        bone.isAnimated = false;
        bone.rotation.setEulerAngles(x, y, z);
    }

    /**
     * Draw order is layering: tint and vignette, then the menu or the game layers, then developer
     * tools or settings. The damage flash covers all of those, and the privacy prompt goes last so
     * nothing covers it. The color is reset to white before end.
     */
    private void drawHud() {
        batch.setProjectionMatrix(hudCamera.combined);
        batch.begin();

        batch.setColor(sceneTint);
        batch.draw(pixel, 0, 0, uiWidth, 628f);
        batch.setColor(Color.WHITE);
        batch.draw(vignette, 0, 0, uiWidth, 628f);

        // The main menu replaces effects, HUD and story overlays entirely.
        if (storyOverlay == StoryOverlay.MAIN_MENU) {
            drawMainMenu();
        } else {
            drawEffects();
            if (gameOver) {
                drawGameOverRecords();
            } else {
                drawGameHud();
            }
            if (storyOverlay == StoryOverlay.CHAPTER_SELECT) drawChapterSelect();
            else if (storyOverlay == StoryOverlay.DIALOGUE) drawStoryDialogue();
            else if (storyOverlay == StoryOverlay.CHAPTER_COMPLETE) drawChapterComplete();
            else if (storyOverlay == StoryOverlay.PAUSED) drawPauseOverlay();
        }

        // When both are open, developer tools take precedence and settings are not drawn.
        if (developerToolsVisible) {
            drawDeveloperTools();
        } else if (settingsVisible) {
            drawSettings();
        }

        if (damageFlash > 0) {
            // The flash alpha is 0.2 * damageFlash, so a damageFlash of 1 tints the screen 20%.
            batch.setColor(HUD_DANGER.r, HUD_DANGER.g, HUD_DANGER.b, damageFlash * 0.2f);
            batch.draw(pixel, 0, 0, uiWidth, 628f);
        }

        if (privacyPromptVisible) drawPrivacyConsent();

        batch.setColor(Color.WHITE);
        batch.end();
    }

    /**
     * Each bullet owns its own effectColor instance, so changing one bullet's color does not
     * affect others.
     */
    private static final class Bullet {
        final Vector2 position = new Vector2();
        final Vector2 velocity = new Vector2();
        final Color effectColor = new Color(Color.valueOf("ff6622ff"));
        Scene scene;
        BulletType type;
        GameBalance.WeaponId sourceWeapon;
        float damage;
        float height;
        float life;
        boolean isBossBullet;
        float trailTimer;
    }

    private static final class Destructible {
        final Vector2 position = new Vector2();
        final Rectangle bounds = new Rectangle();
        Scene scene;
        DestructibleType type;
        float health;
        boolean playerPlaced;
        float hitFlash;
        float rotation;
        GameAudio.Surface impactSurface;
    }

    private static final class SentryTurret {
        final Vector2 position = new Vector2();
        Scene scene;
        TurretType type;
        float health;
        float cooldown;
        int ammo;
        float facingAngle;
        int shotIndex;
    }

    private static final class Grenade {
        final Vector2 position = new Vector2();
        final Vector2 velocity = new Vector2();
        Scene scene;
        float height;
        float verticalVelocity;
        float fuse;
        float rotation;
    }

    private static final class Pickup {
        final Vector2 position = new Vector2();
        Scene scene;
        PickupType type;
        float scale = 1f;
        float life;
        float age;
        int salvageAmount;
        WeaponType weaponReward;
        CampaignBalance.GadgetId gadgetReward;
        float ammoRecoveryRatio;
        float recoveryHealth;
        boolean persistent;
        boolean criticalSupply;
        boolean rewardClaim;
    }

}
