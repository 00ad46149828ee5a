// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.collection;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.primitive.NonnullSupplier;

/** Helpers returning unmodifiable collections. */
public final class CollectionSupport {

    /** Constructor. */
    private CollectionSupport() {
    }

    /**
     * @param <T> element type
     * @param element the element
     * @return an unmodifiable set of one element
     */
    @Nonnull public static <T> Set<T> singleton(@Nonnull final T element) {
        return Set.of(element);
    }

    /**
     * @param <T> element type
     * @return an unmodifiable empty list
     */
    @Nonnull public static <T> List<T> emptyList() {
        return List.of();
    }

    /**
     * @param <T> element type
     * @return an unmodifiable empty set
     */
    @Nonnull public static <T> Set<T> emptySet() {
        return Set.of();
    }

    /**
     * @param <T> element type
     * @param elements the elements
     * @return an unmodifiable list of them
     */
    @SafeVarargs
    @Nonnull public static <T> List<T> listOf(@Nonnull final T... elements) {
        return List.of(elements);
    }

    /**
     * Wrap a collector so that null elements are skipped and the result is handed out by a
     * supplier that never returns null.
     *
     * @param <T> element type
     * @param <A> accumulator type
     * @param <R> result type
     * @param collector collector to wrap
     * @return the wrapped collector
     */
    @Nonnull public static <T,A,R> Collector<T,A,NonnullSupplier<R>> nonnullCollector(
            @Nonnull final Collector<T,A,R> collector) {
        final BiConsumer<A,T> accumulator = collector.accumulator();
        return Collector.of(collector.supplier(), (A a, @Nullable T t) -> {
                if (t != null) {
                    accumulator.accept(a, t);
                }
            }, collector.combiner(), a -> {
                final R result = collector.finisher().apply(a);
                return () -> result;
            });
    }
}
