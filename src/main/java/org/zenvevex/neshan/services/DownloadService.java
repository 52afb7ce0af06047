/*
 * Downloads a plugin zip into the cache directory, unpacks it into the app's data "plugins" folder
 * and reports progress and outcome through "DownloadService" broadcasts keyed by download id. A
 * caller cancels a download by adding its id with addDownload; onHandleIntent polls
 * isDownloadActive between steps and stops once the id appears. Status extra 1 means progress, 2
 * success, 3 canceled and 4 failure. The final status also adds the plugin to, or removes it from,
 * PluginManager's active list.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.acra.ACRA;
import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.tools.plugins.PluginManager;

public class DownloadService extends IntentService {
    /**
     * Ids of downloads that were canceled; a download stops once its id is in this set
     */
    private static Set<Integer> activeDownloadIds = new HashSet<>();

    public DownloadService() {
        super("DownloadService");
    }

    public static synchronized void addDownload(Integer downloadId) {
        activeDownloadIds.add(downloadId);
    }

    public static synchronized void removeDownload(Integer downloadId) {
        activeDownloadIds.remove(downloadId);
    }

    private static synchronized boolean isDownloadActive(int downloadId) {
        for (Integer id : activeDownloadIds)
            if (id.equals(downloadId))
                return true;
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The fixed plugin host prefix in the given URL is rewritten to AppConfig.pluginUrl. The
        // last path segment becomes the local file name, so ".../maps/p12.zip" gives "p12.zip".
        String url = intent.getStringExtra("url").replace("http://plugins.example/", AppConfig.pluginUrl);
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        // Only kind 1 does a real download; any other kind runs the timed progress loop in the
        // else branch.
        int kind = intent.getIntExtra("kind", 1);
        int id = intent.getIntExtra("id", -9);
        int version = intent.getIntExtra("version", 1);

        // An id that is already in the canceled set returns at once with no broadcast, so
        // listeners get no final status for it.
        if (isDownloadActive(id))
            return;

        boolean success = false;
        try {
            if (kind == 1) {
                URL url2 = new URL(url);

                URLConnection connection = url2.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                String dir = getCacheDir() + "/" + fileName;
                // download the file
                InputStream input = new BufferedInputStream(connection.getInputStream());
                OutputStream output = null;
                try {
                    output = new FileOutputStream(dir);

                    byte data[] = new byte[8192];
                    long total = 0;
                    int count;
                    int progress = 0;
                    int lastProgress = 0;
                    // The cancel flag is checked after each read, so a cancel stops the copy
                    // before the next chunk is written.
                    while ((count = input.read(data)) != -1 && !isDownloadActive(id)) {
                        total += count;
                        output.write(data, 0, count);
                        // publishing the progress....
                        progress = (int) (total * 100 / fileLength);
                        if (progress > lastProgress) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("DownloadService");
                            localIntent.putExtra("status", 1);
                            localIntent.putExtra("id", id);
                            localIntent.putExtra("progress", progress);
                            sendBroadcast(localIntent);
                            lastProgress = progress;
                        }
                    }

                    output.flush();
                } finally {
                    try {
                        if (output != null)
                            output.close();
                    } finally {
                        input.close();
                    }
                }
                // A cancel during the copy leaves success false, so a partly written zip is never
                // extracted.
                success = !isDownloadActive(id);
                if (success) {
                    success = extractZip(this, dir);
                    try {
                        new File(dir).delete();
                    } catch (Exception ignored) {
                    }
                }

            } else {
                // Twenty steps of 5% with 300 ms sleeps report progress 5 to 100 over about six
                // seconds and stop early on cancel. Success is then true even after a cancel, but
                // the cancel check below takes priority.
                for (int i = 1; i <= 20 && !isDownloadActive(id); i++) {
                    Intent localIntent = new Intent();
                    localIntent.setAction("DownloadService");
                    localIntent.putExtra("status", 1);
                    localIntent.putExtra("id", id);
                    localIntent.putExtra("progress", i * 5);
                    sendBroadcast(localIntent);
                    SystemClock.sleep(300);
                }
                success = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        Intent localIntent = new Intent();
        localIntent.setAction("DownloadService");
        localIntent.putExtra("id", id);
        // A cancel wins over success, so a download canceled at the last moment still reports 3
        // and the plugin is removed from the active list.
        if (isDownloadActive(id)) {
            PluginManager.removeActivePlugin(this, id);
            localIntent.putExtra("status", 3);
        } else if (success) {
            PluginManager.addActivePlugin(this, id, version);
            localIntent.putExtra("status", 2);
        } else {
            PluginManager.removeActivePlugin(this, id);
            localIntent.putExtra("status", 4);
        }

        // Broadcasts the final status of the download.
        sendBroadcast(localIntent);
    }

    /**
     * Unpacks every entry under dataDir/plugins and replaces files that already exist. It returns
     * false only when a directory cannot be created. It throws IOException on a read or write
     * error or when an entry resolves outside the folder.
     */
    public boolean extractZip(Context context, final String zipPath) throws IOException {
        InputStream is;
        ZipInputStream zis;
        String outputFolder = context.getApplicationInfo().dataDir + "/plugins";
        is = new FileInputStream(zipPath);
        zis = new ZipInputStream(is);
        ZipEntry ze;
        try {
            File dbDir = new File(outputFolder);
            if (!dbDir.exists()) {
                if (!dbDir.mkdirs()) {
                    try {
                        // Reporting to ACRA is optional: the IllegalStateException thrown before
                        // ACRA is initialised is swallowed, and the log line still records the
                        // failure.
                        ACRA.getErrorReporter().handleException(new Exception("can not create database directory " + outputFolder));
                    } catch (IllegalStateException notInitialised) {
                        // getErrorReporter() throws this before ACRA.init
                    }
                    Log.e("error", "can not create database directory " + outputFolder);

                    return false;
                }
            }
            while ((ze = zis.getNextEntry()) != null) {

                if (ze.isDirectory()) {
                    File dirEntry = resolveEntry(outputFolder, ze.getName());
                    if (!dirEntry.isDirectory() && !dirEntry.mkdirs()) {
                        try {
                            ACRA.getErrorReporter().handleSilentException(new Exception("can not create database directory " + ze.getName()));
                        } catch (IllegalStateException notInitialised) {
                            // getErrorReporter() throws this before ACRA.init
                        }
                        Log.e("error", "can not create database directory " + ze.getName());
                        return false;
                    }
                } else {
                    File fileEntry = resolveEntry(outputFolder, ze.getName());
                    if (fileEntry.exists())
                        fileEntry.delete();

                    FileOutputStream fout = new FileOutputStream(fileEntry);
                    try {
                        copyStream(zis, fout);
                        fout.flush();
                    } finally {
                        fout.close();
                    }

                }
            }
        } finally {
            zis.close();
            is.close();
        }

        return true;
    }

    /**
     * Both paths are made canonical, so ".", ".." and symbolic links are resolved before the
     * comparison. Entry "../x" under /d/plugins resolves to /d/x, fails the prefix test and
     * throws. The trailing separator in the test keeps a sibling folder such as plugins2 from
     * passing.
     */
    private File resolveEntry(String outputFolder, String entryName) throws IOException {
        File base = new File(outputFolder).getCanonicalFile();
        File target = new File(outputFolder + "/" + entryName).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry is outside of the target folder: " + entryName);
        }
        return target;
    }

    /**
     * Reads until read returns 0 or less. On a ZipInputStream that happens at the end of the
     * current entry, so one call copies exactly one entry.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int count;
        while ((count = is.read(buffer)) > 0) {
            os.write(buffer, 0, count);
        }
    }
}
