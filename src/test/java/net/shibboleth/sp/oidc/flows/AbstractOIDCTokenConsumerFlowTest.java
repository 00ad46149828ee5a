package net.shibboleth.sp.oidc.flows;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.UserInfoSuccessResponse;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minidev.json.JSONObject;
import net.shibboleth.oidc.security.credential.JWKCredential;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.collection.Pair;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.net.URISupport;
import net.shibboleth.sp.context.AgentRequestContext;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.flows.AbstractSPFlowTest;
import net.shibboleth.sp.oidc.testing.TestHelper;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.mockito.Mockito;
import org.opensaml.profile.context.ProfileRequestContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;

public abstract class AbstractOIDCTokenConsumerFlowTest extends AbstractSPFlowTest {

    /** OP Signing Key */
    @Autowired
    @Qualifier("dummy.op.signing.Credential")
    protected JWKCredential opSigningCredential;

    /** RP encryption key */
    @Autowired
    @Qualifier("dummy.sp.encryption.Credential")
    protected JWKCredential rpEncryptionCredential;

    /** Mock HTTP Client to fetch OIDC Metadata */
    private HttpClient httpClient;

    /** OP metadata returned by the mocked configuration endpoint */
    private OIDCProviderMetadata metadata;
    
    protected AbstractOIDCTokenConsumerFlowTest(@Nonnull final String id) {
        super(id);
    }

    /**
     * Runs before every test, so each test gets a freshly parsed metadata object and re-fetches
     * the mocked client bean from the context.
     */
    @BeforeMethod
    public void beforeMethod() throws Exception {
        setDefaultAuth();
        final ApplicationContext context = applicationContext;
        if (context != null) {
            httpClient = context.getBean("Mock.HttpClient", HttpClient.class);
        } else {
            // Assert.fail throws, so the null check below only matters when the bean lookup itself
            // returned null.
            Assert.fail("Mocked Http Client could not be found");
        }
        if (httpClient == null) {
            Assert.fail("Mocked Http Client could not be found");
        }
        
        // Load OP metadata from the classpath.
        final ClassPathResource metadataFromFile = new ClassPathResource("metadata/openid-configuration.json");
        final String json = metadataFromFile.getContentAsString(StandardCharsets.UTF_8);
        // The parsed metadata is held here and served later by mockOIDCEndpoints. It is not
        // stubbed until that method is called.
        metadata = OIDCProviderMetadata.parse(JSONObjectUtils.parse(json));
    }

    /**
     * Constructs a {@link TokenResponse} containing a signed ID token with default values to be used during a mock
     * token endpoint HTTP request.
     * 
     * @param expiry Expiration time for the ID Token
     * @param issuedAt Time when the ID Token was issued
     * @param nonce Value for nonce within the ID Token
     * @param additionalClaims Additional claims as key-value pairs to insert into the ID Token
     * @return TokenResponse with values formatted as request response as signed.
     * @throws JOSEException if the token cannot be signed
     * @throws ParseException if the token cannot be parsed
     */
    protected OIDCTokenResponse constructSuccessfulTokenResponseSigned(@Nonnull final Instant expiry,
            @Nonnull final Instant issuedAt,
            @Nullable final String nonce,
            @Nullable final Map<String, Object> additionalClaims)
            throws JOSEException, ParseException {

        // Construct the JWT Set to be used within the ID Token
        final JWTClaimsSet.Builder claimsSetBuilder = new JWTClaimsSet.Builder()
                .subject("jdoe")
                .issuer("https://op.example.org")
                .audience("testspclientid")
                .expirationTime(Date.from(expiry))
                .issueTime(Date.from(issuedAt));

        // If nonce is set/needed, append it to JWT set
        if (nonce != null) {
            // The nonce goes in before additionalClaims, so an additional "nonce" entry replaces
            // it.
            claimsSetBuilder.claim("nonce", nonce);
        }

        // If claims are set/needed, append it to JWT set
        if (additionalClaims != null) {
            additionalClaims.entrySet().stream().forEach(entry -> {
                claimsSetBuilder.claim(entry.getKey(), entry.getValue());
            });
        }

        // Build claims set and sign
        final JWTClaimsSet claimsSet = claimsSetBuilder.build();
        // With no JWE algorithm, method or recipient credential, the ID token is only signed with
        // the OP key. It is not encrypted.
        final JWT signedIdToken = TestHelper.createJWT(claimsSet,
                JWSAlgorithm.RS256,
                null,
                null,
                opSigningCredential,
                null);

        // The bearer token lives for 3600 seconds and has no scope. Neither token value carries
        // meaning; only the ID token is built for validation.
        final AccessToken accessToken = new BearerAccessToken("fake-access-token-value", 3600L, null);
        final RefreshToken refreshToken = new RefreshToken("fake-refresh-token-value");
        return new OIDCTokenResponse(new OIDCTokens(signedIdToken, accessToken, refreshToken));
    }

