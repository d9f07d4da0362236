/*
 * Encrypts text for the cloud with DES and a shared key that comes from a system property or a
 * bundled properties file. Any failure yields null instead of an exception, so callers must check
 * for null.
 */
package com.draronex.dcloud;

import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encryption of parameters that the cloud takes encrypted: DES/CBC/PKCS5Padding, the key's 8 bytes
 * also the IV, Base64. The key is the system property {@value #DES_KEY_PROPERTY}, else the shipped
 * resource {@value #DES_KEY_RESOURCE}, which the cloud shares.
 */
public class RemoteServiceProxy {
    private static final String TAG = "RemoteServiceProxy";
    public static final String DES_KEY_PROPERTY = "draronex.des.key";
    public static final String DES_KEY_RESOURCE = "/com/draronex/dcloud/remote_service.properties";

    /**
     * Returns the Base64 ciphertext, or null on any failure, including a key that is missing or
     * too short.
     */
    public static String desEncrypt(String text) {
        try {
            // DESKeySpec and the IV each need at least 8 key bytes; a shorter key throws and the
            // method returns null.
            byte[] key = getDesKey().getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(key, 0, 8));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Log.w(TAG, "encrypt failed: " + e);
            return null;
        }
    }

    /**
     * The property wins only when set and non-empty; otherwise the resource is read on every call.
     */
    private static String getDesKey() throws Exception {
        String key = System.getProperty(DES_KEY_PROPERTY);
        if (key != null && !key.isEmpty()) {
            return key;
        }
        Properties properties = new Properties();
        // If the resource is absent, the stream is null and load throws, which desEncrypt turns
        // into null.
        try (InputStream in = RemoteServiceProxy.class.getResourceAsStream(DES_KEY_RESOURCE)) {
            properties.load(in);
        }
        // A missing des.key entry returns null, which fails in desEncrypt and gives null.
        return properties.getProperty("des.key");
    }
}
