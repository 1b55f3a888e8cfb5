/*
 * Holds the launcher's fixed table of HUD settings. DEFAULTS maps each setting key to an integer
 * default, and IDS maps a subset of those keys to integer wire ids; both are built once at class
 * load and wrapped read-only. Callers get the whole default table through defaults() and turn a
 * single key into its wire id through idFor(), which yields null for keys without a wire id.
 * Persisted values are stored in PREF_FILE under PREF_PREFIX followed by the key, so brightness is
 * stored as revc.stage.setting.brightness. OLD_GFX_DEFAULTS keeps five earlier graphics defaults
 * next to the preferences keys for the graphics-defaults migration and the touch layout version.
 */
package com.valdator.mobile.hud;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HUD setting table: every setting key with its default value and its wire id.
 */
public final class HudSettings {

    /**
     * The private constructor keeps the class from being instantiated, since it only exposes
     * static members.
     */
    private HudSettings() {}

    /** Name of the preferences file holding persisted setting values. */
    public static final String PREF_FILE = "revc.stage.settings";
    /** Prefix for persisted setting values; the setting key follows it. */
    public static final String PREF_PREFIX = "revc.stage.setting.";
    /** Preferences key marking the graphics-defaults migration. */
    static final String GFX_DEFAULTS_KEY = "revc.gfxdefaults.t2";
    /** Preferences key holding the stored touch layout version. */
    static final String TOUCH_LAYOUT_VERSION_KEY = "revc.touch.layoutVersion";
    /**
     * Earlier graphics defaults, keyed by setting key.
     */
    static final Map<String, Integer> OLD_GFX_DEFAULTS = Collections.unmodifiableMap(new LinkedHashMap<String, Integer>() {{
        // Each of these five keys also appears in DEFAULTS with a different value. For example,
        // brightness was 70 and is now 80, draw_distance was 70 and is now 40, and postprocessing
        // was 1 and is now 3, so a stored value can be compared against the earlier default for
        // the same key.
        put("brightness", 70);
        put("draw_distance", 70);
        put("gfx_motionblur", 1);
        put("postprocessing", 1);
        put("gfx_vol_clouds", 0);
    }});

