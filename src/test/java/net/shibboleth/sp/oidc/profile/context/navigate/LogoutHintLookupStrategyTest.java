/*
 * Checks how LogoutHintLookupStrategy picks a logout hint. It reads the claim named by the relying
 * party configuration's logout hint claim from the ID token in the logout context. Any missing
 * link gives null: a null message context, no logout context, no ID token, or a claim the token
 * lacks. Every test builds a fresh token with subject jdoe, and rpConfig comes from the inherited
 * setup.
 */
package net.shibboleth.sp.oidc.profile.context.navigate;

import com.nimbusds.jwt.JWT;

import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.sp.oidc.context.OIDCLogoutContext;
import net.shibboleth.sp.oidc.profile.context.logic.AbstractLogoutLookupStrategyTest;
import net.shibboleth.sp.oidc.testing.TestHelper;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Tests {@link LogoutHintLookupStrategy}.
 */
public class LogoutHintLookupStrategyTest extends AbstractLogoutLookupStrategyTest {

    private LogoutHintLookupStrategy strategy;
    private JWT idToken;

    @Override
    @BeforeMethod
    public void setUp() throws ComponentInitializationException {
        super.setUp();

        // The subject given here is what testClaimFound expects to read back from the sub claim.
        idToken = TestHelper.createSignedIDTokenWithNoSignature("http://op.example.org", "jdoe");
    }

    @Test public void testNullMessageContext() {
        strategy = new LogoutHintLookupStrategy((prc) -> null);
        Assert.assertNull(strategy.apply(null));
    }

    /**
     * No logout hint claim is set on rpConfig and the lookup yields null, so the result must be
     * null.
     */
    @Test public void testNoProfileConfiguration() {
        strategy = new LogoutHintLookupStrategy((prc) -> null);
        Assert.assertNull(strategy.apply(mc));
    }

    @Test public void testNoClaimConfigured() {
        rpConfig.setLogoutHintClaim("sub");
        // The claim is set, but the new logout context holds no ID token, so there is nothing to
        // read it from.
        strategy = new LogoutHintLookupStrategy((prc) -> new OIDCLogoutContext());
        Assert.assertNull(strategy.apply(mc));
    }

    @Test public void testNoLogoutContext() {
        rpConfig.setLogoutHintClaim("sub");
        strategy = new LogoutHintLookupStrategy((prc) -> null);
        Assert.assertNull(strategy.apply(mc));
    }

    @Test public void testNoIDToken() {
        rpConfig.setLogoutHintClaim("sub");
        final OIDCLogoutContext logoutContext = new OIDCLogoutContext();
        strategy = new LogoutHintLookupStrategy((prc) -> logoutContext);
        Assert.assertNull(strategy.apply(mc));
    }

    @Test public void testClaimFound() {
        rpConfig.setLogoutHintClaim("sub");
        final OIDCLogoutContext logoutContext = new OIDCLogoutContext();
        logoutContext.setIdToken(idToken);
        strategy = new LogoutHintLookupStrategy((prc) -> logoutContext);
        // The sub claim holds the subject passed to the token helper, jdoe.
        Assert.assertEquals(strategy.apply(mc), "jdoe");
    }

    @Test public void testClaimMissing() {
        // The test expects the token to have no email claim, so an absent claim must give null
        // rather than an error.
        rpConfig.setLogoutHintClaim("email");
        final OIDCLogoutContext logoutContext = new OIDCLogoutContext();
        logoutContext.setIdToken(idToken);
        strategy = new LogoutHintLookupStrategy((prc) -> logoutContext);
        Assert.assertNull(strategy.apply(mc));
    }
}
