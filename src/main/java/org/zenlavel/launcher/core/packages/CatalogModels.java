/*
 * Models the package catalogue. A deserialised Detail document is turned into the UI's Pkg, which
 * owns Variants; each Variant groups PackageFiles, and the PackageFile constructor sorts raw
 * dependency maps into LeviLamina ranges, client game ranges, other dependencies and a modpack
 * flag. Versions supplies the lenient version parsing, ordering and range matching that decide
 * which game builds a file runs on. Availability carries per-file platform answers upward from
 * file to variant to package by keeping the best one. Every model object is fixed once built
 * except Detail, which deserialisation fills and normalize() must then fold before its variants
 * are read.
 */
package org.zenlavel.launcher.core.packages;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zenlavel.launcher.core.packages.engine.ClientGame;
import org.zenlavel.launcher.core.packages.engine.GameDependency;
import org.zenlavel.launcher.core.packages.engine.SemVer;
import org.zenlavel.launcher.core.packages.engine.Source;

/**
 * Domain model of the package catalogue. The catalogue's documents are
 * deserialised into {@link Detail}; {@link Pkg} is the application model
 * built from one.
 */
public final class CatalogModels {
    /** Virtual dependency key that marks a file as a modpack when paired with {@link #MODPACK_RANGE}. */
    public static final String MODPACK_KEY = "@modpack";
    /**
     * Only this exact value, after trimming, sets PackageFile.modpack; a MODPACK_KEY entry with
     * any other value is still dropped as virtual but marks nothing.
     */
    public static final String MODPACK_RANGE = "*";

    private CatalogModels() {
    }

    /** True for a dependency key that names a virtual entry ({@code @...}) rather than a package. */
    public static boolean isVirtualDependency(String key) {
        // The key is trimmed first, so " @modpack" also counts as virtual; a null key gives false
        // instead of throwing.
        return key != null && key.trim().startsWith("@");
    }

    /** How a single piece of installed content is known to the launcher. */
    public static final class InstallState {
        /**
         * One shared instance for the default state; every field is final, so it cannot be changed
         * through any holder.
         */
        public static final InstallState NOT_INSTALLED = new InstallState(false, false, "", "");

        public final boolean installed;
        /**
         * Passed through as given; installed(...) lets the caller set it, while failed(...) and
         * NOT_INSTALLED always leave it false.
         */
        public final boolean explicit;
        public final String installedVersion;
        public final String error;

        public InstallState(boolean installed, boolean explicit, String installedVersion, String error) {
            this.installed = installed;
            this.explicit = explicit;
            // Nulls become empty strings, so readers such as toString can call isEmpty on these
            // fields without a null check.
            this.installedVersion = installedVersion == null ? "" : installedVersion;
            this.error = error == null ? "" : error;
        }

        public static InstallState installed(boolean explicit, String installedVersion) {
            return new InstallState(true, explicit, installedVersion, "");
        }

        /**
         * The state is not installed and not explicit; with a null or empty error it carries the
         * same values as NOT_INSTALLED.
         */
        public static InstallState failed(String error) {
            return new InstallState(false, false, "", error);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("InstallState{");
            sb.append("installed=").append(installed);
            sb.append(", explicit=").append(explicit);
            sb.append(", version=").append(installedVersion);
            // The error is printed only when set, so a plain state shows just three fields.
            if (!error.isEmpty()) sb.append(", error=").append(error);
            return sb.append('}').toString();
        }
    }

    /**
     * How a package runs on a given platform, over what the index declares (see
     * {@link PackageFile#availability}). Ordered most to least runnable, so combining
     * the parts of a package is just keeping the best.
     */
    public enum Availability {
        /** The index shows a file for this platform. */
        AVAILABLE,
        /** The index shows no platforms, so it cannot be known from here. */
        UNKNOWN,
        /** The index shows files for other platforms only. */
        UNAVAILABLE;

        /** The more runnable of two availabilities, so combining parts keeps the best. */
        public static Availability best(Availability a, Availability b) {
            // A null side acts as "nothing yet", so loops can start from null; best(null, null) is
            // null, and callers map that to UNKNOWN.
            if (a == null) return b;
            if (b == null) return a;
            // The lower ordinal wins, which relies on the declaration order AVAILABLE, UNKNOWN,
            // UNAVAILABLE, and a tie returns a. For example best(UNAVAILABLE, UNKNOWN) gives
            // UNKNOWN; reordering the constants would change every combined result.
            return a.ordinal() <= b.ordinal() ? a : b;
        }

