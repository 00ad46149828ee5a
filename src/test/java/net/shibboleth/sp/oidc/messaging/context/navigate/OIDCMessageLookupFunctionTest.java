/*
 * Tests the lookups that read an OIDC message, its request object, a response's state and the
 * state token. Each lookup runs against a profile request context whose outbound message context
 * holds an authentication request. setUp builds fresh contexts before every test, so each test
 * starts with no request object, no inbound context and no state data. Each test first checks that
 * its lookup yields null before the data exists, then adds the data and checks the value returned.
 */
package net.shibboleth.sp.oidc.messaging.context.navigate;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;

import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import net.shibboleth.oidc.profile.core.OIDCAuthenticationRequest;
import net.shibboleth.oidc.profile.core.OIDCLogoutRequest;
import net.shibboleth.sp.context.StateDataContext;
import net.shibboleth.sp.oidc.testing.TestHelper;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.context.ProfileRequestContext;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** Tests of the lookups that read OIDC messages and the contexts around them. */
public class OIDCMessageLookupFunctionTest {

    private ProfileRequestContext prc;

    private MessageContext mc;

    private OIDCAuthenticationRequest request;

    @BeforeMethod public void setUp() {
        prc = new ProfileRequestContext();
        mc = new MessageContext();
        prc.setOutboundMessageContext(mc);
        request = new OIDCAuthenticationRequest(new ClientID("client"));
        mc.setMessage(request);
    }

    @Test public void testRequestObject() throws Exception {
        final JWTClaimsSetFromRequestObjectLookupFunction claimsLookup = new JWTClaimsSetFromRequestObjectLookupFunction();
        final PayloadFromRequestObjectLookupFunction payloadLookup = new PayloadFromRequestObjectLookupFunction();
        Assert.assertNull(claimsLookup.apply(mc));
        Assert.assertNull(payloadLookup.apply(mc));

        // A fixed instant is used for exp so that it can be compared exactly after the token is
        // stored and read back.
        final Date exp = Date.from(Instant.ofEpochSecond(4102444800L));
        final JWT plain = TestHelper.createJWT(TestHelper.createBasicClaims(Map.of("sub", "alice", "exp", exp)),
                null, null, null, null, null);
        // The update strategy stores the token on the request held by mc, and the assertSame on
        // the next line checks that the very same object was stored.
        new RequestObjectTokenUpdateStrategy().accept(plain, mc);
        Assert.assertSame(request.getRequestObject(), plain);
        Assert.assertEquals(claimsLookup.apply(mc).getSubject(), "alice");
        Assert.assertEquals(claimsLookup.apply(mc).getExpirationTime(), exp);
        Assert.assertEquals(payloadLookup.apply(mc).toJSONObject().get("sub"), "alice");

        final SignedJWT signed = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256),
                new JWTClaimsSet.Builder().subject("bob").build());
        // A 32-byte key meets the minimum length for HS256; the test only needs a signed token,
        // not a secret.
        signed.sign(new MACSigner(new byte[32]));
        request.setRequestObject(signed);
        final Payload payload = payloadLookup.apply(mc);
        // For a signed request object, the payload wraps that same SignedJWT instance rather than
        // a copy of its claims.
        Assert.assertSame(payload.toSignedJWT(), signed);
        Assert.assertEquals(claimsLookup.apply(mc).getSubject(), "bob");

        // Once the message is no longer an OIDC request, the claims lookup yields null instead of
        // failing.
        mc.setMessage("other");
        Assert.assertNull(claimsLookup.apply(mc));
    }

    @Test public void testLogoutRequest() {
        final LogoutRequestFromMessageContextLookupFunction lookup = new LogoutRequestFromMessageContextLookupFunction();
        Assert.assertNull(lookup.apply(mc));
        final OIDCLogoutRequest logout = new OIDCLogoutRequest(URI.create("https://op.example.org/logout"));
        mc.setMessage(logout);
        Assert.assertSame(lookup.apply(mc), logout);
    }

    @Test public void testStateFromResponse() {
        final StateFromResponseLookupFunction lookup = new StateFromResponseLookupFunction();
        // There is no inbound message context yet, so the lookup has nothing to read.
        Assert.assertNull(lookup.apply(prc));

        final MessageContext inbound = new MessageContext();
        inbound.setMessage(new AuthenticationSuccessResponse(URI.create("https://sp.example.org/cb"),
                new AuthorizationCode("code"), null, null, new State("token"), null, null));
        // The state is read from the inbound context; the outbound mc holds the request and plays
        // no part here.
        prc.setInboundMessageContext(inbound);
        Assert.assertEquals(lookup.apply(prc), "token");
    }

    @Test public void testStateToken() {
        final StateTokenLookupStrategy lookup = new StateTokenLookupStrategy(
                new ChildContextLookup<>(StateDataContext.class));
        // The lookup is applied to mc, yet after ensureSubcontext it finds the state data added on
        // prc, so it reaches the parent context.
        Assert.assertNull(lookup.apply(mc));

        prc.ensureSubcontext(StateDataContext.class).setStateToken("token");
        Assert.assertEquals(lookup.apply(mc).getValue(), "token");
    }
}
