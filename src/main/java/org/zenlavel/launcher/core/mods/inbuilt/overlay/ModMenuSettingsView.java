/*
 * Builds the tabbed settings panel of the mod menu overlay and writes every change straight into
 * the stored preferences. The constructor creates one tab and one empty vertical page per section,
 * then calls each section builder, which points the shared page field at its page and appends
 * rows, sliders and toggles to it. Slider and toggle edits store their key and pass it to the live
 * callback, while choices that reshape the menu (palette, accent, mode, shape, position, resets)
 * call changed instead. The last page shown is saved and reopened on the next build.
 */
package org.zenlavel.launcher.core.mods.inbuilt.overlay;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.mods.inbuilt.manager.InbuiltModManager;

/**
 * Page indexes double as positions in both pages and tabs, since both lists are filled in the same
 * loop and in the same order as the tab labels.
 */
final class ModMenuSettingsView {
    private static final int PAGE_DEFAULT = 0;
    private static final int PAGE_LAYOUT = 1;
    private static final int PAGE_BUTTON = 2;
    private static final int PAGE_NOTIFICATIONS = 3;
    private static final int PAGE_CONTROLS = 4;

    private final Context context;
    private final ModMenuTheme theme;
    private final ModMenuPreferences prefs;
    /**
     * Run after changes that affect more than one control, such as palette, accent, colour mode,
     * button shape, notification position and the two resets.
     */
    private final Runnable changed;
    private final Runnable preview;
    /**
     * Receives the preference key just written by a slider or setting toggle, so the caller can
     * apply that one setting at once.
     */
    private final java.util.function.Consumer<String> live;
    private final List<LinearLayout> pages = new ArrayList<>();
    private final List<TextView> tabs = new ArrayList<>();
    /**
     * Target page for row, sliderBox and toggle; each section builder must set it before adding
     * anything, or its controls land on the previous section's page.
     */
    private LinearLayout page;
    public ModMenuSettingsView(Context context, LinearLayout root, Runnable changed, java.util.function.Consumer<String> live, Runnable preview) {
        this.context = context;
        theme = new ModMenuTheme(context);
        prefs = new ModMenuPreferences(context);
        this.changed = changed;
        this.preview = preview;
        this.live = live;
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout tabRow = new LinearLayout(context);
        tabRow.setGravity(Gravity.CENTER_VERTICAL);
        scroller.addView(tabRow);
        // -1 is MATCH_PARENT, giving a full-width strip 40 dp tall that scrolls sideways when the
        // labels overflow.
        root.addView(scroller, new LinearLayout.LayoutParams(-1, theme.dp(40)));
        int[] labels = new int[]{R.string.mm_appearance, R.string.mm_layout, R.string.mm_floating_button, R.string.mm_notifications, R.string.mm_controls};
        for (int i = 0; i < labels.length; i++) {
            // Copied into a final local so the click lambda keeps this tab's index rather than the
            // loop variable.
            final int value = i;
            TextView tab = theme.label(context.getString(labels[i]), 11, false);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(theme.dp(10), 0, theme.dp(10), 0);
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-2, theme.dp(36));
            tabParams.setMarginEnd(theme.dp(3));
            tabRow.addView(tab, tabParams);
            tabs.add(tab);
            tab.setOnClickListener(view -> {
                select(value);
                // When the pages sit inside a ScrollView, switching tabs jumps back to the top so
                // the new page is not opened partway down.
                if (root.getParent() instanceof ScrollView) {
                    ((ScrollView) root.getParent()).scrollTo(0, 0);
                }
            });
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            root.addView(item, new LinearLayout.LayoutParams(-1, -2));
            pages.add(item);
        }
        // The builders run after the loop because they index into pages, which must already hold
        // all five pages.
        appearance();
        layout();
        floatingButton();
        notifications();
        controls();
        // The saved page is read with PAGE_DEFAULT and PAGE_CONTROLS as the bounds, matching the
        // five tabs built above.
        int selected = prefs.number("settings_page", PAGE_DEFAULT, PAGE_DEFAULT, PAGE_CONTROLS);
        select(selected);
        // Posted so it runs after layout, when getLeft is known; the tab is scrolled to 8 dp from
        // the left edge, never past 0.
        tabRow.post(() -> {
            int target = tabs.get(selected).getLeft() - theme.dp(8);
            scroller.scrollTo(Math.max(0, target), 0);
        });
    }

    private void appearance() {
        page = pages.get(PAGE_DEFAULT);
        modeControl();
        LinearLayout palette = row(R.string.mw_palette, R.string.mm_palette_full_hint);
        palette.setId(R.id.setting_menu_palette);
        TextView paletteValue = control(palette, ModMenuTheme.presetName(context, prefs.palette()));
        paletteValue.setId(R.id.menu_palette_value);
        paletteValue.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_modmenu_chevron, 0);
        paletteValue.setCompoundDrawableTintList(ColorStateList.valueOf(theme.secondary));
        paletteValue.setCompoundDrawablePadding(theme.dp(6));
        // The row and its value button share one listener, so a tap anywhere on the row opens the
        // palette dialog.
        View.OnClickListener selectPalette = view -> showPaletteDialog(paletteValue, view);
        palette.setOnClickListener(selectPalette);
        paletteValue.setOnClickListener(selectPalette);
        choose(R.string.mm_accent_source, 0, strings(R.string.mw_palette_color, R.string.mm_custom_color), prefs.accentSource(), this::setAccentSource);
        // The mask drops the alpha byte, so 0xFF487CE8 is shown as #487CE8.
        TextView accentValue = control(row(R.string.mm_accent_color, 0), String.format(Locale.ROOT, "#%06X", prefs.customAccent() & 0x00FFFFFF));
        accentValue.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_modmenu_palette, 0, 0, 0);
        accentValue.setCompoundDrawableTintList(ColorStateList.valueOf(theme.secondary));
        accentValue.setOnClickListener(this::showAccentColorDialog);
        LinearLayout accentPresets = new LinearLayout(context);
        accentPresets.setGravity(Gravity.CENTER_VERTICAL);
        accentPresets.setPadding(theme.dp(4), theme.dp(3), theme.dp(4), theme.dp(5));
        int[] swatches = new int[]{0xFF737380, 0xFF487CE8, 0xFF9254EC, 0xFFF05F88, 0xFFD3A64C, 0xFF18B1CF};
        for (int color : swatches) {
            // A swatch is ticked only when the custom colour is the active accent source and the
            // stored accent equals this swatch exactly, alpha included.
            TextView swatch = theme.label(prefs.accentSource() == 1 && prefs.customAccent() == color ? "✓" : "", 12, true);
            swatch.setGravity(Gravity.CENTER);
            swatch.setTextColor(0xFFFFFFFF);
            swatch.setContentDescription(String.format(Locale.ROOT, "#%06X", color & 0x00FFFFFF));
            swatch.setBackground(theme.touch(color, 6, false));
            // Width 0 with weight 1 splits the row evenly among the six swatches.
            LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(0, theme.dp(32), 1);
            swatchParams.setMarginEnd(theme.dp(6));
            accentPresets.addView(swatch, swatchParams);
            swatch.setOnClickListener(clicked -> applyAccentSwatch(color, clicked));
        }
        page.addView(accentPresets);
        slider(R.string.mm_text_size, 0, "text_scale", prefs.textScale(), 85, 135, "%");
        slider(R.string.mm_corners, 0, "radius", prefs.radius(), 6, 22, " dp");
        slider(R.string.mw_element_corners, 0, "element_radius", prefs.elementRadius(), 3, 14, " dp");
        boundSlider(R.string.mod_menu_opacity, R.string.mm_opacity_hint, R.id.seekbar_mod_menu_opacity, R.id.text_mod_menu_opacity, 70, 100);
    }

    /**
     * Builds a slider with ids and a range but no progress, value text or listener; its seek bar
     * and label are reached only through seekbarId and textId.
     */
    private void boundSlider(int title, int hint, int seekbarId, int textId, int minimum, int maximum) {
        LinearLayout box = sliderBox(title, hint);
        TextView value = theme.label("", 10, false);
        value.setId(textId);
        ((LinearLayout) box.getChildAt(0)).addView(value);
        SeekBar seek = new SeekBar(context);
        seek.setId(seekbarId);
        seek.setMin(minimum);
        seek.setMax(maximum);
        seek.setContentDescription(context.getString(title));
        theme.seek(seek);
        box.addView(seek, new LinearLayout.LayoutParams(-1, theme.dp(36)));
    }

    /**
     * current must be a valid index into labels. It is captured when the row is built, so the
     * dialog always opens with that choice marked, whatever was picked since.
     */
    private void choose(int titleRes, int hintRes, String[] labels, int current, ModMenuDialogs.Selection selected) {
        LinearLayout row = row(titleRes, hintRes);
        TextView value = control(row, labels[current]);
        value.setGravity(Gravity.CENTER_VERTICAL);
        value.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_modmenu_chevron, 0);
        value.setCompoundDrawableTintList(ColorStateList.valueOf(theme.secondary));
        value.setCompoundDrawablePadding(theme.dp(6));
        View.OnClickListener click = view -> ModMenuDialogs.choices(value, context.getString(titleRes), labels, current, null, selected);
        value.setOnClickListener(click);
        row.setOnClickListener(click);
    }

    /**
     * Adds a value button to the right of a row's labels and returns it so callers can attach ids,
     * icons or click handlers.
     */
    private TextView control(LinearLayout row, CharSequence text) {
        TextView value = theme.label(text, 11, false);
        theme.button(value, false);
        value.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(theme.dp(140), -2);
        controlParams.setMarginStart(theme.dp(8));
        row.addView(value, controlParams);
        // On each layout the button width becomes 42% of the row width, limited to 96–168 dp; a
        // 300 dp row gives 126 dp, a 500 dp row is capped at 168 dp.
        row.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = Math.min(theme.dp(168), Math.max(theme.dp(96), Math.round((right - left) * 0.42f)));
            LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) value.getLayoutParams();
            // Only changed widths are applied, because setLayoutParams asks for another layout,
            // which would call this listener again without end.
            if (parameters.width != width) {
                parameters.width = width;
                value.setLayoutParams(parameters);
            }
        });
        return value;
    }

    private void controls() {
        page = pages.get(PAGE_CONTROLS);
        LinearLayout keybindRow = row(R.string.mod_menu_keybind, R.string.mm_keybind_hint);
        keybindRow.setId(R.id.setting_mod_menu_keybind);
        TextView keybindValue = control(keybindRow, context.getString(R.string.mod_menu_keybind_unbound));
        keybindValue.setId(R.id.mod_menu_keybind_value);
        // The value button takes no taps; clicks fall to the row, which carries the keybind id.
        keybindValue.setClickable(false);
        control(row(R.string.mm_reset_appearance, R.string.mm_reset_hint), context.getString(R.string.reset)).setOnClickListener(this::resetAllSettings);
    }

    private void floatingButton() {
        page = pages.get(PAGE_BUTTON);
        slider(R.string.mm_button_size, 0, "button_size", prefs.buttonSize(), 32, 76, " dp");
        choose(R.string.mm_button_shape, 0, strings(R.string.mm_rounded, R.string.mm_circle, R.string.mm_minimal), prefs.buttonShape(), this::setButtonShape);
        boundSlider(R.string.mod_menu_button_opacity, 0, R.id.seekbar_mod_menu_button_opacity, R.id.text_mod_menu_button_opacity, 0, 100);
        toggle(R.string.mm_pause_only, R.string.mm_pause_only_hint, R.id.switch_pause_menu_only);
    }

    /**
     * Built once, so the compact choice read here fixes which width key the width slider writes
     * until the view is rebuilt.
     */
    private void layout() {
        page = pages.get(PAGE_LAYOUT);
        toggle(R.string.mm_list_layout, R.string.mw_compact_hint, R.id.switch_compact_mod_menu);
        boolean compact = InbuiltModManager.getInstance(context).isModMenuCompact();
        // Compact and full layouts keep separate widths: compact writes list_width, otherwise
        // width.
        slider(R.string.mm_menu_width, 0, compact ? "list_width" : "width", prefs.width(compact), 35, 100, "%");
        slider(R.string.mm_menu_height, 0, "height", prefs.height(), 55, 100, "%");
        slider(R.string.mm_backdrop, 0, "dim", prefs.dim(), 0, 60, "%");
        control(row(R.string.mm_window_position, R.string.mm_move_hint), context.getString(R.string.reset)).setOnClickListener(this::resetWindowPosition);
    }

    private void modeControl() {
        LinearLayout modeRow = new LinearLayout(context);
        modeRow.setOrientation(LinearLayout.VERTICAL);
        modeRow.setPadding(0, theme.dp(4), 0, theme.dp(5));
        modeRow.addView(labels(R.string.mm_color_mode, R.string.mm_color_mode_hint), new LinearLayout.LayoutParams(-1, -2));
        LinearLayout segmented = new LinearLayout(context);
        LinearLayout.LayoutParams segmentedParams = new LinearLayout.LayoutParams(-1, -2);
        segmentedParams.topMargin = theme.dp(8);
        modeRow.addView(segmented, segmentedParams);
        // Mode values follow this order, 0 system, 1 dark, 2 light, and are compared against
        // prefs.mode().
        int[] labels = new int[]{R.string.mm_system, R.string.mm_dark, R.string.mm_light};
        int[] ids = new int[]{R.id.menu_mode_system, R.id.menu_mode_dark, R.id.menu_mode_light};
        for (int i = 0; i < labels.length; i++) {
            int mode = i;
            boolean selected = prefs.mode() == i;
            TextView choice = theme.label(context.getString(labels[i]), 12, selected);
            choice.setId(ids[i]);
            choice.setGravity(Gravity.CENTER);
            choice.setMinHeight(theme.dp(40));
            choice.setPadding(theme.dp(6), theme.dp(6), theme.dp(6), theme.dp(6));
            choice.setTextColor(selected ? 0xFFFFFFFF : theme.text);
            // The active mode gets the primary fill with white text, the others the raised fill
            // with theme text.
            choice.setBackground(theme.touch(selected ? theme.primary : theme.raised, theme.corner, !selected));
            choice.setSelected(selected);
            choice.setFocusable(true);
            choice.setContentDescription(context.getString(R.string.mm_color_mode) + ": " + context.getString(labels[i]));
            // Zero width with weight 1 gives the three choices equal widths, and height -1 makes
            // them fill the row's height.
            LinearLayout.LayoutParams choiceParams = new LinearLayout.LayoutParams(0, -1, 1);
            if (i > 0) {
                choiceParams.setMarginStart(theme.dp(6));
            }
            segmented.addView(choice, choiceParams);
            choice.setOnClickListener(view -> setColorMode(mode, view));
        }
        page.addView(modeRow, new LinearLayout.LayoutParams(-1, -2));
    }

    private void notifications() {
        page = pages.get(PAGE_NOTIFICATIONS);
        toggle(R.string.mm_notifications, 0, R.id.switch_notifications);
        choose(R.string.mm_notification_position, 0,
            strings(R.string.mm_top_left, R.string.mm_top_center, R.string.mm_top_right,
                R.string.mm_bottom_left, R.string.mm_bottom_center, R.string.mm_bottom_right),
            prefs.notificationPosition(), this::setNotificationPosition);
        slider(R.string.mm_duration, 0, "notification_duration", prefs.notificationDuration(), 1000, 6000, "ms");
        // An empty suffix shows the limit as a bare number from 1 to 4.
        slider(R.string.mm_stack_limit, 0, "notification_limit", prefs.notificationLimit(), 1, 4, "");
        settingToggle(R.string.mm_compact_alerts, "notification_compact", prefs.notificationCompact());
        settingToggle(R.string.mm_progress, "notification_progress", prefs.notificationProgress());
        settingToggle(R.string.mm_notify_disabled, "notification_disabled", prefs.notifyDisabled());
        control(row(R.string.mw_preview, 0), context.getString(R.string.mm_preview_notification)).setOnClickListener(this::previewNotification);
    }

    /**
     * Saves the page first so it reopens next time, then shows only the chosen page and highlights
     * only its tab; unselected tabs get a colour of 0 as background.
     */
    private void select(int page) {
        prefs.put("settings_page", page);
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setVisibility(i == page ? View.VISIBLE : View.GONE);
            tabs.get(i).setTextColor(i == page ? theme.text : theme.secondary);
            tabs.get(i).setBackground(theme.touch(i == page ? theme.selected : 0, 6, false));
            tabs.get(i).setSelected(i == page);
        }
    }

    /**
     * Uses a generated id because these toggles have no fixed resource id; the initial state is
     * set before the listener so it does not write back or call live.
     */
    private void settingToggle(int label, String key, boolean checked) {
        CompoundButton toggle = toggle(label, 0, View.generateViewId());
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener((button, value) -> {
            prefs.put(key, value);
            live.accept(key);
        });
    }

    /**
     * Title in 12 size bold; the hint line is added only when hint is non-zero, so 0 means a
     * title-only label.
     */
    private LinearLayout labels(int title, int hint) {
        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(0, 0, theme.dp(8), 0);
        labels.addView(theme.label(context.getString(title), 12, true));
        if (hint != 0) {
            TextView description = theme.label(context.getString(hint), 10, false);
            description.setPadding(0, theme.dp(3), 0, 0);
            labels.addView(description);
        }
        return labels;
    }

    /**
     * The seek bar's progress is set before the listener is attached, and the listener ignores
     * changes not made by the user, so only drags store the key and call live.
     */
    private void slider(int title, int hint, String key, int value, int minimum, int maximum, String suffix) {
        LinearLayout item = sliderBox(title, hint);
        // Child 0 is the heading row made by sliderBox, where the current value text sits next to
        // the title.
        LinearLayout heading = (LinearLayout) item.getChildAt(0);
        TextView current = theme.label(value(value, suffix), 10, false);
        heading.addView(current);
        SeekBar seek = new SeekBar(context);
        seek.setMin(minimum);
        seek.setMax(maximum);
        seek.setProgress(value);
        seek.setContentDescription(context.getString(title));
        theme.seek(seek);
        item.addView(seek, new LinearLayout.LayoutParams(-1, theme.dp(36)));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                if (!user) return;
                current.setText(value(progress, suffix));
                prefs.put(key, progress);
                live.accept(key);
            }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        });
    }

    /**
     * Appends the box to the current page right away and returns it so the caller can add the
     * value text to its heading and the seek bar below it.
     */
    private LinearLayout sliderBox(int title, int hint) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(theme.dp(3), theme.dp(8), theme.dp(3), 0);
        LinearLayout heading = new LinearLayout(context);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(labels(title, hint), new LinearLayout.LayoutParams(0, -2, 1));
        item.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        page.addView(item, new LinearLayout.LayoutParams(-1, -2));
        return item;
    }

    /**
     * A tap anywhere on the row flips the toggle, so any listener on it fires for row taps as
     * well.
     */
    private CompoundButton toggle(int title, int hint, int id) {
        LinearLayout item = row(title, hint);
        ModMenuToggle toggle = new ModMenuToggle(context);
        toggle.setId(id);
        toggle.setContentDescription(context.getString(title));
        theme.toggle(toggle);
        item.addView(toggle, new LinearLayout.LayoutParams(theme.dp(44), theme.dp(40)));
        item.setOnClickListener(view -> toggle.setChecked(!toggle.isChecked()));
        return toggle;
    }

    /**
     * The labels take weight 1 and zero width, leaving whatever room a control added after them
     * needs on the right.
     */
    private LinearLayout row(int title, int hint) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(theme.dp(10), theme.dp(7), theme.dp(9), theme.dp(7));
        item.setMinimumHeight(theme.dp(48));
        item.setBackground(theme.shape(theme.raised, theme.corner, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, theme.dp(3), 0, theme.dp(3));
        page.addView(item, params);
        item.addView(labels(title, hint), new LinearLayout.LayoutParams(0, -2, 1));
        return item;
    }

    private String[] strings(int... resources) {
        String[] values = new String[resources.length];
        for (int i = 0; i < resources.length; i++) values[i] = context.getString(resources[i]);
        return values;
    }

    /**
     * Durations are kept in milliseconds but shown in seconds with one decimal: 2500 with suffix
     * ms gives "2.5 s"; anything else is the number plus suffix, such as "110%".
     */
    private String value(int value, String suffix) {
        return "ms".equals(suffix) ? String.format(Locale.ROOT, "%.1f s", value / 1000f) : value + suffix;
    }

    private void applyPalette(int value) {
        // Picking the palette already in use does nothing, so changed is not run for a no-op.
        if (value == prefs.palette()) return;
        prefs.setPalette(value);
        changed.run();
    }

    private void showPaletteDialog(TextView value, View anchor) {
        ModMenuDialogs.palettes(value, prefs.palette(), this::applyPalette);
    }

    private void setAccentSource(int value) {
        prefs.put("accent_source", value);
        changed.run();
    }

    /**
     * Accent source 1 is the custom colour, matching its place in the accent source choices;
     * picking a colour switches to it.
     */
    private void setCustomAccent(int value) {
        prefs.put("accent", value);
        prefs.put("accent_source", 1);
        changed.run();
    }

    private void showAccentColorDialog(View anchor) {
        ModMenuDialogs.color(anchor, context.getString(R.string.mm_accent_color),
            prefs.customAccent(), false, this::setCustomAccent);
    }

    /**
     * Same writes as setCustomAccent, for a tapped preset swatch instead of a dialog colour.
     */
    private void applyAccentSwatch(int value, View anchor) {
        prefs.put("accent", value);
        prefs.put("accent_source", 1);
        changed.run();
    }

    /**
     * The two opacities are set on the mod manager rather than through prefs, so they are put back
     * to 100 here after prefs.reset.
     */
    private void resetAllSettings(View view) {
        prefs.reset();
        InbuiltModManager manager = InbuiltModManager.getInstance(context);
        manager.setModMenuOpacity(100);
        manager.setModMenuButtonOpacity(100);
        changed.run();
    }

    private void setButtonShape(int value) {
        prefs.put("button_shape", value);
        changed.run();
    }

    private void resetWindowPosition(View view) {
        prefs.resetPosition();
        changed.run();
    }

    private void setColorMode(int mode, View anchor) {
        // Tapping the mode already active stores nothing and skips changed.
        if (prefs.mode() == mode) return;
        prefs.put("theme", mode);
        changed.run();
    }

    private void setNotificationPosition(int value) {
        prefs.put("notification_position", value);
        changed.run();
    }

    private void previewNotification(View view) {
        preview.run();
    }

}
