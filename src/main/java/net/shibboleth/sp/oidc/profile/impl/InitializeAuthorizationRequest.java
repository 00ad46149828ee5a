/*
 * Places a minimal OIDC authentication request, carrying only the client ID, into the outbound
 * message context. The pre-execute step resolves the OAuth2 client context through a configurable
 * lookup. It stores that context and the outbound message context in fields, and the execute step
 * then reads both. If either lookup fails, a configuration error event is raised and the execute
 * step does not run.
 */
package net.shibboleth.sp.oidc.profile.impl;

import com.nimbusds.oauth2.sdk.id.ClientID;

import java.util.function.Function;

import javax.annotation.Nonnull;

import net.shibboleth.idp.profile.AbstractProfileAction;
import net.shibboleth.oidc.profile.context.OAuth2ClientContext;
import net.shibboleth.oidc.profile.core.OIDCAuthenticationRequest;
import net.shibboleth.oidc.profile.messaging.context.OIDCPeerEntityContext;
import net.shibboleth.shared.annotation.constraint.NonnullBeforeExec;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.LoggerFactory;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.action.ActionSupport;
import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.profile.context.navigate.OutboundMessageContextLookup;
import org.slf4j.Logger;

public class InitializeAuthorizationRequest extends AbstractProfileAction {

    /** Logger. */
    @Nonnull
    private final Logger log = LoggerFactory.getLogger(InitializeAuthorizationRequest.class);

    /** Strategy used to locate the {@link OAuth2ClientContext} to operate on. */
    @Nonnull
    private Function<ProfileRequestContext, OAuth2ClientContext> oauth2ClientContextLookupStrategy;

    /** OAuth2ClientContext to work with. */
    @NonnullBeforeExec
    private OAuth2ClientContext oauth2ClientContext;

    /** Outgoing message context. */
    @NonnullBeforeExec
    private MessageContext outMessageContext;

    /** Constructor. */
    public InitializeAuthorizationRequest() {
        // The default lookup goes from the profile request context to its outbound message
        // context, then to the OIDC peer entity context beneath it, and then to the OAuth2 client
        // context beneath that. The true flag creates that last context when the peer context
        // exists but has none yet, so a null result points to a missing outbound or peer context.
        oauth2ClientContextLookupStrategy =
                new ChildContextLookup<>(OAuth2ClientContext.class,true).compose(
                        new ChildContextLookup<>(
                                OIDCPeerEntityContext.class).compose(
                                        new OutboundMessageContextLookup()));
    }

    /**
     * Set the strategy via which the {@link OAuth2ClientContext} to work with is located.
     * 
     * @param strgy strategy
     */
    public void setOAuth2ClientContextLookupStrategy(
            @Nonnull final Function<ProfileRequestContext,OAuth2ClientContext> strgy) {
        // Setters may only be used before the component is initialized, so a running action cannot
        // have its strategy swapped underneath it.
        checkSetterPreconditions();
        oauth2ClientContextLookupStrategy = Constraint.isNotNull(strgy,
                "OAuth2 client context lookup strategy cannot be null");
    }


    /** {@inheritDoc} */
    @Override
    protected boolean doPreExecute(@Nonnull final ProfileRequestContext profileRequestContext) {

        if (!super.doPreExecute(profileRequestContext)) {
            return false;
        }

        // Kept in a field because doExecute reads the client ID from it, and doExecute runs only
        // when this method returns true.
        oauth2ClientContext = oauth2ClientContextLookupStrategy.apply(profileRequestContext);
        if (oauth2ClientContext == null) {
            log.error("{} OAuth2 client context not found", getLogPrefix());
            // INVALID_PROFILE_CONFIG reports that the flow lacks a context this action depends on.
            // Returning false keeps doExecute from running with a null field.
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_PROFILE_CONFIG);
            return false;
        }

        // Fetched directly rather than through the lookup above, since a custom strategy may find
        // the client context somewhere else while the request must still go here.
        outMessageContext = profileRequestContext.getOutboundMessageContext();
        if (outMessageContext == null) {
            log.error("{} Outbound message context not found", getLogPrefix());
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_PROFILE_CONFIG);
            return false;
        }

        return true;
    }


    /** {@inheritDoc} */
    @Override
    protected void doExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
        super.doExecute(profileRequestContext);
        // The request carries only the client ID taken from the client context; nothing else is
        // set on it here.
        final OIDCAuthenticationRequest authRequest =
                new OIDCAuthenticationRequest(new ClientID(oauth2ClientContext.getClientId()));
        // Setting the message replaces whatever message the outbound context held before.
        outMessageContext.setMessage(authRequest);
        log.debug("{} Adding shell OIDC authentication request to outbound context for client '{}'",
                getLogPrefix(), oauth2ClientContext.getClientId());
    }

}
