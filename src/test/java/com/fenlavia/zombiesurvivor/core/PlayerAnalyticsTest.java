/*
 * Checks PlayerAnalytics' stored state rather than delivery: when consent counts, which events
 * consent, launch, pause, resume and dispose queue, how names and properties are filtered, and
 * that the queue keeps only the newest 200 events. A headless app keeps its preferences in a
 * temporary folder, each test starts from cleared preferences, and the configured profile sends to
 * a port where nothing listens. queue() splits the stored string on SEPARATOR and parses each
 * entry as JSON, and attached() builds a PlayerAnalytics over the same preferences, so a second
 * call acts as a later launch.
 */
package com.fenlavia.zombiesurvivor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Consent and queue rules through libGDX's headless Preferences. The configured profile points at
 * a local port where nothing listens, so every event stays queued; delivery is not tested here.
 */
public class PlayerAnalyticsTest {
    /**
     * Joins the JSON entries inside the stored "event.queue" string.
     */
    private static final String SEPARATOR = "\u001e";

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static HeadlessApplication app;
    private static GameBuildProfile configured;
    private Preferences prefs;

    @BeforeClass
    public static void startHeadlessApp() throws IOException {
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        // Headless preferences live under the user's home; keep this run's in a temporary folder.
        config.preferencesDirectory = Path.of(System.getProperty("user.home"))
                .relativize(FOLDER.getRoot().toPath().toAbsolutePath()).toString();
        app = new HeadlessApplication(new ApplicationAdapter() { }, config);
        int closedPort;
        // Binds a free loopback port and closes it at once, leaving a port where sends are
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        configured = new GameBuildProfile("RC", "play", "1.4.0", false,
                "http://127.0.0.1:" + closedPort + "/events", "test-key", "https://example.org/p");
    }

    @AfterClass
    public static void stopHeadlessApp() {
        app.exit();
    }

    @Before
    public void clearPreferences() {
        prefs = Gdx.app.getPreferences(PlayerAnalytics.PREFS_NAME);
        prefs.clear();
        prefs.flush();
    }

    /**
     * Returns the stored events oldest first, as parsed JSON.
     */
    private List<JsonValue> queue() {
        List<JsonValue> events = new ArrayList<>();
        String queue = prefs.getString("event.queue", "");
        // An empty string is taken to mean no events, so an empty entry is never handed to the
        // JSON parser.
        if (queue.isEmpty()) return events;
        for (String event : queue.split(SEPARATOR)) events.add(new JsonReader().parse(event));
        return events;
    }

    private PlayerAnalytics attached(GameBuildProfile profile) {
        PlayerAnalytics analytics = new PlayerAnalytics(profile);
        analytics.attach(prefs);
        return analytics;
    }

    @Test
    public void consentCountsOnlyWhenGivenUnderTheCurrentVersion() {
        PlayerAnalytics fresh = attached(configured);
        assertFalse(fresh.isConsentDecided());
        assertFalse(fresh.isEnabled());

        // Consent is stored as enabled but under another policy version, so it must count as
        // undecided and block tracking.
        prefs.putBoolean("consent.enabled", true);
        prefs.putString("consent.version", "2025-01-01-native-v2");
        PlayerAnalytics outdated = attached(configured);
        assertFalse(outdated.isConsentDecided());
        assertFalse(outdated.isEnabled());
        outdated.track("chapter_started");
        assertEquals(0, queue().size());

        prefs.putString("consent.version", PlayerAnalytics.CONSENT_VERSION);
        assertTrue(attached(configured).isEnabled());
        // A refusal under the current version counts as decided but leaves analytics disabled.
        prefs.putBoolean("consent.enabled", false);
        PlayerAnalytics refused = attached(configured);
        assertTrue(refused.isConsentDecided());
        assertFalse(refused.isEnabled());
    }

    @Test
    public void grantingQueuesSessionThenConsentAndRefusingWipesQueueAndInstallId() {
        PlayerAnalytics analytics = attached(configured);
        // Granting stores the version, the flag and a new install id, and queues session_start
        // then privacy_consent.
        analytics.setConsent(true);
        assertEquals(PlayerAnalytics.CONSENT_VERSION, prefs.getString("consent.version"));
        assertTrue(prefs.getBoolean("consent.enabled"));
        String installId = prefs.getString("install.id");
        assertFalse(installId.isBlank());

        List<JsonValue> events = queue();
        assertEquals(2, events.size());
        JsonValue start = events.get(0);
        JsonValue consent = events.get(1);
        assertEquals("session_start", start.getString("name"));
        assertEquals("consent", start.get("properties").getString("source"));
        assertEquals("privacy_consent", consent.getString("name"));
        assertTrue(consent.get("properties").getBoolean("enabled"));
        assertEquals(PlayerAnalytics.CONSENT_VERSION,
                consent.get("properties").getString("policy_version"));
        for (JsonValue event : events) {
            assertEquals(installId, event.getString("install_id"));
            assertEquals(start.getString("session_id"), event.getString("session_id"));
            assertEquals("play", event.getString("channel"));
            assertEquals("1.4.0", event.getString("app_version"));
        }

        // A later launch keeps the stored install id and opens its own session.
        PlayerAnalytics relaunched = attached(configured);
        // Adds two events after the earlier two: one whose properties have source app_open, then
        // app_open itself, both under the kept install id and a new session id.
        relaunched.start();
        events = queue();
        assertEquals(4, events.size());
        assertEquals("app_open", events.get(2).get("properties").getString("source"));
        assertEquals("app_open", events.get(3).getString("name"));
        assertEquals(installId, events.get(3).getString("install_id"));
        assertNotEquals(start.getString("session_id"), events.get(3).getString("session_id"));

        // Withdrawing removes the queue and install id but keeps the refusal, so later track and
        // start calls queue nothing.
        relaunched.setConsent(false);
        assertFalse(prefs.contains("event.queue"));
        assertFalse(prefs.contains("install.id"));
        assertFalse(prefs.getBoolean("consent.enabled", true));
        assertTrue(relaunched.isConsentDecided());
        relaunched.track("chapter_started");
        relaunched.start();
        assertEquals(0, queue().size());
    }

