package com.fenlavia.zombiesurvivor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlavia.zombiesurvivor.desktop.DesktopLauncher;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** A developer-build desktop run uploads its log, through ZOMBIE_LOG_UPLOAD_URL, to the receiver stand-in. */
public class LogUploadTest {

    @Test public void completedChapterUploadsTheLogToTheConfiguredReceiver() throws Exception {
        File log = Files.createTempFile("log-upload-run", ".log").toFile();
        try (LogReceiverProcess receiver = new LogReceiverProcess(0, "unused-key")) {
            ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), DesktopLauncher.class.getName());
            builder.environment().put("ZOMBIE_LOG_UPLOAD_URL", "http://127.0.0.1:" + receiver.port + "/upload");
            // The chapter review places the player at chapter 1's boss and auto-clear removes it, so
            // the chapter ends at once (a developer build uploads its log then).
            builder.environment().put("ZOMBIE_REVIEW_CHAPTER", "1");
            builder.environment().put("ZOMBIE_REVIEW_BOSS", "1");
            builder.environment().put("ZOMBIE_REVIEW_AUTO_CLEAR", "1");
            Process game = builder.redirectErrorStream(true).redirectOutput(log).start();
            try {
                List<String> uploads = receiver.await("--- end of log upload ", 1, 180000);
                assertEquals(new String(Files.readAllBytes(log.toPath())), 1, uploads.size());
            } finally {
                game.destroy();
                game.waitFor();
            }
            String stored = String.join("\n", receiver.await("", 0, 0));
            assertTrue(stored, stored.contains("Runtime chapter review: chapter=1"));
            assertTrue(stored, stored.contains("Campaign progression persistence skipped: chapter=1"));
        }
    }
}
