/*
 * Mutable public holder pairing a value with a flag that tells whether it has been set.
 */
package net.tordevan.commons.httpclient.utils;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PUBLIC)
public final class ResettableStorage {

    boolean initialized = false;
    Object value;

}
