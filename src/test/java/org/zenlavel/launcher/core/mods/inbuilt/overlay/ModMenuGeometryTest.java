/*
 * Checks ModMenuGeometry on sample inputs: fit places a menu box in a window from size and
 * position inputs, and the helper prints it as width x height @ x,y; columns and fraction are
 * checked at their edges.
 */
package org.zenlavel.launcher.core.mods.inbuilt.overlay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModMenuGeometryTest {
    private static String fit(int w, int h, float density, int wp, int hp, int xp, int yp) {
        ModMenuGeometry g = ModMenuGeometry.fit(w, h, density, wp, hp, xp, yp);
        return g.width + "x" + g.height + "@" + g.x + "," + g.y;
    }

    @Test
    public void fitsTheMenuInTheWindow() {
        // Here 50 and 60 give half the 1000 width and 60 percent of the 500 height, and 500 puts x
        // at 250, halfway across the 500 left free.
        assertEquals("500x300@250,0", fit(1000, 500, 1, 50, 60, 500, 0));
        assertEquals("350x275@650,225", fit(1000, 500, 1, 10, 10, 2000, 1000));
        assertEquals("600x420@0,0", fit(600, 600, 2, 50, 10, 500, -5));
        assertEquals("1x1@0,0", fit(0, -3, 1, 50, 50, 500, 500));
    }

    @Test
    public void columnsAndPositionFractions() {
        assertEquals(1, ModMenuGeometry.columns(2000, 1, true));
        assertEquals(2, ModMenuGeometry.columns(800, 1.5f, false));
        assertEquals(4, ModMenuGeometry.columns(5000, 1, false));
        assertEquals(1, ModMenuGeometry.columns(10, 1, false));
        // 300 of 600 gives 500, a zero total gives the middle value 500, and 900 of 600 is clamped
        // to 1000.
        assertEquals(500, ModMenuGeometry.fraction(300, 600));
        assertEquals(500, ModMenuGeometry.fraction(10, 0));
        assertEquals(1000, ModMenuGeometry.fraction(900, 600));
    }
}
