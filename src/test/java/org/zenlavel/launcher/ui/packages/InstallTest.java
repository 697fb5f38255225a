package org.zenlavel.launcher.ui.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zenlavel.launcher.ui.packages.Served.click;
import static org.zenlavel.launcher.ui.packages.Served.texts;
import static org.zenlavel.launcher.ui.packages.Served.until;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.ui.activities.MainActivity;
import org.zenlavel.standin.HttpsStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class InstallTest {
    Served s;

    @Before
    public void serve() throws Exception {
        s = new Served();
        s.pkg("github.com/demo/tool", 5, 100, "demo", "[]", "{}", "# Tool", "1.2.0@1.21.50", "1.1.0@1.21.50");
        s.repo("demo/tool", Served.lipToml("github.com/demo/tool", ""), "1.2.0", "1.1.0");
    }

    @After
    public void stop() {
        HttpsStandIn.stop();
    }

    /** The start, the packages screen, then the package page of the package named name. */
    PackageActivity openPage(String name) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout list = main.findViewById(R.id.instance_list);
        list.getChildAt(0).findViewById(R.id.instance_packages).performClick();
        PackagesActivity packages = Served.next(main, PackagesActivity.class);
        View browse = packages.findViewById(R.id.pkg_fragment_container);
        until(() -> texts(browse).contains(name));
        click(browse, name);
        PackageActivity page = Robolectric.buildActivity(PackageActivity.class,
                Served.forResult(packages, PackageActivity.class)).setup().get();
        View root = page.findViewById(R.id.pkg_pkg_content);
        until(() -> texts(root).contains(name));
        page.findViewById(R.id.pkg_pkg_tab_versions).performClick();
        return page;
    }

    /** Taps install on the version's row and waits for the sheet to decide its action. */
    Dialog sheet(PackageActivity page, String row) {
        View root = page.findViewById(R.id.pkg_pkg_content);
        until(root, () -> texts(root).contains(row));
        View item = Served.find(root, row);
        while (item.findViewById(R.id.pkg_row_install) == null) item = (View) item.getParent();
        item.findViewById(R.id.pkg_row_install).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        until(sheet.getWindow().getDecorView(), () -> sheet.findViewById(R.id.pkg_install_btn_primary).isEnabled());
        return sheet;
    }

    String installed(String folder) throws Exception {
        File manifest = new File(VersionManager.get(s.context).getSelectedVersion().versionDir, "mods/" + folder + "/manifest.json");
        return manifest.isFile() ? new String(Files.readAllBytes(manifest.toPath())) : "";
    }

    @Test
    public void installUpgradeDowngradeAndReinstallFromThePackagePage() throws Exception {
        PackageActivity page = openPage("Tool");
        Dialog sheet = sheet(page, "Tool 1.1.0");
        TextView primary = sheet.findViewById(R.id.pkg_install_btn_primary);
        assertEquals("Install", primary.getText().toString());
        primary.performClick();
        until(() -> !sheet.isShowing());
        assertEquals("Installed", ShadowToast.getTextOfLatestToast());
        assertTrue(installed("tool"), installed("tool").contains("1.1.0"));

        Dialog upgrade = sheet(page, "Tool 1.2.0");
        TextView button = upgrade.findViewById(R.id.pkg_install_btn_primary);
        assertEquals("Upgrade", button.getText().toString());
        button.performClick();
        until(() -> !upgrade.isShowing());
        assertEquals("Upgraded", ShadowToast.getTextOfLatestToast());
        assertTrue(installed("tool").contains("1.2.0"));

        Dialog downgrade = sheet(page, "Tool 1.1.0");
        downgrade.findViewById(R.id.pkg_install_btn_primary).performClick();
        click(Served.dialog(), "Downgrade");
        until(() -> !downgrade.isShowing());
        assertEquals("Downgraded", ShadowToast.getTextOfLatestToast());
        assertTrue(installed("tool").contains("1.1.0"));

        Dialog again = sheet(page, "Tool 1.1.0");
        TextView reinstall = again.findViewById(R.id.pkg_install_btn_primary);
        assertEquals("Reinstall", reinstall.getText().toString());
        reinstall.performClick();
        until(() -> !again.isShowing());
        assertEquals("Reinstalled", ShadowToast.getTextOfLatestToast());
    }
}
