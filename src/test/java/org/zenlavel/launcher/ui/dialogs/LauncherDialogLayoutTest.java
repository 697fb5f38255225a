/*
 * Measures a LauncherDialogLayout holding one child that asks for a chosen height, and checks the
 * layout's measured height against the parent's height spec and a cap of the screen height minus
 * 24 dp.
 */
package org.zenlavel.launcher.ui.dialogs;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherDialogLayoutTest {
    /**
     * A new layout per call; the child resolves width 10 and childHeight against the specs it
     * gets, so it reports childHeight unless the spec limits it, and the layout is measured 300 px
     * wide EXACTLY.
     */
    private static int height(int childHeight, int heightSpec) {
        Context ctx = RuntimeEnvironment.getApplication();
        LauncherDialogLayout layout = new LauncherDialogLayout(ctx);
        layout.addView(new View(ctx) {
            @Override protected void onMeasure(int ws, int hs) {
                setMeasuredDimension(resolveSize(10, ws), resolveSize(childHeight, hs));
            }
        }, new LinearLayout.LayoutParams(-1, -2));
        layout.measure(makeMeasureSpec(300, EXACTLY), heightSpec);
        return layout.getMeasuredHeight();
    }

    @Test
    public void heightIsCappedBelowTheWindow() {
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // For example, heightPixels 1000 at density 2 gives 1000 - round(48) = 952.
        int cap = dm.heightPixels - Math.round(24 * dm.density);
        assertEquals(cap, height(5000, makeMeasureSpec(5000, EXACTLY)));
        assertEquals(cap, height(5000, makeMeasureSpec(0, UNSPECIFIED)));
        // A 50 px child under an EXACTLY 200 spec measures 50, so an exact parent spec larger than
        // the content is not imposed.
        assertEquals(50, height(50, makeMeasureSpec(200, EXACTLY)));
        // An AT_MOST limit below the cap wins over it.
        assertEquals(120, height(5000, makeMeasureSpec(120, AT_MOST)));
        // New qualifiers change the display metrics that layouts built afterwards read, so the cap
        // is worked out again for the next measure.
        RuntimeEnvironment.setQualifiers("h100dp");
        assertEquals(96, height(5000, makeMeasureSpec(0, UNSPECIFIED)));
    }
}
