/*
 * Hosts a package screen with two tabs, Browse and Installed, held as fragments in one container
 * and switched by showing and hiding them so each keeps its views. The target game instance is
 * read from the version manager on create and again on every resume. A change is pushed to
 * registered listeners and re-enables or disables the install buttons in every fragment view.
 * Fragments call bindHeader to wire their own header: the tab switcher, the target label, the
 * guide button and the install buttons. Installing from a file or folder runs through a chooser
 * dialog, then a system picker, then ContentImport, and a successful install tells the Installed
 * fragment to refresh. A zenlavel:// install link, the data of a view intent, installs as Install
 * by ID does.
 */
package org.zenlavel.launcher.ui.packages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.Catalog;
import org.zenlavel.launcher.core.packages.LegacyVariants;
import org.zenlavel.launcher.core.packages.LocalSources;
import org.zenlavel.launcher.core.packages.ModpackExport;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.packages.engine.DeepLink;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.ui.activities.BaseActivity;
import org.zenlavel.launcher.ui.dialogs.CustomAlertDialog;
import org.zenlavel.launcher.ui.widget.SegmentedControl;
import org.zenlavel.launcher.util.PersonalizationManager;

public class PackagesActivity extends BaseActivity {
    /**
     * Only TAB_INSTALLED is recognised when read from EXTRA_TAB; any other value, or none, opens
     * the Browse tab.
     */
    public static final String EXTRA_TAB = "tab";
    public static final String EXTRA_VERSION = "version";
    public static final String TAB_BROWSE = "browse";
    public static final String TAB_INSTALLED = "installed";

    /**
     * Keys for the instance state, so the open tab and a pending pick survive recreation.
     */
    private static final String STATE_TAB = "pkg_tab";
    private static final String STATE_PICK_TARGET = "pkg_pick_target";

    /**
     * Held in insertion order and notified in that order; addPkgTargetListener keeps out entries
     * that are already present by equals.
     */
    private final List<TargetListener> listeners = new ArrayList<>();
    private String currentTab = TAB_BROWSE;
    /**
     * May be null when nothing is selected; the install buttons are then disabled and the install
     * entry points return early.
     */
    private GameVersion target;
    private ActivityResultLauncher pickArchive;
    private ActivityResultLauncher pickFolder;
    /**
     * Instance chosen when a picker was launched, kept so the result goes to that instance even if
     * the selection changed in between; cleared on every picker result.
     */
    private GameVersion pickTarget;

