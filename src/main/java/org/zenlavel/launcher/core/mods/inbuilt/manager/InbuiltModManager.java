/*
 * Keeps the mod menu settings that belong to the inbuilt mods rather than to the menu's look: the
 * compact list layout, the floating button shown only in the pause menu, notifications on or off,
 * the menu and floating button opacities (percent) and the key that opens the menu (a key code, 0
 * when unbound), stored in their own preferences file. An instance is only a
 * view of that file, which the framework caches per process, so getInstance hands out a fresh one.
 */
package org.zenlavel.launcher.core.mods.inbuilt.manager;

import android.content.Context;
import android.content.SharedPreferences;

public final class InbuiltModManager {
    private final SharedPreferences prefs;

    private InbuiltModManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("inbuilt_mods", Context.MODE_PRIVATE);
    }

    public static InbuiltModManager getInstance(Context context) {
        return new InbuiltModManager(context);
    }

    public boolean isModMenuCompact() {
        return prefs.getBoolean("mod_menu_compact", false);
    }

    public void setModMenuCompact(boolean compact) {
        prefs.edit().putBoolean("mod_menu_compact", compact).apply();
    }

    public boolean isModMenuPauseMenuOnly() {
        return prefs.getBoolean("mod_menu_pause_menu_only", false);
    }

    public void setModMenuPauseMenuOnly(boolean pauseMenuOnly) {
        prefs.edit().putBoolean("mod_menu_pause_menu_only", pauseMenuOnly).apply();
    }

    public boolean isModMenuNotifications() {
        return prefs.getBoolean("mod_menu_notifications", true);
    }

    public void setModMenuNotifications(boolean notifications) {
        prefs.edit().putBoolean("mod_menu_notifications", notifications).apply();
    }

    public int getModMenuOpacity() {
        return prefs.getInt("mod_menu_opacity", 100);
    }

    public void setModMenuOpacity(int opacity) {
        prefs.edit().putInt("mod_menu_opacity", opacity).apply();
    }

    public int getModMenuButtonOpacity() {
        return prefs.getInt("mod_menu_button_opacity", 100);
    }

    public void setModMenuButtonOpacity(int opacity) {
        prefs.edit().putInt("mod_menu_button_opacity", opacity).apply();
    }

    public int getModMenuKeybind() {
        return prefs.getInt("mod_menu_keybind", 0);
    }

    public void setModMenuKeybind(int keyCode) {
        prefs.edit().putInt("mod_menu_keybind", keyCode).apply();
    }
}
