/*
 * Sets up one game instance for package tests. It resets process-wide singletons and caches,
 * initializes settings and PackageService, turns mirrors off, and writes a version.json so that
 * VersionManager reports exactly one custom version. Tests then use its context, service, version
 * and folders, and the static helpers build manifest and lip.toml text.
 */
package org.zenlavel.launcher.core.packages;

import static org.zenlavel.launcher.core.packages.engine.LocalPackagesTest.write;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.settings.FeatureSettings;
import org.zenlavel.launcher.util.LauncherStorage;

/** Starts the package service as the app does and makes an instance folder on disk. */
final class Instance {
    final Context context = RuntimeEnvironment.getApplication();
    final PackageService service;
    final GameVersion version;
    final File dir;
    final File data;

    Instance(String gameVersion) throws Exception {
        FeatureSettings.init(context);
        // The service and the catalogue singleton are reset before init so that an earlier test in
        // the same JVM leaves nothing behind.
        PackageService.set(null);
        clear(Catalog.class, "instance");
        // The loader database client keeps its last result in the private memory field, and
        // clearing it stops an earlier test's database from being reused.
        Field db = LeviLamina.DbClient.class.getDeclaredField("memory");
        db.setAccessible(true);
        db.set(LeviLamina.DbClient.get(), null);
        PackageService.init(context);
        service = PackageService.get();
        // Tests reach GitHub directly, whatever region the machine is set to.
        PackageService.setMirrorMode(PackageService.MirrorMode.OFF);
        // A single version.json in the pack folder gives VersionManager one custom version, taken
        // here as the first in its list.
        write(new File(LauncherStorage.getVersionDir(context, "pack"), "version.json"),
                "{\"versionName\": \"" + gameVersion + "\"}");
        version = VersionManager.get(context).getCustomVersions().get(0);
        dir = version.versionDir;
        data = new File(dir, "games/com.mojang");
    }

    /** The process-wide caches live as long as the test JVM. */
    static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * A minimal pack manifest at version 1.0.0 with one data module, for the given uuid and name.
     */
    static String packManifest(String uuid, String name) {
        return "{\"format_version\":2,\"header\":{\"uuid\":\"" + uuid + "\",\"name\":\"" + name
                + "\",\"version\":[1,0,0]},\"modules\":[{\"type\":\"data\"}]}";
    }

    /** A lip.toml with one client entry for this device. */
    static String lipToml(String id, String version, String deps, String assets) {
        // The deps line is left out when deps is empty; the assets text is appended as given.
        return "format = 4\nid = \"" + id + "\"\nversion = \"" + version + "\"\n[info]\nname = \"Demo\"\n"
                + "[[variants.\"\"]]\nside = \"client\"\nplatform = \"" + PackageService.rid() + "\"\n"
                + (deps.isEmpty() ? "" : "deps = { " + deps + " }\n") + assets + "\n";
    }
}
