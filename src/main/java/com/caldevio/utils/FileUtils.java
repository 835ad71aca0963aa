package com.caldevio.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.caldevio.KaDaApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers for the app's cache folders: paths, folders, text and Gson files, copy, rename,
 * delete and unzip. Text is read and written as UTF-8.
 */
public class FileUtils {

    private static final String CHARSET = "UTF-8";

    /**
     * Root of all cache folders: the app's external cache folder when external storage is
     * mounted, otherwise the internal cache folder. Returns "" when neither is available.
     */
    public static String getCachePath(Context context) {
        if (context == null) {
            return "";
        }
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir != null ? dir.getAbsolutePath() : "";
    }

    /**
     * Creates the folder with its parents when missing and returns the same path.
     */
    public static String makeDirIfNoExist(String dir) {
        if (!TextUtils.isEmpty(dir)) {
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return dir;
    }

    public static boolean fileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * The whole file as text, or null when it is missing or cannot be read.
     */
    public static String readStringFromFile(String path) {
        if (!fileExist(path)) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            return new String(readAll(in), CHARSET);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Replaces the file with the text, creating the parent folders first.
     */
    public static void saveStringToFile(String content, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        OutputStream out = null;
        try {
            makeParentDir(path);
            out = new FileOutputStream(path);
            if (content != null) {
                out.write(content.getBytes(CHARSET));
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Writes the list as Gson JSON; loadFromFile reads it back.
     */
    public static <T> void saveToFile(List<T> list, String path) {
        saveStringToFile(new Gson().toJson(list), path);
    }

    /**
     * Parses the Gson JSON file as the given type; null when the file is missing, empty or not
     * valid JSON of that type.
     */
    public static <T> T loadFromFile(String path, Type type) {
        String text = readStringFromFile(path);
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            return new Gson().fromJson(text, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> T loadFromFile(String path, TypeToken<T> typeToken) {
        return loadFromFile(path, typeToken.getType());
    }

    /**
     * Parses Gson JSON from the stream (for example a raw resource) and closes it.
     */
    public static <T> T loadFromInputStream(InputStream in, TypeToken<T> typeToken) {
        if (in == null) {
            return null;
        }
        Reader reader = null;
        try {
            reader = new InputStreamReader(in, CHARSET);
            return new Gson().fromJson(reader, typeToken.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(reader);
            closeQuietly(in);
        }
    }

    public static void removeFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * Copies the file's bytes to dst, replacing it; the parent folders of dst are created.
     */
    public static void copyTo(String src, String dst) {
        if (!fileExist(src) || TextUtils.isEmpty(dst)) {
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            makeParentDir(dst);
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            copyStream(in, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Moves the file to the new name, replacing a file already there. Where a rename is not
     * possible (another volume), the file is copied and the source deleted.
     */
    public static void renameFileTo(String from, String to) {
        if (!fileExist(from) || TextUtils.isEmpty(to)) {
            return;
        }
        File src = new File(from);
        File dst = new File(to);
        makeParentDir(to);
        if (dst.exists()) {
            dst.delete();
        }
        if (!src.renameTo(dst)) {
            copyTo(from, to);
            if (dst.exists() && dst.length() == src.length()) {
                src.delete();
            }
        }
    }

    /**
     * Deletes everything inside the folder, keeping the folder itself.
     */
    public static void deleteAllFiles(String dir) {
        deleteFolderFile(dir, false);
    }

    /**
     * Deletes the folder's contents recursively; the folder (or a file given as path) itself is
     * deleted only when deleteThisPath is true.
     */
    public static void deleteFolderFile(String path, boolean deleteThisPath) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        deleteFile(new File(path), deleteThisPath);
    }

    private static void deleteFile(File file, boolean deleteThis) {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child, true);
                }
            }
        }
        if (deleteThis) {
            file.delete();
        }
    }

    /**
     * Unpacks the zip file into outDir, keeping its folder structure.
     */
    public static void UnZipFolder(String zipFile, String outDir) throws Exception {
        UnZipFolder(new FileInputStream(zipFile), outDir);
    }

    /**
     * Unpacks the zip stream into outDir, keeping its folder structure, and closes the stream.
     */
    public static void UnZipFolder(InputStream zip, String outDir) throws Exception {
        makeDirIfNoExist(outDir);
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(zip));
        try {
            String base = new File(outDir).getCanonicalPath();
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(outDir, entry.getName());
                String targetPath = target.getCanonicalPath();
                if (!targetPath.equals(base) && !targetPath.startsWith(base + File.separator)) {
                    throw new IOException("Zip entry outside output folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    OutputStream out = new FileOutputStream(target);
                    try {
                        copyStream(in, out);
                        out.flush();
                    } finally {
                        closeQuietly(out);
                    }
                }
                in.closeEntry();
            }
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Folder of one book's cached files (book.dat, sounds, pages): the same folder as
     * BookService.getBookCachePath, but not created here. "" when there is no books cache.
     */
    public static String getBookCacheDir(int bookId) {
        String booksPath = KaDaApplication.getBooksCachePath();
        if (TextUtils.isEmpty(booksPath)) {
            return "";
        }
        return booksPath + File.separator + bookId;
    }

    private static void makeParentDir(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return out.toByteArray();
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    public static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
