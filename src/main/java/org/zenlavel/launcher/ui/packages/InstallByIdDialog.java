/*
 * Runs a dialog where the user types a package identifier, a GitHub repository URL or an https
 * source, and installs it against a chosen game version. Request.parse turns the field text into a
 * GITHUB, SOURCE or INVALID result; a text watcher re-parses on every edit and stores the result
 * in a one-element array that the button listeners, the Done key and updateStatus all read, so
 * each always acts on the latest text. updateStatus enables or dims the buttons and sets the
 * inline message, and install dispatches on the kind to PackageActions.
 */
package org.zenlavel.launcher.ui.packages;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.zenlavel.launcher.R;
import org.zenlavel.launcher.core.packages.PackageService;
import org.zenlavel.launcher.core.packages.engine.Source;
import org.zenlavel.launcher.core.versions.GameVersion;
import org.zenlavel.launcher.ui.dialogs.CustomAlertDialog;
import org.zenlavel.launcher.ui.dialogs.SimpleTextWatcher;

/**
 * The Install by ID dialog.
 */
public final class InstallByIdDialog {

    private InstallByIdDialog() {}

    /**
     * The parsed outcome of the identifier field.
     *
     * <p>{@code hasPackagePage} drives the Open-package-page button; {@code code} + {@code detail}
     * pick the inline message under the field.
     */
    public static final class Request {
        public enum Kind { GITHUB, SOURCE, INVALID }

        public final Kind kind;
        public final String identifier;   // for GITHUB / valid-identifier INVALID
        public final String version;      // GITHUB only
        public final String source;       // SOURCE only
        public final String code;         // error code (INVALID)
        public final String detail;       // error detail from source validation

        private Request(Kind kind, String identifier, String version, String source,
                        String code, String detail) {
            this.kind = kind;
            this.identifier = identifier;
            this.version = version;
            this.source = source;
            this.code = code;
            this.detail = detail;
        }

        /**
         * INVALID results leave version and source empty, so label() returns "" for them.
         */
        private static Request invalid(String code, String identifier, String detail) {
            return new Request(Kind.INVALID, identifier, "", "", code, detail);
        }

        /**
         * Classifies the field text.
         *
         * <p>A {@code https://github.com/owner/repo} URL is rewritten to the identifier
         * {@code owner/repo}, keeping any {@code @ref}; any other https URL is validated as a
         * source. An identifier or source without an {@code @version} is reported as
         * {@code ERR_PACKAGE_VERSION_REQUIRED}.
         */
        public static Request parse(String raw) {
            // Null is treated as empty, so parse never throws on missing input.
            String txt = raw == null ? "" : raw.trim();
            // The empty field yields an INVALID result with no detail; updateStatus hides the
            // message for this case instead of showing an error.
            if (txt.isEmpty()) return invalid("ERR_PACKAGE_INVALID_IDENTIFIER", "", "");

            String lower = txt.toLowerCase(Locale.ROOT);
            boolean isUrl = lower.startsWith("https://");
            if (isUrl) {
                String gh = gitHubRepository(txt);
                if (gh != null) txt = gh;
                else {
                    // Any other https URL is checked by Source.check and becomes a SOURCE with the
                    // whole URL; this branch returns before the @version check at the end of
                    // parse.
                    String err = Source.check(txt);
                    if (err != null) return invalid("ERR_PACKAGE_INVALID_IDENTIFIER", "", err);
                    return new Request(Kind.SOURCE, "", "", txt, "", "");
                }
            } else {
                // Block every other scheme and local source form: file://, absolute, relative
                // and home paths.
                if (lower.contains("://") || lower.startsWith("file:")
                        || txt.startsWith("/") || txt.startsWith(".")
                        || txt.startsWith("\\") || txt.startsWith("~")) {
                    return invalid("ERR_PACKAGE_INVALID_IDENTIFIER", "", "");
                }
            }

            String identifier = txt;
            String version = "";
            // Only the first '@' splits, so "owner/repo@1@2" gives version "1@2", which the '@'
            // test below rejects.
            int at = identifier.indexOf('@');
            if (at >= 0) {
                version = identifier.substring(at + 1).trim();
                identifier = identifier.substring(0, at).trim();
            }

            // PackageService.Request.parse decides whether the part before '@' is a valid
            // identifier form.
            boolean looksGitHub = PackageService.Request.parse(identifier) != null;
            if (looksGitHub) {
                // The identifier is kept on this result, so hasPackagePage stays true and the
                // Open-page button works even though Install is disabled.
                if (version.isEmpty()) return invalid("ERR_PACKAGE_VERSION_REQUIRED", identifier, "");
                if (version.indexOf('@') >= 0 || version.indexOf(' ') >= 0) {
                    return invalid("ERR_PACKAGE_INVALID_IDENTIFIER", identifier, "");
                }
                return new Request(Kind.GITHUB, identifier, version, "", "", "");
            }

            // Not an identifier: validate as a source, which must carry an @version.
            String err = Source.check(txt);
            if (err != null) return invalid("ERR_PACKAGE_INVALID_IDENTIFIER", "", err);
            if (txt.indexOf('@') < 0) return invalid("ERR_PACKAGE_VERSION_REQUIRED", "", "");
            return new Request(Kind.SOURCE, "", "", txt, "", "");
        }

