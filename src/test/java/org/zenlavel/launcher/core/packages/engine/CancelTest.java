package org.zenlavel.launcher.core.packages.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.zenlavel.launcher.core.packages.engine.PackageException.Kind;

public class CancelTest {
    @Test
    public void cancelRunsEachCallbackOnceAndCheckThrows() {
        Cancel cancel = new Cancel();
        List<String> ran = new ArrayList<>();
        cancel.onCancel(() -> ran.add("a"));
        cancel.onCancel(() -> ran.add("b")).close();
        cancel.check();
        assertFalse(cancel.isCancelled());

        cancel.cancel();
        Cancel.fireReason(cancel, Kind.TIMEOUT);
        assertEquals(List.of("a"), ran);
        assertEquals(Kind.CANCELLED, cancel.reason());
        PackageException e = assertThrows(PackageException.class, cancel::check);
        assertEquals(Kind.CANCELLED, e.kind);

        cancel.onCancel(() -> ran.add("late"));
        assertEquals(List.of("a", "late"), ran);
    }

    @Test
    public void timeoutFiresWithItsOwnReason() throws Exception {
        Cancel cancel = new Cancel().withTimeout(20);
        for (int i = 0; i < 200 && !cancel.isCancelled(); i++) Thread.sleep(10);
        PackageException e = assertThrows(PackageException.class, cancel::check);
        assertEquals(Kind.TIMEOUT, e.kind);
        assertEquals("The task timed out", e.getMessage());
    }
}
