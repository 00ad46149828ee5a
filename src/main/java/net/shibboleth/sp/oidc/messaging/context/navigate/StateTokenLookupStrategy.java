package net.shibboleth.sp.oidc.messaging.context.navigate;

import java.util.function.Function;

import javax.annotation.Nonnull;

import net.shibboleth.oidc.profile.core.StateToken;
import net.shibboleth.shared.annotation.ParameterName;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.sp.context.StateDataContext;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.profile.context.navigate.ParentProfileRequestContextLookup;

/**
 * Lookup strategy to locate and extract the {@code state} token from a {@link MessageContext}.
 */
public class StateTokenLookupStrategy implements Function<MessageContext, StateToken> {

    /** Lookup Strategy used to search from message context to profile request context. */
    @Nonnull private static final ParentProfileRequestContextLookup<MessageContext> PRC_LOOKUP;

    static {
        // A single instance is shared by every lookup of this class.
        PRC_LOOKUP = new ParentProfileRequestContextLookup<>();
    }

    /** Strategy used to find a StateDataContext. */
    @Nonnull private final Function<ProfileRequestContext, StateDataContext> stateDataContextLookupStrategy;

    /**
     * Constructor.
     *
     * @param strategy the strategy used to resolve the {@link StateDataContext}
     */
    public StateTokenLookupStrategy(
            @Nonnull @ParameterName(name = "stateDataContextLookupStrategy")
            final Function<ProfileRequestContext, StateDataContext> strategy) {
        // Required at construction, so apply never has to check the strategy itself.
        stateDataContextLookupStrategy =
                Constraint.isNotNull(strategy, "StateDataContextLookupStrategy can not be null");
    }

    /** {@inheritDoc} */
    @Override
    public StateToken apply(final MessageContext input) {
        if (input == null) {
            return null;
        }

        // Walks up from the message context to its parent profile request context.
        final ProfileRequestContext prc = PRC_LOOKUP.apply(input);
        final StateDataContext dataContext = stateDataContextLookupStrategy.apply(prc);

        // No state data context means no state token is returned.
        if (dataContext == null) {
            return null;
        }
        // Only the stored token value is carried into the new StateToken.
        return new StateToken(dataContext.getStateToken(), null);
    }

}
