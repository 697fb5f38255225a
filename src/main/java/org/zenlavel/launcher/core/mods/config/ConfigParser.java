/*
 * Converts configuration text to Gson's JSON model and back. parse picks a reader by the
 * ConfigFiles format, running JSON through relax first so files with comments and trailing commas
 * still load. marshal picks a writer and refuses a TOML document whose root is not an object. JSON
 * output comes from a recursive writer here, with a fixed two-space layout and its own string
 * escaping; TOML output is left to TomlWriter. Failures on either side surface as ConfigException
 * with code PARSE or VALUE.
 */
package org.zenlavel.launcher.core.mods.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.zenlavel.launcher.core.packages.engine.TextFormats;
import org.zenlavel.launcher.core.packages.engine.TomlWriter;

/**
 * Reads JSON and TOML configuration files into the JSON model, and writes
 * them back out.
 *
 * <p>JSON is read leniently: comments are treated as if they were not there,
 * and a trailing comma as if it had not been written (see {@link #relax}).
 */
public final class ConfigParser {

    private ConfigParser() {
        // static only
    }

    /** Parses {@code text} of {@code format} to the JSON model. */
    public static JsonElement parse(String format, String text) throws ConfigException {
        final JsonElement parsed;
        try {
            if (ConfigFiles.FORMAT_JSON.equals(format)) {
                // The text is encoded to UTF-8 bytes because both readers take bytes.
                parsed = TextFormats.parseJson(
                        relax(text).getBytes(StandardCharsets.UTF_8));
            } else if (ConfigFiles.FORMAT_TOML.equals(format)) {
                parsed = TextFormats.parseToml(
                        text.getBytes(StandardCharsets.UTF_8));
            } else {
                throw new ConfigException(ConfigException.PARSE,
                        "unknown format " + format);
            }
        } catch (IllegalArgumentException e) {
            // Reader errors arrive as IllegalArgumentException and keep their message.
            throw new ConfigException(ConfigException.PARSE, e.getMessage(), e);
        } catch (StackOverflowError e) {
            // Deeply nested input exhausts the recursive parser.
            throw new ConfigException(ConfigException.PARSE,
                    "nested too deeply");
        }
        return parsed;
    }

    /** Renders {@code root} as text of {@code format}. A TOML document has to be a table. */
    public static String marshal(String format, JsonElement root) throws ConfigException {
        try {
            if (ConfigFiles.FORMAT_JSON.equals(format)) {
                return writeJson(root);
            }
            if (ConfigFiles.FORMAT_TOML.equals(format)) {
                // Only an object root can be written as a TOML document.
                if (!root.isJsonObject()) {
                    throw new ConfigException(ConfigException.VALUE,
                            "A TOML document is a table.");
                }
                return TomlWriter.document(root.getAsJsonObject());
            }
        } catch (IllegalArgumentException e) {
            throw new ConfigException(ConfigException.VALUE, e.getMessage(), e);
        }
        // Reached only when the format is neither of the two constants.
        throw new ConfigException(ConfigException.VALUE, "unknown format " + format);
    }

