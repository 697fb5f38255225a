/*
 * Resolves a CurseForge project identifier into installable package versions for the package
 * manager. load fetches the project record and every page of its file list through the supplied
 * Reader, and fileInfo parses each file entry. It keeps the files that match the client's game
 * line and can be installed, and fileGroups joins behaviour and resource packs that were uploaded
 * together. Each kept file becomes one version, numbered by fileVersion from its file id, and
 * packageFile writes its package file as TOML text into a Project. archive then wraps such a
 * package file so it can be read as an archive that holds only "lip.toml".
 */
package org.zenlavel.launcher.core.packages.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonNull;

/**
 * Reads Minecraft Bedrock projects from CurseForge and turns their files into
 * packages the package manager can install.
 */
public final class CurseForge {
    /**
     * There are no instances; every member is static.
     */
    private CurseForge() {}

    /** A project address: curseforge.com/ followed by the project number. */
    private static final Pattern LOCATION = Pattern.compile(
        "(?i)curseforge\\.com/([1-9][0-9]*)");

    /** One notation of a minecraft version: 1.20 or 1.20.0. */
    private static final Pattern GAME = Pattern.compile("([0-9]+)\\.([0-9]+)(?:\\.([0-9]+))?");

    /** The file extensions that can be installed. */
    private static final String[] TYPES = {"mcaddon", "mcpack", "mcworld"};

    /**
     * Splits a lowercased file name into runs of letters and digits, so any other character
     * separates words.
     */
    private static final Pattern WORD = Pattern.compile("[a-z0-9]+");

    /**
     * Matches the words that releaseKey treats as version numbers, such as "v2" or "12", and drops
     * from the release name.
     */
    private static final Pattern VERSION_WORD = Pattern.compile("v?[0-9]+");

    /** The words naming the two sides of a pack: 1 the behaviour side, 2 the resource side. */
    private static final Map<String, Integer> SIDE_WORDS = new HashMap<String, Integer>();
    static {
        // releaseKey looks words up in lowercase, so every key here is lowercase too.
        for (String word : new String[] { "b", "bp", "beh", "behavior",
                "behaviour", "behaviors", "behaviours" }) {
            SIDE_WORDS.put(word, 1);
        }
        for (String word : new String[] { "r", "rp", "res", "resource", "resources" }) {
            SIDE_WORDS.put(word, 2);
        }
    }

    /** How far apart, in seconds, the two files of one release may be uploaded. */
    private static final long RELEASE_WINDOW_SECONDS = 1800L;

    /**
     * Base of every request address that load builds.
     */
    public static final String API = "https://api.curseforge.com/v1";

    /** CurseForge's game id of Minecraft Bedrock. */
    static final int BEDROCK = 78022;

    static final String HOST = "curseforge.com";

    /** Files asked for per page. */
    static final int PAGE_SIZE = 50;

    /**
     * Fetches the raw body of an address. It is called once for the project and once per page of
     * files, and data turns any IOException into a network PackageException.
     */
    public interface Reader {
        byte[] get(String url) throws IOException;
    }

    /**
     * Result of load: versions ends up newest first, and files maps the textual form of each
     * version to its package file bytes.
     */
    public static final class Project {
        final List<SemVer> versions = new ArrayList<SemVer>();

        /** The archives of the revisions, keyed by the textual form of the version. */
        final Map<String, byte[]> files = new HashMap<String, byte[]>();

        /**
         * Returns null for a version that load did not produce.
         */
        public byte[] packageFile(String version) {
            return this.files.get(version);
        }
    }

    /** An archive holding only the given package file as "lip.toml". */
    public static Archive archive(byte[] packageFile) {
        // Every call to files returns the same list, and open ignores the name it is given,
        // handing out a fresh stream over the same bytes each time.
        List<String> files = Collections.singletonList("lip.toml");
        return new Archive() {
            @Override
            public List<String> files() {
                return files;
            }

            @Override
            public InputStream open(String name) {
                return new ByteArrayInputStream(packageFile);
            }
        };
    }

    public static boolean is(String identifier) {
        // The whole identifier must be the project address, case-insensitively, with a number that
        // does not start with 0. Any prefix or suffix, such as a scheme, makes the match fail.
        return identifier != null && CurseForge.LOCATION.matcher(identifier).matches();
    }

