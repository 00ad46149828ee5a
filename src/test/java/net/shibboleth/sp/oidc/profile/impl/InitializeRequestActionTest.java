/*
 * Checks two actions that place a new request message on the outbound message context of a profile
 * request context. One builds an authorization request from the client id in the OAuth2 client
 * context. The other builds a logout request aimed at the end-session endpoint taken from provider
 * metadata. setUp gives each test a fresh profile request context and outbound context. The
 * failure tests check both the event raised and that no message was set.
 */
package net.shibboleth.sp.oidc.profile.impl;

import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.net.URI;
import java.util.List;

import net.shibboleth.oidc.metadata.context.OIDCProviderMetadataContext;
import net.shibboleth.oidc.profile.context.OAuth2ClientContext;
import net.shibboleth.oidc.profile.core.OIDCAuthenticationRequest;
import net.shibboleth.oidc.profile.core.OIDCLogoutRequest;
import net.shibboleth.oidc.profile.messaging.context.OIDCPeerEntityContext;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.FunctionSupport;
import net.shibboleth.sp.oidc.messaging.context.navigate.ProviderMetadataLogoutEndpointLookupStrategy;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.action.EventIds;
import org.opensaml.profile.context.ProfileRequestContext;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** Tests of {@link InitializeAuthorizationRequest} and {@link InitializeLogoutRequest}. */
public class InitializeRequestActionTest {

    private ProfileRequestContext prc;

    private MessageContext outbound;

    /**
     * Runs before every test, so a message set by one test never shows up in the next.
     */
    @BeforeMethod public void setUp() {
        prc = new ProfileRequestContext();
        outbound = new MessageContext();
        prc.setOutboundMessageContext(outbound);
    }

    @Test public void testAuthorizationRequest() throws ComponentInitializationException {
        // The client context sits under the peer entity context of the outbound context, where the
        // action's default lookup finds it.
        outbound.ensureSubcontext(OIDCPeerEntityContext.class).ensureSubcontext(OAuth2ClientContext.class)
                .setClientId("client");
        final InitializeAuthorizationRequest action = new InitializeAuthorizationRequest();
        action.initialize();

        // On success the action proceeds, and the outbound message carries the configured client
        // id.
        Assert.assertEquals(action.execute(prc), EventIds.PROCEED_EVENT_ID);
        Assert.assertEquals(((OIDCAuthenticationRequest) outbound.getMessage()).getClientID().getValue(), "client");
    }

    @Test public void testAuthorizationRequestErrors() throws ComponentInitializationException {
        final InitializeAuthorizationRequest action = new InitializeAuthorizationRequest();
        action.initialize();
        // With no peer entity context there is no client context, and the action reports this as a
        // configuration problem.
        Assert.assertEquals(action.execute(prc), EventIds.INVALID_PROFILE_CONFIG, "no peer, so no client context");

        final OAuth2ClientContext client = new OAuth2ClientContext();
        client.setClientId("client");
        final InitializeAuthorizationRequest other = new InitializeAuthorizationRequest();
        // A constant lookup supplies the client context directly, so the only thing left to fail
        // is the missing outbound context.
        other.setOAuth2ClientContextLookupStrategy(FunctionSupport.constant(client));
        other.initialize();
        // Dropping the outbound context after setUp leaves the action nowhere to put the request.
        prc.setOutboundMessageContext(null);
        Assert.assertEquals(other.execute(prc), EventIds.INVALID_PROFILE_CONFIG, "no outbound context");
        // The old outbound context, still held in the field, is left without a message.
        Assert.assertNull(outbound.getMessage());
    }

    @Test public void testLogoutRequest() throws ComponentInitializationException {
        final URI endpoint = URI.create("https://op.example.org/logout");
        // The metadata constructor needs an issuer, subject types and a JWKS URI, but only the
        // end-session endpoint matters to the action.
        final OIDCProviderMetadata metadata = new OIDCProviderMetadata(new Issuer("https://op.example.org"),
                List.of(SubjectType.PUBLIC), URI.create("https://op.example.org/jwks"));
        metadata.setEndSessionEndpointURI(endpoint);
        // The metadata context is a direct child of the profile request context, matching the
        // ChildContextLookup built in newLogoutAction.
        prc.ensureSubcontext(OIDCProviderMetadataContext.class).setProviderInformation(metadata);

        Assert.assertEquals(newLogoutAction().execute(prc), EventIds.PROCEED_EVENT_ID);
        Assert.assertEquals(((OIDCLogoutRequest) outbound.getMessage()).getEndpointURI(), endpoint);
    }

    @Test public void testLogoutRequestErrors() throws ComponentInitializationException {
        // No provider metadata, so no end-session endpoint.
        Assert.assertEquals(newLogoutAction().execute(prc), "MissingEndSessionEndpoint");
        // A missing endpoint raises the MissingEndSessionEndpoint event checked just above, and no
        // logout request is placed.
        Assert.assertNull(outbound.getMessage());

        // Without a logout endpoint lookup strategy the action refuses to initialize.
        Assert.assertThrows(ComponentInitializationException.class, () -> new InitializeLogoutRequest().initialize());
    }

    /**
     * Builds an initialized logout action that reads its endpoint from provider metadata in a
     * child context of the profile request context.
     */
    private InitializeLogoutRequest newLogoutAction() throws ComponentInitializationException {
        final InitializeLogoutRequest action = new InitializeLogoutRequest();
        action.setLogoutEndpointLookupStrategy(new ProviderMetadataLogoutEndpointLookupStrategy(
                new ChildContextLookup<>(OIDCProviderMetadataContext.class)));
        action.initialize();
        return action;
    }
}
