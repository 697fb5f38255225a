/*
 * Binds the package loader card, whose LinearLayout root holds an action button, recover, refresh
 * and uninstall buttons, a status text, a workspace text, a notices list, a task progress view,
 * and a version row with a spinner. inflate creates the card detached, optionally adds it to a
 * parent, and then calls bind. bind resolves each child id in a fixed order, treats the root as
 * the card, and throws naming the first missing id. The card therefore always exposes every view
 * through final fields.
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
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.ui.packages.TaskProgressView;

public final class ViewPkgLoaderCardBinding {
  /**
   * Same object as pkgLoaderCard, because bind casts the supplied view to LinearLayout for both
   * fields.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button pkgLoaderAction;

  @NonNull
  public final LinearLayout pkgLoaderCard;

  @NonNull
  public final LinearLayout pkgLoaderNotices;

  @NonNull
  public final TaskProgressView pkgLoaderProgress;

  @NonNull
  public final Button pkgLoaderRecover;

  @NonNull
  public final Button pkgLoaderRefresh;

  @NonNull
  public final TextView pkgLoaderStatus;

  @NonNull
  public final Button pkgLoaderUninstall;

  @NonNull
  public final LinearLayout pkgLoaderVersionRow;

  @NonNull
  public final Spinner pkgLoaderVersionSpinner;

  @NonNull
  public final TextView pkgLoaderWorkspace;

  private ViewPkgLoaderCardBinding(@NonNull LinearLayout rootView, @NonNull Button pkgLoaderAction,
      @NonNull LinearLayout pkgLoaderCard, @NonNull LinearLayout pkgLoaderNotices,
      @NonNull TaskProgressView pkgLoaderProgress, @NonNull Button pkgLoaderRecover,
      @NonNull Button pkgLoaderRefresh, @NonNull TextView pkgLoaderStatus,
      @NonNull Button pkgLoaderUninstall, @NonNull LinearLayout pkgLoaderVersionRow,
      @NonNull Spinner pkgLoaderVersionSpinner, @NonNull TextView pkgLoaderWorkspace) {
    this.rootView = rootView;
    this.pkgLoaderAction = pkgLoaderAction;
    this.pkgLoaderCard = pkgLoaderCard;
    this.pkgLoaderNotices = pkgLoaderNotices;
    this.pkgLoaderProgress = pkgLoaderProgress;
    this.pkgLoaderRecover = pkgLoaderRecover;
    this.pkgLoaderRefresh = pkgLoaderRefresh;
    this.pkgLoaderStatus = pkgLoaderStatus;
    this.pkgLoaderUninstall = pkgLoaderUninstall;
    this.pkgLoaderVersionRow = pkgLoaderVersionRow;
    this.pkgLoaderVersionSpinner = pkgLoaderVersionSpinner;
    this.pkgLoaderWorkspace = pkgLoaderWorkspace;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPkgLoaderCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates the card with no parent, so it stays unattached and gets no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPkgLoaderCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so a given parent only influences the root's layout params. Attaching
    // is left to addView below, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_pkg_loader_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPkgLoaderCardBinding bind(@NonNull View rootView) {
    // Keeps the id under lookup so the error path can report which view was missing.
    int id;
    missingId: {
      // pkg_loader_action is checked before the root is taken as the card, so a missing action
      // button is reported without the root cast ever running.
      id = R.id.pkg_loader_action;
      Button pkgLoaderAction = ViewBindings.findChildViewById(rootView, id);
      if (pkgLoaderAction == null) {
        break missingId;
      }

      // The card is the root itself, not a lookup. It can never be missing, but a root that is not
      // a LinearLayout fails with ClassCastException.
      LinearLayout pkgLoaderCard = (LinearLayout) rootView;

      id = R.id.pkg_loader_notices;
      LinearLayout pkgLoaderNotices = ViewBindings.findChildViewById(rootView, id);
      if (pkgLoaderNotices == null) {
        break missingId;
      }

      id = R.id.pkg_loader_progress;
      TaskProgressView pkgLoaderProgress = ViewBindings.findChildViewById(rootView, id);
      if (pkgLoaderProgress == null) {
        break missingId;
      }

      id = R.id.pkg_loader_recover;
      Button pkgLoaderRecover = ViewBindings.findChildViewById(rootView, id);
      if (pkgLoaderRecover == null) {
        break missingId;
      }

      id = R.id.pkg_loader_refresh;
      Button pkgLoaderRefresh = ViewBindings.findChildViewById(rootView, id);
      if (pkgLoaderRefresh == null) {
        break missingId;
      }

      id = R.id.pkg_loader_status;
      TextView pkgLoaderStatus = ViewBindings.findChildViewById(rootView, id);
      if (pkgLoaderStatus == null) {
        break missingId;
      }

      id = R.id.pkg_loader_uninstall;
      Button pkgLoaderUninstall = ViewBindings.findChildViewById(rootView, id);
      if (pkgLoaderUninstall == null) {
        break missingId;
      }

      id = R.id.pkg_loader_version_row;
      LinearLayout pkgLoaderVersionRow = ViewBindings.findChildViewById(rootView, id);
      if (pkgLoaderVersionRow == null) {
        break missingId;
      }

      id = R.id.pkg_loader_version_spinner;
      Spinner pkgLoaderVersionSpinner = ViewBindings.findChildViewById(rootView, id);
      if (pkgLoaderVersionSpinner == null) {
        break missingId;
      }

      id = R.id.pkg_loader_workspace;
      TextView pkgLoaderWorkspace = ViewBindings.findChildViewById(rootView, id);
      if (pkgLoaderWorkspace == null) {
        break missingId;
      }

      return new ViewPkgLoaderCardBinding((LinearLayout) rootView, pkgLoaderAction, pkgLoaderCard,
          pkgLoaderNotices, pkgLoaderProgress, pkgLoaderRecover, pkgLoaderRefresh, pkgLoaderStatus,
          pkgLoaderUninstall, pkgLoaderVersionRow, pkgLoaderVersionSpinner, pkgLoaderWorkspace);
    }
    // Reached only through a break. For instance, with pkg_loader_status missing, the action,
    // notices, progress, recover and refresh lookups succeed and the message names
    // pkg_loader_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
