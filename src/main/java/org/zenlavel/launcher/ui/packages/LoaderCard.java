/*
 * Runs the LeviLamina section of the packages screen for one game version. A background load reads
 * the workspace facts and the loader catalog and posts them to the main thread in two steps, each
 * filling the mutable Model.Input. The pure Model.of turns that input into an immutable
 * Model.View, and render() copies the View onto the widgets. Clicks read only that View, confirm
 * through dialogs, and start TaskSession jobs whose finish callbacks toast the result and trigger
 * a fresh load. A request counter drops stale results, the visible and resumed flags defer loads
 * until the card is shown, and a global session listener keeps the busy state in step with tasks
 * started elsewhere.
 */
package org.zenlavel.launcher.ui.packages;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.CatalogModels;
import org.zenlavel.launcher.core.packages.InstalledPackages;
import org.zenlavel.launcher.core.packages.LegacyVariants;
import org.zenlavel.launcher.core.packages.LeviLamina;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.core.packages.engine.PackageEngine;
import org.zenlavel.launcher.core.versions.GameVersion;

/**
 * The loader section of the Packages page: shows the installed LeviLamina
 * version and installs, upgrades, downgrades, removes or recovers it.
 *
 * <p>The version list, the default selection and the action are all derived
 * from one pure {@link Model#of} function, so no decision is ever read back
 * from a control.
 */
public final class LoaderCard implements TaskSession.GlobalListener {

    /** Task-method namespaces this card owns, for presenting it and watching it. */
    static final List<String> TASK_METHODS = Collections.unmodifiableList(
            Arrays.asList("Install", "Update", "Uninstall", "Recover"));

    /** Delay before reloading after a task of this card finishes. */
    private static final long RELOAD_DEBOUNCE_MS = 400;

    private final Activity activity;
    private final GameVersion version;
    /**
     * An empty target name turns off busy detection and progress attaching: busy() then returns
     * false and attachProgress() returns at once.
     */
    private final String targetName;
    private final View root;

    /**
     * Used only to tint the action button.
     */
    private final int accent;

    private final TextView statusView;
    private final TextView workspaceView;
    private final LinearLayout noticesView;
    private final View versionRow;
    private final Spinner versionSpinner;
    private final Button actionButton;
    private final Button uninstallButton;
    private final Button recoverButton;
    private final Button refreshButton;
    /**
     * Bound to at most one session at a time; busy() asks this session before searching all
     * running sessions.
     */
    private final TaskProgressView progress;

    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * One token is shared by every load and cancelled only in onDestroy, so an in-flight
     * background load stops at its next cancellation check.
     */
    private final Cancel ctx = new Cancel();
    /**
     * Held as a field because the debounce in onSessionFinished removes a pending post by instance
     * before posting it again; a fresh lambda each time would never be removed.
     */
    private final Runnable reload = () -> load(false);

    /** Mutated only on the main thread. */
    private final Model.Input input = new Model.Input();
    /**
     * The last workspace delivered by onState, or null when reading it failed; onUninstall reads
     * it to list the dependents.
     */
    private InstalledPackages workspace;
    /**
     * Stays empty until the first onState, which keeps the workspace row hidden until then.
     */
    private String workspaceLine = "";
    /**
     * Starts true, so the first moment the card is both visible and resumed triggers a load.
     */
    private boolean loadPending = true;
    /** Generation counter; results of an older load are dropped. */
    private int request;
    private boolean destroyed;
    private boolean visible;
    private boolean resumed;
    /** While set, the spinner is being filled and its callback must not fire. */
    private boolean settingSpinner;
    /**
     * The labels last handed to the adapter, compared in render() so the adapter is replaced only
     * when the list really changes.
     */
    private List<String> spinnerLabels = Collections.emptyList();
    /**
     * Kept outside Model.Input because the model never uses it; noticeText passes it to
     * ErrorText.full together with the error code.
     */
    private String versionsDetail = "";

    /**
     * Set by the constructor's final render(), so the null checks in the handlers only matter
     * before that point.
     */
    private Model.View view;

    public LoaderCard(Activity activity, GameVersion version, View root) {
        this.activity = activity;
        this.version = version;
        this.root = root;
        // The task target that is matched against every TaskSession in busy(), attachProgress()
        // and concerns().
        this.targetName = PackagesActivity.Instances.targetName(activity, version);
        this.accent = PkgUi.accent(activity);

        statusView = root.findViewById(R.id.pkg_loader_status);
        workspaceView = root.findViewById(R.id.pkg_loader_workspace);
        noticesView = root.findViewById(R.id.pkg_loader_notices);
        versionRow = root.findViewById(R.id.pkg_loader_version_row);
        versionSpinner = root.findViewById(R.id.pkg_loader_version_spinner);
        actionButton = root.findViewById(R.id.pkg_loader_action);
        uninstallButton = root.findViewById(R.id.pkg_loader_uninstall);
        recoverButton = root.findViewById(R.id.pkg_loader_recover);
        refreshButton = root.findViewById(R.id.pkg_loader_refresh);
        progress = root.findViewById(R.id.pkg_loader_progress);

        actionButton.setBackgroundTintList(ColorStateList.valueOf(accent));
        actionButton.setOnClickListener(v -> onAction());
        uninstallButton.setOnClickListener(v -> onUninstall());
        recoverButton.setOnClickListener(v -> onRecover());
        // Refresh is the only path that also reloads the version database.
        refreshButton.setOnClickListener(v -> load(true));
        // The spinner is a projection of input.selected. It reports a change and
        // writes it back into the input, and render() writes the projection back
        // out: so there is exactly one place the selection lives, and the two
        // can never disagree. The action is read from that same place.
        versionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // settingSpinner suppresses the callback that adapter replacement may cause.
                if (settingSpinner || LoaderCard.this.view == null) {
                    return;
                }
                // Guards against a position outside the options of the current View.
                if (position < 0 || position >= LoaderCard.this.view.options.size()) {
                    return;
                }
                // render() calls setSelection with the model's own index, and the callback it
                // causes lands here and stops, so there is no render loop.
                if (position == LoaderCard.this.view.selectedIndex()) {
                    return;
                }
                // The next Model.of keeps this choice through defaultSelection because it is in
                // the list, and it derives the action from it.
                input.selected = LoaderCard.this.view.options.get(position).version;
                render();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Registration is paired with the removal in onDestroy; without that removal the static
        // listener set would keep reaching this card.
        TaskSession.addGlobalListener(this);
        // With the empty input, this first pass shows the CHECKING status and the
        // CHECKING_VERSIONS notice, and hides the version row, the action button and the uninstall
        // button.
        render();
    }

