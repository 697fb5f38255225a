/*
 * Holds retry state: a fixed maximum, a mutable attempt counter starting at zero, and a Backoff
 * built with 6.
 */
package net.tordevan.commons.httpclient.retry;

import common.Backoff;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Lombok generates a constructor taking only maxRetries, since backoff is already initialized.
 */
@FieldDefaults(level = AccessLevel.PUBLIC)
@RequiredArgsConstructor
public final class RetryConfig {

    final int maxRetries;
    int attempts = 0;
    final Backoff backoff = new Backoff(6);

}
