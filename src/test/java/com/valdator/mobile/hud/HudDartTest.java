/*
 * Drives the HUD's Dart channel both ways on a Robolectric activity: fromDart plays a call that
 * Dart makes and returns its answer, toDart reads back the arguments of each call sent to Dart
 * under a method name, and engineLog lists the native calls that reached the engine, in order.
 * Settings tests check SharedPreferences together with the tail of that log, because a stored
 * value and its queued engine update must agree. FlutterHud keeps static state, so every test ends
 * by detaching it.
 */
package com.valdator.mobile.hud;

import static com.valdator.mobile.hud.AppHarness.engineLog;
import static com.valdator.mobile.hud.AppHarness.fromDart;
import static com.valdator.mobile.hud.AppHarness.idle;
import static com.valdator.mobile.hud.AppHarness.map;
import static com.valdator.mobile.hud.AppHarness.start;
import static com.valdator.mobile.hud.AppHarness.toDart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Vibrator;

import com.valdator.mobile.ReVCActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What Dart asks of the HUD, and what the engine sends to Dart through it. */
@RunWith(RobolectricTestRunner.class)
public class HudDartTest {

    @After
    public void detach() {
        FlutterHud.detach();
    }

    private static SharedPreferences settings() {
        return start().get().getSharedPreferences(HudSettings.PREF_FILE, Context.MODE_PRIVATE);
    }

    @Test
    public void loadSettingsGivesEveryDefaultAndQueuesThoseWithAWireId() throws Exception {
        // Called only to start the activity; nothing is written to the preferences, so every
        // default applies.
        settings();
        Map<?, ?> loaded = (Map<?, ?>) fromDart("loadSettings", null);
        // Comparing as lists checks the key order too: loadSettings must list the defaults in the
        // order defaults() gives them.
        assertEquals(new ArrayList<>(HudSettings.defaults().keySet()), new ArrayList<>(loaded.keySet()));
        StringBuilder queued = new StringBuilder();
        for (Map.Entry<String, Integer> def : HudSettings.defaults().entrySet()) {
            // texture_quality is read from the engine instead of being checked against its
            // default, and its place in the log is a nativeGetTextureQuality call.
            if (def.getKey().equals("texture_quality")) {
                queued.append("nativeGetTextureQuality\n");
                continue;
            }
            assertEquals(def.getKey(), def.getValue(), loaded.get(def.getKey()));
            Integer id = HudSettings.idFor(def.getKey());
            // Only keys that idFor maps to a wire id add a queued line; the others are loaded
            // without reaching the engine.
            if (id != null) queued.append("nativeQueueSetting ").append(id).append(' ').append(def.getValue()).append('\n');
        }
        // endsWith makes the expected lines the last ones logged, in defaults order; a key with id
        // 12 and default 5 would expect "nativeQueueSetting 12 5".
        assertTrue(engineLog().endsWith(queued.toString()));
    }

    @Test
    public void loadSettingsKeepsChoicesAndDropsWhatIsNotKept() {
        SharedPreferences prefs = settings();
        // Stores choices under the prefix loadSettings reads, along with a layout version of 1.
        prefs.edit().putInt("revc.stage.setting.brightness", 90)
                .putInt("revc.stage.setting.resolution", 70)
                .putInt("revc.stage.setting.on_foot_scheme", 2)
                .putInt("revc.stage.setting.sensor_layout", 1)
                .putInt("revc.stage.setting.texture_quality", 0)
                .putInt("revc.touch.layoutVersion", 1).commit();
        // Queues 2 under id 95 first; the test then expects texture_quality to read 2, not the
        // stored 0.
        RevcHudNative.nativeQueueSetting(95, 2);

        Map<?, ?> loaded = (Map<?, ?>) fromDart("loadSettings", null);
        assertEquals(90, loaded.get("brightness"));
        // The stored resolution of 70 is expected back as draw_distance, while resolution reads
        // 100 and its old key is removed.
        assertEquals(70, loaded.get("draw_distance"));
        assertEquals(100, loaded.get("resolution"));
        assertEquals(0, loaded.get("on_foot_scheme"));
        assertEquals(0, loaded.get("sensor_layout"));
        assertEquals(2, loaded.get("texture_quality"));
        assertFalse(prefs.contains("revc.stage.setting.resolution"));
        assertEquals(2, prefs.getInt("revc.touch.layoutVersion", -1));
        RevcHudNative.nativeQueueSetting(95, 1);
    }

