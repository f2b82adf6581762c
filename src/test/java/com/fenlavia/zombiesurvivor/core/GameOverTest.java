/*
 * Ends a survival run by calling the game's private damagePlayer with 1000 damage on the game's
 * thread, then checks that gameOver is set. It goes to the main menu, opens chapter select and
 * taps the first chapter card. Within 60 frames the game must be in story mode at chapter index 0
 * with the dialogue overlay up.
 */
package com.fenlavia.zombiesurvivor.core;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import java.lang.reflect.Method;
import org.junit.Test;

/** After a game over, the main menu's chapter select takes the taps on its own cards. */
public class GameOverTest {

    @Test
    public void chapterCardStartsChapterAfterSurvivalGameOver() throws Exception {
        GameSession session = new GameSession("ZOMBIE_REVIEW_VFX", "BLOOD", "ZOMBIE_RENDER_FEATURES", "none");
        try {
            Object player = session.get("player");
            session.onGame(() -> {
                // The method is private, so it is looked up and opened by reflection with its
                // exact parameter types.
                Method damage = ZombieSiegeGame.class.getDeclaredMethod(
                        "damagePlayer", float.class, Vector2.class, float.class, float.class);
                damage.setAccessible(true);
                return damage.invoke(session.game, 1000f, session.<Vector2>get(player, "position"), 1f, 1f);
            });
            assertTrue(session.onGame(() -> session.<Boolean>get("gameOver")));
            session.tap("gameOverMainButton");
            session.tap("mainChapterButton");
            // Already on the game's thread, so tapOn is called directly rather than through tap.
            session.onGame(() -> session.tapOn(session.<Rectangle[]>get("chapterButtons")[0]));
            assertTrue(session.framesUntil(60, () -> "STORY".equals(session.get("gameMode").toString())
                    && session.<Integer>get("storyChapterIndex") == 0
                    && "DIALOGUE".equals(session.get("storyOverlay").toString())));
        } finally {
            session.close();
        }
    }
}
