/*
 * Installs a game build given as APK files (a base APK and its splits) as a new instance: the
 * files are copied into a new folder under the Minecraft root with a version.json naming the
 * game version, which is what VersionManager lists. The work runs on the given executor; the
 * callback hears progress (0..100) and the outcome on that thread.
 */
package org.zenlavel.launcher.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.zenlavel.launcher.core.versions.VersionManager;

public final class ApkInstaller {

    public interface InstallCallback {
        void onProgress(int percent);

        void onSuccess(String versionName);

        void onError(String message);
    }

    private final Context context;
    private final ExecutorService executor;
    private final InstallCallback callback;

    public ApkInstaller(Context context, ExecutorService executor, InstallCallback callback) {
        this.context = context.getApplicationContext();
        this.executor = executor;
        this.callback = callback;
    }

    /** The game version an APK holds, or null when it is not the game's APK. */
    public static String versionName(Context context, File apk) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        return info != null && VersionManager.GAME_PACKAGE.equals(info.packageName) ? info.versionName : null;
    }

    /** Installs files (the base APK first) as the instance folder dirName. */
    public void installFiles(List<File> files, String dirName) {
        executor.execute(() -> {
            File dir = LauncherStorage.getVersionDir(context, dirName);
            File part = new File(dir.getParentFile(), dirName + ".part");
            try {
                String versionName = files.isEmpty() ? null : versionName(context, files.get(0));
                if (versionName == null) throw new IOException("Not a Minecraft APK");
                if (dir.exists()) throw new IOException(dirName + " already exists");
                deleteTree(part);
                if (!part.mkdirs()) throw new IOException("Cannot create " + part);
                long total = 0, done = 0;
                for (File file : files) total += file.length();
                byte[] buffer = new byte[64 * 1024];
                for (int i = 0; i < files.size(); i++) {
                    File target = new File(part, i == 0 ? "base.apk" : files.get(i).getName());
                    try (InputStream in = Files.newInputStream(files.get(i).toPath());
                         OutputStream out = new FileOutputStream(target)) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            callback.onProgress((int) (done * 100 / Math.max(1, total)));
                        }
                    }
                }
                JsonObject info = new JsonObject();
                info.addProperty("versionName", versionName);
                info.addProperty("name", dirName);
                Files.write(new File(part, VersionManager.VERSION_INFO).toPath(),
                        info.toString().getBytes(StandardCharsets.UTF_8));
                if (!part.renameTo(dir)) throw new IOException("Cannot move " + part);
                callback.onSuccess(versionName);
            } catch (IOException | RuntimeException e) {
                deleteTree(part);
                callback.onError(e.getMessage());
            }
        });
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
