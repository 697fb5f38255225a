/*
 * Finds where an instance's game data lives and expresses that location relative to the instance's
 * game directory, as a BedrockLayout. The version is located by matching its directory, and the
 * data directory follows the content storage preference. Any gap yields an unavailable layout
 * carrying NO_GAME_DATA.
 */
package org.zenlavel.launcher.core.packages;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.zenlavel.launcher.core.packages.engine.BedrockLayout;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.settings.FeatureSettings;
import org.zenlavel.launcher.util.LauncherStorage;

public final class InstanceContent {

    static final String NO_GAME_DATA =
            "this instance cannot hold, as where its game keeps its data is not known";

    private InstanceContent() {
    }

    public static BedrockLayout layout(Context context, File gameDir) {
        return layout(context, gameDir, versionAt(context, gameDir));
    }

    /**
     * The layout is unavailable when the context, the version or the data directory is unknown, or
     * when the data directory is on a different root than gameDir.
     */
    public static BedrockLayout layout(Context context, File gameDir, GameVersion version) {
        File dataDir = gameDataDir(context, version);
        String gameData = dataDir == null ? null : relativePath(gameDir, dataDir);
        if (gameData == null) {
            return BedrockLayout.unavailable(NO_GAME_DATA);
        }
        return BedrockLayout.gameData(gameData);
    }

    public static boolean isolated(GameVersion version) {
        return version != null && version.versionIsolation;
    }

    public static File gameDataDir(Context context, GameVersion version) {
        if (context == null || version == null || version.versionDir == null) {
            return null;
        }
        // An unset or unrecognized storage_type falls back to INTERNAL before LauncherStorage
        // adjusts it for version isolation.
        SharedPreferences prefs = context.getSharedPreferences("content_management", Context.MODE_PRIVATE);
        FeatureSettings.StorageType storageType;
        try {
            storageType = FeatureSettings.StorageType.valueOf(
                    prefs.getString("storage_type", FeatureSettings.StorageType.INTERNAL.name()));
        } catch (IllegalArgumentException e) {
            storageType = FeatureSettings.StorageType.INTERNAL;
        }
        storageType = LauncherStorage.normalizeContentStorageType(storageType, version.versionIsolation);
        return LauncherStorage.getContentGameDataDir(
                context, version.getStorageProfileId(), storageType);
    }

    /**
     * Custom versions are searched before installed ones and matched by exact absolute path,
     * without canonicalizing. Any RuntimeException from VersionManager gives null.
     */
    public static GameVersion versionAt(Context context, File gameDir) {
        if (context == null || gameDir == null) {
            return null;
        }
        List<GameVersion> versions = new ArrayList<>();
        try {
            VersionManager manager = VersionManager.get(context);
            if (manager.getCustomVersions() != null) {
                versions.addAll(manager.getCustomVersions());
            }
            if (manager.getInstalledVersions() != null) {
                versions.addAll(manager.getInstalledVersions());
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        String path = gameDir.getAbsolutePath();
        for (GameVersion version : versions) {
            if (version.versionDir != null
                    && version.versionDir.getAbsolutePath().equals(path)) {
                return version;
            }
        }
        return null;
    }

    /**
     * Both paths are made absolute and normalized first. Example: home /a/b with path /a/b/c/d
     * gives "c/d", and path /a/x gives "../x". Paths on different roots give null, and the
     * separator in the result is always '/'.
     */
    public static String relativePath(File home, File path) {
        try {
            Path root = home.getAbsoluteFile().toPath().normalize();
            Path target = path.getAbsoluteFile().toPath().normalize();
            if (root.getRoot() == null || !root.getRoot().equals(target.getRoot())) {
                return null;
            }
            return root.relativize(target).toString().replace(File.separatorChar, '/');
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
