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

    private final Context app;
    private final SharedPreferences prefs;

    private FeatureSettings(Context app) {
        this.app = app;
        prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Creates the application's settings once; later calls with the same application keep them. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new FeatureSettings(app);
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
