/*
 * A checked exception for a schema that cannot be loaded or resolved.
 */
package org.zenlavel.launcher.core.mods.config;

public final class SchemaException extends Exception {
    public SchemaException(String message) {
        super(message);
    }
}
