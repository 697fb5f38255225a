/*
 * Turns game APKs into new instances from a screen: the APKs picked in the system's document
 * picker (copied into the cache first) or a downloaded file set. The instance folder is named after
 * the game version, with "_2", "_3"... when that name is taken. Toasts tell the start and the
 * outcome, and the import-complete listener runs on the main thread after a successful install.
 */
package org.zenlavel.launcher.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.versions.VersionManager;

public final class ApkImportManager {
    private final Activity activity;
    private final ExecutorService executor;
    /**
     * Runs on the main thread after a successful install has reloaded the version list; while
     * null, nothing runs.
     */
    private Runnable onImportComplete;

    /** executor runs the copies and installs; null gives the manager its own thread. */
    public ApkImportManager(Activity activity, ExecutorService executor) {
        this.activity = activity;
        // The same executor is handed to ApkInstaller, so with the default single thread the cache
        // copy and the install run one after the other.
        this.executor = executor != null ? executor : Executors.newSingleThreadExecutor();
    }

    public void setOnImportCompleteListener(Runnable listener) {
        onImportComplete = listener;
    }

    /** Takes the result of StorageAccess.downloadsPicker. */
    public void handleActivityResult(int resultCode, Intent data) {
        // A cancelled picker or an empty result ends here without a toast.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        List<Uri> picked = new ArrayList<>();
        ClipData clip = data.getClipData();
        // With multiple selection the picks arrive as ClipData; a single pick comes only through
        // getData, so that is the fallback.
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) picked.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) picked.add(data.getData());
        if (picked.isEmpty()) return;
        executor.execute(() -> {
            File folder = new File(activity.getCacheDir(), "apk_import");
            List<File> files = new ArrayList<>();
            try {
                folder.mkdirs();
                for (int i = 0; i < picked.size(); i++) {
                    // Copies are named by pick order (0.apk, 1.apk...), so the first picked file
                    // is the one read for the version and installed as base.apk; REPLACE_EXISTING
                    // overwrites copies left from an earlier import.
                    File copy = new File(folder, i + ".apk");
                    try (InputStream in = activity.getContentResolver().openInputStream(picked.get(i))) {
                        // openInputStream may return null; turning that into an IOException sends
                        // it through the same cleanup and failure toast.
                        if (in == null) throw new IOException("Cannot open " + picked.get(i));
                        Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    files.add(copy);
                }
                String versionName = ApkInstaller.versionName(activity, files.get(0));
                // Only the first file is checked, so picking a split before the game's base APK
                // fails here.
                if (versionName == null) throw new IOException(activity.getString(R.string.apk_import_not_game));
                // install shows a toast, so it is posted to the main thread; the install work
                // itself goes back to the executor.
                activity.runOnUiThread(() -> install(files, versionName, true));
            } catch (IOException e) {
                // Removes the copies made so far; the apk_import folder itself stays.
                for (File file : files) file.delete();
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        activity.getString(R.string.apk_import_failed, e.getMessage()), Toast.LENGTH_LONG).show());
            }
        });
    }

    /** Installs a downloaded build's APKs (base first) as a new instance. */
    public void installDownloadedFiles(List<File> files, String versionName) {
        // The downloaded files are kept (dropFiles false). install shows a toast directly, so this
        // is meant to be called on the main thread.
        install(files, versionName, false);
    }

    private void install(List<File> files, String versionName, boolean dropFiles) {
        String base = LauncherStorage.sanitizeProfileId(versionName);
        String dirName = base;
        // Suffixes replace rather than stack: with "1.21" and "1.21_2" taken, the loop tries
        // "1.21_2", then settles on "1.21_3".
        for (int n = 2; LauncherStorage.getVersionDir(activity, dirName).exists(); n++) dirName = base + "_" + n;
        // Effectively final copy, because the callback's lambda cannot capture the reassigned
        // dirName.
        String instance = dirName;
        Toast.makeText(activity, activity.getString(R.string.apk_import_started, versionName), Toast.LENGTH_SHORT).show();
        // ApkInstaller calls these on the executor thread; progress is ignored, and any toast goes
        // through runOnUiThread.
        new ApkInstaller(activity, executor, new ApkInstaller.InstallCallback() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onSuccess(String installedVersion) {
                // Only cache copies from the picker are deleted, whether the install succeeds or
                // fails.
                if (dropFiles) for (File file : files) file.delete();
                // Reloading before the listener is posted lets the new instance show up when the
                // listener refreshes the screen.
                VersionManager.get(activity).loadAllVersions();
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, activity.getString(R.string.apk_import_done, installedVersion, instance),
                            Toast.LENGTH_LONG).show();
                    if (onImportComplete != null) onImportComplete.run();
                });
            }

            @Override
            public void onError(String message) {
                if (dropFiles) for (File file : files) file.delete();
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        activity.getString(R.string.apk_import_failed, message), Toast.LENGTH_LONG).show());
            }
        }).installFiles(files, instance);
    }
}
