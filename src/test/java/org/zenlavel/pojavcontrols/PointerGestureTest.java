/*
 * Tests PointerGesture by feeding it touch downs, moves and ups in the GAME, CURSOR and MENU
 * modes, with a slop of 10 pixels. Each call it makes on the Sink is recorded as a short string: a
 * button as b, the input and + or -, then look and cursor deltas, and absolute pointer positions.
 * The Clock serves as the scheduler, so the hold timer fires only when a test advances time.
 * InputHoldsTest uses the same Clock.
 */
package org.zenlavel.pojavcontrols;

import static org.junit.Assert.assertEquals;
import static org.zenlavel.pojavcontrols.PointerGesture.CURSOR;
import static org.zenlavel.pojavcontrols.PointerGesture.GAME;
import static org.zenlavel.pojavcontrols.PointerGesture.MENU;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class PointerGestureTest {
    /** A manual clock: posted tasks run when advance passes their time. */
    static final class Clock implements PointerGesture.Scheduler {
        long now;
        /**
         * Keyed by the task itself: posting the same Runnable again replaces its due time, and due
         * tasks run in the order they were first posted.
         */
        final Map<Runnable, Long> tasks = new LinkedHashMap<>();
        public long now() { return now; }
        public void post(Runnable task, long delayMs) { tasks.put(task, now + delayMs); }
        public void cancel(Runnable task) { tasks.remove(task); }
        void advance(long ms) {
            now += ms;
            // This iterates over a copy, so a running task may post or cancel tasks. A task posted
            // during this pass waits for the next advance.
            for (Runnable task : new ArrayList<>(tasks.keySet())) {
                Long at = tasks.get(task);
                if (at != null && at <= now) { tasks.remove(task); task.run(); }
            }
        }
    }

    private final Clock clock = new Clock();
    private final List<String> out = new ArrayList<>();
    private final PointerGesture gesture = new PointerGesture(new PointerGesture.Sink() {
        public void button(int input, boolean down) { out.add("b" + input + (down ? "+" : "-")); }
        public void look(float dx, float dy) { out.add("look " + dx + "," + dy); }
        public void cursor(float dx, float dy) { out.add("cursor " + dx + "," + dy); }
        public void pointer(float x, float y) { out.add("at " + x + "," + y); }
    }, clock, 10f);

    @Test
    public void quickTapClicksSecondaryInGameAndPrimaryElsewhere() {
        gesture.down(0, 0, 0, GAME);
        // The move from (0,0) to (6,8) has length sqrt(36 + 64) = 10, equal to the slop, so it
        // does not count as a drag.
        gesture.move(0, 6, 8); // exactly the slop: still a tap
        // 100 ms is short of the hold time that the 350 ms tests reach, so the up is expected to
        // be a tap: button 2 in GAME and button 1 in CURSOR.
        clock.advance(100);
        gesture.up(0, 6, 8);
        gesture.down(0, 0, 0, CURSOR);
        gesture.up(0, 0, 0);
        assertEquals(List.of("b2+", "b2-", "b1+", "b1-"), out);
    }

    @Test
    public void holdPressesPrimaryAndLooksUntilUp() {
        gesture.down(0, 0, 0, GAME);
        gesture.down(1, 50, 50, GAME); // a second finger is ignored
        // Once 350 ms pass, the scheduled hold presses button 1, and later moves are still sent as
        // look deltas.
        clock.advance(350);
        gesture.move(0, 5, 0);
        gesture.up(1, 0, 0);
        gesture.up(0, 5, 0);
        assertEquals(List.of("b1+", "look 5.0,0.0", "b1-"), out);
    }

    @Test
    public void dragPastSlopLooksWithoutPressOrClick() {
        gesture.down(0, 0, 0, GAME);
        // A 20-pixel move passes the slop and is expected to be sent whole as a look delta from
        // the down point, with no hold firing afterwards.
        gesture.move(0, 20, 0);
        clock.advance(400);
        // The up sends only the remaining 5 pixels as look, and no click.
        gesture.up(0, 25, 0);
        assertEquals(List.of("look 20.0,0.0", "look 5.0,0.0"), out);
    }

    @Test
    public void cursorModeMovesTheCursorAndMenuModePointsAndPresses() {
        gesture.down(0, 0, 0, CURSOR);
        gesture.move(0, 3, 4);
        // Cancelling in CURSOR mode ends the gesture without any button event.
        gesture.cancel();
        // In MENU mode the down is expected to report the position and then press button 1; the
        // move reports the new position, and the up releases the button.
        gesture.down(0, 5, 5, MENU);
        gesture.move(0, 7, 5);
        gesture.up(0, 7, 5);
        gesture.down(0, 0, 0, GAME);
        clock.advance(350);
        // Cancelling during a hold is expected to release button 1.
        gesture.cancel();
        assertEquals(List.of("cursor 3.0,4.0", "at 5.0,5.0", "b1+", "at 7.0,5.0", "b1-", "b1+", "b1-"), out);
        // -1 means no finger is tracked.
        assertEquals(-1, gesture.pointer());
    }
}