        /**
         * Extracts the GitHub identifier from a {@code https://github.com/owner/repo} URL.
         *
         * <p>A trailing {@code @ref} or {@code #fragment} is kept after {@code owner/repo}. Other
         * hosts, deeper paths and invalid identifiers return {@code null}.
         */
        public static String gitHubRepository(String url) {
            String rest = url.substring("https://".length());
            String queryOrFragment = "";
            // Everything from the earliest '#' or '@' is set aside and appended again after
            // owner/repo.
            int marker = indexOfAny(rest, '#', '@');
            if (marker >= 0) {
                queryOrFragment = rest.substring(marker);
                rest = rest.substring(0, marker);
            }
            while (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
            // A ".git" suffix in any case is stripped, so "…/repo.git" maps to "owner/repo".
            if (rest.toLowerCase(Locale.ROOT).endsWith(".git")) {
                rest = rest.substring(0, rest.length() - 4);
            }
            // The -1 limit keeps empty segments; anything other than host, owner and repo, such as
            // "github.com/o/r/tree/main" with five parts, returns null and parse treats the URL as
            // a source.
            String[] parts = rest.split("/", -1);
            if (parts.length != 3
                    || (!parts[0].equalsIgnoreCase("github.com")
                    && !parts[0].equalsIgnoreCase("www.github.com"))) {
                return null;
            }
            String identifier = parts[1] + "/" + parts[2];
            if (PackageService.Request.parse(identifier) == null) return null;
            return identifier + queryOrFragment;
        }

        /**
         * Returns the smaller index of the two characters, or -1 when neither occurs.
         */
        private static int indexOfAny(String value, char first, char second) {
            int i = value.indexOf(first);
            int j = value.indexOf(second);
            if (i < 0) return j;
            if (j < 0) return i;
            return Math.min(i, j);
        }

        /** Whether an identifier is known, so its package page can be opened. */
        public boolean hasPackagePage() {
            // True for GITHUB results and for INVALID results whose identifier form passed but
            // whose version was missing or malformed.
            return !identifier.isEmpty();
        }

        /** {@code identifier@version} for GITHUB, the source otherwise. */
        public String label() {
            // For INVALID results this is the empty source string.
            return kind == Kind.GITHUB ? (identifier + "@" + version) : source;
        }

        @Override
        public String toString() {
            return kind + "{" + identifier + "@" + version + " " + source + " " + code + "}";
        }
    }

