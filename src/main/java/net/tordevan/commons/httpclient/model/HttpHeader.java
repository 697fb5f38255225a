/*
 * Value type with no fields: any two instances are equal, every instance hashes the same and
 * prints the same fixed text.
 */
package net.tordevan.commons.httpclient.model;

import java.util.Objects;

public final class HttpHeader {

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o != null && HttpHeader.class == o.getClass();
    }

    @Override
    public final int hashCode() {
        // Hashing two nulls gives one constant for every instance, which matches equals treating
        // all instances alike.
        return Objects.hash(null, null);
    }

    @Override
    public final String toString() {
        return "HttpHeader{name='null', value='null'}";
    }

}
