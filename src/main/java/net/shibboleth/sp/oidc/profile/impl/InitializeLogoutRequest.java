/*
 * Places a minimal OIDC logout request, addressed to an end session endpoint, into the outbound
 * message context. Initialization fails unless an endpoint lookup strategy has been set. The
 * pre-execute step stores the outbound message context and, when a relying party context is found,
 * its relying party ID, which is used only in log messages. The execute step resolves the endpoint
 * per request. When no endpoint is found, it raises a MissingEndSessionEndpoint event and builds
 * no request.
 */
package net.shibboleth.sp.oidc.profile.impl;

import java.net.URI;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.profile.AbstractProfileAction;
import net.shibboleth.oidc.profile.core.OIDCLogoutRequest;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.annotation.constraint.NonnullBeforeExec;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.LoggerFactory;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.action.ActionSupport;
import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;
import org.slf4j.Logger;

public class InitializeLogoutRequest extends AbstractProfileAction {
    

    /** Logger. */
    @Nonnull
    private final Logger log = LoggerFactory.getLogger(InitializeLogoutRequest.class);
    
    /** Strategy used to look up the {@link RelyingPartyContext}. */
    @Nonnull
    private Function<ProfileRequestContext,RelyingPartyContext> relyingPartyContextLookupStrategy;
    
    /** Strategy to use for locating end session endpoint. */
    @NonnullAfterInit private Function<ProfileRequestContext,URI> logoutEndpointLookupStrategy;
    
    /** Relying party ID. */
    @Nullable private String relyingPartyId;

    /** Outgoing message context. */
    @NonnullBeforeExec private MessageContext outMessageContext;
    
    /** Constructor. */
    public InitializeLogoutRequest() {
        // The default finds a RelyingPartyContext directly beneath the profile request context
        // without creating one; the endpoint strategy gets no default at all.
        relyingPartyContextLookupStrategy = new ChildContextLookup<>(RelyingPartyContext.class);
    }
    
    /** {@inheritDoc} */
    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        // Because the endpoint strategy has no default, this check reports a missing configuration
        // at startup rather than on the first request.
        if (logoutEndpointLookupStrategy == null) {
            throw new ComponentInitializationException("LogoutEndpointLookupStrategy cannot be null");
        }
    }

    /**
     * Set the strategy we use to lookup the endpoint.
     * 
     * @param strategy where to lookup the endpoint
     */
    public void setLogoutEndpointLookupStrategy(@Nonnull final Function<ProfileRequestContext,URI> strategy) {
        // Allowed only before initialization, and a null strategy is rejected, so the field set
        // here is what doInitialize checks.
        checkSetterPreconditions();
        logoutEndpointLookupStrategy = Constraint.isNotNull(strategy, "LogoutEndpointLookupStrategy can not be null");
    }
    
    /**
     * Set the lookup strategy for {@link RelyingPartyContext} to associate with the generated logout request.
     * 
     * @param strategy lookup strategy
     */
    public void setRelyingPartyContextLookupStrategy(
            @Nonnull final Function<ProfileRequestContext,RelyingPartyContext> strategy) {
        checkSetterPreconditions();
        
        relyingPartyContextLookupStrategy =
                Constraint.isNotNull(strategy, "RelyingPartyContext lookup strategy cannot be null");
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean doPreExecute(@Nonnull final ProfileRequestContext profileRequestContext) {

        if (!super.doPreExecute(profileRequestContext)) {
            return false;
        }

        // Stored for doExecute, which runs only when this method returns true.
        outMessageContext = profileRequestContext.getOutboundMessageContext(); 

        if (outMessageContext == null) {
            log.error("{} Outbound message context not found", getLogPrefix());
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_PROFILE_CONFIG);
            return false;
        }
        
        // A missing relying party context is not an error, because the ID serves only for logging,
        // so pre-execution still succeeds.
        final RelyingPartyContext rpContext = relyingPartyContextLookupStrategy.apply(profileRequestContext);
        if (rpContext != null) {
            relyingPartyId = rpContext.getRelyingPartyId();
        }
        return true;
    }
    
    /** {@inheritDoc} */
    @Override
    protected void doExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
        super.doExecute(profileRequestContext);
        // The endpoint is resolved here rather than in doPreExecute. A failure therefore yields
        // its own event instead of a configuration error.
        final URI logoutEndpoint = logoutEndpointLookupStrategy.apply(profileRequestContext);
        if (logoutEndpoint == null) {
            log.warn("{} Unable to resolve logout endpoint for outbound messag '{}'", getLogPrefix(), relyingPartyId);
            // This custom event ID lets the flow tell a missing endpoint apart from the standard
            // error events. The outbound message context is left untouched.
            ActionSupport.buildEvent(profileRequestContext, "MissingEndSessionEndpoint");
            return;
        }
        // The request carries only the endpoint URI; the relying party ID is not placed in it.
        final OIDCLogoutRequest logoutRequest = new OIDCLogoutRequest(logoutEndpoint);
        // Replaces any message already present in the outbound context.
        outMessageContext.setMessage(logoutRequest);
        log.debug("{} Adding shell OIDC logout request to outbound context for client '{}'",
                getLogPrefix(), relyingPartyId);
    }


}
