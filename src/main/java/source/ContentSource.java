/*
 * Where the bytes of an HttpContent come from; HttpContent keeps it as given.
 */
package source;

public interface ContentSource {

}
