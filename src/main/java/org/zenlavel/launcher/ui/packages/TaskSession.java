/*
 * Runs one package task body on a worker executor and publishes its logs, progress and final
 * result through a main executor. start registers the session in a static running list, tells
 * global listeners, and gives the body a SessionTools object. When the body returns or throws,
 * completion is posted to the main executor, which sets the final status, builds the Result,
 * drains callbacks once and notifies global listeners. SessionTools is the worker-side bridge: it
 * posts log and outer-progress changes to the main executor and coalesces bar updates in
 * pendingBars, the one map guarded by its own lock. confirmHooks blocks the worker while the main
 * executor asks the HookAsker.
 */
package org.zenlavel.launcher.ui.packages;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.LegacyVariants;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.core.packages.engine.Hooks;
import org.zenlavel.launcher.core.packages.engine.Listener;
import org.zenlavel.launcher.core.packages.engine.PackageException;

public final class TaskSession {
    /**
     * appendLog drops the oldest entries once the deque holds more than this many, so logs()
     * returns at most 800 items.
     */
    public static final int MAX_LOG_COUNT = 800;

    /**
     * Sessions are added in start and removed in complete, with no locking around the list;
     * findRunning scans it newest-first.
     */
    private static final List<TaskSession> RUNNING = new ArrayList<>();
    /**
     * Copy-on-write, so listeners may add or remove themselves while start or complete is
     * iterating.
     */
    private static final List<GlobalListener> GLOBAL = new CopyOnWriteArrayList<>();

    @FunctionalInterface
    public interface Observer {
        void onTaskSessionChanged(TaskSession session);
    }

    /**
     * onSessionStarted runs inside start before the body is scheduled; onSessionFinished runs
     * after all callbacks of that session.
     */
    public interface GlobalListener {
        void onSessionStarted(TaskSession session);

        void onSessionFinished(TaskSession session);
    }

    /**
     * Handed to the Runner and used from the worker thread; setOuter and addLog post their work to
     * the main executor.
     */
    public interface Tools {
        Listener listener();

        Cancel cancel();

        boolean isCancelled();

        void setOuter(int current, int total, String label);

        void addLog(LogLevel level, String text);
    }

    /**
     * start sets RUNNING, and complete sets one terminal value once; IDLE only exists between
     * construction and start's assignment.
     */
    public enum Status {
        IDLE,
        RUNNING,
        SUCCESS,
        FAILED,
        CANCELLED
    }

    public enum LogLevel {
        INFO,
        SUCCESS,
        WARNING,
        ERROR;

        /**
         * Lowercased with the root locale, so WARNING gives "warning", as used in
         * LogItem.toString.
         */
        public String value() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Builder defaults to PROGRESS; the session only stores and exposes the value.
     */
    public enum FeedbackMode {
        PROGRESS,
        INLINE,
        ON_ERROR
    }

    /**
     * Bundles the executor that mutates session state, the executor that runs Runner bodies, and
     * the clock stamped on log items, so they can be replaced.
     */
    public static final class Env {
        final Executor main;
        final Executor worker;
        final LongSupplier clock;

        private static Env defaults;

        public Env(Executor main, Executor worker, LongSupplier clock) {
            this.main = main;
            this.worker = worker;
            this.clock = clock;
        }

        /**
         * Lazily built once under the class lock; the main executor is a method reference to
         * posting on a main-looper Handler.
         */
        public static synchronized Env defaults() {
            if (defaults == null) {
                defaults = new Env(
                        new Handler(Looper.getMainLooper())::post,
                        PackageService.EXECUTOR,
                        System::currentTimeMillis);
            }
            return defaults;
        }
    }

    private final Env env;
    private final Context app;
    private final Options options;
    /**
     * Built with the package task timeout; isCancelRequested reads its reason so that only a
     * cancel whose reason is CANCELLED counts as a user request.
     */
    private final Cancel cancel = new Cancel().withTimeout(PackageService.TASK_TIMEOUT_MS);
    private final ProgressModel progress = new ProgressModel();
    private final Deque<LogItem> logs = new ArrayDeque<>();
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private final List<Callback> callbacks = new ArrayList<>();
    /**
     * Latest bar per id since the last flush, in first-seen order; a newer update for the same id
     * replaces the older one. Guarded by synchronized(pendingBars) together with flushScheduled.
     */
    private final Map<String, ProgressModel.Bar> pendingBars = new LinkedHashMap<>();

