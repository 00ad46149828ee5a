/**
 * Package-wide default stating that collection elements in these profile types are non-null.
 */
@NonnullElements
package net.shibboleth.sp.oidc.profile;

import net.shibboleth.shared.annotation.constraint.NonnullElements;
