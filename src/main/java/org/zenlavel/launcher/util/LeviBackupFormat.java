/*
 * Defines the instance backup archive: `Writer` decides where each source file goes and records
 * the manifest, `Manifest` reads it back, and static helpers split archive entries and read or
 * write `packages.json`. On export, call `packageModFolder` for each package before the `entryOf`
 * calls, so those mods' config files are recognised. Then call `entryOf` for every source file and
 * `manifest` last, because the manifest lists only the sections and origins that `entryOf`
 * recorded. On import, `portableEntry`, `configEntry` and `platformEntry` split entry paths back
 * into their keys and paths. `origin` recovers a portable target's source folder, but only from a
 * backup made under the same rid.
 */
package org.zenlavel.launcher.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The instance-backup archive format: a portable manifest plus entries laid out as
 *
 * <pre>
 * manifest.json
 *   format, schemaVersion, createdAt
 *   source { app, rid, gameVersion, instanceName }
 *   sections[]                //   "worlds" "packs" "config" "packages" "platform"
 *   platform.&lt;rid&gt; {
 *     instance { ... }
 *     origins  { &lt;portable target&gt; → &lt;source folder key&gt; }
 *   }
 * worlds/&lt;name&gt;/..., packs/&lt;kind&gt;/&lt;pack uuid or name&gt;/...
 * config/mcmod/&lt;mod&gt;/...
 * packages.json { packages:[{id,variant,version}] }
 * platform/&lt;rid&gt;/&lt;root&gt;/&lt;path&gt;           // everything without a portable layout
 * </pre>
 */
public final class LeviBackupFormat {

    /** The current archive format marker (schemaVersion {@link #SCHEMA_VERSION}). */
    public static final String FORMAT = "zenlavel_instance_backup";
    /** The legacy archive format marker. */
    public static final String LEGACY_FORMAT = "levilauncher_instance_backup";
    public static final String APP = "LeviLauncher-Android";
    public static final int SCHEMA_VERSION = 2;

    public static final String MANIFEST = "manifest.json";
    public static final String PACKAGES = "packages.json";
    public static final String SECTION_PACKAGES = "packages";

    public static final String WORLDS = "worlds";
    public static final String PACKS = "packs";
    public static final String CONFIG = "config";
    public static final String PLATFORM = "platform";
    public static final String PROFILE = "profile";
    public static final String SHARED = "shared";
    public static final String RUNTIME_LIBS = "runtime_libs";
    public static final String PACKAGE = "package";

    // <root>/games/com.mojang/<kind>/<folder>/<remainder>, for internal and external storage.
    private static final Pattern GAME_FOLDER = Pattern.compile(
            "((?:internal|external)/games/com\\.mojang)/"
                    + "(minecraftWorlds|behavior_packs|resource_packs|skin_packs)/([^/]+)/(.+)");

    /**
     * Maps each game pack folder name to the short kind used under packs/. `packFolder` does the
     * reverse lookup by scanning this map's entries in insertion order.
     */
    private static final Map<String, String> PACK_KINDS = new LinkedHashMap<>();
    /**
     * Built once in the static block and shared through `gson()` for the manifest and
     * `packages.json`.
     */
    private static final Gson GSON;

    static {
        final GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        builder.setPrettyPrinting();
        GSON = builder.create();
        PACK_KINDS.put("behavior_packs", "behavior");
        PACK_KINDS.put("resource_packs", "resource");
        PACK_KINDS.put("skin_packs", "skin");
    }

    /** Order in which {@link Writer#manifest} lists the present sections. */
    private static final String[] SECTION_ORDER =
            {WORLDS, PACKS, CONFIG, SECTION_PACKAGES, PLATFORM};

    private LeviBackupFormat() {
    }

    // ── per-pack uuid lookup ────────────────────────────────────────────────

    /** Resolves a pack's on-disk folder uuid; null when unknown — the caller falls back to the raw folder name. */
    public interface PackUuids {
        String uuidOf(String root, String packPath);
    }

    // ── export source: map a source-tree path to the portable archive layout ─

