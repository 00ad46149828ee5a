/*
 * Checks two helpers: one builds random strings of a requested length from lowercase hex digits,
 * and one reads the state value from a message context.
 */
package net.shibboleth.sp.oidc.profile;

import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;

import java.net.URI;

import org.opensaml.messaging.context.MessageContext;
import org.testng.Assert;
import org.testng.annotations.Test;

/** Tests of {@link OIDCSupport}. */
public class OIDCSupportTest {

    @Test public void testGenerateRandom() {
        // Length 21 with the hex class pins down both the exact count and the alphabet; a length
        // of zero yields an empty string, not null.
        Assert.assertTrue(OIDCSupport.generateRandom(21).matches("[0-9a-f]{21}"));
        Assert.assertEquals(OIDCSupport.generateRandom(0), "");
    }

    @Test public void testGetState() {
        final MessageContext mc = new MessageContext();
        // A context with no message yields null rather than an error, while a null context is
        // rejected with IllegalArgumentException below.
        Assert.assertNull(OIDCSupport.getState(mc));

        mc.setMessage(new AuthenticationSuccessResponse(URI.create("https://sp.example.org/cb"),
                new AuthorizationCode("code"), null, null, new State("token"), null, null));
        // The state is read from the success response's State parameter, here "token".
        Assert.assertEquals(OIDCSupport.getState(mc), "token");
        Assert.assertThrows(IllegalArgumentException.class, () -> OIDCSupport.getState(null));
    }
}
