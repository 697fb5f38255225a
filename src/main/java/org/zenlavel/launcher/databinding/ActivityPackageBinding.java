/*
 * Holds typed references to the views behind 34 ids in the activity_package layout, plus its
 * FrameLayout root, so callers reach them as fields instead of fetching them by id. Control runs
 * from inflate to bind to the private constructor. inflate builds the tree from
 * R.layout.activity_package. bind checks every id in a fixed order and builds the instance only
 * when all 34 are present, and getRoot hands back the root. Because the constructor is reached
 * only from bind after every null check, no field of a returned binding is null. A missing id ends
 * bind with a NullPointerException naming that id.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.ui.packages.PackageActivity.ReadmeView;

public final class ActivityPackageBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot. It is the same object bind received, cast to
   * FrameLayout, and is separate from the 34 views below.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every public field is final and set once by the constructor, so a binding's references never
   * change. If a view is later swapped out of the tree, the field still points at the old one.
   */
  @NonNull
  public final TextView pkgPkgAvailability;

  @NonNull
  public final ImageView pkgPkgAvatar;

  @NonNull
  public final MaterialButton pkgPkgBtnBack;

  @NonNull
  public final MaterialButton pkgPkgBtnInstall;

  @NonNull
  public final MaterialButton pkgPkgBtnProject;

  @NonNull
  public final MaterialButton pkgPkgBtnRetry;

  @NonNull
  public final MaterialButton pkgPkgBtnShare;

  @NonNull
  public final TextView pkgPkgByline;

  @NonNull
  public final LinearLayout pkgPkgContent;

  @NonNull
  public final TextView pkgPkgDescriptionText;

  /**
   * This FrameLayout is a different object from rootView, even though both have the same type.
   */
  @NonNull
  public final FrameLayout pkgPkgDetails;

  @NonNull
  public final LinearLayout pkgPkgError;

  @NonNull
  public final TextView pkgPkgErrorText;

  /**
   * A plain RadioGroup, while pkgPkgTagGroup is a Material ChipGroup. The casts in bind need the
   * layout to use exactly these classes for those ids.
   */
  @NonNull
  public final RadioGroup pkgPkgGameChips;

  @NonNull
  public final HorizontalScrollView pkgPkgGameScroll;

  @NonNull
  public final LinearLayout pkgPkgHeader;

  @NonNull
  public final TextView pkgPkgIdentifier;

  @NonNull
  public final TextView pkgPkgLicense;

  @NonNull
  public final ProgressBar pkgPkgLoading;

  @NonNull
  public final TextView pkgPkgMetaLine;

  @NonNull
  public final TextView pkgPkgMoreByOwner;

  @NonNull
  public final TextView pkgPkgNoInstances;

  /**
   * Typed as the nested PackageActivity.ReadmeView, so this class depends on that class. The cast
   * in bind needs the view under pkg_pkg_readme to be of that type.
   */
  @NonNull
  public final ReadmeView pkgPkgReadme;

  @NonNull
  public final TextView pkgPkgReadmeEmpty;

  @NonNull
  public final ProgressBar pkgPkgReadmeLoading;

  @NonNull
  public final TextView pkgPkgTabDetails;

  @NonNull
  public final TextView pkgPkgTabVersions;

  @NonNull
  public final ChipGroup pkgPkgTagGroup;

  @NonNull
  public final TextView pkgPkgTitle;

  @NonNull
  public final LinearLayout pkgPkgVariantRow;

  @NonNull
  public final Spinner pkgPkgVariantSpinner;

  /**
   * Nothing in this class sets an adapter or layout manager on this RecyclerView.
   */
  @NonNull
  public final RecyclerView pkgPkgVersionList;

  @NonNull
  public final LinearLayout pkgPkgVersions;

  @NonNull
  public final TextView pkgPkgVersionsEmpty;

  /**
   * Private, so bind is the only way to build one. The argument order must match the call at the
   * end of bind's block. Fourteen of the arguments are TextViews, so swapping two of them would
   * still compile but would store each view in the other's field.
   */
  private ActivityPackageBinding(@NonNull FrameLayout rootView,
      @NonNull TextView pkgPkgAvailability, @NonNull ImageView pkgPkgAvatar,
      @NonNull MaterialButton pkgPkgBtnBack, @NonNull MaterialButton pkgPkgBtnInstall,
      @NonNull MaterialButton pkgPkgBtnProject, @NonNull MaterialButton pkgPkgBtnRetry,
      @NonNull MaterialButton pkgPkgBtnShare, @NonNull TextView pkgPkgByline,
      @NonNull LinearLayout pkgPkgContent, @NonNull TextView pkgPkgDescriptionText,
      @NonNull FrameLayout pkgPkgDetails, @NonNull LinearLayout pkgPkgError,
      @NonNull TextView pkgPkgErrorText, @NonNull RadioGroup pkgPkgGameChips,
      @NonNull HorizontalScrollView pkgPkgGameScroll, @NonNull LinearLayout pkgPkgHeader,
      @NonNull TextView pkgPkgIdentifier, @NonNull TextView pkgPkgLicense,
      @NonNull ProgressBar pkgPkgLoading, @NonNull TextView pkgPkgMetaLine,
      @NonNull TextView pkgPkgMoreByOwner, @NonNull TextView pkgPkgNoInstances,
      @NonNull ReadmeView pkgPkgReadme, @NonNull TextView pkgPkgReadmeEmpty,
      @NonNull ProgressBar pkgPkgReadmeLoading, @NonNull TextView pkgPkgTabDetails,
      @NonNull TextView pkgPkgTabVersions, @NonNull ChipGroup pkgPkgTagGroup,
      @NonNull TextView pkgPkgTitle, @NonNull LinearLayout pkgPkgVariantRow,
      @NonNull Spinner pkgPkgVariantSpinner, @NonNull RecyclerView pkgPkgVersionList,
      @NonNull LinearLayout pkgPkgVersions, @NonNull TextView pkgPkgVersionsEmpty) {
    this.rootView = rootView;
    this.pkgPkgAvailability = pkgPkgAvailability;
    this.pkgPkgAvatar = pkgPkgAvatar;
    this.pkgPkgBtnBack = pkgPkgBtnBack;
    this.pkgPkgBtnInstall = pkgPkgBtnInstall;
    this.pkgPkgBtnProject = pkgPkgBtnProject;
    this.pkgPkgBtnRetry = pkgPkgBtnRetry;
    this.pkgPkgBtnShare = pkgPkgBtnShare;
    this.pkgPkgByline = pkgPkgByline;
    this.pkgPkgContent = pkgPkgContent;
    this.pkgPkgDescriptionText = pkgPkgDescriptionText;
    this.pkgPkgDetails = pkgPkgDetails;
    this.pkgPkgError = pkgPkgError;
    this.pkgPkgErrorText = pkgPkgErrorText;
    this.pkgPkgGameChips = pkgPkgGameChips;
    this.pkgPkgGameScroll = pkgPkgGameScroll;
    this.pkgPkgHeader = pkgPkgHeader;
    this.pkgPkgIdentifier = pkgPkgIdentifier;
    this.pkgPkgLicense = pkgPkgLicense;
    this.pkgPkgLoading = pkgPkgLoading;
    this.pkgPkgMetaLine = pkgPkgMetaLine;
    this.pkgPkgMoreByOwner = pkgPkgMoreByOwner;
    this.pkgPkgNoInstances = pkgPkgNoInstances;
    this.pkgPkgReadme = pkgPkgReadme;
    this.pkgPkgReadmeEmpty = pkgPkgReadmeEmpty;
    this.pkgPkgReadmeLoading = pkgPkgReadmeLoading;
    this.pkgPkgTabDetails = pkgPkgTabDetails;
    this.pkgPkgTabVersions = pkgPkgTabVersions;
    this.pkgPkgTagGroup = pkgPkgTagGroup;
    this.pkgPkgTitle = pkgPkgTitle;
    this.pkgPkgVariantRow = pkgPkgVariantRow;
    this.pkgPkgVariantSpinner = pkgPkgVariantSpinner;
    this.pkgPkgVersionList = pkgPkgVersionList;
    this.pkgPkgVersions = pkgPkgVersions;
    this.pkgPkgVersionsEmpty = pkgPkgVersionsEmpty;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout, so callers get the layout root without a
   * cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching. With a null parent, LayoutInflater builds no
   * LayoutParams from the root's layout_ attributes, so they take effect only once the root is
   * added to a container.
   */
  @NonNull
  public static ActivityPackageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPackageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is the layout root itself rather
    // than the parent. A given parent only supplies the LayoutParams for the root.
    View root = inflater.inflate(R.layout.activity_package, parent, false);
    // Attaching is done by hand afterward and needs a non-null parent. Passing true with a null
    // parent throws NullPointerException at addView, before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind is given the inflated root, not the parent, so the id checks stay within this layout
    // even after it is attached.
    return bind(root);
  }

  /**
   * Accepts any already inflated tree, as long as all 34 ids give non-null results of the expected
   * classes and the root is a FrameLayout.
   */
  @NonNull
  public static ActivityPackageBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block with its id kept for the error below.
    int id;
    // Each step stores its id before the lookup, so a break leaves id at the failing one. For
    // example, if the first seven succeed and pkg_pkg_byline gives null, id is R.id.pkg_pkg_byline
    // when control reaches the error below. Checks run in field order, so only the first missing
    // id is reported even when several are absent.
    missingId: {
      id = R.id.pkg_pkg_availability;
      // The cast comes before the null check. A non-null result of the wrong class fails here with
      // ClassCastException instead of the missing-view error, while a null result passes the cast.
      TextView pkgPkgAvailability = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgAvailability == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_avatar;
      ImageView pkgPkgAvatar = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgAvatar == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_btn_back;
      MaterialButton pkgPkgBtnBack = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgBtnBack == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_btn_install;
      MaterialButton pkgPkgBtnInstall = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgBtnInstall == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_btn_project;
      MaterialButton pkgPkgBtnProject = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgBtnProject == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_btn_retry;
      MaterialButton pkgPkgBtnRetry = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgBtnRetry == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_btn_share;
      MaterialButton pkgPkgBtnShare = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgBtnShare == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_byline;
      TextView pkgPkgByline = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgByline == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_content;
      LinearLayout pkgPkgContent = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgContent == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_description_text;
      TextView pkgPkgDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgDescriptionText == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_details;
      FrameLayout pkgPkgDetails = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgDetails == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_error;
      LinearLayout pkgPkgError = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgError == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_error_text;
      TextView pkgPkgErrorText = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgErrorText == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_game_chips;
      RadioGroup pkgPkgGameChips = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgGameChips == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_game_scroll;
      HorizontalScrollView pkgPkgGameScroll = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgGameScroll == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_header;
      LinearLayout pkgPkgHeader = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgHeader == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_identifier;
      TextView pkgPkgIdentifier = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgIdentifier == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_license;
      TextView pkgPkgLicense = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgLicense == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_loading;
      ProgressBar pkgPkgLoading = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgLoading == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_meta_line;
      TextView pkgPkgMetaLine = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgMetaLine == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_more_by_owner;
      TextView pkgPkgMoreByOwner = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgMoreByOwner == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_no_instances;
      TextView pkgPkgNoInstances = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgNoInstances == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_readme;
      // Casting to PackageActivity.ReadmeView ties this step to that class. Any other view type
      // under pkg_pkg_readme throws ClassCastException.
      ReadmeView pkgPkgReadme = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgReadme == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_readme_empty;
      TextView pkgPkgReadmeEmpty = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgReadmeEmpty == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_readme_loading;
      ProgressBar pkgPkgReadmeLoading = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgReadmeLoading == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_tab_details;
      TextView pkgPkgTabDetails = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgTabDetails == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_tab_versions;
      TextView pkgPkgTabVersions = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgTabVersions == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_tag_group;
      ChipGroup pkgPkgTagGroup = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgTagGroup == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_title;
      TextView pkgPkgTitle = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgTitle == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_variant_row;
      LinearLayout pkgPkgVariantRow = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgVariantRow == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_variant_spinner;
      Spinner pkgPkgVariantSpinner = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgVariantSpinner == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_version_list;
      RecyclerView pkgPkgVersionList = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgVersionList == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_versions;
      LinearLayout pkgPkgVersions = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgVersions == null) {
        break missingId;
      }

      id = R.id.pkg_pkg_versions_empty;
      TextView pkgPkgVersionsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (pkgPkgVersionsEmpty == null) {
        break missingId;
      }

      // Reached only after all 34 checks pass. The root cast is done last, so a root that is not a
      // FrameLayout fails with ClassCastException only after every view was found.
      return new ActivityPackageBinding((FrameLayout) rootView, pkgPkgAvailability, pkgPkgAvatar,
          pkgPkgBtnBack, pkgPkgBtnInstall, pkgPkgBtnProject, pkgPkgBtnRetry, pkgPkgBtnShare,
          pkgPkgByline, pkgPkgContent, pkgPkgDescriptionText, pkgPkgDetails, pkgPkgError,
          pkgPkgErrorText, pkgPkgGameChips, pkgPkgGameScroll, pkgPkgHeader, pkgPkgIdentifier,
          pkgPkgLicense, pkgPkgLoading, pkgPkgMetaLine, pkgPkgMoreByOwner, pkgPkgNoInstances,
          pkgPkgReadme, pkgPkgReadmeEmpty, pkgPkgReadmeLoading, pkgPkgTabDetails, pkgPkgTabVersions,
          pkgPkgTagGroup, pkgPkgTitle, pkgPkgVariantRow, pkgPkgVariantSpinner, pkgPkgVersionList,
          pkgPkgVersions, pkgPkgVersionsEmpty);
    }
    // getResourceName turns the kept int id into its full name in package:type/entry form, so the
    // message shows the id's name rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException whichever id is absent, so callers see one exception type for
    // any missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
