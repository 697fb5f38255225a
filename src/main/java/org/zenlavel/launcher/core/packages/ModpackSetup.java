/*
 * Prepares a playable instance for a modpack. It makes sure a Minecraft release's payload is
 * downloaded, installs it as a new version folder under a free name, then rescans versions on the
 * main thread and selects the new one. prepare runs these phases in order and blocks the calling
 * thread on latches for each asynchronous step. Progress goes through one callback tagged by
 * Stage. Cancellation is read between phases and every 250 ms during the download, and always
 * surfaces as a Failure with cancelled set. A static lock makes picking the name and importing
 * into it one step across concurrent calls.
 */
package org.zenlavel.launcher.core.packages;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.zenlavel.launcher.core.play.GameDownloads;
import org.zenlavel.launcher.core.play.GameRelease;
import org.zenlavel.launcher.core.play.PlayClient;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.util.ApkInstaller;
import org.zenlavel.launcher.util.LauncherStorage;

/**
 * Sets up a game instance for a modpack from the in-app Game Library: download the chosen
 * Minecraft release when it is not yet local, import it as a new instance named after the
 * modpack, and select it.
 *
 * <p>The whole flow runs off the main thread. Each phase reports its coarse stage and
 * a 0..100 percentage, and cancellation is checked between phases and polled while the
 * download is in flight — a cancelled flow must not proceed to the next phase, and must
 * surface as cancelled rather than as a generic failure.
 */
public final class ModpackSetup {

    /** The coarse phases, each with its own 0..100 percentage. */
    public enum Stage {
        /**
         * Percentages restart at 0 in each stage, so a value means something only together with
         * its stage.
         */
        DOWNLOAD,
        IMPORT
    }

    /** Reports {@code percent} (0..100) for {@code stage}; may be called off the main thread. */
    public interface Progress {
        /** {@code percent} is 0..100; {@code stage} names the phase it belongs to. */
        void onProgress(Stage stage, int percent);
    }

    /** A failed phase; {@code cancelled} is true when the user cancelled rather than an error occurred. */
    public static final class Failure extends Exception {
        /**
         * Callers tell cancellation from errors by this flag; every cancelled Failure thrown here
         * carries a null message.
         */
        public final boolean cancelled;

        /**
         * @param cancelled true when the user cancelled rather than an error occurred
         * @param message   the failure detail, or null when {@code cancelled} is true
         */
        public Failure(String message, boolean cancelled) {
            super(message);
            this.cancelled = cancelled;
        }
    }

    /** Serializes choosing a free instance name and importing into it. */
    private static final Object INSTANCE_IMPORT_LOCK = new Object();

    private ModpackSetup() {
    }

    /** @return the Game Library catalogue — the given releases plus the known ones. */
    public static List<GameRelease> availableGames(
            Context context, List<GameRelease> pinned) {
        // Keyed by versionCode. A later put with the same key replaces the value but keeps the
        // first position, so pinned releases keep their order even when a known release overrides
        // them.
        LinkedHashMap<Object, GameRelease> all = new LinkedHashMap<>();
        for (GameRelease r : pinned) {
            all.put(r.versionCode, r);
        }
        // known releases join the catalogue and replace entries with the same version code
        for (GameRelease r : GameDownloads.get(context).knownReleases()) {
            all.put(r.versionCode, r);
        }
        return new ArrayList<>(all.values());
    }

    /** @return whether the release can be downloaded — the user is signed in to Play. */
    public static boolean canDownload(Context context) {
        return PlayClient.isSignedIn(context);
    }

    /**
     * @return {@code name} reduced to a filesystem-safe token, keeping letters, digits, dots
     * and underscores and with leading and trailing underscores trimmed.
     */
    private static String clean(String name) {
        // Runs of disallowed characters collapse to one underscore: "My Cool Pack!!" becomes
        // "My_Cool_Pack_" and then "My_Cool_Pack". Unlike LocalSources.sanitize, dashes are
        // replaced too.
        return (name == null ? "" : name.trim())
                .replaceAll("[^a-zA-Z0-9._]+", "_")
                .replaceAll("^_+|_+$", "");
    }

    /**
     * Upper bound on the instance folder name, de-duplication suffix included.
     */
    static final int MAX_DIR_NAME = 40;

