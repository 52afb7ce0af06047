package org.zenvevex.neshan.build;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.analysis.util.StemmerUtil;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Build tool, not part of the app: writes the Lucene index that ships beside the "shiraz" database
 * in shiraz.zip, then compacts the database. Point documents are made as PointIndexer.indexPoint
 * makes them (same query, fields and boosts), one per point that is not a trap, as PointStore
 * indexes them; PointIndexer itself is not called, as it takes the app's Context and is compiled
 * only after this step. Street and area documents (flag 0), which no code of the app creates,
 * come from search.json with the fields PointSearcher reads.
 * <p>
 * Arguments: the databases directory (holding shiraz.mv.db; the index goes to its "shiraz"
 * folder, where IndexHolder opens it) and the search.json file.
 */
public class SearchIndexBuilder {

    public static void main(String[] args) throws Exception {
        File databases = new File(args[0]);
        File streets = new File(args[1]);

        Connection connection = DriverManager.getConnection(
                "jdbc:h2:" + databases.getAbsolutePath() + "/shiraz", "shir", "DB_PASSWORD");

        // The analyzer and configuration of IndexHolder.openWriter.
        IndexWriter writer = new IndexWriter(FSDirectory.open(new File(databases, "shiraz")),
                new IndexWriterConfig(Version.LUCENE_36, new PersianAnalyzer(Version.LUCENE_36)));
        int pointCount = addPoints(writer, connection);
        int streetCount = addStreets(writer, connection, streets);
        writer.close();
        System.out.println("Indexed " + pointCount + " points and " + streetCount + " streets and areas");

        connection.createStatement().execute("SHUTDOWN COMPACT");
    }

    /**
     * PointIndexer.indexPoint for every point that is not a trap.
     */
    private static int addPoints(IndexWriter writer, Connection connection) throws Exception {
        PreparedStatement sqlStatement = connection.prepareStatement(
                "" +
                        "SELECT " +
                        "        v.id as POINT_ID," +
                        "        v.NAME," +
                        "        v.TITLE," +
                        "        v.DESCRIPTION," +
                        "        p.v as search," +
                        "        v.TYPE," +
                        "        v.LAYER_ID," +
                        "        v.IS_TRANSPARENT," +
                        "        LAYERS.ICON," +
                        "        LAYERS.TITLE as layer_title," +
                        "        LAYERS.ALTER_NAME," +
                        "        LAYERS.Boost AS layer_boost," +
                        "        st_x(V.GEOMETRY) AS x," +
                        "        st_Y(V.GEOMETRY) AS y" +
                        "  FROM VIEW_POINTS_DATA v" +
                        "       JOIN LAYERS ON v.LAYER_ID = LAYERS.ID" +
                        "       LEFT JOIN (SELECT" +
                        "                    point_id," +
                        "                    group_concat(value) AS v" +
                        "                  FROM metadata" +
                        "                    JOIN METADATA_DIC ON METADATA.DIC_ID = METADATA_DIC.ID" +
                        "                  WHERE IS_SEARCH = 1" +
                        "                  GROUP BY point_id" +
                        "       ) AS p on v.ID = p.POINT_ID" +
                        "  WHERE v.ID IN (SELECT id FROM points WHERE is_trap = 0)" +
                        "  ORDER BY v.ID");
        ResultSet resultSet = sqlStatement.executeQuery();
        int count = 0;
        while (resultSet.next()) {
            addPointDocument(writer, resultSet.getInt("POINT_ID"), resultSet.getString("type"),
                    resultSet.getString("title"), resultSet.getString("description"), resultSet.getString("search"),
                    resultSet.getDouble("x"), resultSet.getDouble("y"), resultSet.getString("type"),
                    resultSet.getString("icon"), resultSet.getInt("layer_id"), resultSet.getInt("IS_TRANSPARENT"),
                    resultSet.getString("layer_title"), resultSet.getString("ALTER_NAME"), resultSet.getFloat("layer_boost"));
            count++;
        }
        resultSet.close();
        return count;
    }

