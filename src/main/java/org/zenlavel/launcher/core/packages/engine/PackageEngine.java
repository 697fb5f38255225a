/*
 * Manages the packages of one workspace directory: it reads or migrates the recorded state,
 * resolves requests into a package set, and applies the differences while holding the journal
 * lock. Every mutating public method follows the same order. It locks, replays any leftover
 * journal, and loads the state from .lip/state.json, or else migrates tooth_lock.json. It then
 * either rewrites the state atomically or begins a journal transaction, which is committed with
 * the new state or undone on failure. The install, update and uninstall path solves the requests
 * and diffs the result against the recorded packages. It rehearses the steps on a workspace
 * without a journal, asks about hook commands, then runs the same steps for real. Static helpers
 * check or describe single package files without touching a workspace.
 */
package org.zenlavel.launcher.core.packages.engine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;

public final class PackageEngine {
    /**
     * Legacy state file. load reads it only when .lip/state.json is absent, and run deletes it
     * once the migrated state has been written.
     */
    static final String TOOTH_LOCK = "tooth_lock.json";
    /**
     * The only side this engine handles. run rejects state recorded for any other side, while
     * adopt and withoutLocalModOwner give up on it.
     */
    public static final String SIDE = "client";
    /**
     * Reason handed to BedrockLayout.unavailable when a constructor gets no layout, so the layout
     * field is never null.
     */
    static final String NO_LAYOUT = "this instance cannot hold, as where its game keeps its data is not known";
    private final BedrockLayout layout;
    private final File root;
    private final Config config;
    private final OkHttpClient client;
    private final String gameVersion;
    private final String devicePlatform;
    private final String defaultGithubProxy;
    /**
     * Optional reader given to every Resolver built in run. It stays null until curseForge(reader)
     * is called, and a new call affects only later runs.
     */
    private CurseForge.Reader curseForge;

    /**
     * The shorter constructors chain to the full one, passing null for the layout and for the game
     * version.
     */
    public PackageEngine(File root, Config config, OkHttpClient client, String devicePlatform,
                         String defaultGithubProxy) {
        this(root, config, client, devicePlatform, defaultGithubProxy, null);
    }

    public PackageEngine(File root, Config config, OkHttpClient client, String devicePlatform,
                         String defaultGithubProxy, BedrockLayout layout) {
        this(root, config, client, devicePlatform, defaultGithubProxy, layout, null);
    }

    /**
     * root is the workspace directory against which the state file, the legacy lock and the
     * journal are resolved. gameVersion may be null and is only forwarded to the Resolver.
     */
    public PackageEngine(File root, Config config, OkHttpClient client, String devicePlatform,
                         String defaultGithubProxy, BedrockLayout layout, String gameVersion) {
        this.layout = layout != null ? layout : BedrockLayout.unavailable(NO_LAYOUT);
        this.gameVersion = gameVersion;
        this.root = root;
        this.config = config;
        this.client = client;
        this.devicePlatform = devicePlatform;
        this.defaultGithubProxy = defaultGithubProxy;
    }

    /** Returns the parse error of a package file, or null when it is valid. */
    public static String checkPackageFile(byte[] data) {
        // Parsing is the whole check: the parsed result is discarded and the PackageException
        // message becomes the return value.
        try {
            Manifest.parseToml(data);
            return null;
        } catch (PackageException e) {
            return e.getMessage();
        }
    }

    /**
     * Reads lip.toml and tooth.json from the archive for the client side and the given platform.
     * The reported entry is for the default (empty) variant and is null when the package has none
     * for that platform, which PackageInfo.hasEntry exposes. try-with-resources closes the archive
     * on every path.
     */
    public static PackageInfo readPackage(File file, String platform) throws PackageException {
        try (Archive archive = Archive.local(file)) {
            Manifest manifest;
            try {
                // I/O failures are rewrapped as INVALID_PACKAGE with the file path in the message,
                // so callers see a single exception type.
                manifest = Manifest.read(archive.read("lip.toml"), archive.read("tooth.json"), SIDE, platform, null);
            } catch (IOException e) {
                throw new PackageException(PackageException.Kind.INVALID_PACKAGE, null,
                        "Cannot read " + file + ": " + e.getMessage(), e);
            }
            return new PackageInfo(manifest, manifest.entry("", SIDE, platform));
        }
    }

    public static boolean hasJournal(File root) {
        return Journal.exists(root);
    }

    /**
     * Known ABIs get short names. Any other ABI is appended as is, so "x86" becomes "android-x86".
     */
    public static String platformForAbi(String abi) {
        switch (abi) {
            case "arm64-v8a":
                return "android-arm64";
            case "armeabi-v7a":
                return "android-arm";
            case "x86_64":
                return "android-x64";
            default:
                return "android-" + abi;
        }
    }

