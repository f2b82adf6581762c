/*
 * Starts a receiver program as a child process with the running JVM's own java launcher, reads its
 * first output line to learn the bound port, then hands the rest of the output to a daemon thread.
 * That thread appends each line to a list under the list's monitor and wakes any waiter. await
 * scans the same list under that lock until enough lines match or the deadline passes. close
 * destroys the process and waits for it, after which the reader sees end of stream and stops.
 */
package com.fenlavia.zombiesurvivor.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Runs stubs/log-receiver/LogAnalyticsReceiver.java as a child process and collects its output. */
final class LogReceiverProcess implements AutoCloseable {
    /**
     * Parsed from the first output line, so a requested port of 0 becomes the port the receiver
     * actually bound.
     */
    final int port;
    private final Process process;
    /**
     * Guarded by its own monitor: the reader thread appends and notifies, await reads and waits.
     */
    private final List<String> lines = new ArrayList<>();

    /** Port 0 takes a free port. */
    LogReceiverProcess(int port, String key) throws IOException {
        // Error output is merged into standard output, so receiver diagnostics also land in lines.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/log-receiver/LogAnalyticsReceiver.java", String.valueOf(port), key)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        // Null means the process ended before printing anything; it is destroyed so a failed start
        // leaves no running child.
        if (first == null || !first.startsWith("LogAnalyticsReceiver listening on")) {
            process.destroy();
            throw new IOException("receiver did not start: " + first);
        }
        // The port is the text after the last colon, e.g. a line ending in ":54321" gives 54321.
        this.port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) { lines.add(line); lines.notifyAll(); }
                }
            } catch (IOException ignored) {
                // The process ended.
            }
        });
        // Daemon, so an unclosed receiver's reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits up to timeoutMs until at least count output lines start with prefix; returns them all. */
    List<String> await(String prefix, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lines) {
            while (true) {
                List<String> found = new ArrayList<>();
                for (String line : lines) if (line.startsWith(prefix)) found.add(line);
                long left = end - System.currentTimeMillis();
                // left <= 0 must return here because wait(0) would block with no limit; a call
                // with count 0 and timeout 0 returns every line that starts with the prefix at
                // once.
                if (found.size() >= count || left <= 0) return found;
                lines.wait(left);
            }
        }
    }

    @Override public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
