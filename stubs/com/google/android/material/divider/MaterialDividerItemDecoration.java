// Stand-in for Material Components'
// com.google.android.material.divider.MaterialDividerItemDecoration (not served as a jar): a 1dp
// line after each item of a RecyclerView, optionally not after the last one.
package com.google.android.material.divider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a line one density-rounded pixel thick after each item in a fixed translucent black unless
 * set; with the last item undecorated it skips the last visible child on screen, whereas
 * Material's decoration compares adapter positions with the item count and takes its colour from
 * the theme.
 */
public class MaterialDividerItemDecoration extends RecyclerView.ItemDecoration {
    public static final int HORIZONTAL = LinearLayoutManager.HORIZONTAL;
    public static final int VERTICAL = LinearLayoutManager.VERTICAL;

    private final int orientation;
    private final int thickness;
    private final Paint paint = new Paint();
    private boolean lastItemDecorated = true;

    public MaterialDividerItemDecoration(Context context, int orientation) {
        this.orientation = orientation;
        thickness = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        paint.setColor(0x1F000000);
    }

    public void setDividerColor(int color) {
        paint.setColor(color);
    }

    public void setLastItemDecorated(boolean decorated) {
        lastItemDecorated = decorated;
    }

    private boolean decorated(View view, RecyclerView parent) {
        if (lastItemDecorated) return true;
        int last = parent.getChildCount() - 1;
        while (last >= 0 && parent.getChildAt(last).getVisibility() == View.GONE) last--;
        return last < 0 || parent.getChildAt(last) != view;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!decorated(view, parent)) return;
        if (orientation == VERTICAL) outRect.bottom = thickness;
        else outRect.right = thickness;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() == View.GONE || !decorated(child, parent)) continue;
            if (orientation == VERTICAL) {
                int top = child.getBottom() + ((android.view.ViewGroup.MarginLayoutParams) child.getLayoutParams()).bottomMargin;
                canvas.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + thickness, paint);
            } else {
                int left = child.getRight() + ((android.view.ViewGroup.MarginLayoutParams) child.getLayoutParams()).rightMargin;
                canvas.drawRect(left, parent.getPaddingTop(), left + thickness, parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
