/*
 * Writes an export through a caller-supplied Writer into a uniquely named temporary file in a
 * cache directory, then streams that file to a destination and checks its byte count. prepare runs
 * first, restore finds a prepared file again by its name, and discard deletes it. Every failure
 * path in prepare deletes the temporary file before the error reaches the caller.
 */
package org.zenlavel.launcher.core.content.world;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/** Stages an export in a temporary file before it is copied to its destination. */
public final class WorldExportFile {
    private static final String PREFIX = "world-export-";
    private static final String SUFFIX = ".tmp";

    @FunctionalInterface
    public interface Writer {
        void write(OutputStream out) throws IOException;
    }

    private WorldExportFile() {}

    /**
     * Returns the file only if the writer finished, the thread was not interrupted and, when
     * rejectEmpty is set, at least one byte was written.
     */
    public static File prepare(File cacheDirectory, Writer writer, boolean rejectEmpty) throws IOException {
        File temporary = File.createTempFile(PREFIX, SUFFIX, cacheDirectory);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temporary))) {
            writer.write(out);
        } catch (Throwable failure) {
            discard(temporary);
            throw failure;
        }
        // The interrupt flag is read without being cleared, so an export is dropped even when the
        // writer ignored the interrupt.
        if (Thread.currentThread().isInterrupted()) {
            discard(temporary);
            throw new InterruptedIOException();
        }
        if (rejectEmpty && temporary.length() == 0L) {
            discard(temporary);
            throw new IOException("Empty image export");
        }
        return temporary;
    }

    public static void copy(File source, OutputStream out, boolean rejectEmpty) throws IOException {
        if (source == null || !source.isFile()) {
            throw new IOException("Prepared export is missing; please try again");
        }
        // The length is taken before reading, so a file that changes size during the copy fails
        // the count check below.
        long expected = source.length();
        if (rejectEmpty && expected == 0L) {
            throw new IOException("Empty image export");
        }
        byte[] buffer = new byte[64 * 1024];
        long copied = 0L;
        try (FileInputStream in = new FileInputStream(source)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                copied += read;
            }
        }
        if (copied != expected) {
            throw new IOException("Incomplete export");
        }
        // Flushes only after a complete copy; closing out stays with the caller.
        out.flush();
    }

    public static void discard(File file) {
        if (file != null) file.delete();
    }

    /** Returns the prepared export with the given plain file name in the directory, or null if the name does not match or the file is missing. */
    public static File restore(File cacheDirectory, String name) {
        // Accepts only bare names in the form prepare creates: "world-export-/../x.tmp" has the
        // right prefix and suffix but fails because getName returns "x.tmp".
        if (name == null || !name.startsWith(PREFIX) || !name.endsWith(SUFFIX) || !name.equals(new File(name).getName())) {
            return null;
        }
        File file = new File(cacheDirectory, name);
        return file.isFile() ? file : null;
    }
}
