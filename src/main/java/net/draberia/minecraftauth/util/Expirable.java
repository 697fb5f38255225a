/*
 * Something that stops being valid at a point in time, given in epoch milliseconds.
 */
package net.draberia.minecraftauth.util;

public interface Expirable {

    long getExpireTimeMs();

}
