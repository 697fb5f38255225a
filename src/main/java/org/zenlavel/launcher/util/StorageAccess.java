/*
 * Intents for the system's document picker.
 */
package org.zenlavel.launcher.util;

import android.content.Intent;
import android.provider.DocumentsContract;

public final class StorageAccess {
    private static final String DOWNLOADS_AUTHORITY = "com.android.providers.downloads.documents";

    private StorageAccess() {
    }

    /** Picks APK files, opening in the Downloads folder; multiple lets the user pick several. */
    public static Intent downloadsPicker(boolean multiple) {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/vnd.android.package-archive")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
                .putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                        DocumentsContract.buildRootUri(DOWNLOADS_AUTHORITY, "downloads"));
    }
}
