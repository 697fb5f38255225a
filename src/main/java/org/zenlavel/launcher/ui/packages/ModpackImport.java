/*
 * Imports a picked file in three stages. The file is read on PackageService's executor, and the
 * list of installed instances is captured on the UI thread before that work starts. For a modpack,
 * the worker works out which existing instances satisfy its game and loader ranges, and which game
 * release and loader a new instance could use. The outcome travels back in a Read to the main
 * thread, which shows an error, a create-or-existing confirmation, or an instance picker. A .toml
 * file is first wrapped into a temporary package directory before it is imported.
 */
package org.zenlavel.launcher.ui.packages;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.CatalogModels;
import org.zenlavel.launcher.core.packages.InstallPlanner;
import org.zenlavel.launcher.core.packages.LeviLamina;
import org.zenlavel.launcher.core.packages.LocalSources;
import org.zenlavel.launcher.core.packages.ModpackExport;
import org.zenlavel.launcher.core.packages.ModpackSetup;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.core.packages.engine.Config;
import org.zenlavel.launcher.core.packages.engine.PackageEngine;
import org.zenlavel.launcher.core.packages.engine.PackageException;
import org.zenlavel.launcher.core.play.GameRelease;
import org.zenlavel.launcher.core.play.VersionCatalog;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.ui.dialogs.CustomAlertDialog;
import org.zenlavel.launcher.ui.dialogs.InstallProgressDialog;

/**
 * Imports a package or modpack file. A modpack is confirmed first and then either gets a NEW
 * instance (prepared by {@link ModpackSetup#prepare}) that it is installed into, or is installed
 * into a compatible instance the user picks. A plain package is installed into an instance the
 * user picks.
 */
public final class ModpackImport {
  /** The result of reading an imported file, built on a worker thread and acted on in the main thread. */
  public static final class Read {
    String error; // non-null when reading the source failed
    File file;
    PackageEngine.PackageInfo info;
    InstallPlanner.SetupTarget target; // set only for a modpack the device can prepare a game for
    /**
     * Loader version ranges taken from the package's dependencies.
     */
    List<String> llRanges = new ArrayList<>();
    /**
     * Game version ranges taken from the package's dependencies.
     */
    List<String> gameRanges = new ArrayList<>();
    /**
     * Filled only for a modpack. It holds the installed instances whose game version and installed
     * loader satisfy both range lists.
     */
    final List<GameVersion> compatibleInstances = new ArrayList<>();
  }

  private ModpackImport() {}

  public static void start(Activity activity, Uri uri, String fileName) {
    if (activity.isFinishing() || activity.isDestroyed()) return;
    InstallProgressDialog dialog = new InstallProgressDialog(activity);
    dialog.setTitleText(activity.getString(R.string.pkg_modpack_import_title));
    dialog.setStatusText(activity.getString(R.string.pkg_modpack_import_reading));
    dialog.setProgress(0);
    dialog.show();
    Context appCtx = activity.getApplicationContext();
    Handler main = new Handler(Looper.getMainLooper());
    // The instance list is read here on the UI thread, so the worker only sees this snapshot.
    List<GameVersion> installed = PackagesActivity.Instances.all(activity);
    PackageService.EXECUTOR.execute(
        () -> readAndReport(appCtx, uri, fileName, installed, main, dialog, activity));
  }

  /** Reads the source on a worker thread and hands the result to the UI thread. */
  private static void readAndReport(
      Context appCtx,
      Uri uri,
      String fileName,
      List<GameVersion> installed,
      Handler main,
      InstallProgressDialog dialog,
      Activity activity) {
    // A modpack-style name lets read reject a file that turns out not to be a modpack. The .toml
    // extension decides how the file is imported.
    String modpackName = ModpackExport.isModpackFile(fileName) ? fileName : null;
    Read read = read(appCtx, uri, modpackName, isPackageFile(fileName), installed);
    main.post(() -> showReadResult(dialog, activity, read));
  }

