/*
 * Chooses which file of a package variant to install and builds an immutable Plan of what that
 * install takes: the action, the modloader to install or replace, and at most one blocker code.
 * decide resolves the game through the loader db, picks a file, checks it against the installed
 * loader and game, then compares it with the installed package. Input carries the catalog variant,
 * the loader db and both install states, and a private Builder gathers the results before Plan
 * freezes them. The setupTarget overloads separately pick the game release, and the loader version
 * if any, that a modpack should be set up on.
 */
package org.zenlavel.launcher.core.packages;

import static org.zenlavel.launcher.core.packages.CatalogModels.Versions.compare;
import static org.zenlavel.launcher.core.packages.CatalogModels.Versions.compatible;
import static org.zenlavel.launcher.core.packages.CatalogModels.Versions.compatibleWithAny;
import static org.zenlavel.launcher.core.packages.CatalogModels.Versions.inCatalogGames;
import static org.zenlavel.launcher.core.packages.CatalogModels.Versions.isStable;
import static org.zenlavel.launcher.core.packages.CatalogModels.Versions.normalizeSemverInput;
import static org.zenlavel.launcher.core.packages.CatalogModels.Versions.runsOn;
import static org.zenlavel.launcher.core.packages.CatalogModels.Versions.supportedGameVersions;
import static org.zenlavel.launcher.core.packages.PackageService.trim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.zenlavel.launcher.core.packages.CatalogModels.Availability;
import org.zenlavel.launcher.core.packages.CatalogModels.InstallState;
import org.zenlavel.launcher.core.packages.CatalogModels.PackageFile;
import org.zenlavel.launcher.core.packages.CatalogModels.Variant;
import org.zenlavel.launcher.core.packages.CatalogModels.Versions;
import org.zenlavel.launcher.core.packages.LeviLamina.Db;
import org.zenlavel.launcher.core.play.GameRelease;

/**
 * Decision logic over catalog data and install state.
 */
public final class InstallPlanner {

    /**
     * Values of Plan.action; decide sets exactly one of them whenever a file was found.
     */
    public static final String ACTION_INSTALL = "install";
    public static final String ACTION_UPGRADE = "upgrade";
    public static final String ACTION_DOWNGRADE = "downgrade";
    public static final String ACTION_REINSTALL = "reinstall";
    public static final String ACTION_PROMOTE = "promote";

    /**
     * Values of Plan.blocker; decide sets at most one of them, and an empty blocker means nothing
     * blocks the install.
     */
    public static final String BLOCK_GAME_UNSUPPORTED = "ERR_PKG_GAME_VERSION_UNSUPPORTED";
    public static final String BLOCK_NO_ANDROID_BUILD = "ERR_PKG_NO_ANDROID_BUILD";
    public static final String BLOCK_LOADER_DB_UNAVAILABLE = "ERR_FETCH_LL_DB";
    public static final String BLOCK_LOADER_CHECK_FAILED = "ERR_PACKAGE_QUERY_FAILED";
    public static final String BLOCK_VERSION_NOT_FOUND = "ERR_PACKAGE_VERSION_NOT_FOUND";
    public static final String BLOCK_LOADER_VERSION_INVALID = "ERR_LL_VERSION_UNSUPPORTED";
    public static final String BLOCK_NO_COMPATIBLE_LOADER = "ERR_LL_NO_COMPATIBLE_VERSION";

    private InstallPlanner() {}

    /**
     * An UNKNOWN availability counts as buildable here, so only an explicit UNAVAILABLE is
     * rejected.
     */
    public static boolean isBuildAvailable(String rid, PackageFile file) {
        return file.availability(rid) != Availability.UNAVAILABLE;
    }

    /** Stable before prerelease, then newest. */
    public static int compareStableFirst(String a, String b) {
        final boolean as = isStable(a);
        final boolean bs = isStable(b);
        // A stable version sorts before a prerelease whatever their numbers, so a stable a against
        // a prerelease b gives -1.
        if (as != bs) return as ? -1 : 1;
        // Negating compare reverses its order, so among equally stable versions the higher one
        // comes first.
        return -compare(a, b);
    }

    public static boolean isInCatalog(String gameVersion, PackageFile file) {
        return inCatalogGames(gameVersion, file.catalogGames);
    }

