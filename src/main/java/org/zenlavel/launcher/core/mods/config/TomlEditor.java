/*
 * Applies the difference between two JSON views of a TOML document as text edits to the original
 * source, so untouched comments, ordering and formatting survive. edit scans the source into
 * statements and indexes them by path: leaves, headers, container prefixes and a count of [[...]]
 * headers per array. It then walks old against target; changed leaves get their value span
 * replaced, dropped keys queue ranges for removal, and new keys or tables are inserted at computed
 * offsets. apply splices everything into the source in one pass. When a change cannot be placed,
 * Unsupported is thrown, and render falls back to regenerating the whole document.
 */
package org.zenlavel.launcher.core.mods.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zenlavel.launcher.core.mods.config.TomlScanner.Stmt;
import org.zenlavel.launcher.core.packages.engine.TextFormats;
import org.zenlavel.launcher.core.packages.engine.TomlWriter;

public final class TomlEditor {
    /**
     * Built without a stack trace or suppressed exceptions; it only signals that render must
     * rewrite the whole document.
     */
    public static final class Unsupported extends Exception {
        public Unsupported() {
            super("the change cannot be made in place", null, false, false);
        }
    }

    /**
     * Replaces source characters from start up to end with text. seq records queue order so edits
     * at the same offset apply in the order they were made, and removal ranges use -1 so they sort
     * before them.
     */
    public static final class Edit {
        final int start;
        final int end;
        final String text;
        final int seq;

        public Edit(int start, int end, String text, int seq) {
            this.start = start;
            this.end = end;
            this.text = text;
            this.seq = seq;
        }
    }

    private final String src;
    private final List<Stmt> stmts;
    private final String nl;
    /**
     * Maps the path key of each key/value statement to that statement; headers does the same for
     * table and array-of-tables headers.
     */
    private final Map<String, Stmt> leaves = new HashMap<>();
    private final Map<String, Stmt> headers = new HashMap<>();
    /**
     * Path keys that are a proper prefix of some statement's path or are themselves headers; value
     * uses them to tell whether an old object exists as TOML structure.
     */
    private final Set<String> containers = new HashSet<>();
    /**
     * Number of [[...]] headers per array path, compared with the old array's length before
     * elements are edited in place.
     */
    private final Map<String, Integer> elems = new HashMap<>();
    private final List<Edit> edits = new ArrayList<>();
    /**
     * Character ranges [start, end) to delete; apply sorts and merges them.
     */
    private final List<int[]> removed = new ArrayList<>();

    private TomlEditor(String src, List<Stmt> stmts) {
        this.src = src;
        this.stmts = stmts;
        // New text uses CRLF if it appears anywhere in the source, otherwise LF.
        this.nl = src.contains("\r\n") ? "\r\n" : "\n";
    }

    public static String edit(String src, JsonObject old, JsonObject target)
            throws Unsupported, TomlScanner.ScanException {
        List<Stmt> stmts = TomlScanner.scan(src);
        TomlEditor e = new TomlEditor(src, stmts);
        for (Stmt s : stmts) {
            // kind 0 is a key/value line, 1 a table header, anything else an array-of-tables header
            if (s.kind == 0) {
                e.leaves.put(TomlScanner.pathKey(s.path), s);
            } else if (s.kind == 1) {
                e.headers.put(TomlScanner.pathKey(s.path), s);
            } else {
                e.headers.put(TomlScanner.pathKey(s.path), s);
                // The count is keyed by the header path without its last part, which is the same
                // key that value computes for the array.
                e.elems.merge(
                        TomlScanner.pathKey(
                                s.path.subList(0, s.path.size() - 1)), 1, Integer::sum);
            }
            // Registers every shorter prefix as a container, so a.b.c = 1 marks both a and a.b.
            for (int index = 1; index < s.path.size(); index++) {
                e.containers.add(TomlScanner.pathKey(s.path.subList(0, index)));
            }
            if (s.kind != 0) {
                e.containers.add(TomlScanner.pathKey(s.path));
            }
        }
        // All edits are queued before any text changes, so every offset refers to the original
        // src.
        e.object(new ArrayList<>(), old, target);
        return e.apply();
    }

