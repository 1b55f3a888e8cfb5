/*
 * Test helpers shared by the hud tests. start builds and starts ReVCActivity, idle runs the main
 * looper, and the rest read results through the Flutter engine cached under FlutterHud.ENGINE_ID
 * and through the engine's log file. fromDart plays calls into the revc_hud channel and toDart
 * reads back the calls the app sent; each one idles, so work the app posted to the main thread is
 * done before its result is read.
 */
package com.valdator.mobile.hud;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import com.valdator.mobile.ReVCActivity;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app as the host does, plays Dart through the Flutter stand-in and reads the engine's log. */
final class AppHarness {

    /**
     * A marker that no answer sent through a MethodChannel.Result can equal, returned when the app
     * reports notImplemented.
     */
    static final Object NOT_IMPLEMENTED = new Object();

    private AppHarness() {}

    /** Starts ReVCActivity with the Keystore stand-in in place; Dart's earlier calls are forgotten. */
    static ActivityController<ReVCActivity> start() {
        AndroidKeyStoreProvider.install();
        // Clearing first means toDart sees only calls made during and after this start.
        dart().getCallsToDart().clear();
        ActivityController<ReVCActivity> controller = Robolectric.buildActivity(ReVCActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File gameDir() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /** What reached the engine: its gamelog.txt in the game dir. */
    static String engineLog() throws IOException {
        // Tests match its lines of method name and arguments, such as nativeTrimMemory 20.
        return new String(Files.readAllBytes(new File(gameDir(), "gamelog.txt").toPath()));
    }

    static DartExecutor dart() {
        return FlutterEngineCache.getInstance().get(FlutterHud.ENGINE_ID).getDartExecutor();
    }

    /** Plays a call from Dart; gives what the app answered, or NOT_IMPLEMENTED. */
    static Object fromDart(String method, Object arguments) {
        // Stays no answer if the app never calls the result; error answers become error plus the
        // code.
        final Object[] answer = { "no answer" };
        dart().deliverFromDart("revc_hud", new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; }
            public void error(String code, String message, Object details) { answer[0] = "error " + code; }
            public void notImplemented() { answer[0] = NOT_IMPLEMENTED; }
        });
        // The idle after delivery lets replies posted to the main thread land before answer is
        // read.
        idle();
        return answer[0];
    }

    /** The arguments of every call sent to Dart under {@code method}, oldest first. */
    static List<Object> toDart(String method) {
        // The idle first includes calls the app posted but had not yet sent.
        idle();
        List<Object> out = new ArrayList<>();
        for (MethodCall call : dart().getCallsToDart()) {
            if (call.method.equals(method)) out.add(call.arguments);
        }
        return out;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> out = new HashMap<>();
        // Arguments alternate key and value, so their count must be even and every key must be a
        // String.
        for (int i = 0; i < keysAndValues.length; i += 2) out.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return out;
    }
}
