/*
 * Where the launcher keeps game instances and their game data. Every instance folder sits under
 * the Minecraft root (filesDir/minecraft): an imported version in its own folder, the installed
 * game's workspace in a folder named by its storage profile. Game data (worlds, packs) lives in
 * games/com.mojang under one of four places: shared internal, shared external, or, with version
 * isolation, the instance's own folder (internal) or its twin under external storage.
 */
package org.zenlavel.launcher.util;

import android.content.Context;

import java.io.File;

import org.zenlavel.launcher.settings.FeatureSettings.StorageType;

public final class LauncherStorage {

    private static final String GAME_DATA = "games/com.mojang";

    private LauncherStorage() {
    }

    public static File getMinecraftRoot(Context context) {
        return new File(context.getFilesDir(), "minecraft");
    }

    /** The folder of the instance named dirName; the same as getMinecraftRoot's child. */
    public static File getVersionDir(Context context, String dirName) {
        return new File(getMinecraftRoot(context), dirName);
    }

    /** Letters, digits, '.', '_' and '-' stay; anything else becomes '_'; blank gives "default". */
    public static String sanitizeProfileId(String profileId) {
        String id = profileId == null ? "" : profileId.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        return id.isEmpty() || id.equals(".") || id.equals("..") ? "default" : id;
    }

    /**
     * Maps a storage choice to the form that fits the instance: with isolation the internal and
     * external choices become their isolated forms, without it the isolated forms fall back to the
     * shared ones. The old VERSION_ISOLATION counts as external.
     */
    public static StorageType normalizeContentStorageType(StorageType type, boolean versionIsolation) {
        if (type == null) type = StorageType.INTERNAL;
        boolean external = type == StorageType.EXTERNAL
                || type == StorageType.VERSION_ISOLATION
                || type == StorageType.VERSION_ISOLATION_EXTERNAL;
        if (versionIsolation) {
            return external ? StorageType.VERSION_ISOLATION_EXTERNAL : StorageType.VERSION_ISOLATION_INTERNAL;
        }
        return external ? StorageType.EXTERNAL : StorageType.INTERNAL;
    }

    public static File getContentGameDataDir(Context context, String storageProfileId, StorageType type) {
        String profile = sanitizeProfileId(storageProfileId);
        switch (normalizeContentStorageType(type, type == StorageType.VERSION_ISOLATION_INTERNAL
                || type == StorageType.VERSION_ISOLATION
                || type == StorageType.VERSION_ISOLATION_EXTERNAL)) {
            case EXTERNAL:
                return new File(externalRoot(context), GAME_DATA);
            case VERSION_ISOLATION_INTERNAL:
                return new File(getVersionDir(context, profile), GAME_DATA);
            case VERSION_ISOLATION_EXTERNAL:
                return new File(new File(externalRoot(context), "minecraft/" + profile), GAME_DATA);
            default:
                return new File(context.getFilesDir(), GAME_DATA);
        }
    }

    private static File externalRoot(Context context) {
        File external = context.getExternalFilesDir(null);
        return external != null ? external : context.getFilesDir();
    }
}
