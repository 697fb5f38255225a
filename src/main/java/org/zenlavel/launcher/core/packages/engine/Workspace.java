/*
 * Turns resolved packages into file writes, deletions and directory creations under a workspace
 * root. Every change goes through the Journal when one is given; otherwise only the kind of each
 * touched path is recorded in memory, and later kind and list lookups consult that record before
 * the disk. install gathers each asset's destinations into an ordered map, with Bedrock packs,
 * add-ons and worlds handled apart, then checks safety and ownership, writes the files and claims
 * them, while uninstall deletes a package's files and whatever its purge patterns match. Both
 * record the packs they touched, so activatePacks belongs after the installs and uninstalls of one
 * apply, to update the worlds' pack lists. The owners map, seeded from the installed state and
 * shared by every call, decides which files a package may overwrite and which a removal must keep.
 */
package org.zenlavel.launcher.core.packages.engine;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Places and removes packages' content in the workspace, through a {@link Journal}, or only
 * in memory when there is none.
 */
final class Workspace {

    /**
     * Top-level directory that mcmod assets and local mods go under; deleteOnCommit and purge
     * never remove it themselves.
     */
    static final String MODS = "mods";

    /** Where the game keeps its data. */
    private final BedrockLayout layout;
    /** The game's directories outside the workspace root. */
    private final List<String> outside;

    /**
     * Path kinds returned by kind and stored in simulated; NONE stored in simulated marks a path
     * deleted during a run without a journal.
     */
    private static final int NONE = 0;
    private static final int FILE = 1;
    private static final int DIR = 2;

    /**
     * Base that relative workspace paths are resolved against with Journal.resolve, and the
     * working directory of hook commands.
     */
    private final File root;
    /**
     * When null, every write, deletion and mkdir only updates simulated, nothing on disk changes,
     * and no hook runs.
     */
    private final Journal journal;
    private final boolean runHooks;
    private final Cancel cancel;
    private final Listener listener;

    /** The key of the package that owns each workspace file. */
    private final Map<String, String> owners = new HashMap<>();
    /** Kinds of paths changed while there is no journal, in place of the disk. */
    private final Map<String, Integer> simulated = new HashMap<>();
    /** Packs placed in this apply, by package key. */
    private final Map<String, List<Bedrock.Pack>> installedPacks = new LinkedHashMap<>();
    /** Packs removed in this apply, by package key, as directory name and kind. */
    private final Map<String, List<String[]>> removedPacks = new LinkedHashMap<>();
    /** Worlds of the Bedrock world assets of this apply. */
    private final Set<String> assetWorlds = new LinkedHashSet<>();

    /**
     * Without a layout, any Bedrock asset is refused in install with the message given here, and
     * activatePacks returns at once.
     */
    public Workspace(File root, List<StateFile.Pkg> installed, Journal journal,
                     boolean runHooks, Cancel cancel, Listener listener) {
        this(root, installed, journal, runHooks, cancel, listener,
                BedrockLayout.unavailable(
                        "this instance cannot hold, as where its game keeps its data is not known"));
    }

    public Workspace(File root, List<StateFile.Pkg> installed, Journal journal,
              boolean runHooks, Cancel cancel, Listener listener,
              BedrockLayout layout) {
        this.layout = layout;
        // The game's directories above the root, consulted by the safety checks, by firstParentEnd
        // and by kind.
        this.outside = Journal.outsideRoots(layout);
        this.root = root;
        this.journal = journal;
        // Hooks are forced off without a journal, so a simulated apply never runs package
        // commands.
        this.runHooks = runHooks && journal != null;
        this.cancel = cancel;
        this.listener = listener;
        // Every installed package owns the files it recorded.
        for (StateFile.Pkg installedPkg : installed) {
            for (String file : installedPkg.files) {
                // A path listed by two installed packages ends up owned by the one that comes
                // later in the list, since put replaces the earlier owner.
                owners.put(file, Resolver.key(installedPkg.identity()));
            }
        }
    }

    /**
     * Maps every archive entry below the pack's directory onto one target per kind the pack
     * declares, so a pack that is both behavior and resource is written twice; e.g. dir "RP", id
     * "abc", resource only: entry "RP/textures/a.png" goes to the resource packs directory +
     * "/abc/textures/a.png". Skin packs are placed only when the layout has a skin directory and
     * are never added to packs, so no world list names them.
     */
    private void addPack(Archive archive, Bedrock.Pack pack, Map<String, Object[]> files,
                         List<Bedrock.Pack> packs) {
        // An empty dir means the manifest sits at the archive root, so the empty prefix matches
        // every entry.
        String prefix = pack.dir.isEmpty() ? "" : pack.dir + "/";
        List<String> targets = new ArrayList<>();
        if (pack.behavior) targets.add(layout.behaviorPacks + "/" + pack.id + "/");
        if (pack.resource) targets.add(layout.resourcePacks + "/" + pack.id + "/");
        if (pack.skin && layout.skinPacks != null) targets.add(layout.skinPacks + "/" + pack.id + "/");
        for (String target : targets) {
            for (String entry : archive.files()) {
                if (entry.startsWith(prefix)) {
                    put(files, target + entry.substring(prefix.length()), archive, entry);
                }
            }
        }
        // Only behavior and resource packs take part in activatePacks; the target directory is
        // named by the id, which lets uninstall later recover the id from the directory name.
        if (pack.behavior || pack.resource) {
            packs.removeIf(old -> old.id.equals(pack.id)); // a pack of the same id placed earlier is replaced
            packs.add(pack);
        }
    }

