/*
 * Serves a small part of the PubNub HTTP API from memory. Every published message is appended to
 * one shared list under this object's lock, and each publish wakes any waiting subscribe calls
 * through notifyAll. Subscribe and history both filter that list by subscribe key, channel and
 * timetoken. Nothing survives a restart, unlike the real service's message storage.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands for the PubNub service (pubsub.pubnub.com) as the com.pubnub:pubnub:3.7.10 Java client
 * calls it over HTTP: GET /time/0, /publish/..., /v2/subscribe/... (long-poll) and
 * /v2/history/sub-key/.../channel/.... Payloads are stored and relayed exactly as published
 * (the client encrypts them with its cipher key); they are never decrypted. State is in memory.
 */
public class PubnubStub {

    /** How long a subscribe call waits for a message before answering with none. */
    static final long LONG_POLL_MILLIS = 280_000L;

    private static final class Msg {
        final String subKey;
        final String channel;
        final long timetoken;
        final JsonElement payload;
        final String publisher;
        final boolean stored;

        Msg(String subKey, String channel, long timetoken, JsonElement payload, String publisher, boolean stored) {
            this.subKey = subKey;
            this.channel = channel;
            this.timetoken = timetoken;
            this.payload = payload;
            this.publisher = publisher;
            this.stored = stored;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Msg> messages = new ArrayList<>();
    private long lastTimetoken;
    private boolean stopped;

    public PubnubStub(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pubnub-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** host:port, the form the askadoctor.pubnub property takes. */
    public String getHostPort() {
        return server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    /** Timetoken of now: 1/10,000,000 s since the epoch, 17 digits. */
    private synchronized long now() {
        return Math.max(lastTimetoken, System.currentTimeMillis() * 10000L);
    }

    private synchronized long nextTimetoken() {
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10000L);
        return lastTimetoken;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            List<String> seg = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) seg.add(decode(s));
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (seg.size() == 2 && seg.get(0).equals("time")) {
                send(ex, 200, "[" + now() + "]");
            } else if (seg.size() == 7 && seg.get(0).equals("publish")) {
                publish(ex, seg, q);
            } else if (seg.size() == 5 && seg.get(0).equals("v2") && seg.get(1).equals("subscribe")) {
                subscribe(ex, seg, q);
            } else if (seg.size() == 6 && seg.get(0).equals("v2") && seg.get(1).equals("history")
                    && seg.get(2).equals("sub-key") && seg.get(4).equals("channel")) {
                history(ex, seg.get(3), seg.get(5), q);
            } else if (seg.size() >= 2 && seg.get(0).equals("v2") && seg.get(1).equals("presence")
                    && seg.get(seg.size() - 1).equals("leave")) {
                // The leave call is acknowledged without any presence tracking, so no leave event
                // reaches subscribers of the presence channel, as it would with the real service.
                send(ex, 200, "{\"status\":200,\"message\":\"OK\",\"action\":\"leave\",\"service\":\"Presence\"}");
            } else {
                // Every other endpoint, such as presence here-now or state calls, gets a 404 here,
                // while the real service serves them.
                send(ex, 404, "{\"status\":404,\"error\":true,\"message\":\"Not Found\"}");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "{\"status\":400,\"error\":true,\"message\":" + new JsonPrimitive(String.valueOf(e.getMessage())) + "}");
        } finally {
            ex.close();
        }
    }

    /** /publish/{pub}/{sub}/{signature}/{channel}/{callback}/{payload} */
    private void publish(HttpExchange ex, List<String> seg, Map<String, String> q) throws IOException {
        // Only the subscribe key and channel are read. The publish key, signature and callback
        // segments are ignored, so any keys are accepted, whereas the real service answers unknown
        // keys with an error.
        String subKey = seg.get(2);
        String channel = seg.get(4);
        JsonElement payload;
        try {
            payload = JsonParser.parseString(seg.get(6));
        } catch (RuntimeException e) {
            send(ex, 400, "[0,\"Invalid JSON\",\"" + now() + "\"]");
            return;
        }
        boolean store = !"0".equals(q.get("store"));
        long tt;
        synchronized (this) {
            tt = nextTimetoken();
            messages.add(new Msg(subKey, channel, tt, payload, q.get("uuid"), store));
            notifyAll();
        }
        send(ex, 200, "[1,\"Sent\",\"" + tt + "\"]");
    }

