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
        return sealed ? data : encode(data);
    }

    /** {@inheritDoc} */
    @Override
    @Nullable protected String doRecover(@Nonnull final Agent agent, @Nonnull final Application application,
            @Nonnull @NotEmpty final String token, final boolean sealed) throws IOException {
        return sealed ? token : decode(token);
    }

    /**
     * Encode unsealed state data in URL-safe Base64.
     *
     * @param data state data
     * @return the encoded data
     */
    @Nonnull static String encode(@Nonnull final String data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decode unsealed state data from URL-safe Base64.
     *
     * @param value encoded data
     * @return the state data
     * @throws IOException if the value is not valid Base64
     */
    @Nonnull static String decode(@Nonnull final String value) throws IOException {
        try {
            return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (final IllegalArgumentException e) {
            throw new IOException("State data is not valid Base64", e);
        }
    }
}
