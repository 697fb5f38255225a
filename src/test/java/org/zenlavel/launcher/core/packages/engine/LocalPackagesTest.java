/*
 * Drives PackageEngine directly on temporary workspaces with local folder and zip sources, so no
 * network is used. It also provides the fixtures PACK_UUID, write, read, zip and lipToml that
 * PackageServiceTest imports. pkg writes a package folder and engine builds an engine for
 * android-arm64 over a workspace. The tests cover install, update and uninstall, pack and world
 * placement with the world pack list, hook confirmation, journal recovery, adoption and release,
 * offline manifest checks, and migration of older tooth.json formats and the legacy lock file.
 */
package org.zenlavel.launcher.core.packages.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Package jobs on local path sources, which need no network. */
public class LocalPackagesTest {
    /**
     * JUnit gives each test fresh folders and deletes them afterwards, so workspaces never leak
     * between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    public static final String PACK_UUID = "0f4b4ad6-5d3c-4e55-9bd8-5a53b3a0c6a1";

    /**
     * Creates missing parent folders and replaces any existing file; returns the file so calls can
     * be nested.
     */
    public static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A zip of name/content pairs. */
    public static File zip(File file, String... pairs) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // pairs are read two at a time as entry name then content, so an odd count throws
            // ArrayIndexOutOfBoundsException. A name with "/" such as "BP/manifest.json" makes a
            // nested entry.
            for (int i = 0; i < pairs.length; i += 2) {
                out.putNextEntry(new ZipEntry(pairs[i]));
                out.write(pairs[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** A lip.toml with one client entry for android-arm64. */
    static String lipToml(String id, String version, String entry) {
        // entry is appended after the platform line, so any text it holds (assets, deps, hooks)
        // lands in that single variant.
        return "format = 4\nid = \"" + id + "\"\nversion = \"" + version + "\"\n[info]\nname = \"Demo\"\n"
                + "[[variants.\"\"]]\nside = \"client\"\nplatform = \"android-arm64\"\n" + entry + "\n";
    }

    /**
     * Maps the package's data/ folder to mods/demo/ in the workspace.
     */
    static final String PLACE = "assets = [{ type = \"self\", place = [{ src = \"data/\", dest = \"mods/demo/\" }] }]";

    File pkg(String toml, String... files) throws Exception {
        File dir = tmp.newFolder();
        write(new File(dir, "lip.toml"), toml);
        // Extra files come as path/content pairs, written relative to the new package folder.
        for (int i = 0; i < files.length; i += 2) write(new File(dir, files[i]), files[i + 1]);
        return dir;
    }

    PackageEngine engine(File ws) throws Exception {
        // Each engine gets its own pair of fresh Config folders and is fixed to platform
        // android-arm64, game version 1.21.50 and the BedrockLayout game-data path.
        return new PackageEngine(ws, new Config(tmp.newFolder(), tmp.newFolder()), new OkHttpClient(), "android-arm64", null,
                BedrockLayout.gameData("games/com.mojang"), "1.21.50");
    }

    /** Records log lines; answers hook confirmations with the given answer. */
    static class Recorder implements Listener {
        final List<String> lines = new ArrayList<>();
        final List<Hooks.Request> asked = new ArrayList<>();
        /**
         * The answer confirmHooks gives; every request is still recorded in asked, whatever this
         * is.
         */
        final boolean confirm;

        Recorder(boolean confirm) {
            this.confirm = confirm;
        }

        @Override public void log(Level level, String message) {
            lines.add(message);
        }

        @Override public void progress(String phase, Stage stage, String item, long done, long total, boolean bytes) {
        }

        @Override public boolean confirmHooks(List<Hooks.Request> hooks) {
            asked.addAll(hooks);
            return confirm;
        }
    }

    @Test
    public void installUpdateUninstallFromLocalPath() throws Exception {
        File pkg = pkg(lipToml("example.com/demo/tool", "1.0.0", PLACE), "data/a.txt", "one");
        File ws = tmp.newFolder("ws");
        PackageEngine engine = engine(ws);
        // As hooksRunOnlyWhenConfirmed shows, passing true means hooks are never offered to
        // confirmHooks.
        PackageEngine.Plan plan = engine.install(List.of(pkg.getPath()), true, new Cancel(), Listener.NONE);
        assertEquals("example.com/demo/tool", plan.install.get(0).id);
        assertEquals("one", read(new File(ws, "mods/demo/a.txt")));
        PackageEngine.Installed installed = engine.state().packages.get(0);
        // files lists workspace-relative paths the package placed; explicit is set because the
        // package was asked for directly rather than pulled in as a dependency.
        assertEquals(List.of("mods/demo/a.txt"), installed.files);
        assertTrue(installed.explicit);
        // The installed state is persisted in .lip/state.json in the workspace.
        assertTrue(read(new File(ws, ".lip/state.json")).contains("\"example.com/demo/tool\""));

        write(new File(pkg, "lip.toml"), lipToml("example.com/demo/tool", "1.1.0", PLACE));
        write(new File(pkg, "data/b.txt"), "two");
        new File(pkg, "data/a.txt").delete();
        // Update syncs to the new source: a.txt, gone from the package, is removed, and b.txt is
        // added.
        engine.update(List.of(pkg.getPath()), true, new Cancel(), Listener.NONE);
        assertFalse(new File(ws, "mods/demo/a.txt").exists());
        assertEquals("two", read(new File(ws, "mods/demo/b.txt")));
        assertEquals("1.1.0", engine.state().packages.get(0).version);

        engine.uninstall(List.of("example.com/demo/tool"), true, new Cancel(), Listener.NONE);
        assertFalse(new File(ws, "mods/demo/b.txt").exists());
        assertTrue(engine.state().packages.isEmpty());
        // A finished operation leaves no journal behind.
        assertFalse(PackageEngine.hasJournal(ws));
    }

    @Test
    public void bedrockPacksAndWorldsArePlacedAndListed() throws Exception {
        File pkg = pkg(lipToml("example.com/demo/addon", "1.0.0",
                "assets = [{ type = \"mcpack\", src = \"content.mcpack\" }, { type = \"mcworld\", src = \"w.mcworld\" }]"));
        // The pack manifest holds a // comment and trailing commas, so its reader must accept
        // them. The pack is placed under behavior_packs/<PACK_UUID>, and its header version
        // [1,2,0] is carried into the world list.
        zip(new File(pkg, "content.mcpack"), "BP/manifest.json", "{\"format_version\":2, // comment\n\"header\":{\"uuid\":\"" + PACK_UUID
                + "\",\"name\":\"Demo\",\"version\":[1,2,0]},\"modules\":[{\"type\":\"data\"},],}", "BP/scripts/main.js", "x");
        // levelname.txt starts with a BOM and ends with a newline; both are stripped, so the world
        // folder is "My World".
        zip(new File(pkg, "w.mcworld"), "level.dat", "L", "levelname.txt", "\uFEFFMy World\n");
        File ws = tmp.newFolder("ws");
        PackageEngine engine = engine(ws);
        engine.install(List.of(pkg.getPath()), true, new Cancel(), Listener.NONE);
        File data = new File(ws, "games/com.mojang");
        assertEquals("x", read(new File(data, "behavior_packs/" + PACK_UUID + "/scripts/main.js")));
        assertEquals("L", read(new File(data, "minecraftWorlds/My World/level.dat")));
        File list = new File(data, "minecraftWorlds/My World/world_behavior_packs.json");
        // The world's pack list names the installed pack by uuid and header version; whitespace is
        // removed before comparing so layout does not matter.
        assertEquals("[{\"pack_id\":\"" + PACK_UUID + "\",\"version\":[1,2,0]}]", read(list).replaceAll("\\s", ""));

        // Uninstall deletes the pack and empties the world's pack list, but the world itself
        // stays.
        engine.uninstall(List.of("example.com/demo/addon"), true, new Cancel(), Listener.NONE);
        assertFalse(new File(data, "behavior_packs/" + PACK_UUID).exists());
        assertEquals("[]", read(list).replaceAll("\\s", ""));
        assertTrue(new File(data, "minecraftWorlds/My World/level.dat").exists());
    }

    @Test
    public void hooksRunOnlyWhenConfirmed() throws Exception {
        String toml = lipToml("example.com/demo/hooked", "1.0.0", PLACE + "\nhooks = { post_install = [\"echo ran > hooked.txt\"] }");
        File pkg = pkg(toml, "data/a.txt", "one");
        File refused = tmp.newFolder();
        Recorder no = new Recorder(false);
        // With scripts allowed, the hook is offered as "stage: command". Refusing it still places
        // the files but never runs the command.
        engine(refused).install(List.of(pkg.getPath()), false, new Cancel(), no);
        assertEquals(List.of("post_install: echo ran > hooked.txt"), no.asked.get(0).commands());
        assertFalse(new File(refused, "hooked.txt").exists());
        assertTrue(new File(refused, "mods/demo/a.txt").exists());

        File allowed = tmp.newFolder();
        engine(allowed).install(List.of(pkg.getPath()), false, new Cancel(), new Recorder(true));
        // An approved hook runs with the workspace as its working directory, so hooked.txt appears
        // there.
        assertEquals("ran", read(new File(allowed, "hooked.txt")).trim());
        Recorder scriptsOff = new Recorder(true);
        engine(tmp.newFolder()).install(List.of(pkg.getPath()), true, new Cancel(), scriptsOff);
        assertTrue(scriptsOff.asked.isEmpty());
    }

    @Test
    public void recoverUndoesAnInterruptedOperationAndCompletesACommittedOne() throws Exception {
        String toml = lipToml("example.com/demo/crash", "1.0.0", PLACE + "\nhooks = { post_install = [\"true\"] }");
        File pkg = pkg(toml, "data/a.txt", "one");
        File ws = tmp.newFolder();
        PackageEngine engine = engine(ws);
        // Throwing an Error at the SCRIPTS stage escapes install like a crash, after files are
        // placed but before commit.
        Recorder crashing = new Recorder(true) {
            @Override public void progress(String phase, Stage stage, String item, long done, long total, boolean bytes) {
                if (stage == Stage.SCRIPTS) throw new Error("power loss");
            }
        };
        try {
            engine.install(List.of(pkg.getPath()), false, new Cancel(), crashing);
        } catch (Error expected) {
        }
        assertTrue(new File(ws, "mods/demo/a.txt").exists());
        assertTrue(PackageEngine.hasJournal(ws));
        // recover returns true when it found and resolved a journal, and false on the second call
        // when none is left.
        assertTrue(engine.recover(new Cancel(), Listener.NONE));
        assertFalse(new File(ws, "mods/demo").exists());
        assertFalse(PackageEngine.hasJournal(ws));
        assertFalse(engine.recover(new Cancel(), Listener.NONE));

        // A journal with its Commit record: the staged state goes into place and backups are dropped.
        write(new File(ws, "old.txt.0000002a.bak"), "old");
        // A hand-written journal with Begin, Backup and Commit records: because Commit is present,
        // recover finishes the operation instead of undoing it. It moves state.json.tmp into place
        // as state.json and deletes the backup file.
        write(new File(ws, ".lip/state.json.tmp"), "{\"format\":4}");
        write(new File(ws, ".lip/journal"), "{\"op\":\"Begin\",\"path\":\"\"}\n{\"op\":\"Backup\",\"path\":\"old.txt\","
                + "\"to\":\"old.txt.0000002a.bak\"}\n{\"op\":\"Commit\"}\n");
        assertTrue(engine.recover(new Cancel(), Listener.NONE));
        assertEquals("{\"format\":4}", read(new File(ws, ".lip/state.json")));
        assertFalse(new File(ws, "old.txt.0000002a.bak").exists());
        assertFalse(PackageEngine.hasJournal(ws));
    }

    @Test
    public void adoptedModIsReleasedWithoutTouchingItsFiles() throws Exception {
        File ws = tmp.newFolder();
        write(new File(ws, "mods/mymod/manifest.json"), "{}");
        File staged = pkg(lipToml("zenlavel.internal/mcmod/mymod", "0.0.0", "assets = [{ type = \"mcmod\", src = \"content.mcmod\" }]"));
        PackageEngine engine = engine(ws);
        // The same adoption is passed twice but yields a single package, so duplicates are merged.
        List<String> added = engine.adopt(List.of(new PackageEngine.Adoption(staged.getPath(), List.of("mods/mymod/manifest.json")),
                new PackageEngine.Adoption(staged.getPath(), List.of("mods/mymod/manifest.json"))), new Cancel(), Listener.NONE);
        assertEquals(List.of("zenlavel.internal/mcmod/mymod"), added);
        assertEquals(List.of("mods/mymod/manifest.json"), engine.state().packages.get(0).files);
        // modName comes from the mods/<name> folder the adopted files sit in.
        assertEquals("mymod", engine.state().packages.get(0).modName());

        // Releasing drops only the package record and leaves the mod's files on disk; a name that
        // escapes mods/, such as "../x", is refused with false.
        assertTrue(engine.releaseLocalMod("mymod", new Cancel(), Listener.NONE));
        assertTrue(engine.state().packages.isEmpty());
        assertTrue(new File(ws, "mods/mymod/manifest.json").exists());
        assertFalse(engine.releaseLocalMod("../x", new Cancel(), Listener.NONE));
    }

    @Test
    public void packageFilesAreCheckedAndReadOffline() throws Exception {
        String toml = lipToml("example.com/demo/pack", "2.0.0", "deps = { \"example.com/demo/lib\" = \"^1.2.0\", \"@modpack\" = \"*\" }");
        // checkPackageFile returns null for a valid lip.toml, or a message. A manifest missing
        // version and variants is "Not a package", and "^1.2" is rejected because a range there
        // needs a full three-part version.
        assertNull(PackageEngine.checkPackageFile(toml.getBytes(StandardCharsets.UTF_8)));
        assertTrue(PackageEngine.checkPackageFile("format = 4\nid = \"x\"".getBytes()).startsWith("Not a package: its lip.toml is not valid: "));
        assertTrue(PackageEngine.checkPackageFile(toml.replace("^1.2.0", "^1.2").getBytes()).contains("is not a range"));

        PackageEngine.PackageInfo info = PackageEngine.readPackage(zip(new File(tmp.getRoot(), "p.zip"), "lip.toml", toml), "android-arm64");
        assertEquals("example.com/demo/pack", info.id);
        assertEquals("Demo", info.name);
        // The "@modpack" dependency key marks the package as a modpack, and normal deps keep their
        // range text as written.
        assertTrue(info.modpack);
        assertEquals("^1.2.0", info.deps.get("example.com/demo/lib"));
        // Only an android-arm64 variant exists, so reading for android-x64 finds no matching
        // entry.
        assertFalse(PackageEngine.readPackage(zip(new File(tmp.getRoot(), "q.zip"), "lip.toml", toml), "android-x64").hasEntry);
    }

    @Test
    public void toothJsonFormatsAndTheLegacyLockAreMigrated() throws Exception {
        String v3 = "{\"format_version\":3,\"format_uuid\":\"289f771f-2c9a-4d73-9f3f-8492495a924d\",\"tooth\":\"github.com/o/three\","
                + "\"version\":\"v1.2\",\"info\":{\"name\":\"Three\"},\"variants\":[{\"platform\":\"android-*\","
                + "\"dependencies\":{\"github.com/o/lib\":\">=1.0.0 <2.0.0\"},\"assets\":[{\"type\":\"self\",\"placements\":"
                + "[{\"type\":\"dir\",\"src\":\"data\",\"dest\":\"mods/three\"}]}]}]}";
        String v2 = "{\"format_version\":2,\"tooth\":\"github.com/o/two\",\"version\":\"2.0.0\",\"info\":{\"name\":\"Two\"},"
                + "\"platforms\":[{\"goos\":\"android\",\"goarch\":\"arm64\",\"dependencies\":{\"github.com/o/lib\":\"1.x\"}}]}";
        String v1 = "{\"format_version\":1,\"tooth\":\"github.com/o/one\",\"version\":\"1.0.0\",\"information\":{\"name\":\"One\"},"
                + "\"dependencies\":{\"github.com/o/lib\":[[\">=1.1.0\", \"<2.0.0\"]]},\"placement\":[{\"source\":\"a.txt\",\"destination\":\"a.txt\"}]}";
        // Each row gives a manifest, its expected id, its normalized version and the normalized
        // lib range. For example, v3's "v1.2" becomes 1.2.0, v2's "1.x" becomes "1.*", and v1's
        // nested list becomes ">=1.1.0 && <2.0.0".
        String[][] expected = {{v3, "github.com/o/three", "1.2.0", ">=1.0.0 <2.0.0"}, {v2, "github.com/o/two", "2.0.0", "1.*"},
                {v1, "github.com/o/one", "1.0.0", ">=1.1.0 && <2.0.0"}};
        for (String[] e : expected) {
            File dir = tmp.newFolder();
            write(new File(dir, "tooth.json"), e[0]);
            PackageEngine.PackageInfo info = PackageEngine.readPackage(dir, "android-arm64");
            assertEquals(e[1], info.id);
            assertEquals(e[2], info.version);
            assertEquals(e[3], info.deps.get("github.com/o/lib"));
        }

        File ws = tmp.newFolder();
        // The legacy tooth_lock.json lists one absolute path inside the workspace and one
        // "../outside". Migration keeps the first as mods/three/x.so and drops the second, and
        // takes the identity from the embedded v3 manifest.
        write(new File(ws, "tooth_lock.json"), "{\"format_version\":3,\"packages\":[{\"variant\":\"\",\"locked\":true,"
                + "\"files\":[\"" + ws.getPath() + "/mods/three/x.so\",\"../outside\"],\"manifest\":" + v3 + "}]}");
        PackageEngine.State state = engine(ws).state();
        assertEquals("github.com/o/three", state.packages.get(0).identity);
        assertEquals(List.of("mods/three/x.so"), state.packages.get(0).files);
    }
}
