/*
 * Stand-in for the app's API server, which can't be had here: serves what RequestManager, its
 * services and the image URLs ask for, on the address and port of the string resource "server".
 * The feed comes from feed.json beside this file; users live in memory. See README.md.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class ApiServer {

    public static final int PORT = 8765;
    static final int PAGE_SIZE = 3;

    private final Gson mGson = new Gson();
    private final JsonObject mFeed;
    private final Map<String, Map<String, String>> mUsers = new HashMap<>();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer mServer;

    public ApiServer() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/server/feed.json"), StandardCharsets.UTF_8)) {
            mFeed = mGson.fromJson(reader, JsonObject.class);
        }
    }

    public ApiServer start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, error(String.valueOf(e)));
            }
        });
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Each request received, as "METHOD /path?query" followed by its Authorization header if any.
     */
    public List<String> requests() {
        return mRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        mRequests.add(exchange.getRequestMethod() + " " + uri + (token == null ? "" : " " + token));
        Map<String, String> params = query(uri.getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                Map<String, String> body = mGson.fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
                if (body != null) {
                    params.putAll(body);
                }
            }
        }
        if (path.startsWith("/core/images/") || path.startsWith("/core/live_images/")) {
            sendImage(exchange, path.substring(path.lastIndexOf('/') + 1), params);
            return;
        }
        switch (path) {
            case "/api/episodes/feed/":
                send(exchange, 200, episodes(params));
                break;
            case "/api/live/":
                send(exchange, 200, page(items("lives", params.get("channel_id")), null, 1));
                break;
            case "/api/aux/check_username/":
                boolean free = isFree(params.get("username"));
                send(exchange, free ? 200 : 400, free ? object("username", params.get("username"))
                        : error("That username is taken"));
                break;
            case "/api/register/":
                register(exchange, params);
                break;
            case "/api/auth/login/":
                Map<String, String> user = mUsers.get(params.get("username"));
                if (user != null && user.get("password").equals(params.get("password"))) {
                    send(exchange, 200, signedIn(user));
                } else {
                    send(exchange, 400, error("Unable to log in with provided credentials."));
                }
                break;
            case "/api/auth/social/":
                social(exchange, params);
                break;
            case "/api/auth/logout/":
                for (Map<String, String> each : mUsers.values()) {
                    if (token != null && token.equals("Token " + each.get("key"))) {
                        each.remove("key");
                    }
                }
                send(exchange, 200, object("detail", "Successfully logged out."));
                break;
            case "/api/account_recovery/password/reset/":
                boolean known = false;
                for (Map<String, String> each : mUsers.values()) {
                    known |= each.get("email") != null && each.get("email").equals(params.get("email"));
                }
                send(exchange, known ? 200 : 400, known ? object("success", "Password reset e-mail has been sent.")
                        : error("No account with that email"));
                break;
            default:
                send(exchange, 404, error("Not found"));
        }
    }

    private JsonObject episodes(Map<String, String> params) {
        List<JsonObject> all = items("episodes", params.get("channel_id"));
        all.sort((a, b) -> a.get("age_days").getAsInt() - b.get("age_days").getAsInt());
        int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
        List<JsonObject> results = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (JsonObject source : all.subList(Math.min(all.size(), (page - 1) * PAGE_SIZE),
                Math.min(all.size(), page * PAGE_SIZE))) {
            JsonObject episode = source.deepCopy();
            long aired = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(episode.remove("age_days").getAsInt());
            episode.addProperty("air_date", format.format(new Date(aired)));
            JsonArray segments = new JsonArray();
            for (JsonElement duration : episode.remove("segments").getAsJsonArray()) {
                JsonObject segment = new JsonObject();
                segment.add("duration", duration);
                segments.add(segment);
            }
            episode.add("segments", segments);
            episode.add("image", object("id", episode.remove("image").getAsString()));
            results.add(episode);
        }
        JsonObject container = page(results, page * PAGE_SIZE < all.size() ? String.valueOf(page + 1) : null, page);
        container.addProperty("count", all.size());
        return container;
    }

    private List<JsonObject> items(String kind, String channelId) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement item : mFeed.getAsJsonArray(kind)) {
            if (item.getAsJsonObject().get("channel_id").getAsString().equals(channelId)) {
                items.add(item.getAsJsonObject());
            }
        }
        return items;
    }

    private JsonObject page(List<JsonObject> results, String nextPage, int page) {
        JsonObject container = new JsonObject();
        container.addProperty("count", results.size());
        container.add("next_params", nextPage == null ? null : object("page", nextPage));
        container.addProperty("next", nextPage == null ? null : "?page=" + nextPage);
        container.addProperty("previous", page > 1 ? "?page=" + (page - 1) : null);
        JsonArray array = new JsonArray();
        for (JsonObject result : results) {
            array.add(result);
        }
        container.add("results", array);
        return container;
    }

    private void register(HttpExchange exchange, Map<String, String> params) throws IOException {
        for (String field : new String[]{"email", "password1", "password2", "username"}) {
            if (params.get(field) == null || params.get(field).isEmpty()) {
                send(exchange, 400, error(field + " is required"));
                return;
            }
        }
        if (!params.get("password1").equals(params.get("password2"))) {
            send(exchange, 400, error("The two password fields didn't match."));
        } else if (!isFree(params.get("username"))) {
            send(exchange, 400, error("That username is taken"));
        } else {
            params.put("password", params.remove("password1"));
            params.remove("password2");
            send(exchange, 201, signedIn(newUser(params)));
        }
    }

    /**
     * Signs in the user linked to the facebook_id or twitter_id; an unknown id needs a free
     * username to create one.
     */
    private void social(HttpExchange exchange, Map<String, String> params) throws IOException {
        String idField = params.containsKey("facebook_id") ? "facebook_id" : "twitter_id";
        String id = params.get(idField);
        if (id == null) {
            send(exchange, 400, error("A social id is required"));
            return;
        }
        for (Map<String, String> user : mUsers.values()) {
            if (id.equals(user.get(idField))) {
                send(exchange, 200, signedIn(user));
                return;
            }
        }
        String username = params.get("username");
        if (username == null || username.isEmpty() || !isFree(username)) {
            send(exchange, 400, error("A free username is required"));
        } else {
            send(exchange, 201, signedIn(newUser(params)));
        }
    }

    private boolean isFree(String username) {
        return username != null && !username.isEmpty() && !mUsers.containsKey(username);
    }

    private Map<String, String> newUser(Map<String, String> params) {
        Map<String, String> user = new HashMap<>(params);
        mUsers.put(user.get("username"), user);
        return user;
    }

    private JsonObject signedIn(Map<String, String> user) {
        user.put("key", UUID.randomUUID().toString().replace("-", ""));
        JsonObject json = new JsonObject();
        for (String field : new String[]{"key", "channel_id", "username", "first_name", "last_name", "email",
                "twitter_id", "facebook_id", "twitter_token", "facebook_token"}) {
            json.addProperty(field, user.get(field));
        }
        return json;
    }

    /**
     * A solid image in a colour of its id, as wide as asked (at most 256) and 200 high unless
     * asked otherwise.
     */
    private void sendImage(HttpExchange exchange, String id, Map<String, String> params) throws IOException {
        int width = Math.min(256, Math.max(1, Integer.parseInt(params.getOrDefault("width", "64"))));
        int height = Math.min(256, Math.max(1, Integer.parseInt(params.getOrDefault("height", "200"))));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() % 12) / 12f, 0.6f, 0.8f);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private JsonObject object(String key, String value) {
        JsonObject json = new JsonObject();
        json.addProperty(key, value);
        return json;
    }

    private JsonObject error(String message) {
        return object("detail", message);
    }

    private void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] body = mGson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], "UTF-8"),
                        parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return params;
    }
}