    /**
     * A null target or tab leaves that extra out, and a missing tab extra opens Browse.
     */
    public static Intent intent(Context context, GameVersion target, String tab) {
        Intent it = new Intent(context, PackagesActivity.class);
        if (target != null) it.putExtra(EXTRA_VERSION, target);
        if (tab != null) it.putExtra(EXTRA_TAB, tab);
        return it;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // AndroidX requires result launchers to be registered before the activity is started, so
        // both are created here unconditionally, also on recreation.
        pickArchive = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(), this::fileUriPicked);
        pickFolder = registerForActivityResult(
                new ActivityResultContracts.OpenDocumentTree(), this::folderUriPicked);
        setContentView(R.layout.activity_packages);
        // Read before selectTab so that fragments created there can already query getPkgTarget.
        target = Instances.selected(this);
        // On recreation the saved tab wins over the intent extra, so a rotation keeps the tab the
        // user last chose.
        if (saved != null) {
            currentTab = saved.getString(STATE_TAB, TAB_BROWSE);
            pickTarget = saved.getParcelable(STATE_PICK_TARGET);
        } else {
            currentTab = TAB_INSTALLED.equals(getIntent().getStringExtra(EXTRA_TAB)) ? TAB_INSTALLED : TAB_BROWSE;
        }
        // After recreation the fragment manager already holds the restored fragments under their
        // tags, so selectTab shows and hides them instead of adding duplicates.
        selectTab(currentTab);
        // A zenlavel:// install link is installed once, not again when the screen is recreated.
        if (saved == null && Intent.ACTION_VIEW.equals(getIntent().getAction())) installLink(getIntent().getDataString());
    }

    /**
     * Installs the package a zenlavel:// link names into the selected instance, as Install by ID
     * does. A link for a dedicated server is refused: the engine manages client workspaces only.
     */
    private void installLink(String data) {
        DeepLink link;
        try {
            link = DeepLink.parse(data);
        } catch (DeepLink.InvalidException e) {
            PackageActions.toast(this, getString(R.string.pkg_link_invalid, e.getMessage()));
            return;
        }
        if (link.isServer()) PackageActions.toast(this, getString(R.string.pkg_link_server));
        else if (target == null) PackageActions.toast(this, getString(R.string.pkg_installed_no_target));
        else InstallByIdDialog.install(this, target, InstallByIdDialog.Request.parse(link.packageArgument()), installDone());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a selection changed on another screen; setTarget does nothing when
        // Instances.same reports the same instance.
        setTarget(Instances.selected(this));
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString(STATE_TAB, currentTab);
        out.putParcelable(STATE_PICK_TARGET, pickTarget);
    }

    public void addPkgTargetListener(@NonNull TargetListener l) {
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void removePkgTargetListener(@NonNull TargetListener l) {
        listeners.remove(l);
    }

    public GameVersion getPkgTarget() {
        return target;
    }

    private void selectTabFromIndex(int i) {
        // Index 1 is Installed and any other index is Browse, matching the item order passed to
        // setItems in bindHeader.
        selectTab(i == 1 ? TAB_INSTALLED : TAB_BROWSE);
    }

    private void selectTab(String tab) {
        currentTab = tab;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        // Both lookups happen before the transaction runs, so a fragment added below is still null
        // here and gets its selection from bindHeader instead.
        Fragment browse = fm.findFragmentByTag(TAB_BROWSE);
        Fragment installed = fm.findFragmentByTag(TAB_INSTALLED);
        if (TAB_BROWSE.equals(tab)) {
            if (browse == null) tx.add(R.id.pkg_fragment_container, new BrowseFragment(), TAB_BROWSE);
            else tx.show(browse);
            if (installed != null) tx.hide(installed);
        } else {
            if (installed == null) tx.add(R.id.pkg_fragment_container, new InstalledFragment(), TAB_INSTALLED);
            else tx.show(installed);
            if (browse != null) tx.hide(browse);
        }
        // commitNow applies the transaction synchronously, so the fragment views exist and
        // visibility is settled before the header tabs are synced.
        tx.commitNow();
        // Each fragment has its own copy of the header tab control, so both are synced to keep the
        // hidden one consistent for when it is shown again.
        syncHeaderTabs(browse);
        syncHeaderTabs(installed);
    }

    private void syncHeaderTabs(@Nullable Fragment fragment) {
        View view = fragment == null ? null : fragment.getView();
        SegmentedControl tabs = view == null ? null : view.findViewById(R.id.pkg_header_tabs);
        if (tabs != null) tabs.setSelectedIndex(TAB_INSTALLED.equals(currentTab) ? 1 : 0, false);
    }

    /**
     * Called by each fragment with its own root view; the guide, install and toolbar views are
     * looked up without null checks, so every header passed in must contain them.
     */
    public void bindHeader(View root, int selectedTab) {
        SegmentedControl tabs = root.findViewById(R.id.pkg_header_tabs);
        if (tabs != null) {
            tabs.setEqualWidth(false);
            tabs.setTextSizeSp(12f);
            tabs.setItems(getString(R.string.pkg_tab_browse), getString(R.string.pkg_tab_installed));
            // Converts 12dp to pixels; at density 2.0 this is 24 px of horizontal padding per
            // segment.
            int padding = Math.round(12f * getResources().getDisplayMetrics().density);
            for (int i = 0; i < tabs.getSegmentCount(); i++) {
                View segment = tabs.getSegment(i);
                segment.setPadding(padding, 0, padding, 0);
            }
            tabs.setSelectedIndex(selectedTab, false);
            tabs.setOnSegmentSelectedListener(this::selectTabFromIndex);
        }
        renderTargetTag(root.findViewById(R.id.pkg_header_target));
        View help = root.findViewById(R.id.pkg_btn_guide);
        help.setOnClickListener(v -> showDevGuide(v));
        help.setTooltipText(getString(R.string.pkg_guide_open));
        View file = root.findViewById(R.id.pkg_inst_btn_file);
        View id = root.findViewById(R.id.pkg_inst_btn_id);
        file.setOnClickListener(v -> installFromFile());
        id.setOnClickListener(v -> installById());
        file.setTooltipText(getString(R.string.pkg_installed_install_file));
        id.setTooltipText(getString(R.string.pkg_installed_install_id));
        View actions = root.findViewById(R.id.pkg_search_toolbar);
        // The first decision uses the screen width in dp; later ones use the toolbar's measured
        // width. A 400dp-wide phone starts compact, a 600dp tablet starts with labels.
        updateActionLabels(root, getResources().getConfiguration().screenWidthDp < 560);
        actions.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onHeaderLayoutChanged(
                root,
                v,
                left,
                top,
                right,
                bottom,
                oldLeft,
                oldTop,
                oldRight,
                oldBottom));
        renderInstallActions(root);
        new PersonalizationManager(this).applyAccentToView(root, this);
        new PersonalizationManager(this).applyGlassToTree(root, this);
    }

    /**
     * Shows the none label for a null target; otherwise the display name, combined with the game
     * version through a format string when the version is non-empty and differs from the name.
     */
    public void renderTargetTag(TextView view) {
        if (view == null) return;
        String name = target == null
                ? getString(R.string.pkg_target_none)
                : Instances.displayName(target);
        if (target != null) {
            String version = Instances.gameVersion(target);
            if (!version.isEmpty() && !version.equals(name)) {
                name = getString(R.string.pkg_target_value, name, version);
            }
        }
        String text = getString(R.string.catalog_instance_tag, name);
        view.setText(text);
        view.setContentDescription(text);
        view.setTooltipText(text);
    }

    private void installFromFile() {
        // Captured now so the chosen instance stays fixed even if the target changes while the
        // dialog is open.
        GameVersion owner = target;
        if (owner == null || isFinishing() || isDestroyed()) return;
        new CustomAlertDialog(this)
                .setTitleText(getString(R.string.pkg_install_file_title))
                .setMessage(getString(R.string.pkg_install_file_body))
                .setPositiveButton(getString(R.string.pkg_install_file_zip), v -> pickArchiveClicked(owner, v))
                .setNeutralButton(getString(R.string.pkg_install_file_folder), v -> pickFolderClicked(owner, v))
                .setNegativeButton(getString(R.string.dialog_negative_cancel), null)
                .show();
    }

    private void installById() {
        GameVersion owner = target;
        if (owner == null || isFinishing() || isDestroyed()) return;
        InstallByIdDialog.show(this, owner, installDone());
    }

    /**
     * Holds the activity weakly so a long-running install does not keep a destroyed activity
     * alive; if the activity was recreated meanwhile, the old reference is finishing or gone and
     * the refresh is skipped.
     */
    private PackageActions.Done installDone() {
        WeakReference<PackagesActivity> ref = new WeakReference<>(this);
        return success -> {
            PackagesActivity activity = ref.get();
            if (success && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAB_INSTALLED);
                // instanceof also fails for a null lookup, so a never-opened Installed tab is not
                // refreshed.
                if (fragment instanceof InstalledFragment) ((InstalledFragment) fragment).onPackagesInstalled();
            }
        };
    }

    private void pickArchiveClicked(GameVersion version, View view) {
        pickTarget = version;
        // Zip types are listed first and the wildcard last, so the picker accepts archives
        // reported under any of these types.
        pickArchive.launch(new String[]{"application/zip", "application/x-zip-compressed", "application/octet-stream", "*/*"});
    }

    private void pickFolderClicked(GameVersion version, View view) {
        pickTarget = version;
        pickFolder.launch(null);
    }

    private void fileUriPicked(Uri uri) {
        onPicked(uri, false);
    }

    private void folderUriPicked(Uri uri) {
        onPicked(uri, true);
    }

    private void onPicked(Uri uri, boolean folder) {
        // Falls back to the current target when pickTarget is absent. It is reset before the early
        // return, so a cancelled pick with a null uri does not carry over to the next one.
        GameVersion owner = pickTarget == null ? target : pickTarget;
        pickTarget = null;
        if (uri == null || owner == null || isFinishing() || isDestroyed()) return;
        String name = folder ? null : LocalSources.Saf.displayName(this, uri, "content.zip");
        if (folder) ContentImport.installFolder(this, owner, uri, installDone());
        else if (ModpackExport.isModpackFile(name) || ModpackImport.isPackageFile(name)
                || ModpackImport.isPackage(this, uri)) ModpackImport.start(this, uri, name);
        else ContentImport.installFile(this, owner, uri, null, installDone());
    }

    private void showDevGuide(View view) {
        BrowseFragment.DevGuideDialog.show(this);
    }

    private void renderInstallActions(View root) {
        View file = root.findViewById(R.id.pkg_inst_btn_file);
        View id = root.findViewById(R.id.pkg_inst_btn_id);
        // Both install buttons follow whether a target exists; setTarget reruns this for every
        // fragment view.
        if (file != null) file.setEnabled(target != null);
        if (id != null) id.setEnabled(target != null);
    }

    // Switches to icon-only action buttons when the toolbar gets narrower than 560dp.
    private void onHeaderLayoutChanged(View root, View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Widths are in pixels and the threshold is scaled by density; at density 2.75 a 1400 px
        // toolbar is below 1540 px and turns compact.
        int width = right - left;
        int oldWidth = oldRight - oldLeft;
        // Layout passes that keep the same width are ignored, so the label changes below do not
        // retrigger this listener endlessly.
        if (width == oldWidth) return;
        float density = getResources().getDisplayMetrics().density;
        updateActionLabels(root, width < 560f * density);
    }

    private void updateActionLabels(View root, boolean compact) {
        MaterialButton id = root.findViewById(R.id.pkg_inst_btn_id);
        String idText = compact ? "" : getString(R.string.pkg_installed_install_id);
        // Text is set only when it differs, because each setText can request a new layout and fire
        // the toolbar's layout listener again.
        if (!TextUtils.equals(id.getText(), idText)) {
            id.setText(idText);
        }
        MaterialButton search = root.findViewById(R.id.pkg_btn_search);
        if (search != null) {
            String searchText = compact ? "" : getString(R.string.pkg_search);
            if (!TextUtils.equals(search.getText(), searchText)) {
                search.setText(searchText);
            }
            // The tooltip is always set, so the search action still has a label while its text is
            // blank in compact mode.
            search.setTooltipText(getString(R.string.pkg_search));
        }
    }

    private void setTarget(GameVersion next) {
        if (Instances.same(next, target)) return;
        target = next;
        // Iterates over a copy so a listener can remove itself during the callback without a
        // ConcurrentModificationException.
        for (TargetListener listener : new ArrayList<>(listeners)) listener.onPkgTargetChanged(target);
        // Covers hidden fragments too, so a tab shown later already has the right button state.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            View view = fragment.getView();
            if (view != null) renderInstallActions(view);
        }
    }

    public interface TargetListener {
        void onPkgTargetChanged(@Nullable GameVersion target);
    }

    public static final class Instances {
        private Instances() {
        }

        public static GameVersion selected(Context context) {
            return VersionManager.get(context).getSelectedVersion();
        }

        /**
         * Installed versions come before custom ones; a null list from the manager is skipped
         * rather than failing.
         */
        public static List<GameVersion> all(Context context) {
            VersionManager vm = VersionManager.get(context);
            List<GameVersion> out = new ArrayList<>();
            if (vm.getInstalledVersions() != null) out.addAll(vm.getInstalledVersions());
            if (vm.getCustomVersions() != null) out.addAll(vm.getCustomVersions());
            return out;
        }

        /**
         * Matches with same, not equals, and returns -1 when no entry matches.
         */
        public static int indexOf(List<GameVersion> all, GameVersion target) {
            for (int i = 0; i < all.size(); i++) {
                if (same(all.get(i), target)) return i;
            }
            return -1;
        }

        public static boolean same(@Nullable GameVersion a, @Nullable GameVersion b) {
            // Two nulls count as the same; a single null never matches.
            if (a == null || b == null) return a == b;
            // Prefers comparing absolute directory paths; when either directory is missing it
            // falls back to installed flag plus directory name.
            if (a.versionDir != null && b.versionDir != null) {
                return a.versionDir.getAbsolutePath().equals(b.versionDir.getAbsolutePath());
            }
            return a.isInstalled == b.isInstalled && Objects.equals(a.directoryName, b.directoryName);
        }

        public static String displayName(@Nullable GameVersion v) {
            if (v == null) return "";
            // A trailing version suffix is stripped: a display name "Main (1.21.0)" with
            // versionCode "1.21.0" gives "Main".
            String name = v.displayName == null ? "" : v.displayName.trim();
            String version = v.versionCode;
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(version)) {
                String suffix = " (" + version + ")";
                if (name.endsWith(suffix)) name = name.substring(0, name.length() - suffix.length()).trim();
            }
            // Fallback order is the trimmed display name, then the directory name, then the
            // version code, then an empty string.
            return !TextUtils.isEmpty(name) ? name
                    : TextUtils.isEmpty(v.directoryName) ? (version == null ? "" : version) : v.directoryName;
        }

        public static String gameVersion(@Nullable GameVersion v) {
            return v == null || v.versionCode == null ? "" : v.versionCode.trim();
        }

        /**
         * Returns the name of the instance's workspace directory from PackageService, or an empty
         * string for a null target.
         */
        public static String targetName(Context context, @Nullable GameVersion target) {
            if (target == null) return "";
            return PackageService.get().workspaceDir(target).getName();
        }
    }

    public static final class Links {
        public static final String TAB_MANAGEMENT = "management";
        public static final String TAB_LOADER = "loader";
        public static final String EXTRA_TAB = "tab";

        public static final String DEVELOPER_GUIDE_URL =
                "https://packages.example/tutorials/develop/publish-a-package/";

        private Links() {
        }

        /**
         * An empty detail URL stays empty; otherwise a trailing slash is appended.
         */
        public static String pageUrl(String packageId) {
            String detail = Catalog.Index.detailUrl("https://packages.example/mods/", packageId);
            return detail.isEmpty() ? "" : detail + "/";
        }

        /**
         * Takes the text after the first '#' and before any '@', trimmed, then folded: a route
         * "x#Foo@y" yields the folded form of "Foo", and a route without '#' yields an empty
         * string.
         */
        public static String routeVariant(String route) {
            String fragment = route == null ? "" : route.trim();
            int hash = fragment.indexOf('#');
            if (hash < 0) return "";
            fragment = fragment.substring(hash + 1);
            int query = fragment.indexOf('@');
            if (query >= 0) fragment = fragment.substring(0, query);
            return LegacyVariants.foldName(fragment.trim());
        }
    }
}
