// Stand-in for an outside library type that is not served here.
package net.shibboleth.shared.codec;

/** Digests strings; handed to page templates for CSP script hashes. */
public interface StringDigester {
}
