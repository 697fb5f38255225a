package org.zenlavel.launcher.core.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.zenlavel.launcher.core.play.GameRelease;
import org.zenlavel.launcher.core.play.PlayStore;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.standin.HttpsStandIn;

/** A modpack's instance: from the downloaded files, or refused by the store's purchase check. */
@RunWith(RobolectricTestRunner.class)
public class ModpackSetupTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The version code and name must match what setUp passes to PlayStore.serve.
     */
    private final GameRelease release = new GameRelease(972109003, "1.21.90.3", 0, 0);

    @Before
    public void setUp() throws Exception {
        // VersionManager keeps the first test's app context; each test has its own files.
        ReflectionHelpers.setStaticField(VersionManager.class, "instance", null);
        HttpsStandIn.start(tmp.newFolder("served"));
        PlayStore.serve(new File(tmp.getRoot(), "served"), 972109003, "1.21.90.3", false);
    }

    @After
    public void tearDown() {
        HttpsStandIn.stop();
    }

    @Test
    public void preparesANewSelectedInstanceFromTheDownloadedFiles() throws Exception {
        // The test places base.apk and download.json under play/downloads/<version code> as a
        // completed download.
        File downloaded = new File(context.getFilesDir(), "play/downloads/972109003");
        downloaded.mkdirs();
        Files.copy(PlayStore.gameApk(tmp.getRoot()).toPath(), new File(downloaded, "base.apk").toPath());
        Files.write(new File(downloaded, "download.json").toPath(), "{\"versionName\":\"1.21.90.3\",\"size\":541}".getBytes());
        // A folder named after the pack already exists, so the space in My Pack becomes an
        // underscore and the taken name gets the suffix _2.
        new File(context.getFilesDir(), "minecraft/My_Pack_1.21.90.3").mkdirs();
        List<Integer> progress = new ArrayList<>();

        GameVersion version = prepare(progress);

        assertEquals("My_Pack_1.21.90.3_2", version.directoryName);
        assertEquals("1.21.90.3", version.versionCode);
        assertTrue(new File(version.versionDir, "base.apk").isFile());
        assertEquals(version.versionDir, VersionManager.get(context).getSelectedVersion().versionDir);
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void aDownloadThePurchaseCheckRefusesFailsTheSetup() throws Exception {
        // Signing in allows a download, and with no local files the release needs one; the refusal
        // comes from the store served in setUp.
        PlayStore.signIn(context);
        assertTrue(ModpackSetup.canDownload(context));
        assertTrue(ModpackSetup.needsDownload(context, release));
        try {
            prepare(new ArrayList<>());
            throw new AssertionError("prepared");
        } catch (ModpackSetup.Failure e) {
            // A refusal is a failure, not a cancellation, and its message names the version and
            // the store's reason.
            assertFalse(e.cancelled);
            assertEquals("Downloading Minecraft 1.21.90.3 failed: The account does not own the game", e.getMessage());
        }
    }

    private GameVersion prepare(List<Integer> progress) throws Exception {
        AtomicReference<Object> outcome = new AtomicReference<>();
        // prepare runs on its own thread while PlayStore.await polls on the test thread until an
        // outcome is set.
        Thread flow = new Thread(() -> {
            try {
                // The progress callback keeps only the percent, and the cancel check always
                // answers false.
                outcome.set(ModpackSetup.prepare(context, release, "My Pack",
                        (stage, percent) -> progress.add(percent), () -> false));
            } catch (Exception e) {
                // An exception is stored as the outcome and rethrown on the test thread so that
                // JUnit reports it.
                outcome.set(e);
            }
        });
        flow.start();
        PlayStore.await(() -> outcome.get() != null);
        if (outcome.get() instanceof Exception) throw (Exception) outcome.get();
        return (GameVersion) outcome.get();
    }
}
