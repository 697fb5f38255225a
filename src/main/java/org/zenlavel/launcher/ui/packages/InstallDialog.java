/*
 * Shows a modal sheet where the user picks a game instance and installs, upgrades, downgrades,
 * reinstalls or promotes one package version in it, or sets up a new instance when the build
 * cannot go into the chosen one. Picking an instance clears the cached states, attaches to any
 * running install task for that instance, renders, and then calls queryStates. queryStates runs in
 * the background and posts its results to the main thread tagged with a request number, so answers
 * from an older request are dropped. render passes everything gathered to Model.of, which is pure
 * decision logic, and maps the primary action, notices and enabled flags it returns onto the
 * views. The primary button goes through optional confirmations before starting a TaskSession, and
 * the closed flag together with release() stops pending posts and queries once the sheet is
 * dismissed or the activity is destroyed.
 */
package org.zenlavel.launcher.ui.packages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.CatalogModels;
import org.zenlavel.launcher.core.packages.InstallPlanner;
import org.zenlavel.launcher.core.packages.LeviLamina;
import org.zenlavel.launcher.core.packages.ModpackSetup;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.core.play.GameRelease;
import org.zenlavel.launcher.core.play.VersionCatalog;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.ui.activities.InstanceSettingsActivity;
import org.zenlavel.launcher.ui.animation.DynamicAnim;
import org.zenlavel.launcher.ui.dialogs.CustomAlertDialog;
import org.zenlavel.launcher.ui.dialogs.LauncherDialogs;
import org.zenlavel.launcher.util.ThemePalette;

/**
 * Install-to-instance sheet driven by {@link Model}.
 * <ul>
 *   <li>State queries and the modpack release lookup run off the UI
 *       thread and are discarded once a newer request is issued or the
 *       sheet closes.</li>
 *   <li>A task keeps running after the sheet is dismissed; re-opening
 *       re-attaches through {@link TaskSession#findRunning}.</li>
 * </ul>
 */
public final class InstallDialog extends Dialog implements DefaultLifecycleObserver {

    /** Task methods this sheet runs or attaches to. */
    private static final List<String> METHODS = Arrays.asList(
            "Install", "Update");

    /**
     * Every background result is posted through this main-looper handler; release() empties its
     * queue, so no queued result reaches the views after the sheet closes.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final CatalogModels.Pkg pkg;
    private final CatalogModels.Variant variant;
    private final String version;
    /**
     * lastChosen and preferred are used only by defaultIndex to choose the first spinner position;
     * either may be null or absent from the list.
     */
    private final GameVersion lastChosen;
    private final GameVersion preferred;
    private final @Nullable InstanceMemory memory;

    /**
     * Shared cancellation token passed to the LeviLamina database load; release() cancels it so an
     * in-flight load can stop once the sheet closes.
     */
    private final Cancel ctx = new Cancel();

    /**
     * The task shown in the progress view. ownSession is true only when install() started it from
     * this sheet; an own running task locks the spinner, the cancel button and back, while a task
     * started elsewhere only disables the primary button.
     */
    private @Nullable TaskSession session;
    private boolean ownSession;
    /**
     * Set once, by dismiss() or onDestroy(), and never cleared; every delayed callback and
     * confirmation checks it before touching the sheet.
     */
    private boolean closed;
    /**
     * Raised by every queryStates and by release(); a posted result carrying an older number is
     * ignored. Example: picking instance A issues request 1, picking B issues request 2, and A's
     * result arriving with 1 is dropped because 1 != 2.
     */
    private int queryRequest;

    /**
     * Filled once in bindInstances; spinner position i always refers to instances.get(i).
     */
    private List<GameVersion> instances;
    private @Nullable GameVersion instance;
    /**
     * Both states are null while their query is pending; render then shows the checking label and
     * Model keeps the primary button disabled.
     */
    private @Nullable CatalogModels.InstallState loaderState;
    private @Nullable CatalogModels.InstallState packageState;
    private @Nullable LeviLamina.Db db;
    /**
     * Starts true because the first render, inside selectInstance, runs before queryStates has
     * decided whether the database is needed at all.
     */
    private boolean dbLoading = true;
    /**
     * Set while the adapter and initial selection are applied, so the item listener ignores any
     * callback fired during that setup.
     */
    private boolean bindingSpinner;
    /**
     * Stays empty unless the chosen files include a modpack; the planner uses it to offer a setup
     * target for a new instance.
     */
    private List<GameRelease> releases = Collections.emptyList();
    /**
     * The latest decision from render(); onPrimary, primaryLabel and noticeText read it, so it
     * always reflects the most recent render.
     */
    private Model model;

    private Spinner instanceSpinner;
    private TextView variantValue;
    private TextView versionValue;
    private TextView installedValue;
    private TextView gameValue;
    private TextView availabilityChip;
    private TextView availabilityPending;
    private LinearLayout notices;
    private TaskProgressView progress;
    private Button cancelButton;
    private Button primaryButton;

    private InstallDialog(@NonNull Activity activity, CatalogModels.Pkg pkg,
                          CatalogModels.Variant variant, String version,
                          @Nullable GameVersion lastChosen,
                          @Nullable GameVersion preferred,
                          @Nullable InstanceMemory memory) {
        super(activity);
        this.activity = activity;
        this.pkg = pkg;
        this.variant = variant;
        this.version = version;
        this.lastChosen = lastChosen;
        this.preferred = preferred;
        this.memory = memory;
    }

    /**
     * Does nothing when the activity is finishing or destroyed, because a dialog cannot attach to
     * such a window.
     */
    public static void show(@NonNull Activity activity, CatalogModels.Pkg pkg,
                            CatalogModels.Variant variant, String version,
                            @Nullable GameVersion lastChosen,
                            @Nullable GameVersion preferred,
                            @Nullable InstanceMemory memory) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        InstallDialog dialog = new InstallDialog(activity, pkg, variant, version,
                lastChosen, preferred, memory);
        try {
            // Dialog.show() runs onCreate before the window is added, so when the add fails,
            // release() undoes the lifecycle registration and invalidates the query that onCreate
            // already started.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            // activity went away between the check and the window attach
            dialog.release();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pkg_install);
        LauncherDialogs.bind(this, 560);
        // Outside taps never close the sheet; back still does, unless render has called
        // setCancelable(false) for an own running task.
        setCanceledOnTouchOutside(false);

