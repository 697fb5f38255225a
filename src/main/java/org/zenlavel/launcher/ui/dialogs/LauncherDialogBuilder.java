/*
 * Builds Material alert dialogs with the launcher overlay theme by default and all background
 * insets set to zero. Every dialog it creates goes through LauncherDialogs.bind. super.show()
 * calls the overridden create, so a shown dialog is bound first and then passed to
 * LauncherDialogs.style after showing.
 */
package org.zenlavel.launcher.ui.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.zenlavel.launcher.R;

public final class LauncherDialogBuilder extends MaterialAlertDialogBuilder {
    public LauncherDialogBuilder(Context context) {
        super(context, R.style.ThemeOverlay_Levi_LauncherDialog);
        clearInsets();
    }

    public LauncherDialogBuilder(Context context, int overlayResId) {
        super(context, overlayResId);
        clearInsets();
    }

    private void clearInsets() {
        setBackgroundInsetStart(0);
        setBackgroundInsetEnd(0);
        setBackgroundInsetTop(0);
        setBackgroundInsetBottom(0);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        LauncherDialogs.bind(dialog, 560);
        return dialog;
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.show();
        LauncherDialogs.style(dialog, 560);
        return dialog;
    }
}
