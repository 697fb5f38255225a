/*
 * Looks up which LeviLamina versions a game version supports and passes installs and uninstalls to
 * PackageService. DbClient fetches a JSON map of game version to loader versions from a primary
 * source and mirrors. Db.normalize turns that map into an immutable, sorted Db, and load keeps the
 * Result in memory, with a two-minute cooldown after a failed refresh. The outer static methods
 * read that map, match the game version by exact key or by segment-wise equality, then sort and
 * pick a loader version before calling installPackage. Version ordering comes from
 * CatalogModels.Versions and LeviLamina's comparators, and Db adds numeric segment matching on top.
 */
package org.zenlavel.launcher.core.packages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.core.packages.engine.Listener;
import org.zenlavel.launcher.core.packages.engine.SemVer;
import org.zenlavel.launcher.core.versions.GameVersion;

/**
 * LeviLamina runtime package version database and installation helpers.
 */
public final class LeviLamina {

    /**
     * Constructs the LeviLamina utility facade.
     */
    private LeviLamina() {
    }

    /**
     * Compares two LeviLamina versions in descending order.
     *
     * @param a first version
     * @param b second version
     * @return descending comparison result
     */
    public static int compareVersionsDesc(String a, String b) {
        // Reverses the order by negating the ascending comparison, so a list sorted with it starts
        // with the version CatalogModels.Versions ranks highest.
        return negatedVersionCompare(a, b);
    }

    /**
     * Resolves one requested LeviLamina version against supported versions.
     *
     * @param version requested version
     * @param supportedVersions supported versions for the selected game
     * @return trimmed matching supported version, or {@code null} when unsupported
     */
    public static String findRequestedVersion(String version, List<String> supportedVersions) {
        // Null becomes empty text, so a missing request ends in the null return below instead of
        // throwing.
        String requested = version == null ? "" : version.trim();
        if (requested.isEmpty() || supportedVersions == null) {
            return null;
        }
        for (String item : supportedVersions) {
            // Both sides are trimmed and case is ignored, so " V1.2.0 " matches a supported
            // "v1.2.0". The first such entry in list order wins.
            if (item.trim().equalsIgnoreCase(requested)) {
                // Returns the supported spelling rather than the caller's, so the value passed on
                // matches the database entry.
                return item.trim();
            }
        }
        return null;
    }

    /**
     * Installs a supported LeviLamina peer package.
     *
     * @param cancel cancellation signal
     * @param listener progress listener
     * @param gameVersion target game version
     * @param levilaminaVersion requested LeviLamina version, or empty for latest
     * @return package service result or failure code
     */
    public static String install(Cancel cancel, Listener listener, GameVersion gameVersion, String levilaminaVersion) {
        // A null GameVersion or a null version code gives an empty code, which
        // resolveSupportedVersions treats as unsupported.
        String gameCode = gameVersion == null || gameVersion.versionCode == null ? "" : gameVersion.versionCode.trim();
        List<String> supported;
        try {
            // The database is loaded before the format check, so a fetch failure or a cancellation
            // is reported ahead of ERR_INVALID_VERSION_FORMAT.
            supported = supportedVersions(cancel, gameCode);
        } catch (PackageService.Failure e) {
            // Cancellation keeps its own code so callers can tell it apart. Every other load
            // failure becomes ERR_FETCH_LL_DB.
            return e.code.equals("ERR_PKG_TASK_CANCELLED") ? e.code : "ERR_FETCH_LL_DB";
        }
        // Needs at least three dotted parts: "1.21.50" passes, and "1.21" splits into two and is
        // rejected. The -1 limit keeps trailing empty parts, so "1.21." still counts as three.
        if (gameCode.split("\\.", -1).length < 3) {
            return "ERR_INVALID_VERSION_FORMAT";
        }
        if (supported.isEmpty()) {
            return "ERR_LL_NOT_SUPPORTED";
        }
        String requested = levilaminaVersion == null ? "" : levilaminaVersion.trim();
        // An empty request takes the first entry of the sorted list. Otherwise the request must
        // match a supported entry exactly, apart from case and surrounding spaces.
        String picked = requested.isEmpty() ? pickPreferredVersion(supported) : findRequestedVersion(requested, supported);
        if (picked == null) {
            return "ERR_LL_VERSION_UNSUPPORTED";
        }
        // Only a version taken from the supported list reaches the package service, together with
        // the package id and the original GameVersion.
        return PackageService.get().installPackage(cancel, listener, gameVersion, "github.com/LiteLDev/LeviLamina", picked);
    }

