/*
 * Creates a new game instance for a modpack and then installs the modpack into it. It first checks
 * whether the game needs a download and whether that download is possible. A worker thread then
 * prepares the instance while a cancellable dialog shows the download and import stages. A task
 * dialog installs the loader, when a loader version is given, and then runs the caller's install
 * step. One cancel flag is shared by the dialog and the worker, and every dialog update is posted
 * to the main looper.
 */
package org.zenlavel.launcher.ui.packages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.InstallPlanner;
import org.zenlavel.launcher.core.packages.LeviLamina;
import org.zenlavel.launcher.core.packages.ModpackSetup;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.ui.activities.GameDownloadActivity;
import org.zenlavel.launcher.ui.dialogs.InstallProgressDialog;

final class ModpackFlow {
  /**
   * Method labels passed to the options of every install task this flow starts.
   */
  static final List<String> METHODS = Arrays.asList("Install", "Update");

  private ModpackFlow() {}

  /**
   * The task's work lambda runs installWithLoader with the task's tools. Its completion callback
   * reports the result. The application context is captured here so the result can still be shown
   * if the activity is gone by then.
   */
  private static void install(
      Activity activity, GameVersion game, String loaderVersion, InstallStep installStep) {
    String target = PackagesActivity.Instances.targetName(activity, game);
    TaskSession.Options options =
        TaskSession.Options.builder(target).title(R.string.pkg_task_title_install).methods(METHODS)
            .build();
    Context app = activity.getApplicationContext();
    TaskDialog.start(
        activity,
        options,
        ports -> installWithLoader(loaderVersion, game, installStep, ports),
        (session, result) -> showInstallResult(activity, app, game, result));
  }

  public static void newInstance(
      Activity activity,
      InstallPlanner.SetupTarget target,
      String instanceName,
      InstallStep installStep) {
    // When the game must be downloaded but cannot be, the user is sent to the download screen, and
    // no preparation or dialog is started.
    if (ModpackSetup.needsDownload(activity, target.game) && !ModpackSetup.canDownload(activity)) {
      Toast.makeText(activity, R.string.pkg_new_instance_sign_in_redirect, Toast.LENGTH_LONG)
          .show();
      activity.startActivity(new Intent(activity, GameDownloadActivity.class));
      return;
    }
    Context app = activity.getApplicationContext();
    InstallProgressDialog dialog = new InstallProgressDialog(activity);
    // The dialog's cancel listener sets this flag on the UI thread, and the worker polls it
    // through cancel::get. AtomicBoolean makes the write visible across the two threads.
    AtomicBoolean cancel = new AtomicBoolean();
    dialog.setTitleText(activity.getString(R.string.pkg_new_instance_title, target.game.versionName));
    dialog.setStatusText(activity.getString(R.string.pkg_new_instance_downloading));
    dialog.setCancelable(true);
    dialog.setOnCancelListener(d -> cancel.set(true));
    dialog.show();
    // The worker posts progress and the final result through this handler, so the dialog is only
    // touched on the main thread.
    Handler handler = new Handler(Looper.getMainLooper());
    new Thread(
            () -> {
              // The instance stays null on failure or cancellation, and that null is what the
              // result callback tests.
              GameVersion fresh = null;
              String error = null;
              boolean cancelled = false;
              try {
                fresh =
                    ModpackSetup.prepare(
                        app,
                        target.game,
                        instanceName,
                        (stage, percent) -> postProgress(handler, dialog, activity, stage, percent),
                        cancel::get);
              } catch (ModpackSetup.Failure failure) {
                error = failure.getMessage();
                cancelled = failure.cancelled;
              } catch (InterruptedException interrupted) {
                // The interrupt flag is restored, and the interrupt counts as a cancellation with
                // no error message.
                Thread.currentThread().interrupt();
                cancelled = true;
              } catch (RuntimeException unexpected) {
                // String.valueOf turns a null message into the text "null", so the failure toast
                // always gets an argument.
                error = String.valueOf(unexpected.getMessage());
                PackageService.warn("new instance for a modpack failed", unexpected);
              }
              // These effectively final copies are needed because the values are captured by the
              // posted lambda.
              GameVersion created = fresh;
              String failureMessage = error;
              boolean wasCancelled = cancelled;
              handler.post(
                  () -> {
                    dialog.dismiss();
                    // The dialog is dismissed first so it is closed even when the activity is
                    // finishing; after that, nothing more is shown.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (created == null) {
                      Toast.makeText(
                              activity,
                              wasCancelled
                                  ? activity.getString(R.string.pkg_err_task_cancelled)
                                  : activity.getString(R.string.pkg_new_instance_failed, failureMessage),
                              Toast.LENGTH_LONG)
                          .show();
                      return;
                    }
                    ModpackFlow.install(activity, created, target.loaderVersion, installStep);
                  });
            },
            "ModpackSetup")
        .start();
  }

  /**
   * The DOWNLOAD stage shows the downloading text, and every other stage shows the importing text.
   */
  private static void updateProgress(
      InstallProgressDialog dialog, Activity activity, ModpackSetup.Stage stage, int percent) {
    dialog.setStatusText(
        activity.getString(
            stage == ModpackSetup.Stage.DOWNLOAD
                ? R.string.pkg_new_instance_downloading
                : R.string.pkg_new_instance_importing));
    dialog.setProgress(percent);
  }

  private static void postProgress(
      Handler main, InstallProgressDialog dialog, Activity activity, ModpackSetup.Stage stage,
      int percent) {
    main.post(() -> updateProgress(dialog, activity, stage, percent));
  }

  private static void showInstallResult(
      Activity activity, Context app, GameVersion game, TaskSession.Result result) {
    // The task can outlive the activity, so toasts fall back to the application context. A
    // cancelled result shows no toast at all.
    Context ctx = activity.isDestroyed() ? app : activity;
    if (result.isSuccess()) {
      Toast.makeText(
              ctx,
              ctx.getString(R.string.pkg_new_instance_done, PackagesActivity.Instances.displayName(game)),
              Toast.LENGTH_LONG)
          .show();
    } else if (!result.isCancelled()) {
      Toast.makeText(
              ctx,
              ctx.getString(
                  R.string.pkg_new_instance_package_failed,
                  PackagesActivity.Instances.displayName(game),
                  PkgUi.ErrorText.describe(ctx, result)),
              Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * An empty loaderVersion skips the loader and goes straight to the install step. If the loader
   * install returns a non-empty string, that string becomes the task result and the install step
   * never runs. A null or empty return continues to the step.
   */
  private static String installWithLoader(
      String loaderVersion, GameVersion game, InstallStep installStep, TaskSession.Tools ports) {
    if (!loaderVersion.isEmpty()) {
      ports.addLog(TaskSession.LogLevel.INFO, "LeviLamina@" + loaderVersion);
      String done = LeviLamina.install(ports.cancel(), ports.listener(), game, loaderVersion);
      if (done != null && !done.isEmpty()) return done;
    }
    return installStep.install(ports, game);
  }

  /**
   * Installs content into the freshly created instance. Its returned string is the task's result.
   */
  @FunctionalInterface
  public interface InstallStep {
    String install(TaskSession.Tools ports, GameVersion game);
  }
}
