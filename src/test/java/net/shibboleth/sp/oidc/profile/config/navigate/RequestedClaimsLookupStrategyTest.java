/*
 * Checks RequestedClaimsLookupStrategy, which builds an OIDCClaimsRequest from a map returned by
 * the relying party configuration's requested-claims lookup function. The map follows the shape of
 * the OIDC claims parameter: id_token and userinfo keys at the top level, each mapping claim names
 * to options such as essential. Tests inject the map with FunctionSupport.constant, so the
 * strategy sees a fixed value whatever context it is given. An unknown top-level key or a non-map
 * value gives an empty but non-null request. A null map from the function gives a null result.
 */
package net.shibboleth.sp.oidc.profile.config.navigate;

import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.claims.ClaimRequirement;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.FunctionSupport;
import net.shibboleth.sp.ddf.DDF;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class RequestedClaimsLookupStrategyTest extends AbstractAuthenticationLookupStrategyTest {

    /** Class under test. */
    private RequestedClaimsLookupStrategy strategy;

    private DDF ddf;

    @BeforeMethod
    @Override
    public void setUp() throws ComponentInitializationException {
        super.setUp();

        strategy = new RequestedClaimsLookupStrategy();

        ddf = new DDF(null).structure();
        ddf.addmember("http").structure();
        ddf.addmember("response_url").string("https://sp.example.org/Shibboleth.sso/callback");
        ddf.addmember("target").unsafe_string("https://sp.example.org/secure".getBytes(StandardCharsets.UTF_8));

        addDDFToAgentRequestContext(ddf);
    }

    @Test
    public void testRequestedClaims_AddIdToken() {
        // The map is {id_token: {email: {essential: true}}}; the assertions expect an ID token
        // claims entry for email whose requirement is ESSENTIAL.
        final Map<String, Object> claimsMap = Map.of("id_token",
                Map.of("email",
                        Map.of("essential", true))
        );

        // The DDF carries no claims member, so the only source of claims here is this constant
        // function.
        rpConfig.setRequestedClaimsLookupStrategy(FunctionSupport.constant(claimsMap));

        final OIDCClaimsRequest result = strategy.apply(mc);

        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertNotNull(result.getIDTokenClaimsRequest());
        Assert.assertNotNull(result.getIDTokenClaimsRequest().get("email"));
        Assert.assertEquals(result.getIDTokenClaimsRequest().get("email").getClaimRequirement(),
                ClaimRequirement.ESSENTIAL);
    }

    @Test
    public void testRequestedClaims_AddUserInfo() {
        // The same map under userinfo, so only the UserInfo half of the result is filled in.
        final Map<String, Object> claimsMap = Map.of("userinfo",
                Map.of("email",
                        Map.of("essential", true))
        );

        rpConfig.setRequestedClaimsLookupStrategy(FunctionSupport.constant(claimsMap));

        final OIDCClaimsRequest result = strategy.apply(mc);

        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertNotNull(result.getUserInfoClaimsRequest());
        Assert.assertNotNull(result.getUserInfoClaimsRequest().get("email"));
        Assert.assertEquals(result.getUserInfoClaimsRequest().get("email").getClaimRequirement(),
                ClaimRequirement.ESSENTIAL);
    }

    @Test
    public void testRequestedClaims_AddInvalidClaimRequest() {
        // An unrecognised top-level key is ignored rather than rejected: a request object still
        // comes back, but both halves stay null.
        final Map<String, Object> claimsMap = Map.of("wrong",
                Map.of("email",
                        Map.of("essential", true))
        );

        rpConfig.setRequestedClaimsLookupStrategy(FunctionSupport.constant(claimsMap));

        final OIDCClaimsRequest result = strategy.apply(mc);

        Assert.assertNotNull(result);
        Assert.assertNull(result.getIDTokenClaimsRequest());
        Assert.assertNull(result.getUserInfoClaimsRequest());
    }

    @Test
    public void testRequestedClaims_AddInvalidClaimRequestTwo() {
        // A value that is not a map at all is also ignored without error, leaving a request with
        // no ID token or UserInfo part.
        final Map<String, Object> claimsMap = Map.of("invalid",
                new Object()
        );

        rpConfig.setRequestedClaimsLookupStrategy(FunctionSupport.constant(claimsMap));

        final OIDCClaimsRequest result = strategy.apply(mc);

        Assert.assertNotNull(result);
        Assert.assertNull(result.getIDTokenClaimsRequest());
        Assert.assertNull(result.getUserInfoClaimsRequest());
    }

    @Test
    public void testRequestedClaims_NullConfig() {
        // A function that returns null differs from an empty or invalid map: here the strategy
        // returns null instead of an empty request.
        rpConfig.setRequestedClaimsLookupStrategy(FunctionSupport.constant(null));
        final OIDCClaimsRequest result = strategy.apply(mc);

        Assert.assertNull(result);
    }
}
