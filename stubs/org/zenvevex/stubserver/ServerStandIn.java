/*
 * Stand-in for the app's servers: its API (module/method calls), point, road and where-is
 * services, speech, media, update, sign-in portal, push report and plugin hosts, all as one
 * small HTTP server on loopback. Written from the app's callers; it starts from the city's data
 * that the build makes for the app, keeps in memory what it is sent and answers from both.
 */
package org.zenvevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every endpoint the app calls, on an ephemeral loopback port. Each base URL the app names
 * maps to a path here (urlFor): the API host (http and https) to the root, any other host to a
 * folder named by the host's first label, e.g. http://points.example/api/ to points/api/.
 */
public class ServerStandIn {

    /**
     * One request as it arrived: its path and its query and form fields.
     */
    public static final class Received {
        public final String path;
        public final Map<String, String> params;

        Received(String path, Map<String, String> params) {
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
        }
    }

    /**
     * An answer with an error code and message in the API's envelope.
     */
    static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final Pattern APK = Pattern.compile("(.+)-(\\d+)\\.apk");
    /**
     * The city's database as the build makes it for the app (see pom.xml), opened read-only.
     */
    private static final String CITY_DATA = "jdbc:h2:" + new File("target/generated-data/databases/shiraz").getAbsolutePath()
            + ";ACCESS_MODE_DATA=r";

    private final Object lock = new Object();
    private final File pluginZip;
    private final File updateDir;
    private final SecureRandom random = new SecureRandom();
    private final List<Received> received = new ArrayList<>();
    private final MediaFiles media = new MediaFiles();
    private final Accounts accounts = new Accounts();
    private final Contributions contributions = new Contributions(accounts, media);
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    /**
     * pluginZip is served under its own name in plugins/; updateDir holds published APKs named
     * flavor-versionCode.apk (null for none). The city's players, places and roads come from the
     * database the build makes.
     */
    public ServerStandIn(File pluginZip, File updateDir) {
        this.pluginZip = pluginZip;
        this.updateDir = updateDir;
        try (Connection db = DriverManager.getConnection(CITY_DATA, "shir", "DB_PASSWORD")) {
            accounts.addCityPlayers(db);
            contributions.addCityData(db);
        } catch (SQLException e) {
            throw new IllegalStateException("The city's data is missing; build it with mvn generate-sources", e);
        }
    }

