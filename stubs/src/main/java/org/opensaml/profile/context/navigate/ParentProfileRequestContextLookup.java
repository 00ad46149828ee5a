// Stand-in for an outside library type that is not served here.
package org.opensaml.profile.context.navigate;

import org.opensaml.messaging.context.BaseContext;
import org.opensaml.messaging.context.navigate.ParentContextLookup;
import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Climbs from a context to the nearest profile request context above it; null input gives null.
 *
 * @param <T> type of the starting context
 */
public class ParentProfileRequestContextLookup<T extends BaseContext>
        extends ParentContextLookup<T,ProfileRequestContext> {

    /** Constructor. */
    public ParentProfileRequestContextLookup() {
        super(ProfileRequestContext.class);
    }
}
