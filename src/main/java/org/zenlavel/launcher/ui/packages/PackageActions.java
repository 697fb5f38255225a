/*
 * Runs package operations for one game instance from the UI: install from the catalog or from a
 * local source, update, promote, uninstall, and deletion of mod folders. Each public action first
 * checks the row or catalog state, asks for confirmation through confirm, and then passes a
 * TaskSession.Runner to start, which runs it in a TaskDialog. The runner returns an error code,
 * with "" meaning success, and the Finished callback turns the TaskSession.Result into a toast or
 * a dialog. Every action wraps its Done callback with once and ends each path by calling it, so
 * the caller gets a single onDone. Batch holds the per-item work and collects results into an
 * Outcome, which the runner passes to the finish callback through a one-element array;
 * BatchResultDialog displays that Outcome.
 */
package org.zenlavel.launcher.ui.packages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.mods.Mod;
import org.zenlavel.launcher.core.packages.Catalog;
import org.zenlavel.launcher.core.packages.CatalogModels;
import org.zenlavel.launcher.core.packages.InstalledPackages;
import org.zenlavel.launcher.core.packages.LegacyVariants;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.packages.engine.Hooks;
import org.zenlavel.launcher.core.packages.engine.Listener;
import org.zenlavel.launcher.core.packages.engine.Source;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.ui.activities.InstanceSettingsActivity;
import org.zenlavel.launcher.ui.dialogs.CustomAlertDialog;

/** Package actions: open the detail screen, install, update, promote, uninstall and delete. Work runs as a
 *  TaskDialog task behind a CustomAlertDialog confirmation; completion feedback is a Toast or a result dialog. */
public final class PackageActions {

    /**
     * The private constructor keeps this a static-only holder; every entry point is a static
     * method.
     */
    private PackageActions() {}

    /**
     * Caps how many file paths showFiles lists. For example, with 350 files it prints the first
     * 200 and a "more" line for the remaining 150. It is package-private, so other classes in this
     * package can read it.
     */
    static final int MAX_FILES_SHOWN = 200;
    /**
     * Passed to TaskSession options as the methods of write tasks: install, update and promote all
     * use it.
     */
    private static final String[] WRITE_METHODS = {"Install", "Update"};
    /**
     * Methods label for every uninstall and folder-delete task, both single and batch.
     */
    private static final String[] UNINSTALL_METHODS = {"Uninstall"};
    /**
     * Posts work back to the main looper. deleteModFolder uses it to leave the executor thread
     * before it builds dialogs.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * changed is true when a package task actually ran and the caller should reload its list. It
     * is false when nothing was attempted, the user backed out, or a precheck rejected the action.
     */
    public interface Done { void onDone(boolean changed); }

    /**
     * context is never null: it is the activity unless that is gone or destroyed, otherwise the
     * application context. live is non-null only while the activity is neither finishing nor
     * destroyed, so any code that shows a dialog must check live first.
     */
    public interface Finished {
        void onFinished(Context context, Activity live, TaskSession.Result result);
    }

    // ===== Open Loader settings =====

    /** Opens the instance {@link InstanceSettingsActivity} for {@code version} on the Loader tab. */
    public static void openLoaderSettings(Activity activity, GameVersion version) {
        // A null version leaves out the "version" extra, and the settings screen is still opened
        // on the loader tab.
        Intent i = new Intent(activity, InstanceSettingsActivity.class);
        if (version != null) i.putExtra("version", version);
        i.putExtra("tab", "loader");
        activity.startActivity(i);
    }

    // ===== Open package detail =====

    /** Opens this package's detail screen ({@link PackageActivity}); rows without an identifier do nothing. */
    public static void openPackage(Activity activity, GameVersion version, InstalledFragment.Model.Row row) {
        // The row's catalog identifier is the key PackageActivity uses, so rows without one cannot
        // show a detail screen.
        String header = row.identifier;
        if (header == null) return;
        activity.startActivity(PackageActivity.intent(activity, header, version));
    }

    // ===== Confirmation dialogs (CustomAlertDialog) =====

    /**
     * Shows a confirmation dialog. {@code onOk} runs when the positive button is pressed; {@code onCancel} runs
     * when the dialog is dismissed any other way.
     */
    public static void confirm(Activity activity, String title, String message,
                               String positive, Runnable onOk, Runnable onCancel) {
        // Shared latch so that onOk and onCancel never both run (dismiss also fires after the positive click).
        final boolean[] finished = {false};
        // The negative button has a null listener, so a cancel is reported only through the
        // dismiss listener below.
        CustomAlertDialog dialog = new CustomAlertDialog(activity)
                .setTitleText(title)
                .setMessage(message)
                .setPositiveButton(positive, v -> {
                    finished[0] = true;
                    onOk.run();
                })
                .setNegativeButton(activity.getString(R.string.dialog_negative_cancel), null);
        // Covers the negative button, the back key and outside taps. After a positive click the
        // dismiss still fires, but the latch is already set, so onCancel is skipped.
        dialog.setOnDismissListener(d -> {
            if (!finished[0]) {
                finished[0] = true;
                onCancel.run();
            }
        });
        dialog.show();
    }

    /**
     * Installs {@code identifier@requestedVersion} from the catalog. Availability for this platform is checked
     * first: UNAVAILABLE fails right away, UNKNOWN asks for an explicit go-ahead, anything else installs directly.
     */
    public static void installIdentifier(Activity activity, GameVersion version, String identifier,
                                         String requestedVersion, Done cb) {
        // Every later path, including the confirm's cancel path, calls this wrapper, so cb hears
        // exactly one result.
        Done once = once(cb);
        // The cached catalog may be absent. In that case a null index goes to catalogAvailability,
        // which decides the availability for this identifier, version and PackageService.rid().
        Catalog.Result result = Catalog.get().cached();
        CatalogModels.Availability avail = InstalledFragment.Model.catalogAvailability(
                result == null ? null : result.index, identifier, requestedVersion, PackageService.rid());
        // An Android build known to be missing is rejected without starting a task, and the caller
        // is told nothing changed.
        if (avail == CatalogModels.Availability.UNAVAILABLE) {
            toastError(activity, "ERR_PKG_NO_ANDROID_BUILD", "");
            once.onDone(false);
            return;
        }
        if (avail == CatalogModels.Availability.UNKNOWN) {
            // Confirm once here; runInstallIdentifier must not re-prompt.
            confirm(activity,
                    activity.getString(R.string.pkg_confirm_install_title),
                    activity.getString(R.string.pkg_confirm_unspecified_platform,
                            identifier, requestedVersion),
                    activity.getString(R.string.pkg_confirm_install_anyway),
                    () -> runInstallIdentifier(activity, version, identifier, requestedVersion, once),
                    () -> once.onDone(false));
            // Without this return, the install would also start directly after the dialog was
            // shown.
            return;
        }
        // Reached when the build is known to be available: no confirmation is needed.
        runInstallIdentifier(activity, version, identifier, requestedVersion, once);
    }

