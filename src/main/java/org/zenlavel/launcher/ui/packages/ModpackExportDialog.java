/*
 * Exports a game instance as a modpack in three steps. show() reads the instance's package state
 * and builds an export plan on PackageService.EXECUTOR behind a progress dialog, then posts to the
 * main thread to open preview(). In the preview, checkboxes and metadata fields let the user
 * exclude items and name the pack; each change re-validates by building the manifest and keeps a
 * Pending only when that succeeds. The export button hands the Pending to the caller's onReady,
 * which must obtain a destination Uri and then call write(). write() streams the archive on the
 * executor under a workspace lock, reports progress, honours cancellation and offers sharing on
 * success. Every callback posted back to the main thread first checks that the activity is still
 * alive.
 */
package org.zenlavel.launcher.ui.packages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.InstanceContent;
import org.zenlavel.launcher.core.packages.LegacyVariants;
import org.zenlavel.launcher.core.packages.ModpackExport;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.packages.engine.PackageEngine;
import org.zenlavel.launcher.core.packages.engine.PackageException;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.ui.dialogs.CustomAlertDialog;
import org.zenlavel.launcher.ui.dialogs.InstallProgressDialog;
import org.zenlavel.launcher.ui.dialogs.SimpleTextWatcher;

public final class ModpackExportDialog {

    /**
     * Only static entry points exist, so the constructor is private.
     */
    private ModpackExportDialog() {}

    /**
     * onReady is called only when the user presses export while the current input is valid, and
     * never for a failed read or a plan without a game version.
     */
    public static void show(Activity activity, GameVersion version, Consumer<Pending> onReady) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // The worker uses the application context, and the activity is only touched again on the
        // main thread after the liveness check.
        final Context app = activity.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        final InstallProgressDialog loading = new InstallProgressDialog(activity);
        loading.setTitleText(activity.getString(R.string.pkg_modpack_export_title));
        loading.setStatusText(activity.getString(R.string.pkg_modpack_export_reading));
        loading.setProgress(0);
        loading.show();

