package org.zenlavel.launcher.ui.packages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.Catalog;
import org.zenlavel.launcher.core.packages.CatalogFacets;
import org.zenlavel.launcher.core.packages.CatalogModels;
import org.zenlavel.launcher.core.packages.LeviLamina;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.packages.Readme;
import org.zenlavel.launcher.core.packages.engine.Cancel;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.ui.dialogs.CustomAlertDialog;
import org.zenlavel.launcher.ui.widget.CatalogSelect;
import org.zenlavel.launcher.ui.widget.UiKit;
import org.zenlavel.launcher.util.PersonalizationManager;
import org.zenlavel.launcher.util.ThemePalette;
import org.zenlavel.launcher.util.UIHelper;

/** Index browser: search, filters ({@link FiltersSheet}), results, paging. */
public class BrowseFragment extends Fragment implements PackagesActivity.TargetListener {

    /** Sort dropdown order = {@link Catalog.Search#SORTS}. */
    private static final List<String> SORT_KEYS = Catalog.Search.SORTS;

    /** Filter state for the browse list. */
    public static final class Filters {

        public static final int PAGE_SIZE = 20;
        public static final String ALL = "";

        private List<String> gameOptions = Collections.<String>emptyList();
        private List<String> llOptions = Collections.<String>emptyList();
        private LeviLamina.Db db;
        private String currentGame = "";
        private String installedLL = "";
        private boolean contextReady;
        private boolean gameInitialized;
        private boolean llInitialized;
        /** True once the user has picked a loader filter, including {@link #ALL}. */
        private boolean llPicked;
        /** {@link #ALL} = no game filter. */
        private String selectedGame = ALL;
        /** {@link #ALL} = no loader filter. */
        private String selectedLL = ALL;
        private String query = "";
        private String sort = "relevance";
        private List<String> category = new ArrayList<>();
        private Catalog.Search.Facet tags = Catalog.Search.Facet.EMPTY;
        private List<String> license = new ArrayList<>();
        private List<String> dep = new ArrayList<>();
        private List<String> author = new ArrayList<>();
        private String instanceGame = "";

        public List<String> category() {
            return Collections.unmodifiableList(category);
        }

        public Catalog.Search.Facet tags() {
            return tags;
        }

        public List<String> license() {
            return Collections.unmodifiableList(license);
        }

        public List<String> dep() {
            return Collections.unmodifiableList(dep);
        }

        public List<String> author() {
            return Collections.unmodifiableList(author);
        }

        public String selectedGame() {
            return selectedGame;
        }

        public String selectedLoader() {
            return selectedLL;
        }

        public String searchText() {
            return query;
        }

        public String sort() {
            return sort;
        }

        /** Count of active filters (shown on the filters button). */
        public int facetCount() {
            return category.size()
                    + tags.inc.size()
                    + tags.exc.size()
                    + license.size()
                    + dep.size()
                    + author.size();
        }

        public void showAuthor(String login) {
            clearFacets();
            query = "";
            author.add(login);
        }

        public void clearFacets() {
            category = new ArrayList<>();
            tags = Catalog.Search.Facet.EMPTY;
            license = new ArrayList<>();
            dep = new ArrayList<>();
            author = new ArrayList<>();
        }

        public void setQuery(String v) {
            query = v == null ? "" : v.trim();
        }

        public void setSort(String s) {
            sort = Catalog.Search.SORTS.contains(s) ? s : "relevance";
        }

        public void toggleCategory(String v) {
            if (Catalog.Search.CATEGORIES.contains(v)) {
                category = Catalog.Search.toggle(category, v);
            }
        }

        public void removeTag(String t) {
            ArrayList<String> i = new ArrayList<>(tags.inc);
            ArrayList<String> e = new ArrayList<>(tags.exc);
            i.remove(t);
            e.remove(t);
            tags = new Catalog.Search.Facet(i, e);
        }

        public void cycleTag(String t) {
            tags = Catalog.Search.cycleTag(tags, t);
        }

        public void toggleLicense(String id) {
            license = Catalog.Search.toggle(license, id);
        }

        public void toggleDep(String id) {
            dep = Catalog.Search.toggle(dep, id);
        }

        public void toggleAuthor(String login) {
            author = Catalog.Search.toggle(author, login);
        }

        /** Query snapshot handed to {@link Catalog.Search#run}. */
        public Catalog.Search.Query query() {
            Catalog.Search.Query q = new Catalog.Search.Query();
            q.text = query;
            q.sort = sort;
            q.categories = new ArrayList<>(category);
            if (!"".equals(selectedGame)) {
                q.gv = new ArrayList<>(Collections.singletonList(selectedGame));
            }
            q.tags = tags;
            q.licenses = new ArrayList<>(license);
            q.deps = new ArrayList<>(dep);
            q.authors = new ArrayList<>(author);
            q.db = db;
            q.loaderVersion = mappingAvailable() ? selectedLL : ALL;
            return q;
        }

        /** One page (1-based) of the matched packages. */
        public static List<CatalogModels.Pkg> page(List<CatalogModels.Pkg> matched, int one) {
            int start = (clampPage(one, matched.size()) - 1) * PAGE_SIZE;
            int end = Math.min(matched.size(), start + PAGE_SIZE);
            return start >= end
                    ? Collections.<CatalogModels.Pkg>emptyList()
                    : new ArrayList<>(matched.subList(start, end));
        }

        public static int pageCount(int n) {
            return Math.max(1, (n + PAGE_SIZE - 1) / PAGE_SIZE);
        }

        public static int clampPage(int one, int n) {
            return Math.max(1, Math.min(one, pageCount(n)));
        }

        /** Sets the LeviLamina database, the instance game version and the installed loader version. */
        public void setContext(LeviLamina.Db db, String instanceGameVersion, String origin) {
            this.db = db;
            instanceGame = CatalogModels.Versions.normalizeSemverInput(instanceGameVersion == null
                    ? "" : instanceGameVersion);
            installedLL = Catalog.Search.normalizeLoaderFilter(origin == null ? "" : origin);
            contextReady = true;
            updateGame();
            updateLoaderOptions();
        }

        public void selectGame(@Nullable String v) {
            selectedGame = v == null ? ALL : v;
            updateLoaderOptions();
        }

