/*
 * Builds the mod menu's themed popovers: an option list with a filter, an info message, live
 * search, a palette grid, a key-binding capture, a colour editor, and styling for AlertDialogs.
 * Each public builder wraps the context with ModMenuTheme, fills a vertical body, then calls
 * show(), which closes any open popover and hosts the new one in a full-screen layer. A Popover
 * places itself next to its anchor inside a safe area and moves again on every global layout. The
 * static weak reference to the live popover is shared with dismissAll() and dispatchKeyEvent(), so
 * there is only ever one popover, and host keys can be routed into it.
 */
package org.zenlavel.launcher.core.mods.inbuilt.overlay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.function.Consumer;

import org.zenlavel.launcher.R;

final class ModMenuDialogs {
    /**
     * Weak, so this static field never keeps a popover or its views alive. show() sets it, and
     * dismissAll() or the popover's own dismiss() clears it.
     */
    private static WeakReference<Popover> active = new WeakReference<>(null);

    public ModMenuDialogs() {
    }

    /**
     * Restyles an AlertDialog to the theme. It has to run after the dialog is shown, because
     * getButton returns null for buttons that do not exist yet.
     */
    public static void finish(@NonNull AlertDialog dialog) {
        ModMenuTheme theme = new ModMenuTheme(dialog.getContext());
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(theme.shape(theme.raised, 10, true));
            // Leaves a 12dp margin on each side and caps the width at 340dp. For example, a
            // 360dp-wide screen gives min(336dp, 340dp) = 336dp.
            int width = dialog.getContext().getResources().getDisplayMetrics().widthPixels - theme.dp(24);
            dialog.getWindow().setLayout(Math.min(width, theme.dp(340)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        for (int id : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            android.widget.Button button = dialog.getButton(id);
            if (button != null) {
                button.setTextColor(theme.text);
                button.setTextSize(11);
                button.setAllCaps(false);
            }
        }
    }

    /**
     * Context overload: anchor() resolves the activity's decor view, so the popover is placed
     * against the whole window.
     */
    public static void choices(@NonNull android.content.Context context, CharSequence title, @NonNull String[] options,
                        int selection, @Nullable boolean[] enabled, @NonNull Selection onSelect) {
        choices(anchor(context), title, options, selection, enabled, onSelect);
    }

    /**
     * Shows one row per option and reports the tapped index. selection marks the current row with
     * a tick and a highlight; an index outside the array marks nothing.
     */
    public static void choices(@NonNull View anchor, CharSequence title, @NonNull String[] options,
                        int selection, @Nullable boolean[] enabled, @NonNull Selection onSelect) {
        Context ctx = ModMenuTheme.wrap(anchor.getContext());
        ModMenuTheme theme = new ModMenuTheme(ctx);
        LinearLayout body = column(ctx);
        LinearLayout list = column(ctx);
        // A one-slot holder, because the row click listeners are created before show() returns the
        // popover they must dismiss.
        final Popover[] dialog = new Popover[1];
        // Only lists of more than 8 options get a search field. It sits in body above list, so the
        // children of list stay index-aligned with options for applyChoiceFilter.
        if (options.length > 8) {
            EditText filter = new EditText(ctx);
            theme.input(filter);
            filter.setSingleLine(true);
            filter.setHint(R.string.mm_search_options);
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-1, theme.dp(36));
            fp.bottomMargin = theme.dp(5);
            body.addView(filter, fp);
            watch(filter, () -> applyChoiceFilter(filter, options, list));
        }

        for (int i = 0; i < options.length; i++) {
            int index = i;
            TextView choice = theme.label(options[i], 12, i == selection);
            choice.setGravity(Gravity.CENTER_VERTICAL);
            choice.setPadding(theme.dp(9), theme.dp(7), theme.dp(9), theme.dp(7));
            choice.setMinHeight(theme.dp(40));
            choice.setBackground(theme.touch(i == selection ? theme.selected : Color.TRANSPARENT, 6, false));
            if (i == selection) {
                choice.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_modmenu_check, 0);
                choice.setCompoundDrawableTintList(ColorStateList.valueOf(theme.secondary));
            }
            // A null enabled array, or one shorter than options, treats the missing entries as
            // enabled. For example, enabled = {false} with three options disables only the first
            // row.
            boolean available = enabled == null || i >= enabled.length || enabled[i];
            choice.setEnabled(available);
            choice.setAlpha(available ? 1f : .4f);
            choice.setOnClickListener(v -> {
                // Guards against a click reaching a disabled row anyway, so a disabled option can
                // never be selected.
                if (!available) return;
                // Dismisses before the callback, so a callback that opens another popover is not
                // torn down by this dismiss.
                dialog[0].dismiss();
                onSelect.select(index);
            });
            list.addView(choice, new LinearLayout.LayoutParams(-1, -2));
        }
        body.addView(list);
        dialog[0] = show(anchor, title, body, 260);
    }