    public static Project load(String identifier, Reader read, String platform, String clientVersion) throws PackageException {
        CurseForge.Project result = new CurseForge.Project();
        // An identifier that does not match LOCATION yields an empty project number here.
        String identifier2 = CurseForge.projectId(identifier);
        String caption2 = "curseforge.com/" + identifier2;
        // The reader is checked before any request is made, so a missing reader fails with a
        // network error that names the project.
        if (read == null) {
            throw new PackageException(PackageException.Kind.NETWORK, identifier, "This build of Zenlavel Launcher has no CurseForge API key, so it cannot read the project " + caption2 + " of CurseForge.");
        }

        JsonElement root = CurseForge.data(read, CurseForge.API + "/mods/" + identifier2, caption2);
        // A missing gameId is reported as an unreadable answer, not as a project of the wrong
        // game.
        JsonObject project = root instanceof JsonObject ? root.getAsJsonObject() : null;
        if (project == null || !project.has("gameId")) {
            throw new PackageException(PackageException.Kind.NETWORK, identifier, "CurseForge describes the project " + caption2 + " in a form the package manager does not read.");
        }
        // number yields 0 for a non-numeric gameId, so such a project also fails as not being a
        // Bedrock one.
        if (CurseForge.number(project.get("gameId")) != CurseForge.BEDROCK) {
            throw new PackageException(PackageException.Kind.INVALID_PACKAGE, identifier, "The project " + caption2 + " of CurseForge is not one of Minecraft Bedrock.");
        }

        String identity = CurseForge.string(project.get("name"));
        String description = CurseForge.string(project.get("summary"));
        // The thumbnail address is preferred over the full one. Only https addresses are accepted;
        // otherwise the package has no logo.
        String logo = null;
        if (project.get("logo") instanceof JsonObject) {
            JsonObject logos = project.getAsJsonObject("logo");
            for (String member : new String[] { "thumbnailUrl", "url" }) {
                String value = CurseForge.string(logos.get(member));
                if (value != null && value.startsWith("https://")) {
                    logo = value;
                    break;
                }
            }
        }

        // Null when the client version is missing or malformed, which turns off the game version
        // filter below.
        long[] game = CurseForge.parseClientGame(clientVersion);
        List<CurseForge.FileInfo> all = new ArrayList<CurseForge.FileInfo>();
        // Pages are requested at offsets 0, 50, 100 and so on until one returns fewer than
        // PAGE_SIZE entries. Entries skipped below still count toward that size, and a project
        // with exactly 100 files costs a third request that returns an empty page.
        for (int offset = 0; true; offset += CurseForge.PAGE_SIZE) {
            JsonElement page = CurseForge.data(read, CurseForge.API + "/mods/" + identifier2 + "/files?index=" + offset + "&pageSize=" + CurseForge.PAGE_SIZE, caption2);
            if (!(page instanceof JsonArray)) {
                throw new PackageException(PackageException.Kind.NETWORK, identifier, "CurseForge lists the files of " + caption2 + " in a form the package manager does not read.");
            }

            JsonArray batch = page.getAsJsonArray();
            for (JsonElement raw : batch) {
                if (!(raw instanceof JsonObject)) {
                    continue;
                }
                CurseForge.FileInfo file = CurseForge.fileInfo(raw.getAsJsonObject());
                if (file == null) {
                    continue;
                }
                if (game != null) {
                    // A file naming no game version is kept.
                    List<long[]> lines = CurseForge.gameLines(file.gameVersions);
                    // Otherwise the file is kept when any of its lines contains the client's
                    // version. For example, client 1.20.15 matches a file naming 1.20.12, whose
                    // line covers points 10 to 19.
                    boolean match = lines.isEmpty();
                    for (long[] line : lines) {
                        match |= CurseForge.contains(line, game);
                    }
                    if (!match) {
                        continue;
                    }
                }
                // Filtering happens before grouping, so a behaviour pack can only pair with a
                // resource pack that also passed both filters.
                if (CurseForge.installable(file)) {
                    all.add(file);
                }
            }
            if (batch.size() < CurseForge.PAGE_SIZE) {
                break;
            }
        }

        // Indexes the kept files by id. fileGroups only returns ids taken from all, so the lookup
        // below always finds a file.
        Map<Long, CurseForge.FileInfo> known = new HashMap<Long, CurseForge.FileInfo>();
        for (CurseForge.FileInfo file : all) {
            known.put(file.id, file);
        }
        Map<Long, List<Long>> sibling = CurseForge.fileGroups(all);
        // Each file yields its own version. A paired file's package lists the file itself first
        // and then its partner, so both members of a pair produce a package holding both assets.
        for (CurseForge.FileInfo file : all) {
            List<CurseForge.FileInfo> package_ = new ArrayList<CurseForge.FileInfo>();
            package_.add(file);
            for (long other : sibling.getOrDefault(file.id, Collections.emptyList())) {
                if (other != file.id) {
                    package_.add(known.get(other));
                }
            }
            // fileVersion always gives id.0.0 with an optional tag. A version that is already
            // stored is skipped, so the first file with it wins.
            SemVer version = SemVer.parse(CurseForge.fileVersion(file.id, file.releaseType));
            if (version == null || result.files.containsKey(version.toString())) {
                continue;
            }
            result.versions.add(version);
            result.files.put(version.toString(),
                CurseForge.packageFile(caption2, identity, description, logo, package_, platform, version.toString()).getBytes(StandardCharsets.UTF_8));
        }
        // Reverses SemVer's own ordering, so versions built from higher file ids come first.
        result.versions.sort(Collections.reverseOrder());
        return result;
    }

