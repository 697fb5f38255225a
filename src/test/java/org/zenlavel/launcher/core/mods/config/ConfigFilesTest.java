/*
 * Tests how ConfigFiles finds a mod's config files and resolves a relative path to one of them
 * without leaving the mod. Only config.json or config.toml at the root, or .json and .toml files
 * under config/, count. Symbolic links are left out of the list and refused by resolve, which
 * reports each bad path with the PATH code.
 */
package org.zenlavel.launcher.core.mods.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Path mod() throws Exception {
        Path root = tmp.newFolder("mod").toPath();
        // The tree adds decoys: a .txt file, a .json file outside config/, and a directory named
        // dir.json.
        for (String name : new String[] {"config.json", "config/a.json", "config/sub/b.toml",
                "config/readme.txt", "other/x.json", "config/dir.json/c.txt"}) {
            Files.createDirectories(root.resolve(name).getParent());
            Files.writeString(root.resolve(name), "{}");
        }
        Path outside = tmp.newFile("outside.json").toPath();
        // Both links lead to a file outside the mod: one sits inside config/ and one takes the
        // place of the root config.toml.
        Files.createSymbolicLink(root.resolve("config/link.json"), outside);
        Files.createSymbolicLink(root.resolve("config.toml"), outside);
        return root;
    }

    @Test
    public void listsConfigFilesSortedWithoutLinks() throws Exception {
        // The list is sorted, with the links, decoys and directory dropped; an empty mod or null
        // gives an empty list.
        assertEquals(List.of("config.json", "config/a.json", "config/sub/b.toml"), ConfigFiles.list(mod().toFile()));
        assertEquals(List.of(), ConfigFiles.list(tmp.newFolder("bare")));
        assertEquals(List.of(), ConfigFiles.list(null));
    }

    @Test
    public void resolveStaysInsideTheMod() throws Exception {
        Path root = mod();
        // resolve returns the real path, so the expected file goes through toRealPath too.
        assertEquals(root.resolve("config/sub/b.toml").toRealPath().toFile(),
                ConfigFiles.resolve(root.toFile(), "config/sub/b.toml"));
        for (String bad : new String[] {null, "other/x.json", "config.yaml", "config/../config.json",
                "config//a.json", "config\\a.json", "config/c:.json", "config/missing.json",
                "config/link.json", "config.toml", "config/dir.json"}) {
            ConfigException e = assertThrows(bad, ConfigException.class, () -> ConfigFiles.resolve(root.toFile(), bad));
            assertEquals(ConfigException.PATH, e.getCode());
        }
        assertTrue(ConfigFiles.isConfigFile("config/a/b.toml"));
        assertFalse(ConfigFiles.isConfigFile("x.json"));
        assertTrue(ConfigFiles.within(Path.of("/a/b"), Path.of("/a/b/c")));
        // within is strict: /a/bc shares a string prefix with /a/b but is not inside it, and a
        // directory is not within itself.
        assertFalse(ConfigFiles.within(Path.of("/a/b"), Path.of("/a/bc")) || ConfigFiles.within(Path.of("/a"), Path.of("/a")));
    }
}
