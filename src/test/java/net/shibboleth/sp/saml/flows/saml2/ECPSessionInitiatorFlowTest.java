/*
 * Tests the ECP branch of the SP session-initiator web flow by running it on agent-style DDF input
 * and checking the SOAP envelope it writes back. Each test calls setDefaultAuth, builds an input
 * structure with an http member, PAOS headers and a target, then registers it with
 * setApplicationRequest before launchExecution reads it through externalContext. On success,
 * validateOutputMessage checks the serialized envelope, its header blocks and a correlation
 * cookie, then returns the AuthnRequest for per-test checks. On failure, validateSOAPFault expects
 * a SOAP Server fault with a given message string. Both helpers take the profile request context
 * from the flow result and parse the body with the shared parserPool.
 */
package net.shibboleth.sp.saml.flows.saml2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.spring.IdPPropertiesApplicationContextInitializer;
import net.shibboleth.idp.test.PreferFileSystemApplicationContextInitializer;
import net.shibboleth.shared.logic.ConstraintViolationException;
import net.shibboleth.shared.xml.XMLParserException;
import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.flows.AbstractSPFlowTest;
import net.shibboleth.sp.liberty.paos.Request;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.saml.common.binding.SAMLBindingSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.ecp.RelayState;
import org.opensaml.soap.soap11.Body;
import org.opensaml.soap.soap11.Envelope;
import org.opensaml.soap.soap11.Fault;
import org.opensaml.soap.soap11.FaultCode;
import org.opensaml.soap.soap11.FaultString;
import org.opensaml.soap.soap11.Header;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.testng.Assert;
import org.testng.annotations.Test;

import static org.testng.Assert.assertTrue;

/**
 * The listed initializers, including the ECP environment one, are the only ones applied, because
 * inheritInitializers is false and none are taken from the base class.
 */
@ContextConfiguration(locations= {"classpath:/net/shibboleth/sp/saml-test-beans.xml"},
        initializers={TestSPECPEnvironmentApplicationContextInitializer.class, PreferFileSystemApplicationContextInitializer.class,
        IdPPropertiesApplicationContextInitializer.class},
        inheritInitializers=false)
@WebAppConfiguration
public class ECPSessionInitiatorFlowTest extends AbstractSPFlowTest {
    
    /** SessionInitiator flow ID */
    @Nonnull public static final String FLOW_ID = "sp/session-initiator";
    
    /** SP entityID. */
    @Nonnull public static final String ISSUER = "https://testsp.example.org";
    
    /** Target resource URL. */
    @Nonnull public static final byte[] RESOURCE_URL = "https://sp.example.org/secure".getBytes(StandardCharsets.UTF_8);
    
    /** Base URL for assertion consumption. */
    @Nonnull public static final String RESPONSE_URL = "https://sp.example.org/Shibboleth.sso/ACS";

    /** ECP endpoint URL for assertion consumption. */
    @Nonnull public static final String PAOS_RESPONSE_URL = "https://sp.example.org/Shibboleth.sso/SAML2/ECP";

    /**
     * Constructor.
     */
    protected ECPSessionInitiatorFlowTest() {
        // The base class receives the same flow ID that every test later passes to
        // launchExecution.
        super(FLOW_ID);
    }

    // The request uses application "no-profile" and is otherwise well formed, so the flow must end
    // with a SOAP fault whose message string is "relying-party" instead of an AuthnRequest.
    @Test public void testProfileDisabled() throws Exception {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        // addPAOSHeaders looks up the "http" member added on the previous line, so that member
        // must exist before the call.
        addPAOSHeaders(input, false);
        input.addmember("response_url").string(RESPONSE_URL);
        // The target is stored as raw UTF-8 bytes with unsafe_string rather than as a Java string.
        input.addmember("target").unsafe_string(RESOURCE_URL);
        setApplicationRequest("no-profile", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "SOAPFault");
        validateSOAPFault(result, "relying-party");
    }

    // The response_url member is left out entirely, and the flow then yields a SOAP fault with the
    // message "unexpected".
    @Test public void testNoResponseURL() throws Exception {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        addPAOSHeaders(input, false);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        setApplicationRequest("default", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "SOAPFault");
        validateSOAPFault(result, "unexpected");
    }

