/*
 * Exercises the package catalogue end to end against files that start() writes under root for
 * HttpsStandIn: a mod index, per-mod detail JSON, a loader version database, and git refs and zip
 * archives for two repositories. Each test gets a fresh Instance for game 1.21.50, and stop()
 * shuts the server so the next test can start its own. The tests load and search the index, plan
 * and install a package together with LeviLamina, remove both in dependency order, and turn
 * readmes into HTML.
 */
package org.zenlavel.launcher.core.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.zenlavel.launcher.core.packages.Instance.lipToml;
import static org.zenlavel.launcher.core.packages.engine.LocalPackagesTest.write;
import static org.zenlavel.launcher.core.packages.engine.LocalPackagesTest.zip;
import static org.zenlavel.launcher.core.packages.engine.RemoteSourcesTest.pkt;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.core.packages.engine.Config;
import org.zenlavel.launcher.core.packages.engine.Listener;
import org.zenlavel.standin.HttpsStandIn;

/** The catalogue, the loader and GitHub packages, served by the HTTPS stand-in from a folder written here. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * Identifier of the loader package, used by the tool's deps, its lip.toml and the uninstall
     * checks.
     */
    static final String LL = "github.com/LiteLDev/LeviLamina";
    Instance at;
    File root;

    @Before
    public void start() throws Exception {
        // Instance resets the package caches first, so each test loads the catalogue from scratch.
        at = new Instance("1.21.50");
        root = new File(at.context.getCacheDir(), "served");
        HttpsStandIn.start(root);
        String rid = PackageService.rid();
        // There are four entries, and the last is server-side only; load keeps just the three
        // client entries, as the size checks below show.
        write(new File(root, "api/v5/mods/index.json"), "{\"mods\": ["
                + mod("github.com/demo/tool", 5, 100) + "," + mod("github.com/acme/maps", 50, 9000) + ","
                + mod(LL, 900, 90000) + ", {\"id\": \"github.com/x/server\", \"side\": [\"server\"], \"platform\": [\"" + rid + "\"]}]}");
        // Only the demo tool declares the loader range >=1.0.0 <2.0.0, and only it carries a
        // readme, in English.
        detail("github.com/demo/tool", "Demo Tool", "[\"utility\"]", "MIT",
                "{\"" + LL + "\": \">=1.0.0 <2.0.0\"}", ", \"readmes\": [{\"lang\": \"en\", \"text\": \"# Demo tool\"}]");
        detail("github.com/acme/maps", "Maps", "[\"world\", \"category:adventure\"]", "GPL-3.0", "{}", "");
        detail(LL, "LeviLamina", "[]", "LGPL-3.0", "{}", "");
        // For 1.21.50 the loader may be 1.0.0 or 0.9.0; the 1.21.60 key has a v prefix, yet
        // supportedVersions for 1.21.60 still finds 1.1.0.
        write(new File(root, "LiteLDev/levilamina-client-version-db/refs/heads/main/v2/version-db.json"),
                "{\"versions\": {\"1.21.50\": [\"1.0.0\", \"0.9.0\"], \"v1.21.60\": [\"1.1.0\"]}}");
        repo("LiteLDev/LeviLamina", "1.0.0", lipToml(LL, "1.0.0", "", SELF), "mod/manifest.json", "{\"name\": \"LeviLamina\"}");
        repo("demo/tool", "1.2.0", lipToml("github.com/demo/tool", "1.2.0", "\"" + LL + "\" = \">=1.0.0 <2.0.0\"", SELF),
                "mod/manifest.json", "{\"name\": \"tool\"}");
    }

    @After
    public void stop() {
        HttpsStandIn.stop();
    }

    static final String SELF = "assets = [{ type = \"self\", place = [{ src = \"mod/\", dest = \"mods/@NAME@/\" }] }]";

    String mod(String id, int stars, int downloads) {
        return "{\"id\": \"" + id + "\", \"side\": [\"client\"], \"platform\": [\"" + PackageService.rid()
                + "\"], \"stars\": " + stars + ", \"downloads\": " + downloads + "}";
    }

    /**
     * Offers one client version for this device: 1.2.0 when the id contains tool, otherwise 1.0.0,
     * matching the tag repo() publishes.
     */
    void detail(String id, String name, String tags, String license, String deps, String more) throws Exception {
        write(new File(root, "api/v5/mods/" + id + "/index.json"), "{\"id\": \"" + id + "\", \"name\": \"" + name
                + "\", \"description\": \"" + name + " for the game\", \"repository\": \"https://" + id + "\", \"tags\": " + tags
                + ", \"license\": \"" + license + "\", \"updated\": \"2025-01-01\", \"games\": {\"client\": [\"1.21.50\"]},"
                + " \"versions\": [{\"version\": \"" + (id.contains("tool") ? "1.2.0" : "1.0.0") + "\", \"format\": 4, \"variants\": {\"\": [{\"side\": \"client\", \"platform\": \""
                + PackageService.rid() + "\", \"deps\": " + deps + "}]}}]" + more + "}");
    }

    /** A GitHub repository: its refs advertisement and the archive of its one tag. */
    void repo(String path, String version, String toml, String... files) throws Exception {
        // Makes a 40-digit hex commit from the path's hash, masked to unsigned 32 bits and
        // zero-padded, so a hashCode of -1 gives 32 zeros followed by ffffffff.
        String commit = String.format("%040x", path.hashCode() & 0xffffffffL);
        String name = path.substring(path.indexOf('/') + 1);
        // The refs file advertises a single tag, v<version>, pointing at that commit, and the
        // archive below is stored under the same id.
        write(new File(root, path + ".git/info/refs"), pkt("# service=git-upload-pack\n") + "0000"
                + pkt(commit + " refs/tags/v" + version + "\0side-band-64k\n") + "0000");
        // Builds path and content pairs, lip.toml first and then the given files, with every path
        // placed under a <name>-<commit>/ top folder in the zip.
        String[] pairs = new String[files.length + 2];
        pairs[0] = "lip.toml";
        pairs[1] = toml.replace("@NAME@", name);
        System.arraycopy(files, 0, pairs, 2, files.length);
        for (int i = 0; i < pairs.length; i += 2) pairs[i] = name + "-" + commit + "/" + pairs[i];
        zip(new File(root, path + "/archive/" + commit + ".zip"), pairs);
    }

    @Test
    public void catalogueLoadsSearchesAndKeepsItsCopy() throws Exception {
        Catalog.Result loaded = Catalog.get().load(new Cancel(), false);
        assertFalse(loaded.stale);
        assertEquals(3, loaded.index.size());
        // findPackage also accepts the identifier without its host part.
        assertEquals("Demo Tool", Catalog.get().findPackage(new Cancel(), "demo/tool").name);

        Catalog.Search.Query query = new Catalog.Search.Query();
        query.sort = Catalog.Search.SORT_POPULARITY;
        // The popularity sort ranks maps (50 stars, 9000 downloads) above the tool (5 stars, 100
        // downloads).
        Catalog.Search.Result all = Catalog.Search.run(loaded.index.packages(), query);
        // The loader is hidden from the list; the most popular package comes first.
        assertEquals("github.com/acme/maps", all.matched.get(0).identifier);
        assertEquals(2, all.matched.size());
        assertEquals(0.25, all.matched.get(0).percentile, 0);
        query.text = "demo";
        assertEquals("Demo Tool", Catalog.Search.run(loaded.index.packages(), query).matched.get(0).name);
        query.text = "";
        // cycleTag returns the tag set with world added; licenseCounts counts licenses among the
        // matches, here one GPL-3.0 package.
        query.tags = Catalog.Search.cycleTag(query.tags, "world");
        Catalog.Search.Result worlds = Catalog.Search.run(loaded.index.packages(), query);
        assertEquals(1, worlds.matched.size());
        assertEquals(Integer.valueOf(1), worlds.licenseCounts.get("GPL-3.0"));

        // A restart within ten minutes reads the copy on disk without asking the server.
        Instance.clear(Catalog.class, "instance");
        // With the served api folder deleted, only the copy on disk can answer the next load.
        Config.delete(new File(root, "api"));
        assertEquals(3, Catalog.get().load(new Cancel(), false).index.size());
        // A failed refresh keeps the copy, marked stale.
        Catalog.Result stale = Catalog.get().load(new Cancel(), true);
        assertTrue(stale.stale);
        assertNotNull(stale.error);
        assertEquals(3, stale.index.size());
    }

    @Test
    public void cataloguePackageIsPlannedAndInstalledWithItsLoader() throws Exception {
        CatalogModels.Pkg tool = Catalog.get().findPackage(new Cancel(), "github.com/demo/tool");
        InstallPlanner.Input input = new InstallPlanner.Input();
        input.variant = tool.variants.get(0);
        input.gameVersion = at.version.versionCode;
        input.db = LeviLamina.DbClient.get().load(new Cancel(), false).db;
        input.loader = at.service.installState(at.version, LL);
        input.pkg = at.service.installState(at.version, tool.identifier);
        InstallPlanner.Plan plan = InstallPlanner.decide(input);
        assertEquals("", plan.blocker);
        assertEquals(InstallPlanner.ACTION_INSTALL, plan.action);
        assertTrue(plan.needsLoader);
        // 1.0.0 is the newest loader that is both listed for 1.21.50 and inside the tool's range;
        // 0.9.0 falls below the range.
        assertEquals("1.0.0", plan.loaderVersion);
        assertEquals(List.of("1.1.0"), LeviLamina.supportedVersions(new Cancel(), "1.21.60"));

        // Install and uninstall calls report success as an empty string.
        assertEquals("", LeviLamina.install(new Cancel(), Listener.NONE, at.version, plan.loaderVersion));
        String id = PackageService.frontendIdentifier(tool.identifier, input.variant.key);
        assertEquals("", at.service.installPackage(new Cancel(), Listener.NONE, at.version, id, plan.version));
        assertTrue(new File(at.dir, "mods/tool/manifest.json").isFile());
        assertEquals("1.2.0", at.service.installState(at.version, id).installedVersion);

        InstalledPackages installed = InstalledPackages.of(at.version);
        InstalledPackages.Pkg loader = installed.leviLamina();
        // The tool is the loader's dependent and sits in the folder tool.
        assertEquals("tool", installed.dependentsOf(loader).get(0).folders.get(0));
        assertEquals(List.of("levilamina"), List.copyOf(installed.loaderFolderKeys()));
        // order puts the loader's folder ahead of the tool's, whatever order it is given.
        assertEquals(List.of("LeviLamina", "tool"), InstalledPackages.order(List.of("tool", "LeviLamina"), installed));
        // The loader stays while a package needs it, as a dependency.
        assertEquals(PackageService.ERR_PACKAGE_DEMOTED_TO_DEPENDENCY,
                LeviLamina.uninstall(new Cancel(), Listener.NONE, at.version));
        // Removing the tool first frees the loader, so the second uninstall succeeds and deletes
        // mods/LeviLamina.
        assertEquals("", at.service.uninstallById(new Cancel(), Listener.NONE, at.version, tool.identifier, id));
        assertEquals("", LeviLamina.uninstall(new Cancel(), Listener.NONE, at.version));
        assertFalse(new File(at.dir, "mods/LeviLamina").exists());
    }

    @Test
    public void readmesComeFromTheCatalogueOrGithubAsThemedHtml() throws Exception {
        // The catalogue holds only an English readme, and a German request still gets it.
        assertEquals("# Demo tool", Readme.forPackage(new Cancel(), "github.com/demo/tool", "https://github.com/demo/tool", Locale.GERMAN));
        // maps has no catalogue readme, so its text comes from the repository's README.md at HEAD,
        // written here under the served root.
        write(new File(root, "acme/maps/HEAD/README.md"), "# Maps");
        assertEquals("# Maps", Readme.forPackage(new Cancel(), "github.com/acme/maps", "https://github.com/acme/maps", Locale.ENGLISH));

        // The sample covers a heading, a table with strikethrough, a bare link, a relative link
        // and image, an in-page anchor, a script tag and a javascript: link.
        String html = Readme.Markdown.toHtml("# Hello, World!\n\n| a | b |\n|---|---|\n| 1 | ~~2~~ |\n\n"
                + "See https://example.org and [docs](docs/a.md#x), ![logo](img/l.png) [top](#hello-world)\n\n"
                + "<script>alert(1)</script><a href=\"javascript:x\" id=\"y\">z</a>\n",
                Readme.Markdown.repoRef("https://github.com/demo/tool.git"));
        assertTrue(html, html.contains("<h1 id=\"hello-world\">"));
        assertTrue(html, html.contains("<table>") && html.contains("<del>2</del>"));
        assertTrue(html, html.contains("<a href=\"https://example.org\">"));
        // repoRef, built from the .git address, resolves relative links against the repository's
        // blob/HEAD path and images against its raw files.
        assertTrue(html, html.contains("href=\"https://github.com/demo/tool/blob/HEAD/docs/a.md#x\""));
        assertTrue(html, html.contains("src=\"https://raw.githubusercontent.com/demo/tool/HEAD/img/l.png\""));
        assertTrue(html, html.contains("href=\"#hello-world\""));
        assertFalse(html, html.contains("script") || html.contains("javascript"));
    }
}
