/*
 * Draws every HUD icon at runtime into one transparent RGBA pixmap laid out as a grid of 64-pixel
 * cells, uploads it as a single texture and hands out one TextureRegion per icon. The constructor
 * sizes and clears the grid, sends each icon through drawIcon to its shape method, then slices
 * regions by ordinal with the same column and row formula drawIcon uses, so the two must stay in
 * step. Shape methods combine filled rectangles, triangles, circles and stamped thick lines, and
 * carve holes with the cut helpers. All drawing shares the pixmap's colour and blending state,
 * which every helper leaves as opaque white with SourceOver.
 */
package com.fenlavia.zombiesurvivor.core.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Disposable;

/**
 * Генерирует маленький icon-atlas во время выполнения.
 *
 * PNG не загружаются из файлов: все значки рисуются в Pixmap, затем попадают в один
 * Texture и резолвятся через TextureRegion.
 */
public final class HudIconAtlas implements Disposable {
    /**
     * Declaration order sets each icon's ordinal and so its cell: ordinal i lands in column i % 8,
     * row i / 8. Reordering moves cells consistently, but a new constant with no case in drawIcon
     * gets an empty, transparent cell.
     */
    public enum Icon {
        PISTOL, SMG, SHOTGUN, RIFLE, LASER, MINIGUN, ROCKET,
        BARREL, BARRICADE, GRENADE,
        SENTRY, MORTAR, ROCKET_TURRET, AIRSTRIKE,
        HEALTH, OBJECTIVE, BOSS,
        PAUSE, SETTINGS, BACK, PLAY, RESTART, LOCK, CHECK,
        SURVIVAL, CHAPTER, SALVAGE, AMMO, CLOSE, CONFIRM,
        MOVE, AIM
    }

    /**
     * Shape coordinates in the icon methods are local to one cell and must stay within 0..63, or
     * they spill into a neighbouring icon, since the pixmap clips only at its outer edge.
     */
    private static final int CELL = 64;
    private static final int COLUMNS = 8;
    private final Texture texture;
    /**
     * Indexed by Icon ordinal and filled once in the constructor.
     */
    private final TextureRegion[] regions = new TextureRegion[Icon.values().length];

    public HudIconAtlas() {
        // Ceiling division: 32 icons in 8 columns gives (32 + 7) / 8 = 4 rows, so the pixmap is
        // 512 x 256; a 33rd icon would add a fifth row.
        int rows = (Icon.values().length + COLUMNS - 1) / COLUMNS;
        Pixmap pixmap = new Pixmap(COLUMNS * CELL, rows * CELL, Pixmap.Format.RGBA8888);
        // Under SourceOver a fully transparent colour would leave pixels unchanged, so blending is
        // turned off to overwrite every pixel with alpha 0, then restored for the opaque white
        // shapes.
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.setColor(0f, 0f, 0f, 0f);
        pixmap.fill();
        pixmap.setBlending(Pixmap.Blending.SourceOver);
        pixmap.setColor(Color.WHITE);

        for (Icon icon : Icon.values()) drawIcon(pixmap, icon);

        // The texture takes the finished pixels here, so every icon must be drawn before this
        // line; after it the pixmap's native memory is released.
        texture = new Texture(pixmap);
        // Linear filtering smooths icons drawn at sizes other than 64 pixels.
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();

        for (Icon icon : Icon.values()) {
            int i = icon.ordinal();
            // Region origins are top-left pixel offsets, matching pixmap coordinates, so ordinal 9
            // (GRENADE) maps to column 1, row 1, i.e. (64, 64).
            regions[i] = new TextureRegion(texture, (i % COLUMNS) * CELL, (i / COLUMNS) * CELL, CELL, CELL);
        }
    }

    /**
     * Returns the shared region, which is only valid until dispose; a null icon fails on
     * ordinal().
     */
    public TextureRegion region(Icon icon) {
        return regions[icon.ordinal()];
    }

    /**
     * The texture is the only resource held, and every region points into it.
     */
    @Override public void dispose() {
        texture.dispose();
    }

