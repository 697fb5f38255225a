/*
 * Parses and validates a zenlavel install link through checks that run in a fixed order: length
 * bound, character and percent-escape scan, prefix, action, module path, then query parameters.
 * The private constructor means parse is the only way to build an instance. So every DeepLink
 * holds a decoded, checked module path, a version and variant that are empty or valid, and a side
 * of exactly server or client. decode relies on the earlier scan having proved that every '%' is
 * followed by two hex digits, which is why parse scans the whole link first. isServer and
 * packageArgument turn the parsed fields into what callers consume.
 */
package org.zenlavel.launcher.core.packages.engine;

import java.nio.charset.StandardCharsets;

/**
 * A zenlavel:// install link, handed over as the data of a view intent.
 *
 * <p>Grammar:</p>
 * <pre>
 *   zenlavel://install/&lt;module-path&gt;[/][?&lt;query&gt;][#&lt;fragment&gt;]
 * </pre>
 *
 * <p>The scheme and the action are matched without regard to case. The module
 * path may be percent-encoded and must pass {@link Source#checkModulePath}. The
 * fragment is ignored.</p>
 *
 * <p>{@code <query>} is a list of {@code key=value} pairs separated by
 * {@code &}, each part percent-encoded. Every parameter is optional and may
 * appear at most once:</p>
 * <pre>
 *   version  a SemVer version to install; empty or absent means none named
 *   variant  the variant to install; empty or absent means none named
 *   side     server or client, default client
 * </pre>
 *
 * <p>Unknown parameters are ignored. An invalid link is rejected with an
 * {@link InvalidException} saying what is wrong with it.</p>
 */
public final class DeepLink {

    public static final String SCHEME = "zenlavel";
    private static final String PREFIX = SCHEME + "://";

    /** The side of a link that installs for a dedicated server. */
    public static final String SIDE_SERVER = "server";

    /** The side of a link that installs for the client; the default. */
    public static final String SIDE_CLIENT = "client";
    /**
     * Counted in UTF-16 chars of the raw, still-encoded link, so a 2048-char link passes and a
     * 2049-char one is refused.
     */
    static final int MAX_LENGTH = 2048;

    /** Module path, decoded; never empty, never null. */
    public final String modulePath;

    /** The version to install, as decoded from the link, or empty when none was named. */
    public final String version;

    /** The variant named in the query, or empty when none was named. */
    public final String variant;

    /**
     * Always exactly SIDE_SERVER or SIDE_CLIENT; parse fills in SIDE_CLIENT when the query names
     * no side.
     */
    public final String side;

    private DeepLink(String modulePath, String version, String variant,
                     String side) {
        this.modulePath = modulePath;
        this.version = version;
        this.variant = variant;
        this.side = side;
    }

