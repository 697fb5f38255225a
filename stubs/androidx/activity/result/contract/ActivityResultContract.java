// Stand-in for AndroidX Activity's androidx.activity.result.contract.ActivityResultContract (not
// served as a jar): turns an input into the Intent to start and the activity's result into output.
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);
}
