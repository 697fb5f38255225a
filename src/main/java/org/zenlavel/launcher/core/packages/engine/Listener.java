/*
 * Callbacks through which the engine reports log lines and per-item progress and asks before
 * running hooks.
 */
package org.zenlavel.launcher.core.packages.engine;

import java.util.List;

/**
 * Receives log messages and progress reports, and confirms hooks before they
 * run.
 */
public interface Listener {

    /**
     * Ignores every report; hooks remain allowed by the default confirmHooks.
     */
    Listener NONE = new Listener() {
        @Override public void log(Level level, String message) {}
        @Override public void progress(String phase, Stage stage, String item,
                                       long done, long total, boolean bytes) {}
    };

    enum Level { INFO, WARN, ERROR }

    /**
     * A stage marks which step of an operation a progress report belongs to.
     */
    enum Stage { RESOLVE, GIT_FETCH, DOWNLOAD, EXTRACT, PLACE, SCRIPTS, REMOVE }

    void log(Level level, String message);

    /** Reports progress of an item within a phase and stage. */
    void progress(String phase, Stage stage, String item, long done, long total,
                  boolean indeterminate);

    /** Whether the requested hooks may run; by default they may. */
    default boolean confirmHooks(List<Hooks.Request> hooks) {
        return true;
    }
}
