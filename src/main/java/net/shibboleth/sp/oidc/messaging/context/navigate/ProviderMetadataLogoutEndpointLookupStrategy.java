package net.shibboleth.sp.oidc.messaging.context.navigate;

import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.net.URI;
import java.util.function.Function;

import javax.annotation.Nonnull;

import net.shibboleth.oidc.metadata.context.OIDCProviderMetadataContext;
import net.shibboleth.shared.annotation.ParameterName;
import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.logic.Constraint;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * A lookup strategy that determines the OP end session endpoint.
 *
 */
public class ProviderMetadataLogoutEndpointLookupStrategy implements Function<ProfileRequestContext, URI> {

    /** Strategy used to resolve a provider metadata context for current request. */
    @NonnullAfterInit private final Function<ProfileRequestContext, OIDCProviderMetadataContext>
        providerMetadataLookupStrategy;

   /**
    * Constructor.
    *
    * @param strategy Strategy used to resolve a provider metadata context for current request
    */
   public ProviderMetadataLogoutEndpointLookupStrategy(@Nonnull
         @ParameterName(name="providerMetadataLookupStrategy") final Function<ProfileRequestContext,
           OIDCProviderMetadataContext> strategy) {

       // Required at construction, so apply never has to check the strategy itself.
       providerMetadataLookupStrategy = Constraint.isNotNull(strategy,
               "ProviderMetadataLookupStrategy can not be null");
   }

    /**
     * Null when no metadata context or no provider information is found. Otherwise this returns
     * the provider's end session endpoint, which is itself null when the metadata publishes none.
     */
    @Override
    public URI apply(ProfileRequestContext prc) {
        OIDCProviderMetadataContext providerMetadataContext = providerMetadataLookupStrategy.apply(prc);
        if (providerMetadataContext == null) {
            return null;
        }
        OIDCProviderMetadata metadata = providerMetadataContext.getProviderInformation();
        if (metadata == null) {
            return null;
        }
        return metadata.getEndSessionEndpointURI();
    }


}