    // ===== Tasks embedded by TaskDialog =====

    public static void installSource(Activity activity, GameVersion version, String header,
                                     Callable<String> manifest, Done cb) {
        // A fixed header is wrapped as a callable that returns it, so both overloads share one
        // code path.
        installSource(activity, version, () -> header, manifest, cb);
    }

    public static void installSource(Activity activity, GameVersion version,
                                      Callable<String> displaySource, Callable<String> manifest, Done cb) {
        // Built before starting: once for the callback, the application context as a fallback for
        // strings, and a weak reference so the running task does not keep the activity alive.
        Done once = once(cb);
        Context appCtx = activity.getApplicationContext();
        WeakReference<Activity> ref = new WeakReference<>(activity);
        // Resolved now on the calling thread while the activity is certainly alive; the runner
        // only adds it to the log.
        String sourceLine = activity.getString(R.string.pkg_log_install_pkg);
        start(activity, version, R.string.pkg_task_title_install, WRITE_METHODS, true,
                t -> {
                    // If displaySource throws, the header is logged with an empty name and the
                    // install still goes ahead.
                    String display = "";
                    try {
                        display = displaySource.call();
                    } catch (Exception e) {}
                    // Text is taken from the activity while it still exists, otherwise from the
                    // application context, so the log line is written even after the screen is
                    // gone.
                    Context textContext = ref.get();
                    t.addLog(TaskSession.LogLevel.INFO,
                            (textContext != null ? textContext : appCtx).getString(R.string.pkg_log_install, display));
                    String source;
                    try {
                        // A failing manifest callable ends the task with
                        // ERR_PKG_LOCAL_SOURCE_FAILED, after an ERROR log line of the display name
                        // and the exception message.
                        source = manifest.call();
                    } catch (Exception e) {
                        t.addLog(TaskSession.LogLevel.ERROR, display + ": " + e.getMessage());
                        return "ERR_PKG_LOCAL_SOURCE_FAILED";
                    }
                    // Checks for cancellation between producing the source and installing it, so a
                    // cancel during the manifest step never starts the install.
                    if (t.isCancelled()) {
                        return "ERR_PKG_TASK_CANCELLED";
                    }
                    t.addLog(TaskSession.LogLevel.INFO, sourceLine);
                    // The service's return value is the task's result code, with "" meaning
                    // success; progress and logs reach the dialog through t.listener().
                    return PackageService.get().installSource(t.cancel(), t.listener(), version, source);
                },
                (context, live, result) -> {
                    if (result.isSuccess()) {
                        toast(context, context.getString(R.string.pkg_install_success));
                    } else {
                        toastResult(context, result);
                    }
                    // Reports true even on failure, because the install task ran and may have
                    // changed the instance.
                    once.onDone(true);
                });
    }

    /** Installs {@code identifier@version} from the configured catalog. */
    private static void runInstallIdentifier(Activity activity, GameVersion version,
                                             String identifier, String requestedVersion, Done cb) {
        String header = activity.getString(R.string.pkg_log_install, identifier + "@" + requestedVersion);
        String sourceLine = activity.getString(R.string.pkg_log_install_pkg);
        start(activity, version, R.string.pkg_task_title_install, WRITE_METHODS, true,
                t -> {
                    t.addLog(TaskSession.LogLevel.INFO, header);
                    t.addLog(TaskSession.LogLevel.INFO, sourceLine);
                    // Availability was settled by installIdentifier, so the runner installs
                    // directly without asking again.
                    return PackageService.get().installPackage(t.cancel(), t.listener(), version, identifier, requestedVersion);
                },
                (context, live, result) -> {
                    if (result.isSuccess()) {
                        toast(context, context.getString(R.string.pkg_install_success));
                    } else {
                        toastResult(context, result);
                    }
                    // cb is already the once-wrapped callback from installIdentifier, so it is not
                    // wrapped again.
                    cb.onDone(true);
                });
    }

    /** Reinstalls the row's current version as an explicitly requested package, after confirmation. */
    public static void promote(Activity activity, GameVersion version, InstalledFragment.Model.Row row, Done cb) {
        // LeviLamina rows cannot be promoted here. They get the loader-settings dialog and report
        // no change.
        Done once = once(cb);
        if (row.leviLamina) {
            showLeviLaminaManaged(activity, version);
            once.onDone(false);
            return;
        }
        confirm(activity,
                activity.getString(R.string.pkg_confirm_install_title),
                activity.getString(R.string.pkg_confirm_promote_body,
                        row.name, row.pkg.version, instanceName(version)),
                activity.getString(R.string.pkg_action_promote),
                () -> {
                    // The text supplier is created only when OK is pressed and keeps the activity
                    // weakly, so strings used by the runner fall back to the application context.
                    Supplier<Context> textContext = texts(activity);
                    // Batch.promote returns the error code directly, so no Outcome array is needed
                    // for this task.
                    start(activity, version, R.string.pkg_task_title_install,
                            WRITE_METHODS, true,
                            t -> Batch.promote(t, textContext, version, row),
                            (context, live, result) -> {
                                if (result.isSuccess()) {
                                    toast(context, context.getString(R.string.pkg_promote_success));
                                } else {
                                    toastResult(context, result);
                                }
                                once.onDone(true);
                            });
                },
                () -> once.onDone(false));
    }

    /** Uninstalls the explicitly installed package of {@code row}; dependency rows only show who requires them. */
    public static void uninstall(Activity activity, GameVersion version, InstalledFragment.Model.Row row, Done cb) {
        // The checks run in order: LeviLamina first, then whether the row was explicitly
        // installed; only explicit non-LeviLamina rows reach the confirmation.
        Done once = once(cb);
        if (row.leviLamina) {
            showLeviLaminaManaged(activity, version);
            once.onDone(false);
            return;
        }
        if (!row.explicit()) {
            // A dependency row is never removed from here. The dialog names the explicit packages
            // that require it, taken from the row.
            showRequiredBy(activity, row.name, row.explicitRequiredBy);
            once.onDone(false);
            return;
        }
        confirm(activity,
                activity.getString(R.string.pkg_confirm_uninstall_title),
                activity.getString(R.string.pkg_confirm_uninstall_body, row.name, instanceName(version)),
                activity.getString(R.string.pkg_menu_uninstall), () -> {
                    Supplier<Context> textContext = texts(activity);
                    // A one-element array lets the runner lambda pass its Outcome to the finish
                    // lambda, which runs later.
                    Batch.Outcome[] summary = new Batch.Outcome[1];
                    start(activity, version, R.string.pkg_task_title_uninstall,
                            UNINSTALL_METHODS, true,
                            t -> {
                                String code = (summary[0] = Batch.uninstallOne(t, textContext, version, row)).code();
                                // Being required by dependents is reported by a dialog, not as a task failure.
                                return "ERR_PACKAGE_REQUIRED_BY_DEPENDENTS".equals(code) ? "" : code;
                            },
                            (context, live, result) -> {
                                Batch.Outcome outcome = summary[0];
                                // On success, a demoted package gets the demoted dialog first.
                                // Otherwise, a recorded failure alongside success can only be the
                                // required-by code that the runner turned into "", so the
                                // required-by dialog is shown. When live is null, these dialogs
                                // are skipped and the plain success toast follows.
                                if (result.isSuccess() && outcome != null && !outcome.demoted.isEmpty() && live != null) {
                                    showDemoted(live, outcome.demoted);
                                } else if (result.isSuccess() && outcome != null && !outcome.failed.isEmpty()
                                        && live != null) {
                                    showRequiredBy(live, row.name, row.explicitRequiredBy);
                                } else if (result.isSuccess()) {
                                    toast(context, context.getString(R.string.pkg_uninstall_done, row.name));
                                } else {
                                    toastResult(context, result);
                                }
                                once.onDone(true);
                            });
                }, () -> once.onDone(false));
    }

