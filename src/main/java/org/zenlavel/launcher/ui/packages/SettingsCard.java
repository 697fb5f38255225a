/*
 * Drives the package settings card. The constructor binds widgets and listeners, and each onResume
 * starts background reads of the cache size, the GitHub proxy and the catalogue time on
 * PackageService.EXECUTOR. Their results come back through one main-thread Handler. Every apply
 * step checks the destroyed flag, and the cache-size and proxy reads also carry a request number,
 * so only the newest read of a live card reaches the views. Cache cleaning runs as a TaskSession
 * whose result handlers hold the card only weakly, while the proxy spinner and text field keep
 * each other in step through presetIndex. onDestroy cancels the shared token and drops queued
 * posts.
 */
package org.zenlavel.launcher.ui.packages;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.Catalog;
import org.zenlavel.launcher.core.packages.LeviLamina;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.settings.FeatureSettings;
import org.zenlavel.launcher.ui.dialogs.SimpleTextWatcher;
import org.zenlavel.launcher.ui.widget.UiKit;
import org.zenlavel.launcher.util.PersonalizationManager;

/**
 * The package settings card: cache size + clean, the mirror switch, the
 * GitHub proxy (preset + custom + save), the script toggle, and the
 * catalogue age + refresh.
 *
 * <p>Released by {@link #onDestroy}. Background results are applied only
 * while the card is not destroyed; the lazy measures carry request counters
 * so a stale result is dropped.
 */
public final class SettingsCard {

    /**
     * Marker put in a task's methods list; attachCacheClean finds a running clean by it, so a
     * clean started by an earlier card is adopted when this one resumes.
     */
    private static final String CACHE_CLEAN = "CacheClean";

    private void onCacheCleanClick(View view) {
        cleanCache();
    }

    /**
     * Runs on the task's worker: it records the cache size, cleans with the task's cancel token
     * and listener, and on success writes the freed byte count into freed[0] for the result
     * handler. An empty error string means success; any other string is returned as the failure
     * and freed stays 0.
     */
    private static String runCacheClean(long[] freed, TaskSession.Tools tools) {
        long reclaimable = PackageService.get().config().cacheSize();
        String err = PackageService.get().cacheClean(tools.cancel(), tools.listener());
        if (err.isEmpty()) {
            // Size before the clean compared with the size after it.
            freed[0] = Model.freed(reclaimable,
                    PackageService.get().config().cacheSize());
        }
        return err;
    }

    /**
     * Persists the mirror mode and re-reads the proxy without forcing, so text the user is still
     * editing is kept while the source label switches between the default-on and default-off
     * wording.
     */
    private void onMirrorToggled(CompoundButton button, boolean enabled) {
        PackageService.setMirrorMode(
                enabled ? PackageService.MirrorMode.ON : PackageService.MirrorMode.OFF);
        loadProxy(false);  // the proxy source follows the mirror — re-read it
    }

    private void onProxySaveClick(View view) {
        saveProxy();
    }

    private void onProxyResetClick(View view) {
        resetProxy();
    }

    private void onProxyTextChanged(Editable editable) {
        int idx = Model.presetIndex(editable.toString());
        proxySpinner.setSelection(idx >= 0 ? idx : Model.PROXY_PRESETS.length);
        if (!settingProxy) {
            proxyEdited = true;
            proxyError.setVisibility(View.GONE);
        }
    }