    /**
     * The new state file wins when both files exist. null means neither file exists, or the legacy
     * content was rejected, and callers then use an empty state. git is passed on to migrate, and
     * null skips tag lookups.
     */
    private StateFile load(Git git) throws PackageException {
        File lock = new File(root, ".lip/state.json");
        File legacy = new File(root, TOOTH_LOCK);
        try {
            if (lock.exists()) return StateFile.parse(Files.readAllBytes(lock.toPath()));
            if (legacy.isFile())
                return migrate(Files.readAllBytes(legacy.toPath()), git);
            return null;
        } catch (IOException e) {
            throw Journal.io("Cannot read the state of the workspace", e);
        }
    }

    /**
     * Rebuilds a StateFile from legacy lock content. The whole file yields null unless
     * format_version is 3 and every entry has a manifest object, a string array of files and a
     * boolean locked flag. Any RuntimeException during this check, such as a missing locked field,
     * also yields null. Entries whose manifest no longer parses, or has no entry for this side and
     * platform, are dropped one by one instead of failing the migration.
     */
    private StateFile migrate(byte[] data, Git git) throws PackageException {
        List<JsonObject> entries = new ArrayList<>();
        try {
            JsonObject json = TextFormats.parseJson(data).getAsJsonObject();
            if (!Manifest.isNumber(json.get("format_version"), 3) ||
                    Manifest.array(json, "packages") == null) return null;
            // Entries are only collected here. Conversion starts after the whole array has passed,
            // so a bad entry late in the file rejects everything.
            for (JsonElement e : Manifest.array(json, "packages")) {
                JsonObject package_ = e.getAsJsonObject();
                Manifest.string(package_, "variant", true);
                if (Manifest.object(package_, "manifest") == null ||
                        Manifest.strings(package_, "files") == null ||
                        !package_.get("locked").getAsJsonPrimitive().isBoolean()) return null;
                entries.add(package_);
            }
        } catch (RuntimeException e) {
            return null;
        }
        LinkedHashMap<String, StateFile.Pkg> packages = new LinkedHashMap<>();
        Map<String, List<String>> order = new HashMap<>();
        Map<String, List<Git.Ref>> refs = new HashMap<>();
        for (JsonObject package_ : entries) {
            String variant = package_.get("variant").getAsString();
            Manifest manifest;
            try {
                manifest = Manifest.read(null,
                        package_.get("manifest").toString().getBytes(StandardCharsets.UTF_8), SIDE, devicePlatform, null);
            } catch (PackageException broken) {
                continue;
            }
            Manifest.Entry entry = manifest.entry(variant, SIDE, devicePlatform);
            if (entry == null) continue;
            // The identity joins id and variant with '#', so id "a/b" with variant "x" gives
            // "a/b#x", and an empty variant gives just "a/b".
            String identity = variant.isEmpty() ? manifest.id : manifest.id + "#" + variant;
            String commit = null;
            // With a Git, the commit is the ref named refs/tags/v plus the version. Refs are
            // fetched once per keyed id and reused for other variants of the same id. A missing
            // tag aborts the whole migration instead of dropping the package.
            if (git != null) {
                if (!refs.containsKey(Resolver.key(manifest.id)))
                    refs.put(Resolver.key(manifest.id), git.lsRefs(manifest.id));
                for (Git.Ref ref : refs.get(Resolver.key(manifest.id)))
                    if (ref.name.equals("refs/tags/v" + manifest.version)) commit = ref.commit;
                if (commit == null) throw new PackageException(
                        PackageException.Kind.NO_PACKAGE_FOUND, identity, "The tag v" + manifest.version +
                        " of " + manifest.id + " (from tooth_lock.json) is not found");
            }
            List<String> files = new ArrayList<>();
            // Recorded files become root-relative paths with forward slashes. Relative paths are
            // resolved against root, and paths outside root or equal to root are dropped. With
            // root /w, "/w/mods/a.so" becomes "mods/a.so" and "../x" is dropped.
            Path base = root.getAbsoluteFile().toPath().normalize();
            for (String file : Manifest.strings(package_, "files")) {
                Path on = (new File(file).isAbsolute() ? new File(file).toPath() : base.resolve(file)).normalize();
                if (on.startsWith(base) && !on.equals(base))
                    files.add(base.relativize(on).toString().replace(File.separatorChar, '/'));
            }
            StateFile.Pkg package2 = new StateFile.Pkg(
                    manifest, variant, package_.get("locked").getAsBoolean(), identity, commit, files);
            packages.put(Resolver.key(package2.identity()), package2);
            order.put(Resolver.key(package2.identity()), new ArrayList<>(entry.deps.keySet()));
        }
        // Dependency names are keyed and narrowed to packages that survived migration, so
        // Resolver.order only sees edges between recorded packages.
        for (List<String> deps : order.values()) {
            deps.replaceAll(Resolver::key);
            deps.retainAll(packages.keySet());
        }
        List<StateFile.Pkg> ordered = new ArrayList<>();
        // Keys are offered in the legacy file's order through the LinkedHashMap, together with the
        // dependency edges built above.
        for (String key : Resolver.order(new ArrayList<>(packages.keySet()), order))
            ordered.add(packages.get(key));
        return new StateFile(SIDE, devicePlatform, ordered);
    }

