/*
 * Checks LogoutHintActivationCondition. The condition is built around a function that maps the
 * message context to an OIDCLogoutRequest. Each test supplies a different function, then calls
 * test(mc). The three cases show that the result is true only when a logout request exists and has
 * no ID token hint set.
 */
package net.shibboleth.sp.oidc.profile.context.logic;

import com.nimbusds.jwt.JWT;

import java.net.URI;
import java.net.URISyntaxException;

import net.shibboleth.oidc.profile.core.OIDCLogoutRequest;
import net.shibboleth.shared.component.ComponentInitializationException;

import org.mockito.Mockito;
import org.opensaml.messaging.context.MessageContext;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class LogoutHintActivationConditionTest extends AbstractLogoutLookupStrategyTest
{
    private LogoutHintActivationCondition condition;


    @Override
    @BeforeMethod
    public void setUp() throws ComponentInitializationException {
        // Only the inherited fixture is needed. The condition is built inside each test because
        // each one needs a different request lookup.
        super.setUp();
    }

    @Test
    public void testNullLogoutRequest() {
        // When the lookup finds no logout request, the condition must be false rather than fail.
        condition = new LogoutHintActivationCondition(mc -> null);
        Assert.assertFalse(condition.test(mc));
    }

    @Test
    public void testIdTokenHintAlreadyPresent() throws URISyntaxException {
        final OIDCLogoutRequest logoutRequest = new OIDCLogoutRequest(
                new URI("https://op.example.org/end_session"));
        // A mocked JWT is enough here, because only the presence of an ID token hint affects the
        // result.
        logoutRequest.setIdTokenHint(Mockito.mock(JWT.class));
        condition = new LogoutHintActivationCondition(mc -> logoutRequest);
        Assert.assertFalse(condition.test(mc));
    }

    @Test
    public void testIdTokenHintNotPresent() throws URISyntaxException {
        final OIDCLogoutRequest logoutRequest = new OIDCLogoutRequest(
                new URI("https://op.example.org/end_session"));
        // A request with no ID token hint is the one case where the condition activates.
        condition = new LogoutHintActivationCondition(mc -> logoutRequest);
        Assert.assertTrue(condition.test(mc));
    }
}
