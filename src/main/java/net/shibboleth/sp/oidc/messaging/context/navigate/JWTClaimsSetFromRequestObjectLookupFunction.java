package net.shibboleth.sp.oidc.messaging.context.navigate;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;

import java.text.ParseException;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.profile.core.OIDCAuthenticationRequest;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.LoggerFactory;

import org.opensaml.messaging.context.MessageContext;
import org.slf4j.Logger;

/**
 * A function that returns a {@link JWTClaimsSet} from the {@link JWT} request object of a
 * {@link OIDCAuthenticationRequest}.
 */
public class JWTClaimsSetFromRequestObjectLookupFunction implements Function<MessageContext, JWTClaimsSet> {

    /** Class logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(JWTClaimsSetFromRequestObjectLookupFunction.class);

    /** Strategy function used to access the OIDCAuthenticationRequest to construct the AuthenticationRequest.  */
    @Nonnull private Function<MessageContext, OIDCAuthenticationRequest> authenticationRequestLookupStrategy;

    /**
     * Constructor.
     */
    public JWTClaimsSetFromRequestObjectLookupFunction() {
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
        // Null is rejected here, so apply never has to check the strategy itself.
        authenticationRequestLookupStrategy = Constraint.isNotNull(strategy,
                "AuthenticationRequestLookupStrategy lookup strategy cannot be null");
    }

    /**
     * Returns null when there is no context, no request or no request object. A claims set that
     * fails to parse also gives null, so callers cannot tell that case from an absent request
     * object.
     */
    @Nullable
    @Override
    public JWTClaimsSet apply(@Nullable final MessageContext messageContext) {
        if (messageContext == null) {
            return null;
        }

        final OIDCAuthenticationRequest authnRequest = authenticationRequestLookupStrategy.apply(messageContext);
        final JWT jwt = authnRequest != null ? authnRequest.getRequestObject() : null;
        if (jwt == null) {
            return null;
        }
        try {
            return jwt.getJWTClaimsSet();
        } catch (ParseException e) {
            // Logged only at debug level, because a missing claims set is reported to the caller
            // as null.
            log.debug("Error parsing JWT Claims Set of the RequestObject", e);
            return null;
        }

    }

}
