/*
 * Translates between legacy variant names ("client" or "client_<base>") and canonical ones, and
 * cleans names and text for display. fold rewrites a variant map older than the TOML format so
 * each legacy variant's client files replace those of its canonical variant, platform by platform.
 */
package org.zenlavel.launcher.core.packages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public final class LegacyVariants {

    static final String CLIENT = "client";

    private static final int TOML_FORMAT = 4;

    private static final Pattern VARIANT = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    private static final Pattern INTERNAL =
            Pattern.compile(Pattern.quote("zenlavel.internal/"), Pattern.CASE_INSENSITIVE);

    private LegacyVariants() {
    }

    /**
     * "client" maps to "", and "client_foo" maps to "foo". Anything else maps to null, including
     * "client_" and a base that starts with a dot.
     */
    public static String base(String variant) {
        if (variant == null) {
            return null;
        }
        if (variant.equals(CLIENT)) {
            return "";
        }
        if (variant.startsWith("client_")) {
            String base = variant.substring("client_".length());
            if (VARIANT.matcher(base).matches()) {
                return base;
            }
        }
        return null;
    }

    /**
     * Inverse of base: null or "" gives "client", and "foo" gives "client_foo".
     */
    public static String legacy(String canonicalVariant) {
        return canonicalVariant == null || canonicalVariant.isEmpty()
                ? CLIENT : CLIENT + "_" + canonicalVariant;
    }

    /**
     * Returns the canonical name when variant is legacy, and otherwise the name unchanged, with
     * null as "".
     */
    public static String foldName(String variant) {
        String base = base(variant);
        return base != null ? base : variant == null ? "" : variant;
    }

    /**
     * Both sides are trimmed and folded before a case-insensitive comparison, so "client_Foo"
     * equals "foo" and "client" equals "".
     */
    public static boolean same(String a, String b) {
        return foldName(a == null ? "" : a.trim())
                .equalsIgnoreCase(foldName(b == null ? "" : b.trim()));
    }

    /**
     * Rewrites a legacy variant that follows '#': "a#client_x" becomes "a#x", and "a#client"
     * becomes "a". Text without '#', or with a non-legacy variant, is returned unchanged.
     */
    public static String displayIdentity(String name) {
        if (name == null) {
            return "";
        }
        if (ContentPackages.isContent(name)) {
            name = name.trim().substring(ContentPackages.INTERNAL.length());
        }
        int hash = name.indexOf('#');
        if (hash < 0) {
            return name;
        }
        String base = base(name.substring(hash + 1));
        if (base == null) {
            return name;
        }
        return base.isEmpty() ? name.substring(0, hash) : name.substring(0, hash + 1) + base;
    }

    public static String displayText(String text) {
        // Removes every "zenlavel.internal/", ignoring case; null stays null.
        return text == null ? null : INTERNAL.matcher(text).replaceAll("");
    }

    // Before the TOML format, client files of "client_<base>" variants are merged into the "<base>" variant.
    public static Map<String, List<CatalogModels.Detail.Entry>> fold(
            Integer format, Map<String, List<CatalogModels.Detail.Entry>> variants) {
        // A null format counts as older than the TOML format.
        if (variants == null || format != null && format >= TOML_FORMAT) {
            return variants;
        }
        Map<String, List<CatalogModels.Detail.Entry>> out = new LinkedHashMap<>(variants);
        // Sorted names give a fixed processing order, and iterating over a copy of the names keeps
        // removals from disturbing the loop.
        for (String name : new TreeSet<>(variants.keySet())) {
            String base = base(name);
            List<CatalogModels.Detail.Entry> files = CatalogModels.Detail.list(variants.get(name));
            List<CatalogModels.Detail.Entry> clients = new ArrayList<>();
            for (CatalogModels.Detail.Entry file : files) {
                if (isClient(file)) {
                    clients.add(file);
                }
            }
            // Non-legacy names, and legacy names without client files, are left as they are.
            if (base == null || clients.isEmpty()) {
                continue;
            }
            Set<String> platforms = new HashSet<>();
            for (CatalogModels.Detail.Entry file : clients) {
                platforms.add(platformKey(file));
            }
            List<CatalogModels.Detail.Entry> merged = new ArrayList<>();
            for (CatalogModels.Detail.Entry file
                    : CatalogModels.Detail.list(out.get(base))) {
                // For each platform the legacy variant covers, the canonical variant's client
                // files are replaced, while its other files remain. Example: "client_x" with an
                // android client file, and "x" with an android client file and a server file,
                // leave "x" holding the server file plus client_x's android file. "client_x" is
                // then removed, along with any non-client files it had.
                if (isClient(file) && platforms.contains(platformKey(file))) {
                    continue;
                }
                merged.add(file);
            }
            merged.addAll(clients);
            out.put(base, merged);
            out.remove(name);
        }
        return out;
    }

    private static boolean isClient(CatalogModels.Detail.Entry file) {
        // The side is trimmed and compared ignoring case. A null entry or a null side counts as
        // not client.
        String side = file == null || file.side == null ? "" : file.side.trim();
        return CLIENT.equalsIgnoreCase(side);
    }

    private static String platformKey(CatalogModels.Detail.Entry file) {
        String platform = file.platform == null ? "" : file.platform.trim();
        return platform.toLowerCase(Locale.ROOT);
    }
}
