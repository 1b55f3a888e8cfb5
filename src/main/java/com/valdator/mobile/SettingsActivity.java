/*
 * Shows one signed-number row per entry of HudSettings.defaults(), filled from the shared
 * preferences file or else the default. On pause it writes back only the fields whose parsed value
 * differs from what was last shown or saved. onCreate fills mFields and mShown under the same keys
 * in the same order, and onPause walks mFields and reads mShown, so it relies on onCreate having
 * run first. Each change is stored under PREF_PREFIX plus the key and queued to the engine one at
 * a time, and then the engine is asked once to persist.
 */
package com.valdator.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valdator.mobile.hud.HudSettings;
import com.valdator.mobile.hud.RevcHudNative;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The native settings screen: one row per HUD setting, with its stored value (else the default)
 * in a number field. Changed fields are stored and queued to the engine when the screen is left.
 */
public class SettingsActivity extends Activity {

    /**
     * The field for each setting key, in the order defaults() gave them; onPause walks this map.
     */
    private final Map<String, EditText> mFields = new LinkedHashMap<>();
    /** The value each field showed, so that only changes are saved. */
    private final Map<String, Integer> mShown = new LinkedHashMap<>();

    private SharedPreferences prefs() {
        return getSharedPreferences(HudSettings.PREF_FILE, Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = prefs();
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (Map.Entry<String, Integer> def : HudSettings.defaults().entrySet()) {
            // A key that was never saved reads as its default, so the field shows the default
            // without storing it.
            int value = prefs.getInt(HudSettings.PREF_PREFIX + def.getKey(), def.getValue());
            TextView label = new TextView(this);
            label.setText(def.getKey());
            EditText field = new EditText(this);
            // The signed flag lets a value such as -35 be typed; text set in code is not checked
            // here, and onPause screens it out by parsing.
            field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            field.setText(String.valueOf(value));
            LinearLayout row = new LinearLayout(this);
            // Zero width with weight 1 on both views splits the row into equal halves.
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            list.addView(row);
            mFields.put(def.getKey(), field);
            mShown.put(def.getKey(), value);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = prefs().edit();
        boolean changed = false;
        for (Map.Entry<String, EditText> field : mFields.entrySet()) {
            String key = field.getKey();
            int value;
            // An empty field or one that is not a number is left unsaved.
            try { value = Integer.parseInt(field.getValue().getText().toString().trim()); }
            catch (NumberFormatException e) { continue; }
            // Unchanged values are skipped, so opening and leaving the screen writes nothing: a
            // field shown as 27 and still 27 is neither stored nor queued.
            if (value == mShown.get(key)) continue;
            editor.putInt(HudSettings.PREF_PREFIX + key, value);
            // Updating mShown means a second pause without further edits saves nothing again.
            mShown.put(key, value);
            changed = true;
            try {
                // An UnsatisfiedLinkError from the native call is swallowed, so the preference put
                // above is still applied.
                RevcHudNative.nativeQueueSettingByKey(key, value);
            } catch (UnsatisfiedLinkError ignored) {
            }
        }
        // The preferences are applied before the engine is told to persist.
        editor.apply();
        // nativePersistSettings runs at most once per pause, and only when at least one value was
        // queued.
        if (!changed) return;
        try {
            RevcHudNative.nativePersistSettings();
        } catch (UnsatisfiedLinkError ignored) {
        }
    }
}