    /**
     * Constructs a {@link TokenErrorResponse} with given values to be used during
     * a mock token endpoint HTTP request/response.
     * 
     * @param code Error Code
     * @param description Error description
     * @param httpCode HTTP code that represents this error
     * @return TokenErrorResponse with the given values.
     * @throws JOSEException declared for symmetry with the other builders
     * @throws ParseException declared for symmetry with the other builders
     */
    protected TokenErrorResponse constructErrorTokenResponseSigned(final String code, final String description, final int httpCode)
            throws JOSEException, ParseException {
        // construct error response
        final ErrorObject error = new ErrorObject(code, description, httpCode);
        // The HTTP status in the ErrorObject is the one the mocked token endpoint reports.
        return new TokenErrorResponse(error);
    }

    /**
     * Constructs a {@link TokenResponse} containing a signed+encrypted ID token with default values to be used 
     * during a mock token endpoint HTTP request.
     * 
     * @param expiry Expiration time for the ID Token
     * @param issuedAt Time when the ID Token was issued
     * @param nonce Value for nonce within the ID Token
     * @param additionalClaims Additional claims as key-value pairs to insert into the ID Token
     * @return TokenResponse with values formatted as request response as signed+encrypted.
     * @throws JOSEException if the token cannot be signed or encrypted
     * @throws ParseException if the token cannot be parsed
     */
    protected OIDCTokenResponse constructSuccessfulTokenResponseSignedAndEncrypted(@Nonnull final Instant expiry,
            @Nonnull final Instant issuedAt,
            @Nullable final String nonce,
            @Nullable final Map<String, Object> additionalClaims)
            throws JOSEException, ParseException {
        
        // Construct the JWT Set to be used within the ID Token
        final JWTClaimsSet.Builder claimsSetBuilder = new JWTClaimsSet.Builder()
                .subject("jdoe")
                .issuer("https://op.example.org")
                .audience("testspclientid")
                .expirationTime(Date.from(expiry))
                .issueTime(Date.from(issuedAt));

        // If nonce is set/needed, append it to JWT set
        if (nonce != null) {
            // As in the signed variant, an additional "nonce" entry overrides this value.
            claimsSetBuilder.claim("nonce", nonce);
        }

        // If claims are set/needed, append it to JWT set
        if (additionalClaims != null) {
            // These are applied after the defaults, so the same names replace the fixed claims.
            additionalClaims.entrySet().stream().forEach(entry -> {
                claimsSetBuilder.claim(entry.getKey(), entry.getValue());
            });
        }

        // Build claims set and sign+encrypt
        final JWTClaimsSet claimsSet = claimsSetBuilder.build();
        // The token is signed with the OP key and then encrypted to the RP encryption key, using
        // RSA-OAEP-256 for the key and A128CBC-HS256 for the content. The consuming side must hold
        // the private half of rpEncryptionCredential to read it.
        final JWT encryptedIdToken = TestHelper.createJWT(claimsSet,
                JWSAlgorithm.RS256,
                JWEAlgorithm.RSA_OAEP_256,
                EncryptionMethod.A128CBC_HS256,
                opSigningCredential,
                rpEncryptionCredential);

        final AccessToken accessToken = new BearerAccessToken("fake-access-token-value", 3600L, null);
        final RefreshToken refreshToken = new RefreshToken("fake-refresh-token-value");
        return new OIDCTokenResponse(new OIDCTokens(encryptedIdToken, accessToken, refreshToken));
    }

