/*
 * Binds the shell navbar layout, whose LinearLayout root holds the app name, logo, back button,
 * tab labels, theme toggle, two dividers and a content FrameLayout. inflate creates the layout as
 * its own view, optionally adds it to a parent, and passes it to bind. bind resolves each id in a
 * fixed order and throws, naming the first one missing. Callers then use the final fields instead
 * of repeating lookups. The root is reachable both through getRoot() and through shellRoot, which
 * refer to the same object.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.ui.widget.CenteredNavbarLayout;

public final class ShellNavbarBinding {
  /**
   * Same object as shellRoot, because bind casts the supplied view to LinearLayout; the layout's
   * root must therefore be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView navAppName;

  @NonNull
  public final ImageView navBackButton;

  @NonNull
  public final CenteredNavbarLayout navBarRoot;

  @NonNull
  public final View navDivider;

  @NonNull
  public final ImageView navLogo;

  @NonNull
  public final LinearLayout navNavbarItems;

  @NonNull
  public final TextView navTabAbout;

  @NonNull
  public final TextView navTabDownload;

  @NonNull
  public final TextView navTabInstances;

  @NonNull
  public final TextView navTabLaunch;

  @NonNull
  public final TextView navTabSettings;

  @NonNull
  public final ImageView navThemeToggle;

  @NonNull
  public final View navUtilityDivider;

  @NonNull
  public final FrameLayout shellContent;

  @NonNull
  public final LinearLayout shellRoot;

  private ShellNavbarBinding(@NonNull LinearLayout rootView, @NonNull TextView navAppName,
      @NonNull ImageView navBackButton, @NonNull CenteredNavbarLayout navBarRoot,
      @NonNull View navDivider, @NonNull ImageView navLogo,
      @NonNull LinearLayout navNavbarItems, @NonNull TextView navTabAbout,
      @NonNull TextView navTabDownload, @NonNull TextView navTabInstances,
      @NonNull TextView navTabLaunch, @NonNull TextView navTabSettings,
      @NonNull ImageView navThemeToggle, @NonNull View navUtilityDivider,
      @NonNull FrameLayout shellContent, @NonNull LinearLayout shellRoot) {
    this.rootView = rootView;
    this.navAppName = navAppName;
    this.navBackButton = navBackButton;
    this.navBarRoot = navBarRoot;
    this.navDivider = navDivider;
    this.navLogo = navLogo;
    this.navNavbarItems = navNavbarItems;
    this.navTabAbout = navTabAbout;
    this.navTabDownload = navTabDownload;
    this.navTabInstances = navTabInstances;
    this.navTabLaunch = navTabLaunch;
    this.navTabSettings = navTabSettings;
    this.navThemeToggle = navThemeToggle;
    this.navUtilityDivider = navUtilityDivider;
    this.shellContent = shellContent;
    this.shellRoot = shellRoot;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShellNavbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached navbar: with no parent, the root gets no layout params from a container,
    // and nothing is attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShellNavbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here lets a given parent supply layout params for the root without adding it.
    // The addView below does the attaching, which means a non-null parent is required whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.shell_navbar, parent, false);
    if (attachToParent) {
      // Adds the root as the parent's last child only after inflation, so the root is sized with
      // parent's layout params before it joins the hierarchy.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShellNavbarBinding bind(@NonNull View rootView) {
    // Holds the id under lookup, so the message after the labelled block names the first view that
    // could not be found.
    int id;
    missingId: {
      id = R.id.nav_app_name;
      TextView navAppName = ViewBindings.findChildViewById(rootView, id);
      if (navAppName == null) {
        break missingId;
      }

      id = R.id.nav_back_button;
      ImageView navBackButton = ViewBindings.findChildViewById(rootView, id);
      if (navBackButton == null) {
        break missingId;
      }

      id = R.id.nav_bar_root;
      CenteredNavbarLayout navBarRoot = ViewBindings.findChildViewById(rootView, id);
      if (navBarRoot == null) {
        break missingId;
      }

      id = R.id.nav_divider;
      View navDivider = ViewBindings.findChildViewById(rootView, id);
      if (navDivider == null) {
        break missingId;
      }

      id = R.id.nav_logo;
      ImageView navLogo = ViewBindings.findChildViewById(rootView, id);
      if (navLogo == null) {
        break missingId;
      }

      id = R.id.nav_navbar_items;
      LinearLayout navNavbarItems = ViewBindings.findChildViewById(rootView, id);
      if (navNavbarItems == null) {
        break missingId;
      }

      id = R.id.nav_tab_about;
      TextView navTabAbout = ViewBindings.findChildViewById(rootView, id);
      if (navTabAbout == null) {
        break missingId;
      }

      id = R.id.nav_tab_download;
      TextView navTabDownload = ViewBindings.findChildViewById(rootView, id);
      if (navTabDownload == null) {
        break missingId;
      }

      id = R.id.nav_tab_instances;
      TextView navTabInstances = ViewBindings.findChildViewById(rootView, id);
      if (navTabInstances == null) {
        break missingId;
      }

      id = R.id.nav_tab_launch;
      TextView navTabLaunch = ViewBindings.findChildViewById(rootView, id);
      if (navTabLaunch == null) {
        break missingId;
      }

      id = R.id.nav_tab_settings;
      TextView navTabSettings = ViewBindings.findChildViewById(rootView, id);
      if (navTabSettings == null) {
        break missingId;
      }

      id = R.id.nav_theme_toggle;
      ImageView navThemeToggle = ViewBindings.findChildViewById(rootView, id);
      if (navThemeToggle == null) {
        break missingId;
      }

      id = R.id.nav_utility_divider;
      View navUtilityDivider = ViewBindings.findChildViewById(rootView, id);
      if (navUtilityDivider == null) {
        break missingId;
      }

      id = R.id.shell_content;
      FrameLayout shellContent = ViewBindings.findChildViewById(rootView, id);
      if (shellContent == null) {
        break missingId;
      }

      // No lookup is done: shellRoot is the root view itself and can never be reported missing. A
      // root that is not a LinearLayout fails with ClassCastException rather than the missing-view
      // message.
      LinearLayout shellRoot = (LinearLayout) rootView;

      return new ShellNavbarBinding((LinearLayout) rootView, navAppName, navBackButton, navBarRoot,
          navDivider, navLogo, navNavbarItems, navTabAbout, navTabDownload, navTabInstances,
          navTabLaunch, navTabSettings, navThemeToggle, navUtilityDivider, shellContent, shellRoot);
    }
    // Reached only through a break. For instance, with nav_divider absent, the first three lookups
    // succeed and the message names nav_divider, even if later ids are also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
