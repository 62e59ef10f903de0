/*
 * Stand-in for the app's backend token API, which can't be had here. Start it with
 * `java stubs/TokenApi.java [port]` (port 8765 by default, as the app's token_api_url setting).
 * POST /token with form fields app and token keeps the token for that app, once;
 * GET /token?app=N answers the tokens kept for app N, one a line.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TokenApi {
    private final Map<String, Set<String>> tokens = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    public static HttpServer start(int port) throws IOException {
        TokenApi api = new TokenApi();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/token", api::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String app = form.get("app"), token = form.get("token");
            if (app == null || token == null || token.isEmpty()) {
                status = 400;
            } else {
                tokens.computeIfAbsent(app, k -> new LinkedHashSet<>()).add(token);
            }
        } else if ("GET".equals(exchange.getRequestMethod())) {
            String app = parse(exchange.getRequestURI().getRawQuery()).get("app");
            for (String token : tokens.getOrDefault(app, Set.of())) answer += token + "\n";
        } else {
            status = 405;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form == null) return fields;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }
}
