/*
 * Drives the SP logout-initiator web flow end to end and checks the LogoutRequest it produces.
 * Each test builds a DDF request holding an optional opaque session (a NameID serialized by
 * SessionDataSupport) and a target URL, binds it to a named application configuration via
 * setApplicationRequest, launches the flow and checks the outcome event. Failure cases expect a
 * "NoPotentialFlow" event. Success cases hand the result to validateOutputMessage, which recovers
 * the LogoutRequest either from a redirect URL (through decodeRedirect) or from the outbound
 * message context, then asserts on its contents and on the correlation cookie.
 */
package net.shibboleth.sp.saml.flows.saml2;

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
import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.flows.AbstractSPFlowTest;
import net.shibboleth.sp.saml.saml2.SessionDataSupport;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.decoder.MessageDecodingException;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.binding.SAMLBindingSupport;
import org.opensaml.saml.ext.saml2aslo.Asynchronous;
import org.opensaml.saml.saml2.binding.decoding.impl.HTTPRedirectDeflateDecoder;
import org.opensaml.saml.saml2.core.Extensions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.testing.SAML2ActionTestingSupport;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Tests for the SAML 2 logout initiator flow.
 */
@ContextConfiguration(locations={"classpath:/net/shibboleth/sp/saml-test-beans.xml"}, initializers={
        TestSPSAMLEnvironmentApplicationContextInitializer.class,
        PreferFileSystemApplicationContextInitializer.class,
        IdPPropertiesApplicationContextInitializer.class,
},
inheritInitializers=false)
@WebAppConfiguration()
@SuppressWarnings("javadoc")
public class SAML2LogoutInitiatorFlowTest extends AbstractSPFlowTest {

    /** The flow to test. */
    @Nonnull public static final String FLOW_ID = "sp/logout-initiator";
    
    /** The SP's entityID. */
    @Nonnull public static final String ISSUER = "https://testsp.example.org";
    
    /** The resource requested. */
    @Nonnull public static final byte[] RESOURCE_URL = "https://sp.example.org/secure".getBytes(StandardCharsets.UTF_8);

    /** Valid session. */
    @Nonnull public static final String SESSION_DATA = "https://idp.example.org!!12345";
    
    /** Session data with no session index. */
    @Nonnull public static final String SESSION_DATA_NO_INDEX = "https://idp.example.org";

    /** IdP with no endpoint. */
    @Nonnull public static final String SESSION_DATA_NO_ENDPOINT = "https://noendpoint.example.org!!12345";

    /** Session data for an IdP with no metadata. */
    @Nonnull public static final String SESSION_DATA_NO_METADATA = "https://unknown.example.org!!12345";

    /** Constructor. */
    protected SAML2LogoutInitiatorFlowTest() {
        // The flow ID given here is the same one every test passes to
        // flowExecutor.launchExecution.
        super(FLOW_ID);
    }
    
    // The SPProvidedID names an IdP host for which the "no-metadata" application is expected to
    // lack metadata, so the flow should find no usable logout path and end with "NoPotentialFlow".
    @Test public void testUnverified() throws Exception {
        setDefaultAuth();

        final NameID nameID = SAML2ActionTestingSupport.buildNameID("foo");
        nameID.setFormat("bar");
        // The session data travels inside the NameID's SPProvidedID, so preserveSessionData must
        // run after it is set for the issuer and session index to be carried along.
        nameID.setSPProvidedID(SESSION_DATA_NO_METADATA);
        
        // The request is a DDF structure: "session.opaque" holds the preserved NameID, "http" is
        // an empty structure, and "target" holds the raw URL bytes.
        DDF input = new DDF(null).structure();
        DDF subject = input.addmember("session.opaque");
        subject.addmember("NameID").string(SessionDataSupport.preserveSessionData(nameID));
        input.addmember("http").structure();
        DDF param = input.addmember("target");
        param.unsafe_string(RESOURCE_URL);
        
        // The application name chosen here is later read back from the input's "application"
        // member to build the expected correlation cookie name.
        setApplicationRequest("no-metadata", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "NoPotentialFlow");
    }
    