        /**
         * How a package runs for {@code platform}: {@link #AVAILABLE} when a file runs
         * there, {@link #UNAVAILABLE} when the index names its platforms but not that
         * one, {@link #UNKNOWN} when it names none.
         */
        public static Availability of(Collection<String> files, String platform) {
            // A null or empty platform list means the index declares nothing, which yields UNKNOWN
            // rather than UNAVAILABLE.
            if (files == null || files.isEmpty()) return UNKNOWN;
            for (String f : files) {
                // Catalog.Index.selects decides each platform entry, and the first match ends the
                // scan.
                if (Catalog.Index.selects(f, platform)) return AVAILABLE;
            }
            return UNAVAILABLE;
        }
    }

    /** Version parsing, ordering and range matching for package and game versions. */
    public static final class Versions {
        /**
         * Matches a plain run of ASCII digits with no sign. It chooses numeric comparison and
         * checks the fixed parts of wildcard patterns.
         */
        private static final Pattern DIGITS = Pattern.compile("^[0-9]+$");
        /**
         * The two-character operators come first, so ">=1.0.0" captures ">=" and not ">". Space
         * may follow the operator, but inRange splits tokens on whitespace, so there the operator
         * must touch its version.
         */
        private static final Pattern COMPARATOR = Pattern.compile("^(>=|<=|>|<|=)\\s*(.+)$", Pattern.DOTALL);

        private Versions() {
        }

        /** Whether {@code latest} is set and differs from {@code installed}, ignoring a leading v and case. */
        public static boolean canUpdate(String installed, String latest) {
            // This tests inequality, not ordering, so a latest older than installed still reports
            // true. For example ("v1.0.0", "1.0.0") gives false and ("2.0.0", "1.0.0") gives true;
            // an empty latest always gives false.
            return !latest.isEmpty()
                    && !normalizeSemverInput(installed).equalsIgnoreCase(normalizeSemverInput(latest));
        }

        /** Compares leniently parsed versions; a parsable version sorts above an unparsable one. */
        public static int compare(String a, String b) {
            // Lenient parsing pads short cores, so "1.2" and "1.2.0" compare as equal here.
            SemVer left = parseLoose(a);
            SemVer right = parseLoose(b);
            if (left != null && right != null) {
                return Integer.signum(left.compareTo(right));
            }
            if (left == null && right == null) {
                // When neither side parses, Catalog.TEXT_ORDER compares the normalised strings
                // instead.
                return Integer.signum(Catalog.TEXT_ORDER.compare(normalizeSemverInput(a), normalizeSemverInput(b)));
            }
            // When exactly one side parses, that side sorts higher; for example compare("1.0",
            // "nightly") gives 1.
            return left != null ? 1 : -1;
        }

        /**
         * Parses strictly, with no padding, and falls back to dot-by-dot comparison when either
         * side fails to parse, unlike compare, which pads first.
         */
        public static int comparePlanVersions(String a, String b) {
            SemVer left = parseSemver(a);
            SemVer right = parseSemver(b);
            if (left != null && right != null) {
                return Integer.signum(left.compareTo(right));
            }
            return compareVersions(a, b);
        }

        /** Dot-by-dot comparison: numeric parts numerically, others by text; missing parts count as 0. */
        public static int compareVersions(String a, String b) {
            // Null becomes "", and the -1 limit keeps trailing empty parts, so "1.0." splits into
            // three parts and the last one is "".
            String[] left = (a == null ? "" : a).split("\\.", -1);
            String[] right = (b == null ? "" : b).split("\\.", -1);
            int max = Math.max(left.length, right.length);
            for (int i = 0; i < max; i++) {
                // Missing parts count as "0": "1.2" equals "1.2.0", while "1.2" against "1.2.1"
                // gives -1.
                String l = i < left.length ? left[i] : "0";
                String r = i < right.length ? right[i] : "0";
                int cmp;
                if (DIGITS.matcher(l).matches() && DIGITS.matcher(r).matches()) {
                    // BigInteger keeps long digit runs from overflowing and puts "10" above "9",
                    // which plain text order would reverse.
                    cmp = new BigInteger(l).compareTo(new BigInteger(r));
                } else if (l.equals(r)) {
                    cmp = 0;
                } else {
                    // Any part that is not purely digits, such as "0" against "rc1", falls back to
                    // text order.
                    cmp = Catalog.TEXT_ORDER.compare(l, r);
                }
                if (cmp != 0) {
                    return Integer.signum(cmp);
                }
            }
            return 0;
        }

        public static boolean compatible(String version, List<String> ranges) {
            // A null or blank version, or null ranges, gives false. Unlike gameCompatible, an
            // empty range list here means not compatible.
            if (ranges != null && !PackageService.trim(version).isEmpty()) {
                for (String range : ranges) {
                    // Any one range is enough; inside a single range, inRange requires every token
                    // to match.
                    if (inRange(version.trim(), range)) return true;
                }
            }
            return false;
        }

