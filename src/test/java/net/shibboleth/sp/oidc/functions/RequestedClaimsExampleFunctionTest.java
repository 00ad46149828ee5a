/*
 * Installs the example function as the relying party's requested-claims strategy, then reads the
 * claims through the lookup on the message context prepared by the base test. The test expects
 * email as essential in the ID token and no UserInfo claims request at all.
 */
package net.shibboleth.sp.oidc.functions;

import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.claims.ClaimRequirement;

import net.shibboleth.sp.oidc.profile.config.navigate.AbstractAuthenticationLookupStrategyTest;
import net.shibboleth.sp.oidc.profile.config.navigate.RequestedClaimsLookupStrategy;

import org.testng.Assert;
import org.testng.annotations.Test;

/** Tests of {@link RequestedClaimsExampleFunction} as the relying party's requested-claims lookup. */
public class RequestedClaimsExampleFunctionTest extends AbstractAuthenticationLookupStrategyTest {

    @Test public void testEmailEssentialInIdToken() {
        rpConfig.setRequestedClaimsLookupStrategy(new RequestedClaimsExampleFunction());

        final OIDCClaimsRequest claims = new RequestedClaimsLookupStrategy().apply(mc);

        Assert.assertEquals(claims.getIDTokenClaimsRequest().get("email").getClaimRequirement(),
                ClaimRequirement.ESSENTIAL);
        Assert.assertNull(claims.getUserInfoClaimsRequest());
    }
}
