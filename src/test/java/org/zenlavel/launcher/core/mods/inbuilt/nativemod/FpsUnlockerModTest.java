/*
 * Makes four calls to FpsUnlockerMod.configure in order under Robolectric: disabling at 60,
 * enabling at 120 and disabling at 120 must return true, and enabling with a rate of 0 must return
 * false.
 */
package org.zenlavel.launcher.core.mods.inbuilt.nativemod;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FpsUnlockerModTest {
    @Test
    public void enablesAndDisablesThroughTheNativeLibrary() {
        assertTrue(FpsUnlockerMod.configure(false, 60));
        assertTrue(FpsUnlockerMod.configure(true, 120));
        assertFalse(FpsUnlockerMod.configure(true, 0));
        assertTrue(FpsUnlockerMod.configure(false, 120));
    }
}
