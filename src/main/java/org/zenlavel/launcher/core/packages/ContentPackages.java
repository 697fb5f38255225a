/*
 * Classifies Bedrock content archives, content folders and mod folders, and wraps them into lip
 * packages under a target. A file or folder becomes a Listing: zip(ZipFile) and folder read bodies
 * on demand, while zip(InputStream) keeps only small metadata bodies. classify inspects a Listing
 * and yields a Content holding a type, an internal id, a version and a name, or null. land then
 * writes the asset through a Writer, adds a generated lip.toml in a temporary folder and hands
 * that folder to LocalSources.importDirectory. landMod follows the same path for mod folders, with
 * their manifest name rewritten.
 */
package org.zenlavel.launcher.core.packages;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.zenlavel.launcher.core.mods.FileHandler;
import org.zenlavel.launcher.core.packages.engine.Bedrock;
import org.zenlavel.launcher.core.packages.engine.Config;
import org.zenlavel.launcher.core.packages.engine.PackageEngine;

/**
 * Wraps Bedrock content (.mcpack/.mcaddon/.mcworld) and mod folders into lip packages.
 */
public final class ContentPackages {

    /** First zenlavel.internal/ segment per content type. */
    public enum Type {
        /**
         * PACKAGE has no asset segment, so Content gives it a null id; the public land never
         * stages it because it returns before staging.
         */
        PACKAGE(null),
        MOD("mcmod"),
        WORLD("mcworld"),
        ADDON("mcaddon"),
        PACK("mcpack");
        public final String asset;

        Type(String asset) {
            this.asset = asset;
        }
    }

    static final String ASSET = "content";  // base name of the bundled asset file, e.g. content.mcpack
    private static final String LIP_TOML = "lip.toml";
    private static final String TOOTH_JSON = "tooth.json";
    /**
     * Prefix of every wrapped id; isContent matches it case-insensitively after trimming.
     */
    public static final String INTERNAL = "zenlavel.internal/";
    private ContentPackages() {
    }

    /** Shallow-first order. */
    public static int compareDepth(String a, String b) {
        // Orders by Bedrock.depth first, lower depth before higher, and breaks ties with
        // String.compareTo.
        return depthOrder(a, b);
    }

    public static String assetFile(Type t) {
        // For example, PACK gives "content.mcpack" and MOD gives "content.mcmod".
        return ASSET + '.' + t.asset;
    }

    /** Zip a folder, overriding or injecting its manifest. */
    public static void zipFolderWithManifest(File source, byte[] manifest, OutputStream out)
            throws IOException {
        zipFolder(source, out, manifest);
    }

    public static void writeFileOrFolder(File source, OutputStream out) throws IOException {
        writeSource(source, out);
    }

    /**
     * Paths in a zip listing use '/' separators, and read returns null for any path it has no body
     * for.
     */
    public interface Listing {
        List<String> files();

        /** Body of a file entry, or null. */
        byte[] read(String path) throws IOException;
    }

    /** Resolved wrap: zenlavel.internal/<asset>/<id>. */
    public static final class Content {
        public final Type type;
        public final String id;
        public final String version;
        public final String name;

        public Content(Type type, String id, String version, String name) {
            this.type = type;
            // For example, PACK with id "abc" becomes "zenlavel.internal/mcpack/abc".
            this.id = type == Type.PACKAGE ? null : INTERNAL + type.asset + '/' + id;
            this.version = version;
            this.name = name;
        }
    }

    /** Where the content landed and what it is. */
    public static final class Landed {
        public final String source;
        public final Content content;

        public Landed(String source, Content content) {
            this.source = source;
            this.content = content;
        }
    }

    /**
     * Fills the staged asset file; land calls it once, with the file already open.
     */
    public interface Writer {
        void write(OutputStream out) throws IOException;
    }

