/*
 * Turns the package engine's state for one workspace into an immutable snapshot of installed
 * packages. Each package carries the mod folders its files occupy and its dependencies, resolved
 * to other installed identities. Queries walk that dependency graph up to dependents or down to
 * dependencies, and from it derive the loader's own folders and a dependency-respecting load order
 * for folders. read caches one snapshot per directory and rebuilds it when the stamp of the state
 * or lock file changes. removeFolder deletes a mod folder under the workspace hold, falls back to
 * uninstalling the owning package, and then reloads mods if that workspace is current.
 */
package org.zenlavel.launcher.core.packages;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zenlavel.launcher.core.mods.ModManager;
import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.core.packages.engine.Listener;
import org.zenlavel.launcher.core.packages.engine.PackageEngine;
import org.zenlavel.launcher.core.packages.engine.PackageException;
import org.zenlavel.launcher.core.packages.engine.SemVer;
import org.zenlavel.launcher.core.versions.GameVersion;

public final class InstalledPackages {

    private final File dir;
    private final List<Pkg> packages;
    private final String side;
    private final String platform;

    public InstalledPackages(File dir, String side, String platform, List<Pkg> packages) {
        this.dir = dir;
        this.side = side;
        this.platform = platform;
        // The list is wrapped, not copied, so the caller must not change it afterwards.
        this.packages = Collections.unmodifiableList(packages);
    }

    /**
     * One installed package: every string field is non-null ("" in place of null), and every list
     * is an unmodifiable copy, empty when null was passed.
     */
    public static final class Pkg {

        public final String identity;
        public final String id;
        public final String variant;
        public final String version;
        public final boolean explicit;
        public final String ref;
        public final List<String> files;
        public final List<String> folders;
        public final List<String> dependencies;

        public Pkg(String identity, String id, String variant, String version, boolean explicit,
                   String ref, List<String> files, List<String> folders,
                   List<String> dependencies) {
            this.identity = identity == null ? "" : identity;
            this.id = id == null ? "" : id;
            this.variant = variant == null ? "" : variant;
            this.version = version == null ? "" : version;
            this.explicit = explicit;
            this.ref = ref == null ? "" : ref;
            this.files = unmodifiableCopy(files);
            this.folders = unmodifiableCopy(folders);
            this.dependencies = unmodifiableCopy(dependencies);
        }

        public boolean isLocal() {
            // Case-insensitive test that ref begins with "file:", so "FILE:/x" also counts as
            // local.
            return ref.regionMatches(true, 0, "file:", 0, 5);
        }

        @Override
        public String toString() {
            return identity + "@" + version + (explicit ? "" : " (dependency)");
        }
    }

    /**
     * Folders come from files under mods/<folder>/..., deduplicated by key. Each declared
     * dependency links to every other installed row whose identity key matches and whose version
     * the declared range accepts. When parse returns null, any version is accepted. Dependencies
     * with no installed match are dropped, so the resulting lists only name identities present in
     * this snapshot.
     */
    public static InstalledPackages of(File dir, PackageEngine.State state) {
        List<Pkg> packages = new ArrayList<>();
        for (PackageEngine.Installed row : state.packages) {
            List<String> folders = new ArrayList<>();
            for (String file : row.files) {
                String folder = modFolderOf(file);
                if (folder != null && !containsKey(folders, folder)) {
                    folders.add(folder);
                }
            }
            List<String> deps = new ArrayList<>();
            for (Map.Entry<String, String> dep : row.deps().entrySet()) {
                SemVer.Range range = SemVer.Range.parse(dep.getValue());
                for (PackageEngine.Installed other : state.packages) {
                    // The other != row test keeps a package from listing itself, and the contains
                    // test keeps each identity only once.
                    if (other != row
                            && key(other.identity).equals(key(dep.getKey()))
                            && (range == null || range.matches(other.version))
                            && !deps.contains(other.identity)) {
                        deps.add(other.identity);
                    }
                }
            }
            packages.add(new Pkg(row.identity, row.id, row.variant, row.version, row.explicit,
                    row.source, row.files, folders, deps));
        }
        return new InstalledPackages(dir, state.side, state.platform, packages);
    }

    public File dir() {
        return dir;
    }

    public String side() {
        return side;
    }

    public String platform() {
        return platform;
    }

    public List<Pkg> packages() {
        return packages;
    }

    public boolean isEmpty() {
        return packages.isEmpty();
    }

