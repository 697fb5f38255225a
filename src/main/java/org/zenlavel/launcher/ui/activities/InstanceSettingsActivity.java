/*
 * Settings of one game instance, in the tabs PackagesActivity.Links names: the loader tab holds
 * the LeviLamina LoaderCard, the management tab the content storage choice and the export as a
 * modpack (a CreateDocument picker names the file ModpackExportDialog writes).
 * The instance comes from the "version" extra, else the selected one; the "tab" extra picks the
 * tab to open (the loader tab unless it names the management tab).
 */
package org.zenlavel.launcher.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.databinding.ViewPkgLoaderCardBinding;
import org.zenlavel.launcher.settings.FeatureSettings;
import org.zenlavel.launcher.ui.packages.LoaderCard;
import org.zenlavel.launcher.ui.packages.ModpackExportDialog;
import org.zenlavel.launcher.ui.packages.PackagesActivity;
import org.zenlavel.launcher.ui.widget.ContentStorageSelector;
import org.zenlavel.launcher.ui.widget.SegmentedControl;
import org.zenlavel.launcher.util.LauncherStorage;

/**
 * Extends BaseActivity, so the layout set in onCreate sits inside the shell navbar and this screen
 * is reached from the instances tab.
 */
public class InstanceSettingsActivity extends BaseActivity {
    private LoaderCard loaderCard;
    private SegmentedControl tabs;
    private View loaderTab;
    private View managementTab;
    private ModpackExportDialog.Pending pendingExport;
    /**
     * Registered as a field initializer so the launcher exists before the activity starts. The
     * callback gets the Uri the user picked and hands it to ModpackExportDialog.write together
     * with the export stored in pendingExport.
     */
    private final ActivityResultLauncher<String> createModpack = registerForActivityResult(
            new ActivityResultContracts.CreateDocument("application/octet-stream"),
            uri -> ModpackExportDialog.write(this, pendingExport, uri));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instance_settings);
        // Without a "version" extra the selected instance is used, which can still be null when no
        // instance is listed. storageType treats a null version as not isolated.
        GameVersion version = getIntent().getParcelableExtra("version");
        if (version == null) version = VersionManager.get(this).getSelectedVersion();
        ((TextView) findViewById(R.id.instance_settings_title)).setText(
                getString(R.string.instance_settings_title, PackagesActivity.Instances.displayName(version)));
        loaderTab = findViewById(R.id.instance_settings_loader);
        managementTab = findViewById(R.id.instance_settings_management);
        // Inflated with attach true, so the card becomes a child of the loader tab container and
        // is bound to the same version as the management tab.
        ViewPkgLoaderCardBinding card = ViewPkgLoaderCardBinding.inflate(getLayoutInflater(),
                findViewById(R.id.instance_settings_loader), true);
        loaderCard = new LoaderCard(this, version, card.getRoot());
        bindManagement(getLayoutInflater().inflate(R.layout.view_pkg_management,
                findViewById(R.id.instance_settings_management), true), version);
        tabs = findViewById(R.id.instance_settings_tabs);
        tabs.setItems(getString(R.string.instance_settings_tab_loader), getString(R.string.instance_settings_tab_management));
        // Segment index 1 is the management tab because setItems lists the loader first. Any other
        // index opens the loader tab.
        tabs.setOnSegmentSelectedListener(i -> selectTab(i == 1 ? PackagesActivity.Links.TAB_MANAGEMENT
                : PackagesActivity.Links.TAB_LOADER));
        // A missing or unknown "tab" extra opens the loader tab.
        selectTab(PackagesActivity.Links.TAB_MANAGEMENT.equals(getIntent().getStringExtra(PackagesActivity.Links.EXTRA_TAB))
                ? PackagesActivity.Links.TAB_MANAGEMENT : PackagesActivity.Links.TAB_LOADER);
    }

    /** The management tab: the content storage choice and the modpack export. */
    private void bindManagement(View root, GameVersion version) {
        TextView storage = root.findViewById(R.id.pkg_manage_storage);
        storage.setText(ContentStorageSelector.label(this, storageType(version)));
        // The chosen type goes to the single "storage_type" key in "content_management". The key
        // does not depend on the instance, so the choice applies to every instance. The label is
        // then updated from the chosen type.
        storage.setOnClickListener(v -> ContentStorageSelector.show(v, version, storageType(version), type -> {
            getSharedPreferences("content_management", Context.MODE_PRIVATE).edit()
                    .putString("storage_type", type.name()).apply();
            storage.setText(ContentStorageSelector.label(this, type));
        }));
        root.findViewById(R.id.pkg_manage_export).setOnClickListener(v ->
                ModpackExportDialog.show(this, version, pending -> {
                    // Stored before the picker opens because the result callback reads
                    // pendingExport, not the value passed here.
                    pendingExport = pending;
                    createModpack.launch(pending.fileName());
                }));
    }

    /** The stored choice as InstanceContent.gameDataDir reads it, in the form that fits the instance. */
    private FeatureSettings.StorageType storageType(GameVersion version) {
        // "INTERNAL" is used when nothing is stored. Otherwise the stored name must match a
        // StorageType constant.
        FeatureSettings.StorageType type = FeatureSettings.StorageType.valueOf(getSharedPreferences(
                "content_management", Context.MODE_PRIVATE).getString("storage_type", "INTERNAL"));
        return LauncherStorage.normalizeContentStorageType(type, version != null && version.versionIsolation);
    }

    private void selectTab(String tab) {
        // Keeps the segmented control, both tab containers and the loader card's visibility in
        // step. Management is shown for any tab other than the loader.
        boolean loader = PackagesActivity.Links.TAB_LOADER.equals(tab);
        tabs.setSelectedIndex(loader ? 0 : 1, false);
        loaderTab.setVisibility(loader ? View.VISIBLE : View.GONE);
        managementTab.setVisibility(loader ? View.GONE : View.VISIBLE);
        loaderCard.setVisible(loader);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, because a tab click can bring this existing screen back to the
        // front without recreating it.
        setActiveNavTab(R.id.nav_tab_instances);
        loaderCard.onResume();
    }

    @Override
    public void onDestroy() {
        // The loader card is released before the activity finishes its own teardown.
        loaderCard.onDestroy();
        super.onDestroy();
    }
}