    /** Dispatch package -> mod -> world -> pack/addon. */
    public static Content classify(Listing fs, String fileName) throws IOException {
        // Strips macOS resource folders so their stray manifests never count as packs.
        List<String> files = new ArrayList<>();
        for (String p : fs.files())
            if (!p.equals("__MACOSX") && !p.startsWith("__MACOSX/"))  // skip macOS Finder junk
                files.add(p);
        String name = fileName == null ? "" : fileName.trim().toLowerCase(Locale.ROOT);

        // Null here means the name has none of the .mcpack, .mcaddon, .mcworld or .mctemplate
        // extensions.
        Type declared = typeOf(fileName);
        // Already a zenlavel package: treat as a package
        boolean mcmod = name.endsWith(".mcmod");
        // Only an undeclared name can be a package, and only with lip.toml or tooth.json at the
        // root of the listing.
        if (declared == null && (files.contains("lip.toml") || files.contains(TOOTH_JSON)))
            return new Content(Type.PACKAGE, null, null, stem(fileName));
        if (declared == null) {
            // The mod check runs before the world and pack checks; the root manifest body may be
            // null when there is none.
            FileHandler.McmodCheck m = FileHandler.checkMcmod(files, fs.read("manifest.json"));
            if (m.problem == null) {
                String version = version(m.manifest.get("version"));
                return new Content(Type.MOD, m.modName, version, m.modName);
            }
            // A .mcmod file whose manifest fails is not content either.
            if (mcmod) return null;
        }

        // Then world
        if (declared == null || declared == Type.WORLD) {
            // A declared world returns this result even when it is null, so a .mcworld is never
            // reclassified as a pack.
            Content w = world(fs, files, fileName);
            if (w != null || declared == Type.WORLD) return w;
        }

        // Then bedrock package
        int packCount = 0;
        // Any nested .mcpack archive makes the content an addon further down.
        for (String f : files)
            if (f.toLowerCase(Locale.ROOT).endsWith(".mcpack")) packCount++;
        List<String> dirs = Bedrock.dirsOf(files, "manifest.json");
        // Shallow-first order lets a parent pack be accepted before its subfolders are examined.
        dirs.sort((a, b) -> depthOrder(a, b));
        List<String> kept = new ArrayList<>();
        List<Bedrock.Pack> packs = new ArrayList<>();
        for (String d : dirs) {
            boolean childOfKept = false;
            // Skips folders inside an accepted pack; an accepted root "" covers every folder, so a
            // root manifest yields a single pack.
            for (String k : kept) if (k.isEmpty() || d.startsWith(k + "/")) { childOfKept = true; break; }
            if (childOfKept) continue;
            Bedrock.Pack p = Bedrock.pack(fs.read(d.isEmpty() ? "manifest.json" : d + "/manifest.json"), d);
            // Unparseable manifests are not kept, so folders below them can still be tried.
            if (p == null) continue;
            kept.add(d);
            packs.add(p);
        }
        if (packs.isEmpty() && packCount == 0) return null;  // nothing recognisable
        if (declared == Type.PACK && packs.isEmpty()) return null;  // typed as a pack, but no importable pack
        // For example, an undeclared zip with two pack folders becomes ADDON. A .mcaddon name also
        // becomes ADDON, and its id comes from the file name, so "My Addon.mcaddon" gives
        // "my-addon". A .mcpack holding two packs skips this branch and uses the first one.
        if (declared != Type.PACK && (declared != null || packCount != 0 || packs.size() != 1))
            return new Content(Type.ADDON, slug(stem(fileName)), "0.0.0", stem(fileName));
        Bedrock.Pack p = packs.get(0);
        // Falls back to the file stem when the pack name is missing, blank or begins with "pack.".
        String nm = p.name == null || p.name.trim().isEmpty() || p.name.trim().startsWith("pack.") ? stem(fileName) : p.name.trim();
        return new Content(Type.PACK, p.id, version(p.version), nm);
    }

    /** Whether the file name has a Bedrock content extension. */
    public static boolean isBedrockFile(String file) {
        return typeOf(file) != null;
    }

    private static int depthOrder(String a, String b) {
        return Bedrock.depth(a) != Bedrock.depth(b) ? Bedrock.depth(a) - Bedrock.depth(b) : a.compareTo(b);
    }

