/*
 * Finds, locates and loads the JSON Schema for a mod's config file. writtenReference reads a
 * location written in the config itself, and defaultReference supplies a sibling file name when
 * none is written. resolve turns a location into a URI: an https URL is kept as is, and anything
 * else is taken as a path relative to the config file's directory. load reads that URI from disk
 * only when it lies inside the mod directory, or downloads it through Fetch with a hash-named
 * cache copy as fallback, and then parses the text as JSON.
 */
package org.zenlavel.launcher.core.mods.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.zenlavel.launcher.core.packages.engine.TextFormats;

public final class SchemaSource {

    /**
     * Upper bound of 8 MiB on a local schema file, checked by size before the file is read.
     */
    public static final int MAX_SCHEMA_SIZE = 8 * 1024 * 1024;

    private final File modDir;
    /**
     * May be null, in which case downloads are neither saved nor read back from a cache.
     */
    private final File cacheDir;
    /**
     * May be null, in which case every https load fails unless a cached copy already exists.
     */
    private final Fetch fetch;

    public SchemaSource(File modDir, Fetch fetch, File cacheDir) {
        this.modDir = modDir;
        this.fetch = fetch;
        this.cacheDir = cacheDir;
    }

    public interface Fetch {
        byte[] get(String url) throws IOException;
    }

    /**
     * A schema location as written, with member true when it came from a JSON $schema member and
     * false when it came from a TOML directive.
     */
    public static final class Reference {
        public final String value;
        public final boolean member;

        public Reference(String value, boolean member) {
            this.value = value;
            this.member = member;
        }
    }

    public File modDir() {
        return modDir;
    }

    /**
     * Replaces the last extension, so config.toml gives config.schema.json; a name with no dot, or
     * whose only dot is its first character such as .env, keeps the whole name as stem and gives
     * .env.schema.json.
     */
    public static String defaultReference(String name) {
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        return stem + ".schema.json";
    }

    /**
     * The TOML directive is checked first, so for TOML content it wins over a $schema key in the
     * parsed value. A $schema that is a number, array or object is ignored. Returns null when
     * neither source yields a location.
     */
    public static Reference writtenReference(
            String format, String content, JsonElement value) {
        if ("toml".equals(format)) {
            String location = directive(content);
            if (location != null) {
                return new Reference(location, false);
            }
        }
        if (value != null && value instanceof JsonObject) {
            JsonObject map = value.getAsJsonObject();
            JsonElement location = map.get("$schema");
            if (location != null && location instanceof JsonPrimitive
                    && location.getAsJsonPrimitive().isString()) {
                return new Reference(location.getAsString(), true);
            }
        }
        return null;
    }

    /**
     * The https prefix is matched case-sensitively and must name a host. Rooted paths and anything
     * containing a colon, which includes Windows drive letters and other schemes, are refused.
     * Everything else resolves against the file's directory, so schemas/a.json next to
     * mods/x/config.toml gives file:/.../mods/x/schemas/a.json; containment in the mod is checked
     * later, in load.
     */
    public URI resolve(File file, String location) throws SchemaException {
        if (location.startsWith("https://")) {
            try {
                URI url = new URI(location);
                if (url.getHost() == null || url.getHost().isEmpty()) {
                    throw new SchemaException(location + " is not a URL.");
                }
                return url;
            } catch (URISyntaxException ex) {
                throw new SchemaException(location + " is not a URL.");
            }
        }
        if (location.startsWith("/") || location.startsWith("\\")
                || location.contains(":")) {
            throw new SchemaException(
                    location + " is neither an https URL nor a file of the mod.");
        }

        java.net.URI relative;
        try {
            // Backslashes become slashes so Windows-style relative paths resolve, and this
            // constructor quotes illegal characters such as spaces instead of rejecting them.
            // A #fragment is passed apart, so it stays a fragment and is not quoted into the path.
            String path = location.replace('\\', '/');
            int hash = path.indexOf('#');
            relative = new java.net.URI(null, null, hash < 0 ? path : path.substring(0, hash),
                    hash < 0 ? null : path.substring(hash + 1));
        } catch (java.net.URISyntaxException ex) {
            throw new SchemaException(location + " is not a relative reference.");
        }
        java.net.URI base = directoryUri(file.getParentFile());
        return base.resolve(relative);
    }