    /** A file of a project as the API describes it. */
    public static final class FileInfo {
        /**
         * fileInfo rejects entries without a numeric id or with a negative one.
         */
        long id;
        /**
         * Never null, because fileInfo stores an empty name when the API gives none; type and
         * releaseKey rely on this.
         */
        String fileName = "";
        /**
         * fileVersion reads 1 as a release, 2 as a beta and anything else as an alpha; the value
         * is 0 when the API omits it.
         */
        long releaseType;
        /**
         * True only when the API sends the boolean true.
         */
        boolean available;
        /**
         * May be null; installable rejects any value that does not start with https.
         */
        String downloadUrl;
        /**
         * Only string entries are kept, in the API's order; fileGroups builds a sorted copy.
         */
        List<String> gameVersions = new ArrayList<String>();
        /**
         * Seconds since the epoch. fileGroups skips files that have no date.
         */
        Long date; // null when the API dates the file in a way that is not a time

        /** The projects this file requires; optional dependencies are left out. */
        final Set<Long> requiredDeps = new LinkedHashSet<Long>();
    }

    /**
     * Writes the package file of one file of a project, or of several files
     * that together make one release.
     */
    private static String packageFile(String id, String title, String description, String logo, List<CurseForge.FileInfo> files, String platform, String version) {
        // The single client release carries the side, the platform, optional deps and one asset
        // per file.
        JsonObject client = new JsonObject();
        client.addProperty("side", "client");
        client.addProperty("platform", platform);
        JsonObject deps = new JsonObject();
        JsonArray assets = new JsonArray();
        for (CurseForge.FileInfo file : files) {
            for (long required : file.requiredDeps) {
                // Dependencies are written as project identifiers that accept any version. A file
                // that lists its own project is left out, and duplicates across the files collapse
                // onto one key of the object.
                String key = CurseForge.id(required);
                if (!key.equalsIgnoreCase(id)) {
                    deps.addProperty(key, "*");
                }
            }
            JsonObject asset = new JsonObject();
            // type returns a lowercase candidate, and installable has already ensured it is not
            // empty.
            asset.addProperty("type", CurseForge.type(file.fileName).toLowerCase(Locale.ROOT));
            JsonArray urls = new JsonArray();
            urls.add(file.downloadUrl);
            asset.add("urls", urls);
            assets.add(asset);
        }
        // deps is left out entirely when no file requires another project.
        if (deps.size() > 0) {
            client.add("deps", deps);
        }
        client.add("assets", assets);
        JsonObject info = new JsonObject();
        if (title != null) {
            info.addProperty("name", title);
        }
        // A blank summary falls back to a sentence naming the first file's id and the project
        // identifier.
        info.addProperty("description",
            description != null && !description.trim().isEmpty() ? description.trim()
                : "The file " + files.get(0).id + " of " + id + " on CurseForge.");
        if (logo != null) {
            info.addProperty("logo", logo);
        }
        JsonArray releases = new JsonArray();
        releases.add(client);
        JsonObject variants = new JsonObject();
        variants.add("", releases);
        JsonObject file = new JsonObject();
        // Package file format 4, with the project identifier as the id.
        file.addProperty("format", 4);
        file.addProperty("id", id);
        file.addProperty("version", version);
        file.add("info", info);
        file.add("variants", variants);
        // TomlWriter renders the whole JSON tree as the TOML text.
        return TomlWriter.document(file);
    }

