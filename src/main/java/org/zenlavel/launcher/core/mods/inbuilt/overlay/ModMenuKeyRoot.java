/*
 * Root of the mod menu window. Popovers are attached to it, and it offers every key event to the
 * open popover first, so a key-binding capture or a Back press reaches the popover rather than the
 * menu underneath.
 */
package org.zenlavel.launcher.core.mods.inbuilt.overlay;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

final class ModMenuKeyRoot extends FrameLayout {
    ModMenuKeyRoot(@NonNull Context context) {
        super(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return ModMenuDialogs.dispatchKeyEvent(this, event) || super.dispatchKeyEvent(event);
    }
}
