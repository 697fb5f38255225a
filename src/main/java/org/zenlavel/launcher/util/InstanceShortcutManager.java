/*
 * The icons chosen for instances' home-screen shortcuts, kept per instance in one private
 * SharedPreferences file under the instance's storage profile id. InstanceIcons shows the saved
 * icon wherever the instance is listed.
 */
package org.zenlavel.launcher.util;

import android.content.Context;

import org.zenlavel.launcher.core.versions.GameVersion;

public final class InstanceShortcutManager {
    private static final String PREFS = "instance_shortcuts";

    private InstanceShortcutManager() {}

    /** The saved icon's path or URI for the instance, or null when none was saved. */
    public static String getSavedIconUri(Context context, GameVersion version) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("icon_" + version.getStorageProfileId(), null);
    }
}