    public static final class Writer {
        private final String rid;
        private final PackUuids uuids;
        /**
         * Mod folder names are stored lower-cased, so matching in `entryOf` ignores case.
         */
        private final Set<String> packageModFolders = new LinkedHashSet<>();
        /**
         * Top-level sections that received at least one entry. `manifest` lists them in
         * `SECTION_ORDER`, not in insertion order.
         */
        private final Set<String> sections = new LinkedHashSet<>();
        /** Portable target → source folder key. The first source to claim a target keeps it. */
        private final Map<String, String> origins = new LinkedHashMap<>();
        /**
         * Keyed by the full pack key, so `uuidOf` runs once per pack folder rather than once per
         * file. A fallback folder name is cached as well.
         */
        private final Map<String, String> uuidCache = new HashMap<>();

        public Writer(String rid, PackUuids uuids) {
            this.rid = rid;
            this.uuids = uuids;
        }

        /** The archive entry for a source path, or null when it is not archived. */
        public String entryOf(String root, String sourceRel, boolean archiveConfig,
                              boolean entrySkip) {
            // The profile's .lip folder is never archived.
            if (root.equals(PROFILE)
                    && (sourceRel.equals(".lip") || sourceRel.startsWith(".lip/"))) {
                return null;
            }
            // Config of a package's mod folder goes under config/mcmod/, and only when requested.
            if (root.equals(PROFILE)) {
                // With limit 3, "mods/Foo/sub/a.json" splits into ["mods", "Foo", "sub/a.json"].
                // This check runs before `entrySkip`, so a package's config is still archived when
                // `entrySkip` is set, as long as `archiveConfig` is true.
                final String[] mod = sourceRel.split("/", 3);
                if (mod.length == 3 && mod[0].equals("mods")
                        && packageModFolders.contains(mod[1].toLowerCase(Locale.ROOT))) {
                    if (!archiveConfig) return null;
                    sections.add(CONFIG);
                    return CONFIG + "/mcmod/" + mod[1] + "/" + mod[2];
                }
            }
            // Apart from the package config above, a skipped entry is dropped completely and is
            // not even kept under platform/.
            if (entrySkip) return null;

            // Worlds and packs under the game folders get a portable path.
            if (root.equals(PROFILE) || root.equals(SHARED)) {
                final Matcher match = gameFolderPattern().matcher(sourceRel);
                if (match.matches()) {
                    // For root "shared" and sourceRel
                    // "internal/games/com.mojang/behavior_packs/P/manifest.json", groups 1–4 are
                    // the storage prefix, "behavior_packs", "P" and "manifest.json". This gives
                    // the key "shared/internal/games/com.mojang/behavior_packs/P".
                    final String packKey = root + "/" + match.group(1) + "/"
                            + match.group(2) + "/" + match.group(3);
                    final String target;
                    final boolean world = match.group(2).equals("minecraftWorlds");
                    if (world) {
                        // Worlds are keyed by folder name only. Same-named worlds from profile and
                        // shared therefore collide, and the later one goes to platform/.
                        target = WORLDS + "/" + match.group(3);
                    } else {
                        String folder = uuidCache.get(packKey);
                        if (folder == null) {
                            final String uuid = uuids == null ? null : uuids.uuidOf(root,
                                    match.group(1) + "/" + match.group(2)
                                            + "/" + match.group(3));
                            // The uuid is lower-cased and must be a single safe path segment.
                            // Otherwise the raw pack folder name (group 3) is used.
                            folder = LeviBackupFormat.segmentOrFallback(
                                    uuid != null ? uuid.toLowerCase(Locale.ROOT) : null, match.group(3));
                            uuidCache.put(packKey, folder);
                        }
                        // Gives for example "packs/behavior/<uuid>", with the kind taken from
                        // `PACK_KINDS`.
                        target = PACKS + "/" + LeviBackupFormat.packKinds().get(match.group(2)) + "/" + folder;
                    }
                    final String owner = origins.get(target);
                    // The owner may re-claim its own target, which is how every later file of the
                    // same folder keeps mapping there. The first segment of the target, "worlds"
                    // or "packs", marks that section as present.
                    if (owner == null || owner.equals(packKey)) {
                        origins.put(target, packKey);
                        sections.add(target.substring(0, target.indexOf('/')));
                        return target + "/" + match.group(4);
                    }
                    // Another source already owns this target; fall through to the platform section.
                }
            }

            // Everything else is kept verbatim under this platform's section.
            sections.add(PLATFORM);
            // Keeps the source layout as it is, for example "platform/<rid>/profile/<sourceRel>",
            // so a same-rid restore can put it back unchanged.
            return PLATFORM + "/" + rid + "/" + root + "/" + sourceRel;
        }

