/*
 * Builds and shows a dropdown menu anchored to a view, made of headings, tappable actions
 * (optionally with a check mark or danger colouring), dividers and segmented option groups. The
 * builder methods only append Row objects to rows. show() sizes the popup, optionally installs a
 * search header, then copies the matching rows into shown, which RowsAdapter turns into views.
 * Picks reach the single OnSelect listener as the row's id. Tapping an action closes the popup,
 * while tapping a group segment leaves it open and redraws the group.
 */
package org.zenlavel.launcher.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.util.ThemePalette;

public final class LauncherPopup {

    /**
     * Receives the id given to action, choice or destructiveAction, or one entry of a group's ids
     * array.
     */
    public interface OnSelect {
        void onSelect(int id);
    }

    /**
     * Row kinds. The adapter and click handler rely on only ACTION rows being clickable list
     * items, while GROUP rows handle taps inside their own segments.
     */
    private static final int HEADING = 0;
    private static final int ACTION = 1;
    private static final int DIVIDER = 2;
    private static final int GROUP = 3;

    private final Context context;
    private final View anchor;
    private final Typeface font;
    private final ListPopupWindow popup;
    /**
     * rows is every row in insertion order, and shown is the filtered subset the adapter reads.
     * Every adapter position indexes shown, not rows.
     */
    private final List<Row> rows = new ArrayList<>();
    private final List<Row> shown = new ArrayList<>();
    private final RowsAdapter adapter = new RowsAdapter();

    private OnSelect listener;
    private CharSequence searchTitle;
    private int widthDp = 280;

    /**
     * A single mutable record for all kinds. Which fields matter depends on kind: id, detail, icon
     * and the flags for ACTION, and ids, options and selected for GROUP.
     */
    public static final class Row {
        int kind;
        int id;
        CharSequence label;
        CharSequence detail;
        int icon;
        int[] ids;
        CharSequence[] options;
        int selected;
        boolean destructive;
        boolean checkable;
        boolean checked;
    }

    /**
     * Each value's list index becomes its id. For example, 10 values get a search header titled
     * with title and ids 0 to 9. With 8 or fewer values the title becomes a plain heading row
     * instead. A null or empty list returns without showing anything.
     */
    public static void select(View anchor, CharSequence title, List<String> values,
            int selected, OnSelect callback) {
        if (values == null || values.isEmpty()) return;
        LauncherPopup popup = new LauncherPopup(anchor).onSelect(callback);
        if (values.size() > 8) popup.searchTitle = title;
        else popup.section(title);
        for (int i = 0; i < values.size(); i++) popup.choice(i, values.get(i), i == selected);
        popup.show();
    }