    /**
     * key -> default.
     */
    private static final Map<String, Integer> DEFAULTS = Collections.unmodifiableMap(new LinkedHashMap<String, Integer>() {{
        // LinkedHashMap keeps these entries in the order written here, so iterating defaults()
        // visits them in this order. The unmodifiable wrapper makes any put or remove through
        // defaults() throw UnsupportedOperationException. Adding a setting means adding its
        // default here and, when it needs one, a wire id in IDS.
        put("control_on_foot", 0);
        put("control_in_car", 0);
        put("on_foot_scheme", 0);
        put("sensor_layout", 0);
        put("touch_steering", 0);
        put("accelerometer", 0);
        put("invert_look", 0);
        put("bike_analog", 0);
        put("sensitivity", 27);
        put("aiming", 1);
        put("effects_quality", 2);
        put("brightness", 80);
        put("resolution", 100);
        put("draw_distance", 40);
        put("fps_limit", 60);
        put("shadows", 1);
        put("car_reflections", 1);
        put("sfx_volume", 80);
        put("radio_volume", 0);
        put("surround", 1);
        put("radio_autotune", 0);
        put("voice_volume", 50);
        put("stream_volume", 80);
        put("keyboard", 1);
        put("voice_button", 1);
        put("hud_style", 0);
        put("nickname_style", 0);
        put("chat_timestamp", 0);
        put("chat_style", 1);
        put("vibration", 1);
        put("postprocessing", 3);
        put("keep_wheel_angle", 0);
        put("nametag_render", 0);
        put("hq_water", 0);
        put("texture_quality", 1);
        put("graphics_preset", 2);
        put("gfx_rays", 1);
        put("gfx_fog", 1);
        put("soft_shadows", 1);
        put("sky_quality", 2);
        put("vehicle_dirt", 1);
        put("proc_objects", 2);
        put("lod_links", 1);
        put("fx_quality", 3);
        put("adaptive_perf", 1);
        put("climb_onto_cars", 0);
        put("climb_interiors", 0);
        put("ps2_alpha", 0);
        put("gfx_fsr", 1);
        put("fsr_mode", 1);
        put("fsr_sharpness", 85);
        put("gfx_aa", 1);
        put("gfx_ssao", 1);
        put("gfx_ssr", 1);
        put("world_light", 1);
        put("gfx_sun_shadows", 1);
        put("car_paint", 1);
        put("car_flake", 1);
        put("gfx_filmic", 1);
        put("gfx_autoexposure", 1);
        put("gfx_filmgrain", 1);
        put("gfx_nightlights", 1);
        put("gfx_lamphalo", 1);
        put("gfx_ground", 1);
        put("gfx_foliage", 1);
        put("gfx_grass", 1);
        put("gfx_photosky", 0);
        put("gfx_sky_dome", 1);
        put("gfx_vol_clouds", 1);
        put("gfx_night_sky", 1);
        put("gfx_sun_glare", 1);
        put("gfx_wet_streaks", 1);
        put("gfx_foliage_ao", 1);
        put("gfx_grass_scatter", 1);
        put("gfx_bounce", 1);
        put("gfx_crisp", 1);
        put("gfx_walldetail", 1);
        put("gfx_de_headlights", 1);
        put("gfx_neon", 1);
        put("ui_liquid_glass", 0);
        put("gfx_pedlight", 1);
        put("gfx_water", 1);
        put("gfx_underwater", 1);
        put("lod_fade", 1);
        put("far_distance", 1);
        put("aerial_haze", 1);
        put("gfx_softparticles", 1);
        put("gfx_fxshading", 1);
        put("gfx_fxextra", 1);
        put("gfx_rain", 1);
        put("gfx_lens_drops", 1);
        put("gfx_lensflare", 1);
        put("gfx_lensdirt", 1);
        put("gfx_anamorphic", 1);
        put("gfx_motionblur", 0);
        put("gfx_dof", 1);
        put("gfx_night_windows", 0);
        put("gfx_lamp_glow", 1);
        // tablet_setting_0 through tablet_setting_12 default to 1, except 8, 9 and 12, which
        // default to 0. Of these, only tablet_setting_4 has a wire id.
        put("tablet_setting_0", 1);
        put("tablet_setting_1", 1);
        put("tablet_setting_2", 1);
        put("tablet_setting_3", 1);
        put("tablet_setting_4", 1);
        put("tablet_setting_5", 1);
        put("tablet_setting_6", 1);
        put("tablet_setting_7", 1);
        put("tablet_setting_8", 0);
        put("tablet_setting_9", 0);
        put("tablet_setting_10", 1);
        put("tablet_setting_11", 1);
        put("tablet_setting_12", 0);
        put("tablet_wallpaper", 0);
        put("outfit_guns", 1);
        put("damage_informer", 1);
        put("text3d_in_vehicle", 1);
        put("hp_armour_text", 0);
        put("chat_height", 0);
        // chat_font_size is the only default in this table below zero.
        put("chat_font_size", -1);
        put("interaction_mode", 1);
        put("interaction_target", 2);
        put("interaction_style", 0);
        put("launcher_debug_info", 0);
        put("accessories_in_vehicle", 1);
    }});