    /**
     * Build a {@link UserInfoSuccessResponse} containing values as a JSONObject.
     * 
     * @return The constructed response
     */
    protected UserInfoSuccessResponse constructJSONUserInfoResponse() {
        final JSONObject json = new JSONObject();
        // "sub" matches the ID token subject built above, so both responses describe the same
        // user.
        json.appendField("sub", "jdoe");
        json.appendField("name", "John Doe");
        json.appendField("nickname", "John");
        return new UserInfoSuccessResponse(new UserInfo(json));
    }

    /**
     * Build a {@link UserInfoSuccessResponse} containing values as a signed JWT.
     * 
     * @return The constructed response
     * @throws JOSEException if the token cannot be signed
     * @throws ParseException if the token cannot be parsed
     */
    protected UserInfoSuccessResponse constructJWTUserInfoResponseSigned() throws JOSEException, ParseException {

        // Construct the JWT Set to be used within the UserInfo token
        final JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                .subject("jdoe")
                .issuer("https://op.example.org")
                .audience("testspclientid")
                .claim("name", "John Doe")
                .claim("nickname", "John")
                .build();

        // The claims set has no exp or iat; only the ID token builders set times.
        final JWT signedUserInfoToken = TestHelper.createJWT(claimsSet,
                JWSAlgorithm.RS256,
                null,
                null,
                opSigningCredential,
                null);

        return new UserInfoSuccessResponse(signedUserInfoToken);
    }

    /**
     * Sets up mocked HTTP client return values for OIDC endpoints that are called during OIDC-related flows.
     * The openid-configuration endpoint returns the metadata loaded from metadata/openid-configuration.json,
     * the keys endpoint returns the OP signing key as a JWK set.
     * 
     * @param tokenResponse Value to return when OP token endpoint is called.
     * @param userInfoResponse Value to return when OP user info endpoint is called.
     * 
     * @throws IOException if mocking the client fails
     */
    protected void mockOIDCEndpoints(final TokenResponse tokenResponse, final UserInfoSuccessResponse userInfoResponse) 
            throws IOException {
        // The endpoints are told apart by substring match on the request URI. The three patterns
        // do not overlap, e.g. ".well-known/openid-configuration" contains neither "/token" nor
        // "/userinfo".
        Mockito.when(httpClient.execute(
                Mockito.argThat((ClassicHttpRequest request) -> {
                    // The stub returns the already parsed object, so the response handler passed
                    // to execute never runs.
                    return request != null && request.getRequestUri().toString().contains(".well-known/openid-configuration");
                }),
                Mockito.any(HttpContext.class),
                Mockito.any(HttpClientResponseHandler.class)))
        .thenReturn(metadata);

        Mockito.when(httpClient.execute(
                Mockito.argThat((ClassicHttpRequest request) -> {
                    return request != null && request.getRequestUri().toString().contains("/token");
                }),
                Mockito.any(HttpContext.class),
                Mockito.any(HttpClientResponseHandler.class)))
        .thenReturn(tokenResponse);

        // Only a success response can be stubbed here. A test passing null makes the userinfo call
        // return null.
        Mockito.when(httpClient.execute(
                Mockito.argThat((ClassicHttpRequest request) -> {
                    return request != null && request.getRequestUri().toString().contains("/userinfo");
                }),
                Mockito.any(HttpContext.class),
                Mockito.any(HttpClientResponseHandler.class)))
        .thenReturn(userInfoResponse);

        // Mock the /keys endpoint for JWK set fetching
        final String jwk = TestHelper.createJWKJSONStringFrom(opSigningCredential);
        Assert.assertNotNull(jwk);

        // The JWK set is fetched through executeOpen rather than execute with a handler, so a raw
        // response with status 200 and a JSON entity has to be stubbed.
        final ClassicHttpResponse classicHttpResponse = Mockito.mock(ClassicHttpResponse.class);
        Mockito.when(classicHttpResponse.getCode()).thenReturn(200);
        // The body is a JWK set containing only the OP signing key, so only tokens signed with
        // opSigningCredential verify.
        Mockito.when(classicHttpResponse.getEntity()).thenReturn(new StringEntity("{\"keys\":[" + jwk + "]}", ContentType.APPLICATION_JSON));
        // The host argument is matched with nullable because the caller may pass null for it.
        Mockito.when(httpClient.executeOpen(
                Mockito.nullable(HttpHost.class),
                Mockito.argThat((ClassicHttpRequest request) -> {
                    return request != null && request.getRequestUri().toString().contains("/keys");
                }),
                Mockito.any(HttpContext.class)))
        .thenReturn(classicHttpResponse);
    }

