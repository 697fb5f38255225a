/*
 * Tests that GameSurfaceSize reports a size only when it differs from the one it holds, and that
 * SentryBuildConfig accepts a null distribution but throws NullPointerException naming any other
 * missing field.
 */
package com.mojang.minecraftpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameSurfaceSizeTest {
    @Test
    public void reportsOnlyRealChanges() {
        GameSurfaceSize size = new GameSurfaceSize();
        assertTrue(size.changed(1920, 1080, 0));
        assertFalse(size.changed(1920, 1080, 0));
        // A zero width is ignored and not stored, so the next call with the earlier size still
        // reports false.
        assertFalse(size.changed(0, 1080, 5));
        assertFalse(size.changed(1920, 1080, 0));
        // A change in the third value alone counts as a change.
        assertTrue(size.changed(1920, 1080, 300));
        size.reset();
        // After reset the next size always counts as a change, even one equal to the size held
        // before.
        assertTrue(size.changed(1920, 1080, 300));
    }

    @Test
    public void buildConfigRefusesMissingValuesButTheDistribution() {
        assertNull(new SentryBuildConfig("r", null, "e", "p", "1.21", false).getDistribution());
        // The exception's message is the missing field's name.
        assertEquals("release", assertThrows(NullPointerException.class,
                () -> new SentryBuildConfig(null, "d", "e", "p", "1.21", false)).getMessage());
        assertEquals("gameVersion", assertThrows(NullPointerException.class,
                () -> new SentryBuildConfig("r", "d", "e", "p", null, false)).getMessage());
    }
}