    /** Picks the file to install and works out what installing it takes, or what blocks it. */
    public static Plan decide(Input input) {
        // A null rid falls back to PackageService.rid(), and every availability check below uses
        // the same rid.
        final String rid = input.rid == null ? PackageService.rid() : input.rid;
        // The game is resolved before any file is chosen, so game support is checked against the
        // db key and not the raw input.
        final String game = resolveGame(input.db, input.gameVersion);
        final List<PackageFile> files = new ArrayList<>();
        if (input.variant != null) files.addAll(input.variant.sortedFiles());
        Builder b = new Builder();
        b.gameVersion = game;
        InstallState loader = input.loader == null ? InstallState.NOT_INSTALLED : input.loader;
        InstallState pkg = input.pkg == null ? InstallState.NOT_INSTALLED : input.pkg;
        // An uninstalled loader counts as an empty version, and with no db or game passed
        // fitsLoader then accepts every file.
        final String installedLoader = loader.installed ? trim(loader.installedVersion) : "";
        String requested = trim(input.version);
        PackageFile file;
        if (requested.isEmpty()) {
            file = null;
            // Prefer files fitting the installed loader, available before unknown, stable before prerelease.
            outer:
            for (boolean matchLoader : new boolean[] {true, false}) {
                for (Availability wanted : new Availability[] {Availability.AVAILABLE, Availability.UNKNOWN}) {
                    FilePredicate fits = f -> f.availability(rid) == wanted && input.supportsGame(f, game)
                            && (!matchLoader || fitsLoader(f, installedLoader, null, ""));
                    file = first(files, f -> fits.test(f) && isStable(f.version));
                    if (file == null) file = first(files, fits);
                    if (file != null) break outer;
                }
            }
            // With no file fitting the game, fall back to the first buildable file, then to the
            // first file at all, in sortedFiles order; the blockers below then report why it
            // cannot be installed.
            if (file == null) file = first(files, f -> isBuildAvailable(rid, f));
            if (file == null && !files.isEmpty()) file = files.get(0);
            if (file == null) {
                b.blocker = BLOCK_VERSION_NOT_FOUND;
                return new Plan(b);
            }
        } else {
            // Both sides are normalized and compared case-insensitively; availability and game
            // support are not checked here, so the blockers below report them for an explicitly
            // requested version.
            String wanted = normalizeSemverInput(requested);
            file = first(files, f -> normalizeSemverInput(f.version).equalsIgnoreCase(wanted));
            if (file == null) {
                // Keeps the requested text, so the plan shows which version could not be found
                // even though no file is set.
                b.version = requested;
                b.blocker = BLOCK_VERSION_NOT_FOUND;
                return new Plan(b);
            }
        }
        b.file = file;
        b.version = file.version;
        b.availability = file.availability(rid);
        b.requiresLoader = !file.llRanges.isEmpty();
        b.requiresGame = Versions.namesGame(file);
        b.gameCompatible = input.supportsGame(file, game);
        // Supported games are only worked out when the file names loader ranges and the db has
        // data; otherwise the list stays empty.
        if (b.requiresLoader && input.hasDb()) {
            b.supportedGames = Versions.supportedGameVersionsOf(file, input.db);
        }
        b.installedLoader = trim(loader.installedVersion);
        boolean loaderInstalled = loader.installed;
        // Compatibility needs an installed loader with a known version; an installed loader whose
        // version is blank never counts as compatible.
        b.loaderCompatible = loaderInstalled && !b.installedLoader.isEmpty()
                && compatible(b.installedLoader, file.llRanges);
        // No loader is reported installed, but reading its state failed.
        boolean loaderCheckFailed = b.requiresLoader && !loaderInstalled && !trim(loader.error).isEmpty();
        // When reading the loader state failed, no loader is scheduled; the failure is reported as
        // BLOCK_LOADER_CHECK_FAILED instead.
        b.needsLoader = b.requiresLoader && !loaderCheckFailed && !b.loaderCompatible;
        b.replacesLoader = b.needsLoader && loaderInstalled;
        // Loader options are the db's versions for the resolved game that fit the file's ranges,
        // kept in the order the db returns them.
        if (b.requiresLoader && !game.isEmpty() && input.hasDb()) {
            for (String l : input.db.versions(game)) {
                if (compatible(l, file.llRanges)) b.loaderOptions.add(l);
            }
        }
        if (b.needsLoader) {
            String requestedLoader = trim(input.loaderVersion);
            // The default picks the first non-prerelease option in db order and falls back to the
            // first option when all are prereleases.
            if (requestedLoader.isEmpty()) {
                for (String l : b.loaderOptions) {
                    if (!Versions.isPrerelease(l)) {
                        b.loaderVersion = l;
                        break;
                    }
                }
                if (b.loaderVersion.isEmpty() && !b.loaderOptions.isEmpty()) {
                    b.loaderVersion = b.loaderOptions.get(0);
                }
            } else {
                // The loop does not stop at a match, so if several options normalize to the
                // requested version, the last one is kept; no match leaves loaderVersion empty.
                for (String l : b.loaderOptions) {
                    if (normalizeSemverInput(l).equalsIgnoreCase(normalizeSemverInput(requestedLoader))) {
                        b.loaderVersion = l;
                    }
                }
            }
            // A downgrade is only flagged when a loader is being replaced and both the chosen and
            // installed versions are known.
            b.loaderDowngrade = b.replacesLoader && !b.installedLoader.isEmpty() && !b.loaderVersion.isEmpty()
                    && Versions.comparePlanVersions(b.loaderVersion, b.installedLoader) < 0;
        }
        b.installedVersion = trim(pkg.installedVersion);
        // Example: installed 1.2.0 with chosen 1.3.0 gives upgrade when comparePlanVersions ranks
        // 1.3.0 higher; an equal version gives promote if the package was not installed
        // explicitly, otherwise reinstall.
        if (!pkg.installed) {
            b.action = ACTION_INSTALL;
        } else if (b.installedVersion.isEmpty()) {
            b.action = ACTION_REINSTALL;
        } else {
            int cmp = Versions.comparePlanVersions(b.version, b.installedVersion);
            if (cmp > 0) {
                b.action = ACTION_UPGRADE;
            } else if (cmp < 0) {
                b.action = ACTION_DOWNGRADE;
            } else if (!pkg.explicit) {
                b.action = ACTION_PROMOTE;
            } else {
                b.action = ACTION_REINSTALL;
            }
        }
        // The first matching condition wins, so an unavailable build hides every later problem,
        // and a missing db hides game and loader problems.
        if (b.availability == Availability.UNAVAILABLE) {
            b.blocker = BLOCK_NO_ANDROID_BUILD;
        } else if (b.requiresLoader && !input.hasDb()) {
            b.blocker = BLOCK_LOADER_DB_UNAVAILABLE;
        } else if ((b.requiresLoader || b.requiresGame) && !b.gameCompatible) {
            b.blocker = BLOCK_GAME_UNSUPPORTED;
        } else if (loaderCheckFailed) {
            b.blocker = BLOCK_LOADER_CHECK_FAILED;
        } else if (b.needsLoader && b.loaderOptions.isEmpty()) {
            b.blocker = BLOCK_NO_COMPATIBLE_LOADER;
        } else if (b.needsLoader && b.loaderVersion.isEmpty()) {
            b.blocker = BLOCK_LOADER_VERSION_INVALID;
        }
        return new Plan(b);
    }

