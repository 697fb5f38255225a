/*
 * Lists, enables, disables and deletes the mods of one instance. A mod is a folder under the
 * instance's mods directory holding manifest.json (enabled) or manifest.json.close (disabled).
 * getInstance is the manager of the selected instance.
 */
package org.zenlavel.launcher.core.mods;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.core.versions.VersionManager;

/**
 * Keeps a cached, name-sorted list of the mod folders of one game version and changes a mod's
 * state by renaming its manifest. getInstance holds one shared manager and replaces it whenever
 * the selected version is a different object. forVersion reuses that manager only for the same
 * version and otherwise returns an unshared one with its own list. setModEnabled rereads the
 * folder after renaming; deleteModFolder is static and leaves every cached list stale until
 * refreshMods runs.
 */
public final class ModManager {

    private static final String MANIFEST = "manifest.json";
    private static final String DISABLED = MANIFEST + ".close";

    private static ModManager current;

    private final GameVersion version;
    private List<Mod> mods;

    private ModManager(GameVersion version) {
        this.version = version;
    }

    /** The manager of the selected instance; a new one once the selection changes. */
    public static synchronized ModManager getInstance() {
        VersionManager versions = VersionManager.getIfInitialized();
        GameVersion selected = versions == null ? null : versions.getSelectedVersion();
        // Versions are compared by reference; when nothing is selected the manager's version is
        // null and its list stays empty.
        if (current == null || current.version != selected) {
            current = new ModManager(selected);
        }
        return current;
    }

    public static ModManager forVersion(GameVersion version) {
        ModManager manager = getInstance();
        // A manager made here is not stored in current, so getInstance never hands it out.
        return manager.version == version ? manager : new ModManager(version);
    }

    public GameVersion getCurrentVersion() {
        return version;
    }

    public synchronized List<Mod> getMods() {
        // The list is built on the first call and served from cache afterwards.
        if (mods == null) refreshMods();
        return mods;
    }

    /** Rereads the mods folder. */
    public synchronized void refreshMods() {
        List<Mod> found = new ArrayList<>();
        File[] dirs = version == null || version.modsDir == null
                ? null : version.modsDir.listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                File enabled = new File(dir, MANIFEST);
                File disabled = new File(dir, DISABLED);
                // A folder with neither manifest is not a mod and is skipped; when both exist, the
                // enabled one is read.
                if (!enabled.isFile() && !disabled.isFile()) continue;
                String name = nameOf(enabled.isFile() ? enabled : disabled);
                // Without a readable name the folder name stands in, e.g. folder "foo" with a
                // broken manifest lists as "foo".
                found.add(new Mod(dir.getName(), name == null ? dir.getName() : name, enabled.isFile()));
            }
        }
        mods = Collections.unmodifiableList(found);
    }

    /** Renames the folder's manifest to enable or disable the mod. */
    public synchronized void setModEnabled(String folder, boolean enabled) {
        if (version == null || version.modsDir == null) return;
        File dir = new File(version.modsDir, folder);
        File from = new File(dir, enabled ? DISABLED : MANIFEST);
        File to = new File(dir, enabled ? MANIFEST : DISABLED);
        // Nothing happens when the mod is already in the wanted state or both files exist; only a
        // failed rename throws.
        if (from.isFile() && !to.exists() && !from.renameTo(to)) {
            throw new IllegalStateException("cannot rename " + from + " to " + to);
        }
        refreshMods();
    }

    /** Deletes mods/folder with everything in it; true when it is gone. */
    public static boolean deleteModFolder(File modsDir, String folder) {
        File dir = new File(modsDir, folder);
        delete(dir);
        // File.delete reports failure only by its return value, which delete ignores, so success
        // is judged by existence.
        return !dir.exists();
    }

    private static void delete(File file) {
        // A symbolic link is not descended into, so only the link itself is removed.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    private static String nameOf(File manifest) {
        try {
            JsonElement json = JsonParser.parseString(
                    new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
            JsonElement name = json.isJsonObject() ? json.getAsJsonObject().get("name") : null;
            return name != null && name.isJsonPrimitive() ? name.getAsString() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
