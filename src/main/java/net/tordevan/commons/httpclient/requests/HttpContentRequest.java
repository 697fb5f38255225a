/*
 * Extends HttpRequest with an optional body that can be set, replaced or cleared with null;
 * hasContent reports whether a body is present.
 */
package net.tordevan.commons.httpclient.requests;

import java.net.MalformedURLException;

import javax.annotation.Nullable;

import net.tordevan.commons.httpclient.content.HttpContent;

public class HttpContentRequest extends HttpRequest {

    @Nullable
    private HttpContent content;

    @Nullable
    public HttpContent getContent() {
        return this.content;
    }

    public boolean hasContent() {
        return this.content != null;
    }

    /**
     * Returns this so the call can be chained after construction; passing null removes any body.
     */
    public HttpContentRequest setContent(@Nullable final HttpContent content) {
        this.content = content;
        return this;
    }

    public HttpContentRequest(final String method, final String url) throws MalformedURLException {
        super(method, url);
    }

}
