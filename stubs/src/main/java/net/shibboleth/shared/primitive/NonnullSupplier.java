// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.primitive;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * A supplier that never returns null.
 *
 * @param <T> supplied type
 */
public interface NonnullSupplier<T> extends Supplier<T> {

    /** {@inheritDoc} */
    @Nonnull T get();
}
