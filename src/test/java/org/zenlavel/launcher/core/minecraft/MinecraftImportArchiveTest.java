/*
 * Tests MinecraftImportArchive.stage, which copies an archive stream into a minecraft_imports
 * folder under the given directory. It names the copy from the caller's name and the zip's
 * entries. A level.dat entry makes it a world, a top-level manifest.json makes it a pack, and a
 * manifest only in a subfolder or nested pack files make it an add-on. An extension already in the
 * name is kept. Anything else is refused and leaves no file.
 */
package org.zenlavel.launcher.core.minecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MinecraftImportArchiveTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds an in-memory zip that holds one byte in each named entry.
     */
    private static ByteArrayInputStream zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write('x');
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private String stage(String name, String... entries) throws IOException {
        File staged = MinecraftImportArchive.stage(zip(entries), name, tmp.getRoot());
        assertEquals(new File(tmp.getRoot(), "minecraft_imports"), staged.getParentFile());
        assertTrue(staged.isFile());
        return staged.getName().substring(37); // after the random "<uuid>_"
    }

    @Test
    public void namesTheCopyByWhatTheArchiveHolds() throws Exception {
        // Entry names are matched without case and past a leading ./, and level.dat outranks
        // manifest.json; a .zip extension is dropped from the name.
        assertEquals("pack.mcworld", stage("pack.zip", "./Level.dat", "manifest.json"));
        assertEquals("res.mcpack", stage(" res ", "manifest.json", "sub/manifest.json"));
        assertEquals("bundle.mcaddon", stage("bundle", "bp/manifest.json"));
        // With no name, the base becomes content.
        assertEquals("content.mcaddon", stage(null, "a.mcpack"));
        assertEquals("mine.mcpack", stage("mine.mcpack", "level.dat"));
        // Characters such as / and & become underscores.
        assertEquals("a_b_c.mctemplate", stage("a/b&c.mctemplate", "level.dat"));
        // 150 n's plus .mcpack make 157 characters; the name is cut to 140 while keeping the
        // extension, so it still ends in n.mcpack.
        String name = stage("n".repeat(150) + ".mcpack", "manifest.json");
        assertEquals(140, name.length());
        assertTrue(name.endsWith("n.mcpack"));
    }

    @Test
    public void refusesWhatIsNoPackOrWorld() throws Exception {
        assertEquals("Choose a Minecraft pack or world archive",
                assertThrows(IOException.class, () -> stage("x.zip", "readme.txt")).getMessage());
        assertThrows(IOException.class, () -> MinecraftImportArchive.stage(
                new ByteArrayInputStream(new byte[] {1, 2}), "x.mcpack", tmp.getRoot()));
        assertThrows(IOException.class, () -> MinecraftImportArchive.stage(null, "x", tmp.getRoot()));
        // The folder exists after the refusals but holds no file.
        assertEquals(0, new File(tmp.getRoot(), "minecraft_imports").list().length);
    }
}