    @FunctionalInterface
    public interface HookAsker {
        void ask(List<Hooks.Request> requests, Consumer<Boolean> resume);
    }

    private Status status = Status.IDLE;
    /**
     * Pre-incremented for each item, so log ids start at 1 and increase even after old items are
     * dropped.
     */
    private long logSeq;
    /**
     * True while a flushBars post is pending; read and written only inside
     * synchronized(pendingBars).
     */
    private boolean flushScheduled;
    /**
     * The last ERROR message reported through the listener; complete prefers it over the exception
     * message as the result detail.
     */
    private String lastError = "";
    /**
     * Volatile because start writes it on the calling thread and confirmHooks reads it on the
     * worker.
     */
    private volatile HookAsker hookAsker;
    /**
     * Null until complete runs; addCallback uses it to choose between an immediate call and
     * queueing.
     */
    private Result result;

    private TaskSession(Env env, Context app, Options options) {
        this.env = env;
        // Keeps the application context when one exists, otherwise the given context; a null
        // context stays null, and text() then returns its fallbacks.
        this.app = app == null ? null : app.getApplicationContext() != null ? app.getApplicationContext() : app;
        this.options = options;
    }

    public static TaskSession start(Context app, Options options, Runner body, Callback callback) {
        return start(Env.defaults(), app, options, body, callback);
    }

    public static TaskSession start(Env env, Context app, Options options, Runner body, Callback callback) {
        return start(env, app, options, body, callback, null);
    }

    public static TaskSession start(Context app, Options options, Runner body, Callback callback,
            HookAsker hookAsker) {
        return start(Env.defaults(), app, options, body, callback, hookAsker);
    }

    public static TaskSession start(Env env, Context app, Options options, Runner body, Callback callback,
            HookAsker hookAsker) {
        TaskSession session = new TaskSession(env, app, options);
        session.hookAsker = hookAsker;
        if (callback != null) {
            session.callbacks.add(callback);
        }
        // Set before registering, so cancel() and findRunning treat the session as running from
        // the first listener call on.
        session.status = Status.RUNNING;
        // Appended with no observers attached yet, so nothing is notified for this first entry.
        session.appendLog(LogLevel.INFO, session.text(R.string.pkg_task_waiting, "Waiting to start"));
        // Registered before global listeners run, so a listener calling findRunning or running()
        // already sees this session.
        RUNNING.add(session);
        for (GlobalListener listener : GLOBAL) {
            listener.onSessionStarted(session);
        }
        // Inner-class instance bound to this session; the same object serves as Tools and as the
        // engine Listener.
        Tools tools = session.new SessionTools();
        env.worker.execute(() -> {
            String code;
            String message;
            try {
                // The body returns a failure code; null, empty or blank means success once
                // complete trims it.
                code = body.run(tools);
                message = "";
            } catch (Exception exception) {
                PackageService.warn("package task failed", exception);
                code = PackageService.code(exception);
                message = PackageService.message(exception);
            }
            // Effectively final copies for the lambda; a null code becomes "", which complete
            // treats as success.
            String failureCode = code == null ? "" : code;
            String failureMessage = message;
            // Completion is posted to the main executor, like every other state change made from
            // the worker.
            env.main.execute(() -> completeTask(session, failureCode, failureMessage));
        });
        return session;
    }

    /**
     * Attaches to an already running session that matches the options' target and methods, and
     * returns null when there is none. The session is still in RUNNING, so complete has not yet
     * drained its callbacks. The app argument is not read.
     */
    public static TaskSession observe(Context app, Options options, Callback callback) {
        TaskSession session = findRunning(options.target, options.methods);
        if (session != null && callback != null) {
            session.callbacks.add(callback);
        }
        return session;
    }

    public static List<TaskSession> running() {
        // A copy, so callers can iterate while sessions start or finish.
        return new ArrayList<>(RUNNING);
    }

