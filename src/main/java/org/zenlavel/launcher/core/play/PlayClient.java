/*
 * One client per Google Play call, over the store's protocol-buffer API at
 * android.clients.google.com (answers read with Proto). The signed-in session is process-wide
 * state kept in the "play_account" preferences: signIn trades the sign-in page's oauth_token for a
 * master token and a Play token, signOut forgets them, and every change moves sessionGeneration
 * on, so screens and tasks can tell answers for an older session apart. close may run on another
 * thread and aborts the request in flight.
 */
package org.zenlavel.launcher.core.play;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Each instance reads the stored Play token once, in its constructor, so a client built before
 * signIn or signOut keeps sending the token it started with. Requests run synchronously on the
 * calling thread, one at a time.
 */
public final class PlayClient implements Closeable {
    private static final String AUTH_URL = "https://android.clients.google.com/auth";
    private static final String FDFE_URL = "https://android.clients.google.com/fdfe/";
    private static final String PLAY_SCOPE = "oauth2:https://www.googleapis.com/auth/googleplay";
    private static final String PREFS = "play_account";
    /**
     * Sent on every store, sign-in and download request.
     */
    private static final String USER_AGENT = "Android-Finsky/41.2.29-23 (api=3,versionCode=84122900,sdk=34)";
    /**
     * Shared by all clients. The read timeout applies to each read, not to the whole call, so a
     * long download keeps going as long as data keeps arriving within 60 seconds.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    /**
     * Starts at zero in each process and is never persisted, so values can only be compared within
     * one run.
     */
    private static final AtomicLong GENERATION = new AtomicLong();

    /**
     * Null when no session was stored. call then fails with UNAUTHORIZED before any network use,
     * while authForm and download never read this field.
     */
    private final String auth;
    /**
     * Written by execute on the request thread and read by close from another thread, hence
     * volatile.
     */
    private volatile Call activeCall;
    private volatile boolean closed;

    public PlayClient(Context context) {
        auth = prefs(context).getString("auth", null);
    }

    public static long sessionGeneration() {
        return GENERATION.get();
    }

    public static boolean isSignedIn(Context context) {
        return prefs(context).getString("auth", null) != null;
    }

    /** The signed-in account's e-mail, or null. */
    public static String account(Context context) {
        // signIn stores a null email when the answer had no Email line, and putString with null
        // removes the key, so a signed-in account may yield an empty string here.
        return isSignedIn(context) ? prefs(context).getString("email", "") : null;
    }

    public static void signOut(Context context) {
        // clear also drops the master token. apply updates the in-memory preferences at once, so
        // isSignedIn is already false when the generation moves on.
        prefs(context).edit().clear().apply();
        GENERATION.incrementAndGet();
    }

    /**
     * Trades the oauth_token cookie of the sign-in page for the account's master token, then the
     * master token for a Play token, and keeps the new session. Runs off the main thread.
     */
    public static void signIn(Context context, String oauthToken) throws PlayException {
        // The client has no token yet; that is fine, because authForm does not use it.
        // try-with-resources only marks the client closed.
        try (PlayClient client = new PlayClient(context)) {
            // The auth endpoint answers with "Key=Value" lines, which value searches.
            List<String> master = client.authForm(new FormBody.Builder()
                    .add("Token", oauthToken)
                    .add("ACCESS_TOKEN", "1")
                    .add("add_account", "1")
                    .add("get_accountid", "1")
                    .add("service", "ac2dm")
                    .build());
            String email = value(master, "Email");
            String masterToken = value(master, "Token");
            // Only the token is required; a missing Email is sent as an empty string in the second
            // exchange.
            if (masterToken == null) throw new PlayException(PlayException.Kind.UNAUTHORIZED, "No master token");
            String playToken = value(client.authForm(new FormBody.Builder()
                    .add("Email", email == null ? "" : email)
                    .add("Token", masterToken)
                    .add("service", PLAY_SCOPE)
                    .add("app", "com.android.vending")
                    .build()), "Auth");
            if (playToken == null) throw new PlayException(PlayException.Kind.UNAUTHORIZED, "No Play token");
            // All three keys go in one edit, and the generation moves only after the session is
            // stored. Clients created earlier still hold the previous token.
            prefs(context).edit()
                    .putString("email", email)
                    .putString("master", masterToken)
                    .putString("auth", playToken)
                    .apply();
            GENERATION.incrementAndGet();
        }
    }

