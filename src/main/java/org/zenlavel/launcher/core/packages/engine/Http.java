/*
 * Fetches https resources for the package engine and keeps zip downloads in a flat cache keyed by
 * URL. Every fetch runs through send, which checks cancellation, rejects non-https URLs and hands
 * the still-open body stream to a reader. zip wraps send in withProxy, which tries a proxied and a
 * direct URL for GitHub hosts, and in copy, which streams to a temporary file while reporting
 * progress. The preferDirect set is the only state shared across calls and records, per host,
 * which route worked last.
 */
package org.zenlavel.launcher.core.packages.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.ByteString;

/**
 * The networking point of the package engine.
 *
 * <p>Every request goes through {@link #send}, which only accepts https URLs. GitHub URLs can be
 * routed through a proxy prefix, with the direct URL as the fallback.
 *
 * <p>Downloads go through one path: the whole body lands in the cache or the call throws.
 */
final class Http {

    /** Trailing GitHub path fragments stripped from a proxy prefix. */
    private static final String[] PROXY_ENDINGS = {"/https://github.com", "/github.com"};

    private final OkHttpClient client;
    private final File cacheDir;
    private final String proxy;
    final Cancel cancel;
    final Listener listener;

    /**
     * Hosts whose last successful attempt went over the direct url after the proxied one, so later
     * calls try the direct url first. Kept for the lifetime of this object only.
     */
    private final Set<String> preferDirect = new HashSet<>();

    /**
     * @param client   the client this one is derived from.
     * @param cacheDir where temporary and cached files live.
     */
    public Http(OkHttpClient client, File cacheDir, String proxy,
                Cancel cancel, Listener listener) {
        // Derived from the given client, so its pool and dispatcher stay shared.
        OkHttpClient.Builder builder = client.newBuilder();
        builder.followRedirects(true);
        builder.followSslRedirects(false);
        this.client = builder.build();
        this.cacheDir = cacheDir;
        // An empty proxy string is stored as null, so an unset and a blank setting behave the same
        // in proxied.
        this.proxy = proxy == null || proxy.isEmpty() ? null : proxy;
        this.cancel = cancel;
        this.listener = listener;
    }

    /** Reads a response body. It is only touched inside {@link #send}, while the call is still open. */
    public interface Body<T> {
        T read(InputStream in, long length) throws IOException;
    }

