/*
 * Runs package jobs against GitHub, plain https and CurseForge sources, all answered by
 * HttpsStandIn from files that the tests write into one shared served folder. The server starts
 * once per class, before any test publishes, and stops after the last test. publish lays out what
 * a GitHub repository looks like over HTTP: a zip archive for each tagged commit and a git
 * info/refs advertisement. engine builds a PackageEngine over a fresh workspace. Each test then
 * runs install, update or uninstall and checks the files placed in the workspace and the engine's
 * recorded state. Tests use different repository names, so their published files never overwrite
 * one another.
 */
package org.zenlavel.launcher.core.packages.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zenlavel.launcher.core.packages.engine.LocalPackagesTest.lipToml;
import static org.zenlavel.launcher.core.packages.engine.LocalPackagesTest.read;
import static org.zenlavel.launcher.core.packages.engine.LocalPackagesTest.write;
import static org.zenlavel.launcher.core.packages.engine.LocalPackagesTest.zip;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okio.ByteString;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zenlavel.standin.HttpsStandIn;

/** Package jobs on GitHub, https and CurseForge sources, served by the HTTPS stand-in from files this test writes. */
public class RemoteSourcesTest {
    /**
     * Class-wide so that the served folder lasts for every test. engine also takes its config and
     * cache folders from this same root.
     */
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static File served;

    @BeforeClass
    public static void serve() throws Exception {
        // Everything HttpsStandIn answers is read from this folder. For example, the archive for
        // github.com/o/lib is expected under served/o/lib/archive/.
        served = tmp.newFolder("served");
        HttpsStandIn.start(served);
    }

    @AfterClass
    public static void stop() {
        HttpsStandIn.stop();
    }

    /**
     * Makes a repeatable 40-hex-digit id shaped like a git commit hash: the SHA-1 of the UTF-8
     * text. The same text always gives the same id.
     */
    static String commit(String text) {
        return ByteString.encodeUtf8(text).sha1().hex();
    }

    /**
     * git pkt-line framing: four hex digits give the length, counting those four digits, and the
     * line follows. For example, "# service=git-upload-pack\n" has 26 characters, so its prefix is
     * 26 + 4 = 30, written "001e". String.length counts chars, so this framing is only correct for
     * ASCII text.
     */
    public static String pkt(String line) {
        return String.format("%04x", line.length() + 4) + line;
    }

    /**
     * Publishes a GitHub repository: for each tag (version, lip.toml entry, then file pairs) an archive of its commit,
     * and the refs advertisement; the first tag is an annotated one, advertised with its peeled commit.
     */
    static Map<String, String> publish(String repo, Object[]... tags) throws Exception {
        // A smart-HTTP advertisement opens with the service line, followed by a flush packet
        // "0000" before the ref lines.
        StringBuilder refs = new StringBuilder(pkt("# service=git-upload-pack\n") + "0000");
        // Maps each version to the commit id it was archived under, so tests can compare it with
        // the commit the engine records.
        Map<String, String> commits = new java.util.HashMap<>();
        for (Object[] tag : tags) {
            String version = (String) tag[0];
            // The first pair is always lip.toml, built from the github.com identity, the version
            // and the extra TOML in tag[1]. Later tag elements are appended as name/content pairs.
            // The list is copied into an ArrayList because it gets both add and set calls below.
            List<String> pairs = new ArrayList<>(List.of("lip.toml", lipToml("github.com/" + repo, version, (String) tag[1])));
            for (int i = 2; i < tag.length; i++) pairs.add((String) tag[i]);
            // The id is derived from repo plus version. Republishing the same version therefore
            // yields the same commit and the same archive path, which the update test relies on.
            String commit = commit(repo + version);
            commits.put(version, commit);
            // Each file name, at the even indexes, is moved under a top folder "<name>-<commit>/".
            // The replaceAll removes the owner, so "o/lib" gives "lib-<commit>/lip.toml".
            for (int i = 0; i < pairs.size(); i += 2) pairs.set(i, repo.replaceAll(".*/", "") + "-" + commit + "/" + pairs.get(i));
            zip(new File(served, repo + "/archive/" + commit + ".zip"), pairs.toArray(new String[0]));
            String ref = "refs/tags/v" + version;
            // The service line contains no "refs/", so this branch is taken only for the first
            // tag. That line must carry the capabilities after a NUL. It advertises an annotated
            // tag object, and the "^{}" line that follows gives the peeled commit, which is where
            // the archive lives.
            if (refs.indexOf("refs/") < 0) {
                refs.append(pkt(commit("tag " + version) + " " + ref + "\0multi_ack side-band-64k\n"))
                        .append(pkt(commit + " " + ref + "^{}\n"));
            } else {
                // Later tags are lightweight and point straight at their archived commit.
                refs.append(pkt(commit + " " + ref + "\n"));
            }
        }
        // Adds a main branch head whose id has no archive, then the closing flush packet. The
        // whole text goes to <repo>.git/info/refs.
        write(new File(served, repo + ".git/info/refs"), refs.append(pkt(commit(repo) + " refs/heads/main\n")).append("0000").toString());
        return commits;
    }

