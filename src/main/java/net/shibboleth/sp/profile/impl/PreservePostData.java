package net.shibboleth.sp.profile.impl;

import com.google.common.net.MediaType;
import com.google.common.net.UrlEscapers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.annotation.constraint.NonnullBeforeExec;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.annotation.constraint.Positive;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.net.CookieManager;
import net.shibboleth.shared.net.MediaTypeSupport;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.primitive.StringSupport;
import net.shibboleth.shared.security.IdentifierGenerationStrategy;
import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.context.StateDataContext;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.messaging.RemotedHttpServletRequestResponseContext;
import net.shibboleth.sp.profile.AbstractApplicationAction;

import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.action.ActionSupport;
import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.storage.StorageRecord;
import org.opensaml.storage.StorageService;
import org.slf4j.Logger;

/**
 * Action that preserves POSTs of form data across a request that leaves the local application.
 * 
 * <p>The form data is taken from the submitted request body or, failing that, recovered from an
 * earlier preservation bound to the state token in the request. It is stored into a server-side
 * storage service under a generated key, and the storage record expires after a set lifetime.</p>
 * 
 * <p>The key is stored into a cookie whose name is derived from the current state token, binding
 * the preserved data to a specific flow.</p>
 * 
 * <p>Whether POST data may be preserved for an individual agent interaction is controlled
 * by the agent configuration, which also supplies a size limit.</p>
 * 
 * <p>{@link RecoverPostData} is expected to be used in the return process.</p>
 * 
 * @event {@link org.opensaml.profile.action.EventIds#PROCEED_EVENT_ID}
 * @event {@link org.opensaml.profile.action.EventIds#IO_ERROR}
 * @event {@link org.opensaml.profile.action.EventIds#INVALID_MESSAGE}
 * 
 * @pre <pre>
 * ProfileRequestContext.getSubcontext(StateDataContext.class).getStateToken() != null
 * </pre>
 * 
 * @post <pre>Recovery cookie set and pointed to storage record.</pre> 
 */
public class PreservePostData extends AbstractApplicationAction {

    /** Default prefix of recovery cookies. */
    @Nonnull @NotEmpty public static String DEFAULT_COOKIE_PREFIX = "_shibsp_post";
    
    /** POST form media type. */
    @Nonnull private static final Set<MediaType> formMediaType = CollectionSupport.singleton(
            MediaType.parse("application/x-www-form-urlencoded"));
    
    /** Class logger. */
    @Nonnull private Logger log;
    
    /** Strategy used to locate the {@link StateDataContext} to use. */
    @Nonnull private Function<ProfileRequestContext,StateDataContext> stateDataContextLookupStrategy;
    
    /** {@link IdentifierGenerationStrategy} to use. */
    @NonnullAfterInit private IdentifierGenerationStrategy identifierStrategy;
    
    /** Storage record lifetime. */
    @Nonnull private Duration lifetime;
    
    /** Storage service to use. */
    @NonnullAfterInit private StorageService storageService;
    
    /** Cookie manager to use. */
    @NonnullAfterInit private CookieManager cookieManager;
    
    /** Cookie name prefix. */
    @Nonnull private String cookiePrefix;
    
    /** Fail if error encountered or not? */
    private boolean errorFatal;
    
    /** State token to bind context to. */
    @NonnullBeforeExec private String stateToken;
    
    /** Data to preserve. */
    @NonnullBeforeExec private String postData;
    
    /** Constructor. */
    public PreservePostData() {
        // Storage service and cookie manager have no defaults and must be injected, or
        // doInitialize fails. The lifetime defaults to 30 minutes and the cookie prefix to
        // DEFAULT_COOKIE_PREFIX.
        log = LoggerFactory.getLogger(PreservePostData.class);
        stateDataContextLookupStrategy = new ChildContextLookup<>(StateDataContext.class);
        lifetime = Duration.ofMinutes(30);
        cookiePrefix = DEFAULT_COOKIE_PREFIX;
    }

