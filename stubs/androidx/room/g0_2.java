// Stand-in for androidx.viewbinding.ViewBindings.findChildViewById(View, int) (not served as a
// jar), under the minified name (and swapped argument order) the generated bindings call.
package androidx.room;

import android.view.View;
import android.view.ViewGroup;

public final class g0_2 {
    private g0_2() {}

    /** Finds the view with the given id among the root's descendants, or null. */
    public static View m(int id, View rootView) {
        if (!(rootView instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0, n = group.getChildCount(); i < n; i++) {
            View found = group.getChildAt(i).findViewById(id);
            if (found != null) return found;
        }
        return null;
    }
}
