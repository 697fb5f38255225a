package org.zenlavel.launcher.core.packages.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;

public class TomlWriterTest {
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void writesKeysBeforeTablesAndArraysOfTables() {
        String toml = TomlWriter.document(json("{\"name\":\"x\",\"deps\":{\"a\":\"1\"},"
                + "\"nested\":{\"inner\":{\"k\":1}},"
                + "\"list\":[{\"t\":{\"v\":true}},{\"t\":{\"v\":false}}],"
                + "\"flat\":[{\"a\":1},{\"a\":2}],\"empty\":{},\"arr\":[1.50,\"s\"]}"));
        assertEquals("name = \"x\"\nflat = [{ a = 1 }, { a = 2 }]\nempty = {}\narr = [1.50, \"s\"]\n"
                + "\n[deps]\na = \"1\"\n"
                + "\n[nested.inner]\nk = 1\n"
                + "\n[[list]]\n\n[list.t]\nv = true\n"
                + "\n[[list]]\n\n[list.t]\nv = false\n", toml);
    }

    @Test
    public void quotesKeysAndEscapesStrings() {
        assertEquals("bare_-1", TomlWriter.key("bare_-1"));
        assertEquals("\"a.b\"", TomlWriter.key("a.b"));
        assertEquals("\"\"", TomlWriter.key(""));
        assertEquals("\"a\\\"b\\\\\\n\\t\\u0001\\u0085\"", TomlWriter.quote("a\"b\\\n\t\u0001\u0085"));
        assertEquals("x.\"y.z\"", TomlWriter.path(java.util.List.of("x", "y.z")));
    }

    @Test
    public void numbersKeepTheirFormAndBigIntegersBecomeFloats() {
        assertEquals("-5", TomlWriter.number("-5"));
        assertEquals("1e3", TomlWriter.number("1e3"));
        assertEquals("9.223372036854776E+18", TomlWriter.number("9223372036854775808"));
        assertEquals("1E+20", TomlWriter.number("100000000000000000000"));
        assertThrows(IllegalArgumentException.class, () -> TomlWriter.number("1" + "0".repeat(400)));
    }

    @Test
    public void nullIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> TomlWriter.document(json("{\"a\":[1,null]}")));
    }
}
