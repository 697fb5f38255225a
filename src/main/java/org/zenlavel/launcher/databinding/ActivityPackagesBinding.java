/*
 * Wraps the activity_packages layout, whose FrameLayout root is itself the only view exposed. bind
 * casts the root and stores it both as rootView and as pkgFragmentContainer, so the two fields
 * always hold the same object. inflate builds the tree from R.layout.activity_packages and hands
 * it to bind. No child ids are checked, so bind fails only on a null root or a root that is not a
 * FrameLayout.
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

public final class ActivityPackagesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout pkgFragmentContainer;

  private ActivityPackagesBinding(@NonNull FrameLayout rootView,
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
  public static ActivityPackagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPackagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_packages, parent, false);
    // Attaching by hand needs a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPackagesBinding bind(@NonNull View rootView) {
    // Casting null does not throw. Without this check, a null root would pass both casts and yield
    // a binding whose fields are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The container is the root itself, not a child found by id. A change to the layout that moves
    // the container below the root would not be picked up here.
    FrameLayout pkgFragmentContainer = (FrameLayout) rootView;

    return new ActivityPackagesBinding((FrameLayout) rootView, pkgFragmentContainer);
  }
}
