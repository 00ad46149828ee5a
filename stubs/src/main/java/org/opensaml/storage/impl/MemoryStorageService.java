// Stand-in for an outside library type that is not served here.
package org.opensaml.storage.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.opensaml.storage.StorageCapabilities;
import org.opensaml.storage.StorageRecord;
import org.opensaml.storage.StorageService;

/** A server-side {@link StorageService} that keeps its records in memory. */
public class MemoryStorageService implements StorageService {

    /** Records by context and key. */
    @Nonnull private final Map<String,StorageRecord<String>> records = new ConcurrentHashMap<>();

    /** {@inheritDoc} */
    @Nonnull public StorageCapabilities getCapabilities() {
        return () -> true;
    }

    /** {@inheritDoc} */
    public boolean create(@Nonnull final String context, @Nonnull final String key, @Nonnull final String value,
            final long expiration) {
        final long now = System.currentTimeMillis();
        // This stub sweeps out expired records on every create and needs no initialization,
        // whereas OpenSAML's service must be initialized and purges them with a periodic
        // background cleanup task.
        records.values().removeIf(r -> r.getExpiration() <= now);
        return records.putIfAbsent(context + '!' + key, new StorageRecord<>(value, expiration)) == null;
    }

    /** {@inheritDoc} */
    @Nullable public StorageRecord<String> read(@Nonnull final String context, @Nonnull final String key) {
        final StorageRecord<String> record = records.get(context + '!' + key);
        return record != null && record.getExpiration() > System.currentTimeMillis() ? record : null;
    }

    /** {@inheritDoc} */
    public boolean delete(@Nonnull final String context, @Nonnull final String key) {
        return records.remove(context + '!' + key) != null;
    }
}
