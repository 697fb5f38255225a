/*
 * Covers the package Config file, building GitHub proxy URLs, parsing install deep links, checking
 * source specs, and the failure when no CurseForge API key is set. Each test uses its own
 * temporary folders, so no state carries over between tests.
 */
package org.zenlavel.launcher.core.packages.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zenlavel.launcher.core.curseforge.CurseForgeClient;

public class SettingsAndLinksTest {
    /**
     * Created fresh for each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configKeepsTheProxyInTomlMigratesTheJsonFileAndCleansTheCache() throws Exception {
        File dir = tmp.newFolder();
        File cache = tmp.newFolder();
        // A JSON config in the legacy format, which the Config constructor is expected to migrate.
        LocalPackagesTest.write(new File(dir, "liprc.json"), "{\"github_proxy\":\"https://mirror.example/\"}");
        Config config = new Config(dir, cache);
        assertEquals("https://mirror.example/", config.githubProxy());
        // After migration, the JSON file is deleted and config.toml holds "format = 4" plus the
        // proxy.
        assertTrue(!new File(dir, "liprc.json").exists());
        assertEquals("format = 4\ngithub_proxy = \"https://mirror.example/\"\n", LocalPackagesTest.read(new File(dir, "config.toml")));

        config.setGithubProxy("https://gh.example/https://github.com");
        // A new Config over the same folder reads the value back, so the setter persists it to
        // disk.
        assertEquals("https://gh.example/https://github.com", new Config(dir, cache).githubProxy());
        // An http proxy is refused with a PackageException.
        assertThrows(PackageException.class, () -> config.setGithubProxy("http://gh.example/"));
        config.deleteGithubProxy();
        assertNull(config.githubProxy());

        LocalPackagesTest.write(new File(cache, "http-abc"), "12345");
        LocalPackagesTest.write(new File(cache, "d/e"), "678");
        // The size counts bytes across nested files: 5 + 3 = 8.
        assertEquals(8, config.cacheSize());
        config.cacheClean();
        assertEquals(0, config.cacheSize());
    }

    @Test
    public void githubUrlsGetTheProxyPrefix() {
        // The proxy's github.com suffix, written with or without a scheme and with or without a
        // trailing slash, is cut off to leave the base. The full target URL, including raw content
        // URLs, is then appended. A non-GitHub target or a null proxy gives null.
        assertEquals("https://gh.example/https://github.com/o/r/archive/x.zip",
                PackageEngine.githubProxied("https://gh.example/https://github.com/", "https://github.com/o/r/archive/x.zip"));
        assertEquals("https://gh.example/https://raw.githubusercontent.com/o/r/HEAD/README.md",
                PackageEngine.githubProxied("https://gh.example/github.com", "https://raw.githubusercontent.com/o/r/HEAD/README.md"));
        assertNull(PackageEngine.githubProxied("https://gh.example/", "https://notgithub.com/x"));
        assertNull(PackageEngine.githubProxied(null, "https://github.com/x"));
    }

    @Test
    public void installLinksAreParsedAndValidated() throws Exception {
        // The scheme is matched case-insensitively, %2D decodes to '-', and the trailing slash,
        // the unknown x parameter and the fragment are dropped. The result is
        // "identity#variant@version", and side defaults to client.
        DeepLink link = DeepLink.parse("ZenLaVel://install/github.com/o/r%2Dx/?version=1.2.3&variant=beta&x=1#top");
        assertEquals("github.com/o/r-x#beta@1.2.3", link.packageArgument());
        assertEquals("client", link.side);
        assertTrue(DeepLink.parse("zenlavel://install/github.com/o/r?side=server").isServer());
        // Refused: another scheme or action, an empty path, a partial version, an unknown side, a
        // repeated parameter, a raw space and a cut-off percent escape.
        for (String bad : new String[]{"https://install/github.com/o/r", "zenlavel://open/github.com/o/r", "zenlavel://install/",
                "zenlavel://install/github.com/o/r?version=1.2", "zenlavel://install/github.com/o/r?side=both",
                "zenlavel://install/github.com/o/r?version=1.0.0&version=1.0.0", "zenlavel://install/a b", "zenlavel://install/x%4"}) {
            assertThrows(bad, DeepLink.InvalidException.class, () -> DeepLink.parse(bad));
        }
    }

    @Test
    public void sourceSpecsAreChecked() {
        for (String good : new String[]{"github.com/o/r", "github.com/o/r#client@1.0.0-beta.1", "github.com/o/r@branch:main",
                "https://host.example/p.zip#v", "/tmp/p.zip", "file:///tmp/p.zip#x"}) {
            // check returns null for a valid spec and a non-null message otherwise.
            assertNull(good, Source.check(good));
        }
        // Refused: other schemes, partial versions, an uppercase host, an uppercase variant, a
        // space in a URL, a path without a known host, and a rev: reference that is not a full
        // hash.
        for (String bad : new String[]{"ftp://x/y", "github.com/o/r@1.2", "GitHub.com/o/r", "github.com/o/r#Bad", "https://exa mple/",
                "example/r", "github.com/o/r@rev:123"}) {
            assertTrue(bad, Source.check(bad) != null);
        }
        // A bare name gets a default GitHub owner prefixed, and its @version is kept.
        assertEquals("github.com/example-org/tool@1.0.0", Source.expandBare("tool@1.0.0"));
    }

    @Test
    public void curseForgeProjectsNeedAnApiKey() throws Exception {
        // With an empty key, packageReader returns null, and that null reader is what the engine
        // receives below.
        CurseForgeClient.setApiKey("");
        assertNull(CurseForgeClient.packageReader());
        PackageEngine engine = new PackageEngine(tmp.newFolder(), new Config(tmp.newFolder(), tmp.newFolder()), new OkHttpClient(),
                "android-arm64", null).curseForge(CurseForgeClient.packageReader());
        PackageException e = assertThrows(PackageException.class,
                () -> engine.install(List.of("curseforge.com/123"), true, new Cancel(), Listener.NONE));
        // A missing key is expected to be reported as a NETWORK failure.
        assertEquals(PackageException.Kind.NETWORK, e.kind);
        assertTrue(e.getMessage(), e.getMessage().contains("no CurseForge API key"));
    }
}