        /** Registers a package's mod folder (case-insensitive) whose config is archived under config/mcmod/. */
        public void packageModFolder(String folder) {
            // Must be called before the `entryOf` calls it should affect; a null folder fails
            // here.
            packageModFolders.add(folder.toLowerCase(Locale.ROOT));
        }

        /** @param instance optional instance settings stored in this platform's block */
        public String manifest(long exportedAtMs, String gameVersion, String instanceName,
                               JsonObject instance, boolean packages) {
            // The packages section is listed when the caller says packages exist, even though
            // `entryOf` never produces such an entry.
            if (packages) sections.add(SECTION_PACKAGES);
            final JsonObject root = new JsonObject();
            root.addProperty("format", FORMAT);
            root.addProperty("schemaVersion", SCHEMA_VERSION);
            root.addProperty("createdAt", LeviBackupFormat.rfc3339(exportedAtMs));
            final JsonObject source = new JsonObject();
            source.addProperty("app", APP);
            source.addProperty("rid", rid);
            // Null version or name is written as an empty string, so readers always find a string.
            source.addProperty("gameVersion", gameVersion == null ? "" : gameVersion);
            source.addProperty("instanceName", instanceName == null ? "" : instanceName);
            root.add("source", source);
            final JsonArray sectionArray = new JsonArray();
            for (String section : LeviBackupFormat.sectionOrder()) {
                if (sections.contains(section)) sectionArray.add(section);
            }
            root.add("sections", sectionArray);
            final JsonObject ridEntry = new JsonObject();
            // `origins` sits inside the block keyed by this rid. `Manifest.origin` therefore only
            // trusts it when the importing rid matches.
            if (instance != null) ridEntry.add("instance", instance);
            final JsonObject originsJson = new JsonObject();
            for (Map.Entry<String, String> entry : origins.entrySet()) {
                originsJson.addProperty(entry.getKey(), entry.getValue());
            }
            ridEntry.add("origins", originsJson);
            final JsonObject platform = new JsonObject();
            platform.add(rid, ridEntry);
            root.add(PLATFORM, platform);
            return LeviBackupFormat.gson().toJson(root);
        }
    }

    // ── a parsed manifest ───────────────────────────────────────────────────

    public static final class Manifest {
        public final JsonObject json;

        private Manifest(JsonObject json) {
            this.json = json;
        }

        public static Manifest parse(String text) {
            final JsonElement parsed = JsonParser.parseString(text);
            // A manifest whose root is not a JSON object is rejected with
            // `IllegalArgumentException`.
            if (!(parsed instanceof JsonObject)) {
                throw new IllegalArgumentException("manifest.json is not an object");
            }
            return new Manifest(parsed.getAsJsonObject());
        }

        /** 0 when schemaVersion is missing or not a number. */
        public int schemaVersion() {
            try {
                // Any runtime failure while reading the value ends up as 0.
                return json.get("schemaVersion").getAsInt();
            } catch (RuntimeException notAVersion) {
                return 0;
            }
        }

        public String format() {
            return LeviBackupFormat.jsonString(json, "format");
        }

        /** Written under the legacy format. */
        public boolean isLegacy() {
            return LEGACY_FORMAT.equals(format());
        }

        /** Written under the current format. */
        public boolean isShared() {
            return FORMAT.equals(format());
        }