    /**
     * Set the lookup strategy for locating the {@link StateDataContext} to use.
     * 
     * @param strategy lookup strategy
     */
    public void setStateDataContextLookupStrategy(
            @Nonnull final Function<ProfileRequestContext,StateDataContext> strategy) {
        // Like every setter here, configuration is rejected once the component has been
        // initialized.
        checkSetterPreconditions();
        
        stateDataContextLookupStrategy = Constraint.isNotNull(strategy,
                "StateDataContext creation strategy cannot be null");
    }

    /**
     * Set the identifier generation strategy to use for storage records.
     * If unset, a secure strategy will be used automatically.
     * 
     * @param strategy strategy to use
     */
    public void setIdentifierGenerationStrategy(@Nonnull final IdentifierGenerationStrategy strategy) {
        checkSetterPreconditions();
        identifierStrategy = Constraint.isNotNull(strategy, "IdentifierGenerationStrategy cannot be null");
    }
    
    /**
     * Set the lifetime of the POST storage record.
     * 
     * @param dur lifetime
     */
    public void setLifetime(@Nonnull @Positive final Duration dur) {
        checkSetterPreconditions();
        
        Constraint.isFalse(dur==null ||dur.isNegative() || dur.isZero(),
                "Lifetime cannot be zero or negative");
        
        // The lifetime is added to the current time when the record is created, so the 30-minute
        // default gives an expiration 1,800,000 ms after creation.
        lifetime = dur;
    }

    /**
     * Sets a storage service to use to preserve POST records across contexts.
     * 
     * @param storage  storage service to set
     */
    public void setStorageService(@Nonnull final StorageService storage) {
        checkSetterPreconditions();
        storageService = Constraint.isNotNull(storage, "StorageService cannot be null");
    }
    
    /**
     * Sets a cookie manager to use for setting and removing cookies.
     * 
     * @param manager  cookie manager
     */
    public void setCookieManager(@Nonnull final CookieManager manager) {
        checkSetterPreconditions();
        cookieManager = Constraint.isNotNull(manager, "CookieManager cannot be null");
    }

    /**
     * Sets the cookie prefix to use.
     * 
     * @param prefix cookie prefix
     */
    public void setCookiePrefix(@Nonnull @NotEmpty final String prefix) {
        checkSetterPreconditions();
        // Surrounding whitespace is trimmed, so " _p " is stored as "_p". A blank or
        // whitespace-only prefix is rejected.
        cookiePrefix = Constraint.isNotNull(StringSupport.trimOrNull(prefix), "Cookie prefix cannot be null or empty");
    }
    
    /**
     * Set whether errors should be fatal.
     * 
     * @param flag flag to set
     */
    public void setErrorFatal(final boolean flag) {
        checkSetterPreconditions();
        errorFatal = flag;
    }
    
    /** {@inheritDoc} */
    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        
        // Falls back to the SECURE provider type when no strategy was injected.
        if (identifierStrategy == null) {
            identifierStrategy = IdentifierGenerationStrategy.getInstance(
                    IdentifierGenerationStrategy.ProviderType.SECURE);
        }
                
        if (cookieManager == null) {
            throw new ComponentInitializationException("CookieManager cannot be null");
        }
        
