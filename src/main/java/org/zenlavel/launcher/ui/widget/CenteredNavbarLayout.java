/*
 * With exactly three children, widens the left and right children so the two sides match, which
 * centres the middle child, then shifts it by the levi_navbar_center_offset dimen. It writes the
 * new widths into the side children's LayoutParams before handing off to LinearLayout's own
 * measure, which then uses them. It also resizes the start and end padding of the tabs inside a
 * middle HorizontalScrollView so they fill, but do not overflow, the space left between the sides.
 * With any other child count it measures as a plain LinearLayout.
 */
package org.zenlavel.launcher.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import org.zenlavel.launcher.R;

public class CenteredNavbarLayout extends LinearLayout {
    public CenteredNavbarLayout(Context context) {
        this(context, null);
    }

    public CenteredNavbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Works only for a HorizontalScrollView holding a LinearLayout; anything else is left as is.
     */
    private void fitTabPadding(View child, int mainSize, int heightMeasureSpec) {
        if (!(child instanceof HorizontalScrollView)) return;
        HorizontalScrollView scroll = (HorizontalScrollView) child;
        View inner = scroll.getChildAt(0);
        if (!(inner instanceof LinearLayout)) return;
        LinearLayout tabs = (LinearLayout) inner;
        int count = 0;
        int padding = 0;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            if (tab.getVisibility() == View.GONE) continue;
            count++;
            padding += tab.getPaddingStart() + tab.getPaddingEnd();
        }
        if (count == 0) return;
        // Measured with no width limit, so its width is the natural sum of all tabs including
        // their current padding.
        tabs.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                getChildMeasureSpec(
                        heightMeasureSpec,
                        getPaddingTop() + getPaddingBottom(),
                        tabs.getLayoutParams().height));
        // Taking away the current padding leaves the bare content width, so the result does not
        // depend on the padding set by the previous pass.
        int contentWidth = tabs.getMeasuredWidth() - padding;
        int maxPadding = getResources().getDimensionPixelSize(R.dimen.levi_navbar_item_padding);
        int overflow = Math.round(getResources().getDisplayMetrics().density);
        int fitted = contentWidth <= mainSize ? 0 : overflow;
        // Spreads the free space as equal start and end padding, capped at
        // levi_navbar_item_padding. Example: 4 tabs, content 400, mainSize 560 gives 160/8 = 20
        // per side. When the content is wider than mainSize the quotient is negative and the floor
        // is about 1dp; when it just fits the floor is 0.
        int tabPadding = Math.max(fitted, Math.min(maxPadding, (mainSize - contentWidth) / (count * 2)));
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            // Padding is only written when it differs, so repeated measures with no change leave
            // the tabs untouched; GONE tabs get the same value.
            if (tab.getPaddingStart() != tabPadding || tab.getPaddingEnd() != tabPadding) {
                tab.setPaddingRelative(tabPadding, tab.getPaddingTop(), tabPadding, tab.getPaddingBottom());
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Expect exactly 3 children: left, center, right
        if (getChildCount() != 3) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        View left = getChildAt(0);
        View center = getChildAt(1);
        View right = getChildAt(2);

        LayoutParams leftLp = (LayoutParams) left.getLayoutParams();
        LayoutParams centerLp = (LayoutParams) center.getLayoutParams();
        LayoutParams rightLp = (LayoutParams) right.getLayoutParams();

        // Measure left and right with unspecified width
        int availableHeight = getPaddingTop() + getPaddingBottom();
        int unspecifiedWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int leftChildHeightSpec = getChildMeasureSpec(
                heightMeasureSpec,
                availableHeight + leftLp.topMargin + leftLp.bottomMargin,
                leftLp.height
        );
        // An unspecified width gives each side child its natural width.
        left.measure(unspecifiedWidth, leftChildHeightSpec);

        int rightChildHeightSpec = getChildMeasureSpec(
                heightMeasureSpec,
                availableHeight + rightLp.topMargin + rightLp.bottomMargin,
                rightLp.height
        );
        right.measure(unspecifiedWidth, rightChildHeightSpec);

        // The left total is start padding, both left margins and the middle child's start margin;
        // the right total is end padding, both right margins and the middle child's end margin.
        int leftAfter = getPaddingStart() + leftLp.getMarginStart();
        int leftEndInside = leftAfter + leftLp.getMarginEnd();
        int centerStartInside = leftEndInside + centerLp.getMarginStart();
        int rightAfter = getPaddingEnd() + rightLp.getMarginStart();
        int rightEndInside = rightAfter + rightLp.getMarginEnd();
        int centerEndInside = rightEndInside + centerLp.getMarginEnd();

        // Both sides are sized from the wider one so the center stays centered, shifted by the center offset.
        int sideWidth = Math.max(left.getMeasuredWidth() + centerStartInside,
                right.getMeasuredWidth() + centerEndInside);
        int tabShift = getResources().getDimensionPixelSize(R.dimen.levi_navbar_center_offset);
        int centerWidth = sideWidth - centerEndInside;
        // Caps the shift so the right child's new width cannot fall below its measured width.
        tabShift = Math.min(tabShift, centerWidth - right.getMeasuredWidth());
        // Example: left 100 + 20 = 120, right 60 + 20 = 80, so sideWidth is 120; shift 16 (the cap
        // is 100 - 60 = 40) gives left 116 and right 84. The sum stays the same, so the middle
        // child only moves.
        leftLp.width = sideWidth - centerStartInside + tabShift;
        rightLp.width = sideWidth - centerEndInside - tabShift;

        // Fit the tab padding into the space left between the sides
        int mainSize = MeasureSpec.getSize(widthMeasureSpec) - sideWidth * 2;
        fitTabPadding(center, mainSize, heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