    /** Updates the row's package to its target version, after confirmation. */
    public static void update(Activity activity, GameVersion version, InstalledFragment.Model.Row row, Done cb) {
        Done once = once(cb);
        // Precheck without confirmation: a LeviLamina row, a missing source, an incompatible
        // target or an already current version becomes an error toast, and no change is reported.
        String check = Batch.checkUpdate(row);
        if (!check.isEmpty()) {
            toastError(activity, check, "");
            once.onDone(false);
            return;
        }
        // A target whose platform build is UNKNOWN changes both the dialog text and the button to
        // the "install anyway" wording.
        boolean unknown = row.targetAvailability(PackageService.rid()) == CatalogModels.Availability.UNKNOWN;
        String message = unknown
                ? activity.getString(R.string.pkg_confirm_unspecified_platform, row.name, row.targetVersion)
                : activity.getString(R.string.pkg_confirm_update_body, row.name, row.targetVersion,
                        instanceName(version));
        String accept = activity.getString(unknown ? R.string.pkg_confirm_install_anyway : R.string.pkg_menu_update);
        confirm(activity, activity.getString(R.string.pkg_confirm_install_title), message, accept,
                () -> {
                    Supplier<Context> textContext = texts(activity);
                    Batch.Outcome[] summary = new Batch.Outcome[1];
                    start(activity, version, R.string.pkg_task_title_update,
                            WRITE_METHODS, true,
                            t -> (summary[0] = Batch.updateOne(t, textContext, version, row)).code(),
                            (context, live, result) -> {
                                if (result.isSuccess()) {
                                    toast(context, context.getString(R.string.pkg_update_done, row.name));
                                } else {
                                    toastResult(context, result);
                                }
                                once.onDone(true);
                            });
                },
                () -> once.onDone(false));
    }

    /** Uninstalls several rows in one task; duplicates of the same package are removed first. */
    public static void batchUninstall(Activity activity, GameVersion version,
                                      List<InstalledFragment.Model.Row> rows, Done cb) {
        Done once = once(cb);
        // Duplicates of the same package identity collapse to their first row, so the confirmation
        // count matches what will be removed.
        List<InstalledFragment.Model.Row> targets = Batch.distinct(rows);
        if (targets.isEmpty()) {
            once.onDone(false);
            return;
        }
        // Both the plural choice and the count come from the distinct targets. For example,
        // selecting the same package twice plus one other gives a count of 2.
        confirm(activity,
                activity.getString(R.string.pkg_batch_uninstall_title),
                activity.getResources().getQuantityString(
                        R.plurals.pkg_batch_uninstall_body, targets.size(),
                        targets.size(), instanceName(version)),
                activity.getString(R.string.pkg_menu_uninstall),
                () -> {
                    Supplier<Context> textContext = texts(activity);
                    Batch.Outcome[] summary = new Batch.Outcome[1];
                    start(activity, version, R.string.pkg_task_title_uninstall,
                            UNINSTALL_METHODS, false,
                            t -> (summary[0] = Batch.uninstall(t, textContext, version, targets)).code(),
                            (context, live, result) -> {
                                finishBatch(live, context, summary[0], result, R.plurals.pkg_batch_uninstall_done);
                                Batch.Outcome outcome = summary[0];
                                // A missing Outcome, where the runner never stored one, is treated
                                // as changed so the caller reloads to be safe.
                                once.onDone(outcome == null || outcome.changed);
                            });
                },
                () -> once.onDone(false));
    }

    /** Updates all updatable rows in one task; the confirmation warns about targets with an unknown platform build. */
    public static void batchUpdate(Activity activity, GameVersion version,
                                   List<InstalledFragment.Model.Row> rows, Done cb) {
        Done once = once(cb);
        // The confirmation counts every distinct selected row, while only updatable rows are
        // targets. For example, 5 selected with 3 updatable gives the plural text for 5 and 3.
        List<InstalledFragment.Model.Row> distinct = Batch.distinct(rows);
        List<InstalledFragment.Model.Row> targets = Batch.updatable(distinct);
        if (targets.isEmpty()) {
            toast(activity, activity.getString(R.string.pkg_batch_nothing_to_update));
            once.onDone(false);
            return;
        }
        String message = activity.getResources().getQuantityString(
                R.plurals.pkg_batch_update_body, distinct.size(),
                distinct.size(), targets.size());
        // Each target with an UNKNOWN platform build is listed as "name version", so the user sees
        // exactly which installs are uncertain.
        List<String> unknownSpecs = new ArrayList<>();
        for (InstalledFragment.Model.Row row : targets) {
            if (row.targetAvailability(PackageService.rid()) == CatalogModels.Availability.UNKNOWN) {
                unknownSpecs.add(row.name + " " + row.targetVersion);
            }
        }
        if (!unknownSpecs.isEmpty()) {
            message += "\n\n" + activity.getString(R.string.pkg_batch_confirm_unspecified_platform,
                    TextUtils.join(", ", unknownSpecs));
        }
        // The stronger "install anyway" button is used as soon as at least one target has an
        // unknown platform build.
        String accept = activity.getString(unknownSpecs.isEmpty()
                ? R.string.pkg_menu_update : R.string.pkg_confirm_install_anyway);
        confirm(activity, activity.getString(R.string.pkg_batch_update_title), message, accept,
                () -> {
                    Supplier<Context> textContext = texts(activity);
                    Batch.Outcome[] summary = new Batch.Outcome[1];
                    start(activity, version, R.string.pkg_task_title_update,
                            WRITE_METHODS, false,
                            t -> (summary[0] = Batch.update(t, textContext, version, targets)).code(),
                            (context, live, result) -> {
                                finishBatch(live, context, summary[0], result, R.plurals.pkg_batch_update_done);
                                Batch.Outcome outcome = summary[0];
                                once.onDone(outcome == null || outcome.changed);
                            });
                },
                () -> once.onDone(false));
    }

