/*
 * Exercises PackageService end to end on an Instance fixture, the way the screens call it. It
 * covers installing, updating and uninstalling a local package folder, workspace locks, and
 * recovery of an install cut off during its scripts. It also covers importing picked archives and
 * folders through LocalSources and ContentPackages, adopting content placed by hand, exporting a
 * modpack zip, and installing a CurseForge project answered by HttpsStandIn. Service calls return
 * an error-code string, where "" means success. Each test checks those codes alongside the files
 * under the instance's dir and data directories, the InstalledPackages records and the ModManager
 * view.
 */
package org.zenlavel.launcher.core.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.zenlavel.launcher.core.packages.engine.LocalPackagesTest.PACK_UUID;
import static org.zenlavel.launcher.core.packages.Instance.lipToml;
import static org.zenlavel.launcher.core.packages.Instance.packManifest;
import static org.zenlavel.launcher.core.packages.engine.LocalPackagesTest.read;
import static org.zenlavel.launcher.core.packages.engine.LocalPackagesTest.write;
import static org.zenlavel.launcher.core.packages.engine.LocalPackagesTest.zip;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenlavel.launcher.core.curseforge.CurseForgeClient;
import org.zenlavel.launcher.core.mods.Mod;
import org.zenlavel.launcher.core.mods.ModManager;
import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.core.packages.engine.Listener;
import org.zenlavel.launcher.core.packages.engine.PackageEngine;
import org.zenlavel.launcher.settings.FeatureSettings;
import org.zenlavel.standin.HttpsStandIn;

