/*
 * Exercises the SAML 2 session-initiator web flow end to end. Each test builds a DDF agent request
 * with http, target and optional response_url or feature members, binds it to a named application
 * through setApplicationRequest, and launches the flow with flowExecutor. Some cases then expect
 * only a NoPotentialFlow event. The others pass the result to validateOutputMessage, which
 * recovers the AuthnRequest either by decoding the redirect URL through decodeRedirect or from the
 * outbound message context, and checks the ID, issue instant, issuer, correlation cookie and
 * NameIDPolicy. Each test then asserts its own fields, such as ACS URL, protocol binding,
 * ForceAuthn, IsPassive and RequestedAuthnContext.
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

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.decoder.MessageDecodingException;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.binding.SAMLBindingSupport;
import org.opensaml.saml.saml2.binding.decoding.impl.HTTPRedirectDeflateDecoder;
import org.opensaml.saml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.RequestedAuthnContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Loads the SAML test bean file with exactly these three initializers; inheritInitializers = false
 * keeps any initializers declared on the superclass from running as well.
 */
@ContextConfiguration(locations = { "classpath:/net/shibboleth/sp/saml-test-beans.xml" },
        initializers = {TestSPSAMLEnvironmentApplicationContextInitializer.class,
                        PreferFileSystemApplicationContextInitializer.class,
                        IdPPropertiesApplicationContextInitializer.class },
        inheritInitializers = false)
@WebAppConfiguration
public class SAML2SessionInitiatorFlowTest extends AbstractSPFlowTest {

    // Flow id passed both to the base-class constructor and to every launchExecution call, so the
    // two must stay the same value.
    @Nonnull public static final String FLOW_ID = "sp/session-initiator";

    // Expected Issuer value of every AuthnRequest checked in validateOutputMessage.
    @Nonnull public static final String ISSUER = "https://testsp.example.org";
    
    // Held as UTF-8 bytes because the target member is filled through unsafe_string, which takes a
    // byte array.
    @Nonnull public static final byte[] RESOURCE_URL = "https://sp.example.org/secure".getBytes(StandardCharsets.UTF_8);

    // Used when response_url is a single string rather than a list; tests then expect it as the
    // AssertionConsumerServiceURL.
    @Nonnull public static final String RESPONSE_URL = "https://sp.example.org/Shibboleth.sso/ACS";
    
    // Entry named "POST" in list-form response_url; testFirstResponseURL expects it chosen with
    // the HTTP-POST binding.
    @Nonnull public static final String POST_RESPONSE_URL = "https://sp.example.org/Shibboleth.sso/SAML2/POST";

    // Entry named "Artifact" in list-form response_url; testArtifactResponseURL expects it chosen
    // with the HTTP-Artifact binding.
    @Nonnull public static final String ARTIFACT_RESPONSE_URL = "https://sp.example.org/Shibboleth.sso/SAML2/Artifact";

    // Hands FLOW_ID to AbstractSPFlowTest, which uses it for its own flow setup.
    protected SAML2SessionInitiatorFlowTest() {
        super(FLOW_ID);
    }

    // Under the "no-metadata" application the flow produces no request and ends with the
    // NoPotentialFlow event.
    @Test public void testUnverified() throws IOException {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        setApplicationRequest("no-metadata", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "NoPotentialFlow");
    }

    // Same input as testUnverified, but under the "no-profile" application; the expected outcome
    // is again NoPotentialFlow.
    @Test public void testProfileDisabled() throws IOException {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        setApplicationRequest("no-profile", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "NoPotentialFlow");
    }