    /**
     * Runs three passes: removals, then changes to keys present in both, then additions, each in
     * key order. Additions under one parent land at the same offset and keep this order through
     * seq.
     */
    private void object(List<String> path, JsonObject old, JsonObject target) throws Unsupported {
        for (String key : old.keySet()) {
            if (!target.has(key)) {
                remove(child(path, key));
            }
        }
        for (String key : old.keySet()) {
            if (!target.has(key)) {
                continue;
            }
            value(child(path, key), old.get(key), target.get(key));
        }
        for (String key : target.keySet()) {
            if (!old.has(key)) {
                add(path, key, target.get(key));
            }
        }
    }

    /**
     * Equal values produce no edit. A value written as its own key/value line is replaced by its
     * inline form whatever the old or new type. Otherwise an object must be a known container and
     * must stay an object. An array must be a non-empty array of tables whose header count matches
     * its old length and must stay an array of objects; elements are then diffed by element token,
     * extra old ones are removed and new ones are appended.
     */
    private void value(List<String> path, JsonElement old, JsonElement target) throws Unsupported {
        if (JsonValues.equal(old, target)) {
            return;
        }
        String key = TomlScanner.pathKey(path);
        Stmt leaf = leaves.get(key);
        if (leaf != null) {
            replace(leaf.vs, leaf.ve, inline(target));
            return;
        }
        if (old.isJsonObject()) {
            if (!target.isJsonObject() || !containers.contains(key)) {
                throw new Unsupported();
            }
            object(path, old.getAsJsonObject(), target.getAsJsonObject());
            return;
        }
        if (!old.isJsonArray()) {
            throw new Unsupported();
        }
        JsonArray oldArray = old.getAsJsonArray();
        if (!target.isJsonArray()
                || elems.getOrDefault(key, 0) != oldArray.size()
                || oldArray.size() == 0) {
            throw new Unsupported();
        }
        JsonArray targetArray = target.getAsJsonArray();
        for (JsonElement item : targetArray) {
            if (!item.isJsonObject()) {
                throw new Unsupported();
            }
        }
        for (int index = 0; index < oldArray.size() && index < targetArray.size(); index++) {
            value(child(path, TomlScanner.elemToken(index)),
                    oldArray.get(index), targetArray.get(index));
        }
        for (int index = targetArray.size(); index < oldArray.size(); index++) {
            remove(child(path, TomlScanner.elemToken(index)));
        }
        for (int index = oldArray.size(); index < targetArray.size(); index++) {
            addElement(path, targetArray.get(index).getAsJsonObject());
        }
    }

    /**
     * Tables and arrays of tables go to addTable; any other value becomes a key = inline value
     * line at the position keyPosition picks.
     */
    private void add(List<String> parent, String key, JsonElement value) throws Unsupported {
        if (TomlWriter.isTable(value) || TomlWriter.isTableArray(value)) {
            addTable(parent, key, value);
            return;
        }
        String scalar = inline(value);
        List<String> full = new ArrayList<>();
        // keyPosition may fill full with a dotted prefix: when parent a.b exists only through a
        // line b.y = 1 under [a], full becomes [b] and the new line reads b.key = value after it.
        int at = keyPosition(parent, full);
        full.add(key);
        insertLines(at, TomlWriter.path(full) + " = " + scalar);
    }

    /**
     * Tables are never inserted inside array elements. The new table is rendered as a full
     * document under its full path and placed at the offset tablePosition picks.
     */
    private void addTable(List<String> parent, String key, JsonElement table) throws Unsupported {
        noElement(parent);
        List<String> full = child(parent, key);
        insertBlock(tablePosition(parent), TomlWriter.document(wrap(full, table)));
    }

    /**
     * Appends [[path]] after the last statement under the array, followed by the element's keys.
     * When TomlWriter's output for the wrapped element leads with a [path] header, that header is
     * stripped, because the [[path]] line takes its place.
     */
    private void addElement(List<String> path, JsonObject element) throws Unsupported {
        noElement(path);
        String head = "[[" + TomlWriter.path(path) + "]]\n";
        String extra = "";
        if (element.size() > 0) {
            extra = TomlWriter.document(wrap(path, element));
            String table = "[" + TomlWriter.path(path) + "]\n";
            if (extra.startsWith(table)) {
                extra = extra.substring(table.length());
            }
        }
        insertBlock(arrayEnd(path), head + extra);
    }