    /**
     * Returning true consumes the keyboard's Done action after saving; other actions fall through
     * to default handling.
     */
    private boolean onProxyEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveProxy();
            return true;
        }
        return false;
    }

    private void onRefreshClick(View view) {
        refreshCatalog();
    }

    // ====================================================================
    // Pure core: presets matching, source wording, freed-size math, save
    // errors.
    // ====================================================================

    public static final class Model {

        private Model() {}

        /** The selectable proxy presets. Custom input is a further, un-listed option. */
        public static final String[] PROXY_PRESETS = {
                "https://gh.bibk.top/https://github.com",
                "https://gh-proxy.org/https://github.com",
                "https://v4.gh-proxy.org/https://github.com",
                "https://v6.gh-proxy.org/https://github.com",
                "https://cdn.gh-proxy.org/https://github.com",
                "https://axisnow.gh-proxy.org/https://github.com",
                "https://ghproxy.vip/https://github.com",
        };

        /** Where the effective proxy value came from. */
        public enum ProxySource {
            /** An explicit proxy is configured. */
            SET,
            /** No configured value; the mirror is ON. */
            DEFAULT_MIRROR_ON,
            /** No configured value; the mirror is OFF. */
            DEFAULT_MIRROR_OFF
        }

        /** The non-negative freed size: before minus after, floored at 0. */
        public static long freed(long before, long after) {
            // Example: 500 bytes before and 120 after gives 380; if the cache grew meanwhile, say
            // to 600, the result is floored at 0 instead of going negative.
            return Math.max(0L, before - after);
        }

        /** The index of {@code value} among the presets, or {@code -1} (custom). */
        public static int presetIndex(String value) {
            return Arrays.asList(PROXY_PRESETS).indexOf(value.trim().replaceAll("/+$", ""));
        }

        /** The short preset label: strip the scheme and the {@code github.com} tail. */
        public static String presetLabel(String preset) {
            return preset.replaceFirst("^https?://", "").replaceFirst("/https://github\\.com$", "");
        }

        /**
         * An explicit value wins whatever the mirror state; the mirror flag only picks between the
         * two default wordings.
         */
        public static ProxySource proxySource(boolean explicitSet, boolean mirrorOn) {
            if (explicitSet) return ProxySource.SET;
            return mirrorOn ? ProxySource.DEFAULT_MIRROR_ON : ProxySource.DEFAULT_MIRROR_OFF;
        }

        /** The error code to show for a failed proxy save, or {@code null} if unknown. */
        public static String saveErrorCode(String code) {
            // Only these two codes get a specific message; every other code, null included, maps
            // to null and the caller shows generic failure text.
            if ("ERR_PKG_INVALID_GITHUB_PROXY".equals(code) || "ERR_WRITE_FILE".equals(code)) {
                return code;
            }
            return null;
        }

    }

    // ====================================================================
    // Runtime.
    // ====================================================================

    private final Activity activity;
    /**
     * Every background result is posted here, and onDestroy clears its queue, dropping any apply
     * step not yet run.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Shared token handed to catalogue refreshes; only onDestroy cancels it.
     */
    private final Cancel ctx = new Cancel();
    /**
     * Set once by onDestroy and never cleared; apply steps and result handlers check it before
     * touching views.
     */
    private boolean destroyed;

    private final TextView cacheSize;
    private final Button cacheClean;
    private final TaskProgressView cacheProgress;
    private final SwitchMaterial mirrorSwitch;
    private final Spinner proxySpinner;
    private final EditText proxyInput;
    private final Button proxySave;
    private final Button proxyReset;
    private final TextView proxySource;
    private final TextView proxyError;
    private final SwitchMaterial scriptsSwitch;
    private final TextView catalogAge;
    private final Button catalogRefresh;

    /**
     * The clean task this card shows, or null; set when a clean starts or is adopted, cleared when
     * it ends, and read by renderButtons.
     */
    private TaskSession cacheSession;
    /**
     * Bumped by each loadCacheSize; a measured size is applied only if its number still equals
     * this, so a slower older measure cannot overwrite a newer one.
     */
    private int sizeRequest;
    /**
     * Same scheme for proxy reads: a mirror toggle then a save issue requests 2 and 3, and a late
     * reply for 2 is dropped.
     */
    private int proxyRequest;
    /**
     * True from refreshCatalog until its result is applied; it disables the button and blocks a
     * second refresh.
     */
    private boolean catalogRefreshing;
    /**
     * True only while showProxy writes the field, so the text watcher does not take that write for
     * a user edit.
     */
    private boolean settingProxy;
    /**
     * Marks unsaved user input; a non-forced reload leaves the field alone while set, and a
     * successful save, reset or forced reload clears it.
     */
    private boolean proxyEdited;

    /**
     * Only binds views and listeners; nothing is read here, so sizes, proxy and catalogue time
     * appear after the first onResume.
     */
    public SettingsCard(Activity activity, View root) {
        this.activity = activity;
        cacheSize = root.findViewById(R.id.pkg_settings_cache_size);
        cacheClean = root.findViewById(R.id.pkg_settings_cache_clean);
        cacheProgress = root.findViewById(R.id.pkg_settings_cache_progress);
        mirrorSwitch = root.findViewById(R.id.pkg_settings_mirror_switch);
        proxySpinner = root.findViewById(R.id.pkg_settings_proxy_preset);
        proxyInput = root.findViewById(R.id.pkg_settings_proxy_input);
        proxySave = root.findViewById(R.id.pkg_settings_proxy_save);
        proxyReset = root.findViewById(R.id.pkg_settings_proxy_reset);
        proxySource = root.findViewById(R.id.pkg_settings_proxy_source);
        proxyError = root.findViewById(R.id.pkg_settings_proxy_error);
        scriptsSwitch = root.findViewById(R.id.pkg_settings_scripts_switch);
        catalogAge = root.findViewById(R.id.pkg_settings_catalog_age);
        catalogRefresh = root.findViewById(R.id.pkg_settings_catalog_refresh);
        applyAccent();
        setupCache();
        setupMirror();
        setupProxy();
        setupScripts();
        catalogRefresh.setOnClickListener(this::onRefreshClick);
    }

    /**
     * Adopts an already running cache-clean task: the card shows the live
     * task and disables cleanup while it runs.
     */
    private void attachCacheClean() {
        // Nothing to do while a live session is bound; a finished one is replaced by any running
        // clean found below.
        if (cacheSession != null && cacheSession.isRunning()) return;
        // Takes the first running task carrying the marker; the callback goes through a weak
        // reference so the task does not keep this card or its activity alive.
        for (TaskSession s : TaskSession.running()) {
            if (s.isRunning() && s.options().methods.contains(CACHE_CLEAN)) {
                cacheSession = s;
                cacheProgress.bind(s);
                WeakReference<SettingsCard> target = new WeakReference<>(this);
                s.addCallback((session, result) -> onCacheSessionResult(target, session, result));
                return;
            }
        }
    }

    private boolean cacheCleanRunning() {
        return cacheSession != null && cacheSession.isRunning();
    }

    /** Starts an inline cache-clean task unless one is already running. */
    private void cleanCache() {
        // One clean at a time; the button is also disabled while cacheSession runs.
        if (cacheCleanRunning()) return;
        TaskSession.Options options =
                TaskSession.Options.builder("").title(R.string.pkg_task_title_generic)
                        .methods(CACHE_CLEAN).feedbackMode(TaskSession.FeedbackMode.INLINE)
                        .errorConsole(false).build();
        // Written by runCacheClean on the worker and read by onCleanCacheResult, so both lambdas
        // share this one-slot array.
        long[] freed = {0L};
        WeakReference<SettingsCard> target = new WeakReference<>(this);
        // Only the application context and a weak card reference ride the
        // result handler.
        Context app = activity.getApplicationContext();
        cacheSession = TaskDialog.start(activity,
                options, tools -> runCacheClean(freed, tools),
                (session, outcome) -> onCleanCacheResult(target, app, freed, session, outcome));
        // Binding before renderButtons lets it see the running session and show the cleaning
        // label.
        cacheProgress.bind(cacheSession);
        renderButtons();
    }

    /**
     * Toasts the reclaimed size or the mapped failure on the live activity
     * or the application context, then ends the session on a live card.
     */
    private static void onCleanCacheResult(WeakReference<SettingsCard> target, Context app,
                                           long[] freed, TaskSession task, TaskSession.Result result) {
        // A destroyed card counts as gone: the toast then uses the application context and no
        // views are touched.
        SettingsCard card = target.get();
        if (card != null && card.destroyed) card = null;
        Context ctx = card != null ? card.activity : app;
        if (result.isSuccess()) {
            toast(ctx, ctx.getString(R.string.pkg_settings_cache_cleaned,
                    Formatter.formatShortFileSize(ctx, freed[0])));
        } else {
            toast(ctx, ctx.getString(R.string.pkg_operation_failed,
                    PkgUi.ErrorText.describe(ctx, result)));
        }
        // Clears cacheSession, re-enables the button and re-measures the cache.
        if (card != null) card.onCacheCleanEnded();
    }

    // ---- cache size --------------------------------------------------

    private void setupCache() {
        cacheProgress.setShowCancel(true);
        cacheClean.setOnClickListener(this::onCacheCleanClick);
    }

    private void loadCacheSize() {
        // Numbered on the UI thread before the work is queued, so numbers follow the order
        // requests were made.
        int request = ++sizeRequest;
        // Applied only if the card still lives and no newer request fired.
        PackageService.EXECUTOR.execute(() -> measureCacheSize(request));
    }

    /** BG: measures the cache, then applies on the UI thread. */
    private void measureCacheSize(int request) {
        long size;
        try {
            // A measure failure is only logged and leaves the previous size text in place.
            size = PackageService.get().config().cacheSize();
        } catch (RuntimeException e) {
            PackageService.warn("package settings: cannot measure the cache", e);
            return;
        }
        main.post(() -> applyCacheSize(request, size));
    }

    private void applyCacheSize(int request, long size) {
        // Dropped if the card is destroyed or a newer loadCacheSize has run since.
        if (destroyed || request != sizeRequest) return;
        cacheSize.setText(activity.getString(R.string.pkg_settings_cache_size,
                Formatter.formatShortFileSize(activity, size)));
    }

    private static void onCacheSessionResult(WeakReference<SettingsCard> target, TaskSession task,
                                             TaskSession.Result result) {
        SettingsCard card = target.get();
        // For an adopted clean no toast is shown here, only the button and size refresh.
        if (card == null || card.destroyed) return;
        card.onCacheCleanEnded();
    }

    private void onCacheCleanEnded() {
        cacheSession = null;
        renderButtons();
        loadCacheSize();
    }

    // ---- mirror ------------------------------------------------------

    private void setupMirror() {
        // The initial state is set before the listener is attached, so it does not fire
        // onMirrorToggled and rewrite the setting.
        mirrorSwitch.setChecked(PackageService.mirrorEnabled());
        mirrorSwitch.setOnCheckedChangeListener(this::onMirrorToggled);
    }

    // ---- proxy -------------------------------------------------------

    private void setupProxy() {
        // One slot more than the presets: index PROXY_PRESETS.length is the custom entry that
        // onProxyTextChanged selects for unmatched text.
        String[] items = new String[Model.PROXY_PRESETS.length + 1];
        for (int i = 0; i < Model.PROXY_PRESETS.length; i++) {
            items[i] = Model.presetLabel(Model.PROXY_PRESETS[i]);
        }
        items[Model.PROXY_PRESETS.length] = activity.getString(R.string.pkg_settings_proxy_preset_custom);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item, items);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        proxySpinner.setAdapter(adapter);
        proxySpinner.setPopupBackgroundResource(R.drawable.bg_popup_menu_rounded);
        // Starts on custom; the first proxy read moves it to a preset through the text watcher
        // when the value matches.
        proxySpinner.setSelection(Model.PROXY_PRESETS.length, false);
        proxySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only act on an actual change, and never duplicate the
                // typing flow's job.
                int matched = Model.presetIndex(proxyInput.getText() == null ? "" : proxyInput.getText().toString());
                // Also absorbs the echo of onProxyTextChanged's own setSelection: the text already
                // matches the position, so nothing is rewritten or saved.
                if (position == matched) return;
                // Choosing custom while the text is already unmatched changes nothing, so the
                // typed value is kept.
                if (position == Model.PROXY_PRESETS.length && matched < 0) return;
                if (position < Model.PROXY_PRESETS.length) {
                    // The write marks the field as edited through the watcher, and a successful
                    // save clears that again.
                    proxyInput.setText(Model.PROXY_PRESETS[position]);
                    saveProxy();
                } else {
                    // Custom: nothing to save until an address is typed.
                    proxyInput.setText("");
                    proxyInput.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        proxyInput.addTextChangedListener(SimpleTextWatcher.after(this::onProxyTextChanged));
        proxyInput.setOnEditorActionListener(this::onProxyEditorAction);
        proxySave.setOnClickListener(this::onProxySaveClick);
        proxyReset.setOnClickListener(this::onProxyResetClick);
    }

    private void loadProxy(boolean force) {
        // Same numbering as loadCacheSize; force decides whether typed text may be overwritten.
        int request = ++proxyRequest;
        PackageService.EXECUTOR.execute(() -> fetchProxyState(request, force));
    }

    /** BG: reads the effective proxy state; the UI applies on the main thread. */
    private void fetchProxyState(int request, boolean reset) {
        ProxyState state;
        try {
            // A read failure is logged and nothing is posted, so field and label stay as they
            // were.
            state = readProxy();
        } catch (RuntimeException e) {
            PackageService.warn("package settings: cannot read the GitHub proxy", e);
            return;
        }
        main.post(() -> applyProxyState(request, state, reset));
    }

    /** The read-side display snapshot: the proxy URL and its source. */
    public static final class ProxyState {
        String display = "";
        Model.ProxySource source = Model.ProxySource.DEFAULT_MIRROR_OFF;
    }

    /** BG-safe: the configured proxy (or the default one) and where it came from. */
    private static ProxyState readProxy() {
        ProxyState state = new ProxyState();
        String configured = PackageService.get().configuredGithubProxy();
        // With nothing configured the field shows a fallback equal to PROXY_PRESETS[1], so the
        // spinner selects that preset while the label names a default source.
        state.display = configured != null ? configured
                : "https://gh-proxy.org/https://github.com";
        state.source = Model.proxySource(configured != null, PackageService.mirrorEnabled());
        return state;
    }

    private void applyProxyState(int request, ProxyState state, boolean reset) {
        if (destroyed || request != proxyRequest) return;
        showProxy(state, reset);
    }

    private void showProxy(ProxyState state, boolean reset) {
        // A forced reload always writes; a plain one only when there is no unsaved edit. The
        // source label is updated either way.
        if (reset || !proxyEdited) {
            // setText calls the watcher synchronously, so the flag only needs to span this one
            // call.
            settingProxy = true;
            proxyInput.setText(state.display);
            settingProxy = false;
            proxyEdited = false;
        }
        proxySource.setText(sourceText(state.source));
    }

    private String sourceText(Model.ProxySource source) {
        // Anything other than SET and DEFAULT_MIRROR_ON gets the mirror-off wording.
        switch (source) {
            case SET:
                return activity.getString(R.string.pkg_settings_proxy_source_set);
            case DEFAULT_MIRROR_ON:
                return activity.getString(R.string.pkg_settings_proxy_source_default_on);
            default:
                return activity.getString(R.string.pkg_settings_proxy_source_default_off);
        }
    }

    private void saveProxy() {
        // The raw text goes to setGithubProxy on the calling thread; an empty returned string
        // means it was stored.
        String value = proxyInput.getText() == null ? "" : proxyInput.getText().toString();
        proxyError.setVisibility(View.GONE);  // re-save clears a prior error
        String err = PackageService.get().setGithubProxy(value);
        if (err.isEmpty()) {
            proxyEdited = false;
            // The forced reload replaces the field with the stored value and refreshes the source
            // label.
            loadProxy(true);
            toast(activity, activity.getString(R.string.pkg_settings_proxy_saved));
        } else {
            showProxyError(err);
        }
    }

    /** Clears the configured proxy; a failure is shown as a write error. */
    private void resetProxy() {
        proxyError.setVisibility(View.GONE);
        // An empty string clears the configured value, after which readProxy falls back to the
        // default address; any failure is shown as a write error whatever code came back.
        String err = PackageService.get().setGithubProxy("");
        if (err.isEmpty()) {
            proxyEdited = false;
            loadProxy(true);
            toast(activity, activity.getString(R.string.pkg_settings_proxy_reset_done));
        } else {
            showProxyError("ERR_WRITE_FILE");
        }
    }

    private void showProxyError(String code) {
        String known = Model.saveErrorCode(code);
        // Known codes get a described message, anything else the generic save-failed text.
        proxyError.setText(known != null ? PkgUi.ErrorText.describe(activity, known)
                : activity.getString(R.string.pkg_settings_proxy_save_failed));
        proxyError.setVisibility(View.VISIBLE);
    }

    // ---- script toggle -------------------------------------------------

    private void setupScripts() {
        // The toggle writes through to the settings on every change, with no background step.
        FeatureSettings settings = FeatureSettings.getInstance();
        scriptsSwitch.setChecked(settings.isPkgRunScripts());
        scriptsSwitch.setOnCheckedChangeListener((button, enabled) ->
                settings.setPkgRunScripts(enabled));
    }

    // ---- catalogue age + refresh ----------------------------------------

    private void loadCatalogAge() {
        // No request number here; each reply applies while the card lives. A read failure becomes
        // 0, which shows the never-fetched text.
        PackageService.EXECUTOR.execute(() -> {
            long fetchedAt;
            try {
                fetchedAt = Catalog.get().lastFetchedAtMs();
            } catch (RuntimeException e) {
                PackageService.warn("package settings: cannot read the catalogue age", e);
                fetchedAt = 0L;
            }
            long value = fetchedAt;
            main.post(() -> applyCatalogAge(value));
        });
    }

    private void applyCatalogAge(long fetchedAt) {
        if (destroyed) return;
        showCatalogAge(fetchedAt);
    }

    private void showCatalogAge(long fetchedAt) {
        // Zero or negative means no fetch is recorded.
        if (fetchedAt <= 0L) {
            catalogAge.setText(R.string.pkg_settings_catalog_never);
            return;
        }
        // Medium date and short time in the device's default locale.
        String when = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(new Date(fetchedAt));
        catalogAge.setText(activity.getString(R.string.pkg_settings_catalog_age, when));
    }

    private void refreshCatalog() {
        if (catalogRefreshing) return;
        catalogRefreshing = true;
        renderButtons();
        Cancel c = ctx;
        PackageService.EXECUTOR.execute(() -> runCatalogRefresh(c));
    }

    /** BG: reloads the catalogue, then the LeviLamina database; a cancel posts nothing. */
    private void runCatalogRefresh(Cancel cancel) {
        // count stays -1 and fetchedAt 0 unless the catalogue load gets that far; count is only
        // shown on success.
        int count = -1;
        long fetchedAt = 0L;
        String message;
        String code;
        try {
            // A stale result that carries an error counts as a failure, but its fetchedAt is kept
            // so the age label still updates.
            Catalog.Result result = Catalog.get().load(cancel, true);
            fetchedAt = result.fetchedAtMs;
            if (result.stale && result.error != null) {
                code = PackageService.code(result.error);
                message = PackageService.message(result.error);
            } else {
                count = result.index.size();
                code = "";
                message = "";
            }
        } catch (PackageService.Failure failure) {
            // A cancelled load posts nothing; the token is cancelled only by onDestroy, after
            // which no result would be applied anyway.
            if (failure.code.equals("ERR_PKG_TASK_CANCELLED")) return;
            code = PackageService.code(failure);
            message = PackageService.message(failure);
        } catch (RuntimeException e) {
            message = String.valueOf(e);
            code = "ERR_PKG_INDEX_UNAVAILABLE";
        }
        // The second load runs only if the catalogue step succeeded, so the first error is the one
        // reported.
        if (code.isEmpty()) {
            try {
                LeviLamina.DbClient.Result result = LeviLamina.DbClient.get().load(cancel, true);
                if (result.stale && result.error != null) {
                    code = PackageService.code(result.error);
                    message = PackageService.message(result.error);
                }
            } catch (PackageService.Failure failure) {
                if (failure.code.equals("ERR_PKG_TASK_CANCELLED")) return;
                code = PackageService.code(failure);
                message = PackageService.message(failure);
            } catch (RuntimeException e) {
                message = String.valueOf(e);
                code = "ERR_FETCH_LL_DB";
            }
        }
        if (!code.isEmpty()) {
            PackageService.warn("package settings: catalogue refresh failed: " + message);
        }
        // Copied into final locals so the posted lambda can capture them.
        long at = fetchedAt;
        String errorCode = code;
        int entries = count;
        String errorMessage = message;
        main.post(() -> applyCatalogRefresh(at, errorCode, entries, errorMessage));
    }

    private void applyCatalogRefresh(long fetchedAt, String code, int count, String message) {
        if (destroyed) return;
        catalogRefreshing = false;
        renderButtons();
        // Keeps the previous age text when no fetch time came back, e.g. after a thrown failure.
        if (fetchedAt > 0L) showCatalogAge(fetchedAt);
        if (code.isEmpty()) {
            toast(activity, activity.getString(R.string.pkg_settings_catalog_refreshed, count));
            return;
        }
        toast(activity, activity.getString(R.string.pkg_operation_failed,
                PkgUi.ErrorText.describe(activity, code, message)));
    }

    private void renderButtons() {
        // Both buttons are derived from current state alone, so calling this after any change
        // brings them up to date.
        boolean cleaning = cacheCleanRunning();
        cacheClean.setText(cleaning
                ? R.string.pkg_settings_cache_cleaning
                : R.string.pkg_settings_cache_clean);
        setEnabled(cacheClean, !cleaning);
        catalogRefresh.setText(catalogRefreshing
                ? R.string.pkg_settings_catalog_refreshing
                : R.string.pkg_settings_catalog_refresh);
        setEnabled(catalogRefresh, !catalogRefreshing);
    }

    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Disabled buttons are also dimmed to 55% opacity.
        view.setAlpha(enabled ? 1f : 0.55f);
    }

    private static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // ---- lifecycle -----------------------------------------------------

    /** Re-styles the accented controls. */
    public void applyAccent() {
        // Run by the constructor before the setup steps, and public so it can be run again later.
        PkgUi.accent(activity);
        if (proxySave instanceof MaterialButton) {
            UiKit.applyPrimary((MaterialButton) proxySave);
        }
        PersonalizationManager manager = new PersonalizationManager(activity);
        manager.applyAccentToView(scriptsSwitch, activity);
        manager.applyAccentToView(mirrorSwitch, activity);
    }

    public void onDestroy() {
        // The flag is set first so any handler still running sees the card as gone; then the token
        // stops catalogue work, queued posts are removed and the progress view lets go of its
        // session. A running cache clean is not cancelled here; its result toast falls back to the
        // application context.
        destroyed = true;
        ctx.cancel();
        main.removeCallbacksAndMessages(null);
        cacheProgress.unbind();
    }

    public void onResume() {
        // Every resume re-reads all values, each numbered read superseding older ones;
        // attachCacheClean runs before renderButtons so an adopted clean shows as running.
        if (destroyed) return;
        attachCacheClean();
        loadCacheSize();
        loadProxy(false);
        loadCatalogAge();
        renderButtons();
    }

}