    /**
     * hypothetical only changes the flag given to the real Workspace and makes confirmHooks grant
     * no hook runs without asking. Resolution, diffing and committing still happen.
     */
    public Plan install(List<String> arguments, boolean hypothetical, Cancel cancel, Listener listener) throws PackageException {
        return run(Op.INSTALL, arguments, hypothetical, cancel, listener);
    }

    public Plan update(List<String> arguments, boolean hypothetical, Cancel cancel, Listener listener) throws PackageException {
        return run(Op.UPDATE, arguments, hypothetical, cancel, listener);
    }

    public Plan uninstall(List<String> arguments, boolean hypothetical, Cancel cancel, Listener listener) throws PackageException {
        return run(Op.UNINSTALL, arguments, hypothetical, cancel, listener);
    }

    /**
     * Replays a leftover journal under the lock and returns false when there was none.
     * Cancellation is checked only before locking.
     */
    public boolean recover(Cancel cancel, Listener listener) throws PackageException {
        cancel.check();
        try (Journal journal = Journal.lock(root, Journal.outsideRoots(layout))) {
            if (!Journal.exists(root)) return false;
            journal.recover(listener);
            return true;
        }
    }

    /**
     * Fluent setter. It returns this so that it can be chained after construction.
     */
    public PackageEngine curseForge(CurseForge.Reader reader) {
        curseForge = reader;
        return this;
    }

    /**
     * Records files already present in the workspace as owned by new local packages, without
     * copying or moving anything. Returns the ids added, in order. It adds nothing when only the
     * legacy lock exists or when the state belongs to another side.
     */
    public List<String> adopt(List<Adoption> mods, Cancel cancel, Listener listener) throws PackageException {
        cancel.check();
        List<String> added = new ArrayList<>();
        try (Journal journal = Journal.lock(root, Journal.outsideRoots(layout))) {
            if (Journal.exists(root)) journal.recover(listener);
            File state = new File(root, ".lip/state.json");
            // Writing .lip/state.json now would make load prefer it from then on, so the legacy
            // file would never be migrated with its commits.
            if (!state.exists() && new File(root, TOOTH_LOCK).exists()) return added;
            StateFile existing = load(null);
            StateFile current = existing != null ? existing : new StateFile(SIDE, devicePlatform, Collections.emptyList());
            if (!current.side.equals(SIDE)) return added;
            // Both sets grow as adoptions are accepted, so two adoptions in one call cannot claim
            // the same file or id.
            Set<String> owned = new HashSet<>();
            Set<String> identities = new HashSet<>();
            for (StateFile.Pkg package_ : current.packages) {
                identities.add(Resolver.key(package_.identity()));
                for (String file : package_.files) owned.add(Resolver.key(file));
            }
            List<StateFile.Pkg> packages = new ArrayList<>(current.packages);
            for (Adoption adoption : mods) {
                cancel.check();
                try {
                    Source source = Source.parse(adoption.source);
                    // Only plain local archives can be adopted; others are skipped silently.
                    if (source.kind != Source.Kind.LOCAL || !source.variant.isEmpty()) continue;
                    Manifest manifest;
                    try (Archive archive = Archive.local(new File(source.location))) {
                        manifest = Manifest.read(archive.read("lip.toml"), null, SIDE,
                                current.platform, null);
                    }
                    // An adoption is accepted only if its manifest has a default-variant entry
                    // here, its id is not recorded yet, and every file passes journal.safe and is
                    // unowned. A rejected adoption is skipped without a log line, and only
                    // exceptions are logged.
                    boolean acceptable = manifest.entry("", SIDE, current.platform) != null &&
                            !identities.contains(Resolver.key(manifest.id));
                    for (String file : adoption.files)
                        acceptable &= journal.safe(file) && !owned.contains(Resolver.key(file));
                    if (!acceptable) continue;
                    // Adopted packages are recorded as explicit, keyed by the parsed source
                    // string, with no commit.
                    packages.add(new StateFile.Pkg(
                            manifest, "", true, source.toString(), null, adoption.files));
                    identities.add(Resolver.key(manifest.id));
                    for (String file : adoption.files) owned.add(Resolver.key(file));
                    added.add(manifest.id);
                } catch (PackageException | IOException broken) {
                    listener.log(Listener.Level.WARN, "Not adopting " + adoption.source + ": " + broken.getMessage());
                }
            }
            // The state is rewritten only when something was accepted. The write is atomic but
            // uses no journal, because no workspace files change.
            if (!added.isEmpty()) {
                try {
                    TextFormats.writeAtomically(state, new StateFile(current.side, current.platform, packages).toJson());
                } catch (IOException e) {
                    throw Journal.io("Cannot write the state file", e);
                }
            }
        }
        return added;
    }

