/*
 * Validates a package file, given as a Gson object of format 4, and builds a Manifest holding the
 * id, the version and, per variant, the entries for each side and platform. read prefers the
 * lip.toml bytes, which parseToml renders through Template before checking; otherwise it derives
 * an object from tooth.json. The private of checks the top-level keys, then calls the static entry
 * for each element of each variant, which checks dependencies, assets, places, globs and hooks in
 * that order. Any IllegalArgumentException raised along the way is turned by invalid into a
 * PackageException of kind INVALID_PACKAGE.
 */
package org.zenlavel.launcher.core.packages.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

// The schema of a package file (lip.toml, or a tooth.json derived to the same form).
final class Manifest {

    /**
     * Name of the package file used in messages and passed as packageFile for every TOML-based
     * manifest.
     */
    static final String FILE = "lip.toml";

    static final String SIDE_CLIENT = "client";
    static final String SIDE_SERVER = "server";

    /**
     * Reason given by Invalid when usesOldKeys finds the keys of the older layout in an entry.
     */
    static final String OLD_KEYS_REASON = "uses the keys \"platform\" and \"runtime\" of lip before v0.40; rename \"platform\" to \"side\" and \"runtime\" to \"platform\"";
    /**
     * Regex alternation of the asset types that need exactly one of urls or src and may not have
     * place; String.matches requires a full match, so "mcmodx" is not one of them.
     */
    static final String TYPED = "mcmod|mcpack|mcaddon|mcworld";

    /**
     * Both are read as required strings in the constructor, so a missing or non-string value
     * throws before any other check of of runs.
     */
    final String id;
    final String version;

    // <variant, entries>; a variant is an identifier path, possibly empty.
    final Map<String, List<Entry>> variants = new LinkedHashMap<>();

    private Manifest(JsonObject json, String packageFile) {
        this.json = json;
        this.packageFile = packageFile;
        this.id = string(json, "id", true);
        this.version = string(json, "version", true);
    }

    /**
     * A null list means the hook key was absent, which leaves the target list empty.
     */
    private static void addAll(List<String> list, List<String> add) {
        if (add == null) return;
        list.addAll(add);
    }

