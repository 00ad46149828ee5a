package net.shibboleth.sp.testing;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.resolver.CriteriaSet;
import net.shibboleth.shared.resolver.ResolverException;
import net.shibboleth.shared.service.ReloadableService;
import net.shibboleth.shared.testing.MockReloadableService;
import net.shibboleth.shared.testing.MockResolver;
import net.shibboleth.sp.Agent;
import net.shibboleth.sp.agent.resolver.AgentResolver;
import net.shibboleth.sp.criteria.AgentCredentialCriterion;

/**
 * Mock object for tests. Checks if the configured agent's ID matches the provided criteria.
 */
public class MockAgentResolver extends MockResolver<Agent> implements AgentResolver {
    
    /** Agent to resolve. */
    @Nonnull private final Agent agent;
    
    /**
     * Constructor.
     * @param agt Agent to resolve.
     */
    public MockAgentResolver(@Nonnull final Agent agt) {
        // Rejecting null here lets resolveSingle read agent.getId() without a check.
        agent = Constraint.isNotNull(agt, "Agent cannot be null");
    }

    
    /** {@inheritDoc} */
    @Override
    @Nullable public Agent resolveSingle(@Nullable final CriteriaSet criteria) throws ResolverException {
        // The superclass result is ignored, but any exception it throws still propagates before
        // the criterion is checked.
        super.resolveSingle(criteria);
        
        // A null criteria set and a set lacking AgentCredentialCriterion are treated alike: both
        // end in ResolverException, never a null result.
        final AgentCredentialCriterion agentCrit = criteria != null ? criteria.get(AgentCredentialCriterion.class) : null;
        if (agentCrit == null) {
            throw new ResolverException("No AgentCredentialCriterion provided.");
        }
        
        // Only an exact ID match returns the agent; any other ID yields null rather than an
        // exception.
        if (agentCrit.getId().equals(agent.getId())) {
            return agent;
        }
        
        return null;
    }

    /**
     * Create a mocked {@link AgentResolver} service.  (Builds upon
     * {@link MockAgentResolver}.)
     *
     * @param agent the agent for the resolver to resolve
     * @return the mock service
     */
    @Nonnull
    public static ReloadableService<AgentResolver> getMockResolverService(@Nonnull final Agent agent) {
        return new MockReloadableService<>(new MockAgentResolver(agent));
    }

}
