/*
 * Stand-in for libinbuiltmods.so, the native library loaded into the game's process, whose FPS
 * unlocker lifts the game's frame-rate cap. The game is not here, so this library only takes the
 * setting: it keeps the requested state and target and answers whether the setting was applied.
 * An enable needs a positive frame-rate target; a disable is always applied.
 */
#include <jni.h>

static jboolean unlocked = JNI_FALSE;
static jint target = 0;

JNIEXPORT jboolean JNICALL
Java_org_zenlavel_launcher_core_mods_inbuilt_nativemod_FpsUnlockerMod_nativeConfigure(
        JNIEnv *env, jclass type, jboolean enabled, jint targetFps) {
    if (enabled && targetFps <= 0) return JNI_FALSE;
    unlocked = enabled;
    target = enabled ? targetFps : 0;
    return JNI_TRUE;
}
