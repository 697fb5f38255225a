/*
 * Keeps the overlay menu's appearance and notification settings in one private SharedPreferences
 * file. Integer getters read through number, so a stored value outside a getter's range is clamped
 * on read rather than rejected. Each put opens its own edit and writes it with apply. palette
 * converts an older integer palette setting into a string preset id the first time it is read.
 * saveGeometry and resetPosition store or drop the size and position values that
 * ModMenuGeometry.fit takes.
 */
package org.zenlavel.launcher.core.mods.inbuilt.overlay;

import android.content.Context;
import android.content.SharedPreferences;

final class ModMenuPreferences {
    private final SharedPreferences prefs;

    public ModMenuPreferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("mod_menu_wind_appearance", Context.MODE_PRIVATE);
    }

    /**
     * A stored text_scale of 200, for example, reads as 135 while the stored value stays 200.
     */
    public int number(String key, int defaultValue, int minimum, int maximum) {
        return ModMenuGeometry.clamp(prefs.getInt(key, defaultValue), minimum, maximum);
    }

    public boolean flag(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void reset() {
        prefs.edit().clear().apply();
    }

    public int palette() {
        String paletteId = prefs.getString("palette_id", null);
        if (paletteId != null) {
            for (int index = 0; index < ModMenuTheme.PRESET_IDS.length; index++) {
                if (paletteId.equals(ModMenuTheme.PRESET_IDS[index])) return index;
            }
            // A stored id that matches no preset falls back to index 0, and the legacy key is not
            // consulted.
            return 0;
        }
        // With neither key present the default preset 0 is used.
        if (!prefs.contains("palette")) return 0;
        // Maps the old numeric palette setting onto the current preset indices.
        int[] legacy = {0, 0, 5, 3, 6, 1, 2, 4, 7, 3, 1, 5, 8, 5, 7, 0};
        int index = prefs.getInt("palette", 0);
        // Indices outside the table map to 0; a stored 2 yields legacy[2] = 5.
        int migrated = index >= 0 && index < legacy.length ? legacy[index] : 0;
        // Saving the migrated id also removes the "palette" key, so this conversion runs only
        // once.
        setPalette(migrated);
        return migrated;
    }

    public void setPalette(int index) {
        // Clamping to the first or last preset keeps the array lookup in bounds.
        index = ModMenuGeometry.clamp(index, 0, ModMenuTheme.PRESET_IDS.length - 1);
        prefs.edit().putString("palette_id", ModMenuTheme.PRESET_IDS[index]).remove("palette").apply();
    }

    public int accentSource() {
        return number("accent_source", 0, 0, 1);
    }

    public int customAccent() {
        // ORing with 0xFF000000 forces full opacity whatever alpha was stored.
        return prefs.getInt("accent", 0xFF737380) | 0xFF000000;
    }

    public int mode() {
        return number("theme", 1, 0, 2);
    }

    public int dim() {
        return number("dim", 10, 0, 60);
    }

    public int radius() {
        return number("radius", 14, 6, 22);
    }

    public int elementRadius() {
        return number("element_radius", 8, 3, 14);
    }

    public int textScale() {
        return number("text_scale", 100, 85, 135);
    }

    public int buttonSize() {
        return number("button_size", 53, 32, 76);
    }

    public int buttonShape() {
        return number("button_shape", 1, 0, 2);
    }

    public int width(boolean collapsed) {
        // Collapsed and expanded widths have separate keys and defaults (52 and 100) but share
        // height and position.
        return number(collapsed ? "list_width" : "width", collapsed ? 52 : 100, 35, 100);
    }

    public int height() {
        return number("height", 100, 55, 100);
    }

    public int positionX() {
        return number("position_x", 500, 0, 1000);
    }

    public int positionY() {
        return number("position_y", 500, 0, 1000);
    }

    public int notificationLimit() {
        return number("notification_limit", 3, 1, 4);
    }

    public int notificationDuration() {
        return number("notification_duration", 2500, 1000, 6000);
    }

    public int notificationPosition() {
        return number("notification_position", 5, 0, 5);
    }

    public boolean notifyDisabled() {
        return flag("notification_disabled", false);
    }

    public boolean notificationProgress() {
        return flag("notification_progress", true);
    }

    public boolean notificationCompact() {
        return flag("notification_compact", false);
    }

    /**
     * Values are written unclamped; the getters clamp them on read. The collapsed flag chooses the
     * same width key that width(collapsed) later reads.
     */
    public void saveGeometry(int width, int height, int x, int y, boolean collapsed) {
        prefs.edit()
                .putInt(collapsed ? "list_width" : "width", width)
                .putInt("height", height)
                .putInt("position_x", x)
                .putInt("position_y", y)
                .apply();
    }

    public void resetPosition() {
        // With these keys removed the getters return full size and the centred 500/500 position,
        // while appearance settings are kept.
        prefs.edit().remove("width").remove("list_width").remove("height")
                .remove("position_x").remove("position_y").apply();
    }
}
