/*
 * Checks MsaToken as a value type seen through Expirable. Its expiry comes back in milliseconds,
 * and equals, hashCode and toString are built from expireTimeMs, accessToken and refreshToken. The
 * second test changes one field at a time to show that each one takes part in equality, and that a
 * null field equals only another null.
 */
package net.draberia.minecraftauth.msa.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import net.draberia.minecraftauth.util.Expirable;
import org.junit.Test;

public class MsaTokenTest {

    @Test
    public void tokenIsAValueWithItsExpiry() {
        Expirable token = new MsaToken(1_700_000_000_000L, "access", "refresh");
        assertEquals(1_700_000_000_000L, token.getExpireTimeMs());
        assertEquals(new MsaToken(1_700_000_000_000L, "access", "refresh"), token);
        assertEquals(new MsaToken(1_700_000_000_000L, "access", "refresh").hashCode(), token.hashCode());
        assertEquals("MsaToken(expireTimeMs=1700000000000, accessToken=access, refreshToken=refresh)",
                token.toString());
    }

    @Test
    public void everyFieldTellsTokensApartAndNullsMatchOnlyNulls() {
        MsaToken token = new MsaToken(5L, "a", "r");
        assertNotEquals(new MsaToken(6L, "a", "r"), token);
        assertNotEquals(new MsaToken(5L, "b", "r"), token);
        assertNotEquals(new MsaToken(5L, "a", null), token);
        // Checked in both orders, so equals must return false, not throw, whichever side holds the
        // null.
        assertNotEquals(token, new MsaToken(5L, "a", null));
        assertEquals(new MsaToken(5L, null, null), new MsaToken(5L, null, null));
        assertEquals(new MsaToken(5L, null, null).hashCode(), new MsaToken(5L, null, null).hashCode());
    }
}
