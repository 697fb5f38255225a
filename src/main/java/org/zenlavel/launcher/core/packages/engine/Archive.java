/*
 * The files of a package or asset: a directory, a zip file, or a zip stored inside another
 * archive. Paths are relative with "/" separators and name regular files only; read gives null
 * for a file that is not there. Entry names that climb out ("..", a leading slash) make a zip
 * invalid.
 */
package org.zenlavel.launcher.core.packages.engine;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

abstract class Archive implements Closeable {

    public abstract List<String> files();

    /** A stream over a file of the archive; the caller closes it. */
    public abstract InputStream open(String name) throws IOException;

    /** The bytes of a file, or null when the archive has no such file. */
    public byte[] read(String name) throws IOException {
        if (!isFile(name)) return null;
        try (InputStream in = open(name)) {
            return in.readAllBytes();
        }
    }

    public boolean isFile(String name) {
        return files().contains(name);
    }

    /** A hint that these files will be read soon; nothing to do for archives read in full. */
    public void prefetch(List<String> names) {
    }

    @Override
    public void close() {
    }

    /** A directory, or else a zip file. */
    static Archive local(File file) throws PackageException {
        return file.isDirectory() ? directory(file) : zip(file);
    }

    static Archive directory(File dir) throws PackageException {
        Path base = dir.toPath();
        List<String> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(base)) {
            walk.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                    .forEach(p -> files.add(base.relativize(p).toString().replace(File.separatorChar, '/')));
        } catch (IOException | RuntimeException e) {
            throw new PackageException(PackageException.Kind.INVALID_PACKAGE, null, "Cannot read the folder " + dir + ": " + e.getMessage(), e);
        }
        Collections.sort(files);
        List<String> listed = Collections.unmodifiableList(files);
        return new Archive() {
            @Override
            public List<String> files() {
                return listed;
            }

            @Override
            public InputStream open(String name) throws IOException {
                return new FileInputStream(new File(dir, name));
            }
        };
    }

    static Archive zip(File file) throws PackageException {
        ZipFile zip;
        try {
            zip = new ZipFile(file);
        } catch (IOException e) {
            throw new PackageException(PackageException.Kind.INVALID_PACKAGE, null, file + " is not a readable zip archive: " + e.getMessage(), e);
        }
        Map<String, ZipEntry> entries = new LinkedHashMap<>();
        try {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (!entry.isDirectory()) entries.put(name(entry.getName(), file.toString()), entry);
            }
        } catch (PackageException | RuntimeException e) {
            try {
                zip.close();
            } catch (IOException ignored) {
            }
            if (e instanceof PackageException) throw (PackageException) e;
            throw new PackageException(PackageException.Kind.INVALID_PACKAGE, null, file + " is not a readable zip archive: " + e.getMessage(), e);
        }
        List<String> files = Collections.unmodifiableList(new ArrayList<>(entries.keySet()));
        return new Archive() {
            @Override
            public List<String> files() {
                return files;
            }

            @Override
            public boolean isFile(String name) {
                return entries.containsKey(name);
            }

            @Override
            public InputStream open(String name) throws IOException {
                ZipEntry entry = entries.get(name);
                if (entry == null) throw new IOException("no file " + name + " in " + file);
                return zip.getInputStream(entry);
            }

            @Override
            public void close() {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        };
    }

    /** A zip stored as a file of another archive, read into memory. */
    static Archive nested(Archive parent, String path, String label) throws PackageException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(parent.open(path))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (!entry.isDirectory()) entries.put(name(entry.getName(), label), in.readAllBytes());
            }
        } catch (IOException | RuntimeException e) {
            throw new PackageException(PackageException.Kind.INVALID_PACKAGE, null, label + " is not a readable zip archive: " + e.getMessage(), e);
        }
        if (entries.isEmpty()) throw new PackageException(PackageException.Kind.INVALID_PACKAGE, null, label + " is not a zip archive with files");
        List<String> files = Collections.unmodifiableList(new ArrayList<>(entries.keySet()));
        return new Archive() {
            @Override
            public List<String> files() {
                return files;
            }

            @Override
            public InputStream open(String name) throws IOException {
                byte[] data = entries.get(name);
                if (data == null) throw new IOException("no file " + name + " in " + label);
                return new ByteArrayInputStream(data);
            }
        };
    }

    /** An entry name with "/" separators; one that climbs out of the archive is refused. */
    private static String name(String raw, String archive) throws PackageException {
        String name = raw.replace('\\', '/');
        if (name.startsWith("/") || ("/" + name + "/").contains("/../")) {
            throw new PackageException(PackageException.Kind.INVALID_PACKAGE, null, archive + " holds the unsafe path '" + raw + "'");
        }
        return name;
    }
}
