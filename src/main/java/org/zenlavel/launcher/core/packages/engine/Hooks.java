/*
 * Hooks renders a manifest entry's four command lists as fixed-order JSON and hashes the result,
 * so identical commands always give the same identifier. hasCommands and hasUninstallCommands test
 * the lists directly. Request takes frozen copies of the lists for one install or uninstall and,
 * through commands, lists only the phases that apply, each tagged with its phase name.
 */
package org.zenlavel.launcher.core.packages.engine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okio.ByteString;

/**
 * Pre- and post-install and uninstall commands of a manifest entry, and the
 * hash that identifies them.
 */
public final class Hooks {

    private Hooks() {}

    /** The commands as a JSON array; null is an empty array. */
    private static String array(List<String> commands) {
        // A null list and an empty one both yield "[]", so they produce the same hash.
        StringBuilder json = new StringBuilder("[");
        if (commands != null) {
            for (int index = 0; index < commands.size(); index++) {
                if (index > 0) json.append(',');
                string(json, commands.get(index));
            }
        }
        return json.append(']').toString();
    }

    /** Whether the entry has any command at all. */
    public static boolean hasCommands(Manifest.Entry entry) {

        // The entry's four lists must be non-null here, since isEmpty is called on each; hash
        // accepts null lists through array.
        return !entry.preInstall.isEmpty() || !entry.postInstall.isEmpty() || !entry.preUninstall.isEmpty() || !entry.postUninstall.isEmpty();
    }

    /** Whether the entry has an uninstall command. */
    public static boolean hasUninstallCommands(Manifest.Entry entry) {
        return !entry.preUninstall.isEmpty() || !entry.postUninstall.isEmpty();
    }

    /** The hash of the entry's four command lists. */
    public static String hash(Manifest.Entry entry) {

        return hash(entry.preInstall, entry.postInstall, entry.preUninstall, entry.postUninstall);
    }

    /** Whether {@code id} is a lowercase hex SHA-256 digest. */
    public static boolean isHash(String id) {
        // Exactly 64 characters of 0-9 and a-f; an uppercase digest or one with surrounding
        // whitespace is refused.
        return id != null && id.matches("[0-9a-f]{64}");
    }

    /** Appends {@code s} as a JSON string literal. */
    public static void string(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }

    /** The hex SHA-256 of the four lists as a JSON object with sorted keys. */
    public static String hash(List<String> preInstall, List<String> postInstall,
                              List<String> preUninstall, List<String> postUninstall) {
        // The keys are written in sorted order, post before pre and install before uninstall, so
        // the text and hence the hash do not depend on map ordering. Any change to this layout
        // changes every hash.
        String json = "{\"post_install\":" + array(postInstall)
                + ",\"post_uninstall\":" + array(postUninstall)
                + ",\"pre_install\":" + array(preInstall)
                + ",\"pre_uninstall\":" + array(preUninstall) + "}";
        // The JSON text is encoded as UTF-8 before it is handed to ByteString.
        return ByteString.of(json.getBytes(StandardCharsets.UTF_8)).sha256().hex();
    }

    /** The commands to run for one package, on install or on uninstall. */
    public static final class Request {
        public final String identity;
        public final boolean uninstall;
        public final List<String> preInstall, postInstall, preUninstall, postUninstall;

        /** The entry's commands; an uninstall carries no install commands. */
        public Request(String identity, boolean uninstall, Manifest.Entry entry) {
            this.identity = identity;
            this.uninstall = uninstall;
            // An uninstall request drops the install lists, while an install request keeps all
            // four lists even though commands lists only the install phases.
            this.preInstall = uninstall ? Collections.<String>emptyList() : copy(entry.preInstall);
            this.postInstall = uninstall ? Collections.<String>emptyList() : copy(entry.postInstall);
            this.preUninstall = copy(entry.preUninstall);
            this.postUninstall = copy(entry.postUninstall);
        }

        /** Copies each list; a null list is empty. */
        public Request(String identity, boolean uninstall,
                       List<String> preInstall, List<String> postInstall,
                       List<String> preUninstall, List<String> postUninstall) {
            this.identity = identity;
            this.uninstall = uninstall;
            this.preInstall = copy(preInstall);
            this.postInstall = copy(postInstall);
            this.preUninstall = copy(preUninstall);
            this.postUninstall = copy(postUninstall);
        }

        private static List<String> copy(List<String> commands) {
            if (commands == null) {
                return Collections.emptyList();
            } else {
                // The copy is wrapped as unmodifiable, so later changes to the caller's list never
                // reach the request, and callers cannot change it either.
                return Collections.unmodifiableList(new ArrayList<>(commands));
            }
        }

        /** Every command to run, each prefixed by its phase. */
        public List<String> commands() {
            List<String> all = new ArrayList<>();
            // For an install with preInstall ["a"] and postInstall ["b"] the result is
            // ["pre_install: a", "post_install: b"]; pre commands always come before post
            // commands.
            if (!uninstall) {
                for (String command : preInstall) all.add("pre_install: " + command);
                for (String command : postInstall) all.add("post_install: " + command);
            } else {
                for (String command : preUninstall) all.add("pre_uninstall: " + command);
                for (String command : postUninstall) all.add("post_uninstall: " + command);
            }
            return all;
        }

        @Override public String toString() {
            // For example "id (uninstall) [pre_uninstall: x]"; an install adds no marker.
            return identity + (uninstall ? " (uninstall)" : "") + " " + commands();
        }
    }
}
