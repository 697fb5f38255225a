/*
 * Classifies catalog package tags and licenses. Raw tags go through PackageService.key and lose
 * any "category:" prefix. Hidden markers are then dropped, and the rest resolve through one
 * id-and-alias table to a fixed, ordered list of featured groups with localized labels. The tag
 * helpers all build on visibleTags, so they share its deduplication and first-seen order. For
 * licenses, a repository path picks an override id or falls back to the given id, and any id is
 * bucketed into a family by regexes tried in insertion order. Every table is filled once in static
 * initializers and only read after that.
 */
package org.zenlavel.launcher.core.packages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Catalog taxonomy: feature groups plus license families. */
public final class CatalogFacets {

    public static final class Featured {
        public final String id;
        final List<String> aliases;
        final String[] labels; // en / zh-Hans / zh-Hant

        public Featured(String id, String en, String hans, String hant, String... aliases) {
            this.id = id;
            // Arrays.asList wraps the varargs array as a fixed-size list, so a group built with no
            // aliases gets an empty list.
            this.aliases = Arrays.asList(aliases);
            this.labels = new String[]{en, hans, hant};
        }

        public String label(Locale loc) {
            // Any locale whose language is not "zh" gets the English label, including a locale
            // with an empty language.
            if (!"zh".equals(loc.getLanguage())) return labels[0];
            String c = loc.getCountry();
            // Traditional is chosen by either the script or the region. zh_TW gives the
            // Traditional label, while zh_CN or bare zh gives Simplified. The region test alone is
            // enough, so zh-Hans-TW still resolves to Traditional.
            boolean hant = "Hant".equals(loc.getScript())
                    || c.equals("TW") || c.equals("HK") || c.equals("MO");
            return labels[hant ? 2 : 1];
        }
    }

    /** Ordered feature groups and their alias sets. */
    public static final List<Featured> FEATURED = Collections.unmodifiableList(Arrays.asList(
            new Featured("library", "Library / API", "前置库 / API", "前置庫 / API",
                    "api", "modapi", "nativeapi", "event", "export", "form", "pland:library"),
            new Featured("utility", "Utility", "实用工具", "實用工具",
                    "tools", "essential", "inventory", "waila", "info-display", "tooltip",
                    "recipe-viewer", "item-list"),
            new Featured("management", "Server management", "服务器管理", "伺服器管理",
                    "backup", "ban", "whitelist", "login", "command", "land", "checkbag"),
            new Featured("game-mechanics", "Game mechanics", "游戏机制", "遊戲機制",
                    "gameplay", "vanilla-plus", "achievement"),
            new Featured("adventure", "Content & adventure", "内容与冒险", "內容與冒險",
                    "worldgen", "terrain", "biome"),
            new Featured("visual", "Visual & HUD", "视觉与界面", "視覺與介面",
                    "hud", "sidebar", "shader", "replay", "recording"),
            new Featured("economy", "Economy", "经济", "經濟",
                    "money"),
            new Featured("teleport", "Teleport", "传送", "傳送",
                    "tp", "waystones"),
            new Featured("anticheat", "Anti-cheat", "反作弊", "反作弊",
                    "antixray"),
            new Featured("optimization", "Optimization", "性能优化", "效能優化",
                    "performance", "cleaner"),
            new Featured("bugfix", "Bug fixes", "错误修复", "錯誤修復",
                    "fix"),
            new Featured("technology", "Technical & redstone", "技术与红石", "技術與紅石",
                    "redstone", "piston", "automation"),
            new Featured("protocol", "Protocol & multi-version", "协议与多版本", "協議與多版本",
                    "multiversion")
    ));

    /** group id or alias -> featured group, built once. */
    private static final Map<String, Featured> GROUP = new HashMap<>();
    static {
        // Each id is put before its aliases. If two entries share a key, the later group in
        // FEATURED overwrites the earlier one.
        for (Featured f : FEATURED) {
            GROUP.put(f.id, f);
            for (String a : f.aliases) GROUP.put(a, f);
        }
    }

    /** Hidden bare tags: loader refs and package-type/side markers, not facets. */
    private static final Set<String> HIDDEN = new HashSet<>(Arrays.asList(
            "levilamina", "ll", "mod", "plugin", "native", "client", "server", "minecraft-bedrock"));

    // ---- license families ----

    public static final String PERMISSIVE = "permissive";
    public static final String WEAK_COPYLEFT = "weak-copyleft";
    public static final String COPYLEFT = "copyleft";
    public static final String OTHER = "other";
    public static final String NONE = "none";

    public static final List<String> FAMILIES = Collections.unmodifiableList(Arrays.asList(
            PERMISSIVE, WEAK_COPYLEFT, COPYLEFT, OTHER, NONE));

    /**
     * The insertion order of this LinkedHashMap is the order in which licenseFamily tries
     * patterns, and the first match wins.
     */
    private static final Map<String, Pattern> FAMILY_IDS = new LinkedHashMap<>();
    static {
        // SPDX ids; anything unrecognised falls into "other".
        FAMILY_IDS.put(PERMISSIVE, Pattern.compile(
                "^(?:MIT|APACHE-2\\.0|BSD-.+|ISC|ZLIB|CC0-1\\.0|UNLICENSE|0BSD)$"));
        FAMILY_IDS.put(WEAK_COPYLEFT, Pattern.compile(
                "^(?:LGPL-.+|MPL-2\\.0|EPL-2\\.0)$"));
        FAMILY_IDS.put(COPYLEFT, Pattern.compile(
                "^(?:A?GPL-.+)$"));
    }

