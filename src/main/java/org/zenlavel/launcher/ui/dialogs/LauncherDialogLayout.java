/*
 * Measures as a LinearLayout but always passes an AT_MOST height, limited by the visible window
 * height and by the parent's limit.
 */
package org.zenlavel.launcher.ui.dialogs;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A LinearLayout whose measured height is bounded by the visible window height. */
public class LauncherDialogLayout extends LinearLayout {
    public LauncherDialogLayout(Context context) { super(context); }
    public LauncherDialogLayout(Context context, AttributeSet attrs) { super(context, attrs); }
    public LauncherDialogLayout(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        Rect visible = new Rect();
        getWindowVisibleDisplayFrame(visible);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Before the view is attached the visible frame can be empty, so the display height is
        // used. Otherwise the smaller of the two is used.
        int usable = visible.height() > 0 ? Math.min(visible.height(), screenHeight) : screenHeight;
        int margin = Math.round(24 * getResources().getDisplayMetrics().density);
        // Leaves a 24 dp margin with a 96 dp floor. At density 3, a usable height of 2000 px gives
        // 1928 px, and a usable height of 200 px gives 288 px.
        int maximum = Math.max(Math.round(96 * getResources().getDisplayMetrics().density), usable - margin);
        // An UNSPECIFIED parent, such as a scroll container, gives no size, so the cap alone
        // applies. Passing AT_MOST also turns an EXACTLY parent size into an upper bound.
        int requested = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? maximum : Math.min(maximum, MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(requested, MeasureSpec.AT_MOST));
    }
}
