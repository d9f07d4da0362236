package com.draronex.settings;

import android.content.Context;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The stored profile: {@value #PROFILE_FILE} in the app's files dir, first made from the asset of
 * the same name that the app ships.
 */
public final class ApplicationProfileStorage {

    public static final String PROFILE_FILE = "application_profile.json";

    private ApplicationProfileStorage() {
    }

    /** The stored profile; with {@code createIfMissing}, the shipped one when none is stored. */
    public static ApplicationProfile load(Context context, boolean createIfMissing) {
        File file = new File(context.getFilesDir(), PROFILE_FILE);
        try {
            byte[] json;
            if (file.exists()) {
                json = Files.readAllBytes(file.toPath());
            } else if (createIfMissing) {
                try (InputStream in = context.getAssets().open(PROFILE_FILE)) {
                    json = in.readAllBytes();
                }
            } else {
                return null;
            }
            ApplicationProfile profile = JSON.parseObject(new String(json, StandardCharsets.UTF_8),
                    ApplicationProfile.class, JSONReader.Feature.FieldBased);
            return profile != null ? profile : new ApplicationProfile();
        } catch (IOException e) {
            return createIfMissing ? new ApplicationProfile() : null;
        }
    }

    public static void save(Context context, ApplicationProfile profile) throws IOException {
        Files.write(new File(context.getFilesDir(), PROFILE_FILE).toPath(),
                JSON.toJSONString(profile, JSONWriter.Feature.FieldBased).getBytes(StandardCharsets.UTF_8));
    }
}
