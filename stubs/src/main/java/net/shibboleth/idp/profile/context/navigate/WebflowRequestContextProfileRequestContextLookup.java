// Stand-in for an outside library type that is not served here.
package net.shibboleth.idp.profile.context.navigate;

import java.util.function.Function;

import javax.annotation.Nullable;

import org.opensaml.profile.context.ProfileRequestContext;
import org.springframework.webflow.execution.RequestContext;

/**
 * Returns the profile request context bound in a Web Flow request's conversation scope, under the
 * name of its class.
 */
public class WebflowRequestContextProfileRequestContextLookup
        implements Function<RequestContext,ProfileRequestContext> {

    /** {@inheritDoc} */
    @Nullable public ProfileRequestContext apply(@Nullable final RequestContext input) {
        if (input == null) {
            return null;
        }
        final Object prc = input.getConversationScope().get(ProfileRequestContext.class.getName());
        return prc instanceof ProfileRequestContext p ? p : null;
    }
}