  /** Acts on the read result once the worker has finished, back on the UI thread. */
  private static void showReadResult(
      InstallProgressDialog dialog, Activity activity, Read read) {
    dialog.dismiss();
    if (activity.isFinishing() || activity.isDestroyed()) return;
    if (read.error != null) {
      new CustomAlertDialog(activity)
          .setTitleText(activity.getString(R.string.pkg_modpack_import_title))
          .setMessage(activity.getString(R.string.pkg_modpack_import_failed, read.error))
          .setPositiveButton(activity.getString(R.string.confirm), null)
          .show();
    } else if (read.info.modpack && read.target == null) {
      chooseInstance(activity, read, read.compatibleInstances);
    } else if (read.info.modpack) {
      confirmModpack(activity, read);
    } else {
      // A plain package belongs in an instance of a game version, so pick one
      // (no "create new" for non-modpacks).
      chooseInstance(activity, read);
    }
  }

  /** Install step for a new modpack instance: installs the imported source into it. */
  private static String installSourceStep(
      Activity activity, Read read, String filePath, TaskSession.Tools sink, GameVersion into) {
    sink.addLog(TaskSession.LogLevel.INFO, activity.getString(R.string.pkg_log_install, title(read.info)));
    return PackageService.get().installSource(sink.cancel(), sink.listener(), into, filePath);
  }

  /**
   * Each check returns early with only error set, so the first failing check decides the message.
   * A plain package returns with no target and no compatible instances.
   */
  private static Read read(
      Context appCtx, Uri uri, String modpackName, boolean tomlPackage, List<GameVersion> installed) {
    Read read = new Read();
    try {
      // A .toml file is wrapped as a package directory first. Any other file is imported as a
      // storage-framework document.
      read.file = tomlPackage ? importPackageFile(appCtx, uri) : LocalSources.Saf.importDocument(appCtx, uri);
      read.info = PackageEngine.readPackage(read.file, PackageService.rid());
    } catch (IOException | PackageException | RuntimeException unexpected) {
      read.error = String.valueOf(unexpected.getMessage());
      return read;
    }
    // The package has no entry for this device's runtime id, so it cannot be installed here.
    if (!read.info.hasEntry) {
      read.error = appCtx.getString(R.string.pkg_modpack_import_no_entry, PackageService.rid());
      return read;
    }
    CatalogModels.PackageFile pkg = CatalogModels.PackageFile.of(read.info.version, read.info.deps);
    read.llRanges.addAll(pkg.llRanges);
    read.gameRanges.addAll(pkg.gameRanges);

    // A file named like a modpack must actually be one; otherwise the name is echoed back in the
    // error.
    if (modpackName != null && !read.info.modpack) {
      read.error = appCtx.getString(R.string.pkg_not_a_modpack, modpackName);
      return read;
    }
    if (!read.info.modpack) {
      return read;
    }
    // With no game range and no loader range, there is nothing to match instances or releases
    // against.
    if (read.gameRanges.isEmpty() && read.llRanges.isEmpty()) {
      read.error = appCtx.getString(R.string.pkg_modpack_import_no_game_dependency);
      return read;
    }

    // The loader database is loaded only when loader ranges exist. If loading fails, the failure
    // is logged and llDb stays null for setupTarget.
    LeviLamina.Db llDb = null;
    if (!read.llRanges.isEmpty()) {
      try {
        llDb = LeviLamina.DbClient.get().load(new Cancel(), false).db;
      } catch (PackageService.Failure | RuntimeException unavailable) {
        PackageService.warn(
            "modpack import: LeviLamina database unavailable: " + unavailable.getMessage());
      }
    }
    // The game version must match gameRanges. Without loader ranges, that match is enough.
    // Otherwise the instance must also have the loader installed at a version inside llRanges.
    for (GameVersion v : installed) {
      if (!CatalogModels.Versions.gameCompatible(v.versionCode, read.gameRanges)) continue;
      if (read.llRanges.isEmpty()) {
        read.compatibleInstances.add(v);
        continue;
      }
      CatalogModels.InstallState state =
          PackageService.get().installState(v, "github.com/LiteLDev/LeviLamina");
      if (state.installed && CatalogModels.Versions.compatible(state.installedVersion, read.llRanges)) {
        read.compatibleInstances.add(v);
      }
    }

    VersionCatalog catalog = new VersionCatalog(appCtx);
    List<GameRelease> candidates = ModpackSetup.availableGames(appCtx, catalog.cached());
    read.target = InstallPlanner.setupTarget(read.llRanges, read.gameRanges, llDb, candidates);
    if (read.target == null && read.compatibleInstances.isEmpty()) {
      // The cache is the fast path; a match among releases we only know remotely still wins,
      // so one refresh is worth it before giving up — exactly once, never in a loop.
      try {
        candidates = ModpackSetup.availableGames(appCtx, catalog.refresh());
        read.target =
            InstallPlanner.setupTarget(read.llRanges, read.gameRanges, llDb, candidates);
      } catch (IOException offline) {
        PackageService.warn("modpack import: could not refresh Minecraft releases", offline);
      } finally {
        catalog.close();
      }
      // The message depends on which range lists are present. For example, game ranges A and B
      // become "A || B", and loader ranges are joined with spaces.
      if (read.target == null) {
        String llWant = String.join(" ", read.llRanges);
        String gameWant = String.join(" || ", read.gameRanges);
        if (read.gameRanges.isEmpty()) {
          read.error = appCtx.getString(R.string.pkg_modpack_import_no_game, llWant);
        } else if (read.llRanges.isEmpty()) {
          read.error = appCtx.getString(R.string.pkg_modpack_import_no_game_release, gameWant);
        } else {
          read.error =
              appCtx.getString(R.string.pkg_modpack_import_no_release_loader, gameWant, llWant);
        }
      }
    } else {
      catalog.close();
    }
    return read;
  }

