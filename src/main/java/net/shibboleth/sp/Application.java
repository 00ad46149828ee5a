package net.shibboleth.sp;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.constraint.NotEmpty;

import org.opensaml.saml.metadata.resolver.MetadataResolver;

/**
 * An application an agent serves requests for.
 */
public interface Application {

    /** @return the application ID */
    @Nonnull @NotEmpty String getId();

    /** @return the application ID, the same as {@link #getId()} */
    @Nonnull @NotEmpty default String getApplicationId() {
        return getId();
    }

    /** @return the application's metadata source, or null */
    @Nullable MetadataResolver getMetadataResolver();
}
