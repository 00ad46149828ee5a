package net.shibboleth.sp.oidc.profile;

import javax.annotation.Nonnull;

import net.shibboleth.shared.annotation.constraint.NotEmpty;

/** Constants for OpenID Connect. */
public final class OIDCConstants {

    /** Name of the OIDC {@code state} field. */
    @Nonnull @NotEmpty public static final String STATE_FIELD = "state";

    /** Constructor. */
    private OIDCConstants() {
    }

}
