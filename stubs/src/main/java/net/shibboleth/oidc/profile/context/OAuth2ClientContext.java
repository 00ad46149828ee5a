// Stand-in for an outside library type that is not served here.
package net.shibboleth.oidc.profile.context;

import javax.annotation.Nullable;

import org.opensaml.messaging.context.BaseContext;

/** Context naming the OAuth2 client a request is made for. */
public class OAuth2ClientContext extends BaseContext {

    /** Client identifier. */
    @Nullable private String clientId;

    /** @return the client identifier */
    @Nullable public String getClientId() {
        return clientId;
    }

    /** @param id the client identifier */
    public void setClientId(@Nullable final String id) {
        clientId = id;
    }
}