    public View root() {
        return root;
    }

    /** A load requested while hidden runs once the card becomes visible. */
    public void setVisible(boolean visible) {
        // A repeated call with the same value does nothing.
        if (destroyed || this.visible == visible) {
            return;
        }
        this.visible = visible;
        // A load runs here only when all three hold; otherwise the pending flag waits for onResume
        // or a later setVisible(true).
        if (visible && resumed && loadPending) {
            load(false);
        }
    }

    public void onResume() {
        if (destroyed) {
            return;
        }
        resumed = true;
        // Attaching first lets the render after the load already see a task running elsewhere as
        // busy.
        attachProgress();
        // A task may have run outside this page, so re-read rather than trust
        // the last answer.
        load(false);
    }

    public void onDestroy() {
        destroyed = true;
        // Cancelling lets a background loadSnapshot skip its online step.
        ctx.cancel();
        // This drops the posted onState and onVersions results and any pending debounced reload.
        main.removeCallbacksAndMessages(null);
        TaskSession.removeGlobalListener(this);
        // Detaches the progress widget from its session.
        progress.unbind();
    }

    // ---------------------------------------------------------------- loading

    /** {@code refreshCatalog} also reloads the LeviLamina version database. */
    private void load(boolean refreshCatalog) {
        if (destroyed) {
            return;
        }
        // A hidden request only marks itself pending; it later runs as load(false), so the catalog
        // flag is not carried over.
        if (!visible) {
            loadPending = true;
            return;
        }
        loadPending = false;
        // The generation taken here travels to both posts and must still equal request when they
        // arrive.
        int req = ++request;
        final Context app = activity.getApplicationContext();
        // The token and version are copied into locals so the background code takes them as
        // parameters and reads no mutable card state.
        Cancel cancel = this.ctx;
        final GameVersion v = version;
        if (refreshCatalog) {
            // The catalog may have changed under the list; drop what we had so
            // the action does not fire on a selection built from the old one.
            input.versions = null;
            input.versionsError = null;
            render();
        }
        // loadSnapshot is static and takes every value as a parameter; it uses the card only to
        // reach its main-thread handler.
        PackageService.EXECUTOR.execute(() -> loadSnapshot(this, v, req, cancel, refreshCatalog));
    }

    /**
     * Runs on the executor in two phases: offline workspace facts are posted to onState, then the
     * online version list is posted to onVersions.
     */
    private static void loadSnapshot(LoaderCard self, GameVersion v, int req, Cancel cancel,
                                     boolean refreshCatalog) {
        Snapshot s = new Snapshot();
        File dir = PackageService.get().workspaceDir(v);
        s.dirPath = dir.getAbsolutePath();
        // This flag alone drives the JOURNAL notice and the Recover button.
        s.journal = PackageEngine.hasJournal(dir);
        try {
            s.workspace = InstalledPackages.of(v);
        } catch (PackageService.Failure e) {
            s.workspaceError = PackageService.message(e);
        } catch (RuntimeException e) {
            s.workspaceError = String.valueOf(e);
        }
        try {
            // An exception leaves state null, which onState maps to the ERR_PACKAGE_QUERY_FAILED
            // code instead of treating the loader as absent.
            s.state = PackageService.get().installState(v, "github.com/LiteLDev/LeviLamina");
        } catch (RuntimeException e) {
            PackageService.warn("loader card: LeviLamina state unavailable", e);
            s.state = null;
        }
        // The same Snapshot is posted twice: onState reads only the fields filled above, and the
        // version fields written after this line are read only by onVersions.
        self.main.post(() -> self.onState(req, s));
        // After cancellation the card has been destroyed, so the network work is skipped.
        if (cancel.isCancelled()) {
            return;
        }
        // Online part: the catalog, and from it the versions. Guarded separately
        // because a failure here must not hide the workspace we already shipped.
        try {
            if (refreshCatalog) {
                // Runs only for an explicit refresh; an ordinary load uses whatever the database
                // client already holds.
                LeviLamina.DbClient.get().load(cancel, true);
            }
            // A null version asks with an empty version code.
            s.versions = LeviLamina.supportedVersions(cancel, v == null ? "" : v.versionCode);
        } catch (PackageService.Failure f) {
            // A failure caused by cancellation posts nothing, so it never shows up as an error
            // notice.
            if (cancel.isCancelled()) {
                return;
            }
            // Keep the stable code for classification and the message as detail.
            s.versionsError = PackageService.code(f);
            s.versionsDetail = PackageService.message(f);
        } catch (RuntimeException e) {
            // Unexpected exceptions all get this one code, with the exception text as the detail.
            s.versionsError = "ERR_FETCH_LL_DB";
            s.versionsDetail = String.valueOf(e);
        }
        // Posted on success and on failure alike; onVersions tells the two apart by versionsError.
        self.main.post(() -> self.onVersions(req, s));
    }