        public static boolean compatibleWithAny(List<String> ranges, List<String> versions) {
            // True when at least one of the versions falls in one of the ranges; null versions
            // give false.
            if (versions == null) return false;
            for (String version : versions) {
                if (compatible(version, ranges)) return true;
            }
            return false;
        }

        /** Whether {@code game} satisfies one of {@code ranges}; no ranges means compatible. */
        public static boolean gameCompatible(String game, List<String> ranges) {
            // No ranges means the file places no constraint on the client, so every game counts as
            // compatible.
            if (ranges == null || ranges.isEmpty()) return true;
            String normalized = normalizeSemverInput(game);
            for (String range : ranges) {
                // ClientGame.satisfies decides first, using the game with its leading v removed.
                if (ClientGame.satisfies(normalized, range)) return true;
                // Ranges the engine cannot parse fall back to matching each known build.
                if (SemVer.Range.parse(PackageService.trim(range)) == null) {
                    // A range the engine parses but rejects is not retried here; only unparsable
                    // ranges are checked against each build through inRange token matching.
                    for (String build : ClientGame.versions(normalized)) {
                        if (inRange(build, range)) return true;
                    }
                }
            }
            return false;
        }

        /** The first known build of {@code game}, ignoring a {@code -patch.} suffix; empty when none. */
        public static String gameCore(String game) {
            String normalized = normalizeSemverInput(game);
            // A "-patch." suffix is cut off before the lookup, so "1.21.50-patch.2" is looked up
            // as "1.21.50".
            int patch = normalized.indexOf("-patch.");
            List<String> builds = ClientGame.versions(patch >= 0 ? normalized.substring(0, patch) : normalized);
            // Only the first build ClientGame lists is used; when it knows none the result is "".
            return builds.isEmpty() ? "" : builds.get(0);
        }

        public static boolean inCatalogGames(String game, List<String> catalogGames) {
            if (catalogGames == null) return false;
            // Both sides are reduced to their cores, so two spellings that resolve to the same
            // first build match. An unknown game gives false even when its text appears in the
            // list.
            String core = gameCore(game);
            if (core.isEmpty()) return false;
            for (String listed : catalogGames) {
                if (core.equals(gameCore(listed))) return true;
            }
            return false;
        }

        /** Whether {@code version} matches every whitespace-separated token of {@code range}. */
        public static boolean inRange(String version, String range) {
            // The version is parsed strictly; an unparsable version or a blank range gives false.
            SemVer parsed = parseSemver(version);
            String trimmed = PackageService.trim(range);
            if (parsed == null || trimmed.isEmpty()) return false;
            // Tokens must all match: ">=1.0.0 <2.0.0" accepts 1.5.0 and rejects 2.0.0.
            for (String token : trimmed.split("\\s+")) {
                if (!tokenMatches(parsed, token)) return false;
            }
            return true;
        }

        public static boolean isPrerelease(String version) {
            // Any hyphen in the trimmed text counts, so "1.0.0-beta.1" is a prerelease, while
            // "1.0.0+build" with only build metadata is stable.
            return PackageService.trim(version).contains("-");
        }

        public static boolean isStable(String version) {
            return !isPrerelease(version);
        }

        public static boolean namesGame(PackageFile file) {
            // A non-null catalogGames counts even when it is empty.
            return file.catalogGames != null || !file.gameRanges.isEmpty();
        }

        /** Trims {@code version} and drops one leading {@code v} or {@code V}. */
        public static String normalizeSemverInput(String version) {
            String trimmed = PackageService.trim(version);
            // Only one leading v is dropped, so "vv1" becomes "v1", and empty input stays "".
            return !trimmed.isEmpty() && (trimmed.charAt(0) == 'v' || trimmed.charAt(0) == 'V')
                    ? trimmed.substring(1) : trimmed;
        }

        /** Parses {@code version}, padding a short core with {@code .0} parts up to three. */
        public static SemVer parseLoose(String version) {
            String normalized = normalizeSemverInput(version);
            // The core runs up to the first - or +; for "1.2-rc.1" the core is "1.2" and the
            // suffix is "-rc.1".
            String core = normalized.split("[-+]", 2)[0];
            String suffix = normalized.substring(core.length());
            // Counts the dots in the core. The loop then appends ".0" until there are two: "1"
            // becomes "1.0.0" and "1.2" becomes "1.2.0", a core with more dots is left alone, and
            // an empty core is never padded.
            int dots = core.length() - core.replace(".", "").length();
            for (; dots < 2 && !core.isEmpty(); core = core.concat(".0"), dots++) {
            }
            return SemVer.parse(core + suffix);
        }

        public static SemVer parseSemver(String version) {
            return SemVer.parse(normalizeSemverInput(version));
        }