    public int explicitCount() {
        int count = 0;
        for (Pkg p : packages) {
            if (p.explicit) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first package whose identity equals the argument under PackageService.key, or
     * null when none does.
     */
    public Pkg byIdentity(String identity) {
        for (Pkg p : packages) {
            if (key(p.identity).equals(key(identity))) {
                return p;
            }
        }
        return null;
    }

    /**
     * Same matching as byIdentity, but on id.
     */
    public Pkg byId(String id) {
        for (Pkg p : packages) {
            if (key(p.id).equals(key(id))) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the first package whose id PackageService.isLeviLamina accepts, or null if there is
     * none.
     */
    public Pkg leviLamina() {
        for (Pkg p : packages) {
            if (PackageService.isLeviLamina(p.id)) {
                return p;
            }
        }
        return null;
    }

    /** The package that installed this mod folder, or null. */
    public Pkg ownerOf(String folder) {
        for (Pkg p : packages) {
            if (containsKey(p.folders, folder)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns direct dependents only: packages whose resolved dependencies name pkg's identity
     * under key. The result is empty for null and never includes pkg itself.
     */
    public List<Pkg> dependentsOf(Pkg pkg) {
        List<Pkg> result = new ArrayList<>();
        if (pkg == null) {
            return result;
        }
        for (Pkg other : packages) {
            if (other != pkg && containsKey(other.dependencies, pkg.identity)) {
                result.add(other);
            }
        }
        return result;
    }

    /**
     * Returns everything reachable downward from pkg, excluding pkg, in snapshot order rather than
     * walk order. A cycle leading back to pkg still leaves pkg out.
     */
    public List<Pkg> transitiveDependenciesOf(Pkg pkg) {
        Set<Pkg> reached = closure(pkg, false);
        List<Pkg> result = new ArrayList<>();
        for (Pkg other : packages) {
            if (other != pkg && reached.contains(other)) {
                result.add(other);
            }
        }
        return result;
    }

    /**
     * Returns explicit packages that reach pkg through any chain of dependencies, in snapshot
     * order. Implicit packages along the way are walked through but not returned.
     */
    public List<Pkg> explicitDependentsOf(Pkg pkg) {
        Set<Pkg> reachers = closure(pkg, true);
        List<Pkg> result = new ArrayList<>();
        for (Pkg other : packages) {
            if (other != pkg && other.explicit && reachers.contains(other)) {
                result.add(other);
            }
        }
        return result;
    }

    // Breadth-first walk over dependents (upward) or dependencies (downward), including the start.
    private Set<Pkg> closure(Pkg pkg, boolean upward) {
        Set<Pkg> reached = new HashSet<>();
        ArrayDeque<Pkg> frontier = new ArrayDeque<>();
        // A null start yields an empty set.
        if (pkg != null) {
            frontier.add(pkg);
            reached.add(pkg);
        }
        while (!frontier.isEmpty()) {
            Pkg current = frontier.poll();
            List<Pkg> neighbours = new ArrayList<>();
            if (upward) {
                // Each upward step rescans all packages through dependentsOf.
                neighbours.addAll(dependentsOf(current));
            } else {
                for (String dep : current.dependencies) {
                    // Dependency identities that have no installed package are skipped.
                    if (byIdentity(dep) != null) {
                        neighbours.add(byIdentity(dep));
                    }
                }
            }
            for (Pkg next : neighbours) {
                // reached.add returns false for a package already seen, so cycles end the walk.
                if (reached.add(next)) {
                    frontier.add(next);
                }
            }
        }
        return reached;
    }

    // Cached reads per directory, valid while the stamps of the state files stay the same.
    private static final Map<String, Object[]> READS = new HashMap<>();

    /**
     * The stamp has the form fileKey@lastModified#size. Any read error, including a missing file,
     * gives "-", so two missing files still compare equal and keep a cached entry valid.
     */
    private static String stamp(File file) {
        try {
            BasicFileAttributes attrs =
                    Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            return attrs.fileKey() + "@" + attrs.lastModifiedTime()
                    + "#" + attrs.size();
        } catch (IOException e) {
            return "-";
        }
    }

    public static InstalledPackages read(File gameConfigDir) throws PackageService.Failure {
        String dir = gameConfigDir.getAbsolutePath();
        // Both files feed one combined stamp, so a change to either one invalidates the cached
        // snapshot.
        String stamp = stamp(new File(gameConfigDir, ".lip/state.json"))
                + "|" + stamp(new File(gameConfigDir, "tooth_lock.json"));
        // The lock guards only the map. The engine read runs unlocked, so concurrent callers may
        // both rebuild the snapshot, and the later put wins.
        synchronized (READS) {
            Object[] cached = READS.get(dir);
            if (cached != null && cached[0].equals(stamp)) {
                return (InstalledPackages) cached[1];
            }
        }
        InstalledPackages packages;
        try {
            PackageEngine engine = new PackageEngine(gameConfigDir, null, null, PackageService.rid(), null);
            packages = of(gameConfigDir, engine.state());
        } catch (PackageException e) {
            // Engine failures become PackageService.Failure with the engine's code, or
            // ERR_PKG_WORKSPACE_INVALID when codeOf finds none.
            throw new PackageService.Failure(
                    PackageService.codeOf(e, "ERR_PKG_WORKSPACE_INVALID"),
                    PackageService.message(e), e);
        }
        synchronized (READS) {
            READS.put(dir, new Object[]{stamp, packages});
        }
        return packages;
    }

    /**
     * Reads the workspace PackageService assigns to this version, through the same cache.
     */
    public static InstalledPackages of(GameVersion version) throws PackageService.Failure {
        return read(PackageService.get().workspaceDir(version));
    }

    /**
     * Outcome of removeFolder: an empty code means success. dependents is filled only when an
     * uninstall is refused or demoted, and keptFolders only after a successful uninstall. Nulls
     * become "" or empty lists.
     */
    public static final class RemoveResult {

        public final String code;
        public final Pkg owner;
        public final List<Pkg> dependents;
        public final String detail;

        public final List<String> keptFolders;

        public RemoveResult(String code, Pkg owner, List<Pkg> dependents, String detail,
                            List<String> keptFolders) {
            this.code = code == null ? "" : code;
            this.owner = owner;
            this.dependents = dependents == null ? Collections.<Pkg>emptyList() : dependents;
            this.detail = detail == null ? "" : detail;
            this.keptFolders = keptFolders == null ? Collections.<String>emptyList() : keptFolders;
        }

        public boolean ok() {
            return code.isEmpty();
        }
    }

    public static RemoveResult removeFolder(Cancel cancel, Listener listener, GameVersion version, String folder) {
        // A null version or a blank folder name is reported as ERR_TARGET_NOT_FOUND with an empty
        // detail.
        if (version == null || folder == null || folder.trim().isEmpty()) {
            return new RemoveResult("ERR_TARGET_NOT_FOUND", null, null, "", null);
        }
        // Names containing a separator, ".", or ".." are rejected, so only a direct child of the
        // mods directory can be named. The folder itself is returned as the detail.
        if (version.modsDir == null
                || folder.contains("/") || folder.contains("\\")
                || folder.equals(".") || folder.equals("..")) {
            return new RemoveResult("ERR_TARGET_NOT_FOUND", null, null, folder, null);
        }
        PackageService service = PackageService.get();
        File workspace = service.workspaceDir(version);
        Pkg owner;
        boolean filesReleased;
        boolean deleted = false;
        InstalledPackages before = null;
        // The workspace is held across the read, release and delete, so no other workspace
        // operation interleaves with them. The hold ends before sync and before any uninstall.
        try (PackageService.Held ignored = service.waitWorkspace(workspace, cancel)) {
            before = read(workspace);
            owner = before.ownerOf(folder);
            // An unowned folder is deleted directly. An owned folder is deleted only if the engine
            // releases it.
            filesReleased = owner == null
                    || service.engine(workspace).releaseLocalMod(folder, cancel, listener);
            if (filesReleased) {
                // This is the last cancellation point before files are removed.
                cancel.check();
                deleted = ModManager.deleteModFolder(version.modsDir, folder);
            }
        } catch (PackageService.Failure failure) {
            return new RemoveResult(failure.code, null, null, failure.getMessage(), null);
        } catch (PackageException failure) {
            return new RemoveResult(PackageService.codeOf(failure, "ERR_MOD_DELETE_FAILED"),
                    null, null, failure.getMessage(), null);
        } catch (IOException failure) {
            return new RemoveResult("ERR_MOD_DELETE_FAILED", null, null, failure.getMessage(), null);
        }
        // The reload runs once files were released, even when deletion returned false. In that
        // case the result carries ERR_MOD_DELETE_FAILED.
        if (filesReleased) {
            sync(workspace);
            return new RemoveResult(deleted ? "" : "ERR_MOD_DELETE_FAILED", null, null, folder, null);
        }
        // The folder belongs to a package that could not release it: uninstall the package instead.
        String code = PackageService.get().uninstallById(cancel, listener, version, owner.id, owner.identity);
        // For these two codes the package stays installed, so the result lists the explicit
        // packages that still depend on it, re-read after the attempt. If the owner's id is gone,
        // the old owner is used. A failed re-read is only logged and leaves the list empty.
        if (code.equals("ERR_PACKAGE_REQUIRED_BY_DEPENDENTS")
                || code.equals("ERR_PACKAGE_DEMOTED_TO_DEPENDENCY")) {
            List<Pkg> dependents = Collections.emptyList();
            try {
                InstalledPackages after = of(version);
                Pkg current = after.byId(owner.id);
                dependents = after.explicitDependentsOf(current != null ? current : owner);
            } catch (PackageService.Failure failure) {
                PackageService.warn("cannot read the packages after uninstalling "
                        + owner.identity + ": " + failure.getMessage());
            }
            return new RemoveResult(code, owner, dependents, owner.identity, null);
        }
        // On a successful uninstall, the result reports which of the owner's folders still exist
        // on disk.
        return new RemoveResult(code, owner, null, owner.identity,
                code.isEmpty() ? keptFolders(before.dir, owner) : null);
    }

    /**
     * Returns the folders of owner that remain directories under workspace/mods.
     */
    public static List<String> keptFolders(File workspace, Pkg owner) {
        List<String> kept = new ArrayList<>();
        for (String folder : owner.folders) {
            if (new File(new File(workspace, "mods"), folder).isDirectory()) {
                kept.add(folder);
            }
        }
        return kept;
    }

    // Folder keys of LeviLamina and of the implicit dependencies needed only by it and its own dependencies.
    public Set<String> loaderFolderKeys() {
        Set<String> out = new HashSet<>();
        Pkg loader = leviLamina();
        if (loader == null) {
            return out;
        }
        Set<Pkg> loaderAndDeps = new HashSet<>();
        loaderAndDeps.add(loader);
        loaderAndDeps.addAll(transitiveDependenciesOf(loader));
        for (Pkg p : loaderAndDeps) {
            // Operator precedence makes this test read: the loader itself, or an implicit package
            // whose every direct dependent lies inside the loader's closure. Example: if L depends
            // on implicit A and only L needs A, A's folders count. Once an explicit mod M also
            // depends on A, they do not.
            if (p == loader || !p.explicit && loaderAndDeps.containsAll(dependentsOf(p))) {
                for (String folder : p.folders) {
                    // Folders are stored as keys, not raw names, so any comparison against this
                    // set must use PackageService.key as well.
                    out.add(key(folder));
                }
            }
        }
        return out;
    }

    /**
     * Reloads mods only when the current version's mods directory sits directly in this workspace,
     * compared by canonical path. Runtime failures are logged, not thrown.
     */
    public static void sync(File workspace) {
        try {
            ModManager manager = ModManager.getInstance();
            GameVersion version = manager.getCurrentVersion();
            if (version != null && version.modsDir != null
                    && sameDir(version.modsDir.getParentFile(), workspace)) {
                sync(manager, version);
            }
        } catch (RuntimeException e) {
            PackageService.warn("cannot reload the mods of " + workspace, e);
        }
    }

    public static void sync(ModManager manager, GameVersion version) {
        // Holding the manager's monitor and rechecking the version by identity prevents a refresh
        // from running after the current version has changed.
        synchronized (manager) {
            if (manager.getCurrentVersion() == version) {
                manager.refreshMods();
            }
        }
    }

    /**
     * Returns the second path segment of a file under a top-level "mods" directory (any case),
     * treating backslashes as slashes. "mods/Foo/a.dll" and "MODS\Foo\a.dll" give "Foo".
     * "mods/Foo" gives null because a third part is required, and "mods//a" gives null because the
     * folder part is empty.
     */
    public static String modFolderOf(String file) {
        // Limit -1 keeps trailing empty parts, so "mods/Foo/" still has three parts and yields
        // "Foo".
        String[] parts = file.trim().replace('\\', '/').split("/", -1);
        if (parts.length < 3 || !parts[0].equalsIgnoreCase("mods") || parts[1].isEmpty()) {
            return null;
        }
        return parts[1];
    }

    /**
     * Returns false when either argument is null. Otherwise it compares canonical paths, falling
     * back to absolute paths when canonicalization fails.
     */
    public static boolean sameDir(File a, File b) {
        if (a == null || b == null) {
            return false;
        }
        return canonical(a).equals(canonical(b));
    }

    private static String canonical(File dir) {
        try {
            return dir.getCanonicalPath();
        } catch (IOException e) {
            return dir.getAbsolutePath();
        }
    }


    /**
     * Equality here is under PackageService.key, the same rule used for every identity, id and
     * folder comparison in this class.
     */
    private static boolean containsKey(List<String> values, String key) {
        for (String v : values) {
            if (key(v).equals(key(key))) {
                return true;
            }
        }
        return false;
    }

    private static String key(String value) {
        return PackageService.key(value);
    }

    /**
     * A null list becomes an empty list. Anything else is copied first, so later changes to the
     * caller's list are not seen.
     */
    private static List<String> list(List<String> values) {
        if (values == null) {
            return Collections.<String>emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(values));
    }

    public static List unmodifiableCopy(List values) {
        return list(values);
    }

    public boolean hasStateFile() {
        return new File(dir, ".lip/state.json").isFile();
    }

    /**
     * Normalizes slashes and strips any run of leading "./", so ".\mods\x.dll" becomes
     * "mods/x.dll". The result is then compared by key against every file of every package.
     */
    public boolean ownsFile(String file) {
        String needle = key(file.replace('\\', '/').replaceFirst("^(\\./)+", ""));
        for (Pkg p : packages) {
            for (String f : p.files) {
                if (key(f).equals(needle)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Orders folders so that each one comes after the folders of the packages it depends on.
    public static List<String> order(List<String> folders, InstalledPackages installed) {
        List<String> out = new ArrayList<>();
        if (folders == null) {
            return out;
        }
        Set<String> wanted = new HashSet<>();
        for (String folder : folders) {
            wanted.add(key(folder));
        }
        // Without package data, the folders keep their given order.
        if (installed == null || installed.isEmpty()) {
            return new ArrayList<>(folders);
        }
        Map<String, Set<String>> guard = new HashMap<>();
        Map<Pkg, Set<String>> required = new HashMap<>();
        Map<Pkg, List<Pkg>> closures = new HashMap<>();
        for (String folder : folders) {
            // Folders that no package owns get no guard and are placed wherever the scan reaches
            // them.
            Pkg pkg = installed.ownerOf(folder);
            if (pkg == null) {
                continue;
            }
            Set<String> need = required.get(pkg);
            if (need == null) {
                need = new HashSet<>();
                // need holds the folders owned by pkg's transitive dependencies that are also
                // being ordered and are not pkg's own. It is computed once per package and shared
                // by all of that package's folders, and dependency closures are memoized.
                for (Pkg dep : closures.computeIfAbsent(pkg, c -> installed.transitiveDependenciesOf(c))) {
                    // A dependency that reaches back to pkg is in a cycle with it, so it is
                    // skipped rather than adding a constraint that could never be met.
                    if (closures.computeIfAbsent(dep, c -> installed.transitiveDependenciesOf(c)).contains(pkg)) {
                        continue;
                    }
                    for (String depFolder : dep.folders) {
                        if (!containsKey(pkg.folders, depFolder)
                                && wanted.contains(key(depFolder))) {
                            need.add(key(depFolder));
                        }
                    }
                }
                required.put(pkg, need);
            }
            if (!need.isEmpty()) {
                guard.put(key(folder), need);
            }
        }
        List<String> pending = new ArrayList<>(folders);
        Set<String> placed = new HashSet<>();
        while (!pending.isEmpty()) {
            // Takes the first pending folder whose needs are all placed. If none qualifies, index
            // 0 stays picked, so the loop always makes progress. Example: [B, A], where B's
            // package depends on A's, gives guard B = {A}; A is picked first, then B, producing
            // [A, B].
            int pick = 0;
            for (int i = 0; i < pending.size(); i++) {
                Set<String> need = guard.get(key(pending.get(i)));
                if (need == null || placed.containsAll(need)) {
                    pick = i;
                    break;
                }
            }
            String folder = pending.remove(pick);
            placed.add(key(folder));
            out.add(folder);
        }
        return out;
    }
}
