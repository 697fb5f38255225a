/*
 * Keeps the launcher's view of the remote mod catalogue. Client downloads a top-level index, keeps
 * the client mods for the current platform and fetches each one's detail in parallel. Index turns
 * those details into packages with their variants and releases, and Cache stores the details with
 * their fetch time in one JSON file. Catalog is a single shared instance: its load runs one shared
 * background fetch at a time, coordinated by one lock, and publishes a Result that is fresh or
 * stale-after-failure. A disk copy younger than ten minutes is reused without network access, and
 * a failed download falls back to the last loaded or stored details. Search ranks, filters, sorts
 * and counts those packages for the list page.
 */
package org.zenlavel.launcher.core.packages;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.core.packages.engine.TextFormats;

/**
 * The mod catalogue: downloads the index and the package details, parses them
 * into an {@link Index} and keeps a copy on disk ({@code catalog.v4.json})
 * that is reused while fresh and served as stale data when a download fails.
 */
public final class Catalog {

    /** Allow a persisted {@code fetchedAt} this far ahead of the clock (tiny skew only). */
    static final long FUTURE_SKEW_MS = TimeUnit.MINUTES.toMillis(1);
    /**
     * Age past which loaded or stored data stops being fresh: at 600 000 ms, data fetched at 1 000
     * 000 stays fresh while the clock reads less than 1 600 000.
     */
    public static final long MAX_AGE_MS = TimeUnit.MINUTES.toMillis(10);

    /** User-Agent sent with catalogue requests. */
    static final String USER_AGENT = "LeviLaunchroid";
    /**
     * One Gson instance serves the cache file and every network response, across worker threads;
     * Gson instances may be shared between threads.
     */
    static final Gson GSON = new Gson();
    /** Case-insensitive text order; ties are broken by reverse natural order. */
    static final Comparator<String> TEXT_ORDER = String.CASE_INSENSITIVE_ORDER.thenComparing(
            Comparator.reverseOrder());

    /**
     * Volatile so the double-checked creation in get() hands other threads a fully built Catalog.
     */
    private static volatile Catalog instance;

