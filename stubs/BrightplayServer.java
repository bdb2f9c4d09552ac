/*
 * Stand-in for the game's score server (www.brightplay.example/backend/), which can't be had.
 * Written from the game's two calls alone; it keeps the submissions in memory while it runs.
 *
 *   java stubs/BrightplayServer.java PORT
 *
 * The game reaches it when its JVM runs with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT:
 * each request then carries the whole URL, and the server routes it by its path.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrightplayServer {
    private static final List<Map<String, String>> submissions = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // GET scoresubmission.asp?game=&name=&score=&series=&email=&country=
        server.createContext("/backend/scoresubmission.asp", exchange -> {
            Map<String, String> query = query(exchange);
            Integer.parseInt(query.get("score"));
            synchronized (submissions) {
                submissions.add(query);
            }
            System.out.println("recorded " + query.get("game") + " " + query.get("name") + " " + query.get("score")
                    + " " + query.get("email") + " " + query.get("country"));
            answer(exchange, "OK");
        });
        // GET globalhighscore1.asp?game=&name=&email=: the game's best ten, each entry followed by
        // "~~", then "{" and the number of entries.
        server.createContext("/backend/globalhighscore1.asp", exchange -> {
            String game = query(exchange).get("game");
            List<Map<String, String>> best = new ArrayList<>();
            synchronized (submissions) {
                for (Map<String, String> submission : submissions) {
                    if (submission.get("game").equals(game)) {
                        best.add(submission);
                    }
                }
            }
            best.sort((a, b) -> Integer.parseInt(b.get("score")) - Integer.parseInt(a.get("score")));
            StringBuilder list = new StringBuilder();
            int count = Math.min(10, best.size());
            for (int i = 0; i < count; i++) {
                list.append(best.get(i).get("name")).append(' ').append(best.get(i).get("score")).append("~~");
            }
            answer(exchange, list.append('{').append(count).toString());
        });
        server.start();
        System.out.println("listening on " + args[0]);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
