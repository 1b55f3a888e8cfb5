/*
 * Stores and reads values through SecureStore, then edits its preferences file directly to show
 * that a record, a value under v. with a signature under s., is refused and removed when moved to
 * another key or when its signature changes. The AndroidKeyStore provider is installed first so
 * the store can make and find its keys.
 */
package com.valdator.mobile.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidkeystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** SecureStore keeps the first application's context, so the store's cases share one test. */
@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {

    @Test
    public void valuesComeBackAndTamperedOrForeignRecordsArePurged() {
        AndroidKeyStoreProvider.install();
        SharedPreferences file = RuntimeEnvironment.getApplication()
                .getSharedPreferences("lit_launcher_secure", Context.MODE_PRIVATE);

        assertTrue(SecureStore.set("token", "s3cret"));
        assertEquals("s3cret", SecureStore.get("token"));
        assertFalse(file.getString("v.token", "").contains("s3cret"));

        // a value copied under another key
        file.edit().putString("v.copy", file.getString("v.token", null))
                .putString("s.copy", file.getString("s.token", null)).commit();
        assertNull(SecureStore.get("copy"));
        assertFalse(file.contains("v.copy") || file.contains("s.copy"));

        // a changed signature
        file.edit().putString("s.token", "AAAA" + file.getString("s.token", "").substring(4)).commit();
        assertNull(SecureStore.get("token"));
        assertFalse(file.contains("v.token"));

        assertTrue(SecureStore.set("name", "Tom"));
        // Setting null deletes both the value and its signature.
        assertTrue(SecureStore.set("name", null));
        assertNull(SecureStore.get("name"));
        assertFalse(file.contains("v.name") || file.contains("s.name"));

        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 7");
        // The device name joins manufacturer and model with a space.
        assertEquals("Google Pixel 7", SecureStore.deviceName());
        assertEquals("1.0", SecureStore.appVersion());
    }
}
