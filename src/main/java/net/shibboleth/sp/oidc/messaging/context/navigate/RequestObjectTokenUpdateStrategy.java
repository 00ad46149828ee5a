package net.shibboleth.sp.oidc.messaging.context.navigate;

import com.nimbusds.jwt.JWT;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.profile.core.OIDCAuthenticationRequest;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.LoggerFactory;

import org.opensaml.messaging.context.MessageContext;
import org.slf4j.Logger;

/**
 * A function that sets the {@link JWT} request object on a {@link OIDCAuthenticationRequest}.
 */
public class RequestObjectTokenUpdateStrategy implements BiConsumer<JWT, MessageContext> {

    /** Class logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(RequestObjectTokenUpdateStrategy.class);

    /** Strategy function used to access the OIDCAuthenticationRequest to construct the AuthenticationRequest.  */
    @Nonnull private Function<MessageContext, OIDCAuthenticationRequest> authenticationRequestLookupStrategy;

    /**
     * Constructor.
     */
    public RequestObjectTokenUpdateStrategy() {
        // By default only a message that is itself an OIDCAuthenticationRequest is used; any other
        // message type gives null.
        authenticationRequestLookupStrategy = mc -> {
            final Object message = mc.getMessage();
            return message instanceof OIDCAuthenticationRequest oidcAuthenticationRequest
                    ? oidcAuthenticationRequest : null;
        };
    }

    /**
     * Set the strategy used to locate the {@link OIDCAuthenticationRequest} to operate on.
     *
     * @param strategy strategy used to locate the {@link OIDCAuthenticationRequest} to be operated on
     */
    public void setAuthenticationRequestLookupStrategy(
            @Nonnull final Function<MessageContext, OIDCAuthenticationRequest> strategy) {
        // Null is rejected here, so accept never has to check the strategy itself.
        authenticationRequestLookupStrategy = Constraint.isNotNull(strategy,
                "AuthenticationRequestLookupStrategy lookup strategy cannot be null");
    }

    /**
     * A null jwt is passed through unchanged to the request.
     */
    @Override
    public void accept(@Nullable final JWT jwt, @Nullable final MessageContext messageContext) {
        // A missing context is ignored silently, while a missing request is logged as a warning.
        if (messageContext == null) {
            return;
        }

        final OIDCAuthenticationRequest authnRequest = authenticationRequestLookupStrategy.apply(messageContext);
        if (authnRequest != null) {
            authnRequest.setRequestObject(jwt);
        } else {
            log.warn("Unable to set JWT on OIDC authentication request, request was null");
        }

    }

}