    /**
     * Queues every statement at or below path; a header takes its section up to the next header.
     * Overlaps with other ranges are merged in apply.
     */
    private void remove(List<String> path) {
        for (Stmt s : stmts) {
            if (!hasPrefix(s.path, path)) {
                continue;
            }
            if (s.kind == 0) {
                removed.add(new int[] {s.start, s.end});
            } else {
                removed.add(new int[] {s.start, sectionEnd(s)});
            }
        }
    }

    /**
     * At root, the new line goes after the last key/value line before the first header; with none,
     * it goes at that header, or at the source end when there are no statements. Under an existing
     * header, it goes after that header's last key/value line. Otherwise it goes after the last
     * dotted-key line that spells parent, whose key must start at or above parent; if no such line
     * exists, Unsupported is thrown.
     */
    private int keyPosition(List<String> parent, List<String> newKey) throws Unsupported {
        if (parent.isEmpty()) {
            int end = src.length();
            int lastLeaf = -1;
            for (Stmt s : stmts) {
                if (s.kind != 0) {
                    end = s.start;
                    break;
                }
                lastLeaf = s.end;
            }
            if (lastLeaf >= 0) {
                return lastLeaf;
            }
            return end;
        }
        Stmt header = headers.get(TomlScanner.pathKey(parent));
        if (header != null) {
            int end = header.end;
            boolean after = false;
            for (Stmt s : stmts) {
                if (s == header) {
                    after = true;
                    continue;
                }
                if (!after) {
                    continue;
                }
                if (s.kind != 0) {
                    break;
                }
                end = s.end;
            }
            return end;
        }
        int body = -1;
        for (Stmt s : stmts) {
            if (s.kind == 0 && s.path.size() > parent.size()
                    && hasPrefix(s.path, parent)) {
                int keyStart = s.path.size() - s.keyLen;
                if (keyStart > parent.size()) {
                    throw new Unsupported();
                }
                body = s.end;
                newKey.clear();
                newKey.addAll(s.path.subList(keyStart, parent.size()));
            }
        }
        if (body < 0) {
            throw new Unsupported();
        }
        return body;
    }

    /**
     * Returns the largest end among statements under parent that have sec set. For the root, or
     * when none match, it falls back to the end of the last statement, or to the source length
     * when there are no statements.
     */
    private int tablePosition(List<String> parent) {
        int last = -1;
        for (Stmt s : stmts) {
            if (parent.isEmpty() || !hasPrefix(s.path, parent) || !s.sec) {
                continue;
            }
            if (s.end > last) {
                last = s.end;
            }
        }
        if (last < 0) {
            for (Stmt s : stmts) {
                if (s.end > last) {
                    last = s.end;
                }
            }
        }
        return last < 0 ? src.length() : last;
    }

    /**
     * Largest statement end under path, so a new element follows the contents of the last existing
     * element.
     */
    private int arrayEnd(List<String> path) {
        int last = -1;
        for (Stmt s : stmts) {
            if (hasPrefix(s.path, path) && s.end > last) {
                last = s.end;
            }
        }
        return last < 0 ? src.length() : last;
    }

    /**
     * Returns the end of the last key/value line directly after the header, or the header's own
     * end. The scan stops at the next header of any kind, so a nested [a.b] after [a] is not
     * included; remove queues it separately.
     */
    private int sectionEnd(Stmt header) {
        int end = header.end;
        boolean after = false;
        for (Stmt s : stmts) {
            if (s == header) {
                after = true;
                continue;
            }
            if (!after) {
                continue;
            }
            if (s.kind != 0) {
                break;
            }
            end = s.end;
        }
        return end;
    }

    private void replace(int start, int end, String text) {
        edits.add(new Edit(start, end, text, edits.size()));
    }

    private void insert(int at, String text) {
        edits.add(new Edit(at, at, text, edits.size()));
    }

    /**
     * Converts LF to the source line ending and ensures a blank line before the block. After "x =
     * 1\n" in an LF source, the first check adds nothing and the second adds one \n, which leaves
     * a blank line.
     */
    private void insertBlock(int at, String content) {
        String eol = nl;
        String text = content.replace("\n", eol);
        if (at > 0) {
            if (src.charAt(at - 1) != '\n') {
                text = nl + text;
            }
            String prefix = src.substring(0, at);
            if (!prefix.endsWith(nl + nl)) {
                text = nl + text;
            }
        }
        insert(at, text);
    }