    /**
     * Shows a message with one full-width button. With no action the button reads close; otherwise
     * it reads edit configuration and runs the action after the popover is dismissed.
     */
    public static void info(@NonNull View anchor, CharSequence title, CharSequence message, @Nullable Runnable action) {
        Context ctx = ModMenuTheme.wrap(anchor.getContext());
        ModMenuTheme theme = new ModMenuTheme(ctx);
        LinearLayout body = column(ctx);
        TextView text = theme.label(message, 11, false);
        text.setLineSpacing(theme.dp(3), 1);
        text.setPadding(0, theme.dp(3), 0, theme.dp(9));
        body.addView(text);
        TextView button = action(theme, ctx.getString(action == null ? R.string.close : R.string.mm_edit_configuration), false);
        body.addView(button, new LinearLayout.LayoutParams(-1, theme.dp(36)));
        // show() runs before the listener is attached because the listener needs the returned
        // Popover. The button cannot be tapped before then.
        Popover dialog = show(anchor, title, body, 300);
        button.setOnClickListener(v -> {
            dialog.dismiss();
            if (action != null) action.run();
        });
    }

    /**
     * Reports the whole query to onChange on every text change, not only on confirm. The popover
     * has no submit button.
     */
    public static void search(@NonNull View anchor, String initial, @NonNull Consumer<String> onChange) {
        Context ctx = ModMenuTheme.wrap(anchor.getContext());
        ModMenuTheme theme = new ModMenuTheme(ctx);
        LinearLayout body = column(ctx);
        EditText input = new EditText(ctx);
        theme.input(input);
        input.setSingleLine(true);
        input.setHint(R.string.mod_menu_search_hint);
        // Setting the initial text happens before watch(), so the prefilled value does not fire
        // onChange.
        input.setText(initial);
        input.setSelection(input.length());
        body.addView(input, new LinearLayout.LayoutParams(-1, theme.dp(36)));
        watch(input, () -> acceptSearch(onChange, input));
        show(anchor, ctx.getString(R.string.mod_menu_search_hint), body, 285);
        input.requestFocus();
        // Posted so the keyboard is requested once the input is attached and focused inside the
        // newly added layer.
        input.post(() -> showKeyboard(ctx, input));
    }

