/*
 * Checks that ModMenuSurface clips its children to a rounded outline. A 100 by 100 surface with
 * one full-size child and radius 40 is drawn onto a canvas that records the last path given to
 * clipPath, and that path is then measured both as bounds and as a region.
 */
package org.zenlavel.launcher.core.mods.inbuilt.overlay;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModMenuSurfaceTest {
    /** The clip path each draw sets before the children are drawn. */
    static final class ClipRecorder extends Canvas {
        Path clip;

        ClipRecorder() {
            // A real 100 by 100 bitmap backs the canvas so super.clipPath has an area to clip.
            super(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public boolean clipPath(Path path) {
            // Copied so that later changes to the caller's Path object cannot alter what the test
            // inspects.
            clip = new Path(path);
            return super.clipPath(path);
        }
    }

    @Test
    public void clipsChildrenToTheRoundedShape() {
        Context ctx = RuntimeEnvironment.getApplication();
        ModMenuSurface surface = new ModMenuSurface(ctx, null);
        surface.addView(new View(ctx), new FrameLayout.LayoutParams(-1, -1));
        surface.measure(makeMeasureSpec(100, EXACTLY), makeMeasureSpec(100, EXACTLY));
        surface.layout(0, 0, 100, 100);
        surface.setRadius(40);
        ClipRecorder canvas = new ClipRecorder();
        surface.draw(canvas);
        RectF bounds = new RectF();
        canvas.clip.computeBounds(bounds, true);
        // The outline spans the whole box, so its straight edges reach every side.
        assertEquals(new RectF(0, 0, 100, 100), bounds);
        Region region = new Region();
        region.setPath(canvas.clip, new Region(0, 0, 100, 100));
        // (1,1) lies in the corner cut away by the radius, while (0,50) is on the straight left
        // edge and (50,50) is in the middle.
        assertFalse(region.contains(1, 1));
        assertTrue(region.contains(50, 50) && region.contains(0, 50));
    }
}