    /**
     * Here root is the directory holding the mod, and this.root is the workspace. The mod is
     * copied in inside a journal transaction after the sole previous owner of mods/<name>/ has
     * been dropped from the state. Returns false for an unusable name or an owner that cannot be
     * released.
     */
    public boolean importLocalMod(String name, File root, Predicate<String> keep, Cancel cancel, Listener listener)
            throws PackageException {
        cancel.check();
        if (!validModFolder(name)) return false;
        try (Journal journal = Journal.lock(this.root, Journal.outsideRoots(layout))) {
            try (Archive archive = Archive.directory(root)) {
                if (Journal.exists(this.root)) journal.recover(listener);
                StateFile existing = load(null);
                StateFile state = existing != null ? existing : new StateFile(SIDE, devicePlatform, Collections.emptyList());
                StateFile released = withoutLocalModOwner(state, name);
                if (released == null) return false;
                // Any failure undoes the journal. An undo failure is attached as suppressed, so
                // the original failure is the one rethrown.
                journal.begin();
                try {
                    Workspace workspace = new Workspace(this.root, released.packages, journal, false, cancel, listener, layout);
                    workspace.importLocalMod(name, archive, keep);
                    cancel.check();
                    // The committed state is released, which has no record for the imported
                    // folder, so the imported files belong to no package.
                    journal.commit(released.toJson());
                } catch (PackageException | RuntimeException failure) {
                    try {
                        journal.undo();
                    } catch (PackageException exception) {
                        failure.addSuppressed(exception);
                    }
                    throw failure;
                }
            }
        }
        return true;
    }

    /**
     * Drops the owner of mods/<name>/ from the state without touching any files. Returns true when
     * there is no state or no owner, and false when the owner cannot be released.
     */
    public boolean releaseLocalMod(String name, Cancel cancel, Listener listener) throws PackageException {
        cancel.check();
        if (!validModFolder(name)) return false;
        try (Journal journal = Journal.lock(root, Journal.outsideRoots(layout))) {
            if (Journal.exists(root)) journal.recover(listener);
            StateFile current = load(null);
            if (current == null) return true;
            StateFile released = withoutLocalModOwner(current, name);
            if (released == null) return false;
            // withoutLocalModOwner returns the same object when nothing owns the folder, so an
            // identity check is enough to skip the write.
            if (released == current) return true;
            cancel.check();
            try {
                TextFormats.writeAtomically(new File(root, ".lip/state.json"), released.toJson());
            } catch (IOException e) {
                throw Journal.io("Cannot write the state file", e);
            }
            return true;
        }
    }

