// Stand-in for an outside library type that is not served here.
package org.opensaml.security.credential;

/** Further context of a credential. */
public class CredentialContextSet {
}
