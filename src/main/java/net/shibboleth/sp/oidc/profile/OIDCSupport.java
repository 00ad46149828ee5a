package net.shibboleth.sp.oidc.profile;

import com.nimbusds.openid.connect.sdk.AuthenticationResponse;

import java.security.SecureRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.logic.Constraint;

import org.opensaml.messaging.context.MessageContext;

/**
 * Various support methods.
 */
public final class OIDCSupport {

    /** Constructor. */
    private OIDCSupport() {
    }

    /**
     * Generate a random.
     *
     * @param length length of random
     * @return random hex string
     */
    @Nonnull
    public static String generateRandom(@Nonnull final Integer length) {
        // The loop grows the buffer in chunks of one to eight hex digits and then cuts it to size.
        // Non-negative ints print without leading zeros, so a chunk can be shorter than eight. For
        // example, with length 10, chunks of 8 and 7 digits give 15 characters, and the first 10
        // are kept. A length of zero skips the loop and returns an empty string.
        final SecureRandom secureRandom = new SecureRandom();
        final StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(secureRandom.nextInt()));
        }
        final String nonce = sb.toString().substring(0, length);
        assert nonce != null;
        return nonce;
    }

    /**
     * Return the OIDC {@code state} parameter from the message context.
     * 
     * @param messageContext message context holding the OIDC message
     * @return String to be returned in the response
     */
    @Nullable
    public static String getState(@Nonnull final MessageContext messageContext) {
        // Null is rejected up front, unlike the other lookups here, which return null.
        Constraint.isNotNull(messageContext, "MessageContext can not be null");

        // Null unless the message is an AuthenticationResponse that carries a state value.
        if (messageContext.getMessage() instanceof AuthenticationResponse) {
            final AuthenticationResponse authenticationResponse =
                    (AuthenticationResponse) messageContext.getMessage();

            if (authenticationResponse.getState() != null) {
                return authenticationResponse.getState().getValue();
            }
        }
        return null;
    }

}
