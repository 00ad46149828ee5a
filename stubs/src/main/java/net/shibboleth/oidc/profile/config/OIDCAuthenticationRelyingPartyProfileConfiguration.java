// Stand-in for an outside library type that is not served here.
package net.shibboleth.oidc.profile.config;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.profile.config.ProfileConfiguration;

import org.opensaml.profile.context.ProfileRequestContext;

/** Relying-party configuration of OIDC authentication requests. */
public interface OIDCAuthenticationRelyingPartyProfileConfiguration extends ProfileConfiguration {

    /**
     * @param prc the current request, or null
     * @return the claims to request, as the OIDC {@code claims} parameter's structure; never null
     */
    @Nonnull Map<String,Object> getRequestedClaims(@Nullable ProfileRequestContext prc);

    /**
     * @param prc the current request, or null
     * @return the resource indicators
     */
    @Nullable List<String> getResourceIndicators(@Nullable ProfileRequestContext prc);

    /**
     * @param prc the current request, or null
     * @return the response mode
     */
    @Nullable String getResponseMode(@Nullable ProfileRequestContext prc);

    /**
     * @param prc the current request, or null
     * @return the response type
     */
    @Nullable String getResponseType(@Nullable ProfileRequestContext prc);

    /**
     * @param prc the current request, or null
     * @return the scopes
     */
    @Nullable Set<String> getScopes(@Nullable ProfileRequestContext prc);

    /**
     * @param prc the current request, or null
     * @return bits of the features the agent may not override
     */
    int getDisallowedFeatures(@Nullable ProfileRequestContext prc);
}
