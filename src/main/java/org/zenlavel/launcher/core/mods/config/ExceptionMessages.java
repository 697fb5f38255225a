/*
 * Builds an error message from a fixed prefix and an exception's own message, the way the string
 * concatenation "prefix" + e.getMessage() reads.
 */
package org.zenlavel.launcher.core.mods.config;

public final class ExceptionMessages {

    private ExceptionMessages() {
    }

    public static String message(Exception e, StringBuilder prefix) {
        return prefix.toString() + e.getMessage();
    }
}
