/*
 * Stand-in for the apps' web service, which cannot be had: one HTTP (port 80) and HTTPS (port 443)
 * server on 127.0.0.1, started with one app's data set (stubs/data/<app>/). It computes every
 * answer from its data files and from what the apps send; posted comments, votes, logins and co-op
 * offers are kept in memory while it runs.
 */
package com.soltedex.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    /** The pattern of every comment time that the apps parse. */
    static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /** How long a response may be cached, which the apps read from the Expires header. */
    static final long CACHE_MILLIS = 10 * 60 * 1000;

    private final File dir;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final JsonArray elements, dragons, users, comments, articles;
    private final int topCommentMinVotes;
    /** "commentId:userId" to that user's vote (1 or -1) and flag (0 or -1). */
    private final Map<String, int[]> votes = new HashMap<>();

    private Backend(File dir) throws IOException {
        this.dir = dir;
        elements = read("elements.json").getAsJsonArray();
        dragons = read("dragons.json").getAsJsonArray();
        users = read("users.json").getAsJsonArray();
        comments = read("comments.json").getAsJsonArray();
        articles = read("articles.json").getAsJsonArray();
        topCommentMinVotes = read("settings.json").getAsJsonObject().get("topCommentMinVotes").getAsInt();
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Starts the server with the data set of that app, once per JVM (the system property
     * stubs.backend marks it for every class loader, such as each Robolectric sandbox). The data
     * folder and the key store come from the system properties stubs.data and stubs.keystore.
     */
    public static synchronized void start(String dataSet) throws Exception {
        if (System.getProperty("stubs.backend") != null) return;
        Backend backend = new Backend(new File(System.getProperty("stubs.data", "stubs/data"), dataSet));
        InetAddress local = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.createContext("/", backend::handle);
        https.createContext("/", backend::handle);
        http.start();
        https.start();
        System.setProperty("stubs.backend", dataSet);
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "stubs/target/tls/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Runs the server alone: java ... com.soltedex.stubs.Backend dvguide|dragoncity */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "dvguide");
        System.out.println("Backend stand-in serving data set " + args[0] + " on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                File file = new File(new File(dir, "images"), new File(path).getName());
                if (file.isFile()) {
                    send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JsonElement answer;
            synchronized (this) {
                answer = route(exchange.getRequestMethod().replace("HEAD", "GET"), path.replaceFirst("^/resources/", "").split("/"), query, body);
            }
            if (answer == null) {
                send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else if (answer == JsonNull.INSTANCE) {
                send(exchange, 401, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Answers one request: null for an unknown path, JsonNull when no user could be found. */
    private JsonElement route(String method, String[] p, Map<String, String> query, String body) {
        String path = String.join("/", p);
        boolean get = method.equals("GET");
        if (get && path.equals("Elements")) {
            return wrap("elements", elements);
        } else if (get && path.equals("Dragons")) {
            return wrap("dragons", summaries(d -> true));
        } else if (get && path.equals("Dragons/Featured")) {
            return wrap("dragons", summaries(d -> d.get("featured").getAsBoolean()));
        } else if (get && path.equals("Dragons/Breeding")) {
            int a = Integer.parseInt(query.get("parent1")), b = Integer.parseInt(query.get("parent2"));
            return wrap("dragons", summaries(d -> bredFrom(d, a, b)));
        } else if (get && p.length == 3 && p[0].equals("Elements") && p[2].equals("Dragons")) {
            int element = Integer.parseInt(p[1]);
            return wrap("dragons", summaries(d -> contains(d.getAsJsonArray("elementIds"), element)));
        } else if (get && p.length == 2 && p[0].equals("Dragons")) {
            return details(dragon(Integer.parseInt(p[1])));
        } else if (get && p.length == 3 && p[0].equals("Dragons") && p[2].equals("Breeding")) {
            return breeding(dragon(Integer.parseInt(p[1])));
        } else if (get && p.length == 3 && p[0].equals("Dragons") && p[2].equals("CoOp")) {
            JsonArray offers = new JsonArray();
            for (JsonElement u : users) {
                JsonElement coOp = u.getAsJsonObject().get("coOpDragonId");
                if (coOp != null && !coOp.isJsonNull() && coOp.getAsInt() == Integer.parseInt(p[1])) {
                    offers.add(publicUser(u.getAsJsonObject()));
                }
            }
            return wrap("users", offers);
        } else if (p.length == 3 && (p[0].equals("Dragons") || p[0].equals("Threads")) && p[2].equals("Comments")) {
            return get ? commentPage(p[0] + "/" + p[1], query) : post(p[0] + "/" + p[1], query, body);
        } else if (!get && p.length == 5 && p[2].equals("Comments") && p[4].equals("Users")) {
            return vote(p[0] + "/" + p[1], Integer.parseInt(p[3]), query, body);
        } else if (get && p.length == 3 && p[0].equals("Conversations")) {
            JsonArray list = new JsonArray();
            int userId = userId(query);
            for (JsonObject c : sorted(c -> has(c, "conversation") && c.get("conversation").getAsInt() == Integer.parseInt(p[1]))) {
                list.add(commentOut(c, userId));
            }
            return wrap("comments", list);
        } else if (method.equals("PUT") && path.equals("Users/Me/CoOp")) {
            JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
            JsonObject user = findUser(sent, query);
            if (user == null) return JsonNull.INSTANCE;
            user.add("coOpDragonId", sent.has("coOpDragonId") ? sent.get("coOpDragonId") : JsonNull.INSTANCE);
            return publicUser(user);
        } else if (method.equals("POST") && path.equals("Users/login")) {
            return login(JsonParser.parseString(body).getAsJsonObject());
        } else if (get && path.equals("Articles")) {
            JsonArray list = new JsonArray();
            for (JsonElement a : articles) {
                JsonObject item = new JsonObject();
                item.add("id", a.getAsJsonObject().get("id"));
                item.add("name", a.getAsJsonObject().get("name"));
                list.add(item);
            }
            return wrap("articles", list);
        } else if (get && p.length == 2 && p[0].equals("Articles")) {
            for (JsonElement a : articles) {
                if (a.getAsJsonObject().get("id").getAsInt() == Integer.parseInt(p[1])) return a;
            }
        }
        return null;
    }

    private interface Filter {
        boolean test(JsonObject o);
    }

    private static JsonObject wrap(String key, JsonArray list) {
        JsonObject o = new JsonObject();
        o.add(key, list);
        return o;
    }

    private static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private static boolean contains(JsonArray ids, int id) {
        for (JsonElement e : ids) {
            if (e.getAsInt() == id) return true;
        }
        return false;
    }

    private JsonObject dragon(int id) {
        for (JsonElement d : dragons) {
            if (d.getAsJsonObject().get("id").getAsInt() == id) return d.getAsJsonObject();
        }
        return null;
    }

    private static final String[] SUMMARY = {"id", "featured", "featuredDate", "limited", "expired", "name", "iconUrl", "eggUrl", "incubationTime", "elementIds"};

    private JsonArray summaries(Filter filter) {
        JsonArray list = new JsonArray();
        for (JsonElement e : dragons) {
            JsonObject d = e.getAsJsonObject();
            if (!filter.test(d)) continue;
            JsonObject s = new JsonObject();
            for (String key : SUMMARY) {
                if (d.has(key)) s.add(key, d.get(key));
            }
            list.add(s);
        }
        return list;
    }

    private JsonObject details(JsonObject d) {
        if (d == null) return null;
        JsonObject out = d.deepCopy();
        out.remove("breedingInfo");
        out.remove("combos");
        for (String key : new String[]{"buyingPriceGems", "buyingPriceDragoncash", "buyingPricePedestal", "earningRates", "earningRatesGems", "gallery"}) {
            if (!out.has(key)) out.add(key, JsonNull.INSTANCE);
        }
        return out;
    }

    /** The combos with each parent pair [id, id] spelled out as {fst:{id,name}, snd:{id,name}}. */
    private JsonObject breeding(JsonObject d) {
        if (d == null) return null;
        JsonObject out = new JsonObject();
        out.add("breedingInfo", d.get("breedingInfo"));
        JsonArray combos = new JsonArray();
        for (JsonElement c : d.has("combos") ? d.getAsJsonArray("combos") : new JsonArray()) {
            JsonObject combo = new JsonObject();
            combo.add("avgTime", c.getAsJsonObject().get("avgTime"));
            combo.add("targetPct", c.getAsJsonObject().get("targetPct"));
            JsonArray pairs = new JsonArray();
            for (JsonElement pair : c.getAsJsonObject().getAsJsonArray("pairs")) {
                JsonObject named = new JsonObject();
                named.add("fst", parent(pair.getAsJsonArray().get(0).getAsInt()));
                named.add("snd", parent(pair.getAsJsonArray().get(1).getAsInt()));
                pairs.add(named);
            }
            combo.add("pairs", pairs);
            combos.add(combo);
        }
        out.add("combos", combos);
        return out;
    }

    private JsonObject parent(int id) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.add("name", dragon(id).get("name"));
        return p;
    }

    /** True when one of the dragon's combos holds the pair a + b, in either order. */
    private static boolean bredFrom(JsonObject d, int a, int b) {
        if (!d.has("combos")) return false;
        for (JsonElement c : d.getAsJsonArray("combos")) {
            for (JsonElement pair : c.getAsJsonObject().getAsJsonArray("pairs")) {
                int x = pair.getAsJsonArray().get(0).getAsInt(), y = pair.getAsJsonArray().get(1).getAsInt();
                if ((x == a && y == b) || (x == b && y == a)) return true;
            }
        }
        return false;
    }

    private JsonObject user(int id) {
        for (JsonElement u : users) {
            if (u.getAsJsonObject().get("id").getAsInt() == id) return u.getAsJsonObject();
        }
        return null;
    }

    /** The user named by the user_id parameter, else by the facebookId (or id) in the body. */
    private JsonObject findUser(JsonObject sent, Map<String, String> query) {
        if (query.containsKey("user_id") && !query.get("user_id").isEmpty()) {
            return user(Integer.parseInt(query.get("user_id")));
        }
        if (sent != null && has(sent, "facebookId") && !sent.get("facebookId").getAsString().isEmpty()) {
            for (JsonElement u : users) {
                if (sent.get("facebookId").getAsString().equals(u.getAsJsonObject().get("facebookId").getAsString())) return u.getAsJsonObject();
            }
        }
        return sent != null && has(sent, "id") ? user(sent.get("id").getAsInt()) : null;
    }

    private int userId(Map<String, String> query) {
        String id = query.get("user_id");
        return id == null || id.isEmpty() ? 0 : Integer.parseInt(id);
    }

    private static JsonObject publicUser(JsonObject u) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"id", "moderator", "profilePictureUrl", "userName"}) {
            out.add(key, u.get(key));
        }
        return out;
    }

    private JsonObject login(JsonObject sent) {
        JsonObject user = findUser(sent, new HashMap<String, String>());
        if (user == null) {
            int max = 0;
            for (JsonElement u : users) max = Math.max(max, u.getAsJsonObject().get("id").getAsInt());
            user = new JsonObject();
            user.addProperty("id", max + 1);
            user.addProperty("moderator", false);
            user.add("coOpDragonId", JsonNull.INSTANCE);
            users.add(user);
        }
        for (String key : new String[]{"userName", "facebookName", "facebookId", "mail", "profilePictureUrl"}) {
            if (has(sent, key)) user.add(key, sent.get(key));
        }
        return user;
    }

    /** The comments on one dragon or thread, newest first, or those matching the filter. */
    private List<JsonObject> sorted(Filter filter) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement c : comments) {
            if (filter.test(c.getAsJsonObject())) list.add(c.getAsJsonObject());
        }
        list.sort((a, b) -> b.get("time").getAsString().compareTo(a.get("time").getAsString()));
        return list;
    }

    private JsonObject commentPage(String on, Map<String, String> query) {
        int size = query.containsKey("size") ? Integer.parseInt(query.get("size")) : 30;
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        int userId = userId(query);
        List<JsonObject> all = sorted(c -> c.get("on").getAsString().equals(on));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            list.add(commentOut(all.get(i), userId));
        }
        List<JsonObject> best = new ArrayList<>();
        for (JsonObject c : all) {
            if (counts(c)[0] >= topCommentMinVotes) best.add(c);
        }
        best.sort((a, b) -> counts(b)[0] - counts(a)[0]);
        JsonArray top = new JsonArray();
        for (JsonObject c : best.subList(0, Math.min(3, best.size()))) top.add(commentOut(c, userId));
        int lastPage = Math.max(1, (all.size() + size - 1) / size);
        JsonObject out = new JsonObject();
        out.addProperty("last", "/resources/" + on + "/Comments?size=" + size + "&page=" + lastPage);
        out.addProperty("next", page < lastPage ? "/resources/" + on + "/Comments?size=" + size + "&page=" + (page + 1) : null);
        out.add("topComments", top);
        out.add("comments", list);
        return out;
    }

    /** Positive and negative votes: those of the data set plus those sent since. */
    private int[] counts(JsonObject c) {
        int[] n = {c.get("positiveVotes").getAsInt(), c.get("negativeVotes").getAsInt()};
        String prefix = c.get("id").getAsInt() + ":";
        for (Map.Entry<String, int[]> v : votes.entrySet()) {
            if (v.getKey().startsWith(prefix)) n[v.getValue()[0] > 0 ? 0 : 1]++;
        }
        return n;
    }

    private JsonObject commentOut(JsonObject c, int userId) {
        JsonObject out = new JsonObject();
        int[] n = counts(c);
        int[] mine = votes.get(c.get("id").getAsInt() + ":" + userId);
        out.add("id", c.get("id"));
        out.add("text", c.get("text"));
        out.add("time", c.get("time"));
        out.addProperty("positiveVotes", n[0]);
        out.addProperty("negativeVotes", n[1]);
        out.addProperty("vote", mine == null ? 0 : mine[0]);
        out.add("conversation", has(c, "conversation") ? c.get("conversation") : JsonNull.INSTANCE);
        out.add("user", publicUser(user(c.get("userId").getAsInt())));
        out.add("image", has(c, "image") ? c.get("image") : JsonNull.INSTANCE);
        return out;
    }

    /** Stores a posted comment; a mention joins the mentioned user's latest comment there. */
    private JsonElement post(String on, Map<String, String> query, String body) {
        JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
        JsonObject user = findUser(sent.has("user") ? sent.getAsJsonObject("user") : null, query);
        if (user == null) return JsonNull.INSTANCE;
        int max = 0, conversations = 0;
        for (JsonElement e : comments) {
            max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
            if (has(e.getAsJsonObject(), "conversation")) conversations = Math.max(conversations, e.getAsJsonObject().get("conversation").getAsInt());
        }
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject c = new JsonObject();
        c.addProperty("id", max + 1);
        c.addProperty("on", on);
        c.add("userId", user.get("id"));
        c.add("text", sent.get("text"));
        c.addProperty("time", format.format(new Date()));
        c.addProperty("positiveVotes", 0);
        c.addProperty("negativeVotes", 0);
        if (has(sent, "mentions")) {
            for (JsonElement mentioned : sent.getAsJsonArray("mentions")) {
                List<JsonObject> theirs = sorted(o -> o.get("on").getAsString().equals(on) && o.get("userId").getAsInt() == mentioned.getAsInt());
                if (!theirs.isEmpty()) {
                    JsonObject latest = theirs.get(0);
                    if (!has(latest, "conversation")) latest.addProperty("conversation", ++conversations);
                    c.add("conversation", latest.get("conversation"));
                    break;
                }
            }
        }
        comments.add(c);
        return commentOut(c, user.get("id").getAsInt());
    }

    /** Stores a user's vote on a comment of that dragon or thread; null when it has no such comment. */
    private JsonElement vote(String on, int commentId, Map<String, String> query, String body) {
        JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
        JsonObject user = findUser(sent.has("user") ? sent.getAsJsonObject("user") : null, query);
        if (user == null) return JsonNull.INSTANCE;
        for (JsonElement e : comments) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsInt() == commentId && c.get("on").getAsString().equals(on)) {
                int userId = user.get("id").getAsInt();
                votes.put(commentId + ":" + userId, new int[]{sent.get("vote").getAsInt(), has(sent, "flag") ? sent.get("flag").getAsInt() : 0});
                return commentOut(c, userId);
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.getResponseHeaders().add("Expires", http.format(new Date(System.currentTimeMillis() + CACHE_MILLIS)));
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(body);
        }
    }
}
