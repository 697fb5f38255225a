/*
 * Holds typed references to the item_pkg_version_group layout: a chevron ImageView and count,
 * ranges and title TextViews under a LinearLayout root. inflate creates the tree and delegates to
 * bind. bind checks the four children in the order chevron, count, ranges, title and throws a
 * NullPointerException naming the first one absent.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import org.zenlavel.launcher.R;

public final class ItemPkgVersionGroupBinding {
    private final LinearLayout rootView;

    public final ImageView pkgGroupChevron;

    public final TextView pkgGroupCount;

    public final TextView pkgGroupRanges;

    public final TextView pkgGroupTitle;

    /**
     * Private; instances come only from bind, which has verified all four children before calling.
     */
    private ItemPkgVersionGroupBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView pkgGroupChevron, @NonNull TextView pkgGroupCount,
            @NonNull TextView pkgGroupRanges, @NonNull TextView pkgGroupTitle) {
        this.rootView = rootView;
        this.pkgGroupChevron = pkgGroupChevron;
        this.pkgGroupCount = pkgGroupCount;
        this.pkgGroupRanges = pkgGroupRanges;
        this.pkgGroupTitle = pkgGroupTitle;
    }

    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public LinearLayout getRootLayout() {
        return rootView;
    }

    @NonNull
    public static ItemPkgVersionGroupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPkgVersionGroupBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout parameters here; attaching happens in the explicit
        // addView, which throws NullPointerException if attachToParent is true and parent is null.
        View root = inflater.inflate(R.layout.item_pkg_version_group, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPkgVersionGroupBinding bind(@NonNull View rootView) {
        // Looks up each required child; on the first missing one, reports its resource name.
        int id;
        // A missing child stops the checks, so later children are never looked up. For example,
        // with the chevron present but count absent, the break happens at count, and ranges and
        // title are never looked up.
        missingId: {
            id = R.id.pkg_group_chevron;
            ImageView pkgGroupChevron = ViewBindings.findChildViewById(rootView, id);
            if (pkgGroupChevron == null) {
                break missingId;
            }

            id = R.id.pkg_group_count;
            TextView pkgGroupCount = ViewBindings.findChildViewById(rootView, id);
            if (pkgGroupCount == null) {
                break missingId;
            }

            id = R.id.pkg_group_ranges;
            TextView pkgGroupRanges = ViewBindings.findChildViewById(rootView, id);
            if (pkgGroupRanges == null) {
                break missingId;
            }

            id = R.id.pkg_group_title;
            TextView pkgGroupTitle = ViewBindings.findChildViewById(rootView, id);
            if (pkgGroupTitle == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if the layout root is not a LinearLayout.
            return new ItemPkgVersionGroupBinding((LinearLayout) rootView, pkgGroupChevron,
                    pkgGroupCount, pkgGroupRanges, pkgGroupTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