    /** Fetches and decodes. */
    public <T> T send(Request request, Body<T> body) throws IOException {
        // Checked before the call is built, so an operation that is already cancelled does no
        // network work.
        cancel.check();
        if (!request.url().isHttps()) {
            throw new IOException(request.url() + " is not an https URL");
        }
        Call call = client.newCall(request);
        // Registering call::cancel lets a cancel abort the call during execute or while the body
        // is read; resources close in reverse order, so the response closes before the
        // registration is released.
        try (Cancel.Handle handle = cancel.onCancel(call::cancel);
             Response response = call.execute()) {
            ResponseBody entity = response.body();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + response.request().url());
            }
            // OkHttp reports -1 when the server sent no content length, and copy then skips its
            // length check.
            return body.read(entity.byteStream(), entity.contentLength());
        } catch (IOException e) {
            // The cancel check runs before the failure is rethrown, so an IOException raised by
            // aborting the call gives way to the cancellation.
            cancel.check();
            throw e;
        }
    }

    /**
     * A GitHub url with the proxy prefix in front. Returns {@code null} for anything else, when no
     * proxy is set, or when the prefix leaves the url unchanged.
     */
    public static String proxied(String proxy, String url) {
        // HttpUrl.parse returns null for an unparsable URL, and isGithub treats null as false, so
        // such URLs are never proxied.
        if (proxy == null || proxy.isEmpty() || !isGithub(HttpUrl.parse(url))) {
            return null;
        }
        String proxied = prefix(proxy) + url;
        return proxied.equals(url) ? null : proxied;
    }

    public static boolean isGithub(HttpUrl url) {
        if (url == null || !url.isHttps()) {
            return false;
        }
        String host = url.host().toLowerCase(Locale.ROOT);
        // The leading dot in the suffix checks means only real subdomains match; a host such as
        // notgithub.com is rejected.
        return host.equals("github.com")
                || host.endsWith(".github.com")
                || host.endsWith(".githubusercontent.com");
    }

    /**
     * Normalises a proxy prefix so that prefix + a github url is a valid url: one trailing slash and
     * no trailing github path fragment.
     */
    public static String prefix(String proxy) {
        String base = proxy.endsWith("/") ? proxy.substring(0, proxy.length() - 1) : proxy;
        for (String ending : PROXY_ENDINGS) {
            // With a negative offset, when the base is shorter than the ending, regionMatches
            // returns false, so short prefixes pass unchanged; the comparison ignores case.
            if (base.regionMatches(true, base.length() - ending.length(), ending, 0, ending.length())) {
                base = base.substring(0, base.length() - ending.length());
                break;
            }
        }
        return base + "/";
    }

    /**
     * Downloads a URL into the cache as a zip file and returns it open.
     *
     * <p>A cached entry is reused unless {@code refresh} is set; one that cannot be opened is deleted
     * and downloaded again.
     *
     * @param detail the text shown with the download progress.
     */
    public Archive zip(String url, boolean refresh, String detail) throws PackageException {
        File file = new File(cacheDir, entryName(url));
        if (!refresh && file.isFile()) {
            try {
                return Archive.zip(file);
            } catch (PackageException damaged) {
                listener.log(Listener.Level.WARN, "Deleting the damaged cache entry of " + url);
                // A failed delete is only an error if the file is still there.
                if (!file.delete() && file.exists()) {
                    throw new PackageException(PackageException.Kind.IO, "Cannot delete " + file);
                }
            }
        }
        // Checked after the cache lookup, so an entry already cached under a non-https URL is
        // still returned.
        if (!url.startsWith("https://")) {
            throw new PackageException(PackageException.Kind.NETWORK, null, "'" + url + "' is not an https URL");
        }
        withProxy(url, source -> {
            // Written to a temporary file, so a failed download never lies under the final name.
            File temp = new File(cacheDir, UUID.randomUUID() + ".tmp");
            try {
                // The directory is created inside the attempt, so a failure here is retried
                // against the other candidate like a network error.
                if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
                    throw new IOException("cannot create " + cacheDir);
                }
                send(new Request.Builder().url(source).build(), (in, length) ->
                        copy(in, temp, length, url, detail));
                try (Archive check = Archive.zip(temp)) {
                    /* Opening it checks that the download is a readable archive before it is kept. */
                }
                /* Same directory as the target, so this is a rename. */
                Files.move(temp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move the temporary file no longer exists, so this only cleans
                // up after a failed or rejected download.
                Files.deleteIfExists(temp.toPath());
            }
            return null;
        });
        // Reopened from its final name; the caller owns the returned archive and must close it.
        return Archive.zip(file);
    }

    /**
     * Where a URL's content lives in the cache: the SHA-256 of the URL without its fragment, so the
     * name follows no filesystem rules and the cache stays flat.
     */
    public static String entryName(String url) {
        // Dropping the fragment makes "u#a" and "u#b" share one cache entry.
        int fragment = url.indexOf('#');
        String path = fragment < 0 ? url : url.substring(0, fragment);
        return "http-" + ByteString.encodeUtf8(path).sha256().hex();
    }

    /**
     * One try against a candidate url. {@link #withProxy} runs it once per candidate until one
     * succeeds, which is why it takes the url as an argument.
     */
    public interface Attempt<T> {
        T run(String url) throws IOException, PackageException;
    }

    /**
     * Tries the proxied url and the original one in turn, and remembers which host needs the direct
     * route.
     */
    public <T> T withProxy(String url, Attempt<T> attempt) throws PackageException {
        String proxied = proxied(proxy, url);
        // The host is only needed when there is a second route to remember.
        String host = proxied == null ? "" : HttpUrl.get(url).host();
        /* A host that last succeeded directly is tried directly first. */
        List<String> urls = proxied == null
                ? Collections.singletonList(url)
                : preferDirect.contains(host)
                ? Arrays.asList(url, proxied)
                : Arrays.asList(proxied, url);
        PackageException last = null;
        for (String source : urls) {
            cancel.check();
            try {
                T value = attempt.run(source);
                // Success over the direct URL makes it the first choice next time; success over
                // the proxy clears that, so the preference follows the last attempt that worked.
                if (proxied != null) {
                    if (source.equals(url)) {
                        preferDirect.add(host);
                    } else {
                        preferDirect.remove(host);
                    }
                }
                return value;
            } catch (IOException failure) {
                cancel.check();
                last = new PackageException(PackageException.Kind.NETWORK, null,
                        "Cannot get " + source + ": " + failure.getMessage(), failure);
            } catch (PackageException failure) {
                /* Failures other than the network also get a try against the other url. */
                last = failure;
                // The cancel check runs after the failure is recorded, so a cancellation stops the
                // loop before the other candidate is tried.
                cancel.check();
            }
            // Logged only when the first of two candidates fails, to say which route comes next; a
            // failure of the last candidate is thrown instead.
            if (urls.size() > 1 && source.equals(urls.get(0))) {
                listener.log(Listener.Level.WARN, last.getMessage() + (source.equals(proxied)
                        ? "; trying GitHub directly"
                        : "; trying the GitHub proxy"));
            }
        }
        // Never null here: the list holds at least one URL, and every pass that does not return
        // sets last.
        throw last;
    }

    /**
     * Streams a response body to a file, reporting progress and observing cancellation between
     * buffers. A body shorter than its content-length is rejected.
     */
    private Void copy(InputStream in, File file, long length, String label, String detail)
            throws IOException {
        // Keyed by the original URL rather than the candidate, so a retry over the other route
        // updates the same progress entry.
        String progressId = "download:" + label;
        listener.progress(progressId, Listener.Stage.DOWNLOAD, detail, 0, length, true);
        long done = 0;
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            long lastReported = 0;
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
                done += read;
                // With 64 KiB buffers, progress and cancellation are handled about once every four
                // full buffers, i.e. per 256 KiB written.
                if (done - lastReported >= 256 * 1024) {
                    cancel.check();
                    listener.progress(progressId, Listener.Stage.DOWNLOAD, detail, done, length, true);
                    lastReported = done;
                }
            }
        }
        // A length of -1 means unknown and skips the check; otherwise a body ending at 900 of 1000
        // bytes is rejected and the temporary file is deleted by zip.
        if (length >= 0 && done != length) {
            throw new IOException("the download of " + label + " was cut off");
        }
        // The total is reported as the bytes written, so progress ends at complete even when the
        // length was unknown.
        listener.progress(progressId, Listener.Stage.DOWNLOAD, detail, done, done, true);
        return null;
    }
}
