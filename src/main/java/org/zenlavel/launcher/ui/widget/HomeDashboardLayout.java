/*
 * Measures a two-child vertical layout in two passes. The first is a normal LinearLayout pass; the
 * second, when there is room, re-measures the header taller and the content shorter by the same
 * amount. To size that shift, it looks inside each section of the content for its first visible
 * ScrollView. It then adds up the measured heights of at most three visible items in that
 * ScrollView's first child. Whole subtrees are forced to re-layout before each measure so that no
 * cached sizes are reused.
 */
package org.zenlavel.launcher.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Two-child layout that hands the header up to one item height of the space
 * the content section does not need to show its first three items.
 */
public class HomeDashboardLayout extends LinearLayout {
    public HomeDashboardLayout(Context context) {
        this(context, null);
    }

    public HomeDashboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Anything other than this exact shape, or an unbounded height where there is no spare
        // space to move, gets plain LinearLayout measurement.
        if (getChildCount() != 2 || !(getChildAt(1) instanceof ViewGroup)
                || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        View header = getChildAt(0);
        ViewGroup content = (ViewGroup) getChildAt(1);
        ViewGroup.LayoutParams headerParams = header.getLayoutParams();
        int originalHeaderHeight = headerParams.height;

        // A wrap_content header is measured with unbounded height, and its params are pinned to
        // that pixel height for the base pass; the finally block puts the original value back even
        // if measuring throws.
        if (originalHeaderHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            if (headerParams instanceof MarginLayoutParams) {
                MarginLayoutParams margins = (MarginLayoutParams) headerParams;
                horizontalPadding += margins.leftMargin + margins.rightMargin;
            }
            measureFresh(
                    header,
                    getChildMeasureSpec(
                            widthMeasureSpec,
                            horizontalPadding,
                            headerParams.width),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            headerParams.height = header.getMeasuredHeight();
        }

        // Without this, super.onMeasure could reuse sizes from an earlier frame, and the item
        // heights read below would be stale.
        forceLayoutTree(header);
        forceLayoutTree(content);
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } finally {
            headerParams.height = originalHeaderHeight;
        }

        int itemHeight = 0;
        int reservedHeight = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            View section = content.getChildAt(i);
            ScrollView scrollView = findScrollView(section);
            if (scrollView == null || scrollView.getChildCount() == 0
                    || !(scrollView.getChildAt(0) instanceof ViewGroup)) {
                continue;
            }

            ViewGroup list = (ViewGroup) scrollView.getChildAt(0);
            int visibleItems = 0;
            int contentHeight = list.getPaddingTop() + list.getPaddingBottom();
            // GONE items are skipped without using up one of the three slots, and itemHeight
            // tracks the tallest counted item across all sections.
            for (int j = 0; j < list.getChildCount() && visibleItems < 3; j++) {
                View item = list.getChildAt(j);
                if (item.getVisibility() == GONE) {
                    continue;
                }
                int childHeight = item.getMeasuredHeight() + verticalMargins(item);
                contentHeight += childHeight;
                itemHeight = Math.max(itemHeight, childHeight);
                visibleItems++;
            }
            if (visibleItems == 0) {
                continue;
            }

            // This is the section's own height outside its ScrollView, such as a title above it.
            int sectionOverhead = section.getMeasuredHeight()
                    - scrollView.getMeasuredHeight();
            // Example: overhead 40, ScrollView padding 8, list padding 8 plus three items of 60
            // (contentHeight 188), section margins 4, giving a candidate of 240; the tallest
            // candidate across sections wins.
            int candidate = sectionOverhead
                    + scrollView.getPaddingTop()
                    + scrollView.getPaddingBottom()
                    + contentHeight
                    + verticalMargins(section);
            reservedHeight = Math.max(reservedHeight, candidate);
        }

        // With content measured at 300 and 240 reserved, the shift may be up to 60; with 60-pixel
        // items it is 60, while content of 280 would give 40.
        int maxHeaderShift = content.getMeasuredHeight() - reservedHeight;
        int headerShift = Math.min(itemHeight, maxHeaderShift);

        // When no section had visible items, or the content has no spare room, the base-pass sizes
        // stand.
        if (reservedHeight <= 0 || headerShift <= 0) {
            return;
        }

        // Exact specs keep the base-pass width and move headerShift pixels from content to header,
        // so their sum is unchanged.
        measureFresh(
                header,
                MeasureSpec.makeMeasureSpec(header.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        header.getMeasuredHeight() + headerShift,
                        MeasureSpec.EXACTLY));
        measureFresh(
                content,
                MeasureSpec.makeMeasureSpec(content.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        content.getMeasuredHeight() - headerShift,
                        MeasureSpec.EXACTLY));
    }

    /**
     * Depth-first in child order, returning the first ScrollView found; a GONE view hides its
     * whole subtree.
     */
    private static ScrollView findScrollView(View view) {
        if (view.getVisibility() == GONE) {
            return null;
        }
        if (view instanceof ScrollView) {
            return (ScrollView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ScrollView scrollView = findScrollView(group.getChildAt(i));
                if (scrollView != null) {
                    return scrollView;
                }
            }
        }
        return null;
    }

    private static void forceLayoutTree(View view) {
        view.forceLayout();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                forceLayoutTree(group.getChildAt(i));
            }
        }
    }

    /**
     * Forcing layout first makes measure() recompute even when the specs equal the last ones.
     */
    private static void measureFresh(View view, int widthMeasureSpec, int heightMeasureSpec) {
        forceLayoutTree(view);
        view.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Layout params without margins count as zero.
     */
    private static int verticalMargins(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof MarginLayoutParams)) {
            return 0;
        }
        MarginLayoutParams margins = (MarginLayoutParams) params;
        return margins.topMargin + margins.bottomMargin;
    }
}
