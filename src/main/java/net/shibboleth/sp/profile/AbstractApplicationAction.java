package net.shibboleth.sp.profile;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.profile.AbstractProfileAction;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.sp.Agent;
import net.shibboleth.sp.context.AgentRequestContext;

import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.action.ActionSupport;
import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;
import org.slf4j.Logger;

/**
 * Base for profile actions run for an agent request: before execution it finds the
 * {@link AgentRequestContext} and its {@link Agent}, which subclasses then reach through
 * {@link #ensureAgentRequestContext()} and {@link #ensureAgent()}.
 * 
 * @event {@link EventIds#INVALID_PROFILE_CTX}
 */
public abstract class AbstractApplicationAction extends AbstractProfileAction {

    /** Class logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(AbstractApplicationAction.class);

    /** Strategy used to locate the {@link AgentRequestContext}. */
    @Nonnull private final Function<ProfileRequestContext,AgentRequestContext> agentRequestContextLookupStrategy =
            new ChildContextLookup<>(AgentRequestContext.class);

    /** Agent request context found before execution. */
    @Nullable private AgentRequestContext agentRequestContext;

    /** Agent found before execution. */
    @Nullable private Agent agent;

    /** {@inheritDoc} */
    @Override
    protected boolean doPreExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
        if (!super.doPreExecute(profileRequestContext)) {
            return false;
        }
        agentRequestContext = agentRequestContextLookupStrategy.apply(profileRequestContext);
        agent = agentRequestContext != null ? agentRequestContext.getAgent() : null;
        if (agent == null) {
            log.warn("{} No AgentRequestContext or Agent", getLogPrefix());
            ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_PROFILE_CTX);
            return false;
        }
        return true;
    }

    /**
     * Get the {@link AgentRequestContext} found before execution.
     * 
     * @return the context
     * @throws IllegalStateException if none was found
     */
    @Nonnull protected AgentRequestContext ensureAgentRequestContext() {
        if (agentRequestContext == null) {
            throw new IllegalStateException("AgentRequestContext was missing");
        }
        return agentRequestContext;
    }

    /**
     * Get the {@link Agent} found before execution.
     * 
     * @return the agent
     * @throws IllegalStateException if none was found
     */
    @Nonnull protected Agent ensureAgent() {
        if (agent == null) {
            throw new IllegalStateException("Agent was missing");
        }
        return agent;
    }
}
