/*
 * Records gameplay telemetry only after the player opts in for the current consent version,
 * storing consent, an install id and a pending event queue in libGDX Preferences. attach must run
 * first; until then prefs is null and every public entry point returns early or does nothing.
 * track builds each event as JSON, appends it to the queue string and calls drain, which posts the
 * oldest event over Gdx.net and, on success, removes it and continues. start, pause, resume and
 * dispose bracket sessions with session_start and session_end events, while setConsent can enable
 * or wipe everything at runtime.
 */
package com.fenlavia.zombiesurvivor.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.Locale;
import java.util.UUID;

/**
 * Consent-gated client telemetry. Events are queued locally and delivered in order.
 */
public final class PlayerAnalytics {
    public static final String CONSENT_VERSION = "2026-08-27-native-v3";
    public static final String PREFS_NAME = "zombie.analytics.v1";

    /**
     * Separates serialized events inside the single event.queue preference string.
     */
    private static final String QUEUE_SEPARATOR = "\u001e";
    /**
     * Cap on queued events; enqueue drops the oldest beyond this.
     */
    private static final int MAX_QUEUE_EVENTS = 200;

    private final GameBuildProfile profile;
    private Preferences prefs;
    private boolean enabled;
    private boolean sending;
    /**
     * Separates a paused session from a live one; sessionId stays set across pause, so track still
     * tags later events with it.
     */
    private boolean sessionActive;
    private long sessionStartedAtMs;
    private String installId;
    private String sessionId;

    public PlayerAnalytics(GameBuildProfile profile) {
        this.profile = profile;
    }

    public void attach(Preferences preferences) {
        prefs = preferences;
        // Consent stored under an older CONSENT_VERSION counts as not given, so a changed version
        // disables analytics until setConsent runs again.
        enabled = prefs != null
                && prefs.getBoolean("consent.enabled", false)
                && CONSENT_VERSION.equals(prefs.getString("consent.version", ""));
    }

    public boolean isConsentDecided() {
        // True after either answer, allowed or declined, for the current version.
        return prefs != null && CONSENT_VERSION.equals(prefs.getString("consent.version", ""));
    }

    public boolean isEnabled() { return enabled; }

    public synchronized void setConsent(boolean allowed) {
        if (prefs == null) return;
        // Declining erases the queue and install id before flushing, so a later opt-in gets a
        // fresh id from ensureInstallId.
        prefs.putString("consent.version", CONSENT_VERSION);
        prefs.putBoolean("consent.enabled", allowed);
        if (!allowed) {
            prefs.remove("event.queue");
            prefs.remove("install.id");
        }
        prefs.flush();
        enabled = allowed;
        if (allowed) {
            ensureInstallId();
            // session_start is queued before privacy_consent; track skips both if the build has no
            // endpoint or key, but the session fields are still set.
            beginSession("consent");
            track("privacy_consent", "enabled", true, "policy_version", CONSENT_VERSION);
        } else {
            installId = null;
            sessionId = null;
            sessionActive = false;
        }
    }

    public void start() {
        if (!enabled || !configured()) return;
        ensureInstallId();
        beginSession("app_open");
        track("app_open", "consent_version", CONSENT_VERSION);
    }

    public void pause() {
        if (!enabled || !sessionActive) return;
        // Elapsed time in whole seconds, clamped at zero if the clock moved backwards; 90500 ms
        // gives 90.
        long seconds = Math.max(0L, (System.currentTimeMillis() - sessionStartedAtMs) / 1000L);
        track("session_end", "duration_seconds", seconds, "reason", "pause");
        sessionActive = false;
    }

    public void resume() {
        if (!enabled || sessionActive || !configured()) return;
        beginSession("resume");
    }

    public void dispose() {
        if (!enabled || !sessionActive) return;
        long seconds = Math.max(0L, (System.currentTimeMillis() - sessionStartedAtMs) / 1000L);
        track("session_end", "duration_seconds", seconds, "reason", "dispose");
        sessionActive = false;
    }

    public synchronized void track(String eventName, Object... properties) {
        if (!enabled || !configured()) return;
        if (prefs == null || !validName(eventName)) return;
        ensureInstallId();
        if (sessionId == null) beginSession("implicit");
        JsonValue event = new JsonValue(JsonValue.ValueType.object);
        event.addChild("event_id", new JsonValue(UUID.randomUUID().toString()));
        event.addChild("install_id", new JsonValue(installId));
        event.addChild("session_id", new JsonValue(sessionId));
        event.addChild("occurred_at_ms", new JsonValue(System.currentTimeMillis()));
        event.addChild("name", new JsonValue(eventName));
        event.addChild("channel", new JsonValue(profile.channel));
        event.addChild("app_version", new JsonValue(profile.versionName));
        JsonValue props = new JsonValue(JsonValue.ValueType.object);
        int index = 0;
        // Reads properties as key/value pairs; a trailing key without a value is ignored, so ("a",
        // 1, "b") keeps only a.
        while (index + 1 < properties.length) {
            // Keys are lowercased before validation, and pairs with an invalid key or a null value
            // are dropped.
            String key = String.valueOf(properties[index]).toLowerCase(Locale.ROOT);
            if (validName(key)) {
                JsonValue value = jsonScalar(properties[index + 1]);
                if (value != null) props.addChild(key, value);
            }
            index += 2;
        }
        event.addChild("properties", props);
        // Persisted before sending, so an event stays stored through a failed request or app exit
        // until a later drain delivers it.
        enqueue(event.toJson(JsonWriter.OutputType.json));
        drain();
    }

