package net.shibboleth.sp.profile.impl;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.annotation.constraint.NonnullBeforeExec;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.codec.HTMLEncoder;
import net.shibboleth.shared.codec.StringDigester;
import net.shibboleth.shared.collection.Pair;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.net.CookieManager;
import net.shibboleth.shared.net.URISupport;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.primitive.StringSupport;
import net.shibboleth.shared.security.IdentifierGenerationStrategy;
import net.shibboleth.shared.servlet.HttpServletSupport;
import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.context.StateDataContext;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.messaging.RemotedHttpServletRequest;
import net.shibboleth.sp.messaging.RemotedHttpServletRequestResponseContext;
import net.shibboleth.sp.messaging.RemotedHttpServletResponse;
import net.shibboleth.sp.profile.AbstractApplicationAction;
import net.shibboleth.sp.state.StateData;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.action.ActionSupport;
import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.storage.StorageRecord;
import org.opensaml.storage.StorageService;
import org.slf4j.Logger;

/**
 * Action that recovers POSTs of form data preserved by {@link PreservePostData}.
 * 
 * <p>The action tests for the existence of a recovery cookie named after the state token in the
 * request. If found, the cookie is removed, the storage record is fetched and deleted, and the data
 * is rendered into a form template that replays the POST to the target resource recorded in the
 * state data.</p>
 * 
 * <p>The target resource and form parameters are decoded strictly using the agent's character
 * encoding and HTML-escaped before rendering.</p>
 * 
 * @event {@link org.opensaml.profile.action.EventIds#PROCEED_EVENT_ID}
 * @event {@link org.opensaml.profile.action.EventIds#INVALID_PROFILE_CTX}
 * @event {@link org.opensaml.profile.action.EventIds#IO_ERROR}
 * 
 * @post <pre>Recovery cookie is removed if found.</pre> 
 */
public class RecoverPostData extends AbstractApplicationAction {

    /** Velocity template ID for default template. */
    @Nonnull @NotEmpty public static final String DEFAULT_TEMPLATE_ID = "/templates/sp/post-replay.vm";
    
    /** Default prefix of recovery cookies. */
    @Nonnull @NotEmpty public static final String DEFAULT_COOKIE_PREFIX = "_shibsp_post_";
    
    /** Class logger. */
    @Nonnull private Logger log;
    
    /** Velocity engine. */
    @NonnullAfterInit private VelocityEngine velocityEngine;

    /** Velocity templateId. */
    @NonnullAfterInit private String velocityTemplateId;
    
    /** CSP nonce digester, if any. */
    @Nullable private StringDigester cspDigester;

    /** CSP nonce generator, if any. */
    @Nullable private IdentifierGenerationStrategy cspNonceGenerator;
    
    /** Storage service to use. */
    @NonnullAfterInit private StorageService storageService;
    
    /** Cookie manager to use. */
    @NonnullAfterInit private CookieManager cookieManager;

    /** Cookie name prefix. */
    @Nonnull private String cookiePrefix;
    
    /** Strategy used to locate the {@link StateDataContext} to use. */
    @Nonnull private Function<ProfileRequestContext,StateDataContext> stateDataContextLookupStrategy;
    
    /** Decoder derived from the agent's character encoding. */
    @NonnullBeforeExec private CharsetDecoder decoder;
    
    /** Recovered data. */
    @NonnullBeforeExec private String postData;
    
    /** Target resource. */
    @NonnullBeforeExec byte[] resource;
    
    /** Constructor. */
    public RecoverPostData() {
        // Velocity engine, storage service and cookie manager have no defaults and must be
        // injected before initialization. Template ID and cookie prefix default to the constants
        // above.
        log = LoggerFactory.getLogger(RecoverPostData.class);
        velocityTemplateId = DEFAULT_TEMPLATE_ID;
        cookiePrefix = DEFAULT_COOKIE_PREFIX;
        stateDataContextLookupStrategy = new ChildContextLookup<>(StateDataContext.class);
    }

    /**
     * Set custom VelocityEngine to use.
     * 
     * @param newVelocityEngine engine to use
     */
    public void setVelocityEngine(@Nullable final VelocityEngine newVelocityEngine) {
        checkSetterPreconditions();

        velocityEngine = newVelocityEngine;
    }
    
    /**
     * Set template id to use to locate the POST replay template.
     * 
     * @param newVelocityTemplateId id of Velocity template
     */
    public void setVelocityTemplateId(@Nullable final String newVelocityTemplateId) {
        checkSetterPreconditions();

        velocityTemplateId = newVelocityTemplateId;
    }

