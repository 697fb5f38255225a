/*
 * Inflates or wraps the fragment_pkg_browse layout and exposes its child views as final fields, so
 * callers do not have to look them up themselves. Both inflate overloads end in bind, which
 * resolves each required child of the given root and passes them all to the private constructor.
 * An instance therefore exists only when every child was found. A missing child stops binding with
 * a NullPointerException that names that child's resource, and a root that is not a LinearLayout
 * fails its cast with a ClassCastException.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

import org.zenlavel.launcher.R;

/** Viewbinding. */
public final class FragmentPkgBrowseBinding {
    /**
     * This is the same object as pkgBrowsePage, because bind passes the root view for both;
     * getRoot returns it.
     */
    private final LinearLayout rootView;

    public final ChipGroup pkgActiveFilters;

    public final HorizontalScrollView pkgActiveFiltersScroll;

    /**
     * This view is not looked up by id. bind casts the root itself, so this is the layout's
     * top-level LinearLayout.
     */
    public final LinearLayout pkgBrowsePage;

    public final ScrollView pkgEmpty;

    public final MaterialButton pkgEmptyAction;

    public final TextView pkgEmptyText;

    public final ProgressBar pkgLoading;

    public final RecyclerView pkgResults;

    public final TextView pkgStaleBanner;

    private FragmentPkgBrowseBinding(LinearLayout rootView, ChipGroup pkgActiveFilters,
            HorizontalScrollView pkgActiveFiltersScroll, LinearLayout pkgBrowsePage,
            ScrollView pkgEmpty, MaterialButton pkgEmptyAction, TextView pkgEmptyText,
            ProgressBar pkgLoading, RecyclerView pkgResults, TextView pkgStaleBanner) {
        this.rootView = rootView;
        this.pkgActiveFilters = pkgActiveFilters;
        this.pkgActiveFiltersScroll = pkgActiveFiltersScroll;
        this.pkgBrowsePage = pkgBrowsePage;
        this.pkgEmpty = pkgEmpty;
        this.pkgEmptyAction = pkgEmptyAction;
        this.pkgEmptyText = pkgEmptyText;
        this.pkgLoading = pkgLoading;
        this.pkgResults = pkgResults;
        this.pkgStaleBanner = pkgStaleBanner;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root is not attached to anything and gets no layout
     * parameters from a container.
     */
    public static FragmentPkgBrowseBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentPkgBrowseBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Attach is always false here, so the inflater returns the layout's own root and not the
        // parent, while a non-null parent still supplies layout parameters. The addView below does
        // the attaching when asked.
        View root = inflater.inflate(R.layout.fragment_pkg_browse, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentPkgBrowseBinding bind(View rootView) {
        // Each required child is looked up in turn; a missing one breaks out with its id.
        int id;
        // After a break, id holds the id last tried, so it names the first missing child. For
        // example, if the filter chips and their scroll view are found but pkg_empty is not, id
        // equals R.id.pkg_empty when control leaves the block.
        missingId: {
            id = R.id.pkg_active_filters;
            ChipGroup pkgActiveFilters = ViewBindings.findChildViewById(rootView, id);
            if (pkgActiveFilters == null) {
                break missingId;
            }

            id = R.id.pkg_active_filters_scroll;
            HorizontalScrollView pkgActiveFiltersScroll = ViewBindings.findChildViewById(rootView, id);
            if (pkgActiveFiltersScroll == null) {
                break missingId;
            }

            // There is no lookup and no null check for the page because it is the root view
            // itself; a root of another type makes this cast throw.
            LinearLayout pkgBrowsePage = (LinearLayout) rootView;

            id = R.id.pkg_empty;
            ScrollView pkgEmpty = ViewBindings.findChildViewById(rootView, id);
            if (pkgEmpty == null) {
                break missingId;
            }

            id = R.id.pkg_empty_action;
            MaterialButton pkgEmptyAction = ViewBindings.findChildViewById(rootView, id);
            if (pkgEmptyAction == null) {
                break missingId;
            }

            id = R.id.pkg_empty_text;
            TextView pkgEmptyText = ViewBindings.findChildViewById(rootView, id);
            if (pkgEmptyText == null) {
                break missingId;
            }

            id = R.id.pkg_loading;
            ProgressBar pkgLoading = ViewBindings.findChildViewById(rootView, id);
            if (pkgLoading == null) {
                break missingId;
            }

            id = R.id.pkg_results;
            RecyclerView pkgResults = ViewBindings.findChildViewById(rootView, id);
            if (pkgResults == null) {
                break missingId;
            }

            id = R.id.pkg_stale_banner;
            TextView pkgStaleBanner = ViewBindings.findChildViewById(rootView, id);
            if (pkgStaleBanner == null) {
                break missingId;
            }

            // Reached only when all eight lookups returned non-null. The root is cast again here
            // for the private rootView field.
            return new FragmentPkgBrowseBinding((LinearLayout) rootView, pkgActiveFilters,
                    pkgActiveFiltersScroll, pkgBrowsePage, pkgEmpty, pkgEmptyAction, pkgEmptyText,
                    pkgLoading, pkgResults, pkgStaleBanner);
        }
        // getResourceName turns the numeric id into its full resource name, which keeps the
        // message readable. It throws Resources.NotFoundException if these resources do not know
        // the id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