    // The session data is the same valid value that testSimple uses, so a "NoPotentialFlow" result
    // here comes from the "no-profile" application configuration, not from the session.
    @Test public void testProfileDisabled() throws Exception {
        setDefaultAuth();

        final NameID nameID = SAML2ActionTestingSupport.buildNameID("foo");
        nameID.setFormat("bar");
        nameID.setSPProvidedID(SESSION_DATA);
        
        DDF input = new DDF(null).structure();
        DDF subject = input.addmember("session.opaque");
        subject.addmember("NameID").string(SessionDataSupport.preserveSessionData(nameID));
        input.addmember("http").structure();
        DDF param = input.addmember("target");
        param.unsafe_string(RESOURCE_URL);
        
        setApplicationRequest("no-profile", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "NoPotentialFlow");
    }
    
    // The session points at an IdP expected to have metadata but no logout endpoint, so no
    // outbound binding can be chosen.
    @Test public void testNoEndpoint() throws Exception {
        setDefaultAuth();

        final NameID nameID = SAML2ActionTestingSupport.buildNameID("foo");
        nameID.setFormat("bar");
        nameID.setSPProvidedID(SESSION_DATA_NO_ENDPOINT);
        
        DDF input = new DDF(null).structure();
        DDF subject = input.addmember("session.opaque");
        subject.addmember("NameID").string(SessionDataSupport.preserveSessionData(nameID));
        input.addmember("http").structure();
        DDF param = input.addmember("target");
        param.unsafe_string(RESOURCE_URL);
        
        setApplicationRequest("no-endpoint", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "NoPotentialFlow");
    }
    
    // The request has no "session.opaque" member at all, so there is nothing to build a
    // LogoutRequest from.
    @Test public void testNoSessionData() throws IOException, MessageDecodingException {
        setDefaultAuth();
        
        DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        DDF param = input.addmember("target");
        param.unsafe_string(RESOURCE_URL);
        
        setApplicationRequest("default", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "NoPotentialFlow");
    }
    
    // "foo" was not produced by preserveSessionData, so the flow cannot recover a NameID or issuer
    // from it and must fail the same way as when no session is present.
    @Test public void testInvalidSessionData() throws IOException, MessageDecodingException {
        setDefaultAuth();
        
        DDF input = new DDF(null).structure();
        DDF subject = input.addmember("session.opaque");
        subject.addmember("NameID").string("foo");
        input.addmember("http").structure();
        DDF param = input.addmember("target");
        param.unsafe_string(RESOURCE_URL);
        
        setApplicationRequest("default", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "NoPotentialFlow");
    }
    
    // Under the "logout-encryption" application the NameID is expected to be replaced by an
    // EncryptedID, while the session index "12345" from SESSION_DATA must still appear.
    @Test public void testSimpleWithEncryption() throws Exception {
        setDefaultAuth();

        final NameID nameID = SAML2ActionTestingSupport.buildNameID("foo");
        nameID.setFormat("bar");
        nameID.setSPProvidedID(SESSION_DATA);
        
        DDF input = new DDF(null).structure();
        DDF subject = input.addmember("session.opaque");
        subject.addmember("NameID").string(SessionDataSupport.preserveSessionData(nameID));
        input.addmember("http").structure();
        DDF param = input.addmember("target");
        param.unsafe_string(RESOURCE_URL);
        
        setApplicationRequest("logout-encryption", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);
        
        validateOutputMessage(result, "12345", true);
    }
    
