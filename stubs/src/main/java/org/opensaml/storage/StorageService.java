// Stand-in for an outside library type that is not served here.
package org.opensaml.storage;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Stores string records by context and key until they expire. */
public interface StorageService {

    /** @return what this service can do */
    @Nonnull StorageCapabilities getCapabilities();

    /**
     * Create a record.
     *
     * @param context context of the record
     * @param key key of the record
     * @param value value of the record
     * @param expiration expiry in epoch milliseconds
     * @return true if created, false if a record with that context and key exists
     * @throws IOException if storing fails
     */
    boolean create(@Nonnull String context, @Nonnull String key, @Nonnull String value, long expiration)
            throws IOException;

    /**
     * Read a record.
     *
     * @param context context of the record
     * @param key key of the record
     * @return the record, or null if there is none or it has expired
     * @throws IOException if reading fails
     */
    @Nullable StorageRecord<String> read(@Nonnull String context, @Nonnull String key) throws IOException;

    /**
     * Delete a record.
     *
     * @param context context of the record
     * @param key key of the record
     * @return true if a record was deleted
     * @throws IOException if deleting fails
     */
    boolean delete(@Nonnull String context, @Nonnull String key) throws IOException;
}
