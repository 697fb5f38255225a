/*
 * Lists the installed packages of the game version selected in the hosting activity, joined with
 * the package catalogue and the locally installed mods, with update state, filters, search,
 * multi-select batch actions and per-row enable switches. A load adopts loose content, then reads
 * the workspace and mods on PackageService.EXECUTOR, posts a first snapshot built from the cached catalogue, and then, when
 * the catalogue is missing, stale or forced, posts a second snapshot after an online catalogue
 * load. Every load takes a new request id, and results posted back to the main thread are dropped
 * unless their id is still current and the view still exists. Model turns workspace packages into
 * immutable, sorted rows that Adapter binds. Task sessions for the same target drive the inline
 * progress view, a debounced reload, and the busy state that hides write actions.
 */
package org.zenlavel.launcher.ui.packages;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.divider.MaterialDividerItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.mods.Mod;
import org.zenlavel.launcher.core.mods.ModManager;
import org.zenlavel.launcher.core.packages.Catalog;
import org.zenlavel.launcher.core.packages.CatalogModels;
import org.zenlavel.launcher.core.packages.InstallPlanner;
import org.zenlavel.launcher.core.packages.InstalledPackages;
import org.zenlavel.launcher.core.packages.LegacyVariants;
import org.zenlavel.launcher.core.packages.LeviLamina;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.core.packages.engine.Listener;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.ui.animation.DynamicAnim;
import org.zenlavel.launcher.ui.dialogs.SimpleTextWatcher;
import org.zenlavel.launcher.ui.views.ContentActionPopup;
import org.zenlavel.launcher.ui.widget.LauncherPopup;
import org.zenlavel.launcher.ui.widget.UiKit;
import org.zenlavel.launcher.util.UIHelper;

/** Installed packages tab: lists the packages of the selected target with their update state. */
public class InstalledFragment extends Fragment implements PackagesActivity.TargetListener, TaskSession.GlobalListener {

    /**
     * onSessionFinished removes and reposts the same reload runnable with this delay, so several
     * sessions finishing within 400 ms collapse into a single load.
     */
    private static final long RELOAD_DEBOUNCE_MS = 400L;

    /**
     * Maximum age of the last finished load before reloadIfOld reloads on resume or when the tab
     * is shown again; 30 s measured on the elapsedRealtime clock.
     */
    static final long SNAPSHOT_TTL_MS = 30_000L;

    /**
     * Method names passed to TaskSession.findRunning in busy(); a running task for this target
     * found with this list puts the list in the busy state, which hides write actions and disables
     * switches and batch buttons.
     */
    private static final List<String> WRITE_METHODS = Arrays.asList(
            "Install", "Update",
            "Uninstall", "Recover");

    /**
     * All results computed on the executor are posted through this handler; onDestroyView clears
     * its queue so pending reloads and deliveries are dropped.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Cancellation token handed to each background load; a fresh one is made in onViewCreated and
     * cancelled in onDestroyView.
     */
    private Cancel ctx = new Cancel();
    /**
     * Incremented by every load and by onDestroyView; results carry the id they started with and
     * are ignored when it no longer matches. Example: load 3 is running, the target changes and
     * load 4 starts, so load 3's snapshot arrives with id 3 and is dropped.
     */
    private int request;
    private EditText searchBox;
    private MaterialButton filterButton;
    private MaterialButton fileButton;
    private MaterialButton idButton;
    private MaterialButton refreshButton;
    private TextView summary;
    private TextView notice;
    private TaskProgressView progress;
    private RecyclerView list;
    private View emptyView;
    private TextView emptyText;
    private MaterialButton emptyAction;
    private ProgressBar loading;
    private View selectionBar;
    private TextView selectedCount;
    private MaterialButton updateSelected;
    private MaterialButton uninstallSelected;

    private Adapter adapter;
    /**
     * All rows of the last applied snapshot, before filters and search; visibleRows derives the
     * displayed subset on every render.
     */
    private List<Model.Row> rows = Collections.emptyList();
    /**
     * Null when there is no target, after a failed workspace read, or right after a target change;
     * render hides the summary line while it is null.
     */
    private InstalledPackages workspace;
    /**
     * Starts as LOADING so the catalogue notice shows until the first snapshot reports its real
     * state.
     */
    private Loader.CatalogState catalog = Loader.CatalogState.LOADING;
    private Model.Filter filter = Model.Filter.ALL;
    private boolean onlyEnabled;
    private String query = "";
    /**
     * Row keys from Row.key(); the same set instance is handed to the adapter, so it is read at
     * bind time rather than copied. onSnapshot prunes keys whose rows no longer exist.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    /**
     * Selection mode: row clicks toggle selection, the selection bar shows and switches and update
     * chips are inactive.
     */
    private boolean selecting;

    /**
     * Message of the last failed workspace read; shown in the empty state with a retry button and
     * cleared by the next applied snapshot or a missing target.
     */
    private String loadError;
    /** elapsedRealtime of the last finished load; 0 if none finished yet. */
    private long loadedAt;
    /** True while a load is running; with no rows yet the spinner replaces the empty state. */
    private boolean loadingRows;
    /**
     * Accent colour read once in onViewCreated and passed to the adapter for the explicit-package
     * chip.
     */
    private int accent;
    /**
     * Display name of the current target; empty when there is no target or no context, which makes
     * attachProgress return early, busy() report false and sameTarget never match.
     */
    private String targetName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout without attaching it, as the Fragment contract expects.
        return inflater.inflate(R.layout.fragment_pkg_installed, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onDestroyView cancelled the previous token, so a recreated view needs a new one or every
        // load would start already cancelled.
        ctx = new Cancel();

        searchBox = view.findViewById(R.id.pkg_search_box);
        searchBox.setHint(R.string.pkg_installed_search_hint);
        MaterialButton searchButton = view.findViewById(R.id.pkg_btn_search);
        refreshButton = view.findViewById(R.id.pkg_btn_refresh);
        fileButton = view.findViewById(R.id.pkg_inst_btn_file);
        idButton = view.findViewById(R.id.pkg_inst_btn_id);
        filterButton = view.findViewById(R.id.pkg_btn_filters);
        summary = view.findViewById(R.id.pkg_inst_summary);
        selectionBar = view.findViewById(R.id.pkg_inst_selection_bar);
        selectedCount = view.findViewById(R.id.pkg_inst_selected_count);
        MaterialButton selectAll = view.findViewById(R.id.pkg_inst_select_all);
        updateSelected = view.findViewById(R.id.pkg_inst_update_selected);
        uninstallSelected = view.findViewById(R.id.pkg_inst_uninstall_selected);
        MaterialButton selectionDone = view.findViewById(R.id.pkg_inst_selection_done);
        notice = view.findViewById(R.id.pkg_inst_notice);
        progress = view.findViewById(R.id.pkg_inst_progress);
        list = view.findViewById(R.id.pkg_inst_list);
        emptyView = view.findViewById(R.id.pkg_inst_empty);
        emptyText = view.findViewById(R.id.pkg_inst_empty_text);
        emptyAction = view.findViewById(R.id.pkg_inst_empty_action);
        loading = view.findViewById(R.id.pkg_inst_loading);

        // Resolved once here; the adapter keeps this int and does not re-read it.
        accent = PkgUi.accent(requireContext());
        UiKit.applyPrimary(searchButton);
        UiKit.applyPrimary(idButton);
        UiKit.applyPrimary(selectionDone);

        // The inline progress view offers cancel and status text for the task bound in
        // attachProgress.
        progress.setShowCancel(true);
        progress.setShowStatus(true);

        // The adapter only reports row events; every handler forwards to the fragment, which owns
        // selection and action logic.
        adapter = new Adapter(new Adapter.Listener() {
            @Override public void onRowClick(Model.Row row, View anchor) {
                InstalledFragment.this.onRowClick(row, anchor);
            }
            @Override public void onRowLongClick(Model.Row row) { InstalledFragment.this.onRowLongClick(row); }
            @Override public void onMore(Model.Row row, View anchor) { InstalledFragment.this.onMore(row, anchor); }
            @Override public void onUpdateClick(Model.Row row) { InstalledFragment.this.onUpdateClick(row); }
            @Override public void onEnableChanged(Model.Row row, boolean enabled) {
                InstalledFragment.this.onEnableChanged(row, enabled);
            }
        }, accent);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        MaterialDividerItemDecoration divider =
                new MaterialDividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL);
        divider.setDividerColor(requireContext().getColor(R.color.divider));
        divider.setLastItemDecorated(false);
        list.addItemDecoration(divider);
        // render calls notifyDataSetChanged on every state change, so item animations are turned
        // off for those full rebinds.
        list.setItemAnimator(null);
        list.setAdapter(adapter);

