/*
 * One mod folder under an instance's mods directory: its folder name, the name its manifest gives
 * and whether it is enabled (a disabled mod keeps its manifest as manifest.json.close).
 */
package org.zenlavel.launcher.core.mods;

public final class Mod {

    private final String id;
    private final String displayName;
    private final boolean enabled;

    public Mod(String id, String displayName, boolean enabled) {
        this.id = id;
        this.displayName = displayName;
        this.enabled = enabled;
    }

    /** The mod's folder name. */
    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
