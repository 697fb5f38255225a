/*
 * Finds content already sitting in the Minecraft data folder that no installed package accounts
 * for, and turns each piece into a package source the engine can adopt. scan first gathers the
 * lower-cased file paths and ids of every installed package. It then walks mod folders, then
 * behavior, resource and skin pack folders grouped by pack id, then world folders, skipping
 * anything whose files or internal id are already owned. Packs and worlds are zipped into a
 * throwaway temp directory under the local sources folder, landed through ContentPackages, and the
 * temp directory is deleted whether landing succeeds or not. A failure on one item is logged as a
 * warning and does not stop the scan.
 */
package org.zenlavel.launcher.core.packages;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.zenlavel.launcher.core.packages.engine.Bedrock;
import org.zenlavel.launcher.core.packages.engine.BedrockLayout;
import org.zenlavel.launcher.core.packages.engine.Config;
import org.zenlavel.launcher.core.packages.engine.Listener;
import org.zenlavel.launcher.core.packages.engine.PackageEngine;

public final class ContentAdoption {
    /**
     * Accepted mod folder names start with a letter or digit, followed by letters, digits, dots,
     * underscores or hyphens. For example, "my.mod-2" passes, while ".hidden" and "a b" fail.
     */
    private static final Pattern MOD_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    private ContentAdoption() {
    }

    /**
     * Returns adoptions in a fixed order: mods, then packs, then worlds. Each adoption carries the
     * landed source plus the files it claims, relative to the Minecraft root; worlds claim none.
     */
    public static List<PackageEngine.Adoption> scan(File packageRoot,
                                                    File minecraftRoot,
                                                    BedrockLayout layout,
                                                    PackageEngine.State state,
                                                    String account,
                                                    Listener listener) {
        // Both sets hold values passed through key, so every ownership check here ignores case.
        Set<String> ownedFiles = new HashSet<>();
        Set<String> ownedIds = new HashSet<>();
        // Kept for the world check further down, which matches worlds by folder and level name
        // instead of by file list.
        List<ModpackExport.Pkg> installed = ModpackExport.Pkg.of(state.packages);
        for (PackageEngine.Installed item : state.packages) {
            ownedIds.add(key(item.id));
            for (String file : item.files) {
                ownedFiles.add(key(file));
            }
        }
        List<PackageEngine.Adoption> adopted = new ArrayList<>();

        File modsRoot = new File(minecraftRoot, "mods");
        for (String dirName : subdirs(modsRoot)) {
            File dir = new File(modsRoot, dirName);
            String basePath = "mods/" + dirName;
            // Paths are made relative to the Minecraft root to match the stored file lists. For
            // example, file a/b.js inside mods/foo becomes mods/foo/a/b.js.
            List<String> relative = prefixed(basePath, ModpackExport.walk(dir));
            // A single already-owned file disqualifies the whole folder, so partly installed
            // content is never adopted a second time. Empty folders are skipped as well.
            if (relative.isEmpty() || anyOwned(ownedFiles, relative) || !MOD_NAME.matcher(dirName).matches()) {
                continue;
            }
            JsonObject info = json(new File(dir, "manifest.json"));
            // The "name" value must be a primitive whose string equals the folder name
            // exactly, with case counting. There must also be no installed package under the
            // internal mcmod id for this folder.
            JsonElement name = info == null ? null : info.get("name");
            if (name == null || !(name instanceof JsonPrimitive) || !dirName.equals(name.getAsString())
                    || ownedIds.contains(key("zenlavel.internal/mcmod/".concat(dirName)))) {
                continue;
            }
            try {
                adopted.add(new PackageEngine.Adoption(
                        ContentPackages.landMod(packageRoot, dir, dirName, account).source,
                        relative));
            } catch (IOException | RuntimeException error) {
                listener.log(Listener.Level.WARN,
                        "Not adopting the mod " + dirName + ": " + error.getMessage());
            }
        }

        // Packs and worlds need a usable layout. When the layout is null or reports itself
        // unavailable, only mods are scanned.
        if (layout != null && layout.unavailable == null) {
            // Insertion order keeps pack ids in discovery order: content root order, then sorted
            // folder names. This makes the adoption order repeatable.
            LinkedHashMap<String, List<File>> roots = new LinkedHashMap<>();
            LinkedHashMap<String, List<String>> relativeByUuid = new LinkedHashMap<>();
            for (String contentRoot : new String[]{layout.behaviorPacks, layout.resourcePacks, layout.skinPacks}) {
                if (contentRoot == null) {
                    continue;
                }
                for (String dirName : subdirs(new File(minecraftRoot, contentRoot))) {
                    File dir = new File(new File(minecraftRoot, contentRoot), dirName);
                    String basePath = contentRoot + "/" + dirName;
                    List<String> relative = prefixed(basePath, ModpackExport.walk(dir));
                    if (relative.isEmpty() || anyOwned(ownedFiles, relative)) {
                        continue;
                    }
                    Bedrock.Pack pack = null;
                    try {
                        File manifest = new File(dir, "manifest.json");
                        if (manifest.isFile()) {
                            // A missing or unreadable manifest leaves pack null, so the folder is
                            // skipped.
                            pack = Bedrock.pack(Files.readAllBytes(manifest.toPath()), "");
                        }
                    } catch (IOException ignored) {
                        pack = null;
                    }
                    if (pack == null || ownedIds.contains(key("zenlavel.internal/mcpack/" + pack.id))) {
                        continue;
                    }
                    // Folders that share one pack id merge into a single adoption. Only the first
                    // folder found is zipped, but the files of every such folder are claimed.
                    roots.computeIfAbsent(pack.id, value -> new ArrayList<>()).add(dir);
                    relativeByUuid.computeIfAbsent(pack.id, value -> new ArrayList<>()).addAll(relative);
                }
            }
            for (Map.Entry<String, List<File>> pack : roots.entrySet()) {
                try {
                    File dir = pack.getValue().get(0);
                    // The archive is named after the folder, not after the pack id.
                    File mcpack = zipped(packageRoot, dir, dir.getName() + ".mcpack");
                    try {
                        adopted.add(new PackageEngine.Adoption(
                                ContentPackages.land(packageRoot, mcpack, mcpack.getName(), account).source,
                                relativeByUuid.get(pack.getKey())));
                    } finally {
                        // Runs even when land throws, so the temp archive never outlives this
                        // step.
                        discard(mcpack);
                    }
                } catch (IOException | RuntimeException error) {
                    listener.log(Listener.Level.WARN,
                            "Not adopting the pack " + pack.getKey() + ": " + error.getMessage());
                }
            }

            // Stops two worlds whose names produce the same slug from both being adopted in one
            // scan; the later one in sorted order is skipped.
            Set<String> packedWorlds = new HashSet<>();
            File worldsRoot = new File(minecraftRoot, layout.worlds);
            for (String dirName : subdirs(worldsRoot)) {
                File dir = new File(worldsRoot, dirName);
                if (!new File(dir, "level.dat").isFile()) {
                    continue;
                }
                // This is the trimmed first line of levelname.txt, or empty when that file is
                // absent or unreadable. When empty, the folder name is used for both the slug and
                // the archive name.
                String levelName = levelName(dir);
                if (ModpackExport.ownedWorld(installed, dirName, levelName)) {
                    continue;
                }
                String slug = ContentPackages.slug(levelName.isEmpty() ? dirName : levelName);
                if (!packedWorlds.add(slug)
                        || ownedIds.contains(key("zenlavel.internal/mcworld/" + slug))) {
                    continue;
                }
                try {
                    File mcworld = zipped(packageRoot, dir, (levelName.isEmpty() ? dirName : levelName) + ".mcworld");
                    try {
                        adopted.add(new PackageEngine.Adoption(
                                ContentPackages.land(packageRoot, mcworld, mcworld.getName(), account).source,
                                Collections.<String>emptyList()));
                    } finally {
                        discard(mcworld);
                    }
                } catch (IOException | RuntimeException error) {
                    listener.log(Listener.Level.WARN,
                            "Not adopting the world " + dirName + ": " + error.getMessage());
                }
            }
        }
        return adopted;
    }

