// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.primitive;

import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** String helpers. */
public final class StringSupport {

    /** Constructor. */
    private StringSupport() {
    }

    /**
     * @param s input
     * @return the trimmed input, or null if that is empty
     */
    @Nullable public static String trimOrNull(@Nullable final String s) {
        if (s == null) {
            return null;
        }
        final String trimmed = s.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * @param values input
     * @return the trimmed entries, less the null or empty ones
     */
    @Nonnull public static Collection<String> normalizeStringCollection(
            @Nullable final Collection<String> values) {
        if (values == null) {
            return java.util.List.of();
        }
        return values.stream().map(StringSupport::trimOrNull).filter(Objects::nonNull).toList();
    }
}
