/*
 * Starts a package task and gives it its feedback. The session asks about hook commands in a
 * launcher dialog. The task dialog (title, target, status, progress, error, log, copy and
 * cancel/close) opens at once for PROGRESS, only on failure for ON_ERROR, and for INLINE only on
 * failure when the options ask for the error console; otherwise an INLINE caller binds its own
 * TaskProgressView.
 */
package org.zenlavel.launcher.ui.packages;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.engine.Hooks;
import org.zenlavel.launcher.databinding.DialogPkgTaskBinding;
import org.zenlavel.launcher.ui.dialogs.CustomAlertDialog;
import org.zenlavel.launcher.ui.dialogs.LauncherDialogs;

final class TaskDialog extends Dialog implements TaskSession.Observer {
    private final DialogPkgTaskBinding b;
    private final TaskSession session;
    private final List<TaskSession.LogItem> shown = new ArrayList<>();
    private boolean logOpen;

    private TaskDialog(Activity activity, TaskSession session) {
        super(activity);
        this.session = session;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        b = DialogPkgTaskBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());
        LauncherDialogs.bind(this, 560);
        LauncherDialogs.button(b.pkgTaskBtnCopy, false);
        LauncherDialogs.button(b.pkgTaskBtnMain, true);
        TaskSession.Options options = session.options();
        b.pkgTaskTitle.setText(activity.getString(options.title == 0 ? R.string.pkg_task_title_generic : options.title));
        b.pkgTaskTargetLabel.setText(R.string.pkg_task_target);
        b.pkgTaskTarget.setText(options.target);
        b.pkgTaskLogTitle.setText(R.string.pkg_task_log);
        b.pkgTaskLogEmpty.setText(R.string.pkg_task_log_empty);
        b.pkgTaskBtnCopy.setText(R.string.pkg_task_copy_log);
        b.pkgTaskLogList.setLayoutManager(new LinearLayoutManager(activity));
        b.pkgTaskLogList.setAdapter(new LogAdapter());
        b.pkgTaskLogToggle.setOnClickListener(v -> { logOpen = !logOpen; render(); });
        b.pkgTaskBtnCopy.setOnClickListener(v -> copyLog());
        b.pkgTaskBtnMain.setOnClickListener(v -> {
            if (session.isRunning()) session.cancel();
            else dismiss();
        });
        b.pkgTaskProgress.setShowCancel(false);
        b.pkgTaskProgress.bind(session);
        setCancelable(false);
        session.addObserver(this);
        setOnDismissListener(d -> session.removeObserver(this));
        // Opened on a failure, the dialog starts with the log shown.
        logOpen = !session.isRunning() && !session.result().isSuccess();
        render();
    }

    static TaskSession start(Activity activity, TaskSession.Options options, TaskSession.Runner body,
            TaskSession.Callback callback) {
        TaskSession session = TaskSession.start(activity, options, body, callback,
                (requests, resume) -> askHooks(activity, requests, resume));
        boolean onError = options.feedbackMode == TaskSession.FeedbackMode.ON_ERROR
                || (options.feedbackMode == TaskSession.FeedbackMode.INLINE && options.errorConsole);
        if (options.feedbackMode == TaskSession.FeedbackMode.PROGRESS) {
            show(activity, session);
        } else if (onError) {
            session.addCallback((s, result) -> {
                if (!result.isSuccess() && !result.isCancelled()) show(activity, s);
            });
        }
        return session;
    }

    private static void show(Activity activity, TaskSession session) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new TaskDialog(activity, session).show();
    }

    private static void askHooks(Activity activity, List<Hooks.Request> requests, Consumer<Boolean> resume) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            resume.accept(false);
            return;
        }
        StringBuilder text = new StringBuilder(activity.getString(R.string.pkg_hooks_body));
        for (Hooks.Request request : requests) {
            text.append("\n\n").append(request.identity);
            for (String command : request.commands()) text.append("\n  ").append(command);
        }
        CustomAlertDialog dialog = new CustomAlertDialog(activity)
                .setTitleText(activity.getString(R.string.pkg_hooks_title))
                .setMessage(text.toString())
                .setPositiveButton(activity.getString(R.string.pkg_hooks_run), v -> resume.accept(true))
                .setNegativeButton(activity.getString(R.string.pkg_hooks_skip), v -> resume.accept(false));
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onTaskSessionChanged(TaskSession changed) {
        render();
    }

    private void render() {
        Context c = getContext();
        TaskSession.Status status = session.status();
        boolean running = session.isRunning();
        b.pkgTaskStatusChip.setText(TaskProgressView.statusLabel(c, status, session.isCancelRequested()));
        b.pkgTaskStatusChip.setTextColor(TaskProgressView.statusColor(c, status, TaskProgressView.accentColor(c)));
        TaskSession.ProgressModel.Outer outer = session.progress().outer();
        b.pkgTaskProgressLabel.setText(outer == null ? "" : outer.label);
        b.pkgTaskProgressLabel.setVisibility(outer == null ? View.GONE : View.VISIBLE);
        TaskSession.Result result = running ? null : session.result();
        boolean failed = result != null && !result.isSuccess();
        b.pkgTaskError.setVisibility(failed ? View.VISIBLE : View.GONE);
        if (failed) b.pkgTaskError.setText(PkgUi.ErrorText.full(c, result.code, result.detail));
        shown.clear();
        shown.addAll(session.logs());
        b.pkgTaskLogList.getAdapter().notifyDataSetChanged();
        b.pkgTaskLogToggle.setText(logOpen ? R.string.pkg_task_log_hide : R.string.pkg_task_log_show);
        b.pkgTaskLogPanel.setVisibility(logOpen ? View.VISIBLE : View.GONE);
        b.pkgTaskLogEmpty.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        b.pkgTaskBtnMain.setText(running ? R.string.pkg_task_cancel : R.string.pkg_task_close);
        b.pkgTaskBtnMain.setEnabled(!running || !session.isCancelRequested());
    }

    private void copyLog() {
        StringBuilder text = new StringBuilder();
        for (TaskSession.LogItem item : session.logs()) text.append(item).append('\n');
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(b.pkgTaskTitle.getText(), text));
    }

    private final class LogAdapter extends RecyclerView.Adapter<LogAdapter.Row> {
        @NonNull
        @Override
        public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Row(getLayoutInflater().inflate(R.layout.item_pkg_task_log, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Row holder, int position) {
            TaskSession.LogItem item = shown.get(position);
            TextView line = (TextView) holder.itemView;
            line.setText(item.message);
            Context c = getContext();
            line.setTextColor(item.level == TaskSession.LogLevel.ERROR ? c.getColor(R.color.error)
                    : item.level == TaskSession.LogLevel.WARNING ? c.getColor(R.color.pkg_log_warning)
                    : item.level == TaskSession.LogLevel.SUCCESS ? c.getColor(R.color.pkg_status_success)
                    : c.getColor(R.color.text_primary));
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }

        final class Row extends RecyclerView.ViewHolder {
            Row(View itemView) {
                super(itemView);
            }
        }
    }
}
