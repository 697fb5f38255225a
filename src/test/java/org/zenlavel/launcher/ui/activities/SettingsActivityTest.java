/*
 * Drives the Settings screen end to end under Robolectric. It resets PackageService and the
 * Catalog singleton, puts a 10-byte zip in the download cache, and writes the files that
 * HttpsStandIn serves. It then opens MainActivity's settings tab and builds SettingsActivity from
 * the intent that click queued. The card fills its views off the main thread, so each check of
 * such a value goes through await, which idles the main looper in a polling loop. The steps run in
 * order on one card and one service: cache clean, proxy validation and presets, the two switches,
 * then a catalogue refresh, each asserting both the views and the stored settings.
 */
package org.zenlavel.launcher.ui.activities;

import static org.zenlavel.launcher.core.packages.engine.LocalPackagesTest.write;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.Catalog;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.settings.FeatureSettings;
import org.zenlavel.launcher.ui.packages.SettingsCard;
import org.zenlavel.standin.HttpsStandIn;

/** The shell's Settings tab: the package settings card, driven through its views. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The Robolectric application; PackageService.init and the served directory under its cache
     * folder both hang off it.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * The test starts HttpsStandIn itself, so it is stopped after every test, a failing one
     * included.
     */
    @After
    public void stop() {
        HttpsStandIn.stop();
    }

    /** Runs the main looper until done holds; the card's reads run on PackageService.EXECUTOR. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about five seconds plus looper time. Each
        // pass idles the main looper so results posted back from the executor reach the views.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // On timeout the failure message is the latest toast text, or "null" when there is none,
        // which tends to show what the card reported instead.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), done.getAsBoolean());
    }

    /**
     * Looks only at the latest toast, so an older toast with the same text no longer matches once
     * a newer one replaces it; a missing toast gives false rather than an exception.
     */
    static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsTabRunsThePackageSettingsCard() throws Exception {
        // Resets PackageService and initialises it on this context, so PackageService.get() below
        // returns the instance this test works on.
        PackageService.set(null);
        PackageService.init(context);
        // Catalog's private static field instance is nulled through reflection so no catalogue
        // loaded earlier survives; this is why the age label reads "never fetched" below.
        Field catalog = Catalog.class.getDeclaredField("instance");
        catalog.setAccessible(true);
        catalog.set(null, null);
        PackageService service = PackageService.get();
        // Ten characters give a known size: "Download cache: 10 B" at first, "10 B freed" on
        // cleaning, then "0 B".
        write(new File(service.config().cacheDir(), "old.zip"), "0123456789");
        File served = new File(context.getCacheDir(), "served");
        // The empty mods index and the one-entry version database written next are what the
        // refresh at the end reads, giving "0 packages".
        HttpsStandIn.start(served);
        write(new File(served, "api/v5/mods/index.json"), "{\"mods\": []}");
        write(new File(served, "LiteLDev/levilamina-client-version-db/refs/heads/main/v2/version-db.json"),
                "{\"versions\": {\"1.21.50\": [\"1.0.0\"]}}");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = main.findViewById(R.id.nav_tab_settings);
        assertEquals(View.VISIBLE, tab.getVisibility());
        tab.performClick();
        // The tab click only queues an intent in the shadow; building SettingsActivity from that
        // intent checks the tab really targets this screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        TextView size = activity.findViewById(R.id.pkg_settings_cache_size);
        EditText proxy = activity.findViewById(R.id.pkg_settings_proxy_input);
        Spinner presets = activity.findViewById(R.id.pkg_settings_proxy_preset);
        TextView source = activity.findViewById(R.id.pkg_settings_proxy_source);
        TextView age = activity.findViewById(R.id.pkg_settings_catalog_age);
        // Size and proxy are awaited because they arrive asynchronously; the preset position is
        // checked only once the proxy text is in.
        await(() -> size.getText().toString().equals("Download cache: 10 B"));
        // The default proxy is PROXY_PRESETS[1], and the preset spinner must point at the same
        // index.
        await(() -> proxy.getText().toString().equals(SettingsCard.Model.PROXY_PRESETS[1]));
        assertEquals(1, presets.getSelectedItemPosition());
        assertEquals("Catalogue never fetched", age.getText().toString());

        // The cache clean runs as an inline task and reports what it freed.
        activity.findViewById(R.id.pkg_settings_cache_clean).performClick();
        // Toast and relabelled size are both awaited, since neither has to be set when the click
        // returns.
        await(() -> toasted("Cache cleaned, 10 B freed"));
        await(() -> size.getText().toString().equals("Download cache: 0 B"));

        // A proxy that is not https is refused; a preset is saved as picked; reset clears it.
        proxy.setText("http://proxy.example/https://github.com");
        // Saving a plain-http proxy shows the error view and stores nothing, so
        // configuredGithubProxy stays null.
        activity.findViewById(R.id.pkg_settings_proxy_save).performClick();
        TextView error = activity.findViewById(R.id.pkg_settings_proxy_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertNull(service.configuredGithubProxy());
        // Picking preset 3 saves it with no save click once the looper delivers the spinner
        // selection; the earlier error is hidden again.
        presets.setSelection(3);
        ShadowLooper.idleMainLooper();
        assertEquals(SettingsCard.Model.PROXY_PRESETS[3], service.configuredGithubProxy());
        assertEquals(View.GONE, error.getVisibility());
        await(() -> source.getText().toString().equals("Set by you"));
        // Reset clears the stored proxy at once, while the source label only later returns to a
        // text starting "Default".
        activity.findViewById(R.id.pkg_settings_proxy_reset).performClick();
        assertNull(service.configuredGithubProxy());
        await(() -> source.getText().toString().startsWith("Default"));

        // The switches write the mirror mode and the scripts setting.
        View mirror = activity.findViewById(R.id.pkg_settings_mirror_switch);
        // The expected mode follows the state before the click: mirroring on gives "off", off
        // gives "on", so either starting default passes.
        boolean mirrorWas = PackageService.mirrorEnabled();
        mirror.performClick();
        assertEquals(mirrorWas ? "off" : "on", FeatureSettings.getInstance().getPkgMirrorMode());
        // Only that the stored scripts flag flipped is checked, whatever its starting value.
        boolean scripts = FeatureSettings.getInstance().isPkgRunScripts();
        activity.findViewById(R.id.pkg_settings_scripts_switch).performClick();
        assertFalse(scripts == FeatureSettings.getInstance().isPkgRunScripts());

        // The catalogue refresh fetches from the stand-in and shows the new age.
        activity.findViewById(R.id.pkg_settings_catalog_refresh).performClick();
        // The served mods index is empty, hence 0 packages; the age label then changes from "never
        // fetched".
        await(() -> toasted("Catalogue refreshed: 0 packages"));
        assertTrue(age.getText().toString().startsWith("Catalogue fetched "));
    }
}