    /**
     * Any RuntimeException raised while reading the nested fields is reported as MALFORMED.
     * Network and HTTP failures come out of call unchanged, since they are raised before the try.
     */
    public AppDetails details(String packageName) throws PlayException {
        Proto.Message wrapper = call(new Request.Builder().url(fdfe("details").addQueryParameter("doc", packageName).build()));
        try {
            Proto.Message item = wrapper.path(1, 2, 4);
            Proto.Message app = item.path(13, 1);
            AppDetails details = new AppDetails();
            details.versionCode = app.int64(3);
            details.versionName = app.string(4);
            details.downloadSize = app.int64(9);
            // The int64 is narrowed to int by the cast.
            details.offerType = (int) item.message(8).int64(8);
            // Availability is taken from the presence of field 35 alone, and the subscription flag
            // from field 2 inside it.
            details.testingProgramAvailable = app.has(35);
            details.testingProgramSubscribed = app.message(35).bool(2);
            return details;
        } catch (RuntimeException e) {
            throw new PlayException(PlayException.Kind.MALFORMED, "Malformed details", e);
        }
    }

    public boolean setTestingProgram(String packageName, boolean join) throws PlayException {
        byte[] body = new Proto.Writer().string(1, packageName).bool(2, join).toByteArray();
        Proto.Message wrapper = call(new Request.Builder().url(fdfe("apps/testingProgram").build())
                .post(RequestBody.create(body, MediaType.get("application/x-protobuf"))));
        try {
            Proto.Message result = wrapper.path(1, 80, 2, 4);
            // The answer is read from field 2 after a join and from field 4 after a leave.
            return join ? result.bool(2) : result.bool(4);
        } catch (RuntimeException e) {
            throw new PlayException(PlayException.Kind.MALFORMED, "Malformed testing program answer", e);
        }
    }

    /**
     * Asks the store for the build's files: a purchase (which only an owning account passes),
     * then the delivery of the build to this account.
     */
    Delivery delivery(String packageName, long versionCode, int offerType) throws PlayException {
        // The same ot and vc strings are sent to both the purchase and the delivery request.
        String ot = String.valueOf(offerType), vc = String.valueOf(versionCode);
        Proto.Message bought = call(new Request.Builder().url(fdfe("purchase").build())
                .post(new FormBody.Builder().add("ot", ot).add("doc", packageName).add("vc", vc).build()));
        try {
            String token = bought.path(1, 4).string(55);
            HttpUrl.Builder url = fdfe("delivery").addQueryParameter("ot", ot)
                    .addQueryParameter("doc", packageName).addQueryParameter("vc", vc);
            // An empty token adds no dtok parameter, and the delivery request is still made.
            if (!token.isEmpty()) url.addQueryParameter("dtok", token);
            Proto.Message answer = call(new Request.Builder().url(url.build())).path(1, 21);
            // An answer without a status field counts as status 1, the only status that goes on to
            // read files. PlayExceptions thrown here are not RuntimeExceptions, so they pass the
            // catch below unchanged.
            long status = answer.has(1) ? answer.int64(1) : 1;
            if (status == 3) throw new PlayException(PlayException.Kind.NOT_PURCHASED, "The account does not own the game");
            if (status == 2 || status == 7 || status == 9) {
                throw new PlayException(PlayException.Kind.NOT_AVAILABLE, "Build not delivered (status " + status + ")");
            }
            if (status != 1) throw new PlayException(PlayException.Kind.UNKNOWN, "Delivery status " + status);
            Proto.Message data = answer.message(2);
            if (data.string(3).isEmpty()) throw new PlayException(PlayException.Kind.NOT_AVAILABLE, "No download URL");
            Delivery delivery = new Delivery();
            Proto.Message cookie = data.message(5);
            // Joins fields 1 and 2 as "name=value". It stays null without field 1, and download
            // then sends no Cookie header.
            delivery.cookie = cookie.has(1) ? cookie.string(1) + "=" + cookie.string(2) : null;
            // The base part takes its URL from field 3 and its size from field 1. Each repeated
            // field 15 adds one split, in the order the answer lists them.
            delivery.files.add(new Delivery.Part("base", data.string(3), data.int64(1)));
            for (Proto.Message split : data.messages(15)) {
                delivery.files.add(new Delivery.Part(split.string(1), split.string(5), split.int64(2)));
            }
            return delivery;
        } catch (RuntimeException e) {
            throw new PlayException(PlayException.Kind.MALFORMED, "Malformed delivery", e);
        }
    }