        /** The first stable version of {@code versions}, else the first non-empty one, else empty. */
        public static String pickTargetVersion(List<String> versions) {
            // Keeps the first non-blank entry as the fallback for a list with no stable version.
            String first = "";
            if (versions == null) return "";
            for (String version : versions) {
                String trimmed = PackageService.trim(version);
                if (trimmed.isEmpty()) continue;
                if (first.isEmpty()) first = trimmed;
                // The choice follows list order, not version order: ["", "2.0.0-beta", "1.9.0"]
                // gives "1.9.0", and ["2.0.0-beta"] gives "2.0.0-beta".
                if (isStable(trimmed)) return trimmed;
            }
            return first;
        }

        /** Whether {@code file} runs on {@code game}: its listed builds when present, else its ranges. */
        public static boolean runsOn(PackageFile file, String game) {
            List<String> catalogGames = file.catalogGames;
            // A non-null build list overrides the ranges entirely, and an empty list makes every
            // game fail.
            if (catalogGames != null) {
                return inCatalogGames(game, catalogGames);
            }
            // With no list and no ranges, gameCompatible returns true, so the file runs
            // everywhere.
            return gameCompatible(game, file.gameRanges);
        }

        /** Game versions whose LeviLamina builds satisfy one of {@code llRanges}, newest first. */
        public static List<String> supportedGameVersions(List<String> llRanges, LeviLamina.Db db) {
            List<String> out = new ArrayList<>();
            // With a null db or no ranges the result is empty, not every game.
            if (llRanges != null && !llRanges.isEmpty() && db != null) {
                // Each entry maps a game key to LeviLamina versions; a game is kept when any of
                // those versions satisfies any range.
                for (Map.Entry<String, List<String>> entry : db.asMap().entrySet()) {
                    if (!entry.getKey().trim().isEmpty() && compatibleWithAny(llRanges, entry.getValue())) {
                        // Keys are trimmed on the way out, and blank keys are skipped.
                        out.add(entry.getKey().trim());
                    }
                }
                // compareVersions is negated so the newest game comes first.
                out.sort((a, b) -> -compareVersions(a, b));
            }
            return out;
        }

        public static List<String> supportedGameVersionsOf(PackageFile file, LeviLamina.Db db) {
            List<String> out = supportedGameVersions(file.llRanges, db);
            // Games the file's own builds or ranges rule out are removed, and the order stays
            // newest first.
            out.removeIf(game -> !runsOn(file, game));
            return out;
        }

        /** Matches one range token: a comparator, an {@code x}/{@code *} wildcard pattern, or an exact version. */
        private static boolean tokenMatches(SemVer version, String token) {
            Matcher matcher = COMPARATOR.matcher(token);
            if (matcher.matches()) {
                // An unparsable bound makes the token fail instead of throwing.
                SemVer bound = parseSemver(matcher.group(2));
                if (bound == null) return false;
                int cmp = version.compareTo(bound);
                switch (matcher.group(1)) {
                    case "<":
                        return cmp < 0;
                    case ">":
                        return cmp > 0;
                    case "<=":
                        return cmp <= 0;
                    case ">=":
                        return cmp >= 0;
                    default:
                        // The default branch handles "=".
                        return cmp == 0;
                }
            }
            // A pattern such as "1.21.x" splits into ["1", "21", "x"], and the scan records the
            // index of the first wildcard, here 2.
            String[] parts = normalizeSemverInput(token).split("\\.", -1);
            int wildcard = -1;
            for (int i = 0; i < parts.length && wildcard < 0; i++) {
                if (parts[i].equals("*") || parts[i].equalsIgnoreCase("x")) wildcard = i;
            }
            // Only major and minor can be fixed; the patch and any prerelease of version are never
            // checked. Every part after the first wildcard must also be a wildcard, so "1.x.5"
            // fails. "1.21.x" accepts 1.21.50 and rejects 1.20.0 at the minor part.
            if (wildcard >= 0 && parts.length <= 3) {
                BigInteger[] fixed = {version.major, version.minor};
                for (int i = 0; i < parts.length; i++) {
                    boolean isWildcard = parts[i].equals("*") || parts[i].equalsIgnoreCase("x");
                    if (i < wildcard
                            ? !DIGITS.matcher(parts[i]).matches() || !fixed[i].equals(new BigInteger(parts[i]))
                            : !isWildcard) {
                        return false;
                    }
                }
                return true;
            }
            // With no comparator or wildcard, the token must parse strictly and compare equal to
            // the version.
            SemVer exact = parseSemver(token);
            return exact != null && version.compareTo(exact) == 0;
        }
    }

