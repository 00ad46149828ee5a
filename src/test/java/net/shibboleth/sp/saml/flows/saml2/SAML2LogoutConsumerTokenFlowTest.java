/*
 * Tests a logout-consumer web flow by giving it a DDF request that may carry a state token, then
 * checking the event it ends with or the SAML LogoutResponse it builds. Tokens are sealed by a
 * PassthroughStateManager, built once per class, from SAMLStateData that holds the IdP entityID,
 * request ID and relay state. Each test fills an input structure, binds it to an application ID
 * with setApplicationRequest, launches FLOW_ID and checks the outcome. Success cases also read the
 * AgentRequestContext output, taking the response either from a redirect URL decoded here or from
 * the signed outbound message. The state manager must be initialized in beforeClass before any
 * token is built, and it is destroyed after the last test.
 */
package net.shibboleth.sp.saml.flows.saml2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.spring.IdPPropertiesApplicationContextInitializer;
import net.shibboleth.idp.test.PreferFileSystemApplicationContextInitializer;
import net.shibboleth.shared.collection.Pair;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.net.URISupport;
import net.shibboleth.shared.primitive.NonnullSupplier;
import net.shibboleth.shared.resolver.CriteriaSet;
import net.shibboleth.shared.resolver.ResolverException;
import net.shibboleth.shared.security.DataSealer;
import net.shibboleth.shared.service.ReloadableService;
import net.shibboleth.shared.service.ServiceableComponent;
import net.shibboleth.sp.Agent;
import net.shibboleth.sp.AgentResolver;
import net.shibboleth.sp.Application;
import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.criteria.AgentCredentialCriterion;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.flows.AbstractSPFlowTest;
import net.shibboleth.sp.saml.saml2.SAMLStateData;
import net.shibboleth.sp.state.impl.PassthroughStateManager;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.decoder.MessageDecodingException;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.binding.SAMLBindingSupport;
import org.opensaml.saml.saml2.binding.decoding.impl.HTTPRedirectDeflateDecoder;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

/** Test the logout consumer flow driven by a state token. */
@ContextConfiguration(locations = {"classpath:/net/shibboleth/sp/saml-test-beans.xml"},
    initializers = {TestSPSAMLEnvironmentApplicationContextInitializer.class,
        PreferFileSystemApplicationContextInitializer.class,
        IdPPropertiesApplicationContextInitializer.class},
    inheritInitializers = false)
@WebAppConfiguration
public class SAML2LogoutConsumerTokenFlowTest extends AbstractSPFlowTest {
    
    /** Flow ID. */
    @Nonnull public static final String FLOW_ID = "sp/logout-consumer";
    
    /** SP ID. */
    @Nonnull public static final String SP_ENTITY_ID = "https://testsp.example.org";
    
    /** Logout issuer. */
    @Nonnull public static final String ISSUER = "https://idp.example.org";
    
    /** Logout issuer lacking an endpoint. */
    @Nonnull public static final String NO_ENDPOINT_ISSUER = "https://noendpoint.example.org";
    
    /** Data sealer. */
    @Autowired @Qualifier("shibboleth.DataSealer")
    protected DataSealer dataSealer;
    
    /** Agent resolver. */
    @Autowired @Qualifier("shibboleth.sp.AgentResolverService")
    protected ReloadableService<AgentResolver> agentResolver;
    
    /** Dummy state manager. */
    private PassthroughStateManager dummyStateManager;
    
    /** Constructor. */
    protected SAML2LogoutConsumerTokenFlowTest() {
        // The superclass gets the same FLOW_ID that every test passes to launchExecution.
        super(SAML2LogoutConsumerTokenFlowTest.FLOW_ID);
    }
    
    /**
     * Set up an instance of {@link net.shibboleth.sp.state.impl.PassthroughStateManager}.
     * 
     * @throws ComponentInitializationException on error
     */
    @BeforeClass public void beforeClass() throws ComponentInitializationException {
        // Without JavaTimeModule a plain ObjectMapper cannot serialize java.time values, so the
        // module is registered before the mapper is handed to the state manager.
        final ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        dummyStateManager = new PassthroughStateManager();
        dummyStateManager.setId("test");
        // Tokens must start with this prefix: "foo" in testUnprefixedToken lacks it and ends in
        // NoPotentialFlow, while "SAML:foo" has it but does not unseal and ends in UnableToDecode.
        dummyStateManager.setPrefix("SAML:");
        dummyStateManager.setObjectMapper(mapper);
        // The injected DataSealer seals and unseals tokens, so it has to be present before
        // initialize is called.
        dummyStateManager.setDataSealer(dataSealer);
        // initialize runs after every setter, because buildToken calls preserveToStateToken on
        // this manager and needs it initialized.
        dummyStateManager.initialize();
    }

    /** Tear down. */
    @AfterClass public void tearDown() {
        // Releases the state manager built in beforeClass once all tests in the class have run.
        dummyStateManager.destroy();
    }

