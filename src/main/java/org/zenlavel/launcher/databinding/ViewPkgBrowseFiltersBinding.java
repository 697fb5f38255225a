/*
 * Binds the package-browse filter bar: a LinearLayout of filter controls holding a mapping hint
 * and three TextViews for game, ll and sort choices. inflate creates the layout detached,
 * optionally adds it to a parent, and calls bind. bind checks the four child ids in order and
 * throws naming the first one absent.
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

public final class ViewPkgBrowseFiltersBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout pkgFilterControls;

  @NonNull
  public final TextView pkgMappingHint;

  @NonNull
  public final TextView pkgSpinnerGame;

  @NonNull
  public final TextView pkgSpinnerLl;

  @NonNull
  public final TextView pkgSpinnerSort;

  private ViewPkgBrowseFiltersBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout pkgFilterControls, @NonNull TextView pkgMappingHint,
      @NonNull TextView pkgSpinnerGame, @NonNull TextView pkgSpinnerLl,
      @NonNull TextView pkgSpinnerSort) {
    this.rootView = rootView;
    this.pkgFilterControls = pkgFilterControls;
    this.pkgMappingHint = pkgMappingHint;
    this.pkgSpinnerGame = pkgSpinnerGame;
    this.pkgSpinnerLl = pkgSpinnerLl;
    this.pkgSpinnerSort = pkgSpinnerSort;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPkgBrowseFiltersBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the filter bar with no parent, so it is neither attached nor given container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPkgBrowseFiltersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so a given parent only shapes layout params; attachment happens
    // solely through the addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_pkg_browse_filters, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPkgBrowseFiltersBinding bind(@NonNull View rootView) {
    // Keeps the id being resolved so the error path can name the first missing view.
    int id;
    missingId: {
      // pkgFilterControls is the root cast to LinearLayout, so it is never looked up or reported
      // missing; it and getRoot() return the same object.
      LinearLayout pkgFilterControls = (LinearLayout) rootView;

      id = R.id.pkg_mapping_hint;
      TextView pkgMappingHint = ViewBindings.findChildViewById(rootView, id);
      if (pkgMappingHint == null) {
        break missingId;
      }

      id = R.id.pkg_spinner_game;
      TextView pkgSpinnerGame = ViewBindings.findChildViewById(rootView, id);
      if (pkgSpinnerGame == null) {
        break missingId;
      }

      id = R.id.pkg_spinner_ll;
      TextView pkgSpinnerLl = ViewBindings.findChildViewById(rootView, id);
      if (pkgSpinnerLl == null) {
        break missingId;
      }

      id = R.id.pkg_spinner_sort;
      TextView pkgSpinnerSort = ViewBindings.findChildViewById(rootView, id);
      if (pkgSpinnerSort == null) {
        break missingId;
      }

      return new ViewPkgBrowseFiltersBinding((LinearLayout) rootView, pkgFilterControls,
          pkgMappingHint, pkgSpinnerGame, pkgSpinnerLl, pkgSpinnerSort);
    }
    // Reached only through a break. For example, if pkg_spinner_ll is absent, the hint and game
    // lookups succeed and the message names pkg_spinner_ll.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
