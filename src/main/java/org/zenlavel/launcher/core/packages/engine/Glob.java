/*
 * Matches slash-separated paths against glob patterns. matches splits both strings into segments,
 * and segments walks them, expanding "**" over any run of segments. segment then matches one
 * segment character by character, using bracket for "[...]" sets. check and matching share
 * bracket: with validateOnly set it reports invalid sets as -2, and during matching an invalid but
 * terminated set still matches as parsed. A "[" with no closing "]" is read as a literal character
 * in both.
 */
package org.zenlavel.launcher.core.packages.engine;

import java.util.Arrays;

/**
 * A glob matcher for paths.
 *
 * <p>Segments are separated by {@code /}. {@code **} matches any run of
 * segments, {@code *} any run of characters within a segment, {@code ?} one
 * character, and {@code [set]} a bracket expression with {@code !} negation,
 * ranges, {@code [:class:]} classes and {@code [.x.]} and {@code [=x=]} single
 * characters. Classes follow the {@code C} locale, not Java's Unicode. A
 * pattern ending in {@code /} matches a directory and everything below it.</p>
 */
final class Glob {

    private Glob() {}

    /** Whether the pattern segment from {@code p} matches the text from {@code t}. */
    private static boolean segment(String pattern, int p, String text, int t) {
        while (p < pattern.length()) {
            char pc = pattern.charAt(p);
            if (pc == '*') {
                // A star tries every split point from t to the end of the text, including none;
                // "a*c" against "abbc" succeeds once the rest "c" matches from index 3.
                for (int i = t; i <= text.length(); i++) {
                    if (segment(pattern, p + 1, text, i)) return true;
                }
                return false;
            }
            // Text running out while pattern remains fails; only a trailing '*' can match an empty
            // remainder, and it is handled above.
            if (t == text.length()) return false;
            char tc = text.charAt(t);
            if (pc == '[') {
                int bracket = bracket(pattern, p, tc, false);
                // bracket returns -1 only for an unterminated set; the '[' then falls through and
                // must equal the text character literally.
                if (bracket <= 0) {
                    // Not a valid bracket: literal.
                } else if ((bracket & 1) == 0) {
                    return false;
                } else {
                    // The encoded result is halved to get the index after ']'. For "[a-c]x" with
                    // text 'b' bracket returns 11, an odd value meaning a match, and p becomes 5.
                    p = bracket / 2;
                    t++;
                    continue;
                }
            }
            if (pc == '?' || pc == tc) {
                p++;
                t++;
                continue;
            }
            return false;
        }
        return t == text.length();
    }

