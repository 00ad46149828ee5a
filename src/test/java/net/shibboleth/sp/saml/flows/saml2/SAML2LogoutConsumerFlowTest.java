/*
 * Drives the "sp/logout-consumer" web flow with SAML 2 LogoutRequest and LogoutResponse messages
 * and checks the events or output it produces. Each test builds a message and may sign it with the
 * IdP credential. buildRemotedPOSTMessage wraps the message in a DDF that imitates an HTTP POST to
 * the SP, setApplicationRequest installs it, and one of three validate helpers runs the flow. The
 * request checks decode the "SAML:" token the flow returns through a PassthroughStateManager. The
 * response checks first preserve SAMLStateData through a CookieStateManager, which writes a cookie
 * into response2, and replay that cookie in the message headers. getStateToken must therefore run
 * before response2's cookies are read.
 */
package net.shibboleth.sp.saml.flows.saml2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.spring.IdPPropertiesApplicationContextInitializer;
import net.shibboleth.idp.test.PreferFileSystemApplicationContextInitializer;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.codec.Base64Support;
import net.shibboleth.shared.codec.EncodingException;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.collection.Pair;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.net.CookieManager;
import net.shibboleth.shared.net.URISupport;
import net.shibboleth.shared.primitive.NonnullSupplier;
import net.shibboleth.shared.resolver.CriteriaSet;
import net.shibboleth.shared.resolver.ResolverException;
import net.shibboleth.shared.security.DataSealer;
import net.shibboleth.shared.security.IdentifierGenerationStrategy;
import net.shibboleth.shared.service.ReloadableService;
import net.shibboleth.shared.service.ServiceableComponent;
import net.shibboleth.sp.Agent;
import net.shibboleth.sp.AgentResolver;
import net.shibboleth.sp.Application;
import net.shibboleth.sp.criteria.AgentCredentialCriterion;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.flows.AbstractSPFlowTest;
import net.shibboleth.sp.saml.saml2.SAMLStateData;
import net.shibboleth.sp.saml.saml2.SessionDataSupport;
import net.shibboleth.sp.state.StateData;
import net.shibboleth.sp.state.impl.CookieStateManager;
import net.shibboleth.sp.state.impl.PassthroughStateManager;

import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.SAMLObjectBuilder;
import org.opensaml.saml.common.binding.SAMLBindingSupport;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.testing.SAML2ActionTestingSupport;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.signature.SignableXMLObject;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

/**
 * With inheritInitializers set to false, only the three initializers listed here prepare the
 * Spring context for this class; initializers declared on superclasses are not added.
 */
@ContextConfiguration(locations = {"classpath:/net/shibboleth/sp/saml-test-beans.xml"},
    initializers = {
        TestSPSAMLEnvironmentApplicationContextInitializer.class,
        PreferFileSystemApplicationContextInitializer.class,
        IdPPropertiesApplicationContextInitializer.class,
    },
    inheritInitializers = false)
@WebAppConfiguration
public class SAML2LogoutConsumerFlowTest extends AbstractSPFlowTest {

    /** ID of flow under test. */
    @Nonnull @NotEmpty public static final String FLOW_ID = "sp/logout-consumer";
    
    /** Our entityID. */
    @Nonnull @NotEmpty public static final String SP_ENTITY_ID = "https://testsp.example.org";

    /** IdP issuer. */
    @Nonnull @NotEmpty public static final String ISSUER = "https://idp.example.org";
    
    /** Response URL. */
    @Nonnull @NotEmpty public static final String RESPONSE_URL =
            "https://sp.example.org/Shibboleth.sso/SAML2/SLO/POST";

    /** A fabricated location to return to. */
    @Nonnull @NotEmpty public static final byte[] RESOURCE_URL =
            "https://sp.example.org/logout".getBytes(StandardCharsets.UTF_8);

    /** Relay state value. */
    @Nonnull @NotEmpty public static final String RELAY_STATE = "dummy";
        
    /** DataSealer. */
    @Autowired @Qualifier("shibboleth.DataSealer") protected DataSealer dataSealer;

    /** AgentResolver. */
    @Autowired @Qualifier("shibboleth.sp.AgentResolverService") protected ReloadableService<AgentResolver> agentResolver;
    
    /** ID generator. */
    @Autowired @Qualifier("shibboleth.SessionIDGenerator")
    protected IdentifierGenerationStrategy idGenerator;
    
