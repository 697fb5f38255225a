/*
 * Lists the image files directly under a Storage Access Framework document tree, sorts them in
 * natural filename order and installs one of them as the background. rotateOnLaunch guards with a
 * process-wide flag and then calls next. next reads the folder URI and play order from
 * PersonalizationManager, lists and picks on a worker thread, and hands the chosen URI to
 * LauncherBackgroundController.importBackground on the main thread. The picked document id is
 * stored as current only after a successful import, and pick uses that id on the next call to
 * advance or to avoid a repeat.
 */
package org.zenlavel.launcher.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Consumer;

/**
 * Background rotation for "folder" mode: lists the images of a user-chosen
 * document tree through direct ContentResolver cursor reads and installs one
 * image per launch in the configured play order.
 */
public final class WallpaperFolder {

    /** Set once the folder has been rotated in this process. */
    private static boolean sRotatedThisLaunch = false;

    private WallpaperFolder() {}

    /**
     * Matched only against the lowercased end of the display name; the MIME type is used to reject
     * directories, never to accept a file.
     */
    private static final String[] EXTENSIONS =
            {".png", ".jpg", ".jpeg", ".webp", ".gif", ".bmp"};

    /**
     * Holds the provider document id that is persisted as current, the display name used as the
     * sort key, and a document URI built inside the tree grant.
     */
    public static final class Image {
        public final String documentId;
        public final String name;
        public final Uri uri;
        public Image(String documentId, String name, Uri uri) {
            this.documentId = documentId;
            this.name = name;
            this.uri = uri;
        }
    }

    /**
     * Runs a full query and sort just to count, so it must stay off the UI thread just like list.
     */
    public static int count(Context context, String treeUriString) {
        return list(context, treeUriString).size();
    }