        // Resolving the directory and reading engine state run off the main thread; any of the
        // caught exceptions becomes a message instead of ending the worker.
        PackageService.EXECUTOR.execute(() -> {
            File dir = null;
            ModpackExport.Plan plan = null;
            String error = null;
            try {
                PackageService service = PackageService.get();
                dir = service.resolve(version);
                PackageEngine.State state = service.engine(dir).state();
                File dataRoot = org.zenlavel.launcher.core.packages.InstanceContent.gameDataDir(app, version);
                plan = ModpackExport.plan(dir, ModpackExport.Pkg.of(state.packages),
                        state.platform, dataRoot, PackagesActivity.Instances.gameVersion(version));
            } catch (PackageService.Failure | PackageException | RuntimeException e) {
                error = PackageService.message(e);
            }
            // Copies are needed because the posted lambda cannot capture the reassigned locals
            // dir, plan and error.
            final File finalDir = dir;
            final ModpackExport.Plan finalPlan = plan;
            final String finalError = error;
            // instances without isolation share game data with others
            boolean shared = !org.zenlavel.launcher.core.packages.InstanceContent.isolated(version);
            main.post(() -> {
                loading.dismiss();
                // The activity may have finished during the read, so the loading dialog is
                // dismissed first and nothing new is shown.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // A null plan means the read threw, and finalError then holds its message.
                if (finalPlan == null) {
                    failed(activity, finalError);
                    return;
                }
                // A plan without a game version is reported as a notice rather than a failure, and
                // no preview opens.
                if (finalPlan.game == null) {
                    new CustomAlertDialog(activity)
                            .setTitleText(activity.getString(R.string.pkg_modpack_export_title))
                            .setMessage(activity.getString(R.string.pkg_modpack_export_no_game_version))
                            .setPositiveButton(activity.getString(R.string.confirm), null)
                            .show();
                    return;
                }
                preview(activity, version, finalDir, finalPlan, shared, onReady);
            });
        });
    }

    /**
     * Builds the preview: a summary of game and loader, metadata fields prefilled from the
     * instance name, and one checkbox per plan item under section headers. The shared refresh
     * runnable recomputes exclusions, the size total and validation after every change.
     */
    private static void preview(Activity activity, GameVersion version, File dir,
                                ModpackExport.Plan plan, boolean shared, Consumer<Pending> onReady) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_pkg_modpack_export, null, false);
        TextView kind = view.findViewById(R.id.pkg_modpack_export_kind);
        EditText name = view.findViewById(R.id.pkg_modpack_export_name);
        EditText id = view.findViewById(R.id.pkg_modpack_export_id);
        EditText ver = view.findViewById(R.id.pkg_modpack_export_version);
        LinearLayout list = view.findViewById(R.id.pkg_modpack_export_items);
        ScrollView scroll = view.findViewById(R.id.pkg_modpack_export_scroll);
        TextView total = view.findViewById(R.id.pkg_modpack_export_total);
        TextView error = view.findViewById(R.id.pkg_modpack_export_error);

        // The loader wording is used only when the plan carries a LeviLamina value; otherwise only
        // the game is named.
        String base = plan.leviLamina != null
                ? activity.getString(R.string.pkg_modpack_export_kind_loader, plan.game, plan.leviLamina)
                : activity.getString(R.string.pkg_modpack_export_kind_no_loader, plan.game);
        kind.setText(shared ? base + "\n"
                + activity.getString(R.string.pkg_modpack_export_no_isolation) : base);

        ModpackExport.Meta defaults = ModpackExport.Meta.defaults(PackagesActivity.Instances.displayName(version));
        name.setText(defaults.name);
        id.setText(defaults.id);
        ver.setText(defaults.version);

        // Keyed by item id in plan order; refresh turns the unchecked ids into the excluded set.
        LinkedHashMap<String, CheckBox> boxes = new LinkedHashMap<>();
        ModpackExport.Kind lastKind = null;
        for (ModpackExport.Item item : plan.items) {
            // A header is added whenever the kind changes from the previous item, so a kind that
            // appears again after another kind gets a second header.
            if (item.kind != lastKind) {
                // Only headers after the first child get top padding, so the list starts flush.
                list.addView(header(activity, sectionTitle(activity, item.kind), list.getChildCount() > 0));
                lastKind = item.kind;
            }
            CheckBox box = new CheckBox(activity);
            // Dependencies and local packages are labelled through LegacyVariants.displayIdentity;
            // every other kind shows its raw name.
            StringBuilder line = new StringBuilder(item.kind == ModpackExport.Kind.DEPENDENCY
                    || item.kind == ModpackExport.Kind.LOCAL_PACKAGE
                    ? LegacyVariants.displayIdentity(item.name) : item.name);
            if (!item.detail.isEmpty()) line.append("  ").append(item.detail);
            if (item.required) line.append(" · ").append(activity.getString(R.string.pkg_modpack_export_required));
            // A size is appended for every kind except DEPENDENCY.
            if (item.kind != ModpackExport.Kind.DEPENDENCY) {
                line.append(" · ").append(Formatter.formatShortFileSize(activity, item.size));
            }
            box.setText(line);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            box.setTextColor(activity.getColor(R.color.on_surface));
            // If the font lookup returns null, the checkbox keeps its default typeface.
            Typeface misans = ResourcesCompat.getFont(activity, R.font.misans);
            if (misans != null) box.setTypeface(misans);
            // Every item starts included, and required items start disabled so they cannot be
            // unchecked from their initial state.
            box.setChecked(true);
            box.setEnabled(!item.required);
            list.addView(box, new LinearLayout.LayoutParams(-1, -2));
            boxes.put(item.id, box);
        }
        // With no items, a placeholder header replaces the list and refresh still runs with an
        // empty exclusion set.
        if (plan.items.isEmpty()) {
            list.addView(header(activity, activity.getString(R.string.pkg_modpack_export_nothing), false));
        }
        // The list is capped at 35% of screen height, for example 840 px on a 2400 px screen. The
        // check is posted so it runs after layout, when getHeight() is real, and it only ever
        // shrinks the scroll view.
        int cap = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.35f);
        scroll.post(() -> {
            if (scroll.getHeight() > cap) {
                ViewGroup.LayoutParams lp = scroll.getLayoutParams();
                lp.height = cap;
                scroll.setLayoutParams(lp);
            }
        });

        // A one-element array lets refresh replace the current Pending while the button lambda
        // reads the latest one; null means the input is invalid and pressing export does nothing.
        final Pending[] pending = {null};
        CustomAlertDialog dialog = new CustomAlertDialog(activity)
                .setTitleText(activity.getString(R.string.pkg_modpack_export_title))
                .setCustomView(view)
                .setPositiveButton(activity.getString(R.string.pkg_modpack_export_button),
                        v -> { if (pending[0] != null) onReady.accept(pending[0]); })
                .setNegativeButton(activity.getString(R.string.dialog_negative_cancel), null);
        dialog.show();
        // The positive button is fetched after show(), and refresh tolerates it being null.
        Button ok = dialog.getPositiveButton();

        // Exclusions are rebuilt from scratch on each run into a new set, so a Pending taken
        // earlier keeps its own set unchanged.
        Runnable refresh = () -> {
            Set<String> excluded = new HashSet<>();
            for (Map.Entry<String, CheckBox> entry : boxes.entrySet()) {
                if (!entry.getValue().isChecked()) excluded.add(entry.getKey());
            }
            // an item with an owner can only be toggled while its owner is checked
            for (ModpackExport.Item item : plan.items) {
                if (item.owner == null) continue;
                CheckBox box = boxes.get(item.id);
                CheckBox owner = boxes.get(item.owner);
                // An owner id with no checkbox counts as checked. Disabling a child does not
                // uncheck it, so a greyed but checked child still counts as included.
                boolean enabled = owner == null || owner.isChecked();
                box.setEnabled(enabled && !item.required);
                box.setAlpha(enabled ? 1f : 0.5f);
            }
            // The total reflects only what is left after exclusions, via plan.size(excluded).
            total.setText(activity.getString(R.string.pkg_modpack_export_total,
                    Formatter.formatShortFileSize(activity, plan.size(excluded))));
            ModpackExport.Meta meta = new ModpackExport.Meta(id.getText().toString(),
                    ver.getText().toString(), name.getText().toString());
            String failure;
            try {
                // The manifest is built only to validate the selection and metadata; its
                // IllegalArgumentException message is shown to the user and the result is
                // discarded.
                ModpackExport.manifest(plan, excluded, meta);
                failure = null;
            } catch (IllegalArgumentException e) {
                failure = e.getMessage();
            }
            pending[0] = failure == null ? new Pending(version, dir, plan, excluded, meta) : null;
            error.setText(failure == null ? "" : activity.getString(R.string.pkg_modpack_export_invalid, failure));
            error.setVisibility(failure == null ? View.GONE : View.VISIBLE);
            // The button is greyed and disabled exactly while validation fails, matching
            // pending[0] being null.
            if (ok != null) {
                ok.setEnabled(failure == null);
                ok.setAlpha(failure == null ? 1f : 0.5f);
            }
        };
        // Listeners are attached after the boxes were checked, so the initial setChecked(true) did
        // not trigger refresh; the final refresh.run() sets the starting state.
        for (CheckBox box : boxes.values()) {
            box.setOnCheckedChangeListener((buttonView, isChecked) -> refresh.run());
        }
        for (EditText field : new EditText[] {name, id, ver}) {
            field.addTextChangedListener(SimpleTextWatcher.after(s -> refresh.run()));
        }
        refresh.run();
    }

    /**
     * Returns silently for a null pending or uri, or when the activity is finishing or destroyed;
     * otherwise it writes on the executor behind a cancelable progress dialog.
     */
    public static void write(Activity activity, Pending pending, Uri uri) {
        if (pending == null || uri == null) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        final Context app = activity.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        // Cancelling the dialog sets this flag, and ModpackExport.write polls it through
        // cancelled::get.
        final AtomicBoolean cancelled = new AtomicBoolean();
        final InstallProgressDialog dialog = new InstallProgressDialog(activity);
        dialog.setTitleText(activity.getString(R.string.pkg_modpack_export_title));
        dialog.setStatusText(activity.getString(R.string.pkg_modpack_export_writing));
        dialog.setProgress(0);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(d -> cancelled.set(true));
        dialog.show();

        PackageService.EXECUTOR.execute(() -> {
            String error = null;
            // Holds the last reported percent, so the main thread gets a post only when the
            // whole-number percent changes. For example, done 15 of total 1000 gives 1, and
            // further calls at 1% are dropped.
            final int[] last = {-1};
            // try-with-resources releases the workspace lock and closes the stream in reverse
            // order. Mode "wt" truncates any existing content at the Uri.
            try (PackageService.Held held = PackageService.get().lockWorkspace(pending.dir);
                 OutputStream out = app.getContentResolver().openOutputStream(uri, "wt")) {
                // openOutputStream can return null, which is turned into an ordinary IOException
                // failure.
                if (out == null) throw new IOException("cannot open " + uri);
                ModpackExport.write(pending.plan, pending.excluded, pending.meta, out,
                        app.getCacheDir(), (done, total) -> {
                            // A non-positive total reports 100 and avoids division by zero.
                            int percent = total <= 0 ? 100 : (int) (done * 100 / total);
                            if (percent == last[0]) return;
                            last[0] = percent;
                            main.post(() -> dialog.setProgress(percent));
                        }, cancelled::get);
            } catch (InterruptedIOException ignored) {
                // An empty message marks this outcome: the partial file is still deleted, but no
                // failure dialog is shown.
                error = "";
            } catch (IOException | RuntimeException e) {
                PackageService.warn("modpack export failed", e);
                error = String.valueOf(e.getMessage());
            }
            final String result = error;
            // Any non-null result, including the empty one, deletes the partly written document; a
            // failed delete is ignored.
            if (result != null) {
                try {
                    DocumentsContract.deleteDocument(app.getContentResolver(), uri);
                } catch (Exception ignored) {
                }
            }
            main.post(() -> {
                dialog.dismiss();
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (result != null) {
                    // An empty result ends quietly, while any other message opens the failure
                    // dialog.
                    if (!result.isEmpty()) failed(activity, result);
                    return;
                }
                new CustomAlertDialog(activity)
                        .setTitleText(activity.getString(R.string.pkg_modpack_export_done_title))
                        .setMessage(activity.getString(R.string.pkg_modpack_export_done_body,
                                pending.fileName()))
                        .setPositiveButton(activity.getString(R.string.pkg_modpack_export_share),
                                v -> share(activity, uri))
                        .setNegativeButton(activity.getString(R.string.confirm), null)
                        .show();
            });
        });
    }

    /**
     * Offers the written Uri to other apps with temporary read permission; failing to start the
     * chooser is shown as an export failure.
     */
    private static void share(Activity activity, Uri uri) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(send,
                    activity.getString(R.string.pkg_modpack_export_share)));
        } catch (RuntimeException e) {
            failed(activity, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Shows the error text inside the generic export-failed message with a single confirm button.
     */
    private static void failed(Activity activity, String error) {
        new CustomAlertDialog(activity)
                .setTitleText(activity.getString(R.string.pkg_modpack_export_title))
                .setMessage(activity.getString(R.string.pkg_modpack_export_failed, error))
                .setPositiveButton(activity.getString(R.string.confirm), null)
                .show();
    }

    /**
     * Builds a bold section label; gap adds 8 dp of top padding converted to pixels, and 0
     * otherwise.
     */
    private static TextView header(Context context, String text, boolean gap) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setTypeface(ResourcesCompat.getFont(context, R.font.misans), Typeface.BOLD);
        label.setTextColor(context.getColor(R.color.text_secondary));
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                gap ? 8 : 0, context.getResources().getDisplayMetrics());
        label.setPadding(0, px, 0, 0);
        return label;
    }

    /**
     * Any kind not listed, including future ones, falls through to the worlds title.
     */
    private static String sectionTitle(Context context, ModpackExport.Kind kind) {
        switch (kind) {
            case PACK: return context.getString(R.string.pkg_modpack_export_section_packs);
            case ADDON: return context.getString(R.string.pkg_modpack_export_section_addons);
            case MOD: return context.getString(R.string.pkg_modpack_export_section_mods);
            case CONFIG: return context.getString(R.string.pkg_modpack_export_section_configs);
            case DEPENDENCY: return context.getString(R.string.pkg_modpack_export_section_deps);
            case LOCAL_PACKAGE: return context.getString(R.string.pkg_modpack_export_section_local);
            default:
                return context.getString(R.string.pkg_modpack_export_section_worlds);
        }
    }

    /** Selection and metadata an export is written from. */
    public static final class Pending {
        final GameVersion version;
        final File dir;
        final ModpackExport.Plan plan;
        /**
         * Ids of items the user left unchecked, taken from the refresh that created this Pending.
         */
        final java.util.Set<String> excluded;
        final ModpackExport.Meta meta;

        public Pending(GameVersion version, File dir, ModpackExport.Plan plan,
                       java.util.Set<String> excluded, ModpackExport.Meta meta) {
            this.version = version;
            this.dir = dir;
            this.plan = plan;
            this.excluded = excluded;
            this.meta = meta;
        }

        /**
         * The suggested name is derived from the metadata alone, not from the selection.
         */
        public String fileName() {
            return ModpackExport.fileName(meta);
        }
    }
}
