package net.shibboleth.sp.profile.context.navigate;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.sp.context.AgentRequestContext;

import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Helper for classes that have to do repeated lookups of the {@link AgentRequestContext} from
 * profile context(s).
 * 
 * @param <T> type of value returned by function definition implied in implementing class's {@link Function}
 * 
 */
public abstract class AbstractAgentRequestLookupFunction<T> implements Function<ProfileRequestContext,T> {
    
    /** Child strategy to apply to access the {@link AgentRequestContext} from the {@link ProfileRequestContext}. */
    @Nonnull private Function<ProfileRequestContext,AgentRequestContext> agentRequestContextLookupStrategy  =
            new ChildContextLookup(AgentRequestContext.class);
    
    /**
     * Set the lookup strategy for {@link AgentRequestContext} from (usually this class's) input.
     *
     * @param strategy strategy function to apply
     */
    public void setAgentRequestContextLookupStrategy(
            @Nonnull final Function<ProfileRequestContext,AgentRequestContext> strategy) {
        
        // Null is rejected here so both lookup methods can apply the strategy without a null check
        // of their own.
        agentRequestContextLookupStrategy = Constraint.isNotNull(strategy,
                "AgentRequestContext lookup strategy cannot be null");
    }

    /**
     * Get the {@link AgentRequestContext}, if present.
     * 
     * <p>Uses the configured lookup strategies to attempt to retrieve the context from the profile context.</p>
     * 
     * @param profileRequestContext the <code>ProfileRequestContext</code> to check
     * 
     * @return the {@link AgentRequestContext}, or null
     */
    @Nullable public AgentRequestContext getAgentRequestContext(
            @Nullable final ProfileRequestContext profileRequestContext) {
        // By default this looks only for an AgentRequestContext that is a direct child of the
        // given profile context. Whatever the strategy returns, including null, is passed back
        // unchanged.
        return agentRequestContextLookupStrategy.apply(profileRequestContext);
    }
    
    /**
     * Get the {@link AgentRequestContext}.
     * 
     * <p>Uses the configured lookup strategy to return the object, or throws if missing.</p>
     * 
     * @param profileRequestContext the <code>ProfileRequestContext</code> to check
     * 
     * @return the {@link AgentRequestContext}, never null
     * 
     * @throws IllegalStateException if no <code>AgentRequestContext</code> was found by the configured lookup strategies
     */
    @Nonnull public AgentRequestContext ensureAgentRequestContext(@Nullable final ProfileRequestContext profileRequestContext) {
        // This uses the same strategy as getAgentRequestContext. The only difference is that a
        // missing context becomes an IllegalStateException, for callers that cannot continue
        // without it.
        final AgentRequestContext arc = agentRequestContextLookupStrategy.apply(profileRequestContext);
        if (arc == null) {
            throw new IllegalStateException("AgentRequestContext was missing");
        }
        return arc;
    }
    
}
