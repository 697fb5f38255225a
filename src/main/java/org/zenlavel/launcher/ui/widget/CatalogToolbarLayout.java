/*
 * Puts child 0 (the controls) and the other visible children on one row, or moves the others to a
 * second row when they leave child 0 less than 160dp. onMeasure sets rowHeight and wrapped, and
 * onLayout reads both, so layout relies on the measure just before it. In RTL every position
 * starts at the right edge and steps leftwards.
 */
package org.zenlavel.launcher.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** Gives its first child the free width, and moves the other children to a second row when that lane gets too narrow. */
public final class CatalogToolbarLayout extends ViewGroup {
    /**
     * 8dp, used between children and between the two rows.
     */
    private final int gap;
    private int rowHeight;
    private boolean wrapped;

    public CatalogToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = Math.round(8f * getResources().getDisplayMetrics().density);
    }

    private void place(View view, int start, int top, boolean rtl) {
        // In RTL, start is the right edge, so the view extends leftwards from it.
        int left = rtl ? start - view.getMeasuredWidth() : start;
        view.layout(left, top, left + view.getMeasuredWidth(),
                top + view.getMeasuredHeight());
    }

    @Override public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int start = rtl ? getWidth() - getPaddingRight() : getPaddingLeft();
        View controls = getChildAt(0);
        place(controls, start, getPaddingTop(), rtl);
        int sortStart = start + (controls.getMeasuredWidth() + gap) * (rtl ? -1 : 1);
        // When wrapped, the other children restart at the start edge instead of following the
        // controls.
        if (wrapped) sortStart = rtl ? getWidth() - getPaddingRight() : getPaddingLeft();
        int sortTop = getPaddingTop() + (wrapped ? rowHeight + gap : 0);
        for (int index = 1; index < getChildCount(); index++) {
            View sort = getChildAt(index);
            if (sort.getVisibility() == GONE) continue;
            // Centred in rowHeight, which by then is at least the controls' height, so on one row
            // they line up with the controls' middle.
            place(sort, sortStart, sortTop + (rowHeight - sort.getMeasuredHeight()) / 2, rtl);
            sortStart += (sort.getMeasuredWidth() + gap) * (rtl ? -1 : 1);
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int available = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        rowHeight = 0;
        int sideWidth = 0;
        int visible = 0;
        for (int index = 1; index < getChildCount(); index++) {
            View sort = getChildAt(index);
            if (sort.getVisibility() == GONE) continue;
            sort.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Every visible child adds a trailing gap, so sideWidth also covers the gap between
            // the controls and the first child.
            sideWidth += sort.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, sort.getMeasuredHeight());
            visible++;
        }

        int minimumControlLane = Math.round(160f * getResources().getDisplayMetrics().density);
        // Example at density 1: available 400, two children 100 wide give sideWidth 216, leaving
        // 184 ≥ 160, so no wrap and the controls get 184.
        wrapped = available - sideWidth < minimumControlLane;
        // Shrinks the children only when they overflow even a full row; subtracting one gap drops
        // the trailing one. Example: available 300, 3 children, gap 8: each gets at most
        // (300-16)/3 = 94.
        if (wrapped && visible > 0 && sideWidth - gap > available) {
            int sortWidth = Math.max(0, (available - gap * (visible - 1)) / visible);
            sideWidth = 0;
            for (int index = 1; index < getChildCount(); index++) {
                View sort = getChildAt(index);
                if (sort.getVisibility() == GONE) continue;
                sort.measure(MeasureSpec.makeMeasureSpec(sortWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                sideWidth += sort.getMeasuredWidth() + gap;
                // rowHeight is not reset here, so it keeps the tallest height from either pass.
                rowHeight = Math.max(rowHeight, sort.getMeasuredHeight());
            }
        }

        View controls = getChildAt(0);
        // When wrapped, the controls take the whole first row.
        int controlWidth = wrapped ? available : Math.max(0, available - sideWidth);
        int minimumHeight = Math.round(44f * getResources().getDisplayMetrics().density);
        controls.measure(MeasureSpec.makeMeasureSpec(controlWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(minimumHeight, rowHeight),
                        MeasureSpec.EXACTLY));
        rowHeight = Math.max(rowHeight, controls.getMeasuredHeight());
        // A second row is only counted when wrapped and there is a visible child to put on it.
        int measuredHeight = rowHeight + (wrapped && visible > 0 ? gap + rowHeight : 0);
        setMeasuredDimension(resolveSize(width, widthSpec),
                resolveSize(measuredHeight + getPaddingTop()
                        + getPaddingBottom(), heightSpec));
    }
}
