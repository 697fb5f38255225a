package org.zenlavel.launcher.core.mods.inbuilt.overlay;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModMenuSurfaceTest {
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void clipsChildrenToTheRoundedShape() {
        Context ctx = RuntimeEnvironment.getApplication();
        ModMenuSurface surface = new ModMenuSurface(ctx, null);
        View fill = new View(ctx);
        fill.setBackgroundColor(0xffff0000);
        surface.addView(fill, new FrameLayout.LayoutParams(-1, -1));
        surface.measure(makeMeasureSpec(100, EXACTLY), makeMeasureSpec(100, EXACTLY));
        surface.layout(0, 0, 100, 100);
        assertEquals(0xffff0000, draw(surface).getPixel(1, 1));
        surface.setRadius(40);
        Bitmap rounded = draw(surface);
        assertEquals(0, rounded.getPixel(1, 1) >>> 24);
        assertEquals(0xffff0000, rounded.getPixel(50, 50));
        assertEquals(0xffff0000, rounded.getPixel(0, 50));
    }
}