    /**
     * Set the {@link StringDigester} to use for CSP script hashing.
     * 
     * @param digester the string digester
     */    
    public void setCSPDigester(@Nullable final StringDigester digester) {
        checkSetterPreconditions();

        cspDigester = digester;
    }
    
    /**
     * Set the {@link net.shibboleth.shared.security.IdentifierGenerationStrategy} to use for CSP nonce generation.
     * 
     * @param strategy the identifier generation strategy instance to use
     */    
    public void setCSPNonceGenerator(@Nullable final IdentifierGenerationStrategy strategy) {
        checkSetterPreconditions();

        cspNonceGenerator = Constraint.isNotNull(strategy, "IdentifierGenerationStrategy cannot be null");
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
        cookiePrefix = Constraint.isNotNull(StringSupport.trimOrNull(prefix), "Cookie prefix cannot be null or empty");
    }
    
    /**
     * Set the lookup strategy for locating the {@link StateDataContext} to use.
     * 
     * @param strategy lookup strategy
     */
    public void setStateDataContextLookupStrategy(
            @Nonnull final Function<ProfileRequestContext,StateDataContext> strategy) {
        checkSetterPreconditions();
        
        stateDataContextLookupStrategy = Constraint.isNotNull(strategy,
                "StateDataContext creation strategy cannot be null");
    }

    /** {@inheritDoc} */
    @Override
    protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        
        if (velocityEngine == null) {
            throw new ComponentInitializationException("VelocityEngine cannot be null");
        }
        
        if (velocityTemplateId == null) {
            throw new ComponentInitializationException("Velocity template ID cannot be null");
        }
        
        if (cookieManager == null) {
            throw new ComponentInitializationException("CookieManager cannot be null");
        }
        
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
        
        // Recovery consumes the cookie and storage record before the permission and target checks.
        // If those checks then fail, the preserved data is gone.
        postData = getRecoveredData();
        
        if (postData == null) {
            return false;
        } else if (!ensureAgent().isSupportsPostPreservation()) {
            log.warn("{} POST data preservation not permitted for agent", getLogPrefix());
            return false;
        }
        
        // The target resource comes from the StateData.
        final StateDataContext stateContext = stateDataContextLookupStrategy.apply(profileRequestContext);
        // The replay target comes from the state data as raw bytes, not from the request. A
        // missing or empty array aborts recovery without an event.
        final StateData stateData = stateContext != null ? stateContext.getStateData() : null;
        resource = stateData != null ? stateData.getRawResource() : null;
        if (resource == null || resource.length == 0) {
            log.warn("{} No definitive target resource, POST data recovery aborted", getLogPrefix());
            return false;
        }
        
