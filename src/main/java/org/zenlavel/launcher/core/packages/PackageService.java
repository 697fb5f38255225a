/*
 * Runs package installs, updates, removals, adoption and journal recovery for game instance
 * workspaces, and returns frontend error codes instead of throwing. A public operation first
 * resolves and validates the workspace with resolveState, then runs its engine work through
 * locked(), which holds a wake lock, the workspace's fair semaphore and the shared cache read lock
 * in that order. cacheClean takes the cache write lock, so it waits for every running operation
 * and blocks new ones. The mirror and GitHub proxy policy decides which proxy prefix each new
 * PackageEngine receives. Launch code uses lockWorkspace, lockWorkspaceForLaunch, tryLock or
 * waitWorkspace to hold a workspace through a closeable Held handle.
 */
package org.zenlavel.launcher.core.packages;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.curseforge.CurseForgeClient;
import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.core.packages.engine.Config;
import org.zenlavel.launcher.core.packages.engine.Listener;
import org.zenlavel.launcher.core.packages.engine.PackageEngine;
import org.zenlavel.launcher.core.packages.engine.PackageException;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.settings.FeatureSettings;
import org.zenlavel.launcher.util.LauncherStorage;

/**
 * Package operations on game instances. Every package is addressed by
 * `github.com/{owner}/{repository}`, optionally with a `#variant` suffix.
 * Operations on one workspace are serialized through a per-workspace
 * semaphore; cache cleaning excludes all running operations.
 */
public final class PackageService {

    /**
     * Codes handed to the frontend as plain strings; the public operations below return one of
     * these on failure and an empty string on success.
     */
    public static final String ERR_TARGET_NOT_FOUND = "ERR_TARGET_NOT_FOUND";
    public static final String ERR_PACKAGE_NOT_FOUND = "ERR_PACKAGE_NOT_FOUND";
    public static final String ERR_PACKAGE_QUERY_FAILED = "ERR_PACKAGE_QUERY_FAILED";
    public static final String ERR_PACKAGE_INSTALL_FAILED = "ERR_PACKAGE_INSTALL_FAILED";
    public static final String ERR_PACKAGE_UNINSTALL_FAILED = "ERR_PACKAGE_UNINSTALL_FAILED";
    public static final String ERR_PACKAGE_VERSION_REQUIRED = "ERR_PACKAGE_VERSION_REQUIRED";
    public static final String ERR_PACKAGE_INVALID_IDENTIFIER = "ERR_PACKAGE_INVALID_IDENTIFIER";
    public static final String ERR_LL_NOT_SUPPORTED = "ERR_LL_NOT_SUPPORTED";
    public static final String ERR_LL_VERSION_UNSUPPORTED = "ERR_LL_VERSION_UNSUPPORTED";
    public static final String ERR_PACKAGE_REQUIRED_BY_DEPENDENTS = "ERR_PACKAGE_REQUIRED_BY_DEPENDENTS";
    public static final String ERR_LL_MANAGED_IN_VERSION_SETTINGS = "ERR_LL_MANAGED_IN_VERSION_SETTINGS";
    public static final String ERR_PACKAGE_DEMOTED_TO_DEPENDENCY = "ERR_PACKAGE_DEMOTED_TO_DEPENDENCY";
    public static final String ERR_ALREADY_LATEST = "ERR_ALREADY_LATEST";
    public static final String ERR_NO_UPDATE_SOURCE = "ERR_NO_UPDATE_SOURCE";
    public static final String ERR_FETCH_LL_DB = "ERR_FETCH_LL_DB";
    public static final String ERR_INVALID_VERSION_FORMAT = "ERR_INVALID_VERSION_FORMAT";
    public static final String ERR_MOD_DELETE_FAILED = "ERR_MOD_DELETE_FAILED";
    public static final String ERR_PKG_INDEX_UNAVAILABLE = "ERR_PKG_INDEX_UNAVAILABLE";
    public static final String ERR_PKG_INDEX_TIMEOUT = "ERR_PKG_INDEX_TIMEOUT";
    public static final String ERR_PKG_WORKSPACE_BUSY = "ERR_PKG_WORKSPACE_BUSY";
    public static final String ERR_PKG_WORKSPACE_INVALID = "ERR_PKG_WORKSPACE_INVALID";
    public static final String ERR_PKG_WORKSPACE_ENV_MISMATCH = "ERR_PKG_WORKSPACE_ENV_MISMATCH";
    public static final String ERR_PKG_NO_ANDROID_BUILD = "ERR_PKG_NO_ANDROID_BUILD";
    public static final String ERR_PKG_HOOK_FAILED = "ERR_PKG_HOOK_FAILED";
    public static final String ERR_PKG_TASK_CANCELLED = "ERR_PKG_TASK_CANCELLED";
    public static final String ERR_PKG_INVALID_GITHUB_PROXY = "ERR_PKG_INVALID_GITHUB_PROXY";
    public static final String ERR_PKG_LOCAL_SOURCE_FAILED = "ERR_PKG_LOCAL_SOURCE_FAILED";
    public static final String ERR_PKG_INSTALL_FAILED = "ERR_PKG_INSTALL_FAILED";
    public static final String ERR_PKG_CACHE_CLEAN_FAILED = "ERR_PKG_CACHE_CLEAN_FAILED";
    public static final String ERR_WRITE_FILE = "ERR_WRITE_FILE";
    public static final String ERR_ACCESS_VERSIONS_DIR = "ERR_ACCESS_VERSIONS_DIR";
    public static final String CLIENT_VARIANT = "client";

    private static final String TAG = "packages";
    /**
     * Proxy hosts that expect a full GitHub URL after their own origin; completeGithubProxy
     * appends GITHUB_ORIGIN when only such a host is stored, and subdomains of these hosts also
     * match.
     */
    private static final String[] FULL_URL_PROXY_HOSTS = {"gh-proxy.org", "ghproxy.vip", "gh.bibk.top"};
    private static final String GITHUB_ORIGIN = "https://github.com";
    /**
     * Used as the proxy whenever the mirror policy is on and no proxy is configured; see engine
     * and effectiveGithubProxy.
     */
    public static final String DEFAULT_GITHUB_PROXY =
            "https://gh-proxy.org/" + GITHUB_ORIGIN;
    public static final String LEVILAMINA_PACKAGE_ID =
            "github.com/LiteLDev/LeviLamina";
    public static final long TASK_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(15);
    /** Size limit of the package HTTP cache. */
    private static final long HTTP_CACHE_BYTES = 50L * 1024 * 1024;
    /**
     * Threads come from daemon(), so they are named package-task-1, package-task-2 and so on and
     * do not keep the process alive on their own.
     */
    public static final ExecutorService EXECUTOR =
            Executors.newCachedThreadPool(daemon("package-task"));

