/*
 * A failed Google Play request, with the kind of failure the screens tell apart: the session is
 * no longer accepted, the account does not own the game, the build is not offered, too many
 * requests, no connection, an answer that cannot be read, or anything else.
 */
package org.zenlavel.launcher.core.play;

public class PlayException extends Exception {

    public enum Kind {
        UNAUTHORIZED,
        NOT_PURCHASED,
        NOT_AVAILABLE,
        RATE_LIMITED,
        NETWORK,
        MALFORMED,
        UNKNOWN
    }

    public final Kind kind;

    public PlayException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public PlayException(Kind kind, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
    }
}
