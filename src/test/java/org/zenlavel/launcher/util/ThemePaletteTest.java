package org.zenlavel.launcher.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemePaletteTest {
    @Test
    public void readableAccentMeetsTheAskedContrast() {
        int accent = 0xffffe066;
        int onWhite = ThemePalette.readable(accent, 0xffffffff, false, 4.5);
        assertTrue(ThemePalette.contrast(onWhite, 0xffffffff) >= 4.5);
    }
}
