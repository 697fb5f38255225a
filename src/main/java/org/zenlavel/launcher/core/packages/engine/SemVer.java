/*
 * Semantic versions (SemVer 2.0) and the ranges the package files use. parse is strict and gives
 * null for anything that is not a version. A Range is alternatives joined by "||", each a set of
 * comparators separated by spaces or "&&": an operator (=, >, >=, <, <=, ~, ^) before a full version,
 * or a bare wildcard "*", "X.*" or "X.Y.*". Versions are compared by precedence only, so "*"
 * matches pre-releases too.
 */
package org.zenlavel.launcher.core.packages.engine;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SemVer implements Comparable<SemVer> {
    private static final String NUMBER = "0|[1-9][0-9]*";
    private static final String IDENTIFIER = "(?:" + NUMBER + "|[0-9]*[A-Za-z-][0-9A-Za-z-]*)";
    private static final Pattern VERSION = Pattern.compile("(" + NUMBER + ")\\.(" + NUMBER + ")\\.(" + NUMBER + ")"
            + "(?:-(" + IDENTIFIER + "(?:\\." + IDENTIFIER + ")*))?(?:\\+([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?");

    public final BigInteger major;
    public final BigInteger minor;
    public final BigInteger patch;
    /** Pre-release identifiers; empty for a release. */
    private final List<String> pre;
    private final String build;

    private SemVer(BigInteger major, BigInteger minor, BigInteger patch, List<String> pre, String build) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.pre = pre;
        this.build = build;
    }

    /** The version, or null when the text is null or no SemVer 2.0 version. */
    public static SemVer parse(String text) {
        Matcher m = text == null ? null : VERSION.matcher(text);
        if (m == null || !m.matches()) return null;
        return new SemVer(new BigInteger(m.group(1)), new BigInteger(m.group(2)), new BigInteger(m.group(3)),
                m.group(4) == null ? List.of() : Arrays.asList(m.group(4).split("\\.")), m.group(5));
    }

    @Override
    public int compareTo(SemVer o) {
        int c = major.compareTo(o.major);
        if (c == 0) c = minor.compareTo(o.minor);
        if (c == 0) c = patch.compareTo(o.patch);
        if (c != 0) return c;
        // A release ranks above its pre-releases.
        if (pre.isEmpty() || o.pre.isEmpty()) return Boolean.compare(pre.isEmpty(), o.pre.isEmpty());
        for (int i = 0; i < Math.min(pre.size(), o.pre.size()); i++) {
            String a = pre.get(i);
            String b = o.pre.get(i);
            boolean an = a.matches("[0-9]+");
            boolean bn = b.matches("[0-9]+");
            c = an && bn ? new BigInteger(a).compareTo(new BigInteger(b)) : an != bn ? (an ? -1 : 1) : a.compareTo(b);
            if (c != 0) return c;
        }
        return Integer.compare(pre.size(), o.pre.size());
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch + (pre.isEmpty() ? "" : "-" + String.join(".", pre))
                + (build == null ? "" : "+" + build);
    }

    /** A set of versions. */
    public static final class Range {
        private static final Pattern COMPARATOR = Pattern.compile("(>=|<=|>|<|=|~|\\^)?(.+)");
        private static final Pattern WILDCARD = Pattern.compile("\\*|(" + NUMBER + ")\\.(?:(" + NUMBER + ")\\.)?\\*");

        /** Alternatives, each a list of {lowest allowed or null, inclusive?, highest or null, inclusive?}. */
        private final List<List<Object[]>> alternatives;

        private Range(List<List<Object[]>> alternatives) {
            this.alternatives = alternatives;
        }

        /** The range, or null when the text is none. */
        public static Range parse(String text) {
            if (text == null) return null;
            List<List<Object[]>> alternatives = new ArrayList<>();
            for (String alternative : text.split("\\|\\|", -1)) {
                List<Object[]> bounds = new ArrayList<>();
                // Comparators are joined by spaces or by "&&" (tooth.json format 1 writes ">=1.0.0 && <2.0.0").
                for (String token : alternative.replace("&&", " ").trim().split("\\s+")) {
                    Object[] bound = token.isEmpty() ? null : comparator(token);
                    if (bound == null) return null;
                    bounds.add(bound);
                }
                alternatives.add(bounds);
            }
            return new Range(alternatives);
        }

        private static SemVer of(BigInteger major, BigInteger minor, BigInteger patch, boolean lowest) {
            // The lowest pre-release "-0" keeps pre-releases of the next version out of an upper bound.
            return new SemVer(major, minor, patch, lowest ? List.of("0") : List.of(), null);
        }

        private static Object[] comparator(String token) {
            Matcher w = WILDCARD.matcher(token);
            if (w.matches()) {
                if (w.group(1) == null) return new Object[]{null, true, null, true};
                BigInteger major = new BigInteger(w.group(1));
                return w.group(2) == null
                        ? new Object[]{of(major, BigInteger.ZERO, BigInteger.ZERO, true), true,
                                of(major.add(BigInteger.ONE), BigInteger.ZERO, BigInteger.ZERO, true), false}
                        : new Object[]{of(major, new BigInteger(w.group(2)), BigInteger.ZERO, true), true,
                                of(major, new BigInteger(w.group(2)).add(BigInteger.ONE), BigInteger.ZERO, true), false};
            }
            Matcher m = COMPARATOR.matcher(token);
            SemVer v = m.matches() ? SemVer.parse(m.group(2)) : null;
            if (v == null) return null;
            String op = m.group(1) == null ? "=" : m.group(1);
            switch (op) {
                case ">=": return new Object[]{v, true, null, true};
                case ">": return new Object[]{v, false, null, true};
                case "<=": return new Object[]{null, true, v, true};
                case "<": return new Object[]{null, true, v, false};
                case "~": return new Object[]{v, true, of(v.major, v.minor.add(BigInteger.ONE), BigInteger.ZERO, true), false};
                case "^": {
                    // The first non-zero part may not change: ^1.2.3 < 2.0.0, ^0.2.3 < 0.3.0, ^0.0.3 < 0.0.4.
                    SemVer upper = v.major.signum() > 0 ? of(v.major.add(BigInteger.ONE), BigInteger.ZERO, BigInteger.ZERO, true)
                            : v.minor.signum() > 0 ? of(v.major, v.minor.add(BigInteger.ONE), BigInteger.ZERO, true)
                            : of(v.major, v.minor, v.patch.add(BigInteger.ONE), true);
                    return new Object[]{v, true, upper, false};
                }
                default: return new Object[]{v, true, v, true};
            }
        }

        public boolean matches(SemVer version) {
            for (List<Object[]> bounds : alternatives) {
                boolean all = true;
                for (Object[] b : bounds) {
                    if (b[0] != null && version.compareTo((SemVer) b[0]) < ((boolean) b[1] ? 0 : 1)) all = false;
                    if (b[2] != null && version.compareTo((SemVer) b[2]) > ((boolean) b[3] ? 0 : -1)) all = false;
                }
                if (all) return true;
            }
            return false;
        }

        /** False also when the text is no version. */
        public boolean matches(String version) {
            SemVer parsed = SemVer.parse(version);
            return parsed != null && matches(parsed);
        }
    }
}
