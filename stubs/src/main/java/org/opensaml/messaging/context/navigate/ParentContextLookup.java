// Stand-in for an outside library type that is not served here.
package org.opensaml.messaging.context.navigate;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.opensaml.messaging.context.BaseContext;

/**
 * Looks up the nearest ancestor of a class.
 *
 * @param <C> child type
 * @param <P> ancestor type
 */
public class ParentContextLookup<C extends BaseContext,P extends BaseContext> implements Function<C,P> {

    /** Ancestor class. */
    @Nonnull private final Class<P> parentType;

    /**
     * @param type ancestor class
     */
    public ParentContextLookup(@Nonnull final Class<P> type) {
        parentType = type;
    }

    /** {@inheritDoc} */
    @Nullable public P apply(@Nullable final C input) {
        BaseContext current = input != null ? input.getParent() : null;
        while (current != null && !parentType.isInstance(current)) {
            current = current.getParent();
        }
        return parentType.cast(current);
    }
}