    /** IdP signing key. */
    @Autowired @Qualifier("dummy.idp.Credential") protected Credential idpCredential;
    
    // Writes and reads state cookies through suppliers that point at request2 and response2, so
    // cookies land in whichever mock pair is current.
    private CookieManager cookieManager;
    
    // Cookie-backed state manager used only by the response tests, to produce both the RelayState
    // token and the cookie the flow needs to recover SAMLStateData.
    private CookieStateManager stateManager;

    // Stays null until getStateToken assigns a fresh mock; the suppliers assert non-null, so
    // nothing may use the cookie or state manager before that call.
    private MockHttpServletRequest request2;

    private MockHttpServletResponse response2;
    
    // Turns the "SAML:"-prefixed tokens emitted by the request path back into SAMLStateData, using
    // the autowired DataSealer and the same mapper as the cookie manager.
    private PassthroughStateManager dummyStateManager;
    
    /**
     * Constructor.
     */
    public SAML2LogoutConsumerFlowTest() {
        super(FLOW_ID);
    }

    /**
     * Component initialization.
     * 
     * @throws ComponentInitializationException ...
     */
    @BeforeClass
    public void beforeClass() throws ComponentInitializationException {
        // The "__Host-" cookie prefix used below is only honoured with Path=/, which is why the
        // cookie path is the root; SameSite=None lets the cookie accompany a cross-site POST from
        // the IdP.
        cookieManager = new CookieManager();
        cookieManager.setCookiePath("/");
        cookieManager.setSameSite(CookieManager.SameSiteValue.None);
        cookieManager.setCookieLimit(10);
        // The supplier reads the field on every call rather than capturing it, so reassigning
        // request2 later redirects the manager without initializing it again.
        cookieManager.setHttpServletRequestSupplier(new NonnullSupplier<HttpServletRequest>() {
            @Override @Nonnull public HttpServletRequest get() {
                assert SAML2LogoutConsumerFlowTest.this.request2 != null;
                return SAML2LogoutConsumerFlowTest.this.request2;
            }
        });
        cookieManager.setHttpServletResponseSupplier(new NonnullSupplier<HttpServletResponse>() {
            @Override @Nonnull public HttpServletResponse get() {
                assert SAML2LogoutConsumerFlowTest.this.response2 != null;
                return SAML2LogoutConsumerFlowTest.this.response2;
            }
        });
        // Every setter runs before initialize(), and the cookie manager is initialized before it
        // is handed to the state manager.
        cookieManager.initialize();
        
        stateManager = new CookieStateManager();
        stateManager.setId("test");
        stateManager.setCookiePrefix("__Host-shibsp_state");
        // JavaTimeModule lets Jackson handle java.time types such as Instant; both state managers
        // share this one mapper, so state is serialized the same way on either side.
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        stateManager.setObjectMapper(mapper);
        stateManager.setHttpServletRequestSupplier(new NonnullSupplier<HttpServletRequest>() {
            @Override @Nonnull public HttpServletRequest get() {
                assert SAML2LogoutConsumerFlowTest.this.request2 != null;
                return SAML2LogoutConsumerFlowTest.this.request2;
            }
        });
        stateManager.setCookieManager(cookieManager);
        stateManager.initialize();
        
        dummyStateManager = new PassthroughStateManager();
        dummyStateManager.setId("test");
        dummyStateManager.setPrefix("SAML:");
        dummyStateManager.setObjectMapper(mapper);
        dummyStateManager.setDataSealer(dataSealer);
        dummyStateManager.initialize();
    }
    
    @AfterClass
    public void tearDown() {
        // Teardown runs in reverse of creation, so the state managers are destroyed before the
        // cookie manager they use.
        dummyStateManager.destroy();
        stateManager.destroy();
        cookieManager.destroy();
    }
    
    /**
     * Reset auth to good default state.
     */
    @BeforeMethod
    public void beforeMethod() {
        // Restoring the default authentication before each test keeps one test's setup from
        // leaking into the next.
        setDefaultAuth();
    }
    
    // With no input message, the flow is expected to end with the NoPotentialFlow event.
    @Test public void testNoInput() throws IOException {
        setApplicationRequest("default", null);
        validateError("NoPotentialFlow");
    }
    
