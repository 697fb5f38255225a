/*
 * Drives the launcher's package screens end to end under Robolectric, against packages that Served
 * writes into a folder HttpsStandIn serves. Each test builds MainActivity and follows the intents
 * it starts into the packages screen, a package page or the instance settings. It taps views by
 * their visible text and polls with until while package work posts results back to the main
 * looper. Assertions read toasts, shown texts and the manifest.json files that installs leave
 * under the instance's mods folder. A new Served is built before each test and the server is
 * stopped after it, so each test starts with a fresh service, catalogue cache and "pack" instance.
 */
package org.zenlavel.launcher.ui.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zenlavel.launcher.ui.packages.Served.click;
import static org.zenlavel.launcher.ui.packages.Served.texts;
import static org.zenlavel.launcher.ui.packages.Served.until;

import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.zenlavel.launcher.core.packages.engine.LocalPackagesTest;
import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.core.packages.engine.Listener;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.settings.FeatureSettings;
import org.zenlavel.launcher.ui.activities.GameDownloadActivity;
import org.zenlavel.launcher.ui.activities.InstanceSettingsActivity;
import org.zenlavel.launcher.ui.activities.MainActivity;
import org.zenlavel.standin.HttpsStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class InstallTest {
    /**
     * The fixture for the running test; tests read s.context and s.root and add packages through
     * s.pkg and s.repo.
     */
    Served s;

    @Before
    public void serve() throws Exception {
        // The constructor resets PackageService and clears the catalogue and loader db caches. It
        // creates the instance "pack" on game 1.21.50, starts the server and publishes LeviLamina
        // 1.0.0 and 0.9.0.
        s = new Served();
        // Tool gets two client versions, both for game 1.21.50; Served.pkg splits each
        // "version@game" string on "@".
        s.pkg("github.com/demo/tool", 5, 100, "demo", "[]", "{}", "# Tool", "1.2.0@1.21.50", "1.1.0@1.21.50");
        // One tag per version lets installs fetch the archives for v1.2.0 and v1.1.0. The self
        // asset copies mod/ to mods/tool/, whose manifest.json installed("tool") reads.
        s.repo("demo/tool", Served.lipToml("github.com/demo/tool", ""), "1.2.0", "1.1.0");
    }

    @After
    public void stop() {
        // Stops the server the Served constructor started.
        HttpsStandIn.stop();
    }

    /** The start, the packages screen, then the package page of the package named name. */
    PackageActivity openPage(String name) {
        // Robolectric does not launch started activities, so each screen is built from the intent
        // the previous one started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout list = main.findViewById(R.id.instance_list);
        // The first instance row; in these tests that is the "pack" instance Served created.
        list.getChildAt(0).findViewById(R.id.instance_packages).performClick();
        // Served.next asserts that the last intent MainActivity started targets PackagesActivity,
        // then builds that activity.
        PackagesActivity packages = Served.next(main, PackagesActivity.class);
        View browse = packages.findViewById(R.id.pkg_fragment_container);
        // The catalogue arrives asynchronously, so the browse list is polled until the name shows
        // before it is clicked.
        until(() -> texts(browse).contains(name));
        click(browse, name);
        // The page is built from the last intent the packages screen started for a result, so it
        // gets the extras of the clicked entry.
        PackageActivity page = Robolectric.buildActivity(PackageActivity.class,
                Served.forResult(packages, PackageActivity.class)).setup().get();
        View root = page.findViewById(R.id.pkg_pkg_content);
        until(() -> texts(root).contains(name));
        // The version rows that sheet looks for are on the Versions tab.
        click(root, "Versions");
        return page;
    }

    /** Taps install on the version's row and waits for the sheet to decide its action. */
    Dialog sheet(PackageActivity page, String row) {
        View root = page.findViewById(R.id.pkg_pkg_content);
        // Rows load asynchronously; a timeout reports the texts under root.
        until(root, () -> texts(root).contains(row));
        View item = Served.find(root, row);
        while (item.findViewById(R.id.pkg_row_install) == null) item = (View) item.getParent();
        item.findViewById(R.id.pkg_row_install).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The primary button stays disabled while the sheet works out its action, so the label is
        // read only after it is enabled.
        until(sheet.getWindow().getDecorView(), () -> sheet.findViewById(R.id.pkg_install_btn_primary).isEnabled());
        return sheet;
    }

    /**
     * Returns "" when the manifest is missing, so callers can use contains and assertEquals("")
     * without a file check.
     */
    String installed(String folder) throws Exception {
        File manifest = new File(VersionManager.get(s.context).getSelectedVersion().versionDir, "mods/" + folder + "/manifest.json");
        return manifest.isFile() ? new String(Files.readAllBytes(manifest.toPath())) : "";
    }

    @Test
    public void installUpgradeDowngradeAndReinstallFromThePackagePage() throws Exception {
        PackageActivity page = openPage("Tool");
        // The older version goes in first, so 1.2.0 later counts as an upgrade.
        Dialog sheet = sheet(page, "Tool 1.1.0");
        TextView primary = sheet.findViewById(R.id.pkg_install_btn_primary);
        // Nothing is installed yet, so the action is a plain install.
        assertEquals("Install", primary.getText().toString());
        primary.performClick();
        // The toast is read only after the sheet has closed.
        until(() -> !sheet.isShowing());
        assertEquals("Installed", ShadowToast.getTextOfLatestToast());
        // The manifest text is the failure message, so a failed check shows what is actually
        // installed.
        assertTrue(installed("tool"), installed("tool").contains("1.1.0"));

        // 1.2.0 over an installed 1.1.0 makes the sheet offer Upgrade.
        Dialog upgrade = sheet(page, "Tool 1.2.0");
        TextView button = upgrade.findViewById(R.id.pkg_install_btn_primary);
        assertEquals("Upgrade", button.getText().toString());
        button.performClick();
        until(() -> !upgrade.isShowing());
        assertEquals("Upgraded", ShadowToast.getTextOfLatestToast());
        assertTrue(installed("tool").contains("1.2.0"));

        Dialog downgrade = sheet(page, "Tool 1.1.0");
        downgrade.findViewById(R.id.pkg_install_btn_primary).performClick();
        // A downgrade asks for confirmation in a second dialog; Served.dialog returns that newer
        // dialog, not the sheet.
        click(Served.dialog(), "Downgrade");
        until(() -> !downgrade.isShowing());
        assertEquals("Downgraded", ShadowToast.getTextOfLatestToast());
        assertTrue(installed("tool").contains("1.1.0"));

        // The same version as the one installed turns the action into Reinstall.
        Dialog again = sheet(page, "Tool 1.1.0");
        TextView reinstall = again.findViewById(R.id.pkg_install_btn_primary);
        assertEquals("Reinstall", reinstall.getText().toString());
        reinstall.performClick();
        until(() -> !again.isShowing());
        assertEquals("Reinstalled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installedTabShowsUpdatesAndRunsRowAndBatchActions() throws Exception {
        // Maps gets its own newer version, so both packages can show an update.
        s.pkg("github.com/acme/maps", 50, 9000, "acme", "[]", "{}", "# Maps", "2.1.0@1.21.50", "2.0.0@1.21.50");
        s.repo("acme/maps", Served.lipToml("github.com/acme/maps", ""), "2.1.0", "2.0.0");
        // The only custom version is the "pack" instance Served created.
        GameVersion pack = VersionManager.get(s.context).getCustomVersions().get(0);
        // Both older versions are installed directly through the service, not the UI, so the
        // Installed tab opens with an update for each; each call is expected to return an empty
        // string.
        assertEquals("", PackageService.get().installPackage(new Cancel(), Listener.NONE, pack, "github.com/demo/tool", "1.1.0"));
        assertEquals("", PackageService.get().installPackage(new Cancel(), Listener.NONE, pack, "github.com/acme/maps", "2.0.0"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LinearLayout) main.findViewById(R.id.instance_list)).getChildAt(0).findViewById(R.id.instance_packages).performClick();
        PackagesActivity packages = Served.next(main, PackagesActivity.class);
        click(packages.findViewById(R.id.pkg_fragment_container), "Installed");
        // The fragment is looked up by its tag to search inside its view only.
        View page = packages.getSupportFragmentManager().findFragmentByTag(PackagesActivity.TAB_INSTALLED).getView();
        // Tool 1.1.0 should offer 1.2.0 and Maps 2.0.0 should offer 2.1.0.
        until(page, () -> texts(page).contains("Update to 1.2.0") && texts(page).contains("Update to 2.1.0"));

        EditText search = page.findViewById(R.id.pkg_search_box);
        // "map" matches Maps but not Tool.
        search.setText("map");
        page.findViewById(R.id.pkg_btn_search).performClick();
        assertTrue(texts(page).contains("Maps"));
        assertFalse(texts(page).contains("Tool"));
        // Clearing the search restores the full list before the filter is tried.
        search.setText("");
        page.findViewById(R.id.pkg_btn_search).performClick();
        page.findViewById(R.id.pkg_btn_filters).performClick();
        // Both packages were installed directly, so the Dependencies filter leaves nothing and the
        // empty message shows.
        Served.pick("Dependencies");
        assertTrue(texts(page).contains("No installed packages match."));
        page.findViewById(R.id.pkg_btn_filters).performClick();
        // Back to All, so the rest of the test sees both rows.
        Served.pick("All");

        // Batch: select by long-press, then update the selection.
        row(page, "Maps").performLongClick();
        // A long press starts the selection with that one row.
        assertTrue(texts(page).contains("1 selected"));
        click(page, "Update");
        // Confirms the batch update; the row subtitle "id · version" then shows 2.1.0.
        positive();
        until(page, () -> texts(page).contains("github.com/acme/maps · 2.1.0"));

        // The enable switch turns the package's mod folder off.
        View maps = row(page, "Maps");
        ((CompoundButton) maps.findViewById(R.id.pkg_inst_switch)).setChecked(false);
        // Turning the switch off is expected to make mods/maps/manifest.json disappear, which is
        // polled for.
        File modsDir = new File(pack.versionDir, "mods/maps");
        until(() -> !new File(modsDir, "manifest.json").exists());

        // The update chip updates after a confirmation, in the task dialog.
        click(page, "Update to 1.2.0");
        // The chip asks first; its confirm button is labelled Update.
        click(Served.dialog(), "Update");
        // After the confirmation, the latest dialog is the task dialog that runs the update.
        View task = Served.dialog();
        assertTrue(texts(task).contains("Update"));
        until(task, () -> texts(task).contains("Done"));
        click(task, "Close");
        assertTrue(installed("tool").contains("1.2.0"));
        // Once Tool is at 1.2.0 its row no longer offers an update.
        until(page, () -> texts(page).contains("Up to date"));

        // Per-row menu: files, then uninstall.
        row(page, "Tool").findViewById(R.id.pkg_inst_more).performClick();
        Served.pick("Show files");
        // Show files opens a dialog titled with the package's name.
        assertTrue(texts(Served.dialog()).contains("Files of Tool"));
        row(page, "Tool").findViewById(R.id.pkg_inst_more).performClick();
        Served.pick("Package page");
        // Package page starts PackageActivity for a result; forResult drains the started queue and
        // fails if none is found.
        assertEquals(PackageActivity.class.getName(), Served.forResult(packages, PackageActivity.class).getComponent().getClassName());
        row(page, "Tool").findViewById(R.id.pkg_inst_more).performClick();
        Served.pick("Uninstall");
        // Uninstalling from the menu asks for confirmation in a dialog.
        click(Served.dialog(), "Uninstall");
        until(page, () -> !texts(page).contains("Tool"));
        // The manifest is gone, so installed returns "".
        assertEquals("", installed("tool"));

        // Batch: select by long-press, then uninstall the selection.
        row(page, "Maps").performLongClick();
        assertTrue(texts(page).contains("1 selected"));
        click(page, "Uninstall");
        click(Served.dialog(), "Uninstall");
        // With Maps removed as well, the list shows its empty state.
        until(page, () -> texts(page).contains("No packages installed in this instance."));
    }

    @Test
    public void installedTabAdoptsLooseModsPacksAndWorlds() throws Exception {
        // The files are written straight into the instance, so no package install has recorded
        // them.
        File dir = VersionManager.get(s.context).getCustomVersions().get(0).versionDir;
        LocalPackagesTest.write(new File(dir, "mods/alpha/manifest.json"), "{\"name\": \"alpha\"}");
        LocalPackagesTest.write(new File(dir, "mods/beta/manifest.json"), "{\"name\": \"beta\"}");
        // A behaviour pack folder with a manifest, next to a world that has level.dat and
        // levelname.txt.
        LocalPackagesTest.write(new File(dir, "games/com.mojang/behavior_packs/bp/manifest.json"), ImportTest.PACK);
        LocalPackagesTest.write(new File(dir, "games/com.mojang/minecraftWorlds/w1/level.dat"), "L");
        LocalPackagesTest.write(new File(dir, "games/com.mojang/minecraftWorlds/w1/levelname.txt"), "Old World");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LinearLayout) main.findViewById(R.id.instance_list)).getChildAt(0).findViewById(R.id.instance_packages).performClick();
        PackagesActivity packages = Served.next(main, PackagesActivity.class);
        click(packages.findViewById(R.id.pkg_fragment_container), "Installed");
        View page = packages.getSupportFragmentManager().findFragmentByTag(PackagesActivity.TAB_INSTALLED).getView();
        // The mods are expected under their folder names, the pack under mcpack/ and its UUID, and
        // the world named "Old World" as mcworld/old-world.
        until(page, () -> texts(page).containsAll(List.of("alpha", "beta", "mcpack/" + LocalPackagesTest.PACK_UUID, "mcworld/old-world")));
    }

    @Test
    public void instanceSettingsLoaderTabInstallsChangesRefreshesAndRemovesTheLoader() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LinearLayout) main.findViewById(R.id.instance_list)).getChildAt(0).findViewById(R.id.instance_settings).performClick();
        InstanceSettingsActivity settings = Served.next(main, InstanceSettingsActivity.class);
        View card = settings.findViewById(R.id.pkg_loader_card);
        View action = card.findViewById(R.id.pkg_loader_action);
        // The loader card loads asynchronously; the action is tapped only once it is enabled and
        // shows Not installed.
        until(card, () -> texts(card).contains("Not installed") && action.isEnabled());
        Spinner versions = card.findViewById(R.id.pkg_loader_version_spinner);
        // For game 1.21.50 the db lists 1.0.0 then 0.9.0, so 1.0.0 is the default choice;
        // startsWith allows extra text after the version.
        assertTrue(String.valueOf(versions.getSelectedItem()).startsWith("1.0.0"));

        action.performClick();
        positive();
        until(card, () -> texts(card).contains("Installed v1.0.0"));
        // The self asset puts the loader's manifest under mods/LeviLamina.
        assertTrue(new File(VersionManager.get(s.context).getCustomVersions().get(0).versionDir, "mods/LeviLamina/manifest.json").isFile());

        // Index 1 is 0.9.0; idling runs the selection listener, which relabels the action.
        versions.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Downgrade", ((TextView) action).getText().toString());
        action.performClick();
        positive();
        until(card, () -> texts(card).contains("Installed v0.9.0"));

        // Refresh reads the version db again.
        LocalPackagesTest.write(new File(s.root, "LiteLDev/levilamina-client-version-db/refs/heads/main/v2/version-db.json"),
                "{\"versions\": {\"1.21.50\": [\"1.0.1\", \"1.0.0\", \"0.9.0\"]}}");
        click(card, "Refresh");
        until(card, () -> versions.getAdapter().getCount() == 3);

        click(card, "Uninstall");
        positive();
        until(card, () -> texts(card).contains("Not installed"));

        // On the Management tab the loader card is hidden and the management pane is shown.
        click(settings.findViewById(R.id.instance_settings_tabs), "Management");
        assertFalse(card.isShown());
        assertTrue(settings.findViewById(R.id.instance_settings_management).isShown());
    }

    @Test
    public void aBuildForAnotherGameOffersANewInstanceWhoseDownloadIsRefused() throws Exception {
        // The package needs @modpack and is built for game 1.21.80, while the instance is on
        // 1.21.50, so the sheet offers a new instance instead of an install.
        s.pkg("github.com/demo/future", 1, 1, "demo", "[]", "{\"@modpack\": \"*\"}", "# Future", "1.0.0@1.21.80");
        PackageActivity page = openPage("Future");
        Dialog sheet = sheet(page, "Future 1.0.0 (modpack)");
        TextView primary = sheet.findViewById(R.id.pkg_install_btn_primary);
        assertEquals("New instance (1.21.80.3)", primary.getText().toString());
        primary.performClick();
        // Runs the work the click posted before the toast is read.
        ShadowLooper.idleMainLooper();
        // Without a signed-in account the game cannot be downloaded, so the launcher shows this
        // toast and opens the download screen.
        assertEquals("Sign in to download the game first.", ShadowToast.getTextOfLatestToast());
        assertEquals(GameDownloadActivity.class.getName(),
                Shadows.shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loaderTabRecoversAnInterruptedTask() throws Exception {
        // A post_install hook gives the install a scripts stage.
        s.repo("demo/hooked", Served.lipToml("github.com/demo/hooked", "") + "hooks = { post_install = [\"true\"] }\n", "1.0.0");
        // Scripts run only with this setting on; without it the SCRIPTS stage, and so the crash,
        // would not be reached.
        FeatureSettings.getInstance().setPkgRunScripts(true);
        GameVersion pack = VersionManager.get(s.context).getCustomVersions().get(0);
        Listener crashing = new Listener() {
            @Override public void log(Level level, String message) { }

            @Override public void progress(String instance, Stage stage, String item, long done, long total, boolean bytes) {
                // Throwing at the scripts stage stops the install part way, with files already
                // written.
                if (stage == Stage.SCRIPTS) throw new Error("power loss");
            }
        };
        try {
            PackageService.get().installPackage(new Cancel(), crashing, pack, "github.com/demo/hooked", "1.0.0");
            throw new AssertionError("the install was cut off");
        } catch (Error expected) {
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LinearLayout) main.findViewById(R.id.instance_list)).getChildAt(0).findViewById(R.id.instance_settings).performClick();
        View card = Served.next(main, InstanceSettingsActivity.class).findViewById(R.id.pkg_loader_card);
        View recover = card.findViewById(R.id.pkg_loader_recover);
        // The Recover button is polled for until it is both shown and enabled.
        until(card, () -> recover.isShown() && recover.isEnabled());
        click(card, "Recover");
        until(card, () -> "Recovered".equals(ShadowToast.getTextOfLatestToast()));
        // Recovery is expected to remove the half-installed mods/hooked folder.
        assertFalse(new File(pack.versionDir, "mods/hooked").exists());
    }

    /** Confirms the launcher dialog shown last. */
    static void positive() {
        // Idling afterwards runs the work the confirmation posts to the main looper.
        Served.dialog().findViewById(R.id.btn_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The row of the installed list that shows this name. */
    static View row(View page, String name) {
        // The search is limited to the installed list, so a matching name elsewhere on the page is
        // not found; the loop climbs to the row holding the menu button.
        View item = Served.find(page.findViewById(R.id.pkg_inst_list), name);
        while (item.findViewById(R.id.pkg_inst_more) == null) item = (View) item.getParent();
        return item;
    }
}