    /**
     * Accepts only a single non-empty path segment: no "." or "..", no slashes of either kind and
     * no NUL. This keeps "mods/" plus the name directly under mods.
     */
    private static boolean validModFolder(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..") &&
                name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Read-only snapshot. It takes no lock and replays no journal, and it migrates legacy content
     * without commit lookups.
     */
    public State state() throws PackageException {
        StateFile current = load(null);
        return new State(current != null ? current : new StateFile(SIDE, devicePlatform, Collections.emptyList()));
    }

    public static String githubProxied(String url, String mirror) {
        return Http.proxied(url, mirror);
    }

    private Plan run(Op operation, List<String> arguments, boolean hypothetical, Cancel cancel, Listener listener)
            throws PackageException {
        cancel.check();
        String configured = config.githubProxy();
        // A proxy set in config overrides the default given to the constructor.
        Http http = new Http(client, config.cacheDir(), configured != null ? configured : defaultGithubProxy, cancel, listener);
        try (Journal journal = Journal.lock(root, Journal.outsideRoots(layout))) {
            if (Journal.exists(root)) journal.recover(listener);
            // The Git shares this Http, so a legacy migration can look up tags through the same
            // proxy and cache.
            StateFile loaded = load(new Git(http));
            // State read from the legacy lock file; that file is removed once the new state is written.
            boolean migrated = loaded != null && !new File(root, ".lip/state.json").exists();
            StateFile current = loaded != null ? loaded : new StateFile(SIDE, devicePlatform, Collections.emptyList());
            if (!current.side.equals(SIDE)) throw new PackageException(PackageException.Kind.ENV_MISMATCH, null,
                    "The state file .lip/state.json records the side \"" + current.side + "\" in its \"side\" " +
                    "field, but Zenlavel Launcher manages client workspaces only (\"client\"). Server workspaces " +
                    "are managed by lip.");
            try (Resolver resolver = new Resolver(SIDE, current.platform, http, gameVersion)) {
                resolver.curseForge = curseForge;
                Set<String> interactive = new HashSet<>();
                // solve also fills interactive with the keys of local packages named by an update.
                List<Resolver.Member> members = solve(operation, arguments, current, resolver, interactive);
                Map<String, StateFile.Pkg> installed = new HashMap<>();
                for (StateFile.Pkg package_ : current.packages)
                    installed.put(Resolver.key(package_.identity()), package_);
                Set<String> kept = new HashSet<>();
                Set<String> interactiveInstalls = new HashSet<>();
                List<StateFile.Pkg> uninstalls = new ArrayList<>();
                List<Resolver.Member> installs = new ArrayList<>();
                Plan plan = new Plan();
                for (Resolver.Member member : members) {
                    String identity = Resolver.key(member.candidate.identity);
                    StateFile.Pkg old = installed.get(identity);
                    // A member equal to its record is kept and not reinstalled, unless it was
                    // named in an update and is standalone local content, in which case it is
                    // reinstalled with force. Changes to the explicit flag are listed in the plan
                    // either way.
                    if (old != null && member.candidate.sameAs(old)) {
                        kept.add(identity);
                        if (interactive.contains(identity) && standaloneBedrockContent(member.candidate)) {
                            installs.add(member);
                            interactiveInstalls.add(identity);
                        }
                        if (member.explicit && !old.explicit) plan.markExplicit.add(old.identity());
                        if (!member.explicit && old.explicit) plan.unmarkExplicit.add(old.identity());
                    } else installs.add(member);
                }
                // Every record that is not kept is uninstalled, including packages replaced by a
                // different candidate. add(0) reverses the recorded order.
                for (StateFile.Pkg package_ : current.packages)
                    if (!kept.contains(Resolver.key(package_.identity()))) uninstalls.add(0, package_);
                listener.log(Listener.Level.INFO, "Uninstalling " + uninstalls.size() + ", installing " + installs.size() + " packages");
                // Rehearsal on a workspace with a null journal, run before any hook prompt. Its
                // file map is used only when there is nothing to do, and then it is empty, so
                // every member keeps its old record.
                Map<String, List<String>> files = steps(new Workspace(root, current.packages, null, false, cancel, listener, layout),
                        resolver, uninstalls, installs, interactiveInstalls);
                cancel.check();
                HookAnswer hooks = confirmHooks(hypothetical, resolver, uninstalls, installs, installed, listener);
                cancel.check();
                // With no packages to move, only the explicit flags and refs can change, so the
                // state is rewritten without a journal.
                if (uninstalls.isEmpty() && installs.isEmpty()) {
                    try {
                        TextFormats.writeAtomically(new File(root, ".lip/state.json"),
                                newState(current, members, installed, files, plan, hooks).toJson());
                    } catch (IOException e) {
                        throw Journal.io("Cannot write the state file", e);
                    }
                } else {
                    journal.begin();
                    try {
                        // The real pass repeats the same steps on a journaled workspace, skipping
                        // the hooks that were not confirmed. The committed state uses this pass's
                        // file lists.
                        Workspace workspace = new Workspace(root, current.packages, journal, !hypothetical, cancel, listener, layout);
                        workspace.skipHooks(hooks.skipInstall, hooks.skipUninstall);
                        Map<String, List<String>> done = steps(workspace, resolver, uninstalls, installs, interactiveInstalls);
                        journal.commit(newState(current, members, installed, done, plan, hooks).toJson());
                    } catch (PackageException | RuntimeException failure) {
                        try {
                            journal.undo();
                        } catch (PackageException exception) {
                            failure.addSuppressed(exception);
                        }
                        throw failure;
                    }
                }
                // Uninstall entries are added only after the commit succeeded, while install
                // entries were added by newState.
                for (StateFile.Pkg package_ : uninstalls) plan.uninstall.add(new Installed(package_, current.side, current.platform));
                // The legacy file is deleted only after the new state is on disk, and the delete
                // result is ignored.
                if (migrated) new File(root, TOOTH_LOCK).delete();
                return plan;
            }
        }
    }

    /**
     * Arguments become requests first, then every remaining explicit package is re-requested, and
     * the solver is given the recorded packages as installed candidates. Uninstall arguments are
     * taken as identities and not parsed. Other non-repo sources are resolved, and the first
     * candidate's identity is used.
     */
    private static List<Resolver.Member> solve(Op operation, List<String> arguments, StateFile current, Resolver resolver, Set<String> interactive)
            throws PackageException {
        List<Resolver.Request> requests = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String argument : arguments) {
            Source requested = operation == Op.UNINSTALL ? null : Source.parse(argument);
            if (requested != null && requested.kind == Source.Kind.REPO &&
                    ClientGame.is(requested.location))
                throw new PackageException(
                        PackageException.Kind.NO_PACKAGE_FOUND, argument,
                        argument + " is the client game, which the launcher sets up for the instance; it is no package to install");
            String identity = requested == null ? argument : requested.kind == Source.Kind.REPO
                    ? requested.identity(requested.location)
                    : first(resolver.resolve(requested, null, operation == Op.UPDATE));
            StateFile.Pkg installed = find(current, identity);
            // Update and uninstall need the package recorded, so installed is non-null below for
            // those operations. Install rejects a package that is already explicit.
            if (installed == null && operation != Op.INSTALL) throw new PackageException(PackageException.Kind.NOT_INSTALLED, argument, argument + " is not installed");
            if (operation == Op.UNINSTALL && !installed.explicit) throw new PackageException(PackageException.Kind.NOT_EXPLICIT, argument, argument + " is not explicitly installed");
            if (operation == Op.INSTALL && installed != null && installed.explicit) throw new PackageException(PackageException.Kind.ALREADY_EXPLICITLY_INSTALLED, argument, installed.identity() + " is already explicitly installed");
            String key = Resolver.key(identity);
            // Duplicates raise an error only for parsed arguments. Repeated uninstall names pass
            // through.
            if (!seen.add(key) && requested != null) throw new PackageException(PackageException.Kind.INVALID_ARGUMENT, argument, "Two package arguments request " + identity);
            if (operation == Op.UPDATE && requested.kind == Source.Kind.LOCAL) interactive.add(key);
            // Uninstall arguments add no request. Because the loop below skips seen keys, the
            // named package gets no request of its own.
            if (requested != null) requests.add(new Resolver.Request(requested, null, true, operation == Op.UPDATE, operation == Op.INSTALL, null));
        }
        for (StateFile.Pkg package_ : current.packages) {
            if (!package_.explicit || seen.contains(Resolver.key(package_.identity()))) continue;
            Source source = Source.parse(package_.ref);
            // On an update with no arguments, each explicit package whose source is remote or
            // still exists on disk gets the same two flags as an update argument. In every other
            // case it gets the flags of an install argument.
            boolean locked = operation == Op.UPDATE && arguments.isEmpty() &&
                    (source.kind != Source.Kind.LOCAL || new File(source.location).exists());
            Resolver.Request request = new Resolver.Request(source, null, true, locked, !locked, null);
            // On install, explicit packages with ids under zenlavel.internal/ are marked
            // replaceable.
            request.replaceable = operation == Op.INSTALL &&
                    Resolver.key(package_.manifest.id).startsWith("zenlavel.internal/");
            requests.add(request);
        }
        List<Resolver.Candidate> installed = new ArrayList<>();
        for (StateFile.Pkg package_ : current.packages) installed.add(resolver.installed(package_));
        return resolver.solve(requests, installed);
    }