    /**
     * key -> wire id. Keys without an entry have no wire id.
     */
    private static final Map<String, Integer> IDS = Collections.unmodifiableMap(new LinkedHashMap<String, Integer>() {{
        // Wire ids do not follow key order and leave gaps between 0 and 243, so a new id has to be
        // checked against every value below; no two keys here currently share an id. Keys that
        // appear in DEFAULTS but not here, such as control_on_foot, keyboard, chat_style or
        // tablet_wallpaper, make idFor return null.
        put("sensor_layout", 9);
        put("touch_steering", 3);
        put("accelerometer", 8);
        put("invert_look", 15);
        put("bike_analog", 18);
        put("sensitivity", 23);
        put("aiming", 6);
        put("effects_quality", 0);
        put("brightness", 16);
        put("resolution", 1);
        put("draw_distance", 2);
        put("fps_limit", 34);
        put("shadows", 5);
        put("car_reflections", 7);
        put("sfx_volume", 11);
        put("radio_volume", 12);
        put("surround", 13);
        put("radio_autotune", 33);
        put("vibration", 29);
        put("nickname_style", 40);
        put("on_foot_scheme", 41);
        put("postprocessing", 60);
        put("voice_volume", 90);
        put("voice_button", 91);
        // Ids 238 to 243 are spread over several lines rather than grouped: stream_volume takes
        // 241, between interaction_style at 240 and launcher_debug_info at 242.
        put("stream_volume", 241);
        put("keep_wheel_angle", 70);
        put("nametag_render", 92);
        put("tablet_setting_4", 93);
        put("hq_water", 94);
        put("texture_quality", 95);
        put("graphics_preset", 96);
        put("text3d_in_vehicle", 97);
        put("interaction_mode", 238);
        put("interaction_target", 239);
        put("interaction_style", 240);
        put("launcher_debug_info", 242);
        put("accessories_in_vehicle", 243);
        put("gfx_rays", 98);
        put("gfx_fog", 99);
        put("soft_shadows", 100);
        put("sky_quality", 101);
        put("vehicle_dirt", 102);
        put("proc_objects", 103);
        put("lod_links", 104);
        put("fx_quality", 105);
        put("adaptive_perf", 106);
        put("climb_onto_cars", 107);
        put("climb_interiors", 108);
        put("ps2_alpha", 120);
        // Several entries share one line here, but each put is still its own key with its own id,
        // 130 to 135 across these two lines.
        put("gfx_fsr", 130);   put("fsr_mode", 131);   put("fsr_sharpness", 132);
        put("gfx_aa", 133);    put("gfx_ssao", 134);     put("gfx_ssr", 135);
        put("world_light", 136);
        put("gfx_sun_shadows", 137);
        put("car_paint", 143);
        put("car_flake", 144);
        put("gfx_filmic", 147);
        put("gfx_autoexposure", 148);
        put("gfx_filmgrain", 149);
        put("gfx_nightlights", 160);
        put("gfx_lamphalo", 161);
        put("gfx_ground", 163);
        put("gfx_foliage", 170);
        put("gfx_grass", 171);
        put("gfx_photosky", 180);
        put("gfx_sky_dome", 181);
        put("gfx_vol_clouds", 182);
        put("gfx_night_sky", 183);
        put("gfx_sun_glare", 184);
        put("gfx_wet_streaks", 164);
        put("gfx_foliage_ao", 172);
        put("gfx_grass_scatter", 173);
        put("gfx_bounce", 230);
        put("gfx_crisp", 231);
        put("gfx_walldetail", 232);
        put("gfx_de_headlights", 236);
        put("gfx_neon", 237);
        put("gfx_pedlight", 138);
        put("gfx_water", 139);
        put("gfx_underwater", 145);
        put("lod_fade", 140);
        put("far_distance", 141);
        put("aerial_haze", 142);
        put("gfx_softparticles", 146);
        put("gfx_fxshading", 150); put("gfx_fxextra", 151);
        put("gfx_rain", 152);
        put("gfx_lens_drops", 153);
        put("gfx_lensflare", 154); put("gfx_lensdirt", 155); put("gfx_anamorphic", 156);
        put("gfx_motionblur", 157); put("gfx_dof", 158); put("gfx_night_windows", 159);
        put("gfx_lamp_glow", 162);
    }});

    /**
     * Returns the shared read-only map itself rather than a copy, so every caller sees the same
     * instance and the same iteration order. A caller that wants to change values must copy the
     * map first.
     */
    public static Map<String, Integer> defaults() {
        return DEFAULTS;
    }

    /**
     * Looks the key up in IDS. The result is null for a key with no wire id, for an unknown key
     * and for a null key, so a caller must check it before unboxing to int, or the unboxing throws
     * NullPointerException. For example, idFor("brightness") gives 16, while idFor("keyboard")
     * gives null.
     */
    static Integer idFor(String key) {
        return IDS.get(key);
    }
}
