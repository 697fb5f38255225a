/*
 * Installs an image as the launcher's background: the picked document is copied into the app's
 * files as the background image. The callback, on the main thread, says whether it was installed.
 */
package org.zenlavel.launcher.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

public final class LauncherBackgroundController {
    private LauncherBackgroundController() {}

    public static void importBackground(Context context, Uri uri, Consumer<Boolean> done) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                ok = in != null;
                if (ok) Files.copy(in, new File(context.getFilesDir(), "launcher_background").toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                ok = false;
            }
            final boolean result = ok;
            main.post(() -> done.accept(result));
        }).start();
    }
}
