/*
 * Builds the plan for a modpack export and then writes it as one zip archive. plan() sorts an
 * instance's installed packages and on-disk folders into selectable Items. Remote packages are
 * pinned as dependencies. Unowned mods, packs, addons and worlds get nested archive paths. Config
 * files and local package files get their own items. The caller then passes a set of excluded item
 * ids to write(). write() first builds and validates the lip.toml text from the chosen items, so a
 * bad manifest throws before any byte is written. It then streams each item into the archive,
 * reporting progress and checking for cancellation through one shared Counter.
 */
package org.zenlavel.launcher.core.packages;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.zenlavel.launcher.core.packages.engine.Bedrock;
import org.zenlavel.launcher.core.packages.engine.ClientGame;
import org.zenlavel.launcher.core.packages.engine.PackageEngine;

/**
 * Exports an instance as an .mcmodpack archive: a zip with a lip.toml manifest,
 * nested mod, pack, addon and world archives under content/, mod config files
 * under config/mcmod/ and local package files under files/.
 *
 * Remote packages are declared as dependencies with their exact version.
 */
public final class ModpackExport {

    /**
     * Matched case-insensitively by isModpackFile, and appended after the version by fileName.
     */
    public static final String EXTENSION = ".mcmodpack";

    /** The loader's package id. */
    public static final String LEVILAMINA_ID = "github.com/LiteLDev/LeviLamina";

    /**
     * First path segment of mod folders, relative to the instance root. Also the destination
     * prefix that config files are placed back under.
     */
    private static final String MODS = "mods";

    /** Package metadata folder, never exported. */
    private static final String META_DIR = ".lip";

    /** Archive folder of mod config files, placed into mods/. */
    static final String CONFIG = "config/mcmod/";

    /**
     * Archive folders for the nested archives; each is followed by a per-item name and its type
     * suffix, such as ".mcmod".
     */
    static final String MOD_ASSETS = "content/mcmod/";
    static final String PACKS = "content/mcpack/";
    static final String ADDONS = "content/mcaddon/";
    static final String WORLDS = "content/mcworld/";

    /** Files relative to the instance root, installed as SELF at dest "". */
    static final String FILES = "files/";

    /**
     * Only static helpers and nested types are used, so no instance is ever made.
     */
    private ModpackExport() {
    }

    public static boolean isModpackFile(String name) {
        // A null name gives false rather than throwing; "Pack.MCMODPACK" counts because both sides
        // are compared in lowercase.
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(EXTENSION);
    }

    /**
     * File name for the exported archive: the pack name (or a slug of its id)
     * with unsafe characters replaced, followed by the version.
     */
    public static String fileName(Meta meta) {
        // A blank display name falls back to a slug of the id, e.g. id "modpack.local/x" gives
        // "modpack-local-x".
        String base = meta.name.isEmpty() ? slug(meta.id) : meta.name;
        // Characters illegal in common file names, and control characters, become "_". For example
        // name "My:Pack" and version "1.0.0" give "My_Pack-1.0.0.mcmodpack".
        return base.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_") + "-" + meta.version + EXTENSION;
    }

    /**
     * Identity of the exported pack, written as the id, version and optional [info] name of
     * lip.toml.
     */
    public static final class Meta {
        /** Package identity, e.g. "github.com/you/pack". */
        public final String id;
        /** Exact version of the pack itself. */
        public final String version;
        /** Display name; optional. */
        public final String name;

        /**
         * Null arguments become empty strings and the rest are trimmed, so later code can call
         * isEmpty() without null checks.
         */
        public Meta(String id, String version, String name) {
            this.id = id == null ? "" : id.trim();
            this.version = version == null ? "" : version.trim();
            this.name = name == null ? "" : name.trim();
        }

        /** Sensible defaults derived from the instance name. */
        public static Meta defaults(String instanceName) {
            // For example "My World" gives id "modpack.local/my-world", version "1.0.0" and name
            // "My World".
            return new Meta("modpack.local/" + slug(instanceName), "1.0.0", instanceName);
        }
    }

    /** An installed package as seen by the exporter. */
    public static final class Pkg {
        /** Stable path id, possibly with an "#alias". */
        final String identity;
        /** The package id the dependency on it names ("#alias" stripped). */
        final String id;
        /**
         * Version as installed; pin() strips any "+build" suffix before it is declared.
         */
        final String version;
        /**
         * Whether the package was requested directly; only explicit remote packages are pinned
         * without being needed by a local package.
         */
        final boolean explicit;
        /**
         * Remote packages are declared as dependencies, and their files are never copied into the
         * archive; non-remote packages have their files exported.
         */
        final boolean remote;
        /** Installed files, relative to the instance root. */
        final List<String> files;
        /** deps keys of the resolved lock entry, "#alias" included. */
        final Collection<String> deps;
        /** mcworld asset sources as declared in the package manifest. */
        final List<String> worlds;

        /**
         * Convenience form for packages with no declared world assets.
         */
        public Pkg(String identity, String version, boolean explicit, boolean remote,
                   List<String> files, Collection<String> deps) {
            this(identity, version, explicit, remote, files, deps, Collections.<String>emptyList());
        }

        /**
         * Adapts the engine's installed records, keeping the keys of each package's resolved deps
         * and its world sources for the chosen variant.
         */
        public static List<Pkg> of(List<PackageEngine.Installed> installed) {
            java.util.ArrayList<Pkg> out = new java.util.ArrayList<>();
            for (PackageEngine.Installed pkg : installed) {
                out.add(new Pkg(pkg.identity, pkg.version, pkg.explicit, pkg.remote,
                        pkg.files, pkg.deps().keySet(), worldSources(pkg.manifest, pkg.variant)));
            }
            return out;
        }

