/*
 * Runs the HUD through one activity's whole life, checking at each stage the views in the SDL
 * content view, the state on the cached engine's lifecycle channel and the engine calls in the
 * log. It then checks how server dialogs behave while the HUD is detached and after ensureStarted
 * attaches it again.
 */
package com.valdator.mobile.hud;

import static com.valdator.mobile.hud.AppHarness.engineLog;
import static com.valdator.mobile.hud.AppHarness.fromDart;
import static com.valdator.mobile.hud.AppHarness.idle;
import static com.valdator.mobile.hud.AppHarness.start;
import static com.valdator.mobile.hud.AppHarness.toDart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.valdator.mobile.ReVCActivity;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.systemchannels.LifecycleChannel;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The HUD follows the activity through the lifecycle callbacks that it registers once for the
 * process, so this class holds one test: the first activity of its JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class HudLifecycleTest {

    /**
     * Looks at direct children only, so a view nested inside another child is not found.
     */
    private static boolean hasChild(ViewGroup host, Class<?> type) {
        for (int i = 0; i < host.getChildCount(); i++) {
            if (type.isInstance(host.getChildAt(i))) return true;
        }
        return false;
    }

    @Test
    public void hudAttachesFollowsTheActivityAndDetaches() throws Exception {
        ActivityController<ReVCActivity> controller = start();
        ViewGroup host = (ViewGroup) SDLActivity.getContentView();
        LifecycleChannel lifecycle = FlutterEngineCache.getInstance().get(FlutterHud.ENGINE_ID).getLifecycleChannel();
        // Right after start the host holds an ImageView and the HUD's passthrough layout;
        // loadingScreenReady from Dart removes the ImageView.
        assertTrue(hasChild(host, ImageView.class) && hasChild(host, HudPassthroughLayout.class));
        fromDart("loadingScreenReady", null);
        assertFalse(hasChild(host, ImageView.class));

        // Pausing reports inactive to Flutter and background to the engine; resuming reverses
        // both.
        controller.pause();
        assertEquals("inactive", lifecycle.getLastState());
        assertTrue(engineLog().endsWith("nativeSetAppForeground 0\n"));
        controller.resume();
        assertEquals("resumed", lifecycle.getLastState());
        assertTrue(engineLog().endsWith("nativeSetAppForeground 1\n"));

        // Full teardown removes the HUD layout, reports paused and tells the engine to detach.
        controller.pause().stop().destroy();
        assertFalse(hasChild(host, HudPassthroughLayout.class));
        assertEquals("paused", lifecycle.getLastState());
        assertTrue(engineLog().contains("nativeDetach\n"));

        // a dialog while no channel is attached waits for the next attach; a negative id is dropped
        FlutterHud.onServerDialog(-1, 0, "gone", null, null, null);
        idle();
        // ensureStarted attaches again; an empty serverDialog list shows the dialog with id -1 was
        // never kept.
        FlutterHud.ensureStarted();
        assertTrue(toDart("serverDialog").isEmpty());
        // Detaching again means the second dialog also arrives with no channel; its null button2
        // reaches Dart as an empty string.
        FlutterHud.detach();
        FlutterHud.onServerDialog(7, 1, "Rules", "Read them", "OK", null);
        idle();
        FlutterHud.ensureStarted();
        Map<?, ?> dialog = (Map<?, ?>) toDart("serverDialog").get(0);
        assertEquals(7, dialog.get("id"));
        assertEquals("", dialog.get("button2"));
    }
}
