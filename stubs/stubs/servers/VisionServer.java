// Stand-in for the Cloud Vision safe-search service (images:annotate) that RestrictionImage calls. The real
// service is Google's model and no package serves one, so this HTTP server on 127.0.0.1 (ephemeral port)
// rates "adult" and "racy" by the share of skin-coloured pixels (RGB rule of Kovac et al.); spoof, medical
// and violence are always VERY_UNLIKELY.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class VisionServer implements AutoCloseable {
    private final HttpServer server;

    private VisionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/images:annotate", this::handle);
        server.start();
    }

    public static VisionServer start() throws IOException {
        return new VisionServer();
    }

    /** Root URL for Vision.Builder#setRootUrl, e.g. http://127.0.0.1:port/. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * No API key or credentials are checked, unlike Cloud Vision, which rejects calls without
     * them.
     */
    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONArray requests = new JSONObject(body).getJSONArray("requests");
            JSONArray responses = new JSONArray();
            for (int i = 0; i < requests.length(); i++) {
                // Only inline content is read, so an image named by a source uri gets the
                // bad-image error here, though Cloud Vision fetches it. The requested features are
                // ignored, so every image gets a safe-search answer.
                String content = requests.getJSONObject(i).getJSONObject("image").optString("content");
                responses.put(annotate(content.replace('-', '+').replace('_', '/')));
            }
            answer = new JSONObject().put("responses", responses).toString();
        } catch (JSONException e) {
            code = 400;
            answer = "{\"error\":{\"code\":400,\"message\":\"Invalid JSON payload received.\"}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject annotate(String base64) throws JSONException {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException e) {
            image = null;
        }
        if (image == null) {
            return new JSONObject().put("error", error(3, "Bad image data."));
        }
        String likelihood = likelihood(skinShare(image));
        return new JSONObject().put("safeSearchAnnotation", new JSONObject()
                .put("adult", likelihood)
                .put("spoof", "VERY_UNLIKELY")
                .put("medical", "VERY_UNLIKELY")
                .put("violence", "VERY_UNLIKELY")
                .put("racy", likelihood));
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    /** Share (0..1) of pixels with R>95, G>40, B>20, max-min>15, |R-G|>15, R>G, R>B. */
    static double skinShare(BufferedImage image) {
        long skin = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                int spread = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
                if (r > 95 && g > 40 && b > 20 && spread > 15 && Math.abs(r - g) > 15 && r > g && r > b) {
                    skin++;
                }
            }
        }
        return (double) skin / ((long) image.getWidth() * image.getHeight());
    }

    static String likelihood(double share) {
        if (share < 0.10) return "VERY_UNLIKELY";
        if (share < 0.25) return "UNLIKELY";
        if (share < 0.40) return "POSSIBLE";
        if (share < 0.60) return "LIKELY";
        return "VERY_LIKELY";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