    /**
     * Everything {@link #loadSnapshot} gathered, applied in two passes so a
     * failure to fetch the version list never costs the workspace facts.
     */
    public static final class Snapshot {
        /**
         * Defaults to empty so workspaceText always has a path to format.
         */
        String dirPath = "";
        boolean journal;
        /**
         * Null when reading failed; workspaceError then holds the message.
         */
        InstalledPackages workspace;
        String workspaceError;
        /**
         * Null only when the query threw.
         */
        CatalogModels.InstallState state;
        /**
         * Null with versionsError set when fetching failed.
         */
        List<String> versions;
        String versionsError;
        /** Error detail shown together with {@link #versionsError}. */
        String versionsDetail = "";

        /**
         * Only loadSnapshot creates instances.
         */
        private Snapshot() {
        }
    }

    private void onState(int req, Snapshot s) {
        // Drops results from a superseded load or from a card that is gone.
        if (destroyed || req != request) {
            return;
        }
        this.workspace = s.workspace;
        input.journal = s.journal;
        input.workspaceError = s.workspaceError;
        // A null state means the query itself failed: that is "unknown", not
        // "absent", and must say so.
        if (s.state == null) {
            input.stateKnown = false;
            input.stateError = "ERR_PACKAGE_QUERY_FAILED";
        } else if (s.state.error != null && !s.state.error.trim().isEmpty()) {
            input.stateKnown = false;
            input.stateError = s.state.error;
        } else {
            input.stateKnown = true;
            input.stateError = null;
            input.installed = s.state.installed;
            input.explicit = s.state.explicit;
            input.installedVersion = s.state.installedVersion == null ? "" : s.state.installedVersion;
        }
        // Always non-empty after this point because it starts with the directory line, so the
        // workspace row becomes visible.
        workspaceLine = workspaceText(s);
        render();
    }

    private void onVersions(int req, Snapshot s) {
        if (destroyed || req != request) {
            return;
        }
        // On failure versions becomes null, so the View has no options and shows VERSIONS_FAILED;
        // input.selected is kept for when a later load succeeds.
        if (s.versionsError != null) {
            input.versions = null;
            input.versionsError = s.versionsError;
            versionsDetail = s.versionsDetail;
        } else {
            // A successful fetch with a null list counts as empty, which Model.of reports as
            // NOT_SUPPORTED.
            input.versions = s.versions == null ? Collections.<String>emptyList() : s.versions;
            input.versionsError = null;
            versionsDetail = "";
        }
        render();
    }

    // ----------------------------------------------------------------- render

    private void render() {
        if (destroyed) {
            return;
        }
        // busy is recomputed from the live sessions on every render, not remembered between
        // renders.
        input.busy = busy();
        Model.View v = Model.of(input);
        this.view = v;

        statusView.setText(statusText(v));
        workspaceView.setText(workspaceLine);
        // Hidden while empty, which is the case before the first onState.
        workspaceView.setVisibility(workspaceLine.isEmpty() ? View.GONE : View.VISIBLE);

        renderNotices(v);

        // The dropdown: rebuilt only when the labels change, because
        // setAdapter() snaps the selection back otherwise, and flagged so the
        // resulting callback is ignored.
        List<String> labels = new ArrayList<>();
        for (Model.Option o : v.options) {
            labels.add(optionLabel(o));
        }
        // List.equals compares element by element, so identical labels keep the existing adapter
        // and the spinner's position.
        if (!labels.equals(spinnerLabels)) {
            spinnerLabels = labels;
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    activity, R.layout.spinner_item, labels);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            settingSpinner = true;
            versionSpinner.setAdapter(adapter);
            settingSpinner = false;
        }
        // An index of -1, meaning no selection, leaves the spinner untouched.
        int index = v.selectedIndex();
        if (index >= 0 && versionSpinner.getSelectedItemPosition() != index) {
            versionSpinner.setSelection(index, false);
        }
        versionRow.setVisibility(v.options.isEmpty() ? View.GONE : View.VISIBLE);
        // The dropdown is locked while a task runs so the selection cannot change under it.
        versionSpinner.setEnabled(!input.busy);

