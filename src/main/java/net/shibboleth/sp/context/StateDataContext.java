package net.shibboleth.sp.context;

import javax.annotation.Nullable;

import net.shibboleth.sp.state.StateData;

import org.opensaml.messaging.context.BaseContext;

/**
 * Context holding the state token of the current request and the state data it stands for.
 */
public class StateDataContext extends BaseContext {

    /** State token. */
    @Nullable private String stateToken;

    /** State data. */
    @Nullable private StateData stateData;

    /** @return the state token */
    @Nullable public String getStateToken() {
        return stateToken;
    }

    /** @param token the state token */
    public void setStateToken(@Nullable final String token) {
        stateToken = token;
    }

    /** @return the state data */
    @Nullable public StateData getStateData() {
        return stateData;
    }

    /** @param data the state data */
    public void setStateData(@Nullable final StateData data) {
        stateData = data;
    }
}
