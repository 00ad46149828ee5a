package net.shibboleth.sp.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.Scope;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.profile.config.impl.DefaultOIDCAuthorizationConfiguration;
import net.shibboleth.oidc.profile.context.OAuth2ClientContext;
import net.shibboleth.oidc.profile.core.OIDCAuthenticationRequest;
import net.shibboleth.oidc.profile.messaging.context.OIDCPeerEntityContext;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.shared.net.CookieManager;
import net.shibboleth.sp.Agent;
import net.shibboleth.sp.Application;
import net.shibboleth.sp.BasicApplication;
import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.context.StateDataContext;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.messaging.RemotedHttpServletRequestResponseContext;
import net.shibboleth.sp.profile.impl.PreservePostData;
import net.shibboleth.sp.profile.impl.RecoverPostData;
import net.shibboleth.sp.oidc.functions.RequestedClaimsExampleFunction;
import net.shibboleth.sp.oidc.profile.AuthenticationRequestStateData;
import net.shibboleth.sp.oidc.profile.config.navigate.RedirectUriLookupStrategy;
import net.shibboleth.sp.oidc.profile.config.navigate.RequestedClaimsLookupStrategy;
import net.shibboleth.sp.oidc.profile.config.navigate.ResourceLookupStrategy;
import net.shibboleth.sp.oidc.profile.config.navigate.ResponseModeLookupStrategy;
import net.shibboleth.sp.oidc.profile.config.navigate.ResponseTypeLookupStrategy;
import net.shibboleth.sp.oidc.profile.config.navigate.ScopeLookupStrategy;
import net.shibboleth.sp.oidc.profile.config.navigate.UiLocalesLookupStrategy;
import net.shibboleth.sp.oidc.profile.impl.InitializeAuthorizationRequest;
import net.shibboleth.sp.state.AbstractStateManager;
import net.shibboleth.sp.state.StateData;
import net.shibboleth.sp.state.impl.CookieStateManager;
import net.shibboleth.sp.state.impl.PassthroughStateManager;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.storage.StorageService;
import org.opensaml.storage.impl.MemoryStorageService;

/**
 * Plays the host for one agent request: the arguments ({@code member=value}, dotted names for
 * nested members; {@code resource} is a list, one entry per argument) are the agent's input. It
 * builds the contexts, runs the components in the order a host would and prints what they produced.
 * 
 * <p>The system property {@code sp.stateManager} picks the state manager: {@code passthrough}
 * (the default) or {@code cookie}.</p>
 */
public final class Example {

    /** Server-side storage of preserved POST data. */
    @Nonnull private static final StorageService POST_STORAGE = new MemoryStorageService();

    /** Constructor. */
    private Example() {
    }

    /**
     * Run one agent request.
     *
     * @param args the agent's input as {@code member=value}
     * @throws Exception if a component fails
     */
    public static void main(final String[] args) throws Exception {
        final Agent agent = new Agent("example-agent");
        final Application application = new BasicApplication("default");
        final AbstractStateManager stateManager = createStateManager(System.getProperty("sp.stateManager"));

        // First request: preserve the state the input describes.
        final DDF input = buildInput(args);
        final ProfileRequestContext prc = buildContexts(input, agent, application);
        final AgentRequestContext arc = prc.getSubcontext(AgentRequestContext.class);
        // OpenID Connect: with client_id in the input, the state is that of an authentication request.
        final StateData state = input.getmember("client_id").string() != null
                ? buildAuthenticationRequestState(prc, input)
                : new StateData()
                .setRawResource(input.getmember("target").unsafe_string())
                .setResponseLocation(input.getmember("response_url").string())
                .setAuthenticationAuthority(input.getmember("authority").string())
                .setRequestTime(Instant.now());

        final String token;
        RemotedHttpServletRequestResponseContext.loadCurrent(arc.getRemotedHttpServletRequest(),
                arc.getRemotedHttpServletResponse());
        try {
            token = stateManager.preserveToStateToken(agent, application, state);
        } finally {
            RemotedHttpServletRequestResponseContext.clearCurrent();
        }
        final StateDataContext stateContext = prc.ensureSubcontext(StateDataContext.class);
        stateContext.setStateToken(token);
        stateContext.setStateData(state);
        System.out.println("State token: " + token);
        // Preserve a form POST (input http.body, http.content_type) bound to the state token.
        preservePostData(prc, agent);
        System.out.println("First response: " + arc.getOutput());

        // Second request: the agent returns with the token and the cookies the first response set.
        final DDF returning = new DDF(null).structure();
        returning.addmember("state").string(token);
        final String cookies = cookieHeader(arc.getOutput());
        if (!cookies.isEmpty()) {
            returning.addmember("http.headers.Cookie").unsafe_string(cookies.getBytes(StandardCharsets.ISO_8859_1));
        }
        final ProfileRequestContext prc2 = buildContexts(returning, agent, application);
        final AgentRequestContext arc2 = prc2.getSubcontext(AgentRequestContext.class);
        RemotedHttpServletRequestResponseContext.loadCurrent(arc2.getRemotedHttpServletRequest(),
                arc2.getRemotedHttpServletResponse());
        try {
            final StateData recovered = stateManager.recoverFromStateToken(agent, application, token,
                    state.getClass());
            System.out.println("Recovered state: " + recovered);
            if (recovered != null && recovered.getRawResource() != null) {
                System.out.println("Recovered target: "
                        + new String(recovered.getRawResource(), StandardCharsets.UTF_8));
            }
            // Replay the preserved form POST to the recovered target.
            recoverPostData(prc2, token, recovered);
        } finally {
            RemotedHttpServletRequestResponseContext.clearCurrent();
        }
        System.out.println("Second response: " + arc2.getOutput());
    }

