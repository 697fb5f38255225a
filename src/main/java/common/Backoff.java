/*
 * The backoff a RetryConfig waits by between attempts, made from one number (RetryConfig passes
 * 6), which it keeps.
 */
package common;

public final class Backoff {

    public final int value;

    public Backoff(final int value) {
        this.value = value;
    }

}
