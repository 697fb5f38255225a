/*
 * Evaluates a document against a schema loaded by SchemaResources, through the JSON Schema
 * validator of com.networknt. Every schema document the validator asks for comes from
 * SchemaResources, so the rules of SchemaSource (files only inside the mod, https with its cache)
 * hold for references too, and each document's $schema is set to the draft SchemaResources read
 * from it. Errors are keyed by the schema location of the failing keyword, so the same failure
 * gives the same key in every evaluation; titles and descriptions come from the annotations
 * collected at each place of the document.
 */
package org.zenlavel.launcher.core.mods.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import com.fasterxml.jackson.databind.JsonNode;
import com.networknt.schema.Error;
import com.networknt.schema.ExecutionContext;
import com.networknt.schema.InputFormat;
import com.networknt.schema.Schema;
import com.networknt.schema.SchemaLocation;
import com.networknt.schema.SchemaRegistry;
import com.networknt.schema.SchemaRegistryConfig;
import com.networknt.schema.SpecificationVersion;
import com.networknt.schema.annotation.Annotation;
import com.networknt.schema.path.NodePath;
import com.networknt.schema.path.PathType;

import java.util.List;
import java.util.Map;

final class SchemaEvaluator
{
	private final SchemaResources resources;
	private final Gson gson = new Gson();
	private SchemaRegistry registry;

	SchemaEvaluator(SchemaResources resources)
	{
		this.resources = resources;
	}

	ConfigReport evaluate(SchemaResources.Target root, JsonElement instance)
	{
		ConfigReport report = new ConfigReport();
		ExecutionContext[] context = new ExecutionContext[1];
		List<Error> errors;
		try
		{
			Schema schema = registry(root).getSchema(SchemaLocation.of(
				root.loc.ptr.isEmpty() ? root.loc.doc : root.loc.doc + "#" + root.loc.ptr));
			errors = schema.validate(gson.toJson(instance), InputFormat.JSON, c -> {
				c.executionConfig(e -> e.annotationCollectionEnabled(true)
					.annotationCollectionFilter(k -> k.equals("title") || k.equals("description")));
				context[0] = c;
			});
		}
		catch(RuntimeException e)
		{
			// A schema the validator cannot build fails the whole document rather than the caller.
			report.add("", new ConfigReport.Issue(root.loc.key(),
				"The schema cannot be evaluated: " + e.getMessage()));
			return report;
		}
		catch(StackOverflowError e)
		{
			// So does a reference loop that never reaches a keyword, or a document nested too
			// deeply.
			report.add("", new ConfigReport.Issue(root.loc.key(),
				"The schema cannot be evaluated: it nests too deeply."));
			return report;
		}
		for(Error error : errors)
		{
			// The keyword's place in the schema, and for keywords such as required or
			// additionalProperties the member it names, so two missing members are two issues.
			String key = String.valueOf(error.getSchemaLocation());
			if(error.getProperty() != null)
				key = JsonValues.child(key, error.getProperty());
			report.add(error.getInstanceLocation().toString(),
				new ConfigReport.Issue(key, error.getMessage()));
		}
		for(Map.Entry<NodePath, List<Annotation>> place
			: context[0].getAnnotations().asMap().entrySet())
			for(Annotation annotation : place.getValue())
			{
				// Applicators such as properties leave annotations too; only these two are kept.
				if(!annotation.getKeyword().equals("title")
					&& !annotation.getKeyword().equals("description"))
					continue;
				Object value = annotation.getValue();
				String text = value instanceof JsonNode
					? ((JsonNode)value).asText() : String.valueOf(value);
				(annotation.getKeyword().equals("title") ? report.titles : report.descriptions)
					.putIfAbsent(place.getKey().toString(), text);
			}
		return report;
	}

	private SchemaRegistry registry(SchemaResources.Target root)
	{
		if(registry == null)
			registry = SchemaRegistry.withDefaultDialect(SpecificationVersion.DRAFT_2020_12,
				b -> b.schemaRegistryConfig(SchemaRegistryConfig.builder()
						.pathType(PathType.JSON_POINTER).build())
					.schemas(iri -> document(iri, root.loc)));
		return registry;
	}

	/** The text of a schema document, or null for one the validator carries itself. */
	private String document(String iri, SchemaResources.Loc from)
	{
		if(iri.startsWith("https://json-schema.org/") || iri.startsWith("http://json-schema.org/"))
			return null;
		SchemaResources.Target target;
		try
		{
			target = resources.resolve(iri, from);
		}
		catch(SchemaException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		JsonElement schema = target.schema;
		if(schema.isJsonObject())
		{
			schema = schema.deepCopy();
			schema.getAsJsonObject().add("$schema", new JsonPrimitive(dialect(target.loc.draft)));
		}
		return gson.toJson(schema);
	}

	private static String dialect(int draft)
	{
		switch(draft)
		{
			case SchemaResources.DRAFT_4: return SpecificationVersion.DRAFT_4.getDialectId();
			case SchemaResources.DRAFT_6: return SpecificationVersion.DRAFT_6.getDialectId();
			case SchemaResources.DRAFT_7: return SpecificationVersion.DRAFT_7.getDialectId();
			case SchemaResources.DRAFT_2019: return SpecificationVersion.DRAFT_2019_09.getDialectId();
			default: return SpecificationVersion.DRAFT_2020_12.getDialectId();
		}
	}
}
