/*
 * Robolectric tests of three custom widgets. They cover how CatalogToolbarLayout places fixed-size
 * children in one row or wraps them at three widths. They check how HomeDashboardLayout lets a
 * header grow into room left over by a scrolling list. They also check how SnowfallView keeps its
 * elapsed time across pauses, driven by the paused main looper. Children come from box(), so every
 * expected number follows from their wanted sizes and the measure specs.
 */
package org.zenlavel.launcher.ui.widget;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A view that wants w x h pixels. */
    static View box(Context context, int w, int h) {
        // Reports its wanted size passed through resolveSize, so an EXACTLY spec replaces it and
        // an AT_MOST spec caps it.
        return new View(context) {
            @Override protected void onMeasure(int ws, int hs) {
                setMeasuredDimension(resolveSize(w, ws), resolveSize(h, hs));
            }
        };
    }

    /**
     * A 50x30 first control and two 100x36 others, measured at an exact width with unbounded
     * height and laid out at the height it measures.
     */
    private CatalogToolbarLayout toolbar(int width) {
        CatalogToolbarLayout bar = new CatalogToolbarLayout(ctx, null);
        bar.addView(box(ctx, 50, 30));
        bar.addView(box(ctx, 100, 36));
        bar.addView(box(ctx, 100, 36));
        bar.measure(makeMeasureSpec(width, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));
        bar.layout(0, 0, width, bar.getMeasuredHeight());
        return bar;
    }

    @Test
    public void toolbarGivesControlsTheRestOrWrapsTheOthers() {
        // At 400 all fit on one row: the first control gets 400 - 200 - 16 = 184, the row is 44
        // high, and the 36-high children sit 4 down, at x 184 + 8 = 192 and 192 + 100 + 8 = 300.
        CatalogToolbarLayout bar = toolbar(400);
        assertEquals(184, bar.getChildAt(0).getWidth());
        assertEquals(44, bar.getHeight());
        assertEquals(192, bar.getChildAt(1).getLeft());
        assertEquals(4, bar.getChildAt(1).getTop());
        assertEquals(300, bar.getChildAt(2).getLeft());

        // At 300 the first control takes the full width and the other two wrap to a second row at
        // x 0, y 56, for a height of 96.
        bar = toolbar(300);
        assertEquals(300, bar.getChildAt(0).getWidth());
        assertEquals(96, bar.getHeight());
        assertEquals(0, bar.getChildAt(1).getLeft());
        assertEquals(56, bar.getChildAt(1).getTop());

        // At 150 the wrapped pair splits the row: (150 - 8) / 2 = 71 each, the second starting at
        // 71 + 8 = 79.
        bar = toolbar(150);
        assertEquals(71, bar.getChildAt(1).getWidth());
        assertEquals(79, bar.getChildAt(2).getLeft());
    }

    @Test
    public void dashboardHeaderTakesOneItemOfTheContentsSpareRoom() {
        HomeDashboardLayout home = new HomeDashboardLayout(ctx);
        home.setOrientation(LinearLayout.VERTICAL);
        View header = box(ctx, 10, 100);
        home.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout content = new LinearLayout(ctx);
        home.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        LinearLayout section = new LinearLayout(ctx);
        section.setOrientation(LinearLayout.VERTICAL);
        content.addView(section, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        section.addView(box(ctx, 10, 40), new LinearLayout.LayoutParams(MATCH_PARENT, 40));
        ScrollView scroll = new ScrollView(ctx);
        section.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        for (int i = 0; i < 5; i++) list.addView(box(ctx, 10, 60));

        // With 1000 high the header measures 160, its own 100 plus one 60-pixel list item, leaving
        // the content 840.
        home.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(1000, EXACTLY));
        assertEquals(160, header.getMeasuredHeight());
        assertEquals(840, content.getMeasuredHeight());
        // The extra height is only measured; the header's layout params still say WRAP_CONTENT.
        assertEquals(WRAP_CONTENT, header.getLayoutParams().height);
        // 40 title + 3 items of 60 leave no room in 200.
        home.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(300, EXACTLY));
        // The header falls back to its own 100 pixels.
        assertEquals(100, header.getMeasuredHeight());
    }

    @Test
    public void snowfallCarriesItsElapsedTimeAcrossPauses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SnowfallView snow = new SnowfallView(activity, 0);
        activity.setContentView(snow);
        snow.getViewRootImpl().dispatchAppVisibility(true); // Robolectric leaves the window GONE
        // Runs the pending attach and layout work so the view has a size before a bitmap is made
        // from its width and height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Starts with 5000 ms already counted, which the pause totals below must include.
        snow.startAnimation(5000);
        assertTrue(snow.isAnimating());
        Canvas canvas = new Canvas(Bitmap.createBitmap(snow.getWidth(), snow.getHeight(), Bitmap.Config.ARGB_8888));
        // Drawing before and after a one-second idle advances the animation clock, so the first
        // pause reports 5000 + 1000.
        snow.draw(canvas);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        snow.draw(canvas);
        assertEquals(6000, snow.pauseAnimation());
        assertFalse(snow.isAnimating());
        // While paused, idle time and a draw add nothing, so a second pause still reports 6000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        snow.draw(canvas);
        assertEquals(6000, snow.pauseAnimation());
    }
}
