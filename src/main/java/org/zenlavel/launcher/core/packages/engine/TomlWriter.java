/*
 * Converts a Gson JSON tree into TOML text. document starts a recursive table walk at the root
 * with an empty key path. Each level writes its plain key/value pairs first, then nested tables
 * under [a.b] headers, then arrays of tables as repeated [[a.b]] blocks, so no header captures
 * keys that belong to its parent. Any value that gets no header goes through inline, which renders
 * objects, arrays, strings, booleans and numbers on one line. A JSON null anywhere makes
 * serialization throw IllegalArgumentException.
 */
package org.zenlavel.launcher.core.packages.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serializes a JsonObject to TOML text.
 */
public final class TomlWriter {

    private TomlWriter() {
    }

    /**
     * Serialize the whole document.
     */
    public static String document(JsonObject root) {
        StringBuilder out = new StringBuilder();
        // The empty path means the root's own keys are written with no header at all.
        table(out, root, new ArrayList<>());
        return out.toString();
    }

    /**
     * TOML float: plain decimal form when the exponent lies in [-5, 15),
     * otherwise exponent form with a signed two-digit minimum exponent.
     */
    private static String formatDouble(double value) {
        // -0.0 == 0.0 is true, so both zeros enter here; Double.compare ranks -0.0 below 0.0,
        // which keeps the sign.
        if (value == 0.0) return Double.compare(value, 0.0) < 0 ? "-0" : "0";
        BigDecimal bd = new BigDecimal(Double.toString(value)).stripTrailingZeros();
        // Decimal exponent of the leading digit. For 1.5E20 the BigDecimal has unscaled value 15,
        // scale -19 and precision 2, so 2 - (-19) - 1 = 20. For 0.00012 it has unscaled value 12,
        // scale 5 and precision 2, giving -4, which is printed plainly.
        int exponent = bd.precision() - bd.scale() - 1;
        if (exponent >= -5 && exponent < 15) {
            return bd.toPlainString();
        }
        // Continuing 1.5E20, the digits "15" become mantissa "1.5" and the result is "1.5E+20". A
        // single digit gets no point, so 1.0E-7 yields "1E-07".
        String digits = bd.unscaledValue().abs().toString();
        StringBuilder mantissa = new StringBuilder();
        if (bd.signum() < 0) mantissa.append('-');
        mantissa.append(digits.charAt(0));
        if (digits.length() > 1) {
            mantissa.append('.').append(digits, 1, digits.length());
        }
        mantissa.append('E').append(exponent >= 0 ? '+' : '-');
        int abs = Math.abs(exponent);
        // Pads the exponent to at least two digits.
        if (abs < 10) mantissa.append('0');
        mantissa.append(abs);
        return mantissa.toString();
    }

    /**
     * Serialize a single value in inline form.
     */
    public static String inline(JsonElement element) {
        StringBuilder out = new StringBuilder();
        inline(out, element);
        return out.toString();
    }

    private static boolean isBare(char c) {
        return (c >= 'a' && c <= 'z')
                || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9')
                || c == '_' || c == '-';
    }

    private static boolean isHeaded(JsonElement e) {
        return isTable(e) || isTableArray(e);
    }

    /**
     * A non-empty object.
     */
    public static boolean isTable(JsonElement e) {
        // Empty objects are not tables, so they fall through to inline and render as {}.
        return e != null && e.isJsonObject() && e.getAsJsonObject().size() > 0;
    }