    private void beginSession(String source) {
        // sessionId is set before track runs, so the nested session_start call does not start
        // another session.
        sessionId = UUID.randomUUID().toString();
        sessionStartedAtMs = System.currentTimeMillis();
        sessionActive = true;
        track("session_start", "source", source);
    }

    private void ensureInstallId() {
        if (installId != null) return;
        // Reuses the stored id across launches and only generates and flushes a new UUID when none
        // is saved.
        installId = prefs.getString("install.id", "");
        if (installId.isBlank()) {
            installId = UUID.randomUUID().toString();
            prefs.putString("install.id", installId);
            prefs.flush();
        }
    }

    private boolean configured() {
        return !profile.analyticsEndpoint.isBlank() && !profile.analyticsIngestKey.isBlank();
    }

    private void enqueue(String event) {
        String[] old = prefs.getString("event.queue", "").isBlank()
                ? new String[0] : prefs.getString("event.queue", "").split(QUEUE_SEPARATOR, -1);
        StringBuilder out = new StringBuilder();
        // Keeps at most 199 old entries so the new one makes 200; with 205 queued, first is 6 and
        // the oldest six go.
        int first = Math.max(0, old.length - (MAX_QUEUE_EVENTS - 1));
        for (int i = first; i < old.length; i++) {
            if (old[i].isBlank()) continue;
            if (out.length() > 0) out.append(QUEUE_SEPARATOR);
            out.append(old[i]);
        }
        if (out.length() > 0) out.append(QUEUE_SEPARATOR);
        out.append(event);
        prefs.putString("event.queue", out.toString());
        prefs.flush();
    }

    /**
     * Sends only the oldest event per request, and sending blocks a second request while one is in
     * flight. A 2xx reply removes that event, unless a full queue or a refusal dropped it
     * meanwhile, and sends the next. Failure, cancel or any other status leaves it queued until the
     * next track call. Replies arrive on the network thread, so they hold the same lock as track.
     */
    private void drain() {
        if (sending || prefs == null) return;
        String queue = prefs.getString("event.queue", "");
        if (queue.isBlank()) return;
        // Only the text before the first separator is sent, wrapped in a one-element events array
        // under schema 1.
        String first = queue.split(QUEUE_SEPARATOR, 2)[0];
        JsonValue root = new JsonValue(JsonValue.ValueType.object);
        root.addChild("schema", new JsonValue(1L));
        JsonValue events = new JsonValue(JsonValue.ValueType.array);
        try {
            events.addChild(new JsonReader().parse(first));
        } catch (RuntimeException ignored) {
            // An entry that fails to parse is discarded and the next one tried, so one bad entry
            // does not hold up the rest.
            removeFirst();
            drain();
            return;
        }
        root.addChild("events", events);
        Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.POST);
        request.setUrl(profile.analyticsEndpoint);
        request.setHeader("Content-Type", "application/json; charset=utf-8");
        request.setHeader("X-Analytics-Key", profile.analyticsIngestKey);
        request.setContent(root.toJson(JsonWriter.OutputType.json));
        request.setTimeOut(6000);
        // Set before sendHttpRequest so a track call arriving before the reply returns early from
        // drain instead of sending the same event again.
        sending = true;
        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override public void handleHttpResponse(Net.HttpResponse response) {
                synchronized (PlayerAnalytics.this) {
                    sending = false;
                    int status = response.getStatus().getStatusCode();
                    if (status >= 200 && status < 300) {
                        if (prefs.getString("event.queue", "").startsWith(first)) removeFirst();
                        drain();
                    }
                }
            }
            @Override public void failed(Throwable t) { synchronized (PlayerAnalytics.this) { sending = false; } }
            @Override public void cancelled() { synchronized (PlayerAnalytics.this) { sending = false; } }
        });
    }

    private void removeFirst() {
        String queue = prefs.getString("event.queue", "");
        int separatorAt = queue.indexOf(QUEUE_SEPARATOR);
        // Removing the last entry deletes the key, which getString then reads as the empty
        // default.
        if (separatorAt < 0) prefs.remove("event.queue");
        else prefs.putString("event.queue", queue.substring(separatorAt + QUEUE_SEPARATOR.length()));
        prefs.flush();
    }

    private static JsonValue jsonScalar(Object value) {
        // Boolean is checked first; every Number, integer or not, is stored as a double.
        if (value instanceof Boolean bool) return new JsonValue(bool);
        if (value instanceof Number number) return new JsonValue(number.doubleValue());
        if (value == null) return null;
        String text = String.valueOf(value);
        // Text values, including any object's toString, are cut to 96 characters.
        if (text.length() > 96) text = text.substring(0, 96);
        return new JsonValue(text);
    }

    private static boolean validName(String name) {
        // Names start with a lowercase letter and hold at most 40 lowercase letters, digits or
        // underscores, e.g. session_end.
        return name != null && name.matches("[a-z][a-z0-9_]{0,39}");
    }
}
