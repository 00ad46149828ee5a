// Stand-in for an outside library type that is not served here.
package net.shibboleth.saml.saml2.profile.config;

/** Configuration of a SAML 2 profile. */
public interface SAML2ProfileConfiguration {
}