    /** Whether {@code intentDataUrl} starts with zenlavel://, in any case. */
    public static boolean isLink(String intentDataUrl) {
        return intentDataUrl != null
                && intentDataUrl.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /**
     * Parses a zenlavel install link.
     *
     * @throws InvalidException saying what is wrong with the link
     */
    public static DeepLink parse(String url) throws InvalidException {
        if (url == null) throw new InvalidException("no link");
        // Bounded before anything else looks at it.
        if (url.length() > MAX_LENGTH) {
            throw new InvalidException("it is longer than " + MAX_LENGTH + " characters");
        }

        // Every character must be one a URI may have, and every '%' must start
        // a percent-encoded octet.
        for (int i = 0; i < url.length(); ) {
            char c = url.charAt(i);
            if (c == '%') {
                // The bound check comes first so the charAt calls below cannot run past the end;
                // "%4" at the very end is refused, while "%41" at the end passes because i + 2 is
                // then the last index.
                if (i + 2 >= url.length() || hex(url.charAt(i + 1)) < 0
                        || hex(url.charAt(i + 2)) < 0) {
                    throw new InvalidException(
                            "a '%' does not start a percent-encoded octet");
                }
                i += 3;
            } else {
                if (!uriChar(c)) {
                    throw new InvalidException(
                            "it has the character '" + c + "', which a URI cannot have");
                }
                i++;
            }
        }
        // The scan above also covered any fragment and query, so even the dropped fragment must
        // consist of URI characters.
        if (!isLink(url)) throw new InvalidException("it does not start with " + PREFIX);
        String rest = url.substring(PREFIX.length());
        int fragment = rest.indexOf('#');
        if (fragment >= 0) {
            // A fragment is not part of the grammar and is dropped.
            rest = rest.substring(0, fragment);
        }
        // The query is split off before the path, so a '?' inside the path part always starts the
        // query.
        int q = rest.indexOf('?');
        String query = q < 0 ? "" : rest.substring(q + 1);
        if (q >= 0) rest = rest.substring(0, q);

        // The first segment names the action, which must be "install".
        int slash = rest.indexOf('/');
        String action = slash < 0 ? rest : rest.substring(0, slash);
        if (!action.equalsIgnoreCase("install")) {
            throw new InvalidException(
                    "its action \"" + action + "\" is not install");
        }
        String encodedModulePath = slash < 0 ? "" : rest.substring(slash + 1);
        // Only one trailing slash is removed: "install/a/" gives "a", while "install//" gives "/"
        // and then "", which is refused.
        if (encodedModulePath.endsWith("/")) encodedModulePath = encodedModulePath.substring(0, encodedModulePath.length() - 1);
        if (encodedModulePath.isEmpty()) {
            throw new InvalidException("it names no package");
        }

        // The path is decoded only after the action and emptiness checks, so an encoded slash
        // "%2F" becomes a real '/' in modulePath.
        String modulePath = decode(encodedModulePath);
        // A rejected path becomes a specific message here.
        String refusal = Source.checkModulePath(modulePath);
        if (refusal != null) {
            throw new InvalidException("'" + modulePath + "' is not a valid module path: "
                    + refusal);
        }

        // Null means "not seen yet", which is distinct from the empty string a parameter may
        // carry; this is what makes "version=&version=1.0.0" a duplicate.
        String version = null, side = null;
        String variant = null;
        // The limit -1 keeps trailing empty pieces, and the isEmpty skip below then tolerates
        // "a=1&&b=2" and a trailing '&'.
        for (String pair : query.split("&", -1)) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // Keys are decoded too, so "%76ersion" is the version parameter; a pair without '='
            // has an empty value, which passes version and variant but is refused for side.
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            switch (key) {
                case "version":
                    if (version != null) throw new InvalidException("it has version more than once");
                    if (!value.isEmpty() && SemVer.parse(value) == null) {
                        throw new InvalidException("its version \"" + value + "\" is not a SemVer version");
                    }
                    version = value;
                    break;
                case "variant":
                    if (variant != null) throw new InvalidException("it has variant more than once");
                    if (!value.isEmpty() && !Source.isVariant(value)) {
                        throw new InvalidException("its variant \"" + value + "\" is not valid");
                    }
                    variant = value;
                    break;
                case "side":
                    if (side != null) throw new InvalidException("it has side more than once");
                    // The side is compared case-sensitively after decoding, so "Server" is
                    // refused.
                    if (!value.equals(SIDE_SERVER) && !value.equals(SIDE_CLIENT)) {
                        throw new InvalidException(
                                "its side \"" + value + "\" is not server or client");
                    }
                    side = value;
                    break;
                default:
                    // Unknown parameters are ignored.
            }
        }
        // Missing version and variant become empty strings, so callers never see null in these
        // fields.
        return new DeepLink(modulePath, version == null ? "" : version,
                variant == null ? "" : variant,
                side == null ? SIDE_CLIENT : side);
    }

    /**
     * Decodes percent-encoding as UTF-8. The caller has already checked that
     * every '%' starts a percent-encoded octet.
     *
     * @throws InvalidException when the decoded bytes are not UTF-8
     */
    private static String decode(String s) throws InvalidException {
        // Without a '%' the text is returned as is; it contains only the ASCII characters the scan
        // in parse allowed.
        if (s.indexOf('%') < 0) return s;

        // The bytes are gathered first and decoded as UTF-8 at once.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '%') {
                // Two hex digits give one byte; "%C3%A9" writes 0xC3 and 0xA9, which decode
                // together to 'é'. This is why the bytes are gathered before any decoding.
                bytes.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 3;
            } else {
                // write keeps only the low eight bits, which is lossless here because every
                // character that passed uriChar is ASCII.
                bytes.write(c);
                i++;
            }
        }
        try {
            // REPORT, not the default's REPLACE: invalid UTF-8 is rejected.
            return StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                    .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                    .decode(java.nio.ByteBuffer.wrap(bytes.toByteArray()))
                    .toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            throw new InvalidException("its percent-encoded octets are not UTF-8");
        }
    }

    /** RFC 3986 unreserved and reserved characters: the characters a URI may have besides '%'. */
    private static boolean uriChar(char c) {
        // '%' is absent from this list because parse handles it separately; spaces, quotes and all
        // non-ASCII characters are refused.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || "-._~:/?#[]@!$&'()*+,;=".indexOf(c) >= 0;
    }

    /**
     * The value of one hex digit, 0 to 15 in either case, for example 'b' gives 11; -1 marks a
     * character that is not a hex digit.
     */
    private static int hex(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    /** Whether this link installs for a dedicated server rather than the client. */
    public boolean isServer() {
        return SIDE_SERVER.equals(side);
    }

    /** The {@code <module-path>[#variant][@version]} argument the engine understands. */
    public String packageArgument() {
        return modulePath
                + (variant.isEmpty() ? "" : "#" + variant)
                + (version.isEmpty() ? "" : "@" + version);
    }

    @Override public String toString() {
        return "DeepLink{" + packageArgument() + ", side=" + side + "}";
    }

    /** Thrown by {@link DeepLink#parse} for an invalid link. */
    public static final class InvalidException extends Exception {
        public InvalidException(String message) { super(message); }
    }
}
