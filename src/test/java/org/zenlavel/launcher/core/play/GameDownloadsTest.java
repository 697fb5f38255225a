package org.zenlavel.launcher.core.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenlavel.standin.HttpsStandIn;

/** The store session, listings and downloads against the app store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameDownloadsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private File served;
    private GameDownloads downloads;

    @Before
    public void setUp() throws Exception {
        served = tmp.newFolder("served");
        HttpsStandIn.start(served);
        PlayStore.serve(served, 972109003, "1.21.90.3", true);
        downloads = GameDownloads.get(context);
    }

    @After
    public void tearDown() {
        HttpsStandIn.stop();
    }

    @Test
    public void signInReadsTheListingAndSignOutForgetsIt() throws Exception {
        long before = PlayClient.sessionGeneration();
        PlayStore.signIn(context);
        assertTrue(PlayClient.isSignedIn(context));
        assertEquals(before + 1, PlayClient.sessionGeneration());
        PlayClient.AppDetails details;
        try (PlayClient client = new PlayClient(context)) {
            details = client.details("com.mojang.minecraftpe");
        }
        assertEquals(972109003, details.versionCode);
        assertEquals("1.21.90.3", details.versionName);
        assertEquals(1, details.offerType);
        assertTrue(details.testingProgramAvailable);
        assertFalse(details.testingProgramSubscribed);
        GameRelease listing = new GameRelease(details.versionCode, details.versionName, details.downloadSize, 1);
        assertFalse(downloads.rememberListing(listing, details.offerType, before));
        assertTrue(downloads.rememberListing(listing, details.offerType, PlayClient.sessionGeneration()));
        assertEquals("1.21.90.3", downloads.catalogReleases().get(0).versionName);

        PlayClient.signOut(context);
        assertFalse(PlayClient.isSignedIn(context));
        assertTrue(downloads.catalogReleases().isEmpty());
        try (PlayClient client = new PlayClient(context)) {
            client.details("com.mojang.minecraftpe");
            throw new AssertionError("signed out");
        } catch (PlayException e) {
            assertEquals(PlayException.Kind.UNAUTHORIZED, e.kind);
        }
    }

    @Test
    public void thePurchaseCheckRefusesTheDownload() throws Exception {
        PlayStore.signIn(context);
        List<GameDownloads.State> seen = new ArrayList<>();
        GameDownloads.Listener listener = task -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            seen.add(task.state);
        };
        downloads.addListener(listener);
        GameDownloads.Task task = downloads.start(972109003, "1.21.90.3");
        // The listener is told on the main thread after the state is set, so wait for both.
        PlayStore.await(() -> !task.isActive() && seen.contains(GameDownloads.State.FAILED));
        downloads.removeListener(listener);
        assertEquals(GameDownloads.State.FAILED, task.state);
        assertEquals(PlayException.Kind.NOT_PURCHASED, task.errorKind);
        assertEquals(GameDownloads.State.FAILED, seen.get(seen.size() - 1));
        assertNull(downloads.downloaded(972109003));
        assertTrue(downloads.downloadedFiles(972109003).isEmpty());

        downloads.dismiss(972109003);
        assertNull(downloads.task(972109003));
    }

    @Test
    public void aPaidAccountGetsTheFilesStored() throws Exception {
        // Only here is the store made to sell: purchase gives a token, delivery the served APKs.
        File apk = PlayStore.gameApk(tmp.getRoot());
        new File(served, "files").mkdirs();
        Files.copy(apk.toPath(), new File(served, "files/base.apk").toPath());
        Files.copy(apk.toPath(), new File(served, "files/split.apk").toPath());
        HttpsStandIn.handle("/fdfe/purchase", exchange -> answer(exchange,
                PlayStore.wrap(4, new Proto.Writer().string(55, "token"))));
        HttpsStandIn.handle("/fdfe/delivery", exchange -> answer(exchange, PlayStore.wrap(21, new Proto.Writer()
                .int64(1, exchange.getRequestURI().getQuery().contains("dtok=token") ? 1 : 3)
                .message(2, new Proto.Writer().int64(1, apk.length())
                        .string(3, "https://play.googleapis.com/files/base.apk")
                        .message(15, new Proto.Writer().string(1, "config.arm64_v8a").int64(2, apk.length())
                                .string(5, "https://play.googleapis.com/files/split.apk"))))));
        PlayStore.signIn(context);
        GameDownloads.Task task = downloads.start(972109003, "1.21.90.3");
        PlayStore.await(() -> !task.isActive());
        assertEquals(task.error, GameDownloads.State.DONE, task.state);
        assertEquals(100, task.percent());
        assertEquals("1.21.90.3", downloads.downloaded(972109003).versionName);
        List<File> files = downloads.downloadedFiles(972109003);
        assertEquals("base.apk", files.get(0).getName());
        assertEquals("config.arm64_v8a.apk", files.get(1).getName());
        assertEquals(972109003, downloads.downloadedReleases().get(0).versionCode);

        assertTrue(downloads.delete(972109003));
        assertNull(downloads.downloaded(972109003));
        assertFalse(downloads.delete(972109003));
    }

    static void answer(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
        try (exchange) {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }
}