    /**
     * Qualifies only local packages that are not modpacks and have no deps, exactly one asset and
     * no hook commands. The asset must be bedrock content whose src is "content." plus its type,
     * and the id must sit under zenlavel.internal/ plus that type plus "/". For type T that means
     * src "content.T" and an id starting "zenlavel.internal/T/".
     */
    private static boolean standaloneBedrockContent(Resolver.Candidate candidate) {
        Manifest.Entry entry = candidate.entry;
        if (candidate.source.kind != Source.Kind.LOCAL || entry.modpack || !entry.deps.isEmpty() ||
                entry.assets.size() != 1 || Hooks.hasCommands(entry)) return false;
        Manifest.Asset asset = entry.assets.get(0);
        return asset.bedrock() && ("content." + asset.type).equals(asset.src) &&
                Resolver.key(candidate.manifest.id).startsWith("zenlavel.internal/" + asset.type + "/");
    }

    /**
     * Order matters here. Mods are prepared only when something changes, then uninstalls run, then
     * installs, with force for keys in the set. Disabled manifests of uninstalled packages are
     * removed after the installs, and packs are always activated last. Returns each installed
     * candidate's key mapped to its file list.
     */
    private static Map<String, List<String>> steps(Workspace workspace, Resolver resolver, List<StateFile.Pkg> uninstalls, List<Resolver.Member> installs, Set<String> force) throws PackageException {
        if (!uninstalls.isEmpty() || !installs.isEmpty()) workspace.prepareMods();
        for (StateFile.Pkg package_ : uninstalls)
            workspace.uninstall(package_, resolver.installed(package_).entry);
        Map<String, List<String>> files = new HashMap<>();
        for (Resolver.Member member : installs) {
            String identity = Resolver.key(member.candidate.identity);
            files.put(identity, workspace.install(resolver, member.candidate, force.contains(identity)));
        }
        for (StateFile.Pkg package_ : uninstalls)
            workspace.removeDisabledManifests(package_, resolver.installed(package_).entry);
        workspace.activatePacks();
        return files;
    }

    /**
     * A hypothetical run returns mayRun false without asking. Otherwise a package is listed when
     * its relevant commands hash differently from its recorded hooksConfirmed. For uninstalls only
     * uninstall commands count, and new installs with no record are always listed. Confirmation
     * covers all listed packages or none.
     */
    private static HookAnswer confirmHooks(boolean hypothetical, Resolver resolver, List<StateFile.Pkg> uninstalls, List<Resolver.Member> installs, Map<String, StateFile.Pkg> installed, Listener listener) {
        HookAnswer result = new HookAnswer(!hypothetical);
        if (hypothetical) return result;
        List<Hooks.Request> requests = new ArrayList<>();
        Set<String> installSkips = new HashSet<>();
        Set<String> uninstallSkips = new HashSet<>();
        for (StateFile.Pkg package_ : uninstalls) {
            Manifest.Entry entry = resolver.installed(package_).entry;
            if (!Hooks.hasUninstallCommands(entry) || Hooks.hash(entry).equals(package_.hooksConfirmed)) continue;
            requests.add(new Hooks.Request(package_.identity(), true, entry));
            uninstallSkips.add(Resolver.key(package_.identity()));
        }
        for (Resolver.Member member : installs) {
            Manifest.Entry entry = member.candidate.entry;
            String identity = Resolver.key(member.candidate.identity);
            StateFile.Pkg old = installed.get(identity);
            if (!Hooks.hasCommands(entry) || old != null && Hooks.hash(entry).equals(old.hooksConfirmed)) continue;
            requests.add(new Hooks.Request(member.candidate.identity, false, entry));
            installSkips.add(identity);
        }
        if (requests.isEmpty()) return result;
        StringBuilder builder = new StringBuilder("These packages have hook commands that need your confirmation:");
        for (Hooks.Request request : requests) {
            builder.append("\n  ").append(request.identity).append(request.uninstall ? " (uninstalling)" : "");
            for (String command : request.commands()) builder.append("\n    ").append(command);
        }
        listener.log(Listener.Level.INFO, builder.toString());
        if (listener.confirmHooks(Collections.unmodifiableList(requests))) {
            listener.log(Listener.Level.INFO, "Running the hook commands");
            return result;
        }
        listener.log(Listener.Level.WARN, "Skipping the hook commands that were not confirmed");
        result.skipInstall.addAll(installSkips);
        result.skipUninstall.addAll(uninstallSkips);
        return result;
    }

