// Stand-in for an outside library type that is not served here.
package org.opensaml.security.credential;

/** What a credential's key is for. */
public enum UsageType {

    /** Not said. */
    UNSPECIFIED
}
