package com.valdator.mobile.hud;

import android.util.Log;

/**
 * The JNI entry points of the native HUD. Callers attach first via
 * {@link #ensureAttached()}.
 */
public final class RevcHudNative {

    private static final String TAG = "FlutterHUD";

    private RevcHudNative() {}

    // ===================================================================
    // native surface
    // ===================================================================

    /** Binds the native HUD surface to {@code hudClass}. */
    private static native void nativeAttach(Class<?> hudClass);

    /** Unbinds the HUD surface. */
    private static native void nativeDetach();

    /** Dispatches one HUD message; returns the native response. */
    static native String nativeInvoke(String type, String json);

    /** Queues a setting change by wire id. */
    static native void nativeQueueSetting(int id, int value);

    /** Queues a setting change by setting key. */
    public static native void nativeQueueSettingByKey(String key, int value);

    /** Queues a pause-menu action. */
    static native void nativeQueuePauseAction(int action);

    /** Asks the engine to persist its current settings. */
    public static native void nativePersistSettings();

    /** Queues a snapshot for the engine to take; it comes back through onSnapshot. */
    static native void nativeQueueSnapshot(int key, int type, int model, int colour1, int colour2,
            float rotX, float rotY, float rotZ, float zoom, int width, int height, boolean cropped);

    /** Sets the input mode: modal or not. */
    static native void nativeSetInputMode(boolean modal);

    /** The native touch layout's version. */
    static native int nativeTouchLayoutVersion();

    /** The texture quality currently in effect. */
    static native int nativeGetTextureQuality();

    /** Sets the native app-foreground flag. */
    private static native void nativeSetAppForeground(boolean foreground);

    // ===================================================================
    // attach state
    // ===================================================================

    /** True once {@link #nativeAttach} has succeeded. */
    private static boolean sAttached;
    /** Set once "not loaded yet" has been logged so it is logged only once. */
    private static boolean sLibraryMissingLogged;

    /**
     * Attaches the native HUD surface once.
     *
     * @return whether the native surface is now attached
     */
    static boolean ensureAttached() {
        // After the first success the native call is never repeated until detach().
        if (sAttached) return true;
        try {
            // This throws UnsatisfiedLinkError while the native method is not yet bound.
            nativeAttach(FlutterHud.class);
            // Set only after success, so a failed attempt is retried on the next call.
            sAttached = true;
            return true;
        } catch (UnsatisfiedLinkError e) {
            // The game library isn't loaded yet; a later call tries again.
            if (!sLibraryMissingLogged) {
                sLibraryMissingLogged = true;
                Log.i(TAG, "game library not loaded yet; HUD messages are dropped until it is");
            }
            return false;
        }
    }

    /** Unbinds the surface and forgets it was attached. */
    static void detach() {
        if (!sAttached) return;
        // Cleared before nativeDetach, so even if that call fails the next ensureAttached attaches
        // again.
        sAttached = false;
        try { nativeDetach(); } catch (UnsatisfiedLinkError ignored) {}
    }

    /** Passes the app-foreground state to native code, if the library is loaded. */
    static void setAppForeground(boolean foreground) {
        // Not gated on sAttached, so it is attempted whether or not the surface is attached.
        try { nativeSetAppForeground(foreground); } catch (UnsatisfiedLinkError ignored) {}
    }
}
