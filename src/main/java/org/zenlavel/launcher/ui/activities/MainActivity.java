/*
 * The launcher's start screen, under the shell's Instances tab: the game instances that
 * VersionManager finds, one row each with the instance's saved icon or the cube; tapping a row
 * selects it as the instance that the package screens target; each row opens that instance's
 * packages and its settings. The wallpaper folder is rotated once per launch.
 */
package org.zenlavel.launcher.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.ui.packages.PackagesActivity;
import org.zenlavel.launcher.util.InstanceIcons;
import org.zenlavel.launcher.util.WallpaperFolder;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    private LinearLayout list;
    private TextView selectedText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        list = findViewById(R.id.instance_list);
        selectedText = findViewById(R.id.instance_selected);
        WallpaperFolder.rotateOnLaunch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setActiveNavTab(R.id.nav_tab_instances);
        VersionManager.get(this).loadAllVersions();
        showInstances();
    }

    private void showInstances() {
        VersionManager manager = VersionManager.get(this);
        List<GameVersion> all = new ArrayList<>(manager.getInstalledVersions());
        all.addAll(manager.getCustomVersions());
        GameVersion selected = manager.getSelectedVersion();
        list.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (GameVersion version : all) {
            View row = inflater.inflate(R.layout.item_instance, list, false);
            InstanceIcons.bind(row.findViewById(R.id.instance_icon), version);
            ((TextView) row.findViewById(R.id.instance_name)).setText(version.displayName);
            ((TextView) row.findViewById(R.id.instance_version)).setText(
                    version.versionCode == null ? getString(R.string.instance_version_unknown) : version.versionCode);
            row.setActivated(version == selected);
            row.setOnClickListener(v -> {
                manager.selectVersion(version);
                showInstances();
            });
            row.findViewById(R.id.instance_packages).setOnClickListener(v -> {
                manager.selectVersion(version);
                startActivity(PackagesActivity.intent(this, version, null));
            });
            row.findViewById(R.id.instance_settings).setOnClickListener(v -> startActivity(
                    new Intent(this, InstanceSettingsActivity.class).putExtra("version", version)));
            list.addView(row);
        }
        selectedText.setText(selected == null ? getString(R.string.instance_none)
                : getString(R.string.instance_selected, selected.displayName));
    }
}