    /**
     * Exactly one slash with a non-empty owner and repository made of letters, digits, dot,
     * underscore and hyphen; "owner/repo" matches, while "owner/repo/x" and "owner" do not.
     */
    private static final Pattern REPO =
            Pattern.compile("^[A-Za-z0-9._-]+/[A-Za-z0-9._-]+$");
    /**
     * Compared against the time zone id after trimming and lower-casing, so "Asia/Shanghai" and
     * "PRC" both match.
     */
    private static final List<String> MAINLAND_CHINA_TIME_ZONES = Arrays.asList(
            "asia/shanghai", "asia/chongqing", "asia/chungking", "asia/harbin",
            "asia/urumqi", "prc");

    /**
     * Volatile so that get() sees an instance published by init or set without taking the class
     * lock.
     */
    private static volatile PackageService instance;

    /** One fair semaphore per canonical workspace path. */
    private final Map<String, Semaphore> locks = new ConcurrentHashMap<>();
    /** Package operations hold the read lock; cache cleaning takes the write lock. */
    private final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock(true);

    private final Context context;
    private final FeatureSettings settings;
    private final File filesDir;
    private final File configDir;
    private final File cacheDir;
    private final File httpCacheDir;
    /**
     * Both clients are built lazily by double-checked locking on this; volatile ensures a fully
     * built client is seen by other threads.
     */
    private volatile OkHttpClient http;
    private volatile OkHttpClient cachedHttp;

