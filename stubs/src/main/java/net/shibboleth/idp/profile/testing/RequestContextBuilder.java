// Stand-in for an outside library type that is not served here.
package net.shibboleth.idp.profile.testing;

import javax.annotation.Nonnull;

import net.shibboleth.shared.component.ComponentInitializationException;

import org.opensaml.profile.context.ProfileRequestContext;
import org.springframework.webflow.execution.RequestContext;
import org.springframework.webflow.test.MockRequestContext;

/**
 * Builds a Web Flow request for tests, with a fresh profile request context bound in its
 * conversation scope under the name of its class.
 */
public class RequestContextBuilder {

    /**
     * Build the request.
     *
     * @return the request
     * @throws ComponentInitializationException if a component cannot be initialized
     */
    @Nonnull public RequestContext buildRequestContext() throws ComponentInitializationException {
        final MockRequestContext requestContext = new MockRequestContext();
        requestContext.getConversationScope().put(ProfileRequestContext.class.getName(),
                new ProfileRequestContext());
        return requestContext;
    }
}
