/*
 * Checks LauncherPlatform's calls on the running activity through Robolectric shadows: asking for
 * the record-audio permission and opening the app's settings page, sharing the game logs through a
 * content provider, and emptying both cache directories. Calls that act on the activity are
 * followed by idle() before the intents or requests they made are read.
 */
package com.valdator.mobile.hud;

import static com.valdator.mobile.hud.AppHarness.gameDir;
import static com.valdator.mobile.hud.AppHarness.idle;
import static com.valdator.mobile.hud.AppHarness.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.valdator.mobile.ReVCActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherPlatformTest {

    @After
    public void detach() {
        FlutterHud.detach();
    }

    @Test
    public void permissionsAreAskedUntilGrantedAndAppSettingsOpen() {
        ReVCActivity activity = start().get();
        // missingPermissions names the permission still missing; after the grant below it names
        // none.
        assertEquals(Manifest.permission.RECORD_AUDIO, LauncherPlatform.missingPermissions());
        LauncherPlatform.requestPermissions();
        idle();
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("", LauncherPlatform.missingPermissions());

        LauncherPlatform.openAppSettings();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's own package through a package: URI.
        assertEquals(Uri.parse("package:com.valdator.mobile"), settings.getData());
    }

    @Test
    public void logsAreSharedThroughTheFileProvider() throws Exception {
        ReVCActivity activity = start().get();
        File log = new File(gameDir(), "gamelog.txt"), prev = new File(gameDir(), "gamelog.prev.txt");
        // The current log is deleted first, so the call must report failure.
        log.delete();
        assertFalse(LauncherPlatform.shareLogs());

        Files.write(log.toPath(), "now".getBytes());
        Files.write(prev.toPath(), "before".getBytes());
        // Both the current and previous logs are shared, each as a content URI under the logs
        // authority instead of a file path.
        assertTrue(LauncherPlatform.shareLogs());
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            assertEquals("com.valdator.mobile.logs", uri.getAuthority());
        }
        assertEquals(2, share.getClipData().getItemCount());
        // AND-ing the two flag sets keeps the read-grant bit only if both the chooser and the
        // inner share intent carry it.
        assertTrue((share.getFlags() & chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void clearAppCacheEmptiesBothCacheDirs() throws Exception {
        ReVCActivity activity = start().get();
        // A nested file in each cache makes the clear remove subdirectories, not just top-level
        // files.
        for (File dir : new File[] { activity.getCacheDir(), activity.getExternalCacheDir() }) {
            new File(dir, "shaders/a").mkdirs();
            Files.write(new File(dir, "shaders/a/b.bin").toPath(), new byte[] { 1 });
        }
        assertTrue(LauncherPlatform.clearAppCache());
        // The cache directories themselves remain, empty.
        for (File dir : new File[] { activity.getCacheDir(), activity.getExternalCacheDir() }) {
            assertTrue(dir.isDirectory());
            assertEquals(0, dir.listFiles().length);
        }
    }
}
