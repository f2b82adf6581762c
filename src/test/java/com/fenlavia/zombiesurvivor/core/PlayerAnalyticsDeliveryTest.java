/*
 * Sends PlayerAnalytics events through libGDX's headless Net to a LogReceiverProcess and checks
 * delivery order, that events stay stored while the receiver is down, that withdrawn consent sends
 * nothing, and that a late reply removes only its own event. Each test gets a fresh headless
 * application, cleared preferences and a receiver on a free port. events() turns the receiver's
 * "analytics event " lines into event names, and awaitQueueSent polls the stored queue until it is
 * empty.
 */
package com.fenlavia.zombiesurvivor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** PlayerAnalytics through libGDX's real Net (headless backend) against the receiver stand-in. */
public class PlayerAnalyticsDeliveryTest {
    private static final String KEY = "test-ingest-key";
    /**
     * Captures the first lowercase name value in a stored event line; lines without it are skipped
     * by events().
     */
    private static final Pattern NAME = Pattern.compile("\"name\":\"([a-z0-9_]+)\"");

    private HeadlessApplication app;
    private Preferences prefs;
    private LogReceiverProcess receiver;
    private PlayerAnalytics analytics;

    @Before public void setUp() throws Exception {
        // Creates Gdx.app, which the preferences lookup on the next line needs.
        app = new HeadlessApplication(new ApplicationAdapter() { }, new HeadlessApplicationConfiguration());
        prefs = Gdx.app.getPreferences(PlayerAnalytics.PREFS_NAME);
        // Clears the stored queue and consent left by an earlier test before PlayerAnalytics reads
        // them.
        prefs.clear();
        prefs.flush();
        receiver = new LogReceiverProcess(0, KEY);
        analytics = new PlayerAnalytics(new GameBuildProfile("TEST", "test", "1.0", false,
                "http://127.0.0.1:" + receiver.port + "/analytics", KEY, ""));
        analytics.attach(prefs);
    }

    @After public void tearDown() throws Exception {
        receiver.close();
        prefs.clear();
        prefs.flush();
        app.exit();
    }

    @Test public void deliversEventsInOrderAndKeepsThemQueuedWhileTheReceiverIsDown() throws Exception {
        analytics.setConsent(true);
        awaitQueueSent();
        analytics.track("survival_wave_started", "wave", 1);
        awaitQueueSent();
        assertEquals(List.of("session_start", "privacy_consent", "survival_wave_started"), events(3));

        // With no receiver listening, the next event fails to send and must stay in the stored
        // queue.
        receiver.close();
        analytics.track("survival_run_ended", "wave", 1, "score", 40);
        // Gives the failed request time to finish before the stored queue is checked.
        Thread.sleep(500);
        assertTrue(prefs.getString("event.queue", "").contains("survival_run_ended"));

        // Reuses the same port so the profile's URL reaches the new receiver, whose output holds
        // only events sent from now on.
        receiver = new LogReceiverProcess(receiver.port, KEY);
        analytics.track("achievement_unlocked", "id", "first_blood");
        assertEquals(List.of("survival_run_ended", "achievement_unlocked"), events(2));
    }

    @Test public void sendsNothingAfterConsentIsWithdrawn() throws Exception {
        analytics.setConsent(true);
        awaitQueueSent();
        receiver.close();
        analytics.track("survival_wave_started", "wave", 1);
        Thread.sleep(500);

        // Withdrawing consent while an event is stored must discard it, so the new receiver never
        // sees wave 1 or wave 2.
        analytics.setConsent(false);
        receiver = new LogReceiverProcess(receiver.port, KEY);
        analytics.track("survival_wave_started", "wave", 2);
        analytics.start();
        analytics.resume();
        // Consent given again sends its own two events; nothing queued or tracked before comes first.
        analytics.setConsent(true);
        assertEquals(List.of("session_start", "privacy_consent"), events(2));
    }

    @Test public void aReplyAfterTheFullQueueDroppedTheSentEventRemovesNoOther() throws Exception {
        // The first request is answered only once the queue is full; later ones at once.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Holds the reply to the first request until all the tracking below has filled the queue.
        CountDownLatch full = new CountDownLatch(1);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                full.await();
            } catch (InterruptedException ignored) { }
            // Status 204 with length -1 answers with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            PlayerAnalytics slow = new PlayerAnalytics(new GameBuildProfile("TEST", "test", "1.0", false,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/analytics", KEY, ""));
            slow.attach(prefs);
            slow.setConsent(true);
            // session_start is in flight; privacy_consent and 199 waves push it out of the
            // 200-event queue.
            for (int wave = 0; wave < 199; wave++) slow.track("survival_wave_started", "wave", wave);
            assertTrue(bodies.poll(10, TimeUnit.SECONDS).contains("session_start"));
            full.countDown();
            // The second request must start with privacy_consent: the reply for the evicted
            // session_start removed nothing else.
            assertTrue(bodies.poll(10, TimeUnit.SECONDS).contains("privacy_consent"));
        } finally {
            server.stop(0);
        }
    }

    /** The names of the events the current receiver stored, once it has count of them. */
    private List<String> events(int count) throws InterruptedException {
        List<String> names = new ArrayList<>();
        // Waits up to 10 s; if fewer lines arrive, the shorter list makes the caller's
        // assertEquals fail.
        for (String line : receiver.await("analytics event ", count, 10000)) {
            Matcher m = NAME.matcher(line);
            if (m.find()) names.add(m.group(1));
        }
        return names;
    }

    /** Waits until every queued event got its 2xx answer, so no response is still being handled. */
    private void awaitQueueSent() throws InterruptedException {
        // Polls every 50 ms for at most 200 rounds, about 10 s, and returns without failing if the
        // queue never empties.
        for (int i = 0; i < 200 && !prefs.getString("event.queue", "").isEmpty(); i++) Thread.sleep(50);
    }
}
