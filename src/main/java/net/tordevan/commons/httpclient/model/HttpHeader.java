/*
 * Value type for one header, a name with a value: two instances are equal when both match, and
 * hashing and printing use both.
 */
package net.tordevan.commons.httpclient.model;

import java.util.Objects;

public final class HttpHeader {

    public final String name;
    public final String value;

    public HttpHeader(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || HttpHeader.class != o.getClass()) {
            return false;
        }
        HttpHeader other = (HttpHeader) o;
        return Objects.equals(this.name, other.name) && Objects.equals(this.value, other.value);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.name, this.value);
    }

    @Override
    public final String toString() {
        return "HttpHeader{name='" + this.name + "', value='" + this.value + "'}";
    }

}