        // Each button takes its visibility and enabled state from the model.
        actionButton.setVisibility(v.action.isEmpty() ? View.GONE : View.VISIBLE);
        actionButton.setText(actionLabel(v.action));
        setEnabled(actionButton, v.actionEnabled);
        uninstallButton.setVisibility(v.uninstallVisible ? View.VISIBLE : View.GONE);
        setEnabled(uninstallButton, v.uninstallEnabled);
        // Visibility follows the journal flag directly, while enablement comes from the model, so
        // Recover stays visible but dimmed while busy.
        recoverButton.setVisibility(input.journal ? View.VISIBLE : View.GONE);
        setEnabled(recoverButton, v.recoverEnabled);
        setEnabled(refreshButton, v.refreshEnabled);
    }

    private void renderNotices(Model.View v) {
        // Notices are rebuilt from scratch on every render, in the order Model.of produced them.
        noticesView.removeAllViews();
        // Converts dp to pixels: at density 2.75 the 4 dp top margin is Math.round(11.0) = 11 px,
        // and the extra line spacing is 5.5 px.
        float density = activity.getResources().getDisplayMetrics().density;
        for (Model.Notice notice : v.notices) {
            String text = noticeText(v, notice);
            // A notice whose text is empty adds no line.
            if (text.isEmpty()) {
                continue;
            }
            TextView line = new TextView(activity);
            line.setText(text);
            line.setTextSize(12);
            line.setTextColor(noticeColor(notice));
            line.setLineSpacing(2 * density, 1.0f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = Math.round(4 * density);
            noticesView.addView(line, params);
        }
        // The container is hidden when every notice was skipped or there were none.
        noticesView.setVisibility(noticesView.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Warnings are the states the user can act on, errors are failures, and the rest
     * (TASK_RUNNING, CHECKING_VERSIONS) use the secondary text color.
     */
    private int noticeColor(Model.Notice notice) {
        switch (notice) {
            case JOURNAL:
            case NOT_SUPPORTED:
            case REQUIRED_BY_DEPENDENTS:
                return activity.getColor(R.color.pkg_log_warning);
            case VERSIONS_FAILED:
            case STATE_FAILED:
            case WORKSPACE_INVALID:
            case NO_ANDROID_BUILD:
                return activity.getColor(R.color.error);
            default:
                return activity.getColor(R.color.text_secondary);
        }
    }

    private String noticeText(Model.View v, Model.Notice notice) {
        switch (notice) {
            case TASK_RUNNING:
                return activity.getString(R.string.pkg_notice_task_running);
            case JOURNAL:
                return activity.getString(R.string.pkg_loader_notice_journal);
            case WORKSPACE_INVALID:
                return activity.getString(R.string.pkg_loader_notice_workspace_invalid,
                        v.workspaceError);
            case CHECKING_VERSIONS:
                return activity.getString(R.string.pkg_loader_notice_checking_versions);
            case VERSIONS_FAILED:
                // The code is taken from the View and the detail from the card field that
                // onVersions filled with it.
                return PkgUi.ErrorText.full(activity, v.versionsError, versionsDetail);
            case NOT_SUPPORTED:
                return activity.getString(R.string.pkg_err_ll_not_supported);
            case STATE_FAILED:
                return activity.getString(R.string.pkg_loader_notice_state_failed,
                        PkgUi.ErrorText.describe(activity, v.stateError));
            case NO_ANDROID_BUILD:
                return activity.getString(R.string.pkg_loader_notice_no_android_build);
            case REQUIRED_BY_DEPENDENTS:
                return activity.getString(R.string.pkg_loader_notice_dependency);
            default:
                return "";
        }
    }

    /** Busy while a task of this card runs for the same target. */
    private boolean busy() {
        // With no target, nothing can be matched, so the card never counts as busy.
        if (targetName.isEmpty()) {
            return false;
        }
        // The session this card bound is checked first; then any running session for the same
        // target and this card's methods counts, including one started on another screen.
        TaskSession running = progress.session();
        if (running != null && running.isRunning()) {
            return true;
        }
        return TaskSession.findRunning(targetName, TASK_METHODS) != null;
    }

    /**
     * Maps the model's action strings; "install" and any other string fall to the install label.
     */
    private String actionLabel(String action) {
        switch (action) {
            case "change":
                return activity.getString(R.string.pkg_loader_action_change);
            case "upgrade":
                return activity.getString(R.string.pkg_action_upgrade);
            case "downgrade":
                return activity.getString(R.string.pkg_action_downgrade);
            case "reinstall":
                return activity.getString(R.string.pkg_action_reinstall);
            default:
                return activity.getString(R.string.pkg_action_install);
        }
    }

    private String statusText(Model.View v) {
        // versionLabel normalizes the text, so "1.2.3" and "V1.2.3" both show as "v1.2.3"; an
        // empty result shows the unknown text.
        String version = Model.versionLabel(v.installedVersion);
        String shown = version.isEmpty() ? activity.getString(R.string.pkg_unknown) : version;
        // The default branch covers CHECKING.
        switch (v.status) {
            case INSTALLED:
                return activity.getString(R.string.pkg_loader_status_installed, shown);
            case DEPENDENCY:
                return activity.getString(R.string.pkg_loader_status_dependency, shown);
            case NOT_INSTALLED:
                return activity.getString(R.string.pkg_loader_status_not_installed);
            case UNKNOWN:
                return activity.getString(R.string.pkg_loader_status_unknown);
            default:
                return activity.getString(R.string.pkg_checking);
        }
    }

    private String optionLabel(Model.Option o) {
        // Tags are added in the fixed order latest, prerelease, installed; for example, a version
        // that is latest and installed gets the tag format with two tags joined by the separator
        // string.
        List<String> tags = new ArrayList<>();
        if (o.latestStable) {
            tags.add(activity.getString(R.string.pkg_loader_tag_latest));
        }
        if (o.prerelease) {
            tags.add(activity.getString(R.string.pkg_loader_tag_prerelease));
        }
        if (o.installed) {
            tags.add(activity.getString(R.string.pkg_loader_tag_installed));
        }
        return tags.isEmpty() ? o.version : activity.getString(R.string.pkg_loader_version_tags,
                o.version, String.join(activity.getString(R.string.pkg_loader_tag_separator), tags));
    }

    /**
     * Builds up to three lines: the directory, the side and platform only when a state file
     * exists, and then either "none" or the package and explicit counts; a null workspace gives
     * the directory line alone.
     */
    private String workspaceText(Snapshot s) {
        StringBuilder text = new StringBuilder(
                activity.getString(R.string.pkg_loader_workspace, s.dirPath));
        InstalledPackages w = s.workspace;
        if (w != null) {
            if (w.hasStateFile()) {
                text.append('\n').append(activity.getString(R.string.pkg_loader_workspace_env,
                        w.side(), w.platform()));
            }
            text.append('\n');
            if (w.packages().isEmpty()) {
                text.append(activity.getString(R.string.pkg_loader_workspace_none));
            } else {
                text.append(activity.getString(R.string.pkg_loader_workspace_packages,
                        w.packages().size(), w.explicitCount()));
            }
        }
        return text.toString();
    }

    /**
     * Null when the card or its activity is going away; the finish handlers then toast instead of
     * showing a dialog.
     */
    private Activity liveActivity() {
        if (destroyed || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    private static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    // ------------------------------------------------------------------ tasks

    private void onAction() {
        // Reads the View at click time, so the action is the one the button currently shows.
        Model.View v = view;
        // A blank selection is refused even if the action is enabled.
        if (v == null || !v.actionEnabled || v.selected.isEmpty()) {
            return;
        }
        // Confirmed against the version that is shown, so the dialog and the
        // button can never name different things.
        final String target = v.selected;
        final String action = v.action;
        // The same label is used in the message and on the confirm button.
        String token = actionLabel(action);
        PackageActions.confirm(activity,
                activity.getString(R.string.pkg_confirm_install_title),
                activity.getString(R.string.pkg_loader_confirm_install,
                        token, target, PackagesActivity.Instances.displayName(version)),
                token,
                () -> confirmAndInstall(target, action),
                () -> {
                });
    }

    /** Pre-releases get a second confirmation before the install starts. */
    private void confirmAndInstall(final String target, final String action) {
        // Only the chosen version decides whether the second dialog appears.
        if (Model.needsPrereleaseWarning(target)) {
            PackageActions.confirm(activity,
                    activity.getString(R.string.pkg_loader_prerelease_title),
                    activity.getString(R.string.pkg_loader_prerelease_body, target),
                    activity.getString(R.string.pkg_loader_continue),
                    () -> runInstall(target, action),
                    () -> {
                    });
            return;
        }
        runInstall(target, action);
    }

    private void runInstall(String version, String action) {
        // Checked after the dialogs, since a task may have started while they were open.
        if (refuseWhileBusy()) {
            return;
        }
        GameVersion v = this.version;
        // The log line names the package id and the target version joined by "@".
        String task = activity.getString(R.string.pkg_log_install,
                "github.com/LiteLDev/LeviLamina@" + version);
        // Both method names are in TASK_METHODS, so busy() and concerns() recognise this task.
        start(Model.taskAction(action), INSTALL_METHODS,
                tools -> runInstallTask(task, v, version, tools),
                (card, context, result) -> onInstallFinished(action, card, context, result));
    }

    private static final String[] INSTALL_METHODS = {"Install", "Update"};

    /**
     * Static so the runner captures no card; it returns whatever LeviLamina.install returns as the
     * runner's result.
     */
    private static String runInstallTask(String task, GameVersion version, String target,
                                         TaskSession.Tools tools) {
        tools.addLog(TaskSession.LogLevel.INFO, task);
        return LeviLamina.install(tools.cancel(), tools.listener(), version, target);
    }

    private void onUninstall() {
        Model.View v = view;
        if (v == null || !v.uninstallEnabled) {
            return;
        }
        // A loader installed only as a dependency shows its dependents from the cached workspace
        // instead of a removal dialog.
        if (v.uninstallBlocked) {
            PackageActions.showRequiredBy(activity, activity.getString(R.string.pkg_loader_name),
                    explicitDependents(workspace));
            return;
        }
        PackageActions.confirm(activity,
                activity.getString(R.string.pkg_loader_remove_title),
                activity.getString(R.string.pkg_loader_remove_body,
                        PackagesActivity.Instances.displayName(version)),
                activity.getString(R.string.remove),
                this::runUninstall,
                () -> {
                });
    }

    private void runUninstall() {
        if (refuseWhileBusy()) {
            return;
        }
        GameVersion v = this.version;
        String task = activity.getString(R.string.pkg_log_uninstall,
                activity.getString(R.string.pkg_loader_name));
        // Mutable holders are shared by the background runner, which fills them, and the finish
        // callback, which reads them; the one-element array lets the effectively final lambdas
        // write a string.
        final String[] demoted = {""};
        final List<String> dependents = new ArrayList<>();
        start(R.string.pkg_task_title_uninstall, UNINSTALL_METHODS,
                tools -> runUninstallTask(task, v, demoted, dependents, tools),
                (card, context, result) -> onUninstallFinished(demoted, dependents, card, context, result));
    }

    private void onRecover() {
        Model.View v = view;
        if (v == null || !v.recoverEnabled) {
            return;
        }
        if (refuseWhileBusy()) {
            return;
        }
        GameVersion v1 = this.version;
        // The runner's result comes straight from PackageService.recover.
        start(R.string.pkg_task_title_recover, RECOVER_METHODS,
                tools -> PackageService.get().recover(tools.cancel(), tools.listener(), v1),
                (card, context, result) -> {
                    if (result.isSuccess()) {
                        toast(context, context.getString(R.string.pkg_loader_recovered));
                    } else {
                        PackageActions.toastResult(context, result);
                    }
                });
    }

    private static final String[] UNINSTALL_METHODS = {"Uninstall"};
    private static final String[] RECOVER_METHODS = {"Recover"};

    private static String runUninstallTask(String task, GameVersion version,
                                           String[] demoted, List<String> required,
                                           TaskSession.Tools tools) {
        tools.addLog(TaskSession.LogLevel.INFO, task);
        String code = LeviLamina.uninstall(tools.cancel(), tools.listener(), version);
        // These two codes mean the loader stayed in place; the runner returns an empty string, and
        // the finish handler learns which case it was from demoted[0].
        if ("ERR_PACKAGE_DEMOTED_TO_DEPENDENCY".equals(code)
                || "ERR_PACKAGE_REQUIRED_BY_DEPENDENTS".equals(code)) {
            // Not removed, and that must not be reported as removed.
            tools.addLog(TaskSession.LogLevel.WARNING, "LeviLamina: " + code);
            demoted[0] = code;
            if ("ERR_PACKAGE_REQUIRED_BY_DEPENDENTS".equals(code)) {
                try {
                    // The workspace is read again here, after the uninstall attempt; if that fails
                    // the list stays empty and only a warning is logged.
                    required.addAll(explicitDependents(InstalledPackages.of(version)));
                } catch (PackageService.Failure | RuntimeException e) {
                    PackageService.warn("loader card: cannot read the dependents of LeviLamina", e);
                }
            }
            return "";
        }
        return code;
    }

    /**
     * Returns an empty list when the workspace is null or holds no LeviLamina entry; names come
     * from LegacyVariants.displayIdentity.
     */
    private static List<String> explicitDependents(InstalledPackages workspace) {
        List<String> out = new ArrayList<>();
        if (workspace == null) {
            return out;
        }
        InstalledPackages.Pkg llmod = workspace.byId("github.com/LiteLDev/LeviLamina");
        if (llmod == null) {
            return out;
        }
        for (InstalledPackages.Pkg dependent : workspace.explicitDependentsOf(llmod)) {
            out.add(LegacyVariants.displayIdentity(dependent.identity));
        }
        return out;
    }

    /**
     * The branches are checked in order: demoted to a dependency, still required, truly removed,
     * failure; without a live activity the first two fall back to toasts.
     */
    private static void onUninstallFinished(String[] demoted, List<String> required,
                                            LoaderCard self, Context ctx, TaskSession.Result result) {
        Activity host = self == null ? null : self.liveActivity();
        if (result.isSuccess() && "ERR_PACKAGE_DEMOTED_TO_DEPENDENCY".equals(demoted[0])) {
            if (host != null) {
                PackageActions.showDemoted(host, Collections.singletonList(ctx.getString(
                        R.string.pkg_loader_name)));
            } else {
                toast(ctx, ctx.getString(R.string.pkg_err_package_demoted_to_dependency));
            }
        } else if (result.isSuccess() && "ERR_PACKAGE_REQUIRED_BY_DEPENDENTS".equals(demoted[0])) {
            if (host != null) {
                PackageActions.showRequiredBy(host, ctx.getString(R.string.pkg_loader_name), required);
            } else {
                toast(ctx, ctx.getString(R.string.pkg_err_package_required_by_dependents));
            }
        } else if (result.isSuccess()) {
            toast(ctx, ctx.getString(R.string.pkg_loader_removed));
        } else {
            PackageActions.toastResult(ctx, result);
        }
    }

    /**
     * noAndroidBuild stays in the input until a later install succeeds; the finish wrapper calls
     * load afterwards, so the next render shows or clears the notice.
     */
    private static void onInstallFinished(String action, LoaderCard self, Context ctx,
                                          TaskSession.Result result) {
        if (result.isSuccess()) {
            if (self != null) {
                self.input.noAndroidBuild = false;
            }
            toast(ctx, ctx.getString(successText(action)));
        } else if (Model.isNoAndroidBuild(result.code)) {
            if (self != null) {
                self.input.noAndroidBuild = true;
            }
            toast(ctx, ctx.getString(R.string.pkg_operation_failed,
                    ctx.getString(R.string.pkg_loader_notice_no_android_build)));
        } else if ("ERR_PACKAGE_INSTALL_FAILED".equals(result.code)) {
            toast(ctx, ctx.getString(R.string.pkg_loader_install_failed_suggestion));
        } else {
            PackageActions.toastResult(ctx, result);
        }
    }

    /**
     * Mirrors actionLabel; "install" and "change" both use the plain install message.
     */
    private static int successText(String action) {
        switch (action) {
            case "upgrade":
                return R.string.pkg_upgrade_success;
            case "downgrade":
                return R.string.pkg_downgrade_success;
            case "reinstall":
                return R.string.pkg_reinstall_success;
            default:
                return R.string.pkg_install_success;
        }
    }

    /** A rejected click must still tell the user what happened, so this toasts. */
    private boolean refuseWhileBusy() {
        // A destroyed card refuses without a toast.
        if (destroyed) {
            return true;
        }
        if (busy()) {
            toast(activity, activity.getString(R.string.pkg_err_workspace_busy));
            // Re-renders so the controls show the busy state that caused the refusal.
            render();
            return true;
        }
        return false;
    }

    /**
     * Starts a task with inline feedback for this target and binds it to the progress view; the
     * finish callback holds the card only weakly, so a pending task never keeps a closed card.
     */
    private void start(int title, String[] methods, TaskSession.Runner runner, Finished finished) {
        TaskSession.Options options = TaskSession.Options.builder(targetName)
                .title(title)
                .methods(methods)
                .feedbackMode(TaskSession.FeedbackMode.INLINE)
                .build();
        WeakReference<LoaderCard> self = new WeakReference<>(this);
        Context app = activity.getApplicationContext();
        TaskSession session = TaskDialog.start(activity, options, runner, (finishedSession, result) -> {
            // The card may be gone by now; fall back to the application context.
            LoaderCard card = self.get();
            // A card that still exists but is destroyed is treated as gone, so handlers fall back
            // to the application context.
            if (card != null && card.destroyed) {
                card = null;
            }
            finished.onFinished(card, card != null ? card.activity : app, result);
            if (card != null) {
                // Together with the debounced reload from onSessionFinished this can start two
                // loads; the request counter keeps only the results of the newer one.
                card.load(false);
            }
        });
        progress.bind(session);
        // Renders at once so the buttons dim and the TASK_RUNNING notice appears.
        render();
    }

    /**
     * Keeps a running binding; otherwise it attaches to a running session for this target, or to
     * the session observe returns, and binds nothing when that is null.
     */
    private void attachProgress() {
        if (targetName.isEmpty()) {
            return;
        }
        TaskSession current = progress.session();
        if (current != null && current.isRunning()) {
            return;
        }
        TaskSession session = TaskSession.findRunning(targetName, TASK_METHODS);
        if (session == null) {
            session = TaskSession.observe(activity, TaskSession.Options
                    .builder(targetName)
                    .methods(TASK_METHODS)
                    .feedbackMode(TaskSession.FeedbackMode.INLINE)
                    .errorConsole(false)
                    .build(), null);
        }
        if (session != null) {
            progress.bind(session);
        }
    }

    @Override
    public void onSessionStarted(TaskSession session) {
        // Only sessions for this target with overlapping methods are handled here.
        if (concerns(session)) {
            attachProgress();
            render();
        }
    }

    @Override
    public void onSessionFinished(TaskSession session) {
        if (!concerns(session)) {
            return;
        }
        // Debounced, so several sessions finishing together cause one reload.
        main.removeCallbacks(reload);
        main.postDelayed(reload, RELOAD_DEBOUNCE_MS);
        render();
    }

    /**
     * A session with no methods counts for any card of the target; otherwise at least one of its
     * methods must be one of this card's.
     */
    private boolean concerns(TaskSession session) {
        return !destroyed
                && session.target().equals(targetName)
                && (session.methods().isEmpty()
                || !Collections.disjoint(session.methods(), TASK_METHODS));
    }

    /**
     * Half alpha marks the disabled state.
     */
    private static void setEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        // Dim as well as disable, so the state reads clearly.
        button.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /** Pure derivation of everything the card shows from its input. */
    public static final class Model {
        private Model() {
        }

        /**
         * Not installed means install, and installed with an unknown version means reinstall;
         * otherwise the database compares the two versions and returns the string that actionLabel
         * and taskAction map.
         */
        public static String action(boolean installed, String installedVersion, String target) {
            if (!installed) {
                return "install";
            }
            if (trim(installedVersion).isEmpty()) {
                return "reinstall";
            }
            return LeviLamina.Db.loaderAction(installedVersion, target);
        }

        /** Trimmed, non-empty and without duplicates, in the original order. */
        private static List<String> clean(List<String> versions) {
            // Example: [" 1.0 ", "1.0", "", null, "2.0"] gives ["1.0", "2.0"], because trim turns
            // null into an empty string, which is dropped.
            ArrayList<String> out = new ArrayList<>();
            if (versions != null) {
                for (String version : versions) {
                    String trimmed = trim(version);
                    if (!trimmed.isEmpty() && !out.contains(trimmed)) {
                        out.add(trimmed);
                    }
                }
            }
            return out;
        }

        public static String defaultSelection(List<String> versions, boolean installed,
                                              String installedVersion, String selected) {
            // Priority: the user's choice while it is still listed, then the installed version
            // when the latest stable is not newer, then the latest stable; an empty list gives an
            // empty selection.
            List<String> list = clean(versions);
            if (list.isEmpty()) {
                return "";
            }
            String chosen = trim(selected);
            if (!chosen.isEmpty() && list.contains(chosen)) {
                return chosen;
            }
            String latest = latestStable(list);
            String current = trim(installedVersion);
            // Keep the installed version selected unless a newer stable exists.
            if ((current.isEmpty() || LeviLamina.Db.compareLoaderVersions(latest, current) <= 0)
                    && installed && !current.isEmpty()) {
                String match = LeviLamina.Db.findLoaderVersion(list, current);
                // With no matching entry the selection falls back to the latest.
                if (match != null) {
                    return match;
                }
            }
            return latest;
        }

        /**
         * Null or blank both count as empty.
         */
        private static boolean empty(String s) {
            return s == null || s.trim().isEmpty();
        }

        public static boolean isNoAndroidBuild(String code) {
            return "ERR_PKG_NO_ANDROID_BUILD".equals(code);
        }

        public static String latestStable(List<String> versions) {
            // An empty result, meaning no stable version such as a list of only prereleases, falls
            // back to the overall latest.
            String latest = LeviLamina.Db.loaderLatestStable(versions);
            if (latest.isEmpty()) {
                return LeviLamina.Db.loaderLatest(versions);
            }
            return latest;
        }

        public static boolean needsPrereleaseWarning(String version) {
            return CatalogModels.Versions.isPrerelease(trim(version));
        }

        public static View of(Input input) {
            // Null and empty mean different things: null means not loaded or failed, while an
            // empty list after cleaning (for example [" "]) means the version is not supported.
            List<String> versions = input.versions == null ? null : clean(input.versions);
            // A state counts as known only when it arrived without an error.
            boolean known = input.stateKnown && empty(input.stateError);
            String installedVersion = known && input.installed ? trim(input.installedVersion) : "";
            // Precedence: any state error gives UNKNOWN, no state yet gives CHECKING, then
            // installed and explicit decide the rest.
            Status status = !empty(input.stateError) ? Status.UNKNOWN
                    : !input.stateKnown ? Status.CHECKING
                    : !input.installed ? Status.NOT_INSTALLED
                    : input.explicit ? Status.INSTALLED : Status.DEPENDENCY;
            List<Option> options = new ArrayList<>();
            String selected;
            if (versions != null && !versions.isEmpty()) {
                String latest = latestStable(versions);
                for (String version : versions) {
                    // Each option carries its own tags; the installed tag uses sameVersion, so a
                    // differently written but matching version is still marked.
                    options.add(new Option(version, version.equals(latest),
                            CatalogModels.Versions.isPrerelease(version),
                            !installedVersion.isEmpty() && sameVersion(version, installedVersion)));
                }
                selected = defaultSelection(versions, known && input.installed, installedVersion,
                        input.selected);
            } else {
                selected = "";
            }
            boolean installed = known && input.installed;
            // No selection means no action, which hides the button in render().
            String action = !selected.isEmpty() ? action(installed, installedVersion, selected) : "";
            boolean actionEnabled = !input.busy && !action.isEmpty();
            // Blocked uninstall still stays enabled, so the click can explain who needs the
            // loader.
            boolean uninstallBlocked = installed && !input.explicit;
            boolean uninstallEnabled = installed && !input.busy;
            boolean recoverEnabled = input.journal && !input.busy;
            // The order of these checks is the order the notices are displayed in.
            List<Notice> notices = new ArrayList<>();
            if (input.busy) {
                notices.add(Notice.TASK_RUNNING);
            }
            if (input.journal) {
                notices.add(Notice.JOURNAL);
            }
            if (!empty(input.workspaceError)) {
                notices.add(Notice.WORKSPACE_INVALID);
            }
            if (versions == null) {
                notices.add(empty(input.versionsError) ? Notice.CHECKING_VERSIONS : Notice.VERSIONS_FAILED);
            } else if (versions.isEmpty()) {
                notices.add(Notice.NOT_SUPPORTED);
            }
            if (!empty(input.stateError)) {
                notices.add(Notice.STATE_FAILED);
            }
            if (input.noAndroidBuild) {
                notices.add(Notice.NO_ANDROID_BUILD);
            }
            if (uninstallBlocked) {
                notices.add(Notice.REQUIRED_BY_DEPENDENTS);
            }
            // refreshEnabled is !busy, and the uninstall button is visible exactly when the loader
            // is known to be installed.
            return new View(status, installedVersion, options, selected, action, actionEnabled,
                    installed, uninstallEnabled, uninstallBlocked, recoverEnabled, !input.busy, notices,
                    input.versionsError, input.stateError, input.workspaceError);
        }

        /**
         * Asks the database whether other matches version by searching a one-element list.
         */
        private static boolean sameVersion(String version, String other) {
            return LeviLamina.Db.findLoaderVersion(Collections.singletonList(version), other) != null;
        }

        /**
         * Null and unknown actions use the install title.
         */
        public static int taskAction(String action) {
            if (action == null) {
                return R.string.pkg_task_title_install;
            }
            switch (action) {
                case "upgrade":
                    return R.string.pkg_task_title_upgrade;
                case "downgrade":
                    return R.string.pkg_task_title_downgrade;
                case "reinstall":
                    return R.string.pkg_task_title_reinstall;
                default:
                    return R.string.pkg_task_title_install;
            }
        }

        private static String trim(String s) {
            if (s == null) {
                return "";
            }
            return s.trim();
        }

        /** Normalizes a version for display: a numeric version always gets one leading "v". */
        public static String versionLabel(String version) {
            // Examples: "v1.0" is stripped to "1.0" and then gets "v" back; "vnext" is kept
            // because its second character is not a digit; a lone "V" is kept as it is.
            String text = trim(version);
            if (text.length() > 1 && (text.charAt(0) == 'v' || text.charAt(0) == 'V')
                    && Character.isDigit(text.charAt(1))) {
                text = text.substring(1);
            }
            if (text.isEmpty()) {
                return "";
            }
            return Character.isDigit(text.charAt(0)) ? "v".concat(text) : text;
        }

        /**
         * Filled by the card only on the main thread and read by Model.of; nothing in it is
         * derived.
         */
        public static final class Input {
            public boolean busy;
            public boolean explicit;
            public boolean installed;
            public boolean journal;
            public boolean noAndroidBuild;
            public String stateError;
            /**
             * False until a state without an error arrives; while false, installed, explicit and
             * installedVersion are ignored.
             */
            public boolean stateKnown;
            /**
             * Null until fetched or after a failure; empty means the fetch succeeded with nothing
             * supported.
             */
            public List<String> versions;
            public String versionsError;
            public String workspaceError;
            public String installedVersion = "";
            /**
             * Empty means the user made no choice, so defaultSelection picks one.
             */
            public String selected = "";
        }

        public enum Status {
            CHECKING,
            NOT_INSTALLED,
            INSTALLED,
            DEPENDENCY,
            UNKNOWN
        }

        /**
         * One dropdown entry; the flags become the tags in optionLabel.
         */
        public static final class Option {
            public final String version;
            public final boolean latestStable;
            public final boolean prerelease;
            public final boolean installed;

            public Option(String version, boolean latestStable, boolean prerelease, boolean installed) {
                this.version = version;
                this.latestStable = latestStable;
                this.prerelease = prerelease;
                this.installed = installed;
            }

            /**
             * A plain-text form with bracket tags; the on-screen labels come from optionLabel
             * instead.
             */
            @Override
            public String toString() {
                return version + (latestStable ? " [latest]" : "")
                        + (prerelease ? " [pre]" : "") + (installed ? " [installed]" : "");
            }
        }

        public enum Notice {
            TASK_RUNNING,
            JOURNAL,
            WORKSPACE_INVALID,
            CHECKING_VERSIONS,
            VERSIONS_FAILED,
            NOT_SUPPORTED,
            STATE_FAILED,
            NO_ANDROID_BUILD,
            REQUIRED_BY_DEPENDENTS
        }

        /**
         * Immutable result of Model.of; both lists are wrapped read-only, and Model.of always
         * passes freshly built lists.
         */
        public static final class View {
            public final Status status;
            public final String installedVersion;
            public final List<Option> options;
            public final String selected;
            public final String action;
            public final boolean actionEnabled;
            public final boolean uninstallVisible;
            public final boolean uninstallEnabled;
            public final boolean uninstallBlocked;
            public final boolean recoverEnabled;
            public final boolean refreshEnabled;
            public final List<Notice> notices;
            public final String versionsError;
            public final String stateError;
            public final String workspaceError;

            public View(Status status, String installedVersion, List<Option> options, String selected,
                        String action, boolean actionEnabled, boolean uninstallVisible,
                        boolean uninstallEnabled, boolean uninstallBlocked, boolean recoverEnabled,
                        boolean refreshEnabled, List<Notice> notices, String versionsError,
                        String stateError, String workspaceError) {
                this.status = status;
                this.installedVersion = installedVersion;
                this.options = Collections.unmodifiableList(options);
                this.selected = selected;
                this.action = action;
                this.actionEnabled = actionEnabled;
                this.uninstallVisible = uninstallVisible;
                this.uninstallEnabled = uninstallEnabled;
                this.uninstallBlocked = uninstallBlocked;
                this.recoverEnabled = recoverEnabled;
                this.refreshEnabled = refreshEnabled;
                this.notices = Collections.unmodifiableList(notices);
                this.versionsError = versionsError;
                this.stateError = stateError;
                this.workspaceError = workspaceError;
            }

            /** Position of {@link #selected} among the options, or -1. */
            public int selectedIndex() {
                for (int i = 0; i < options.size(); i++) {
                    if (options.get(i).version.equals(selected)) {
                        return i;
                    }
                }
                return -1;
            }
        }
    }

    /**
     * The card is null when it was collected or destroyed, and the context is then the application
     * context instead of the activity.
     */
    public interface Finished {
        void onFinished(LoaderCard card, Context context, TaskSession.Result result);
    }
}