        // The record holds the form body itself and only its key travels in the cookie, so a store
        // that is not server-side is refused at startup.
        if (storageService == null) {
            throw new ComponentInitializationException("StorageService cannot be null");
        } else if (!storageService.getCapabilities().isServerSide()) {
            throw new ComponentInitializationException("StorageService cannot be client-side");
        }
    }

    /** {@inheritDoc} */
    @Override
    protected boolean doPreExecute(@Nonnull final ProfileRequestContext profileRequestContext) {
    
        if (!super.doPreExecute(profileRequestContext)) {
            return false;
        }
        
        // Freshly submitted data wins. Otherwise data preserved earlier under the request's state
        // token is recovered. Recovery consumes that cookie and record, so the data is stored
        // again under a new key in doExecute.
        postData = getSubmittedData();
        if (postData == null) {
            postData = getPreviousData(profileRequestContext);
            if (postData == null) {
                log.debug("{} No POST data to preserve", getLogPrefix());
                return false;
            } 
        }
        
        // Permission and size checks run only once data has been found, so requests without data
        // are skipped at debug level instead of warning.
        if (!ensureAgent().isSupportsPostPreservation()) {
            log.warn("{} POST data supplied for preservation, but not permitted for agent", getLogPrefix());
            return false;
        }
        
        // A limit of zero or less means no limit. A limit of 1024 rejects a 1025-character body.
        // Length counts characters, not bytes.
        long limit = ensureAgent().getPostLimit();
        if (limit > 0L && postData.length() > limit) {
            log.warn("{} POST data supplied for preservation, but size {} exceeds agent limit", getLogPrefix(),
                    postData.length());
            return false;
        }
        
        final StateDataContext stateDataContext = stateDataContextLookupStrategy.apply(profileRequestContext);
        // Without a state token the action never stores anything. Only when errors are fatal is
        // INVALID_MESSAGE raised; otherwise the flow continues unpreserved.
        stateToken = stateDataContext != null ? stateDataContext.getStateToken() : null; 
        if (stateToken == null) {
            if (errorFatal) {
                log.warn("{} Context missing state token to bind to, failing POST data preservationr", getLogPrefix());
                ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_MESSAGE);
            } else {
                log.warn("{} Context missing state token to bind to, skipping POST data preservation", getLogPrefix());
            }
            return false;
        }
        
        return true;
    }
        
    /** {@inheritDoc} */
    @Override
    protected void doExecute(@Nonnull final ProfileRequestContext profileRequestContext) {

        final AgentRequestContext agentRequestContext = ensureAgentRequestContext();
        try {
            // The cookie manager works on the current request and response, so the remoted pair is
            // loaded here. It is cleared in the finally block on every path, including the early
            // return after a collision.
            RemotedHttpServletRequestResponseContext.loadCurrent(
                    agentRequestContext.getRemotedHttpServletRequest(),
                    agentRequestContext.getRemotedHttpServletResponse());
            
            // First, purge stale cookies from before.
            cookieManager.purgeStaleCookies(cookiePrefix);
            
            log.debug("{} Preserving {} bytes of POST data against state token {}", getLogPrefix(),
                    postData.length(), stateToken);

            final String key = identifierStrategy.generateIdentifier(false);
            
            // Records are partitioned by agent ID plus ".PostData", and recovery must read the
            // same context. Expiration is passed as absolute epoch milliseconds. A false result
            // means the key already exists; no cookie is set then.
            if (!storageService.create(ensureAgent().getId() + ".PostData", key, postData,
                    Instant.now().plus(lifetime).toEpochMilli())) {
                log.warn("{} Collision attempting to create storage record for POST data under key {}",
                        getLogPrefix(), key);
                if (errorFatal) {
                    ActionSupport.buildEvent(profileRequestContext, EventIds.IO_ERROR);
                }
                return;
            }
            
            // Truncate the state token used in the cookie name to 16 characters.
            if (stateToken.length() > 16) {
                // Truncation to the first 16 characters must match the recovery side, which
                // truncates the same way before looking up the cookie. A 40-character token
                // contributes only its first 16.
                stateToken = stateToken.substring(0, 16);
            }
            // The key is escaped with form-parameter rules before it becomes the cookie value.
            cookieManager.addCookie(getCookieName(stateToken), UrlEscapers.urlFormParameterEscaper().escape(key));
        } catch (final IOException e) {
            // Storage or cookie failures are logged. IO_ERROR is raised only when errors are
            // fatal; otherwise the flow proceeds without preservation.
            log.error("{} Error creating storage record for POST data", getLogPrefix(), e);
            if (errorFatal) {
                ActionSupport.buildEvent(profileRequestContext, EventIds.IO_ERROR);
            }
        } finally {
            RemotedHttpServletRequestResponseContext.clearCurrent();
        }
    }
    
    /**
     * Get the submitted form data as a string.
     * 
     * @return data
     */
    @Nullable private String getSubmittedData() {
        // Returns null when there is no body or the content type is not form-urlencoded. The body
        // is decoded as UTF-8 whatever charset the request declared.
        byte[] raw = null;
        
        DDF input = ensureAgentRequestContext().getInput();
        if (input != null) {
            raw = input.getmember("http").getmember("body").unsafe_string();
        }
        if (raw == null) {
            return null;
        }
        assert input != null;
        
        final String contentType = input.getmember("http").getmember("content_type").string();
        // Only application/x-www-form-urlencoded is accepted, so a multipart/form-data body is
        // never preserved.
        if (!MediaTypeSupport.validateContentType(contentType, formMediaType, false, false)) {
            log.warn("{} Unsupported content type: {}", getLogPrefix(), contentType);
            return null;
        }
        
        return new String(raw, StandardCharsets.UTF_8);
    }

    /**
     * Get the previously stored data.
     * 
     * @param profileRequestContext current profile request context
     * 
     * @return string-encoded form data or null
     */
    @Nullable private String getPreviousData(@Nonnull final ProfileRequestContext profileRequestContext) {
        
        final AgentRequestContext agentRequestContext = ensureAgentRequestContext();
        DDF input = agentRequestContext.getInput();
        // The token comes from the request input, not from the StateDataContext that doExecute
        // binds the new record to.
        String stateToken = input != null ? input.getmember("state").string() : null;
        if (stateToken == null) {
            return null;
        }
        
        // Truncate the state token used in the cookie name to 16 characters.
        if (stateToken.length() > 16) {
            stateToken = stateToken.substring(0, 16);
        }
        
        try {
            RemotedHttpServletRequestResponseContext.loadCurrent(
                    agentRequestContext.getRemotedHttpServletRequest(),
                    agentRequestContext.getRemotedHttpServletResponse());
            // The cookie name is built exactly as when it was set, from the truncated token.
            final String key = cookieManager.getCookieValue(getCookieName(stateToken), null);
            if (key == null) {
                log.debug("{} No recovery cookie for state token {}, skipping POST recovery", getLogPrefix(),
                        stateToken);
                return null;
            }
            
            // Always delete the cookie if found.
            cookieManager.unsetCookie(getCookieName(stateToken));
            
            // The cookie is already unset at this point. A missing record, whether expired or
            // already consumed, yields null, and the stale cookie cannot trigger another lookup.
            final StorageRecord<String> record = storageService.read(ensureAgent().getId() + ".PostData", key);
            if (record == null) {
                log.warn("{} POST recovery record was missing for key: {}", getLogPrefix(), key);
                return null;
            }
            
            try {
                // A failed delete is only logged. The data is still returned and the record
                // lingers until its expiration.
                storageService.delete(ensureAgent().getId() + ".PostData", key);
            } catch (final IOException e) {
                log.warn("{} Error deleting POST recovery record for key: {}", getLogPrefix(), key);
            }
            
            return record.getValue();

        } catch (final IOException e) {
            // Read errors count as "no earlier data", so doPreExecute then skips preservation.
            log.error("{} Error reading storage record for POST data", getLogPrefix(), e);
            return null;
        } finally {
            RemotedHttpServletRequestResponseContext.clearCurrent();
        }
    }
        
    /**
     * Return the name of a preservation cookie for a given state token.
     * 
     * @param stateTok state token
     * 
     * @return cookie name
     */
    @Nonnull String getCookieName(@Nonnull final String stateTok) {
        // Name is prefix, '_', then the escaped token. With the default prefix and token "abc"
        // this gives "_shibsp_post_abc".
        return cookiePrefix + '_' + UrlEscapers.urlFormParameterEscaper().escape(stateTok);
    }
}