    // Here response_url is a list of named endpoints instead of a single string, and the
    // AuthnRequest must use the entry named "PAOS" as its AssertionConsumerServiceURL.
    @Test public void testFirstResponseURL() throws Exception {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        addPAOSHeaders(input, false);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        // Each list entry is a DDF whose name labels the binding and whose string value holds the
        // URL.
        final DDF endpoints = input.addmember("response_url").list();
        endpoints.add(new DDF("PAOS").string(PAOS_RESPONSE_URL));
        setApplicationRequest("default", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);
        // A null format makes validateOutputMessage require a NameIDPolicy that has no Format
        // attribute.
        final AuthnRequest req = validateOutputMessage(result, null);
        
        // No subject.
        Assert.assertNull(req.getSubject());
        
        // No requested context.
        Assert.assertNull(req.getRequestedAuthnContext());
        
        // No scoping.
        Assert.assertNull(req.getScoping());
        
        // Endpoint selection.
        Assert.assertEquals(req.getAssertionConsumerServiceURL(), PAOS_RESPONSE_URL);

        // No flags.
        Assert.assertFalse(req.isForceAuthn());
        Assert.assertFalse(req.isPassive());
    }
    
    // The target includes a query string with a percent-encoded space. With a plain string
    // response_url, the ACS URL must equal RESPONSE_URL exactly.
    @Test public void testSimpleWithoutState() throws Exception {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        addPAOSHeaders(input, false);
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target")
                .unsafe_string("https://sp.example.org/cgi-bin/test.cgi?foo=bar%20baz&frobnitz=zorkmid".getBytes(StandardCharsets.UTF_8));
        setApplicationRequest("default", input);

        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);
        final AuthnRequest req = validateOutputMessage(result, null);

        // Endpoint selection.
        Assert.assertEquals(req.getAssertionConsumerServiceURL(), RESPONSE_URL);

        // No subject.
        Assert.assertNull(req.getSubject());

        // No requested context.
        Assert.assertNull(req.getRequestedAuthnContext());

        // No scoping.
        Assert.assertNull(req.getScoping());

