/*
 * A response received for a request; its headers are kept in HeaderStore. HttpResponseHandler
 * turns it into a result.
 */
package net.tordevan.commons.httpclient;

public class HttpResponse extends HeaderStore {

}
