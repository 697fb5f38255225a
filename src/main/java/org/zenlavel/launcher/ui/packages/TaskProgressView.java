/*
 * Shows the live progress of one TaskSession as stacked bar rows with a status line under them.
 * Session notifications arrive through onTaskSessionChanged, and every setter and lifecycle
 * callback also ends in render. render reads the session's status and progress model, then fills
 * the outer row, the primary row, a pool of secondary rows and the status line, each row through
 * BarRow.show. Observer registration follows window attachment: bind, onAttachedToWindow and
 * onDetachedFromWindow keep addObserver and removeObserver paired. The static formatting helpers
 * are public and build labels, amounts and colors from the session types.
 */
package org.zenlavel.launcher.ui.packages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.List;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.util.PersonalizationManager;

/** Progress UI for a TaskSession: an outer row for the overall item count,
 * a primary row for the first active bar, and up to MAX_SECONDARY secondary
 * rows for further bars, plus a status line with a cancel link. Binds to a
 * single session and observes it only while attached. */
public class TaskProgressView extends LinearLayout implements TaskSession.Observer {

    /**
     * Caps the secondary rows drawn. With six active bars, one goes to the primary row, three get
     * secondary rows, and the last two are not shown.
     */
    public static final int MAX_SECONDARY = 3;

    private final BarRow outerRow;
    private final BarRow primaryRow;
    private final LinearLayout secondaryContainer;
    private final View statusRow;
    private final TextView statusText;
    private final TextView cancelLink;
    /**
     * Pool of inflated secondary rows. render grows it on demand and never removes from it; rows
     * beyond the current bar count are hidden so they can be reused.
     */
    private final List<BarRow> secondaryRows = new ArrayList<>();

    private int accent;
    /**
     * The accent is resolved on first use and cached for the life of the view, so a later change
     * to the personalization setting does not reach a view that already exists.
     */
    private boolean accentResolved;

    private TaskSession session;
    /**
     * Set by the attach callbacks. bind checks it so that an observer is added only while the view
     * is in a window, which keeps registration paired with detach.
     */
    private boolean attached;
    /**
     * When true, the whole view is GONE whenever there is no session or the session is not
     * RUNNING.
     */
    private boolean hideWhenIdle = true;
    private boolean showStatus = true;
    private boolean showCancel = true;

    public TaskProgressView(Context context) { this(context, null); }

