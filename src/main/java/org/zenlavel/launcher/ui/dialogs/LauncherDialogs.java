/*
 * Restyles Android dialogs at runtime so they share one look: theme-dependent colours, rounded
 * surfaces, sized buttons, restyled text and input fields, a centred window of capped width and an
 * optional blurred backdrop. A dialog is registered once through bind, which stores a Binding in a
 * weak map and hangs it on the window's decor view as an attach listener. Each attach posts
 * Binding.apply, which checks that the dialog is still alive and showing, decorates its content
 * tree once, then rewrites the window attributes every time. The static helpers (colour pickers,
 * dp, shape, button, styleContent) are shared by Binding and can be called on their own.
 */
package org.zenlavel.launcher.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.zenlavel.launcher.ui.widget.UiKit;
import org.zenlavel.launcher.util.ThemePalette;

public final class LauncherDialogs {
    /**
     * Keyed weakly by dialog, so an entry disappears once its dialog is collected; Binding also
     * holds the dialog only through a WeakReference, so the value never keeps its own key alive.
     */
    private static final WeakHashMap<Dialog, Binding> BINDINGS = new WeakHashMap<>();
    private LauncherDialogs() {
    }

    /**
     * Returns an empty string for a view with no id or an id that has no resource entry, so
     * callers can match names without null checks.
     */
    public static String buttonResourceName(Button button) {
        return resourceName(button);
    }

    public static void bind(Dialog dialog, int maxWidth) {
        bind(dialog, maxWidth, true);
    }

    public static int border(Context context) {
        return UiKit.isDark(context) ? 0xff3b424b : 0xffdce1e6;
    }

    /**
     * Primary buttons get the accent fill with white text; secondary ones get the raised surface,
     * the theme text colour and a 1dp border.
     */
    public static void button(Button button, boolean primary) {
        Context context = button.getContext();
        int fill = UiKit.accent(context);

        // Darken the accent until white text reaches a 4.5:1 contrast ratio.
        for (int i = 0; i < 20 && ThemePalette.contrast(fill, Color.WHITE) < 4.5d; i++) {
            fill = ThemePalette.mix(fill, Color.BLACK, 0.07f);
        }

        // The darkened accent is computed in both cases but used only by primary buttons.
        int fill2 = primary ? fill : raised(context);
        int label = primary ? Color.WHITE : text(context);
        // ColorStateList takes the first state set that matches, so the enabled entry must come
        // before the empty set, which matches everything else, meaning disabled buttons. Disabled
        // fills drop to 35% alpha and disabled labels to 45%.
        int[][] states = {{android.R.attr.state_enabled}, new int[]{}};
        ColorStateList tint = new ColorStateList(states, new int[]{
                fill2,
                ThemePalette.withAlpha(fill2, 0.35f)
        });

        if (button instanceof MaterialButton) {
            MaterialButton material = (MaterialButton) button;
            ShapeAppearanceModel.Builder builder = material.getShapeAppearanceModel().toBuilder();
            float radius = dp(context, 10.0f);
            CornerTreatment corner = new RoundedCornerTreatment();
            builder.setTopLeftCorner(corner);
            builder.setTopRightCorner(corner);
            builder.setBottomRightCorner(corner);
            builder.setBottomLeftCorner(corner);
            builder.setTopLeftCornerSize(new AbsoluteCornerSize(radius));
            builder.setTopRightCornerSize(new AbsoluteCornerSize(radius));
            builder.setBottomRightCornerSize(new AbsoluteCornerSize(radius));
            builder.setBottomLeftCornerSize(new AbsoluteCornerSize(radius));
            material.setShapeAppearanceModel(builder.build());
            material.setCornerRadius(dp(context, 10.0f));
            material.setStrokeWidth(primary ? 0 : dp(context, 1.0f));
            material.setStrokeColor(ColorStateList.valueOf(border(context)));
            material.setInsetTop(0);
            material.setInsetBottom(0);
            material.setIconTint(ColorStateList.valueOf(label));
        } else {
            // The third drawable is the ripple mask; its opaque white rounded shape keeps the
            // ripple inside the 10dp corners, while the second draws the visible fill. Mutated and
            // tinted before it is set, so setBackground hands the button's state to the tinted
            // layers; tinted afterwards, they were rebuilt without it, and on a shown button (whose
            // state no longer changes) the fill kept the disabled tint.
            Drawable background = new RippleDrawable(
                    ColorStateList.valueOf(primary ? 0x28ffffff : 0x20808080),
                    shape(context, fill2, 10, !primary),
                    shape(context, Color.WHITE, 10, false)
            ).mutate();
            background.setTintList(tint);
            button.setBackground(background);
        }
        // Set in both branches, so the disabled fade applies to MaterialButton and plain buttons
        // alike.
        button.setBackgroundTintList(tint);
        button.setTextColor(new ColorStateList(states, new int[]{
                label,
                ThemePalette.withAlpha(label, 0.45f)
        }));
        button.setTextSize(13.0f);
        button.setAllCaps(false);
        button.setLetterSpacing(0.0f);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Both setters are needed: setMinHeight is the TextView limit and setMinimumHeight the
        // View limit, and the larger one wins.
        button.setMinHeight(dp(context, 48.0f));
        button.setMinimumHeight(dp(context, 48.0f));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(context, 12.0f), dp(context, 8.0f), dp(context, 12.0f), dp(context, 8.0f));
        button.setEllipsize(null);
        button.setMaxLines(Integer.MAX_VALUE);
        button.setStateListAnimator(null);
        android.view.ViewGroup.LayoutParams params = button.getLayoutParams();
        // A fixed height under 48dp would clip the new padding and minimum height, so it becomes
        // wrap_content. Heights of 48dp or more, and the negative match_parent and wrap_content
        // constants, are left alone.
        if (params != null && params.height > 0 && params.height < dp(context, 48.0f)) {
            params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            button.setLayoutParams(params);
        }
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 10dp is 27.5 and becomes 28px.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Checks only the parent, grandparent and great-grandparent, so an EditText nested more deeply
     * under a TextInputLayout counts as standalone.
     */
    private static boolean insideTextInput(View view) {
        ViewParent parent = view.getParent();
        for (int level = 0; level < 3 && parent != null; level++, parent = parent.getParent()) {
            if (parent instanceof TextInputLayout) {
                return true;
            }
        }
        return false;
    }