    /**
     * A file's version: its id as the major component and its kind of release
     * as the pre-release tag (1 a release, 2 a beta, any other an alpha).
     */
    public static String fileVersion(long id, long releaseType) {
        // For example, id 4711 with type 1 gives "4711.0.0", type 2 gives "4711.0.0-beta", and
        // type 0 or 3 gives "4711.0.0-alpha". A higher file id therefore always gives a higher
        // major version.
        String base = id + ".0.0";
        if (releaseType == 1L) {
            return base;
        }
        return new StringBuilder(base).append(releaseType == 2L ? "-beta" : "-alpha").toString();
    }

    /**
     * The release a .mcpack file belongs to and its side: the words of its
     * name without side, version and "pack" words, and 1 or 2 for the side.
     * Null when the name carries no side, contradicting sides or nothing else.
     */
    public static Object[] releaseKey(String fileName) {
        // Backslashes count as path separators, so only the last path segment is examined.
        String name = fileName.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        if (!name.endsWith(".mcpack")) {
            return null;
        }
        int side = 0;
        // For example, "MyAddon_BP_v1.2.mcpack" leaves "myaddon_bp_v1.2", whose words are myaddon,
        // bp, v1 and 2. bp sets side 1, v1 and 2 are dropped, and the key is {"myaddon", 1}.
        name = name.substring(0, name.length() - 7); // ".mcpack"
        List<String> base = new ArrayList<String>();
        Matcher word = CurseForge.WORD.matcher(name);
        while (word.find()) {
            String value = word.group();
            Integer value2 = CurseForge.SIDE_WORDS.get(value);
            if (value2 != null) {
                if (side != 0 && side != value2) {
                    return null; // sides contradict each other
                }
                side = value2;
            } else if (!value.equals("pack") && !CurseForge.VERSION_WORD.matcher(value).matches()) {
                base.add(value);
            }
        }
        if (side == 0 || base.isEmpty()) {
            return null; // a name that carries no side has no pair
        }
        // The base words are joined with single spaces, so the original separators do not matter:
        // "my-addon" and "my addon" give the same key.
        return new Object[] { String.join(" ", base), side };
    }

    /**
     * Pairs a behaviour pack file with a resource pack file of the same
     * release, game versions and release type when they were uploaded close
     * together and apart from the files before and after them. Maps the id of
     * each paired file to the ids of both, the smaller first.
     */
    public static Map<Long, List<Long>> fileGroups(List<CurseForge.FileInfo> files) {
        // Groups candidates by base name, sorted game versions and release type, joined with NUL
        // characters. Insertion order keeps the groups in the order of the file list.
        Map<Object, List<Object[]>> localKey = new LinkedHashMap<Object, List<Object[]>>();
        for (CurseForge.FileInfo file : files) {
            Object[] key = CurseForge.releaseKey(file.fileName);
            if (key == null || file.date == null) {
                continue;
            }
            // Sorting makes the key independent of the order in which the API lists game versions.
            String versions = String.join(",", new TreeSet<String>(file.gameVersions));
            localKey.computeIfAbsent(key[0] + "\0" + versions + "\0" + file.releaseType,
                (unused) -> new ArrayList<Object[]>()).add(new Object[] { file, key[1] });
        }
        Map<Long, List<Long>> result = new HashMap<Long, List<Long>>();
        for (List<Object[]> release : localKey.values()) {
            // Files are sorted by upload time, so only neighbours need to be compared.
            release.sort((left, right) -> Long.compare(((CurseForge.FileInfo) left[0]).date, ((CurseForge.FileInfo) right[0]).date));
            for (int i = 0; i + 1 < release.size(); i++) {
                CurseForge.FileInfo partner = (CurseForge.FileInfo) release.get(i)[0];
                CurseForge.FileInfo next = (CurseForge.FileInfo) release.get(i + 1)[0];
                if (release.get(i)[1].equals(release.get(i + 1)[1])) {
                    continue; // both files are of the same side
                }
                // For example, a behaviour pack at 0 s and a resource pack at 600 s can pair, but
                // two files 2000 s apart cannot.
                if (next.date - partner.date > CurseForge.RELEASE_WINDOW_SECONDS) {
                    continue;
                }
                // The files before and after the pair must lie outside the window.
                if (i > 0 && ((CurseForge.FileInfo) release.get(i - 1)[0]).date - partner.date > -CurseForge.RELEASE_WINDOW_SECONDS) {
                    continue;
                }
                // For example, with files at 0, 600 and 1000 s, the pair at 0 and 600 is rejected
                // because the third file lies 400 s after it; the loop then moves on to the files
                // at 600 and 1000.
                if (i + 2 < release.size() && ((CurseForge.FileInfo) release.get(i + 2)[0]).date - next.date < CurseForge.RELEASE_WINDOW_SECONDS) {
                    continue;
                }
                List<Long> others = new ArrayList<Long>();
                others.add(Math.min(partner.id, next.id));
                others.add(Math.max(partner.id, next.id));
                result.put(partner.id, others);
                result.put(next.id, others);
                // Skipping the partner stops it from also being paired with the file after it.
                i++; // a pair belongs to one group
            }
        }
        return result;
    }

