// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.primitive;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

/** Hands on to slf4j. */
public final class LoggerFactory {

    /** Constructor. */
    private LoggerFactory() {
    }

    /**
     * @param clazz class to log for
     * @return its logger
     */
    @Nonnull public static Logger getLogger(@Nonnull final Class<?> clazz) {
        return org.slf4j.LoggerFactory.getLogger(clazz);
    }
}
