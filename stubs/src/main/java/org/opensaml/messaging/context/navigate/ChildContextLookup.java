// Stand-in for an outside library type that is not served here.
package org.opensaml.messaging.context.navigate;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.opensaml.messaging.context.BaseContext;

/**
 * Looks up the child of a class under a context, optionally creating it.
 *
 * @param <P> parent type
 * @param <C> child type
 */
public class ChildContextLookup<P extends BaseContext,C extends BaseContext> implements Function<P,C> {

    /** Child class. */
    @Nonnull private final Class<C> childType;

    /** Whether to create an absent child. */
    private final boolean createContext;

    /**
     * @param type child class
     */
    public ChildContextLookup(@Nonnull final Class<C> type) {
        this(type, false);
    }

    /**
     * @param type child class
     * @param createIfAbsent whether to create an absent child
     */
    public ChildContextLookup(@Nonnull final Class<C> type, final boolean createIfAbsent) {
        childType = type;
        createContext = createIfAbsent;
    }

    /** {@inheritDoc} */
    @Nullable public C apply(@Nullable final P input) {
        if (input == null) {
            return null;
        }
        return createContext ? input.ensureSubcontext(childType) : input.getSubcontext(childType);
    }
}
