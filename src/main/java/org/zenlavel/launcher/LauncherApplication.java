/*
 * The app's process: sets up the feature settings and the package service once, before any
 * screen starts.
 */
package org.zenlavel.launcher;

import android.app.Application;

import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.settings.FeatureSettings;

public class LauncherApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FeatureSettings.init(this);
        PackageService.init(this);
    }
}