    @Test
    public void saveAndResetSettingsStoreAndQueue() throws Exception {
        SharedPreferences prefs = settings();
        fromDart("saveSetting", map("key", "sensitivity", "value", 40));
        // An empty key and a string value are expected to be refused: nothing is stored for
        // aiming, and neither call adds to the log.
        fromDart("saveSetting", map("key", "", "value", 1));
        fromDart("saveSetting", map("key", "aiming", "value", "2"));
        // resetSettings stores both entries, but only one nativeQueueSetting line, carrying 30,
        // follows the by-key line for sensitivity.
        fromDart("resetSettings", map("values", map("fps_limit", 30, "keyboard", 0)));

        assertEquals(40, prefs.getInt("revc.stage.setting.sensitivity", 0));
        assertFalse(prefs.contains("revc.stage.setting.aiming"));
        assertEquals(30, prefs.getInt("revc.stage.setting.fps_limit", 0));
        assertEquals(0, prefs.getInt("revc.stage.setting.keyboard", 1));
        assertTrue(engineLog().endsWith("nativeQueueSettingByKey sensitivity 40\nnativeQueueSetting 34 30\n"));
    }

    @Test
    public void gameControlAndOtherCallsReachTheEngine() throws Exception {
        start();
        fromDart("pauseGame", null);
        fromDart("resumeGame", null);
        assertTrue(engineLog().contains("nativeQueuePauseAction 1\nnativeQueuePauseAction -1\n"));

        // A 2 by 3 snapshot under key 7 comes back to Dart as a snapshot call with the same key.
        fromDart("requestSnapshot", map("key", 7, "width", 2, "height", 3));
        Map<?, ?> snapshot = (Map<?, ?>) toDart("snapshot").get(0);
        assertEquals(7, snapshot.get("key"));
        // 24 bytes is 2 × 3 pixels at 4 bytes each.
        assertEquals(24, ((byte[]) snapshot.get("pixels")).length);

        // The garage call answers with its own name as type and its arguments, unchanged, as args.
        assertEquals(map("type", "garage", "args", map("slot", 2, "cars", Arrays.asList(1, 2))),
                fromDart("garage", map("slot", 2, "cars", Arrays.asList(1, 2))));
    }

    @Test
    public void deviceInfoForTheHud() {
        ReVCActivity activity = start().get();
        // deviceBattery reads the sticky broadcast: 45 on a scale of 50 gives level 90, and a full
        // status counts as charging.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        assertEquals(map("level", 90, "charging", true), fromDart("deviceBattery", null));

        fromDart("pauseAction", map("action", "forum"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://forum.game.example"), view.getData());

        assertEquals(map("side", 0.0, "depth", 0.0, "top", 0.0, "bottom", 0.0), fromDart("getCutout", null));

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A duration of 0 leaves the vibrator off, while 40 runs it for 40 milliseconds.
        FlutterHud.vibrate(0);
        assertFalse(shadowOf(vibrator).isVibrating());
        FlutterHud.vibrate(40);
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void engineEventsReachDart() {
        start();
        // The null argument is expected to reach Dart as an empty playerName, and the last
        // argument, true, as greenZone.
        FlutterHud.onUpdateHud(75.5f, 10f, 300, 22, 90, 13, 5, 1f, 2f, 0.5f, 4, null, 30, 2, 7, 60, true);
        FlutterHud.onServerUi(1, 2, 3, null);
        FlutterHud.onNametags("[{\"id\": 4, \"name\": \"Tom\"}]");
        // Payloads that do not parse are dropped: of two nametags and two garageList calls, one of
        // each reaches Dart.
        FlutterHud.onNametags("not json");
        FlutterHud.invokeJson("garageList", "{\"cars\": [{\"id\": 3, \"tuning\": null}]}");
        FlutterHud.invokeJson("garageList", "{bad");
        // Runs the queued main-looper work before the calls sent to Dart are read.
        idle();

        Map<?, ?> hud = (Map<?, ?>) toDart("updateHUD").get(0);
        assertEquals(75.5, hud.get("health"));
        assertEquals("", hud.get("playerName"));
        assertEquals(true, hud.get("greenZone"));
        assertEquals(Collections.singletonList(map("subtype", 1, "ui", 2, "action", 3, "data", "")), toDart("serverUi"));
        assertEquals(Collections.singletonList(Collections.singletonList(map("id", 4, "name", "Tom"))), toDart("nametags"));
        List<Object> garage = toDart("garageList");
        assertEquals(Collections.singletonList(map("cars", Collections.singletonList(map("id", 3, "tuning", null)))), garage);
    }
}
