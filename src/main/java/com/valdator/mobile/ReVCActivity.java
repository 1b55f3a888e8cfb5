package com.valdator.mobile;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdator.mobile.hud.FlutterHud;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.libsdl.app.SDL;
import org.libsdl.app.SDLActivity;

/**
 * reVC on Android: an SDLActivity that loads the native libraries, prepares the
 * game directory and hands it to the engine, and offers a few UI callbacks to
 * the native side.
 */
public class ReVCActivity extends SDLActivity {

    private static final String TAG = "reVC";
    private static ReVCActivity sInstance;

    private static RelativeLayout sLoadingOverlay;
    private static TextView sLoadingTitle;
    private static TextView sLoadingSubtitle;

    private static final String[] MOBILE_UI_ASSETS = {
            "mobileui/ArcadeJoystick_Base.png",
            "mobileui/hud_circle.png",
            "mobileui/hud_analognub.png",
            "mobileui/hud_car.png",
            "mobileui/punch.png",
            "mobileui/sprint.png",
            "mobileui/hud_left.png",
            "mobileui/hud_right.png",
            "mobileui/brake.png",
            "mobileui/accelerate.png",
            "mobileui/enterandexit.png",
    };

    /** PowerManager.OnThermalStatusChangedListener, held as Object; only set on API 29+. */
    private Object mThermalListener;

    @Override
    protected String[] getLibraries() {
        // Load order: C++ runtime first, then OpenAL and SDL2, then the game itself.
        return new String[] { "c++_shared", "openal", "SDL2", "reVC" };
    }

    @Override
    public void loadLibraries() {
        // A missing libopenal.so is not fatal: the engine then runs without audio.
        // Any other library that fails to load is.
        for (String lib : getLibraries()) {
            try {
                SDL.loadLibrary(lib, this);
            } catch (UnsatisfiedLinkError | Exception e) {
                // Only OpenAL is optional. Any other library that fails still aborts loading.
                if ("openal".equals(lib)) {
                    Log.i(TAG, "no libopenal.so for this ABI; the engine is AUDIO_NULL here");
                    continue;
                }
                // Any failure is rethrown as UnsatisfiedLinkError with the original error in the
                // message, so callers see a single error type.
                throw new UnsatisfiedLinkError("could not load lib" + lib + ".so: " + e);
            }
        }
    }

    /**
     * Name of the native entry point SDL calls on its main thread.
     */
    @Override
    protected String getMainFunction() {
        return "LaunchAndroid";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static native callbacks reach the activity only through this field, so it is set
        // first in onCreate.
        sInstance = this;
        // Set before super.onCreate so the window starts out with these settings.
        // Landscape-locked; the user can flip between landscape-left and -right by
        // rotating the device (SCREEN_ORIENTATION_SENSOR_LANDSCAPE).
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Keep the screen on while playing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Let the game render under the camera cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        super.onCreate(savedInstanceState);

        // Directory for the ASTC texture cache, under the app's private cache dir.
        // An existing value in the environment is kept.
        try {
            File astcDir = new File(getCacheDir(), "revc_texastc");
            Os.setenv("REVC_TEXDB_ASTC_DIR", astcDir.getAbsolutePath(), /*overwrite*/ false);
        } catch (Exception e) {
            Log.w(TAG, "REVC_TEXDB_ASTC_DIR: " + e);
        }

        // Resolve and create the game directory, copy the bundled assets into it
        // and hand it to the native side.
        File dir = resolveGameDir();
        // The assets are copied before the path goes to the engine, so the bundled files are
        // already on disk when the engine receives the directory.
        copyBundledAssets(dir.getAbsolutePath());
        Log.i(TAG, "game directory: " + dir.getAbsolutePath());
        try {
            // A missing native binding is only logged, so the activity still opens without the
            // engine.
            nativeSetGameFiles(dir.getAbsolutePath());
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "native libraries did not load", e);
        }

        // Only logged here; the missing cache is fetched later.
        if (!hasGameData(dir)) {
            Log.i(TAG, "no game cache in " + dir.getAbsolutePath() + " yet; it will be downloaded");
        }
        goImmersive();

        // Forward thermal status changes to the engine.
        registerThermalListener();

        // Best-effort: not every device supports this call.
        try {
            getWindow().setSustainedPerformanceMode(false);
        } catch (Throwable ignored) {
        }

        // Hidden loading overlay above the SDL surface, driven from native code.
        createNativeLoadingOverlay();

        // Flutter HUD on top of the game surface; the game runs on without it.
        try {
            ViewGroup host = (ViewGroup) SDLActivity.getContentView();
            // With no content view, the HUD is skipped.
            if (host != null) FlutterHud.attach(this, host);
        } catch (Throwable t) {
            Log.w(TAG, "Flutter HUD did not attach", t);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the activity is torn down, so no callback arrives into a
        // destroyed activity.
        unregisterThermalListener();
        super.onDestroy();
    }

