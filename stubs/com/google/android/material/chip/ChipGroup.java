// Stand-in for Material Components' com.google.android.material.chip.ChipGroup (not served as a
// jar): a flow layout that puts its chips in rows, wrapping to a new row when one is full.
package com.google.android.material.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays visible chips out in rows of their measured size, starting a new row when the next chip
 * would pass the inner width; spacing is a fixed 8dp set at construction with any chipSpacing
 * attributes ignored, and chips are never checked or selected, unlike Material's ChipGroup, which
 * reads those attributes and tracks checked chips.
 */
public class ChipGroup extends ViewGroup {
    private int spacingHorizontal;
    private int spacingVertical;

    public ChipGroup(Context context) {
        this(context, null);
    }

    public ChipGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        int spacing = Math.round(8 * context.getResources().getDisplayMetrics().density);
        spacingHorizontal = spacing;
        spacingVertical = spacing;
    }

    public void setChipSpacingHorizontal(int spacing) {
        spacingHorizontal = spacing;
        requestLayout();
    }

    public void setChipSpacingVertical(int spacing) {
        spacingVertical = spacing;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int inner = maxWidth == Integer.MAX_VALUE ? maxWidth : maxWidth - getPaddingLeft() - getPaddingRight();
        int x = 0, rowHeight = 0, height = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            if (x > 0 && x + w > inner) {
                height += rowHeight + spacingVertical;
                x = 0;
                rowHeight = 0;
            }
            x += w;
            widest = Math.max(widest, x);
            x += spacingHorizontal;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        int width = widest + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int start = rtl ? getPaddingRight() : getPaddingLeft();
        int inner = r - l - (rtl ? getPaddingLeft() : getPaddingRight());
        int x = start, y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > start && x + w > inner) {
                y += rowHeight + spacingVertical;
                x = start;
                rowHeight = 0;
            }
            int left = rtl ? r - l - x - w : x;
            child.layout(left, y, left + w, y + h);
            x += w + spacingHorizontal;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