        /**
         * mcworld asset sources as declared in the package manifest.
         */
        public static List<String> worldSources(com.google.gson.JsonObject manifest, String variant) {
            java.util.ArrayList<String> out = new java.util.ArrayList<>();
            // A package without a manifest simply has no world sources.
            if (manifest == null) return out;
            try {
                // A null variant reads the "" variant array. A missing "variants" object or
                // variant array makes the calls below throw, and the catch then ends the scan.
                com.google.gson.JsonArray variants = manifest.getAsJsonObject("variants")
                        .getAsJsonArray(variant == null ? "" : variant);
                for (com.google.gson.JsonElement vel : variants) {
                    com.google.gson.JsonArray assets = vel.getAsJsonObject().getAsJsonArray("assets");
                    if (assets == null) continue;
                    for (int i = 0; i < assets.size(); i++) {
                        com.google.gson.JsonObject asset = assets.get(i).getAsJsonObject();
                        // Only assets of type "mcworld" are kept. An asset without "type" throws
                        // and stops the scan.
                        if (!"mcworld".equals(asset.get("type").getAsString())) continue;
                        if (asset.has("src")) {
                            // A declared "src" wins; otherwise the first of the "urls" is used as
                            // the source.
                            out.add(asset.get("src").getAsString());
                        } else {
                            out.add(asset.getAsJsonArray("urls").get(0).getAsString());
                        }
                    }
                }
            } catch (RuntimeException ignored) {
            }
            // Any malformed part of the manifest ends the scan, so the list holds only the sources
            // read before that point.
            return out;
        }

        public Pkg(String identity, String version, boolean explicit, boolean remote,
                   List<String> files, Collection<String> deps, List<String> worlds) {
            this.identity = identity;
            int h = identity.indexOf('#');
            // Strips the alias, e.g. "github.com/a/b#x" gives id "github.com/a/b"; an identity
            // without "#" is its own id.
            this.id = h >= 0 ? identity.substring(0, h) : identity;
            this.version = version;
            this.explicit = explicit;
            this.remote = remote;
            this.files = files;
            this.deps = deps;
            this.worlds = worlds;
        }
    }

    /**
     * How an Item is written by write() and declared by manifest(); DEPENDENCY items produce only
     * a deps line and no archive entry.
     */
    public enum Kind {
        /** A remote package re-declared as a dependency. */
        DEPENDENCY,
        /** The config files of a mods/<folder>/ directory. */
        CONFIG,
        /** A minecraftWorlds/<folder>/ directory. */
        WORLD,
        /** An installed resource/behavior/skin pack. */
        PACK,
        /** The pack directories of an installed addon content package. */
        ADDON,
        /** A mods/<folder>/ directory in the mcmod format. */
        MOD,
        /** The files of a non-remote package, its mod config files excluded. */
        LOCAL_PACKAGE,
    }

    /** One selectable item of an export. */
    public static final class Item {
        public final String id;
        public final Kind kind;
        public final String name;
        /** Version, or the folder name for worlds; empty when there is none. */
        public final String detail;
        /**
         * Not final, because plan() adds up the byte length of each file as it collects them. The
         * sizes feed Plan.size and the progress total.
         */
        public long size;
        /** Required items are always exported (the loader dependency). */
        public final boolean required;
        /** Id of the item whose exclusion also drops this one. */
        public final String owner;
        /**
         * Instance-relative paths, used by CONFIG, MOD and LOCAL_PACKAGE items.
         */
        final List<String> files;
        /**
         * The pack folders of an ADDON item; each one becomes a top-level folder inside the
         * .mcaddon.
         */
        final List<File> dirs;
        /**
         * Source folder of WORLD, PACK and MOD items, null for the other kinds.
         */
        final File dir;
        /**
         * Path of the nested archive inside the export, set by plan() for MOD, PACK, ADDON and
         * WORLD items.
         */
        String archivePath;

        public Item(String id, Kind kind, String name, String detail, long size, boolean required,
                    String owner, File dir) {
            this.files = new ArrayList<>();
            this.dirs = new ArrayList<>();
            this.id = id;
            this.kind = kind;
            this.name = name;
            this.detail = detail == null ? "" : detail;
            this.size = size;
            this.required = required;
            this.owner = owner;
            this.dir = dir;
        }
    }

    /** The exportable items of an instance, computed without writing anything. */
    public static final class Plan {
        /**
         * Filled by plan() in a fixed order: dependencies, mods, local packages, configs, packs,
         * addons, worlds. The manifest follows this order within each kind.
         */
        public final List<Item> items = new ArrayList<>();
        /**
         * Exact loader version, set by pin() when the loader package is pinned; otherwise it stays
         * null.
         */
        public String leviLamina;
        final File root;
        final String platform;
        /**
         * Minecraft version declared as a dependency; null makes manifest() throw.
         */
        public final String game;

        public Plan(File root, String platform, String game) {
            this.root = root;
            this.platform = platform;
            this.game = game;
        }

        /**
         * The items to write: all but the excluded ones and those whose owner
         * is excluded. Required items always stay in.
         */
        public List<Item> chosen(Set<String> excluded) {
            // Ownership is checked only one level deep: an item is dropped when its own id or its
            // owner's id is excluded. Owners of owners are not followed.
            ArrayList<Item> out = new ArrayList<>();
            for (Item item : items) {
                if (!item.required) {
                    if (excluded.contains(item.id)) continue;
                    if (item.owner != null && excluded.contains(item.owner)) continue;
                }
                out.add(item);
            }
            return out;
        }

        /**
         * Sum of Item.size over the chosen items; this is the same total write() uses for
         * progress.
         */
        public long size(Set<String> excluded) {
            long total = 0;
            for (Item item : chosen(excluded)) total += item.size;
            return total;
        }
    }

