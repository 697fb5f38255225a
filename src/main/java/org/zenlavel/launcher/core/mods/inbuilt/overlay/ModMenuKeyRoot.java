/*
 * Root of the mod menu window. Popovers are attached to it, and it offers every key event to the
 * open popover first, so a key-binding capture or a Back press reaches the popover rather than the
 * menu underneath. It also holds back a rebuild asked for during a touch until the touch ends.
 */
package org.zenlavel.launcher.core.mods.inbuilt.overlay;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

final class ModMenuKeyRoot extends FrameLayout {
    private boolean touched;
    private Runnable afterTouch;

    ModMenuKeyRoot(@NonNull Context context) {
        super(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return ModMenuDialogs.dispatchKeyEvent(this, event) || super.dispatchKeyEvent(event);
    }

    /** Runs action now, or once the touch going on in the window ends. */
    void afterTouch(Runnable action) {
        if (touched) afterTouch = action;
        else action.run();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        touched = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        boolean handled = super.dispatchTouchEvent(event);
        if (!touched && afterTouch != null) {
            post(afterTouch);
            afterTouch = null;
        }
        return handled;
    }
}
