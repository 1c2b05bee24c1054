/*
 * Stand-in for the cloud translator web API, which cannot be reached from here: a small HTTP
 * server on this machine. POST /translate?api-version=3.0&to=XX with [{"Text":...}] answers
 * [{"translations":[{"text":"[XX] ...","to":"XX"}]}], the text a plain stand-in for a translation;
 * a request without an Ocp-Apim-Subscription-Key header gets 401. The app reaches it when the
 * system property "translator.url" holds url().
 */
package translator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Runs a loopback HTTP server whose one handler checks method, key header and target language,
 * then maps each array item to one prefixed translation, closing every exchange afterwards.
 */
public final class TranslatorServer {
    private final HttpServer server;

    private TranslatorServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free port of the loopback address. */
    public static TranslatorServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/translate", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return new TranslatorServer(server);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        // Any key value passes here, even an empty one, whereas the real service answers 401 to a
        // key it does not accept.
        if (exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key") == null) {
            send(exchange, 401, "{\"error\":\"missing subscription key\"}");
            return;
        }
        // Only the first "to" is used; the real service accepts several and returns one
        // translation per language.
        String to = queryParameter(exchange.getRequestURI().getRawQuery(), "to");
        if (to == null || to.isEmpty()) {
            send(exchange, 400, "{\"error\":\"missing target language\"}");
            return;
        }
        try {
            JSONArray texts = new JSONArray(read(exchange.getRequestBody()));
            JSONArray reply = new JSONArray();
            for (int i = 0; i < texts.length(); i++) {
                JSONObject translation = new JSONObject()
                        .put("text", "[" + to + "] " + texts.getJSONObject(i).getString("Text"))
                        .put("to", to);
                reply.put(new JSONObject().put("translations", new JSONArray().put(translation)));
            }
            send(exchange, 200, reply.toString());
        } catch (JSONException e) {
            send(exchange, 400, "{\"error\":\"body must be [{\\\"Text\\\":...}]\"}");
        }
    }

    private static String queryParameter(String query, String name) throws IOException {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
