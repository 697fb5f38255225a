package org.zenlavel.launcher.core.packages.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class TextFormatsTest {

    private static JsonObject toml(String text) {
        return TextFormats.parseToml(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void bad(String toml) {
        assertThrows(toml, IllegalArgumentException.class, () -> toml(toml));
    }

    @Test
    public void jsonKeepsNumberTextAndIsStrict() {
        assertEquals("5.0", TextFormats.parseJson("{\"a\":5.0}".getBytes()).getAsJsonObject().get("a").getAsNumber().toString());
        for (String bad : new String[]{"{} x", "{'a':1}", "[1,]", "{\"a\":1,}"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> TextFormats.parseJson(bad.getBytes()));
        }
        assertThrows(IllegalArgumentException.class, () -> TextFormats.utf8(new byte[]{(byte) 0xC3}));
    }

    @Test
    public void tomlDocumentReadsIntoGsonTree() {
        JsonObject o = toml("# c\nformat_version = 3 # c\n\"quoted key\".'lit' = 'C:\\x'\n"
                + "site.\"a.b\" = +1_000\nnums = [0x1F, 0o17, 0b101, -0, 1.5e3, \n # c\n 'x',]\n"
                + "ml = \"\"\"\n  one \\\n   two\\t\\u00E9\\U0001F600\"\"\"\"\nraw = '''\nline\n'''\n"
                + "dates = [1979-05-27T07:32:00Z, 1979-05-27 07:32:00.999, 1979-05-27, 07:32:00]\n"
                + "inline = { a.b = true, c = [] }\n[tool.x]\ny = false\n[[arr]]\nn = 1\n[arr.sub]\nq = 2\n[[arr]]\n[tool]\nz = 1\n");
        assertEquals(JsonParser.parseString("{format_version:3,'quoted key':{lit:'C:\\\\x'},site:{'a.b':1000},"
                + "nums:[31,15,5,0,1500.0,'x'],ml:'  one two\\t\\u00e9\\ud83d\\ude00\"',raw:'line\\n',"
                + "dates:['1979-05-27T07:32:00Z','1979-05-27 07:32:00.999','1979-05-27','07:32:00'],"
                + "inline:{a:{b:true},c:[]},tool:{x:{y:false},z:1},arr:[{n:1,sub:{q:2}},{}]}"), o);
        assertEquals(Double.NEGATIVE_INFINITY, toml("x = -inf").get("x").getAsDouble(), 0);
        JsonObject doc = toml("a = 1\n[b.c]\nd = 'e'\n[[f]]\ng = {h = 2}\n");
        assertEquals(doc, toml(new String(TextFormats.writeToml(doc), StandardCharsets.UTF_8)));
    }

    @Test
    public void tomlRejectsRedefinitionAndBadValues() {
        for (String t : new String[]{"a = 1\na = 2", "[a]\n[a]", "a.b = 1\n[a.b]", "[a]\nb.c = 1\n[a.b]", "a = {}\n[a.b]",
                "a = [1]\n[[a]]", "[a.b.c]\n[a]\nb.c.d = 1", "a = 01", "a = 1__0", "a = 9223372036854775808", "a = .5",
                "a = 1979-02-30", "a = 'x", "a = \"\\q\"", "a = { b = 1, }", "a = {\nb = 1}", "a = 1 b = 2", "a = true1",
                "= 1", "a = \"x\u0001\"", "a = 1\r", "[[a]]\n[a]", "[p]\nt = { n = 1 }\nt.e = 2",
                "[[f]]\n[[f.v]]\n[f.v]", "a = [1,,2]", "a = 07:32", "a = \"\\uD800\"", "a = '''x''''''"}) {
            bad(t);
        }
    }

    @Test
    public void tomlAcceptsWhatTheSpecAllowsLater() {
        assertEquals(JsonParser.parseString("{x:{y:{z:{w:{}}},a:1}}"), toml("[x.y.z.w]\n[x]\na = 1"));
        assertEquals(JsonParser.parseString("{f:{a:{c:'r',t:{s:true}}}}"), toml("[f]\na.c = 'r'\n[f.a.t]\ns = true"));
        assertEquals(JsonParser.parseString("{q:'a \"\"\" b',r:\"''x''\"}"), toml("q = \"\"\"a \"\"\\\" b\"\"\"\r\nr = '''''x'''''"));
    }

    @Test
    public void writeAtomicallyReplacesTheFile() throws Exception {
        File dir = Files.createTempDirectory("tf").toFile();
        File target = new File(dir, "sub/config.toml");
        TextFormats.writeAtomically(target, "a".getBytes());
        TextFormats.writeAtomically(target, "b".getBytes());
        assertEquals("b", new String(Files.readAllBytes(target.toPath())));
        assertEquals(1, target.getParentFile().list().length);
    }
}
