// Stand-in for AndroidX Core's androidx.core.content.res.ResourcesCompat (not served as a jar):
// loads a font resource.
package androidx.core.content.res;

import android.content.Context;
import android.graphics.Typeface;

public final class ResourcesCompat {
    private ResourcesCompat() {}

    /** The font with the given resource id, or null when the context is restricted. */
    public static Typeface getFont(Context context, int id) {
        if (context.isRestricted()) return null;
        return context.getResources().getFont(id);
    }
}
