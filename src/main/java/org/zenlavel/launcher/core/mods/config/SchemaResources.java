/*
 * Loads schema documents through a SchemaSource and answers references between them, caching each
 * document and each embedded resource by URI. Loading a document reads its draft from $schema and
 * computes its base URI. It then stores the document in resources, lets register walk it to index
 * every $id, $anchor and $dynamicAnchor, and lets resolveReferences follow every $ref, $dynamicRef
 * and $recursiveRef, so a broken reference fails the load at once. A reference is resolved against
 * the base URI of the place it appears in. The part before # picks a document, loaded on first
 * use, and the fragment is read as a JSON Pointer when it begins with a slash and as an anchor
 * name otherwise. Loc carries document, pointer, base and draft down through Keywords.walk, so
 * every subschema knows where it sits.
 */
package org.zenlavel.launcher.core.mods.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the schema resource a reference calls for, and indexes the
 * identifiers and anchors each loaded document holds.
 */
final class SchemaResources
{
	/**
	 * Draft numbers as draftOf returns them. Only DRAFT_4 changes behaviour here, by reading id in
	 * place of $id.
	 */
	static final int DRAFT_4 = 4;
	static final int DRAFT_6 = 6;
	static final int DRAFT_7 = 7;
	static final int DRAFT_2019 = 2019;
	static final int DRAFT_2020 = 2020;

	private final SchemaSource source;
	/** Each resource by its URI. */
	private final Map<String, Target> resources = new HashMap<>();
	/** Anchors and fragment identifiers, by URI and name. */
	private final Map<String, Target> anchors = new HashMap<>();

	public SchemaResources(SchemaSource source)
	{
		this.source = source;
	}

	/** A schema together with the place it sits at. */
	public static final class Target
	{
		final JsonElement schema;
		final Loc loc;

		public Target(JsonElement schema, Loc loc)
		{
			this.schema = schema;
			this.loc = loc;
		}
	}

	/** A place within one schema document. */
	public static final class Loc
	{
		/** The retrieval URI of the document. */
		final String doc;
		/** The JSON Pointer to this place. */
		final String ptr;
		/** The base URI that applies here, resource identifier included. */
		final URI base;
		final int draft;

		public Loc(String doc, String ptr, URI base, int draft)
		{
			this.doc = doc;
			this.ptr = ptr;
			this.base = base;
			this.draft = draft;
		}

		/**
		 * For example, document "s.json" with pointer "/properties/x" gives
		 * "s.json#/properties/x".
		 */
		public String key()
		{
			return doc + "#" + ptr;
		}

		/** The place at which an element sits. */
		public Loc sub(JsonElement element, String... tokens)
		{
			// Each token is escaped and the base is recomputed from the element, so entering a
			// subschema with its own $id moves the base for everything beneath it.
			StringBuilder ptr = new StringBuilder(this.ptr);
			for(String token : tokens)
				ptr.append('/').append(JsonValues.escapeToken(token));
			return new Loc(doc, ptr.toString(),
				SchemaResources.baseOf(element, base, draft), draft);
		}
	}

	/**
	 * The base URI an object sets for what lies below it: its {@code $id}
	 * ({@code id} in draft-04) resolved against the outer base, without a
	 * fragment. The outer base stays where there is no such identifier, it
	 * is only a fragment, or it cannot be resolved.
	 */
	private static URI baseOf(JsonElement element, URI base, int draft)
	{
		// A boolean schema or any other non-object carries no identifier.
		if(element == null || !element.isJsonObject())
			return base;
		String id = string(element.getAsJsonObject(), draft == DRAFT_4 ? "id" : "$id");
		if(id == null || id.isEmpty() || id.startsWith("#"))
			return base;
		// URI.resolve can throw unchecked exceptions, so those also fall back to the outer base.
		// For example, base dir/a.json with $id "b.json#x" resolves to dir/b.json#x and yields
		// dir/b.json.
		try
		{
			URI next = base.resolve(new URI(id));
			String text = next.toString();
			int hash = text.indexOf('#');
			return hash < 0 ? next : new URI(text.substring(0, hash));
		}
		catch(URISyntaxException | RuntimeException e)
		{
			return base;
		}
	}

	/** Which draft a schema's `$schema` declares. */
	public static int draftOf(JsonElement schema)
	{
		// A missing or non-primitive $schema, or a schema that is not an object, counts as
		// 2020-12.
		if(schema == null || !schema.isJsonObject()
			|| schema.getAsJsonObject().get("$schema") == null
			|| !schema.getAsJsonObject().get("$schema").isJsonPrimitive())
			return DRAFT_2020;

		String uri = schema.getAsJsonObject().get("$schema").getAsString();
		// Matching is by substring, tested oldest draft first, and any URI naming none of these
		// also falls through to 2020-12.
		if(uri.contains("draft-04"))
			return DRAFT_4;
		if(uri.contains("draft-06"))
			return DRAFT_6;
		if(uri.contains("draft-07"))
			return DRAFT_7;
		if(uri.contains("2019-09"))
			return DRAFT_2019;
		return DRAFT_2020;
	}

