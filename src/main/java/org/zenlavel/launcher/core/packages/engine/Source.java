/*
 * Parses a package source spec into one of three kinds: a repository module path with an optional
 * variant and ref, an https URL with an optional variant, or a local path. Each part is checked,
 * and a bad part throws IllegalArgumentException with a short reason. check and parse both go
 * through the private of, which picks the kind from the spec's prefix, splits off the variant and
 * ref, and passes them to the constructor. The constructor sorts the ref into version, branch, tag
 * or rev, and builds the canonical text that toString returns. expandBare is a separate helper
 * that parsing never calls.
 */
package org.zenlavel.launcher.core.packages.engine;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * A package source, parsed from a spec string:
 *
 * <ul>
 *   <li>a repository: {@code MODULE_PATH[#VARIANT][@REF]}, where {@code REF} is a version,
 *       {@code branch:NAME}, {@code tag:NAME} or {@code rev:COMMIT};</li>
 *   <li>a package URL: {@code https://URL[#VARIANT]};</li>
 *   <li>a local path: {@code ABSOLUTE_PATH[#VARIANT]} or {@code file:URI[#VARIANT]}; a
 *       {@code #} in an absolute path that exists is part of the path.</li>
 * </ul>
 */
public final class Source {

    public enum Kind {
        /** A repository, named by its module path. */
        REPO,
        /** A package downloaded over {@code https://}. */
        URL,
        /** A local filesystem path. */
        LOCAL
    }

    final Kind kind;
    /** For {@link Kind#REPO}: the module path.
     *  For {@link Kind#URL}: the URL without the variant.
     *  For {@link Kind#LOCAL}: the absolute path. */
    final String location;
    /** The {@code #VARIANT} part, {@code ""} when none. */
    final String variant;
    /** The version ref, {@code null} when none. */
    final SemVer version;
    /** The branch ref, {@code null} when none. */
    final String branch;
    /** The tag ref, {@code null} when none. */
    final String tag;
    /** The commit id of a {@code rev:} ref, lowercased; {@code null} when none. */
    final String rev;

    /**
     * Canonical spec, built once in the constructor; LOCAL paths appear in it as file: URIs.
     */
    private final String text;

    /**
     * The ref prefixes are tested in a fixed order: branch:, tag:, rev:, then a version, so
     * "tag:1.0.0" becomes a tag and not a version. A ref that fits none of them throws, which
     * leaves all four ref fields null only when ref is null.
     */
    private Source(Kind kind, String location, String variant, String ref) {
        this.kind = kind;
        this.location = location;
        this.variant = variant;
        String version = null, branch = null, tag = null, rev = null;
        if (ref != null) {
            if (ref.startsWith("branch:") || ref.startsWith("tag:")) {
                // Everything after the first colon is the name, e.g. "branch:feat/x" gives
                // "feat/x". isRefName rejects ':', so "branch:a:b" fails here.
                String name = ref.substring(ref.indexOf(':') + 1);
                if (!Source.isRefName(name)) {
                    throw new IllegalArgumentException("'" + name + "' is not a valid git ref name");
                }
                if (ref.startsWith("tag:")) tag = name;
                else branch = name;
            } else if (ref.startsWith("rev:")) {
                String r = ref.substring(4);
                if (!COMMIT.matcher(r).matches()) {
                    throw new IllegalArgumentException("'" + r + "' is not a commit id");
                }
                // Lowercasing lets two revs that differ only in hex case compare equal. The text
                // below still keeps the ref exactly as the user typed it.
                rev = r.toLowerCase(Locale.ROOT);
            } else if (SemVer.parse(ref) != null) {
                version = ref;
            } else {
                throw new IllegalArgumentException(
                        "'" + ref + "' is not a version, branch:, tag: or rev: ref");
            }
        }
        this.version = version != null ? SemVer.parse(version) : null;
        this.branch = branch;
        this.tag = tag;
        this.rev = rev;
        // Example: LOCAL "/tmp/p" with variant "x" and ref null gives fileUri("/tmp/p") + "#x". A
        // REPO source gives location#variant@ref.
        StringBuilder b = new StringBuilder(kind == Kind.LOCAL ? fileUri(location) : location);
        if (!variant.isEmpty()) b.append('#').append(variant);
        if (ref != null) b.append('@').append(ref);
        this.text = b.toString();
    }

    /** Whether the spec pinned any ref. */
    public boolean hasRef() {
        // True exactly when the constructor received a non-null ref, since each accepted ref form
        // sets one of these fields.
        return version != null || branch != null || tag != null || rev != null;
    }

    /** The identity of this source on the given repository: {@code REPO[#VARIANT]}. */
    public String identity(String repo) {
        return variant.isEmpty() ? repo : repo + "#" + variant;
    }

    /** The prefix given to a bare package name, see {@link #expandBare}. */
    public static final String BARE_PREFIX = "github.com/example-org/";

    // A lowercase word, optionally followed by one slash-separated part.
    private static final Pattern VARIANT = Pattern.compile("[a-z0-9_]+(/[a-z0-9_]+)?");
    // A full-length commit id.
    private static final Pattern COMMIT = Pattern.compile("[0-9A-Fa-f]{40}");

    // An absolute https:// URL; group 2 is the host, group 5 the port.
    private static final Pattern URL = Pattern.compile(
            "https://(?:([A-Za-z0-9._~!$&'()*+,;=:-]|%[0-9A-Fa-f]{2})*@)?"
                    + "(\\[[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*(%25[A-Za-z0-9._~-]+)?]|[A-Za-z0-9_-]+(\\.[A-Za-z0-9_-]+)*\\.?)"
                    + "(:[0-9]*)?([/?]([A-Za-z0-9._~!$&'()*+,;=:@/?-]|%[0-9A-Fa-f]{2})*)?");

    /** A short description of why {@code spec} is not a valid source, or
     *  {@code null} if it is. */
    public static String check(String spec) {
        // Runs the full parse, so a local spec also triggers the file-existence check in of.
        try {
            Source.of(spec);
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /**
     * Letters, digits and -._~ are allowed, but an element may not start or end with a dot.
     * Reserved device names are matched case-insensitively on the part before the first dot, so
     * "aux.txt" (stem "AUX") is rejected. An element whose stem ends in a tilde and digits, like
     * "foo~1", is rejected too.
     */
    private static String checkElement(String element) {
        if (element.startsWith(".")) return "leading dot in path element";
        if (element.endsWith(".")) return "trailing dot in path element";
        for (int i = 0; i < element.length(); ++i) {
            char c = element.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z') || "-._~".indexOf(c) >= 0)) {
                return "invalid char '" + c + "'";
            }
        }
        int dot = element.indexOf('.');
        String stem = (dot < 0 ? element : element.substring(0, dot)).toUpperCase(Locale.ROOT);
        if (stem.matches("CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]")) {
            return "'" + element + "' disallowed as path element";
        }
        if (stem.matches(".*~[0-9]+")) return "trailing tilde and digits in path element";
        return null;
    }

    /** Why {@code path} is not a valid module path, or {@code null} when it is. */
    public static String checkModulePath(String path) {
        // The checks run in order, so the first failure is the reason returned. The first element
        // must contain a dot and use only lowercase letters, digits, '-' and '.': "github.com/x"
        // passes, "GitHub.com/x" fails at the 'G', and "foo/bar" fails for the missing dot.
        if (path.isEmpty()) return "empty string";
        if (path.startsWith("-")) return "leading dash";
        if (path.contains("//")) return "double slash";
        if (path.endsWith("/")) return "trailing slash";
        int slash = path.indexOf('/');
        String first = slash < 0 ? path : path.substring(0, slash);
        if (first.isEmpty()) return "leading slash";
        if (!first.contains(".")) return "missing dot in first path element";
        for (int i = 0; i < first.length(); ++i) {
            char c = first.charAt(i);
            if (!(c == '-' || c == '.' || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z'))) {
                return "invalid char '" + c + "' in first path element";
            }
        }
        // Empty elements cannot reach here, because "//", a trailing slash and a leading slash
        // were all rejected above.
        for (String element : path.split("/")) {
            String bad = checkElement(element);
            if (bad != null) return bad;
        }
        return majorVersionOk(path) ? null : "invalid version suffix";
    }

    /**
     * Leading zeros are stripped from the port, so ":08080" gives "8080", while ":0" and a bare
     * ":" give "", which is accepted.
     */
    private static void checkUrl(String url) {
        Matcher m = URL.matcher(url);
        String port = m.matches() && m.group(5) != null
                ? m.group(5).replaceFirst(":0*", "") : "";
        // The length test runs before parseInt, so a long digit run is rejected instead of
        // overflowing int. A bracketed host made only of digits and dots is also rejected.
        if (!m.matches() || port.length() > 5 || (!port.isEmpty() && Integer.parseInt(port) > 65535)
                || m.group(2).matches("\\[[0-9.]*]")) {
            throw new IllegalArgumentException("'" + url + "' is not a valid absolute https:// URL");
        }
    }

    /** Prefixes a spec whose name (before any {@code '@'} or {@code '#'}) has no {@code '/'}
     *  with {@link #BARE_PREFIX}; {@code null}, empty and {@code @...} specs and all others
     *  are returned unchanged. */
    public static String expandBare(String spec) {
        if (spec == null || spec.isEmpty() || spec.startsWith("@")) return spec;
        int at = spec.indexOf('@');
        String head = at < 0 ? spec : spec.substring(0, at);
        int hash = head.indexOf('#');
        if (hash >= 0) head = head.substring(0, hash);
        return !head.isEmpty() && head.indexOf('/') < 0 ? BARE_PREFIX + spec : spec;
    }

    /** The {@code file:} URI of an absolute path. */
    public static String fileUri(String absolutePath) {
        try {
            // URI throws URISyntaxException when a scheme and host are given with a relative path,
            // which is turned into the "not an absolute path" error. toASCIIString percent-encodes
            // characters outside ASCII.
            return new URI("file", "", absolutePath, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("'" + absolutePath + "' is not an absolute path");
        }
    }

    /** Whether {@code name} may come after {@code branch:}/{@code tag:} in a ref: a valid
     *  git ref name. */
    public static boolean isRefName(String name) {
        // Returns false for: an empty name, "@", a leading or trailing slash, a trailing dot,
        // "//", "..", "@{", control characters, DEL, and any of space ~^:?*[\. Any slash-separated
        // component that starts with a dot or ends in ".lock" also fails.
        if (name.isEmpty() || name.equals("@") || name.startsWith("/")
                || name.endsWith("/") || name.endsWith(".") || name.contains("//")
                || name.contains("..") || name.contains("@{")) return false;
        for (int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7f || " ~^:?*[\\".indexOf(c) >= 0) return false;
        }
        for (String element : name.split("/")) {
            if (element.startsWith(".") || element.endsWith(".lock")) return false;
        }
        return true;
    }

    /** Whether {@code segment} is a well-formed {@code #VARIANT}. */
    public static boolean isVariant(String segment) {
        return VARIANT.matcher(segment).matches();
    }

    /** Whether the major-version suffix of a module path is valid: {@code gopkg.in} paths
     *  need a {@code .vN} suffix, other paths may end in {@code /vN} with N above 1 and
     *  without dots. */
    private static boolean majorVersionOk(String path) {
        // gopkg.in paths must end in .vN with an optional -unstable, e.g. "gopkg.in/yaml.v3". For
        // other paths, the loop walks back over trailing digits and dots, noting whether any dot
        // appeared.
        if (path.startsWith("gopkg.in/")) {
            return path.matches("gopkg\\.in/.+\\.v(0|[1-9][0-9]*)(-unstable)?");
        }
        int i = path.length();
        boolean dotted = false;
        while (i > 0 && ((path.charAt(i - 1) >= '0' && path.charAt(i - 1) <= '9')
                || path.charAt(i - 1) == '.')) {
            dotted |= path.charAt(i - 1) == '.';
            --i;
        }
        // If no "/v" sits before that run, or the run is empty (as for a path ending in "/v"),
        // there is no suffix to judge. The i <= 1 test keeps charAt(i - 2) in range.
        if (i <= 1 || i == path.length() || path.charAt(i - 1) != 'v' || path.charAt(i - 2) != '/') {
            return true; // no /vN suffix
        }
        // "/v2" passes. "/v1", "/v02" and "/v2.1" (dotted) fail.
        String suffix = path.substring(i - 2);
        return !dotted && suffix.length() > 2 && suffix.charAt(2) != '0' && !suffix.equals("/v1");
    }

    /** Parses {@code spec}; throws {@link IllegalArgumentException} with the reason when it
     *  is not a valid source. */
    private static Source of(String spec) {
        // For a URL, the first '#' starts the variant, and the URL part can never carry a ref.
        if (spec.startsWith("https://")) {
            int hash = spec.indexOf('#');
            String location = hash < 0 ? spec : spec.substring(0, hash);
            checkUrl(location);
            return new Source(Kind.URL, location, variantAfter(spec, hash), null);
        }
        String head = spec;
        // A local source is an absolute path or a 'file:' URI; a '#' in an absolute path
        // that exists is part of the path, else the last '#' starts the variant.
        if (head.startsWith("/") || head.regionMatches(true, 0, "file:", 0, 5)) {
            // An absolute path that exists on disk is taken whole, so "/a#b" stays one path when
            // that file exists. A file: spec never gets this test and always splits at its last
            // '#'.
            int hash = head.startsWith("/") && new File(head).exists()
                    ? -1 : head.lastIndexOf('#');
            String location = hash < 0 ? head : head.substring(0, hash);
            // A file: location is turned into a plain absolute path, so LOCAL locations always
            // start with '/'.
            if (!location.startsWith("/")) location = pathOf(location);
            return new Source(Kind.LOCAL, location, variantAfter(spec, hash), null);
        }
        // Any other URI scheme is not a source.
        if (spec.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) {
            throw new IllegalArgumentException(
                    "only https:// URLs, local paths and repositories are sources");
        }
        // The ref starts after the first '@', and the variant after the first '#' before it. For
        // example, "example.com/m#a/b@tag:v1" gives name "example.com/m", variant "a/b" and ref
        // "tag:v1".
        int at = spec.indexOf('@');
        if (at >= 0) head = spec.substring(0, at);
        int hash = head.indexOf('#');
        String name = hash < 0 ? head : head.substring(0, hash);
        String bad = checkModulePath(name);
        if (bad != null) throw new IllegalArgumentException("'" + name + "' is not a valid module path: " + bad);
        return new Source(Kind.REPO, name, variantAfter(head, hash), at >= 0 ? spec.substring(at + 1) : null);
    }

    /** {@link #of}, reporting an invalid spec as a {@link PackageException}. */
    @SneakyThrows
    public static Source parse(String spec) {
        // The reason from of is carried into a PackageException of kind INVALID_ARGUMENT that
        // names the spec.
        try {
            return of(spec);
        } catch (IllegalArgumentException e) {
            throw new PackageException(PackageException.Kind.INVALID_ARGUMENT, spec,
                    "'" + spec + "' is not a valid source: " + e.getMessage());
        }
    }

    /** The absolute path of a {@code file:} URI that has no query string and an empty or
     *  {@code localhost} host. */
    public static String pathOf(String uri) {
        try {
            URI u = new URI(uri);
            String authority = u.getRawAuthority();
            if ("file".equalsIgnoreCase(u.getScheme()) && u.getRawQuery() == null
                    && u.getPath() != null && u.getPath().startsWith("/")
                    && (authority == null || authority.isEmpty() || authority.equalsIgnoreCase("localhost"))) {
                return u.getPath();
            }
        } catch (URISyntaxException ignored) {
            // throws below
        }
        throw new IllegalArgumentException("'" + uri + "' is not a valid file: URI of an absolute path");
    }

    /** The portion of {@code spec} after the separator at {@code index} (none, for <0). */
    private static String variantAfter(String spec, int index) {
        // An empty or malformed variant, such as the one after "x#", throws instead of being
        // dropped.
        if (index < 0) return "";
        String variant = spec.substring(index + 1);
        if (!Source.isVariant(variant)) {
            throw new IllegalArgumentException("'" + variant + "' is not a valid variant");
        }
        return variant;
    }

    @Override public String toString() {
        return text;
    }
}
