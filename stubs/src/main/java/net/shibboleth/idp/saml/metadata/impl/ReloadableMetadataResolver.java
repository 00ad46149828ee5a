// Stand-in for an outside library type that is not served here.
package net.shibboleth.idp.saml.metadata.impl;

import javax.annotation.Nullable;

import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.component.ComponentInitializationException;

import org.opensaml.saml.metadata.resolver.MetadataResolver;

/** A named metadata resolver wrapping another; it fails to initialize without an id or a wrapped resolver. */
public class ReloadableMetadataResolver extends AbstractIdentifiableInitializableComponent
        implements MetadataResolver {

    /** Wrapped resolver. */
    @Nullable private final MetadataResolver embeddedResolver;

    /**
     * @param resolver resolver to wrap
     */
    public ReloadableMetadataResolver(@Nullable final MetadataResolver resolver) {
        embeddedResolver = resolver;
    }

    /** {@inheritDoc} */
    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        if (getId() == null) {
            throw new ComponentInitializationException("Resolver id cannot be null");
        }
        if (embeddedResolver == null) {
            throw new ComponentInitializationException(getId() + ": no MetadataResolver to wrap");
        }
    }
}
