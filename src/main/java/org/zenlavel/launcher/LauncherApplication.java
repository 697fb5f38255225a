/*
 * The app's process: sets up the feature settings, the build's CurseForge API key and the
 * package service once, before any screen starts.
 */
package org.zenlavel.launcher;

import android.app.Application;

import org.zenlavel.launcher.core.curseforge.CurseForgeClient;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.settings.FeatureSettings;

public class LauncherApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FeatureSettings.init(this);
        CurseForgeClient.setApiKey(getString(R.string.curseforge_api_key));
        PackageService.init(this);
    }
}
