/*
 * Covers the life of a staged world export. prepare runs a writer into a new file in the cache
 * directory, restore finds that file again by its name, copy streams it to an output and discard
 * deletes it. Passing true to prepare or copy makes an empty export an error. Each failed prepare
 * removes its partial file.
 */
package org.zenlavel.launcher.core.content.world;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorldExportFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void stagesRestoresAndCopiesAnExport() throws Exception {
        File cache = tmp.getRoot();
        File staged = WorldExportFile.prepare(cache, out -> out.write(new byte[] {1, 2, 3}), true);
        assertEquals(staged, WorldExportFile.restore(cache, staged.getName()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WorldExportFile.copy(staged, out, true);
        assertArrayEquals(new byte[] {1, 2, 3}, out.toByteArray());
        WorldExportFile.discard(staged);
        assertNull(WorldExportFile.restore(cache, staged.getName()));
        // A name that reaches out through .. is refused even though it ends with a real staged
        // name; unrelated names and null also give null rather than an exception.
        assertNull(WorldExportFile.restore(cache, "world-export-/../" + staged.getName()));
        assertNull(WorldExportFile.restore(cache, "other.tmp"));
        assertNull(WorldExportFile.restore(cache, null));
    }

    @Test
    public void failedExportsLeaveNothingBehind() throws Exception {
        File cache = tmp.getRoot();
        assertThrows(IOException.class, () -> WorldExportFile.prepare(cache, out -> {
            out.write(1);
            throw new IOException("disk full");
        }, false));
        IOException empty = assertThrows(IOException.class, () -> WorldExportFile.prepare(cache, out -> {}, true));
        assertEquals("Empty image export", empty.getMessage());
        // The interrupt flag set here makes prepare throw InterruptedIOException; the finally
        // clears it so that later code on this thread does not see it.
        Thread.currentThread().interrupt();
        try {
            assertThrows(InterruptedIOException.class, () -> WorldExportFile.prepare(cache, out -> out.write(1), false));
        } finally {
            Thread.interrupted();
        }
        // The writer's IOException, the empty check and the interrupt all left the cache directory
        // empty.
        assertEquals(0, cache.list().length);
        File blank = WorldExportFile.prepare(cache, out -> {}, false);
        assertEquals(0, blank.length());
        // With false an empty file is kept, but copying it with true is refused, as is copying a
        // file that does not exist.
        assertThrows(IOException.class, () -> WorldExportFile.copy(blank, new ByteArrayOutputStream(), true));
        assertThrows(IOException.class, () -> WorldExportFile.copy(new File(cache, "gone"), new ByteArrayOutputStream(), false));
    }
}
