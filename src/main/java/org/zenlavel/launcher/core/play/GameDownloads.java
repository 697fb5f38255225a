/*
 * The game builds fetched from Google Play: the download tasks of this process (one at a time, in
 * the order started), the store listings the signed-in account has seen, and the finished file
 * sets under files/play/downloads/<versionCode>/ (the APKs and a download.json with the version
 * name and size). A download asks PlayClient for the build's delivery, which the store grants only
 * to an account that owns the game; a refusal ends the task FAILED with its kind. Listeners are
 * told of every task change on the main thread.
 */
package org.zenlavel.launcher.core.play;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.zenlavel.launcher.core.versions.VersionManager;

public final class GameDownloads {
    private static final String META = "download.json";
    /**
     * Holds one instance per application context; get replaces it when a different application
     * context is passed, and the old instance's tasks are not carried over.
     */
    private static GameDownloads instance;

    public interface Listener {
        void onTaskChanged(Task task);
    }

    public enum State { QUEUED, RESOLVING, DOWNLOADING, VERIFYING, DONE, FAILED, CANCELLED }

    /**
     * A task's fields are written by the worker thread and by cancel, and read from other threads,
     * hence volatile; client is held only while run is using it, so cancel can close it.
     */
    public static final class Task {
        public final long versionCode;
        public final String versionName;
        /** PlayClient.sessionGeneration() when the task started. */
        public final long accountGeneration;
        public volatile State state = State.QUEUED;
        public volatile long bytesDone;
        public volatile long bytesTotal;
        public volatile long bytesPerSecond;
        public volatile PlayException.Kind errorKind;
        public volatile String error;
        private volatile PlayClient client;

        Task(long versionCode, String versionName, long accountGeneration) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.accountGeneration = accountGeneration;
        }

        public boolean isActive() {
            State s = state;
            return s == State.QUEUED || s == State.RESOLVING || s == State.DOWNLOADING || s == State.VERIFYING;
        }

