/*
 * Draws a decorative snowfall in which every flake's position is a pure function of elapsed time,
 * so the animation can be paused, resumed or started partway in from a saved millisecond value.
 * onSizeChanged builds a fixed-seed set of flakes whose count scales with the view's area. onDraw
 * computes each flake's position from elapsed time and draws one of three pre-rendered sprites.
 * Frames are driven by posting a single runnable with a 30 ms delay, guarded by frameScheduled,
 * and only while animating is true. startAnimation and pauseAnimation hand the elapsed time back
 * and forth so callers can carry the animation's progress across instances.
 */
package org.zenlavel.launcher.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

/** Decorative falling-snow animation. */
public final class SnowfallView extends View {
    private static final long FRAME_DELAY_MS = 30L;
    private static final float SPRITE_CENTER = 24f;
    /**
     * Rendered once per class load and shared by all instances; index 0 is the plain glow, and 1
     * and 2 add mirrored highlights.
     */
    private static final Bitmap[] SPRITES = {
            makeSprite(0),
            makeSprite(1),
            makeSprite(2)
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds = new RectF();
    private final Runnable drawNextFrame = this::onFrameScheduled;
    private final float density;

    private Flake[] flakes = new Flake[0];
    /**
     * -1 is a sentinel set by startAnimation; the next onDraw rebases it so that elapsed time
     * continues from the saved value.
     */
    private long startTime;
    private long elapsedTime;
    private boolean animating;
    /**
     * Keeps at most one pending frame callback even when other invalidations trigger extra onDraw
     * calls.
     */
    private boolean frameScheduled;

    /** Creates the decorative view. {@code startedAt} is the initial elapsed animation
     *  time in milliseconds. */
    public SnowfallView(Context context, long startedAt) {
        super(context);
        elapsedTime = startedAt;
        density = getResources().getDisplayMetrics().density;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public void onSizeChanged(int w, int h, int previousW, int previousH) {
        super.onSizeChanged(w, h, previousW, previousH);
        if (w <= 0 || h <= 0) {
            flakes = new Flake[0];
            return;
        }

        // Counts one flake per 4900 dp² of area, clamped to 20..82. A 400×800 dp view gives 320000
        // / 4900 ≈ 65 flakes.
        int count = Math.max(20, Math.min(82,
                Math.round(w / density * (h / density) / 4900f)));
        // The fixed seed produces the same flakes for a given size, so the scene looks identical
        // after a resize back or in a new instance.
        Random random = new Random(91327L);
        flakes = new Flake[count];
        for (int i = 0; i < count; i++) {
            // The first seven flakes start within 1.6 s, so snow appears quickly; the rest are
            // spread over 13 s.
            flakes[i] = new Flake(random, density, i < 7);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isShown() || getWindowVisibility() != VISIBLE || flakes.length == 0) return;

        if (animating) {
            long now = SystemClock.uptimeMillis();
            // Back-dates the start by the saved elapsed time, so the running clock continues from
            // that value.
            if (startTime == -1L) startTime = now - elapsedTime;
            elapsedTime = now - startTime;
        }

        long localElapsed = elapsedTime;
        if (localElapsed < 0L) {
            // A negative elapsed time acts as a start delay: nothing is drawn, and the next frame
            // is scheduled for when the time reaches zero.
            scheduleNextFrame(-localElapsed);
            return;
        }

        double seconds = localElapsed / 1000d;
        float scale = density;
        // A shared gust made of two slow sine waves, at most 23dp in either direction, that every
        // flake follows scaled by its own breezeEffect.
        double breeze = scale * (14d * Math.sin(seconds * 0.10d)
                + 9d * Math.sin(seconds * 0.037d));
        float width = getWidth();
        float height = getHeight();

        for (Flake flake : flakes) {
            double time = seconds - flake.delay;
            if (time < 0d) continue;

            // Wrapping over width plus four radii lets a flake leave one side completely before
            // reappearing on the other.
            float wrapWidth = width + flake.radius * 4f;
            float verticalRange = height + flake.radius * 4f;
            double rawX = flake.origin * wrapWidth
                    + flake.drift * time
                    + flake.breezeEffect * breeze
                    + flake.sway * Math.sin(time * flake.frequency + flake.phase);
            // Takes the floor-based modulo so negative positions wrap too. With wrapWidth 420 and
            // rawX -50: -50 - 420·floor(-0.119) = 370. The result is then shifted left by two
            // radii.
            float x = (float) (rawX - wrapWidth * Math.floor(rawX / wrapWidth))
                    - flake.radius * 2f;
            // Falls at a constant speed and restarts above the top once it has covered the height
            // plus four radii.
            float y = (float) ((flake.speed * time) % verticalRange - flake.radius * 2f);

            bounds.set(x - flake.radius, y - flake.radius,
                    x + flake.radius, y + flake.radius);
            paint.setAlpha(flake.alpha);
            // A null source rectangle scales the whole 48px sprite into the flake's bounds, so the
            // radius sets the on-screen size.
            canvas.drawBitmap(SPRITES[flake.sprite], null, bounds, paint);
        }

        // Reached only while frames are drawn; scheduleNextFrame does nothing when animating is
        // false.
        scheduleNextFrame(FRAME_DELAY_MS);
    }

    /** Stops the animation and returns the elapsed time so it can be resumed later. */
    public long pauseAnimation() {
        animating = false;
        cancelNextFrame();
        return elapsedTime;
    }

    public void startAnimation(long savedElapsedTime) {
        if (animating) return;
        elapsedTime = savedElapsedTime;
        // Setting the sentinel defers rebasing to onDraw, which reads the clock at the moment the
        // frame is actually drawn.
        startTime = -1L;
        animating = true;
        invalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    public void onDetachedFromWindow() {
        // Removes the pending callback so no frame is posted for a detached view; animating keeps
        // its value.
        cancelNextFrame();
        super.onDetachedFromWindow();
    }

    private void scheduleNextFrame(long delayMs) {
        if (!animating || frameScheduled) return;
        frameScheduled = true;
        postDelayed(drawNextFrame, delayMs);
    }

    private void cancelNextFrame() {
        removeCallbacks(drawNextFrame);
        frameScheduled = false;
    }

    private void onFrameScheduled() {
        // Cleared before invalidating so that the coming onDraw can schedule the next frame.
        frameScheduled = false;
        invalidate();
    }

    private static Bitmap makeSprite(int variant) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setShader(new RadialGradient(SPRITE_CENTER, SPRITE_CENTER, 22f,
                new int[] {0xfff9fdff, 0xecf3faff, 0x947a96ac, 0x007a96ac},
                new float[] {0f, 0.32f, 0.62f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawCircle(SPRITE_CENTER, SPRITE_CENTER, 22f, paint);

        if (variant != 0) {
            float offset = variant == 1 ? -6f : 6f;
            paint.setShader(new RadialGradient(SPRITE_CENTER + offset, 19f, 11f,
                    0xeefcfeff, 0x00fcfeff, Shader.TileMode.CLAMP));
            canvas.drawCircle(SPRITE_CENTER + offset, 19f, 11f, paint);
            paint.setShader(new RadialGradient(SPRITE_CENTER - offset, 29f, 9f,
                    0xbbf9fdff, 0x00f9fdff, Shader.TileMode.CLAMP));
            canvas.drawCircle(SPRITE_CENTER - offset, 29f, 9f, paint);
        }
        return bitmap;
    }

    public static final class Flake {
        final float delay;
        final float origin;
        final float drift;
        final float breezeEffect;
        final float speed;
        final float radius;
        final float phase;
        final float frequency;
        final float sway;
        final int alpha;
        final int sprite;

        public Flake(Random random, float density, boolean enteredVisibleField) {
            float value = random.nextFloat();
            // Multiplying two uniform values skews close toward zero, so most flakes are small,
            // slow and faint. The same value scales size, speed, sway, breeze response, opacity
            // and sprite choice together, so larger flakes also fall faster and look nearer.
            float close = value * random.nextFloat();
            origin = random.nextFloat();
            // Radius ranges from 0.85 to 4.05 dp, and speed ranges from 12 to 43 dp per second.
            radius = density * (0.85f + close * 3.2f);
            speed = density * (12f + close * 25f + random.nextFloat() * 6f);
            drift = density * (-3f + random.nextFloat() * 10f);
            sway = density * (1.2f + close * 8f + random.nextFloat() * 3f);
            frequency = 0.65f + random.nextFloat() * 0.80f;
            phase = random.nextFloat() * 6.28f;
            breezeEffect = 0.30f + close;
            // Delay in seconds before the flake first appears.
            delay = random.nextFloat() * (enteredVisibleField ? 1.6f : 13f);
            // Alpha stays within 90..235, below the 255 maximum.
            alpha = 90 + Math.round(close * 107f + random.nextFloat() * 38f);
            // Only flakes with close above 0.45 use the highlighted sprites 1 or 2, picked at
            // random.
            sprite = close > 0.45f ? 1 + random.nextInt(2) : 0;
        }
    }
}
