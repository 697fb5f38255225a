/*
 * Binds the dialog_pkg_task layout: a LauncherDialogLayout root and seventeen child views, among
 * them a RecyclerView, a FrameLayout, a ScrollView and one child typed only as View. Callers
 * obtain an instance from either inflate overload, which inflates the layout detached and passes
 * its root to bind. They can also call bind directly when they already hold an inflated tree. bind
 * performs one lookup per field in a fixed order and builds the binding only when all seventeen
 * return non-null. The first null ends the search with a NullPointerException carrying that
 * resource name.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.ui.dialogs.LauncherDialogLayout;
import org.zenlavel.launcher.ui.packages.TaskProgressView;

/**
 * View binding for {@code R.layout.dialog_pkg_task}.
 */
public final class DialogPkgTaskBinding {

    /**
     * Returned by getRootLayout with its concrete type and by getRoot as a View; both give the
     * object that was passed to bind.
     */
    @NonNull private final LauncherDialogLayout rootView;
    @NonNull public final ScrollView pkgTaskBodyScroll;
    @NonNull public final Button pkgTaskBtnCopy;
    @NonNull public final Button pkgTaskBtnMain;
    /**
     * Typed as plain View, so bind stores whatever the lookup returns without a cast.
     */
    @NonNull public final View pkgTaskBtnSpacing;
    @NonNull public final LinearLayout pkgTaskButtons;
    @NonNull public final TextView pkgTaskError;
    @NonNull public final TextView pkgTaskLogEmpty;
    @NonNull public final RecyclerView pkgTaskLogList;
    @NonNull public final FrameLayout pkgTaskLogPanel;
    @NonNull public final TextView pkgTaskLogTitle;
    @NonNull public final TextView pkgTaskLogToggle;
    @NonNull public final TaskProgressView pkgTaskProgress;
    @NonNull public final TextView pkgTaskProgressLabel;
    @NonNull public final TextView pkgTaskStatusChip;
    @NonNull public final TextView pkgTaskTarget;
    @NonNull public final TextView pkgTaskTargetLabel;
    @NonNull public final TextView pkgTaskTitle;

    /**
     * Private, so instances come only from bind, where every argument has already been checked for
     * null.
     */
    private DialogPkgTaskBinding(@NonNull LauncherDialogLayout rootView,
                                 @NonNull ScrollView pkgTaskBodyScroll,
                                 @NonNull Button pkgTaskBtnCopy,
                                 @NonNull Button pkgTaskBtnMain,
                                 @NonNull View pkgTaskBtnSpacing,
                                 @NonNull LinearLayout pkgTaskButtons,
                                 @NonNull TextView pkgTaskError,
                                 @NonNull TextView pkgTaskLogEmpty,
                                 @NonNull RecyclerView pkgTaskLogList,
                                 @NonNull FrameLayout pkgTaskLogPanel,
                                 @NonNull TextView pkgTaskLogTitle,
                                 @NonNull TextView pkgTaskLogToggle,
                                 @NonNull TaskProgressView pkgTaskProgress,
                                 @NonNull TextView pkgTaskProgressLabel,
                                 @NonNull TextView pkgTaskStatusChip,
                                 @NonNull TextView pkgTaskTarget,
                                 @NonNull TextView pkgTaskTargetLabel,
                                 @NonNull TextView pkgTaskTitle) {
        // Each argument is stored as given; the fields are final, so a binding never switches to
        // other views.
        this.rootView = rootView;
        this.pkgTaskBodyScroll = pkgTaskBodyScroll;
        this.pkgTaskBtnCopy = pkgTaskBtnCopy;
        this.pkgTaskBtnMain = pkgTaskBtnMain;
        this.pkgTaskBtnSpacing = pkgTaskBtnSpacing;
        this.pkgTaskButtons = pkgTaskButtons;
        this.pkgTaskError = pkgTaskError;
        this.pkgTaskLogEmpty = pkgTaskLogEmpty;
        this.pkgTaskLogList = pkgTaskLogList;
        this.pkgTaskLogPanel = pkgTaskLogPanel;
        this.pkgTaskLogTitle = pkgTaskLogTitle;
        this.pkgTaskLogToggle = pkgTaskLogToggle;
        this.pkgTaskProgress = pkgTaskProgress;
        this.pkgTaskProgressLabel = pkgTaskProgressLabel;
        this.pkgTaskStatusChip = pkgTaskStatusChip;
        this.pkgTaskTarget = pkgTaskTarget;
        this.pkgTaskTargetLabel = pkgTaskTargetLabel;
        this.pkgTaskTitle = pkgTaskTitle;
    }

    @NonNull
    public LauncherDialogLayout getRootLayout() { return rootView; }

