/*
 * Drives the session-initiator web flow end to end and checks the OpenID Connect authentication
 * request it emits. Before each test, the mocked HTTP client from the Spring context is stubbed so
 * that any request whose URI contains the discovery path returns provider metadata parsed from a
 * classpath JSON file. Each test builds a DDF input (an empty http member, the response URL, the
 * target, plus one agent-supplied option), registers it under a named test application with
 * setApplicationRequest, launches the flow and hands the result to validateOutputMessage. That
 * helper recovers the request from either the redirect URL or the outbound message context, checks
 * client ID, openid scope and a Set-Cookie header, and returns it so tests can inspect parameters
 * or request-object claims.
 */
package net.shibboleth.sp.oidc.flows;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.spring.IdPPropertiesApplicationContextInitializer;
import net.shibboleth.idp.test.PreferFileSystemApplicationContextInitializer;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.flows.AbstractSPFlowTest;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.mockito.Mockito;
import org.opensaml.messaging.decoder.MessageDecodingException;
import org.opensaml.profile.context.ProfileRequestContext;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.webflow.engine.impl.FlowExecutionImpl;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import static org.testng.Assert.assertTrue;

/**
 * With inheritInitializers set to false, Spring runs only the three initializers listed here and
 * none declared on the base class configuration; the bean file supplies the mocked HTTP client
 * looked up before each test.
 */
@ContextConfiguration(
        locations={"classpath:/net/shibboleth/sp/oidc-test-beans.xml"},
        initializers={
                TestSPOIDCEnvironmentApplicationContextInitializer.class,
                PreferFileSystemApplicationContextInitializer.class,
                IdPPropertiesApplicationContextInitializer.class},
        inheritInitializers=false)
@WebAppConfiguration
public class OIDCSessionInitiatorFlowTest extends AbstractSPFlowTest {

    /** The flow ID. */
    @Nonnull public static final String FLOW_ID = "sp/session-initiator";

    /** Test supplied resource-URL. */
    @Nonnull public static final byte[] RESOURCE_URL = "https://sp.example.org/secure".getBytes(StandardCharsets.UTF_8);

    /** Test response URL. */
    @Nonnull public static final String RESPONSE_URL = "https://sp.example.org/Shibboleth.sso/callback";

    // Mocked client fetched from the context before every test; stubbing it only works because
    // Mockito.when requires a Mockito mock as the receiver.
    private HttpClient httpClient;

    // Provider metadata parsed fresh before each test and handed back by the stub in place of a
    // real discovery response.
    private OIDCProviderMetadata metadata;

    /** Constructor. */
    protected OIDCSessionInitiatorFlowTest() {
        // The base class uses this ID for the flow under test; every test launches the same
        // FLOW_ID.
        super(FLOW_ID);
    }

    /**
     * Look up the mocked HTTP client and make it serve the provider metadata.
     * 
     * @throws Exception if the metadata cannot be loaded
     */
    @BeforeMethod
    public void beforeMethod() throws Exception {
        super.setDefaultAuth();

        // Copied to a local so the null check and the bean lookup see the same reference; a
        // missing context fails the test before any stubbing is attempted.
        final ApplicationContext context = applicationContext;
        if (context != null) {
            httpClient = context.getBean("Mock.HttpClient", HttpClient.class);
        } else {
            Assert.fail("Mocked Http Client could not be found");
        }
        // Guards the stubbing below, which would otherwise fail with a NullPointerException
        // instead of a clear test failure.
        if (httpClient == null) {
            Assert.fail("Mocked Http Client could not be found");
        }

        // The metadata JSON must be on the test classpath; getContentAsString throws an
        // IOException if it is absent, which fails the setup.
        final ClassPathResource metadataFromFile = new ClassPathResource("metadata/openid-configuration.json");
        final String json = metadataFromFile.getContentAsString(StandardCharsets.UTF_8);

        // JSONObjectUtils.parse turns the text into a map first, because
        // OIDCProviderMetadata.parse works on a JSON object and throws ParseException on missing
        // required fields.
        metadata = OIDCProviderMetadata.parse(JSONObjectUtils.parse(json));

        // Must run after httpClient is assigned, since the stub is registered on that field.
        mockProviderMetadataEndpoint(metadata);
    }

