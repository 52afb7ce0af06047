/*
 * Runs free-text searches against the shared index and turns the hits into POINode objects.
 * search2 holds the writer for the whole call. executeQuery builds one Lucene query string from
 * the normalized input and runs it through a near-real-time reader opened on that writer. toNode
 * opens another such reader for each hit to read its stored fields. Because each inner step
 * acquires and releases while search2 still holds the writer, the count never reaches zero
 * mid-search, so the writer stays open between the query and retrieval. Documents with flag 1
 * become point results; any other flag is read as a street result.
 */
package org.zenvevex.neshan.zurich.search;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex7.core.MapPos;

public class PointSearcher {

    private final Context context;

    public PointSearcher(Context context) {
        this.context = context;
    }

    public ArrayList<POINode> search2(String input, int limit, String type) throws IOException, ParseException {
        ArrayList<POINode> result;

        try {
            // Held until the finally below, so the inner acquires in executeQuery and toNode reuse
            // the open writer.
            IndexHolder.INSTANCE.acquireWriter(context);

            result = new ArrayList<>();
            try {
                TopDocs search = executeQuery(input, limit, type);

                for (ScoreDoc scoreDoc : search.scoreDocs) {
                    result.add(toNode(scoreDoc));
                }

            } catch (BooleanQuery.TooManyClauses tooManyClauses) {
                tooManyClauses.printStackTrace();
            }
        } finally {
            IndexHolder.INSTANCE.releaseWriter();
        }
        return result;
    }


    public List<POINode> search3(String input, String type) throws IOException, ParseException {
        // Same search, capped at 1000 hits.
        return search2(input, 1000, type);
    }


    private TopDocs executeQuery(String input, int limit, String type) throws IOException, ParseException {
        TopDocs search;
        String splitSuffixQuery = "";

        // When the input contains one of the three suffix words after other text, a variant with a
        // space before each suffix is built to match the spaced forms written by the indexer.
        if (input.matches("\\b(?!زاده|آباد|شهر)(.*)( *)(زاده|آباد|شهر)(.*)")) {
            splitSuffixQuery = QueryParser.escape(IndexHolder.normalize(input
                    .replace("آباد", " آباد")
                    .replace("شهر", " شهر")
                    .replace("زاده", " زاده")
            ));
        }

        // Normalized with the same folding used at index time, then escaped so query syntax
        // characters in the input are taken literally.
        String inputStr = QueryParser.escape(IndexHolder.normalize(input));
        String[] split = inputStr.split(" ");
        int i = split.length;
        String prefixTerms = "(";

        // Earlier words get a higher boost
        for (String s : split) {
            // Each word becomes a required prefix term boosted by its position counted from the
            // end. Example: input "a b c" gives "(+a*^3 +b*^2 +c*^1 )".
            prefixTerms += "+" + s + "*^" + i + " ";
            i--;
        }

        prefixTerms += ")";

        // Clauses in falling weight: an exact title phrase on flag 0 documents of type -1, an
        // exact title phrase, required prefixes across the searchable fields, and an exact phrase
        // in search for flag 0 documents.
        String query = ""
                + "(type:\"-1\" AND flag:0 AND title:" + "\"" + inputStr + "\")^10"
                + " OR title:" + "\"" + inputStr + "\"^6"
                + " OR title:" + prefixTerms
                + " OR description:" + prefixTerms
                + " OR othername:" + prefixTerms
                + " OR layer_title:" + prefixTerms
                + " OR search:" + prefixTerms
                + " OR (flag:0 AND search:" + "\"" + inputStr + "\"^10" + ") "

                + "";

        // Skipped when no suffix variant was built, which leaves splitSuffixQuery empty.
        if (splitSuffixQuery.length() > 1)
            query += " OR search:(" + splitSuffixQuery + ")^10";


        // A non-null type limits results to documents whose flag equals it, for example "1" for
        // points only.
        if (type != null)
            query = " flag:" + type + " AND (" + query + ")";

        PersianAnalyzer analyzer = new PersianAnalyzer(Version.LUCENE_36);
        QueryParser queryParser = new QueryParser(Version.LUCENE_36, "title", analyzer);
        // The scoring rewrite keeps a score for each prefix-matched term instead of a constant
        // score, at the cost of possible TooManyClauses.
        queryParser.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_QUERY_REWRITE);
        try {
            IndexWriter indexWriter = IndexHolder.INSTANCE.acquireWriter(context);
            // Passing true applies pending deletes, so points removed but not yet committed do not
            // appear.
            IndexReader reader = IndexReader.open(indexWriter, true);
            IndexSearcher searcher = new IndexSearcher(reader);
            try {
                Query parsedQuery = queryParser.parse(query);
                search = searcher.search(parsedQuery, limit);
            } finally {
                searcher.close();
                reader.close();
            }
        } finally {
            IndexHolder.INSTANCE.releaseWriter();
        }
        return search;
    }


    private POINode toNode(ScoreDoc searchDoc) throws IOException {
        POINode node;
        Document doc;

        try {
            IndexWriter indexWriter = IndexHolder.INSTANCE.acquireWriter(context);
            IndexReader reader = IndexReader.open(indexWriter, true);
            IndexSearcher searcher = new IndexSearcher(reader);
            try {
                doc = searcher.doc(searchDoc.doc);
            } finally {
                searcher.close();
                reader.close();
            }
        } finally {
            IndexHolder.INSTANCE.releaseWriter();
        }

        // Stored fields come back as strings; id, x and y are parsed back into numbers.
        int pointId = Integer.parseInt(doc.get("id"));
        Double x = Double.parseDouble(doc.get("x"));
        Double y = Double.parseDouble(doc.get("y"));
        MapPos position = new MapPos(x, y);

        String title = doc.get("original_title");
        // Falls back to title for documents that store no original_title.
        if (title == null)
            title = doc.get("title");

        if (doc.get("flag").equals("1")) {
            String subType = doc.get("type");
            String style = doc.get("description");
            node = new POINode(pointId, position, title, style, subType, "");
            node.setLayerId(Integer.parseInt(doc.get("layer_id")));
            node.setLayerTitle(doc.get("layer_title"));
            node.setTransparent("1".equals(doc.get("is_transparent")));
        } else {
            // Street documents carry a numeric type, a level and a zone; the type maps to the type
            // and layer names below.
            int streetType = Integer.parseInt(doc.get("type"));
            int level = Integer.parseInt(doc.get("level"));
            String zone = doc.get("zone");
            node = new POINode(pointId, position, title, zone, getTypeName(streetType), getLayerTypeName(streetType));
            node.setLevel((float) level);
            node.setStreetResult(true);

        }
        node.setWeight(-1d);
        return node;
    }


    private String getTypeName(int streetType) {
        String typeName;
        switch (streetType) {
            case -1:
                typeName = "area";
                break;
            case 0:
                typeName = "square";
                break;
            case 1:
                typeName = "highway";
                break;
            case 2:
                typeName = "boulevard";
                break;
            case 3:
                typeName = "street";
                break;
            case 4:
                typeName = "alley";
                break;
            // Any code outside -1 to 4 maps to street.
            default:
                typeName = "street";
        }
        return typeName;
    }

    private String getLayerTypeName(int streetType) {
        String typeName;
        switch (streetType) {
            case -1:
                typeName = "alley";
                break;
            case 0:
            case 1:
            case 2:
                typeName = "highway";
                break;
            case 3:
            case 4:
            case 5:
                typeName = "street";
                break;
            // Unknown codes also map to street.
            default:
                typeName = "street";
        }
        return typeName;
    }
}
