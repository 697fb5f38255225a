/*
 * Binds the dialog_pkg_dev_guide layout, which exposes no views besides its ScrollView root, kept
 * only for getRoot. inflate builds the tree from R.layout.dialog_pkg_dev_guide and passes it to
 * bind, which checks for null and casts.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.zenlavel.launcher.R;

public final class DialogPkgDevGuideBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  private DialogPkgDevGuideBinding(@NonNull ScrollView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPkgDevGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPkgDevGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_pkg_dev_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPkgDevGuideBinding bind(@NonNull View rootView) {
    // Casting null does not throw. Without this check, a null root would pass the cast and getRoot
    // would return null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any class other than ScrollView throws ClassCastException here.
    return new DialogPkgDevGuideBinding((ScrollView) rootView);
  }
}
