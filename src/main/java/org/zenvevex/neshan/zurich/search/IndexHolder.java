/*
 * Keeps one process-wide Lucene IndexWriter over a directory under the app's data folder and
 * shares it by reference counting. acquireWriter opens the writer on first use and raises the
 * count; releaseWriter lowers the count and closes the writer when it reaches zero, so the next
 * acquire opens a fresh one. Every acquire must be matched by exactly one release, which callers
 * do in finally blocks. Both methods are synchronized on the singleton, so opening and closing
 * cannot interleave. The static helpers fold Persian and Arabic letter variants and digits so that
 * indexed text and query text compare equal.
 */
package org.zenvevex.neshan.zurich.search;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.analysis.util.StemmerUtil;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Shared index writer; it is closed when the last user releases it.
 */
public class IndexHolder {
    /**
     * Only instance; the private constructor keeps every caller on this shared holder.
     */
    public static final IndexHolder INSTANCE = new IndexHolder();

    private AtomicInteger refCount = new AtomicInteger(0);


    private IndexWriter writer;

    private IndexHolder() {
    }

    /**
     * Uses the same Persian analyzer and Lucene 3.6 version that the searcher uses to parse
     * queries, so index tokens and query tokens line up. Opening throws IOException if the
     * directory cannot be opened or its write lock is already held.
     */
    private IndexWriter openWriter(Context context) throws IOException {
        PersianAnalyzer analyzer = new PersianAnalyzer(Version.LUCENE_36);
        String path = context.getApplicationInfo().dataDir + "/databases/shiraz";
        FSDirectory fsDirectory = FSDirectory.open(new File(path));
        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(Version.LUCENE_36, analyzer);
        return new IndexWriter(fsDirectory, indexWriterConfig);
    }

    /**
     * Nested acquires, as when a search holds the writer and an inner step acquires again, only
     * raise the count and return the same instance.
     */
    public synchronized IndexWriter acquireWriter(Context context) throws IOException {
        if (writer == null)
            writer = openWriter(context);
        refCount.incrementAndGet();
        return writer;
    }

    /**
     * In Lucene 3.x, closing the writer also commits pending adds and deletes; an IOException from
     * close is only printed.
     */
    public synchronized void releaseWriter() {
        if (refCount.decrementAndGet() == 0) {
            try {
                if (writer != null) {
                    writer.close();
                    refCount.set(0);
                    writer = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works on a copy of the characters. The result can be shorter than the input because hamza
     * marks are removed.
     */
    public static String normalize(String in) {
        char[] charArray = in.toCharArray();
        int len = normalizeChars(charArray, charArray.length);
        return new String(charArray, 0, len);
    }

    /**
     * <ul>
     * <li>ی <=> ي
     * <li>ک <=> ك
     * </ul>
     */
    public static int normalizeChars(char text[], int len) {
        // Folds letters in place and returns the new logical length; any characters past it are
        // leftovers. Example: three chars with a combining hamza at index 1 become two chars, and
        // 2 is returned.
        for (int i = 0; i < len; i++) {
            switch (text[i]) {
                case '\u06CC': // FARSI YEH
                case '\u06D2': // ARABIC LETTER YEH BARREE
                case '\u0626': // ARABIC LETTER YEH WITH HAMZA ABOVE
                    text[i] = '\u064A';
                    break;
                case '\u06A9': // KEHEH
                    text[i] = '\u0643';
                    break;
                case '\u06C0': // ARABIC LETTER HEH WITH YEH ABOVE
                case '\u06C1': // ARABIC LETTER HEH GOAL
                    text[i] = '\u0647';
                    break;
                case '\u0622':
                    text[i] = '\u0627';
                    break;
                // Extended Persian digits become ASCII digits, so a number typed either way
                // matches.
                case '\u06F0':
                    text[i] = '0';
                    break;
                case '\u06F1':
                    text[i] = '1';
                    break;
                case '\u06F2':
                    text[i] = '2';
                    break;
                case '\u06F3':
                    text[i] = '3';
                    break;
                case '\u06F4':
                    text[i] = '4';
                    break;
                case '\u06F5':
                    text[i] = '5';
                    break;
                case '\u06F6':
                    text[i] = '6';
                    break;
                case '\u06F7':
                    text[i] = '7';
                    break;
                case '\u06F8':
                    text[i] = '8';
                    break;
                case '\u06F9':
                    text[i] = '9';
                    break;
                case '\u0654': /* hamzeh */
                    // delete shifts the tail left by one, so stepping i back re-checks the
                    // character that moved into slot i. Without the step back, that character
                    // would be skipped.
                    len = StemmerUtil.delete(text, i, len);
                    i--;
                    break;
            }
        }
        return len;
    }
}
