// Stand-in for an outside library type that is not served here.
package org.opensaml.profile.context;

import javax.annotation.Nullable;

import org.opensaml.messaging.context.BaseContext;
import org.opensaml.messaging.context.MessageContext;

/** Root context of one profile request, with its inbound and outbound message contexts. */
public class ProfileRequestContext extends BaseContext {

    /** Inbound message context. */
    @Nullable private MessageContext inbound;

    /** Outbound message context. */
    @Nullable private MessageContext outbound;

    /** Id of the event an action raised, or null. */
    @Nullable private String event;

    /** @return the inbound message context */
    @Nullable public MessageContext getInboundMessageContext() {
        return inbound;
    }

    /**
     * Set the inbound message context, which becomes a child of this one.
     *
     * @param context the context
     */
    public void setInboundMessageContext(@Nullable final MessageContext context) {
        inbound = adopt(context);
    }

    /** @return the outbound message context */
    @Nullable public MessageContext getOutboundMessageContext() {
        return outbound;
    }

    /**
     * Set the outbound message context, which becomes a child of this one.
     *
     * @param context the context
     */
    public void setOutboundMessageContext(@Nullable final MessageContext context) {
        outbound = adopt(context);
    }

    /** @return the id of the last event raised by an action, or null */
    @Nullable public String getEvent() {
        return event;
    }

    /**
     * @param eventId id of the event raised by an action, or null to clear it
     */
    public void setEvent(@Nullable final String eventId) {
        event = eventId;
    }

    /**
     * Make this context the parent of a message context without listing it as a subcontext.
     *
     * @param context message context
     * @return the same context
     */
    @Nullable private MessageContext adopt(@Nullable final MessageContext context) {
        if (context != null) {
            context.setParent(this);
        }
        return context;
    }
}