    /**
     * The files of one package grouped into a build variant. {@link #versions} and
     * {@link #llRanges} are collected over all its files.
     */
    public static final class Variant {
        /**
         * Null becomes "", and Pkg.findVariant compares against this value exactly.
         */
        public final String key;
        public final String packageIdentifier;
        public final List<PackageFile> files;
        public final List<String> versions;
        public final List<String> llRanges;

        public Variant(String key, String packageIdentifier, List<PackageFile> files) {
            this.key = key == null ? "" : key;
            this.packageIdentifier = packageIdentifier == null ? "" : packageIdentifier;
            // The caller's list is copied, so later changes to it do not reach this variant; null
            // becomes an empty list.
            List<PackageFile> raw = files == null ? Collections.<PackageFile>emptyList() : new ArrayList<>(files);

            List<String> versionList = new ArrayList<>();
            List<String> range = new ArrayList<>();
            for (PackageFile f : raw) {
                // One version is kept per file in file order, duplicates included, while
                // LeviLamina ranges are deduplicated in first-seen order.
                versionList.add(f.version);
                for (String r : f.llRanges) if (!range.contains(r)) range.add(r);
            }
            this.files = Collections.unmodifiableList(raw);
            this.versions = Collections.unmodifiableList(versionList);
            this.llRanges = Collections.unmodifiableList(range);
        }

        /** Descending {@link Versions#compareVersions}, most recent first. */
        private static int compareNewestFirst(PackageFile a, PackageFile b) {
            // The result is negated so that sorting puts the higher version first.
            return -Versions.compareVersions(a.version, b.version);
        }

        /** How the best file of this variant runs on {@code platform}, over what the index names. */
        public Availability availability(String platform) {
            Availability best = null;
            for (PackageFile f : files) {
                best = Availability.best(best, f.availability(platform));
                // Stops early because AVAILABLE cannot be beaten.
                if (best == Availability.AVAILABLE) break;
            }
            // A variant with no files reports UNKNOWN.
            return best == null ? Availability.UNKNOWN : best;
        }

        /** The built {@code version} of this variant, or null if the variant is not present. */
        public PackageFile findFile(String version) {
            // The match ignores a leading v and case, so findFile("V1.0.0") finds "1.0.0"; with
            // duplicates the first file in list order wins.
            String wanted = Versions.normalizeSemverInput(version);
            for (PackageFile f : files) {
                if (Versions.normalizeSemverInput(f.version).equalsIgnoreCase(wanted)) return f;
            }
            return null;
        }

        /** The files most recent first. */
        public List<PackageFile> sortedFiles() {
            // Sorts a copy, so files keeps the caller's order.
            List<PackageFile> out = new ArrayList<>(files);
            out.sort(Variant::compareNewestFirst);
            return out;
        }

        @Override public String toString() {
            return "Variant{" + packageIdentifier + " " + versions + "}";
        }
    }

    /**
     * One built, installable file of a {@linkplain Variant variant}, carrying its own
     * LeviLamina compatibility and install dependencies.
     */
    public static final class PackageFile {
        public final String version;
        /**
         * Build targets the index lists for this file. Empty when the document declares
         * none, which reads as <em>unknown</em> ({@link Availability#UNKNOWN}).
         */
        private final Set<String> platforms;
        /** Whether the file's game ranges were declared for a specific platform. */
        final boolean platformSpecificGames;
        public final boolean lipManifest;
        /** Minecraft client builds this file runs on, or null when the document lists none. */
        public final List<String> catalogGames;
        /** Dependencies with trimmed, non-empty keys and values, virtual entries left out. */
        public final Map<String, String> dependencies;
        public final List<String> llRanges;
        /** Minecraft client ranges from the file's game dependencies. */
        public final List<String> gameRanges;
        /**
         * Entries that are not virtual, LeviLamina, client or server dependencies, keyed by their
         * expanded names.
         */
        public final Map<String, String> otherDependencies;
        /** Whether the index declared this file a modpack ({@link CatalogModels#MODPACK_KEY}). */
        public final boolean modpack;

        /**
         * The platforms varargs become the platform list, and a null deps map becomes an empty
         * one.
         */
        public static PackageFile of(String version, Map<String, String> deps, String... platforms) {
            return new PackageFile(version, deps == null ? Collections.<String, String>emptyMap() : deps, Arrays.asList(platforms));
        }

        public static PackageFile of(String version, Map<String, String> deps, List<String> catalogGames,
                              String... platforms) {
            return new PackageFile(version, deps == null ? Collections.<String, String>emptyMap() : deps,
                    Arrays.asList(platforms), catalogGames);
        }

        public PackageFile(String version, Map<String, String> deps, Collection<String> platforms) {
            this(version, deps, platforms, null);
        }