    @Test
    public void withoutEndpointAndKeyConsentIsStoredButNothingIsQueued() {
        // Runs once with the developer desktop profile and once with one whose key is only a
        // space; in both, consent and the install id are stored but no queue is written.
        GameBuildProfile keyless = new GameBuildProfile("RC", "play", "1", false,
                configured.analyticsEndpoint, " ", "");
        for (GameBuildProfile profile : new GameBuildProfile[] {
                GameBuildProfile.desktopDeveloper(), keyless}) {
            clearPreferences();
            PlayerAnalytics analytics = attached(profile);
            analytics.setConsent(true);
            assertTrue(analytics.isEnabled());
            assertFalse(prefs.getString("install.id", "").isBlank());
            analytics.start();
            analytics.track("chapter_started", "chapter", 1);
            assertFalse(prefs.contains("event.queue"));
        }
    }

    @Test
    public void trackKeepsValidNamesAndTheirScalarProperties() {
        PlayerAnalytics analytics = attached(configured);
        analytics.setConsent(true);
        // None of these three names is accepted, so the queue keeps just the two consent events.
        analytics.track("Chapter-Started");
        analytics.track("9_lives");
        analytics.track("");
        assertEquals(2, queue().size());

        String longText = "x".repeat(100);
        // Property pairs: "Stage" is kept as "stage", "bad key" and the null "note" are dropped,
        // the 100-character label is cut to 96, "final" is kept, and the unpaired "dangling" is
        // ignored, which leaves 3 properties.
        analytics.track("boss_stage_reached", "Stage", 3, "bad key", "dropped", "note", null,
                "label", longText, "final", true, "dangling");
        List<JsonValue> events = queue();
        assertEquals(3, events.size());
        JsonValue properties = events.get(2).get("properties");
        assertEquals("boss_stage_reached", events.get(2).getString("name"));
        assertEquals(3, properties.size);
        // The integer 3 is stored as a double.
        assertTrue(properties.get("stage").isDouble());
        assertEquals(3.0, properties.getDouble("stage"), 0.0);
        assertEquals(longText.substring(0, 96), properties.getString("label"));
        assertTrue(properties.getBoolean("final"));
    }

    @Test
    public void theQueueKeepsTheNewest200Events() {
        PlayerAnalytics analytics = attached(configured);
        analytics.setConsent(true);
        StringBuilder old = new StringBuilder();
        for (int i = 0; i < 250; i++) {
            if (i > 0) old.append(SEPARATOR);
            old.append("{\"n\":").append(i).append('}');
        }
        // Stores 250 entries, 0 to 249, before one more is tracked, making 251.
        prefs.putString("event.queue", old.toString());
        analytics.track("boss_defeated");
        List<JsonValue> events = queue();
        // Keeping the newest 200 of 251 drops entries 0 to 50, so index 0 holds 51, index 198
        // holds 249 and index 199 is the new event.
        assertEquals(200, events.size());
        assertEquals(51, events.get(0).getInt("n"));
        assertEquals(249, events.get(198).getInt("n"));
        assertEquals("boss_defeated", events.get(199).getString("name"));
    }

    @Test
    public void pauseEndsTheSessionOnceAndResumeStartsANewOne() {
        PlayerAnalytics analytics = attached(configured);
        analytics.setConsent(true);
        // The id of the session opened by granting consent.
        String firstSession = queue().get(0).getString("session_id");
        analytics.pause();
        // A second pause while no session is open queues nothing, so only one session_end follows
        // the two consent events.
        analytics.pause();
        List<JsonValue> events = queue();
        assertEquals(3, events.size());
        JsonValue end = events.get(2);
        assertEquals("session_end", end.getString("name"));
        assertEquals("pause", end.get("properties").getString("reason"));
        double seconds = end.get("properties").getDouble("duration_seconds");
        // The duration is a whole, non-negative number of seconds.
        assertTrue(seconds >= 0 && seconds == Math.floor(seconds));
        assertEquals(firstSession, end.getString("session_id"));

        analytics.resume();
        // Only the first resume queues an event; dispose then ends that new session, making 5
        // events in all.
        analytics.resume();
        analytics.dispose();
        events = queue();
        assertEquals(5, events.size());
        assertEquals("resume", events.get(3).get("properties").getString("source"));
        assertNotEquals(firstSession, events.get(3).getString("session_id"));
        assertEquals("dispose", events.get(4).get("properties").getString("reason"));
        assertEquals(events.get(3).getString("session_id"), events.get(4).getString("session_id"));
    }
}
