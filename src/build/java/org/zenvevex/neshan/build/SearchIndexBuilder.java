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
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.zenvevex.neshan.zurich.search.IndexHolder;
import org.zenvevex.neshan.zurich.search.PointIndexer;

/**
 * Build tool, not part of the app: writes the Lucene index that ships beside the "shiraz" database
 * in shiraz.zip, then compacts the database. Point documents are made by
 * PointIndexer.addPointDocument from PointIndexer.indexPoint's query, one per point that is not a
 * trap, as PointStore indexes them (indexPoint itself needs the app's Context). Street and area
 * documents (flag 0), which no code of the app creates, come from search.json with the fields
 * PointSearcher reads.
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
        PreparedStatement sqlStatement = connection.prepareStatement(PointIndexer.POINT_QUERY +
                "  WHERE v.ID IN (SELECT id FROM points WHERE is_trap = 0)" +
                "  ORDER BY v.ID");
        ResultSet resultSet = sqlStatement.executeQuery();
        int count = 0;
        while (resultSet.next()) {
            PointIndexer.addPointDocument(writer, resultSet.getInt("POINT_ID"), resultSet.getString("type"),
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
        doc.add(new Field("title", IndexHolder.normalize(title), Field.Store.NO, Field.Index.ANALYZED));
        doc.add(new Field("search", IndexHolder.normalize(title + " " + zone), Field.Store.NO, Field.Index.ANALYZED));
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
}
