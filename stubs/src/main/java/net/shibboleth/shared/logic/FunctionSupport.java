// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.logic;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Function helpers. */
public final class FunctionSupport {

    /** Constructor. */
    private FunctionSupport() {
    }

    /**
     * @param <T> input type
     * @param <R> result type
     * @param value the result, which may be null
     * @return a function that always returns the value
     */
    @Nonnull public static <T,R> Function<T,R> constant(@Nullable final R value) {
        return t -> value;
    }
}
