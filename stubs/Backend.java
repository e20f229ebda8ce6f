/*
 * Stand-in for the app's backend, the part of it this layer talks to: a small HTTP server on
 * 127.0.0.1 that checks the session token, records done and snooze acks once per Idempotency-Key,
 * and serves today's occurrences with their done state to the widget. It prints each request and
 * its answer. Run: java stubs/Backend.java <port> <token> <occurrences.json>
 * The file lists today's occurrences: [{"id":"occ-1","title":"Minum obat","time":"07:00","done":false}]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend {

    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern FIELD =
            Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|true|false|-?\\d+)");
    private static final Pattern ACK = Pattern.compile("/api/fp/occurrences/([^/]+)/(done|snooze)");

    private final String token;
    /** id → {title, at, done}, in the file's order. */
    private final Map<String, Map<String, String>> occurrences = new LinkedHashMap<>();
    /** Idempotency-Key → the ack it recorded. */
    private final Map<String, String> acks = new LinkedHashMap<>();
    private HttpServer server;

    public Backend(String token, String occurrencesJson) {
        this.token = token;
        Matcher o = OBJECT.matcher(occurrencesJson);
        while (o.find()) {
            Map<String, String> f = fields(o.group());
            LocalTime time = LocalTime.parse(f.getOrDefault("time", "00:00"));
            f.put("at", String.valueOf(LocalDate.now().atTime(time)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
            occurrences.put(f.get("id"), f);
        }
    }

    public static void main(String[] args) throws IOException {
        new Backend(args[1], Files.readString(Path.of(args[2]))).start(Integer.parseInt(args[0]));
        System.out.println("backend on 127.0.0.1:" + args[0]);
    }

    public Backend start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String key = ex.getRequestHeaders().getFirst("Idempotency-Key");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher ack = ACK.matcher(path);
        int code;
        String answer = "{}";
        String note = "";
        if (!token.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
        } else if (method.equals("POST") && ack.matches()) {
            String id = ack.group(1);
            note = " key=" + key + " device_time=" + fields(body).get("device_time");
            if (!occurrences.containsKey(id)) {
                code = 404;
            } else if (key != null && acks.containsKey(key)) {
                code = 200;
            } else {
                code = 201;
                if (key != null) acks.put(key, ack.group(2) + " " + id);
                if (ack.group(2).equals("done")) occurrences.get(id).put("done", "true");
            }
        } else if (method.equals("GET") && path.equals("/api/fp/today")) {
            code = 200;
            StringBuilder items = new StringBuilder();
            for (Map<String, String> o : occurrences.values()) {
                if (items.length() > 0) items.append(',');
                items.append("{\"id\":\"").append(o.get("id"))
                        .append("\",\"title\":\"").append(o.get("title"))
                        .append("\",\"at\":").append(o.get("at"))
                        .append(",\"done\":").append("true".equals(o.get("done"))).append('}');
            }
            answer = "{\"items\":[" + items + "]}";
        } else {
            code = 404;
        }
        System.out.println(method + " " + path + note + " -> " + code);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The flat fields of one JSON object; strings keep their JSON escapes. */
    private static Map<String, String> fields(String json) {
        Map<String, String> f = new LinkedHashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) f.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        return f;
    }
}
