/*
 * A request to send: its method and the URL it goes to, with the headers of HeaderStore. The URL
 * text is parsed when the request is made, so a malformed URL fails at construction.
 */
package net.tordevan.commons.httpclient.requests;

import java.net.MalformedURLException;
import java.net.URL;

import net.tordevan.commons.httpclient.HeaderStore;

public class HttpRequest extends HeaderStore {

    public final String method;
    public final URL url;

    public HttpRequest(final String method, final String url) throws MalformedURLException {
        this.method = method;
        this.url = new URL(url);
    }

}
