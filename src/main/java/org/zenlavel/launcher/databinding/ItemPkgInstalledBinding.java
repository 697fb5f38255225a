/*
 * Inflates or wraps the item_pkg_installed layout and exposes its child views, including a check
 * box, a switch, two images and several text views, as final fields. The inflate overloads produce
 * an unattached root, attach it on request, and hand it to bind. bind collects twelve children by
 * id and treats the root as pkgInstItem. It builds the binding only if every lookup is non-null;
 * otherwise it throws a NullPointerException carrying the missing id's resource name.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import org.zenlavel.launcher.R;

/** Viewbinding. */
public final class ItemPkgInstalledBinding {
    /**
     * The same object as pkgInstItem, because bind passes the root for both parameters.
     */
    private final LinearLayout rootView;

    public final CheckBox pkgInstCheck;

    public final ImageView pkgInstIcon;

    public final TextView pkgInstIdentity;

    public final TextView pkgInstIncludes;

    /**
     * Not looked up: bind casts the root view, so this field and getRoot return the same
     * LinearLayout.
     */
    public final LinearLayout pkgInstItem;

    public final TextView pkgInstKind;

    public final TextView pkgInstLocal;

    public final ImageView pkgInstMore;

    public final TextView pkgInstName;

    public final TextView pkgInstNotLoadable;

    public final TextView pkgInstRequiredBy;

    /**
     * Declared as the AppCompat switch, so the layout must use that class or a subclass for
     * pkg_inst_switch, or the cast in bind fails.
     */
    public final SwitchCompat pkgInstSwitch;

    public final TextView pkgInstUpdate;

    private ItemPkgInstalledBinding(LinearLayout rootView, CheckBox pkgInstCheck,
            ImageView pkgInstIcon, TextView pkgInstIdentity, TextView pkgInstIncludes,
            LinearLayout pkgInstItem, TextView pkgInstKind, TextView pkgInstLocal,
            ImageView pkgInstMore, TextView pkgInstName, TextView pkgInstNotLoadable,
            TextView pkgInstRequiredBy, SwitchCompat pkgInstSwitch, TextView pkgInstUpdate) {
        this.rootView = rootView;
        this.pkgInstCheck = pkgInstCheck;
        this.pkgInstIcon = pkgInstIcon;
        this.pkgInstIdentity = pkgInstIdentity;
        this.pkgInstIncludes = pkgInstIncludes;
        this.pkgInstItem = pkgInstItem;
        this.pkgInstKind = pkgInstKind;
        this.pkgInstLocal = pkgInstLocal;
        this.pkgInstMore = pkgInstMore;
        this.pkgInstName = pkgInstName;
        this.pkgInstNotLoadable = pkgInstNotLoadable;
        this.pkgInstRequiredBy = pkgInstRequiredBy;
        this.pkgInstSwitch = pkgInstSwitch;
        this.pkgInstUpdate = pkgInstUpdate;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemPkgInstalledBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Shares the same contract as the other bindings: it inflates unattached and adds to the
     * parent only when attachToParent is true, and then parent must not be null.
     */
    public static ItemPkgInstalledBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attach set to false returns the item root itself, which bind requires;
        // the parent only supplies layout parameters.
        View root = inflater.inflate(R.layout.item_pkg_installed, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Can be called on any view, but that view must be a LinearLayout for the casts to succeed,
     * and it must contain all twelve ids.
     */
    public static ItemPkgInstalledBinding bind(View rootView) {
        // Each required child is looked up in turn; a missing one breaks out with its id.
        int id;
        // id always holds the id of the lookup just attempted, so after a break the thrown message
        // names the first absent child. For example, if only pkg_inst_switch is missing, the ten
        // lookups before it succeed and the message names pkg_inst_switch.
        missingId: {
            id = R.id.pkg_inst_check;
            CheckBox pkgInstCheck = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstCheck == null) {
                break missingId;
            }

            id = R.id.pkg_inst_icon;
            ImageView pkgInstIcon = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstIcon == null) {
                break missingId;
            }

            id = R.id.pkg_inst_identity;
            TextView pkgInstIdentity = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstIdentity == null) {
                break missingId;
            }

            id = R.id.pkg_inst_includes;
            TextView pkgInstIncludes = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstIncludes == null) {
                break missingId;
            }

            // The root needs no null check, because it is already the argument; it becomes the
            // item field.
            LinearLayout pkgInstItem = (LinearLayout) rootView;

            id = R.id.pkg_inst_kind;
            TextView pkgInstKind = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstKind == null) {
                break missingId;
            }

            id = R.id.pkg_inst_local;
            TextView pkgInstLocal = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstLocal == null) {
                break missingId;
            }

            id = R.id.pkg_inst_more;
            ImageView pkgInstMore = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstMore == null) {
                break missingId;
            }

            id = R.id.pkg_inst_name;
            TextView pkgInstName = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstName == null) {
                break missingId;
            }

            id = R.id.pkg_inst_not_loadable;
            TextView pkgInstNotLoadable = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstNotLoadable == null) {
                break missingId;
            }

            id = R.id.pkg_inst_required_by;
            TextView pkgInstRequiredBy = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstRequiredBy == null) {
                break missingId;
            }

            id = R.id.pkg_inst_switch;
            SwitchCompat pkgInstSwitch = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstSwitch == null) {
                break missingId;
            }

            id = R.id.pkg_inst_update;
            TextView pkgInstUpdate = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstUpdate == null) {
                break missingId;
            }

            // Reached only after all twelve lookups succeed. The root is cast once more for the
            // private rootView field.
            return new ItemPkgInstalledBinding((LinearLayout) rootView, pkgInstCheck, pkgInstIcon,
                    pkgInstIdentity, pkgInstIncludes, pkgInstItem, pkgInstKind, pkgInstLocal,
                    pkgInstMore, pkgInstName, pkgInstNotLoadable, pkgInstRequiredBy, pkgInstSwitch,
                    pkgInstUpdate);
        }
        // The numeric id is turned into its resource name before the message is built, so a
        // missing child shows up by name in the NullPointerException.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
