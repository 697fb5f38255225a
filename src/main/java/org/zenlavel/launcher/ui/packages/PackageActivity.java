package org.zenlavel.launcher.ui.packages;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.Catalog;
import org.zenlavel.launcher.core.packages.CatalogModels;
import org.zenlavel.launcher.core.packages.LegacyVariants;
import org.zenlavel.launcher.core.packages.LeviLamina;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.packages.Readme;
import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.ui.activities.BaseActivity;
import org.zenlavel.launcher.ui.animation.DynamicAnim;
import org.zenlavel.launcher.util.ThemePalette;

public class PackageActivity extends BaseActivity {

    public static final String EXTRA_PACKAGE_ID   = "package_id";
    /** Optional pre-selected installed game version. */
    public static final String EXTRA_VERSION      = "version";
    /** When true the page opens on its Versions tab. */
    public static final String EXTRA_SHOW_VERSIONS = "show_versions";
    public static final String RESULT_AUTHOR = "author";
    /** Variant key named by a deep link. */
    public static final String EXTRA_LINK_VARIANT = "link_variant";
    /** Version named by a deep link; a toast reports it when the selected variant does not publish it. */
    public static final String EXTRA_LINK_VERSION = "link_version";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package);

        String raw = getIntent().getStringExtra(EXTRA_PACKAGE_ID);
        identifier = raw == null ? "" : raw.trim();
        preferredInstance = getIntent().getParcelableExtra(EXTRA_VERSION);
        accent = PkgUi.accent(this);

        content = findViewById(R.id.pkg_pkg_content);
        loading = findViewById(R.id.pkg_pkg_loading);
        errorView = findViewById(R.id.pkg_pkg_error);
        errorText = findViewById(R.id.pkg_pkg_error_text);
        tabDetails = findViewById(R.id.pkg_pkg_tab_details);
        tabVersions = findViewById(R.id.pkg_pkg_tab_versions);
        detailsPane = findViewById(R.id.pkg_pkg_details);
        versionsPane = findViewById(R.id.pkg_pkg_versions);
        readme = findViewById(R.id.pkg_pkg_readme);
        readmeEmpty = findViewById(R.id.pkg_pkg_readme_empty);
        readmeLoading = findViewById(R.id.pkg_pkg_readme_loading);
        variantRow = findViewById(R.id.pkg_pkg_variant_row);
        variantSpinner = findViewById(R.id.pkg_pkg_variant_spinner);
        gameChips = findViewById(R.id.pkg_pkg_game_chips);
        gameScroll = findViewById(R.id.pkg_pkg_game_scroll);
        noInstances = findViewById(R.id.pkg_pkg_no_instances);
        versionList = findViewById(R.id.pkg_pkg_version_list);
        versionsEmpty = findViewById(R.id.pkg_pkg_versions_empty);

        versionAdapter = new VersionAdapter(this::onInstall, PackageService.rid());
        versionList.setLayoutManager(new LinearLayoutManager(this));
        versionList.setItemAnimator(null);
        versionList.setAdapter(versionAdapter);

        tabDetails.setOnClickListener(v -> selectTab(false));
        tabVersions.setOnClickListener(v -> selectTab(true));
        findViewById(R.id.pkg_pkg_btn_retry).setOnClickListener(v -> loadPackage(true));
        findViewById(R.id.pkg_pkg_btn_back).setOnClickListener(v -> finish());
        MaterialButton install = findViewById(R.id.pkg_pkg_btn_install);
        install.setBackgroundTintList(ColorStateList.valueOf(accent));
        int onAccent = ThemePalette.onAccent(accent);
        install.setTextColor(onAccent);
        install.setIconTint(ColorStateList.valueOf(onAccent));
        install.setOnClickListener(v -> selectTab(true));
        findViewById(R.id.pkg_pkg_btn_project).setOnClickListener(v -> openProjectPage());
        findViewById(R.id.pkg_pkg_btn_share).setOnClickListener(v -> share());
        DynamicAnim.applyPressScale(install);
        selectTab(getIntent().getBooleanExtra(EXTRA_SHOW_VERSIONS, false));

        if (identifier.isEmpty()) {
            showError(getString(R.string.pkg_package_empty), false);
            return;
        }
        loadPackage(false);
        loadDb();
    }

    /** Invalidate pending loads, cancel background work and destroy the README WebView. */
    @Override
    public void onDestroy() {
        loadRequest += 1;
        ctx.cancel();
        main.removeCallbacksAndMessages(null);
        if (readme != null) {
            ViewGroup parent = (ViewGroup) readme.getParent();
            if (parent != null) parent.removeView(readme);
            readme.destroy();
            readme = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (readme != null) readme.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (readme != null) readme.onResume();
        // Instances may have changed while the page was in the background.
        updateInstallAvailability();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Cancel ctx = new Cancel();
    /** Sequences package loads so that a stale completion is ignored. */
    private int loadRequest;

    private String identifier = "";
    private GameVersion preferredInstance;
    private int accent;

    // --- header -----------------------------------------------------------------------------------

    private View content, errorView;
    private ProgressBar loading;
    private TextView errorText, tabDetails, tabVersions, noInstances;

    // --- details tab ------------------------------------------------------------------------------

    private View detailsPane;
    private ReadmeView readme;
    private TextView readmeEmpty;
    private ProgressBar readmeLoading;

    // --- versions tab -----------------------------------------------------------------------------

    private View versionsPane, variantRow, gameScroll;
    private Spinner variantSpinner;
    private RadioGroup gameChips;
    private RecyclerView versionList;
    private TextView versionsEmpty;
    private VersionAdapter versionAdapter;

    // --- data ---------------------------------------------------------------------------------------

    private CatalogModels.Pkg pkg;
    /** LeviLamina version database; null until loaded or when unavailable. */
    private LeviLamina.Db db;
    private boolean mappingReady;
    private List<CatalogModels.Variant> variants = new ArrayList<>();
    private CatalogModels.Variant activeVariant;
    private String selectedGame = VersionGrouping.ALL;
    /** Set while rebinding the spinner, so its selection callback does not loop back into a re-render. */
    private boolean bindingVariants;
    private GameVersion chosenInstance;

    // --- page load ----------------------------------------------------------------------------------

    private void loadPackage(boolean refreshOnMiss) {
        final int request = ++loadRequest;
        content.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        // Captured here so the background task never reads page state.
        final String id = identifier;
        PackageService.EXECUTOR.execute(() -> {
            CatalogModels.Pkg found = null;
            PackageService.Failure error = null;
            try {
                if (refreshOnMiss) {
                    // Refresh the catalogue first. A failed refresh keeps the old index in force unless
                    // the page was cancelled.
                    try {
                        Catalog.get().load(ctx, true);
                    } catch (PackageService.Failure failure) {
                        if (ctx.isCancelled()) throw failure;
                        PackageService.warn("package page: catalogue refresh failed: "
                                + PackageService.message(failure));
                    }
                }
                found = Catalog.get().findPackage(ctx, id);
            } catch (PackageService.Failure failure) {
                error = failure;
            } catch (RuntimeException failure) {
                error = new PackageService.Failure("ERR_PKG_INDEX_UNAVAILABLE",
                        String.valueOf(failure), failure);
            }
            final CatalogModels.Pkg resolved = found;
            final PackageService.Failure failed = error;
            main.post(() -> onPackageLoaded(request, resolved, id, failed));
        });
    }

    private void onPackageLoaded(int request, CatalogModels.Pkg resolved, String requestedId,
                                 PackageService.Failure error) {
        if (request != loadRequest || isDestroyed()) return;
        loading.setVisibility(View.GONE);
        if (resolved == null) {
            PackageService.warn("package page: " + requestedId + ": "
                    + (error == null ? "" : PackageService.message(error)));
            String detail = error == null ? "" : PkgUi.ErrorText.describe(
                    this, PackageService.code(error), PackageService.message(error));
            showError(getString(R.string.pkg_package_load_failed)
                    + (detail.isEmpty() ? "" : "\n" + detail), true);
            return;
        }
        showPackage(resolved);
    }

    private void loadReadme(CatalogModels.Pkg target) {
        readmeLoading.setVisibility(View.VISIBLE);
        readmeEmpty.setVisibility(View.GONE);
        readme.setVisibility(View.INVISIBLE);
        final Locale locale = getResources().getConfiguration().getLocales().get(0);
        PackageService.EXECUTOR.execute(() -> {
            String markdown;
            try {
                markdown = Readme.forPackage(ctx, target.identifier, target.projectUrl, locale);
            } catch (PackageService.Failure | RuntimeException failure) {
                PackageService.warn("package page: README of " + target.identifier + " unavailable: "
                        + failure.getMessage());
                markdown = "";
            }
            // Without a README the package's own description is rendered instead.
            if (markdown == null || markdown.trim().isEmpty()) markdown = target.fullDescription;
            final String document = markdown == null || markdown.trim().isEmpty()
                    ? ""
                    : Readme.Markdown.toHtml(markdown, Readme.Markdown.repoRef(target.projectUrl));
            main.post(() -> onReadmeLoaded(target, document));
        });
    }

    private void onReadmeLoaded(CatalogModels.Pkg target, String html) {
        if (isDestroyed() || readme == null || pkg != target) return;
        readmeLoading.setVisibility(View.GONE);
        if (html.isEmpty()) {
            readmeEmpty.setVisibility(View.VISIBLE);
            readme.setVisibility(View.INVISIBLE);
            return;
        }
        readme.setVisibility(View.VISIBLE);
        readme.showHtml(html);
    }

    private void loadDb() {
        PackageService.EXECUTOR.execute(() -> {
            LeviLamina.Db fetched = null;
            try {
                fetched = LeviLamina.DbClient.get().load(ctx, false).db;
            } catch (PackageService.Failure | RuntimeException failure) {
                PackageService.warn("package page: LeviLamina database unavailable: " + failure.getMessage());
            }
            final LeviLamina.Db loaded = fetched;
            main.post(() -> {
                if (isDestroyed()) return;
                db    = loaded;
                mappingReady = true;
                renderVersions();
            });
        });
    }

    // --- rendering ----------------------------------------------------------------------------------

    private void showError(String message, boolean retryable) {
        loading.setVisibility(View.GONE);
        content.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorText.setText(message);
        findViewById(R.id.pkg_pkg_btn_retry).setVisibility(retryable ? View.VISIBLE : View.GONE);
    }

    private void showPackage(CatalogModels.Pkg resolved) {
        pkg = resolved;
        content.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

        TextView title = findViewById(R.id.pkg_pkg_title);
        TextView byline = findViewById(R.id.pkg_pkg_byline);
        TextView stats = findViewById(R.id.pkg_pkg_meta_line);
        TextView badge = findViewById(R.id.pkg_pkg_availability);
        TextView identity = findViewById(R.id.pkg_pkg_identifier);
        TextView description = findViewById(R.id.pkg_pkg_description_text);
        ImageView avatar = findViewById(R.id.pkg_pkg_avatar);
        ChipGroup globalTags = findViewById(R.id.pkg_pkg_tag_group);

        title.setText(pkg.name);
        boolean knownAuthor = !pkg.author.trim().isEmpty();
        byline.setText(getString(R.string.pkg_by_author,
                knownAuthor ? pkg.author : getString(R.string.pkg_unknown)));
        byline.setTextColor(knownAuthor ? accent : getColor(R.color.text_secondary));
        byline.setClickable(knownAuthor);
        byline.setOnClickListener(knownAuthor ? v -> openOwnerPage(resolved) : null);
        byline.setContentDescription(knownAuthor
                ? getString(R.string.pkg_open_owner, pkg.author) : null);
        // Only offered when a calling activity waits for the chosen author.
        TextView moreByOwner = findViewById(R.id.pkg_pkg_more_by_owner);
        boolean reverseAllowed = knownAuthor && getCallingActivity() != null;
        moreByOwner.setVisibility(reverseAllowed ? View.VISIBLE : View.GONE);
        if (reverseAllowed) {
            moreByOwner.setText(getString(R.string.pkg_more_by_owner, pkg.author));
            moreByOwner.setTextColor(accent);
            moreByOwner.setOnClickListener(v -> pickAuthor(resolved));
        }

        PkgUi.bindStats(stats, pkg, true);
        PkgUi.bindBadge(badge, pkg.availability(PackageService.rid()));
        identity.setText(getString(R.string.pkg_identifier, pkg.identifier));
        TextView licence = findViewById(R.id.pkg_pkg_license);
        String licenceName = PkgUi.license(this, pkg);
        licence.setText(getString(R.string.pkg_license_label, licenceName));
        licence.setVisibility(licenceName.isEmpty() ? View.GONE : View.VISIBLE);
        // Long-press copies the identifier.
        identity.setOnLongClickListener(v -> copyIdentifier(resolved));

        description.setText(pkg.fullDescription.isEmpty()
                ? getString(R.string.pkg_no_description) : pkg.fullDescription);

        PkgUi.bindTags(this, globalTags, pkg.tags, 0);

        if (!pkg.avatarUrl.isEmpty()) {
            Glide.with(this)
                    .load(pkg.avatarUrl)
                    .circleCrop()
                    .placeholder(R.drawable.ic_minecraft_cube)
                    .error(R.drawable.ic_minecraft_cube)
                    .into(avatar);
        }
        View openProject = findViewById(R.id.pkg_pkg_btn_project);
        // Hidden unless the project link can be opened externally.
        openProject.setVisibility(Readme.Markdown.isOpenableExternal(pkg.projectUrl)
                ? View.VISIBLE : View.GONE);

        // --- versions ---------------------------------------------------------------------------
        variants = pkg.variants;
        activeVariant = initialVariant(pkg);
        selectedGame = VersionGrouping.ALL;
        String routeVersion = PackageService.trim(getIntent().getStringExtra(EXTRA_LINK_VERSION));
        if (!routeVersion.isEmpty() && (activeVariant == null || !activeVariant.versions.contains(routeVersion))) {
            // The linked version is not published by the selected variant.
            Toast.makeText(this, getString(R.string.pkg_link_version_missing, routeVersion),
                    Toast.LENGTH_LONG).show();
        }

        bindVariantSpinner();
        renderVersions();

        loadReadme(pkg);
    }

    /** Show/hide the edition picker. A package with one build keeps the page lean. */
    private void bindVariantSpinner() {
        if (variants.size() <= 1) {
            variantRow.setVisibility(View.GONE);
            return;
        }
        variantRow.setVisibility(View.VISIBLE);
        List<String> labels = new ArrayList<>();
        for (CatalogModels.Variant variant : variants) labels.add(variantLabel(this, variant)
                + "  \u00b7  " + variant.packageIdentifier);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, labels);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        bindingVariants = true;
        variantSpinner.setAdapter(adapter);
        // Selected by identity; an unlisted variant falls back to the first entry.
        int selection = Math.max(0, variants.indexOf(activeVariant));
        variantSpinner.setSelection(selection, false);
        bindingVariants = false;
        variantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int added, long id) {
                if (bindingVariants || added < 0 || added >= variants.size()) return;
                CatalogModels.Variant chosen = variants.get(added);
                if (chosen == activeVariant) return;
                activeVariant = chosen;
                selectedGame = VersionGrouping.ALL;
                renderVersions();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Rebuild the version list for the active build. The rows are grouped by the Minecraft release they
     * support, and the game-version bar narrows the groups to one release.
     */
    private void renderVersions() {
        if (pkg == null) return;
        boolean databaseReady = db != null && !db.isEmpty();
        List<VersionGrouping.FileState> states = VersionGrouping.fileStates(activeVariant, databaseReady ? db : null);
        List<String> games = VersionGrouping.games(states);
        selectedGame = VersionGrouping.activeGame(games, selectedGame);
        bindGameChips(games);
        List<VersionGrouping.Group> groups = VersionGrouping.groups(states, selectedGame);
        versionAdapter.setGroups(pkg.name, groups, mappingReady, databaseReady);

        boolean empty = states.isEmpty();
        versionsEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        versionList.setVisibility(empty ? View.GONE : View.VISIBLE);
        gameScroll.setVisibility(empty ? View.GONE : View.VISIBLE);
        updateInstallAvailability();
    }

    /** Rebuild the game-version filter bar; "All" is always the first option. */
    private void bindGameChips(List<String> games) {
        gameChips.setOnCheckedChangeListener(null);
        gameChips.removeAllViews();

        List<String> options = new ArrayList<>();
        options.add(VersionGrouping.ALL);
        options.addAll(games);

        int surface = getColor(R.color.on_surface);
        int muted = getColor(R.color.surface_variant);
        ColorStateList text = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{},
        }, new int[]{ThemePalette.onAccent(accent), surface});

        float density = getResources().getDisplayMetrics().density;
        for (String game : options) {
            RadioButton chip = new RadioButton(this);
            chip.setId(View.generateViewId());
            chip.setTag(game);
            chip.setText(VersionGrouping.ALL.equals(game) ? getString(R.string.pkg_game_all_versions) : game);
            chip.setTextColor(text);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            // A button-less radio styled as a chip.
            chip.setButtonDrawable(android.R.color.transparent);
            chip.setGravity(Gravity.CENTER);
            chip.setMinHeight(Math.round(28 * density));
            chip.setMinimumWidth(0);
            int horizontal = Math.round(10 * density);
            int vertical = Math.round(4 * density);
            chip.setPadding(horizontal, vertical, horizontal, vertical);

            GradientDrawable selectedBackground = new GradientDrawable();
            selectedBackground.setCornerRadius(12 * density);
            selectedBackground.setColor(accent);
            GradientDrawable normalBackground = new GradientDrawable();
            normalBackground.setCornerRadius(12 * density);
            normalBackground.setColor(muted);
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_checked}, selectedBackground);
            background.addState(new int[]{}, normalBackground);
            chip.setBackground(background);

            RadioGroup.LayoutParams layout = new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Math.round(28 * density));
            layout.setMarginEnd(Math.round(6 * density));
            gameChips.addView(chip, layout);
            if (game.equals(selectedGame)) chip.setChecked(true);
        }

        gameChips.setOnCheckedChangeListener((group, checkedId) -> {
            View checked = group.findViewById(checkedId);
            if (checked == null || checked.getTag() == null) return;
            String game = (String) checked.getTag();
            if (game.equals(selectedGame)) return;
            selectedGame = game;
            boolean databaseReady = db != null && !db.isEmpty();
            List<VersionGrouping.FileState> states =
                    VersionGrouping.fileStates(activeVariant, databaseReady ? db : null);
            versionAdapter.setGroups(pkg.name,
                    VersionGrouping.groups(states, selectedGame), mappingReady, databaseReady);
        });
    }

    // --- tabs ---------------------------------------------------------------------------------------

    /** Segmented selector between the Details and Versions panes. */
    private void selectTab(boolean versions) {
        styleTab(tabDetails, !versions);
        styleTab(tabVersions, versions);
        detailsPane.setVisibility(versions ? View.GONE : View.VISIBLE);
        versionsPane.setVisibility(versions ? View.VISIBLE : View.GONE);
    }

    private void styleTab(TextView tab, boolean selected) {
        tab.setBackgroundResource(selected ? R.drawable.bg_ui_segment_selected : android.R.color.transparent);
        tab.setElevation(selected ? getResources().getDisplayMetrics().density : 0f);
        tab.setTextColor(getColor(selected ? R.color.text_primary : R.color.text_secondary));
        tab.setTypeface(Typeface.create(tab.getTypeface(), selected ? Typeface.BOLD : Typeface.NORMAL));
    }

    /** Enable and disable the install buttons in place. */
    private void updateInstallAvailability() {
        if (versionAdapter == null || pkg == null) return;
        boolean none = PackagesActivity.Instances.all(this).isEmpty();
        noInstances.setVisibility(none ? View.VISIBLE : View.GONE);
        versionAdapter.setInstallDisabled(none);
    }

    // --- header actions ------------------------------------------------------------------------------

    private void share() {
        if (pkg == null) return;
        String url = PackagesActivity.Links.pageUrl(pkg.identifier);
        if (url.isEmpty()) return;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, pkg.name).putExtra(Intent.EXTRA_TEXT, url);
        try {
            startActivity(Intent.createChooser(send, getString(R.string.pkg_share_title)));
        } catch (ActivityNotFoundException ignored) {
            // A device without any share target still has copy.
            copyToClipboard(url);
        }
    }

    private void openOwnerPage(CatalogModels.Pkg target) {
        PkgUi.openUrl(this, target.ownerUrl());
    }

    /** Return the package's author to the calling activity. */
    private void pickAuthor(CatalogModels.Pkg target) {
        setResult(RESULT_OK, new Intent().putExtra(RESULT_AUTHOR, target.author.trim()));
        finish();
    }

    private void openProjectPage() {
        if (pkg != null) PkgUi.openProjectPage(this, pkg.projectUrl);
    }

    private boolean copyIdentifier(CatalogModels.Pkg target) {
        copyToClipboard(target.identifier);
        return true;
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText("package", text));
        Toast.makeText(this, R.string.pkg_identifier_copied, Toast.LENGTH_SHORT).show();
    }

    /** Opens the install dialog for a file of the active variant. */
    public void onInstall(CatalogModels.PackageFile file) {
        if (pkg == null || activeVariant == null) return;
        InstallDialog.show(this, pkg, activeVariant, file.version, chosenInstance, preferredInstance,
                this::setChosenInstance);
    }

    // --- static helpers ------------------------------------------------------------------------------

    /** Label of a variant; a variant with an empty key is the default one. */
    public static String variantLabel(Context context, CatalogModels.Variant variant) {
        String key = variant.key.trim();
        return key.isEmpty() ? context.getString(R.string.pkg_variant_default) : key;
    }

    private void setChosenInstance(GameVersion version) {
        chosenInstance = version;
    }

    /** Prefer the variant named by a deep link over the package's default variant. */
    private CatalogModels.Variant initialVariant(CatalogModels.Pkg loaded) {
        String linkedVariant = getIntent().getStringExtra(EXTRA_LINK_VARIANT);
        if (linkedVariant != null) {
            for (CatalogModels.Variant variant : variants) {
                if (LegacyVariants.same(variant.key, linkedVariant)) return variant;
            }
        }
        String opaque = PackagesActivity.Links.routeVariant(identifier);
        if (!opaque.isEmpty()) {
            for (CatalogModels.Variant variant : variants) {
                if (variant.key.trim().equalsIgnoreCase(opaque)) return variant;
            }
        }
        return loaded.defaultVariant();
    }

    public static Intent intent(Context context, String identifier, GameVersion preferredVersion) {
        Intent intent = new Intent(context, PackageActivity.class)
                .putExtra(EXTRA_PACKAGE_ID, identifier);
        if (preferredVersion != null) intent.putExtra(EXTRA_VERSION, preferredVersion);
        return intent;
    }

    // --- version grouping ----------------------------------------------------------------------------

    public static final class VersionGrouping {
        public static final String ALL = "all";

        private VersionGrouping() {}

        /** The requested game if it is still offered, otherwise "All". */
        public static String activeGame(List<String> games, String requested) {
            if (requested != null && games.contains(requested)) return requested;
            return ALL;
        }

        /** Resolve the game versions each file of the variant supports. */
        public static List<FileState> fileStates(CatalogModels.Variant variant, LeviLamina.Db db) {
            List<FileState> states = new ArrayList<>();
            if (variant == null) return states;
            for (CatalogModels.PackageFile file : variant.files) {
                boolean noLLRanges = file.llRanges.isEmpty();
                boolean hasLLRequirement = !noLLRanges;
                List<String> games;
                if (hasLLRequirement && db != null && !db.isEmpty()) {
                    games = CatalogModels.Versions.supportedGameVersionsOf(file, db);
                } else {
                    games = Collections.emptyList();
                }
                // Catalogue games are used when the database cannot answer for this file.
                if (games.isEmpty() && file.catalogGames != null && (noLLRanges || db == null || db.isEmpty())) {
                    games = file.catalogGames;
                }
                states.add(new FileState(file, games, hasLLRequirement));
            }
            return states;
        }

        /** Every supported game version, newest first. */
        public static List<String> games(List<FileState> states) {
            Set<String> unique = new LinkedHashSet<>();
            for (FileState state : states) unique.addAll(state.supportedGameVersions);
            List<String> games = new ArrayList<>(unique);
            games.sort((left, right) -> CatalogModels.Versions.compareVersions(right, left));
            return games;
        }

        /** Group files by game version and range set, filtered to one game unless "All" is selected. */
        public static List<Group> groups(List<FileState> states, String game) {
            if (game == null) game = ALL;
            Map<String, Group> byKey = new LinkedHashMap<>();
            for (FileState state : states) {
                List<String> llRanges = new ArrayList<>(new TreeSet<>(state.file.llRanges));
                List<String> gameRanges = new ArrayList<>(new TreeSet<>(state.file.gameRanges));
                List<String> supported = state.supportedGameVersions.isEmpty()
                        ? Collections.singletonList("") : state.supportedGameVersions;
                for (String supportedGame : supported) {
                    if (!ALL.equals(game) && !supportedGame.equals(game)
                            && (state.hasLLRequirement || !CatalogModels.Versions.runsOn(state.file, game))) {
                        continue;
                    }
                    String key = new StringBuilder().append(supportedGame).append("\0")
                            .append(String.join("\u0001", llRanges)).append("\u0002")
                            .append(String.join("\u0001", gameRanges)).toString();
                    Group group = byKey.get(key);
                    if (group == null) {
                        group = new Group(key, supportedGame, llRanges, gameRanges, state.hasLLRequirement);
                        byKey.put(key, group);
                    }
                    group.files.add(state);
                }
            }
            List<Group> groups = new ArrayList<>(byKey.values());
            groups.sort(VersionGrouping::compareGroups);
            return groups;
        }

        /** Newest game first, groups without a game last, then newest file first. */
        private static int compareGroups(Group left, Group right) {
            if (!left.game.equals(right.game)) {
                if (left.game.isEmpty()) return 1;
                if (right.game.isEmpty()) return -1;
                return CatalogModels.Versions.compareVersions(right.game, left.game);
            }
            return CatalogModels.Versions.compareVersions(right.files.get(0).file.version,
                    left.files.get(0).file.version);
        }

        public static NoGameLabel noGameLabel(Group group, boolean mappingReady, boolean mappingAvailable) {
            if (!group.hasLLRequirement) return NoGameLabel.UNRESTRICTED;
            if (!mappingReady) return NoGameLabel.LOADING;
            if (mappingAvailable) return NoGameLabel.UNKNOWN;
            return NoGameLabel.UNAVAILABLE;
        }

        public static final class FileState {
            public final CatalogModels.PackageFile file;
            public final List<String> supportedGameVersions;
            public final boolean hasLLRequirement;

            public FileState(CatalogModels.PackageFile file, List<String> supportedGameVersions,
                             boolean hasLLRequirement) {
                this.file = file;
                this.supportedGameVersions = Collections.unmodifiableList(new ArrayList<>(supportedGameVersions));
                this.hasLLRequirement = hasLLRequirement;
            }
        }

        public static final class Group {
            public final String key;
            public final String game;
            public final List<String> llRanges;
            public final List<String> gameRanges;
            public final boolean hasLLRequirement;
            public final List<FileState> files;

            public Group(String key, String game, List<String> llRanges, List<String> gameRanges,
                         boolean hasLLRequirement) {
                this.key = key;
                this.game = game;
                this.llRanges = Collections.unmodifiableList(llRanges);
                this.gameRanges = Collections.unmodifiableList(gameRanges);
                this.hasLLRequirement = hasLLRequirement;
                this.files = new ArrayList<>();
            }
        }

        public enum NoGameLabel {
            UNRESTRICTED,
            LOADING,
            UNKNOWN,
            UNAVAILABLE
        }
    }

    // --- README view ---------------------------------------------------------------------------------

    /** Locked-down WebView that renders README HTML and opens external links outside the app. */
    public static class ReadmeView extends WebView {
        static final String BASE_URL = "https://readme.invalid/";

        public ReadmeView(Context context) {
            super(context);
            init();
        }

        public ReadmeView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ReadmeView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        /** Only in-page anchors load inside the view; other links open externally. */
        private boolean handle(Uri uri) {
            if (uri == null) return true;
            String url = uri.toString();
            if (url.startsWith(BASE_URL)) {
                return uri.getFragment() == null || !url.startsWith(BASE_URL + "#");
            }
            PkgUi.openUrl(getContext(), url);
            return true;
        }

        private static String hex(int color) {
            return String.format("#%06X", color & 0xFFFFFF);
        }

        @SuppressLint("SetJavaScriptEnabled")
        private void init() {
            setBackgroundColor(0);
            WebSettings settings = getSettings();
            settings.setJavaScriptEnabled(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setDomStorageEnabled(false);
            settings.setDatabaseEnabled(false);
            settings.setGeolocationEnabled(false);
            settings.setSupportMultipleWindows(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setLoadsImagesAutomatically(true);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setTextZoom(100);
            settings.setSupportZoom(false);
            setHorizontalScrollBarEnabled(false);
            setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return handle(request.getUrl());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handle(Uri.parse(url));
                }
            });
        }

        public void showHtml(String html) {
            Context context = getContext();
            loadDataWithBaseURL(BASE_URL,
                    Readme.Markdown.document(html, new Readme.Markdown.Theme(
                            hex(context.getColor(R.color.on_surface)),
                            hex(context.getColor(R.color.text_secondary)),
                            hex(PkgUi.accent(context)),
                            hex(context.getColor(R.color.surface_variant)),
                            hex(context.getColor(R.color.divider)))),
                    "text/html", "utf-8", null);
        }
    }

    // --- version list --------------------------------------------------------------------------------

    /** Collapsible groups of version rows; the first group starts expanded. */
    public static class VersionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_GROUP = 0;
        private static final int TYPE_ROW = 1;

        private boolean installDisabled;
        private boolean mappingAvailable;
        private boolean mappingReady;
        private String packageName = "";
        private List<VersionGrouping.Group> groups = new ArrayList<>();
        private final Set<String> expanded = new HashSet<>();
        private final Set<String> depsOpen = new HashSet<>();
        private final List<Object> items = new ArrayList<>();
        private final Listener listener;
        private final String rid;

        public VersionAdapter(Listener listener, String rid) {
            this.listener = listener;
            this.rid = rid;
        }

        private String groupTitle(Context context, VersionGrouping.Group group) {
            if (!group.game.isEmpty()) {
                return context.getString(R.string.pkg_group_minecraft, group.game);
            }
            if (!group.hasLLRequirement && !group.gameRanges.isEmpty()) {
                return context.getString(R.string.pkg_group_minecraft, String.join(", ", group.gameRanges));
            }
            switch (VersionGrouping.noGameLabel(group, mappingReady, mappingAvailable)) {
                case UNRESTRICTED:
                    return context.getString(R.string.pkg_game_versions_unrestricted);
                case LOADING:
                    return context.getString(R.string.pkg_game_versions_loading);
                case UNKNOWN:
                    return context.getString(R.string.pkg_game_versions_unknown);
                default:
                    return context.getString(R.string.pkg_game_versions_unavailable);
            }
        }

        private static String rangesText(Context context, List<String> gameRanges, List<String> llRanges) {
            List<String> parts = new ArrayList<>();
            if (!gameRanges.isEmpty()) {
                parts.add(context.getString(R.string.pkg_group_minecraft, String.join(", ", gameRanges)));
            }
            if (!llRanges.isEmpty()) {
                parts.add(context.getString(R.string.pkg_ll_ranges, String.join(", ", llRanges)));
            }
            return String.join(" \u00b7 ", parts);
        }

        private void rebuild() {
            items.clear();
            for (VersionGrouping.Group group : groups) {
                items.add(group);
                if (expanded.contains(group.key)) {
                    for (VersionGrouping.FileState state : group.files) items.add(new Row(group, state));
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position) instanceof VersionGrouping.Group ? TYPE_GROUP : TYPE_ROW;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object item = items.get(position);
            if (holder instanceof GroupHolder) {
                ((GroupHolder) holder).bind((VersionGrouping.Group) item);
                return;
            }
            ((RowHolder) holder).bind((Row) item);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_GROUP) {
                return new GroupHolder(inflater.inflate(R.layout.item_pkg_version_group, parent, false));
            }
            return new RowHolder(inflater.inflate(R.layout.item_pkg_version_row, parent, false));
        }

        public void setGroups(String packageName, List<VersionGrouping.Group> groups, boolean mappingReady,
                              boolean mappingAvailable) {
            this.packageName = packageName == null ? "" : packageName;
            this.groups = new ArrayList<>(groups);
            this.mappingReady = mappingReady;
            this.mappingAvailable = mappingAvailable;
            expanded.clear();
            depsOpen.clear();
            if (!this.groups.isEmpty()) expanded.add(this.groups.get(0).key);
            rebuild();
        }

        public void setInstallDisabled(boolean installDisabled) {
            if (this.installDisabled == installDisabled) return;
            this.installDisabled = installDisabled;
            notifyDataSetChanged();
        }

        public interface Listener {
            void onInstall(CatalogModels.PackageFile file);
        }

        public static final class Row {
            final VersionGrouping.Group group;
            final VersionGrouping.FileState state;

            public Row(VersionGrouping.Group group, VersionGrouping.FileState state) {
                this.group = group;
                this.state = state;
            }

            public String key() {
                return group.key + "\u0002" + state.file.version;
            }
        }

        public final class GroupHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView ranges;
            final TextView count;
            final ImageView chevron;

            public GroupHolder(View view) {
                super(view);
                title = view.findViewById(R.id.pkg_group_title);
                ranges = view.findViewById(R.id.pkg_group_ranges);
                count = view.findViewById(R.id.pkg_group_count);
                chevron = view.findViewById(R.id.pkg_group_chevron);
            }

            public void bind(VersionGrouping.Group group) {
                Context context = itemView.getContext();
                title.setText(groupTitle(context, group));
                String text = rangesText(context,
                        group.game.isEmpty() && !group.hasLLRequirement
                                ? Collections.<String>emptyList() : group.gameRanges,
                        group.llRanges);
                if (text.isEmpty()) {
                    ranges.setVisibility(View.GONE);
                } else {
                    ranges.setVisibility(View.VISIBLE);
                    ranges.setText(text);
                }
                count.setText(context.getResources().getQuantityString(R.plurals.pkg_n_versions,
                        group.files.size(), group.files.size()));
                boolean open = expanded.contains(group.key);
                chevron.setRotation(open ? 180f : 0f);
                itemView.setOnClickListener(v -> {
                    if (!expanded.remove(group.key)) expanded.add(group.key);
                    rebuild();
                });
            }
        }

        public final class RowHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView badge;
            final TextView ranges;
            final TextView depsToggle;
            final TextView deps;
            final MaterialButton install;

            public RowHolder(View view) {
                super(view);
                title = view.findViewById(R.id.pkg_row_title);
                badge = view.findViewById(R.id.pkg_row_badge);
                ranges = view.findViewById(R.id.pkg_row_ranges);
                depsToggle = view.findViewById(R.id.pkg_row_deps_toggle);
                deps = view.findViewById(R.id.pkg_row_deps);
                install = view.findViewById(R.id.pkg_row_install);
            }

            public void bind(Row row) {
                Context context = itemView.getContext();
                CatalogModels.PackageFile file = row.state.file;
                String fileTitle = context.getString(R.string.pkg_file_title, packageName, file.version);
                title.setText(file.modpack ? context.getString(R.string.pkg_file_title_modpack, fileTitle) : fileTitle);
                PkgUi.bindBadge(badge, file.availability(rid));
                String text = rangesText(context, file.gameRanges, file.llRanges);
                ranges.setText(text.isEmpty() ? context.getString(R.string.pkg_game_versions_unrestricted) : text);

                Map<String, String> dependencies = file.otherDependencies;
                if (dependencies.isEmpty()) {
                    depsToggle.setVisibility(View.GONE);
                    deps.setVisibility(View.GONE);
                } else {
                    String key = row.key();
                    boolean open = depsOpen.contains(key);
                    depsToggle.setVisibility(View.VISIBLE);
                    depsToggle.setText((open ? "\u25be " : "\u25b8 ")
                            + context.getResources().getQuantityString(R.plurals.pkg_n_dependencies,
                            dependencies.size(), dependencies.size()));
                    StringBuilder list = new StringBuilder();
                    for (Map.Entry<String, String> entry : dependencies.entrySet()) {
                        if (list.length() > 0) list.append('\n');
                        list.append(LegacyVariants.displayIdentity(entry.getKey()));
                        list.append(": ");
                        list.append(entry.getValue());
                    }
                    deps.setText(list.toString());
                    deps.setVisibility(open ? View.VISIBLE : View.GONE);
                    depsToggle.setOnClickListener(v -> {
                        if (!depsOpen.remove(key)) depsOpen.add(key);
                        int position = getBindingAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) notifyItemChanged(position);
                    });
                }

                // Modpacks stay installable without instances; files needing LeviLamina wait for the database.
                boolean disabled = installDisabled && !file.modpack
                        || row.state.hasLLRequirement && !mappingAvailable;
                install.setEnabled(!disabled);
                install.setAlpha(disabled ? 0.5f : 1f);
                install.setContentDescription(context.getString(R.string.pkg_install) + " "
                        + packageName + " " + file.version);
                install.setOnClickListener(v -> listener.onInstall(file));
            }
        }
    }
}