        /**
         * Integer arithmetic on the byte counts, e.g. 50,000 of 200,000 bytes gives 25; it stays 0
         * while the total is unknown (0) and is capped at 100 when more bytes arrive than the
         * delivery announced.
         */
        public int percent() {
            return bytesTotal <= 0 ? 0 : (int) Math.min(100, bytesDone * 100 / bytesTotal);
        }
    }

    public static final class Downloaded {
        public final String versionName;
        public final long size;

        Downloaded(String versionName, long size) {
            this.versionName = versionName;
            this.size = size;
        }
    }

    private final Context context;
    private final File root;
    private final File catalogFile;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so tasks run one after another in the order start submitted them.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by version code, so each build has at most one task; LinkedHashMap keeps the order the
     * tasks were first put in.
     */
    private final Map<Long, Task> tasks = new LinkedHashMap<>();

    private GameDownloads(Context context) {
        this.context = context;
        root = new File(context.getFilesDir(), "play/downloads");
        catalogFile = new File(context.getFilesDir(), "play/catalog.json");
    }

    public static synchronized GameDownloads get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new GameDownloads(app);
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The running task of this build, or a new one queued for this account. */
    public synchronized Task start(long versionCode, String versionName) {
        // An active task is returned as is; a DONE, FAILED or CANCELLED one is replaced by a fresh
        // task.
        Task existing = tasks.get(versionCode);
        if (existing != null && existing.isActive()) return existing;
        // The session generation is captured now, not when the worker reaches the task.
        Task task = new Task(versionCode, versionName, PlayClient.sessionGeneration());
        tasks.put(versionCode, task);
        // Listeners see the QUEUED state before the worker picks the task up.
        changed(task);
        worker.execute(() -> run(task));
        return task;
    }

    /**
     * Not synchronized: it only flips the volatile state and closes the client. The worker's
     * isActive checks then stop it, and fail ignores the error the close may cause, so the state
     * stays CANCELLED.
     */
    public void cancel(long versionCode) {
        Task task = task(versionCode);
        if (task == null || !task.isActive()) return;
        task.state = State.CANCELLED;
        PlayClient client = task.client;
        if (client != null) client.close();
        changed(task);
    }

    /** Forgets a finished or failed task. */
    public synchronized void dismiss(long versionCode) {
        Task task = tasks.get(versionCode);
        if (task != null && !task.isActive()) tasks.remove(versionCode);
    }

    /** Deletes the build's downloaded files; false when nothing was deleted. */
    public boolean delete(long versionCode) {
        // Each finished build lives in a directory named by its version code.
        File dir = new File(root, String.valueOf(versionCode));
        return dir.isDirectory() && deleteTree(dir);
    }

    public synchronized Task task(long versionCode) {
        return tasks.get(versionCode);
    }

    public synchronized Iterable<Task> tasks() {
        // A copy, so callers can iterate without holding this object's lock while tasks change.
        return new ArrayList<>(tasks.values());
    }

    /**
     * Keeps the store's current listing (null: none for this device) and its offer type for the
     * signed-in account; false when the session is no longer the one the listing came from.
     */
    public synchronized boolean rememberListing(GameRelease listing, int offerType, long generation) {
        // A stale generation or a signed-out session writes nothing.
        if (generation != PlayClient.sessionGeneration() || !PlayClient.isSignedIn(context)) return false;
        JsonObject saved = readCatalog();
        JsonArray releases = saved.getAsJsonArray("releases");
        // A listing replaces any saved row with the same version code; a null listing leaves the
        // rows as they were but still stores the offer type.
        if (listing != null) {
            JsonArray kept = new JsonArray();
            for (JsonElement row : releases) {
                if (row.getAsJsonObject().get("versionCode").getAsLong() != listing.versionCode) kept.add(row);
            }
            JsonObject row = new JsonObject();
            row.addProperty("versionCode", listing.versionCode);
            row.addProperty("versionName", listing.versionName);
            row.addProperty("size", listing.size);
            row.addProperty("seenAt", listing.seenAt);
            kept.add(row);
            releases = kept;
        }
        saved.add("releases", releases);
        saved.addProperty("offerType", offerType);
        // A failed write is dropped silently by write.
        write(catalogFile, saved.toString());
        return true;
    }

    /** The listings the signed-in account has seen, newest first. */
    public synchronized List<GameRelease> catalogReleases() {
        List<GameRelease> out = new ArrayList<>();
        for (JsonElement element : readCatalog().getAsJsonArray("releases")) {
            JsonObject row = element.getAsJsonObject();
            // versionName is optional in a row; the other three fields are read unconditionally.
            out.add(new GameRelease(row.get("versionCode").getAsLong(),
                    row.has("versionName") ? row.get("versionName").getAsString() : null,
                    row.get("size").getAsLong(), row.get("seenAt").getAsLong()));
        }
        // Sorted by version name, then by version code, newest first.
        out.sort(GameRelease::compareNewestFirst);
        return out;
    }

    /** The builds whose files are on disk, newest first. */
    public List<GameRelease> downloadedReleases() {
        List<GameRelease> out = new ArrayList<>();
        // Only directories are listed; a leftover "<code>.part" directory fails Long.parseLong
        // below and is skipped.
        File[] dirs = root.listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            Downloaded meta = readMeta(dir);
            // A directory without a readable download.json counts as not downloaded.
            if (meta == null) continue;
            try {
                // The directory's modification time stands in as seenAt.
                out.add(new GameRelease(Long.parseLong(dir.getName()), meta.versionName, meta.size, dir.lastModified()));
            } catch (NumberFormatException ignored) {
            }
        }
        out.sort(GameRelease::compareNewestFirst);
        return out;
    }

    /** Every build this launcher knows of: the account's listings, then the downloaded ones. */
    public List<GameRelease> knownReleases() {
        // A downloaded build overwrites the catalog entry with the same code but keeps that
        // entry's position, so the result is the catalog order followed by builds found only on
        // disk, with no re-sort.
        Map<Long, GameRelease> all = new LinkedHashMap<>();
        if (PlayClient.isSignedIn(context)) for (GameRelease release : catalogReleases()) all.put(release.versionCode, release);
        for (GameRelease release : downloadedReleases()) all.put(release.versionCode, release);
        return new ArrayList<>(all.values());
    }

    public Downloaded downloaded(long versionCode) {
        return readMeta(new File(root, String.valueOf(versionCode)));
    }

    /** The build's APKs, base.apk first; empty when they are gone. */
    public List<File> downloadedFiles(long versionCode) {
        File dir = new File(root, String.valueOf(versionCode));
        // Without a readable download.json the APKs are treated as gone even if they are on disk.
        File[] apks = readMeta(dir) == null ? null : dir.listFiles((d, name) -> name.endsWith(".apk"));
        List<File> out = new ArrayList<>(Arrays.asList(apks == null ? new File[0] : apks));
        // base.apk sorts before everything else, and the rest sort by file name.
        out.sort((a, b) -> a.getName().equals("base.apk") ? -1 : b.getName().equals("base.apk") ? 1
                : a.getName().compareTo(b.getName()));
        return out;
    }

    private void run(Task task) {
        // A task cancelled while still queued never contacts the store.
        if (!task.isActive()) return;
        // Files are written to "<code>.part" and renamed at the end, so an incomplete set never
        // sits under the final directory name.
        File part = new File(root, task.versionCode + ".part");
        try (PlayClient client = new PlayClient(context)) {
            // The client is published before the isActive check, so a cancel arriving after this
            // point can close it.
            task.client = client;
            if (!task.isActive()) return;
            task.state = State.RESOLVING;
            changed(task);
            // Uses the offer type saved in the catalog. A refusal arrives as a PlayException and
            // ends the task FAILED with its kind.
            PlayClient.Delivery delivery = client.delivery(VersionManager.GAME_PACKAGE, task.versionCode, offerType());
            long total = 0;
            // Parts with unknown sizes (0 or less) add nothing, e.g. sizes 100 and -1 give a total
            // of 100.
            for (PlayClient.Delivery.Part file : delivery.files) total += Math.max(0, file.size);
            task.bytesTotal = total;
            task.state = State.DOWNLOADING;
            changed(task);
            // Clears leftovers from an earlier run that did not finish.
            deleteTree(part);
            if (!part.mkdirs()) throw new IOException("Cannot create " + part);
            // told starts at 0, so the first chunk read posts an update.
            long started = SystemClock.elapsedRealtime(), told = 0;
            byte[] buffer = new byte[64 * 1024];
            for (PlayClient.Delivery.Part file : delivery.files) {
                try (Response response = client.download(file.url, delivery.cookie);
                     ResponseBody body = response.body();
                     InputStream in = body.byteStream();
                     OutputStream out = new FileOutputStream(new File(part, file.name + ".apk"))) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Returning on cancel still runs finally, which removes the partial
                        // directory.
                        if (!task.isActive()) return;
                        out.write(buffer, 0, read);
                        task.bytesDone += read;
                        long now = SystemClock.elapsedRealtime();
                        // Average speed since the download began; Math.max avoids division by
                        // zero, e.g. 5,000,000 bytes after 2,000 ms gives 2,500 bytes per ms,
                        // reported as 2,500,000 bytes per second.
                        task.bytesPerSecond = task.bytesDone * 1000 / Math.max(1, now - started);
                        // Progress posts are throttled to at most one per 250 ms.
                        if (now - told >= 250) {
                            told = now;
                            changed(task);
                        }
                    }
                }
            }
            task.state = State.VERIFYING;
            changed(task);
            // Only parts with a known size are checked against the bytes on disk.
            for (PlayClient.Delivery.Part file : delivery.files) {
                long size = new File(part, file.name + ".apk").length();
                if (file.size > 0 && size != file.size) throw new IOException(file.name + ": " + size + " of " + file.size + " bytes");
            }
            // The name comes from the task, else from the account's saved listing, else from the
            // version code as text.
            String name = task.versionName != null ? task.versionName : listedName(task.versionCode);
            JsonObject meta = new JsonObject();
            meta.addProperty("versionName", name != null ? name : String.valueOf(task.versionCode));
            // The recorded size is the count of bytes received, not the delivery's announced
            // total.
            meta.addProperty("size", task.bytesDone);
            Files.write(new File(part, META).toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
            File done = new File(root, String.valueOf(task.versionCode));
            // An existing download of the same build is replaced.
            deleteTree(done);
            if (!part.renameTo(done)) throw new IOException("Cannot move " + part);
            // DONE is set only if no cancel came in while verifying or moving.
            if (task.isActive()) {
                task.state = State.DONE;
                changed(task);
            }
        } catch (PlayException e) {
            fail(task, e.kind, e.getMessage());
        } catch (IOException | RuntimeException e) {
            // Every other error is reported as NETWORK; String.valueOf turns a null message into
            // "null".
            fail(task, PlayException.Kind.NETWORK, String.valueOf(e.getMessage()));
        } finally {
            // Runs on every exit; after a successful rename the part directory no longer exists,
            // so nothing is deleted.
            task.client = null;
            if (part.exists()) deleteTree(part);
        }
    }

    private void fail(Task task, PlayException.Kind kind, String message) {
        // Once the task is cancelled or finished, later errors leave its state alone.
        if (!task.isActive()) return;
        task.errorKind = kind;
        task.error = message;
        task.state = State.FAILED;
        changed(task);
    }

    /**
     * Posts to the main thread with the live Task, so fields may have moved on by the time
     * listeners read them.
     */
    private void changed(Task task) {
        main.post(() -> {
            for (Listener listener : listeners) listener.onTaskChanged(task);
        });
    }

    private synchronized int offerType() {
        // A fresh catalog stores 0, which falls back to offer type 1.
        int offerType = readCatalog().get("offerType").getAsInt();
        return offerType > 0 ? offerType : 1;
    }

    /**
     * Calling catalogReleases from here re-enters the same monitor, which Java allows.
     */
    private synchronized String listedName(long versionCode) {
        for (GameRelease release : catalogReleases()) if (release.versionCode == versionCode) return release.versionName;
        return null;
    }

    /** The saved listings, kept only for the account that saw them. */
    private JsonObject readCatalog() {
        String account = String.valueOf(PlayClient.account(context));
        try {
            JsonObject saved = JsonParser.parseString(
                    new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            if (account.equals(saved.get("account").getAsString())) return saved;
        } catch (IOException | RuntimeException ignored) {
        }
        JsonObject fresh = new JsonObject();
        fresh.addProperty("account", account);
        fresh.addProperty("offerType", 0);
        fresh.add("releases", new JsonArray());
        return fresh;
    }

    /**
     * Returns null when download.json is missing or lacks versionName or size; downloadedReleases,
     * downloaded and downloadedFiles rely on that null to tell a finished build.
     */
    private static Downloaded readMeta(File dir) {
        try {
            JsonObject meta = JsonParser.parseString(new String(
                    Files.readAllBytes(new File(dir, META).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            return new Downloaded(meta.get("versionName").getAsString(), meta.get("size").getAsLong());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Creates the parent directory first; errors are swallowed, so callers cannot tell whether the
     * write happened.
     */
    private static void write(File file, String text) {
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /**
     * Deletes children depth first, then the file itself; it returns true whenever the file is
     * gone afterwards, including when it never existed.
     */
    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        return file.delete() || !file.exists();
    }
}