    /** /v2/subscribe/{sub}/{channels}/{callback}?tt=..: tt=0 answers at once, later calls long-poll. */
    private void subscribe(HttpExchange ex, List<String> seg, Map<String, String> q) throws IOException {
        String subKey = seg.get(2);
        Set<String> channels = new HashSet<>(Arrays.asList(seg.get(3).split(",")));
        long since = Long.parseLong(q.getOrDefault("tt", "0"));
        JsonArray m = new JsonArray();
        long tt;
        synchronized (this) {
            if (since == 0) {
                tt = now();
            } else {
                long deadline = System.currentTimeMillis() + LONG_POLL_MILLIS;
                List<Msg> found = newer(subKey, channels, since);
                while (found.isEmpty() && !stopped) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) break;
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    found = newer(subKey, channels, since);
                }
                if (stopped) return;
                tt = found.isEmpty() ? Math.max(since, now()) : found.get(found.size() - 1).timetoken;
                for (Msg msg : found) {
                    JsonObject o = new JsonObject();
                    o.addProperty("a", "1");
                    o.addProperty("f", 0);
                    if (msg.publisher != null) o.addProperty("i", msg.publisher);
                    JsonObject p = new JsonObject();
                    p.addProperty("t", String.valueOf(msg.timetoken));
                    p.addProperty("r", 1);
                    o.add("p", p);
                    o.addProperty("k", msg.subKey);
                    o.addProperty("c", msg.channel);
                    o.add("d", msg.payload);
                    o.addProperty("b", msg.channel);
                    m.add(o);
                }
            }
        }
        JsonObject t = new JsonObject();
        t.addProperty("t", String.valueOf(tt));
        t.addProperty("r", 1);
        JsonObject reply = new JsonObject();
        reply.add("t", t);
        reply.add("m", m);
        send(ex, 200, reply.toString());
    }

    private List<Msg> newer(String subKey, Set<String> channels, long since) {
        List<Msg> found = new ArrayList<>();
        for (Msg msg : messages) {
            if (msg.timetoken > since && msg.subKey.equals(subKey) && channels.contains(msg.channel)) {
                found.add(msg);
                if (found.size() == 100) break;
            }
        }
        return found;
    }

    /**
     * count (default and maximum 100), reverse (true: the page is taken from the oldest end of
     * the range), start (exclusive), end (inclusive), include_token. Messages are always in
     * time order; the reply is [[messages], firstTimetoken, lastTimetoken].
     */
    private void history(HttpExchange ex, String subKey, String channel, Map<String, String> q) throws IOException {
        int count = Integer.parseInt(q.getOrDefault("count", "100"));
        if (count <= 0 || count > 100) count = 100;
        boolean reverse = "true".equals(q.get("reverse"));
        boolean includeToken = "true".equals(q.get("include_token"));
        Long start = q.containsKey("start") ? Long.valueOf(q.get("start")) : null;
        Long end = q.containsKey("end") ? Long.valueOf(q.get("end")) : null;
        List<Msg> range = new ArrayList<>();
        synchronized (this) {
            for (Msg msg : messages) {
                if (!msg.stored || !msg.subKey.equals(subKey) || !msg.channel.equals(channel)) continue;
                long tt = msg.timetoken;
                if (start != null && end != null && start < end) {
                    if (tt <= start || tt > end) continue;
                } else {
                    if (start != null && tt >= start) continue;
                    if (end != null && tt < end) continue;
                }
                range.add(msg);
            }
        }
        List<Msg> page = reverse
                ? range.subList(0, Math.min(count, range.size()))
                : range.subList(Math.max(0, range.size() - count), range.size());
        JsonArray list = new JsonArray();
        for (Msg msg : page) {
            if (includeToken) {
                JsonObject o = new JsonObject();
                o.add("message", msg.payload);
                o.addProperty("timetoken", msg.timetoken);
                list.add(o);
            } else {
                list.add(msg.payload);
            }
        }
        JsonArray reply = new JsonArray();
        reply.add(list);
        reply.add(page.isEmpty() ? 0 : page.get(0).timetoken);
        reply.add(page.isEmpty() ? 0 : page.get(page.size() - 1).timetoken);
        send(ex, 200, reply.toString());
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            if (eq < 0) q.put(decode(pair), "");
            else q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    /** Percent-decoding only; a '+' stays a '+' (the client sends spaces as %20). */
    static String decode(String s) {
        if (s.indexOf('%') < 0) return s;
        byte[] out = new byte[s.length() * 4];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out[n++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                System.arraycopy(b, 0, out, n, b.length);
                n += b.length;
            }
        }
        return new String(out, 0, n, StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }
}
