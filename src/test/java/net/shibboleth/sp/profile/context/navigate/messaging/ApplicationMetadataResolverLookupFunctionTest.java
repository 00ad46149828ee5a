/*
 * Checks a function that starts from a message context, reaches the application on the agent
 * request context, and returns that application's metadata resolver wrapped as a role descriptor
 * resolver.
 */
package net.shibboleth.sp.profile.context.navigate.messaging;

import net.shibboleth.sp.BasicApplication;
import net.shibboleth.sp.context.AgentRequestContext;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.saml.metadata.resolver.MetadataResolver;
import org.opensaml.saml.metadata.resolver.RoleDescriptorResolver;
import org.testng.Assert;
import org.testng.annotations.Test;

/** Tests of {@link ApplicationMetadataResolverLookupFunction}. */
public class ApplicationMetadataResolverLookupFunctionTest {

    /**
     * One instance serves every step of the test below.
     */
    private final ApplicationMetadataResolverLookupFunction function = new ApplicationMetadataResolverLookupFunction();

    @Test public void testResolver() {
        final ProfileRequestContext prc = new ProfileRequestContext();
        final MessageContext mc = new MessageContext();
        prc.setOutboundMessageContext(mc);
        // mc is the outbound child, so the function has to reach the parent profile request
        // context; no agent request context exists there yet.
        Assert.assertNull(function.apply(mc));

        final AgentRequestContext arc = prc.ensureSubcontext(AgentRequestContext.class);
        // An agent request context with no application still gives null.
        Assert.assertNull(function.apply(mc));

        final BasicApplication application = new BasicApplication("app1");
        arc.setApplication(application);
        // The wrapper fails to initialize without a resolver to wrap.
        Assert.assertNull(function.apply(mc));

        // An anonymous resolver that only keeps the interface defaults is enough, and the returned
        // wrapper must already be initialized.
        application.setMetadataResolver(new MetadataResolver() {});
        final RoleDescriptorResolver resolver = function.apply(mc);
        Assert.assertNotNull(resolver);
        Assert.assertTrue(resolver.isInitialized());
    }
}