    /** Opens a delivered file; the caller closes the response. */
    Response download(String url, String cookie) throws PlayException {
        Request.Builder request = new Request.Builder().url(url).header("User-Agent", USER_AGENT);
        if (cookie != null) request.header("Cookie", cookie);
        Response response = execute(request.build());
        if (!response.isSuccessful()) {
            response.close();
            throw failure(response.code());
        }
        return response;
    }

    @Override
    public void close() {
        // closed is set before activeCall is read, and execute does the reverse. Either close sees
        // the new call, or execute sees closed and cancels it.
        closed = true;
        Call call = activeCall;
        if (call != null) call.cancel();
    }

    /**
     * Any failure status is raised by failure inside the try, and try-with-resources closes the
     * response on every path. An IOException while reading the body is reported as NETWORK.
     */
    private Proto.Message call(Request.Builder request) throws PlayException {
        if (auth == null) throw new PlayException(PlayException.Kind.UNAUTHORIZED, "Not signed in");
        request.header("Authorization", "Bearer " + auth)
                .header("User-Agent", USER_AGENT)
                .header("Accept-Language", "en-US");
        try (Response response = execute(request.build())) {
            if (!response.isSuccessful()) throw failure(response.code());
            ResponseBody body = response.body();
            // A missing body parses as an empty message.
            return Proto.Message.parse(body == null ? new byte[0] : body.bytes());
        } catch (IOException e) {
            throw new PlayException(PlayException.Kind.NETWORK, "Google Play unreachable", e);
        }
    }

    private List<String> authForm(FormBody form) throws PlayException {
        Request request = new Request.Builder().url(AUTH_URL).header("User-Agent", USER_AGENT).post(form).build();
        try (Response response = execute(request)) {
            if (!response.isSuccessful()) throw failure(response.code());
            ResponseBody body = response.body();
            List<String> lines = new ArrayList<>();
            // Each line is trimmed, so "\r\n" endings leave no trailing "\r". An empty body gives
            // one empty line, for which value returns null.
            for (String line : (body == null ? "" : body.string()).split("\n")) lines.add(line.trim());
            return lines;
        } catch (IOException e) {
            throw new PlayException(PlayException.Kind.NETWORK, "Google sign-in unreachable", e);
        }
    }

    private Response execute(Request request) throws PlayException {
        // Stops a client that is already closed before any call is created.
        if (closed) throw new PlayException(PlayException.Kind.NETWORK, "Closed");
        Call call = HTTP.newCall(request);
        activeCall = call;
        if (closed) call.cancel();
        try {
            // A call cancelled by close fails here with an IOException and is reported as NETWORK.
            return call.execute();
        } catch (IOException e) {
            throw new PlayException(PlayException.Kind.NETWORK, "Google Play unreachable", e);
        }
    }

    private static PlayException failure(int code) {
        // For example, 403 gives UNAUTHORIZED, 404 gives NOT_AVAILABLE and 500 gives UNKNOWN.
        PlayException.Kind kind = code == 401 || code == 403 ? PlayException.Kind.UNAUTHORIZED
                : code == 429 ? PlayException.Kind.RATE_LIMITED
                : code == 404 ? PlayException.Kind.NOT_AVAILABLE
                : PlayException.Kind.UNKNOWN;
        return new PlayException(kind, "Google Play HTTP " + code);
    }

    private static HttpUrl.Builder fdfe(String path) {
        // The path is appended as written, so "apps/testingProgram" becomes FDFE_URL followed by
        // apps/testingProgram.
        return HttpUrl.get(FDFE_URL + path).newBuilder();
    }

    private static String value(List<String> lines, String key) {
        // The key is matched with its "=", so "Token" does not match a "TokenX=" line. The first
        // matching line wins, and the value keeps any later "=" characters.
        for (String line : lines) if (line.startsWith(key + "=")) return line.substring(key.length() + 1);
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static final class AppDetails {
        /** 0 or less when the store has no build for this device. */
        public long versionCode;
        public String versionName;
        public long downloadSize;
        public int offerType;
        public boolean testingProgramAvailable;
        public boolean testingProgramSubscribed;
    }

    /** Where a delivered build's files are fetched: the base APK first, then its splits. */
    static final class Delivery {
        /**
         * Filled by delivery with the base part first.
         */
        final List<Part> files = new ArrayList<>();
        /**
         * A "name=value" cookie header for download, or null.
         */
        String cookie;

        static final class Part {
            final String name;
            final String url;
            final long size;

            Part(String name, String url, long size) {
                this.name = name;
                this.url = url;
                this.size = size;
            }
        }
    }
}
