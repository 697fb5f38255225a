package org.zenlavel.launcher.core.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenlavel.standin.HttpsStandIn;

/** The public version history: bundled asset, refresh from its server, cached copy; the row rules. */
@RunWith(RobolectricTestRunner.class)
public class VersionCatalogTest {
    /**
     * Path under the served folder where a refresh finds the history file;
     * GameDownloadActivityTest writes the same path, so both must change together.
     */
    private static final String DB = "minecraft-linux/mcpelauncher-versiondb/master/versions.arm64-v8a.json.min";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File served;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh served folder, so a history written in one test is not seen by
        // the next.
        served = tmp.newFolder("served");
        HttpsStandIn.start(served);
    }

    @After
    public void tearDown() {
        HttpsStandIn.stop();
    }

    @Test
    public void bundledThenRefreshedThenCached() throws Exception {
        VersionCatalog catalog = new VersionCatalog(RuntimeEnvironment.getApplication());
        List<GameRelease> bundled = catalog.cached();
        assertFalse(bundled.isEmpty());
        // With nothing served the refresh must throw IOException; reaching the AssertionError
        // means it returned instead.
        try {
            catalog.refresh();
            throw new AssertionError("refreshed from nothing");
        } catch (IOException expected) {
        }
        // A failed refresh leaves the cached list at its earlier size.
        assertEquals(bundled.size(), catalog.cached().size());

        // Rows are [code, name, flag]: the row with code 950 and flag 1 is expected first and
        // beta, and after this the cache holds exactly these two rows.
        PlayStore.write(new File(served, DB), "[[900,\"1.21.80.3\",0],[950,\"1.21.130.20\",1]]".getBytes());
        List<GameRelease> fresh = catalog.refresh();
        assertEquals("1.21.130.20", fresh.get(0).versionName);
        assertTrue(fresh.get(0).isBeta());
        assertEquals(2, catalog.cached().size());
        catalog.close();
    }

    @Test
    public void rowsAreCheckedOrderedAndDeduplicated() throws Exception {
        List<GameRelease> rows = VersionCatalog.parse(new StringReader("[[1,\"1.21.70.3\",0],[2,\"1.21.80.3\",0],"
                + "[3,\"1.21.100.6\",0],[4,\"x\",0],[\"5\",\"1.21.90.1\",0],[6,\"1.21.90.1\",2],[2,\"1.21.81.1\",1],7]"));
        assertEquals(2, rows.size());
        assertEquals(3, rows.get(0).versionCode);
        assertEquals("1.21.81.1", rows.get(1).versionName);
        assertTrue(rows.get(1).isBeta());
        try {
            // A list whose every row is dropped makes parse throw IOException rather than return
            // an empty list.
            VersionCatalog.parse(new StringReader("[[1,\"1.21.70.3\",0]]"));
            throw new AssertionError("no supported rows");
        } catch (IOException expected) {
        }
    }
}