    /** Reads an address and returns the "data" member of the answer. */
    private static JsonElement data(Reader reader, String address, String caption) throws PackageException {
        byte[] body;
        try {
            body = reader.get(address);
        } catch (IOException e) {
            throw new PackageException(PackageException.Kind.NETWORK, caption,
                "Could not read " + address + " of CurseForge: " + e.getMessage(), e);
        }
        try {
            JsonElement root = TextFormats.parseJson(body);
            // Only an object answer with a non-null data member is accepted. Anything else,
            // including an IllegalArgumentException while parsing, falls through to the same
            // network error.
            JsonElement answer = root instanceof JsonObject ? root.getAsJsonObject().get("data") : null;
            if (answer != null && !(answer instanceof JsonNull)) {
                return answer;
            }
        } catch (IllegalArgumentException ignored) {}
        throw new PackageException(PackageException.Kind.NETWORK, caption,
            "CurseForge answered about " + caption + " in a form the package manager does not read.");
    }

    public static CurseForge.FileInfo fileInfo(JsonObject raw) {
        JsonElement idValue = raw.get("id");
        // The id is checked here first because number would turn a missing id into 0.
        if (!(idValue instanceof JsonPrimitive) || !((JsonPrimitive) idValue).isNumber()) {
            return null;
        }
        CurseForge.FileInfo result = new CurseForge.FileInfo();
        result.id = CurseForge.number(raw.get("id"));
        if (result.id < 0) {
            return null;
        }
        String fileName = CurseForge.string(raw.get("fileName"));
        result.fileName = fileName == null ? "" : fileName;
        result.releaseType = CurseForge.number(raw.get("releaseType"));
        JsonElement availableValue = raw.get("isAvailable");
        result.available = availableValue instanceof JsonPrimitive && ((JsonPrimitive) availableValue).isBoolean()
            && raw.get("isAvailable").getAsBoolean();
        result.downloadUrl = CurseForge.string(raw.get("downloadUrl"));

        if (raw.get("gameVersions") instanceof JsonArray) {
            for (JsonElement value : raw.getAsJsonArray("gameVersions")) {
                String text = CurseForge.string(value);
                if (text != null) {
                    result.gameVersions.add(text);
                }
            }
        }
        String dateText = CurseForge.string(raw.get("fileDate"));
        if (dateText != null) {
            try {
                // Parses an ISO date-time with offset into epoch seconds; text that cannot be
                // parsed leaves date null.
                result.date = OffsetDateTime.parse(dateText).toEpochSecond();
            } catch (DateTimeParseException ignored) {
                result.date = null;
            }
        }
        if (raw.get("dependencies") instanceof JsonArray) {
            for (JsonElement dependency : raw.getAsJsonArray("dependencies")) {
                if (!(dependency instanceof JsonObject)) {
                    continue;
                }
                // number gives 0 for absent fields, so dependencies without a type or a project
                // are dropped.
                long kind = CurseForge.number(dependency.getAsJsonObject().get("relationType"));
                long target = CurseForge.number(dependency.getAsJsonObject().get("modId"));
                // 3 is the value the API assigns to a required dependency.
                if (kind == 3 && target > 0) {
                    result.requiredDeps.add(target);
                }
            }
        }
        return result;
    }