    /** Deletes a mod folder: through its owning package when there is one, otherwise as a plain folder. */
    public static void deleteModFolder(Activity activity, GameVersion version, Mod mod, Done cb) {
        Done once = once(cb);
        // The mod's id is the folder name that the package metadata and removeFolder both look up.
        String folder = mod.getId();
        WeakReference<Activity> ref = new WeakReference<>(activity);
        PackageService.EXECUTOR.execute(() -> {
            // Workspace creation and metadata reads hit disk, so they run off the UI thread;
            // only building and showing the confirm dialog happens back on it.
            InstalledPackages pkgs;
            String invalid;
            try {
                pkgs = InstalledPackages.of(version);
                invalid = null;
            } catch (PackageService.Failure | RuntimeException e) {
                invalid = e instanceof PackageService.Failure
                        ? PackageService.message(e) : String.valueOf(e);
                pkgs = null;
            }
            // Final copies of the results for the lambda posted to the main thread.
            String invalidCode = invalid;
            InstalledPackages readPkgs = pkgs;
            MAIN.post(() -> {
                Activity live = ref.get();
                // If the activity is gone or closing by the time the read finishes, no UI is shown
                // and the caller is told nothing changed.
                if (live != null && !live.isFinishing() && !live.isDestroyed()) {
                    if (readPkgs == null) {
                        toastError(live, "ERR_PKG_WORKSPACE_INVALID", invalidCode);
                        once.onDone(false);
                        return;
                    }
                    // ownerOf returns the package that installed this folder, or null.
                    // confirmDelete picks its path from that value.
                    confirmDelete(live, version, mod, readPkgs, readPkgs.ownerOf(folder), once);
                    return;
                }
                once.onDone(false);
            });
        });
    }

    /**
     * Picks one of four paths for a folder: LeviLamina-owned goes to the loader dialog, a
     * dependency-owned folder to the required-by dialog, an unowned folder to plain deletion, and
     * an explicitly owned folder to uninstalling its package.
     */
    private static void confirmDelete(Activity activity, GameVersion version, Mod mod,
                                      InstalledPackages pkgs, InstalledPackages.Pkg owner, Done done) {
        String folder = mod.getId();
        // A LeviLamina-owned folder is redirected to loader settings even though the user started
        // a delete.
        if (owner != null && PackageService.isLeviLamina(owner.id)) {
            showLeviLaminaManaged(activity, version);
            done.onDone(false);
            return;
        }
        // The folder belongs to a dependency: tell the user which explicit packages require it.
        if (owner != null && !owner.explicit) {
            showRequiredBy(activity, LegacyVariants.displayIdentity(owner.identity),
                    identities(pkgs.explicitDependentsOf(owner)));
            done.onDone(false);
            return;
        }
        if (owner == null) {
            // No owning package: delete the folder directly.
            String title = activity.getString(R.string.pkg_log_uninstall, mod.getDisplayName());
            // The fallback warning is logged so the task log shows that the folder was deleted
            // without package metadata.
            String fb = activity.getString(R.string.pkg_log_fallback_delete);
            confirm(activity,
                    activity.getString(R.string.dialog_title_delete_mod),
                    activity.getString(R.string.dialog_message_delete_mod),
                    activity.getString(R.string.dialog_positive_delete),
                    () -> start(activity, version, R.string.pkg_task_title_uninstall, UNINSTALL_METHODS,
                            TaskSession.FeedbackMode.ON_ERROR, true,
                            t -> {
                                t.addLog(TaskSession.LogLevel.INFO, title);
                                t.addLog(TaskSession.LogLevel.WARNING, fb);
                                // The result's code field is the task code; the other fields of
                                // the RemoveResult are not used on this path.
                                return InstalledPackages.removeFolder(t.cancel(), t.listener(), version, folder).code;
                            },
                            (context, live, result) -> {
                                if (result.isSuccess()) {
                                    toast(context, context.getString(R.string.delete_mod));
                                } else {
                                    toastResult(context, result);
                                }
                                // Unlike the owned-package path, this one reports a change only
                                // when the deletion succeeded.
                                done.onDone(result.isSuccess());
                            }),
                    () -> done.onDone(false));
        } else {
            confirm(activity,
                    activity.getString(R.string.pkg_confirm_uninstall_title),
                    activity.getString(R.string.pkg_confirm_delete_owned,
                            LegacyVariants.displayIdentity(owner.identity), instanceName(version)),
                    activity.getString(R.string.pkg_menu_uninstall),
                    () -> {
                        // Holds the detailed RemoveResult so the finish callback can tell demotion
                        // and required-by apart from a plain success.
                        InstalledPackages.RemoveResult[] resultRef = new InstalledPackages.RemoveResult[1];
                        String title = activity.getString(R.string.pkg_log_uninstall,
                                LegacyVariants.displayIdentity(owner.identity));
                        Supplier<Context> textContext = texts(activity);
                        start(activity, version, R.string.pkg_task_title_uninstall, UNINSTALL_METHODS, true,
                                t -> {
                                    t.addLog(TaskSession.LogLevel.INFO, title);
                                    InstalledPackages.RemoveResult removed = InstalledPackages.removeFolder(
                                            t.cancel(), t.listener(), version, folder);
                                    resultRef[0] = removed;
                                    if (!"ERR_PACKAGE_DEMOTED_TO_DEPENDENCY".equals(removed.code)
                                            && !"ERR_PACKAGE_REQUIRED_BY_DEPENDENTS".equals(removed.code)) {
                                        // Folders kept because they hold user data are only warned
                                        // about after a successful removal; the result stays a
                                        // success.
                                        if (removed.ok() && !removed.keptFolders.isEmpty()) {
                                            t.addLog(TaskSession.LogLevel.WARNING, Batch.keptUserData(textContext,
                                                    LegacyVariants.displayIdentity(owner.identity),
                                                    removed.keptFolders));
                                        }
                                        return removed.code;
                                    }
                                    // Demotion and dependents are reported by a dialog afterwards, not as a failure.
                                    t.addLog(TaskSession.LogLevel.WARNING,
                                            LegacyVariants.displayIdentity(owner.identity) + ": " + removed.code);
                                    return "";
                                },
                                (context, live, result) -> {
                                    InstalledPackages.RemoveResult detailed = resultRef[0];
                                    // The dialogs for demotion or dependents are shown only when
                                    // the activity is still live. Otherwise, this falls through to
                                    // the plain success toast.
                                    if (result.isSuccess() && detailed != null
                                            && "ERR_PACKAGE_DEMOTED_TO_DEPENDENCY".equals(detailed.code)
                                            && live != null) {
                                        showDemoted(live, Collections.singletonList(
                                                LegacyVariants.displayIdentity(owner.identity)));
                                    } else if (result.isSuccess() && detailed != null
                                            && "ERR_PACKAGE_REQUIRED_BY_DEPENDENTS".equals(detailed.code)
                                            && live != null) {
                                        showRequiredBy(live, LegacyVariants.displayIdentity(owner.identity),
                                                identities(detailed.dependents));
                                    } else if (result.isSuccess()) {
                                        toast(context, context.getString(R.string.pkg_uninstall_done,
                                                LegacyVariants.displayIdentity(owner.identity)));
                                    } else {
                                        toastResult(context, result);
                                    }
                                    // Always reports true once the task has run, whatever its
                                    // result, so the mod list reloads.
                                    done.onDone(true);
                                });
                    },
                    () -> done.onDone(false));
        }
    }

