/*
 * Launcher feature switches kept in SharedPreferences "feature_settings": whether package scripts
 * may run and the package mirror mode. The process-wide instance is created once by init, which
 * the application calls at start before PackageService.init.
 */
package org.zenlavel.launcher.settings;

import android.content.Context;
import android.content.SharedPreferences;

public final class FeatureSettings {

    /** Where an instance keeps its game data (worlds, packs); see LauncherStorage. */
    public enum StorageType {
        INTERNAL,
        EXTERNAL,
        VERSION_ISOLATION_INTERNAL,
        VERSION_ISOLATION,
        VERSION_ISOLATION_EXTERNAL
    }

    private static final String PREFS = "feature_settings";
    private static final String PKG_RUN_SCRIPTS = "pkg_run_scripts";
    private static final String PKG_MIRROR_MODE = "pkg_mirror_mode";

    private static volatile FeatureSettings instance;

    private final SharedPreferences prefs;

    private FeatureSettings(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Creates the process-wide settings once; later calls keep the first. */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new FeatureSettings(context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE));
        }
    }

    public static FeatureSettings getInstance() {
        FeatureSettings current = instance;
        if (current == null) {
            throw new IllegalStateException("FeatureSettings.init has not run");
        }
        return current;
    }

    /** Package scripts (hooks) stay off until the user turns them on. */
    public boolean isPkgRunScripts() {
        return prefs.getBoolean(PKG_RUN_SCRIPTS, false);
    }

    public void setPkgRunScripts(boolean run) {
        prefs.edit().putBoolean(PKG_RUN_SCRIPTS, run).apply();
    }

    /** The stored mirror mode ("on" / "off"), or null for automatic. */
    public String getPkgMirrorMode() {
        return prefs.getString(PKG_MIRROR_MODE, null);
    }

    /** Null clears the stored mode. */
    public void setPkgMirrorMode(String mode) {
        if (mode == null) {
            prefs.edit().remove(PKG_MIRROR_MODE).apply();
        } else {
            prefs.edit().putString(PKG_MIRROR_MODE, mode).apply();
        }
    }
}
