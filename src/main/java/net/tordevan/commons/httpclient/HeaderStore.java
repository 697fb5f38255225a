/*
 * Keeps headers as a map from lower-cased name to an ordered list of values, so lookups ignore the
 * case of the name while several values for one name keep insertion order. Appending grows a
 * name's list and setting replaces it with a single value. Getters read the first value, the last
 * value or the whole list, and forEachHeader walks every name-value pair. All state lives in one
 * private map that is reached only through these methods.
 */
package net.tordevan.commons.httpclient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.tordevan.commons.httpclient.model.HttpHeader;

/**
 * A store for headers.
 */
public abstract class HeaderStore {

    /**
     * Every method taking a String name lower-cases it with Locale.ROOT, so 'Content-Type' and
     * 'content-type' share one entry; values keep their case.
     */
    private final Map<String, List<String>> headers;

    public HeaderStore() {
        this.headers = new HashMap<>();
    }

    /**
     * Each value list is copied into a new ArrayList, so later changes to the argument don't reach
     * the store. Names that differ only in case collapse to one key, and whichever the HashMap
     * visits last replaces the earlier lists.
     */
    public HeaderStore(final HashMap<String, List<String>> headers) {
        this.headers = new HashMap<>();
        headers.forEach((name, values) -> this.headers.put(name.toLowerCase(Locale.ROOT), new ArrayList<>(values)));
    }

    /**
     * Append a header to the store.<br>
     * If the header already exists, it will be added to the end of the list.
     *
     * @param headerName  The name of the header
     * @param headerValue The value of the header
     * @return The store
     */
    public HeaderStore appendHeader(final String headerName, final String headerValue) {
        // computeIfAbsent creates the list on the first value for a name. For example, appending
        // 'A: 1' then 'a: 2' yields key 'a' with values [1, 2].
        this.headers.computeIfAbsent(headerName.toLowerCase(Locale.ROOT), e -> new ArrayList<>()).add(headerValue);
        return this;
    }

    /**
     * Append a header to the store.<br>
     * If the header already exists, it will be added to the end of the list.
     *
     * @param headers The headers to add
     * @return The store
     */
    public HeaderStore appendHeader(final HttpHeader... headers) {
        for (HttpHeader header : headers) this.appendHeader(header.name, header.value);
        return this;
    }

    /**
     * Append a header to the store.<br>
     * If the header already exists, it will be added to the end of the list.
     *
     * @param headers The headers to add
     * @return The store
     */
    public HeaderStore appendHeader(final Collection<HttpHeader> headers) {
        for (HttpHeader header : headers) this.appendHeader(header.name, header.value);
        return this;
    }

    /**
     * Set a header in the store.<br>
     * If the header already exists, its values will be replaced.
     *
     * @param headerName  The name of the header
     * @param headerValue The value of the header
     * @return The store
     */
    public HeaderStore setHeader(final String headerName, final String headerValue) {
        // A fresh single-element list replaces any earlier list. Setting 'A: 3' after values [1,
        // 2] leaves just [3]; a null value is kept as that element.
        final List<String> values = new ArrayList<>();
        values.add(headerValue);
        this.headers.put(headerName.toLowerCase(Locale.ROOT), values);
        return this;
    }

    /**
     * Set headers in the store.<br>
     * If a header already exists, its values will be replaced.
     *
     * @param headers The headers to set
     * @return The store
     */
    public HeaderStore setHeader(final HttpHeader... headers) {
        for (HttpHeader header : headers) this.setHeader(header.name, header.value);
        return this;
    }

    /**
     * Set headers in the store.<br>
     * If a header already exists, its values will be replaced.
     *
     * @param headers The headers to set
     * @return The store
     */
    public HeaderStore setHeader(final Collection<HttpHeader> headers) {
        for (HttpHeader header : headers) this.setHeader(header.name, header.value);
        return this;
    }

    /**
     * Remove all headers from the store.
     *
     * @return The store
     */
    public HeaderStore clearHeaders() {
        this.headers.clear();
        return this;
    }

