/*
 * Loads libinbuiltmods, the native side of the inbuilt mods, once per process. The result of the
 * first attempt is kept, so a missing library is not looked up again on every call.
 */
package org.zenlavel.launcher.core.mods.inbuilt.nativemod;

import android.util.Log;

final class InbuiltModsNative {
    private static Boolean loaded;

    private InbuiltModsNative() {}

    static synchronized boolean loadLibrary() {
        if (loaded == null) {
            try {
                System.loadLibrary("inbuiltmods");
                loaded = true;
            } catch (UnsatisfiedLinkError | SecurityException e) {
                Log.w("InbuiltMods", "libinbuiltmods.so is not available.", e);
                loaded = false;
            }
        }
        return loaded;
    }
}
