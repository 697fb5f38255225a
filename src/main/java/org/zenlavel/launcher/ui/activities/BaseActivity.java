/*
 * The base of every screen: a FragmentActivity (so a LifecycleOwner with result launchers) whose
 * content sits in the shell navbar's shell_content. setContentView puts the screen's layout below
 * the navbar; each tab with a screen opens it, and a tab with no screen is hidden.
 */
package org.zenlavel.launcher.ui.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.zenlavel.launcher.databinding.ShellNavbarBinding;
import org.zenlavel.launcher.ui.widget.CutoutAvoider;

public class BaseActivity extends FragmentActivity {
    private ShellNavbarBinding shell;

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, shellContent(), false));
    }

    @Override
    public void setContentView(View view) {
        FrameLayout content = shellContent();
        content.removeAllViews();
        content.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private FrameLayout shellContent() {
        if (shell == null) {
            shell = ShellNavbarBinding.inflate(getLayoutInflater());
            super.setContentView(shell.getRoot());
            CutoutAvoider.attachToShell(shell.getRoot());
            bindTab(shell.navTabLaunch, null);
            bindTab(shell.navTabInstances, MainActivity.class);
            bindTab(shell.navTabDownload, GameDownloadActivity.class);
            bindTab(shell.navTabSettings, SettingsActivity.class);
            bindTab(shell.navTabAbout, null);
        }
        return shell.shellContent;
    }

    private void bindTab(TextView tab, Class<?> screen) {
        tab.setVisibility(screen == null ? View.GONE : View.VISIBLE);
        tab.setOnClickListener(v -> {
            if (screen.isInstance(this)) return;
            startActivity(new Intent(this, screen).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        });
    }

    /** Marks the navbar tab of this screen as the active one. */
    public void setActiveNavTab(int navTabId) {
        shellContent();
        ViewGroup tabs = shell.navNavbarItems;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            tab.setSelected(tab.getId() == navTabId);
            tab.setAlpha(tab.getId() == navTabId ? 1f : 0.6f);
        }
    }
}
