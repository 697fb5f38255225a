/*
 * Tracks a one-shot cancellation signal that an explicit cancel or a scheduled timeout can
 * trigger, keeping the first reason and running the registered callbacks once. Workers poll check
 * or isCancelled, while onCancel lets resources react as soon as the signal fires.
 */
package org.zenlavel.launcher.core.packages.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.zenlavel.launcher.core.packages.engine.PackageException.Kind;

public final class Cancel {
    /**
     * One daemon timer is shared by all instances, so pending timeouts never keep the JVM alive.
     */
    private static final Timer TIMER = new Timer("package-timeouts", true);

    private final List<Runnable> actions = new ArrayList<>();
    /**
     * Null until fired; volatile so check and isCancelled can read it without taking the lock.
     */
    private volatile Kind reason;

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private void fire(Kind reason) {
        ArrayList<Runnable> run;
        synchronized (this) {
            // Only the first reason is kept, so a timeout after a cancel, or a second cancel,
            // returns here.
            if (this.reason != null) {
                return;
            }
            this.reason = reason;
            run = new ArrayList<>(this.actions);
            this.actions.clear();
        }
        // Callbacks run outside the lock, so a slow callback does not block other threads that are
        // registering or removing actions.
        RuntimeException failure = null;
        for (Runnable action : run) {
            try {
                action.run();
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    public void cancel() {
        this.fire(Kind.CANCELLED);
    }

    public void check() {
        try {
            Kind reason = this.reason;
            if (reason != null) {
                throw new PackageException(reason, reason == Kind.TIMEOUT ? "The task timed out" : "The task was cancelled");
            }
        } catch (Throwable t) {
            // rethrow lets the PackageException escape without a throws clause on check.
            throw rethrow(t);
        }
    }

    public boolean isCancelled() {
        return this.reason != null;
    }

    public Handle onCancel(final Runnable action) {
        boolean runNow;
        synchronized (this) {
            // If the signal already fired, the action runs at once on the caller's thread and is
            // not stored.
            runNow = this.reason != null;
            if (!runNow) {
                this.actions.add(action);
            }
        }
        if (runNow) {
            action.run();
        }
        // Closing the handle only unregisters the action, and after firing the list is already
        // empty.
        return () -> {
            synchronized (this) {
                this.actions.remove(action);
            }
        };
    }

    public Kind reason() {
        return this.reason;
    }

    public Cancel withTimeout(long millis) {
        TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Cancel.fireReason(Cancel.this, Kind.TIMEOUT);
                } catch (RuntimeException e) {
                    // A failing callback must not end the shared timer thread.
                }
            }
        }, millis);
        return this;
    }

    public static void fireReason(Cancel cancel, Kind reason) {
        cancel.fire(reason);
    }

    public interface Handle extends AutoCloseable {
        @Override
        void close();
    }
}