    /**
     * Shows the theme presets as a grid of preview cards and reports the chosen preset index.
     */
    public static void palettes(@NonNull View anchor, int selected, @NonNull Selection onSelect) {
        Context ctx = ModMenuTheme.wrap(anchor.getContext());
        ModMenuTheme theme = new ModMenuTheme(ctx);
        LinearLayout body = column(ctx);
        int popoverWidth = Math.min(theme.dp(432), bounds(anchor, theme).width());
        // The column count follows the space available. For example, a 300dp-wide safe area gives
        // min(432dp, 300dp) = 300dp, which is at least 240dp but below 360dp, so there are 2
        // columns.
        int columns = popoverWidth >= theme.dp(360) ? 3 : popoverWidth >= theme.dp(240) ? 2 : 1;
        final Popover[] dialog = new Popover[1];
        // Each pass builds one row starting at firstIndex. With 2 columns and 5 presets, the rows
        // start at 0, 2 and 4.
        for (int firstIndex = 0; firstIndex < ModMenuTheme.PRESET_IDS.length; firstIndex += columns) {
            LinearLayout row = new LinearLayout(ctx);
            row.setBaselineAligned(false);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            if (firstIndex > 0) rowParams.topMargin = theme.dp(7);
            body.addView(row, rowParams);

            for (int slot = 0; slot < columns; slot++) {
                int index = firstIndex + slot;
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -1, 1);
                if (slot > 0) cellParams.setMarginStart(theme.dp(7));
                // Pads a short last row with an empty weighted view, so its cards keep the same
                // width as the cards above. In the 5-preset example, slot 1 of the last row is
                // index 5, which becomes the spacer.
                if (index >= ModMenuTheme.PRESET_IDS.length) {
                    row.addView(new View(ctx), cellParams);
                    continue;
                }

                LinearLayout card = new LinearLayout(ctx);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(theme.dp(6), theme.dp(6), theme.dp(6), theme.dp(3));
                // The tag and selected state let other code find the card for a given preset id.
                card.setTag("palette:" + ModMenuTheme.PRESET_IDS[index]);
                card.setSelected(index == selected);
                card.setFocusable(true);
                card.setContentDescription(ModMenuTheme.presetName(ctx, index));
                android.graphics.drawable.GradientDrawable cardBackground = theme.shape(theme.raised, 8, true);
                cardBackground.setStroke(theme.dp(index == selected ? 2 : 1),
                        index == selected ? theme.accent : theme.outline);
                // The ripple uses a light tint on dark themes and a dark tint on light themes. The
                // opaque white shape is only the ripple mask, so the ripple keeps to the rounded
                // corners.
                card.setBackground(new RippleDrawable(
                        ColorStateList.valueOf(theme.dark ? 0x20ffffff : 0x18000000),
                        cardBackground,
                        theme.shape(0xffffffff, 8, false)));
                // colors() is read by position here: [0] is the swatch background, [1] the sidebar
                // strip, [7] the accent bar and [2] the text bar.
                int[] colors = ModMenuTheme.colors(index, theme.dark);
                LinearLayout swatch = new LinearLayout(ctx);
                swatch.setBackground(theme.shape(colors[0], 5, false));
                swatch.setClipToOutline(true);
                View sidebar = new View(ctx);
                sidebar.setBackgroundColor(colors[1]);
                swatch.addView(sidebar, new LinearLayout.LayoutParams(theme.dp(14), -1));
                LinearLayout preview = new LinearLayout(ctx);
                preview.setOrientation(LinearLayout.VERTICAL);
                preview.setPadding(theme.dp(6), theme.dp(5), theme.dp(6), theme.dp(5));
                swatch.addView(preview, new LinearLayout.LayoutParams(0, -1, 1));
                View accent = new View(ctx);
                accent.setBackground(theme.shape(colors[7], 2, false));
                preview.addView(accent, new LinearLayout.LayoutParams(theme.dp(27), theme.dp(4)));
                View text = new View(ctx);
                text.setBackground(theme.shape(colors[2], 3, false));
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, theme.dp(12));
                textParams.topMargin = theme.dp(5);
                preview.addView(text, textParams);
                card.addView(swatch, new LinearLayout.LayoutParams(-1, theme.dp(36)));

                TextView label = theme.label(ModMenuTheme.presetName(ctx, index), 11, index == selected);
                label.setGravity(Gravity.CENTER_VERTICAL);
                label.setMinHeight(theme.dp(32));
                label.setMaxLines(2);
                if (index == selected) {
                    label.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_modmenu_check, 0);
                    label.setCompoundDrawableTintList(ColorStateList.valueOf(theme.accent));
                }
                card.addView(label, new LinearLayout.LayoutParams(-1, -2));