        public PackageFile(String version, Map<String, String> deps, Collection<String> platforms, List<String> catalogGames) {
            // Both flags default to false.
            this(version, deps, platforms, catalogGames, false, false);
        }

        public PackageFile(String version, Map<String, String> deps, Collection<String> platforms, List<String> catalogGames,
                    boolean platformSpecificGames, boolean lipManifest) {
            this.version = version == null ? "" : version;
            this.platformSpecificGames = platformSpecificGames;
            this.lipManifest = lipManifest;
            // A null list stays null, meaning no claim; a non-null list is copied and made
            // read-only.
            this.catalogGames = catalogGames == null ? null
                    : Collections.unmodifiableList(new ArrayList<>(catalogGames));
            Map<String, String> deduped = new LinkedHashMap<>();
            List<String> ll = new ArrayList<>();
            List<String> game = new ArrayList<>();
            Map<String, String> other = new LinkedHashMap<>();
            boolean modpack = false;
            // deps must not be null in this constructor; the of factories substitute an empty map.
            for (Map.Entry<String, String> e : deps.entrySet()) {
                // The key is trimmed and then passed through Source.expandBare, so every later
                // check sees the expanded name.
                String key = Source.expandBare(PackageService.trim(e.getKey()));
                String value = PackageService.trim(e.getValue());
                // An entry with a blank key or value is dropped entirely, even from dependencies.
                if (key.isEmpty() || value.isEmpty()) continue;
                if (isVirtualDependency(key)) {
                    // The flag is OR-ed across entries, so any one matching entry marks the file a
                    // modpack.
                    modpack |= MODPACK_KEY.equals(key) && MODPACK_RANGE.equals(value);
                    continue;
                }
                // Every non-virtual entry lands here, including LeviLamina, game and server keys.
                // When two keys expand to the same name, the later value replaces the earlier one
                // here, while the range lists keep both.
                deduped.put(key, value);
                if (PackageService.isLeviLamina(key)) {
                    // The branches are tested in order: LeviLamina first, then client
                    // dependencies, then server entries, and only the rest go to other.
                    if (!ll.contains(value)) ll.add(value);
                } else if (ClientGame.isDependency(key)) {
                    // Only game dependencies contribute a client range.
                    if (ClientGame.isGameDependency(key) && !game.contains(value)) game.add(value);
                } else if (GameDependency.isBds(key)) {
                    // Bedrock Dedicated Server entries are not tracked as dependencies here.
                } else {
                    other.put(key, value);
                }
            }
            this.dependencies = Collections.unmodifiableMap(deduped);
            this.llRanges = Collections.unmodifiableList(ll);
            this.gameRanges = Collections.unmodifiableList(game);
            this.otherDependencies = Collections.unmodifiableMap(other);
            this.modpack = modpack;
            // Platforms are copied into an insertion-ordered set, so duplicates collapse and the
            // first-seen order is kept.
            this.platforms = Collections.unmodifiableSet(new LinkedHashSet<>(platforms));
        }

        /** The build targets the index lists, empty when the document declares none. */
        public Set<String> platforms() {
            return platforms;
        }

        /** How this file runs for {@code platform}, over what the index names. */
        public Availability availability(String platform) {
            // Empty platforms give UNKNOWN, as described in Availability.of.
            return Availability.of(platforms(), platform);
        }

        @Override public String toString() {
            StringBuilder sb = new StringBuilder("PackageFile{").append(version);
            sb.append(", ll=").append(llRanges);
            if (!gameRanges.isEmpty()) sb.append(", game=").append(gameRanges);
            if (catalogGames != null) sb.append(", games=").append(catalogGames);
            return sb.append(", deps=").append(otherDependencies)
                    .append(", platforms=").append(platforms()).append('}').toString();
        }
    }

    /** A catalogue detail document as deserialised from its JSON form. */
    public static final class Detail {
        public String id;
        public String name;
        public String description;
        public String catalogDescription;
        public String owner;
        public String repository;
        public String logo;
        public List<String> tags;
        public String license;
        public String created;
        public String updated;
        /**
         * Primitive counters, so they read as 0 when the document omits them.
         */
        public double stars;
        public double downloads;
        /** Download rank in [0,1], absent when the document carries none. */
        public Double catalogPercentile;
        /** Stored popularity score, absent when the document carries none. */
        public Long catalogHeat;
        /**
         * Whether the package is a modpack; absent when the document does not say, in
         * which case {@link Catalog.Index#latestModpack} decides.
         */
        public Boolean catalogModpack;
        /** {@code games.client} — the Minecraft builds the package lists. */
        public Games games;
        /**
         * Read only when Games.client returns null for games.
         */
        public List<String> gameVersions;
        public List<Version> versions;
        public Latest latest;
        public Map<String, Ref> dependencies;
        public List<Readme> readmes;