        public void selectLoader(@Nullable String v) {
            selectedLL = v == null ? ALL : v;
            llPicked = true;
        }

        public void setGameOptions(List<String> g) {
            gameOptions = Collections.unmodifiableList(new ArrayList<>(g == null
                    ? Collections.<String>emptyList() : g));
            updateGame();
            updateLoaderOptions();
        }

        public List<String> gameOptions() {
            return gameOptions;
        }

        public List<String> loaderOptions() {
            return llOptions;
        }

        public boolean contextReady() {
            return contextReady;
        }

        public boolean mappingAvailable() {
            return db != null && !db.isEmpty();
        }

        public LeviLamina.Db db() {
            return db;
        }

        public String currentGame() {
            return currentGame;
        }

        /** Exact match first, then the longest matching version prefix. */
        public static String matchGame(String inputVersion, List<String> options) {
            String version = inputVersion == null ? "" : inputVersion;
            if (version.isEmpty()) return "";
            for (String v : options) if (LeviLamina.Db.versionEqual(v, version)) return v;
            String best = "";
            for (String v : options) {
                if (LeviLamina.Db.hasVersionPrefix(version, v)
                        && v.split("\\.").length > best.split("\\.").length) {
                    best = v;
                }
            }
            return best;
        }

        private void updateGame() {
            String previous = currentGame;
            currentGame = matchGame(instanceGame, gameOptions);
            if (!contextReady || gameOptions.isEmpty()) {
                if (!gameOptions.isEmpty() && !gameOptions.contains(selectedGame)) {
                    selectedGame = ALL;
                }
                return;
            }

            String selected = selectedGame;
            boolean followsInstance = ALL.equals(selected);
            if (!gameInitialized) {
                gameInitialized = true;
                selectedGame = currentGame.isEmpty() ? ALL : currentGame;
            } else if (followsInstance && !currentGame.isEmpty() && !currentGame.equals(previous)) {
                // Nothing picked yet: adopt the newly matched instance game.
                selectedGame = currentGame;
            } else if (!selected.isEmpty() && selected.equals(previous) && currentGame.isEmpty()) {
                // The selection was the instance game, which no longer matches.
                selectedGame = ALL;
            } else if (!gameOptions.contains(selected)) {
                selectedGame = ALL;
            } else {
                selectedGame = selected;
            }
        }

        private void updateLoaderOptions() {
            if (!contextReady) return;
            List<String> loaders = new ArrayList<>();
            if (mappingAvailable()) {
                if (ALL.equals(selectedGame)) {
                    for (List<String> version : db.asMap().values()) {
                        loaders.addAll(version);
                    }
                } else {
                    String game = db.resolveGame(selectedGame);
                    if (game != null) loaders.addAll(db.versions(game));
                }
                loaders = sortLoaderDesc(loaders);
                // Keep the installed loader selectable even when the mapping doesn't list it.
                if (!installedLL.isEmpty()
                        && !loaders.contains(installedLL)
                        && ALL.equals(selectedGame)) {
                    loaders.add(0, installedLL);
                }
            }
            llOptions = Collections.unmodifiableList(loaders);

            String selected = selectedLL;
            if (!llInitialized) {
                llInitialized = true;
                selectedLL = !installedLL.isEmpty() && loaders.contains(installedLL)
                        ? installedLL : ALL;
            } else if (!llPicked && ALL.equals(selected) && !installedLL.isEmpty()
                    && loaders.contains(installedLL)) {
                // Nothing picked: fall back to the installed loader when it is offered.
                selectedLL = installedLL;
            } else if (loaders.contains(selected)) {
                selectedLL = selected;
            } else {
                selectedLL = ALL;
            }
        }

