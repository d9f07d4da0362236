package com.draronex.diagnostic.fwcom.io;

import android.content.res.AssetManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** File helpers; each member stands on its own. */
public final class FileUtils {

    private FileUtils() {
    }

    /** Creates the directory and its parents when missing; true when it exists afterwards. */
    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Copies the asset to destDir + destName (destName may begin with '/'). */
    public static boolean copyAssetsFile(AssetManager assets, String assetName, String destDir, String destName) {
        File dest = new File(destDir + (destName.startsWith("/") || destDir.endsWith("/") ? "" : "/") + destName);
        dest.getParentFile().mkdirs();
        try (InputStream in = assets.open(assetName); OutputStream out = new FileOutputStream(dest)) {
            in.transferTo(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The whole file as text, or null when it cannot be read. */
    public static String readAllText(File file, String charset) {
        try {
            return new String(Files.readAllBytes(file.toPath()), Charset.forName(charset));
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes (or appends) the text, creating the parent directories. */
    public static boolean writeFile(String path, String content, boolean append, String charset) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(content.getBytes(Charset.forName(charset)));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies src over dest, creating dest's parent directories. */
    public static boolean copyFile(String src, String dest) {
        File to = new File(dest);
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        try {
            Files.copy(new File(src).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes the file; true when it is gone afterwards. */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /** Creates the file and its folders when missing; true when it exists afterwards. */
    public static boolean createFile(File file) {
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static void closeCloseableObjectSecurity(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing left to do with a stream that fails to close
        }
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    /** Deletes the folder with all it holds; true when it is gone afterwards. */
    public static boolean deleteDirectory(String path) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child.getPath());
                } else {
                    child.delete();
                }
            }
        }
        return !dir.exists() || dir.delete();
    }
}
