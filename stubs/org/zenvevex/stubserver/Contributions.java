/*
 * Stand-in for the app's servers (places, their edits, votes, comments, photos, error reports,
 * events, traffic and data packs), part of the one small loopback HTTP server in ServerStandIn.
 * Written from the app's callers; it keeps in memory what it is sent and answers from that.
 */
package org.zenvevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The city's places as the app ships them, the places the app sends, and everything said about
 * them; the city's roads by id.
 */
final class Contributions {

    /**
     * Ids the stand-in gives to new places start here, above those of the shipped data.
     */
    static final int FIRST_POINT_ID = 10000001;
    /**
     * A new place joins the group of a place of the same layer this close, in metres.
     */
    private static final double GROUP_RADIUS = 30;
    private static final int PAGE_SIZE = 10;
    private static final int PACK_SIZE = 100;
    /**
     * Votes that settle a reported error either way.
     */
    private static final int VOTES_TO_SETTLE = 2;
    /**
     * The app's event kinds (EventEntity.EventType), in order; an event layer 30000 + n is kind n.
     */
    private static final List<String> EVENT_TYPES = Arrays.asList("RoadOpening", "ConstructionOperations",
            "RoadBuildingOperations", "DrillingOperations", "WayBlocked", "Warning", "ReligiousBoards", "Parade",
            "Accident", "SpacialEventGreen", "SpacialEventRed", "SpacialEventPurple", "SpacialEventOrange",
            "CustomType");
    private static final List<String> POINT_ERROR_TYPES = Arrays.asList("PermanentClose", "NotExist",
            "Transferred", "IncorrectInformation", "Duplicate");
    private static final List<String> VOTES = Arrays.asList("Accept", "Reject", "DontKnow");
    /**
     * The road class the app reads (highway) of each road type of the city's data: square,
     * highway, boulevard, street, alley.
     */
    private static final String[] ROAD_CLASSES = {"", "trunk", "primary", "secondary", "residential"};

    static final class Point {
        final int id;
        int layerId;
        int version = 1;
        boolean located;
        double lng;
        double lat;
        int ownerId;
        String ownerName = "";
        String ownerToken;
        int editorId;
        String editorName;
        int group;
        boolean trap;
        boolean deleted;
        final Map<Integer, String> metadata = new TreeMap<>();
        final List<Integer> images = new ArrayList<>();
        final Map<String, Boolean> validations = new HashMap<>();
        final Map<String, Boolean> seen = new HashMap<>();

        Point(int id) {
            this.id = id;
        }
    }

    /**
     * One entry of the change log the data packs are paged from.
     */
    private static final class Change {
        final int seq;
        final String action;
        final JsonObject data;
        final String token;
        final int pointOwner;

        Change(int seq, String action, JsonObject data, String token, int pointOwner) {
            this.seq = seq;
            this.action = action;
            this.data = data;
            this.token = token;
            this.pointOwner = pointOwner;
        }
    }

    private static final class Comment {
        final int id;
        final String token;
        int playerId;
        String playerName;
        String text;
        int rate;

        Comment(int id, String token) {
            this.id = id;
            this.token = token;
        }
    }

    /**
     * An error reported on a place or a road, with the votes on it by token.
     */
    private static final class Report {
        final int id;
        final int targetId;
        final String token;
        final JsonObject fields;
        final Map<String, String> votes = new HashMap<>();
        boolean located;
        double x;
        double y;
        String outcome;

        Report(int id, int targetId, String token, JsonObject fields) {
            this.id = id;
            this.targetId = targetId;
            this.token = token;
            this.fields = fields;
        }
    }

    private final Accounts accounts;
    private final MediaFiles media;
    private final Map<Integer, Point> points = new LinkedHashMap<>();
    private int nextPointId = FIRST_POINT_ID;
    private final List<Change> changes = new ArrayList<>();
    /**
     * Places marked valid ([seq, point id]) and not known ([seq, point id]) by any player.
     */
    private final List<int[]> validMarks = new ArrayList<>();
    private final List<int[]> notKnownMarks = new ArrayList<>();
    private final Map<Integer, List<Comment>> comments = new HashMap<>();
    private int nextCommentId = 1;
    private final List<Report> pointErrors = new ArrayList<>();
    private final List<Report> roadErrors = new ArrayList<>();
    private int nextReportId = 1;
    private final List<JsonObject> events = new ArrayList<>();
    private final List<Long> eventEnds = new ArrayList<>();
    /**
     * The fields that hold an online layer's live values (METADATA_DIC type "online").
     */
    private final Set<Integer> onlineFields = new HashSet<>();
    /**
     * The city's roads by id: name and class.
     */
    private final Map<Integer, String[]> roads = new HashMap<>();