    /**
     * The instance folder name "{safe_modpack_name}_{version}", shortened to 40
     * characters and de-duplicated "_2", "_3"… against existing names. {@code taken}
     * returns true when a name already exists.
     */
    public static String dirName(String modpackName, String modpackVersion,
                                 Predicate<String> taken) {
        String version = clean(modpackVersion);
        String name = clean(modpackName);
        if (name.isEmpty()) {
            name = "modpack";
        }
        // An empty version drops the separator; "My Cool Pack!!" with "1.21.0" gives
        // "My_Cool_Pack_1.21.0".
        String base = version.isEmpty() ? name : name + "_" + version;
        if (base.length() > MAX_DIR_NAME) {
            // "_{version}" survives intact, the name part gives way
            int nameBudget = Math.max(1, MAX_DIR_NAME - 1 - version.length());
            // With no version, or a name already within budget, plain truncation applies. A
            // version of 39 or more characters gets a budget of 1, and the result is cut to 40
            // again below.
            base = version.isEmpty() || nameBudget >= name.length()
                    ? base.substring(0, MAX_DIR_NAME)
                    : name.substring(0, nameBudget) + "_" + version;
            if (base.length() > MAX_DIR_NAME) {
                base = base.substring(0, MAX_DIR_NAME);
            }
        }
        String candidate = base;
        int n = 2;
        // Suffixes start at "_2", and the base is shortened just enough for each one: a
        // 40-character base becomes its first 38 characters plus "_2", and with "_10" its first
        // 37.
        while (taken.test(candidate)) {
            String suffix = "_" + n;
            candidate = base.substring(0, Math.min(base.length(), MAX_DIR_NAME - suffix.length()))
                    + suffix;
            n++;
        }
        return candidate;
    }