    /** Orders two directory paths by depth, shallowest first, then alphabetically. */
    static int compareByDepth(String a, String b) {
        // Used to sort an add-on's manifest directories so an outer pack is reached before any
        // directory inside it.
        if (Bedrock.depth(a) != Bedrock.depth(b))
            return Bedrock.depth(a) - Bedrock.depth(b);
        return a.compareTo(b);
    }

    /** Adds the files and packs of a Bedrock asset: a pack, an add-on of packs, or a world. */
    private void bedrock(Resolver resolver, Resolver.Candidate candidate, int position,
                         Manifest.Asset asset, Archive archive, Map<String, Object[]> files,
                         List<Bedrock.Pack> packs)
            throws PackageException {
        // "mcpack" and "mcaddon" are handled by name; every other Bedrock type falls to the
        // default branch and is treated as a world.
        List<String> paths = archive.files();
        switch (asset.type) {
            default -> {
                // The world root comes from the directories that hold a level.dat; when there is
                // none the asset is rejected before anything is placed.
                String world = Bedrock.shallowest(Bedrock.dirsOf(paths, "level.dat"));
                if (world == null)
                    throw notBedrock(candidate, position, asset, "has no level.dat of a world");
                String prefix = world.isEmpty() ? "" : world + "/";
                // Stays empty when the archive has no levelname.txt, leaving Bedrock.worldName to
                // work from the embedded src or the first URL alone.
                String worldName = "";
                if (archive.isFile(prefix + "levelname.txt")) {
                    try {
                        worldName = Bedrock.firstLine(archive.open(prefix + "levelname.txt"));
                    } catch (IOException e) {
                        throw Journal.io("Cannot read " + prefix + "levelname.txt of an archive", e);
                    }
                }
                String dirName = Bedrock.worldName(worldName,
                        asset.embedded() ? asset.src : asset.urls.get(0));
                String target = layout.worlds + "/" + dirName;
                // Recorded even when the world already exists, so activatePacks still updates its
                // pack lists.
                assetWorlds.add(target);
                // An existing world is left as it is; a new one's files are not recorded as owned.
                if (kind(target) == NONE) {
                    for (String entry : paths) {
                        if (entry.startsWith(prefix)) {
                            // Passing false keeps world files out of the list install returns, so
                            // uninstalling the package never deletes the world.
                            put(files, target + "/" + entry.substring(prefix.length()),
                                    archive, entry, false);
                        }
                    }
                }
            }
            case "mcpack" -> {
                String packRoot = Bedrock.shallowest(Bedrock.dirsOf(paths, "manifest.json"));
                Bedrock.Pack pack = packRoot == null ? null : readPack(archive, packRoot);
                if (pack == null)
                    throw notBedrock(candidate, position, asset,
                            "has no manifest.json of a pack (a JSON object with header.uuid, a "
                                    + "UUID, and header.version)");
                addPack(archive, pack, files, packs);
            }
            case "mcaddon" -> {
                // Counts packs from nested .mcpack files and from pack directories together; only
                // when both give none is the add-on rejected.
                int delivered = 0;
                List<String> inner = new ArrayList<>();
                for (String entry : paths) {
                    // The extension test ignores case; sorting the names fixes the order in which
                    // nested packs are added, which decides which one wins when two write the same
                    // destination.
                    if (entry.toLowerCase(java.util.Locale.ROOT).endsWith(".mcpack"))
                        inner.add(entry);
                }
                Collections.sort(inner);
                for (String entry : inner) {
                    Archive nested;
                    try {
                        nested = Archive.nested(archive, entry, "The file '" + entry
                                + "' of asset " + position + " (" + asset.describe()
                                + ") of " + candidate.identity);
                    } catch (PackageException e) {
                        // Rewraps the failure to name the candidate and its source while keeping
                        // the original kind.
                        throw new PackageException(e.kind, candidate.source.toString(),
                                "Cannot install " + candidate.identity + ": "
                                        + e.getMessage() + ". Report this to the author of "
                                        + "the package.", e);
                    }
                    // The files map keeps referring to nested, and install reads from it after
                    // this method returns, so the nested archive is passed to resolver.hold.
                    resolver.hold(nested);
                    String packRoot =
                            Bedrock.shallowest(Bedrock.dirsOf(nested.files(), "manifest.json"));
                    Bedrock.Pack pack = packRoot == null ? null : readPack(nested, packRoot);
                    if (pack == null)
                        throw notBedrock(candidate, position, asset,
                                "holds '" + entry + "', which has no manifest.json of a pack");
                    addPack(nested, pack, files, packs);
                    delivered++;
                }
                // Directory packs: sorted shallowest first, so with manifests in "A" and "A/sub",
                // "A" is taken and "A/sub" is skipped as part of it.
                List<String> packRoots = Bedrock.dirsOf(paths, "manifest.json");
                packRoots.sort(Workspace::compareByDepth);
                List<String> packed = new ArrayList<>();
                for (String packRoot : packRoots) {
                    // A manifest at the add-on's own root is not taken as a directory pack.
                    if (packRoot.isEmpty()) continue;
                    boolean inside = false;
                    // The added slash keeps "AB" from counting as inside "A".
                    for (String done : packed) inside |= packRoot.startsWith(done + "/");
                    if (inside) continue;
                    Bedrock.Pack pack = readPack(archive, packRoot);
                    // A directory whose manifest does not read as a pack is skipped without
                    // joining packed, so packs below it are still considered.
                    if (pack == null) continue;
                    packed.add(packRoot);
                    addPack(archive, pack, files, packs);
                    delivered++;
                }
                if (delivered == 0)
                    throw notBedrock(candidate, position, asset,
                            "holds no pack (a .mcpack file, or a directory with the "
                                    + "manifest.json of a pack)");
            }
        }
    }