    private void mockProviderMetadataEndpoint(final OIDCProviderMetadata metadata) throws IOException {

        // The stub matches by substring on the request URI, so any URL containing the discovery
        // path returns the parsed metadata directly, skipping whatever response handler the caller
        // passes. Calls to other URIs are not stubbed and get Mockito's default null result.
        Mockito.when(httpClient.execute(Mockito.argThat((ClassicHttpRequest request) -> request != null
            && request.getRequestUri().toString().contains(".well-known/openid-configuration")),
                Mockito.any(HttpContext.class),
                Mockito.any(HttpClientResponseHandler.class)
        )).thenReturn(metadata);
    }

    /** Test normal execution and outcome. */ 
    @Test
    public void testFlow() throws IOException, MessageDecodingException {
        super.setDefaultAuth();

        // Set up the client to give us an SP relying-party config.
        final DDF input = new DDF(null).structure();
        // The http member is added as an empty structure; the flow's output later carries its own
        // http structure with headers and a redirect or body.
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        // The target is supplied as raw UTF-8 bytes through unsafe_string rather than as a String.
        input.addmember("target").unsafe_string(RESOURCE_URL);

        // Call setApplicationRequest as close to executing the flow as possible.
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        // No input attributes map is passed; everything the flow reads comes from the DDF input
        // registered above.
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        // Checks the result belongs to this flow; the outcome check follows only after it passes.
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());