    /**
     * Turns packages into display identities, keeping their order, for the required-by dialog.
     */
    private static List<String> identities(List<InstalledPackages.Pkg> pkgs) {
        List<String> out = new ArrayList<>();
        for (InstalledPackages.Pkg pkg : pkgs) {
            out.add(LegacyVariants.displayIdentity(pkg.identity));
        }
        return out;
    }

    /** Wraps a file-producing callable into one that yields the file's absolute path. */
    public static Callable<String> copied(Callable<File> runnable) {
        // Exceptions from the inner callable propagate out of call(). Passed as the manifest to
        // installSource, they become ERR_PKG_LOCAL_SOURCE_FAILED.
        return () -> runnable.call().getAbsolutePath();
    }

    /**
     * Picks the batch feedback. A missing Outcome gets the result toast. Failures with a live
     * activity get the full result dialog and nothing else. Otherwise a cancel or failure gets the result
     * toast, or any done items get a count toast, and demoted items then also get their own
     * dialog. For example, done 2, demoted 1 and failed 0 gives a toast for 2 plus the demoted
     * dialog.
     */
    private static void finishBatch(Activity live, Context context, Batch.Outcome outcome,
                                    TaskSession.Result result, int doneRes) {
        if (outcome == null) {
            toastResult(context, result);
            return;
        }
        if (!outcome.failed.isEmpty() && live != null) {
            BatchResultDialog.show(live, outcome);
            return;
        }
        // A cancel or a failure is reported through the task result, even when some items were already done.
        if (outcome.cancelled || !outcome.failed.isEmpty()) {
            toastResult(context, result);
        } else if (!outcome.done.isEmpty()) {
            toast(context, context.getResources()
                    .getQuantityString(doneRes, outcome.done.size(), outcome.done.size()));
        }
        // Reached only when there is no result dialog, which would already list demoted items
        // under its kept section.
        if (!outcome.demoted.isEmpty() && live != null) {
            showDemoted(live, outcome.demoted);
        }
    }

    /**
     * Names are trimmed, and null, blank and repeated names are dropped, keeping the first order.
     * For example, [" a", "a", null, "b"] becomes ["a", "b"]. If nothing is left, no dialog is
     * shown.
     */
    public static void showDemoted(Activity activity, List<String> names) {
        List<String> clean = new ArrayList<>();
        for (String n : names) {
            String v = n == null ? "" : n.trim();
            if (!v.isEmpty() && !clean.contains(v)) clean.add(v);
        }
        if (clean.isEmpty()) return;
        new CustomAlertDialog(activity)
                .setTitleText(activity.getString(R.string.pkg_demoted_title))
                .setMessage(activity.getString(R.string.pkg_demoted_body,
                        activity.getString(R.string.pkg_err_package_demoted_to_dependency),
                        String.join("\n", clean)))
                .setPositiveButton(activity.getString(R.string.pkg_task_close), null)
                .show();
    }

    /** Instance name used in dialogs. */
    public static String instanceName(GameVersion version) {
        // Delegates to PackagesActivity.Instances, so every confirmation names the instance the
        // same way.
        return PackagesActivity.Instances.displayName(version);
    }

    public static void showRequiredBy(Activity activity, String name, List<String> explicitRequiredBy) {
        // A null or empty dependents list shows the "unknown" string instead of an empty name
        // list.
        String requiredBy = explicitRequiredBy == null || explicitRequiredBy.isEmpty()
                ? activity.getString(R.string.pkg_required_by_unknown)
                : String.join(", ", explicitRequiredBy);
        new CustomAlertDialog(activity)
                .setTitleText(activity.getString(R.string.pkg_required_by_title))
                .setMessage(activity.getString(R.string.pkg_required_by_body, name, requiredBy))
                .setPositiveButton(activity.getString(R.string.pkg_task_close), null)
                .show();
    }

    // ===== TaskDialog entry =====

    private static void start(Activity activity, GameVersion version, int titleRes, String[] methods,
                              boolean errorConsole, TaskSession.Runner task, Finished onFinished) {
        // The default feedback mode is PROGRESS; only the plain folder deletion uses the longer
        // overload to choose ON_ERROR.
        start(activity, version, titleRes, methods,
                TaskSession.FeedbackMode.PROGRESS, errorConsole, task, onFinished);
    }

    /** Runs {@code task} in a {@link TaskDialog} and reports the result to {@code onFinished}. */
    private static void start(Activity activity, GameVersion version, int titleRes, String[] methods,
                                      TaskSession.FeedbackMode feedbackMode, boolean errorConsole, TaskSession.Runner task,
                                      Finished onFinished) {
        // Options carry the target instance name, the title, the methods label, the feedback mode
        // and errorConsole; TaskDialog receives them together with the runner.
        TaskSession.Options options = TaskSession.Options.builder(
                PackagesActivity.Instances.targetName(activity, version))
                .title(titleRes).methods(methods).feedbackMode(feedbackMode)
                .errorConsole(errorConsole).build();
        // The activity is kept weakly, and the application context is taken now while the activity
        // is certainly valid, so the finish callback has a fallback.
        WeakReference<Activity> ref = new WeakReference<>(activity);
        Context appCtx = activity.getApplicationContext();
        TaskDialog.start(activity, options, task, (session, result) ->
                notifyFinished(ref, appCtx, onFinished, session, result));
    }

    // ===== Common =====

    /** Passes the activity if it still exists (else the application context) and the activity only while live. */
    private static void notifyFinished(WeakReference<Activity> ref, Context appCtx,
                                              Finished runAfter, TaskSession s, TaskSession.Result result) {
        // A finishing but not yet destroyed activity is still passed as context, but live is null,
        // so only toasts use it. A collected activity falls back to the application context.
        Activity activity = ref.get();
        Activity liveActivity = activity == null ? null : live(activity);
        runAfter.onFinished(activity != null && !activity.isDestroyed() ? activity : appCtx, liveActivity, result);
    }