	/** Load a document and resolve the references within it. */
	public Target loadRoot(URI uri) throws SchemaException
	{
		// A root has no outer base to resolve against, and a document that is already loaded comes
		// back from the cache.
		return resolveUri(uri);
	}

	/** Follow a reference as seen from a place. */
	public Target resolve(String ref, Loc loc) throws SchemaException
	{
		URI uri;
		try
		{
			uri = new URI(ref);
		}
		catch(URISyntaxException e)
		{
			throw new SchemaException(ref + " is not a valid reference.");
		}

		URI resolved;
		try
		{
			// A relative reference resolves against the base of the place holding it, which
			// includes any $id above it, not against the retrieval URI.
			resolved = loc.base.resolve(uri);
		}
		catch(RuntimeException e)
		{
			throw new SchemaException("Cannot resolve " + ref + ".");
		}
		return resolveUri(resolved);
	}

	private Target resolveUri(URI resolved) throws SchemaException
	{
		// The raw fragment keeps its percent escapes, so decoding happens once, later in pointer
		// or decode.
		String fragment = resolved.getRawFragment();
		String withoutFragment = resolved.toString();
		int hash = withoutFragment.indexOf('#');
		if(hash >= 0)
			withoutFragment = withoutFragment.substring(0, hash);

		// Resources that register indexed from an $id inside another document are found here too,
		// so a reference to that identifier is answered without loading.
		Target doc = resources.get(withoutFragment);
		if(doc == null)
		{
			JsonElement schema = source.load(withoutFragment);
			URI uri = URI.create(withoutFragment);
			int draft = draftOf(schema);
			Loc loc = new Loc(withoutFragment, "",
				baseOf(schema, uri, draft), draft);
			doc = new Target(schema, loc);
			// The document is cached before resolveReferences runs, so a self-reference, or two
			// documents that refer to each other, find it here instead of loading without end.
			resources.put(withoutFragment, doc);
			register(doc);
			resolveReferences(doc);
		}

		if(fragment == null || fragment.isEmpty())
			return doc;
		if(fragment.startsWith("/"))
			return pointer(doc, fragment, resolved);

		// Anchor names are looked up under the retrieval URI first, then under the document's base
		// from its $id, because register stores them under both.
		String name = decode(fragment);
		String key = withoutFragment + "#" + name;
		Target target = anchors.get(key);
		if(target == null)
			target = anchors.get(doc.loc.base.toString() + "#" + name);
		if(target == null)
			throw new SchemaException("Cannot resolve " + resolved
				+ ": there is no such anchor.");
		return target;
	}

	private Target pointer(Target doc, String pointer, URI resolved)
		throws SchemaException
	{
		JsonElement schema = doc.schema;
		StringBuilder ptr = new StringBuilder(doc.loc.ptr);
		URI base = doc.loc.base;
		// substring(1) drops the leading slash, and split with -1 keeps empty tokens, so "/a/"
		// walks to key "a" and then to the empty key.
		for(String token : decode(pointer).substring(1).split("/", -1))
		{
			// ~1 is undone before ~0, the reverse of escapeToken, so "~01" becomes "~1" and not
			// "/".
			token = token.replace("~1", "/").replace("~0", "~");
			if(schema != null && schema.isJsonObject())
				schema = schema.getAsJsonObject().get(token);
			else if(schema != null && schema.isJsonArray())
			{
				try
				{
					// An array token must parse as an in-range int, so "-", "x" or an index past
					// the end all fail the lookup.
					int index = Integer.parseInt(token);
					schema = index >= 0 && index < schema.getAsJsonArray().size()
						? schema.getAsJsonArray().get(index) : null;
				}
				catch(NumberFormatException e)
				{
					schema = null;
				}
			}
			else
				schema = null;
			if(schema == null)
				throw new SchemaException("Cannot resolve " + resolved
					+ ": there is no such place in the schema.");
			// The token is escaped again so that the pointer takes the same form Loc.sub builds.
			ptr.append('/').append(JsonValues.escapeToken(token));
			base = baseOf(schema, base, doc.loc.draft);
		}
		return new Target(schema, new Loc(doc.loc.doc, ptr.toString(),
			base, doc.loc.draft));
	}

	/** Index the identifiers and anchors a document holds. */
	private void register(Target target)
	{
		// walk passes only objects, so getAsJsonObject cannot fail here.
		Keywords.walk(target.loc, target.schema, (loc, element) -> {
			JsonObject object = element.getAsJsonObject();
			String id = string(object,
				loc.draft == DRAFT_4 ? "id" : "$id");
			if(id != null && !id.isEmpty())
			{
				// An $id of "#name" is a plain-name anchor, indexed like $anchor. Any other $id
				// names a resource under loc.base, which Loc.sub has already computed from that
				// same $id.
				if(id.startsWith("#"))
				{
					Target anchored = new Target(element, loc);
					anchors.put(loc.base + "#" + id.substring(1), anchored);
					if(loc.base.equals(target.loc.base))
						anchors.put(loc.doc + "#" + id.substring(1), anchored);
					else
						anchors.putIfAbsent(loc.doc + "#" + id.substring(1), anchored);
				}
				else
					resources.putIfAbsent(loc.base.toString(),
						new Target(element, loc));
			}

			for(String key : new String[]{"$anchor", "$dynamicAnchor"})
			{
				String name = string(object, key);
				if(name != null)
				{
					Target anchored = new Target(element, loc);
					anchors.put(loc.base + "#" + name, anchored);
					if(loc.base.equals(target.loc.base))
						anchors.put(loc.doc + "#" + name, anchored);
					else
						anchors.putIfAbsent(loc.doc + "#" + name, anchored);
				}
			}
		});
	}