        // Only the common checks run here; the returned request is not examined further in this
        // test.
        validateOutputMessage(result);
    }

    @Test
    public void testFlow_WithPKCE() throws IOException, MessageDecodingException {
        super.setDefaultAuth();

        // Set up the client to give us an SP relying-party config.
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);

        // Call setApplicationRequest as close to executing the flow as possible.
        setApplicationRequest("test-oidc-application-with-pkce", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());

        // The test application named above enables PKCE, so the decoded request must carry a
        // challenge.
        final AuthenticationRequest request = validateOutputMessage(result);

        Assert.assertNotNull(request.getCodeChallenge());
        Assert.assertNotNull(request.getCodeChallengeMethod());
        // S256 is the only method accepted here; a plain challenge would fail this equality.
        Assert.assertEquals(request.getCodeChallengeMethod(), CodeChallengeMethod.S256);
    }

    @Test
    public void testFlow_WithDefaultProfile() throws IOException, MessageDecodingException {
        super.setDefaultAuth();

        // Set up the client to give us an SP relying-party config.
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);

        // Call setApplicationRequest as close to executing the flow as possible.
        setApplicationRequest("test-oidc-application-with-default-profile", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());

        validateOutputMessage(result);
    }

    @Test
    public void testFlowWithState() throws IOException, MessageDecodingException {
        super.setDefaultAuth();

        // Set up the client to give us an SP relying-party config.
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        // With a state member present, validateOutputMessage reads it back from the input and
        // passes it to decodeRedirect.
        input.addmember("state").string("state");

        // Call setApplicationRequest as close to executing the flow as possible.
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());

        validateOutputMessage(result);
    }

    @Test
    public void testForceAuthnFromAgent() throws Exception {
        super.setDefaultAuth();

        // Set up the client to give us an SP relying-party config.
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        // The forced-authentication flag is sent as the integer 1 rather than a boolean.
        input.addmember("forceAuthn").integer(1);
        
        // Call setApplicationRequest as close to executing the flow as possible.
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());

        final AuthenticationRequest req = validateOutputMessage(result);

        // A forced login is expected to show up as max_age 0 in the request object; the expected
        // value is a Long because Objects.equals on Long and Integer is false even for equal
        // numbers.
        assertValueForParameterFromRequestObject(req, "max_age", 0L);

        assertValueForParameterFromRequestObject(req, "prompt", "login");
    }

    @Test
    public void testMaxAgeFromAgent() throws Exception {
        super.setDefaultAuth();

        // Set up the client to give us an SP relying-party config.
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        // Sent as a long so the request-object claim can be compared to 60L below.
        input.addmember("max_age").longinteger(60L);
        
        // Call setApplicationRequest as close to executing the flow as possible.
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());

        final AuthenticationRequest req = validateOutputMessage(result);

        // Passing 60 instead of 60L would box to Integer and fail the Objects.equals check even
        // when the claim holds 60.
        assertValueForParameterFromRequestObject(req, "max_age", 60L);
    }

    @Test
    public void testPromptFromAgent() throws Exception {
        super.setDefaultAuth();

        // Set up the client to give us an SP relying-party config.
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        // prompt=none is carried through unchanged into the request object.
        input.addmember("prompt").string("none");
        
        // Call setApplicationRequest as close to executing the flow as possible.
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());

        final AuthenticationRequest req = validateOutputMessage(result);

        assertValueForParameterFromRequestObject(req, "prompt", "none");
    }

    @Test
    public void testACRFromAgent() throws Exception {
        super.setDefaultAuth();

        // Set up the client to give us an SP relying-party config.
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        // Two class references are added as a DDF list; both must appear in the claims request
        // built from them.
        final DDF aclist = input.addmember("AuthnContextClassRef").list();
        aclist.add(new DDF(null).string("loa1"));
        aclist.add(new DDF(null).string("loa2"));
        
        // Call setApplicationRequest as close to executing the flow as possible.
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());

        final AuthenticationRequest req = validateOutputMessage(result);

        // Confirms a claims claim exists before drilling into its nested maps below.
        assertValueForParameterExistInRequestObject(req, "claims");

        final JWT requestObject = req.getRequestObject();
        Assert.assertNotNull(requestObject);

        // The cast assumes this application signs its request object; a PlainJWT here would throw
        // ClassCastException.
        final JWTClaimsSet claimsSet = ((SignedJWT) requestObject).getJWTClaimsSet();
        Assert.assertNotNull(claimsSet);

        // The claims claim is read as a nested JSON object, so each level is checked with
        // instanceof before the raw Map cast.
        final Object claims = claimsSet.getClaims().get("claims");
        Assert.assertNotNull(claims);
        assertTrue(claims instanceof Map);

        // Expected shape is claims → id_token → acr → values, with the agent's class references as
        // the values list.
        final Object idTokenClaims = ((Map) claims).get("id_token");
        assertTrue(idTokenClaims instanceof Map);

        final Object acr = ((Map) idTokenClaims).get("acr");
        Assert.assertNotNull(acr);
        assertTrue(acr instanceof Map);

        // contains checks are order-independent, so the flow may emit loa1 and loa2 in any order.
        final Object acrValues = ((Map) acr).get("values");
        assertTrue(acrValues instanceof List);

        final List acrValuesList = (List) acrValues;
        assertTrue(acrValuesList.contains("loa1"));
        assertTrue(acrValuesList.contains("loa2"));
    }

    @Test
    public void testRequestedClaimsFromHub() throws Exception {
        super.setDefaultAuth();

        // Set up the client to give us an SP relying-party config.
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        
        // Call setApplicationRequest as close to executing the flow as possible.
        setApplicationRequest("test-oidc-application-with-ro-with-requested-attrs", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());

        final AuthenticationRequest req = validateOutputMessage(result);

        // No agent option is given here; the claims come from requested attributes configured on
        // this test application.
        assertValueForParameterExistInRequestObject(req, "claims");
    }

    @Test
    public void testResourceIndicatorsFromAgent() throws Exception {
        super.setDefaultAuth();

        // Set up the client to give us an SP relying-party config.
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        // Two resource indicators are supplied; only their count is checked, not their values.
        final DDF resourceList = input.addmember("resource").list();
        resourceList.add(new DDF(null).string("https://cal.example.com"));
        resourceList.add(new DDF(null).string("https://mail.example.com"));
        
        // Call setApplicationRequest as close to executing the flow as possible.
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());

        final AuthenticationRequest req = validateOutputMessage(result);

        final List<URI> resources = req.getResources();
        Assert.assertNotNull(resources);
        // Resources are read from the top-level request, not the request object.
        Assert.assertEquals(resources.size(), 2);
    }

    @Test
    public void testScopeFromAgent() throws Exception {
        super.setDefaultAuth();

        // Set up the client to give us an SP relying-party config.
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        // The agent supplies only email; openid is expected to be prepended.
        input.addmember("scope").string("email");
        
        // Call setApplicationRequest as close to executing the flow as possible.
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());

        final AuthenticationRequest req = validateOutputMessage(result);

        // The claim is compared as one space-separated string, so order matters: email followed by
        // openid would fail.
        assertValueForParameterFromRequestObject(req, "scope", "openid email");
    }

    @Test
    public void testUiLocalesFromAgent() throws Exception {
        super.setDefaultAuth();

        // Set up the client to give us an SP relying-party config.
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        // Multiple locales travel as one space-separated string and must reach the request object
        // unchanged.
        input.addmember("ui_locales").string("fr-CA fr en");
        
        // Call setApplicationRequest as close to executing the flow as possible.
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());

        final AuthenticationRequest req = validateOutputMessage(result);

        assertValueForParameterFromRequestObject(req, "ui_locales", "fr-CA fr en");
    }

    @Test
    public void testDisplayFromAgent() throws Exception {
        super.setDefaultAuth();

        // Set up the client to give us an SP relying-party config.
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        // display is checked as a request-object claim, like prompt and ui_locales.
        input.addmember("display").string("page");
        
        // Call setApplicationRequest as close to executing the flow as possible.
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());

        final AuthenticationRequest req = validateOutputMessage(result);

        assertValueForParameterFromRequestObject(req, "display", "page");
    }

    /**
     * Get the {@link ProfileRequestContext} from the Conversation scope.
     * 
     * @param flowExec the flow execution containing the conversation with the PRC.
     * @return the PRC
     */
    protected ProfileRequestContext getProfileRequestContextFromConversation(final FlowExecutionImpl flowExec) {
        // Returns null if the conversation holds no entry under this key.
        return (ProfileRequestContext) flowExec.getConversationScope().get("opensamlProfileRequestContext");
    }

    /**
     * Get the {@link RelyingPartyContext} from the Conversation scope.
     * 
     * @param flowExec the flow execution containing the conversation with the PRC.
     * @return the {@link RelyingPartyContext}
     */
    protected RelyingPartyContext getRelyingPartyContextFromConversation(final FlowExecutionImpl flowExec) {
        ProfileRequestContext prc =
                (ProfileRequestContext) flowExec.getConversationScope().get("opensamlProfileRequestContext");
        // ensureSubcontext creates the relying-party context if it is absent, so the result is
        // never null once the profile context exists; a missing profile context raises
        // NullPointerException here.
        return prc.ensureSubcontext(RelyingPartyContext.class);
    }

    /**
     * Validate the OIDC message created from the generated output.
     * 
     * @param result the result from the flow execution
     * @return the validated request
     * @throws MessageDecodingException if the redirect cannot be decoded
     */
    @Nonnull private AuthenticationRequest validateOutputMessage(@Nonnull final FlowExecutionResult result) throws MessageDecodingException {

        // The assert only runs with JVM assertions enabled; without them a null context surfaces
        // as a NullPointerException on the next line.
        final ProfileRequestContext prc = retrieveProfileRequestContext(result);
        assert prc != null;

        // The agent context holds both the DDF input the test registered and the DDF output the
        // flow produced.
        final AgentRequestContext arc = prc.ensureSubcontext(AgentRequestContext.class);

        final DDF input = arc.getInput();

        final DDF output = arc.getOutput();
        assert output != null;

        // The output must be a structure so its http member can be fetched by name.
        Assert.assertTrue(output.isstruct());

        final DDF http = output.getmember("http");
        Assert.assertTrue(http.isstruct());
        // Printed for diagnosis only; the headers are checked for a Set-Cookie entry further down.
        System.out.println("Result headers: " + http.getmember("headers").toString());

        // A redirect member selects front-channel decoding; otherwise the request is expected as a
        // response body.
        final byte[] redirect = http.getmember("redirect").unsafe_string();
        final AuthenticationRequest authnRequest;
        if (redirect != null) {
            final String redirectURL = new String(redirect, StandardCharsets.UTF_8);
            // The redirect bytes are decoded as UTF-8 and parsed as an authentication request URL,
            // together with any state from the input.
            authnRequest = decodeRedirect(redirectURL, input != null ? input.getmember("state").string() : null);
        } else {
            // In the body case the test only requires that response.data exists; the request
            // itself is read from the outbound message context, not parsed from the body.
            final byte[] body = http.getmember("response.data").unsafe_string();
            Assert.assertNotNull(body);

            // ensureMessage on the outbound context yields the message the flow built, which must
            // be an AuthenticationRequest for the cast below.
            final Object oidc = prc.ensureOutboundMessageContext().ensureMessage();
            assert oidc instanceof AuthenticationRequest;

            authnRequest = (AuthenticationRequest) oidc;

        }

        assert authnRequest != null;

        // These checks apply to both paths: every emitted request needs a client ID and a scope
        // containing openid.
        Assert.assertNotNull(authnRequest.getClientID());
        Assert.assertNotNull(authnRequest.getScope());
        Assert.assertTrue(authnRequest.getScope().contains("openid"));
        
        // When an input was registered, the output must carry at least one Set-Cookie header; any
        // Set-Cookie header counts, whatever its value.
        if (input != null) {
            boolean foundCorrelationCookie = false;

            // Iterates the members of the headers structure, matching on each member's name.
            for (final DDF header : http.getmember("headers")) {
                if ("Set-Cookie".equals(header.name())) {
                    final String cookie = header.string();
                    assert cookie != null;

                    foundCorrelationCookie = true;
                }
            }
            // Fails if the loop saw no Set-Cookie header.
            Assert.assertTrue(foundCorrelationCookie);
        }
        return authnRequest;
    }

    private void assertValueForParameterFromRequestObject(
             final AuthenticationRequest request,
            @Nonnull final String claim, final Object expectedClaimValue) throws ParseException {
        // Claims are read only from a signed or plain JWT; for any other type, or no request
        // object, they stay null.
        JWTClaimsSet requestObjectClaims = null;
        if (request.getRequestObject() instanceof SignedJWT) {
            final SignedJWT signed = (SignedJWT) request.getRequestObject();
            requestObjectClaims = signed.getJWTClaimsSet();
        } else if (request.getRequestObject() instanceof PlainJWT) {
            final PlainJWT jwt = (PlainJWT) request.getRequestObject();
            requestObjectClaims = jwt.getJWTClaimsSet();
        }

        // A missing request object or claim leaves the value null, so the check below then passes
        // only if the expected value is also null.
        Object claimValue = null;
        if (requestObjectClaims != null) {
            claimValue = requestObjectClaims.getClaim(claim);
        }
        // Objects.equals compares type as well as value, so a Long claim never matches an Integer
        // expectation.
        assertTrue(Objects.equals(claimValue, expectedClaimValue));
    }

    private void assertValueForParameterExistInRequestObject(
             final AuthenticationRequest request,
            @Nonnull final String claim) throws ParseException {
        // Same extraction as the value check above, but only presence of the claim is asserted.
        JWTClaimsSet requestObjectClaims = null;
        if (request.getRequestObject() instanceof SignedJWT) {
            final SignedJWT signed = (SignedJWT) request.getRequestObject();
            requestObjectClaims = signed.getJWTClaimsSet();
        } else if (request.getRequestObject() instanceof PlainJWT) {
            final PlainJWT jwt = (PlainJWT) request.getRequestObject();
            requestObjectClaims = jwt.getJWTClaimsSet();
        }

        Object claimValue = null;
        if (requestObjectClaims != null) {
            claimValue = requestObjectClaims.getClaim(claim);
        }
        // Fails both when the claim is absent and when no signed or plain request object was
        // found.
        Assert.assertNotNull(claimValue);
    }

    /**
     * Decode an authentication request from a redirect URL.
     * 
     * @param url the redirect URL
     * @param relayState the state supplied with the request, if any
     * @return the decoded request
     * @throws MessageDecodingException if the URL is null or does not carry a request
     */
    @Nonnull protected AuthenticationRequest decodeRedirect(@Nullable final String url, @Nullable final String relayState)
            throws MessageDecodingException {
        // A null URL is reported as a decoding failure rather than a NullPointerException.
        if (url == null) {
            throw new MessageDecodingException("URl is null");
        }
        try {
            // Both URI syntax errors and Nimbus parse errors are wrapped in
            // MessageDecodingException so callers handle a single checked type.
            return AuthenticationRequest.parse(new URI(url));
        } catch (com.nimbusds.oauth2.sdk.ParseException | URISyntaxException e) {
            throw new MessageDecodingException("No message, or incorrect type.", e);
        }
    }
}
