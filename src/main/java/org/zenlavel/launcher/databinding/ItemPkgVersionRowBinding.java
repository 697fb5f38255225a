/*
 * Holds typed references to the item_pkg_version_row layout: badge, deps, deps-toggle, ranges and
 * title TextViews plus an install MaterialButton, under a LinearLayout root. Either inflate
 * variant creates the tree and passes the root to bind, which resolves the six children in a fixed
 * order. On success bind returns a holder whose fields are final. On the first absent child it
 * throws a NullPointerException carrying that child's resource name.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.zenlavel.launcher.R;

public final class ItemPkgVersionRowBinding {
    private final LinearLayout rootView;

    public final TextView pkgRowBadge;

    public final TextView pkgRowDeps;

    public final TextView pkgRowDepsToggle;

    public final MaterialButton pkgRowInstall;

    public final TextView pkgRowRanges;

    public final TextView pkgRowTitle;

    /**
     * Private and performs no checks; bind supplies only non-null children.
     */
    private ItemPkgVersionRowBinding(@NonNull LinearLayout rootView,
            @NonNull TextView pkgRowBadge, @NonNull TextView pkgRowDeps,
            @NonNull TextView pkgRowDepsToggle, @NonNull MaterialButton pkgRowInstall,
            @NonNull TextView pkgRowRanges, @NonNull TextView pkgRowTitle) {
        this.rootView = rootView;
        this.pkgRowBadge = pkgRowBadge;
        this.pkgRowDeps = pkgRowDeps;
        this.pkgRowDepsToggle = pkgRowDepsToggle;
        this.pkgRowInstall = pkgRowInstall;
        this.pkgRowRanges = pkgRowRanges;
        this.pkgRowTitle = pkgRowTitle;
    }

    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public LinearLayout getRootLayout() {
        return rootView;
    }

    /**
     * Same as inflate(inflater, null, false): there is no parent, so the root gets no
     * parent-derived layout parameters and is not attached.
     */
    @NonNull
    public static ItemPkgVersionRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPkgVersionRowBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates unattached, so the addView below is the single place where the root
        // joins parent; with attachToParent true, parent must be non-null.
        View root = inflater.inflate(R.layout.item_pkg_version_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPkgVersionRowBinding bind(@NonNull View rootView) {
        // Looks up each required child; on the first missing one, reports its resource name.
        int id;
        // pkg_row_deps and pkg_row_deps_toggle are separate required IDs. If deps is present but
        // the toggle is absent, id is R.id.pkg_row_deps_toggle at the break and that name is
        // reported.
        missingId: {
            id = R.id.pkg_row_badge;
            TextView pkgRowBadge = ViewBindings.findChildViewById(rootView, id);
            if (pkgRowBadge == null) {
                break missingId;
            }

            id = R.id.pkg_row_deps;
            TextView pkgRowDeps = ViewBindings.findChildViewById(rootView, id);
            if (pkgRowDeps == null) {
                break missingId;
            }

            id = R.id.pkg_row_deps_toggle;
            TextView pkgRowDepsToggle = ViewBindings.findChildViewById(rootView, id);
            if (pkgRowDepsToggle == null) {
                break missingId;
            }

            id = R.id.pkg_row_install;
            MaterialButton pkgRowInstall = ViewBindings.findChildViewById(rootView, id);
            if (pkgRowInstall == null) {
                break missingId;
            }

            id = R.id.pkg_row_ranges;
            TextView pkgRowRanges = ViewBindings.findChildViewById(rootView, id);
            if (pkgRowRanges == null) {
                break missingId;
            }

            id = R.id.pkg_row_title;
            TextView pkgRowTitle = ViewBindings.findChildViewById(rootView, id);
            if (pkgRowTitle == null) {
                break missingId;
            }

            return new ItemPkgVersionRowBinding((LinearLayout) rootView, pkgRowBadge, pkgRowDeps,
                    pkgRowDepsToggle, pkgRowInstall, pkgRowRanges, pkgRowTitle);
        }
        // Resolving the name through the root's Resources makes the message show the resource's
        // full name rather than the raw integer ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
