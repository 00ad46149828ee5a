/*
 * Walks from a profile request context to its inbound message context and, when that message is an
 * OIDC authentication response, returns the plain string value of its state parameter; every
 * missing link along the way gives null.
 */
package net.shibboleth.sp.oidc.messaging.context.navigate;

import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;

import java.util.function.Function;

import javax.annotation.Nullable;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Strategy function that returns the state from the inbound authentication response given a profile request
 * context.
 */
public class StateFromResponseLookupFunction implements Function<ProfileRequestContext, String> {

    /** {@inheritDoc} */
    @Nullable public String apply(@Nullable final ProfileRequestContext prc) {
        // A null context or absent inbound message context ends the lookup with null, so callers
        // must treat null as no state.
        if (prc == null) { return null; }

        final MessageContext msgCtx = prc.getInboundMessageContext();
        if (msgCtx == null) { return null; }

        final var message = msgCtx.getMessage();
        // Other message types, and a null message, fall through to the final null.
        if (message instanceof AuthenticationResponse) {
            final AuthenticationResponse authenticationResponse = (AuthenticationResponse) message;
            State state = authenticationResponse.getState();
            if (state != null) {
                return state.getValue();
            }
        }

        return null;

    }

}