    /**
     * Builds records in member order. Members not reinstalled keep their old manifest, variant,
     * commit and files, and take only the new explicit flag and source string. hooksConfirmed
     * becomes the new hash only for reinstalled packages with commands whose hooks were allowed to
     * run. Otherwise it carries over, and it is null for new packages.
     */
    private static StateFile newState(StateFile previous, List<Resolver.Member> members,
                                      Map<String, StateFile.Pkg> installed, Map<String, List<String>> files,
                                      Plan plan, HookAnswer hooks) {
        List<StateFile.Pkg> result = new ArrayList<>();
        for (Resolver.Member member : members) {
            Resolver.Candidate candidate = member.candidate;
            String identity = Resolver.key(candidate.identity);
            List<String> installedFiles = files.get(identity);
            StateFile.Pkg old = installed.get(identity);
            String hooksConfirmed = old == null ? null : old.hooksConfirmed;
            if (installedFiles != null && Hooks.hasCommands(candidate.entry) && hooks.mayRun &&
                    !hooks.skipInstall.contains(identity)) hooksConfirmed = Hooks.hash(candidate.entry);
            // installedFiles is null only for kept members, which run matched to an existing
            // record, so old is non-null on that branch.
            StateFile.Pkg package_ = installedFiles == null
                    ? new StateFile.Pkg(old.manifest, old.variant, member.explicit,
                        candidate.source.toString(), old.commit, old.files, hooksConfirmed)
                    : new StateFile.Pkg(candidate.manifest, candidate.source.variant, member.explicit,
                        candidate.source.toString(), candidate.commit, installedFiles, hooksConfirmed);
            result.add(package_);
            if (installedFiles != null) plan.install.add(new Installed(package_, previous.side, previous.platform));
        }
        return new StateFile(previous.side, previous.platform, result);
    }

    /**
     * Returns null when the state is for another side or platform, when two packages own files
     * under the folder, or when the owner is not replaceable. Returns current itself when no
     * package owns the folder.
     */
    private StateFile withoutLocalModOwner(StateFile current, String name) {
        if (!SIDE.equals(current.side) || !devicePlatform.equals(current.platform)) return null;
        // The trailing slash stops "mods/a/" from matching files in "mods/ab/".
        String prefix = Resolver.key("mods/" + name + "/");
        StateFile.Pkg owner = null;
        for (StateFile.Pkg package_ : current.packages) {
            for (String file : package_.files) {
                if (!Resolver.key(file).startsWith(prefix)) continue;
                if (owner != null && owner != package_) return null;
                owner = package_;
            }
        }
        if (owner == null) return current;
        if (!replaceableLocalMod(current, owner, name, prefix)) return null;
        ArrayList<StateFile.Pkg> packages = new ArrayList<>(current.packages);
        packages.remove(owner);
        return new StateFile(current.side, current.platform, packages);
    }

    /**
     * Only an explicit, default-variant, local package with id zenlavel.internal/mcmod/<name> (case
     * ignored) qualifies. Its entry must be a single mcmod asset with no deps, hooks, preserve or
     * purge lists, and all of its files must lie under the folder. It must also have no
     * dependents, and another package whose entry cannot be resolved blocks release as well.
     */
    private static boolean replaceableLocalMod(StateFile current, StateFile.Pkg package_, String name, String prefix) {
        if (!package_.explicit || !package_.variant.isEmpty() ||
                !package_.manifest.id.equalsIgnoreCase("zenlavel.internal/mcmod/" + name) ||
                Source.parse(package_.ref).kind != Source.Kind.LOCAL) return false;
        Manifest.Entry entry = package_.manifest.entry(package_.variant, current.side, current.platform);
        if (entry == null || entry.modpack || !entry.deps.isEmpty() || entry.assets.size() != 1 ||
                entry.mcmod() == null || !entry.preInstall.isEmpty() || !entry.postInstall.isEmpty() ||
                !entry.preUninstall.isEmpty() || !entry.postUninstall.isEmpty() ||
                !entry.preserve.isEmpty() || !entry.purge.isEmpty()) return false;
        for (String file : package_.files)
            if (!Resolver.key(file).startsWith(prefix)) return false;
        for (StateFile.Pkg other : current.packages) {
            if (other == package_) continue;
            Manifest.Entry otherEntry = other.manifest.entry(other.variant, current.side, current.platform);
            if (otherEntry == null) return false;
            for (String dep : otherEntry.deps.keySet())
                if (Resolver.key(dep).equals(Resolver.key(package_.identity()))) return false;
        }
        return true;
    }

