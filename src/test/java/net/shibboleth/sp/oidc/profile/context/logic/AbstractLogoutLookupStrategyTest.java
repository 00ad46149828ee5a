/*
 * Shared fixture for logout tests that run a strategy or condition against the message context mc.
 * setUp builds a Web Flow request context and takes its profile request context. It sets mc as
 * that context's outbound message context and adds an agent request context holding a mocked
 * Agent. It also adds a relying party context whose profile configuration is a
 * DefaultOIDCLogoutConfiguration. Subclasses call super.setUp() first, then may attach input with
 * addDDFToAgentRequestContext and stub the agent.
 */
package net.shibboleth.sp.oidc.profile.context.logic;

import javax.annotation.Nonnull;

import net.shibboleth.idp.authn.context.AuthenticationContext;
import net.shibboleth.idp.profile.context.navigate.WebflowRequestContextProfileRequestContextLookup;
import net.shibboleth.idp.profile.testing.RequestContextBuilder;
import net.shibboleth.oidc.profile.config.impl.DefaultOIDCLogoutConfiguration;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.sp.Agent;
import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.ddf.DDF;

import org.mockito.Mockito;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.profile.context.ProfileRequestContext;
import org.springframework.webflow.execution.RequestContext;
import org.testng.annotations.BeforeMethod;

public abstract class AbstractLogoutLookupStrategyTest
{
    protected RequestContext rc;

    protected MessageContext mc;

    protected AuthenticationContext ac;

    protected ProfileRequestContext prc;

    protected RelyingPartyContext rpc;

    protected AgentRequestContext arc;

    protected RelyingPartyContext partyContext;

    protected DefaultOIDCLogoutConfiguration rpConfig;

    protected Agent agent;

    @BeforeMethod
    public void setUp() throws ComponentInitializationException {
        rc = new RequestContextBuilder().buildRequestContext();
        // The profile request context is taken from the built Web Flow context, so every
        // subcontext below hangs off that one instance.
        prc = new WebflowRequestContextProfileRequestContextLookup().apply(rc);
        ac = prc.ensureSubcontext(AuthenticationContext.class);
        mc = new MessageContext();
        // mc is registered as the outbound message context, which is the object the tests pass to
        // apply or test.
        prc.setOutboundMessageContext(mc);
        arc = new AgentRequestContext();
        prc.addSubcontext(arc);
        // A Mockito mock returns null or default values for calls that are not stubbed, so
        // subclasses stub whatever agent behaviour their strategy needs.
        agent = Mockito.mock(Agent.class);
        arc.setAgent(agent);
        partyContext = prc.ensureSubcontext(RelyingPartyContext.class);
        rpConfig = new DefaultOIDCLogoutConfiguration();
        // rpConfig stays reachable through the relying party context, so tests can change it after
        // setUp and the code under test sees the change.
        partyContext.setProfileConfig(rpConfig);
        prc.addSubcontext(partyContext);

    }

    /**
     * Get the current relying party context.
     *
     * @return the current relying party context
     */
    @Nonnull protected RelyingPartyContext getRelyingPartyContext() {
        // Throws instead of returning null if partyContext has not been set, for example when
        // setUp has not run.
        return Constraint.isNotNull(partyContext, "RelyingPartyContext is null");
    }

    /**
     * Each call replaces the agent request context's input, so the last DDF passed in is the one
     * the strategy reads.
     */
    protected void addDDFToAgentRequestContext(final DDF input) {
        arc.setInput(input);
    }
}