    /** A folder is zipped, a plain file is copied verbatim. */
    private static void writeSource(File source, OutputStream out) throws IOException {
        // A folder is zipped without a manifest override; a file is copied byte for byte, so an
        // archive stays unchanged.
        if (source.isDirectory()) {
            zipFolder(source, out, null);
            return;
        }
        try (InputStream in = new FileInputStream(source)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The loop stops as soon as read returns 0 or -1.
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** Read a stream to its end. */
    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        copy(in, buf);
        return buf.toByteArray();
    }

    /** Zip a folder, optionally overriding its manifest (or injecting one if it has none). */
    public static void zipFolder(File folder, OutputStream out, byte[] manifest) throws IOException {
        // The stream is finished but never closed, so the caller still owns out and must close it.
        ZipOutputStream zos = new ZipOutputStream(out);
        boolean placed = false;
        for (String file : ModpackExport.walk(folder)) {
            ZipEntry entry = new ZipEntry(file);
            zos.putNextEntry(entry);
            // Only the root "manifest.json" is replaced; nested manifests are copied as they are.
            if (manifest != null && file.equals("manifest.json")) {
                zos.write(manifest);
                placed = true;
            } else {
                try (InputStream in = new FileInputStream(new File(folder, file))) {
                    copy(in, zos);
                }
            }
            zos.closeEntry();
        }
        // When the folder has no root manifest, the supplied one is added as an extra entry.
        if (manifest != null && !placed) {
            zos.putNextEntry(new ZipEntry("manifest.json"));
            zos.write(manifest);
            zos.closeEntry();
        }
        zos.finish();
    }

    /** Stage a mod folder as a lip package, with its manifest name normalised. */
    public static Landed landMod(File target, File folder, String fileName, String target_code)
            throws IOException {
        // For example, "My Mod!" becomes "My_Mod_", which serves as both the manifest name and the
        // id.
        String name = modName(fileName);
        File manifestFile = new File(folder, "manifest.json");
        JsonObject manifest = manifestFile.isFile() ?
                Bedrock.lenientObject(Files.readAllBytes(manifestFile.toPath())) : null;
        // An unreadable or missing manifest starts from an empty object, so the mod still gets a
        // name.
        if (manifest == null) {
            manifest = new JsonObject();
        }
        manifest.addProperty("name", name);
        // Pretty-printed and without HTML escaping, so characters such as '<' stay literal in the
        // rewritten manifest.
        byte[] normalized = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
                .create().toJson(manifest).getBytes(StandardCharsets.UTF_8);
        Content content = new Content(Type.MOD, name, version(manifest.get("version")), name);
        // The folder is zipped only when land's Writer runs inside the staging folder.
        return new Landed(land(target, content, target_code, out -> zipFolder(folder, out, normalized)), content);
    }

    /** Create lip package */
    private static String land(File target, Content content, String target_code, Writer write)
            throws IOException {
        File localDirectory = LocalSources.localDir(target);
        // staged in a temporary folder that is removed afterwards
        File tempDirectory = new File(localDirectory, ".tmp-" + java.util.UUID.randomUUID());
        File directory = new File(tempDirectory,
                LocalSources.folderName(content.type.asset + "-" + content.id.substring(content.id.lastIndexOf('/') + 1)));
        if (!directory.mkdirs()) throw new IOException("cannot create " + directory);
        try {
            try (OutputStream out = new FileOutputStream(new File(directory, assetFile(content.type)))) {
                write.write(out);
            }
            // The asset is written first. If manifest rejects the generated TOML, its
            // IllegalArgumentException still passes through the finally block.
            Files.write(new File(directory, LIP_TOML).toPath(), ContentPackages.manifest(content, target_code));
            return LocalSources.importDirectory(target, LocalSources.fileNode(directory)).getAbsolutePath();
        } finally {
            // Runs on success and on failure, so no staging folder is left behind.
            Config.delete(tempDirectory);
        }
    }

    /** Wrap a content file into the target. */
    public static Landed land(File target, File file, String fileName, String target_code)
            throws IOException {
        Content classification = classify(file, fileName);
        if (classification == null)
            throw new IOException(stem(fileName) + " is not a package, mod, world, addon or pack");
        // Packages are not re-wrapped; the original path is reported as the landing place.
        if (classification.type == Type.PACKAGE) return new Landed(file.getAbsolutePath(), classification);
        return new Landed(land(target, classification, target_code, out -> writeSource(file, out)), classification);
    }

    /** Classify a file on disk. */
    public static Content classify(File file, String fileName) throws IOException {
        // Only a ZipException maps to null; other read errors propagate.
        if (file.isDirectory()) return classify(folder(file), fileName);
        try (ZipFile zip = new ZipFile(file)) {
            return classify(zip(zip), fileName);
        } catch (ZipException notAZip) {
            return null;  // not a zip archive
        }
    }

    /** Lists the file entries of a zip archive, first entry per normalised path. */
    public static Listing zip(ZipFile zip) {
        // The map keeps each normalised path's first entry, which read uses to fetch bodies lazily
        // from the open ZipFile.
        List<String> files = new ArrayList<>();
        Map<String, ZipEntry> directories = new LinkedHashMap<>();
        for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
            ZipEntry entry = en.nextElement();
            if (entry.isDirectory()) continue;
            // For example, ".\\a\\manifest.json" becomes "./a/manifest.json" and then
            // "a/manifest.json".
            String cleaned = entry.getName().replace('\\', '/');
            while (cleaned.startsWith("./")) {
                cleaned = cleaned.substring(2);
            }
            // Duplicate paths keep the first entry only.
            if (cleaned.isEmpty() || directories.containsKey(cleaned)) continue;
            directories.put(cleaned, entry);
            files.add(cleaned);
        }
        return new Listing() {
            @Override
            public List<String> files() {
                return files;
            }

            @Override
            public byte[] read(String path) throws IOException {
                ZipEntry entry = directories.get(path);
                if (entry == null) return null;
                // The ZipFile must still be open; classify(File) closes it once classification
                // returns.
                try (InputStream in = zip.getInputStream(entry)) {
                    return readStream(in);
                }
            }
        };
    }

