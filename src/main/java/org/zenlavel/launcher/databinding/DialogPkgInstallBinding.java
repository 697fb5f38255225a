/*
 * Wraps an inflated dialog_pkg_install view tree in an object whose final fields hold twelve child
 * views found by ID, so callers reach them without repeated lookups. Both inflate overloads
 * inflate the layout and pass the result to bind, which is the only path to the private
 * constructor. bind looks up each child in a fixed order. The first lookup that yields null stops
 * the search and raises a NullPointerException naming that ID, so a partial binding never exists.
 * The root must be a LauncherDialogLayout, because bind casts it before building the instance.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.ui.dialogs.LauncherDialogLayout;
import org.zenlavel.launcher.ui.packages.TaskProgressView;

/**
 * View binding for {@code R.layout.dialog_pkg_install}.
 */
public final class DialogPkgInstallBinding {

    /**
     * Kept private and returned by both getRootLayout and getRoot; it is the same reference that
     * was passed to bind.
     */
    @NonNull private final LauncherDialogLayout rootView;
    @NonNull public final TextView pkgInstallAvailability;
    @NonNull public final TextView pkgInstallAvailabilityPending;
    @NonNull public final Button pkgInstallBtnCancel;
    @NonNull public final Button pkgInstallBtnPrimary;
    @NonNull public final TextView pkgInstallGame;
    @NonNull public final TextView pkgInstallInstalled;
    @NonNull public final Spinner pkgInstallInstance;
    @NonNull public final LinearLayout pkgInstallNotices;
    @NonNull public final TaskProgressView pkgInstallProgress;
    @NonNull public final TextView pkgInstallTitle;
    @NonNull public final TextView pkgInstallVariant;
    @NonNull public final TextView pkgInstallVersion;

    private DialogPkgInstallBinding(@NonNull LauncherDialogLayout rootView,
                                    @NonNull TextView pkgInstallAvailability,
                                    @NonNull TextView pkgInstallAvailabilityPending,
                                    @NonNull Button pkgInstallBtnCancel,
                                    @NonNull Button pkgInstallBtnPrimary,
                                    @NonNull TextView pkgInstallGame,
                                    @NonNull TextView pkgInstallInstalled,
                                    @NonNull Spinner pkgInstallInstance,
                                    @NonNull LinearLayout pkgInstallNotices,
                                    @NonNull TaskProgressView pkgInstallProgress,
                                    @NonNull TextView pkgInstallTitle,
                                    @NonNull TextView pkgInstallVariant,
                                    @NonNull TextView pkgInstallVersion) {
        this.rootView = rootView;
        this.pkgInstallAvailability = pkgInstallAvailability;
        this.pkgInstallAvailabilityPending = pkgInstallAvailabilityPending;
        this.pkgInstallBtnCancel = pkgInstallBtnCancel;
        this.pkgInstallBtnPrimary = pkgInstallBtnPrimary;
        this.pkgInstallGame = pkgInstallGame;
        this.pkgInstallInstalled = pkgInstallInstalled;
        this.pkgInstallInstance = pkgInstallInstance;
        this.pkgInstallNotices = pkgInstallNotices;
        this.pkgInstallProgress = pkgInstallProgress;
        this.pkgInstallTitle = pkgInstallTitle;
        this.pkgInstallVariant = pkgInstallVariant;
        this.pkgInstallVersion = pkgInstallVersion;
    }

    @NonNull
    public LauncherDialogLayout getRootLayout() { return rootView; }

    /**
     * Returns the same object as getRootLayout, widened to View for callers that only need a plain
     * view.
     */
    @NonNull
    public View getRoot() { return getRootLayout(); }

    /**
     * Passes a null parent and false, so the view is inflated detached and gets no layout
     * parameters from a parent.
     */
    @NonNull
    public static DialogPkgInstallBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogPkgInstallBinding inflate(@NonNull LayoutInflater inflater,
                                                  ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, so inflate returns the layout's own root rather than
        // the parent, and that root is what bind must receive. A non-null parent still lets the
        // inflater build matching layout parameters, and attachment is then done by hand below.
        View view = inflater.inflate(R.layout.dialog_pkg_install, parent, false);
        // If attachToParent is true, the parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static DialogPkgInstallBinding bind(@NonNull View rootView) {
        // id is updated before each lookup, so after a break it still holds the ID that was not
        // found; the exception message depends on that order.
        int id;
        missingId: {
            id = R.id.pkg_install_availability;
            // Example: if findChildViewById returns null here, id equals R.id.pkg_install_availability, and
            // the block is left before any later lookup runs.
            TextView pkgInstallAvailability = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstallAvailability == null) {
                break missingId;
            }

            id = R.id.pkg_install_availability_pending;
            TextView pkgInstallAvailabilityPending = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstallAvailabilityPending == null) {
                break missingId;
            }

            id = R.id.pkg_install_btn_cancel;
            Button pkgInstallBtnCancel = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstallBtnCancel == null) {
                break missingId;
            }

            id = R.id.pkg_install_btn_primary;
            Button pkgInstallBtnPrimary = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstallBtnPrimary == null) {
                break missingId;
            }

            id = R.id.pkg_install_game;
            TextView pkgInstallGame = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstallGame == null) {
                break missingId;
            }

            id = R.id.pkg_install_installed;
            TextView pkgInstallInstalled = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstallInstalled == null) {
                break missingId;
            }

            id = R.id.pkg_install_instance;
            Spinner pkgInstallInstance = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstallInstance == null) {
                break missingId;
            }

            id = R.id.pkg_install_notices;
            LinearLayout pkgInstallNotices = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstallNotices == null) {
                break missingId;
            }

            id = R.id.pkg_install_progress;
            TaskProgressView pkgInstallProgress = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstallProgress == null) {
                break missingId;
            }

            id = R.id.pkg_install_title;
            TextView pkgInstallTitle = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstallTitle == null) {
                break missingId;
            }

            id = R.id.pkg_install_variant;
            TextView pkgInstallVariant = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstallVariant == null) {
                break missingId;
            }

            id = R.id.pkg_install_version;
            TextView pkgInstallVersion = ViewBindings.findChildViewById(rootView, id);
            if (pkgInstallVersion == null) {
                break missingId;
            }

            // Reached only when all twelve lookups succeeded; the cast requires the root to be a
            // LauncherDialogLayout and otherwise throws ClassCastException.
            return new DialogPkgInstallBinding((LauncherDialogLayout) rootView,
                pkgInstallAvailability, pkgInstallAvailabilityPending, pkgInstallBtnCancel,
                pkgInstallBtnPrimary, pkgInstallGame, pkgInstallInstalled, pkgInstallInstance,
                pkgInstallNotices, pkgInstallProgress, pkgInstallTitle, pkgInstallVariant,
                pkgInstallVersion);
        }
        // Reached only by a break. getResourceName turns the integer ID into its resource name for
        // the message; for example, a missing version view reports the pkg_install_version entry.
        throw new NullPointerException("Missing required view with ID: "
            + rootView.getResources().getResourceName(id));
    }
}
