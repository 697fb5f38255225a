/*
 * Where the game keeps its packs and worlds, as paths relative to the workspace with "/"
 * separators, or the reason why this is not known.
 */
package org.zenlavel.launcher.core.packages.engine;

public final class BedrockLayout {
    /** Why Bedrock content cannot be placed; null when the layout is usable. */
    public final String unavailable;
    public final String behaviorPacks;
    public final String resourcePacks;
    public final String skinPacks;
    public final String worlds;

    private BedrockLayout(String unavailable, String gameData) {
        this.unavailable = unavailable;
        String base = gameData == null || gameData.isEmpty() ? "" : gameData + "/";
        behaviorPacks = gameData == null ? null : base + "behavior_packs";
        resourcePacks = gameData == null ? null : base + "resource_packs";
        skinPacks = gameData == null ? null : base + "skin_packs";
        worlds = gameData == null ? null : base + "minecraftWorlds";
    }

    public static BedrockLayout unavailable(String reason) {
        return new BedrockLayout(reason, null);
    }

    /** @param gameData the game's data directory relative to the workspace; "" when it is the workspace. */
    public static BedrockLayout gameData(String gameData) {
        return new BedrockLayout(null, gameData);
    }
}
