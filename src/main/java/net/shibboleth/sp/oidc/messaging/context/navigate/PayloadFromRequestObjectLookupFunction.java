package net.shibboleth.sp.oidc.messaging.context.navigate;

import com.nimbusds.jose.Payload;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;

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
 * A function that returns a {@link Payload} from the {@link JWT} request object of a
 * {@link OIDCAuthenticationRequest}.
 */
public class PayloadFromRequestObjectLookupFunction implements Function<MessageContext, Payload> {

    /** Class logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(PayloadFromRequestObjectLookupFunction.class);

    /** Strategy function used to access the OIDCAuthenticationRequest to construct the AuthenticationRequest.  */
    @Nonnull private Function<MessageContext, OIDCAuthenticationRequest> authenticationRequestLookupStrategy;

    /**
     * Constructor.
     */
    public PayloadFromRequestObjectLookupFunction() {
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
     * The result depends on the kind of request object. A signed JWT is wrapped whole, so its
     * header and signature travel with it. A plain JWT is reduced to its claims map. Any other JWT
     * type, such as an encrypted one, or no request object at all, gives null.
     */
    @Nullable
    @Override
    public Payload apply(@Nullable final MessageContext messageContext) {
        if (messageContext == null) {
            return null;
        }

        final OIDCAuthenticationRequest authnRequest = authenticationRequestLookupStrategy.apply(messageContext);
        final JWT requestObject = authnRequest != null ? authnRequest.getRequestObject() : null;
        if (requestObject instanceof SignedJWT signedJwt) {
            return new Payload(signedJwt);
        } else if (requestObject instanceof PlainJWT) {
            try {
                // The unsecured header of a plain JWT is dropped; only the claims become the
                // payload.
                return new Payload(requestObject.getJWTClaimsSet().getClaims());
            } catch (ParseException e) {
                // Logged at error level, unlike a missing request object, because the object was
                // present but its claims could not be parsed.
                log.error("Unable to convert plaintext JWT to claims set", e);
                return null;
            }
        } else {
            return null;
        }

    }

}
