/*
 * Tests the JsonValues helpers for building JSON Pointers, comparing values, searching for nulls
 * and handling number text.
 */
package org.zenlavel.launcher.core.mods.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import org.junit.Test;

public class JsonValuesTest {
    private static JsonElement j(String text) {
        return JsonParser.parseString(text);
    }

    @Test
    public void pointersEscapeTokens() {
        assertEquals("/a/b~1c", JsonValues.child("/a", "b/c"));
        // ~ becomes ~0 before / becomes ~1, so the token a~1/ turns into a~01~1 and not a~01~01;
        // an integer token is appended as digits.
        assertEquals("/a~01~1/2", JsonValues.child(JsonValues.child("", "a~1/"), 2));
    }

    @Test
    public void equalityFollowsJsonSchema() {
        // Numbers compare by value, so 1, 1.0, 1e0 and 1.00 match; object member order is ignored,
        // but array order counts.
        assertTrue(JsonValues.equal(j("{\"a\":1,\"b\":[1.0,\"x\"]}"), j("{\"b\":[1e0,\"x\"],\"a\":1.00}")));
        assertFalse(JsonValues.equal(j("[1,2]"), j("[2,1]")));
        assertFalse(JsonValues.equal(j("{\"a\":1}"), j("{\"a\":1,\"b\":2}")));
        assertFalse(JsonValues.equal(j("true"), j("1")));
        assertFalse(JsonValues.equal(j("\"1\""), j("1")));
        assertFalse(JsonValues.equal(j("\"true\""), j("true")));
        // A Java null differs from JSON null, yet two Java nulls are equal, and hasNull treats
        // null as holding one.
        assertFalse(JsonValues.equal(null, JsonNull.INSTANCE));
        assertTrue(JsonValues.equal(JsonNull.INSTANCE, j("null")) && JsonValues.equal(null, null));
        assertTrue(JsonValues.hasNull(j("{\"a\":[1,{\"b\":null}]}")) && JsonValues.hasNull(null));
        assertFalse(JsonValues.hasNull(j("{\"a\":[1,{\"b\":false}]}")));
    }

    @Test
    public void numbersFollowJsonGrammar() {
        assertTrue(JsonValues.validNumber("-0.5e+3"));
        for (String bad : new String[] {"01", "1.", ".5", "+1", " 1", "1e", null}) {
            assertFalse(bad, JsonValues.validNumber(bad));
        }
        // numberText keeps the written scale, trailing zero included, and writes an exponent with
        // an explicit sign.
        assertEquals("1.50", JsonValues.numberText(JsonValues.number("1.50")));
        assertEquals("1E+3", JsonValues.numberText(JsonValues.number("1E3")));
    }
}
