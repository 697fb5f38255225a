/*
 * Holds typed references to the views of the activity_game_download layout so calling code reaches
 * them through fields instead of repeated lookups. Either inflate builds the layout and passes its
 * root to bind, or bind is called directly on a root that is already inflated. bind resolves each
 * required id in a fixed order, and the constructor runs only once all nineteen child views are
 * non-null. The first missing one aborts the whole binding with an exception naming that id. All
 * fields are final, so one instance describes one inflated view tree for its whole life.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.ui.widget.SegmentedControl;

public final class ActivityGameDownloadBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton gameDownloadAccount;

  @NonNull
  public final LinearLayout gameDownloadBetaRow;

  @NonNull
  public final SwitchMaterial gameDownloadBetaSwitch;

  @NonNull
  public final MaterialButton gameDownloadByCode;

  @NonNull
  public final TextView gameDownloadCount;

  @NonNull
  public final ScrollView gameDownloadEmpty;

  @NonNull
  public final MaterialButton gameDownloadEmptyAction;

  @NonNull
  public final TextView gameDownloadEmptyText;

  @NonNull
  public final TextView gameDownloadEmptyTitle;

  @NonNull
  public final MaterialButton gameDownloadFilters;

  @NonNull
  public final MaterialButton gameDownloadImportApk;

  @NonNull
  public final ProgressBar gameDownloadProgress;

  @NonNull
  public final RecyclerView gameDownloadRecycler;

  @NonNull
  public final MaterialButton gameDownloadRefresh;

  @NonNull
  public final EditText gameDownloadSearch;

  @NonNull
  public final SegmentedControl gameDownloadSources;

  @NonNull
  public final TextView gameDownloadStatus;

  @NonNull
  public final TextView gameDownloadSubtitle;

  @NonNull
  public final MaterialButton gameDownloadVersionSource;

  /**
   * Private so that only bind can create instances, which guarantees every field was checked for
   * null before it was assigned.
   */
  private ActivityGameDownloadBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton gameDownloadAccount, @NonNull LinearLayout gameDownloadBetaRow,
      @NonNull SwitchMaterial gameDownloadBetaSwitch, @NonNull MaterialButton gameDownloadByCode,
      @NonNull TextView gameDownloadCount, @NonNull ScrollView gameDownloadEmpty,
      @NonNull MaterialButton gameDownloadEmptyAction, @NonNull TextView gameDownloadEmptyText,
      @NonNull TextView gameDownloadEmptyTitle, @NonNull MaterialButton gameDownloadFilters,
      @NonNull MaterialButton gameDownloadImportApk, @NonNull ProgressBar gameDownloadProgress,
      @NonNull RecyclerView gameDownloadRecycler, @NonNull MaterialButton gameDownloadRefresh,
      @NonNull EditText gameDownloadSearch, @NonNull SegmentedControl gameDownloadSources,
      @NonNull TextView gameDownloadStatus, @NonNull TextView gameDownloadSubtitle,
      @NonNull MaterialButton gameDownloadVersionSource) {
    this.rootView = rootView;
    this.gameDownloadAccount = gameDownloadAccount;
    this.gameDownloadBetaRow = gameDownloadBetaRow;
    this.gameDownloadBetaSwitch = gameDownloadBetaSwitch;
    this.gameDownloadByCode = gameDownloadByCode;
    this.gameDownloadCount = gameDownloadCount;
    this.gameDownloadEmpty = gameDownloadEmpty;
    this.gameDownloadEmptyAction = gameDownloadEmptyAction;
    this.gameDownloadEmptyText = gameDownloadEmptyText;
    this.gameDownloadEmptyTitle = gameDownloadEmptyTitle;
    this.gameDownloadFilters = gameDownloadFilters;
    this.gameDownloadImportApk = gameDownloadImportApk;
    this.gameDownloadProgress = gameDownloadProgress;
    this.gameDownloadRecycler = gameDownloadRecycler;
    this.gameDownloadRefresh = gameDownloadRefresh;
    this.gameDownloadSearch = gameDownloadSearch;
    this.gameDownloadSources = gameDownloadSources;
    this.gameDownloadStatus = gameDownloadStatus;
    this.gameDownloadSubtitle = gameDownloadSubtitle;
    this.gameDownloadVersionSource = gameDownloadVersionSource;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGameDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGameDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, even when attachToParent is true. The inflater
    // then uses parent only for layout params and returns the layout root itself rather than the
    // parent, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_game_download, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // The layout root is bound, not parent, so the fields refer to this layout's own views whether
    // or not it was attached.
    return bind(root);
  }

  @NonNull
  public static ActivityGameDownloadBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id whose lookup
    // came back null, which is the id the error message reports.
    int id;
    // Each step stores the id before looking it up, and any null result breaks out of the block,
    // skipping the constructor. Example: if game_download_count is absent, the first four lookups
    // succeed, the fifth returns null and id is left at R.id.game_download_count.
    missingId: {
      id = R.id.game_download_account;
      MaterialButton gameDownloadAccount = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadAccount == null) {
        break missingId;
      }

      id = R.id.game_download_beta_row;
      LinearLayout gameDownloadBetaRow = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadBetaRow == null) {
        break missingId;
      }

      id = R.id.game_download_beta_switch;
      SwitchMaterial gameDownloadBetaSwitch = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadBetaSwitch == null) {
        break missingId;
      }

      id = R.id.game_download_by_code;
      MaterialButton gameDownloadByCode = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadByCode == null) {
        break missingId;
      }

      id = R.id.game_download_count;
      TextView gameDownloadCount = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadCount == null) {
        break missingId;
      }

      id = R.id.game_download_empty;
      ScrollView gameDownloadEmpty = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadEmpty == null) {
        break missingId;
      }

      id = R.id.game_download_empty_action;
      MaterialButton gameDownloadEmptyAction = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadEmptyAction == null) {
        break missingId;
      }

      id = R.id.game_download_empty_text;
      TextView gameDownloadEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadEmptyText == null) {
        break missingId;
      }

      id = R.id.game_download_empty_title;
      TextView gameDownloadEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadEmptyTitle == null) {
        break missingId;
      }

      id = R.id.game_download_filters;
      MaterialButton gameDownloadFilters = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadFilters == null) {
        break missingId;
      }

      id = R.id.game_download_import_apk;
      MaterialButton gameDownloadImportApk = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadImportApk == null) {
        break missingId;
      }

      id = R.id.game_download_progress;
      ProgressBar gameDownloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadProgress == null) {
        break missingId;
      }

      id = R.id.game_download_recycler;
      RecyclerView gameDownloadRecycler = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadRecycler == null) {
        break missingId;
      }

      id = R.id.game_download_refresh;
      MaterialButton gameDownloadRefresh = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadRefresh == null) {
        break missingId;
      }

      id = R.id.game_download_search;
      EditText gameDownloadSearch = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadSearch == null) {
        break missingId;
      }

      id = R.id.game_download_sources;
      SegmentedControl gameDownloadSources = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadSources == null) {
        break missingId;
      }

      id = R.id.game_download_status;
      TextView gameDownloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadStatus == null) {
        break missingId;
      }

      id = R.id.game_download_subtitle;
      TextView gameDownloadSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadSubtitle == null) {
        break missingId;
      }

      id = R.id.game_download_version_source;
      MaterialButton gameDownloadVersionSource = ViewBindings.findChildViewById(rootView, id);
      if (gameDownloadVersionSource == null) {
        break missingId;
      }

      // Reached only when all nineteen results were non-null. The argument order must match the
      // constructor's parameter list, because several neighbours share a type and a swap would
      // still compile.
      return new ActivityGameDownloadBinding((LinearLayout) rootView, gameDownloadAccount,
          gameDownloadBetaRow, gameDownloadBetaSwitch, gameDownloadByCode, gameDownloadCount,
          gameDownloadEmpty, gameDownloadEmptyAction, gameDownloadEmptyText, gameDownloadEmptyTitle,
          gameDownloadFilters, gameDownloadImportApk, gameDownloadProgress, gameDownloadRecycler,
          gameDownloadRefresh, gameDownloadSearch, gameDownloadSources, gameDownloadStatus,
          gameDownloadSubtitle, gameDownloadVersionSource);
    }
    // Turns the numeric id into its qualified resource name so the message says which view is
    // missing rather than printing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
