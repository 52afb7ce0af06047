/*
 * Manages an H2 database that ships zipped in the app assets. On first construction it unpacks the
 * archive when the database file is missing or the version stored in shared preferences is lower
 * than the requested one, then records the new version and starts a point sync. connect() opens a
 * JDBC connection and, if that throws, re-extracts the archive once and retries. Extraction
 * failures are reported through ACRA when it has been initialised and are otherwise only printed
 * or logged.
 */
package org.zenvevex.neshan.tools.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.h2.Driver;
import org.zenvevex.neshan.zurich.PointSync;

public class LocalDatabase {
    /**
     * Process-wide single instance; later getInstance calls return it whatever arguments they
     * pass.
     */
    private static LocalDatabase instance = null;

    private final Context context;
    private final String databaseName;
    /**
     * Folder holding the database file, used for the existence check and for the JDBC URL.
     */
    private final String directory;
    private final int version;


    private LocalDatabase(Context context, String databaseName, String databasePath, int version) {
        this.context = context;
        this.databaseName = databaseName;
        this.version = version;

        // These checks run before any file work, so a bad version or a null name aborts
        // construction with nothing extracted.
        if (version < 1)
            throw new IllegalArgumentException("Version must be >= 1, was " + version);

        if (databaseName == null)
            throw new IllegalArgumentException("Database name cannot be null");

        if (databasePath != null)
            this.directory = databasePath;
        else
            this.directory = context.getApplicationInfo().dataDir + "/databases";

        // H2 stores the database as <name>.mv.db, so this file's presence means an earlier
        // extraction succeeded.
        File file = new File(directory + "/" + databaseName + ".mv.db");
        // Example: stored version 3 and requested version 4 force re-extraction even though the
        // file already exists.
        if (!file.exists() || isUpgradeNeeded()) {
            try {
                // The version is stored and points synced only when unzip reports success; on
                // false nothing is recorded, so the next process start tries again.
                if (extractDatabase()) {
                    storeVersion(version);
                    PointSync.syncPoints(context);
                }
            } catch (IOException exception) {
                try {
                    // ACRA may not be set up yet when the database is first opened, so that
                    // failure is swallowed and the trace is still printed.
                    ACRA.getErrorReporter().handleException(exception);
                } catch (IllegalStateException notInitialised) {
                    // getErrorReporter() throws this before ACRA.init
                }
                exception.printStackTrace();
            }
        }
    }

    private void storeVersion(int version) {
        context.getSharedPreferences("DATABASE", Context.MODE_PRIVATE).edit().putInt("h2dbVersion", version).apply();
    }

    private boolean isUpgradeNeeded() {
        SharedPreferences preferences = context.getSharedPreferences("DATABASE", Context.MODE_PRIVATE);
        // The default 0 means no version was ever stored, and since version is at least 1 this
        // always triggers extraction.
        int currentVersion = preferences.getInt("h2dbVersion", 0);

        return currentVersion < version;
    }

    /**
     * Synchronized on the class so two threads can't both build an instance.
     */
    public static synchronized LocalDatabase getInstance(Context context, String name, String path, int version) {
        if (instance == null) {
            instance = new LocalDatabase(context, name, path, version);
        }
        return instance;
    }

    private synchronized boolean extractDatabase() throws IOException {
        AssetManager assetManager = context.getAssets();
        // The asset is <databaseName>.zip; if it can't be opened the IOException goes to the
        // caller.
        InputStream inputStream = assetManager.open(databaseName + ".zip");
        return unzip(context, inputStream);
    }

    private synchronized Connection openConnection() throws SQLException {
        // Instantiating the driver makes sure the H2 driver class is loaded
        Driver h2Driver = new Driver();
        // The call only forces the driver class to load and register with DriverManager; its
        // result is unused.
        h2Driver.getMajorVersion();
        // H2 appends .mv.db to this path itself, so the URL names the database without the
        // extension.
        return DriverManager
                .getConnection("jdbc:h2:" + directory + "/" + databaseName + ";MULTI_THREADED=1",
                        "shir",
                        "DB_PASSWORD");
    }

