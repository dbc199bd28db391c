/*
 * Stand-in for the app's backend and for the Facebook Graph photos, neither of which can be had
 * here. An in-memory server on 127.0.0.1 that does the real work from a data file of Facebook
 * accounts and deals: sign-up and tokens, profiles, the people feed with its filters, likes,
 * passes, matching, chat and the paged Graph photos. Tests and the start example run it in-process.
 */
package com.ixteria.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    private static final int PAGE = 10;

    private final HttpServer server;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, JSONObject> deals = new LinkedHashMap<>();
    /** Profiles by _id, in sign-up order. */
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Set<String>> likedUsers = new HashMap<>();
    private final Map<String, Set<String>> passedUsers = new HashMap<>();
    private final Map<String, Set<String>> likedDeals = new HashMap<>();
    private final Map<String, Set<String>> passedDeals = new HashMap<>();
    /**
     * Deals already handed out under each token: the deal feed has no offset, so the app's deck
     * gets none twice in one session.
     */
    private final Map<String, Set<String>> servedDeals = new HashMap<>();
    /**
     * Users handed out under each token since its last users/update: the app asks for the next
     * page while the last swipe may still be on its way, so none is handed twice.
     */
    private final Map<String, Set<String>> servedUsers = new HashMap<>();
    private final Map<String, Match> matches = new LinkedHashMap<>();
    private int lastId = 1000000;

    static class Match {
        String id;
        String a;
        String b;
        JSONArray messages = new JSONArray();

        String other(String user) {
            return user.equals(a) ? b : a;
        }
    }

    /** Starts on the given port of 127.0.0.1 (0 picks a free one) with the data file's JSON. */
    public Backend(int port, String data) throws IOException, JSONException {
        JSONObject json = new JSONObject(data);
        JSONArray list = json.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            accounts.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        list = json.getJSONArray("deals");
        for (int i = 0; i < list.length(); i++) {
            deals.put(list.getJSONObject(i).getString("uuid"), list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Backend fromFile(int port, String path) throws IOException, JSONException {
        return new Backend(port, new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(read(exchange.getRequestBody())));
            }
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/graph/")) {
                answer = graph(path.substring(7), params).toString();
            } else if (path.startsWith("/api/")) {
                answer = api(exchange.getRequestMethod(), path.substring(5).split("/"), params);
            } else {
                throw new Failure(404, "not found");
            }
        } catch (Failure f) {
            status = f.status;
            answer = "{\"error\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            status = 500;
            answer = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String api(String method, String[] p, Map<String, String> params) throws JSONException {
        if (method.equals("POST") && p.length == 1 && p[0].equals("users")) {
            return signUp(params.get("user_id")).toString();
        }
        String me = tokens.get(params.get("x-access-token"));
        if (me == null) {
            throw new Failure(401, "invalid token");
        }
        switch (p.length > 2 ? "" : method + " " + String.join("/", p)) {
            case "GET users/me":
                return profile(me, me).toString();
            case "GET users/feed":
                return feed(me, params.get("x-access-token"), Integer.parseInt(params.getOrDefault("offset", "0"))).toString();
            case "POST users/update":
                servedUsers.remove(params.get("x-access-token"));
                return update(me, params).toString();
            case "GET matches":
                JSONArray all = new JSONArray();
                for (Match m : matches.values()) {
                    if (m.a.equals(me) || m.b.equals(me)) {
                        all.put(match(m, me));
                    }
                }
                return all.toString();
            case "GET deals/feed":
                return dealFeed(me, params.get("x-access-token")).toString();
        }
        if (p.length == 3 && p[0].equals("users") && p[1].equals("me") && p[2].equals("interests")) {
            return new JSONObject().put("interests", dealList(set(likedDeals, me))).toString();
        }
        if (p.length == 2 && method.equals("GET") && p[0].equals("users")) {
            return profile(user(p[1]).getString("_id"), me).toString();
        }
        if (p.length == 3 && p[0].equals("users")) {
            String other = user(p[2]).getString("_id");
            if (p[1].equals("like")) {
                return likeUser(me, other).toString();
            }
            if (p[1].equals("pass")) {
                set(passedUsers, me).add(other);
                return new JSONObject().put("success", true).toString();
            }
        }
        if (p.length == 3 && p[0].equals("deals")) {
            String uuid = deal(p[2]).getString("uuid");
            if (p[1].equals("like")) {
                return likeDeal(me, uuid).toString();
            }
            if (p[1].equals("pass")) {
                set(passedDeals, me).add(uuid);
                return new JSONObject().put("success", true).toString();
            }
        }
        if (p.length >= 2 && p[0].equals("matches")) {
            Match m = matches.get(p[1]);
            if (m == null || !(m.a.equals(me) || m.b.equals(me))) {
                throw new Failure(404, "no such match");
            }
            if (p.length == 2) {
                return match(m, me).toString();
            }
            switch (method + " " + p[2]) {
                case "GET interests":
                    Set<String> common = new HashSet<>(set(likedDeals, m.a));
                    common.retainAll(set(likedDeals, m.b));
                    return new JSONObject().put("commonInterests", dealList(common)).toString();
                case "POST message":
                    m.messages.put(new JSONObject().put("body", params.get("messageBody")).put("to", m.other(me))
                            .put("from", me).put("sent_at_dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
                    return m.messages.toString();
                case "POST unmatch":
                    matches.remove(m.id);
                    return new JSONObject().put("success", true).toString();
            }
        }
        throw new Failure(404, "no route " + method + " " + String.join("/", p));
    }

    /** Signs the account up, or back in; new users start with its first three photos. */
    private JSONObject signUp(String accountId) throws JSONException {
        JSONObject account = accounts.get(accountId);
        if (account == null) {
            throw new Failure(404, "unknown account");
        }
        String id = null;
        for (JSONObject u : users.values()) {
            if (u.getString("facebookId").equals(accountId)) {
                id = u.getString("_id");
            }
        }
        if (id == null) {
            id = String.valueOf(++lastId);
            JSONArray photos = account.getJSONArray("photos");
            JSONArray pictures = new JSONArray();
            for (int i = 0; i < Math.min(3, photos.length()); i++) {
                pictures.put(photos.get(i));
            }
            users.put(id, new JSONObject().put("_id", id).put("facebookId", accountId).put("name", account.getString("name"))
                    .put("bio", "").put("birthday", account.getString("birthday"))
                    .put("education", account.getJSONObject("education")).put("gender", account.getInt("gender"))
                    .put("age_min", 18).put("age_max", 99).put("distance_filter", 100)
                    .put("interested_in", new JSONArray().put(0).put(1)).put("pictures", pictures));
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, id);
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DAY_OF_YEAR, 60);
        return new JSONObject().put("token", token)
                .put("expiresOn", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(expiry.getTime()));
    }

    private JSONObject update(String me, Map<String, String> params) throws JSONException {
        JSONObject user = users.get(me);
        for (String key : new String[]{"age_min", "age_max", "distance_filter"}) {
            if (params.containsKey(key)) {
                user.put(key, Integer.parseInt(params.get(key)));
            }
        }
        for (String key : new String[]{"lat", "lng"}) {
            if (params.containsKey(key)) {
                user.put(key, Double.parseDouble(params.get(key)));
            }
        }
        if (params.containsKey("bio")) {
            user.put("bio", params.get("bio"));
        }
        if (params.containsKey("interested_in")) {
            user.put("interested_in", new JSONArray(params.get("interested_in")));
        }
        if (params.containsKey("pictures")) {
            user.put("pictures", new JSONArray(params.get("pictures")));
        }
        return profile(me, me);
    }

    /**
     * Others the asker has not liked, passed or matched, that the asker's filters let through;
     * the first offset of them are skipped, then those already handed out under this token.
     */
    private JSONArray feed(String me, String token, int offset) throws JSONException {
        JSONObject asker = users.get(me);
        JSONArray interested = asker.getJSONArray("interested_in");
        JSONArray page = new JSONArray();
        int skipped = 0;
        for (JSONObject other : users.values()) {
            String id = other.getString("_id");
            if (id.equals(me) || set(likedUsers, me).contains(id) || set(passedUsers, me).contains(id) || matchOf(me, id) != null) {
                continue;
            }
            boolean gender = false;
            for (int i = 0; i < interested.length(); i++) {
                gender |= interested.getInt(i) == other.getInt("gender");
            }
            int age = age(other.getString("birthday"));
            Integer km = distance(asker, other);
            if (!gender || age < asker.getInt("age_min") || age > asker.getInt("age_max")
                    || (km != null && km > asker.getInt("distance_filter"))) {
                continue;
            }
            if (skipped++ >= offset && page.length() < PAGE && set(servedUsers, token).add(id)) {
                page.put(profile(id, me));
            }
        }
        return page;
    }

    /** A like completes a match when the other already likes the asker and both like a deal. */
    private JSONObject likeUser(String me, String other) throws JSONException {
        set(likedUsers, me).add(other);
        Set<String> common = new HashSet<>(set(likedDeals, me));
        common.retainAll(set(likedDeals, other));
        if (set(likedUsers, other).contains(me) && !common.isEmpty() && matchOf(me, other) == null) {
            return new JSONObject().put("match", "true").put("match_obj", new JSONObject().put("_id", newMatch(me, other).id));
        }
        return new JSONObject().put("match", "false");
    }

    /** Lists, in step, every user with mutual likes who liked this deal, and their match. */
    private JSONObject likeDeal(String me, String uuid) throws JSONException {
        set(likedDeals, me).add(uuid);
        JSONArray matchedUsers = new JSONArray();
        JSONArray found = new JSONArray();
        for (String other : users.keySet()) {
            if (!other.equals(me) && set(likedUsers, me).contains(other) && set(likedUsers, other).contains(me)
                    && set(likedDeals, other).contains(uuid)) {
                Match m = matchOf(me, other);
                boolean existing = m != null;
                if (!existing) {
                    m = newMatch(me, other);
                }
                matchedUsers.put(profile(other, me));
                found.put(new JSONObject().put("_id", m.id).put("existing", String.valueOf(existing)));
            }
        }
        return new JSONObject().put("match", String.valueOf(found.length() > 0)).put("matchedUsers", matchedUsers)
                .put("matches", found);
    }

    private JSONArray dealFeed(String me, String token) {
        JSONArray page = new JSONArray();
        for (JSONObject deal : deals.values()) {
            String uuid = deal.optString("uuid");
            if (page.length() < PAGE && !set(likedDeals, me).contains(uuid) && !set(passedDeals, me).contains(uuid)
                    && set(servedDeals, token).add(uuid)) {
                page.put(deal);
            }
        }
        return page;
    }

    /** Graph "me": the account's photos, honouring limit(N) and after(CURSOR) in the fields. */
    private JSONObject graph(String path, Map<String, String> params) throws JSONException {
        // Graph resolves me from the access token, but this stub picks the account from a user_id
        // parameter. Its after cursor is also a plain photo index, where Graph's cursors are
        // opaque strings.
        JSONObject account = accounts.get(params.get("user_id"));
        if (!path.equals("me") || account == null) {
            throw new Failure(400, "unknown account");
        }
        String fields = params.getOrDefault("fields", "");
        Matcher limit = Pattern.compile("limit\\((\\d+)\\)").matcher(fields);
        Matcher after = Pattern.compile("after\\(([^)]*)\\)").matcher(fields);
        int size = limit.find() ? Integer.parseInt(limit.group(1)) : 25;
        int from = after.find() ? Integer.parseInt(after.group(1)) : 0;
        JSONArray photos = account.getJSONArray("photos");
        JSONObject page = new JSONObject().put("data", new JSONArray());
        for (int i = from; i < Math.min(from + size, photos.length()); i++) {
            page.getJSONArray("data").put(photos.get(i));
        }
        if (page.getJSONArray("data").length() > 0) {
            String next = String.valueOf(Math.min(from + size, photos.length()));
            page.put("paging", new JSONObject().put("cursors", new JSONObject().put("after", next)));
        }
        return new JSONObject().put("id", account.getString("id")).put("photos", page);
    }

    private JSONObject profile(String id, String asker) throws JSONException {
        JSONObject user = users.get(id);
        JSONObject profile = new JSONObject();
        for (String key : new String[]{"_id", "name", "bio", "birthday", "education", "age_min", "age_max",
                "distance_filter", "gender", "interested_in", "pictures"}) {
            profile.put(key, user.get(key));
        }
        Integer km = distance(users.get(asker), user);
        if (km != null) {
            profile.put("location", km);
        }
        return profile;
    }

    private JSONObject match(Match m, String me) throws JSONException {
        return new JSONObject().put("_id", m.id).put("matchedUser", profile(m.other(me), me)).put("messages", m.messages);
    }

    private Match newMatch(String a, String b) {
        Match m = new Match();
        m.id = String.valueOf(++lastId);
        m.a = a;
        m.b = b;
        matches.put(m.id, m);
        return m;
    }

    private Match matchOf(String a, String b) {
        for (Match m : matches.values()) {
            if ((m.a.equals(a) && m.b.equals(b)) || (m.a.equals(b) && m.b.equals(a))) {
                return m;
            }
        }
        return null;
    }

    private JSONArray dealList(Set<String> uuids) {
        JSONArray list = new JSONArray();
        for (JSONObject deal : deals.values()) {
            if (uuids.contains(deal.optString("uuid"))) {
                list.put(deal);
            }
        }
        return list;
    }

    private JSONObject user(String id) {
        if (!users.containsKey(id)) {
            throw new Failure(404, "no such user");
        }
        return users.get(id);
    }

    private JSONObject deal(String uuid) {
        if (!deals.containsKey(uuid)) {
            throw new Failure(404, "no such deal");
        }
        return deals.get(uuid);
    }

    private static Set<String> set(Map<String, Set<String>> sets, String key) {
        Set<String> set = sets.get(key);
        if (set == null) {
            set = new HashSet<>();
            sets.put(key, set);
        }
        return set;
    }

    /** Whole years since a "yyyy-MM-dd HH:mm:ss" birthday. */
    static int age(String birthday) {
        Calendar born = Calendar.getInstance();
        try {
            born.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(birthday));
        } catch (java.text.ParseException e) {
            throw new Failure(500, "bad birthday " + birthday);
        }
        Calendar now = Calendar.getInstance();
        int years = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        return now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR) ? years - 1 : years;
    }

    /** Kilometres between two users, or null unless both positions are known. */
    private static Integer distance(JSONObject a, JSONObject b) {
        if (!a.has("lat") || !b.has("lat")) {
            return null;
        }
        double lat1 = Math.toRadians(a.optDouble("lat")), lat2 = Math.toRadians(b.optDouble("lat"));
        double dLng = Math.toRadians(b.optDouble("lng") - a.optDouble("lng"));
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return (int) Math.round(2 * 6371 * Math.asin(Math.sqrt(h)));
    }

    /** The whole stream as UTF-8 text. */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
