package org.zenlavel.launcher.core.packages.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ToothCompatTest {

    @Test
    public void npmRangesFromToothJsonBecomeRanges() {
        assertEquals("1.*", ToothCompat.npmRange("1.x"));
        assertEquals("^1.0.0", ToothCompat.npmRange("^1.x"));
        assertEquals(">=1.2.0 <2.0.0 || *", ToothCompat.npmRange(">=1.2 <2 || "));
    }
}
