package com.valdator.mobile.hud;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keystore-backed key/value storage.
 *
 * <p>Every value is encrypted with an AES-256-GCM key held inside the Android Keystore.
 * The ciphertext is persisted in the {@code lit_launcher_secure} SharedPreferences file.
 *
 * <p>On top of the AEAD seal the store applies two controls to {@link #get} / {@link #set}:
 *
 * <ol>
 *   <li><b>Device binding.</b> The GCM AAD and an HMAC-SHA-256 signature are bound to
 *       this device's Android ID (with a stable install UUID fallback).</li>
 *   <li><b>Tamper signature.</b> Every record carries an HMAC-SHA-256 over
 *       {@code key | plaintext | android_id}, checked in constant time before the value
 *       is returned. A record that fails the check is purged rather than surfaced.</li>
 * </ol>
 *
 * <p>Writes use {@code commit()} so values are durable before {@link #set} returns.
 */
public final class SecureStore {

    private static final String TAG = "SecureStore";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String AES_ALIAS = "com.valdator.mobile.launcher.aes";
    private static final String MAC_ALIAS = "com.valdator.mobile.launcher.hmac";
    private static final String PREFS = "lit_launcher_secure";
    private static final String AAD_PREFIX = "com.valdator.mobile.launcher|";
    private static final String DEVICE_ID_KEY = "__device_uuid";

    private static Context sContext;

    private SecureStore() {}

    public static synchronized void init(Context c) {
        // The first non-null context wins and later calls are ignored. Keeping the application
        // context avoids holding an activity.
        if (c != null && sContext == null) {
            sContext = c.getApplicationContext();
        }
    }

    /**
     * Context used for SharedPreferences I/O: the one given to {@link #init}, or else the
     * current application obtained reflectively from {@code ActivityThread}.
     */
    private static synchronized Context context() {
        if (sContext != null) return sContext;
        try {
            // If this reflective lookup fails, the context stays null. prefs() then returns null,
            // get() returns null and set() returns false.
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) sContext = app.getApplicationContext();
        } catch (Throwable ignored) {}
        return sContext;
    }

    private static SharedPreferences prefs() {
        Context c = context();
        return c == null ? null : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        return ks;
    }

    /** The device-bound AEAD key; generated inside the Keystore on first use. */
    private static SecretKey aesKey() throws Exception {
        KeyStore ks = keyStore();
        // Once created, the key is reused from the Keystore on every later call instead of being
        // generated again.
        KeyStore.Entry entry = ks.getEntry(AES_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        gen.init(new KeyGenParameterSpec.Builder(AES_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return gen.generateKey();
    }

    /** The Keystore-held HMAC key backing the tamper-detection signature. */
    private static SecretKey macKey() throws Exception {
        KeyStore ks = keyStore();
        KeyStore.Entry entry = ks.getEntry(MAC_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, KEYSTORE);
        gen.init(new KeyGenParameterSpec.Builder(MAC_ALIAS, KeyProperties.PURPOSE_SIGN).build());
        return gen.generateKey();
    }

    /** AAD that binds a record to its key name AND this device's Android ID. */
    private static byte[] aad(String key) {
        // For example, key "token" gives "com.valdator.mobile.launcher|token|" followed by the device
        // ID.
        return (AAD_PREFIX + key + "|" + androidId()).getBytes(StandardCharsets.UTF_8);
    }

    private static String sign(String key, String plaintext) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(macKey());
        byte[] sig = mac.doFinal((key + "|" + plaintext + "|" + androidId())
                .getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(sig, Base64.NO_WRAP);
    }

    /** Decrypt a stored value. Returns null if absent or if it fails integrity/binding. */
    public static synchronized String get(String key) {
        if (key == null || key.isEmpty()) return null;
        SharedPreferences p = prefs();
        if (p == null) return null;
        // The "v." and "s." prefixes keep each value and its signature under separate entries in
        // the same file.
        String ctB64 = p.getString("v." + key, null);
        String sigB64 = p.getString("s." + key, null);
        if (ctB64 == null || sigB64 == null) return null;
        try {
            byte[] all = Base64.decode(ctB64, Base64.NO_WRAP);
            // The layout written by set() is a 12-byte IV followed by the ciphertext and GCM tag,
            // so anything of 12 bytes or fewer is rejected before decrypting.
            if (all.length < 12 + 1) throw new IllegalStateException("short blob");
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is the first 12 bytes of the blob. The tag length of 128 bits must be the one
            // used when encrypting.
            c.init(Cipher.DECRYPT_MODE, aesKey(), new GCMParameterSpec(128, all, 0, 12));
            // The AAD must match the one set() used byte for byte. If the Android ID changes,
            // every stored record fails here and is purged.
            c.updateAAD(aad(key));
            String plaintext = new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
            // Constant-time tamper / re-target check on the recovered plaintext.
            byte[] expected = sign(key, plaintext).getBytes(StandardCharsets.US_ASCII);
            byte[] actual = sigB64.getBytes(StandardCharsets.US_ASCII);
            // This compares the Base64 text of both signatures. MessageDigest.isEqual takes the
            // same time wherever the first differing byte is.
            if (!MessageDigest.isEqual(expected, actual)) {
                throw new SecurityException("signature mismatch");
            }
            return plaintext;
        } catch (Throwable t) {
            // Undecipherable / foreign / tampered — surface as absent, never leak.
            Log.w(TAG, "rejected stored value '" + key + "': " + t);
            // Any failure, including a Keystore or decoding error, drops both entries. apply()
            // writes asynchronously, so null is returned before the removal is on disk.
            p.edit().remove("v." + key).remove("s." + key).apply();
            return null;
        }
    }

    /** Encrypt + persist a value together with its tamper signature; a null value deletes the key. */
    public static synchronized boolean set(String key, String value) {
        if (key == null || key.isEmpty()) return false;
        // A null value deletes the key and reports true, even when no context is available.
        if (value == null) { delete(key); return true; }
        SharedPreferences p = prefs();
        if (p == null) return false;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed because the key requires randomized encryption, so the Keystore
            // chooses it and getIV() reports it.
            c.init(Cipher.ENCRYPT_MODE, aesKey());
            c.updateAAD(aad(key));
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The 12-byte IV length is required because get() splits the blob at a fixed offset of
            // 12.
            if (iv == null || iv.length != 12) throw new IllegalStateException("unexpected GCM iv");
            byte[] all = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(ct, 0, all, iv.length, ct.length);
            // The value and its signature go in one edit, so they are stored together. commit()
            // returns false if the write fails.
            return p.edit()
                    .putString("v." + key, Base64.encodeToString(all, Base64.NO_WRAP))
                    .putString("s." + key, sign(key, value))
                    .commit();
        } catch (Throwable t) {
            Log.e(TAG, "cannot store '" + key + "': " + t);
            return false;
        }
    }

    public static synchronized void delete(String key) {
        SharedPreferences p = prefs();
        // An empty key is not rejected here, unlike in get() and set().
        if (p == null || key == null) return;
        p.edit().remove("v." + key).remove("s." + key).apply();
    }

    /**
     * A stable device identifier: the Android ID when available, else a locally minted
     * install UUID stored in the preferences file.
     */
    public static String androidId() {
        String id = null;
        Context c = context();
        if (c != null) {
            try {
                id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable ignored) {}
        }
        if (id == null || id.isEmpty()) {
            SharedPreferences p = prefs();
            if (p == null) return "";
            id = p.getString(DEVICE_ID_KEY, null);
            if (id == null) {
                // The random UUID has 32 hex digits once dashes are removed, and the first 16 are
                // kept. The ID stays stable only while this preferences file survives.
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                p.edit().putString(DEVICE_ID_KEY, id).apply();
            }
        }
        return id;
    }

    /** A readable device name: manufacturer and model, else the device code name. */
    public static String deviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String name;
        // For example, "Google" and "Pixel 7" give "Google Pixel 7". If the two are equal ignoring
        // case, the name appears only once.
        if (manufacturer.isEmpty()) name = model;
        else if (model.isEmpty() || manufacturer.equalsIgnoreCase(model)) name = manufacturer;
        else name = manufacturer + " " + model;
        if (name.isEmpty()) {
            // This applies only when both manufacturer and model are blank after trimming.
            name = Build.DEVICE == null || Build.DEVICE.trim().isEmpty() ? "Android device" : Build.DEVICE.trim();
        }
        return name;
    }

    /** The app's version name, or an empty string if unavailable. */
    public static String appVersion() {
        Context c = context();
        if (c == null) return "";
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Throwable t) {
            return "";
        }
    }
}
