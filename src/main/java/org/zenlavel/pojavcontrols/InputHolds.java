/*
 * Reference-counts overlapping presses for each input code and forwards only the first down and
 * the last up to the sink. A release that comes too soon is delayed through the
 * PointerGesture.Scheduler until the press has lasted MIN_PRESS_MS. All state is held in the
 * presses map, keyed by code.
 */
package org.zenlavel.pojavcontrols;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class InputHolds {

    public interface Sink {
        void send(int input, boolean down);
    }

    private static final long MIN_PRESS_MS = 60;

    private final PointerGesture.Scheduler scheduler;
    private final Sink sink;
    private final Map<Integer, Press> presses = new HashMap<>();

    public InputHolds(PointerGesture.Scheduler scheduler, Sink sink) {
        this.scheduler = scheduler;
        this.sink = sink;
    }

    public final class Press {
        final int code;
        final long started = scheduler.now();
        int count = 1;
        /**
         * A single Runnable instance lets the same object be posted and later cancelled.
         */
        final Runnable release = this::onRelease;

        public Press(int code) {
            this.code = code;
        }

        private void onRelease() {
            finish(this);
        }
    }

    private void finish(Press press) {
        // The identity check makes a stale delayed release for a replaced press do nothing.
        if (presses.get(press.code) != press) return;
        presses.remove(press.code);
        scheduler.cancel(press.release);
        sink.send(press.code, false);
    }

    public void releaseAll() {
        // Iterates over a copy because finish removes entries from the map.
        for (Press press : new ArrayList<>(presses.values())) finish(press);
    }

    /** Counts overlapping presses per code; the release is held back until the
     *  press has lasted at least {@link #MIN_PRESS_MS}. */
    public void send(int code, boolean down) {
        Press existing = presses.get(code);
        if (down) {
            if (existing != null && existing.count > 0) {
                existing.count++;
            } else {
                // A press whose count has reached zero is waiting on a delayed release; finishing
                // it first sends the up before the new down.
                if (existing != null) finish(existing);
                presses.put(code, new Press(code));
                sink.send(code, true);
            }
            return;
        }
        if (existing == null || existing.count <= 0) return;
        if (--existing.count != 0) return;
        // Released 20 ms after the down gives a remaining time of 40, so the up is sent 40 ms
        // later.
        long remaining = MIN_PRESS_MS - (scheduler.now() - existing.started);
        if (remaining <= 0) finish(existing);
        else scheduler.post(existing.release, remaining);
    }
}
