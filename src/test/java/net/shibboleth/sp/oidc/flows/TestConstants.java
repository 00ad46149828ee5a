/*
 * Shared fixtures for tests of the OIDC token-consumer flow: fixed client, issuer, URL and token
 * values, plus helpers that build encoded state strings, a cookie header and serialized
 * authentication request state. buildCookieHeader calls buildCorrelationCookieString and pairs its
 * result with Base64url-encoded copies of the target URL and of a JSON string, which
 * buildAuthenticationState can supply. The helpers hold no mutable state, and an encoding or
 * serialization failure fails the running TestNG test instead of being thrown.
 */
package net.shibboleth.sp.oidc.flows;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.nimbusds.jose.util.StandardCharset;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.codec.Base64Support;
import net.shibboleth.shared.codec.EncodingException;
import net.shibboleth.sp.oidc.profile.AuthenticationRequestStateData;

import org.testng.Assert;

public final class TestConstants
{
    @Nonnull @NotEmpty
    public static final String CLIENT_ID = "testspclientid";

    @Nonnull
    public static final String FLOW_ID = "sp/token-consumer";
    
    @Nonnull
    public static final String ISSUER = "https://op.example.org";
    
    @Nonnull
    public static final String RESPONSE_URL = "https://sp.example.org/Shibboleth.sso/callback";
    
    @Nonnull
    public static final String RESOURCE_URL = "https://sp.example.org/secure";
    
    @Nonnull
    public static final String AUTHENTICATION_RFP = "f26d922221226cd183729bf13247dbe2";
    
    @Nonnull
    public static final String ID_TOKEN_NONCE = "bd1b5f211250c57e";

    /**
     * The three state tokens share the same segment before the underscore and differ only after
     * it.
     */
    public static final String STATE_TOKEN = "1761316967710_1622a5c726da8f7b36e24f19eed82aea";
    public static final String AUTHENTICATION_STATE_TOKEN = "1761316967710_authnstate";
    public static final String AUTHENTICATION_STATE_WRONG = "1761316967710_wrong";

    public static final String APPLICATION_ID = "test-oidc-application-with-ro";
    public static final String APPLICATION_ID_PRIVATE_KEY_JWT = "test-oidc-application-with-ro-private-key-jwt";
    public static final String APPLICATION_ID_POST_RESPONSE_MODE = "test-oidc-application-with-post-responsemode";
    public static final String TARGET_URL = "https://sp.example.org/secure";
    public static final String CORRELATION_COOKIE_PREFIX = "__Host-shibsp_req_";
    public static final String STATE_TOKEN_PREFIX = "__Host-shibsp_state__";
    
    private TestConstants() {
    }