    /** Creates the process-wide service once. */
    public static synchronized void init(Context context) {
        // Only the first call creates the service; later calls with another context are ignored,
        // and the application context is stored so the singleton does not hold the caller's
        // context.
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new PackageService(
                    app,
                    FeatureSettings.getInstance(),
                    app.getFilesDir(),
                    app.getCacheDir()
            );
        }
    }

    /** The service initialized by {@link #init(Context)}. */
    public static PackageService get() {
        // Read once into a local so the null check and the return see the same instance even if
        // set() runs concurrently.
        PackageService current = instance;
        if (current == null) {
            throw new IllegalStateException("PackageService.init has not run");
        }
        return current;
    }

    /** Replaces the process-wide service. */
    public static void set(PackageService service) {
        // Replaces unconditionally, including an instance created by init.
        instance = service;
    }

    /**
     * Only directory paths are derived here; nothing is created on disk. Config lives under
     * filesDir/packages/config, the package cache under cacheDir/packages and the HTTP cache under
     * cacheDir/packages-http.
     */
    public PackageService(Context context,
            FeatureSettings settings,
            File filesDir,
            File cacheDir) {
        this.context = context;
        this.settings = settings;
        this.filesDir = filesDir;
        configDir = new File(filesDir, "packages/config");
        this.cacheDir = new File(cacheDir, "packages");
        httpCacheDir = new File(cacheDir, "packages-http");
    }

    /**
     * Inverts the user setting, so the engine skips package scripts unless running them is
     * enabled.
     */
    private boolean ignoreScripts() {
        return !settings.isPkgRunScripts();
    }

    /**
     * Looks up the game version from the workspace directory itself; recoverHeld uses this form
     * when no version was passed in.
     */
    public PackageEngine engine(File workspaceDir) {
        return engine(workspaceDir, InstanceContent.versionAt(context, workspaceDir));
    }

    private PackageEngine engine(File workspaceDir, GameVersion version) {
        // Called for its side effect: a bare stored proxy host is completed and saved in config
        // before the Config is handed to the new engine.
        configuredGithubProxy();
        // A null version or version code gives a null code; otherwise surrounding whitespace is
        // removed, so " 1.21 " becomes "1.21".
        String versionCode = version == null || version.versionCode == null
                ? null
                : version.versionCode.trim();
        // Each call builds a fresh engine; the default proxy is passed only when the mirror policy
        // is on, and a null is passed otherwise.
        return new PackageEngine(
                workspaceDir,
                config(),
                http(),
                rid(),
                mirrorEnabled() ? DEFAULT_GITHUB_PROXY : null,
                InstanceContent.layout(context, workspaceDir, version),
                versionCode)
                .curseForge(CurseForgeClient.packageReader());
    }

    /** Root of the package data. */
    public File dataDir() {
        return new File(filesDir, "packages");
    }

    /**
     * A new Config object on every call, always over the same two directories, so instances are
     * interchangeable.
     */
    public Config config() {
        return new Config(configDir, cacheDir);
    }

    /**
     * The fast path reads the volatile field once; the synchronized block rechecks it so two
     * racing threads never build two clients.
     */
    public OkHttpClient http() {
        OkHttpClient current = http;
        if (current != null) return current;
        synchronized (this) {
            if (http != null) return http;
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The builder receives 15 and 30 seconds; these are the only settings applied before
            // the client is built.
            builder.connectTimeout(15, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            http = builder.build();
            return http;
        }
    }

    /** HTTP client whose responses are cached in the package HTTP cache directory. */
    public OkHttpClient cachedHttp() {
        // Derived from http(), so calling this first also creates the base client; the only
        // setting added to the derived builder is its cache, over httpCacheDir.
        OkHttpClient current = cachedHttp;
        if (current != null) return current;
        synchronized (this) {
            if (cachedHttp != null) return cachedHttp;
            OkHttpClient.Builder builder = http().newBuilder();
            builder.cache(new Cache(httpCacheDir, HTTP_CACHE_BYTES));
            cachedHttp = builder.build();
            return cachedHttp;
        }
    }

    /** Device platform from the primary ABI. */
    public static String rid() {
        // SUPPORTED_ABIS lists the preferred ABI first, so only that entry decides the platform;
        // an empty or missing list falls back to android-arm64.
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null && abis.length != 0) {
            String abi = abis[0];
            if (abi != null) {
                return PackageEngine.platformForAbi(abi);
            }
        }
        return "android-arm64";
    }

    // ── mirror policy ──────────────────────────────────────────────────────

    public static boolean mirrorEnabled() {
        // Both the display and the format locale are checked, so either one naming mainland China
        // is enough in AUTO mode.
        return mirrorEnabled(
                mirrorMode(),
                Arrays.asList(
                        Locale.getDefault(Locale.Category.DISPLAY),
                        Locale.getDefault(Locale.Category.FORMAT)),
                TimeZone.getDefault().getID());
    }

    public static boolean mirrorEnabled(
            MirrorMode mode,
            Locale locale,
            String timeZone) {
        return mirrorEnabled(mode, Collections.singletonList(locale), timeZone);
    }

    /** AUTO enables the mirror for a mainland China time zone or locale. */
    public static boolean mirrorEnabled(
            MirrorMode mode,
            List<Locale> locales,
            String timeZone) {
        // ON and OFF decide directly; only AUTO looks at region, e.g. AUTO with time zone
        // "Asia/Urumqi" returns true regardless of locale.
        if (mode != MirrorMode.AUTO) return mode == MirrorMode.ON;
        return inMainlandChina(locales, timeZone);
    }

    /** Mirror mode stored in the feature settings. */
    public static MirrorMode mirrorMode() {
        // Requires init to have run, since get() throws otherwise; an unset or unknown stored
        // value reads back as AUTO.
        return MirrorMode.of(get().settings.getPkgMirrorMode());
    }

    /**
     * AUTO and null clear the stored value and other modes are stored as "on" or "off";
     * MirrorMode.of turns a cleared value back into AUTO, so the round trip is lossless.
     */
    public static void setMirrorMode(MirrorMode mode) {
        get().settings.setPkgMirrorMode(
                mode == null || mode == MirrorMode.AUTO
                        ? null
                        : mode.name().toLowerCase(Locale.ROOT));
    }

    /** True for a mainland China time zone or any locale that names mainland China. */
    public static boolean inMainlandChina(List<Locale> locales, String timeZone) {
        // The time zone alone is enough; a null time zone or null locale list simply skips that
        // check.
        if (timeZone != null && MAINLAND_CHINA_TIME_ZONES.contains(
                timeZone.trim().toLowerCase(Locale.ROOT))) {
            return true;
        }
        if (locales == null) return false;
        for (Locale locale : locales) {
            if (locale != null && localeSaysMainlandChina(locale.toLanguageTag()))
                return true;
        }
        return false;
    }

    /** A bare "zh" or any later subtag "CN" counts as mainland China. */
    public static boolean localeSaysMainlandChina(String languageTag) {
        if (languageTag == null) return false;
        // Anything after the first '.' or '@' is dropped first, so the POSIX form "zh_CN.UTF-8" is
        // read as "zh_CN".
        String normalized = languageTag.trim().split("[.@]", 2)[0];
        // Hyphens and underscores both split subtags: "zh" alone is true, "zh-Hans-CN" is true
        // through its last subtag, "en-CN" is also true, while "zh-TW" and "zh-Hant" are false.
        String[] parts = normalized.split("[-_]", -1);
        if (parts.length == 1) return parts[0].equalsIgnoreCase("zh");
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].equalsIgnoreCase("CN")) return true;
        }
        return false;
    }

    /**
     * A configured proxy wins; without one the default proxy is used only when the mirror policy
     * is on, and null means direct access.
     */
    public String effectiveGithubProxy() {
        String proxy = configuredGithubProxy();
        return proxy != null ? proxy : (mirrorEnabled() ? DEFAULT_GITHUB_PROXY : null);
    }

    /** Returns the canonical proxy prefix and repairs a persisted bare endpoint once. */
    public String configuredGithubProxy() {
        // A stored value that completeGithubProxy leaves unchanged is never rewritten, so the
        // repair is written at most once.
        Config config = config();
        String stored = config.githubProxy();
        String normalized = completeGithubProxy(stored);
        if (stored != null && !stored.equals(normalized)) {
            try {
                // A failed save is only logged; the completed value is still returned and the
                // repair is retried on the next call.
                config.setGithubProxy(normalized);
            } catch (PackageException e) {
                warn("packages: cannot save the completed GitHub proxy "
                        + normalized, e);
            }
        }
        return normalized;
    }

    /**
     * Appends the GitHub origin to a bare known proxy host; anything else is
     * returned unchanged.
     */
    public static String completeGithubProxy(String proxy) {
        // Unparsable text is returned as is, so only well-formed URIs can be completed.
        if (proxy == null) return null;
        final URI uri;
        try {
            uri = new URI(proxy);
        } catch (URISyntaxException e) {
            return proxy;
        }
        String host = uri.getHost();
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        // Only a bare origin is completed: any path beyond slashes, any query or any fragment
        // keeps the value unchanged, so an already completed prefix is never extended twice.
        if (host == null || !path.replace("/", "").isEmpty()
                || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            return proxy;
        }
        host = host.toLowerCase(Locale.ROOT);
        for (String proxyHost : FULL_URL_PROXY_HOSTS) {
            if (host.equals(proxyHost) || host.endsWith("." + proxyHost)) {
                return proxy.replaceAll("/+$", "") + "/" + GITHUB_ORIGIN;
            }
        }
        return proxy;
    }

    // ── target resolution ──────────────────────────────────────────────────

    public CatalogModels.InstallState installState(
            GameVersion version,
            String identifier) {
        // Delegates to the batch form with one identifier, which always yields exactly one entry.
        return installStates(
                version,
                Collections.singletonList(identifier)).get(0);
    }

    /** One workspace snapshot decides the state of every identifier. */
    public List<CatalogModels.InstallState> installStates(
            GameVersion version,
            List<String> identifiers) {
        ArrayList<CatalogModels.InstallState> out = new ArrayList<>();
        // Stays empty unless resolveState fails; then every valid identifier reports that same
        // target code.
        String targetError = "";
        PackageEngine.State state = null;
        // The workspace is resolved once, so all identifiers are judged against one consistent
        // snapshot instead of reading state per identifier.
        try {
            state = resolveState(version).state;
        } catch (Failure e) {
            targetError = e.code;
        }
        for (String identifier : identifiers) {
            Request request = Request.parse(identifier);
            PackageEngine.Installed installed =
                    request == null || state == null
                            ? null
                            : find(state, request.packageId);
            // Precedence: an unparsable identifier reports invalid-identifier even when the target
            // failed, then the target error, then not-installed, then the installed state with its
            // explicit flag and version.
            out.add(request == null
                    ? CatalogModels.InstallState.failed(
                            ERR_PACKAGE_INVALID_IDENTIFIER)
                    : !targetError.isEmpty()
                    ? CatalogModels.InstallState.failed(targetError)
                    : installed == null
                            ? CatalogModels.InstallState.NOT_INSTALLED
                    : CatalogModels.InstallState.installed(
                            installed.explicit,
                            installed.version));
        }
        return out;
    }

    public File workspaceDir(GameVersion version) {
        // An instance with its own directory uses that path made absolute; otherwise the workspace
        // lives under the launcher's game root, named by the sanitized storage profile id.
        File versionDir = version.versionDir;
        if (versionDir != null) {
            return versionDir.getAbsoluteFile();
        }
        return new File(LauncherStorage.getMinecraftRoot(context),
                LauncherStorage.sanitizeProfileId(version.getStorageProfileId()));
    }

    public Resolved resolveState(GameVersion version) throws Failure {
        // May create the workspace directory; see requireWorkspace.
        File workspace = requireWorkspace(version);
        final PackageEngine.State state;
        try {
            // A bare engine without config, HTTP client or proxy is enough here, since only the
            // recorded state is read.
            state = new PackageEngine(
                    workspace, null, null, rid(), null).state();
        } catch (PackageException e) {
            // Engine failure kinds map through codeOf; anything unmapped reports the workspace as
            // invalid.
            throw new Failure(codeOf(e, ERR_PKG_WORKSPACE_INVALID),
                    message(e), e);
        }
        // The workspace must have been set up for the client side on this device's platform; e.g.
        // a workspace recorded as server/android-arm64 fails with ENV_MISMATCH and a message
        // naming both environments.
        if (!CLIENT_VARIANT.equals(state.side) || !rid().equals(state.platform)) {
            throw new Failure(ERR_PKG_WORKSPACE_ENV_MISMATCH,
                    "the workspace records " + state.side + "/"
                            + state.platform + ", this device is "
                            + CLIENT_VARIANT + "/" + rid(),
                    null);
        }
        return new Resolved(workspace, state);
    }

    /** A validated workspace and its package state. */
    public static final class Resolved {
        /**
         * Package-private fields, read by the operations in this class after resolveState has
         * validated them.
         */
        final File dir;
        final PackageEngine.State state;

        public Resolved(File dir, PackageEngine.State state) {
            this.dir = dir;
            this.state = state;
        }
    }

    /** Workspace directory of a validated instance. */
    public File resolve(GameVersion version) throws Failure {
        // Runs the full validation in resolveState and discards the state, so callers get only an
        // environment-checked directory.
        return resolveState(version).dir;
    }

    public File requireWorkspace(GameVersion version) throws Failure {
        if (version == null) {
            throw new Failure(ERR_TARGET_NOT_FOUND, "no instance", null);
        }
        final File dir;
        try {
            // Runtime failures while computing the path, such as an inaccessible game root, become
            // ERR_ACCESS_VERSIONS_DIR.
            dir = workspaceDir(version);
        } catch (RuntimeException e) {
            throw new Failure(ERR_ACCESS_VERSIONS_DIR, e.getMessage(), e);
        }
        if (dir.isDirectory()) return dir;
        // A missing workspace is created only for an installed game package.
        if (context == null || !version.isInstalled
                || !isInstalledPackage(version.packageName)
                || (!dir.mkdirs() && !dir.isDirectory())) {
            // The mkdirs result is backed by isDirectory, so a directory created by another thread
            // meanwhile still counts as success.
            throw new Failure(ERR_TARGET_NOT_FOUND, dir.toString(), null);
        }
        return dir;
    }

    private boolean isInstalledPackage(String packageName) {
        // A null or empty name counts as not installed without asking the PackageManager.
        if (packageName == null || packageName.isEmpty()) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ── package operations ─────────────────────────────────────────────────

    public static boolean isLeviLamina(String identifier) {
        // Compares Catalog.Index.lookupKey of the identifier to the lower-cased form of
        // LEVILAMINA_PACKAGE_ID.
        return Catalog.Index.lookupKey(identifier).equals("github.com/liteldev/levilamina");
    }

    /**
     * Carries a frontend code separately from the message, so callers can return code while logs
     * keep the detail.
     */
    public static final class Failure extends Exception {
        public final String code;

        public Failure(String code, String detail, Throwable cause) {
            // A missing detail leaves the message as just the code; otherwise it reads like
            // "ERR_TARGET_NOT_FOUND: no instance".
            super(detail == null || detail.isEmpty()
                    ? code
                    : code + ": " + detail,
                    cause);
            this.code = code;
        }
    }

    /** A cancellation reported as a caller failure. */
    public static Failure cancelled() {
        return new Failure(ERR_PKG_TASK_CANCELLED, "cancelled", null);
    }

    /** Inspects an optional cancellation source before starting nested work. */
    public static void check(Cancel cancellation) throws Failure {
        // A null source means the work cannot be cancelled, so nothing is thrown.
        if (cancellation != null && cancellation.isCancelled())
            throw cancelled();
    }

    /** Frontend error code for a failure; empty for none. */
    public static String code(Throwable failure) {
        // A Failure keeps its own code, a PackageException is mapped by codeOf with an
        // install-failure fallback, null gives an empty code and any other throwable counts as an
        // install failure.
        if (failure instanceof Failure) return ((Failure) failure).code;
        if (failure instanceof PackageException) {
            return codeOf((PackageException) failure, ERR_PKG_INSTALL_FAILED);
        }
        if (failure == null) return "";
        return ERR_PKG_INSTALL_FAILED;
    }

    /** A cancellation with its own timeout that is also cancelled with the parent. */
    public static Cancel child(Cancel parent, long timeoutMs) {
        // The child times out on its own, and a registered callback cancels it when the parent is
        // cancelled; a null parent leaves only the timeout.
        Cancel child = new Cancel().withTimeout(timeoutMs);
        if (parent != null) parent.onCancel(child::cancel);
        return child;
    }

    /** The failure's message followed by every distinct cause message. */
    public static String message(Throwable failure) {
        if (failure == null) return "";
        String first = failure.getMessage();
        // A throwable without a message contributes its toString instead, so the first line is
        // never empty.
        StringBuilder out = new StringBuilder(
                first != null ? first : failure.toString());
        // Walks the cause chain, stopping at a cause that lists itself as its own cause.
        for (Throwable cause = failure.getCause();
             cause != null && cause.getCause() != cause;
             cause = cause.getCause()) {
            String detail = cause.getMessage();
            // A detail already contained in the text is skipped, e.g. a Failure "ERR_X: disk full"
            // with a cause "disk full" stays one line.
            if (detail != null && !detail.isEmpty() && out.indexOf(detail) < 0) {
                out.append("\n  caused by: ").append(detail);
            }
        }
        return LegacyVariants.displayText(out.toString());
    }

    public static void info(String message) {
        try {
            // Log calls can throw a RuntimeException where the Android logging runtime is
            // unavailable, such as plain JVM tests; the message then goes to standard error
            // instead.
            Log.i(TAG, message);
        } catch (RuntimeException e) {
            System.err.println("I/" + TAG + ": " + message);
        }
    }

    public static void warn(String message) {
        warn(message, null);
    }

    public static void warn(String message, Throwable failure) {
        try {
            Log.w(TAG, message, failure);
        } catch (RuntimeException e) {
            System.err.println("W/" + TAG + ": " + message
                    + (failure == null ? "" : ": " + failure));
        }
    }

    /**
     * A parsed github.com/{owner}/{repository} identifier with an optional
     * `#variant` suffix; an `@release` part is dropped.
     */
    public static final class Request {
        /**
         * identifier is the frontend form ("owner/repo" or "owner/repo#variant"); requestRef is
         * tried first and fallbackRef, when non-empty, second.
         */
        public final String identifier;
        public final String packageId;
        public final String variant;
        public final String requestRef;
        public final String fallbackRef;

        public Request(
                String identifier,
                String packageId,
                String variant,
                String requestRef,
                String fallbackRef) {
            this.identifier = identifier;
            this.packageId = packageId;
            this.variant = variant;
            this.requestRef = requestRef;
            this.fallbackRef = fallbackRef;
        }

        public static Request parse(String input) {
            // Null input parses like an empty string and yields null.
            String trimmed = input == null ? "" : input.trim();
            String source;
            String modifier;
            int hash = trimmed.indexOf('#');
            // With a '#', the variant is the text after it up to any '@'; without one, only an '@'
            // release suffix is cut from the source. The release is dropped in both cases.
            if (hash >= 0) {
                String value = trimmed.substring(hash + 1).trim();
                source = trimmed.substring(0, hash).trim();
                int release = value.indexOf('@');
                modifier = release >= 0 ? value.substring(0, release).trim() : value;
            } else {
                int release = trimmed.indexOf('@');
                source = release >= 0 ? trimmed.substring(0, release).trim() : trimmed;
                modifier = "";
            }
            source = source.replaceFirst("(?i)^https?://", "")
                    .replaceAll("^/+|/+$", "");
            String[] parts = source.split("/+");
            // A github.com host prefix is dropped; any other three-part source keeps three parts
            // and fails the REPO check below.
            if (parts.length == 3 && parts[0].equalsIgnoreCase("github.com")) {
                parts = new String[]{parts[1], parts[2]};
            }
            String fullName = parts.length == 2 ? parts[0] + "/" + parts[1] : "";
            if (!REPO.matcher(fullName).matches()) return null;
            String packageId = "github.com/" + fullName;
            // A variant other than "client" (any case) yields refs carrying that variant.
            if (!modifier.isEmpty() && !modifier.equalsIgnoreCase(CLIENT_VARIANT)) {
                // When LegacyVariants.base gives null, the LegacyVariants.legacy form is tried
                // first and the variant as written is kept as the fallback.
                if (LegacyVariants.base(modifier) == null) {
                    return new Request(fullName + "#" + modifier, packageId, modifier,
                            packageId + "#" + LegacyVariants.legacy(modifier),
                            packageId + "#" + modifier);
                }
                return new Request(fullName + "#" + modifier, packageId, modifier,
                        packageId + "#" + modifier, "");
            }
            // An empty `#` suffix asks for the bare package only.
            if (hash >= 0 && modifier.isEmpty()) {
                return new Request(fullName, packageId, "", packageId, "");
            }
            // No variant, or an explicit "client", tries the client variant first and falls back
            // to the bare package, e.g. "owner/repo" gives "github.com/owner/repo#client" then
            // "github.com/owner/repo".
            return new Request(fullName, packageId, "",
                    packageId + "#" + CLIENT_VARIANT, packageId);
        }
    }

    /** Installs an arbitrary package source into the instance. */
    public String installSource(
            Cancel cancellation,
            Listener listener,
            GameVersion version,
            String identifier) {
        // The source text is passed to the engine as written after trimming; only emptiness is
        // checked here.
        String request = identifier == null ? "" : identifier.trim();
        if (request.isEmpty()) return ERR_PACKAGE_INVALID_IDENTIFIER;
        try {
            // resolve validates the workspace first, so a missing or mismatched instance returns
            // its Failure code before any lock is taken.
            return installOrUpdate(
                    cancellation,
                    listener,
                    resolve(version),
                    version,
                    request,
                    false,
                    ERR_PACKAGE_INSTALL_FAILED);
        } catch (Failure e) {
            return e.code;
        }
    }

    public String installPackage(
            Cancel cancellation,
            Listener listener,
            GameVersion version,
            String identifier,
            String packageVersion) {
        // Keeps the default order: the request's own ref first, the fallback second.
        return installPackage(
                cancellation,
                listener,
                version,
                identifier,
                packageVersion,
                false);
    }

    public String installPackage(
            Cancel cancellation,
            Listener listener,
            GameVersion version,
            String identifier,
            String packageVersion,
            boolean releaseFallback) {
        Request request = Request.parse(identifier);
        if (request == null) return ERR_PACKAGE_INVALID_IDENTIFIER;
        // A blank release is rejected before the workspace is touched.
        String release = packageVersion == null ? "" : packageVersion.trim();
        if (release.isEmpty()) return ERR_PACKAGE_VERSION_REQUIRED;
        final Resolved resolved;
        try {
            resolved = resolveState(version);
        } catch (Failure e) {
            return e.code;
        }
        File workspace = resolved.dir;
        // Looks the package up by id in the state read by resolveState, so a variant already
        // installed can be detected.
        PackageEngine.Installed current = find(
                resolved.state, request.packageId);

        // An installed package with a matching variant, or a request naming none, is updated in
        // place through its recorded identity, keeping its explicit flag.
        if (current != null && (request.variant.isEmpty()
                || LegacyVariants.same(current.variant, request.variant))) {
            return installOrUpdate(
                    cancellation,
                    listener,
                    workspace,
                    version,
                    current.identity + "@" + release,
                    current.explicit,
                    ERR_PACKAGE_INSTALL_FAILED);
        }

        String initialRef = request.requestRef;
        String retryRef = request.fallbackRef;
        // With releaseFallback the two refs are swapped, so the fallback ref is tried first; e.g.
        // the bare package before its client variant.
        if (releaseFallback && !retryRef.isEmpty()) {
            String current2 = initialRef;
            initialRef = retryRef;
            retryRef = current2;
        }
        // A null missing code asks installOrUpdate to return null when the ref itself is missing,
        // which happens only when a second ref exists.
        String code = installOrUpdate(
                cancellation,
                listener,
                workspace,
                version,
                initialRef + "@" + release,
                false,
                retryRef.isEmpty() ? ERR_PACKAGE_INSTALL_FAILED : null);
        // Null means the first ref had no package or no build for this environment, so the other
        // ref is tried with a definite failure code.
        if (code == null) {
            code = installOrUpdate(
                    cancellation,
                    listener,
                    workspace,
                    version,
                    retryRef + "@" + release,
                    false,
                    ERR_PACKAGE_INSTALL_FAILED);
        }
        return code;
    }

    /** Returns null when a missing package should be retried with the alternate ref. */
    private String installOrUpdate(
            Cancel cancellation,
            Listener listener,
            File dir,
            GameVersion version,
            String spec,
            boolean explicit,
            String missingCode) {
        // The spec carries its release after '@', as built by installPackage.
        List<String> list = Collections.singletonList(spec);
        try {
            // Success returns an empty code; the engine's plan is not used here.
            locked(
                    dir,
                    version,
                    cancellation,
                    engine -> installInEngine(
                            explicit,
                            list,
                            cancellation,
                            listener,
                            engine));
            return "";
        } catch (PackageException e) {
            // The engine refused a plain install because the package is already explicit; the call
            // repeats as an explicit update with a non-null code, so the retry can never return
            // null.
            if (!explicit && e.kind
                    == PackageException.Kind.ALREADY_EXPLICITLY_INSTALLED) {
                return installOrUpdate(
                        cancellation,
                        listener,
                        dir,
                        version,
                        spec,
                        true,
                        missingCode == null
                                ? ERR_PACKAGE_INSTALL_FAILED
                                : missingCode);
            }
            // Falls back only when the missing item is the requested spec itself, compared
            // case-insensitively; a missing dependency still fails with the normal code.
            if (missingCode == null && noPackageFor(e, spec)) {
                listener.log(Listener.Level.INFO,
                        "Trying the alternate package variant");
                return null;
            }
            return fail(listener, e, missingCode == null
                    ? ERR_PACKAGE_INSTALL_FAILED
                    : missingCode);
        }
    }

    private PackageEngine.Plan installInEngine(
            boolean explicit,
            List<String> specs,
            Cancel cancellation,
            Listener listener,
            PackageEngine engine) throws PackageException {
        // Explicit specs go through update and others through install; both honor the script
        // setting and the cancellation.
        return explicit
                ? engine.update(
                        specs,
                        ignoreScripts(),
                        cancellation,
                        listener)
                : engine.install(
                        specs,
                        ignoreScripts(),
                        cancellation,
                        listener);
    }

    public String uninstallById(
            Cancel cancellation,
            Listener listener,
            GameVersion version,
            String identifier,
            String spec) {
        final Resolved resolved;
        try {
            resolved = resolveState(version);
        } catch (Failure e) {
            return e.code;
        }
        File dir = resolved.dir;
        // The package is looked up by the identifier given, and its recorded identity is used when
        // present so the spec matches what the engine installed; otherwise the caller's spec is
        // used.
        PackageEngine.Installed current = find(
                resolved.state, identifier);
        String uninstallSpec = current == null ? spec : current.identity;
        try {
            PackageEngine.Plan plan = locked(
                    dir,
                    version,
                    cancellation,
                    engine -> uninstallInEngine(
                            uninstallSpec,
                            cancellation,
                            listener,
                            engine));
            // Still needed by dependents: the package only lost its explicit mark.
            for (String unmarked : plan.unmarkExplicit) {
                // Specs are compared case-insensitively after trimming.
                if (key(unmarked).equals(key(uninstallSpec))) {
                    return ERR_PACKAGE_DEMOTED_TO_DEPENDENCY;
                }
            }
        } catch (PackageException e) {
            // Every other failure kind is logged and mapped, with uninstall failure as the
            // fallback.
            if (e.kind != PackageException.Kind.NOT_INSTALLED) {
                return fail(listener, e, ERR_PACKAGE_UNINSTALL_FAILED);
            }
            // An already absent package is the desired state of uninstall.
        }
        return "";
    }

    private PackageEngine.Plan uninstallInEngine(
            String spec,
            Cancel cancellation,
            Listener listener,
            PackageEngine engine) throws PackageException {
        return engine.uninstall(
                Collections.singletonList(spec),
                ignoreScripts(),
                cancellation,
                listener);
    }

    public String adopt(
            Cancel cancellation,
            Listener listener,
            GameVersion version) {
        final Resolved resolved;
        try {
            resolved = resolveState(version);
        } catch (Failure e) {
            return e.code;
        }
        File dir = resolved.dir;
        try {
            // The scan runs inside the lock so the workspace cannot change between reading state
            // and adopting.
            List<String> adopted = locked(
                    dir,
                    version,
                    cancellation,
                    engine -> adoptInEngine(
                            resolved,
                            version,
                            listener,
                            cancellation,
                            engine));
            // Only a non-empty adoption is logged; an empty scan returns success silently.
            if (!adopted.isEmpty()) {
                info("adopted " + adopted.size() + " content packages in "
                        + resolved.dir + ": " + LegacyVariants.displayText(String.join(", ", adopted)));
            }
        } catch (PackageException e) {
            return fail(listener, e, ERR_PACKAGE_INSTALL_FAILED);
        }
        return "";
    }

    private List<String> adoptInEngine(
            Resolved resolved,
            GameVersion version,
            Listener listener,
            Cancel cancellationSource,
            PackageEngine engine) throws PackageException {
        // State is reread from the locked engine rather than taken from resolved, so a change made
        // between resolveState and acquiring the lock is seen.
        PackageEngine.State state = engine.state();
        List<PackageEngine.Adoption> adoptions = ContentAdoption.scan(
                dataDir(),
                resolved.dir,
                InstanceContent.layout(context, resolved.dir, version),
                state,
                state.platform,
                listener);
        // The engine is called only when the scan found something to adopt.
        return adoptions.isEmpty()
                ? Collections.emptyList()
                : engine.adopt(adoptions, cancellationSource, listener);
    }

    /** Finishes an interrupted package operation, if there is one. */
    public String recover(
            Cancel cancellation,
            Listener listener,
            GameVersion version) {
        try {
            File workspace = resolve(version);
            // Without a journal there is nothing to finish, so no lock is taken and success is
            // returned.
            if (!PackageEngine.hasJournal(workspace)) return "";
            locked(
                    workspace,
                    version,
                    cancellation,
                    engine -> engine.recover(cancellation, listener));
            return "";
        } catch (Failure e) {
            return e.code;
        } catch (PackageException e) {
            return fail(listener, e, ERR_PACKAGE_INSTALL_FAILED);
        }
    }

    public String cacheClean(Cancel cancellation, Listener listener) {
        try {
            // The write lock waits for every operation holding the read lock, while cancellation
            // is checked between 50 ms attempts.
            acquire(this::tryCacheWriteLock, cancellation);
            try {
                // Both cleaning steps run under the write lock, so no operation can use a cache
                // entry or local copy while it is removed.
                config().cacheClean();
                pruneLocalCopies();
            } finally {
                // The write lock is released even when cleaning throws.
                cacheLock.writeLock().unlock();
            }
        } catch (PackageException e) {
            return fail(listener, e, ERR_PKG_CACHE_CLEAN_FAILED);
        }
        return "";
    }

    public String setGithubProxy(String proxy) {
        String normalized = proxy == null ? "" : proxy.trim().replaceAll("/+$", "");
        // An empty value has no host, so completeGithubProxy returns it unchanged and the branch
        // below deletes the setting.
        normalized = completeGithubProxy(normalized);
        try {
            if (normalized.isEmpty()) config().deleteGithubProxy();
            else config().setGithubProxy(normalized);
            return "";
        } catch (PackageException e) {
            // Config rejecting the value gives the invalid-proxy code; any other failure is
            // reported as a write error.
            return e.kind == PackageException.Kind.INVALID_ARGUMENT
                    ? ERR_PKG_INVALID_GITHUB_PROXY
                    : ERR_WRITE_FILE;
        }
    }

    /**
     * Ids match case-insensitively after trimming, and the first match in state order wins; a null
     * state finds nothing.
     */
    public static PackageEngine.Installed find(PackageEngine.State state, String packageId) {
        if (state != null) {
            for (PackageEngine.Installed installed : state.packages) {
                if (key(installed.id).equals(key(packageId))) return installed;
            }
        }
        return null;
    }

    public static String frontendIdentifier(String repository, String variant) {
        // Accepts "github.com/owner/name", with or without a scheme, or a two-part "owner/name"
        // whose first part has no dot; a two-part "host.tld/name" or any other shape returns null.
        String full = trim(repository).replaceFirst("(?i)^https?://", "");
        String[] parts = full.split("/+");
        String owner = "";
        String name = "";
        if (parts.length == 3 && parts[0].equalsIgnoreCase("github.com")) {
            owner = parts[1];
            name = parts[2];
        } else if (parts.length == 2 && !parts[0].contains(".")) {
            owner = parts[0];
            name = parts[1];
        } else {
            return null;
        }
        // An empty folded variant gives just "owner/name"; otherwise "owner/name#variant" using
        // the folded name.
        String suffix = LegacyVariants.foldName(trim(variant));
        return owner + "/" + name + (suffix.isEmpty() ? "" : "#" + suffix);
    }

    public static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    public static String key(String value) {
        // The canonical comparison key used by find and uninstallById; null becomes an empty key.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    public enum MirrorMode {
        AUTO,
        ON,
        OFF;

        /**
         * Matching ignores case and surrounding whitespace; null or unknown text gives AUTO.
         */
        public static MirrorMode of(String value) {
            for (MirrorMode mode : values()) {
                if (mode.name().equalsIgnoreCase(trim(value))) return mode;
            }
            return AUTO;
        }
    }

    // ── internals ──────────────────────────────────────────────────────────

    private Semaphore lockOf(File dir) {
        // The canonical path makes different spellings of one directory, such as through symlinks
        // or "..", share one semaphore; if it cannot be computed, the absolute path is used.
        String path;
        try {
            path = dir.getCanonicalPath();
        } catch (IOException e) {
            path = dir.getAbsolutePath();
        }
        // One permit with fair ordering, so waiting operations on a workspace run in arrival
        // order; the entry is created once per path and reused.
        return locks.computeIfAbsent(path, ignored -> new Semaphore(1, true));
    }

    private <T> T locked(File dir, GameVersion version, Cancel cancellation, Op<T> operation)
            throws PackageException {
        // Taken before waiting so the device stays awake while queued as well as while working; it
        // is released in the outer finally on every path.
        PowerManager.WakeLock wake = wakeLock();
        Semaphore lock = lockOf(dir);
        try {
            // Lock order is always workspace semaphore, then cache read lock.
            acquire(timeoutMs -> tryAcquireLock(lock, timeoutMs), cancellation);
            final T result;
            try {
                // If the read lock cannot be had, for example because the operation was cancelled
                // while cache cleaning runs, the semaphore is released before rethrowing so the
                // workspace is not left held.
                acquire(this::tryCacheReadLock, cancellation);
            } catch (Throwable e) {
                lock.release();
                throw e;
            }
            try {
                // Checked after the locks are held, so a workspace deleted while this operation
                // waited fails cleanly.
                if (!dir.isDirectory()) {
                    throw new PackageException(
                            PackageException.Kind.IO,
                            "the instance " + dir + " was removed");
                }
                result = operation.run(engine(dir, version));
            } finally {
                // The read lock is released before the semaphore, and the nested finally releases
                // the semaphore even if unlocking fails.
                try {
                    cacheLock.readLock().unlock();
                } finally {
                    lock.release();
                }
            }
            // Runs only after a successful operation, once both locks are released.
            InstalledPackages.sync(dir);
            return result;
        } catch (RuntimeException e) {
            warn("package operation failed", e);
            throw new PackageException(
                    PackageException.Kind.IO,
                    null,
                    "internal error: " + e,
                    e);
        } finally {
            if (wake != null && wake.isHeld()) wake.release();
        }
    }

    /** Polls in 50 ms steps so a cancellation is noticed while waiting. */
    private static void acquire(
            TryAcquire operation,
            Cancel cancellationSource) throws PackageException {
        while (true) {
            // Cancellation is checked before every attempt, so a cancel is noticed within about 50
            // ms of waiting.
            cancellationSource.check();
            try {
                if (operation.within(50)) return;
            } catch (InterruptedException e) {
                // The interrupt flag is restored before reporting the interruption as a
                // cancellation.
                Thread.currentThread().interrupt();
                throw new PackageException(
                        PackageException.Kind.CANCELLED,
                        "interrupted");
            }
        }
    }

    private static boolean tryAcquireLock(Semaphore lock, long timeoutMs)
            throws InterruptedException {
        return lock.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private boolean tryCacheReadLock(long timeoutMs) throws InterruptedException {
        return cacheLock.readLock().tryLock(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private boolean tryCacheWriteLock(long timeoutMs) throws InterruptedException {
        return cacheLock.writeLock().tryLock(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private static ThreadFactory daemon(String prefix) {
        // The counter is shared by all threads of this factory, so names are numbered from 1
        // upward.
        AtomicInteger next = new AtomicInteger();
        return runnable -> newDaemonThread(prefix, next, runnable);
    }

    private static Thread newDaemonThread(
            String prefix,
            AtomicInteger next,
            Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + "-" + next.incrementAndGet());
        // Daemon threads do not keep the process alive.
        thread.setDaemon(true);
        return thread;
    }

    /** A partial wake lock for up to 20 minutes, or null when unavailable. */
    private PowerManager.WakeLock wakeLock() {
        try {
            // The system service is looked up by its literal name "power"; without a context or
            // service there is no wake lock and callers continue without one.
            PowerManager power = context == null
                    ? null : (PowerManager) context.getSystemService("power");
            if (power == null) return null;
            PowerManager.WakeLock lock = power.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "levi:package-task");
            // Not reference counted, so the single release in locked() frees it; the 20-minute
            // timeout also frees it if release never happens.
            lock.setReferenceCounted(false);
            lock.acquire(TimeUnit.MINUTES.toMillis(20));
            return lock;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public Held lockWorkspace(File workspace) throws IOException {
        // Does not wait: a workspace already held fails at once with the localized busy message.
        Held held = tryLock(workspace);
        if (held == null) {
            throw new IOException(context.getString(R.string.pkg_err_workspace_busy));
        }
        // An interrupted operation is finished while the lock is held, before the caller gets the
        // handle.
        return recoverHeld(workspace, held, new Cancel());
    }

    /** Waits up to 15 seconds for the workspace, but not at all on the main thread. */
    public Held lockWorkspaceForLaunch(File workspace, GameVersion version) throws IOException {
        Semaphore lock = lockOf(workspace);
        try {
            // The main thread never blocks, so a busy workspace fails immediately there; other
            // threads wait up to 15 seconds.
            long waitMs = Looper.myLooper() == Looper.getMainLooper() ? 0 : 15_000L;
            if (!lock.tryAcquire(waitMs, TimeUnit.MILLISECONDS)) {
                throw new IOException(context.getString(R.string.pkg_err_workspace_busy));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        Held held = held(lock);
        // The known version is passed on so recovery builds its engine for that version instead of
        // looking it up from the directory.
        return recoverHeld(workspace, held, new Cancel(), version);
    }

    private Held held(Semaphore lock) {
        // Per-handle counter shared by every close call of the returned Held.
        AtomicInteger state = new AtomicInteger();
        return () -> releaseWhenLast(state, lock);
    }

    /** Releases the semaphore on the first close only. */
    private static void releaseWhenLast(AtomicInteger state, Semaphore lock) {
        // Only the call that sees 0 releases, so repeated close calls cannot add extra permits to
        // the semaphore.
        if (state.getAndIncrement() == 0) lock.release();
    }

    public Held tryLock(File dir) {
        Semaphore lock = lockOf(dir);
        // Non-blocking and with no journal recovery, unlike lockWorkspace.
        if (!lock.tryAcquire()) return null;
        return held(lock);
    }

    public Held waitWorkspace(File workspace, Cancel cancellation)
            throws IOException, PackageException {
        Semaphore lock = lockOf(workspace);
        // Waits in 50 ms steps until acquired or cancelled, then finishes any journal before
        // handing out the lock.
        acquire(timeoutMs -> tryAcquireLock(lock, timeoutMs), cancellation);
        return recoverHeld(workspace, held(lock), cancellation);
    }

    private Held recoverHeld(File workspace, Held held, Cancel cancellation)
            throws IOException {
        return recoverHeld(workspace, held, cancellation, null);
    }

    private Held recoverHeld(
            File workspace,
            Held held,
            Cancel cancellation,
            GameVersion version) throws IOException {
        try {
            // Recovery runs only when a journal exists; otherwise the held lock is returned
            // untouched.
            if (PackageEngine.hasJournal(workspace)) {
                PackageEngine engine = version == null
                        ? engine(workspace)
                        : engine(workspace, version);
                engine.recover(cancellation, logListener());
            }
            return held;
        } catch (PackageException e) {
            // On failure the lock is released first, so the caller never receives or leaks a held
            // workspace; engine failures are wrapped in an IOException with the localized recovery
            // message.
            held.close();
            throw new IOException(context.getString(R.string.pkg_err_recover_failed,
                    e.getMessage()), e);
        } catch (Throwable e) {
            // Any other throwable also releases the lock and is rethrown unchanged.
            held.close();
            throw e;
        }
    }

    public static Listener logListener() {
        // Routes engine messages to the service log: INFO goes to info and every other level to
        // warn, while progress reports are ignored.
        return new Listener() {
            @Override
            public void log(Listener.Level level, String message) {
                if (level == Listener.Level.INFO) info(message);
                else warn(message);
            }

            @Override
            public void progress(String instance, Listener.Stage stage, String item,
                    long done, long total, boolean indeterminate) { }
        };
    }

    public boolean isBusy(File workspace) {
        // A workspace counts as busy while its only permit is taken; calling this registers a
        // semaphore for the path if none existed.
        return workspace != null && lockOf(workspace).availablePermits() == 0;
    }

    /** Human-readable reason the workspace cannot be used now, or null. */
    public String busyReason(File workspace) {
        // An active operation is reported before a pending journal, since the running operation
        // may be the one writing it.
        if (isBusy(workspace)) return "a package operation is changing the instance";
        if (PackageEngine.hasJournal(workspace)) {
            return "an interrupted "
                    + "package operation has not been recovered yet";
        }
        return null;
    }

    private static String fail(Listener listener, PackageException e, String fallback) {
        // The full message with its causes goes both to the log and to the listener as an error,
        // and the returned code comes from codeOf.
        warn(e.kind + ": " + message(e));
        listener.log(Listener.Level.ERROR, message(e));
        return codeOf(e, fallback);
    }

    /**
     * Engine failure kinds with a dedicated frontend code map to it; every other kind gets the
     * caller's fallback.
     */
    public static String codeOf(PackageException e, String fallback) {
        PackageException.Kind kind = e.kind;
        if (kind == PackageException.Kind.HOOK_FAILED) return ERR_PKG_HOOK_FAILED;
        if (kind == PackageException.Kind.CANCELLED) return ERR_PKG_TASK_CANCELLED;
        if (kind == PackageException.Kind.INVALID_WORKSPACE) {
            return ERR_PKG_WORKSPACE_INVALID;
        }
        if (kind == PackageException.Kind.ENV_MISMATCH) {
            return ERR_PKG_WORKSPACE_ENV_MISMATCH;
        }
        if (kind == PackageException.Kind.NO_ENTRY_FOR_ENVIRONMENT) {
            return ERR_PKG_NO_ANDROID_BUILD;
        }
        if (kind == PackageException.Kind.WORKSPACE_LOCKED) {
            return ERR_PKG_WORKSPACE_BUSY;
        }
        if (kind == PackageException.Kind.NOT_EXPLICIT) {
            return ERR_PACKAGE_REQUIRED_BY_DEPENDENTS;
        }
        return fallback;
    }

    private static boolean noPackageFor(PackageException e, String identifier) {
        PackageException.Kind kind = e.kind;
        // Both a missing package and a package without a build for this environment count, so
        // installPackage also tries the other ref in the second case.
        return (kind == PackageException.Kind.NO_PACKAGE_FOUND
                || kind == PackageException.Kind.NO_ENTRY_FOR_ENVIRONMENT)
                && identifier.equalsIgnoreCase(e.argument);
    }

    /** Deletes local copies older than an hour that no instance still references. */
    private void pruneLocalCopies() {
        // Without an initialized VersionManager or a readable local directory nothing is pruned.
        VersionManager versions = VersionManager.getIfInitialized();
        File[] copies = LocalSources.localDir(dataDir()).listFiles();
        if (versions == null || copies == null) return;
        ArrayList<GameVersion> all = new ArrayList<>(versions.getInstalledVersions());
        all.addAll(versions.getCustomVersions());
        // Every ref of every installed package in every instance with an existing workspace is
        // gathered into one newline-separated text.
        StringBuilder referenced = new StringBuilder();
        try {
            for (GameVersion version : all) {
                File root = workspaceDir(version);
                if (!root.isDirectory()) continue;
                for (InstalledPackages.Pkg pkg : InstalledPackages.read(root).packages()) {
                    referenced.append(pkg.ref).append('\n');
                }
            }
        } catch (Failure | RuntimeException e) {
            // Any failure while reading instances stops the whole prune, so no copy is deleted on
            // incomplete information.
            warn("not pruning local package copies: " + message(e));
            return;
        }
        // Copies modified in the last hour are kept regardless, e.g. one touched 30 minutes ago
        // survives even when no ref mentions it.
        long expired = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
        for (File copy : copies) {
            if (copy.lastModified() < expired
                    && !referenced.toString().contains("/local/" + copy.getName() + "/")) {
                Config.delete(copy);
            }
        }
    }

    /** Work run on a package engine while the workspace is locked. */
    public interface Op<T> {
        /**
         * Called with a fresh engine while the workspace semaphore and the cache read lock are
         * held.
         */
        T run(PackageEngine engine) throws PackageException;
    }

    public interface TryAcquire {
        /**
         * Called repeatedly by acquire with a 50 ms limit; returns true once the lock is held.
         */
        boolean within(long timeoutMs) throws InterruptedException;
    }

    /**
     * close is narrowed to throw no checked exception, so try-with-resources needs no catch.
     */
    public interface Held extends AutoCloseable {
        @Override
        void close();
    }
}