    /**
     * Starts on a free port of the loopback address.
     */
    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "server-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        String host = loopback.getHostAddress();
        if (host.contains(":")) {
            host = "[" + host + "]";
        }
        baseUrl = "http://" + host + ":" + server.getAddress().getPort() + "/";
    }

    /**
     * The root URL, ending in "/".
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The stand-in's URL for one of the base URLs the app names, e.g. http://tts.example/ gives
     * getBaseUrl() + "tts/".
     */
    public String urlFor(String appUrl) {
        if (baseUrl == null) {
            throw new IllegalStateException("not started");
        }
        URI uri = URI.create(appUrl);
        String label = uri.getHost().split("\\.")[0];
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (label.equals("api")) {
            return baseUrl + (path.startsWith("/") ? path.substring(1) : path);
        }
        return baseUrl + label + path;
    }

    /**
     * Every request received so far, oldest first.
     */
    public List<Received> getReceived() {
        synchronized (lock) {
            return new ArrayList<>(received);
        }
    }

    /**
     * The fields of the requests received on one path, e.g. "/ZurichMobileV7/addPoint".
     */
    public List<Map<String, String>> getReceived(String path) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Received r : getReceived()) {
            if (r.path.equals(path)) {
                list.add(r.params);
            }
        }
        return list;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            Map<String, String> params = new LinkedHashMap<>();
            parseFields(uri.getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseFields(new String(body, StandardCharsets.UTF_8), params);
            }
            synchronized (lock) {
                received.add(new Received(uri.getPath(), params));
                reply = route(exchange.getRequestMethod(), uri.getPath(), params, exchange.getRequestHeaders());
            }
        } catch (RuntimeException e) {
            reply = text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        if (reply.body.length == 0) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseFields(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /**
     * Picks the service by the first path segment (see urlFor).
     */
    private Reply route(String method, String path, Map<String, String> p, Headers headers) {
        String[] segments = path.substring(1).split("/");
        String rest = path.substring(1 + segments[0].length());
        rest = rest.startsWith("/") ? rest.substring(1) : rest;
        switch (segments[0].toLowerCase()) {
            case "points":
                return rest.startsWith("api/") ? points(method, rest.substring(4).split("/"), p) : text(404, "Not found");
            case "locate":
                return where(method, rest, p);
            case "tts":
                if (!rest.equals("tts") || p.get("string") == null || p.get("string").isEmpty()) {
                    return text(404, "Not found");
                }
                return new Reply(200, "audio/wav", MediaFiles.speech(p.get("string")));
            case "media":
                return media(rest.split("/"));
            case "update":
                return update(rest.split("/"));
            case "portal":
                return rest.equals("mobile_login") ? portal(method, p, headers) : text(404, "Not found");
            case "onesignal":
                return notificationOpened(rest, p);
            case "plugins":
                return plugin(rest);
            default:
                if (segments.length == 2 && method.equals("POST")) {
                    return api(segments[0], segments[1], p, headers);
                }
                return text(404, "Not found");
        }
    }

    // ---- the API: module/method ----

    /**
     * Checks the app's request validator (md5 of the random part, "mj" and the code xor 0x7750),
     * answers in the {resName:{error, data, message}} envelope (getColors in binary, getPacks
     * bare) and hands out the next code in X-RIS-Sec.
     */
    private Reply api(String module, String method, Map<String, String> p, Headers headers) {
        if (!validatorMatches(headers.getFirst("RIS-Content-Validator"))) {
            return text(403, "Missing or wrong RIS-Content-Validator");
        }
        String key = module + "/" + method;
        String token = p.get("uuid");
        Reply reply;
        if (key.equals("NativeV4/getColors")) {
            reply = new Reply(200, "application/octet-stream", contributions.trafficColours());
        } else if (key.equals("ZurichMobileV7/getPacks")) {
            if (token == null) {
                return text(400, "No uuid");
            }
            reply = json(200, contributions.packs(p, token));
        } else {
            JsonObject inner = new JsonObject();
            JsonArray messages = new JsonArray();
            try {
                JsonElement data = apiData(module, method, p, token);
                if (data == null) {
                    return text(404, "Not found");
                }
                inner.addProperty("error", 0);
                inner.add("data", data);
            } catch (ApiError e) {
                inner.addProperty("error", e.code);
                inner.add("data", JsonNull.INSTANCE);
                JsonObject message = new JsonObject();
                message.addProperty("text", e.getMessage());
                messages.add(message);
            }
            inner.add("message", messages);
            JsonObject outer = new JsonObject();
            outer.add(p.getOrDefault("resName", "res"), inner);
            reply = json(200, outer);
        }
        reply.headers.put("X-RIS-Sec", String.valueOf(1 + random.nextInt(30000)));
        return reply;
    }

    private static boolean validatorMatches(String header) {
        if (header == null) {
            return false;
        }
        int first = header.indexOf('-');
        int last = header.lastIndexOf('-');
        if (first < 0 || last <= first) {
            return false;
        }
        try {
            int code = Integer.parseInt(header.substring(last + 1));
            return Accounts.md5(header.substring(first + 1, last) + "mj" + (code ^ 0x7750)).equals(header.substring(0, first));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The data of one module/method call, or null for an unknown one.
     */
    private JsonElement apiData(String module, String method, Map<String, String> p, String token) throws ApiError {
        if (token == null && !method.equals("ping")) {
            throw new ApiError(-1, "No uuid.");
        }
        Accounts.Player me = token == null ? null : accounts.byToken(token);
        switch (module + "/" + method) {
            case "NativeV4/ping":
                return new JsonPrimitive("online");
            case "NativeV4/getInfo":
                return new JsonObject();
            case "NativeV4/getCarRoute":
            case "NativeV4/getTaxiRoute":
            case "NativeV4/getBicycleRoute":
            case "NativeV4/getBusRoute":
            case "NativeV4/getWalkRoute":
                return RoutePlanner.plan(method, p);
            case "NativeV4/getOnlineLayer":
                int layer = intParam(p, "id", Integer.MIN_VALUE);
                if (layer == Integer.MIN_VALUE) {
                    throw new ApiError(-1, "No layer id.");
                }
                return contributions.onlineLayer(layer);
            case "NativeV4/getActiveImage":
                return contributions.activeImages();
            case "ZurichMobileV7/profile":
                Accounts.Player player = p.containsKey("playerId") ? accounts.byId(intParam(p, "playerId", 0)) : me;
                if (player == null) {
                    throw new ApiError(-1, p.containsKey("playerId") ? "Unknown player." : "Not registered.");
                }
                return accounts.profile(player, player == me, baseUrl);
            case "ZurichMobileV7/profileAvatar":
                return avatar(p, me);
            case "ZurichMobileV7/myPoint":
                return contributions.myPoints(token);
            case "ZurichMobileV7/playerValidateAndNotKnow":
                return contributions.validations(p);
            case "ZurichMobileV7/command":
                return accounts.commands(me);
            case "ZurichMobileV7/confirmCommand":
                accounts.confirmCommands(me, intParam(p, "id", 0));
                return new JsonObject();
            case "ZurichMobileV7/addPoint":
                return contributions.savePoint(p, token, false, baseUrl);
            case "ZurichMobileV7/editPoint":
                return contributions.savePoint(p, token, true, baseUrl);
            case "ZurichMobileV7/addEvent":
                return contributions.saveEvent(p, token, baseUrl);
            case "ZurichMobileV7/DeletePoint":
                contributions.deletePoint(p, token);
                return new JsonObject();
            case "ZurichMobileV7/validatePoint":
            case "ZurichMobileV7/notknow":
            case "ZurichMobileV7/impact":
                contributions.vote(method, p, token, baseUrl);
                return new JsonObject();
            case "ZurichMobileV7/check_violation":
                contributions.violation(p);
                return new JsonObject();
            case "ZurichMobileV7/registerDevice":
                String name = p.get("name");
                if (name == null || name.trim().isEmpty()) {
                    throw new ApiError(-1, "Enter a name.");
                }
                Accounts.Player registered = accounts.register(token, name.trim());
                contributions.claim(token, registered);
                JsonObject data = new JsonObject();
                data.addProperty("id", registered.id);
                return data;
            case "ZurichMobileV7/confirmToken":
                Accounts.Player[] account = new Accounts.Player[1];
                Accounts.Player guest = accounts.confirmSession(token, p.get("newToken"), account);
                if (account[0] == null) {
                    throw new ApiError(-1, "Unknown token.");
                }
                if (guest != null) {
                    contributions.reassign(guest, account[0]);
                }
                contributions.claim(token, account[0]);
                return new JsonObject();
            case "ZurichMobileV7/logout":
                accounts.logout(token);
                return new JsonObject();
            default:
                return null;
        }
    }

    /**
     * profileAvatar: with a photo (Base64 and the md5 of that text) it becomes the caller's
     * avatar; without, the avatar URL of playerId.
     */
    private JsonObject avatar(Map<String, String> p, Accounts.Player me) throws ApiError {
        Accounts.Player player;
        if (p.containsKey("photo")) {
            if (me == null) {
                throw new ApiError(-1, "Not registered.");
            }
            String photo = p.get("photo");
            if (photo.isEmpty() || !Accounts.md5(photo).equals(p.get("photoMD5"))) {
                throw new ApiError(-3, "The photo arrived damaged.");
            }
            int image = media.storeBase64(photo);
            if (image < 0) {
                throw new ApiError(-3, "The photo arrived damaged.");
            }
            me.avatarImageId = image;
            player = me;
        } else {
            player = accounts.byId(intParam(p, "playerId", 0));
            if (player == null) {
                throw new ApiError(-1, "Unknown player.");
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("pic", accounts.avatarUrl(player, baseUrl));
        return data;
    }

    // ---- the point and road service ----

    private Reply points(String method, String[] s, Map<String, String> p) {
        if (method.equals("GET") && s.length == 2 && s[0].equals("Events") && s[1].equals("getEvents")) {
            return json(200, contributions.runningEvents());
        }
        String token = p.get("uuid");
        if (!method.equals("POST") || token == null) {
            return text(token == null ? 401 : 404, token == null ? "No uuid" : "Not found");
        }
        String path = String.join("/", s);
        if (s[0].equals("point")) {
            if (s.length == 2 && s[1].equals("getPointErrors")) {
                return json(200, contributions.openReports(false, p, token, false));
            }
            if (s.length == 2 && s[1].equals("getPointErrorsByLocation")) {
                return json(200, contributions.openReports(false, p, token, true));
            }
            if (s.length == 3 && s[1].equals("setPointErrorValidation")) {
                return json(200, new JsonPrimitive(contributions.voteOnReport(false, intOf(s[2]), p, token, baseUrl)));
            }
            int id = intOf(s[1]);
            if (s.length == 4 && s[2].equals("getPointCommentsAndRate")) {
                return json(200, contributions.pointDetail(id, token));
            }
            if (s.length == 4 && s[2].equals("addCommentAndRate")) {
                return json(200, new JsonPrimitive(contributions.comment(id, p, token, baseUrl)));
            }
            if (s.length == 4 && s[2].equals("setPointImages")) {
                return json(200, new JsonPrimitive(contributions.addImage(id, p, token, baseUrl)));
            }
            if (s.length == 3 && s[2].equals("setPointError")) {
                return json(200, new JsonPrimitive(contributions.reportPointError(id, p, token, baseUrl)));
            }
        } else if (path.equals("road/setRoadError")) {
            return json(200, new JsonPrimitive(contributions.reportRoadError(p, token, baseUrl)));
        } else if (path.equals("road/getRoadErrors")) {
            return json(200, contributions.openReports(true, p, token, false));
        } else if (s.length == 3 && s[0].equals("road") && s[1].equals("setRoadErrorValidation")) {
            return json(200, new JsonPrimitive(contributions.voteOnReport(true, intOf(s[2]), p, token, baseUrl)));
        }
        return text(404, "Not found");
    }

    // ---- where-is ----

    /**
     * The where-is service. A request to follow (add), its answer (confirm), a request for a
     * location (GET locate) and a location (PUT locate) reach the other player as typed message
     * commands; followers and followings are the accepted links.
     */
    private Reply where(String method, String rest, Map<String, String> p) {
        // The asker is the token's player: a guest's device sends player id -1.
        Accounts.Player me = accounts.device(p.get("token"), p.get("playerName"));
        if (me == null) {
            return text(401, "No token");
        }
        long now = System.currentTimeMillis();
        int other = intParam(p, "requestId", 0);
        String call = method + " " + rest;
        switch (call) {
            case "GET where/":
            case "GET where": {
                JsonObject entity = new JsonObject();
                entity.addProperty("code", accounts.whereCode(me, now));
                entity.addProperty("time", me.whereCodeExpires - now);
                entity.add("followers", accounts.links(me, true));
                entity.add("followings", accounts.links(me, false));
                return json(200, entity);
            }
            case "POST where/add": {
                Accounts.Player owner = accounts.byCode(intParam(p, "code", 0), now);
                if (owner == null || owner == me) {
                    return text(404, "Unknown code");
                }
                if (accounts.follow(me.id, owner.id) == null) {
                    accounts.setFollow(me.id, owner.id, "pending");
                }
                accounts.message(me, owner.id, "add", null);
                return empty();
            }
            case "POST where/confirm": {
                String answer = p.get("answer");
                if (accounts.follow(other, me.id) == null) {
                    return text(404, "No such request");
                }
                if (!"Accept".equals(answer) && !"Reject".equals(answer) && !"Always".equals(answer)) {
                    return text(400, "Unknown answer");
                }
                accounts.setFollow(other, me.id, "Reject".equals(answer) ? null : answer.toLowerCase());
                JsonObject fields = new JsonObject();
                fields.addProperty("mode", answer.toLowerCase());
                accounts.message(me, other, "confirm", fields);
                return empty();
            }
            case "GET where/locate": {
                String mode = accounts.follow(me.id, other);
                if (mode == null || mode.equals("pending")) {
                    return text(403, "Not following");
                }
                JsonObject fields = new JsonObject();
                fields.addProperty("notify", !mode.equals("always"));
                accounts.message(me, other, "getLocation", fields);
                return empty();
            }
            case "PUT where/locate": {
                String mode = accounts.follow(other, me.id);
                if (mode == null || mode.equals("pending")) {
                    return text(403, "Not a follower");
                }
                JsonObject fields = new JsonObject();
                fields.addProperty("notify", true);
                fields.addProperty("lng", doubleParam(p, "lng"));
                fields.addProperty("lat", doubleParam(p, "lat"));
                fields.addProperty("accuracy", (int) doubleParam(p, "accuracy"));
                fields.addProperty("time", (long) doubleParam(p, "time"));
                accounts.message(me, other, "location", fields);
                return empty();
            }
            case "DELETE where/confirm":
            case "DELETE where/add": {
                boolean follower = call.endsWith("confirm");
                int from = follower ? other : me.id;
                int to = follower ? me.id : other;
                if (accounts.follow(from, to) == null) {
                    return text(404, "No such link");
                }
                accounts.setFollow(from, to, null);
                return empty();
            }
            default:
                return text(404, "Not found");
        }
    }

    // ---- files: media, update, plugins ----

    private Reply media(String[] s) {
        if (s.length == 4 && s[0].equals("poi") && s[1].equals("Image") && s[3].equals("getImage")) {
            byte[] image = media.image(intOf(s[2]));
            return image == null ? text(404, "Not found") : new Reply(200, MediaFiles.contentType(image), image);
        }
        if (s.length == 2 && s[0].equals("avatar") && s[1].endsWith(".png")
                && accounts.byId(intOf(s[1].substring(0, s[1].length() - 4))) != null) {
            return new Reply(200, "image/png", MediaFiles.plainPicture("avatar/" + s[1], 96));
        }
        if (s.length == 2 && s[0].equals("badge") && s[1].matches("[1-4]\\.png")) {
            return new Reply(200, "image/png", MediaFiles.plainPicture("badge/" + s[1], 96));
        }
        return text(404, "Not found");
    }

    /**
     * flavor/version.json describes the highest flavor-N.apk in the update folder (version 0
     * when there is none); flavor/name.apk is that file.
     */
    private Reply update(String[] s) {
        if (s.length != 2) {
            return text(404, "Not found");
        }
        File[] files = updateDir == null ? null : updateDir.listFiles();
        if (s[1].equals("version.json")) {
            File newest = null;
            int version = 0;
            for (File file : files == null ? new File[0] : files) {
                Matcher m = APK.matcher(file.getName());
                if (m.matches() && m.group(1).equals(s[0]) && Integer.parseInt(m.group(2)) > version) {
                    version = Integer.parseInt(m.group(2));
                    newest = file;
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("version", version);
            o.addProperty("url", baseUrl + "update/" + s[0] + "/" + (newest == null ? "" : newest.getName()));
            o.addProperty("type", newest == null ? "" : "optional");
            o.addProperty("message", newest == null ? "" : "Version " + version + " is ready to install.");
            o.addProperty("title", newest == null ? "" : "Update " + version);
            o.addProperty("md5", newest == null ? "" : md5Of(newest));
            return json(200, o);
        }
        Matcher m = APK.matcher(s[1]);
        if (m.matches() && m.group(1).equals(s[0]) && updateDir != null && new File(updateDir, s[1]).isFile()) {
            return new Reply(200, "application/vnd.android.package-archive", readFile(new File(updateDir, s[1])));
        }
        return text(404, "Not found");
    }

    private static String md5Of(File file) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("MD5").digest(readFile(file));
            StringBuilder s = new StringBuilder();
            for (byte b : hash) {
                s.append(String.format("%02x", b & 0xff));
            }
            return s.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readFile(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply plugin(String name) {
        if (pluginZip != null && name.equals(pluginZip.getName()) && pluginZip.isFile()) {
            return new Reply(200, "application/zip", readFile(pluginZip));
        }
        return text(404, "Not found");
    }

    // ---- the portal and the push report ----

    /**
     * mobile_login: the page (GET, opened by the app with its token and the page key) and its
     * form (POST). A device signs in or up and the page hands the new session to the app; a
     * signed-in session saves its profile and the page closes.
     */
    private Reply portal(String method, Map<String, String> p, Headers headers) {
        String token = p.get("token");
        String key = p.get("uuid");
        if (!Accounts.pageKeyMatches(token, key)
                || (method.equals("GET") && !token.equals(headers.getFirst("TOKEN")))) {
            return html(403, "<!DOCTYPE html><html><body><p>Open this page from the app.</p></body></html>");
        }
        if (method.equals("GET")) {
            return html(200, accounts.page(token, key, null, null));
        }
        Accounts.Player player = accounts.byToken(token);
        if (accounts.isSession(token) && player != null) {
            accounts.updateProfile(player, p.get("name"), p.get("gender"), p.get("birthDate"));
            setAvatar(player, p.get("photo"));
            return html(200, "<!DOCTYPE html><html><body><script>JSInterface.finish('Saved.');</script></body></html>");
        }
        try {
            String session = accounts.signIn(token, p.get("name"), p.get("email"), p.get("password"),
                    p.get("gender"), p.get("birthDate"));
            Accounts.Player account = accounts.byToken(token);
            setAvatar(account != null ? account : player, p.get("photo"));
            return html(200, accounts.page(token, key, "Signed in.", session));
        } catch (ApiError e) {
            return html(200, accounts.page(token, key, e.getMessage(), null));
        }
    }

    private void setAvatar(Accounts.Player player, String photo) {
        int image = media.storeBase64(photo);
        if (player != null && image > 0) {
            player.avatarImageId = image;
        }
    }

    /**
     * The push service's "opened" report for a notification id.
     */
    private Reply notificationOpened(String rest, Map<String, String> p) {
        // Any HTTP method gets this answer, and no app_id is needed. The push service's public
        // call for marking a notification opened is a PUT that requires the app_id.
        Matcher m = Pattern.compile("api/v1/notifications/([^/]+)").matcher(rest);
        if (!m.matches()) {
            return text(404, "Not found");
        }
        if (!"true".equals(p.get("opened"))) {
            JsonObject error = new JsonObject();
            JsonArray errors = new JsonArray();
            errors.add("opened must be true");
            error.add("errors", errors);
            return json(400, error);
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return json(200, o);
    }

    // ---- helpers ----

    static int intParam(Map<String, String> p, String name, int fallback) {
        try {
            return Integer.parseInt(p.get(name).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static double doubleParam(Map<String, String> p, String name) {
        try {
            return Double.parseDouble(p.get(name).trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(int status, String page) {
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String message) {
        return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply empty() {
        return new Reply(204, "text/plain", new byte[0]);
    }
}
