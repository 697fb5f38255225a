/*
 * Small view animations shared by the package screens: a press scale for buttons and the fade and
 * scale of a dialog's content when it opens and closes.
 */
package org.zenlavel.launcher.ui.animation;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public final class DynamicAnim {
    private DynamicAnim() {}

    /** Shrinks the view a little while it is pressed; the click itself still reaches the view. */
    @SuppressLint("ClickableViewAccessibility")
    public static void applyPressScale(View view) {
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    public static void animateDialogShow(View content) {
        content.setAlpha(0f);
        content.setScaleX(0.94f);
        content.setScaleY(0.94f);
        content.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start();
    }

    /** Fades the content out, then runs endAction; runs it at once when no animation can play. */
    public static void animateDialogDismiss(View content, Runnable endAction) {
        if (!content.isAttachedToWindow() || !ValueAnimator.areAnimatorsEnabled()) {
            endAction.run();
            return;
        }
        content.animate().alpha(0f).scaleX(0.94f).scaleY(0.94f).setDuration(140)
                .withEndAction(endAction).start();
    }
}
