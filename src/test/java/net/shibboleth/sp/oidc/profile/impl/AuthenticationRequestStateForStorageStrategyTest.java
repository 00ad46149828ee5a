/*
 * Exercises the strategy that turns the outbound OIDC authentication request into
 * AuthenticationRequestStateData for storage. beforeMethod builds a request with a nonce, a PKCE
 * verifier, a request time and a one-minute max age. It wires the strategy with lookup functions
 * for the authority and for that request. Each test may change those pieces, then calls initialize
 * and applies the strategy to the base class's prc. The tests expect every stored field to be
 * filled, a null result when no request is found, and a null verifier when the request carries
 * none.
 */
package net.shibboleth.sp.oidc.profile.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.Nonce;

import java.time.Duration;
import java.time.Instant;

import net.shibboleth.oidc.profile.core.OIDCAuthenticationRequest;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.sp.oidc.profile.AuthenticationRequestStateData;
import net.shibboleth.sp.profile.impl.BaseApplicationActionTest;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** Unit test of {@link AuthenticationRequestStateForStorageStrategy}. */
public class AuthenticationRequestStateForStorageStrategyTest extends BaseApplicationActionTest {

    private AuthenticationRequestStateForStorageStrategy strategy;
    private OIDCAuthenticationRequest authnRequest;
    private ObjectMapper mapper;
    /**
     * Stamped onto the request as its request time; the tests check only that a time is carried
     * over, not its value.
     */
    private Instant now;
    /**
     * One-minute max age; with it set, both success tests expect isAuthTimeRequired to be true.
     */
    private Duration maxAge;

    @Override
    @BeforeMethod public void beforeMethod() throws ComponentInitializationException {
        super.beforeMethod();

        mapper = JsonMapper.builder()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .serializationInclusion(JsonInclude.Include.NON_ABSENT)
                // - use the URL-safe Base64 variant
                .defaultBase64Variant(Base64Variants.MODIFIED_FOR_URL)
                // - Support JDK8's Optional type
                .addModule(new Jdk8Module())
                // - Support java.time type support
                .addModule(new JavaTimeModule())
                .build();

        strategy = new AuthenticationRequestStateForStorageStrategy();
        // The component id is set before initialize, which the tests call later, after any changes
        // of their own.
        strategy.setId("TestComponent");
        // Always returns a fixed issuer string, so getAuthenticationAuthority is non-null in the
        // success cases.
        strategy.setAuthenticationAuthorityLookupStrategy(prc -> "https://op.example.com");

        authnRequest = new OIDCAuthenticationRequest(new ClientID("client-id"));
        authnRequest.setNonce(new Nonce("nonce"));
        authnRequest.setCodeVerifier("PKCE");
        now = Instant.now();
        authnRequest.setAuthnRequestTime(now);
        maxAge = Duration.ofMinutes(1);
        authnRequest.setMaxAge(maxAge);
        assert mapper != null;
        // The lookup returns the field itself, so a test that changes authnRequest after this
        // point, such as clearing the verifier, changes what apply sees.
        strategy.setAuthenticationRequestLookupStrategy(prc -> authnRequest);
    }

    @Test public void testSuccessfulConstruction() throws Exception {
        // Initialized inside each test so that setters used by other tests, such as the null
        // request lookup, can run first.
        strategy.initialize();

        final AuthenticationRequestStateData requestState = strategy.apply(prc);
        assert requestState != null;

        Assert.assertTrue(requestState.getNonce() != null,
                          "Nonce should be present and non-null");
        Assert.assertTrue(requestState.getAuthenticationAuthority() != null,
                          "Authenitcation authority should be present and non-null");

        Assert.assertTrue(requestState.getPkceCodeVerifier() != null,
                          "Pkce_code_verifier should be present and non-null");
        Assert.assertTrue(requestState.getRequestTime() != null,
                          "authn_request_time should be present and non-null");
        Assert.assertTrue(requestState.getMaxAge() != null,
                          "max_age should be present and non-null");
        // True here because of the max age set in beforeMethod on the request.
        Assert.assertTrue(requestState.isAuthTimeRequired(),
                          "is_auth_time_required should be present and non-null");
    }

    @Test public void testFailedConstruction_NoAuthenticationRequest() throws Exception {
        // Replaced before initialize so that apply finds no request; the strategy is expected to
        // return null rather than throw.
        strategy.setAuthenticationRequestLookupStrategy(prc -> null);
        strategy.initialize();
        final AuthenticationRequestStateData requestState = strategy.apply(prc);
        Assert.assertNull(requestState, "no authentication request should result in a null construction");
    }

    @Test public void testSuccessfulConstruction_NoPKCE() throws Exception {

        // Clears the verifier on the shared request object; apply should carry the null through
        // while the nonce, time and max age stay set.
        authnRequest.setCodeVerifier(null);
        strategy.initialize();
        final AuthenticationRequestStateData requestState = strategy.apply(prc);
        assert requestState != null;

        Assert.assertTrue(requestState.getNonce() != null,
                          "Nonce should be present and non-null");
        Assert.assertTrue(requestState.getAuthenticationAuthority() != null,
                          "Authenitcation authority should be present and non-null");

        Assert.assertTrue(requestState.getPkceCodeVerifier() == null,
                          "Pkce_code_verifier should be present and non-null");
        Assert.assertTrue(requestState.getRequestTime() != null,
                          "authn_request_time should be present and non-null");
        Assert.assertTrue(requestState.getMaxAge() != null,
                          "max_age should be present and non-null");
        Assert.assertTrue(requestState.isAuthTimeRequired(),
                          "is_auth_time_required should be present and non-null");
    }

}