    /**
     * Remove all headers with the given name from the store.
     *
     * @param headerName The name of the header
     * @return The store
     */
    public HeaderStore removeHeader(final String headerName) {
        // Drops every value of the name at once; an unknown name changes nothing.
        this.headers.remove(headerName.toLowerCase(Locale.ROOT));
        return this;
    }

    /**
     * Get the first header of the given name.
     *
     * @param headerName The name of the header
     * @return An {@link Optional} containing the first value of the header, or an empty {@link Optional} if the store doesn't contain the header
     */
    public Optional<String> getFirstHeader(final String headerName) {
        // An empty list is treated like a missing name, so index 0 is only read when it exists.
        // Optional.of throws if the first stored value is null.
        final List<String> headers = this.headers.get(headerName.toLowerCase(Locale.ROOT));
        if (headers == null || headers.isEmpty()) return Optional.empty();
        return Optional.of(headers.get(0));
    }

    /**
     * Get the last header of the given name.
     *
     * @param headerName The name of the header
     * @return An {@link Optional} containing the last value of the header, or an empty {@link Optional} if the store doesn't contain the header
     */
    public Optional<String> getLastHeader(final String headerName) {
        final List<String> headers = this.headers.get(headerName.toLowerCase(Locale.ROOT));
        if (headers == null || headers.isEmpty()) return Optional.empty();
        // With values [1, 2, 3], size() - 1 is 2, so the result is 3.
        return Optional.of(headers.get(headers.size() - 1));
    }

    /**
     * Get all headers of the given name.<br>
     *
     * @param headerName The name of the headers
     * @return A list containing all values of the header.<br>Can be null if the store doesn't contain the header
     */
    public List<String> getHeader(final String headerName) {
        // Returns the store's own list rather than a copy, so adding to it changes the store. The
        // result is null when the name was never added or has been removed.
        return this.headers.get(headerName.toLowerCase(Locale.ROOT));
    }

    /**
     * Get all headers of the store.<br>
     * The returned map is unmodifiable, but the lists are not.
     *
     * @return The headers of the store
     */
    public Map<String, List<String>> getHeaders() {
        // Collectors.toMap copies the entries into a new map before it is wrapped, so later
        // additions or removals of names don't show in it. Each value is still the same list
        // object the store holds.
        return Collections.unmodifiableMap(this.headers.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
    }

    /**
     * Check if the store contains a header with the given name.
     *
     * @param headerName The name of the header
     * @return True if the store contains the header
     */
    public boolean hasHeader(final String headerName) {
        // True even when the name's list is empty, which only the constructor can produce;
        // getFirstHeader treats that case as missing.
        return this.headers.containsKey(headerName.toLowerCase(Locale.ROOT));
    }

    /**
     * Check if the store contains a header with the given name and value.
     *
     * @param headerName  The name of the header
     * @param headerValue The value of the header
     * @return True if the store contains the header
     */
    public boolean hasHeader(final String headerName, final String headerValue) {
        final List<String> values = this.headers.get(headerName.toLowerCase(Locale.ROOT));
        // Only the name is lower-cased; the value is matched with equals and stays case-sensitive.
        return values != null && values.contains(headerValue);
    }

    /**
     * Check if the store contains the given header.
     *
     * @param header The header to check
     * @return True if the store contains the header
     */
    public boolean hasHeader(final HttpHeader header) {
        return this.hasHeader(header.name, header.value);
    }

    /**
     * Calls {@link BiConsumer#accept(Object, Object)} for each header in the store.
     *
     * @param action The action to perform on each header
     * @return The store
     */
    public HeaderStore forEachHeader(final BiConsumer<String, String> action) {
        // The action runs once per value, so a name with two values is reported twice, each time
        // with the lower-cased key. Name order follows the HashMap and is unspecified, while value
        // order is insertion order.
        for (Map.Entry<String, List<String>> entry : this.headers.entrySet())
            for (String value : entry.getValue()) action.accept(entry.getKey(), value);
        return this;
    }

}