    /**
     * Turns the ordinal into the cell's top-left corner, which every shape helper adds to its
     * local coordinates.
     */
    private static void drawIcon(Pixmap p, Icon icon) {
        int x = (icon.ordinal() % COLUMNS) * CELL;
        int y = (icon.ordinal() / COLUMNS) * CELL;
        switch (icon) {
            case PISTOL -> pistol(p, x, y);
            case SMG -> smg(p, x, y);
            case SHOTGUN -> shotgun(p, x, y);
            case RIFLE -> rifle(p, x, y);
            case LASER -> laser(p, x, y);
            case MINIGUN -> minigun(p, x, y);
            case ROCKET -> rocket(p, x, y);
            case BARREL -> barrel(p, x, y);
            case BARRICADE -> barricade(p, x, y);
            case GRENADE -> grenade(p, x, y);
            case SENTRY -> sentry(p, x, y);
            case MORTAR -> mortar(p, x, y);
            case ROCKET_TURRET -> rocketTurret(p, x, y);
            case AIRSTRIKE -> airstrike(p, x, y);
            case HEALTH -> health(p, x, y);
            case OBJECTIVE -> objective(p, x, y);
            case BOSS -> boss(p, x, y);
            case PAUSE -> pause(p, x, y);
            case SETTINGS -> settings(p, x, y);
            case BACK -> back(p, x, y);
            case PLAY -> play(p, x, y);
            case RESTART -> restart(p, x, y);
            case LOCK -> lock(p, x, y);
            case CHECK -> check(p, x, y);
            case SURVIVAL -> survival(p, x, y);
            case CHAPTER -> chapter(p, x, y);
            case SALVAGE -> salvage(p, x, y);
            case AMMO -> ammo(p, x, y);
            case CLOSE -> close(p, x, y);
            case CONFIRM -> confirm(p, x, y);
            case MOVE -> move(p, x, y);
            case AIM -> aim(p, x, y);
        }
    }

    private static void pistol(Pixmap p, int x, int y) {
        rect(p, x, y, 11, 20, 42, 16);
        rect(p, x, y, 43, 23, 9, 10);
        triangle(p, x, y, 24, 35, 39, 35, 33, 55);
        rect(p, x, y, 26, 36, 10, 18);
    }

    private static void smg(Pixmap p, int x, int y) {
        rect(p, x, y, 8, 20, 46, 19);
        rect(p, x, y, 49, 23, 9, 11);
        rect(p, x, y, 17, 13, 8, 9);
        triangle(p, x, y, 25, 38, 39, 38, 34, 56);
    }

    private static void shotgun(Pixmap p, int x, int y) {
        thickLine(p, x, y, 8, 25, 54, 25, 7);
        thickLine(p, x, y, 18, 33, 55, 33, 5);
        triangle(p, x, y, 10, 30, 29, 34, 17, 53);
    }

    private static void rifle(Pixmap p, int x, int y) {
        rect(p, x, y, 12, 22, 39, 15);
        rect(p, x, y, 49, 25, 10, 8);
        triangle(p, x, y, 8, 23, 21, 23, 8, 39);
        triangle(p, x, y, 27, 36, 41, 36, 37, 54);
        rect(p, x, y, 25, 16, 18, 7);
    }

    private static void laser(Pixmap p, int x, int y) {
        rect(p, x, y, 8, 20, 45, 21);
        triangle(p, x, y, 53, 20, 60, 30, 53, 41);
        triangle(p, x, y, 20, 40, 38, 40, 30, 56);
        rect(p, x, y, 20, 13, 20, 8);
        // The slots are cut after the body and barrel fills; drawing them first would let later
        // fills paint over the holes.
        cut(p, x, y, 18, 27, 42, 4);
        cut(p, x, y, 23, 34, 24, 3);
    }

    private static void minigun(Pixmap p, int x, int y) {
        rect(p, x, y, 7, 18, 34, 25);
        rect(p, x, y, 38, 22, 8, 17);
        rect(p, x, y, 45, 18, 14, 5);
        rect(p, x, y, 45, 27, 16, 5);
        rect(p, x, y, 45, 36, 14, 5);
        triangle(p, x, y, 20, 42, 36, 42, 30, 57);
        // Carved after the body so the opening stays transparent.
        cut(p, x, y, 15, 25, 17, 11);
    }

