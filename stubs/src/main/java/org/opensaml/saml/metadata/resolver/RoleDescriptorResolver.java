// Stand-in for an outside library type that is not served here.
package org.opensaml.saml.metadata.resolver;

import net.shibboleth.shared.component.InitializableComponent;

/** A resolver of SAML role descriptors. */
public interface RoleDescriptorResolver extends InitializableComponent {
}