    /**
     * Strips comments and trailing commas from JSON text.
     *
     * <p>The first pass removes {@code //} and {@code /* *}{@code /} comments
     * outside strings; the second drops a comma followed only by whitespace
     * and a closing bracket or brace.
     */
    public static String relax(String json) {
        StringBuilder stripped = new StringBuilder(json.length());
        final int n = json.length();

        boolean inString = false;
        boolean escaped = false;
        for (int i = 0; i < n; i++) {
            char c = json.charAt(i);
            if (inString) {
                stripped.append(c);
                // The character after a backslash is copied without ending the string, so an
                // escaped quote does not close it.
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
                stripped.append(c);
            } else if (c == '/' && i + 1 < n && json.charAt(i + 1) == '/') {
                // Skips the two slashes and the comment text up to the line break; the decrement
                // cancels the loop's increment, so the break itself is copied.
                i += 2;
                while (i < n && json.charAt(i) != '\n' && json.charAt(i) != '\r') i++;
                i--;
            } else if (c == '/' && i + 1 < n && json.charAt(i + 1) == '*') {
                int end = json.indexOf("*/", i + 2);
                // An unclosed block comment is kept as text from its start to the end, so it
                // reaches the parser unchanged.
                if (end < 0) {
                    stripped.append(json, i, n);
                    i = n;
                } else {
                    // Lands on the closing slash, and the loop's increment then moves past it.
                    i = end + 1;
                    // A space rather than nothing, so the comment still separates tokens.
                    stripped.append(' ');
                }
            } else {
                stripped.append(c);
            }
        }

        String uncommented = stripped.toString();
        StringBuilder out = new StringBuilder(uncommented.length());
        // The second pass keeps its own string tracking so a comma inside a string is never
        // dropped.
        inString = false;
        escaped = false;
        for (int i = 0; i < uncommented.length(); i++) {
            char c = uncommented.charAt(i);
            if (inString) {
                out.append(c);
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                out.append(c);
                inString = true;
            } else if (c == ',') {
                int next = i + 1;
                // Only space, tab and line breaks are skipped when looking ahead, since comments
                // are already gone.
                while (next < uncommented.length()
                        && (uncommented.charAt(next) == ' ' || uncommented.charAt(next) == '\t'
                        || uncommented.charAt(next) == '\n' || uncommented.charAt(next) == '\r')) {
                    next++;
                }
                // For example, [1, 2,\n] becomes [1, 2\n]: the comma is dropped and the whitespace
                // after it kept. A comma with nothing after it is kept.
                if (next >= uncommented.length()
                        || (uncommented.charAt(next) != '}' && uncommented.charAt(next) != ']')) {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // ---- writing ----------------------------------------------------------

    /** Renders {@code root} as JSON with two-space indentation and a final newline. */
    public static String writeJson(JsonElement root) {
        StringBuilder out = new StringBuilder();
        appendJson(out, root, 0);
        out.append('\n');
        return out.toString();
    }

    /** Appends {@code node} as JSON at depth {@code indent}. */
    private static void appendJson(StringBuilder out, JsonElement node, int indent) {
        // A Java null is written the same as JsonNull.
        if (node == null || node instanceof JsonNull) {
            out.append("null");
            return;
        }
        if (node instanceof JsonObject) {
            JsonObject object = node.getAsJsonObject();
            out.append('{');
            boolean first = true;
            Iterator<Map.Entry<String, JsonElement>> members = object.entrySet().iterator();
            while (members.hasNext()) {
                Map.Entry<String, JsonElement> member = members.next();
                // A comma goes before every member but the first, so none ever trails.
                if (!first) out.append(',');
                first = false;
                // Each member starts on its own line, one level deeper.
                indent(out, indent + 1);
                appendString(out, member.getKey());
                out.append(": ");
                appendJson(out, member.getValue(), indent + 1);
            }
            // An empty object stays on one line as {}.
            if (object.size() > 0) indent(out, indent);
            out.append('}');
            return;
        }
        if (node instanceof JsonArray) {
            JsonArray array = node.getAsJsonArray();
            out.append('[');
            for (int i = 0; i < array.size(); i++) {
                if (i > 0) out.append(',');
                indent(out, indent + 1);
                appendJson(out, array.get(i), indent + 1);
            }
            // An empty array likewise stays on one line as [].
            if (array.size() > 0) indent(out, indent);
            out.append(']');
            return;
        }
        final JsonPrimitive scalar = node.getAsJsonPrimitive();
        if (scalar.isString()) {
            appendString(out, scalar.getAsString());
        } else if (scalar.isBoolean()) {
            out.append(scalar.getAsBoolean());
        } else {
            // Any other primitive is a number, written through JsonValues.numberText.
            out.append(JsonValues.numberText(scalar));
        }
    }

    /**
     * Whether {@code c} is written as a {@code \}{@code u} escape: lone
     * surrogates, the byte-order mark, and unassigned, private-use, space,
     * line and paragraph separator and control characters, except a plain space.
     */
    private static boolean escapes(char c) {
        if (Character.isSurrogate(c)) return true;
        if (c == 0xFEFF) return true;
        // The plain space is a SPACE_SEPARATOR but stays literal; other space separators, such as
        // the no-break space, are escaped.
        if (c == ' ') return false;
        switch (Character.getType(c)) {
            case Character.UNASSIGNED:
            case Character.SPACE_SEPARATOR:
            case Character.LINE_SEPARATOR:
            case Character.PARAGRAPH_SEPARATOR:
            case Character.CONTROL:
            case Character.PRIVATE_USE:
                return true;
            default:
                return false;
        }
    }

    private static void indent(StringBuilder out, int depth) {
        out.append('\n');
        // Two spaces per level follow the newline.
        for (int i = 0; i < depth; i++) out.append("  ");
    }

    /** A JSON string, with JSON's short escapes and {@code \}{@code u} escapes. */
    private static void appendString(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // Quote and backslash must be escaped; the next five use JSON's short forms.
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (escapes(c)) {
                        out.append(String.format("\\u%04X", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