    /**
     * Validates that all cookies within an OIDC HTTP result message are "unset".
     * 
     * @param output {@link DDF} representation of output HTTP message structure
     */
    protected void validateCookiesAreUnset(@Nullable final DDF output) {
            
            if (output == null) {
                Assert.fail("DDF output can not be null");
            }
            
            // This is reached only for a non-null output, since Assert.fail throws. It lets null
            // analysis accept the dereference below.
            assert output != null;
            DDF headers = output.getmember("http.headers");
            // A headers member that is not a list is skipped, so no Set-Cookie check happens at
            // all.
            if (headers.islist()) {
                headers.forEach(header -> {
                    assert header != null;
                    // Only string headers named exactly "Set-Cookie" are checked. Other headers
                    // are ignored.
                    if (header.isstring() && "Set-Cookie".equals(header.name())) {
                        final String val = header.string();
                        // Max-Age=0 tells the browser to drop the cookie, so every cookie the flow
                        // sets must be a deletion.
                        Assert.assertTrue(val != null && val.contains("Max-Age=0"), "Cookies must be unset");
                    }
                });
            }
        }

    /**
     * Parses FlowExecutionResult and validates that the expected attributes have been 
     * retrieved and added to AgentRequestContext, along with the redirect and cookie output.
     * 
     * @param result Result of flow execution
     * @param claimNames Names of the attributes expected in the session
     * @param resource Expected redirect target
     * @return DDF that represents the AgentRequestContext output message
     */
    @Nonnull
    protected DDF validateOutputMessage(@Nonnull final FlowExecutionResult result,
            @Nullable final Set<String> claimNames, @Nullable final String resource) {
        final ProfileRequestContext prc = retrieveProfileRequestContext(result);
        assert prc != null;
        final AgentRequestContext arc = prc.ensureSubcontext(AgentRequestContext.class);
        
        // External Context output validation
        final DDF output = arc.getOutput();
        assert output != null;
        Assert.assertTrue(output.isstruct());
        final DDF http = output.getmember("http");
        Assert.assertTrue(http.isstruct());
        final byte[] redirect = http.getmember("redirect").unsafe_string();
        // The redirect is compared as raw bytes. A null resource expects a null redirect.
        Assert.assertEquals(resource != null ? resource.getBytes(StandardCharsets.UTF_8) : null, redirect);
        
        // Session attribute validation
        final Set<String> mutableIds = claimNames != null ? new HashSet<>(claimNames) : new HashSet<>();
        for (final DDF attr : output.getmember("session.attributes").asList()) {
            // Each attribute must be expected and not yet seen. A second attribute with the same
            // name fails here because its name was already removed.
            Assert.assertTrue(mutableIds.contains(attr.name()));
            mutableIds.remove(attr.name());
            if ("mail".equals(attr.name())) {
                Assert.assertEquals(attr.asList().stream().map(DDF::string).toList(), 
                        CollectionSupport.singletonList("jdoe@example.org"));
            } else if ("displayName".equals(attr.name())) {
                Assert.assertEquals(attr.asList().stream().map(DDF::string).toList(), 
                        CollectionSupport.singletonList("John Doe"));
            } else if ("eduPersonScopedAffiliation".equals(attr.name())) {
                // This attribute's values are structures with separate "value" and "scope"
                // members, not plain strings.
                Assert.assertEquals(attr.asList().stream().map(value -> value.getmember("value").string()).toList(), 
                        CollectionSupport.listOf("member"));
                Assert.assertEquals(attr.asList().stream().map(value -> value.getmember("scope").string()).toList(), 
                        CollectionSupport.listOf("example.org"));
            }
        }
        // An expected name that never appeared in the session leaves this set non-empty and fails
        // the test.
        Assert.assertTrue(mutableIds.isEmpty());
        
        // Validate that all cookies are unset
        validateCookiesAreUnset(output);
        return output;
    }
    
