// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.resolver;

/** Thrown when a resolver fails. */
public class ResolverException extends Exception {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;
}
