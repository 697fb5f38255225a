/*
 * Binds the catalog_pkg_header_lead layout. inflate builds it, and bind checks pkg_header_target
 * and then pkg_header_title, building the instance only when both are present. getRoot returns the
 * LinearLayout root. In any binding that bind returns, both public TextViews are final and
 * non-null.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.zenlavel.launcher.R;

public final class CatalogPkgHeaderLeadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pkgHeaderTarget;

  @NonNull
  public final TextView pkgHeaderTitle;

  /**
   * Both views are TextViews, so swapping the two arguments would compile and store each view in
   * the other's field.
   */
  private CatalogPkgHeaderLeadBinding(@NonNull LinearLayout rootView,
      @NonNull TextView pkgHeaderTarget, @NonNull TextView pkgHeaderTitle) {
    this.rootView = rootView;
    this.pkgHeaderTarget = pkgHeaderTarget;
    this.pkgHeaderTitle = pkgHeaderTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CatalogPkgHeaderLeadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CatalogPkgHeaderLeadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.catalog_pkg_header_lead, parent, false);
    // True with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CatalogPkgHeaderLeadBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block with its id kept for the error below.
    int id;
    // id is set before each lookup. If pkg_header_target is present but pkg_header_title gives
    // null, the error names pkg_header_title. If both are absent, only pkg_header_target is
    // reported, since the first break skips the second check.
    missingId: {
      id = R.id.pkg_header_target;
      TextView pkgHeaderTarget = ViewBindings.findChildViewById(rootView, id);
      if (pkgHeaderTarget == null) {
        break missingId;
      }

      id = R.id.pkg_header_title;
      TextView pkgHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (pkgHeaderTitle == null) {
        break missingId;
      }

      // The root cast comes after both checks, so a non-LinearLayout root throws
      // ClassCastException only when both views were found.
      return new CatalogPkgHeaderLeadBinding((LinearLayout) rootView, pkgHeaderTarget,
          pkgHeaderTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