    /** Rejects an unsafe path, and a file another package owns. */
    private void checkWrite(String path, String owner) throws PackageException {
        // Comparison uses Resolver.key, so every spelling that key maps onto the journal's .lip
        // directory or a path under it is refused.
        String canonical = Resolver.key(path);
        if (canonical.equals(".lip") || canonical.startsWith(".lip/"))
            throw conflict("A package cannot write " + path);
        if (!Journal.safe(path, outside)) throw conflict("A package cannot write " + path);
        // Ownership is only enforced when both the current owner and the writer are known; a
        // package may overwrite its own files, and writes with a null owner (worlds, local mods)
        // skip this test.
        String other = owners.get(path);
        if (other != null && owner != null && !other.equals(owner))
            throw conflict(path + " is owned by " + other);
        if (kind(path) == DIR)
            throw conflict(path + " is a directory in the workspace");
        // Every parent must be a directory, not a file.
        for (int at = firstParentEnd(path); at >= 0; at = path.indexOf('/', at + 1)) {
            if (kind(path.substring(0, at)) == FILE)
                throw conflict(path.substring(0, at) + " is not a directory in the workspace");
        }
    }

    private static PackageException conflict(String message) {
        return new PackageException(PackageException.Kind.CONFLICT, null, message);
    }

    /** Creates the parent directories of a path that does not have them yet. */
    private void createParents(String path) throws PackageException {
        // Parents are created shallowest first, so each mkdir finds its own parent already
        // present; checkWrite has already refused a parent that is a file.
        for (int at = firstParentEnd(path); at >= 0; at = path.indexOf('/', at + 1)) {
            String parent = path.substring(0, at);
            if (kind(parent) == NONE) mkdir(parent);
        }
    }

    private static int compareById(Bedrock.Pack a, Bedrock.Pack b) {
        return a.id.compareTo(b.id);
    }

    /** Removes a file from the workspace, or records its removal on commit. */
    private void delete(String target) throws PackageException {
        // Refuses deleting anything Journal.safe rejects, the same test writes pass.
        if (!Journal.safe(target, outside)) throw conflict("A package operation cannot delete " + target);
        if (journal == null) {
            // Marking NONE makes later kind and list calls treat the path as gone.
            simulated.put(target, NONE);
        } else {
            journal.deleteFile(target);
        }
        // A top-level file has no parent directory to schedule.
        if (target.indexOf('/') > 0) deleteOnCommit(target.substring(0, target.lastIndexOf('/')));
    }

    /** Removes a path and everything under it, files some package owns excepted. */
    private void deleteAll(String path, boolean dir) throws PackageException {
        // Recursion goes depth first; files any package still owns are kept, while every directory
        // visited is still scheduled for deletion on commit.
        cancel.check();
        if (!dir) {
            if (!owners.containsKey(path)) delete(path);
            return;
        }
        for (String name : list(path))
            deleteAll(path + "/" + name, kind(path + "/" + name) == DIR);
        deleteOnCommit(path);
    }

    /**
     * Records {@code dir} and each directory above it to be removed on commit, except
     * {@code mods}, and stopping at a directory above the workspace that is not below one
     * of the game's directories.
     */
    private void deleteOnCommit(String dir) throws PackageException {
        // Walks from dir up through each ancestor, deepest first; e.g. "a/b/c" schedules "a/b/c",
        // "a/b", then "a", and lastIndexOf returning -1 ends the loop. Without a journal nothing
        // is scheduled.
        for (int end = dir.length(); journal != null && end > 0;
             end = dir.lastIndexOf('/', end - 1)) {
            String directory = dir.substring(0, end);
            // Outside the workspace, only below one of the game's directories.
            if (isOutside(directory) && !Journal.below(directory, outside)) break;
            if (directory.equals(MODS)) continue; // mods itself is not removed
            journal.deleteDirectoryOnCommit(directory);
        }
    }

    /** Whether a path lies above the workspace root. */
    private static boolean isOutside(String path) {
        // Workspace paths are relative to root, so only a leading ".." component reaches above it.
        return path.equals("..") || path.startsWith("../");
    }

    /** The end of a path's first parent; one of the game's outside directories counts as one. */
    private int firstParentEnd(String path) {
        // For a path under one of the game's outside directories, that directory as a whole is the
        // first parent, so its inner slashes are never checked or created piece by piece;
        // otherwise the first slash, or -1 when the path has no parent, which ends the callers'
        // loops at once.
        for (String dir : outside) {
            if (path.startsWith(dir + "/")) return dir.length();
        }
        return path.indexOf('/');
    }