                row.addView(card, cellParams);
                card.setOnClickListener(v -> {
                    dialog[0].dismiss();
                    onSelect.select(index);
                });
            }
        }
        dialog[0] = show(anchor, ctx.getString(R.string.mw_palette), body, 432);
    }

    /**
     * Captures the next key press as a binding. Clear reports 0, which keyName shows as a dash.
     * Reset reports defaultValue and appears only when defaultValue is 0 or more.
     */
    public static void keybind(@NonNull View anchor, CharSequence title, int value, int defaultValue, @NonNull Selection onSelect) {
        Context ctx = ModMenuTheme.wrap(anchor.getContext());
        ModMenuTheme theme = new ModMenuTheme(ctx);
        LinearLayout body = column(ctx);
        TextView prompt = theme.label(ctx.getString(R.string.mod_config_press_any_key), 11, false);
        prompt.setPadding(0, theme.dp(4), 0, theme.dp(10));
        body.addView(prompt);
        TextView key = action(theme, keyName(value), false);
        key.setGravity(Gravity.CENTER);
        body.addView(key, new LinearLayout.LayoutParams(-1, theme.dp(34)));
        LinearLayout actions = new LinearLayout(ctx);
        TextView clear = action(theme, ctx.getString(R.string.mod_config_clear_keybind), false);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, theme.dp(36), 1);
        cp.setMargins(0, theme.dp(9), theme.dp(5), 0);
        actions.addView(clear, cp);
        TextView reset = null;
        if (defaultValue >= 0) {
            reset = action(theme, ctx.getString(R.string.reset), false);
            actions.addView(reset, new LinearLayout.LayoutParams(cp));
        }
        body.addView(actions);
        Popover dialog = show(anchor, title, body, 250);
        clear.setOnClickListener(v -> {
            dialog.dismiss();
            onSelect.select(0);
        });
        if (reset != null) reset.setOnClickListener(v -> {
            dialog.dismiss();
            onSelect.select(defaultValue);
        });
        // The capture listener is installed on the PopupRoot that show() created.
        // FOCUS_BLOCK_DESCENDANTS keeps the clear and reset buttons from taking focus, so key
        // events reach the root and its capture first.
        PopupRoot root = (PopupRoot) dialog.getContentView();
        root.setFocusableInTouchMode(true);
        root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        root.capture = (view, keyCode, event) -> handleKeyBind(dialog, onSelect, view, keyCode, event);
        root.requestFocus();
        // Focus is requested a second time after layout, in case the first request came before the
        // layer was attached.
        root.post(root::requestFocus);
    }

    /**
     * Context overload that anchors to the activity's decor view, like the choices overload.
     */
    public static void color(@NonNull android.content.Context context, CharSequence title, int value, boolean alpha, @NonNull ColorSelection onSelect) {
        color(anchor(context), title, value, alpha, onSelect);
    }

    /**
     * Edits a colour through a hex field and per-channel sliders. Both write into the shared
     * state[0], and the colour is reported only when OK is pressed.
     */
    public static void color(@NonNull View anchor, CharSequence title, int value, boolean alpha, @NonNull ColorSelection onSelect) {
        Context ctx = ModMenuTheme.wrap(anchor.getContext());
        ModMenuTheme theme = new ModMenuTheme(ctx);
        LinearLayout body = column(ctx);
        LinearLayout inputRow = new LinearLayout(ctx);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        View preview = new View(ctx);
        inputRow.addView(preview, new LinearLayout.LayoutParams(theme.dp(38), theme.dp(36)));
        EditText input = new EditText(ctx);
        input.setSingleLine(true);
        theme.input(input);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setHint(alpha ? "#AARRGGBB" : "#RRGGBB");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, theme.dp(36), 1);
        lp.setMarginStart(theme.dp(8));
        inputRow.addView(input, lp);
        body.addView(inputRow);
        // Single-element arrays so the lambdas and anonymous listeners below can mutate the shared
        // colour and the re-entrancy flag.
        int[] state = {value};
        boolean[] updating = {false};
        // Sliders are in red, green, blue and then alpha order. The alpha slider exists only when
        // alpha is true, which matches channel() and the labels array.
        SeekBar[] sliders = new SeekBar[alpha ? 4 : 3];
        TextView[] values = new TextView[sliders.length];
        Runnable refresh = () -> {
            updateColorPreview(preview, theme, state, updating, sliders, values);
        };
        int[] labels = {R.string.mod_config_color_red_short, R.string.mod_config_color_green_short,
                R.string.mod_config_color_blue_short, R.string.mod_config_color_alpha_short};
        for (int i = 0; i < sliders.length; i++) {
            int channel = i;
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = theme.label(ctx.getString(labels[i]), 10, false);
            row.addView(label, new LinearLayout.LayoutParams(theme.dp(18), -2));
            SeekBar slider = new SeekBar(ctx);
            sliders[i] = slider;
            slider.setMax(255);
            theme.seek(slider);
            row.addView(slider, new LinearLayout.LayoutParams(0, theme.dp(36), 1));
            values[i] = theme.label("", 10, false);
            values[i].setGravity(Gravity.END);
            row.addView(values[i], new LinearLayout.LayoutParams(theme.dp(26), -2));
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Ignores programmatic progress changes, and any change made while
                    // updateColorPreview is syncing, so a refresh cannot feed back into state.
                    if (!fromUser || updating[0]) return;
                    // Picks the bit offset of the channel: red 16, green 8, blue 0, alpha 24. For
                    // example, moving red to 0xAA on 0xFF112233 clears bits 16–23 and gives
                    // 0xFFAA2233.
                    int shift = channel == 3 ? 24 : (2 - channel) * 8;
                    state[0] = (state[0] & ~(0xff << shift)) | (progress << shift);
                    refresh.run();
                    // Rewriting the field fires onTextChanged, which parses the same value back
                    // and refreshes again. The result is idempotent.
                    input.setText(ModMenuDialogs.format(state[0], alpha));
                }

                public void onStartTrackingTouch(SeekBar bar) {
                }

                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            body.addView(row);
        }
        input.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                String hex = text.toString().trim();
                // Partial input is ignored while typing. Only a complete #RRGGBB, or #AARRGGBB
                // when alpha is on, updates the colour.
                if (!hex.matches("#[0-9a-fA-F]{6}") && !(alpha && hex.matches("#[0-9a-fA-F]{8}"))) return;
                // Color.parseColor gives a six-digit value full alpha (0xFF). That is why OK
                // restores the original alpha when alpha editing is off.
                state[0] = Color.parseColor(hex);
                refresh.run();
                input.setError(null);
            }

            public void afterTextChanged(android.text.Editable edited) {
            }
        });
        // Seeds the field after the watcher is attached, so state, the preview and the sliders are
        // all filled from the initial value.
        input.setText(format(value, alpha));
        refresh.run();
        final Popover[] dialog = new Popover[1];
        LinearLayout actions = new LinearLayout(ctx);
        actions.setGravity(Gravity.END);
        TextView cancel = action(theme, ctx.getString(android.R.string.cancel), false);
        TextView ok = action(theme, ctx.getString(android.R.string.ok), true);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, theme.dp(36), 1);
        ap.setMargins(theme.dp(3), theme.dp(6), theme.dp(3), 0);
        actions.addView(cancel, ap);
        actions.addView(ok, new LinearLayout.LayoutParams(ap));
        body.addView(actions);
        cancel.setOnClickListener(v -> dialog[0].dismiss());
        ok.setOnClickListener(v -> {
            // Re-validates at confirm time, because the field may hold partial text that
            // onTextChanged ignored. In that case an error is shown and the popover stays open.
            if (!input.getText().toString().matches(alpha ? "#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?" : "#[0-9a-fA-F]{6}")) {
                input.setError(ctx.getString(R.string.mm_invalid_color));
                return;
            }
            // Without alpha editing, the original alpha of the value is kept.
            int result = alpha ? state[0] : Color.argb(Color.alpha(value), Color.red(state[0]), Color.green(state[0]), Color.blue(state[0]));
            onSelect.select(result);
            dialog[0].dismiss();
        });
        dialog[0] = show(anchor, title, body, 296);
    }

    @NonNull
    private static LinearLayout column(@NonNull android.content.Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    @NonNull
    private static TextView action(@NonNull ModMenuTheme theme, CharSequence text, boolean accented) {
        TextView view = theme.label(text, 11, true);
        theme.button(view, accented);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    @NonNull
    private static View anchor(@NonNull android.content.Context context) {
        android.content.Context base = context;
        while (base instanceof android.content.ContextWrapper) {
            if (base instanceof android.app.Activity) {
                return ((android.app.Activity) base).getWindow().getDecorView();
            }
            android.content.Context next = ((android.content.ContextWrapper) base).getBaseContext();
            if (next == base) break;
            base = next;
        }
        throw new IllegalArgumentException("Menu context has no activity");
    }

    /**
     * Formats the colour as uppercase hex using the root locale. With alpha off, the top byte is
     * masked away: 0x80FF0000 gives #FF0000, and with alpha on it gives #80FF0000.
     */
    private static String format(int value, boolean alpha) {
        return String.format(Locale.ROOT, alpha ? "#%08X" : "#%06X",
                alpha ? value : value & 0x00ffffff);
    }

    /**
     * Indexes 0, 1 and 2 are red, green and blue; any other index returns alpha. This matches the
     * slider order in color().
     */
    private static int channel(int value, int index) {
        if (index == 0) return Color.red(value);
        if (index == 1) return Color.green(value);
        if (index == 2) return Color.blue(value);
        return Color.alpha(value);
    }

    /**
     * Runs changed after each text edit, using only onTextChanged of the watcher.
     */
    private static void watch(@NonNull EditText input, @NonNull Runnable changed) {
        input.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                changed.run();
            }

            public void afterTextChanged(android.text.Editable edited) {
            }
        });
    }

    /**
     * Case-insensitive substring match using the root locale; an empty query shows every row.
     * Child i of list must be the row for options[i], which choices() guarantees.
     */
    private static void applyChoiceFilter(@NonNull EditText filter, @NonNull String[] options, @NonNull LinearLayout list) {
        String query = filter.getText().toString().toLowerCase(Locale.ROOT);
        for (int i = 0; i < options.length; i++) {
            list.getChildAt(i).setVisibility(options[i].toLowerCase(Locale.ROOT).contains(query) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Repaints the preview swatch and moves every slider and number label to state[0]. updating[0]
     * is raised around the setProgress calls so the slider listeners ignore them.
     */
    private static void updateColorPreview(@NonNull View preview, @NonNull ModMenuTheme theme, @NonNull int[] state,
                                           @NonNull boolean[] updating, @NonNull SeekBar[] sliders, @NonNull TextView[] values) {
        preview.setBackground(theme.shape(state[0], 6, true));
        updating[0] = true;
        for (int i = 0; i < sliders.length; i++) {
            int value = channel(state[0], i);
            sliders[i].setProgress(value);
            values[i].setText(String.valueOf(value));
        }
        updating[0] = false;
    }

    @NonNull
    private static Popover show(@NonNull View anchor, CharSequence title, @NonNull LinearLayout body, int width) {
        dismissAll();
        Context context = body.getContext();
        ModMenuTheme theme = new ModMenuTheme(context);
        ViewGroup host = host(anchor);
        PopupRoot root = new PopupRoot(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(theme.dp(12), theme.dp(8), theme.dp(12), theme.dp(10));
        root.setBackground(theme.shape(theme.raised, theme.corner, true));
        root.setElevation(theme.dp(16));
        root.setFocusableInTouchMode(true);
        // Clickable so taps inside the popover are consumed here, instead of reaching the layer
        // behind it, which dismisses on click.
        root.setClickable(true);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = theme.label(title, 12.5f, true);
        heading.setMaxLines(2);
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = action(theme, "×", false);
        close.setTextSize(20);
        close.setPadding(0, 0, 0, 0);
        close.setMinHeight(0);
        close.setMinimumHeight(0);
        close.setContentDescription(context.getString(R.string.close));
        close.setBackground(theme.touch(Color.TRANSPARENT, 5, false));
        header.addView(close, new LinearLayout.LayoutParams(theme.dp(38), theme.dp(38)));
        root.addView(header, new LinearLayout.LayoutParams(-1, theme.dp(38)));

        ScrollView scroll = new ScrollView(context);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setFillViewport(false);
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the scroll view take whatever height position() leaves
        // after the header, so long bodies scroll instead of overflowing.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        Popover popover = new Popover(host, anchor, root, body, width);
        close.setOnClickListener(v -> popover.dismiss());
        active = new WeakReference<>(popover);
        popover.show();
        return popover;
    }

    @NonNull
    private static ViewGroup host(@NonNull View anchor) {
        View view = anchor;
        while (view != null) {
            if (view instanceof ModMenuKeyRoot) return (ViewGroup) view;
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        View root = anchor.getRootView();
        if (root instanceof ViewGroup) return (ViewGroup) root;
        throw new IllegalArgumentException("Menu anchor has no host");
    }

    @NonNull
    private static Rect bounds(@NonNull View anchor, @NonNull ModMenuTheme theme) {
        View root = anchor.getRootView();
        View menu = root.findViewById(R.id.mod_menu_container);
        if (menu != null && menu.getVisibility() == View.VISIBLE) root = menu;
        int[] origin = new int[2];
        root.getLocationOnScreen(origin);
        // A zero width or height means the view has not been laid out yet, so the display size is
        // used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : anchor.getResources().getDisplayMetrics().widthPixels;
        int height = root.getHeight() > 0 ? root.getHeight() : anchor.getResources().getDisplayMetrics().heightPixels;
        Rect area = new Rect(origin[0], origin[1], origin[0] + width, origin[1] + height);
        area.inset(theme.dp(7), theme.dp(7));
        return area;
    }

    private static void showKeyboard(@NonNull android.content.Context context, @NonNull EditText input) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only ACTION_DOWN is considered. Back or Escape cancels without binding. The first
     * non-repeating key that is not in the excluded set is bound and dismisses the popover. Every
     * key-down is consumed.
     */
    private static boolean handleKeyBind(@NonNull Popover dialog, @NonNull Selection onSelect,
                                         View view, int keyCode, @NonNull KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            dialog.dismiss(); return true;
        }
        // System keys and repeats are swallowed without being bound.
        if (event.getRepeatCount() != 0 || keyCode == KeyEvent.KEYCODE_UNKNOWN ||
                keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        dialog.dismiss();
        onSelect.select(keyCode);
        return true;
    }

    @NonNull
    public static String keyName(int keyCode) {
        if (keyCode == 0) return "—";
        String name = KeyEvent.keyCodeToString(keyCode);
        return name.startsWith("KEYCODE_") ? name.substring(8).replace('_', ' ') : name;
    }

    private static void acceptSearch(@NonNull Consumer<String> onChange, @NonNull EditText input) {
        onChange.accept(input.getText().toString());
    }

    /**
     * Closes the active popover, if any. active is cleared even when its referent is already gone.
     */
    public static void dismissAll() {
        Popover dialog = active.get();
        if (dialog != null) dialog.dismiss();
        active.clear();
    }

    /**
     * Routes a key event from a host into the active popover. It returns false when no popover is
     * showing, or when the popover belongs to a different host, so the caller handles the key.
     * Otherwise the event is always consumed.
     */
    public static boolean dispatchKeyEvent(View root, KeyEvent event) {
        Popover dialog = active.get();
        if (dialog == null || !dialog.isShowing() || dialog.host != root) return false;
        PopupRoot popup = dialog.root;
        if (popup.capture != null) {
            // While a key capture is active, key-ups are swallowed so only the key-down can bind.
            if (event.getAction() == KeyEvent.ACTION_UP) return true;
            if (popup.capture.onKey(popup, event.getKeyCode(), event)) return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
            // Back and Escape close the popover on key-up; the key-down is consumed too, so it
            // does not leak to the menu underneath.
            if (event.getAction() == KeyEvent.ACTION_UP) dialog.dismiss();
            return true;
        }
        popup.dispatchKeyEvent(event);
        return true;
    }

    /**
     * Content root of every popover. When capture is set, it sees every key event before normal
     * dispatch and can consume it.
     */
    public static final class PopupRoot extends LinearLayout {
        View.OnKeyListener capture;

        public PopupRoot(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (capture != null && capture.onKey(this, event.getKeyCode(), event)) return true;
            return super.dispatchKeyEvent(event);
        }
    }

    @FunctionalInterface
    public interface Selection {
        void select(int result);
    }

    @FunctionalInterface
    public interface ColorSelection {
        void select(int result);
    }

    /**
     * One on-screen popover. A full-screen layer added to host holds the root. The popover
     * remembers the focus and accessibility state it changes, and restores them on dismiss.
     */
    public static final class Popover {
        private final FrameLayout layer;
        private final LinearLayout body;
        final PopupRoot root;
        final View anchor;
        final ViewGroup host;
        private final int widthDp;
        private final WeakReference<View> previousFocus;
        private final int previousAccessibility;
        /**
         * Kept in a field so dismiss() can remove the very listener instance that show() added.
         */
        private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::position;
        private boolean showing;

        public Popover(@NonNull ViewGroup host, @NonNull View anchor, @NonNull PopupRoot root, @NonNull LinearLayout body, int widthDp) {
            this.host = host;
            this.anchor = anchor;
            this.root = root;
            this.body = body;
            this.widthDp = widthDp;
            // Captured before the layer is added, so dismiss() can hand focus back to whatever
            // held it.
            previousFocus = new WeakReference<>(host.findFocus());
            View menu = host.findViewById(R.id.mod_menu_container);
            previousAccessibility = menu == null ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : menu.getImportantForAccessibility();
            layer = new FrameLayout(root.getContext());
            layer.setClickable(true);
            layer.setFocusableInTouchMode(true);
            layer.setElevation(new ModMenuTheme(root.getContext()).dp(20));
            // A tap on the dimmed area outside root lands on the layer and closes the popover.
            layer.setOnClickListener(v -> dismiss());
            layer.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        public View getContentView() {
            return root;
        }

        public boolean isShowing() {
            return showing;
        }

        /**
         * Marks the popover as showing before anything else, because position() does nothing while
         * showing is false.
         */
        public void show() {
            showing = true;
            View menu = host.findViewById(R.id.mod_menu_container);
            // Hides the mod menu and its children from accessibility services while the popover
            // covers it.
            if (menu != null) menu.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            host.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            host.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            // Detaching the layer, for example when the host leaves the window, dismisses the
            // popover, so the global layout listener and the accessibility change are undone.
            layer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    position();
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    dismiss();
                }
            });
            position();
            root.requestFocus();
            // Positions again after the first layout pass, when the measured sizes and screen
            // locations are real.
            layer.post(this::position);
        }

        public void dismiss() {
            // Guarded by showing, so repeated calls from the close button, the layer, detach and
            // dismissAll do nothing after the first.
            if (!showing) return;
            showing = false;
            // Hides the soft keyboard only when an input inside the popover has focus.
            if (root.findFocus() instanceof EditText) {
                InputMethodManager manager = (InputMethodManager) root.getContext()
                        .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                if (manager != null) manager.hideSoftInputFromWindow(root.getWindowToken(), 0);
            }
            // The view tree observer can die once the window goes away; removing a listener from a
            // dead one is avoided.
            if (host.getViewTreeObserver().isAlive()) {
                host.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            if (layer.getParent() == host) host.removeView(layer);
            View menu = host.findViewById(R.id.mod_menu_container);
            if (menu != null) menu.setImportantForAccessibility(previousAccessibility);
            // Clears the shared reference only if it still points here, so a newer popover opened
            // in between stays registered.
            if (active.get() == this) active.clear();
            View focus = previousFocus.get();
            if (focus != null && focus.isAttachedToWindow() && focus.getVisibility() == View.VISIBLE) {
                focus.requestFocus();
            } else {
                host.requestFocus();
            }
        }

        /**
         * Sizes and places root in host coordinates. The width is the preferred dp width, capped
         * at the safe area. The height is the body height plus 56dp of chrome, also capped. The
         * popover is right-aligned to the anchor and placed 4dp below it.
         */
        private void position() {
            if (!showing) return;
            ModMenuTheme theme = new ModMenuTheme(root.getContext());
            Rect safe = bounds(anchor, theme);
            int[] hostOrigin = new int[2];
            host.getLocationOnScreen(hostOrigin);
            // bounds() works in screen coordinates; shifting by the host origin turns them into
            // host-local margins.
            safe.offset(-hostOrigin[0], -hostOrigin[1]);
            int width = Math.max(1, Math.min(theme.dp(widthDp), safe.width()));
            // Removes root's 12dp left and right padding, so the body is measured at the width it
            // will actually get.
            int contentWidth = Math.max(1, width - theme.dp(24));
            body.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int maximum = safe.height();
            // 56dp is the 38dp header plus root's 8dp top and 10dp bottom padding.
            int preferred = theme.dp(56) + body.getMeasuredHeight();
            int height = Math.max(1, Math.min(maximum, preferred));

            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            int anchoredX = location[0] - hostOrigin[0];
            int x = ModMenuGeometry.clamp(anchoredX + anchor.getWidth() - width, safe.left, safe.right - width);
            int anchoredY = location[1] - hostOrigin[1];
            int below = anchoredY + anchor.getHeight() + theme.dp(4);
            int above = location[1] - hostOrigin[1] - height - theme.dp(4);
            // Flips above the anchor when there is no room below it, then passes the result
            // through ModMenuGeometry.clamp with the safe bounds. For example, an anchor ending at
            // y=900 with height=300 and safe.bottom=1000 overflows below (904+300 > 1000), so
            // above is used.
            int y = ModMenuGeometry.clamp(below + height > safe.bottom ? above : below, safe.top, safe.bottom - height);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root.getLayoutParams();
            // Skipping unchanged params matters: setLayoutParams triggers another layout, which
            // would call this listener again and loop endlessly.
            if (params.width == width && params.height == height && params.leftMargin == x && params.topMargin == y) return;
            params.width = width;
            params.height = height;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.setMargins(x, y, 0, 0);
            root.setLayoutParams(params);
        }

    }
}