    /**
     * Preserve the form POST of the first request, if its input carries a body, against the state
     * token in the request's {@link StateDataContext}, and print the cookie that binds it.
     *
     * @param prc the first request's context
     * @param agent the agent, which is let preserve POST data
     * @throws Exception if the action fails to initialize
     */
    static void preservePostData(@Nonnull final ProfileRequestContext prc, @Nonnull final Agent agent)
            throws Exception {
        final AgentRequestContext arc = prc.getSubcontext(AgentRequestContext.class);
        if (arc.getInput().getmember("http.body").unsafe_string() == null) {
            return;
        }
        agent.setSupportsPostPreservation(true);
        final PreservePostData action = new PreservePostData();
        action.setId("PreservePostData");
        action.setCookieManager(createCookieManager());
        action.setStorageService(POST_STORAGE);
        action.initialize();
        System.out.println("PreservePostData: " + action.execute(prc));
        for (final String cookie : arc.getRemotedHttpServletResponse().getHeaders("Set-Cookie")) {
            if (cookie.startsWith(PreservePostData.DEFAULT_COOKIE_PREFIX)) {
                System.out.println("POST data cookie: " + cookie);
            }
        }
    }

    /**
     * Replay the POST preserved for a state token, in the request that returns with it, and print
     * the page written.
     *
     * @param prc the returning request's context
     * @param token the state token
     * @param state the state data recovered from it
     * @throws Exception if the action fails to initialize
     */
    static void recoverPostData(@Nonnull final ProfileRequestContext prc, @Nonnull final String token,
            @Nullable final StateData state) throws Exception {
        final StateDataContext stateContext = prc.ensureSubcontext(StateDataContext.class);
        stateContext.setStateToken(token);
        stateContext.setStateData(state);
        final VelocityEngine velocityEngine = new VelocityEngine();
        velocityEngine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        velocityEngine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        velocityEngine.init();
        final RecoverPostData action = new RecoverPostData();
        action.setId("RecoverPostData");
        action.setVelocityEngine(velocityEngine);
        action.setCookieManager(createCookieManager());
        action.setStorageService(POST_STORAGE);
        action.initialize();
        System.out.println("RecoverPostData: " + action.execute(prc));
        final byte[] page = prc.getSubcontext(AgentRequestContext.class).getOutput()
                .getmember("http.response.data").unsafe_string();
        if (page != null) {
            System.out.println("Replay page:\n" + new String(page, StandardCharsets.UTF_8));
        }
    }

