/*
 * Replacement for the app's own server, which cannot be had here: a small HTTP server (the JDK's
 * built-in one) that serves exactly the requests that com.britemex.app.helpers.RequestHelper
 * makes, from the data file stubs/server/data.json, and the placeholder images in
 * stubs/server/images. The tests and the README's launcher start it at the address that the
 * string resource server_address names.
 */
package com.britemex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardServer {

    private static final Path DIR = Paths.get("stubs", "server");

    /** The ids of the devices registered through add_device, in order. */
    public final List<String> devices = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final JSONObject data;
    private final String imageAddress;

    public CardServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8));
        imageAddress = "http://127.0.0.1:" + port + "/images/";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String language = query.getOrDefault("language", "");
        try {
            if (path.startsWith("/images/")) {
                Path file = DIR.resolve("images").resolve(Paths.get(path.substring(8)).getFileName());
                send(exchange, 200, "image/png", Files.readAllBytes(file));
            } else if (path.equals("/shop")) {
                send(exchange, 200, "text/html", "<html><body><h1>Shop</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/add_device")) {
                devices.add(query.get("device"));
                json(exchange, 200, new JSONObject().put("success", true));
            } else if (path.equals("/api/wishcards")) {
                json(exchange, 200, new JSONObject().put("cards", cards(data.getJSONArray("cards"), language)));
            } else if (path.equals("/api/card_packages")) {
                json(exchange, 200, new JSONObject().put("card_packages", packages(language)));
            } else if (path.equals("/api/card_by_day_and_device")) {
                json(exchange, 200, cardOfTheDay(query.get("device"), language));
            } else {
                throw new IllegalArgumentException("unknown request " + path);
            }
        } catch (Exception e) {
            send(exchange, 404, "application/json", JSONObject.quote(String.valueOf(e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Picks among all cards in the language, free and in packages, from the date and the device's
     * id: the same card all day for one device. The packages are those that hold it.
     */
    private JSONObject cardOfTheDay(String device, String language) throws JSONException {
        JSONArray all = cards(data.getJSONArray("cards"), language);
        // holders.get(i) lists the packages that hold card i: none for a free card
        List<JSONArray> holders = new ArrayList<>(Collections.nCopies(all.length(), new JSONArray()));
        JSONArray packages = packages(language);
        for (int i = 0; i < packages.length(); i++) {
            JSONArray cards = packages.getJSONObject(i).getJSONArray("cards");
            for (int j = 0; j < cards.length(); j++) {
                all.put(cards.get(j));
                holders.add(new JSONArray().put(packages.getJSONObject(i)));
            }
        }
        int index = Math.floorMod((LocalDate.now() + "/" + device).hashCode(), all.length());
        return new JSONObject().put("card", all.getJSONObject(index)).put("packages", holders.get(index));
    }

    private JSONArray packages(String language) throws JSONException {
        JSONArray packages = new JSONArray();
        JSONArray all = data.getJSONArray("card_packages");
        for (int i = 0; i < all.length(); i++) {
            JSONObject cardPackage = new JSONObject(all.getJSONObject(i).toString());
            if (cardPackage.getString("language").equals(language)) {
                cardPackage.put("image", imageAddress + cardPackage.getString("image"));
                cardPackage.put("cards", cards(cardPackage.getJSONArray("cards"), language));
                packages.put(cardPackage);
            }
        }
        return packages;
    }

    private JSONArray cards(JSONArray all, String language) throws JSONException {
        JSONArray cards = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject card = all.getJSONObject(i);
            if (card.getString("language").equals(language)) {
                String image = imageAddress + card.getString("image");
                cards.put(new JSONObject().put("name", card.getString("name")).put("image", image).put("image_preview", image));
            }
        }
        return cards;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
