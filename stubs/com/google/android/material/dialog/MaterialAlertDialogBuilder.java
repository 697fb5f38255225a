// Stand-in for Material Components'
// com.google.android.material.dialog.MaterialAlertDialogBuilder (not served as a jar): an AppCompat
// alert dialog builder whose dialogs get a rounded surface background inset from the window edges.
package com.google.android.material.dialog;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.TypedValue;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

/**
 * Gives each created dialog a rounded background inset from the window edges, coloured from
 * android:colorBackground (white when that is not a colour) with a fixed 28dp radius, whereas
 * Material's builder takes colorSurface and the theme's shape appearance.
 */
public class MaterialAlertDialogBuilder extends AlertDialog.Builder {
    private int insetStart, insetEnd, insetTop, insetBottom;

    public MaterialAlertDialogBuilder(Context context, int overrideThemeResId) {
        super(context, overrideThemeResId);
        float density = context.getResources().getDisplayMetrics().density;
        insetStart = insetEnd = Math.round(24 * density);
        insetTop = insetBottom = Math.round(80 * density);
    }

    public MaterialAlertDialogBuilder setBackgroundInsetStart(int inset) {
        insetStart = inset;
        return this;
    }

    public MaterialAlertDialogBuilder setBackgroundInsetEnd(int inset) {
        insetEnd = inset;
        return this;
    }

    public MaterialAlertDialogBuilder setBackgroundInsetTop(int inset) {
        insetTop = inset;
        return this;
    }

    public MaterialAlertDialogBuilder setBackgroundInsetBottom(int inset) {
        insetBottom = inset;
        return this;
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        Window window = dialog.getWindow();
        if (window != null) {
            Context context = dialog.getContext();
            TypedValue surface = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.colorBackground, surface, true);
            GradientDrawable background = new GradientDrawable();
            background.setColor(surface.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && surface.type <= TypedValue.TYPE_LAST_COLOR_INT ? surface.data : 0xFFFFFFFF);
            background.setCornerRadius(28 * context.getResources().getDisplayMetrics().density);
            boolean rtl = context.getResources().getConfiguration().getLayoutDirection()
                    == android.view.View.LAYOUT_DIRECTION_RTL;
            window.setBackgroundDrawable(new InsetDrawable(background,
                    rtl ? insetEnd : insetStart, insetTop, rtl ? insetStart : insetEnd, insetBottom));
        }
        return dialog;
    }
}
