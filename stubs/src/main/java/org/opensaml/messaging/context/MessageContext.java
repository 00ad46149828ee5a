// Stand-in for an outside library type that is not served here.
package org.opensaml.messaging.context;

import javax.annotation.Nullable;

/** Context carrying one message. */
public class MessageContext extends BaseContext {

    /** The message. */
    @Nullable private Object message;

    /** @return the message, or null */
    @Nullable public Object getMessage() {
        return message;
    }

    /**
     * @param msg the message
     */
    public void setMessage(@Nullable final Object msg) {
        message = msg;
    }
}
