/*
 * Checks that the activation condition reports whether auth time is required by reading the
 * AuthenticationRequestStateData it finds through the lookup function given to its constructor.
 * Each test builds a new condition with a lambda that returns a StateDataContext or null, then
 * calls test with the shared profile request context from the base class. When the context or its
 * state data is missing, the condition is expected to return true. The claims argument is expected
 * to have no effect on the result.
 */
package net.shibboleth.sp.oidc.profile.impl;

import com.nimbusds.jwt.JWTClaimsSet;

import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.sp.context.StateDataContext;
import net.shibboleth.sp.oidc.profile.AuthenticationRequestStateData;
import net.shibboleth.sp.oidc.profile.context.logic.AuthTimeRequestedActivationCondition;
import net.shibboleth.sp.profile.impl.BaseApplicationActionTest;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** Unit testing tests {@link AuthTimeRequestedActivationCondition}. */
public class AuthTimeRequestedActivationConditionTest extends BaseApplicationActionTest {

    /**
     * Rebuilt in every test because the lookup strategy can only be supplied as a constructor
     * argument.
     */
    private AuthTimeRequestedActivationCondition condition;

    @BeforeMethod
    public void setup() throws ComponentInitializationException {
        // Populates the inherited prc that every test passes to condition.test.
        super.beforeMethod();
    }

    @Test
    public void testAuthTimeRequested() {
        AuthenticationRequestStateData state = new AuthenticationRequestStateData().setAuthTimeRequired(true);
        condition = new AuthTimeRequestedActivationCondition(prc ->
            new StateDataContext().setStateData(state));

        boolean requested = condition.test(prc, null);
        Assert.assertTrue(requested);
    }

    @Test
    public void testAuthTimeNotRequested() {
        AuthenticationRequestStateData state = new AuthenticationRequestStateData().setAuthTimeRequired(false);
        condition = new AuthTimeRequestedActivationCondition(prcArg -> new StateDataContext().setStateData(state));

        boolean requested = condition.test(prc, null);
        Assert.assertFalse(requested);
    }

    @Test
    public void testFailSecureWhenContextLookupReturnsNull() {
        // A null context lookup must still yield true, so a missing state never switches the auth
        // time check off.
        condition = new AuthTimeRequestedActivationCondition(prcArg -> null);
        boolean requested = condition.test(prc, null);
        Assert.assertTrue(requested, "Should default to true when AuthnRequestStateDataContext is missing");

    }

    @Test
    public void testFailSecureWhenAuthnStateIsNull() {
        // The context exists but holds no state data, which is expected to be treated the same as
        // a missing context.
        condition = new AuthTimeRequestedActivationCondition(prcArg ->
            new StateDataContext().setStateData(null));

        boolean requested = condition.test(prc, null);
        Assert.assertTrue(requested, "Should default to true when authnState is null");
    }

    @Test
    public void testClaimsAreIgnored() {
        AuthenticationRequestStateData state = new AuthenticationRequestStateData().setAuthTimeRequired(true);
        condition = new AuthTimeRequestedActivationCondition(prcArg ->
            new StateDataContext().setStateData(state));

        // Two unrelated claim sets both yield true, showing that the outcome rests only on the
        // stored flag and not on the claims passed in.
        JWTClaimsSet claims1 = new JWTClaimsSet.Builder().claim("foo", "bar").build();
        JWTClaimsSet claims2 = new JWTClaimsSet.Builder().claim("baz", 123).build();
        Assert.assertTrue(condition.test(prc, claims1));
        Assert.assertTrue(condition.test(prc, claims2));
    }
}