        public JsonObject source() {
            // A missing or non-object `source` reads as an empty object, so `sourceRid` then gives
            // "".
            return (json.get("source") instanceof JsonObject) ? json.getAsJsonObject("source") : new JsonObject();
        }

        public String sourceRid() {
            return LeviBackupFormat.jsonString(source(), "rid");
        }

        /** This platform's block, or null when the backup came from another rid or carries none. */
        public JsonObject ownPlatform(String rid) {
            // A backup from another rid, or one with no object `platform`, yields null, so callers
            // ignore that platform's data.
            if (!rid.equals(sourceRid()) || !(json.get("platform") instanceof JsonObject)) {
                return null;
            }
            final JsonElement entry = json.getAsJsonObject("platform").get(rid);
            return entry instanceof JsonObject ? entry.getAsJsonObject() : null;
        }

        /** A portable target's source folder key, or null. Only read from the same-rid block. */
        public String origin(String rid, String packKey) {
            final JsonObject own = ownPlatform(rid);
            final JsonElement origins = own == null ? null : own.get("origins");
            if (!(origins instanceof JsonObject)) return null;
            // Missing, non-primitive or blank values give "", which is reported as null.
            final String label = LeviBackupFormat.jsonString(origins.getAsJsonObject(), packKey);
            return label.isEmpty() ? null : label;
        }
    }

    // ── value types ──────────────────────────────────────────────────────────

    public static final class Pkg {
        public final String id;
        public final String variant;
        public final String version;

        public Pkg(String id, String variant, String version) {
            this.id = id;
            // A null variant becomes "", so `source()` and `packagesJson` only need an emptiness
            // check. For example ("a", "x", "1") gives "a#x@1", and ("a", null, "1") gives "a@1".
            this.variant = variant == null ? "" : variant;
            this.version = version;
        }

        /** "id#variant@version", or "id@version" without a variant. */
        public String source() {
            return id + (variant.isEmpty() ? "" : "#" + variant) + "@" + version;
        }
    }

    // ── shared accessors ─────────────────────────────────────────────────────

    public static Pattern gameFolderPattern() {
        return GAME_FOLDER;
    }

    public static Map packKinds() {
        return PACK_KINDS;
    }

    /** {@code [modFolder, file]} for a {@code config/mcmod/<folder>/<file…>} entry, else null. */
    public static String[] configEntry(String entry) {
        // With limit 4, "config/mcmod/Foo/sub/a.json" gives ["Foo", "sub/a.json"]. A missing or
        // empty mod or file part gives null.
        final String[] p = entry.split("/", 4);
        return p.length == 4 && p[0].equals(CONFIG) && p[1].equals("mcmod")
                && !p[2].isEmpty() && !p[3].isEmpty() ? new String[]{p[2], p[3]} : null;
    }

    public static Gson gson() {
        return GSON;
    }

    public static String[] sectionOrder() {
        return SECTION_ORDER;
    }

    public static String segmentOrFallback(String segment, String fallback) {
        return safeSegment(segment, fallback);
    }

    public static String jsonString(JsonObject object, String name) {
        return string(object, name);
    }

    /**
     * {@code platform/<rid>/<root>/<path>} → {@code [root, path]}, or null when {@code path}
     * is not under this rid's tree or has no non-empty root and path.
     */
    public static String[] platformEntry(String path, String rid) {
        final String prefix = PLATFORM + "/" + rid + "/";
        // With rest "profile/a/b", the result is ["profile", "a/b"]. A rest of "profile/" or "/x",
        // or one with no slash, gives null.
        if (!path.startsWith(prefix)) return null;
        final String rest = path.substring(prefix.length());
        final int slash = rest.indexOf('/');
        if (slash <= 0 || slash == rest.length() - 1) return null;
        return new String[]{rest.substring(0, slash), rest.substring(slash + 1)};
    }

    /**
     * Turns a short kind back into its game folder, for example "behavior" into "behavior_packs".
     * An unknown kind gives null.
     */
    public static String packFolder(String kind) {
        for (Map.Entry<String, String> entry : PACK_KINDS.entrySet()) {
            if (entry.getValue().equals(kind)) return entry.getKey();
        }
        return null;
    }