    /**
     * Download the release if needed, import its files as a new instance with a free
     * name derived from {@code dirName}, then reload the versions on the main thread
     * and select the new instance.
     */
    public static GameVersion prepare(Context context, GameRelease release,
                                      String dirName,
                                      Progress progress, BooleanSupplier cancelled)
            throws InterruptedException, Failure {
        // Only the application context is passed on, to the main-thread scan and to the installer.
        Context app = context.getApplicationContext();

        GameDownloads downloads = GameDownloads.get(app);
        // the store holds the downloaded payload; fetch it first when absent
        if (downloads.downloaded(release.versionCode) == null) {
            download(downloads, release, progress, cancelled);
        }
        List<File> files = downloads.downloadedFiles(release.versionCode);
        if (files.isEmpty()) {
            // recorded as downloaded, but the files are gone
            throw new Failure("The download of Minecraft " + release.versionName
                    + " is missing.", false);
        }
        // Checked again after the download, so a cancel that arrives just as it finishes still
        // stops before the import.
        if (cancelled.getAsBoolean()) {
            throw new Failure(null, true);
        }
        File modpacksDir = LauncherStorage
                .getMinecraftRoot(app);
        synchronized (INSTANCE_IMPORT_LOCK) {
            // Rechecked inside the lock, because waiting for it can take as long as another flow's
            // whole import.
            if (cancelled.getAsBoolean()) {
                throw new Failure(null, true);
            }
            // The incoming dirName is the modpack name and versionName the version part. A name
            // counts as taken when anything of that name exists under the Minecraft root, and
            // holding the lock through the import keeps a concurrent prepare from picking the same
            // name.
            dirName = dirName(dirName, release.versionName,
                    name -> new File(modpacksDir, name).exists());
            // Cancellation is not polled during the import; once started it runs to completion.
            importFiles(app, files, dirName, progress);
        }

        File installedDir = LauncherStorage
                .getVersionDir(app, dirName);
        AtomicReference<GameVersion> imported =
                new AtomicReference<>();
        CountDownLatch scanned = new CountDownLatch(1);
        // The rescan must run on the main thread while this thread waits. If prepare were called
        // on the main thread, the posted task could never run and await would not return.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                VersionManager vm = VersionManager.get(app);
                vm.loadAllVersions();
                for (GameVersion v : vm.getCustomVersions()) {
                    if (v.versionDir != null
                            && v.versionDir.getAbsolutePath().equals(installedDir.getAbsolutePath())) {
                        imported.set(v);
                        vm.selectVersion(v);
                    }
                }
            } finally {
                // Counting down in finally releases the waiting thread even if the scan throws;
                // the import is then reported as not found.
                scanned.countDown();
            }
        });
        scanned.await();
        // No scanned version's folder matched the expected absolute path.
        if (imported.get() == null) {
            throw new Failure("The new instance " + dirName
                    + " was not found after the import.", false);
        }
        return imported.get();
    }

    /** @return whether the release's payload still needs to be downloaded. */
    public static boolean needsDownload(Context context, GameRelease release) {
        GameDownloads downloads = GameDownloads.get(context);
        return downloads.downloaded(release.versionCode) == null;
    }

    /**
     * Block until the library download completes, relaying its percentage as the
     * {@link Stage#DOWNLOAD} phase. Must be called off the main thread; cancels the
     * download when {@code cancelled} turns true.
     */
    private static void download(GameDownloads downloads, GameRelease release,
                                 Progress progress, BooleanSupplier cancelled)
            throws InterruptedException, Failure {
        CountDownLatch settled = new CountDownLatch(1);
        AtomicReference<GameDownloads.Task> ref =
                new AtomicReference<>();
        GameDownloads.Listener listener = t -> {
            // The listener receives every task's updates, so it relays only this release's and
            // stores each one as the latest snapshot.
            if (t.versionCode != release.versionCode) {
                return;
            }
            ref.set(t);
            progress.onProgress(Stage.DOWNLOAD, t.percent());
            // Settles once the task is no longer active, whatever the outcome.
            if (!t.isActive()) {
                settled.countDown();
            }
        };
        // Registered before start, so an update fired during start is not missed.
        downloads.addListener(listener);
        GameDownloads.Task task = null;
        try {
            task = downloads.start(release.versionCode, release.versionName);
            // Seeding ref with the start result lets an already-finished task be judged without
            // any listener update.
            ref.set(task);
            GameDownloads.Task current = task;
            while (current.isActive()) {
                // Waits in 250 ms slices: the latch ends the wait once a listener sees the task
                // finish, and cancellation is polled between slices.
                if (settled.await(250, TimeUnit.MILLISECONDS)) {
                    break;
                }
                if (cancelled.getAsBoolean()) {
                    // Stops the download itself before reporting, so it does not keep running
                    // after the flow gives up.
                    downloads.cancel(release.versionCode);
                    throw new Failure(null, true);
                }
            }
            GameDownloads.Task done = ref.get();
            // A cancel from outside this flow also counts as cancelled rather than failed.
            if (done.state == GameDownloads.State.CANCELLED) {
                throw new Failure(null, true);
            }
            if (done.state != GameDownloads.State.DONE) {
                // Uses the error text, and falls back to errorKind when the text is null or empty.
                String error = done.error == null || done.error.isEmpty()
                        ? String.valueOf(done.errorKind) : done.error;
                throw new Failure("Downloading Minecraft " + release.versionName
                        + " failed: " + error, false);
            }
        } finally {
            // Always unregistered, so GameDownloads does not keep the listener and its latch after
            // this returns.
            downloads.removeListener(listener);
        }
    }

    /** Install the already-local {@code files} as a new version directory and await it, relaying its percentage as {@link Stage#IMPORT}. */
    private static void importFiles(Context context,
                                    List<File> files, String dirName,
                                    Progress progress)
            throws InterruptedException, Failure {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> error =
                new AtomicReference<>();
        // a dedicated executor for the installer, shut down once the import ends
        ExecutorService installExecutor = Executors.newSingleThreadExecutor();
        try {
            // The callback forwards progress as IMPORT and releases the latch on either success or
            // error.
            ApkInstaller installer = new ApkInstaller(context, installExecutor,
                new ApkInstaller.InstallCallback() {
                    @Override
                    public void onProgress(int p) {
                        progress.onProgress(Stage.IMPORT, p);
                    }

                    @Override
                    public void onSuccess(String versionName) {
                        done.countDown();
                    }

                    @Override
                    public void onError(String message) {
                        // A null message is replaced, so a non-null error reliably means failure.
                        error.set(message == null ? "unknown error" : message);
                        done.countDown();
                    }
                });
            installer.installFiles(files, dirName);
            // Blocks without a timeout until onSuccess or onError runs.
            done.await();
        } finally {
            // Runs even if await is interrupted; shutdown accepts no new work but lets queued work
            // finish.
            installExecutor.shutdown();
        }
        // The error is read after the latch, which orders it after the callback's write.
        if (error.get() != null) {
            throw new Failure("Importing the game failed: " + error.get(), false);
        }
    }
}