    private static void rocket(Pixmap p, int x, int y) {
        rect(p, x, y, 8, 22, 39, 19);
        triangle(p, x, y, 47, 18, 61, 31, 47, 45);
        triangle(p, x, y, 18, 40, 35, 40, 25, 56);
        triangle(p, x, y, 34, 22, 42, 10, 47, 22);
    }

    private static void barrel(Pixmap p, int x, int y) {
        rect(p, x, y, 18, 10, 28, 44);
        thickLine(p, x, y, 17, 18, 47, 18, 4);
        thickLine(p, x, y, 17, 45, 47, 45, 4);
        thickLine(p, x, y, 32, 25, 32, 39, 4);
        thickLine(p, x, y, 25, 32, 39, 32, 4);
    }

    private static void barricade(Pixmap p, int x, int y) {
        rect(p, x, y, 9, 16, 46, 12);
        rect(p, x, y, 9, 37, 46, 12);
        rect(p, x, y, 15, 9, 7, 47);
        rect(p, x, y, 42, 9, 7, 47);
    }

    private static void grenade(Pixmap p, int x, int y) {
        p.fillCircle(x + 31, y + 37, 17);
        rect(p, x, y, 24, 13, 16, 12);
        thickLine(p, x, y, 37, 15, 50, 15, 5);
        // Two crossing 4-pixel transparent strokes carve an X through the filled body.
        cutLine(p, x, y, 22, 29, 42, 47, 4);
        cutLine(p, x, y, 42, 29, 22, 47, 4);
    }

    private static void sentry(Pixmap p, int x, int y) {
        rect(p, x, y, 12, 17, 38, 19);
        rect(p, x, y, 48, 22, 11, 8);
        rect(p, x, y, 24, 35, 17, 9);
        thickLine(p, x, y, 31, 42, 13, 56, 5);
        thickLine(p, x, y, 34, 42, 51, 56, 5);
    }

    private static void mortar(Pixmap p, int x, int y) {
        thickLine(p, x, y, 24, 43, 42, 13, 12);
        p.fillCircle(x + 43, y + 12, 8);
        thickLine(p, x, y, 25, 43, 43, 53, 5);
        rect(p, x, y, 14, 51, 39, 6);
    }

    private static void rocketTurret(Pixmap p, int x, int y) {
        thickLine(p, x, y, 18, 25, 42, 14, 11);
        thickLine(p, x, y, 28, 32, 52, 21, 11);
        rect(p, x, y, 24, 35, 22, 11);
        rect(p, x, y, 30, 45, 9, 9);
        rect(p, x, y, 15, 53, 39, 5);
    }

    private static void airstrike(Pixmap p, int x, int y) {
        triangle(p, x, y, 7, 28, 57, 20, 57, 38);
        triangle(p, x, y, 29, 27, 39, 8, 44, 27);
        triangle(p, x, y, 29, 34, 39, 55, 44, 34);
        rect(p, x, y, 18, 43, 5, 12);
        rect(p, x, y, 30, 45, 5, 12);
        rect(p, x, y, 42, 43, 5, 12);
    }

    private static void health(Pixmap p, int x, int y) {
        p.fillCircle(x + 23, y + 25, 11);
        p.fillCircle(x + 41, y + 25, 11);
        triangle(p, x, y, 14, 28, 50, 28, 32, 55);
    }