    private static String join(String[] parts, int from) {
        final StringBuilder out = new StringBuilder();
        // Joins `parts[from..]` with "/"; when `from` is at or past the end, the result is empty.
        for (int i = from; i < parts.length; i++) out.append(i > from ? "/" : "").append(parts[i]);
        return out.toString();
    }

    /**
     * Splits a world or pack entry into {@code [world or pack key, relative path]}, else null.
     */
    public static String[] portableEntry(String entry) {
        // Limit -1 keeps trailing empty parts. So "worlds/W/" gives ["worlds/W", ""], the folder
        // itself. "packs/resource/abc/t/x.png" gives ["packs/resource/abc", "t/x.png"], and the
        // kind must be one of the known short kinds.
        final String[] p = entry.split("/", -1);
        if (p.length >= 3 && p[0].equals(WORLDS) && !p[1].isEmpty())
            return new String[]{WORLDS + "/" + p[1], join(p, 2)};
        if (p.length >= 4 && p[0].equals(PACKS) && packFolder(p[1]) != null && !p[2].isEmpty())
            return new String[]{PACKS + "/" + p[1] + "/" + p[2], join(p, 3)};
        return null;
    }

    public static String packagesJson(List<Pkg> packages) {
        final JsonArray array = new JsonArray();
        for (Pkg pkg : packages) {
            final JsonObject entry = new JsonObject();
            entry.addProperty("id", pkg.id);
            // The variant key is left out when empty; `parsePackages` reads a missing variant back
            // as "".
            if (!pkg.variant.isEmpty()) entry.addProperty("variant", pkg.variant);
            entry.addProperty("version", pkg.version);
            array.add(entry);
        }
        final JsonObject root = new JsonObject();
        root.add("packages", array);
        return GSON.toJson(root);
    }

    /** Parses {@code packages.json}; entries without an id or version are skipped. */
    public static List<Pkg> parsePackages(String text) {
        final ArrayList<Pkg> out = new ArrayList<>();
        try {
            final JsonElement root = JsonParser.parseString(text);
            final JsonElement list = root instanceof JsonObject ? root.getAsJsonObject().get("packages") : null;
            // A root that is not an object, or a `packages` value that is missing or not an array,
            // gives an empty list.
            if (list == null || !(list instanceof JsonArray)) return out;
            for (JsonElement element : list.getAsJsonArray()) {
                if (!(element instanceof JsonObject)) continue;
                final String id = string(element.getAsJsonObject(), "id");
                final String version = string(element.getAsJsonObject(), "version");
                // Values are trimmed, and entries with a blank id or version are skipped rather
                // than failing the whole list.
                if (!id.isEmpty() && !version.isEmpty()) {
                    out.add(new Pkg(id, string(element.getAsJsonObject(), "variant"), version));
                }
            }
        } catch (RuntimeException malformed) {
            // malformed input → whatever parsed so far
        }
        // Because of the catch above, malformed input returns the packages read before the
        // failure.
        return out;
    }

    /** UTC timestamp in RFC 3339 form, second precision. */
    public static String rfc3339(long millis) {
        // A new formatter is made on every call because `SimpleDateFormat` is not thread-safe. US
        // locale keeps the digits ASCII, and milliseconds are dropped.
        final DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * A segment is usable only when it can't walk out of the tree — not empty, no slash,
     * no backslash, not "." / "..", no NUL — else {@code fallback}.
     */
    private static String safeSegment(String segment, String fallback) {
        // For example, a uuid of "a/b" or ".." is replaced by the fallback.
        if (segment == null || segment.isEmpty() || segment.equals(".") || segment.equals("..")
                || segment.contains("/") || segment.contains("\\") || segment.indexOf('\0') >= 0) {
            return fallback;
        }
        return segment;
    }

    private static String string(JsonObject object, String name) {
        final JsonElement element = object.get(name);
        // Missing or non-primitive values read as "". Primitive values come back trimmed.
        return (element != null && element instanceof JsonPrimitive) ? element.getAsString().trim() : "";
    }
}