    /**
     * A non-empty array of objects, at least one of which holds a nested
     * table or an array containing an object.
     */
    public static boolean isTableArray(JsonElement e) {
        if (e == null || !e.isJsonArray()) return false;
        JsonArray array = e.getAsJsonArray();
        if (array.size() == 0) return false;
        for (JsonElement item : array) {
            // A single non-object element sends the whole array to inline form.
            if (!item.isJsonObject()) return false;
        }
        // Arrays of flat objects also return false and stay inline, for example [{ a = 1 }, { a =
        // 2 }]. Only an element holding a nested table or an array with an object forces [[...]]
        // blocks.
        for (JsonElement item : array) {
            for (Map.Entry<String, JsonElement> m : item.getAsJsonObject().entrySet()) {
                if (isTable(m.getValue())) return true;
                if (m.getValue().isJsonArray()) {
                    for (JsonElement child : m.getValue().getAsJsonArray()) {
                        if (child.isJsonObject()) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Render a key, quoting when it is empty or contains bare-unsafe characters.
     */
    public static String key(String text) {
        // An empty key must be quoted, giving "".
        if (text.isEmpty()) return quote(text);
        for (int i = 0; i < text.length(); ++i) {
            // Any character outside ASCII letters, digits, '_' and '-' forces quoting. A dot is
            // one of them, so the key "a.b" stays a single key and is not read as a path.
            if (!isBare(text.charAt(i))) return quote(text);
        }
        return text;
    }

    /**
     * Re-emit a number's lexical form; integers beyond the long range become floats.
     */
    public static String number(String text) {
        // The integer test is purely lexical: no '.', 'e' or 'E' in the text.
        boolean integer = text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0;
        if (integer) {
            try {
                return Long.toString(Long.parseLong(text));
            } catch (NumberFormatException e) {
                // Only integers outside the long range reach here. 9223372036854775808 becomes
                // 9.223372036854776E18, whose exponent 18 selects exponent form
                // "9.223372036854776E+18".
                double value = new BigInteger(text).doubleValue();
                // A BigInteger too large even for a double cannot be represented, so it is
                // rejected.
                if (Double.isInfinite(value)) throw new IllegalArgumentException("number out of range");
                String out = formatDouble(value);
                // Appending ".0" to a plain result with no point keeps the value a TOML float.
                if (out.indexOf('E') < 0 && out.indexOf('.') < 0) out = out + ".0";
                return out;
            }
        }
        // Text that already has a point or exponent is passed through unchanged.
        return text;
    }

    public static String path(List<String> path) {
        // Joins the segments with dots, sending each one through key, so a segment that contains a
        // dot is quoted rather than split.
        StringBuilder out = new StringBuilder();
        for (String segment : path) {
            if (out.length() > 0) out.append('.');
            out.append(key(segment));
        }
        return out.toString();
    }

    /**
     * Render a TOML basic string with escaping.
     */
    public static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
                case '\b':
                    out.append("\\b");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                default:
                    if (c < 0x20 || (c >= 0x7f && c <= 0x9f)) {
                        out.append(String.format("\\u%04X", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
        return out.toString();
    }

    private static void separate(StringBuilder out) {
        // Puts a blank line before each header, except when it is the first output.
        if (out.length() > 0) out.append('\n');
    }

    /**
     * Writes one table body. Path is the full key path of this table, so nested headers are
     * absolute dotted names.
     */
    private static void table(StringBuilder out, JsonObject object, List<String> path) {
        List<String> tables = new ArrayList<>();
        List<String> arrays = new ArrayList<>();
        // Entries are visited in the object's iteration order. Plain values are written at once,
        // while table and table-array keys are deferred, because in TOML every key after a header
        // belongs to that header.
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (isTable(entry.getValue())) tables.add(entry.getKey());
            else if (isTableArray(entry.getValue())) arrays.add(entry.getKey());
            else {
                out.append(key(entry.getKey()));
                out.append(" = ");
                inline(out, entry.getValue());
                out.append('\n');
            }
        }
        for (String name : tables) {
            JsonObject value = object.get(name).getAsJsonObject();
            List<String> sub = new ArrayList<>(path);
            sub.add(name);
            // A header is only needed when the table has entries of its own.
            boolean direct = false;
            // A table whose entries all get their own headers needs no header itself:
            // {a:{b:{c:1}}} emits only [a.b]. TOML defines a implicitly.
            for (Map.Entry<String, JsonElement> m : value.entrySet()) {
                if (!isHeaded(m.getValue())) {
                    direct = true;
                    break;
                }
            }
            if (direct) {
                separate(out);
                out.append('[').append(path(sub)).append("]\n");
            }
            table(out, value, sub);
        }
        for (String name : arrays) {
            List<String> sub = new ArrayList<>(path);
            sub.add(name);
            JsonArray items = object.get(name).getAsJsonArray();
            for (JsonElement item : items) {
                separate(out);
                // Each element gets its own [[path]] block. Any sub-table headers inside an
                // element use the same path prefix, and TOML attaches them to the most recent
                // element.
                out.append("[[").append(path(sub)).append("]]\n");
                table(out, item.getAsJsonObject(), sub);
            }
        }
    }

    private static void inline(StringBuilder out, JsonElement element) {
        // TOML has no null, so a null in a value position or inside an array aborts the whole
        // serialization.
        if (element == null || element.isJsonNull()) {
            throw new IllegalArgumentException("TOML has no null");
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // Special-cased so an empty object prints as {} rather than "{  }".
            if (object.size() == 0) {
                out.append("{}");
                return;
            }
            out.append("{ ");
            boolean first = true;
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (!first) out.append(", ");
                first = false;
                out.append(key(entry.getKey()));
                out.append(" = ");
                inline(out, entry.getValue());
            }
            out.append(" }");
            return;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            out.append('[');
            for (int i = 0; i < array.size(); ++i) {
                if (i > 0) out.append(", ");
                inline(out, array.get(i));
            }
            out.append(']');
            return;
        }
        JsonPrimitive p = element.getAsJsonPrimitive();
        // Strings are escaped by quote, and numbers are rebuilt from their text by number.
        if (p.isString()) out.append(quote(p.getAsString()));
        else if (p.isBoolean()) out.append(p.getAsBoolean());
        else out.append(number(p.getAsNumber().toString()));
    }
}