    Contributions(Accounts accounts, MediaFiles media) {
        this.accounts = accounts;
        this.media = media;
    }

    /**
     * Starts from the city's data as the app ships it: its places by server id, with their
     * layers, positions (stored in the map projection), creators, versions, groups and field
     * values, the online fields, and the roads.
     */
    void addCityData(Connection db) throws SQLException {
        try (Statement st = db.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT SERVER_ID, LAYER_ID, ST_X(GEOMETRY), ST_Y(GEOMETRY), PLAYER_ID,"
                    + " VERSION, `GROUP`, IS_TRAP FROM POINTS");
            while (rs.next()) {
                Point point = point(rs.getInt(1));
                point.layerId = rs.getInt(2);
                double[] wgs84 = RoutePlanner.toWgs84(rs.getDouble(3), rs.getDouble(4));
                point.lng = wgs84[0];
                point.lat = wgs84[1];
                point.located = true;
                Accounts.Player owner = accounts.byId(rs.getInt(5));
                point.ownerId = owner == null ? 0 : owner.id;
                point.ownerName = owner == null ? "" : owner.name;
                point.version = rs.getInt(6);
                point.group = rs.getInt(7);
                point.trap = rs.getInt(8) == 1;
            }
            rs = st.executeQuery("SELECT p.SERVER_ID, m.DIC_ID, m.VALUE FROM METADATA m JOIN POINTS p ON p.ID = m.POINT_ID");
            while (rs.next()) {
                point(rs.getInt(1)).metadata.put(rs.getInt(2), rs.getString(3));
            }
            rs = st.executeQuery("SELECT ID FROM METADATA_DIC WHERE TYPE = 'online'");
            while (rs.next()) {
                onlineFields.add(rs.getInt(1));
            }
            rs = st.executeQuery("SELECT ID, TITLE, TYPE FROM ROADS");
            while (rs.next()) {
                int type = rs.getInt(3);
                String roadClass = type >= 0 && type < ROAD_CLASSES.length ? ROAD_CLASSES[type] : "";
                roads.put(rs.getInt(1), new String[]{rs.getString(2), roadClass});
            }
        }
    }

    private Point point(int id) {
        return points.computeIfAbsent(id, Point::new);
    }

    // ---- adding, editing, deleting ----

    /**
     * addPoint and editPoint: a new place, or a new version of the place pointId. Answers its
     * serverId and groupid.
     */
    JsonObject savePoint(Map<String, String> p, String token, boolean edit, String baseUrl) throws ServerStandIn.ApiError {
        int layer = ServerStandIn.intParam(p, "layer_id", Integer.MIN_VALUE);
        double lng = ServerStandIn.doubleParam(p, "geo[long]");
        double lat = ServerStandIn.doubleParam(p, "geo[lat]");
        if (layer == Integer.MIN_VALUE || Double.isNaN(lng) || Double.isNaN(lat)) {
            throw new ServerStandIn.ApiError(-7, "The place needs a layer and a position.");
        }
        Accounts.Player player = accounts.byToken(token);
        Point point;
        if (edit) {
            int id = ServerStandIn.intParam(p, "pointId", 0);
            if (id <= 0) {
                throw new ServerStandIn.ApiError(-8, "Unknown place.");
            }
            point = point(id);
            if (point.deleted) {
                throw new ServerStandIn.ApiError(-5, "The place was deleted.");
            }
            point.version++;
            point.editorId = player == null ? 0 : player.id;
            point.editorName = player == null ? null : player.name;
            point.metadata.clear();
        } else {
            point = point(nextPointId++);
            point.ownerId = player == null ? 0 : player.id;
            point.ownerName = player == null ? "" : player.name;
            point.ownerToken = token;
            point.trap = "1".equals(p.get("isTrap"));
        }
        point.layerId = layer;
        point.lng = lng;
        point.lat = lat;
        point.located = true;
        putMetadata(point, p);
        if (!edit || point.group == 0) {
            point.group = groupOf(point);
        }
        log("A", point, token);
        accounts.credit(player, edit ? "edited" : "added", baseUrl);
        JsonObject data = new JsonObject();
        data.addProperty("serverId", point.id);
        data.addProperty("groupid", point.group);
        return data;
    }

    private void putMetadata(Point point, Map<String, String> p) {
        for (Map.Entry<String, String> e : p.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("metadata[") && key.endsWith("]")) {
                try {
                    point.metadata.put(Integer.parseInt(key.substring(9, key.length() - 1)), e.getValue());
                } catch (NumberFormatException ignored) {
                    // Only numeric dictionary ids are metadata.
                }
            }
        }
    }

    private int groupOf(Point point) {
        for (Point other : points.values()) {
            if (other != point && !other.deleted && other.located && other.layerId == point.layerId
                    && other.group != 0
                    && RoutePlanner.distance(new double[]{other.lng, other.lat}, new double[]{point.lng, point.lat}) <= GROUP_RADIUS) {
                return other.group;
            }
        }
        return point.id;
    }

    /**
     * addEvent: an event with its place, kind (a metadata value naming a kind, else the event
     * layer 30000 + n), the text of its other metadata, and a day to run from the client's time.
     * Photos among the metadata are kept as images. Outside the event layers it is also a place.
     */
    JsonObject saveEvent(Map<String, String> p, String token, String baseUrl) throws ServerStandIn.ApiError {
        int layer = ServerStandIn.intParam(p, "layer_id", Integer.MIN_VALUE);
        double lng = ServerStandIn.doubleParam(p, "geo[long]");
        double lat = ServerStandIn.doubleParam(p, "geo[lat]");
        if (layer == Integer.MIN_VALUE || Double.isNaN(lng) || Double.isNaN(lat)) {
            throw new ServerStandIn.ApiError(-7, "The event needs a layer and a position.");
        }
        String type = layer >= 30000 && layer - 30000 < EVENT_TYPES.size() ? EVENT_TYPES.get(layer - 30000) : "CustomType";
        StringBuilder description = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().startsWith("metadata[")) {
                continue;
            }
            String value = e.getValue();
            if (EVENT_TYPES.contains(value)) {
                type = value;
            } else if (value.length() > 256) {
                media.storeBase64(value);
            } else if (!value.trim().isEmpty()) {
                description.append(description.length() > 0 ? " - " : "").append(value.trim());
            }
        }
        long start = System.currentTimeMillis();
        SimpleDateFormat clientFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            if (p.get("client_datetime") != null) {
                start = clientFormat.parse(p.get("client_datetime")).getTime();
            }
        } catch (ParseException ignored) {
            // An unreadable client time counts from now.
        }
        long end = start + 24L * 3600 * 1000;
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.addProperty("title", "");
        event.addProperty("description", description.toString());
        SimpleDateFormat endFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        endFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        event.addProperty("endDate", endFormat.format(new Date(end)));
        event.addProperty("shape", String.format(Locale.US, "POINT (%.7f %.7f)", lng, lat));
        event.addProperty("zoomLevel", "Level2");
        event.addProperty("style", "");
        events.add(event);
        eventEnds.add(end);
        accounts.credit(accounts.byToken(token), "events", baseUrl);
        if (layer >= 30000 && layer < 31000) {
            return new JsonObject();
        }
        return savePoint(p, token, false, baseUrl);
    }

    /**
     * DeletePoint: only the owner may delete a place the stand-in knows the owner of.
     */
    void deletePoint(Map<String, String> p, String token) throws ServerStandIn.ApiError {
        int id = ServerStandIn.intParam(p, "pointId", 0);
        if (id <= 0) {
            // The place never reached the server, so there is nothing to delete.
            return;
        }
        Point point = point(id);
        Accounts.Player player = accounts.byToken(token);
        boolean owner = token.equals(point.ownerToken) || (player != null && point.ownerId == player.id);
        if (point.ownerToken != null && !owner) {
            throw new ServerStandIn.ApiError(-3, "Only the place's owner can delete it.");
        }
        if (!point.deleted) {
            point.deleted = true;
            log("D", point, token);
        }
    }

    private void log(String action, Point point, String token) {
        JsonObject data = new JsonObject();
        data.addProperty("point_id", point.id);
        if (action.equals("A")) {
            data.add("player_id", point.ownerId == 0 ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(point.ownerId));
            data.addProperty("player_name", point.ownerName);
            data.addProperty("layer_id", point.layerId);
            data.addProperty("version", point.version);
            data.add("metadata", metadataJson(point));
            JsonObject shape = new JsonObject();
            shape.addProperty("lat", point.lat);
            shape.addProperty("lng", point.lng);
            data.add("shape", shape);
            data.addProperty("isTrap", point.trap ? 1 : 0);
            if (point.editorId != 0) {
                data.addProperty("editor_id", point.editorId);
                data.addProperty("editor_name", point.editorName);
            }
            data.addProperty("group_id", point.group);
            data.addProperty("zoom_level_icon_visibility", 0);
            data.addProperty("zoom_level_text_visibility", 0);
        }
        changes.add(new Change(changes.size() + 1, action, data, token, point.ownerId));
    }

    private static JsonObject metadataJson(Point point) {
        JsonObject metadata = new JsonObject();
        for (Map.Entry<Integer, String> e : point.metadata.entrySet()) {
            metadata.addProperty(String.valueOf(e.getKey()), e.getValue());
        }
        return metadata;
    }

    /**
     * Gives the places of a guest who signed in to the account.
     */
    void reassign(Accounts.Player guest, Accounts.Player account) {
        for (Point point : points.values()) {
            if (point.ownerId == guest.id) {
                point.ownerId = account.id;
                point.ownerName = account.name;
            }
            if (point.editorId == guest.id) {
                point.editorId = account.id;
                point.editorName = account.name;
            }
        }
    }

    /**
     * registerDevice: places the token added before it had a player become the player's.
     */
    void claim(String token, Accounts.Player player) {
        for (Point point : points.values()) {
            if (token.equals(point.ownerToken) && point.ownerId == 0) {
                point.ownerId = player.id;
                point.ownerName = player.name;
            }
        }
    }

    // ---- reading places back ----

    /**
     * myPoint: the places the token or its player added, as PointSync reads them.
     */
    JsonArray myPoints(String token) {
        Accounts.Player player = accounts.byToken(token);
        JsonArray array = new JsonArray();
        for (Point point : points.values()) {
            boolean mine = token.equals(point.ownerToken) || (player != null && point.ownerId == player.id);
            if (mine && !point.deleted && point.located) {
                JsonObject o = new JsonObject();
                o.addProperty("id", point.id);
                o.add("player_id", point.ownerId == 0 ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(point.ownerId));
                o.addProperty("player_name", point.ownerName);
                o.addProperty("layer_id", point.layerId);
                o.addProperty("version", point.version);
                o.add("metadata", metadataJson(point));
                o.addProperty("lat", point.lat);
                o.addProperty("lng", point.lng);
                o.addProperty("groupid", point.group);
                array.add(o);
            }
        }
        return array;
    }

    /**
     * getPacks, without the envelope: the changes after the "user" cursor made from other
     * devices, PACK_SIZE at a time. A player (player cursor 0 or more) gets new places as sync
     * places (AT), which the app counts as waiting to be checked.
     */
    JsonObject packs(Map<String, String> p, String token) {
        int user = Math.max(0, ServerStandIn.intParam(p, "user", 0));
        int player = ServerStandIn.intParam(p, "player", -1);
        Accounts.Player me = accounts.byToken(token);
        JsonArray jobs = new JsonArray();
        int cursor = user;
        for (Change change : changes) {
            if (change.seq <= user) {
                continue;
            }
            if (jobs.size() == PACK_SIZE) {
                break;
            }
            cursor = change.seq;
            if (change.token.equals(token)) {
                continue;
            }
            JsonObject job = new JsonObject();
            boolean others = me == null || change.pointOwner != me.id;
            job.addProperty("action", change.action.equals("A") && player >= 0 && others ? "AT" : change.action);
            job.add("data", change.data);
            jobs.add(job);
        }
        JsonObject result = new JsonObject();
        JsonArray packs = new JsonArray();
        if (jobs.size() > 0) {
            JsonObject pack = new JsonObject();
            pack.add("jobs", jobs);
            packs.add(pack);
        }
        result.add("packs", packs);
        result.addProperty("user", cursor);
        result.addProperty("player", player < 0 ? player : cursor);
        result.addProperty("finished", changes.isEmpty() || cursor >= changes.get(changes.size() - 1).seq);
        return result;
    }

    /**
     * playerValidateAndNotKnow: the places marked valid after the cursor "id" and marked not
     * known after "notknow_id", with the new cursors.
     */
    JsonObject validations(Map<String, String> p) {
        JsonObject data = new JsonObject();
        data.add("playersvalidated", marks(validMarks, ServerStandIn.intParam(p, "id", 0)));
        data.add("playersNotKnow", marks(notKnownMarks, ServerStandIn.intParam(p, "notknow_id", 0)));
        return data;
    }

    private static JsonObject marks(List<int[]> marks, int after) {
        JsonArray ids = new JsonArray();
        int last = after;
        for (int[] mark : marks) {
            if (mark[0] > after) {
                ids.add(mark[1]);
                last = mark[0];
            }
        }
        JsonObject o = new JsonObject();
        o.add("ids", ids);
        o.addProperty("last", last);
        return o;
    }

    // ---- votes on places ----

    /**
     * validatePoint (isValid 1 or 0), notknow and impact: one of each per token and place; the
     * owner can't validate their own place.
     */
    void vote(String method, Map<String, String> p, String token, String baseUrl) throws ServerStandIn.ApiError {
        int id = ServerStandIn.intParam(p, "pointId", 0);
        if (id <= 0) {
            throw new ServerStandIn.ApiError(-2, "Unknown place.");
        }
        Point point = point(id);
        if (point.deleted) {
            throw new ServerStandIn.ApiError(-5, "The place was deleted.");
        }
        Accounts.Player player = accounts.byToken(token);
        Accounts.Player owner = accounts.byId(point.ownerId);
        boolean own = token.equals(point.ownerToken) || (player != null && player == owner);
        switch (method) {
            case "validatePoint":
                if (own) {
                    throw new ServerStandIn.ApiError(-3, "You can't validate your own place.");
                }
                if (point.validations.containsKey(token)) {
                    throw new ServerStandIn.ApiError(-4, "You already validated this place.");
                }
                boolean valid = "1".equals(p.get("isValid"));
                point.validations.put(token, valid);
                if (valid) {
                    validMarks.add(new int[]{validMarks.size() + 1, id});
                    if (owner != null) {
                        owner.validated++;
                    }
                }
                accounts.credit(player, "reviews", baseUrl);
                break;
            case "notknow":
                if (!point.validations.containsKey(token)) {
                    point.validations.put(token, null);
                    notKnownMarks.add(new int[]{notKnownMarks.size() + 1, id});
                }
                break;
            default:
                if (own) {
                    throw new ServerStandIn.ApiError(-2, "Your own views don't count.");
                }
                if (point.seen.put(token, true) != null) {
                    throw new ServerStandIn.ApiError(-3, "Already counted.");
                }
                if (owner != null) {
                    owner.impact++;
                }
                break;
        }
    }

    /**
     * check_violation: a report needs its violation code; nothing the app asks for later reads
     * it back.
     */
    void violation(Map<String, String> p) throws ServerStandIn.ApiError {
        if (ServerStandIn.intParam(p, "violation_code", Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            throw new ServerStandIn.ApiError(-1, "No violation code.");
        }
    }

    // ---- comments and photos ----

    /**
     * getPointCommentsAndRate: the average rate, the caller's own comment, the others' comments
     * and the place's photo ids.
     */
    JsonObject pointDetail(int id, String token) {
        JsonObject detail = new JsonObject();
        List<Comment> list = comments.getOrDefault(id, new ArrayList<>());
        float sum = 0;
        JsonArray others = new JsonArray();
        JsonObject own = null;
        for (Comment c : list) {
            sum += c.rate;
            if (c.token.equals(token)) {
                own = commentJson(c);
            } else {
                others.add(commentJson(c));
            }
        }
        JsonObject rate = new JsonObject();
        rate.addProperty("rate", list.isEmpty() ? 0 : sum / list.size());
        rate.addProperty("rateCount", list.size());
        detail.add("rateResult", rate);
        detail.add("playerCommentAndRate", own == null ? JsonNull.INSTANCE : own);
        detail.add("commentResults", others);
        JsonArray images = new JsonArray();
        Point point = points.get(id);
        if (point != null) {
            for (int image : point.images) {
                images.add(image);
            }
        }
        detail.add("images", images);
        return detail;
    }

    private static JsonObject commentJson(Comment c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("playerId", c.playerId);
        o.addProperty("playerName", c.playerName);
        o.addProperty("text", c.text);
        o.addProperty("rate", c.rate);
        return o;
    }

    /**
     * addCommentAndRate: one comment per token and place, replaced when sent again. Answers the
     * comment's id, or 0 when the place or the rate (0 to 5) is not valid.
     */
    int comment(int id, Map<String, String> p, String token, String baseUrl) {
        int rate = ServerStandIn.intParam(p, "rate", -1);
        if (id <= 0 || rate < 0 || rate > 5 || point(id).deleted) {
            return 0;
        }
        List<Comment> list = comments.computeIfAbsent(id, k -> new ArrayList<>());
        Comment comment = null;
        for (Comment c : list) {
            if (c.token.equals(token)) {
                comment = c;
            }
        }
        Accounts.Player player = accounts.byToken(token);
        if (comment == null) {
            comment = new Comment(nextCommentId++, token);
            list.add(comment);
            accounts.credit(player, "comments", baseUrl);
        }
        comment.playerId = player == null ? 0 : player.id;
        comment.playerName = player == null ? "" : player.name;
        comment.text = p.get("text") == null ? "" : p.get("text");
        comment.rate = rate;
        return comment.id;
    }

    /**
     * setPointImages: the photo's id, or 0 when the place or the image is not valid.
     */
    int addImage(int id, Map<String, String> p, String token, String baseUrl) {
        if (id <= 0 || point(id).deleted) {
            return 0;
        }
        int image = media.storeBase64(p.get("image"));
        if (image <= 0) {
            return 0;
        }
        point(id).images.add(image);
        accounts.credit(accounts.byToken(token), "images", baseUrl);
        return image;
    }

    // ---- error reports and their review ----

    /**
     * setPointError: true once kept; false for an unknown place or kind.
     */
    boolean reportPointError(int id, Map<String, String> p, String token, String baseUrl) {
        String type = p.get("errorType");
        if (id <= 0 || !POINT_ERROR_TYPES.contains(type)) {
            return false;
        }
        JsonObject fields = new JsonObject();
        fields.addProperty("errorType", type);
        fields.addProperty("description", p.get("description") == null ? "" : p.get("description"));
        int image = media.storeBase64(p.get("image"));
        fields.addProperty("imageURL", image > 0 ? baseUrl + "media/poi/Image/" + image + "/getImage" : "");
        Report report = new Report(nextReportId++, id, token, fields);
        Point point = point(id);
        if (point.located) {
            double[] m = RoutePlanner.toMercator(point.lng, point.lat);
            report.located = true;
            report.x = m[0];
            report.y = m[1];
        }
        pointErrors.add(report);
        accounts.credit(accounts.byToken(token), "reports", baseUrl);
        return true;
    }

    /**
     * setRoadError: true once kept; false for an unknown road or kind.
     */
    boolean reportRoadError(Map<String, String> p, String token, String baseUrl) {
        int road = ServerStandIn.intParam(p, "roadId", 0);
        String direction = p.get("directionError");
        String access = p.get("limitAccessError");
        if (road <= 0 || !Arrays.asList("None", "OneWay", "TwoWay", "Reverse").contains(direction)
                || !Arrays.asList("None", "Limited", "Unlimited").contains(access)) {
            return false;
        }
        double x = ServerStandIn.doubleParam(p, "x");
        double y = ServerStandIn.doubleParam(p, "y");
        JsonObject fields = new JsonObject();
        fields.addProperty("roadId", road);
        // The app sends no road class or old name; they are the road's in the city's data.
        String[] known = roads.getOrDefault(road, new String[]{"", ""});
        fields.addProperty("highway", known[1]);
        fields.addProperty("oldName", known[0]);
        fields.addProperty("invalidName", "true".equals(p.get("invalidName")));
        fields.addProperty("newName", p.get("newName") == null ? "" : p.get("newName"));
        fields.addProperty("shapeError", "true".equals(p.get("shapeError")));
        fields.addProperty("directionError", direction);
        fields.addProperty("roadPublic", "true".equals(p.get("roadPublic")));
        fields.addProperty("closed", "true".equals(p.get("closed")));
        fields.addProperty("limitAccessError", access);
        fields.addProperty("uturn", "true".equals(p.get("uturn")));
        fields.addProperty("description", p.get("description") == null ? "" : p.get("description"));
        fields.addProperty("x", Double.isNaN(x) ? 0 : x);
        fields.addProperty("y", Double.isNaN(y) ? 0 : y);
        fields.addProperty("shape", String.format(Locale.US, "POINT (%f %f)", Double.isNaN(x) ? 0 : x, Double.isNaN(y) ? 0 : y));
        Report report = new Report(nextReportId++, road, token, fields);
        report.located = !Double.isNaN(x) && !Double.isNaN(y);
        report.x = x;
        report.y = y;
        roadErrors.add(report);
        accounts.credit(accounts.byToken(token), "reports", baseUrl);
        return true;
    }

    /**
     * getPointErrors / getRoadErrors (page of PAGE_SIZE, nearest to x, y first) and
     * getPointErrorsByLocation (within 500 m of x, y): the open reports the caller has not voted
     * on yet.
     */
    JsonArray openReports(boolean roads, Map<String, String> p, String token, boolean nearbyOnly) {
        final double x = ServerStandIn.doubleParam(p, "x");
        final double y = ServerStandIn.doubleParam(p, "y");
        List<Report> open = new ArrayList<>();
        for (Report r : roads ? roadErrors : pointErrors) {
            if (r.outcome == null && !r.votes.containsKey(token)
                    && (!nearbyOnly || (r.located && Math.hypot(r.x - x, r.y - y) <= 500))) {
                open.add(r);
            }
        }
        open.sort(Comparator.comparingDouble((Report r) -> r.located && !Double.isNaN(x) && !Double.isNaN(y)
                ? Math.hypot(r.x - x, r.y - y) : Double.MAX_VALUE).thenComparingInt(r -> r.id));
        int page = nearbyOnly ? 0 : Math.max(0, ServerStandIn.intParam(p, "page", 0));
        int from = nearbyOnly ? 0 : page * PAGE_SIZE;
        int to = nearbyOnly ? open.size() : Math.min(open.size(), from + PAGE_SIZE);
        JsonArray array = new JsonArray();
        for (int i = from; i < to; i++) {
            Report r = open.get(i);
            JsonObject o = r.fields.deepCopy();
            if (roads) {
                o.addProperty("id", r.id);
            } else {
                o.addProperty("pointErrorId", r.id);
                o.addProperty("pointId", r.targetId);
            }
            array.add(o);
        }
        return array;
    }

    /**
     * setPointErrorValidation / setRoadErrorValidation: one vote per token. VOTES_TO_SETTLE
     * accepts settle it as true (a place reported closed, missing or duplicate is then deleted
     * and its owner told), as many rejects as false.
     */
    boolean voteOnReport(boolean roads, int id, Map<String, String> p, String token, String baseUrl) {
        String vote = p.get("voteType");
        Report report = null;
        for (Report r : roads ? roadErrors : pointErrors) {
            if (r.id == id) {
                report = r;
            }
        }
        if (report == null || report.outcome != null || !VOTES.contains(vote) || report.votes.containsKey(token)) {
            return false;
        }
        report.votes.put(token, vote);
        accounts.credit(accounts.byToken(token), "reviews", baseUrl);
        int accepts = 0;
        int rejects = 0;
        for (String v : report.votes.values()) {
            accepts += "Accept".equals(v) ? 1 : 0;
            rejects += "Reject".equals(v) ? 1 : 0;
        }
        if (accepts >= VOTES_TO_SETTLE) {
            report.outcome = "accepted";
            String type = report.fields.has("errorType") ? report.fields.get("errorType").getAsString() : "";
            if (!roads && Arrays.asList("PermanentClose", "NotExist", "Duplicate").contains(type)) {
                Point point = point(report.targetId);
                if (!point.deleted) {
                    point.deleted = true;
                    log("D", point, "");
                    if (point.ownerId != 0) {
                        JsonObject data = new JsonObject();
                        data.addProperty("id", point.id);
                        data.addProperty("action", "PointDeleted");
                        accounts.queue(point.ownerId, "point", data);
                    }
                }
            }
        } else if (rejects >= VOTES_TO_SETTLE) {
            report.outcome = "rejected";
        }
        return true;
    }

    /**
     * getColors: the binary traffic index. Roads with an open or accepted report are listed:
     * closed ones in colour 0 (drawn red), others in amber; the rest take the version colour
     * (green).
     */
    byte[] trafficColours() {
        TreeMap<Integer, List<Integer>> groups = new TreeMap<>();
        Map<Integer, Integer> colourOfRoad = new TreeMap<>();
        for (Report r : roadErrors) {
            if ("rejected".equals(r.outcome)) {
                continue;
            }
            int colour = r.fields.get("closed").getAsBoolean() ? 0 : 0xffa000;
            Integer known = colourOfRoad.get(r.targetId);
            colourOfRoad.put(r.targetId, known != null && known == 0 ? 0 : colour);
        }
        for (Map.Entry<Integer, Integer> e : colourOfRoad.entrySet()) {
            groups.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(0x4caf50);
            out.writeByte(groups.size());
            for (Map.Entry<Integer, List<Integer>> group : groups.entrySet()) {
                out.writeInt(group.getKey());
                writeValue(out, group.getValue().size());
                int previous = 0;
                for (int road : group.getValue()) {
                    writeValue(out, road - previous);
                    previous = road;
                }
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A number as the traffic reader takes it: its width (1, 2 or 4) and then the number.
     */
    private static void writeValue(DataOutputStream out, int value) throws IOException {
        if (value >= 0 && value < 0x100) {
            out.writeByte(1);
            out.writeByte(value);
        } else if (value >= 0 && value < 0x10000) {
            out.writeByte(2);
            out.writeShort(value);
        } else {
            out.writeByte(4);
            out.writeInt(value);
        }
    }

    /**
     * getEvents: the events still running.
     */
    JsonArray runningEvents() {
        JsonArray array = new JsonArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < events.size(); i++) {
            if (eventEnds.get(i) > now) {
                array.add(events.get(i));
            }
        }
        return array;
    }

    /**
     * getOnlineLayer: the layer's places with the values of their online fields, coloured by
     * their votes (green when more found them valid, red when more found them not, orange
     * otherwise).
     */
    JsonArray onlineLayer(int layer) {
        JsonArray array = new JsonArray();
        for (Point point : points.values()) {
            if (point.layerId == layer && !point.deleted) {
                int valid = 0;
                int invalid = 0;
                for (Boolean v : point.validations.values()) {
                    valid += Boolean.TRUE.equals(v) ? 1 : 0;
                    invalid += Boolean.FALSE.equals(v) ? 1 : 0;
                }
                JsonObject o = new JsonObject();
                o.addProperty("point_id", point.id);
                o.addProperty("color", valid > invalid ? "#10c074" : invalid > valid ? "#f44336" : "#ff9800");
                JsonObject metadata = new JsonObject();
                for (Map.Entry<Integer, String> e : point.metadata.entrySet()) {
                    if (onlineFields.contains(e.getKey())) {
                        metadata.addProperty(String.valueOf(e.getKey()), e.getValue());
                    }
                }
                o.add("metadata", metadata);
                array.add(o);
            }
        }
        return array;
    }

    /**
     * getActiveImage: each photo of a place that has a position, at the place (map projection),
     * titled with the place's first short metadata text.
     */
    JsonArray activeImages() {
        JsonArray array = new JsonArray();
        for (Point point : points.values()) {
            if (point.deleted || !point.located) {
                continue;
            }
            String title = "";
            for (String value : point.metadata.values()) {
                if (value != null && !value.trim().isEmpty() && value.length() <= 100) {
                    title = value.trim();
                    break;
                }
            }
            double[] m = RoutePlanner.toMercator(point.lng, point.lat);
            for (int image : point.images) {
                JsonObject o = new JsonObject();
                o.addProperty("x", m[0]);
                o.addProperty("y", m[1]);
                o.addProperty("id", image);
                o.addProperty("title", title);
                array.add(o);
            }
        }
        return array;
    }
}
