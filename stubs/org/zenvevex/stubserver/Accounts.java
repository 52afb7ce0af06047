/*
 * Stand-in for the app's servers (players, profiles, server commands, where-is and the sign-in
 * portal), part of the one small loopback HTTP server in ServerStandIn. Written from the app's
 * callers; it keeps in memory what it is sent and answers from that.
 */
package org.zenvevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Players and the tokens that name them. The city's data brings the players who made its places.
 * A device starts with its own id as token; registering a name, or its first where-is request,
 * makes it a guest player. Signing in on the portal makes the player an account and hands the app
 * a new session token, which the app then confirms and sends from then on.
 */
final class Accounts {

    /**
     * How long a where-is code stays valid, in milliseconds.
     */
    static final long CODE_LIFETIME = 120000;

    /**
     * Badges and what earns them: [id, title, description, kind, count].
     */
    private static final String[][] BADGES = {
            {"1", "First place", "Added a first place to the map", "added", "1"},
            {"2", "Mapper", "Added ten places to the map", "added", "10"},
            {"3", "Reviewer", "Checked ten places or reports", "reviews", "10"},
            {"4", "Reporter", "Reported five errors", "reports", "5"},
    };

    /**
     * Points per kind of contribution, summed into the score.
     */
    private static final Map<String, Integer> SCORES = new LinkedHashMap<>();

    static {
        SCORES.put("added", 10);
        SCORES.put("edited", 5);
        SCORES.put("events", 5);
        SCORES.put("reviews", 2);
        SCORES.put("reports", 3);
        SCORES.put("comments", 1);
        SCORES.put("images", 2);
    }

    static final class Player {
        final int id;
        String name;
        String email;
        String passwordHash;
        String gender = "";
        String birthDate = "";
        int avatarImageId = -1;
        final Map<String, Integer> counts = new HashMap<>();
        /**
         * Views of the player's places by others, and the player's places others validated.
         */
        int impact;
        int validated;
        final TreeSet<Integer> badges = new TreeSet<>();
        int whereCode;
        long whereCodeExpires;

        Player(int id, String name) {
            this.id = id;
            this.name = name;
        }

        boolean hasAccount() {
            return email != null;
        }

        int count(String kind) {
            Integer n = counts.get(kind);
            return n == null ? 0 : n;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Player> players = new HashMap<>();
    private final Map<String, Player> byToken = new HashMap<>();
    private final Map<String, Player> byEmail = new HashMap<>();
    private final Map<String, Player> sessions = new HashMap<>();
    private int nextPlayerId = 1;

    /**
     * Pending commands per player id, each {id, command, data}.
     */
    private final Map<Integer, List<JsonObject>> commands = new HashMap<>();
    private int nextCommandId = 1;

    /**
     * Where-is links: key follower * 2^32 + followed, value "pending", "accept" or "always".
     */
    private final Map<Long, String> follows = new LinkedHashMap<>();

    Player byToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    /**
     * The players of the city's data, by their ids; new players take the ids after them.
     */
    void addCityPlayers(Connection db) throws SQLException {
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery("SELECT ID, NAME FROM PLAYERS")) {
            while (rs.next()) {
                Player player = new Player(rs.getInt(1), rs.getString(2));
                players.put(player.id, player);
                nextPlayerId = Math.max(nextPlayerId, player.id + 1);
            }
        }
    }

    /**
     * The token's player; a device not met yet becomes a guest under the name it sends, as
     * its registration may still be queued on the device.
     */
    Player device(String token, String name) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        Player player = byToken.get(token);
        return player != null ? player : register(token, name == null ? "" : name.trim());
    }

    Player byId(int id) {
        return players.get(id);
    }

    /**
     * Gives the token a guest player with this name, or renames its player.
     */
    Player register(String token, String name) {
        Player player = byToken.get(token);
        if (player == null) {
            player = new Player(nextPlayerId++, name);
            players.put(player.id, player);
            byToken.put(token, player);
        } else {
            player.name = name;
        }
        return player;
    }

