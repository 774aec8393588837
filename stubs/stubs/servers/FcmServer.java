// Stand-in for the FCM send endpoint (fcm.googleapis.com/fcm/send) that FirebaseTool posts to. Google's
// server can't be had here, so this HTTP server on 127.0.0.1 (ephemeral port) keeps each posted message
// for the token in its "to" field.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FcmServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, List<JSONObject>> messages = new ConcurrentHashMap<>();

    private FcmServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/fcm/send", this::handle);
        server.start();
    }

    public static FcmServer start() throws IOException {
        return new FcmServer();
    }

    /** The send URL, e.g. http://127.0.0.1:port/fcm/send. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fcm/send";
    }

    /** The message bodies posted to the token so far, oldest first (a copy). */
    public List<JSONObject> messagesFor(String token) {
        List<JSONObject> list = messages.get(token);
        if (list == null) return new ArrayList<>();
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** Forgets every message. */
    public void clear() {
        messages.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 400;
        String answer = "{\"success\":0,\"failure\":1}";
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject message = new JSONObject(body);
            if ("POST".equals(exchange.getRequestMethod()) && message.has("to")) {
                List<JSONObject> list = messages.computeIfAbsent(message.getString("to"), k -> new ArrayList<>());
                synchronized (list) {
                    list.add(message);
                }
                code = 200;
                answer = "{\"success\":1,\"failure\":0}";
            }
        } catch (JSONException e) {
            // not JSON: 400
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
