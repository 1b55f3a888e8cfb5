/*
 * Runs a Flutter-drawn HUD as a transparent overlay above an SDL game view and bridges it both
 * ways over one method channel. attach builds a texture-backed FlutterView inside a passthrough
 * container on the host view, using an engine that warmUp creates once and keeps in the engine
 * cache; detach removes the views and the channel but only pauses that engine. Calls from Dart
 * land in HANDLER, which answers input, settings, snapshot, cutout and battery requests itself and
 * forwards any other method to native code as JSON. Native events enter through the static on*
 * methods, which post to the main thread and are dropped while no channel exists, except server
 * dialogs, which wait for the next attach.
 */
package com.valdator.mobile.hud;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import io.flutter.FlutterInjector;
import io.flutter.embedding.android.FlutterTextureView;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated.
 */
public final class FlutterHud {

    /**
     * Key under which warmUp stores and looks up the single engine in FlutterEngineCache, so every
     * attach after the first reuses the same running Dart isolate.
     */
    public static final String ENGINE_ID = "reVC_HUD";
    /**
     * Name of the MethodChannel created on every attach; the Dart side has to listen on the same
     * name for any call in either direction to arrive.
     */
    private static final String CHANNEL = "revc_hud";
    private static final String TAG = "FlutterHUD";

    /**
     * Every hop to the UI thread goes through this handler: attach, detach and sendCutout re-post
     * themselves with it, and the native callbacks post their work with it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set by attach from warmUp and never cleared by detach, so lifecycle callbacks can still
     * pause or resume the cached engine after the views are gone.
     */
    private static FlutterEngine sEngine;
    /**
     * Non-null only between attach and detach; returnFocusToGame and the keyboard watcher read it
     * to find out whether Flutter holds focus.
     */
    private static FlutterView sFlutterView;
    /**
     * A null channel means no Dart peer is attached; almost every outgoing event checks it on the
     * main thread and silently drops its data when it is null.
     */
    private static MethodChannel sChannel;
    /**
     * Remembered so ensureStarted can attach again and returnFocusToGame can search its children
     * for the game surface; detach sets it back to null.
     */
    private static ViewGroup sHost;
    /**
     * Non-null exactly while the HUD is attached; attach returns early on it so the overlay is
     * never added twice, and delayed tasks check it before acting.
     */
    private static HudPassthroughLayout sContainer;
    /**
     * Identity-compared in the lifecycle callbacks to ignore events of other activities; also the
     * source of the context used for settings, battery, vibration and browsing.
     */
    private static Activity sActivity;
    /**
     * Registered at most once per process; this class never unregisters it, so it keeps following
     * whichever activity sActivity points at.
     */
    private static Application.ActivityLifecycleCallbacks sLifecycle;

    // a serverDialog that arrived while no channel was attached; sent on the next attach
    private static Map<String, Object> sPendingDialog;

    // the last system keyboard state seen by the insets listener
    private static boolean sImeVisible;

    /**
     * Static-only holder; no instances are ever made.
     */
    private FlutterHud() {
    }

    /**
     * Delegates to HudRenderer; warmUp passes the result to the FlutterEngine constructor as shell
     * arguments, so it only matters when the engine is first created.
     */
    static String[] rendererArgs(Context context) {
        return HudRenderer.shellArgs(context);
    }

    /**
     * Delegates the emulator check to HudRenderer.
     */
    static boolean isEmulator() {
        return HudRenderer.isEmulator();
    }

