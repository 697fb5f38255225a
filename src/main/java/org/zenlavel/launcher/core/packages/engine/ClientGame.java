/*
 * Recognises the game's own package id, ignoring case and surrounding whitespace, and checks a
 * game version string against a semver range. A version of three or four dotted numbers expands to
 * one or two semver candidates. A range is satisfied if any of those candidates matches it.
 */
package org.zenlavel.launcher.core.packages.engine;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ClientGame {
    public static final String ID = "github.com/LiteLDev/minecraft";

    private ClientGame() {
    }

    private static boolean digits(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    public static boolean is(String id) {
        return id != null && id.trim().toLowerCase(Locale.ROOT).equals(ID.toLowerCase(Locale.ROOT));
    }

    /**
     * Text from the first '#' on is ignored, so a suffixed dependency id on the game id still
     * matches.
     */
    public static boolean isDependency(String dependencyId) {
        if (dependencyId == null) {
            return false;
        }
        int at = dependencyId.indexOf('#');
        return is(at >= 0 ? dependencyId.substring(0, at) : dependencyId);
    }

    /**
     * Unlike isDependency, any '#' makes this false, so only the bare game id qualifies.
     */
    public static boolean isGameDependency(String dependencyId) {
        return dependencyId != null && dependencyId.indexOf('#') < 0 && is(dependencyId);
    }

    public static boolean satisfies(String version, String range) {
        // A null range, or one that parse rejects by returning null, is never satisfied.
        SemVer.Range parsed = range == null ? null : SemVer.Range.parse(range.trim());
        if (parsed == null) {
            return false;
        }
        for (String candidate : versions(version)) {
            if (parsed.matches(candidate)) {
                return true;
            }
        }
        return false;
    }

    public static List<String> versions(String raw) {
        String v = raw == null ? "" : raw.trim();
        if (!v.isEmpty() && (v.charAt(0) == 'v' || v.charAt(0) == 'V')) {
            v = v.substring(1);
        }
        // The -1 limit keeps trailing empty parts, so "1.2." yields an empty part that digits
        // rejects.
        String[] parts = v.split("\\.", -1);
        if (parts.length != 3 && parts.length != 4) {
            return Collections.emptyList();
        }
        String[] numbers = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (!digits(parts[i])) {
                return Collections.emptyList();
            }
            // Going through BigInteger strips leading zeros without overflow, e.g. "07" becomes
            // "7".
            numbers[i] = new BigInteger(parts[i]).toString();
        }
        List<String> result = new ArrayList<String>();
        String display = numbers[0] + '.' + numbers[1] + '.' + numbers[2];
        result.add(display);
        if (parts.length == 4) {
            result.add(display + "-patch." + numbers[3]);
        }
        return result;
    }
}
