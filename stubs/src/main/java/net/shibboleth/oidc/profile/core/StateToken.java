// Stand-in for an outside library type that is not served here.
package net.shibboleth.oidc.profile.core;

import java.time.Instant;

import javax.annotation.Nullable;

/** The token that stands for preserved state in an OIDC {@code state} parameter. */
public class StateToken {

    /** The token. */
    @Nullable private final String value;

    /**
     * Constructor.
     *
     * @param token the token
     * @param expiration when the token expires, or null if unknown (not kept by this stand-in)
     */
    public StateToken(@Nullable final String token, @Nullable final Instant expiration) {
        value = token;
    }

    /** @return the token */
    @Nullable public String getValue() {
        return value;
    }
}
