/*
 * Imports a .mcmodpack archive through the packages screen's install-by-file button and checks
 * both answers to the import's question. pick clicks the button, confirms the first dialog, and
 * answers the document picker request with the file's URI. It then waits for the "Import package"
 * dialog. The test answers that dialog once with the positive button (a new instance, which needs
 * the unpurchased game) and once with the neutral button (an existing instance). It then checks
 * that the package engine's state holds the modpack.
 */
package org.zenlavel.launcher.ui.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenlavel.launcher.ui.activities.SettingsActivityTest.await;
import static org.zenlavel.launcher.core.packages.engine.LocalPackagesTest.write;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.ui.dialogs.InstallProgressDialog;
import org.zenlavel.launcher.util.LauncherStorage;

/** A modpack file picked through the packages screen's file import. */
@RunWith(RobolectricTestRunner.class)
public class ModpackImportTest {
    /**
     * The application context that PackageService, VersionManager and the file paths all use.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /** Picks the file through the header's install-by-file button and waits for the import's question. */
    static Dialog pick(PackagesActivity activity, File file) throws Exception {
        activity.findViewById(R.id.pkg_inst_btn_file).performClick();
        // The file button shows a launcher dialog first; its positive button opens the document
        // picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        // Also takes the next plain started activity off the queue, so later
        // getNextStartedActivity calls see only what the import starts.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        // Answers the picker as if the user had chosen this file.
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // While the import reads the archive a progress dialog is the latest one, so polling waits
        // until it is gone and the question is showing.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof InstallProgressDialog)
                && "Import package".equals(title(ShadowDialog.getLatestDialog())));
        return ShadowDialog.getLatestDialog();
    }

    static String title(Dialog dialog) {
        TextView title = dialog == null ? null : dialog.findViewById(R.id.tv_title);
        // Returns null when there is no dialog, it has no title view or it is no longer showing,
        // so await keeps polling instead of matching a stale dialog.
        return title == null || !dialog.isShowing() ? null : title.getText().toString();
    }

    @Test
    public void modpackGoesIntoAnExistingInstanceAndANewOneWaitsForThePurchase() throws Exception {
        // Resets the service, so this test gets a fresh one.
        PackageService.set(null);
        PackageService.init(context);
        // The instance "pack" is on game 1.21.90, the same game the modpack asks for.
        write(new File(LauncherStorage.getVersionDir(context, "pack"), "version.json"), "{\"versionName\": \"1.21.90\"}");
        GameVersion version = VersionManager.get(context).getCustomVersions().get(0);
        VersionManager.get(context).selectVersion(version);
        File file = new File(context.getCacheDir(), "demo.mcmodpack");
        // The archive holds only lip.toml, which needs @modpack and game 1.21.90 for this device's
        // platform.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("lip.toml"));
            zip.write(("format = 4\nid = \"modpack.local/demo\"\nversion = \"1.0.0\"\n[info]\nname = \"Demo Pack\"\n"
                    + "[[variants.\"\"]]\nside = \"client\"\nplatform = \"" + PackageService.rid() + "\"\n"
                    + "[variants.\"\".deps]\n\"@modpack\" = \"*\"\n\"github.com/LiteLDev/minecraft\" = \"1.21.90\"\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Opens the packages screen for this instance on its "installed" tab.
        PackagesActivity activity = Robolectric.buildActivity(PackagesActivity.class,
                PackagesActivity.intent(context, version, "installed")).setup().get();

        // A new instance needs the game, which is not purchased: the import sends the user to the downloads.
        pick(activity, file).findViewById(R.id.btn_positive).performClick();
        assertEquals("org.zenlavel.launcher.ui.activities.GameDownloadActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The neutral answer lists existing instances under a title naming the pack and its
        // version.
        pick(activity, file).findViewById(R.id.btn_neutral).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        assertEquals("Install Demo Pack 1.0.0 into", title(choose));
        ListView items = choose.findViewById(R.id.dialog_items);
        // Taps the first entry, the only instance here.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        await(() -> "Installed".equals(ShadowToast.getTextOfLatestToast()));
        PackageService service = PackageService.get();
        // The engine for this instance should now record the modpack's id.
        assertTrue(PackageService.find(service.engine(service.resolve(version)).state(), "modpack.local/demo") != null);
    }
}
