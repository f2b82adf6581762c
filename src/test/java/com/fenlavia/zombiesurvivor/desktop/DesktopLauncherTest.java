package com.fenlavia.zombiesurvivor.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.Test;

public class DesktopLauncherTest {

    /** The desktop start opens the main menu; the game's own review options photograph it and end the run. */
    @Test
    public void startOpensMainMenuAndExitsAfterScreenshot() throws Exception {
        File dir = Files.createTempDirectory("desktop-start").toFile();
        File hud = new File(dir, "menu.png");
        File log = new File(dir, "run.log");
        ProcessBuilder builder = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                DesktopLauncher.class.getName());
        builder.environment().put("ZOMBIE_REVIEW_SCREENSHOT", hud.getAbsolutePath());
        builder.environment().put("ZOMBIE_REVIEW_SCENE_SCREENSHOT", new File(dir, "scene.png").getAbsolutePath());
        builder.environment().put("ZOMBIE_REVIEW_EXIT_AFTER_SCREENSHOT", "1");
        builder.redirectErrorStream(true).redirectOutput(log);
        Process process = builder.start();
        boolean ended = process.waitFor(180, TimeUnit.SECONDS);
        if (!ended) process.destroyForcibly();
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);

        assertTrue(output, ended);
        assertEquals(output, 0, process.exitValue());
        assertTrue(output, output.contains("create() complete"));
        assertTrue(output, output.contains("Runtime review screenshot written: " + hud.getAbsolutePath()));
        BufferedImage image = ImageIO.read(hud);
        assertEquals(1280, image.getWidth());
        // The menu draws text and panels over the scene, so the picture is not one flat colour.
        int first = image.getRGB(0, 0);
        boolean varied = false;
        for (int y = 0; y < image.getHeight() && !varied; y += 8) {
            for (int x = 0; x < image.getWidth() && !varied; x += 8) {
                varied = image.getRGB(x, y) != first;
            }
        }
        assertTrue("blank screenshot", varied);
        // The window has no alpha channel, so neither has the picture: every pixel is opaque.
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                assertEquals("alpha at " + x + "," + y, 255, image.getRGB(x, y) >>> 24);
            }
        }
    }
}
