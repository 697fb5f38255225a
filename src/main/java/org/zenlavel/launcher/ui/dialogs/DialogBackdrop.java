/*
 * Blurs an activity's content view while one or more dialogs are open, sharing one effect per
 * content view through a reference count. acquire unwraps the context to its Activity, finds or
 * creates the State for the content view in a shared map, and applies the effect only for the
 * first holder. On Android 12 and later the effect is set on the view itself. On older versions a
 * small snapshot of the view is blurred and laid over the view, and if the view has no size yet
 * this waits for the first pre-draw. release lowers the count and, at zero, undoes the effect and
 * drops the map entry.
 */
package org.zenlavel.launcher.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import android.graphics.RenderEffect;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.zenlavel.launcher.ui.widget.UiKit;

final class DialogBackdrop {
    /**
     * The keys are weak, and State holds its root only through a WeakReference, so an entry does
     * not keep a discarded content view alive.
     */
    private static final WeakHashMap<View, State> STATES = new WeakHashMap<>();
    /**
     * This is null after release, or when no content view was found, so a second release call does
     * nothing.
     */
    private State state;

    private DialogBackdrop(State state) {
        this.state = state;
    }

    public static DialogBackdrop acquire(Context context) {
        Activity activity = activity(context);
        View root = activity == null ? null : activity.findViewById(android.R.id.content);
        // Returns a handle with no state, so callers can call release without checking whether
        // acquire found anything.
        if (root == null) return new DialogBackdrop(null);

        State state = STATES.get(root);
        if (state == null) {
            state = new State(root);
            STATES.put(root, state);
        }
        // Only the first holder applies the effect. For example, with two dialogs open the count
        // is 2, and releasing one brings it to 1 and leaves the blur in place.
        if (++state.references == 1) {
            state.apply();
        }
        return new DialogBackdrop(state);
    }

    public static Activity activity(Context context) {
        // Walks down the wrapper chain until an Activity appears. It stops if a base context
        // returns itself, and it returns null for contexts that are not wrappers.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        return null;
    }

    /**
     * One axis of a box blur with seven samples per pixel, written from pixels into scratch.
     * Out-of-range samples are clamped to the edge, so at x=0 pixel 0 is counted four times. Alpha
     * is dropped, because Color.rgb gives an opaque result.
     */
    private static void pass(int[] pixels, int[] scratch, int width, int height, boolean horizontal) {
        int radius = 3;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int red = 0, green = 0, blue = 0;
                for (int offset = -radius; offset <= radius; offset++) {
                    int sampleX = horizontal ? Math.max(0, Math.min(width - 1, x + offset)) : x;
                    int sampleY = horizontal ? y : Math.max(0, Math.min(height - 1, y + offset));
                    int color = pixels[sampleY * width + sampleX];
                    red += Color.red(color);
                    green += Color.green(color);
                    blue += Color.blue(color);
                }
                // Each channel sum is at most 7 × 255, so it cannot overflow. Dividing by 7
                // averages the window.
                scratch[y * width + x] = Color.rgb(red / (radius * 2 + 1), green / (radius * 2 + 1), blue / (radius * 2 + 1));
            }
        }
    }

    public void release() {
        State current = state; state = null;
        if (current != null && --current.references == 0) {
            View root = current.root.get();
            current.clear();
            // If the root is already gone, its weak key has already been cleared, so only a
            // reachable root needs removing.
            if (root != null) STATES.remove(root);
        }
    }

    public static final class State {
        final WeakReference<View> root;
        int references;
        BitmapDrawable snapshot;
        ViewTreeObserver.OnPreDrawListener pending;

        public State(View root) { this.root = new WeakReference<>(root); } public void apply() {
            View view = root.get(); if (view == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { Api31.blur(view); }
            else if (view.getWidth() > 0 && view.getHeight() > 0) { capture(); }
            else {
                // Returning true lets every frame draw. The listener removes itself on the first
                // pre-draw where the root has a nonzero size.
                pending = () -> {
                    View current = root.get();
                    if (current != null && current.getWidth() > 0 && current.getHeight() > 0) {
                        current.getViewTreeObserver().removeOnPreDrawListener(pending);
                        pending = null; capture();
                    }
                    return true;
                };
                view.getViewTreeObserver().addOnPreDrawListener(pending);
            }
        }

        public void capture() {
            // The references check skips a capture that arrives after the last release.
            View view = root.get(); if (view == null || references == 0) return;
            // The snapshot is drawn at one tenth size, with a minimum of 1 pixel. For example,
            // 1080×2400 becomes 108×240, which makes both the blur and the bitmap cheap.
            int width = Math.max(1, view.getWidth() / 10), height = Math.max(1, view.getHeight() / 10);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Fills with a theme-matched opaque colour first, so transparent parts of the view
            // don't blur into black.
            Canvas canvas = new Canvas(bitmap); canvas.drawColor(UiKit.isDark(view.getContext()) ? 0xFF121416 : 0xFFFFFFFF);
            canvas.scale(width / (float) view.getWidth(), height / (float) view.getHeight()); view.draw(canvas);
            int[] pixels = new int[width * height], scratch = new int[pixels.length];
            // The horizontal pass writes to scratch and the vertical pass writes back to pixels,
            // so the blurred result ends up in pixels.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height); pass(pixels, scratch, width, height, true); pass(scratch, pixels, width, height, false);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height); snapshot = new BitmapDrawable(view.getResources(), bitmap); snapshot.setFilterBitmap(true);
            // The filtered drawable is stretched back over the full view bounds in the view's
            // overlay, which draws above its content.
            snapshot.setBounds(0, 0, view.getWidth(), view.getHeight()); view.getOverlay().add(snapshot);
        }

        public void clear() {
            View view = root.get();
            if (view != null) {
                // Removing a listener from an observer that is no longer alive throws, hence the
                // isAlive check.
                if (pending != null && view.getViewTreeObserver().isAlive()) view.getViewTreeObserver().removeOnPreDrawListener(pending);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Api31.clear(view);
                if (snapshot != null) view.getOverlay().remove(snapshot);
            }
            pending = null; snapshot = null;
        }
    }

    public static final class Api31 {
        private Api31() {}
        /**
         * The radius is 12 dp converted to pixels, for example 33 px at a density of 2.75.
         */
        public static void blur(View view) { float radius = 12f * view.getResources().getDisplayMetrics().density; Shader.TileMode mode = Shader.TileMode.CLAMP; view.setRenderEffect(RenderEffect.createBlurEffect(radius, radius, mode)); }
        public static void clear(View view) { view.setRenderEffect(null); }
    }
}