    /**
     * Produces three cookie pairs, each ended by a semicolon and newline. With stateToken S,
     * authnStateToken T and appID A, the names are __Host-shibsp_req_S, __Host-shibsp_state__A_S
     * and __Host-shibsp_state__A_T. Their values are the correlation string, the Base64url target
     * URL and the Base64url JSON. The header is also printed to standard output before being
     * returned as UTF-8 bytes.
     */
    public static byte[] buildCookieHeader(final String stateToken, final String authnStateToken, final String appID, final String rfp, final String targetURL, final String authnRequestStateJSON) throws Exception {
        String targetUrlB64 = Base64Support.encodeURLSafe(targetURL.getBytes(StandardCharsets.UTF_8));
        String authnJsonEnc = Base64Support.encodeURLSafe(authnRequestStateJSON.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        sb.append(CORRELATION_COOKIE_PREFIX).append(stateToken).append('=').append(buildCorrelationCookieString(authnStateToken, rfp)).append(";\n");
        sb.append(STATE_TOKEN_PREFIX).append(appID).append('_').append(stateToken).append('=').append(targetUrlB64).append("; \n");
        sb.append(STATE_TOKEN_PREFIX).append(appID).append('_').append(authnStateToken).append('=').append(authnJsonEnc).append(";\n");
        System.out.println(sb.toString());
        return sb.toString().getBytes("UTF-8");
    }

    /**
     * Builds a JSON object with "state" and "rfp" members, serializes it compactly and returns it
     * Base64url-encoded.
     */
    public static String buildOAuthStateString(final String state, final String rfp) {
        JSONObject stateObject = new JSONObject();
        stateObject.appendField("state", state);
        stateObject.appendField("rfp", rfp);
        
        // COMPRESSION writes the JSON without extra whitespace, so the encoded output depends only
        // on the two values.
        final String stateJsonString = stateObject.toJSONString(JSONValue.COMPRESSION);
        
        try {
            byte[] stateJsonAsBytes = stateJsonString.getBytes(StandardCharset.UTF_8);
            assert stateJsonAsBytes != null;
            return Base64Support.encodeURLSafe(stateJsonAsBytes);
        }
        catch (EncodingException e) {
            // Assert.fail throws AssertionError, so the null return below only satisfies the
            // compiler.
            Assert.fail(e.getMessage());
            return null;
        }        
    }

    /**
     * Same encoding as buildOAuthStateString, but the token is stored under the "authnState" key
     * rather than "state".
     */
    public static String buildCorrelationCookieString(final String authnStateToken, final String rfp) {
        JSONObject stateObject = new JSONObject();
        stateObject.appendField("authnState", authnStateToken);
        stateObject.appendField("rfp", rfp);
        
        final String stateJsonString = stateObject.toJSONString(JSONValue.COMPRESSION);
        
        try {
            byte[] stateJsonAsBytes = stateJsonString.getBytes(StandardCharset.UTF_8);
            assert stateJsonAsBytes != null;
            return Base64Support.encodeURLSafe(stateJsonAsBytes);
        }
        catch (EncodingException e) {
            Assert.fail(e.getMessage());
            return null;
        }        
    }
    
    /**
     * Build a test authentication request state and serialize it to JSON.
     * @return the JSON form of the authentication request state
     * @throws URISyntaxException if the redirect URI is invalid
     */
    public static String buildAuthenticationState(final Duration maxAge, final boolean authTimeRequired, @Nullable final List<String> acrs) throws URISyntaxException {
        
        // The authority and redirect URI match the ISSUER and RESPONSE_URL values. Because the
        // request time comes from Instant.now(), each call yields different JSON.
        final AuthenticationRequestStateData state = new AuthenticationRequestStateData()
          .setClientId(TestConstants.APPLICATION_ID)
          .setNonce(ID_TOKEN_NONCE)
          .setAuthenticationAuthority("https://op.example.org")
          .setRedirectUri(new URI("https://sp.example.org/Shibboleth.sso/callback"))
          .setMaxAge(maxAge)
          .setAuthTimeRequired(authTimeRequired)
          .setAuthnRequestTime(Instant.now());
        
        // With a null list, setAcrs is not called and the state keeps whatever ACR value it starts
        // with.
        if (null != acrs) {
            state.setAcrs(acrs);
        }
        
        // JavaTimeModule lets Jackson write the Duration and Instant fields, and Jdk8Module
        // handles Optional values. NON_ABSENT leaves out nulls and empty Optionals.
        final ObjectMapper jsonMapper = JsonMapper.builder()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .serializationInclusion(JsonInclude.Include.NON_ABSENT)
                .defaultBase64Variant(Base64Variants.MODIFIED_FOR_URL)
                .addModule(new Jdk8Module())
                .addModule(new JavaTimeModule())
                .build();
        
        try {
            return jsonMapper.writeValueAsString(state);
        }
        catch (JsonProcessingException e) {
            Assert.fail(e.getMessage());
        }

        // This line is reached only after Assert.fail, which always throws, so in practice the
        // serialized JSON is the only value returned.
        return "";
    }
}
