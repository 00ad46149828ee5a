/*
 * Returns the message carried by a message context, typed as an OIDC logout request, for code that
 * needs it in that form.
 */
package net.shibboleth.sp.oidc.messaging.context.navigate;

import java.util.function.Function;

import net.shibboleth.oidc.profile.core.OIDCLogoutRequest;

import org.opensaml.messaging.context.MessageContext;

/**
 * Strategy that returns a {@link OIDCLogoutRequest}.
 */
public class LogoutRequestFromMessageContextLookupFunction
    implements Function<MessageContext, OIDCLogoutRequest> {

    /** {@inheritDoc}. */
    @Override
    public OIDCLogoutRequest apply(final MessageContext msgContext) {
        final Object message = msgContext.getMessage();
        // Any other message type, or no message at all, yields null rather than a failed cast.
        return message instanceof OIDCLogoutRequest ? (OIDCLogoutRequest) message : null;

    }

}
