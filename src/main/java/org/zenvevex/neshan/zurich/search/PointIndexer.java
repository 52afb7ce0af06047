/*
 * Keeps the Lucene index in step with the SQL point tables. indexPoint loads one point row through
 * POINT_QUERY and turns it into a document; removePoint deletes documents whose id term equals the
 * point id. Both borrow the shared writer from IndexHolder and release it in finally, so the count
 * stays balanced even when a query fails. addPointDocument holds the document-building rules:
 * which fields are stored for display, which are analyzed for search, and the field and document
 * boosts that rank matches. Nothing here commits; readers opened on the writer see the changes,
 * and they are committed when the last holder releases it.
 */
package org.zenvevex.neshan.zurich.search;

import android.content.Context;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

public class PointIndexer {
    private final Context context;
    /**
     * JDBC connection supplied by the caller. This class prepares statements on it but never
     * closes it.
     */
    private final Connection connection;

    /**
     * A point with its layer and searchable metadata; the callers add the WHERE clause. The LEFT
     * JOIN keeps points that have no searchable metadata; for them "search" is null and only the
     * title-based fields are indexed. group_concat joins all metadata values with IS_SEARCH = 1
     * into one comma-separated string per point.
     */
    public static final String POINT_QUERY =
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
                        "       ) AS p on v.ID = p.POINT_ID";

    public PointIndexer(Context context, Connection connection) throws IOException {
        this.context = context;
        this.connection = connection;
    }

    public void indexPoint(int pointId) throws IOException, SQLException {
        // The WHERE clause is appended to the shared select, so the point id binds to the single
        // parameter.
        PreparedStatement sqlStatement = connection.prepareStatement(POINT_QUERY + "  WHERE v.ID = ?");
        try {
        sqlStatement.setInt(1, pointId);
        ResultSet resultSet = sqlStatement.executeQuery();
        try {

            // Acquired inside the try so that the finally below releases it even when no row is
            // found or building the document fails.
            IndexWriter writer = IndexHolder.INSTANCE.acquireWriter(context);

            if (resultSet.next()) {
                // The TYPE column feeds both typeName, stored as layer_name, and subType, stored
                // and analyzed as type.
                addPointDocument(writer, resultSet.getInt("POINT_ID"), resultSet.getString("type"),
                        resultSet.getString("title"), resultSet.getString("description"), resultSet.getString("search"),
                        resultSet.getDouble("x"), resultSet.getDouble("y"), resultSet.getString("type"),
                        resultSet.getString("icon"), resultSet.getInt("layer_id"), resultSet.getInt("IS_TRANSPARENT"),
                        resultSet.getString("layer_title"), resultSet.getString("ALTER_NAME"), resultSet.getFloat("layer_boost"));
            } else {
                // No row for the id is an error. The writer and the result set are still released
                // by the finally.
                throw new IllegalStateException(" not found inserted point in db : " + pointId);
            }
        } finally {
            IndexHolder.INSTANCE.releaseWriter();
            resultSet.close();
        }
        } finally {
            sqlStatement.close();
        }
    }

    public void removePoint(int pointId) throws IOException {
        // Matches the id field written by addPointDocument; every document holding that id term is
        // removed.
        Term queryTerm = new Term("id", Integer.toString(pointId));
        try {
            IndexWriter indexWriter = IndexHolder.INSTANCE.acquireWriter(context);
            indexWriter.deleteDocuments(queryTerm);
        } finally {
            IndexHolder.INSTANCE.releaseWriter();
        }
    }

    /**
     * Static and public so the build tool that writes the shipped index makes the same documents.
     */
    public static void addPointDocument(IndexWriter writer, Integer pointId, String typeName, String title,
                                        String description, String descriptionSearch, Double x, Double y, String subType,
                                        String style, Integer layerId, Integer isTransparent, String layerTitle,
                                        String layerAlterName, float layerBoost) throws IOException {
        // Pads runs of digits or slashes with spaces and collapses repeated spaces, so numbers
        // index as separate tokens. Example: "Block12/3A" becomes "Block 12/3 A".
        title = title.replaceAll("([0-9۰۱۲۳۴۵۶۷۸۹/]+)", " $1 ").replaceAll("( )+", " ").trim();
        Document doc = new Document();
        // A flag of 1 marks documents built here; the searcher's toNode reads point fields only
        // when flag is 1.
        doc.add(new Field("flag", "1", Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field("id", pointId.toString(), Field.Store.YES, Field.Index.ANALYZED));
        // Stored but not indexed: coordinates, style, layer id and transparency are only read back
        // to build results.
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
        // Collects the title, searchable metadata, alternate layer name and layer title into one
        // combined search field.
        StringBuilder searchStr = new StringBuilder(title);
        if (descriptionSearch != null) {
            Field f = new Field("description_search", descriptionSearch, Field.Store.NO, Field.Index.ANALYZED);
            // Matches in metadata text weigh a quarter as much as matches in an ordinary field.
            f.setBoost(0.25f);
            doc.add(f);
            searchStr.append(' ').append(descriptionSearch);
        }
        // Starts from the layer's boost; the steps below lower or raise it.
        float docBoost = layerBoost;
        // Strips parentheses and quotes, normalizes, then removes the layer title and type name. A
        // title "Park Central" in layer "Park" therefore indexes only "Central" in title. If one
        // character or fewer is left, the point has no name of its own: title is skipped and the
        // document boost drops to 0.25 in place of the layer boost.
        String withoutLayer = IndexHolder.normalize(title.replaceAll("[\\(\\)\"]", " ").trim())
                .replace(IndexHolder.normalize(layerTitle), "")
                .replace(IndexHolder.normalize(typeName), "")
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
        // Digits are padded again because the appended metadata and layer names were not padded
        // above.
        String search = searchStr.toString().replaceAll("([0-9۰۱۲۳۴۵۶۷۸۹/]+)", " $1 ");
        // Roughly, when one of the three place-name suffix words appears after other text, both
        // the spaced and the joined spellings are indexed so a query in either form matches. The
        // document also gains 1 boost.
        if (search.matches("\\b(?!زاده|آباد|شهر)(.*)( *)(زاده|آباد|شهر)(.*)")) {
            String searchWithVariant;
            // If the last suffix has spaces before it, the variant drops those spaces to join it
            // to the word before. Otherwise the variant puts a space before each suffix.
            if (search.matches("(.*)( +)(زاده|آباد|شهر)(.*)")) {
                searchWithVariant = search + "  " + search.replaceAll("(.*)( +)(زاده|آباد|شهر)(.*)", "$1$3$4");
            } else {
                searchWithVariant = search + "  " + search
                        .replace("آباد", " آباد").replace("شهر", " شهر")
                        .replace("زاده", " زاده").replaceAll(" +", " ");
            }
            doc.add(new Field("search", searchWithVariant, Field.Store.NO, Field.Index.ANALYZED));
            docBoost += 1f;
        } else {
            doc.add(new Field("search", search, Field.Store.NO, Field.Index.ANALYZED));
        }
        // In Lucene 3.x the document boost multiplies into the norm of every field.
        doc.setBoost(docBoost);
        writer.addDocument(doc);
    }

}
