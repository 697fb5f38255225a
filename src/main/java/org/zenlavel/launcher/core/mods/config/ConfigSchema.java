/*
 * Pairs a loaded schema root with the evaluator that uses it, so a document is checked with one
 * call. load picks the schema reference, either written in the document or a default file beside
 * it, and resolves it to a URI through SchemaSource. It loads the schema with one SchemaResources
 * shared with the evaluator, and refuses a root that is neither an object nor a boolean.
 */
package org.zenlavel.launcher.core.mods.config;

import com.google.gson.JsonElement;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;

/**
 * The schema of one configuration file, ready to evaluate documents against.
 */
public final class ConfigSchema {

    /** The reference to the schema, as it is written or as the default gives it. */
    public final String reference;

    private final SchemaEvaluator evaluator;
    private final SchemaResources.Target root;

    private ConfigSchema(String reference, SchemaEvaluator evaluator, SchemaResources.Target root) {
        this.reference = reference;
        this.evaluator = evaluator;
        this.root = root;
    }

    /**
     * The schema for {@code file}, or {@code null} when it has no written
     * reference and no default schema file exists beside it.
     */
    public static ConfigSchema load(SchemaSource source, File file,
                                    String dollar, String schemaFile,
                                    JsonElement root)
            throws SchemaException {
        final String reference;
        SchemaSource.Reference here = SchemaSource.writtenReference(dollar, schemaFile, root);
        // A written reference is used without first checking here that its file exists, unlike the
        // default.
        if (here != null) {
            reference = here.value;
        } else {
            // Without a written reference, the default schema file beside the file is used.
            reference = SchemaSource.defaultReference(file.getName());
            File found = new File(file.getParentFile(), reference);
            // Because of NOFOLLOW_LINKS, a link in place of the default file counts as absent, and
            // the file then has no schema.
            if (!Files.isRegularFile(found.toPath(), LinkOption.NOFOLLOW_LINKS)) return null;
        }

        final URI uri = source.resolve(file, reference);

        SchemaResources resources = new SchemaResources(source);
        final SchemaResources.Target target;
        try {
            target = resources.loadRoot(uri);
        } catch (SchemaException e) {
            // A SchemaException passes through unchanged; only other runtime failures are
            // rewrapped with the reference named.
            throw e;
        } catch (RuntimeException e) {
            throw new SchemaException(reference + " is not a JSON Schema: " + e.getMessage());
        }

        // JSON Schema allows a boolean as a whole schema, so true and false are accepted along
        // with objects.
        if (!target.schema.isJsonObject()
                && !(target.schema.isJsonPrimitive()
                     && target.schema.getAsJsonPrimitive().isBoolean())) {
            throw new SchemaException(reference + " is not a JSON Schema.");
        }
        return new ConfigSchema(reference, new SchemaEvaluator(resources), target);
    }

    /** Evaluates the document {@code root} against the schema. */
    public ConfigReport evaluate(JsonElement root) {
        // Evaluation always starts from the root target found at load.
        return evaluator.evaluate(this.root, root);
    }
}
