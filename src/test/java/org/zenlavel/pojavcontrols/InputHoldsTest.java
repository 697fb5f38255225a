/*
 * Drives InputHolds with the manual clock from PointerGestureTest and records each sent event as
 * the input number followed by + for down or - for up. Each test can then assert the exact order
 * of downs and ups, including ups that the clock sends later.
 */
package org.zenlavel.pojavcontrols;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class InputHoldsTest {
    private final PointerGestureTest.Clock clock = new PointerGestureTest.Clock();
    private final List<String> out = new ArrayList<>();
    private final InputHolds holds = new InputHolds(clock, (input, down) -> out.add(input + (down ? "+" : "-")));

    @Test
    public void overlappingPressesSendOneDownAndTheLastUp() {
        holds.send(5, true);
        holds.send(5, true);
        // Two presses are held and only one is released, so no up is expected yet.
        holds.send(5, false);
        clock.advance(100);
        holds.send(9, false); // an up with no press is dropped
        // This release ends the last press of input 5, 100 ms after it began, which is past the 60
        // ms minimum, so the up goes out at once.
        holds.send(5, false);
        assertEquals(List.of("5+", "5-"), out);
    }

    @Test
    public void shortPressIsHeldForSixtyMilliseconds() {
        holds.send(7, true);
        clock.advance(20);
        holds.send(7, false);
        // 20 + 39 = 59 ms after the press the up is still held back, and it goes out at the 60th
        // millisecond.
        clock.advance(39);
        assertEquals(List.of("7+"), out);
        clock.advance(1);
        assertEquals(List.of("7+", "7-"), out);
    }

    @Test
    public void pressDuringAHeldReleaseSendsTheUpFirst() {
        holds.send(7, true);
        holds.send(7, false);
        // Pressing 7 again while its delayed up is pending is expected to send that up before the
        // new down.
        holds.send(7, true);
        holds.send(3, true);
        clock.advance(100); // the first press's delayed release was cancelled
        holds.releaseAll();
        assertEquals(List.of("7+", "7-", "7+", "3+"), out.subList(0, 4));
        // releaseAll adds the ups for 7 and 3; only their count is asserted, not their order.
        assertEquals(6, out.size());
    }
}
