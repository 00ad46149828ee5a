package net.shibboleth.sp.state;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.primitive.NonnullSupplier;
import net.shibboleth.shared.primitive.StringSupport;
import net.shibboleth.shared.security.DataSealer;
import net.shibboleth.shared.security.DataSealerException;
import net.shibboleth.shared.security.IdentifierGenerationStrategy;
import net.shibboleth.sp.Agent;
import net.shibboleth.sp.Application;

import org.opensaml.storage.ReplayCache;
import org.slf4j.Logger;

/**
 * Abstract base class for {@link StateManager} plugins.
 */
public abstract class AbstractStateManager extends AbstractIdentifiableInitializableComponent
    implements StateManager {

    /** Logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(AbstractStateManager.class);
    
    /** Supplier for active request. */
    @NonnullAfterInit private NonnullSupplier<HttpServletRequest> httpRequestSupplier;

    /** Generator of IDs. */
    @NonnullAfterInit private IdentifierGenerationStrategy identifierStrategy;
    
    /** State token prefix. */
    @Nonnull private String prefix;
    
    /** Mapper for serializing state to JSON. */
    @NonnullAfterInit private ObjectMapper objectMapper;

    /** Optional sealer for state data. */
    @Nullable private DataSealer dataSealer;

    /** Optional cache for preventing authentication replay. */
    @Nullable private ReplayCache replayCache;

    /** Length of time since state was stored that replay check is in effect. */
    @Nonnull private Duration expiration;
    
    /** Constructor. */
    public AbstractStateManager() {
        // An empty prefix means tokens are returned with nothing prepended, and recovery skips the
        // prefix check entirely.
        prefix = "";
        // This one window sets three things: the lifetime of replay-cache entries, the expiry
        // sealed into wrapped data, and the maximum age allowed by the request-time check.
        expiration = Duration.ofMinutes(30);
    }

    /**
     * Set the HTTP request supplier.
     * 
     * @param requestSupplier supplier of incoming request
     */
    public void setHttpServletRequestSupplier(@Nonnull final NonnullSupplier<HttpServletRequest> requestSupplier) {
        // Setters are only valid before the component is initialized, and this call enforces that.
        checkSetterPreconditions();
        
        httpRequestSupplier = Constraint.isNotNull(requestSupplier, "HttpServletRequest cannot be null");
    }

    /**
     * Get the strategy used to generate state IDs.
     * 
     * @return the strategy used to generate state IDs
     */
    @NonnullAfterInit public IdentifierGenerationStrategy getIdentifierGenerationStrategy() {
        return identifierStrategy;
    }
    
    /**
     * Set the strategy used to generate state IDs.
     * 
     * @param strategy  the strategy used to generate state IDs
     */
    public void setIdentifierGenerationStrategy(@Nonnull final IdentifierGenerationStrategy strategy) {
        checkSetterPreconditions();

        identifierStrategy = Constraint.isNotNull(strategy, "IdentifierGenerationStrategy cannot be null");
    }
    
    /**
     * Set the prefix prepended to state tokens.
     * 
     * @param s prefix
     */
    public void setPrefix(@Nullable final String s) {
        final String trimmed = StringSupport.trimOrNull(s);
        // A null or blank value is stored as the empty string, so the prefix is never null and a
        // whitespace-only prefix turns prefixing off.
        prefix = trimmed != null ? trimmed : "";
    }

    /**
     * Set the object mapper.
     * 
     * @param mapper mapper for serializing to JSON
     */
    public void setObjectMapper(@Nonnull final ObjectMapper mapper) {
        checkSetterPreconditions();
        
        objectMapper = Constraint.isNotNull(mapper, "ObjectMapper cannot be null");
    }
    
    /**
     * Get the optional object sealer for state data.
     * 
     * @return sealer responsible for sealing state data
     */
    @Nullable public DataSealer getDataSealer() {
        return dataSealer;
    }

    /**
     * Set the optional sealer for state data.
     * 
     * @param sealer data sealer for encryption and/or MAC of state data
     */
    public void setDataSealer(@Nullable final DataSealer sealer) {
        checkSetterPreconditions();
        dataSealer = sealer;
    }

    /**
     * Get the optional {@link ReplayCache} used to store state tokens to prevent replay.
     * 
     * @return replay cache
     */
    @Nullable public ReplayCache getReplayCache() {
        return replayCache;
    }

    /**
     * Set a cache used to store state tokens to prevent response forgery/replay.
     * 
     * @param cache cache for preventing replay
     */
    public void setReplayCache(@Nullable final ReplayCache cache) {
        checkSetterPreconditions();
        replayCache = cache;
    }

    /**
     * Get the length of time since the time state data was issued that inflight state objects
     * can be verified as not being replayed.
     * 
     * @return maximum age of a response to support replay verification
     */
    @Nonnull public Duration getExpiration() {
        return expiration;
    }

    /**
     * Set the length of time since the time state data was issued that inflight state objects
     * can be verified as not being replayed.
     * 
     * @param exp maximum age of a response to support replay verification
     */
    public void setExpiration(@Nonnull final Duration exp) {
        checkSetterPreconditions();
        expiration = Constraint.isNotNull(exp, "Expiration cannot be null");
    }

    /** {@inheritDoc} */
    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        
        // There is no default mapper, so initialization fails unless one was set.
        if (objectMapper == null) {
            throw new ComponentInitializationException("ObjectMapper cannot be null");
        }
        
        // If no strategy was supplied, a secure generator is used, so identifierStrategy is
        // non-null after initialization.
        if (identifierStrategy == null) {
            identifierStrategy =
                    IdentifierGenerationStrategy.getInstance(IdentifierGenerationStrategy.ProviderType.SECURE);
        }
    }
   
    /** {@inheritDoc} */
    @Nonnull public String preserveToStateToken(@Nonnull final Agent agent, @Nonnull final Application application, 
            @Nonnull final StateData data) throws IOException {
        
        try {
            final String serializedState = objectMapper.writeValueAsString(data);
            if (serializedState == null) {
                throw new IOException("Data could not be serialized into JSON.");
            }
            
            // A local copy keeps the null check and the wrap call on the same reference.
            final DataSealer localDataSealer = dataSealer;
            if (localDataSealer != null) {
                log.debug("State data will be sealed before preservation");
                // The sealed blob carries its own expiry of now plus the expiration window.
                // Passing true tells the subclass the data is protected. The prefix goes in front
                // of whatever token the subclass returns.
                return prefix + doPreserve(agent, application,
                        localDataSealer.wrap(serializedState, Instant.now().plus(expiration)), true);
            }
            
            return prefix + doPreserve(agent, application, serializedState, false);
        } catch (final JsonProcessingException | DataSealerException e) {
            // Serialization and sealing failures both reach callers as IOException, matching the
            // interface.
            throw new IOException("Error preserving state", e);
        }
    }

    /** {@inheritDoc} */
    @Nullable public <T extends StateData> T recoverFromStateToken(@Nonnull final Agent agent,
            @Nonnull final Application application, @Nonnull @NotEmpty final String token,
            @Nonnull final Class<T> type) throws IOException {
        
        // A token without the expected prefix is treated like unknown state: it returns null and
        // does not throw.
        if (prefix.length() > 0 && !token.startsWith(prefix)) {
            log.warn("State token '{}' did not start with expected prefix ({})", token, prefix);
            return null;
        }

        final ReplayCache localCache = replayCache;
        if (localCache != null) {
            log.debug("Checking state token '{}' for replay", token);
            // The context key combines the class name, agent id and application id, so the same
            // token is tracked separately per agent and application. This check runs before the
            // data is looked up, so a token is used up even if its data later turns out missing,
            // expired or mismatched.
            if (!localCache.check(getClass().getName() + '!' + agent.getId() + '!' + application.getApplicationId(),
                    token, Instant.now().plus(expiration))) {
                log.warn("Replay of state token '{}' detected", token);
                return null;
            }
        }
        
        // The prefix is removed so the subclass sees exactly the token its doPreserve returned.
        // The sealed flag comes from the current configuration, so state can only be recovered
        // with the same sealer setting it was preserved under.
        String data = doRecover(agent, application, token.substring(prefix.length()), dataSealer != null);
        // Missing state gives null, not an exception.
        if (data == null) {
            return null;
        }
        
        try {
            final DataSealer localDataSealer = dataSealer;
            if (localDataSealer != null) {
                log.debug("Unwrapping sealed state data after recovery from token '{}'", token);
                // Unwrapping also enforces the expiry sealed in at preserve time. A failure here
                // is rethrown below as IOException.
                data = localDataSealer.unwrap(data);
            }
            
            final T stateData = objectMapper.readValue(data, type);
            final Instant issued = stateData.getRequestTime();
            // State with no request time skips this check. For example, with data issued at 10:00
            // and a 30-minute window, a recovery at 10:31 is rejected.
            if (issued != null && issued.plus(expiration).isBefore(Instant.now())) {
                log.warn("State data for token '{}' has expired", token);
                return null;
            }
            
            final String addr = stateData.getClientAddress();
            // State with no recorded address is accepted from any client. If an address was
            // recorded but no request supplier is set, the current address is null, so the state
            // is rejected.
            if (addr == null || addr.equals(getClientAddress())) {
                return stateData;
            }
            log.warn("Client address mismatch for token '{}', issued to '{}', attempt by '{}' ",
                    token, addr, getClientAddress());
            return null;
        } catch (final DataSealerException | JsonProcessingException e) {
            // Unwrap and parse failures are reported as IOException. The null returns above are
            // for state that is simply not usable.
            throw new IOException("Error unwrapping or parsing state", e);
        }
    }

    /**
     * Store the state data for later retrieval.
     * 
     * <p>The data will be a valid JSON string representing the StateData object, possibly sealed
     * by a {@link DataSealer}, and the function must return a string that can be used to recover
     * the data at a later time, along with additional status to represent whether the data was
     * transmitted securely or not.</p>
     * 
     * @param agent agent representing user of stored data
     * @param application application for which state is being stored
     * @param data state to store
     * @param sealed true iff data was transmitted securely
     * 
     * @return a token representing the stored data
     * @throws IOException on issues storing data
     */
    @Nonnull protected abstract String doPreserve(@Nonnull final Agent agent, @Nonnull final Application application,
            @Nonnull final String data, final boolean sealed) throws IOException;
    
    /**
     * Retrieve the (JSON) state data associated with the input token.
     * 
     * <p>The function returns the original state data in string form, to be subsequently parsed
     * and unwrapped. If no state can be found, a null can be returned to indicate that, rather
     * than throwing an exception or returning null state data.</p>
     * 
     * @param agent agent representing user of stored data
     * @param application application for which state is being recovered
     * @param token token to recover data from
     * @param sealed true iff data was transmitted securely
     * 
     * @return the stored state data
     * @throws IOException on issues recovering data
     */
    @Nullable protected abstract String doRecover(@Nonnull final Agent agent, @Nonnull final Application application,
            @Nonnull @NotEmpty final String token, final boolean sealed) throws IOException;
    
    /**
     * Generate a new state token identifier, using the configured identifier generator.
     * 
     * @return  a new identifier
     */
    @Nonnull protected String generateToken() {
        // The strategy is only guaranteed non-null after initialization.
        return identifierStrategy.generateIdentifier(false);
    }

    /**
     * Get the client address from the HTTP request if available.
     * 
     * @return client address
     */
    @Nullable
    protected String getClientAddress() {
        if (httpRequestSupplier == null) {
            // With no request supplier there is no address to compare, which makes any state with
            // a recorded address fail recovery.
            return null;
        }
        return httpRequestSupplier.get().getRemoteAddr();
    }
    
}
