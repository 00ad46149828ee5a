package net.shibboleth.sp.state.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.sp.Agent;
import net.shibboleth.sp.Application;
import net.shibboleth.sp.state.AbstractStateManager;

/**
 * {@link net.shibboleth.sp.state.StateManager} whose token carries the state data itself: sealed
 * data as it is, unsealed data encoded in URL-safe Base64.
 */
public class PassthroughStateManager extends AbstractStateManager {

    /** {@inheritDoc} */
    @Override
    @Nonnull protected String doPreserve(@Nonnull final Agent agent, @Nonnull final Application application,
            @Nonnull final String data, final boolean sealed) throws IOException {
        return sealed ? data : Base64.getUrlEncoder().withoutPadding().encodeToString(
                data.getBytes(StandardCharsets.UTF_8));
    }

    /** {@inheritDoc} */
    @Override
    @Nullable protected String doRecover(@Nonnull final Agent agent, @Nonnull final Application application,
            @Nonnull @NotEmpty final String token, final boolean sealed) throws IOException {
        if (sealed) {
            return token;
        }
        try {
            return new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
        } catch (final IllegalArgumentException e) {
            throw new IOException("State token is not valid Base64", e);
        }
    }
}
