// Stand-in for AndroidX Core's androidx.core.view.WindowInsetsControllerCompat (not served as a
// jar): hides system bars and sets how they come back, through the framework's
// WindowInsetsController (API 30+).
package androidx.core.view;

import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowInsetsControllerCompat {
    public static final int BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE =
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;

    private final WindowInsetsController controller;

    WindowInsetsControllerCompat(Window window) {
        controller = window.getInsetsController();
    }

    public void setSystemBarsBehavior(int behavior) {
        if (controller != null) controller.setSystemBarsBehavior(behavior);
    }

    public void hide(int types) {
        if (controller != null) controller.hide(types);
    }
}
