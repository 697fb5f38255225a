/*
 * Stores three per-appearance preferences (base mode, color and opacity) in one private
 * SharedPreferences file, keeping a separate key set for the tinted and untinted variants by
 * suffixing each key. The getters sanitize what they read, and setBase writes all three values at
 * once and then asks PersonalizationManager to refresh background effects.
 */
package org.zenlavel.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access point for the UI base settings (mode, color and opacity), stored
 * separately for dark and light appearance.
 */
public final class UiSettings {
    private static final String PREFS = "ui_prefs";

    private UiSettings() {}

    /**
     * Pins value into [min, max], so clamp(130, 0, 100) gives 100 and clamp(-5, 0, 100) gives 0;
     * if min exceeds max the result is always min.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static final String BASE_NONE = "none";
    public static final String BASE_THEME = "theme";
    public static final String BASE_COLOR = "color";

    /**
     * Suffix that splits every key, so tinted ("dark") and untinted ("light") settings never share
     * stored values.
     */
    private static String mode(boolean tinted) {
        return tinted ? "dark" : "light";
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getBaseMode(Context context, boolean tinted) {
        String mode = prefs(context).getString("base_mode_" + mode(tinted), BASE_NONE);
        // Any other stored string, including an unknown one written through setBase, reads back as
        // BASE_NONE.
        if (BASE_THEME.equals(mode) || BASE_COLOR.equals(mode)) return mode;
        return BASE_NONE;
    }

    public static int getBaseColor(Context context, boolean tinted) {
        return prefs(context).getInt("base_color_" + mode(tinted), tinted ? 0xFF18181B : 0xFFFFFFFF);
    }

    public static int getBaseOpacity(Context context, boolean tinted) {
        return clamp(prefs(context).getInt("base_opacity_" + mode(tinted), 50), 0, 100);
    }

    public static void setBase(Context context, boolean tinted, String mode, int color, int opacity) {
        // One editor writes all three keys together; the color is ORed with 0xFF000000 so its
        // alpha byte is always full, and the mode is stored unchecked.
        prefs(context).edit()
                .putString("base_mode_" + mode(tinted), mode)
                .putInt("base_color_" + mode(tinted), color | 0xFF000000)
                .putInt("base_opacity_" + mode(tinted), clamp(opacity, 0, 100))
                .apply();
        PersonalizationManager.bumpBackgroundEffects();
    }
}