    /**
     * Derives the selectable items of an instance.
     */
    public static Plan plan(File root, List<Pkg> pkgs, String platform,
                            File userDir, String minecraftVersion) {
        // The first version from ClientGame.versions becomes the game dependency. An empty list
        // leaves it null, and manifest() refuses to write.
        List<String> baseVersions = ClientGame.versions(minecraftVersion);
        Plan plan = new Plan(root, platform, baseVersions.isEmpty() ? null
                : baseVersions.get(0));

        // Folders holding files of remote packages (paths are lowercased).
        HashSet<String> remoteFiles = new HashSet<>();
        // Files installed from a local package, (paths are lowercased).
        HashSet<String> localFiles = new HashSet<>();
        // deps key -> package, remote packages only.
        LinkedHashMap<String, Pkg> remoteByKey = new LinkedHashMap<>();
        // Folder path (lowercased) mapped to the identity of the first remote package that claimed
        // a file below it; putIfAbsent keeps the earliest.
        HashMap<String, String> ownerByKey = new HashMap<>();
        ArrayList<Pkg> localPkgs = new ArrayList<>();
        ArrayList<Pkg> content = new ArrayList<>();
        // Three groups: content packages (addons, worlds and such) are handled through their
        // folders, local packages are exported as files, and remote packages only mark folders as
        // owned.
        for (Pkg pkg : pkgs) {
            if (ContentPackages.isContent(pkg.id)) {
                content.add(pkg);
            } else if (!pkg.remote) {
                localPkgs.add(pkg);
                for (String file : pkg.files) localFiles.add(fold(file));
            } else {
                // Keyed by the folded id without alias, so lookups from deps keys must strip
                // "#alias" the same way.
                remoteByKey.put(fold(pkg.id), pkg);
                for (String file : pkg.files) {
                    // Every ancestor folder is marked, e.g. "mods/a/b.dll" marks "mods" and
                    // "mods/a". That is why a mods/<folder> test against this set detects any
                    // remote file inside it.
                    for (String parent : parents(file)) {
                        remoteFiles.add(fold(parent));
                        ownerByKey.putIfAbsent(fold(parent), pkg.identity);
                    }
                }
            }
        }

        // Explicit remote packages, the remote packages local packages depend
        // on and the loader are re-declared as dependencies.
        HashSet<String> pinned = new HashSet<>();
        ArrayList<Item> deps = new ArrayList<>();
        // The pin order is explicit remote packages, then remote packages that local packages
        // need, then the loader. pin() ignores repeats, so each package appears once.
        for (Pkg pkg : pkgs) {
            if (pkg.explicit && pkg.remote && !ContentPackages.isContent(pkg.id))
                pin(plan, deps, pinned, pkg);
        }
        for (Pkg local : localPkgs) for (String key : local.deps) {
            int h = key.indexOf('#');
            // A deps key such as "github.com/a/b#x" is reduced to "github.com/a/b" before lookup.
            // Keys naming content or local packages find nothing and are skipped.
            Pkg dep = remoteByKey.get(fold(h >= 0 ? key.substring(0, h) : key));
            if (dep != null) pin(plan, deps, pinned, dep);
        }
        Pkg loader = remoteByKey.get(fold(LEVILAMINA_ID));
        if (loader != null) pin(plan, deps, pinned, loader);
        // List.sort is stable, so only the loader moves to the front and the other dependencies
        // keep their pin order.
        deps.sort(ModpackExport::compareLoaderLast);
        plan.items.addAll(deps);

        List<Item> configItems = new ArrayList<>();
        File modsDir = new File(root, MODS);
        // Holds the folded full archive paths of mods and addons, so two mods whose names map to
        // the same file get distinct names.
        HashSet<String> takenTemplates = new HashSet<>();
        for (String folder : subdirs(modsDir)) {
            File dir = new File(modsDir, folder);
            String modPrefix = MODS + "/" + folder;
            // Config files are found for every mod folder, owned or not, so they can be exported
            // even when the mod itself is declared as a dependency.
            List<String> configs = modConfigFiles(dir);
            boolean remoteMod = remoteFiles.contains(fold(modPrefix));
            // Only checked for folders that no remote package touches, since the remote branch
            // takes priority.
            boolean localMod = !remoteMod && ownsBelow(localFiles, modPrefix);
            String configOwner = null;
            if (remoteMod) {
                // Its own remote package is pinned; its config files follow it.
                String owner = ownerByKey.get(fold(modPrefix));
                // Config files follow the remote package only if it was pinned. A remote mod
                // nobody pinned leaves configOwner null, so its config item can only be dropped by
                // its own id.
                if (owner != null && pinned.contains(fold(owner)))
                    configOwner = "dependency:" + owner;
            } else if (localMod) {
                // A local package installed this folder, its config files follow it.
                for (Pkg local : localPkgs) {
                    // The loop has no break, so when several local packages have files in the
                    // folder, the last one in the list becomes the owner.
                    if (ownsBelow(lower(local.files), modPrefix))
                        configOwner = "localPackage:" + local.identity;
                }
            } else {
                // A folder no package installed becomes its own mcmod archive; its version comes
                // from its manifest.json, if any.
                Item mod = new Item("mod:" + folder, Kind.MOD, folder,
                        modVersion(dir), 0, false, null, dir);
                HashSet<String> excluded = new HashSet<>(configs);
                for (String rel : walk(dir)) {
                    // Config files are left out of the mod archive because the CONFIG item exports
                    // them to config/mcmod/ instead.
                    if (excluded.contains(rel)) continue;
                    mod.files.add(modPrefix + "/" + rel);
                    mod.size += new File(dir, rel).length();
                }
                // For example, if "content/mcmod/foo.mcmod" is taken, the next one with the same
                // name becomes "content/mcmod/foo (2).mcmod".
                mod.archivePath = unique(takenTemplates, MOD_ASSETS,
                        ContentPackages.modName(folder), ".mcmod");
                plan.items.add(mod);
                // Excluding the mod item also drops its config item, through Plan.chosen's owner
                // check.
                configOwner = mod.id;
            }
            // Folders without config files get no CONFIG item.
            if (!configs.isEmpty()) {
                Item cfg = new Item("config:" + folder, Kind.CONFIG, folder,
                        null, 0, false, configOwner, null);
                for (String rel : configs) {
                    cfg.files.add(modPrefix + "/" + rel);
                    cfg.size += new File(dir, rel).length();
                }
                configItems.add(cfg);
            }
        }

        // Each local package becomes one item of SELF files; its mod config
        // files are left to the config items.
        for (Pkg pkg : localPkgs) {
            Item item = new Item("localPackage:" + pkg.identity, Kind.LOCAL_PACKAGE,
                    pkg.identity, pkg.version, 0, false, null, null);
            for (String rel : pkg.files) {
                File file = new File(root, rel);
                // Mod config files of a local package go through the CONFIG items and the preserve
                // list, not through files/.
                if (isConfigPath(rel)) continue;
                // Package metadata is not exported.
                if (rel.equals(META_DIR) || rel.startsWith(META_DIR + "/")) continue;
                // Listed files that are missing, or are directories, are skipped, so the size
                // counts only bytes that will actually be copied.
                if (!file.isFile()) continue;
                item.files.add(rel);
                item.size += file.length();
            }
            // A local package with nothing left to export gets no item at all.
            if (!item.files.isEmpty()) plan.items.add(item);
        }

        plan.items.addAll(configItems);

        HashSet<String> addonFolders = new HashSet<>();
        List<Item> addons = new ArrayList<>();
        for (Pkg pkg : content) {
            // Only addon content packages are handled here; world content packages only feed the
            // template names below.
            if (ContentPackages.typeOfId(pkg.id) != ContentPackages.Type.ADDON) continue;
            String base = pkg.id.substring(pkg.id.lastIndexOf('/') + 1);
            Item item = new Item("addon:" + pkg.identity, Kind.ADDON,
                    LegacyVariants.displayIdentity(pkg.identity), pkg.version, 0, false, null, null);
            HashSet<String> taken = new HashSet<>();
            // Each outermost folder holding a manifest.json is one pack of the addon. These
            // folders are recorded so the pack scan below doesn't export them a second time.
            for (String dir : packDirs(pkg.files)) {
                addonFolders.add(fold(dir));
                File folder = new File(root, dir);
                Bedrock.Pack pack = readPack(folder);
                // Folders whose manifest can't be read, or whose pack id already appeared in this
                // addon, are skipped.
                if (pack == null || !taken.add(pack.id)) continue;
                item.dirs.add(folder);
                item.size += dirSize(folder);
            }
            // An addon without a readable pack is dropped, and it doesn't take an archive name.
            if (item.dirs.isEmpty()) continue;
            item.archivePath = unique(takenTemplates, ADDONS, base, ".mcaddon");
            addons.add(item);
        }

        // Folded last id segments of world content packages, e.g. "github.com/a/spawn" gives
        // "spawn".
        HashSet<String> templates = new HashSet<>();
        for (Pkg pkg : content) {
            if (ContentPackages.typeOfId(pkg.id) == ContentPackages.Type.WORLD)
                templates.add(fold(pkg.id.substring(pkg.id.lastIndexOf('/') + 1)));
        }

        // Without a user folder there are no packs or worlds to scan; addons are still exported.
        if (userDir != null) {
            // Shared by all three sections, so a pack id found in behavior_packs is not exported
            // again from resource_packs or skin_packs.
            HashSet<String> taken = new HashSet<>();
            for (String kind : new String[]{"behavior_packs", "resource_packs", "skin_packs"}) {
                File section = new File(userDir, kind);
                for (String folder : subdirs(section)) {
                    File dir = new File(section, folder);
                    String rel = InstanceContent.relativePath(root, dir);
                    // Folders that don't resolve to a path below the instance root are skipped.
                    if (rel == null) continue;
                    // The folder itself is an ancestor of some remote package's file, so that
                    // package re-installs it.
                    if (remoteFiles.contains(fold(rel))) continue;
                    if (ownsBelow(localFiles, rel)) continue;
                    if (addonFolders.contains(fold(rel))) continue;
                    Bedrock.Pack pack = readPack(dir);
                    if (pack == null || !taken.add(pack.id)) continue;
                    Item item = new Item("pack:" + pack.id, Kind.PACK,
                            pack.name == null || pack.name.trim().isEmpty() ? folder : pack.name.trim(),
                            pack.versionText(), dirSize(dir), false, null, dir);
                    // Named by pack id, which is unique here because of the taken set above.
                    item.archivePath = PACKS + pack.id + ".mcpack";
                    plan.items.add(item);
                }
            }

            plan.items.addAll(addons);

            List<Item> worlds = new ArrayList<>();
            File worldsDir = new File(userDir, "minecraftWorlds");
            HashSet<String> taken2 = new HashSet<>();
            for (String folder : subdirs(worldsDir)) {
                File dir = new File(worldsDir, folder);
                // Only folders with a level.dat are treated as worlds.
                if (!new File(dir, "level.dat").isFile()) continue;
                String displayName = levelName(dir);
                // A world a remote package downloaded is left to that package,
                // unless a world content package has the same name.
                if (!templates.contains(ContentPackages.slug(
                        displayName.isEmpty() ? folder : displayName))
                        && ownedWorld(remoteByKey.values(), folder, displayName)) continue;
                Item item = new Item("world:" + folder, Kind.WORLD,
                        displayName.isEmpty() ? folder : displayName, folder, dirSize(dir), false, null, dir);
                // Characters "*", "?", "[" and "\" become "_". For example a folder "a*b" gives
                // "a_b", and a second "a?b" then gives "a_b (2)" because names are compared
                // folded.
                String base = folder.replaceAll("[*?\\[\\\\]", "_");
                String name = base;
                int n = 2;
                while (!taken2.add(fold(name))) name = base + " (" + (n++) + ")";
                item.archivePath = WORLDS + name + ".mcworld";
                worlds.add(item);
            }
            plan.items.addAll(worlds);
        } else {
            plan.items.addAll(addons);
        }
        return plan;
    }