    /**
     * Read by loadUncached and offlineIndex, and written only after a successful network fetch.
     */
    private final Cache cache;
    /**
     * Its per-request and whole-fetch timeouts apply on their own, apart from any caller
     * cancellation.
     */
    private final Client client = new Client();
    /**
     * Guards memory, failedAt, inflight, inflightRefresh and the direct map; it is only held
     * around field reads and writes, never during network or disk work.
     */
    private final Object lock = new Object();
    /** Recently fetched details by lookup key; at most 20, the least recently used is evicted. */
    private final Map<String, CatalogModels.Detail> direct = new LinkedHashMap<String, CatalogModels.Detail>(16, 0.75F,
            true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, CatalogModels.Detail> entry) {
            // Access order (the third constructor argument) makes every get count as a use, so a
            // put that grows the map to 21 drops the entry that was read or written least
            // recently.
            return size() > 20;
        }
    };

    private Result memory;          // the current catalogue result, or null before the first successful load
    private long failedAt;          // when the most recent refresh failed; throttles retries (see load)
    /**
     * A forced load can replace this while an older load still runs; runLoad clears it only when
     * it still points at that load's own future.
     */
    private CompletableFuture<Result> inflight;     // the load in progress, if any
    /**
     * Lets an unforced caller join a forced load, while a forced caller never joins an unforced
     * one.
     */
    private boolean inflightRefresh;                // whether the load in progress was forced
    /** Lazily-built index over the on-disk catalogue, for an offline menu. */
    private volatile Index diskIndex;

    /**
     * Freshness measured against the current wall clock.
     */
    private static boolean fresh(long fetchedAtMs) {
        return fresh(fetchedAtMs, System.currentTimeMillis());
    }

    public static boolean fresh(long fetchedAtMs, long nowMs) {
        // Both bounds must hold. Example with now = 1 000 000: fetchedAt 500 000 is 500 000 ms old
        // and fresh; fetchedAt 1 120 000 lies two minutes ahead, beyond the one-minute skew, so it
        // is not fresh even though its computed age is negative.
        return nowMs - fetchedAtMs < MAX_AGE_MS && fetchedAtMs < nowMs + FUTURE_SKEW_MS;
    }

    /** The process-wide catalogue, created on first use. */
    public static Catalog get() {
        Catalog result = instance;
        if (result == null) {
            // The lock is taken only while no instance exists; re-reading instance under it makes
            // two first callers agree on one Catalog.
            synchronized (Catalog.class) {
                result = instance;
                if (result == null) {
                    // The cache file lives in the package service's data directory.
                    instance = result = new Catalog(new Cache(new File(PackageService.get().dataDir(), "catalog.v4.json")));
                }
            }
        }
        return result;
    }

    /**
     * Sends a GET with the launcher's User-Agent and an optional Cache-Control
     * header and hands the response to {@code reader}.
     *
     * @param timeoutMs per-call timeout (0 for none)
     * @return what {@code reader} returns
     */
    public static <T> T httpGet(Cancel cancel, String url, String cache, long timeoutMs, BodyReader<T> reader)
            throws IOException, PackageService.Failure {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.header("User-Agent", USER_AGENT);
        if (cache != null) builder.header("Cache-Control", cache);
        Call call = PackageService.get().cachedHttp().newCall(builder.build());
        // A timeoutMs of zero or less leaves the call without a per-call limit.
        if (timeoutMs > 0) call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS);
        // Registering call::cancel lets a caller's cancellation abort the exchange in flight; the
        // handle is closed in finally so the registration does not outlive this request.
        Cancel.Handle bind = cancel == null ? null : cancel.onCancel(call::cancel);
        // The response is closed as soon as reader returns or throws, so reader must consume the
        // body inside read and must not keep the Response.
        try (Response reply = call.execute()) {
            return reader.read(reply);
        } finally {
            if (bind != null) bind.close();
        }
    }

    private Catalog(Cache cache) {
        this.cache = cache;
    }

    /** Waits for a shared load, checking the caller's cancellation every 100 ms. */
    private static Result await(Cancel cancel, CompletableFuture<Result> future) throws PackageService.Failure {
        while (true) {
            try {
                // Short timed waits instead of one blocking get give the loop a chance to re-check
                // the caller between polls; the shared future itself is never cancelled here, so
                // other waiters are unaffected.
                return future.get(100L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                PackageService.check(cancel);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before reporting cancellation, so code higher up
                // still sees the interrupt.
                Thread.currentThread().interrupt();
                throw PackageService.cancelled();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // Failures raised by the load keep their own code; any other cause, such as a
                // runtime exception while building the index, becomes ERR_PKG_INDEX_UNAVAILABLE
                // with the cause's string form as message.
                if (cause instanceof PackageService.Failure) {
                    throw (PackageService.Failure) cause;
                }
                throw unavailable(String.valueOf(cause), cause);
            }
        }
    }

    /**
     * The current catalogue result, or {@code null} when there is none yet.
     */
    public Result cached() {
        // Taken under the lock so the caller sees the Result published by the most recently
        // finished runLoad.
        synchronized (lock) {
            return memory;
        }
    }

    /**
     * Fetches one package detail by id, served from a small in-memory cache
     * unless {@code refresh} is set.
     */
    public CatalogModels.Detail fetchDetail(Cancel cancel, String id, boolean refresh)
            throws PackageService.Failure {
        // The cache key comes from lookupKey, so a bare owner/name and its github.com/owner/name
        // form share one entry.
        String key = Index.lookupKey(id);
        // With refresh set the map is not read, but the fetched detail is still stored below, so a
        // forced fetch replaces the entry.
        if (!refresh) synchronized (lock) {
            CatalogModels.Detail hit = direct.get(key);
            if (hit != null) return hit;
        }
        // The network fetch uses the parsed id without #variant and @version; an id that does not
        // parse is sent as given and fails with not-found when no detail URL can be made from it.
        Index.Reference parsed = Index.parseReference(id);
        CatalogModels.Detail fresh = client.fetchDetail(cancel, parsed != null ? parsed.id : id);
        // Two concurrent misses for one key both fetch and the later put wins; a failed fetch
        // throws before this line, so failures are never cached.
        synchronized (lock) { direct.put(key, fresh); }
        return fresh;
    }

    /** Finds a package in the loaded catalogue, falling back to fetching its detail directly. */
    public CatalogModels.Pkg findPackage(Cancel cancel, String id) {
        try {
            Result current = null;
            PackageService.Failure loadFailure = null;
            try {
                // An unforced load, so a fresh catalogue, or a stale one inside the retry window,
                // answers without network.
                current = load(cancel, false);
            } catch (PackageService.Failure primary) {
                loadFailure = primary;
                // Cancellation ends the lookup at once; any other load failure is kept and the
                // direct detail fetch is still tried.
                if (primary.code.equals("ERR_PKG_TASK_CANCELLED")) throw primary;
            }
            if (current != null) {
                CatalogModels.Pkg hit = current.index.find(id);
                if (hit != null) return hit;
            }
            CatalogModels.Detail detail;
            try {
                // Reached both when the catalogue failed to load and when it loaded but does not
                // hold this id.
                detail = fetchDetail(cancel, id, false);
            } catch (PackageService.Failure fallback) {
                // When both paths failed, the catalogue failure is reported, unless the direct
                // fetch says the package does not exist, in which case not-found wins.
                if (loadFailure != null && !fallback.code.equals("ERR_PACKAGE_NOT_FOUND")) throw loadFailure;
                throw fallback;
            }
            // A detail that exists but has no client variant for this platform still ends as
            // not-found rather than as a package.
            CatalogModels.Pkg pkg = Index.parsePackage(detail, PackageService.rid());
            if (pkg == null) {
                throw notFound(PackageService.trim(id) + " has no variant for client on " + PackageService.rid());
            }
            // Adding the package to the live index lets the next find for this id succeed without
            // another fetch.
            if (current != null) current.index.add(pkg);
            return pkg;
        } catch (Throwable thrown) {
            // The catch-all rethrow lets the checked Failure leave a method that declares none;
            // callers must still expect it.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /** Last successful catalogue load time, or the disk cache mtime when not yet loaded in this session. */
    public long lastFetchedAtMs() {
        Result current = cached();
        if (current != null) return current.fetchedAtMs;
        // File.lastModified returns 0 when the file does not exist, so a cold start with no copy
        // reports 0.
        return cache.path().lastModified();
    }

    /**
     * Loads the full catalogue.
     *
     * <p>A fresh in-memory catalogue is returned unless {@code refresh} is
     * set; after a failed refresh the stale one is returned for
     * {@link LeviLamina.DbClient#RETRY_AFTER_MS}. Otherwise one shared load
     * runs in the background and every caller waits for it.
     */
    public Result load(Cancel cancel, boolean refresh) throws PackageService.Failure {
        // Checked before taking the lock, so an already cancelled caller never starts or joins a
        // load.
        PackageService.check(cancel);
        CompletableFuture<Result> start; boolean starting;
        synchronized (lock) {
            // Return current data if it is fresh, or stale but within the
            // failure-retry window.
            if (!refresh && memory != null
                    && (memory.stale ? System.currentTimeMillis() - failedAt < LeviLamina.DbClient.RETRY_AFTER_MS
                            : fresh(memory.fetchedAtMs))) {
                return memory;
            }
            // Join a running load unless this call forces a refresh and the
            // running one does not.
            start = inflight;
            // Example: an unforced load is running and a forced call arrives, so starting is true
            // and inflight is replaced; the earlier load still settles its own future for the
            // callers already waiting on it.
            starting = start == null || (!inflightRefresh && refresh);
            if (starting) {
                // Published under the lock so callers arriving before the load finishes find and
                // share this future.
                inflight = start = new CompletableFuture<>();
                inflightRefresh = refresh;
            }
        }
        if (starting) {
            final CompletableFuture<Result> complete = start;
            final boolean ownerRefresh = refresh;
            // The task is submitted outside the lock; runLoad is the only code that settles this
            // future.
            PackageService.EXECUTOR.execute(() -> runLoad(complete, ownerRefresh));
        }
        // Caller cancellation only stops this caller's wait; the shared load
        // keeps running.
        return await(cancel, start);
    }

    /**
     * Runs on the executor and settles start exactly once: with the new Result, with a degraded
     * copy of the previous one, or exceptionally.
     */
    private void runLoad(CompletableFuture<Result> start, boolean refresh) {
        try {
            Result fresh = loadUncached(refresh);
            synchronized (lock) {
                memory = fresh;
                // A stale result here comes from loadUncached falling back to the disk copy;
                // recording failedAt opens the retry window that load checks before trying again.
                if (fresh.stale) failedAt = System.currentTimeMillis();
                // Identity check: if a forced load replaced inflight in the meantime, that newer
                // future is left in place.
                if (inflight == start) inflight = null;
            }
            start.complete(fresh);
        } catch (Throwable e) {
            Result stale; synchronized (lock) {
                // failedAt is set even when nothing was loaded before, but load reads it only
                // while memory is stale.
                stale = memory; failedAt = System.currentTimeMillis();
                if (inflight == start) inflight = null;
            }
            // Only a Failure with earlier data becomes a degraded result; any other throwable, or
            // a failure with nothing loaded, reaches waiters as an exception that await converts.
            if (stale != null && e instanceof PackageService.Failure) {
                // Keeps the old index and fetchedAtMs, so the failed attempt does not extend how
                // fresh the old data looks.
                Result degraded = new Result(stale.index, stale.fetchedAtMs, true, (PackageService.Failure)e);
                synchronized (lock) { memory = degraded; }
                start.complete(degraded);
            } else start.completeExceptionally(e);
        }
    }

    /**
     * Decides between the disk copy and a network fetch; it runs without the lock and never
     * touches memory itself.
     */
    private Result loadUncached(boolean refresh) throws PackageService.Failure {
        List<CatalogModels.Detail> details = Collections.emptyList();
        long fetchedAt = 0L;
        try {
            // details is assigned before fetchedAtMs() can throw, so a copy with an unreadable
            // timestamp still serves as fallback with fetchedAt 0, which is never fresh.
            Cache.Doc existing = cache.load(); details = existing.details; fetchedAt = existing.fetchedAtMs();
            // An unforced load within ten minutes of the last network fetch, for instance right
            // after a restart, builds the index from disk alone.
            if (!refresh && fresh(fetchedAt)) return new Result(Index.build(details, PackageService.rid()), fetchedAt, false, null);
        } catch (IOException ignored) { /* cold start or corrupt cache */ }
        // Keyed by id so fetchDetails can substitute the stored detail for any package whose own
        // fetch fails.
        Map<String, CatalogModels.Detail> existing = new HashMap<>();
        for (CatalogModels.Detail detail : details) existing.put(detail.id, detail);
        try {
            // A null Cancel leaves only the client's thirty-second bound; no single caller's
            // cancellation can stop this shared fetch.
            details = client.fetchDetails(null, existing);
        } catch (PackageService.Failure error) {
            // With no usable copy the failure goes up to runLoad; otherwise the disk details come
            // back as a stale Result carrying the error and the old fetch time.
            if (details.isEmpty()) throw error;
            return new Result(Index.build(details, PackageService.rid()), fetchedAt, true, error);
        }
        // Taken after the fetch finishes and used for both the file and the Result, so memory and
        // disk agree on the fetch time.
        long now = System.currentTimeMillis();
        // A failed save keeps the older file, so the next start may have to fetch again.
        try { cache.save(details, now); } catch (IOException ignored) { /* best effort */ }
        return new Result(Index.build(details, PackageService.rid()), now, false, null);
    }

    /**
     * A last-ditch index for an offline menu: the live catalogue when loaded,
     * else the on-disk copy's. Unlike {@link #load}, it never hits the
     * network (it only reads the local cache file).
     */
    public Index offlineIndex() {
        Result live = cached();
        if (live != null) return live.index;
        Index disk = diskIndex;
        // Built at most once and kept in diskIndex, so later changes to the file are not picked
        // up; a read failure leaves the field null and the next call tries again.
        if (disk == null && cache.path().isFile()) {
            try {
                disk = Index.build(cache.load().details, PackageService.rid());
                diskIndex = disk;
            } catch (IOException e) {
                PackageService.warn("cannot read the catalogue copy: " + e.getMessage());
            }
        }
        // Null when nothing is loaded and the copy is missing or unreadable.
        return disk;
    }

    /** The readmes of one package, taken from its detail. */
    public List<Readme.Entry> readmes(Cancel cancel, String id) throws PackageService.Failure {
        // Goes through the detail cache, whose entries come from single fetches and keep their
        // readmes; details from the catalogue-wide fetch have readmes cleared.
        CatalogModels.Detail detail = fetchDetail(cancel, id, false);
        ArrayList<Readme.Entry> entries = new ArrayList<>();
        for (CatalogModels.Detail.Readme readme : CatalogModels.Detail.list(detail.readmes)) {
            // A null entry is skipped instead of failing the whole list.
            if (readme == null) continue;
            entries.add(new Readme.Entry(readme.file, readme.lang, readme.text));
        }
        return entries;
    }

    /**
     * Any failure is either the remote catalogue being unreachable or its
     * response being unreadable, both of which the UI
     * reports as "the package index is unavailable".
     */
    public static PackageService.Failure unavailable(String why, Throwable cause) {
        // Callers such as wrap and await build every outage or decode error through this one code.
        return new PackageService.Failure("ERR_PKG_INDEX_UNAVAILABLE",
                why, cause);
    }

    /**
     * Built without a cause; wrap passes this code through unchanged, and findPackage uses it to
     * tell a missing package from an outage.
     */
    public static PackageService.Failure notFound(String resource) {
        return new PackageService.Failure("ERR_PACKAGE_NOT_FOUND",
                resource, null);
    }

    /** Returns a response body only for a 200 status. */
    public static String text(Response reply) throws IOException {
        ResponseBody body = reply.body();
        // Any other status, or no body, yields null, so callers must treat null as no usable
        // answer; body.string() reads the whole body into memory.
        return reply.code() == 200 && body != null ? body.string() : null;
    }

    /**
     * Callback for httpGet: it runs while the Response is open and may throw Failure, as getJson
     * does for a 404.
     */
    public interface BodyReader<T> {
        T read(Response response) throws IOException, PackageService.Failure;
    }

    /**
     * Parsed catalogue: the packages that have a client variant for the
     * current platform, keyed by identifier.
     */
    public static final class Index {
        /**
         * The list keeps display order and byId holds the same objects for direct lookup; add and
         * build keep the two in step.
         */
        private final List<CatalogModels.Pkg> packages = new ArrayList<>();
        private final Map<String, CatalogModels.Pkg> byId = new HashMap<>();

        private Index() {}

        /** Adds a package, replacing one with the same identifier in place. */
        public synchronized void add(CatalogModels.Pkg pkg) {
            // A null package is ignored, which lets findPackage pass parse results straight in.
            if (pkg == null) return;
            CatalogModels.Pkg previous = byId.put(pkg.identifier, pkg);
            if (previous != null) {
                // Replacing at the old position keeps list order stable; should the old object be
                // missing from the list, the new one is appended.
                int index = packages.indexOf(previous);
                if (index >= 0) packages.set(index, pkg); else packages.add(pkg);
            } else packages.add(pkg);
        }

        /** Builds an index from a fetched catalogue; the first package per identifier wins. */
        public static Index build(List<CatalogModels.Detail> details, String rid) {
            Index index = new Index();
            // Popularity.fillMissing runs over the whole list before any package is built from it.
            Popularity.fillMissing(CatalogModels.Detail.list(details));
            for (CatalogModels.Detail detail : CatalogModels.Detail.list(details)) {
                CatalogModels.Pkg pkg = parsePackage(detail, rid);
                // Details without an id or without a client variant for rid are skipped; a later
                // duplicate identifier is dropped here, whereas add replaces.
                if (pkg != null && !index.byId.containsKey(pkg.identifier)) {
                    index.byId.put(pkg.identifier, pkg);
                    index.packages.add(pkg);
                }
            }
            // No locking is needed while building because the index is not shared until it is
            // returned.
            return index;
        }

        /**
         * Resolves a package by exact identifier, then without its
         * {@code #variant} suffix, then case-insensitively, and finally by
         * lookup key.
         */
        public synchronized CatalogModels.Pkg find(String identifier) {
            identifier = PackageService.trim(identifier);
            if (identifier.isEmpty()) return null;
            CatalogModels.Pkg exactVariant = byId.get(identifier);
            if (exactVariant != null) return exactVariant;
            // Example: a query for github.com/o/n#beta with no such exact entry falls back to
            // github.com/o/n.
            String key = before(identifier, '#');
            CatalogModels.Pkg exact = byId.get(key);
            if (exact != null) return exact;
            // Identifiers are compared case-insensitively here.
            for (CatalogModels.Pkg pkg : packages) {
                // Linear scan; it also tries the whole query, so a differently cased identifier
                // with its #variant still matches.
                if (pkg.identifier.equalsIgnoreCase(identifier)
                        || pkg.identifier.equalsIgnoreCase(key)) return pkg;
            }
            // Last resort maps both sides through lookupKey, so a bare o/n finds github.com/o/n;
            // like the loop above, it scans every package.
            String lookupKey = lookupKey(identifier);
            // Nothing usable is left after stripping scheme, version and variant, so nothing can
            // match.
            if (lookupKey.isEmpty()) return null;
            for (CatalogModels.Pkg pkg : packages) {
                if (lookupKey(pkg.identifier).equals(lookupKey)) return pkg;
            }
            return null;
        }

        public synchronized List<CatalogModels.Pkg> packages() {
            // A snapshot copy, so callers can iterate while add runs on another thread.
            return Collections.unmodifiableList(new ArrayList<>(packages));
        }

        public synchronized int size() { return packages.size(); }

        private static String before(String value, char separator) {
            // Cuts at the first separator: before("a#b#c", '#') is "a", and a value without it
            // comes back whole.
            int index = value.indexOf(separator);
            if (index < 0) return value;
            return value.substring(0, index);
        }

        /** Orders the {@code client} variant first, then the unnamed one, then the rest by name. */
        public static int compareVariantNames(String left, String right) {
            // Example order: client, then the unnamed variant, then alpha before beta; the last
            // step is the case-sensitive String.compareTo.
            int rank = variantRank(left) - variantRank(right);
            if (rank != 0) return rank;
            return left.compareTo(right);
        }

        /** The URL of a package's {@code index.json} under {@code baseUrl}, or "" when either is unusable. */
        public static String detailUrl(String baseUrl, String id) {
            if (baseUrl == null) baseUrl = "";
            HttpUrl base = HttpUrl.parse(baseUrl);
            // The #variant is dropped and any http or https scheme removed before splitting, so a
            // host/owner/name id becomes three path levels under the base.
            List<String> path = segments(withoutScheme(before(PackageService.trim(id), '#')));
            // An unparsable base or an id with no segments gives the empty string, which
            // fetchDetailRaw reports as not found.
            if (base != null && !path.isEmpty()) {
                HttpUrl.Builder builder = base.newBuilder();
                for (String segment : path) builder.addPathSegment(segment);
                // Each segment is added on its own, so the id's slashes become path levels and the
                // index.json file ends the path.
                builder.addPathSegment("index.json");
                return builder.build().toString();
            }
            return "";
        }

        /** Whether another client entry of the release declares different real dependencies. */
        private static boolean hasOtherClientDependencies(Map<String, String> deps,
                List<CatalogModels.Detail.Entry> entries) {
            // Works on a copy so the caller's map keeps its virtual entries.
            Map<String, String> own = new LinkedHashMap<>(deps);
            own.keySet().removeIf(CatalogModels::isVirtualDependency);
            for (CatalogModels.Detail.Entry entry : entries) {
                // Each entry is reduced alone; an entry with no real dependencies never counts as
                // different, and neither does one equal to own, such as one of the matching
                // entries.
                Map<String, String> other = mergedDeps(Collections.singletonList(entry));
                other.keySet().removeIf(CatalogModels::isVirtualDependency);
                if (!other.isEmpty() && !own.equals(other)) return true;
            }
            return false;
        }

        public static String inferAuthor(String identifier) {
            // Examples: github.com/alice/tool gives alice because the first segment has a dot;
            // alice/tool gives alice; a/b/c/d gives c; a single segment gives "".
            List<String> parts = segments(identifier);
            if (parts.size() >= 3 && parts.get(0).contains(".")) return parts.get(1);
            if (parts.size() >= 2) return parts.get(parts.size() - 2);
            return "";
        }

        public static String inferProjectUrl(String identifier) {
            String url = normalizeHttpUrl(identifier);
            // An identifier that already parses as an http or https URL is returned in normalized
            // form.
            if (!url.isEmpty()) return url;
            List<String> parts = segments(PackageService.trim(identifier));
            if (parts.size() < 2) return "";
            // A bare owner/name with no dot or colon in the owner is taken as a GitHub repository;
            // anything else is read as host and path over https.
            if (parts.size() == 2 && !parts.get(0).contains(".") && !parts.get(0).contains(":")) {
                return normalizeHttpUrl("https://github.com/" + parts.get(0) + "/" + parts.get(1));
            }
            return normalizeHttpUrl("https://" + String.join("/", parts));
        }

        private static boolean isClient(CatalogModels.Detail.Entry entry) {
            // The side is trimmed and compared case-insensitively, so " Client " counts; a null
            // entry never does.
            return entry != null && "client".equalsIgnoreCase(PackageService.trim(entry.side));
        }

        /**
         * The dependencies of the latest version's client entries, keyed by
         * package id (aliases resolved through the detail's dependency table),
         * with all distinct ranges joined by {@code " || "}.
         */
        public static Map<String, String> latestDeps(CatalogModels.Detail detail) {
            CatalogModels.Detail.Version latest = latestVersion(detail);
            HashMap<String, String> aliases = new HashMap<>();
            Map<String, CatalogModels.Detail.Ref> dependencies = detail.dependencies;
            if (dependencies != null) {
                for (Map.Entry<String, CatalogModels.Detail.Ref> entry : dependencies.entrySet()) {
                    CatalogModels.Detail.Ref ref = entry.getValue();
                    // An alias counts only when its reference has both an id and a url; its key
                    // goes through PackageService.key, the same as the names looked up below.
                    if (ref != null && !PackageService.trim(ref.id).isEmpty()
                            && !PackageService.trim(ref.url).isEmpty()) {
                        aliases.put(PackageService.key(entry.getKey()), ref.id.trim());
                    }
                }
            }
            TreeMap<String, List<String>> ranges = new TreeMap<>();
            if (latest != null && latest.variants != null) {
                for (List<CatalogModels.Detail.Entry> entries : latest.variants.values()) {
                    for (CatalogModels.Detail.Entry entry : CatalogModels.Detail.list(entries)) {
                        if (entry == null || entry.deps == null) continue;
                        for (Map.Entry<String, String> dependency : entry.deps.entrySet()) {
                            // Dependency names lose any #variant, so two variants of one package
                            // merge into one target.
                            String name = before(dependency.getKey(), '#');
                            if (name.trim().isEmpty() || CatalogModels.isVirtualDependency(name)) continue;
                            String target = aliases.getOrDefault(PackageService.key(name), name);
                            // A dependency on the package itself is skipped, compared
                            // case-insensitively after trimming.
                            if (target.equalsIgnoreCase(PackageService.trim(detail.id))) continue;
                            List<String> specs = ranges.computeIfAbsent(target, k -> new ArrayList<>());
                            // Identical range strings are kept once: two entries declaring x as
                            // >=1.0 and one as <2.0 give x the value ">=1.0 || <2.0".
                            if (!specs.contains(dependency.getValue())) specs.add(dependency.getValue());
                        }
                    }
                }
            }
            Map<String, String> result = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : ranges.entrySet()) {
                // The TreeMap leaves the result sorted by target name, case-sensitively.
                result.put(entry.getKey(), String.join(" || ", entry.getValue()));
            }
            return result;
        }

        /** Whether any entry of the latest version declares the {@code @modpack} dependency. */
        public static boolean latestModpack(CatalogModels.Detail detail) {
            CatalogModels.Detail.Version latest = latestVersion(detail);
            if (latest != null && latest.variants != null) {
                for (List<CatalogModels.Detail.Entry> entries : latest.variants.values()) {
                    for (CatalogModels.Detail.Entry entry : CatalogModels.Detail.list(entries)) {
                        if (entry == null || entry.deps == null) continue;
                        for (String name : entry.deps.keySet()) {
                            // Compared after trimming, case-sensitively, so only the exact name
                            // @modpack counts.
                            if ("@modpack".equals(PackageService.trim(name))) return true;
                        }
                    }
                }
            }
            return false;
        }

        /** The version named by {@code latest}, else the first named version. */
        private static CatalogModels.Detail.Version latestVersion(CatalogModels.Detail detail) {
            CatalogModels.Detail.Latest latest = detail.latest;
            String wanted = latest == null ? "" : PackageService.trim(latest.version);
            CatalogModels.Detail.Version first = null;
            for (CatalogModels.Detail.Version version : CatalogModels.Detail.list(detail.versions)) {
                String name = version == null ? "" : PackageService.trim(version.version);
                // Versions with a blank name are never chosen, not even as fallback.
                if (name.isEmpty()) continue;
                if (first == null) first = version;
                // The wanted name is matched exactly after trimming; when it names no listed
                // version, the first named version is returned.
                if (!wanted.isEmpty() && name.equals(wanted)) return version;
            }
            return first;
        }

        /** A case-folded key for a reference; a bare {@code owner/name} or {@code name} maps to GitHub. */
        public static String lookupKey(String id) {
            // The version is cut at the first '@' before the variant at '#'; scheme and empty
            // segments are removed too.
            List<String> parts = segments(before(before(withoutScheme(PackageService.key(id)), '@'), '#'));
            if (parts.size() == 2 && !parts.get(0).contains(".")) {
                return "github.com/" + String.join("/", parts);
            }
            if (parts.size() == 1 && !parts.get(0).contains(".") && !parts.get(0).startsWith("@")) {
                // A single name without a dot gets a fixed GitHub owner prefix.
                return PackageService.key("github.com/LiteLDev/") + parts.get(0);
            }
            // Anything else, such as host/owner/name, is the segments rejoined; empty input gives
            // "".
            return String.join("/", parts);
        }

        /** The entries' dependencies in name order; the first range per name wins. */
        private static Map<String, String> mergedDeps(List<CatalogModels.Detail.Entry> entries) {
            Map<String, String> result = new LinkedHashMap<>();
            for (CatalogModels.Detail.Entry entry : entries) {
                Map<String, String> deps = entry.deps;
                if (deps == null) deps = Collections.emptyMap();
                // Each entry's dependencies are visited in name order through a TreeMap, so the
                // result's key order follows name order within each entry.
                for (Map.Entry<String, String> dependency : new TreeMap<>(deps).entrySet()) {
                    String name = PackageService.trim(dependency.getKey());
                    String range = PackageService.trim(dependency.getValue());
                    // Blank names or ranges are dropped; if two entries give x different ranges,
                    // the range from the earlier entry stays.
                    if (!name.isEmpty() && !range.isEmpty()) result.putIfAbsent(name, range);
                }
            }
            return result;
        }

        public static String normalizeHttpUrl(String value) {
            String trimmed = PackageService.trim(value);
            HttpUrl url = HttpUrl.parse(trimmed);
            // HttpUrl.parse accepts only http and https, so any other scheme, or none, yields "".
            if (url == null) return "";
            return url.toString();
        }

        /** The package for a detail, or {@code null} when it has no id or no client variant for {@code rid}. */
        public static CatalogModels.Pkg parsePackage(CatalogModels.Detail detail, String rid) {
            String id = detail == null ? "" : PackageService.trim(detail.id);
            if (id.isEmpty()) return null;
            List<CatalogModels.Variant> variants = variantsOf(detail, id, PackageService.trim(rid));
            if (variants.isEmpty()) return null;
            String name = PackageService.trim(detail.name);
            String owner = PackageService.trim(detail.owner);
            String catalogDescription = detail.catalogDescription;
            // The card description from the index is preferred whenever it is not null, so an
            // empty card description replaces the detail's own.
            String description = PackageService.trim(catalogDescription == null ? detail.description : catalogDescription);
            // variants.get(0) is the preferred variant, because variantsOf sorts that one first.
            return new CatalogModels.Pkg(detail, id, name.isEmpty() ? id : name, description,
                    owner.isEmpty() ? inferAuthor(id) : owner, CatalogFacets.licenseOf(id, detail.license),
                    latestDeps(detail), variants.get(0), variants);
        }

        /**
         * Parses {@code host/owner/name[#variant][@version]}; a bare
         * {@code owner/name} means GitHub. {@code null} when malformed.
         */
        public static Reference parseReference(String reference) {
            String rest = PackageService.trim(reference);
            // The version starts after the last '@', so an @ earlier in the text stays in the path
            // part.
            int at = rest.lastIndexOf('@');
            String variant = "";
            String version;
            if (at >= 0) {
                version = rest.substring(at + 1).trim();
                rest = rest.substring(0, at).trim();
            } else {
                version = "";
            }
            int hash = rest.indexOf('#');
            if (hash >= 0) {
                variant = rest.substring(hash + 1).trim();
                rest = rest.substring(0, hash).trim();
            }
            List<String> parts = segments(withoutScheme(rest));
            String id;
            if (parts.size() == 2 && !parts.get(0).contains(".")) {
                id = "github.com/" + parts.get(0) + "/" + parts.get(1);
            } else {
                // Only owner/name or host/owner/name with a dotted host is accepted, so a
                // four-segment path returns null.
                if (parts.size() != 3 || !parts.get(0).contains(".")) return null;
                id = String.join("/", parts);
            }
            // Rejects ids containing a space, backslash, colon, asterisk, question mark, double
            // quote, angle bracket or vertical bar.
            if (id.matches(".*[ \\\\:*?\"<>|].*")) return null;
            return new Reference(id, variant, version);
        }

        /**
         * The best-ranked variant with a client entry for {@code rid}, taken
         * from the newest version that has one; {@code null} when none does.
         */
        public static String preferredVariant(CatalogModels.Detail detail, String rid) {
            List<CatalogModels.Detail.Version> ordered = new ArrayList<>();
            for (CatalogModels.Detail.Version version : CatalogModels.Detail.list(detail.versions)) {
                if (version != null && !PackageService.trim(version.version).isEmpty() && version.variants != null) {
                    ordered.add(version);
                }
            }
            // Newest first by CatalogModels.Versions.compare; blank names and versions without
            // variants were left out above.
            ordered.sort((left, right) -> -CatalogModels.Versions.compare(PackageService.trim(left.version),
                    PackageService.trim(right.version)));
            for (CatalogModels.Detail.Version version : ordered) {
                String chosen = null;
                for (Map.Entry<String, List<CatalogModels.Detail.Entry>> entry : version.variants.entrySet()) {
                    boolean directlyClient = false;
                    for (CatalogModels.Detail.Entry candidate : CatalogModels.Detail.list(entry.getValue())) {
                        if (!isClient(candidate)
                                || !selects(PackageService.trim(candidate.platform), rid)) continue;
                        directlyClient = true; break;
                    }
                    // Among variants that have a client entry for rid in this version, the one
                    // ranked best by compareVariantNames is kept.
                    if (directlyClient && (chosen == null || compareVariantNames(entry.getKey(), chosen) < 0)) {
                        chosen = entry.getKey();
                    }
                }
                // The first version with any such variant decides, so 1.x is only looked at when
                // 2.0 has nothing for this platform.
                if (chosen != null) return chosen;
            }
            return null;
        }

        private static List<String> segments(String path) {
            ArrayList<String> result = new ArrayList<>();
            for (String part : path.split("/")) {
                // Empty pieces from leading, trailing or doubled slashes are dropped: "a//b/"
                // gives [a, b].
                if (!part.isEmpty()) result.add(part);
            }
            return result;
        }

        public static boolean selects(String platform, String rid) {
            // An exact, case-sensitive match; a null or empty platform never selects anything.
            return platform != null && !platform.isEmpty() && platform.equals(rid);
        }

        private static String variantPackageIdentifier(String identifier, String variant) {
            String base = before(PackageService.trim(identifier), '#').trim();
            // Example: github.com/o/n#x with variant client gives github.com/o/n#client; a blank
            // variant gives github.com/o/n.
            return !base.isEmpty() && !variant.trim().isEmpty() ? base + "#" + variant.trim() : base;
        }

        private static int variantRank(String variant) {
            if (variant.equals("client")) return 0;
            if (variant.isEmpty()) return 1;
            return 2;
        }

        /**
         * The variants with a client entry for {@code rid}, each with its
         * releases newest first; the preferred variant comes first.
         */
        public static List<CatalogModels.Variant> variantsOf(CatalogModels.Detail detail, String identifier, String rid) {
            LinkedHashMap<String, Map<String, List<CatalogModels.Detail.Entry>>> byVariant = new LinkedHashMap<>();
            HashSet<String> supported = new HashSet<>();
            HashMap<String, List<String>> games = new HashMap<>();
            HashSet<String> modern = new HashSet<>();   // versions in format 4 or later
            HashMap<String, List<CatalogModels.Detail.Entry>> clientEntries = new HashMap<>();
            for (CatalogModels.Detail.Version version : CatalogModels.Detail.list(detail.versions)) {
                String versionName = version == null ? "" : PackageService.trim(version.version);
                // Versions without a name or without variants contribute nothing.
                if (versionName.isEmpty() || version.variants == null) continue;
                Integer format = version.format;
                // Versions at format 4 or higher are always checked for diverging dependencies;
                // older ones only when they list games.
                if (format != null && format >= 4) modern.add(versionName);
                List<String> clientGames = CatalogModels.Detail.Games.client(version.games);
                // With duplicate version names the first game list wins.
                if (clientGames != null) games.putIfAbsent(versionName, clientGames);
                for (Map.Entry<String, List<CatalogModels.Detail.Entry>> variant : version.variants.entrySet()) {
                    for (CatalogModels.Detail.Entry entry : CatalogModels.Detail.list(variant.getValue())) {
                        // Only client entries are collected, but from every platform; platform
                        // filtering comes later.
                        if (!isClient(entry)) continue;
                        clientEntries.computeIfAbsent(versionName, k -> new ArrayList<>()).add(entry);
                        byVariant.computeIfAbsent(variant.getKey(), k -> new LinkedHashMap<>())
                                .computeIfAbsent(versionName, k -> new ArrayList<>()).add(entry);
                        // A variant is offered when at least one of its client entries, in any
                        // version, targets rid.
                        if (selects(PackageService.trim(entry.platform), rid)) supported.add(variant.getKey());
                    }
                }
            }
            String preferred = preferredVariant(detail, rid);
            ArrayList<CatalogModels.Variant> variants = new ArrayList<>();
            for (Map.Entry<String, Map<String, List<CatalogModels.Detail.Entry>>> variant : byVariant.entrySet()) {
                // Variants with client entries only for other platforms are dropped entirely.
                if (!supported.contains(variant.getKey())) continue;
                ArrayList<CatalogModels.PackageFile> files = new ArrayList<>();
                for (Map.Entry<String, List<CatalogModels.Detail.Entry>> release : variant.getValue().entrySet()) {
                    ArrayList<String> platforms = new ArrayList<>();
                    ArrayList<CatalogModels.Detail.Entry> matching = new ArrayList<>();
                    for (CatalogModels.Detail.Entry entry : release.getValue()) {
                        // The platform list names every client platform of the release, not only
                        // rid.
                        platforms.add(PackageService.trim(entry.platform));
                        if (selects(PackageService.trim(entry.platform), rid)) matching.add(entry);
                    }
                    // Dependencies come only from rid entries, so a release of an offered variant
                    // with no rid entry has none.
                    Map<String, String> deps = mergedDeps(matching);
                    List<String> releaseGames = games.get(release.getKey());
                    // A release diverges when it has rid entries, lists games or is modern, and
                    // some client entry of that version, in any variant, declares other real
                    // dependencies.
                    boolean divergent = !matching.isEmpty()
                            && (releaseGames != null || modern.contains(release.getKey()))
                            && hasOtherClientDependencies(deps, clientEntries.get(release.getKey()));
                    // A divergent release loses its game list, so the games it lists are not
                    // offered for it.
                    releaseGames = divergent ? null : releaseGames;
                    files.add(new CatalogModels.PackageFile(release.getKey(), deps, platforms, releaseGames, divergent,
                            modern.contains(release.getKey())));
                }
                // Releases are ordered newest first, whatever order the detail listed them in.
                files.sort((left, right) -> -CatalogModels.Versions.compare(left.version, right.version));
                variants.add(new CatalogModels.Variant(variant.getKey(),
                        variantPackageIdentifier(identifier, variant.getKey()), files));
            }
            // The preferred variant goes first and the rest follow the variant name order; when
            // preferred is null no key equals it and only name order applies.
            variants.sort((left, right) -> {
                if (left.key.equals(preferred) != right.key.equals(preferred)) {
                    return left.key.equals(preferred) ? -1 : 1;
                }
                return compareVariantNames(left.key, right.key);
            });
            return variants;
        }

        private static String withoutScheme(String value) {
            return value.replaceFirst("(?i)^https?://", "");
        }

        /** A resource reference parsed into package lookup parts. */
        public static final class Reference {
            /**
             * The normalized package id, host included; variant and version are "" when absent.
             */
            public final String id;
            public final String variant;
            public final String version;

            public Reference(String id, String variant, String version) {
                this.id = id; this.variant = variant; this.version = version;
            }
        }
    }

    /** A catalogue load result. */
    public static final class Result {
        public final Index index;
        /**
         * Epoch milliseconds of the network fetch behind index; a degraded Result keeps the
         * earlier value.
         */
        public final long fetchedAtMs;
        /** True when this holds previously loaded data because a refresh failed. */
        public final boolean stale;
        /** The refresh failure behind a {@link #stale} result; {@code null} for fresh data. */
        public final PackageService.Failure error;

        public Result(Index index, long fetchedAtMs, boolean stale, PackageService.Failure error) {
            this.index = index; this.fetchedAtMs = fetchedAtMs; this.stale = stale; this.error = error;
        }
    }

    /**
     * The on-disk catalogue cache: {@code <packageDir>/catalog.v4.json}, a
     * single document of the form {@code {"fetchedAt": ISO-8601 UTC,
     * "details":[…]}}.
     */
    public static final class Cache {
        /**
         * Fixed location; every load and save goes through this one file.
         */
        private final File path;

        public static final class Doc {
            public String fetchedAt;
            public List<CatalogModels.Detail> details;

            public long fetchedAtMs() throws IOException {
                try {
                    // A missing timestamp gives 0, which fresh() never accepts; save writes
                    // Instant.toString, which this parse reads back.
                    return fetchedAt == null ? 0L : OffsetDateTime.parse(fetchedAt).toInstant().toEpochMilli();
                } catch (DateTimeParseException error) {
                    // An unreadable timestamp becomes an IOException, the same type callers
                    // already handle for an unreadable file.
                    throw new IOException("invalid time " + fetchedAt, error);
                }
            }
        }

        public Cache(File path) {
            this.path = path;
        }

        public File path() {
            return path;
        }

        /** {@code fetchedAt} is the instant the details were fetched from the network. */
        public void save(List<CatalogModels.Detail> details, long fetchedAtMs) throws IOException {
            Doc document = new Doc();
            // Stored in UTC ISO-8601 form.
            document.fetchedAt = Instant.ofEpochMilli(fetchedAtMs).toString();
            document.details = details;
            TextFormats.writeAtomically(
                    path, GSON.toJson(document).getBytes(StandardCharsets.UTF_8));
        }

        /** @throws IOException when the file is missing or not a catalogue document */
        public Doc load() throws IOException {
            try (Reader reader = Files.newBufferedReader(path.toPath(), StandardCharsets.UTF_8)) {
                Doc document = GSON.fromJson(reader, Doc.class);
                // Gson returns null for an empty file.
                if (document == null) throw new IOException("empty catalogue cache");
                ArrayList<CatalogModels.Detail> details = new ArrayList<>();
                for (CatalogModels.Detail detail : CatalogModels.Detail.list(document.details)) {
                    // Details without an id are dropped, so every detail later keyed by id has
                    // one.
                    if (detail != null && !PackageService.trim(detail.id).isEmpty()) details.add(detail);
                }
                document.details = details; return document;
            } catch (RuntimeException error) {
                // Gson's runtime parse errors become IOException, so callers deal with one
                // exception type for any unusable file.
                throw new IOException("invalid catalogue cache: " + error.getMessage(), error);
            }
        }
    }

    /** Fetches the catalogue index and package details. */
    public static final class Client {

        /**
         * Base of every detail URL; trailing slashes are stripped before /index.json is appended
         * for the top-level index.
         */
        public static final String DEFAULT_BASE_URL = "https://catalog.example/api/v5/mods/";

        /** Per-call cap, so one hung exchange cannot block the caller forever. */
        public static final long REQUEST_TIMEOUT_MS = 20_000L;

        /** A full fetch is cancelled after this long. */
        public static final long TIMEOUT_MS = 30_000L;

        /** Concurrent detail workers. */
        public static final int WORKERS = 8;

        /** Top-level {@code /index.json}; only {@link #mods} is read. */
        public static final class IndexDoc {
            /**
             * Other top-level properties are ignored.
             */
            List<Mod> mods;

            /** One mod entry of the index. */
            public static final class Mod {
                /**
                 * Raw JSON elements, so a value of unexpected type makes only that field unusable
                 * instead of failing the parse of the whole index.
                 */
                JsonElement id;
                JsonElement side;
                JsonElement platform;

                /**
                 * Read by modpacks; it feeds each detail's catalogModpack flag.
                 */
                JsonElement modpack;

                // Popularity signals.
                JsonElement stars;
                /**
                 * Read by num, which turns a missing or unreadable value into 0.
                 */
                JsonElement downloads;

                // Card description; preferred over a detail's own description.
                JsonElement description;

                // Present only in the format before lip v0.40, which is rejected.
                JsonElement tooth;
            }
        }

        private final String baseUrl;
        /**
         * The shared package executor; the detail workers run on it.
         */
        private final Executor executor;

        /** The default endpoint. */
        public Client() {
            this.baseUrl = DEFAULT_BASE_URL;
            this.executor = PackageService.EXECUTOR;
        }

        /** Joins the detail base URL with an id; an empty/blank id yields "". */
        public String detailUrl(String id) { return Index.detailUrl(baseUrl, id); }

        /** Fetches one package detail, bounded by {@link #REQUEST_TIMEOUT_MS}. */
        public CatalogModels.Detail fetchDetail(Cancel cancel, String id) throws PackageService.Failure {
            // The child Cancel adds the twenty-second bound; wrap later checks it to tell a
            // timeout from a caller's cancellation.
            Cancel bounded = PackageService.child(cancel, REQUEST_TIMEOUT_MS);
            try {
                return fetchDetailRaw(bounded, id);
            } catch (Exception error) {
                throw wrap(cancel, bounded, error);
            }
        }

        /**
         * Fetches the catalogue index, then the detail of every client package
         * for this platform with up to {@link #WORKERS} workers, bounded by
         * {@link #TIMEOUT_MS}. A detail that cannot be fetched falls back to
         * the one in {@code existing}.
         *
         * @return the details in index order
         */
        public List<CatalogModels.Detail> fetchDetails(Cancel cancel, Map<String, CatalogModels.Detail> existing)
                throws PackageService.Failure {
            Cancel bounded = PackageService.child(cancel, TIMEOUT_MS);
            Map<String, String> descriptions;
            Map<String, Popularity.Stat> popularities;
            Set<String> modpacks;
            try {
                // Trailing slashes are stripped so the index URL gets exactly one slash before
                // index.json.
                IndexDoc doc = getJson(bounded, baseUrl.replaceAll("/+$", "") + "/index.json", IndexDoc.class);
                descriptions = clientPackages(doc, PackageService.rid());
                popularities = popularity(doc);
                modpacks = modpacks(doc);
            } catch (Exception error) {
                throw wrap(cancel, bounded,
                        error instanceof PackageService.Failure ? new IOException(PackageService.message(error), error) : error);
            }
            List<String> queue = new ArrayList<>(descriptions.keySet());
            // An empty index starts no workers; the latch then starts at zero, await returns at
            // once and an empty list comes back.
            int workers = Math.min(WORKERS, queue.size());
            // One slot per queue position keeps index order however the workers finish.
            CatalogModels.Detail[] slots = new CatalogModels.Detail[queue.size()];
            AtomicInteger next = new AtomicInteger(), succeeded = new AtomicInteger();
            CountDownLatch done = new CountDownLatch(workers);
            for (int i = 0; i < workers; i++) executor.execute(() ->
                fetchDetailsWorker(next, queue, bounded, succeeded, existing,
                        descriptions, popularities, modpacks, slots, done));
            try {
                done.await();
            } catch (InterruptedException interrupted) {
                // Cancelling the bound stops the workers at their next check, and the interrupt
                // flag is restored for callers higher up.
                bounded.cancel();
                Thread.currentThread().interrupt();
            }
            // A timeout or cancellation discards all partial results.
            if (bounded.isCancelled()) throw wrap(cancel, bounded, new IOException("cancelled"));
            // The fetch fails only when not a single detail came from the network: with 50 ids,
            // one fresh fetch plus 49 stored details succeeds.
            if (!queue.isEmpty() && succeeded.get() == 0) {
                throw wrap(cancel, bounded, new IOException("failed to fetch the package details"));
            }
            ArrayList<CatalogModels.Detail> complete = new ArrayList<>();
            // Ids with neither a fresh nor a stored detail leave null slots, which are skipped.
            for (CatalogModels.Detail detail : slots) if (detail != null) complete.add(detail);
            return complete;
        }

        private void fetchDetailsWorker(AtomicInteger next, List<String> queue, Cancel cancel, AtomicInteger succeeded,
                Map<String, CatalogModels.Detail> existing, Map<String, String> descriptions,
                Map<String, Popularity.Stat> popularities, Set<String> modpacks,
                CatalogModels.Detail[] slots, CountDownLatch done) {
            try {
                // The shared counter hands out each index once, so workers never fetch the same id
                // twice; they stop when the queue is used up or the bound is cancelled.
                for (int i; (i = next.getAndIncrement()) < queue.size() && !cancel.isCancelled();) {
                    String id = queue.get(i);
                    CatalogModels.Detail detail = null;
                    // Any per-package failure, not-found included, just means the stored detail is
                    // used instead.
                    try { detail = fetchDetailRaw(cancel, id); } catch (Exception ignored) { /* transient -> keep existing */ }
                    // Readme text is cleared from freshly fetched details so the catalogue and its
                    // disk copy do not carry it.
                    if (detail != null) { detail.readmes = null; succeeded.incrementAndGet(); }
                    else if (existing != null) detail = existing.get(id);
                    if (detail == null) continue;
                    // A stored detail also gets the current index's card description, popularity
                    // and modpack flag.
                    detail.catalogDescription = descriptions.get(id);
                    Popularity.Stat stat = popularities.get(id);
                    detail.catalogPercentile = stat == null ? null : stat.percentile;
                    detail.catalogHeat = stat == null ? null : stat.heat;
                    detail.catalogModpack = modpacks.contains(id);
                    slots[i] = detail;
                }
            } finally {
                // Counting down in finally releases the latch even if a worker throws, so
                // fetchDetails cannot wait forever on a failed worker.
                done.countDown();
            }
        }

        private CatalogModels.Detail fetchDetailRaw(Cancel cancel, String id) throws IOException, PackageService.Failure {
            String url = detailUrl(id);
            // An id that cannot form a URL is reported as not found with an empty resource name.
            if (url.isEmpty()) throw notFound("");
            CatalogModels.Detail detail = getJson(cancel, url, CatalogModels.Detail.class);
            if (detail == null || PackageService.trim(detail.id).isEmpty()) {
                throw notFound(url + " has no package id");
            }
            // Every detail is normalized before callers see it.
            return detail.normalize();
        }

        /**
         * The mods whose {@code side} carries "client" and whose
         * {@code platform} carries {@code rid}, mapped to their card
         * descriptions; deduplicated by trimmed id (first occurrence wins), in
         * document order.
         *
         * @throws IllegalArgumentException when a mod uses the catalogue
         *     format before lip v0.40
         */
        public static Map<String, String> clientPackages(IndexDoc doc, String rid) {
            Map<String, String> packages = new LinkedHashMap<>();
            for (IndexDoc.Mod mod : CatalogModels.Detail.list(doc == null ? null : doc.mods)) {
                if (mod == null) continue;
                // A mod with no id but with the old format's field rejects the whole index, not
                // just that mod.
                if (mod.id == null && mod.tooth != null) {
                    throw new IllegalArgumentException("invalid catalogue index: the format before lip v0.40 (tooth, env)");
                }
                String id = PackageService.trim(Client.str(mod.id));
                // Example: side ["Client"] and a platform array containing rid qualify; an id seen
                // before is skipped, so the first description stays.
                if (!id.isEmpty() && containsIgnoreCase(mod.side, "client")
                        && containsIgnoreCase(mod.platform, rid) && !packages.containsKey(id)) {
                    // A missing or non-string description is stored as null, which makes
                    // parsePackage fall back to the detail's own description.
                    packages.put(id, Client.str(mod.description));
                }
            }
            return packages;
        }

        private static boolean containsIgnoreCase(JsonElement value, String expected) {
            // Only JSON arrays can match, so a plain string side or platform never qualifies.
            if (!(value instanceof JsonArray)) return false;
            for (JsonElement item : value.getAsJsonArray()) {
                if (PackageService.trim(Client.str(item)).equalsIgnoreCase(expected)) return true;
            }
            return false;
        }

        /** The trimmed, non-empty ids flagged {@code modpack: true}. */
        public static Set<String> modpacks(IndexDoc doc) {
            Set<String> result = new HashSet<>();
            for (IndexDoc.Mod mod : CatalogModels.Detail.list(doc == null ? null : doc.mods)) {
                if (mod == null || !(mod.modpack instanceof JsonPrimitive)
                        || !mod.modpack.getAsJsonPrimitive().isBoolean()) continue;
                String id = PackageService.trim(Client.str(mod.id));
                // Collected into a HashSet, so order does not matter and duplicate ids collapse.
                if (!id.isEmpty() && mod.modpack.getAsBoolean()) result.add(id);
            }
            return result;
        }

        private static String str(JsonElement e) {
            return e instanceof JsonPrimitive && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
        }

        /** Popularity stats computed from the stars and downloads of every mod in the index. */
        public static Map<String, Popularity.Stat> popularity(IndexDoc doc) {
            List<Popularity.Entry> entries = new ArrayList<>();
            for (IndexDoc.Mod mod : CatalogModels.Detail.list(doc == null ? null : doc.mods)) {
                String id = mod == null ? null : Client.str(mod.id);
                // Every mod with an id counts, whatever its side or platform, so stats are
                // relative to the whole index.
                if (id != null) entries.add(new Popularity.Entry(PackageService.trim(id),
                        Client.num(mod.stars), Client.num(mod.downloads)));
            }
            return Popularity.compute(entries);
        }

        private static double num(JsonElement element) {
            // Anything that is not a primitive counts as 0.
            if (!(element instanceof JsonPrimitive)) return 0;
            // A numeric string such as "12" reads as 12.0; unreadable values count as 0 instead of
            // failing the index.
            try { return element.getAsDouble(); } catch (RuntimeException e) { return 0; }
        }

        private static PackageService.Failure wrap(Cancel caller, Cancel bounded, Throwable cause) {
            // Order matters: not-found passes through first, then the caller's own cancellation,
            // then this fetch's time bound, and anything else is reported as unavailable.
            if (cause instanceof PackageService.Failure
                    && ((PackageService.Failure) cause).code.equals("ERR_PACKAGE_NOT_FOUND")) return (PackageService.Failure) cause;
            if (caller != null && caller.isCancelled()) return PackageService.cancelled();
            if (bounded.isCancelled()) return new PackageService.Failure(
                    "ERR_PKG_INDEX_TIMEOUT", "the mod catalogue did not respond in time", cause);
            return unavailable(PackageService.message(cause), cause);
        }

        private <T> T getJson(Cancel cancel, String url, Class<T> type) throws IOException, PackageService.Failure {
            // The max-age=0 header asks any HTTP cache on the way to revalidate instead of serving
            // a stored copy.
            return httpGet(cancel, url, "max-age=0", REQUEST_TIMEOUT_MS, response -> {
                int status = response.code();
                // A 404 becomes not-found, which fetchDetailRaw's callers and findPackage treat
                // differently from an outage.
                if (status == 404) throw notFound(url);
                ResponseBody body = response.body();
                if (status != 200 || body == null) throw new IOException("fetch " + url + ": status " + response.code());
                try {
                    // An empty body parses to null, which fetchDetailRaw rejects and
                    // clientPackages treats as an index with no mods.
                    return GSON.fromJson(body.charStream(), type);
                } catch (RuntimeException e) {
                    throw new IOException("decode " + url + ": " + e.getMessage(), e);
                }
            });
        }
    }

    public static final class Search {
        public static final String SORT_RELEVANCE = "relevance", SORT_POPULARITY = "popularity",
                SORT_UPDATED = "updated", SORT_NEWEST = "newest";
        public static final List<String> SORTS = Collections.unmodifiableList(Arrays.asList(SORT_RELEVANCE, SORT_POPULARITY, SORT_UPDATED, SORT_NEWEST));
        public static final String CATEGORY_MOD = "mod", CATEGORY_MODPACK = "modpack";
        public static final List<String> CATEGORIES = Collections.unmodifiableList(Arrays.asList(CATEGORY_MOD, CATEGORY_MODPACK));
        /**
         * Packages whose name, identifier or last identifier segment matches one of these keys
         * never appear in search results or filter options.
         */
        private static final Set<String> HIDDEN = new HashSet<>(Arrays.asList("levilamina", "levilamina-loc", "crashlogger"));
        private static final Pattern LL_FILTER = Pattern.compile(
                "(\\d+\\.\\d+\\.\\d+(?:-[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*)?)");
        /**
         * One weight per field returned by fields, in the same order.
         */
        private static final int[] WEIGHTS = {3, 2, 2, 1};

        /**
         * A tag constraint: a package must carry every {@link #inc} key and
         * none of the {@link #exc} keys. Both lists are read-only; build a new
         * instance to change them.
         */
        public static final class Facet {
            public final List<String> inc, exc;

            public Facet(List<String> inc, List<String> exc) {
                // Defensive copies, so changing the caller's lists later does not alter the facet.
                this.inc = Collections.unmodifiableList(new ArrayList<>(inc == null ? Collections.<String>emptyList() : inc));
                this.exc = Collections.unmodifiableList(new ArrayList<>(exc == null ? Collections.<String>emptyList() : exc));
            }

            /** The unconstrained facet (nothing included, nothing excluded). */
            public static final Facet EMPTY = new Facet(null, null);
        }

        /**
         * A full list-page query: the free text, the filters and the sort.
         * {@link #copy} copies the lists and shares the {@link Facet} and the db.
         */
        public static final class Query {
            /** The free-text query. */
            public String text = "";

            /** Empty-when-unset: no category filter selected. */
            public List<String> categories = new ArrayList<>();

            /** Empty-when-unset: no game-version filter selected. */
            public List<String> gv = new ArrayList<>();

            /** Empty-when-unset: no include/exclude tag constraint. */
            public Facet tags = Facet.EMPTY;

            /** Empty-when-unset: no license family/id filter selected. */
            public List<String> licenses = new ArrayList<>();

            /** Empty-when-unset: no dependency filter selected. */
            public List<String> deps = new ArrayList<>();

            /** Empty-when-unset: no author filter selected. */
            public List<String> authors = new ArrayList<>();

            /** One of {@link #SORTS}; {@link #SORT_RELEVANCE} by default. */
            public String sort = SORT_RELEVANCE;

            /** Empty-when-unset: no loader version filter selected. */
            public String loaderVersion = "";

            /** The LeviLamina database, or {@code null} when not consulted. */
            public LeviLamina.Db db;

            public Query copy() {
                Query q = new Query();
                q.text = text;
                q.categories = new ArrayList<>(categories);
                q.gv = new ArrayList<>(gv);
                // The Facet and db are shared rather than copied; a new Facet is built whenever
                // tags change.
                q.tags = tags;
                q.licenses = new ArrayList<>(licenses);
                q.deps = new ArrayList<>(deps);
                q.authors = new ArrayList<>(authors);
                q.sort = sort;
                q.loaderVersion = loaderVersion;
                q.db = db;
                return q;
            }
        }

        /**
         * One license family with its member ids, as offered on the list
         * page's license facet. {@code family} is one of
         * {@link CatalogFacets#FAMILIES}; {@code ids} are ordered by frequency.
         */
        public static final class LicenseOption {
            public final String family;
            public final List<String> ids;

            public LicenseOption(String family, List<String> ids) {
                this.family = family;
                this.ids = Collections.unmodifiableList(ids);
            }
        }

        /**
         * The option lists the filter pickers offer: {@link #categories} is
         * the fixed set, {@link #gv} is given sorted, {@link #tags} lists the
         * featured tags first (in {@link CatalogFacets#FEATURED} order) then
         * the others by frequency, {@link #licenses} has one entry per family
         * present, and {@link #deps} and {@link #authors} are frequency-sorted.
         */
        public static final class Options {
            public final List<String> categories = CATEGORIES;
            public final List<String> gv;
            public final List<String> tags = new ArrayList<>();
            public final List<LicenseOption> licenses = new ArrayList<>();
            public final List<String> deps;
            public final List<String> authors;

            public Options(List<String> gv, List<String> tagsFreq, List<String> licIds,
                           List<String> depsFreq, List<String> authors) {
                this.gv = gv;

                // Featured tags first (in FEATURED order), then the other
                // tags by frequency.
                List<String> freq = byFrequency(tagsFreq);
                // Featured tags keep their fixed order and show up only when the data has them.
                for (CatalogFacets.Featured f : CatalogFacets.FEATURED)
                    if (freq.contains(f.id)) this.tags.add(f.id);
                // Non-featured tags follow, most frequent first.
                for (String k : freq)
                    if (CatalogFacets.featured(k) == null) this.tags.add(k);

                // License families in family order, each family's ids by
                // frequency; a family absent from the data is dropped.
                for (String family : CatalogFacets.FAMILIES) {
                    List<String> ids = new ArrayList<>();
                    boolean present = false;
                    for (String id : licIds) {
                        // Only ids of this family are considered; a blank id still marks its
                        // family present but is not listed.
                        if (!CatalogFacets.licenseFamily(id).equals(family)) continue;
                        present = true;
                        if (!id.isEmpty()) ids.add(id);
                    }
                    // A family absent from the data is left out, so the picker never offers an
                    // empty family.
                    if (present) this.licenses.add(new LicenseOption(family, byFrequency(ids)));
                }

                this.deps = byFrequency(depsFreq);
                this.authors = byFrequency(authors);
            }
        }

        /**
         * The whole-query result: the {@link #matched} packages after
         * searching and filtering (sorted by the query's {@link Query#sort}),
         * the {@link #options} the filter pickers offer, and for each option
         * the number of text matches when that option is selected.
         */
        public static final class Result {
            public final List<CatalogModels.Pkg> matched;
            public final Options options;
            /**
             * Each map holds, per offered or selected option, how many text matches pass the
             * filters when that option stands in for its facet's selection.
             */
            public final Map<String, Integer> categoryCounts = new HashMap<>();
            public final Map<String, Integer> gvCounts = new HashMap<>();
            public final Map<String, Integer> tagCounts = new HashMap<>();
            public final Map<String, Integer> licenseCounts = new HashMap<>();
            public final Map<String, Integer> depCounts = new HashMap<>();
            public final Map<String, Integer> authorCounts = new HashMap<>();

            public Result(List<CatalogModels.Pkg> matched, Options options) {
                this.matched = Collections.unmodifiableList(matched);
                this.options = options;
            }
        }

        private Search() {}

        public static boolean hidden(CatalogModels.Pkg p) {
            String name = PackageService.key(p.name), id = PackageService.key(p.identifier);
            // The last-segment check hides a package under any host and owner; a name or
            // identifier with no slash is checked whole.
            return HIDDEN.contains(name) || HIDDEN.contains(id) || HIDDEN.contains(id.substring(id.lastIndexOf('/') + 1));
        }

        /** The searched fields, in the order of {@link #WEIGHTS}: name, identifier path and author, tags, description. */
        private static String[] fields(CatalogModels.Pkg p) {
            Set<String> keys = new LinkedHashSet<>();
            for (CatalogFacets.Featured group : CatalogFacets.featuredTagsOf(p.tags))
                keys.addAll(Arrays.asList(group.labels));
            keys.addAll(CatalogFacets.visibleTags(p.tags));
            String id = p.identifier;
            // Example: identifier github.com/o/n with author o gives the second field as "o n o";
            // an identifier without a slash adds only the author.
            return new String[]{PackageService.key(p.name),
                    PackageService.key((id.contains("/") ? id.substring(id.indexOf('/') + 1).replace('/', ' ') : "")
                            + " " + p.author),
                    PackageService.key(String.join(" ", keys)), PackageService.key(p.description)};
        }

        /**
         * Ranked full-text search: the query is split into words on whitespace
         * and commas, and every word must match somewhere. The name weighs 3,
         * the identifier/author and the tags 2, and the description 1; an
         * exact name hit adds a bonus. {@code null} for an empty query.
         */
        public static Map<String, Integer> scores(List<CatalogModels.Pkg> source, String text) {
            String query = PackageService.key(text);
            if (query.isEmpty()) return null;
            // Whitespace, the ASCII comma and the CJK commas are token separators.
            Set<String> words = new LinkedHashSet<>(Arrays.asList(query.split("[\\p{IsWhite_Space},，、]+")));
            words.remove("");
            HashMap<String, Integer> scores = new HashMap<>();
            for (CatalogModels.Pkg p : source) {
                String[] fields = fields(p);
                int total = 0;
                boolean all = true;
                for (String w : words) {
                    int q = 0;
                    // A word's score adds quality times weight over all fields: a whole-word hit
                    // in the name alone scores 3 × 3 = 9.
                    for (int i = 0; i < fields.length; i++) q += matchQuality(fields[i], w) * WEIGHTS[i];
                    // A word found nowhere drops the package, so every word must match somewhere.
                    if (q == 0) {
                        all = false;
                        break;
                    }
                    total += q;
                }
                // A name equal to the whole query adds 100, which puts exact-name hits above any
                // total from word matches.
                if (all) scores.put(p.identifier, total + (fields[0].equals(query) ? 100 : 0));
            }
            return scores;
        }

        /**
         * Quality of {@code word} as a substring of {@code text}:
         * {@code 3} on a whole-word match, {@code 2} on a word-start, {@code 1} on a mid-word
         * substring, {@code 0} absent. The best occurrence wins.
         */
        public static int matchQuality(String text, String word) {
            int best = 0;
            // Each occurrence is checked and the loop stops early once a whole-word match (3) is
            // found.
            for (int i = text.indexOf(word); i >= 0 && best < 3; i = text.indexOf(word, i + 1)) {
                boolean start = i == 0 || !wordChar(text.charAt(i - 1));
                boolean end = i + word.length() >= text.length() || !wordChar(text.charAt(i + word.length()));
                // Example with word chat: "chat tools" gives 3, "chatter" gives 2 and "webchat"
                // gives 1.
                best = Math.max(best, start ? (end ? 3 : 2) : 1);
            }
            return best;
        }

        private static boolean wordChar(char c) {
            // Anything that is not a letter or digit, such as space, hyphen or underscore, counts
            // as a word boundary.
            return Character.isLetterOrDigit(c);
        }

        /** Full query evaluation shared by the match list and its counts. */
        public static Result run(List<CatalogModels.Pkg> source, Query query) {
            ArrayList<CatalogModels.Pkg> visible = new ArrayList<>();
            // A null source is treated as empty.
            for (CatalogModels.Pkg pkg : source == null ? Collections.<CatalogModels.Pkg>emptyList() : source) {
                if (!hidden(pkg)) visible.add(pkg);
            }
            // Null scores means no text query, and then every visible package passes the text
            // step.
            Map<String, Integer> scores = scores(visible, query.text);
            ArrayList<CatalogModels.Pkg> searched = new ArrayList<>();
            for (CatalogModels.Pkg pkg : visible) {
                if (scores == null || scores.containsKey(pkg.identifier)) searched.add(pkg);
            }
            ArrayList<CatalogModels.Pkg> selected = new ArrayList<>();
            for (CatalogModels.Pkg pkg : searched) {
                if (matchesFilters(pkg, query)) selected.add(pkg);
            }
            // An unknown sort falls back to relevance.
            sortPackages(selected, SORTS.contains(query.sort) ? query.sort : SORT_RELEVANCE, scores);
            // Options come from all visible packages, not only the text matches, so the pickers
            // stay stable while typing.
            Result result = new Result(selected, options(visible));
            // Counts are taken over the text matches, with this facet's selection replaced by one
            // option and every other filter kept.
            for (String category : withExtra(result.options.categories, query.categories)) {
                Query narrowed = query.copy();
                narrowed.categories = Collections.singletonList(category);
                result.categoryCounts.put(category, count(searched, narrowed));
            }
            for (String version : withExtra(result.options.gv, query.gv)) {
                Query narrowed = query.copy();
                narrowed.gv = Collections.singletonList(version);
                result.gvCounts.put(version, count(searched, narrowed));
            }
            List<String> selectedTags = new ArrayList<>(query.tags.inc);
            selectedTags.addAll(query.tags.exc);
            for (String tag : withExtra(result.options.tags, selectedTags)) {
                List<String> includes = new ArrayList<>(query.tags.inc);
                // For tag counts the tag is moved into the includes and out of the excludes, so an
                // excluded tag shows how many would match with it included.
                if (!includes.contains(tag)) includes.add(tag);
                List<String> excludes = new ArrayList<>(query.tags.exc);
                excludes.remove(tag);
                Query narrowed = query.copy();
                narrowed.tags = new Facet(includes, excludes);
                result.tagCounts.put(tag, count(searched, narrowed));
            }
            // The license counts cover every family name as well as each individual id offered.
            ArrayList<String> licenseTerms = new ArrayList<>(CatalogFacets.FAMILIES);
            for (LicenseOption option : result.options.licenses) licenseTerms.addAll(option.ids);
            for (String license : withExtra(licenseTerms, query.licenses)) {
                Query narrowed = query.copy();
                narrowed.licenses = Collections.singletonList(license);
                result.licenseCounts.put(license, count(searched, narrowed));
            }
            for (String dependency : withExtra(result.options.deps, query.deps)) {
                Query narrowed = query.copy();
                // Dependency filters combine with AND, so the option is added to the current
                // selection instead of replacing it.
                if (!anyEqualIgnoreCase(narrowed.deps, dependency)) narrowed.deps.add(dependency);
                result.depCounts.put(dependency, count(searched, narrowed));
            }
            for (String author : withExtra(result.options.authors, query.authors)) {
                Query narrowed = query.copy();
                narrowed.authors = Collections.singletonList(author);
                result.authorCounts.put(author, count(searched, narrowed));
            }
            return result;
        }

        /** The values, followed by the selected ones that are not among them. */
        private static List<String> withExtra(List<String> values, List<String> selected) {
            List<String> result = new ArrayList<>(values);
            for (String value : selected) {
                // Selected values that are not offered, such as a tag no package carries, are
                // appended so they still get a count, which may be 0.
                if (!anyEqualIgnoreCase(values, value)) result.add(value);
            }
            return result;
        }

        private static int count(List<CatalogModels.Pkg> source, Query query) {
            int count = 0;
            for (CatalogModels.Pkg pkg : source) {
                if (matchesFilters(pkg, query)) count++;
            }
            return count;
        }

        public static boolean matchesFilters(CatalogModels.Pkg pkg, Query query) {
            // Category names are compared exactly; an empty list means no filter.
            if (!query.categories.isEmpty() && !query.categories.contains(category(pkg))) return false;
            if (!query.gv.isEmpty() && !pkg.matchesGames(query.gv)) return false;
            List<String> keys = CatalogFacets.tagKeys(pkg.tags);
            // Tag keys are compared exactly: every included key must be present and no excluded
            // key may be.
            if (!keys.containsAll(query.tags.inc) || !Collections.disjoint(keys, query.tags.exc)) return false;
            // A license selection matches either the package's family exactly or its license id
            // case-insensitively.
            if (!query.licenses.isEmpty() && !query.licenses.contains(pkg.licenseFamily)
                    && !anyEqualIgnoreCase(query.licenses, pkg.license)) return false;
            for (String dependency : query.deps) {
                // Every selected dependency must be among the package's dependency names, compared
                // case-insensitively.
                if (!anyEqualIgnoreCase(pkg.deps.keySet(), dependency)) return false;
            }
            if (!query.authors.isEmpty() && !anyEqualIgnoreCase(query.authors, pkg.author)) return false;
            // The loader filter applies only with a non-empty db and a non-blank version; a
            // package without loader ranges is then excluded.
            if (query.db != null && !query.db.isEmpty() && !PackageService.trim(query.loaderVersion).isEmpty()) {
                return !pkg.llRanges.isEmpty() && CatalogModels.Versions.compatible(
                        normalizeLoaderFilter(query.loaderVersion), pkg.llRanges);
            }
            return true;
        }

        public static String normalizeLoaderFilter(String value) {
            String normalized = CatalogModels.Versions.normalizeSemverInput(value);
            Matcher full = LL_FILTER.matcher(normalized);
            // When no x.y.z run is found, the normalized input is used unchanged.
            return full.find() ? full.group(1) : normalized;
        }

        private static boolean anyEqualIgnoreCase(Collection<String> values, String selected) {
            for (String value : values) if (value.equalsIgnoreCase(selected)) return true;
            return false;
        }

        public static void sortPackages(List<CatalogModels.Pkg> matched, String sort, Map<String, Integer> scores) {
            // Percentile in ascending order, the direction comparingDouble gives.
            Comparator<CatalogModels.Pkg> order = Comparator.comparingDouble(Search::percentileOf);
            Comparator<CatalogModels.Pkg> recent = Search::compareUpdatedDescending;
            // Each sort has its own tie-breaker; ties left after that are ordered by the
            // case-folded identifier, so results come out in a fixed order.
            Comparator<CatalogModels.Pkg> byUser = SORT_POPULARITY.equals(sort)
                    ? order.thenComparing(recent)
                    : SORT_UPDATED.equals(sort) ? recent.thenComparing(order)
                    : SORT_NEWEST.equals(sort) ? Comparator.comparingLong(Search::createdOrderKey).thenComparing(order)
                    : null;
            if (byUser == null) {
                // Relevance sorts by descending score; with no text query every key is 0 and the
                // stable sort keeps source order.
                matched.sort(Comparator.comparingInt(pkg -> compareByScore(scores, pkg)));
                return;
            }
            matched.sort(byUser.thenComparing(Search::identifierKey));
        }

        private static long createdOrderKey(CatalogModels.Pkg pkg) {
            // Negated so ascending order puts the most recently created first.
            return -pkg.createdMs;
        }

        private static double percentileOf(CatalogModels.Pkg pkg) {
            return pkg.percentile;
        }

        private static String identifierKey(CatalogModels.Pkg pkg) {
            return PackageService.key(pkg.identifier);
        }

        private static int compareUpdatedDescending(CatalogModels.Pkg left, CatalogModels.Pkg right) {
            return Long.compare(right.updatedMs, left.updatedMs);
        }

        private static int compareByScore(Map<String, Integer> scores, CatalogModels.Pkg pkg) {
            // A package without a score counts as 0.
            return scores == null ? 0 : -scores.getOrDefault(pkg.identifier, 0);
        }

        public static int filterCount(Query query) {
            // Counts selected constraints only; text, sort and loader version are not included.
            return query.categories.size() + query.gv.size() + query.tags.inc.size() + query.tags.exc.size()
                    + query.licenses.size() + query.deps.size() + query.authors.size();
        }

        /**
         * Builds the filter pickers' option lists from the packages that are
         * not hidden; game versions are sorted newest first.
         */
        public static Options options(List<CatalogModels.Pkg> source) {
            // A LinkedHashSet collapses repeated game versions before sorting.
            Set<String> gv = new LinkedHashSet<>();
            ArrayList<String> tags = new ArrayList<>(), licenses = new ArrayList<>(),
                    deps = new ArrayList<>(), authors = new ArrayList<>();
            for (CatalogModels.Pkg pkg : source) {
                if (hidden(pkg)) continue;
                // Tags, licenses, dependencies and authors keep duplicates so byFrequency can
                // count them.
                gv.addAll(pkg.gameVersions); tags.addAll(CatalogFacets.tagKeys(pkg.tags));
                licenses.add(pkg.license); deps.addAll(pkg.deps.keySet());
                authors.add(pkg.author);
            }
            ArrayList<String> sortedVersions = new ArrayList<>(gv);
            // Arguments are swapped so compareVersions yields newest first.
            sortedVersions.sort((left, right) -> CatalogModels.Versions.compareVersions(right, left));
            return new Options(sortedVersions, tags, licenses, deps, authors);
        }

        /** The category a package falls in: "mod" or "modpack", from its {@code modpack} flag. */
        public static String category(CatalogModels.Pkg pkg) {
            // Any package whose modpack flag is false falls under mod.
            return pkg.modpack ? CATEGORY_MODPACK : CATEGORY_MOD;
        }

        /** The query with every include/exclude constraint cleared — the {@code text} is kept. */
        public static Query clearFilters(Query query) {
            Query result = query.copy();
            // Sort, loader version and db are kept along with text.
            result.categories = new ArrayList<>(); result.gv = new ArrayList<>(); result.tags = Facet.EMPTY;
            result.licenses = new ArrayList<>(); result.deps = new ArrayList<>(); result.authors = new ArrayList<>();
            return result;
        }

        public static Facet cycleTag(Facet tags, String key) {
            key = CatalogFacets.tagKey(key);
            if (key == null) return tags;
            ArrayList<String> include = new ArrayList<>(tags.inc), exclude = new ArrayList<>(tags.exc);
            // Cycles through three states: absent becomes included, included becomes excluded,
            // excluded becomes absent.
            if (include.remove(key)) exclude.add(key);
            else if (!exclude.remove(key)) include.add(key);
            return new Facet(include, exclude);
        }

        public static List<String> toggle(List<String> values, String value) {
            ArrayList<String> result = new ArrayList<>(values);
            // Removes every case-insensitive match; only when none existed is the value appended.
            if (!result.removeIf(item -> item.equalsIgnoreCase(value))) result.add(value);
            return result;
        }

        public static List<String> byFrequency(List<String> values) {
            LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
            for (String value : values) counts.merge(value, 1, Integer::sum);
            ArrayList<String> result = new ArrayList<>(counts.keySet());
            // Higher counts first, ties by TEXT_ORDER: [b, a, b, A] gives [b, a, A], since a and A
            // tie case-insensitively and reverse natural order puts a first.
            result.sort(Comparator.<String>comparingInt(value -> -counts.get(value)).thenComparing(TEXT_ORDER));
            return result;
        }

        /** Parsed updated timestamp or date; absence/malformed values rank last while the value stays visible. */
        public static long updatedTime(String value) {
            String trimmed = PackageService.trim(value);
            if (trimmed.isEmpty()) return 0;
            // A full timestamp with an offset is read first.
            try { return OffsetDateTime.parse(trimmed).toInstant().toEpochMilli(); }
            catch (DateTimeParseException ignored) {}
            // A plain calendar date is read as UTC midnight; any other form counts as 0, which
            // puts it last in the updated sort.
            try { return LocalDate.parse(trimmed).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(); }
            catch (DateTimeParseException ignored) { return 0; }
        }
    }
}
