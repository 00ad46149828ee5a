/*
 * Drives the sp/logout-initiator web flow against a mocked OpenID provider and checks the logout
 * redirect it produces. Before each test, the Spring-supplied mock HTTP client is stubbed to
 * return provider metadata read from the classpath, and a fresh RS256 ID token signed with the OP
 * test key is sealed with the data sealer. Each test puts a logout-initiator request DDF for a
 * named application into the external context, launches the flow, and checks the
 * AgentRequestContext output. The redirect check looks for parameter names as substrings of the
 * redirect URL.
 */
package net.shibboleth.sp.oidc.flows;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.Set;

import javax.annotation.Nonnull;

import net.shibboleth.idp.spring.IdPPropertiesApplicationContextInitializer;
import net.shibboleth.idp.test.PreferFileSystemApplicationContextInitializer;
import net.shibboleth.oidc.security.credential.JWKCredential;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.security.DataSealer;
import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.flows.AbstractSPFlowTest;
import net.shibboleth.sp.oidc.testing.TestHelper;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.mockito.Mockito;
import org.opensaml.profile.context.ProfileRequestContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** Tests for the OIDC logout initiator flow. */
@ContextConfiguration(
        locations = {
                // Shibboleth and flow specific
                "classpath:/net/shibboleth/sp/oidc-test-beans.xml",
        },
        initializers = {
                TestSPOIDCEnvironmentApplicationContextInitializer.class,
                PreferFileSystemApplicationContextInitializer.class,
                IdPPropertiesApplicationContextInitializer.class,
        },
        inheritInitializers = false
)
@WebAppConfiguration
public class OIDCLogoutInitiatorFlowTest extends AbstractSPFlowTest {
    // Flow id handed to the base class and used again for every launch and result check.
    @Nonnull public static final String FLOW_ID = "sp/logout-initiator";

    /** OP Signing Key */
    @Autowired
    @Qualifier("dummy.op.signing.Credential")
    private JWKCredential opSigningCredential;

    // Seals the serialized ID token so the tests pass the sealed string, not the raw JWT, into the
    // request input.
    @Autowired
    @Qualifier("shibboleth.DataSealer")
    private DataSealer sealer;

    /** Mock HTTP Client to fetch OIDC Metadata */
    private HttpClient httpClient;

    /** OP metadata returned by the mocked configuration endpoint */
    private OIDCProviderMetadata metadata;

    /** Prebuilt ID token as a signed JWT for the test cases. */
    private JWT signedIdToken;

    /** Prebuilt ID token as a sealed JWT for the test cases. */
    private String sealedIdToken;

    /** Constructor. */
    protected OIDCLogoutInitiatorFlowTest() {
        // The base class takes the flow id that these tests run.
        super(FLOW_ID);
    }

    // Runs before each test, so every test gets fresh stubs and a token whose lifetime starts at
    // that moment.
    @BeforeMethod
    public void beforeMethod() throws Exception {
        setDefaultAuth();
        final ApplicationContext context = applicationContext;
        // Assert.fail throws, so with no application context the method stops here and no stubbing
        // happens.
        if (context != null) {
            httpClient = context.getBean("Mock.HttpClient", HttpClient.class);
        } else {
            Assert.fail("Mocked Http Client could not be found");
        }
        if (httpClient == null) {
            Assert.fail("Mocked Http Client could not be found");
        }

        // Load OP metadata from the classpath and serve it from the mocked http client.
        final ClassPathResource metadataFromFile = new ClassPathResource("metadata/openid-configuration.json");
        // The metadata must be parsed before it is stubbed, since the same parsed object is what
        // the mocked client returns.
        final String json = metadataFromFile.getContentAsString(StandardCharsets.UTF_8);
        metadata = OIDCProviderMetadata.parse(JSONObjectUtils.parse(json));
        mockProviderMetadataEndpoint(metadata);
        
        // Expiry is 60 seconds after now, so the token stays valid only if the test runs within
        // that window.
        final JWTClaimsSet.Builder claimsSetBuilder = new JWTClaimsSet.Builder()
                .subject("jdoe")
                .issuer("https://op.example.org")
                .audience("testspclientid")
                .expirationTime(Date.from(Instant.now().plusSeconds(60L)))
                .issueTime(Date.from(Instant.now()));
        // Passing null for the JWE algorithm, encryption method and encryption credential yields a
        // token that is signed but not encrypted.
        signedIdToken = TestHelper.createJWT(claimsSetBuilder.build(),
                JWSAlgorithm.RS256,
                null,
                null,
                opSigningCredential,
                null);
        // The seal covers the compact serialization of the signed JWT.
        sealedIdToken = sealer.wrap(signedIdToken.serialize());
    }

