/*
 * Stores Serializable values with Java serialization, one file per key inside a folder named after
 * the cache, under the cache directory. Reads of missing or broken entries answer null.
 */
package com.draronex.diagnostic.fwcom;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** A small file-backed cache: one file per key under the app's cache dir, in a folder per cache name. */
public class ACache {

    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        // Creates the folder up front so that put can open key files in it directly.
        dir.mkdirs();
    }

    public static ACache get(Context context, String name) {
        return new ACache(new File(context.getCacheDir(), name));
    }

    public void put(String key, Serializable value) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)))) {
            out.writeObject(value);
        } catch (Exception e) {
            // A failed write deletes the half-written file, so a later getAsObject answers null
            // instead of reading a truncated stream.
            new File(dir, key).delete();
        }
    }

    public Object getAsObject(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            // Any read or class-resolution error answers null, just as a missing key does.
            return null;
        }
    }

    public boolean remove(String key) {
        return new File(dir, key).delete();
    }
}