    /**
     * Forces a leading and a trailing slash. The trailing slash makes URI.resolve append to the
     * directory rather than replace its last segment. On Windows, C:\mods becomes /C:/mods/.
     */
    private static java.net.URI directoryUri(File directory) {
        String path = directory.toPath().toAbsolutePath().toString()
                .replace(File.separatorChar, '/');
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        try {
            return new java.net.URI("file", null, path, null);
        } catch (java.net.URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Only the file and https schemes are read, compared without regard to case. Failures in
     * reading, in UTF-8 decoding and in JSON parsing all surface as SchemaException naming the
     * location.
     */
    public JsonElement load(String location) throws SchemaException {
        java.net.URI url;
        try {
            url = new java.net.URI(location);
        } catch (java.net.URISyntaxException ex) {
            throw new SchemaException(location + " is not a URL.");
        }
        String scheme = url.getScheme() == null
                ? "" : url.getScheme().toLowerCase(Locale.ROOT);

        byte[] raw;
        if (scheme.equals("file")) {
            raw = file(url);
        } else if (scheme.equals("https")) {
            raw = https(location);
        } else {
            throw new SchemaException(
                    location + " is neither an https URL nor a file of the mod.");
        }

        String text;
        try {
            text = TextFormats.utf8(raw);
        } catch (IllegalArgumentException ex) {
            throw new SchemaException(location + " is not UTF-8 text.");
        }
        try {
            return ConfigParser.parse("json", text);
        } catch (ConfigException ex) {
            throw new SchemaException(location + " is not a JSON Schema: " + ex.getMessage());
        }
    }

    /**
     * Both the mod directory and the target are resolved with toRealPath before ConfigFiles.within
     * compares them, so links and .. segments are followed before containment is judged. A missing
     * target raises NoSuchFileException and is reported as no such file.
     */
    private byte[] file(java.net.URI url) throws SchemaException {
        Path path;
        try {
            path = Paths.get(url);
        } catch (RuntimeException ex) {
            throw new SchemaException(url + " is not a file of the mod.");
        }
        try {
            Path real;
            Path root = modDir.toPath().toRealPath();
            real = path.toRealPath();
            if (!ConfigFiles.within(root, real)) {
                throw new SchemaException(path + " is not in the directory of the mod.");
            }
            if (!Files.isRegularFile(real, LinkOption.NOFOLLOW_LINKS)) {
                throw new SchemaException("There is no file " + path + ".");
            }
            if (Files.size(real) > MAX_SCHEMA_SIZE) {
                throw new SchemaException(path + " is too large.");
            }
            return Files.readAllBytes(real);
        } catch (NoSuchFileException ex) {
            throw new SchemaException("There is no file " + path + ".");
        } catch (IOException ex) {
            throw new SchemaException("Cannot read " + path + ": " + ex.getMessage());
        }
    }

    /**
     * Network first, cache second. A successful download is written atomically to its cache slot
     * and is returned even if that write fails. On any download failure, including a null Fetch, a
     * cached copy is returned; only when it is missing or unreadable does the download error
     * surface.
     */
    private byte[] https(String location) throws SchemaException {
        File slot = cacheDir == null ? null
                : new File(cacheDir, cacheEntryName(location));
        IOException downloadError;
        try {
            if (fetch == null) {
                throw new IOException("downloads are not allowed");
            }
            byte[] raw = fetch.get(location);
            if (slot != null) {
                try {
                    TextFormats.writeAtomically(slot, raw);
                } catch (IOException ex) {
                    // A schema that could not be saved still helps this one load.
                }
            }
            return raw;
        } catch (IOException ex) {
            downloadError = ex;
        }
        if (slot != null && slot.isFile()) {
            try {
                return Files.readAllBytes(slot.toPath());
            } catch (IOException ignored) {
            }
        }
        throw new SchemaException(
                "Cannot get " + location + ": " + downloadError.getMessage());
    }

    /**
     * Uses the first 8 bytes of the SHA-256 of the location, giving http- followed by 16 lowercase
     * hex digits, so the same URL always maps to the same cache file.
     */
    public static String cacheEntryName(String location) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256")
                    .digest(location.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
        StringBuilder name = new StringBuilder("http-");
        for (int i = 0; i < 8; i++) {
            name.append(String.format("%02x", digest[i] & 0xff));
        }
        return name.toString();
    }

    /**
     * Scans only the leading comment block: blank lines are skipped, and the first line not
     * starting with # ends the search with null. A line counts only when #:schema is followed by
     * end of line, a space or a tab, so #:schemas is passed over. An empty location yields null,
     * and a leading byte order mark is dropped first.
     */
    private static String directive(String content) {
        String text = content.startsWith("\uFEFF") ? content.substring(1) : content;
        // Limit -1 keeps trailing empty pieces; CRLF lines keep their \r here, which stripCr
        // removes.
        for (String current : text.split("\n", -1)) {
            String line = trim(stripCr(current));
            if (line.isEmpty()) {
                continue;
            }
            if (!line.startsWith("#")) {
                return null;
            }
            if (!line.startsWith("#:schema")) {
                continue;
            }
            String rest = line.substring("#:schema".length());
            if (!rest.isEmpty() && rest.charAt(0) != ' ' && rest.charAt(0) != '\t') {
                continue;
            }
            String location = trim(rest);
            return location.isEmpty() ? null : location;
        }
        return null;
    }

    private static String stripCr(String line) {
        int end = line.length();
        while (end > 0 && line.charAt(end - 1) == '\r') {
            end--;
        }
        return line.substring(0, end);
    }

    /**
     * Strips only spaces and tabs, unlike String.trim, which also removes other control
     * characters.
     */
    private static String trim(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && (value.charAt(start) == ' ' || value.charAt(start) == '\t')) {
            start++;
        }
        while (end > start && (value.charAt(end - 1) == ' ' || value.charAt(end - 1) == '\t')) {
            end--;
        }
        return value.substring(start, end);
    }
}
