/*
 * Expands {{ }} blocks in a text against a JSON object. render copies the literal spans, applies
 * trim markers by cutting what it has already written or by skipping input, locates each closing
 * brace pair with find (which ignores braces inside string literals), and passes the body to
 * value. value drops a comment, returns literals directly, decodes quoted strings through unquote,
 * and otherwise walks a dotted path from the root down to a primitive. Every form it does not
 * support fails with an IllegalArgumentException, so a partly rendered result is never returned.
 */
package org.zenlavel.launcher.core.packages.engine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;

import com.google.gson.JsonNull;

/**
 * Renders a small template subset against a JSON object: {@code {{ expr }}} interpolation of
 * literals and dotted member paths, whitespace-trimming markers ({@code -} / {@code ~}) on either
 * side of the braces, and {@code #} comments. Anything beyond that throws rather than rendering
 * subtly wrong.
 */
final class Template {

    private Template() {}

    /** Expands every {@code {{ ... }}} in {@code text} against {@code root}. Text outside the braces is kept. */
    public static String render(String text, JsonObject root) {
        if (text.contains("{%{")) throw unsupported("{%{");

        var out = new StringBuilder();
        int i = 0;

        while (true) {
            int start = text.indexOf("{{", i);
            if (start < 0) break;

            out.append(text, i, start);

            int exprStart = start + 2;
            // The character right after the opening braces picks the left trim. A '-' removes all
            // whitespace already written, a '~' removes only spaces and tabs, and a third brace is
            // rejected. A text ending in {{ yields 0 here and later fails as unterminated.
            char lead = exprStart < text.length() ? text.charAt(exprStart) : 0;
            if (lead == '-' || lead == '~') {
                trim(out, lead == '-');
                exprStart += 1;
            } else if (lead == '{') throw unsupported("{{{");

            int[] closed = find(text, exprStart);
            if (closed == null) throw new IllegalArgumentException("unterminated code block");
            int end = closed[0];
            // closed[1] is the character just before }}, and it counts as a marker only inside the
            // body, so {{-}} does not reuse the opening '-' as a closing one.
            char tail = closed[1] >= exprStart ? text.charAt(closed[1]) : 0;
            boolean trimAfter = tail == '-' || tail == '~';
            // With a closing marker the body stops before it, so {{ x -}} gives the body ' x '.
            if (trimAfter) end = closed[1];

            String body = text.substring(exprStart, end);
            out.append(value(body, root));

            // continue after the closing braces, trimming following whitespace if requested
            i = closed[0] + 2;
            if (trimAfter) i = skip(text, i, tail == '-');
        }

        return out.append(text, i, text.length()).toString();
    }

    /** Finds the '}}' that closes the expression starting at [from], honouring string literals. */
    private static int[] find(String text, int from) {
        char quote = 0;
        // The loop normally stops one character short of the end so the }} test can read i+1.
        // Inside an open quote it may reach the last character. A backslash skips the next
        // character, except in backtick strings.
        for (int i = from; i + 1 < text.length() || (quote != 0 && i < text.length()); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == '\\' && quote != '`') i++;
                else if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'' || c == '`') quote = c;
            else if (c == '}' && text.charAt(i + 1) == '}') return new int[]{i, i - 1};
        }
        return null;
    }

    /**
     * With '-' all following whitespace is skipped. With '~' only spaces and tabs are skipped,
     * plus at most one CRLF or LF, so blank lines after that first break are kept.
     */
    private static int skip(String text, int i, boolean all) {
        if (all) {
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
            return i;
        }
        while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) i++;
        if (text.startsWith("\r\n", i)) return i + 2;
        if (i < text.length() && text.charAt(i) == '\n') return i + 1;
        return i;
    }

    private static void trim(StringBuilder out, boolean all) {
        // Works backwards from the end of the output. With '~' it stops at the first character
        // that is not a space or tab, so earlier lines stay intact.
        int n = out.length();
        while (n > 0 && (all ? Character.isWhitespace(out.charAt(n - 1)) : out.charAt(n - 1) == ' ' || out.charAt(n - 1) == '\t')) n--;
        out.setLength(n);
    }

    private static String unquote(String s, char quote) {
        var r = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The outer quotes are already removed, so an unescaped matching quote means the body
            // holds more than one string, as in 'a' 'b'.
            if (c == quote) throw unsupported("several expressions");
            if (c != '\\') {
                r.append(c);
                continue;
            }
            if (++i == s.length()) throw unsupported("escape at end");
            char e = s.charAt(i);
            switch (e) {
                case 'n' -> r.append('\n');
                case 't' -> r.append('\t');
                case 'r' -> r.append('\r');
                case '\\', '\'', '"' -> r.append(e);
                default -> throw unsupported("escape \\" + e);
            }
        }
        return r.toString();
    }

    private static IllegalArgumentException unsupported(String construct) {
        return new IllegalArgumentException("unsupported template construct: " + construct);
    }

    private static String value(String s, JsonObject root) {
        // A '#' opens a comment when the expression contains no quotes: drop it and whatever follows.
        int hash = s.indexOf('#');
        if (hash >= 0 && s.indexOf('"') < 0 && s.indexOf('\'') < 0) s = s.substring(0, hash);
        s = s.trim();
        // An empty body, including one left empty by a comment, and a bare null both render as
        // nothing.
        if (s.isEmpty() || s.equals("null")) return "";
        if (s.equals("true") || s.equals("false")) return s;
        char q = s.charAt(0);
        // A quoted body must start and end with the same quote. A lone quote falls through to the
        // path check and fails there.
        if ((q == '"' || q == '\'') && s.length() >= 2 && s.charAt(s.length() - 1) == q)
            return unquote(s.substring(1, s.length() - 1), q);
        // A plain integer literal renders as written.
        if (s.matches("[0-9]+")) return s;

        // Only dotted identifier paths are supported; statements and keywords fail as unsupported.
        var ident = "[A-Za-z_][A-Za-z0-9_]*";
        if (!s.matches(ident + "(\\s*\\.\\s*" + ident + ")*")
            || s.matches("(if|else|end|for|in|while|func|ret|break|continue|case|when|with|wrap|import|capture|readonly|tablerow|include)\\b.*"))
            throw unsupported(s);

        // follow each member; a missing or null member before the last one is an error
        var parts = s.split("\\s*\\.\\s*");
        JsonElement node = root.get(parts[0]);
        for (int p = 1; p < parts.length; p++) {
            if (node == null || node instanceof JsonNull)
                throw new IllegalArgumentException("'" + s + "': member of null");
            // Descending through anything that is not an object, such as an array or a primitive,
            // is rejected.
            if (!(node instanceof JsonObject obj)) throw unsupported(s);
            node = obj.getAsJsonObject().get(parts[p]);
        }

        // A missing or null final member renders as empty, unlike a missing or null member earlier
        // in the path.
        if (node == null || node instanceof JsonNull) return "";
        if (!(node instanceof JsonPrimitive)) throw unsupported(s + " (an object or array)");
        JsonPrimitive prim = node.getAsJsonPrimitive();
        if (prim.isNumber()) {
            Number number = prim.getAsNumber();
            // toPlainString keeps BigDecimal out of exponent notation, so 1E+3 renders as 1000.
            return number instanceof BigDecimal b ? b.toPlainString() : number.toString();
        }
        return prim.getAsString();
    }
}