        // The refresh button forces a catalogue reload; the plain loads used elsewhere reload the
        // catalogue only when it is not READY.
        refreshButton.setOnClickListener(v -> load(true));
        searchButton.setOnClickListener(v -> runSearch());
        // Search and Done on the keyboard only hide it; filtering already follows every text
        // change through onQueryChanged.
        searchBox.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                runSearch();
                return true;
            }
            return false;
        });
        // Every edit updates the query and re-renders immediately, with no debounce.
        searchBox.addTextChangedListener(SimpleTextWatcher.after(this::onQueryChanged));
        filterButton.setOnClickListener(this::showFilters);
        selectAll.setOnClickListener(this::onSelectAllClick);
        updateSelected.setOnClickListener(this::updateSelectedClick);
        uninstallSelected.setOnClickListener(this::uninstallSelectedClick);
        selectionDone.setOnClickListener(this::onSelectionDoneClick);
        emptyAction.setOnClickListener(this::retryLoadClick);

        // Buttons that get the press-scale animation; the search and filter buttons are left out.
        View[] pressed = {refreshButton, fileButton, idButton, selectAll,
                updateSelected, uninstallSelected, selectionDone};
        for (View button : pressed) {
            DynamicAnim.applyPressScale(button);
        }

        // Without a PackagesActivity host no header is bound and no target listener is registered,
        // and target() returns null, so the list shows the no-target state.
        PackagesActivity host = host();
        if (host != null) {
            host.bindHeader(view, 1);
            host.addPkgTargetListener(this);
        }
        TaskSession.addGlobalListener(this);
        // targetName must be set before load and attachProgress, because both rely on it.
        targetName = targetNameOf(target());
        load(false);
        attachProgress();
    }

    @Override
    public void onDestroyView() {
        PackagesActivity host = host();
        if (host != null) {
            host.removePkgTargetListener(this);
        }
        TaskSession.removeGlobalListener(this);
        // Bumping the request id makes every in-flight result fail the id check in onSnapshot,
        // loadError and onEnableDone.
        request++;
        // Cancels the token captured by running loads so the online catalogue load and
        // loadForMods-style deliveries stop.
        ctx.cancel();
        // Drops a pending debounced reload and any posted deliveries that have not run yet.
        main.removeCallbacksAndMessages(null);
        if (progress != null) {
            progress.unbind();
        }
        super.onDestroyView();
    }

    @Override
    public void onPkgTargetChanged(@Nullable GameVersion version) {
        PackagesActivity host = host();
        if (host != null && getView() != null) {
            host.renderTargetTag(getView().findViewById(R.id.pkg_header_target));
        }
        targetName = targetNameOf(version);
        selecting = false;
        selected.clear();
        rows = Collections.emptyList();
        workspace = null;
        // Unbind first so attachProgress does not keep showing the old target's session.
        progress.unbind();
        load(false);
        attachProgress();
    }

    @Override
    public void onSessionStarted(@NonNull TaskSession task) {
        // Sessions for other targets are ignored; a matching start rebinds progress and re-renders
        // so busy-dependent controls update.
        if (getView() == null || !sameTarget(task.target())) {
            return;
        }
        attachProgress();
        render();
    }

    @Override
    public void onSessionFinished(@NonNull TaskSession task) {
        if (getView() == null || !sameTarget(task.target())) {
            return;
        }
        // Reposting the same runnable restarts the debounce window, so only the last finish within
        // RELOAD_DEBOUNCE_MS triggers a load.
        main.removeCallbacks(reload);
        main.postDelayed(reload, RELOAD_DEBOUNCE_MS);
    }

    /** Reloads the list after packages were installed elsewhere. */
    public void onPackagesInstalled() {
        if (getView() != null) {
            load(false);
        }
    }

    /** Reloads the list after a single-package action succeeded. */
    private PackageActions.Done done() {
        // The callback handed to PackageActions holds only a weak reference, so a pending action
        // does not keep the fragment alive; it reloads only on success and while the view exists.
        WeakReference<InstalledFragment> self = new WeakReference<>(this);
        return success -> {
            InstalledFragment fragment = self.get();
            if (fragment != null && fragment.getView() != null && success) {
                fragment.load(false);
            }
        };
    }

    /**
     * Binds the progress view to a task for the current target. A still-running session for the
     * same target is kept; otherwise a running task is looked up with an empty method list, unlike
     * busy(), which passes WRITE_METHODS; failing that, observe is called with inline feedback and
     * no error console, and its result is bound only when it is not null.
     */
    private void attachProgress() {
        if (progress == null || targetName.isEmpty()) {
            return;
        }
        TaskSession current = progress.session();
        if (current != null && current.isRunning() && sameTarget(current.target())) {
            return; // already showing this target's task
        }
        TaskSession running = TaskSession.findRunning(targetName, Collections.emptyList());
        if (running == null) {
            running = TaskSession.observe(
                    requireContext(),
                    TaskSession.Options.builder(targetName)
                            .feedbackMode(TaskSession.FeedbackMode.INLINE)
                            .errorConsole(false)
                            .build(),
                    null);
        }
        if (running != null) {
            progress.bind(running);
        }
    }

    /**
     * True only when a target is set and a task for it is running whose method is in
     * WRITE_METHODS.
     */
    private boolean busy() {
        return !targetName.isEmpty() && TaskSession.findRunning(targetName, WRITE_METHODS) != null;
    }

    /** Display label of a picked folder: the last part of its tree document id. */
    public static String folderLabel(Uri uri) {
        String documentId;
        try {
            documentId = DocumentsContract.getTreeDocumentId(uri);
        } catch (IllegalArgumentException e) {
            documentId = String.valueOf(uri.getLastPathSegment());
        }
        // Keeps the text after the last '/' or ':'. Example: "primary:Games/mods" has ':' at 7 and
        // '/' at 13, so the label is "mods"; an id ending in a separator gives an empty label and
        // the whole id is returned.
        String label = documentId.substring(
                Math.max(documentId.lastIndexOf('/'), documentId.lastIndexOf(':')) + 1).trim();
        return !label.isEmpty() ? label : documentId;
    }

    /** Loads the installed packages of a target and turns them into rows. */
    public static final class Loader {

        /**
         * READY means a fresh catalogue index was used, UNAVAILABLE means a stale or failed
         * catalogue, LOADING means nothing was cached yet.
         */
        public enum CatalogState {
            READY,
            LOADING,
            UNAVAILABLE
        }

        /** Immutable result of one load: workspace, rows and catalogue state. */
        public static final class Snapshot {
            public final InstalledPackages workspace;
            public final List<Model.Row> rows;
            public final CatalogState catalog;

            public Snapshot(InstalledPackages workspace, List<Model.Row> rows, CatalogState catalog) {
                this.workspace = workspace;
                this.rows = Collections.unmodifiableList(rows);
                this.catalog = catalog;
            }
        }

        private Loader() {
        }

        /** Reads the installed-packages workspace of the target. */
        public static InstalledPackages workspace(GameVersion target) throws PackageService.Failure {
            // Throws PackageService.Failure when the workspace cannot be read; loadInBackground
            // turns that into loadError.
            return InstalledPackages.of(target);
        }

        /** Builds rows from the cached catalogue, if any; LOADING when nothing is cached yet. */
        public static Snapshot local(GameVersion target, InstalledPackages workspace,
                                     List<Model.ModEntry> mods) {
            // Uses only the cached catalogue, so this step never waits for the network; a cached
            // but stale result yields UNAVAILABLE while its index is still used for matching.
            Catalog.Result published = Catalog.get().cached();
            Catalog.Index index = published == null ? null : published.index;
            CatalogState catalog = published == null
                    ? CatalogState.LOADING
                    : (published.stale ? CatalogState.UNAVAILABLE : CatalogState.READY);
            List<Model.Row> rows = rows(target, workspace, index, mods);
            return new Snapshot(workspace, rows, catalog);
        }

        /** Loads the catalogue and rebuilds the rows; falls back to the cached index when loading fails. */
        public static Snapshot online(Cancel cancel, GameVersion target, InstalledPackages workspace,
                                      List<Model.ModEntry> mods, boolean force)
                throws PackageService.Failure {
            Catalog.Index index;
            CatalogState catalog;
            try {
                Catalog.Result published = Catalog.get().load(cancel, force);
                index = published.index;
                catalog = published.stale ? CatalogState.UNAVAILABLE : CatalogState.READY;
            } catch (PackageService.Failure | RuntimeException failure) {
                // Checked before logging so a cancelled load does not report a catalogue problem.
                if (cancel.isCancelled()) {
                    throw PackageService.cancelled();
                }
                PackageService.warn("installed packages: catalogue unavailable: "
                        + (failure instanceof PackageService.Failure
                        ? PackageService.message((PackageService.Failure) failure) : String.valueOf(failure)));
                // The cached result may be null here as well; rows then carry no catalogue match
                // and NO_SOURCE update state.
                Catalog.Result published = Catalog.get().cached();
                index = published == null ? null : published.index;
                catalog = CatalogState.UNAVAILABLE;
            }
            return new Snapshot(workspace, rows(target, workspace, index, mods), catalog);
        }

        /** Builds the rows of a workspace against the given catalogue index. */
        public static List<Model.Row> rows(GameVersion target, InstalledPackages workspace,
                                           Catalog.Index index, List<Model.ModEntry> mods) {
            // The cached LeviLamina database may be null, in which case null metadata is passed to
            // Model.build and from there to the loader-fit check.
            LeviLamina.DbClient.Result db = LeviLamina.DbClient.get().cached();
            return Model.build(workspace, index, mods, PackageService.rid(),
                    db == null ? null : db.db, PackagesActivity.Instances.gameVersion(target));
        }

        /** Loads the rows of a target off the main thread and delivers them on it unless cancelled. */
        public static void loadForMods(Cancel cancel, GameVersion target, List<Mod> installedMods,
                                       Consumer<List<Model.Row>> deliver) {
            // A missing target still answers asynchronously through the main looper, so callers
            // always receive their list after this method returns and never inside it.
            Handler main = new Handler(Looper.getMainLooper());
            if (target == null) {
                main.post(() -> deliverNoMods(cancel, deliver));
                return;
            }
            // Mods are converted to ModEntry on the calling thread, before the executor task
            // starts.
            List<Model.ModEntry> mods = Model.ModEntry.of(installedMods);
            PackageService.EXECUTOR.execute(
                    () -> runLoadForMods(target, mods, cancel, main, deliver));
        }

        /** Runs on the executor; an unreadable workspace yields an empty row list. */
        private static void runLoadForMods(GameVersion target, List<Model.ModEntry> mods,
                                          Cancel cancel, Handler main,
                                          Consumer<List<Model.Row>> deliver) {
            // Uses the offline catalogue index and skips row building for an empty workspace. A
            // read failure after cancellation delivers nothing; otherwise it is logged and an
            // empty list is delivered.
            List<Model.Row> rows = Collections.emptyList();
            try {
                InstalledPackages local = Loader.workspace(target);
                if (!local.isEmpty()) {
                    rows = Loader.rows(target, local, Catalog.get().offlineIndex(), mods);
                }
            } catch (PackageService.Failure | RuntimeException failure) {
                if (cancel.isCancelled()) {
                    return;
                }
                PackageService.warn("cannot read the packages of " + target.directoryName
                        + ": " + failure.getMessage());
            }
            List<Model.Row> result = rows;
            main.post(() -> deliverMods(cancel, deliver, result));
        }

        /**
         * The cancel flag is checked again on the main thread because cancellation can happen
         * between the post and its execution.
         */
        private static void deliverMods(Cancel cancel, Consumer<List<Model.Row>> deliver,
                                        List<Model.Row> rows) {
            if (!cancel.isCancelled()) {
                deliver.accept(rows);
            }
        }

        private static void deliverNoMods(Cancel cancel, Consumer<List<Model.Row>> deliver) {
            if (!cancel.isCancelled()) {
                deliver.accept(Collections.emptyList());
            }
        }
    }
    /**
     * Held in a field so removeCallbacks can match the exact instance posted by onSessionFinished.
     */
    private final Runnable reload = this::runReload;

    private void runReload() {
        if (getView() != null) {
            load(false);
        }
    }

    /**
     * Starts a new load: drops a pending debounced reload, takes a new request id, and either
     * renders the no-target state directly or marks loading, disables refresh and hands the work
     * to the executor.
     */
    private void load(boolean forceCatalog) {
        if (getView() == null) {
            return;
        }
        main.removeCallbacks(reload);
        GameVersion target = target();
        int id = ++request;
        // With no target nothing runs in the background; rows, workspace and error are cleared and
        // the empty state shows the no-target text.
        if (target == null) {
            rows = Collections.emptyList();
            workspace = null;
            loadError = null;
            loadingRows = false;
            render();
            return;
        }
        loadingRows = true;
        // Stays disabled until a snapshot reports that no catalogue pass is pending, or until
        // loadError.
        refreshButton.setEnabled(false);
        render();
        // The token is captured now, so this load keeps using it even if ctx is replaced later.
        Cancel token = ctx;
        PackageService.EXECUTOR.execute(() -> loadInBackground(target, id, forceCatalog, token));
    }

    /** Shows a load failure if it belongs to the current request. */
    private void loadError(int id, @NonNull String message) {
        // Applies a workspace failure only for the current request; the list becomes empty and the
        // empty state shows the message with a retry button.
        if (id != request || getView() == null) {
            return;
        }
        rows = Collections.emptyList();
        workspace = null;
        loadError = message;
        loadingRows = false;
        // A failure also counts as a finished load, so reloadIfOld retries only after the TTL
        // rather than on every resume.
        loadedAt = SystemClock.elapsedRealtime();
        refreshButton.setEnabled(true);
        render();
    }

    /** Local rows show first; a background refresh may fetch the catalogue without blocking the list. */
    private void loadInBackground(GameVersion target, int id, boolean forceCatalog, Cancel token) {
        InstalledPackages local;
        // Loose mods, packs and worlds already in the instance become packages first; a failed
        // adoption leaves the instance as it was, and it is read as it is.
        PackageService.get().adopt(token, Listener.NONE, target);
        try {
            local = Loader.workspace(target);
        } catch (PackageService.Failure | RuntimeException failure) {
            String message = failure instanceof PackageService.Failure
                    ? PackageService.message((PackageService.Failure) failure)
                    : String.valueOf(failure);
            PackageService.warn("installed packages: cannot read the workspace of "
                    + target.directoryName + ": " + message);
            main.post(() -> loadError(id, message));
            return;
        }
        List<Model.ModEntry> entries;
        try {
            entries = Model.ModEntry.of(ModManager.forVersion(target).getMods());
        } catch (RuntimeException failure) {
            PackageService.warn("installed packages: cannot read the mods of "
                    + target.directoryName, failure);
            entries = Collections.emptyList();
        }
        Loader.Snapshot partial = Loader.local(target, local, entries);
        // Tells the first delivery whether a catalogue pass may follow. Example: a stale cached
        // catalogue gives UNAVAILABLE, so refresh is true, the button stays disabled, and the
        // online pass below runs with force false.
        boolean refresh = forceCatalog || partial.catalog != Loader.CatalogState.READY;
        main.post(() -> deliverSnapshot(id, partial, refresh, local));

        if (!forceCatalog && partial.catalog == Loader.CatalogState.READY) {
            return;
        }
        // An empty workspace has nothing to match against the catalogue, so no second pass runs.
        if (local.isEmpty()) {
            return;
        }
        try {
            Loader.Snapshot refreshed = Loader.online(
                    token, target, local, entries, forceCatalog);
            // The final snapshot re-enables the refresh button by passing catalogLoading false.
            main.post(() -> deliverFinalSnapshot(id, refreshed));
        } catch (PackageService.Failure ignored) {
            // Thrown only when the load was cancelled.
        }
    }

    private void deliverFinalSnapshot(int id, Loader.Snapshot refreshed) {
        // Second delivery of a load; no further catalogue pass follows it.
        onSnapshot(id, refreshed, false);
    }

    private void deliverSnapshot(int id, Loader.Snapshot snapshot, boolean catalogLoading,
                                 InstalledPackages local) {
        // The refresh button stays disabled only when a second pass will really run. Example:
        // forced load on an empty workspace, so refresh is true but local is empty, no online pass
        // follows and the button is re-enabled here.
        onSnapshot(id, snapshot, catalogLoading && !local.isEmpty());
    }

    /** Applies a snapshot if it belongs to the current request. */
    private void onSnapshot(int id, Loader.Snapshot snapshot, boolean catalogLoading) {
        // Stale ids and a destroyed view are ignored; otherwise the snapshot replaces rows,
        // workspace and catalogue state, and clears any error.
        if (id != request || getView() == null) {
            return;
        }
        rows = snapshot.rows;
        workspace = snapshot.workspace;
        catalog = snapshot.catalog;
        loadError = null;
        loadingRows = false;
        loadedAt = SystemClock.elapsedRealtime();
        refreshButton.setEnabled(!catalogLoading);
        // Collects the keys of all loaded rows, not only the filtered ones, so selections hidden
        // by a filter survive a reload.
        Set<String> visibleKeys = new LinkedHashSet<>();
        for (Model.Row row : rows) {
            visibleKeys.add(row.key());
        }
        // Removes selected keys whose packages disappeared, for example after an uninstall.
        selected.retainAll(visibleKeys);
        render();
    }

    private void onQueryChanged(@NonNull Editable editable) {
        // Stores the raw text; Model.filter trims and lowercases it.
        query = editable.toString();
        render();
    }

    /** Shows the filter menu. */
    private void showFilters(View anchor) {
        // Choice ids 0 to 2 pick the package-kind filter and id 3 toggles only-enabled;
        // onFilterChosen maps them back.
        new LauncherPopup(anchor)
                .width(280)
                .section(getString(R.string.pkg_filters))
                .choice(0, getString(R.string.pkg_installed_filter_all), filter == Model.Filter.ALL)
                .choice(1, getString(R.string.pkg_installed_filter_explicit), filter == Model.Filter.EXPLICIT)
                .choice(2, getString(R.string.pkg_installed_filter_dependency), filter == Model.Filter.DEPENDENCY)
                .divider()
                .choice(3, getString(R.string.pkg_installed_only_enabled), onlyEnabled)
                .onSelect(this::onFilterChosen)
                .show();
    }

    private void onSelectAllClick(View view) {
        // Adds only rows passing the current filters and search; earlier selections, including
        // hidden ones, are kept.
        for (Model.Row row : visibleRows()) {
            selected.add(row.key());
        }
        render();
    }

    private void updateSelectedClick(View view) {
        runBatch(true);
    }

    private void uninstallSelectedClick(View view) {
        runBatch(false);
    }

    private void onSelectionDoneClick(View view) {
        endSelection();
    }

    private void retryLoadClick(View view) {
        load(true);
    }

    /** If snapshot age exceeded TTL, refresh in background while keeping the current list visible. */
    private void reloadIfOld() {
        if (getView() == null || isHidden() || loadedAt <= 0L) {
            return;
        }
        if (SystemClock.elapsedRealtime() - loadedAt > SNAPSHOT_TTL_MS) {
            load(false);
        }
    }

    /**
     * Rebuilds every view from fragment state; called after each change of rows, filters, query,
     * selection or task state.
     */
    private void render() {
        if (getView() == null || adapter == null) {
            return;
        }
        Context context = requireContext();
        GameVersion target = target();
        // Counts active filters. Example: EXPLICIT plus only-enabled gives 1 + 1 = 2, so the
        // button reads the counted label with 2 and takes the accent colours.
        int activeFilters = (filter == Model.Filter.ALL ? 0 : 1) + (onlyEnabled ? 1 : 0);
        filterButton.setText(activeFilters == 0 ? getString(R.string.pkg_filters)
                : getString(R.string.pkg_filters_count, activeFilters));
        filterButton.setContentDescription(filterButton.getText());
        filterButton.setBackgroundTintList(ColorStateList.valueOf(
                activeFilters == 0 ? context.getColor(R.color.ui_default) : UiKit.accentSoft(context)));
        int textColor = activeFilters == 0 ? context.getColor(R.color.text_primary) : UiKit.accentText(context);
        filterButton.setTextColor(textColor);
        filterButton.setIconTint(ColorStateList.valueOf(textColor));
        fileButton.setEnabled(target != null);
        idButton.setEnabled(target != null);

        if (workspace != null && !rows.isEmpty()) {
            // An empty workspace side falls back to "client/" plus the runtime id; otherwise the
            // side and platform come from the workspace.
            String platform = workspace.side().isEmpty()
                    ? "client/" + PackageService.rid()
                    : workspace.side() + "/" + workspace.platform();
            // The plural is chosen by the total row count, not the filtered count.
            summary.setText(context.getResources().getQuantityString(
                    R.plurals.pkg_installed_summary, rows.size(), rows.size(),
                    workspace.explicitCount(), platform));
            summary.setVisibility(View.VISIBLE);
        } else {
            summary.setVisibility(View.GONE);
        }

        // Notice priority: catalogue loading, then catalogue unavailable, then the selection hint
        // outside selection mode; no notice when there are no rows.
        if (!rows.isEmpty() && catalog == Loader.CatalogState.LOADING) {
            notice.setText(R.string.pkg_installed_catalog_loading);
            notice.setTextColor(context.getColor(R.color.text_secondary));
            notice.setVisibility(View.VISIBLE);
        } else if (!rows.isEmpty() && catalog == Loader.CatalogState.UNAVAILABLE) {
            notice.setText(R.string.pkg_installed_catalog_unavailable);
            notice.setTextColor(context.getColor(R.color.pkg_log_warning));
            notice.setVisibility(View.VISIBLE);
        } else if (!rows.isEmpty() && !selecting) {
            notice.setText(R.string.pkg_installed_select_hint);
            notice.setTextColor(context.getColor(R.color.text_secondary));
            notice.setVisibility(View.VISIBLE);
        } else {
            notice.setVisibility(View.GONE);
        }

        // Computed once per render and passed to the adapter, so switches and update chips match
        // the batch buttons.
        boolean busy = busy();
        selectionBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
        selectedCount.setText(context.getString(R.string.pkg_installed_selected, selected.size()));
        updateSelected.setEnabled(!selected.isEmpty() && !busy);
        uninstallSelected.setEnabled(!selected.isEmpty() && !busy);

        List<Model.Row> visible = visibleRows();
        adapter.setRows(visible, selecting, selected, busy);
        boolean empty = visible.isEmpty();
        // INVISIBLE keeps the list's layout space while the empty view or spinner shows.
        list.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
        // The spinner shows only for a load with no rows yet; during a refresh the old list stays
        // visible.
        loading.setVisibility(loadingRows && rows.isEmpty() ? View.VISIBLE : View.GONE);
        emptyAction.setVisibility(View.GONE);
        // The empty view is suppressed only while the first rows are loading. Its text goes in
        // order: no target, load failure with retry, no packages, nothing matching the filters.
        if (empty && (!loadingRows || !rows.isEmpty())) {
            emptyView.setVisibility(View.VISIBLE);
            if (target == null) {
                emptyText.setText(R.string.pkg_installed_no_target);
            } else if (loadError != null) {
                emptyText.setText(context.getString(R.string.pkg_installed_load_failed, loadError));
                emptyAction.setVisibility(View.VISIBLE);
            } else if (rows.isEmpty()) {
                emptyText.setText(R.string.pkg_installed_empty);
            } else {
                emptyText.setText(R.string.pkg_installed_no_match);
            }
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Filters the full rows with the current kind filter, only-enabled flag and query.
     */
    private List<Model.Row> visibleRows() {
        return Model.filter(rows, filter, onlyEnabled, query);
    }

    private GameVersion target() {
        PackagesActivity host = host();
        return host == null ? null : host.getPkgTarget();
    }

    @Nullable
    private PackagesActivity host() {
        // Null when the fragment is detached or hosted by another activity.
        return getActivity() instanceof PackagesActivity ? (PackagesActivity) getActivity() : null;
    }

    private String targetNameOf(GameVersion target) {
        // Empty when there is no target or no context; the name comes from the activity's instance
        // list.
        return target == null || getContext() == null
                ? ""
                : PackagesActivity.Instances.targetName(requireContext(), target);
    }

    private boolean sameTarget(String taskTarget) {
        // Task targets are compared trimmed and case-insensitively; an empty targetName never
        // matches.
        return taskTarget != null && !targetName.isEmpty() && taskTarget.trim().equalsIgnoreCase(targetName);
    }

    private void onFilterChosen(int id) {
        // Id 3 toggles only-enabled without touching the kind filter; 1 maps to EXPLICIT, 2 to
        // DEPENDENCY, and anything else to ALL.
        if (id == 3) {
            onlyEnabled = !onlyEnabled;
            render();
            return;
        }
        setFilter(id == 1
                ? Model.Filter.EXPLICIT
                : (id == 2 ? Model.Filter.DEPENDENCY : Model.Filter.ALL));
    }

    private void setFilter(Model.Filter next) {
        filter = next;
        render();
    }

    public void onRowClick(Model.Row row, View anchor) {
        // In selection mode a click toggles the row; otherwise it opens the action menu.
        if (selecting) {
            toggle(row);
            return;
        }
        showActions(row, anchor);
    }

    public void onRowLongClick(Model.Row row) {
        // A long click outside selection mode starts it with an empty set and selects the row;
        // inside selection mode it just toggles.
        if (!selecting) {
            selecting = true;
            selected.clear();
        }
        toggle(row);
    }

    public void onMore(Model.Row row, View anchor) {
        // Same behaviour as a row click; the more button is hidden while selecting, so the toggle
        // path serves clicks that reach it anyway.
        if (selecting) {
            toggle(row);
            return;
        }
        showActions(row, anchor);
    }

    /**
     * Leaves selection mode and forgets every selected key.
     */
    private void endSelection() {
        selecting = false;
        selected.clear();
        render();
    }

    private void toggle(Model.Row row) {
        // Set.remove returns false when the key was absent, and only then is it added, giving one
        // toggle per call.
        if (!selected.remove(row.key())) {
            selected.add(row.key());
        }
        render();
    }

    // ---- row actions ----------------------------------------------

    public void onUpdateClick(Model.Row row) {
        // The update chip is clickable only when an update is available and the list is neither
        // selecting nor busy, as decided in bindUpdate.
        FragmentActivity activity = getActivity();
        GameVersion target = target();
        if (activity != null && target != null) {
            PackageActions.update(activity, target, row, done());
        }
    }

    /** Shows the action menu of a row; write actions are hidden while a task is running. */
    private void showActions(Model.Row row, View anchor) {
        // Builds the menu for one row. Update shows only when available and not busy; promote only
        // for dependency rows that are not LeviLamina, when not busy; the package page only with a
        // frontend identifier; show files always; LeviLamina gets loader settings instead of
        // uninstall, and uninstall is hidden while busy.
        FragmentActivity activity = getActivity();
        GameVersion target = target();
        if (activity == null || target == null) {
            return;
        }
        boolean busy = busy();
        List<ContentActionPopup.Action> actions = new ArrayList<>();
        if (row.canUpdate() && !busy) {
            actions.add(new ContentActionPopup.Action(R.drawable.ic_download,
                    R.string.pkg_menu_update, false,
                    () -> updateAction(activity, target, row)));
        }
        if (!row.explicit() && !row.leviLamina && !busy) {
            actions.add(new ContentActionPopup.Action(R.drawable.ic_check,
                    R.string.pkg_action_promote, false,
                    () -> promoteAction(activity, target, row)));
        }
        if (row.hasPackagePage()) {
            actions.add(new ContentActionPopup.Action(R.drawable.ic_internet,
                    R.string.pkg_menu_open_package, false,
                    () -> openPackageAction(activity, target, row)));
        }
        actions.add(new ContentActionPopup.Action(R.drawable.ic_content,
                R.string.pkg_menu_show_files, false,
                () -> showFilesAction(activity, row)));
        if (row.leviLamina) {
            actions.add(new ContentActionPopup.Action(R.drawable.ic_settings,
                    R.string.pkg_menu_loader, false,
                    () -> openLoaderSettingsAction(activity, target)));
        } else if (!busy) {
            actions.add(new ContentActionPopup.Action(R.drawable.ic_delete,
                    R.string.pkg_menu_uninstall, true,
                    () -> uninstallAction(activity, target, row)));
        }
        ContentActionPopup.show(anchor, row.name, actions);
    }

    private void updateAction(FragmentActivity activity, GameVersion target, Model.Row row) {
        PackageActions.update(activity, target, row, done());
    }

    private void openLoaderSettingsAction(FragmentActivity activity, GameVersion target) {
        PackageActions.openLoaderSettings(activity, target);
    }

    private void promoteAction(FragmentActivity activity, GameVersion target, Model.Row row) {
        PackageActions.promote(activity, target, row, done());
    }

    private void openPackageAction(FragmentActivity activity, GameVersion target, Model.Row row) {
        PackageActions.openPackage(activity, target, row);
    }

    private void showFilesAction(FragmentActivity activity, Model.Row row) {
        PackageActions.showFiles(activity, row);
    }

    private void uninstallAction(FragmentActivity activity, GameVersion target, Model.Row row) {
        PackageActions.uninstall(activity, target, row, done());
    }

    // ---- batch actions --------------------------------------------

    private void runBatch(boolean update) {
        // Does nothing without an activity, a target or a selection.
        FragmentActivity activity = getActivity();
        GameVersion target = target();
        if (activity == null || target == null || selected.isEmpty()) {
            return;
        }
        List<Model.Row> chosen = new ArrayList<>();
        // Walks all rows, so the batch follows the sorted list order and includes selected rows
        // hidden by the current filters.
        for (Model.Row row : rows) {
            if (selected.contains(row.key())) {
                chosen.add(row);
            }
        }
        WeakReference<InstalledFragment> self = new WeakReference<>(this);
        // The callback keeps only a weak reference to the fragment, as done() does.
        PackageActions.Done done = succeeded -> onBatchDone(self, succeeded);
        if (update) {
            PackageActions.batchUpdate(activity, target, chosen, done);
        } else {
            PackageActions.batchUninstall(activity, target, chosen, done);
        }
    }

    /**
     * Static so the callback captures no strong reference to the fragment. On success it ends
     * selection and reloads; on failure the selection stays for another attempt.
     */
    private static void onBatchDone(WeakReference<InstalledFragment> self, boolean succeeded) {
        InstalledFragment fragment = self.get();
        if (fragment != null && fragment.getView() != null && succeeded) {
            fragment.endSelection();
            fragment.load(false);
        }
    }

    // ---- helpers --------------------------------------------------

    private void runSearch() {
        // Only hides the keyboard and drops focus; the query was already applied as it was typed.
        UIHelper.hideKeyboard(requireActivity());
        searchBox.clearFocus();
    }

    /** Immutable rows for installed packages, joined with the catalogue and the local mods. */
    public static final class Model {

        /** Folders shown inline on a row. */
        static final int PREVIEW_FOLDERS = 3;

        public enum Filter { ALL, EXPLICIT, DEPENDENCY }

        /**
         * AVAILABLE when a loader-fitting catalogue version passes Versions.canUpdate;
         * INCOMPATIBLE when only a version that does not fit the loader passes it; LATEST when
         * versions exist but none passes; NO_SOURCE for LeviLamina, rows without catalogue entry
         * or identifier, or when no eligible version exists.
         */
        public enum UpdateState { AVAILABLE, LATEST, INCOMPATIBLE, NO_SOURCE }

        /** One installed package with its catalogue entry, mods and update state. */
        public static final class Row {
            /**
             * Installed package record; folders, identity, version and variant are read from it.
             */
            public final InstalledPackages.Pkg pkg;
            public final String name;
            /** Frontend identifier, or {@code null} when the package has no package page. */
            public final String identifier;
            /** Catalogue entry, or {@code null} when none matched. */
            public final CatalogModels.Pkg catalog;
            public final boolean leviLamina;
            /**
             * The installed package's own folder list, not wrapped read-only here.
             */
            public final List<String> folders;
            /** Folders that have a matching installed mod. */
            public final List<String> loadableFolders;
            /**
             * allEnabled is false when no folder has a mod; anyEnabled is true when at least one
             * matched mod is enabled.
             */
            public final boolean allEnabled;
            public final boolean anyEnabled;
            public final UpdateState update;
            /** Resolved target version; empty when {@link #update} is {@code NO_SOURCE}. */
            public final String targetVersion;
            /** Display names of the packages that depend on this one. */
            public final List<String> requiredBy;
            /** Display names of the explicit packages that depend on this one. */
            public final List<String> explicitRequiredBy;

            public Row(InstalledPackages.Pkg pkg, String name, String identifier,
                       CatalogModels.Pkg catalog, boolean leviLamina,
                       List<String> loadableFolders, boolean allEnabled, boolean anyEnabled,
                       UpdateState update, String targetVersion,
                       List<String> requiredBy, List<String> explicitRequiredBy) {
                this.pkg = pkg;
                this.name = name;
                this.identifier = identifier;
                this.catalog = catalog;
                this.leviLamina = leviLamina;
                this.folders = pkg.folders;
                this.loadableFolders = Collections.unmodifiableList(loadableFolders);
                this.allEnabled = allEnabled;
                this.anyEnabled = anyEnabled;
                this.update = update;
                this.targetVersion = targetVersion;
                this.requiredBy = Collections.unmodifiableList(requiredBy);
                this.explicitRequiredBy = Collections.unmodifiableList(explicitRequiredBy);
            }

            /**
             * Explicit packages were requested directly; the others are dependencies, which the
             * DEPENDENCY filter keeps.
             */
            public boolean explicit() {
                return pkg.explicit;
            }

            public boolean canUpdate() {
                return update == UpdateState.AVAILABLE;
            }

            /** True when no folder of the package has a matching mod. */
            public boolean notLoadable() {
                return loadableFolders.isEmpty();
            }

            /** True when the package has a frontend identifier. */
            public boolean hasPackagePage() {
                return identifier != null;
            }

            /**
             * The queried folder is trimmed and compared case-insensitively with each owned
             * folder; null owns nothing.
             */
            public boolean ownsFolder(String folder) {
                if (folder == null) {
                    return false;
                }
                for (String owned : folders) {
                    if (owned.equalsIgnoreCase(folder.trim())) {
                        return true;
                    }
                }
                return false;
            }

            /** Folders shown inline on the row. */
            public List<String> previewFolders() {
                // Returns a subList view of folders, not a copy, when there are more than
                // PREVIEW_FOLDERS.
                return folders.size() <= PREVIEW_FOLDERS
                        ? folders
                        : folders.subList(0, PREVIEW_FOLDERS);
            }

            /** Availability of the target version, or {@code null} when the catalogue has no file for it. */
            public CatalogModels.Availability targetAvailability(String activeChannel) {
                // Looks up the file for targetVersion in the variant matching the installed one;
                // null when there is no catalogue entry, no target version, no matching variant or
                // no file.
                if (catalog == null || targetVersion.isEmpty()) {
                    return null;
                }
                CatalogModels.Variant variant = updateVariant(catalog, pkg.variant);
                CatalogModels.PackageFile file = variant == null
                        ? null : variant.findFile(targetVersion);
                return file == null ? null : file.availability(activeChannel);
            }

            /** Selection key of the row. */
            public String key() {
                // Keys are built by PackageService.key from the package identity, so two rows with
                // the same identity share a selection key.
                return PackageService.key(pkg.identity);
            }

            public int extraFolders() {
                return Math.max(0, folders.size() - PREVIEW_FOLDERS);
            }

            @Override
            public String toString() {
                return "Row{" + pkg.identity + "@" + pkg.version + " " + name + " " + update + " "
                        + targetVersion + "}";
            }
        }

        /** Read-only view of an installed mod. */
        public static final class ModEntry {
            public final String folder;
            public final String name;
            public final boolean enabled;

            public ModEntry(String folder, String name, boolean enabled) {
                this.folder = folder == null ? "" : folder;
                this.name = name == null ? "" : name;
                this.enabled = enabled;
            }

            public static ModEntry of(Mod mod) {
                return new ModEntry(mod.getId(), mod.getDisplayName(), mod.isEnabled());
            }

            /**
             * A null list yields an empty mutable list.
             */
            public static List<ModEntry> of(List<Mod> mods) {
                List<ModEntry> out = new ArrayList<>();
                if (mods != null) {
                    for (Mod mod : mods) {
                        out.add(of(mod));
                    }
                }
                return out;
            }
        }

        private Model() {
        }

        /** Catalogue availability of one package version. */
        public static CatalogModels.Availability catalogAvailability(Catalog.Index index,
                                                                     String packageId,
                                                                     String targetVersion,
                                                                     String channel) {
            if (index == null) {
                return null;
            }
            PackageService.Request request = PackageService.Request.parse(packageId);
            if (request == null) {
                return null;
            }
            CatalogModels.Pkg pkg = index.find(request.packageId);
            if (pkg == null) {
                return null;
            }
            CatalogModels.Variant variant;
            if (request.variant.isEmpty() && request.requestRef.equals(request.packageId)) {
                variant = pkg.findVariant("");
            } else if (request.variant.isEmpty()) {
                variant = pkg.findVariant("client");
                if (variant == null) {
                    variant = pkg.defaultVariant();
                }
            } else {
                variant = pkg.findVariant(LegacyVariants.foldName(request.variant));
            }
            CatalogModels.PackageFile file = variant == null ? null
                    : variant.findFile(targetVersion);
            return file == null ? null : file.availability(channel);
        }

        /**
         * Normalised join key for folders. Example: " Mods " becomes "mods"; null becomes "".
         */
        public static String folderKey(String folder) {
            return folder == null ? "" : folder.trim().toLowerCase(Locale.ROOT);
        }

        /** Builds rows without loader metadata or game version. */
        public static List<Row> build(InstalledPackages workspace, Catalog.Index index,
                                      List<ModEntry> mods, String rid) {
            return build(workspace, index, mods, rid, null, "");
        }

        /** Builds the sorted rows of a workspace. The installed LeviLamina version and
         *  {@code gameVersion} decide which catalogue files fit the loader. */
        public static List<Row> build(InstalledPackages workspace, Catalog.Index index,
                                      List<ModEntry> mods, String rid, LeviLamina.Db metadata,
                                      String gameVersion) {
            // Version of the LeviLamina package in the workspace, the last one if several exist,
            // or "" when none is installed; the loader-fit predicate compares catalogue files
            // against it.
            String artifactRuntime = "";
            for (InstalledPackages.Pkg pkg : workspace.packages()) {
                if (PackageService.isLeviLamina(pkg.id)) {
                    artifactRuntime = pkg.version;
                }
            }
            final String compatibilityRuntime = artifactRuntime;
            final java.util.function.Predicate<CatalogModels.PackageFile> acceptedFile =
                    file -> fitsLoader(
                            compatibilityRuntime, metadata, gameVersion, file);
            // Local mods join by owned folder.
            Map<String, ModEntry> modsByFolder = new HashMap<>();
            if (mods != null) {
                for (ModEntry mod : mods) {
                    modsByFolder.put(folderKey(mod.folder), mod);
                }
            }
            // ONE catalogue match per package serves both the name and the update target.
            Map<String, String> nameByIdentity = new HashMap<>();
            Map<String, CatalogModels.Pkg> catalogByIdentity = new HashMap<>();
            for (InstalledPackages.Pkg pkg : workspace.packages()) {
                CatalogModels.Pkg match = index == null ? null : findCatalog(index, pkg);
                if (match != null) {
                    catalogByIdentity.put(pkg.identity, match);
                }
                nameByIdentity.put(pkg.identity, displayName(pkg, match, modsByFolder));
            }
            List<Row> rows = new ArrayList<>();
            for (InstalledPackages.Pkg pkg : workspace.packages()) {
                CatalogModels.Pkg catalog = catalogByIdentity.get(pkg.identity);
                boolean leviLamina = PackageService.isLeviLamina(pkg.id);
                List<String> loadable = new ArrayList<>();
                boolean allEnabled = true;
                boolean anyEnabled = false;
                // Joins folders with mods. Example: folders A, B and C with A enabled, B disabled
                // and no mod for C give loadable [A, B], anyEnabled true and allEnabled false.
                for (String folder : pkg.folders) {
                    ModEntry mod = modsByFolder.get(folderKey(folder));
                    if (mod == null) {
                        continue;
                    }
                    loadable.add(folder);
                    if (mod.enabled) {
                        anyEnabled = true;
                    } else {
                        allEnabled = false;
                    }
                }
                // A package with no matching mod is never all-enabled, even though the loop above
                // left the flag true.
                allEnabled = allEnabled && !loadable.isEmpty();

                UpdateState update = UpdateState.NO_SOURCE;
                String targetVersion = "";
                String identifier = PackageService.frontendIdentifier(pkg.id, pkg.variant);
                // anyVersion ignores loader fit while loadVersion requires it. Example: installed
                // 1.0, the best fitting version 1.1 passes canUpdate, so the row is AVAILABLE with
                // target 1.1; if only 1.0 fits but 1.2 exists and passes canUpdate, the row is
                // INCOMPATIBLE with target 1.2.
                if (!leviLamina && catalog != null && identifier != null) {
                    String anyVersion = targetVersion(
                            catalog, pkg.variant, rid,
                            Model::acceptAll);
                    String loadVersion = targetVersion(
                            catalog, pkg.variant, rid, acceptedFile);
                    if (!loadVersion.isEmpty()
                            && CatalogModels.Versions.canUpdate(pkg.version, loadVersion)) {
                        update = UpdateState.AVAILABLE;
                        targetVersion = loadVersion;
                    } else if (!anyVersion.isEmpty()) {
                        targetVersion = anyVersion;
                        update = CatalogModels.Versions.canUpdate(pkg.version, anyVersion)
                                ? UpdateState.INCOMPATIBLE : UpdateState.LATEST;
                    }
                }

                List<String> requiredBy = new ArrayList<>();
                for (InstalledPackages.Pkg dependent : workspace.dependentsOf(pkg)) {
                    requiredBy.add(nameByIdentity.get(dependent.identity));
                }
                List<String> explicitRequiredBy = new ArrayList<>();
                for (InstalledPackages.Pkg dependent : workspace.explicitDependentsOf(pkg)) {
                    explicitRequiredBy.add(nameByIdentity.get(dependent.identity));
                }

                // targetVersion is forced empty for NO_SOURCE, which targetAvailability relies on.
                rows.add(new Row(pkg, nameByIdentity.get(pkg.identity), identifier, catalog,
                        leviLamina, loadable, allEnabled, anyEnabled, update,
                        update == UpdateState.NO_SOURCE ? "" : targetVersion,
                        requiredBy, explicitRequiredBy));
            }
            // Case-insensitive order by display name, with identity as tie-breaker so equal names
            // keep a stable order.
            rows.sort((a, b) -> {
                int byName = a.name.compareToIgnoreCase(b.name);
                return byName != 0 ? byName : a.pkg.identity.compareToIgnoreCase(b.pkg.identity);
            });
            return rows;
        }

        /** Picks the target among the versions whose file is not unavailable for {@code rid} and passes {@code eligible}. */
        public static String targetVersion(CatalogModels.Pkg pkg, String installedVariant,
                                           String rid,
                                           Predicate<CatalogModels.PackageFile> eligible) {
            // Without a matching variant the package-level version list is used and no file is
            // looked up, so every version stays eligible. A version with no file is also kept; the
            // rest must be available for rid and pass eligible before pickTargetVersion chooses
            // among them.
            CatalogModels.Variant variant = updateVariant(pkg, installedVariant);
            List<String> versions = variant == null ? pkg.versions : variant.versions;
            ArrayList<String> eligibleVersions = new ArrayList<>();
            for (String version : versions) {
                CatalogModels.PackageFile file = variant == null
                        ? null : variant.findFile(version);
                if (file == null || (file.availability(rid)
                        != CatalogModels.Availability.UNAVAILABLE && eligible.test(file))) {
                    eligibleVersions.add(version);
                }
            }
            return CatalogModels.Versions.pickTargetVersion(eligibleVersions);
        }

        /** Catalogue entry of an installed package, or {@code null} when it has no frontend identifier. */
        public static CatalogModels.Pkg findCatalog(Catalog.Index index,
                                                    InstalledPackages.Pkg installed) {
            // The identifier check uses an empty variant only to decide whether the package can
            // have a catalogue entry; the lookup itself uses the package id.
            return PackageService.frontendIdentifier(installed.id, "") == null
                    ? null : index.find(installed.id);
        }

        private static boolean acceptAll(CatalogModels.PackageFile file) {
            return true;
        }

        /** The catalogue variant matching the installed one, or the default variant when none is installed. */
        public static CatalogModels.Variant updateVariant(CatalogModels.Pkg pkg,
                                                          String installedVariant) {
            // Folds legacy variant names first; an unmatched non-empty variant returns null
            // instead of falling back to the default.
            String folded = LegacyVariants.foldName(installedVariant);
            CatalogModels.Variant variant = pkg.findVariant(folded);
            // An empty installed variant falls back to the catalogue default.
            return variant == null && folded.isEmpty() ? pkg.defaultVariant() : variant;
        }

        private static boolean fitsLoader(String installedRuntime, LeviLamina.Db metadata,
                                          String gameVersion, CatalogModels.PackageFile file) {
            return InstallPlanner.fitsLoader(file, installedRuntime, metadata, gameVersion);
        }

        private static String displayName(InstalledPackages.Pkg pkg, CatalogModels.Pkg catalog,
                                          Map<String, ModEntry> modsByFolder) {
            // Name priority: trimmed catalogue name; then the mod name, when exactly one folder
            // has a mod and its name is not blank; otherwise the display form of the identity.
            // Example: two folders that both have mods fall back to the identity.
            if (catalog != null && catalog.name != null && !catalog.name.trim().isEmpty()) {
                return catalog.name.trim();
            }
            ModEntry named = null;
            int foldered = 0;
            for (String folder : pkg.folders) {
                ModEntry mod = modsByFolder.get(folderKey(folder));
                if (mod != null) {
                    named = mod;
                    foldered++;
                }
            }
            if (foldered == 1 && !named.name.trim().isEmpty()) {
                return named.name.trim();
            }
            return LegacyVariants.displayIdentity(pkg.identity);
        }

        public static List<Row> filter(List<Row> rows, Filter filter, boolean onlyEnabled,
                                       String query) {
            // The query is trimmed and lowercased once; blank queries match every row that passes
            // the kind and enabled checks.
            String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            List<Row> out = new ArrayList<>();
            for (Row row : rows) {
                if (filter == Filter.EXPLICIT && !row.explicit()) {
                    continue;
                }
                if (filter == Filter.DEPENDENCY && row.explicit()) {
                    continue;
                }
                // Only-enabled keeps rows where at least one matched mod is enabled, not only rows
                // with every mod enabled.
                if (onlyEnabled && !row.anyEnabled) {
                    continue;
                }
                if (!needle.isEmpty() && !matches(row, needle)) {
                    continue;
                }
                out.add(row);
            }
            return out;
        }

        /**
         * Case-insensitive substring match on display name, identity or any folder name.
         */
        private static boolean matches(Row row, String needle) {
            if (row.name.toLowerCase(Locale.ROOT).contains(needle)
                    || row.pkg.identity.toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
            for (String folder : row.folders) {
                if (folder.toLowerCase(Locale.ROOT).contains(needle)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Maps normalised folders to rows; when several rows own the same folder, the first row in
         * list order keeps it.
         */
        public static Map<String, Row> byFolder(List<Row> rows) {
            Map<String, Row> map = new HashMap<>();
            for (Row row : rows) {
                for (String folder : row.folders) {
                    map.putIfAbsent(folderKey(folder), row);
                }
            }
            return map;
        }

        /** Which installed row (if any) owns {@code folder}. */
        public static Row ownerOf(List<Row> rows, String folder) {
            for (Row row : rows) {
                if (row.ownsFolder(folder)) {
                    return row;
                }
            }
            return null;
        }
    }
    /**
     * Binds rows to item views and reports clicks, long clicks, update chips and switch changes to
     * its listener; it keeps no state beyond what setRows last passed.
     */
    public static final class Adapter extends RecyclerView.Adapter<Adapter.Holder> {

        public interface Listener {
            void onRowClick(Model.Row row, View anchor);

            void onRowLongClick(Model.Row row);

            void onMore(Model.Row row, View anchor);

            void onUpdateClick(Model.Row row);

            void onEnableChanged(Model.Row row, boolean enabled);
        }

        private final Listener listener;
        private final int accent;

        private List<Model.Row> rows = Collections.emptyList();
        private Set<String> selected = Collections.emptySet();
        private boolean selecting;
        private boolean busy;

        public Adapter(Listener listener, int accent) {
            this.listener = listener;
            this.accent = accent;
        }

        /**
         * The row list is copied, but the selected set is kept by reference, so later selection
         * changes show up at the next bind; every call rebinds all items.
         */
        public void setRows(List<Model.Row> rows, boolean selecting, Set<String> selected, boolean busy) {
            this.rows = new ArrayList<>(rows);
            this.selecting = selecting;
            this.selected = selected;
            this.busy = busy;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_pkg_installed, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Model.Row row = rows.get(position);
            Context context = holder.itemView.getContext();
            holder.name.setText(row.name);

            // The kind chip uses the accent for explicit packages and the neutral colour for
            // dependencies, with a translucent tint of the same colour.
            boolean explicit = row.explicit();
            holder.kind.setText(explicit ? R.string.pkg_installed_explicit
                    : R.string.pkg_installed_dependency);
            int kindColor = explicit ? accent : context.getColor(R.color.pkg_status_neutral);
            holder.kind.setTextColor(kindColor);
            holder.kind.setBackgroundTintList(ColorStateList.valueOf(
                    PkgUi.withAlpha(kindColor, 0x26)));
            holder.local.setVisibility(row.pkg.isLocal() ? View.VISIBLE : View.GONE);

            String version = row.pkg.version;
            holder.identity.setText(context.getString(R.string.pkg_installed_identity_version,
                    LegacyVariants.displayIdentity(row.pkg.identity), version));

            // Folder text: none, all folders, or the first PREVIEW_FOLDERS plus a count of the
            // rest.
            if (row.folders.isEmpty()) {
                holder.includes.setText(R.string.pkg_installed_no_folders);
            } else if (row.extraFolders() > 0) {
                holder.includes.setText(context.getString(R.string.pkg_installed_includes_more,
                        String.join(", ", row.previewFolders()), row.extraFolders()));
            } else {
                holder.includes.setText(context.getString(R.string.pkg_installed_includes,
                        String.join(", ", row.folders)));
            }
            holder.notLoadable.setVisibility(row.notLoadable() ? View.VISIBLE : View.GONE);

            if (row.requiredBy.isEmpty()) {
                holder.requiredBy.setVisibility(View.GONE);
            } else {
                holder.requiredBy.setVisibility(View.VISIBLE);
                holder.requiredBy.setText(context.getString(R.string.pkg_installed_required_by,
                        String.join(", ", row.requiredBy)));
            }

            bindUpdate(holder, row, context);

            // The old listener is removed before setChecked so binding a recycled holder does not
            // report a change for this row.
            holder.enabled.setOnCheckedChangeListener(null);
            // INVISIBLE rather than GONE keeps row layouts aligned when a package has no loadable
            // folders.
            holder.enabled.setVisibility(row.notLoadable() ? View.INVISIBLE : View.VISIBLE);
            holder.enabled.setChecked(row.allEnabled);
            // The switch is inactive in selection mode or while a write task runs.
            holder.enabled.setEnabled(!selecting && !busy);
            holder.enabled.setOnCheckedChangeListener((button, checked) -> {
                // Reports only real changes; checking back to the bound state sends nothing.
                if (checked != row.allEnabled) {
                    listener.onEnableChanged(row, checked);
                }
            });

            // The checkbox and the more button swap places when entering or leaving selection
            // mode.
            holder.check.setVisibility(selecting ? View.VISIBLE : View.GONE);
            holder.check.setChecked(selected.contains(row.key()));
            holder.more.setVisibility(selecting ? View.GONE : View.VISIBLE);
            holder.more.setContentDescription(
                    context.getString(R.string.pkg_installed_actions, row.name));
            holder.more.setOnClickListener(v -> listener.onMore(row, v));
            holder.itemView.setOnClickListener(v -> listener.onRowClick(row, v));
            holder.itemView.setOnLongClickListener(v -> {
                listener.onRowLongClick(row);
                return true;
            });

            // Without an avatar URL the request is cleared so a recycled holder does not keep
            // another row's image.
            String url = row.catalog == null ? "" : row.catalog.avatarUrl;
            if (url != null && !url.isEmpty()) {
                Glide.with(holder.icon).load(url)
                        .placeholder(R.drawable.ic_minecraft_cube)
                        .error(R.drawable.ic_minecraft_cube)
                        .into(holder.icon);
            } else {
                Glide.with(holder.icon).clear(holder.icon);
                holder.icon.setImageResource(R.drawable.ic_minecraft_cube);
            }
        }

        /**
         * Shows the update state of a row. The chip starts an update only when one is
         * available and the list is neither selecting nor busy; LeviLamina gets its own line.
         */
        private void bindUpdate(Holder holder, Model.Row row, Context context) {
            // Picks the chip text and colour from the row; only the AVAILABLE case can become
            // clickable.
            int color;
            String text;
            boolean action = false;
            if (row.leviLamina) {
                text = context.getString(R.string.pkg_installed_ll_managed);
                color = context.getColor(R.color.pkg_status_neutral);
            } else if (row.update == Model.UpdateState.AVAILABLE) {
                text = context.getString(R.string.pkg_installed_update_available,
                        row.targetVersion);
                color = context.getColor(R.color.pkg_status_success);
                action = !selecting && !busy;
            } else if (row.update == Model.UpdateState.INCOMPATIBLE) {
                text = context.getString(R.string.pkg_installed_update_incompatible,
                        row.targetVersion);
                color = context.getColor(R.color.pkg_log_warning);
            } else if (row.update == Model.UpdateState.LATEST) {
                text = context.getString(R.string.pkg_installed_update_latest);
                color = context.getColor(R.color.pkg_status_neutral);
            } else {
                text = context.getString(R.string.pkg_installed_no_update_source);
                color = context.getColor(R.color.pkg_status_neutral);
            }
            holder.update.setText(text);
            holder.update.setTextColor(color);
            holder.update.setBackgroundTintList(ColorStateList.valueOf(
                    PkgUi.withAlpha(color, 0x26)));
            holder.update.setClickable(action);
            // The click listener is removed for non-action states so a recycled holder cannot
            // start an update for another row.
            holder.update.setOnClickListener(action ? v -> listener.onUpdateClick(row) : null);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * Caches the item's child views once per holder so binding does no lookups.
         */
        public static final class Holder extends RecyclerView.ViewHolder {
            final CheckBox check;
            final ImageView icon;
            final TextView name;
            final TextView kind;
            final TextView local;
            final TextView identity;
            final TextView includes;
            final TextView notLoadable;
            final TextView requiredBy;
            final TextView update;
            final SwitchCompat enabled;
            final ImageView more;

            public Holder(@NonNull View itemView) {
                super(itemView);
                check = itemView.findViewById(R.id.pkg_inst_check);
                icon = itemView.findViewById(R.id.pkg_inst_icon);
                name = itemView.findViewById(R.id.pkg_inst_name);
                kind = itemView.findViewById(R.id.pkg_inst_kind);
                local = itemView.findViewById(R.id.pkg_inst_local);
                identity = itemView.findViewById(R.id.pkg_inst_identity);
                includes = itemView.findViewById(R.id.pkg_inst_includes);
                notLoadable = itemView.findViewById(R.id.pkg_inst_not_loadable);
                requiredBy = itemView.findViewById(R.id.pkg_inst_required_by);
                update = itemView.findViewById(R.id.pkg_inst_update);
                enabled = itemView.findViewById(R.id.pkg_inst_switch);
                more = itemView.findViewById(R.id.pkg_inst_more);
            }
        }
    }

    /**
     * Enables or disables every loadable folder of the row on the executor; a folder list copy and
     * the current request id are captured first. Failures are logged, and a reload is always
     * requested afterwards so the switch reflects the stored state.
     */
    public void onEnableChanged(@NonNull Model.Row row, boolean enabled) {
        GameVersion target = target();
        if (target == null) {
            return;
        }
        List<String> loadable = new ArrayList<>(row.loadableFolders);
        int id = request;
        PackageService.EXECUTOR.execute(() -> {
            try {
                ModManager manager = ModManager.forVersion(target);
                for (String folder : loadable) {
                    manager.setModEnabled(folder, enabled);
                }
            } catch (RuntimeException failure) {
                PackageService.warn("installed packages: cannot change the mods of "
                        + row.pkg.identity, failure);
            }
            main.post(() -> onEnableDone(id));
        });
    }

    /**
     * Reloads only when no newer load started meanwhile. Example: the switch was toggled during
     * request 5, then the target changed to request 6, so no reload happens here.
     */
    private void onEnableDone(int id) {
        if (id == request) {
            load(false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reloadIfOld();
        }
    }

    @Override
    public void onResume() {
        // Same age check on resume; the first resume after onViewCreated does nothing because
        // loadedAt is still 0.
        super.onResume();
        reloadIfOld();
    }
}