        // Derive a strict decoder from the agent's character encoding.
        decoder = ensureAgent().getCharacterEncoding().newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        // The decoder reports malformed or unmappable input instead of substituting, so bad bytes
        // cause a decoding failure below rather than a silently altered target or parameter.
        return true;
    }
        
    /** {@inheritDoc} */
    @Override
    protected void doExecute(@Nonnull final ProfileRequestContext profileRequestContext) {

        final AgentRequestContext agentRequestContext = ensureAgentRequestContext();
        
        // Null means the target bytes did not decode under the agent's charset. Nothing is written
        // to the response and no event is raised.
        final String decodedTarget = RemotedHttpServletRequest.decodeUnsafeString(resource, decoder, null);
        if (decodedTarget == null) {
            log.warn("{} Failure decoding target resource byte array using encoding: {}", getLogPrefix(),
                    decoder.charset().name());
            return;
        }

        final List<Pair<String,String>> params;
        try {
            // Parameters are decoded with the agent's charset. A malformed encoding surfaces as
            // IllegalArgumentException and, like a bad target, ends the action without output or
            // event.
            params = URISupport.parseQueryString(postData, true, true, decoder.charset());
        } catch (final IllegalArgumentException e) {
            log.warn("{} Failure decoding form parameters using encoding: {}", getLogPrefix(),
                    decoder.charset().name());
            return;
        }
        // Names and values are escaped for an HTML attribute only after decoding, so
        // percent-encoded quotes or angle brackets still reach the page as entity references.
        for (final Pair<String,String> param : params) {
            param.setFirst(HTMLEncoder.encodeForHTMLAttribute(param.getFirst()));
            param.setSecond(HTMLEncoder.encodeForHTMLAttribute(param.getSecond()));
        }
        
        try {
            RemotedHttpServletRequestResponseContext.loadCurrent(
                    agentRequestContext.getRemotedHttpServletRequest(),
                    agentRequestContext.getRemotedHttpServletResponse());

            // Length is counted in characters of the stored string.
            log.debug("{} Recovering {} characters of POST data into form template", getLogPrefix(), postData.length());
            
            final VelocityContext context = new VelocityContext();
            
            // The CSP helpers are optional and appear in the template context only when
            // configured.
            if (cspDigester != null) {
                log.trace("Adding CSP digester to context");
                context.put("cspDigester", cspDigester);
            }
            
            if (cspNonceGenerator != null) {
                log.trace("Adding CSP nonce generator to context");
                context.put("cspNonce", cspNonceGenerator);
            }
            
            // The decoded target gets the same attribute escaping as the parameters.
            context.put("action", HTMLEncoder.encodeForHTMLAttribute(decodedTarget));
            context.put("params", params);
            
            final RemotedHttpServletResponse response = agentRequestContext.getRemotedHttpServletResponse();
            // A missing response is the one failure here that raises INVALID_PROFILE_CTX, since
            // nothing can be rendered without it.
            if (response == null) {
                log.error("{} Wrapped servlet response was missing", getLogPrefix());
                ActionSupport.buildEvent(profileRequestContext, EventIds.INVALID_PROFILE_CTX);
                return;
            }
            context.put("response", response);
            
            // No-cache headers keep the page carrying the form data out of caches.
            HttpServletSupport.addNoCacheHeaders(response);
            // The page declares the agent's charset, in which it is written below.
            response.setCharacterEncoding(decoder.charset().name());
            HttpServletSupport.setContentType(response, "text/html");
    
            // The page itself performs the replay, so it is sent as an ordinary 200 response.
            response.setStatus(HttpServletResponse.SC_OK);
            
            // The writer and the template input both use the agent's charset. Try-with-resources
            // closes the writer and with it the response output stream.
            try(final Writer out = new OutputStreamWriter(response.getOutputStream(), decoder.charset())) {
                velocityEngine.mergeTemplate(velocityTemplateId, decoder.charset().name(), context, out);
                out.flush();
            } catch (final IOException e) {
                log.error("{} Exception producing form response to client for POST recovery", getLogPrefix(), e);
                // Unlike PreservePostData, this class raises IO_ERROR on any output failure; there
                // is no non-fatal setting.
                ActionSupport.buildEvent(profileRequestContext, EventIds.IO_ERROR);
            }
        } finally {
            // Cleared on every path, including the early return for a missing response.
            RemotedHttpServletRequestResponseContext.clearCurrent();
        }
    }
    
    /**
     * Get the previously stored data.
     * 
     * @return string-encoded form data or null
     */
    @Nullable private String getRecoveredData() {
        
        final AgentRequestContext agentRequestContext = ensureAgentRequestContext();
        DDF input = agentRequestContext.getInput();
        // The token is read from the request input. Without one, no cookie lookup is attempted.
        String stateToken = input != null ? input.getmember("state").string() : null;
        if (stateToken == null) {
            log.debug("{} No state token found in request, skipping POST recovery check", getLogPrefix());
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
            
            // Here the cookie name is the prefix followed directly by the truncated token, with no
            // separator and no escaping. The default prefix already ends in '_'.
            final String key = cookieManager.getCookieValue(cookiePrefix + stateToken, null);
            if (key == null) {
                log.debug("{} No recovery cookie for state token {}, skipping POST recovery check",
                        getLogPrefix(), stateToken);
                return null;
            }
            
            // Always delete the cookie if found.
            cookieManager.unsetCookie(cookiePrefix + stateToken);
            
            // Must use the same storage context as PreservePostData, which is the agent ID plus
            // ".PostData".
            final StorageRecord<String> record = storageService.read(ensureAgent().getId() + ".PostData", key);
            if (record == null) {
                log.warn("{} POST recovery record was missing for key: {}", getLogPrefix(), key);
                return null;
            }
            
            try {
                // A failed delete is only logged. The data is still replayed and the record
                // remains until it expires.
                storageService.delete(ensureAgent().getId() + ".PostData", key);
            } catch (final IOException e) {
                log.warn("{} Error deleting POST recovery record for key: {}", getLogPrefix(), key);
            }
            
            return record.getValue();

        } catch (final IOException e) {
            // Read errors return null, so doPreExecute skips recovery without raising an event.
            log.error("{} Error reading storage record for POST data", getLogPrefix(), e);
            return null;
        } finally {
            RemotedHttpServletRequestResponseContext.clearCurrent();
        }
    }
}
