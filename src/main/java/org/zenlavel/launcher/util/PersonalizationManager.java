/*
 * Reads the launcher's personalization settings from one private SharedPreferences file: the
 * chosen accent colour, the light/dark mode, the wallpaper folder with its play order and current
 * image, and the "glass" look of surfaces. Glass draws view backgrounds at the opacity of the base
 * layer that UiSettings stores for the current appearance, so a wallpaper shows through; the base
 * is read once and cached until bumpBackgroundEffects drops the cache.
 */
package org.zenlavel.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.ui.widget.UiKit;

public final class PersonalizationManager {
    private static final String PREFS = "personalization";
    private static final String KEY_ACCENT = "accent_color";
    /** "light", "dark", or anything else (the default, "system") to follow the system. */
    private static final String KEY_THEME_MODE = "theme_mode";
    private static final String KEY_BACKGROUND_FOLDER = "background_folder";
    private static final String KEY_BACKGROUND_FOLDER_CURRENT = "background_folder_current";
    private static final String KEY_BACKGROUND_PLAY_ORDER = "background_play_order";

    /** Base-layer alpha (0..255) per appearance, or -1 when the base layer is off; null = unread. */
    private static volatile int[] glassAlpha;

    private final Context context;
    private final SharedPreferences prefs;

    public PersonalizationManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The accent the user picked, or 0 when none was picked. */
    public int getAccentColor() {
        return prefs.getInt(KEY_ACCENT, 0);
    }

    public static boolean isDarkActive(Context context) {
        String mode = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_THEME_MODE, "system");
        if ("dark".equals(mode)) return true;
        if ("light".equals(mode)) return false;
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Makes the next glass call read the base layer settings again. */
    public static void bumpBackgroundEffects() {
        glassAlpha = null;
    }

    /** Tree URI of the wallpaper folder, or null when none is set. */
    public String getBackgroundFolder() {
        return prefs.getString(KEY_BACKGROUND_FOLDER, null);
    }

    public String getBackgroundFolderCurrent() {
        return prefs.getString(KEY_BACKGROUND_FOLDER_CURRENT, null);
    }

    public void setBackgroundFolderCurrent(String documentId) {
        prefs.edit().putString(KEY_BACKGROUND_FOLDER_CURRENT, documentId).apply();
    }

    /** "sequential" or "random". */
    public String getBackgroundPlayOrder() {
        return prefs.getString(KEY_BACKGROUND_PLAY_ORDER, "sequential");
    }

    /** Tints checkable controls and progress bars in the tree with the accent. */
    public void applyAccentToView(View view, Context context) {
        int accent = UiKit.accent(context);
        if (view instanceof CompoundButton) {
            ColorStateList checked = new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, new int[0]},
                    new int[]{accent, context.getColor(R.color.text_secondary)});
            ((CompoundButton) view).setButtonTintList(checked);
            if (view instanceof Switch) {
                ((Switch) view).setThumbTintList(checked);
                ((Switch) view).setTrackTintList(checked);
            }
        } else if (view instanceof ProgressBar) {
            ((ProgressBar) view).setProgressTintList(ColorStateList.valueOf(accent));
            ((ProgressBar) view).setIndeterminateTintList(ColorStateList.valueOf(accent));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applyAccentToView(group.getChildAt(i), context);
        }
    }

    public void applyGlassToTree(View root, Context context) {
        applyGlassToView(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) applyGlassToTree(group.getChildAt(i), context);
        }
    }

    /** Draws the view's own background at the base layer's opacity; no-op while the base is off. */
    public void applyGlassToView(View view) {
        Drawable background = view.getBackground();
        if (background == null) return;
        int[] alpha = glassAlpha;
        if (alpha == null) {
            alpha = new int[2];
            for (int dark = 0; dark < 2; dark++) {
                boolean tinted = dark == 1;
                alpha[dark] = UiSettings.BASE_NONE.equals(UiSettings.getBaseMode(context, tinted)) ? -1
                        : Math.round(UiSettings.getBaseOpacity(context, tinted) * 2.55f);
            }
            glassAlpha = alpha;
        }
        int value = alpha[isDarkActive(context) ? 1 : 0];
        if (value >= 0) background.mutate().setAlpha(value);
    }
}
