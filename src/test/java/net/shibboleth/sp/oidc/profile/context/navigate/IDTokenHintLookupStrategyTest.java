/*
 * Checks that IDTokenHintLookupStrategy returns the ID token held by the OIDC logout context that
 * its lookup function supplies. It returns null when there is no message context, no logout
 * context or no token. Each test builds the strategy around a lambda that ignores its argument, so
 * each case fixes its own logout context. mc and agent are inherited fields.
 */
package net.shibboleth.sp.oidc.profile.context.navigate;

import com.nimbusds.jwt.JWT;

import java.nio.charset.StandardCharsets;

import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.sp.oidc.context.OIDCLogoutContext;
import net.shibboleth.sp.oidc.profile.context.logic.AbstractLogoutLookupStrategyTest;
import net.shibboleth.sp.oidc.testing.TestHelper;

import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Tests {@link IDTokenHintLookupStrategy}.
 */
public class IDTokenHintLookupStrategyTest extends AbstractLogoutLookupStrategyTest {

    private IDTokenHintLookupStrategy strategy;
    private JWT idToken;

    @Override
    @BeforeMethod
    public void setUp() throws ComponentInitializationException {
        // The inherited setup runs first, because mc and agent below belong to the parent class.
        super.setUp();
        final OIDCLogoutContext logoutContext = new OIDCLogoutContext();
        idToken = TestHelper.createSignedIDTokenWithNoSignature("http://op.example.org", "jdoe");
        logoutContext.setIdToken(idToken);
        strategy = new IDTokenHintLookupStrategy((prc) -> logoutContext);

        Mockito.when(agent.getCharacterEncoding()).thenReturn(StandardCharsets.UTF_8);
    }

    @Test public void testNullMessageContext() {
        Assert.assertNull(strategy.apply(null));
    }

    @Test public void testReturnsIDToken() {
        Assert.assertNotNull(strategy.apply(mc));
        // The returned token must be the one stored in the logout context during setup.
        Assert.assertEquals(strategy.apply(mc), idToken);
    }

    @Test public void testNoIDToken() {
        final OIDCLogoutContext logoutContext = new OIDCLogoutContext();
        strategy = new IDTokenHintLookupStrategy((prc) -> logoutContext);
        Assert.assertNull(strategy.apply(mc));
    }

    @Test public void testNoLogoutContext() {
        // A logout context lookup that yields null must give null, not an exception.
        strategy = new IDTokenHintLookupStrategy((prc) -> null);
        Assert.assertNull(strategy.apply(mc));
    }
}