    /** Whether the name ends in one of the known image extensions (case-insensitive). */
    private static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : EXTENSIONS) {
            if (lower.endsWith(extension)) return true;
        }
        return false;
    }

    /** Image entries of the tree in natural filename order (img2 before img10).
     *  Synchronous raw cursor reads — call off the UI thread. */
    public static List<Image> list(Context context, String treeUriString) {
        List<Image> images = new ArrayList<>();
        // A null folder gives an empty list without touching the resolver.
        if (treeUriString == null) return images;
        try {
            Uri treeUri = Uri.parse(treeUriString);
            // Only direct children of the tree root are queried; subfolders show up as directory
            // rows and are skipped below rather than descended into.
            String rootId = DocumentsContract.getTreeDocumentId(treeUri);
            Uri childrenUri =
                    DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, rootId);
            try (Cursor cursor =
                    context.getContentResolver().query(
                            childrenUri,
                            new String[] {
                                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                DocumentsContract.Document.COLUMN_MIME_TYPE
                            },
                            null, null, null)) {
                // A null cursor ends the loop at once and leaves the list empty.
                while (cursor != null && cursor.moveToNext()) {
                    String documentId = cursor.getString(0);
                    String name = cursor.getString(1);
                    String mime = cursor.getString(2);
                    if (name == null
                            || DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)
                            || !isImage(name)) {
                        continue;
                    }
                    // Building the URI through the tree keeps access under the folder's tree
                    // permission.
                    images.add(new Image(documentId, name,
                            DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId)));
                }
            }
        } catch (Exception ignored) {
            // Unreadable folder -> whatever was collected so far.
        }
        // The sort also runs after a caught exception, so partial results come back ordered;
        // Collections.sort is stable, so names that compare equal, such as "img07" and "img7",
        // keep the cursor's order.
        Collections.sort(images, WallpaperFolder::compareByName);
        return images;
    }

    private static int compareByName(Image a, Image b) {
        return naturalCompare(a.name, b.name);
    }

    /** Natural filename order: digit runs compare by numeric value (leading zeros
     *  ignored), other characters case-insensitively, so "test11" sorts after
     *  "test9" and "2025-01" before "2025-12". */
    private static int naturalCompare(String s1, String s2) {
        // Separate indices are needed because matching digit runs can have different lengths in
        // the two strings.
        int i1 = 0;
        int i2 = 0;
        while (i1 < s1.length() && i2 < s2.length()) {
            char c1 = s1.charAt(i1);
            char c2 = s2.charAt(i2);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int start1 = i1;
                while (i1 < s1.length() && Character.isDigit(s1.charAt(i1))) i1++;
                int start2 = i2;
                while (i2 < s2.length() && Character.isDigit(s2.charAt(i2))) i2++;
                String digits1 = s1.substring(start1, i1);
                String digits2 = s2.substring(start2, i2);
                // The lookahead keeps the last digit, so "000" becomes "0" instead of an empty
                // string.
                String stripped1 = digits1.replaceFirst("^0+(?=.)", "");
                String stripped2 = digits2.replaceFirst("^0+(?=.)", "");
                // A longer stripped run is the larger number: for "9" against "11" the lengths are
                // 1 and 2, so the result is negative and test9 sorts first, with no parsing that
                // could overflow on long runs.
                if (stripped1.length() != stripped2.length()) {
                    return stripped1.length() - stripped2.length();
                }
                // Digit strings of equal length compare lexicographically in numeric order; a tie
                // such as "007" against "7" continues with the next characters.
                int cmp = stripped1.compareTo(stripped2);
                if (cmp != 0) return cmp;
            } else {
                int cmp = Character.compare(
                        Character.toLowerCase(c1), Character.toLowerCase(c2));
                if (cmp != 0) return cmp;
                i1++;
                i2++;
            }
        }
        // Once one string runs out, the one with more characters left sorts later, so "img" comes
        // before "img2".
        return (s1.length() - i1) - (s2.length() - i2);
    }

    /** Pick the next image per play order (sequential wraps by filename;
     *  random avoids an immediate repeat). {@code currentId} may be null. */
    public static Image pick(List<Image> images, String currentId, String playOrder) {
        if (images.isEmpty()) return null;
        int index = -1;
        // Stays -1 when currentId is null or no longer in the folder.
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).documentId.equals(currentId)) index = i;
        }
        if ("sequential".equals(playOrder)) {
            // Advances one step with wraparound: with 3 images, index 2 gives 0, and index -1
            // starts at the first file.
            return images.get((index + 1) % images.size());
        }
        // A single image is returned even if it is current, because the retry loop below could
        // never find another index.
        if (images.size() == 1) return images.get(0);
        Random random = new Random();
        int chosen;
        // Draws again until the index differs from the current one; with index -1, the first draw
        // is always accepted.
        do {
            chosen = random.nextInt(images.size());
        } while (chosen == index);
        return images.get(chosen);
    }

    /** Import the next folder image as background and persist its id on success.
     *  Calls {@code done} with whether an image was installed (false for a missing
     *  folder or no images). Listing and the copy run off-thread, the callback on
     *  the UI thread. */
    public static void next(Context context, java.util.function.Consumer<Boolean> done) {
        Context app = context.getApplicationContext();
        PersonalizationManager manager = new PersonalizationManager(app);
        String treeUriString = manager.getBackgroundFolder();
        // With no folder set, the callback runs synchronously on the caller's thread rather than
        // being posted.
        if (treeUriString == null) {
            done.accept(Boolean.FALSE);
            return;
        }
        new Thread(() -> {
            List<Image> images = list(app, treeUriString);
            Image picked = pick(images,
                    manager.getBackgroundFolderCurrent(),
                    manager.getBackgroundPlayOrder());
            // The import and every callback are posted to the main looper, so done always runs on
            // the UI thread when a folder is set.
            Handler handler = new Handler(Looper.getMainLooper());
            if (picked == null) {
                handler.post(() -> done.accept(Boolean.FALSE));
                return;
            }
            handler.post(() -> LauncherBackgroundController.importBackground(context,
                    picked.uri,
                    success -> {
                        // The current id changes only after a successful import, so a failed
                        // import leaves the sequential position unchanged.
                        if (success) manager.setBackgroundFolderCurrent(picked.documentId);
                        done.accept(success);
                    }));
        }, "WallpaperFolder").start();
    }

    /** Rotates at most once per process; skipped when no folder is assigned. */
    public static void rotateOnLaunch(Context context) {
        // The flag is set before the folder check, so a launch with no folder also uses up this
        // process's single rotation.
        if (sRotatedThisLaunch) return;
        sRotatedThisLaunch = true;
        PersonalizationManager manager = new PersonalizationManager(context);
        if (manager.getBackgroundFolder() == null) return;
        // The result is ignored; the rotation is fire-and-forget.
        next(context, rotated -> {
        });
    }
}
