// Stand-in for an outside library type that is not served here.
package net.shibboleth.oidc.profile.core;

import java.net.URI;

import javax.annotation.Nonnull;

import com.nimbusds.openid.connect.sdk.LogoutRequest;

/** An OpenID Connect logout request to a provider's end-session endpoint. */
public class OIDCLogoutRequest extends LogoutRequest {

    /**
     * Constructor.
     *
     * @param endSessionEndpoint the provider's end-session endpoint
     */
    public OIDCLogoutRequest(@Nonnull final URI endSessionEndpoint) {
        super(endSessionEndpoint);
    }
}
