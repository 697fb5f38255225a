package org.zenlavel.launcher.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.zenlavel.launcher.R;

/** The layout widgets that need no library stand-ins: navbar centring, toolbar wrapping,
 *  cutout padding and snowfall frames. */
@RunWith(RobolectricTestRunner.class)
public class LayoutWidgetsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();

    private static void layout(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void navbarCentresTheTabsAndFitsTheirPadding() {
        View shell = activity.getLayoutInflater().inflate(R.layout.shell_navbar, null);
        layout(shell, 1200, 600);
        ViewGroup bar = shell.findViewById(R.id.nav_bar_root);
        View center = bar.getChildAt(1);
        int offset = activity.getResources().getDimensionPixelSize(R.dimen.levi_navbar_center_offset);
        assertEquals(1200 / 2 + offset, (center.getLeft() + center.getRight()) / 2, 1);
        // Plenty of room: every tab gets the full padding cap on both sides.
        int cap = activity.getResources().getDimensionPixelSize(R.dimen.levi_navbar_item_padding);
        View tab = shell.findViewById(R.id.nav_tab_download);
        assertEquals(cap, tab.getPaddingStart());
        assertEquals(cap, tab.getPaddingEnd());
    }

    @Test
    public void toolbarMovesTheSideChildrenToASecondRowWhenTheControlsGetTooNarrow() {
        CatalogToolbarLayout toolbar = new CatalogToolbarLayout(activity, null);
        View controls = new View(activity);
        toolbar.addView(controls);
        for (int i = 0; i < 2; i++) {
            TextView side = new TextView(activity);
            side.setWidth(100);
            side.setHeight(40);
            toolbar.addView(side);
        }
        // 1000 - 2 * (100 + 8) leaves 784 for the controls: one row.
        layout(toolbar, 1000, 200);
        assertEquals(784, controls.getWidth());
        assertEquals(0, toolbar.getChildAt(2).getTop() - (44 - 40) / 2);
        // 300 leaves 84 < 160: the controls take the row, the others go below.
        toolbar.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        toolbar.layout(0, 0, 300, toolbar.getMeasuredHeight());
        assertEquals(300, controls.getWidth());
        assertEquals(44 + 8 + (44 - 40) / 2, toolbar.getChildAt(1).getTop());
        assertEquals(108, toolbar.getChildAt(2).getLeft());
        assertEquals(44 + 8 + 44, toolbar.getHeight());
    }

    @Test
    public void pagePaddingClearsACutoutAndIsRestoredWhenItGoes() {
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        layout(page, 800, 400);
        CutoutAvoider.attachToPage(page);
        Rect hole = new Rect(0, 100, 60, 200);
        WindowInsets withHole = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(60, 0, 0, 0), hole, null, null, null))
                .build();
        page.dispatchApplyWindowInsets(withHole);
        page.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(60 + 4, page.getPaddingLeft());
        page.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(0, page.getPaddingLeft());
    }

    @Test
    public void snowfallSchedulesFramesWhileAnimatingAndCarriesItsElapsedTime() {
        SnowfallView snow = new SnowfallView(activity, 0);
        activity.setContentView(snow);
        // Robolectric's window starts hidden from its views; show it as the system would.
        ReflectionHelpers.callInstanceMethod(snow.getRootView().getParent(), "handleAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        layout(snow, 400, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        // Device uptime is far past any saved elapsed time; so is this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        snow.startAnimation(1000);
        snow.draw(canvas);
        long started = SystemClock.uptimeMillis();
        assertTrue(snow.isShown());
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        snow.draw(canvas);
        assertEquals(1000 + SystemClock.uptimeMillis() - started, snow.pauseAnimation());
        assertTrue(SystemClock.uptimeMillis() - started >= 300);
        assertFalse(snow.isAnimating());
        // Paused: drawing schedules no further frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        snow.draw(canvas);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
