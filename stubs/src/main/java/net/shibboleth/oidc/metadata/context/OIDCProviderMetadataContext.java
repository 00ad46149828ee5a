// Stand-in for an outside library type that is not served here.
package net.shibboleth.oidc.metadata.context;

import javax.annotation.Nullable;

import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import org.opensaml.messaging.context.BaseContext;

/** Context carrying a provider's metadata. */
public class OIDCProviderMetadataContext extends BaseContext {

    /** Provider metadata. */
    @Nullable private OIDCProviderMetadata providerInformation;

    /** @return the provider metadata */
    @Nullable public OIDCProviderMetadata getProviderInformation() {
        return providerInformation;
    }

    /** @param metadata the provider metadata */
    public void setProviderInformation(@Nullable final OIDCProviderMetadata metadata) {
        providerInformation = metadata;
    }
}