    /**
     * Set up default authentication.
     */
    @BeforeMethod public void beforeMethod() {
        // Runs before each test so that every flow launch starts from the same default
        // authentication.
        setDefaultAuth();
    }

    /** Test the lack of a token. */
    @Test public void testNoToken() throws IOException {

        // An empty structure with no token member gives the flow nothing to consume.
        final DDF input = new DDF(null).structure();

        setApplicationRequest("default", input);

        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "NoPotentialFlow");
    }

    /** Test a token lacking the expected prefix. */
    @Test public void testUnprefixedToken() throws IOException {

        final DDF input = new DDF(null).structure();
        input.addmember("token").string("foo");

        setApplicationRequest("default", input);

        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "NoPotentialFlow");
    }
    
    /** Test a bad token. */
    @Test public void testBadToken() throws IOException {

        final DDF input = new DDF(null).structure();
        input.addmember("token").string("SAML:foo");

        setApplicationRequest("default", input);

        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "UnableToDecode");
    }
    
    /** Test an application with the profile disabled. */
    @Test public void testProfileDisabled() throws Exception {

        final DDF input = new DDF(null).structure();
        // The token is valid, but the "no-profile" application is expected to fail with
        // InvalidProfileConfiguration before any response is built.
        input.addmember("token").string(buildToken(ISSUER, "12345", null));

        setApplicationRequest("no-profile", input);

        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "InvalidProfileConfiguration");
    }

    /** Test a lack of a usable endpoint for the IdP. */
    @Test public void testNoEndpoint() throws Exception {

        final DDF input = new DDF(null).structure();
        // The token names NO_ENDPOINT_ISSUER as its authority, so the flow cannot find an endpoint
        // for the response and emits EndpointResolutionFailed.
        input.addmember("token").string(buildToken(NO_ENDPOINT_ISSUER, "12345", null));

        setApplicationRequest("default", input);

        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "EndpointResolutionFailed");
    }

    /** Test standard success cases. */
    @Test(dataProvider="statuses") public void testSuccess(final int success, @Nonnull final String code,
            @Nonnull final String requestID, @Nullable final String relayState) throws Exception {

        final DDF input = new DDF(null).structure();
        input.addmember("token").string(buildToken(ISSUER, requestID, relayState));
        // The success flag comes from the data provider: 1 pairs with StatusCode.SUCCESS and 0
        // with StatusCode.RESPONDER in the expected response.
        input.addmember("success").integer(success);

        setApplicationRequest("default", input);

        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);
        validateOutputMessage(result, code, requestID, relayState);
    }
    
    /**
     * Test status cases.
     * 
     * @return test data
     */
    @DataProvider(name="statuses")
    public Object[][] getStatuses() throws Exception {
        // Three rows: success with no relay state, failure with no relay state, and success with
        // relay state "foo", which buildToken stores as the resource and which must come back as
        // the outbound relay state.
        return new Object[][] {
            {
                1, StatusCode.SUCCESS, "12345", null,
            },
            {
                0, StatusCode.RESPONDER, "12345", null,
            },
            {
                1, StatusCode.SUCCESS, "12345", "foo",
            },
            
        };
    }

    /**
     * Check within the profile context that there is a valid output message.
     *
     * @param result the outcome of the flow
     * @param statusCode the top level status code expected
     * @param requestID the request ID expected in InResponseTo
     * @param relayState the relay state expected
     * 
     * @return the status response
     * @throws MessageDecodingException on errors decoding a response
     */
    @Nonnull private LogoutResponse validateOutputMessage(@Nonnull final FlowExecutionResult result,
            @Nullable final String statusCode, @Nullable final String requestID,
            @Nullable final String relayState) throws MessageDecodingException {

        final ProfileRequestContext prc = retrieveProfileRequestContext(result);
        assert prc!=null;
        // ensureSubcontext returns the AgentRequestContext the flow filled in, or creates an empty
        // one if it is missing, in which case the null assertions below fail.
        final AgentRequestContext arc = prc.ensureSubcontext(AgentRequestContext.class);

        final DDF input = arc.getInput();
        final DDF output = arc.getOutput();

        assert input!=null;
        assert output!=null;
        Assert.assertTrue(output.isstruct());
        
        final DDF http = output.getmember("http");
        Assert.assertTrue(http.isstruct());
        
        LogoutResponse logoutResponse;
        // A response comes in one of two shapes: a "redirect" member holding an HTTP-Redirect URL,
        // or a "response.data" body whose message is read from the outbound message context.
        final byte[] redirect = http.getmember("redirect").unsafe_string();
        if (redirect != null) {
            final String redirectURL = new String(redirect, StandardCharsets.UTF_8);
            final SAMLObject saml = decodeRedirect(redirectURL);
            assert saml instanceof LogoutResponse;

            logoutResponse = (LogoutResponse) saml;
            // The decoded Destination must be a prefix of the redirect URL, because the encoded
            // message is added as a query string after the endpoint.
            Assert.assertTrue(redirectURL.startsWith(logoutResponse.getDestination()));
        } else {
            final byte[] body = http.getmember("response.data").unsafe_string();
            Assert.assertNotNull(body);
            
            final Object saml = prc.ensureOutboundMessageContext().ensureMessage();
            assert saml instanceof LogoutResponse;
            logoutResponse = (LogoutResponse) saml;
            // In the body case the response object itself is checked for a signature, since no
            // redirect was decoded.
            Assert.assertTrue(logoutResponse.isSigned());
        }

        // Check relay state matches what was expected.
        Assert.assertEquals(SAMLBindingSupport.getRelayState(prc.ensureOutboundMessageContext()), relayState);
        assert logoutResponse!=null;
        Assert.assertNotNull(logoutResponse.getID());
        Assert.assertEquals(logoutResponse.getInResponseTo(), requestID);
        // The issue instant must lie strictly before the moment of checking, which rules out a
        // missing or future-dated timestamp.
        Assert.assertTrue(Instant.now().isAfter(logoutResponse.getIssueInstant()));
        final Issuer issuer = logoutResponse.getIssuer();
        assert issuer!=null;
        // The response is issued by the SP, so its Issuer must equal SP_ENTITY_ID, the same value
        // buildToken puts in the state data.
        Assert.assertEquals(issuer.getValue(), SP_ENTITY_ID);
        final Status status = logoutResponse.getStatus();
        assert status!=null;
        final StatusCode code = status.getStatusCode();
        assert code!=null;
        // For the provider's second row the expected value is StatusCode.RESPONDER, showing that
        // success=0 turns into a failure status.
        Assert.assertEquals(code.getValue(), statusCode);
        return logoutResponse;
    }

    /**
     * Decode a single string, representing a URI query string, back into a {@link SAMLObject}.
     * 
     * @param url the URL to decode
     * 
     * @return the {@link SAMLObject} represented by the query string
     * 
     * @throws MessageDecodingException on problems decoding
     */
    @Nonnull protected SAMLObject decodeRedirect(@Nullable final String url) throws MessageDecodingException {

        // A null URL gives index -1, and a URL with no '?' gives a negative index too; both skip
        // decoding and end in the "No query string" exception.
        final MockHttpServletRequest mock = new MockHttpServletRequest("GET", url);
        final int index = url!=null ? url.indexOf('?') : -1;
        if (url != null && index >= 0) {
            // Only the text after the first '?' is parsed, and each pair is added to the mock as a
            // request parameter for the decoder to read; pairs with a null name are dropped.
            final List<Pair<String,String>> params = URISupport.parseQueryString(url.substring(index+1));
            for (final Pair<String,String> param : params) {
                final String name = param.getFirst();
                if (name != null) {
                    mock.addParameter(name, param.getSecond());
                }
            }
            
            final HTTPRedirectDeflateDecoder decoder = new HTTPRedirectDeflateDecoder();
            // The decoder reads the SAMLResponse and RelayState parameters from the supplied mock
            // request, and parses the inflated XML with the shared parserPool.
            decoder.setHttpServletRequestSupplier(NonnullSupplier.of(mock));
            decoder.setParserPool(parserPool);
            try {
                decoder.initialize();
            } catch (final ComponentInitializationException e) {
                // Initialization failure is wrapped, so callers only have to handle
                // MessageDecodingException.
                throw new MessageDecodingException(e);
            }
            decoder.decode();
            
            // The message context is taken before destroy is called, so the decoded message can
            // still be returned afterwards.
            final MessageContext mc = decoder.getMessageContext();
            decoder.destroy();
            
            // Returns the message only if the context holds one and it is a SAMLObject; otherwise
            // the method falls through to the exception.
            if (mc != null && mc.getMessage() instanceof SAMLObject saml) {
                return saml;
            }
            
            throw new MessageDecodingException("No message, or incorrect type.");
        }
        
        throw new MessageDecodingException("No query string");
    }

    /** Return a token for the given entityID and seed data. */
    @Nonnull private String buildToken(@Nullable final String entityID, @Nullable final String requestID,
            @Nullable final String relayState) throws ResolverException, IOException {
        final SAMLStateData data = new SAMLStateData();
        // The entityID becomes the authentication authority, which decides the IdP the response
        // goes to; the relay state is stored as the resource.
        data.setAuthenticationAuthority(entityID);
        data.setIssuer(SP_ENTITY_ID);
        data.setRequestID(requestID);
        data.setResource(relayState);
        
        // try-with-resources releases the serviceable component once the token is built, including
        // when resolution fails.
        try (ServiceableComponent<AgentResolver> resolver = agentResolver.getServiceableComponent()) {
            final Agent agent = resolver.getComponent().resolveSingle(
                    new CriteriaSet(new AgentCredentialCriterion(SP_ENTITY_ID.substring(8))));
            assert agent != null;
            final Application app = agent.getApplication("default");
            assert app != null;
            // The token is sealed for the "default" application of the resolved agent, using the
            // prefix and sealer set in beforeClass.
            return dummyStateManager.preserveToStateToken(agent, app, data);
        }
    }
    
}