    public synchronized Connection connect() throws SQLException {
        Connection conn;
        try {
            // Any exception, not only SQLException, triggers the recovery path below.
            conn = openConnection();
        } catch (Exception ex) {
            try {
                // Re-extraction overwrites the existing files; the version is stored only if it
                // succeeds.
                if (extractDatabase())
                    storeVersion(version);
            } catch (IOException exception) {
                // Prints the original connection error; the extraction error goes to ACRA instead.
                ex.printStackTrace();
                try {
                    ErrorReporter reporter = ACRA.getErrorReporter();
                    // The BUG_REPORT "send" flag makes this extraction failure reach ACRA at most
                    // once while the preference is kept.
                    SharedPreferences preferences = context.getSharedPreferences("BUG_REPORT", Context.MODE_PRIVATE);
                    if (!preferences.getBoolean("send", false)) {
                        preferences.edit().putBoolean("send", true).apply();
                        reporter.handleException(exception);
                    }
                } catch (IllegalStateException notInitialised) {
                    // getErrorReporter() throws this before ACRA.init
                }
            }
            // The retry runs even when extraction failed or returned false, and any SQLException
            // it throws reaches the caller.
            conn = openConnection();
        }
        return conn;
    }

    private synchronized boolean unzip(Context context, InputStream inputStream) throws IOException {
        String path = context.getApplicationInfo().dataDir + "/databases";
        ZipInputStream zis = new ZipInputStream(inputStream);
        try {
            File database = new File(path);
            // If the folder can't be created, returning false keeps the constructor and connect()
            // from storing the version.
            if (!database.exists()) {
                if (!database.mkdirs()) {
                    try {
                        ACRA.getErrorReporter().handleException(new Exception("can not create database directory " + path));
                    } catch (IllegalStateException notInitialised) {
                        // getErrorReporter() throws this before ACRA.init
                    }
                    Log.e("error", "can not create database directory " + path);
                    return false;
                }
            }

            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    // Clears an existing folder of the same name before recreating it; files whose
                    // names start with OneSignal survive.
                    deleteRecursively(new File(path + "/" + entry.getName()));

                    // mkdirs also returns false when the folder already exists, so the isDirectory
                    // check separates that from a real failure.
                    if (!new File(path + "/" + entry.getName()).mkdirs()
                            && !new File(path + "/" + entry.getName()).isDirectory()) {
                        try {
                            ACRA.getErrorReporter().handleSilentException(new Exception("can not create database directory " + entry.getName()));
                        } catch (IllegalStateException notInitialised) {
                            // getErrorReporter() throws this before ACRA.init
                        }
                        Log.e("error", "can not create database directory " + entry.getName());
                        return false;
                    }

                } else {
                    // The old file is removed first so the entry's content replaces it completely.
                    File existed = new File(path + "/" + entry.getName());
                    if (existed.exists())
                        existed.delete();

                    FileOutputStream fos = new FileOutputStream(path + "/" + entry.getName());
                    try {
                        // ZipInputStream signals end of data at the end of the current entry, so
                        // only this entry's bytes are copied.
                        copyStream(zis, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                }
            }
            // True is reached only after every entry has been written.
            return true;
        } finally {
            // Closing the zip stream also closes the asset stream beneath it.
            zis.close();
        }
    }

    private void deleteRecursively(File path) {
        try {
            if (path.exists()) {
                for (File file : path.listFiles()) {
                    if (file.isDirectory()) {
                        deleteRecursively(file);
                        file.delete();
                    } else {
                        // OneSignal files are kept
                        if (!file.getName().startsWith("OneSignal"))
                            file.delete();
                    }
                }

                // If OneSignal files remained inside, this delete fails quietly and the folder
                // stays.
                path.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private synchronized void copyStream(InputStream from, OutputStream to)
            throws IOException {
        int readCount = 0;
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        // Copies in 1 KB chunks until read returns -1 at the end of the entry.
        while ((readCount = from.read(buffer, 0, buffer.length)) > 0) {
            to.write(buffer, 0, readCount);
        }
    }
}
