// Stand-in for an outside library type that is not served here.
package org.opensaml.saml.metadata.resolver.impl;

import javax.annotation.Nonnull;

import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.logic.Constraint;

import org.opensaml.saml.metadata.resolver.MetadataResolver;
import org.opensaml.saml.metadata.resolver.RoleDescriptorResolver;

/** Resolves role descriptors through a metadata resolver. */
public class PredicateRoleDescriptorResolver extends AbstractIdentifiableInitializableComponent
        implements RoleDescriptorResolver {

    /** Metadata resolver resolved through. */
    @Nonnull private final MetadataResolver entityDescriptorResolver;

    /**
     * @param mdResolver metadata resolver to resolve through
     */
    public PredicateRoleDescriptorResolver(@Nonnull final MetadataResolver mdResolver) {
        entityDescriptorResolver = Constraint.isNotNull(mdResolver, "MetadataResolver cannot be null");
    }

    /** @return the metadata resolver resolved through */
    @Nonnull public MetadataResolver getMetadataResolver() {
        return entityDescriptorResolver;
    }
}