    @Test public void testSimple() throws Exception {
        setDefaultAuth();

        final NameID nameID = SAML2ActionTestingSupport.buildNameID("foo");
        nameID.setFormat("bar");
        nameID.setSPProvidedID(SESSION_DATA);
        
        DDF input = new DDF(null).structure();
        DDF subject = input.addmember("session.opaque");
        subject.addmember("NameID").string(SessionDataSupport.preserveSessionData(nameID));
        input.addmember("http").structure();
        DDF param = input.addmember("target");
        // The target contains a query string with a percent-encoded space, checking that such a
        // target does not keep the flow from succeeding.
        param.unsafe_string("https://sp.example.org/cgi-bin/test.cgi?foo=bar%20baz&frobnitz=zorkmid"
                .getBytes(StandardCharsets.UTF_8));
        
        setApplicationRequest("default", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);
        
        validateOutputMessage(result, "12345", false);
    }
    
    // Returns the LogoutRequest found in the flow output. A null index means the request must
    // carry no SessionIndex, and encrypted chooses between checking for an EncryptedID and
    // checking the plaintext NameID value "foo" and format "bar".
    @Nonnull private LogoutRequest validateOutputMessage(@Nonnull final FlowExecutionResult result,
            @Nullable final String index, final boolean encrypted) throws MessageDecodingException {
        
        final ProfileRequestContext prc = retrieveProfileRequestContext(result);
        assert prc != null;
        // ensureSubcontext creates the AgentRequestContext if it is absent, so the null check that
        // follows is what proves the flow actually set input and output.
        final AgentRequestContext arc = prc.ensureSubcontext(AgentRequestContext.class);
        DDF output = arc.getOutput();
        DDF input = arc.getInput();
        assert input != null && output != null;
        
        Assert.assertTrue(output.isstruct());
        DDF http = output.getmember("http");
        Assert.assertTrue(http.isstruct());
        
        LogoutRequest logoutRequest;
        // A "redirect" member means the Redirect binding was used; otherwise the message went out
        // in a response body and is read from the outbound message context instead of being
        // decoded.
        byte[] redirect = http.getmember("redirect").unsafe_string();
        if (redirect != null) {
            final String redirectURL = new String(redirect, StandardCharsets.UTF_8);
            final SAMLObject saml = decodeRedirect(redirectURL);
            assert saml instanceof LogoutRequest;
            logoutRequest = (LogoutRequest) saml;
            // The redirect URL must begin with the request's Destination, with the encoded message
            // and signature following in the query string.
            Assert.assertTrue(redirectURL.startsWith(logoutRequest.getDestination()));
        } else {
            final byte[] body = http.getmember("response.data").unsafe_string();
            Assert.assertNotNull(body);
            // With no redirect, the returned body is only checked for presence, and the message is
            // taken from the outbound context; the signature must sit on the XML itself, hence the
            // isSigned check.
            final Object saml = prc.ensureOutboundMessageContext().ensureMessage();
            assert saml instanceof LogoutRequest;
            logoutRequest = (LogoutRequest) saml;
            Assert.assertTrue(logoutRequest.isSigned());
        }
        
        assert logoutRequest != null;
        Assert.assertNotNull(logoutRequest.getID());
        // isAfter is strict, so this passes only if the issue instant is earlier than the moment
        // of the check.
        Assert.assertTrue(Instant.now().isAfter(logoutRequest.getIssueInstant()));

        Issuer issuer = logoutRequest.getIssuer();
        assert issuer != null;
        Assert.assertEquals(issuer.getValue(), ISSUER);
        
        if (encrypted) {
            Assert.assertNotNull(logoutRequest.getEncryptedID());
        } else {
            NameID n = logoutRequest.getNameID();
            assert n != null;
            Assert.assertEquals(n.getValue(), "foo");
            Assert.assertEquals(n.getFormat(), "bar");
        }
        
        // When index is "12345", exactly one SessionIndex with that value is required; a second
        // index would fail the size check.
        List<SessionIndex> indexes = logoutRequest.getSessionIndexes();
        if (index != null) {
            Assert.assertEquals(indexes.size(), 1);
            Assert.assertEquals(indexes.get(0).getValue(), index);
        } else {
            Assert.assertTrue(indexes.isEmpty());
        }
        
        Extensions exts = logoutRequest.getExtensions();
        assert exts != null;
        // Exactly one Asynchronous extension element must be present; none or two both fail.
        Assert.assertEquals(exts.getUnknownXMLObjects(Asynchronous.DEFAULT_ELEMENT_NAME).size(), 1);

        // Look for correlation cookie.
        boolean foundCorrelationCookie = false;
        // Headers are scanned by name, since the output may carry several Set-Cookie headers and
        // only the one with the state prefix matters.
        for (DDF header : http.getmember("headers")) {
            if ("Set-Cookie".equals(header.name())) {
                String cookie = header.string();
                assert cookie != null;
                // The cookie name is "__Host-shibsp_state_", then the application name, "_", and
                // the outbound RelayState, followed by "=". For application "default" and
                // RelayState "abc" the cookie must start with "__Host-shibsp_state_default_abc=".
                if (cookie.startsWith(
                        "__Host-shibsp_state_" + input.getmember("application").string() + "_")) {
                    Assert.assertTrue(cookie.startsWith(
                            "__Host-shibsp_state_" + input.getmember("application").string() + "_" +
                            SAMLBindingSupport.getRelayState(prc.ensureOutboundMessageContext()) + "="));
                    foundCorrelationCookie = true;
                }
            }
        }
        // Failing when no matching cookie was seen ensures the flow set correlation state that
        // ties the later logout response back to this request.
        Assert.assertTrue(foundCorrelationCookie);

        return logoutRequest;
    }

