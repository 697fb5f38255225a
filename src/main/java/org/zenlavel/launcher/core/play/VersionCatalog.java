/*
 * Maintains the list of installable arm64 game releases, built from a JSON catalog. parse
 * validates the rows and turns them into sorted GameRelease objects. cached reads the last
 * downloaded copy from app storage, falling back to a catalog bundled in the app's assets. refresh
 * downloads a fresh copy, parses it and, only when parsing succeeds, replaces the cached file
 * atomically. close can run on another thread to stop a refresh, sharing the volatile closed flag
 * and activeCall with it.
 */
package org.zenlavel.launcher.core.play;

import android.content.Context;
import android.util.AtomicFile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class VersionCatalog {
    public static final String SOURCE_URL =
            "https://github.com/minecraft-linux/mcpelauncher-versiondb/blob/master/versions.arm64-v8a.json.min";
    private static final String DATA_URL =
            "https://raw.githubusercontent.com/minecraft-linux/mcpelauncher-versiondb/master/versions.arm64-v8a.json.min";
    private static final String BUNDLED_FILE = "play/versions.arm64-v8a.json.min";
    /**
     * Rows whose version name GameRelease.compareVersionNames ranks below this are dropped during
     * parsing.
     */
    private static final String MIN_VERSION = "1.21.80";
    /**
     * Limit on the download, checked while streaming so an oversized body is abandoned before it
     * is fully buffered.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * Shared by every instance; callTimeout bounds the whole exchange, including reading the body.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .callTimeout(40, TimeUnit.SECONDS)
            .build();
    private final Context context;
    private final AtomicFile cache;
    /**
     * Written by refresh and read by close, possibly on different threads; null while no request
     * runs.
     */
    private volatile Call activeCall;
    private volatile boolean closed;

    public VersionCatalog(Context context) {
        // The application context is kept so the catalog does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.cache = new AtomicFile(new File(this.context.getFilesDir(), "play/version_catalog_arm64.json"));
    }

    public static List<GameRelease> parse(Reader source) throws IOException {
        try {
            JsonElement root = JsonParser.parseReader(source);
            if (!(root instanceof JsonArray)) throw new IOException("Invalid version catalog");
            JsonArray rows = root.getAsJsonArray();
            // Keyed by version code, so a later row with the same code replaces the earlier
            // release but keeps its position.
            LinkedHashMap<Long, GameRelease> releases = new LinkedHashMap<>();
            for (JsonElement item : rows) {
                if (!item.isJsonArray()) continue;
                JsonArray tuple = item.getAsJsonArray();
                if (tuple.size() < 3 || !tuple.get(0).isJsonPrimitive() || !tuple.get(1).isJsonPrimitive()
                        || !tuple.get(2).isJsonPrimitive()
                        || !tuple.get(1).getAsJsonPrimitive().isString()) continue;
                String rawCode = tuple.get(0).getAsString();
                String rawVersion = tuple.get(1).getAsString().trim();
                String rawSide = tuple.get(2).getAsString();
                if (!tuple.get(0).getAsJsonPrimitive().isNumber()
                        || !rawCode.matches("[0-9]+")
                        || !rawVersion.matches("[0-9]+(?:\\.[0-9]+){2,3}")
                        || !tuple.get(2).getAsJsonPrimitive().isNumber()
                        || !("0".equals(rawSide) || "1".equals(rawSide))) continue;
                long code;
                try {
                    // A run of digits can still exceed the long range, and such a row is skipped.
                    code = Long.parseLong(rawCode);
                } catch (NumberFormatException ignored) {
                    continue;
                }
                if (code <= 0 || GameRelease.compareVersionNames(rawVersion, MIN_VERSION) < 0) {
                    continue;
                }
                GameRelease release = new GameRelease(code, rawVersion, 0, 0);
                release.channel = "1".equals(rawSide) ? "Beta" : "Release";
                releases.put(code, release);
            }
            // A catalog with no usable rows counts as an error, so refresh never caches it and
            // cached moves on to the next source.
            if (releases.isEmpty()) throw new IOException("No supported versions in catalog");
            List<GameRelease> out = new ArrayList<>(releases.values());
            out.sort(GameRelease::compareNewestFirst);
            return out;
        } catch (RuntimeException e) {
            throw new IOException("Invalid version catalog", e);
        }
    }

    /**
     * Sources are tried in order: the downloaded cache, then the bundled asset, then an empty
     * list. Any failure, a corrupt cache included, moves to the next source and is not reported.
     */
    public List<GameRelease> cached() {
        try (Reader reader = new InputStreamReader(cache.openRead(), StandardCharsets.UTF_8)) {
            return parse(reader);
        } catch (Exception ignored) {
        }
        try (Reader reader = new InputStreamReader(
                context.getAssets().open(BUNDLED_FILE), StandardCharsets.UTF_8)) {
            return parse(reader);
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    public List<GameRelease> refresh() throws IOException {
        try {
            // Checked before building the request, so a closed or interrupted catalog never starts
            // a network call.
            if (closed) throw new IOException("Version catalog closed");
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Version catalog interrupted");
            }
            Request request = new Request.Builder()
                    .url(DATA_URL)
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache")
                    .header("User-Agent", "LeviLauncher")
                    .build();
            Call call = HTTP.newCall(request);
            activeCall = call;
            // The call is stored before closed is checked again. A close that ran between the
            // first check and the store found no call to cancel, so it is cancelled here instead.
            if (closed) call.cancel();
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) throw new IOException("Version catalog HTTP " + response.code());
                byte[] payload;
                try (ResponseBody body = response.body();
                     InputStream input = body == null ? null : body.byteStream()) {
                    if (input == null) throw new IOException("Empty version catalog");
                    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Checked per chunk, so a close stops the loop even if cancelling the
                            // call has not yet broken the read.
                            if (closed) throw new IOException("Version catalog closed");
                            // The cap is 2 * 1024 * 1024 = 2,097,152 bytes, tested before each
                            // chunk is appended.
                            if (out.size() + read > MAX_BYTES) throw new IOException("Version catalog too large");
                            out.write(buffer, 0, read);
                        }
                        payload = out.toByteArray();
                    }
                }
                // Parsing comes before the cache write, so an invalid download never overwrites a
                // good cached copy.
                List<GameRelease> parsed = parse(new StringReader(new String(payload, StandardCharsets.UTF_8)));
                // A close after the download finished discards the result without touching the
                // cache.
                if (closed) throw new IOException("Version catalog closed");
                FileOutputStream output = null;
                try {
                    // AtomicFile swaps the new file in on finishWrite, and failWrite leaves the
                    // previous cache in place. A failed write is ignored and the parsed list is
                    // still returned.
                    output = cache.startWrite();
                    output.write(payload);
                    cache.finishWrite(output);
                } catch (IOException ignored) {
                    if (output != null) cache.failWrite(output);
                }
                return parsed;
            } catch (Exception e) {
                // Thread interruption may surface here undeclared; report it as an interrupted I/O operation.
                if (!(e instanceof InterruptedException)) throw e;
                call.cancel();
                Thread.currentThread().interrupt();
                InterruptedIOException interrupted = new InterruptedIOException("Version catalog interrupted");
                interrupted.initCause(e);
                throw interrupted;
            } finally {
                // Cleared whatever the outcome, so a later close does not cancel a finished call.
                activeCall = null;
            }
        } catch (Throwable e) {
            // Failures escape with their original type, IOException and InterruptedIOException
            // included.
            throw sneakyThrow(e);
        }
    }

    public void close() {
        // The flag is permanent: any later refresh fails at once, and a running one is cancelled.
        closed = true;
        Call call = activeCall;
        if (call != null) call.cancel();
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