    /**
     * Adds a line ending before the text when inserting mid-line, as after a last line that has no
     * trailing newline.
     */
    private void insertLines(int at, String line) {
        String text = new StringBuilder(line).append(nl).toString();
        if (at > 0 && src.charAt(at - 1) != '\n') {
            text = nl + text;
        }
        insert(at, text);
    }

    /**
     * Removal ranges are sorted and merged, touching ones included, so [10,30) and [20,40) become
     * [10,40). All edits are then sorted by start, and removals come first on a tie. An edit that
     * starts inside text an earlier edit already consumed is skipped.
     */
    private String apply() {
        removed.sort(TomlEditor::compareRangeStarts);
        ArrayList<int[]> merged = new ArrayList<>();
        for (int[] range : removed) {
            if (!merged.isEmpty() && range[0] <= merged.get(merged.size() - 1)[1]) {
                int last = merged.get(merged.size() - 1)[1];
                if (range[1] > last) {
                    merged.get(merged.size() - 1)[1] = range[1];
                }
            } else {
                merged.add(new int[] {range[0], range[1]});
            }
        }
        ArrayList<Edit> all = new ArrayList<>(edits);
        for (int[] range : merged) {
            all.add(new Edit(range[0], range[1], "", -1));
        }
        Collections.sort(all, TomlEditor::compareEditPositions);
        StringBuilder out = new StringBuilder();
        int position = 0;
        for (Edit edit : all) {
            if (edit.start < position) {
                continue;
            }
            out.append(src, position, edit.start);
            out.append(edit.text);
            position = edit.end;
        }
        out.append(src, position, src.length());
        return out.toString();
    }

    /**
     * Nests value under path from the innermost key outward, so [a, b] and 1 give {"a":{"b":1}};
     * with an empty path, value must already be an object.
     */
    private static JsonObject wrap(List<String> path, JsonElement value) {
        JsonElement result = value;
        for (int index = path.size() - 1; index >= 0; index--) {
            JsonObject object = new JsonObject();
            object.add(path.get(index), result);
            result = object;
        }
        return result.getAsJsonObject();
    }

    private static List<String> child(List<String> path, String key) {
        ArrayList<String> full = new ArrayList<>(path);
        full.add(key);
        return full;
    }

    /**
     * An element token anywhere in path means the target lies inside an array element.
     */
    private static void noElement(List<String> path) throws Unsupported {
        for (String part : path) {
            if (TomlScanner.isElemToken(part)) {
                throw new Unsupported();
            }
        }
    }

    private static boolean hasPrefix(List<String> full, List<String> prefix) {
        if (full.size() < prefix.size()) {
            return false;
        }
        for (int index = 0; index < prefix.size(); index++) {
            if (!full.get(index).equals(prefix.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Values TomlWriter cannot write inline become Unsupported, which sends render to a full
     * rewrite.
     */
    private static String inline(JsonElement value) throws Unsupported {
        try {
            return TomlWriter.inline(value);
        } catch (IllegalArgumentException e) {
            throw new Unsupported();
        }
    }

    /**
     * Edits the TOML text in place where possible. The edited text is kept only
     * if it parses back to the target; otherwise the whole document is written anew.
     */
    public static String render(String source, JsonObject old, JsonObject target)
            throws ConfigException {
        try {
            String edited = edit(source, old, target);
            JsonElement parsed = TextFormats.parseToml(
                    edited.getBytes(StandardCharsets.UTF_8));
            if (JsonValues.equal(parsed, target)) {
                return edited;
            }
        } catch (Unsupported
                | TomlScanner.ScanException
                | IllegalArgumentException
                | StackOverflowError ignored) {
            // Fall back to writing the whole document below.
        }
        // The full rewrite is built from target alone, so the source's comments and layout are
        // lost.
        try {
            return TomlWriter.document(target);
        } catch (IllegalArgumentException e) {
            throw new ConfigException("value", e.getMessage(), e);
        }
    }

    /**
     * Orders edits by start offset and breaks ties by seq, so removals with seq -1 come first and
     * inserts at one offset keep their queue order.
     */
    public static int compareEditPositions(Edit left, Edit right) {
        if (left.start != right.start) {
            return Integer.compare(left.start, right.start);
        }
        return Integer.compare(left.seq, right.seq);
    }

    /**
     * Compares start offsets only; apply's merge relies on ranges arriving in this order.
     */
    public static int compareRangeStarts(int[] left, int[] right) {
        return Integer.compare(left[0], right[0]);
    }
}