    /**
     * PointIndexer.addPointDocument: flag 1, the stored fields PointSearcher shows and the
     * indexed title, description_search, othername, layer_title and search fields.
     */
    private static void addPointDocument(IndexWriter writer, Integer pid, String typeName, String title,
                                         String description, String descriptionSearch, Double x, Double y, String subType,
                                         String style, Integer layerId, Integer isTransparent, String layerTitle,
                                         String layerAlterName, float layerBoost) throws Exception {
        title = title.replaceAll("([0-9۰۱۲۳۴۵۶۷۸۹/]+)", " $1 ").replaceAll("( )+", " ").trim();
        Document doc = new Document();
        doc.add(new Field("flag", "1", Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field("id", pid.toString(), Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field("x", x.toString(), Field.Store.YES, Field.Index.NO));
        doc.add(new Field("y", y.toString(), Field.Store.YES, Field.Index.NO));
        doc.add(new Field("type", subType, Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field("style", style, Field.Store.YES, Field.Index.NO));
        doc.add(new Field("layer_id", layerId.toString(), Field.Store.YES, Field.Index.NO));
        doc.add(new Field("is_transparent", isTransparent.toString(), Field.Store.YES, Field.Index.NO));
        doc.add(new Field("layer_name", typeName, Field.Store.YES, Field.Index.NO));
        if (description != null)
            doc.add(new Field("description", description, Field.Store.YES, Field.Index.NO));
        doc.add(new Field("original_title", title, Field.Store.YES, Field.Index.ANALYZED));
        StringBuilder searchStr = new StringBuilder(title);
        if (descriptionSearch != null) {
            Field f = new Field("description_search", descriptionSearch, Field.Store.NO, Field.Index.ANALYZED);
            f.setBoost(0.25f);
            doc.add(f);
            searchStr.append(' ').append(descriptionSearch);
        }
        float docBoost = layerBoost;
        String withoutLayer = normalize(title.replaceAll("[\\(\\)\"]", " ").trim())
                .replace(normalize(layerTitle), "")
                .replace(normalize(typeName), "")
                .trim();
        if (withoutLayer.length() > 1) {
            Field f = new Field("title", withoutLayer, Field.Store.NO, Field.Index.ANALYZED);
            f.setBoost(1.5f);
            doc.add(f);
        } else {
            docBoost = 0.25f;
        }
        if (layerAlterName != null) {
            Field f = new Field("othername", layerAlterName, Field.Store.NO, Field.Index.ANALYZED);
            f.setBoost(0.5f);
            doc.add(f);
            searchStr.append(' ').append(layerAlterName);
        }
        if (layerTitle != null) {
            Field f = new Field("layer_title", layerTitle, Field.Store.YES, Field.Index.ANALYZED);
            f.setBoost(0.5f);
            searchStr.append(' ').append(layerTitle);
            doc.add(f);
        }
        String search = searchStr.toString().replaceAll("([0-9۰۱۲۳۴۵۶۷۸۹/]+)", " $1 ");
        if (search.matches("\\b(?!زاده|آباد|شهر)(.*)( *)(زاده|آباد|شهر)(.*)")) {
            String s;
            if (search.matches("(.*)( +)(زاده|آباد|شهر)(.*)")) {
                s = search + "  " + search.replaceAll("(.*)( +)(زاده|آباد|شهر)(.*)", "$1$3$4");
            } else {
                s = search + "  " + search
                        .replace("آباد", " آباد").replace("شهر", " شهر")
                        .replace("زاده", " زاده").replaceAll(" +", " ");
            }
            doc.add(new Field("search", s, Field.Store.NO, Field.Index.ANALYZED));
            docBoost += 1f;
        } else {
            doc.add(new Field("search", search, Field.Store.NO, Field.Index.ANALYZED));
        }
        doc.setBoost(docBoost);
        writer.addDocument(doc);
    }

    /**
     * Adds one flag-0 document per entry. An entry with "road" takes its title, type and position
     * from that ROADS row, the title prefixed by its type as RoadNameHelper shows it; an area
     * entry gives them itself, with the position in WGS84.
     */
    private static int addStreets(IndexWriter writer, Connection connection, File file) throws Exception {
        JsonArray entries;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            entries = new JsonParser().parse(reader).getAsJsonArray();
        }
        PreparedStatement road = connection.prepareStatement(
                "SELECT title, type, ST_X(ST_POINTONSURFACE(geometry)), ST_Y(ST_POINTONSURFACE(geometry)) FROM roads WHERE id = ?");
        PreparedStatement area = connection.prepareStatement(
                "SELECT ST_X(ST_TRANSFORM(ST_GEOMFROMTEXT(?1, 4326), 3857)), ST_Y(ST_TRANSFORM(ST_GEOMFROMTEXT(?1, 4326), 3857))");
        int count = 0;
        for (JsonElement element : entries) {
            JsonObject entry = element.getAsJsonObject();
            int id = entry.get("id").getAsInt();
            String title;
            int type;
            double x;
            double y;
            if (entry.has("road")) {
                road.setInt(1, id);
                ResultSet rs = road.executeQuery();
                if (!rs.next())
                    throw new IllegalStateException("no road " + id);
                type = rs.getInt(2);
                title = roadTitle(rs.getString(1), type);
                x = rs.getDouble(3);
                y = rs.getDouble(4);
                rs.close();
            } else {
                area.setString(1, "POINT(" + entry.get("lon").getAsDouble() + " " + entry.get("lat").getAsDouble() + ")");
                ResultSet rs = area.executeQuery();
                rs.next();
                x = rs.getDouble(1);
                y = rs.getDouble(2);
                rs.close();
                title = entry.get("title").getAsString();
                type = entry.get("type").getAsInt();
            }
            String zone = entry.get("zone").getAsString();
            writer.addDocument(streetDocument(id, title, type, entry.get("level").getAsInt(), zone, x, y));
            count++;
        }
        return count;
    }

    /**
     * The fields PointSearcher reads from a street or area: flag 0, id, x, y, numeric type and
     * level, zone, original_title; "title" and "search" are what its query matches. The id is not
     * indexed, so PointIndexer.removePoint (a delete by id term) leaves streets alone.
     */
    private static Document streetDocument(int id, String title, int type, int level, String zone, double x, double y) {
        Document doc = new Document();
        doc.add(new Field("flag", "0", Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field("id", Integer.toString(id), Field.Store.YES, Field.Index.NO));
        doc.add(new Field("x", Double.toString(x), Field.Store.YES, Field.Index.NO));
        doc.add(new Field("y", Double.toString(y), Field.Store.YES, Field.Index.NO));
        doc.add(new Field("type", Integer.toString(type), Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field("level", Integer.toString(level), Field.Store.YES, Field.Index.NO));
        doc.add(new Field("zone", zone, Field.Store.YES, Field.Index.NO));
        doc.add(new Field("original_title", title, Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field("title", normalize(title), Field.Store.NO, Field.Index.ANALYZED));
        doc.add(new Field("search", normalize(title + " " + zone), Field.Store.NO, Field.Index.ANALYZED));
        return doc;
    }

    /**
     * The road's shown name: the word for its type before the title, unless the title already
     * holds it or "بلوار".
     */
    private static String roadTitle(String title, int type) {
        String prefix = "";
        switch (type) {
            case 0:
                prefix = "میدان ";
                break;
            case 1:
                prefix = "بزرگراه ";
                break;
            case 2:
            case 3:
                prefix = "خیابان ";
                break;
            case 4:
                prefix = "کوچه ";
                break;
        }
        if (title.contains("بلوار") || (prefix.length() > 0 && title.contains(prefix)))
            return title;
        return prefix + title;
    }

    /**
     * IndexHolder.normalize: Persian forms of yeh, kaf and heh, alef without madda, ASCII digits,
     * no hamza mark.
     */
    private static String normalize(String in) {
        char[] text = in.toCharArray();
        int len = text.length;
        for (int i = 0; i < len; i++) {
            switch (text[i]) {
                case '\u064A':
                case '\u06D2':
                case '\u0626':
                    text[i] = '\u06CC';
                    break;
                case '\u0643':
                    text[i] = '\u06A9';
                    break;
                case '\u06C0':
                case '\u06C1':
                    text[i] = '\u0647';
                    break;
                case '\u0622':
                    text[i] = '\u0627';
                    break;
                case '\u0654':
                    len = StemmerUtil.delete(text, i, len);
                    i--;
                    break;
                default:
                    if (text[i] >= '\u06F0' && text[i] <= '\u06F9')
                        text[i] = (char) ('0' + (text[i] - '\u06F0'));
            }
        }
        return new String(text, 0, len);
    }
}
