/*
 * Binds the dialog_pkg_batch_result layout: a ScrollView root with one required LinearLayout under
 * pkg_result_sections. inflate creates the tree, and bind checks that single id and builds the
 * instance. getRoot returns the ScrollView, and callers reach the LinearLayout through the public
 * field.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.zenlavel.launcher.R;

public final class DialogPkgBatchResultBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout pkgResultSections;

  private DialogPkgBatchResultBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout pkgResultSections) {
    this.rootView = rootView;
    this.pkgResultSections = pkgResultSections;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPkgBatchResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPkgBatchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_pkg_batch_result, parent, false);
    // Needs a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPkgBatchResultBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block with its id kept for the error below.
    int id;
    // With only one id, a break can only mean pkg_result_sections gave null. id still holds that
    // id for the error message.
    missingId: {
      id = R.id.pkg_result_sections;
      LinearLayout pkgResultSections = ViewBindings.findChildViewById(rootView, id);
      if (pkgResultSections == null) {
        break missingId;
      }

      // The root must be a ScrollView. Otherwise this cast throws ClassCastException after the
      // child was already found.
      return new DialogPkgBatchResultBinding((ScrollView) rootView, pkgResultSections);
    }
    // The id is turned into its resource name so the exception message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
