// Stand-in for AndroidX Core's androidx.core.view.WindowInsetsCompat (not served as a jar): the
// inset type masks, which on API 30+ are the framework's WindowInsets.Type values.
package androidx.core.view;

import android.view.WindowInsets;

public final class WindowInsetsCompat {
    private WindowInsetsCompat() {}

    public static final class Type {
        private Type() {}

        public static int statusBars() {
            return WindowInsets.Type.statusBars();
        }

        public static int navigationBars() {
            return WindowInsets.Type.navigationBars();
        }
    }
}
