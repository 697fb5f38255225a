/*
 * Wraps the activity_packages_stacked layout, a single FrameLayout root that also serves as
 * pkgFragmentContainer, so both fields refer to one object. inflate builds the tree from
 * R.layout.activity_packages_stacked and passes it to bind. bind checks only for null and casts
 * the root. A root of any other class throws ClassCastException at the cast.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.zenlavel.launcher.R;

public final class ActivityPackagesStackedBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout pkgFragmentContainer;

  private ActivityPackagesStackedBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout pkgFragmentContainer) {
    this.rootView = rootView;
    this.pkgFragmentContainer = pkgFragmentContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPackagesStackedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPackagesStackedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_packages_stacked, parent, false);
    // A true attachToParent with a null parent throws NullPointerException here, before bind is
    // reached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPackagesStackedBinding bind(@NonNull View rootView) {
    // Needed because a null root would otherwise pass both casts silently and leave both fields
    // null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    FrameLayout pkgFragmentContainer = (FrameLayout) rootView;

    return new ActivityPackagesStackedBinding((FrameLayout) rootView, pkgFragmentContainer);
  }
}
