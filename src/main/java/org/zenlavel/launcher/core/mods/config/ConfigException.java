/*
 * Checked exception thrown by the configuration classes. Its code is one of the constants below,
 * so callers can tell a path, read, value, parse or write failure apart without reading the
 * message.
 */
package org.zenlavel.launcher.core.mods.config;

/**
 * A configuration operation failed. The code is for branching on; the message
 * is for a log.
 */
public final class ConfigException extends Exception {

    public static final String PATH = "path";
    public static final String READ = "read";
    public static final String VALUE = "value";
    public static final String PARSE = "parse";
    public static final String WRITE = "write";

    private final String code;

    public ConfigException(String code, String message) {
        this(code, message, null);
    }

    public ConfigException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
