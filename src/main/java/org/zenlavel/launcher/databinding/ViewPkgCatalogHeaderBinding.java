/*
 * Binds the package catalog header, which contains filter, guide, refresh and search buttons, the
 * two install buttons, a segmented tab control, a search box, and two toolbars. inflate puts the
 * layout's content directly into a required parent and then binds against that parent, so the
 * parent becomes the binding's root. bind resolves all ten ids in a fixed order and throws on the
 * first one that comes back null. A binding therefore exists only when every header view is
 * present.
 */
package org.zenlavel.launcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.ui.widget.CatalogToolbarLayout;
import org.zenlavel.launcher.ui.widget.SegmentedControl;

public final class ViewPkgCatalogHeaderBinding {
  /**
   * Holds the view given to bind; after inflate this is the caller's parent, which also holds any
   * children that were already there.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialButton pkgBtnFilters;

  @NonNull
  public final MaterialButton pkgBtnGuide;

  @NonNull
  public final MaterialButton pkgBtnRefresh;

  @NonNull
  public final MaterialButton pkgBtnSearch;

  @NonNull
  public final SegmentedControl pkgHeaderTabs;

  @NonNull
  public final MaterialButton pkgInstBtnFile;

  @NonNull
  public final MaterialButton pkgInstBtnId;

  @NonNull
  public final CatalogToolbarLayout pkgPageHeader;

  @NonNull
  public final EditText pkgSearchBox;

  @NonNull
  public final CatalogToolbarLayout pkgSearchToolbar;

  private ViewPkgCatalogHeaderBinding(@NonNull View rootView,
      @NonNull MaterialButton pkgBtnFilters, @NonNull MaterialButton pkgBtnGuide,
      @NonNull MaterialButton pkgBtnRefresh, @NonNull MaterialButton pkgBtnSearch,
      @NonNull SegmentedControl pkgHeaderTabs, @NonNull MaterialButton pkgInstBtnFile,
      @NonNull MaterialButton pkgInstBtnId, @NonNull CatalogToolbarLayout pkgPageHeader,
      @NonNull EditText pkgSearchBox, @NonNull CatalogToolbarLayout pkgSearchToolbar) {
    this.rootView = rootView;
    this.pkgBtnFilters = pkgBtnFilters;
    this.pkgBtnGuide = pkgBtnGuide;
    this.pkgBtnRefresh = pkgBtnRefresh;
    this.pkgBtnSearch = pkgBtnSearch;
    this.pkgHeaderTabs = pkgHeaderTabs;
    this.pkgInstBtnFile = pkgInstBtnFile;
    this.pkgInstBtnId = pkgInstBtnId;
    this.pkgPageHeader = pkgPageHeader;
    this.pkgSearchBox = pkgSearchBox;
    this.pkgSearchToolbar = pkgSearchToolbar;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPkgCatalogHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Required because the content is attached into parent and then found by searching parent; a
    // null parent gives both steps nothing to work with.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the layout to parent; its return value is not needed
    // because bind searches parent itself.
    inflater.inflate(R.layout.view_pkg_catalog_header, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewPkgCatalogHeaderBinding bind(@NonNull View rootView) {
    // Records which id is being resolved, so the message after the labelled block can name the
    // first view that was not found.
    int id;
    missingId: {
      id = R.id.pkg_btn_filters;
      MaterialButton pkgBtnFilters = ViewBindings.findChildViewById(rootView, id);
      if (pkgBtnFilters == null) {
        break missingId;
      }

      id = R.id.pkg_btn_guide;
      MaterialButton pkgBtnGuide = ViewBindings.findChildViewById(rootView, id);
      if (pkgBtnGuide == null) {
        break missingId;
      }

      id = R.id.pkg_btn_refresh;
      MaterialButton pkgBtnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (pkgBtnRefresh == null) {
        break missingId;
      }

      id = R.id.pkg_btn_search;
      MaterialButton pkgBtnSearch = ViewBindings.findChildViewById(rootView, id);
      if (pkgBtnSearch == null) {
        break missingId;
      }

      id = R.id.pkg_header_tabs;
      // The casts assume each id refers to a view of the declared type. If the id is found but on
      // a different view class, a ClassCastException is thrown instead of the missing-view
      // message.
      SegmentedControl pkgHeaderTabs = ViewBindings.findChildViewById(rootView, id);
      if (pkgHeaderTabs == null) {
        break missingId;
      }

      id = R.id.pkg_inst_btn_file;
      MaterialButton pkgInstBtnFile = ViewBindings.findChildViewById(rootView, id);
      if (pkgInstBtnFile == null) {
        break missingId;
      }

      id = R.id.pkg_inst_btn_id;
      MaterialButton pkgInstBtnId = ViewBindings.findChildViewById(rootView, id);
      if (pkgInstBtnId == null) {
        break missingId;
      }

      id = R.id.pkg_page_header;
      CatalogToolbarLayout pkgPageHeader = ViewBindings.findChildViewById(rootView, id);
      if (pkgPageHeader == null) {
        break missingId;
      }

      id = R.id.pkg_search_box;
      EditText pkgSearchBox = ViewBindings.findChildViewById(rootView, id);
      if (pkgSearchBox == null) {
        break missingId;
      }

      id = R.id.pkg_search_toolbar;
      CatalogToolbarLayout pkgSearchToolbar = ViewBindings.findChildViewById(rootView, id);
      if (pkgSearchToolbar == null) {
        break missingId;
      }

      return new ViewPkgCatalogHeaderBinding(rootView, pkgBtnFilters, pkgBtnGuide, pkgBtnRefresh,
          pkgBtnSearch, pkgHeaderTabs, pkgInstBtnFile, pkgInstBtnId, pkgPageHeader, pkgSearchBox,
          pkgSearchToolbar);
    }
    // Reached only through a break. For example, if pkg_search_box is missing, the eight earlier
    // lookups succeed and the message names pkg_search_box rather than pkg_search_toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
