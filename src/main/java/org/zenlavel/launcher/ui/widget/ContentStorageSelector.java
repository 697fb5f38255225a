/*
 * Turns a storage type into a display label and shows a two-choice popup, internal or external,
 * for one game version. Both choices and the current value go through
 * LauncherStorage.normalizeContentStorageType with the version's isolation flag, so all three are
 * compared in the same normalized form. The callback runs only when the user picks a choice
 * different from the current one.
 */
package org.zenlavel.launcher.ui.widget;

import android.content.Context;
import android.view.View;

import java.util.function.Consumer;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.settings.FeatureSettings;
import org.zenlavel.launcher.util.LauncherStorage;

public final class ContentStorageSelector {
    private ContentStorageSelector() {}

    public static String label(Context c, FeatureSettings.StorageType t) {
        // VERSION_ISOLATION and VERSION_ISOLATION_EXTERNAL share one label; a null type throws
        // NullPointerException in the switch.
        return switch (t) {
            case INTERNAL -> c.getString(R.string.storage_internal);
            case EXTERNAL -> c.getString(R.string.storage_external);
            case VERSION_ISOLATION_INTERNAL ->
                    c.getString(R.string.storage_version_isolation) + " (" + c.getString(R.string.storage_internal) + ")";
            case VERSION_ISOLATION, VERSION_ISOLATION_EXTERNAL ->
                    c.getString(R.string.storage_version_isolation) + " (" + c.getString(R.string.storage_external) + ")";
        };
    }

    public static void show(View anchor, GameVersion version, FeatureSettings.StorageType current,
                            Consumer<FeatureSettings.StorageType> callback) {
        // Without a version no popup is shown and the callback never runs.
        if (version == null) return;
        FeatureSettings.StorageType[] options = new FeatureSettings.StorageType[]{
                LauncherStorage.normalizeContentStorageType(FeatureSettings.StorageType.INTERNAL, version.versionIsolation),
                LauncherStorage.normalizeContentStorageType(FeatureSettings.StorageType.EXTERNAL, version.versionIsolation)
        };
        FeatureSettings.StorageType normalized = LauncherStorage.normalizeContentStorageType(current, version.versionIsolation);
        LauncherPopup popup = new LauncherPopup(anchor).width(340).section(anchor.getContext().getString(R.string.content_ui_storage_location));
        // Each choice's id is its index in options; the one equal to the normalized current value
        // is marked.
        for (int i = 0; i < options.length; i++) popup.choice(i, label(anchor.getContext(), options[i]), options[i] == normalized);
        // Checks the index range before using it, and skips a re-pick of the current value.
        popup.onSelect(selected -> { if (selected >= 0 && selected < options.length && options[selected] != normalized) callback.accept(options[selected]); }).show();
    }
}
