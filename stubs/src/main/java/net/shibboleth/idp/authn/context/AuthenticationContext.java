// Stand-in for an outside library type that is not served here.
package net.shibboleth.idp.authn.context;

import org.opensaml.messaging.context.BaseContext;

/** Context of an authentication. */
public class AuthenticationContext extends BaseContext {
}