    /**
     * Runs a package's hook commands in a shell with the workspace as its working
     * directory, when hooks are enabled and a journal is written to.
     */
    private void hooks(List<String> commands, String identity, String phase)
            throws PackageException {
        // runHooks is already false without a journal, so this also covers simulated runs.
        if (!runHooks) return;
        for (String command : commands) {
            cancel.check();
            listener.log(Listener.Level.INFO, identity + " " + phase + ": " + command);
            // A total of -1 reports progress of unknown size.
            listener.progress("script:" + identity, Listener.Stage.SCRIPTS, identity, 0, -1, false);
            Process process;
            try {
                // The shell prints its pid before it is replaced by the command, so a
                // cancellation can kill the command and not only the shell; setsid, where
                // available, puts the command in a new process group.
                process = new ProcessBuilder("sh", "-c",
                        "echo $$; command -v setsid >/dev/null 2>&1 && "
                                + "exec setsid sh -c \"$0\"; exec sh -c \"$0\"", command)
                        .directory(root)
                        .redirectErrorStream(true)
                        .start();
            } catch (IOException e) {
                throw Journal.io("Cannot run a hook command of " + identity, e);
            }
            // An array lets the cancel callback read the pid that is only known after the callback
            // is registered.
            final String[] pid = new String[1];
            int status;
            try (Cancel.Handle ignored = cancel.onCancel(() -> kill(process, pid[0]));
                 BufferedReader output = new BufferedReader(new InputStreamReader(
                         process.getInputStream(), StandardCharsets.UTF_8))) {
                // Hook commands get no input.
                process.getOutputStream().close();
                // The first output line is the pid echoed by the outer shell; it is null when the
                // process printed nothing.
                pid[0] = output.readLine();
                // A cancellation before the pid was read could not kill the command.
                if (cancel.isCancelled()) kill(process, pid[0]);
                String line;
                // Standard error is merged into this stream, and reading it to its end before
                // waitFor keeps the command from blocking on a full pipe.
                while ((line = output.readLine()) != null) {
                    listener.log(Listener.Level.INFO, line);
                }
                status = process.waitFor();
            } catch (IOException | InterruptedException e) {
                // cancel.check runs before the failure is built, so a cancellation is reported
                // through it ahead of HOOK_FAILED.
                kill(process, pid[0]);
                cancel.check();
                throw new PackageException(PackageException.Kind.HOOK_FAILED, identity,
                        "A hook command of " + identity + " failed: " + e, e);
            }
            cancel.check();
            listener.progress("script:" + identity, Listener.Stage.SCRIPTS, identity, 1, 1, false);
            // A nonzero exit stops the remaining commands of this phase.
            if (status != 0) {
                throw new PackageException(PackageException.Kind.HOOK_FAILED, identity,
                        "The " + phase + " hook command of " + identity + " exited with "
                                + status + ": " + command);
            }
        }
    }

    /** Kills a hook command and everything it started. */
    private static void kill(Process process, String pid) {
        // The pid goes into a shell command, so it is used only when it is all digits; a null or
        // odd first line skips straight to destroy.
        if (pid != null && pid.matches("[0-9]+")) {
            try {
                // The group first, then the lone pid for builds without setsid.
                new ProcessBuilder("sh", "-c",
                        "kill -9 -" + pid + " 2>/dev/null || kill -9 " + pid + " 2>/dev/null")
                        .start().waitFor();
            } catch (IOException | InterruptedException ignored) {
            }
        }
        // The shell Process itself is destroyed whatever happened to the kill command.
        process.destroy();
    }

    /** NONE, FILE or DIR for a workspace path, the simulated kinds first. */
    private int kind(String path) {
        // Simulated kinds win over the disk, including NONE for a path deleted in simulation.
        Integer simulated = this.simulated.get(path);
        if (simulated != null) return simulated;
        // Nothing exists below what is not a directory; the game's own directories are checked themselves.
        int slash = path.lastIndexOf('/');
        // Recursing up the parents means that below a deleted or missing directory, or a file,
        // everything is NONE without touching the disk; e.g. with "a" marked NONE, "a/b/c" is
        // NONE. The game's outside directories skip this because their parents lie above root.
        if (slash > 0 && !outside.contains(path) && kind(path.substring(0, slash)) != DIR) return NONE;
        File file = Journal.resolve(root, path);
        java.nio.file.Path symlink = file.toPath();
        // Links are not followed, so a link counts as a file.
        if (java.nio.file.Files.isDirectory(symlink,
                java.nio.file.LinkOption.NOFOLLOW_LINKS)) return DIR;
        if (java.nio.file.Files.exists(file.toPath(),
                java.nio.file.LinkOption.NOFOLLOW_LINKS)) return FILE;
        return NONE;
    }

