/*
 * Pins the rules of Cancel. Callbacks registered with onCancel run once when cancellation happens,
 * and a registration closed beforehand never runs. The first reason sticks, and check throws a
 * PackageException of that kind. A callback added after cancellation runs at once. withTimeout
 * cancels with TIMEOUT and its own message, and a callback that throws neither stops the callbacks
 * after it nor breaks timeouts on other Cancel objects.
 */
package org.zenlavel.launcher.core.packages.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.zenlavel.launcher.core.packages.engine.PackageException.Kind;

public class CancelTest {
    @Test
    public void cancelRunsEachCallbackOnceAndCheckThrows() {
        Cancel cancel = new Cancel();
        List<String> ran = new ArrayList<>();
        cancel.onCancel(() -> ran.add("a"));
        // Closing the handle returned by onCancel unregisters "b", so only "a" runs.
        cancel.onCancel(() -> ran.add("b")).close();
        cancel.check();
        assertFalse(cancel.isCancelled());

        cancel.cancel();
        // cancel already set CANCELLED, so this later TIMEOUT neither replaces the reason nor runs
        // the callbacks again.
        Cancel.fireReason(cancel, Kind.TIMEOUT);
        assertEquals(List.of("a"), ran);
        assertEquals(Kind.CANCELLED, cancel.reason());
        PackageException e = assertThrows(PackageException.class, cancel::check);
        assertEquals(Kind.CANCELLED, e.kind);

        // Registered after cancellation, the callback runs immediately on the calling thread, as
        // the very next assertion shows.
        cancel.onCancel(() -> ran.add("late"));
        assertEquals(List.of("a", "late"), ran);
    }

    @Test
    public void timeoutFiresWithItsOwnReason() throws Exception {
        Cancel cancel = new Cancel().withTimeout(20);
        // Polls up to 200 times 10 ms, about 2 s, for the 20 ms timeout to fire, so a slow machine
        // does not fail the test.
        for (int i = 0; i < 200 && !cancel.isCancelled(); i++) Thread.sleep(10);
        PackageException e = assertThrows(PackageException.class, cancel::check);
        assertEquals(Kind.TIMEOUT, e.kind);
        assertEquals("The task timed out", e.getMessage());
    }

    @Test
    public void aThrowingTimeoutCallbackLeavesLaterTimeoutsWorking() throws Exception {
        CountDownLatch first = new CountDownLatch(1);
        Cancel failing = new Cancel();
        failing.onCancel(() -> {
            throw new IllegalStateException("stream already closed");
        });
        // The action after the throwing one still runs.
        failing.onCancel(first::countDown);
        failing.withTimeout(10);
        // The latch opening proves the callback registered after the throwing one still ran when
        // the timeout fired.
        assertTrue(first.await(5, TimeUnit.SECONDS));

        CountDownLatch second = new CountDownLatch(1);
        Cancel later = new Cancel();
        later.onCancel(second::countDown);
        later.withTimeout(10);
        // A fresh Cancel's timeout still fires with TIMEOUT after the earlier throw, so the
        // failure did not break later timeouts.
        assertTrue(second.await(5, TimeUnit.SECONDS));
        assertEquals(Kind.TIMEOUT, later.reason());
    }
}