    // The issuer ".../bad" differs from ISSUER, and the flow is expected to stop with
    // InvalidProfileConfiguration rather than InvalidMessage, even though the message is unsigned.
    @Test public void testRequestUnverified() throws IOException {
        final DDF input = buildRemotedPOSTMessage(buildLogoutRequest("https://idp.example.org/bad"), "dummy", null);
        setApplicationRequest("default", input);
        
        validateError("InvalidProfileConfiguration");
    }

    // The request is signed but no session data is supplied, so the flow still succeeds and
    // reports matched as false.
    @Test public void testRequestNoSession() throws Exception {
        final LogoutRequest request = buildLogoutRequest("https://idp.example.org");
        sign(request);
        final DDF input = buildRemotedPOSTMessage(request, "dummy", null);
        setApplicationRequest("default", input);
        
        validateLogoutRequestResult(false);
    }

    // The session NameID has no Format, while buildLogoutRequest sets EMAIL on the request's
    // NameID. This is the only difference from testRequestSuccess, and it makes matched come out
    // false.
    @Test public void testRequestNoMatch() throws Exception {
        final LogoutRequest request = buildLogoutRequest("https://idp.example.org");
        sign(request);
        final DDF input = buildRemotedPOSTMessage(request, "dummy", null);
        final NameID nameID = SAML2ActionTestingSupport.buildNameID("jdoe@example.org");
        nameID.setSPProvidedID("https://idp.example.org");
        // Session data is passed as a string in the "NameID" member of "session.opaque", made by
        // SessionDataSupport.preserveSessionData.
        input.addmember("session.opaque").addmember("NameID").string(SessionDataSupport.preserveSessionData(nameID));
        setApplicationRequest("default", input);
        
        validateLogoutRequestResult(false);
    }

    // The session data matches as in testRequestSuccess, but leaving the request unsigned makes
    // the flow fail with InvalidMessage, so a signature is required on this path.
    @Test public void testRequestUnsigned() throws Exception {
        final LogoutRequest request = buildLogoutRequest("https://idp.example.org");
        final DDF input = buildRemotedPOSTMessage(request, "dummy", null);
        final NameID nameID = SAML2ActionTestingSupport.buildNameID("jdoe@example.org");
        nameID.setFormat(NameID.EMAIL);
        nameID.setSPProvidedID("https://idp.example.org");
        input.addmember("session.opaque").addmember("NameID").string(SessionDataSupport.preserveSessionData(nameID));
        setApplicationRequest("default", input);
        
        validateError("InvalidMessage");
    }

    // The request is signed and the session NameID matches in value, format and SPProvidedID, so
    // matched must be 1.
    @Test public void testRequestSuccess() throws Exception {
        final LogoutRequest request = buildLogoutRequest("https://idp.example.org");
        sign(request);
        final DDF input = buildRemotedPOSTMessage(request, "dummy", null);
        final NameID nameID = SAML2ActionTestingSupport.buildNameID("jdoe@example.org");
        nameID.setFormat(NameID.EMAIL);
        nameID.setSPProvidedID("https://idp.example.org");
        input.addmember("session.opaque").addmember("NameID").string(SessionDataSupport.preserveSessionData(nameID));
        setApplicationRequest("default", input);
        
        validateLogoutRequestResult(true);
    }

    // The response comes from an unknown issuer and has no RelayState or cookie, so it is rejected
    // with InvalidProfileConfiguration.
    @Test public void testResponseUnverified() throws IOException {
        final DDF input = buildRemotedPOSTMessage(
                buildLogoutResponse("https://idp.example.org/bad", StatusCode.SUCCESS, null), null, null);
        setApplicationRequest("default", input);
        
        validateError("InvalidProfileConfiguration");
    }

    // A response from the known ISSUER that is not signed fails with InvalidMessage.
    @Test public void testResponseUnsigned() throws IOException {
        final DDF input = buildRemotedPOSTMessage(
                buildLogoutResponse(ISSUER, StatusCode.SUCCESS, null), null, null);
        setApplicationRequest("default", input);
        
        validateError("InvalidMessage");
    }

    @Test(dataProvider="statuses") public void testResponseSuccess(
            @Nonnull final String code,
            @Nullable final String subcode,
            final int status) throws Exception {
        // "12345" matches the InResponseTo that buildLogoutResponse always sets, so the recovered
        // state correlates with the response.
        final SAMLStateData state = buildStateData("12345");
        final String token = getStateToken(state);

        final LogoutResponse response = buildLogoutResponse(ISSUER, code, subcode);
        sign(response);

        // The token travels as RelayState and the first cookie written to response2 by
        // getStateToken is replayed; both are needed to recover the state.
        final DDF input = buildRemotedPOSTMessage(response, token, response2.getCookies()[0]);
        setApplicationRequest("default", input);

        validateLogoutResponseResult(status);
    }
    