    private static StateFile.Pkg find(StateFile current, String identity) {
        for (StateFile.Pkg package_ : current.packages)
            if (Resolver.key(package_.identity()).equals(Resolver.key(identity))) return package_;
        return null;
    }

    /**
     * An empty candidate list is reported through the exception built by candidates.none().
     */
    private static String first(Resolver.Candidates candidates) throws PackageException {
        Resolver.Candidate candidate = candidates.get(0);
        if (candidate == null) throw candidates.none();
        return candidate.identity;
    }

    public enum Op {INSTALL, UPDATE, UNINSTALL}

    /**
     * Public snapshot of one record. remote is true only when the ref parses as a repository
     * source, and parse failures count as not remote. deps is empty when the manifest has no entry
     * for the given side and platform.
     */
    public static final class Installed {
        public final String identity;
        public final String id;
        public final String variant;
        public final String version;
        public final String source;
        public final String commit;
        public final boolean explicit;
        public final boolean remote;
        public final List<String> files;
        public final JsonObject manifest;
        private final Map<String, String> deps;

        public Installed(StateFile.Pkg package_, String side, String platform) {
            identity = package_.identity();
            id = package_.manifest.id;
            variant = package_.variant;
            version = package_.manifest.version;
            source = package_.ref;
            commit = package_.commit;
            explicit = package_.explicit;
            boolean repository = false;
            try {
                repository = Source.parse(source).kind == Source.Kind.REPO;
            } catch (Exception e) {
                if (!(e instanceof PackageException)) throw e;
            }
            remote = repository;
            files = package_.files;
            manifest = package_.manifest.json;
            Manifest.Entry entry = package_.manifest.entry(package_.variant, side, platform);
            deps = Collections.unmodifiableMap(entry == null ? Collections.<String, String>emptyMap() : entry.deps);
        }

        public Map<String, String> deps() {
            return deps;
        }

        public String modName() {
            return Resolver.modName(files);
        }
    }

    /**
     * name and description come from the manifest's info object and are null when either the
     * object or the key is absent. deps is an unmodifiable copy in the entry's order.
     */
    public static final class PackageInfo {
        public final String id;
        public final String version;
        public final String name;
        public final String description;
        public final boolean hasEntry;
        public final boolean modpack;
        public final Map<String, String> deps;

        public PackageInfo(Manifest manifest, Manifest.Entry entry) {
            id = manifest.id;
            version = manifest.version;
            JsonObject info = manifest.json.has("info") &&
                    manifest.json.get("info") instanceof JsonObject ? manifest.json.getAsJsonObject("info") : null;
            name = info == null || !info.has("name") ? null : info.get("name").getAsString();
            description = info == null || !info.has("description") ? null : info.get("description").getAsString();
            hasEntry = entry != null;
            modpack = entry != null && entry.modpack;
            deps = Collections.unmodifiableMap(entry == null ? Collections.<String, String>emptyMap() :
                    new LinkedHashMap<>(entry.deps));
        }
    }

    /**
     * Summary returned by run. install is filled by newState, uninstall after the commit, and the
     * mark lists hold kept packages whose explicit flag changed.
     */
    public static final class Plan {
        public final List<Installed> install = new ArrayList<>();
        public final List<Installed> uninstall = new ArrayList<>();
        public final List<String> markExplicit = new ArrayList<>();
        public final List<String> unmarkExplicit = new ArrayList<>();

        public boolean isEmpty() {
            return install.isEmpty() && uninstall.isEmpty() && markExplicit.isEmpty() &&
                    unmarkExplicit.isEmpty();
        }
    }

    /**
     * Hook decision for one run. mayRun is false for hypothetical runs, and the skip sets hold
     * keyed identities whose hooks were refused.
     */
    public static final class HookAnswer {
        final boolean mayRun;
        final Set<String> skipInstall = new HashSet<>();
        final Set<String> skipUninstall = new HashSet<>();

        public HookAnswer(boolean mayRun) {
            this.mayRun = mayRun;
        }
    }

    /**
     * The file list is copied and made unmodifiable, so later changes to the caller's list do not
     * affect the adoption.
     */
    public static final class Adoption {
        public final String source;
        public final List<String> files;

        public Adoption(String source, List<String> files) {
            this.source = source;
            this.files = Collections.unmodifiableList(new ArrayList<>(files));
        }
    }

    /**
     * Read-only view of a StateFile, with each record converted to Installed using the file's own
     * side and platform.
     */
    public static final class State {
        public final String side;
        public final String platform;
        public final List<Installed> packages;

        public State(StateFile current) {
            side = current.side;
            platform = current.platform;
            List<Installed> result = new ArrayList<>();
            for (StateFile.Pkg package_ : current.packages)
                result.add(new Installed(package_, current.side, current.platform));
            packages = Collections.unmodifiableList(result);
        }
    }
}
