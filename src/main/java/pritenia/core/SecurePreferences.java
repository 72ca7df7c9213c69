/*
 * The constructor derives one AES key by hashing secureKey with SHA-256. put encrypts each value
 * with a fresh random IV and stores the IV and the ciphertext together as Base64. getString and
 * clear both go through decrypt, which turns any unreadable entry into null. toStoredKey gives put
 * and getString the same stored name for a key: either the name itself or an HMAC-SHA256 of it
 * under the same AES key.
 */
package pritenia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps string values in a SharedPreferences file, AES-GCM encrypted with a key derived from
 * secureKey. With encryptKeys the key names are stored as keyed hashes. The file may be shared
 * with plain settings: clear() removes only the entries this key can decrypt.
 */
public class SecurePreferences {

    /**
     * The standard 12-byte GCM nonce. It is also the prefix length that decrypt splits off each
     * stored value.
     */
    private static final int IV_LENGTH = 12;

    private final SharedPreferences preferences;
    private final SecretKeySpec key;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String name, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            // SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of
            // secureKey. A null secureKey throws here.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, String value) throws UnsupportedEncodingException {
        if (value == null) {
            // Removal goes through toStoredKey like the write does, so with encryptKeys the hashed
            // name is the one removed.
            preferences.edit().remove(toStoredKey(key)).apply();
            return;
        }
        byte[] plain = value.getBytes("UTF-8");
        try {
            byte[] iv = new byte[IV_LENGTH];
            // GCM needs a nonce that never repeats under one key, so each put draws a new random
            // IV.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag makes the ciphertext 16 bytes longer than the plain bytes.
            cipher.init(Cipher.ENCRYPT_MODE, this.key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plain);
            // Layout is [IV, 12 bytes][ciphertext and tag]. For example, a 5-byte value gives 12 +
            // 5 + 16 = 33 bytes, which is 44 Base64 characters.
            byte[] stored = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, iv.length);
            System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
            preferences.edit().putString(toStoredKey(key), Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the key is missing or its value does not decrypt with this key.
     */
    public String getString(String key) {
        return decrypt(preferences.getString(toStoredKey(key), null));
    }

    public void clear() {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Only string values that decrypt under this key are removed. Plain settings,
            // non-string entries and values written with another secureKey stay.
            if (entry.getValue() instanceof String && decrypt((String) entry.getValue()) != null) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    private String decrypt(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            // Data no longer than the IV is rejected here. Longer data that is still too short to
            // hold a tag fails in doFinal and is caught below.
            if (bytes.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }

    private String toStoredKey(String name) {
        if (!encryptKeys) {
            return name;
        }
        try {
            // The HMAC is deterministic, so the same name always maps to the same stored key. This
            // is how getString finds what put wrote.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            return Base64.encodeToString(mac.doFinal(name.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