    /**
     * Whether the file runs on the given game and fits the installed loader version. Without an installed loader
     * version, whether any loader the db lists for the game fits; with no db or game to check, true.
     */
    public static boolean fitsLoader(PackageFile file, String installedLoaderVersion,
                                     LeviLamina.Db db, String installedGame) {
        // A blank installed game skips the runs-on check, so only loader fit is tested.
        final String g = normalizeSemverInput(installedGame);
        if (!g.isEmpty() && !runsOn(file, g)) return false;
        if (file.llRanges.isEmpty()) return true;
        final String installed = trim(installedLoaderVersion);
        if (!installed.isEmpty()) {
            return compatible(installed, file.llRanges);
        }
        // The db is only consulted when no installed loader version is known; then any loader the
        // db lists for the game that fits the ranges is enough.
        final String game = resolveGame(db, installedGame);
        if (db == null || db.isEmpty() || game.isEmpty()) return true;
        return compatibleWithAny(file.llRanges, db.versions(game));
    }

    public static final class SetupTarget {
        public final GameRelease game;
        public final String gameKey;
        public final String loaderVersion;

        public SetupTarget(GameRelease game, String gameKey, String loaderVersion) {
            this.game = game;
            this.gameKey = gameKey;
            this.loaderVersion = loaderVersion;
        }

        /**
         * An empty loaderVersion, as set by newestRelease, means the target is a game release
         * alone.
         */
        public boolean needsLoader() {
            return !loaderVersion.isEmpty();
        }

        @Override
        public String toString() {
            // Reads game.versionName, so game must be non-null when this is called.
            return "SetupTarget{" + game.versionName + ", ll=" + loaderVersion + "}";
        }
    }

    /** Resolves a game version to its key in the loader db, following the db's aliases. */
    public static String resolveGame(LeviLamina.Db db, String gameVersion) {
        String g = normalizeSemverInput(gameVersion);
        // Missing or empty db, empty input and "latest" are returned normalized and unresolved.
        if (db == null || db.isEmpty() || g.isEmpty() || g.equalsIgnoreCase("latest")) return g;
        // A version that is already a db key is returned before any alias lookup, so a key always
        // maps to itself.
        if (db.asMap().containsKey(g)) return g;
        String resolved = db.resolveGame(g);
        // An alias the db cannot resolve falls back to the normalized input, never to null.
        return resolved != null ? resolved : g;
    }

