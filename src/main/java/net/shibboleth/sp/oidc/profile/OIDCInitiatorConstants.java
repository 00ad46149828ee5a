package net.shibboleth.sp.oidc.profile;

import javax.annotation.Nonnull;

import net.shibboleth.shared.annotation.constraint.NotEmpty;

/** Constants for initiating OIDC authentication. */
public final class OIDCInitiatorConstants {

    /** Constant for forceAuthn query parameter. */
    @Nonnull @NotEmpty public static final String FORCE_AUTHN = "forceAuthn";
    
    /** Constant for display query parameter. */
    @Nonnull @NotEmpty public static final String DISPLAY = "display";
    
    /** Constant for login_hint query parameter. */
    @Nonnull @NotEmpty public static final String LOGIN_HINT = "login_hint";

    /** Constant for max_age query parameter. */
    @Nonnull @NotEmpty public static final String MAX_AGE = "max_age";

    /** Constant for isPassive query parameter. */
    @Nonnull @NotEmpty public static final String IS_PASSIVE = "isPassive";

    /** Constant for prompt query parameter. */
    @Nonnull @NotEmpty public static final String PROMPT = "prompt";

    /** Constant for scope query parameter. */
    @Nonnull @NotEmpty public static final String SCOPE = "scope";

    /** Constant for resource query parameter. */
    @Nonnull @NotEmpty public static final String RESOURCE = "resource";

    /** Constant for ui_locales query parameter. */
    @Nonnull @NotEmpty public static final String UI_LOCALES = "ui_locales";

    /** Constant for the authentication context class reference. */
    @Nonnull @NotEmpty public static final String AUTHN_CONTEXT_CLASS_REF = "AuthnContextClassRef";

    /** Constructor. */
    private OIDCInitiatorConstants() {
    }

}
