// Stand-in for AndroidX Activity's androidx.activity.result.ActivityResultLauncher (not served as
// a jar): starts the activity of a registered contract for the given input.
package androidx.activity.result;

import androidx.core.app.ActivityOptionsCompat;

public abstract class ActivityResultLauncher<I> {
    public void launch(I input) {
        launch(input, null);
    }

    public abstract void launch(I input, ActivityOptionsCompat options);
}
