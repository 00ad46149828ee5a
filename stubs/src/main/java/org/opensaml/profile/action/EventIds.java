// Stand-in for an outside library type that is not served here.
package org.opensaml.profile.action;

import javax.annotation.Nonnull;

/** Ids of the events profile actions raise. */
public final class EventIds {

    /** Success. */
    @Nonnull public static final String PROCEED_EVENT_ID = "proceed";

    /** A message is malformed or lacks something. */
    @Nonnull public static final String INVALID_MESSAGE = "InvalidMessage";

    /** Reading or writing failed. */
    @Nonnull public static final String IO_ERROR = "InputOutputError";

    /** The profile request context lacks something. */
    @Nonnull public static final String INVALID_PROFILE_CTX = "InvalidProfileContext";

    /** The profile configuration lacks something. */
    @Nonnull public static final String INVALID_PROFILE_CONFIG = "InvalidProfileConfiguration";

    /** Constructor. */
    private EventIds() {
    }
}
