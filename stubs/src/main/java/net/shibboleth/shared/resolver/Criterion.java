// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.resolver;

/** Marker for a resolver criterion. */
public interface Criterion {
}
