/*
 * Gives typed access to the six views of the activity_google_login layout and follows the same
 * path as the other bindings. inflate builds the layout and hands its root to bind, which checks
 * each required id in turn. Only when every view is present does the private constructor fill the
 * final fields. Otherwise binding stops at the first missing id and throws with that id's resource
 * name.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.zenlavel.launcher.R;

public final class ActivityGoogleLoginBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton googleLoginBack;

  @NonNull
  public final ProgressBar googleLoginProgress;

  @NonNull
  public final TextView googleLoginStatus;

  @NonNull
  public final WebView googleLoginWeb;

  @NonNull
  public final LinearLayout googleLoginWorking;

  @NonNull
  public final ProgressBar googleLoginWorkingProgress;

  /**
   * Private so that instances come only from bind, after all six views were null-checked.
   */
  private ActivityGoogleLoginBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton googleLoginBack, @NonNull ProgressBar googleLoginProgress,
      @NonNull TextView googleLoginStatus, @NonNull WebView googleLoginWeb,
      @NonNull LinearLayout googleLoginWorking,
      @NonNull ProgressBar googleLoginWorkingProgress) {
    this.rootView = rootView;
    this.googleLoginBack = googleLoginBack;
    this.googleLoginProgress = googleLoginProgress;
    this.googleLoginStatus = googleLoginStatus;
    this.googleLoginWeb = googleLoginWeb;
    this.googleLoginWorking = googleLoginWorking;
    this.googleLoginWorkingProgress = googleLoginWorkingProgress;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGoogleLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGoogleLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so the returned view is the layout root; parent, if given, still
    // supplies layout params.
    View root = inflater.inflate(R.layout.activity_google_login, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGoogleLoginBinding bind(@NonNull View rootView) {
    // Holds the id currently being resolved, so after a break it names the first missing view.
    // Example: if the first three were found, it is left at google_login_web.
    int id;
    missingId: {
      id = R.id.google_login_back;
      MaterialButton googleLoginBack = ViewBindings.findChildViewById(rootView, id);
      if (googleLoginBack == null) {
        break missingId;
      }

      id = R.id.google_login_progress;
      ProgressBar googleLoginProgress = ViewBindings.findChildViewById(rootView, id);
      if (googleLoginProgress == null) {
        break missingId;
      }

      id = R.id.google_login_status;
      TextView googleLoginStatus = ViewBindings.findChildViewById(rootView, id);
      if (googleLoginStatus == null) {
        break missingId;
      }

      id = R.id.google_login_web;
      WebView googleLoginWeb = ViewBindings.findChildViewById(rootView, id);
      if (googleLoginWeb == null) {
        break missingId;
      }

      id = R.id.google_login_working;
      LinearLayout googleLoginWorking = ViewBindings.findChildViewById(rootView, id);
      if (googleLoginWorking == null) {
        break missingId;
      }

      id = R.id.google_login_working_progress;
      ProgressBar googleLoginWorkingProgress = ViewBindings.findChildViewById(rootView, id);
      if (googleLoginWorkingProgress == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so any other root type fails here with
      // ClassCastException even though every child was found.
      return new ActivityGoogleLoginBinding((LinearLayout) rootView, googleLoginBack,
          googleLoginProgress, googleLoginStatus, googleLoginWeb, googleLoginWorking,
          googleLoginWorkingProgress);
    }
    // Converts the recorded id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