        private static List<String> sortLoaderDesc(List<String> values) {
            Set<String> out = new LinkedHashSet<>();
            for (String v : values) {
                String clean = Catalog.Search.normalizeLoaderFilter(v == null ? "" : v.trim());
                if (!clean.isEmpty()) out.add(clean);
            }
            ArrayList<String> result = new ArrayList<>(out);
            // Newest first by version precedence, not string order.
            result.sort((a, b) -> CatalogModels.Versions.compare(b, a));
            return result;
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public interface Listener {
            void onPackageClick(CatalogModels.Pkg p);

            void onInstall(CatalogModels.Pkg p);

            void onOpenAuthor(CatalogModels.Pkg p);

            void onOpenProject(CatalogModels.Pkg p);

            void onPage(int p);
        }

        private static final int MAX_TAGS = 5;
        static final int TYPE_ITEM = 0;
        static final int TYPE_FOOTER = 1;

        private final Listener listener;
        private final String rid;
        private List<CatalogModels.Pkg> items = new ArrayList<>();
        private int page = 1;
        private int pages = 1;

        public Adapter(Listener listener, String rid) {
            this.listener = listener;
            this.rid = rid;
        }

        public void setPage(List<CatalogModels.Pkg> items, int page, int pages) {
            this.items = new ArrayList<>(items);
            this.page = page;
            this.pages = pages;
            // Items and the footer change together, so the whole list is invalidated.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (items.isEmpty()) return 0;
            return pages > 1 ? items.size() + 1 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position == items.size() ? TYPE_FOOTER : TYPE_ITEM;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TYPE_FOOTER) {
                return new FooterHolder(inflater.inflate(R.layout.item_pkg_page_footer, parent, false));
            }
            return new ItemHolder(inflater.inflate(R.layout.item_pkg_package, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemHolder) {
                ((ItemHolder) holder).bind(items.get(position), position == items.size() - 1);
            } else if (holder instanceof FooterHolder) {
                ((FooterHolder) holder).bind();
            }
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            if (holder instanceof ItemHolder) {
                ImageView icon = ((ItemHolder) holder).icon;
                RequestManager manager = Glide.with(icon);
                manager.clear(icon);
            }
            super.onViewRecycled(holder);
        }

        public final class ItemHolder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView name;
            final TextView author;
            final ImageView open;
            final TextView description;
            final TextView badge;
            final TextView modpack;
            final TextView meta;
            final ViewGroup tags;
            final View install;
            final View divider;

            public ItemHolder(@NonNull View v) {
                super(v);
                icon = v.findViewById(R.id.pkg_pkg_icon);
                name = v.findViewById(R.id.pkg_pkg_name);
                author = v.findViewById(R.id.pkg_pkg_author);
                open = v.findViewById(R.id.pkg_pkg_open);
                description = v.findViewById(R.id.pkg_pkg_description);
                badge = v.findViewById(R.id.pkg_pkg_badge);
                modpack = v.findViewById(R.id.pkg_pkg_modpack);
                meta = v.findViewById(R.id.pkg_pkg_meta);
                tags = v.findViewById(R.id.pkg_pkg_tags);
                install = v.findViewById(R.id.pkg_pkg_install);
                divider = v.findViewById(R.id.pkg_pkg_divider);
                new PersonalizationManager(v.getContext()).applyAccentToView(v, v.getContext());
            }

            public void bind(CatalogModels.Pkg p, boolean last) {
                Context c = itemView.getContext();
                name.setText(p.name);
                boolean hasAuthor = !p.author.trim().isEmpty();
                author.setText("| "
                        + c.getString(R.string.pkg_by_author, hasAuthor ? p.author : c.getString(R.string.pkg_unknown)));
                author.setClickable(hasAuthor);
                author.setOnClickListener(hasAuthor ? v -> listener.onOpenAuthor(p) : null);
                author.setContentDescription(
                        hasAuthor ? c.getString(R.string.pkg_open_owner, p.author) : null);
                description.setText(
                        p.description.trim().isEmpty()
                                ? c.getString(R.string.pkg_no_description)
                                : p.description);
                PkgUi.bindBadge(badge, p.availability(rid));
                PkgUi.bindStats(meta, p, false);
                modpack.setVisibility(p.modpack ? View.VISIBLE : View.GONE);
                if (p.modpack) {
                    int a = PkgUi.accent(c);
                    modpack.setTextColor(a);
                    modpack.setBackgroundTintList(ColorStateList.valueOf(PkgUi.withAlpha(a, 38)));
                }
                PkgUi.bindTags(c, tags, p.tags, MAX_TAGS);
                if (!p.avatarUrl.isEmpty()) {
                    Glide.with(icon)
                            .load(p.avatarUrl)
                            .circleCrop()
                            .placeholder(R.drawable.ic_minecraft_cube)
                            .error(R.drawable.ic_minecraft_cube)
                            .into(icon);
                } else {
                    Glide.with(icon).clear(icon);
                    icon.setImageResource(R.drawable.ic_minecraft_cube);
                }
                boolean external = Readme.Markdown.isOpenableExternal(p.projectUrl);
                open.setVisibility(external ? View.VISIBLE : View.GONE);
                open.setOnClickListener(v -> listener.onOpenProject(p));
                View row = itemView.findViewById(R.id.pkg_pkg_row);
                row.setContentDescription(c.getString(R.string.pkg_view_details, p.name));
                row.setOnClickListener(v -> listener.onPackageClick(p));
                install.setOnClickListener(v -> listener.onInstall(p));
                divider.setVisibility(last ? View.GONE : View.VISIBLE);
            }
        }

        public final class FooterHolder extends RecyclerView.ViewHolder {
            static final int WINDOW = 5;

            final View prev;
            final View next;
            final TextView info;
            final ViewGroup numbers;

            public FooterHolder(@NonNull View v) {
                super(v);
                prev = v.findViewById(R.id.pkg_page_prev);
                next = v.findViewById(R.id.pkg_page_next);
                info = v.findViewById(R.id.pkg_page_info);
                numbers = v.findViewById(R.id.pkg_page_numbers);
            }

