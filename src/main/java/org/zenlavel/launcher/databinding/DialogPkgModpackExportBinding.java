/*
 * Holds direct references to the eight child views of dialog_pkg_modpack_export, rooted at a
 * LinearLayout, so callers set and read them without repeated ID lookups. Construction goes
 * through bind only: both inflate overloads inflate the layout and delegate to it. bind checks
 * every required ID in a fixed order before calling the private constructor. A single missing view
 * aborts the whole binding with a NullPointerException naming its resource, and the fields are
 * final and set once.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import org.zenlavel.launcher.R;

/**
 * View binding for {@code R.layout.dialog_pkg_modpack_export}.
 */
public final class DialogPkgModpackExportBinding {

    /**
     * Private; callers get it through getRootLayout, or as a plain View through getRoot.
     */
    @NonNull private final LinearLayout rootView;
    @NonNull public final TextView pkgModpackExportError;
    @NonNull public final EditText pkgModpackExportId;
    @NonNull public final LinearLayout pkgModpackExportItems;
    @NonNull public final TextView pkgModpackExportKind;
    @NonNull public final EditText pkgModpackExportName;
    @NonNull public final ScrollView pkgModpackExportScroll;
    @NonNull public final TextView pkgModpackExportTotal;
    @NonNull public final EditText pkgModpackExportVersion;

    /**
     * Called only from bind, once every lookup has produced a non-null view.
     */
    private DialogPkgModpackExportBinding(@NonNull LinearLayout rootView,
                                          @NonNull TextView pkgModpackExportError,
                                          @NonNull EditText pkgModpackExportId,
                                          @NonNull LinearLayout pkgModpackExportItems,
                                          @NonNull TextView pkgModpackExportKind,
                                          @NonNull EditText pkgModpackExportName,
                                          @NonNull ScrollView pkgModpackExportScroll,
                                          @NonNull TextView pkgModpackExportTotal,
                                          @NonNull EditText pkgModpackExportVersion) {
        this.rootView = rootView;
        this.pkgModpackExportError = pkgModpackExportError;
        this.pkgModpackExportId = pkgModpackExportId;
        this.pkgModpackExportItems = pkgModpackExportItems;
        this.pkgModpackExportKind = pkgModpackExportKind;
        this.pkgModpackExportName = pkgModpackExportName;
        this.pkgModpackExportScroll = pkgModpackExportScroll;
        this.pkgModpackExportTotal = pkgModpackExportTotal;
        this.pkgModpackExportVersion = pkgModpackExportVersion;
    }

    @NonNull
    public LinearLayout getRootLayout() { return rootView; }

    @NonNull
    public View getRoot() { return getRootLayout(); }

    @NonNull
    public static DialogPkgModpackExportBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and false, the view comes back detached, with no parent to supply
        // layout parameters.
        return inflate(inflater, null, false);
    }

    public static DialogPkgModpackExportBinding inflate(@NonNull LayoutInflater inflater,
                                                        ViewGroup parent, boolean attachToParent) {
        // Attachment is never left to the inflater. With attachToRoot true it would return the
        // parent instead of the layout root, and bind would then cast the wrong view. With a
        // non-null parent, the inflater still derives layout parameters from it.
        View view = inflater.inflate(R.layout.dialog_pkg_modpack_export, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static DialogPkgModpackExportBinding bind(@NonNull View rootView) {
        // Shared by every step: each assignment happens before its lookup, so when a lookup gives
        // null and the labeled block is exited, id identifies the missing view.
        int id;
        missingId: {
            id = R.id.pkg_modpack_export_error;
            TextView pkgModpackExportError = ViewBindings.findChildViewById(rootView, id);
            if (pkgModpackExportError == null) {
                break missingId;
            }

            id = R.id.pkg_modpack_export_id;
            EditText pkgModpackExportId = ViewBindings.findChildViewById(rootView, id);
            if (pkgModpackExportId == null) {
                break missingId;
            }

            id = R.id.pkg_modpack_export_items;
            LinearLayout pkgModpackExportItems = ViewBindings.findChildViewById(rootView, id);
            if (pkgModpackExportItems == null) {
                break missingId;
            }

            id = R.id.pkg_modpack_export_kind;
            TextView pkgModpackExportKind = ViewBindings.findChildViewById(rootView, id);
            if (pkgModpackExportKind == null) {
                break missingId;
            }

            id = R.id.pkg_modpack_export_name;
            EditText pkgModpackExportName = ViewBindings.findChildViewById(rootView, id);
            if (pkgModpackExportName == null) {
                break missingId;
            }

            // Example: with the scroll view absent, the first five lookups succeed and id becomes
            // R.id.pkg_modpack_export_scroll. The break then skips the remaining two checks and
            // the constructor, and the throw below reports that name.
            id = R.id.pkg_modpack_export_scroll;
            ScrollView pkgModpackExportScroll = ViewBindings.findChildViewById(rootView, id);
            if (pkgModpackExportScroll == null) {
                break missingId;
            }

            id = R.id.pkg_modpack_export_total;
            TextView pkgModpackExportTotal = ViewBindings.findChildViewById(rootView, id);
            if (pkgModpackExportTotal == null) {
                break missingId;
            }

            id = R.id.pkg_modpack_export_version;
            EditText pkgModpackExportVersion = ViewBindings.findChildViewById(rootView, id);
            if (pkgModpackExportVersion == null) {
                break missingId;
            }

            // The cast assumes the layout root is a LinearLayout; another root type fails here
            // with ClassCastException even though every child was found.
            return new DialogPkgModpackExportBinding((LinearLayout) rootView,
                pkgModpackExportError, pkgModpackExportId, pkgModpackExportItems,
                pkgModpackExportKind, pkgModpackExportName, pkgModpackExportScroll,
                pkgModpackExportTotal, pkgModpackExportVersion);
        }
        // Only reachable through a break, since the block otherwise ends in a return.
        throw new NullPointerException("Missing required view with ID: "
            + rootView.getResources().getResourceName(id));
    }
}