    // <owner>/<repo> (last two path segments) -> SPDX id, taking precedence
    // over the license passed in.
    private static final Map<String, String> LICENSE_OVERRIDES = new HashMap<>();
    static {
        LICENSE_OVERRIDES.put("sample-dev/bschat", "AGPL-3.0");
        LICENSE_OVERRIDES.put("demo-dev/hologramlib", "MIT");
    }

    private CatalogFacets() { }

    // ---- plugin tags ----

    public static String normalizeTag(String raw) {
        // The prefix is stripped from the result of key, not from the raw input. A key of
        // "category:economy" yields "economy".
        String t = PackageService.key(raw);
        return t.startsWith("category:") ? t.substring("category:".length()) : t;
    }

    public static boolean hiddenTag(String tag) {
        // The check runs on the normalized tag, so "category:mod" is hidden just like "mod".
        return tag.isEmpty() || HIDDEN.contains(tag)
                || tag.startsWith("platform:") || tag.startsWith("type:");
    }

    public static Featured featured(String tag) {
        // Returns null for any tag that is neither a group id nor an alias.
        return GROUP.get(normalizeTag(tag));
    }

    /** Facet key (featured group id or bare tag) for classification, or null. */
    public static String tagKey(String raw) {
        String t = normalizeTag(raw);
        if (hiddenTag(t)) return null;
        Featured f = GROUP.get(t);
        // Aliases collapse onto their group id, so "tp" becomes "teleport", while an unknown tag
        // such as "foo" passes through as "foo".
        return f != null ? f.id : t;
    }

    public static List<String> tagKeys(List<String> tags) {
        // The LinkedHashSet drops duplicates but keeps first-seen order. For example,
        // ["money","economy","tp"] yields ["economy","teleport"].
        Set<String> out = new LinkedHashSet<>();
        for (String raw : tags) {
            String k = tagKey(raw);
            if (k != null) out.add(k);
        }
        // A fresh ArrayList is returned, and plainTagsOf and rawTagsOf depend on it being mutable
        // when they call removeIf.
        return new ArrayList<>(out);
    }

    /** Display tags: normalized, hidden markers removed, order preserved. */
    public static List<String> visibleTags(List<String> tags) {
        Set<String> out = new LinkedHashSet<>();
        for (String raw : tags) {
            String t = normalizeTag(raw);
            if (!hiddenTag(t)) out.add(t);
        }
        return new ArrayList<>(out);
    }

    /** Visible tags that do not belong to any featured group. */
    public static List<String> plainTagsOf(List<String> tags) {
        List<String> list = visibleTags(tags);
        // This removes tags that are group ids as well as aliases.
        list.removeIf(GROUP::containsKey);
        return list;
    }

    /** Visible tags that map to the given featured group. */
    public static List<String> rawTagsOf(Featured f, List<String> tags) {
        List<String> list = visibleTags(tags);
        // The comparison is by identity, which works because GROUP holds the same Featured
        // instances as FEATURED. Tags in no group map to null and are removed.
        list.removeIf(t -> GROUP.get(t) != f);
        return list;
    }

    /** Unique featured groups present on tags, in canonical order. */
    public static List<Featured> featuredTagsOf(List<String> tags) {
        // The set only records which groups were hit. Output order comes from walking FEATURED,
        // not from the order of the tags.
        Set<Featured> hit = new HashSet<>();
        for (String raw : visibleTags(tags)) {
            Featured f = GROUP.get(raw);
            if (f != null) hit.add(f);
        }
        List<Featured> out = new ArrayList<>();
        for (Featured f : FEATURED) {
            if (hit.contains(f)) out.add(f);
        }
        return out;
    }

    // ---- licenses ----

    /** License id -> family bucket; null or empty gives NONE. */
    public static String licenseFamily(String spdxId) {
        if (spdxId == null || spdxId.isEmpty()) return NONE;
        // Locale.ROOT keeps upper-casing independent of the default locale, such as Turkish dotted
        // and dotless i.
        String u = spdxId.toUpperCase(Locale.ROOT);
        for (Map.Entry<String, Pattern> e : FAMILY_IDS.entrySet()) {
            if (e.getValue().matcher(u).matches()) return e.getKey();
        }
        // Any non-empty id that matches no pattern, such as "Proprietary", lands here.
        return OTHER;
    }

    public static String licenseOf(String path, String spdxId) {
        String k = PackageService.key(path);
        // String.split drops trailing empty strings, so "a/owner/repo/" still ends in owner and
        // repo, giving the key "owner/repo". A path with fewer than two segments gives an empty
        // key.
        String[] p = k.split("/");
        String key = p.length >= 2 ? p[p.length - 2] + "/" + p[p.length - 1] : "";
        String o = LICENSE_OVERRIDES.get(key);
        return o != null ? o : PackageService.trim(spdxId);
    }

    /** Membership test: is `tag` NOT part of `f`? */
    public static boolean isNotInGroup(Featured f, String tag) {
        // Unlike featured, the tag is not normalized here. An unknown tag maps to null, so it
        // counts as outside every non-null group.
        return GROUP.get(tag) != f;
    }
}
