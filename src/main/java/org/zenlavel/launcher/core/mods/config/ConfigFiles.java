/*
 * Finds and names a mod's configuration files. list walks the config directory and checks the two
 * top-level names, producing slash-separated relative names. resolve turns such a name back into a
 * real file only after rejecting anything that could lead outside the mod's root. formatOf decides
 * the format from the extension alone and is used by isConfigFile and list. The class keeps no
 * state.
 */
package org.zenlavel.launcher.core.mods.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where a mod keeps its configuration files and how they are named.
 *
 * <p>They are {@code config.json}, {@code config.toml}, and the JSON and TOML
 * files under the {@code config/} directory.
 *
 * <p>Files are named by their {@linkplain #relative path relative to the
 * mod's root}, with {@code /} separators and the extension.
 */
public final class ConfigFiles {

    public static final String FORMAT_JSON = "json";
    public static final String FORMAT_TOML = "toml";

    /** The directory, under the mod's root, that holds configuration files. */
    public static final String CONFIG_DIR_NAME = "config";

    private ConfigFiles() {
        // static only
    }

    /**
     * Which format a file is, or {@code null} when it is not a configuration file.
     *
     * <p>Decided by the name rather than by reading the file.
     */
    public static String formatOf(String fileName) {
        // The test is case-sensitive, so config.JSON is not recognized.
        if (fileName.endsWith(".json")) return FORMAT_JSON;
        if (fileName.endsWith(".toml")) return FORMAT_TOML;
        return null;
    }

    /** Whether {@code rel} has the shape of a configuration file's name. */
    public static boolean isConfigFile(String rel) {
        // At the top level only these two exact names count; any other .json or .toml file must
        // sit under config/.
        if (rel.equals("config.json") || rel.equals("config.toml")) return true;
        // For example, config/a/b.toml passes, while config.yaml and other/x.json do not.
        return rel.startsWith(CONFIG_DIR_NAME + "/") && formatOf(rel) != null;
    }

    /**
     * Lists the mod's configuration files, sorted by name.
     *
     * <p>Symbolic links are skipped.
     */
    public static List<String> list(File packRoot) {
        List<String> found = new ArrayList<>();
        // No root gives an empty list rather than an error.
        if (packRoot == null) return found;
        final Path base = packRoot.toPath();
        Path dir = base.resolve(CONFIG_DIR_NAME);

        try {
            // A missing or unreadable config directory adds no entries here, through
            // visitFileFailed or the catch below, and the top-level files are still looked for.
            Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // The walk does not follow links, so a link is reported as a link and skipped.
                    if (attrs.isRegularFile()
                            && !attrs.isSymbolicLink()
                            && formatOf(file.getFileName().toString()) != null) {
                        // Named against the mod root, not the config directory, so entries read
                        // like config/x.json.
                        found.add(relative(base, file));
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e) {
                    // An unreadable entry is passed over instead of ending the walk.
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException | RuntimeException ignored) {
            // A directory that cannot be walked contributes nothing.
        }

        for (String name : new String[] {"config.json", "config.toml"}) {
            // NOFOLLOW_LINKS keeps a link named config.json out of the list.
            if (Files.isRegularFile(base.resolve(name), LinkOption.NOFOLLOW_LINKS)) {
                found.add(name);
            }
        }
        // The top-level names are added after the walk, so sorting is what puts the whole list in
        // name order.
        Collections.sort(found);
        return found;
    }

    /** The path of {@code file} under {@code dir}, with {@code /} separators. */
    private static String relative(Path dir, Path file) {
        StringBuilder rel = new StringBuilder();
        // Iterating a Path yields its name elements, which are joined with / whatever the platform
        // separator is.
        for (Path part : dir.relativize(file)) {
            if (rel.length() > 0) rel.append('/');
            rel.append(part.toString());
        }
        return rel.toString();
    }

    /**
     * The file that {@code rel} names inside {@code packRoot}.
     *
     * <p>{@code rel} is accepted only when it is a configuration file's name
     * with no backslash, colon, empty, {@code .} or {@code ..} segment, and
     * when its real path is the same as its normalized path, lies inside
     * {@code packRoot} and is a regular file.
     */
    public static File resolve(File packRoot, String rel)
            throws ConfigException {
        // Backslashes and colons are refused so the name cannot carry a Windows separator or
        // drive.
        if (rel == null
                || !isConfigFile(rel)
                || rel.indexOf('\\') >= 0 || rel.indexOf(':') >= 0) {
            throw new ConfigException(ConfigException.PATH,
                    "not a configuration file of the mod");
        }
        // The -1 limit keeps trailing empty strings, so a name ending in / or containing // is
        // caught as an empty segment.
        for (String seg : rel.split("/", -1)) {
            if (seg.isEmpty() || seg.equals(".") || seg.equals("..")) {
                throw new ConfigException(ConfigException.PATH,
                        "not a configuration file of the mod");
            }
        }

        try {
            // toRealPath requires the file to exist; a missing file becomes an IOException and so
            // a PATH error below.
            Path root = packRoot.toPath().toRealPath();
            Path real = root.resolve(rel).toRealPath();
            // A real path that differs from the normalized one means a link was followed on the
            // way; startsWith keeps the result inside the root.
            if (!real.equals(root.resolve(rel).normalize())
                    || !real.startsWith(root)) {
                throw new ConfigException(ConfigException.PATH,
                        "not a configuration file of the mod");
            }
            // A directory named like a configuration file is refused here.
            if (!Files.isRegularFile(real, LinkOption.NOFOLLOW_LINKS)) {
                throw new ConfigException(ConfigException.PATH,
                        "not a configuration file of the mod");
            }
            return real.toFile();
        } catch (IOException e) {
            throw new ConfigException(ConfigException.PATH, e.getMessage(), e);
        }
    }

    /** Whether {@code file} is strictly inside {@code dir}. */
    public static boolean within(Path dir, Path file) {
        // Path.startsWith compares whole name elements, so /a/bc is not inside /a/b; the equality
        // test excludes the directory itself.
        return !file.equals(dir) && file.startsWith(dir);
    }
}
