/*
 * Shows game releases from three lists (the signed-in Play account's catalog, a public version
 * history and the files already downloaded) and lets the user filter them and start, cancel,
 * install or delete downloads. Network calls run on a two-thread pool and disk reads on a
 * single-thread executor. Their results come back through runOnUiThread, where the lists are
 * replaced. applyFilters then rebuilds `visible` for the adapter, and updateState sets the
 * progress, error and empty views. Replies that are out of date are dropped in two ways: a request
 * counter captured when the request starts, and the account generation compared with
 * PlayClient.sessionGeneration(). GameDownloads task events arrive through the listener registered
 * between onStart and onStop.
 */
package org.zenlavel.launcher.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.play.GameDownloads;
import org.zenlavel.launcher.core.play.GameRelease;
import org.zenlavel.launcher.core.play.PlayClient;
import org.zenlavel.launcher.core.play.PlayException;
import org.zenlavel.launcher.core.play.VersionCatalog;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.core.versions.VersionManager;
import org.zenlavel.launcher.ui.dialogs.CustomAlertDialog;
import org.zenlavel.launcher.ui.dialogs.DownloadCreatorNotice;
import org.zenlavel.launcher.ui.dialogs.SimpleTextWatcher;
import org.zenlavel.launcher.ui.widget.LauncherPopup;
import org.zenlavel.launcher.ui.widget.SegmentedControl;
import org.zenlavel.launcher.ui.widget.UiKit;
import org.zenlavel.launcher.util.ApkImportManager;
import org.zenlavel.launcher.util.PersonalizationManager;
import org.zenlavel.launcher.util.StorageAccess;

/**
 * Acts as the download screen and as the GameDownloads listener. All list fields and flags are
 * read and written on the UI thread only; background tasks work on their own copies and hand them
 * back.
 */
public class GameDownloadActivity extends BaseActivity implements GameDownloads.Listener {
    /**
     * Source values are also the segment indices, in the order the labels are passed to
     * sources.setItems.
     */
    private static final int SOURCE_PLAY = 0;
    private static final int SOURCE_VERSIONS = 1;
    private static final int SOURCE_DOWNLOADED = 2;
    /**
     * Type and status filter values share the range 0 to 2, so clampFilter can check both against
     * the same bounds.
     */
    private static final int TYPE_ALL = 0;
    private static final int TYPE_RELEASE = 1;
    private static final int TYPE_BETA = 2;
    private static final int STATUS_ALL = 0;
    private static final int STATUS_DOWNLOADED = 1;
    private static final int STATUS_NOT_DOWNLOADED = 2;
    /**
     * The "_v2" key lets onCreate tell new saved state apart from the older "download_source"
     * layout.
     */
    private static final String STATE_SOURCE = "download_source_v2";
    private static final String STATE_TYPE = "download_type";
    private static final String STATE_STATUS = "download_status";
    private static final String STATE_QUERY = "download_query";

    private PersonalizationManager personalization;
    /**
     * The pool has two threads, so a catalog refresh, a history refresh and a beta change can
     * overlap. The single data thread runs local loads, installed scans and deletes strictly in
     * submission order.
     */
    private final ExecutorService networkExecutor = Executors.newFixedThreadPool(2);
    private final ExecutorService dataExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds each PlayClient while its request runs, so onDestroy can close in-flight clients. The
     * set is concurrent because network threads add and remove entries while the UI thread may be
     * iterating it.
     */
    private final Set<PlayClient> playClients = ConcurrentHashMap.newKeySet();
    /**
     * Catalog holds the Play-tab rows: account releases merged with this account's download tasks,
     * kept sorted newest first by mergeTasks.
     */
    private final List<GameRelease> catalog = new ArrayList<>();
    private final List<GameRelease> history = new ArrayList<>();
    private final List<GameRelease> local = new ArrayList<>();
    /**
     * Holds the filtered rows the adapter binds. It is rebuilt only by applyFilters.
     */
    private final List<GameRelease> visible = new ArrayList<>();
    /**
     * Keyed by versionCode. A key here is what counts as "downloaded" for the status filter and
     * for the Install action in bind.
     */
    private final Map<Long, GameDownloads.Downloaded> downloadedFiles = new HashMap<>();
    /**
     * Holds GameVersion.versionCode strings of installed and custom versions; bind checks release
     * version names against this set.
     */
    private final Set<String> installedVersionNames = new HashSet<>();
    /**
     * One shared Runnable instance, so removeCallbacks can cancel exactly the notice request that
     * onResume posted.
     */
    private final Runnable creatorNoticeRequest = this::showCreatorNotice;
    private GameDownloads downloads;
    private VersionCatalog versionCatalog;
    private ApkImportManager apkImportManager;
    private ActivityResultLauncher apkImportLauncher;
    private ActivityResultLauncher googleLoginLauncher;

