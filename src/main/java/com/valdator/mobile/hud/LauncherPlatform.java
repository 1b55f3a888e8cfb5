package com.valdator.mobile.hud;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

/**
 * Host platform services for the launcher HUD: runtime permissions, the app
 * settings screen, log sharing and cache clearing. Activity work runs on the
 * UI thread.
 */
public final class LauncherPlatform {

    private static final String TAG = "LauncherPlatform";
    private static final int REQUEST_CODE = 19505;

    private LauncherPlatform() {}

    /** The current host Activity (SDL's context), or null when it is not an Activity. */
    private static Activity activity() {
        // SDL's context may not be an Activity; every public method then does nothing or reports
        // empty or false.
        Context ctx = SDLActivity.getContext();
        return ctx instanceof Activity ? (Activity) ctx : null;
    }

    /**
     * The permissions this launcher wants: mic, plus storage below API 33
     * (and write storage up to API 28), each only when the manifest declares it.
     */
    private static List<String> wanted(Context ctx) {
        List<String> out = new ArrayList<>();
        out.add("android.permission.RECORD_AUDIO");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            out.add("android.permission.READ_EXTERNAL_STORAGE");
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                out.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }
        }
        // Only permissions declared in the manifest are kept. An undeclared one can never be
        // granted, so it would stay in missingPermissions forever.
        List<String> declared = declared(ctx);
        List<String> finalList = new ArrayList<>();
        for (String p : out) {
            if (declared.contains(p)) finalList.add(p);
        }
        return finalList;
    }

    private static List<String> declared(Context ctx) {
        List<String> out = new ArrayList<>();
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) out.add(p);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** Newline-joined list of wanted-but-missing permissions; empty = all granted. */
    public static String missingPermissions() {
        Activity act = activity();
        if (act == null) return "";
        StringBuilder missing = new StringBuilder();
        for (String perm : wanted(act)) {
            if (act.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                // Newline is the separator that requestPermissions splits on.
                if (missing.length() > 0) missing.append('\n');
                missing.append(perm);
            }
        }
        return missing.toString();
    }

    /** Opens the OS runtime-permission dialog for the launcher's missing permissions. */
    public static void requestPermissions() {
        final Activity act = activity();
        if (act == null) return;
        final String missing = missingPermissions();
        if (missing.isEmpty()) return;
        act.runOnUiThread(() -> {
            try {
                act.requestPermissions(missing.split("\n"), REQUEST_CODE);
            } catch (Throwable t) {
                Log.w(TAG, "requestPermissions failed: " + t);
            }
        });
    }

    /**
     * True while the launcher window has lost focus, e.g. behind an OS
     * runtime-permission dialog.
     */
    public static boolean dialogOpen() {
        final Activity act = activity();
        // This is true for any focus loss, not only a permission dialog.
        return act != null && !act.hasWindowFocus();
    }

    /** Opens this app's page in the system settings. */
    public static void openAppSettings() {
        final Activity act = activity();
        if (act == null) return;
        act.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", act.getPackageName(), null));
                act.startActivity(intent);
            } catch (Throwable t) {
                Log.w(TAG, "no app settings screen: " + t);
            }
        });
    }

    private static String logsAuthority(Context ctx) {
        return ctx.getPackageName() + ".logs";
    }

    /**
     * Shares the game log via the chooser (gamelog.txt, plus gamelog.prev.txt
     * when it exists and is not empty). Returns false when there is no log
     * to share.
     */
    public static boolean shareLogs() {
        final Activity act = activity();
        if (act == null) return false;
        File dir = act.getExternalFilesDir(null);
        // Returns null when external storage is unavailable.
        if (dir == null) return false;
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : new String[] { "gamelog.txt", "gamelog.prev.txt" }) {
            File f = new File(dir, name);
            // Missing or zero-length files are skipped, so two URIs are shared only when both logs
            // have content.
            if (!f.isFile() || f.length() <= 0) continue;
            try {
                // The authority must match a FileProvider in the manifest whose paths cover this
                // dir. Otherwise this throws, and that file is skipped.
                uris.add(FileProvider.getUriForFile(act, logsAuthority(act), f));
            } catch (Throwable t) {
                Log.w(TAG, "shareLogs: no uri for " + f + ": " + t);
            }
        }
        if (uris.isEmpty()) return false;
        act.runOnUiThread(() -> {
            try {
                Intent share;
                if (uris.size() == 1) {
                    share = new Intent(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                share.setType("text/plain");
                // The read grant covers URIs in the ClipData, so every URI is added there, not
                // only to EXTRA_STREAM.
                ClipData clip = ClipData.newRawUri("gamelog", uris.get(0));
                for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
                share.setClipData(clip);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(share, null);
                // The chooser carries the grant on to the app the user picks.
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                act.startActivity(chooser);
            } catch (Throwable t) {
                Log.w(TAG, "shareLogs failed: " + t);
            }
        });
        // True means the share was queued on the UI thread. A failure there is only logged.
        return true;
    }

    /** Recursively deletes the children of {@code dir} (the dir itself stays). */
    private static boolean wipeChildren(File dir) {
        // A null or non-directory path counts as nothing left to delete.
        if (dir == null || !dir.isDirectory()) return true;
        File[] kids = dir.listFiles();
        // listFiles returns null on an I/O error, and that also counts as success.
        if (kids == null) return true;
        boolean allDeleted = true;
        for (File kid : kids) {
            // Children go first because File.delete fails on a non-empty directory. The call sits
            // left of && so it runs even after an earlier failure.
            if (kid.isDirectory()) allDeleted = wipeChildren(kid) && allDeleted;
            allDeleted = kid.delete() && allDeleted;
        }
        return allDeleted;
    }

    /**
     * Removes the contents of the app's private cache dir and its external
     * cache dir. Returns whether everything was removed.
     */
    public static boolean clearAppCache() {
        final Context ctx = SDLActivity.getContext();
        if (ctx == null) return false;
        boolean cleared = wipeChildren(ctx.getCacheDir());
        // The call sits left of && so the external cache is still wiped when the private one was
        // not fully cleared.
        cleared = wipeChildren(ctx.getExternalCacheDir()) && cleared;
        Log.i(TAG, "clearAppCache: " + (cleared ? "done" : "some items were not removed"));
        return cleared;
    }
}