        /** Returns {@code list}, or an empty list when the document omitted it. */
        public static <T> List<T> list(List<T> list) {
            // Readers of optional lists go through this so that omitted lists behave as empty.
            return list == null ? Collections.<T>emptyList() : list;
        }

        /**
         * Parses one detail document from its wire form.
         *
         * @throws IllegalArgumentException when {@code json} is not a catalogue detail document.
         */
        public static Detail parse(String json) {
            try {
                // The result may be null, which the next line handles.
                Detail detail = (Detail) Catalog.GSON.fromJson(json, Detail.class);
                // A null result becomes an empty Detail, and id defaults to "", so callers never
                // see a null id; the other reference fields can still be null.
                if (detail == null) detail = new Detail();
                if (detail.id == null) detail.id = "";
                return detail.normalize();
            } catch (RuntimeException e) {
                // Any runtime failure, including one from normalize, is rethrown as
                // IllegalArgumentException with the cause kept.
                throw new IllegalArgumentException("invalid catalogue document: " + e.getMessage(), e);
            }
        }

        /** Folds each version's variants into the current layout. */
        public Detail normalize() {
            // Null entries are skipped. Each version's format goes along with its variants so fold
            // can read them in the right layout.
            for (Version version : list(versions)) {
                if (version == null) continue;
                version.variants = LegacyVariants.fold(version.format, version.variants);
            }
            return this;
        }

        /** One version block of a {@link Detail}: its variants and Minecraft builds. */
        public static final class Version {
            public String version;
            public Integer format;
            public Games games;
            public Map<String, List<Entry>> variants;
        }

        /** A readme the document carries. */
        public static final class Readme {
            public String file;
            public String lang;
            public String text;
        }

        /** A remote reference carried by detail documents. */
        public static final class Ref {
            public String id;
            public String url;
        }

        public static final class Latest {
            public String version;
        }

        /** Minecraft builds one detail document lists under {@code games.client} / {@code games.server}. */
        public static final class Games {
            public List<String> client;
            public List<String> server;

            /**
             * The client builds of a present block, trimmed and deduplicated, or null when
             * the document makes no client claim: no block, no {@code client} key, or a key
             * that lists no build.
             */
            public static List<String> client(Games games) {
                // Returns null rather than an empty list when there is no claim, so callers can
                // tell "not stated" from a real list.
                if (games == null || games.client == null) return null;
                List<String> out = new ArrayList<>();
                for (String version : games.client) {
                    String v = PackageService.trim(version);
                    if (!v.isEmpty() && !out.contains(v)) out.add(v);
                }
                // A list holding only blanks also counts as no claim.
                return out.isEmpty() ? null : Collections.unmodifiableList(out);
            }
        }

        /**
         * A pack entry of one version block: {@code side} names what it runs on,
         * {@code platform} its build target.
         */
        public static final class Entry {
            public String side;
            public String platform;
            public Map<String, String> deps;
        }
    }

    /**
     * The domain model the UI works with: one catalogue entry plus its variants.
     */
    public static final class Pkg {
        public final String identifier;
        public final String name, description, fullDescription, author;
        public final List<String> tags;
        public final String avatarUrl, projectUrl;
        public final String license, licenseFamily;
        public final double stars;
        /** The download count, rounded and never negative. */
        public final long downloads;
        /**
         * {@linkplain CatalogModels.Detail#catalogPercentile} — exactly 1 wherever it
         * is unknown.
         */
        public final double percentile;
        /**
         * {@linkplain CatalogModels.Detail#catalogHeat} — the stored score, or -1 when
         * the document carries none.
         */
        public final long heat;
        public final String updated;
        /** {@link #updated} as epoch milliseconds. */
        public final long updatedMs;
        /** {@code created} as epoch milliseconds. */
        public final long createdMs;
        /** Minecraft builds from {@code games.client}, else the document's {@code gameVersions}. */
        public final List<String> gameVersions;

        public final Map<String, String> deps;

        /** Versions of {@link #preferredVariant}. */
        public final List<String> versions;
        /** LeviLamina ranges of {@link #preferredVariant}. */
        public final List<String> llRanges;
        public final String preferredVariant;
        /** All variants of the package. */
        public final List<Variant> variants;
        /** Built files of {@link #preferredVariant}. */
        public final List<PackageFile> files;
        /** Whether the index declared this package a modpack. */
        public final boolean modpack;

