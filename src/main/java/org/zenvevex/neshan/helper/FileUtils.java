/*
 * File helpers: deleting single files, clearing the app cache directory, copying and moving by
 * streams, reading a cache file as UTF-8 text, and computing or checking MD5 checksums. clearCache
 * walks the cache with deleteRecursively. moveFile builds on copyFile, and checkMd5 compares
 * against computeMd5.
 */
package org.zenvevex.neshan.helper;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
    /**
     * Returns false for null, for a directory, or when the delete fails.
     */
    public static boolean deleteFile(File file) {
        return file != null && file.isFile() && file.delete();
    }

    /**
     * Exceptions from the walk, such as a directory whose listing fails, are caught and printed.
     */
    public static void clearCache(Context context) {
        try {
            deleteRecursively(context.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries named "plugins" in any letter case are skipped at every level, so a directory
     * holding one cannot be removed and reports false. The loop stops at the first child that
     * fails, leaving later siblings in place.
     */
    private static boolean deleteRecursively(File file) {
        if (file != null && file.isDirectory()) {
            for (String child : file.list()) {
                if (!child.equalsIgnoreCase("plugins")) {
                    if (!deleteRecursively(new File(file, child))) {
                        return false;
                    }
                }
            }
            return file.delete();
        } else if (file != null && file.isFile()) {
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * Copies in 1 KB chunks. dst is created or overwritten.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // The nested finally blocks close out and then in even when reading or writing
                // throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * src is deleted only after the copy finishes; if copying throws, src remains. The delete
     * result is ignored.
     */
    public static void moveFile(File src, File dst) throws IOException {
        copyFile(src, dst);
        src.delete();
    }

    /**
     * Returns "" when the file is absent or reading fails. The buffer is sized from available()
     * and filled by one read call.
     */
    public static String readCacheFile(Context context, String name) {
        File awaitingMsgs = new File(context.getCacheDir(), name);
        if (awaitingMsgs.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(awaitingMsgs);
                byte[] bytes = new byte[fis.available()];
                fis.read(bytes);
                fis.close();
                return new String(bytes, "UTF-8");
            } catch(Exception e) {
                e.printStackTrace();
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        // close failures are ignored
                    }
                }
                return "";
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // close failures are ignored
                    }
                }
            }
        } else {
            return "";
        }
    }

    /**
     * Returns false for an empty expected hash or a null file. The comparison ignores case, so
     * uppercase hex matches.
     */
    public static boolean checkMd5(String oldMd5, File file) {
        if (!StringUtils.hasText(oldMd5) || file == null)
            return false;
        String newMd5 = computeMd5(file);

        return StringUtils.hasText(newMd5) && newMd5.equalsIgnoreCase(oldMd5);
    }

    /**
     * Returns null when MD5 is unavailable or the file cannot be opened. A read error is rethrown
     * as RuntimeException.
     */
    public static String computeMd5(File file) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        InputStream is;

        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }
            byte[] md5 = md.digest();
            BigInteger bi = new BigInteger(1, md5);
            // BigInteger drops leading zero digits. "%32s" pads on the left with spaces, which
            // become '0', giving 32 lowercase hex characters: a digest starting 0x0a prints as
            // "0a…", not "a…".
            return String.format("%32s", bi.toString(16)).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