    /**
     * Compares two version strings in reverse order.
     *
     * @param a first version
     * @param b second version
     * @return negated result of the semantic version comparison
     */
    private static int negatedVersionCompare(String a, String b) {
        // Negation turns the ascending order of CatalogModels.Versions.compare into descending
        // order.
        return -CatalogModels.Versions.compare(a, b);
    }

    /**
     * Selects the preferred version from an already supported list.
     *
     * @param versions supported versions
     * @return preferred version, or an empty string when none are available
     */
    public static String pickPreferredVersion(List<String> versions) {
        // sortVersions copies and cleans the list, so the caller's list is never reordered. Index
        // 0 is then the first version in the order documented on sortVersions.
        List<String> sorted = sortVersions(versions);
        // An empty or null input gives "" rather than null. install never reaches this case,
        // because it rejects an empty supported list first.
        return sorted.isEmpty() ? "" : sorted.get(0);
    }

    /**
     * Resolves supported versions for one game version from a raw map.
     *
     * @param raw version database map keyed by game version
     * @param gameVersion requested game version
     * @return supported LeviLamina versions, or {@code null} when the game is unsupported
     */
    public static List<String> resolveSupportedVersions(Map<String, List<String>> raw, String gameVersion) {
        // A null or blank game version and a null map all end in null, which sortVersions later
        // turns into an empty list.
        String code = gameVersion == null ? "" : gameVersion.trim();
        if (code.isEmpty() || raw == null) {
            return null;
        }
        // The exact key is tried first. An empty list under that key is ignored, so a later
        // equivalent key can still supply versions.
        List<String> exact = raw.get(code);
        if (exact != null && !exact.isEmpty()) {
            return exact;
        }
        // The fallback scans in map iteration order and compares segment by segment. A request of
        // "1.21.050" matches the key "1.21.50" because 050 and 50 parse to the same number.
        for (Map.Entry<String, List<String>> entry : raw.entrySet()) {
            if (Db.versionEqual(entry.getKey(), code)
                    && entry.getValue() != null
                    && !entry.getValue().isEmpty()) {
                // The list stored in the map is returned as it is; sortVersions copies it before
                // sorting.
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Sorts LeviLamina versions from newest to oldest.
     *
     * @param versions versions to sort
     * @return a new sorted list without duplicates
     */
    public static List<String> sortVersions(List<String> versions) {
        // A fresh list is always built, so the result never shares storage with the input or with
        // the database's lists.
        ArrayList<String> values = new ArrayList<>();
        if (versions != null) {
            for (String value : versions) {
                // Entries are trimmed, and null or blank ones are dropped. Duplicates are found
                // after trimming and case-sensitively, so " 1.0" and "1.0" collapse into one while
                // "V1" and "v1" both stay.
                String version = value == null ? "" : value.trim();
                if (!version.isEmpty() && !values.contains(version)) {
                    values.add(version);
                }
            }
        }
        // Sorting runs after de-duplication, so the comparator sees each distinct text only once.
        values.sort(LeviLamina::compareVersionsDesc);
        return values;
    }

    /**
     * Loads supported LeviLamina versions for a game version.
     *
     * @param cancel cancellation signal
     * @param gameVersion target game version
     * @return sorted supported LeviLamina versions
     * @throws PackageService.Failure when cancelled or database fetch fails
     */
    public static List<String> supportedVersions(Cancel cancel, String gameVersion) throws PackageService.Failure {
        // Every call goes through DbClient.load without forcing. It is served from memory when a
        // fresh result exists and may wait on the network otherwise. An unsupported game gives an
        // empty list, not null.
        return sortVersions(resolveSupportedVersions(DbClient.get().load(cancel, false).db.asMap(), gameVersion));
    }

    /**
     * Uninstalls the LeviLamina package for one game.
     *
     * @param cancel cancellation signal
     * @param listener progress listener
     * @param gameVersion target game version
     * @return package service result code
     */
    public static String uninstall(Cancel cancel, Listener listener, GameVersion gameVersion) {
        // Uninstalling needs no version lookup, so the version database is not loaded here.
        return PackageService.get().uninstallById(cancel, listener, gameVersion, "github.com/LiteLDev/LeviLamina", "github.com/LiteLDev/LeviLamina");
    }

    /**
     * LeviLamina version database model and normalization helpers.
     */
    public static final class Db {
        /**
         * Action name for a fresh LeviLamina installation.
         */
        public static final String ACTION_INSTALL = "install";

        /**
         * Action name for upgrading the installed LeviLamina version.
         */
        public static final String ACTION_UPGRADE = "upgrade";

        /**
         * Action name for downgrading the installed LeviLamina version.
         */
        public static final String ACTION_DOWNGRADE = "downgrade";

        /**
         * Action name for reinstalling the same LeviLamina version.
         */
        public static final String ACTION_REINSTALL = "reinstall";

        /**
         * Action name for switching to a different, non-comparable LeviLamina version.
         */
        public static final String ACTION_CHANGE = "change";

        /**
         * Empty immutable version database.
         */
        private static final Db EMPTY = new Db(new TreeMap<>());

        /**
         * Supported LeviLamina versions keyed by game version.
         */
        private final Map<String, List<String>> games;

        /**
         * Constructs an immutable database from a normalized map.
         *
         * @param games normalized supported-version map
         */
        private Db(Map<String, List<String>> games) {
            // The map is wrapped read-only here, and normalize also wraps each list, so a Db
            // cannot be changed through asMap.
            this.games = Collections.unmodifiableMap(games);
        }

        /**
         * Compares two version strings in descending version order.
         *
         * @param a first version
         * @param b second version
         * @return descending comparison result
         */
        public static int compareVersionsDescending(String a, String b) {
            return descendingVersionOrder(a, b);
        }

        /**
         * Parses a decimal integer without accepting invalid numeric forms.
         *
         * @param value text to parse
         * @return parsed value, or {@code null} when the text is not a supported integer
         */
        private static Long atoi(String value) {
            // Empty text is rejected first, which also keeps the empty segments of "1..2" out of
            // numeric comparison.
            if (value.isEmpty()) {
                return null;
            }
            // Every character must be a digit, except one leading sign that has more characters
            // after it. So "-5" and "+7" pass, while "+" alone and "1-2" fail.
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                boolean sign = (c == '+' || c == '-') && i == 0 && value.length() > 1;
                if (!sign && (c < '0' || c > '9')) {
                    return null;
                }
            }
            // Text made only of digits can still overflow a long, such as a 20-digit segment.
            // parseLong then throws, and the segment is treated as non-numeric.
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        /**
         * Compares game versions in descending order.
         *
         * @param a first game version
         * @param b second game version
         * @return descending comparison result
         */
        public static int compareGameVersions(String a, String b) {
            return gameVersionOrder(a, b);
        }

        /**
         * Compares two LeviLamina versions.
         *
         * @param a first version
         * @param b second version
         * @return semantic comparison result
         */
        public static int compareLoaderVersions(String a, String b) {
            return CatalogModels.Versions.compare(a, b);
        }

        /**
         * Returns the shared empty database instance.
         *
         * @return empty database
         */
        public static Db empty() {
            // One instance serves every caller because its map cannot be modified.
            return EMPTY;
        }

        /**
         * Finds a requested LeviLamina version by exact or normalized match.
         *
         * @param versions supported LeviLamina versions
         * @param requested requested version
         * @return exact supported version text, or {@code null}
         */
        public static String findLoaderVersion(List<String> versions, String requested) {
            // The request is normalized once. A candidate is accepted when its trimmed text equals
            // the normalized request, or when its own normalized form does, ignoring case either
            // way.
            String wanted = CatalogModels.Versions.normalizeSemverInput(requested);
            if (wanted.isEmpty() || versions == null) {
                return null;
            }
            for (String item : versions) {
                String value = PackageService.trim(item);
                if (value.equalsIgnoreCase(wanted) || CatalogModels.Versions.normalizeSemverInput(value).equalsIgnoreCase(wanted)) {
                    // Returns the database's own text, not the normalized request.
                    return value;
                }
            }
            return null;
        }

        /**
         * Checks whether a game version matches a version prefix.
         *
         * @param version version to test
         * @param prefix dotted prefix
         * @return true when every prefix segment matches
         */
        public static boolean hasVersionPrefix(String version, String prefix) {
            // Splitting keeps empty parts, so "" becomes one empty segment; the trim check below
            // is what rejects a blank prefix.
            String[] left = segments(version);
            String[] right = segments(prefix);
            if (PackageService.trim(prefix).isEmpty() || right.length > left.length) {
                return false;
            }
            for (int i = 0; i < right.length; i++) {
                if (!segmentEqual(left[i], right[i])) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Compares game versions using semantic priority and reverse text fallback.
         *
         * @param a first game version
         * @param b second game version
         * @return descending comparison result
         */
        private static int gameVersionOrder(String a, String b) {
            // CatalogModels.Versions.compareVersions decides first. Only when it finds two strings
            // equal does reversed String order break the tie, so distinct keys still get a fixed
            // order.
            int loader = CatalogModels.Versions.compareVersions(a, b);
            return loader != 0 ? -loader : -a.compareTo(b);
        }

        /**
         * Compares two versions in descending order.
         *
         * @param a first version
         * @param b second version
         * @return descending comparison result
         */
        private static int descendingVersionOrder(String a, String b) {
            return -CatalogModels.Versions.compare(a, b);
        }

        /**
         * Determines the install action between two LeviLamina versions.
         *
         * @param installed installed version
         * @param target target version
         * @return action constant
         */
        public static String loaderAction(String installed, String target) {
            // With no installed version the action is always a fresh install, whatever the target.
            if (PackageService.trim(installed).isEmpty()) {
                return ACTION_INSTALL;
            }
            SemVer current = CatalogModels.Versions.parseSemver(installed);
            SemVer wanted = CatalogModels.Versions.parseSemver(target);
            // If either side does not parse as a SemVer, only equality can be tested. The same
            // normalized text, ignoring case, is a reinstall, and anything else is a change.
            if (current == null || wanted == null) {
                return CatalogModels.Versions.normalizeSemverInput(installed)
                        .equalsIgnoreCase(CatalogModels.Versions.normalizeSemverInput(target)) ? ACTION_REINSTALL : ACTION_CHANGE;
            }
            // Example: installed 1.2.0 and target 1.3.0 compare above zero, giving upgrade. Target
            // 1.1.0 gives downgrade, and equal versions give reinstall.
            int result = wanted.compareTo(current);
            return result > 0 ? ACTION_UPGRADE : result < 0 ? ACTION_DOWNGRADE : ACTION_REINSTALL;
        }

        /**
         * Returns the newest LeviLamina version from an already sorted list.
         *
         * @param versions sorted versions
         * @return newest version, or an empty string when absent
         */
        public static String loaderLatest(List<String> versions) {
            // Takes index 0 without sorting, so callers must pass a list already ordered newest
            // first, such as the lists stored by normalize.
            return versions == null || versions.isEmpty() ? "" : versions.get(0);
        }

        /**
         * Returns the newest stable LeviLamina version from a sorted list.
         *
         * @param versions sorted versions
         * @return newest stable version, or an empty string when absent
         */
        public static String loaderLatestStable(List<String> versions) {
            if (versions != null) {
                for (String item : versions) {
                    // The first entry not flagged as prerelease wins. In a newest-first list that
                    // is the newest stable version, even when prereleases sit above it. A list of
                    // only prereleases gives "".
                    if (!CatalogModels.Versions.isPrerelease(item)) {
                        return item;
                    }
                }
            }
            return "";
        }

        /**
         * Normalizes a raw database map into a sorted immutable database.
         *
         * @param raw raw database map
         * @return normalized database
         */
        public static Db normalize(Map<String, List<String>> raw) {
            // TreeMap keeps game keys in natural String order; gameVersions applies the version
            // order separately.
            TreeMap<String, List<String>> values = new TreeMap<>();
            if (raw == null) {
                return new Db(values);
            }
            for (Map.Entry<String, List<String>> entry : raw.entrySet()) {
                // Keys are normalized, so two raw keys that normalize to the same text end up in
                // one entry, and the later one in iteration order replaces the earlier. Keys that
                // normalize to empty are skipped.
                String game = CatalogModels.Versions.normalizeSemverInput(entry.getKey());
                if (game.isEmpty()) {
                    continue;
                }
                HashSet<String> seen = new HashSet<>();
                ArrayList<String> loader = new ArrayList<>();
                if (entry.getValue() != null) {
                    for (String item : entry.getValue()) {
                        String trimmed = PackageService.trim(item);
                        // seen.add returns false for repeats, so the first occurrence of each
                        // trimmed version is kept and blanks are dropped.
                        if (!trimmed.isEmpty() && seen.add(trimmed)) {
                            loader.add(trimmed);
                        }
                    }
                }
                // Games left with no versions are left out, so versions and supports treat them
                // the same as unknown games.
                if (!loader.isEmpty()) {
                    loader.sort(Db::compareVersionsDescending);
                    // Each list is stored read-only, so the database stays immutable after
                    // construction.
                    values.put(game, Collections.unmodifiableList(loader));
                }
            }
            return new Db(values);
        }

        /**
         * Parses raw LeviLamina database JSON.
         *
         * @param json raw database JSON
         * @return raw version map
         * @throws IllegalArgumentException when JSON is invalid
         */
        public static Map<String, List<String>> parseRaw(String json) {
            try {
                // Any runtime error raised while reading the JSON surfaces below as an
                // IllegalArgumentException, with the original error as its cause.
                Doc doc = (Doc) Catalog.GSON.fromJson(json, Doc.class);
                // LinkedHashMap keeps the document's key order. normalize therefore sees entries
                // in that order, and when two keys normalize alike, the later one in the document
                // wins.
                Map<String, List<String>> values = new LinkedHashMap<>();
                if (doc != null && doc.versions != null) {
                    for (Map.Entry<String, List<String>> entry : doc.versions.entrySet()) {
                        // Null version lists become empty lists, so later code can loop over
                        // values without null checks; normalize then drops those games.
                        values.put(entry.getKey(), entry.getValue() == null ? new ArrayList<>() : entry.getValue());
                    }
                }
                return values;
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("invalid version database: " + e.getMessage(), e);
            }
        }

        /**
         * Compares two version segments numerically or textually.
         *
         * @param left first segment
         * @param right second segment
         * @return true when segments represent the same stored value
         */
        private static boolean segmentEqual(String left, String right) {
            // Both segments must parse as integers for a numeric comparison, so "07" equals "7".
            // Otherwise the text is compared ignoring case: "7" and "07a" differ, while "beta"
            // matches "BETA".
            Long numericLeft = atoi(left);
            Long numericRight = atoi(right);
            return numericLeft != null && numericRight != null ? numericLeft.longValue() == numericRight.longValue() : left.equalsIgnoreCase(right);
        }

        /**
         * Splits a version into dotted segments.
         *
         * @param version version text
         * @return version segments
         */
        private static String[] segments(String version) {
            // The -1 limit keeps trailing empty segments, so "1.2." has three segments and is not
            // equal to "1.2".
            return PackageService.trim(version).split("\\.", -1);
        }

        /**
         * Checks whether two versions have equal segment counts and values.
         *
         * @param left first version
         * @param right second version
         * @return true when both versions are equal
         */
        public static boolean versionEqual(String left, String right) {
            String[] leftParts = segments(left);
            String[] rightParts = segments(right);
            // Unlike hasVersionPrefix, the segment counts must match, so "1.21" is not equal to
            // "1.21.0".
            if (leftParts.length != rightParts.length) {
                return false;
            }
            for (int i = 0; i < leftParts.length; i++) {
                if (!segmentEqual(leftParts[i], rightParts[i])) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns the unmodifiable map of supported versions.
         *
         * @return unmodifiable game-version map
         */
        public Map<String, List<String>> asMap() {
            // Returns the wrapped read-only map itself, not a copy.
            return games;
        }

        /**
         * Compares databases by their supported-version maps.
         *
         * @param value object to compare
         * @return true when {@code value} is a database with equal content
         */
        @Override
        public boolean equals(Object value) {
            // Equality depends only on content, so two databases built from the same data compare
            // equal; hashCode uses the same map so the two stay consistent.
            return value instanceof Db && ((Db) value).games.equals(games);
        }

        /**
         * Returns supported game versions sorted with the game-version comparator.
         *
         * @return sorted game versions
         */
        public List<String> gameVersions() {
            // A new list is built on every call, so callers may change it, and resolveGame sorts
            // again each time.
            ArrayList<String> values = new ArrayList<>(games.keySet());
            values.sort(Db::compareGameVersions);
            return values;
        }

        /**
         * Returns the hash code from the supported-version map.
         *
         * @return hash code
         */
        @Override
        public int hashCode() {
            return games.hashCode();
        }

        /**
         * Checks whether the database has no supported game versions.
         *
         * @return true when empty
         */
        public boolean isEmpty() {
            return games.isEmpty();
        }

        /**
         * Resolves a requested game version against supported versions.
         *
         * @param requested requested game version or {@code latest}
         * @return matched game version, or {@code null}
         */
        public String resolveGame(String requested) {
            // The request is normalized the same way normalize treated the keys, so a direct
            // containsKey hit is possible.
            String wanted = CatalogModels.Versions.normalizeSemverInput(requested);
            List<String> values = gameVersions();
            // "latest" picks the first game in gameVersions order; an empty database gives null.
            if (wanted.equalsIgnoreCase("latest")) {
                return values.isEmpty() ? null : values.get(0);
            }
            if (games.containsKey(wanted)) {
                return wanted;
            }
            // Next comes segment-wise equality, so "1.21.050" finds the key "1.21.50".
            for (String item : values) {
                if (versionEqual(item, wanted)) {
                    return item;
                }
            }
            // The last resort is a prefix match in gameVersions order. "1.21" resolves to the
            // first key that begins with 1.21 under the game comparator.
            for (String item : values) {
                if (hasVersionPrefix(item, wanted)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Returns the number of supported game versions.
         *
         * @return mapped game count
         */
        public int size() {
            return games.size();
        }

        /**
         * Checks whether a game version has supported LeviLamina versions.
         *
         * @param gameVersion game version to test
         * @return true when supported versions exist
         */
        public boolean supports(String gameVersion) {
            // versions never returns null, so this is a plain emptiness test.
            return !versions(gameVersion).isEmpty();
        }

        /**
         * Returns supported LeviLamina versions for a game version.
         *
         * @param gameVersion game version
         * @return unmodifiable supported-version list or empty list
         */
        public List<String> versions(String gameVersion) {
            // The lookup normalizes the game version as normalize did with the keys, but unlike
            // resolveGame it does no segment or prefix matching.
            List<String> values = games.get(CatalogModels.Versions.normalizeSemverInput(gameVersion));
            return values == null ? Collections.emptyList() : values;
        }

        /**
         * JSON document shape for LeviLamina version data.
         */
        public static final class Doc {
            /**
             * Supported LeviLamina versions keyed by game version.
             */
            Map<String, List<String>> versions;

            /**
             * Prevents instantiation outside Gson.
             */
            private Doc() {
            }
        }
    }

    /**
     * Fetches and caches LeviLamina version database data.
     */
    public static final class DbClient {
        /**
         * Primary raw database URL.
         */
        static final String RAW_URL = "https://raw.githubusercontent.com/LiteLDev/levilamina-client-version-db/refs/heads/main/v2/version-db.json";

        /**
         * Mirror database URLs used before the primary URL when mirrors are enabled.
         */
        static final List<String> MIRROR_URLS = Collections.unmodifiableList(Arrays.asList(
                "https://gh-proxy.org/https://github.com/LiteLDev/levilamina-client-version-db/raw/refs/heads/main/v2/version-db.json",
                "https://gh.bibk.top/https://github.com/LiteLDev/levilamina-client-version-db/raw/refs/heads/main/v2/version-db.json"
        ));

        /**
         * Timeout applied to each database HTTP request.
         */
        public static final long REQUEST_TIMEOUT_MS = 10_000L;

        /**
         * Cooldown before retrying after a failed refresh.
         */
        static final long RETRY_AFTER_MS = TimeUnit.MINUTES.toMillis(2);

        /**
         * Singleton database client.
         */
        private static final DbClient INSTANCE = new DbClient();

        /**
         * Timestamp of the most recent failed refresh.
         */
        private long lastFailureAt;

        /**
         * Most recent refresh failure.
         */
        private PackageService.Failure lastFailure;

        /**
         * In-memory cached result.
         */
        private volatile Result memory;

        /**
         * Lets only one thread refresh at a time. It also guards lastFailure and lastFailureAt,
         * which load reads and writes only while holding it.
         */
        private final ReentrantLock lock = new ReentrantLock();

        /**
         * Takes the lock in 100 ms waits and checks cancellation before each one, so a cancelled
         * task stops waiting within about one wait. The caller then holds the lock and must
         * release it.
         */
        private void acquire(Cancel cancel) throws PackageService.Failure {
            while (true) {
                PackageService.check(cancel);
                try {
                    if (lock.tryLock(100, TimeUnit.MILLISECONDS)) {
                        return;
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the interruption is reported as a
                    // cancellation failure.
                    Thread.currentThread().interrupt();
                    throw PackageService.cancelled();
                }
            }
        }

        /**
         * Returns the singleton database client.
         *
         * @return database client
         */
        public static DbClient get() {
            return INSTANCE;
        }

        /**
         * Returns database URLs in the desired preference order.
         *
         * @param mirrorFirst true to prefer mirror URLs
         * @return mutable ordered URL list
         */
        public static List<String> urls(boolean mirrorFirst) {
            // Builds a new list on each call. The order is primary, mirror 1, mirror 2 by default,
            // and mirror 1, mirror 2, primary when mirrors come first.
            ArrayList<String> items = new ArrayList<>();
            if (!mirrorFirst) {
                items.add(RAW_URL);
            }
            items.addAll(MIRROR_URLS);
            if (mirrorFirst) {
                items.add(RAW_URL);
            }
            return items;
        }

        /**
         * Returns the currently cached database result.
         *
         * @return cached result, or {@code null}
         */
        public Result cached() {
            return memory;
        }

        /**
         * Fetches the raw version map from the primary and mirror sources, falling back
         * to any cached HTTP response when every source fails.
         *
         * @param cancel cancellation signal
         * @param forceNetwork true to bypass HTTP freshness cache
         * @return raw version map
         * @throws PackageService.Failure when all sources fail
         */
        public Map<String, List<String>> fetchRaw(Cancel cancel, boolean forceNetwork) throws PackageService.Failure {
            // The mirror setting is read on every fetch, so a change to it applies to the next
            // attempt.
            List<String> urls = urls(PackageService.mirrorEnabled());
            Exception last = null;
            String error = "no source";
            // Makes two passes over all sources. The first pass sends "no-cache" when forced and
            // no directive otherwise. The second accepts only a stored HTTP response of any age,
            // so old cached data is used only after every live attempt has failed. With three
            // sources that is up to six requests, each limited by REQUEST_TIMEOUT_MS.
            String[] caches = new String[] { forceNetwork ? "no-cache" : null, "only-if-cached, max-stale=2147483647" };
            for (String cache : caches) {
                for (String url : urls) {
                    PackageService.check(cancel);
                    try {
                        String text = Catalog.httpGet(cancel, url, cache, REQUEST_TIMEOUT_MS, Catalog::text);
                        if (text != null) {
                            // The first non-null body is parsed and returned. A parse failure
                            // throws IllegalArgumentException, which the catch treats like a
                            // failed request before moving to the next source.
                            return Db.parseRaw(text);
                        }
                        error = "no answer from " + url;
                    } catch (Exception e) {
                        // Only the last error text and exception are kept, so the failure
                        // describes the final attempt.
                        error = PackageService.message(e);
                        last = e;
                    }
                }
            }
            // Checking again before throwing makes a cancellation during the last attempt surface
            // as a cancellation, not as ERR_FETCH_LL_DB.
            PackageService.check(cancel);
            throw new PackageService.Failure("ERR_FETCH_LL_DB",
                    error,
                    last);
        }

        /**
         * Loads the database, refreshing remote data when needed.
         *
         * @param cancel cancellation signal
         * @param forceRefresh true to bypass cache and retry cooldown
         * @return database result
         * @throws PackageService.Failure when no usable database can be loaded
         */
        public Result load(Cancel cancel, boolean forceRefresh) throws PackageService.Failure {
            // Fast path without the lock: the volatile read sees any Result published by another
            // thread, and a fresh one is returned without waiting.
            Result current = memory;
            if (!forceRefresh && current != null && !current.stale) {
                return current;
            }
            acquire(cancel);
            try {
            // Checked again under the lock, because another thread may have finished a refresh
            // while this one waited.
            Result locked = memory;
            if (!forceRefresh && locked != null && !locked.stale) {
                return locked;
            }
            // Within RETRY_AFTER_MS of a failure, unforced calls skip the network. For a failure
            // at time t, a call at t plus 60 s returns the cached result or rethrows, while a call
            // at t plus 150 s fetches again.
            if (!forceRefresh && lastFailure != null && System.currentTimeMillis() - lastFailureAt < RETRY_AFTER_MS) {
                if (locked == null) {
                    throw lastFailure;
                }
                return locked;
            }
            try {
                // forceRefresh is also passed as forceNetwork, so a forced load bypasses both the
                // memory cache and the HTTP freshness cache.
                Result value = new Result(Db.normalize(fetchRaw(cancel, forceRefresh)), System.currentTimeMillis(), false, null);
                memory = value;
                // A success clears the recorded failure, so the cooldown no longer applies.
                lastFailure = null;
                return value;
            } catch (PackageService.Failure e) {
                // Cancellation is rethrown without being recorded, so cancelling neither starts a
                // cooldown nor marks the cache stale.
                if (e.code.equals("ERR_PKG_TASK_CANCELLED")) {
                    throw e;
                }
                lastFailure = e;
                lastFailureAt = System.currentTimeMillis();
                if (locked == null) {
                    throw e;
                }
                // The old database and its original fetch time are kept, flagged stale, with the
                // failure attached. Stale results miss the fast path, so later calls go through
                // the lock and the cooldown check.
                Result value = new Result(locked.db, locked.fetchedAtMs, true, e);
                memory = value;
                return value;
            }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Result returned by LeviLamina database loading.
         */
        public static final class Result {
            /**
             * Normalized LeviLamina database.
             */
            public final Db db;

            /**
             * Timestamp when the database was fetched.
             */
            public final long fetchedAtMs;

            /**
             * True when this result is stale.
             */
            public final boolean stale;

            /**
             * Failure associated with a stale fallback.
             */
            public final PackageService.Failure error;

            /**
             * Constructs a database load result.
             *
             * @param db normalized database
             * @param fetchedAtMs fetch timestamp
             * @param stale stale flag
             * @param error optional stale failure
             */
            public Result(Db db, long fetchedAtMs, boolean stale, PackageService.Failure error) {
                // All fields are final, so a Result never changes after it is published through
                // the volatile field; marking data stale always creates a new Result.
                this.db = db;
                this.fetchedAtMs = fetchedAtMs;
                this.stale = stale;
                this.error = error;
            }
        }
    }
}
