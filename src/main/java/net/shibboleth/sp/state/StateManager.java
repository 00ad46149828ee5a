package net.shibboleth.sp.state;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.sp.Agent;
import net.shibboleth.sp.Application;

/**
 * API for managing storage of application state across an SP SSO flow.
 * 
 * <p>State will consist of a {@link StateData} object, which contains the minimum set
 * of data needed to validate a response, or recover from a failure.</p>
 */
public interface StateManager {

    /**
     * Store the state data for later retrieval.
     * 
     * @param agent agent representing user of stored data
     * @param application application for which state is being generated
     * @param data state to store
     * 
     * @return a token representing the stored data
     * @throws IOException on issues storing data
     */
    @Nonnull public String preserveToStateToken(@Nonnull final Agent agent, @Nonnull final Application application,
            @Nonnull final StateData data) throws IOException;
    
    /**
     * Retrieve the state data associated with the input token.
     * 
     * <p>A null return value should be used if no state is associated rather than
     * throwing an exception.</p>
     * 
     * @param <T> concrete type of state data to return
     * 
     * @param agent agent representing user of stored data
     * @param application application for which state is being recovered
     * @param token token to recover data from
     * @param type concrete type to return data as
     * 
     * @return the stored state data
     * @throws IOException on issues recovering data
     */
    @Nullable public <T extends StateData> T recoverFromStateToken(@Nonnull final Agent agent,
            @Nonnull final Application application, @Nonnull final String token, @Nonnull final Class<T> type)
                    throws IOException;
    
}
