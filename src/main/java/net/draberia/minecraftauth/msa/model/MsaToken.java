/*
 * Immutable token value holding an expiry time in milliseconds with an access token and a refresh
 * token. The expiry is exposed through Expirable, and equals, hashCode and toString all use the
 * three fields.
 */
package net.draberia.minecraftauth.msa.model;

import net.draberia.minecraftauth.util.Expirable;

public final class MsaToken implements Expirable {

    public final long expireTimeMs;
    public final String accessToken;
    public final String refreshToken;

    public MsaToken(long expireTimeMs, String accessToken, String refreshToken) {
        this.expireTimeMs = expireTimeMs;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    @Override
    public final long getExpireTimeMs() {
        return this.expireTimeMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MsaToken)) {
            return false;
        }
        MsaToken other = (MsaToken) o;
        // Fields are compared in the same order that hashCode mixes them, and a null string equals
        // only another null.
        if (this.expireTimeMs != other.expireTimeMs) {
            return false;
        }
        if (this.accessToken == null ? other.accessToken != null : !this.accessToken.equals(other.accessToken)) {
            return false;
        }
        if (this.refreshToken == null ? other.refreshToken != null : !this.refreshToken.equals(other.refreshToken)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = 1;
        // Folds the 64-bit expiry into an int by XORing its high half onto its low half: for
        // 2^32+5, 1 ^ (2^32+5) is 2^32+4, which truncates to 4.
        result = result * 59 + (int) (this.expireTimeMs >>> 32 ^ this.expireTimeMs);
        // A null string adds the constant 43 instead of a hash code, so a null field still changes
        // the result.
        result = result * 59 + (this.accessToken == null ? 43 : this.accessToken.hashCode());
        result = result * 59 + (this.refreshToken == null ? 43 : this.refreshToken.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return new StringBuilder("MsaToken(expireTimeMs=").append(this.expireTimeMs)
                .append(", accessToken=").append(this.accessToken)
                .append(", refreshToken=").append(this.refreshToken).append(")").toString();
    }

}
