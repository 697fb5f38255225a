// Stand-in for AndroidX AppCompat's androidx.appcompat.widget.TooltipCompat (not served as a jar):
// sets a view's tooltip text through the framework (API 26+).
package androidx.appcompat.widget;

import android.view.View;

public final class TooltipCompat {
    private TooltipCompat() {}

    public static void setTooltipText(View view, CharSequence tooltipText) {
        view.setTooltipText(tooltipText);
    }
}