    public static Listing folder(File folder) {
        List<String> files = ModpackExport.walk(folder);
        return new Listing() {
            @Override
            public List<String> files() {
                return files;
            }

            @Override
            public byte[] read(String path) throws IOException {
                File file = new File(folder, path);
                // Only paths that walk listed are read, and folders give null.
                return files.contains(path) && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            }
        };
    }

    public static boolean isContent(String id) {
        return id != null && id.trim().toLowerCase(Locale.ROOT).startsWith(INTERNAL);
    }

    public static Type typeOfId(String id) {
        if (!isContent(id)) return null;
        // For example, "zenlavel.internal/mcworld/my-world" leaves "mcworld/my-world", whose segment
        // "mcworld" maps to WORLD.
        String rest = id.trim().substring(INTERNAL.length());
        int slash = rest.indexOf('/');
        String asset = slash < 0 ? rest : rest.substring(0, slash);
        for (Type type : Type.values()) {
            // PACKAGE never matches because its asset is null.
            if (type.asset != null && type.asset.equalsIgnoreCase(asset)) return type;
        }
        return null;
    }

    public static Type typeOf(String fileName) {
        String name = fileName == null ? "" : fileName.trim().toLowerCase(Locale.ROOT);
        if (name.endsWith(".mcpack")) return Type.PACK;
        if (name.endsWith(".mcaddon")) return Type.ADDON;
        if (name.endsWith(".mcworld") || name.endsWith(".mctemplate")) return Type.WORLD;
        return null;
    }

    public static String stem(String fileName) {
        String name = fileName == null ? "" : fileName.trim();
        // Handles both separators. For example, "C:\\x\\pack.v2.mcpack" gives "pack.v2", and a
        // name like ".hidden" keeps its leading dot because dot must be above 0.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        name = name.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String slug(String name) {
        // For example, "My World!" becomes "my-world".
        String s = (name == null ? "" : name).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        if (s.isEmpty()) return "content";
        // An empty slug becomes "content", and a bare "v12" becomes "content-v12".
        return s.matches("v[0-9]+") ? "content-" + s : s;
    }

