/*
 * Exercises the package browser through its views against a catalogue that Served builds, with
 * HttpsStandIn stopped after each test. Each test opens PackagesActivity from the first instance
 * row on MainActivity. It then drives search, paging, the filter sheet, refresh, the guide link,
 * package pages and the loader filter, waiting with Served.until where results arrive later.
 * Versions given to s.pkg read as package version, then "@", then the game version it runs on,
 * which the versions tab groups by. The landscape width qualifiers give every test the same wide
 * layout.
 */
package org.zenlavel.launcher.ui.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zenlavel.launcher.ui.packages.Served.click;
import static org.zenlavel.launcher.ui.packages.Served.texts;
import static org.zenlavel.launcher.ui.packages.Served.until;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.LeviLamina;
import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.core.packages.engine.Listener;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.ui.activities.MainActivity;
import org.zenlavel.standin.HttpsStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class BrowseTest {
    Served s;

    @Before
    public void serve() throws Exception {
        // A new Served for each test; the two packages differ in author, tag and the counts that
        // decide the popularity order.
        s = new Served();
        s.pkg("github.com/demo/tool", 5, 100, "demo", "[\"utility\"]", "{}", "# Demo tool", "1.2.0@1.21.50", "1.0.0@1.21.60");
        s.pkg("github.com/acme/maps", 50, 9000, "acme", "[\"world\"]", "{}", "# Maps", "2.0.0@1.21.50");
    }

    @After
    public void stop() {
        HttpsStandIn.stop();
    }

    /**
     * Clicks the packages button on the first instance row, then takes the PackagesActivity that
     * click started through Served.next.
     */
    PackagesActivity openFromStart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout list = main.findViewById(R.id.instance_list);
        list.getChildAt(0).findViewById(R.id.instance_packages).performClick();
        return Served.next(main, PackagesActivity.class);
    }

    @Test
    public void startOpensTheCatalogueOfTheSelectedInstance() throws Exception {
        // Twenty more packages make 22, which at 20 a page gives two pages; the ids use two-digit
        // numbers so they stay distinct.
        for (int i = 0; i < 20; i++) s.pkg(String.format("github.com/bulk/p%02d", i), 1, i, "bulk", "[]", "{}", "", "1.0.0@1.21.50");
        PackagesActivity packages = openFromStart();
        View page = packages.findViewById(R.id.pkg_fragment_container);
        until(() -> texts(page).contains("Maps"));
        assertTrue(texts(page).contains("Instance: Pack (1.21.50)"));
        // 22 packages, 20 a page.
        assertTrue(texts(page).toString(), texts(page).contains("Page 1 of 2"));
        // Page 2 holds 22 - 20 = 2 results; pkg_results has one child besides the rows, hence the
        // minus one.
        click(page, "2");
        assertTrue(texts(page).contains("Page 2 of 2"));
        assertEquals(2, ((ViewGroup) packages.findViewById(R.id.pkg_results)).getChildCount() - 1);

        EditText search = packages.findViewById(R.id.pkg_search_box);
        // "map" leaves Maps and drops Tool; clearing the box and searching again restores the full
        // list before the filters are tried.
        search.setText("map");
        packages.findViewById(R.id.pkg_btn_search).performClick();
        assertTrue(texts(page).contains("Maps"));
        assertFalse(texts(page).contains("Tool"));
        search.setText("");
        packages.findViewById(R.id.pkg_btn_search).performClick();

        // The filter sheet: sort by popularity, then include the "world" tag.
        packages.findViewById(R.id.pkg_btn_filters).performClick();
        View sheet = Served.dialog();
        sheet.findViewById(R.id.pkg_spinner_sort).performClick();
        // Popularity puts Maps first, as its counts passed to s.pkg are higher than Tool's.
        Served.pick("Popularity");
        assertEquals("Maps", ((TextView) packages.findViewById(R.id.pkg_results).findViewById(R.id.pkg_pkg_name)).getText());
        // The tag label carries its count, and picking it changes the confirm button to "Show 1
        // result" before anything is applied.
        click(sheet, "world (1)");
        assertTrue(texts(sheet).contains("Show 1 result"));
        click(sheet, "Show 1 result");
        assertTrue(texts(packages.findViewById(R.id.pkg_active_filters)).contains("world"));
        assertFalse(texts(page).contains("Tool"));
        packages.findViewById(R.id.pkg_btn_filters).performClick();
        // Clear all drops the tag filter, so Tool is listed again.
        click(Served.dialog(), "Clear all");
        assertTrue(texts(page).contains("Tool"));

        // Refresh fetches the catalogue again; when that fails the old copy stays, marked stale.
        s.pkg("github.com/new/fresh", 1, 1, "new", "[]", "{}", "", "1.0.0@1.21.50");
        search.setText("fresh");
        packages.findViewById(R.id.pkg_btn_search).performClick();
        assertTrue(texts(page).contains("No packages found."));
        packages.findViewById(R.id.pkg_btn_refresh).performClick();
        until(() -> texts(page).contains("Fresh"));
        assertFalse(packages.findViewById(R.id.pkg_stale_banner).isShown());
        // Deleting the served api folder makes the next refresh fail; the list keeps Fresh from
        // the last good fetch and the stale banner appears.
        org.zenlavel.launcher.core.packages.engine.Config.delete(new File(s.root, "api"));
        packages.findViewById(R.id.pkg_btn_refresh).performClick();
        until(() -> packages.findViewById(R.id.pkg_stale_banner).isShown());
        assertTrue(texts(page).contains("Fresh"));

        // The guide button asks first; confirming starts an ACTION_VIEW on an https address.
        packages.findViewById(R.id.pkg_btn_guide).performClick();
        click(Served.dialog(), "Open the guide");
        Intent guide = Shadows.shadowOf(packages).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertTrue(guide.getDataString().startsWith("https://"));
    }

    @Test
    public void packagePageShowsReadmeVariantsVersionsShareAndAuthor() throws Exception {
        // The variant is set before extra is added, the package that later offers a lite variant.
        s.variant = "lite";
        s.pkg("github.com/demo/extra", 1, 1, "demo", "[]", "{}", "Extra", "1.0.0@1.21.50");
        PackagesActivity packages = openFromStart();
        View list = packages.findViewById(R.id.pkg_fragment_container);
        until(() -> texts(list).contains("Tool"));
        click(list, "Tool");
        // Served.forResult returns the intent started for a result; giving PackageActivity a
        // calling activity lets it hand a result back.
        Intent open = Served.forResult(packages, PackageActivity.class);
        ActivityController<PackageActivity> controller = Robolectric.buildActivity(PackageActivity.class, open);
        Shadows.shadowOf(controller.get()).setCallingActivity(packages.getComponentName());
        PackageActivity page = controller.setup().get();
        View root = page.findViewById(R.id.pkg_pkg_content);
        // Waits for the title and for the readme loading view to be hidden, that is, the readme
        // has loaded.
        until(() -> texts(root).contains("Tool") && !page.findViewById(R.id.pkg_pkg_readme_loading).isShown());
        // The markdown readme arrives in the WebView as HTML, with the heading's id derived from
        // its text "Demo tool".
        String html = Shadows.shadowOf((WebView) page.findViewById(R.id.pkg_pkg_readme)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1 id=\"demo-tool\">Demo tool</h1>"));
        assertTrue(texts(root).contains("by demo"));
        assertTrue(texts(root).contains("ID: github.com/demo/tool"));

        // Versions, grouped by the game versions they run on.
        click(root, "Versions");
        // The versions tab first shows the 1.21.60 group, so only Tool 1.0.0 is listed until the
        // 1.21.50 group is picked.
        until(root, () -> texts(root).contains("Tool 1.0.0"));
        assertTrue(texts(root).contains("Game 1.21.60"));
        assertFalse(texts(root).contains("Tool 1.2.0"));
        click(root, "Game 1.21.50");
        assertTrue(texts(root).contains("Tool 1.2.0"));

        click(root, "Share");
        // Share goes through a chooser whose wrapped intent carries the package id in its text.
        Intent share = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("demo/tool"));

        // "More by demo" hands the author back to the list as a filter.
        click(root, "Details");
        // "More by demo" finishes the page with a result, which is fed back to the list by hand;
        // the list then keeps only demo's packages, so Extra shows and Maps does not.
        click(root, "More by demo");
        assertTrue(page.isFinishing());
        Shadows.shadowOf(packages).receiveResult(open, Shadows.shadowOf(page).getResultCode(), Shadows.shadowOf(page).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(texts(list).contains("Extra"));
        assertFalse(texts(list).contains("Maps"));

        // A package with variants offers them on its page.
        click(list, "Extra");
        // This page is opened without a calling activity, since only its variants are checked.
        PackageActivity extra = Robolectric.buildActivity(PackageActivity.class,
                Served.forResult(packages, PackageActivity.class)).setup().get();
        until(() -> texts(extra.findViewById(R.id.pkg_pkg_content)).contains("Extra"));
        extra.findViewById(R.id.pkg_pkg_tab_versions).performClick();
        Spinner variants = extra.findViewById(R.id.pkg_pkg_variant_spinner);
        assertTrue(extra.findViewById(R.id.pkg_pkg_variant_row).isShown());
        // Two entries, the base package and lite, whose label pairs the name with the id followed
        // by "#lite".
        assertEquals(2, variants.getAdapter().getCount());
        assertEquals("lite  ·  github.com/demo/extra#lite", variants.getAdapter().getItem(1));
        // Idling delivers the spinner selection, which reloads the versions for the lite variant.
        variants.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertTrue(texts(extra.findViewById(R.id.pkg_pkg_content)).contains("Extra 1.0.0"));
    }

    @Test
    public void loaderFilterPickedAsAllStaysAllAfterARefresh() throws Exception {
        // Installs LeviLamina 1.0.0 into the first custom version; the test requires an empty
        // string back.
        assertEquals("", LeviLamina.install(new Cancel(), Listener.NONE,
                VersionManager.get(s.context).getCustomVersions().get(0), "1.0.0"));
        PackagesActivity packages = openFromStart();
        View page = packages.findViewById(R.id.pkg_fragment_container);
        View refresh = packages.findViewById(R.id.pkg_btn_refresh);
        packages.findViewById(R.id.pkg_btn_filters).performClick();
        View sheet = Served.dialog();
        TextView loader = sheet.findViewById(R.id.pkg_spinner_ll);
        // The installed loader preselects its version, which hides packages without loader ranges.
        until(sheet, () -> "1.0.0".equals(loader.getText().toString()) && refresh.isEnabled());
        assertFalse(texts(page).contains("Tool"));

        loader.performClick();
        // Choosing all loader versions and applying shows both packages.
        Served.pick("All loader versions");
        click(sheet, "Show 2 results");
        assertTrue(texts(page).contains("Tool"));
        // After a refresh the "all" choice must stay rather than go back to the installed version:
        // both packages remain listed and the sheet still reads "All loader versions".
        refresh.performClick();
        until(page, refresh::isEnabled);
        assertTrue(texts(page).contains("Tool"));
        assertTrue(texts(page).contains("Maps"));
        packages.findViewById(R.id.pkg_btn_filters).performClick();
        assertEquals("All loader versions", ((TextView) Served.dialog().findViewById(R.id.pkg_spinner_ll)).getText().toString());
    }
}
