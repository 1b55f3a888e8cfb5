/*
 * Drives ReVCActivity through its callbacks under Robolectric and checks what reaches the views,
 * the window, the engine log and Dart. Each test starts the app through AppHarness.start, acts
 * through the activity's static entry points or lifecycle calls, runs the main looper with idle
 * and then reads the results. FlutterHud is detached after every test.
 */
package com.valdator.mobile.hud;

import static com.valdator.mobile.hud.AppHarness.engineLog;
import static com.valdator.mobile.hud.AppHarness.idle;
import static com.valdator.mobile.hud.AppHarness.map;
import static com.valdator.mobile.hud.AppHarness.start;
import static com.valdator.mobile.hud.AppHarness.toDart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IThermalService;
import android.os.IThermalStatusListener;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdator.mobile.ReVCActivity;
import com.valdator.mobile.SettingsActivity;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityCallbacksTest {

    @After
    public void detach() {
        FlutterHud.detach();
    }

    @Test
    public void loadingOverlayShowsTheEngineTextsAndHides() {
        start();
        ViewGroup overlay = null;
        ViewGroup host = (ViewGroup) SDLActivity.getContentView();
        // The loading overlay is the host child that starts out GONE; if several did, the last one
        // would be used.
        for (int i = 0; i < host.getChildCount(); i++) {
            if (host.getChildAt(i).getVisibility() == View.GONE) overlay = (ViewGroup) host.getChildAt(i);
        }
        ViewGroup content = (ViewGroup) overlay.getChildAt(0);

        // A null detail shows as an empty second text, and true makes the overlay visible.
        ReVCActivity.setNativeLoadingOverlay("Loading", null, true);
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Loading", ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals("", ((TextView) content.getChildAt(1)).getText().toString());

        // false hides the overlay with GONE, not INVISIBLE.
        ReVCActivity.setNativeLoadingOverlay("Loading", "done", false);
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void assetsMissingAlertCannotBeDismissed() {
        start();
        // The given path must appear in the message as its own paragraph, and the dialog must not
        // be cancelable.
        ReVCActivity.showAssetsMissingAlert("/games/vc");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Game files needed", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("\n\n/games/vc\n\n"));
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void frameRatePicksTheLowestModeAtOrAboveAtTheCurrentResolution() {
        ReVCActivity activity = start().get();
        Display display = activity.getWindowManager().getDefaultDisplay();
        int w = display.getMode().getPhysicalWidth(), h = display.getMode().getPhysicalHeight();
        // Modes 1, 2, 3 and 5 share the current size; mode 4 is one pixel wider, so its 75 Hz must
        // never be picked, even where it would be the closest rate.
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(),
                new Display.Mode(1, w, h, 120f), new Display.Mode(2, w, h, 59.94f),
                new Display.Mode(3, w, h, 90f), new Display.Mode(4, w + 1, h, 75f),
                new Display.Mode(5, w, h, 90f));
        // Each pair is a requested fps and the expected mode id: 60 takes mode 2 at 59.94 Hz, so a
        // rate just under still counts; 61 and 90 take mode 3, the first of the two 90 Hz modes;
        // 91 takes mode 1 at 120 Hz; 121 has no mode at or above it and expects 0, no preference.
        int[][] fpsToMode = { { 60, 2 }, { 61, 3 }, { 90, 3 }, { 91, 1 }, { 121, 0 } };
        for (int[] pair : fpsToMode) {
            ReVCActivity.setPreferredFrameRate(pair[0]);
            idle();
            assertEquals("fps " + pair[0], pair[1], activity.getWindow().getAttributes().preferredDisplayModeId);
        }
    }

    @Test
    public void systemSignalsReachTheEngineAndTheHud() throws Exception {
        // the thermal service, which PowerManager hands each listener to
        IThermalStatusListener[] registered = { null };
        // The proxy records the listener passed to registerThermalStatusListener and answers true
        // to any method returning boolean, null otherwise.
        ShadowServiceManager.addBinderService(Context.THERMAL_SERVICE, IThermalService.class,
                (IThermalService) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] { IThermalService.class }, (proxy, method, args) -> {
                            if (method.getName().equals("registerThermalStatusListener")) {
                                registered[0] = (IThermalStatusListener) args[0];
                            }
                            return method.getReturnType() == boolean.class ? true : null;
                        }));
        ActivityController<ReVCActivity> controller = start();
        ReVCActivity activity = controller.get();
        // THERMAL_STATUS_SEVERE is 3, and the engine log shows that value passed through
        // unchanged.
        registered[0].onStatusChange(PowerManager.THERMAL_STATUS_SEVERE);
        idle();
        assertTrue(engineLog().contains("nativeSetThermalStatus 3\n"));

        // 20, 15 and 5 are the UI-hidden, running-critical and running-moderate trim levels; all
        // three reach the engine, but Dart gets only the first two, marked background true and
        // false.
        activity.onTrimMemory(20);
        activity.onTrimMemory(15);
        activity.onTrimMemory(5);
        assertTrue(engineLog().contains("nativeTrimMemory 20\nnativeTrimMemory 15\nnativeTrimMemory 5\n"));
        assertEquals(Arrays.asList(map("background", true, "level", 20), map("background", false, "level", 15)),
                toDart("trimMemory"));

        // After the flags are cleared, regaining focus must bring back immersive sticky mode.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        // Robolectric's PowerManager drops the listener itself, so the activity's hold on it is what shows
        assertNotNull(ReflectionHelpers.getField(activity, "mThermalListener"));
        controller.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(activity, "mThermalListener"));
    }

    @Test
    public void settingsScreenStoresAndQueuesChangedNumbers() throws Exception {
        ReVCActivity activity = start().get();
        // openSettingsFromNative only starts SettingsActivity; the test builds that activity
        // itself from the recorded intent.
        ReVCActivity.openSettingsFromNative();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        assertEquals("Settings", settings.get().getActionBar().getTitle().toString());
        ViewGroup scroll = (ViewGroup) ((ViewGroup) settings.get().findViewById(android.R.id.content)).getChildAt(0);
        LinearLayout list = (LinearLayout) scroll.getChildAt(0);
        // There is one row per default.
        assertEquals(HudSettings.defaults().size(), list.getChildCount());
        // Rows 8 and 9 are sensitivity and aiming by the order of HudSettings.defaults(), and the
        // field is the second child of each row.
        EditText sensitivity = (EditText) ((ViewGroup) list.getChildAt(8)).getChildAt(1);
        EditText aiming = (EditText) ((ViewGroup) list.getChildAt(9)).getChildAt(1);
        // 27 is the default, since nothing was stored before.
        assertEquals("27", sensitivity.getText().toString());
        sensitivity.setText("-35");
        // x cannot be parsed, so aiming must stay unstored and unqueued.
        aiming.setText("x");
        // Pausing is what saves the fields.
        settings.pause();

        SharedPreferences prefs = activity.getSharedPreferences(HudSettings.PREF_FILE, Context.MODE_PRIVATE);
        assertEquals(-35, prefs.getInt(HudSettings.PREF_PREFIX + "sensitivity", 0));
        assertFalse(prefs.contains(HudSettings.PREF_PREFIX + "aiming"));
        // Only the sensitivity change is queued, followed by a single persist.
        assertTrue(engineLog().endsWith("nativeQueueSettingByKey sensitivity -35\nnativePersistSettings\n"));
    }
}