    /**
     * Put the input's client on the outbound context, give the relying party a default OIDC
     * configuration (requested claims from {@link RequestedClaimsExampleFunction}), run
     * {@link InitializeAuthorizationRequest}, fill the request from the lookups, print its parameters
     * and make its state data.
     *
     * @param prc the profile request context
     * @param input the agent's input, with {@code client_id}
     * @return the request's state data
     * @throws Exception if a component fails
     */
    @Nonnull static AuthenticationRequestStateData buildAuthenticationRequestState(
            @Nonnull final ProfileRequestContext prc, @Nonnull final DDF input) throws Exception {
        final MessageContext outbound = prc.getOutboundMessageContext();
        outbound.ensureSubcontext(OIDCPeerEntityContext.class).ensureSubcontext(OAuth2ClientContext.class)
                .setClientId(input.getmember("client_id").string());
        final DefaultOIDCAuthorizationConfiguration config = new DefaultOIDCAuthorizationConfiguration();
        config.setRequestedClaimsLookupStrategy(new RequestedClaimsExampleFunction());
        prc.ensureSubcontext(RelyingPartyContext.class).setProfileConfig(config);

        final InitializeAuthorizationRequest action = new InitializeAuthorizationRequest();
        action.setId("InitializeAuthorizationRequest");
        action.initialize();
        final String event = action.execute(prc);
        if (!EventIds.PROCEED_EVENT_ID.equals(event)) {
            throw new IllegalStateException("InitializeAuthorizationRequest: " + event);
        }
        final OIDCAuthenticationRequest request = (OIDCAuthenticationRequest) outbound.getMessage();
        request.setRedirectURI(new RedirectUriLookupStrategy().apply(outbound));
        request.setScope(new Scope(new ScopeLookupStrategy().apply(outbound).toArray(String[]::new)));
        request.setResponseType(new ResponseTypeLookupStrategy().apply(outbound));
        request.setResponseMode(new ResponseModeLookupStrategy().apply(outbound));
        request.setResources(new ResourceLookupStrategy().apply(outbound));
        final List<LangTag> uiLocales = new ArrayList<>();
        for (final String locale : new UiLocalesLookupStrategy().apply(outbound)) {
            uiLocales.add(LangTag.parse(locale));
        }
        request.setUiLocales(uiLocales);
        request.setRequestedClaims(new RequestedClaimsLookupStrategy().apply(outbound));
        System.out.println("Authentication request parameters: " + request.toParameters());

        final AuthenticationRequestStateData state =
                AuthenticationRequestStateData.from(request, input.getmember("authority").string());
        state.setRawResource(input.getmember("target").unsafe_string());
        return state;
    }

    /**
     * Turn {@code member=value} arguments into an input structure.
     *
     * @param args the arguments
     * @return the input
     */
    @Nonnull static DDF buildInput(@Nonnull final String[] args) {
        final DDF input = new DDF(null).structure();
        for (final String arg : args) {
            final int eq = arg.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("Arguments are member=value: " + arg);
            }
            final String name = arg.substring(0, eq);
            final String value = arg.substring(eq + 1);
            if ("resource".equals(name)) {
                input.addmember(name).list().add(new DDF(null).string(value));
            } else {
                input.addmember(name).string(value);
            }
        }
        return input;
    }

    /**
     * Build the contexts of one agent request.
     *
     * @param input the agent's input
     * @param agent the agent
     * @param application the application
     * @return the profile request context
     */
    @Nonnull static ProfileRequestContext buildContexts(@Nonnull final DDF input, @Nonnull final Agent agent,
            @Nonnull final Application application) {
        final ProfileRequestContext prc = new ProfileRequestContext();
        final AgentRequestContext arc = prc.ensureSubcontext(AgentRequestContext.class);
        arc.setInput(input);
        arc.setAgent(agent);
        arc.setApplication(application);
        prc.setOutboundMessageContext(new MessageContext());
        return prc;
    }

    /**
     * Create the application's state manager.
     *
     * @param kind {@code cookie}, or else a passthrough manager
     * @return the initialized manager
     * @throws Exception if it fails to initialize
     */
    @Nonnull static AbstractStateManager createStateManager(final String kind) throws Exception {
        final AbstractStateManager manager;
        if ("cookie".equals(kind)) {
            final CookieStateManager cookieStateManager = new CookieStateManager();
            cookieStateManager.setCookieManager(createCookieManager());
            manager = cookieStateManager;
        } else {
            manager = new PassthroughStateManager();
        }
        manager.setId("default");
        manager.setObjectMapper(new ObjectMapper().registerModule(new JavaTimeModule()));
        manager.setHttpServletRequestSupplier(RemotedHttpServletRequestResponseContext::getRequest);
        manager.initialize();
        return manager;
    }

    /**
     * Create a cookie manager working on the current remoted request and response.
     *
     * @return the initialized manager
     * @throws Exception if it fails to initialize
     */
    @Nonnull static CookieManager createCookieManager() throws Exception {
        final CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePath("/");
        cookieManager.setSameSite(CookieManager.SameSiteValue.None);
        cookieManager.setCookieLimit(10);
        cookieManager.setHttpServletRequestSupplier(RemotedHttpServletRequestResponseContext::getRequest);
        cookieManager.setHttpServletResponseSupplier(RemotedHttpServletRequestResponseContext::getResponse);
        cookieManager.initialize();
        return cookieManager;
    }

    /**
     * Make a Cookie header from the Set-Cookie headers of a response, as a browser would.
     *
     * @param output the response's output
     * @return the header, empty if no cookie is set
     */
    @Nonnull static String cookieHeader(@Nonnull final DDF output) {
        final List<String> pairs = new ArrayList<>();
        for (final DDF header : output.getmember("http.headers")) {
            final String value = header.string();
            if ("Set-Cookie".equals(header.name()) && value != null && !value.contains("Max-Age=0")) {
                pairs.add(value.split(";", 2)[0]);
            }
        }
        return String.join("; ", pairs);
    }
}
