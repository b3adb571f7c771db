// Stand-in for the app's web API, which can't be reached here, for runs and tests. It answers the
// requests that WebServiceClient and the image loaders make, from the data in stubs/api/data.json.
package com.elvofen.apistub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

public final class ApiServer {
    private static final int PAGE_SIZE = 10;
    private static final String[] PET_KEYS = {"id", "name", "description", "age", "gender", "youtube_link"};
    private static final String[] BREEDER_KEYS = {"id", "name", "address1", "address2", "town", "county",
            "postcode", "latitude", "longitude", "telephone", "email", "description", "recommended_name",
            "recommended_phone", "recommended_url"};
    private static final String[] SERVICE_KEYS = {"id", "name", "category", "colour", "address1", "address2",
            "town", "postcode", "latitude", "longitude", "phone", "email", "url", "description"};
    private static final Pattern MEDIA = Pattern.compile("media/(\\d{1,18})/(\\d{1,18})/(\\d{1,18})");
    private static String base;
    private static volatile boolean available = true;

    private final JsonObject data;
    // Responses are built from these ready-made objects, which are never changed after loading.
    private final Map<String, JsonObject> breeders = new HashMap<>(), pets = new HashMap<>();
    private final Map<String, List<JsonObject>> breeds = new HashMap<>(), services = new HashMap<>();
    // What the app sends is kept in memory only, for the life of the server.
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());

    /** A refused request; its message goes back to the app as it stands. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Refusal(String message) { super(message); }
    }

    private ApiServer(JsonObject data) {
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("breeders")) {
            breeders.put(text(e.getAsJsonObject(), "id"), copy(e.getAsJsonObject(), BREEDER_KEYS));
        }
        for (JsonElement e : data.getAsJsonArray("pets")) {
            JsonObject p = e.getAsJsonObject(), out = copy(p, PET_KEYS);
            out.add("breeder", breeders.get(text(p, "breeder")));
            out.add("media", media(p));
            pets.put(text(p, "id"), out);
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("breeds").entrySet()) {
            for (JsonElement b : e.getValue().getAsJsonArray()) add(breeds, e.getKey(), b.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("services")) {
            JsonObject s = e.getAsJsonObject(), out = copy(s, SERVICE_KEYS);
            out.add("media", media(s));
            add(services, text(s, "category"), out);
        }
    }

    /** Starts the server once on 127.0.0.1, sets system property "elvofen.api" to its base URL, returns that. */
    public static synchronized String start() {
        if (base != null) return base;
        try {
            Path file = Paths.get(System.getProperty("elvofen.api.data", "stubs/api/data.json"));
            ApiServer api = new ApiServer(JsonParser.parseString(
                    new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject());
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "api-stub");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", api::handle);
            // The server's dispatcher thread takes its daemon status from the thread that starts it.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("elvofen.api", base);
            return base;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("API stand-in did not start: " + e, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start());
        Thread.currentThread().join();
    }

    /** Takes the API down (every request answers 503) or brings it back, as an outage would. */
    public static void setAvailable(boolean up) {
        available = up;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (!available) { send(ex, 503, result(false, "Service unavailable")); return; }
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
            path = path.startsWith("/api/v1/") ? path.substring("/api/v1/".length()) : "";
            Matcher media = MEDIA.matcher(path);
            if (method.equals("GET") && media.matches()) { image(ex, media); return; }
            JsonObject result;
            try {
                result = route(method, path, query(ex.getRequestURI().getRawQuery()), body);
            } catch (Refusal r) {
                result = result(false, r.getMessage());
            }
            send(ex, result == null ? 404 : 200, result == null ? result(false, "Not found") : result);
        } catch (RuntimeException e) {
            send(ex, 500, result(false, "Server error: " + e));
        } finally {
            ex.close();
        }
    }

    /** The response for a JSON endpoint, or null when nothing answers at this path. */
    private JsonObject route(String method, String path, Map<String, String> q, byte[] body) {
        String[] parts = path.split("/", -1);
        String first = parts[0], second = parts.length == 2 ? parts[1] : null;
        if (method.equals("GET")) {
            if (path.equals("pets")) return petsByIds(q);
            if (path.equals("vets")) return nearestVets(q);
            if (path.equals("vets/") || path.equals("services/")) return page(first, near(list(services, first), q), q);
            if ("pets".equals(second)) return petList(first, q);
            if ("breeds".equals(second)) return page("breeds", list(breeds, first), q);
        } else if (method.equals("POST")) {
            switch (path) {
                case "pets/contact": return contact(json(body));
                case "auth/register": return register(json(body));
                case "auth/login": return login(json(body));
                case "auth/facebook": return remember(json(body), "Facebook login failed: no token", "fb_token");
                case "push/register": return remember(json(body), "Token and platform are required", "token",
                        "platform");
                default: return null;
            }
        }
        return null;
    }

    private JsonObject petList(String category, Map<String, String> q) {
        int sizeMin = integer(q, "size-min"), sizeMax = integer(q, "size-max");
        int ageMin = integer(q, "age-min"), ageMax = integer(q, "age-max");
        String gender = q.getOrDefault("gender", "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("pets")) {
            JsonObject p = e.getAsJsonObject();
            int size = p.get("size").getAsInt(), age = p.get("age_class").getAsInt();
            if (text(p, "category").equals(category) && size >= sizeMin && size <= sizeMax && age >= ageMin
                    && age <= ageMax && (gender.isEmpty() || gender.equalsIgnoreCase(text(p, "gender")))) {
                found.add(pets.get(text(p, "id")));
            }
        }
        return page("pets", near(found, q), q);
    }

    /** The pets named by the parameters pets[0], pets[1], ... in that order; unknown ids are skipped. */
    private JsonObject petsByIds(Map<String, String> q) {
        List<JsonObject> found = new ArrayList<>();
        for (int i = 0; q.containsKey("pets[" + i + "]"); i++) {
            JsonObject p = pets.get(q.get("pets[" + i + "]").trim());
            if (p != null) found.add(p);
        }
        return with(result(true, null), "pets", found);
    }

    private JsonObject nearestVets(Map<String, String> q) {
        double lat = number(q, "latitude"), lon = number(q, "longitude");
        List<JsonObject> vets = list(services, "vets");
        vets.sort(Comparator.comparingDouble(s -> miles(lat, lon, s)));
        return with(result(true, null), "vets", vets);
    }

    private JsonObject contact(JsonObject b) {
        String email = text(b, "email");
        if (text(b, "name").isEmpty()) throw new Refusal("Please enter your name");
        if (email.isEmpty()) throw new Refusal("Please enter your email address");
        if (!email.contains("@")) throw new Refusal("Please enter a valid email address");
        JsonObject pet = pets.get(text(b, "pet")), breeder = breeders.get(text(b, "breeder"));
        if (pet == null) throw new Refusal("This pet is no longer listed");
        if (breeder == null) throw new Refusal("Unknown breeder");
        // Each pet holds the very breeder object kept in breeders, so identity tells whose pet it is.
        if (pet.get("breeder") != breeder) throw new Refusal("That breeder does not list this pet");
        received.add(b);
        return result(true, null);
    }

    private JsonObject register(JsonObject b) {
        String[][] fields = {{"email", "your email address"}, {"password", "a password"},
                {"first_name", "your first name"}, {"last_name", "your last name"}};
        JsonObject user = new JsonObject();
        for (String[] f : fields) {
            if (text(b, f[0]).isEmpty()) throw new Refusal("Please enter " + f[1]);
            user.addProperty(f[0], text(b, f[0]));
        }
        if (!text(b, "email").contains("@")) throw new Refusal("Please enter a valid email address");
        if (users.putIfAbsent(text(b, "email").toLowerCase(Locale.ROOT), user) != null) {
            throw new Refusal("Email address already registered");
        }
        return withUser(user);
    }

    private JsonObject login(JsonObject b) {
        JsonObject user = users.get(text(b, "email").toLowerCase(Locale.ROOT));
        if (user == null || !text(user, "password").equals(text(b, "password"))) {
            throw new Refusal("Invalid email or password");
        }
        return withUser(user);
    }

    private static JsonObject withUser(JsonObject user) {
        JsonObject result = result(true, null), u = user.deepCopy();
        u.remove("password");
        result.add("user", u);
        return result;
    }

    /** auth/facebook and push/register: the keys must be non-empty, then the body is kept. */
    private JsonObject remember(JsonObject b, String refusal, String... keys) {
        for (String k : keys) if (text(b, k).isEmpty()) throw new Refusal(refusal);
        received.add(b);
        JsonObject result = result(true, null);
        if (b.has("fb_token")) result.addProperty("token", "stub-session-" + received.size());
        return result;
    }

    /** A PNG of w x h in one colour derived from the media id. */
    private static void image(HttpExchange ex, Matcher m) throws IOException {
        long id = Long.parseLong(m.group(1)), w = Long.parseLong(m.group(2)), h = Long.parseLong(m.group(3));
        if (w < 1 || h < 1 || w > 2000 || h > 2000) {
            send(ex, 400, result(false, "Image size must be 1 to 2000"));
            return;
        }
        BufferedImage img = new BufferedImage((int) w, (int) h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(id % 1000 * 0.618034f % 1f, 0.45f, 0.85f));
        g.fillRect(0, 0, (int) w, (int) h);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static void add(Map<String, List<JsonObject>> lists, String key, JsonObject item) {
        lists.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
    }

    private static List<JsonObject> list(Map<String, List<JsonObject>> lists, String key) {
        return new ArrayList<>(lists.getOrDefault(key, Collections.emptyList()));
    }

    /** The given keys of o in that order; a key absent from the data becomes "". */
    private static JsonObject copy(JsonObject o, String[] keys) {
        JsonObject c = new JsonObject();
        for (String k : keys) c.add(k, o.has(k) ? o.get(k).deepCopy() : new JsonPrimitive(""));
        return c;
    }

    private static JsonArray media(JsonObject o) {
        JsonArray out = new JsonArray();
        for (JsonElement id : o.getAsJsonArray("media")) {
            JsonObject m = new JsonObject();
            m.addProperty("id", id.getAsLong());
            m.addProperty("name", "photo-" + id.getAsLong() + ".png");
            out.add(m);
        }
        return out;
    }

    /** Keeps the items (pets: by breeder) within "distance" miles of latitude/longitude, when given. */
    private static List<JsonObject> near(List<JsonObject> items, Map<String, String> q) {
        if (!q.containsKey("latitude") && !q.containsKey("longitude") && !q.containsKey("distance")) return items;
        double lat = number(q, "latitude"), lon = number(q, "longitude"), distance = number(q, "distance");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : items) {
            if (miles(lat, lon, o.has("breeder") ? o.getAsJsonObject("breeder") : o) <= distance) out.add(o);
        }
        return out;
    }

    /** Great-circle distance in miles from the point to the place's latitude/longitude. */
    private static double miles(double lat, double lon, JsonObject place) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(place.get("latitude").getAsDouble());
        double dLo = Math.toRadians(place.get("longitude").getAsDouble() - lon);
        double a = Math.pow(Math.sin((la2 - la1) / 2), 2)
                + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Page number "page" (from 1) of the items, under key, with "more" while later pages remain. */
    private static JsonObject page(String key, List<JsonObject> items, Map<String, String> q) {
        int page = integer(q, "page");
        if (page < 1) throw new Refusal("Parameter page must be 1 or more");
        int from = (int) Math.min(items.size(), (page - 1L) * PAGE_SIZE);
        int to = Math.min(items.size(), from + PAGE_SIZE);
        JsonObject result = result(true, null);
        result.addProperty("more", to < items.size());
        return with(result, key, items.subList(from, to));
    }

    private static JsonObject with(JsonObject result, String key, List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        result.add(key, a);
        return result;
    }

    private static JsonObject result(boolean success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        if (message != null) o.addProperty("message", message);
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (!pair.isEmpty()) q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                throw new Refusal("Malformed query parameter " + pair);
            }
        }
        return q;
    }

    private static int integer(Map<String, String> q, String key) {
        double d = number(q, key);
        if (d != (int) d) throw new Refusal("Parameter " + key + " must be a whole number");
        return (int) d;
    }

    private static double number(Map<String, String> q, String key) {
        String v = q.getOrDefault(key, "").trim();
        if (v.isEmpty()) throw new Refusal("Missing parameter " + key);
        try {
            double d = Double.parseDouble(v);
            if (!Double.isInfinite(d) && !Double.isNaN(d)) return d;
        } catch (NumberFormatException ignored) { }
        throw new Refusal("Parameter " + key + " must be a number");
    }

    private static JsonObject json(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) { }
        throw new Refusal("Request body must be a JSON object");
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString().trim() : "";
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