	/** Resolve every reference a document holds, failing on the first that cannot be. */
	private void resolveReferences(Target doc) throws SchemaException
	{
		// A one-element array carries the first failure out of the lambda, which cannot throw the
		// checked SchemaException. Later visits then return at once, though the walk still runs to
		// its end.
		SchemaException[] error = new SchemaException[1];
		Keywords.walk(doc.loc, doc.schema, (loc, element) -> {
			if(error[0] != null)
				return;
			JsonObject object = element.getAsJsonObject();
			for(String key : new String[]{"$ref", "$dynamicRef",
				"$recursiveRef"})
			{
				String ref = string(object, key);
				if(ref == null)
					continue;
				try
				{
					// Resolving can load further documents, whose own references are then resolved
					// in turn. The returned target is discarded here.
					resolve(ref, loc);
				}
				catch(SchemaException e)
				{
					error[0] = e;
					return;
				}
			}
		});
		if(error[0] != null)
			throw error[0];
	}

	private static String string(JsonObject object, String name)
	{
		JsonElement element = object.get(name);
		// Only string values count, so a number or object under the keyword is treated as absent.
		if(element == null || !element.isJsonPrimitive()
			|| !element.getAsJsonPrimitive().isString())
			return null;
		return element.getAsString();
	}

	private static String decode(String text)
	{
		try
		{
			// Plus signs are escaped first so that URLDecoder keeps them instead of turning them
			// into spaces. A malformed escape makes decoding throw, and the text is then returned
			// as it was.
			return URLDecoder.decode(
				text.replace("+", "%2B"),
				StandardCharsets.UTF_8.name());
		}
		catch(Exception e)
		{
			return text;
		}
	}

	/** Where a keyword keeps its subschema. */
	public static final class Keywords
	{
		/**
		 * items appears both here and in LISTS, as a single schema or as an array of schemas, and
		 * children takes whichever shape is present.
		 */
		private static final String[] SINGLE = {"not", "if", "then", "else",
			"contains", "propertyNames", "additionalProperties",
			"additionalItems", "unevaluatedItems", "unevaluatedProperties",
			"contentSchema", "items"};
		private static final String[] LISTS = {"allOf", "anyOf", "oneOf",
			"prefixItems", "items"};
		private static final String[] MAPS = {"properties", "patternProperties",
			"$defs", "definitions", "dependentSchemas", "dependencies"};

		private Keywords()
		{
		}

		/** Hand each subschema directly below an object to `child`. */
		public static void children(Loc loc, JsonObject object, Child child)
		{
			for(String key : SINGLE)
			{
				JsonElement value = object.get(key);
				// Primitives are passed on as boolean schemas, and walk then skips them because
				// they are not objects.
				if(value != null && (value.isJsonObject() || value.isJsonPrimitive()))
					child.accept(loc.sub(value, key), value);
			}
			for(String key : LISTS)
			{
				JsonElement value = object.get(key);
				if(value != null && value.isJsonArray())
					for(int i = 0; i < value.getAsJsonArray().size(); i++)
						child.accept(loc.sub(value.getAsJsonArray().get(i),
							key, String.valueOf(i)), value.getAsJsonArray().get(i));
			}
			for(String key : MAPS)
			{
				JsonElement value = object.get(key);
				if(value == null || !value.isJsonObject())
					continue;
				// Only object and primitive values pass, so the string-array form of dependencies
				// is skipped.
				for(var e : value.getAsJsonObject().entrySet())
					if(e.getValue().isJsonObject() || e.getValue().isJsonPrimitive())
						child.accept(loc.sub(e.getValue(),
							key, e.getKey()), e.getValue());
			}
		}

		/** Visit an object schema and the object schemas beneath it, to a depth of 200. */
		private static void walk(Loc loc, JsonElement schema, Visitor visitor,
			int depth)
		{
			// The depth cap bounds recursion, and anything nested deeper than 200 is not visited,
			// so its identifiers and references are neither indexed nor resolved.
			if(schema == null || !schema.isJsonObject() || depth > 200)
				return;
			// The visitor sees a parent before its children, depth first.
			visitor.visit(loc, schema);
			children(loc, schema.getAsJsonObject(),
				(childLoc, value) -> walk(childLoc, value, visitor, depth + 1));
		}

		public static void walk(Loc loc, JsonElement schema, Visitor visitor)
		{
			walk(loc, schema, visitor, 0);
		}

		public interface Visitor
		{
			void visit(Loc loc, JsonElement schema);
		}

		public interface Child
		{
			void accept(Loc loc, JsonElement child);
		}
	}
}