    private List<String> list(String dir) {
        List<String> names = new ArrayList<>();
        // The empty path is the root and is always listed from disk; other directories only when
        // they exist as directories.
        String[] real =
                dir.isEmpty() || kind(dir) == DIR ? Journal.resolve(root, dir).list() : null;
        if (real != null) names.addAll(java.util.Arrays.asList(real));
        String prefix = dir.isEmpty() ? "" : dir + "/";
        // Adds direct children known only from simulation, such as files written or directories
        // created without a journal.
        for (String path : simulated.keySet()) {
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0
                    && !names.contains(path.substring(prefix.length()))) {
                names.add(path.substring(prefix.length()));
            }
        }
        // Drops names deleted in simulation or not present; sorting makes deletion and purge order
        // stable.
        names.removeIf(name -> kind(prefix + name) == NONE);
        Collections.sort(names);
        return names;
    }

    /** Whether a path matches any of the glob patterns. */
    public static boolean matchesAny(List<String> names, String path) {
        for (String name : names) {
            if (Glob.matches(name, path)) return true;
        }
        return false;
    }

    private void mkdir(String target) throws PackageException {
        // Without a journal the directory is only recorded; with one, directories under root or
        // below a game directory go through the journal.
        if (journal == null) {
            simulated.put(target, DIR);
        } else if (isOutside(target) && !Journal.below(target, outside)) {
            // Above the workspace, only one of the game's own directories is created,
            // directly and not through the journal.
            java.io.File link = Journal.resolve(root, target);
            // Fails when the target is not one of the game's directories, or when it can neither
            // be created nor already exists as a directory.
            if (!outside.contains(target) || !link.mkdirs()
                    && !java.nio.file.Files.isDirectory(link.toPath(),
                            java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                throw Journal.io("Cannot create the directory " + target, null);
            }
        } else {
            journal.createDirectory(target);
        }
    }

    private static PackageException notBedrock(Resolver.Candidate candidate, int position,
                                               Manifest.Asset asset, String issue) {
        return new PackageException(PackageException.Kind.INVALID_PACKAGE,
                candidate.source.toString(),
                "Cannot install " + candidate.identity + ": asset " + position + " ("
                        + asset.describe() + ") " + issue + ", so nothing was changed. "
                        + "Report this to the author of the package.");
    }

    /** The pack_id of an entry of a world's pack list, or null. */
    private static String packId(com.google.gson.JsonElement entry) {
        // Anything but a JSON object has no pack_id, and activatePacks leaves such entries
        // untouched.
        if (!(entry instanceof com.google.gson.JsonObject)) return null;
        com.google.gson.JsonElement id = entry.getAsJsonObject().get("pack_id");
        if (id instanceof com.google.gson.JsonPrimitive
                && id.getAsJsonPrimitive().isString()) {
            return id.getAsString();
        }
        return null;
    }

    /**
     * Deletes what a purge pattern matches below {@code base}, at most {@code depth} levels
     * deep; a pattern ending in a slash matches directories only.
     */
    private void purge(String pattern, String base, int depth) throws PackageException {
        // Children come from list, so simulated deletions and creations take part; depth counts
        // how many levels below base may still be searched.
        for (String name : list(base)) {
            String path = base.isEmpty() ? name : base + "/" + name;
            boolean dir = kind(path) == DIR;
            // The journal's directory is never purged; mods itself is never deleted, only looked into.
            if (path.equals(".lip")) continue;
            // A pattern ending in "/" matches directories only, e.g. "cache/"; any other pattern
            // matches files only, e.g. "*.log". A directory that does not match is searched
            // further while depth allows.
            boolean match = !path.equals(MODS) && (pattern.endsWith("/")
                    ? dir && Glob.matches(pattern.substring(0, pattern.length() - 1), path)
                    : !dir && Glob.matches(pattern, path));
            if (match) {
                deleteAll(path, dir);
            } else if (dir && depth > 1) {
                purge(pattern, path, depth - 1);
            }
        }
    }

    private static void put(Map<String, Object[]> files, String dest, Archive source,
                            String path) {
        // Files placed through this overload are recorded as the package's own.
        put(files, dest, source, path, true);
    }

    /**
     * Adds a file to place at a normalized destination; {@code owned} records it as the
     * package's.
     */
    private static void put(Map<String, Object[]> files, String dest, Archive source,
                            String path, boolean owned) {
        // Normalizes the destination by dropping empty and "." components; e.g. "mods//x/./a.txt"
        // becomes "mods/x/a.txt". ".." components are kept and left to checkWrite's safety test.
        StringBuilder stripped = new StringBuilder();
        for (String component : dest.split("/")) {
            if (!component.isEmpty() && !component.equals(".")) {
                stripped.append(stripped.length() == 0 ? "" : "/").append(component);
            }
        }
        // A destination that normalizes to nothing is dropped silently.
        if (stripped.length() == 0) return;
        // A later file for the same destination replaces an earlier one and moves to the end.
        files.remove(stripped.toString());
        files.put(stripped.toString(), new Object[]{source, path, owned});
    }

    private static Bedrock.Pack readPack(Archive archive, String packRoot)
            throws PackageException {
        try {
            // A pack at the archive root keeps its manifest at "manifest.json"; null bytes or a
            // manifest Bedrock.pack rejects both give null, which callers treat as no pack.
            byte[] bytes =
                    archive.read(packRoot.isEmpty() ? "manifest.json" : packRoot + "/manifest.json");
            return bytes == null ? null : Bedrock.pack(bytes, packRoot);
        } catch (IOException e) {
            throw Journal.io("Cannot read the manifest.json of a pack", e);
        }
    }

    private void write(String target, Archive source, String path) throws PackageException {
        // Without a journal the archive entry is never read; only the path's kind changes.
        if (journal == null) {
            simulated.put(target, FILE);
            return;
        }
        try {
            journal.writeFile(target, source.open(path));
        } catch (IOException e) {
            throw Journal.io("Cannot read " + path + " of an archive", e);
        }
    }

    /**
     * Updates {@code world_behavior_packs.json} and {@code world_resource_packs.json} of
     * every world in the worlds directory and every world installed in this apply: packs of
     * removed packages are taken out, installed packs are added or get their version updated.
     *
     * <p>A file that would not change is not written.</p>
     */
    public void activatePacks() throws PackageException {
        // Nothing to do when no pack was placed or removed.
        if (layout.unavailable != null) return;
        // Without pack changes in this apply, no world list is touched.
        if (installedPacks.isEmpty() && removedPacks.isEmpty()) return;
        Set<String> worlds = new LinkedHashSet<>();
        // Every directory directly under the worlds directory.
        if (kind(layout.worlds) == DIR) {
            for (String world : list(layout.worlds)) {
                if (kind(layout.worlds + "/" + world) == DIR)
                    worlds.add(layout.worlds + "/" + world);
            }
        }
        // Worlds from this apply's assets are added even when they exist only in simulation.
        worlds.addAll(assetWorlds);
        // Packs of removed packages, as kind flag and key, unless the package is installed again.
        Set<String> dropped = new HashSet<>();
        for (Map.Entry<String, List<String[]>> pkg : removedPacks.entrySet()) {
            // A package removed and installed again in the same apply keeps its packs listed; they
            // are updated in place below instead.
            if (installedPacks.containsKey(pkg.getKey())) continue;
            // Key is the kind flag plus Resolver.key of the directory name, e.g. "b" for a
            // behavior pack; since addPack names the directory after the pack's id, it can match a
            // list's pack_id.
            for (String[] pack : pkg.getValue()) dropped.add(pack[1] + Resolver.key(pack[0]));
        }
        for (String world : worlds) {
            // Behavior packs first, then resource packs.
            for (boolean behavior : new boolean[]{true, false}) {
                cancel.check();
                String path = world + "/" + (behavior ? "world_behavior_packs.json"
                        : "world_resource_packs.json");
                int kind = kind(path);
                if (kind == DIR)
                    throw conflict(path + " is a directory in the workspace");
                // A file that exists only in the simulation cannot be read.
                if (kind == FILE && journal == null && simulated.containsKey(path)) continue;
                JsonArray array = new JsonArray();
                // A missing list starts empty, so a world without the file gets one as soon as a
                // matching pack was installed.
                if (kind == FILE) {
                    try {
                        array = Bedrock.lenientArray(Files.readAllBytes(
                                Journal.resolve(root, path).toPath()));
                    } catch (IOException e) {
                        throw Journal.io("Cannot read " + path, e);
                    }
                    // Anything but an array is refused rather than overwritten.
                    if (array == null) {
                        throw new PackageException(PackageException.Kind.INVALID_WORKSPACE,
                                null, "Cannot activate packs: " + path + " is not a JSON array");
                    }
                }
                List<JsonElement> entries = array.asList();
                JsonArray original = array.deepCopy();
                String flag = behavior ? "b" : "r";
                // Removed packs are taken out before installed ones are added or updated.
                for (int i = entries.size() - 1; i >= 0; i--) {
                    // Walking from the end lets a removal shift only entries already visited.
                    String id = packId(array.get(i));
                    // Resolver.key is applied to the listed id the same way as to the dropped
                    // directory names.
                    if (id != null && dropped.contains(
                            flag + Resolver.key(id))) {
                        entries.remove(i);
                    }
                }
                // Packages come in install order and each one's packs in id order, so new entries
                // are added in a stable sequence.
                for (List<Bedrock.Pack> packs : installedPacks.values()) {
                    for (Bedrock.Pack pack : packs) {
                        if (behavior ? !pack.behavior : !pack.resource) continue;
                        com.google.gson.JsonObject existing = null;
                        // An entry with the pack's id, in any case, is updated in place.
                        for (com.google.gson.JsonElement entry : entries) {
                            String id = packId(entry);
                            // A matching entry keeps its place in the list, so a pack already
                            // listed is updated rather than listed twice.
                            if (id != null && id.equalsIgnoreCase(pack.id)) {
                                existing = entry.getAsJsonObject();
                                break;
                            }
                        }
                        // A pack not yet listed gets a new entry carrying its id.
                        if (existing == null) {
                            existing = new com.google.gson.JsonObject();
                            existing.addProperty("pack_id", pack.id);
                            array.add(existing);
                        }
                        existing.add("version", pack.version.deepCopy());
                    }
                }
                if (!array.equals(original)) {
                    // Parents are created because a world placed in this apply may not exist on
                    // disk yet.
                    createParents(path);
                    GsonBuilder b = new GsonBuilder();
                    b.setPrettyPrinting();
                    byte[] out = b.create().toJson(array).getBytes(StandardCharsets.UTF_8);
                    if (journal == null) {
                        // Without a journal the serialized bytes are not kept; only the kind is
                        // recorded.
                        simulated.put(path, FILE);
                    } else {
                        journal.writeFile(path, new ByteArrayInputStream(out));
                    }
                }
            }
        }
    }

    /**
     * Writes the files of an archive to {@code mods/<name>/}. When the mod has a disabled
     * manifest ({@code manifest.json.close}), the archive's manifest is written there
     * instead and a {@code manifest.json} left in the folder is deleted. An existing file
     * other than that manifest is overwritten only when {@code excludeRelative} accepts its
     * path in the archive.
     */
    public void importLocalMod(String name, Archive source,
                        java.util.function.Predicate<String> excludeRelative)
            throws PackageException {
        // mods must exist as a real directory before anything below it is checked or written.
        prepareMods();
        String modFolder = "mods/" + name + "/";
        String manifest = modFolder + "manifest.json";
        String dest = manifest + ".close";
        // A file named manifest.json.close marks the mod as disabled.
        boolean disableManifest = kind(dest) == FILE;
        for (String path : source.files()) {
            cancel.check();
            String final_ = modFolder + path;
            // For mod "x" disabled, the archive's "manifest.json" is written as
            // "mods/x/manifest.json.close".
            boolean isManifest = disableManifest && final_.equals(manifest);
            if (isManifest) final_ = dest;
            // A null owner skips the ownership test, and these files are never added to owners.
            checkWrite(final_, null);
            // An existing file other than the manifest is overwritten only when the predicate allows.
            if (!isManifest && kind(final_) == FILE
                    && !excludeRelative.test(path)) continue;
            createParents(final_);
            write(final_, source, path);
        }
        // A disabled mod keeps only its disabled manifest.
        if (disableManifest && kind(manifest) == FILE) delete(manifest);
    }

    /**
     * Places a package's assets in the workspace, running its install hooks, and returns
     * the files recorded as its own.
     */
    public List<String> install(Resolver resolver, Resolver.Candidate candidate, boolean novelOnly)
            throws PackageException {
        // Ownership and the skip sets use the key of the identity, not its display form.
        String kvm = Resolver.key(candidate.identity);
        Manifest.Entry entry = candidate.entry;
        // Destination to {archive, path in the archive, owned}.
        Map<String, Object[]> files = new LinkedHashMap<>();
        // The Bedrock packs of the package.
        List<Bedrock.Pack> packs = new ArrayList<>();
        for (int i = 0; i < entry.assets.size(); i++) {
            Manifest.Asset asset = entry.assets.get(i);
            // Checked before the asset is fetched; assets earlier in the list have already been
            // fetched.
            if (asset.bedrock() && layout.unavailable != null)
                throw new PackageException(PackageException.Kind.INVALID_WORKSPACE,
                        candidate.source.toString(),
                        "Cannot install " + candidate.identity + ": its asset " + i
                                + " (" + asset.describe() + ") is Bedrock content, which "
                                + layout.unavailable + ".");
            Archive archive = resolver.asset(candidate, asset);
            if (asset.bedrock()) {
                bedrock(resolver, candidate, i, asset, archive, files, packs);
                continue;
            }
            // An mcmod asset goes whole to its mod folder; any other is placed by its place
            // rules, a self asset without the package file.
            List<String> list;
            // mcmod files go to mods/<modName>/ unchanged and are owned by the package.
            if (asset.type.equals("mcmod")) {
                for (String path : archive.files())
                    put(files, MODS + "/" + candidate.modName(asset) + "/" + path, archive, path);
                continue;
            } else {
                list = new ArrayList<>(archive.files());
                // A self asset's archive holds the package file itself, which is not placed.
                if (asset.type.equals("self")) list.remove(candidate.manifest.packageFile);
            }
            for (Manifest.Place place : asset.place) {
                String base = place.src;
                if (place.form == Manifest.Place.Form.GLOB) {
                    String[] parts = base.split("/");
                    StringBuilder basePath = new StringBuilder();
                    for (int j = 0; j < parts.length - 1 && !Glob.hasMeta(parts[j]); j++) {
                        basePath.append(parts[j]).append('/');
                    }
                    base = basePath.toString();
                }
                int matched = 0;
                for (String path : list) {
                    boolean match = switch (place.form) {
                        case FILE -> path.equals(place.src);
                        case DIRECTORY -> path.startsWith(place.src);
                        case GLOB -> Glob.matches(place.src, path);
                    };
                    if (!match) continue;
                    matched++;
                    // FILE places at dest itself; DIRECTORY replaces src as a prefix, e.g. src
                    // "data/" and dest "cfg/" turn "data/a.json" into "cfg/a.json".
                    String dest = place.form == Manifest.Place.Form.FILE ? place.dest
                            : place.dest + path.substring(base.length());
                    put(files, dest, archive, path);
                }
                // A glob may match nothing, but a named file or directory with no files rejects
                // the package before any hook or write.
                if (matched == 0 && place.form != Manifest.Place.Form.GLOB) {
                    throw new PackageException(PackageException.Kind.INVALID_PACKAGE,
                            candidate.source.toString(),
                            "The " + asset.type + " asset of " + candidate.identity
                                    + " has no file " + (place.form == Manifest.Place.Form.FILE
                                    ? "'" + place.src + "'" : "below '" + place.src + "'"));
                }
            }
        }
        // A key in skipInstallHooks suppresses both the pre_install and the post_install commands.
        boolean skipPreInstall = skipInstallHooks.contains(kvm);
        // Pre-install hooks run only after every destination has been gathered and before the
        // first write.
        if (!skipPreInstall) hooks(entry.preInstall, candidate.identity, "pre_install");
        List<String> placed = new ArrayList<>();
        boolean wrote = false;
        // Destinations come in the order gathered, a destination given twice at the position of
        // its last giver.
        for (Map.Entry<String, Object[]> file : files.entrySet()) {
            cancel.check();
            listener.progress("place:" + candidate.identity, Listener.Stage.PLACE,
                    candidate.identity, placed.size(), files.size(), false);
            String dest = file.getKey();
            boolean own = (boolean) file.getValue()[2];
            // World files carry a null owner and skip the ownership test; owned files are refused
            // if another package owns them.
            checkWrite(dest, own ? kvm : null);
            boolean existed = kind(dest) == FILE;
            // An existing preserved file is neither rewritten nor recorded as the package's.
            if (existed && matchesAny(entry.preserve, dest)) continue;
            // With novelOnly, an existing file is not overwritten.
            if (!novelOnly || !existed) {
                createParents(dest);
                write(dest, (Archive) file.getValue()[0], (String) file.getValue()[1]);
                wrote = true;
            }
            // An owned file is claimed even when novelOnly left the existing copy in place.
            if (own) {
                owners.put(dest, kvm);
                placed.add(dest);
            }
        }
        // With novelOnly, packs are only activated when at least one file was actually written.
        if (entry.hasPacks() && (!novelOnly || wrote)) {
            packs.sort(Workspace::compareById);
            installedPacks.put(kvm, packs);
        }
        listener.progress("place:" + candidate.identity, Listener.Stage.PLACE, candidate.identity,
                files.size(), files.size(), false);
        if (!skipPreInstall) hooks(entry.postInstall, candidate.identity, "post_install");
        return placed;
    }

    /**
     * Creates {@code mods} in the workspace when absent; refuses it when it is a link or
     * not a directory.
     */
    public void prepareMods() throws PackageException {
        // Checked before kind, which counts a link as a file, so a link gets its own message.
        if (java.nio.file.Files.isSymbolicLink(new File(root, "mods").toPath())) {
            throw new PackageException(PackageException.Kind.INVALID_WORKSPACE, null,
                    "'mods' in the workspace is a link");
        }
        int kind = kind("mods");
        if (kind == FILE) throw conflict("'mods' in the workspace is not a directory");
        if (kind == NONE) mkdir("mods");
    }

    /**
     * Deletes the disabled copy ({@code manifest.json.close}) of a removed package's mod
     * manifest when the manifest is gone and no package owns either of them.
     */
    public void removeDisabledManifests(StateFile.Pkg remove, Manifest.Entry entry)
            throws PackageException {
        next:
        for (String path : remove.files) {
            // Only paths of the form "mods/<name>/manifest.json" qualify, "mods" in any case; e.g.
            // "mods/x/manifest.json".
            String[] parts = path.split("/", -1);
            if (parts.length != 3 || !parts[0].equalsIgnoreCase(MODS)
                    || !parts[2].equals("manifest.json")) {
                continue;
            }
            // Only when the manifest itself is gone and not preserved.
            if (matchesAny(entry.preserve, path) || kind(path) != NONE) continue;
            String manifest = path + ".close";
            // The keys of owners are paths; if any package still owns the manifest or its disabled
            // copy, in any case, the copy stays.
            for (String owner : owners.keySet()) {
                if (owner.equalsIgnoreCase(path) || owner.equalsIgnoreCase(manifest))
                    continue next;
            }
            if (matchesAny(entry.preserve, manifest)) continue;
            if (kind(manifest) == FILE) delete(manifest);
        }
    }

    /** Adds packages, by key, whose install or uninstall hooks are not run. */
    public void skipHooks(Set<String> preInstall, Set<String> preRemove) {
        // Entries accumulate over calls; install and uninstall look them up by Resolver.key of the
        // identity.
        skipInstallHooks.addAll(preInstall);
        skipUninstallHooks.addAll(preRemove);
    }

    /**
     * Keys whose install hooks, pre and post, are not run.
     */
    private final Set<String> skipInstallHooks = new HashSet<>();
    /**
     * Keys whose uninstall hooks, pre and post, are not run.
     */
    private final Set<String> skipUninstallHooks = new HashSet<>();

    /** Removes a package's files and what its purge patterns match, running its uninstall hooks. */
    public void uninstall(StateFile.Pkg file, Manifest.Entry entry) throws PackageException {
        // Ownership and the hook skip set are looked up by this key.
        String kvm = Resolver.key(file.identity());
        // The packs the package placed, as directory name and kind, to take out of the worlds' lists.
        if (entry.hasPacks() && layout.unavailable == null) {
            List<String[]> removed = new ArrayList<>();
            // Each recorded manifest directly inside the behavior or resource packs directory
            // yields its directory and kind; e.g. the behavior packs directory +
            // "/abc/manifest.json" gives {"abc", "b"}. Deeper manifests never match either parent.
            for (String path : file.files) {
                String[] parts = path.split("/");
                if (parts.length < 2 || !parts[parts.length - 1].equalsIgnoreCase("manifest.json"))
                    continue;
                String packRoot = Bedrock.parent(path);
                String parent = Bedrock.parent(packRoot);
                String dir = packRoot.substring(packRoot.lastIndexOf('/') + 1);
                if (parent.equalsIgnoreCase(layout.behaviorPacks))
                    removed.add(new String[]{dir, "b"});
                if (parent.equalsIgnoreCase(layout.resourcePacks))
                    removed.add(new String[]{dir, "r"});
            }
            removedPacks.put(kvm, removed);
        }
        boolean skipPreRemove = skipUninstallHooks.contains(kvm);
        if (!skipPreRemove) hooks(entry.preUninstall, file.identity(), "pre_uninstall");
        // Ownership is dropped first, so the deletions and purges below no longer keep these
        // files; paths now owned by another key are left alone.
        for (String path : file.files) if (kvm.equals(owners.get(path))) owners.remove(path);
        int order = 0;
        for (String path : file.files) {
            cancel.check();
            listener.progress("remove:" + file.identity(), Listener.Stage.REMOVE, file.identity(),
                    order++, file.files.size(), false);
            if (matchesAny(entry.preserve, path)) continue;
            // Only files still present are deleted; missing paths and directories are skipped.
            if (kind(path) == FILE) delete(path);
        }
        for (String pattern : entry.purge) {
            // A trailing slash only marks a pattern for directories.
            String anywhere = pattern.endsWith("/")
                    ? pattern.substring(0, pattern.length() - 1) : pattern;
            String[] all = anywhere.split("/");
            int base = 0;
            while (base < all.length - 1 && !Glob.hasMeta(all[base])) base++;
            String root2 = String.join("/", java.util.Arrays.asList(all).subList(0, base));
            // ** matches at any depth.
            int depth = pattern.contains("**") ? Integer.MAX_VALUE : all.length - base;
            // A fixed base that is not a directory holds nothing to purge.
            if (!root2.isEmpty() && kind(root2) != DIR) continue;
            purge(pattern, root2, depth);
        }
        listener.progress("remove:" + file.identity(), Listener.Stage.REMOVE, file.identity(),
                file.files.size(), file.files.size(), false);
        if (!skipPreRemove) hooks(entry.postUninstall, file.identity(), "post_uninstall");
    }
}