    // Rebuilds a GET request from the URL and runs the SAML Redirect-binding decoder on it. A null
    // URL or one without '?' is rejected with MessageDecodingException before decoding.
    @Nonnull protected SAMLObject decodeRedirect(@Nullable final String url) throws MessageDecodingException {

        MockHttpServletRequest mock = new MockHttpServletRequest("GET", url);
        final int index = url != null ? url.indexOf('?') : -1;
        if (url == null || index < 0) {
            throw new MessageDecodingException("No query string");
        }

        // Both the raw query string and the parsed parameters are set because the mock request
        // does not derive its parameters from the query string.
        mock.setQueryString(url.substring(index + 1));
        List<Pair<String, String>> params = URISupport.parseQueryString(url.substring(index + 1));
        for (Pair<String,String> param : params) {
            final String name = param.getFirst();
            // Parsed pairs with no name are skipped, since they cannot be added as request
            // parameters.
            if (name != null) {
                mock.addParameter(name, param.getSecond());
            }
        }
        
        // A valid Redirect-binding request here must carry both the deflated SAMLRequest and a
        // detached Signature parameter.
        Assert.assertNotNull(mock.getParameter("SAMLRequest"));
        Assert.assertNotNull(mock.getParameter("Signature"));

        final HTTPRedirectDeflateDecoder decoder = new HTTPRedirectDeflateDecoder();
        decoder.setHttpServletRequestSupplier(NonnullSupplier.of(mock));
        decoder.setParserPool(parserPool);
        try {
            // The decoder must be initialized before decode; the initialization failure is
            // rewrapped so callers only handle MessageDecodingException.
            decoder.initialize();
        } catch (ComponentInitializationException e) {
            throw new MessageDecodingException(e);
        }
        decoder.decode();
        final MessageContext mc = decoder.getMessageContext();
        // The message context is captured before destroy, and only the context reference is used
        // afterward.
        decoder.destroy();
        // Anything that decodes to something other than a SAMLObject, or to no message, ends in an
        // exception rather than a null return.
        if (mc != null && mc.getMessage() instanceof SAMLObject saml) {
            return saml;
        }
        throw new MessageDecodingException("No message, or incorrect type.");
    }

}
