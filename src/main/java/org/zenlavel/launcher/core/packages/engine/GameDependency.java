/*
 * Recognises dependency names that refer to the game itself: the dedicated server through a
 * case-insensitive match on BDS, and the client through ClientGame.isDependency.
 */
package org.zenlavel.launcher.core.packages.engine;

import java.util.Locale;

/**
 * Whether a dependency names the game: the client, or the dedicated server.
 */
public final class GameDependency {

    /** The dependency that names the dedicated server. */
    public static final String BDS = "github.com/LiteLDev/bds";

    private GameDependency() {}

    /**
     * Whether a dependency is {@link #BDS}, ignoring case, surrounding
     * whitespace and a {@code #variant}.
     */
    public static boolean isBds(String dependency) {
        if (dependency == null) return false;
        String name = dependency.trim();
        int cut = name.indexOf('#');
        if (cut >= 0) name = name.substring(0, cut);
        // The trim happens before the '#' cut, so "github.com/LiteLDev/bds #x" keeps a trailing
        // space and does not match. Locale.ROOT keeps the lowercasing the same in every locale.
        return name.toLowerCase(Locale.ROOT).equals(BDS.toLowerCase(Locale.ROOT));
    }

    public static boolean isGame(String title) {
        // The title is trimmed for ClientGame and passed raw to isBds, which does its own trimming
        // and null check.
        return ClientGame.isDependency(title == null ? null : title.trim())
                || isBds(title);
    }
}
