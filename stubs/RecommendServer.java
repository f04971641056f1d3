/*
 * Stand-in for the recommendation server, which is not ours. It accepts the form that
 * MessageSender posts (APPID, SENDER, RECEIVER), prints each recommendation, and answers 200 with
 * who recommended the game to whom. A request without APPID or with an empty RECEIVER gets 400.
 *
 * Run: java stubs/RecommendServer.java PORT   (the jad's CM-Rec-URL is http://localhost:8765/recommend)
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

public class RecommendServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/recommend", RecommendServer::handle);
        server.start();
        System.out.println("recommend stand-in listening on port " + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, List<String>> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.computeIfAbsent(decode(pair.substring(0, equals)), key -> new ArrayList<>())
                        .add(decode(pair.substring(equals + 1)));
            }
        }
        List<String> receivers = new ArrayList<>();
        for (String receiver : form.getOrDefault("RECEIVER", List.of())) {
            String number = receiver.replace("\"", "").trim();
            if (!number.isEmpty()) {
                receivers.add(number);
            }
        }
        int status;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod()) || !form.containsKey("APPID") || receivers.isEmpty()) {
            status = 400;
            answer = "Missing APPID or RECEIVER";
        } else {
            status = 200;
            answer = form.getOrDefault("SENDER", List.of("")).get(0) + " recommended app " + form.get("APPID").get(0) + " to " + String.join(", ", receivers);
        }
        System.out.println(status + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
