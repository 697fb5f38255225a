/*
 * Provides the settings navigation, which is either a horizontal row of tabs or, after
 * setVertical(true), a vertical list of rows. setItems builds one NavigationLabel per title and
 * leaves nothing selected. setSelectedIndex updates the selection, restyles every label through
 * refreshSelection, and posts revealSelection so a horizontal strip inside a HorizontalScrollView
 * scrolls the chosen tab into view after layout. The vertical flag is shared by layoutSegment,
 * activeBackground and each label's onDraw, so switching modes relays out and restyles every
 * label. fitVerticalHeight lets the caller shrink the rows to fit the available height.
 */
package org.zenlavel.launcher.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.res.ResourcesCompat;
import org.zenlavel.launcher.R;
import org.zenlavel.launcher.util.PersonalizationManager;
import org.zenlavel.launcher.util.ThemePalette;

/** Navigation used by settings: a horizontal tab strip, or a vertical rail
 *  after {@link #setVertical(boolean)}. */
public class SettingsNavigationView extends LinearLayout {

    public interface OnSegmentSelectedListener { void onSegmentSelected(int index); }

    private final List<TextView> labels = new ArrayList<>();
    private OnSegmentSelectedListener listener;
    /**
     * -1 means no label is selected; setItems resets it to -1, so callers must call
     * setSelectedIndex after setItems to show a selection.
     */
    private int selected = -1;
    private boolean vertical;
    /**
     * Row height used only in vertical mode; it starts at 40dp and fitVerticalHeight may lower it
     * to 32dp.
     */
    private int verticalRowHeight;
    private final Typeface font;

    public SettingsNavigationView(Context context) { this(context, null); }

