// Stand-in for an outside library type that is not served here.
package org.opensaml.profile.action;

import javax.annotation.Nonnull;

import org.opensaml.profile.context.ProfileRequestContext;

/** Helpers for profile actions. */
public final class ActionSupport {

    /** Constructor. */
    private ActionSupport() {
    }

    /**
     * Record an event on the profile request context, for the caller of the action to read.
     *
     * @param profileRequestContext the context
     * @param eventId the event
     */
    public static void buildEvent(@Nonnull final ProfileRequestContext profileRequestContext,
            @Nonnull final String eventId) {
        profileRequestContext.setEvent(eventId);
    }
}
