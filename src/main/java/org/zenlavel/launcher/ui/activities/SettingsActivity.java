/*
 * The shell's Settings tab: the package settings card (cache, mirror, GitHub proxy, scripts,
 * catalogue), read again on every resume and released with the screen.
 */
package org.zenlavel.launcher.ui.activities;

import android.os.Bundle;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.ui.packages.SettingsCard;

public class SettingsActivity extends BaseActivity {
    private SettingsCard card;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        card = new SettingsCard(this, findViewById(R.id.pkg_settings_card));
    }

    @Override
    public void onResume() {
        super.onResume();
        setActiveNavTab(R.id.nav_tab_settings);
        card.onResume();
    }

    @Override
    public void onDestroy() {
        card.onDestroy();
        super.onDestroy();
    }
}
