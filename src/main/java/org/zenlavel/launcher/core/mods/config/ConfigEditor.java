/*
 * Holds one open configuration document in memory and applies edits to it as all-or-nothing steps.
 * Each of set, addMember, addElement and remove edits a deep copy of the root. Only apply swaps
 * that copy in, and only after ModConfigService.check accepts it; it also replaces the cached
 * report and marks the document dirty. Paths are lists of segments: an object member is named by
 * its key and an array element by its decimal index, and get, at, replace and child all walk them
 * the same way. pointer turns a path into the report's key. save writes the current root through
 * the service and clears the dirty flag.
 */
package org.zenlavel.launcher.core.mods.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * The document of one configuration file, as the editor holds it.
 *
 * <p>It keeps the {@link JsonElement} being read and changed, and the
 * {@linkplain ConfigReport report} evaluated from it.
 *
 * <p>Every change is applied to a copy and only lands here once the result
 * passed {@link ModConfigService#check}. The file itself is written only by
 * {@link #save}.
 *
 * <p>A change that cannot be applied is reported by {@link Outcome}.
 */
public final class ConfigEditor {

    /** Why a change could not be applied. */
    public enum Problem {
        /** The place is read-only: the document's own top-level "$schema". */
        READ_ONLY,
        /** TOML has no null value. */
        TOML_NULL,
        /** A member with that name already exists. */
        EXISTS,
        /** A member needs a name, and the name was left empty. */
        EMPTY_NAME,
        /**
         * The change made the document contradict its schema.
         *
         * <p>The reason worth showing is on {@link Outcome#reason}.
         */
        SCHEMA,
        /**
         * Any other refusal: the path did not lead to a node of the needed kind, an index was out
         * of range or not a number, or the check itself threw.
         */
        FAILED,
    }

    /**
     * The result of a change, rather than a thrown exception.
     *
     * <p>A schema refusal carries its reason in the outcome itself.
     */
    public static final class Outcome {
        public static Outcome ok() {
            return new Outcome(true, null, null, null);
        }

        /**
         * A refusal that carries only its kind; SCHEMA and EXISTS use the full constructor
         * instead, because they also carry text.
         */
        public static Outcome problem(Problem problem) {
            return new Outcome(false, null, problem, null);
        }

        public Outcome(boolean taken, String reason, Problem problem, String name) {
            this.taken = taken;
            this.reason = reason;
            this.problem = problem;
            this.name = name;
        }

        /** Whether the change landed in the document. */
        public final boolean taken;
        /** Set only for {@link Problem#SCHEMA}: what the schema refused. */
        public final String reason;
        /** Set when the change was not taken. */
        public final Problem problem;
        /** Set only for {@link Problem#EXISTS}: the name already in use. */
        public final String name;
    }

    private final ModConfigService service;
    /**
     * Name of the file relative to the mod, passed unchanged to check and save.
     */
    private final String rel;
    private final String format;
    /**
     * Taken from the read result; only when it is true does isReadOnly guard the single-segment
     * path $schema.
     */
    private final boolean schemaMember;

    /**
     * The current accepted document. Only apply replaces it, so a refused change leaves it
     * untouched.
     */
    private JsonElement root;
    private ConfigReport report;
    /**
     * Set by every accepted change and cleared by save.
     */
    private boolean dirty;

    public ConfigEditor(ModConfigService service, String rel,
                        ModConfigService.ReadResult result) {
        this.service = service;
        this.rel = rel;
        this.format = result.format;
        this.root = result.value;
        this.report = result.report;
        this.schemaMember = result.schemaMember;
    }

    // ---- reading ----------------------------------------------------------

    /** The value under {@code path}, or {@code null} when there is none there. */
    public JsonElement get(List<String> path) {
        // Walks one segment at a time. child returns null past a missing key, a bad index or a
        // scalar, and stays null once null, so a broken path yields null instead of throwing.
        JsonElement cur = root;
        for (String seg : path) cur = child(cur, seg);
        return cur;
    }

    public JsonElement root() {
        return root;
    }

    public ConfigReport report() {
        return report;
    }

    public boolean isToml() {
        return ConfigFiles.FORMAT_TOML.equals(format);
    }

    /** Whether anything has changed since this document was opened or last saved. */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Whether {@code path} is the document's own top-level "$schema" member,
     * which cannot be changed.
     */
    public boolean isReadOnly(List<String> path) {
        // Only a path of exactly one segment matches, so a nested member named $schema stays
        // editable: ["$schema"] is read-only, ["a", "$schema"] is not.
        return schemaMember && path.size() == 1 && "$schema".equals(path.get(0));
    }

    // ---- writing ----------------------------------------------------------

    /**
     * Sets the value at {@code path}.
     *
     * <p>On success the new value is adopted and the report is refreshed. On
     * failure nothing is taken.
     */
    public Outcome set(List<String> path, JsonElement value) {
        if (isReadOnly(path)) return Outcome.problem(Problem.READ_ONLY);
        // The whole tree is copied so the edit can be checked against the unchanged root and
        // dropped if refused.
        JsonElement next = root.deepCopy();
        if (path.isEmpty()) {
            // An empty path replaces the whole document; the caller's value is copied so later
            // changes to it cannot reach the accepted document.
            next = value.deepCopy();
        } else if (!replace(next, path, value.deepCopy())) {
            return Outcome.problem(Problem.FAILED);
        }
        // The check is pointed at the changed value's own place.
        return apply(next, pointer(path));
    }

    /** Adds a member to the object at {@code path}. */
    public Outcome addMember(List<String> path, String key, JsonElement value) {
        JsonElement next = root.deepCopy();
        JsonElement parent = at(next, path);
        // A missing parent, or one that is not an object, fails here.
        if (!(parent instanceof JsonObject)) return Outcome.problem(Problem.FAILED);
        // An empty key is refused even though JSON allows one.
        if (key.isEmpty()) return Outcome.problem(Problem.EMPTY_NAME);
        JsonObject object = (JsonObject) parent;
        // An existing member is never overwritten; the name in use comes back in the outcome.
        if (object.has(key)) {
            return new Outcome(false, null, Problem.EXISTS, key);
        }
        // Checked on the would-be path of the new member, so adding a top-level $schema is refused
        // when schemaMember is set.
        if (isReadOnly(append(path, key))) return Outcome.problem(Problem.READ_ONLY);
        object.add(key, value.deepCopy());
        // The check is pointed at the object that gained the member, not at the member.
        return apply(next, pointer(path));
    }

    /** Appends an element to the array at {@code path}. */
    public Outcome addElement(List<String> path, JsonElement value) {
        JsonElement next = root.deepCopy();
        JsonElement parent = at(next, path);
        // Only an existing array can be appended to; anything else fails.
        if (!(parent instanceof JsonArray)) return Outcome.problem(Problem.FAILED);
        ((JsonArray) parent).add(value.deepCopy());
        // The pointer handed on is the array's own.
        return apply(next, pointer(path));
    }

    /** Removes {@code path} from the document. */
    public Outcome remove(List<String> path) {
        // The root itself cannot be removed and gives FAILED; the read-only $schema gives
        // READ_ONLY.
        if (path.isEmpty() || isReadOnly(path)) {
            return Outcome.problem(path.isEmpty() ? Problem.FAILED : Problem.READ_ONLY);
        }
        JsonElement next = root.deepCopy();
        // The last segment names the member or index to drop; the rest leads to its parent.
        List<String> parentPath = path.subList(0, path.size() - 1);
        JsonElement parent = at(next, parentPath);
        String key = path.get(path.size() - 1);
        if (parent instanceof JsonObject) {
            // JsonObject.remove returns null when the key was absent, which counts as a failure.
            if (((JsonObject) parent).remove(key) == null) {
                return Outcome.problem(Problem.FAILED);
            }
        } else if (parent instanceof JsonArray) {
            try {
                // Array segments are decimal indices: the path ["list", "2"] removes the third
                // element and shifts the later ones down by one.
                int i = Integer.parseInt(key);
                JsonArray array = (JsonArray) parent;
                if (i < 0 || i >= array.size()) {
                    return Outcome.problem(Problem.FAILED);
                }
                array.remove(i);
            } catch (NumberFormatException e) {
                return Outcome.problem(Problem.FAILED);
            }
        } else {
            // The parent is missing or is a scalar, so there is nothing to remove from.
            return Outcome.problem(Problem.FAILED);
        }
        // The check is pointed at the parent, since the removed node no longer has a place.
        return apply(next, pointer(parentPath));
    }

    /** Checks a proposed document and adopts it when the check passes. */
    private Outcome apply(JsonElement next, String pointer) {
        ModConfigService.CheckResult checked;
        try {
            // The check receives both the accepted root and the proposal, plus the pointer of the
            // changed place.
            checked = service.check(rel, root, next, pointer);
        } catch (ConfigException e) {
            // A failing check is reported as FAILED; root, report and dirty stay as they were.
            return Outcome.problem(Problem.FAILED);
        }
        // Tested before the schema reason, so a null in a TOML document reports TOML_NULL whatever
        // the schema says.
        if (checked.nullRejected) return Outcome.problem(Problem.TOML_NULL);
        if (checked.reason != null) {
            return new Outcome(false, checked.reason, Problem.SCHEMA, null);
        }
        // The three fields change together, and only after every test has passed.
        root = next;
        report = checked.report;
        dirty = true;
        return Outcome.ok();
    }

    /** Writes the file back out. */
    public void save() throws ConfigException {
        // dirty is cleared only after the write returns; if it throws, the document stays dirty.
        service.save(rel, root);
        dirty = false;
    }

    // ---- navigation helpers -----------------------------------------------

    /** A copy of {@code path} with {@code segment} added at the end. */
    private static List<String> append(List<String> path, String segment) {
        // A new list, so the caller's path, possibly a subList view, is never changed.
        ArrayList<String> next = new ArrayList<>(path);
        next.add(segment);
        return next;
    }

    /** The node at {@code path}, or {@code null}. */
    private static JsonElement at(JsonElement root, List<String> path) {
        JsonElement cur = root;
        for (String seg : path) {
            cur = child(cur, seg);
            // Stops at the first missing step rather than walking on.
            if (cur == null) return null;
        }
        return cur;
    }

    /**
     * Replaces the existing value that {@code path} points at; {@code false}
     * when there is none there.
     */
    private static boolean replace(JsonElement root, List<String> path,
                                   JsonElement value) {
        // Expects a non-empty path; set handles the empty one before calling.
        JsonElement parent = at(root, path.subList(0, path.size() - 1));
        if (parent == null) return false;
        String seg = path.get(path.size() - 1);
        if (parent instanceof JsonObject) {
            // Only existing members are replaced; add on a present key overwrites its value.
            if (!((JsonObject) parent).has(seg)) return false;
            ((JsonObject) parent).add(seg, value);
            return true;
        }
        if (parent instanceof JsonArray) {
            try {
                int i = Integer.parseInt(seg);
                JsonArray array = (JsonArray) parent;
                if (i < 0 || i >= array.size()) return false;
                // From set the value is always a copy and so never null; the guard still stores
                // JsonNull rather than null in the array.
                array.set(i, value == null ? JsonNull.INSTANCE : value);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * One step of a path. It takes a member by name from an object or an element by decimal index
     * from an array. It gives null for a null node, a missing key, a negative or too-large index,
     * a non-numeric segment and any scalar.
     */
    private static JsonElement child(JsonElement node, String seg) {
        if (node == null) return null;
        if (node instanceof JsonObject) return ((JsonObject) node).get(seg);
        if (node instanceof JsonArray) {
            try {
                int i = Integer.parseInt(seg);
                JsonArray array = (JsonArray) node;
                if (i < 0 || i >= array.size()) return null;
                return array.get(i);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The JSON pointer to {@code path}, in the report's keying, built up
     * segment by segment.
     */
    public static String pointer(List<String> path) {
        // An empty path yields the starting text unchanged; each segment is appended by
        // JsonValues.child, so its escaping follows that helper.
        String text = "";
        for (String seg : path) {
            text = JsonValues.child(text, seg);
        }
        return text;
    }

    /** The JSON type name that {@link #newValue} and the UI agree on. */
    public static String typeOf(JsonElement node) {
        // A Java null and JsonNull both read as null.
        if (node == null || node instanceof JsonNull) return "null";
        if (node instanceof JsonObject) return "object";
        if (node instanceof JsonArray) return "array";
        // Anything else is a primitive, and string is the fallback after boolean and number.
        JsonPrimitive value = node.getAsJsonPrimitive();
        if (value.isBoolean()) return "boolean";
        if (value.isNumber()) return "number";
        return "string";
    }

    /**
     * A fresh value of {@code type}.
     *
     * <p>{@code text} is what a string, number or boolean starts as. A number
     * that is not a valid number gives {@code null}.
     */
    public static JsonElement newValue(String type, String text) {
        switch (type) {
            case "number":
                // Text that is not a valid number gives null, which callers must check before
                // using the result.
                return JsonValues.validNumber(text) ? JsonValues.number(text) : null;
            // Only the exact text true gives true; True, TRUE or any other text give false.
            case "boolean": return new JsonPrimitive(Boolean.valueOf("true".equals(text)));
            case "null": return JsonNull.INSTANCE;
            case "array": return new JsonArray();
            case "object": return new JsonObject();
            // Any type name not listed above, including string, gives a string primitive holding
            // text.
            default: return new JsonPrimitive(text);
        }
    }
}