    /**
     * Scans newest-first and returns the first match. An empty target on either side matches any
     * target, and empty method lists match anything. Otherwise methods must overlap after trimming
     * and lowercasing. Example: target " Foo" with ["Install"] matches a session with target "foo"
     * and methods ["install ", "remove"].
     */
    public static TaskSession findRunning(String target, Collection<String> methods) {
        String normalizedTarget = target == null ? "" : target.trim();
        for (int index = RUNNING.size() - 1; index >= 0; index--) {
            TaskSession session = RUNNING.get(index);
            boolean targetMatches = normalizedTarget.isEmpty()
                    || session.options.target.isEmpty()
                    || normalizedTarget.equalsIgnoreCase(session.options.target);
            boolean methodsMatch = methods == null || methods.isEmpty()
                    || session.options.methods.isEmpty()
                    || !Collections.disjoint(lower(methods), lower(session.options.methods));
            if (targetMatches && methodsMatch) {
                return session;
            }
        }
        return null;
    }

    /**
     * After completion the callback runs at once with the stored result on the caller's thread;
     * before that it waits in callbacks for complete. Duplicates are not filtered.
     */
    public void addCallback(Callback callback) {
        if (callback == null) {
            return;
        }
        Result current = result;
        if (current != null) {
            callback.onFinished(this, current);
        } else {
            callbacks.add(callback);
        }
    }