        // Every view must be looked up before bindInstances below, because selectInstance and
        // render write into them at once.
        instanceSpinner = findViewById(R.id.pkg_install_instance);
        variantValue = findViewById(R.id.pkg_install_variant);
        versionValue = findViewById(R.id.pkg_install_version);
        installedValue = findViewById(R.id.pkg_install_installed);
        gameValue = findViewById(R.id.pkg_install_game);
        availabilityChip = findViewById(R.id.pkg_install_availability);
        availabilityPending = findViewById(R.id.pkg_install_availability_pending);
        notices = findViewById(R.id.pkg_install_notices);
        progress = findViewById(R.id.pkg_install_progress);
        cancelButton = findViewById(R.id.pkg_install_btn_cancel);
        primaryButton = findViewById(R.id.pkg_install_btn_primary);
        // A running task is cancelled from the progress view's own cancel control; the sheet's
        // cancel button only closes the sheet.
        progress.setShowCancel(true);
        progress.setShowStatus(true);

        variantValue.setText(PackageActivity.variantLabel(getContext(), variant));
        versionValue.setText(version);

        // The primary button takes the theme accent as its tint, with a matching readable text
        // colour from ThemePalette.
        int accent = PkgUi.accent(getContext());
        primaryButton.setBackgroundTintList(ColorStateList.valueOf(accent));
        primaryButton.setTextColor(ThemePalette.onAccent(accent));
        DynamicAnim.applyPressScale(primaryButton);
        DynamicAnim.applyPressScale(cancelButton);
        cancelButton.setOnClickListener(this::onCancelClick);
        primaryButton.setOnClickListener(this::onPrimaryClick);

        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the layout draw its own shape, and the window
            // behind is dimmed to 60%.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.dimAmount = 0.6f;
            window.setAttributes(attrs);
            float dm = getContext().getResources().getDisplayMetrics().density;
            // The width is the smaller of 92% of the screen width and 520dp. Example: 1080px at
            // density 2.75 gives min(993, 1430) = 993px; 2560px at density 2 gives min(2355, 1040)
            // = 1040px.
            int maxWidth = Math.min(
                    (int) (getContext().getResources()
                            .getDisplayMetrics().widthPixels * 0.92f),
                    (int) (520 * dm));
            window.setLayout(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Observing the activity lets onDestroy close the sheet together with it; release()
        // removes the observer again.
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver(this);
        }

        bindInstances();

