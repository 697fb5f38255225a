/*
 * Inflates or wraps the fragment_pkg_installed layout and exposes its fourteen looked-up children,
 * plus the root, as final fields. The inflate overloads create the view hierarchy and then
 * delegate to bind. bind resolves each child in a fixed order and builds an instance only when all
 * are present; otherwise it throws a NullPointerException naming the first absent id. The children
 * include a TaskProgressView from the launcher's own packages, alongside platform, Material and
 * RecyclerView widgets.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.ui.packages.TaskProgressView;

/** Viewbinding. */
public final class FragmentPkgInstalledBinding {
    /**
     * Holds the root passed to bind, which is also stored as pkgInstPage; getRoot returns it.
     */
    private final LinearLayout rootView;

    public final ScrollView pkgInstEmpty;

    public final MaterialButton pkgInstEmptyAction;

    public final TextView pkgInstEmptyText;

    public final RecyclerView pkgInstList;

    public final ProgressBar pkgInstLoading;

    public final TextView pkgInstNotice;

    /**
     * The root itself, cast to LinearLayout in bind and never looked up by id.
     */
    public final LinearLayout pkgInstPage;

    /**
     * Declared with the launcher's own view type, so the layout must declare this id with that
     * class; any other class makes the cast in bind throw a ClassCastException.
     */
    public final TaskProgressView pkgInstProgress;

    public final MaterialButton pkgInstSelectAll;

    public final TextView pkgInstSelectedCount;

    public final LinearLayout pkgInstSelectionBar;

    public final MaterialButton pkgInstSelectionDone;

    public final TextView pkgInstSummary;

    public final MaterialButton pkgInstUninstallSelected;

    public final MaterialButton pkgInstUpdateSelected;

    private FragmentPkgInstalledBinding(LinearLayout rootView, ScrollView pkgInstEmpty,
            MaterialButton pkgInstEmptyAction, TextView pkgInstEmptyText, RecyclerView pkgInstList,
            ProgressBar pkgInstLoading, TextView pkgInstNotice, LinearLayout pkgInstPage,
            TaskProgressView pkgInstProgress, MaterialButton pkgInstSelectAll,
            TextView pkgInstSelectedCount, LinearLayout pkgInstSelectionBar,
            MaterialButton pkgInstSelectionDone, TextView pkgInstSummary,
            MaterialButton pkgInstUninstallSelected, MaterialButton pkgInstUpdateSelected) {
        this.rootView = rootView;
        this.pkgInstEmpty = pkgInstEmpty;
        this.pkgInstEmptyAction = pkgInstEmptyAction;
        this.pkgInstEmptyText = pkgInstEmptyText;
        this.pkgInstList = pkgInstList;
        this.pkgInstLoading = pkgInstLoading;
        this.pkgInstNotice = pkgInstNotice;
        this.pkgInstPage = pkgInstPage;
        this.pkgInstProgress = pkgInstProgress;
        this.pkgInstSelectAll = pkgInstSelectAll;
        this.pkgInstSelectedCount = pkgInstSelectedCount;
        this.pkgInstSelectionBar = pkgInstSelectionBar;
        this.pkgInstSelectionDone = pkgInstSelectionDone;
        this.pkgInstSummary = pkgInstSummary;
        this.pkgInstUninstallSelected = pkgInstUninstallSelected;
        this.pkgInstUpdateSelected = pkgInstUpdateSelected;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The single-argument form passes a null parent and false, so the new root stays detached and
     * the attach branch is skipped.
     */
    public static FragmentPkgInstalledBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentPkgInstalledBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The layout is always inflated unattached, so the inflater returns the layout root and
        // not the parent. Attaching, if requested, happens separately below.
        View root = inflater.inflate(R.layout.fragment_pkg_installed, parent, false);
        // Requires a non-null parent whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind is also public, so a root inflated elsewhere can be wrapped without inflating
        // again.
        return bind(root);
    }

    public static FragmentPkgInstalledBinding bind(View rootView) {
        // Each required child is looked up in turn; a missing one breaks out with its id.
        int id;
        // id is overwritten before every lookup, so after a break it holds exactly the failing id.
        // The lookup order decides what gets reported: if both pkg_inst_list and pkg_inst_summary
        // are absent, only pkg_inst_list is named, because it is tried first.
        missingId: {
            id = R.id.pkg_inst_empty;
            ScrollView pkgInstEmpty = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstEmpty == null) {
                break missingId;
            }

            id = R.id.pkg_inst_empty_action;
            MaterialButton pkgInstEmptyAction = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstEmptyAction == null) {
                break missingId;
            }

            id = R.id.pkg_inst_empty_text;
            TextView pkgInstEmptyText = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstEmptyText == null) {
                break missingId;
            }

            id = R.id.pkg_inst_list;
            RecyclerView pkgInstList = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstList == null) {
                break missingId;
            }

            id = R.id.pkg_inst_loading;
            ProgressBar pkgInstLoading = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstLoading == null) {
                break missingId;
            }

            id = R.id.pkg_inst_notice;
            TextView pkgInstNotice = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstNotice == null) {
                break missingId;
            }

            // The page needs no null check because it is the root already in hand.
            LinearLayout pkgInstPage = (LinearLayout) rootView;

            id = R.id.pkg_inst_progress;
            // This cast runs before the null check. A null result passes the cast, reaches the
            // check and breaks out; a view of the wrong class throws here instead.
            TaskProgressView pkgInstProgress = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstProgress == null) {
                break missingId;
            }

            id = R.id.pkg_inst_select_all;
            MaterialButton pkgInstSelectAll = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstSelectAll == null) {
                break missingId;
            }

            id = R.id.pkg_inst_selected_count;
            TextView pkgInstSelectedCount = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstSelectedCount == null) {
                break missingId;
            }

            id = R.id.pkg_inst_selection_bar;
            LinearLayout pkgInstSelectionBar = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstSelectionBar == null) {
                break missingId;
            }

            id = R.id.pkg_inst_selection_done;
            MaterialButton pkgInstSelectionDone = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstSelectionDone == null) {
                break missingId;
            }

            id = R.id.pkg_inst_summary;
            TextView pkgInstSummary = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstSummary == null) {
                break missingId;
            }

            id = R.id.pkg_inst_uninstall_selected;
            MaterialButton pkgInstUninstallSelected = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstUninstallSelected == null) {
                break missingId;
            }

            id = R.id.pkg_inst_update_selected;
            MaterialButton pkgInstUpdateSelected = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstUpdateSelected == null) {
                break missingId;
            }

            // Reached only after fourteen non-null lookups. Each argument matches the constructor
            // parameter of the same name, so reordering either list silently swaps fields of equal
            // type.
            return new FragmentPkgInstalledBinding((LinearLayout) rootView, pkgInstEmpty,
                    pkgInstEmptyAction, pkgInstEmptyText, pkgInstList, pkgInstLoading, pkgInstNotice,
                    pkgInstPage, pkgInstProgress, pkgInstSelectAll, pkgInstSelectedCount,
                    pkgInstSelectionBar, pkgInstSelectionDone, pkgInstSummary,
                    pkgInstUninstallSelected, pkgInstUpdateSelected);
        }
        // The id is unknown to these resources only if it came from another package;
        // getResourceName would then throw Resources.NotFoundException, not the
        // NullPointerException below.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
