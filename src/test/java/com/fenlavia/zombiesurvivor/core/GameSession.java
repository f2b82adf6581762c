package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper: one real ZombieSiegeGame in an LWJGL3 window (GL 3.2 core, under Xvfb) on its own
 * thread. Checks run on the game's thread between frames; input goes through the game's own
 * input processor, in screen pixels; private state is read by reflection.
 */
final class GameSession {
    final ZombieSiegeGame game = new ZombieSiegeGame();
    private final Thread thread;
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private volatile Throwable failure;
    private volatile long frames;
    /** Runs on the game's thread right after each frame is drawn, before it is shown. */
    volatile Runnable afterFrame;

    /** Starts the game with the given ZOMBIE_* options (read as system properties). */
    GameSession(String... options) throws Exception {
        // A death or a chapter's end uploads the log: keep that upload on this machine.
        System.setProperty("ZOMBIE_LOG_UPLOAD_URL", "http://127.0.0.1:9/upload");
        for (int i = 0; i < options.length; i += 2) System.setProperty(options[i], options[i + 1]);
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setOpenGLEmulation(Lwjgl3ApplicationConfiguration.GLEmulation.GL30, 3, 2);
        config.setWindowedMode(320, 180);
        config.disableAudio(true);
        config.useVsync(false);
        config.setForegroundFPS(0);
        thread = new Thread(() -> {
            try {
                new Lwjgl3Application(new ApplicationListener() {
                    @Override public void create() { game.create(); started.complete(null); }
                    @Override public void resize(int width, int height) { game.resize(width, height); }
                    @Override public void render() {
                        game.render();
                        Runnable check = afterFrame;
                        if (check != null) check.run();
                        frames++;
                    }
                    @Override public void pause() { game.pause(); }
                    @Override public void resume() { game.resume(); }
                    @Override public void dispose() { game.dispose(); }
                }, config);
            } catch (Throwable t) {
                failure = t;
                started.completeExceptionally(t);
            }
        }, "game");
        thread.start();
        started.get(120, TimeUnit.SECONDS);
    }

    /** Runs the call on the game's thread, between two frames. */
    <T> T onGame(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    void frames(int count) throws Exception {
        long target = frames + count;
        while (frames < target) {
            if (failure != null || !thread.isAlive()) throw new AssertionError("game stopped", failure);
            Thread.sleep(2);
        }
    }

    /** Steps frames until the condition holds on the game's thread; false after maxFrames. */
    boolean framesUntil(int maxFrames, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < maxFrames; i++) {
            if (onGame(condition::getAsBoolean)) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    <T> T get(Object owner, String name) {
        try {
            Class<?> type = owner.getClass();
            while (true) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return (T) field.get(owner);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                    if (type == null) throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    <T> T get(String name) {
        return get(game, name);
    }

    float uiScale() {
        return get("uiScale");
    }

    /** Screen pixels (top-left origin) of a point in UI units (bottom-left origin). */
    int[] screen(float uiX, float uiY) {
        return new int[] { Math.round(uiX * uiScale()), Math.round(Gdx.graphics.getHeight() - uiY * uiScale()) };
    }

    InputProcessor input() {
        return Gdx.input.getInputProcessor();
    }

    /** Taps the centre of a HUD button. */
    void tap(String button) throws Exception {
        onGame(() -> tapOn(get(button)));
    }

    /** Taps the centre of a hit box in UI units. Call it on the game's thread. */
    boolean tapOn(Rectangle r) {
        int[] p = screen(r.x + r.width / 2f, r.y + r.height / 2f);
        input().touchDown(p[0], p[1], 5, 0);
        return input().touchUp(p[0], p[1], 5, 0);
    }

    /**
     * Puts a finger down on one half of the screen (left: move stick, right: aim stick) at a
     * point clear of the HUD buttons, and drags it by the offset in UI units. On a side the
     * pointer already holds, only the drag takes effect. Call it on the game's thread.
     */
    boolean touchStick(boolean left, int pointer, Vector2 offset) {
        float uiWidth = get("uiWidth");
        float x = left ? uiWidth * 0.3f : uiWidth * 0.6f;
        int[] p = screen(x, 300f);
        input().touchDown(p[0], p[1], pointer, 0);
        int[] q = screen(x + offset.x, 300f + offset.y);
        return input().touchDragged(q[0], q[1], pointer);
    }

    void stick(boolean left, int pointer, Vector2 offset) throws Exception {
        onGame(() -> touchStick(left, pointer, offset));
    }

    void release(int pointer) throws Exception {
        onGame(() -> input().touchUp(0, 0, pointer, 0));
    }

    void close() throws Exception {
        if (thread.isAlive()) Gdx.app.postRunnable(() -> Gdx.app.exit());
        thread.join(60000);
    }
}
