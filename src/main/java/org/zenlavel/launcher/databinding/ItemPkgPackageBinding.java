/*
 * Holds typed references to the views of the item_pkg_package layout, whose root is a
 * LinearLayout. Either inflate variant inflates the layout and hands its root to bind. bind
 * resolves the twelve required children in a fixed order, then either builds the holder or throws
 * a NullPointerException naming the first absent ID. Every reference is final after construction,
 * so one instance stays tied to one inflated view tree and can be kept by its owner for repeated
 * updates.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

import org.zenlavel.launcher.R;

public final class ItemPkgPackageBinding {
    /**
     * Kept private and exposed through getRoot and getRootLayout; it is the same object that bind
     * received, cast to LinearLayout.
     */
    private final LinearLayout rootView;

    public final TextView pkgPkgAuthor;

    public final TextView pkgPkgBadge;

    public final TextView pkgPkgDescription;

    public final View pkgPkgDivider;

    public final ImageView pkgPkgIcon;

    public final MaterialButton pkgPkgInstall;

    public final TextView pkgPkgMeta;

    public final TextView pkgPkgModpack;

    public final TextView pkgPkgName;

    public final ImageView pkgPkgOpen;

    public final LinearLayout pkgPkgRow;

    public final ChipGroup pkgPkgTags;

    /**
     * Private so that instances only come from bind, which has already checked every argument for
     * null; the constructor itself does no checks.
     */
    private ItemPkgPackageBinding(@NonNull LinearLayout rootView, @NonNull TextView pkgPkgAuthor,
            @NonNull TextView pkgPkgBadge, @NonNull TextView pkgPkgDescription,
            @NonNull View pkgPkgDivider, @NonNull ImageView pkgPkgIcon,
            @NonNull MaterialButton pkgPkgInstall, @NonNull TextView pkgPkgMeta,
            @NonNull TextView pkgPkgModpack, @NonNull TextView pkgPkgName,
            @NonNull ImageView pkgPkgOpen, @NonNull LinearLayout pkgPkgRow,
            @NonNull ChipGroup pkgPkgTags) {
        this.rootView = rootView;
        this.pkgPkgAuthor = pkgPkgAuthor;
        this.pkgPkgBadge = pkgPkgBadge;
        this.pkgPkgDescription = pkgPkgDescription;
        this.pkgPkgDivider = pkgPkgDivider;
        this.pkgPkgIcon = pkgPkgIcon;
        this.pkgPkgInstall = pkgPkgInstall;
        this.pkgPkgMeta = pkgPkgMeta;
        this.pkgPkgModpack = pkgPkgModpack;
        this.pkgPkgName = pkgPkgName;
        this.pkgPkgOpen = pkgPkgOpen;
        this.pkgPkgRow = pkgPkgRow;
        this.pkgPkgTags = pkgPkgTags;
    }

    /**
     * Returns the same object as getRootLayout, typed as a plain View for callers that only need
     * the root as a generic view.
     */
    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public LinearLayout getRootLayout() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root gets no layout parameters from any container;
     * equivalent to inflate(inflater, null, false).
     */
    @NonNull
    public static ItemPkgPackageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPkgPackageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build layout parameters suited to it;
        // attaching is always left to the explicit addView below, so the root is added at most
        // once.
        View root = inflater.inflate(R.layout.item_pkg_package, parent, false);
        // If attachToParent is true, parent must not be null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPkgPackageBinding bind(@NonNull View rootView) {
        // Looks up each required child; on the first missing one, reports its resource name.
        int id;
        // id always holds the last ID tried, so when a break leaves this block it names the child
        // that was missing. For example, if the author, badge and description are found but the
        // divider is not, id equals R.id.pkg_pkg_divider when the block exits.
        missingId: {
            id = R.id.pkg_pkg_author;
            TextView pkgPkgAuthor = ViewBindings.findChildViewById(rootView, id);
            if (pkgPkgAuthor == null) {
                break missingId;
            }

            id = R.id.pkg_pkg_badge;
            TextView pkgPkgBadge = ViewBindings.findChildViewById(rootView, id);
            if (pkgPkgBadge == null) {
                break missingId;
            }

            id = R.id.pkg_pkg_description;
            TextView pkgPkgDescription = ViewBindings.findChildViewById(rootView, id);
            if (pkgPkgDescription == null) {
                break missingId;
            }

            id = R.id.pkg_pkg_divider;
            // The divider is kept as a plain View, so no cast is applied to it.
            View pkgPkgDivider = ViewBindings.findChildViewById(rootView, id);
            if (pkgPkgDivider == null) {
                break missingId;
            }

            id = R.id.pkg_pkg_icon;
            ImageView pkgPkgIcon = ViewBindings.findChildViewById(rootView, id);
            if (pkgPkgIcon == null) {
                break missingId;
            }

            id = R.id.pkg_pkg_install;
            MaterialButton pkgPkgInstall = ViewBindings.findChildViewById(rootView, id);
            if (pkgPkgInstall == null) {
                break missingId;
            }

            id = R.id.pkg_pkg_meta;
            TextView pkgPkgMeta = ViewBindings.findChildViewById(rootView, id);
            if (pkgPkgMeta == null) {
                break missingId;
            }

            id = R.id.pkg_pkg_modpack;
            TextView pkgPkgModpack = ViewBindings.findChildViewById(rootView, id);
            if (pkgPkgModpack == null) {
                break missingId;
            }

            id = R.id.pkg_pkg_name;
            TextView pkgPkgName = ViewBindings.findChildViewById(rootView, id);
            if (pkgPkgName == null) {
                break missingId;
            }

            id = R.id.pkg_pkg_open;
            ImageView pkgPkgOpen = ViewBindings.findChildViewById(rootView, id);
            if (pkgPkgOpen == null) {
                break missingId;
            }

            id = R.id.pkg_pkg_row;
            LinearLayout pkgPkgRow = ViewBindings.findChildViewById(rootView, id);
            if (pkgPkgRow == null) {
                break missingId;
            }

            id = R.id.pkg_pkg_tags;
            ChipGroup pkgPkgTags = ViewBindings.findChildViewById(rootView, id);
            if (pkgPkgTags == null) {
                break missingId;
            }

            // Reached only when all twelve lookups returned non-null; the root cast throws
            // ClassCastException if the layout's root is not a LinearLayout.
            return new ItemPkgPackageBinding((LinearLayout) rootView, pkgPkgAuthor, pkgPkgBadge,
                    pkgPkgDescription, pkgPkgDivider, pkgPkgIcon, pkgPkgInstall, pkgPkgMeta,
                    pkgPkgModpack, pkgPkgName, pkgPkgOpen, pkgPkgRow, pkgPkgTags);
        }
        // Only reached through a break, so the name lookup uses an id that was set inside the
        // block.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
