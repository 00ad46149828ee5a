// Stand-in for an outside library type that is not served here.
package org.opensaml.saml.metadata.resolver;

/** A source of SAML metadata. */
public interface MetadataResolver {
}