    /** The game release (and loader) a modpack should be set up on, or null. */
    public static SetupTarget setupTarget(PackageFile file, LeviLamina.Db db, List<GameRelease> releases) {
        // Only modpack files get a setup target; every other file, and null, gives null.
        if (file == null || !file.modpack) return null;
        if (file.catalogGames != null) {
            // A catalog game list, even an empty one, replaces the game ranges and always counts
            // as naming games.
            return setupTarget(file.llRanges, g -> isInCatalog(g, file), true, db, releases);
        }
        return setupTarget(file.llRanges, file.gameRanges, db, releases);
    }

    public static SetupTarget setupTarget(List<String> llRanges, LeviLamina.Db db, List<GameRelease> releases) {
        // With no game ranges, hasGameRanges is false, so a target is only found when loader
        // ranges are given.
        return setupTarget(llRanges, java.util.Collections.<String>emptyList(), db, releases);
    }

    public static SetupTarget setupTarget(List<String> llRanges, List<String> gameRanges,
            LeviLamina.Db db, List<GameRelease> releases) {
        return setupTarget(llRanges, g -> Versions.gameCompatible(g, gameRanges),
                gameRanges != null && !gameRanges.isEmpty(), db, releases);
    }

    /**
     * Without loader ranges, the newest release whose game passes the filter. With them, the loaders the db lists
     * for those games that fit the ranges, stable and newest first; the first one with a release of one of its
     * games wins.
     */
    private static SetupTarget setupTarget(List<String> llRanges, Predicate<String> gameOk, boolean hasGameRanges,
                                           LeviLamina.Db db, List<GameRelease> releases) {
        boolean hasLoaderRanges = llRanges != null && !llRanges.isEmpty();
        // With neither loader nor game ranges there is nothing to pin the setup to, so no target
        // is returned.
        if (releases == null || !(hasLoaderRanges || hasGameRanges)) return null;
        if (!hasLoaderRanges) return newestRelease(gameOk, releases);
        if (db == null || db.isEmpty()) return null;
        List<String> games = new ArrayList<>();
        // Games keep the db's order from gameVersions, which decides which game wins when a loader
        // is listed for several.
        for (String g : db.gameVersions()) if (gameOk.test(g)) games.add(g);
        // The linked set drops loaders listed under several games while keeping their first-seen
        // order for the sort below.
        Set<String> loaders = new LinkedHashSet<>();
        for (String g : games) {
            for (String l : db.versions(g)) {
                if (compatible(l, llRanges)) loaders.add(l);
            }
        }
        List<String> ordered = new ArrayList<>(loaders);
        ordered.sort(InstallPlanner::compareStableFirst);
        // Loaders are tried best first, and for each one the games in db order; a loader with no
        // matching release is skipped for the next one.
        for (String l : ordered) {
            for (String g : games) {
                if (db.versions(g).contains(l)) {
                    GameRelease release = release(g, releases);
                    if (release != null) return new SetupTarget(release, g, l);
                }
            }
        }
        return null;
    }

    /**
     * Keeps the release that compareNewestFirst places ahead of all the others that pass isRelease
     * and the filter.
     */
    private static SetupTarget newestRelease(Predicate<String> ok, List<GameRelease> releases) {
        GameRelease best = null;
        for (GameRelease r : releases) {
            if (!isRelease(r) || !ok.test(r.versionName)) continue;
            if (best == null || GameRelease.compareNewestFirst(r, best) < 0) best = r;
        }
        // The loader version is empty because this path only runs when no loader ranges were
        // given.
        return best == null ? null : new SetupTarget(best, best.versionName, "");
    }

    private static boolean isRelease(GameRelease r) {
        // A release is excluded when flagged beta or when its version name maps to the Beta
        // channel, so either test alone removes it.
        return r != null && r.versionName != null && !r.isBeta()
                && !GameRelease.channelOf(r.versionName).equals("Beta");
    }

    /** The release of the given game version with the highest version code, or null. */
    private static GameRelease release(String gameKey, List<GameRelease> releases) {
        // Among releases matching the game key, the highest versionCode wins, and on a tie the
        // earlier one in the list is kept.
        GameRelease newest = null;
        for (GameRelease r : releases) {
            if (!isRelease(r) || !Db.versionEqual(r.versionName, gameKey)) continue;
            if (newest == null || r.versionCode > newest.versionCode) newest = r;
        }
        return newest;
    }