    /**
     * An activity counts as live only while it is neither finishing nor destroyed, which is the
     * condition for showing dialogs on it.
     */
    private static Activity live(Activity activity) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            return activity;
        }
        return null;
    }

    /** Calls {@code done} at most once; later calls are ignored. */
    private static Done once(Done done) {
        // The flag is a one-element array captured by the lambda. The first call wins; a null done
        // is allowed and simply swallows the call.
        boolean[] called = {false};
        return changed -> {
            if (!called[0]) {
                called[0] = true;
                if (done != null) {
                    done.onDone(changed);
                }
            }
        };
    }

    /** Text source that prefers the original context while it is alive and falls back to the application context. */
    public static Supplier<Context> texts(Context context) {
        // The context is held weakly, while the application context is kept strongly and used once
        // the original has been collected.
        WeakReference<Context> ref = new WeakReference<>(context);
        Context appCtx = context.getApplicationContext();
        return () -> {
            Context current = ref.get();
            if (current != null) {
                return current;
            }
            return appCtx;
        };
    }

    public static void toast(Context context, String text) {
        // Every feedback message uses the short toast duration.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void toastError(Context context, String code, String detail) {
        // A null detail becomes "" before ErrorText.describe turns the code into readable text.
        toast(context, context.getString(R.string.pkg_operation_failed,
                PkgUi.ErrorText.describe(context, code, detail == null ? "" : detail)));
    }

    public static void toastResult(Context context, TaskSession.Result result) {
        // Same wrapper as toastError, but the text is built from the whole task result rather than
        // a code and detail.
        toast(context, context.getString(R.string.pkg_operation_failed, PkgUi.ErrorText.describe(context, result)));
    }

    public static void showFiles(Activity activity, InstalledFragment.Model.Row row) {
        // Builds, one line each: identity @ version, the folders or a no-folders note, the source
        // ref if one is recorded, and the plural file count. Then come up to MAX_FILES_SHOWN paths
        // and, when there are more, a line with the number left out.
        StringBuilder sb = new StringBuilder();
        sb.append(LegacyVariants.displayIdentity(row.pkg.identity)).append(" @ ").append(row.pkg.version).append('\n');
        sb.append(row.folders.isEmpty()
                ? activity.getString(R.string.pkg_installed_no_folders)
                : activity.getString(R.string.pkg_files_folders, String.join(", ", row.folders)))
                .append('\n');
        if (!row.pkg.ref.isEmpty()) {
            sb.append(activity.getString(R.string.pkg_files_source, row.pkg.ref)).append('\n');
        }
        int total = row.pkg.files.size();
        sb.append(activity.getResources().getQuantityString(R.plurals.pkg_n_files, total, total)).append('\n');
        int shown = Math.min(total, MAX_FILES_SHOWN);
        for (int i = 0; i < shown; i++) sb.append("\n").append(row.pkg.files.get(i));
        if (total > shown) {
            sb.append("\n").append(activity.getString(R.string.pkg_files_more, total - shown));
        }
        new CustomAlertDialog(activity)
                .setTitleText(activity.getString(R.string.pkg_files_title, row.name))
                .setMessage(sb.toString())
                .setPositiveButton(activity.getString(R.string.pkg_task_close), null)
                .show();
    }

    /** LeviLamina is managed from the instance's Loader settings; this dialog points the user there. */
    public static void showLeviLaminaManaged(Activity activity, GameVersion version) {
        // The positive button opens the loader tab of this instance's settings; the negative
        // button just closes.
        new CustomAlertDialog(activity)
                .setTitleText(activity.getString(R.string.pkg_title_mods))
                .setMessage(activity.getString(R.string.pkg_err_ll_managed_in_version_settings))
                .setPositiveButton(activity.getString(R.string.pkg_menu_loader),
                        v -> openLoaderSettings(activity, version))
                .setNegativeButton(activity.getString(R.string.pkg_task_close), null)
                .show();
    }

    /** Work shared by single-row and batch update / uninstall / promote tasks. */
    public static final class Batch {

        /**
         * Batch is a static-only holder.
         */
        private Batch() {}

        /**
         * One Outcome is filled per run. Each item adds its name to exactly one of done, demoted
         * or failed, or to none when a duplicate is skipped.
         */
        public static final class Outcome {

            /**
             * Set when a cancel is seen between items or an item ends with ERR_PKG_TASK_CANCELLED;
             * the loop stops once it is set.
             */
            public boolean cancelled;

            /** Set once a package operation has actually run, so the list needs reloading. */
            public boolean changed;

            /**
             * Row names that finished with an empty code.
             */
            public final List<String> done = new ArrayList<>();

            /**
             * Names whose uninstall left the package in place as a dependency; these are not
             * failures.
             */
            public final List<String> demoted = new ArrayList<>();

            /**
             * Failures in item order. The first one supplies code(), and the batch result dialog
             * lists all of them.
             */
            public final List<Failure> failed = new ArrayList<>();

            /** Result code of the whole run: cancelled, the first failure's code, or "" on success. */
            public String code() {
                // Cancellation wins over failures. For example, one failure followed by a cancel
                // gives ERR_PKG_TASK_CANCELLED.
                if (cancelled) return "ERR_PKG_TASK_CANCELLED";
                return failed.isEmpty() ? "" : failed.get(0).code;
            }

            /**
             * Ignores cancelled and changed, so a run cancelled before any item finished counts as
             * empty and BatchResultDialog shows nothing.
             */
            public boolean isEmpty() {
                return done.isEmpty() && demoted.isEmpty() && failed.isEmpty();
            }

            @Override
            public String toString() {
                return "Outcome{done=" + done + " demoted=" + demoted + " failed=" + failed +
                        " cancelled=" + cancelled + "}";
            }
        }

        /**
         * One failed item: row name, error code and the last ERROR log line seen while it ran.
         */
        public static final class Failure {
            public final String name;

            public final String code;

            /** Last error logged while the item ran, or "". */
            public final String detail;

            public Failure(String name, String code, String detail) {
                this.name = name;
                this.code = code;
                this.detail = detail;
            }

            @Override
            public String toString() {
                // detail is never null when the object comes from recordMetadata, because
                // Cause.last starts as "". For example, "foo: ERR_X (boom)", or "foo: ERR_X" with
                // no detail.
                return name + ": " + code + (detail.isEmpty() ? "" : " (" + detail + ")");
            }
        }

        /**
         * The checks run in order: LeviLamina, then a blank recorded version, then a source that
         * cannot be used. Only after all pass does it install the source, which returns the task
         * code.
         */
        public static String promote(TaskSession.Tools t, Supplier<Context> textContext,
                                     GameVersion version, InstalledFragment.Model.Row row) {
            if (row.leviLamina) return "ERR_LL_MANAGED_IN_VERSION_SETTINGS";
            String rowVer = row.pkg.version.trim();
            if (rowVer.isEmpty()) {
                return "ERR_PACKAGE_VERSION_REQUIRED";
            }
            t.addLog(TaskSession.LogLevel.INFO,
                    textContext.get().getString(R.string.pkg_log_promote, row.name, rowVer));
            String source = promoteSource(row.pkg.identity, row.pkg.ref, rowVer);
            if (source == null) return "ERR_PACKAGE_INVALID_IDENTIFIER";
            return PackageService.get().installSource(t.cancel(), t.listener(), version, source);
        }

        /** Source to reinstall from: a recorded {@code file:} or {@code https://} ref (null if invalid),
         *  otherwise {@code identity@version}. */
        public static String promoteSource(String identity, String ref, String version) {
            String r = ref == null ? "" : ref.trim();
            if (r.regionMatches(true, 0, "file:", 0, 5)
                    || r.startsWith("https://")) {
                return Source.check(r) == null ? r : null;
            }
            return identity + "@" + version;
        }

        /**
         * Wraps one row in a fresh Outcome so single-row uninstall reports the same way as the
         * batch.
         */
        public static Outcome uninstallOne(TaskSession.Tools t, Supplier<Context> textContext,
                                          GameVersion version, InstalledFragment.Model.Row row) {
            Outcome out = new Outcome();
            uninstallItem(t, textContext, version, row, out);
            return out;
        }

        /** Drops rows whose package identity already appeared earlier in the list. */
        public static List<InstalledFragment.Model.Row> distinct(List<InstalledFragment.Model.Row> rows) {
            // Duplicates are detected by PackageService.key of the identity, and the first row for
            // each key is kept. An empty input gives an empty list.
            List<InstalledFragment.Model.Row> out = new ArrayList<>();
            HashSet<String> seen = new HashSet<>();
            for (InstalledFragment.Model.Row r : rows) {
                if (seen.add(PackageService.key(r.pkg.identity))) out.add(r);
            }
            return out;
        }

        public static String keptUserData(Supplier<Context> textContext, String name, List<String> kept) {
            // The kept folder names are joined with ", " into the R.string.pkg_log_kept_user_data
            // message.
            return textContext.get().getString(R.string.pkg_log_kept_user_data, name, String.join(", ", kept));
        }

        /** Records one item's result in {@code out}.
         * @return whether the batch should continue
         */
        private static boolean recordMetadata(TaskSession.Tools t, InstalledFragment.Model.Row row,
                                             String code, String last, Outcome out) {
            // An empty code records the row as done. Any other code records a Failure with the
            // last error detail. Only the cancel code makes the return false, which stops the
            // surrounding loop; other failures let the batch continue.
            if (code.isEmpty()) {
                out.done.add(row.name);
                t.addLog(TaskSession.LogLevel.SUCCESS, row.name + ": ok");
                return true;
            }
            t.addLog(TaskSession.LogLevel.ERROR, row.name + ": " + code);
            out.failed.add(new Failure(row.name, code, last));
            out.cancelled = "ERR_PKG_TASK_CANCELLED".equals(code);
            return !out.cancelled;
        }

        public static Outcome uninstall(TaskSession.Tools t, Supplier<Context> textContext,
                                        GameVersion version, List<InstalledFragment.Model.Row> rows) {
            // The seen set repeats the distinct check with row.key(), so a caller passing
            // duplicates still uninstalls each key once.
            Outcome out = new Outcome();
            HashSet<String> seen = new HashSet<>();
            for (int i = 0; i < rows.size(); i++) {
                InstalledFragment.Model.Row row = rows.get(i);
                // Cancellation is checked before each item, so an item already started is never
                // cut short by this loop.
                if (t.isCancelled()) {
                    out.cancelled = true;
                    break;
                }
                // Progress is advanced before the duplicate check, so skipped duplicates still
                // move the bar. For example, three rows give steps 0/3, 1/3 and 2/3, then 3/3 at
                // the end.
                t.setOuter(i, rows.size(), row.name);
                if (!seen.add(row.key())) continue;
                if (!uninstallItem(t, textContext, version, row, out)) break;
            }
            // After a cancel, the bar stays where it stopped instead of jumping to full.
            if (!out.cancelled) t.setOuter(rows.size(), rows.size(), "");
            return out;
        }

        /** Uninstalls one row by package id, so exactly this installed instance is targeted. */
        private static boolean uninstallItem(TaskSession.Tools t, Supplier<Context> textContext,
                                             GameVersion version, InstalledFragment.Model.Row row,
                                             Outcome out) {
            // LeviLamina rows are recorded as failures with no detail, and the batch continues
            // with the next row.
            if (row.leviLamina) return recordMetadata(t, row,
                    "ERR_LL_MANAGED_IN_VERSION_SETTINGS", "", out);
            t.addLog(TaskSession.LogLevel.INFO,
                    textContext.get().getString(R.string.pkg_log_uninstall, row.name));
            // Remembers the last error logged during the operation as the failure detail.
            Cause cause = new Cause(t.listener());
            // Both the package id and the identity are passed, so the service can target this
            // exact installed instance.
            String code = PackageService.get().uninstallById(
                    t.cancel(), cause, version, row.pkg.id, row.pkg.identity);
            // Marked as changed after any attempt, even a failed one, because the workspace may
            // have been touched.
            out.changed = true;
            // Demotion counts as neither done nor failed, and the batch always goes on.
            if ("ERR_PACKAGE_DEMOTED_TO_DEPENDENCY".equals(code)) {
                t.addLog(TaskSession.LogLevel.WARNING, row.name + ": " + code);
                out.demoted.add(row.name);
                return true;
            }
            // Kept user-data folders are only looked up after a successful uninstall, and are
            // reported as a warning.
            List<String> kept = code.isEmpty() ? InstalledPackages.keptFolders(
                    PackageService.get().workspaceDir(version), row.pkg) : Collections.emptyList();
            if (!kept.isEmpty()) t.addLog(TaskSession.LogLevel.WARNING,
                    keptUserData(textContext, row.name, kept));
            return recordMetadata(t, row, code, cause.last(), out);
        }

        // ---------- update ----------

        /** Rows that have an update available and a catalog identifier. */
        public static List<InstalledFragment.Model.Row> updatable(List<InstalledFragment.Model.Row> rows) {
            // Rows without an identifier are left out even when canUpdate is true, since
            // installPackage needs a catalog identifier.
            List<InstalledFragment.Model.Row> out = new ArrayList<>();
            for (InstalledFragment.Model.Row r : rows) {
                if (r.canUpdate() && r.identifier != null) out.add(r);
            }
            return out;
        }

        /** Returns "" if the row can be updated, otherwise the error code explaining why not. */
        public static String checkUpdate(InstalledFragment.Model.Row row) {
            // The order decides which error shows. For example, a row whose update state is
            // AVAILABLE but whose targetVersion is "" gets ERR_NO_UPDATE_SOURCE, not success.
            if (row.leviLamina) return "ERR_LL_MANAGED_IN_VERSION_SETTINGS";
            if (row.identifier == null
                    || row.update == InstalledFragment.Model.UpdateState.NO_SOURCE
                    || row.targetVersion.isEmpty()) {
                return "ERR_NO_UPDATE_SOURCE";
            }
            if (row.update == InstalledFragment.Model.UpdateState.INCOMPATIBLE) {
                return "ERR_LL_NO_COMPATIBLE_VERSION";
            }
            if (row.update != InstalledFragment.Model.UpdateState.AVAILABLE) {
                return "ERR_ALREADY_LATEST";
            }
            return "";
        }

        public static Outcome updateOne(TaskSession.Tools t, Supplier<Context> textContext,
                                       GameVersion version, InstalledFragment.Model.Row row) {
            Outcome out = new Outcome();
            updateItem(t, textContext, version, row, out);
            return out;
        }

        /**
         * Rows are filtered with updatable and, unlike uninstall, the progress total is the
         * filtered count.
         */
        public static Outcome update(TaskSession.Tools t, Supplier<Context> textContext,
                                     GameVersion version, List<InstalledFragment.Model.Row> rows) {
            Outcome out = new Outcome();
            List<InstalledFragment.Model.Row> targets = updatable(rows);
            HashSet<String> seen = new HashSet<>();
            for (int i = 0; i < targets.size(); i++) {
                InstalledFragment.Model.Row row = targets.get(i);
                if (t.isCancelled()) {
                    out.cancelled = true;
                    break;
                }
                t.setOuter(i, targets.size(), row.name);
                if (!seen.add(row.key())) continue;
                if (!updateItem(t, textContext, version, row, out)) break;
            }
            // As in uninstall, the bar goes to full only when the run was not cancelled.
            if (!out.cancelled) t.setOuter(targets.size(), targets.size(), "");
            return out;
        }

        private static boolean updateItem(TaskSession.Tools t, Supplier<Context> textContext,
                                          GameVersion version, InstalledFragment.Model.Row row,
                                          Outcome out) {
            t.addLog(TaskSession.LogLevel.INFO,
                    textContext.get().getString(R.string.pkg_log_update, row.name));
            // Each item is checked again with checkUpdate, so a row that cannot be updated becomes
            // a recorded failure instead of an install attempt.
            String code = checkUpdate(row);
            // Created even when no install runs, so last() is "" and the failure has no detail.
            Cause cause = new Cause(t.listener());
            if (code.isEmpty()) {
                code = PackageService.get().installPackage(
                        t.cancel(), cause, version, row.identifier, row.targetVersion);
                // changed is set only when an install was actually attempted.
                out.changed = true;
            }
            return recordMetadata(t, row, code, cause.last(), out);
        }

        /** Listener that forwards everything and remembers the last ERROR line. */
        public static final class Cause implements Listener {

            /**
             * The wrapped listener that receives every call unchanged.
             */
            private final Listener to;

            /**
             * Starts as "" so callers can always use it as a Failure detail.
             */
            private String last = "";

            public Cause(Listener to) {
                this.to = to;
            }

            public String last() {
                return last;
            }

            @Override public boolean confirmHooks(List<Hooks.Request> requests) {
                return to.confirmHooks(requests);
            }

            @Override
            public void log(Listener.Level level, String text) {
                // Only non-null ERROR texts are recorded, trimmed, and each overwrites the
                // previous one. Every call is forwarded, including null text.
                if (level == Listener.Level.ERROR && text != null) last = text.trim();
                to.log(level, text);
            }

            @Override
            public void progress(String identity, Listener.Stage stage, String detail,
                                 long completed, long total, boolean indeterminate) {
                to.progress(identity, stage, detail, completed, total, indeterminate);
            }
        }
    }

    /** Summary dialog of a batch run, with sections for done, kept as dependency and failed items. */
    public static final class BatchResultDialog {

        private BatchResultDialog() {}

        /**
         * No failures gives the done title. Failures with nothing done or demoted give the failed
         * title. A mix gives the partial title; for example, done 2 and failed 1 is partial.
         */
        public static int titleRes(Batch.Outcome out) {
            if (out.failed.isEmpty()) return R.string.pkg_result_title_done;
            if (out.done.isEmpty() && out.demoted.isEmpty()) return R.string.pkg_result_title_failed;
            return R.string.pkg_result_title_partial;
        }

        private static void addSection(Activity activity, ViewGroup parent, int headingRes,
                                       int headingColor, List<String> items) {
            // Empty lists add no section, so the dialog only shows the categories that occurred.
            if (items.isEmpty()) return;
            LayoutInflater inflater = LayoutInflater.from(activity);
            View section = inflater.inflate(R.layout.item_pkg_result_section, parent, false);
            TextView heading = section.findViewById(R.id.pkg_result_heading);
            TextView list = section.findViewById(R.id.pkg_result_items);
            // The heading includes the item count, for example a done heading followed by " (3)".
            heading.setText(activity.getString(headingRes) + " (" + items.size() + ")");
            heading.setTextColor(headingColor);
            list.setText(String.join("\n", items));
            parent.addView(section);
        }

        public static void show(Activity activity, Batch.Outcome out) {
            // Returns without showing anything when the activity can no longer show a dialog or
            // the outcome has no items.
            if (activity.isFinishing() || activity.isDestroyed() || out.isEmpty()) return;
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflated without a parent because the view is handed to the dialog as its custom
            // view.
            View root = inflater.inflate(R.layout.dialog_pkg_batch_result, null, false);
            LinearLayout sections = root.findViewById(R.id.pkg_result_sections);
            // Sections appear in a fixed order, done then kept then failed, each with its own
            // status color.
            addSection(activity, sections, R.string.pkg_result_done,
                    activity.getColor(R.color.pkg_status_success), out.done);
            addSection(activity, sections, R.string.pkg_result_kept,
                    activity.getColor(R.color.pkg_log_warning), out.demoted);
            List<String> failedRows = new ArrayList<>();
            for (Batch.Failure f : out.failed) {
                // Indent continuation lines of multi-line error texts under the item.
                failedRows.add(activity.getString(R.string.pkg_result_item_error,
                        f.name, PkgUi.ErrorText.full(activity, f.code, f.detail)
                                .replace("\n", "\n    ")));
            }
            addSection(activity, sections, R.string.pkg_result_failed,
                    activity.getColor(R.color.error), failedRows);

            new CustomAlertDialog(activity)
                    .setTitleText(activity.getString(titleRes(out)))
                    .setCustomView(root)
                    .setPositiveButton(activity.getString(R.string.pkg_task_close), null)
                    .show();
        }
    }
}
