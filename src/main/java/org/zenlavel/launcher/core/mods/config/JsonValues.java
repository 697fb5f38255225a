/*
 * Gives the configuration code shared helpers over Gson's tree: it builds JSON Pointer locations
 * from keys and indexes, turns number primitives into BigDecimal, compares two values by JSON
 * Schema equality, finds a null anywhere in a value, and checks, parses and prints number text.
 * Every member is static and holds no state. equal and hasNull recurse through objects and arrays,
 * and equal relies on decimal so that 1, 1.0 and 1e0 compare as the same number.
 */
package org.zenlavel.launcher.core.mods.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * Helper routines for reading values out of Gson's tree.
 */
public final class JsonValues
{
	/**
	 * The grammar of a JSON number, and no other.
	 */
	private static final Pattern NUMBER =
			Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

	private JsonValues()
	{
	}

	/** Extend a location with an object key. */
	public static String child(String parent, String key)
	{
		// The key is escaped so that a slash or tilde inside it cannot split the pointer:
		// child("/a", "b/c") gives "/a/b~1c".
		return parent + "/" + escapeToken(key);
	}

	/** Extend a location with an array index. */
	public static String child(String parent, int index)
	{
		return parent + "/" + index;
	}

	/** The numeric value of a JSON number. */
	public static BigDecimal decimal(JsonPrimitive number)
	{
		Number n = number.getAsNumber();
		if(n instanceof BigDecimal)
			return (BigDecimal)n;
		// Long and Integer convert exactly through longValue, and a BigDecimal passes through
		// unchanged.
		if(n instanceof Long || n instanceof Integer)
			return BigDecimal.valueOf(n.longValue());
		// Other Number types, such as Double, go through their decimal text rather than
		// BigDecimal(double), so 0.1 becomes 0.1 and not the binary expansion
		// 0.1000000000000000055...
		return new BigDecimal(n.toString());
	}

	/**
	 * Whether two values are equal in the JSON Schema sense of the word: the
	 * keys of objects do not take order into account, numbers are compared
	 * numerically, and a boolean is never taken to be a number.
	 */
	public static boolean equal(JsonElement a, JsonElement b)
	{
		// Two missing values are equal, and a missing value never equals a present one, not even a
		// JSON null.
		if(a == null || b == null)
			return a == b;
		if(a.isJsonNull() || b.isJsonNull())
			return a.isJsonNull() && b.isJsonNull();

		if(a.isJsonObject())
		{
			if(!b.isJsonObject())
				return false;
			JsonObject oa = a.getAsJsonObject();
			JsonObject ob = b.getAsJsonObject();
			// With equal sizes, finding every key of oa in ob with an equal value proves the key
			// sets match, so key order never matters.
			if(oa.size() != ob.size())
				return false;
			for(var e : oa.entrySet())
			{
				if(!ob.has(e.getKey()) ||
						!equal(e.getValue(), ob.get(e.getKey())))
					return false;
			}
			return true;
		}

		if(a.isJsonArray())
		{
			if(!b.isJsonArray())
				return false;
			JsonArray aa = a.getAsJsonArray();
			JsonArray ab = b.getAsJsonArray();
			if(aa.size() != ab.size())
				return false;
			// Arrays, unlike objects, compare position by position, so [1,2] and [2,1] differ.
			for(int i = 0; i < aa.size(); i++)
			{
				if(!equal(aa.get(i), ab.get(i)))
					return false;
			}
			return true;
		}

		if(!b.isJsonPrimitive())
			return false;
		JsonPrimitive pa = a.getAsJsonPrimitive();
		JsonPrimitive pb = b.getAsJsonPrimitive();
		boolean aNumber = pa.isNumber();
		boolean bNumber = pb.isNumber();
		// This runs before the boolean test, so a number matches only a number. compareTo ignores
		// scale, so 2.50 and 2.5 match where BigDecimal.equals would not.
		if(aNumber || bNumber)
			return aNumber && bNumber && decimal(pa).compareTo(decimal(pb)) == 0;

		boolean aBoolean = pa.isBoolean();
		boolean bBoolean = pb.isBoolean();
		// A boolean matches only a boolean, so true never equals the string "true".
		if(aBoolean || bBoolean)
			return aBoolean && bBoolean && pa.getAsBoolean() == pb.getAsBoolean();

		// Only strings remain on both sides at this point.
		return pa.getAsString().equals(pb.getAsString());
	}

	/**
	 * Whether a value, however far it extends, holds a {@code null}. A
	 * missing value counts as one.
	 */
	public static boolean hasNull(JsonElement element)
	{
		// The search is depth first and returns at the first null it meets.
		if(element == null || element.isJsonNull())
			return true;
		if(element.isJsonObject())
		{
			for(var e : element.getAsJsonObject().entrySet())
			{
				if(hasNull(e.getValue()))
					return true;
			}
		}
		else if(element.isJsonArray())
		{
			for(JsonElement item : element.getAsJsonArray())
			{
				if(hasNull(item))
					return true;
			}
		}
		return false;
	}

	/**
	 * Escape a location token for embedding in a JSON Pointer (RFC 6901).
	 * Must escape {@code ~} before {@code /}: a literal {@code ~1} in input
	 * must survive as {@code ~01}, not become {@code /}.
	 */
	public static String escapeToken(String token)
	{
		// For example, "a~b/c" becomes "a~0b~1c".
		return token.replace("~", "~0").replace("/", "~1");
	}

	/**
	 * A number from text that passes {@link #validNumber}.
	 *
	 * @throws NumberFormatException if the text is no number
	 */
	public static JsonPrimitive number(String text)
	{
		// BigDecimal accepts forms that JSON does not, such as "+1" or ".5", so validNumber is the
		// stricter gate. The value keeps its scale, so "1.50" stays 1.50.
		return new JsonPrimitive(new BigDecimal(text));
	}

	/** The text a number is written out under. */
	public static String numberText(JsonPrimitive number)
	{
		// For a value made by number this is BigDecimal.toString, which can use exponent form:
		// text "1E3" comes back as "1E+3".
		return number.getAsNumber().toString();
	}

	/** Whether the text is a number in JSON's grammar, not merely Java's. */
	public static boolean validNumber(String text)
	{
		// The whole text must match, so "01", "1." and " 1" are all rejected, and null gives false
		// rather than an exception.
		return text != null && NUMBER.matcher(text).matches();
	}
}