    /**
     * Reads the bracket expression at {@code p}. Returns twice the index after it,
     * plus one when {@code text} matches it; -1 when it is unterminated; and -2
     * when {@code validateOnly} and it is invalid.
     */
    private static int bracket(String pattern, int p, char text, boolean validateOnly) {
        int i = p + 1;
        // '!' right after '[' negates the set. "first" lets a ']' in the first member position be
        // an ordinary member, so "[]a]" matches ']' or 'a'.
        boolean negated = i < pattern.length() && pattern.charAt(i) == '!';
        if (negated) i++;
        boolean first = true;
        // check rejects a set that opens with '^' unless it is negated; while matching, that '^'
        // is just an ordinary member.
        boolean invalid = i < pattern.length()
                && pattern.charAt(i) == '^'
                && !negated;
        boolean matched = false;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c == ']' && !first) {
                if (invalid && validateOnly) return -2;
                // The encoding packs the index and the result together: "[abc]" at p 0 ends at
                // index 5, so the value is 10, or 11 when matched differs from negated.
                return (i + 1) * 2 + (matched != negated ? 1 : 0);
            }
            first = false;
            char low = c;
            // "[:", "[." and "[=" open a nested item that ends at the matching ":]", ".]" or "=]";
            // without that closer the whole set counts as unterminated.
            if (c == '[' && i + 1 < pattern.length() && ":.=".indexOf(pattern.charAt(i + 1)) >= 0) {
                char kind = pattern.charAt(i + 1);
                String marker = new String(new char[] {kind, ']'});
                int end = pattern.indexOf(marker, i + 2);
                if (end < 0) return -1;
                String name = pattern.substring(i + 2, end);
                i = end + 2;
                if (kind == ':') {
                    int cls = Arrays.asList(CLASSES).indexOf(name);
                    invalid |= cls < 0;
                    if (cls >= 0 && inClass(cls, text)) matched = true;
                    // A class cannot be the low end of a range, so the range step is skipped; an
                    // unknown class name matches nothing and makes the set invalid.
                    continue;
                } else {
                    // A "[.x.]" or "[=x=]" stands for its one character; an empty name yields 0 as
                    // the bound, and any length other than one is invalid.
                    low = name.isEmpty() ? 0 : name.charAt(0);
                    invalid |= name.length() != 1;
                }
            } else {
                i++;
            }
            char high = low;
            // A '-' followed by ']' is a literal member, so "[a-]" matches 'a' or '-'. Otherwise
            // "a-z" becomes a range, and "z-a" is marked invalid because high < low.
            if (i + 1 < pattern.length() && pattern.charAt(i) == '-' && pattern.charAt(i + 1) != ']') {
                high = pattern.charAt(i + 1);
                if (high == '[' && i + 2 < pattern.length() && ".=".indexOf(pattern.charAt(i + 2)) >= 0) {
                    String marker = new String(new char[] {pattern.charAt(i + 2), ']'});
                    int end = pattern.indexOf(marker, i + 3);
                    if (end < 0) return -1;
                    // The upper bound may also be "[.x.]" or "[=x=]"; the closer must sit exactly
                    // two characters after '[', meaning one character inside.
                    invalid |= end != i + 4;
                    high = pattern.charAt(i + 3);
                    i = end + 2;
                } else {
                    i += 2;
                }
                invalid |= high < low;
            }
            if (text >= low && text <= high) matched = true;
        }
        return -1;
    }

    private static final String[] CLASSES = {
        "alnum", "alpha", "blank", "cntrl", "digit", "graph",
        "lower", "print", "punct", "space", "upper", "xdigit"
    };

    private static boolean inClass(int cls, char c) {
        switch (CLASSES[cls]) {
            // Each class is limited to ASCII so results follow the C locale; for example 'é' is a
            // letter to Java but not alpha here.
            case "alnum": return c < 0x80 && Character.isLetterOrDigit(c);
            case "alpha": return c < 0x80 && Character.isLetter(c);
            case "blank": return c == ' ' || c == '\t';
            case "cntrl": return c < ' ' || c == 0x7f;
            case "digit": return c >= '0' && c <= '9';
            case "graph": return c > ' ' && c < 0x7f;
            case "lower": return c >= 'a' && c <= 'z';
            case "print": return c >= ' ' && c < 0x7f;
            case "punct": return c > ' ' && c < 0x7f && !Character.isLetterOrDigit(c);
            case "space": return c == ' ' || c >= '\t' && c <= '\r';
            case "upper": return c >= 'A' && c <= 'Z';
            // Only "xdigit" reaches the default branch, since cls always indexes CLASSES.
            default: return c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
        }
    }

    /** Whether a path contains a glob metacharacter, i.e. is a pattern. */
    public static boolean hasMeta(String path) {
        // Escapes are not considered, so any '*', '?' or '[' makes the path a pattern.
        return path.indexOf('*') >= 0 || path.indexOf('?') >= 0 || path.indexOf('[') >= 0;
    }

    /** Whether {@code pattern} is a valid glob. */
    public static boolean isValid(String pattern) {
        return check(pattern) == null;
    }

    /** Why {@code pattern} is not a valid glob, or {@code null} when it is. */
    public static String check(String pattern) {
        if (pattern.isEmpty()) {
            return "it is empty";
        } else if (pattern.startsWith("/")) {
            return "it starts with '/'";
        } else if (pattern.contains("//")) {
            return "it contains '//'";
        } else if (pattern.indexOf('\\') >= 0) {
            return "it contains '\\'";
        }
        // A plain split drops trailing empty pieces, so a final '/' for directory patterns passes;
        // leading and doubled slashes were already rejected.
        for (String segment : pattern.split("/")) {
            for (int index = 0; index < segment.length(); index++) {
                if (segment.charAt(index) == '[') {
                    // The text character 0 is a placeholder, since only the -2 result and the end
                    // index are used.
                    int end = bracket(segment, index, (char) 0, true);
                    if (end == -2) {
                        return "it has an invalid bracket expression in '" + segment + "'";
                    } else if (end > 0) {
                        // The loop's increment then lands on the character after ']', so the
                        // inside of a valid set is not rescanned as further brackets.
                        index = end / 2 - 1;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Whether {@code filter} matches {@code path}; a filter ending in '/' also
     * matches everything below a directory it matches.
     */
    public static boolean matches(String filter, String path) {
        boolean directory = filter.endsWith("/"), dir = path.endsWith("/");
        // The limit -1 keeps empty segments, so "a//b" and "" keep their empty pieces and match
        // only patterns that have the same ones.
        String[] p = (directory ? filter.substring(0, filter.length() - 1) : filter).split("/", -1);
        String[] s = (dir ? path.substring(0, path.length() - 1) : path).split("/", -1);
        // A plain filter never matches a directory path; "*.so" matches "x.so" but not "x.so/".
        if (!directory) return !dir && segments(p, 0, s, 0, s.length);
        // For filter "a/" and path "a/b" the prefix of length 1 matches. For file path "a" the
        // full-length prefix is skipped because the path is not a directory, so a directory filter
        // never matches a plain file of the same name.
        for (int i = 0; i <= s.length; i++) {
            // A directory filter matches any leading run of the path's segments.
            if ((i < s.length || dir) && segments(p, 0, s, 0, i)) return true;
        }
        return false;
    }

    // ** matches any run of segments, including none.
    private static boolean segments(String[] p, int pi, String[] s, int si, int n) {
        // n is the prefix length being tried, so the pattern must use up exactly the first n
        // segments, not necessarily the whole path.
        if (pi == p.length) return si == n;
        if (p[pi].equals("**")) {
            for (int i = si; i <= n; i++) {
                if (segments(p, pi + 1, s, i, n)) return true;
            }
            return false;
        }
        return si < n
                && segment(p[pi], 0, s[si], 0)
                && segments(p, pi + 1, s, si + 1, n);
    }

}