    // Same input again under the "no-endpoint" application, also expected to end with
    // NoPotentialFlow.
    @Test public void testNoEndpoint() throws IOException {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        setApplicationRequest("no-endpoint", input);
        
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "NoPotentialFlow");
    }
    
    // Omits response_url entirely; the request is still built and signed, with HTTP-POST as
    // ProtocolBinding but with no AssertionConsumerServiceURL at all.
    @Test public void testNoResponseURL() throws IOException, MessageDecodingException {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("target").unsafe_string(RESOURCE_URL);
        setApplicationRequest("default", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);

        // A null format argument means the NameIDPolicy must carry no Format.
        final AuthnRequest req = validateOutputMessage(result, null);
        Assert.assertEquals(req.getProtocolBinding(), "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        Assert.assertNull(req.getAssertionConsumerServiceURL());
        Assert.assertNull(req.getSubject());
        Assert.assertNull(req.getRequestedAuthnContext());
        Assert.assertNull(req.getScoping());
        assertFalse(req.isForceAuthn());
        assertFalse(req.isPassive());
    }
    
    // response_url is a list of binding-named entries; under "default" the POST entry, listed
    // first, becomes the ACS URL with the HTTP-POST binding.
    @Test public void testFirstResponseURL() throws IOException, MessageDecodingException {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("target").unsafe_string(RESOURCE_URL);
        final DDF endpoints = input.addmember("response_url").list();
        endpoints.add(new DDF("POST").string(POST_RESPONSE_URL));
        endpoints.add(new DDF("Artifact").string(ARTIFACT_RESPONSE_URL));
        setApplicationRequest("default", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);

        final AuthnRequest req = validateOutputMessage(result, null);
        Assert.assertNull(req.getSubject());
        Assert.assertNull(req.getRequestedAuthnContext());
        Assert.assertNull(req.getScoping());
        Assert.assertEquals(req.getAssertionConsumerServiceURL(), POST_RESPONSE_URL);
        Assert.assertEquals(req.getProtocolBinding(), "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        assertFalse(req.isForceAuthn());
        assertFalse(req.isPassive());
    }

    // Under "response-binding" the Artifact entry is chosen although POST comes first, and the
    // unnamed "bogus" entry between them does not stop the flow from succeeding.
    @Test public void testArtifactResponseURL() throws IOException, MessageDecodingException {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("target").unsafe_string(RESOURCE_URL);
        final DDF endpoints = input.addmember("response_url").list();
        endpoints.add(new DDF("POST").string(POST_RESPONSE_URL));
        endpoints.add(new DDF(null).string("bogus"));
        endpoints.add(new DDF("Artifact").string(ARTIFACT_RESPONSE_URL));
        setApplicationRequest("response-binding", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);

        final AuthnRequest req = validateOutputMessage(result, null);
        Assert.assertNull(req.getSubject());
        Assert.assertNull(req.getRequestedAuthnContext());
        Assert.assertNull(req.getScoping());
        Assert.assertEquals(req.getAssertionConsumerServiceURL(), ARTIFACT_RESPONSE_URL);
        Assert.assertEquals(req.getProtocolBinding(), "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact");
        assertFalse(req.isForceAuthn());
        assertFalse(req.isPassive());
    }

    // Same application as testArtifactResponseURL, but the Artifact-named entry is renamed
    // "NoMatch"; the flow then ends with NoPotentialFlow instead of falling back to the POST
    // entry.
    @Test public void testNoMatchingResponseURL() throws IOException, MessageDecodingException {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("target").unsafe_string(RESOURCE_URL);
        final DDF endpoints = input.addmember("response_url").list();
        endpoints.add(new DDF("POST").string(POST_RESPONSE_URL));
        endpoints.add(new DDF("NoMatch").string(ARTIFACT_RESPONSE_URL));
        setApplicationRequest("response-binding", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "NoPotentialFlow");
    }

    // Target carries a query string with a percent-escaped space and two parameters; the request
    // must still come out with RESPONSE_URL as ACS and the HTTP-POST binding.
    @Test public void testSimpleWithoutState() throws IOException, MessageDecodingException {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(
                "https://sp.example.org/cgi-bin/test.cgi?foo=bar%20baz&frobnitz=zorkmid".getBytes(StandardCharsets.UTF_8));
        setApplicationRequest("default", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);

        final AuthnRequest req = validateOutputMessage(result, null);
        Assert.assertEquals(req.getAssertionConsumerServiceURL(), RESPONSE_URL);
        Assert.assertEquals(req.getProtocolBinding(), "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        Assert.assertNull(req.getSubject());
        Assert.assertNull(req.getRequestedAuthnContext());
        Assert.assertNull(req.getScoping());
        assertFalse(req.isForceAuthn());
        assertFalse(req.isPassive());
    }
    
    // A forceAuthn member of integer 1 must turn into ForceAuthn true on the request, leaving
    // IsPassive false.
    @Test public void testForceAuthnFromAgent() throws IOException, MessageDecodingException {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        input.addmember("forceAuthn").integer(1);
        setApplicationRequest("default", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);

        final AuthnRequest req = validateOutputMessage(result, null);
        Assert.assertNull(req.getSubject());
        Assert.assertNull(req.getRequestedAuthnContext());
        Assert.assertNull(req.getScoping());
        assertTrue(req.isForceAuthn());
        assertFalse(req.isPassive());
    }

    // Identical input to testForceAuthnFromAgent, but the "feature-blocking" application makes the
    // flow still succeed with ForceAuthn left false, so the agent flag is ignored rather than
    // rejected.
    @Test public void testForceAuthnDisallowed() throws IOException, MessageDecodingException {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        input.addmember("forceAuthn").integer(1);
        setApplicationRequest("feature-blocking", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);

        final AuthnRequest req = validateOutputMessage(result, null);
        Assert.assertNull(req.getSubject());
        Assert.assertNull(req.getRequestedAuthnContext());
        Assert.assertNull(req.getScoping());
        assertFalse(req.isForceAuthn());
        assertFalse(req.isPassive());
    }
    
    // An isPassive member of integer 1 must turn into IsPassive true, leaving ForceAuthn false.
    @Test public void testIsPassiveFromAgent() throws IOException, MessageDecodingException {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        input.addmember("isPassive").integer(1);
        setApplicationRequest("default", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);

        final AuthnRequest req = validateOutputMessage(result, null);
        Assert.assertNull(req.getSubject());
        Assert.assertNull(req.getRequestedAuthnContext());
        Assert.assertNull(req.getScoping());
        assertFalse(req.isForceAuthn());
        assertTrue(req.isPassive());
    }

    // A NameIDFormat member is expected to reach the NameIDPolicy Format, so the same URI is
    // passed to validateOutputMessage as the expected format.
    @Test public void testNameIDPolicyFromAgent() throws IOException, MessageDecodingException {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        input.addmember("NameIDFormat").string("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        setApplicationRequest("default", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);

        final AuthnRequest req = validateOutputMessage(result, "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        Assert.assertNull(req.getSubject());
        Assert.assertNull(req.getRequestedAuthnContext());
        Assert.assertNull(req.getScoping());
        assertFalse(req.isForceAuthn());
        assertFalse(req.isPassive());
    }

    // Under "feature-blocking" the requested NameIDFormat is dropped, so the expected format is
    // null while AllowCreate still must be true.
    @Test public void testNameIDPolicyDisallowed() throws IOException, MessageDecodingException {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        input.addmember("NameIDFormat").string("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        setApplicationRequest("feature-blocking", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);

        final AuthnRequest req = validateOutputMessage(result, null);
        Assert.assertNull(req.getSubject());
        Assert.assertNull(req.getRequestedAuthnContext());
        Assert.assertNull(req.getScoping());
        assertFalse(req.isForceAuthn());
        assertFalse(req.isPassive());
    }
    
    // Two class references plus a comparison must yield a RequestedAuthnContext whose class
    // references keep their input order: X509 first, then TimeSyncToken.
    @Test public void testAuthnContextFromAgent() throws IOException, MessageDecodingException {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        final DDF aclist = input.addmember("AuthnContextClassRef").list();
        aclist.add(new DDF(null).string("urn:oasis:names:tc:SAML:2.0:ac:classes:X509"));
        aclist.add(new DDF(null).string("urn:oasis:names:tc:SAML:2.0:ac:classes:TimeSyncToken"));
        // The comparison is sent as the enumeration's string form, and the flow must map it back
        // to MINIMUM.
        input.addmember("authnContextComparison").string(AuthnContextComparisonTypeEnumeration.MINIMUM.toString());
        setApplicationRequest("default", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);

        final AuthnRequest req = validateOutputMessage(result, null);
        Assert.assertNull(req.getSubject());
        Assert.assertNull(req.getScoping());
        assertFalse(req.isForceAuthn());
        assertFalse(req.isPassive());
        final RequestedAuthnContext rac = req.getRequestedAuthnContext();
        // Statements using the assert keyword run only when JVM assertions are enabled, unlike the
        // TestNG Assert calls that always run.
        assert rac != null;
        Assert.assertEquals(rac.getComparison(), AuthnContextComparisonTypeEnumeration.MINIMUM);
        Assert.assertEquals(rac.getAuthnContextClassRefs().size(), 2);
        Assert.assertEquals(rac.getAuthnContextClassRefs().get(0).getURI(),
                "urn:oasis:names:tc:SAML:2.0:ac:classes:X509");
        Assert.assertEquals(rac.getAuthnContextClassRefs().get(1).getURI(),
                "urn:oasis:names:tc:SAML:2.0:ac:classes:TimeSyncToken");
    }

    // Under "feature-blocking" the class-reference list produces no RequestedAuthnContext, and the
    // flow still succeeds.
    @Test public void testAuthnContextDisallowed() throws IOException, MessageDecodingException {
        setDefaultAuth();
        final DDF input = new DDF(null).structure();
        input.addmember("http").structure();
        input.addmember("response_url").string(RESPONSE_URL);
        input.addmember("target").unsafe_string(RESOURCE_URL);
        final DDF aclist = input.addmember("AuthnContextClassRef").list();
        aclist.add(new DDF(null).string("urn:oasis:names:tc:SAML:2.0:ac:classes:X509"));
        aclist.add(new DDF(null).string("urn:oasis:names:tc:SAML:2.0:ac:classes:TimeSyncToken"));
        setApplicationRequest("feature-blocking", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageSuccess(result);

        final AuthnRequest req = validateOutputMessage(result, null);
        Assert.assertNull(req.getSubject());
        Assert.assertNull(req.getRequestedAuthnContext());
        Assert.assertNull(req.getScoping());
        assertFalse(req.isForceAuthn());
        assertFalse(req.isPassive());
    }    
    
    // Checks that hold for every successful case and returns the AuthnRequest for per-test checks.
    // The agent output must be a structure whose http member is a structure. A non-null
    // http.redirect means the request went out by redirect and is decoded from that URL; otherwise
    // a response.data body must exist and the request is read from the outbound message context
    // and must be signed. The format argument is compared with the NameIDPolicy Format.
    @Nonnull private AuthnRequest validateOutputMessage(@Nonnull final FlowExecutionResult result,
            @Nullable final String format) throws MessageDecodingException {
        final ProfileRequestContext prc = retrieveProfileRequestContext(result);
        assert  prc != null;
        // ensureSubcontext returns the existing AgentRequestContext or attaches a new one; input
        // and output are then required to be non-null.
        final AgentRequestContext arc = prc.ensureSubcontext(AgentRequestContext.class);
        final DDF input = arc.getInput();
        final DDF output = arc.getOutput();
        assert input != null;
        assert output != null;

        Assert.assertTrue(output.isstruct());
        final DDF http = output.getmember("http");
        Assert.assertTrue(http.isstruct());
        
        // A null redirect value selects the body branch below, so the binding used is inferred
        // from which member is present.
        final byte[] redirect = http.getmember("redirect").unsafe_string();
        final AuthnRequest authnRequest;
        if (redirect != null) {
            final String redirectURL = new String(redirect, StandardCharsets.UTF_8);
            final SAMLObject saml = decodeRedirect(redirectURL);
            assert saml instanceof AuthnRequest;
            authnRequest = (AuthnRequest) saml;
            // The redirect URL must begin with the request's Destination, meaning the encoded
            // query is appended to that endpoint.
            Assert.assertTrue(redirectURL.startsWith(authnRequest.getDestination()));
        } else {
            // The body bytes are only checked for presence; the request itself comes from the
            // outbound message context rather than being parsed back from the body.
            final byte[] body = http.getmember("response.data").unsafe_string();
            Assert.assertNotNull(body);
            final Object saml = prc.ensureOutboundMessageContext().ensureMessage();
            assert saml instanceof AuthnRequest;
            authnRequest = (AuthnRequest) saml;
            Assert.assertTrue(authnRequest.isSigned());
        }
        assert authnRequest != null;
        Assert.assertNotNull(authnRequest.getID());
        // Issue instant must lie strictly before the moment of checking, so a request stamped in
        // the future fails.
        Assert.assertTrue(Instant.now().isAfter(authnRequest.getIssueInstant()));
        final Issuer issuer = authnRequest.getIssuer();
        assert issuer != null;
        Assert.assertEquals(issuer.getValue(), ISSUER);
        
        // Scans every header named Set-Cookie for the state cookie; at least one match is
        // required.
        boolean foundCorrelationCookie = false;
        for (final DDF header : http.getmember("headers")) {
            if ("Set-Cookie".equals(header.name())) {
                final String cookie = header.string();
                assert cookie != null;
                // Cookies are first selected by the prefix "__Host-shibsp_state_<application>_";
                // any selected cookie must then continue with the outbound relay state and "=",
                // e.g. application a1 and relay state r9 need "__Host-shibsp_state_a1_r9=". A
                // selected cookie with a different relay state fails the test.
                if (cookie.startsWith("__Host-shibsp_state_" + input.getmember("application").string() + "_")) {
                    Assert.assertTrue(cookie.startsWith("__Host-shibsp_state_" + input.getmember("application").string()
                            + "_" + SAMLBindingSupport.getRelayState(prc.ensureOutboundMessageContext()) + "="));
                    foundCorrelationCookie = true;
                }
            }
        }
        Assert.assertTrue(foundCorrelationCookie);
        
        // Every validated request must carry a NameIDPolicy with AllowCreate true, whatever the
        // format.
        final NameIDPolicy pol = authnRequest.getNameIDPolicy();
        assert pol != null;
        assertTrue(pol.getAllowCreate());
        Assert.assertEquals(pol.getFormat(), format);
        
        return authnRequest;
    }

    // Decodes a redirect-binding URL into the SAML message it carries by turning it into a mock
    // GET request and running HTTPRedirectDeflateDecoder over it. A null URL or one without '?'
    // fails with "No query string", and the SAMLRequest and Signature parameters must both be
    // present.
    @Nonnull protected SAMLObject decodeRedirect(@Nullable final String url) throws MessageDecodingException {
        final MockHttpServletRequest mock = new MockHttpServletRequest("GET", url);
        // index stays -1 for a null URL or one without '?', which skips the branch and reaches the
        // final exception.
        final int index = url != null ? url.indexOf('?') : -1;
        if (url != null && index >= 0) {
            // The mock keeps the query string and the parameter map separately, so both are filled
            // from the text after the first '?'.
            mock.setQueryString(url.substring(index + 1));
            final List<Pair<String, String>> params = URISupport.parseQueryString(url.substring(index + 1));
            for (final Pair<String, String> param : params) {
                final String name = param.getFirst();
                // Pairs whose name is null are skipped, since addParameter needs a name.
                if (name != null) {
                    mock.addParameter(name, param.getSecond());
                }
            }
            Assert.assertNotNull(mock.getParameter("SAMLRequest"));
            Assert.assertNotNull(mock.getParameter("Signature"));
            final HTTPRedirectDeflateDecoder decoder = new HTTPRedirectDeflateDecoder();
            // The decoder reads the request through a supplier, so the mock is wrapped once and
            // returned on each call.
            decoder.setHttpServletRequestSupplier(NonnullSupplier.of(mock));
            decoder.setParserPool(parserPool);
            // Initialization must happen before decode; its failure is rethrown as
            // MessageDecodingException so callers handle one exception type.
            try {
                decoder.initialize();
            } catch (final ComponentInitializationException e) {
                throw new MessageDecodingException(e);
            }
            decoder.decode();
            // The message context is taken before destroy, and only this local reference is used
            // afterwards.
            final MessageContext mc = decoder.getMessageContext();
            decoder.destroy();
            // A null context or a message that is not a SAMLObject both end in the exception
            // below.
            if (mc != null && mc.getMessage() instanceof SAMLObject saml) {
                return saml;
            }
            throw new MessageDecodingException("No message, or incorrect type.");
        }
        
        throw new MessageDecodingException("No query string");
    }

}