    private static String string(JsonElement value) {
        return value instanceof JsonPrimitive && ((JsonPrimitive) value).isString()
            ? value.getAsString() : null;
    }

    private static long number(JsonElement value) {
        if (!(value instanceof JsonPrimitive) || !((JsonPrimitive) value).isNumber()) {
            return 0;
        }

        try {
            // Parsing through BigInteger makes fractional or out-of-range numbers, such as 3.5 or
            // 2^63, give 0 rather than a truncated value.
            return new BigInteger(value.getAsString()).longValueExact();
        } catch (ArithmeticException | NumberFormatException ignored) {
            return 0;
        }
    }

    /** The minor version and patch of a client version starting with "1.", or
     * null when there is none or it is malformed. */
    public static long[] parseClientGame(String version) {
        if (version == null) {
            return null;
        }
        // For example, "1.21.2" gives {21, 2}, while "1.21" has too few parts and gives null.
        String[] parts = version.trim().split("\\.");
        if (parts.length < 3 || !parts[0].equals("1")) {
            return null;
        }
        try {
            long minor = Long.parseLong(parts[1]);
            long patch = Long.parseLong(parts[2]);
            // A patch of four or more digits loses its last two.
            return new long[] { minor, patch >= 1000 ? patch / 100 : patch };
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** The release lines the versions name, as a version and its point rounded
     * down to ten; a leading "1." is dropped. */
    public static List<long[]> gameLines(List<String> versions) {
        List<long[]> result = new ArrayList<long[]>();
        for (String version : versions) {
            Matcher notation = CurseForge.GAME.matcher(version);
            if (!notation.matches()) {
                continue;
            }
            long line;
            long point;
            try {
                line = Long.parseLong(notation.group(1));
                point = Long.parseLong(notation.group(2));
                long patch = notation.group(3) == null ? 0 : Long.parseLong(notation.group(3));
                if (line == 1) { // the notation that begins with "1."
                    line = point;
                    point = patch;
                }
            } catch (NumberFormatException ignored) {
                continue;
            }
            // Points are rounded down to tens, so 15 gives 10. Entries that are equal after
            // rounding are kept only once.
            long[] entry = { line, point / 10 * 10 };
            boolean contained = false;
            for (long[] existing : result) {
                contained |= existing[0] == entry[0] && existing[1] == entry[1];
            }
            if (!contained) {
                result.add(entry);
            }
        }
        return result;
    }

    /** Whether the client's version lies within the ten points of the line. */
    public static boolean contains(long[] line, long[] client) {
        // For example, line {20, 10} contains client {20, 15} but not {20, 20} or {21, 15}.
        return client[0] == line[0] && client[1] >= line[1] && client[1] < line[1] + 10;
    }

    /** The project number after curseforge.com/, or "" when the identifier is no project address. */
    public static String projectId(String identifier) {
        // Uses the same pattern as is, so any identifier that is accepted there yields its number
        // here as text.
        Matcher location = CurseForge.LOCATION.matcher(identifier);
        return location.matches() ? location.group(1) : "";
    }

    public static String id(long project) {
        // The inverse of projectId. packageFile compares this form with the project identifier,
        // ignoring case.
        return "curseforge.com/" + project;
    }

    /** Installable means available, downloadable over https and of a known type. */
    public static boolean installable(CurseForge.FileInfo file) {
        return file.available && file.downloadUrl != null
            && file.downloadUrl.startsWith("https://")
            && !CurseForge.type(file.fileName).isEmpty();
    }

    /** The type a file is installed as: its extension, if it is one of the known ones, ignoring case. */
    public static String type(String name) {
        // The name needs at least one character before the dot, so ".mcpack" alone gives "", while
        // "World.MCWorld" gives "mcworld".
        for (String candidate : CurseForge.TYPES) {
            if (name.length() > candidate.length() + 1
                && name.regionMatches(true, name.length() - candidate.length() - 1, ".".concat(candidate), 0, candidate.length() + 1)) {
                return candidate;
            }
        }
        return "";
    }
}
