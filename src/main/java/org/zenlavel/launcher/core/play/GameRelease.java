/*
 * One build of the game as the download lists and the modpack planner see it: its version code
 * and name, download size and when it was seen, and its channel ("Release" or "Beta"). Beta
 * builds carry a fourth version number of 20 or more, e.g. 1.21.90.20.
 */
package org.zenlavel.launcher.core.play;

public final class GameRelease {

    public static final String BETA = "Beta";
    public static final String RELEASE = "Release";

    public final long versionCode;
    /** Null when unknown. */
    public final String versionName;
    /** Bytes, 0 when unknown. */
    public final long size;
    /** Epoch milliseconds, 0 when unknown. */
    public final long seenAt;
    /** "Beta", "Release", or null to go by the version name. */
    public String channel;

    public GameRelease(long versionCode, String versionName, long size, long seenAt) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.size = size;
        this.seenAt = seenAt;
    }

    public boolean isBeta() {
        return BETA.equals(channel != null ? channel : channelOf(versionName));
    }

    /** The version name, or the version code when there is none. */
    public String displayName() {
        return versionName == null || versionName.trim().isEmpty()
                ? String.valueOf(versionCode) : versionName.trim();
    }

    public static String channelOf(String versionName) {
        String[] parts = versionName == null ? new String[0] : versionName.trim().split("\\.");
        return parts.length >= 4 && number(parts[3]) >= 20 ? BETA : RELEASE;
    }

    /** Dotted numbers compared one by one, a missing part counting as 0; null sorts first. */
    public static int compareVersionNames(String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        String[] left = a.trim().split("\\.");
        String[] right = b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int order = Long.compare(i < left.length ? number(left[i]) : 0,
                    i < right.length ? number(right[i]) : 0);
            if (order != 0) return order;
        }
        return 0;
    }

    /** Negative when a is newer than b: higher version name, then higher version code. */
    public static int compareNewestFirst(GameRelease a, GameRelease b) {
        int order = compareVersionNames(b.versionName, a.versionName);
        return order != 0 ? order : Long.compare(b.versionCode, a.versionCode);
    }

    private static long number(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
