// Stand-in for an outside library type that is not served here.
package net.shibboleth.oidc.profile.config.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.profile.config.OIDCAuthenticationRelyingPartyProfileConfiguration;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.primitive.StringSupport;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Relying-party configuration of OIDC authentication requests, with fixed values or lookups. By
 * default it asks for the scope {@code openid} and the response type {@code code}, with no
 * requested claims, resource indicators, response mode or disallowed features.
 */
public class DefaultOIDCAuthorizationConfiguration implements OIDCAuthenticationRelyingPartyProfileConfiguration {

    /** Scopes. */
    @Nonnull private Set<String> scopes = CollectionSupport.singleton("openid");

    /** Lookup of the scopes, which wins over the fixed ones. */
    @Nullable private Function<ProfileRequestContext,Set<String>> scopesLookupStrategy;

    /** Lookup of the requested claims. */
    @Nullable private Function<ProfileRequestContext,Map<String,Object>> requestedClaimsLookupStrategy;

    /** Resource indicators. */
    @Nonnull private List<String> resourceIndicators = CollectionSupport.emptyList();

    /** Response type. */
    @Nullable private String responseType = "code";

    /** Response mode. */
    @Nullable private String responseMode;

    /** Bits of the features the agent may not override. */
    private int disallowedFeatures;

    /** {@inheritDoc} */
    @Nullable public Set<String> getScopes(@Nullable final ProfileRequestContext prc) {
        return scopesLookupStrategy != null ? scopesLookupStrategy.apply(prc) : scopes;
    }

    /** @param values the scopes; blank ones are dropped */
    public void setScopes(@Nonnull final Set<String> values) {
        scopes = Set.copyOf(StringSupport.normalizeStringCollection(values));
    }

    /** @param strategy lookup of the scopes */
    public void setScopesLookupStrategy(@Nullable final Function<ProfileRequestContext,Set<String>> strategy) {
        scopesLookupStrategy = strategy;
    }

    /** {@inheritDoc} */
    @Nonnull public Map<String,Object> getRequestedClaims(@Nullable final ProfileRequestContext prc) {
        final Map<String,Object> claims =
                requestedClaimsLookupStrategy != null ? requestedClaimsLookupStrategy.apply(prc) : null;
        return claims != null ? claims : Map.of();
    }

    /** @param strategy lookup of the requested claims */
    public void setRequestedClaimsLookupStrategy(
            @Nullable final Function<ProfileRequestContext,Map<String,Object>> strategy) {
        requestedClaimsLookupStrategy = strategy;
    }

    /** {@inheritDoc} */
    @Nonnull public List<String> getResourceIndicators(@Nullable final ProfileRequestContext prc) {
        return resourceIndicators;
    }

    /** @param values the resource indicators */
    public void setResourceIndicators(@Nonnull final List<String> values) {
        resourceIndicators = List.copyOf(values);
    }

    /** {@inheritDoc} */
    @Nullable public String getResponseType(@Nullable final ProfileRequestContext prc) {
        return responseType;
    }

    /** @param type the response type */
    public void setResponseType(@Nullable final String type) {
        responseType = type;
    }

    /** {@inheritDoc} */
    @Nullable public String getResponseMode(@Nullable final ProfileRequestContext prc) {
        return responseMode;
    }

    /** @param mode the response mode */
    public void setResponseMode(@Nullable final String mode) {
        responseMode = mode;
    }

    /** {@inheritDoc} */
    public int getDisallowedFeatures(@Nullable final ProfileRequestContext prc) {
        return disallowedFeatures;
    }

    /** @param bits bits of the features the agent may not override */
    public void setDisallowedFeatures(final int bits) {
        disallowedFeatures = bits;
    }
}
