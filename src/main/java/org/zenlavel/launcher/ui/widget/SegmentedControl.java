/*
 * Builds a horizontal row of single-line text segments, each an optional icon plus a title, and
 * tracks which one is selected. addSegment and setItems create the segments. Every change to the
 * segment list or the selection goes through applyState. applyState repaints all segments: the
 * selected one gets a rounded accent background, white text and icon tint, and a bold face; the
 * others get the unselected drawable and secondary-colored text. Clicks pass through
 * handleSegmentClick to setSelectedIndex, which notifies the registered listener.
 */
package org.zenlavel.launcher.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.res.ResourcesCompat;
import org.zenlavel.launcher.R;
import org.zenlavel.launcher.util.PersonalizationManager;

/** Horizontal row of text segments with a single selected segment.
 *  The selected segment gets an accent-colored pill background. */
public class SegmentedControl extends LinearLayout {

    public interface OnSegmentSelectedListener { void onSegmentSelected(int index); }

    /**
     * Segments are kept in insertion order, and a segment's position here is the index captured by
     * its click listener and passed to the listener.
     */
    private final List<TextView> segments = new ArrayList<>();
    private OnSegmentSelectedListener listener;
    /**
     * Starts at -1, meaning nothing is selected; applyState then draws every segment as
     * unselected.
     */
    private int selected = -1;
    private boolean equalWidth = true;
    private float textSizeSp = 13f;
    /**
     * Loaded lazily by the first addSegment and reused for every later segment; applyState derives
     * the bold and normal faces from it.
     */
    private Typeface baseTypeface;

    public SegmentedControl(Context c) { this(c, null); }
    public SegmentedControl(Context c, AttributeSet a) {
        super(c, a);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Neutral track; the active segment carries the accent.
        applyTrack();
    }

    private void applyTrack() {
        setBackground(null);
        setPadding(0, 0, 0, 0);
        setMinimumHeight(0);
        PersonalizationManager personalization = new PersonalizationManager(getContext());
        personalization.applyGlassToView(this);
    }

    public int addSegment(CharSequence title, int iconResId) {
        TextView tv = new TextView(getContext());
        tv.setText(title);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            if (baseTypeface == null) baseTypeface = ResourcesCompat.getFont(getContext(), org.zenlavel.launcher.R.font.misans);
        tv.setTypeface(baseTypeface);
        tv.setMinHeight(dp(32));
        tv.setPadding(dp(16), 0, dp(16), 0);
        if (iconResId != 0) {
            Drawable d = getContext().getDrawable(iconResId);
            if (d != null) {
                d.setBounds(0, 0, dp(16), dp(16));
                tv.setCompoundDrawablesRelative(d, null, null, null);
                tv.setCompoundDrawablePadding(dp(6));
            }
        }
        // The index is the list size before adding, so segments are numbered 0, 1, 2… in call
        // order; after setItems clears the list, numbering restarts at 0.
        final int index = segments.size();
        tv.setOnClickListener(__ -> handleSegmentClick(index, tv));
        segments.add(tv);
        addView(tv, segmentParams());
        // Re-running applyState styles the new segment to match the current selection, which may
        // be -1.
        applyState();
        return index;
    }

    public void setItems(CharSequence... titles) {
        removeAllViews();
        segments.clear();
        // Each addSegment call repaints every segment, so building n items costs n full repaints.
        for (int i = 0; i < titles.length; i++) addSegment(titles[i], 0);
        if (titles.length > 0) {
            // Clamps the previous selection into the new range without notifying the listener: a
            // prior -1 becomes max(0, min(-1, n-1)) = 0, and a prior 5 with three titles becomes
            // 2.
            setSelectedIndex(Math.max(0, Math.min(selected, titles.length - 1)), false);
        }
    }

    public void setOnSegmentSelectedListener(OnSegmentSelectedListener l) { this.listener = l; }

    /**
     * Out-of-range indices are ignored and leave the selection unchanged. The second argument only
     * decides whether the listener is called, and it fires even when the index equals the current
     * selection.
     */
    public void setSelectedIndex(int index, boolean animated) {
        if (index < 0 || index >= segments.size()) return;
        selected = index;
        applyState();
        if (animated && listener != null) listener.onSegmentSelected(index);
    }

    public int getSelectedIndex() { return selected; }
    public int getSegmentCount() { return segments.size(); }
    /**
     * Throws IndexOutOfBoundsException for an index outside 0..getSegmentCount()-1.
     */
    public TextView getSegment(int index) { return segments.get(index); }

    public void setTextSizeSp(float sp) {
        textSizeSp = sp;
        for (TextView tv : segments) tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public void setEqualWidth(boolean equal) {
        equalWidth = equal;
        for (TextView tv : segments) tv.setLayoutParams(segmentParams());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (View v : segments) v.setEnabled(enabled);
        // Half opacity on the whole row is the visual cue for the disabled state.
        setAlpha(enabled ? 1f : 0.5f);
    }

    private LayoutParams segmentParams() {
        LayoutParams p = equalWidth
                ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.setMarginEnd(dp(8));
        return p;
    }

    private void handleSegmentClick(int index, TextView view) {
        // Re-tapping the selected segment neither repaints nor notifies.
        if (index == selected) return;
        setSelectedIndex(index, true);
    }

    private void applyState() {
        int textSec = getContext().getColor(org.zenlavel.launcher.R.color.text_secondary);
        PersonalizationManager personalization = new PersonalizationManager(getContext());
        for (int i = 0; i < segments.size(); i++) {
            TextView tv = segments.get(i);
            boolean sel = i == selected;
            // Selected segment: accent-colored pill
            if (sel) {
                android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
                bg.setCornerRadius(dp(16));
                // A new pill drawable is created on every repaint; the 16dp radius on a
                // 32dp-minimum-height segment gives fully rounded ends.
                bg.setColor(UiKit.accent(getContext()));
                tv.setBackground(bg);
            } else {
                tv.setBackgroundResource(org.zenlavel.launcher.R.drawable.bg_tab_unselected);
            }
            tv.setElevation(0);
            tv.setTextColor(sel ? Color.WHITE : textSec);
            tv.setTypeface(Typeface.create(baseTypeface, sel
                    ? Typeface.BOLD
                    : Typeface.NORMAL));
            tv.setCompoundDrawableTintList(ColorStateList.valueOf(sel ? Color.WHITE : textSec));
            tv.setSelected(sel);
            personalization.applyGlassToView(tv);
        }
    }

    private int dp(float d) {
        // Converts dp to pixels with rounding; at density 2.75, dp(16) = 44.
        return Math.round(d * getResources().getDisplayMetrics().density);
    }
}