        View content = findViewById(android.R.id.content);
        if (content != null) {
            DynamicAnim.animateDialogShow(content);
        }
    }

    /** The cancel button is locked while this sheet's own task runs. */
    private void onCancelClick(View view) {
        // A task started elsewhere does not lock the button; closing the sheet then only unbinds
        // the progress view in release(), and the task keeps running.
        if (session != null && session.isRunning() && ownSession) {
            return;
        }
        dismiss();
    }

    private void onPrimaryClick(View view) {
        onPrimary();
    }

    /**
     * Builds the spinner labels, wires the selection listener and selects the default instance,
     * which starts the first render and query.
     */
    private void bindInstances() {
        Context context = getContext();
        instances = PackagesActivity.Instances.all(context);
        String[] names = new String[instances.size()];
        for (int i = 0; i < instances.size(); i++) {
            GameVersion instance = instances.get(i);
            String name = PackagesActivity.Instances.displayName(instance);
            String gameVersion = PackagesActivity.Instances.gameVersion(instance);
            // The label is the display name alone when the game version is empty or equal to the
            // name, otherwise a formatted pair of both.
            names[i] = gameVersion.isEmpty() || gameVersion.equals(name)
                    ? name
                    : context.getString(R.string.pkg_target_value,
                    name, gameVersion);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                R.layout.spinner_item, names);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        bindingSpinner = true;
        instanceSpinner.setAdapter(adapter);
        int index = defaultIndex(context);
        if (index >= 0) {
            // The initial selection goes through selectInstance at the end; a later spinner
            // callback for this same position is filtered by the same() check in the listener.
            instanceSpinner.setSelection(index, false);
        }
        bindingSpinner = false;
        instanceSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // Callbacks during setup and positions outside the list are ignored.
                        if (bindingSpinner || position < 0
                                || position >= instances.size()) {
                            return;
                        }
                        GameVersion chosen = instances.get(position);
                        // Re-selecting the current instance does nothing, so memory hears only
                        // about real changes made by the user and never about the initial default.
                        if (!PackagesActivity.Instances.same(chosen, instance)) {
                            if (memory != null) {
                                memory.onInstanceChosen(chosen);
                            }
                            selectInstance(chosen);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        // With an empty list the sheet selects null; the query then reports ERR_TARGET_NOT_FOUND
        // and the primary stays disabled unless a new instance is offered.
        selectInstance(index >= 0 ? instances.get(index) : null);
    }

    /**
     * Search order is lastChosen, then preferred, then the instance selected in the launcher,
     * falling back to position 0. It returns -1 only for an empty list. Example: lastChosen not
     * found and preferred at index 2 gives 2; nothing found gives 0.
     */
    private int defaultIndex(Context context) {
        if (instances.isEmpty()) {
            return -1;
        }
        int index = PackagesActivity.Instances.indexOf(instances, lastChosen);
        if (index < 0) {
            index = PackagesActivity.Instances.indexOf(instances, preferred);
        }
        if (index < 0) {
            index = PackagesActivity.Instances.indexOf(instances,
                    PackagesActivity.Instances.selected(context));
        }
        return Math.max(index, 0);
    }

    private void selectInstance(@Nullable GameVersion selected) {
        // The states are cleared before render so values from the previously selected instance are
        // never shown or planned against the new one.
        instance = selected;
        loaderState = null;
        packageState = null;
        String game = PackagesActivity.Instances.gameVersion(selected);
        // An empty game version shows the none label rather than a blank field.
        gameValue.setText(game.isEmpty()
                ? getContext().getString(R.string.pkg_none) : game);
        // The running session is attached before render so that the lock flags and the task notice
        // are already right in the first render for this instance.
        attachRunningSession();
        render();
        queryStates();
    }

    /**
     * Picks up a task still running for the selected instance (the sheet
     * is re-opened or the spinner moved while an install was in flight).
     */
    private void attachRunningSession() {
        // A running task started here is kept even when the instance changes; render disables the
        // spinner while it runs, so in practice the instance cannot change then.
        if (session != null && session.isRunning() && ownSession) {
            return;
        }
        session = null;
        ownSession = false;
        if (instance == null) {
            progress.bind(null);
            return;
        }
        // Looks the task up by the same target name and METHODS that install() passes to
        // TaskSession.Options, so a re-opened sheet finds an Install or Update task it started
        // earlier.
        TaskSession running = TaskSession.findRunning(
                PackagesActivity.Instances.targetName(getContext(), instance),
                METHODS);
        if (running != null) {
            // Attached as foreign: the primary button is disabled and Model adds a TASK_RUNNING
            // notice, but the sheet can still be closed or switched.
            bindSession(running, false);
        } else {
            progress.bind(null);
        }
    }

    private void queryStates() {
        // The request number and target are captured now; the worker reports only these captured
        // values, never the live fields.
        int request = ++queryRequest;
        GameVersion target = instance;
        // When the version has no matching file, every file of the variant is examined to decide
        // whether the loader database or the release list is needed.
        CatalogModels.PackageFile file = variant.findFile(version);
        Collection<CatalogModels.PackageFile> files = file == null
                ? variant.files : Collections.singletonList(file);
        boolean needDb = files.stream()
                .anyMatch(InstallDialog::hasLlRanges);
        boolean needRelease = files.stream()
                .anyMatch(InstallDialog::hasModpack);
        // the database is loaded only once per sheet
        boolean loadDb = needDb && db == null;
        // When the database is not needed or already loaded, dbLoading becomes false at once, so
        // Model does not wait for it.
        dbLoading = loadDb;
        PackageService.EXECUTOR.execute(() -> {
            CatalogModels.InstallState loader;
            CatalogModels.InstallState pkgState;
            // Without a target both states share one failed state, so Model receives non-null
            // states and can still reach a decision.
            if (target == null) {
                loader = CatalogModels.InstallState.failed(
                        "ERR_TARGET_NOT_FOUND");
                pkgState = loader;
            } else {
                try {
                    // The loader identifier comes first and the package second; the results are
                    // read back by those positions, so the order of this list must match the two
                    // get calls.
                    List<CatalogModels.InstallState> states = PackageService
                            .get().installStates(target, Arrays.asList(
                                    "github.com/LiteLDev/LeviLamina", variant.packageIdentifier));
                    loader = states.get(0);
                    pkgState = states.get(1);
                } catch (RuntimeException e) {
                    PackageService.warn("install dialog: state query failed", e);
                    loader = CatalogModels.InstallState.failed(
                            "ERR_PACKAGE_QUERY_FAILED");
                    pkgState = loader;
                }
            }
            List<GameRelease> fetchedReleases = Collections.emptyList();
            if (needRelease) {
                // Releases are only read from the cached version catalog and only when a modpack
                // file is involved.
                fetchedReleases = ModpackSetup.availableGames(activity,
                        new VersionCatalog(activity).cached());
            }
            CatalogModels.InstallState loaderResult = loader;
            CatalogModels.InstallState pkgResult = pkgState;
            List<GameRelease> done = fetchedReleases;
            // The states are posted before the database load starts, so the installed version and
            // other notices appear while the slower database request is still running.
            main.post(() -> applyQueryResult(request, loaderResult, pkgResult, done));
            if (!loadDb) {
                return;
            }
            LeviLamina.Db fetchedDb = null;
            try {
                // The load uses ctx so release() can cancel it. On failure fetchedDb stays null,
                // and applyDatabase is still posted so dbLoading clears and Model stops waiting.
                fetchedDb = LeviLamina.DbClient.get().load(ctx, false).db;
            } catch (PackageService.Failure | RuntimeException e) {
                PackageService.warn("install dialog: LeviLamina database "
                        + "unavailable: " + e.getMessage());
            }
            LeviLamina.Db done2 = fetchedDb;
            main.post(() -> applyDatabase(request, done2));
        });
    }

    private void applyQueryResult(int request,
                                  CatalogModels.InstallState loader,
                                  CatalogModels.InstallState pkgState,
                                  List<GameRelease> fetchedReleases) {
        // A result from a superseded request or for a closed sheet is discarded without touching
        // any field.
        if (request != queryRequest || closed) {
            return;
        }
        loaderState = loader;
        packageState = pkgState;
        releases = fetchedReleases;
        render();
    }

    /**
     * When this request was superseded the fetched database is dropped; the newer request saw db
     * still null, so it started its own load.
     */
    private void applyDatabase(int request, @Nullable LeviLamina.Db fetched) {
        if (request != queryRequest || closed) {
            return;
        }
        db = fetched;
        dbLoading = false;
        render();
    }

    private void render() {
        Context context = getContext();
        // Model.Input is rebuilt from the current fields on every call; render is the single place
        // where the views follow state, and it runs after every change.
        Model.Input input = new Model.Input();
        input.variant = variant;
        input.version = version;
        input.gameVersion = PackagesActivity.Instances.gameVersion(instance);
        input.db = db;
        input.dbLoading = dbLoading;
        input.loader = loaderState;
        input.pkg = packageState;
        // Only a task started elsewhere reaches Model as taskRunning; an own task is handled by
        // the lock flags at the end of render.
        input.taskRunning = session != null && session.isRunning() && !ownSession;
        input.rid = PackageService.rid();
        input.releases = releases;
        model = Model.of(input);

        // The installed label shows checking while the query is pending, the installed version
        // (marked as a dependency when not installed explicitly) when known, otherwise none.
        if (packageState == null) {
            installedValue.setText(R.string.pkg_checking_installed);
        } else if (packageState.installed
                && !packageState.installedVersion.isEmpty()) {
            installedValue.setText(packageState.explicit
                    ? packageState.installedVersion
                    : context.getString(R.string.pkg_installed_as_dependency,
                    packageState.installedVersion));
        } else {
            installedValue.setText(R.string.pkg_none);
        }

        InstallPlanner.Plan decided = model.plan;
        // When the planner resolved a game version different from the instance's, both are shown,
        // overriding the plain value set by selectInstance.
        if (decided != null && !decided.gameVersion.isEmpty()
                && !decided.gameVersion.equals(input.gameVersion)) {
            gameValue.setText(context.getString(R.string.pkg_game_resolved,
                    input.gameVersion, decided.gameVersion));
        }

        // availability() is null until a plan exists, so the pending indicator shows while the
        // states or the database are still loading.
        if (model.availability() != null) {
            availabilityPending.setVisibility(View.GONE);
            PkgUi.bindBadge(availabilityChip, model.availability());
        } else {
            availabilityChip.setVisibility(View.GONE);
            availabilityPending.setVisibility(View.VISIBLE);
        }

        // The notices are rebuilt from scratch on each render. A notice whose text is empty is
        // skipped, which always holds for CHECKING_PACKAGE because noticeText has no case for it.
        notices.removeAllViews();
        float dm = context.getResources().getDisplayMetrics().density;
        for (Model.Notice notice : model.notices) {
            String text = noticeText(context, notice);
            if (text.isEmpty()) {
                continue;
            }
            TextView line = new TextView(context);
            line.setText(text);
            line.setTextSize(12);
            line.setTextColor(PkgUi.noticeColor(context, notice.level));
            line.setLineSpacing(2 * dm, 1f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Math.round(4 * dm);
            notices.addView(line, lp);
        }
        // The container is hidden when no notice produced a line.
        notices.setVisibility(notices.getChildCount() == 0
                ? View.GONE : View.VISIBLE);

        // Any running task disables the primary button, while the spinner, cancel button and back
        // are locked only for this sheet's own task.
        boolean hasTask = session != null && session.isRunning();
        boolean ownTask = hasTask && ownSession;
        primaryButton.setText(primaryLabel(model.primary));
        // Every primary action needs a selected instance except NEW_INSTANCE, which creates its
        // own.
        boolean primaryHasTarget = instance != null
                || model.primary == Model.Primary.NEW_INSTANCE;
        boolean primaryOn = primaryHasTarget && model.primaryEnabled && !hasTask;
        primaryButton.setEnabled(primaryOn);
        primaryButton.setAlpha(primaryOn ? 1f : 0.5f);
        instanceSpinner.setEnabled(!ownTask);
        cancelButton.setEnabled(!ownTask);
        cancelButton.setAlpha(ownTask ? 0.5f : 1f);
        setCancelable(!ownTask);
    }

    /**
     * Turns a notice into display text from the current model and instance; returning "" makes
     * render skip the notice.
     */
    private String noticeText(Context context, Model.Notice notice) {
        switch (notice.type) {
            case CHECKING_LOADER:
                return context.getString(R.string.pkg_notice_checking_ll);
            case MAPPING_UNAVAILABLE:
                return context.getString(R.string.pkg_notice_mapping_unavailable);
            case LOADER_MISSING:
                return context.getString(R.string.pkg_notice_ll_missing);
            case LOADER_INCOMPATIBLE:
                // Shows the installed loader version from the plan, or the none label when there
                // is no plan or the version is empty.
                String installedLoader = model.plan != null
                        && !model.plan.installedLoader.isEmpty()
                        ? model.plan.installedLoader
                        : context.getString(R.string.pkg_none);
                return context.getString(R.string.pkg_notice_ll_incompatible,
                        installedLoader);
            case GAME_INCOMPATIBLE:
                String instanceGame = PackagesActivity.Instances
                        .gameVersion(instance);
                return context.getString(R.string.pkg_notice_game_incompatible,
                        version, instanceGame.isEmpty()
                                ? context.getString(R.string.pkg_none)
                                : instanceGame);
            case NO_ANDROID_BUILD:
                // Lists the platforms of the plan's file joined with ", "; without a file the list
                // part is empty.
                CatalogModels.PackageFile selected = model.plan == null
                        ? null : model.plan.file;
                String available = selected == null
                        ? "" : String.join(", ", selected.platforms());
                return context.getString(R.string.pkg_notice_no_android_build,
                        available);
            case PLATFORM_UNSPECIFIED:
                return context.getString(R.string.pkg_notice_platform_unspecified);
            case BLOCKED:
                return PkgUi.ErrorText.describe(context, notice.code);
            case PACKAGE_STATE_FAILED:
                return context.getString(R.string.pkg_notice_package_state_failed,
                        PkgUi.ErrorText.describe(context, notice.code));
            case TASK_RUNNING:
                return context.getString(R.string.pkg_notice_task_running);
            case NEW_INSTANCE:
                InstallPlanner.SetupTarget target = model.setupTarget;
                // Without a setup target the notice has no text and is dropped.
                if (target == null) {
                    return "";
                }
                // The longer text also names the loader version when the target needs a loader;
                // otherwise only the package version and game are named.
                String target_text = target.needsLoader()
                        ? context.getString(R.string.pkg_notice_new_instance,
                        version, target.game.versionName, target.loaderVersion)
                        : context.getString(R.string.pkg_notice_new_instance_game,
                        version, target.game.versionName);
                boolean signedIn = ModpackSetup.canDownload(context);
                // A sign-in hint is appended only when the game still needs a download and
                // downloading is not currently possible.
                if (!signedIn
                        && ModpackSetup.needsDownload(context, target.game)) {
                    target_text += " " + context.getString(
                            R.string.pkg_notice_new_instance_sign_in);
                }
                return target_text;
            // CHECKING_PACKAGE and any type without a case fall here and produce no line.
            default:
                return "";
        }
    }

    private String primaryLabel(Model.Primary primary) {
        switch (primary) {
            case REINSTALL:
                return getContext().getString(R.string.pkg_action_reinstall);
            case UPGRADE:
                return getContext().getString(R.string.pkg_action_upgrade);
            case DOWNGRADE:
                return getContext().getString(R.string.pkg_action_downgrade);
            case PROMOTE:
                return getContext().getString(R.string.pkg_action_promote);
            case GO_TO_LOADER:
                return getContext().getString(R.string.pkg_action_go_to_loader);
            case NEW_INSTANCE:
                // model may still be null here; the label then has an empty game name.
                InstallPlanner.SetupTarget target = model == null
                        ? null : model.setupTarget;
                return getContext().getString(R.string.pkg_action_new_instance,
                        target == null ? "" : target.game.versionName);
            case INSTALL:
            default:
                return getContext().getString(R.string.pkg_action_install);
        }
    }

    private void onPrimary() {
        // The model and instance are captured at click time, so a render during the confirmations
        // cannot change what gets installed.
        Model decided = model;
        GameVersion target = instance;
        if (decided == null) {
            return;
        }
        // The new-instance path is checked first because it needs no selected instance; it still
        // requires the offer to be enabled and no task to be running.
        if (decided.primary == Model.Primary.NEW_INSTANCE
                && decided.primaryEnabled && decided.setupTarget != null
                && (session == null || !session.isRunning())) {
            newInstance(decided.setupTarget);
            return;
        }
        // Every other action needs an instance, an enabled primary and no running task, which
        // repeats the button state in case the click raced a render.
        if (target == null || !decided.primaryEnabled
                || (session != null && session.isRunning())) {
            return;
        }
        if (decided.primary == Model.Primary.GO_TO_LOADER) {
            goToLoader(target);
            return;
        }
        confirmThenInstall(decided, target);
    }

    /**
     * Opens the instance's Loader tab and tells the user why.
     */
    private void goToLoader(GameVersion instance) {
        // The instance travels as the "version" extra and the "tab" extra selects the loader page;
        // the sheet is dismissed before the settings screen starts.
        Intent intent = new Intent(activity, InstanceSettingsActivity.class);
        intent.putExtra("version", instance);
        intent.putExtra("tab", "loader");
        dismiss();
        Toast.makeText(activity, R.string.pkg_ll_missing_redirect,
                Toast.LENGTH_SHORT).show();
        activity.startActivity(intent);
    }

    /**
     * Confirmation runs in up to two steps, unspecified platform first and downgrade second; each
     * step continues only from its positive button.
     */
    private void confirmThenInstall(Model decided, GameVersion target) {
        Context context = getContext();
        String instanceName = PackagesActivity.Instances.displayName(target);
        if (decided.confirmUnspecified) {
            new CustomAlertDialog(activity)
                    .setTitleText(context.getString(R.string.pkg_confirm_install_title))
                    .setMessage(context.getString(
                            R.string.pkg_confirm_unspecified_platform,
                            pkg.name, version))
                    .setPositiveButton(context.getString(
                                    R.string.pkg_confirm_install_anyway),
                            v -> afterPlatformConfirmed(
                                    decided, target, instanceName))
                    .setNegativeButton(context.getString(R.string.pkg_task_cancel),
                            null).show();
            return;
        }
        afterPlatformConfirmed(decided, target, instanceName);
    }

    private void afterPlatformConfirmed(Model decided, GameVersion target,
                                        String instanceName) {
        // The confirmation dialog answers later, so the sheet may have closed or the instance
        // changed in the meantime; such a late confirm is ignored.
        if (closed
                || !PackagesActivity.Instances.same(target, instance)) {
            return;
        }
        if (decided.confirmDowngrade) {
            Context context = getContext();
            // The installed version comes from the plan and is empty when there is none.
            String installedLabel = decided.plan == null
                    ? "" : decided.plan.installedVersion;
            new CustomAlertDialog(activity)
                    .setTitleText(context.getString(R.string.pkg_confirm_install_title))
                    .setMessage(context.getString(R.string.pkg_confirm_downgrade,
                            pkg.name, installedLabel, version, instanceName))
                    .setPositiveButton(context.getString(R.string.pkg_action_downgrade),
                            v -> install(decided, target))
                    .setNegativeButton(context.getString(R.string.pkg_task_cancel),
                            null).show();
            return;
        }
        install(decided, target);
    }

    private void install(Model decided, GameVersion target) {
        // The checks are repeated here because this also runs from a confirm button, and a second
        // tap or a task started meanwhile must not start another install.
        if (closed || !PackagesActivity.Instances.same(target, instance)) {
            return;
        }
        if (session != null && session.isRunning()) {
            return;
        }
        Model.Primary primary = decided.primary;
        CatalogModels.PackageFile selected = decided.plan == null ? null : decided.plan.file;
        // The lip-manifest flag comes from the file the planner chose, not from a fresh lookup.
        boolean lipManifest = selected != null && selected.lipManifest;
        String label = primaryLabel(primary);
        String packageIdentifier = variant.packageIdentifier;
        String packageVersion = version;
        // The target name and METHODS match those used by attachRunningSession, so the task can be
        // found again after the sheet is re-opened; the title comes from taskAction.
        TaskSession.Options options = TaskSession.Options
                .builder(PackagesActivity.Instances.targetName(getContext(), target))
                .title(Model.taskAction(primary))
                .methods(METHODS)
                .feedbackMode(TaskSession.FeedbackMode.INLINE)
                .build();
        // Only a weak reference goes into the completion callback, so the running task does not
        // keep the closed sheet alive; appContext remains available for the toast.
        WeakReference<InstallDialog> self = new WeakReference<>(this);
        Context appContext = activity.getApplicationContext();
        TaskSession started = TaskDialog.start(activity, options, tools -> {
            // Logs the action label with identifier@version, for example "Install <id>@<version>",
            // before installing through PackageService with the task's cancel token and listener.
            tools.addLog(TaskSession.LogLevel.INFO,
                    label + " " + packageIdentifier + "@" + packageVersion);
            return PackageService.get().installPackage(tools.cancel(), tools.listener(),
                    target, packageIdentifier, packageVersion, lipManifest);
        }, (done, result) -> onFinished(self, primary, appContext, done, result));
        // Bound as own, which locks the spinner, cancel button and back until the task ends.
        bindSession(started, true);
    }

    /**
     * Closes the sheet and installs the package into a fresh instance set
     * up for the given target.
     */
    private void newInstance(InstallPlanner.SetupTarget target) {
        // The file is looked up directly from the variant for the chosen version, because the new
        // instance is planned by ModpackFlow rather than by this sheet's plan.
        String packageIdentifier = variant.packageIdentifier;
        String packageVersion = version;
        CatalogModels.PackageFile file = variant.findFile(packageVersion);
        boolean lipManifest = file != null && file.lipManifest;
        // The activity is captured before dismiss() releases the sheet; ModpackFlow then creates
        // the instance and runs the install callback against it.
        Activity host = activity;
        dismiss();
        ModpackFlow.newInstance(host, target, pkg.name,
                (tools, instance) -> {
                    tools.addLog(TaskSession.LogLevel.INFO,
                            packageIdentifier + "@" + packageVersion);
                    return PackageService.get().installPackage(tools.cancel(), tools.listener(),
                            instance, packageIdentifier, packageVersion, lipManifest);
                });
    }

    /**
     * Shows the session's progress; a session started elsewhere refreshes
     * the states once it ends.
     */
    private void bindSession(@NonNull TaskSession started, boolean own) {
        // This replaces whatever session was bound before; the callbacks below compare against
        // this field to tell whether they still belong to the sheet.
        session = started;
        ownSession = own;
        progress.setVisibility(View.VISIBLE);
        progress.bind(started);
        // A foreign task reports to the sheet only through this callback, which clears and
        // re-queries the states once it ends; own tasks report through onFinished instead.
        if (!own) {
            WeakReference<InstallDialog> self = new WeakReference<>(this);
            started.addCallback((done, result) -> {
                InstallDialog dialog = self.get();
                // Ignored when the sheet is gone or closed, or when it has since moved to another
                // session, for example after the user picked a different instance.
                if (dialog == null || dialog.closed
                        || dialog.session != done) {
                    return;
                }
                dialog.loaderState = null;
                dialog.packageState = null;
                dialog.render();
                dialog.queryStates();
            });
        }
        // render runs last so the primary button and the lock flags reflect the newly bound
        // session.
        render();
    }

    /**
     * Hands the task result to the sheet while it is still alive, else
     * only shows the result toast. The WeakReference keeps a running
     * session from retaining the sheet.
     */
    private static void onFinished(WeakReference<InstallDialog> self,
                                   Model.Primary primary,
                                   Context appContext,
                                   TaskSession done, TaskSession.Result result) {
        // The sheet may already have been collected after closing, in which case only the toast is
        // shown, using the application context.
        InstallDialog dialog = self.get();
        if (dialog != null) {
            dialog.onFinished(done, result, primary);
        } else {
            toastResult(appContext, result, primary);
        }
    }

    private void onFinished(TaskSession done, TaskSession.Result result,
                            Model.Primary primary) {
        // The toast is always shown, through the application context when the activity is already
        // destroyed.
        Context toastContext = activity.isDestroyed()
                ? activity.getApplicationContext() : activity;
        toastResult(toastContext, result, primary);
        // A closed sheet, or one that has moved on to another session, only shows the toast.
        if (closed || session != done) {
            return;
        }
        // On success the sheet closes; on failure or cancel the states are cleared and queried
        // again so the sheet shows the new state and allows a retry.
        if (result.isSuccess()) {
            dismiss();
            return;
        }
        loaderState = null;
        packageState = null;
        render();
        queryStates();
    }

    private static void toastResult(@NonNull Context context,
                                    @NonNull TaskSession.Result result,
                                    @NonNull Model.Primary primary) {
        // The success text depends on the action; GO_TO_LOADER and NEW_INSTANCE fall through to
        // the install text. Cancellation shows a short toast and failure a long one with the
        // described error.
        if (result.isSuccess()) {
            int message;
            switch (primary) {
                case REINSTALL:
                    message = R.string.pkg_reinstall_success;
                    break;
                case UPGRADE:
                    message = R.string.pkg_upgrade_success;
                    break;
                case DOWNGRADE:
                    message = R.string.pkg_downgrade_success;
                    break;
                case PROMOTE:
                    message = R.string.pkg_promote_success;
                    break;
                case INSTALL:
                default:
                    message = R.string.pkg_install_success;
                    break;
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else if (result.isCancelled()) {
            Toast.makeText(context, R.string.pkg_err_task_cancelled, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getString(R.string.pkg_operation_failed,
                    PkgUi.ErrorText.describe(context, result)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // -------------------------------------------------------------------
    // Dismissal + lifecycle
    // -------------------------------------------------------------------

    @Override
    public void dismiss() {
        // dismiss is idempotent through closed; release() runs before the exit animation so no
        // query result re-renders the sheet while it animates out.
        if (closed) {
            return;
        }
        closed = true;
        release();
        View content = findViewById(android.R.id.content);
        Window window = getWindow();
        // When the window is not attached or not showing there is nothing to animate, so the
        // dialog is closed immediately.
        if (content == null || window == null
                || window.getDecorView().getParent() == null || !isShowing()) {
            dismissNow();
            return;
        }
        DynamicAnim.animateDialogDismiss(content, () -> dismissNow());
    }

    private void dismissNow() {
        // Any RuntimeException from the framework dismiss is swallowed, so closing during activity
        // teardown never throws out of here.
        try {
            if (isShowing()) {
                super.dismiss();
            }
        } catch (RuntimeException ignored) {
        }
    }

    private void release() {
        // Raising queryRequest makes results that are already posted fail their request check, and
        // clearing the handler drops those still queued; cancelling ctx also ends the shared token
        // for good.
        queryRequest++;
        ctx.cancel();
        main.removeCallbacksAndMessages(null);
        if (progress != null) {
            progress.unbind();
        }
        // The observer is removed, so onDestroy cannot run again for a sheet that is already
        // closed.
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().removeObserver(this);
        }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // The activity is going away, so the sheet closes without the exit animation.
        closed = true;
        release();
        dismissNow();
    }

    @Override
    public void show() {
        Window window = getWindow();
        // The window is non-focusable while it is added, so gaining focus does not bring back the
        // system bars before the immersive flags below are set; clearing the flag afterwards lets
        // the sheet take input again.
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        super.show();
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    // -------------------------------------------------------------------
    // Decision logic
    // -------------------------------------------------------------------

    /** Receives the instance the user picks in the sheet. */
    public interface InstanceMemory {
        /**
         * Called only when the user changes the spinner selection, always with an entry from the
         * list, never with null from this sheet.
         */
        void onInstanceChosen(@Nullable GameVersion instance);
    }

    /**
     * The sheet's decisions expressed as data. Every notice is a
     * {@link NoticeType}; rendering turns the type into text.
     */
    public static final class Model {

        /**
         * GO_TO_LOADER opens the instance's loader tab, NEW_INSTANCE hands over to ModpackFlow,
         * and every other value starts an install task.
         */
        public enum Primary {
            INSTALL, REINSTALL, UPGRADE, DOWNGRADE, PROMOTE, GO_TO_LOADER, NEW_INSTANCE
        }

        /**
         * Each type is turned into text by noticeText; CHECKING_PACKAGE has no text there, so it
         * affects only the model and never shows a line.
         */
        public enum NoticeType {
            CHECKING_LOADER,    // loader state still resolving
            CHECKING_PACKAGE,
            MAPPING_UNAVAILABLE,
            LOADER_MISSING,
            LOADER_INCOMPATIBLE,
            GAME_INCOMPATIBLE,
            NO_ANDROID_BUILD,
            PLATFORM_UNSPECIFIED,
            BLOCKED,
            PACKAGE_STATE_FAILED,
            TASK_RUNNING,
            /** A fresh instance can be set up for this build. */
            NEW_INSTANCE
        }

        /**
         * The level selects the notice colour through PkgUi.noticeColor.
         */
        public enum Level {INFO, WARNING, ERROR}

        /** One sheet notice; {@code code} is empty when it carries none. */
        public static final class Notice {
            public final NoticeType type;
            public final Level level;
            public final String code;

            public Notice(@NonNull NoticeType type, @NonNull Level level, String code) {
                this.type = type;
                this.level = level;
                // A null code is stored as "", so readers can test isEmpty() without a null check.
                this.code = code == null ? "" : code;
            }

            @Override
            public String toString() {
                // Example: GAME_INCOMPATIBLE with code ERR_PKG_GAME_VERSION_UNSUPPORTED prints as
                // GAME_INCOMPATIBLE(ERR_PKG_GAME_VERSION_UNSUPPORTED); an empty code prints the
                // type alone.
                return type + (code.isEmpty() ? "" : "(" + code + ")");
            }
        }

        /** Raw facts gathered from the asynchronous queries above. */
        public static final class Input {
            public CatalogModels.Variant variant;
            /**
             * Defaults are empty strings rather than null; Model.of still turns a null that was
             * assigned later into "".
             */
            public String version = "";
            public String gameVersion = "";
            @Nullable
            public LeviLamina.Db db;
            public boolean dbLoading;
            @Nullable
            public CatalogModels.InstallState loader;
            @Nullable
            public CatalogModels.InstallState pkg;
            public boolean taskRunning;
            /**
             * Copied from PackageService.rid() and passed unchanged to the planner.
             */
            @Nullable
            public String rid;
            /**
             * Game releases available for a new instance, or empty. Used to
             * offer a setup target when this build cannot install at the
             * current instance.
             */
            public List<GameRelease> releases = Collections.emptyList();
        }

        public final Primary primary;
        /**
         * render enables the button only when this is true, a target exists or a new instance is
         * offered, and no task at all is running.
         */
        public final boolean primaryEnabled;
        public final List<Notice> notices;
        @Nullable
        public final InstallPlanner.Plan plan;
        /**
         * The setup offer when {@link #primary} is {@link Primary#NEW_INSTANCE},
         * or {@code null}.
         */
        @Nullable
        public final InstallPlanner.SetupTarget setupTarget;
        /**
         * Both confirmation flags are derived in the constructor rather than passed in, so they
         * always agree with the plan and the primary action.
         */
        public final boolean confirmUnspecified;
        public final boolean confirmDowngrade;

        private Model(Primary primary, boolean primaryEnabled, List<Notice> notices,
                      @Nullable InstallPlanner.Plan plan) {
            this(primary, primaryEnabled, notices, plan, null);
        }

        private Model(Primary primary, boolean primaryEnabled, List<Notice> notices,
                      @Nullable InstallPlanner.Plan plan,
                      @Nullable InstallPlanner.SetupTarget setupTarget) {
            this.primary = primary;
            this.primaryEnabled = primaryEnabled;
            // Read-only view of the list built in of(), which no longer touches that list after
            // construction.
            this.notices = Collections.unmodifiableList(notices);
            this.plan = plan;
            this.setupTarget = setupTarget;
            // False whenever there is no plan, so a model still waiting on states never asks for
            // confirmation.
            this.confirmUnspecified = plan != null && plan.needsConfirm;
            this.confirmDowngrade = primary == Primary.DOWNGRADE;
        }

        /**
         * Decides in two phases: while inputs are still missing it reports only checking notices
         * with the primary disabled; once everything has settled it asks InstallPlanner and turns
         * the plan into notices, an action and its enabled flag.
         */
        public static Model of(Input in) {
            ArrayList<Notice> notices = new ArrayList<>();
            // whether the chosen file declares any loader version ranges
            boolean needsLoader = fileNeedsLoader(in);

            // Example: the file declares loader ranges, both states are known but dbLoading is
            // true, which gives only CHECKING_LOADER and a disabled INSTALL. For a file without
            // ranges, dbLoading is ignored.
            if (in.loader == null || in.pkg == null
                    || (needsLoader && in.dbLoading)) {
                // no decision is possible yet: resolving indicators, and
                // the primary stays disabled until everything has settled
                if (needsLoader && (in.loader == null || in.dbLoading)) {
                    notices.add(new Notice(NoticeType.CHECKING_LOADER, Level.INFO, ""));
                }
                if (in.pkg == null) {
                    notices.add(new Notice(NoticeType.CHECKING_PACKAGE, Level.INFO, ""));
                }
                if (in.taskRunning) {
                    notices.add(new Notice(NoticeType.TASK_RUNNING, Level.INFO, ""));
                }
                return new Model(Primary.INSTALL, false, notices, null);
            }

            InstallPlanner.Input planIn = new InstallPlanner.Input();
            planIn.variant = in.variant;
            // Nulls are passed to the planner as empty strings.
            planIn.version = in.version == null ? "" : in.version;
            planIn.gameVersion = in.gameVersion == null ? "" : in.gameVersion;
            planIn.db = in.db;
            planIn.loader = in.loader;
            planIn.pkg = in.pkg;
            planIn.rid = in.rid;
            InstallPlanner.Plan decided = InstallPlanner.decide(planIn);

            // The blocker is either empty or an error code; it is compared by its exact string
            // below.
            String blocker = decided.blocker;
            boolean noAndroidBuild = "ERR_PKG_NO_ANDROID_BUILD".equals(blocker);
            // The loader is needed and cannot be replaced while an Android build exists, which
            // sends the user to the loader tab instead of installing.
            boolean needsSetup = decided.needsLoader
                    && !decided.replacesLoader
                    && !noAndroidBuild;

            // The order of these checks is the display order. Blockers that have their own notice
            // are excluded from BLOCKED below, but any blocker still disables the primary button.
            if ("ERR_FETCH_LL_DB".equals(blocker)) {
                notices.add(new Notice(NoticeType.MAPPING_UNAVAILABLE, Level.WARNING, blocker));
            }
            if (needsSetup) {
                notices.add(new Notice(NoticeType.LOADER_MISSING, Level.WARNING, ""));
            }
            if (decided.replacesLoader && !noAndroidBuild) {
                notices.add(new Notice(NoticeType.LOADER_INCOMPATIBLE, Level.ERROR, ""));
            }
            if ("ERR_PKG_GAME_VERSION_UNSUPPORTED".equals(blocker)) {
                notices.add(new Notice(NoticeType.GAME_INCOMPATIBLE, Level.ERROR, blocker));
            }
            if (noAndroidBuild) {
                notices.add(new Notice(NoticeType.NO_ANDROID_BUILD, Level.ERROR, blocker));
            }
            if (decided.needsConfirm) {
                notices.add(new Notice(NoticeType.PLATFORM_UNSPECIFIED, Level.WARNING, ""));
            }
            if (!blocker.isEmpty()
                    && !"ERR_FETCH_LL_DB".equals(blocker)
                    && !"ERR_PKG_GAME_VERSION_UNSUPPORTED".equals(blocker)
                    && !"ERR_PKG_NO_ANDROID_BUILD".equals(blocker)) {
                notices.add(new Notice(NoticeType.BLOCKED, Level.ERROR, blocker));
            }
            // A failed package-state query is shown only when the package is not installed, since
            // an installed state already carries a usable answer.
            if (!in.pkg.installed && !in.pkg.error.isEmpty()) {
                notices.add(new Notice(NoticeType.PACKAGE_STATE_FAILED, Level.WARNING, in.pkg.error));
            }
            if (in.taskRunning) {
                notices.add(new Notice(NoticeType.TASK_RUNNING, Level.INFO, ""));
            }

            // The guided setup offer informs both the notice and the primary.
            InstallPlanner.SetupTarget setup = null;
            // A new instance is offered only when an Android build exists and the game version is
            // unsupported or the loader would have to be replaced. The planner picks the target
            // from the file, the database and the releases, which stay empty unless a modpack is
            // involved.
            if (!noAndroidBuild
                    && ("ERR_PKG_GAME_VERSION_UNSUPPORTED".equals(blocker)
                    || decided.replacesLoader)) {
                setup = InstallPlanner.setupTarget(decided.file, in.db, in.releases);
            }
            if (setup != null) {
                notices.add(new Notice(NoticeType.NEW_INSTANCE, Level.INFO, ""));
                // The offer ignores the blocker, since the new instance is set up to avoid it; it
                // is disabled only while a task runs.
                return new Model(Primary.NEW_INSTANCE, !in.taskRunning, notices, decided, setup);
            }
            // The loader redirect takes precedence over the planner's action.
            Primary primary = needsSetup
                    ? Primary.GO_TO_LOADER
                    : primaryOf(decided.action);
            // Example: action "upgrade", empty blocker, no loader replacement, no task and a file
            // present gives UPGRADE enabled; any non-empty blocker, including ERR_FETCH_LL_DB,
            // disables it.
            boolean primaryEnabled = blocker.isEmpty()
                    && !decided.replacesLoader
                    && !in.taskRunning
                    && decided.file != null;
            return new Model(primary, primaryEnabled, notices, decided);
        }

        /**
         * True when the file chosen for the input version declares any
         * loader version range.
         */
        private static boolean fileNeedsLoader(@NonNull Input in) {
            // Unlike queryStates, this looks only at the file for the exact version; when there is
            // no such file it reports no loader need.
            if (in.variant == null) {
                return false;
            }
            CatalogModels.PackageFile file = in.variant.findFile(in.version);
            return file != null && !file.llRanges.isEmpty();
        }

        public static Primary primaryOf(String action) {
            // Literal-first equals means a null or unknown action falls through to INSTALL.
            if ("upgrade".equals(action)) {
                return Primary.UPGRADE;
            }
            if ("downgrade".equals(action)) {
                return Primary.DOWNGRADE;
            }
            if ("reinstall".equals(action)) {
                return Primary.REINSTALL;
            }
            if ("promote".equals(action)) {
                return Primary.PROMOTE;
            }
            return Primary.INSTALL;
        }

        public static int taskAction(Primary primary) {
            // PROMOTE, GO_TO_LOADER and NEW_INSTANCE have no title of their own and use the
            // install title.
            switch (primary) {
                case REINSTALL:
                    return R.string.pkg_task_title_reinstall;
                case UPGRADE:
                    return R.string.pkg_task_title_upgrade;
                case DOWNGRADE:
                    return R.string.pkg_task_title_downgrade;
                case INSTALL:
                default:
                    return R.string.pkg_task_title_install;
            }
        }

        @Nullable
        public CatalogModels.Availability availability() {
            // Null until a plan exists, which render shows as the pending indicator.
            return plan == null ? null : plan.availability;
        }
    }

    /** Whether the file is a modpack. */
    private static boolean hasModpack(CatalogModels.PackageFile file) {
        return file.modpack;
    }

    /** Whether the file declares loader version ranges. */
    private static boolean hasLlRanges(CatalogModels.PackageFile file) {
        return !file.llRanges.isEmpty();
    }
}
