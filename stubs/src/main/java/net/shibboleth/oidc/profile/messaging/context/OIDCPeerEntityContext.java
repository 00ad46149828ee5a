// Stand-in for an outside library type that is not served here.
package net.shibboleth.oidc.profile.messaging.context;

import org.opensaml.messaging.context.BaseContext;

/** Context for the peer (the provider) of an OIDC message. */
public class OIDCPeerEntityContext extends BaseContext {
}
