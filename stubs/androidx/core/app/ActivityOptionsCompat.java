// Stand-in for AndroidX Core's androidx.core.app.ActivityOptionsCompat (not served as a jar): the
// options an activity is started with, as a Bundle.
package androidx.core.app;

import android.os.Bundle;

public class ActivityOptionsCompat {
    protected ActivityOptionsCompat() {
    }

    public Bundle toBundle() {
        return null;
    }
}