  /**
   * Creates a uniquely named temporary directory and copies the stream into it as
   * package/lip.toml. That directory is imported as a local source. The temporary directory is
   * deleted in finally, whether the import succeeds or throws, and the imported result is
   * returned.
   */
  private static File importPackageFile(Context appCtx, Uri uri) throws IOException {
    File temp = new File(LocalSources.localDir(PackageService.get().dataDir()), ".tmp-" + UUID.randomUUID());
    File payload = new File(temp, "package");
    if (!payload.mkdirs()) {
      throw new IOException("cannot create " + payload);
    }
    try {
      try (InputStream in = appCtx.getContentResolver().openInputStream(uri)) {
        if (in == null) throw new IOException("cannot open " + uri);
        Files.copy(in, new File(payload, "lip.toml").toPath());
      }
      return LocalSources.importDirectory(PackageService.get().dataDir(), LocalSources.fileNode(payload));
    } finally {
      Config.delete(temp);
    }
  }

  /**
   * Scans the zip for an entry named exactly lip.toml at the top level. A null stream, an IO error
   * or a runtime error all give false.
   */
  public static boolean isPackage(Context appCtx, Uri uri) {
    try (InputStream in = appCtx.getContentResolver().openInputStream(uri);
        ZipInputStream zip = in == null ? null : new ZipInputStream(in)) {
      if (zip == null) return false;
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        if (entry.getName().equals("lip.toml")) return true;
      }
    } catch (IOException | RuntimeException ignored) {
    }
    return false;
  }

  public static boolean isPackageFile(String fileName) {
    // The check ignores case and surrounding whitespace; for example, " Pack.TOML " gives true and
    // null gives false.
    return fileName != null && fileName.trim().toLowerCase(Locale.ROOT).endsWith(".toml");
  }

  /** Modpack path: confirm create-new vs. install-into-existing. */
  private static void confirmModpack(Activity activity, Read read) {
    InstallPlanner.SetupTarget target = read.target;
    // The body names the loader version only when the target needs a loader.
    String message =
        target.needsLoader()
            ? activity.getString(
                R.string.pkg_modpack_import_modpack_body,
                title(read.info),
                target.game.versionName,
                target.loaderVersion)
            : activity.getString(
                R.string.pkg_modpack_import_modpack_body_game,
                title(read.info),
                target.game.versionName);
    // This adds the same sign-in notice condition under which newInstance redirects to the
    // download screen instead of creating the instance.
    if (ModpackSetup.needsDownload(activity, target.game)
        && !ModpackSetup.canDownload(activity)) {
      message += "\n\n" + activity.getString(R.string.pkg_notice_new_instance_sign_in);
    }
    // A blank name falls back to the last segment of the id; for example, id "a/b/c" gives "c".
    String name =
        read.info.name != null && !read.info.name.trim().isEmpty()
            ? read.info.name
            : read.info.id.substring(read.info.id.lastIndexOf('/') + 1);
    String filePath = read.file.getAbsolutePath();
    CustomAlertDialog dialog =
        new CustomAlertDialog(activity)
            .setTitleText(activity.getString(R.string.pkg_modpack_import_title))
            .setMessage(message)
            .setPositiveButton(
                activity.getString(R.string.pkg_modpack_import_create),
                v ->
                    ModpackFlow.newInstance(
                        activity,
                        target,
                        name,
                        (tools, version) -> installSourceStep(activity, read, filePath, tools, version)))
            .setNegativeButton(
                activity.getString(R.string.dialog_negative_cancel), null);
    // The "existing" choice appears only when at least one installed instance is compatible.
    if (!read.compatibleInstances.isEmpty()) {
      dialog.setNeutralButton(
          activity.getString(R.string.pkg_modpack_import_existing),
          v -> chooseCompatibleInstance(activity, read, v));
    }
    dialog.show();
  }

  /** User chose to add the modpack into an existing instance instead of a fresh one. */
  private static void chooseCompatibleInstance(Activity activity, Read read, View v) {
    // Opens the same picker as for a plain package, but it is limited to the instances that
    // satisfy the modpack's ranges.
    chooseInstance(activity, read, read.compatibleInstances);
  }

  /** Install a plain (non-modpack) package into the chosen instance. */
  private static void chooseInstance(Activity activity, Read read) {
    // A plain package is offered every instance, and the list is fetched fresh at this point.
    chooseInstance(activity, read, PackagesActivity.Instances.all(activity));
  }

  /** Lets the user pick which instance to install the file into (empty list ⇒ "no instances"). */
  private static void chooseInstance(
      Activity activity, Read read, List<GameVersion> instances) {
    if (instances.isEmpty()) {
      new CustomAlertDialog(activity)
          .setTitleText(activity.getString(R.string.pkg_modpack_import_title))
          .setMessage(activity.getString(R.string.pkg_modpack_import_no_instance))
          .setPositiveButton(activity.getString(R.string.confirm), null)
          .show();
      return;
    }
    // The labels are index-aligned with instances, so the picker's `which` selects the matching
    // instance.
    String[] items = new String[instances.size()];
    for (int i = 0; i < instances.size(); i++) items[i] = PackagesActivity.Instances.displayName(instances.get(i));
    String filePath = read.file.getAbsolutePath();
    new CustomAlertDialog(activity)
        .setTitleText(
            activity.getString(R.string.pkg_modpack_import_choose_title, title(read.info)))
        .setItems(
            items,
            (d, which) ->
                PackageActions.installSource(
                    activity,
                    instances.get(which),
                    title(read.info),
                    () -> filePath,
                    null))
        .setNegativeButton(activity.getString(R.string.dialog_negative_cancel), null)
        .show();
  }

  /** "Name version" label of a package. */
  private static String title(PackageEngine.PackageInfo info) {
    // The name is trimmed and falls back to the id when it is null or blank; for example, name "
    // Foo " and version 1.0 give "Foo 1.0".
    String name = info.name != null && !info.name.trim().isEmpty() ? info.name.trim() : info.id;
    return name + ' ' + info.version;
  }

}
