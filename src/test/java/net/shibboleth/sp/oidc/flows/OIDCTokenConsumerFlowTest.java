/*
 * Integration tests that drive the "sp/token-consumer" web flow end to end against mocked OpenID
 * Connect endpoints and check how it handles an authorization callback. Most tests follow the same
 * order. They register canned token and userinfo responses, build an authorization response in
 * query or form-post mode, and wrap it as a remoted DDF request. They then attach a cookie holding
 * the matching state and authentication state, bind that input to a named application, and launch
 * the flow. Each test then asserts either a success message with the expected attributes and
 * target, or a MessageProcessingError event. The flow executor and external context are inherited,
 * and the Spring context is rebuilt after every test.
 */
package net.shibboleth.sp.oidc.flows;

import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import net.shibboleth.idp.spring.IdPPropertiesApplicationContextInitializer;
import net.shibboleth.idp.test.PreferFileSystemApplicationContextInitializer;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.oidc.testing.TestHelper;

import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * With inheritInitializers set to false, only the three listed initializers prepare the context,
 * and any initializers declared on superclasses are ignored. DirtiesContext with
 * AFTER_EACH_TEST_METHOD discards the application context after each test. As a result, state held
 * in beans from one test, such as consumed state values or cached responses, cannot leak into the
 * next test.
 */
@ContextConfiguration(
        locations = { "classpath:/net/shibboleth/sp/oidc-test-beans.xml", },
        initializers = {
                TestSPOIDCEnvironmentApplicationContextInitializer.class,
                PreferFileSystemApplicationContextInitializer.class,
                IdPPropertiesApplicationContextInitializer.class },
        inheritInitializers = false)
@WebAppConfiguration
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
public class OIDCTokenConsumerFlowTest extends AbstractOIDCTokenConsumerFlowTest {

    // Passes the flow id to the base class, which uses it to locate the flow definition. Every
    // launchExecution call below uses the same "sp/token-consumer" id, so the two must stay in
    // step.
    public OIDCTokenConsumerFlowTest() {
        super("sp/token-consumer");
    }
    // Only delegates to the base setup. Redeclaring it with @BeforeMethod makes TestNG run that
    // setup before each test method in this class.
    @BeforeMethod @Override public void beforeMethod() throws Exception {
        super.beforeMethod();
    }
    // Baseline success case: a signed ID token, a plain JSON userinfo document and a query-mode
    // callback. The two instants passed to the token builder are one hour ahead and the current
    // time, and the null nonce and null extra-claims arguments leave out the optional claims.
    @Test public void testSuccess_SignedIDToken_PlainUserInfo() throws Exception {

        //prepare mock token endpoint response
        mockOIDCEndpoints(
                constructSuccessfulTokenResponseSigned(Instant.now().plusSeconds(3600), Instant.now(), null, null), constructJSONUserInfoResponse());

        // The state value given here must equal the one written into the cookie below. The
        // state-mismatch test shows that changing only this value makes the flow fail with
        // MessageProcessingError.
        AuthenticationSuccessResponse response = TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback", ResponseMode.QUERY,
                "1761316967710_1622a5c726da8f7b36e24f19eed82aea");
        
        // Encodes the authorization response as query-string parameters inside a DDF structure,
        // the form in which the flow receives a remoted callback request.
        DDF input = buildRemotedQueryStringResponse(response);

        // The cookie carries the state, the application id and a serialized authentication state.
        // In the authentication state, null, false and null mean no max age and no requested ACR
        // values. The application id here must match the one passed to setApplicationRequest, or
        // the cookie would belong to a different application.
        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro", TestHelper.buildAuthenticationState(null, false, null), true));
        
        // Binds the DDF input to the named application so the flow reads that application's
        // configuration. That configuration covers the response mode, the client authentication
        // method and the expected client id.
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        // A null input map is passed, so everything the flow needs comes from the request bound to
        // externalContext just above.
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        // These two checks confirm that the flow actually ended under the expected id and reached
        // an end outcome, rather than pausing or failing to launch. Only after that is the output
        // message inspected.
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        // Returns the DDF reply from a successful run. The extra null check guards the later
        // toString call, although Java assertions only run when enabled.
        final DDF output = assertOutputMessageSuccess(result);
        assert output != null;
        System.out.println("test output: " + output.toString());

