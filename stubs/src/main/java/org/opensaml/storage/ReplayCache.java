// Stand-in for an outside library type that is not served here.
package org.opensaml.storage;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/** Remembers keys, per context, until they expire, to detect their reuse. */
public class ReplayCache {

    /** Expiry of each remembered context and key. */
    @Nonnull private final Map<String,Instant> entries = new ConcurrentHashMap<>();

    /**
     * Record a key and report whether it is new.
     *
     * @param context context of the key
     * @param key the key
     * @param expires when the key may be forgotten
     * @return true if the key was not seen before, or has expired since; false on a replay
     */
    public boolean check(@Nonnull final String context, @Nonnull final String key, @Nonnull final Instant expires) {
        final Instant now = Instant.now();
        entries.values().removeIf(exp -> exp.isBefore(now));
        return entries.putIfAbsent(context + '!' + key, expires) == null;
    }
}
