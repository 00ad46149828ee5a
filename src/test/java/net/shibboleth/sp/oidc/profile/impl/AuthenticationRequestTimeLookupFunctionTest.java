/*
 * Tests the function that reads the request time from AuthenticationRequestStateData, found
 * through a StateDataContext lookup strategy, and optionally subtracts a configured clock skew.
 * Each test builds its own function and sets the lookup to a lambda that returns a fresh context
 * or null. It then applies the function to a new empty ProfileRequestContext, which the lambdas
 * ignore. A missing request time, a missing context and a null profile request context are all
 * expected to give null.
 */
package net.shibboleth.sp.oidc.profile.impl;

import java.time.Duration;
import java.time.Instant;

import net.shibboleth.sp.context.StateDataContext;
import net.shibboleth.sp.oidc.profile.AuthenticationRequestStateData;
import net.shibboleth.sp.oidc.profile.context.navigate.AuthenticationRequestTimeLookupFunction;

import org.opensaml.profile.context.ProfileRequestContext;
import org.testng.Assert;
import org.testng.annotations.Test;

/** Unit testing tests {@link AuthenticationRequestTimeLookupFunction}. */
public class AuthenticationRequestTimeLookupFunctionTest {

    @Test
    public void testAuthTimeReturned() {
        Instant now = Instant.now();
        AuthenticationRequestStateData state =
                (AuthenticationRequestStateData) new AuthenticationRequestStateData().setRequestTime(now);
        AuthenticationRequestTimeLookupFunction function = new AuthenticationRequestTimeLookupFunction();

        function.setStateDataContextLookupStrategy(prc ->
                new StateDataContext().setStateData(state));

        // No skew is configured, so the stored instant is expected back unchanged.
        Instant result = function.apply(new ProfileRequestContext());
        Assert.assertEquals(result, now);
    }

    @Test
    public void testAuthTimeMinusClockSkew() {
        Instant now = Instant.now();
        Duration skew = Duration.ofSeconds(10);
        AuthenticationRequestStateData state =
                (AuthenticationRequestStateData) new AuthenticationRequestStateData().setRequestTime(now);
        AuthenticationRequestTimeLookupFunction function = new AuthenticationRequestTimeLookupFunction();
        assert skew != null;
        // A ten second skew moves the result earlier, so a request time T is expected to come back
        // as T minus ten seconds.
        function.setClockSkew(skew);
        function.setStateDataContextLookupStrategy(prc ->
                new StateDataContext().setStateData(state));

        Instant result = function.apply(new ProfileRequestContext());
        Assert.assertEquals(result, now.minus(skew));
    }

    @Test
    public void testNoAuthTimeReturnsNull() {
        // State data with no request time set, so there is nothing to return even though the
        // context is found.
        AuthenticationRequestStateData state = new AuthenticationRequestStateData();
        AuthenticationRequestTimeLookupFunction function = new AuthenticationRequestTimeLookupFunction();

        function.setStateDataContextLookupStrategy(prc ->
                new StateDataContext().setStateData(state));

        Instant result = function.apply(new ProfileRequestContext());
        Assert.assertNull(result);
    }

    @Test
    public void testNoAuthnContextReturnsNull() {
        AuthenticationRequestTimeLookupFunction function = new AuthenticationRequestTimeLookupFunction();
        // The lookup yields no context, so there is no state data to read.
        function.setStateDataContextLookupStrategy(prc -> null);

        Instant result = function.apply(new ProfileRequestContext());
        Assert.assertNull(result);
    }

    @Test
    public void testNullProfileRequestContextReturnsNull() {
        // No lookup strategy is set here; a null prc is expected to give null rather than an
        // exception.
        AuthenticationRequestTimeLookupFunction function = new AuthenticationRequestTimeLookupFunction();

        Instant result = function.apply(null);
        Assert.assertNull(result);
    }

}
