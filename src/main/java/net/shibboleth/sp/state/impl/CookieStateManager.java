package net.shibboleth.sp.state.impl;

import java.io.IOException;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.net.CookieManager;
import net.shibboleth.sp.Agent;
import net.shibboleth.sp.Application;
import net.shibboleth.sp.state.AbstractStateManager;

/**
 * {@link net.shibboleth.sp.state.StateManager} that keeps the state data in a cookie named from
 * the application and the token, and clears that cookie when the state is recovered.
 * 
 * <p>Tokens start with the time they were made, so the oldest state cookies, which the cookie
 * manager purges past its limit, sort first. Unsealed data is stored as the
 * {@link PassthroughStateManager} encodes it, in URL-safe Base64.</p>
 */
public class CookieStateManager extends AbstractStateManager {

    /** Prefix of state cookie names. */
    @Nonnull @NotEmpty public static final String DEFAULT_PREFIX = "__Host-shibsp_state";

    /** Cookie manager to use. */
    @NonnullAfterInit private CookieManager cookieManager;

    /**
     * Set the cookie manager to use.
     * 
     * @param manager cookie manager
     */
    public void setCookieManager(@Nonnull final CookieManager manager) {
        checkSetterPreconditions();
        cookieManager = Constraint.isNotNull(manager, "CookieManager cannot be null");
    }

    /** {@inheritDoc} */
    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        if (cookieManager == null) {
            throw new ComponentInitializationException("CookieManager cannot be null");
        }
    }

    /**
     * Get the name of the cookie holding the state for a token.
     * 
     * @param application application the state is for
     * @param token state token
     * 
     * @return cookie name
     */
    @Nonnull public String getCookieName(@Nonnull final Application application, @Nonnull final String token) {
        return DEFAULT_PREFIX + '_' + application.getApplicationId() + '_' + token;
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull protected String doPreserve(@Nonnull final Agent agent, @Nonnull final Application application,
            @Nonnull final String data, final boolean sealed) throws IOException {
        final String token = Instant.now().toEpochMilli() + generateToken();
        cookieManager.purgeStaleCookies(getCookieName(application, ""));
        cookieManager.addCookie(getCookieName(application, token),
                sealed ? data : PassthroughStateManager.encode(data), (int) getExpiration().toSeconds());
        return token;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable protected String doRecover(@Nonnull final Agent agent, @Nonnull final Application application,
            @Nonnull @NotEmpty final String token, final boolean sealed) throws IOException {
        final String name = getCookieName(application, token);
        final String value = cookieManager.getCookieValue(name, null);
        if (value == null) {
            return null;
        }
        cookieManager.unsetCookie(name);
        return sealed ? value : PassthroughStateManager.decode(value);
    }
}
