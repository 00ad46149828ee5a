// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.logic;

import java.util.function.Predicate;

import javax.annotation.Nonnull;

/** Predicate helpers. */
public final class PredicateSupport {

    /** Constructor. */
    private PredicateSupport() {
    }

    /**
     * @param <T> input type
     * @return a predicate that is always false
     */
    @Nonnull public static <T> Predicate<T> alwaysFalse() {
        return t -> false;
    }

    /**
     * @param <T> input type
     * @return a predicate that is always true
     */
    @Nonnull public static <T> Predicate<T> alwaysTrue() {
        return t -> true;
    }

    /**
     * @param <T> input type
     * @param first first predicate
     * @param second second predicate
     * @return a predicate true iff both are true
     */
    @Nonnull public static <T> Predicate<T> and(@Nonnull final Predicate<? super T> first,
            @Nonnull final Predicate<? super T> second) {
        return t -> first.test(t) && second.test(t);
    }
}