    public LauncherPopup(View anchor) {
        this.anchor = anchor;
        context = anchor.getContext();
        font = ResourcesCompat.getFont(context, R.font.misans);
        popup = new ListPopupWindow(context);
        popup.setAnchorView(anchor);
        popup.setModal(true);
        popup.setDropDownGravity(Gravity.END);
        popup.setVerticalOffset(dp(6));
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        GradientDrawable background = shape(UiKit.color(context, R.color.surface_variant), 12);
        background.setStroke(Math.max(1, dp(1)), UiKit.color(context, R.color.ui_border));
        popup.setBackgroundDrawable(background);
        popup.setAdapter(adapter);
        // Positions at or past shown.size() are the "no matches" placeholder and are ignored. Only
        // ACTION rows react. The popup is dismissed before the listener runs, so the listener may
        // open another popup from the same anchor.
        popup.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= shown.size()) return;
            Row row = shown.get(position);
            if (row.kind != ACTION) return;
            popup.dismiss();
            if (listener != null) listener.onSelect(row.id);
        });
    }

    public LauncherPopup width(int dp) { widthDp = dp; return this; }
    public LauncherPopup onSelect(OnSelect callback) { listener = callback; return this; }
    public LauncherPopup section(CharSequence label) { Row r = new Row(); r.kind = HEADING; r.label = label; rows.add(r); return this; }
    public LauncherPopup action(int id, CharSequence label, int icon) { return action(id, label, null, icon); }
    public LauncherPopup action(int id, CharSequence title, CharSequence detail, int icon) { Row r = new Row(); r.kind = ACTION; r.id = id; r.label = title; r.detail = detail; r.icon = icon; rows.add(r); return this; }
    /**
     * Reuses action with icon 0, so no icon view is built, and then flags the row just appended at
     * the end of rows.
     */
    public LauncherPopup choice(int id, CharSequence label, boolean selected) { action(id, label, 0); Row r = rows.get(rows.size() - 1); r.checkable = true; r.checked = selected; return this; }
    public LauncherPopup destructiveAction(int id, CharSequence label, int icon) { action(id, label, icon); rows.get(rows.size() - 1).destructive = true; return this; }
    public LauncherPopup divider() { Row r = new Row(); r.kind = DIVIDER; rows.add(r); return this; }

    /**
     * Throws for empty or length-mismatched arrays, and a null array fails on .length. The arrays
     * are cloned, so later changes to the caller's arrays are not seen. Out-of-range selections
     * are clamped: -1 becomes 0, and 5 with three ids becomes 2.
     */
    public LauncherPopup group(CharSequence label, int[] ids, CharSequence[] options, int selected) {
        if (ids.length == 0 || ids.length != options.length) throw new IllegalArgumentException("Invalid popup choices");
        Row row = new Row();
        row.kind = GROUP;
        row.label = label;
        row.ids = ids.clone();
        row.options = options.clone();
        row.selected = Math.max(0, Math.min(selected, ids.length - 1));
        rows.add(row);
        return this;
    }

    public void show() {
        // Returns silently for a detached or disabled anchor or an empty builder, so callers need
        // no guard of their own.
        if (!anchor.isAttachedToWindow() || !anchor.isEnabled() || rows.isEmpty()) return;
        Rect pairedScreen = new Rect();
        anchor.getWindowVisibleDisplayFrame(pairedScreen);
        int screen = pairedScreen.width() > 0
                ? pairedScreen.width() : context.getResources().getDisplayMetrics().widthPixels;
        // The requested width is capped so the popup keeps 24dp of the visible frame free. For
        // example, at density 3 with a 720px frame, 280dp is 840px, but the cap is 720 − 72 =
        // 648px. The result is never below 1.
        popup.setWidth(Math.max(1, Math.min(dp(widthDp), screen - dp(24))));
        // The search header is rebuilt on every show() call. filter("") then resets shown to all
        // rows, so each show starts unfiltered.
        if (searchTitle != null) setupSearch();
        filter("");

        // Dismisses the popup when the anchor leaves its window. The dismiss listener unregisters
        // it again, so the anchor never keeps a listener after the popup is gone.
        final View.OnAttachStateChangeListener anchorLifetime = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) { popup.dismiss(); }
        };
        anchor.addOnAttachStateChangeListener(anchorLifetime);
        popup.setOnDismissListener(() -> anchor.removeOnAttachStateChangeListener(anchorLifetime));
        popup.show();
        if (popup.getListView() != null) {
            popup.getListView().setDivider(null);
            popup.getListView().setItemsCanFocus(true);
            popup.getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));
            popup.getListView().setVerticalScrollBarEnabled(false);
            popup.getListView().setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            // Scrolls to the first checked row so the current choice is visible in long lists. The
            // index refers to shown, which matches the adapter positions.
            for (int i = 0; i < shown.size(); i++) {
                if (shown.get(i).checked) { popup.getListView().setSelection(i); break; }
            }
        }
    }

    /**
     * Builds a header holding the title and a single-line field. Every keystroke re-filters the
     * rows.
     */
    private void setupSearch() {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(12), dp(10), dp(12), dp(6));
        page.addView(text(searchTitle, 12, UiKit.secondaryText(context), true));
        EditText input = new EditText(context);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        input.setTypeface(font);
        input.setTextColor(UiKit.color(context, R.color.text_primary));
        input.setHintTextColor(UiKit.secondaryText(context));
        input.setHint(R.string.search_hint);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setBackground(shape(UiKit.color(context, R.color.ui_input), 8));
        input.setPadding(dp(10), 0, dp(10), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(36));
        lp.topMargin = dp(8);
        page.addView(input, lp);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // The adapter is refreshed before show() is called again, and only while the popup is
            // showing.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                filter(s.toString());
                if (popup.isShowing()) popup.show();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Swap in the search header as the prompt view, re-showing the popup if it is already visible.
        popup.setPromptView(page);
        // Switches from the constructor's INPUT_METHOD_NOT_NEEDED to INPUT_METHOD_NEEDED, so the
        // keyboard can be used with the search field.
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    /**
     * Matching is a case-insensitive substring test on the trimmed text, using Locale.ROOT. For
     * example, "  TAB " matches a label "Tables". Headings are filtered by their own label too.
     * Dividers have no label, so any non-empty query drops them. An empty or blank query keeps
     * every row.
     */
    private void filter(String value) {
        String needle = value.trim().toLowerCase(java.util.Locale.ROOT);
        shown.clear();
        for (Row row : rows) {
            if (!needle.isEmpty() && (row.label == null || !row.label.toString().toLowerCase(java.util.Locale.ROOT).contains(needle))) continue;
            shown.add(row);
        }
        adapter.notifyDataSetChanged();
    }

    private TextView text(CharSequence value, float sp, int color, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        text.setTypeface(font, bold ? Typeface.BOLD : Typeface.NORMAL);
        text.setTextColor(color);
        text.setIncludeFontPadding(false);
        return text;
    }

    private GradientDrawable shape(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setColor(color);
        return drawable;
    }

    /**
     * The white mask only limits the accent ripple (alpha 35) to the same 8dp rounded shape as the
     * content layer.
     */
    private RippleDrawable feedback(int selectedColor) {
        ColorStateList ripple = ColorStateList.valueOf(UiKit.alpha(UiKit.accent(context), 35));
        return new RippleDrawable(ripple, shape(selectedColor, 8), shape(Color.WHITE, 8));
    }

    /**
     * Rounds the converted value to whole pixels. The stroke and divider callers add Math.max(1,
     * …) so they never get 0.
     */
    private int dp(float value) {
        return Math.round(UiKit.dp(context, value));
    }

    public final class RowsAdapter extends BaseAdapter {
        /**
         * Reports at least one item, so an empty filter result still shows a "no matches"
         * placeholder at position 0. getItem and isEnabled treat that position as out of range.
         */
        @Override public int getCount() { return Math.max(1, shown.size()); }
        @Override public Object getItem(int position) { return position < shown.size() ? shown.get(position) : null; }
        @Override public long getItemId(int position) { return position; }
        @Override public boolean isEnabled(int position) { return position < shown.size() && shown.get(position).kind == ACTION; }
        /**
         * Must be false because headings, dividers, groups and the placeholder are disabled in
         * isEnabled.
         */
        @Override public boolean areAllItemsEnabled() { return false; }

        @Override
        public View getView(int position, View old, ViewGroup parent) {
            // Builds a fresh view on every call and does not reuse old.
            Row row = position < shown.size() ? shown.get(position) : null;
            if (row == null || row.kind == HEADING) {
                TextView heading = text(row == null ? context.getString(R.string.popup_no_matches) : row.label,
                        11, UiKit.secondaryText(context), true);
                heading.setPadding(dp(16), dp(12), dp(16), dp(7));
                return heading;
            }
            if (row.kind == DIVIDER) {
                FrameLayout wrap = new FrameLayout(context);
                wrap.setPadding(dp(12), dp(4), dp(12), dp(4));
                View line = new View(context);
                line.setBackgroundColor(UiKit.color(context, R.color.divider));
                wrap.addView(line, new FrameLayout.LayoutParams(-1, Math.max(1, dp(1))));
                return wrap;
            }
            if (row.kind == GROUP) return groupView(row);

            FrameLayout wrap = new FrameLayout(context);
            wrap.setPadding(dp(6), dp(3), dp(6), dp(3));
            LinearLayout item = new LinearLayout(context);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setMinimumHeight(dp(row.detail == null ? 40 : 50));
            item.setPadding(dp(10), dp(8), dp(10), dp(8));
            // Colour precedence is destructive, then checked, then normal. A row that is both
            // destructive and checked draws in the danger colour, but still gets the accent
            // background and bold title.
            int color = row.destructive ? UiKit.color(context, R.color.ui_danger)
                    : row.checked ? UiKit.accentText(context)
                    : UiKit.color(context, R.color.text_primary);
            item.setBackground(feedback(row.checked ? UiKit.accentSoft(context) : Color.TRANSPARENT));
            // Lets the inner ripple follow the pressed state of the wrap view that the list
            // handles, so feedback appears inside the padded area.
            item.setDuplicateParentStateEnabled(true);
            wrap.addView(item, new FrameLayout.LayoutParams(-1, -2));

            if (row.icon != 0) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(row.icon);
                icon.setImageTintList(ColorStateList.valueOf(color));
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(20), dp(20));
                ip.setMarginEnd(dp(12));
                item.addView(icon, ip);
            }

            LinearLayout labels = new LinearLayout(context);
            labels.setOrientation(LinearLayout.VERTICAL);
            item.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
            TextView title = text(row.label, 13, color, row.checked);
            title.setMaxLines(2);
            labels.addView(title);
            if (row.detail != null) {
                TextView detail = text(row.detail, 11, UiKit.secondaryText(context), false);
                LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1, -2);
                dp.topMargin = dp(4);
                labels.addView(detail, dp);
            }
            if (row.checkable) {
                ImageView check = new ImageView(context);
                check.setImageResource(R.drawable.ic_check);
                check.setImageTintList(ColorStateList.valueOf(UiKit.accentText(context)));
                // INVISIBLE rather than GONE keeps the check's space, so labels in checkable rows
                // line up whether or not they are checked.
                check.setVisibility(row.checked ? View.VISIBLE : View.INVISIBLE);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(18), dp(18));
                cp.setMarginStart(dp(10));
                item.addView(check, cp);
            }
            return wrap;
        }

        /**
         * Segments share the width equally through weight 1 on zero-width params. The selected
         * segment gets the accent background and a contrasting bold text colour.
         */
        private View groupView(Row row) {
            LinearLayout wrap = new LinearLayout(context);
            wrap.setOrientation(LinearLayout.VERTICAL);
            wrap.setPadding(dp(12), dp(10), dp(12), dp(6));
            wrap.addView(text(row.label, 11, UiKit.secondaryText(context), true));

            LinearLayout group = new LinearLayout(context);
            group.setBaselineAligned(false);
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
            gp.topMargin = dp(8);
            wrap.addView(group, gp);

            for (int i = 0; i < row.ids.length; i++) {
                final int index = i;
                boolean selected = index == row.selected;
                TextView option = text(row.options[index], 11,
                        selected ? ThemePalette.onAccent(UiKit.accent(context))
                                : UiKit.color(context, R.color.text_primary),
                        selected);
                option.setGravity(Gravity.CENTER);
                option.setMinHeight(dp(34));
                option.setMaxLines(2);
                option.setPadding(dp(5), dp(5), dp(5), dp(5));
                int color = selected ? UiKit.accent(context)
                        : UiKit.color(context, R.color.ui_default);
                option.setBackground(feedback(color));
                option.setSelected(selected);
                option.setClickable(true);
                option.setFocusable(true);
                LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(0, -1, 1);
                if (index > 0) op.setMarginStart(dp(4));
                group.addView(option, op);
                // Updates the stored selection and rebuilds the list so the colours move to the
                // new segment. Then it reports that segment's id. The popup is not dismissed here,
                // unlike for action rows.
                option.setOnClickListener(v -> {
                    row.selected = index;
                    adapter.notifyDataSetChanged();
                    if (listener != null) listener.onSelect(row.ids[index]);
                });
            }
            return wrap;
        }
    }
}