    /**
     * Returns at the first owned path; an empty list gives false.
     */
    private static boolean anyOwned(Set<String> owned, List<String> relative) {
        for (String path : relative) {
            if (owned.contains(key(path))) {
                return true;
            }
        }
        return false;
    }

    private static List<String> prefixed(String prefix, List<String> relative) {
        List<String> out = new ArrayList<>();
        for (String path : relative) {
            out.add(prefix + "/" + path);
        }
        return out;
    }

    /**
     * Returns null when the file is missing or cannot be read. The bytes are parsed by
     * Bedrock.lenientObject.
     */
    private static JsonObject json(File file) {
        try {
            return file.isFile() ? Bedrock.lenientObject(Files.readAllBytes(file.toPath())) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String levelName(File world) {
        File file = new File(world, "levelname.txt");
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            return Bedrock.firstLine(in).trim();
        } catch (IOException e) {
            return "";
        }
    }

    private static File zipped(File packagesRoot, File root, String name) throws IOException {
        // Each call gets its own random temp folder, so repeated archives with the same name
        // cannot clash.
        File temp = new File(LocalSources.localDir(packagesRoot), ".tmp-" + UUID.randomUUID());
        if (!temp.isDirectory() && !temp.mkdirs()) {
            throw new IOException("cannot create " + temp);
        }
        // Falls back to content.zip when sanitizing leaves an empty name.
        File mcpack = new File(temp, LocalSources.sanitize(name).isEmpty()
                ? "content.zip" : LocalSources.sanitize(name));
        try (OutputStream out = new FileOutputStream(mcpack)) {
            ContentPackages.zipFolder(root, out, null);
        } catch (IOException | RuntimeException error) {
            Config.delete(temp);
            throw error;
        }
        return mcpack;
    }

    private static void discard(File mcpack) {
        // Deletes the whole temp folder created by zipped, not just the archive inside it.
        Config.delete(mcpack.getParentFile());
    }

    /**
     * Lists the immediate child directories, leaving out symbolic links and names starting with a
     * dot. The result is sorted so scans run in a fixed order, and a missing or unlistable root
     * yields an empty list.
     */
    private static List<String> subdirs(File root) {
        final String[] names = root.list();
        if (names == null)
            return Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (String e : names) {
            File f = new File(root, e);
            if (f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath()) && !e.startsWith("."))
                out.add(e);
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Locale.ROOT keeps lower-casing the same whatever the device's default locale is.
     */
    private static String key(String value) {
        return value.toLowerCase(Locale.ROOT);
    }
}
