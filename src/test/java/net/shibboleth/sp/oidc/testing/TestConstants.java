package net.shibboleth.sp.oidc.testing;

import javax.annotation.Nonnull;

import net.shibboleth.shared.annotation.constraint.NotEmpty;

/**
 * Fixed values shared across tests, held as constants only.
 */
public final class TestConstants {

    /**
     * Private so the holder is never instantiated.
     */
    private TestConstants() {
    }

    /** Test RP's client ID. */
    @Nonnull @NotEmpty public static final String CLIENT_ID = "testspclientid";

    /** Flow ID of the token consumer. */
    @Nonnull public static final String FLOW_ID = "sp/token-consumer";

    /** Issuer URI. */
    @Nonnull public static final String ISSUER = "https://op.example.org";

    /** Redirect endpoint. */
    @Nonnull public static final String RESPONSE_URL = "https://sp.example.org/Shibboleth.sso/callback";

    /** Protected resource. */
    @Nonnull public static final String RESOURCE_URL = "https://sp.example.org/secure";

    /** ID Token nonce. */
    @Nonnull public static final String ID_TOKEN_NONCE = "bd1b5f211250c57e";

    /** State cookie storage key. */
    @Nonnull public static final String STATE_COOKIE_STORAGE_KEY = "c516767a37f59fe32e049ac1cb1a8921";

    /** A policy rule configured based on oidc metadata request object on oidc protocol */
    public static final String APPLICATION_ID_REQUEST_OBJECT = "test-oidc-application-with-ro";

    /** 
     * An application based on oidc metada file which does have a profile preference set and a policy rule
     * on such a setting.
     */ 
    public static final String APPLICATION_ID = "test-oidc-application-with-default-profile";

    /**
     * OIDC policy rule configured based on oidc metadata request postlogout based on oidc protocol.
     */
    public static final String APPLICATION_ID_POST_LOGOUT_REDIRECT = "test-oidc-application-logout-with-postlogoutredirect";

    /**
     * OIDC policy rule configured based on oidc metadata request object on oidc protocol with private_key_jwt token
     * endpoint.
     */
    public static final String APPLICATION_ID_PRIVATE_KEY_JWT = "test-oidc-application-with-ro-private-key-jwt";

    /**
     * OIDC policy rule configured based on oidc metadata request with response_mode equal
     * to post and initiate login.
     */
    public static final String APPLICATION_ID_POST_RESPONSE_MODE = "test-oidc-application-with-post-responsemode";
    /**
     * State token, beginning with a timestamp.
     */
    public static final String STATE_TOKEN = "1761316967710_1622a5c726da8f7b36e24f19eed82aea";

    /** Wherever the client ends up on success. */
    public static final String TARGET_URL = "https://sp.example.org/secure";

    /**
     * Browsers accept a cookie whose name starts with "__Host-" only if it is set Secure, with
     * Path=/ and no Domain, so cookies built from this prefix must meet those rules.
     */
    public static final String STATE_TOKEN_PREFIX = "__Host-shibsp_state_";

    /**
     * Successful token endpoint body with access and refresh tokens, a lifetime of 3600 seconds
     * (one hour), and an ID token in compact form: three base64url parts joined by dots. Its bytes
     * are fixed, so any edit to the ID token string changes what parsing sees.
     */
    @Nonnull @NotEmpty
    public static final String ACCESS_TOKEN_RESPONSE = "{\n"
            + "  \"access_token\": \"W0r3sQRCsPDBeNlm7lqJE351IOtCGGPBWkT0J8sg0taqYBv0fg\",\n"
            + "  \"refresh_token\": \"W0r3sQRCsPDBeNlm7lqJE351IOtCGGPBWkT0J8sg0taqYBv0fg\",\n"
            + "  \"token_type\": \"Bearer\",\n"
            + "  \"expires_in\": 3600,\n"
            + "  \"id_token\": \"eyJraWQiOiJiNjliYzcyOS05NDJjLTQzNjItYmM2YS03OWU3MjAwOWY0YzgiLCJhbGciOiJSUzI1"
                + "NiJ9.eyJhdF9oYXNoIjoiM0pBZmFibUx4eWVnNjJJM2JiT0RrdyIsInN1YiI6InVzZXItc3ViamVjdC0xMjM0NTMxIi"
                + "wiYXVkIjoibXl0ZXN0Y2xpZW50IiwiaXNzIjoiaHR0cHM6XC9cL3d3dy5jZXJ0aWZpY2F0aW9uLm9wZW5pZC5uZXRcL3"
                + "Rlc3RcL2FcL3Rlc3RfcnBfcHJveHlcLyIsImV4cCI6MTY0MzI3NTQyNCwiaWF0IjoxNjQzMjc1MTI0fQ.igU798iSZ"
                + "YUR7Z6_MQQendFCqm9Pf6Xpd4KtnHcPGG5FxtXPiDhlyhP_7ewSIQtzWxQ5wEatixDJWl2oRasivNCJyl6ZNeUG4Yu"
                + "T8S7xlgpUumoycBxrmomS7wgZSola8oZo8BuiRKlWzqLLtFkAChGi5iJEtHfVBe3k3PyQAsWRQdtixkvdxvyLqFLznI"
                + "aPmMH-OZ82w7sJf4bpalZSAaR5NLpyzLFw-r81IOtOVrpQtnycCw0w_JxAP16GyZXCJc56vCEo8rji7juk3szTOclbs"
                + "YFrrd9iokWHl0qJa0G1ev5XQLsiUxYxgO1Nw-CAnHtESZ9w7JIfLLX1YlY73g\",\n"
            + "  \"scope\": \"openid\"\n"
            + "}\n";

    /**
     * Token endpoint failure body, carrying an error code and a readable description, for the
     * error path.
     */
    @Nonnull @NotEmpty
    public static final String TOKEN_RESPONSE_ERROR = "{\n"
            + "  \"error\": \"invalid_request\",\n"
            + "  \"error_description\": \"this request was bad\"\n"
            + "}\n";

    /**
     * A Bearer WWW-Authenticate challenge rather than JSON, with error and description as quoted
     * parameters, for a rejected UserInfo call.
     */
    @Nonnull @NotEmpty
    public static final String USERINFO_RESPONSE_ERROR = "Bearer realm=\"example.com\",\n"
            + "       error=\"invalid_token\",\n"
            + "       error_description=\"The access token expired\"\n";

    /**
     * UserInfo body using standard OpenID Connect claim names, for the success path.
     */
    @Nonnull @NotEmpty
    public static final String USERINFO_RESPONSE = "{\n"
            + "  \"sub\": \"248289761001\",\n"
            + "  \"name\": \"Jane Doe\",\n"
            + "  \"given_name\": \"Jane\",\n"
            + "  \"family_name\": \"Doe\",\n"
            + "  \"preferred_username\": \"j.doe\",\n"
            + "  \"email\": \"janedoe@example.com\",\n"
            + "  \"picture\": \"http://example.com/janedoe/me.jpg\"\n"
            + "}\n";

}
