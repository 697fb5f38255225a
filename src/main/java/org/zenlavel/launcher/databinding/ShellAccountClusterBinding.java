/*
 * Gathers the account-cluster views into one object whose fields are all final: the avatar image
 * with its container and progress bar, the news button with its badge and container, and the
 * sign-in button. inflate places the layout's content straight into a caller-supplied parent and
 * then hands that parent to bind. As a result, the binding's root is the parent itself and no
 * separate inflated view exists. bind resolves every required id in a fixed order and throws on
 * the first one that comes back null, so any binding that gets built holds all seven views.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.microsoft.xbox.idp.toolkit.CircleImageView;

import org.zenlavel.launcher.R;

public final class ShellAccountClusterBinding {
  /**
   * Whatever view was passed to bind; when the binding comes from inflate, this is the caller's
   * parent rather than a view created here.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final CircleImageView navAccountAvatar;

  @NonNull
  public final FrameLayout navAccountAvatarContainer;

  @NonNull
  public final ProgressBar navAvatarProgress;

  @NonNull
  public final View navNewsBadge;

  @NonNull
  public final ImageView navNewsButton;

  @NonNull
  public final FrameLayout navNewsContainer;

  @NonNull
  public final ImageView navSignInButton;

  private ShellAccountClusterBinding(@NonNull View rootView,
      @NonNull CircleImageView navAccountAvatar,
      @NonNull FrameLayout navAccountAvatarContainer, @NonNull ProgressBar navAvatarProgress,
      @NonNull View navNewsBadge, @NonNull ImageView navNewsButton,
      @NonNull FrameLayout navNewsContainer, @NonNull ImageView navSignInButton) {
    this.rootView = rootView;
    this.navAccountAvatar = navAccountAvatar;
    this.navAccountAvatarContainer = navAccountAvatarContainer;
    this.navAvatarProgress = navAvatarProgress;
    this.navNewsBadge = navNewsBadge;
    this.navNewsButton = navNewsButton;
    this.navNewsContainer = navNewsContainer;
    this.navSignInButton = navSignInButton;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ShellAccountClusterBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The explicit check enforces the @NonNull contract, because everything after this line
    // depends on parent: the layout's children are attached to it and then read back from it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated content to parent, and the return value is
    // ignored because bind searches parent directly.
    inflater.inflate(R.layout.shell_account_cluster, parent);
    return bind(parent);
  }

  @NonNull
  public static ShellAccountClusterBinding bind(@NonNull View rootView) {
    // Tracks the id currently being resolved, so that a break out of the labelled block leaves
    // behind the id of the first view that was not found.
    int id;
    missingId: {
      id = R.id.nav_account_avatar;
      CircleImageView navAccountAvatar = ViewBindings.findChildViewById(rootView, id);
      if (navAccountAvatar == null) {
        break missingId;
      }

      id = R.id.nav_account_avatar_container;
      FrameLayout navAccountAvatarContainer = ViewBindings.findChildViewById(rootView, id);
      if (navAccountAvatarContainer == null) {
        break missingId;
      }

      id = R.id.nav_avatar_progress;
      ProgressBar navAvatarProgress = ViewBindings.findChildViewById(rootView, id);
      if (navAvatarProgress == null) {
        break missingId;
      }

      id = R.id.nav_news_badge;
      View navNewsBadge = ViewBindings.findChildViewById(rootView, id);
      if (navNewsBadge == null) {
        break missingId;
      }

      id = R.id.nav_news_button;
      ImageView navNewsButton = ViewBindings.findChildViewById(rootView, id);
      if (navNewsButton == null) {
        break missingId;
      }

      id = R.id.nav_news_container;
      FrameLayout navNewsContainer = ViewBindings.findChildViewById(rootView, id);
      if (navNewsContainer == null) {
        break missingId;
      }

      id = R.id.nav_sign_in_button;
      ImageView navSignInButton = ViewBindings.findChildViewById(rootView, id);
      if (navSignInButton == null) {
        break missingId;
      }

      return new ShellAccountClusterBinding(rootView, navAccountAvatar, navAccountAvatarContainer,
          navAvatarProgress, navNewsBadge, navNewsButton, navNewsContainer, navSignInButton);
    }
    // Reached only through a break. For example, if nav_avatar_progress is absent, the avatar and
    // container lookups succeed, the third lookup returns null, and the message names
    // nav_avatar_progress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