            public void bind() {
                Context c = itemView.getContext();
                info.setText(
                        c.getString(R.string.pagination_page_of, page, String.valueOf(pages)));
                itemView.setContentDescription(info.getText());
                boolean hasPrev = page > 1;
                boolean hasNext = page < pages;
                prev.setEnabled(hasPrev);
                prev.setAlpha(hasPrev ? 1f : 0.4f);
                next.setEnabled(hasNext);
                next.setAlpha(hasNext ? 1f : 0.4f);
                prev.setOnClickListener(v -> listener.onPage(page - 1));
                next.setOnClickListener(v -> listener.onPage(page + 1));

                numbers.removeAllViews();
                int start = Math.max(1, Math.min(page - 2, pages - WINDOW + 1));
                int end = Math.min(pages, start + WINDOW - 1);
                int size = Math.round(UiKit.dp(c, 36));
                int a = UiKit.accent(c);
                for (int i = start; i <= end; i++) {
                    TextView cell = new TextView(c);
                    cell.setText(String.valueOf(i));
                    cell.setGravity(Gravity.CENTER);
                    cell.setTypeface(ResourcesCompat.getFont(c, R.font.misans), Typeface.BOLD);
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    if (i == page) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setShape(GradientDrawable.OVAL);
                        gd.setColor(a);
                        cell.setBackground(gd);
                        // Text colour chosen for contrast against the current accent.
                        cell.setTextColor(ThemePalette.onAccent(a));
                    } else {
                        cell.setBackgroundResource(R.drawable.bg_ui_row);
                        cell.setTextColor(c.getColor(R.color.text_primary));
                        int target = i;
                        cell.setOnClickListener(v -> listener.onPage(target));
                    }
                    ViewGroup.MarginLayoutParams lp =
                            new LinearLayout.LayoutParams(size, size);
                    lp.setMarginStart(Math.round(UiKit.dp(c, 2)));
                    lp.setMarginEnd(Math.round(UiKit.dp(c, 2)));
                    numbers.addView(cell, lp);
                }
            }
        }
    }

    public static final class FiltersSheet {

        private final Context ctx;
        private final BrowseFragment host;
        private final Filters filters;
        private final BottomSheetDialog dialog;
        private final LinearLayout body;
        private final LinearLayout categoryBox;
        private final MaterialButton showResults;
        private final int accent;
        private final float density;

        private FiltersSheet(BrowseFragment host) {
            ctx = host.requireContext();
            this.host = host;
            filters = host.filters;
            accent = PkgUi.accent(ctx);
            density = ctx.getResources().getDisplayMetrics().density;
            dialog = new BottomSheetDialog(ctx) {
                @Override public void onWindowFocusChanged(boolean hasFocus) {
                    super.onWindowFocusChanged(hasFocus);
                    // Hide the system bars again whenever focus returns.
                    if (hasFocus) keepImmersive(getWindow());
                }

                @Override public void show() {
                    // Not focusable while showing, so the system bars can be hidden first.
                    Window window = getWindow();
                    if (window != null) window.addFlags(WindowManager.LayoutParams
                            .FLAG_NOT_FOCUSABLE);
                    try {
                        super.show();
                        keepImmersive(getWindow());
                    } finally {
                        if (window != null) window.clearFlags(WindowManager
                                .LayoutParams.FLAG_NOT_FOCUSABLE);
                    }
                }
            };

            LinearLayout root = new LinearLayout(ctx);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(ctx.getColor(R.color.surface));
            int pad = dp(16);
            root.setPadding(pad, dp(12), pad, pad);

            LinearLayout header = new LinearLayout(ctx);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = text(ctx.getString(R.string.pkg_filters), 16, R.color.on_surface);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            header.addView(title, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView clearAll =
                    text(ctx.getString(R.string.pkg_filters_clear_all), 13, R.color.on_surface);
            clearAll.setTextColor(accent);
            clearAll.setPadding(dp(8), dp(8), dp(8), dp(8));
            clearAll.setClickable(true);
            clearAll.setFocusable(true);
            clearAll.setOnClickListener(v -> {
                filters.clearFacets();
                changed();
            });
            header.addView(clearAll);
            root.addView(header);

            ScrollView scroll = new ScrollView(ctx);
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            LinearLayout content = new LinearLayout(ctx);
            content.setOrientation(LinearLayout.VERTICAL);
            categoryBox = new LinearLayout(ctx);
            categoryBox.setOrientation(LinearLayout.VERTICAL);
            content.addView(categoryBox);
            // The version and sort controls live in the sheet; the fragment binds them here.
            View filtersView =
                    LayoutInflater.from(ctx).inflate(R.layout.view_pkg_browse_filters, content, false);
            content.addView(filtersView);
            host.bindFilterControls(filtersView);
            body = new LinearLayout(ctx);
            body.setOrientation(LinearLayout.VERTICAL);
            content.addView(body);
            scroll.addView(content);
            root.addView(scroll, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

            showResults = new MaterialButton(ctx);
            showResults.setAllCaps(false);
            showResults.setBackgroundTintList(ColorStateList.valueOf(accent));
            showResults.setTextColor(ThemePalette.onAccent(accent));
            showResults.setOnClickListener(v -> dialog.dismiss());
            LinearLayout.LayoutParams close = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            close.topMargin = dp(8);
            root.addView(showResults, close);
            dialog.setContentView(root, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(ctx.getResources().getDisplayMetrics().heightPixels * 0.8f)));
        }

        private void changed() {
            host.onFiltersChanged();
        }

        private void rebuild() {
            Catalog.Search.Result o = host.result();
            categoryBox.removeAllViews();
            body.removeAllViews();
            int matchCount = o.matched.size();
            showResults.setText(ctx.getResources().getQuantityString(
                    R.plurals.pkg_filters_show_results, matchCount, matchCount));

            categoryBox.addView(sectionTitle(R.string.pkg_filters_category, 0));
            ChipGroup cat = group();
            for (String c : o.options.categories) {
                TextView ch = chip(ctx.getString("modpack".equals(c)
                                ? R.string.pkg_category_modpack : R.string.pkg_category_mod),
                        o.categoryCounts.getOrDefault(c, 0), containsIgnoreCase(
                                filters.category(), c)
                                ? INCLUDED : OFF, null);
                ch.setOnClickListener(v -> { filters.toggleCategory(c); changed(); });
                cat.addView(ch);
            }
            categoryBox.addView(cat, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            section(R.string.pkg_filters_tags);
            TextView hint = text(ctx.getString(R.string.pkg_filters_tags_hint), 11, R.color.text_secondary);
            body.addView(hint);
            ChipGroup feat = group();
            ChipGroup rest = group();
            Catalog.Search.Facet facet = filters.tags();
            for (String t : o.options.tags) {
                int state = facet.inc.contains(t) ? INCLUDED : (facet.exc.contains(t) ? EXCLUDED : OFF);
                int n = o.tagCounts.getOrDefault(t, 0);
                if (n == 0 && state == OFF) continue;
                boolean f = CatalogFacets.featured(t) != null;
                Drawable ic = f ? PkgUi.tagIcon(ctx, t) : null;
                TextView ch = chip(f ? PkgUi.withRaw(ctx, PkgUi.tagLabel(ctx, t), t) : PkgUi.tagLabel(ctx, t), n, state, ic);
                ch.setOnClickListener(v -> { filters.cycleTag(t); changed(); });
                // Featured tags get their own group ahead of the others.
                (f ? feat : rest).addView(ch);
            }
            addGroup(feat);
            if (feat.getChildCount() > 0 && rest.getChildCount() > 0) {
                body.addView(text(ctx.getString(R.string.pkg_filters_other_tags), 12,
                        R.color.text_secondary));
            }
            addGroup(rest);

            section(R.string.pkg_filters_license);
            for (Catalog.Search.LicenseOption f : o.options.licenses) {
                ChipGroup lg = group();
                String familyName = PkgUi.familyName(ctx, f.family);
                TextView ch = chip(familyName, o.licenseCounts.getOrDefault(f.family, 0),
                        containsIgnoreCase(filters.license(), f.family) ? INCLUDED : OFF, null);
                ch.setTypeface(Typeface.DEFAULT_BOLD);
                ch.setOnClickListener(v -> { filters.toggleLicense(f.family); changed(); });
                lg.addView(ch);
                for (String id : f.ids) {
                    TextView cid = chip(id, o.licenseCounts.getOrDefault(id, 0),
                            containsIgnoreCase(filters.license(), id) ? INCLUDED : OFF, null);
                    cid.setContentDescription(ctx.getString(R.string.pkg_filters_license_ids,
                            familyName) + ": " + id);
                    cid.setOnClickListener(v -> { filters.toggleLicense(id); changed(); });
                    lg.addView(cid);
                }
                addGroup(lg);
            }
            if (o.options.licenses.isEmpty()) body.addView(text(ctx.getString(R.string.pkg_filters_none),
                    12, R.color.text_secondary));

            section(R.string.pkg_filters_dependencies);
            ChipGroup deps = group();
            for (String d : o.options.deps) {
                int state = containsIgnoreCase(filters.dep(), d) ? INCLUDED : OFF;
                int n = o.depCounts.getOrDefault(d, 0);
                if (n == 0 && state == OFF) continue;
                TextView ch = chip(depName(host.packages, d), n, state, null);
                ch.setContentDescription(ctx.getString(R.string.pkg_filter_depends_on, d));
                ch.setOnClickListener(v -> { filters.toggleDep(d); changed(); });
                deps.addView(ch);
            }
            addGroupOrNone(deps);

            section(R.string.pkg_filters_author);
            ChipGroup auth = group();
            for (String a : o.options.authors) {
                int state = containsIgnoreCase(filters.author(), a) ? INCLUDED : OFF;
                int n = o.authorCounts.getOrDefault(a, 0);
                if (n == 0 && state == OFF) continue;
                TextView ch = chip(a, n, state, null);
                ch.setOnClickListener(v -> { filters.toggleAuthor(a); changed(); });
                auth.addView(ch);
            }
            addGroupOrNone(auth);
        }

        private static boolean containsIgnoreCase(List<String> values, String value) {
            for (String v : values) {
                if (v.equalsIgnoreCase(value)) return true;
            }
            return false;
        }

        private void section(int resId) { body.addView(sectionTitle(resId, 14)); }

        private TextView sectionTitle(int resId, int topDp) {
            TextView t = text(ctx.getString(resId), 13, R.color.on_surface);
            t.setTypeface(t.getTypeface(), Typeface.BOLD);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(topDp);
            lp.bottomMargin = dp(4);
            t.setLayoutParams(lp);
            return t;
        }

        private Chip chip(CharSequence label, int count, int state, Drawable icon) {
            Chip chip = new Chip(ctx);
            chip.setEnsureMinTouchTargetSize(false);
            chip.setCheckable(false);
            SpannableStringBuilder sb = new SpannableStringBuilder();
            if (state == EXCLUDED) {
                String tpl = ctx.getString(R.string.pkg_filter_not, "\u0000"); int i = tpl.indexOf("\u0000");
                if (i < 0) sb.append(tpl).append(' ').append(label);
                else sb.append(tpl, 0, i).append(label).append(tpl, i + 1, tpl.length());
            } else sb.append(label);
            sb.append(PkgUi.withRaw(ctx, "",
                    ctx.getString(R.string.pkg_filter_option_count, "", count).trim()));
            chip.setText(sb);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            chip.setTextColor(ctx.getColor(R.color.on_surface));
            int c = state == EXCLUDED ? ctx.getColor(R.color.error) : accent;
            chip.setChipBackgroundColor(ColorStateList.valueOf(state == OFF
                    ? ctx.getColor(R.color.surface_variant) : PkgUi.withAlpha(c, 56)));
            chip.setChipStrokeWidth(state == OFF ? 0 : dp(1));
            chip.setChipStrokeColor(ColorStateList.valueOf(c));
            if (icon != null) {
                chip.setChipIcon(icon);
                chip.setChipIconSize(dp(16));
                chip.setChipIconVisible(true);
            }
            if (count == 0 && state == OFF) chip.setAlpha(0.5f);
            return chip;
        }

        private static final int OFF = 0, INCLUDED = 1, EXCLUDED = 2;

        /**
         * Display name for a dependency id: the catalogue package's name when known,
         * otherwise the last path segment of the id.
         */
        public static String depName(List<CatalogModels.Pkg> packages, String id) {
            String key = Catalog.Index.lookupKey(id);
            for (CatalogModels.Pkg p : packages)
                if (Catalog.Index.lookupKey(p.identifier).equals(key) && !p.name.isEmpty())
                    return p.name;
            return id.substring(id.lastIndexOf('/') + 1);
        }

        private ChipGroup group() {
            ChipGroup g = new ChipGroup(ctx);
            g.setChipSpacingHorizontal(dp(6));
            g.setChipSpacingVertical(dp(2));
            return g;
        }

        private void addGroup(ChipGroup g) {
            if (g.getChildCount() > 0) body.addView(g, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        private void addGroupOrNone(ChipGroup g) {
            if (g.getChildCount() == 0) body.addView(text(ctx.getString(R.string.pkg_filters_none),
                    12, R.color.text_secondary));
            else addGroup(g);
        }

        private TextView text(String s, float sp, int colorRes) {
            TextView t = new TextView(ctx);
            t.setText(s);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            t.setTextColor(ctx.getColor(colorRes));
            t.setTypeface(ResourcesCompat.getFont(ctx, R.font.misans));
            return t;
        }

        private int dp(float v) { return Math.round(v * density); }

        /** Fullscreen sheet window with the status and navigation bars hidden. */
        private static void keepImmersive(Window window) {
            if (window == null) return;
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= 29) {
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }
            View decorView = window.getDecorView();
            WindowCompat.setDecorFitsSystemWindows(window, false);
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
        }

        /** Opens the filters bottom sheet unless one is already open. */
        public static void show(BrowseFragment browse) {
            if (browse.filtersSheet != null || !browse.isAdded() || browse.getView() == null) return;
            UIHelper.hideKeyboard(browse.requireActivity());
            browse.searchBox.clearFocus();
            FiltersSheet filtersSheet = new FiltersSheet(browse);
            browse.filtersSheet = filtersSheet;
            // Dismissal drops the sheet and the controls that were bound inside it.
            filtersSheet.dialog.setOnDismissListener(d -> {
                if (browse.filtersSheet != filtersSheet) return;
                browse.filtersSheet = null;
                browse.gameSelect = null;
                browse.loaderSelect = null;
                browse.sortSelect = null;
                browse.mappingHint = null;
            });
            filtersSheet.rebuild();
            filtersSheet.dialog.getBehavior().setSkipCollapsed(true);
            filtersSheet.dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            filtersSheet.dialog.show();
        }
    }

    public static final class DevGuideDialog {
        private DevGuideDialog() {}

        public static void show(Activity host) {
            View body = LayoutInflater.from(host).inflate(R.layout.dialog_pkg_dev_guide, null, false);
            new CustomAlertDialog(host)
                    .setTitleText(host.getString(R.string.pkg_guide_title))
                    .setCustomView(body)
                    .setPositiveButton(host.getString(R.string.pkg_guide_docs),
                            v -> PkgUi.openUrl(host, "https://launcher.example/tutorials/develop/publish-a-package/"))
                    .setNegativeButton(host.getString(R.string.pkg_guide_close), null)
                    .show();
        }
    }
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Filters filters = new Filters();
    /** Reset on view (re)creation - cancel is terminal, so reuse would instantly cancel. */
    private Cancel ctx = new Cancel();
    private List<CatalogModels.Pkg> packages = Collections.<CatalogModels.Pkg>emptyList();
    private Catalog.Search.Result result;
    private int page = 1;
    private int catalogRequest;
    private int contextRequest;
    private boolean resumedOnce;
    private FiltersSheet filtersSheet;

    private EditText searchBox;
    private MaterialButton refreshButton;
    private MaterialButton filtersButton;
    private RecyclerView results;
    private View emptyView;
    private TextView emptyText;
    private MaterialButton emptyAction;
    private ProgressBar loading;
    private TextView staleBanner;
    private Adapter adapter;
    private boolean loadingCatalog;
    private boolean catalogFailed;

    private CatalogSelect gameSelect;
    private CatalogSelect loaderSelect;
    private CatalogSelect sortSelect;
    private View activeFiltersScroll;
    private ChipGroup activeFilters;
    private TextView mappingHint;
    /** Package screen; it may hand back an author to filter by. */
    private final ActivityResultLauncher openPackage =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        ActivityResult r = (ActivityResult) result;
                        String author = r.getResultCode() == Activity.RESULT_OK && r.getData() != null
                                ? r.getData().getStringExtra("author") : null;
                        if (author != null && !author.trim().isEmpty()) showAuthor(author.trim());
                    });

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pkg_browse, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ctx = new Cancel();

        searchBox = view.findViewById(R.id.pkg_search_box);
        MaterialButton searchBtn = view.findViewById(R.id.pkg_btn_search);
        refreshButton = view.findViewById(R.id.pkg_btn_refresh);
        filtersButton = view.findViewById(R.id.pkg_btn_filters);
        activeFiltersScroll = view.findViewById(R.id.pkg_active_filters_scroll);
        activeFilters = view.findViewById(R.id.pkg_active_filters);
        staleBanner = view.findViewById(R.id.pkg_stale_banner);
        results = view.findViewById(R.id.pkg_results);
        emptyView = view.findViewById(R.id.pkg_empty);
        emptyText = view.findViewById(R.id.pkg_empty_text);
        emptyAction = view.findViewById(R.id.pkg_empty_action);
        loading = view.findViewById(R.id.pkg_loading);

        UiKit.applyPrimary(searchBtn);
        UiKit.applyPrimary(view.findViewById(R.id.pkg_inst_btn_id));

        adapter = new Adapter(new Adapter.Listener() {
            public void onPackageClick(CatalogModels.Pkg p) {
                BrowseFragment.this.onPackageClick(p);
            }

            public void onInstall(CatalogModels.Pkg p) {
                BrowseFragment.this.onInstallClick(p);
            }

            public void onOpenAuthor(CatalogModels.Pkg p) {
                PkgUi.openUrl(BrowseFragment.this.requireContext(), p.ownerUrl());
            }

            public void onOpenProject(CatalogModels.Pkg p) {
                BrowseFragment.this.onOpenProject(p);
            }

            public void onPage(int requestedPage) {
                BrowseFragment.this.onPage(requestedPage);
            }
        }, PackageService.rid());
        results.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        results.setItemAnimator(null);
        results.setAdapter(adapter);

        searchBtn.setOnClickListener(v -> runSearch());
        searchBox.setOnEditorActionListener((v, actionId, e) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                runSearch();
                return true;
            }
            return false;
        });
        refreshButton.setOnClickListener(v -> {
            page = 1;
            loadCatalog(true);
            // Also retry the loader mapping if it was unavailable.
            retryFilterContextIfUnavailable();
        });
        filtersButton.setOnClickListener(v -> FiltersSheet.show(this));

        PackagesActivity host = host();
        if (host != null) {
            host.bindHeader(view, 0);
            host.addPkgTargetListener(this);
        }

        loadCatalog(false);
        loadFilterContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumedOnce) loadFilterContext(); // The first resume follows onViewCreated, which already loads it.
        resumedOnce = true;
    }

    @Override
    public void onPkgTargetChanged(GameVersion g) {
        if (getView() != null) {
            PackagesActivity h = host();
            if (h != null) h.renderTargetTag(getView().findViewById(R.id.pkg_header_target));
        }
        // The game/loader filter context depends on the target instance.
        loadFilterContext();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden && filtersSheet != null) filtersSheet.dialog.dismiss();
    }

    @Override
    public void onDestroyView() {
        PackagesActivity h = host();
        if (h != null) h.removePkgTargetListener(this);
        if (filtersSheet != null) filtersSheet.dialog.dismiss();
        catalogRequest++; // Retire any worker delivery before handler/callback teardown.
        contextRequest++;
        ctx.cancel(); // Stops in-flight loads for this view.
        main.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private void bindFilterControls(View view) {
        gameSelect = new CatalogSelect(view.findViewById(R.id.pkg_spinner_game),
                getString(R.string.pkg_game_version_label));
        loaderSelect = new CatalogSelect(view.findViewById(R.id.pkg_spinner_ll),
                getString(R.string.pkg_ll_version_label));
        sortSelect = new CatalogSelect(view.findViewById(R.id.pkg_spinner_sort),
                getString(R.string.pkg_sort_by));
        mappingHint = view.findViewById(R.id.pkg_mapping_hint);
        setupSortSpinner();
        setupVersionSpinners();
    }

    private void bindVersionSpinners() {
        if (gameSelect == null) return; // Controls exist only while the filters sheet is open.
        List<String> gameItems = new ArrayList<>();
        gameItems.add(getString(R.string.pkg_game_all_versions));
        gameItems.addAll(filters.gameOptions());
        List<String> loaderItems = new ArrayList<>();
        loaderItems.add(getString(R.string.pkg_ll_all_versions));
        loaderItems.addAll(filters.loaderOptions());
        gameSelect.setItems(gameItems, filters.gameOptions().indexOf(filters.selectedGame()) + 1);
        loaderSelect.setItems(loaderItems, filters.loaderOptions().indexOf(filters.selectedLoader()) + 1);
        gameSelect.setEnabled(!filters.gameOptions().isEmpty());
        boolean loaderFacetAvailable = filters.mappingAvailable();
        loaderSelect.setEnabled(loaderFacetAvailable);
        // Hint shown once the context is known but the loader mapping is unavailable.
        mappingHint.setVisibility(filters.contextReady() && !loaderFacetAvailable
                ? View.VISIBLE : View.GONE);
    }

    /** Loads the LeviLamina database and installed loader version for the game/loader filters. */
    private void loadFilterContext() {
        int request = ++contextRequest;
        GameVersion instance = target();
        Cancel c = ctx;
        PackageService.EXECUTOR.execute(() -> {
            LeviLamina.Db db;
            try {
                db = LeviLamina.DbClient.get().load(c, false).db;
            } catch (PackageService.Failure | RuntimeException ignored) {
                db = null;
                PackageService.warn("catalogue: LeviLamina database unavailable: "
                        + ignored.getMessage());
            }
            String origin = "";
            if (instance != null) {
                try {
                    // Without an install state the loader filter is simply not preselected.
                    CatalogModels.InstallState state = PackageService.get()
                            .installState(instance, "github.com/LiteLDev/LeviLamina");
                    if (state.installed) origin = state.installedVersion;
                } catch (RuntimeException ignored) {
                    PackageService.warn("catalogue: LeviLamina state unavailable", ignored);
                }
            }
            LeviLamina.Db finalDb = db;
            String finalOrigin = origin;
            main.post(() -> {
                if (request != contextRequest || getView() == null) return;
                String previousGame = filters.selectedGame();
                String previousLoader = filters.selectedLoader();
                filters.setContext(finalDb, PackagesActivity.Instances.gameVersion(instance),
                        finalOrigin);
                bindVersionSpinners();
                if (!previousGame.equals(filters.selectedGame())
                        || !previousLoader.equals(filters.selectedLoader())) {
                    page = 1;
                }
                render();
            });
        });
    }

    private PackagesActivity host() {
        return getActivity() instanceof  PackagesActivity ? (PackagesActivity) getActivity() : null;
    }

    private GameVersion target() {
        PackagesActivity h = host();
        return h == null ? null : h.getPkgTarget();
    }

    private void loadCatalog(boolean forceRefresh) {
        int request = ++catalogRequest;
        loadingCatalog = true;
        refreshButton.setEnabled(false);
        render(); // Shows the loading state until the result returns.

        Cancel c = ctx;
        PackageService.EXECUTOR.execute(() -> {
            Catalog.Result l = null;
            PackageService.Failure error = null;
            try {
                l = Catalog.get().load(c, forceRefresh);
            } catch (PackageService.Failure f) {
                error = f;
                PackageService.warn("catalogue: load failed: " + PackageService.message(f));
            } catch (RuntimeException e) {
                error = new PackageService.Failure("ERR_PKG_INDEX_UNAVAILABLE",
                        String.valueOf(e), null);
                PackageService.warn("catalogue: load failed", e);
            }
            Catalog.Result next = l;
            PackageService.Failure failure = error;
            main.post(() -> onCatalog(request, next, failure));
        });
    }

    private void onCatalog(int request, Catalog.Result l, PackageService.Failure error) {
        if (request != catalogRequest || getView() == null) return;
        loadingCatalog = false;
        refreshButton.setEnabled(true);
        boolean keepTransientFailure = false;
        if (l != null) {
            packages = l.index.packages();
            catalogFailed = false;
            String previouslySelected = filters.selectedGame();
            filters.setGameOptions(Catalog.Search.options(packages).gv);
            // Options and reconciliation commit together before render builds its snapshot.
            bindVersionSpinners();
            if (!previouslySelected.equals(filters.selectedGame())) page = 1;
            if (l.stale) {
                String when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
                        getResources().getConfiguration().getLocales().get(0))
                        .format(new Date(l.fetchedAtMs));
                staleBanner.setText(getString(R.string.pkg_catalog_stale, when));
                staleBanner.setVisibility(View.VISIBLE);
            } else {
                staleBanner.setVisibility(View.GONE);
            }
        } else {
            catalogFailed = true;
            staleBanner.setVisibility(View.GONE);
            keepTransientFailure = !packages.isEmpty() && error != null && getContext() != null;
            if (keepTransientFailure) {
                // The previous catalogue stays on screen; report the failed refresh as a toast.
                Toast.makeText(requireContext(), getString(R.string.pkg_operation_failed,
                        PkgUi.ErrorText.describe(requireContext(), PackageService.code(error),
                                PackageService.message(error))), Toast.LENGTH_SHORT).show();
            }
        }
        render();
        results.scrollToPosition(0);
    }

    public void onFiltersChanged() {
        page = 1;
        render();
        if (results != null) results.scrollToPosition(0);
    }

    private void runSearch() {
        filters.setQuery(searchBox.getText().toString());
        page = 1;
        UIHelper.hideKeyboard(requireActivity());
        searchBox.clearFocus();
        render();
    }

    /** Result of the last search, computed on first use if render has not run yet. */
    public Catalog.Search.Result result() {
        if (result == null) result = Catalog.Search.run(packages, filters.query());
        return result;
    }

    private void render() {
        if (adapter == null) return; // No view bound yet.
        Catalog.Search.Result r = result = Catalog.Search.run(packages, filters.query());
        int pages = Filters.pageCount(r.matched.size());
        page = Filters.clampPage(page, r.matched.size());
        List<CatalogModels.Pkg> pkgs = Filters.page(r.matched, page);
        boolean showGrid = !loadingCatalog && !pkgs.isEmpty();
        adapter.setPage(showGrid ? pkgs : Collections.<CatalogModels.Pkg>emptyList(), page, pages);
        results.setVisibility(showGrid ? View.VISIBLE : View.INVISIBLE);
        loading.setVisibility(loadingCatalog ? View.VISIBLE : View.GONE);
        int n = filters.facetCount();
        styleFiltersButton(n);
        bindActiveFilters();
        if (filtersSheet != null) filtersSheet.rebuild();

        emptyAction.setVisibility(View.GONE);
        if (!loadingCatalog && !showGrid) {
            emptyView.setVisibility(View.VISIBLE);
            if (catalogFailed && packages.isEmpty()) {
                emptyText.setText(R.string.pkg_catalog_load_failed);
                emptyAction.setText(R.string.pkg_retry);
                emptyAction.setVisibility(View.VISIBLE);
                emptyAction.setOnClickListener(v -> {
                    loadCatalog(true);
                    retryFilterContextIfUnavailable();
                });
            } else if (n > 0) {
                emptyText.setText(R.string.pkg_empty_filters);
                emptyAction.setText(R.string.pkg_filters_clear_all);
                emptyAction.setVisibility(View.VISIBLE);
                emptyAction.setOnClickListener(v -> {
                    filters.clearFacets();
                    onFiltersChanged();
                });
            } else {
                emptyText.setText(R.string.pkg_no_results);
            }
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /** The mapping load may have failed while the game catalogue succeeded. */
    private void retryFilterContextIfUnavailable() {
        if (filters.contextReady() && !filters.mappingAvailable()) loadFilterContext();
    }

    private void styleFiltersButton(int n) {
        Context c = requireContext();
        filtersButton.setContentDescription(n > 0
                ? getString(R.string.pkg_filters_count, n) : getString(R.string.pkg_filters));
        filtersButton.setText(n > 0
                ? getString(R.string.pkg_filters_count, n) : getString(R.string.pkg_filters));
        int bg = n > 0 ? UiKit.accentSoft(c) : c.getColor(R.color.ui_default);
        int fg = n > 0 ? UiKit.accentText(c) : c.getColor(R.color.text_primary);
        filtersButton.setBackgroundTintList(ColorStateList.valueOf(bg));
        filtersButton.setIconTint(ColorStateList.valueOf(fg));
        filtersButton.setTextColor(fg);
    }

    private void bindActiveFilters() {
        activeFilters.removeAllViews();
        Context c = requireContext();
        Catalog.Search.Facet tags = filters.tags();
        for (String t : tags.inc)
            addActive(c, PkgUi.tagLabel(c, t), () -> filters.removeTag(t));
        for (String t : tags.exc)
            addActive(c, getString(R.string.pkg_filter_not, PkgUi.tagLabel(c, t)),
                    () -> filters.removeTag(t));
        for (String l : filters.license())
            addActive(c, CatalogFacets.FAMILIES.contains(l)
                    ? PkgUi.familyName(c, l) : l, () -> filters.toggleLicense(l));
        for (String d : filters.dep())
            addActive(c, getString(R.string.pkg_filter_depends_on,
                    FiltersSheet.depName(packages, d)), () -> filters.toggleDep(d));
        for (String a : filters.author())
            addActive(c, getString(R.string.pkg_by_author, a), () -> filters.toggleAuthor(a));
        activeFiltersScroll.setVisibility(
                activeFilters.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void addActive(Context c, String label, Runnable remove) {
        Chip chip = new Chip(c);
        chip.setEnsureMinTouchTargetSize(false);
        chip.setText(label);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        chip.setTextColor(c.getColor(R.color.on_surface));
        int accent = PkgUi.accent(c);
        chip.setChipBackgroundColor(ColorStateList.valueOf(PkgUi.withAlpha(accent, 56)));
        chip.setCloseIconVisible(true);
        chip.setContentDescription(getString(R.string.pkg_filter_remove, label));
        View.OnClickListener removeAndSearch = v -> {
            remove.run();
            onFiltersChanged();
        };
        chip.setOnClickListener(removeAndSearch);
        chip.setOnCloseIconClickListener(removeAndSearch);
        activeFilters.addView(chip);
    }

    private void setupSortSpinner() {
        List<String> labels = Arrays.asList(getString(R.string.pkg_sort_relevance),
                getString(R.string.pkg_sort_popularity), getString(R.string.pkg_sort_updated),
                getString(R.string.pkg_sort_newest));
        sortSelect.setItems(labels, Math.max(0, SORT_KEYS.indexOf(filters.sort())));
        sortSelect.setOnPick(i -> {
            String sort = SORT_KEYS.get(i);
            if (sort.equals(filters.sort())) return;
            filters.setSort(sort);
            page = 1;
            render();
        });
    }

    private void setupVersionSpinners() {
        gameSelect.setOnPick(i -> {
            String game = i == 0 ? Filters.ALL : filters.gameOptions().get(i - 1);
            if (game.equals(filters.selectedGame())) return;
            filters.selectGame(game);
            page = 1;
            bindVersionSpinners();
            render();
        });
        loaderSelect.setOnPick(i -> {
            String version = i == 0 ? Filters.ALL : filters.loaderOptions().get(i - 1);
            if (version.equals(filters.selectedLoader())) return;
            filters.selectLoader(version);
            page = 1;
            render();
        });
        bindVersionSpinners();
    }

    private void showAuthor(String login) {
        filters.showAuthor(login);
        if (searchBox != null) searchBox.setText("");
        onFiltersChanged();
    }

    public void onPackageClick(CatalogModels.Pkg pkg) {
        openPackage.launch(PackageActivity.intent(requireContext(), pkg.identifier, target()), null);
    }

    public void onInstallClick(CatalogModels.Pkg pkg) {
        openPackage.launch(PackageActivity.intent(requireContext(), pkg.identifier, target())
                .putExtra("show_versions", true), null);
    }

    public void onOpenProject(CatalogModels.Pkg pkg) {
        PkgUi.openProjectPage(requireContext(), pkg.projectUrl);
    }

    public void onPage(int next) {
        page = next;
        render();
        results.scrollToPosition(0);
    }

}
