/**
 * Package-wide default stating that collection elements in these lookup types are non-null.
 */
@NonnullElements
package net.shibboleth.sp.oidc.messaging.context.navigate;

import net.shibboleth.shared.annotation.constraint.NonnullElements;
