/*
 * Covers two FlutterHud behaviours on a Robolectric activity: the shell args chosen when the HUD
 * engine warms up after a start that never proved stable, and how touches on the SDL content view
 * are split between the Flutter HUD and the SDL game surface according to the regions, vehicle
 * state and input mode that Dart sets.
 */
package com.valdator.mobile.hud;

import static com.valdator.mobile.hud.AppHarness.engineLog;
import static com.valdator.mobile.hud.AppHarness.fromDart;
import static com.valdator.mobile.hud.AppHarness.map;
import static com.valdator.mobile.hud.AppHarness.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.embedding.engine.FlutterEngineCache;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HudTest {

    @After
    public void detach() {
        FlutterHud.detach();
    }

    /** A start of the HUD engine as a new process makes it. */
    private static String[] warmUpAnew() {
        // Removing the cached engine makes warmUp build a new one, whose shell args are returned.
        FlutterEngineCache.getInstance().remove(FlutterHud.ENGINE_ID);
        return FlutterHud.warmUp(RuntimeEnvironment.getApplication()).getArgs();
    }

    @Test
    public void unstableStartFallsBackToTheOtherRenderer() {
        warmUpAnew();
        // Two warm-ups with no stable run between them make the second turn Impeller off.
        assertArrayEquals(new String[] { "--enable-impeller=false" }, warmUpAnew());

        start();
        // Twenty seconds of main-looper time after start count as a stable run, so the next
        // warm-up passes no args.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertArrayEquals(new String[0], warmUpAnew());
    }

    @Test
    public void touchesInTheHudRegionsReachFlutterAndTheRestTheGame() throws Exception {
        start();
        ViewGroup host = (ViewGroup) SDLActivity.getContentView();
        List<String> touched = new ArrayList<>();
        View game = null, flutter = null;
        for (int i = 0; i < host.getChildCount(); i++) {
            if (host.getChildAt(i) instanceof SDLSurface) game = host.getChildAt(i);
            if (host.getChildAt(i) instanceof HudPassthroughLayout) flutter = ((ViewGroup) host.getChildAt(i)).getChildAt(0);
        }
        // The game listener consumes each event; the HUD one returns false, so the view's own
        // touch handling still runs.
        game.setOnTouchListener((v, e) -> touched.add("game") || true);
        flutter.setOnTouchListener((v, e) -> touched.add("hud") && false);

        // A plain rect, one with a fractional edge and an id, and a non-map entry that must be
        // skipped without failing the call.
        fromDart("setTouchRegions", map("rects", Arrays.asList(
                map("left", 0, "top", 0, "right", 50, "bottom", 50),
                map("left", 100, "top", 0, "right", 150.5, "bottom", 50, "id", "speedo"),
                "not a rect")));
        tap(host, 10, 10);
        tap(host, 120, 10);
        tap(host, 200, 200);
        // Each tap adds two entries, for down and up; the rect with an id still lets (120, 10)
        // through to the game.
        assertEquals(Arrays.asList("hud", "hud", "game", "game", "game", "game"), touched);

        touched.clear();
        // With a true first argument the rect with an id takes touches, and modal mode then sends
        // even (200, 200) to the HUD.
        FlutterHud.onUpdateVehicle(true, 0, 0, 0, 0, false, false, false, 0, true);
        AppHarness.idle();
        tap(host, 120, 10);
        fromDart("setInputMode", map("modal", true));
        tap(host, 200, 200);
        assertEquals(Arrays.asList("hud", "hud", "hud", "hud"), touched);

        flutter.requestFocus();
        // Leaving modal mode moves focus back to the game surface.
        fromDart("setInputMode", map("modal", false));
        assertTrue(game.hasFocus());
        assertTrue(engineLog().contains("nativeSetInputMode 1\nnativeSetInputMode 0\n"));
    }

    private static void tap(ViewGroup host, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            host.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
