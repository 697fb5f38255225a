/*
 * Robolectric tests of ThemePalette colour arithmetic. They cover contrast ratios and readable's
 * adjustment of an accent to meet a ratio against a background. They also check the foreground and
 * heading colours of every preset, and mix, shade and withAlpha.
 */
package org.zenlavel.launcher.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemePaletteTest {
    @Test
    public void readableAccentMeetsTheAskedContrast() {
        int accent = 0xffffe066;
        // The accent is adjusted until it reaches at least 4.5:1 against white.
        int onWhite = ThemePalette.readable(accent, 0xffffffff, false, 4.5);
        assertTrue(ThemePalette.contrast(onWhite, 0xffffffff) >= 4.5);
        // An input with no alpha comes back opaque and otherwise unchanged.
        assertEquals(0xff123456, ThemePalette.readable(0x123456, 0xffffffff, false, 4.5));
        // A ratio of 30 is above the 21:1 ceiling; here the result is opaque black, and with true
        // and 1.5 on white it is opaque white.
        assertEquals(0xff000000, ThemePalette.readable(accent, 0xff000000, false, 30));
        assertEquals(0xffffffff, ThemePalette.readable(accent, 0xffffffff, true, 1.5));
        for (int preset : ThemePalette.PRESETS) {
            // Every preset must stay readable: the true-flag foreground at 4.6 or more against
            // 0xff27272a, the false-flag heading at 3.1 or more against 0xfff4f4f5.
            assertTrue(ThemePalette.contrast(ThemePalette.foreground(preset, true), 0xff27272a) >= 4.6);
            assertTrue(ThemePalette.contrast(ThemePalette.heading(preset, false), 0xfff4f4f5) >= 3.1);
        }
    }

    @Test
    public void mixShadeAndContrastArithmetic() {
        // White against black is the 21:1 ceiling, and the ratio is the same whichever colour
        // comes first.
        assertEquals(21.0, ThemePalette.contrast(0xffffffff, 0xff000000), 1e-9);
        assertEquals(ThemePalette.contrast(0xff10b981, 0xff000000), ThemePalette.contrast(0xff000000, 0xff10b981), 0);
        // Halfway from 0x80000000 to white yields opaque 0xff808080; a fraction of 3 ends at the
        // far colour, white.
        assertEquals(0xff808080, ThemePalette.mix(0x80000000, 0xffffffff, 0.5f));
        assertEquals(0xffffffff, ThemePalette.mix(0xff000000, 0xffffffff, 3f));
        // Shade 500 is the base colour made opaque, 900 equals a 0.7 mix toward black, and 100 is
        // lighter than the base.
        assertEquals(0xff10b981, ThemePalette.shade(0x0010b981, 500));
        assertEquals(ThemePalette.mix(0xff3b82f6, 0xff000000, 0.7f), ThemePalette.shade(0xff3b82f6, 900));
        assertTrue(ThemePalette.luminance(ThemePalette.shade(0xff3b82f6, 100)) > ThemePalette.luminance(0xff3b82f6));
        // An alpha of 0.5 rounds to 0x80, and a negative alpha clamps to fully transparent.
        assertEquals(0x8010b981, ThemePalette.withAlpha(0xff10b981, 0.5f));
        assertEquals(0x0010b981, ThemePalette.withAlpha(0xff10b981, -1f));
    }
}
