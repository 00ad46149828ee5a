// Stand-in for an outside library type that is not served here.
package net.shibboleth.profile.config;

/** The configuration of a profile for a relying party. */
public interface ProfileConfiguration {
}
