// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.logic;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Checks on arguments; a failed check throws {@link IllegalArgumentException}. */
public final class Constraint {

    /** Constructor. */
    private Constraint() {
    }

    /**
     * Check that a value is not null.
     *
     * @param <T> value type
     * @param obj value
     * @param message message on failure
     * @return the value
     */
    @Nonnull public static <T> T isNotNull(@Nullable final T obj, @Nonnull final String message) {
        if (obj == null) {
            throw new IllegalArgumentException(message);
        }
        return obj;
    }

    /**
     * Check that a string is neither null nor empty.
     *
     * @param s value
     * @param message message on failure
     * @return the value
     */
    @Nonnull public static String isNotEmpty(@Nullable final String s, @Nonnull final String message) {
        if (s == null || s.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return s;
    }

    /**
     * Check that a condition is false.
     *
     * @param b condition
     * @param message message on failure
     * @return false
     */
    public static boolean isFalse(final boolean b, @Nonnull final String message) {
        if (b) {
            throw new IllegalArgumentException(message);
        }
        return b;
    }
}