    /**
     * The session the portal handed out, now confirmed from the device that held oldToken. The
     * old token's guest player, if any, is returned so its places can move to the account.
     */
    Player confirmSession(String oldToken, String session, Player[] account) {
        Player player = sessions.get(session);
        if (player == null) {
            return null;
        }
        account[0] = player;
        byToken.put(session, player);
        Player guest = byToken.get(oldToken);
        if (guest != null && guest != player && !guest.hasAccount()) {
            for (Map.Entry<String, Integer> e : guest.counts.entrySet()) {
                player.counts.merge(e.getKey(), e.getValue(), Integer::sum);
            }
            player.impact += guest.impact;
            player.validated += guest.validated;
            byToken.put(oldToken, player);
            players.remove(guest.id);
            List<JsonObject> pending = commands.remove(guest.id);
            if (pending != null) {
                commands.computeIfAbsent(player.id, k -> new ArrayList<>()).addAll(pending);
            }
            Map<Long, String> moved = new LinkedHashMap<>();
            for (Iterator<Map.Entry<Long, String>> it = follows.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Long, String> e = it.next();
                int follower = (int) (e.getKey() >> 32);
                int followed = (int) (long) e.getKey();
                if (follower == guest.id || followed == guest.id) {
                    it.remove();
                    moved.put(link(follower == guest.id ? player.id : follower,
                            followed == guest.id ? player.id : followed), e.getValue());
                }
            }
            follows.putAll(moved);
            return guest;
        }
        return null;
    }

    /**
     * Ends a session: the token no longer names the account.
     */
    void logout(String token) {
        if (sessions.remove(token) != null) {
            byToken.remove(token);
        }
    }

    int score(Player p) {
        int score = 0;
        for (Map.Entry<String, Integer> e : SCORES.entrySet()) {
            score += e.getValue() * p.count(e.getKey());
        }
        return score;
    }

    /**
     * 0 for a new guest, 1 from 10 points or with an account, then 2, 3 and 4 from 20, 100 and
     * 500 points.
     */
    int level(Player p) {
        int score = score(p);
        if (score >= 500) return 4;
        if (score >= 100) return 3;
        if (score >= 20) return 2;
        return score >= 10 || p.hasAccount() ? 1 : 0;
    }

    /**
     * Counts a contribution and hands out any badge it earns, as a badge command.
     */
    void credit(Player p, String kind, String baseUrl) {
        if (p == null) {
            return;
        }
        p.counts.merge(kind, 1, Integer::sum);
        for (String[] badge : BADGES) {
            int id = Integer.parseInt(badge[0]);
            if (badge[3].equals(kind) && p.count(kind) >= Integer.parseInt(badge[4]) && p.badges.add(id)) {
                JsonObject data = new JsonObject();
                data.addProperty("action", "add");
                data.add("additional", badgeJson(badge, baseUrl));
                queue(p.id, "badge", data);
            }
        }
    }