    /**
     * Re-evaluates the Install and Open-page buttons and the inline status line for the current
     * parse.
     *
     * @param parsed the live parse result, written back by the text watcher.
     */
    private static void updateStatus(Request[] parsed,
                                     Button btnInstall,
                                     View btnOpenPackagePage,
                                     Activity activity,
                                     GameVersion version,
                                     EditText input,
                                     TextView status) {
        // Reads the holder at call time, so it reflects the parse done just before by the text
        // watcher.
        Request r = parsed[0];
        boolean ready = r.kind != Request.Kind.INVALID;
        // Null checks let the status line still update when the dialog supplies no button.
        if (btnInstall != null) {
            btnInstall.setEnabled(ready);
            btnInstall.setAlpha(ready ? 1f : 0.5f);
        }
        if (btnOpenPackagePage != null) {
            btnOpenPackagePage.setEnabled(r.hasPackagePage());
            btnOpenPackagePage.setAlpha(r.hasPackagePage() ? 1f : 0.5f);
        }

        String msg;
        int color;
        // Branch order matters: the empty-field test reads the EditText itself, because an empty
        // parse is INVALID with an invalid-identifier code and would otherwise show the error
        // message.
        if (ready) {
            // Confirmation: name the target and the version it will install against.
            msg = activity.getString(R.string.pkg_install_id_ready, r.label(),
                    PackagesActivity.Instances.displayName(version));
            color = activity.getColor(R.color.text_secondary);
        } else if (input.getText().toString().trim().isEmpty()) {
            msg = "";
            color = activity.getColor(R.color.text_secondary);
        } else if ("ERR_PACKAGE_VERSION_REQUIRED".equals(r.code)) {
            // The identifier/source itself is fine; it only lacks an @version.
            msg = activity.getString(R.string.pkg_install_id_version_hint);
            color = activity.getColor(R.color.pkg_log_warning);
        } else {
            // Source validation detail, when present, is shown on a second line under the generic
            // message.
            msg = activity.getString(R.string.pkg_install_id_invalid)
                    + (r.detail.isEmpty() ? "" : "\n" + r.detail);
            color = activity.getColor(R.color.error);
        }
        status.setText(msg);
        status.setTextColor(color);
        // An empty message collapses the status view entirely rather than leaving a blank line.
        status.setVisibility(msg.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the Install by ID dialog; {@code onDone} is passed on to the install.
     */
    public static void show(Activity activity,
                            GameVersion version,
                            PackageActions.Done onDone) {
        // Nothing is shown for an activity that is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        View view = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_pkg_install_by_id, null, false);
        EditText input = view.findViewById(R.id.pkg_install_id_input);
        TextView status = view.findViewById(R.id.pkg_install_id_status);

        // Holder lets the button listeners and the status updater read the latest parse.
        final Request[] parsed = new Request[]{Request.parse("")};

        // The button lambdas read parsed[0] at click time, not when the dialog is built.
        CustomAlertDialog dialog = new CustomAlertDialog(activity)
                .setTitleText(activity.getString(R.string.pkg_install_id_title))
                .setCustomView(view)
                .setPositiveButton(activity.getString(R.string.pkg_action_install), btn ->
                        install(activity, version, parsed[0], onDone))
                .setNeutralButton(activity.getString(R.string.pkg_install_id_open_page), btn ->
                        openPackagePage(parsed, activity, version, btn))
                .setNegativeButton(activity.getString(R.string.dialog_negative_cancel), null);
        dialog.show();

        Button btnInstall = dialog.getPositiveButton();
        View btnOpenPackagePage = dialog.findViewById(R.id.btn_neutral);
        Runnable updateStatus = () -> InstallByIdDialog.updateStatus(parsed, btnInstall,
                btnOpenPackagePage, activity, version, input, status);

        input.addTextChangedListener(SimpleTextWatcher.after(s -> {
            parsed[0] = Request.parse(s.toString());
            updateStatus.run();
        }));
        // The IME Done action installs only for a valid parse and dismisses the dialog itself; for
        // invalid input it returns false so the event is not consumed.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    && parsed[0].kind != Request.Kind.INVALID) {
                dialog.dismiss();
                install(activity, version, parsed[0], onDone);
                return true;
            }
            return false;
        });
        // Initial pass sets the button states and message before the user types anything.
        updateStatus.run();
    }

    /**
     * Opens the package detail page for the identifier in the dialog.
     */
    private static void openPackagePage(Request[] parsed,
                                        Activity activity,
                                        GameVersion version,
                                        View button) {
        // Returns without action when no identifier is known.
        if (!parsed[0].hasPackagePage()) return;
        activity.startActivity(
                PackageActivity.intent(activity, parsed[0].identifier, version));
    }

    /** Installs a parsed request; PackagesActivity's zenlavel:// install links take this path too. */
    static void install(Activity activity,
                                GameVersion version,
                                Request request,
                                PackageActions.Done onDone) {
        // Rechecked here because the install may start after the activity began finishing.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        switch (request.kind) {
            case GITHUB:
                PackageActions.installIdentifier(activity, version, request.identifier, request.version, onDone);
                break;
            case SOURCE: {
                String src = request.source;
                // A source has no separate label, so the string serves both as the label and as
                // the supplier's result.
                PackageActions.installSource(activity, version, src, () -> src, onDone);
                break;
            }
            default:
                // INVALID requests report their code and detail as a toast instead of installing.
                PackageActions.toastError(activity, request.code, request.detail);
                break;
        }
    }

}