        validateOutputMessage(result, CollectionSupport.setOf("sub", "mail", "displayName", "eduPersonScopedAffiliation"), "https://sp.example.org/secure");
        

    }
    
    // Same as the baseline but with the form-post response mode. The callback is built as a form
    // body, and the application used is configured for post, so a query-mode request and a
    // post-mode application are never mixed.
    @Test public void testSuccess_Post_SignedIDToken_PlainUserInfo() throws Exception {

        //prepare mock token endpoint response
        mockOIDCEndpoints(
                constructSuccessfulTokenResponseSigned(Instant.now().plusSeconds(3600), Instant.now(), null, null), constructJSONUserInfoResponse());

        AuthenticationSuccessResponse response = TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback", ResponseMode.FORM_POST,
                "1761316967710_1622a5c726da8f7b36e24f19eed82aea");
        
        // Encodes the response as form-post parameters instead of a query string. This must agree
        // with the ResponseMode.FORM_POST passed when building the response and with the
        // post-configured application.
        DDF input = buildRemotedFormPostResponse(response);

        // The application id in the cookie switches to the post-mode application so the cookie and
        // the bound request refer to the same configuration.
        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-post-responsemode", TestHelper.buildAuthenticationState(null, false, null), true));
        
        setApplicationRequest("test-oidc-application-with-post-responsemode", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        final DDF output = assertOutputMessageSuccess(result);
        assert output != null;
        System.out.println("test output: " + output.toString());

        validateOutputMessage(result, CollectionSupport.setOf("sub", "mail", "displayName", "eduPersonScopedAffiliation"), "https://sp.example.org/secure");
        

    }
    
    // Repeats the baseline with an application whose client authentication at the token endpoint
    // uses a private key JWT. The mocked token response is unchanged, so the test checks that this
    // authentication path still completes the exchange and yields the same attributes.
    @Test public void testSuccess_SignedIDToken_PlainUserInfo_PrivateKeyJWT() throws Exception {

        //prepare mock token endpoint response
        mockOIDCEndpoints(
                constructSuccessfulTokenResponseSigned(Instant.now().plusSeconds(3600), Instant.now(), null, null), constructJSONUserInfoResponse());

        AuthenticationSuccessResponse response = TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback", ResponseMode.QUERY,
                "1761316967710_1622a5c726da8f7b36e24f19eed82aea");
        
        DDF input = buildRemotedQueryStringResponse(response);

        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro-private-key-jwt", TestHelper.buildAuthenticationState(null, false, null), true));
        
        // Selecting the private-key-JWT application here is what changes how the flow
        // authenticates to the mocked token endpoint. Every other input matches the baseline.
        setApplicationRequest("test-oidc-application-with-ro-private-key-jwt", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        final DDF output = assertOutputMessageSuccess(result);
        assert output != null;
        System.out.println("test output: " + output.toString());

        validateOutputMessage(result, CollectionSupport.setOf("sub", "mail", "displayName", "eduPersonScopedAffiliation"), "https://sp.example.org/secure");
        

    }
    
    // Exercises max-age handling. The authentication state requests a one-minute max age, and the
    // ID token supplies an auth_time claim set to the current instant. Because that time falls
    // within the minute, the flow accepts the token and succeeds.
    @Test public void testSuccess_SignedIDToken_PlainUserInfo_WithMaxAge() throws Exception {

        //prepare mock token endpoint response
        mockOIDCEndpoints(
                constructSuccessfulTokenResponseSigned(Instant.now().plusSeconds(3600), Instant.now(), null, Map.of("auth_time", Date.from(Instant.now()))), constructJSONUserInfoResponse());

        AuthenticationSuccessResponse response = TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback", ResponseMode.QUERY,
                "1761316967710_1622a5c726da8f7b36e24f19eed82aea");
        
        DDF input = buildRemotedQueryStringResponse(response);

        //force maxAge for authState
        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro", TestHelper.buildAuthenticationState(Duration.ofMinutes(1), true, null), true));
        
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        final DDF output = assertOutputMessageSuccess(result);
        assert output != null;
        System.out.println("test output: " + output.toString());

        validateOutputMessage(result, CollectionSupport.setOf("sub", "mail", "displayName", "eduPersonScopedAffiliation"), "https://sp.example.org/secure");
        

    }
    
    // Negative counterpart of the max-age test. The same one-minute max age is requested, but the
    // token builder receives null extra claims, so no auth_time is present and the flow must
    // reject the token.
    @Test public void testFail_SignedIDToken_PlainUserInfo_WithMaxAge_ButNoAuthTime() throws Exception {

        //prepare mock token endpoint response
        mockOIDCEndpoints(
                constructSuccessfulTokenResponseSigned(Instant.now().plusSeconds(3600), Instant.now(), null, null), constructJSONUserInfoResponse());

        AuthenticationSuccessResponse response = TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback", ResponseMode.QUERY,
                "1761316967710_1622a5c726da8f7b36e24f19eed82aea");
        
        DDF input = buildRemotedQueryStringResponse(response);

        //force maxAge for authState
        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro", TestHelper.buildAuthenticationState(Duration.ofMinutes(1), true, null), true));
        
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        // Expects the flow to end on the MessageProcessingError event instead of success. The
        // returned DDF carries the error detail checked below.
        final DDF output = assertOutputMessageEvent(result, "MessageProcessingError");
        assert output != null;
        System.out.println("DDF: " + output.toString());
        
        // The error text must match exactly. Changing the wording of the missing-auth-time error
        // in the flow breaks this assertion.
        TestHelper.validateAssertionError(output, "No authentication time found in token");
        

    }

    // Uses a token response whose ID token is both signed and encrypted. The flow must decrypt the
    // token before validating it, and the resulting attributes must match the signed-only case.
    @Test public void testSuccess_SignedEncryptedIDToken_PlainUserInfo() throws Exception {

        //prepare mock token endpoint response
        mockOIDCEndpoints(
                constructSuccessfulTokenResponseSignedAndEncrypted(Instant.now().plusSeconds(3600), Instant.now(), null, null), constructJSONUserInfoResponse());

        AuthenticationSuccessResponse response = TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback", ResponseMode.QUERY,
                "1761316967710_1622a5c726da8f7b36e24f19eed82aea");
        
        DDF input = buildRemotedQueryStringResponse(response);

        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro", TestHelper.buildAuthenticationState(null, false, null), true));
        
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        final DDF output = assertOutputMessageSuccess(result);
        assert output != null;
        System.out.println("test output: " + output.toString());

        validateOutputMessage(result, CollectionSupport.setOf("sub", "mail", "displayName", "eduPersonScopedAffiliation"), "https://sp.example.org/secure");
        

    }

    // Switches the userinfo response to a signed JWT instead of plain JSON. The same four
    // attributes are expected, so the flow must verify and unpack the JWT before mapping its
    // claims.
    @Test public void testSuccess_SignedIDToken_JWTUserInfo() throws Exception {

        mockOIDCEndpoints(constructSuccessfulTokenResponseSigned(Instant.now().plusSeconds(3600), Instant.now(), null, null),
                constructJWTUserInfoResponseSigned());

        AuthenticationSuccessResponse response = TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback", ResponseMode.QUERY,
                "1761316967710_1622a5c726da8f7b36e24f19eed82aea");
        
        DDF input = buildRemotedQueryStringResponse(response);

        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro", TestHelper.buildAuthenticationState(null, false, null), true));
        
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        final DDF output = assertOutputMessageSuccess(result);
        assert output != null;
        System.out.println("test output: " + output.toString());

        validateOutputMessage(result, CollectionSupport.setOf("sub", "mail", "displayName", "eduPersonScopedAffiliation"), "https://sp.example.org/secure");
        

    }
    
    // The authentication state requests ACR "loa1", but the ID token asserts "loa2". Because the
    // received value is not among the requested ones, the flow returns an error.
    @Test public void testFail_SignedIDTokenWithACR_JWTUserInfo() throws Exception {

        mockOIDCEndpoints(constructSuccessfulTokenResponseSigned(Instant.now().plusSeconds(3600), Instant.now(), null, Map.of("acr", "loa2")),
                constructJWTUserInfoResponseSigned());

        AuthenticationSuccessResponse response = TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback", ResponseMode.QUERY,
                "1761316967710_1622a5c726da8f7b36e24f19eed82aea");
        
        DDF input = buildRemotedQueryStringResponse(response);

        // The last argument to buildAuthenticationState is the list of requested ACR values, here
        // only "loa1". The flow compares the token's acr claim against this list.
        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro", TestHelper.buildAuthenticationState(null, false, CollectionSupport.listOf("loa1")), true));
        
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        final DDF output = assertOutputMessageEvent(result, "MessageProcessingError");
        assert output != null;
        System.out.println("DDF: " + output.toString());
        
        // The message shows both sides of the comparison: the requested list printed as '[loa1]'
        // and the received single value 'loa2'.
        TestHelper.validateAssertionError(output, "Did not receive one of the requested ACR claim values. Requested '[loa1]', received 'loa2'");
        

    }

    // Same request as the failing ACR test, but the token's acr is "loa1", which is in the
    // requested list, so the flow succeeds.
    @Test public void testSuccess_SignedIDTokenWithACR_JWTUserInfo() throws Exception {

        mockOIDCEndpoints(constructSuccessfulTokenResponseSigned(Instant.now().plusSeconds(3600), Instant.now(), null, Map.of("acr", "loa1")),
                constructJWTUserInfoResponseSigned());

        AuthenticationSuccessResponse response = TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback", ResponseMode.QUERY,
                "1761316967710_1622a5c726da8f7b36e24f19eed82aea");
        
        DDF input = buildRemotedQueryStringResponse(response);

        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro", TestHelper.buildAuthenticationState(null, false, CollectionSupport.listOf("loa1")), true));
        
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        final DDF output = assertOutputMessageSuccess(result);
        assert output != null;
        System.out.println("test output: " + output.toString());

        // When an acr claim is present and accepted, "acr" appears in the output attributes
        // alongside the four seen in the other success cases.
        validateOutputMessage(result, CollectionSupport.setOf("sub", "mail", "displayName", "eduPersonScopedAffiliation", "acr"), "https://sp.example.org/secure");
        

    }
    
    // The ID token carries an azp claim equal to "testspclientid". The success shows this is the
    // client id expected for this application, so the authorized-party check passes.
    @Test public void testSuccess_SignedIDTokenWithAZP_JWTUserInfo() throws Exception {

        mockOIDCEndpoints(constructSuccessfulTokenResponseSigned(Instant.now().plusSeconds(3600), Instant.now(), null, Map.of("azp", "testspclientid")),
                constructJWTUserInfoResponseSigned());

        AuthenticationSuccessResponse response = TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback", ResponseMode.QUERY,
                "1761316967710_1622a5c726da8f7b36e24f19eed82aea");
        
        DDF input = buildRemotedQueryStringResponse(response);

        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro", TestHelper.buildAuthenticationState(null, false, null), true));
        
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        final DDF output = assertOutputMessageSuccess(result);
        assert output != null;
        System.out.println("test output: " + output.toString());

        validateOutputMessage(result, CollectionSupport.setOf("sub", "mail", "displayName", "eduPersonScopedAffiliation"), "https://sp.example.org/secure");
        

    }
    
    // The azp claim is "bad-azp", which differs from the expected client id "testspclientid", so
    // validation fails and the error names both values.
    @Test public void testFail_IDToken_AZPMistmatch() throws Exception {

        mockOIDCEndpoints(constructSuccessfulTokenResponseSigned(Instant.now().plusSeconds(3600), Instant.now(), null, Map.of("azp", "bad-azp")),
                constructJWTUserInfoResponseSigned());

        AuthenticationSuccessResponse response = TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback", ResponseMode.QUERY,
                "1761316967710_1622a5c726da8f7b36e24f19eed82aea");
        
        DDF input = buildRemotedQueryStringResponse(response);

        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro", TestHelper.buildAuthenticationState(null, false, null), true));
        
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        final DDF output = assertOutputMessageEvent(result, "MessageProcessingError");
        assert output != null;
        System.out.println("DDF: " + output.toString());
        
        // The message format gives the claim name in quotes, the received value and the expected
        // value. This test depends on that exact text.
        TestHelper.validateAssertionError(output, "JWT \"azp\" claim has value bad-azp but should be testspclientid");
        

    }
    
    // The token builder's third argument sets the ID token nonce, here to a wrong value. The flow
    // compares it with the nonce it expects for this login, and the expected value appears in the
    // error text.
    @Test public void testFail_IDToken_NonceMismatch() throws Exception {

        mockOIDCEndpoints(constructSuccessfulTokenResponseSigned(Instant.now().plusSeconds(3600), Instant.now(), "bad-idtoken-nonce", null),
                constructJWTUserInfoResponseSigned());

        AuthenticationSuccessResponse response = TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback", ResponseMode.QUERY,
                "1761316967710_1622a5c726da8f7b36e24f19eed82aea");
        
        DDF input = buildRemotedQueryStringResponse(response);

        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro", TestHelper.buildAuthenticationState(null, false, null), true));
        
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        final DDF output = assertOutputMessageEvent(result, "MessageProcessingError");
        assert output != null;
        System.out.println("DDF: " + output.toString());
        
        // The expected value "bd1b5f211250c57e" is the same nonce that the success test below
        // places in the token. The two tests must change together.
        TestHelper.validateAssertionError(output, "JWT \"nonce\" claim has value bad-idtoken-nonce but should be bd1b5f211250c57e");
        

    }
    
    // The mocked token endpoint answers with HTTP 400 and an OAuth error body (invalid_request,
    // "invalid client authentication"). The flow must turn the failed exchange into
    // MessageProcessingError. Only the event is asserted, not the message text.
    @Test public void testFail_ErrorFromTokenExchange() throws Exception {

        mockOIDCEndpoints(constructErrorTokenResponseSigned("invalid_request", "invalid client authentication", HTTPResponse.SC_BAD_REQUEST),
                constructJWTUserInfoResponseSigned());

        AuthenticationSuccessResponse response = TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback", ResponseMode.QUERY,
                "1761316967710_1622a5c726da8f7b36e24f19eed82aea");
        
        DDF input = buildRemotedQueryStringResponse(response);

        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro", TestHelper.buildAuthenticationState(null, false, null), true));
        
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        final DDF output = assertOutputMessageEvent(result, "MessageProcessingError");
        assert output != null;
        System.out.println("DDF: " + output.toString());
        
        

    }
    
    // The ID token carries the nonce the flow expects, and the flow accepts it, which makes this
    // the positive counterpart of the nonce-mismatch test.
    @Test public void testSuccess_IDToken_WithNonce() throws Exception {

        mockOIDCEndpoints(constructSuccessfulTokenResponseSigned(Instant.now().plusSeconds(3600), Instant.now(), "bd1b5f211250c57e", null),
                constructJWTUserInfoResponseSigned());

        AuthenticationSuccessResponse response = TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback", ResponseMode.QUERY,
                "1761316967710_1622a5c726da8f7b36e24f19eed82aea");
        
        DDF input = buildRemotedQueryStringResponse(response);

        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro", TestHelper.buildAuthenticationState(null, false, null), true));
        
        setApplicationRequest("test-oidc-application-with-ro", input);
        
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        final DDF output = assertOutputMessageSuccess(result);
        assert output != null;
        System.out.println("test output: " + output.toString());

        validateOutputMessage(result, CollectionSupport.setOf("sub", "mail", "displayName", "eduPersonScopedAffiliation"), "https://sp.example.org/secure");
        

    }
    
    // The callback's state ("different-state") does not match the state stored in the cookie. No
    // endpoint mocks are registered, and the test only asserts that the flow ends on
    // MessageProcessingError.
    @Test public void testFail_StateValueMisMatch() throws Exception {

        // Only this state argument differs from the success cases. The cookie below still holds
        // the original state value.
        AuthenticationSuccessResponse response = TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback", ResponseMode.QUERY,
                "different-state");
        
        DDF input = buildRemotedQueryStringResponse(response);

        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro", TestHelper.buildAuthenticationState(null, false, null), true));
        
        setApplicationRequest("test-oidc-application-with-ro", input);
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        final DDF output = assertOutputMessageEvent(result, "MessageProcessingError");
        assert output != null;
        System.out.println("DDF: " + output.toString());
        
        
        

    }
    
    // The callback is an error response from the provider carrying the original state, not an
    // authorization code. The flow must fail with MessageProcessingError.
    @Test public void testFail_ErrorResponse() throws Exception {

        // buildErrorResponse takes the same state as the cookie, so the failure comes from the
        // error content and not from a state mismatch.
        DDF input = buildRemotedQueryStringResponse(TestHelper.buildErrorResponse("1761316967710_1622a5c726da8f7b36e24f19eed82aea"));

        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro", TestHelper.buildAuthenticationState(null, false, null), true));
       
        setApplicationRequest("test-oidc-application-with-ro", input);
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        final DDF output = assertOutputMessageEvent(result, "MessageProcessingError");
        assert output != null;
        System.out.println("DDF: " + output.toString());
        
        // After the error, the output must instruct the browser to clear the login cookies, so the
        // stored state cannot be reused by a later callback.
        validateCookiesAreUnset(output);
        

    }
    
    // Runs the error-response case and then sends a success callback with the same state and
    // cookie through the same external context. The second run must also fail and clear cookies,
    // which shows a state is not accepted again after an error has consumed it.
    @Test public void testFail_ErrorResponse_FollowedByReplayedSuccess() throws Exception {

        DDF input = buildRemotedQueryStringResponse(TestHelper.buildErrorResponse("1761316967710_1622a5c726da8f7b36e24f19eed82aea"));

        input.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro", TestHelper.buildAuthenticationState(null, false, null), true));
       
        setApplicationRequest("test-oidc-application-with-ro", input);
        FlowExecutionResult result = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(result, "sp/token-consumer");
        assertFlowExecutionOutcome(result.getOutcome());
        
        final DDF output = assertOutputMessageEvent(result, "MessageProcessingError");
        assert output != null;
        System.out.println("DDF: " + output.toString());
        
        // The first run must clear the cookies before the replay is attempted. The replay then
        // reuses a copy of the old cookie header, as a client that ignored the clearing would.
        validateCookiesAreUnset(output);
        
        
        // Builds a valid code response with the state the earlier error already used. No endpoint
        // mocks are registered, so the expected failure cannot come from a successful token
        // exchange.
        AuthenticationSuccessResponse response = TestHelper.buildOIDCAuthorizationCodeResponse("https://sp.example.org/Shibboleth.sso/callback", ResponseMode.QUERY,
                "1761316967710_1622a5c726da8f7b36e24f19eed82aea");
        
        DDF inputSuccessResponse = buildRemotedQueryStringResponse(response);

        // A fresh cookie header with the same state and authentication state is attached, so the
        // only thing that can reject this request is the flow's record of the earlier use.
        inputSuccessResponse.addmember("http.headers.Cookie").unsafe_string(TestHelper.buildCookieHeader("1761316967710_1622a5c726da8f7b36e24f19eed82aea",
                "test-oidc-application-with-ro", TestHelper.buildAuthenticationState(null, false, null), true));
        
        // Rebinds the shared external context to the new input before the second launch, replacing
        // the request from the first run.
        setApplicationRequest("test-oidc-application-with-ro", inputSuccessResponse);
        FlowExecutionResult resultReplayFail = flowExecutor.launchExecution("sp/token-consumer", null, externalContext);
        
        assertFlowExecutionResult(resultReplayFail, "sp/token-consumer");
        assertFlowExecutionOutcome(resultReplayFail.getOutcome());
        
       
        System.out.println("DDF: " + output.toString());
        

         // The replayed success response must end on MessageProcessingError, and its output must
         // again clear the cookies.
         final DDF replayOutput = assertOutputMessageEvent(resultReplayFail, "MessageProcessingError");
        validateCookiesAreUnset(replayOutput);
        
       
        
       
        

    }
}
