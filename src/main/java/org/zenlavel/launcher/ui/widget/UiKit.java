/*
 * Colour and size helpers shared by the launcher's screens: the accent (the user's pick, else the
 * default preset) with its soft fill and readable text shades, theme colours, dark-mode checks and
 * dp conversion, plus two ways of painting a button or label in the accent.
 */
package org.zenlavel.launcher.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.util.PersonalizationManager;
import org.zenlavel.launcher.util.ThemePalette;

public final class UiKit {
    private UiKit() {
    }

    public static int accent(Context context) {
        int accent = new PersonalizationManager(context).getAccentColor();
        return accent != 0 ? accent | 0xff000000 : ThemePalette.DEFAULT_ACCENT;
    }

    /** Translucent accent for selected or active fills. */
    public static int accentSoft(Context context) {
        return ThemePalette.withAlpha(accent(context), isDark(context) ? 0.24f : 0.14f);
    }

    /** Accent shade that stays readable as text on the theme's surfaces. */
    public static int accentText(Context context) {
        return ThemePalette.foreground(accent(context), isDark(context));
    }

    public static int secondaryText(Context context) {
        return color(context, R.color.text_secondary);
    }

    public static int color(Context context, int colorRes) {
        return context.getColor(colorRes);
    }

    public static boolean isDark(Context context) {
        return PersonalizationManager.isDarkActive(context);
    }

    public static float dp(Context context, float value) {
        return value * context.getResources().getDisplayMetrics().density;
    }

    /** The colour with its alpha replaced by {@code alpha} (0..255). */
    public static int alpha(int color, int alpha) {
        return (color & 0x00ffffff) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    /** Accent fill with white text and icon. */
    public static void applyPrimary(MaterialButton button) {
        button.setBackgroundTintList(ColorStateList.valueOf(accent(button.getContext())));
        button.setTextColor(Color.WHITE);
        button.setIconTint(ColorStateList.valueOf(Color.WHITE));
    }

    /** Soft accent pill behind accent-coloured text. */
    public static void tintSoftAccent(TextView view, float cornerDp) {
        Context context = view.getContext();
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(context, cornerDp));
        background.setColor(accentSoft(context));
        view.setBackground(background);
        view.setTextColor(accentText(context));
    }
}
