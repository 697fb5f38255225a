/*
 * Passes the FPS unlocker setting to a native library, loading that library only when needed. A
 * static flag records whether an enable call ever succeeded, so a disable before that point skips
 * loading. Because configure is synchronized, the flag check, library load and native call happen
 * under one class lock.
 */
package org.zenlavel.launcher.core.mods.inbuilt.nativemod;

import android.util.Log;

public final class FpsUnlockerMod {
    private static boolean available;

    private FpsUnlockerMod() {}

    /** Passes the FPS setting to the native library; false when it could not be applied. */
    public static synchronized boolean configure(boolean enabled, int targetFps) {
        if (!enabled && !available) {
            // Never enabled; don't load the library just to disable it.
            return true;
        }
        if (!InbuiltModsNative.loadLibrary()) {
            return false;
        }
        try {
            boolean enabledNow = nativeConfigure(enabled, targetFps);
            if (enabled && enabledNow) {
                // The flag is set only here and never cleared, so once an enable succeeds, every
                // later disable call reaches the native side.
                available = true;
            }
            return enabledNow;
        } catch (UnsatisfiedLinkError e) {
            Log.w("FpsUnlocker", "Rebuild libinbuiltmods.so with FPS Unlocker support.", e);
            return false;
        }
    }

    private static native boolean nativeConfigure(boolean enabled, int targetFps);
}
