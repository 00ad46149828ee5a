// Stand-in for an outside library type that is not served here.
package org.opensaml.storage;

import javax.annotation.Nonnull;

/**
 * A stored record.
 *
 * @param <T> type of the value
 */
public class StorageRecord<T> {

    /** Value. */
    @Nonnull private final T value;

    /** Expiry in epoch milliseconds. */
    private final long expiration;

    /**
     * Constructor.
     *
     * @param val value
     * @param exp expiry in epoch milliseconds
     */
    public StorageRecord(@Nonnull final T val, final long exp) {
        value = val;
        expiration = exp;
    }

    /** @return the value */
    @Nonnull public T getValue() {
        return value;
    }

    /** @return the expiry in epoch milliseconds */
    public long getExpiration() {
        return expiration;
    }
}