    /** Passes memory pressure on to the engine and the HUD. */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            // Ignored when the native library is not bound.
            nativeTrimMemory(level);
        } catch (UnsatisfiedLinkError ignored) {
        }
        FlutterHud.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            // The same fixed level goes to both the engine and the HUD. A missing native binding
            // is ignored.
            nativeTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        } catch (UnsatisfiedLinkError ignored) {
        }
        FlutterHud.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    }

    /**
     * Watches PowerManager thermal status and forwards each change to the engine.
     * API 29+ only.
     */
    private void registerThermalListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            PowerManager.OnThermalStatusChangedListener listener = status -> {
                Log.i(TAG, "thermal status " + status);
                try {
                    nativeSetThermalStatus(status);
                } catch (UnsatisfiedLinkError ignored) {
                }
            };
            // The main executor delivers status changes on the UI thread.
            pm.addThermalStatusListener(getMainExecutor(), listener);
            // The listener is stored only after it was added, so unregister never removes one that
            // was never registered.
            mThermalListener = listener;
        } catch (Throwable t) {
            Log.w(TAG, "no thermal status listener", t);
        }
    }

    private void unregisterThermalListener() {
        // Nothing to remove on older APIs or when registration failed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || mThermalListener == null) return;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) pm.removeThermalStatusListener(
                    (PowerManager.OnThermalStatusChangedListener) mThermalListener);
        } catch (Throwable ignored) {
        }
        // The field is cleared even if removal threw, so a second call does nothing.
        mThermalListener = null;
    }

    /**
     * Asks the window for a refresh rate of {@code fps}. Among the display modes with
     * the current resolution, picks the lowest refresh rate that is at least
     * {@code fps} (allowing 0.5 Hz of rounding); without one, the default mode is used.
     */
    public static void setPreferredFrameRate(final int fps) {
        final ReVCActivity activity = sInstance;
        // A non-positive fps, or a call made before onCreate has set sInstance, does nothing.
        if (activity == null || fps <= 0) return;
        // The window attributes are changed on the UI thread because this static method can be
        // called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    lp.preferredRefreshRate = fps;
                    // Pick a mode.
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    // Starting at Float.MAX_VALUE lets the first qualifying mode win. Each later
                    // mode replaces it only with a strictly lower rate, so on a tie the first one
                    // listed stays.
                    float bestRate = Float.MAX_VALUE;
                    Display.Mode best = null;
                    Display.Mode current = display.getMode();
                    for (Display.Mode m : display.getSupportedModes()) {
                        // Only modes with the current physical resolution are considered, so a
                        // frame-rate change never changes the resolution.
                        if (m.getPhysicalWidth() != current.getPhysicalWidth()
                                || m.getPhysicalHeight() != current.getPhysicalHeight()) continue;
                        float r = m.getRefreshRate();
                        // The 0.5 Hz slack keeps modes that report a rounded rate just below the
                        // cap. For fps 60, a 59.94 Hz mode passes (59.94 + 0.5 = 60.44) and a 48
                        // Hz mode is skipped.
                        if (r + 0.5f < fps) continue; // can't satisfy the cap
                        if (best == null || r < bestRate) {
                            best = m;
                            bestRate = r;
                        }
                    }
                    // Mode id 0 means no preference, so with no qualifying mode the system chooses
                    // the mode.
                    lp.preferredDisplayModeId = (best != null) ? best.getModeId() : 0;
                    Log.i(TAG, "frame rate " + fps + " -> display mode "
                            + (best != null ? (best.getRefreshRate() + " Hz") : "default"));
                    activity.getWindow().setAttributes(lp);
                } catch (Throwable t) {
                    Log.w(TAG, "setPreferredFrameRate failed", t);
                }
            }
        });
    }

    // ---- System UI ------------------------------------------------------

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system bars can come back while focus is elsewhere, for example behind a dialog, so
        // immersive mode is applied again when focus returns.
        if (hasFocus) goImmersive();
    }

    private void goImmersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    // ---- Storage --------------------------------------------------------

    /**
     * Returns the directory the engine will read game data/models/save from.
     *
     * Prefers the app's external files dir and falls back to internal storage
     * when there is none.
     */
    private File resolveGameDir() {
        File dir = getExternalFilesDir(null);
        if (dir == null) dir = getFilesDir();
        // A failure here is only logged, and the directory is returned anyway.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "could not create " + dir.getAbsolutePath());
        }
        // Make sure the subdirs the engine writes to exist.
        new File(dir, "userfiles").mkdirs();
        new File(dir, "save").mkdirs();
        return dir;
    }

    /**
     * True when any of the known game data files is present in {@code dir}.
     */
    public static boolean hasGameData(File dir) {
        // Any one of these files counts as game data. The DAT file is checked in both cases
        // because file names can be case-sensitive on disk.
        return new File(dir, "models/gta3.img").exists()
                || new File(dir, "texdb/gta3.img").exists()
                || new File(dir, "data/gta_vc.dat").exists()
                || new File(dir, "DATA/GTA_VC.DAT").exists();
    }

    /**
     * Copies the bundled assets into the game directory. Files that already exist
     * there with content are left alone, so the player's own copies win.
     */
    private void copyBundledAssets(String gameDir) {
        // Touch-UI button graphics.
        for (String relPath : MOBILE_UI_ASSETS) {
            copyAssetFile(relPath, new File(gameDir, relPath));
        }
        // Bundled game files, mirrored into the game directory root.
        copyAssetTree("gamefiles", new File(gameDir));
    }

    /** Recursively copy an asset folder to disk: files -> files, subdirs -> subdirs.
     *  An asset path with no children is treated as a file. */
    private void copyAssetTree(String relRoot, File destRoot) {
        String[] children;
        try {
            children = getAssets().list(relRoot);
        } catch (IOException e) {
            Log.w(TAG, "could not list assets in " + relRoot, e);
            return;
        }
        // A missing or empty asset folder copies nothing and does not create the destination
        // directory.
        if (children == null || children.length == 0) return;
        if (!destRoot.exists() && !destRoot.mkdirs()) {
            Log.w(TAG, "could not create " + destRoot.getAbsolutePath());
            return;
        }
        for (String child : children) {
            // Asset paths always use "/" as the separator, whatever the platform's file separator
            // is.
            String relChild = relRoot + "/" + child;
            String[] grand = null;
            // A child whose listing fails or is empty is copied as a file.
            try { grand = getAssets().list(relChild); } catch (IOException ignored) { /* a file */ }
            if (grand != null && grand.length > 0) {
                copyAssetTree(relChild, new File(destRoot, child));
            } else {
                copyAssetFile(relChild, new File(destRoot, child));
            }
        }
    }

    private void copyAssetFile(String srcRel, File dst) {
        // A file that already exists with content is never overwritten. A zero-length file is
        // treated as missing and copied again.
        if (dst.exists() && dst.length() > 0) return;
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.w(TAG, "could not create " + parent.getAbsolutePath());
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getAssets().open(srcRel);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Log.w(TAG, "could not copy " + srcRel, e);
            // A part-written file would pass the length check above on every later start.
            closeQuietly(out);
            if (out != null) dst.delete();
        } finally {
            // Both streams are closed whether the copy succeeded or not. Errors on close are
            // ignored.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (IOException ignored) {}
    }

    // ---- Loading overlay and native callbacks ---------------------------

    private void createNativeLoadingOverlay() {
        RelativeLayout overlay = new RelativeLayout(this);
        overlay.setVisibility(View.GONE);
        overlay.setClickable(false);
        overlay.setBackgroundColor(0xF20F141A);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding is in raw pixels, not dp, so its physical size depends on screen density.
        content.setPadding(48, 40, 48, 40);
        RelativeLayout.LayoutParams contentParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        content.setLayoutParams(contentParams);

        TextView title = new TextView(this);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        title.setText("");

        TextView subtitle = new TextView(this);
        subtitle.setTextColor(0xCCFFFFFF);
        subtitle.setTextSize(14);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, 12, 0, 0);
        subtitle.setText("");

        content.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(subtitle, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        overlay.addView(content);
        ViewGroup host = (ViewGroup) getContentView();
        // With no content view, the overlay is never attached and the statics stay null, so
        // setNativeLoadingOverlay becomes a no-op.
        if (host == null) return;
        host.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The statics are assigned only once the overlay is in the view tree.
        sLoadingOverlay = overlay;
        sLoadingTitle = title;
        sLoadingSubtitle = subtitle;
    }

    public static void setNativeLoadingOverlay(final String title,
                                               final String subtitle,
                                               final boolean visible) {
        final ReVCActivity activity = sInstance;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The request is dropped if the overlay was never created.
                if (sLoadingOverlay == null) return;
                // A null title or subtitle is shown as empty text.
                if (sLoadingTitle != null) sLoadingTitle.setText(title != null ? title : "");
                if (sLoadingSubtitle != null) {
                    sLoadingSubtitle.setText(subtitle != null ? subtitle : "");
                }
                sLoadingOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** Open the native settings activity. */
    public static void openSettingsFromNative() {
        final ReVCActivity activity = sInstance;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, SettingsActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /** Shows a dialog telling the user where to put the game files. */
    public static void showAssetsMissingAlert(final String path) {
        final ReVCActivity activity = sInstance;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog cannot be dismissed by back or by tapping outside. Only the button
                // closes it.
                new AlertDialog.Builder(activity)
                    .setTitle("Game files needed")
                    .setMessage("Copy the game cache into\n\n" + path +
                                "\n\nso that data/, models/ and texdb/ sit directly inside it.")
                    .setPositiveButton("Understood", null)
                    .setCancelable(false)
                    .show();
            }
        });
    }

    public static native void nativeSetGameFiles(String path);
    public static native void nativeSetThermalStatus(int status);
    public static native void nativeTrimMemory(int level);

}