    @Test
    public void testRPInitiated() throws Exception {
        setDefaultAuth();

        // Without a target, the redirect is expected to omit post_logout_redirect_uri.
        final DDF input = TestHelper.buildLogoutInitiatorDDFInput(sealedIdToken, "id_token");
        setApplicationRequest("test-oidc-application-with-default-profile", input);
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        final DDF output = assertOutputMessageSuccess(result);
        assert output != null;

        // Expects id_token_hint and client_id in the redirect and no post_logout_redirect_uri, for
        // the application with the default profile.
        validateLogoutRedirect(result, 
                CollectionSupport.setOf("id_token_hint", "client_id"),
                CollectionSupport.setOf("post_logout_redirect_uri"));
        System.out.println("test output: " + output.toString());
    }

    @Test
    public void testRPInitiated_WithTarget() throws Exception {
        setDefaultAuth();

        final DDF input = TestHelper.buildLogoutInitiatorDDFInput(sealedIdToken, "id_token");
        // The target, together with the application configured for a post-logout redirect, is what
        // makes post_logout_redirect_uri appear in the checked redirect.
        input.addmember("target").unsafe_string("https://sp.example.org/logout-end".getBytes(StandardCharsets.UTF_8));
        setApplicationRequest("test-oidc-application-logout-with-postlogoutredirect", input);
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        final DDF output = assertOutputMessageSuccess(result);
        assert output != null;

        validateLogoutRedirect(result, 
                CollectionSupport.setOf("id_token_hint", "post_logout_redirect_uri", "client_id"),
                CollectionSupport.setOf());
        System.out.println("test output: " + output.toString());
    }

    @Test
    public void testRPInitiated_Failure_NoIDToken() throws Exception {
        setDefaultAuth();

        // A null token leaves the request with no ID token, so the flow is expected to end with
        // the NoPotentialFlow event rather than a redirect.
        final DDF input = TestHelper.buildLogoutInitiatorDDFInput(null, "id_token");
        input.addmember("target").unsafe_string("https://sp.example.org/logout-end".getBytes(StandardCharsets.UTF_8));
        setApplicationRequest("test-oidc-application-logout-with-postlogoutredirect", input);
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertFlowExecutionResult(result, FLOW_ID);
        assertFlowExecutionOutcome(result.getOutcome());
        assertOutputMessageEvent(result, "NoPotentialFlow");
    }
    
    /**
     * Sets up the mocked HTTP client to return the given metadata when the OP openid-configuration
     * endpoint is called.
     * 
     * @param metadata Value to return from the openid-configuration endpoint
     * @throws IOException if mocking the client fails
     */
    private void mockProviderMetadataEndpoint(final OIDCProviderMetadata metadata) throws IOException {
        // Stubbing with thenReturn makes execute return the metadata object directly, so the
        // supplied response handler is never invoked.
        Mockito.when(httpClient.execute(
                Mockito.argThat((ClassicHttpRequest request) -> {
                    // Any request whose URI contains the well-known configuration path matches; a
                    // null request never does.
                    return request != null && request.getRequestUri().toString().contains(".well-known/openid-configuration");
                }),
                Mockito.any(HttpContext.class),
                Mockito.any(HttpClientResponseHandler.class)))
        .thenReturn(metadata);
    }

    /**
     * Checks the logout redirect URL for the expected query parameter names.
     * 
     * @param result Result of flow execution
     * @param containedParams Expected query parameters to be within redirect URL
     * @param doesNotContainParams Expected query parameters not to be within redirect URL
     */
    protected void validateLogoutRedirect(@Nonnull final FlowExecutionResult result, 
            @Nonnull final Set<String> containedParams,
            @Nonnull final Set<String> doesNotContainParams) {
        // Reads the output from the AgentRequestContext that hangs off the flow's profile request
        // context.
        final ProfileRequestContext prc = retrieveProfileRequestContext(result);
        assert prc != null;
        final AgentRequestContext arc = prc.ensureSubcontext(AgentRequestContext.class);
        
        // External Context output validation
        final DDF output = arc.getOutput();
        assert output != null;
        Assert.assertTrue(output.isstruct());
        final DDF http = output.getmember("http");
        Assert.assertTrue(http.isstruct());
        
        // Validate query string elements within the redirect URL
        final byte[] redirect = http.getmember("redirect").unsafe_string();
        // The redirect is stored as raw bytes and decoded as UTF-8 before the substring checks.
        final String redirectString = new String(redirect, StandardCharsets.UTF_8);
        
        // Each name counts as present if it appears anywhere in the URL, so a name inside another
        // parameter's value also passes; an empty set passes both checks.
        assertTrue(containedParams.stream().allMatch(redirectString::contains));
        assertTrue(doesNotContainParams.stream().noneMatch(redirectString::contains));
    }

}