    public interface FilePredicate { boolean test(PackageFile f); }

    /**
     * Linear scan in list order; returns null when nothing matches or the list is empty.
     */
    private static PackageFile first(List<PackageFile> files, FilePredicate p) {
        for (PackageFile f : files) if (p.test(f)) return f;
        return null;
    }

    /** Collects the values of a plan while decide works them out. */
    public static final class Builder {
        /**
         * Availability and file stay null on the early returns where no file was found.
         */
        Availability availability;
        PackageFile file;
        boolean gameCompatible;
        boolean loaderCompatible;
        boolean loaderDowngrade;
        boolean needsLoader;
        boolean replacesLoader;
        boolean requiresGame;
        boolean requiresLoader;
        /**
         * Strings start empty so Plan fields that decide never sets are empty rather than null.
         */
        String gameVersion = "";
        String version = "";
        List<String> supportedGames = new ArrayList<>();
        List<String> loaderOptions = new ArrayList<>();
        String loaderVersion = "";
        String installedLoader = "";
        String action = "";
        String installedVersion = "";
        String blocker = "";

        private Builder() {}
    }

    /** The outcome of decide. */
    public static final class Plan {
        public final String gameVersion;    // resolved through the db's aliases, or the requested version
        public final String version;        // version of the chosen file
        public final PackageFile file;

        public final boolean requiresLoader;  // the package names loader ranges
        public final boolean requiresGame;    // game-pinned package
        public final boolean gameCompatible;  // runs on gameVersion
        public final List<String> supportedGames;

        public final boolean loaderCompatible; // installed loader accepted by this package
        public final boolean needsLoader;      // a modloader must be installed for this one
        public final boolean replacesLoader;   // needsLoader while a loader is already installed
        public final boolean loaderDowngrade;  // the chosen loader is older than the installed one
        public final List<String> loaderOptions;
        public final String loaderVersion;     // chosen when needsLoader; "" if none fits

        public final String installedLoader;

        public final String action;            // one of ACTION_*
        public final String installedVersion;

        public final String blocker;           // "" == no error
        public final Availability availability;
        public final boolean needsConfirm;

        private Plan(Builder b) {
            this.gameVersion = b.gameVersion;
            this.version = b.version;
            this.file = b.file;
            this.requiresLoader = b.requiresLoader;
            this.requiresGame = b.requiresGame;
            this.gameCompatible = b.gameCompatible;
            // The unmodifiable lists are views over the builder's lists, which decide does not
            // touch after the Plan is built.
            this.supportedGames = Collections.unmodifiableList(b.supportedGames);
            this.loaderCompatible = b.loaderCompatible;
            this.needsLoader = b.needsLoader;
            this.replacesLoader = b.replacesLoader;
            this.loaderDowngrade = b.loaderDowngrade;
            this.loaderOptions = Collections.unmodifiableList(b.loaderOptions);
            this.loaderVersion = b.loaderVersion;
            this.installedLoader = b.installedLoader;
            this.action = b.action;
            this.installedVersion = b.installedVersion;
            this.blocker = b.blocker;
            this.availability = b.availability;
            // Confirmation is only asked for when the build's availability is unknown and nothing
            // else blocks the install.
            this.needsConfirm = b.availability == Availability.UNKNOWN && b.blocker.isEmpty();
        }
    }

    /** What decide works from. */
    public static final class Input {
        public String rid;        // null == PackageService.rid()
        public String version = "";        // "" == pick the best matching file
        public String gameVersion = "";
        public Db db;
        public Variant variant;
        public InstallState loader = InstallState.NOT_INSTALLED;
        public InstallState pkg = InstallState.NOT_INSTALLED;
        public String loaderVersion = "";         // "" == default policy

        public boolean hasDb() {
            return db != null && !db.isEmpty();
        }

        /** Whether the file can run on the given game version. */
        public boolean supportsGame(PackageFile file, String gameVersion) {
            // A game-pinned file is rejected with no game or a game it does not run on.
            if (Versions.namesGame(file) && (gameVersion.isEmpty() || !Versions.runsOn(file, gameVersion))) {
                return false;
            }
            // A file with no loader ranges has nothing more to check, so it runs on any game that
            // passed the pin check.
            if (file.llRanges.isEmpty()) return true;
            // With loader ranges, support can only be proven through the db, so a missing db or
            // empty game means unsupported.
            if (!hasDb() || gameVersion.isEmpty()) return false;
            return supportedGameVersions(file.llRanges, db).contains(gameVersion);
        }
    }
}