    /**
     * Null when the key is absent; any other non-array value throws, so callers can tell "missing"
     * apart from "wrong type".
     */
    public static JsonArray array(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null) return null;
        if (!(element instanceof JsonArray)) throw new IllegalArgumentException("'" + key + '\'' + " is not an array");
        return element.getAsJsonArray();
    }

    /**
     * Splits at the first '#': the suffix must be a variant and the prefix is checked as a module
     * path. For "a/b#c", "c" is checked first, then "a/b"; without '#' the whole key is the module
     * path.
     */
    public static String checkDependencyKey(String key) {
        int at = key.indexOf('#');
        if (at >= 0 && !Source.isVariant(key.substring(at + 1))) return '\'' + key.substring(at + 1) + "' is not a variant";
        return Source.checkModulePath(at >= 0 ? key.substring(0, at) : key);
    }

    // null if the place is valid, else the reason why it is not.
    public static String checkPlace(String src, String dest) {
        // Each path must be relative and plain: no leading '/', no drive letter, no "//", no
        // backslash and no ".." segment. Wrapping in slashes lets the last test also catch ".." at
        // either end, e.g. "../x" becomes "/../x/".
        for (String path : new String[] { src, dest })
            if (path.startsWith("/") || path.matches("[A-Za-z]:.*") || path.contains("//") || path.indexOf('\\') >= 0 || ("/" + path + "/").contains("/../"))
                return '\'' + path + "' is not a valid path";
        // An empty dest or one ending in '/' names a directory.
        boolean directory = dest.isEmpty() || dest.endsWith("/");
        if (!Glob.hasMeta(src)) {
            // A plain file src needs a file dest, so "a.so" to "lib/" is refused while "a.so" to
            // "lib/a.so" or to "" passes; a directory src (empty or ending in '/') needs a
            // directory dest.
            if (!(src.isEmpty() || src.endsWith("/"))) return dest.endsWith("/") ? "dest must not end with '/'" : null;
            return directory ? null : "dest must end with '/'";
        }
        // A glob src copies possibly many files, so it also needs a directory dest once the glob
        // itself checks out.
        String error = Glob.check(src);
        if (error != null) return '\'' + src + "' is not a valid glob";
        return directory ? null : "dest must end with '/'";
    }

    // null if the source is valid, else the reason why it is not.
    public static String checkSrc(String src) {
        // Stricter than checkPlace: a src names exactly one file of the archive, so it cannot be
        // empty, a directory, a glob, or contain '['.
        if (src.isEmpty()) return "it is empty";
        if (src.endsWith("/")) return "it ends with '/'";
        if (Glob.hasMeta(src) || src.indexOf('[') >= 0) return "it contains '*', '?' or '['";
        if (src.startsWith("/") || src.matches("[A-Za-z]:.*") || src.contains("//") || src.indexOf('\\') >= 0 || ("/" + src + "/").contains("/../"))
            return "it is not a valid path";
        return null;
    }

    // null if the dependency is valid, else the reason why it is not.
    public static String checkVirtualDependency(String key, String range) {
        // '@modpack' is the only virtual dependency, and its range must be exactly "*".
        if (!MODPACK_KEY.equals(key)) return '\'' + key + "' is not a virtual dependency: the only one is '@modpack'";
        if (!MODPACK_RANGE.equals(range)) return "the value of '@modpack' must be \"*\", not '" + range + '\'';
        return null;
    }

    /**
     * Every glob is checked before any is added, so a bad glob leaves the target list unchanged.
     */
    private static void globs(JsonObject object, String key, List<String> to) {
        List<String> globs = strings(object, key);
        if (globs == null) return;
        for (String glob : globs) {
            String error = Glob.check(glob);
            if (error != null) throw new IllegalArgumentException(key + " glob '" + glob + "': " + error);
        }
        to.addAll(globs);
    }

    /**
     * Messages of Invalid already name their place and are kept as they are; any other message
     * gets "Not a package: " and the prefix in front.
     */
    private static PackageException invalid(String prefix, IllegalArgumentException cause) {
        String message = cause instanceof Invalid ? cause.getMessage() : "Not a package: " + prefix + cause.getMessage();
        return new PackageException(PackageException.Kind.INVALID_PACKAGE, null, message, cause);
    }

    /**
     * Compares through BigDecimal, so both 4 and 4.0 count as the number 4, while the string "4"
     * does not.
     */
    public static boolean isNumber(JsonElement element, int value) {
        return element != null && element instanceof JsonPrimitive && element.getAsJsonPrimitive().isNumber() && element.getAsBigDecimal().compareTo(BigDecimal.valueOf(value)) == 0;
    }

    public static boolean isVirtualDependency(String key) {
        return key != null && key.startsWith("@");
    }

    public static JsonObject object(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null) return null;
        if (!(element instanceof JsonObject)) throw new IllegalArgumentException("'" + key + '\'' + " is not an object");
        return element.getAsJsonObject();
    }

    @SneakyThrows
    public static Manifest of(JsonObject json) {
        try {
            return of(json, FILE);
        } catch (IllegalArgumentException exception) {
            throw invalid("the package file is not valid: ", exception);
        }
    }

    public static Manifest parseToml(byte[] toml) throws PackageException {
        try {
            JsonObject object = TextFormats.parseToml(toml);
            // The parsed object is passed both as the tree to render and as the context, so
            // Template sees the whole unrendered file while rendering each of its strings.
            return of(render(object, object).getAsJsonObject(), FILE);
        } catch (IllegalArgumentException exception) {
            throw invalid("its lip.toml is not valid: ", exception);
        }
    }

    // The package file is its lip.toml when the archive has one, else its tooth.json; an archive
    // with neither is not a package.
    public static Manifest read(byte[] toml, byte[] tooth, String id, String repositoryURL, String version) throws PackageException {
        // lip.toml wins even when tooth.json is also present; tooth.json is read only without it.
        if (toml != null) return parseToml(toml);
        if (tooth == null) throw new PackageException(PackageException.Kind.INVALID_PACKAGE, null, "Not a package: the archive has no " + FILE);
        try {
            return of(ToothCompat.derive(tooth, id, repositoryURL, version), "tooth.json");
        } catch (IllegalArgumentException exception) {
            throw invalid("its tooth.json cannot be read: ", exception);
        }
    }

    // Every string of the package file is rendered by Template with the given object; the other
    // values are unchanged.
    public static JsonElement render(JsonElement element, JsonObject etc) {
        // Only string values are rendered; keys, numbers, booleans and null are returned as they
        // are. Arrays and objects are rebuilt as new trees, so the input is not changed.
        if (element instanceof JsonPrimitive && element.getAsJsonPrimitive().isString()) return new JsonPrimitive(Template.render(element.getAsString(), etc));
        if (element instanceof JsonArray) {
            JsonArray array = new JsonArray();
            for (JsonElement each : element.getAsJsonArray()) array.add(render(each, etc));
            return array;
        }
        if (element instanceof JsonObject) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) object.add(entry.getKey(), render(entry.getValue(), etc));
            return object;
        }
        return element;
    }

    /**
     * With required false, an absent key yields null; a present value that is not a string throws
     * either way.
     */
    public static String string(JsonObject object, String key, boolean required) {
        JsonElement element = object.get(key);
        if (element == null) {
            if (required) throw new IllegalArgumentException("'" + key + '\'' + " is missing");
            return null;
        }
        if (!(element instanceof JsonPrimitive) || !element.getAsJsonPrimitive().isString()) throw new IllegalArgumentException("'" + key + '\'' + " is not a string");
        return element.getAsString();
    }

    public static List<String> strings(JsonObject object, String key) {
        JsonArray array = array(object, key);
        if (array == null) return null;
        ArrayList<String> list = new ArrayList<>();
        for (JsonElement element : array) {
            // Any non-string member, a number for example, rejects the whole array.
            if (!(element instanceof JsonPrimitive) || !element.getAsJsonPrimitive().isString()) throw new IllegalArgumentException("'" + key + '\'' + " has a non-string");
            list.add(element.getAsString());
        }
        return list;
    }

    /**
     * Any "runtime" key marks the old layout, as does a "platform" equal to "server" or "client".
     * A platform such as "android" passes, since && binds tighter than ||.
     */
    public static boolean usesOldKeys(JsonObject object) {
        JsonElement platform = object.get("platform");
        return object.has("runtime") || platform != null && platform instanceof JsonPrimitive && platform.getAsJsonPrimitive().isString()
            && (platform.getAsString().equals(SIDE_SERVER) || platform.getAsString().equals(SIDE_CLIENT));
    }

    // The entry of the variant for the side and the platform, else null.
    public Entry entry(String variant, String side, String platform) {
        // Side and platform must both match exactly; entries of other variants are never
        // considered.
        List<Entry> entries = variants.get(variant);
        if (entries != null) for (Entry entry : entries) if (entry.side.equals(side) && entry.platform.equals(platform)) return entry;
        return null;
    }

    private static Entry entry(JsonObject object, String place) {
        // Checked first, so an old-layout entry gets the rename advice instead of a confusing
        // missing-"side" error.
        if (usesOldKeys(object)) throw new Invalid(place, OLD_KEYS_REASON);
        Entry entry = new Entry();
        entry.side = string(object, "side", true);
        entry.platform = string(object, "platform", true);
        if (!entry.side.equals(SIDE_SERVER) && !entry.side.equals(SIDE_CLIENT)) throw new Invalid(place + ".side", "must be \"" + SIDE_SERVER + "\" or \"" + SIDE_CLIENT + '\"');
        // Dot- or dash-separated runs of letters, digits and '_': "android-arm64" and "a.b" match,
        // "a..b" and "-a" do not.
        if (!PLATFORM.matcher(entry.platform).matches()) throw new Invalid(place + ".platform", '\'' + entry.platform + "' is not a runtime identifier");
        JsonObject deps = object(object, "deps");
        if (deps != null) for (String dep : deps.keySet()) {
            String range = string(deps, dep, true);
            // A virtual dependency only sets modpack and is never stored in deps.
            if (isVirtualDependency(dep)) {
                String error = checkVirtualDependency(dep, range);
                if (error != null) throw new IllegalArgumentException("dependency '" + dep + "': " + error);
                // This flag must be set before the mcmod count below, which allows several mcmods
                // only in a modpack entry.
                entry.modpack = true;
                continue;
            }
            // Bare keys are expanded before they are checked, so the stored key is the expanded
            // form.
            String key = Source.expandBare(dep);
            String error = checkDependencyKey(key);
            if (error != null) throw new IllegalArgumentException("dependency '" + key + "': " + error);
            // Only a range that SemVer.Range.parse accepts is stored; a null result rejects the
            // package.
            if (SemVer.Range.parse(range) == null) throw new IllegalArgumentException('\'' + range + "' is not a range");
            entry.deps.put(key, range);
        }
        int mcmods = 0;
        JsonArray assets = array(object, "assets");
        if (assets != null) for (int j = 0; j < assets.size(); j++) {
            if (!(assets.get(j) instanceof JsonObject)) throw new IllegalArgumentException("an asset is not an object");
            JsonObject in = assets.get(j).getAsJsonObject();
            Asset asset = new Asset();
            asset.type = string(in, "type", true);
            // self assets read neither urls nor src; only zip and the typed types go on to the
            // checks below.
            if (!asset.type.matches("self|zip|" + TYPED)) throw new IllegalArgumentException("asset type '" + asset.type + '\'');
            if (asset.type.matches(TYPED)) {
                List<String> urls = strings(in, "urls");
                String src = string(in, "src", false);
                // Throws when both or neither are present, since the two sides compare equal in
                // exactly those cases.
                if ((urls != null) == (src != null)) throw new IllegalArgumentException("a " + asset.type + " asset must have exactly one of urls and src");
                if (urls != null && urls.isEmpty()) throw new IllegalArgumentException("a " + asset.type + " asset has no urls");
                if (src != null) {
                    String error = checkSrc(src);
                    if (error != null) throw new IllegalArgumentException("the src '" + src + "' of a " + asset.type + " asset: " + error);
                    asset.src = src;
                } else asset.urls.addAll(urls);
            } else if (asset.type.equals("zip")) {
                List<String> urls = strings(in, "urls");
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("a zip asset has no urls");
                asset.urls.addAll(urls);
            }
            JsonArray places = array(in, "place");
            // Typed assets are installed whole, so place is allowed only for self and zip.
            if (places != null && asset.type.matches(TYPED)) throw new IllegalArgumentException("an " + asset.type + " asset has place");
            if (places != null) for (int k = 0; k < places.size(); k++) {
                if (!(places.get(k) instanceof JsonObject)) throw new IllegalArgumentException("a member of place is not an object");
                JsonObject member = places.get(k).getAsJsonObject();
                String src = string(member, "src", true);
                String dest = string(member, "dest", true);
                String error = checkPlace(src, dest);
                if (error != null) throw new IllegalArgumentException("place " + src + " -> " + dest + ": " + error);
                asset.place.add(new Place(src, dest));
            }
            entry.assets.add(asset);
        }
        // Counted after all assets are read; two mcmods without '@modpack' in deps reject the
        // entry.
        for (Asset asset : entry.assets) if (asset.type.equals("mcmod")) mcmods++;
        if (mcmods > 1 && !entry.modpack) throw new IllegalArgumentException("an entry has more than one mcmod asset");
        globs(object, "preserve", entry.preserve);
        globs(object, "purge", entry.purge);
        JsonObject hooks = object(object, "hooks");
        if (hooks != null) {
            addAll(entry.preInstall, strings(hooks, "pre_install"));
            addAll(entry.postInstall, strings(hooks, "post_install"));
            addAll(entry.preUninstall, strings(hooks, "pre_uninstall"));
            addAll(entry.postUninstall, strings(hooks, "post_uninstall"));
        }
        return entry;
    }

    /**
     * Checks run in the order format, id, version, info, variants, and the first failure aborts
     * the whole manifest.
     */
    private static Manifest of(JsonObject json, String packageFile) {
        if (!isNumber(json.get("format"), 4)) throw new IllegalArgumentException("'format' is not 4");
        Manifest manifest = new Manifest(json, packageFile);
        String error = Source.checkModulePath(manifest.id);
        if (error != null) throw new IllegalArgumentException("id '" + manifest.id + "' is not a module path: " + error);
        if (SemVer.parse(manifest.version) == null) throw new IllegalArgumentException("version '" + manifest.version + "' is not a version");
        JsonObject info = object(json, "info");
        if (info != null) {
            // These results are discarded; the calls only make wrong types throw.
            string(info, "name", false);
            string(info, "description", false);
            strings(info, "tags");
            String logo = string(info, "logo", false);
            if (logo != null && !logo.startsWith("https://")) throw new IllegalArgumentException("info.logo is not an https URL");
        }
        JsonObject variant = object(json, "variants");
        if (variant == null) throw new IllegalArgumentException("'variants' is missing");
        for (Map.Entry<String, JsonElement> catalog : variant.entrySet()) {
            String name = catalog.getKey();
            // The empty name is the default variant and is allowed without the variant check.
            if (!name.isEmpty() && !Source.isVariant(name)) throw new IllegalArgumentException('\'' + name + "' is not a variant");
            if (!(catalog.getValue() instanceof JsonArray) || catalog.getValue().getAsJsonArray().size() == 0) throw new IllegalArgumentException("variants['" + name + "'] is not a non-empty array");
            ArrayList<Entry> entries = new ArrayList<>();
            ArrayList<String> pairs = new ArrayList<>();
            // place builds a path such as $.variants["x"][1] used in Invalid messages.
            String place = "$.variants[\"" + name + "\"]";
            for (JsonElement element : catalog.getValue().getAsJsonArray()) {
                if (!(element instanceof JsonObject)) throw new IllegalArgumentException("an entry of '" + name + "' is not an object");
                Entry entry = entry(element.getAsJsonObject(), place + "[" + entries.size() + "]");
                // side and platform joined by a newline form the key; pairs grows together with
                // entries, so the index found is also the index of the earlier entry.
                int duplicate = pairs.indexOf(entry.side + '\n' + entry.platform);
                if (duplicate >= 0) throw new Invalid(place + "[" + entries.size() + "]", "has the side and the platform of " + place + "[" + duplicate + "]");
                pairs.add(entry.side + '\n' + entry.platform);
                entries.add(entry);
            }
            // Entries are stored read-only and in file order; variants keep the order in which the
            // JSON object iterates them.
            manifest.variants.put(name, Collections.unmodifiableList(entries));
        }
        return manifest;
    }

    public static final String MODPACK_KEY = "@modpack";
    public static final String MODPACK_RANGE = "*";
    private static final Pattern PLATFORM = Pattern.compile("[A-Za-z0-9_]+(?:[.-][A-Za-z0-9_]+)*");
    final JsonObject json;
    final String packageFile;

    /**
     * Filled only by entry; urls are empty for an embedded asset and src is null for a downloaded
     * one.
     */
    public static final class Asset {
        String type;
        final List<String> urls = new ArrayList<>();
        String src;
        final List<Place> place = new ArrayList<>();

        // Whether the asset is a Bedrock pack, addon or world.
        public boolean bedrock() { return type.equals("mcpack") || type.equals("mcaddon") || type.equals("mcworld"); }

        /**
         * For example: type "zip", from u1 or u2; or: type "mcmod", the file 'a.so' of the archive
         * of the package.
         */
        public String describe() {
            return "type \"" + type + "\", " + (src != null ? "the file '" + src + "' of the archive of the package" : "from " + String.join(" or ", urls));
        }

        /**
         * True only for a typed asset declared with src.
         */
        public boolean embedded() { return src != null; }
    }

    /**
     * One installable form of a package for one side and platform; deps keep insertion order,
     * without virtual keys.
     */
    public static final class Entry {
        boolean modpack;
        String side, platform;
        final Map<String, String> deps = new LinkedHashMap<>();
        final List<Asset> assets = new ArrayList<>();
        final List<String> preserve = new ArrayList<>();
        final List<String> purge = new ArrayList<>();
        final List<String> preInstall = new ArrayList<>();
        final List<String> postInstall = new ArrayList<>();
        final List<String> preUninstall = new ArrayList<>();
        final List<String> postUninstall = new ArrayList<>();

        // Whether the entry has a Bedrock pack (mcpack or mcaddon).
        public boolean hasPacks() {
            // Unlike Asset.bedrock, an mcworld does not count here.
            for (Asset asset : assets) if (asset.type.equals("mcpack") || asset.type.equals("mcaddon")) return true;
            return false;
        }

        // Null when the entry has none.
        public Asset mcmod() {
            // Returns the first mcmod only; use mcmods for a modpack entry that may have several.
            for (Asset asset : assets) if (asset.type.equals("mcmod")) return asset;
            return null;
        }

        // A modpack may bundle more than one mcmod in one entry.
        public List<Asset> mcmods() {
            ArrayList<Asset> found = new ArrayList<>();
            for (Asset asset : assets) if (asset.type.equals("mcmod")) found.add(asset);
            return found;
        }
    }

    // An error at a given place of the package file; its message is shown as it is.
    public static final class Invalid extends IllegalArgumentException {
        /**
         * The message is built fully here, so invalid passes it on without adding a prefix.
         */
        public Invalid(String place, String level) {
            super("Invalid package file at " + place + ": " + level + ".");
        }
    }

    public static final class Place {
        public enum Form { FILE, DIRECTORY, GLOB }

        final String src, dest;
        final Form form;

        public Place(String src, String dest) {
            this.src = src;
            this.dest = dest;
            form = Glob.hasMeta(src) ? Form.GLOB : src.isEmpty() || src.endsWith("/") ? Form.DIRECTORY : Form.FILE;
        }
    }
}