        // No flags.
        Assert.assertFalse(req.isForceAuthn());
        Assert.assertFalse(req.isPassive());
    }

    // The agent asks for passive authentication with the integer member isPassive set to 1. The
    // AuthnRequest must then have IsPassive true and ForceAuthn false, and validateSOAPEnvelope
    // also requires the ECP header block to report passive.
    @Test public void testIsPassiveFromAgent() throws Exception {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        addPAOSHeaders(input, false);
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        input.addmember("isPassive").integer(1);
        setApplicationRequest("default", input);

        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);
        final AuthnRequest req = validateOutputMessage(result, null);

        // No subject.
        Assert.assertNull(req.getSubject());

        // No requested context.
        Assert.assertNull(req.getRequestedAuthnContext());

        // No scoping.
        Assert.assertNull(req.getScoping());

        // Only the passive flag.
        Assert.assertFalse(req.isForceAuthn());
        Assert.assertTrue(req.isPassive());
    }

    // Adds a headers structure under input.http. Accept lists application/vnd.paos+xml and PAOS
    // names the PAOS version and the SAML ECP service, which are the two headers a PAOS-capable
    // client sends. With signed true, the WantAuthnRequestsSigned option is added to the PAOS
    // value after a comma.
    private void addPAOSHeaders(@Nonnull final DDF input, final boolean signed) {
        final StringBuilder builder = new StringBuilder("ver=\"urn:liberty:paos:2003-08\"; urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp");
        if (signed) {
            builder.append(", ").append("urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp:2.0:WantAuthnRequestsSigned");
        }
        final DDF headers = input.getmember("http").addmember("headers").structure();
        headers.addmember("Accept").unsafe_string("text/html, application/vnd.paos+xml".getBytes(StandardCharsets.UTF_8));
        headers.addmember("PAOS").unsafe_string(builder.toString().getBytes(StandardCharsets.UTF_8));
    }
    
    // Reads the serialized envelope from output.http.response.data, checks the AuthnRequest and
    // its SOAP headers, and checks the correlation cookie. It also checks general request fields
    // and the NameIDPolicy against the given format, and returns the request for further
    // assertions.
    @Nonnull private AuthnRequest validateOutputMessage(
            @Nonnull final FlowExecutionResult result,
            @Nullable final String format) throws Exception {

        final ProfileRequestContext<?,?> prc = retrieveProfileRequestContext(result);
        // Java assert statements only take effect when assertions are enabled, so the TestNG
        // Assert calls carry the real checks.
        assert prc != null;
        final AgentRequestContext arc = prc.ensureSubcontext(AgentRequestContext.class);
        final DDF input = arc.getInput();
        final DDF output = arc.getOutput();
        assert input != null;
        assert output != null;
        
        Assert.assertTrue(output.isstruct());
        final DDF http = output.getmember("http");
        Assert.assertTrue(http.isstruct());
        final byte[] body = http.getmember("response").getmember("data").unsafe_string();
        assert body != null;
        final Envelope env = decodeSOAPEnvelope(body);
        // The relay state is read from the outbound message context, and the same value must
        // appear both in the RelayState header block and in the cookie name checked below.
        final AuthnRequest authnRequest =
                validateSOAPEnvelope(env, SAMLBindingSupport.getRelayState(prc.ensureOutboundMessageContext()));

        // General request options.
        Assert.assertNotNull(authnRequest.getID());
        Assert.assertEquals(authnRequest.getProtocolBinding(), SAMLConstants.SAML2_PAOS_BINDING_URI);
        // isAfter is strict, so an IssueInstant equal to the current instant would fail this
        // check.
        Assert.assertTrue(Instant.now().isAfter(authnRequest.getIssueInstant()));

        // Issuer.
        final Issuer issuer = authnRequest.getIssuer();
        assert issuer != null;
        Assert.assertEquals(issuer.getValue(), ISSUER);

        // At least one Set-Cookie header must use the state-cookie prefix for this application.
        // Any such cookie must also carry the relay state. For example, application "default" and
        // relay state "abc" require the prefix "__Host-shibsp_state_default_abc=".
        boolean foundCorrelationCookie = false;
        // Headers are iterated as named DDF members, so repeated Set-Cookie entries are each
        // checked by name.
        for (final DDF header : http.getmember("headers")) {
            if ("Set-Cookie".equals(header.name())) {
                final String cookie = header.string();
                assert cookie != null;
                if (cookie.startsWith("__Host-shibsp_state_" + input.getmember("application").string() + '_')) {
                    Assert.assertTrue(
                            cookie.startsWith("__Host-shibsp_state_" + input.getmember("application").string() +
                                    '_' + SAMLBindingSupport.getRelayState(prc.ensureOutboundMessageContext()) + '='));
                    foundCorrelationCookie = true;
                }
            }
        }
        Assert.assertTrue(foundCorrelationCookie);

        // Policy.
        final NameIDPolicy pol = authnRequest.getNameIDPolicy();
        assert pol != null;
        // AllowCreate must be true whatever the format is.
        assertTrue(pol.getAllowCreate());
        Assert.assertEquals(pol.getFormat(), format);

        return authnRequest;
    }

    // Reads the response body the same way as validateOutputMessage, but requires the first body
    // child to be a Fault. Its code must be the SOAP 1.1 Server code and its FaultString must
    // equal message.
    private void validateSOAPFault(@Nonnull final FlowExecutionResult result, @Nullable final String message)
            throws Exception {

        final ProfileRequestContext<?,?> prc = retrieveProfileRequestContext(result);
        assert prc != null;
        final AgentRequestContext arc = prc.ensureSubcontext(AgentRequestContext.class);
        final DDF input = arc.getInput();
        final DDF output = arc.getOutput();
        assert input != null;
        assert output != null;

        Assert.assertTrue(output.isstruct());
        final DDF http = output.getmember("http");
        Assert.assertTrue(http.isstruct());
        final byte[] body = http.getmember("response").getmember("data").unsafe_string();
        assert body != null;
        final Envelope env = decodeSOAPEnvelope(body);
        final Body soapBody = env.getBody();
        assert soapBody != null;
        // Only the first body child is checked, and an empty body list makes get(0) throw
        // IndexOutOfBoundsException instead of reaching Assert.fail.
        if (soapBody.getUnknownXMLObjects().get(0) instanceof Fault fault) {
            final FaultCode code = fault.getCode();
            assert code != null;
            Assert.assertEquals(code.getValue(), FaultCode.SERVER);
            final FaultString msg = fault.getMessage();
            assert msg != null;
            Assert.assertEquals(msg.getValue(), message);
        } else {
            Assert.fail("SOAP fault not found");
        }
    }
    
    // The stream is closed by try-with-resources. The root element is cast to Envelope, so any
    // other root type fails with ClassCastException.
    @Nonnull private Envelope decodeSOAPEnvelope(@Nonnull final byte[] body)
            throws IOException, UnmarshallingException, XMLParserException {
        try (final ByteArrayInputStream in = new ByteArrayInputStream(body)) {
            return (Envelope) XMLObjectSupport.unmarshallFromInputStream(parserPool, in);
        }
    }
    
    // The first body child must be an AuthnRequest, or ConstraintViolationException is thrown. The
    // header blocks are then matched by type against that request and the expected relay state.
    @Nonnull private AuthnRequest validateSOAPEnvelope(@Nonnull final Envelope env, @Nullable final String relayState) {
        final Body body = env.getBody();
        assert body != null;
        if (!(body.getUnknownXMLObjects().get(0) instanceof AuthnRequest request)) {
            throw new ConstraintViolationException("Body did not contain AuthnRequest");
        }
        
        final Header header = env.getHeader();
        assert header != null;
        // Exactly three header blocks are required, which matches one PAOS request, one ECP
        // request and one RelayState block.
        Assert.assertEquals(header.getUnknownXMLObjects().size(), 3);
        for (final XMLObject block : header.getUnknownXMLObjects()) {
            // The PAOS block must repeat the request ID as MessageID and the ACS URL as
            // responseConsumerURL. It also needs mustUnderstand set and the standard SOAP "next"
            // actor.
            if (block instanceof Request paos) {
                Assert.assertEquals(paos.isSOAP11MustUnderstand(), true);
                Assert.assertEquals(paos.getSOAP11Actor(), "http://schemas.xmlsoap.org/soap/actor/next");
                Assert.assertEquals(paos.getMessageID(), request.getID());
                Assert.assertEquals(paos.getResponseConsumerURL(), request.getAssertionConsumerServiceURL());
                Assert.assertEquals(paos.getService(), "urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp");
            } else if (block instanceof org.opensaml.saml.saml2.ecp.Request ecp) {
                final Issuer reqIssuer = request.getIssuer();
                final Issuer ecpIssuer = ecp.getIssuer();
                assert reqIssuer != null && ecpIssuer != null;
                Assert.assertEquals(reqIssuer.getValue(), ecpIssuer.getValue());
                final Boolean reqPassive = request.isPassive();
                final Boolean ecpPassive = ecp.isPassive();
                // A missing IsPassive on the AuthnRequest counts as false. So a null request value
                // with an ECP value of false passes, while a null request value with an ECP value
                // of true fails.
                Assert.assertEquals(ecpPassive, reqPassive != null && reqPassive);
                Assert.assertNull(ecp.getProviderName());
                Assert.assertNull(ecp.getIDPList());
                Assert.assertEquals(ecp.isSOAP11MustUnderstand(), true);
                Assert.assertEquals(ecp.getSOAP11Actor(), "http://schemas.xmlsoap.org/soap/actor/next");
            } else if (block instanceof RelayState state) {
                // The relay state passed in comes from the outbound message context, so this ties
                // the header block to the value used in the cookie name.
                Assert.assertEquals(state.getValue(), relayState);
                Assert.assertEquals(state.isSOAP11MustUnderstand(), true);
                Assert.assertEquals(state.getSOAP11Actor(), "http://schemas.xmlsoap.org/soap/actor/next");
            }
        }
        
        return request;
    }
    
}