    // Maps each status to the "status" value in the output: SUCCESS gives 1, SUCCESS with a
    // PARTIAL_LOGOUT subcode gives 0, and RESPONDER gives -1.
    @DataProvider(name="statuses") public Object[][] getStatuses() throws Exception {
        return new Object[][] {
            // Code, subcode, status
            { StatusCode.SUCCESS, null, 1},
            { StatusCode.SUCCESS, StatusCode.PARTIAL_LOGOUT, 0},
            { StatusCode.RESPONDER, null, -1},
        };
    }
    
    /**
     * Run the flow and validate the result.
     * 
     * @param matched expected flag value
     * @return {@link DDF} output
     * @throws ResolverException ...
     * @throws IOException ...
     */
    @Nonnull private DDF validateLogoutRequestResult(final boolean matched) throws ResolverException, IOException {
        // The flow is launched fresh against the externalContext prepared by
        // setApplicationRequest; on success the output message must be a structure.
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());

        final DDF output = assertOutputMessageSuccess(result);
        assert output != null;
        System.out.println("testSuccess output: " + output.toString());
        Assert.assertTrue(output.isstruct());
        
        final DDF http = output.getmember("http");
        // The request path is expected to return no "http" member, unlike the response path, which
        // carries a redirect.
        Assert.assertTrue(http.isnull());
        
        // Only an integer 1 counts as matched; any other value is treated as false.
        Assert.assertEquals(output.getmember("matched").integer() == 1, matched);
        
        // Check state.
        final String token = output.getmember("token").string();
        assert token != null;
        // The "SAML:" prefix is the one configured on dummyStateManager, which is required for it
        // to decode the token below.
        Assert.assertTrue(token.startsWith("SAML:"));

        SAMLStateData stateData;
        // The agent and "default" application are resolved the same way as in getStateToken;
        // try-with-resources releases the serviceable component afterwards.
        try (final ServiceableComponent<AgentResolver> resolver = agentResolver.getServiceableComponent()) {
            final Agent agent =
                    resolver.getComponent().resolveSingle(new CriteriaSet(new AgentCredentialCriterion("testsp.example.org")));
            assert agent != null;
            final Application app = agent.getApplication("default");
            assert app != null;
            stateData = dummyStateManager.recoverFromStateToken(agent, app, token, SAMLStateData.class);
        }
        
        assert stateData != null;
        
        // Verify result state contents.
        final ProfileRequestContext prc = retrieveProfileRequestContext(result);
        assert prc != null;
        final LogoutRequest request = (LogoutRequest) prc.ensureInboundMessageContext().getMessage();
        assert request != null;
        final Issuer issuer = request.getIssuer();
        assert issuer != null;
        Assert.assertEquals(stateData.getAuthenticationAuthority(), issuer.getValue());
        Assert.assertEquals(stateData.getIssuer(), SP_ENTITY_ID);
        Assert.assertEquals(stateData.getRequestID(), request.getID());
        Assert.assertEquals(stateData.getResource(), SAMLBindingSupport.getRelayState(prc.ensureInboundMessageContext()));

