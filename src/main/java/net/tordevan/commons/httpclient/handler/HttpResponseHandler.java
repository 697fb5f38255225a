/*
 * Declares a single callback that turns an HTTP response into any result object and may throw
 * IOException.
 */
package net.tordevan.commons.httpclient.handler;

import java.io.IOException;

import net.tordevan.commons.httpclient.HttpResponse;

/**
 * A http response handler to handle the http response.
 */
public interface HttpResponseHandler {

    Object handle(HttpResponse response) throws IOException;

}
