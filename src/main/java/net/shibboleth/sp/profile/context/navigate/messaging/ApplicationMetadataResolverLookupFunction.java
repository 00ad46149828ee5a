/*
 * Builds a role-descriptor resolver from the metadata resolver of the Application in the message's
 * agent request context, or returns null. The resolver is wrapped in a ReloadableMetadataResolver,
 * which feeds a PredicateRoleDescriptorResolver; both are initialized in that order before the
 * role resolver is returned. Each call builds a new pair, and nothing is cached between calls.
 */
package net.shibboleth.sp.profile.context.navigate.messaging;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.saml.metadata.impl.ReloadableMetadataResolver;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.sp.Application;
import net.shibboleth.sp.context.AgentRequestContext;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.saml.metadata.resolver.RoleDescriptorResolver;
import org.opensaml.saml.metadata.resolver.impl.PredicateRoleDescriptorResolver;
import org.slf4j.Logger;

/**
 * A function which returns an {@link RoleDescriptorResolver} based on the available
 * {@link net.shibboleth.sp.Application} found under the {@link AgentRequestContext}.
 */
public class ApplicationMetadataResolverLookupFunction extends AbstractAgentRequestLookupFunction<RoleDescriptorResolver> {

    /** Class logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(ApplicationMetadataResolverLookupFunction.class);

    /** {@inheritDoc} */
    @Override
    @Nullable public RoleDescriptorResolver apply(@Nullable final MessageContext input) {

        final AgentRequestContext arc = getAgentRequestContext(input);
        if (arc != null) {
            final Application application = arc.getApplication();
            if (application != null) {
                try {
                    final ReloadableMetadataResolver metadataResolver = new ReloadableMetadataResolver(application.getMetadataResolver());
                    // The id is the application id plus a fixed suffix, so an application "app1"
                    // yields "app1 MetadataResolver".
                    metadataResolver.setId(application.getId() + " MetadataResolver");
                    // Initialization precedes wrapping, so the role resolver receives a ready
                    // component.
                    metadataResolver.initialize();
                    
                    final PredicateRoleDescriptorResolver roleResolver = new PredicateRoleDescriptorResolver(metadataResolver);
                    roleResolver.initialize();
                    
                    return roleResolver;
                    
                } catch (ComponentInitializationException e) {
                    // Failure from either initialize call ends here and gives the same null as a
                    // missing application.
                    log.error("Exception wrapping Application-supplied MetadataResolver for use", e);
                    return null;
                }
            }
        }
        
        return null;
    }


}
