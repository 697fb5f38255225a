/*
 * Robolectric tests that lay out launcher views at fixed pixel sizes and check the resulting
 * geometry. One test inflates the navbar shell and checks where the centre group sits and how much
 * padding the tabs get. The other attaches CutoutAvoider to a bare page, then checks that a
 * display cutout adds left padding and that insets without one take it away.
 */
package org.zenlavel.launcher.ui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenlavel.launcher.R;

/** The layout widgets that need no library stand-ins: navbar centring and cutout padding. */
@RunWith(RobolectricTestRunner.class)
public class LayoutWidgetsTest {
    /**
     * JUnit builds this per test; visible() puts the activity in a shown window, so content views
     * get inset and pre-draw dispatch.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();

    /**
     * Forces an exact size and places the view at the origin, so children and paddings are
     * resolved without a real layout pass.
     */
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
        // Index 1 is taken as the centre group, so the check depends on the bar's children keeping
        // this order.
        View center = bar.getChildAt(1);
        int offset = activity.getResources().getDimensionPixelSize(R.dimen.levi_navbar_center_offset);
        // The centre group's midpoint must be half the width plus the offset dimension, within one
        // pixel for integer rounding: 600 + offset at 1200 wide.
        assertEquals(1200 / 2 + offset, (center.getLeft() + center.getRight()) / 2, 1);
        // Plenty of room: every tab gets the full padding cap on both sides.
        int cap = activity.getResources().getDimensionPixelSize(R.dimen.levi_navbar_item_padding);
        View tab = shell.findViewById(R.id.nav_tab_download);
        assertEquals(cap, tab.getPaddingStart());
        assertEquals(cap, tab.getPaddingEnd());
    }

    @Test
    public void pagePaddingClearsACutoutAndIsRestoredWhenItGoes() {
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        layout(page, 800, 400);
        // Attached after the first layout, so the cutout is applied to a page that already has its
        // size.
        CutoutAvoider.attachToPage(page);
        // A hole 60 pixels wide on the left edge, matching the 60-pixel left safe inset passed
        // beside it.
        Rect hole = new Rect(0, 100, 60, 200);
        WindowInsets withHole = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(60, 0, 0, 0), hole, null, null, null))
                .build();
        page.dispatchApplyWindowInsets(withHole);
        // The padding is read only after a pre-draw pass, which the test dispatches by hand.
        page.getViewTreeObserver().dispatchOnPreDraw();
        // The 60-pixel inset plus a 4-pixel margin.
        assertEquals(60 + 4, page.getPaddingLeft());
        page.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        // Insets with no cutout must bring the padding back to zero at once, with no further
        // pre-draw.
        assertEquals(0, page.getPaddingLeft());
    }
}
