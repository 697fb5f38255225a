/*
 * Carries a failure of a package operation as a checked exception with a Kind, and optionally the
 * argument it concerns. The argument can be attached later, when the caller knows which argument
 * was being processed.
 */
package org.zenlavel.launcher.core.packages.engine;

// A failure of a package operation, with its kind.
public final class PackageException extends Exception {

    public enum Kind {
        NO_PACKAGE_FOUND, NO_ENTRY_FOR_ENVIRONMENT, ALREADY_EXPLICITLY_INSTALLED, NOT_INSTALLED,
        NOT_EXPLICIT, UNSATISFIABLE, CONFLICT, INVALID_ARGUMENT, INVALID_PACKAGE, INVALID_WORKSPACE,
        ENV_MISMATCH, WORKSPACE_LOCKED, NETWORK, HOOK_FAILED, IO, RECOVERY_FAILED, CANCELLED, TIMEOUT
    }

    public final Kind kind;
    // The argument the error concerns. Null when the error concerns no argument.
    public final String argument;

    public PackageException(Kind kind, String message) { this(kind, null, message, null); }

    // A copy of this with the argument. An argument the error already has stays.
    public PackageException withArgument(String argument) {
        // The first argument attached wins, so outer callers cannot overwrite a more precise one.
        if (this.argument != null) return this;
        // A new instance is needed because argument is final; message and cause are carried over.
        PackageException attributed = new PackageException(kind, argument, getMessage(), getCause());
        // Keeps the stack trace of the original throw instead of this call site.
        attributed.setStackTrace(getStackTrace());
        return attributed;
    }

    public PackageException(Kind kind, String argument, String message) { this(kind, argument, message, null); }

    public PackageException(Kind kind, String argument, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
        this.argument = argument;
    }
}
