/*
 * Holds typed references to the item_pkg_result_section layout: a LinearLayout root with a heading
 * TextView and an items TextView. inflate creates the tree and passes its root to bind. bind
 * requires both children and throws a NullPointerException naming the first absent ID.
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

import org.zenlavel.launcher.R;

public final class ItemPkgResultSectionBinding {
    private final LinearLayout rootView;

    public final TextView pkgResultHeading;

    public final TextView pkgResultItems;

    /**
     * Only bind calls this, after both lookups returned non-null.
     */
    private ItemPkgResultSectionBinding(@NonNull LinearLayout rootView,
            @NonNull TextView pkgResultHeading, @NonNull TextView pkgResultItems) {
        this.rootView = rootView;
        this.pkgResultHeading = pkgResultHeading;
        this.pkgResultItems = pkgResultItems;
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
    public static ItemPkgResultSectionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPkgResultSectionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment is never delegated to the inflater; when attachToParent is true the root is
        // added to parent explicitly, which requires parent to be non-null.
        View root = inflater.inflate(R.layout.item_pkg_result_section, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPkgResultSectionBinding bind(@NonNull View rootView) {
        // Looks up each required child; on the first missing one, reports its resource name.
        int id;
        // When the heading is missing, id still holds R.id.pkg_result_heading at the break,
        // so that name is reported and the items lookup never runs.
        missingId: {
            id = R.id.pkg_result_heading;
            TextView pkgResultHeading = ViewBindings.findChildViewById(rootView, id);
            if (pkgResultHeading == null) {
                break missingId;
            }

            id = R.id.pkg_result_items;
            TextView pkgResultItems = ViewBindings.findChildViewById(rootView, id);
            if (pkgResultItems == null) {
                break missingId;
            }

            return new ItemPkgResultSectionBinding((LinearLayout) rootView, pkgResultHeading,
                    pkgResultItems);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