    /**
     * Whether {@code pkgs} downloaded this instance's world {@code folder}.
     */
    public static boolean ownedWorld(java.util.Collection<Pkg> pkgs, String folder, String levelName) {
        // Content packages are skipped; each remaining package's world sources are mapped to the
        // folder name they install into, via Bedrock.worldName, and compared ignoring case.
        for (Pkg pkg : pkgs) {
            if (ContentPackages.isContent(pkg.id)) continue;
            for (String src : pkg.worlds) {
                if (Bedrock.worldName(levelName, src).equalsIgnoreCase(folder)) return true;
            }
        }
        return false;
    }

    /** The first line of a world's levelname.txt, empty when there is none. */
    private static String levelName(File dir) {
        File file = new File(dir, "levelname.txt");
        if (!file.isFile()) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            if (line == null) return "";
            // A leading UTF-8 byte order mark is dropped, so it doesn't end up in the display
            // name.
            if (line.startsWith("\ufeff")) line = line.substring(1);
            return line.trim();
        } catch (IOException ignored) {
            // An unreadable file counts the same as a missing one.
            return "";
        }
    }

    /**
     * Whether a file name is a JSON or TOML config file.
     */
    private static boolean isConfigName(String name) {
        String s = name.toLowerCase(Locale.ROOT);
        return s.endsWith(".json") || s.endsWith(".toml");
    }

    /**
     * Whether {@code instancePath} is a mod config file: mods/<folder>/config.json,
     * mods/<folder>/config.toml or a JSON/TOML file below mods/<folder>/config/.
     */
    public static boolean isConfigPath(String instancePath) {
        // For example "mods/x/config.json" and "mods/x/config/a/b.toml" give true, while
        // "mods/x/other.json" and "mods/x/config/readme.txt" give false. Paths must use "/" and
        // start exactly with "mods".
        String[] parts = instancePath.split("/");
        if (parts.length < 3 || !parts[0].equals(MODS)) return false;
        return parts.length == 3
                ? parts[2].equals("config.json") || parts[2].equals("config.toml")
                : parts[2].equals("config") && isConfigName(parts[parts.length - 1]);
    }

    /**
     * Returns paths relative to the mod folder, in the same shape isConfigPath accepts once
     * "mods/<folder>/" is added. Symbolic links are not followed.
     */
    public static List<String> modConfigFiles(File dir) {
        ArrayList<String> out = new ArrayList<>();
        File config = new File(dir, "config");
        if (config.isDirectory() && !Files.isSymbolicLink(config.toPath())) {
            // walk() already returns sorted names, so files under config/ come first, in order,
            // followed by the top-level config.json and then config.toml.
            for (String rel : walk(config)) {
                if (isConfigName(rel)) out.add("config/" + rel);
            }
        }
        for (String name : new String[]{"config.json", "config.toml"}) {
            File file = new File(dir, name);
            if (file.isFile() && !Files.isSymbolicLink(file.toPath())) out.add(name);
        }
        return out;
    }

    /**
     * Writes the export to {@code out}. Nested archives are built one at a
     * time in {@code tempDir}.
     */
    public static void write(Plan plan, Set<String> excluded, Meta meta,
                             OutputStream out, File tempDir, Progress progress,
                             BooleanSupplier cancelled) throws IOException {
        // The same exclusion set must go to manifest(), so the declared assets match the entries
        // written here.
        List<Item> items = plan.chosen(excluded);
        // Built before the zip is opened, so a manifest that fails validation throws before
        // anything is written to out.
        byte[] lipToml = manifest(plan, excluded, meta);

        long total = 0;
        for (Item item : items) total += item.size;
        // The total is the planned byte count, while the counter counts bytes read from the source
        // files. The two can differ if files change after planning.
        ModpackExport.Counter counter = new ModpackExport.Counter(new long[]{0}, total, progress, cancelled);

        ZipOutputStream zip = new ZipOutputStream(out);
        // lip.toml is always the first entry.
        zip.putNextEntry(new ZipEntry("lip.toml"));
        zip.write(lipToml);
        zip.closeEntry();

        // Shared by the CONFIG and LOCAL_PACKAGE entries, so a path that reaches the archive by
        // both routes is written only once, whichever item comes first.
        HashSet<String> names = new HashSet<>();
        for (Item item : items) {
            switch (item.kind) {
                case CONFIG:
                    for (String rel : item.files) {
                        // For example "mods/x/config.json" is stored as
                        // "config/mcmod/x/config.json"; the self asset places it back under mods/.
                        addFile(zip, CONFIG + rel.substring(MODS.length() + 1),
                                new File(plan.root, rel), names, counter);
                    }
                    break;
                case WORLD:
                case PACK: {
                    Map<String, Object> contents = new LinkedHashMap<>();
                    for (String rel : walk(item.dir)) contents.put(rel, new File(item.dir, rel));
                    store(zip, item.archivePath, contents, tempDir, counter);
                    break;
                }
                case ADDON: {
                    Map<String, Object> entries = new LinkedHashMap<>();
                    for (File dir : item.dirs) {
                        // Each pack folder's name becomes its top-level folder in the .mcaddon,
                        // e.g. "bp/manifest.json".
                        for (String rel : walk(dir)) entries.put(dir.getName() + "/" + rel, new File(dir, rel));
                    }
                    store(zip, item.archivePath, entries, tempDir, counter);
                    break;
                }
                case MOD:
                    store(zip, item.archivePath, modEntries(plan.root, item), tempDir, counter);
                    break;
                case LOCAL_PACKAGE:
                    for (String rel : item.files) {
                        addFile(zip, FILES + rel, new File(plan.root, rel), names, counter);
                    }
                    break;
                case DEPENDENCY:
                    // Dependencies exist only as lines in lip.toml.
                    break;
            }
        }
        // finish() rather than close(), so the caller's stream stays open and the caller owns it.
        zip.finish();
    }

    /** The "version" of a mod's manifest.json, empty when there is none. */
    private static String modVersion(File dir) {
        try {
            // A missing or unreadable manifest.json throws IOException and gives "".
            JsonObject json = Bedrock.lenientObject(Files.readAllBytes(new File(dir, "manifest.json").toPath()));
            // A non-primitive "version", such as an array, gives "" rather than text.
            if (json != null && json.has("version")
                    && json.get("version") instanceof JsonPrimitive) return json.get("version").getAsString();
        } catch (IOException ignored) {
        }
        return "";
    }

    /**
     * The entries of a mod archive. Unless its manifest.json already carries the
     * archive's mod name as "name", a copy with that name is written instead.
     */
    private static Map<String, Object> modEntries(File instanceRoot, Item item) throws IOException {
        // item.dir is mods/<folder>, so this prefix turns each instance path in item.files into a
        // path inside the mcmod archive.
        String prefix = MODS + "/" + item.dir.getName() + "/";
        // The archive path is MOD_ASSETS + name + ".mcmod".
        String displayName = item.archivePath.substring(MOD_ASSETS.length(),
                item.archivePath.length() - ".mcmod".length());
        Map<String, Object> entries = new LinkedHashMap<>();
        File manifestFile = new File(item.dir, "manifest.json");
        JsonObject manifest = manifestFile.isFile()
                ? Bedrock.lenientObject(Files.readAllBytes(manifestFile.toPath())) : null;
        // The original manifest passes through unchanged only when its "name" is already exactly
        // this display name.
        boolean named = manifest != null && manifest.has("name")
                && manifest.get("name") instanceof JsonPrimitive
                && displayName.equals(manifest.get("name").getAsString());
        for (String rel : item.files) {
            String entry = rel.substring(prefix.length());
            // Otherwise the original manifest.json is left out, and the rewritten copy below takes
            // its place.
            if (named || !entry.equals("manifest.json")) entries.put(entry, new File(instanceRoot, rel));
        }
        if (!named) {
            // With no manifest, or one that couldn't be parsed, the mod gets a new manifest that
            // holds only the name.
            if (manifest == null) manifest = new JsonObject();
            manifest.addProperty("name", displayName);
            entries.put("manifest.json", new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
                    .create().toJson(manifest).getBytes(StandardCharsets.UTF_8));
        }
        return entries;
    }

    /** Orders the loader dependency before the other dependencies. */
    public static int compareLoaderLast(Item a, Item b) {
        boolean l = isLoader(a.name);
        boolean o = isLoader(b.name);
        // The loader sorts first. For a loader a, !l is false, which compares below true.
        return Boolean.compare(!l, !o);
    }

    /** The version this archive pins, exact ("1.7.0+abc" -> "1.7.0"). */
    public static String exactRange(String version) {
        int i = version.indexOf('+');
        // A version without "+" is returned unchanged.
        return i < 0 ? version : version.substring(0, i);
    }

    private static boolean isLoader(String key) {
        int h = key.indexOf('#');
        // Item names of dependencies are package identities, so "#alias" is stripped before
        // comparing with the loader id.
        return fold(h >= 0 ? key.substring(0, h) : key).equals(fold(LEVILAMINA_ID));
    }

    private static void pin(Plan plan, List<Item> deps, Set<String> pinned, Pkg pkg) {
        // The pinned set holds folded identities; a second pin of the same package does nothing.
        if (!pinned.add(fold(pkg.identity))) return;
        boolean loader = fold(pkg.id).equals(fold(LEVILAMINA_ID));
        // Only the loader's dependency is required, so it can never be excluded.
        deps.add(new Item("dependency:" + pkg.identity, Kind.DEPENDENCY, pkg.identity,
                exactRange(pkg.version), 0, loader, null, null));
        if (loader) plan.leviLamina = exactRange(pkg.version);
    }

    /** Orders paths by depth, shallowest first, then by name. */
    public static int compareByDepth(String a, String b) {
        return depthThenName(a, b);
    }

    /**
     * The outermost directories among {@code files} that hold a
     * {@code manifest.json}, the root excluded.
     */
    public static List<String> packDirs(List<String> files) {
        List<String> dirs = Bedrock.dirsOf(files, "manifest.json");
        // Shallower folders come first, so each outer folder is kept before any folder nested
        // inside it is tested.
        dirs.sort(ModpackExport::compareByDepth);
        ArrayList<String> kept = new ArrayList<>();
        for (String dir : dirs) {
            // The root itself ("") is never kept.
            boolean inside = dir.isEmpty();
            // For example ["", "bp", "bp/sub", "rp"] gives ["bp", "rp"].
            for (String outer : kept) inside |= dir.startsWith(outer + "/");
            if (!inside) kept.add(dir);
        }
        return kept;
    }

    /**
     * Expects a set of already lowercased paths; true if any of them lies strictly below dir.
     */
    private static boolean ownsBelow(Set<String> files, String dir) {
        String prefix = fold(dir) + "/";
        for (String file : files) {
            if (file.startsWith(prefix)) return true;
        }
        return false;
    }

    private static Set<String> lower(List<String> items) {
        HashSet<String> out = new HashSet<>();
        for (String item : items) out.add(fold(item));
        return out;
    }

    private static List<String> parents(String file) {
        ArrayList<String> out = new ArrayList<>();
        // Yields each proper ancestor, e.g. "a/b/c" gives "a" and "a/b"; a file without "/" has
        // none.
        for (int i = file.indexOf('/'); i >= 0; i = file.indexOf('/', i + 1)) {
            out.add(file.substring(0, i));
        }
        return out;
    }

    private static List<String> subdirs(File dir) {
        String[] names = dir.list();
        // A missing or unreadable folder gives an empty list.
        if (names == null) return java.util.Collections.emptyList();
        ArrayList<String> out = new ArrayList<>();
        for (String name : names) {
            File child = new File(dir, name);
            // Symbolic links to folders are not followed; names are sorted so the plan order is
            // repeatable.
            if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) out.add(name);
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Turns a name into a lowercase identity component, "modpack" when
     * nothing is left.
     */
    public static String slug(String value) {
        // For example "My Pack!" gives "my-pack": runs of other characters become one "-", and
        // leading or trailing "-" is trimmed.
        String slug = (value == null ? "" : value).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        return slug.isEmpty() ? "modpack" : slug;
    }

    /**
     * Case-folded form of a path, for case-insensitive comparisons.
     */
    public static String fold(String path) {
        return path.toLowerCase(Locale.ROOT);
    }

    private static String unique(Set<String> used, String prefix, String name, String suffix) {
        String candidate = name;
        int n = 2;
        while (!used.add(fold(prefix + candidate + suffix))) candidate = name + " (" + (n++) + ")";
        return prefix + candidate + suffix;
    }

    /**
     * Adds {@code file} as {@code entry}, unless an entry of that name
     * (ignoring case) was already written.
     */
    private static void addFile(ZipOutputStream zip, String entry, File file,
                                Set<String> names, ModpackExport.Counter counter) throws IOException {
        // A case-insensitive duplicate is skipped silently, and its bytes are not counted toward
        // progress.
        if (!names.add(fold(entry))) return;
        zip.putNextEntry(new ZipEntry(entry));
        try (InputStream in = new FileInputStream(file)) {
            // Counter.copy can throw on cancellation, after which the entry stays open and the
            // stream is abandoned.
            counter.copy(in, zip);
        }
        zip.closeEntry();
    }

    /**
     * Writes {@code contents} as a zip archive stored uncompressed under
     * {@code enclosingName} in {@code zip}. The archive is built in a temp file
     * in {@code tempDir}, which is deleted before this returns.
     */
    private static void store(ZipOutputStream zip, String enclosingName, Map<String, Object> contents,
                              File tempDir, ModpackExport.Counter counter) throws IOException {
        // The nested archive is built on disk because a STORED entry must know its CRC and size
        // before it is written.
        File temp = File.createTempFile("modpack-", ".zip", tempDir);
        try {
            // Inner entries use the default method and are compressed; only the outer entry is
            // stored without compression.
            try (ZipOutputStream mem = new ZipOutputStream(new FileOutputStream(temp))) {
                for (Map.Entry<String, Object> e : contents.entrySet()) {
                    mem.putNextEntry(new ZipEntry(e.getKey()));
                    // Values are either files to copy or byte arrays, such as a rewritten
                    // manifest; both are counted by the progress counter.
                    if (e.getValue() instanceof File) {
                        try (InputStream in = new FileInputStream((File) e.getValue())) {
                            counter.copy(in, mem);
                        }
                    } else {
                        try (InputStream in = new ByteArrayInputStream((byte[]) e.getValue())) {
                            counter.copy(in, mem);
                        }
                    }
                    mem.closeEntry();
                }
            }
            // STORED entries need their CRC and size up front.
            CRC32 crc = new CRC32();
            byte[] buffer = new byte[65536];
            try (InputStream in = new FileInputStream(temp)) {
                int read;
                // Reads the finished temp file a second time to compute the CRC-32 that setCrc
                // needs.
                while ((read = in.read(buffer)) > 0) {
                    crc.update(buffer, 0, read);
                }
            }
            ZipEntry entry = new ZipEntry(enclosingName);
            entry.setMethod(ZipEntry.STORED);
            // For STORED, the size and compressed size are both the temp file's length.
            entry.setSize(temp.length());
            entry.setCompressedSize(temp.length());
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            // This copy is not passed through the counter, so the progress total counts each
            // source byte once.
            try (InputStream in = new FileInputStream(temp)) {
                int read;
                while ((read = in.read(buffer)) > 0) zip.write(buffer, 0, read);
            }
            zip.closeEntry();
        } finally {
            // The temp file is deleted even when building or copying fails.
            temp.delete();
        }
    }

    private static long dirSize(File dir) {
        long total = 0;
        for (String rel : walk(dir)) total += new File(dir, rel).length();
        return total;
    }

    private static int depthThenName(String a, String b) {
        // Bedrock.depth decides first, so "a/b" comes before "a/b/c", and paths of equal depth are
        // ordered by String.compareTo.
        if (Bedrock.depth(a) != Bedrock.depth(b)) return Bedrock.depth(a) - Bedrock.depth(b);
        return a.compareTo(b);
    }

    /**
     * Returns file paths below dir joined with "/", in sorted order, skipping symbolic links. A
     * missing folder gives an empty list.
     */
    public static List<String> walk(File dir) {
        ArrayList<String> out = new ArrayList<>();
        walk(dir, "", out);
        return out;
    }

    private static void walk(File dir, String prefix, List<String> out) {
        String[] names = dir.list();
        if (names == null) return;
        Arrays.sort(names);
        for (String name : names) {
            File child = new File(dir, name);
            if (Files.isSymbolicLink(child.toPath())) continue;
            if (child.isDirectory()) walk(child, prefix + name + "/", out);
            else if (child.isFile()) out.add(prefix + name);
        }
    }

    private static Bedrock.Pack readPack(File dir) {
        File json = new File(dir, "manifest.json");
        if (!json.isFile()) return null;
        try {
            // Bedrock.pack parses the manifest bytes; an unreadable file gives null, just as a
            // missing manifest.json does.
            return Bedrock.pack(Files.readAllBytes(json.toPath()), "");
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * The path of {@code child} below {@code root} with '/' separators, or null
     * when it is not below {@code root}.
     */
    public static String relative(File root, File child) {
        String base = root.getAbsolutePath();
        String target = child.getAbsolutePath();
        // The separator in the prefix means root "/a" accepts "/a/b/c" (giving "b/c") but not
        // "/ab", and the root itself gives null.
        if (!target.startsWith(base + File.separator)) return null;
        return target.substring(base.length() + 1).replace(File.separatorChar, '/');
    }

    /** A TOML single-line basic string. */
    public static String str(String value) {
        // Each "{{" is replaced by the sequence {{"{{"}} before quoting.
        String v = value.replace("{{", "{{\"{{\"}}");
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20 || c == 0x7f) out.append(String.format(Locale.ROOT, "\\u%04X", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /**
     * Escapes the glob characters "*", "?" and "[" of a path so that the
     * pattern matches only the path itself.
     */
    public static String literalGlob(String path) {
        // Each "*", "?" or "[" is wrapped in brackets, e.g. "a*b[1]" gives "a[*]b[[]1]"; "]" is
        // left as is.
        return path.replaceAll("([*?\\[])", "[$1]");
    }

    /**
     * Builds lip.toml text from the chosen items and validates it with
     * PackageEngine.checkPackageFile before returning its UTF-8 bytes.
     */
    public static byte[] manifest(Plan plan, Set<String> excluded, Meta meta) {
        if (plan.game == null)
            throw new IllegalStateException("the game version of the instance is unknown or no version a.b.c");
        List<Item> items = plan.chosen(excluded);
        StringBuilder out = new StringBuilder();
        out.append("format = 4\n");
        out.append("id = ").append(str(meta.id)).append('\n');
        out.append("version = ").append(str(meta.version)).append('\n');
        if (!meta.name.isEmpty()) out.append("\n[info]\nname = ").append(str(meta.name)).append('\n');
        out.append("\n[[variants.\"\"]]\nside = \"client\"\nplatform = ")
                .append(str(plan.platform)).append('\n');

        // Chosen config paths become preserve globs, sorted so the output is stable.
        ArrayList<String> preserve = new ArrayList<>();
        boolean hasFiles = false;
        for (Item item : items) {
            if (item.kind == Kind.CONFIG) preserve.addAll(item.files);
            if (item.kind == Kind.LOCAL_PACKAGE) hasFiles |= !item.files.isEmpty();
        }
        Collections.sort(preserve);
        if (!preserve.isEmpty()) {
            out.append("preserve = [\n");
            // Wrapped by literalGlob, so each pattern matches only its own file.
            for (String path : preserve) out.append("    ").append(str(literalGlob(path))).append(",\n");
            out.append("]\n");
        }
        out.append("\n[variants.\"\".deps]\n");
        // Every export depends on "@modpack" at any version and on the game version, followed by
        // the pinned dependencies with their exact versions.
        out.append(str("@modpack")).append(" = ").append(str("*")).append('\n');
        out.append(str("github.com/LiteLDev/minecraft")).append(" = ")
                .append(str(plan.game)).append('\n');
        for (Item item : items) {
            if (item.kind == Kind.DEPENDENCY)
                out.append(str(item.name)).append(" = ").append(str(item.detail)).append('\n');
        }

        // Assets are grouped by kind in this fixed order, and within a kind they keep the plan's
        // item order.
        for (Kind kind : new Kind[]{Kind.MOD, Kind.PACK, Kind.ADDON, Kind.WORLD}) {
            String type = kind == Kind.MOD ? "mcmod"
                    : kind == Kind.PACK ? "mcpack" : kind == Kind.ADDON ? "mcaddon" : "mcworld";
            for (Item item : items) {
                if (item.kind != kind) continue;
                out.append("\n[[variants.\"\".assets]]\ntype = \"").append(type)
                        .append("\"\nsrc = ").append(str(item.archivePath)).append('\n');
            }
        }

        if (hasFiles || !preserve.isEmpty()) {
            ArrayList<String> steps = new ArrayList<>();
            // files/ is placed at the instance root, and config/mcmod/ back under mods/, matching
            // the entry paths write() uses.
            if (hasFiles) steps.add("{ src = \"" + FILES + "\", dest = \"\" }");
            if (!preserve.isEmpty()) steps.add("{ src = \"" + CONFIG + "\", dest = \"" + MODS + "/\" }");
            out.append("\n[[variants.\"\".assets]]\ntype = \"self\"\n")
                    .append("place = [").append(String.join(", ", steps)).append("]\n");
        }

        byte[] serialized = out.toString().getBytes(StandardCharsets.UTF_8);
        // Validate the generated lip.toml.
        String problem = PackageEngine.checkPackageFile(serialized);
        // A non-null result is a description of the problem, and it is thrown as is.
        if (problem != null) throw new IllegalArgumentException(problem);
        return serialized;
    }

    /** Receives the number of bytes written so far and the total. */
    public interface Progress {
        void onProgress(long done, long total);
    }

    /**
     * Counts copied bytes against a total for progress, and checks a cancellation flag between
     * chunks.
     */
    public static final class Counter {
        /**
         * A one-element array that holds the running byte count, shared by every copy made through
         * this counter.
         */
        final long[] done;
        final long total;
        final Progress progress;
        final BooleanSupplier cancel;

        public Counter(long[] done, long total, Progress progress,
                BooleanSupplier cancel) {
            this.done = done;
            this.total = total;
            this.progress = progress;
            this.cancel = cancel;
        }

        /**
         * Copies {@code in} into {@code out} in chunks, honouring cancellation.
         * Throws when cancelled; it does not close either stream.
         */
        public void copy(InputStream in, OutputStream out) throws IOException {
            byte[] buf = new byte[65536];
            int read;
            while ((read = in.read(buf)) > 0) {
                // The flag is checked after each chunk is read but before it is written, so a
                // cancelled chunk is never counted.
                if (cancel != null && cancel.getAsBoolean()) throw new InterruptedIOException("cancelled");
                out.write(buf, 0, read);
                done[0] += read;
                // Reported after every chunk of up to 64 KiB; for example, a 100 KiB file gives
                // two callbacks.
                if (progress != null) progress.onProgress(done[0], total);
            }
        }

    }
}
