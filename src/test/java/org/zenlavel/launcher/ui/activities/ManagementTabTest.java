/*
 * Opens an instance's settings from its main-screen row, switches to the management tab, and
 * checks the storage picker and the modpack export. The shared export helper walks the preview
 * dialog, the create-document picker and a registered output stream, and hands back the dialog
 * current once the file is picked. The test first cancels a write held on its first byte and
 * expects the stream closed and no dialog after the progress one. It then lets a second export
 * finish, reads the zip it wrote, and follows the finished dialog into a share chooser.
 */
package org.zenlavel.launcher.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zenlavel.launcher.ui.activities.SettingsActivityTest.await;
import static org.zenlavel.launcher.core.packages.engine.LocalPackagesTest.write;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.InstanceContent;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.util.LauncherStorage;

/** An instance's management tab: content storage choice and export as a modpack. */
@RunWith(RobolectricTestRunner.class)
public class ManagementTabTest {
    /**
     * The application context, so preferences and instance files outlive the activities built from
     * it.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /** Exports through the preview and the picker into out; returns the write's progress dialog. */
    static Dialog export(InstanceSettingsActivity activity, OutputStream out) throws Exception {
        activity.findViewById(R.id.pkg_manage_export).performClick();
        // The preview counts as shown only once its items view exists; its positive button then
        // asks for a file to create.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.pkg_modpack_export_items) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        // For the instance folder "pack", the suggested file name is pack-1.0.0.mcmodpack.
        assertEquals("pack-1.0.0.mcmodpack", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Keys the content URI on the stream's hash so that each export registers its own stream.
        Uri picked = Uri.parse("content://documents/" + out.hashCode());
        // Output opened on that URI through the content resolver goes straight to out.
        shadowOf(activity.getContentResolver()).registerOutputStream(picked, out);
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Read right after the result is delivered, before a finished export replaces it with
        // another dialog.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void managementTabChoosesStorageAndExportsAModpack() throws Exception {
        // Clears the package service and initializes it against this context, so state left by
        // another test does not carry over.
        PackageService.set(null);
        PackageService.init(context);
        // Writing version.json into the "pack" folder makes it the first custom version.
        write(new File(LauncherStorage.getVersionDir(context, "pack"), "version.json"), "{\"versionName\": \"1.21.50\"}");
        GameVersion version = VersionManager.get(context).getCustomVersions().get(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LinearLayout) main.findViewById(R.id.instance_list)).getChildAt(0).findViewById(R.id.instance_settings).performClick();
        InstanceSettingsActivity activity = Robolectric.buildActivity(InstanceSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((ViewGroup) activity.findViewById(R.id.instance_settings_tabs)).getChildAt(1).performClick();
        TextView storage = activity.findViewById(R.id.pkg_manage_storage);
        assertTrue(storage.isShown());
        // Before any choice, the storage label reads internal version isolation.
        assertEquals("Version isolation (Internal)", storage.getText().toString());

        storage.performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView rows = (ListView) popup.getContentView();
        // Picks the option at index 2, which the label and the saved storage_type then report as
        // external version isolation.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        assertEquals("Version isolation (External)", storage.getText().toString());
        assertEquals("VERSION_ISOLATION_EXTERNAL", context.getSharedPreferences("content_management", Context.MODE_PRIVATE)
                .getString("storage_type", null));
        // The world goes under the game data folder for the chosen storage, and the export must
        // pick it up as a .mcworld entry.
        File world = new File(InstanceContent.gameDataDir(context, version), "minecraftWorlds/w1");
        write(new File(world, "levelname.txt"), "My World");
        write(new File(world, "level.dat"), "level");

        // A write cancelled from its progress dialog ends quietly.
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        // The first byte written signals writing and then blocks until resume, so the cancel lands
        // while the write is running on another thread; close signals closed.
        OutputStream held = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                writing.countDown();
                try {
                    resume.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }

            @Override
            public void close() {
                closed.countDown();
            }
        };
        Dialog progress = export(activity, held);
        // The write has started before its progress dialog is cancelled.
        assertTrue(writing.await(5, TimeUnit.SECONDS));
        progress.cancel();
        // Runs the main looper so the cancel is handled before the blocked write is released.
        ShadowLooper.idleMainLooper();
        resume.countDown();
        // Even after a cancel, the export must close the stream.
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        // A quiet end: no error or result dialog came after the progress dialog, and that dialog
        // is gone.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Dialog writer = export(activity, out);
        // The export finishes off the main thread, so the test waits for a new showing dialog
        // titled "Modpack exported".
        await(() -> ShadowDialog.getLatestDialog() != writer && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString().equals("Modpack exported"));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            // lip.toml must be the first entry, and a .mcworld entry must follow among the rest.
            assertEquals("lip.toml", zip.getNextEntry().getName());
            String names = "";
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names += e.getName() + "\n";
            assertTrue(names, names.contains(".mcworld"));
        }
        // The finished dialog's positive button shares the file through a chooser wrapping
        // ACTION_SEND.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
