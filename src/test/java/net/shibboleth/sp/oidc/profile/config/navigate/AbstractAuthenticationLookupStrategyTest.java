/*
 * Shared fixture for the lookup strategy tests; before each test it builds a Spring Web Flow
 * request context and derives the profile request context from it. It then hangs under that
 * profile context the subcontexts the strategies read. Tests hand a strategy only the outbound
 * MessageContext mc, so everything the strategy reads must be reachable from mc through these
 * parent and child links. Subclasses put their agent input DDF into the AgentRequestContext. The
 * relying party context holds a fresh DefaultOIDCAuthorizationConfiguration, which tests change to
 * supply fallbacks or remove to test its absence.
 */
package net.shibboleth.sp.oidc.profile.config.navigate;

import javax.annotation.Nonnull;

import net.shibboleth.idp.authn.context.AuthenticationContext;
import net.shibboleth.idp.profile.context.navigate.WebflowRequestContextProfileRequestContextLookup;
import net.shibboleth.idp.profile.testing.RequestContextBuilder;
import net.shibboleth.oidc.profile.config.impl.DefaultOIDCAuthorizationConfiguration;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.ddf.DDF;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.profile.context.ProfileRequestContext;
import org.springframework.webflow.execution.RequestContext;
import org.testng.annotations.BeforeMethod;

/**
 * Minimal boilerplates for the Authentication Request Lookup Strategy Tests
 */
public abstract class AbstractAuthenticationLookupStrategyTest {

    /** The request context. */
    protected RequestContext rc;

    /** The message context. */
    protected MessageContext mc;

    /** Test context. */
    protected AuthenticationContext ac;

    /** Test context. */
    protected  ProfileRequestContext prc;

    /** Test context. */
    protected RelyingPartyContext rpc;

    /**
     * Holds the DDF input that the strategies parse.
     */
    protected AgentRequestContext arc;

    protected RelyingPartyContext partyContext;

    /**
     * Tests change this after setUp, setting defaults or disallowed features on it.
     */
    protected DefaultOIDCAuthorizationConfiguration rpConfig;

    /**
     * Set up fixture.
     *
     * @throws ComponentInitializationException if a component cannot be initialized
     */
    @BeforeMethod public void setUp() throws ComponentInitializationException {
        rc = new RequestContextBuilder().buildRequestContext();
        prc = new WebflowRequestContextProfileRequestContextLookup().apply(rc);
        ac = prc.ensureSubcontext(AuthenticationContext.class);
        mc = new MessageContext();
        // Setting mc as the outbound message context links it to prc, which is how a strategy
        // given only mc reaches the other contexts.
        prc.setOutboundMessageContext(mc);
        arc = new AgentRequestContext();
        prc.addSubcontext(arc);
        partyContext = prc.ensureSubcontext(RelyingPartyContext.class);
        rpConfig = new DefaultOIDCAuthorizationConfiguration();
        // Tests mutate rpConfig in place after this call and rely on the relying party context
        // seeing those changes.
        partyContext.setProfileConfig(rpConfig);
        prc.addSubcontext(partyContext);


    }


    /**
     * Fails fast with a constraint error instead of returning null, so tests can pass the result
     * straight to removeSubcontext.
     */
    @Nonnull
    protected RelyingPartyContext getRelyingPartyContext() {
        return Constraint.isNotNull(partyContext, "RelyingPartyContext is null");
    }

    /**
     * Subclasses go on adding members to the same DDF after this call and rely on the stored input
     * being that same object.
     */
    protected void addDDFToAgentRequestContext(final DDF input) {
        arc.setInput(input);
    }

}