    /**
     * The config and cache folders are new for each engine. The game version given here matches
     * the gameVersions listed by the CurseForge test files.
     */
    static PackageEngine engine(File ws, String proxy) throws Exception {
        return new PackageEngine(ws, new Config(tmp.newFolder(), tmp.newFolder()), new OkHttpClient(), "android-arm64", proxy,
                BedrockLayout.gameData("games/com.mojang"), "1.21.50");
    }

    /**
     * An asset rule that copies the package's data/ folder into mods/<name>/. For example,
     * data/v.txt of lib ends up at mods/lib/v.txt.
     */
    static String place(String name) {
        return "assets = [{ type = \"self\", place = [{ src = \"data/\", dest = \"mods/" + name + "/\" }] }]";
    }

    @Test
    public void gitHubPackagesInstallWithTheirDependenciesUpdateAndUninstall() throws Exception {
        // lib has three tags. app's "^1.0.0" should resolve to 1.1.0, the highest match, and skip
        // 2.0.0.
        Map<String, String> lib = publish("o/lib", new Object[]{"1.0.0", place("lib"), "data/v.txt", "1.0.0"},
                new Object[]{"1.1.0", place("lib"), "data/v.txt", "1.1.0"}, new Object[]{"2.0.0", place("lib"), "data/v.txt", "2.0.0"});
        publish("o/app", new Object[]{"1.0.0", place("app") + "\ndeps = { \"github.com/o/lib\" = \"^1.0.0\" }", "data/a.txt", "app"});
        File ws = tmp.newFolder();
        PackageEngine engine = engine(ws, null);
        engine.install(List.of("github.com/o/app"), true, new Cancel(), Listener.NONE);
        assertEquals("app", read(new File(ws, "mods/app/a.txt")));
        assertEquals("1.1.0", read(new File(ws, "mods/lib/v.txt")));
        PackageEngine.State state = engine.state();
        // The test expects the dependency at index 0, not marked explicit, and the requested
        // remote package at index 1.
        assertEquals("github.com/o/lib", state.packages.get(0).identity);
        assertEquals(lib.get("1.1.0"), state.packages.get(0).commit);
        assertFalse(state.packages.get(0).explicit);
        assertTrue(state.packages.get(1).explicit && state.packages.get(1).remote);

        // Republishes app with a 1.1.0 that needs lib ">=2.0.0". Updating app then has to move lib
        // from 1.1.0 to 2.0.0.
        publish("o/app", new Object[]{"1.0.0", place("app") + "\ndeps = { \"github.com/o/lib\" = \"^1.0.0\" }", "data/a.txt", "app"},
                new Object[]{"1.1.0", place("app") + "\ndeps = { \"github.com/o/lib\" = \">=2.0.0\" }", "data/a.txt", "app 1.1"});
        engine.update(List.of("github.com/o/app"), true, new Cancel(), Listener.NONE);
        assertEquals("app 1.1", read(new File(ws, "mods/app/a.txt")));
        assertEquals("2.0.0", read(new File(ws, "mods/lib/v.txt")));

        // Removing app is expected to also remove lib, which was only installed as a dependency,
        // and to leave the state empty.
        engine.uninstall(List.of("github.com/o/app"), true, new Cancel(), Listener.NONE);
        assertFalse(new File(ws, "mods/app/a.txt").exists());
        assertFalse(new File(ws, "mods/lib/v.txt").exists());
        assertTrue(engine.state().packages.isEmpty());
    }

    @Test
    public void httpsUrlPackagesInstallAndTheLegacyLockGetsItsCommits() throws Exception {
        Map<String, String> legacy = publish("o/old", new Object[]{"1.0.0", place("old"), "data/o.txt", "old"});
        zip(new File(served, "downloads/pkg.zip"), "lip.toml", lipToml("example.com/demo/url", "1.0.0", place("url")), "data/u.txt", "url");
        File ws = tmp.newFolder();
        // A file owned by the legacy lock below, which records github.com/o/old at 1.0.0 without
        // any commit id.
        write(new File(ws, "mods/old/o.txt"), "old");
        write(new File(ws, "tooth_lock.json"), "{\"format_version\":3,\"packages\":[{\"variant\":\"\",\"locked\":true,"
                + "\"files\":[\"mods/old/o.txt\"],\"manifest\":{\"format_version\":3,\"format_uuid\":"
                + "\"289f771f-2c9a-4d73-9f3f-8492495a924d\",\"tooth\":\"github.com/o/old\",\"version\":\"1.0.0\",\"variants\":[{\"platform\":\"\"}]}}]}");
        PackageEngine engine = engine(ws, null);
        // Installing by plain https URL reads the package identity from the lip.toml inside the
        // zip.
        engine.install(List.of("https://packages.example/downloads/pkg.zip"), true, new Cancel(), Listener.NONE);
        assertEquals("url", read(new File(ws, "mods/url/u.txt")));
        PackageEngine.State state = engine.state();
        assertEquals(2, state.packages.size());
        assertEquals("github.com/o/old", state.packages.get(1).identity);
        // The legacy entry is expected to pick up the commit of its published v1.0.0 tag, and the
        // old lock file is expected to be gone afterwards.
        assertEquals(legacy.get("1.0.0"), state.packages.get(1).commit);
        assertFalse(new File(ws, "tooth_lock.json").exists());
    }

