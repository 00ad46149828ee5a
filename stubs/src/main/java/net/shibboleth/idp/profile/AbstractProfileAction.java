// Stand-in for an outside library type that is not served here.
package net.shibboleth.idp.profile;

import javax.annotation.Nonnull;

import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;

import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Base for actions run on a profile request: {@link #execute} runs {@link #doPreExecute} and,
 * if that allows it, {@link #doExecute}. An action that fails records an event on the context
 * (see {@link org.opensaml.profile.action.ActionSupport#buildEvent}); otherwise the event is
 * {@link EventIds#PROCEED_EVENT_ID}.
 */
public abstract class AbstractProfileAction extends AbstractIdentifiableInitializableComponent {

    /**
     * Run the action.
     *
     * @param profileRequestContext the context
     * @return the event the action raised
     */
    @Nonnull public String execute(@Nonnull final ProfileRequestContext profileRequestContext) {
        checkComponentActive();
        profileRequestContext.setEvent(null);
        if (doPreExecute(profileRequestContext)) {
            doExecute(profileRequestContext);
        }
        final String event = profileRequestContext.getEvent();
        return event != null ? event : EventIds.PROCEED_EVENT_ID;
    }

    /**
     * Check and prepare the action; returning false skips {@link #doExecute}.
     *
     * @param profileRequestContext the context
     * @return whether to go on
     */
    protected boolean doPreExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
        return true;
    }

    /**
     * The work of the action.
     *
     * @param profileRequestContext the context
     */
    protected void doExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
    }

    /** @return a prefix for log messages */
    @Nonnull protected String getLogPrefix() {
        return "Profile Action " + getClass().getSimpleName() + ":";
    }
}
