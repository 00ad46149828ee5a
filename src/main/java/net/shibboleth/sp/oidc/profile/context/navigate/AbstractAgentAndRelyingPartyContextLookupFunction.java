package net.shibboleth.sp.oidc.profile.context.navigate;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.profile.config.OIDCAuthenticationRelyingPartyProfileConfiguration;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.profile.context.navigate.messaging.AbstractAgentRequestLookupFunction;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.profile.context.navigate.ParentProfileRequestContextLookup;

/**
 * Helper for lookups that start from a {@link MessageContext} and read the agent's data and the
 * OIDC configuration of the relying party, both found under the parent
 * {@link ProfileRequestContext}.
 *
 * @param <T> type of value returned
 */
public abstract class AbstractAgentAndRelyingPartyContextLookupFunction<T>
        extends AbstractAgentRequestLookupFunction<T> {

    /** Lookup from a message context to its parent profile request context. */
    @Nonnull protected static final Function<MessageContext,ProfileRequestContext> PRC_LOOKUP =
            new ParentProfileRequestContextLookup<>();

    /** Which of the agent request's data to read. */
    protected enum DDFDirection {
        /** The agent's input. */
        INPUT,
        /** The output to the agent. */
        OUTPUT
    }

    /**
     * Get the agent request's input or output.
     *
     * @param messageContext the message context
     * @param direction which data
     * @return the data, or null if there is no agent request
     */
    @Nullable protected DDF getDDF(@Nullable final MessageContext messageContext,
            @Nonnull final DDFDirection direction) {
        final AgentRequestContext arc = getAgentRequestContext(messageContext);
        if (arc == null) {
            return null;
        }
        return direction == DDFDirection.INPUT ? arc.getInput() : arc.getOutput();
    }

    /**
     * Get the OIDC profile configuration of the relying party under the parent profile request
     * context.
     *
     * @param messageContext the message context
     * @return the configuration, or null if there is none or it is not an OIDC one
     */
    @Nullable protected OIDCAuthenticationRelyingPartyProfileConfiguration getOIDCRelyingPartyProfileConfiguration(
            @Nullable final MessageContext messageContext) {
        final ProfileRequestContext prc = PRC_LOOKUP.apply(messageContext);
        final RelyingPartyContext rpc = prc != null ? prc.getSubcontext(RelyingPartyContext.class) : null;
        return rpc != null && rpc.getProfileConfig() instanceof OIDCAuthenticationRelyingPartyProfileConfiguration c
                ? c : null;
    }

    /**
     * Whether the relying party's configuration disallows a feature to the agent.
     *
     * @param feature the feature's bit
     * @param messageContext the message context
     * @return true if a configuration disallows it
     */
    protected boolean isFeatureDisallowed(final int feature, @Nullable final MessageContext messageContext) {
        final OIDCAuthenticationRelyingPartyProfileConfiguration config =
                getOIDCRelyingPartyProfileConfiguration(messageContext);
        return config != null && (config.getDisallowedFeatures(PRC_LOOKUP.apply(messageContext)) & feature) != 0;
    }
}