    public static int raised(Context context) {
        return UiKit.isDark(context) ? 0xff25292f : 0xfff3f5f6;
    }

    private static String resourceName(View view) {
        // View.NO_ID is -1, so this covers views without an id. getResourceEntryName throws a
        // RuntimeException for ids that are not resource ids, such as generated ones, and that
        // case also yields an empty string.
        if (view.getId() <= 0) {
            return "";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    public static int secondary(Context context) {
        return UiKit.isDark(context) ? 0xffb5bec8 : 0xff59636e;
    }

    public static GradientDrawable shape(Context context, int fill, int cornerDp, boolean stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, cornerDp));
        if (stroke) {
            drawable.setStroke(dp(context, 1.0f), border(context));
        }
        return drawable;
    }

    /**
     * Binds, then applies at once, because the attach listener fires only on a later attach; if
     * the dialog is not showing yet, apply returns early and the posted run after attach does the
     * work.
     */
    public static void style(Dialog dialog, int maxWidth) {
        bind(dialog, maxWidth);
        Binding binding = BINDINGS.get(dialog);
        if (binding != null) {
            binding.apply();
        }
    }

    /**
     * Walks the whole tree depth first and styles each view by type. A TextInputLayout is a
     * ViewGroup, so its inner EditText is also visited, but insideTextInput then keeps the
     * layout's own background and padding.
     */
    public static void styleContent(View view) {
        Context context = view.getContext();
        if (view instanceof EditText) {
            EditText input = (EditText) view;
            input.setTextSize(14.0f);
            input.setTextColor(text(context));
            input.setHintTextColor(secondary(context));
            input.setMinHeight(dp(context, 44.0f));
            // Only a standalone EditText gets the bordered raised box; its tint is cleared so the
            // box colour shows unchanged.
            if (!insideTextInput(input)) {
                input.setBackground(shape(context, raised(context), 10, true));
                input.setBackgroundTintList(null);
                input.setPadding(dp(context, 12.0f), dp(context, 10.0f), dp(context, 12.0f), dp(context, 10.0f));
            }
        } else if (view instanceof TextInputLayout) {
            TextInputLayout field = (TextInputLayout) view;
            field.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
            float start = dp(context, 10.0f);
            float end = dp(context, 10.0f);
            float bottomStart = dp(context, 10.0f);
            float bottomEnd = dp(context, 10.0f);
            field.setBoxCornerRadii(start, end, bottomStart, bottomEnd);

            field.setBoxStrokeColor(UiKit.accent(context));
            field.setDefaultHintTextColor(ColorStateList.valueOf(secondary(context)));
        } else if (view instanceof TextView && !(view instanceof Button)) {
            TextView label = (TextView) view;
            String resourceName = resourceName(view);
            // Any id ending in _title counts, so "dialog_title" is treated as a title just like
            // "tv_title".
            boolean title = resourceName.equals("tv_title")
                    || resourceName.equals("title")
                    || resourceName.endsWith("_title")
                    || resourceName.equals("alertTitle");
            // Converts the pixel size back to sp; for example, 54px at scaledDensity 3 is 18sp,
            // which is above 14 and shrinks to 13.5, while labels of 14sp or less keep their size.
            float sp = label.getTextSize() / context.getResources().getDisplayMetrics().scaledDensity;
            if (title) {
                label.setTextSize(17.0f);
                label.setTextColor(text(context));
                label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            } else if (sp > 14.0f) {
                label.setTextSize(13.5f);
            }
            label.setIncludeFontPadding(false);
            // Runs after the title branch, so message ids always end up in the secondary colour.
            if ("message".equals(resourceName) || "tv_message".equals(resourceName)) {
                label.setTextColor(secondary(context));
            }
        }
        // CompoundButton extends Button, so checkboxes and switches skip the TextView branch and
        // only get an accent tint when checked and the secondary colour otherwise.
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setButtonTintList(new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, new int[]{}},
                    new int[]{UiKit.accent(context), secondary(context)}
            ));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                styleContent(group.getChildAt(i));
            }
        }
    }

    public static int surface(Context context) {
        return UiKit.isDark(context) ? 0xff17191d : 0xffffffff;
    }

    public static int text(Context context) {
        return UiKit.isDark(context) ? 0xfff4f4f5 : 0xff202329;
    }

    /**
     * Registers a dialog only once and only when it has a window; later calls with another width
     * or blur setting are ignored for a dialog already in the map.
     */
    public static void bind(Dialog dialog, int maxWidth, boolean blur) {
        if (!BINDINGS.containsKey(dialog) && dialog.getWindow() != null) {
            Binding binding = new Binding(dialog, maxWidth, blur);
            BINDINGS.put(dialog, binding);
            dialog.getWindow().getDecorView().addOnAttachStateChangeListener(binding);
        }
    }

    public static final class Binding implements View.OnAttachStateChangeListener {
        final WeakReference<Dialog> dialog;
        final int maxWidth;
        /**
         * Built once so that the very instance passed to post can later be found by
         * removeCallbacks; a new method reference would be a different object.
         */
        final Runnable applyTask;
        final boolean blur;
        /**
         * Set after the content tree has been wrapped and styled, so repeated attaches do not wrap
         * the root again.
         */
        boolean decorated;
        /**
         * Held from the first apply with blur on until the decor view detaches.
         */
        DialogBackdrop backdrop;

        public Binding(Dialog dialog, int maxWidth, boolean blur) {
            this.applyTask = this::apply;
            this.dialog = new WeakReference<>(dialog);
            this.maxWidth = maxWidth;
            this.blur = blur;
        }

        private boolean hasInput(View view) {
            if (view instanceof EditText) {
                return true;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (hasInput(group.getChildAt(i))) {
                        return true;
                    }
                }
            }
            return false;
        }

        private void styleButtons(View view) {
            if (view instanceof Button && !(view instanceof CompoundButton)) {
                Button button = (Button) view;
                String name = LauncherDialogs.buttonResourceName(button);
                // "btn_install" must match exactly, while the other markers may appear anywhere in
                // the id, so "btn_positive_ok" is also primary. Checkboxes and switches are
                // skipped.
                boolean primary = name.equals("btn_install")
                        || name.contains("btn_primary")
                        || name.contains("btn_main")
                        || name.contains("btn_positive");
                LauncherDialogs.button(button, primary);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    styleButtons(group.getChildAt(i));
                }
            }
        }

        public void apply() {
            Dialog current = this.dialog.get();
            if (current == null
                    || !current.isShowing()
                    || current.getWindow() == null) {
                return;
            }
            Context context = current.getContext();
            Window window = current.getWindow();
            View decor = window.getDecorView();
            if (!decor.isAttachedToWindow()) {
                return;
            }
            // Touching the window of a finishing or destroyed activity can fail, so styling stops
            // there.
            Activity activity = DialogBackdrop.activity(context);
            if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
                return;
            }
            ViewGroup content = current.findViewById(android.R.id.content);
            if (!this.decorated && content != null && content.getChildCount() > 0) {
                View root = content.getChildAt(0);
                boolean alert = current instanceof AlertDialog;
                // An AlertDialog gets the rounded surface as its window background. Other dialogs
                // get a transparent window, and the rounded surface goes on their root view.
                window.setBackgroundDrawable(alert
                        ? LauncherDialogs.shape(context, LauncherDialogs.surface(context), 18, true)
                        : new ColorDrawable(Color.TRANSPARENT));
                if (!alert) {
                    root.setBackground(LauncherDialogs.shape(context, LauncherDialogs.surface(context), 18, true));
                    // The root is moved into a LauncherDialogLayout that takes over the root's
                    // original layout params, while the root fills the wrapper's width with weight
                    // 1.
                    if (!(root instanceof LauncherDialogLayout)) {
                        android.view.ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
                        content.removeView(root);
                        LauncherDialogLayout wrapper = new LauncherDialogLayout(context);
                        wrapper.setOrientation(LinearLayout.VERTICAL);
                        wrapper.addView(root, new LinearLayout.LayoutParams(-1, -2, 1.0f));
                        content.addView(wrapper, layoutParams);
                        root.setPadding(LauncherDialogs.dp(context, 16.0f), LauncherDialogs.dp(context, 16.0f), LauncherDialogs.dp(context, 16.0f), LauncherDialogs.dp(context, 14.0f));
                    }
                }
                LauncherDialogs.styleContent(root);
                // CustomAlertDialog roots keep their own button styles; only the framework buttons
                // further down are restyled.
                if (!(current instanceof CustomAlertDialog)) {
                    styleButtons(root);
                }
                decorated = true;
            }
            android.view.WindowManager.LayoutParams params = window.getAttributes();
            Rect visible = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(visible);
            int width = visible.width() > 0 ? visible.width() : context.getResources().getDisplayMetrics().widthPixels;
            // Only a match_parent or wrap_content width (both negative) is replaced, so a width
            // already set in pixels is kept. Example: visible width 1080px at density 3 with
            // maxWidth 400 gives min(1080 - 96, 1200) = 984px.
            if (params.width <= 0) {
                params.width = Math.min(width - LauncherDialogs.dp(context, 32.0f), LauncherDialogs.dp(context, maxWidth));
            }
            params.gravity = Gravity.CENTER;
            params.x = 0;
            params.y = 0;
            params.horizontalMargin = 0.0f;
            params.verticalMargin = 0.0f;
            params.dimAmount = 0.5f;
            params.flags |= android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // FLAG_FULLSCREEN stops SOFT_INPUT_ADJUST_RESIZE from resizing the window, so dialogs
            // with a text field drop it and the keyboard can push the content up.
            if (hasInput(content)) {
                params.flags &= ~android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
            } else {
                params.flags |= android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            params.softInputMode = android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
            // The dialog can be dismissed while its attributes are being prepared, so the check is
            // repeated just before they are applied.
            if (!decor.isAttachedToWindow() || !current.isShowing()) {
                return;
            }
            try {
                window.setAttributes(params);
            } catch (IllegalArgumentException e) {
                // Only the failure from a window that has already left the window manager is
                // swallowed; any other IllegalArgumentException from a live, showing dialog is
                // rethrown. On both swallowed paths the rest of apply is skipped.
                if (decor.isAttachedToWindow() && current.isShowing()) {
                    String message = e.getMessage();
                    if (message == null || !message.contains("not attached to window manager")) {
                        throw e;
                    }
                }
                return;
            }
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            if (blur && backdrop == null) {
                backdrop = DialogBackdrop.acquire(context);
            }
            if (current instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) current;
                // getButton returns null until the dialog has built its views, hence the null
                // check; only the positive button is styled as primary.
                for (int which : new int[]{android.content.DialogInterface.BUTTON_NEGATIVE, android.content.DialogInterface.BUTTON_NEUTRAL, android.content.DialogInterface.BUTTON_POSITIVE}) {
                    Button button = alert.getButton(which);
                    if (button != null) {
                        LauncherDialogs.button(button, which == android.content.DialogInterface.BUTTON_POSITIVE);
                    }
                }
            }
        }

        @Override
        public void onViewAttachedToWindow(View attached) {
            // Posting defers apply until attachment has finished, when the window attributes and
            // visible frame can be read.
            attached.post(applyTask);
        }

        @Override
        public void onViewDetachedFromWindow(View detached) {
            // Drops a pending apply and returns the backdrop, so the next attach acquires a fresh
            // one.
            detached.removeCallbacks(applyTask);
            if (backdrop != null) {
                backdrop.release();
            }
            backdrop = null;
        }
    }
}
