/*
 * Binds dialog_pkg_install_by_id, a LinearLayout root holding an EditText and a TextView. bind
 * looks both up and throws a NullPointerException naming the first ID that is missing, and the
 * inflate overloads inflate the layout detached and pass it to bind.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import org.zenlavel.launcher.R;

/**
 * View binding for {@code R.layout.dialog_pkg_install_by_id}.
 */
public final class DialogPkgInstallByIdBinding {

    @NonNull private final LinearLayout rootView;
    @NonNull public final EditText pkgInstallIdInput;
    @NonNull public final TextView pkgInstallIdStatus;

    private DialogPkgInstallByIdBinding(@NonNull LinearLayout rootView,
                                        @NonNull EditText pkgInstallIdInput,
                                        @NonNull TextView pkgInstallIdStatus) {
        this.rootView = rootView;
        this.pkgInstallIdInput = pkgInstallIdInput;
        this.pkgInstallIdStatus = pkgInstallIdStatus;
    }

    @NonNull
    public LinearLayout getRootLayout() { return rootView; }

    @NonNull
    public View getRoot() { return getRootLayout(); }

    @NonNull
    public static DialogPkgInstallByIdBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogPkgInstallByIdBinding inflate(@NonNull LayoutInflater inflater,
                                                      ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToRoot false, so the returned view is the layout root that bind
        // expects; if attachToParent is true, a non-null parent is needed for addView.
        View view = inflater.inflate(R.layout.dialog_pkg_install_by_id, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static DialogPkgInstallByIdBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // id is set before each lookup, so the message below names the view that was not
            // found.
            id = R.id.pkg_install_id_input;
            EditText pkgInstallIdInput = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstallIdInput == null) {
                break missingId;
            }

            id = R.id.pkg_install_id_status;
            TextView pkgInstallIdStatus = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstallIdStatus == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a LinearLayout.
            return new DialogPkgInstallByIdBinding((LinearLayout) rootView,
                pkgInstallIdInput, pkgInstallIdStatus);
        }
        // Example: if the status view is absent, id still equals R.id.pkg_install_id_status, and
        // that resource name appears in the message.
        throw new NullPointerException("Missing required view with ID: "
            + rootView.getResources().getResourceName(id));
    }
}