    /**
     * Builds the OIDC IOP request {@link DDF} out of an {@link AuthorizationResponse} received
     * as a redirect via GET with query parameters appended to the URI.
     * 
     * @param response the response used to query the RP
     * @return a DDF representation of the query
     */
    @Nonnull
    protected DDF buildRemotedQueryStringResponse(@Nonnull final AuthorizationResponse response) {

        // Construct HTTP structure
        final DDF obj = new DDF(null).structure();
        final DDF http = obj.addmember("http").structure();
        http.addmember("method").string("GET");
        http.addmember("remote_addr").string("192.168.1.1");
        http.addmember("scheme").string("https");
        http.addmember("hostname").unsafe_string("sp.example.org".getBytes(StandardCharsets.UTF_8));
        http.addmember("port").integer(443);
        http.addmember("uri").unsafe_string("/Shibboleth.sso/callback".getBytes(StandardCharsets.UTF_8));
        
        // Append Query String
        final URI responseURI = response.toURI();
        // This fails when the response URI has no query part.
        http.addmember("query").string(Constraint.isNotNull(responseURI.getQuery(), "Query string is null"));
        return obj;
    }

    /**
     * Builds the OIDC IOP request {@link DDF} out of an {@link AuthorizationResponse} received
     * via POST with the parameters in a form-encoded body.
     * 
     * @param response the response used to query the RP
     * @return a DDF representation of the query
     */
    @Nonnull
    protected DDF buildRemotedFormPostResponse(@Nonnull final AuthorizationResponse response) {

        // Construct HTTP structure
        final DDF obj = new DDF(null).structure();
        // Only the form-post request carries home_url; the query-string variant does not set it.
        obj.addmember("home_url").unsafe_string("https://sp.example.org/secure".getBytes(StandardCharsets.UTF_8));
        final DDF http = obj.addmember("http").structure();
        http.addmember("method").string("POST");
        http.addmember("remote_addr").string("192.168.1.1");
        http.addmember("scheme").string("https");
        http.addmember("hostname").unsafe_string("sp.example.org".getBytes(StandardCharsets.UTF_8));
        http.addmember("port").integer(443);
        http.addmember("uri").unsafe_string("/Shibboleth.sso/callback".getBytes(StandardCharsets.UTF_8));
        http.addmember("content_type").string("application/x-www-form-urlencoded");
        
        // Append body - only applicable for success and state
        if (response instanceof AuthenticationSuccessResponse successResponse) {
            // Only a success response gets a body, built as "code=...&state=...". Any other
            // response type produces a POST with no body.
            final String query = Constraint.isNotNull(URISupport.buildQuery(
                    CollectionSupport.listOf(
                            new Pair<>("code", successResponse.getAuthorizationCode().getValue()),
                            new Pair<>("state", response.getState().getValue()))), "Query string is null");
            http.addmember("body").unsafe_string(query.getBytes(StandardCharsets.UTF_8));
        }
        return obj;
    }
}