    private static JsonObject badgeJson(String[] badge, String baseUrl) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Integer.parseInt(badge[0]));
        o.addProperty("title", badge[1]);
        o.addProperty("description", badge[2]);
        o.addProperty("url", baseUrl + "media/badge/" + badge[0] + ".png");
        return o;
    }

    /**
     * The profile the app reads (id, name, score, user_level, impact, email, hasWarning,
     * canLogout, birthDate, points.Validated, additional badges, gender). Another player's email
     * is left out.
     */
    JsonObject profile(Player p, boolean own, String baseUrl) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("score", score(p));
        o.addProperty("user_level", level(p));
        o.addProperty("impact", p.impact);
        o.addProperty("email", own && p.email != null ? p.email : "");
        // A guest is warned to sign in; only an account can log out.
        o.addProperty("hasWarning", !p.hasAccount());
        o.addProperty("canLogout", p.hasAccount());
        o.addProperty("birthDate", p.birthDate);
        JsonObject points = new JsonObject();
        points.addProperty("Validated", p.validated);
        o.add("points", points);
        JsonArray additional = new JsonArray();
        for (int id : p.badges) {
            additional.add(badgeJson(BADGES[id - 1], baseUrl));
        }
        o.add("additional", additional);
        o.addProperty("gender", p.gender);
        o.addProperty("pic", avatarUrl(p, baseUrl));
        return o;
    }

    String avatarUrl(Player p, String baseUrl) {
        return p.avatarImageId > 0
                ? baseUrl + "media/poi/Image/" + p.avatarImageId + "/getImage"
                : baseUrl + "media/avatar/" + p.id + ".png";
    }

    void queue(int playerId, String command, JsonObject data) {
        JsonObject c = new JsonObject();
        c.addProperty("id", nextCommandId++);
        c.addProperty("command", command);
        c.add("data", data);
        commands.computeIfAbsent(playerId, k -> new ArrayList<>()).add(c);
    }

    JsonArray commands(Player p) {
        JsonArray array = new JsonArray();
        if (p != null && commands.containsKey(p.id)) {
            for (JsonObject c : commands.get(p.id)) {
                array.add(c);
            }
        }
        return array;
    }

    /**
     * Drops the player's commands up to and including the given id.
     */
    void confirmCommands(Player p, int lastId) {
        List<JsonObject> list = p == null ? null : commands.get(p.id);
        if (list != null) {
            list.removeIf(c -> c.get("id").getAsInt() <= lastId);
        }
    }

    // ---- where-is ----

    private static long link(int follower, int followed) {
        return ((long) follower << 32) | (followed & 0xffffffffL);
    }

    /**
     * The player's code, renewed once it has run out.
     */
    int whereCode(Player p, long now) {
        if (p.whereCode == 0 || now >= p.whereCodeExpires) {
            int code;
            do {
                code = 100000 + random.nextInt(900000);
            } while (byCode(code, now) != null);
            p.whereCode = code;
            p.whereCodeExpires = now + CODE_LIFETIME;
        }
        return p.whereCode;
    }

    Player byCode(int code, long now) {
        for (Player p : players.values()) {
            if (p.whereCode == code && now < p.whereCodeExpires) {
                return p;
            }
        }
        return null;
    }

    /**
     * The players who follow p ("followers") or whom p follows ("followings"), once accepted.
     */
    JsonArray links(Player p, boolean followers) {
        JsonArray array = new JsonArray();
        for (Map.Entry<Long, String> e : follows.entrySet()) {
            int follower = (int) (e.getKey() >> 32);
            int followed = (int) (long) e.getKey();
            if ("pending".equals(e.getValue())) {
                continue;
            }
            int other = followers ? (followed == p.id ? follower : -1) : (follower == p.id ? followed : -1);
            Player o = other < 0 ? null : players.get(other);
            if (o != null) {
                JsonObject item = new JsonObject();
                item.addProperty("playerId", o.id);
                item.addProperty("name", o.name);
                array.add(item);
            }
        }
        return array;
    }

    String follow(int follower, int followed) {
        return follows.get(link(follower, followed));
    }

    void setFollow(int follower, int followed, String mode) {
        if (mode == null) {
            follows.remove(link(follower, followed));
        } else {
            follows.put(link(follower, followed), mode);
        }
    }

    /**
     * A typed where-is message (add, confirm, getLocation, location) from one player to another,
     * delivered as a message command.
     */
    void message(Player from, int to, String type, JsonObject fields) {
        JsonObject data = fields == null ? new JsonObject() : fields;
        data.addProperty("type", type);
        data.addProperty("playerId", from.id);
        data.addProperty("name", from.name);
        queue(to, "message", data);
    }

    // ---- portal ----

    /**
     * The portal's check that the page was opened by the app: the first 13 characters of the
     * md5 of the token and the app's salt.
     */
    static boolean pageKeyMatches(String token, String key) {
        return token != null && key != null && md5(token + "SALT_PLACEHOLDER").substring(0, 13).equals(key);
    }

    /**
     * Signs in (known email and password) or signs up (new email), making the token's guest the
     * account when it has none yet. Returns the new session token, or throws with the reason.
     */
    String signIn(String token, String name, String email, String password, String gender,
                  String birthDate) throws ServerStandIn.ApiError {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
            throw new ServerStandIn.ApiError(-1, "Enter a valid email address.");
        }
        if (password == null || password.length() < 4) {
            throw new ServerStandIn.ApiError(-1, "The password needs at least 4 characters.");
        }
        String hash = md5(email.toLowerCase() + ":" + password);
        Player player = byEmail.get(email.toLowerCase());
        if (player != null) {
            if (!player.passwordHash.equals(hash)) {
                throw new ServerStandIn.ApiError(-2, "Wrong password for this email.");
            }
        } else {
            if (name == null || name.trim().isEmpty()) {
                throw new ServerStandIn.ApiError(-1, "Enter your name to sign up.");
            }
            Player guest = byToken.get(token);
            player = guest != null && !guest.hasAccount() ? guest : new Player(nextPlayerId++, name.trim());
            players.put(player.id, player);
            player.name = name.trim();
            player.email = email;
            player.passwordHash = hash;
            byEmail.put(email.toLowerCase(), player);
        }
        updateProfile(player, null, gender, birthDate);
        String session = newToken();
        sessions.put(session, player);
        return session;
    }

    /**
     * Changes what the portal's profile form sent; null or empty fields stay as they are.
     */
    void updateProfile(Player p, String name, String gender, String birthDate) {
        if (name != null && !name.trim().isEmpty()) {
            p.name = name.trim();
        }
        if ("m".equals(gender) || "f".equals(gender)) {
            p.gender = gender;
        }
        if (birthDate != null && !birthDate.isEmpty()) {
            p.birthDate = birthDate;
        }
    }

    boolean isSession(String token) {
        return sessions.containsKey(token);
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b & 0xff));
        }
        return s.toString();
    }

    /**
     * Lower-case hex md5, as the app's StringUtils.md5 makes it.
     */
    static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (byte b : hash) {
                s.append(String.format("%02x", b & 0xff));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The portal page: a sign-in form for a device, a profile form for a signed-in session. Its
     * script calls the app's JSInterface (setTitle, openFileChooser, getFileResult, changePic,
     * setToken, finish) and defines what the app calls (enable, okFile, fireSubmit).
     */
    String page(String token, String key, String notice, String newSession) {
        Player player = byToken(token);
        boolean signedIn = isSession(token) && player != null;
        String title = signedIn ? "Your profile" : "Sign in";
        StringBuilder h = new StringBuilder();
        h.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width\">")
                .append("<title>").append(title).append("</title></head><body>\n");
        if (notice != null) {
            h.append("<p id=\"notice\">").append(escape(notice)).append("</p>\n");
        }
        if (newSession != null) {
            h.append("<script>JSInterface.setToken('").append(newSession).append("');</script>\n");
        }
        h.append("<form id=\"form\" method=\"post\" action=\"mobile_login\">\n")
                .append("<input type=\"hidden\" name=\"token\" value=\"").append(escape(token)).append("\">\n")
                .append("<input type=\"hidden\" name=\"uuid\" value=\"").append(escape(key)).append("\">\n")
                .append("<input type=\"hidden\" name=\"photo\" id=\"photo\">\n")
                .append("<img id=\"avatar\" alt=\"\" width=\"96\" height=\"96\">\n")
                .append("<button type=\"button\" onclick=\"JSInterface.openFileChooser()\">Photo</button><br>\n")
                .append("<input name=\"name\" placeholder=\"Name\" onchange=\"JSInterface.changePic()\" value=\"")
                .append(player == null ? "" : escape(player.name)).append("\"><br>\n");
        if (!signedIn) {
            h.append("<input name=\"email\" type=\"email\" placeholder=\"Email\"><br>\n")
                    .append("<input name=\"password\" type=\"password\" placeholder=\"Password\"><br>\n");
        }
        h.append("<select name=\"gender\" onchange=\"JSInterface.changePic()\"><option value=\"\"></option>")
                .append("<option value=\"m\"").append(player != null && "m".equals(player.gender) ? " selected" : "")
                .append(">Male</option><option value=\"f\"")
                .append(player != null && "f".equals(player.gender) ? " selected" : "")
                .append(">Female</option></select><br>\n")
                .append("<input name=\"birthDate\" type=\"date\" onchange=\"JSInterface.changePic()\" value=\"")
                .append(player == null ? "" : escape(player.birthDate)).append("\"><br>\n")
                .append("<button id=\"submit\" type=\"submit\" disabled>").append(signedIn ? "Save" : "Sign in")
                .append("</button>\n</form>\n")
                .append("<script>\n")
                .append("function enable(){document.getElementById('submit').disabled=false;}\n")
                .append("function okFile(){var d=JSInterface.getFileResult();if(d){")
                .append("document.getElementById('photo').value=d;")
                .append("document.getElementById('avatar').src='data:image/png;base64,'+d;JSInterface.changePic();}}\n")
                .append("function fireSubmit(){document.getElementById('form').submit();}\n")
                .append("window.onload=function(){enable();JSInterface.setTitle(document.title);};\n")
                .append("</script>\n</body></html>\n");
        return h.toString();
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