    private TextView subtitle;
    private TextView status;
    private TextView count;
    private MaterialButton accountButton;
    private MaterialButton refreshButton;
    private MaterialButton filterButton;
    private EditText search;
    private SegmentedControl sources;
    private View versionSource;
    private View betaRow;
    private SwitchMaterial betaSwitch;
    private ProgressBar progress;
    private View empty;
    private TextView emptyTitle;
    private TextView emptyText;
    private MaterialButton emptyAction;
    private ReleaseAdapter adapter;
    private ColorStateList accentTint;
    private DownloadCreatorNotice creatorNotice;
    private int typeFilter = TYPE_ALL;
    private int statusFilter = STATUS_ALL;
    private int sourceMode = SOURCE_PLAY;
    /**
     * Each request counter is incremented when a request starts and captured by it. The UI-thread
     * callback applies its result only if the counter still matches, and onDestroy and syncAccount
     * bump them to drop whatever is in flight.
     */
    private int catalogRequest;
    private int dataRequest;
    private int historyRequest;
    /**
     * Holds -1 until the first syncAccount copies PlayClient.sessionGeneration() here. Tasks and
     * callbacks tagged with another generation are ignored.
     */
    private long accountGeneration = -1L;
    /**
     * True while a Play details request is pending; it blocks a second refreshFromPlay and
     * disables the refresh button.
     */
    private boolean refreshing;
    private boolean historyRefreshing;
    /**
     * Becomes true once any history list, cached or fetched, has been applied. After that,
     * refreshHistory skips the cache read and switching tabs no longer triggers a fetch.
     */
    private boolean historyLoaded;
    /**
     * Stays true until the newest loadLocal result is applied. A superseded load never clears it,
     * because its callback returns early.
     */
    private boolean loadingLocal;
    private boolean signedIn;
    private boolean betaAvailable;
    /**
     * Records whether the Play listing was checked for the current account. syncAccount(true)
     * refreshes only while this is false, and a beta change resets it.
     */
    private boolean remoteChecked;
    /**
     * While a beta-channel change is pending, catalog refreshes are refused and the Play refresh
     * button stays disabled.
     */
    private boolean changingBeta;
    /**
     * Set around programmatic setChecked calls so the switch listener does not treat them as user
     * toggles and call setBetaChannel.
     */
    private boolean updatingBetaSwitch;
    /**
     * Version code from the latest Play details reply. Zero means none is known; bind tags the row
     * with this code as latest.
     */
    private long latestVersionCode;
    private String catalogError;
    private String historyError;
    /**
     * Volatile because network threads read it in requestFromPlay while the UI thread sets it in
     * onDestroy.
     */
    private volatile boolean disposed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_download);
        downloads = GameDownloads.get(this);
        versionCatalog = new VersionCatalog(this);
        personalization = new PersonalizationManager(this);
        if (savedInstanceState != null) {
            // Older saved state used "download_source", where 1 meant the downloaded list
            int saved = savedInstanceState.containsKey(STATE_SOURCE)
                    ? savedInstanceState.getInt(STATE_SOURCE, SOURCE_PLAY)
                    : savedInstanceState.getInt("download_source", TYPE_ALL) == TYPE_RELEASE ? SOURCE_DOWNLOADED : SOURCE_PLAY;
            // A saved source outside 0 to 2 falls back to the Play tab. Old state whose legacy
            // value was anything other than 1 also lands on the Play tab.
            sourceMode = saved < SOURCE_PLAY || saved > SOURCE_DOWNLOADED ? SOURCE_PLAY : saved;
            // A stored filter outside 0 to 2 becomes 0; for example a saved 5 restores as "all".
            typeFilter = clampFilter(savedInstanceState.getInt(STATE_TYPE, TYPE_ALL));
            statusFilter = clampFilter(savedInstanceState.getInt(STATE_STATUS, STATUS_ALL));
        }

        // After an APK import finishes, both the installed tags and the downloaded list are
        // rescanned.
        apkImportManager = new ApkImportManager(this, null);
        apkImportManager.setOnImportCompleteListener(this::refreshInstalledAndLocal);
        // The result launchers are registered here because the activity result API requires
        // registration before the activity reaches STARTED.
        apkImportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onApkImportResult);
        googleLoginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onGoogleLoginResult);

        subtitle = findViewById(R.id.game_download_subtitle);
        status = findViewById(R.id.game_download_status);
        count = findViewById(R.id.game_download_count);
        accountButton = findViewById(R.id.game_download_account);
        refreshButton = findViewById(R.id.game_download_refresh);
        filterButton = findViewById(R.id.game_download_filters);
        search = findViewById(R.id.game_download_search);
        sources = findViewById(R.id.game_download_sources);
        versionSource = findViewById(R.id.game_download_version_source);
        betaRow = findViewById(R.id.game_download_beta_row);
        betaSwitch = findViewById(R.id.game_download_beta_switch);
        RecyclerView list = findViewById(R.id.game_download_recycler);
        progress = findViewById(R.id.game_download_progress);
        empty = findViewById(R.id.game_download_empty);
        emptyTitle = findViewById(R.id.game_download_empty_title);
        emptyText = findViewById(R.id.game_download_empty_text);
        emptyAction = findViewById(R.id.game_download_empty_action);

        // One accent tint is shared by the page spinner and every row's progress bar.
        accentTint = ColorStateList.valueOf(UiKit.accent(this));
        progress.setIndeterminateTintList(accentTint);
        UiKit.applyPrimary(emptyAction);
        adapter = new ReleaseAdapter();
        list.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, the full rebinds that each task progress event triggers redraw
        // rows in place.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        sources.setEqualWidth(false);
        sources.setItems(
                getString(R.string.game_download_source_play),
                getString(R.string.game_download_source_versions),
                getString(R.string.game_download_source_local));
        // The restored tab is selected before the listener is attached, so restoring does not go
        // through onSourceSelected.
        sources.setSelectedIndex(sourceMode, false);
        sources.setOnSegmentSelectedListener(this::onSourceSelected);

        accountButton.setOnClickListener(view -> onAccountClicked());
        refreshButton.setOnClickListener(view -> reload());
        filterButton.setOnClickListener(this::showFilters);
        findViewById(R.id.game_download_import_apk).setOnClickListener(view -> importApk());
        MaterialButton codeButton = findViewById(R.id.game_download_by_code);
        // Screens at least 600dp wide use the short label; the full text stays available as the
        // tooltip set below.
        if (getResources().getConfiguration().screenWidthDp >= 600) {
            codeButton.setText(R.string.game_download_code_short);
        }
        codeButton.setOnClickListener(view -> showVersionCodeDialog());
        TooltipCompat.setTooltipText(codeButton, getString(R.string.game_download_by_code));
        TooltipCompat.setTooltipText(refreshButton, getString(R.string.game_download_refresh));
        versionSource.setOnClickListener(view -> openVersionDb());
        TooltipCompat.setTooltipText(versionSource, getString(R.string.game_download_version_source));
        emptyAction.setOnClickListener(view -> onEmptyAction());
        // Only user toggles reach setBetaChannel; code-driven changes are masked by
        // updatingBetaSwitch.
        betaSwitch.setOnCheckedChangeListener((view, checked) -> {
            if (!updatingBetaSwitch) {
                setBetaChannel(checked);
            }
        });
        // Automatic view-state restore is off for the search box; the query is saved under
        // STATE_QUERY and put back below instead.
        search.setSaveEnabled(false);
        // Every text change re-filters immediately, so typing narrows the list live.
        search.addTextChangedListener(SimpleTextWatcher.after(editable -> applyFilters()));
        search.setOnEditorActionListener((view, actionId, event) -> {
            // Returning false for other editor actions leaves them to the default handling. Done
            // and Search only hide the keyboard and drop focus; filtering has already happened.
            if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            android.view.inputmethod.InputMethodManager input =
                    (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(view.getWindowToken(), 0);
            search.clearFocus();
            return true;
        });
        if (savedInstanceState != null) {
            // Setting the restored query fires the text watcher, which runs applyFilters with it.
            search.setText(savedInstanceState.getString(STATE_QUERY, ""));
        }

        // Picks up the current session and loads the local lists. When signed in and not yet
        // checked, this also starts the Play refresh.
        syncAccount(true);
        // History is fetched only when its tab is showing; otherwise onSourceSelected fetches it
        // on first visit.
        if (sourceMode == SOURCE_VERSIONS) {
            refreshHistory();
        }
    }

    @Override
    public void onDestroy() {
        // The notice is cleared first, so a posted notice request cannot run during teardown.
        clearCreatorNotice();
        // Disposal is marked and every counter bumped before clients and executors stop, so any UI
        // callback still queued finds itself stale and returns.
        disposed = true;
        catalogRequest++;
        dataRequest++;
        historyRequest++;
        // Closing the in-flight clients ends their requests. shutdownNow then interrupts the
        // worker threads and discards queued tasks.
        for (PlayClient client : playClients) client.close();
        versionCatalog.close();
        networkExecutor.shutdownNow();
        dataExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Removes a pending or open notice while paused; onResume posts a new request.
        clearCreatorNotice();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        setActiveNavTab(R.id.nav_tab_download);
        // Passing true catches a sign-in or sign-out made on another screen and refreshes Play if
        // the listing is unchecked.
        syncAccount(true);
        // A load already pending is not repeated, but the installed scan always runs so install
        // tags stay current.
        if (!loadingLocal) loadLocal();
        refreshInstalled();
        View root = findViewById(android.R.id.content);
        if (root != null) {
            // Removing first keeps repeated resumes from queuing more than one notice request.
            // Posting runs it after the current UI message, once onResume has returned.
            root.removeCallbacks(creatorNoticeRequest);
            root.post(creatorNoticeRequest);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SOURCE, sourceMode);
        outState.putInt(STATE_TYPE, typeFilter);
        outState.putInt(STATE_STATUS, statusFilter);
        outState.putString(STATE_QUERY, search.getText().toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Task events arrive only while the screen is started. The loadLocal in onResume catches
        // up on anything that changed while stopped.
        downloads.addListener(this);
    }

    @Override
    public void onStop() {
        downloads.removeListener(this);
        super.onStop();
    }

    @Override
    public void onTaskChanged(GameDownloads.Task task) {
        // Events are ignored for a task from another account session, or when the session has
        // moved on since this screen last synced.
        if (disposed || task.accountGeneration != accountGeneration || !current(accountGeneration)) {
            return;
        }
        // A finished task changes the files on disk, so the downloaded and catalog lists are
        // reloaded. Other states only need the tasks merged again for progress rows.
        if (task.state == GameDownloads.State.DONE) {
            loadLocal();
        } else {
            mergeTasks();
            applyFilters();
        }
    }

    private void onAccountClicked() {
        // Syncs first so the choice between the login screen and the sign-out dialog reflects the
        // real current session.
        syncAccount(false);
        if (!signedIn) {
            // The login result comes back to onGoogleLoginResult, which syncs with refresh
            // enabled.
            googleLoginLauncher.launch(new Intent(this, GoogleLoginActivity.class), null);
            return;
        }
        new CustomAlertDialog(this)
                .setTitleText(getString(R.string.game_download_google_account))
                .setMessage(getString(R.string.game_download_sign_out_message))
                .setPositiveButton(getString(R.string.game_download_sign_out), view -> {
                    PlayClient.signOut(this);
                    // After sign-out, syncing sees the change, clears the catalog and shows the
                    // signed-out state.
                    syncAccount(false);
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void onEmptyAction() {
        // The branches follow updateState's empty-view order: sign in, clear filters, then
        // refresh. On the downloaded tab with no filters the button is hidden, so nothing happens.
        if (sourceMode == SOURCE_PLAY && !signedIn) onAccountClicked();
        else if (hasFilters()) resetFilters();
        else if (sourceMode != SOURCE_DOWNLOADED) reload();
    }

    private void onSourceSelected(int selectedSource) {
        sourceMode = selectedSource;
        applyFilters();
        // History is fetched lazily on the first visit to its tab; later visits reuse the loaded
        // list.
        if (sourceMode == SOURCE_VERSIONS && !historyLoaded) refreshHistory();
    }

    private void reload() {
        // Reload does not auto-refresh from the sync; the explicit Play call below covers the Play
        // tab when signed in.
        syncAccount(false);
        loadLocal();
        if (sourceMode == SOURCE_VERSIONS) {
            refreshHistory();
        } else if (sourceMode == SOURCE_PLAY && signedIn) {
            refreshFromPlay();
        }
    }

    /**
     * Creates a fresh client for one call, registers it for onDestroy, closes it with
     * try-with-resources, and always unregisters it in finally.
     */
    private <T> T requestFromPlay(PlayRequest<T> request) throws PlayException {
        PlayClient client = new PlayClient(getApplicationContext());
        playClients.add(client);
        try (PlayClient activeClient = client) {
            // A destroyed activity closes the client before the request runs
            if (disposed) {
                // If disposal landed before this client joined the set, onDestroy's close loop
                // missed it, so it is closed here.
                activeClient.close();
            }
            return request.run(activeClient);
        } finally {
            playClients.remove(client);
        }
    }

    private void refreshFromPlay() {
        // Refused while signed out, already refreshing, changing the beta channel, or disposed.
        if (!signedIn || refreshing || changingBeta || disposed) return;
        refreshing = true;
        catalogError = null;
        // The request id and account generation are captured now. The UI callback compares them,
        // so a later request or an account change discards this reply.
        int requestId = ++catalogRequest;
        long generation = accountGeneration;
        updateState();
        networkExecutor.execute(() -> {
            PlayClient.AppDetails details = null;
            PlayException error = null;
            try {
                details = requestFromPlay((PlayRequest<PlayClient.AppDetails>) client ->
                        client.details("com.mojang.minecraftpe"));
                // A version code of zero or less means there is no listing for this device, and
                // null is remembered instead of a release.
                GameRelease listing = details.versionCode > 0
                        ? new GameRelease(details.versionCode, details.versionName,
                        details.downloadSize, System.currentTimeMillis())
                        : null;
                // A false return from rememberListing is treated as a changed session and reported
                // as UNAUTHORIZED, which signs the account out below.
                if (!downloads.rememberListing(listing, details.offerType, generation)) {
                    throw new PlayException(
                            PlayException.Kind.UNAUTHORIZED,
                            "Google Play session changed");
                }
            } catch (PlayException e) {
                error = e;
            }
            // Effectively final copies, so the UI-thread lambda can read the outcome.
            PlayClient.AppDetails result = details;
            PlayException requestError = error;
            runOnUiThread(() -> {
                // A stale reply leaves refreshing untouched; whoever bumped catalogRequest
                // (syncAccount or setBetaChannel) has already reset it.
                if (!current(generation) || requestId != catalogRequest) return;
                refreshing = false;
                remoteChecked = true;
                // An unauthorized reply signs out and syncs. The error text is kept in
                // catalogError, so the signed-out empty view shows why.
                if (requestError != null && requestError.kind == PlayException.Kind.UNAUTHORIZED) {
                    PlayClient.signOut(this);
                    syncAccount(false);
                    catalogError = describe(requestError);
                    updateState();
                    return;
                }
                if (result != null) {
                    latestVersionCode = result.versionCode;
                    // Example: details with versionCode 0 produce no error object, but the catalog
                    // error becomes the "no version for this device" message.
                    catalogError = latestVersionCode > 0
                            ? null : getString(R.string.download_ui_no_version_for_device);
                    updateBetaSwitch(result);
                } else {
                    catalogError = describe(requestError);
                }
                // Ends by reloading the local and catalog lists, whose callback merges tasks and
                // re-filters.
                loadLocal();
            });
        });
    }

    private void refreshHistory() {
        // Skips when the screen is gone or a history fetch is already running; a second fetch
        // never overlaps the first.
        if (!alive() || historyRefreshing) return;
        historyRefreshing = true;
        historyError = null;
        // Only the first load reads the cache; later refreshes go straight to the network and keep
        // the current list until they finish.
        boolean tryCache = !historyLoaded;
        int requestId = ++historyRequest;
        updateState();
        networkExecutor.execute(() -> {
            if (tryCache) {
                List<GameRelease> cached = versionCatalog.cached();
                // The cached list is posted with the same request id. It shows at once while the
                // network refresh continues, and the spinner keeps running because
                // historyRefreshing stays true.
                runOnUiThread(() -> onHistoryResult(requestId, cached));
            }
            List<GameRelease> loaded = null;
            boolean failed = false;
            try {
                loaded = versionCatalog.refresh();
            } catch (IOException e) {
                failed = true;
            }
            List<GameRelease> result = loaded;
            boolean hasError = failed;
            runOnUiThread(() -> {
                if (!alive() || requestId != historyRequest) return;
                historyRefreshing = false;
                historyLoaded = true;
                // Only a non-null result replaces the history; an error leaves the shown rows in
                // place beside the status line.
                if (result != null) {
                    history.clear();
                    history.addAll(result);
                }
                historyError = hasError ? getString(R.string.game_download_versions_refresh_failed) : null;
                applyFilters();
            });
        });
    }

    /**
     * Applies a cached history list unless the screen is gone or a newer history request has
     * started.
     */
    private void onHistoryResult(int requestId, List<GameRelease> releases) {
        if (!alive() || requestId != historyRequest) return;
        history.clear();
        history.addAll(releases);
        historyLoaded = true;
        applyFilters();
    }

    private void refreshInstalledAndLocal() {
        refreshInstalled();
        loadLocal();
    }

    /**
     * The installed scan runs on the data thread and hands back a fresh set, which replaces the
     * old one on the UI thread.
     */
    private void refreshInstalled() {
        if (disposed) return;
        dataExecutor.execute(() -> {
            VersionManager manager = VersionManager.get(getApplicationContext());
            HashSet<String> installed = new HashSet<>();
            List<GameVersion> versions = new ArrayList<>();
            // Installed and custom versions are combined; a null list from either getter is
            // skipped rather than added.
            if (manager.getInstalledVersions() != null) versions.addAll(manager.getInstalledVersions());
            if (manager.getCustomVersions() != null) versions.addAll(manager.getCustomVersions());
            for (GameVersion version : versions) {
                // Null entries and versions without a versionCode are left out of the set.
                if (version != null && version.versionCode != null) installed.add(version.versionCode);
            }
            runOnUiThread(() -> {
                if (disposed || isFinishing() || isDestroyed()) return;
                installedVersionNames.clear();
                installedVersionNames.addAll(installed);
                // Only the bound rows change (their installed tags), so a rebind is enough and
                // applyFilters is not rerun.
                adapter.notifyDataSetChanged();
            });
        });
    }

    private void loadLocal() {
        if (disposed) return;
        // The request id, account generation and signed-in flag are captured before the read, so
        // the callback can reject results from an earlier session or a newer load.
        int requestId = ++dataRequest;
        long generation = accountGeneration;
        boolean accountReady = signedIn;
        loadingLocal = true;
        updateState();
        dataExecutor.execute(() -> {
            List<GameRelease> downloadedReleases = downloads.downloadedReleases();
            // Account catalog releases are read only if the user was signed in when the load
            // began; otherwise an empty list stands in.
            List<GameRelease> account = accountReady ? downloads.catalogReleases() : new ArrayList<>();
            HashMap<Long, GameDownloads.Downloaded> downloaded = new HashMap<>();
            for (GameRelease release : downloadedReleases) {
                GameDownloads.Downloaded file = downloads.downloaded(release.versionCode);
                // Releases without file metadata still appear in the local list but get no
                // downloadedFiles entry, so they show no Install action.
                if (file != null) downloaded.put(release.versionCode, file);
            }
            runOnUiThread(() -> {
                if (!current(generation) || requestId != dataRequest) return;
                loadingLocal = false;
                local.clear();
                local.addAll(downloadedReleases);
                downloadedFiles.clear();
                downloadedFiles.putAll(downloaded);
                catalog.clear();
                // The sign-in check is repeated here; a sign-out between dispatch and callback
                // leaves the catalog empty.
                if (signedIn) catalog.addAll(account);
                // Merging after the catalog is replaced puts this account's active and failed
                // tasks back as rows.
                mergeTasks();
                applyFilters();
            });
        });
    }

    private void syncAccount(boolean clearSignedOutState) {
        if (disposed) return;
        long generation = PlayClient.sessionGeneration();
        boolean accountReady = PlayClient.isSignedIn(this);
        // An account counts as changed when the session generation moves or the signed-in flag
        // flips, even if the other stays the same.
        boolean accountChanged = generation != accountGeneration || signedIn != accountReady;
        if (accountChanged) {
            accountGeneration = generation;
            signedIn = accountReady;
            // Bumping both counters drops catalog and local results still running for the old
            // session. History is left alone because it does not depend on the account.
            catalogRequest++;
            dataRequest++;
            refreshing = false;
            loadingLocal = false;
            changingBeta = false;
            remoteChecked = false;
            catalogError = null;
            latestVersionCode = 0L;
            betaAvailable = false;
            catalog.clear();
            betaRow.setVisibility(View.GONE);
            betaSwitch.setEnabled(true);
            // The switch is reset under the guard so the listener does not start a beta change for
            // the cleared state.
            updatingBetaSwitch = true;
            betaSwitch.setChecked(false);
            updatingBetaSwitch = false;
        }
        subtitle.setText(signedIn
                ? R.string.game_download_subtitle_signed_in
                : R.string.game_download_subtitle_signed_out);
        int accountAction = signedIn ? R.string.game_download_sign_out : R.string.game_download_google_sign_in;
        accountButton.setContentDescription(getString(accountAction));
        TooltipCompat.setTooltipText(accountButton, getString(accountAction));
        accountButton.setText(signedIn ? R.string.game_download_sign_out : R.string.game_download_sign_in_short);
        // Signed in, the icon is removed, so its padding drops to 0. Signed out, the person icon
        // needs 6dp of spacing.
        accountButton.setIconPadding(Math.round(UiKit.dp(this, signedIn ? 0f : 6f)));
        int buttonPadding = Math.round(UiKit.dp(this, 12f));
        accountButton.setPaddingRelative(buttonPadding, 0, buttonPadding, 0);
        if (signedIn) {
            accountButton.setIcon(null);
            applySecondary(accountButton);
            accountButton.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
            accountButton.setStrokeColor(ColorStateList.valueOf(UiKit.alpha(getColor(R.color.text_secondary), 100)));
            accountButton.setStrokeWidth(Math.max(1, Math.round(UiKit.dp(this, 1f))));
        } else {
            accountButton.setIconResource(R.drawable.ic_ui_person);
            accountButton.setStrokeWidth(0);
            UiKit.applyPrimary(accountButton);
        }
        // Filters are reapplied even without a change, so the Play tab shows or hides its rows to
        // match signedIn.
        applyFilters();
        // Only an account change triggers a reload of the local and catalog lists here.
        if (accountChanged) loadLocal();
        // With true (onCreate, onResume, login result), a signed-in account whose listing is
        // unchecked gets a Play refresh. Button handlers pass false and start any refresh
        // themselves.
        if (clearSignedOutState && signedIn && !remoteChecked) refreshFromPlay();
    }

    /**
     * The status filter does not count on the downloaded tab, where its menu group is hidden. A
     * search box holding only spaces is not a filter either.
     */
    private boolean hasFilters() {
        return typeFilter != TYPE_ALL
                || (sourceMode != SOURCE_DOWNLOADED && statusFilter != STATUS_ALL)
                || !search.getText().toString().trim().isEmpty();
    }

    private void showFilters(View anchor) {
        LauncherPopup menu = new LauncherPopup(anchor)
                .width(330)
                .group(getString(R.string.game_download_filter_type),
                        new int[]{100, 101, 102}, new CharSequence[]{
                                getString(R.string.game_download_type_all),
                                getString(R.string.game_download_type_release),
                                getString(R.string.game_download_type_beta)},
                        typeFilter);
        // The status group is left out on the downloaded tab, since every row there is already
        // downloaded.
        if (sourceMode != SOURCE_DOWNLOADED) {
            menu.group(getString(R.string.game_download_filter_status),
                    new int[]{200, 201, 202}, new CharSequence[]{
                            getString(R.string.game_download_status_all),
                            getString(R.string.game_download_status_downloaded),
                            getString(R.string.game_download_status_not_downloaded)},
                    statusFilter);
        }
        // Ids 100-102 pick the type filter, 200-202 the status filter, 300 clears everything
        menu.divider()
                .action(300, getString(R.string.game_download_filter_clear), R.drawable.ic_close)
                .onSelect(selectedId -> {
                    // Example: choosing 101 sets typeFilter to TYPE_RELEASE (1), and choosing 202
                    // sets statusFilter to STATUS_NOT_DOWNLOADED (2).
                    if (selectedId >= 100 && selectedId < 103) typeFilter = selectedId - 100;
                    else if (selectedId >= 200 && selectedId < 203) statusFilter = selectedId - 200;
                    else if (selectedId == 300) resetFilters();
                    applyFilters();
                })
                .show();
    }

    private void resetFilters() {
        typeFilter = TYPE_ALL;
        statusFilter = STATUS_ALL;
        // Clearing the text also fires the search watcher, so filtering reruns from that as well
        // as from the call below.
        search.setText("");
        applyFilters();
    }

    private void applyFilters() {
        String query = String.valueOf(search.getText()).toLowerCase(Locale.ROOT);
        visible.clear();
        // The source list follows the tab: downloaded files, version history, or the Play catalog.
        List<GameRelease> source = sourceMode == SOURCE_DOWNLOADED ? local
                : sourceMode == SOURCE_VERSIONS ? history : catalog;
        // While signed out, the Play tab stays empty even if the catalog still holds rows, and the
        // empty view asks for sign-in.
        if (sourceMode != SOURCE_PLAY || signedIn) {
            for (GameRelease release : source) {
                if (typeFilter == TYPE_RELEASE && release.isBeta()) continue;
                if (typeFilter == TYPE_BETA && !release.isBeta()) continue;
                // The status filter applies only to the Play and history tabs, using file presence
                // in downloadedFiles.
                if (sourceMode != SOURCE_DOWNLOADED) {
                    boolean downloaded = downloadedFiles.containsKey(release.versionCode);
                    if ((statusFilter == STATUS_DOWNLOADED && !downloaded)
                            || (statusFilter == STATUS_NOT_DOWNLOADED && downloaded)) {
                        continue;
                    }
                }
                // The query matches either the lowercase display name or the decimal version code.
                // For example, "112" matches version code 981120 even if its name differs.
                if (!query.isEmpty()
                        && !release.displayName().toLowerCase(Locale.ROOT).contains(query)
                        && !String.valueOf(release.versionCode).contains(query)) {
                    continue;
                }
                visible.add(release);
            }
        }
        // Full rebind: positions can shift arbitrarily when filters change.
        adapter.notifyDataSetChanged();
        count.setText(getResources().getQuantityString(
                R.plurals.game_download_version_count,
                visible.size(),
                visible.size()));
        // The search text is not counted. Example: Beta type plus Downloaded status on the Play
        // tab shows 2, but on the downloaded tab only 1.
        int activeFilters = (typeFilter == TYPE_ALL ? 0 : 1)
                + (sourceMode == SOURCE_DOWNLOADED || statusFilter == STATUS_ALL ? 0 : 1);
        filterButton.setText(activeFilters == 0
                ? getString(R.string.game_download_filters)
                : getString(R.string.game_download_filters_active, activeFilters));
        updateState();
    }

    private void updateState() {
        // Returns before any work if the views are not bound yet.
        if (emptyTitle == null) return;
        // Each tab has its own loading signal. On the Play tab, a local load counts only when
        // signed in, because signed-out rows are never shown.
        boolean isLoading = sourceMode == SOURCE_VERSIONS
                ? historyRefreshing
                : sourceMode == SOURCE_PLAY
                ? refreshing || (signedIn && loadingLocal)
                : loadingLocal;
        progress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        // The refresh button follows the current tab's work; on the Play tab it is also disabled
        // while a local load or beta change is pending.
        refreshButton.setEnabled(sourceMode == SOURCE_VERSIONS
                ? !historyRefreshing
                : sourceMode == SOURCE_PLAY
                ? !refreshing && !loadingLocal && !changingBeta
                : !loadingLocal);
        versionSource.setVisibility(sourceMode == SOURCE_VERSIONS ? View.VISIBLE : View.GONE);
        betaRow.setVisibility(sourceMode == SOURCE_PLAY && signedIn && betaAvailable
                ? View.VISIBLE : View.GONE);
        String sourceError = sourceMode == SOURCE_VERSIONS
                ? historyError
                : sourceMode == SOURCE_PLAY ? catalogError : null;
        // Errors stay hidden while loading, so an old message does not flash beside a new attempt.
        boolean hasError = !isLoading && !TextUtils.isEmpty(sourceError);
        // With rows visible, the error appears in the status line. With no rows, it goes into the
        // empty view instead.
        status.setVisibility(hasError && !visible.isEmpty() ? View.VISIBLE : View.GONE);
        status.setText(hasError ? sourceError : "");
        empty.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
        if (!visible.isEmpty()) return;
        emptyAction.setVisibility(View.VISIBLE);
        // Branch order sets priority: sign-in prompt, then loading, then filters, then the
        // downloaded tab, then error or plain empty.
        if (sourceMode == SOURCE_PLAY && !signedIn) {
            emptyTitle.setText(R.string.game_download_empty_title_sign_in);
            emptyText.setText(hasError ? sourceError : getString(R.string.game_download_empty_signed_out));
            emptyAction.setText(R.string.game_download_google_sign_in);
        } else if (isLoading) {
            // On the Play tab the title tells a Play check apart from a local load by the
            // refreshing flag.
            emptyTitle.setText(sourceMode == SOURCE_VERSIONS
                    ? R.string.game_download_versions_loading
                    : refreshing
                    ? R.string.game_download_checking_play
                    : R.string.game_download_loading_local);
            emptyText.setText("");
            emptyAction.setVisibility(View.GONE);
        } else if (hasFilters()) {
            emptyTitle.setText(R.string.game_download_empty_title_filtered);
            emptyText.setText(R.string.game_download_empty_filtered);
            emptyAction.setText(R.string.game_download_filter_clear);
        } else if (sourceMode == SOURCE_DOWNLOADED) {
            emptyTitle.setText(R.string.game_download_empty_title_local);
            emptyText.setText(R.string.game_download_empty_local);
            emptyAction.setVisibility(View.GONE);
        } else {
            emptyTitle.setText(hasError
                    ? R.string.game_download_empty_title_error
                    : R.string.game_download_empty_title_available);
            emptyText.setText(hasError ? sourceError : getString(sourceMode == SOURCE_VERSIONS
                    ? R.string.game_download_versions_empty
                    : R.string.game_download_empty_signed_in));
            emptyAction.setText(R.string.game_download_refresh);
        }
    }

    private void updateBetaSwitch(PlayClient.AppDetails details) {
        // The row is offered when the testing program is open or already joined, so a subscribed
        // user can still leave it.
        betaAvailable = details.testingProgramAvailable || details.testingProgramSubscribed;
        betaRow.setVisibility(sourceMode == SOURCE_PLAY && betaAvailable ? View.VISIBLE : View.GONE);
        updatingBetaSwitch = true;
        // The switch shows the real subscription state without triggering the listener.
        betaSwitch.setChecked(details.testingProgramSubscribed);
        updatingBetaSwitch = false;
    }

    private void setBetaChannel(boolean join) {
        // Refused while another change is pending. requireSignIn may open the login screen
        // instead.
        if (!requireSignIn() || changingBeta) return;
        changingBeta = true;
        // The in-flight catalog request is invalidated below and its callback will return early,
        // so its refreshing flag is cleared here.
        refreshing = false;
        // Discard any catalog result still in flight
        catalogRequest++;
        long generation = accountGeneration;
        // The switch stays disabled until the reply, so the user cannot queue conflicting toggles.
        betaSwitch.setEnabled(false);
        updateState();
        networkExecutor.execute(() -> {
            boolean updated = false;
            String message;
            try {
                updated = requestFromPlay(client -> client.setTestingProgram(
                        "com.mojang.minecraftpe", join));
                // A false reply becomes the generic beta failure message; a PlayException is
                // described by its kind instead.
                message = getString(updated
                        ? join ? R.string.game_download_beta_joined : R.string.game_download_beta_left
                        : R.string.game_download_beta_failed);
            } catch (PlayException e) {
                message = describe(e);
            }
            boolean success = updated;
            String finalMessage = message;
            runOnUiThread(() -> {
                // Only the session check applies; there is no counter, since changingBeta already
                // prevents a second change.
                if (!current(generation)) return;
                changingBeta = false;
                betaSwitch.setEnabled(true);
                // On failure the switch flips back. For example, a failed join leaves it
                // unchecked.
                if (!success) {
                    updatingBetaSwitch = true;
                    betaSwitch.setChecked(!join);
                    updatingBetaSwitch = false;
                }
                Toast.makeText(this, finalMessage, Toast.LENGTH_LONG).show();
                // Clearing remoteChecked and refreshing re-reads the subscription from Play, and
                // updateBetaSwitch then applies the server's state.
                remoteChecked = false;
                refreshFromPlay();
            });
        });
    }

    private void onApkImportResult(ActivityResult result) {
        apkImportManager.handleActivityResult(result.getResultCode(), result.getData());
    }

    private void onGoogleLoginResult(ActivityResult result) {
        syncAccount(true);
    }

    private void showVersionCodeDialog() {
        // Signing in is required before the dialog opens; the check is repeated on submit.
        if (!requireSignIn()) return;
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(R.string.game_download_by_code_hint);
        input.setSingleLine(true);
        input.setTextColor(getColor(R.color.text_primary));
        input.setHintTextColor(getColor(R.color.text_secondary));
        android.widget.FrameLayout container = new android.widget.FrameLayout(this);
        int pad = Math.round(UiKit.dp(this, 4f));
        container.setPadding(pad, pad, pad, pad);
        container.addView(input);
        CustomAlertDialog dialog = new CustomAlertDialog(this)
                .setTitleText(getString(R.string.game_download_by_code))
                .setIconResource(R.drawable.ic_ui_code)
                .setMessage(getString(R.string.game_download_by_code_message))
                .setCustomView(container)
                .setPositiveButton(getString(R.string.game_download_download), null)
                .setNegativeButton(getString(R.string.cancel), null);
        dialog.show();
        // The click handler is set on the button after show(). It returns early on invalid input
        // and calls dismiss only once a code is accepted.
        dialog.getPositiveButton().setOnClickListener(view -> {
            long code;
            try {
                // Example: " 42 " parses to 42. "0" and "-3" are rejected by the check below, and
                // text that is not a number, or too large for a long, throws.
                code = Long.parseLong(input.getText().toString().trim());
                if (code <= 0) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                input.setError(getString(R.string.game_download_by_code_invalid));
                return;
            }
            // The session may have ended while the dialog was open, so sign-in is checked again
            // before the dialog closes.
            if (!requireSignIn()) return;
            dialog.dismiss();
            // Clearing the filters keeps the new task row from being hidden by the type, status or
            // search settings.
            resetFilters();
            startDownload(code, null);
        });
    }

    private void startDownload(long versionCode, String versionName) {
        if (!requireSignIn()) return;
        // The downloaded tab lists only finished files, so the view moves to the Play tab, where
        // the new task row appears.
        if (sourceMode == SOURCE_DOWNLOADED) {
            sourceMode = SOURCE_PLAY;
            sources.setSelectedIndex(SOURCE_PLAY, false);
        }
        // The version name may be null, for example from a version-code request. mergeTasks then
        // keeps the catalog's name if one exists.
        downloads.start(versionCode, versionName);
        mergeTasks();
        applyFilters();
    }

    private void install(GameRelease release) {
        List<File> files = downloads.downloadedFiles(release.versionCode);
        // With no files on disk, the entry is stale, so a toast is shown and the local list
        // reloaded to drop it.
        if (files.isEmpty()) {
            Toast.makeText(this, R.string.game_download_missing_files, Toast.LENGTH_SHORT).show();
            loadLocal();
            return;
        }
        GameDownloads.Downloaded metadata = downloadedFiles.get(release.versionCode);
        // The name saved with the download wins; the release's display name is the fallback.
        String version = metadata != null && !TextUtils.isEmpty(metadata.versionName)
                ? metadata.versionName : release.displayName();
        apkImportManager.installDownloadedFiles(files, version);
    }

    private void confirmDelete(GameRelease release) {
        new CustomAlertDialog(this)
                .setTitleText(getString(R.string.game_download_delete_title))
                .setMessage(getString(R.string.game_download_delete_message, release.displayName()))
                .setPositiveButton(getString(R.string.delete), view -> dataExecutor.execute(() -> {
                    boolean deleted = downloads.delete(release.versionCode);
                    runOnUiThread(() -> onDeleteFinished(deleted));
                }))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void onDeleteFinished(boolean deleted) {
        // The result is ignored once the screen is finishing or destroyed.
        if (disposed || isFinishing() || isDestroyed()) return;
        if (!deleted) {
            Toast.makeText(this, R.string.game_download_delete_failed, Toast.LENGTH_SHORT).show();
        }
        // The list is reloaded after success and after failure, so rows match what is actually on
        // disk.
        loadLocal();
    }

    private boolean requireSignIn() {
        // Sign-in is synced first, so an expired session is noticed before the action runs.
        syncAccount(false);
        if (signedIn) return true;
        Toast.makeText(this, R.string.game_download_sign_in_required, Toast.LENGTH_SHORT).show();
        googleLoginLauncher.launch(new Intent(this, GoogleLoginActivity.class), null);
        return false;
    }

    private void importApk() {
        apkImportLauncher.launch(StorageAccess.downloadsPicker(false), null);
    }

    private void openVersionDb() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://github.com/minecraft-linux/mcpelauncher-versiondb/blob/master/versions.arm64-v8a.json.min")));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.game_download_browser_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void clearCreatorNotice() {
        View root = findViewById(android.R.id.content);
        // The pending post is removed before the open dialog is dismissed and released.
        if (root != null) root.removeCallbacks(creatorNoticeRequest);
        if (creatorNotice != null) {
            creatorNotice.dismiss();
            creatorNotice = null;
        }
    }

    private void showCreatorNotice() {
        // A notice already showing is not stacked; otherwise the notice decides whether to appear
        // and is kept for later dismissal.
        if (creatorNotice != null && creatorNotice.isShowing()) return;
        creatorNotice = DownloadCreatorNotice.showIfNeeded(this);
    }

    private static int clampFilter(int value) {
        // STATUS_NOT_DOWNLOADED and TYPE_BETA are both 2, so one bound serves both filters.
        return value >= TYPE_ALL && value <= STATUS_NOT_DOWNLOADED ? value : TYPE_ALL;
    }

    private boolean alive() {
        // "Alive" means not marked disposed and not finishing or destroyed.
        return !disposed && !isFinishing() && !isDestroyed();
    }

    private boolean current(long generation) {
        // A callback counts as current only if the screen is alive and the session generation it
        // captured is still the active one.
        return alive() && generation == PlayClient.sessionGeneration();
    }

    private String describe(PlayException error) {
        // A null error, and any kind not listed, fall back to the generic message.
        if (error == null) return getString(R.string.game_download_error_generic);
        switch (error.kind) {
            case UNAUTHORIZED: return getString(R.string.game_download_error_unauthorized);
            case NOT_PURCHASED: return getString(R.string.game_download_error_not_purchased);
            case NOT_AVAILABLE: return getString(R.string.game_download_error_not_available);
            case RATE_LIMITED: return getString(R.string.game_download_error_rate_limited);
            case NETWORK: return getString(R.string.game_download_error_network);
            default: return getString(R.string.game_download_error_generic);
        }
    }

    private void mergeTasks() {
        // While signed out, the catalog is left untouched; applyFilters hides it anyway.
        if (!signedIn) return;
        // Keyed by version code, the insertion-ordered map removes duplicates between listings and
        // tasks before the sort.
        LinkedHashMap<Long, GameRelease> merged = new LinkedHashMap<>();
        for (GameRelease release : catalog) merged.put(release.versionCode, release);
        for (GameDownloads.Task task : downloads.tasks()) {
            // Tasks from another account session and cancelled tasks never add rows.
            if (task.accountGeneration != accountGeneration
                    || task.state == GameDownloads.State.CANCELLED) continue;
            GameRelease existing = merged.get(task.versionCode);
            // When a listing already exists and the task has no name, the listing is kept
            // unchanged.
            if (existing != null && TextUtils.isEmpty(task.versionName)) continue;
            // Otherwise the task's row replaces or adds the entry. Example: a task for 200 named
            // "2.0" with bytesTotal 0 and no listing becomes a row of size 0 and seenAt 0.
            GameRelease row = new GameRelease(task.versionCode,
                            TextUtils.isEmpty(task.versionName) && existing != null
                                    ? existing.versionName : task.versionName,
                            task.bytesTotal > 0
                                    ? task.bytesTotal : existing != null ? existing.size : task.bytesTotal,
                            existing != null ? existing.seenAt : 0);
            // The constructor takes no channel, so the listing's channel is carried over.
            if (existing != null) row.channel = existing.channel;
            merged.put(task.versionCode, row);
        }
        catalog.clear();
        catalog.addAll(merged.values());
        // Sorted by version code, highest first, so the newest release takes position 0, the row
        // without a divider.
        catalog.sort((left, right) -> Long.compare(right.versionCode, left.versionCode));
    }

    /**
     * Any Play call can run inside requestFromPlay, which owns the client's registration and
     * closing.
     */
    public interface PlayRequest<T> {
        T run(PlayClient client) throws PlayException;
    }

    /**
     * Reads the activity's visible list directly, so every change to visible must be followed by a
     * notify, as applyFilters does.
     */
    public final class ReleaseAdapter extends RecyclerView.Adapter<ReleaseHolder> {
        @Override
        public ReleaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ReleaseHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_game_download, parent, false));
        }

        @Override
        public void onBindViewHolder(ReleaseHolder holder, int position) {
            // Only the first row hides its divider.
            holder.bind(visible.get(position), position == 0);
        }

        @Override
        public int getItemCount() { return visible.size(); }
    }

    public final class ReleaseHolder extends RecyclerView.ViewHolder {
        final View divider;
        final TextView name;
        final TextView type;
        final TextView latest;
        final TextView state;
        final TextView meta;
        final MaterialButton menu;
        final MaterialButton action;
        final View progressRow;
        final ProgressBar progressBar;
        final TextView progressText;
        final TextView error;

        public ReleaseHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.game_release_divider);
            name = view.findViewById(R.id.game_release_name);
            type = view.findViewById(R.id.game_release_type);
            latest = view.findViewById(R.id.game_release_latest);
            state = view.findViewById(R.id.game_release_state);
            meta = view.findViewById(R.id.game_release_meta);
            menu = view.findViewById(R.id.game_release_menu);
            action = view.findViewById(R.id.game_release_action);
            progressRow = view.findViewById(R.id.game_release_progress_row);
            progressBar = view.findViewById(R.id.game_release_progress);
            progressText = view.findViewById(R.id.game_release_progress_text);
            error = view.findViewById(R.id.game_release_error);
            // Holders share the activity's accent tint for determinate and indeterminate progress.
            progressBar.setProgressTintList(accentTint);
            progressBar.setIndeterminateTintList(accentTint);
            // A color of 0 gives the latest tag the soft accent style.
            styleTag(latest, 0);
            personalization.applyGlassToTree(view, GameDownloadActivity.this);
            TooltipCompat.setTooltipText(menu, getString(R.string.game_download_version_actions));
        }

        public void bind(GameRelease rawRelease, boolean first) {
            divider.setVisibility(first ? View.GONE : View.VISIBLE);
            // The task is looked up live, so progress is current on each rebind. A task from
            // another account generation is dropped.
            GameDownloads.Task task = downloads.task(rawRelease.versionCode);
            if (task != null && task.accountGeneration != accountGeneration) task = null;
            GameDownloads.Downloaded downloadedFile = downloadedFiles.get(rawRelease.versionCode);
            // A display copy is built with the name taken from the downloaded file's metadata
            // first, then the task, then the raw release.
            GameRelease release = new GameRelease(
                    rawRelease.versionCode,
                    downloadedFile != null && !TextUtils.isEmpty(downloadedFile.versionName)
                            ? downloadedFile.versionName
                            : task != null && !TextUtils.isEmpty(task.versionName)
                            ? task.versionName : rawRelease.versionName,
                    rawRelease.size, rawRelease.seenAt);
            // The constructor takes no channel, so it is copied over separately for isBeta and the
            // type tag.
            release.channel = rawRelease.channel;
            name.setText(release.displayName());
            // Releases without a version name show no release or beta tag.
            type.setVisibility(TextUtils.isEmpty(release.versionName) ? View.GONE : View.VISIBLE);
            type.setText(release.isBeta() ? R.string.game_download_type_beta : R.string.game_download_type_release);
            // Beta tags get a fixed color; release tags use the soft accent.
            styleTag(type, release.isBeta() ? 0xFFF97316 : 0);
            boolean active = task != null && task.isActive();
            boolean failed = task != null && task.state == GameDownloads.State.FAILED;
            // The installed check compares the version name against the installed version codes
            // collected by refreshInstalled.
            boolean installed = !TextUtils.isEmpty(release.versionName)
                    && installedVersionNames.contains(release.versionName);
            // The latest tag appears only on the Play tab, on the row matching the newest listed
            // code, and only while it is neither downloaded nor installed.
            latest.setVisibility(sourceMode == SOURCE_PLAY
                    && rawRelease.versionCode == latestVersionCode
                    && downloadedFile == null && !installed ? View.VISIBLE : View.GONE);
            // Hidden during an active task. When shown, "installed" takes precedence over
            // "downloaded" and keeps the accent style.
            state.setVisibility(!active && (installed || downloadedFile != null) ? View.VISIBLE : View.GONE);
            state.setText(installed ? R.string.game_download_state_installed : R.string.game_download_state_downloaded);
            styleTag(state, installed ? 0 : 0xFF3B82F6);
            // The file size on disk is used when known; otherwise the listed size. A size of 0 or
            // less is left off the meta line.
            long size = downloadedFile != null && downloadedFile.size > 0 ? downloadedFile.size : rawRelease.size;
            String version = getString(R.string.game_download_version_code_short, rawRelease.versionCode);
            if (size > 0) version += " \u00b7 " + android.text.format.Formatter.formatShortFileSize(
                    GameDownloadActivity.this, size);
            meta.setText(version);
            meta.setContentDescription(getString(R.string.game_download_version_code, rawRelease.versionCode));
            progressRow.setVisibility(active ? View.VISIBLE : View.GONE);
            error.setVisibility(failed ? View.VISIBLE : View.GONE);
            // The menu is hidden during a task, and also when there is neither a file nor a
            // failure, since it would have no entries.
            menu.setVisibility(active || (downloadedFile == null && !failed) ? View.GONE : View.VISIBLE);
            action.setEnabled(true);
            // The action button cancels an active task, installs a downloaded file, or starts a
            // download.
            if (active) {
                bindProgress(task);
                action.setText(R.string.cancel);
                applySecondary(action);
                action.setOnClickListener(view -> downloads.cancel(rawRelease.versionCode));
            } else if (downloadedFile != null) {
                action.setText(R.string.install);
                UiKit.applyPrimary(action);
                action.setOnClickListener(view -> install(release));
            } else {
                // A signed-out user still sees a download action labelled sign-in; startDownload's
                // requireSignIn then opens the login screen.
                action.setText(!signedIn ? R.string.game_download_sign_in_short
                        : failed ? R.string.game_download_retry : R.string.game_download_download);
                UiKit.applyPrimary(action);
                action.setOnClickListener(view -> startDownload(rawRelease.versionCode, release.versionName));
            }
            if (failed) {
                // A throwaway PlayException is built only to reuse describe. A missing error kind
                // maps to UNKNOWN, which gives the generic text.
                error.setText(describe(new PlayException(task.errorKind != null
                        ? task.errorKind : PlayException.Kind.UNKNOWN, "")));
            }
            // The failure flag is copied for the click lambda.
            boolean showErrorAction = failed;
            menu.setOnClickListener(anchor -> {
                // The popup is built fresh on each click, so its entries match the state this row
                // was last bound with.
                LauncherPopup menu = new LauncherPopup(anchor);
                if (downloadedFile != null) {
                    if (signedIn) {
                        // Redownload requires a session; delete works signed out.
                        menu.action(1, getString(R.string.game_download_redownload),
                                R.drawable.ic_ui_download);
                    }
                    menu.action(2, getString(R.string.delete), R.drawable.ic_ui_delete);
                }
                if (showErrorAction) {
                    menu.action(3, getString(R.string.game_download_dismiss_error), R.drawable.ic_close);
                }
                menu.onSelect(selectedId -> {
                    if (selectedId == 1) {
                        startDownload(rawRelease.versionCode, release.versionName);
                    } else if (selectedId == 2) confirmDelete(release);
                    else if (selectedId == 3) {
                        downloads.dismiss(rawRelease.versionCode);
                        // After an error is dismissed, the lists are reloaded so the row drops its
                        // error and menu.
                        loadLocal();
                    }
                });
                menu.show();
            });
        }

        private void bindProgress(GameDownloads.Task task) {
            // Queued, resolving and verifying have no byte progress, so the bar spins with a state
            // label.
            if (task.state == GameDownloads.State.QUEUED
                    || task.state == GameDownloads.State.RESOLVING
                    || task.state == GameDownloads.State.VERIFYING) {
                progressBar.setIndeterminate(true);
                progressText.setText(task.state == GameDownloads.State.QUEUED
                        ? R.string.game_download_queued
                        : task.state == GameDownloads.State.RESOLVING
                        ? R.string.game_download_resolving : R.string.game_download_verifying);
                return;
            }
            progressBar.setIndeterminate(false);
            // Otherwise the bar shows percent(), and the text shows percent, bytes done, total
            // bytes and speed.
            progressBar.setProgress(task.percent());
            progressText.setText(getString(
                    R.string.game_download_progress,
                    task.percent(),
                    android.text.format.Formatter.formatShortFileSize(GameDownloadActivity.this, task.bytesDone),
                    android.text.format.Formatter.formatShortFileSize(GameDownloadActivity.this, task.bytesTotal),
                    android.text.format.Formatter.formatShortFileSize(GameDownloadActivity.this, task.bytesPerSecond)));
        }
    }

    private void applySecondary(MaterialButton button) {
        ColorStateList textTint = ColorStateList.valueOf(getColor(R.color.text_primary));
        button.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.ui_default)));
        button.setTextColor(textTint);
        button.setIconTint(textTint);
        // Glass personalization is applied after the colors are set.
        personalization.applyGlassToView(button);
    }

    private void styleTag(TextView view, int color) {
        // Zero means "use the soft accent style"; any other value is a color for both text and
        // background.
        if (color == 0) {
            UiKit.tintSoftAccent(view, 6f);
            return;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(UiKit.dp(this, 6f));
        // The background is the tag color at a lower alpha, stronger in dark theme (38) than in
        // light (25).
        drawable.setColor(UiKit.alpha(color, UiKit.isDark(this) ? 38 : 25));
        view.setBackground(drawable);
        view.setTextColor(color);
    }
}