    /** A lip version from whatever the manifest's version field holds. */
    public static String version(JsonElement value) {
        List<String> parts = new ArrayList<>();
        // An array such as [1,20,0] gives "1.20.0"; non-primitive elements become "x", which later
        // fails the digit test.
        if (value != null && value.isJsonArray())
            for (JsonElement el : value.getAsJsonArray()) parts.add(el.isJsonPrimitive() ? el.getAsString() : "x");
        else if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            String s = value.getAsString().trim();
            // "v1.2.3" drops the "v". The -1 limit keeps empty trailing parts, so "1.2." gives
            // three parts and fails.
            Collections.addAll(parts, (s.startsWith("v") || s.startsWith("V") ? s.substring(1) : s).split("\\.", -1));
        }
        if (parts.size() == 3) {
            StringBuilder sb = new StringBuilder();
            for (String part : parts) {
                if (!part.matches("[0-9]{1,18}")) return "0.0.0";
                // BigInteger drops leading zeros, so "01.02.3" gives "1.2.3"; anything other than
                // exactly three parts of 1 to 18 digits gives "0.0.0".
                sb.append(sb.length() == 0 ? "" : ".").append(new BigInteger(part));
            }
            return sb.toString();
        }
        return "0.0.0";
    }

    /** The shallowest level.dat folder names the world after its levelname.txt. */
    private static Content world(Listing fs, List<String> files, String fileName) throws IOException {
        // The shallowest folder holding level.dat is the world root, and "" is the archive root.
        String root = Bedrock.shallowest(Bedrock.dirsOf(files, "level.dat"));
        if (root == null) return null;
        byte[] levelname = fs.read(root.isEmpty() ? "levelname.txt" : root + "/levelname.txt");
        // The first line of levelname.txt, trimmed, names the world; when it is blank, the file
        // stem is used instead.
        String name = levelname == null ? "" : Bedrock.firstLine(new ByteArrayInputStream(levelname)).trim();
        if (name.isEmpty()) name = stem(fileName);
        return new Content(Type.WORLD, slug(name), "0.0.0", name);
    }

    public static byte[] manifest(Content content, String target_code) {
        StringBuilder lip = new StringBuilder();
        // Every value is written through ModpackExport.str, and the [info] table appears only for
        // a non-blank name.
        lip.append("format = 4\nid = ").append(ModpackExport.str(content.id)).append('\n');
        lip.append("version = ").append(ModpackExport.str(content.version)).append('\n');
        if (content.name != null && !content.name.trim().isEmpty())
            lip.append('\n').append("[info]\nname = ")
                    .append(ModpackExport.str(content.name.trim())).append('\n');
        // Declares a single client variant under the empty key, for platform target_code, whose
        // one asset is the staged content file.
        lip.append('\n').append("[[variants.\"\"]]\nside = \"client\"\nplatform = ")
                .append(ModpackExport.str(target_code))
                .append("\nassets = [{ type = ").append(ModpackExport.str(content.type.asset))
                .append(", src = ").append(ModpackExport.str(assetFile(content.type))).append(" }]\n");
        byte[] out = lip.toString().getBytes(StandardCharsets.UTF_8);
        // Validates the generated text and throws instead of returning a package file that fails
        // the check.
        String problem = PackageEngine.checkPackageFile(out);
        if (problem != null) throw new IllegalArgumentException(problem);
        return out;
    }

    // A mod name: letters, digits, '.', '_' and '-', starting with a letter or digit.
    private static final Pattern MOD_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    public static String modName(String fileName) {
        // For example, "__my mod" becomes "__my_mod" and then "my_mod"; if nothing valid is left,
        // the name is "mod".
        String name = (fileName == null ? "" : fileName.trim())
                .replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^[._-]+", "");
        return MOD_NAME.matcher(name).matches() ? name : "mod";
    }

    public static byte[] readStream(InputStream in) throws IOException {
        return readAll(in);
    }

    /** Lists a zip stream's file entries, keeping the bodies of manifests, level names and package files. */
    public static Listing zip(InputStream in) throws IOException {
        List<String> files = new ArrayList<>();
        Map<String, byte[]> small = new LinkedHashMap<>();
        // Closing the ZipInputStream also closes in.
        try (ZipInputStream zis = new ZipInputStream(in)) {
            for (ZipEntry en; (en = zis.getNextEntry()) != null; ) {
                if (en.isDirectory()) continue;
                String path = en.getName().replace('\\', '/');
                while (path.startsWith("./")) {
                    path = path.substring(2);
                }
                // Keeps the first occurrence of each normalised path.
                if (path.isEmpty() || small.containsKey(path) || files.contains(path)) continue;
                files.add(path);
                String base = path.substring(path.lastIndexOf('/') + 1);
                // Bodies are kept for manifest.json and levelname.txt at any depth, and for
                // lip.toml or tooth.json only at the root; read returns null for everything else.
                if (base.equals("manifest.json") || base.equals("levelname.txt")
                        || path.equals(LIP_TOML) || path.equals(TOOTH_JSON))
                    small.put(path, readAll(zis));
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised while reading entries is reported as an
            // IOException.
            throw new IOException("not a valid ZIP archive", e);
        }
        return new Listing() {
            @Override
            public List<String> files() {
                return files;
            }

            @Override
            public byte[] read(String path) {
                return small.get(path);
            }
        };
    }
}
