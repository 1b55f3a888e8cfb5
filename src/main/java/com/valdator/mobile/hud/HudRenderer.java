/*
 * Keeps a pending-start flag in its own preferences file. shellArgs reads the flag and then sets
 * it, and markStable clears it, so the flag is left set only by a start that ended before
 * markStable. Emulators always get software rendering; elsewhere a leftover flag turns Impeller
 * off, and otherwise no args keep the engine's default renderer.
 */
package com.valdator.mobile.hud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

/**
 * Chooses the Flutter HUD's renderer and remembers whether it held: a start that never reached
 * {@link #markStable} makes the next start fall back to the renderer without Impeller.
 */
final class HudRenderer {

    private static final String TAG = "FlutterHUD";
    private static final String PREFS = "revc.hud.renderer";
    private static final String START_PENDING_KEY = "revc.hud.startPending";

    private HudRenderer() {}

    /** The shell args for the HUD engine; records first that a start is pending. */
    static String[] shellArgs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean lastStartFailed = prefs.getBoolean(START_PENDING_KEY, false);
        // commit(), not apply(): a crash right after this must not lose the record.
        prefs.edit().putBoolean(START_PENDING_KEY, true).commit();
        // The flag is set before this return too, so on an emulator it is recorded but never
        // changes the args.
        if (isEmulator()) return new String[] { "--enable-software-rendering" };
        // For example, start one sets the flag and crashes; start two reads true, runs without
        // Impeller and sets the flag again, and it stays set until markStable clears it.
        if (lastStartFailed) {
            Log.w(TAG, "the last HUD start was never marked stable: Impeller off");
            return new String[] { "--enable-impeller=false" };
        }
        return new String[0];
    }

    /** The HUD has held: the next start keeps the default renderer. */
    static void markStable(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(START_PENDING_KEY).commit();
    }

    static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || "goldfish".equals(Build.HARDWARE)
                || "ranchu".equals(Build.HARDWARE)
                || Build.PRODUCT.contains("sdk");
    }
}
