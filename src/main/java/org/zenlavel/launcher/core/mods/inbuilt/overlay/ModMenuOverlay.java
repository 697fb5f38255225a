/*
 * Hosts the mod menu over the game's activity: a full-window key root with the dimmed backdrop,
 * holding the menu window inflated from mod_menu_window and placed by ModMenuGeometry from the
 * stored size and position, with the settings panel inside. The settings panel's changed callback
 * rebuilds the window, live applies the one setting it names, and preview shows a sample
 * notification unless notifications are off. The settings kept by InbuiltModManager (list layout,
 * pause menu only, notifications, opacities, menu key) are bound here.
 */
package org.zenlavel.launcher.core.mods.inbuilt.overlay;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.mods.inbuilt.manager.InbuiltModManager;

public final class ModMenuOverlay {
    private final Activity activity;
    private ModMenuKeyRoot window;
    private ModMenuSurface surface;

    public ModMenuOverlay(@NonNull Activity activity) {
        this.activity = activity;
    }

    /** Builds the menu window afresh, replacing the one already shown. */
    public void show() {
        ModMenuDialogs.dismissAll();
        if (window != null) ((ViewGroup) window.getParent()).removeView(window);
        Context context = ModMenuTheme.wrap(activity);
        window = new ModMenuKeyRoot(context);
        surface = (ModMenuSurface) LayoutInflater.from(context).inflate(R.layout.mod_menu_window, window, false);
        window.addView(surface);
        new ModMenuSettingsView(context, surface.findViewById(R.id.mod_menu_content), this::show, this::live, this::preview);
        bind(context);
        window.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> apply());
        activity.addContentView(window, new ViewGroup.LayoutParams(-1, -1));
    }

    private void bind(Context context) {
        InbuiltModManager manager = InbuiltModManager.getInstance(context);
        toggle(R.id.switch_compact_mod_menu, manager.isModMenuCompact(), value -> {
            manager.setModMenuCompact(value);
            show();
        });
        toggle(R.id.switch_pause_menu_only, manager.isModMenuPauseMenuOnly(), manager::setModMenuPauseMenuOnly);
        toggle(R.id.switch_notifications, manager.isModMenuNotifications(), manager::setModMenuNotifications);
        opacity(R.id.seekbar_mod_menu_opacity, R.id.text_mod_menu_opacity, manager.getModMenuOpacity(), manager::setModMenuOpacity);
        opacity(R.id.seekbar_mod_menu_button_opacity, R.id.text_mod_menu_button_opacity, manager.getModMenuButtonOpacity(), manager::setModMenuButtonOpacity);
        TextView keybindValue = window.findViewById(R.id.mod_menu_keybind_value);
        if (manager.getModMenuKeybind() != 0) keybindValue.setText(ModMenuDialogs.keyName(manager.getModMenuKeybind()));
        window.findViewById(R.id.setting_mod_menu_keybind).setOnClickListener(view ->
            ModMenuDialogs.keybind(view, context.getString(R.string.mod_menu_keybind), manager.getModMenuKeybind(), -1, key -> {
                manager.setModMenuKeybind(key);
                keybindValue.setText(key == 0 ? context.getString(R.string.mod_menu_keybind_unbound) : ModMenuDialogs.keyName(key));
            }));
    }

    private void toggle(int id, boolean checked, Consumer<Boolean> store) {
        CompoundButton toggle = window.findViewById(id);
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener((button, value) -> store.accept(value));
    }

    private void opacity(int seekbarId, int textId, int value, IntConsumer store) {
        SeekBar seek = window.findViewById(seekbarId);
        TextView text = window.findViewById(textId);
        seek.setProgress(value);
        text.setText(value + "%");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                if (!user) return;
                text.setText(progress + "%");
                store.accept(progress);
                apply();
            }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        });
    }

    /**
     * Applies the setting just stored under key. Text scale and element corners are built into
     * every view, so a rebuild shows them (the panel reopens its page); it waits for a drag on the
     * slider to end, as the rebuild takes the dragged slider away.
     */
    private void live(String key) {
        if (key.equals("text_scale") || key.equals("element_radius")) window.afterTouch(this::show);
        else apply();
    }

    /** Applies the stored size, position, corners, backdrop and opacity to the shown window. */
    private void apply() {
        if (window == null || window.getWidth() == 0) return;
        ModMenuPreferences prefs = new ModMenuPreferences(activity);
        ModMenuTheme theme = new ModMenuTheme(window.getContext());
        InbuiltModManager manager = InbuiltModManager.getInstance(activity);
        window.setBackgroundColor(Math.round(prefs.dim() * 2.55f) << 24);
        surface.setBackground(theme.panel(manager.getModMenuOpacity()));
        surface.setRadius(theme.dp(theme.radius));
        ModMenuGeometry geometry = ModMenuGeometry.fit(window.getWidth(), window.getHeight(), activity.getResources().getDisplayMetrics().density,
            prefs.width(manager.isModMenuCompact()), prefs.height(), prefs.positionX(), prefs.positionY());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface.getLayoutParams();
        // Unchanged sizes are skipped: setLayoutParams lays the window out again, which calls apply.
        if (params.width == geometry.width && params.height == geometry.height && params.leftMargin == geometry.x && params.topMargin == geometry.y) return;
        params.width = geometry.width;
        params.height = geometry.height;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setMargins(geometry.x, geometry.y, 0, 0);
        surface.setLayoutParams(params);
    }

    /** Shows a sample notification where the notification settings place it, for their duration. */
    private void preview() {
        if (!InbuiltModManager.getInstance(activity).isModMenuNotifications()) return;
        ModMenuPreferences prefs = new ModMenuPreferences(activity);
        ModMenuTheme theme = new ModMenuTheme(window.getContext());
        TextView notification = theme.label(activity.getString(R.string.mm_sample_notification), 12, true);
        notification.setBackground(theme.shape(theme.raised, theme.corner, true));
        notification.setPadding(theme.dp(12), theme.dp(8), theme.dp(12), theme.dp(8));
        int position = prefs.notificationPosition();
        int[] horizontal = {Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT};
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, (position < 3 ? Gravity.TOP : Gravity.BOTTOM) | horizontal[position % 3]);
        params.setMargins(theme.dp(12), theme.dp(12), theme.dp(12), theme.dp(12));
        ModMenuKeyRoot shownIn = window;
        shownIn.addView(notification, params);
        notification.postDelayed(() -> shownIn.removeView(notification), prefs.notificationDuration());
    }
}