    /**
     * Duplicates by equals are ignored, so an observer is notified once per change.
     */
    public void addObserver(Observer observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    /**
     * Returns false once the session has finished. Repeated calls while running return true, but
     * only the first logs, signals the Cancel and notifies. The status changes later, when the
     * body returns and complete runs.
     */
    public boolean cancel() {
        if (status != Status.RUNNING) {
            return false;
        }
        if (!cancel.isCancelled()) {
            appendLog(LogLevel.WARNING, text(R.string.pkg_task_log_cancelling, "Cancelling"));
            cancel.cancel();
            notifyChanged();
        }
        return true;
    }

    public Status status() {
        return status;
    }

    public boolean isRunning() {
        return status == Status.RUNNING;
    }

    public boolean isCancelRequested() {
        return cancel.reason() == PackageException.Kind.CANCELLED;
    }

    public FeedbackMode feedbackMode() {
        return options.feedbackMode;
    }

    public boolean errorConsole() {
        return options.errorConsole;
    }

    public ProgressModel progress() {
        return progress;
    }

    public List<String> methods() {
        return options.methods;
    }

    public String target() {
        return options.target;
    }

    /**
     * A snapshot copy, oldest first.
     */
    public List<LogItem> logs() {
        return new ArrayList<>(logs);
    }

    public Result result() {
        return result;
    }

    public Options options() {
        return options;
    }

    /**
     * Trims the text, maps it through LegacyVariants.displayText and skips empty results. It does
     * not notify observers; callers do that.
     */
    private void appendLog(LogLevel level, String raw) {
        String text = raw == null ? "" : LegacyVariants.displayText(raw.trim());
        if (text.isEmpty()) {
            return;
        }
        logs.addLast(new LogItem(++logSeq, env.clock.getAsLong(), level, text));
        while (logs.size() > MAX_LOG_COUNT) {
            logs.removeFirst();
        }
    }

    /**
     * Falls back when there is no context or when the lookup throws, for example for a missing
     * resource.
     */
    private String text(int resId, String fallback) {
        try {
            return app == null ? fallback : app.getString(resId);
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    /**
     * Runs at most once: after the first call the status is no longer RUNNING, so later calls
     * return at the top.
     */
    private void complete(String code, String fallbackDetail) {
        if (status != Status.RUNNING) {
            return;
        }
        RUNNING.remove(this);
        // Trimmed, so a code of only spaces still counts as success.
        String failureCode = code.trim();
        if (failureCode.isEmpty()) {
            status = Status.SUCCESS;
            result = new Result(status, "", "");
        } else {
            String detail = lastError.isEmpty() ? fallbackDetail.trim() : lastError;
            // The failure code itself is logged as an ERROR entry; the detail goes only into the
            // Result.
            appendLog(LogLevel.ERROR, failureCode);
            // A user cancel wins over the returned code. Example: cancel() then the body returns
            // "ERR_X" gives CANCELLED with code "ERR_X"; with no cancel, "ERR_X" gives FAILED.
            status = isCancelRequested() || "ERR_PKG_TASK_CANCELLED".equals(failureCode)
                    ? Status.CANCELLED
                    : Status.FAILED;
            result = new Result(status, failureCode, detail);
        }
        // Only per-item bars are cleared; the outer step stays visible in the final state.
        progress.clearBars();
        notifyChanged();
        // Snapshot then clear: a callback added during this loop sees the non-null result and is
        // called directly by addCallback, so none is dropped or called twice.
        List<Callback> snapshot = new ArrayList<>(callbacks);
        callbacks.clear();
        for (Callback callback : snapshot) {
            // A failing callback is logged so the remaining callbacks still run.
            try {
                callback.onFinished(this, result);
            } catch (RuntimeException exception) {
                PackageService.warn("package task callback failed", exception);
            }
        }
        // Global listeners hear about the finish last, after observers and callbacks.
        for (GlobalListener listener : GLOBAL) {
            listener.onSessionFinished(this);
        }
    }

    private void notifyChanged() {
        // The copy-on-write list lets an observer remove itself while being notified.
        for (Observer observer : observers) {
            observer.onTaskSessionChanged(this);
        }
    }

    @FunctionalInterface
    public interface Runner {
        String run(Tools tools);
    }

    @FunctionalInterface
    public interface Callback {
        void onFinished(TaskSession session, Result result);
    }

    public static void addGlobalListener(GlobalListener listener) {
        GLOBAL.add(listener);
    }

    public static void removeGlobalListener(GlobalListener listener) {
        GLOBAL.remove(listener);
    }

    /**
     * Root-locale lowercasing keeps matching independent of the device language.
     */
    private static List<String> lower(Collection<String> values) {
        List<String> out = new ArrayList<>();
        for (String value : values) {
            out.add(value.trim().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /**
     * Immutable snapshot of a builder: target trimmed with null turned into "", methods copied
     * into an unmodifiable list so later builder calls do not change it.
     */
    public static final class Options {
        public final List<String> methods;
        public final String target;
        public final int title;
        public final FeedbackMode feedbackMode;
        public final boolean errorConsole;

        private Options(Builder builder) {
            this.title = builder.title;
            this.target = builder.target == null ? "" : builder.target.trim();
            this.methods = Collections.unmodifiableList(new ArrayList<>(builder.methods));
            this.feedbackMode = builder.feedbackMode;
            this.errorConsole = builder.errorConsole;
        }

        public static Builder builder(String target) {
            return new Builder(target);
        }

        public static final class Builder {
            private final List<String> methods = new ArrayList<>();
            private final String target;
            /**
             * A string resource id, not text; defaults to the generic task title.
             */
            private int title = R.string.pkg_task_title_generic;
            private FeedbackMode feedbackMode = FeedbackMode.PROGRESS;
            private boolean errorConsole = true;

            public Builder(String target) {
                this.target = target;
            }

            public Builder title(int title) {
                this.title = title;
                return this;
            }

            /**
             * Appends, so repeated calls accumulate methods rather than replace them.
             */
            public Builder methods(String... values) {
                Collections.addAll(methods, values);
                return this;
            }

            public Builder methods(Collection<String> values) {
                methods.addAll(values);
                return this;
            }

            public Builder feedbackMode(FeedbackMode feedbackMode) {
                this.feedbackMode = feedbackMode;
                return this;
            }

            public Builder errorConsole(boolean errorConsole) {
                this.errorConsole = errorConsole;
                return this;
            }

            public Options build() {
                return new Options(this);
            }
        }
    }

    public static final class Result {
        public final Status status;
        public final String code;
        public final String detail;

        public Result(Status status, String code, String detail) {
            this.status = status;
            this.code = code;
            this.detail = detail;
        }

        public boolean isSuccess() {
            return status == Status.SUCCESS;
        }

        public boolean isCancelled() {
            return status == Status.CANCELLED;
        }

        @Override
        public String toString() {
            return "Result{" + status + " " + code + " " + detail + "}";
        }
    }

    public static final class LogItem {
        public final long id;
        public final long timestamp;
        public final LogLevel level;
        public final String message;

        public LogItem(long id, long timestamp, LogLevel level, String message) {
            this.id = id;
            this.timestamp = timestamp;
            this.level = level;
            this.message = message;
        }

        @Override
        public String toString() {
            return "[" + level.value() + "] " + message;
        }
    }

    /**
     * Holds one outer step counter plus per-item bars keyed by id in insertion order; the session
     * changes it only from the main executor.
     */
    public static final class ProgressModel {
        private final Map<String, Bar> bars = new LinkedHashMap<>();
        private Outer outer;

        /**
         * A non-positive total clears the outer step. Bars are always cleared, since they belong
         * to the previous step. Example: (2, 5, "x") gives an outer at 40%.
         */
        public void setOuter(int current, int total, String label) {
            outer = total > 0 ? new Outer(current, total, label) : null;
            bars.clear();
        }

        /**
         * Finished bars are removed, others added or replaced by id, so only unfinished items stay
         * listed.
         */
        public void apply(Bar bar) {
            if (bar.done()) {
                bars.remove(bar.id);
            } else {
                bars.put(bar.id, bar);
            }
        }

        public List<Bar> bars() {
            return new ArrayList<>(bars.values());
        }

        public Outer outer() {
            return outer;
        }

        public void clearBars() {
            bars.clear();
        }

        public static final class Bar {
            public final String id;
            public final Listener.Stage stage;
            public final String packageName;
            public final long current;
            public final long total;
            public final boolean bytes;

            public Bar(String id, Listener.Stage stage, String packageName, long current, long total, boolean bytes) {
                this.id = id;
                this.stage = stage;
                this.packageName = packageName == null ? "" : packageName;
                this.current = current;
                this.total = total;
                this.bytes = bytes;
            }

            /**
             * A negative total means unknown size and never finishes; total 0 with current 0
             * counts as done.
             */
            public boolean done() {
                return total >= 0 && current >= total;
            }

            /**
             * Null when the size is unknown or zero. Example: 512 of 2048 gives 25.0; current
             * above total is clamped to 100.
             */
            public Double percentage() {
                if (total <= 0) {
                    return null;
                }
                return clampPercentage(current * 100.0 / total);
            }
        }

        public static final class Outer {
            public final int current;
            public final int total;
            public final String label;

            public Outer(int current, int total, String label) {
                this.current = current;
                this.total = total;
                this.label = label == null ? "" : label;
            }

            /**
             * Multiplying by 100.0 does the math in double, so large counts do not overflow int; a
             * non-positive total gives 0.
             */
            public double percentage() {
                if (total <= 0) {
                    return 0;
                }
                return clampPercentage(current * 100.0 / total);
            }
        }

        /**
         * NaN maps to 0, and everything else is limited to the range 0 to 100.
         */
        public static double clampPercentage(double value) {
            if (Double.isNaN(value)) {
                return 0;
            }
            return Math.max(0, Math.min(100, value));
        }
    }

    /**
     * Implements Tools and Listener together, so listener() hands the engine this same object and
     * its reports reach the session.
     */
    public final class SessionTools implements Tools, Listener {
        @Override
        public Listener listener() {
            return this;
        }

        @Override
        public Cancel cancel() {
            return TaskSession.this.cancel;
        }

        @Override
        public boolean isCancelled() {
            return TaskSession.this.cancel.isCancelled();
        }

        @Override
        public void setOuter(int current, int total, String label) {
            // Posted to the main executor and ignored once the session has finished, so late
            // updates never alter a completed session.
            env.main.execute(() -> {
                if (status == Status.RUNNING) {
                    progress.setOuter(current, total, label);
                    notifyChanged();
                }
            });
        }

        // Coalesces progress updates; only one flush is posted to the main thread at a time.
        @Override
        public void progress(String id, Listener.Stage stage, String name, long current, long total, boolean bytes) {
            synchronized (pendingBars) {
                // Display names are mapped on the worker thread. If three updates for id "a"
                // arrive before a flush, only the last is applied.
                pendingBars.put(id, new ProgressModel.Bar(id, stage, LegacyVariants.displayText(name), current, total, bytes));
                if (flushScheduled) {
                    return;
                }
                flushScheduled = true;
            }
            // Posted outside the lock, and only by the call that flipped flushScheduled from false
            // to true.
            env.main.execute(TaskSession.this::flushBars);
        }

        @Override
        public void log(Listener.Level level, String message) {
            // Error messages also go to lastError, posted before the log entry so a sequential
            // main executor records them first.
            if (level == Listener.Level.ERROR) {
                env.main.execute(() -> recordLastError(message));
            }
            // WARN maps to WARNING, ERROR to ERROR, and any other level to INFO.
            addLog(level == Listener.Level.ERROR
                    ? LogLevel.ERROR
                    : level == Listener.Level.WARN ? LogLevel.WARNING : LogLevel.INFO, message);
        }

        @Override
        public void addLog(LogLevel level, String message) {
            // Posted to the main executor; addLogOnMain drops the entry once the session has
            // finished.
            env.main.execute(() -> addLogOnMain(level, message));
        }

        // Asks on the main thread and polls the answer so that a cancellation can end the wait.
        @Override
        public boolean confirmHooks(List<Hooks.Request> hooks) {
            // Read once from the volatile field so the same asker is used for the whole wait.
            HookAsker asker = hookAsker;
            if (asker == null) {
                // Without an asker, hook requests are approved.
                return true;
            }
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            env.main.execute(() -> askHooks(asker, hooks, future));
            while (true) {
                try {
                    // Polls every 100 ms; only an explicit TRUE approves, so false or a null
                    // answer counts as refusal.
                    return Boolean.TRUE.equals(future.get(100, TimeUnit.MILLISECONDS));
                } catch (TimeoutException timeout) {
                    // A cancel during the wait gives false; an answer that arrives later only
                    // completes a future nobody reads.
                    if (isCancelled()) {
                        return false;
                    }
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag so the body can still see the interruption.
                    Thread.currentThread().interrupt();
                    return false;
                } catch (ExecutionException failed) {
                    return false;
                }
            }
        }

        private void addLogOnMain(LogLevel level, String message) {
            // Dropped after completion; a null level is logged as INFO.
            if (status == Status.RUNNING) {
                appendLog(level == null ? LogLevel.INFO : level, message);
                notifyChanged();
            }
        }

        private void recordLastError(String message) {
            // Not gated on status; null becomes "", and other text is trimmed and mapped for
            // display.
            lastError = message == null ? "" : LegacyVariants.displayText(message.trim());
        }
    }

    /**
     * Swaps out the pending bars and resets flushScheduled under the lock, so the next progress
     * call posts a new flush. Bars are applied outside the lock; after completion the snapshot is
     * discarded.
     */
    private void flushBars() {
        List<ProgressModel.Bar> snapshot;
        synchronized (pendingBars) {
            snapshot = new ArrayList<>(pendingBars.values());
            pendingBars.clear();
            flushScheduled = false;
        }
        if (status != Status.RUNNING) {
            return;
        }
        for (ProgressModel.Bar bar : snapshot) {
            progress.apply(bar);
        }
        notifyChanged();
    }

    private static void askHooks(HookAsker asker, List<Hooks.Request> hooks,
            CompletableFuture<Boolean> future) {
        try {
            // The asker's resume completes the future the worker is polling; a null answer
            // completes it with null.
            asker.ask(hooks, future::complete);
        } catch (RuntimeException exception) {
            PackageService.warn("cannot ask about hook commands", exception);
            // A synchronous failure answers false at once, so the worker stops waiting instead of
            // polling until a cancel.
            future.complete(false);
        }
    }

    /**
     * Static entry used by the completion lambda in start; it runs on the main executor.
     */
    private static void completeTask(TaskSession session, String code, String message) {
        session.complete(code, message);
    }
}
