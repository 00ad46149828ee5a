// Stand-in for an outside library type that is not served here.
package net.shibboleth.oidc.profile.core;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.nimbusds.jwt.JWT;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.nimbusds.openid.connect.sdk.claims.ACR;

/**
 * An OIDC authentication request that is built up step by step: a mutable holder of its
 * parameters, made when the request starts (its request time).
 */
public class OIDCAuthenticationRequest {

    /** Client. */
    @Nonnull private final ClientID clientID;

    /** When the request was made. */
    @Nonnull private final Instant authnRequestTime = Instant.now();

    /** Redirect URI. */
    @Nullable private URI redirectURI;

    /** Scope. */
    @Nullable private Scope scope;

    /** Response type. */
    @Nullable private ResponseType responseType;

    /** Response mode. */
    @Nullable private ResponseMode responseMode;

    /** Resource indicators. */
    @Nonnull private List<URI> resources = new ArrayList<>();

    /** UI locales. */
    @Nonnull private List<LangTag> uiLocales = new ArrayList<>();

    /** Requested claims. */
    @Nullable private OIDCClaimsRequest requestedClaims;

    /** Nonce. */
    @Nullable private Nonce nonce;

    /** PKCE code verifier. */
    @Nullable private String codeVerifier;

    /** Maximum authentication age. */
    @Nullable private Duration maxAge;

    /** Requested ACRs. */
    @Nonnull private List<ACR> acrs = new ArrayList<>();

    /** Prompt. */
    @Nullable private Prompt prompt;

    /** Request object. */
    @Nullable private JWT requestObject;

    /**
     * Constructor.
     *
     * @param client the client
     */
    public OIDCAuthenticationRequest(@Nonnull final ClientID client) {
        clientID = client;
    }

    /** @return the client */
    @Nonnull public ClientID getClientID() {
        return clientID;
    }

    /** @return when the request was made */
    @Nonnull public Instant getAuthnRequestTime() {
        return authnRequestTime;
    }

    /** @return the redirect URI */
    @Nullable public URI getRedirectURI() {
        return redirectURI;
    }

    /** @param uri the redirect URI */
    public void setRedirectURI(@Nullable final URI uri) {
        redirectURI = uri;
    }

    /** @param value the scope */
    public void setScope(@Nullable final Scope value) {
        scope = value;
    }

    /** @param type the response type */
    public void setResponseType(@Nullable final ResponseType type) {
        responseType = type;
    }

    /** @param mode the response mode */
    public void setResponseMode(@Nullable final ResponseMode mode) {
        responseMode = mode;
    }

    /** @param values the resource indicators */
    public void setResources(@Nonnull final List<URI> values) {
        resources = new ArrayList<>(values);
    }

    /** @param values the UI locales */
    public void setUiLocales(@Nonnull final List<LangTag> values) {
        uiLocales = new ArrayList<>(values);
    }

    /** @return the requested claims */
    @Nullable public OIDCClaimsRequest getRequestedClaims() {
        return requestedClaims;
    }

    /** @param claims the requested claims */
    public void setRequestedClaims(@Nullable final OIDCClaimsRequest claims) {
        requestedClaims = claims;
    }

    /** @return the nonce */
    @Nullable public Nonce getNonce() {
        return nonce;
    }

    /** @return the PKCE code verifier */
    @Nullable public String getCodeVerifier() {
        return codeVerifier;
    }

    /** @return the maximum authentication age */
    @Nullable public Duration getMaxAge() {
        return maxAge;
    }

    /** @return the requested ACRs */
    @Nonnull public List<ACR> getAcrs() {
        return acrs;
    }

    /** @return the prompt */
    @Nullable public Prompt getPrompt() {
        return prompt;
    }

    /** @return the request object */
    @Nullable public JWT getRequestObject() {
        return requestObject;
    }

    /** @param jwt the request object */
    public void setRequestObject(@Nullable final JWT jwt) {
        requestObject = jwt;
    }

    /**
     * Get the request's parameters as they go to the provider (the code verifier as its S256
     * challenge). The response type, scope (with {@code openid}) and redirect URI must be set.
     *
     * @return the parameters
     */
    @Nonnull public Map<String,List<String>> toParameters() {
        final AuthenticationRequest.Builder builder =
                new AuthenticationRequest.Builder(responseType, scope, clientID, redirectURI)
                .responseMode(responseMode)
                .resources(resources.isEmpty() ? null : resources.toArray(URI[]::new))
                .uiLocales(uiLocales.isEmpty() ? null : uiLocales)
                .claims(requestedClaims)
                .nonce(nonce)
                .acrValues(acrs.isEmpty() ? null : acrs)
                .prompt(prompt)
                .maxAge(maxAge != null ? (int) maxAge.toSeconds() : -1)
                .requestObject(requestObject);
        if (codeVerifier != null) {
            builder.codeChallenge(new CodeVerifier(codeVerifier), CodeChallengeMethod.S256);
        }
        return builder.build().toParameters();
    }
}
