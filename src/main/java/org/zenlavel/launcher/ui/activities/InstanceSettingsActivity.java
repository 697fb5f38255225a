/*
 * Settings of one game instance, in the tabs PackagesActivity.Links names: the loader tab holds
 * the LeviLamina LoaderCard, the management tab a container for the instance's management cards.
 * The instance comes from the "version" extra, else the selected one; the "tab" extra picks the
 * tab to open (the loader tab unless it names the management tab).
 */
package org.zenlavel.launcher.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.databinding.ViewPkgLoaderCardBinding;
import org.zenlavel.launcher.ui.packages.LoaderCard;
import org.zenlavel.launcher.ui.packages.PackagesActivity;
import org.zenlavel.launcher.ui.widget.SegmentedControl;

public class InstanceSettingsActivity extends BaseActivity {
    private LoaderCard loaderCard;
    private SegmentedControl tabs;
    private View loaderTab;
    private View managementTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instance_settings);
        GameVersion version = getIntent().getParcelableExtra("version");
        if (version == null) version = VersionManager.get(this).getSelectedVersion();
        ((TextView) findViewById(R.id.instance_settings_title)).setText(
                getString(R.string.instance_settings_title, PackagesActivity.Instances.displayName(version)));
        loaderTab = findViewById(R.id.instance_settings_loader);
        managementTab = findViewById(R.id.instance_settings_management);
        ViewPkgLoaderCardBinding card = ViewPkgLoaderCardBinding.inflate(getLayoutInflater(),
                findViewById(R.id.instance_settings_loader), true);
        loaderCard = new LoaderCard(this, version, card.getRoot());
        tabs = findViewById(R.id.instance_settings_tabs);
        tabs.setItems(getString(R.string.instance_settings_tab_loader), getString(R.string.instance_settings_tab_management));
        tabs.setOnSegmentSelectedListener(i -> selectTab(i == 1 ? PackagesActivity.Links.TAB_MANAGEMENT
                : PackagesActivity.Links.TAB_LOADER));
        selectTab(PackagesActivity.Links.TAB_MANAGEMENT.equals(getIntent().getStringExtra(PackagesActivity.Links.EXTRA_TAB))
                ? PackagesActivity.Links.TAB_MANAGEMENT : PackagesActivity.Links.TAB_LOADER);
    }

    private void selectTab(String tab) {
        boolean loader = PackagesActivity.Links.TAB_LOADER.equals(tab);
        tabs.setSelectedIndex(loader ? 0 : 1, false);
        loaderTab.setVisibility(loader ? View.VISIBLE : View.GONE);
        managementTab.setVisibility(loader ? View.GONE : View.VISIBLE);
        loaderCard.setVisible(loader);
    }

    @Override
    public void onResume() {
        super.onResume();
        setActiveNavTab(R.id.nav_tab_instances);
        loaderCard.onResume();
    }

    @Override
    public void onDestroy() {
        loaderCard.onDestroy();
        super.onDestroy();
    }
}