        return output;
    }
    
    /**
     * Run the flow for response processing and validate the result.
     * 
     * @param status expected status value
     * @return {@link DDF} output
     */
    @Nonnull private DDF validateLogoutResponseResult(final int status) {
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());

        final DDF output = assertOutputMessageSuccess(result);
        assert output != null;
        System.out.println("testSuccess output: " + output.toString());
        Assert.assertTrue(output.isstruct());

        // Compares the output status with the value from the statuses data provider.
        Assert.assertEquals(output.getmember("status").integer(), status);

        // Check HTTP return.

        final DDF http = output.getmember("http");
        Assert.assertTrue(http.isstruct());
        // The redirect target must equal the raw resource stored by buildStateData, which shows
        // the flow returned to the location recovered from state.
        Assert.assertEquals(http.getmember("redirect").unsafe_string(), RESOURCE_URL);
        
        return output;
    }
    
    /**
     * Run the flow, expect an error event, and validate that result.
     * 
     * @param event expected event
     */
    private void validateError(@Nonnull final String event) {
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        // Error cases are reported as an event on the output message rather than as a failed flow
        // execution.
        assertOutputMessageEvent(result, event);
    }

    /**
     * Build an incoming IdP logout request.
     * 
     * @param issuer request issuer
     * 
     * @return the message
     */
    @Nonnull private LogoutRequest buildLogoutRequest(@Nonnull final String issuer) {
        // The NameID always has EMAIL format, which the session NameID must repeat for a logout
        // match.
        final NameID nameID = SAML2ActionTestingSupport.buildNameID("jdoe@example.org");
        assert nameID != null;
        nameID.setFormat(NameID.EMAIL);
        
        final LogoutRequest request = SAML2ActionTestingSupport.buildLogoutRequest(nameID);
        // A fresh ID on each call keeps requests distinct; the destination is the SP's POST
        // endpoint, the same path placed in the DDF "uri".
        request.setID(idGenerator.generateIdentifier()); 
        request.setIssueInstant(Instant.now());
        request.setDestination(RESPONSE_URL);
        final Issuer iss = SAML2ActionTestingSupport.buildIssuer(issuer);
        request.setIssuer(iss);
        
        return request;
    }

    /**
     * Build an incoming IdP logout response.
     * 
     * @param issuer response issuer
     * @param code status code
     * @param subcode status subcode
     * 
     * @return the response
     */
    @Nonnull private LogoutResponse buildLogoutResponse(@Nonnull final String issuer, @Nonnull final String code,
            @Nullable final String subcode) {
        final NameID nameID = SAML2ActionTestingSupport.buildNameID("jdoe@example.org");
        assert nameID != null;
        nameID.setFormat(NameID.EMAIL);
        
        final LogoutResponse response = SAML2ActionTestingSupport.buildLogoutResponse();
        response.setID(idGenerator.generateIdentifier());
        // The InResponseTo is fixed at "12345" so that it pairs with the request ID that
        // buildStateData stores.
        response.setInResponseTo("12345");
        response.setIssueInstant(Instant.now());
        response.setDestination(RESPONSE_URL);
        final Issuer iss = SAML2ActionTestingSupport.buildIssuer(issuer);
        response.setIssuer(iss);
        
        // The casts narrow the builders that ensureBuilder returns to SAML builders so
        // buildObject() produces typed Status and StatusCode objects.
        final SAMLObjectBuilder<Status> statusBuilder =
                (SAMLObjectBuilder<Status>) XMLObjectProviderRegistrySupport.getBuilderFactory()
                .<Status>ensureBuilder(Status.DEFAULT_ELEMENT_NAME);
        final SAMLObjectBuilder<StatusCode> codeBuilder =
                (SAMLObjectBuilder<StatusCode>) XMLObjectProviderRegistrySupport.getBuilderFactory()
                .<StatusCode>ensureBuilder(StatusCode.DEFAULT_ELEMENT_NAME);
        
        final Status status = statusBuilder.buildObject();
        response.setStatus(status);
        
        final StatusCode sc = codeBuilder.buildObject();
        sc.setValue(code);
        status.setStatusCode(sc);
        // A subcode is nested inside the top-level StatusCode; for example, SUCCESS with
        // PARTIAL_LOGOUT gives a two-level status that the flow reports as 0.
        if (subcode != null) {
            final StatusCode sc2 = codeBuilder.buildObject();
            sc2.setValue(subcode);
            sc.setStatusCode(sc2);
        }
        
        return response;
    }
    
    /**
     * Build a remoted DDF message.
     * 
     * @param message SAML message to encode
     * @param relayState RelayState data
     * @param stateCookie message cookie
     *        
     * @return the message
     * @throws IOException ...
     */
    @Nonnull private DDF buildRemotedPOSTMessage(
            @Nonnull final SAMLObject message,
            @Nullable final String relayState,
            @Nullable Cookie stateCookie)
            throws IOException {
        
        // The message is marshalled to XML and then Base64-encoded, which is the form the POST
        // binding carries in its form field.
        try (final ByteArrayOutputStream sink = new ByteArrayOutputStream()) {
            XMLObjectSupport.marshallToOutputStream(message, sink);
            final String base64 = Base64Support.encode(sink.toByteArray(), true);

            final DDF obj = new DDF(null).structure();
            final DDF http = obj.addmember("http").structure();
            http.addmember("scheme").string("https");
            http.addmember("port").integer(443);
            // Hostname and URI are set as raw UTF-8 bytes, and together with scheme "https" and
            // port 443 they describe the endpoint the message was sent to.
            http.addmember("hostname").unsafe_string("sp.example.org".getBytes(StandardCharsets.UTF_8));
            http.addmember("method").string("POST");
            http.addmember("remote_addr").string("192.168.1.1");
            http.addmember("content_type").string("application/x-www-form-urlencoded");
            http.addmember("uri").unsafe_string("/Shibboleth.sso/SAML2/SLO/POST".getBytes(StandardCharsets.UTF_8));
            // The cookie is rendered as a single "name=value" Cookie header, which is enough for
            // the state manager to find it.
            if (stateCookie!=null) {
                http.addmember("headers").structure()
                    .addmember("Cookie").unsafe_string(new String(stateCookie.getName() + "=" + stateCookie.getValue()).getBytes(StandardCharsets.UTF_8));
            }
            
            // The form field name follows the message type: SAMLRequest for a LogoutRequest and
            // SAMLResponse for anything else.
            final String paramName = message instanceof LogoutRequest ? "SAMLRequest" : "SAMLResponse";
            final List<Pair<String,String>> params;
            // When RelayState is present it follows the message parameter; without it only the
            // message parameter is sent.
            if (relayState!=null) {
                params = CollectionSupport.listOf(new Pair(paramName, base64), new Pair("RelayState", relayState));
            } else {
                params = CollectionSupport.singletonList(new Pair(paramName, base64));
            }
            // The body is the URL-encoded query string, which matches the form content type
            // declared above.
            http.addmember("body").unsafe_string(
                    Constraint.isNotNull(URISupport.buildQuery(params), "Query string is null").getBytes(StandardCharsets.UTF_8));
            
            return obj;
        } catch (final MarshallingException | EncodingException e) {
            throw new IOException(e);
        }
    }

    /**
     * Sign a SAML message.
     * 
     * @param signable object to sign
     * 
     * @throws IOException if errors occur
     */
    public void sign(@Nonnull final SignableXMLObject signable) throws IOException {
        // Signs with the IdP's credential using RSA-SHA256 and exclusive canonicalization; the
        // signed and unsigned cases in the tests depend on this.
        final SignatureSigningParameters signingParameters = new SignatureSigningParameters();
        signingParameters.setSigningCredential(idpCredential);
        signingParameters.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        signingParameters.setSignatureCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
        
        try {
            SignatureSupport.signObject(signable, signingParameters);
        } catch (final org.opensaml.security.SecurityException | MarshallingException | SignatureException e) {
            throw new IOException(e);
        }
    }
    
    /**
     * Build state data for the logout operation.
     * 
     * @param requestID message ID to record in state
     * 
     * @return state data
     */
    @Nonnull private SAMLStateData buildStateData(@Nonnull final String requestID) {
        final SAMLStateData data = new SAMLStateData();
        data.setRequestID(requestID);
        data.setAuthenticationAuthority(ISSUER);
        
        // The resource is stored as raw bytes so that validateLogoutResponseResult can compare the
        // redirect with RESOURCE_URL directly.
        data.setRawResource(RESOURCE_URL);
        return data;
    }
    
    /**
     * Preserve state data for inbound request context.
     * 
     * @param data state to preserve
     * 
     * @return state token
     * 
     * @throws ResolverException ...
     * @throws IOException ...
     */
    @Nonnull private String getStateToken(@Nonnull final StateData data) throws ResolverException, IOException {        
        // The agent is resolved by credential name "testsp.example.org" and its "default"
        // application is used, the same pair the flow is run against.
        try (final ServiceableComponent<AgentResolver> resolver = agentResolver.getServiceableComponent()) {
            final Agent agent =
                    resolver.getComponent().resolveSingle(new CriteriaSet(new AgentCredentialCriterion("testsp.example.org")));
            assert agent != null;
            final Application app = agent.getApplication("default");
            assert app != null;
            // New mocks are created before preserving state so that the state cookie is written
            // into a clean response2, from which testResponseSuccess takes it by index 0.
            request2 = new MockHttpServletRequest();
            response2 = new MockHttpServletResponse();
            return stateManager.preserveToStateToken(agent, app, data);
        }
    }
    
}
