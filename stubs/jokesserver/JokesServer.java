// Replacement for the jokes server that JokesDatabaseHelper talks to, which can't be had here: keeps
// jokes with author and likes, on loopback. GET /jokes and /adfrequency answer JSON; POST /jokes
// (joke, author), /like and /unlike (joke) take a form. Its arguments: see the README.
package jokesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JokesServer {

    private final Map<String, String> authors = new LinkedHashMap<>();
    private final Map<String, Integer> likes = new HashMap<>();
    private final int jokeAdFrequency, communityAdFrequency;
    private HttpServer server;

    public JokesServer(int jokeAdFrequency, int communityAdFrequency) {
        this.jokeAdFrequency = jokeAdFrequency;
        this.communityAdFrequency = communityAdFrequency;
    }

    public synchronized void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t", 3);
            authors.put(fields[2], fields[1]);
            likes.put(fields[2], Integer.valueOf(fields[0]));
        }
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // null for an unknown joke.
    public synchronized Integer likesOf(String joke) {
        return likes.get(joke);
    }

    private synchronized String answer(String route, Map<String, String> form) {
        String joke = form.getOrDefault("joke", "");
        switch (route) {
            case "GET /jokes":
                List<String> list = new ArrayList<>();
                for (String each : authors.keySet()) {
                    list.add("{\"joke\":" + quote(each) + ",\"author\":" + quote(authors.get(each)) + ",\"likes\":" + likes.get(each) + "}");
                }
                return "[" + String.join(",", list) + "]";
            case "POST /jokes":
                if (joke.isEmpty()) {
                    return null;
                }
                authors.putIfAbsent(joke, form.getOrDefault("author", ""));
                likes.putIfAbsent(joke, 0);
                return "{}";
            case "POST /like":
            case "POST /unlike":
                if (!likes.containsKey(joke)) {
                    return null;
                }
                likes.put(joke, Math.max(0, likes.get(joke) + (route.endsWith("/like") ? 1 : -1)));
                return "{}";
            case "GET /adfrequency":
                return "{\"jokeActivity\":" + jokeAdFrequency + ",\"communityActivity\":" + communityAdFrequency + "}";
            default:
                return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        String answer = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), form);
        byte[] bytes = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    public static void main(String[] args) throws IOException {
        boolean frequencies = args.length > 3;
        JokesServer jokesServer = new JokesServer(frequencies ? Integer.parseInt(args[2]) : 10, frequencies ? Integer.parseInt(args[3]) : 5);
        if (args.length > 1) {
            jokesServer.load(Path.of(args[1]));
        }
        jokesServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    }
}