    private static void objective(Pixmap p, int x, int y) {
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * i / 4d;
            // Eight spokes 45 degrees apart, each 22 pixels long; the int cast truncates, so at 45
            // degrees the end lands at 32 + 15 = 47 rather than 47.56.
            thickLine(p, x, y, 32, 32, 32 + (int) (Math.cos(angle) * 22), 32 + (int) (Math.sin(angle) * 22), 5);
        }
        // The hub is drawn last, covering where the spokes meet.
        p.fillCircle(x + 32, y + 32, 10);
    }

    private static void boss(Pixmap p, int x, int y) {
        p.fillCircle(x + 32, y + 29, 20);
        rect(p, x, y, 19, 42, 26, 10);
        // Eye and mouth holes are cut from the filled head; the horns are added afterwards,
        // outside the cut areas.
        cut(p, x, y, 21, 24, 8, 7);
        cut(p, x, y, 35, 24, 8, 7);
        cut(p, x, y, 29, 36, 6, 8);
        triangle(p, x, y, 12, 14, 20, 17, 16, 4);
        triangle(p, x, y, 44, 17, 52, 14, 48, 4);
    }

    private static void pause(Pixmap p, int x, int y) {
        rect(p, x, y, 17, 12, 10, 40);
        rect(p, x, y, 37, 12, 10, 40);
    }

    private static void settings(Pixmap p, int x, int y) {
        p.fillCircle(x + 32, y + 32, 22);
        // The hole is carved before the teeth, which sit 25 pixels out with radius 5, so their
        // inner edge at 20 never refills the 10-pixel hole.
        cutCircle(p, x, y, 32, 32, 10);
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * i / 4d;
            p.fillCircle(x + 32 + (int) (Math.cos(angle) * 25), y + 32 + (int) (Math.sin(angle) * 25), 5);
        }
    }

    private static void back(Pixmap p, int x, int y) {
        triangle(p, x, y, 10, 32, 34, 12, 34, 52);
        rect(p, x, y, 29, 27, 27, 10);
    }

    private static void play(Pixmap p, int x, int y) {
        triangle(p, x, y, 17, 10, 54, 32, 17, 54);
    }

    private static void restart(Pixmap p, int x, int y) {
        // Consecutive segments share endpoints, and the round stamps of thickLine make those
        // joints seamless.
        thickLine(p, x, y, 15, 38, 15, 22, 6);
        thickLine(p, x, y, 15, 22, 31, 22, 6);
        thickLine(p, x, y, 19, 18, 46, 18, 6);
        thickLine(p, x, y, 46, 18, 52, 34, 6);
        thickLine(p, x, y, 52, 34, 42, 50, 6);
        thickLine(p, x, y, 42, 50, 22, 50, 6);
    }

    private static void lock(Pixmap p, int x, int y) {
        rect(p, x, y, 15, 29, 34, 27);
        thickLine(p, x, y, 22, 30, 22, 19, 7);
        thickLine(p, x, y, 22, 19, 32, 11, 7);
        thickLine(p, x, y, 32, 11, 42, 19, 7);
        thickLine(p, x, y, 42, 19, 42, 30, 7);
        // Keyhole is cut after the body so it remains transparent.
        cut(p, x, y, 29, 38, 6, 10);
    }

    private static void check(Pixmap p, int x, int y) {
        thickLine(p, x, y, 10, 33, 26, 49, 9);
        thickLine(p, x, y, 26, 49, 55, 15, 9);
    }

    private static void survival(Pixmap p, int x, int y) {
        p.fillCircle(x + 32, y + 32, 23);
        cutCircle(p, x, y, 32, 32, 14);
        thickLine(p, x, y, 32, 9, 32, 18, 5);
        thickLine(p, x, y, 32, 46, 32, 55, 5);
        thickLine(p, x, y, 9, 32, 18, 32, 5);
        thickLine(p, x, y, 46, 32, 55, 32, 5);
    }

    private static void chapter(Pixmap p, int x, int y) {
        rect(p, x, y, 10, 12, 20, 40);
        rect(p, x, y, 34, 12, 20, 40);
        // The cut clears the 30..34 strip between the two pages; the triangle drawn after it
        // partly refills that strip at the top.
        cutLine(p, x, y, 32, 15, 32, 50, 4);
        triangle(p, x, y, 26, 12, 32, 17, 38, 12);
    }

    private static void salvage(Pixmap p, int x, int y) {
        triangle(p, x, y, 12, 26, 26, 12, 35, 30);
        triangle(p, x, y, 28, 35, 43, 15, 54, 39);
        triangle(p, x, y, 14, 42, 31, 31, 37, 54);
    }

    private static void ammo(Pixmap p, int x, int y) {
        for (int i = 0; i < 3; i++) {
            // Three cartridges 13 pixels apart at x = 14, 27 and 40, each an 8-wide body with a
            // tip rising to y = 10.
            int cx = 14 + i * 13;
            rect(p, x, y, cx, 20, 8, 34);
            triangle(p, x, y, cx, 20, cx + 8, 20, cx + 4, 10);
        }
    }

    private static void close(Pixmap p, int x, int y) {
        thickLine(p, x, y, 14, 14, 50, 50, 9);
        thickLine(p, x, y, 50, 14, 14, 50, 9);
    }

    private static void confirm(Pixmap p, int x, int y) {
        // Reuses the CHECK shape, so the two cells look identical.
        check(p, x, y);
    }

    private static void move(Pixmap p, int x, int y) {
        rect(p, x, y, 28, 10, 8, 44);
        rect(p, x, y, 10, 28, 44, 8);
        triangle(p, x, y, 20, 14, 44, 14, 32, 4);
        triangle(p, x, y, 20, 50, 44, 50, 32, 60);
        triangle(p, x, y, 14, 20, 14, 44, 4, 32);
        triangle(p, x, y, 50, 20, 50, 44, 60, 32);
    }

    private static void aim(Pixmap p, int x, int y) {
        // The outer ring leaves a hole of 20 - 5 = 15 pixels radius, the inner one 7 - 4 = 3.
        ring(p, x, y, 32, 32, 20, 5);
        ring(p, x, y, 32, 32, 7, 4);
        rect(p, x, y, 29, 4, 6, 13);
        rect(p, x, y, 29, 47, 6, 13);
        rect(p, x, y, 4, 29, 13, 6);
        rect(p, x, y, 47, 29, 13, 6);
    }

    /**
     * Offsets a cell-local rectangle by the cell origin; it fills with whatever colour and
     * blending are current.
     */
    private static void rect(Pixmap p, int x, int y, int rx, int ry, int w, int h) {
        p.fillRectangle(x + rx, y + ry, w, h);
    }

    private static void triangle(Pixmap p, int x, int y, int x1, int y1, int x2, int y2, int x3, int y3) {
        p.fillTriangle(x + x1, y + y1, x + x2, y + y2, x + x3, y + y3);
    }

    /**
     * Erases instead of painting: with blending None the alpha-0 colour replaces pixels. White and
     * SourceOver must be restored afterwards because every later shape assumes that state.
     */
    private static void cut(Pixmap p, int x, int y, int rx, int ry, int w, int h) {
        p.setBlending(Pixmap.Blending.None);
        p.setColor(0f, 0f, 0f, 0f);
        p.fillRectangle(x + rx, y + ry, w, h);
        p.setBlending(Pixmap.Blending.SourceOver);
        p.setColor(Color.WHITE);
    }

    private static void cutCircle(Pixmap p, int x, int y, int cx, int cy, int r) {
        p.setBlending(Pixmap.Blending.None);
        p.setColor(0f, 0f, 0f, 0f);
        p.fillCircle(x + cx, y + cy, r);
        p.setBlending(Pixmap.Blending.SourceOver);
        p.setColor(Color.WHITE);
    }

    /**
     * Works only because thickLine draws with the current colour, which is transparent while
     * blending is off.
     */
    private static void cutLine(Pixmap p, int x, int y, int x1, int y1, int x2, int y2, int width) {
        p.setBlending(Pixmap.Blending.None);
        p.setColor(0f, 0f, 0f, 0f);
        thickLine(p, x, y, x1, y1, x2, y2, width);
        p.setBlending(Pixmap.Blending.SourceOver);
        p.setColor(Color.WHITE);
    }

    /**
     * Stamps filled circles along the segment, one per pixel of length rounded up, so no gaps open
     * and both ends come out round. From (8,25) to (54,25) that is 46 steps and 47 stamps; a
     * zero-length segment still gets one step, which avoids dividing by zero.
     */
    private static void thickLine(Pixmap p, int x, int y, int x1, int y1, int x2, int y2, int width) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy)));
        // Odd widths round down: widths 4 and 5 both give radius 2, and any width below 2 is
        // clamped to radius 1.
        int radius = Math.max(1, width / 2);
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            p.fillCircle(x + Math.round(x1 + dx * t), y + Math.round(y1 + dy * t), radius);
        }
    }

    /**
     * Fills the whole disc, then cuts out the centre; the inner radius is clamped to at least 1,
     * so a width equal to or greater than the radius still carves a tiny hole.
     */
    private static void ring(Pixmap p, int x, int y, int cx, int cy, int radius, int width) {
        p.fillCircle(x + cx, y + cy, radius);
        cutCircle(p, x, y, cx, cy, Math.max(1, radius - width));
    }
}