        /** Builds the package from one detail document and its already-built variants. */
        public Pkg(Detail figures, String identifier, String name, String description, String author,
            String license, Map<String, String> deps,
            Variant preferred, List<Variant> variants) {
            this.identifier = identifier;
            this.name = name;
            this.description = description;
            // A blank document description falls back to the short description given to the
            // constructor.
            String full = PackageService.trim(figures.description);
            this.fullDescription = full.isEmpty() ? description : full;
            this.author = author;
            this.tags = Collections.unmodifiableList(new ArrayList<>(Detail.list(figures.tags)));
            this.avatarUrl = Catalog.Index.normalizeHttpUrl(figures.logo);
            String repo = Catalog.Index.normalizeHttpUrl(figures.repository);
            // When the repository URL is blank after normalising, a project URL is inferred from
            // the identifier.
            this.projectUrl = repo.isEmpty() ? Catalog.Index.inferProjectUrl(identifier) : repo;
            this.license = license;
            this.licenseFamily = CatalogFacets.licenseFamily(license);
            this.stars = figures.stars;
            // The raw double is rounded and clamped at zero: 12.6 gives 13, -3 gives 0, and NaN
            // rounds to 0.
            this.downloads = Math.max(0L, Math.round(figures.downloads));
            // A missing percentile becomes 1.0 and a missing heat becomes -1, so "absent" stays
            // distinct from a real zero.
            this.percentile = figures.catalogPercentile != null ? figures.catalogPercentile : 1D;
            this.heat = figures.catalogHeat != null ? figures.catalogHeat : -1L;
            this.updated = PackageService.trim(figures.updated);
            this.updatedMs = Catalog.Search.updatedTime(this.updated);
            this.createdMs = Catalog.Search.updatedTime(figures.created);
            List<String> clientGames = Detail.Games.client(figures.games);
            // A present client list wins even when gameVersions is also set; the fallback list is
            // copied and made read-only.
            this.gameVersions = clientGames == null
                    ? Collections.unmodifiableList(new ArrayList<>(Detail.list(figures.gameVersions)))
                    : clientGames;
            // Collections.unmodifiableMap wraps the caller's map without copying it, so the caller
            // must not change that map afterwards.
            this.deps = Collections.unmodifiableMap(deps);
            // versions, llRanges and files are shared with the preferred variant, which must be
            // non-null but need not appear in variants.
            this.versions = preferred.versions;
            this.llRanges = preferred.llRanges;
            this.preferredVariant = preferred.key;
            this.variants = Collections.unmodifiableList(new ArrayList<>(variants));
            this.files = preferred.files;
            // Documents may omit catalogModpack; then the latest build decides.
            this.modpack = figures.catalogModpack != null
                    ? figures.catalogModpack
                    : Catalog.Index.latestModpack(figures);
        }

        /**
         * Whether the package supports a client of one of {@code games}. Files with
         * platform-specific game ranges and no LeviLamina range are checked directly;
         * otherwise the package's listed game versions decide, and an empty list
         * matches everything.
         */
        public boolean matchesGames(Collection<String> games) {
            for (Variant variant : variants) for (PackageFile file : variant.files) {
                // Only files whose game ranges are platform-specific and that carry no LeviLamina
                // range are checked here.
                if (!file.platformSpecificGames || !file.llRanges.isEmpty()) continue;
                // A file with no game range but other dependencies says nothing about clients.
                if (file.gameRanges.isEmpty() && !file.otherDependencies.isEmpty()) continue;
                // One file that runs on any requested game is enough.
                for (String game : games) if (Versions.runsOn(file, game)) return true;
            }
            // An empty games collection never matches a file and is disjoint from any list, so it
            // is accepted only when gameVersions is empty.
            return gameVersions.isEmpty() || !Collections.disjoint(games, gameVersions);
        }

        /**
         * How this package runs on {@code platform}: the best over its variants,
         * {@link Availability#UNKNOWN} when it has none.
         */
        public Availability availability(String platform) {
            Availability best = null;
            // The best result over all variants wins; with no variants, best stays null and
            // becomes UNKNOWN.
            for (Variant variant : variants) best = Availability.best(best, variant.availability(platform));
            return best == null ? Availability.UNKNOWN : best;
        }

        /** The variant called {@code key} after trimming, or null when none is. */
        public Variant findVariant(String key) {
            String wanted = PackageService.trim(key);
            // The wanted key is trimmed, but variant keys are compared as stored; the first equal
            // key wins.
            for (Variant v : variants) if (v.key.equals(wanted)) return v;
            return null;
        }

        /** The variant detail shows first — the preferred one, else the first. */
        public Variant defaultVariant() {
            Variant preferred = findVariant(preferredVariant);
            if (preferred != null) return preferred;
            // Returns null when the package has no variants.
            return variants.isEmpty() ? null : variants.get(0);
        }

        /**
         * author must be non-null; it is trimmed before being appended.
         */
        public String ownerUrl() { return "https://github.com/" + author.trim(); }
        @Override public String toString() { return "Pkg{" + identifier + "}"; }
    }
}
