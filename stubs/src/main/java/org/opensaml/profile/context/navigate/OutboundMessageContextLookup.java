// Stand-in for an outside library type that is not served here.
package org.opensaml.profile.context.navigate;

import java.util.function.Function;

import javax.annotation.Nullable;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.profile.context.ProfileRequestContext;

/** Returns the outbound message context of a profile request context; null input gives null. */
public class OutboundMessageContextLookup implements Function<ProfileRequestContext,MessageContext> {

    /** {@inheritDoc} */
    @Nullable public MessageContext apply(@Nullable final ProfileRequestContext input) {
        return input != null ? input.getOutboundMessageContext() : null;
    }
}
