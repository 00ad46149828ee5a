package net.shibboleth.sp;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.StringSupport;

import org.opensaml.saml.metadata.resolver.MetadataResolver;

/**
 * Basic {@link Application} with an ID and an optional metadata source.
 */
public class BasicApplication implements Application {

    /** Application ID. */
    @Nonnull @NotEmpty private final String id;

    /** Metadata source. */
    @Nullable private MetadataResolver metadataResolver;

    /**
     * Constructor.
     *
     * @param appId application ID
     */
    public BasicApplication(@Nonnull @NotEmpty final String appId) {
        id = Constraint.isNotNull(StringSupport.trimOrNull(appId), "Application ID cannot be null or empty");
    }

    /** {@inheritDoc} */
    @Nonnull @NotEmpty public String getId() {
        return id;
    }

    /** {@inheritDoc} */
    @Nullable public MetadataResolver getMetadataResolver() {
        return metadataResolver;
    }

    /** @param resolver the application's metadata source */
    public void setMetadataResolver(@Nullable final MetadataResolver resolver) {
        metadataResolver = resolver;
    }
}
