// Stand-in for AndroidX ViewBinding's androidx.viewbinding.ViewBindings (not served as a jar).
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

public final class ViewBindings {
    private ViewBindings() {}

    /** Finds the view with the given id among the root's descendants, or null. */
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0, n = group.getChildCount(); i < n; i++) {
            T found = group.getChildAt(i).findViewById(id);
            if (found != null) return found;
        }
        return null;
    }
}
