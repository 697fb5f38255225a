/*
 * Manages a config directory holding a TOML file with an optional GitHub proxy URL, plus a cache
 * directory whose size it reports and whose contents it deletes. Reading the proxy first migrates
 * the older JSON file when the TOML file is absent, and every write produces format 4 and removes
 * the legacy file. Proxy access is synchronized per instance, so read-migrate and write sequences
 * do not interleave. Malformed or unreadable config reads as no proxy, not as an error.
 */
package org.zenlavel.launcher.core.packages.engine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;

import org.zenlavel.launcher.core.mods.config.ExceptionMessages;
import org.zenlavel.launcher.core.packages.engine.PackageException.Kind;

public final class Config {
    static final String FILE = "config.toml";
    static final String LEGACY_FILE = "liprc.json";
    private final File cacheDir;
    private final File configDir;

    public Config(File configDir, File cacheDir) {
        this.configDir = configDir;
        this.cacheDir = cacheDir;
    }

    public static boolean delete(File target) {
        boolean ok = true;
        // Symbolic links are not descended into, so only the link itself is removed and its
        // target's contents are left alone.
        File[] children = java.nio.file.Files.isSymbolicLink(target.toPath()) ? null : target.listFiles();
        if (children != null) {
            for (File child : children) {
                // Every child is visited even after a failure, and the result is false if any
                // deletion failed.
                ok &= delete(child);
            }
        }
        // A target that is already absent counts as deleted.
        return ok & (target.delete() || !target.exists());
    }

    private static boolean isUri(String raw) {
        try {
            return new URI(raw).isAbsolute();
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    private void migrateLegacy() throws IOException {
        File legacy = new File(configDir, LEGACY_FILE);
        if (!legacy.isFile()) {
            return;
        }
        JsonElement parsed;
        try {
            parsed = TextFormats.parseJson(java.nio.file.Files.readAllBytes(legacy.toPath()));
        } catch (IllegalArgumentException broken) {
            // A legacy file that fails to parse is left in place and no TOML file is written.
            return;
        }
        if (!(parsed instanceof JsonObject)) {
            return;
        }
        JsonObject object = parsed.getAsJsonObject();
        // Only a legacy file without format_version, or with version 3, is migrated.
        if (object.has("format_version") && !Manifest.isNumber(object.get("format_version"), 3)) {
            return;
        }
        JsonElement proxy = object.get("github_proxy");
        JsonObject config = new JsonObject();
        config.addProperty("format", (Number) 4);
        // Only a string proxy is carried over; githubProxy checks later that it is an absolute
        // URI.
        if (proxy != null && (proxy instanceof JsonPrimitive) && proxy.getAsJsonPrimitive().isString()) {
            config.add("github_proxy", proxy);
        }
        TextFormats.writeAtomically(new File(configDir, FILE), TextFormats.writeToml(config));
        // The legacy file is removed only after the new file was written, so a failed write keeps
        // the old settings.
        java.nio.file.Files.deleteIfExists(legacy.toPath());
    }

    private static long size(File target) {
        File[] children = target.listFiles();
        if (children == null) {
            // A path that cannot be listed contributes its length if it is a file, otherwise 0.
            return target.isFile() ? target.length() : 0L;
        }
        long total = 0L;
        for (File child : children) {
            total += size(child);
        }
        return total;
    }

    private void write(String githubProxy) throws PackageException {
        JsonObject config = new JsonObject();
        config.addProperty("format", (Number) 4);
        if (githubProxy != null) {
            config.addProperty("github_proxy", githubProxy);
        }
        try {
            // The directory is created on demand; the write fails if it is missing and cannot be
            // created.
            if (!this.configDir.isDirectory() && !this.configDir.mkdirs()) {
                throw new IOException("cannot create " + this.configDir);
            }
            TextFormats.writeAtomically(new File(this.configDir, FILE), TextFormats.writeToml(config));
            java.nio.file.Files.deleteIfExists(new File(this.configDir, LEGACY_FILE).toPath());
        } catch (IOException e) {
            // IO failures become an IO-kind PackageException that keeps the cause.
            throw new PackageException(Kind.IO, null, ExceptionMessages.message(e, new StringBuilder("Cannot write config.toml: ")), e);
        }
    }

    public void cacheClean() throws PackageException {
        if (!delete(this.cacheDir)) {
            throw new PackageException(Kind.IO, null, "Cannot delete the cache directory " + this.cacheDir);
        }
    }

    public File cacheDir() {
        return this.cacheDir;
    }

    public long cacheSize() {
        return size(this.cacheDir);
    }

    public synchronized void deleteGithubProxy() throws PackageException {
        this.write(null);
    }

    public synchronized String githubProxy() {
        File configFile = new File(this.configDir, FILE);
        try {
            if (!configFile.exists()) {
                // If there was no legacy file either, the read below throws and null is returned.
                this.migrateLegacy();
            }
            JsonObject config = TextFormats.parseToml(java.nio.file.Files.readAllBytes(configFile.toPath()));
            JsonElement proxy = config.get("github_proxy");
            // A proxy is returned only for format 4 and a string that is an absolute URI; anything
            // else yields null.
            return Manifest.isNumber(config.get("format"), 4) && proxy != null && (proxy instanceof JsonPrimitive) && proxy.getAsJsonPrimitive().isString() && isUri(proxy.getAsString()) ? proxy.getAsString() : null;
        } catch (IOException | IllegalArgumentException broken) {
            return null;
        }
    }

    public synchronized void setGithubProxy(String url) throws PackageException {
        // Only absolute https URIs are stored; null, http URIs or relative strings are rejected
        // before anything is written.
        if (url == null || !url.startsWith("https://") || !isUri(url)) {
            throw new PackageException(Kind.INVALID_ARGUMENT, url, "'" + url + "' is not an absolute https:// URI");
        }
        this.write(url);
    }
}