    public TaskProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // With attachToRoot set, the layout's children are added directly under this LinearLayout,
        // which is why findViewById on this view finds them.
        LayoutInflater.from(context).inflate(R.layout.view_pkg_task_progress, this, true);
        outerRow = new BarRow(findViewById(R.id.pkg_progress_outer));
        primaryRow = new BarRow(findViewById(R.id.pkg_progress_primary));
        secondaryContainer = findViewById(R.id.pkg_progress_secondary);
        statusRow = findViewById(R.id.pkg_progress_status_row);
        statusText = findViewById(R.id.pkg_progress_status);
        cancelLink = findViewById(R.id.pkg_progress_cancel);
        cancelLink.setOnClickListener(this::cancelSession);
        outerRow.setEmphasis(true);
        primaryRow.setEmphasis(true);
        // The view stays hidden until bind or attach calls render. Layout previews keep it
        // visible.
        if (!isInEditMode()) {
            setVisibility(GONE);
        }
    }

    private int accent() {
        if (!accentResolved) {
            accent = accentColor(getContext());
            accentResolved = true;
        }
        return accent;
    }

    /** The user-chosen accent color, falling back to the theme color
     * attribute (or the primary color) when none is set or the
     * personalization manager fails. */
    public static int accentColor(Context context) {
        try {
            int accentColor = new PersonalizationManager(context).getAccentColor();
            // A zero result means no accent was chosen, so the theme fallback below is used.
            if (accentColor != 0) return accentColor;
        } catch (RuntimeException ignored) {
            // Personalization manager unavailable; fall back to the theme color below.
        }
        // The second argument is returned when the theme attribute cannot be resolved.
        return MaterialColors.getColor(context, 2130968878,
                context.getColor(R.color.primary));
    }

    private int dp(int value) {
        float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels. For example, 12 dp at density 2.75 gives 33 px.
        return Math.round(value * scale);
    }

    private void cancelSession(View view) {
        // This only asks the session to cancel. The visible change comes from the session's next
        // observer notification, which leads to render.
        if (session != null) session.cancel();
    }

    private void render() {
        if (session == null) {
            setVisibility(hideWhenIdle ? GONE : VISIBLE);
            outerRow.hide();
            primaryRow.hide();
            secondaryContainer.setVisibility(GONE);
            statusRow.setVisibility(GONE);
            return;
        }
        var status = session.status();
        boolean running = status == TaskSession.Status.RUNNING;
        // The early return hides only the container, so the rows keep their last content until the
        // session is running again.
        if (hideWhenIdle && !running) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        var context = getContext();
        int tint = statusColor(context, status, accent());

        var model = session.progress();
        var outer = model.outer();
        // Once the task is not running, no per-item bars are shown. Later, bars.remove(0) takes
        // the primary bar out of this list, so whatever remains is the set of secondary bars.
        var bars = running ? model.bars()
                : new ArrayList<TaskSession.ProgressModel.Bar>();

        if (outer != null && outer.total > 0) {
            // Clamps the count so an overshoot still reads sensibly. For example, current 12 with
            // total 10 shows "10 of 10".
            int current = Math.min(outer.current, outer.total);
            outerRow.show(
                    context.getString(R.string.pkg_item_of, current, outer.total),
                    outer.label,
                    "",
                    outer.percentage(),
                    "",
                    tint);
        } else {
            outerRow.hide();
        }
        if (!bars.isEmpty()) {
            var primary = bars.remove(0);
            primaryRow.show(
                    stageLabel(context, primary),
                    primary.packageName,
                    amountText(context, primary),
                    primary.percentage(),
                    "",
                    tint);
        } else if (outer != null && outer.total > 0) {
            // When there is an outer count but no active bar, the outer row alone describes
            // progress.
            primaryRow.hide();
        } else {
            // With neither bars nor a count, a waiting placeholder is shown. A null percent makes
            // it indeterminate while running; 0 shows an empty bar once finished.
            primaryRow.show(
                    context.getString(R.string.pkg_task_waiting),
                    "",
                    "",
                    running ? null : 0d,
                    "",
                    tint);
        }

        if (!bars.isEmpty()) {
            secondaryContainer.setVisibility(VISIBLE);
            secondaryContainer.setBackgroundResource(
                    R.drawable.bg_pkg_secondary_bars);
            secondaryContainer.setPaddingRelative(
                    dp(12), 0, 0, 0);
            // Gives the number of bars that actually get a row. For example, with 2 bars left,
            // shown is 2, and any third pooled row is hidden.
            int shown = Math.min(MAX_SECONDARY, bars.size());
            while (secondaryRows.size() < shown) {
                View view = LayoutInflater.from(context).inflate(
                        R.layout.item_pkg_task_bar, secondaryContainer, false);
                var layoutParams = new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                // The top margin goes only between rows, so the first secondary row sits flush
                // with the container.
                if (!secondaryRows.isEmpty()) {
                    layoutParams.topMargin = dp(10);
                }
                secondaryContainer.addView(view, layoutParams);
                secondaryRows.add(new BarRow(view));
            }
            // The loop walks the whole pool rather than just the shown count, so rows left over
            // from an earlier render with more bars are hidden.
            for (int index = 0; index < secondaryRows.size(); index++) {
                if (index < shown) {
                    var bar = bars.get(index);
                    secondaryRows.get(index).show(
                            stageLabel(context, bar),
                            bar.packageName,
                            amountText(context, bar),
                            bar.percentage(),
                            "",
                            tint);
                } else {
                    secondaryRows.get(index).hide();
                }
            }
        } else {
            secondaryContainer.setVisibility(GONE);
        }

        if (showStatus) {
            statusRow.setVisibility(VISIBLE);
            statusText.setText(statusLabel(
                    context, status, session.isCancelRequested()));
            // The cancel link disappears once cancellation is requested, while the status text
            // switches to the cancelling label.
            boolean cancelVisible = showCancel && running
                    && !session.isCancelRequested();
            cancelLink.setVisibility(cancelVisible ? VISIBLE : GONE);
        } else {
            statusRow.setVisibility(GONE);
        }
    }

    /** Localized row label for the active pipeline stage. */
    public static String stageLabel(Context context, TaskSession.ProgressModel.Bar bar) {
        // Stages not listed here fall to the generic label.
        return switch (bar.stage) {
            case RESOLVE -> context.getString(R.string.pkg_stage_resolve);
            case GIT_FETCH -> context.getString(R.string.pkg_stage_git_fetch);
            case DOWNLOAD -> context.getString(R.string.pkg_stage_download);
            case EXTRACT -> context.getString(R.string.pkg_stage_extract);
            case PLACE -> context.getString(R.string.pkg_stage_place);
            case SCRIPTS -> context.getString(R.string.pkg_stage_scripts);
            case REMOVE -> context.getString(R.string.pkg_stage_remove);
            default -> context.getString(R.string.pkg_stage_generic);
        };
    }

    /** Byte sizes for byte bars, otherwise a count of manifests, commands or files. */
    public static String amountText(
            Context context, TaskSession.ProgressModel.Bar bar) {
        // For byte bars, a known total shows both sizes through pkg_progress_bytes. A total of
        // zero or less shows only the current size.
        if (bar.bytes) {
            String current = Formatter.formatShortFileSize(context, bar.current);
            if (bar.total > 0) {
                return context.getString(R.string.pkg_progress_bytes,
                        current, Formatter.formatShortFileSize(context, bar.total));
            }
            return current;
        }
        // The unit follows the stage: manifests while resolving, commands for scripts, and files
        // for every other stage.
        String unit = switch (bar.stage) {
            case RESOLVE -> context.getString(R.string.pkg_unit_manifests);
            case SCRIPTS -> context.getString(R.string.pkg_unit_commands);
            default -> context.getString(R.string.pkg_unit_files);
        };
        if (bar.total > 0) {
            return context.getString(R.string.pkg_progress_amount,
                    unit, bar.current, bar.total);
        }
        return context.getString(
                R.string.pkg_progress_amount_unknown, unit, bar.current);
    }

    public static int statusColor(
            Context context,
            TaskSession.Status status,
            int runningAccent) {
        // Running, and any status not listed, takes the caller's accent. Success and failure
        // colors do not depend on personalization.
        return switch (status) {
            case SUCCESS -> context.getColor(R.color.pkg_status_success);
            case FAILED, CANCELLED -> context.getColor(R.color.error);
            default -> runningAccent;
        };
    }

    public static String statusLabel(
            Context context, TaskSession.Status status, boolean cancelRequested) {
        // Only the non-terminal statuses look at cancelRequested, so a running task can read as
        // cancelling before it actually stops.
        return switch (status) {
            case SUCCESS -> context.getString(R.string.pkg_task_status_success);
            case FAILED -> context.getString(R.string.pkg_task_status_failed);
            case CANCELLED -> context.getString(R.string.pkg_task_status_cancelled);
            default -> context.getString(cancelRequested
                    ? R.string.pkg_task_cancelling
                    : R.string.pkg_task_status_running);
        };
    }

    /**
     * Rebinding the same session only re-renders and leaves observers alone, which avoids adding
     * this view to the session twice.
     */
    public void bind(TaskSession newSession) {
        if (session == newSession) {
            render();
            return;
        }
        // The old session is unregistered before the field changes; otherwise that session would
        // keep notifying this view.
        if (session != null) session.removeObserver(this);
        session = newSession;
        if (session != null && attached) session.addObserver(this);
        render();
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // A session bound while detached gets its observer here. render then catches up on any
        // changes missed while detached.
        if (session != null) session.addObserver(this);
        render();
    }

    @Override public void onDetachedFromWindow() {
        attached = false;
        // Unregistering on detach keeps a session from holding and notifying a view that is off
        // screen.
        if (session != null) session.removeObserver(this);
        super.onDetachedFromWindow();
    }

    @Override public void onTaskSessionChanged(TaskSession changed) {
        // Notifications from any session other than the bound one are ignored, for example one
        // still delivering after a rebind.
        if (changed == session) render();
    }

    public TaskSession session() { return session; }

    public void setHideWhenIdle(boolean value) {
        hideWhenIdle = value;
        render();
    }

    public void setShowCancel(boolean value) {
        showCancel = value;
        render();
    }

    public void setShowStatus(boolean value) {
        showStatus = value;
        render();
    }

    /**
     * Equivalent to bind(null): it unregisters the observer and lets render apply the idle
     * visibility.
     */
    public void unbind() { bind(null); }

    /** One bar row in the view: holds the row's text views and its
     * progress indicator. */
    public static final class BarRow {
        final View root;
        final TextView label;
        final TextView detail;
        final TextView amount;
        final TextView percent;
        final LinearProgressIndicator bar;
        final TextView item;
        /**
         * Last tint applied to the indicator. It lets show skip recoloring when the tint has not
         * changed.
         */
        private int color;
        /**
         * A null value means no mode has been applied yet, which forces the first show call to set
         * determinate or indeterminate explicitly.
         */
        private Boolean indeterminate;

        public BarRow(View root) {
            this.root = root;
            label = root.findViewById(R.id.pkg_bar_label);
            detail = root.findViewById(R.id.pkg_bar_detail);
            amount = root.findViewById(R.id.pkg_bar_amount);
            percent = root.findViewById(R.id.pkg_bar_percent);
            bar = root.findViewById(R.id.pkg_bar_progress);
            item = root.findViewById(R.id.pkg_bar_item);
        }

        public void hide() { root.setVisibility(GONE); }

        /** Bold, slightly larger label for heading rows. */
        public void setEmphasis(boolean emphasized) {
            label.setTypeface(null,
                    emphasized ? Typeface.BOLD : Typeface.NORMAL);
            label.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP, emphasized ? 13f : 12f);
        }

        /** A null percent means indeterminate progress. */
        public void show(
                String labelText,
                String detailText,
                String amountText,
                Double percentValue,
                String itemText,
                int tint) {
            root.setVisibility(VISIBLE);
            label.setText(labelText);
            setOptional(detail, detailText);
            setOptional(amount, amountText);
            if (percentValue == null) {
                percent.setVisibility(GONE);
            } else {
                percent.setVisibility(VISIBLE);
                // Flooring keeps a nearly finished bar from reading as complete. For example,
                // 99.96 shows 99, not 100.
                int wholePercent = (int) Math.floor(
                        TaskSession.ProgressModel.clampPercentage(percentValue));
                percent.setText(root.getContext().getString(
                        R.string.pkg_progress_percent, wholePercent));
            }
            setOptional(item, itemText);
            if (color != tint) {
                color = tint;
                bar.setIndicatorColor(tint);
                // The track uses the tint at alpha 48 of 255 (about 19% opacity), so it stays
                // visibly the same hue as the indicator.
                bar.setTrackColor(Color.argb(48,
                        Color.red(tint), Color.green(tint), Color.blue(tint)));
            }
            boolean nextIndeterminate = percentValue == null;
            if (indeterminate == null || indeterminate != nextIndeterminate) {
                indeterminate = nextIndeterminate;
                if (!nextIndeterminate) {
                    bar.setIndeterminate(false);
                    // When switching from indeterminate, the value is set without animation so the
                    // bar does not sweep from a stale position.
                    bar.setProgressCompat(toProgress(percentValue), false);
                    return;
                } else {
                    bar.setIndeterminate(true);
                }
            }
            if (!nextIndeterminate) {
                // When the bar stays determinate between calls, updates animate smoothly.
                bar.setProgressCompat(toProgress(percentValue), true);
            }
        }

        private static void setOptional(TextView view, String value) {
            if (value == null || value.isEmpty()) {
                view.setVisibility(GONE);
                // Clearing the text as well as hiding the view means a row reused later does not
                // briefly show old text.
                view.setText("");
            } else {
                view.setVisibility(VISIBLE);
                view.setText(value);
            }
        }

        private static int toProgress(double percent) {
            // Converts the clamped percent to tenths of a percent. For example, 42.37 becomes 424
            // and 42.34 becomes 423.
            return (int) Math.round(
                    TaskSession.ProgressModel.clampPercentage(percent) * 10d);
        }
    }
}