    public SettingsNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        font = ResourcesCompat.getFont(context, R.font.misans);
        verticalRowHeight = dp(40);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBaselineAligned(false);
        setSaveEnabled(false);
    }

    public void setItems(String... titles) {
        removeAllViews();
        labels.clear();
        selected = -1;
        for (String title : titles) {
            final int index = labels.size();
            TextView label = new NavigationLabel(getContext());
            label.setText(title);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setIncludeFontPadding(false);
            label.setMinWidth(0);
            label.setMinimumWidth(0);
            label.setPadding(dp(12), 0, dp(12), 0);
            label.setClickable(true);
            label.setFocusable(true);
            // The index is fixed when the label is created, so it matches both the label's
            // position in labels and its child position, which revealSelection relies on.
            label.setOnClickListener(__ -> setSelectedIndex(index, true));
            labels.add(label);
            addView(label);
            layoutSegment(label);
        }
        refreshSelection();
    }

    public void setOnSegmentSelectedListener(OnSegmentSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedIndex(int index, boolean notify) {
        if (index < 0 || index >= labels.size()) return;
        // The change check makes the listener fire only when the selection actually moves, while
        // the restyle and scroll still run on every valid call.
        boolean changed = selected != index;
        selected = index;
        refreshSelection();
        // Posted rather than called directly so that child bounds are up to date when the scroll
        // offset is computed.
        post(this::revealSelection);
        if (notify && changed && listener != null) listener.onSegmentSelected(index);
    }

    public void setVertical(boolean enabled) {
        vertical = enabled;
        setOrientation(enabled ? VERTICAL : HORIZONTAL);
        setGravity(enabled ? Gravity.NO_GRAVITY : Gravity.CENTER_VERTICAL);
        // Existing labels get new layout params and gravity. refreshSelection must also run
        // because the active background differs between modes.
        for (TextView label : labels) layoutSegment(label);
        refreshSelection();
    }

    /** In vertical mode, splits the given height among the rows, keeping each row
     *  between 32dp and 40dp. */
    public void fitVerticalHeight(int heightPx) {
        if (!vertical || labels.isEmpty() || heightPx <= 0) return;
        // Divides the height left after padding evenly and caps each row at 40dp. At density 2
        // with 500px and five labels: min(80, 100) = 80px.
        int row = Math.min(dp(40), (heightPx - getPaddingTop() - getPaddingBottom()) / labels.size());
        // Rows never drop below 32dp, so with ten labels at density 2 the 50px share becomes 64px
        // and the rows together exceed the given height.
        row = Math.max(dp(32), row);
        // Skipping an unchanged height avoids replacing layout params, which would trigger another
        // layout pass.
        if (row == verticalRowHeight) return;
        verticalRowHeight = row;
        for (TextView label : labels) layoutSegment(label);
    }

    public TextView getSegment(int index) { return labels.get(index); }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A bounds change can move the selected tab out of view, so the scroll is re-checked after
        // each such layout.
        if (changed) post(this::revealSelection);
    }

    private void layoutSegment(TextView label) {
        LayoutParams params = new LayoutParams(
                vertical ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                vertical ? verticalRowHeight : dp(40));
        label.setLayoutParams(params);
        // Vertical rows are start-aligned; horizontal tabs are centered.
        label.setGravity(vertical ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.CENTER);
    }

    private void refreshSelection() {
        int accent = UiKit.accent(getContext());
        int foreground = ThemePalette.foreground(accent,
                PersonalizationManager.isDarkActive(getContext()));
        int secondary = getContext().getColor(R.color.text_secondary);
        for (int i = 0; i < labels.size(); i++) {
            boolean active = i == selected;
            TextView label = labels.get(i);
            label.setSelected(active);
            // In vertical mode a soft accent wash marks the active row.
            GradientDrawable mask = new GradientDrawable();
            mask.setCornerRadius(dp(6));
            mask.setColor(Color.WHITE);
            label.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(ThemePalette.withAlpha(accent, 0.16f)),
                    activeBackground(active, accent), mask));
            // The active text color is computed from the accent and whether dark mode is active;
            // inactive labels use the secondary text color.
            label.setTextColor(active ? foreground : secondary);
            label.setTypeface(font, active ? Typeface.BOLD : Typeface.NORMAL);
            // Forces NavigationLabel.onDraw to run again so the indicator bar follows the new
            // selection.
            label.invalidate();
        }
    }

    private GradientDrawable activeBackground(boolean active, int accent) {
        // Only the active row in vertical mode gets a 10%-alpha accent fill; horizontal tabs rely
        // on the bottom bar alone.
        int color = active && vertical ? ThemePalette.withAlpha(accent, 0.10f) : Color.TRANSPARENT;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(6));
        background.setColor(color);
        return background;
    }

    /** In horizontal mode inside a HorizontalScrollView, scrolls so that the selected tab
     *  is visible. */
    private void revealSelection() {
        if (vertical || selected < 0 || !(getParent() instanceof HorizontalScrollView)) return;
        HorizontalScrollView scrollView = (HorizontalScrollView) getParent();
        View selectedView = getChildAt(selected);
        int padding = scrollView.getPaddingLeft() + scrollView.getPaddingRight();
        // Right edge of the visible content in this view's coordinates: scroll offset plus the
        // scroll view's width minus its horizontal padding.
        int visibleEnd = scrollView.getScrollX() + scrollView.getWidth() - padding;
        // A tab cut off on the left is aligned to the left edge. A tab cut off on the right is
        // aligned to the right edge: with scrollX 0, width 400, no padding and tab right 520, the
        // scroll goes to 120.
        if (selectedView.getLeft() < scrollView.getScrollX()) {
            scrollView.smoothScrollTo(selectedView.getLeft(), 0);
        } else if (selectedView.getRight() > visibleEnd) {
            scrollView.smoothScrollTo(Math.max(0,
                    selectedView.getRight() - (scrollView.getWidth() - padding)), 0);
        }
    }

    private int dp(float value) {
        // Converts dp to pixels with rounding; at density 3, dp(12) = 36.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Tab label that draws an accent bar when selected: along the start edge in vertical
     *  mode, along the bottom edge otherwise. */
    public final class NavigationLabel extends TextView {
        /**
         * Reused on every draw; only its color changes, and it is re-read from the accent each
         * time so accent changes are picked up on the next redraw.
         */
        private final Paint indicator = new Paint(Paint.ANTI_ALIAS_FLAG);

        public NavigationLabel(Context context) { super(context); }

        @Override public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!isSelected()) return;
            indicator.setColor(UiKit.accent(getContext()));
            if (vertical) {
                // In RTL layouts the start edge is the right side, so the 2dp bar moves to width
                // minus 2dp.
                float start = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? getWidth() - dp(2) : 0;
                float top = dp(9);
                float bottom = getHeight() - dp(9);
                canvas.drawRoundRect(start, top, start + dp(2), bottom,
                        dp(1), dp(1), indicator);
            } else {
                // The 12dp insets match the label's horizontal padding, so the underline spans the
                // text area.
                float left = dp(12);
                float right = getWidth() - dp(12);
                float top = getHeight() - dp(2);
                canvas.drawRoundRect(left, top, right, getHeight(),
                        dp(1), dp(1), indicator);
            }
        }
    }
}
