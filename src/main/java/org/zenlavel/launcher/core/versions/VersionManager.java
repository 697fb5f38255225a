/*
 * The registry of game instances. Installed: the game app on the device (package
 * com.mojang.minecraftpe), whose workspace is the Minecraft root's folder named by its package.
 * Custom: every folder under the Minecraft root that holds a version.json, e.g.
 * {"versionName": "1.21.50", "name": "My pack", "isolation": true} (only versionName is needed;
 * the name defaults to the folder's, isolation to true). The selected instance is remembered in
 * SharedPreferences "versions".
 */
package org.zenlavel.launcher.core.versions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.zenlavel.launcher.util.LauncherStorage;

public final class VersionManager {

    public static final String GAME_PACKAGE = "com.mojang.minecraftpe";
    /** The file that marks a folder under the Minecraft root as an imported version. */
    public static final String VERSION_INFO = "version.json";
    private static final String SELECTED = "selected";

    private static volatile VersionManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private List<GameVersion> installed = Collections.emptyList();
    private List<GameVersion> custom = Collections.emptyList();
    private GameVersion selected;

    private VersionManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("versions", Context.MODE_PRIVATE);
    }

    /** The application's registry, scanned on first use. */
    public static VersionManager get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            synchronized (VersionManager.class) {
                if (instance == null || instance.context != app) {
                    VersionManager manager = new VersionManager(app);
                    manager.loadAllVersions();
                    instance = manager;
                }
            }
        }
        return instance;
    }

    /** The registry if get has run, else null. */
    public static VersionManager getIfInitialized() {
        return instance;
    }

    public synchronized List<GameVersion> getInstalledVersions() {
        return installed;
    }

    public synchronized List<GameVersion> getCustomVersions() {
        return custom;
    }

    /** The remembered instance, else the first one listed, else null. */
    public synchronized GameVersion getSelectedVersion() {
        return selected;
    }

    public synchronized void selectVersion(GameVersion version) {
        selected = version;
        prefs.edit().putString(SELECTED, version == null ? null : keyOf(version)).apply();
    }

    /** Rescans the installed game and the version folders. */
    public synchronized void loadAllVersions() {
        File root = LauncherStorage.getMinecraftRoot(context);
        List<GameVersion> foundInstalled = new ArrayList<>();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(GAME_PACKAGE, 0);
            String label = info.applicationInfo == null ? GAME_PACKAGE
                    : String.valueOf(pm.getApplicationLabel(info.applicationInfo));
            File workspace = new File(root, LauncherStorage.sanitizeProfileId(GAME_PACKAGE));
            foundInstalled.add(new GameVersion(GAME_PACKAGE,
                    info.versionName == null ? label : label + " (" + info.versionName + ")",
                    info.versionName, null, true, GAME_PACKAGE, false, new File(workspace, "mods")));
        } catch (PackageManager.NameNotFoundException e) {
            // The game app is not installed.
        }
        List<GameVersion> foundCustom = new ArrayList<>();
        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                JsonObject info = readInfo(new File(dir, VERSION_INFO));
                if (info == null || string(info.get("versionName")) == null) continue;
                String name = string(info.get("name"));
                JsonElement isolation = info.get("isolation");
                foundCustom.add(new GameVersion(dir.getName(),
                        name == null || name.trim().isEmpty() ? dir.getName() : name.trim(),
                        string(info.get("versionName")), dir, false, GAME_PACKAGE,
                        isolation == null || !isolation.isJsonPrimitive() || isolation.getAsBoolean(),
                        new File(dir, "mods")));
            }
        }
        installed = Collections.unmodifiableList(foundInstalled);
        custom = Collections.unmodifiableList(foundCustom);
        String wanted = prefs.getString(SELECTED, null);
        selected = null;
        for (GameVersion version : all()) {
            if (selected == null || keyOf(version).equals(wanted)) selected = version;
            if (keyOf(version).equals(wanted)) break;
        }
    }

    private List<GameVersion> all() {
        List<GameVersion> out = new ArrayList<>(installed);
        out.addAll(custom);
        return out;
    }

    private static String keyOf(GameVersion version) {
        return (version.isInstalled ? "installed:" : "custom:") + version.directoryName;
    }

    private static JsonObject readInfo(File file) {
        if (!file.isFile()) return null;
        try {
            JsonElement json = JsonParser.parseString(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String string(JsonElement element) {
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }
}
