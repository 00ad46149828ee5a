package net.shibboleth.sp.saml.saml2.profile.config;

import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.constraint.NotEmpty;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Interface for SAML 2 profile configurations.
 */
public interface SAML2ProfileConfiguration extends net.shibboleth.saml.saml2.profile.config.SAML2ProfileConfiguration {

    /**
     * Get the entity ID to use for this configuration.
     * 
     * @param profileRequestContext current profile request context
     * @return entity ID to use for this configuration
     */
    @Nullable @NotEmpty String getEntityID(@Nullable final ProfileRequestContext profileRequestContext);
    
}
