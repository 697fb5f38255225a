package org.zenlavel.launcher.core.mods.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TomlScanner {
    static final int KV = 0, TABLE = 1, ARRAY_TABLE = 2;
    static final String ELEM_MARK = "\u0001";

    public static final class ScanException extends java.lang.Exception {
        public ScanException() {
            super("cannot locate the TOML statements", null, false, false);
        }
    }

    public static final class Stmt {
        int kind, keyLen;
        List<String> path;
        int start, end, vs, ve;
        boolean sec;
    }

    private final String src;
    private int pos;

    private TomlScanner(String s) { this.src = s; }

    private static boolean isBare(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
            || (c >= '0' && c <= '9') || c == '_' || c == '-';
    }

    public static boolean isElemToken(String k) { return k.startsWith(ELEM_MARK); }

    public static String elemToken(int i) { return ELEM_MARK + i; }

    public static String pathKey(List<String> p) { return String.join("\0", p); }

    private void skipSpaces() {
        while (pos < src.length() && (src.charAt(pos) == ' ' || src.charAt(pos) == '\t')) pos++;
    }

    private int lineEnd(int from) {
        int i = src.indexOf('\n', from);
        return i < 0 ? src.length() : i + 1;
    }

    private void endOfLine() throws ScanException {
        skipSpaces();
        if (pos >= src.length()) return;
        char c = src.charAt(pos);
        if (c == '#') pos = lineEnd(pos);
        else if (c == '\n') pos++;
        else if (c == '\r' && src.startsWith("\r\n", pos)) pos += 2;
        else throw new ScanException();
    }

    private String basicString() throws ScanException {
        StringBuilder out = new StringBuilder();
        int i = pos + 1; // skip the opening quote
        while (true) {
            if (i >= src.length()) throw new ScanException();
            char c = src.charAt(i);
            if (c == '"') { pos = i + 1; return out.toString(); }
            if (c == '\n') throw new ScanException();
            if (c == '\\') {
                int j = i + 1;
                if (j >= src.length()) throw new ScanException();
                char esc = src.charAt(j);
                switch (esc) {
                    case '"': out.append('"'); i = j + 1; break;
                    case '\\': out.append('\\'); i = j + 1; break;
                    case 'b': out.append('\b'); i = j + 1; break;
                    case 'f': out.append('\f'); i = j + 1; break;
                    case 'n': out.append('\n'); i = j + 1; break;
                    case 'r': out.append('\r'); i = j + 1; break;
                    case 't': out.append('\t'); i = j + 1; break;
                    case 'e': out.append((char) 0x1b); i = j + 1; break;
                    case 'u', 'U', 'x': {
                        int digits = esc == 'u' ? 4 : esc == 'U' ? 8 : 2;
                        j++;
                        if (j + digits > src.length()) throw new ScanException();
                        try {
                            long code = Long.parseLong(src.substring(j, j + digits), 16);
                            if (code > 0x10FFFF) throw new ScanException();
                            out.appendCodePoint((int) code);
                        } catch (IllegalArgumentException e) {
                            throw new ScanException();
                        }
                        i = j + digits;
                        break;
                    }
                    default:
                        throw new ScanException();
                }
            } else {
                out.append(c);
                i++;
            }
        }
    }

    private void stringValue() throws ScanException {
        char q = src.charAt(pos);
        String triple = String.valueOf(q) + q + q;
        if (src.startsWith(triple, pos)) {
            int i = pos + 3;
            while (true) {
                if (i >= src.length()) throw new ScanException();
                if (q == '"' && src.charAt(i) == '\\') { i += 2; continue; }
                if (src.startsWith(triple, i)) {
                    i += 3;
                    int extra = 0;
                    while (extra < 2 && i < src.length() && src.charAt(i) == q) { i++; extra++; }
                    pos = i;
                    return;
                }
                i++;
            }
        }
        int i = pos + 1;
        while (true) {
            if (i >= src.length()) throw new ScanException();
            char c = src.charAt(i);
            if (c == '\n') throw new ScanException();
            if (q == '"' && c == '\\') { i += 2; continue; }
            if (c == q) { pos = i + 1; return; }
            i++;
        }
    }

    private void nested() throws ScanException {
        int depth = 0;
        while (pos < src.length()) {
            char c = src.charAt(pos);
            switch (c) {
                case '"', '\'' -> stringValue();
                case '#' -> pos = lineEnd(pos);
                case '[', '{' -> { depth++; pos++; }
                case ']', '}' -> {
                    depth--;
                    pos++;
                    if (depth == 0) return;
                }
                default -> pos++;
            }
        }
        throw new ScanException();
    }

    private void value() throws ScanException {
        if (pos >= src.length()) throw new ScanException();
        char c = src.charAt(pos);
        switch (c) {
            case '[', '{' -> nested();
            case '"', '\'' -> stringValue();
            default -> {
                int start = pos;
                while (pos < src.length()) {
                    c = src.charAt(pos);
                    if (c == ' ' && pos - start == 10 && src.charAt(start + 4) == '-'
                        && src.charAt(start + 7) == '-' && pos + 1 < src.length()
                        && src.charAt(pos + 1) >= '0' && src.charAt(pos + 1) <= '9') {
                        // a date and a time may be separated by a space
                        pos++;
                        continue;
                    }
                    if (c == ' ' || c == '\t' || c == '\r' || c == '\n'
                        || c == '#' || c == ',' || c == ']' || c == '}') {
                        if (pos == start) throw new ScanException();
                        return;
                    }
                    pos++;
                }
                if (pos == start) throw new ScanException();
            }
        }
    }

    private List<String> key() throws ScanException {
        List<String> raws = new ArrayList<>();
        while (true) {
            skipSpaces();
            if (pos >= src.length()) throw new ScanException();
            char c = src.charAt(pos);
            if (c == '"') {
                raws.add(basicString());
            } else if (c == '\'') {
                int q = src.indexOf('\'', pos + 1);
                int nl = src.indexOf('\n', pos + 1);
                if (q < 0 || (nl >= 0 && nl < q)) throw new ScanException();
                raws.add(src.substring(pos + 1, q));
                pos = q + 1;
            } else if (isBare(c)) {
                int start = pos;
                while (pos < src.length() && isBare(src.charAt(pos))) pos++;
                raws.add(src.substring(start, pos));
            } else {
                throw new ScanException();
            }
            skipSpaces();
            if (pos < src.length() && src.charAt(pos) == '.') { pos++; continue; }
            break;
        }
        return raws;
    }

    private static List<String> canonical(List<String> raws, boolean isArrayTable,
                                          Map<String, Integer> arrayTables) {
        List<String> path = new ArrayList<>();
        int last = raws.size() - 1;
        for (int i = 0; i < raws.size(); i++) {
            path.add(raws.get(i));
            String key = pathKey(path);
            int count = arrayTables.getOrDefault(key, 0);
            if (i == last && isArrayTable) {
                // [[a.b]] declares one more element of the array table a.b
                arrayTables.put(key, count + 1);
                path.add(elemToken(count));
            } else if (i != last && count > 0) {
                // entries under a.b.* belong to its last element
                path.add(elemToken(count - 1));
            }
        }
        return path;
    }

    public static List<Stmt> scan(String text) throws ScanException {
        int bom = text.startsWith("\uFEFF") ? 1 : 0;
        TomlScanner s = new TomlScanner(text.substring(bom));
        List<Stmt> out = new ArrayList<>();
        Map<String, Integer> arrayTables = new HashMap<>();
        List<String> current = null;
        while (s.pos < s.src.length()) {
            int lineStart = s.pos;
            s.skipSpaces();
            if (s.pos >= s.src.length()) break;
            char c = s.src.charAt(s.pos);
            if (c == '\n' || c == '\r' || c == '#') {
                s.pos = s.lineEnd(s.pos);
                continue;
            }
            if (c == '[') {
                boolean isArrayTable = s.src.startsWith("[[", s.pos);
                s.pos += isArrayTable ? 2 : 1;
                List<String> raws = s.key();
                if (!s.src.startsWith("]", s.pos)) throw new ScanException();
                s.pos++;
                if (isArrayTable) {
                    if (!s.src.startsWith("]", s.pos)) throw new ScanException();
                    s.pos++;
                }
                s.endOfLine();
                current = canonical(raws, isArrayTable, arrayTables);
                Stmt t = new Stmt();
                t.kind = isArrayTable ? ARRAY_TABLE : TABLE;
                t.path = current;
                t.start = lineStart + bom;
                t.end = s.pos + bom;
                t.sec = true;
                out.add(t);
            } else {
                List<String> raws = s.key();
                s.skipSpaces();
                if (s.pos >= s.src.length() || s.src.charAt(s.pos) != '=') throw new ScanException();
                s.pos++;
                s.skipSpaces();
                int vs = s.pos;
                s.value();
                int ve = s.pos;
                s.endOfLine();
                List<String> path = new ArrayList<>();
                if (current != null) path.addAll(current);
                path.addAll(raws);
                Stmt t = new Stmt();
                t.kind = KV;
                t.path = path;
                t.start = lineStart + bom;
                t.end = s.pos + bom;
                t.vs = vs + bom;
                t.ve = ve + bom;
                t.sec = current != null;
                t.keyLen = raws.size();
                out.add(t);
            }
        }
        return out;
    }
}
