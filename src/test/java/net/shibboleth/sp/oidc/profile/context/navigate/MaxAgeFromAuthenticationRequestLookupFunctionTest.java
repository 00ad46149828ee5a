/*
 * Checks the order in which MaxAgeFromAuthenticationRequestLookupFunction picks a maximum
 * authentication age. A max age stored in the authentication request state data wins first. Next
 * comes the profile configuration on the relying party context, and last the default passed to the
 * constructor. Each test sets up only the sources it needs. Whenever a higher source should win,
 * the constructor default differs from the expected value. A lambda replaces the state data lookup
 * strategy, so the state data is fixed per test.
 */
package net.shibboleth.sp.oidc.profile.context.navigate;

import java.time.Duration;

import net.shibboleth.oidc.profile.config.impl.DefaultOIDCAuthorizationConfiguration;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.sp.context.StateDataContext;
import net.shibboleth.sp.oidc.profile.AuthenticationRequestStateData;

import org.opensaml.profile.context.ProfileRequestContext;
import org.testng.Assert;
import org.testng.annotations.Test;

public class MaxAgeFromAuthenticationRequestLookupFunctionTest {

    @Test
    public void testMaxAgeFromAuthenticationRequest() {
        final Duration expected = Duration.ofSeconds(600);
        final AuthenticationRequestStateData state = new AuthenticationRequestStateData().setMaxAge(expected);

        // The 120 second default must lose to the 600 seconds stored in the state data.
        final MaxAgeFromAuthenticationRequestLookupFunction function = new MaxAgeFromAuthenticationRequestLookupFunction(Duration.ofSeconds(120));
        function.setStateDataContextLookupStrategy(prc -> new StateDataContext().setStateData(state));

        final Duration result = function.apply(new ProfileRequestContext());

        Assert.assertEquals(result, expected);
    }

    @Test public void testFallbackToProfileConfiguration() {
        final Duration expected = Duration.ofSeconds(300);

        final MaxAgeFromAuthenticationRequestLookupFunction func = new MaxAgeFromAuthenticationRequestLookupFunction(Duration.ofSeconds(999));
        // With no state data, the 300 seconds from the profile configuration must beat the 999
        // second default.
        func.setStateDataContextLookupStrategy(prc -> null);

        final ProfileRequestContext prc = new ProfileRequestContext();
        // ensureSubcontext creates the relying party context that the function consults for its
        // profile configuration.
        final RelyingPartyContext rpc = prc.ensureSubcontext(RelyingPartyContext.class);
        final DefaultOIDCAuthorizationConfiguration config = new DefaultOIDCAuthorizationConfiguration();
        config.setMaxAuthenticationAge(expected);
        rpc.setProfileConfig(config);

        final Duration result = func.apply(prc);
        Assert.assertEquals(result, expected);
    }

    @Test
    public void testFallbackToDefault_WhenNoAuthnRequestOrRPC() {
        final Duration defaultValue = Duration.ofSeconds(180);

        final MaxAgeFromAuthenticationRequestLookupFunction function =
                new MaxAgeFromAuthenticationRequestLookupFunction(defaultValue);
        // Neither state data nor a relying party context exists, so only the 180 second default is
        // left.
        function.setStateDataContextLookupStrategy(prc -> null);

        final Duration result = function.apply(new ProfileRequestContext());

        Assert.assertEquals(result, defaultValue);
    }

    @Test
    public void testAuthnRequestPresent_ButNoMaxAgeThenRPCDefinesNoneThenDefault() {
        final Duration defaultValue = Duration.ofSeconds(75);

        // State data with no max age set makes the function fall through to the next source.
        final AuthenticationRequestStateData state = new AuthenticationRequestStateData();
        final MaxAgeFromAuthenticationRequestLookupFunction function = new MaxAgeFromAuthenticationRequestLookupFunction(defaultValue);
        function.setStateDataContextLookupStrategy(prc -> new StateDataContext().setStateData(state));

        final ProfileRequestContext prc = new ProfileRequestContext();
        final RelyingPartyContext rpc = prc.ensureSubcontext(RelyingPartyContext.class);

        // The override makes the configuration return null, so the chain ends at the 75 second
        // default.
        final DefaultOIDCAuthorizationConfiguration config = new DefaultOIDCAuthorizationConfiguration() {
            @Override
            public Duration getMaxAuthenticationAge(final ProfileRequestContext profileRequestContext) {
                return null;
            }
        };
        rpc.setProfileConfig(config);

        final Duration result = function.apply(prc);
        Assert.assertEquals(result, defaultValue);
    }

}