/** Local sources, recovery, holds, imports and adoption, through PackageService as the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class PackageServiceTest {
    /**
     * The fixture for the current test, rebuilt by start before every test; it supplies the
     * Android context, version, service and the dir and data folders that the assertions inspect.
     */
    Instance at;

    @Before
    public void start() throws Exception {
        at = new Instance("1.21.50");
    }

    /**
     * Always writes into the same cache folder "tool", so a second call with another version
     * overwrites lip.toml, the mod manifest and bp.mcpack in place; the update step in the first
     * test relies on this. The package has two assets: the self asset copies the folder's mod/
     * into mods/demo/, and an mcpack asset carries one behavior pack.
     */
    File toolPackage(String version) throws Exception {
        File pkg = new File(at.context.getCacheDir(), "tool");
        write(new File(pkg, "lip.toml"), lipToml("example.com/demo/tool", version, "",
                "assets = [{ type = \"self\", place = [{ src = \"mod/\", dest = \"mods/demo/\" }] },"
                        + " { type = \"mcpack\", src = \"bp.mcpack\" }]"));
        write(new File(pkg, "mod/manifest.json"), "{\"name\": \"demo\", \"v\": \"" + version + "\"}");
        // The mcpack holds only a manifest with PACK_UUID, so the install lands it at
        // behavior_packs/<PACK_UUID>, which the tests check for.
        zip(new File(pkg, "bp.mcpack"), "manifest.json", packManifest(PACK_UUID, "Demo BP"));
        return pkg;
    }

    @Test
    public void sourceInstallsUpdatesAndUninstallsIntoTheInstance() throws Exception {
        File pkg = toolPackage("1.0.0");
        // Installing the folder path records the package, places mods/demo and the behavior pack,
        // and registers the mod with ModManager.
        assertEquals("", at.service.installSource(new Cancel(), Listener.NONE, at.version, pkg.getPath()));
        assertTrue(new File(at.data, "behavior_packs/" + PACK_UUID + "/manifest.json").isFile());
        InstalledPackages installed = InstalledPackages.of(at.version);
        InstalledPackages.Pkg tool = installed.byId("example.com/demo/tool");
        // folders lists the mod folder names a package owns; ownerOf("DEMO") returning the same
        // record shows that the folder lookup ignores case.
        assertEquals(List.of("demo"), tool.folders);
        assertSame(tool, installed.ownerOf("DEMO"));
        Mod mod = ModManager.forVersion(at.version).getMods().get(0);
        assertEquals("demo", mod.getId());
        assertTrue(mod.isEnabled());

        // Installing an explicit package again updates it.
        toolPackage("1.1.0");
        // Same path, new version 1.1.0: the record's version and the placed manifest both change,
        // so a repeat install acts as an update, not a duplicate.
        assertEquals("", at.service.installSource(new Cancel(), Listener.NONE, at.version, pkg.getPath()));
        assertEquals("1.1.0", InstalledPackages.of(at.version).byId("example.com/demo/tool").version);
        assertTrue(read(new File(at.dir, "mods/demo/manifest.json")).contains("1.1.0"));

        // Disabling the mod renames its manifest to manifest.json.close, and ModManager then
        // reports the mod as disabled.
        ModManager.forVersion(at.version).setModEnabled("demo", false);
        assertTrue(new File(at.dir, "mods/demo/manifest.json.close").isFile());
        assertFalse(ModManager.forVersion(at.version).getMods().get(0).isEnabled());

        // Uninstalling drops the package record and removes the behavior pack it placed.
        assertEquals("", at.service.uninstallById(new Cancel(), Listener.NONE, at.version,
                "example.com/demo/tool", "example.com/demo/tool"));
        assertTrue(InstalledPackages.of(at.version).isEmpty());
        assertFalse(new File(at.data, "behavior_packs/" + PACK_UUID).exists());
        // Bad input comes back as error codes rather than exceptions: a malformed identifier gives
        // ERR_PACKAGE_INVALID_IDENTIFIER and a null version gives ERR_TARGET_NOT_FOUND.
        assertEquals(PackageService.ERR_PACKAGE_INVALID_IDENTIFIER,
                at.service.installPackage(new Cancel(), Listener.NONE, at.version, "not an id", "1.0.0"));
        assertEquals(PackageService.ERR_TARGET_NOT_FOUND,
                at.service.installSource(new Cancel(), Listener.NONE, null, pkg.getPath()));
    }

    @Test
    public void heldWorkspacesWaitAndInterruptedOperationsAreRecovered() throws Exception {
        // Held is closed by try-with-resources. While it is open, a second lockWorkspace on the
        // same dir throws IOException at once, with a message naming a package operation.
        try (PackageService.Held held = at.service.lockWorkspace(at.dir)) {
            try {
                at.service.lockWorkspace(at.dir);
                fail("a held workspace is busy");
            } catch (IOException busy) {
                assertTrue(busy.getMessage().contains("package operation"));
            }
            // Work on a held workspace waits until cancelled.
            Cancel cancel = new Cancel();
            // The cancel fires 300 ms later on a background thread; until then installSource waits
            // on the held workspace, then returns ERR_PKG_TASK_CANCELLED instead of throwing.
            CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS).execute(cancel::cancel);
            assertEquals(PackageService.ERR_PKG_TASK_CANCELLED, at.service.installSource(
                    cancel, Listener.NONE, at.version, toolPackage("1.0.0").getPath()));
        }
        // An install cut off while its scripts run leaves a journal, which recover undoes.
        FeatureSettings.getInstance().setPkgRunScripts(true);
        // With scripts enabled, the post_install hook appended to lip.toml makes the install reach
        // the SCRIPTS stage.
        File pkg = toolPackage("1.0.0");
        write(new File(pkg, "lip.toml"), read(new File(pkg, "lip.toml")) + "hooks = { post_install = [\"true\"] }\n");
        // Throwing an Error at the SCRIPTS stage escapes installSource the way a crash would,
        // after files are placed but before the operation completes, so the journal is left
        // behind.
        Listener crashing = new Listener() {
            @Override public void log(Level level, String message) { }

            @Override public void progress(String instance, Stage stage, String item, long done, long total, boolean bytes) {
                if (stage == Stage.SCRIPTS) throw new Error("power loss");
            }
        };
        try {
            at.service.installSource(new Cancel(), crashing, at.version, pkg.getPath());
            fail("the install was cut off");
        } catch (Error expected) {
        }
        // The mod files are still on disk after the crash; recover then rolls the install back,
        // removing mods/demo and deleting .lip/journal.
        assertTrue(new File(at.dir, "mods/demo/manifest.json").exists());
        assertEquals("", at.service.recover(new Cancel(), Listener.NONE, at.version));
        assertFalse(new File(at.dir, "mods/demo").exists());
        assertFalse(new File(at.dir, ".lip/journal").exists());
    }

    @Test
    public void pickedFilesAreWrappedAndLooseContentIsAdopted() throws Exception {
        // A two-pack .mcaddon whose file name has a space and capitals, used to show how the
        // wrapped package's identity is derived from that name.
        File addon = zip(new File(at.context.getCacheDir(), "My Addon.mcaddon"),
                "bp/manifest.json", packManifest(PACK_UUID, "BP"),
                "rp/manifest.json", packManifest("1e9ab7c9-0d2f-4a8e-9b51-7a3c1f2e4d5b", "RP"));
        // importDocument copies the picked Uri into app storage. land classifies the copy, ADDON
        // here, and produces a source string under dataDir, tagged with a fresh rid, that
        // installSource accepts.
        File copy = LocalSources.Saf.importDocument(at.context, Uri.fromFile(addon));
        ContentPackages.Landed landed = ContentPackages.land(at.service.dataDir(), copy, addon.getName(), PackageService.rid());
        assertEquals(ContentPackages.Type.ADDON, landed.content.type);
        assertEquals("", at.service.installSource(new Cancel(), Listener.NONE, at.version, landed.source));
        InstalledPackages.Pkg wrapped = InstalledPackages.of(at.version).packages().get(0);
        // The identity comes from the file name: "My Addon.mcaddon" shows as mcaddon/my-addon.
        assertEquals("mcaddon/my-addon", LegacyVariants.displayIdentity(wrapped.id));
        // One entry per pack manifest in the addon ends up in behavior_packs, so the count is 2.
        assertEquals(2, new File(at.data, "behavior_packs").list().length);

        // A picked mod folder is copied and wrapped the same way.
        File folder = new File(at.context.getCacheDir(), "Cool Mod");
        write(new File(folder, "manifest.json"), "{\"name\": \"cool\", \"version\": \"2.0.0\"}");
        write(new File(folder, "lib/cool.so"), "elf");
        // importDirectory copies the folder tree through fileNode into dataDir. land detects MOD
        // from the top-level manifest.json, and the mod is placed under mods/cool, named by the
        // manifest's name "cool" rather than the folder name "Cool Mod".
        File tree = LocalSources.importDirectory(at.service.dataDir(), LocalSources.fileNode(folder));
        ContentPackages.Landed mod = ContentPackages.land(at.service.dataDir(), tree, folder.getName(), PackageService.rid());
        assertEquals(ContentPackages.Type.MOD, mod.content.type);
        assertEquals("", at.service.installSource(new Cancel(), Listener.NONE, at.version, mod.source));
        assertEquals("elf", read(new File(at.dir, "mods/cool/lib/cool.so")));
        assertEquals("", at.service.uninstallById(new Cancel(), Listener.NONE, at.version,
                "zenlavel.internal/mcmod/cool", "zenlavel.internal/mcmod/cool"));

        // A mod folder and a world left in the instance by hand become packages.
        write(new File(at.dir, "mods/loose/manifest.json"), "{\"name\": \"loose\"}");
        write(new File(at.data, "minecraftWorlds/abc/level.dat"), "L");
        write(new File(at.data, "minecraftWorlds/abc/levelname.txt"), "Old World");
        // adopt wraps content left in the instance by hand: mods/loose becomes
        // zenlavel.internal/mcmod/loose and world abc becomes another package. Together with the
        // addon still installed, that makes 3 packages.
        assertEquals("", at.service.adopt(new Cancel(), Listener.NONE, at.version));
        List<String> ids = new ArrayList<>();
        for (InstalledPackages.Pkg p : InstalledPackages.of(at.version).packages()) ids.add(p.id);
        assertTrue(ids.toString(), ids.contains("zenlavel.internal/mcmod/loose"));
        assertEquals(3, ids.size());
        assertNotNull(InstalledPackages.of(at.version).ownerOf("loose"));
        // Deleting an adopted mod folder releases it from its package.
        assertTrue(InstalledPackages.removeFolder(new Cancel(), Listener.NONE, at.version, "loose").ok());
        assertFalse(new File(at.dir, "mods/loose").exists());
        assertEquals(2, InstalledPackages.of(at.version).packages().size());
    }

    @Test
    public void anInstanceIsExportedAsAModpack() throws Exception {
        // The tool is installed, then a config file is added to its mod folder and a world named
        // "Castle" is written, giving the plan one item of each kind.
        assertEquals("", at.service.installSource(new Cancel(), Listener.NONE, at.version, toolPackage("1.0.0").getPath()));
        write(new File(at.dir, "mods/demo/config.json"), "{\"speed\": 2}");
        write(new File(at.data, "minecraftWorlds/w1/level.dat"), "L");
        write(new File(at.data, "minecraftWorlds/w1/levelname.txt"), "Castle");
        // The plan needs the resolved workspace dir, the engine's state (its packages and
        // platform), the game data dir and the version code.
        File dir = at.service.resolve(at.version);
        PackageEngine.State state = at.service.engine(dir).state();
        ModpackExport.Plan plan = ModpackExport.plan(dir, ModpackExport.Pkg.of(state.packages), state.platform,
                InstanceContent.gameDataDir(at.context, at.version), at.version.versionCode);
        List<String> kinds = new ArrayList<>();
        for (ModpackExport.Item item : plan.items) kinds.add(item.kind + ":" + item.name);
        // Item kinds in plan order: the installed package, the config file in its mod folder, then
        // the world named by its levelname.txt.
        assertEquals(List.of("LOCAL_PACKAGE:example.com/demo/tool", "CONFIG:demo", "WORLD:Castle"), kinds);
        ModpackExport.Meta meta = ModpackExport.Meta.defaults("My Pack");
        // Meta.defaults derives the id from the name: "My Pack" becomes modpack.local/my-pack.
        assertEquals("modpack.local/my-pack", meta.id);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The export runs while the workspace lock is held. It passes an empty set, a progress
        // callback that ignores its counts, and a cancel supplier that always answers false.
        try (PackageService.Held held = at.service.lockWorkspace(dir)) {
            ModpackExport.write(plan, Set.of(), meta, out, at.context.getCacheDir(), (done, total) -> { }, () -> false);
        }
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // lip.toml must be the first entry. Then come the package's placed files under files/, the
        // added config under config/mcmod/demo/, and the world as content/mcworld/w1.mcworld,
        // named by its folder w1 rather than by "Castle".
        assertEquals(entries.toString(), "lip.toml", entries.get(0));
        assertEquals(List.of("lip.toml", "files/mods/demo/manifest.json",
                "files/games/com.mojang/behavior_packs/" + PACK_UUID + "/manifest.json",
                "config/mcmod/demo/config.json", "content/mcworld/w1.mcworld"), entries);
    }

    @Test
    public void aCurseForgeProjectInstallsWithTheBuildsKey() throws Exception {
        // The stand-in serves src/test/resources/curseforge; /v1/mods/123 is answered from
        // v1/mods/123.json, as its files page needs a folder of that name.
        File served = new File(getClass().getResource("/curseforge").toURI());
        HttpsStandIn.start(served);
        List<String> keys = new ArrayList<>();
        // The handler records the x-api-key header of each request to /v1/mods/123 and returns the
        // JSON file's bytes with status 200.
        HttpsStandIn.handle("/v1/mods/123", exchange -> {
            keys.add(exchange.getRequestHeaders().getFirst("x-api-key"));
            byte[] body = Files.readAllBytes(new File(served, "v1/mods/123.json").toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        try {
            CurseForgeClient.setApiKey("test-key");
            assertEquals("", at.service.installSource(new Cancel(), Listener.NONE, at.version, "curseforge.com/123"));
            // Exactly one request hit the project endpoint, and it carried the key set through
            // CurseForgeClient.setApiKey.
            assertEquals(List.of("test-key"), keys);
            assertEquals("curseforge.com/123", InstalledPackages.of(at.version).packages().get(0).id);
            assertTrue(new File(at.data, "behavior_packs/" + PACK_UUID + "/manifest.json").isFile());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving HttpsStandIn running for
            // later tests.
            HttpsStandIn.stop();
        }
    }
}