    /**
     * Reads a system property through reflection on the hidden SystemProperties class; any
     * failure, including a missing class or method, yields the empty string, and a non-null value
     * is trimmed.
     */
    private static String systemProperty(String key) {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            Object value = props.getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : value.toString().trim();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Returns the cached engine when one exists; otherwise builds one with the renderer arguments,
     * starts the default Dart entrypoint and caches it, so later calls ignore new arguments and
     * reuse the same isolate.
     */
    public static FlutterEngine warmUp(Context context) {
        FlutterEngine existing = FlutterEngineCache.getInstance().get(ENGINE_ID);
        if (existing != null) {
            return existing;
        }
        String[] args = rendererArgs(context);
        // The application context keeps the long-lived cached engine from holding on to an
        // activity that may be destroyed and replaced.
        FlutterEngine engine = new FlutterEngine(context.getApplicationContext(), args);
        engine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        FlutterEngineCache.getInstance().put(ENGINE_ID, engine);
        return engine;
    }

    public static void attach(final Activity activity, final ViewGroup host) {
        // Off the main thread the whole call is re-posted, because view creation and addView must
        // run on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(new Runnable() {
                public void run() {
                    attach(activity, host);
                }
            });
            return;
        }
        // Nothing is recorded for a null activity or host, so sActivity and sHost keep their
        // earlier values.
        if (activity == null || host == null) {
            Log.e(TAG, "attach called with no activity or no host view");
            return;
        }
        // These references are refreshed before the attached check, so a repeated call while
        // attached only updates them and builds nothing new.
        sActivity = activity;
        sHost = host;
        if (sContainer != null) {
            return;
        }

        // a cover over the host until the HUD has drawn its first screen
        showPreFlutterCover();

        // On a second attach this returns the cached engine, so Dart state survives a detach and
        // reattach.
        sEngine = warmUp(activity);

        // A non-opaque texture view plus transparent backgrounds lets the game view beneath show
        // through wherever the HUD draws nothing.
        FlutterTextureView textureView = new FlutterTextureView(activity);
        textureView.setOpaque(false);
        sFlutterView = new FlutterView(activity, textureView);
        sFlutterView.setBackgroundColor(Color.TRANSPARENT);
        // Focusable so Flutter text fields can take the keyboard; returnFocusToGame later hands
        // focus back to the SDL surface.
        sFlutterView.setFocusable(true);
        sFlutterView.setFocusableInTouchMode(true);

        // The container is what HANDLER and the native callbacks update with touch regions, modal
        // mode and on-screen flags.
        sContainer = new HudPassthroughLayout(activity);
        sContainer.setBackgroundColor(Color.TRANSPARENT);
        sContainer.addView(sFlutterView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // addView appends, so the container sits above every existing child of the host, including
        // the cover added just before; while the cover is up it shows through the HUD's
        // transparent areas.
        host.addView(sContainer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The insets listener goes on the container before the engine is attached, so the first
        // inset pass already re-sends the cutout.
        installImeWatcher(sContainer);

        sFlutterView.attachToFlutterEngine(sEngine);
        // The engine is moved to resumed so Dart renders frames into the new view.
        sEngine.getLifecycleChannel().appIsResumed();

        // A fresh channel is built on every attach because detach discards the previous one; the
        // handler has to be set before any queued traffic is sent.
        sChannel = new MethodChannel(sEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
        sChannel.setMethodCallHandler(HANDLER);

        // A dialog kept while detached is cleared before it is sent, so it goes out once and
        // cannot be replayed by a later attach.
        if (sPendingDialog != null) {
            Map<String, Object> pending = sPendingDialog;
            sPendingDialog = null;
            sChannel.invokeMethod("serverDialog", pending);
        }

        installLifecycleWatcher(activity);

        // native side of the HUD bridge
        RevcHudNative.ensureAttached();

        // The app is assumed to be in the foreground at attach; from then on the lifecycle
        // callbacks keep the native flag up to date.
        RevcHudNative.setAppForeground(true);

        // the renderer is marked stable once the HUD has stayed attached for 20 s
        final Context appCtx = activity.getApplicationContext();
        // The check runs only when the timer fires, so any attached container at that moment
        // counts, not necessarily the one that started the timer.
        MAIN.postDelayed(new Runnable() {
            public void run() {
                if (sContainer != null) HudRenderer.markStable(appCtx);
            }
        }, 20_000L);

        // the cutout is sent once the container has been laid out
        sContainer.post(new Runnable() {
            // Posting to the container waits until it has been laid out; before that the root view
            // has zero size and cutoutArgs would return null.
            public void run() {
                sendCutout(true);
            }
        });

        Log.i(TAG, "Initialized successfully on main thread!");
    }

    /**
     * Undoes attach in reverse, but the engine stays in the cache and is only paused, so the next
     * attach is quick and keeps Dart state.
     */
    public static void detach() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(new Runnable() {
                public void run() {
                    detach();
                }
            });
            return;
        }
        // Native code is detached first so it stops issuing events before the channel disappears.
        RevcHudNative.detach();

        // Clearing the handler stops further Dart calls from reaching HANDLER; with sChannel null,
        // outgoing events are dropped except server dialogs, which are kept.
        if (sChannel != null) {
            sChannel.setMethodCallHandler(null);
            sChannel = null;
        }
        // the cutout is measured and sent again on the next attach
        sCutoutSent = null;
        if (sFlutterView != null) {
            sFlutterView.detachFromFlutterEngine();
            sFlutterView = null;
        }
        // The container is removed from whatever parent it actually has, which is normally sHost.
        if (sContainer != null && sContainer.getParent() instanceof ViewGroup) {
            ((ViewGroup) sContainer.getParent()).removeView(sContainer);
        }
        sContainer = null;
        // Any cover still shown is removed too, since it sits in the host that is being left.
        removePreFlutterCover();
        // the engine stays in the cache; only its lifecycle is paused
        if (sEngine != null) {
            sEngine.getLifecycleChannel().appIsPaused();
        }
        // With both references cleared, ensureStarted falls back to the SDL activity and its
        // content view.
        sHost = null;
        sActivity = null;
    }

    /**
     * Always posts, even on the main thread; when attached it only re-runs the native attach,
     * otherwise it attaches to the remembered activity and host or, if these are gone, to the SDL
     * activity's content view.
     */
    static void ensureStarted() {
        MAIN.post(new Runnable() {
            public void run() {
                if (sContainer != null) {
                    RevcHudNative.ensureAttached();
                    return;
                }
                Activity activity = sActivity;
                ViewGroup host = sHost;
                if (activity == null || host == null) {
                    // The fallback is used only when the SDL context is an Activity and its
                    // content view is a ViewGroup; otherwise nothing is attached.
                    Object ctx = SDLActivity.getContext();
                    View content = SDLActivity.getContentView();
                    if (ctx instanceof Activity && content instanceof ViewGroup) {
                        activity = (Activity) ctx;
                        host = (ViewGroup) content;
                    }
                }
                if (activity != null && host != null) attach(activity, host);
            }
        });
    }

    private static void installLifecycleWatcher(final Activity activity) {
        // Registration happens once; later attaches rely on the a == sActivity checks to follow
        // the current activity.
        if (sLifecycle != null) return;
        Application app = activity.getApplication();
        // Without an Application there is no watcher, so foreground state and engine lifecycle are
        // not updated automatically.
        if (app == null) return;
        sLifecycle = new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}

            // Resume marks the app foreground and resumes the engine, mirroring the pause path
            // below.
            public void onActivityResumed(Activity a) {
                if (a == sActivity) RevcHudNative.setAppForeground(true);
                if (a == sActivity && sEngine != null) {
                    sEngine.getLifecycleChannel().appIsResumed();
                }
            }

            // Pause puts the engine into inactive, and only a later stop moves it to paused.
            public void onActivityPaused(Activity a) {
                if (a == sActivity) RevcHudNative.setAppForeground(false);
                if (a == sActivity && sEngine != null) {
                    sEngine.getLifecycleChannel().appIsInactive();
                }
            }

            public void onActivityStopped(Activity a) {
                if (a == sActivity && sEngine != null) {
                    sEngine.getLifecycleChannel().appIsPaused();
                }
            }

            public void onActivitySaveInstanceState(Activity a, Bundle b) {}

            // Destroying the HUD's activity detaches everything, so no view of a dead activity
            // stays attached to the engine.
            public void onActivityDestroyed(Activity a) {
                if (a == sActivity) detach();
            }
        };
        app.registerActivityLifecycleCallbacks(sLifecycle);
    }

    // every inset change re-sends the cutout; from API 30 system keyboard changes are
    // logged and focus goes back to the game once the keyboard is hidden
    private static void installImeWatcher(final HudPassthroughLayout container) {
        // Below API 28 no listener is installed, so inset changes neither re-send the cutout nor
        // track the keyboard.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        container.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Posted so the cutout is measured after this insets pass finishes; not forced, so
                // Dart hears only changed values.
                MAIN.post(new Runnable() { public void run() { sendCutout(false); } });
                // On API 28 and 29 only the cutout is handled; the keyboard query needs
                // WindowInsets.Type, which exists from API 30.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return v.onApplyWindowInsets(insets);

                boolean visible = insets.isVisible(WindowInsets.Type.ime());
                // Only transitions are handled, so repeated inset passes with the same keyboard
                // state neither log nor move focus.
                if (visible != sImeVisible) {
                    sImeVisible = visible;
                    FlutterView fv = sFlutterView;
                    Log.i(TAG, "system keyboard " + (visible ? "shown" : "hidden")
                            + ", height " + insets.getInsets(WindowInsets.Type.ime()).bottom
                            + ", flutter focused " + (fv != null && fv.hasFocus()));

                    // a hide may be followed by a show in the same pass: focus goes back
                    // only if the keyboard is still hidden afterwards
                    if (!visible) {
                        // The posted check reads sImeVisible again, so a show arriving in the same
                        // pass cancels this focus return.
                        MAIN.post(new Runnable() { public void run() {
                            if (!sImeVisible) returnFocusToGame(false);
                        }});
                    }
                }
                return v.onApplyWindowInsets(insets);
            }
        });
    }

    // moves focus from the Flutter view back to the SDL surface, optionally hiding the keyboard first
    private static void returnFocusToGame(boolean hideIme) {
        // Does nothing unless the Flutter view currently has focus, so it never takes focus from a
        // view that the HUD does not own.
        FlutterView fv = sFlutterView;
        if (fv == null || !fv.hasFocus()) return;
        // Only setInputMode asks for the keyboard to be hidden; the insets watcher calls this
        // after the keyboard is already gone.
        if (hideIme && sActivity != null) {
            InputMethodManager imm = (InputMethodManager)
                    sActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(fv.getWindowToken(), 0);
        }
        View game = null;
        ViewGroup host = sHost;
        if (host != null) {
            // Takes the first SDLSurface among the host's direct children; deeper descendants are
            // not searched.
            for (int i = 0; i < host.getChildCount(); i++) {
                if (host.getChildAt(i) instanceof SDLSurface) {
                    game = host.getChildAt(i);
                    break;
                }
            }
        }
        // moved is false when no surface was found or it refused focus; either way only a log line
        // records it.
        boolean moved = game != null && game.requestFocus();
        Log.i(TAG, "focus back to the game surface: " + moved);
    }

    // The cover stays until Dart reports "loadingScreenReady" or loading is done;
    // a 20 s timer removes it in case neither comes.
    private static ImageView sPreFlutterCover;

    /**
     * At most one cover exists; it needs sHost and sActivity, which attach sets just before
     * calling this. The timer calls removePreFlutterCover, which removes whatever cover is current
     * when it fires.
     */
    private static void showPreFlutterCover() {
        if (sPreFlutterCover != null || sHost == null || sActivity == null) return;
        ImageView cover = new ImageView(sActivity);
        // CENTER_CROP fills the whole host and crops the overflow, keeping the image's aspect
        // ratio.
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackgroundColor(Color.BLACK);
        // not clickable or focusable, so it takes no input
        cover.setClickable(false);
        cover.setFocusable(false);
        // When the art cannot be loaded the cover is plain black.
        Bitmap art = loadCoverArt(sActivity);
        if (art != null) cover.setImageBitmap(art);
        sHost.addView(cover, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sPreFlutterCover = cover;
        MAIN.postDelayed(new Runnable() { public void run() { removePreFlutterCover(); } }, 20_000L);
    }

    /**
     * Path relative to the Flutter asset bundle, resolved into an APK asset path by loadCoverArt.
     */
    private static final String COVER_ASSET = "assets/launcher_main_bg.jpg";

    /**
     * Tries the loader's lookup key first; if the loader throws, for example before it is
     * initialised, or decoding fails, it tries the plain flutter_assets path, returning null when
     * both fail.
     */
    private static Bitmap loadCoverArt(Context context) {
        // the loader's lookup key first, the default flutter_assets path as a fallback
        String lookup = "flutter_assets/" + COVER_ASSET;
        try {
            lookup = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(COVER_ASSET);
        } catch (Throwable ignored) {}
        Bitmap bitmap = decodeAsset(context, lookup);
        if (bitmap == null) bitmap = decodeAsset(context, "flutter_assets/" + COVER_ASSET);
        return bitmap;
    }

    /**
     * Any exception, such as a missing asset, gives null; decodeStream itself can also return null
     * for data it cannot decode. The stream is closed on every path.
     */
    private static Bitmap decodeAsset(Context context, String lookup) {
        InputStream in = null;
        try {
            in = context.getAssets().open(lookup);
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Clearing the field before removal makes repeated calls harmless, which matters because the
     * timer, loadingScreenReady, onLoadingDone and detach all call this.
     */
    private static void removePreFlutterCover() {
        final ImageView cover = sPreFlutterCover;
        if (cover == null) return;
        sPreFlutterCover = null;
        if (cover.getParent() instanceof ViewGroup) {
            ((ViewGroup) cover.getParent()).removeView(cover);
        }
    }

    // ---- HUD settings: one place to read them from, in the same form Dart receives ----

    private static SharedPreferences store() {
        // Settings need an attached activity: while detached this throws, and loadSettings,
        // saveSetting and resetSettings all fail with it.
        Context ctx = sActivity != null ? sActivity.getApplicationContext() : null;
        if (ctx == null) throw new IllegalStateException("the HUD has no context to keep settings in");
        return ctx.getSharedPreferences(HudSettings.PREF_FILE, Context.MODE_PRIVATE);
    }

    // Reads every HUD setting (stored value or default), stored as int, and pushes it to the engine
    private static Map<String, Object> loadSettings() {
        SharedPreferences prefs = store();

        // one-time migration: installs that already have settings keep the old graphics defaults
        if (!prefs.getBoolean(HudSettings.GFX_DEFAULTS_KEY, false)) {
            // Settings count as existing when the layout-version key is stored or any key carries
            // the settings prefix; a fresh install writes only the flag, so HudSettings.defaults()
            // apply.
            boolean hadSettings = prefs.contains(HudSettings.TOUCH_LAYOUT_VERSION_KEY);
            if (!hadSettings) for (String k : prefs.getAll().keySet()) {
                if (k.startsWith(HudSettings.PREF_PREFIX)) { hadSettings = true; break; }
            }
            SharedPreferences.Editor e = prefs.edit();
            // Only old defaults missing from storage are written; a value the user already stored
            // is left unchanged.
            if (hadSettings) for (Map.Entry<String, Integer> d : HudSettings.OLD_GFX_DEFAULTS.entrySet()) {
                String sid = sid(d.getKey());
                if (!prefs.contains(sid)) e.putInt(sid, d.getValue());
            }
            // The flag is committed with the migrated values in one synchronous write, so the
            // migration runs at most once per preferences file.
            e.putBoolean(HudSettings.GFX_DEFAULTS_KEY, true).commit();
        }

        // a changed touch layout version drops the stored control schemes
        try {
            // With no native library the version check is skipped; a missing stored version reads
            // as -1, so the first run with the library always records the current version.
            // Example: stored 3, native 4 removes both schemes and stores 4.
            int want = RevcHudNative.nativeTouchLayoutVersion();
            if (prefs.getInt(HudSettings.TOUCH_LAYOUT_VERSION_KEY, -1) != want) {
                prefs.edit()
                        .remove(sid("on_foot_scheme"))
                        .remove(sid("sensor_layout"))
                        .putInt(HudSettings.TOUCH_LAYOUT_VERSION_KEY, want)
                        .apply();
            }
        } catch (UnsatisfiedLinkError ignored) {}

        // LinkedHashMap keeps the order in which HudSettings.defaults() is iterated.
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Integer> def : HudSettings.defaults().entrySet()) {
            String sid = sid(def.getKey());
            // null marks an absent key, so a stored 0 is told apart from no value.
            Integer stored = prefs.contains(sid) ? prefs.getInt(sid, 0) : null;
            // the resolution is never kept: a stored value is removed and the default is used
            if ("resolution".equals(def.getKey())) {
                if (stored != null) prefs.edit().remove(sid).apply();
                stored = null;
            }
            // the texture quality comes from the engine when it is available
            if ("texture_quality".equals(def.getKey())) {
                // The engine's texture quality overrides any stored value, and the continue skips
                // queueing it back to the engine.
                int v = stored != null ? stored : def.getValue();
                try { v = RevcHudNative.nativeGetTextureQuality(); } catch (UnsatisfiedLinkError ignored) {}
                out.put(def.getKey(), v);
                continue;
            }
            // Example: a key stored as 2 with default 1 yields 2; an absent key yields 1.
            int v = stored != null ? stored : def.getValue();
            out.put(def.getKey(), v);
            // every value is pushed to the engine on load, not only on change
            Integer id = HudSettings.idFor(def.getKey());
            // Keys without a numeric id reach only Dart and are not queued to the engine.
            if (id != null) RevcHudNative.nativeQueueSetting(id, v);
        }
        return out;
    }

    /**
     * Prefixed key under which a HUD setting is stored in the preferences file.
     */
    private static String sid(String key) { return HudSettings.PREF_PREFIX + key; }

    /**
     * Every Dart call first makes sure the native side is attached; each branch then answers
     * result exactly once, except the cache* branch and the fall-through, which pass result on to
     * CacheDownloader or forwardToEngine.
     */
    private static final MethodChannel.MethodCallHandler HANDLER = new MethodChannel.MethodCallHandler() {
        public void onMethodCall(MethodCall call, MethodChannel.Result result) {
            RevcHudNative.ensureAttached();
            String method = call.method;

            if ("setTouchRegions".equals(method)) {
                Object rects = call.argument("rects");
                // Regions are handed over unchecked as a list; while detached or when rects is not
                // a list they are ignored, yet the call still succeeds.
                if (sContainer != null && rects instanceof List) {
                    sContainer.setTouchRegions((List) rects);
                }
                result.success(null);
                return;
            }
            if ("setInputMode".equals(method)) {
                boolean modal = boolArg(call, "modal", false);
                // Comparing with the container's current state before setting it means native code
                // hears only real changes. Example: leaving modal on API 30 with the keyboard up
                // skips the focus return here; the insets watcher returns focus once the keyboard
                // hides.
                if (sContainer != null && modal != sContainer.isModalInput()) {
                    // the engine is told when the modal state changes
                    RevcHudNative.nativeSetInputMode(modal);
                    if (!modal && (!sImeVisible || Build.VERSION.SDK_INT < Build.VERSION_CODES.R)) {
                        returnFocusToGame(true);
                    }
                }
                // Set even when unchanged, so the container always holds the latest requested
                // mode.
                if (sContainer != null) sContainer.setModalInput(modal);
                result.success(null);
                return;
            }
            // pause and resume are queued to the engine: 1 pauses, -1 resumes
            if ("pauseGame".equals(method)) {
                RevcHudNative.nativeQueuePauseAction(1);
                result.success(null);
                return;
            }
            if ("resumeGame".equals(method)) {
                RevcHudNative.nativeQueuePauseAction(-1);
                result.success(null);
                return;
            }
            if ("loadSettings".equals(method)) {
                result.success(loadSettings());
                return;
            }
            // stored where loadSettings reads from, and queued to the engine
            if ("saveSetting".equals(method)) {
                String key = stringArg(call, "key", null);
                Object v = call.argument("value");
                // Empty keys and non-numeric values are ignored but still answered with success;
                // intValue truncates, so 2.7 is stored as 2.
                if (key != null && key.length() != 0 && v instanceof Number) {
                    int value = ((Number) v).intValue();
                    store().edit().putInt(sid(key), value).apply();
                    // The engine is queued by string key here, whereas loadSettings and
                    // resetSettings queue by numeric id.
                    RevcHudNative.nativeQueueSettingByKey(key, value);
                }
                result.success(null);
                return;
            }
            if ("resetSettings".equals(method)) {
                // Keys missing from values are not removed, so this only overwrites; entries with
                // a non-string key or non-numeric value are skipped.
                Object values = call.argument("values");
                if (values instanceof Map) {
                    SharedPreferences.Editor editor = store().edit();
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) values).entrySet()) {
                        if (!(e.getKey() instanceof String) || !(e.getValue() instanceof Number)) continue;
                        String key = (String) e.getKey();
                        int value = ((Number) e.getValue()).intValue();
                        editor.putInt(sid(key), value);
                        Integer id = HudSettings.idFor(key);
                        if (id != null) RevcHudNative.nativeQueueSetting(id, value);
                    }
                    // All entries are written with one editor and one asynchronous apply.
                    editor.apply();
                }
                result.success(null);
                return;
            }
            // the snapshot is taken by the engine and delivered through onSnapshot
            if ("requestSnapshot".equals(method)) {
                // Missing arguments default to 0, except both colours and zoom, which default to
                // 1; the image arrives later through onSnapshot carrying the same key.
                RevcHudNative.nativeQueueSnapshot(
                        intArg(call, "key", 0),
                        intArg(call, "type", 0),
                        intArg(call, "model", 0),
                        intArg(call, "colour1", 1),
                        intArg(call, "colour2", 1),
                        floatArg(call, "rotX", 0f),
                        floatArg(call, "rotY", 0f),
                        floatArg(call, "rotZ", 0f),
                        floatArg(call, "zoom", 1f),
                        intArg(call, "width", 0),
                        intArg(call, "height", 0),
                        boolArg(call, "cropped", false));
                result.success(null);
                return;
            }
            if ("loadingScreenReady".equals(method)) {
                removePreFlutterCover();
                // Forced so Dart gets the cutout once its loading screen can use it, even when the
                // values have not changed.
                sendCutout(true);
                result.success(null);
                return;
            }
            if ("getCutout".equals(method)) {
                // May answer null while detached or before layout; see cutoutArgs.
                result.success(cutoutArgs());
                return;
            }
            if ("deviceBattery".equals(method)) {
                result.success(deviceBattery());
                return;
            }
            if ("pauseAction".equals(method)) {
                String action = stringArg(call, "action", "");
                // Only the forum and rules actions open a browser; any other action is answered
                // with success and does nothing.
                if ("forum".equals(action) || "rules".equals(action)) {
                    openUrl("forum".equals(action) ? "https://forum.game.example" : "https://game.example");
                }
                result.success(null);
                return;
            }
            if ("targetNotifyVisible".equals(method)) {
                if (sContainer != null) sContainer.setTargetNotifyOnScreen(boolArg(call, "visible", false));
                result.success(null);
                return;
            }
            // cache* calls go to the downloader
            if (method.startsWith("cache")) {
                CacheDownloader.handleCall(method, result);
                return;
            }
            // No return here: after updating the container the call also falls through to the
            // engine.
            if ("voiceButtonVisible".equals(method) && sContainer != null) {
                sContainer.setVoiceButtonOnScreen(boolArg(call, "visible", false));
            }
            // everything else is forwarded to the engine by name
            forwardToEngine(call, result);
        }
    };

    // Arguments and answer cross as JSON; no answer means the call is not implemented
    private static void forwardToEngine(MethodCall call, MethodChannel.Result result) {
        String reply = null;
        try {
            // Arguments are wrapped into JSON and sent as text; a null wrap result is sent as the
            // literal null.
            Object args = JSONObject.wrap(call.arguments);
            reply = RevcHudNative.nativeInvoke(call.method, args == null ? "null" : args.toString());
        } catch (UnsatisfiedLinkError e) {
            // no native library: treated as not implemented
        }
        // No reply, or a missing native library, makes the call not implemented on the Dart side.
        if (reply == null) {
            result.notImplemented();
            return;
        }
        Object value;
        try {
            // nextValue accepts any JSON value, not only objects; a reply that fails to parse is
            // logged and answered with success(null), not an error.
            value = fromJson(new JSONTokener(reply).nextValue());
        } catch (Exception e) {
            Log.w(TAG, call.method + ": bad answer from the engine: " + e);
            value = null;
        }
        result.success(value);
    }

    /**
     * Reads the sticky battery broadcast, since registerReceiver with a null receiver returns the
     * last one without registering. Example: level 45 of scale 50 gives 90; an unknown level or no
     * activity gives -1, and a full battery counts as charging.
     */
    private static Map<String, Object> deviceBattery() {
        Map<String, Object> out = new HashMap<>();
        int percent = -1;
        boolean charging = false;
        Activity activity = sActivity;
        if (activity != null) {
            try {
                Intent status = activity.registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (status != null) {
                    int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    if (level >= 0 && scale > 0) percent = Math.round(level * 100f / scale);
                    int s = status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    charging = s == BatteryManager.BATTERY_STATUS_CHARGING
                            || s == BatteryManager.BATTERY_STATUS_FULL;
                }
            } catch (Exception e) {
                Log.w(TAG, "deviceBattery: " + e);
            }
        }
        out.put("level", percent);
        out.put("charging", charging);
        return out;
    }

    /**
     * NEW_TASK starts the browser as its own task; when no app can handle the link the failure is
     * only logged.
     */
    private static void openUrl(final String url) {
        final Activity activity = sActivity;
        if (activity == null) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "no browser for " + url);
        }
    }

    // Native -> Dart events: each is posted to the main thread and sent over the channel.
    static void onUpdateHud(final float health, final float armor, final int money,
                            final int weaponId, final int ammo,
                            final int hour, final int minute,
                            final float posX, final float posY, final float angle,
                            final int playerId, final String playerName,
                            final int ammoClip, final int wanted, final int level,
                            final int satiety, final boolean greenZone) {
        // Parameters are captured and sent on the main thread; floats are widened to double and a
        // null name becomes empty. Nothing is queued, so updates made while detached are lost.
        MAIN.post(new Runnable() {
            public void run() {
                if (sChannel == null) return;
                Map<String, Object> args = new HashMap<>();
                args.put("health", (double) health);
                args.put("armor", (double) armor);
                args.put("money", money);
                args.put("weaponId", weaponId);
                args.put("ammo", ammo);
                args.put("hour", hour);
                args.put("minute", minute);
                args.put("posX", (double) posX);
                args.put("posY", (double) posY);
                args.put("angle", (double) angle);
                args.put("playerId", playerId);
                args.put("playerName", playerName == null ? "" : playerName);
                args.put("ammoClip", ammoClip);
                args.put("wanted", wanted);
                args.put("level", level);
                args.put("satiety", satiety);
                args.put("greenZone", greenZone);
                sChannel.invokeMethod("updateHUD", args);
            }
        });
    }

    static void onUpdateVehicle(final boolean inVehicle, final int speed, final int health,
                                final int fuel, final int mileage, final boolean engine,
                                final boolean lights, final boolean locked, final int turn,
                                final boolean isDriver) {
        MAIN.post(new Runnable() {
            public void run() {
                // the speedometer is only on screen for the driver
                if (sContainer != null) sContainer.setSpeedoOnScreen(inVehicle && isDriver);
                if (sChannel == null) return;
                Map<String, Object> args = new HashMap<>();
                args.put("inVehicle", inVehicle);
                args.put("isDriver", isDriver);
                args.put("speed", speed);
                args.put("health", health);
                args.put("fuel", fuel);
                args.put("mileage", mileage);
                args.put("engine", engine);
                args.put("lights", lights);
                args.put("locked", locked);
                args.put("turn", turn);
                sChannel.invokeMethod("updateVehicle", args);
            }
        });
    }

    /**
     * Shows or hides one HUD element identified by number.
     */
    static void onHudToggle(final int element, final boolean show) {
        MAIN.post(new Runnable() {
            public void run() {
                if (sChannel == null) return;
                Map<String, Object> args = new HashMap<>();
                args.put("element", element);
                args.put("show", show);
                sChannel.invokeMethod("hudToggle", args);
            }
        });
    }

    // JSON from the engine is decoded and sent to Dart under the given method name
    static void invokeJson(final String method, final String args) {
        // A null method is ignored and null args are sent as null; JSON is decoded on the calling
        // thread and a bad payload is logged and dropped.
        if (method == null) return;
        Object value = null;
        if (args != null) {
            try { value = fromJson(new JSONTokener(args).nextValue()); }
            catch (Exception e) {
                Log.w(TAG, method + ": bad JSON from the engine: " + e);
                return;
            }
        }
        invokeOnChannel(method, value);
    }

    /**
     * Runs on the caller's thread; non-positive durations are ignored. API 26 and later use a
     * one-shot effect at default amplitude, older releases use the plain duration call.
     */
    static void vibrate(final int milliseconds) {
        Activity activity = sActivity;
        if (activity == null || milliseconds <= 0) return;
        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(milliseconds);
            }
        } catch (Exception e) {
            Log.w(TAG, "vibrate failed: " + e);
        }
    }

    // the landscape display cutout as side (-1 left, 1 right, 0 none) and depth/top/bottom fractions
    static Map<String, Object> cutoutArgs() {
        // Returns null while detached, before layout, or when insets are missing on API 28 and
        // above in landscape; portrait or older releases give all zeros.
        View container = sContainer;
        if (container == null) return null;
        View rootView = container.getRootView();
        int width = rootView.getWidth();
        int height = rootView.getHeight();
        if (width <= 0 || height <= 0) return null;

        double side = 0.0, depth = 0.0, top = 0.0, bottom = 0.0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && width > height) {
            WindowInsets root = rootView.getRootWindowInsets();
            if (root == null) return null;
            DisplayCutout cutout = root.getDisplayCutout();
            if (cutout != null) {
                // reach is 4dp in pixels, the tolerance for touching an edge. Example at density
                // 2.75: 11 px.
                float reach = 4f * rootView.getResources().getDisplayMetrics().density;
                long best = 0;
                // the largest rect touching the left or right edge wins
                for (Rect r : cutout.getBoundingRects()) {
                    if (r == null || r.isEmpty()) continue;
                    double sd;
                    int reached;
                    // Example: width 2400, height 1080, reach 11, rect left 0, right 80, top 480,
                    // bottom 600 gives side -1, depth 91/2400 ≈ 0.038, top 469/1080 ≈ 0.434,
                    // bottom 611/1080 ≈ 0.566.
                    if (r.left <= reach && r.right < width / 2) { sd = -1.0; reached = r.right; }
                    else if (r.right >= width - reach && r.left > width / 2) { sd = 1.0; reached = width - r.left; }
                    else continue;
                    // The area is computed as long to avoid int overflow; with equal areas the
                    // first rect found wins.
                    long area = (long) r.width() * r.height();
                    if (area > best) {
                        best = area;
                        side = sd;
                        depth = Math.min(1.0, (reached + reach) / width);
                        top = Math.max(0.0, (r.top - reach) / height);
                        bottom = Math.min(1.0, (r.bottom + reach) / height);
                    }
                }
                // no rect at a side edge: fall back to the safe insets
                if (best == 0) {
                    // Example at density 2.75: floor 55 px, cap 154 px; left 120, right 0 gives
                    // side -1, depth 120/2400 = 0.05, vertical 0.28 to 0.72; a 200 px band is
                    // capped to 154, depth ≈ 0.064.
                    int l = cutout.getSafeInsetLeft(), ri = cutout.getSafeInsetRight();
                    int band = Math.max(l, ri);
                    // insets under 20dp are ignored
                    float floorPx = 20f * rootView.getResources().getDisplayMetrics().density;
                    if (band >= floorPx) {
                        // On equal insets the left side is chosen.
                        side = (l >= ri) ? -1.0 : 1.0;
                        // the depth is capped at 56dp, the vertical span is a fixed guess
                        float capPx = 56f * rootView.getResources().getDisplayMetrics().density;
                        depth = Math.min(1.0, (double) Math.min(band, capPx) / width);
                        top = 0.28;
                        bottom = 0.72;
                    }
                }
            }
        }
        // When a result is returned it always holds all four keys as doubles, which sendCutout
        // relies on when it unboxes them.
        Map<String, Object> out = new HashMap<>();
        out.put("side", side);
        out.put("depth", depth);
        out.put("top", top);
        out.put("bottom", bottom);
        return out;
    }

    /**
     * Last values sent to Dart as side, depth, top, bottom; null after detach so the next attach
     * sends regardless.
     */
    private static double[] sCutoutSent;

    // the cutout is sent to Dart only when it changed, unless forced
    static void sendCutout(boolean force) {
        // The force flag is captured and the call is re-posted so views and the channel are
        // touched only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(new Runnable() { public void run() { sendCutout(force); } });
            return;
        }
        if (sChannel == null) return;
        Map<String, Object> args = cutoutArgs();
        // When nothing can be measured, nothing is sent and the last sent values stay as they
        // were.
        if (args == null) return;
        double[] now = {((Double) args.get("side")), ((Double) args.get("depth")),
                ((Double) args.get("top")), ((Double) args.get("bottom"))};
        // Unforced calls with the same four numbers are suppressed; Arrays.equals compares the
        // doubles element by element.
        if (!force && sCutoutSent != null && Arrays.equals(now, sCutoutSent)) return;
        sCutoutSent = now;
        sChannel.invokeMethod("cutoutRect", args);
    }

    // the system's memory trim level, passed on to Dart
    public static void onTrimMemory(int level) {
        // levels below 10 are ignored; 20 and above mean the UI is in the background
        if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) return;
        // Example: level 15 (running critical) is sent with background false; level 40
        // (background) with true.
        Map<String, Object> args = new HashMap<>();
        args.put("background", level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        args.put("level", level);
        Log.i(TAG, "[Memory] trim level " + level + ": trimMemory -> Dart");
        invokeOnChannel("trimMemory", args);
    }

    // plugin -> Dart over the ordinary channel, marshalled to the main thread like the rest
    static void invokeOnChannel(final String method, final Object args) {
        // The channel is checked when the post runs, not when it is queued, so a detach in between
        // drops the event.
        MAIN.post(new Runnable() {
            public void run() {
                if (sChannel != null) sChannel.invokeMethod(method, args);
            }
        });
    }

    /**
     * Status text for the loading screen; null becomes empty.
     */
    static void onLoadingStatus(final String text) {
        MAIN.post(new Runnable() {
            public void run() {
                if (sChannel == null) return;
                Map<String, Object> args = new HashMap<>();
                args.put("text", text == null ? "" : text);
                sChannel.invokeMethod("loadingStatus", args);
            }
        });
    }

    /**
     * The cover is removed even without a channel, so it never outlives loading.
     */
    static void onLoadingDone() {
        MAIN.post(new Runnable() {
            public void run() {
                removePreFlutterCover();
                if (sChannel == null) return;
                sChannel.invokeMethod("loadingDone", new HashMap<String, Object>());
            }
        });
    }

    /**
     * Forwards the show flag for the spawn cover.
     */
    static void onSpawnCover(final boolean show) {
        MAIN.post(new Runnable() {
            public void run() {
                if (sChannel == null) return;
                Map<String, Object> args = new HashMap<>();
                args.put("show", show);
                sChannel.invokeMethod("spawnCover", args);
            }
        });
    }

    /**
     * Four values passed on; a null data string becomes empty.
     */
    static void onServerUi(final int subtype, final int ui, final int action, final String data) {
        MAIN.post(new Runnable() {
            public void run() {
                if (sChannel == null) return;
                Map<String, Object> args = new HashMap<>();
                args.put("subtype", subtype);
                args.put("ui", ui);
                args.put("action", action);
                args.put("data", data == null ? "" : data);
                sChannel.invokeMethod("serverUi", args);
            }
        });
    }

    static void onServerDialog(final int id, final int style, final String title, final String body,
                               final String button1, final String button2) {
        MAIN.post(new Runnable() {
            public void run() {
                // Arguments are built before the channel check so they can be kept for the next
                // attach.
                Map<String, Object> args = new HashMap<>();
                args.put("id", id);
                args.put("style", style);
                args.put("title", orEmpty(title));
                args.put("body", orEmpty(body));
                args.put("button1", orEmpty(button1));
                args.put("button2", orEmpty(button2));
                if (sChannel == null) {
                    // a dialog with id >= 0 waits for the next attach, a negative id is dropped;
                    // a later dialog replaces a waiting one
                    sPendingDialog = id >= 0 ? args : null;
                    Log.w(TAG, "serverDialog id=" + id + " with no channel: kept for the next attach");
                    return;
                }
                // A direct send discards any waiting dialog, so attach cannot later deliver an
                // older one.
                sPendingDialog = null;
                sChannel.invokeMethod("serverDialog", args);
            }
        });
    }

    /**
     * The chat colour is passed on as a long; a null text becomes empty.
     */
    static void onChatMessage(final String text, final long color) {
        MAIN.post(new Runnable() {
            public void run() {
                if (sChannel == null) return;
                Map<String, Object> args = new HashMap<>();
                args.put("text", orEmpty(text));
                args.put("color", color);
                sChannel.invokeMethod("onChatMessage", args);
            }
        });
    }

    // JSON lists from the engine are decoded here before going to Dart
    static void onNametags(final String json) {
        // The JSON is parsed on the main thread; null, non-array or malformed input is dropped
        // without a log line.
        MAIN.post(new Runnable() {
            public void run() {
                if (sChannel == null || json == null) return;
                List<Object> list;
                try { list = toList(new JSONArray(json)); } catch (Exception e) { return; }
                sChannel.invokeMethod("nametags", list);
            }
        });
    }

    /**
     * Same path as nametags, sent to Dart as labels3d.
     */
    static void onLabels3D(final String json) {
        MAIN.post(new Runnable() {
            public void run() {
                if (sChannel == null || json == null) return;
                List<Object> list;
                try { list = toList(new JSONArray(json)); } catch (Exception e) { return; }
                sChannel.invokeMethod("labels3d", list);
            }
        });
    }

    /**
     * Same path as nametags, sent to Dart as scoreboard.
     */
    static void onScoreboard(final String json) {
        MAIN.post(new Runnable() {
            public void run() {
                if (sChannel == null || json == null) return;
                List<Object> list;
                try { list = toList(new JSONArray(json)); } catch (Exception e) { return; }
                sChannel.invokeMethod("scoreboard", list);
            }
        });
    }

    /**
     * The pixel buffer is passed as a byte array, which the standard channel codec delivers to
     * Dart as a byte list.
     */
    static void onSnapshot(final int key, final int width, final int height, final byte[] pixels) {
        MAIN.post(new Runnable() {
            public void run() {
                if (sChannel == null) return;
                Map<String, Object> args = new HashMap<>();
                args.put("key", key);
                args.put("width", width);
                args.put("height", height);
                args.put("pixels", pixels);
                sChannel.invokeMethod("snapshot", args);
            }
        });
    }

    // json -> plain Java values the channel codec can send to Dart
    private static List<Object> toList(JSONArray array) {
        // Each element goes through fromJson, so nested arrays and objects become lists and maps
        // all the way down.
        List<Object> out = new ArrayList<Object>(array.length());
        for (int i = 0; i < array.length(); i++) out.add(fromJson(array.opt(i)));
        return out;
    }

    /**
     * A HashMap, so the key order of the JSON object is not kept.
     */
    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> out = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            out.put(key, fromJson(object.opt(key)));
        }
        return out;
    }

    // JSONObject.NULL becomes null; other values pass through unchanged.
    private static Object fromJson(Object value) {
        // Converts recursively so the channel codec gets only maps, lists, null and the JSON
        // scalars.
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) return toList((JSONArray) value);
        if (value == JSONObject.NULL) return null;
        return value;
    }

    /**
     * Turns null into an empty string so Dart always receives a string.
     */
    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Any value that is not a String, including a missing one, gives the default.
     */
    private static String stringArg(MethodCall call, String key, String def) {
        Object v = call.argument(key);
        return (v instanceof String) ? (String) v : def;
    }

    /**
     * intValue truncates, so 1.9 gives 1; a non-numeric or missing value gives the default.
     */
    private static int intArg(MethodCall call, String key, int def) {
        Object v = call.argument(key);
        return (v instanceof Number) ? ((Number) v).intValue() : def;
    }

    /**
     * Any numeric type is accepted and narrowed to float; anything else gives the default.
     */
    private static float floatArg(MethodCall call, String key, float def) {
        Object v = call.argument(key);
        return (v instanceof Number) ? ((Number) v).floatValue() : def;
    }

    /**
     * Numbers count as true when non-zero, so 0 is false and 2 is true; strings and missing values
     * give the default.
     */
    private static boolean boolArg(MethodCall call, String key, boolean def) {
        Object v = call.argument(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return def;
    }
}