    @Test
    public void gitHubDownloadsTryTheProxyFirst() throws Exception {
        publish("o/proxied", new Object[]{"1.0.0", place("p"), "data/p.txt", "p"});
        // The proxy serves under its own path prefix, so the stand-in's folder mirrors that prefix.
        File mirror = new File(served, "mirror/https:/github.com/o");
        Files.createDirectories(mirror.toPath());
        // Only the refs folder is moved under the proxy path, while the archive stays at the
        // direct path. One of the two fetches therefore answers only through the proxy, and the
        // other only directly.
        Files.move(new File(served, "o/proxied.git").toPath(), new File(mirror, "proxied.git").toPath());
        File ws = tmp.newFolder();
        List<String> warnings = new ArrayList<>();
        engine(ws, "https://gh-proxy.org/mirror/https://github.com").install(List.of("github.com/o/proxied"), true, new Cancel(),
                new Listener() {
                    // Only WARN messages are collected. Progress callbacks are ignored.
                    @Override public void log(Level level, String message) {
                        if (level == Level.WARN) warnings.add(message);
                    }

                    @Override public void progress(String phase, Stage stage, String item, long done, long total, boolean bytes) {
                    }
                });
        assertEquals("p", read(new File(ws, "mods/p/p.txt")));
        // Exactly one warning, the one about falling back to GitHub directly, is expected on the
        // way to a successful install.
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0), warnings.get(0).contains("trying GitHub directly"));
    }

    @Test
    public void curseForgeProjectsInstallAsPackages() throws Exception {
        String uuid = LocalPackagesTest.PACK_UUID;
        // Writes two packs: one with a data module and, below, one with a resources module.
        // Replacing '0' with 'e' gives the second pack a different header uuid.
        zip(new File(served, "files/1/demo_BP.mcpack"), "manifest.json", "{\"header\":{\"uuid\":\"" + uuid
                + "\",\"version\":[1,0,0]},\"modules\":[{\"type\":\"data\"}]}");
        zip(new File(served, "files/2/demo_RP.mcpack"), "manifest.json", "{\"header\":{\"uuid\":\"" + uuid.replace('0', 'e')
                + "\",\"version\":[1,0,0]},\"modules\":[{\"type\":\"resources\"}]}");
        // Template for one file entry. The format arguments fill in the id, the name twice and the
        // timestamp, and downloadUrl points at the files/<id>/ path served above.
        String file = "{\"id\":%d,\"fileName\":\"demo_%s.mcpack\",\"releaseType\":1,\"isAvailable\":true,\"downloadUrl\":"
                + "\"https://edge.forgecdn.net/files/%d/demo_%s.mcpack\",\"gameVersions\":[\"1.21.50\"],\"fileDate\":\"%s\",\"dependencies\":[]}";
        // API answers keyed by full request URL: the project record and the first page of its
        // files.
        Map<String, String> api = Map.of(
                CurseForge.API + "/mods/123", "{\"data\":{\"gameId\":78022,\"name\":\"Demo Addon\",\"summary\":\"A demo\"}}",
                CurseForge.API + "/mods/123/files?index=0&pageSize=50", "{\"data\":[" + String.format(file, 1, "BP", 1, "BP",
                        "2024-05-01T10:00:00Z") + "," + String.format(file, 2, "RP", 2, "RP", "2024-05-01T10:05:00+00:00") + "]}");
        File ws = tmp.newFolder();
        // Replaces the engine's CurseForge reader with a lookup in the map above.
        PackageEngine engine = engine(ws, null).curseForge(url -> api.get(url).getBytes(StandardCharsets.UTF_8));
        engine.install(List.of("curseforge.com/123"), true, new Cancel(), Listener.NONE);
        // Both manifests say 1.0.0, yet 2.0.0 is expected, so the package version is not read from
        // the pack manifests.
        assertEquals("2.0.0", engine.state().packages.get(0).version);
        // Each pack is expected under its own folder, named by its header uuid, in behavior_packs
        // and resource_packs respectively.
        assertTrue(new File(ws, "games/com.mojang/behavior_packs/" + uuid + "/manifest.json").isFile());
        assertTrue(new File(ws, "games/com.mojang/resource_packs/" + uuid.replace('0', 'e') + "/manifest.json").isFile());
    }
}
