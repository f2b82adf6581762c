/*
 * Stand-in for the two servers that the game talks to and that can't be had here: the developer
 * log upload (ZombieSiegeGame.uploadLogs/tryUpload, POST text/plain to .../upload) and the
 * analytics ingest endpoint (PlayerAnalytics.drain, POST {"schema":1,"events":[...]} with the
 * header X-Analytics-Key). It also answers the privacy link of the Android build (GET /privacy).
 * It listens on 127.0.0.1 only and prints everything it stores to its output, in order.
 *
 * JDK only, one file:  java stubs/log-receiver/LogAnalyticsReceiver.java [PORT] [KEY]
 * (defaults 60020 and local-ingest-key; port 0 takes a free port, printed on the first line).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class LogAnalyticsReceiver {
    private static final String PRIVACY_PAGE = """
            Privacy (local test receiver)

            Analytics are sent only after you agree in the game's privacy dialog. They hold a random
            install id, a session id, the game version and channel, and game events such as waves,
            chapters and achievements, with their numbers. No name, account, contact or location is
            collected. Declining deletes the queued events and the install id on the device, and
            nothing more is sent. This receiver runs on your own machine and keeps what it receives
            only in its output.
            """;

    private final String key;
    private int events;
    private int uploads;

    private LogAnalyticsReceiver(String key) {
        this.key = key;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 60020;
        LogAnalyticsReceiver receiver = new LogAnalyticsReceiver(args.length > 1 ? args[1] : "local-ingest-key");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The default executor handles one exchange at a time, so events are stored in arrival order.
        server.createContext("/analytics", receiver::analytics);
        server.createContext("/upload", receiver::upload);
        server.createContext("/privacy", exchange -> reply(exchange, 200, PRIVACY_PAGE));
        server.start();
        System.out.println("LogAnalyticsReceiver listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void analytics(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) { reply(exchange, 405, "POST only\n"); return; }
        if (!key.equals(exchange.getRequestHeaders().getFirst("X-Analytics-Key"))) {
            reply(exchange, 401, "wrong or missing X-Analytics-Key\n");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String> batch = new Batch(body).parse();
        if (batch == null) { reply(exchange, 400, "expected {\"schema\":1,\"events\":[{...}, ...]}\n"); return; }
        for (String event : batch) System.out.println("analytics event " + (++events) + ": " + event);
        reply(exchange, 202, "{\"accepted\":" + batch.size() + "}");
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) { reply(exchange, 405, "POST only\n"); return; }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("log upload " + (++uploads) + " (" + body.length() + " chars):");
        System.out.println(body.endsWith("\n") ? body + "--- end of log upload " + uploads
                : body + "\n--- end of log upload " + uploads);
        reply(exchange, 200, "stored log upload " + uploads + "\n");
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (text.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /**
     * Checks one JSON text against {"schema":1,"events":[object, ...]} and returns the events'
     * texts, or null when the text is not JSON or not that shape. Other top-level keys are allowed.
     */
    private static final class Batch {
        private final String text;
        private int pos;

        Batch(String text) { this.text = text; }

        List<String> parse() {
            try {
                String schema = null;
                List<String> events = null;
                expect('{');
                if (!peek('}')) {
                    do {
                        String name = string();
                        expect(':');
                        int start = skipSpace();
                        boolean array = peek('[');
                        List<String> elements = value();
                        String raw = text.substring(start, pos);
                        if (name.equals("schema")) schema = raw;
                        if (name.equals("events")) events = array ? elements : null;
                    } while (take(','));
                }
                expect('}');
                if (skipSpace() != text.length() || !"1".equals(schema) || events == null) return null;
                for (String event : events) if (!event.startsWith("{")) return null;
                return events;
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                return null;
            }
        }

        /** Skips one value; for an array, returns the texts of its elements. */
        private List<String> value() {
            char c = text.charAt(skipSpace());
            if (c == '{') {
                pos++;
                if (!peek('}')) {
                    do { string(); expect(':'); value(); } while (take(','));
                }
                expect('}');
            } else if (c == '[') {
                pos++;
                List<String> elements = new ArrayList<>();
                if (!peek(']')) {
                    do {
                        int start = skipSpace();
                        value();
                        elements.add(text.substring(start, pos));
                    } while (take(','));
                }
                expect(']');
                return elements;
            } else if (c == '"') {
                string();
            } else if (!literal("true") && !literal("false") && !literal("null")) {
                number();
            }
            return null;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                if (c < 0x20) throw new IllegalArgumentException("control character in string");
                if (c == '\\') {
                    char e = text.charAt(pos++);
                    switch (e) {
                        case '"', '\\', '/' -> out.append(e);
                        case 'b' -> out.append('\b');
                        case 'f' -> out.append('\f');
                        case 'n' -> out.append('\n');
                        case 'r' -> out.append('\r');
                        case 't' -> out.append('\t');
                        case 'u' -> { out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; }
                        default -> throw new IllegalArgumentException("bad escape");
                    }
                } else {
                    out.append(c);
                }
            }
        }

        private void number() {
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
            String number = text.substring(start, pos);
            if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
                throw new IllegalArgumentException("not a JSON value");
            }
        }

        private boolean literal(String word) {
            if (!text.startsWith(word, pos)) return false;
            pos += word.length();
            return true;
        }

        private int skipSpace() {
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) pos++;
            return pos;
        }

        private boolean peek(char c) {
            return skipSpace() < text.length() && text.charAt(pos) == c;
        }

        private boolean take(char c) {
            if (!peek(c)) return false;
            pos++;
            return true;
        }

        private void expect(char c) {
            if (!take(c)) throw new IllegalArgumentException("expected " + c);
        }
    }
}
