/*
 * Collects what evaluating a document against its schema found. It keeps three maps keyed by JSON
 * pointer text: titles, descriptions, and issue lists in insertion order. add appends to one
 * pointer's list and at reads one place. below, hasErrorBelow and newErrorBelow look at a place
 * and everything nested under it, using the same prefix rule. newErrorBelow compares against an
 * earlier report to find the first issue whose key was not there before.
 */
package org.zenlavel.launcher.core.mods.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of evaluating one configuration file against the schema that
 * describes it: titles, descriptions and errors, keyed by JSON pointer.
 */
public final class ConfigReport {

    /** The row's display name, a copy of the schema's own {@code title}. */
    public final Map<String, String> titles = new HashMap<>();

    /** The row's description, a copy of the schema's own {@code description}. */
    public final Map<String, String> descriptions = new HashMap<>();

    /**
     * Error messages, keyed by JSON pointer.
     *
     * <p>The pointer is the full path, not the last segment.
     */
    public final Map<String, List<Issue>> errors = new LinkedHashMap<>();

    /** A report with no errors. */
    public static ConfigReport empty() {
        return new ConfigReport();
    }

    /** One thing wrong with one value. */
    public static final class Issue {
        public final String key;
        public final String message;

        public Issue(String key, String message) {
            this.key = key;
            this.message = message;
        }
    }

    public void add(String pointer, Issue issue) {
        // The list is created on first use, so a pointer present in errors always has at least one
        // issue.
        errors.computeIfAbsent(pointer, k -> new ArrayList<>()).add(issue);
    }

    /** The errors on exactly {@code pointer}, possibly none. */
    public List<Issue> at(String pointer) {
        List<Issue> list = errors.get(pointer);
        // A pointer with no entry gives a fresh empty list, never null; a pointer with an entry
        // gives the report's own list.
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Every error at or beneath {@code pointer}.
     *
     * <p>A pointer's separator boundary keeps one pointer from matching another
     * with a shared prefix.
     */
    public List<Issue> below(String pointer) {
        List<Issue> out = new ArrayList<>();
        for (Map.Entry<String, List<Issue>> entry : errors.entrySet()) {
            if (within(entry.getKey(), pointer)) out.addAll(entry.getValue());
        }
        return out;
    }

    /**
     * Whether anything at or beneath {@code pointer} fails.
     *
     * <p>This answers the same question as {@link #below(String)} without
     * building the list.
     */
    public boolean hasErrorBelow(String pointer) {
        for (String key : errors.keySet()) {
            if (within(key, pointer)) return true;
        }
        return false;
    }

    /**
     * The message of the first error at or beneath {@code pointer} whose key
     * {@code was} did not already have at the same place, or {@code null}.
     */
    public String newErrorBelow(ConfigReport was, String pointer) {
        for (Map.Entry<String, List<Issue>> entry : errors.entrySet()) {
            // Pointers are visited in the order add first saw them, because errors is a
            // LinkedHashMap.
            if (!within(entry.getKey(), pointer)) continue;
            for (Issue issue : entry.getValue()) {
                boolean existed = false;
                // An issue counts as old when the earlier report had an issue with the same key at
                // the same pointer; messages are not compared.
                for (Issue old : was.at(entry.getKey())) {
                    if (old.key.equals(issue.key)) {
                        existed = true;
                        break;
                    }
                }
                if (!existed) return issue.message;
            }
        }
        return null;
    }

    private static boolean within(String candidate, String pointer) {
        // For the pointer /a, both /a and /a/b match, but /ab does not.
        return candidate.equals(pointer) || candidate.startsWith(pointer + '/');
    }
}
