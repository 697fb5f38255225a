/*
 * Installs content that the user picked through the Storage Access Framework, either a whole
 * folder tree or a single document, by handing a label and a deferred creator to
 * PackageActions.installSource. Each creator copies the picked content into a local File via
 * LocalSources.Saf, then lands it in the package service's data directory under a fresh
 * PackageService.rid() id and returns the landed source. installPrepared skips the copy for
 * callers that already hold a label and a supplier.
 */
package org.zenlavel.launcher.ui.packages;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.concurrent.Callable;

import org.zenlavel.launcher.core.packages.ContentPackages;
import org.zenlavel.launcher.core.packages.LocalSources;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.versions.GameVersion;

/**
 * SAF-backed content installation.
 */
public final class ContentImport {

    private ContentImport() {}

    public static void installFolder(Activity activity, GameVersion version,
                                     Uri treeUri, PackageActions.Done done) {
        // The deferred callables capture the application context rather than the activity itself.
        Context appContext = activity.getApplicationContext();
        PackageActions.installSource(activity, version, () -> folderLabel(treeUri),
                () -> {
                    File bundleDir = LocalSources.Saf.importTree(appContext, treeUri);
                    return ContentPackages.land(PackageService.get().dataDir(), bundleDir,
                            bundleDir.getName(), PackageService.rid()).source;
                }, done);
    }

    public static void installFile(Activity activity, GameVersion version,
                                   Uri uri, String displayName,
                                   PackageActions.Done done) {
        Context appContext = activity.getApplicationContext();
        // The same probe serves as the install label and, inside the creator, names the landed
        // file, so both always agree.
        Callable<String> probe = () -> fileDisplayName(displayName, appContext, uri);
        Callable<String> createSupplier = () -> {
            String name = probe.call();
            // The document is copied locally before landing, because ContentPackages.land takes a
            // File.
            File file = LocalSources.Saf.importDocument(appContext, uri);
            return ContentPackages.land(PackageService.get().dataDir(), file, name,
                    PackageService.rid()).source;
        };
        PackageActions.installSource(activity, version, probe, createSupplier, done);
    }

    public static void installPrepared(Activity activity, GameVersion version,
                                       String label, Callable<String> supplier,
                                       PackageActions.Done done) {
        PackageActions.installSource(activity, version, label, supplier, done);
    }

    /** Folder label shown while the install runs. */
    private static String folderLabel(Uri treeUri) {
        return InstalledFragment.folderLabel(treeUri);
    }

    /**
     * Returns the given name, or the picked document's display name when it is null.
     */
    private static String fileDisplayName(String fallback, Context appContext, Uri uri) {
        // A caller-supplied name always wins; the provider is only asked when none was given.
        if (fallback != null) return fallback;
        // "content.zip" is passed as the fallback name for the provider lookup.
        return LocalSources.Saf.displayName(appContext, uri, "content.zip");
    }
}
