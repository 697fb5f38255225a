// Stand-in for AndroidX AppCompat's androidx.appcompat.app.AlertDialog and its Builder (not served
// as a jar): the framework AlertDialog under the AppCompat name.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private final Context context;
        private final int themeResId;

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Context getContext() {
            return context;
        }

        public AlertDialog create() {
            return new AlertDialog(context, themeResId);
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