    /**
     * Returns the same object as getRootLayout, widened to View.
     */
    @NonNull
    public View getRoot() { return getRootLayout(); }

    @NonNull
    public static DialogPkgTaskBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the inflated root gets no parent-derived layout parameters and stays
        // detached.
        return inflate(inflater, null, false);
    }

    public static DialogPkgTaskBinding inflate(@NonNull LayoutInflater inflater,
                                               ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so inflate returns the layout root, not the parent; if it were
        // true, bind would receive the parent and the root cast would apply to the wrong view.
        View view = inflater.inflate(R.layout.dialog_pkg_task, parent, false);
        // When attachToParent is true, the parent must be non-null, because addView is invoked on
        // it with no check.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static DialogPkgTaskBinding bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress; it is assigned before each call, so a break
        // leaves it naming the missing view.
        int id;
        missingId: {
            id = R.id.pkg_task_body_scroll;
            ScrollView pkgTaskBodyScroll = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskBodyScroll == null) {
                break missingId;
            }

            id = R.id.pkg_task_btn_copy;
            Button pkgTaskBtnCopy = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskBtnCopy == null) {
                break missingId;
            }

            id = R.id.pkg_task_btn_main;
            Button pkgTaskBtnMain = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskBtnMain == null) {
                break missingId;
            }

            id = R.id.pkg_task_btn_spacing;
            // Unlike the other steps, no cast is needed here, since the field type is View; only a
            // null result stops binding.
            View pkgTaskBtnSpacing = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskBtnSpacing == null) {
                break missingId;
            }

            id = R.id.pkg_task_buttons;
            LinearLayout pkgTaskButtons = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskButtons == null) {
                break missingId;
            }

            id = R.id.pkg_task_error;
            TextView pkgTaskError = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskError == null) {
                break missingId;
            }

            id = R.id.pkg_task_log_empty;
            TextView pkgTaskLogEmpty = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskLogEmpty == null) {
                break missingId;
            }

            // Example: if the log list is missing, the first seven lookups succeed and id becomes
            // R.id.pkg_task_log_list. The break then skips the remaining nine lookups and the
            // constructor, and the exception reports that name.
            id = R.id.pkg_task_log_list;
            RecyclerView pkgTaskLogList = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskLogList == null) {
                break missingId;
            }

            id = R.id.pkg_task_log_panel;
            FrameLayout pkgTaskLogPanel = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskLogPanel == null) {
                break missingId;
            }

            id = R.id.pkg_task_log_title;
            TextView pkgTaskLogTitle = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskLogTitle == null) {
                break missingId;
            }

            id = R.id.pkg_task_log_toggle;
            TextView pkgTaskLogToggle = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskLogToggle == null) {
                break missingId;
            }

            id = R.id.pkg_task_progress;
            // Each cast, this one to TaskProgressView included, throws ClassCastException if the
            // view found under that ID has another type, which is a different failure from a
            // missing ID.
            TaskProgressView pkgTaskProgress = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskProgress == null) {
                break missingId;
            }

            id = R.id.pkg_task_progress_label;
            TextView pkgTaskProgressLabel = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskProgressLabel == null) {
                break missingId;
            }

            id = R.id.pkg_task_status_chip;
            TextView pkgTaskStatusChip = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskStatusChip == null) {
                break missingId;
            }

            id = R.id.pkg_task_target;
            TextView pkgTaskTarget = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskTarget == null) {
                break missingId;
            }

            id = R.id.pkg_task_target_label;
            TextView pkgTaskTargetLabel = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskTargetLabel == null) {
                break missingId;
            }

            id = R.id.pkg_task_title;
            TextView pkgTaskTitle = ViewBindings.findChildViewById(rootView, id);
            if (pkgTaskTitle == null) {
                break missingId;
            }

            // All seventeen checks have passed, but the root cast still requires the layout root
            // to be a LauncherDialogLayout.
            return new DialogPkgTaskBinding((LauncherDialogLayout) rootView,
                pkgTaskBodyScroll, pkgTaskBtnCopy, pkgTaskBtnMain,
                pkgTaskBtnSpacing, pkgTaskButtons, pkgTaskError,
                pkgTaskLogEmpty, pkgTaskLogList, pkgTaskLogPanel,
                pkgTaskLogTitle, pkgTaskLogToggle, pkgTaskProgress,
                pkgTaskProgressLabel, pkgTaskStatusChip, pkgTaskTarget,
                pkgTaskTargetLabel, pkgTaskTitle);
        }
        // Reached only by breaking out of the labeled block, since the block otherwise ends with a
        // return; getResourceName turns the integer ID into a readable resource name for the
        // message.
        throw new NullPointerException("Missing required view with ID: "
            + rootView.getResources().getResourceName(id));
    }
}
