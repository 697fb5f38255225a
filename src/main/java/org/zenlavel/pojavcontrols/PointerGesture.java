/*
 * Turns one tracked touch pointer into button presses, look deltas, cursor deltas or absolute
 * pointer positions, depending on the mode passed at touch-down. Only the first pointer is
 * followed until up or cancel, and then reset clears its state. In the other modes a hold is
 * scheduled for TAP_MS and presses PRIMARY unless the finger has moved past slop first; a quick
 * release without movement clicks instead. MENU mode presses PRIMARY at once.
 */
package org.zenlavel.pojavcontrols;

final class PointerGesture {

    public interface Sink {
        void button(int input, boolean down);
        void look(float dx, float dy);
        void cursor(float dx, float dy);
        void pointer(float x, float y);
    }

    public interface Scheduler {
        long now();
        void post(Runnable task, long delayMs);
        void cancel(Runnable task);
    }

    private static final long TAP_MS = 350;

    private final Sink sink;
    private final Scheduler scheduler;
    /**
     * Distance threshold, compared squared against the displacement from the down point.
     */
    private final float slop;

    private int pointer = -1;
    private boolean moved;
    private boolean pressed;
    private long downAt;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private int mode;

    /**
     * One stored instance, so cancel matches the task given to post.
     */
    private final Runnable hold = this::startHold;

    public PointerGesture(Sink sink, Scheduler scheduler, float slop) {
        this.sink = sink;
        this.scheduler = scheduler;
        this.slop = slop;
    }

    private void reset() {
        pointer = -1;
        moved = false;
        pressed = false;
    }

    private void startHold() {
        // Ignores a hold that fires after a reset or a move, or after the button is already
        // pressed.
        if (pointer == -1 || moved || pressed) return;
        pressed = true;
        sink.button(PRIMARY, true);
    }

    public void cancel() {
        scheduler.cancel(hold);
        if (pressed) sink.button(PRIMARY, false);
        reset();
    }

    public void down(int id, float x, float y, int mode) {
        // Extra pointers are ignored while one is being tracked.
        if (pointer != -1) return;
        this.pointer = id;
        this.mode = mode;
        lastX = x;
        lastY = y;
        downX = x;
        downY = y;
        downAt = scheduler.now();
        pressed = false;
        moved = false;
        if (this.mode == MENU) {
            sink.pointer(x, y);
            // In MENU mode pressed is set here, so up always sends a PRIMARY release and never a
            // click.
            startHold();
        } else {
            scheduler.post(hold, TAP_MS);
        }
    }

    public void move(int id, float x, float y) {
        if (pointer != id) return;
        float dx = x - lastX;
        float dy = y - lastY;
        lastX = x;
        lastY = y;
        float tx = x - downX;
        float ty = y - downY;
        // With slop 10, a move of (6, 8) gives 100, which is not greater than 100, so the pointer
        // still counts as unmoved.
        if (!moved && tx * tx + ty * ty > slop * slop) {
            moved = true;
            scheduler.cancel(hold);
        }
        if (mode == MENU) {
            sink.pointer(x, y);
        } else if (mode == CURSOR) {
            sink.cursor(dx, dy);
        } else if (moved || pressed) {
            sink.look(dx, dy);
        }
    }

    public int pointer() {
        return pointer;
    }

    /** A short tap without movement clicks: secondary button in game mode, primary otherwise. */
    public void up(int id, float x, float y) {
        if (pointer != id) return;
        // Applies the final position through move, so its delta is emitted and the slop check is
        // updated before the tap decision.
        if (x != lastX || y != lastY) move(id, x, y);
        scheduler.cancel(hold);
        if (pressed) {
            sink.button(PRIMARY, false);
        } else if (!moved && scheduler.now() - downAt < TAP_MS) {
            int button = mode == GAME ? SECONDARY : PRIMARY;
            sink.button(button, true);
            sink.button(button, false);
        }
        reset();
    }

    /**
     * GAME, MENU and CURSOR are the modes given to down; PRIMARY and SECONDARY are the button
     * codes sent to the sink.
     */
    static final int GAME = 0;
    static final int MENU = 1;
    static final int CURSOR = 2;
    static final int PRIMARY = 1;
    static final int SECONDARY = 2;
}
